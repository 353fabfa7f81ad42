package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.harness.Game;

// Job 20: the tutorial of the first stage (hints on) shows a key and lets only that key act until the lesson is
// done, through all its lessons; job 21: cheat codes typed as # and digits during the game. In order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialCheatTest {
    // key of each hint icon (GameScreen.keyLabels)
    private static final int[] KEY = {Game.KEY_1, Game.KEY_2, Game.KEY_3, Game.KEY_4, Game.KEY_5, Game.KEY_6,
            Game.KEY_7, Game.KEY_8, Game.KEY_9, Game.KEY_0, Game.KEY_3, Game.KEY_9};
    /**
     * This class keeps its own game, not MenuSteps.game, and stops it in stop().
     */
    private static Game g;

    @BeforeClass
    public static void boot() {
        g = Game.boot();
        ControlsTest.startStage(g, 0);
    }

    @AfterClass
    public static void stop() {
        g.stop();
    }

    static int[] done() {
        return (int[]) g.get("tutorialStepsDone");
    }

    @Test
    public void a_tutorialHintsLeadThroughEveryLesson() {
        assertTrue("hints on: the tutorial runs", (Boolean) g.get("hasBonus"));
        // Bit b of bonusMask is hint icon b; 1 << 4 is icon 4, whose key in KEY is 5.
        assertTrue("first hint: 5", Game.waitFor(() -> g.getInt("bonusMask") == 1 << 4, 8000));
        int x = g.getInt("posX");
        g.hold(Game.KEY_6, 300);
        // Key 6 is held for 300 ms; an unchanged posX shows it was blocked.
        assertEquals("only the hinted key acts", x, g.getInt("posX"));
        boolean finished = Game.waitFor(() -> {
            if (!(Boolean) g.get("hasBonus")) {
                return true;
            }
            int mask = g.getInt("bonusMask"), key = Game.KEY_6;
            // Counting down, the lowest set bit wins, and with no bit set key 6 is used. Example:
            // mask 0b10010 gives bit 1, key 2.
            for (int b = 11; b >= 0; b--) {
                key = (mask & 1 << b) != 0 ? KEY[b] : key;
            }
            g.hold(key, key == Game.KEY_6 ? 240 : 120);
            return false;
        }, 45000);
        assertTrue("lessons done: " + java.util.Arrays.toString(done()), finished);
        // Lessons 0 to 10 must each be marked done (1).
        for (int lesson = 0; lesson <= 10; lesson++) {
            assertEquals("lesson " + lesson, 1, done()[lesson]);
        }
        assertFalse("hints are off after the tutorial", (Boolean) g.get("tutorialPending"));
    }

    static Object menuField(String name) throws ReflectiveOperationException {
        Field f = g.gameClass("Menu").getDeclaredField(name);
        f.setAccessible(true);
        return f.get(g.screen());
    }

    /** Types # and the digits (Menu.onKeyEvent reads each key as it goes down); the code acts on the next tick. */
    static void cheat(int... digits) {
        // Raw key down and up instead of press, with 10 ms between, as each digit is read on its
        // way down.
        g.keyDown(Game.KEY_POUND);
        g.keyUp(Game.KEY_POUND);
        for (int key : digits) {
            g.keyDown(key);
            Game.sleep(10);
            g.keyUp(key);
        }
        // Gives the next tick time to act on the code.
        Game.sleep(250);
    }

    @Test
    public void b_cheatCodes() throws Exception {
        cheat(Game.KEY_3, Game.KEY_4, Game.KEY_6, Game.KEY_8);
        assertTrue("#3468 invincible", (Boolean) g.get("locked"));
        int energy = g.getInt("energy");
        g.call("onHurt", 256);
        assertEquals("no damage while invincible", energy, g.getInt("energy"));
        // The same code again turns it off.
        cheat(Game.KEY_3, Game.KEY_4, Game.KEY_6, Game.KEY_8);
        assertFalse("typed again: off", (Boolean) g.get("locked"));

        cheat(Game.KEY_2, Game.KEY_5, Game.KEY_5, Game.KEY_2);
        assertEquals("#2552 all upgrades", 6, g.getInt("level"));
        cheat(Game.KEY_2, Game.KEY_5, Game.KEY_5, Game.KEY_7);
        assertEquals("#2557 all missions", 11, g.getInt("maxPageIndex"));
        cheat(Game.KEY_2, Game.KEY_5, Game.KEY_5, Game.KEY_9);
        assertEquals("#2559 ammo", 100, ((int[]) g.get("slotAmmo"))[4]);

        // Read before the codes. The asserts below expect the codes to fill this same array.
        char[][] lines = (char[][]) menuField("lines");
        cheat(Game.KEY_7, Game.KEY_3, Game.KEY_7, Game.KEY_7);
        assertNotNull("#7377 frame rate", lines[0]);
        cheat(Game.KEY_2, Game.KEY_0, Game.KEY_0, Game.KEY_6);
        assertNotNull("#2006 memory", lines[2]);
        cheat(Game.KEY_1, Game.KEY_0, Game.KEY_1, Game.KEY_3);
        Field enabled = g.gameClass("TimingOverlay").getDeclaredField("enabled");
        enabled.setAccessible(true);
        assertTrue("#1013 timing counter 13", ((boolean[]) enabled.get(g.screen()))[13]);
        Game.sleep(1500);
        g.saveScreenshot("cheat-overlays");
        java.awt.image.BufferedImage shot = g.screenshot();
        // The mask drops alpha. Pixel (0, 0) is magenta, and the top right pixel is black.
        assertEquals("the frame rate is drawn top left on magenta", 0xff00ff, shot.getRGB(0, 0) & 0xffffff);
        assertEquals("the counter top right on black", 0, shot.getRGB(Game.WIDTH - 1, 0) & 0xffffff);
    }
}
