import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {

    public static int p_bgColor;
    public static int gametime;
    public static boolean cursorBlink;
    public static String[] p_allTexts = new String[88];
    public static Graphics p_activeGraphics;
    public static S p_start; //needed for getAppProperty(), resuming the game, and exiting the game
    public static Thread p_thread;
    public static MrGame p_mrgame; //static access to the running instance

    // <editor-fold defaultstate="collapsed" desc="Pre-level state">
    public static int g_gameMode;
    public static byte g_level;
    public static short g_totalTokens;
    public static short g_tokensUsedInShop;
    public static byte[] g_merchandiseStars; //current game state
    // </editor-fold>

    public static byte menu_currentHighscoreTable;

    public static int g_gameViewAreaX, g_gameViewAreaY, g_gameViewAreaW, g_gameViewAreaH,
            g_gameViewAreaCenterX, g_gameViewAreaCenterY;

    // <editor-fold defaultstate="collapsed" desc="HUD variables">
    public static byte g_selectedTreatIndex; //0 lollipop, 1 fries, 2 cola
    public static byte g_cursorArea;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Time-basement">
    public static int g_levelTimeLimit; //defines the max time to reach target amount
    public static int g_myTimeDelta;
    public static int g_levelTime; //gametime during the level
    public static short[] g_sinTbl;
    // </editor-fold>

    public static byte g_textboxState; //0 is no textbox
    public static int g_infoTimer;

    //definitions for SHOP mode
    public static boolean g_useFries, g_useCola;
    public static short g_matchAmountFries, g_matchAmountCola;
    public static short[] g_shopPrices;

    public static int[] g_hudBarColors;
    public static byte[] g_textBoxStack;

    //game process-related variables
    public static int g_fadeAnimationRefTime;
    public static boolean g_swappingBack;

    //grid definitions
    public static int g_gridBlockSize;
    public static int g_gridCornerX;
    public static int g_gridCornerY;

    public static int g_currentLevelMoney;
    public static short g_levelMoneyGoal;
    public static short g_levelMoneyExpert;

    //for moving bars
    public static int g_moneyAddingLevel;
    public static int g_moneyAddingGoal;
    public static int g_matchCounterCola;
    public static int g_matchCounterFries;
    public static int g_lollipopAmount;
    public static int g_treatReadyFrame;

    //additional coordinate system in HUD
    public static int g_treatX;
    public static int g_lollipopY;
    public static int g_friesY;
    public static int g_colaY;

    public static byte g_selectedMerchandise;
    public static byte[] g_merchandiseStarsAdded;
    public static int g_shopHeight;
    public static byte g_shopViewScrollerIndex;
    public static byte g_maxScrollerIndex;
    public static int g_itemY;

// <editor-fold defaultstate="collapsed" desc="HUD">

    public static void drawHUD() {
        //treat column on the left side
        if (g_level > 0 || g_gameMode == 1) {
            gfx_drawImage(83, g_treatX, g_lollipopY, Graphics.HCENTER | Graphics.VCENTER, 0);
            if (g_lollipopAmount > 0) {
                gfx_drawImage(70, g_treatX, g_lollipopY, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
            gfx_drawString(3, g_lollipopAmount + "", g_treatX, g_lollipopY, Graphics.TOP | Graphics.LEFT);
        }
        if (g_useFries) {
            gfx_drawImage(76, g_treatX, g_friesY, Graphics.HCENTER | Graphics.VCENTER, 0);
            if (g_matchCounterFries < g_matchAmountFries) {
                //clip the fill image to the charged part
                int fillHeight = 30 * g_matchCounterFries / g_matchAmountFries;
                // The clip keeps only the charged bottom part of a 30-pixel area centred on
                // friesY. A counter of 5 out of 10 shows the lower 15 pixels. The image drawn next
                // is also clipped while charging.
                gfx_setClip(g_treatX - 11, g_friesY + 15 - fillHeight, 23, fillHeight);
            } else {
                gfx_drawImage(72 + g_treatReadyFrame, g_treatX, g_friesY, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
            gfx_drawImage(71, g_treatX, g_friesY, Graphics.HCENTER | Graphics.VCENTER, 0);
            if (g_matchCounterFries >= g_matchAmountFries) {
                // The index is masked to 0..511. A table value of 4096 gives (4096 * 2) >> 13 = 1
                // pixel of bounce.
                int bounce = g_sinTbl[gametime & 0x1ff] * 2 >> 13;
                gfx_drawImage(94, g_treatX + 11, g_friesY + bounce, Graphics.TOP | Graphics.RIGHT, 0);
            }
            // Resets the full-screen clip so that later drawing is not cut to the fill area.
            gfx_setClip(0, 0, 240, 299);
        }
        if (g_useCola) {
            gfx_drawImage(82, g_treatX, g_colaY, Graphics.HCENTER | Graphics.VCENTER, 0);
            if (g_matchCounterCola < g_matchAmountCola) {
                int fillHeight = 34 * g_matchCounterCola / g_matchAmountCola;
                gfx_setClip(g_treatX - 9, g_colaY + 17 - fillHeight, 19, fillHeight);
            } else {
                gfx_drawImage(78 + g_treatReadyFrame, g_treatX, g_colaY, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
            gfx_drawImage(77, g_treatX, g_colaY, Graphics.HCENTER | Graphics.VCENTER, 0);
            if (g_matchCounterCola >= g_matchAmountCola) {
                // Adding gametime >> 4 makes the cola marker bob at 17/16 of the fries rate, so
                // the two markers drift out of step.
                int bounce = g_sinTbl[(gametime + (gametime >> 4)) & 0x1ff] * 2 >> 13;
                gfx_drawImage(94, g_treatX + 9, g_colaY + bounce, Graphics.TOP | Graphics.RIGHT, 0);
            }
            gfx_setClip(0, 0, 240, 299);
        }
        if (g_cursorArea == 1) {
            switch (g_selectedTreatIndex) {
                case 0:
                    gfx_drawImage(69, g_gameViewAreaX + 28, g_lollipopY + 7, Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                case 1:
                    gfx_drawImage(69, g_gameViewAreaX + 28, g_friesY + 15, Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                case 2:
                    gfx_drawImage(69, g_gameViewAreaX + 28, g_colaY + 17, Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                default:
                    break;
            }
        }
        //money bar and time bar right of the grid
        int barHeight = 8 * g_gridBlockSize;
        int moneyBarX = g_gridCornerX + 8 * g_gridBlockSize + 2;
        int timeBarX = moneyBarX + 13;
        int moneyHeight = 0;
        int moneyAddingHeight = 0;
        // While the top textbox is 3, both money heights stay 0 and the bar shows empty.
        if (g_textBoxStack[0] != 3) {
            if (g_currentLevelMoney < g_levelMoneyExpert) {
                // Example with barHeight 160, money 300, adding goal 100 and expert 800: 160 * 400
                // / 800 = 80. The result can exceed barHeight, which line 166 handles by pinning
                // the segment to the top.
                moneyAddingHeight = barHeight * (g_currentLevelMoney + g_moneyAddingGoal) / g_levelMoneyExpert;
                moneyHeight = barHeight * (g_currentLevelMoney + g_moneyAddingLevel) / g_levelMoneyExpert;
            } else {
                // At or above the expert value the bar is full and no pending segment is drawn.
                moneyHeight = barHeight;
            }
        }
        int timeHeight;
        if (g_gameMode == 4) {
            timeHeight = 0;
        } else {
            // g_levelTimeLimit must be non-zero outside mode 4. Past the limit the height exceeds
            // barHeight, and the clip set below trims the overflow.
            timeHeight = barHeight * g_levelTime / g_levelTimeLimit;
        }
        int margin = 4;
        // Width 28 covers both 13-pixel bars, since timeBarX is moneyBarX + 13. The extra 4 pixels
        // above let the cap image, anchored at its bottom on the grid corner, show.
        gfx_setClip(moneyBarX, g_gridCornerY - 4, 28, barHeight + 4);
        drawBarColors(0, moneyBarX, g_gridCornerY, 13, barHeight - moneyHeight);
        // This is the pending segment between the adding target and the current level. If its
        // height is zero or negative, fillRect draws nothing.
        drawBarColors(4, moneyBarX, moneyAddingHeight > barHeight ? g_gridCornerY : g_gridCornerY + barHeight - moneyAddingHeight,
                13, moneyAddingHeight - moneyHeight);
        if (g_currentLevelMoney > g_levelMoneyGoal) {
            drawBarColors(3, moneyBarX, moneyHeight > barHeight ? g_gridCornerY : g_gridCornerY + barHeight - moneyHeight,
                    13, moneyHeight);
        } else {
            drawBarColors(2, moneyBarX, g_gridCornerY + barHeight - moneyHeight, 13, moneyHeight);
        }
        gfx_drawImage(84, moneyBarX, g_gridCornerY, Graphics.BOTTOM | Graphics.LEFT, 0);
        // Tiles continue until y reaches barHeight + 12, so the last tile may hang past the bar
        // and is cut by the clip. For example, barHeight 160 draws tiles at 0 through 156.
        for (int y = 0; y < barHeight + 12; y += 12) {
            gfx_drawImage(85, moneyBarX, g_gridCornerY + y, Graphics.TOP | Graphics.LEFT, 0);
        }
        if (g_gameMode == 0 || g_gameMode == 1) {
            //goal marker on the money bar
            int goalY = barHeight - barHeight * g_levelMoneyGoal / g_levelMoneyExpert;
            if (g_currentLevelMoney < g_levelMoneyGoal) {
                gfx_drawImage(86, moneyBarX + 2, g_gridCornerY + goalY, Graphics.TOP | Graphics.LEFT, 0);
            } else {
                gfx_drawImage(87, moneyBarX + 2, g_gridCornerY + goalY, Graphics.TOP | Graphics.LEFT, 0);
            }
        }
        // Over the limit the fill uses set 6. In the last eighth of the time it blinks with
        // cursorBlink: a limit of 8000 blinks once the time passes 7000, using set 1 if the goal
        // is met and set 6 if not.
        if (g_levelTime > g_levelTimeLimit) {
            drawBarColors(6, timeBarX, g_gridCornerY, 13, timeHeight);
        } else if (g_levelTime > g_levelTimeLimit - (g_levelTimeLimit >> 3) && cursorBlink) {
            //blink in the last eighth of the time
            if (g_currentLevelMoney >= g_levelMoneyGoal) {
                drawBarColors(1, timeBarX, g_gridCornerY, 13, timeHeight);
            } else {
                drawBarColors(6, timeBarX, g_gridCornerY, 13, timeHeight);
            }
        } else {
            drawBarColors(0, timeBarX, g_gridCornerY, 13, timeHeight);
        }
        drawBarColors(5, timeBarX, g_gridCornerY + timeHeight, 13, barHeight - timeHeight);
        gfx_drawImage(84, timeBarX, g_gridCornerY, Graphics.BOTTOM | Graphics.LEFT, 0);
        for (int y = 0; y < barHeight + 12; y += 12) {
            gfx_drawImage(85, timeBarX, g_gridCornerY + y, Graphics.TOP | Graphics.LEFT, 0);
        }
        gfx_setClip(0, 0, 240, 299);
        int iconY = g_gridCornerY + barHeight - 6;
        gfx_drawImage(89, timeBarX + 6, iconY, Graphics.TOP | Graphics.HCENTER, 0);
        gfx_drawImage(88, moneyBarX + 6, iconY, Graphics.TOP | Graphics.HCENTER, 0);
    }

    /**
     * Fills a bar with three color stripes of the given color set.
     */
    public static void drawBarColors(int colorSet, int x, int y, int width, int height) {
        int stripeWidth = width >> 2;
        // Each color set uses three consecutive entries, so set 6 needs g_hudBarColors to hold 21
        // values. With width 13 the stripe is 3: the base fills 13, the second color covers
        // x+3..x+13, and the third covers x+6..x+9.
        p_activeGraphics.setColor(g_hudBarColors[colorSet * 3]);
        p_activeGraphics.fillRect(x, y, width, height);
        p_activeGraphics.setColor(g_hudBarColors[colorSet * 3 + 1]);
        p_activeGraphics.fillRect(x + stripeWidth, y, width - stripeWidth, height);
        p_activeGraphics.setColor(g_hudBarColors[colorSet * 3 + 2]);
        p_activeGraphics.fillRect(x + width / 2, y, stripeWidth, height);
    }

    public static void countGameViewArea() {
        g_gameViewAreaX = 0;
        g_gameViewAreaW = 240;
        g_gameViewAreaH = 84 + g_gridBlockSize * 8;
        // The area sits above a bottom text line ending at 298. g_gridBlockSize must be set before
        // this runs, because it feeds the height.
        g_gameViewAreaY = 298 - gfx_getFontHeight(1024) - g_gameViewAreaH;
        g_gameViewAreaCenterX = g_gameViewAreaX + (g_gameViewAreaW >> 1);
        g_gameViewAreaCenterY = g_gameViewAreaY + (g_gameViewAreaH >> 1);
        g_treatX = g_gameViewAreaX + 14;
        g_gridCornerX = 37;
        g_gridCornerY = 119;
        g_lollipopY = g_gridCornerY + 8;
        g_friesY = g_gridCornerY + 87 - 15;
        g_colaY = g_gridCornerY + 174 - 34;
    }

//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="SHOP mode">

    public static void showShop() {
        g_gameMode = 2;
        g_textboxState = 0;
        g_selectedMerchandise = 0;
        g_infoTimer = -1;
        g_swappingBack = false;
        g_shopViewScrollerIndex = 0;
        // Limits both selection and scrolling. Levels below 2 allow items 0..1, level 2 allows
        // 0..2, and later levels allow all four.
        g_maxScrollerIndex = 3;
        if (g_level < 2)
            g_maxScrollerIndex = 1;
        else
        if (g_level < 3)
            g_maxScrollerIndex = 2;
        g_itemY = 42;
        g_shopHeight = 46;
        //we prelayout the entire shop
        g_shopHeight += 204 + gfx_getFontHeight(0);
        // Additions are tracked per visit so they can be refunded until exitShop commits them.
        for (byte i = 0; i < g_merchandiseStarsAdded.length; i++)
            g_merchandiseStarsAdded[i] = 0;
        g_tokensUsedInShop = 0;
    }
    
    public static void shopKeyPressed(int key) {
        if (g_textboxState == 1) {
            boolean p_closeTB = false;
            if (mrg_isKey(key, 196616)) {
                p_closeTB = true;
            }
            if (mrg_isKey(key, 131072)) {
                p_tb_changePage(3);
            } else
            if (mrg_isKey(key, 131074)) {
                p_tb_changePage(1);
            }
            if (p_closeTB) {
                //pop the shown textbox off the stack
                for (byte i = 0; i < g_textBoxStack.length - 1; i++) {
                    g_textBoxStack[i] = g_textBoxStack[i + 1];
                    if (g_textBoxStack[i] == -1)
                        break;
                }
                g_textBoxStack[g_textBoxStack.length - 1] = (byte)-1;
                g_textboxState = 0;
                return;
            }
        } else {
            if (mrg_isKey(131072)) {
                if (g_selectedMerchandise > 0) {
                    g_selectedMerchandise--;
                    g_infoTimer = 0;
                    g_swappingBack = true;
                }
                if (g_shopViewScrollerIndex > 0) {
                    g_shopViewScrollerIndex--;
                    if (g_shopViewScrollerIndex < 0)
                        g_shopViewScrollerIndex = 0;
                }
            }
            if (mrg_isKey(131074)) {
                if (g_selectedMerchandise < g_maxScrollerIndex) {
                    g_selectedMerchandise++;
                    g_infoTimer = 0;
                    g_swappingBack = false;
                }
                if (g_shopViewScrollerIndex < g_maxScrollerIndex) {
                    g_shopViewScrollerIndex++;
                }
            }
            if (mrg_isKey(131078) || mrg_isKey(key, 131083)) {
                buyMerchandise();
            }
            // The star is removed before getPrice is called, so getPrice prices that same star
            // again and the refund equals exactly what was paid for it.
            if (mrg_isKey(131076) && g_merchandiseStarsAdded[g_selectedMerchandise] > 0) {
                g_merchandiseStarsAdded[g_selectedMerchandise]--;
                g_totalTokens += getPrice(g_selectedMerchandise); //re-add price
                g_tokensUsedInShop -= getPrice(g_selectedMerchandise);
            }
            //start fading out of the shop
            if (mrg_isKey(key, 8)) {
                // Starts the fade only once; updateShop then runs it and calls exitShop when it
                // finishes.
                if (g_fadeAnimationRefTime < 0)
                    g_fadeAnimationRefTime = 0;
            } else
            if (mrg_isKey(key, 9)) {
                mrg_requestIngameMenu();
                return;
            }
        }
    }
    
    public static void shopKeyReleased(int key) {
            
    }
    
    public static void buyMerchandise() {
        short price = getPrice(g_selectedMerchandise);
        // The price is read before the star is added, so it is the price of the next star. A price
        // of -1 means six stars are reached, and the token total must cover the price.
        if (price > -1 && (g_totalTokens - price) >= 0 &&
                (g_merchandiseStars[g_selectedMerchandise] + g_merchandiseStarsAdded[g_selectedMerchandise]) < 6) {
            g_totalTokens -= price;
            g_tokensUsedInShop += price;
            g_merchandiseStarsAdded[g_selectedMerchandise]++;
        }
    }

    /**
     * Returns price of merchandise index, -1 for MAX STARS
     * @param merchandise index of the merchandise
     * @return the price of the next star
     */
    public static short getPrice(byte merchandise) {
        if (g_merchandiseStars[merchandise] + g_merchandiseStarsAdded[merchandise] >= 6)
            return -1;
        // Prices are stored six per merchandise and indexed by the star count so far. Merchandise
        // 2 with 3 owned stars and 1 added reads entry 16, so the table needs 24 entries for four
        // items.
        return g_shopPrices[((merchandise * 6) +
                g_merchandiseStars[merchandise] + g_merchandiseStarsAdded[merchandise])];
    }
    
    public static void exitShop() {
        for (byte i = 0; i < g_merchandiseStarsAdded.length; i++) {
            // Stars bought this visit become permanent here. The spent tokens stay deducted.
            g_merchandiseStars[i] += g_merchandiseStarsAdded[i];
        }
        g_tokensUsedInShop = 0;
        startLevel(g_level, (byte) 0);
    }
    
    public static void updateShop() {
        if (g_infoTimer > -1) {
            // The focus swing stops after the timer passes 500, and then the idle bob resumes.
            g_infoTimer += g_myTimeDelta;
            if (g_infoTimer > 500) {
                g_swappingBack = false;
                g_infoTimer = -1;
            }
        }
        if (g_fadeAnimationRefTime > -1) {
            if (updateFading(true))
                exitShop();
        }
    }
    
    public static void drawShop() {
        int itemY = g_itemY;
        if (g_fadeAnimationRefTime > -1) {
            drawFading();
            return;
        }
        drawBackgroundColor();
        drawBorders(0, 0, 240, 299);
        p_activeGraphics.setColor(0x00FFFFFF);
        p_bgColor = 0x00000000;
        gfx_drawString(1024, p_allTexts[54], 7, g_itemY,
                Graphics.LEFT | Graphics.BOTTOM);
        final int tokenX = 192;
        // The token image steps through four frames, one per 256 units of gametime.
        gfx_drawImage(45 + (gametime >> 8) % 4, tokenX, g_itemY,
                Graphics.BOTTOM | Graphics.LEFT, 0);
        gfx_drawString(3, g_totalTokens + "", tokenX - 2, g_itemY,
                Graphics.RIGHT | Graphics.BOTTOM);
        if (g_shopHeight > 299) {
            // Item rows are clipped below the header and above a bottom strip of at least 10
            // pixels.
            gfx_setClip(0, itemY, 240,
                    299 - g_itemY
                    - (gfx_getFontHeight(0) > 10? gfx_getFontHeight(0) : 10));
            itemY++;
            for (byte i = 1; i <= g_shopViewScrollerIndex; i++) {
                itemY -= 34;
                if (g_shopHeight + g_itemY < 299)
                    break;
            }
        }
        int focusImage = 0x20, focusY = itemY, pImage = 0x2B, pIndex = 0;
        for (byte i = 0; i < 4; i++) {
            int blockImage;
            if (i == 0) {
                blockImage = 0x20;
            } else
            if (i == 1) {
                blockImage = 0x25;
            } else
            if (i == 2) {
                if (g_level < 2) {
                    blockImage = 0x29;
                } else {
                    blockImage = 0x27;
                }
            } else {
                if (g_level < 3) {
                    blockImage = 0x24;
                } else {
                    blockImage = 0x22;
                }
            }
            // The selected item is drawn after the loop so it overlaps its neighbours. Its image
            // is the next one after the normal block image.
            if (g_selectedMerchandise == i) {
                //the selected item is drawn after the loop
                focusY = itemY;
                focusImage = blockImage + 1;
            } else {
                gfx_drawImage(0x31, 23, itemY, Graphics.TOP | Graphics.LEFT, 0);
                gfx_drawImage(blockImage, 52, itemY + 17,
                        Graphics.TOP | Graphics.LEFT, 0);
            }
            short price = getPrice(i);
            String priceString;
            if (price > -1)
                priceString = price + "";
            else //we are checking for MAX LEVEL here, not money
                priceString = "-";
            gfx_drawString(3, priceString, 52, itemY + (17 - (gfx_getFontHeight(0) >> 1)),
                    Graphics.TOP | Graphics.HCENTER);
            for (byte star = 0; star < 6; star++) {
                //owned stars, stars added in this visit, empty stars
                int blockIndex;
                if (star < g_merchandiseStars[i]) {
                    blockIndex = 0x2A;
                } else
                if (star >= g_merchandiseStars[i] &&
                        star < g_merchandiseStars[i] + g_merchandiseStarsAdded[i]) {
                    blockIndex = 0x2C;
                } else {
                    blockIndex = 0x2B;
                }
                gfx_drawImage(blockIndex, 110 + star * 17, itemY + 17,
                        Graphics.TOP | Graphics.LEFT, 0);
            }
            itemY += 51;
        }
        if (g_infoTimer > 0) {
            // During a selection change the focus swings up or down depending on g_swappingBack.
            // Otherwise it bobs gently using a shift of 14.
            focusY += g_swappingBack? -(g_sinTbl[g_infoTimer & 0x1ff] >> 12) : g_sinTbl[g_infoTimer & 0x1ff] >> 12;
        } else
            focusY += g_sinTbl[gametime & 0x1ff] >> 14;
        gfx_drawImage(0x32, 23, focusY, Graphics.TOP | Graphics.LEFT, 0);
        gfx_drawImage(focusImage, 52, focusY + 17,
                Graphics.TOP | Graphics.LEFT, 0);
        short price = getPrice(g_selectedMerchandise);
        String priceString;
        if (price > -1)
            priceString = price + "";
        else //we are checking for MAX LEVEL here, not money
            priceString = "-";
        gfx_drawString(3, priceString, 52, focusY + (17 - (gfx_getFontHeight(0) >> 1)), Graphics.TOP | Graphics.HCENTER);
        gfx_setClip(0, 0, 240, 299);
        if (g_shopHeight > 299 &&
                g_textboxState == 0) {
            //scroll arrows
            if (g_shopViewScrollerIndex > 0)
                gfx_drawImage(0, 120, 289, Graphics.BOTTOM | Graphics.HCENTER, 2);
            if (g_shopViewScrollerIndex < g_maxScrollerIndex)
                gfx_drawImage(0, 120, 299, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
        em_paintSoftkeys(53, 87);
    }
    
//</editor-fold>    

// <editor-fold defaultstate="collapsed" desc="Highscore methods">

    public static int[] hs_data_int;
    public static String[] hs_data_string;
    
    public static void generateHighscores() {
        hs_load(menu_currentHighscoreTable);
        StringBuffer p_hsStringBuf = new StringBuffer();
        for (int hi = 0; hi < 10; hi++) {
            // Scores are at 0..9 and a second value for each entry is at 10..19. These, together
            // with the name, fill parameters 1 to 3 of text 49.
            p_hsStringBuf.append(txt_stringParam(txt_stringParam(txt_stringParam(p_allTexts[49],
                    "" + hs_data_int[hi + 10], 1), hs_data_string[hi], 2),
                    txt_addThousandSeparator(hs_data_int[hi], ","), 3));
            p_hsStringBuf.append("\n");
        }
        // The table data is read into the string before it is unloaded.
        hs_unload();
        p_tb_makeBordered(1024, p_hsStringBuf.toString(),
                7, gfx_getFontHeight(0) * 2, //one text line later
                226, 298 - gfx_getFontHeight(0) - 19 -
                gfx_getFontHeight(0) * 2, 0, 0, 8, true);
        Object model = null;
    }
    
    public static void addHighscore(int score) {
        // The name is asked for only when the score earns a place.
        if (hs_queryPlace(menu_currentHighscoreTable, score) > -1) {
            String name = mrp_textinput(p_allTexts[55], "", 22, 8);
            hs_addScore(menu_currentHighscoreTable, name, score, 0, 0, null);
        }
    }
    
    public static int game_hs_defaultscore(int tableID, int entryID) {
        switch (entryID) {
            case 0: return tableID == 0? 2300 : 35000;
            case 1: return tableID == 0? 2000 : 32000;
            case 2: return tableID == 0? 1800 : 30000;
            case 3: return tableID == 0? 1700 : 25000;
            case 4: return tableID == 0? 1500 : 24000;
            case 5: return tableID == 0?  1400 : 23000;
            case 6: return tableID == 0? 1200 : 22000;
            case 7: return tableID == 0? 1150 : 21500;
            case 8: return tableID == 0? 1100 : 21000;
            case 9: return tableID == 0? 1000 : 20000;
        }
        // Entry numbers outside 0..9 get the lowest default.
        return tableID == 0? 1000 : 20000;
    }
    
    public static int game_hs_defaultextra(int tableID, int entryID) {
        return 0;
    }
    
    public static String game_hs_defaultname(int tableID, int entryID) {
        // Only the last entry uses a different default name.
        return (entryID == 9) ? p_allTexts[24] : p_allTexts[23];
    }
    
//</editor-fold>

    public MrGame() {
        // GameCanvas(false) keeps key events delivered to the key handlers.
        super(false);
    }
    
    public MrGame(S _ptr) {        
        super(false);
        p_start = _ptr;
        // Sets the static instance the static methods depend on. The thread is created here but
        // not started.
        p_mrgame = this;
        setFullScreenMode(true);
        p_thread = new Thread(this);
    }
}
