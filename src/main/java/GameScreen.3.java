/*
 * Runs the menus, confirmation dialogs and high-score tables of a MIDP game canvas. Open menus
 * form a stack of menu ids in menuStack, with heroX as the top index. pushMenu and popMenu save
 * and restore the cursor and call loadMenuState, which reads menu records through indexShorts:
 * 379+id gives an offset into the records at 318, and each item is four shorts at 391+item*4
 * (type, argument, state, label). handleKey turns key events into runAction calls, and paintScreen
 * draws whatever state that leaves. Scores are kept as 50 ints and 20 strings in column blocks of
 * ten and written through saveRecord under the key "420" plus the table number.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * All state is static, so the menu stack, cursor, options and score tables are shared by every
 * method below and by any other code of the class without passing them around.
 */
public final class GameScreen extends
        					GameCanvas
        					implements
        						Runnable
{

    public static short[][] shortTables;
    public static byte[] dataBlob = new byte[192483];
    public static int[] instructions = new int[299];
    public static int instructionCount;
    public static int[] intTable;
    public static int soundDeadline = 0;
    public static int soundPriority = 0;
    public static Player music;
    public static int soundVolume = 100;
    public static Object[] sounds;
    public static boolean paused = false;
    public static int screenWidth;
    public static int screenHeight;
    public static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int loadingBoxCounter;
    public static int activeFont = -1;
    public static int keyStates;
    public static int keysPressed;
    public static int keysReleased;
    public static int gameState;
    public static int smoothTime;
    public static int gameMode;
    public static boolean blink;
    public static int lastBlinkTime;
    public static boolean dirty;
    public static int levelIndex;
    public static int frameDelay;
    /**
     * Four ints for a clip rectangle; paintScreen sets the full-screen clip through setClipRect
     * before drawing.
     */
    public static int[] clipRect = new int[4];
    public static byte[] options;
    public static short[] indexShorts;
    public static boolean isMuted;
    public static byte defaultVolume;
    public static boolean hideOverlay;
    public static int loadRow;
    public static String[] labels = new String[92];
    public static boolean[] flags = new boolean[20];
    public static int dots = 0;
    public static Graphics graphics;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean inGame;
    public static boolean repaintScreen;
    public static int hadItems;
    public static boolean batterySaving;
    public static boolean inputEnabled;
    public static boolean introMode;
    public static boolean confirming;
    public static boolean introInited;
    public static boolean menuInited;
    /**
     * Index of the item whose action waits for a confirmation answer; handleCommand 13 replays it.
     */
    public static int menuPos;
    public static String currentMessage;
    /**
     * Menu ids of the open menus from bottom to top, so at most five menus can be nested.
     */
    public static int[] menuStack = new int[5];
    /**
     * Cursor position saved per stack level by pushMenu and restored by popMenu.
     */
    public static int[] savedCursor = new int[5];
    /**
     * Item ids of the rows of the current list menu, in display order, with hidden items already
     * left out.
     */
    public static int[] slotValues = new int[8];
    /**
     * Index of the top of menuStack; -1 means no menu is open, so the first pushMenu moves it to
     * 0.
     */
    public static int heroX;
    /**
     * Row index into slotValues of the selected entry.
     */
    public static int cursorIndex;
    /**
     * Number of rows filled into slotValues; for a text menu loadMenuState leaves it at 1.
     */
    public static int energy;
    /**
     * Kind of the current menu as read from its record: 0 item list, 1 scrolling text page, 2
     * custom menu drawn by drawMenu and driven by handleInput.
     */
    public static int heroFrame;
    public static int menuTopic;
    /**
     * First row of the list shown on screen; updateLayout keeps the cursor inside the window that
     * starts here.
     */
    public static int firstVisible;
    public static int specialStartMenu;
    public static int specialIngameMenu;
    /**
     * Page shown in a text menu, kept between 0 and coins by handleKey.
     */
    public static int aimAngle;
    /**
     * Number of list rows that fit between the title area and the soft-key row.
     */
    public static int itemCount;
    public static int menuCursorY;
    /**
     * Page shown in the confirmation dialog, kept between 0 and gridX - 1.
     */
    public static int fadeCounter;
    public static int loadedScoreTable;
    // score table: 5 columns of 10 entries (points, rank, credits, time, id)
    public static int[] highScores;
    // 2 columns of 10 entries (name, time text)
    public static String[] dialogLines;
    public static int levelTime;
    public static int gridX;
    public static int coins;
    public static int savedAim;
    
    /**
     * In intro mode it loads resource set 1, clears option 0 and asks message 9. In a game it
     * opens the pending in-game menu, or menu 2, and stops sounds. Otherwise it loads set 2, runs
     * initLevel only once, opens root menu 0 and puts a pending start menu on top of it. The
     * pending ids are reset to -1 once used, so each is shown only once.
     */
    private static void openMenu()
    {
        if (introMode)
        {
            loadSprite(1);
            loadStrings(1);
            options[0] = 0;
            tryShowMessage(9);
            return;
        }
        inputEnabled = false;
        resetMenuStack();
        if (inGame) {
            if (specialIngameMenu != -1) {
                pushMenu(specialIngameMenu);
                specialIngameMenu = -1;
            } else {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        loadSprite(2);
        loadStrings(2);
        if (!menuInited) {
            initLevel();
            menuInited = true;
        }
        pushMenu(0);
        if (specialStartMenu != -1) {
            pushMenu(specialStartMenu);
            specialStartMenu = -1;
        }
    }
    
    /**
     * Frees what a message display loaded from resource set 2 and drops the text.
     */
    private static void closeMessage()
    {
        unloadSprite(2);
        clearStrings(2);
        currentMessage = null;
    }
    
    /**
     * Returns true when the screen must be repainted. In intro mode the timer is reset once, and
     * not while a confirmation is showing. While inputEnabled is set nothing is laid out and false
     * is returned.
     */
    private static boolean updateLayout()
    {
        if (introMode)
        {
            if (!introInited && !confirming)
            {
                resetTimer();
                introInited = true;
            }
            repaintScreen = true;
            return true;
        }
        if (inputEnabled) return false;
        // Scrolls the window so the cursor stays visible; e.g. itemCount 5, firstVisible 0 and
        // cursor 7 move firstVisible to 3, so rows 3 to 7 are shown.
        while (firstVisible > cursorIndex) {
            firstVisible--;
        }
        while (firstVisible + itemCount <= cursorIndex) {
            firstVisible++;
        }
        // menuCursorY is the top of the selected row in list menus; -1 marks no highlighted row
        // for the other menu kinds and during a confirmation.
        if (heroFrame == 0)
        {
            int o = fontHeight(1024);
            menuCursorY = 76 + (screenHeight >> 5) + (cursorIndex - firstVisible) * o;
        } else {
            menuCursorY = -1;
        }
        if (confirming) {
            menuCursorY = -1;
        }
        repaintScreen = true;
        return true;
    }
    
    /**
     * Returns true when the caller may act at once: either the item's argument short is not 1 or a
     * confirmation is already open. Otherwise it opens the dialog for the item, remembers it in
     * menuPos and returns false, so the action runs only when handleCommand 13 replays it.
     */
    private static boolean tryShowMessage(int index)
    {
        short a = indexShorts[391 + (index * 4 + 1)];
        if ((!confirming) && (a == 1))
        {
            confirming = true;
            menuPos = index;
            currentMessage = getLabel(index);
            // With no dedicated label, the text is built from labels[3] by putting the item's own
            // label in its placeholder.
            if (currentMessage == null) {
                currentMessage = replacePlaceholder(labels[3], labels[indexShorts[391 + (index * 4 + 3)]], 1);
            }
            // Text is paged into a box narrowed by screenWidth/32 on each side and as tall as the
            // space between the title offset 76+screenHeight/32 and the soft-key row.
            layoutPages(1024, currentMessage, screenWidth - (screenWidth >> 5) - (screenWidth >> 5), screenHeight - 1 - fontHeight(0) - 19 - (76 + (screenHeight >> 5)), false);
            fadeCounter = 0;
            return false;
        }
        return true;
    }
    
    /**
     * code 1 selects the item, 2 raises a value and 3 lowers it. Item type 1 opens the submenu
     * named by the argument. Type 4 flips options[argument] between 0 and 1. Type 5 changes a
     * volume. Types 2 and 3 run a command, after a confirmation if tryShowMessage asks for one.
     */
    private static void runAction(int i, int code)
    {
        short a = indexShorts[391 + (i * 4)];
        short b = indexShorts[391 + (i * 4 + 1)];
        if ((a == 1) && (code == 1)) pushMenu(b);
        if ((a == 4) && (code == 1)) {
            // 1 - x flips a 0/1 flag; the option bytes are saved after each change so the setting
            // persists.
            options[b] = (byte)(1 - options[b]);
            saveOptions();
            if (b == 0) stopAllSounds();
        }
        if (a == 5) {
            if (code == 1) {
                adjustVolume(b, 100);
            }
            if (code == 2) {
                adjustVolume(b, 1);
            }
            if (code == 3) {
                adjustVolume(b, -1);
            }
            // Option 0 is the sound switch, so sounds stop whenever the volume reaches 0.
            if (b == 0) {
                if (options[b] == 0) stopAllSounds();
            }
            saveOptions();
        }
        if ((a == 2) && (code == 1) && tryShowMessage(i)) handleCommand(i);
        if ((a == 3) && (code == 1) && tryShowMessage(i)) handleCommand2(i);
    }
    
    /**
     * Command numbers are item indices. 13 replays the pending item while confirming is still
     * true, so its tryShowMessage call passes through and the action runs; only after that is the
     * dialog closed. 14 closes it without acting.
     */
    private static void handleCommand(int command) {
        if (command == 0x0A) {
            inputEnabled = true;
        }
        if (command == 0x05) {
            exitApp();
        }
        if (command == 12) {
            popMenu();
        }
        if (command == 13) {
            runAction(menuPos, 1);
            confirming = false;
        }
        if (command == 14) {
            confirming = false;
        }
        if (command == 7) {
            reloadScores();
        }
        if (command == 9) {
            // Restores the default volume, using 32 when none is set, and turns sound on before
            // the sounds are loaded.
            options[1] = defaultVolume;
            if (options[1] == 0) {
                options[1] = 32;
            }
            options[0] = 1;
            setVolume(options[1]);
            loadSounds();
        }
    }
    
    /**
     * Ignored while inputEnabled is set. The confirmation dialog takes every key and the intro
     * takes only the key that leaves it, so neither reaches the menu handling below.
     */
    private static void handleKey(int event)
    {
        if (inputEnabled) return;
        if (confirming) {
            // Key set 262162 answers yes through item 13 and 43 answers no through item 14; 131086
            // and 131088 page back and forward.
            if (isKeyMatch(event, 262162)) runAction(13, 1);
            if (isKeyMatch(event, 43)) runAction(14, 1);
            if (isKeyMatch(event, 131086)) {
                fadeCounter--;
                if (fadeCounter < 0) {
                    fadeCounter = 0;
                }
            }
            if (isKeyMatch(event, 131088)) {
                fadeCounter++;
                if (fadeCounter >= gridX - 1) {
                    fadeCounter = gridX - 1;
                }
            }
            return;
        }
        if (introMode)
        {
            if (introInited)
            {
                if (isKeyMatch(event, 327704))
                {
                    // Leaving the intro frees its resource set 1 before openMenu loads the menu
                    // set. resetKeys keeps the same press from also acting on the new menu.
                    introMode = false;
                    unloadSprite(1);
                    clearStrings(1);
                    openMenu();
                    resetKeys();
                }
            }
            return;
        }
        switch (heroFrame)
        {
            case 0:
            {
                int a = 0;
                if (isKeyMatch(event, 131086)) a = -1;
                if (isKeyMatch(event, 131088)) a = 1;
                // move the cursor, skipping entries that are not selectable
                while (a != 0) {
                    blink = true;
                    lastBlinkTime = smoothTime;
                    cursorIndex += a;
                    if (cursorIndex < 0) cursorIndex = energy - 1;
                    if (cursorIndex >= energy) cursorIndex = 0;
                    if (indexShorts[391 + (slotValues[cursorIndex] * 4 + 2)] == 0) a = 0;
                }
                int b = slotValues[cursorIndex];
                // Only the select key (262162) and the 131101 and 131103 keys act, as codes 1, 2
                // and 3 for runAction.
                if (!isKeyMatch(event, 262162) && !isKeyMatch(event, 131101) && !isKeyMatch(event, 131103))
                {
                    break;
                }
                int k = 1;
                if (!isKeyMatch(event, 262162)) {
                    if (isKeyMatch(event, 131101)) {
                        k = 2;
                    } else if (isKeyMatch(event, 131103)) {
                        k = 3;
                    }
                }
                runAction(b, k);
                break;
            }
            case 1:
                if (isKeyMatch(event, 131088))
                {
                    // aimAngle is put back to its old value after turnPage, and only then clamped
                    // to 0..coins.
                    savedAim = aimAngle;
                    turnPage(1);
                    aimAngle = savedAim;
                }
                if (isKeyMatch(event, 131086))
                {
                    savedAim = aimAngle;
                    turnPage(3);
                    aimAngle = savedAim;
                }
                if (aimAngle > coins) aimAngle = coins;
                if (aimAngle < 0) aimAngle = 0;
                break;
            case 2:
                // Custom menus handle input themselves and return here, so the back-key handling
                // below never runs for them.
                handleInput(event, menuStack[heroX]);
                if (isKeyMatch(event, 131086) || isKeyMatch(event, 131088))
                {
                    blink = true;
                    lastBlinkTime = smoothTime;
                }
                return;
            default:
                break;
        }
        // Back at the root runs item 10 in a game or item 5 outside one, each through the
        // confirmation check; deeper menus run item 12, which pops the stack.
        if (isKeyMatch(event, 43))
        {
            if (heroX == 0)
            {
                if (inGame)
                {
                    runAction(10, 1);
                } else {
                    runAction(5, 1);
                }
                return;
            }
            runAction(12, 1);
        }
    }
    
    /**
     * Empties the stack; the next pushMenu puts its menu at level 0.
     */
    private static void resetMenuStack()
    {
        heroX = -1;
    }
    
    /**
     * Rebuilds the per-menu state for the id at the top of the stack. The menu record holds kind,
     * topic and then kind-specific data. For lists that data is a count followed by that many item
     * ids.
     */
    private static void loadMenuState() {
        int s = menuStack[heroX];
        short k = indexShorts[379 + s];
        heroFrame = indexShorts[318 + k];
        menuTopic = indexShorts[318 + (k + 1)];
        energy = 0;
        firstVisible = 0;
        // Rows that fit: the height between the title offset and the soft-key row divided by one
        // row height.
        itemCount = (screenHeight - 1 - fontHeight(0) - 19 - (76 + (screenHeight >> 5))) / fontHeight(1024);
        if (heroFrame == 0)
        {
            int c = -1;
            for (int i = 3; i < indexShorts[318 + (k + 2)] + 3; i++) {
                short b;
                // Id -1 is an empty slot and items with state 2 are hidden; neither takes a row. c
                // records the first row with state 0.
                if ((b = indexShorts[318 + (k + i)]) != -1)
                {
                    if (indexShorts[391 + (b * 4 + 2)] != 2)
                    {
                        slotValues[energy] = b;
                        if ((c == -1) && (indexShorts[391 + (b * 4 + 2)] == 0)) {
                            c = energy;
                        }
                        energy++;
                    }
                }
            }
            // If the remembered cursor row is not selectable, it moves to the first selectable row
            // when there is one.
            if (indexShorts[391 + (slotValues[cursorIndex] * 4 + 2)] != 0) {
                if (c > -1) {
                    cursorIndex = c;
                }
            }
            return;
        } else {
            if (heroFrame == 1)
            {
                String r = "";
                // For text menus the record gives a source kind and a value: kind 1 shows
                // labels[value], and kind 2 formats score table value when it is below 256. Menu 3
                // gets labels[29] appended after a blank line.
                short b = indexShorts[318 + (k + 2)];
                short t = indexShorts[318 + (k + 3)];
                switch (b)
                {
                    case 1:
                        r = labels[t];
                        if (s == 3) r = r + "\n\n" + labels[29];
                        break;
                    case 2:
                        if (t < 256) {
                            r = formatScores(t);
                        }
                        break;
                    default:
                        break;
                }
                layoutPages(1024, r, screenWidth - (screenWidth >> 5) - (screenWidth >> 5), screenHeight - 1 - fontHeight(0) - 19 - (76 + (screenHeight >> 5)), false);
                aimAngle = 0;
                energy++;
                return;
            }
            if (heroFrame == 2)
            {
                onSoftKey(s);
            }
        }
    }
    
    /**
     * Saves the cursor of the current level, pushes id and opens it with the cursor on row 0.
     */
    private static void pushMenu(int id)
    {
        if (heroX >= 0) {
            savedCursor[heroX] = cursorIndex;
        }
        heroX++;
        menuStack[heroX] = id;
        cursorIndex = 0;
        loadMenuState();
    }
    
    /**
     * Returns to the level below and restores its cursor; loadMenuState may still move it off an
     * unselectable row.
     */
    private static void popMenu()
    {
        heroX--;
        cursorIndex = savedCursor[heroX];
        loadMenuState();
    }
    
    /**
     * h works out to (row height + 1) / 2; e.g. a 14-pixel font gives 7. Up and down arrows meet
     * at ys = screenHeight - h at the horizontal centre. Each is drawn in black, then in white one
     * pixel right and up, giving a shadow.
     */
    private static void drawScrollArrows(boolean flagA, boolean flagB)
    {
        if (hideOverlay) return;
        final int h = (screenHeight - (screenHeight - 1 - fontHeight(1024))) >> 1;
        int ys = screenHeight - h;
        int x = screenWidth >> 1;
        int dx = h;
        graphics.setColor(0);
        if (flagA) fillTriangle(x - dx, ys - 1, x, ys - h - 1, x + dx, ys - 1);
        if (flagB) fillTriangle(x - dx, ys + 1, x, ys + h + 1, x + dx, ys + 1);
        x++;
        ys--;
        graphics.setColor(0xffffff);
        if (flagA) fillTriangle(x - dx, ys - 1, x, ys - h - 1, x + dx, ys - 1);
        if (flagB) fillTriangle(x - dx, ys + 1, x, ys + h + 1, x + dx, ys + 1);
    }
    
    /**
     * Draws left and right arrows beside a centred box of width wbox, halfway down the row at yp.
     */
    private static void drawSideArrows(boolean flagA, boolean flagB, int wbox, int yp)
    {
        if (hideOverlay) return;
        int basey = yp + (fontHeight(1024) >> 1);
        int h = fontHeight(1024) >> 1;
        int w = wbox >> 1;
        int cx = (screenWidth >> 1);
        int xl = cx - w;
        int xr = cx + w;
        // The arrow depth is made odd: h 7 stays 7 and h 6 becomes 7.
        int dx = (h & 0x01) != 0 ? h : h + 1;
        boolean f = false;
        // Arrows that would leave the screen are pulled in to the edge, and then they are drawn
        // only in the blink-on phase.
        if ((xl - dx) < 0)
        {
            xl = dx;
            f = true;
        }
        if ((xr + dx) >= screenWidth)
        {
            xr = screenWidth - dx;
            f = true;
        }
        // clipped arrows are only drawn while blinking
        if (f)
        {
            if (!blink) return;
        }
        graphics.setColor(0xffffff);
        if (flagA) fillTriangle(xl - 1, basey - h, xl - dx, basey, xl - 1, basey + h);
        if (flagB) fillTriangle(xr + 1, basey - h, xr + dx, basey, xr + 1, basey + h);
    }
    
    /**
     * Anchors 24 and 20 are TOP|RIGHT and TOP|LEFT, and -1 skips a key. On a landscape screen the
     * left label sits at the bottom right and the right label at the top right. In portrait they
     * sit in the bottom-left and bottom-right corners.
     */
    private static void drawSoftKeys(int leftSoftKey, int rightSoftKey)
    {
        if (hideOverlay) return;
        loadingBoxCounter = 0;
        graphics.setColor(0xffffff);
        if (leftSoftKey != -1) {
            if (screenWidth > screenHeight) {
                drawText(1024, labels[leftSoftKey], screenWidth - (screenWidth >> 6), screenHeight - 1 - fontHeight(1024), 24);
            } else {
                drawText(1024, labels[leftSoftKey], screenWidth >> 6, screenHeight - 1 - fontHeight(1024), 20);
            }
        }
        if (rightSoftKey != -1) {
            if (screenWidth > screenHeight) {
                drawText(1024, labels[rightSoftKey], screenWidth - (screenWidth >> 6), (screenHeight >> 6), 24);
                return;
            }
            drawText(1024, labels[rightSoftKey], screenWidth - (screenWidth >> 6), screenHeight - 1 - fontHeight(1024), 24);
        }
    }
    
    /**
     * Draws the confirmation dialog, the intro or the current menu. The menu is drawn over
     * whatever drawScene paints.
     */
    private static void paintScreen()
    {
        setClipRect(0, 0, screenWidth, screenHeight);
        if (confirming) {
            drawScene();
            int yp = 76 + (screenHeight >> 5);
            loadingBoxCounter = 0;
            graphics.setColor(0xffffff);
            // The first line drawn is fadeCounter * levelTime, so each dialog page starts a fixed
            // line count further on.
            drawTextPage(1024, (screenWidth >> 5), yp, fadeCounter * levelTime);
            boolean flagA = false;
            if (fadeCounter > 0) {
                flagA = true;
            }
            boolean flagB = false;
            if (fadeCounter < gridX - 1) {
                flagB = true;
            }
            drawScrollArrows(flagA, flagB);
            drawSoftKeys(1, 2);
            return;
        }
        if (introMode)
        {
            drawIntro();
            drawSoftKeys(26, -1);
            return;
        }
        batterySaving = true;
        drawScene();
        int yp = 76 + (screenHeight >> 5);
        int k = -1;
        int left = 0;
        boolean flagA = false;
        boolean flagB = false;
        int c;
        // Right soft-key label: 5 below the root, otherwise 8 in a game and 7 outside one.
        if (heroX > 0) {
            c = 5;
        } else if (inGame) {
            c = 8;
        } else {
            c = 7;
        }
        switch (heroFrame)
        {
            case 0:
                for (int i = firstVisible; (i < energy) && ((i - firstVisible) < itemCount); i++)
                {
                    int b = slotValues[i] * 4;
                    short t = indexShorts[391 + b];
                    short d = indexShorts[391 + (b + 1)];
                    short e = indexShorts[391 + (b + 2)];
                    short s = indexShorts[391 + (b + 3)];
                    String str = labels[s];
                    int textColor = 0xffffff;
                    // Toggle items show labels[9] when their option is 1 and labels[10] otherwise
                    // after the colon.
                    if (t == 4)
                    {
                        str = str + " : ";
                        if (options[d] == 1) {
                            str = str + labels[9];
                        } else {
                            str = str + labels[10];
                        }
                    }
                    int xp = screenWidth >> 1;
                    // The label and a bar a quarter of the screen wide are centred together. With
                    // screenWidth 240 and text width 60: left is 120 and barX is 120, and the text
                    // is centred at 90 so it spans 60..120 and ends where the bar starts.
                    if (t == 5)
                    {
                        str = str + " : ";
                        int x1 = textWidth(1024, str);
                        left = x1 + getQuarterWidth();
                        int barX = (screenWidth >> 1) - (left >> 1) + x1;
                        xp = barX - (x1 >> 1);
                        // Argument 0 is the on/off flag in options[0], so its bar shows the level
                        // in options[1].
                        if (d == 0) {
                            drawProgressBar(barX, yp, getQuarterWidth(), fontHeight(1024), options[1]);
                        } else {
                            drawProgressBar(barX, yp, getQuarterWidth(), fontHeight(1024), options[d]);
                        }
                    }
                    // Items with state 1 are greyed and never set the left soft-key label.
                    if (e == 1) {
                        textColor = 0x666666;
                    } else {
                        if (i == cursorIndex) {
                            textColor = 0xffffff;
                            // Left soft-key label for the selected row: 6 for toggles, 9 or 10 for
                            // volume items depending on whether the level is nonzero, 4 otherwise.
                            if (t == 4) {
                                k = 6;
                            } else if (t == 5) {
                                if (d == 0) {
                                    k = ((options[1] != 0) ? 1 : 0) + 9;
                                } else {
                                    k = ((options[d] != 0) ? 1 : 0) + 9;
                                }
                            } else {
                                k = 4;
                            }
                        }
                    }
                    loadingBoxCounter = 0;
                    graphics.setColor(textColor);
                    drawText(1024, str, xp, yp, 17);
                    if ((t == 5) || (t == 6))
                    {
                        if (i == cursorIndex)
                        {
                            // (b>>2)*4+3 is b+3, the label short, so the arrows frame the bare
                            // label, plus the bar for volume items.
                            int x1 = textWidth(1024, labels[indexShorts[391 + ((b >> 2) * 4 + 3)]] + (t == 5 ? " : " : ""));
                            int z = 1;
                            if (t == 5) z = getQuarterWidth();
                            drawSideArrows(true, true, x1 + z + 2 + (screenWidth >> 6), yp);
                        }
                    }
                    yp += fontHeight(1024);
                }
                if (firstVisible > 0) flagA = true;
                if (firstVisible < (energy - itemCount)) flagB = true;
                drawScrollArrows(flagA, flagB);
                drawSoftKeys(k, c);
                return;
            case 1:
                graphics.setColor(0xffffff);
                drawTextPage(1024, (screenWidth >> 5), 76 + (screenHeight >> 5), aimAngle);
                if (aimAngle > 0) flagA = true;
                if (aimAngle < coins) flagB = true;
                drawScrollArrows(flagA, flagB);
                drawSoftKeys(-1, c);
                return;
            case 2:
                drawMenu(menuStack[heroX]);
                break;
            default:
                break;
        }
    }
    
    /**
     * Only index 0, the master volume, is handled. options[1] runs from 0 to 64 in steps of 8 and
     * wraps at both ends. code 100 switches between 0 and 64. options[0] is set to match whether
     * the level is nonzero.
     */
    private static void adjustVolume(int index, int a)
    {
        switch (index)
        {
            case 0:
                if (a == 100)
                {
                    if (options[1] > 0) {
                        options[1] = 0;
                    } else {
                        options[1] = 4 * 16;
                    }
                } else if (a > 0) {
                    options[1] += 8;
                    if (options[1] > 4 * 16) options[1] = 0;
                } else {
                    options[1] -= 8;
                    if (options[1] < 0) options[1] = 4 * 16;
                }
                if (options[1] == 0)
                {
                    options[0] = 0;
                } else {
                    options[0] = 1;
                    loadSounds();
                }
                setVolume(options[1]);
                break;
            default:
                break;
        }
    }
    
    private static int getQuarterWidth() {
        return screenWidth >> 2;
    }
    
    /**
     * Draws eight segments. The per-segment width is width/8 rounded down, via the 8.8 fixed-point
     * value w, and the lit count is value*8/64. E.g. width 60 and value 40 give 7-pixel steps with
     * five lit segments. setColor uses only the low 24 bits, so the top byte has no effect.
     */
    private static void drawProgressBar(int x, int y, int width, int height, int value)
    {
        int w = width << 8;
        w /= 8;
        int val = (value * 8) >> 6;
        for (int i = 0; i < 8; i++) {
            if (val > i) {
                graphics.setColor(0xffffffff);
            } else {
                graphics.setColor(0xff444444);
            }
            graphics.fillRect(x + i * (w >> 8), y + 1, (w >> 8) - 1, height - 2);
        }
    }
    
    /**
     * Returns the first row whose points are strictly lower, so a tie ranks below the existing
     * entry, or -1 outside the top ten. The table for difficulty is loaded first when another one
     * is loaded.
     */
    private static int findScoreRank(int difficulty, int points) 
    {
        if ((loadedScoreTable != difficulty) || (highScores == null)) {
            loadScores(difficulty);
        }
        for (int i = 0; i < 10; i++) {
            if (points > highScores[i]) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Columns sit at offset 10*column: points, rank, credits, seconds since the epoch, id; the
     * strings hold the name and time text. Returns the row written, or -1.
     */
    private static int insertScore(int difficulty, String name, int points, int credits, int score, String time)
    {
        if ((loadedScoreTable != difficulty) || (highScores == null)) {
            loadScores(difficulty);
        }
        int index = -1;
        for (int i = 0; i < 10; i++) {
            if (points > highScores[i]) {
                // Id 0 never matches an existing entry: rows i..8 move down one and row 9 drops
                // off.
                if (score == 0) {
                    for (int j = 8; j >= i; j--) {
                        for (int o = 0; o < 5; o++) {
                            highScores[j + 1 + 10 * o] = highScores[j + 10 * o];
                        }
                        for (int o = 0; o < 2; o++) {
                            dialogLines[j + 1 + 10 * o] = dialogLines[j + 10 * o];
                        }
                    }
                } else {
                    // a is the last row holding this id. If it is above i the stored result is at
                    // least as good and nothing is written. If it is below, rows i..a-1 move down
                    // over it; if it equals i the row is overwritten. E.g. id 7 at row 4 and a new
                    // rank of 2: rows 2 and 3 move to 3 and 4.
                    int a = -1;
                    for (int j = 0; j < 10; j++) {
                        if (highScores[j + 10 * 4] == score) {
                            a = j;
                        }
                    }
                    if (a == -1) {
                        for (int j = 8; j >= i; j--) {
                            for (int o = 0; o < 5; o++) {
                                highScores[j + 1 + 10 * o] = highScores[j + 10 * o];
                            }
                            for (int o = 0; o < 2; o++) {
                                dialogLines[j + 1 + 10 * o] = dialogLines[j + 10 * o];
                            }
                        }
                    } else {
                        if (a < i) {
                            break;
                        }
                        if (a > i) {
                            for (int j = a - 1; j >= i; j--) {
                                for (int o = 0; o < 5; o++) {
                                    highScores[j + 1 + 10 * o] = highScores[j + 10 * o];
                                }
                                for (int o = 0; o < 2; o++) {
                                    dialogLines[j + 1 + 10 * o] = dialogLines[j + 10 * o];
                                }
                            }
                        }
                    }
                }
                highScores[i] = points;
                highScores[i + 10 * 1] = i;
                highScores[i + 10 * 2] = credits;
                highScores[i + 10 * 3] = (int) (System.currentTimeMillis() / 1000L);
                highScores[i + 10 * 4] = score;
                dialogLines[i] = name;
                dialogLines[i + 10 * 1] = time != null ? time : "";
                index = i;
                break;
            }
        }
        if (index < 0) {
            return -1;
        }
        // recompute ranks; equal points of identified entries share a rank
        int f = 1;
        int a = -1;
        for (int i = 0; i < 10; i++) {
            // Equal points share the first rank only when the entry has a nonzero id; e.g. 50, 50,
            // 40 with ids give ranks 1, 1, 3.
            if ((highScores[i] != a) || (highScores[i + 10 * 4] == 0)) {
                highScores[i + 10 * 1] = i + 1;
                f = i + 1;
                a = highScores[i];
            } else {
                highScores[i + 10 * 1] = f;
            }
        }
        saveScores();
        return index;
    }
    
    /**
     * Allocates the arrays once and reads 50 ints then 20 UTF strings in the order saveScores
     * writes them. Returns true whenever a record exists, even if reading stops part way.
     * Otherwise it calls resetScores and returns false.
     */
    private static boolean loadScores(int difficulty)
    {
        if (highScores == null) {
            highScores = new int[50];
            dialogLines = new String[20];
        }
        loadedScoreTable = difficulty;
        byte[] data;
        if ((data = loadRecord("420" + loadedScoreTable)) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                for (int i = 0; i < highScores.length; i++) {
                    highScores[i] = dataIn.readInt();
                }
                for (int i = 0; i < dialogLines.length; i++) {
                    dialogLines[i] = dataIn.readUTF();
                }
                byteIn = null;
                dataIn = null;
                return true;
            } catch (Exception e) {}
            return true;
        }
        resetScores(difficulty);
        return false;
    }
    
    /**
     * Does nothing when no table has been loaded. It writes the same layout loadScores reads and
     * returns the result of saveRecord, or false if writing throws.
     */
    private static boolean saveScores()
    {
        if (loadedScoreTable < 0) {
            return false;
        }
        boolean saved = false;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int i = 0; i < highScores.length; i++) {
                dataOut.writeInt(highScores[i]);
            }
            for (int i = 0; i < dialogLines.length; i++) {
                dataOut.writeUTF(dialogLines[i]);
            }
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            return saveRecord("420" + loadedScoreTable, data);
        } catch (Exception e) {}
        return saved;
    }
}
