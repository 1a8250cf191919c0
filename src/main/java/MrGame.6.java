import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {

    public static int smoothtime;
    public static int timedelta;
    public static boolean cursorBlink;

    /* PLATFORM API */
    public static byte[] p_options;
    public static byte[] p_indexTable1;
    public static short[] p_indexTable2;
    public static boolean p_mainGroupsLoaded;
    public static String[] p_allTexts = new String[88];
    public static boolean p_newKeyEvent;
    public static Graphics p_activeGraphics;
    public static boolean p_paintFinished;
    public static ByteArrayOutputStream p_be_byteStream;
    public static DataOutputStream p_be_dataStream;
    public static ByteArrayInputStream p_bd_byteStream;
    public static DataInputStream p_bd_dataStream;
    public static boolean p_inGame;
    public static boolean p_gameDisplay;
    public static boolean p_paused;
    public static boolean repaintScreen;
    public static boolean repaintAll;
    public static Thread p_thread;
    public static MrGame p_mrgame;
    public static boolean p_em_gotoGame;
    public static boolean p_em_confirming;
    public static int[] p_em_menuStack = new int[5];
    public static int p_em_stackPos;
    public static int p_em_currentMenuType;
    public static int p_em_currentMenuTopic;
    public static int p_em_cursorY;

    /* MULTIPAGE TEXT BOX */
    public static int p_tb_lineCount;
    public static int p_tbTextX;
    public static int p_tbTextY;
    public static int p_tbFont;
    public static int p_tbCurrentLine;

    /* TEXT INPUT */
    public static String p_textinputString;
    public static int p_textinputOkLabel;
    public static String p_textinputCaption;
    public static boolean p_textinputDisplay;

    public static int p_textinputMaxLength;
    public static int p_textinputLastKey;
    public static int p_textinputLastKeyTime;
    public static int p_textinputCurChar;
    public static byte[] p_textinputCharMapIndex;
    public static byte[] p_textinputCharMap;
    public static boolean p_textinputDone;

    public static Random rand_randomi;

    /* GAME VARIABLES */
    public static int g_introText;
    public static int g_gameMode;
    public static byte g_level;/* FROM 0 (FIRST PLAY TUTORIAL LEVEL) TO 24 (TOTAL LEVELS) */
    
    public static short g_totalTokens;
    public static short g_tokensUsedInShop;

    public static int g_totalProfit;
    public static byte g_totalLives;
    public static byte[] g_merchandiseStars;

    public static boolean g_shopInfoShowed;
    public static boolean g_tutorialVisited;

    
    public static int g_menuAnimationRefTime;
    public static boolean g_drawBackground;
    
    public static int loading_lastTime;
    public static int loading_counter;

    public static int g_topicCenteredY;

    public static short g_backgroundColorLineHeight;
    
    public static byte menu_currentHighscoreTable;

    /**
     * Runs its own loop of timing, key handling and repaint, and blocks until input is confirmed
     * or p_thread is cleared. It then returns the text; a null default starts it empty.
     * p_gameDisplay is switched off while the box is shown and restored afterwards.
     */
    public static String mrp_textinput(String caption, String default_text, int ok_label, int max_length) {
        boolean previousGameDisplay;

        p_textinputCaption = caption;
        p_textinputOkLabel = ok_label;
        p_textinputCharMap = p_getFile_byte(0, 0, 51, null);
        // These are 11 offsets into the 51-byte map. Entry mykey + 1 marks the end of key mykey's
        // run, so mykey must not exceed 9.
        p_textinputCharMapIndex = p_getFile_byte(0, 51, 11, null);
        p_textinputMaxLength = max_length;

        if (default_text == null) {
            p_textinputString = "";
        } else {
            p_textinputString = default_text;
        }

        // init
        p_textinputCurChar = 0;
        p_textinputDisplay = true;
        p_textinputDone = false;

        p_textinputLastKey = -1;
        p_textinputLastKeyTime = MrGame.smoothtime;

        previousGameDisplay = p_gameDisplay;
        p_gameDisplay = false;

        mrg_resetKeys();

        // force repaint
        repaintAll = repaintScreen = true;
        while (!p_textinputDone && (p_thread != null)) {
            while (p_paused) {

                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }

                if (p_thread == null) {
                    break;
                }
            }

            // process
            mrp_doTime();
            
            p_runKeyEvents();

            if (p_thread == null) {
                break;
            }

            // get repaint
            p_mrgame.p_repaintScreen();

            // wait paint end
            do {
                p_newKeyEvent = false;

                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            } while (!p_paintFinished || p_newKeyEvent);
            repaintScreen = false;
        }

        // The character maps are needed only while the input box is open.
        p_textinputCharMap = null;
        p_textinputCharMapIndex = null;

        // restore state
        p_textinputDisplay = false;
        p_gameDisplay = previousGameDisplay;

        return p_textinputString;
    }

    public static void textinput_keyReleased(int key) {
    }

    public static void textinput_keyPressed(int key) {
        int mykey;

        // Key code 25 only ends the current tap sequence, so the next press of the same key starts
        // a new character.
        if (mrg_isKey(key, 25)) {
            p_textinputLastKey = -1;
        } else if ((mykey = mrg_keyNumerical(key)) != -1) {
            // same key pressed again quickly: cycle through the characters mapped to it
            if (p_textinputLastKey == mykey && (MrGame.smoothtime - p_textinputLastKeyTime < 1000)) {
                // The difference between neighbouring offsets is the number of characters on this
                // key. After the last character the cycle wraps back to the first.
                if (++p_textinputCurChar == (p_textinputCharMapIndex[mykey + 1] - p_textinputCharMapIndex[mykey])) {
                    p_textinputCurChar = 0;
                }
                // The previous tap's character is replaced rather than appended to.
                if (p_textinputString.length() > 0) {
                    p_textinputString = p_textinputString.substring(0, p_textinputString.length() - 1);
                }
                p_textinputString = p_textinputString + (char) p_textinputCharMap[p_textinputCharMapIndex[mykey] + p_textinputCurChar];

            } else if (p_textinputLastKey != mykey || (MrGame.smoothtime - p_textinputLastKeyTime >= 1000)) {
                p_textinputCurChar = 0;
                // At max length, a new character replaces the last one instead of growing the
                // string.
                if (p_textinputString.length() == p_textinputMaxLength) {
                    p_textinputString = p_textinputString.substring(0, p_textinputString.length() - 1);
                }
                p_textinputString = p_textinputString + (char) p_textinputCharMap[p_textinputCharMapIndex[mykey]
                        + p_textinputCurChar];
            }
            p_textinputLastKeyTime = MrGame.smoothtime;
            p_textinputLastKey = mykey;
        } else if (mrg_isKey(key, 196625)) {
            p_textinputDone = true;
        } else if (mrg_isKey(key, 9)) {
            // Removes one character and also ends the tap sequence.
            if (p_textinputString.length() > 0) {
                p_textinputString = p_textinputString.substring(0, p_textinputString.length() - 1);
                p_textinputCurChar = 0;
                MrGame.cursorBlink = true;
            }
            p_textinputLastKeyTime = MrGame.smoothtime;
            p_textinputLastKey = -1;
        }
    }

    public static void p_bmfont_init() {
    }

    /**
     * A font's glyph tables are found through entry font - 3, so font ids start at 3. A character
     * missing from the font maps to glyph 0.
     */
    public static int p_bmfont_characterIndex(int font, char character) {
        int i;
        for (i = 0; i < (p_indexTable1[84 + (font + 1 - 3)]
                 - p_indexTable1[84 + (font - 3)]); i++) {
            if (p_indexTable2[30
                     + (p_indexTable1[84 + (font - 3)] + i)] == character) {
                return i;
            }
        }

        return 0;
    }

    public static int p_bmfont_stringWidth(int font, String str) {
        int i;
        int totalWidth = 0;

        for (i = 0; i < str.length(); i++) {
            int character = p_bmfont_characterIndex(font, str.charAt(i));

            // This is the glyph's advance width. p_bmfont_drawString moves its pen by the same
            // value, so measured and drawn widths agree.
            totalWidth += p_indexTable1[2 + (p_indexTable1[font - 3] + character)];
        }

        return totalWidth;
    }

    public static void p_bmfont_drawString(int font, String str, int x, int y) {
        int j;
        int newX = x;

        for (j = 0; j < str.length(); j++) {
            int character = p_bmfont_characterIndex(font, str.charAt(j));
            byte im = p_indexTable1[89 + (p_indexTable1[87 + (font - 3)] + character)];
            // image index is stored one-based, zero means no image
            if (im > 0) {
                gfx_drawImage(im - 1,
                        newX + p_indexTable1[30 + (p_indexTable1[28 + (font - 3)] + character)],
                        y + p_indexTable1[58 + (p_indexTable1[56 + (font - 3)] + character)], 20, 0);
            }
            newX += p_indexTable1[2 + (p_indexTable1[font - 3] + character)];
        }
    }

    public static int abs(int x) {
        if (x < 0) {
            return -x;
        }
        return x;
    }

    public static int rand() {
        if (rand_randomi == null) {
            rand_randomi = new Random();
        }

        return abs(rand_randomi.nextInt());
    }

    /**
     * Builds a 512-entry table covering one full turn in steps of 2π/512, with values scaled by 2
     * to the power of type. Without set_zero_start, index 0 holds the peak, so the table is a
     * cosine. With it, the whole table is rotated by 128 so that index 0 holds zero, which makes
     * it a sine. Example: type 12 gives 4096 at the peak and -4096 half a turn later.
     */
    public static short[] allocSinCosTable(int type, boolean set_zero_start) {
        int i;
        int j = 30 - type;
        long p0;
        long p1;

        long t;
        short[] p_tct;
        int poff;

        poff = 0;
        if (set_zero_start) {
            poff = 128;
        }
        p_tct = new short[256 * 2];

        // fixed point start values, 30 fractional bits
        p1 = 1073741824L;
        p0 = 1073660973L;

        // Shifting by 30 - type rescales from 30 fractional bits to type fractional bits.
        p_tct[poff] = (short) (p1 >> j);
        p_tct[poff + 1] = (short) (p0 >> j);

        // recurrence v[n] = 2 * cos(step) * v[n - 1] - v[n - 2]
        for (i = 2; i < 128; i++) {
            t = ((p0 * 2147321946L) >> 30) - p1;
            p_tct[(poff + i) & 511] = (short) (t >> j);
            p1 = p0;
            p0 = t;
        }
        // The second quarter mirrors the first with the sign flipped, since cos(π - x) = -cos(x).
        // The pass with i = 0 writes -1.0 half a turn away. Entry poff + 128 is never written and
        // keeps its zero.
        for (i = 127; i >= 0; i--) {
            p_tct[(poff + (256 - i)) & 511] = (short) (-p_tct[(poff + i) & 511]);
        }
        // The second half is the first half negated, since cos(π + x) = -cos(x). The mask 511
        // wraps indices around when poff is 128.
        for (i = 255; i > 0; i--) {
            p_tct[(poff + 256 + i) & 511] = (short) (-p_tct[(poff + i) & 511]);
        }
        return p_tct;
    }

    /*
     * Adds thousand separators to strings containing integers. txt_addThousandSeparator("1234567", " ");
     * returns 1 234 567
     */
    public static String txt_addThousandSeparator(String str, String sep) {
        StringBuffer result = new StringBuffer();
        int i, len;

        len = str.length();
        i = len % 3;
        
        result.append(str.substring(0, i));

        for (; i < len; i += 3) {
            if (i > 0) {
                result.append(sep);
            }
            result.append(str.substring(i, i + 3));
        }

        return result.toString();
    }

    /*
     * Adds thousand separators to an integer. txt_addThousandSeparator(1234567, " "); returns 1 234 567
     */
    public static String txt_addThousandSeparator(int n, String sep) {
        return txt_addThousandSeparator("" + n, sep);
    }
    
    public static void textinput_paint() {
        int text_Y;

        drawBackground();
        text_Y = 115;
        drawTextBox(7, text_Y - gfx_getFontHeight(0), 225, 68 + (gfx_getFontHeight(0) * 2),
                false);
        p_activeGraphics.setColor(0xffffff);
        gfx_drawString(0, p_textinputCaption, 120, 145, 33);
        // The trailing underscore serves as the cursor.
        gfx_drawString(0, p_textinputString + '_', 120, 153, 17);

        em_paintSoftkeys(p_textinputOkLabel, 56);

    } // textinput_paint

    
    public static void game_loadingCallback(int index, int total) {

        // If the clock went backwards since the last call, this treats it as if 1000 ms had
        // passed, so the next check repaints at once.
        if (loading_lastTime > MrGame.smoothtime) {
            loading_lastTime = MrGame.smoothtime - 1000;
        }
        // Repaints at most every 200 ms and steps loading_counter through 0 to 4, which selects
        // the highlighted marker.
        if (MrGame.smoothtime - loading_lastTime > 200) {
            mrg_forcePaintNow();
            loading_lastTime = MrGame.smoothtime;
            loading_counter++;
            if (loading_counter >= 5) {
                loading_counter = 0;
            }
        }
    }
    
    public static void game_forcedPaint() {
        int sx;
        int i;
        p_activeGraphics.setColor(0x3ECCFF);
        p_activeGraphics.fillRect(0, 0, 240, 300 - 1);
        // Draws five markers 24 pixels apart, at x = 63, 87, 111, 135 and 159.
        sx = 13 + 50;
        for (i = 0; i < 5; i++) {
            // Images are drawn only once p_mainGroupsLoaded is set; before that, plain squares are
            // drawn instead.
            if (p_mainGroupsLoaded) {
                int offset = 1;
                if (i == loading_counter) {
                    offset = 2;
                }
                gfx_drawImage(offset, sx, 149, 6, 0);
            } else {
                if (i == loading_counter) {
                    p_activeGraphics.setColor(0xffff00);
                } else {
                    p_activeGraphics.setColor(0xcccccc);
                }
                p_activeGraphics.fillRect(sx, 141, 17, 17);
            }
            sx += 24;
        }
    }

    
    //menu functions
    public static void emi_init() {

        menu_currentHighscoreTable = 0;
        g_menuAnimationRefTime = 0;
        loadGameVariables();
        g_drawBackground = true;

        // Two and a half font heights; with a font height of 16 this is 40.
        g_topicCenteredY = (gfx_getFontHeight(0) / 2) + gfx_getFontHeight(0) * 2;
        countBackgroundColorLineHeight();
    }
    
    public static void countBackgroundColorLineHeight() {
        // The line height must stay positive. It is the loop step in drawBackgroundColor, and a
        // zero step would never end the loop.
        g_backgroundColorLineHeight = 4;
        if (g_backgroundColorLineHeight < 0) {
            g_backgroundColorLineHeight = 1;
        }
    }

    public static void emi_gameAction(int action) {

        if (action == 1) {
            g_drawBackground = false;

            nullGameVariables();
            // When p_options[2] is zero, the first new game goes to mode 4. The flag is then set
            // to 1, so later games use mode 0.
            if (p_options[2] == 0) {
                g_gameMode = 4;
                p_options[2] = 1;
            } else {
                g_gameMode = 0;
            }
            p_em_gotoGame = true;
            p_indexTable2[285] = 0;
        }

        if (action == 15) {
            g_gameMode = 1;
            p_em_gotoGame = true;

        }

        if (action == 0) {
            g_gameMode = 0;
            p_em_gotoGame = true;
        }

        if (action == 14) {
            p_hs_resetAll();
            nullGameVariables();
            // Clearing p_options[2] makes the next new game take the mode 4 path again.
            p_options[2] = 0;
            mrg_saveOptions();
        }

        if (action == 10) {
            g_drawBackground = true;
            p_em_gotoGame = true;
            game_exit();
            // Tokens spent in the shop are returned to the total when leaving the game.
            g_totalTokens += g_tokensUsedInShop;
            g_tokensUsedInShop = 0;
        }
    }

    public static void nullGameVariables() {
        g_totalProfit = 0;
        g_totalTokens = 0;
        g_tokensUsedInShop = 0;

        g_level = 0;

        g_totalLives = 3;

        g_shopInfoShowed = false;
        g_tutorialVisited = false;

        for (byte i = 0; i < g_merchandiseStars.length; i++) {
            g_merchandiseStars[i] = 0;
        }

        // Clears option bytes 3 to 13, so p_options needs at least 14 entries.
        for (short i = 3; i < 14; i++) {
            p_options[i] = 0;
        }

        mrg_saveOptions();

        saveGameVariables(0);

        p_indexTable2[285] = 2;

        p_indexTable2[288] = 0;
    }

    /**
     * Reads fields in the order saveGameVariables writes them: byte level, short tokens, int
     * profit, byte lives, four star bytes, boolean, 13 bytes in all. A change on one side needs
     * the same change on the other. If reading fails partway, fields already read keep their new
     * values and the rest keep their old ones.
     */
    public static void loadGameVariables() {
        byte[] data;

        data = mrg_loadData("brg");
        g_level = 0;
        g_tokensUsedInShop = 0;

        if (data != null) {
            try {
                p_bd_byteStream = new ByteArrayInputStream(data);
                p_bd_dataStream = new DataInputStream(p_bd_byteStream);
                g_level = p_bd_dataStream.readByte();

                g_totalTokens = p_bd_dataStream.readShort();
                g_totalProfit = p_bd_dataStream.readInt();
                g_totalLives = p_bd_dataStream.readByte();
                // g_merchandiseStars must have at least four entries.
                g_merchandiseStars[0] = p_bd_dataStream.readByte();
                g_merchandiseStars[1] = p_bd_dataStream.readByte();
                g_merchandiseStars[2] = p_bd_dataStream.readByte();
                g_merchandiseStars[3] = p_bd_dataStream.readByte();
                g_shopInfoShowed = p_bd_dataStream.readBoolean();

                p_bd_byteStream = null;
                p_bd_dataStream = null;
            } catch (Exception e) {
            }

            data = null;
        }
        // Only a stored level from 1 to 24 sets these two entries. Level 0 or missing data leaves
        // them unchanged.
        if( g_level > 0 && g_level < 25 )
        {
            p_indexTable2[285] = 0;
            p_indexTable2[288] = 1;
        }
        
    }

    /**
     * Stores the level argument, not g_level; nullGameVariables passes 0. Errors are swallowed,
     * and entry 288 is set to 1 either way.
     */
    public static void saveGameVariables(int level) {
        try {

            // create byte streams
            p_be_byteStream = new ByteArrayOutputStream();
            p_be_dataStream = new DataOutputStream(p_be_byteStream);
            p_be_dataStream.writeByte((byte) level);

            p_be_dataStream.writeShort(g_totalTokens);
            p_be_dataStream.writeInt(g_totalProfit);
            p_be_dataStream.writeByte(g_totalLives);
            p_be_dataStream.writeByte(g_merchandiseStars[0]);
            p_be_dataStream.writeByte(g_merchandiseStars[1]);
            p_be_dataStream.writeByte(g_merchandiseStars[2]);
            p_be_dataStream.writeByte(g_merchandiseStars[3]);
            p_be_dataStream.writeBoolean(g_shopInfoShowed);

            byte[] data = p_be_byteStream.toByteArray();
            p_be_byteStream = null;
            p_be_dataStream = null;
            mrg_saveData("brg", data);
            data = null;
        } catch (Exception e) {
        }
        p_indexTable2[288] = 1;
    }

    public static void emi_introStart() {
        g_menuAnimationRefTime = 0;
        g_introText = -1;
    }

    public static void emi_introPaint() {

        p_activeGraphics.setColor(0xffffff);
        p_activeGraphics.fillRect(0, 0, 240, 299);

        p_activeGraphics.setColor(0);

        // each intro text is shown for two seconds
        if (g_menuAnimationRefTime < 2000) {
            // Each text's layout is built once, tracked through g_introText, and only redrawn on
            // later frames.
            if (g_introText != 26) {
                p_tb_makeBordered(0, p_allTexts[26], 3, 4, 233, 290,
                        0,
                        0, 15, true);
                g_introText = 26;
            }
            tb_draw(p_tbFont, p_tbTextX, p_tbTextY, p_tbCurrentLine);
        } else if (g_menuAnimationRefTime < 2000 * 2) {
            if (g_introText != 27) {
                p_tb_makeBordered(0, p_allTexts[27], 3, 4, 233, 290,
                        0, 0,
                        15, true);
                g_introText = 27;
            }
            tb_draw(p_tbFont, p_tbTextX, p_tbTextY, p_tbCurrentLine);
        } else if (g_menuAnimationRefTime < 2000 * 3) {
            if (g_introText != 28) {
                p_tb_makeBordered(0, p_allTexts[28], 3, 4, 233, 290,
                        0, 0,
                        15, true);
                g_introText = 28;
            }
            tb_draw(p_tbFont, p_tbTextX, p_tbTextY, p_tbCurrentLine);
        } else {
            // After 6000 ms, a synthetic key press ends the intro.
            p_mrgame.keyPressed((p_indexTable2[17] - 30));
        }

        // Time advances after drawing, so the first frame is drawn at 0 ms.
        g_menuAnimationRefTime += timedelta;
    }

    public static void emi_paintBackground() {
        boolean drawTopic = true;

        if ((p_em_confirming) || (p_em_menuStack[p_em_stackPos] != 0)) {
            drawTopic = false;
        }

        if ((!p_gameDisplay && p_inGame)
                || (p_em_currentMenuType != 0 && p_em_currentMenuType != 1
                && p_em_menuStack[p_em_stackPos] != 6)) {
            drawBackgroundColor();
        } else if (g_drawBackground) {
            drawMainMenuBackground();

            if ((p_em_menuStack[p_em_stackPos] == 8)
                    || (p_em_menuStack[p_em_stackPos] == 9)
                    || (p_em_menuStack[p_em_stackPos] == 10)
                    || (p_em_menuStack[p_em_stackPos] == 11)
                    || (p_em_menuStack[p_em_stackPos] == 3)) {

                drawTextBoxBorders(-12, gfx_getFontHeight(0) * 2 - 17, 264, 298 -
                        gfx_getFontHeight(0) - 19 - gfx_getFontHeight(0) * 2 + 34);
            }
        } else {
            p_activeGraphics.setColor(6075586);
            p_activeGraphics.fillRect(0, 0, 240, 299);
        }

        if (p_em_cursorY > 0) {
            p_activeGraphics.setColor(16742912);
            // The height works out to the font height minus one. The lines drawn above and below
            // frame the bar.
            p_activeGraphics.fillRect(0, p_em_cursorY, 240, p_em_cursorY + gfx_getFontHeight(1024) - p_em_cursorY - 1);

            p_activeGraphics.setColor(0x000000);
            gfx_drawHLine(0, p_em_cursorY - 1, 240);
            gfx_drawHLine(0, p_em_cursorY + gfx_getFontHeight(1024) - 1, 240);

            p_activeGraphics.setColor(16777097);
            gfx_drawHLine(0, p_em_cursorY - 2, 240);
            gfx_drawHLine(0, p_em_cursorY + gfx_getFontHeight(1024), 240);
        }

        if (!p_em_confirming && p_em_menuStack[p_em_stackPos] != 0 && p_em_menuStack[p_em_stackPos] != 6) {
            p_activeGraphics.setColor(0xffffff);
            if (drawTopic) {
                gfx_drawString(1024, p_allTexts[p_em_currentMenuTopic], 120, gfx_getFontHeight(0) / 2, 17);
            } else {
                gfx_drawString(1024, p_allTexts[p_em_currentMenuTopic], 120, gfx_getFontHeight(0) / 2, 17);
            }
        }
    }

    public static void drawMainMenuBackground() {
        p_activeGraphics.setColor(0x3ECCFF);
        p_activeGraphics.fillRect(0, 0, 240, 299);
    }

    // draws horizontal bands from the screen middle outwards, darkening the color with distance
    public static void drawBackgroundColor() {
        int color = 6075586;
        p_activeGraphics.setColor(color);
        int red = (color & 0xff0000) >> 16;
        int green = (color & 0xff00) >> 8;
        int blue = color & 0xff;
        // Per-pixel decrease in 12-bit fixed point. For 6075586, red is 92 and redStep = 92 * 4096
        // / 299 = 1260. At offset 149, red drops to 92 - 45 = 47.
        int redStep = (red << 12) / 299;
        int greenStep = (green << 12) / 299;
        int blueStep = (blue << 12) / 299;
        // Each pair of bands is filled before the colour for the next offset is set, so the centre
        // uses the base colour. Running up to 149 + line height lets the last bands reach both
        // screen edges.
        for (int offset = 0; offset < 149 + g_backgroundColorLineHeight; offset += g_backgroundColorLineHeight) {
            p_activeGraphics.fillRect(0, 149 - offset, 240, g_backgroundColorLineHeight);
            p_activeGraphics.fillRect(0, 149 + offset, 240, g_backgroundColorLineHeight);
            int newRed = 0;
            int newGreen = 0;
            int newBlue = 0;
            if (red != 0) {
                newRed = red - (redStep * offset >> 12);
                if (newRed < 0) {
                    red = 0;
                }
            }
            if (green != 0) {
                newGreen = green - (greenStep * offset >> 12);
                if (newGreen < 0) {
                    green = 0;
                }
            }
            if (blue != 0) {
                newBlue = blue - (blueStep * offset >> 12);
                if (newBlue < 0) {
                    blue = 0;
                }
            }
            p_activeGraphics.setColor((newRed << 16) + (newGreen << 8) + newBlue);
        }
    }

    public static void emi_gameMenu_init(int id) {
        if (id == 6) {
            generateHighscores();
        }
    }

    public static void emi_gameMenu_paint(int id) {
        boolean showUp, showDown;
        if (id == 6) {
            p_activeGraphics.setColor(0xffffff);
            gfx_drawString(1024, p_allTexts[20 + menu_currentHighscoreTable], 240 / 2, gfx_getFontHeight(0) / 2,
                    17);
            if (MrGame.cursorBlink) {
                if (menu_currentHighscoreTable == 0) {
                    gfx_drawImage(0, 233,
                            gfx_getFontHeight(0) / 2 + gfx_getFontHeight(0) / 2, 10, 3);
                } else {
                    gfx_drawImage(0, 7, gfx_getFontHeight(0) / 2
                            + gfx_getFontHeight(0) / 2, 6, 1);
                }
            }

            p_activeGraphics.setColor(0xffffff);
            tb_draw(p_tbFont, p_tbTextX, p_tbTextY, p_tbCurrentLine);

            showUp = false;
            // Arrows appear only where lines lie above or below the visible one.
            if (p_tbCurrentLine > 0) {
                showUp = true;

            }

            showDown = false;
            if (p_tbCurrentLine < p_tb_lineCount - 1) {
                showDown = true;
            }

            em_paintScrollArrows(showUp, showDown);
            em_paintSoftkeys(-1, 5);
        }

    } //emi_gameMenu_paint
}
