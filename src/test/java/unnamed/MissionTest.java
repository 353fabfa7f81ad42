package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.harness.Game;

// Jobs 10 and 16 (notes/game-chain.md §6.1, §6.3, §7): a single mission from the stage list to its tally and back;
// the scroll stops at a wave until it is cleared, then the GO arrow, and the stage-end event ends the stage.
// The helpers below are used by CampaignTest and LivesAndPauseTest too. In order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {
    private static Game game;

    @BeforeClass
    public static void boot() {
        game = Game.boot();
        game.callStatic("UpgradeStore", "setPurchased", true); // the title's key leads to the main menu
        Menus.toMainMenu(game);
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    /** Waits for the stage loading (state 10 or 11) to finish, presses 5 and waits until the stage runs (mode 1). */
    static void play(Game g, int loading) {
        assertTrue("loading state " + loading, g.waitState(loading, 10000));
        Game.waitFor(() -> ((Number) g.call("remainingFraction")).intValue() != -4096, 2000); // the steps are queued
        assertTrue("loaded", Game.waitFor(() -> ((Number) g.call("remainingFraction")).intValue() == -4096, 20000));
        Game.sleep(300);
        g.press(Game.KEY_5);
        assertTrue("playing", Game.waitFor(() -> g.state() == 9 && g.getInt("mode2") == 1, 5000));
    }

    /** Types a cheat code: # and digits (GameScreen2.onSelect). */
    static void cheat(Game g, int... digits) {
        g.press(Game.KEY_POUND);
        g.type(digits);
    }

    /** A field of the play field that a menu field of the same name hides from Game.get (scrollX). */
    static int field(Game g, String name) {
        try {
            Field f = g.gameClass("Battlefield").getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(g.screen());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // Job 10: New game lists the missions (27); one is played, ended (#3484), tallied (mode 5) and the list returns.
    @Test
    public void a_job10_singleMissionTallyThenBackToTheList() {
        Menus.choose(game, 1, 27);
        game.press(Game.FIRE);
        play(game, 10);
        assertEquals("a single mission", 0, game.getInt("phase4"));
        cheat(game, Game.KEY_2, Game.KEY_5, Game.KEY_5, Game.KEY_7); // all missions, for the next test
        cheat(game, Game.KEY_3, Game.KEY_4, Game.KEY_8, Game.KEY_4); // the stage ends
        assertTrue("the mission tally (mode 5)", Game.waitFor(() -> game.getInt("mode2") == 5, 5000));
        Game.sleep(1500);
        game.saveScreenshot("mission-tally");
        game.press(Game.KEY_5);
        assertTrue("state 4 loads the list", game.waitState(4, 3000));
        Menus.page(game, 27);
        assertEquals("missions 1-1, 1-2, 1-3, 2-1..2-3, 3-1..3-4", 10, ((Object[]) Game.call(game.get("currentPage"), "getPages")).length);
    }

    // Job 16: walking right, the view stops at the first wave (event 0) until its enemies are shot, then the GO arrow
    // blinks and the view moves on; the stage-end event (1) waits for the last enemies, the soldier leaves, mode 5.
    @Test
    public void b_job16_waveLockGoArrowAndStageEnd() {
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        play(game, 10);
        assertEquals("mission 1-2", 1, game.getInt("position"));
        int[] events = (int[]) game.get("eventScript");
        game.keyDown(Game.RIGHT);
        assertTrue("the first wave locks the view", Game.waitFor(() -> game.getInt("eventType") == 0, 15000));
        int lock = field(game, "scrollX");
        Game.sleep(1000);
        assertEquals("the view waits at the wave", lock, field(game, "scrollX"));
        boolean go = false;
        for (int i = 0; i < 80 && !go; i++) {
            game.press(Game.KEY_5);
            go = (Boolean) game.call("isFlashOn");
        }
        assertTrue("the wave is cleared: GO arrow", go);
        game.saveScreenshot("mission-go-arrow");
        assertTrue("the view moves on", Game.waitFor(() -> field(game, "scrollX") > lock, 3000));
        // shortcut: the stage-end event is moved to the next stop, a few seconds ahead
        events[16] = events[6];
        game.set("eventIndex", 15);
        for (int i = 0; i < 150 && game.getInt("mode2") == 1; i++) {
            game.press(Game.KEY_5);
        }
        game.keyUp(Game.RIGHT);
        assertEquals("the stage end and the tally", 5, game.getInt("mode2"));
        assertEquals("the last event was the stage end", 1, game.getInt("eventType"));
    }
}
