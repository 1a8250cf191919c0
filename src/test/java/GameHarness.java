import org.microemu.app.Headless;

/**
 * Starts the MIDlet S on MicroEmulator, as the README's start command does, and drives it with
 * key presses on the canvas. Every test class runs in a JVM of its own (the game is all static).
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    interface Condition {
        boolean holds();
    }

    static void startGame() {
        Headless.main(new String[] {"--device", "s/device.xml", "--rms", "memory", "--appclassloader", "system", "S"});
        waitFor(() -> MrGame.p_mrgame != null && MrGame.p_em_introMode && MrGame.p_gameIntroInited, 10000);
    }

    /** Starts the game and skips the intro into the main menu. */
    static void startAtMainMenu() {
        startGame();
        press(FIRE);
        waitFor(() -> !MrGame.p_em_introMode && topMenu() == 0, 5000);
    }

    static void waitFor(Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, then lets the game loop handle it. */
    static void press(int key) {
        MrGame.p_mrgame.keyPressed(key);
        MrGame.p_mrgame.keyReleased(key);
        waitFor(() -> MrGame.p_keyCounter == 0, 3000);
        sleep(80);
    }

    static void press(int... keys) {
        for (int k : keys) {
            press(k);
        }
    }

    static int topMenu() {
        return MrGame.p_em_stackPos < 0 ? -1 : MrGame.p_em_menuStack[MrGame.p_em_stackPos];
    }

    /** Element id under the menu cursor. */
    static int selected() {
        return MrGame.p_em_currentMenuElements[MrGame.p_em_currentMenuPointer];
    }

    /** Moves the cursor of the current list menu down to the element and selects it. */
    static void choose(int element) {
        for (int i = 0; i < 10 && selected() != element; i++) {
            press(DOWN);
        }
        if (selected() != element) {
            throw new AssertionError("no element " + element + " in menu " + topMenu());
        }
        press(FIRE);
    }
}
