package unnamed;

import static org.junit.Assert.assertEquals;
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

    /**
     * Hero.ints: [0] kind (0 hostage, 1 crate, -1 gone), [14] x, [24] the item kind a hostage carries (-1 once
     * dropped), [27] state: hostage 1 tied, 2 shot free, 3 walks, 4 touched (counted freed), 5 drops its item
     * (Battlefield.addDecal at its own x), 6, 7 leaves; crate 8 standing, 9 broken by fire (Hero.takeDamage). A Hero
     * that only scrolls off is dropped with its state as it was. Projectile.vars (the items in decals): [0] kind
     * (-1 gone), [14] x, [22] 0 from launch, set to scoreFor(kind) only when the soldier touches it.
     */
    @Test
    public void hostageFreedGivesItemAndCrateBreaks() {
        StringBuilder states = new StringBuilder(); // the hostage's states in the order they came
        int[] item = {-1, -1, -1}; // kind the hostage carries; grenades (bodyHealth) before and after its pick-up
        Object[] drop = {null}; // the Projectile the hostage launched
        boolean[] crateBroken = {false};
        int[] n = {0};
        boolean done = Game.waitFor(() -> {
            switch (n[0]++ % 25) { // every ~20 ms: walk right 8 turns, fire 8, wait 9 (not to run past the item)
            case 0:
                g.keyDown(Game.RIGHT);
                break;
            case 8:
                g.keyUp(Game.RIGHT);
                g.keyDown(Game.FIRE);
                break;
            case 16:
                g.keyUp(Game.FIRE);
                break;
            default:
            }
            for (Object h : (Object[]) g.get("pickups")) {
                int[] v = (int[]) Game.get(h, "vars");
                crateBroken[0] |= v[0] == 1 && v[27] == 9;
                if (v[0] == 0 && v[27] != 0) {
                    // A state is appended only when it differs from the last one, so "2345"
                    // records transitions; this relies on states being single digits.
                    if (states.length() == 0 || states.charAt(states.length() - 1) != '0' + v[27]) {
                        states.append(v[27]);
                    }
                    // Keeps the last carried kind seen, because [24] becomes -1 once the item is
                    // dropped.
                    item[0] = v[24] >= 0 ? v[24] : item[0];
                    // Read before the drop is matched, so item[1] holds the count before the
                    // pick-up.
                    int grenades = g.getInt("bodyHealth");
                    for (Object d : (Object[]) g.get("decals")) {
                        int[] dv = (int[]) Game.get(d, "vars");
                        // The drop is matched by the carried kind and the hostage's own x, only in
                        // states 5 or 6; the first match is kept.
                        if (drop[0] == null && (v[27] == 5 || v[27] == 6) && dv[0] == item[0] && dv[14] == v[14]) {
                            drop[0] = d;
                            item[1] = grenades;
                        }
                    }
                }
            }
            int[] dv = drop[0] == null ? null : (int[]) Game.get(drop[0], "vars");
            if (item[2] < 0 && dv != null && dv[0] == -1 && dv[22] != 0) { // touched, not fallen or scrolled off
                item[2] = g.getInt("bodyHealth");
            }
            return crateBroken[0] && item[2] >= 0;
        }, 60000); // the item is picked up about 25 s in
        // Both keys are released whether or not the wait succeeded.
        g.keyUp(Game.FIRE);
        g.keyUp(Game.RIGHT);
        assertTrue("crate broken (state 9) " + crateBroken[0] + ", hostage states " + states + ", its item " + item[0]
                + " dropped " + (drop[0] != null) + " and picked up " + (item[2] >= 0), done);
        assertTrue("the hostage was shot free, walked, was touched and dropped its item: " + states,
                states.indexOf("2345") >= 0);
        assertEquals("touching it counted one hostage freed", 1, g.getInt("stageClears"));
        assertEquals("the stage-2 hostage carries item 5, a pack of grenades", 5, item[0]);
        assertEquals("picking up the hostage's own item gave its 10 grenades", item[1] + 10, item[2]);
    }
}
