/*
 * Runs several screens of a game on one canvas: a level map with progress markers and an animated
 * move between nodes, an upgrade menu where coins buy up to six tiers per slot, a particle system
 * kept in parallel arrays, and a high-score listing. All state is static and shared, so update
 * methods advance timers such as animProgress and particle lifetimes by frameDelta, and the draw
 * methods then read the same fields. Purchases in the upgrade menu are staged in keyMap with their
 * spend tracked in bestScore, and are only added into keyCounts by commitUpgrades once the fade
 * started by deathTimer completes. The particle arrays must be allocated by initParticles before
 * any spawn, clear, update or draw call, and freeParticles nulls them again.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] cellData;
    public static int[] codeTable = new int[299];
    public static int[] transformedPixels;
    public static byte[] soundStates;
    public static Player music;
    public static int screenWidth;
    public static int screenHeight;
    public static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int drawState;
    public static Graphics prevGraphics = null;
    public static int gameTime;
    public static boolean blink;
    public static boolean repaintScreen;
    public static int textmark;
    public static int largeFontOffset;
    public static int bufferIndex;
    public static int[] timeBuffer = new int[4];
    public static short[] indexShorts;
    public static boolean gameTimePaused;
    public static DataInputStream dataIn;
    public static String[] labels = new String[92];
    public static Graphics graphics;
    public static boolean repaintAll;
    public static MainMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int introTimer;
    public static int[] highScores;
    public static String[] dialogLines;
    public static short[] shortBuffer = new short[80];
    public static int animFrame2;
    public static int cameraShake;
    public static int airTime;
    public static String menuTitle;
    /**
     * Per slot, tiers already committed; a slot is full at 6, and confirmSelection treats all
     * slots at 6 as fully upgraded.
     */
    public static byte[] keyCharOffsets;
    public static int difficulty;
    public static byte currentLevel;
    public static short coins2;
    public static short bestScore;
    public static int cash;
    public static byte difficulty2;
    /**
     * Tiers bought in the upgrade menu but not yet committed, one entry per slot, indexed by
     * saveSlot.
     */
    public static byte[] keyCounts;
    public static int energy;
    public static int birdX;
    public static int birdY;
    public static int birdSpeedX;
    public static int avgFrameTime;
    public static int musicState;
    public static int vibrationDuration;
    public static int particleCount2;
    public static int firstParticle;
    public static byte activeMenu;
    public static int statePopped;
    public static int statePushed;
    public static int animProgress2;
    public static int frameDelta;
    public static short[] sineTable;
    public static byte busyFlag;
    /**
     * Animation clock in frame-time units; -1 means idle, and any value from 0 upward counts up
     * until its update method resets it.
     */
    public static int animProgress;
    /**
     * Price table with six entries per slot, indexed by slot * 6 + total tiers owned.
     */
    public static short[] costs;
    /**
     * Queue read from index 0 and terminated by -1; closing the busy dialog shifts it left by one.
     */
    public static byte[] actionQueue;
    public static int deathTimer;
    public static boolean animReversed;
    /**
     * Flat x,y offset pairs relative to dialogX/dialogY; the last 50 entries are 25 path markers
     * and the entries before them are group icons.
     */
    public static short[] iconOffsets;
    public static int dialogX;
    public static int dialogY;
    public static byte difficultySelected;
    public static boolean equipMenu;
    public static int fogDensity;
    public static byte saveSlot;
    public static byte[] keyMap;
    public static int checksum;
    public static byte configMusic;
    public static byte configSfx;
    public static int configVibrate;

    // Particle system (parallel arrays)
    public static byte[] configData;
    /**
     * Particle x position in fixed point: the screen x is scaled by 4096/21 and then shifted left
     * by 6 more bits.
     */
    public static int[] hiScores;
    /**
     * Particle y position, in the same fixed-point scale as hiScores.
     */
    public static int[] hiScoreNames;
    /**
     * Particle x velocity, added times frameDelta to hiScores each update.
     */
    public static int[] hiScoreDates;
    /**
     * Particle y velocity, added times frameDelta to hiScoreNames each update.
     */
    public static int[] achievements;
    /**
     * Particle age; it counts up by frameDelta and the particle is removed at 2000.
     */
    public static int[] pState;
    /**
     * Sprite frame drawn for each particle; some types change it as they age.
     */
    public static int[] pSize;
    public static int particleCount;

    private static final int FONT_LARGE = 1024;
    private static final int FONT_TITLE = FONT_LARGE;

    /**
     * While busyFlag is 1, the page keys and the closing key codes act on the dialog and nothing
     * else runs. Otherwise key code 44 or 131084 calls confirmSelection and 43 pauses.
     */
    private static void processKeys(int keysPressed) {

        if (busyFlag == 1) {
            boolean menuOpen = false;
            if (isKeyMatch(keysPressed, 131084) || isKeyMatch(keysPressed, 44)) {
                menuOpen = true;
            }
            if (isKeyMatch(keysPressed, 131072)) {
                turnPage(3);
            } else if (isKeyMatch(keysPressed, 131074)) {
                turnPage(1);
            }
            if (menuOpen) {
                // Shifts each entry one place left and stops once a -1 has been copied. For
                // example [5,7,-1,-1] becomes [7,-1,-1,-1], so the queue stays terminated.
                for (byte b = 0; b < actionQueue.length - 1; b++) {
                    actionQueue[b] = actionQueue[b + 1];
                    if (actionQueue[b] == -1) {
                        break;
                    }
                }
                // Forcing the final slot to -1 keeps the queue terminated even when it was full
                // and the loop never met a -1.
                actionQueue[actionQueue.length - 1] = -1;
                busyFlag = 0;
                repaintAll = true;
            }
            return;
        }
        if (isKeyMatch(keysPressed, 44) || isKeyMatch(keysPressed, 131084)) {
            confirmSelection();
        }
        if (isKeyMatch(keysPressed, 43)) {
            pauseGame();
            return;
        }

    }

    /**
     * Starts the selected level directly when it is level 0 or when every slot in keyCounts is at
     * 6. Otherwise it calls resetGame.
     */
    private static void confirmSelection() {
        boolean unlockAll = true;
        for (byte b = 0; b < keyCounts.length; b++) {
            if (keyCounts[b] != 6) {
                unlockAll = false;
                break;
            }
        }
        // currentLevel has to be set before resetGame runs, because resetGame uses it to choose
        // configSfx.
        currentLevel = difficultySelected;
        if (difficultySelected == 0 || unlockAll) {
            startLevel(difficultySelected, (byte) 0);
        } else {
            resetGame();
        }
    }

    private static void updateTimers() {

        // The map animation lasts 2000 units: drawMap blinks for the first 1000 and slides the
        // marker for the second 1000, and after that the value returns to -1.
        if (animProgress > -1) {
            animProgress += frameDelta;
            if (animProgress > 2000) {
                animProgress = -1;
            }
        }
        updateParticles();

    }

    /**
     * Draws the map inside a 240x260 clip at dialogX/dialogY, then the group icons, the path
     * markers, the current-position marker and a HUD showing difficulty2 and cash.
     */
    private static void drawMap() {
        drawSkyGradient();

        setClipRect(dialogX, dialogY, 240, 260);
        drawFrame(189, dialogX, dialogY, 20, 0);
        drawFrame(190, dialogX, dialogY, 20, 0);

        byte icon = 0;
        // Because the final 50 entries of iconOffsets are markers, the first loop only walks the
        // icon pairs that come before them.
        byte markerStart = (byte) (iconOffsets.length - 50);

        while (icon < markerStart) {
            int appSprite;
            if (icon == 0) {
                appSprite = 200;
                // Sprite 200 becomes 201 on blink frames while the level-0 animation is running.
                if (animProgress > 0 && difficultySelected == 0 && blink) {
                    appSprite = appSprite + 1;
                }
            } else if (icon < 4) {

                int appDiv = 0;
                // Each icon group switches to its alternate sprite once difficultySelected reaches
                // its threshold of 5, 10, 15 or 20. It then adds 1 on blink frames at exactly that
                // level. For example, at difficultySelected 7 the group at indices 2 to 3 uses
                // 198.
                if (difficultySelected >= 5) {
                    appDiv = 1;
                }

                appSprite = 199 - appDiv;

                if (animProgress > 0 && difficultySelected == 5 && blink) {
                    appSprite = appSprite + 1;
                }

            } else if (icon < 6) {

                int appDiv = 0;
                if (difficultySelected >= 10) {
                    appDiv = 1;
                }

                appSprite = 197 - appDiv;

                if (animProgress > 0 && difficultySelected == 10 && blink) {
                    appSprite = appSprite + 1;
                }

            } else if (icon < 8) {

                int appDiv = 0;
                if (difficultySelected >= 15) {
                    appDiv = 1;
                }

                appSprite = 195 - appDiv;

                if (animProgress > 0 && difficultySelected == 15 && blink) {
                    appSprite = appSprite + 1;
                }

            } else if (icon < 10) {

                int appDiv = 0;
                if (difficultySelected >= 20) {
                    appDiv = 1;
                }

                appSprite = 193 - appDiv;

                if (animProgress > 0 && difficultySelected == 20 && blink) {
                    appSprite = appSprite + 1;
                }

            } else {
                appSprite = 191;
            }
            drawFrame(appSprite, dialogX + iconOffsets[icon], dialogY + iconOffsets[icon + 1], 3, 0);
            icon = (byte) (icon + 2);
        }

        while (icon < iconOffsets.length) {
            // Markers before the current one use sprite 3 and the rest use sprite 2. At
            // difficultySelected 3, the first three marker pairs get sprite 3.
            if (icon < (difficultySelected * 2) + markerStart) {
                drawFrame(3, dialogX + iconOffsets[icon], dialogY + iconOffsets[icon + 1], 3, 0);
            } else {
                drawFrame(2, dialogX + iconOffsets[icon], dialogY + iconOffsets[icon + 1], 3, 0);
            }
            icon = (byte) (icon + 2);
        }

        // The marker is drawn still unless equipMenu is set, the level is above 0 and an animation
        // is running. In that case it moves from the previous node to the current one.
        if (!equipMenu || difficultySelected <= 0 || animProgress <= -1) {
            drawFrame(202, dialogX + iconOffsets[markerStart + (difficultySelected * 2)], dialogY + iconOffsets[markerStart + (difficultySelected * 2) + 1], 3, 0);
        } else {
            int x1 = dialogX + iconOffsets[markerStart + ((difficultySelected - 1) * 2)];
            int y1 = dialogY + iconOffsets[markerStart + ((difficultySelected - 1) * 2) + 1];
            int x2 = dialogX + iconOffsets[markerStart + (difficultySelected * 2)];
            int y2 = dialogY + iconOffsets[markerStart + (difficultySelected * 2) + 1];

            // For the first 1000 units the marker stays on the previous node while the target node
            // blinks.
            if (animProgress < 1000) {
                if (blink) {
                    drawFrame(3, x2, y2, 3, 0);
                }
                drawFrame(202, x1, y1, 3, 0);
            } else {
                // Linear interpolation over the second 1000 units. For example, with x1=100,
                // x2=160 and animProgress=1500, x3 = 100 + 60*500/1000 = 130.
                int x3 = x1 + (((x2 - x1) * (animProgress - 1000)) / 1000);
                int y3 = y1 + (((y2 - y1) * (animProgress - 1000)) / 1000);
                drawFrame(3, x2, y2, 3, 0);
                drawFrame(202, x3, y3, 3, 0);
            }
        }

        drawFrameBorder(dialogX, dialogY, 240, 260);

        // HUD

        int dialogX3 = dialogX;
        int dialogY3 = dialogY;
        // Clamps the HUD origin to 0 so the HUD stays on screen when the map is offset past the
        // top-left corner.
        if (dialogX3 < 0) {
            dialogX3 = 0;
        }
        if (dialogY3 < 0) {
            dialogY3 = 0;
        }

        // Shown on every frame once gameTime passes fogDensity, and before that only on blink
        // frames.
        if (fogDensity < gameTime || blink) {
            int dialogX2 = dialogX + 240;
            // The right edge is held inside a margin of screenWidth/64. For example, at a width of
            // 240 the limit is 237.
            if (dialogX2 >= screenWidth - (screenWidth >> 6)) {
                dialogX2 = screenWidth - (screenWidth >> 6);
            }
            drawFrame(202, dialogX2 - 2, dialogY3 + 37 + 2, 40, 0);
            drawText(3, (difficulty2 + ""), dialogX2 - 39 - 4, dialogY3 + 37 + 2, 40);
        }

        drawText(3, "$" + formatNumber(cash, ","), dialogX3 + (screenWidth >> 5), dialogY3 + (screenWidth >> 5), 20);

        drawParticles();
        drawSoftKeys(22, 86);
    }

    private static void resetGame() {
        // Prepares menu state: selection and scroll return to 0, staged purchases and their spend
        // are cleared, and the particle pool is emptied.
        difficulty = 2;
        busyFlag = 0;
        saveSlot = 0;
        animProgress = -1;
        animReversed = false;
        configMusic = 0;
        // configSfx is the highest selectable row index. It is 1 below level 2, 2 at level 2, and
        // 3 from level 3 onward.
        configSfx = 3;
        if (currentLevel < 2) {
            configSfx = 1;
        } else if (currentLevel < 3) {
            configSfx = 2;
        }
        // configVibrate is the top y of the menu header.
        configVibrate = 76;
        // checksum is the content height (78 + 204 + the small font height). drawMenu compares it
        // with screenHeight to decide whether scrolling is needed.
        checksum = 78;
        checksum = checksum + 204 + fontHeight(0);
        for (byte b = 0; b < keyMap.length; b++) {
            keyMap[b] = 0;
        }
        bestScore = 0;
        // Requires initParticles to have run, because clearParticles writes into configData.
        clearParticles();
    }

    /**
     * Dialog handling matches processKeys except that only 262152 closes the dialog, and
     * repaintAll is not set.
     */
    private static void handleMenuInput(int keysPressed) {
        if (busyFlag == 1) {
            boolean menuOpen = false;
            if (isKeyMatch(keysPressed, 262152)) {
                menuOpen = true;
            }
            if (isKeyMatch(keysPressed, 131072)) {
                turnPage(3);
            } else if (isKeyMatch(keysPressed, 131074)) {
                turnPage(1);
            }
            if (menuOpen) {
                for (byte b = 0; b < actionQueue.length - 1; b++) {
                    actionQueue[b] = actionQueue[b + 1];
                    if (actionQueue[b] == -1) {
                        break;
                    }
                }
                actionQueue[actionQueue.length - 1] = -1;
                busyFlag = 0;
            }
            return;
        }

        // While 131072 is held, the selection moves up one row and starts a reversed 500-unit
        // bounce, and the scroll position configMusic moves toward 0.
        if (isKeyHeld(131072)) {
            if (saveSlot > 0) {
                saveSlot--;
                animProgress = 0;
                animReversed = true;
            }
            if (configMusic > 0) {
                configMusic--;
                if (configMusic < 0) {
                    configMusic = 0;
                }
            }
        }

        // While 131074 is held, the selection moves down to at most configSfx, and the scroll
        // follows within the same bound.
        if (isKeyHeld(131074)) {
            if (saveSlot < configSfx) {
                saveSlot++;
                animProgress = 0;
                animReversed = false;
            }
            if (configMusic < configSfx) {
                configMusic++;
            }
        }

        if (isKeyHeld(131078) || isKeyMatch(keysPressed, 131084)) {
            upgradeSlot();
        }

        // Refund: the staged tier is removed first, so getCost then prices that same tier. With
        // keyCounts 1 and keyMap 2, the decrement leaves keyMap 1, and the price refunded is
        // costs[slot*6+2].
        if (isKeyHeld(131076) && keyMap[saveSlot] > 0) {
            keyMap[saveSlot]--;
            coins2 += getCost(saveSlot);
            bestScore -= getCost(saveSlot);
        }

        // Starts deathTimer at 0 if it was idle. updateMenuTimer then runs the fade and commits
        // the purchases.
        if (isKeyMatch(keysPressed, 44)) {
            if (deathTimer < 0) {
                deathTimer = 0;
            }
            return;
        }

        if (isKeyMatch(keysPressed, 43)) {
            pauseGame();
            return;
        }
    }

    /**
     * A purchase needs a valid cost (the slot is not full), enough coins2 and fewer than 6
     * combined tiers. The cost moves from coins2 into bestScore; for example, coins2 300 and cost
     * 250 leave coins2 50 and bestScore 250.
     */
    private static void upgradeSlot() {
        short cost;
        int slotLevel;
        if ((cost = getCost(saveSlot)) > -1 && coins2 - cost >= 0 && (slotLevel = (keyCounts[saveSlot] + keyMap[saveSlot])) < 6) {
            coins2 -= cost;
            bestScore += cost;
            keyMap[saveSlot]++;
            playSound(1, 1, 1);
        }
    }

    private static short getCost(byte slot) {
        // Returns -1 once committed plus staged tiers reach 6. Otherwise it returns the price of
        // the next tier; for example, slot 2 with 1 committed and 1 staged reads costs[14].
        if (keyCounts[slot] + keyMap[slot] >= 6) {
            return -1;
        }
        return costs[(slot * 6) + keyCounts[slot] + keyMap[slot]];
    }

    private static void commitUpgrades() {
        for (byte b = 0; b < keyMap.length; b++) {
            // Makes the staged tiers permanent. bestScore is then zeroed because that spend can no
            // longer be refunded.
            keyCounts[b] += keyMap[b];
        }
        bestScore = 0;
        startLevel(currentLevel, (byte) 0);
    }

    private static void updateMenuTimer() {
        // The menu bounce lasts 500 units, after which the direction flag is cleared.
        if (animProgress > -1) {
            animProgress += frameDelta;
            if (animProgress > 500) {
                animReversed = false;
                animProgress = -1;
            }
        }
        // Once a fade is running, the upgrades are committed and the level started as soon as
        // updateFade(true) returns true.
        if (deathTimer > -1 && updateFade(true)) {
            commitUpgrades();
        }
    }

    private static void drawMenu() {
        int uiY = configVibrate;
        // While the fade runs, only the fade is drawn.
        if (deathTimer > -1) {
            drawFade();
            return;
        }
        drawSkyGradient();

        drawFrameBorder(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        drawState = 0;

        drawFrame(1, (screenWidth >> 4) + 115, configVibrate, 40, 0);
        drawText(FONT_TITLE, labels[53], screenWidth >> 4, configVibrate, 36);


        int x2 = (screenWidth - 33 - (screenWidth >> 4));
        // The coin sprite cycles through frames 60 to 63, advancing one frame per 256 units of
        // gameTime.
        drawFrame(60 + ((gameTime >> 8) % 4), x2, configVibrate, 36, 0);
        drawText(3, (coins2 + ""), x2 - 2, configVibrate, 40);

        // When content is taller than the screen, the rows are clipped below the header and
        // shifted up 34 pixels per configMusic step.
        if (checksum > screenHeight) {
            setClipRect(0, uiY, screenWidth, screenHeight - configVibrate - ((fontHeight(0) > 10) ? fontHeight(0) : 10));
            uiY++;
            for (int y1 = 1; y1 <= configMusic; y1++) {
                uiY -= 34;
                if (checksum + configVibrate < screenHeight) {
                    break;
                }
            }
        }

        int selectedIconY = uiY;
        int icon = 47;
        int menuIcon = 47;

        // Four rows spaced 51 pixels apart, with icons chosen by currentLevel. The selected row is
        // skipped here and drawn after the loop so it sits on top and can bob.
        for (int menuItem = 0; menuItem < 4; menuItem++) {
            if (menuItem == 0) {
                icon = 47;
            } else if (menuItem == 1) {
                icon = 52;
            } else if (menuItem == 2) {
                if (currentLevel < 2) {
                    icon = 56;
                } else {
                    icon = 54;
                }
            } else if (currentLevel < 3) {
                icon = 51;
            } else {
                icon = 49;
            }

            if (saveSlot == menuItem) {
                selectedIconY = uiY;
                menuIcon = icon + 1;
            } else {
                drawFrame(64, (screenWidth >> 1) - 97, uiY, 20, 0);
                drawFrame(icon, (screenWidth >> 1) - 97 + 29, uiY + 17, 20, 0);
            }

            String label = "-";

            short cost;
            if ((cost = getCost((byte) menuItem)) > -1) {
                label = cost + "";
            }
            drawText(3, label, (screenWidth >> 1) - 97 + 29, uiY + (17 - (fontHeight(0) >> 1)), 17);


            for (byte b = 0; b < 6; b = (byte) (b + 1)) {
                int sprite;
                // Tier pips: 57 for committed tiers, 59 for staged tiers, 58 for empty ones. With
                // keyCounts 2 and keyMap 1 the row shows 57, 57, 59, 58, 58, 58.
                if (b < keyCounts[menuItem]) {
                    sprite = 57;
                } else if (b < keyCounts[menuItem] || b >= keyCounts[menuItem] + keyMap[menuItem]) {
                    sprite = 58;
                } else {
                    sprite = 59;
                }
                drawFrame(sprite, ((screenWidth >> 1) - 97) + 87 + (b * 19), uiY + 17, 20, 0);
            }
            uiY += 51;
        }
        int selectedIconY2 = selectedIconY;
        if (animProgress > 0) {
            // sineTable is indexed modulo 512. During the selection animation the offset uses >>12
            // and follows animReversed, while idle rows get a smaller >>14 bob.
            selectedIconY2 += animReversed ? -(sineTable[animProgress & 511] >> 12) : (sineTable[animProgress & 511] >> 12);
        } else {
            selectedIconY2 += sineTable[gameTime & 0x1FF] >> 14;
        }

        drawFrame(65, (screenWidth >> 1) - 97, selectedIconY2, 20, 0);
        drawFrame(menuIcon, (screenWidth >> 1) - 97 + 29, selectedIconY2 + 17, 20, 0);

        String label = "-";
        short cost;
        if ((cost = getCost(saveSlot)) > -1) {
            label = cost + "";
        }
        drawText(3, label, (screenWidth >> 1) - 97 + 29, selectedIconY2 + (17 - (fontHeight(0) >> 1)), 17);

        setClipRect(0, 0, screenWidth, screenHeight);

        // Scroll arrows are shown only when the content overflows and no dialog is open: an up
        // arrow when scrolled down, and a down arrow when more rows remain.
        if (checksum > screenHeight && busyFlag == 0) {
            if (configMusic > 0) {
                drawFrame(0, screenWidth >> 1, screenHeight - 10, 33, 2);
            }
            if (configMusic < configSfx) {
                drawFrame(0, screenWidth >> 1, screenHeight, 33, 0);
            }
        }
        drawSoftKeys(52, 86);
    }

    private static final int PARTICLE_MAX = 100;

// =====================================================================
// PARTICLE SYSTEM
// =====================================================================

    private static void initParticles() {
        // Allocates 100 slots in each parallel array and empties the pool. Everything that touches
        // particles relies on this having run.
        particleCount = 0;
        configData = new byte[PARTICLE_MAX];
        hiScores = new int[PARTICLE_MAX];
        hiScoreNames = new int[PARTICLE_MAX];
        hiScoreDates = new int[PARTICLE_MAX];
        achievements = new int[PARTICLE_MAX];
        pState = new int[PARTICLE_MAX];
        pSize = new int[PARTICLE_MAX];
    }

    private static void freeParticles() {
        configData = null;
        hiScores = null;
        hiScoreNames = null;
        hiScoreDates = null;
        achievements = null;
        pState = null;
        pSize = null;
    }

    /**
     * Spawns count particles at random offsets within spreadX/spreadY of the origin; both spreads
     * must be nonzero because they are used as divisors. Angles index a 512-step sine table, and
     * cosine is read 128 steps ahead.
     */
    private static void spawnParticles(int pType, int count, int ox, int oy, int spreadX, int spreadY, int dir) {
        for (int i = 0; i < count; i++) {
            int px = ox + nextRandom() % spreadX;
            int py = oy + nextRandom() % spreadY;
            int pLife = 0;
            int vx = 0;
            int vy = 0;
            int sz = 203;
            switch (pType) {
                // Any type without its own case gets a random velocity of up to 399 in either
                // direction on each axis.
                default:
                    vx = nextRandom() % 400;
                    if ((nextRandom() & 1) == 1) vx = -vx;
                    vy = nextRandom() % 400;
                    if ((nextRandom() & 1) == 1) vy = -vy;
                    break;
                case 1:
                    // A random starting age means each particle of this type lives a random part
                    // of the 2000-unit lifetime.
                    pLife = nextRandom() % 2000;
                    vx = nextRandom() % 200;
                    if ((nextRandom() & 1) == 1) vx = -vx;
                    vy = -((nextRandom() % 200 + 400) >> 1);
                    sz = 203 + nextRandom() % 5;
                    break;
                case 2:
                    // Spreads the particles evenly around the full circle; count 8 gives angles 0,
                    // 64, …, 448.
                    int angle = (512 / count) * i;
                    int speed = (nextRandom() % 200 + 400) >> 1;
                    vx = sineTable[angle] * speed >> 12;
                    vy = sineTable[(angle + 128) & 511] * speed >> 12;
                    sz = 208;
                    break;
                case 3:
                    // Spreads the particles across the half circle starting at angle 128.
                    angle = 128 + ((256 / count) * i);
                    vx = sineTable[angle] * 200 >> 12;
                    vy = sineTable[(angle + 128) & 511] * 200 >> 12;
                    sz = 213;
                    break;
                case 4:
                    // Starting at age 1500 means these particles live only 500 units.
                    pLife = 1500;
                    angle = 0;
                    // dir chooses a 128-step arc: 1 gives 64 to 191, -8 gives 192 to 319, -1 gives
                    // 320 to 447. Any other value gives -64 to 63, with negative angles wrapped by
                    // adding 511.
                    if (dir == 1) angle = 64 + nextRandom() % 128;
                    else if (dir == -8) angle = 192 + nextRandom() % 128;
                    else if (dir == -1) angle = 320 + nextRandom() % 128;
                    else {
                        angle = -64 + nextRandom() % 128;
                        if (angle < 0) angle = 511 + angle;
                    }
                    speed = (nextRandom() % 100 + 400) >> 1;
                    vx = (sineTable[angle] * (speed >> 1)) >> 12;
                    vy = (sineTable[(angle + 128) & 511] * (speed >> 2)) >> 12;
                    sz = 215;
                    break;
                case 5:
                    pLife = nextRandom() % 1000;
                    vx = nextRandom() % 200;
                    if ((nextRandom() & 1) == 1) vx = -vx;
                    vy = -((nextRandom() % 200 + 400) >> 1);
                    sz = 217;
                    break;
                case 6:
                    angle = -64 + nextRandom() % 128;
                    if (angle < 0) angle = 511 + angle;
                    speed = (nextRandom() % 100 + 400) >> 1;
                    vx = (sineTable[angle] * (speed >> 1)) >> 12;
                    vy = (sineTable[(angle + 128) & 511] * (speed >> 2)) >> 12;
                    sz = 213;
                    break;
            }
            // Converts screen pixels to the fixed-point scale; addParticle then shifts by 6 more
            // bits. drawParticles reverses this, so x=42 is stored as 524288 and drawn at 42
            // again.
            addParticle(pType, (px << 12) / 21, (py << 12) / 21, vx, vy, pLife, sz);
        }
    }

    private static void clearParticles() {
        // Only types and the count are reset; the other arrays keep stale values until slots are
        // reused.
        for (int b = 0; b < PARTICLE_MAX; b++) configData[b] = 0;
        particleCount = 0;
    }

    private static void addParticle(int pType, int px, int py, int vx, int vy, int pLife, int tileId) {
        // Once 100 particles exist, new ones are dropped without notice.
        if (particleCount >= PARTICLE_MAX) return;
        configData[particleCount] = (byte) pType;
        hiScores[particleCount] = (px << 6);
        hiScoreNames[particleCount] = (py << 6);
        hiScoreDates[particleCount] = vx;
        achievements[particleCount] = vy;
        pState[particleCount] = pLife;
        pSize[particleCount] = tileId;
        particleCount++;
    }

    private static void updateParticles() {
        for (int pIdx = 0; pIdx < particleCount; pIdx++) {
            pState[pIdx] += frameDelta;
            // Expired particles are removed by copying the last particle into their slot. pIdx--
            // makes the loop process the moved particle in the same pass.
            if (pState[pIdx] >= 2000) {
                configData[pIdx] = 0;
                if (pIdx < particleCount - 1) {
                    configData[pIdx] = configData[particleCount - 1];
                    hiScores[pIdx] = hiScores[particleCount - 1];
                    hiScoreNames[pIdx] = hiScoreNames[particleCount - 1];
                    hiScoreDates[pIdx] = hiScoreDates[particleCount - 1];
                    achievements[pIdx] = achievements[particleCount - 1];
                    pState[pIdx] = pState[particleCount - 1];
                    pSize[pIdx] = pSize[particleCount - 1];
                    pIdx--;
                }
                particleCount--;
                continue;
            }
            // Types not listed here, including 0, only age and never move.
            switch (configData[pIdx]) {
                case 1:
                    // Types 1 and 5 add a horizontal sway from the sine of gameTime to their x
                    // velocity.
                    hiScores[pIdx] += (hiScoreDates[pIdx] + (sineTable[gameTime & 511] >> 6)) * frameDelta;
                    hiScoreNames[pIdx] += achievements[pIdx] * frameDelta;
                    break;
                case 5:
                    pSize[pIdx] = 217 + pState[pIdx] / 400;
                    hiScores[pIdx] += (hiScoreDates[pIdx] + (sineTable[gameTime & 511] >> 6)) * frameDelta;
                    hiScoreNames[pIdx] += achievements[pIdx] * frameDelta;
                    break;
                case 3:
                    // Type 3 adds downward acceleration and damping of v*frameDelta/400 (vx 400 at
                    // frameDelta 40 drops to 360). It then falls through to set its sprite and
                    // move, as types 6 and 4 do.
                    achievements[pIdx] += frameDelta >> 2;
                    hiScoreDates[pIdx] -= hiScoreDates[pIdx] * frameDelta / 400;
                    achievements[pIdx] -= achievements[pIdx] * frameDelta / 400;
                case 6:
                    // Sprite advances one frame every 500 units of age; for example, age 1200
                    // gives 215.
                    pSize[pIdx] = 213 + pState[pIdx] / 500;
                case 4:
                    hiScores[pIdx] += hiScoreDates[pIdx] * frameDelta;
                    hiScoreNames[pIdx] += achievements[pIdx] * frameDelta;
                    break;
                case 2:
                    hiScores[pIdx] += hiScoreDates[pIdx] * frameDelta;
                    hiScoreNames[pIdx] += achievements[pIdx] * frameDelta;
                    // Type 2 moves before it damps, and its sprite advances every 400 units.
                    pSize[pIdx] = 208 + pState[pIdx] / 400;
                    achievements[pIdx] += frameDelta >> 2;
                    hiScoreDates[pIdx] -= hiScoreDates[pIdx] * frameDelta / 400;
                    achievements[pIdx] -= achievements[pIdx] * frameDelta / 400;
                    break;
            }
        }
    }

    private static void drawParticles() {
        for (int pIdx = 0; pIdx < particleCount; pIdx++) {
            // Reverses the fixed-point scaling to get screen pixels.
            int px = ((hiScores[pIdx] * 21) >> 12) >> 6;
            int py = ((hiScoreNames[pIdx] * 21) >> 12) >> 6;
            drawFrame(pSize[pIdx], px, py, 3, 0);
        }
    }

// =====================================================================
// HIGH SCORES MENU
// =====================================================================

    private static final int SCORE_ROWS_DISPLAYED = 10;

    /**
     * Builds one line per row from template labels[47] by filling placeholders 1, 2 and 3. It then
     * lays the text out in a box inset by screenWidth/32 on each side, starting 76 +
     * screenHeight/32 from the top.
     */
    private static void drawHighScores() {
        loadScores(activeMenu);
        StringBuffer sb = new StringBuffer();

        for (int b = 0; b < SCORE_ROWS_DISPLAYED; b++) {
            // second half of the table holds the value placed in slot 1 of each row
            int itemIndex = b + 10;
            String text = labels[47];
            text = replacePlaceholder(text, highScores[itemIndex] + "", 1);
            text = replacePlaceholder(text, dialogLines[b], 2);
            text = replacePlaceholder(text, formatNumber(highScores[b], ",") + "", 3);
            sb.append(text);
            sb.append("\n");
        }
        resetDialog();

        layoutBox(FONT_TITLE,
                sb.toString(),
                screenWidth >> 5,
                76 + (screenHeight >> 5),
                screenWidth - (screenWidth >> 5) - (screenWidth >> 5),
                screenHeight - 1 - fontHeight(0) - 19 - (76 + (screenHeight >> 5)),
                0, 0, 8, true);
    }

    private static void drawHint(int keysPressed) {
        // Only when findScoreRank gives a rank of 0 or more is text requested and passed to
        // insertScore.
        if (findScoreRank(activeMenu, keysPressed) > -1) {
            String text = inputText(labels[54], "", 22, 8);
            insertScore(activeMenu, text, keysPressed, 0, 0, null);
        }
    }

    /**
     * Thresholds fall as entry rises from 0 to 9, and table 0 uses the smaller scale. Out-of-range
     * entries get the entry-9 values; for example, getThreshold(1,3) gives 25000.
     */
    private static int getThreshold(int table, int entry) {
        int result = 0;
        switch (entry) {
            default:
                result = (table == 0) ? 1000 : 20000;
                break;
            case 0:
                result = (table == 0) ? 2300 : 35000;
                break;
            case 1:
                result = (table == 0) ? 2000 : 32000;
                break;
            case 2:
                result = (table == 0) ? 1800 : 30000;
                break;
            case 3:
                result = (table == 0) ? 1700 : 25000;
                break;
            case 4:
                result = (table == 0) ? 1500 : 24000;
                break;
            case 5:
                result = (table == 0) ? 1400 : 23000;
                break;
            case 6:
                result = (table == 0) ? 1200 : 22000;
                break;
            case 7:
                result = (table == 0) ? 1150 : 21500;
                break;
            case 8:
                result = (table == 0) ? 1100 : 21000;
                break;
            case 9:
                result = (table == 0) ? 1000 : 20000;
                break;


        }
        return result;

    }

    private static int getDefaultValue2() {
        return 0;
    }

    private static String getTitleText(int entry) {
        // Entry 9 uses labels[24], and every other entry uses labels[23].
        return (entry == 9) ? labels[24] : labels[23];
    }

    public GameScreen() {
        super(false);
    }

    /**
     * Stores the owner and this instance in the static fields, switches to full-screen mode, and
     * creates the thread with this canvas as its Runnable; the thread is not started here.
     */
    public GameScreen(MainMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);

    }
}
