/*
 * Checks the treat column in a level 3 started from the shop: the left soft key moves the cursor
 * there, and fire on the lollipop spends one and lowers the right customer's wait level. Filled
 * fries go onto the tray, and the left soft key returns to the board.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TreatColumnTest extends GameHarness {
    @Test
    public void leftSoftKeyOpensTheTreatsLollipopAndFilledFriesServe() {
        continueCareer(3, 0);
        closeBox(50);
        closeBox(51);
        press(SOFT_RIGHT);
        waitUntilPlaying();
        waitFor(() -> MrGame.g_customerProperties[3] == 1, 10000);
        // A wait time of 61 percent of the maximum lifts the right wait level to at least 61.
        MrGame.g_customerProperties[2] = MrGame.g_customerMaxWaitTime * 61 / 100;
        waitFor(() -> MrGame.g_rightCustomerWaitLevelPercentage >= 61, 3000);
        press(SOFT_LEFT);
        assertEquals(1, MrGame.g_cursorArea);
        assertEquals(0, MrGame.g_selectedTreatIndex);
        int lollipops = MrGame.g_lollipopAmount;
        assertTrue(lollipops > 0);
        press(FIRE);
        assertEquals(lollipops - 1, MrGame.g_lollipopAmount);
        waitFor(() -> MrGame.g_reduceRightWaitLevel == -1, 2000);
        assertTrue("the wait level fell by 50", MrGame.g_rightCustomerWaitLevelPercentage <= 20);

        // Bringing the fries counter up to its amount makes the fries treat ready to serve.
        MrGame.g_matchCounterFries = MrGame.g_matchAmountFries;
        press(DOWN);
        assertEquals(1, MrGame.g_selectedTreatIndex);
        press(FIRE);
        assertEquals("fries on the tray", 1, MrGame.g_customerProperties[4]);
        press(SOFT_LEFT);
        assertEquals(0, MrGame.g_cursorArea);
    }
}
