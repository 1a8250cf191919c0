/*
 * Saves a career at level 3 with 7 tokens and clears the tokens in memory. It then reloads the
 * save and checks that Continue opens mode 2 at that level with the tokens back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest extends GameHarness {
    @Test
    public void savedCareerContinuesIntoTheShopAtTheSavedLevel() {
        startAtMainMenu();
        tutorialDone();
        MrGame.g_totalTokens = 7;
        MrGame.saveGameVariables(3);
        // Zeroing first shows the 7 comes back from storage and not from memory.
        MrGame.g_totalTokens = 0;
        MrGame.loadGameVariables();
        choose(2);
        press(SOFT_LEFT);
        assertEquals("Continue is offered first", 0, selected());
        press(FIRE);
        waitFor(() -> MrGame.p_gameDisplay && MrGame.g_gameMode == 2, 10000);
        assertEquals(3, MrGame.g_level);
        assertEquals(7, MrGame.g_totalTokens);
    }
}
