package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.CommunityTest.choose;
import static unnamed.CommunityTest.items;
import static unnamed.CommunityTest.page;
import static unnamed.CommunityTest.register;
import static unnamed.CommunityTest.text;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.harness.Game;

// Job 24: the community callbacks' other branches (disconnect, empty options, failure) and leaving.
public class CommunityBranchesTest {
    private static Game game;

    @BeforeClass
    public static void boot() {
        // This boot argument selects the in-process community service.
        game = Game.boot("OPERATORCOMMUNITY: IPC");
        game.callStatic("UpgradeStore", "setPurchased", true);
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    @Test
    public void failureDisconnectEmptyOptionsAndLeaving() throws Exception {
        Game g = game;
        register(g);
        page(g, 5, null);
        g.press(Game.FIRE);
        page(g, 6, null);
        choose(g, 43);
        // the connection drops: the next request answers onDisconnect
        Object network = g.get("network");
        Object dropped = g.gameClass("Network").newInstance();
        // A fresh Network, closed at once, makes the next request fail as a disconnect.
        Game.call(dropped, "close");
        g.set("network", dropped);
        page(g, 43, null);
        choose(g, 2);
        page(g, 52, "community-52-disconnected");
        g.press(Game.FIRE);
        page(g, 43, null);
        // The live connection is restored for the rest of the test.
        g.set("network", network);

        // a restart: the name is kept with the progress, the service (in-process) starts empty
        g.restart();
        g.callStatic("UpgradeStore", "setPurchased", true);
        g.waitMenu(1, 30000);
        page(g, 1, null);
        g.press(Game.FIRE);
        page(g, 31, "community-31-welcome");
        assertEquals("GW", text(g));
        g.press(Game.FIRE);
        page(g, 3, null);
        g.press(Game.FIRE);
        page(g, 5, null);
        g.press(Game.FIRE);
        page(g, 6, null);
        choose(g, 43);
        page(g, 43, null);
        choose(g, 5);
        page(g, 44, "community-44-no-options"); // the service has no options for an unknown player
        g.press(Game.SOFT_RIGHT);
        page(g, 43, null);
        choose(g, 1);
        page(g, 51, null);
        g.press(Game.SOFT_LEFT);
        page(g, 53, "community-53-failed"); // the service refuses a score from a name it does not know
        // The first page of the current page's text; its first line holds the message.
        char[][] failed = ((char[][][]) Game.call(g.get("currentPage"), "getPages"))[0];
        assertEquals("the game's failure page", "The request failed.", new String(failed[0]));
        g.press(Game.FIRE);
        page(g, 43, null);
        choose(g, 6);
        page(g, 38, null);
        g.press(Game.SOFT_LEFT);
        page(g, 46, "community-46-left");
        g.press(Game.FIRE);
        page(g, 6, null);
        // Leaving removes the community item (43) from menu 6.
        assertTrue("no community after leaving", !items(g).contains(43));
        assertEquals("", text(g));
    }
}
