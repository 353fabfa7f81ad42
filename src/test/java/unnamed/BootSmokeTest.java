package unnamed;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.harness.Game;

// Job 1 in outline: the MIDlet boots in MicroEmulator, asks sound on/off, shows the press-key splash
// and reaches the title screen (menu 5).
public class BootSmokeTest {
    private static Game game;

    @BeforeClass
    public static void boot() {
        game = Game.boot();
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    @Test
    public void bootsToTheTitleScreen() {
        assertTrue("boot: the sound question (menu 1) within 30 s", game.waitMenu(1, 30000));
        Game.sleep(1000); // the page slides in
        game.saveScreenshot("boot-sound-question");
        game.press(Game.FIRE);
        assertTrue("the title screen (menu 5) follows the splash", game.waitMenu(5, 15000));
        Game.sleep(1000);
        game.saveScreenshot("boot-title");
        BufferedImage title = game.screenshot();
        assertTrue("the title screen shows something", Game.countNot(title, title.getRGB(0, 0) & 0xFFFFFF) > 0);
    }
}
