/*
 * Checks the shop: down selects item 1, right buys a star for its price in tokens, left refunds it
 * and fire buys it again. The left soft key pauses and resumes the shop. The right soft key leaves
 * for level 3 with the star kept and the tokens spent.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest extends GameHarness {
    @Test
    public void selectBuyRefundPauseAndLeaveForTheNextLevel() {
        continueCareer(3, 20);
        // Texts 50 and 51 show on entering the shop and are closed before any choice.
        closeBox(50);
        closeBox(51);
        press(DOWN);
        assertEquals(1, MrGame.g_selectedMerchandise);
        int price = MrGame.getPrice((byte) 1);
        press(RIGHT);
        assertEquals(1, MrGame.g_merchandiseStarsAdded[1]);
        assertEquals(20 - price, MrGame.g_totalTokens);
        press(LEFT);
        assertEquals(0, MrGame.g_merchandiseStarsAdded[1]);
        assertEquals(20, MrGame.g_totalTokens);
        // Fire buys the star just as right does.
        press(FIRE);
        assertEquals(1, MrGame.g_merchandiseStarsAdded[1]);

        press(SOFT_LEFT);
        waitFor(() -> !MrGame.p_gameDisplay && topMenu() == 2, 10000);
        press(SOFT_LEFT);
        waitFor(() -> MrGame.p_gameDisplay && MrGame.g_gameMode == 2, 10000);

        press(SOFT_RIGHT);
        waitFor(() -> MrGame.g_gameMode == 0, 10000);
        assertEquals(3, MrGame.g_level);
        assertEquals(1, MrGame.g_merchandiseStars[1]);
        assertEquals(20 - price, MrGame.g_totalTokens);
    }
}
