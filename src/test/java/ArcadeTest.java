/*
 * Checks that a grey main-menu entry can be chosen after customization_gameUnlocked runs. A round
 * started through it has a money goal of 1000 and an expert mark of 2300. Its final money becomes
 * the top entry of high-score table 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ArcadeTest extends GameHarness {
    @Test
    public void lockedUntilUnlockedThenARoundGoesToTableZero() {
        startAtMainMenu();
        assertEquals("shipped locked (grey)", 1, MrGame.p_indexTable2[345]);
        MrGame.customization_gameUnlocked();
        choose(2);
        press(SOFT_LEFT);
        choose(15);
        waitFor(() -> MrGame.p_gameDisplay && MrGame.g_gameMode == 1, 10000);
        waitUntilPlaying();
        assertEquals(1000, MrGame.g_levelMoneyGoal);
        assertEquals(2300, MrGame.g_levelMoneyExpert);
        // endLevel sets the money and runs the clock out, so 2500 passes the expert mark.
        endLevel(2500);
        closeBox(63);
        waitFor(() -> MrGame.p_textinputDisplay, 10000);
        // The right soft key ends the name entry.
        press(SOFT_RIGHT);
        waitFor(() -> !MrGame.p_inGame && topMenu() == 6, 10000);
        assertEquals(0, MrGame.menu_currentHighscoreTable);
        MrGame.hs_load(0);
        assertEquals(2500, MrGame.hs_data_int[0]);
    }
}
