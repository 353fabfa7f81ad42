package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import unnamed.harness.Game;

// Jobs 2, 4, 6, 7: the main menu and its pages, by keys. Shipped JAD, upgrade bought
// (so the title goes on to the main menu). Each test starts and ends on the main menu (6).
public class MenuPagesTest extends MenuSteps {
    @BeforeClass
    public static void boot() {
        bootBought();
        toMainMenu();
    }

    @Test
    public void job2_mainMenuItemsLeadWhereTheySay() {
        // Row 0 is Continue, so it must not be the selected row without a saved game.
        assertTrue("no Continue without a saved game", selected() != 0);
        // the last one (Exit) is reached with up: the list wraps round
        for (int[] item : new int[][] {{1, 27}, {2, 25}, {4, 9}, {3, 7}, {5, 13}, {8, 14}, {7, 16}, {9, 20}}) {
            // Each pair is the item id and the page it must open; the right soft key then returns
            // to 6.
            choose(item[0], item[1]);
            assertNotNull("right soft key caption on page " + item[1], game.get("rightCaption"));
            key(Game.SOFT_RIGHT, 6);
        }
        key(Game.SOFT_RIGHT, 20); // the main menu's right soft key is Exit
        key(Game.SOFT_RIGHT, 6);
    }

    @Test
    public void job4_recordsAndRanksSwapWithLeftRight() {
        choose(4, 9);
        assertTrue(shows("Episode 3"));
        key(Game.RIGHT, 10);
        assertTrue(shows("Corporal") && shows("Colonel"));
        assertTrue("room for the rank descriptions", game.getInt("footerLines") > 0);
        key(Game.LEFT, 9);
        key(Game.SOFT_RIGHT, 6);
    }

    // on a 96-px-wide screen the records' names wrap and the rows keep the spacing they have at 240 px
    @Test
    public void job4_recordRowsKeepTheirPlaceWhenNamesWrap() {
        String[] gaps = {"", ""}; // between the frame's edges and the dividers (lines across over half the width)
        try {
            // The first pass runs at Game.WIDTH and the loop update switches the second pass to 96
            // px.
            for (int i = 0, width = Game.WIDTH; i < 2; i++, width = 96) {
                game.call("sizeChanged", width, Game.HEIGHT);
                choose(4, 9);
                // Marks the run in which the names wrap, so the final equality expects the 96 px
                // run to be the wrapped one.
                gaps[i] = text().contains("Episode\n1\n") ? "wrapped " : "";
                BufferedImage shot = game.screenshot();
                for (int y = 0, last = -1; y < Game.HEIGHT; y++) {
                    int n = 0;
                    for (int x = 0; x < width; x++) {
                        // A row counts as a divider when more than half of its pixels have the
                        // colour 0xB6BFF6.
                        n += (shot.getRGB(x, y) & 0xFFFFFF) == 0xB6BFF6 ? 1 : 0;
                    }
                    if (n > width / 2) {
                        // Records the distance between consecutive dividers: dividers at y 40, 60
                        // and 85 give "20 25 ".
                        gaps[i] += last < 0 ? "" : (y - last) + " ";
                        last = y;
                    }
                }
                key(Game.SOFT_RIGHT, 6);
            }
        } finally {
            // Restores the full size even after a failure, so later tests run at the normal width.
            game.call("sizeChanged", Game.WIDTH, Game.HEIGHT);
        }
        assertEquals("rows at 240 px, then at 96 px", "wrapped " + gaps[0], gaps[1]);
    }

    @Test
    public void job6_helpPagesScrollAndShowTheJadValues() {
        choose(7, 16);
        choose(0, 17);
        assertTrue(shows("three episodes"));
        assertNotNull("next while there is more", game.get("leftCaption"));
        Object font = game.call("smallFont"); // every line fits beside the scrollbar
        // The usable width is the screen width minus both margins, speed and scrollbarWidth.
        int room = game.getInt("screenWidth") - 2 * game.getInt("margin") - game.getInt("speed")
                - game.getInt("scrollbarWidth");
        for (String line : text().split("\n")) {
            assertTrue(line, (Integer) Game.call(font, "charsWidth", line.toCharArray()) <= room);
        }
        // Capped at 20 presses so a page that never finishes cannot hang the test.
        for (int i = 0; i < 20 && !(Boolean) game.call("isFinished"); i++) {
            game.press(Game.FIRE); // next
        }
        // Gives the soft key caption time to update after the last page.
        Game.sleep(200);
        assertNull("no next at the end", game.get("leftCaption"));
        key(Game.SOFT_RIGHT, 16);
        choose(1, 18);
        assertTrue(shows("Right soft key " + new String((char[]) game.call("keyLabel"))));
        key(Game.SOFT_RIGHT, 16);
        choose(2, 19);
        for (String p : new String[] {"MIDlet-Name", "MIDlet-Version", "MIDlet-Vendor"}) {
            assertTrue(p, shows(game.midlet().getAppProperty(p)));
        }
        assertNull("the about text fits: no next", game.get("leftCaption"));
        game.saveScreenshot("about");
        key(Game.SOFT_RIGHT, 16);
        key(Game.SOFT_RIGHT, 6);
    }

    @Test
    public void job7_moreGamesAsksThenRequestsTheCatalogue() {
        AtomicReference<String> shown = new AtomicReference<String>(); // MicroEmulator reports platformRequest so
        // Keeps only the text of the last reported message.
        Message.addListener((level, title, text, e) -> shown.set(text));
        choose(5, 13);
        // Nothing may be requested before the question is answered with the left soft key.
        assertNull(shown.get());
        key(Game.SOFT_LEFT, 6);
        String url = game.midlet().getAppProperty("UNITYGAMECATALOGURL");
        assertTrue(Game.waitFor(() -> shown.get() != null && shown.get().endsWith(url), 3000));
    }

    // TextWrapper in the running game: placeholders, paragraphs, wrapping; every text the menus read exists
    @Test
    public void textPlaceholdersAndWrapping() {
        char[][] v = {"2".toCharArray(), "3".toCharArray()};
        // Each ~n is replaced by v[n], and ~2 has no value so it stays as is.
        assertEquals("Mission 2-3 ~2", new String((char[]) game.callStatic("TextWrapper", "fillTokens",
                "Mission ~0-~1 ~2".toCharArray(), v)));
        char[][] paras = (char[][]) game.callStatic("TextWrapper", "split", "a ~0\n\nb".toCharArray(), v);
        // The blank line gives an empty paragraph in between, so three entries come back.
        assertEquals("a 2||b", new String(paras[0]) + "|" + new String(paras[1]) + "|" + new String(paras[2]));
        Object font = game.get("titleFont");
        String text = new String((char[]) game.callStatic("GameUtils", "readText", 55)), word = "WWWWWWWWWWWWWWWWWWWW";
        StringBuilder joined = new StringBuilder();
        for (char[] line : (char[][]) game.callStatic("TextWrapper", "paginate", font,
                new char[][] {text.toCharArray(), word.toCharArray()}, 100)) {
            assertTrue(new String(line), (Integer) Game.call(font, "charsWidth", line) <= 100);
            // Lines made only of W's are pieces of the long word and are joined without a space;
            // every other line gets one, so the result equals the text, a space, then the word.
            joined.append(line).append(new String(line).matches("W+") ? "" : " ");
        }
        assertEquals(text + " " + word, joined.toString());
        for (int id : new int[] {18, 26, 27, 28, 36, 37, 39, 40, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58,
            59, 64, 66, 67, 68, 69, 70, 72, 73, 74, 75, 76, 77, 79, 80, 82, 83, 65624, 65625, 65626, 65627, 65628, 65629,
            65630, 65631, 65632, 65633, 65634, 65635, 65636, 65678, 65679, 65680, 65681, 65682, 65683, 65689, 65691,
            65692, 65693, 65694, 65695, 65698, 65701, 65702, 65703, 65704}) {
            assertTrue("text " + id, ((char[]) game.callStatic("GameUtils", "readText", id)).length > 0);
        }
    }

    // the pages' red background on a screen less than 100 pixels tall: painted, the top band dark red
    @Test(timeout = 10000)
    public void backgroundOnAShortScreen() {
        Image image = Image.createImage(Game.WIDTH, 60);
        // A height of 60 is below the 100 px that the short-screen case covers.
        game.callStatic("ListItemRenderer", "paintGradient", image.getGraphics(), 0, 0, Game.WIDTH, 60);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // Pixel (0, 0) lies in the top band; the mask drops the alpha byte.
        assertEquals(0x7f0000, rgb[0] & 0xffffff);
    }
}
