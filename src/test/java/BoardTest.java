/*
 * Drives the board through the cursor: arrow keys move it one cell, a swap that lines up three
 * clears the run and pays, and a swap that makes no run is put back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BoardTest extends GameHarness {
    @Test
    public void cursorPickSwapMatchDropRefillAndSwapBack() {
        startCareer();
        MrGame.g_cursorX = 3;
        MrGame.g_cursorY = 3;
        press(RIGHT, DOWN);
        assertEquals(4, MrGame.g_cursorX);
        assertEquals(4, MrGame.g_cursorY);

        // Both money counters are summed, so the check holds whichever of them the payout is in.
        int money = MrGame.g_currentLevelMoney + MrGame.g_moneyAddingGoal;
        playMatch();
        String after = board();
        assertNotEquals("the run of three vanished", "444", after.substring(9, 12));
        // Cells 9-11 now hold what row 0 held above them, cells 1-3 of NO_MOVES, "123".
        assertEquals("the columns above dropped by one", NO_MOVES.substring(1, 4), after.substring(9, 12));
        assertTrue("the match paid", MrGame.g_currentLevelMoney + MrGame.g_moneyAddingGoal > money);

        setBoard(NO_MOVES);
        pick(0);
        press(RIGHT);
        settle();
        assertEquals("a swap with no match swaps back", NO_MOVES, board());
    }
}
