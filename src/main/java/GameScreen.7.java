/*
 * Runs a timed match-three board game on a MIDP GameCanvas in which two customers, seated on the
 * left and right, place orders that items passed to addToQueue fill. updateGame is the per-frame
 * step: it copies elapsedMillis into frameMillis, drives a phase machine chosen by gameMode and
 * phase, and then ticks customers, particles, animations and popups. updateCustomers moves each
 * customer through arriving, ordering, being served or running out of patience, and leaving, and
 * turns leftover patience into a payment added to pendingScore. moveCursor steers the cursor over
 * the 8x8 board or the side panel, and findPossibleMove scans the board for two neighbouring cells
 * whose exchange would line up three equal tiles.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every member is static, so the fields below form one shared game state that all the methods read
 * and write directly from frame to frame.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] shortTables;
    public static int[] intTable;
    public static int frameDelay = 100;
    public static int screenWidth;
    public static int screenHeight;
    public static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int menuIndex;
    public static int selectedIndex = -1;
    public static int keyStates;
    public static int elapsedMillis;
    public static int lastKey;
    public static int tickCount;
    public static byte[] byteData;
    public static short[] shortData;
    public static boolean soundOn;
    /**
     * Text table read by index; this code uses entry 48 for the landscape message and entry 63,
     * with a score placeholder, for the final completion message.
     */
    public static String[] labels = new String[92];
    public static Graphics graphics;
    public static boolean repaintScreen;
    public static int pressedKey;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuCursor;
    public static int menuScroll;
    public static int menuItemCount;
    public static String messageText;
    public static int gameMode;
    public static byte currentLevel;
    public static short totalReward;
    public static int totalScore;
    public static byte lives;
    public static boolean introShown;
    public static int animFrame;
    public static byte endReason;
    public static boolean isLandscape;
    public static boolean landscapeMessageShown;
    public static int effectTimer;
    public static boolean gameEnded;
    public static boolean musicPending;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static byte sideCursor;
    public static byte sideFocus;               // 0 = cursor on the board, 1 = cursor on the side panel
    public static int roundDuration;
    /**
     * Round phase: 0 waits one second and then queues the opening messages, 1 runs the round and
     * refills the board, 2 keeps refilling until both customer slots are empty, 3 waits two
     * seconds and judges the result, 4 advances after a pass, 5 restarts or ends after a failure,
     * and 6 shows the completion screen.
     */
    public static int phase;
    public static int frameMillis;              // time passed in the current frame
    /**
     * Grows by frameMillis only in modes 0 and 1, with no overlay, outside phase 0 and with input
     * enabled; once it passes roundDuration, phase 1 moves to phase 2.
     */
    public static int roundTime;
    public static byte orderTypeLimit;
    /**
     * Grows while the score sits between goalLow and goalHigh, and may overshoot 2000 by one frame
     * because the cap is checked before adding; above goalHigh it shrinks until it turns negative.
     */
    public static short bonusTimer;
    public static short servedCount;
    public static short secondFlagCount;
    public static short firstFlagCount;
    /**
     * Zero means no overlay is up; the round clock, normal patience growth and the actions of
     * phases 4 and 5 all wait for it to be zero.
     */
    public static byte overlayState;
    public static int phaseTimer;
    public static boolean sideOptionOne;
    public static boolean sideOptionTwo;
    public static boolean tutorialBoardEnabled;
    public static boolean inputEnabled;
    /**
     * Cells are indexed row * 8 + col, so one row up or down is an index offset of 8.
     */
    public static byte[] board;                 // 8x8 board, -1 marks an empty cell
    /**
     * -1 means nothing is selected; while a cell is selected, a cursor step inside the board
     * becomes a moveDirection.
     */
    public static int selectedCell;
    public static int cursorCol;
    public static int cursorRow;
    /**
     * Pending step as a board index offset (1 or -1 for a column, 8 or -8 for a row), 0 when idle;
     * moveCursor ignores all input until it is 0 again.
     */
    public static int moveDirection;
    public static byte queueLength;
    /**
     * Two halves of queueLength slots each, side s starting at s * queueLength; -1 marks a free
     * slot.
     */
    public static byte[] queues;
    public static int tileSize;
    public static int boardX;
    public static int boardY;
    public static boolean paused;
    /**
     * Raised by 1 for each served customer, or by 2 when patience was under 10; a passed level
     * adds it to totalReward, doubled if goalHigh was reached.
     */
    public static short rewardPoints;
    public static int currentScore;
    public static short goalLow;
    public static short goalHigh;
    public static int leftBonus;
    public static int rightBonus;
    /**
     * Payments of leaving customers collect here; phase 3 does not judge the level until it is
     * back to zero.
     */
    public static int pendingScore;
    // two customers of five entries each: kind, order type, timer, state, flags
    public static int[] customers;
    /**
     * Side whose patience timer runs 25% faster and that addToQueue serves first; each departure
     * sets it to the other side.
     */
    public static byte activeSide;
    /**
     * Milliseconds a customer's timer needs to bring patience from 0 to 100.
     */
    public static int patienceDuration;
    /**
     * Patience as a percentage of patienceDuration, 0 to 100; at 100 the customer leaves without
     * paying.
     */
    public static int leftPatience;
    public static int rightPatience;
    public static int spawnTimer;
    public static int[] orderItems;             // seven item counts per side
    /**
     * -1 when unused; otherwise patience is pulled down toward this value at 100 points per
     * second, after which the timer is reset to match it.
     */
    public static int leftPatienceTarget;
    public static int rightPatienceTarget;
    /**
     * Recomputed every frame from the order price, patience and flags, and added to pendingScore
     * when the customer leaves.
     */
    public static short leftPayment;
    public static short rightPayment;
    /**
     * 0 means off; a value of 1 starts it, and it counts milliseconds until it passes 1200 and
     * drops back to 0.
     */
    public static short leftCoinTimer;
    public static short rightCoinTimer;
    /**
     * Seven item counts per order type, read from orderType * 7; counts of zero or less mean that
     * item is not needed.
     */
    public static byte[] recipes;
    /**
     * Base price of each order type, indexed by the customer's order type entry.
     */
    public static short[] orderPrices;
    public static boolean levelFailed;

    // Looks for a swap that would line up three equal tiles; optionally marks the two cells involved.
    private static int findPossibleMove(boolean mark) {
        // The result is secondCell - firstCell, which for every pattern below is 1, -1, 8 or -8,
        // so the two cells are always neighbours; 0 means no move was found.
        int horizontalHits = 0;
        int verticalHits = 0;
        int firstCell = -1;
        int secondCell = -1;
        for (int row = 0; row < 8; row++) {
            // The run colour restarts with each row, so horizontal runs never wrap from one row
            // into the next.
            byte runColor = -1;
            for (int col = 0; col < 8; col++) {
                int cell = row * 8 + col;
                if (board[cell] > -1) {
                    // A match here means this cell and the one to its left share a colour, so the
                    // code looks for a third tile that one step would bring next to the pair.
                    if (board[cell] == runColor) {
                        // Example: cells 0 and 1 hold colour 2 and cell 3 holds colour 2; at cell
                        // 1 this finds cell 3, marks cells 2 and 3, and returns 1, since
                        // exchanging them fills cell 2 and completes 0, 1, 2.
                        if (col + 2 < 8 && board[cell + 2] == runColor) {
                            firstCell = cell + 1;
                            secondCell = cell + 2;
                            break;
                        }
                        // Mirror of the case above: the third tile sits two cells left of the
                        // pair, across the gap at cell - 2.
                        if (col - 3 > -1 && board[cell - 3] == runColor) {
                            firstCell = cell - 2;
                            secondCell = cell - 3;
                            break;
                        }
                        // These four tests look diagonally: a tile above or below the cell right
                        // of the pair, or the cell left of the pair, could be moved vertically
                        // into line.
                        if (col + 1 < 8 && row > 0 && board[cell + 1 - 8] == runColor) {
                            firstCell = cell + 1;
                            secondCell = cell + 1 - 8;
                            break;
                        }
                        if (col + 1 < 8 && row + 1 < 8 && board[cell + 1 + 8] == runColor) {
                            firstCell = cell + 1;
                            secondCell = cell + 1 + 8;
                            break;
                        }
                        if (col - 2 > -1 && row > 0 && board[cell - 2 - 8] == runColor) {
                            firstCell = cell - 2;
                            secondCell = cell - 2 - 8;
                            break;
                        }
                        if (col - 2 > -1 && row + 1 < 8 && board[cell - 2 + 8] == runColor) {
                            firstCell = cell - 2;
                            secondCell = cell - 2 + 8;
                            break;
                        }
                    } else {
                        // The cell starts a new run; the two tests look for X ? X in the row where
                        // the middle gap has a tile of the same colour directly above or below.
                        runColor = board[cell];
                        if (col + 2 < 8 && row > 0 && board[cell + 1 - 8] == runColor && board[cell + 2] == runColor) {
                            firstCell = cell + 1 - 8;
                            secondCell = cell + 1;
                            break;
                        }
                        if (col + 2 < 8 && row + 1 < 8 && board[cell + 1 + 8] == runColor && board[cell + 2] == runColor) {
                            firstCell = cell + 1 + 8;
                            secondCell = cell + 1;
                            break;
                        }
                    }
                    // runColor equals this cell's colour at this point, so the vertical tests
                    // compare against the cell itself.
                    if (row > 0) {
                        // This cell and the one above match, so the code looks for a third tile
                        // that one step would bring to either end of the vertical pair.
                        if (runColor == board[cell - 8]) {
                            if (row + 2 < 8 && board[cell + 16] == runColor) {
                                firstCell = cell + 8;
                                secondCell = cell + 16;
                                break;
                            }
                            if (col > 0 && row + 1 < 8 && board[cell + 8 - 1] == runColor) {
                                firstCell = cell + 8;
                                secondCell = cell + 8 - 1;
                                break;
                            }
                            if (col < 7 && row + 1 < 8 && board[cell + 8 + 1] == runColor) {
                                firstCell = cell + 8;
                                secondCell = cell + 8 + 1;
                                break;
                            }
                            if (row - 3 > -1 && board[cell - 24] == runColor) {
                                firstCell = cell - 16;
                                secondCell = cell - 24;
                                break;
                            }
                            if (col > 0 && row - 2 > -1 && board[cell - 16 - 1] == runColor) {
                                firstCell = cell - 16;
                                secondCell = cell - 16 - 1;
                                break;
                            }
                            if (col < 7 && row - 2 > -1 && board[cell - 16 + 1] == runColor) {
                                firstCell = cell - 16;
                                secondCell = cell - 16 + 1;
                                break;
                            }
                        } else {
                            // Otherwise this cell and the one two rows up match with a gap between
                            // them, and the gap's left or right neighbour could be moved in.
                            if (col + 1 < 8 && row - 2 > -1 && board[cell - 16] == runColor && board[cell - 8 + 1] == runColor) {
                                firstCell = cell - 8;
                                secondCell = cell - 8 + 1;
                                break;
                            }
                            if (col > 0 && row - 2 > -1 && board[cell - 16] == runColor && board[cell - 8 - 1] == runColor) {
                                firstCell = cell - 8;
                                secondCell = cell - 8 - 1;
                                break;
                            }
                        }
                    }
                } else {
                    // An empty cell breaks any run, so the next tile starts fresh.
                    runColor = -1;
                }
            }
            // Each break leaves only the column loop, so the check after every row returns the
            // first find, which is the topmost row that has one.
            if (firstCell > -1 && secondCell > -1) {
                if (mark) {
                    // Only with mark set are the two cells flagged; without it the call is a pure
                    // query.
                    setCellFlag(firstCell, 1, 1);
                    setCellFlag(secondCell, 1, 1);
                }
                return secondCell - firstCell;
            }
        }
        return 0;
    }

    /**
     * Does nothing while a move is animating, in mode 4 unless the board is enabled there, in
     * phase 3, or while input is disabled.
     */
    private static void moveCursor(int dx, int dy) {
        if (moveDirection == 0 && (gameMode != 4 || tutorialBoardEnabled) && phase != 3 && inputEnabled) {
            if (sideFocus == 0) {
                cursorCol += dx;
                cursorRow += dy;
                int hadSelection = 0;
                if (selectedCell > -1) {
                    hadSelection = 1;
                }
                // A step turns into a move only if a cell was selected and the cursor stays on the
                // board.
                int keepMoving = hadSelection;
                // Stepping off the left or right edge offers focus to the side panel and clamps
                // the column, so the cursor stays on the board if the panel refuses it.
                if (cursorCol < 0) {
                    focusSidePanel();
                    cursorCol = 0;
                    keepMoving = 0;
                } else if (cursorCol >= 8) {
                    focusSidePanel();
                    cursorCol = 7;
                    keepMoving = 0;
                }
                if (cursorRow < 0) {
                    cursorRow = 0;
                    keepMoving = 0;
                } else if (cursorRow >= 8) {
                    cursorRow = 7;
                    keepMoving = 0;
                }
                // The step is stored as an index offset, for example a step right gives 1 and a
                // step down gives 8, matching the board's row * 8 + col layout.
                if (keepMoving != 0) {
                    if (dx > 0) {
                        moveDirection = 1;
                    } else if (dx < 0) {
                        moveDirection = -1;
                    } else if (dy > 0) {
                        moveDirection = 8;
                    } else if (dy < 0) {
                        moveDirection = -8;
                    }
                }
                return;
            }
            // Down and up cycle 0 to 1 to 2 and back, skipping options that are off; with only
            // sideOptionTwo on, down goes 0 to 2 and 2 back to 0.
            if (dy == 1) {
                if (sideCursor == 0) {
                    if (sideOptionOne) {
                        sideCursor = 1;
                    } else if (sideOptionTwo) {
                        sideCursor = 2;
                    }
                } else if (sideCursor == 1) {
                    if (sideOptionTwo) {
                        sideCursor = 2;
                    } else {
                        sideCursor = 0;
                    }
                } else if (sideCursor == 2) {
                    sideCursor = 0;
                }
            }
            if (dy == -1) {
                if (sideCursor == 0) {
                    if (sideOptionTwo) {
                        sideCursor = 2;
                    } else if (sideOptionOne) {
                        sideCursor = 1;
                    }
                } else if (sideCursor == 1) {
                    sideCursor = 0;
                } else if (sideCursor == 2) {
                    if (sideOptionOne) {
                        sideCursor = 1;
                    } else {
                        sideCursor = 0;
                    }
                }
            }
            // Returning right lands on column 0 at row 1 + sideCursor * 3, so entries 0, 1 and 2
            // map to rows 1, 4 and 7.
            if (dx == 1) {
                cursorCol = 0;
                cursorRow = 1 + sideCursor * 3;
                sideFocus = 0;
                return;
            }
            // Returning left lands on column 7 and keeps the current row.
            if (dx == -1) {
                cursorCol = 7;
                sideFocus = 0;
            }
            return;
        }
    }

    private static void focusSidePanel() {
        // The panel is unavailable on level 0 or below unless gameMode is 1; then sideCursor stays
        // -1 and focus is not moved.
        if (currentLevel <= 0 && gameMode != 1) {
            sideCursor = -1;
        } else {
            sideCursor = 0;
        }
        if (sideCursor > -1) {
            sideFocus = 1;
            // Entering the panel drops any board selection, so no move can start from there.
            selectedCell = -1;
        }
    }

    /**
     * Returns false once the game should stop, that is after it has ended, after a mode 1 score is
     * submitted, or after the last life is lost; otherwise it returns true.
     */
    private static boolean updateGame() {
        if (gameEnded) {
            return false;
        }
        // Once the screen is wider than tall, this method never clears isLandscape again, so every
        // later frame only shows the message and requests a repaint.
        if (screenWidth > screenHeight && !isLandscape) {
            isLandscape = true;
            landscapeMessageShown = false;
        }
        if (isLandscape) {
            if (!landscapeMessageShown) {
                // The message box is laid out once and then kept until landscapeMessageShown is
                // reset.
                layoutBox(0, labels[48], 0, 0, screenWidth, screenHeight - 1 - fontHeight(1024), screenWidth >> 5, screenHeight >> 5, 15, true);
                landscapeMessageShown = true;
            }
            repaintScreen = true;
            return true;
        }
        // Every timer below advances by this one frame value, so they all stay in step.
        frameMillis = elapsedMillis;
        if (gameMode == 3) {
            if (updateOverlay()) {
                return true;
            }
            updateStatsScreen();
            repaintScreen = true;
            return true;
        }
        if (gameMode == 2) {
            // The first frame in mode 2 only queues the two intro messages; later frames handle
            // the overlay and intro screen.
            if (!introShown) {
                queueMessage(7);
                queueMessage(8);
                introShown = true;
            } else {
                if (updateOverlay()) {
                    return true;
                }
                updateIntroScreen();
            }
            repaintScreen = true;
            return true;
        }
        if ((gameMode == 1 || gameMode == 0) && overlayState == 0 && phase != 0 && inputEnabled && roundTime <= roundDuration) {
            roundTime += frameMillis;
        }
        updateBoard(false);
        if (updateOverlay()) {
            return true;
        }
        // customers[3] is the left customer's state; state 1 means it is waiting with its order,
        // which prompts a hint for levels 0 to 3.
        if (gameMode != 4 && customers[3] == 1) {
            if (currentLevel == 0) {
                showHint(5);
            } else if (currentLevel == 1) {
                showHint(11);
            } else if (currentLevel == 2) {
                showHint(12);
            } else if (currentLevel == 3) {
                showHint(13);
            }
        }
        updateEffects();
        // Phase 0 gives one second of lead-in before the opening messages are queued and the round
        // starts.
        if (phase == 0) {
            phaseTimer += frameMillis;
            if (phaseTimer >= 1000) {
                if (gameMode == 0) {
                    queueMessage(3);
                    if (currentLevel == 0) {
                        queueMessage(5);
                    }
                } else if (gameMode == 1) {
                    queueMessage(10);
                } else if (gameMode == 4) {
                    queueMessage(13);
                }
                phase = 1;
                phaseTimer = 0;
            }
        } else if (phase == 1) {
            refillBoard();
            if (roundTime > roundDuration) {
                phase = 2;
            }
        } else if (phase == 2) {
            // Phase 2 lasts until both slots show -1 as their kind, that is until both customers
            // have left.
            if (customers[0] == -1 && customers[5] == -1) {
                phase = 3;
                if (sideFocus == 0) {
                    spawnParticles(5, 20, boardX + cursorCol * tileSize, boardY + cursorRow * tileSize, tileSize, tileSize, 0);
                }
            }
            refillBoard();
        } else if (phase == 3) {
            // Mode 4 skips scoring and moves on to phase 4 two seconds after its message.
            if (gameMode == 4) {
                phaseTimer += frameMillis;
                if (phaseTimer > 2000) {
                    phaseTimer = 0;
                    queueMessage(14);
                    phase = 4;
                }
            } else if (!paused) {
                phaseTimer += frameMillis;
                // Judging waits until every payment has been counted into the score.
                if (phaseTimer > 2000 && pendingScore == 0) {
                    phaseTimer = 0;
                    if (gameMode == 0) {
                        // Example: with rewardPoints 5, a score at or above goalHigh adds 10 to
                        // totalReward, and a score between goalLow and goalHigh adds 5.
                        if (currentScore >= goalLow) {
                            if (currentScore >= goalHigh) {
                                totalReward += rewardPoints * 2;
                            } else {
                                totalReward += rewardPoints;
                            }
                            totalScore += currentScore;
                            queueMessage(1);
                            phase = 4;
                            // A pass saves the next level and a failure saves the current one, so
                            // a restart resumes the right level.
                            saveLevel(currentLevel + 1);
                        } else {
                            playSound(17, 1);
                            lives--;
                            levelFailed = true;
                            if (lives < 1) {
                                queueMessage(11);
                            } else {
                                queueMessage(4);
                            }
                            phase = 5;
                            saveLevel(currentLevel);
                        }
                    } else if (gameMode == 1) {
                        queueMessage(2);
                        phase = 4;
                    }
                }
            }
        } else if (phase == 4 && overlayState == 0) {
            playSound(0, 200);
            if (gameMode == 0) {
                currentLevel++;
                // After the 25th level the game shows the final score in phase 6 and clamps
                // currentLevel back to 24, the last valid level.
                if (currentLevel >= 25) {
                    layoutBox(1024, replacePlaceholder(labels[63], "" + totalScore, 1), 19, screenHeight, screenWidth - 38, screenHeight << 1, 0, 0, 8, true);
                    phase = 6;
                    currentLevel = 24;
                } else {
                    startLevel(currentLevel, true);
                }
            } else {
                // Mode 1 ends after one round: the score is submitted and the frame loop is told
                // to stop.
                if (gameMode == 1) {
                    endReason = 0;
                    submitScore(currentScore);
                    return false;
                }
                if (gameMode == 4) {
                    startLevel((byte) 0, false);
                }
            }
        } else if (phase == 5 && overlayState == 0) {
            // When no lives remain the game ends with endReason 1 and the total score; otherwise
            // the same level starts again.
            resetRound();
            if (lives < 1) {
                lives = 0;
                endReason = 1;
                submitScore(totalScore);
                finishGame();
                gameEnded = true;
                return false;
            }
            startLevel(currentLevel, false);
        } else if (phase == 6) {
            updateGameComplete();
            repaintScreen = true;
            return true;
        }
        updateParticles();
        updateCustomers();
        updateAnimations();
        updatePopups();
        // The bonus timer runs only in modes 0 and 1.
        if (gameMode == 0 || gameMode == 1) {
            if (currentScore >= goalLow && currentScore < goalHigh) {
                if (bonusTimer < 2000) {
                    bonusTimer += frameMillis;
                }
            } else if (currentScore >= goalHigh && bonusTimer > -1) {
                bonusTimer -= frameMillis;
            }
        }
        // The music choice depends on the level: track 2 below level 15 and track 3 from level 15
        // on.
        if (musicPending) {
            if (currentLevel < 15) {
                playSound(2, 200);
            } else {
                playSound(3, 200);
            }
            musicPending = false;
        }
        repaintScreen = true;
        return true;
    }

    private static void updateCustomers() {
        // Each side owns five customers entries from base 0 or 5 and seven orderItems entries from
        // side * 7; a kind below 0 means the slot is empty.
        for (byte side = 0; side < 2; side++) {
            int base;
            if (side == 0) {
                base = 0;
            } else {
                base = 5;
            }
            if (customers[base] > -1) {
                int patience = side == 0 ? leftPatience : rightPatience;
                short price = orderPrices[customers[1 + base]];
                if (patience > 5) {
                    // The price loses up to half its value as patience rises: price 100 at
                    // patience 40 becomes 100 - 50 * 40 / 100 = 80, and patience of 5 or less
                    // keeps the full price.
                    price -= price / 2 * patience / 100;
                }
                short bonus = 0;
                // Flag values act as bits: 1 adds 30, 2 adds 20, and 3 adds both for 50.
                if (customers[4 + base] == 3 || customers[4 + base] == 1) {
                    bonus = 30;
                }
                if (customers[4 + base] == 3 || customers[4 + base] == 2) {
                    bonus += 20;
                }
                // A customer whose patience ran out pays nothing, bonus included.
                if (patience == 100) {
                    price = 0;
                    bonus = 0;
                }
                if (side == 0) {
                    leftPayment = (short) (price + bonus);
                } else {
                    rightPayment = (short) (price + bonus);
                }
                // State 0 is arrival: after one second the customer starts waiting in state 1, and
                // the first arrival also turns input on.
                if (customers[3 + base] == 0) {
                    customers[2 + base] += frameMillis;
                    if (customers[2 + base] >= 1000) {
                        customers[3 + base] = 1;
                        customers[2 + base] = 0;
                        if (!inputEnabled) {
                            inputEnabled = true;
                        }
                    }
                } else if (customers[3 + base] == 2) {
                    customers[2 + base] += frameMillis;
                    if (customers[2 + base] >= 1000) {
                        customers[3 + base] = 4;
                        servedCount++;
                        if (customers[4 + base] == 1 || customers[4 + base] == 3) {
                            firstFlagCount++;
                        }
                        if (customers[4 + base] == 2 || customers[4 + base] == 3) {
                            secondFlagCount++;
                        }
                        showHint(8);
                        if (patience < 10) {
                            rewardPoints += 2;
                        } else {
                            rewardPoints++;
                        }
                        customers[2 + base] = 0;
                    }
                } else if (customers[3 + base] == 3) {
                    customers[2 + base] += frameMillis;
                    if (customers[2 + base] >= 2000) {
                        customers[3 + base] = 5;
                        customers[2 + base] = 0;
                    }
                } else if (customers[3 + base] == 4) {
                    customers[2 + base] += frameMillis;
                    if (customers[2 + base] >= 500) {
                        customers[3 + base] = 5;
                        if (base == 0) {
                            leftCoinTimer = 1;
                        } else {
                            rightCoinTimer = 1;
                        }
                        customers[2 + base] = 0;
                    }
                } else {
                    // State 1 is waiting: the order is done once no item count is above zero, and
                    // -1 entries count as done.
                    if (customers[3 + base] != 5) {
                        int itemsLeft = 0;
                        for (byte slot = 0; slot < 7; slot++) {
                            if (orderItems[slot + side * 7] > 0) {
                                itemsLeft = 1;
                                break;
                            }
                        }
                        if (itemsLeft == 0) {
                            customers[3 + base] = 2;
                            customers[2 + base] = 0;
                            if (side == 0) {
                                if (leftPatience < 10) {
                                    spawnParticles(1, 10, panelX + panelWidth - 44, panelY + 14, 22, 14, 0);
                                }
                            } else if (rightPatience < 10) {
                                spawnParticles(1, 10, panelX + 22, panelY + 14, 22, 14, 0);
                            }
                            if (gameMode == 4) {
                                phase = 3;
                            }
                            // A served customer skips the patience update for this frame.
                            continue;
                        }
                        int target = side == 0 ? leftPatienceTarget : rightPatienceTarget;
                        int newPatience;
                        int oldPatience = newPatience = side == 0 ? leftPatience : rightPatience;
                        // While a target is set, patience falls by 100 * frameMillis / 1000, for
                        // example 10 per 100 ms frame; on reaching the target, the timer is set to
                        // patienceDuration * target / 100 so normal growth resumes from there.
                        if (target > -1) {
                            if (newPatience > target) {
                                if ((newPatience -= 100 * frameMillis / 1000) < 0) {
                                    newPatience = 0;
                                }
                            } else {
                                customers[2 + base] = patienceDuration * target / 100;
                                target = -1;
                            }
                        } else if (!paused && overlayState == 0 && gameMode != 4) {
                            if (side == activeSide) {
                                // The active side's timer runs at 1.25 times speed: a 100 ms frame
                                // adds 125.
                                customers[2 + base] += frameMillis + (frameMillis >> 2);
                            } else {
                                customers[2 + base] += frameMillis;
                            }
                            // Patience is the timer's share of patienceDuration; reaching 100
                            // switches to state 3.
                            if ((newPatience = 100 * customers[2 + base] / patienceDuration) >= 100) {
                                customers[3 + base] = 3;
                                customers[2 + base] = 0;
                            }
                        }
                        // Comparing old and new values gives one warning, sound and particle burst
                        // as patience first crosses 90.
                        if (oldPatience < 90 && newPatience >= 90) {
                            showHint(15);
                            playSound(6, 1);
                            if (side == 0) {
                                spawnParticles(5, 10, panelX + panelWidth - 44, panelY + 14, 44, 14, 0);
                            } else {
                                spawnParticles(5, 10, panelX, panelY + 14, 44, 14, 0);
                            }
                        }
                        if (side == 0) {
                            leftPatience = newPatience;
                            leftPatienceTarget = target;
                            continue;
                        }
                        rightPatience = newPatience;
                        rightPatienceTarget = target;
                        continue;
                    }
                    // State 5 is leaving: a customer with patience left waits half a second, while
                    // one at 100 leaves at once.
                    int leaving = 0;
                    if (patience < 100) {
                        customers[2 + base] += frameMillis;
                        if (customers[2 + base] >= 500) {
                            leaving = 1;
                        }
                    } else {
                        leaving = 1;
                    }
                    if (leaving != 0) {
                        // Only a customer who did not run out of patience adds its payment to
                        // pendingScore.
                        if (patience < 100) {
                            if (side == 0) {
                                pendingScore += leftPayment;
                            } else {
                                pendingScore += rightPayment;
                            }
                            playSound(5, 1);
                        }
                        // Clearing all five entries and the seven item counts to -1 marks the slot
                        // as empty for the spawn check below.
                        for (byte entry = 0; entry < 5; entry++) {
                            customers[base + entry] = -1;
                        }
                        for (byte slot = 0; slot < 7; slot++) {
                            orderItems[slot + side * 7] = -1;
                        }
                        // After any departure, the active side becomes the other side.
                        if (side == 0) {
                            activeSide = 1;
                        } else {
                            activeSide = 0;
                        }
                    }
                }
            }
        }
        // New customers arrive only during phase 1, and only into an empty slot.
        if (phase == 1 && (customers[0] == -1 || customers[5] == -1)) {
            if (gameMode == 4) {
                if (customers[0] == -1) {
                    // In mode 4 the left slot's timer entry, left at -1 when it was cleared,
                    // counts one second before a fixed order for three of item 0 and three of item
                    // 1 appears.
                    customers[2] += frameMillis;
                    if (customers[2] > 1000) {
                        leftPatience = 0;
                        leftPayment = 0;
                        leftBonus = 0;
                        customers[0] = 0;
                        customers[1] = 0;
                        orderItems[0] = 3;
                        orderItems[1] = 3;
                        queues[0] = -1;
                        queues[1] = -1;
                        customers[3] = 0;
                        customers[2] = 0;
                        playSound(18, 1);
                        showHint(6);
                        showHint(7);
                    }
                }
            } else {
                // Outside mode 4 a shared countdown spaces arrivals, and the left slot is filled
                // first when both are empty.
                spawnTimer -= frameMillis;
                if (spawnTimer <= 0) {
                    int base;
                    int itemBase;
                    if (customers[0] == -1) {
                        base = 0;
                        itemBase = 0;
                        leftPatience = 0;
                        leftPayment = 0;
                        leftBonus = 0;
                    } else {
                        base = 5;
                        itemBase = 7;
                        rightPatience = 0;
                        rightPayment = 0;
                        rightBonus = 0;
                    }
                    customers[base] = (byte) (nextRandom() % 5);
                    // For a non-negative random value, the order type is one of the three types
                    // just below orderTypeLimit, for example 3 to 5 when the limit is 6.
                    byte orderType = (byte) (orderTypeLimit - 3 + nextRandom() % 3);
                    customers[1 + base] = orderType;
                    byte recipeBase = (byte) (customers[1 + base] * 7);
                    for (byte slot = 0; slot < 7; slot++) {
                        orderItems[itemBase + slot] = -1;
                        // The recipe counts are copied, and items with no count become -1 so they
                        // never count as needed.
                        if (recipes[recipeBase + slot] > 0) {
                            orderItems[itemBase + slot] = recipes[recipeBase + slot];
                        }
                    }
                    // The side's item queue is emptied for the new order.
                    for (byte slot = 0; slot < queueLength; slot++) {
                        if (base == 0) {
                            queues[slot] = -1;
                        } else {
                            queues[slot + queueLength] = -1;
                        }
                    }
                    customers[3 + base] = 0;
                    // The next customer cannot arrive for at least 1.5 seconds.
                    spawnTimer = 1500;
                    playSound(18, 1);
                }
            }
        }
        // The coin timers run only after state 4 has set them to 1.
        if (leftCoinTimer > 0) {
            leftCoinTimer += frameMillis;
            if (leftCoinTimer > 1200) {
                leftCoinTimer = 0;
            }
        }
        if (rightCoinTimer > 0) {
            rightCoinTimer += frameMillis;
            if (rightCoinTimer > 1200) {
                rightCoinTimer = 0;
            }
        }
    }

    // Hands an item to the active customer, or to the other one if the active one does not need it.
    private static void addToQueue(byte item) {
        // A negative item stands for nothing and is ignored.
        if (item < 0) {
            return;
        }
        // The active side has priority; the item lowers its count and goes into the first free
        // slot of that side's queue.
        if (orderItems[item + activeSide * 7] > 0) {
            orderItems[item + activeSide * 7]--;
            for (byte slot = 0; slot < queueLength; slot++) {
                if (queues[activeSide * queueLength + slot] == -1) {
                    queues[activeSide * queueLength + slot] = item;
                    break;
                }
            }
            return;
        }
        // Otherwise the item goes to the other side if it still needs it; if neither side needs
        // it, nothing changes.
        int other = 0;
        if (activeSide == 0) {
            other = 1;
        }
        int otherSide = other;
        if (orderItems[item + otherSide * 7] > 0) {
            orderItems[item + otherSide * 7]--;
            for (byte slot = 0; slot < queueLength; slot++) {
                if (queues[otherSide * queueLength + slot] == -1) {
                    queues[otherSide * queueLength + slot] = item;
                    return;
                }
            }
            return;
        }
    }
}
