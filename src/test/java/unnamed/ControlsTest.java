package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.harness.Game;

// Job 11: the soldier on foot, driven by keys on the first stage (tutorial skipped with the left soft key).
public class ControlsTest {
    private static Game g;

    @BeforeClass
    public static void boot() {
        g = Game.boot();
        startStage(g, 0);
        g.press(Game.SOFT_LEFT); // skip the tutorial
        assertTrue("the tutorial is skipped", Game.waitFor(() -> !(Boolean) g.get("hasBonus"), 3000));
        // Waits for the drop-in to end; a timeout here is not a failure, it only delays the test.
        Game.waitFor(() -> !(Boolean) g.get("spawning"), 8000);
    }

    @AfterClass
    public static void stop() {
        g.stop();
    }

    /**
     * Demo build: the title starts a game on the first stage (position 0), or on the given stage when the test
     * sets it first; "press 5" after loading; waits for play.
     */
    static void startStage(Game g, int position) {
        assertTrue(g.waitMenu(1, 30000));
        g.press(Game.FIRE);
        assertTrue(g.waitMenu(5, 15000));
        Game.sleep(800);
        // The position is set after the title shows and before fire, so fire loads this stage.
        g.set("position", position);
        g.press(Game.FIRE);
        assertTrue("the stage starts with 5", Game.waitFor(() -> {
            // 5 is pressed on every poll because a press during loading or the slide-in is not
            // read.
            g.press(Game.KEY_5);
            return g.state() == 9 && g.getInt("screenMode") == 1;
        }, 20000));
        Game.waitFor(() -> !(Boolean) g.call("isTransitionRunning"), 3000); // the screen has slid in
    }

    /** Live shots as {type, vx, vy} (EnemyActor vars 0, 26, 16). */
    static List<int[]> shots(Game g) {
        List<int[]> out = new ArrayList<int[]>();
        for (Object shot : (Object[]) g.get("projectiles")) {
            int[] v = (int[]) Game.get(shot, "vars");
            // A negative kind marks a free slot.
            if (v[0] >= 0) {
                out.add(new int[] {v[0], v[26], v[16]});
            }
        }
        return out;
    }

    /** Presses the key and waits for a shot of the type whose velocity passes the check. */
    static boolean firesShot(int key, int type, int sx, int sy) {
        // Lets earlier shots leave first so one of them is not taken for this key's shot; the
        // wait's result is not checked.
        Game.waitFor(() -> shots(g).isEmpty(), 3000);
        g.keyDown(key);
        boolean seen = Game.waitFor(() -> {
            for (int[] s : shots(g)) {
                // Only signs are compared, so sx and sy are -1, 0 or 1, and y grows downwards: 3
                // expects (1, -1), up and right.
                if (s[0] == type && Integer.signum(s[1]) == sx && Integer.signum(s[2]) == sy) {
                    return true;
                }
            }
            return false;
        }, 1500);
        g.keyUp(key);
        Game.sleep(200);
        return seen;
    }

    @Test
    public void walkJumpCrouchFireGrenadeSwitchAndKnife() {
        int x0 = g.getInt("posX");
        g.hold(Game.KEY_6, 500);
        assertTrue("6 walks right", g.getInt("posX") > x0 && (Boolean) g.get("facingRight"));
        int x1 = g.getInt("posX");
        g.hold(Game.LEFT, 400);
        assertTrue("left arrow walks left", g.getInt("posX") < x1 && !(Boolean) g.get("facingRight"));

        int ground = g.getInt("posY");
        g.keyDown(Game.KEY_2);
        // Positions carry 12 fraction bits, so 8 << 12 = 32768 means more than 8 whole units above
        // the ground.
        assertTrue("2 jumps", Game.waitFor(() -> g.getInt("posY") < ground - (8 << 12), 1000));
        g.keyUp(Game.KEY_2);
        // Landing must bring posY back to exactly the starting ground value.
        assertTrue("and lands again", Game.waitFor(() -> g.getInt("posY") == ground, 2000));

        g.keyDown(Game.DOWN);
        assertTrue("down crouches", Game.waitFor(() -> (Boolean) g.get("crouching"), 1000));
        g.keyUp(Game.DOWN);
        assertTrue("up again", Game.waitFor(() -> !(Boolean) g.get("crouching"), 1000));

        assertTrue("fire shoots straight (facing left)", firesShot(Game.FIRE, 0, -1, 0));
        assertTrue("3 shoots up to the right", firesShot(Game.KEY_3, 0, 1, -1));
        assertTrue("1 shoots up to the left", firesShot(Game.KEY_1, 0, -1, -1));
        assertTrue("9 shoots down to the right", firesShot(Game.KEY_9, 0, 1, 1));
        assertTrue("7 shoots down to the left", firesShot(Game.KEY_7, 0, -1, 1));

        // The grenade count is read from bodyHealth, and one throw lowers it by exactly one.
        int grenades = g.getInt("bodyHealth");
        g.press(Game.KEY_0);
        assertTrue("0 throws a grenade", Game.waitFor(() -> g.getInt("bodyHealth") == grenades - 1, 1000));

        ((int[]) g.get("slotAmmo"))[2] = 10;
        // Slots 2 and 4 are given ammo just before each press, since the switch skips any slot
        // without ammo.
        g.press(Game.SOFT_LEFT);
        assertEquals("the left soft key switches to the next weapon with ammo", 2, g.getInt("currentSlot"));
        ((int[]) g.get("slotAmmo"))[4] = 10;
        g.press(Game.SOFT_LEFT);
        assertEquals("on to the launcher", 4, g.getInt("currentSlot"));
        // the launcher refuses the down-diagonal aim alike facing right (9) and left (7): it lobs straight down only
        for (int key : new int[] {Game.KEY_9, Game.KEY_7}) {
            String name = key == Game.KEY_9 ? "9 (facing right)" : "7 (facing left)";
            int ammo = ((int[]) g.get("slotAmmo"))[4];
            // A one-element array because the lambda can only capture effectively final locals.
            boolean[] sideways = {false};
            Game.waitFor(() -> shots(g).isEmpty(), 3000);
            g.keyDown(key);
            // The predicate always answers false, so the wait runs its full 1000 ms while it
            // gathers any launcher shots.
            Game.waitFor(() -> {
                for (int[] s : shots(g)) {
                    // A launcher shot (type 4) counts as sideways when its horizontal speed is
                    // greater than its vertical speed.
                    sideways[0] |= s[0] == 4 && Math.abs(s[1]) > Math.abs(s[2]);
                }
                return false;
            }, 1000);
            g.keyUp(key);
            assertTrue(name + " with the launcher lobs a shot", ((int[]) g.get("slotAmmo"))[4] < ammo);
            assertFalse(name + " with the launcher lobs nothing sideways", sideways[0]);
        }
        // With only slots 2 and 4 holding ammo, the next switch wraps round to slot 0.
        g.press(Game.SOFT_LEFT);
        assertEquals("and round to the pistol", 0, g.getInt("currentSlot"));

        // knife: walk on to the soldiers of the wave (spawned at scroll 290) and press 5 when one is in reach
        g.keyDown(Game.RIGHT);
        boolean stabbed = Game.waitFor(() -> {
            // Shifting by 12 gives whole units, and a soldier is in reach 1 to 13 units ahead to
            // the right.
            int px = g.getInt("posX") >> 12;
            boolean inReach = false;
            for (Object e : (Object[]) g.get("entities")) {
                if (e != null && (Boolean) Game.call(e, "isLive")) {
                    int ex = ((int[]) Game.get(e, "vars"))[14] >> 12;
                    inReach |= ex > px && ex < px + 14;
                }
            }
            // The score is read before the press, so +500 is credited only to a stab made in this
            // poll.
            int score = g.getInt("score");
            if (inReach) {
                g.press(Game.KEY_5);
            }
            return inReach && g.getInt("score") >= score + 500;
        }, 25000);
        g.keyUp(Game.RIGHT);
        assertTrue("5 next to a soldier stabs it with the knife (+500)", stabbed);
    }
}
