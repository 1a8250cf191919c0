/*
 * Checks list menus and text pages: the cursor wraps at both ends and skips the grey entry, and
 * element 2 opens menu 7. In menu 7, element 16 opens a type 1 page that scrolls by lines between
 * 0 and tb_lScrollLine. The left soft key goes back one menu each time, with the pointer of each
 * menu restored.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuNavigationTest extends GameHarness {
    @Test
    public void listWrapsSubmenusOpenTextPagesPageAndBackReturns() {
        startAtMainMenu();
        assertEquals(1, selected());
        press(UP);
        assertEquals("up from the first entry wraps to Exit", 5, selected());
        press(DOWN);
        assertEquals("down from the last entry wraps to New game", 1, selected());
        press(DOWN);
        assertEquals("the grey Quick game entry is skipped", 2, selected());

        press(FIRE);
        assertEquals(7, topMenu());
        choose(16);
        assertEquals(8, topMenu());
        assertEquals(1, MrGame.p_em_currentMenuType);
        assertTrue("the help page is longer than one page", MrGame.tb_lScrollLine > 0);
        press(DOWN);
        int line = MrGame.p_em_textboxCurrentLine;
        assertTrue(line > 0);
        press(DOWN, DOWN, DOWN, DOWN, DOWN);
        // Further down presses cannot scroll past the last line.
        assertTrue(MrGame.p_em_textboxCurrentLine <= MrGame.tb_lScrollLine);
        press(UP, UP, UP, UP, UP, UP);
        // Six up presses from at most five lines down reach the top and stay there.
        assertEquals(0, MrGame.p_em_textboxCurrentLine);

        press(SOFT_LEFT);
        assertEquals(7, topMenu());
        assertEquals("the pointer of the help list is restored", 16, selected());
        press(SOFT_LEFT);
        assertEquals(0, topMenu());
        assertEquals(2, selected());

        // Element 6 opens menu 3, whose text ends with text 31.
        choose(6);
        assertEquals(3, topMenu());
        assertTrue(MrGame.p_tb_text.endsWith(MrGame.p_allTexts[31]));
    }
}
