package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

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
        game = Game.boot("UNITYDEMOMODE: -");
        EnemiesTest.playStage(game, 9); // the last single mission: 3-4
        assertEquals(11, game.getInt("position"));
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    /** Level.mode (PlayerUnit has a mode of its own). */
    static int mode() {
        try {
            Field f = game.gameClass("Level").getDeclaredField("mode");
            f.setAccessible(true);
            return f.getInt(game.screen());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean shot(int kind) {
        for (Object o : (Object[]) game.get("projectiles")) {
            if (((int[]) Game.get(o, "ints"))[0] == kind) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bossFightsInThreePatternsAndCanBeBeaten() {
        int total = game.getInt("progressTotal");
        assertTrue("the boss is worn down by the player's shots, a soldier comes from the spawn point",
                Game.waitFor(() -> {
                    game.hold(Game.RIGHT, 80);
                    game.press(Game.KEY_1);
                    game.press(Game.KEY_3);
                    boolean soldier = false;
                    for (Object e : (Object[]) game.get("entities")) {
                        soldier |= e != null && ((int[]) Game.get(e, "ints"))[21] == 0; // spawner 0, one at a time
                    }
                    return soldier && game.getInt("progressCurrent") < total;
                }, 25000));
        for (int p = 0; p < 3; p++) { // each pattern fires its own weapon: missiles 24, bombs 25, beam 26
            int k = p;
            assertTrue("pattern " + p, Game.waitFor(() -> {
                if (mode() != 3) {
                    game.call("setState", 3, 0);
                    game.call("setSubState", k);
                }
                return shot(24 + k);
            }, 8000));
        }
        game.saveScreenshot("boss-fight");
        game.set("progressCurrent", 256); // one more pistol hit
        assertTrue("beaten: the stage ends with the mission tally", Game.waitFor(() -> {
            game.press(game.getInt("posX") > 60 << 12 ? Game.KEY_1 : Game.KEY_3);
            return game.getInt("progressCurrent") == 0 && (Integer) game.get("mode2") == 5;
        }, 25000));
        assertEquals(4, mode());
    }

    @Test
    public void noDamageDuringTheBombingRun() {
        game.set("progressCurrent", 5000);
        game.call("setState", 3, 0);
        game.call("setSubState", 1);
        game.call("takeDamage", 1000);
        assertEquals(5000, game.getInt("progressCurrent"));
        game.call("setSubState", 0);
        game.call("takeDamage", 1000);
        assertEquals(4000, game.getInt("progressCurrent"));
    }
}
