package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.harness.Game;

// Jobs 9 and 18: a campaign from the episode list, stage after stage; the end
// of an episode with its tally, grade, rank-up and high-score entry. The upgrade is bought (the demo build would go
// back to the menu instead of the ranking). In order; stages are ended with the #3484 cheat.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest extends MenuSteps {
    @BeforeClass
    public static void boot() {
        bootBought(); // the title's key leads to the main menu
        toMainMenu();
    }

    private static void endStage() {
        // The key sequence 3-4-8-4 ends the stage.
        MissionTest.cheat(Game.KEY_3, Game.KEY_4, Game.KEY_8, Game.KEY_4);
    }

    private static void quitToMenu() {
        MissionTest.pause();
        // DOWN moves from the first pause item to the main-menu item.
        game.press(Game.DOWN);
        key(Game.FIRE, 6); // Main menu
    }

    // Job 9: Campaign (25) → episode 1 → loading with a tip → 5 → stage 1; its end loads stage 2 (state 11). With a
    // campaign saved, choosing the episode asks continue or restart (26); restart asks to overwrite (23); yes starts it.
    @Test
    public void a_job9_newCampaignNextStageAndRestart() {
        choose(2, 25);
        game.press(Game.FIRE);
        MissionTest.play(10);
        // Both values are compared as one string, so a failure shows both.
        assertEquals("a campaign from stage 1", "1 0", game.getInt("campaignMode") + " " + game.getInt("position"));
        endStage();
        MissionTest.play(11);
        assertEquals("the next stage", 1, game.getInt("position"));
        // pageIndex holds the saved stage.
        assertEquals("the campaign is saved at it", 1, game.getInt("pageIndex"));
        quitToMenu();
        choose(2, 25);
        key(Game.FIRE, 26);
        // Item 1 is restart, and it leads to the overwrite question (23).
        choose(1, 23);
        game.press(Game.SOFT_LEFT); // yes
        assertTrue("loading", game.waitState(10, 5000));
        assertEquals("restarted at stage 1", "0 0", game.getInt("position") + " " + game.getInt("pageIndex"));
    }

    // Job 18: the last stage of episode 1 ends: tally and grade (mode 6), promotion (mode 7: two ranks for grade 5,
    // their upgrades on), then the name entry of the new high score (state 3 → 24) and the table (15).
    @Test
    public void b_job18_episodeTallyRankUpAndHighScore() {
        MissionTest.play(10);
        quitToMenu();
        // Set after quitting, so Continue resumes at index 2, the episode's last stage.
        game.set("pageIndex", 2); // progress saved at the episode's last stage (a user needs minutes to get there)
        choose(0, -1); // Continue
        MissionTest.play(10);
        // A high score that brings up the name entry; the table is expected to list it fourth.
        game.set("score", 1000000);
        endStage();
        assertTrue("the episode tally (mode 6)", Game.waitFor(() -> game.getInt("screenMode") == 6, 5000));
        // This gives the tally time to count up before the screenshot.
        Game.sleep(1500);
        game.saveScreenshot("campaign-episode-tally");
        assertEquals("grade 5 kept for episode 1", 5, ((short[]) game.get("grades"))[0]);
        game.press(Game.KEY_5);
        assertEquals("promotion (mode 7)", 7, game.getInt("screenMode"));
        game.saveScreenshot("campaign-rank-up");
        game.press(Game.KEY_5);
        assertEquals("two ranks up", 1, game.getInt("level"));
        assertTrue("upgrades 0 and 1", (Boolean) game.call("reachedLevel", 1) && !(Boolean) game.call("reachedLevel", 2));
        page(24);
        // One press of KEY_2 enters A by multi-tap.
        game.press(Game.KEY_2);
        Game.sleep(1200); // the multi-tap letter is taken
        game.press(Game.SOFT_LEFT);
        page(15);
        assertTrue("the name is in the table: " + text(), text().contains("4. A - 1000000"));
    }

    // At the top rank (5 of 0-5) a grade sum of 15 offers no further promotion: without a high score, the episode
    // list follows the tally (no empty promotion page).
    @Test
    public void c_topRankEndsWithoutPromotion() {
        // Up to five presses, stopping once the episode list (25) shows.
        for (int i = 0; i < 5 && game.menuId() != 25; i++) {
            game.press(Game.FIRE); // the table, then the episode list
        }
        page(25);
        // Back to the main menu (6), so the save can be set before Continue.
        key(Game.SOFT_RIGHT, 6);
        game.set("level", 5);
        game.set("grades", new short[] {0, 5, 5});
        game.set("pageIndex", 2);
        // With no earlier campaign score, no high-score entry follows the tally.
        game.set("roundScore", 0); // the campaign's score so far: none
        choose(0, -1);
        MissionTest.play(10);
        game.set("guardTotal", 1500); // over a thousand kills in the episode: the tally counts them up too
        game.set("guardDone", 1500);
        endStage();
        assertTrue("the episode tally (mode 6)", Game.waitFor(() -> game.getInt("screenMode") == 6, 5000));
        game.press(Game.KEY_5);
        // The wait accepts either outcome, so a promotion page fails the next assert instead of
        // timing out.
        assertTrue("the episode list follows", Game.waitFor(() -> game.state() == 5 || game.getInt("screenMode") == 7, 3000));
        assertEquals("no promotion", 5, game.state());
    }
}
