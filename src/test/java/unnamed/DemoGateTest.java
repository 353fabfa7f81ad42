package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.CommunityTest.choose;
import static unnamed.CommunityTest.endEpisode;
import static unnamed.CommunityTest.items;
import static unnamed.CommunityTest.page;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.harness.Game;

// Job 23: the shipped demo build (UNITYDEMOMODE) with the billing stand-in answering "not purchased".
// OPERATORCOMMUNITY is set too: the gate must keep the community off all the same.
public class DemoGateTest {
    private static Game game;

    @BeforeClass
    public static void boot() {
        game = Game.boot("OPERATORCOMMUNITY: IPC");
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    @Test
    public void demoGatesHold() {
        Game g = game;
        assertTrue(g.waitMenu(1, 30000));
        page(g, 1, null);
        g.press(Game.FIRE);
        page(g, 3, null); // no connecting / join pages: the community is off
        // Proves the community is off: the session field stays null even with OPERATORCOMMUNITY
        // set.
        assertNull("no community session", g.get("network"));
        g.press(Game.FIRE);
        page(g, 5, "demo-title");
        g.press(Game.FIRE); // the title starts a game
        // No main menu comes before play: fire on the title goes straight to loading (state 10 or
        // 11).
        assertTrue("the title starts a game", Game.waitFor(() -> g.state() == 10 || g.state() == 11, 5000));
        endEpisode(g, 4321);
        // Accepts either state 2 or state 6 on the way back to the menu.
        assertTrue("back to the menu (state 2)", Game.waitFor(() -> g.state() == 2 || g.state() == 6, 5000));
        page(g, 6, "demo-menu-after-game"); // not the score entry (state 3, page 24)
        assertFalse("no community item", items(g).contains(43));
        assertTrue("the local high scores", items(g).contains(8));
        // Item 3 opens the options page (7), which must not offer item 6.
        choose(g, 3);
        page(g, 7, "demo-options");
        assertFalse("no reset data", items(g).contains(6));
    }
}
