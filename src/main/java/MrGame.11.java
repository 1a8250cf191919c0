import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {

	public static int gametime;
	public static Graphics p_activeGraphics;

	public static int g_myTimeDelta;
	public static short[] g_sinTbl;
	public static short[] g_ingredientRefTimesArray;
	public static int g_gridBlockSize;
	public static int g_gridCornerX;
	public static int g_gridCornerY;
	public static int g_rightTrayRefTime, g_leftTrayRefTime;
	/**
	 * Five ints per side: the right side starts at 0 and the left at 5. They hold the character id
	 * (-1 for none), an entry not read here, progress 0..1000, state, and side-item flags. States:
	 * 0 walking in, 1 waiting with tray and bubble, 2 and 3 leaving, 4 and 5 not drawn.
	 */
	public static int[] g_customerProperties;
	public static byte g_firstCustomer;
	public static int g_rightCustomerWaitLevelPercentage, g_leftCustomerWaitLevelPercentage;
	public static byte g_level;
	public static int g_gameViewAreaX, g_gameViewAreaW;

	public static boolean g_firstCustomerArrived;

	public static int[] g_customerNeededIngredients;
	public static short g_rightBurgerPrice, g_leftBurgerPrice;

	public static int g_gameMode;
	public static byte[] g_ingredientArray;
	public static int g_cursorX, g_cursorY;
	public static byte g_cursorArea;
	public static boolean g_allowTutorialLevelMovement;
	public static int g_selectedIngredientIndex;
	public static int g_moveHelpDirection;
	public static byte[] g_customerBurgerIngredients;
	public static byte g_maxIngredientsInBurger;

	public static short g_speechBubbleHeight;

	public static int g_gameState;

    public static void drawBackground() {
        // Draw background
        int[] tmpColors1 = {0xecc672, 0xcbcbcb, 0xf3eccd, 0x9cc2d7, 0xdbdbdc};
        int[] tmpColors2 = {0xffd0a8, 0xd2cbf4, 0xffc74a, 0x00c3cA, 0x061832};
        int img1, img2, img3;

        // One background set per five levels
        int bgType = g_level / 5;

        // bgType indexes the five-entry colour arrays, so g_level must stay within 0..24.
        p_activeGraphics.setColor(tmpColors2[bgType]);
        p_activeGraphics.fillRect(0, 0, 240, 48);
        p_activeGraphics.setColor(tmpColors1[bgType]);
        p_activeGraphics.fillRect(0, 48, 240, 251);

        img1 = 114 + bgType;
        img2 = 109 + bgType;
        img3 = 104 + bgType;

        // Tiles start at x 58, 97, 136, 175 and 214.
        for (int x = 58; x < 240; x += 39) {
            gfx_drawImage(img1, x, 92, 20, 0);
        }
        for (int y = 173; y < 299; y += 37) {
            gfx_drawImage(img2, 0, y, 20, 0);
        }
        gfx_drawImage(img3, 0, 92, 20, 0);
    }

    public static void drawCustomers() {
        byte tempBase;

        //NOTE: DECLARE
        int img = -1;
        int percentage, speechBubbleHeightPercentage = 0;
        int[] imgs = {-1, -1};
        int[] percentages = {-1, -1};
        //NOTE: -------

        int[] speechBubbleOffsets = {0, 0};

        for (byte customerSideCnt = 0; customerSideCnt < 2; customerSideCnt++) {
            // Side 0 is the right customer and reads properties 0..4. Side 1 is the left customer
            // and reads 5..9.
            tempBase = (byte) (customerSideCnt * 5);
            img = -1;
            percentage = (customerSideCnt == 0 ? g_rightCustomerWaitLevelPercentage : g_leftCustomerWaitLevelPercentage);
            speechBubbleHeightPercentage = 0;

            //NOTE: If the characterID is valid
            if (g_customerProperties[tempBase] > -1) {
                //Base image for the customer
                img = 119 + (g_customerProperties[tempBase] * 3);

                // Characters 3 and 4 use fixed image ids instead of the three-per-character ids
                // counted from 119.
                if (g_customerProperties[tempBase] == 3) img = 128;
                else if (g_customerProperties[tempBase] == 4) img = 132;

                if (g_customerProperties[3 + tempBase] == 3) {
                    if (g_customerProperties[tempBase] == 3) {
                        img = 129;
                    } else if (g_customerProperties[tempBase] == 4) {
                        img = 133;
                    }
                    else
                        img = 120 + (g_customerProperties[tempBase] * 3);
                } else if (g_customerProperties[3 + tempBase] == 2) {
                    if (g_customerProperties[tempBase] == 3) {
                        img = 128;
                    } else if (g_customerProperties[tempBase] == 4) {
                        img = 132;
                    }
                    else
                        img = 119 + (g_customerProperties[tempBase] * 3);
                } else if (g_customerProperties[3 + tempBase] == 4 || g_customerProperties[3 + tempBase] == 5) {
                    img = -1;
                } else {
                    //NOTE: Walking is drawn in drawCustomerCharacter() method

                    // Speech bubble height follows the wait level
                    if (percentage > 5) {
                        // With a bubble height of 40 and a 50 percent wait this gives 20 rows of
                        // tint.
                        speechBubbleHeightPercentage = (byte) (g_speechBubbleHeight * percentage / 100);
                    }

                    if (g_customerProperties[tempBase] == 3) {
                        if (percentage > 90) img = 129;
                        else if (percentage > 70) img = 129;
                        else if (percentage > 50) img = 129;
                    } else if (g_customerProperties[tempBase] == 4) {
                        if (percentage > 90) img = 133;
                        else if (percentage > 70) img = 133;
                        else if (percentage > 50) img = 133;
                    } else {
                        if (percentage > 70) img = 120 + (g_customerProperties[tempBase] * 3);
                        else if (percentage > 50) img = 120 + (g_customerProperties[tempBase] * 3);
                    }
                }
            }

            if (customerSideCnt == 0) {
                imgs[0] = img;
                percentages[0] = percentage;
                speechBubbleOffsets[0] = speechBubbleHeightPercentage;
            } else {
                imgs[1] = img;
                percentages[1] = percentage;
                speechBubbleOffsets[1] = speechBubbleHeightPercentage;
            }
        }
        // Characters
        if (imgs[0] > -1) {
            // Characters go first so the trays and bubbles drawn later sit on top of them.
            drawCustomerCharacter(0, imgs[0], percentages[0]);
        }
        if (imgs[1] > -1) {
            drawCustomerCharacter(1, imgs[1], percentages[1]);
        }

        // Extra image beside the right customer in states 2 and 4
        if (g_customerProperties[3] == 2 || g_customerProperties[3] == 4) {
            gfx_drawImage(93, 165, 103, 3, 0);
        }

        // Right tray
        if (imgs[0] > -1) {
            drawCustomerTray((byte) 0);
        }

        // Extra image beside the left customer in states 2 and 4
        if (g_customerProperties[8] == 2 || g_customerProperties[8] == 4) {
            gfx_drawImage(93, 75, 103, 3, 0);
        }

        // Left tray
        if (imgs[1] > -1) {
            drawCustomerTray((byte) 1);
        }

        // Speech bubbles
        if (imgs[0] > -1)
            drawCustomerSpeechBubble(0, imgs[0], percentages[0], speechBubbleOffsets[0]);
        if (imgs[1] > -1)
            drawCustomerSpeechBubble(1, imgs[1], percentages[1], speechBubbleOffsets[1]);
    }

    public static void drawCustomerCharacter(int player, int img, int percentage) {
        int tmpX2 = 0;
        int tmpImgWidth;
        byte tempBase = (byte) (player * 5);

        tmpImgWidth = gfx_getImageWidth(img);
        int tmpX = 0;

        // The offset is progress/1000 of the image width. Entering, a 60 px image at progress 250
        // starts 45 px out and reaches 0 at 1000. Leaving, it moves out by the same ratio.
        if (g_customerProperties[3 + tempBase] == 4 || g_customerProperties[3 + tempBase] == 5) {
            return;
        } else if (g_customerProperties[3 + tempBase] == 0) {
            //Coming into the game-area
            tmpX = tmpImgWidth - (tmpImgWidth * g_customerProperties[2 + tempBase] / 1000);
        } else if (g_customerProperties[3 + tempBase] == 2) {
            //Leaving the scene
            tmpX = tmpImgWidth * g_customerProperties[2 + tempBase] / 1000;
        } else if (g_customerProperties[3 + tempBase] == 3) {
            //Leaving the scene, nothing drawn once fully gone
            if (g_customerProperties[2 + tempBase] >= 1000) return;
            tmpX = (tmpImgWidth * g_customerProperties[2 + tempBase]) / 1000;
        }

        if (player == 0) {
            // The right customer is placed from x 240 plus the offset, so a positive offset pushes
            // it past the right edge. Shaking is skipped in state 2. Shifting a short right by 13
            // keeps the shake within -4..3 px. g_sinTbl needs at least 256 entries.
            if (percentage > 90 && g_customerProperties[3] != 2) {
                //Shaking
                gfx_drawImage(img, 240 + tmpX + (g_sinTbl[(gametime) & 255] >> 13), 92 + (g_sinTbl[gametime & 127] >> 13), 40, 4);
            } else {
                gfx_drawImage(img, 240 + tmpX, 92, 40, 4);
            }
        } else {
            if (percentage > 90 && g_customerProperties[8] != 2) {
                //Shaking
                gfx_drawImage(img, (g_sinTbl[gametime & 255] >> 13) - tmpX, 92 + (g_sinTbl[gametime & 127] >> 13), 36, 0);
            } else {
                // The left customer moves past the left edge by the same offset.
                gfx_drawImage(img, -tmpX, 92, 36, 0);
            }
        }
    }

    public static void drawCustomerTray(byte player) {
        byte tempBase;
        int tmpX, tmpY;
        byte ingredientCounter;

        tempBase = (byte) (player * 5);

        //NOTE: Tray x position
        int customerTray = 165; //Right customer
        if (player != 0) customerTray = 75;

        // States 4 and 5 draw no tray. State 0 parks it at -45, off the left edge.
        if (g_customerProperties[3 + tempBase] == 4 || g_customerProperties[3 + tempBase] == 5)
            return;

        else if (g_customerProperties[3 + tempBase] == 0)
            customerTray = -45;

            // Sliding in
        else if (g_customerProperties[3 + tempBase] == 1) {
            if (player == 0) {
                if (g_rightTrayRefTime < 1000) {
                    // Drawing advances the tray timer by g_myTimeDelta, so this method must run
                    // once per frame per side or the slide gets faster. The timer is clamped to
                    // 1000.
                    g_rightTrayRefTime += g_myTimeDelta;
                    if (g_rightTrayRefTime >= 1000) g_rightTrayRefTime = 1000;

                    // Slides from 285 to 165 as the timer goes from 0 to 1000; at 500 the x is 285
                    // - 60 = 225. Once the timer reaches 1000 this branch is skipped, and the
                    // default of 165 already equals the end position.
                    customerTray = 285 - 120 * g_rightTrayRefTime / 1000;
                }
            } else {
                if (g_leftTrayRefTime < 1000) {
                    g_leftTrayRefTime += g_myTimeDelta;
                    if (g_leftTrayRefTime >= 1000) g_leftTrayRefTime = 1000;

                    // Slides from -45 to 75; at 500 the x is 60 - 45 = 15. Once the timer is full,
                    // the default of 75 equals the end position.
                    customerTray = 120 * g_leftTrayRefTime / 1000 - 45;
                }
            }
        }
        // Sliding out
        else if (g_customerProperties[3 + tempBase] == 2 || (g_customerProperties[3 + tempBase] == 3 && g_customerProperties[2 + tempBase] > 1000)) {
            // State 2, or state 3 with progress past 1000, runs the slide backwards. State 3 at or
            // below 1000 keeps the tray at rest.
            if (player == 0) {
                if (g_rightTrayRefTime > 0) {
                    // Counts down to 0 and never below it. A timer already at 0 draws no tray at
                    // all.
                    g_rightTrayRefTime = g_rightTrayRefTime - g_myTimeDelta > 0 ? g_rightTrayRefTime - g_myTimeDelta : 0;

                    customerTray = 285 - 120 * g_rightTrayRefTime / 1000;
                } else return;
            } else {
                if (g_leftTrayRefTime > 0) {
                    g_leftTrayRefTime = g_leftTrayRefTime - g_myTimeDelta > 0 ? g_leftTrayRefTime - g_myTimeDelta : 0;

                    customerTray = 120 * g_leftTrayRefTime / 1000 - 45;
                } else return;
            }
        }

        // Tray
        tmpX = customerTray;
        gfx_drawImage(92, tmpX, 96, 17, 0);

        // Bottom layer
        tmpY = 99;
        gfx_drawImage(103, tmpX, tmpY, 3, 0);

        // Ingredients
        for (ingredientCounter = 0; ingredientCounter < g_maxIngredientsInBurger; ingredientCounter++) {
            byte ingredientID;

            // g_customerBurgerIngredients holds g_maxIngredientsInBurger slots for the right
            // burger, followed by as many for the left. A -1 ends a burger.
            if (tempBase == 0) {
                ingredientID = g_customerBurgerIngredients[ingredientCounter];
            } else {
                ingredientID = g_customerBurgerIngredients[ingredientCounter + g_maxIngredientsInBurger];
            }

            if (ingredientID > -1) {
                // Each layer sits 3 px higher and alternate layers shift 1 px left or right.
                // Stacking stops once a layer is above the top edge.
                tmpY -= 3;

                if (ingredientCounter % 2 == 0) gfx_drawImage(96 + ingredientID, tmpX - 1, tmpY, 3, 0);
                else gfx_drawImage(96 + ingredientID, tmpX + 1, tmpY, 3, 4);

                if (tmpY < 0) break;
            } else {
                // An empty burger lifts the top bun 2 px, putting it at y 94. One ingredient puts
                // it at 93.
                if (ingredientCounter == 0) tmpY -= 2;
                break;
            }
        }

        // Top layer
        tmpY -= 3;
        gfx_drawImage(95, tmpX, tmpY, 3, 0);

        // Side items
        if (g_customerProperties[4 + tempBase] == 1 || g_customerProperties[4 + tempBase] == 3) {
            // Flag 1 or 3 draws image 90 left of the tray. Flag 2 or 3 draws image 91 right of it,
            // so 3 shows both.
            gfx_drawImage(90, (tmpX - 22 + 2), 105, 36, 0);
        }
        if (g_customerProperties[4 + tempBase] == 2 || g_customerProperties[4 + tempBase] == 3) {
            gfx_drawImage(91, (tmpX + 22 - 2), 107, 40, 0);
        }

        // The right price aligns to the view area's right edge, the left price to its left edge.
        short burgerPrice = (player == 0 ? g_rightBurgerPrice : g_leftBurgerPrice);

        // Price
        if (player == 0)
            gfx_drawString(3, "$" + burgerPrice, (g_gameViewAreaX + g_gameViewAreaW - 1), 96, 24);
        else
            gfx_drawString(3, "$" + burgerPrice, (g_gameViewAreaX + 1), 96, 20);
    }

    public static void drawCustomerSpeechBubble(int player, int img, int percentage, int speechBubbleHeightPercentage) {
        byte tempBase = (byte) (player * 5);
        byte bubbleCnt;
        int bubbleH, bubbleW;

        if (g_customerProperties[tempBase] == -1)
            return;

        // 17 px of padding plus 18 px per needed ingredient type; three types give 71.
        bubbleW = 15 + 2;

        for (int i = 0; i < 7; i++) {
            // g_customerNeededIngredients holds seven counts per side, right side first.
            if (g_customerNeededIngredients[i + player * 7] > 0) {
                bubbleW += 18;
            }
        }

        int xPos = g_gameViewAreaX;
        int yPos = 0;

        bubbleH = g_speechBubbleHeight;

        // Runs only in state 1. Pass 0 draws the white bubble. Pass 1 redraws it tinted and
        // clipped to its bottom rows, so the tint fills upward as the wait grows.
        for (bubbleCnt = 0; bubbleCnt < 2 && g_customerProperties[3 + tempBase] == 1; bubbleCnt++) {
            //Draw the speech bubble
            if (player == 0) xPos = 240 - gfx_getImageWidth(img) - 12 - bubbleW;
            else xPos = g_gameViewAreaX + gfx_getImageWidth(img) + 12;

            // The first customer's bubble sits just above y 103. The other stacks one bubble
            // height higher, so the two never overlap.
            if (g_firstCustomer == player) {
                yPos = 103 - g_speechBubbleHeight;
            } else {
                yPos = 103 - (g_speechBubbleHeight * 2);
            }

            int imgA = 142, imgB = 141;

            // Second pass: tinted bubble clipped to the wait level
            if (bubbleCnt != 0) {
                // Below 10 percent no tint is shown.
                if (percentage < 10) speechBubbleHeightPercentage = 0;
                gfx_setClip(xPos, yPos + (bubbleH - speechBubbleHeightPercentage), bubbleW, speechBubbleHeightPercentage);
                imgA = 144;
                imgB = 143;
                p_activeGraphics.setColor((0xff << 16) | (0xc3 << 8) | 0xc6);
            } else {
                p_activeGraphics.setColor(0xffffff);
            }

            //Middle fill
            p_activeGraphics.fillRect(xPos + 10, yPos, bubbleW - 20, bubbleH);
            //Top and bottom edges
            for (short l = (short) gfx_getImageWidth(imgA); l < (bubbleW - gfx_getImageWidth(imgA)); l += gfx_getImageWidth(imgB)) {
                //Top fill
                gfx_drawImage(imgB, xPos + l, yPos, 20, 0);

                //Bottom fill
                gfx_drawImage(imgB, xPos + l, yPos + bubbleH, 36, 5);
            }

            //Left and right edges
            for (short l = (short) gfx_getImageHeight(imgA); l < bubbleH - gfx_getImageHeight(imgA); l += gfx_getImageWidth(imgB)) {
                gfx_drawImage(imgB, xPos, yPos + l, 20, 3);
                gfx_drawImage(imgB, xPos + bubbleW, yPos + l, 24, 1);
            }

            //Upper corners
            gfx_drawImage(imgA, xPos, yPos, 20, 0);
            gfx_drawImage(imgA, xPos + bubbleW, yPos, 24, 4);

            //Bottom corners
            gfx_drawImage(imgA, xPos, yPos + bubbleH, 36, 5);
            gfx_drawImage(imgA, xPos + bubbleW, yPos + bubbleH, 40, 2);

            //IF not waiting to order do not draw the texts
            if (g_customerProperties[3 + tempBase] != 1) break;
        }

        // Restores the full 240x299 clip after the tinted pass narrowed it.
        gfx_setClip(0, 0, 240, 299);

        //IF not waiting to order do not draw the texts
        if (g_customerProperties[3 + tempBase] == 1) {
            p_activeGraphics.setColor(0);

            int ingredientX = xPos + 8;
            //Draw the ingredients
            for (byte i = 0; i < 7; i++) {
                int ingredientCount = g_customerNeededIngredients[i + player * 7];
                if (ingredientCount > 0) {
                    // If the font is LARGE drag images down to match text.
                    int ingredientY;
                    // Taller fonts lift the icon higher. The count is drawn a quarter of
                    // ingredientY below the icon's top.
                    if (gfx_getFontHeight(3) > 8)
                        ingredientY = gfx_getFontHeight(3) + (gfx_getImageHeight(53 + i) >> 1);
                    else ingredientY = gfx_getImageHeight(53 + i);

                    gfx_drawImage(53 + i, ingredientX, yPos + (bubbleH - ingredientY), 20, 0);

                    p_activeGraphics.setColor(0x000000);
                    gfx_drawString(3, "" + ingredientCount, ingredientX, yPos + (bubbleH - ingredientY) + (ingredientY >> 2), 20);
                }
                // Only needed ingredients advance x, so the shown icons pack to the left.
                if (ingredientCount > 0) ingredientX += gfx_getImageWidth(53 + i) + 1;
            }

            if (tempBase == 0) {
                // Image 145 is drawn 3 px down for the first customer and 7 px down for the other,
                // with a different last argument.
                if (g_firstCustomer == 0) {
                    xPos = xPos + bubbleW - 1;
                    gfx_drawImage(145, xPos, yPos + 3, 20, 0);
                } else {
                    xPos = xPos + bubbleW - 1;
                    gfx_drawImage(145, xPos, yPos + 7, 20, 5);
                }
            } else {
                if (g_firstCustomer == 1) {
                    xPos = g_gameViewAreaX + gfx_getImageWidth(img) + 1;
                    gfx_drawImage(145, xPos, yPos + 3, 20, 4);
                } else {
                    xPos = g_gameViewAreaX + gfx_getImageWidth(img) + 1;
                    gfx_drawImage(145, xPos, yPos + 7, 20, 2);
                }
            }
        }
    }

    public static void drawIngredientGrid() {
        int burgerZIndex = 0;
        int moveHelpAnimAdd = 0;
        // The clip extends a quarter block past every edge of the 8x8 grid. With 20 px blocks it
        // starts 5 px before the corner and is 170 px wide.
        gfx_setClip(g_gridCornerX - (g_gridBlockSize >> 2), g_gridCornerY - (g_gridBlockSize >> 2), g_gridBlockSize * 8 + (g_gridBlockSize >> 1), g_gridBlockSize * 8 + (g_gridBlockSize >> 1));

        int tx, ty;
        // A byte index needs g_ingredientArray to hold at most 127 cells, and
        // g_ingredientRefTimesArray must be at least as long. Cell i is column i % 8, row i / 8.
        for (byte i = 0; i < g_ingredientArray.length; i++) {
            tx = ((i % 8) * g_gridBlockSize) + g_gridCornerX;
            ty = ((i / 8) * g_gridBlockSize) + g_gridCornerY;

            // Clear the block
            if (g_ingredientRefTimesArray[i] > -1) {
                p_activeGraphics.setColor(0);
                p_activeGraphics.fillRect(tx, ty, g_gridBlockSize, g_gridBlockSize);
            } else {
                if ((g_gameMode == 4 && !g_allowTutorialLevelMovement) || g_gameState == 4 || g_gameState == 5 || !g_firstCustomerArrived) {
                    p_activeGraphics.setColor(0);
                    p_activeGraphics.fillRect(tx, ty, g_gridBlockSize, g_gridBlockSize);
                } else if (getIngredientProperty(i, 1) || ((g_cursorArea == 0 && (g_selectedIngredientIndex == i)) || ((g_cursorY * 8) + g_cursorX) == i)) {
                    p_activeGraphics.setColor(0);
                    p_activeGraphics.fillRect(tx, ty, g_gridBlockSize, g_gridBlockSize);
                } else {
                    if (((g_cursorY * 8) + g_cursorX) == i) {
                        p_activeGraphics.setColor(0);
                        p_activeGraphics.fillRect(tx, ty, g_gridBlockSize, g_gridBlockSize);
                    } else {
                        p_activeGraphics.setColor(0);
                        p_activeGraphics.fillRect(tx, ty, g_gridBlockSize, g_gridBlockSize);
                    }
                }
            }

            // -1 marks an empty cell. Ingredient ids map to images from 53, the same as in the
            // speech bubble.
            if (g_ingredientArray[i] > -1) {
                gfx_drawImage(53 + g_ingredientArray[i], tx, ty, 20, 0);
            } else if (getIngredientProperty(i, 2)) {
                int img = 60;

                // Centres image 60 across 17 px rather than across the block size.
                gfx_drawImage(img, (tx + ((17 - gfx_getImageWidth(img)) >> 1)), ty, 20, 0);

            } else if (getIngredientProperty(i, 4)) {
                int img = 61;

                gfx_drawImage(img, tx, ty, 20, 0);
            }
        }

        p_activeGraphics.setColor(0);
        p_activeGraphics.drawRect(g_gridCornerX, g_gridCornerY, 8 * g_gridBlockSize, 8 * g_gridBlockSize);
        // The second rectangle, one pixel outside the first, makes a 2 px border.
        p_activeGraphics.drawRect(g_gridCornerX - 1, g_gridCornerY - 1, 8 * g_gridBlockSize + 2, 8 * g_gridBlockSize + 2);

        if (g_moveHelpDirection != 0) {
            int tx2, ty2;

            // Draw helping arrows for moving ingredient
            for (byte i = 0; i < g_ingredientArray.length; i++) {
                // Only the first cell with property 1 gets arrows, because of the break below.
                if (getIngredientProperty(i, 1)) {
                    tx2 = g_gridCornerX + ((i % 8) * g_gridBlockSize);
                    ty2 = g_gridCornerY + ((i / 8) * g_gridBlockSize);

                    // ±1 moves along a row and ±8 moves one row in the 8-wide grid. The arrows sit
                    // on the cell's right or bottom edge.
                    switch (g_moveHelpDirection) {
                        case -1:
                        case 1:
                            ty2 += (g_gridBlockSize - 20) >> 1;
                            gfx_drawImage(66, tx2 + g_gridBlockSize - 5 + moveHelpAnimAdd, ty2, 20, 0);
                            gfx_drawImage(67, tx2 + g_gridBlockSize - 5 - moveHelpAnimAdd, ty2 + 10, 20, 0);
                            break;
                        case -8:
                        case 8: {
                            tx2 += (g_gridBlockSize - 20) >> 1;
                            gfx_drawImage(64, tx2, ty2 + g_gridBlockSize - 5 + moveHelpAnimAdd, 20, 0);
                            gfx_drawImage(65, tx2 + 10, ty2 + g_gridBlockSize - 5 - moveHelpAnimAdd, 20, 0);
                            break;
                        }
                    }

                    break;
                }
            }
        }

        //NOTE CURSOR
        if (g_selectedIngredientIndex > -1) {
            // Red while an ingredient is selected, yellow otherwise.
            p_activeGraphics.setColor(0xFF0000);
        } else {
            p_activeGraphics.setColor(0xffff00);
        }
        p_activeGraphics.drawRect(g_gridCornerX + (g_cursorX * g_gridBlockSize), g_gridCornerY + (g_cursorY * g_gridBlockSize), g_gridBlockSize, g_gridBlockSize);

        // Reset clipping
        gfx_setClip(0, 0, 240, 299);
    }
}
