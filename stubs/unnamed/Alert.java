package unnamed;

import javax.microedition.midlet.MIDlet;

// STAND-IN: the operator SDK's language hook, outside code that cannot be had.
// The game tells it the language it selected (GameUtils.selectLanguage); the stand-in keeps it.
// It shows nothing: it is not a UI alert.
public final class Alert {
    // The language last given (the text of the language entry), null when none was given.
    static String language;
    // The MIDlet that gave it.
    static MIDlet owner;

    private Alert() {
    }

    // A language without a name of its own: the SDK falls back to its default language.
    public static void show(MIDlet midlet) {
        show(midlet, null);
    }

    public static void show(MIDlet midlet, String lang) {
        owner = midlet;
        language = lang;
    }
}
