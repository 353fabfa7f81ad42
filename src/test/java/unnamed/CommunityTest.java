package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.harness.Game;

// Job 24: the community pages (30-53) with OPERATORCOMMUNITY=IPC, the demo build's UNITYDEMOMODE kept and
// the upgrade bought by the test; the community stand-in answers through the TextListener callbacks.
public class CommunityTest {
    private static Game game;

    @BeforeClass
    public static void boot() {
        game = Game.boot("OPERATORCOMMUNITY: IPC");
        game.callStatic("UpgradeStore", "setPurchased", true); // before startup step 13 reads the gate
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    /** Waits for the page and for its slide-in to end (keys are not taken while a page slides). */
    static void page(Game g, int id, String shot) {
        assertTrue("page " + id + " (now " + g.menuId() + ")", g.waitMenu(id, 8000));
        Game.waitFor(() -> !(Boolean) g.call("isTransitionRunning"), 3000);
        Game.sleep(80);
        if (shot != null) {
            g.saveScreenshot(shot);
        }
    }

    /** The item ids of the page on screen. */
    static List<Integer> items(Game g) {
        Object page = g.get("currentPage");
        List<Integer> ids = new ArrayList<Integer>();
        // The row count comes from getPages and getOffset(i) gives the id of row i, so an id's
        // list index is the row the cursor must reach.
        for (int i = 0; i < ((Object[]) Game.call(page, "getPages")).length; i++) {
            ids.add((Integer) Game.call(page, "getOffset", i));
        }
        return ids;
    }

    /** Moves the selection to the item with this id and presses fire. */
    static void choose(Game g, int item) {
        int at = items(g).indexOf(item);
        assertTrue("item " + item + " on page " + g.menuId(), at >= 0);
        // Steps one row per key from the current row towards the target and never relies on
        // wrap-around, so going from row 1 to row 4 takes three DOWN presses.
        for (int i = (Integer) Game.call(g.get("currentPage"), "getPage"); i != at; i += i < at ? 1 : -1) {
            g.press(i < at ? Game.DOWN : Game.UP);
        }
        g.press(Game.FIRE);
    }

    /** Plays into the campaign's episode end: the loaded stage is made the episode's last and ends with score. */
    static void endEpisode(Game g, int score) {
        assertTrue("stage loading", Game.waitFor(() -> g.state() == 10 || g.state() == 11, 20000));
        // Stops as soon as play (state 9) is reached, and never presses 5 more than 60 times.
        for (int i = 0; i < 60 && g.state() != 9; i++) {
            g.press(Game.KEY_5); // "press 5" once the stage is loaded
        }
        // Campaign mode, position and score are set before landed, so they are already in place
        // when the landing ends the stage.
        g.set("campaignMode", 1);
        g.set("position", 3);
        g.set("score", score);
        g.set("landed", true);
        assertTrue("episode tally", Game.waitFor(() -> ((Integer) g.get("screenMode")) == 6, 5000));
        Game.sleep(500);
        // Keeps pressing fire every 300 ms until the tally leaves state 9.
        while (g.state() == 9) {
            g.press(Game.FIRE);
            Game.sleep(300);
        }
    }

    static String text(Game g) {
        return new String((char[]) g.call("getRegisteredName", false));
    }

    /** From the sound question: the service does not know the phone, the player registers "GW". */
    static void register(Game g) {
        assertTrue(g.waitMenu(1, 30000));
        page(g, 1, null);
        g.press(Game.FIRE);
        page(g, 32, "community-32-join");
        g.press(Game.SOFT_LEFT);
        page(g, 42, null);
        // One press each on 4 and 9 gives the first letter of each key, G and W; the pause lets
        // the last letter settle before the screenshot.
        g.type(Game.KEY_4, Game.KEY_9);
        Game.sleep(1200);
        g.saveScreenshot("community-42-name");
        g.press(Game.SOFT_LEFT);
        page(g, 37, "community-37-registered");
        g.press(Game.FIRE);
        page(g, 3, null);
        g.press(Game.FIRE);
    }

    @Test
    public void registerSendScoreRankingHelpOptions() {
        Game g = game;
        register(g);
        page(g, 5, null);
        g.press(Game.FIRE); // bought: the title opens the main menu, with the community
        page(g, 6, "community-6-main");
        choose(g, 2);
        page(g, 25, null);
        g.press(Game.FIRE);
        endEpisode(g, 4321);
        page(g, 51, "community-51-send"); // after the game: send the score instead of the local table
        g.press(Game.SOFT_LEFT);
        page(g, 35, "community-35-sent");
        g.press(Game.FIRE);
        page(g, 25, null);
        g.press(Game.SOFT_RIGHT);
        page(g, 6, null);
        choose(g, 43);
        page(g, 43, "community-43-menu");
        choose(g, 2);
        page(g, 33, "community-33-ranking");
        // The ranking's first row must be the name registered above and the score sent after the
        // game.
        assertEquals("GW", ((String[]) Game.get(g.get("rankRecords"), "names"))[0]);
        assertEquals(4321, ((int[]) Game.get(g.get("rankRecords"), "values"))[0]);
        g.press(Game.SOFT_RIGHT);
        page(g, 43, null);
        choose(g, 4);
        page(g, 40, "community-40-help");
        g.press(Game.SOFT_RIGHT);
        page(g, 43, null);
        choose(g, 5);
        page(g, 45, "community-45-options");
        // This is the first text of the first option; it is compared after the round trip through
        // page 48.
        String before = new String(((char[][][]) Game.call(g.get("currentPage"), "getPages"))[0][0]);
        g.press(Game.FIRE);
        // Fire opens page 48, which goes back to 45 by itself, and the caption must have changed
        // by then.
        page(g, 48, null);
        page(g, 45, null);
        assertTrue(before, !before.equals(new String(((char[][][]) Game.call(g.get("currentPage"), "getPages"))[0][0])));
    }
}
