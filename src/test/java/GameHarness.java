import static org.junit.Assert.assertEquals;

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
        // The emulator shows the canvas on a thread of its own, and showNotify sends the intro a key.
        waitFor(() -> MrGame.p_mrgame != null && MrGame.p_mrgame.isShown() && MrGame.p_keyCounter == 0
                && MrGame.p_em_introMode && MrGame.p_gameIntroInited, 10000);
    }

    /** Starts the game and skips the intro into the main menu. */
    static void startAtMainMenu() {
        startGame();
        press(FIRE);
        waitFor(() -> !MrGame.p_em_introMode && topMenu() == 0, 10000);
    }

    static void waitFor(Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game: board " + (MrGame.g_ingredientArray == null ? "" : board()) + " swap " + MrGame.g_ingrSwapDirection + " drop " + MrGame.g_ingrColumnDropping + " box " + MrGame.g_textboxState + " state " + MrGame.g_gameState);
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

    /**
     * Presses and releases a key, then waits until the game loop has handled it. The frame that
     * opened a text box, the name entry or a new screen drops the keys that came before its end.
     */
    static void press(int key) {
        frames(1);
        MrGame.p_mrgame.keyPressed(key);
        MrGame.p_mrgame.keyReleased(key);
        waitFor(() -> MrGame.p_keyCounter == 0, 10000);
        frames(2);
    }

    /** Waits until the game loop has run this many more frames, or has ended. */
    static void frames(int count) {
        int end = MrGame.frameNum + count;
        waitFor(() -> MrGame.frameNum >= end || MrGame.p_thread == null, 10000);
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

    /** A board with no run of three and no possible move. */
    static final String NO_MOVES = "01230123" + "23012301" + "01230123" + "23012301"
            + "01230123" + "23012301" + "01230123" + "23012301";

    /**
     * NO_MOVES with one move: 12 swapped left makes a run of three at 9-11. Row 2 differs from row 0
     * under the run, so the cells that fall in start no second run, and a move is left after it.
     */
    static final String MATCH = cells(NO_MOVES, 9, 4, 10, 4, 12, 4, 17, 4, 18, 3, 19, 2);

    /** Plays the move of MATCH and waits until the board has settled. */
    static void playMatch() {
        setBoard(MATCH);
        pick(12);
        press(LEFT);
        settle();
    }

    /** Skips the tutorial level and marks every tip as shown. */
    static void tutorialDone() {
        MrGame.p_options[2] = 1;
        for (int i = 3; i < 15; i++) {
            MrGame.p_options[i] = 1;
        }
    }

    /** From the start, plays a new career game up to the moment the board at level 0 can be played. */
    static void startCareer() {
        startAtMainMenu();
        MrGame.p_options[2] = 1;
        choose(1);
        tutorialDone();
        waitUntilPlaying();
    }

    /** Closes text boxes until the board takes moves. */
    static void waitUntilPlaying() {
        long end = System.currentTimeMillis() + 20000;
        while (!(MrGame.p_gameDisplay && MrGame.g_gameState == 1 && MrGame.g_textboxState == 0
                && MrGame.g_firstCustomerArrived)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the level did not start");
            }
            if (MrGame.p_gameDisplay && MrGame.g_textboxState == 1) {
                press(FIRE);
            }
            sleep(100);
        }
    }

    /** Lays out the board, one digit a cell (ingredient kind), row by row. */
    static void setBoard(String cells) {
        for (int i = 0; i < 64; i++) {
            MrGame.g_ingredientArray[i] = (byte) (cells.charAt(i) - '0');
        }
    }

    static String board() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 64; i++) {
            sb.append((char) ('0' + MrGame.g_ingredientArray[i]));
        }
        return sb.toString();
    }

    static String cells(String board, int... set) {
        char[] c = board.toCharArray();
        for (int i = 0; i < set.length; i += 2) {
            c[set[i]] = (char) ('0' + set[i + 1]);
        }
        return new String(c);
    }

    /** Waits until no swap runs, nothing drops and every cell holds an ingredient or a special tile. */
    static void settle() {
        waitFor(() -> MrGame.g_ingrSwapDirection == 0 && !MrGame.g_ingrColumnDropping && filled(), 5000);
    }

    static boolean filled() {
        for (int i = 0; i < 64; i++) {
            if (MrGame.g_ingredientArray[i] == -1 && MrGame.isNormalIngredient(i)) {
                return false;
            }
        }
        return true;
    }

    /** Moves the cursor onto the cell and picks it with the action key. */
    static void pick(int cell) {
        MrGame.g_cursorX = cell % 8;
        MrGame.g_cursorY = cell / 8;
        press(FIRE);
        assertEquals(cell, MrGame.g_selectedIngredientIndex);
    }

    /** Ends the level with this money: the time runs out, the waiting customers leave, the result shows. */
    static void endLevel(int money) {
        MrGame.g_currentLevelMoney = money;
        MrGame.g_levelTime = MrGame.g_levelTimeLimit;
        for (int c = 0; c < 10; c += 5) {
            if (MrGame.g_customerProperties[c] > -1 && MrGame.g_customerProperties[c + 3] == 1) {
                MrGame.g_customerProperties[c + 2] = MrGame.g_customerMaxWaitTime - 50;
            }
        }
        waitFor(() -> MrGame.g_gameState >= 4 && MrGame.g_textboxState == 1, 15000);
    }

    /** Waits for the text box and closes it once it takes the key. */
    static void closeBox(int text) {
        waitFor(() -> MrGame.g_textboxState == 1 && MrGame.p_allTexts[text] != null
                && MrGame.p_tb_text.startsWith(MrGame.p_allTexts[text].substring(0, 5)), 5000);
        String shown = MrGame.p_tb_text;
        while (MrGame.g_textboxState == 1 && MrGame.p_tb_text == shown) {
            press(FIRE);
            sleep(200);
        }
    }

    /** Saves a career at the level and continues it from the main menu into the shop. */
    static void continueCareer(int level, int tokens) {
        startAtMainMenu();
        tutorialDone();
        MrGame.g_totalTokens = (short) tokens;
        MrGame.saveGameVariables(level);
        MrGame.loadGameVariables();
        choose(2);
        press(SOFT_LEFT);
        choose(0);
        waitFor(() -> MrGame.p_gameDisplay && MrGame.g_gameMode == 2, 10000);
    }
}
