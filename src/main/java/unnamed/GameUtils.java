package unnamed;

public abstract class GameUtils extends MainScreen {
    public static void unloadText(int value) { TextWrapper.unload(value); }
    public static void loadText(int address) { TextWrapper.load(address, "/text_.utf8"); }
    public static char[] readText(int address) { return TextWrapper.read(address); }
    public static int getSetting() { return TextWrapper.getSetting(); }
    public static void showMessage(int id) {
        TextWrapper.select(id);
        if ( id != -1 ) {
            char[] data = TextWrapper.item(id);
            if ( data != null ) Alert.show(GameMidlet.getInstance(), new String(data));
            else Alert.show(GameMidlet.getInstance());
        }
    }
    public static void clearStore() { TextWrapper.clear(); }
    public static boolean hasMultiple() {
        if ( TextWrapper.count() > 1) return true;
        return false;
    }
    public final boolean isReady() {
        if ( !hasMultiple() || super.operatorId == 2 ) return false;
        return true;
    }
    public static char[] readBytes(int bufferId) { return TextWrapper.readBytes(bufferId); }
    public static int countItems() { return TextWrapper.count(); }
    public static char[][] buildPage(Font font, char[] text, int wordLimit, char[][] out) {
        char[][] s = TextWrapper.split(text, out);
        return TextWrapper.paginate(font, s, wordLimit);
    }
}
