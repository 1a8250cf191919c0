/*
 * Sets up boards whose one move sits at an edge of the search and checks that the idle hint finds
 * it with direction 8 and that no text box opens instead.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The idle hint and the "no moves" check find every move (findPossibleMove). */
public class MoveHintTest extends GameHarness {
    /**
     * Returns the hint direction, or 0 if a text box opened first, which the caller's check of
     * g_textboxState tells apart.
     */
    static int hintAfterIdling(String board) {
        setBoard(board);
        MrGame.g_moveHelpDirection = 0;
        MrGame.g_infoTimer = 5800;
        waitFor(() -> MrGame.g_moveHelpDirection != 0 || MrGame.g_textboxState != 0, 3000);
        return MrGame.g_moveHelpDirection;
    }

    @Test
    public void movesAtCellZeroAndIntoTheLastRowAreFound() {
        startCareer();
        // Cells 1, 2 and 8 hold kind 4, so swapping cells 8 and 0 completes a run in row 0.
        assertEquals("a move whose first cell is 0", 8, hintAfterIdling(cells(NO_MOVES, 1, 4, 2, 4, 8, 4)));
        assertEquals(0, MrGame.g_textboxState);
        assertEquals("a pair in rows 4-5 with its third cell in row 7", 8,
                hintAfterIdling(cells(NO_MOVES, 35, 4, 43, 4, 59, 4)));
        assertEquals(0, MrGame.g_textboxState);
    }
}
