/*
 * Checks that at level 5, with the milkshake counter at 99, one match leaves a cell with property
 * 4 somewhere on the board.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MilkshakeTest extends GameHarness {
    @Test
    public void milkshakeTileComesFromLevelFiveOn() {
        startCareer();
        MrGame.g_level = 5;
        MrGame.g_matchCounterMilkShake = 99;
        playMatch();
        boolean shake = false;
        for (int i = 0; i < 64; i++) {
            shake |= MrGame.getIngredientProperty(i, 4);
        }
        assertTrue(shake);
    }
}
