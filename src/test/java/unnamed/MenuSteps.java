package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;

import unnamed.harness.Game;

// Menu steps as a player takes them (keys only), for the start, menu, options and saving tests.
public abstract class MenuSteps {
    /**
     * Shared by every test class in the JVM; Menus overwrites it, so the helpers act on whichever
     * game was set last.
     */
    protected static Game game;

    // boots the shipped (demo) JAD with the upgrade bought, so the title goes on to the main menu
    protected static void bootBought() {
        game = Game.boot();
        game.callStatic("UpgradeStore", "setPurchased", true);
    }

    @AfterClass
    public static void stop() {
        // The MIDlet may already have ended itself (StartTest's exit test), and then there is
        // nothing to stop.
        if ((Boolean) game.get("running")) {
            game.stop();
        }
    }

    // waits for page id, its slide-in over (no keys are read during a slide)
    static void page(int id) {
        // States 6 and 7 both count as a shown menu page; the page must also have the wanted id
        // and no running slide.
        assertTrue("page " + id + " (now " + game.menuId() + ")", Game.waitFor(() -> (game.state() == 6
                || game.state() == 7) && game.menuId() == id && !(Boolean) game.call("isTransitionRunning"), 15000));
    }

    static int selected() {
        return (Integer) Game.call(game.get("currentPage"), "getPageOffset");
    }

    // moves (the shorter way round) to the item with this id, fires, waits for page next (-1: none)
    static void choose(int item, int next) {
        Object p = game.get("currentPage");
        // at is the list position of the selected item and to that of the wanted one; both stay 0
        // if no id matches.
        int n = ((char[][][]) Game.call(p, "getPages")).length, at = 0, to = 0;
        for (int i = 0; i < n; i++) {
            int id = (Integer) Game.call(p, "getOffset", i);
            at = id == selected() ? i : at;
            to = id == item ? i : to;
        }
        // At most n presses, so an item that is not on the page fails the assertEquals below
        // instead of looping forever.
        for (int i = 0; i < n && selected() != item; i++) {
            // Down when the distance down, taken round the end, is at most half the list. Example:
            // n 10, at 8, to 1 gives (1 - 8 + 10) % 10 = 3, so three presses down, wrapping past
            // the end.
            game.press((to - at + n) % n <= n / 2 ? Game.DOWN : Game.UP);
        }
        assertEquals("item on page " + game.menuId(), item, selected());
        key(Game.FIRE, next);
    }

    static void key(int key, int next) {
        game.press(key);
        if (next >= 0) {
            page(next);
        }
    }

    // the page's title and item lines, one per line
    static String text() {
        Object p = game.get("currentPage");
        StringBuilder b = new StringBuilder();
        char[][] title = (char[][]) Game.call(p, "getLines");
        // A page without a title gives null lines.
        for (char[] line : title == null ? new char[0][] : title) {
            b.append(line).append('\n');
        }
        for (char[][] item : (char[][][]) Game.call(p, "getPages")) {
            for (char[] line : item) {
                b.append(line).append('\n');
            }
        }
        return b.toString();
    }

    static boolean shows(String s) {
        // Newlines become spaces, so a phrase that spans two lines still matches.
        return text().replace('\n', ' ').contains(s);
    }

    static String typed() {
        return new String((char[]) game.get("text"));
    }

    // sound question (current choice), splash, title, main menu
    static void toMainMenu() {
        page(1);
        key(Game.FIRE, 3);
        key(Game.FIRE, 5);
        key(Game.FIRE, 6);
    }

    // restart (the game saves), buy the upgrade again (fresh classes), main menu
    static void restart() {
        game.restart();
        game.callStatic("UpgradeStore", "setPurchased", true);
        toMainMenu();
    }
}
