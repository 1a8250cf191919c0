/*
 * Checks the high-score screen: records 4200 and 4201 are written only on the first view. It opens
 * as menu 6 of type 2 with 2,300 at the top of table 0. Left and right switch between tables 0 and
 * 1, and left at table 0 stays there.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HighscoreTablesTest extends GameHarness {
    @Test
    public void twoTablesWithDefaultsSwitchedWithLeftAndRight() {
        startAtMainMenu();
        assertNull("no table before the first view", MrGame.mrg_loadData("4200"));
        choose(4);
        assertEquals(6, topMenu());
        assertEquals(2, MrGame.p_em_currentMenuType);
        assertNotNull("defaults written on first view", MrGame.mrg_loadData("4200"));
        assertTrue(MrGame.p_tb_text.indexOf("2,300") > 0);
        press(LEFT);
        assertEquals(0, MrGame.menu_currentHighscoreTable);
        press(RIGHT);
        assertEquals(1, MrGame.menu_currentHighscoreTable);
        // Table 1's record appears once that table is shown.
        assertNotNull(MrGame.mrg_loadData("4201"));
        assertTrue(MrGame.p_tb_text.indexOf("35,000") > 0);
        press(LEFT);
        assertEquals(0, MrGame.menu_currentHighscoreTable);
        assertTrue(MrGame.p_tb_text.indexOf("2,300") > 0);
        // Fire leaves back to the main menu.
        press(FIRE);
        assertEquals(0, topMenu());
    }
}
