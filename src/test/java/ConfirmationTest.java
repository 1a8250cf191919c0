import static org.junit.Assert.*;

import org.junit.Test;

public class ConfirmationTest extends GameHarness {
    @Test
    public void noCancelsTheConfirmedAction() {
        startAtMainMenu();
        choose(5);
        assertTrue(MrGame.p_em_confirming);
        assertEquals(MrGame.txt_stringParam(MrGame.p_allTexts[3], MrGame.p_allTexts[36], 1), MrGame.p_em_confirmText);
        press(SOFT_LEFT);
        assertFalse(MrGame.p_em_confirming);
        assertNotNull("still running", MrGame.p_thread);
        assertEquals(0, topMenu());
        assertEquals(5, selected());
    }
}
