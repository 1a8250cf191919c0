/*
 * Lays out text that carries inline control codes as positioned word runs and image runs, then
 * pages and draws it. It also builds and resets high-score tables, runs a multi-tap name-entry
 * loop, and measures and draws a bitmap font. layoutText fills the static lineRuns, imageRuns and
 * lineTops arrays and sets layoutReady; drawLayout, turnPage, layoutPages and layoutBox all read
 * that shared state, so a layout must be made before any of them is used. layoutBox calls
 * layoutPages, which calls layoutText, then sets the box geometry and puts topLine back to 0.
 * editText blocks the calling thread and repaints until inputDone is set, while handleInputKey
 * edits enteredText from key codes.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// Part of the GameScreen class: text layout, paging and drawing, high-score table text,
// the name-entry input loop, and bitmap font measuring and drawing.
public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] shortTables;
    public static int[] codeTable = new int[299];
    public static int currentState = 0;
    public static Player music;
    public static Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int selectedIndex = -1;
    public static int clipHeight;
    public static int frameNumber;
    public static int smoothTime;
    public static int frameDelta;
    public static int soundPriority;
    public static boolean dirty;
    public static int[] counters = new int[4];
    public static byte[] indexBytes;
    public static short[] indexShorts;
    public static int[] extraValues;
    public static boolean isMuted;
    public static boolean isPaused;
    public static boolean layoutPending;
    public static boolean[] flags = new boolean[20];
    public static boolean newKeyEvent;
    public static Graphics graphics;
    public static boolean paintFinished;
    public static boolean inGame;
    public static boolean gameDisplay;
    public static boolean hidden;
    public static boolean repaintScreen;
    public static boolean repaintAll;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int[] statValues = new int[5];
    public static int scrollX;
    public static int scrollY;
    public static int loadedScoreTable;
    /**
     * Ten records in blocks of ten: score at 0-9, rank at 10-19, a value from getDefaultValue2 at
     * 20-29, a time in seconds at 30-39, and zero at 40-49 after a reset.
     */
    public static int[] highScores;
    /**
     * Names of the ten records at 0-9, and empty strings at 10-19 after a reset.
     */
    public static String[] scoreNames;
    public static String dialogText;
    // Word runs: 6 shorts each (start, length, x, y, width, height); a negative entry is a font or color switch
    public static short[] lineRuns = new short[900];
    // Top y of every laid-out line
    public static short[] lineTops = new short[150];
    // Inline images: 4 shorts each (id, x, y, height)
    public static short[] imageRuns = new short[80];
    public static int runCount;
    public static int imageRunCount;
    /**
     * One past the first line from which the rest of the text fits in viewHeight; see the end of
     * layoutText.
     */
    public static int maxScrollLine;
    /**
     * Number of lineTops entries; the last entry holds the bottom of the text, not the top of a
     * line.
     */
    public static int lineCount;
    public static int viewHeight;
    public static int textHeight;
    public static int layoutId;
    /**
     * savedLayoutId, savedFont, savedWidth, savedHeight, savedText and savedCentered copy the last
     * layoutText arguments, and are stored only when remember is true.
     */
    public static int savedLayoutId;
    public static int linesPerPage;
    public static int pageCount;
    public static int lastScrollLine;
    public static int savedFont;
    public static int savedWidth;
    public static int savedHeight;
    public static String savedText;
    public static boolean savedCentered;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textX;
    public static int textY;
    public static int maxLineWidth;
    public static int boxFont;
    /**
     * Index of the first visible line. layoutPages leaves it at the start of the last page,
     * layoutBox and layoutText set it to 0, and turnPage moves it.
     */
    public static int topLine;
    public static boolean layoutReady;
    public static String enteredText;
    public static int inputMode;
    public static String inputTitle;
    public static boolean editing;
    public static int maxInputLength;
    public static int lastKeyDigit;
    public static int lastKeyTime;
    public static int charCycle;
    /**
     * keyCharOffsets[d] up to keyCharOffsets[d + 1] is the slice of keyChars that digit key d
     * cycles through; both tables are loaded only while editText runs.
     */
    public static byte[] keyCharOffsets;
    public static byte[] keyChars;
    public static boolean inputDone;
    public static Random random;

    /**
     * Resets tables 0 and 1. resetScores sets loadedScoreTable to the table it writes, so the
     * previously loaded number is put back afterwards.
     */
    private static void reloadScores() {
        int savedTable = loadedScoreTable;
        for (int table = 0; table < 2; table++) {
            resetScores(table);
        }
        loadedScoreTable = savedTable;
    }

    /**
     * Fills one table with ten default records and saves it. The arrays are allocated only on
     * first use. For record recNo the rank is recNo + 1, the score comes from getThreshold(table,
     * recNo) and the name from getTitleText(recNo).
     */
    private static void resetScores(int table) {
        int recNo;
        if (highScores == null) {
            highScores = new int[50];
            scoreNames = new String[20];
        }
        loadedScoreTable = table;
        for (recNo = 0; recNo < 10; recNo++) {
            highScores[recNo + 10] = recNo + 1;
            highScores[recNo] = getThreshold(table, recNo);
            highScores[recNo + 20] = getDefaultValue2();
            scoreNames[recNo] = getTitleText(recNo);
            highScores[recNo + 40] = 0;
            // Seconds since the epoch, cut to int.
            highScores[recNo + 30] = (int)(System.currentTimeMillis() / 1000L);
            scoreNames[recNo + 10] = "";
        }
        saveScores();
    }

    /**
     * Drops both arrays so that the next use reallocates them; does nothing when they are already
     * null.
     */
    private static void clearScores() {
        int i;
        if (highScores != null) {
            for (i = 0; i < 20; i++) {
                scoreNames[i] = null;
            }
            highScores = null;
            scoreNames = null;
            return;
        }
    }

    /**
     * Builds one string per table for layoutText: each record is code 0x14, rank, a space, the
     * name, code 0x15 and the score. In layoutText, 0x14 switches to left alignment and 0x15 to
     * right. With centered layout, as layoutPages uses, a switch from right back to left after
     * content breaks the line. Each record therefore gets its own line, with the score pushed to
     * the right edge.
     */
    private static String formatScores(int type) {
        int recNo;
        // Loading a different table first replaces the contents of the shared arrays.
        if (loadedScoreTable != type) {
            loadScores(type);
        }
        StringBuffer sb = new StringBuffer();
        for (recNo = 0; recNo < 10; recNo++) {
            sb.append('\u0014');
            sb.append(highScores[recNo + 10]);
            sb.append(' ');
            sb.append(scoreNames[recNo]);
            sb.append('\u0015');
            sb.append(highScores[recNo]);
        }
        return sb.toString();
    }

    private static void layoutPages(int font, String text, int width, int height, boolean remember) {
        layoutText(-1, font, text, width - 2, height, remember, true);
        // Counts lines of the base font that fit the height, at least 1; a font switch inside the
        // text can make real lines taller or shorter.
        linesPerPage = height / fontHeight(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        for (int i = 1; i < lineCount; i++) {
            if (lineTops[i] - lineTops[topLine] > viewHeight) {
                topLine = i - 1;
                pageCount++;
            }
        }
        // With the example at the end of layoutText, maxScrollLine 3 gives lastScrollLine 2, the
        // first line from which the rest fits.
        lastScrollLine = maxScrollLine - 1;
    }

    /**
     * Breaks text into word runs and image runs, with pixel positions relative to the text area's
     * top-left, and records each line top. Codes 0x13 (font), 0x1b (color), 0x19 (inline image)
     * and 0x1c (floating image) take a decimal number ended by ':'. Codes 0x14, 0x15 and 0x16 pick
     * left, right or centered alignment, and newline breaks the line. Runs are stored in reading
     * order, which drawLayout relies on to stop early. Filling lineRuns (900 shorts), lineTops
     * (150) or imageRuns (20 images) past its size throws ArrayIndexOutOfBoundsException.
     */
    private static void layoutText(int id, int font, String text, int width, int maxHeight, boolean remember, boolean centered) {
        topLine = 0;
        lineCount = 0;
        // Time of the last render request, cut to int; only differences are used.
        int lastRender = (int)System.currentTimeMillis();
        layoutReady = false;
        if (remember) {
            savedLayoutId = id;
            savedFont = font;
            savedWidth = width;
            savedHeight = maxHeight;
            savedText = text;
            savedCentered = centered;
        }
        layoutId = id;
        dialogText = null;
        dialogText = text;
        viewHeight = maxHeight;
        runCount = 0;
        maxScrollLine = 0;
        maxLineWidth = 0;
        int runIdx = 0;
        int pos = 0;
        int itemX = 0;
        int currentLineY = 0;
        // lineHeight and spaceWidth follow the current font and change on a font code. lineH is
        // the height of the line being built, which is the tallest item on it.
        int lineHeight = fontHeight(font);
        int spaceWidth = textWidth(font, " ");
        int lineH = 0;
        // alignMode is 0 for left, 1 for right and 2 for centered, matching how the line-end code
        // shifts items.
        int alignMode = centered ? 2 : 0;
        lineTops[0] = 0;
        int lineIdx = 1;
        int currentLineX = 0;
        // lineLimitX is the right edge for the current line. lineStartXMin and lineStartXMax are
        // the edges left free by a floating image; they apply to each new line until currentLineY
        // passes floatBottom, where -1 means no float.
        int lineLimitX = width;
        int boxAreaIdx = 0;
        int lineStartXMin = 0;
        int lineStartXMax = lineLimitX;
        int floatBottom = -1;
        // The curAlign indices mark the first run and image not yet shifted horizontally; the
        // endCurAlign indices mark the first not yet centered vertically.
        int endCurAlignBoxIdx = 0;
        int curAlignBoxIdx = 0;
        int wordPixelWidth = 0;
        int endCurAlignRunIdx = 0;
        boolean alignChanged = false;
        int curAlignRunIdx = 0;
        int lineStartX = 0;
        int lineRight = 0;
        int newAlign = alignMode;
        int length = text.length();
        while (pos < length) {
            // keep the screen alive while long texts are laid out
            if ((!inGame || !gameDisplay && inGame) && (int)(System.currentTimeMillis() - lastRender) > 250) {
                requestRender();
                lastRender = (int)System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            boolean breakLine = false;
            boolean explicitBreak = false;
            switch (ch) {
                case '\n':
                    // Ending a line beside a floating image moves the next line below the image: y
                    // is raised so that adding lineH lands exactly on floatBottom.
                    if (currentLineY < floatBottom - lineH) {
                        currentLineY = floatBottom - lineH;
                    }
                    floatBottom = -1;
                    breakLine = true;
                    explicitBreak = true;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    // control code followed by a decimal number and ':'
                    int tagStart = pos - 1;
                    int value = 0;
                    // A tag without ':' walks past the end and throws
                    // StringIndexOutOfBoundsException; the digits are not checked.
                    for (; text.charAt(pos) != ':'; pos++) {
                        value = value * 10 + (text.charAt(pos) - 48);
                    }
                    pos++;
                    if (ch != '\u0019' && ch != '\u001c') {
                        if (ch == '\u001b') {
                            // A color switch is stored as one negative short offset by 16383, so
                            // drawLayout can tell it from a font switch. Value 0 restores the
                            // color in effect when drawing started.
                            lineRuns[runIdx++] = (short)-(value + 1 + 16383);
                            break;
                        }
                        // On a font switch, measuring always continues with getDefaultValue().
                        // drawLayout instead uses the caller's font for value 0 and
                        // getDefaultValue() for any other value.
                        lineRuns[runIdx++] = (short)-(value + 1);
                        spaceWidth = textWidth(font = getDefaultValue(), " ");
                        lineHeight = fontHeight(font);
                        // When nothing is on the line yet, the line height follows the new font.
                        if (currentLineX == lineStartX) {
                            lineH = lineHeight;
                        }
                        break;
                    }
                    // The width is in the high 16 bits and the height in the low 16, so 0x00200010
                    // gives 32 by 16.
                    int size = getHudItemSize(value);
                    int imageWidth = size >> 16 & 0xFFFF;
                    int imageHeight = size & 0xFFFF;
                    if (ch == '\u0019') {
                        itemX = currentLineX;
                        // An image that overflows the line but fits a full width rewinds to its
                        // tag and breaks the line, so it is read again on the next line. An image
                        // wider than width stays where it is.
                        if ((currentLineX += imageWidth) > lineLimitX && width >= imageWidth) {
                            pos = tagStart;
                            breakLine = true;
                            break;
                        }
                        imageRuns[boxAreaIdx++] = (short)value;
                        imageRuns[boxAreaIdx++] = (short)itemX;
                        imageRuns[boxAreaIdx++] = (short)currentLineY;
                        imageRuns[boxAreaIdx++] = (short)imageHeight;
                        if (lineH < imageHeight) {
                            lineH = imageHeight;
                        }
                        lineRight = currentLineX;
                        // An image at the very end of the text still closes the line.
                        if (pos == length) {
                            breakLine = true;
                        }
                        break;
                    }
                    // floating image, only at the start of a line
                    if (currentLineX == 0) {
                        switch (alignMode) {
                            case 0:
                                itemX = 0;
                                lineStartXMin = imageWidth;
                                currentLineX = imageWidth;
                                break;
                            case 1: {
                                int left = width - imageWidth;
                                itemX = left;
                                lineStartXMax = left;
                                lineLimitX = left;
                                break;
                            }
                            case 2:
                                itemX = (width - imageWidth) / 2;
                                lineH = imageHeight;
                                breakLine = true;
                                explicitBreak = true;
                                // With lineHeight 12 and an image 30 high, tops at y + 12 and y +
                                // 24 are added.
                                for (int offset = lineHeight; offset < imageHeight; offset += lineHeight) {
                                    lineTops[lineIdx] = (short)(currentLineY + offset);
                                    lineIdx++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStartX = currentLineX;
                        // Lines stay narrowed until y passes the image bottom plus 2.
                        floatBottom = currentLineY + imageHeight + 2;
                        imageRuns[boxAreaIdx++] = (short)value;
                        imageRuns[boxAreaIdx++] = (short)itemX;
                        imageRuns[boxAreaIdx++] = (short)currentLineY;
                        imageRuns[boxAreaIdx++] = (short)imageHeight;
                        // Both indices skip the float, so it is neither shifted by alignment nor
                        // centered vertically.
                        endCurAlignBoxIdx = boxAreaIdx;
                        curAlignBoxIdx = boxAreaIdx;
                        break;
                    }
                    // Not at the start of a line: break the line and read the tag again on the
                    // next line.
                    breakLine = true;
                    explicitBreak = true;
                    pos = tagStart;
                    break;
                }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = true;
                    newAlign = ch - 20;
                    // A change of alignment breaks the line when it has content and either
                    // centered text switches from right to left, or centered alignment switches to
                    // anything else.
                    if (centered && alignMode == 1 && newAlign == 0 && currentLineX > lineStartX) {
                        breakLine = true;
                    }
                    if (alignMode == 2 && newAlign != 2 && currentLineX > lineStartX) {
                        breakLine = true;
                    }
                    break;
                case ' ':
                case '\t':
                case '\u0017':
                case '\u0018':
                case '\u001a':
                    // Whitespace and codes 0x17, 0x18 and 0x1a add one space width, except at line
                    // start. Any following spaces are skipped, so a run of spaces counts once.
                    if (currentLineX > lineStartX) {
                        currentLineX += spaceWidth;
                    }
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {
                    }
                    break;
                default: {
                    pos--;
                    // A run spans as many space-separated words as fit. Scanning stops at each
                    // space, newline, tab, code 0x13 to 0x1c or the end, and measures everything
                    // from start so far.
                    int start = pos;
                    int lastFit = -1;
                    int widthFree = lineLimitX - currentLineX;
                    boolean gotoNewLine = false;
                    // fullWidth is the room on a fresh line; it decides whether a word should wrap
                    // or be cut.
                    int fullWidth = lineStartXMax - lineStartXMin;
                    for (; pos <= length; pos++) {
                        int charCode;
                        if ((charCode = pos == length ? -1 : (int)text.charAt(pos)) == 32 || charCode == 10 || charCode == 9
                                || charCode >= 19 && charCode <= 28 || charCode == -1) {
                            int wordWidth;
                            if ((wordWidth = textWidth(font, text.substring(start, pos))) > widthFree) {
                                // Some words already fit, so the run ends after them. If the
                                // overflowing word plus its space fits on a fresh line, the line
                                // breaks after this run; otherwise the line stays open so the long
                                // word is cut on it.
                                if (lastFit >= 0) {
                                    pos = lastFit;
                                    if (charCode == 32 && wordWidth - wordPixelWidth < fullWidth) {
                                        gotoNewLine = true;
                                    }
                                    break;
                                }
                                // Nothing fits, but the word fits a fresh line and this line has
                                // less room: break the line and retry the word.
                                if (widthFree < fullWidth && wordWidth < fullWidth) {
                                    pos = start;
                                    breakLine = true;
                                    break;
                                }
                                // word wider than a line: cut it where it stops fitting
                                pos = start + 1;
                                int partWidth;
                                int fitWidth = partWidth = textWidth(font, text.substring(start, pos));
                                // Grows the piece one character at a time while it is narrower
                                // than the free width; fitWidth keeps the last width that was.
                                for (; partWidth < widthFree; partWidth = textWidth(font, text.substring(start, pos))) {
                                    pos++;
                                    fitWidth = partWidth;
                                }
                                wordPixelWidth = fitWidth;
                                // If not even one character fits, the line breaks when one
                                // character fits a fresh line. Otherwise one character is forced,
                                // so the scan always moves on.
                                if (start == --pos) {
                                    if (partWidth < fullWidth) {
                                        breakLine = true;
                                        break;
                                    }
                                    pos++;
                                    wordPixelWidth = textWidth(font, text.substring(start, pos));
                                }
                                break;
                            }
                            lastFit = pos;
                            wordPixelWidth = wordWidth;
                            if (charCode != 32) {
                                // At a non-space delimiter the run ends; trailing spaces are
                                // dropped from it and its width is measured again.
                                for (; text.charAt(pos - 1) == ' '; pos--) {
                                }
                                int trimmedWidth = 0;
                                if (pos > start) {
                                    trimmedWidth = textWidth(font, text.substring(start, pos));
                                }
                                wordPixelWidth = trimmedWidth;
                                break;
                            }
                        }
                    }
                    // Records the run as start, length, x, y, width and height. A 30-pixel word of
                    // 5 characters at index 10, placed at x 0 on y 24 with height 12, gives 10, 5,
                    // 0, 24, 30, 12.
                    if (!breakLine) {
                        itemX = currentLineX;
                        lineRight = currentLineX += wordPixelWidth;
                        lineRuns[runIdx++] = (short)start;
                        lineRuns[runIdx++] = (short)(pos - start);
                        lineRuns[runIdx++] = (short)itemX;
                        lineRuns[runIdx++] = (short)currentLineY;
                        lineRuns[runIdx++] = (short)wordPixelWidth;
                        lineRuns[runIdx++] = (short)lineHeight;
                        if (gotoNewLine) {
                            breakLine = true;
                        }
                        if (lineH < lineHeight) {
                            lineH = lineHeight;
                        }
                    }
                    break;
                }
            }
            if (pos == length) {
                breakLine = true;
            }
            // At each line end or alignment change, the finished items of right or centered mode
            // are shifted by the space left on the line.
            if (alignChanged || breakLine) {
                if (maxLineWidth < currentLineX) {
                    maxLineWidth = currentLineX;
                }
                if (alignMode != 0) {
                    // Centered mode uses half the space, rounded up: a limit of 100 and a right
                    // edge of 61 leave 39, so items shift by 20.
                    int delta = lineLimitX - lineRight;
                    if (alignMode == 2) {
                        delta = (delta + 1) / 2;
                    }
                    while (curAlignRunIdx < runIdx) {
                        // Negative entries are one-short font or color codes and are stepped over.
                        if (lineRuns[curAlignRunIdx] >= 0) {
                            lineRuns[curAlignRunIdx + 2] += delta;
                            curAlignRunIdx += 6;
                            continue;
                        }
                        curAlignRunIdx++;
                    }
                    for (; curAlignBoxIdx < boxAreaIdx; curAlignBoxIdx += 4) {
                        imageRuns[curAlignBoxIdx + 1] += delta;
                    }
                    // After a right-aligned piece, the rest of the line may use only the gap to
                    // its left.
                    if (alignMode == 1) {
                        maxLineWidth = lineLimitX;
                        currentLineX = lineStartX;
                        lineLimitX = lineStartX + delta;
                    } else if (newAlign == 1) {
                        currentLineX = lineRight;
                    } else {
                        currentLineX = lineStartX;
                        lineLimitX -= lineRight;
                    }
                } else {
                    // Left-aligned items need no shift, so the markers just move past them.
                    curAlignRunIdx = runIdx;
                    curAlignBoxIdx = boxAreaIdx;
                }
                lineStartX = currentLineX;
                alignChanged = false;
                alignMode = newAlign;
            }
            if (breakLine) {
                // center every item of the finished line vertically
                while (endCurAlignRunIdx < runIdx) {
                    if (lineRuns[endCurAlignRunIdx] >= 0) {
                        lineRuns[endCurAlignRunIdx + 3] += (lineH - lineRuns[endCurAlignRunIdx + 5]) / 2;
                        endCurAlignRunIdx += 6;
                        continue;
                    }
                    endCurAlignRunIdx++;
                }
                for (; endCurAlignBoxIdx < boxAreaIdx; endCurAlignBoxIdx += 4) {
                    imageRuns[endCurAlignBoxIdx + 2] += (lineH - imageRuns[endCurAlignBoxIdx + 3]) / 2;
                }
                currentLineY += lineH;
                if (explicitBreak) {
                    currentLineY += 0;
                }
                lineH = lineHeight;
                // Past the floating image the full width returns; beside it, the float's edges
                // apply again.
                if (currentLineY > floatBottom) {
                    currentLineX = 0;
                    lineLimitX = width;
                    lineStartXMin = 0;
                    lineStartXMax = width;
                } else {
                    currentLineX = lineStartXMin;
                    lineLimitX = lineStartXMax;
                }
                lineStartX = currentLineX;
                lineRight = currentLineX;
                lineTops[lineIdx] = (short)currentLineY;
                lineIdx++;
            }
        }
        // Adds lines until the text reaches below a floating image, so the image's height is
        // counted. With floatBottom 50, y 36 and line height 12, tops 48 and 60 are added.
        while (currentLineY <= floatBottom) {
            currentLineY += lineHeight;
            lineTops[lineIdx] = (short)currentLineY;
            lineIdx++;
        }
        textHeight = currentLineY;
        runCount = runIdx;
        imageRunCount = boxAreaIdx;
        lineCount = lineIdx;
        // first line from which the rest of the text fits into the view
        while (lineIdx > 1) {
            lineIdx--;
            if (lineTops[lineCount - 1] - lineTops[lineIdx - 1] > maxHeight) {
                lineIdx++;
                break;
            }
        }
        maxScrollLine = lineIdx;
        layoutReady = true;
        layoutPending = false;
    }

    /**
     * Draws the laid-out runs offset so that lineTops[firstLine] lands at y. Only runs lying fully
     * inside viewHeight are drawn. Runs above are skipped, but their font and color codes still
     * apply, and the first run below the view ends the text pass. Images are drawn if any part
     * overlaps the view. Does nothing until layoutText has finished.
     */
    private static void drawLayout(int font, int x, int y, int firstLine) {
        if (!layoutReady) {
            return;
        }
        int lastColor = graphics.getColor();
        int mainFont = font;
        int i = 0;
        short yClip1 = lineTops[firstLine];
        while (i < runCount) {
            if (lineRuns[i] >= 0) {
                int yFromTop;
                if ((yFromTop = lineRuns[i + 3] - yClip1) >= 0 && yFromTop <= viewHeight - lineRuns[i + 5]) {
                    int absY = yFromTop + y;
                    int absX = x + lineRuns[i + 2];
                    short startIdx = lineRuns[i];
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    drawText(font, dialogText.substring(startIdx, startIdx + lineRuns[i + 1]), absX, absY, 20);
                } else if (yFromTop >= 0) {
                    break;
                }
                i += 6;
                continue;
            }
            int cmd;
            // Values below 16383 switch the font and higher ones the color, undoing the offsets
            // used by layoutText.
            if ((cmd = -lineRuns[i] - 1) < 16383) {
                font = cmd == 0 ? mainFont : getDefaultValue();
            } else {
                cmd -= 16383;
                graphics.setColor(cmd == 0 ? lastColor : getBannerColor(cmd));
            }
            i++;
        }
        for (i = 0; i < imageRunCount; i += 4) {
            int yClip;
            if ((yClip = imageRuns[i + 2] - yClip1) >= -imageRuns[i + 3] && yClip < viewHeight) {
                int imageX = x + imageRuns[i + 1];
                drawMenuButton(imageRuns[i], imageX, yClip + y);
            } else if (yClip >= 0) {
                break;
            }
        }
        // Puts back the color in use before drawing, whatever the codes set.
        graphics.setColor(lastColor);
    }

    /**
     * Lays out text inside a box less its margins and sets the box and text positions; text
     * shorter than the box is centered vertically. For single-page text, align bits 4 and 8
     * together shrink the box to the text and center it, 4 alone pins it to the bottom, and 8
     * alone to the top. Bits 1 and 2 trim unused width on both sides, 1 alone moves the left edge
     * in by half the spare width, and 2 alone trims half from the right. Margins are added back at
     * the end, so boxX to boxHeight describe the outer box.
     */
    private static void layoutBox(int font, String dialog, int boxRelX, int boxRelY, int width, int height, int marginX, int marginY, int align, boolean remember) {
        layoutPages(font, dialog, width - (marginX << 1), height - (marginY << 1), remember);
        boxX = boxRelX + marginX;
        boxY = boxRelY + marginY;
        boxWidth = width - (marginX << 1);
        boxHeight = height - (marginY << 1);
        textX = boxX;
        textY = boxY;
        int contentHeight;
        if ((contentHeight = textHeight) < boxHeight) {
            textY = textY + (boxHeight >> 1) - (contentHeight >> 1);
        }
        if (align != 0) {
            if (pageCount == 1) {
                int spareHeight = height - (marginY << 1) - contentHeight;
                if ((align & 4) != 0 && (align & 8) != 0) {
                    boxY += spareHeight >> 1;
                    boxHeight -= spareHeight;
                } else if ((align & 4) != 0) {
                    textY = boxY + boxHeight - contentHeight;
                    boxY = textY;
                    boxHeight = contentHeight;
                } else if ((align & 8) != 0) {
                    textY = boxY;
                    boxHeight = contentHeight;
                }
            }
            // Example: width 200, margins of 10 and a widest line of 120 leave 60 spare; bits 1
            // and 2 move the box 30 right and make the inner width 120.
            int spareWidth = width - (marginX << 1) - maxLineWidth;
            if ((align & 1) != 0 && (align & 2) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth;
            } else if ((align & 1) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth >> 1;
            } else if ((align & 2) != 0) {
                boxWidth -= spareWidth >> 1;
            }
        }
        boxX -= marginX;
        boxY -= marginY;
        boxWidth += marginX << 1;
        boxHeight += marginY << 1;
        boxFont = font;
        topLine = 0;
    }

    /**
     * Moves topLine by a page and returns true if it moved. Direction 1 makes the last line
     * starting within viewHeight of the current top the new top, so that line is shown again. It
     * moves one line when a single line fills the view, and returns false when the rest already
     * fits. Direction 3 goes back by at least one line to the earliest line within viewHeight
     * above the current top, stopping at 0, and returns false at the top. Any other direction
     * returns false.
     */
    private static boolean turnPage(int direction) {
        if (direction == 1) {
            for (int i = topLine + 1; i < lineCount; i++) {
                if (lineTops[i] - lineTops[topLine] > viewHeight) {
                    i--;
                    if (topLine != i) {
                        topLine = i;
                    } else {
                        topLine++;
                    }
                    return true;
                }
            }
        }
        if (direction == 3) {
            if (topLine == 0) {
                return false;
            }
            int pageStart = topLine;
            do {
                if (topLine <= 0) {
                    topLine = 0;
                    return true;
                }
                topLine--;
            } while (lineTops[pageStart] - lineTops[topLine] <= viewHeight);
            topLine++;
            if (pageStart == topLine) {
                topLine--;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs a modal text-entry loop on the calling thread and returns the text. The multi-tap
     * tables are loaded for the session and released afterwards, gameDisplay is off meanwhile and
     * then restored, and a null initial text starts empty. Each pass waits while hidden, updates
     * timing, processes keys, asks for a paint and yields until the paint has finished with no new
     * key event. The loop ends when inputDone is set or gameThread becomes null.
     */
    private static String editText(String title, String initial, int mode, int maxLength) {
        inputTitle = title;
        inputMode = mode;
        keyChars = loadBlock(0, 0, 51, null);
        keyCharOffsets = loadBlock(0, 51, 11, null);
        maxInputLength = maxLength;
        if (initial == null) {
            enteredText = "";
        } else {
            enteredText = initial;
        }
        charCycle = 0;
        editing = true;
        inputDone = false;
        lastKeyDigit = -1;
        // Starting lastKeyDigit at -1 makes the first digit press append rather than cycle.
        lastKeyTime = smoothTime;
        boolean savedGameDisplay = gameDisplay;
        gameDisplay = false;
        resetKeys();
        repaintScreen = true;
        repaintAll = true;
        while (!inputDone && gameThread != null) {
            while (hidden) {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception e) {}
                if (gameThread == null) {
                    break;
                }
            }
            updateTiming();
            processKeys();
            if (gameThread == null) break;
            instance.requestPaint();
            do {
                newKeyEvent = false;
                try {
                    Thread.yield();
                }
                catch (Exception e) {}
            } while (!paintFinished || newKeyEvent);
            repaintScreen = false;
        }
        keyChars = null;
        keyCharOffsets = null;
        editing = false;
        gameDisplay = savedGameDisplay;
        return enteredText;
    }

    /**
     * Applies one key press to enteredText using multi-tap entry. A digit key appends a character,
     * or replaces the last character with the key's next one if the same digit was pressed under
     * 1000 ms ago. When the text is already maxInputLength long, a new character replaces the last
     * one. A key matching 46 only ends the current cycle, 262162 sets inputDone, and 131105
     * deletes the last character and sets dirty.
     */
    private static void handleInputKey(int key) {
        if (isKeyMatch(key, 46)) {
            lastKeyDigit = -1;
            return;
        }
        int digit;
        if ((digit = digitFromKey(key)) != -1) {
            // the same key pressed again within a second cycles through its characters
            if (lastKeyDigit == digit && smoothTime - lastKeyTime < 1000) {
                // charCycle wraps, so quick presses on a key with 3 characters give 0, 1, 2, 0.
                if (++charCycle == keyCharOffsets[digit + 1] - keyCharOffsets[digit]) {
                    charCycle = 0;
                }
                if (enteredText.length() > 0) {
                    enteredText = enteredText.substring(0, enteredText.length() - 1);
                }
                enteredText = enteredText + (char)keyChars[keyCharOffsets[digit] + charCycle];
            } else if (lastKeyDigit != digit || smoothTime - lastKeyTime >= 1000) {
                charCycle = 0;
                if (enteredText.length() == maxInputLength) {
                    enteredText = enteredText.substring(0, enteredText.length() - 1);
                }
                enteredText = enteredText + (char)keyChars[keyCharOffsets[digit] + charCycle];
            }
            lastKeyTime = smoothTime;
            lastKeyDigit = digit;
            return;
        }
        if (isKeyMatch(key, 262162)) {
            inputDone = true;
            return;
        }
        if (isKeyMatch(key, 131105)) {
            if (enteredText.length() > 0) {
                enteredText = enteredText.substring(0, enteredText.length() - 1);
                charCycle = 0;
                dirty = true;
            }
            lastKeyTime = smoothTime;
            lastKeyDigit = -1;
        }
    }

    /**
     * Searches the character list of font type fontType, numbered from 3, for chr and returns its
     * index within that font; a character that is not found maps to glyph 0. The list starts at
     * indexShorts[35 + indexBytes[84 + fontType - 3]] and ends where the next type's list starts.
     */
    private static int findGlyph(int fontType, char chr) {
        for (int i = 0; i < indexBytes[84 + (fontType + 1 - 3)] - indexBytes[84 + (fontType - 3)]; i++) {
            if (indexShorts[35 + (indexBytes[84 + (fontType - 3)] + i)] == chr) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Sums each character's advance width, read per font from the table at indexBytes offset 2.
     */
    private static int measureText(int ftype, String str) {
        int w = 0;
        for (int i = 0; i < str.length(); i++) {
            int g = findGlyph(ftype, str.charAt(i));
            w += indexBytes[2 + (indexBytes[ftype - 3] + g)];
        }
        return w;
    }

    /**
     * Draws each glyph at its own x and y offset and advances by the same width that measureText
     * adds, so measured and drawn widths agree. A frame number of 0 draws nothing but still
     * advances; other frame numbers are passed to drawFrame minus 1, with anchor 20.
     */
    private static void drawGlyphs(int ftype, String str, int sx, int sy) {
        for (int i = 0; i < str.length(); i++) {
            int g = findGlyph(ftype, str.charAt(i));
            byte coordIdx;
            if ((coordIdx = indexBytes[110 + (indexBytes[108 + (ftype - 3)] + g)]) > 0) {
                drawFrame(coordIdx - 1, sx + indexBytes[30 + (indexBytes[28 + (ftype - 3)] + g)], sy + indexBytes[58 + (indexBytes[56 + (ftype - 3)] + g)], 20, 0);
            }
            sx += indexBytes[2 + (indexBytes[ftype - 3] + g)];
        }
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged, so for that input
     * the result stays negative.
     */
    private static int absValue(int absVal) {
        if (absVal < 0) {
            return -absVal;
        }
        return absVal;
    }

    /**
     * Creates the generator on first use; the result is non-negative except when nextInt returns
     * Integer.MIN_VALUE.
     */
    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return absValue(random.nextInt());
    }

}
