/*
 * Checks the first New game: with tutorial flag p_options[2] at 0 it starts mode 4 at once with
 * text 85 and sets the flag. Moves stay locked until the tips allow them. Ending the level shows
 * text 86 and leads to career level 0. Once a career is saved, New game asks for confirmation with
 * text 39.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest extends GameHarness {
    @Test
    public void firstNewGameRunsTheTutorialLevelThenCareerLevelZeroAndLaterOnesConfirm() {
        startAtMainMenu();
        assertEquals(0, MrGame.p_options[2]);
        choose(1);
        assertFalse("no career yet: no confirmation", MrGame.p_em_confirming);
        waitFor(() -> MrGame.p_gameDisplay && MrGame.g_textboxState == 1 && MrGame.p_allTexts[85].equals(MrGame.p_tb_text), 10000);
        assertEquals(4, MrGame.g_gameMode);
        assertEquals(1, MrGame.p_options[2]);
        assertFalse("moves stay locked until tip 6", MrGame.g_allowTutorialLevelMovement);
        // Closes each tip as it opens, for up to about fifteen seconds, until moves are allowed.
        for (int i = 0; i < 150 && !MrGame.g_allowTutorialLevelMovement; i++) {
            if (MrGame.g_textboxState == 1) {
                press(FIRE);
            }
            sleep(100);
        }
        assertTrue(MrGame.g_allowTutorialLevelMovement);
        waitFor(() -> MrGame.g_textboxState == 1 && MrGame.p_allTexts[76].equals(MrGame.p_tb_text), 5000);
        closeBox(76);

        // Game state 3 ends the tutorial level, and closing text 86 then starts mode 0.
        MrGame.g_gameState = 3;
        closeBox(86);
        waitFor(() -> MrGame.g_gameMode == 0, 10000);
        assertEquals(0, MrGame.g_level);

        // A career saved at level 2 is what makes the later New game ask first.
        MrGame.saveGameVariables(2);
        waitUntilPlaying();
        // The right soft key, element 10 and the right soft key again leave the level for the main
        // menu.
        press(SOFT_RIGHT);
        choose(10);
        press(SOFT_RIGHT);
        waitFor(() -> !MrGame.p_inGame && topMenu() == 0, 10000);
        choose(1);
        assertTrue(MrGame.p_em_confirming);
        assertEquals(MrGame.p_allTexts[39], MrGame.p_em_confirmText);
    }
}
