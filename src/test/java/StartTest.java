/*
 * Checks the start without any key press: the text groups load, intro texts 27 and 28 show in
 * turn, the main menu opens, the intro texts are released and the first entry reads New game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void loadingThenIntroPagesThenMainMenuOnTheirOwn() {
        startGame();
        assertTrue(MrGame.p_mainGroupsLoaded);
        assertNotNull(MrGame.p_allTexts[26]);
        waitFor(() -> MrGame.g_introText == 27, 10000);
        waitFor(() -> MrGame.g_introText == 28, 10000);
        waitFor(() -> !MrGame.p_em_introMode, 10000);
        waitFor(() -> topMenu() == 0, 10000);
        assertNull("intro texts unloaded", MrGame.p_allTexts[26]);
        // p_indexTable2 gives the text index of each menu element in four-slot rows from 283, and
        // the fourth slot is the label.
        assertEquals("New game", MrGame.p_allTexts[MrGame.p_indexTable2[283 + 4 * selected() + 3]]);
    }
}
