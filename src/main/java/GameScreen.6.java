/*
 * Runs a match-three style board of 8-column rows stored row-major in board, with per-cell flags
 * in boardFlags, and keeps its game state in static fields that the methods read and write
 * directly. startLevel resets that state for the mode held in difficulty, refills the board until
 * findPossibleMove reports a move, and opens the start page. handleKeys routes input to dialog,
 * menu, queue-paging or board handling, where the select key triggers flagged cells or spends
 * charges gated by fireTicks, gaugeValue2 and ammo2. scanMatches flags runs, feeds those gauges
 * and calls shuffleColors to regenerate defaultRow, while popQueue advances actionQueue.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * A canvas that also runs as a Runnable; every member shown here is static, so board and score
 * state is shared by any instance.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] palettes;
    public static int[] valueTable;
    public static Player music;
    public static int baseValue;
    public static int drawState;
    public static int activeFont = -1;
    public static int lastRfCounter;
    public static int menuType;
    public static int realTime;
    public static int lastTime;
    public static int avgFrameTime;
    public static int[] slotValues = new int[4];
    public static boolean initialized;
    public static Graphics graphics;
    public static DataInputStream dataIn;
    public static int cursorX;
    public static int yPos;
    public static int[] highScores;
    public static short[] buffer = new short[150];
    public static int collidePage;
    public static int removeCount;
    public static int autoAction;
    public static int chatDirection;
    public static int chatLength;
    public static int difficulty;
    public static byte currentLevel;
    public static int cash;
    public static byte[] keyCounts;
    public static byte activeMenu;
    public static boolean dialogOpen;
    public static boolean bonusPending;
    public static byte cursorDir;
    public static byte hudAlpha;
    public static int keyFire;
    public static int cooldownA;
    public static int cooldownB;
    public static int phase;
    public static int health;
    /**
     * Number of colors in play; fillBoard draws colors below it, and shuffleColors draws below it
     * or a narrower range.
     */
    public static byte colorCount;
    public static byte difficulty3;
    public static short countdownTicks;
    public static short hintX;
    public static short hintY;
    public static short hintFrame;
    public static byte busyFlag;
    public static int animProgress;
    public static boolean canFire;
    public static boolean canFireAlt;
    /**
     * Number of matched cells fireTicks must collect before the fire charge can be spent;
     * altThreshold plays the same role for gaugeValue2.
     */
    public static short fireThreshold;
    public static short altThreshold;
    /**
     * Pending action codes with the head at index 0; -1 marks free slots, and popQueue shifts the
     * rest down by one.
     */
    public static byte[] actionQueue;
    public static short[] columnHeights;
    public static short chainLength;
    public static boolean hasBonusUnlock;
    public static boolean allowMove;
    public static int baseScore;
    public static boolean checkpointReached;
    public static short[] enemyTypes;
    /**
     * Cell colors, row-major with 8 per row (index = row * 8 + column); -1 means empty, and
     * fillBoard writes values 0 to colorCount - 1.
     */
    public static byte[] board;
    /**
     * Per-cell flags, read and written through testCellFlag and setCellFlag and swapped together
     * with board by swapCells.
     */
    public static byte[] boardFlags;
    public static byte[] defaultRow;
    public static int coinTotal;
    public static short[] bulletX;
    public static byte[] bulletY;
    public static byte[] doorData;
    public static byte[] cellTypes;
    public static short[] enemyX;
    public static short[] enemyY;
    /**
     * Holds the board index of the cell picked with the select key, or -1 when none; swapCells and
     * the cell-trigger actions reset it to -1.
     */
    public static int enemySpawnTimer;
    public static int cursorCol;
    public static int cursorRow;
    public static int moveDirection;
    public static byte[] dropOrder;
    public static int tileSize;
    public static int boardX;
    public static int boardY;
    public static boolean demoRequested;
    public static boolean boardDirty;
    public static boolean boardChanged;
    public static int blinkTimer;
    public static byte blinkFrame;
    public static short comboCount;
    public static int comboTimer;
    public static boolean isMoving;
    public static boolean boardReset;
    public static int scoreLeft;
    public static int cloudCount;
    public static int cloudIndex;
    public static int dropTimer;
    public static int dropOffset;
    public static int currentScore;
    public static short goalLow;
    public static short goalHigh;
    public static int bonusAmount;
    public static int bonusRate;
    public static short bonusTimer;
    /**
     * Two groups of five entries starting at 0 and 5, chosen by activeSide * 5; in each group +3
     * equal to 1 enables it, +2 is compared across groups, and +4 records applied charges as 1, 2
     * or both (3).
     */
    public static int[] counterValues;
    public static byte activeSide;
    public static int chestIndex;
    public static int dropY;
    /**
     * Seven counts per side, indexed by color + side * 7; scanMatches and shuffleColors only read
     * it.
     */
    public static int[] slotCounts;
    public static int moveTargetA;
    public static int moveTargetB;
    public static short offsetA;
    public static short offsetB;
    public static short effectLeft;
    public static short effectRight;
    public static byte[] charWidths2;
    public static int gaugeValue2;
    public static int fireTicks;
    public static int ammo2;
    public static int gaugeFrame;
    public static int lastTicks;
    public static boolean leftFlag;
    public static boolean rightFlag;
    public static boolean altLeftFlag;
    public static boolean altRightFlag;
    public static int animStepA;
    public static int animStepB;
    public static int animStepC;
    public static int animStepD;

    /**
     * Resets round state for mode diff; level is used only by mode 0, the only branch that sets
     * currentLevel. Ends with phase 0 and the intro page 2, or page 3 from level 15 on.
     */
    private static void startLevel(byte level, byte diff) {
        difficulty = diff;
        // phase stays -1 while the reset runs and becomes 0 only at the end.
        phase = -1;
        currentScore = 0;
        bonusRate = 0;
        bonusAmount = 0;
        bonusTimer = 0;
        health = 0;
        chainLength = 0;
        hasBonusUnlock = false;
        // Shifted left by 12 bits, e.g. baseValue 3 gives 12288.
        baseScore = baseValue << 12;
        hudAlpha = 0;
        checkpointReached = false;
        byte i;
        for (i = 0; i < columnHeights.length; i++) {
            columnHeights[i] = -1;
        }
        chainLength = 0;
        if (difficulty == 0) {
            currentLevel = level;
            // The mode 0 goal comes from enemyTypes by level, with the upper goal twice it.
            goalLow = enemyTypes[currentLevel];
            goalHigh = (short) (goalLow << 1);
            if (currentLevel < 8) {
                // Levels below 8 get 11250 less per level below 8: level 0 gives 90000, level 4
                // gives 135000.
                cooldownB = 180000 - 11250 * (8 - currentLevel);
            }
            else {
                cooldownB = 180000;
            }
            ammo2 = keyCounts[1];
            // Each unit of keyCounts[3] lowers the fire threshold by 5, e.g. 2 gives 80;
            // keyCounts[2] lowers altThreshold from 60 the same way.
            fireThreshold = (short) (90 - keyCounts[3] * 5);
            altThreshold = (short) (60 - keyCounts[2] * 5);
            difficulty3 = (byte) (2 + keyCounts[0]);
            if (difficulty3 < 3) {
                difficulty3 = 3;
            }
            // Starts at 4 plus one per five levels, e.g. level 12 gives 6, then is raised to the
            // highest k + 1 with a positive charWidths2 entry in rows 1 to difficulty3 - 1 of that
            // 7-wide table.
            colorCount = (byte) (4 + level / 5);
            if (colorCount < 7) {
                for (byte j = (byte) (difficulty3 - 1); j > 0; j--) {
                    for (byte k = 0; k < 7; k++) {
                        if (charWidths2[j * 7 + k] > 0 && colorCount < k + 1) {
                            colorCount = (byte) (k + 1);
                        }
                    }
                }
            }
            else {
                colorCount = 7;
            }
            canFire = false;
            canFireAlt = false;
            // Features unlock cumulatively: level 1 and up gets one more ammo2, level 2 the alt
            // charge, level 3 the fire charge.
            if (level >= 1) {
                ammo2++;
            }
            if (level >= 2) {
                canFireAlt = true;
            }
            if (level >= 3) {
                canFire = true;
            }
        }
        else if (difficulty == 1) {
            // Goals come from the stored scores, entry 9 as the lower goal and entry 0 as the
            // upper, read before clearScores runs.
            loadScores(0);
            goalLow = (short) highScores[9];
            goalHigh = (short) highScores[0];
            clearScores();
            cooldownB = 180000;
            canFire = true;
            canFireAlt = true;
            ammo2 = 7;
            fireThreshold = 60;
            altThreshold = 30;
            difficulty3 = 6;
            colorCount = 4;
            for (byte j = (byte) (difficulty3 - 1); j > 0; j--) {
                for (byte k = 0; k < 7; k++) {
                    if (charWidths2[j * 7 + k] > 0 && colorCount < k + 1) {
                        colorCount = (byte) (k + 1);
                    }
                }
            }
        }
        else if (difficulty == 4) {
            goalLow = 0;
            goalHigh = 0;
            cooldownB = 0;
            canFire = false;
            canFireAlt = false;
            ammo2 = 0;
            fireThreshold = 0;
            altThreshold = 0;
            difficulty3 = 1;
            colorCount = 3;
        }
        // enemyY is reset only for indices below 28 and defaultRow only below 8, while the other
        // per-cell arrays are reset over the whole board length.
        for (i = 0; i < board.length; i++) {
            board[i] = -1;
            boardFlags[i] = 0;
            bulletX[i] = -1;
            bulletY[i] = -1;
            cellTypes[i] = -1;
            enemyX[i] = -1;
            if (i < 28) {
                enemyY[i] = -1;
            }
            if (i < 8) {
                defaultRow[i] = -1;
            }
        }
        for (i = 0; i < counterValues.length; i++) {
            counterValues[i] = -1;
        }
        for (i = 0; i < slotCounts.length; i++) {
            slotCounts[i] = -1;
        }
        for (i = 0; i < actionQueue.length; i++) {
            actionQueue[i] = -1;
        }
        for (i = 0; i < dropOrder.length; i++) {
            dropOrder[i] = -1;
        }
        // Refills the board with fillBoard's random colors until findPossibleMove(false) returns
        // nonzero.
        while (findPossibleMove(false) == 0) {
            fillBoard();
        }
        busyFlag = 0;
        countdownTicks = -1;
        hintX = 0;
        hintY = 0;
        hintFrame = 0;
        comboCount = 0;
        gaugeValue2 = 0;
        fireTicks = 0;
        comboTimer = 0;
        gaugeFrame = 0;
        lastTicks = 0;
        blinkTimer = 0;
        // Animation indices here use -1 for idle.
        blinkFrame = -1;
        animStepB = -1;
        animStepC = -1;
        leftFlag = true;
        rightFlag = true;
        altRightFlag = true;
        altLeftFlag = true;
        animStepA = -1;
        animStepD = -1;
        isMoving = false;
        boardReset = false;
        boardDirty = false;
        boardChanged = false;
        coinTotal = 0;
        demoRequested = false;
        cloudIndex = 0;
        dropTimer = 0;
        dropOffset = 0;
        scoreLeft = 0;
        cloudCount = 0;
        enemySpawnTimer = -1;
        cursorCol = 0;
        cursorRow = 0;
        moveDirection = 0;
        activeSide = 0;
        chestIndex = 0;
        dropY = 0;
        moveTargetA = -1;
        moveTargetB = -1;
        offsetA = 0;
        offsetB = 0;
        effectLeft = 0;
        effectRight = 0;
        animProgress = 0;
        phase = 0;
        if (currentLevel < 15) {
            showPage(2, 200);
        }
        else {
            showPage(3, 200);
        }
    }

    /**
     * Sends one key state to the first matching handler: an open dialog only accepts the pause
     * key, modes 3 and 2 have their own handlers, phase 6 waits for key 44, busyFlag 1 pages
     * through the queue, and otherwise board input runs. Board input first records at most one
     * cell action and one slot action in locals, then applies them below.
     */
    private static void handleKeys(int keys) {
        if (dialogOpen) {
            if (isKeyMatch(keys, cooldownA)) {
                pauseGame();
                bonusPending = true;
            }
            return;
        }
        if (difficulty == 3) {
            processKeys(keys);
            return;
        }
        if (difficulty == 2) {
            handleMenuInput(keys);
            return;
        }
        if (phase == 6) {
            if (isKeyMatch(keys, 44)) {
                activeMenu = 1;
                drawHint(cash);
                resetState();
                markStageCleared();
            }
            return;
        }
        int matchRow = -1;
        int specialCell = -1;
        int slotA = 0;
        int slotB = 0;
        int slotC = 0;
        // While busyFlag is 1 the queue is showing: one key pops its head and two others page with
        // turnPage.
        if (busyFlag == 1) {
            if (isKeyMatch(keys, 262152)) {
                popQueue();
            }
            if (isKeyMatch(keys, 131072)) {
                turnPage(3);
            }
            if (isKeyMatch(keys, 131074)) {
                turnPage(1);
            }
        }
        else {
            // The fire key either settles the cursor or, when the HUD cursor is up, drops back to
            // board mode.
            if (isKeyMatch(keys, keyFire)) {
                if (hudAlpha == 0) {
                    settleCursor();
                }
                else {
                    hudAlpha = 0;
                }
            }
            int pickCell;
            if (isKeyMatch(keys, cooldownA)) {
                pauseGame();
                bonusPending = true;
                return;
            }
            // Only one direction is applied per call because of the else-if chain.
            if (isKeyMatch(keys, 131072)) {
                moveCursor(0, -1);
            }
            else if (isKeyMatch(keys, 131074)) {
                moveCursor(0, 1);
            }
            else if (isKeyMatch(keys, 131076)) {
                moveCursor(-1, 0);
            }
            else if (isKeyMatch(keys, 131078)) {
                moveCursor(1, 0);
            }
            int restartMask = 131084;
            if (isKeyMatch(keys, restartMask)) {
                // Selection is refused in mode 4 unless allowMove is set, during phase 3, and
                // until checkpointReached is set.
                if (!((difficulty == 4 && !allowMove) || phase == 3 || !checkpointReached)) {
                    if (hudAlpha == 0) {
                        // With no move under way and a settled board, select toggles the picked
                        // cell: it stores row * 8 + column, e.g. row 2 column 5 gives 21, or
                        // resets it to -1.
                        if (moveDirection == 0 && !boardDirty) {
                            if (enemySpawnTimer == -1) {
                                enemySpawnTimer = cursorRow * 8 + cursorCol;
                            }
                            else {
                                enemySpawnTimer = -1;
                            }
                        }
                        // A flag-2 cell triggers directly; a flag-4 cell only when no animStepD
                        // animation runs, phase is not 3 and at least one counter group exists.
                        if (testCellFlag(pickCell = cursorRow * 8 + cursorCol, 2))  {
                            matchRow = pickCell;
                        }
                        else if (testCellFlag(pickCell, 4)
                                && animStepD == -1 && phase != 3
                                && (counterValues[0] > -1 || counterValues[5] > -1)) {
                            specialCell = pickCell;
                        }
                    }
                    else if (hudAlpha == 1) {
                        if (cursorDir == 0) {
                            slotA = 1;
                        }
                        else if (cursorDir == 1) {
                            slotB = 1;
                        }
                        else if (cursorDir == 2) {
                            slotC = 1;
                        }
                    }
                }
            }
        }
        // A flag-2 cell is removed at once, tagged with flag 3, and bursts particles at its pixel
        // position boardX + column * tileSize, boardY + row * tileSize.
        if (matchRow > -1) {
            comboCount++;
            board[matchRow] = -1;
            setCellFlag(matchRow, 3, 1);
            spawnParticles(2, 10, boardX + matchRow % 8 * tileSize, boardY + matchRow / 8 * tileSize, tileSize, tileSize, 0);
            showPage(4, 1);
            coinTotal = 0;
            setCellFlag(-1, 1, 0);
            enemySpawnTimer = -1;
        }
        else if (specialCell > -1) {
            board[specialCell] = -1;
            setCellFlag(specialCell, 5, 1);
            animStepD = 0;
            // The target side is the one whose group exists; when both exist, group 0 wins only if
            // its +2 value exceeds group 5's.
            if (counterValues[0] == -1) {
                rightFlag = false;
            }
            else if (counterValues[5] == -1) {
                rightFlag = true;
            }
            else if (counterValues[2] > counterValues[7]) {
                rightFlag = true;
            }
            else {
                rightFlag = false;
            }
            if (rightFlag) {
                moveTargetA = 0;
            }
            else {
                moveTargetB = 0;
            }
            coinTotal = 0;
            setCellFlag(-1, 1, 0);
            enemySpawnTimer = -1;
            showPage(20, 1);
        }
        // Spends one ammo2 and moves the chosen side's target 50 back, clamped at 0: chestIndex 30
        // gives 0, chestIndex 80 gives 30.
        if (slotA != 0 && ammo2 > 0) {
            ammo2--;
            if (counterValues[2] > counterValues[7]) {
                moveTargetA = chestIndex - 50;
                if (moveTargetA < 0) {
                    moveTargetA = 0;
                }
                leftFlag = true;
                animStepA = 0;
            }
            else {
                moveTargetB = dropY - 50;
                if (moveTargetB < 0) {
                    moveTargetB = 0;
                }
                leftFlag = false;
                animStepA = 0;
            }
            showPage(20, 1);
        }
        // Tries the active side's group first, then the other, toggling i between 0 and 5. The +4
        // state acts like two bits: the fire charge turns 0 into 1 and 2 into 3 and is refused at
        // 1 or 3. fireTicks drops to 0 on success, so with a positive threshold only one group
        // gets it per press.
        if (slotB != 0) {
            int i = activeSide * 5;
            for (byte j = 0; j < 2; j++) {
                if (counterValues[4 + i] != 3
                        && counterValues[i] != -1
                        && counterValues[3 + i] == 1
                        && canFire && fireTicks >= fireThreshold
                        && counterValues[4 + i] != 1) {
                    if (counterValues[4 + i] == 2) {
                        counterValues[4 + i] = 3;
                    }
                    else {
                        counterValues[4 + i] = 1;
                    }
                    fireTicks = 0;
                    animStepB = 0;
                    boolean isFirst = false;
                    if (i == 0) {
                        isFirst = true;
                    }
                    altRightFlag = isFirst;
                    showPage(20, 1);
                }
                if (i > 0) {
                    i = 0;
                }
                else {
                    i = 5;
                }
            }
        }
        // Same for the alt charge: 0 becomes 2, 1 becomes 3, states 2 and 3 are skipped, and
        // gaugeValue2 is the gauge spent.
        if (slotC != 0) {
            int i = activeSide * 5;
            for (byte j = 0; j < 2; j++) {
                if (counterValues[4 + i] != 3
                        && counterValues[i] != -1
                        && counterValues[3 + i] == 1
                        && canFireAlt && gaugeValue2 >= altThreshold
                        && counterValues[4 + i] != 2 && counterValues[4 + i] != 3) {
                    if (counterValues[4 + i] == 1) {
                        counterValues[4 + i] = 3;
                    }
                    else {
                        counterValues[4 + i] = 2;
                    }
                    gaugeValue2 = 0;
                    animStepC = 0;
                    boolean isFirst = false;
                    if (i == 0) {
                        isFirst = true;
                    }
                    altLeftFlag = isFirst;
                    showPage(20, 1);
                }
                if (i > 0) {
                    i = 0;
                }
                else {
                    i = 5;
                }
            }
        }
    }

    /**
     * Removes the head of actionQueue unless it must wait: codes 1, 2 and 4 are held until
     * animProgress reaches 2000, and code 3 first snaps bonusAmount and bonusRate up to their
     * goals and is removed on a later call.
     */
    private static void popQueue() {
        if ((actionQueue[0] == 1
                || actionQueue[0] == 2
                || actionQueue[0] == 4)
                && animProgress < 2000) {
            return;
        }
        if (actionQueue[0] == 3 && (bonusAmount < goalLow || bonusRate < goalHigh)) {
            bonusAmount = goalLow;
            bonusRate = goalHigh;
            return;
        }
        // Shifts entries left one place and stops after moving a -1 in, since everything after it
        // is already free; any 3 passed over resets the bonus counters.
        for (byte i = 0; i < actionQueue.length - 1; i++) {
            if (actionQueue[i] == 3) {
                bonusAmount = 0;
                bonusRate = 0;
            }
            actionQueue[i] = actionQueue[i + 1];
            if (actionQueue[i] == -1) {
                break;
            }
        }
        // The last slot has no successor to copy, so it is set free after the shift.
        actionQueue[actionQueue.length - 1] = -1;
        busyFlag = 0;
    }

    /**
     * Gives every cell a random color below colorCount with no run of three: a pick is rejected if
     * the two cells before it in the same row, or the two cells above it, already hold that color.
     * Cells are filled in index order, so those neighbours are already final.
     */
    private static void fillBoard() {
        for (byte i = 0; i < board.length; i++) {
            // row is i % 8, the position within the 8-wide row, so the first check skips the first
            // two positions; col is i / 8 and guards the check on the two rows above.
            int row = i % 8;
            int col = i / 8;
            int valid = 0;
            int colorPick = 0;
            // reroll until the cell does not complete a run of three
            while (valid == 0)  {
                colorPick = nextRandom() % colorCount;
                valid = 1;
                if (row - 2 > -1 && board[i - 1] == colorPick && board[i - 2] == colorPick) {
                    valid = 0;
                }
                if (valid != 0
                        && col - 2 > -1
                        && board[i - 8] == colorPick
                        && board[i - 16] == colorPick) {
                    valid = 0;
                }
            }
            board[i] = (byte) colorPick;
        }
        boardChanged = true;
    }

    /**
     * Swaps both color and flags so flags stay with their color; an index outside the board makes
     * it return without change. The selection is reset afterwards.
     */
    private static void swapCells(int first, int second) {
        if (first < 0 || first >= board.length || second < 0 || second >= board.length) {
            return;
        }
        byte tmpColor = board[first];
        byte tmpOther = board[second];
        board[second] = tmpColor;
        board[first] = tmpOther;
        byte tmpFlag = boardFlags[first];
        boardFlags[first] = boardFlags[second];
        boardFlags[second] = tmpFlag;
        enemySpawnTimer = -1;
    }

    /**
     * Flags with flag 0 each horizontal or vertical run of three or more equal non-empty cells and
     * returns whether any was found. Rows are scanned cell by cell; columns are scanned when the
     * row scan reaches the last row. Each run adds 1 to bonusRate, or 2 once a chain is under way
     * (isMoving before the call, or an earlier run here).
     */
    private static boolean scanMatches() {
        boolean matched = false;
        int tally = 0;
        byte runLen = 1;
        byte prevColor = -1;
        byte runEnd = 0;
        setCellFlag(-1, 0, 0);
        boolean chainBefore = isMoving;
        byte i = 0;
        while (true) {
            if (i >= board.length) {
                if (matched) {
                    // Works on a copy so each slot count is handed to at most that many cells here
                    // while slotCounts itself stays unchanged.
                    int[] slotsCopy = new int[slotCounts.length];
                    System.arraycopy(slotCounts, 0, slotsCopy, 0, slotCounts.length);
                    showPage(19, 1);
                    for (byte j = 0; j < boardFlags.length; j++) {
                        if (!testCellFlag(j, 0)) continue;
                        bulletX[j] = 0;
                        for (byte k = 0; k < doorData.length; k++) {
                            if (board[j] != doorData[k]) continue;
                            spawnParticles(5, 3, boardX + j % 8 * tileSize, boardY + j / 8 * tileSize, tileSize, tileSize, 0);
                            break;
                        }
                        // Edge particles go only on sides whose neighbour is not in the match,
                        // outlining the group; the last argument is the index step to that
                        // neighbour.
                        if (!testCellFlag(j - 1, 0)) {
                            spawnParticles(4, 1, boardX + j % 8 * tileSize, boardY + j / 8 * tileSize, tileSize, tileSize, -1);
                        }
                        if (!testCellFlag(j + 1, 0)) {
                            spawnParticles(4, 1, boardX + j % 8 * tileSize, boardY + j / 8 * tileSize, tileSize, tileSize, 1);
                        }
                        if (!testCellFlag(j - 8, 0)) {
                            spawnParticles(4, 1, boardX + j % 8 * tileSize, boardY + j / 8 * tileSize, tileSize, tileSize, -8);
                        }
                        if (!testCellFlag(j + 8, 0)) {
                            spawnParticles(4, 1, boardX + j % 8 * tileSize, boardY + j / 8 * tileSize, tileSize, tileSize, 8);
                        }
                        // side is the offset into the copy, 0 for group 0's colors and 7 for group
                        // 5's, trying the active side first; each needs its group enabled at +3.
                        int side = -1;
                        if (activeSide == 0) {
                            if (slotsCopy[board[j]] > 0 && counterValues[3] == 1) {
                                side = 0;
                            }
                            else if (slotsCopy[board[j] + 7] > 0 && counterValues[8] == 1) {
                                side = 7;
                            }
                        }
                        else if (slotsCopy[board[j] + 7] > 0 && counterValues[8] == 1) {
                            side = 7;
                        }
                        else if (slotsCopy[board[j]] > 0 && counterValues[3] == 1) {
                            side = 0;
                        }
                        if (side > -1) {
                            cellTypes[j] = board[j];
                            // E.g. color 3 on side 7 stores 3 * 2 + 7 * 2 = 20.
                            enemyX[j] = (short) (board[j] * 2 + side * 2);
                            slotsCopy[board[j] + side]--;
                        }
                        // Each flagged cell adds one to each charge gauge until it reaches its
                        // threshold, showing page 15 or 7 on the step that reaches it.
                        if (canFire && fireTicks < fireThreshold) {
                            fireTicks++;
                            if (fireTicks == fireThreshold) {
                                showPage(15, 1);
                            }
                        }
                        if (canFireAlt && gaugeValue2 < altThreshold) {
                            gaugeValue2++;
                            if (gaugeValue2 == altThreshold) {
                                showPage(7, 1);
                            }
                        }
                        // From level 5 on, every 100 matched cells during phase 1 place a new
                        // flag-4 cell on a random cell that lacks flag 2.
                        if (currentLevel > 4) {
                            comboTimer++;
                        }
                        if (comboTimer >= 100 && phase == 1) {
                            int pickCell;
                            for (pickCell = nextRandom() % 64; testCellFlag(pickCell, 2); pickCell = nextRandom() % 64) {
                            }
                            setCellFlag(pickCell, 4, 1);
                            comboTimer = 0;
                            boardChanged = true;
                            queueEvent(14);
                        }
                    }
                    shuffleColors();
                }
                break;
            }
            int slotHit = 0;
            int col;
            // At the start of each row the run restarts with its first cell as reference, so runs
            // never continue across rows.
            if ((col = i % 8) == 0) {
                runLen = 0;
                prevColor = board[i];
                runEnd = 0;
            }
            // A run of equal non-empty cells grows; at column 7 it is closed on the spot and
            // slotHit notes the edge. Otherwise a different cell closes the previous run into
            // runEnd and starts a new one of length 1.
            if (prevColor == board[i] && board[i] != -1) {
                runLen++;
                if (col == 7) {
                    runEnd = runLen;
                    runLen = 0;
                    slotHit = 1;
                }
            }
            else {
                runEnd = runLen;
                runLen = 1;
            }
            int row;
            // on the last row, scan each column upward for vertical runs
            if ((row = i / 8) == 7) {
                int j = row * 8;
                byte vertRun = 0;
                byte vertEnd = 0;
                byte vertColor = board[j + col];
                while (j > -1) {
                    if (vertColor == board[j + col] && board[j + col] != -1) {
                        vertRun++;
                        if (j == 0) {
                            vertEnd = vertRun;
                            vertRun = 0;
                            slotHit = 1;
                        }
                    }
                    else {
                        vertEnd = vertRun;
                        vertRun = 1;
                    }
                    // The run sits just below j: with rows 7, 6 and 5 of one color and row 4
                    // different, j is 32, vertRun is 1 and k = 0 to 2 flags 40, 48 and 56 plus
                    // col.
                    if (vertEnd >= 3) {
                        for (byte k = 0; k < vertEnd; k++) {
                            int cellNo;
                            setCellFlag(cellNo = j + col + (k + vertRun) * 8, 0, 1);
                        }
                        // In mode 0 a run of five or more marks one of its cells with flag 2, 16
                        // below j when slotHit is set, else 24 below, and starts the blink timer
                        // at 2500.
                        if (difficulty == 0 && vertEnd >= 5) {
                            blinkFrame = 0;
                            blinkTimer = 2500;
                            if (slotHit != 0) {
                                setCellFlag(j + col + 16, 2, 1);
                            }
                            else {
                                setCellFlag(j + col + 24, 2, 1);
                            }
                            boardChanged = true;
                            queueEvent(9);
                        }
                        vertEnd = 0;
                        matched = true;
                        if (chainBefore) {
                            bonusRate += 2;
                        }
                        else {
                            bonusRate++;
                            chainBefore = true;
                        }
                    }
                    vertColor = board[j + col];
                    j -= 8;
                }
            }
            // Marking steps left from the run's last cell: with colors A A A B in columns 0 to 3,
            // i is column 3, runLen is 1 and columns 2, 1 and 0 are flagged; a run closed at
            // column 7 has runLen 0 and includes i.
            if (runEnd >= 3) {
                for (byte k = 0; k < runEnd; k++) {
                    setCellFlag(i - runLen - k, 0, 1);
                }
                // Flag 2 goes to i - 2 for a run closed at the edge, else i - 3; either way it is
                // the third cell from the run's right end.
                if (difficulty == 0 && runEnd >= 5) {
                    blinkFrame = 0;
                    blinkTimer = 2500;
                    if (slotHit != 0) {
                        setCellFlag(i - 2, 2, 1);
                    }
                    else {
                        setCellFlag(i - 3, 2, 1);
                    }
                    boardChanged = true;
                    queueEvent(9);
                }
                runEnd = 0;
                matched = true;
                if (chainBefore) {
                    bonusRate += 2;
                }
                else {
                    bonusRate++;
                    chainBefore = true;
                }
            }
            // Updated after the checks so the next cell compares against this one.
            prevColor = board[i];
            i++;
        }
        return matched;
    }

    /**
     * Regenerates the 8 entries of defaultRow with random colors below colorCount, narrowed toward
     * upper colors the active side still has counts for. Each new entry must differ from its own
     * old value and from the entry just chosen to its left.
     */
    private static void shuffleColors() {
        byte[] prevRow = new byte[defaultRow.length];
        System.arraycopy(defaultRow, 0, prevRow, 0, defaultRow.length);
        // pick a new color per entry, avoiding its previous value and its left neighbour
        for (byte col = 0; col < 8; col++) {
            int floor;
            int colorsLeft = colorCount;
            floor = 0;
            // Checks upper colors from the top down while above colorCount / 2; the first with a
            // positive count sets floor to half the range. E.g. colorCount 6 checks 5 and 4: a
            // count on 5 gives picks 3 to 5, only on 4 gives 2 to 4, neither gives 0 to 3.
            for (byte i = (byte) (colorCount - 1); i > colorCount >> 1; i--) {
                if (slotCounts[i + activeSide * 7] > 0) {
                    floor = colorsLeft >> 1;
                    break;
                }
                colorsLeft--;
            }
            int pick = nextRandom() % (colorsLeft - floor) + floor;
            int done = 0;
            while (done == 0) {
                // For column 0 the neighbour index is 0 itself, which still holds the old value. A
                // clash steps up to the next color with a positive count on the active side, or
                // else draws a fresh random color, and the test repeats.
                if (pick == prevRow[col]
                        || pick == defaultRow[col > 0 ? col - 1 : col]) {
                    int found = 0;
                    for (int next = pick + 1; next < colorCount; next++) {
                        if (slotCounts[next + activeSide * 7] <= 0) continue;
                        pick = next;
                        found = 1;
                        break;
                    }
                    if (found != 0) continue;
                    pick = nextRandom() % colorCount;
                    continue;
                }
                done = 1;
            }
            defaultRow[col] = (byte) pick;
        }
        // After a board reset the first four entries take fixed colors 0, 0, 1, 0, and clearing
        // the flag limits this to one call per reset.
        if (boardReset) {
            defaultRow[0] = 0;
            defaultRow[1] = 0;
            defaultRow[2] = 1;
            defaultRow[3] = 0;
            boardReset = false;
        }
    }

}
