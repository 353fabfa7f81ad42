package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.harness.Game;

// Job 1 and the demo build's way through the title: the shipped JAD.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends MenuSteps {
    @BeforeClass
    public static void boot() {
        // No upgrade: the demo's title goes on to a game rather than the main menu.
        game = Game.boot();
    }

    // Yes turns the sound on; after a restart the question offers the current setting, counts down
    // from 10 and its timeout keeps it; the splash (2 s) and the title (10 s) follow, and the demo's
    // title starts a game when its time is up.
    @Test
    public void a_job1_soundQuestionSplashTitle() {
        page(1);
        // On first start item 1 ("no") is selected, so UP moves to "yes".
        assertEquals("first start: sound off", 1, selected());
        game.press(Game.UP);
        key(Game.FIRE, 3);
        assertEquals(true, game.call("isSoundOn"));
        // A plain restart, not restart(), so the sound question is checked again instead of being
        // passed by.
        game.restart();
        page(1);
        game.saveScreenshot("sound-question");
        assertEquals("the current setting is offered", 0, selected());
        int first = game.getInt("remaining");
        Game.sleep(2300);
        // 2.3 s must take at least two off the count.
        assertTrue("counts down", game.getInt("remaining") <= first - 2);
        // Up to 11 s for the 10-count to run out.
        assertTrue(Game.waitFor(() -> game.menuId() == 3, 11000));
        assertEquals("the timeout keeps the setting", true, game.call("isSoundOn"));
        page(5);
        long shown = System.currentTimeMillis();
        assertTrue(Game.waitFor(() -> game.state() == 10, 14000));
        // More than 9 s leaves slack for a 10 s timer.
        assertTrue("the title's own 10 s", System.currentTimeMillis() - shown > 9000);
    }

    // Job 2, demo build: after a game the player is in the main menu; Exit asks and ends the MIDlet.
    @Test
    public void b_job2_exitAsksThenEndsTheMidlet() {
        // Key 5 is pressed through loading until play starts.
        assertTrue(Game.waitFor(() -> {
            game.press(Game.KEY_5);
            return game.state() == 9;
        }, 30000));
        // The key is pressed only while playing, so no press reaches the pause page while it
        // slides in.
        assertTrue(Game.waitFor(() -> { // pause (page 47), then Main menu
            if (game.state() == 9) {
                game.press(Game.SOFT_RIGHT);
            }
            return game.state() == 8 && game.menuId() == 47 && !(Boolean) game.call("isTransitionRunning");
        }, 8000));
        // Main menu is the second item of the pause page.
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        page(6);
        choose(9, 20);
        // No keyUp: it would go to a MIDlet that has already ended.
        game.keyDown(Game.SOFT_LEFT); // yes (the MIDlet is gone before the key comes up)
        assertTrue("the MIDlet ends", Game.waitFor(() -> !(Boolean) game.get("running"), 5000));
    }
}
