package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.harness.Game;

// Jobs 10 and 16: a single mission from the stage list to its tally and back;
// the scroll stops at a wave until it is cleared, then the GO arrow, and the stage-end event ends the stage.
// The helpers below are used by CampaignTest and LivesAndPauseTest too. In order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest extends MenuSteps {
    @BeforeClass
    public static void boot() {
        bootBought(); // the title's key leads to the main menu
        toMainMenu();
    }

    /** Waits for the stage loading (state 10 or 11) to finish, presses 5 and waits until the stage runs (mode 1) and
     *  the soldier is in (held: he takes the keys). */
    static void play(int loading) {
        assertTrue("loading state " + loading, game.waitState(loading, 10000));
        // Not asserted: loading may already be past this point. It keeps a value left over from
        // before the steps were queued from passing the wait below.
        Game.waitFor(() -> ((Number) game.call("loadProgress")).intValue() != -4096, 2000); // the steps are queued
        assertTrue("loaded", Game.waitFor(() -> ((Number) game.call("loadProgress")).intValue() == -4096, 20000));
        Game.sleep(300);
        game.press(Game.KEY_5);
        assertTrue("playing", Game.waitFor(() -> game.state() == 9 && game.getInt("screenMode") == 1, 5000));
        Game.waitFor(() -> (Boolean) game.get("held"), 4000); // the soldier has dropped in and takes the keys
    }

    /** Right soft key in the game: the pause page (state 8, page 47) after its slide-in. */
    static void pause() {
        game.press(Game.SOFT_RIGHT);
        assertTrue("paused", Game.waitFor(() -> game.state() == 8 && game.menuId() == 47 && !(Boolean) game.call("isTransitionRunning"), 5000));
    }

    /** Types a cheat code: # and digits (GameScreen2.onSelect). */
    static void cheat(int... digits) {
        game.press(Game.KEY_POUND);
        game.type(digits);
    }

    /** A field of the play field that a menu field of the same name hides from Game.get (scrollX). */
    static int field(String name) {
        try {
            // The field is looked up on Battlefield's own declaration, so a same-named field
            // elsewhere on the screen is not read. The screen must be a Battlefield, or getInt
            // throws.
            Field f = game.gameClass("Battlefield").getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(game.screen());
        } catch (ReflectiveOperationException e) {
            // Unchecked, so the helpers can be called from waitFor lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** From the mission tally, 5 goes back to the mission list (27). */
    static void backToTheList() {
        game.press(Game.KEY_5);
        assertTrue("state 4 loads the list", game.waitState(4, 3000));
        page(27);
    }

    /** From the mission list (on 1-1), plays mission 1-2 (the tutorial 1-1 does not scroll). */
    static void playMission2() {
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        play(10);
        // position counts from 0: 1 is the second mission.
        assertEquals("mission 1-2", 1, game.getInt("position"));
    }

    // Job 10: New game lists the missions (27); one is played, ended (#3484), tallied (mode 5) and the list returns.
    @Test
    public void a_job10_singleMissionTallyThenBackToTheList() {
        choose(1, 27);
        game.press(Game.FIRE);
        play(10);
        assertEquals("a single mission", 0, game.getInt("campaignMode"));
        cheat(Game.KEY_2, Game.KEY_5, Game.KEY_5, Game.KEY_7); // all missions, for the next test
        cheat(Game.KEY_3, Game.KEY_4, Game.KEY_8, Game.KEY_4); // the stage ends
        assertTrue("the mission tally (mode 5)", Game.waitFor(() -> game.getInt("screenMode") == 5, 5000));
        Game.sleep(1500);
        game.saveScreenshot("mission-tally");
        backToTheList();
        // Ten missions listed, because the first test's cheat opened them all.
        assertEquals("missions 1-1, 1-2, 1-3, 2-1..2-3, 3-1..3-4", 10, ((Object[]) Game.call(game.get("currentPage"), "getPages")).length);
    }

    // Job 16: walking right, the view stops at the first wave (event 0) until its enemies are shot, then the GO arrow
    // blinks and the view moves on; the stage-end event (1) waits for the last enemies, the soldier leaves, mode 5.
    @Test
    public void b_job16_waveLockGoArrowAndStageEnd() {
        playMission2();
        // The script is records of five ints, and int 1 of each record is its place. c_ builds its
        // extra record on the same layout.
        int[] events = (int[]) game.get("eventScript");
        game.keyDown(Game.RIGHT);
        assertTrue("the first wave locks the view", Game.waitFor(() -> game.getInt("eventType") == 0, 15000));
        int lock = field("scrollX");
        Game.sleep(1000);
        assertEquals("the view waits at the wave", lock, field("scrollX"));
        boolean go = false;
        // Key 5 is pressed up to 80 times until the GO arrow's flash is on.
        for (int i = 0; i < 80 && !go; i++) {
            game.press(Game.KEY_5);
            go = (Boolean) game.call("isFlashOn");
        }
        assertTrue("the wave is cleared: GO arrow", go);
        game.saveScreenshot("mission-go-arrow");
        assertTrue("the view moves on", Game.waitFor(() -> field("scrollX") > lock, 3000));
        // shortcut: the stage-end event (the last) is moved to just ahead of the view, where the ground is flat
        events[16] = field("scrollX") / (lock / events[1]) + 8;
        game.set("eventIndex", 15);
        // Stops once the end event is current with nothing spawned or active, or after 100
        // presses; the assert below checks which.
        for (int i = 0; i < 100 && (game.getInt("eventType") != 1 || game.getInt("spawnedCount") > 0
                || game.getInt("activeSpawns") > 0); i++) {
            game.press(Game.KEY_5);
        }
        game.keyUp(Game.RIGHT);
        assertEquals("the last event is the stage end", 1, game.getInt("eventType"));
        // Not asserted here: the next line checks the mode it ended in.
        Game.waitFor(() -> game.getInt("screenMode") != 1, 8000);
        assertEquals("the stage end and the tally", 5, game.getInt("screenMode"));
    }

    // A skip record in the stage's script is passed over whole: the wave record after it still locks the view.
    @Test
    public void c_skipRecordThenTheFirstWave() {
        backToTheList();
        playMission2();
        int[] events = (int[]) game.get("eventScript");
        assertEquals("no event reached yet", 0, game.getInt("eventIndex"));
        // Room for one extra five-int record in front of the stage's own.
        int[] script = new int[events.length + 5];
        script[0] = 2; // skip, halfway to the first wave
        script[1] = events[1] / 2;
        System.arraycopy(events, 0, script, 5, events.length);
        game.set("eventScript", script);
        // eventCount counts records, not ints.
        game.set("eventCount", script.length / 5);
        game.keyDown(Game.RIGHT);
        boolean locked = Game.waitFor(() -> game.getInt("eventType") == 0, 15000);
        game.keyUp(Game.RIGHT);
        assertTrue("the wave after the skip locks the view (event type " + game.getInt("eventType") + ")", locked);
        // eventIndex counts ints and points past the record reached: skip 0-4, wave 5-9, so 10.
        assertEquals("one whole record after the skip", 10, game.getInt("eventIndex"));
        assertEquals("the wave's kind", events[3], field("eventKind"));
        assertEquals("the wave's parameter", events[4], field("eventParam"));
        // The view stops exactly on the wave's place.
        assertEquals("the wave's place", field("eventTime"), field("scrollX"));
    }
}
