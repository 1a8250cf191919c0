/*
 * Checks pausing: the right soft key opens menu 2 with the level clock stopped, and element 9
 * resumes onto the same board. hideNotify and showNotify bring the pause menu back. Element 10,
 * once confirmed, leaves to the main menu with Continue on top.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseMenuTest extends GameHarness {
    @Test
    public void pauseResumeAsItWasAndQuitOffersContinue() {
        startCareer();
        String before = board();
        press(SOFT_RIGHT);
        assertFalse(MrGame.p_gameDisplay);
        assertEquals(2, topMenu());
        int time = MrGame.g_levelTime;
        // Two hundred frames give a running clock time to change.
        frames(200);
        assertEquals("the level time stands still", time, MrGame.g_levelTime);
        choose(9);
        waitFor(() -> MrGame.p_gameDisplay, 10000);
        assertEquals(before, board());

        // Hiding the canvas sets p_paused, and showing it again opens the pause menu instead of
        // the board.
        MrGame.p_mrgame.hideNotify();
        assertTrue(MrGame.p_paused);
        MrGame.p_mrgame.showNotify();
        waitFor(() -> topMenu() == 2 && !MrGame.p_gameDisplay, 10000);
        press(SOFT_LEFT);
        waitFor(() -> MrGame.p_gameDisplay, 10000);

        press(SOFT_RIGHT);
        choose(10);
        assertTrue(MrGame.p_em_confirming);
        press(SOFT_RIGHT);
        waitFor(() -> !MrGame.p_inGame && topMenu() == 0, 10000);
        assertEquals("Continue is offered", 0, selected());
    }
}
