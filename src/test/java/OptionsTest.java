/*
 * Checks the vibration switch in options menu 4: fire toggles p_options[0], each change is written
 * to the ropt record at once, and p_loadOptions reads the stored value back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest extends GameHarness {
    @Test
    public void vibrationToggleIsShownAndSavedInRopt() {
        startAtMainMenu();
        assertEquals("vibration is on by default", 1, MrGame.p_options[0]);
        choose(3);
        assertEquals(4, topMenu());
        assertEquals(8, selected());
        press(FIRE);
        assertEquals(0, MrGame.p_options[0]);
        assertEquals(0, MrGame.mrg_loadData("ropt")[0]);
        press(FIRE);
        assertEquals(1, MrGame.p_options[0]);

        // The third press turns it off again, and the reload must find that 0 in storage rather
        // than in memory.
        press(FIRE);
        MrGame.p_options[0] = 1;
        MrGame.p_loadOptions();
        assertEquals("read back as at the next start", 0, MrGame.p_options[0]);
    }
}
