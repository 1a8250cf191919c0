/*
 * Checks the customer loop: a waiting customer orders ingredients, a match covering the order
 * serves a burger and pays at least half of the first burger price, and a customer pushed near the
 * maximum wait leaves without paying.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CustomersTest extends GameHarness {
    @Test
    public void ordersFillAndPayAndImpatientCustomersLeaveWithoutPaying() {
        startCareer();
        // Each customer takes five slots of g_customerProperties, starting at 0 or 5; slot 3 is
        // the state the test waits on, and 1 means an order is up.
        waitFor(() -> MrGame.g_customerProperties[3] == 1, 10000);
        int needed = 0;
        for (int t = 0; t < 7; t++) {
            needed += Math.max(0, MrGame.g_customerNeededIngredients[t]);
        }
        assertTrue("the customer ordered", needed > 0);

        // The first customer's order is rewritten to three of kind 4, which the run at cells 9-11
        // of MATCH supplies.
        int first = MrGame.g_firstCustomer * 7;
        for (int t = 0; t < 7; t++) {
            MrGame.g_customerNeededIngredients[first + t] = t == 4 ? 3 : 0;
        }
        int served = MrGame.g_burgersServed;
        int money = MrGame.g_currentLevelMoney + MrGame.g_moneyAddingGoal;
        playMatch();
        waitFor(() -> MrGame.g_burgersServed > served, 5000);
        assertEquals("the match filled the order", served + 1, MrGame.g_burgersServed);
        waitFor(() -> MrGame.g_currentLevelMoney + MrGame.g_moneyAddingGoal >= money + MrGame.g_burgerPrices[0] / 2, 5000);

        waitFor(() -> MrGame.g_customerProperties[3] == 1 || MrGame.g_customerProperties[8] == 1, 10000);
        // c is the base of whichever customer now has an order, 0 or 5.
        int c = MrGame.g_customerProperties[3] == 1 ? 0 : 5;
        // Setting slot 2, the wait time, 50 short of the maximum makes the customer turn to state
        // 3 within the wait.
        MrGame.g_customerProperties[c + 2] = MrGame.g_customerMaxWaitTime - 50;
        waitFor(() -> MrGame.g_customerProperties[c + 3] == 3, 3000);
        int before = MrGame.g_currentLevelMoney + MrGame.g_moneyAddingGoal;
        // Waits until the customer has gone (slot -1) or its state is back to 0, then compares the
        // money.
        waitFor(() -> MrGame.g_customerProperties[c] == -1 || MrGame.g_customerProperties[c + 3] == 0, 5000);
        assertEquals("an angry customer pays nothing", before, MrGame.g_currentLevelMoney + MrGame.g_moneyAddingGoal);
    }
}
