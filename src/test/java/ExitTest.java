/*
 * Checks that the left soft key at the main menu asks to confirm element 5. The right soft key
 * then writes the options to the ropt record, releases the game and its thread, and clears the
 * display.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameHarness {
    @Test
    public void backAtTheRootConfirmsThenSavesOptionsAndDestroysTheMidlet() {
        startAtMainMenu();
        // Vibration off tells the saved record apart from the default of 1.
        MrGame.p_options[0] = 0;
        press(SOFT_LEFT);
        assertTrue(MrGame.p_em_confirming);
        assertEquals(5, MrGame.p_em_confirmElement);
        press(SOFT_RIGHT);
        waitFor(() -> S.p_display == null, 10000);
        assertNull(S.game);
        assertNull(MrGame.p_thread);
        assertEquals(0, MrGame.mrg_loadData("ropt")[0]);
    }
}
