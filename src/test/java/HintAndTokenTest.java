import static org.junit.Assert.*;

import org.junit.Test;

public class HintAndTokenTest extends GameHarness {
    @Test
    public void hintNoMovesRefillAndTokenTile() {
        startCareer();
        setBoard(cells(NO_MOVES, 9, 4, 10, 4, 12, 4));
        MrGame.g_infoTimer = 5800;
        waitFor(() -> MrGame.g_moveHelpDirection != 0, 3000);
        assertEquals(1, MrGame.g_moveHelpDirection);
        assertTrue(MrGame.getIngredientProperty(11, 1) && MrGame.getIngredientProperty(12, 1));

        setBoard(NO_MOVES);
        MrGame.g_moveHelpDirection = 0;
        MrGame.g_infoTimer = 5800;
        waitFor(() -> MrGame.g_textboxState == 2, 3000);
        assertEquals(MrGame.p_allTexts[57], MrGame.p_tb_text);
        waitFor(() -> MrGame.g_textboxState == 0, 5000);
        settle();
        assertNotEquals("the board was refilled", NO_MOVES, board());

        setBoard(cells(NO_MOVES, 9, 4, 10, 4, 12, 4, 13, 4, 19, 4));
        pick(19);
        press(UP);
        settle();
        int token = -1;
        for (int i = 0; i < 64; i++) {
            if (MrGame.getIngredientProperty(i, 2)) {
                token = i;
            }
        }
        assertTrue("five in a row left a token tile", token >= 0);
        int tokens = MrGame.g_tokensEarned;
        MrGame.g_cursorX = token % 8;
        MrGame.g_cursorY = token / 8;
        press(FIRE);
        assertEquals(tokens + 1, MrGame.g_tokensEarned);
    }
}
