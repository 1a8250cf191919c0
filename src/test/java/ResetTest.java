/*
 * Checks the two reset entries in options, each after confirmation. Element 7 puts table 1 back to
 * its default top of 35000. Element 14, asked with text 38, clears the saved career, the tip flags
 * in memory and in ropt, and table 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ResetTest extends GameHarness {
    /**
     * Opens options from the main menu and picks the element, which must ask for confirmation.
     */
    static void enterOptionsAndChoose(int element) {
        choose(3);
        choose(element);
        assertTrue(MrGame.p_em_confirming);
    }

    @Test
    public void resetHighScoresAndEraseAllDataEachAfterConfirmation() {
        startAtMainMenu();
        // A score above the default makes the later reset visible.
        MrGame.hs_addScore(1, "BEST", 90000, 0, 0, "");
        MrGame.hs_load(1);
        assertEquals(90000, MrGame.hs_data_int[0]);

        enterOptionsAndChoose(7);
        press(SOFT_RIGHT);
        assertFalse(MrGame.p_em_confirming);
        MrGame.hs_load(1);
        assertEquals(35000, MrGame.hs_data_int[0]);

        MrGame.saveGameVariables(7);
        MrGame.p_options[2] = 1;
        MrGame.p_options[5] = 1;
        MrGame.hs_addScore(0, "BEST", 9000, 0, 0, "");
        // The left soft key goes back from options to the main menu before entering again.
        press(SOFT_LEFT);
        enterOptionsAndChoose(14);
        assertEquals(MrGame.p_allTexts[38], MrGame.p_em_confirmText);
        press(SOFT_RIGHT);
        assertEquals(0, MrGame.mrg_loadData("brg")[0]);
        assertEquals(0, MrGame.p_options[2]);
        assertEquals(0, MrGame.p_options[5]);
        assertEquals(0, MrGame.mrg_loadData("ropt")[2]);
        // hs_queryPlace gives place 0 to 2301, one above the default 2300, so the 9000 entry is
        // gone from memory too.
        assertEquals("the reset table 0 is the one in memory", 0, MrGame.hs_queryPlace(0, 2301));
        MrGame.hs_load(0);
        assertEquals(2300, MrGame.hs_data_int[0]);
    }
}
