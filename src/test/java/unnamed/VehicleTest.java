package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.harness.Game;

// Job 14: the vehicle of the second stage (spawn type 20, PlayerUnit): board, drive, machine gun, cannon, exit, ram.
public class VehicleTest {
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

    static int px(String field) {
        // Drops the 12 low bits, which the test treats as the fraction: 20480 >> 12 = 5. The shift
        // is arithmetic, so negative values round down (-1 >> 12 = -1).
        return g.getInt(field) >> 12;
    }

    static boolean inVehicle() {
        return g.getInt("inVehicle") == 1;
    }

    static boolean shot(int type) {
        for (int[] s : ControlsTest.shots(g)) {
            if (s[0] == type) {
                return true;
            }
        }
        return false;
    }

    static int anim() {
        return (Integer) Game.call(g.get("animator"), "getAnimation");
    }

    @Test
    public void boardDriveFireExitAndRam() {
        g.keyDown(Game.RIGHT);
        // RIGHT stays held for up to 20 s. The test stops walking once the vehicle's anchor is
        // less than 24 units ahead, and a negative gap (already past it) also counts.
        assertTrue("the vehicle appears ahead", Game.waitFor(() -> (Boolean) g.get("active")
                && px("anchorX") - px("posX") < 24, 20000));
        g.press(Game.UP); // jump onto it
        boolean boarded = Game.waitFor(VehicleTest::inVehicle, 2000);
        // RIGHT is released before the assertion, so a failed boarding still leaves no key held
        // down.
        g.keyUp(Game.RIGHT);
        assertTrue("jumping onto the vehicle boards it", boarded);
        // 800 ms is about ten 80 ms game ticks.
        Game.sleep(800);
        g.saveScreenshot("vehicle-boarded");

        int x = px("anchorX");
        g.hold(Game.KEY_6, 500);
        assertTrue("6 drives right", px("anchorX") > x);
        assertEquals("the rider goes with it", px("anchorX"), px("posX"));

        g.keyDown(Game.KEY_5);
        assertTrue("5 fires the machine gun", Game.waitFor(() -> shot(20), 1500));
        g.keyUp(Game.KEY_5);

        int shells = g.getInt("shieldEnergy");
        g.keyDown(Game.KEY_0);
        assertTrue("0 fires the cannon", Game.waitFor(() -> shot(7), 1500));
        g.keyUp(Game.KEY_0);
        assertEquals("one shell", shells - 1, g.getInt("shieldEnergy"));
        assertTrue("the cannon's recoil ends", Game.waitFor(() -> anim() == 0, 2000));

        g.press(Game.KEY_STAR);
        assertTrue("* gets out", Game.waitFor(() -> !inVehicle(), 3000));
        // The result is ignored. The test goes on after 2 s whether or not charging ended.
        Game.waitFor(() -> !(Boolean) g.get("charging"), 2000);
        g.press(Game.UP);
        assertTrue("and back in by jumping on it", Game.waitFor(VehicleTest::inVehicle, 3000));
        Game.sleep(800);

        int from = px("anchorX");
        g.press(Game.KEY_POUND);
        assertTrue("# launches it as a ram, the rider jumps off", Game.waitFor(() -> (Boolean) g.get("ramming")
                && !inVehicle(), 2000));
        // The test also passes once the vehicle is no longer active, so a ram that ends before
        // moving 8 units does not fail it.
        assertTrue("it rolls on alone", Game.waitFor(() -> px("anchorX") > from + 8 || !(Boolean) g.get("active"), 3000));
    }
}
