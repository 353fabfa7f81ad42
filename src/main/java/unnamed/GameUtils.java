/*
 * Static wrappers over TextWrapper that load text banks from "/text_.utf8", read strings by id and
 * choose languages. `buildPage` splits text with parameters and then paginates it to a pixel
 * width.
 */
package unnamed;

public abstract class GameUtils extends MainScreen {
    public static void unloadText(int bank) { TextWrapper.unload(bank); }
    public static void loadText(int bank) { TextWrapper.load(bank, "/text_.utf8"); }
    public static char[] readText(int id) { return TextWrapper.read(id); }
    public static int getLanguage() { return TextWrapper.getLanguage(); }
    public static void selectLanguage(int language) {
        TextWrapper.select(language);
        // Passing -1 selects without any alert; otherwise the alert shows the language code, or
        // the default alert when there is no code.
        if ( language != -1 ) {
            char[] code = TextWrapper.languageCode(language);
            if ( code != null ) Alert.show(GameMidlet.getInstance(), new String(code));
            else Alert.show(GameMidlet.getInstance());
        }
    }
    public static void resetText() { TextWrapper.clear(); }
    public static boolean hasLanguageChoice() {
        if ( TextWrapper.count() > 1) return true;
        return false;
    }
    public final boolean canChooseLanguage() {
        // A language choice is offered only when more than one language exists and operatorId is
        // not 2.
        if ( !hasLanguageChoice() || super.operatorId == 2 ) return false;
        return true;
    }
    public static char[] languageName(int language) { return TextWrapper.languageName(language); }
    public static int languageCount() { return TextWrapper.count(); }
    public static char[][] buildPage(Font font, char[] text, int width, char[][] params) {
        char[][] paragraphs = TextWrapper.split(text, params);
        return TextWrapper.paginate(font, paragraphs, width);
    }
}
