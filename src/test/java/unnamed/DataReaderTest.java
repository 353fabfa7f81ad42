package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.harness.Game;

// The data readers on malformed input: a missing, short or corrupt sprite file or map must not crash
// the game. TileMap.load answers null; GameScreen.loadMap keeps what it read before the fault.
public class DataReaderTest {
    private static Game game;
    private static File dir;
    private static int width;

    @BeforeClass
    public static void boot() throws Exception {
        // fixtures beside the game's data (on the MIDlet's class path): "?9xx?" resolve under java/lang/
        dir = new File(DataReaderTest.class.getResource("/map01").toURI()).getParentFile();
        byte[] sheet = Files.readAllBytes(new File("src/main/resources/java/lang/?20?").toPath());
        byte[] map = Files.readAllBytes(new File("src/main/resources/map01").toPath());
        new File(dir, "java/lang").mkdirs();
        // Half of a real sheet, so the reader runs out of data partway through.
        Files.write(new File(dir, "java/lang/?901?").toPath(), Arrays.copyOf(sheet, sheet.length / 2));
        Files.write(new File(dir, "map13").toPath(), Arrays.copyOf(map, 2000)); // position 7
        // The mask keeps a width of 128 to 255 positive when the byte is read unsigned.
        width = map[5] & 0xFF;
        byte[] bad = map.clone();
        // The offset is 13 + width × 14 × 4 + 3, so width 100 gives byte 5616; 0x80 sets the sign
        // bit there.
        bad[13 + width * 14 * 4 + 3] = (byte) 0x80; // collision data length negative
        Files.write(new File(dir, "map33").toPath(), bad); // position 15
        // one tile: a 4x4 filled rectangle (op 253) in green 0x00c000
        Files.write(new File(dir, "java/lang/?902?").toPath(), new byte[] {0, 16, 0, (byte) 0x80, 1, 1, 0, 0,
            (byte) 253, 0, 0, (byte) 0xc0, 0, 4, 4, 1, 0, 0, 4, 4, -1, 0, 0, 0, 0});
        game = Game.boot();
        assertTrue(game.waitMenu(1, 30000));
    }

    @AfterClass
    public static void stop() {
        game.stop();
        // The fixtures sit on the class path beside the game's data, so they are removed when the
        // class ends.
        new File(dir, "java/lang/?901?").delete();
        new File(dir, "java/lang/?902?").delete();
        new File(dir, "map13").delete();
        new File(dir, "map33").delete();
    }

    @Test
    public void spriteFileMissingOrShortLoadsAsNull() {
        assertNotNull(game.callStatic("TileMap", "load", "?20?", "?30?"));
        // A file that exists but is cut short loads as null, the same as a file that does not
        // exist.
        assertNull(game.callStatic("TileMap", "load", "?901?", "?30?"));
        assertNull(game.callStatic("TileMap", "load", "?900?", "?30?"));
    }

    @Test
    public void rectangleKeepsItsColour() {
        Object sheet = game.callStatic("TileMap", "load", "?902?", "?30?");
        Image image = Image.createImage(8, 8);
        Game.call(sheet, "paintTile", image.getGraphics(), 0, -1, 2, 2, 0);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 3, 3, 1, 1);
        // Masking drops the alpha byte before the colour is compared.
        assertEquals(0x00c000, rgb[0] & 0xffffff);
    }

    @Test
    public void shortOrCorruptMapKeepsWhatWasRead() {
        game.call("loadMap", 7); // cut inside the tile layer
        assertEquals(width, game.getInt("mapWidth"));
        assertEquals(14, game.getInt("mapHeight"));
        game.call("loadMap", 15); // NegativeArraySizeException, caught
        game.call("loadMap", 3); // no file at all
        // Zeroed first, so a positive count proves map 1 was read after the faulty loads.
        game.set("eventCount", 0);
        game.call("loadMap", 1);
        assertTrue("the whole map loads after them", game.getInt("eventCount") > 0);
    }
}
