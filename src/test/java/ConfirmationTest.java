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

        // A tab separates words, and a line that would end below the box starts a second page.
        StringBuffer text = new StringBuffer("Exit\tnow?");
        for (int i = 0; i < MrGame.tb_maxLines; i++) {
            text.append("\n-");
        }
        MrGame.p_allTexts[3] = text.toString();
        press(FIRE);
        assertEquals(2, MrGame.tb_numPages);
        press(DOWN, DOWN);
        assertEquals(1, MrGame.p_confirmationPage);
        press(SOFT_LEFT);

        // Pages hold the lines that fit wholly: seven lines in a box three lines high take three.
        MrGame.p_tb_make(1024, "1\n2\n3\n4\n5\n6\n7", 226, 3 * MrGame.gfx_getFontHeight(0), false);
        assertEquals(3, MrGame.tb_numPages);
    }
}
