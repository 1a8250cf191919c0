/*
 * Checks name entry after the last life is lost: text 72 shows, then letters are typed by
 * multi-tap. The left soft key deletes a letter, and the right one saves the name with 50,000 into
 * table 1 and resets the career.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NameEntryTest extends GameHarness {
    @Test
    public void gameOverTotalIsEnteredWithMultiTapAndSaved() {
        startCareer();
        MrGame.g_totalLives = 1;
        MrGame.g_totalProfit = 50000;
        endLevel(0);
        closeBox(72);
        waitFor(() -> MrGame.p_textinputDisplay, 10000);
        // Two presses of key 2 (code 50) step to its second letter, B.
        press(50, 50);
        assertEquals("B", MrGame.p_textinputString);
        // Fire ends the letter, so the next 50 starts a new one, A, and one press of 52 gives G.
        press(FIRE, 50, 52);
        assertEquals("BAG", MrGame.p_textinputString);
        press(SOFT_LEFT);
        assertEquals("BA", MrGame.p_textinputString);
        press(SOFT_RIGHT);
        waitFor(() -> !MrGame.p_inGame && topMenu() == 6, 10000);
        assertEquals(1, MrGame.menu_currentHighscoreTable);
        assertTrue(MrGame.p_tb_text.indexOf("BA 50,000") > 0);
        MrGame.hs_load(1);
        assertEquals(50000, MrGame.hs_data_int[0]);
        assertEquals("BA", MrGame.hs_data_string[0]);
        assertEquals("the career is reset", 0, MrGame.mrg_loadData("brg")[0]);
    }
}
