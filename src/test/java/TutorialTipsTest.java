/*
 * Checks tutorial tips: tip 4 shows when the first customer orders, and its shown flag is saved.
 * Tip 14 shows when the right customer has waited long, with the pointer on that side.
 * activateTutorial does not queue a tip already shown. A new game writes 0 to flags 3 to 14 in
 * ropt again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTipsTest extends GameHarness {
    @Test
    public void tipShowsOnceWithThePointerAndANewGameShowsThemAgain() {
        startAtMainMenu();
        MrGame.p_options[2] = 1;
        choose(1);
        waitFor(() -> MrGame.p_gameDisplay && MrGame.g_gameState == 1, 10000);
        // Presses through any other boxes for up to about ten seconds until tip 4 is on top of the
        // phase stack.
        for (int i = 0; i < 100 && MrGame.g_tutorialPhaseStack[0] != 4; i++) {
            if (MrGame.g_textboxState == 1) {
                press(FIRE);
            }
            sleep(100);
        }
        assertEquals("tip 4 when the first customer orders", 4, MrGame.g_tutorialPhaseStack[0]);
        closeBox(74);
        assertEquals(1, MrGame.p_options[4]);
        assertEquals(1, MrGame.mrg_loadData("ropt")[4]);

        waitUntilPlaying();
        waitFor(() -> MrGame.g_tutorialPhaseStack[0] == -1, 5000);
        // A wait of 89 percent of the maximum brings tip 14 for the right customer.
        MrGame.g_customerProperties[2] = MrGame.g_customerMaxWaitTime * 89 / 100;
        waitFor(() -> MrGame.g_tutorialPhaseStack[0] == 14, 3000);
        assertTrue("the pointer is at the right customer", MrGame.g_tutorialPointerToRight);
        closeBox(84);
        assertEquals(1, MrGame.p_options[14]);
        // Tip 4 is marked shown, so this call must leave it off the stack.
        MrGame.activateTutorial(4);
        for (short phase : MrGame.g_tutorialPhaseStack) {
            assertNotEquals("a tip shows once", 4, phase);
        }

        press(SOFT_RIGHT);
        choose(10);
        press(SOFT_RIGHT);
        waitFor(() -> !MrGame.p_inGame && topMenu() == 0, 10000);
        choose(1);
        // New game asks first only if a career has been saved meanwhile, so the confirmation is
        // accepted only when it appears.
        if (MrGame.p_em_confirming) {
            press(SOFT_RIGHT);
        }
        waitFor(() -> MrGame.p_gameDisplay, 10000);
        for (int phase = 3; phase < 15; phase++) {
            assertEquals("tip " + phase + " shows again", 0, MrGame.mrg_loadData("ropt")[phase]);
        }
    }
}
