package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Config;
import org.microemu.app.util.FileRecordStoreManager;

import unnamed.harness.Game;

// Jobs 3 and 8: options and progress are written to the record store and are
// still there after the application is restarted; a save that fails says so. The shipped (demo) JAD
// with the upgrade bought (reset data needs it). The tests run in order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedWorkTest extends MenuSteps {
    @BeforeClass
    public static void boot() {
        bootBought();
    }

    // Job 8: the store cannot be written (MicroEmulator's file store, its folder cannot be made): the
    // answer to the sound question is not saved, "could not save" (29) says so and goes on to the splash.
    @Test
    public void a_job8_failedSaveShowsCouldNotSave() throws Exception {
        // First start: the sound question is shown before any save.
        page(1);
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager memory = emulator.getRecordStoreManager();
        Field home = Config.class.getDeclaredField("meHome");
        home.setAccessible(true);
        // meHome is static, so it is put back in finally; otherwise later stores would also fail.
        Object oldHome = home.get(null);
        // The manager's folder under meHome cannot be made, because a file already has that path,
        // so every write fails.
        home.set(null, File.createTempFile("rms", "")); // a file where the store's folder goes
        FileRecordStoreManager files = new FileRecordStoreManager();
        files.init(emulator);
        emulator.setRecordStoreManager(files);
        try {
            key(Game.FIRE, 29);
            assertTrue(shows("could not be saved"));
        } finally {
            // The store manager is put back so the options and progress tests below write
            // normally.
            emulator.setRecordStoreManager(memory);
            home.set(null, oldHome);
        }
        // From "could not save", the usual way on: splash (3), title (5), main menu (6).
        key(Game.FIRE, 3);
        key(Game.FIRE, 5);
        key(Game.FIRE, 6);
    }

    @Test
    public void b_job3_optionsAreSavedAndResetDataIsOnlyForTheFullGame() {
        // Every choice stays on the options page (7). The restart below checks that each one was
        // written.
        choose(3, 7);
        Object sound = game.call("isSoundOn");
        choose(1, 7);
        choose(4, 7);
        choose(4, 7);
        choose(5, 7);
        choose(8, 7);
        assertEquals(!(Boolean) sound, game.call("isSoundOn"));
        restart();
        choose(3, 7);
        assertEquals(!(Boolean) sound, game.call("isSoundOn"));
        assertEquals(2, game.getInt("difficulty"));
        assertEquals(true, game.get("ready"));
        assertEquals(false, game.get("tutorialPending"));
        game.saveScreenshot("options");
        choose(6, 12);
        // Reset leaves the options for the main menu (6).
        key(Game.SOFT_LEFT, 6); // yes: everything back to the first start
        assertEquals(0, game.getInt("difficulty"));
        assertEquals(true, game.get("tutorialPending"));
        // Without the upgrade the option is hidden. It is bought again so the next test runs on
        // the full game.
        game.callStatic("UpgradeStore", "setPurchased", false);
        choose(3, 7);
        assertFalse("no reset data in the demo", shows("Reset data"));
        game.callStatic("UpgradeStore", "setPurchased", true);
        key(Game.SOFT_RIGHT, 6);
    }

    // Job 8: a stage of a campaign is won (the game's own cheat code #3484 ends it), the progress is
    // saved; after a restart the main menu offers Continue, which loads the next stage.
    @Test
    public void c_job8_continueResumesTheSavedStage() {
        choose(2, 25);
        choose(0, -1); // episode 1
        // Key 5 is pressed through the loading and intros until play (state 9), for up to 30 s.
        assertTrue("the stage is played", Game.waitFor(() -> {
            game.press(Game.KEY_5);
            return game.state() == 9;
        }, 30000));
        game.type(Game.KEY_POUND, Game.KEY_3, Game.KEY_4, Game.KEY_8, Game.KEY_4);
        assertTrue("the next stage loads", Game.waitFor(() -> game.state() == 11, 15000));
        // The saved stage must be past the first, or Continue could not be told from New game.
        int saved = game.getInt("pageIndex");
        assertTrue(saved > 0);
        restart();
        assertEquals("Continue is offered first", 0, selected());
        choose(0, -1);
        assertTrue(game.waitState(10, 5000));
        // Continue loads exactly the stage that was saved.
        assertEquals(saved, game.getInt("position"));
    }
}
