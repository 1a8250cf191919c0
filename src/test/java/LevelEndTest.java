/*
 * Checks both level results: below the goal, text 66 shows, one life goes and level 0 starts again
 * without the shop. At the goal, the career is saved at level 1 with the earned tokens, and text
 * 62 leads into the shop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelEndTest extends GameHarness {
    @Test
    public void goalWinsAndSavesIntoTheShopBelowItALifeIsLost() {
        startCareer();
        int goal = MrGame.g_levelMoneyGoal;
        endLevel(goal - 1);
        closeBox(66);
        assertEquals(2, MrGame.g_totalLives);
        waitUntilPlaying();
        assertEquals("level 0 restarts without the shop", 0, MrGame.g_level);

        // The tokens earned in the level become the saved total on a win.
        MrGame.g_tokensEarned = 3;
        endLevel(goal);
        assertEquals(1, MrGame.mrg_loadData("brg")[0]);
        assertEquals(3, MrGame.g_totalTokens);
        closeBox(62);
        waitFor(() -> MrGame.g_gameMode == 2, 10000);
        assertEquals(1, MrGame.g_level);
    }
}
