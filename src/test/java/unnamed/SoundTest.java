package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.harness.Game;

// Job 22: sound follows the option (SoundPlayer over javax.microedition.media). The test JVM has no audio
// device, so a recording Player (a proxy of the MMAPI interface) stands in the slots the menu plays.
public class SoundTest extends MenuSteps {
    /**
     * Static and never cleared: the single test reads the whole sequence.
     */
    private static final List<String> calls = new ArrayList<String>();

    @BeforeClass
    public static void boot() {
        bootBought();
    }

    /** A Player that records start/stop and answers getState like a real one (200 realized ... 400 started). */
    static Object player(String name) throws Exception {
        // Loaded through the MIDlet's class loader, so the proxy has the Player type the game
        // casts to; the test's own copy would fail the cast.
        Class<?> type = Class.forName("javax.microedition.media.Player", true, game.midlet().getClass().getClassLoader());
        // Starts prefetched (300), as a player is before its first start.
        int[] state = {300};
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            switch (m.getName()) {
                case "start": state[0] = 400; calls.add(name + " start"); return null;
                case "stop": state[0] = 300; calls.add(name + " stop"); return null;
                case "getState": return state[0];
                case "setMediaTime": return 0L;
                case "setLoopCount": return null;
                // Methods with primitive results need a non-null answer, since null would throw
                // when unboxed.
                default: return m.getReturnType() == boolean.class ? false : m.getReturnType().isPrimitive() ? 0 : null;
            }
        });
    }

    @Test
    public void soundFollowsTheOption() throws Exception {
        page(1);
        // Item 1 is "no". The slot is swapped only after the answer, before the menu music could
        // start.
        choose(1, 3); // "Enable sound?" no
        Object[] players = (Object[]) game.get("players");
        players[0] = player("menu");
        key(Game.FIRE, 5);
        key(Game.FIRE, 6);
        assertTrue("sound off: the menu music is not started " + calls, calls.isEmpty());

        choose(3, 7);
        choose(1, 7); // sound on
        assertTrue("sound on", (Boolean) game.call("isSoundOn"));
        assertEquals("turning sound on plays the sample", "[menu start]", calls.toString());
        choose(1, 7); // sound off
        assertEquals("turning it off stops it", "[menu start, menu stop]", calls.toString());
        // A direct play call, to show the off setting also stops plays outside the menu.
        game.call("playSound", 0, 0);
        assertEquals("nothing plays while sound is off", 2, calls.size());
    }
}
