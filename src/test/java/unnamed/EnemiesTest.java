package unnamed;

import static org.junit.Assert.*;

import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.harness.Game;

// Job 12: enemies come from the map's spawn points, move, attack, take damage, die and drop items;
// every kind (Actor2.create) attacks in its own way.
public class EnemiesTest {
    private static Game game;

    @BeforeClass
    public static void boot() {
        game = Game.boot();
        game.callStatic("UpgradeStore", "setPurchased", true); // bought: the title leads to the main menu
        playStage(game, 2); // single mission 1-3 (map02)
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    /** Cheats #2557 (all missions) and #3468 (invincible) as typed, main menu, single mission, press 5. */
    static void playStage(Game game, int item) {
        Menus.toMainMenu(game);
        game.call("onSelect", (Object) "#2557"); // (typed on a menu page, the digits would also move the cursor)
        game.call("onSelect", (Object) "#3468");
        Menus.choose(game, 1, 27);
        // Each DOWN moves one mission row, so item 2 selects mission 1-3.
        for (int i = 0; i < item; i++) {
            game.press(Game.DOWN);
        }
        game.press(Game.FIRE);
        assertTrue("stage loading", game.waitState(10, 5000));
        assertTrue("playing after 5, once loaded", Game.waitFor(() -> { // (a 5 during the slide-in is not read)
            game.press(Game.KEY_5);
            return game.state() == 9 && game.get("entities") != null;
        }, 20000));
        assertEquals(true, game.get("locked"));
    }

    static int[] ints(Object o) {
        return (int[]) Game.get(o, "vars");
    }

    /** Kinds of the live objects of a Battlefield array (entities, projectiles, decals). */
    static Set<Integer> live(String array) {
        Set<Integer> kinds = new TreeSet<Integer>();
        for (Object o : (Object[]) game.get(array)) {
            // A null slot or a negative kind means the slot is empty.
            if (o != null && ints(o)[0] >= 0) {
                kinds.add(ints(o)[0]);
            }
        }
        return kinds;
    }

    @Test
    public void enemiesSpawnFightDieAndDropItems() {
        Set<Integer> shots = new TreeSet<Integer>();
        int[] killed = {0};
        boolean[] spawned = {false}, dropped = {false};
        boolean ok = Game.waitFor(() -> {
            game.hold(Game.RIGHT, 120);
            game.press(Game.FIRE);
            for (Object e : (Object[]) game.get("entities")) {
                if (e != null && ints(e)[0] >= 0) {
                    spawned[0] |= ints(e)[21] == -1 && ints(e)[18] > 0; // from a spawner, with the map's strength
                    killed[0] += ints(e)[55] == 1 && ints(e)[18] <= 0 ? 1 : 0; // shot down: dying
                }
            }
            for (int k : live("projectiles")) {
                // Only kinds 8 and up count; the player's own shots are lower kinds, such as 0 and
                // 4 in ControlsTest.
                if (k >= 8) {
                    shots.add(k);
                }
            }
            dropped[0] |= !live("decals").isEmpty();
            // All four conditions must hold in the same poll, but each flag stays set once it has
            // been seen.
            return spawned[0] && killed[0] > 0 && dropped[0] && !shots.isEmpty();
        }, 30000);
        assertTrue("spawned " + spawned[0] + ", shots " + shots + ", killed " + killed[0] + ", dropped " + dropped[0], ok);
        game.saveScreenshot("enemies-map02");
    }

    private static final short[] SCRIPT = {0, 0, 0, 0, 0, 0, 4, 4, 128, 1, 8, 0, 6, 0, 128, 1, 200, 1};

    /** Puts these kinds beside the player and waits for the shot of each; then removes them. */
    private static void wave(int[] kinds, int[] shot) {
        int x = (Integer) game.call("getScreenX");
        Set<Integer> want = new TreeSet<Integer>(), seen = new TreeSet<Integer>();
        for (int i = 0; i < kinds.length; i++) {
            // 1 << 14 puts the spawns 4 whole units apart, so i = 2 lands 8 units from x; kind 12
            // starts at height 40, every other kind at 90.
            game.call("spawnEntity", -1, kinds[i], 0, 2, x + (i << 14), (kinds[i] == 12 ? 40 : 90) << 12, 1, SCRIPT, 3);
            want.add(shot[kinds[i]]);
        }
        Game.waitFor(() -> {
            seen.addAll(live("projectiles"));
            return seen.containsAll(want);
        }, 12000);
        // Drops kinds outside the wanted set, such as the player's shots, before the exact
        // comparison.
        seen.retainAll(want);
        assertEquals("shots fired", want, seen);
        // Every remaining enemy is killed so the next wave starts on an empty field.
        for (Object e : (Object[]) game.get("entities")) {
            if (e != null && ints(e)[0] >= 0) {
                Game.call(e, "die", 0);
            }
        }
    }

    @Test
    public void everyKindActsInItsOwnWay() {
        // the shot each kind fires: soldier grenade 11, rifle 9, bomb 18, shell 16, shot 10, shield gun 8,
        // grenade drop 17, cannon 14, artillery 13, missile 19, bomb 12, mid-boss missile 15
        int[] shot = {11, 0, 9, 16, 18, 10, 0, 8, 17, 14, 13, 19, 12, 0, 15};
        for (int t = 0; t < 15; t++) {
            game.call("setStat", t, 20);
        }
        for (int s = 32; s <= 36; s++) {
            game.call("loadItems", s);
        }
        wave(new int[] {0, 2, 3, 4, 5, 7}, shot);
        wave(new int[] {8, 9, 10, 11, 12, 14}, shot);

        // the mid-boss's missile homes on the soldier: upward too, while he jumps above it
        game.call("spawnEntity", -1, 14, 0, 2, (Integer) game.call("getScreenX"), 90 << 12, 1, SCRIPT, 3);
        game.keyDown(Game.KEY_2);
        boolean climbs = Game.waitFor(() -> {
            for (Object o : (Object[]) game.get("projectiles")) {
                // Index 16 is the vertical speed, so a negative value means the missile is
                // climbing.
                if (ints(o)[0] == 15 && ints(o)[16] < 0) {
                    return true;
                }
            }
            return false;
        }, 12000);
        game.keyUp(Game.KEY_2);
        assertTrue("the mid-boss's missile climbs to the jumping soldier", climbs);
    }
}
