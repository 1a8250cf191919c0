/*
 * Checks the end of a career: reaching the goal at level 24 shows text 64 with the total profit. A
 * fire press does not leave that text, only the right soft key does. The total then goes through
 * name entry into table 1, and the career is reset.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameCompletedTest extends GameHarness {
    @Test
    public void winningLevel24ScrollsTheTextAndEntersTheTotal() {
        startCareer();
        MrGame.g_level = 24;
        MrGame.g_totalProfit = 70000;
        endLevel(MrGame.g_levelMoneyGoal);
        closeBox(62);
        waitFor(() -> MrGame.g_gameState == 6, 3000);
        // The total is read only after the win, when the text showing it has appeared.
        int total = MrGame.g_totalProfit;
        // txt_stringParam puts the total into text 64, and the box must show exactly that string.
        assertEquals(MrGame.txt_stringParam(MrGame.p_allTexts[64], "" + total, 1), MrGame.p_tb_text);
        press(FIRE);
        assertEquals("only the right soft key leaves", 6, MrGame.g_gameState);
        press(SOFT_RIGHT);
        waitFor(() -> MrGame.p_textinputDisplay, 10000);
        press(SOFT_RIGHT);
        waitFor(() -> !MrGame.p_inGame && topMenu() == 6, 10000);
        MrGame.hs_load(1);
        assertEquals(total, MrGame.hs_data_int[0]);
        assertEquals("the career is reset", 0, MrGame.mrg_loadData("brg")[0]);
    }
}
