package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.harness.Game;

// Job 5: the high-score table and the name entry of a new high score, kept in the
// record store. The shipped (demo) JAD with the upgrade bought, which the name entry needs. In order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NameEntryTest extends MenuSteps {
    @BeforeClass
    public static void boot() {
        bootBought();
        toMainMenu();
    }

    // Job 5: a finished game with a qualifying score goes through state 3 to the name entry (24);
    // the name is typed with multi-tap, corrected, confirmed, and stays in the table (14).
    @Test
    public void a_job5_newHighScoreNameIsEnteredAndKept() {
        choose(8, 14);
        // This line is in the table before any name is entered.
        assertTrue(shows("9. ROY. - 150000"));
        key(Game.SOFT_RIGHT, 6);
        // Above every score in the table, so it takes first place.
        game.call("setLastScore", 2000000); // as GameScreen's end of a game (mode 13)
        game.call("pushScreen", 3);
        page(24);
        game.type(Game.KEY_2, Game.KEY_2, Game.KEY_2); // C
        // The pause commits C. Without it, the next 2 would keep cycling C's letter instead of
        // starting a new A.
        Game.sleep(1100);
        game.type(Game.KEY_2); // A
        Game.sleep(1100);
        game.type(Game.KEY_9); // W
        game.press(Game.SOFT_RIGHT); // delete
        game.type(Game.KEY_8); // T
        assertEquals("CAT", typed());
        game.saveScreenshot("name-entry");
        key(Game.SOFT_LEFT, 15);
        assertTrue(shows("1. CAT - 2000000"));
        key(Game.FIRE, 25);
        // After a restart the table is read back from the record store, so the name must have been
        // written.
        restart();
        choose(8, 14);
        assertTrue(shows("1. CAT - 2000000"));
        key(Game.SOFT_RIGHT, 6);
    }

    // TextInputField: a key's letters cycle and wrap, another key commits, at most 8 letters, clear deletes.
    @Test
    public void b_multiTapCyclesAndStopsAtEightLetters() {
        game.call("setLastScore", 10);
        game.call("pushScreen", 3);
        page(24);
        // Empties the field, whatever it starts with.
        while (((char[]) game.get("text")).length > 0) {
            game.press(Game.SOFT_RIGHT);
        }
        // The fourth press shows the digit and the fifth wraps back to A.
        game.type(Game.KEY_2, Game.KEY_2, Game.KEY_2, Game.KEY_2, Game.KEY_2); // A B C 2 A
        // Pressing a different key commits the last letter without a pause. A plus these eight
        // keys would make nine letters, so the last 4 is refused.
        game.type(Game.KEY_3, Game.KEY_4, Game.KEY_3, Game.KEY_4, Game.KEY_3, Game.KEY_4, Game.KEY_3, Game.KEY_4);
        assertEquals("ADGDGDGD", typed());
        game.press(Game.CLEAR);
        assertEquals("ADGDGDG", typed());
        key(Game.FIRE, 15); // fire confirms like the left soft key
        key(Game.FIRE, 25);
        key(Game.SOFT_RIGHT, 6);
    }

    // MenuState's store: what writeState/writeSettings write is read back into the same fields
    @Test
    public void c_recordStoreRoundTrip() {
        // Each field is set, written, then read back and compared.
        Object[][] fields = {{"difficulty", 1}, {"ready", true}, {"tutorialPending", false}, {"maxPageIndex", 7},
            {"pageIndex", 5}, {"level", 3}, {"tipIndex", 4}, {"warned", true}};
        for (Object[] f : fields) {
            game.set((String) f[0], f[1]);
        }
        game.call("setSoundOn", true);
        game.call("setBestScore", 2, 4321);
        game.call("applyName", "ROOKIE".toCharArray());
        // Both writes must report success before anything is read back.
        assertTrue((Boolean) game.call("saveSettings", -1) && (Boolean) game.call("saveScores", -1));
        game.call("initRecords");
        assertEquals(true, game.call("loadRecord", new Object[] {"settings", true}));
        assertEquals(true, game.call("loadRecord", new Object[] {"state", false}));
        for (Object[] f : fields) {
            assertEquals((String) f[0], f[1], game.get((String) f[0]));
        }
        assertEquals(true, game.call("isSoundOn"));
        assertEquals(4321, game.call("getBestScore", 2));
        assertEquals("ROOKIE", new String((char[]) game.call("getRecordName")));
    }
}
