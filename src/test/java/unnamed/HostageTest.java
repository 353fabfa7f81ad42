package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.harness.Game;

// Job 13 on the second stage: the tied hostage (spawn type 21, Hero) is shot free, walks, is touched, counts as
// freed and drops an item that the soldier picks up; the crate target (type 22) breaks under fire.
public class HostageTest {
    private static Game g;

    @BeforeClass
    public static void boot() {
        g = Game.boot();
        ControlsTest.startStage(g, 1);
    }

    @AfterClass
    public static void stop() {
        g.stop();
    }

    /** The Hero of the given kind (ints[0]: 0 hostage, 1 crate) and its state ints[27], or null. */
    static int[] hero(int kind) {
        for (Object h : (Object[]) g.get("pickups")) {
            int[] v = (int[]) Game.get(h, "ints");
            if (v[0] == kind) {
                return v;
            }
        }
        return null;
    }

    static int live(String pool) {
        int n = 0;
        for (Object d : (Object[]) g.get(pool)) {
            n += (Boolean) Game.call(d, "isLive") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void hostageFreedGivesItemAndCrateBreaks() {
        boolean[] seen = new boolean[4]; // crate there, hostage freed, item dropped, crate broken
        int[] ammo = ((int[]) g.get("slotAmmo")).clone();
        boolean done = Game.waitFor(() -> {
            g.hold(Game.RIGHT, 160);
            g.press(Game.FIRE);
            seen[0] |= hero(1) != null;
            seen[1] |= g.getInt("stageClears") > 0;
            seen[2] |= seen[1] && live("decals") > 0;
            seen[3] |= seen[0] && hero(1) == null;
            return seen[3] && seen[2] && !java.util.Arrays.equals(ammo, (int[]) g.get("slotAmmo"));
        }, 40000);
        assertTrue("hostage freed " + seen[1] + ", its item dropped " + seen[2] + " and picked up, crate broken "
                + seen[3], done);
    }
}
