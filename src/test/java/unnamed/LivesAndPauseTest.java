package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.harness.Game;

// Jobs 15 and 19: getting hit, dying, respawning, game over with
// continue or back to the menu; the pause page (right soft key, or the phone hiding the MIDlet). In order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LivesAndPauseTest extends MenuSteps {
    @BeforeClass
    public static void boot() {
        bootBought(); // the title's key leads to the main menu
        toMainMenu();
        game.set("maxPageIndex", 11); // all missions open
    }

    /** The last life is lost: a hit through Actor.onHurt (the entry point of every hit), once the blinking is over. */
    private static boolean gameOver(int damage) {
        // reloadTimer holds the lives, as the count in the first test shows; 1 leaves the last
        // one.
        game.set("reloadTimer", 1);
        // Waits out the blinking after a respawn so the hit lands.
        Game.waitFor(() -> game.getInt("phaseTimer") <= 0, 5000);
        // Damage equal to full energy is enough to empty it in one hit.
        game.call("onHurt", damage);
        return Game.waitFor(() -> game.getInt("screenMode") == 9, 8000);
    }

    // Job 15: in mission 1-2 the soldier, with one hit point left, walks into the first wave and is shot dead: a life
    // is lost and he drops in again with full energy. Out of lives: "continue?"
    // (mode 9); the left soft key continues with the lives refilled, the right soft key goes back to the menu.
    @Test
    public void a_job15_hitDieRespawnGameOverContinueOrQuit() {
        choose(1, 27);
        // One DOWN from the first row selects mission 1-2.
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        MissionTest.play(10);
        int full = game.getInt("energy"), lives = game.getInt("reloadTimer");
        game.set("energy", 1); // one hit point left
        game.keyDown(Game.RIGHT);
        assertTrue("shot by the wave: dead", Game.waitFor(() -> (Boolean) game.get("dead"), 25000));
        game.keyUp(Game.RIGHT);
        assertEquals("a life lost", lives - 1, game.getInt("reloadTimer"));
        assertTrue("respawned", Game.waitFor(() -> !(Boolean) game.get("dead"), 5000));
        assertEquals("with full energy", full, game.getInt("energy"));
        assertTrue("game over: continue? (mode 9)", gameOver(full));
        game.saveScreenshot("continue");
        game.press(Game.SOFT_LEFT);
        assertTrue("continued", Game.waitFor(() -> game.getInt("screenMode") == 1 && !(Boolean) game.get("dead"), 5000));
        assertEquals("lives refilled", lives, game.getInt("reloadTimer"));
        assertTrue(gameOver(full));
        game.press(Game.SOFT_RIGHT);
        page(6);
    }

    // Job 19: the right soft key pauses (page 47); Resume goes on. Hiding the MIDlet (pauseApp) pauses too; when it
    // is shown again (startApp) the page is still there, and Main menu leaves the game.
    @Test
    public void b_job19_pauseResumeHideAndQuit() {
        choose(1, 27);
        game.press(Game.FIRE);
        MissionTest.play(10);
        MissionTest.pause();
        game.saveScreenshot("pause");
        // tick must not move during 500 ms while the game is paused.
        int tick = game.getInt("tick");
        Game.sleep(500);
        assertEquals("the game stands still", tick, game.getInt("tick"));
        game.press(Game.FIRE); // Resume
        assertTrue("resumed", Game.waitFor(() -> game.state() == 9 && game.getInt("tick") > tick, 3000));
        // The bridge calls declare checked exceptions; they are rethrown unchecked with the cause
        // kept.
        try {
            MIDletBridge.getMIDletAccess(game.midlet()).pauseApp();
            // Checked right after pauseApp returns, with no wait, so the pause must be immediate.
            assertEquals("hidden: paused", 8, game.state());
            MIDletBridge.getMIDletAccess(game.midlet()).startApp();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        assertTrue("shown again: the pause page",
                Game.waitFor(() -> game.menuId() == 47 && !(Boolean) game.call("isTransitionRunning"), 3000));
        // DOWN moves to Main menu, which must lead to page 6.
        game.press(Game.DOWN);
        key(Game.FIRE, 6);
    }
}
