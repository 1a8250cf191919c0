/*
 * Draws each frame of a MIDP game canvas through the static `graphics` object and the helpers
 * `drawFrame`, `drawText` and `setClipRect`. All of its state sits in public static fields shared
 * with the rest of the program. `renderFrame` checks an end-message flag, then `difficulty`, then
 * `phase`, to pick one screen. The gameplay screen is built back to front: backdrop, the two side
 * slots, board, HUD, countdown banner, overlays and soft keys. Several draw methods also advance
 * animation counters (`bonusAmount`, `bonusRate`, `bonusAccum`, `penalty`) by `frameDelta`, so
 * each call moves an animation one step. Every clipped section resets the clip to the full screen
 * before returning, so later drawing is not cut off.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
        extends GameCanvas
        implements Runnable {

    /**
     * Inner margin of a window box: the fill spans `w - 38` pixels, edge tiles start this far from
     * each side, and panel text is offset by it on both axes.
     */
    private static final int BOX_GAP = 19;
    /**
     * Horizontal step between top and bottom edge tiles in `drawWindowBox`.
     */
    private static final int BOX_TILE = 43;

    /**
     * Both constants feed the horizon line H = screenHeight - 10 - 182 + 4 - 4 - 23 - 22, which is
     * screenHeight - 237; with a 320-pixel screen H is 83.
     */
    private static final int SKY_TILE_W = 182;
    private static final int SKY_BOTTOM_H = 10;

    public static short[][] palettes;
    public static boolean dataLoaded = false;
    public static int[] codeTable = new int[299];
    public static int[] valueTable;
    public static int soundPriority = 0;
    public static int maxPercent = 100;
    public static int screenWidth;
    public static int screenHeight;
    public static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int drawState;
    public static int selectedIndex = -1;
    public static int smoothTime;
    public static int gameTime;
    public static int timeDelta;
    public static boolean blink;
    /**
     * Indices 57 to 60 hold the four countdown banner texts chosen in `renderFrame`.
     */
    public static String[] labels = new String[92];
    public static Graphics graphics;
    public static boolean repaintAll;
    public static int levelCount;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int ammo;
    public static int cursorCol2;
    public static int bossFrame;
    public static int boxStyle;
    public static int bossHealth;
    public static int armorCount;
    public static int hudX;
    public static int hudY;
    public static int difficulty;
    public static byte currentLevel;
    public static int cash;
    public static int level;
    public static int stepCount;
    public static boolean endMessageShown;
    /**
     * Time value at which the panel slide-in in `drawPanel` ends; it is compared against
     * `gameTime`.
     */
    public static int bulletCount;
    public static int panelX;
    public static int animFrame;
    public static int phase;
    public static int frameDelta;
    /**
     * Indexed with masks 511, 255 and 127, so it needs at least 512 entries.
     */
    public static short[] sineTable;
    /**
     * The banner over the board is drawn only while this is between 1 and 1999 and `difficulty` is
     * not 4.
     */
    public static short countdownTicks;
    /**
     * Values 1 and 2 both draw the window panel over the game screen; only 1 also switches the
     * soft-key row to `drawSoftKeys(22, -1)`.
     */
    public static byte busyFlag;
    public static boolean canFire;
    public static boolean canFireAlt;
    public static int currentPage;
    /**
     * Fixed point with 12 fraction bits; `updateScroll` lowers it and `drawSkyBackground` uses
     * `baseScore >> 12` as the text's y.
     */
    public static int baseScore;
    public static byte itemSlotCount;
    /**
     * Holds two halves of `itemSlotCount` codes each: the first half for side 0 and the second for
     * side 1, where -1 ends a stack.
     */
    public static byte[] dropOrder;
    public static int tileSize;
    public static int currentScore;
    public static short goalLow;
    public static short goalHigh;
    /**
     * Slide progress of the side-0 slider, kept in 0..1000; `penalty` plays the same role for side
     * 1.
     */
    public static int bonusAccum;
    public static int penalty;
    /**
     * Read as triples of (band, height above the horizon, frame id).
     */
    public static int[] eventTable;
    /**
     * `bonusAmount` and `bonusRate` are the values shown by the counting rows in `drawMenuButton`,
     * which raise them toward their targets.
     */
    public static int bonusAmount;
    public static int bonusRate;
    /**
     * Five values per side, at base 0 and base 5: [base] item type (-1 means empty), [2+base]
     * progress in thousandths, [3+base] state, and [4+base] a mask with bits 1 and 2.
     */
    public static int[] counterValues;
    public static int chestIndex;
    public static int dropY;
    public static short offsetA;
    public static short offsetB;
    public static short lineHeight;
    public static boolean altLeftFlag;
    public static boolean altRightFlag;
    public static int animStepB;
    public static int animStepC;

    /**
     * Draws one row of a scrolling box at (x, y), where `kind` chooses a counting money value
     * (1-4) or a fixed or animated frame (5-9). `rowH` is the row height used for the visibility
     * test; it defaults to the height of font 0.
     */
    private static void drawMenuButton(int kind, int x, int y) {
        int rowH = fontHeight(0);
        if (kind == 5) {
            rowH = 16;
        }

        if (kind == 6) {
            rowH = 36;
        }

        if (kind == 7) {
            rowH = 32;
        }
        if (kind == 8) {
            rowH = 20;
        }
        if (kind == 9) {
            rowH = 20;
        }

        // only drawn while inside the visible part of the box
        if (y + rowH < boxY + BOX_GAP) {
        } else if (y + rowH > boxY + boxHeight - BOX_GAP) {
        } else {
            // The clip starts below the top inset, so rows scrolled upward are cut at the box's
            // inner top edge.
            setClipRect(boxX, boxY + BOX_GAP, boxWidth, boxHeight - BOX_GAP);
            switch (kind) {
                case 1:
                    // Counts up toward `goalLow`. Targets below 1000 rise by `frameDelta` per
                    // call; larger ones rise by target*frameDelta/1000, so they finish in about
                    // 1000 units of `frameDelta` whatever their size. For example, `goalLow` 5000
                    // with `frameDelta` 50 rises by 250 per call and is reached after 20 calls;
                    // the clamp below stops any overshoot.
                    if (bonusAmount < goalLow) {
                        bonusAmount +=
                                goalLow < 1000 ? frameDelta : (goalLow * frameDelta) / 1000;
                    }
                    if (bonusAmount > goalLow) {
                        bonusAmount = goalLow;
                    }
                    drawText(0, "$" + bonusAmount, x, y, 20);
                    break;
                case 2:
                    // Starts only once row 1 has finished (`bonusAmount` equals `goalLow`), so the
                    // two rows count up one after the other.
                    if (bonusAmount == goalLow && bonusRate < goalHigh) {
                        bonusRate +=
                                goalHigh < 1000 ? frameDelta : (goalHigh * frameDelta) / 1000;
                    }
                    if (bonusRate > goalHigh) {
                        bonusRate = goalHigh;
                    }
                    drawText(0, "$" + bonusRate, x, y, 20);
                    break;
                case 3:
                    // Cases 3 and 4 use the same counters as cases 1 and 2, with `currentScore`
                    // and `cash` as the targets.
                    if (bonusAmount < currentScore) {
                        bonusAmount +=
                                currentScore < 1000 ? frameDelta
                                        : (currentScore * frameDelta) / 1000;
                    }
                    if (bonusAmount > currentScore) {
                        bonusAmount = currentScore;
                    }
                    drawText(0, "$" + bonusAmount, x, y, 20);
                    break;
                case 4:
                    if (bonusRate < cash) {
                        bonusRate += cash < 1000 ? frameDelta : (cash * frameDelta) / 1000;
                    }
                    if (bonusRate > cash) {
                        bonusRate = cash;
                    }
                    drawText(0, "$" + bonusRate, x, y, 20);
                    break;
                case 5:
                    drawFrame(101, x, y, 20, 0);
                    break;
                case 6:
                    drawFrame(108, x, y, 20, 0);
                    break;
                case 7:
                    drawFrame(102, x, y, 20, 0);
                    break;
                case 8:
                    drawFrame(88, x, y, 20, 0);
                    break;
                case 9:
                    // Cycles through frames 80 to 87, moving to the next one every 128 units of
                    // `smoothTime`.
                    drawFrame(80 + (smoothTime >> 7) % 8, x + 9, y, 17, 0);
                    break;
                default:
                    break;
            }
            // Restores the full-screen clip so later drawing is not cut to the box.
            setClipRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Code 200 makes `page` the current page, stops all sounds first when the page changes, and
     * plays with last argument 0. Any other code plays with last argument 1 and leaves
     * `currentPage` unchanged.
     */
    private static void showPage(int page, int code) {
        if (code == 200) {
            if (page != currentPage) {
                stopAllSounds();
            }
            currentPage = page;
            playSound(currentPage, code, 0);
        } else {
            playSound(page, code, 1);
        }
    }

    /**
     * Scrolls `baseScore` upward by 80*timeDelta per call. Once its integer part is above the box
     * top by more than `boxHeight`, it wraps to the bottom of the screen. The test runs before the
     * subtraction, so the value can pass -boxHeight by one step before it wraps.
     */
    private static void updateScroll() {
        if ((baseScore >> 12) < (-boxHeight)) {
            baseScore = screenHeight << 12;
        }
        baseScore -= 80 * timeDelta;
    }

    private static void drawSkyBackground() {
        graphics.setColor(4115711);
        // Fills the sky above the bottom band of 182 + 25 pixels.
        graphics.fillRect(0, 0, screenWidth, screenHeight - SKY_TILE_W - 25);

        // Tiles frame 188 every 240 pixels outward from the centre, in both directions. With width
        // 240 only the centre tile is drawn; with width 320 tiles land at 160, 400 and -80.
        for (short step = 0; (step * 240) < screenWidth; step++) {
            if (step == 0) {
                drawFrame(188, screenWidth >> 1, screenHeight, 33, 0);
            } else {
                drawFrame(188, (screenWidth >> 1) + (step * 240), screenHeight, 33, 0);
                drawFrame(188, (screenWidth >> 1) - (step * 240), screenHeight, 33, 0);
            }
        }
        graphics.setColor(16777215);
        drawState = 0;
        // Text scrolled by `updateScroll`, drawn 19 pixels from the left.
        drawText(boxStyle, BOX_GAP, baseScore >> 12, bossHealth);
    }

    /**
     * Draws one whole frame. The end message comes first, then the map (difficulty 3), the menu
     * (difficulty 2), the sky screen (phase 6), and otherwise the game screen. Each branch except
     * the end message clears `repaintAll`.
     */
    private static void renderFrame() {
        if (endMessageShown) {
            graphics.setColor(4115711);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            drawText(boxStyle, ammo, cursorCol2, bossHealth);
            drawSoftKeys(-1, 86);
            return;
        }

        if (difficulty == 3) {
            drawMap();
            if (busyFlag == 1) drawPanelFrame();
            repaintAll = false;
        } else if (difficulty == 2) {
            drawMenu();
            if (busyFlag == 1) drawPanelFrame();
            repaintAll = false;
        } else if (phase == 6) {
            drawSkyBackground();
            drawSoftKeys(22, -1);
            repaintAll = false;
        } else {
            drawBackdrop();
            drawSlots();
            drawBoard();
            drawHud();

            // Countdown banner over the board, shown only while the tick count is between 1 and
            // 1999.
            if (difficulty != 4 && countdownTicks > 0 && countdownTicks < 2000) {
                graphics.setColor(16777215);
                drawState = 0;

                // Integer division runs left to right, so y1 = half - ticks*half/4000. With height
                // 320 (half 160), ticks 1999 gives y 81 and ticks 1000 gives 120, so the text
                // sinks toward the centre as the ticks fall.
                int y1 = (screenHeight >> 1) - countdownTicks * (screenHeight >> 1) / 2 / 2000;
                // Horizontal wobble around the centre. If the table's entries reach 16384 in
                // magnitude, the swing is at most `screenWidth/16`.
                int x1 = (screenWidth >> 1)
                        + ((sineTable[(gameTime >> 2) & 511] * (screenWidth >> 4)) >> 14);
                // Difficulty 0 picks label 58 or 57 and other modes pick 59 or 60, depending on
                // whether `currentScore` has reached `goalHigh`. Label 58 uses y2, which runs the
                // reverse way, rising from the centre toward the upper quarter.
                if (difficulty == 0) {
                    if (currentScore >= goalHigh) {
                        int y2 = (screenHeight >> 1)
                                - (2000 - countdownTicks) * (screenHeight >> 1) / 2 / 2000;
                        drawText(1024, labels[58], x1, y2, 33);
                    } else {
                        drawText(1024, labels[57], x1, y1, 33);
                    }
                } else if (currentScore >= goalHigh) {
                    drawText(1024, labels[59], x1, y1, 33);
                } else {
                    drawText(1024, labels[60], x1, y1, 33);
                }
            }
            drawParticles();
            drawEventIcon();
            // Panel is drawn after particles and the event icon, so it covers them, and before the
            // fade.
            if (busyFlag == 1) {
                drawPanelFrame();
            } else if (busyFlag == 2) {
                drawPanelFrame();
            }
            drawFade();

            if (busyFlag == 1) {
                drawSoftKeys(22, -1);
            } else {
                drawFrame(0, screenWidth, screenHeight, 40, 0);
                // Frame 0 is drawn at the bottom-right; a second copy at the bottom-left (last
                // argument 2) appears only if one of these conditions holds.
                if (difficulty == 1 || currentLevel > 0 || canFireAlt || canFire) {
                    drawFrame(0, 0, screenHeight, 36, 2);
                }
                drawSoftKeys(-1, -1);
            }
            repaintAll = false;
        }
    }

    private static void drawPanelFrame() {
        drawPanel(boxX, boxY, boxWidth, boxHeight, true);
    }

    /**
     * Draws a window box and, when asked, the panel text and scroll arrows.
     */
    private static void drawPanel(int x, int y, int w, int ht, boolean withText) {
        // slides the panel in from above
        if (gameTime < bulletCount) {
            // Slide-in offset. With y 50, ht 150 and 200 time units left, the shift is 200, so y
            // becomes -150 and the box's bottom sits at the top edge. With 100 left, y is -50;
            // when `gameTime` reaches `bulletCount`, the box is in place.
            y -= ((bulletCount - gameTime) * (y + ht)) / 200;
        }
        drawWindowBox(x, y, w, ht);

        if (withText) {
            graphics.setColor(16777215);
            drawState = 0;
            drawText(boxStyle, x + BOX_GAP, y + BOX_GAP, bossHealth);
            // `bossHealth` acts as a page index in 0..levelCount-1. The left arrow shows unless it
            // is at 0, and the right arrow shows unless it is at the last page.
            if (blink) {
                boolean left = bossHealth > 0;
                boolean right = bossHealth < levelCount - 1;
                drawScrollArrows(left, right);
            }
        }
    }

    private static void drawFrameBorder(int x, int y, int w, int ht) {
        // Clips out the 10-pixel corners so the 6-pixel edge tiles don't overrun them; the corner
        // frames are drawn last on top.
        setClipRect(x + 10, y, w - 20, ht);
        for (int t = x + 10; t < (x + w) - 10; t += 6) {
            drawFrame(67, t, y, 20, 0);
            drawFrame(67, t, y + ht, 36, 5);
        }
        setClipRect(0, 0, screenWidth, screenHeight);

        setClipRect(x, y + 10, w, ht - 20);
        for (int t = y + 10; t < (y + ht) - 10; t += 6) {
            drawFrame(67, x, t, 20, 6);
            drawFrame(67, x + w, t, 24, 1);
        }
        setClipRect(0, 0, screenWidth, screenHeight);
        // Frame 66 is reused at all four corners with a different last argument (0, 4, 5, 2) for
        // each.
        drawFrame(66, x, y, 20, 0);
        drawFrame(66, x + w, y, 24, 4);
        drawFrame(66, x, y + ht, 36, 5);
        drawFrame(66, x + w, y + ht, 40, 2);
    }

    private static void drawWindowBox(int x, int y, int w, int ht) {
        graphics.setColor(1139770);
        // The fill leaves the 19-pixel side columns open for the side tiles.
        graphics.fillRect(x + BOX_GAP, y, w - (BOX_GAP * 2), ht);

        // The clip keeps the last 43-pixel top and bottom tile from spilling into the corners.
        setClipRect(x + BOX_GAP, y, w - (BOX_GAP * 2), ht);
        for (int t = x + BOX_GAP; t < (x + w) - BOX_GAP; t += BOX_TILE) {
            drawFrame(6, t, y, 20, 0);
            drawFrame(6, t, y + ht, 36, 5);
        }
        setClipRect(0, 0, screenWidth, screenHeight);
        setClipRect(x, y, w, ht);
        // Side tiles start 26 pixels below the top and repeat every 60 pixels, stopping 26 pixels
        // above the bottom.
        for (int t = y + 26; t < (y + ht) - 26; t += 60) {
            drawFrame(5, x, t, 20, 0);
            drawFrame(5, x + w, t, 24, 4);
        }
        setClipRect(0, 0, screenWidth, screenHeight);
        // Frame 4 serves all four corners with last arguments 0, 4, 5 and 2.
        drawFrame(4, x, y, 20, 0);
        drawFrame(4, x + w, y, 24, 4);
        drawFrame(4, x, y + ht, 36, 5);
        drawFrame(4, x + w, y + ht, 40, 2);
    }

    /**
     * Draws the level scenery around the horizon H = screenHeight - 237: a strip of frames at H,
     * sky fill above it, event frames, a darkening checkered floor below H, then decor rows and
     * columns.
     */
    private static void drawBackdrop() {
        int[] colorsA = {
            15517298, 15649654, 13355979, 14869218, 15985869, -1, 10273495, 10733274, 14408668,
            -1
        };
        int[] bandColors = {
            16765096, 13814772, 16762698, 50122, 399410
        };
        // Five levels share one band. Only 5 band colours and 10 floor colours exist, so
        // `currentLevel` must stay in 0..24.
        int band = currentLevel / 5;
        int frameId = 150 + band;
        // Frames are placed side by side using the frame's own width, bottom-aligned on H.
        for (int x = 0; x < screenWidth; x += getFrameWidth(frameId)) {
            drawFrame(
                    frameId,
                    x,
                    ((((screenHeight - SKY_BOTTOM_H) - SKY_TILE_W) + 4) - 4) - 23 - 22,
                    36,
                    0);
        }

        int skyH;
        // Sky is filled only when the strip's top edge is still on screen (skyH >= 0).
        if ((skyH =
                        ((((screenHeight - SKY_BOTTOM_H) - SKY_TILE_W) + 4) - 4)
                                - 23
                                - 22
                                - getFrameHeight(frameId))
                >= 0) {
            graphics.setColor(bandColors[band]);
            graphics.fillRect(0, 0, screenWidth, skyH);
        }
        // Draws each triple whose band matches. The last argument flips on ((k/2)&1): k=0 gives
        // 36, k=3 and k=6 give 40, and k=9 gives 36.
        for (int k = 0; k < eventTable.length; k += 3) {
            if (band == eventTable[k]) {
                drawFrame(
                        eventTable[k + 2],
                        screenWidth >> 1,
                        ((((screenHeight - SKY_BOTTOM_H) - SKY_TILE_W) + 4) - 4)
                                - 23
                                - 22
                                - eventTable[k + 1],
                        ((k / 2) & 1) == 1 ? 40 : 36,
                        0);
            }
        }
        // Two floor colours per band, taken from entries 2*band and 2*band+1.
        int c1 = colorsA[band << 1];
        int c2 = colorsA[(band << 1) + 1];
        // Cells are half a tile wide, so `tileSize` must be at least 2 or the loops never advance.
        int half = tileSize >> 1;
        int spare = 0;
        int toggle = 1;
        // checkered floor, darkening row by row
        for (int row =
                        ((((screenHeight - SKY_BOTTOM_H) - SKY_TILE_W) + 4) - 4) - 23 - 22;
                row <= screenHeight;
                row += half) {
            // `toggle` starts at 1, so the first row starts at parity 0 with `c2`, and each row
            // starts on the opposite colour.
            int parity = toggle ^= 1;
            for (int col = 0; col < screenWidth; col += half) {
                if (parity != 0) {
                    graphics.setColor(c1);
                } else {
                    graphics.setColor(c2);
                }
                graphics.fillRect(col, row, half, half);
                parity ^= 1;
            }
            // Each row darkens `c1` by 4 per channel and `c2` by 3, clamped at 0; a channel at 10
            // becomes 6, 2, then 0. A -1 entry passes the masks as 255 per channel, so it starts
            // white and darkens.
            int r1 = ((c1 & 16711680) >> 16) - 4;
            int g1 = ((c1 & 65280) >> 8) - 4;
            int b1 = (c1 & 255) - 4;
            if (r1 < 0) {
                r1 = 0;
            }
            if (g1 < 0) {
                g1 = 0;
            }
            if (b1 < 0) {
                b1 = 0;
            }
            c1 = (r1 << 16) + (g1 << 8) + b1;
            int r2 = ((c2 & 16711680) >> 16) - 3;
            int g2 = ((c2 & 65280) >> 8) - 3;
            int b2 = (c2 & 255) - 3;
            if (r2 < 0) {
                r2 = 0;
            }
            if (g2 < 0) {
                g2 = 0;
            }
            if (b2 < 0) {
                b2 = 0;
            }
            c2 = (r2 << 16) + (g2 << 8) + b2;
        }

        // Two frames at a quarter and three quarters of the width, such as x 60 and 180 for width
        // 240.
        for (int x = screenWidth / 4; x < screenWidth; x += screenWidth >> 1) {
            drawFrame(
                    155,
                    x,
                    ((((screenHeight - SKY_BOTTOM_H) - SKY_TILE_W) + 4) - 4)
                            - 23
                            - 22
                            + 25,
                    33,
                    0);
        }
        int iconA = 145 + band;
        int iconB = 140 + band;
        int iconC = 135 + band;

        // A row of band frames starts at x 58 every 39 pixels at H + 22, with a column of band
        // frames at x 0 from H + 103 every 37 pixels; frames 135-149 cover the five bands.
        for (int x = 58; x < screenWidth; x += 39) {
            drawFrame(
                    iconA,
                    x,
                    (((screenHeight - SKY_BOTTOM_H) - SKY_TILE_W) + 4) - 4 - 23,
                    20,
                    0);
        }
        for (int y = (((screenHeight - SKY_BOTTOM_H) - SKY_TILE_W) + 4) - 4 - 23 + 81;
                y < screenHeight;
                y += 37) {
            drawFrame(iconB, 0, y, 20, 0);
        }
        drawFrame(iconC, 0, (((screenHeight - SKY_BOTTOM_H) - SKY_TILE_W) + 4) - 4 - 23, 20, 0);
    }

    /**
     * Draws both side slots in layer order: the two items, then each side's marker and slider
     * stack, then both item panels on top. Side 0 reads `counterValues` at base 0 with
     * `chestIndex` as its count; side 1 reads base 5 with `dropY`.
     */
    private static void drawSlots() {
        int spriteA = -1;
        int spriteB = -1;
        int countA = -1;
        int countB = -1;
        byte penA = 0;
        byte penB = 0;

        for (byte side = 0; side < 2; side++) {
            byte base = (byte) (side * 5);
            int sprite = -1;
            int count = side == 0 ? chestIndex : dropY;
            byte pen = 0;
            // Default sprite is 161 + 3*type, with types 3 and 4 mapped to 170 and 174.
            if (counterValues[base] > -1) {
                sprite = 161 + counterValues[base] * 3;
                if (counterValues[base] == 3) {
                    sprite = 170;
                } else if (counterValues[base] == 4) {
                    sprite = 174;
                }
                // State 3 picks the last frame of the type's set.
                if (counterValues[3 + base] == 3) {
                    if (counterValues[base] == 3) {
                        sprite = 173;
                    } else if (counterValues[base] == 4) {
                        sprite = 177;
                    } else {
                        sprite = 163 + counterValues[base] * 3;
                    }
                } else if (counterValues[3 + base] == 2) {
                    if (counterValues[base] == 3) {
                        sprite = 181;
                    } else if (counterValues[base] == 4) {
                        sprite = 182;
                    } else {
                        sprite = 178 + counterValues[base] * 3;
                    }
                } else if (counterValues[3 + base] != 4 && counterValues[3 + base] != 5) {
                    if (count > 5) {
                        // Above 5 the pen width is `lineHeight`*count/100; with `lineHeight` 40
                        // and count 80 it is 32. The byte cast wraps results above 127.
                        pen = (byte) (lineHeight * count / 100);
                    }
                    if (counterValues[base] == 3) {
                        if (count > 90) {
                            sprite = 173;
                        } else if (count > 70) {
                            sprite = 172;
                        } else if (count > 50) {
                            sprite = 171;
                        }
                    } else if (counterValues[base] == 4) {
                        if (count > 90) {
                            sprite = 177;
                        } else if (count > 70) {
                            sprite = 176;
                        } else if (count > 50) {
                            sprite = 175;
                        }
                    } else if (count > 70) {
                        sprite = 163 + counterValues[base] * 3;
                    } else if (count > 50) {
                        sprite = 162 + counterValues[base] * 3;
                    }
                } else {
                    sprite = -1;
                }
            }
            if (side == 0) {
                spriteA = sprite;
                countA = count;
                penA = pen;
            } else {
                spriteB = sprite;
                countB = count;
                penB = pen;
            }
        }

        if (spriteA > -1) {
            drawSlotItem(0, spriteA, countA);
        }
        if (spriteB > -1) {
            drawSlotItem(1, spriteB, countB);
        }

        // Marker 124 at the side-0 slider's resting x (centre + 45) while that side is in state 2
        // or 4; index 8 is the same state for side 1.
        if (counterValues[3] == 2 || counterValues[3] == 4) {
            drawFrame(
                    124,
                    (screenWidth >> 1) + 45,
                    screenHeight - SKY_BOTTOM_H - SKY_TILE_W + 4 - 4 - 23 + 4 + 7,
                    3,
                    0);
        }
        if (spriteA > -1) {
            drawSlider((byte) 0);
        }

        if (counterValues[8] == 2 || counterValues[8] == 4) {
            drawFrame(
                    124,
                    (screenWidth >> 1) - 45,
                    screenHeight - SKY_BOTTOM_H - SKY_TILE_W + 4 - 4 - 23 + 4 + 7,
                    3,
                    0);
        }
        if (spriteB > -1) {
            drawSlider((byte) 1);
        }
        if (spriteA > -1) {
            drawItemPanel(0, spriteA, countA, penA);
        }
        if (spriteB > -1) {
            drawItemPanel(1, spriteB, countB, penB);
        }
    }

    /**
     * Draws one side's item at the screen edge, pushed outward by `offset` in proportion to its
     * progress. Side 0 is anchored at the right edge and side 1 at the left.
     */
    private static void drawSlotItem(int side, int sprite, int count) {
        byte base = (byte) (side * 5);
        int width = getFrameWidth(sprite);
        int offset = 0;
        // States 4 and 5 draw nothing, and state 1 or any other state leaves the offset at 0.
        if (counterValues[3 + base] != 4 && counterValues[3 + base] != 5) {
            // State 0 slides in: progress 0 hides the full width and 1000 shows it all. State 2
            // slides out. With width 80 and progress 250, state 0 gives offset 60 and state 2
            // gives 20.
            if (counterValues[3 + base] == 0) {
                offset = width - ((width * counterValues[2 + base]) / 1000);
            } else if (counterValues[3 + base] == 2) {
                offset = (width * counterValues[2 + base]) / 1000;
            } else if (counterValues[3 + base] == 3) {
                // State 3 slides out like state 2 and stops drawing once progress reaches 1000.
                if (counterValues[2 + base] >= 1000) {
                    return;
                }

                offset = (width * counterValues[2 + base]) / 1000;
            }
            if (side == 0) {
                // Counts above 90 add a small jiggle from the sine table on both axes (about ±2
                // pixels if entries reach 16384), except in state 2.
                if (count > 90 && counterValues[3] != 2) {
                    drawFrame(
                            sprite,
                            screenWidth + offset + (sineTable[gameTime & 255] >> 13),
                            screenHeight - SKY_BOTTOM_H - SKY_TILE_W + 4 - 4 - 23
                                    + (sineTable[gameTime & 127] >> 13),
                            40,
                            4);
                } else {
                    drawFrame(
                            sprite,
                            screenWidth + offset,
                            screenHeight - SKY_BOTTOM_H - SKY_TILE_W + 4 - 4 - 23,
                            40,
                            4);
                }
            } else if (count > 90 && counterValues[8] != 2) {
                drawFrame(
                        sprite,
                        (sineTable[gameTime & 255] >> 13) - offset,
                        screenHeight - SKY_BOTTOM_H - SKY_TILE_W + 4 - 4 - 23
                                + (sineTable[gameTime & 127] >> 13),
                        36,
                        0);
            } else {
                drawFrame(
                        sprite,
                        -offset,
                        screenHeight - SKY_BOTTOM_H - SKY_TILE_W + 4 - 4 - 23,
                        36,
                        0);
            }
        }
    }

    /**
     * Draws one side's slider stack: a base frame, item codes from `dropOrder`, a cap, optional
     * left and right pieces, and the price. Its x rests at centre ± 45 and is moved by the slide
     * counters.
     */
    private static void drawSlider(byte side) {
        byte base = (byte) (side * 5);
        int x = side == 0 ? (screenWidth >> 1) + 45 : (screenWidth >> 1) - 45;
        // States 4 and 5 draw nothing; state 0 puts the stack at x -45.
        if (counterValues[3 + base] == 4 || counterValues[3 + base] == 5) {
            return;
        } else if (counterValues[3 + base] == 0) {
            x = -45;
        } else if (counterValues[3 + base] == 1) {
            // slides in
            if (side == 0) {
                // Slide in. With width 240, x runs from 285 at 0 through 225 at 500 to 165 at
                // 1000. Once the counter reaches 1000, x keeps its resting value.
                if (bonusAccum < 1000) {
                    bonusAccum = bonusAccum + frameDelta < 1000 ? bonusAccum + frameDelta : 1000;
                    x =
                            screenWidth
                                    + 45
                                    - (((screenWidth + 45 - ((screenWidth >> 1) + 45))
                                                    * bonusAccum)
                                            / 1000);
                }
            } else if (penalty < 1000) {
                // Side 1 runs from -45 at 0 to 75 (centre - 45) at 1000 for width 240.
                penalty = penalty + frameDelta < 1000 ? penalty + frameDelta : 1000;
                x =
                        ((((screenWidth >> 1) - 45 + 45) * penalty)
                                        / 1000)
                                - 45;
            }
        } else if (counterValues[3 + base] == 2
                || counterValues[3 + base] == 3 && counterValues[2 + base] > 1000) {
            // slides out
            if (side == 0) {
                // Slide out runs the same path in reverse and stops drawing when the counter
                // reaches 0. For side 0, width 240, a counter of 1000 and `frameDelta` 100, it
                // drops to 900 and x becomes 177.
                if (bonusAccum <= 0) {
                    return;
                }
                int stepped = 0;
                if ((bonusAccum - frameDelta) > 0) {
                    stepped = bonusAccum - frameDelta;
                }
                bonusAccum = stepped;
                x =
                        screenWidth
                                + 45
                                - (((screenWidth + 45 - ((screenWidth >> 1) + 45))
                                                * bonusAccum)
                                        / 1000);
            } else {
                if (penalty <= 0) {
                    return;
                }
                int stepped = 0;
                if ((penalty - frameDelta) > 0) {
                    stepped = penalty - frameDelta;
                }
                penalty = stepped;
                x =
                        (((((screenWidth >> 1) - 45) + 45) * penalty)
                                        / 1000)
                                - 45;
            }
        }
        drawFrame(
                123,
                x,
                screenHeight - SKY_BOTTOM_H - SKY_TILE_W + 4 - 4 - 23 + 4,
                17,
                0);
        // The stack grows upward from 7 pixels below the base frame's top.
        int y = screenHeight - SKY_BOTTOM_H - SKY_TILE_W + 4 - 4 - 23 + 4 + 3;
        drawFrame(134, x, y, 3, 0);
        // Each code moves y up by 4 pixels. Stacking stops at the first -1 or once y goes above
        // the screen.
        for (int k = 0; k < itemSlotCount; k++) {
            byte code;
            if (base == 0) {
                code = dropOrder[k];
            } else {
                code = dropOrder[k + itemSlotCount];
            }

            if (code > -1) {
                y -= 4;
                // Even slots shift 1 pixel left and odd slots 1 pixel right with last argument 4,
                // so the stack zigzags.
                if (k % 2 == 0) {
                    drawFrame(127 + code, x - 1, y, 3, 0);
                } else {
                    drawFrame(127 + code, x + 1, y, 3, 4);
                }
                if (y < 0) {
                    break;
                }
            } else {
                // An empty first slot lowers the cap by 2 more pixels.
                if (k == 0) {
                    y -= 2;
                }
                break;
            }
        }
        // The cap sits 4 pixels above the last item. With three codes, y goes from base+7 to
        // base-5 and the cap lands at base-9.
        y -= 4;
        drawFrame(126, x, y, 3, 0);

        // Bit 1 of the mask draws piece 121 to the left of the stack. While `animStepB` is not -1,
        // `altRightFlag` hides it on side 0 when true and on side 1 when false.
        if (counterValues[4 + base] == 1 || counterValues[4 + base] == 3) {
            int show = 1;
            if (animStepB > -1) {
                if (side == 0 && altRightFlag) {
                    show = 0;
                } else if (side == 1 && !altRightFlag) {
                    show = 0;
                }
            }
            if (show != 0) {
                drawFrame(
                        121,
                        x - 22 + 2,
                        screenHeight - SKY_BOTTOM_H - SKY_TILE_W + 4 - 4 - 23 + 4 + 9,
                        36,
                        0);
            }
        }
        // Bit 2 draws piece 122 to the right, hidden the same way by `animStepC` and
        // `altLeftFlag`.
        if (counterValues[4 + base] == 2 || counterValues[4 + base] == 3) {
            int show = 1;
            if (animStepC > -1) {
                if (side == 0 && altLeftFlag) {
                    show = 0;
                } else if (side == 1 && !altLeftFlag) {
                    show = 0;
                }
            }
            if (show != 0) {
                drawFrame(
                        122,
                        x + 22 - 2,
                        screenHeight - SKY_BOTTOM_H - SKY_TILE_W + 4 - 4 - 23 + 4 + 11,
                        40,
                        0);
            }
        }

        // The price is placed from `panelX`, not from the slider's x: side 0 is right-aligned
        // (`animFrame` added) and side 1 is left-aligned.
        short price = side == 0 ? offsetA : offsetB;
        if (side == 0) {
            drawText(
                    3,
                    "$" + price,
                    panelX + animFrame - 1,
                    screenHeight - SKY_BOTTOM_H - SKY_TILE_W + 4 - 4 - 23 + 4,
                    24);
        } else {
            drawText(
                    3,
                    "$" + price,
                    panelX + 1,
                    screenHeight - SKY_BOTTOM_H - SKY_TILE_W + 4 - 4 - 23 + 4,
                    20);
        }
    }
}
