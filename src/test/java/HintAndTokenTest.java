/*
 * Checks three board helpers: idling brings a hint on the one move of MATCH, a board with no move
 * shows text 57 and is refilled, and five in a row leave a token tile that pays one token when
 * picked.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HintAndTokenTest extends GameHarness {
    @Test
    public void hintNoMovesRefillAndTokenTile() {
        startCareer();
        setBoard(MATCH);
        // An idle timer of 5800 makes the hint appear within the three-second wait.
        MrGame.g_infoTimer = 5800;
        waitFor(() -> MrGame.g_moveHelpDirection != 0, 3000);
        assertEquals(1, MrGame.g_moveHelpDirection);
        // Direction 1 comes with property 1 on cells 11 and 12, the two cells of the MATCH swap.
        assertTrue(MrGame.getIngredientProperty(11, 1) && MrGame.getIngredientProperty(12, 1));

        setBoard(NO_MOVES);
        MrGame.g_moveHelpDirection = 0;
        MrGame.g_infoTimer = 5800;
        // Text 57 shows in box state 2, and the next wait sees the box close and the board refill
        // with no key pressed.
        waitFor(() -> MrGame.g_textboxState == 2 && MrGame.p_allTexts[57].equals(MrGame.p_tb_text), 3000);
        waitFor(() -> MrGame.g_textboxState == 0 && !MrGame.g_noMatches, 5000);
        settle();
        assertNotEquals("the board was refilled", NO_MOVES, board());

        // Five in row 0 leave the token at 3, between the cells that fall in; a move is left in row 7.
        setBoard(cells(NO_MOVES, 1, 4, 2, 4, 4, 4, 5, 4, 11, 4, 56, 4, 57, 4, 59, 4));
        pick(11);
        press(UP);
        settle();
        assertTrue("five in a row left a token tile", MrGame.getIngredientProperty(3, 2));
        int tokens = MrGame.g_tokensEarned;
        // Picking the token tile itself, at row 0 column 3, collects it.
        MrGame.g_cursorX = 3;
        MrGame.g_cursorY = 0;
        press(FIRE);
        assertEquals(tokens + 1, MrGame.g_tokensEarned);
    }
}
