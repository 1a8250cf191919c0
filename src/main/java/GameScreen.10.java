/*
 * Holds the game's display and play state in static fields and draws one play screen from it: the
 * 8-column gem board with its frame, the progress and energy bars with HUD icons, the two item
 * panels, and the level-end dialog setup. updateOrientation runs first: it recomputes layout
 * through layoutScreen, reloads images, refreshes a game that is showing, and only then sets
 * layoutReady. The drawing methods only read the shared fields, so the update code must keep
 * arrays such as cells, cellProgress, flyingGems and counterPositions allocated and consistent.
 * Each drawing method that narrows the clip sets it back to the full screen before it returns.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so the private helpers can read and draw it without an instance of the
 * canvas.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    public static short[][] shortTables;
    public static boolean started = false;
    public static int[] buffer = new int[299];
    public static int[] table;
    public static int percent = 100;
    public static int screenWidth;
    public static int screenHeight;
    public static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int gameTime;
    public static boolean warningBlink;
    public static int counter;
    public static byte mode;
    public static boolean enabled;
    public static int[] slots = new int[20];
    public static Graphics graphics;
    public static DataInputStream input;
    public static boolean inGame;
    public static boolean shown;
    public static boolean needsRepaint;
    public static int total;
    public static int timer;
    public static int delay;
    public static int step;
    public static int limit;
    public static int difficulty;
    public static byte levelIndex;
    public static int soundPriority;
    public static boolean landscape;
    public static boolean resized;
    public static boolean layoutReady;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static byte selectedPower;
    public static byte cursorMode;
    public static int energyMax;
    public static int phase;
    public static int energy;
    /**
     * Indexed with gameTime masked by 0x1ff, 0xff or 0x7f, and with 511*time/800, so it must hold
     * at least 512 entries; callers scale entries down by shifting right 12 to 14 bits.
     */
    public static short[] sine;
    public static byte menuIndex;
    public static int dropTimer;
    public static boolean firstPowerVisible;
    public static boolean secondPowerVisible;
    public static short firstPowerCost;
    public static short secondPowerCost;
    /**
     * Three colours per bar style, read at segColour*3 to segColour*3+2; drawHud uses styles 0 to
     * 6, so 21 entries are needed.
     */
    public static int[] barColors;
    /**
     * Only element 0 is read here: -1 lets flagged cells shake and animates the cursor, and 3
     * hides the progress fill.
     */
    public static byte[] actionQueue;
    public static boolean demoUnlocked;
    public static boolean inputEnabled;
    /**
     * Row-major board, index row*8+column over 8 rows; -1 is a cell with no gem, any other value
     * is added to image 68.
     */
    public static byte[] cells;
    /**
     * One gem per column, drawn sliding in above row 0 while a column is falling.
     */
    public static byte[] nextRow;
    /**
     * Step from a hinted cell to its partner: 1 or -1 across, 8 or -8 down; 0 shows no hint.
     */
    public static int hintDirection;
    /**
     * Per-cell value. While it is above -1 the cell background uses image 76+value/166, and a
     * flying gem from that cell has covered value/500 of its path.
     */
    public static short[] cellProgress;
    /**
     * Gem type flying out of each cell, or -1 for none.
     */
    public static byte[] flyingGems;
    /**
     * Index into counterPositions of the x of the target counter; the y is at the next index.
     */
    public static short[] flyTargets;
    /**
     * (x, y) pairs at item*2+panel*14, filled while panels draw, so 28 entries serve 2 panels of 7
     * items.
     */
    public static short[] counterPositions;
    public static int selectedCell;
    public static int cursorX;
    public static int cursorY;
    /**
     * Offset from selectedCell to the swap partner, 0 when no swap is running.
     */
    public static int swapDelta;
    public static int cellSize;
    public static int boardX;
    public static int boardY;
    public static boolean swapLocked;
    public static byte blockStyle;
    public static int swapOffsetX;
    public static int swapOffsetY;
    public static int fallOffset;
    public static int progress;
    public static short progressTarget;
    public static short progressMax;
    public static int pendingGain;
    public static int previewGain;
    /**
     * Five entries per panel: entry 0 equal to -1 hides the panel, and entry 3 equal to 1 lets it
     * draw.
     */
    public static int[] panelStates;
    public static byte activePanel;
    public static int[] panelCounts;
    /**
     * Burst timers. Each sends 4 particles spaced 100 units apart, and each particle shows while
     * its own time is 0 to 800.
     */
    public static short leftBurst;
    public static short rightBurst;
    public static short panelHeight;
    public static int secondPowerCharge;
    public static int firstPowerCharge;
    public static int itemCount;
    public static int powerFrame;
    public static int hudIconX;
    public static int itemIconY;
    public static int firstPowerY;
    public static int secondPowerY;
    public static int flyingItem;
    public static int flyingFirstPower;
    public static int flyingSecondPower;
    public static int flyingBlock;
    /**
     * Its last 50 entries hold the rank icon (x, y) offsets used by showLevelEnd.
     */
    public static short[] iconPositions;
    public static int dialogX;
    public static int dialogY;
    public static byte resultRank;
    public static boolean levelWon;
    public static int achievementTime;
    public static boolean achievementPending;

    /**
     * panel is 0 or 1; imgTable's frame width sets the gap from the HUD edge, and id is the height
     * in pixels of the highlighted overlay, zeroed when anchor is below 10.
     */
    private static void drawItemPanel(int panel, int imgTable, int anchor, int id)
    {
        int base = panel * 5;
        if (panelStates[base] != -1)
        {
            // 19 pixels of border plus 20 for each item with a positive count; 3 such items give
            // 79.
            int outW = 19;
            for (int i = 0; i < 7; i++)
                if (panelCounts[i + panel * 7] > 0)
                    outW += 20;
            int pos = hudX;
            int outH = 0;
            // second pass redraws the highlighted frame clipped to the revealed height
            for (byte pass = 0; pass < 2 && panelStates[3 + base] == 1; pass++)
            {
                // Panel 0 is right-aligned 12 pixels left of the imgTable frame's width from the
                // right edge; panel 1 starts that far right of hudX.
                if (panel == 0)
                    pos = screenWidth - getFrameWidth(imgTable) - 12 - outW;
                else
                    pos = hudX + getFrameWidth(imgTable) + 12;
                if (activePanel == panel)
                {
                    // The constants sum to screenHeight-204-panelHeight, which puts the active
                    // panel's bottom 16 pixels above boardY (screenHeight-188); with height 320
                    // and panelHeight 30 its top is 86.
                    outH = screenHeight - 10 - 182 + 4 - 4 - 23 + 11 - panelHeight;
                }
                else
                {
                    // The inactive panel sits one more panelHeight higher: 56 in the same example.
                    outH = screenHeight - 10 - 182 + 4 - 4 - 23 + 11 - panelHeight * 2;
                }
                int cornerImg = 184;
                int fillImg = 183;
                // Pass 1 repeats the frame in the highlight colour and images, clipped to the
                // bottom id pixels of the panel, so it covers the white frame from below; an id of
                // 0 gives an empty clip and no highlight.
                if (pass != 0)
                {
                    if (anchor < 10)
                        id = 0;
                    setClipRect(pos, outH + (panelHeight - id), outW, id);
                    cornerImg = 186;
                    fillImg = 185;
                    graphics.setColor(0xFFC3C6);
                }
                else
                    graphics.setColor(0xFFFFFF);
                // Fills the interior, leaving 10 pixels at each side for the edge images.
                graphics.fillRect(pos + 10, outH, outW - 20, panelHeight);
                // Edge images are tiled between the two corners along the top and bottom, then
                // down both sides, before the corners go on top.
                for (short ix = (short) getFrameWidth(cornerImg); ix < outW - getFrameWidth(cornerImg); ix += getFrameWidth(fillImg))
                {
                    drawFrame(fillImg, pos + ix, outH, 20, 0);
                    drawFrame(fillImg, pos + ix, outH + panelHeight, 36, 5);
                }
                for (short ix = (short) getFrameHeight(cornerImg); ix < panelHeight - getFrameHeight(cornerImg); ix += getFrameWidth(fillImg))
                {
                    drawFrame(fillImg, pos, outH + ix, 20, 3);
                    drawFrame(fillImg, pos + outW, outH + ix, 24, 1);
                }
                drawFrame(cornerImg, pos, outH, 20, 0);
                drawFrame(cornerImg, pos + outW, outH, 24, 4);
                drawFrame(cornerImg, pos, outH + panelHeight, 36, 5);
                drawFrame(cornerImg, pos + outW, outH + panelHeight, 40, 2);
                if (panelStates[3 + base] != 1)
                    break;
            }
            // The clip is reset before drawing the items, so the counts are never cut off by the
            // highlight clip.
            setClipRect(0, 0, screenWidth, screenHeight);
            if (panelStates[3 + base] == 1)
            {
                graphics.setColor(0);
                int itemX = pos + 9;
                for (byte item = 0; item < 7; item++)
                {
                    int count;
                    // count is assigned inside the condition and is reused below to advance x only
                    // for items that are drawn.
                    if ((count = panelCounts[item + panel * 7]) > 0)
                    {
                        // A small font leaves the icon at its own height; a font taller than 9
                        // pixels raises the icon by the font height plus half the icon height,
                        // making room for the count.
                        int iconH = getFontHeight(3) > 9 ? getFontHeight(3) + (getFrameHeight(68 + item) >> 1) : getFrameHeight(68 + item);
                        drawFrame(68 + item, itemX, outH + (panelHeight - iconH), 20, 0);
                        graphics.setColor(0);
                        drawText(3, "" + count, itemX, outH + (panelHeight - iconH) + (iconH >> 2), 20);
                        // Saved so that flying gems of this item type can aim at this counter, at
                        // the panel's vertical middle.
                        counterPositions[item * 2 + panel * 14] = (short) itemX;
                        counterPositions[item * 2 + panel * 14 + 1] = (short) (outH + (panelHeight >> 1));
                    }
                    if (count > 0)
                        itemX += getFrameWidth(68 + item) + 1;
                }
                int arrowX;
                int arrowY;
                int arrowTransform;
                // base is 0 only for panel 0, whose arrow sits at its right edge; panel 1's arrow
                // sits at its left edge. The arrow is 3 pixels below the top when its panel is
                // active and 7 when not, and the transform argument differs between the two.
                if (base == 0)
                {
                    if (activePanel == 0)
                    {
                        arrowX = pos + outW - 1;
                        arrowY = outH + 3;
                        arrowTransform = 0;
                    }
                    else
                    {
                        arrowX = pos + outW - 1;
                        arrowY = outH + 7;
                        arrowTransform = 5;
                    }
                }
                else if (activePanel == 1)
                {
                    arrowX = hudX + getFrameWidth(imgTable) + 1;
                    arrowY = outH + 3;
                    arrowTransform = 4;
                }
                else
                {
                    arrowX = hudX + getFrameWidth(imgTable) + 1;
                    arrowY = outH + 7;
                    arrowTransform = 2;
                }
                drawFrame(187, arrowX, arrowY, 20, arrowTransform);
            }
        }
    }

    /**
     * The anchor values 20, 24, 36 and 40 passed to drawFrame equal the MIDP Graphics constants
     * TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    private static void drawBoard()
    {
        drawFrame(99, boardX, boardY + 8 * cellSize - 2, 20, 4);
        drawFrame(99, boardX + 8 * cellSize, boardY + 8 * cellSize - 2, 24, 0);
        // The strip under the board is tiled every 2 pixels but clipped 21 pixels in from each
        // end, so it does not overlap the corner images.
        setClipRect(boardX + 21, boardY + 8 * cellSize, 8 * cellSize - 42, 29);
        for (int offset = 21; offset < 8 * cellSize - 21; offset += 2)
        {
            drawFrame(100, boardX + offset, boardY + 8 * cellSize, 20, 0);
        }
        setClipRect(0, 0, screenWidth, screenHeight);
        for (int offset = 21; offset < 8 * cellSize - 21; offset += 21)
        {
            drawFrame(90, boardX + offset, boardY, 36, 1);
            drawFrame(90, boardX + offset, boardY + 8 * cellSize, 20, 1);
            drawFrame(90, boardX, boardY + offset, 24, 0);
            drawFrame(90, boardX + 8 * cellSize, boardY + offset, 20, 0);
        }
        drawFrame(89, boardX, boardY, 24, 0);
        drawFrame(89, boardX, boardY, 36, 6);
        drawFrame(89, boardX + 8 * cellSize, boardY, 20, 4);
        drawFrame(89, boardX + 8 * cellSize, boardY, 40, 1);
        drawFrame(89, boardX, boardY + 8 * cellSize, 40, 5);
        drawFrame(89, boardX, boardY + 8 * cellSize, 20, 3);
        drawFrame(89, boardX + 8 * cellSize, boardY + 8 * cellSize, 36, 2);
        drawFrame(89, boardX + 8 * cellSize, boardY + 8 * cellSize, 24, 7);
        // Shared offset for hint arrows and the cursor; the cursor sets it to 0 when it should
        // stay still.
        int wobble = sine[gameTime & 0x1ff] * 2 >> 14;
        // The clip extends a quarter cell past each side of the board, so the shaking gems and the
        // moving cursor are not cut off.
        setClipRect(boardX - (cellSize >> 2), boardY - (cellSize >> 2), cellSize * 8 + (cellSize >> 1), cellSize * 8 + (cellSize >> 1));
        for (byte cell = 0; cell < cells.length; cell++)
        {
            int cellX = cell % 8 * cellSize + boardX;
            int cellY = cell / 8 * cellSize + boardY;
            // A running cellProgress takes priority: values 0 to 165 give image 76, 166 to 331
            // give 77, and so on.
            if (cellProgress[cell] > -1)
            {
                drawFrame(76 + cellProgress[cell] / 166, cellX, cellY, 20, 0);
            }
            else if (difficulty == 4 && !demoUnlocked || phase == 4 || phase == 5 || !inputEnabled)
            {
                drawFrame(79, cellX, cellY, 20, 0);
            }
            else if (!testCellFlag(cell, 1) && (cursorMode != 0 || selectedCell != cell) && cursorY * 8 + cursorX != cell)
            {
                if (cursorY * 8 + cursorX == cell)
                    drawFrame(75, cellX, cellY, 20, 0);
                else
                    drawFrame(79, cellX, cellY, 20, 0);
            }
            else
            {
                drawFrame(75, cellX, cellY, 20, 0);
            }
        }
        int dropOffset = 0;
        // During phase 0 the gems start 7 rows higher and drop linearly until dropTimer reaches
        // 1000; with cellSize 21 and dropTimer 500 the offset is 147-73=74.
        if (phase == 0)
            dropOffset = 7 * cellSize - 7 * cellSize * (dropTimer < 1000 ? dropTimer : 1000) / 1000;
        for (int column = 0; column < 8; column++)
        {
            int fall = 0;
            // Rows are drawn bottom-up, so once an empty, unblocked cell sets fall, every cell
            // above it in the column is drawn fallOffset lower.
            for (int row = 7; row > -1; row--)
            {
                int index = row * 8 + column;
                int y = boardY + 1 + row * cellSize + fall;
                // cells taking part in a running swap are drawn separately below
                int draw = 0;
                // The two cells of a running swap are skipped here and drawn with their offsets
                // after the loop; in cursorMode 1, or with no swapDelta, every cell is drawn.
                if (cursorMode == 1 || selectedCell != index && index != selectedCell + swapDelta || swapDelta == 0)
                    draw = 1;
                if (cells[index] > -1)
                {
                    if (draw != 0)
                    {
                        int image = 68 + cells[index];
                        int x = boardX + 1 + column * cellSize;
                        // A cell with flag 0 shakes, driven by two sine indices that wrap at
                        // different periods, and only while actionQueue[0] is -1.
                        if (testCellFlag(index, 0) && actionQueue[0] == -1)
                        {
                            x += (sine[gameTime & 0xff] >> 12) - 1;
                            y += (sine[gameTime & 0x7f] >> 12) - 1;
                        }
                        drawFrame(image, x, y - dropOffset, 20, 0);
                    }
                }
                else if (!testCellFlag(index, 2) && !testCellFlag(index, 3))
                {
                    if (!testCellFlag(index, 4) && !testCellFlag(index, 5))
                        fall = fallOffset;
                    else if (draw != 0)
                    {
                        // Image 88 is centred in a 21-pixel slot; the shift binds after the
                        // subtraction, so a 15-pixel frame is offset by 3.
                        int x = boardX + (21 - getFrameWidth(88) >> 1) + column * cellSize;
                        if (testCellFlag(index, 5) && actionQueue[0] == -1)
                        {
                            x += (sine[gameTime & 0xff] >> 12) - 1;
                            y += (sine[gameTime & 0x7f] >> 12) - 1;
                        }
                        drawFrame(88, x, y, 20, 0);
                    }
                }
                else if (draw != 0)
                {
                    int image = 80 + blockStyle;
                    int x = boardX + (21 - getFrameWidth(image) >> 1) + column * cellSize;
                    if (testCellFlag(index, 3) && actionQueue[0] == -1)
                    {
                        x += (sine[gameTime & 0xff] >> 12) - 1;
                        y += (sine[gameTime & 0x7f] >> 12) - 1;
                    }
                    drawFrame(image, x, y, 20, 0);
                }
                // The incoming gem is clipped to the top row, so the part still above the board is
                // hidden; the expanded clip is set again afterwards.
                if (fall > 0 && row == 0)
                {
                    setClipRect(boardX, boardY, cellSize * 8, cellSize);
                    drawFrame(68 + nextRow[column], boardX + 1 + column * cellSize, boardY + 1 - cellSize + fall, 20, 0);
                    setClipRect(boardX - (cellSize >> 2), boardY - (cellSize >> 2), cellSize * 8 + (cellSize >> 1), cellSize * 8 + (cellSize >> 1));
                }
            }
        }
        // The two swapped pieces are drawn moving towards each other: the partner is shifted back
        // by the swap offset and the selected piece forward by it.
        if (swapDelta != 0 && !swapLocked && selectedCell > -1)
        {
            int targetImage;
            if (isCellFree(selectedCell + swapDelta))
                targetImage = 68 + cells[selectedCell + swapDelta];
            else if (testCellFlag(selectedCell + swapDelta, 2))
                targetImage = 80 + blockStyle;
            else
                targetImage = 88;
            int sourceImage;
            if (isCellFree(selectedCell))
                sourceImage = 68 + cells[selectedCell];
            else if (testCellFlag(selectedCell, 2))
                sourceImage = 80 + blockStyle;
            else
                sourceImage = 88;
            drawFrame(targetImage, boardX + 1 + (selectedCell + swapDelta) % 8 * cellSize - swapOffsetX, boardY + 1 + (selectedCell + swapDelta) / 8 * cellSize - swapOffsetY, 20, 0);
            drawFrame(sourceImage, boardX + 1 + selectedCell % 8 * cellSize + swapOffsetX, boardY + 1 + selectedCell / 8 * cellSize + swapOffsetY, 20, 0);
        }
        else if (hintDirection != 0)
        {
            // Only the first cell with flag 1 gets arrows, because the break after the switch ends
            // the loop.
            for (byte cell = 0; cell < cells.length; cell++)
            {
                if (testCellFlag(cell, 1))
                {
                    int cellX = boardX + cell % 8 * cellSize;
                    int cellY = boardY + cell / 8 * cellSize;
                    switch (hintDirection)
                    {
                        // A vertical hint shows two arrows side by side at the cell's bottom edge,
                        // bobbing in opposite directions; a horizontal hint uses two arrows
                        // stacked at its right edge.
                        case -8:
                        case 8:
                        {
                            int arrowX = cellX + (cellSize - 20 >> 1);
                            drawFrame(93, arrowX, cellY + cellSize - 6 + wobble, 20, 0);
                            arrowX += 10;
                            drawFrame(94, arrowX, cellY + cellSize - 6 - wobble, 20, 0);
                            break;
                        }
                        case -1:
                        case 1:
                        {
                            int arrowY = cellY + (cellSize - 24 >> 1);
                            drawFrame(95, cellX + cellSize - 5 + wobble, arrowY, 20, 0);
                            arrowY += 10;
                            drawFrame(96, cellX + cellSize - 5 - wobble, arrowY, 20, 0);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
            }
        }
        // The cursor is drawn only when input is live and the phase allows it: phases 3 to 5 hide
        // it, and difficulty 4 hides it unless demoUnlocked is set.
        if (cursorMode == 0 && (difficulty != 4 || demoUnlocked) && phase != 3 && phase != 4 && phase != 5 && inputEnabled)
        {
            int frame = 1;
            // With no selection, or with an action queued, the cursor uses the still image 91 and
            // no wobble.
            if (selectedCell == -1 || actionQueue[0] > -1)
            {
                wobble = 0;
                frame = 0;
            }
            drawFrame(91 + frame, boardX + cursorX * cellSize + cellSize - wobble + 1, boardY + cursorY * cellSize + wobble - 1, 24, 1);
            drawFrame(91 + frame, boardX + cursorX * cellSize + wobble - 1, boardY + cursorY * cellSize + wobble - 1, 20, 0);
            drawFrame(91 + frame, boardX + cursorX * cellSize + cellSize - wobble + 1, boardY + cursorY * cellSize + cellSize - wobble + 1, 40, 2);
            drawFrame(91 + frame, boardX + cursorX * cellSize + wobble - 1, boardY + cursorY * cellSize + cellSize - wobble + 1, 36, 3);
        }
        // The clip is reset first, so flying gems can leave the board area.
        setClipRect(0, 0, screenWidth, screenHeight);
        // gems flying from the board towards their counters
        for (byte cell = 0; cell < cells.length; cell++)
        {
            if (flyingGems[cell] > -1)
            {
                int startX = boardX + 1 + cell % 8 * cellSize;
                int startY = boardY + 1 + cell / 8 * cellSize;
                // Linear step from the cell to its counter; at cellProgress 250 the gem is halfway
                // along.
                int x = startX + (counterPositions[flyTargets[cell]] - startX) * cellProgress[cell] / 500;
                int y = startY + (counterPositions[flyTargets[cell] + 1] - startY) * cellProgress[cell] / 500;
                drawFrame(68 + flyingGems[cell], x, y, 20, 0);
            }
        }
    }

    /**
     * Anchor 3 equals HCENTER|VCENTER and 17 equals TOP|HCENTER in MIDP Graphics, so the HUD icons
     * are centred on hudIconX.
     */
    private static void drawHud()
    {
        if (levelIndex > 0 || difficulty == 1)
        {
            drawFrame(114, hudIconX, itemIconY, 3, 0);
            if (itemCount > 0)
                drawFrame(101, hudIconX, itemIconY, 3, 0);
            drawText(3, "" + itemCount, hudIconX, itemIconY, 20);
        }
        if (firstPowerVisible)
        {
            drawFrame(107, hudIconX, firstPowerY, 3, 0);
            // Below full charge, the clip keeps only the bottom fill pixels of a 32-pixel meter,
            // so the frame drawn next shows partly; charge 30 of cost 120 gives 8 pixels. The cost
            // must be above 0 whenever the icon is visible.
            if (firstPowerCharge < firstPowerCost)
            {
                int fill = 32 * firstPowerCharge / firstPowerCost;
                setClipRect(hudIconX - 12, firstPowerY + 16 - fill, 25, fill);
            }
            else
                drawFrame(103 + powerFrame, hudIconX, firstPowerY, 3, 0);
            drawFrame(102, hudIconX, firstPowerY, 3, 0);
            if (firstPowerCharge >= firstPowerCost)
            {
                // A ready power gets a bobbing marker beside it.
                int bob = sine[gameTime & 0x1ff] * 2 >> 13;
                drawFrame(125, hudIconX + 12, firstPowerY + bob, 24, 0);
            }
            setClipRect(0, 0, screenWidth, screenHeight);
        }
        if (secondPowerVisible)
        {
            drawFrame(113, hudIconX, secondPowerY, 3, 0);
            if (secondPowerCharge < secondPowerCost)
            {
                int fill = 36 * secondPowerCharge / secondPowerCost;
                setClipRect(hudIconX - 10, secondPowerY + 18 - fill, 21, fill);
            }
            else
                drawFrame(109 + powerFrame, hudIconX, secondPowerY, 3, 0);
            drawFrame(108, hudIconX, secondPowerY, 3, 0);
            if (secondPowerCharge >= secondPowerCost)
            {
                // Adding gameTime>>4 runs this bob about 1/16 faster than the first power's, so
                // the two markers drift out of step.
                int bob = sine[gameTime + (gameTime >> 4) & 0x1ff] * 2 >> 13;
                drawFrame(125, hudIconX + 10, secondPowerY + bob, 24, 0);
            }
            setClipRect(0, 0, screenWidth, screenHeight);
        }
        // In cursorMode 1 a pointer marks the HUD slot chosen by selectedPower: 0 is the item slot
        // and 1 and 2 are the powers.
        if (cursorMode == 1)
        {
            switch (selectedPower)
            {
                case 0:
                    drawFrame(98, hudX + 28, itemIconY + 8, 3, 0);
                    break;
                case 1:
                    drawFrame(98, hudX + 28, firstPowerY + 16, 3, 0);
                    break;
                case 2:
                    drawFrame(98, hudX + 28, secondPowerY + 18, 3, 0);
                    break;
                default:
                    break;
            }
        }
        // Icons in flight are placed with getIconCoord: kinds 0 to 3, true for the x and false for
        // the y.
        if (flyingFirstPower > -1)
        {
            drawFrame(102, getIconCoord(0, true), getIconCoord(0, false), 3, 0);
        }
        if (flyingSecondPower > -1)
        {
            drawFrame(108, getIconCoord(1, true), getIconCoord(1, false), 3, 0);
        }
        if (flyingItem > -1)
        {
            drawFrame(101, getIconCoord(2, true), getIconCoord(2, false), 3, 0);
        }
        if (flyingBlock > -1)
        {
            drawFrame(88, getIconCoord(3, true), getIconCoord(3, false), 20, 0);
        }
        int barHeight = 8 * cellSize;
        int leftBarX = boardX + 8 * cellSize + 2;
        int rightBarX = leftBarX + 13;
        int filled = 0;
        int preview = 0;
        // Action 3 leaves the progress fill and preview at 0; once progress reaches progressMax
        // the bar is shown full.
        if (actionQueue[0] != 3)
        {
            if (progress < progressMax)
            {
                // Heights scale with barHeight; with barHeight 168, progressMax 1000, progress
                // 400, previewGain 200 and pendingGain 100, preview is 100 and filled is 84.
                preview = barHeight * (progress + previewGain) / progressMax;
                filled = barHeight * (progress + pendingGain) / progressMax;
            }
            else
                filled = barHeight;
        }
        int energyHeight;
        // Difficulty 4 shows an empty energy bar, and energyMax is never used as a divisor in that
        // case.
        if (difficulty == 4)
            energyHeight = 0;
        else
            energyHeight = barHeight * energy / energyMax;
        int spare = 0;
        // One clip, 28 pixels wide and starting 4 pixels above the board, covers both 13-pixel
        // bars and the 2-pixel gap, so segments that overrun are cut.
        setClipRect(leftBarX, boardY - 4, 28, barHeight + 4);
        drawBarSegment(0, leftBarX, boardY, 13, barHeight - filled);
        // The preview band sits above the fill, preview-filled pixels high; style 3 replaces style
        // 2 once progress passes progressTarget.
        drawBarSegment(4, leftBarX, preview > barHeight ? boardY : boardY + barHeight - preview, 13, preview - filled);
        if (progress > progressTarget)
            drawBarSegment(3, leftBarX, filled > barHeight ? boardY : boardY + barHeight - filled, 13, filled);
        else
            drawBarSegment(2, leftBarX, boardY + barHeight - filled, 13, filled);
        drawFrame(115, leftBarX, boardY, 36, 0);
        for (int y = 0; y < barHeight + 12; y += 12)
        {
            drawFrame(116, leftBarX, boardY + y, 20, 0);
        }
        if (difficulty == 0 || difficulty == 1)
        {
            // The target marker sits at the target's share of the bar, measured from the bottom,
            // and changes image once progress reaches the target.
            int marker = barHeight - barHeight * progressTarget / progressMax;
            if (progress < progressTarget)
                drawFrame(117, leftBarX + 2, boardY + marker, 20, 0);
            else
                drawFrame(118, leftBarX + 2, boardY + marker, 20, 0);
        }
        // Energy fills from the top down. Style 6 shows when energy is above energyMax; with
        // energyMax 800, energy above 700 blinks on warningBlink, in style 1 if the target is met
        // and style 6 if not.
        if (energy > energyMax)
            drawBarSegment(6, rightBarX, boardY, 13, energyHeight);
        else if (energy > energyMax - (energyMax >> 3) && warningBlink)
        {
            if (progress >= progressTarget)
                drawBarSegment(1, rightBarX, boardY, 13, energyHeight);
            else
                drawBarSegment(6, rightBarX, boardY, 13, energyHeight);
        }
        else
            drawBarSegment(0, rightBarX, boardY, 13, energyHeight);
        drawBarSegment(5, rightBarX, boardY + energyHeight, 13, barHeight - energyHeight);
        drawFrame(115, rightBarX, boardY, 36, 0);
        for (int y = 0; y < barHeight + 12; y += 12)
        {
            drawFrame(116, rightBarX, boardY + y, 20, 0);
        }
        setClipRect(0, 0, screenWidth, screenHeight);
        int iconY = boardY + barHeight - 6;
        drawFrame(120, rightBarX + 6, iconY, 17, 0);
        int targetX = leftBarX + 6;
        drawFrame(119, targetX, iconY, 17, 0);
        // particles travelling from the panels to the progress bar
        if (leftBurst > 0)
        {
            for (byte particle = 0; particle < 4; particle++)
            {
                int time;
                if ((time = leftBurst - 100 * particle) >= 0 && time <= 800)
                {
                    int x = (screenWidth >> 1) + 45 + (targetX - ((screenWidth >> 1) + 45)) * time / 800;
                    int y = screenHeight - 10 - 182 + 4 - 4 - 23 + 4 + (iconY - (screenHeight - 10 - 182 + 4 - 4 - 23 + 4)) * time / 800;
                    drawFrame(124, x + (sine[511 * time / 800] * 21 * 2 >> 14), y, 3, 0);
                }
            }
        }
        // Same path as the left burst, but starting 45 pixels left of centre and ending at the
        // same icon.
        if (rightBurst > 0)
        {
            for (byte particle = 0; particle < 4; particle++)
            {
                int time;
                if ((time = rightBurst - 100 * particle) >= 0 && time <= 800)
                {
                    int x = (screenWidth >> 1) - 45 + (targetX - ((screenWidth >> 1) - 45)) * time / 800;
                    int y = screenHeight - 10 - 182 + 4 - 4 - 23 + 4 + (iconY - (screenHeight - 10 - 182 + 4 - 4 - 23 + 4)) * time / 800;
                    drawFrame(124, x + (sine[511 * time / 800] * 21 * 2 >> 14), y, 3, 0);
                }
            }
        }
    }

    /**
     * Draws three stripes: the full width in colour 0, the part from the first quarter to the
     * right edge in colour 1, and a quarter-wide stripe from the middle in colour 2; width 13
     * gives stripes at offsets 0, 3 and 6, widths 13, 10 and 3.
     */
    private static void drawBarSegment(int segColour, int x, int y, int w, int h)
    {
        int quarter = w >> 2;
        graphics.setColor(barColors[segColour * 3]);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(barColors[segColour * 3 + 1]);
        graphics.fillRect(x + quarter, y, w - quarter, h);
        graphics.setColor(barColors[segColour * 3 + 2]);
        graphics.fillRect(x + w / 2, y, quarter, h);
    }

    /**
     * cellSize must be set before this runs, since hudHeight depends on it.
     */
    private static void layoutScreen()
    {
        hudX = 0;
        hudWidth = screenWidth;
        hudHeight = 84 + cellSize * 8;
        hudY = screenHeight - 1 - getFontHeight(1024) - hudHeight;
        hudIconX = hudX + 14;
        // With a screen 240 wide the board starts at x 33; boardY puts the board's top 188 pixels
        // above the bottom edge.
        boardX = 32 + (screenWidth - 62 - 176) / 2;
        boardY = screenHeight - 10 - 182 + 4;
        // The HUD icons hang at fixed offsets below boardY: the item at 8, the first power at 75
        // and the second at 146.
        itemIconY = boardY + 8;
        firstPowerY = boardY + 91 - 16;
        secondPowerY = boardY + 182 - 36;
    }

    private static void updateOrientation()
    {
        if (screenWidth > screenHeight)
        {
            landscape = true;
        }
        else
        {
            landscape = false;
        }
        resized = false;
        layoutScreen();
        loadImages();
        // The condition reduces to inGame and shown, so a game that is not showing is not
        // refreshed.
        if (inGame && (shown || !inGame))
        {
            refreshGame();
        }
        // Set last, so the flag is raised only after layout and images are in place.
        layoutReady = true;
    }

    private static void showLevelEnd(byte rank, boolean won)
    {
        // difficulty doubles as the screen state here, and 3 selects the level-end dialog.
        difficulty = 3;
        menuIndex = 0;
        resultRank = rank;
        levelWon = won;
        // The dialog is 240 by 260 and centred; on a 240 by 320 screen it sits at (0, 30).
        dialogX = screenWidth - 240 >> 1;
        dialogY = screenHeight - 260 >> 1;
        dropTimer = 0;
        // Level 0 always plays sound 15, since 0%5 is 0; other levels play it only on a win at a
        // multiple of 5.
        if (levelIndex == 0 && !won || won && levelIndex % 5 == 0)
        {
            playSound(15);
        }
        clearInput();
        // The rank badge shows only for a win on a level other than 0 with the progress bar full;
        // resultRank must be at least 1, and rank 1 reads the first pair.
        if (won && levelIndex != 0 && progress >= progressMax)
        {
            // the last 50 entries hold the rank icon positions
            byte first = (byte) (iconPositions.length - 50);
            addEffect(3, 7, dialogX + iconPositions[first + (resultRank - 1) * 2], dialogY + iconPositions[first + (resultRank - 1) * 2 + 1], 27, 27, 0);
        }
        if (achievementPending)
        {
            achievementTime = gameTime + 3000;
            // The achievement badge goes near the dialog's top-right corner, 43 pixels in from the
            // right edge; clearing the flag keeps it from repeating at the next level end.
            addEffect(5, 7, dialogX + 240 - 39 - 4, dialogY + 37 + 2, 27, 27, 0);
            achievementPending = false;
        }
        needsRepaint = true;
    }
}
