package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.harness.Game;

// Job 17: the boss stage (map23, position 11): soldiers come one at a time, the boss (Enemy2) fights in
// its three patterns, the player's shots wear it down, and when it is beaten the stage ends (tally).
public class BossTest {
    private static Game game;

    @BeforeClass
    public static void boot() {
        game = Game.boot();
        game.callStatic("UpgradeStore", "setPurchased", true);
        // Stage 9 must end at position 11, the boss map.
        EnemiesTest.playStage(game, 9); // the last single mission: 3-4
        assertEquals(11, game.getInt("position"));
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    /** A field of Level, the boss's part of the chain (mode, offsetX, flashTimer are also names lower down). */
    static int level(String name) {
        try {
            // getDeclaredField on Level itself, so a field of the same name on a subclass is not
            // picked.
            Field f = game.gameClass("Level").getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(game.screen());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean shot(int kind) {
        for (Object o : (Object[]) game.get("projectiles")) {
            if (((int[]) Game.get(o, "vars"))[0] == kind) {
                return true;
            }
        }
        return false;
    }

    /** Lets go of the key held down now and holds down want instead (0: none). */
    static int hold(int now, int want) {
        // Keys change only on a new want, so a held key is not pressed again on each poll.
        if (now != want && now != 0) {
            game.keyUp(now);
        }
        if (now != want && want != 0) {
            game.keyDown(want);
        }
        return want;
    }

    static boolean bombing() {
        return level("mode") == 3 && level("attackPattern") == 1;
    }

    @Test
    public void bossChoosesItsThreePatternsAndIsShotDown() {
        int total = game.getInt("progressTotal");
        boolean[] seen = new boolean[3], soldier = {false};
        int[] keys = new int[3]; // held down: walking, 3 (shoots up), 2 (jumps)
        // bombing run: health at the last look (-1: not in one), the boss's flash then, hits on it, health lost
        int[] run = {-1, 0, 0, 0};
        boolean beaten = Game.waitFor(() -> {
            boolean patterns = seen[0] && seen[1] && seen[2], all = patterns && run[2] > 0;
            boolean bombing = bombing();
            int health = level("progressCurrent"), flash = level("flashTimer");
            // Both reads of bombing() must hold, so a pattern change between the health and flash
            // reads is not counted.
            bombing &= bombing(); // in the run before and after these reads, and at the last look
            if (bombing && run[0] >= 0) {
                run[2] += flash > run[1] ? 1 : 0; // its weak spot was hit (it flashes): takeDamage was called
                // Health lost in a run is summed, and the test requires the sum to stay 0.
                run[3] += run[0] - health;
            }
            run[0] = bombing ? health : -1;
            run[1] = flash;
            // under the boss, shooting up; kept alive until all is seen; jumping when it flies high to bomb
            int bx = level("offsetX") >> 12, px = game.getInt("posX") >> 12;
            // Positions are shifted to whole units. The player stands still for px from bx - 4 to
            // bx + 1.
            keys[0] = hold(keys[0], px < bx - 4 ? Game.RIGHT : px > bx + 1 ? Game.LEFT : 0);
            // Shooting stops at 1/8 health until all patterns and a bombing hit are seen, so the
            // boss is not beaten too soon.
            keys[1] = hold(keys[1], all || bombing || health > total / 8 ? Game.KEY_3 : 0);
            keys[2] = hold(keys[2], bombing ? Game.KEY_2 : 0);
            for (int p = 0; p < 3; p++) { // chosen by the boss; each fires its weapon: missiles 24, bombs 25, beam 26
                // A pattern counts only once its own projectile is out, not just when it is
                // chosen.
                seen[p] |= level("mode") == 3 && level("attackPattern") == p && shot(24 + p);
            }
            if (!patterns && seen[0] && seen[1] && seen[2]) {
                game.saveScreenshot("boss-fight");
            }
            for (Object e : (Object[]) game.get("entities")) {
                soldier[0] |= e != null && ((int[]) Game.get(e, "vars"))[21] == 0; // spawner 0, one at a time
            }
            // The boss counts as beaten only with all patterns, a bombing-run hit, a soldier seen
            // and health 0.
            return all && soldier[0] && health == 0;
        }, 240000);
        // All keys are released, so the later waits do not move the player.
        for (int i = 0; i < 3; i++) {
            keys[i] = hold(keys[i], 0);
        }
        assertTrue("patterns seen " + Arrays.toString(seen) + ", hits in bombing runs " + run[2] + ", soldier "
                + soldier[0] + ", health " + level("progressCurrent") + " of " + total, beaten);
        assertEquals("health lost to hits in the bombing run", 0, run[3]);
        assertTrue("beaten: the stage ends with the mission tally", Game.waitFor(() -> game.getInt("screenMode") == 5, 25000));
        assertEquals(4, level("mode"));
    }
}
