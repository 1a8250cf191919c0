/*
 * Runs the per-frame update and drawing logic of a match-3 board eight cells wide, whose per-cell
 * state sits in parallel static arrays indexed row * 8 + col. updateGameplay animates a swap,
 * commits it through scanMatches, times cell clears, then drops gems one row per step and refills
 * the top row until the board settles. updateHint, updateEffects, updateTipQueue and
 * updateMessageQueue advance their own timers by frameDelta and share idleTimer, busyFlag and the
 * message queue. showMessage(0) sets reshuffleRequested, and updateHint acts on it only once
 * busyFlag is back to 0. Several timers use -1 to mean inactive.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Match-3 game screen: the gem board (8 columns), swaps, drops, tips, messages and effects.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    public static short[][] palettes;
    public static int[] stateTable = new int[299];
    public static int[] metrics;
    public static int screenWidth;
    public static int screenHeight;
    public static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int activeFont = -1;
    public static Graphics activeGraphics = null;
    public static int keyState;
    public static int lastFrameTime;
    public static int gameTime;
    public static boolean paused;
    public static int gameState;
    public static byte[] options; // 1 = tip already shown
    public static short[] images;
    public static byte loadingStep;
    public static boolean soundOn;
    public static String[] labels = new String[92];
    public static int[] eventBuffer = new int[20];
    public static boolean gameTimePaused;
    public static DataInputStream resourceStream;
    public static boolean messageWaiting;
    public static int[] tempValues = new int[5];
    public static short[] spriteImages = new short[150];
    public static int menuIndex;
    public static int menuCount;
    public static int menuScroll;
    public static int dialogX;
    public static int dialogY;
    public static String dialogText;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int dialogLines;
    public static int dialogLine;
    public static String titleText;
    public static int difficulty;
    public static byte currentLevel;
    public static int coinTotal;
    public static byte difficulty2;
    public static byte activeMenu;
    public static int inputBlockedUntil;
    public static int hudX;
    public static int hudWidth;
    public static int frameDelta;
    public static short[] sineTable;
    public static byte busyFlag; // 0: idle, 1: waiting for the player, 2: timed message
    public static int idleTimer;
    public static short fireThreshold;
    public static short altThreshold;
    /**
     * FIFO of message codes shown by showMessage; slot 0 is the head and -1 marks a free slot.
     */
    public static byte[] actionQueue;
    public static int fadeTimer;
    /**
     * FIFO of tip IDs; slot 0 is the tip in progress and -1 marks a free slot.
     */
    public static short[] tipQueue;
    /**
     * Non-negative while the head tip waits to be shown; set to -1000 once it is shown, then
     * counts back to 0 before the queue shifts.
     */
    public static short tipTimer;
    public static boolean tipOnRight;
    public static boolean allowMove;
    public static byte[] gemColors; // -1: empty cell
    public static byte[] cellFlags; // 0: clearing, 1: hint, 2: bomb, 3: bomb exploding, 4: gold gem, 5: gold gem breaking
    /**
     * Indexed by column (cell % 8); gives the color placed into an empty top-row cell during a
     * drop step.
     */
    public static byte[] refillColors;
    /**
     * Nonzero while a hint is shown; holds the result of findPossibleMove(true) and is reset when
     * the board starts moving.
     */
    public static int hintMatch;
    /**
     * Per-cell clear time in milliseconds; -1 means the cell is not clearing, and 500 empties the
     * cell.
     */
    public static short[] clearTimers;
    public static byte[] cellTypes;
    /**
     * Index of the first cell of a swap, or -1 when no cell is selected.
     */
    public static int selectedCell;
    public static int cursorCol;
    public static int cursorRow;
    /**
     * Index difference from the selected cell to the target: 1 or -1 for a sideways swap, 8 or -8
     * for a vertical one, 0 when none.
     */
    public static int moveDirection;
    /**
     * True during the swap-back pass, so a failed swap is reversed once and not bounced back and
     * forth.
     */
    public static boolean animReversed;
    public static int tileSize;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static boolean reshuffleRequested;
    public static boolean boardDirty;
    public static boolean cleanupPending;
    /**
     * Milliseconds into the current blink phase; blinkFrameIndex -1 turns blinking off.
     */
    public static int blinkTimer;
    public static byte blinkFrameIndex;
    public static short levelBonus;
    public static boolean isMoving;
    public static boolean boardReset;
    public static int swapOffsetX;
    public static int swapOffsetY;
    public static int swapTimer;
    public static int dropTimer;
    /**
     * Pixel offset of falling gems within the current 200 ms drop step, from 0 to tileSize.
     */
    public static int dropDistance;
    public static int currentScore;
    public static short goalLow;
    public static short goalHigh;
    /**
     * Part of bonusRate already counted during the one-second bonus; bonusRate is the full amount
     * added to currentScore at the end.
     */
    public static int bonusAmount;
    public static int bonusRate;
    public static short bonusTimer;
    public static int[] hudState;
    public static int rightMeter;
    public static int leftMeter;
    public static int altCharge;
    public static int fireCharge;
    /**
     * Gauge frame and phase timer; a negative gaugeTimer marks the phase in which the frame counts
     * down.
     */
    public static int gaugeFrame;
    public static int gaugeTimer;
    /**
     * Start positions, HUD sides and 500 ms timers of the flying icons; a timer of -1 means that
     * icon is not flying.
     */
    public static int flyStartX;
    public static int flyStartY2;
    public static int flyStartY0;
    public static int flyStartY1;
    public static boolean flyRight2;
    public static boolean flyRight3;
    public static boolean flyRight1;
    public static boolean flyRight0;
    public static int flyTimer2;
    public static int flyTimer0;
    public static int flyTimer1;
    public static int flyTimer3;

    /**
     * Runs once per frame in a fixed order: pending cleanup, swap animation, cell clears, drop and
     * refill, then the blink animation. Each stage reads the flags set by the stages before it in
     * the same frame.
     */
    private static void updateGameplay()
    {
        // Clean up unreachable cells.
        if( cleanupPending ) {
            clearUnreachableCells();
        }

        // Swap animation
        if( moveDirection != 0 && !boardDirty ) {
            if( selectedCell > -1 ) {
                swapTimer += frameDelta;

                // After 200 ms the swap is committed to the arrays and the offsets go back to
                // zero, so drawing switches from the offsets to the swapped cells.
                if( swapTimer >= 200 ) {
                    swapTimer = 0;
                    moveDirection = 0;
                    swapOffsetX = 0;
                    swapOffsetY = 0;
                    final int from = selectedCell;
                    // The target cell comes from the cursor, e.g. row 2, column 3 gives 2 * 8 + 3
                    // = 19.
                    final int to = cursorRow * 8 + cursorCol;
                    swapCells( from, to );
                    boardDirty = scanMatches();
                    // No match on the first pass: selectedCell goes back to from and the same
                    // direction is kept, so the next 200 ms swaps the pair again and restores the
                    // board. On that second pass animReversed is true, so the code falls through
                    // and clears it.
                    if( !boardDirty && !animReversed ) {
                        // No match: swap back
                        moveDirection = to - from;
                        selectedCell = from;
                        animReversed = true;
                        return;
                    }
                    dropTimer = 0;
                    animReversed = false;
                    isMoving = true;
                } else {
                    // Offsets grow linearly over 200 ms, e.g. tileSize 24 and swapTimer 100 give
                    // 12 pixels.
                    if( moveDirection == 8 ) {
                        swapOffsetY = swapTimer * tileSize / 200;
                    }
                    if( moveDirection == -1 ) {
                        swapOffsetX = -(swapTimer * tileSize / 200);
                    }
                    if( moveDirection == -8 ) {
                        swapOffsetY = -(swapTimer * tileSize / 200);
                    }
                    if( moveDirection == 1 ) {
                        swapOffsetX = swapTimer * tileSize / 200;
                    }
                }
            } else {
                // A direction with no selected cell is dropped, not animated.
                moveDirection = 0;
            }
        }

        // Cells being cleared
        for( byte i = 0; i < clearTimers.length; i++ ) {
            // A cell counts while its clear timer runs or while it carries flag 3, an exploding
            // bomb.
            if( clearTimers[i] > -1 || testCellFlag( i, 3 ) ) {
                clearTimers[i] += frameDelta;

                // At 500 ms the cell is emptied, its type is handed to fillSlot and then reset to
                // -1.
                if( clearTimers[i] >= 500 ) {
                    clearTimers[i] = -1;

                    setCellFlag( i, 0, 0 );
                    gemColors[i] = -1;
                    fillSlot( cellTypes[i] );
                    cellTypes[i] = -1;

                    // After the bomb explosion animation
                    if( testCellFlag( i, 3 ) ) {
                        setCellFlag( i, 2, 0 );
                        setCellFlag( i, 3, 0 );
                        boardDirty = true;
                    }
                }
            }
        }

        if( boardDirty ) {
            boolean clearing = false;
            for( byte i = 0; i < clearTimers.length; i++ ) {
                if( gemColors[i] > -1 && testCellFlag( i, 0 ) ) {
                    clearing = true;
                    break;
                }
            }
            // Drop only once no cell is being cleared
            if( !clearing || dropTimer > 0 ) {
                dropTimer += frameDelta;

                // Each 200 ms drop step moves every column down by at most one row.
                if( dropTimer >= 200 ) {
                    dropTimer = 0;

                    boolean dropOut = false;

                    // Lower from the bottom
                    for( byte i = (byte)(gemColors.length - 1 ); i > -1; i-- ) {
                        if( gemColors[i] == -1 && isCellFree( i ) ) {
                            int above;
                            if( (above = i - 8) > -1 ) {
                                swapCells( i, above );
                            } else {
                                gemColors[i] = refillColors[i % 8];
                            }
                        }
                    }

                    // Any free cell still empty means another drop step is needed.
                    for( byte i = 0; i < gemColors.length; i++ ) {
                        if( gemColors[i] == -1 && isCellFree( i ) ) {
                            dropOut = true;
                        }
                    }

                    // Once filled, the board is rescanned for chain matches; if none remain and
                    // findPossibleMove finds nothing, message 0 is queued, which leads to a
                    // reshuffle.
                    if( !dropOut ) {
                        boardDirty = scanMatches();
                        if( !boardDirty ) {
                            if( findPossibleMove( false ) == 0 ) {
                                // No possible move left
                                enqueueMessage( 0 );
                                idleTimer = 0;
                            }
                            isMoving = false;
                        }
                    } else {
                        shuffleColors();
                        isMoving = true;
                    }
                }

                // Offset for drawing the drop, capped at one tile; it becomes 0 right after a step
                // completes.
                dropDistance = dropTimer * tileSize / 200;
                if( dropDistance > tileSize ) {
                    dropDistance = tileSize;
                }
            }
        } else {
            // With the board settled, any cell still flagged as clearing is emptied at once.
            for( byte i = 0; i < gemColors.length; i++ ) {
                if( testCellFlag( i, 0 ) ) {
                    setCellFlag( i, 0, 0 );
                    gemColors[i] = -1;
                }
            }
        }

        // Blinking animation
        if( blinkFrameIndex > -1 ) {
            blinkTimer += frameDelta;
            if( blinkFrameIndex == 0 ) {
                if( blinkTimer >= 2500 ) {
                    blinkFrameIndex = 1;
                    blinkTimer = 0;
                }
            } else {
                if( blinkTimer >= 100 ) {
                    blinkFrameIndex++;
                    if( blinkFrameIndex >= 8 ) {
                        blinkFrameIndex = 0;
                    }
                    blinkTimer = 0;
                }
            }
        }
    }

    /**
     * Empties every gem that sits in a cell flagged as a bomb or gold gem. It is skipped while the
     * board is dirty, and cleanupPending stays set so a later frame retries.
     */
    private static void clearUnreachableCells()
    {
        if( boardDirty )
            return;
        for( byte i = 0; i < gemColors.length; i++ ) {
            if( gemColors[i] > -1 ) {
                if( !isCellFree( i ) ) {
                    gemColors[i] = -1;
                }
            }
        }
        cleanupPending = false;
    }

    // A negative cell number applies the flag to every cell.
    private static void setCellFlag( int num, int flag, int val )
    {
        int none_flag = 0;
        int i = num;
        if( i < 0 ) {
            none_flag = 1;
            i = 0;
        }

        for( ; i < cellFlags.length; i++ ) {
            byte b = cellFlags[i];
            byte vel = 0;
            for( int f = 0; f < 8; f++ ) {
                if( ((b & (1 << f)) != 0) && f != flag ) {
                    vel |= (1 << f);
                } else if( f == flag && val != 0 ) {
                    vel |= (1 << f);
                }
            }
            cellFlags[i] = vel;

            if( none_flag == 0 )
                return;
        }
    }

    /**
     * Indices outside the board return false, so callers may probe computed neighbors without a
     * range check.
     */
    private static boolean testCellFlag( int num, int flag )
    {
        if( num < 0 || num >= cellFlags.length )
            return false;
        return (cellFlags[num] & (1 << flag)) != 0;
    }

    // A cell is free when it holds neither a bomb nor a gold gem.
    private static boolean isCellFree( int num )
    {
        return !testCellFlag( num, 2 ) && !testCellFlag( num, 4 );
    }

    /**
     * Runs hint and reshuffle timing. A shown hint stays until the board moves, then all hint
     * flags are cleared. A reshuffle waits for busyFlag 0, so it starts only after the no-move
     * message has expired.
     */
    private static void updateHint()
    {
        if( hintMatch != 0 ) {
            if( boardDirty ) {
                hintMatch = 0;
                setCellFlag( -1, 1, 0 );
            }
            return;
        }

        if( busyFlag == 0 && reshuffleRequested ) {
            // Flush and prepare the board.
            for( int i = 0; i < gemColors.length; i++ ) {
                gemColors[i] = -1;
            }
            boardReset = true;
            boardDirty = true;
            hintMatch = 0;
            setCellFlag( -1, 1, 0 );
            selectedCell = -1;
            moveDirection = 0;
            reshuffleRequested = false;
            return;
        }

        if( moveDirection == 0 && !boardDirty ) {
            idleTimer += frameDelta;
            // Difficulty 4 counts idle time twice, so the hint comes after 3000 ms of real time
            // instead of 6000.
            if( difficulty == 4 ) {
                idleTimer += frameDelta;
            }
            if( idleTimer > 6000 ) {
                idleTimer = 0;
                hintMatch = findPossibleMove( true );
                // Finding no move at hint time queues the same no-move message that the drop code
                // uses.
                if( hintMatch == 0 ) {
                    enqueueMessage( 0 );
                }
            }
        } else {
            idleTimer = 0;
        }
    }

    /**
     * Advances the gauge, flying-icon and bonus timers by frameDelta.
     */
    private static void updateEffects()
    {
        // Gauge animation
        if( fireCharge >= fireThreshold || altCharge >= altThreshold ) {
            if( gaugeTimer >= 0 ) {
                gaugeTimer += frameDelta;
                if( gaugeTimer >= 200 ) {
                    gaugeFrame++;
                    if( gaugeFrame > 3 ) {
                        gaugeTimer = -200;
                        gaugeFrame = 1;
                    } else {
                        gaugeTimer = 0;
                    }
                }
            } else {
                gaugeTimer += frameDelta;
                if( gaugeTimer >= 0 ) {
                    gaugeFrame--;
                    if( gaugeFrame < 0 ) {
                        gaugeTimer = 0;
                        gaugeFrame = 1;
                    } else {
                        gaugeTimer = -200;
                    }
                }
            }
        }

        // Each flying icon lives for 500 ms, the same span interpolateLayout divides by.
        if( flyTimer0 > -1 ) {
            flyTimer0 += frameDelta;
            if( flyTimer0 >= 500 ) {
                flyTimer0 = -1;
            }
        }

        if( flyTimer1 > -1 ) {
            flyTimer1 += frameDelta;
            if( flyTimer1 >= 500 ) {
                flyTimer1 = -1;
            }
        }

        if( flyTimer2 > -1 ) {
            flyTimer2 += frameDelta;
            if( flyTimer2 >= 500 ) {
                flyTimer2 = -1;
            }
        }

        // Gold gem breaking
        if( flyTimer3 > -1 ) {
            flyTimer3 += frameDelta;
            // Particles are spawned only on frames where the accumulated time is a multiple of 5,
            // at the gold gem's current flight position.
            if( flyTimer3 % 5 == 0 ) {
                spawnParticles( 6, 1,
                    interpolateLayout( 3, true ), interpolateLayout( 3, false ),
                    tileSize, tileSize, 8
                    );
            }
            // When the gold gem's flight ends, the first cell with flag 5 loses its gold flag,
            // flag 5 is cleared on all cells and the board is marked dirty so the cell can refill.
            if( flyTimer3 >= 500 ) {
                for( byte i = 0; i < gemColors.length; i++ ) {
                    if( testCellFlag( i, 5 ) ) {
                        setCellFlag( i, 4, 0 );
                        setCellFlag( -1, 5, 0 );
                        boardDirty = true;
                        break;
                    }
                }
                flyTimer3 = -1;
            }
        }

        // Bonus scoring, added over one second
        if( bonusRate > 0 ) {
            bonusTimer += frameDelta;

            // Counts the bonus up linearly, e.g. bonusRate 300 at bonusTimer 500 gives 150.
            bonusAmount = (short)( bonusRate * bonusTimer / 1000 );

            if( bonusTimer >= 1000 ) {
                currentScore += bonusRate;

                // Goals are checked on the crossing only, comparing the scores before and after
                // the bonus. If one bonus crosses both goals, only goalLow is handled, because of
                // the else.
                final int previousScore = currentScore - bonusRate;

                if( previousScore < goalLow && currentScore >= goalLow ) {
                    queueTip( 4 );
                    setGameMode( 16, 1 );
                } else if( previousScore < goalHigh && currentScore >= goalHigh ) {
                    setGameMode( 8, 1 );
                }

                bonusAmount = 0;
                bonusRate = 0;
                bonusTimer = 0;
            }
        }
    }

    // Returns true when the fade has finished.
    private static boolean updateFade( boolean in )
    {
        if( fadeTimer > -1 ) {
            if( in ) {
                fadeTimer += frameDelta;
                return fadeTimer > 400;
            }
            if( fadeTimer > 400 ) {
                fadeTimer = 400;
            }
            fadeTimer -= frameDelta;

            if( fadeTimer < 0 ) {
                fadeTimer = -1;
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Band thickness scales with the fade, e.g. screenWidth 240 and fadeTimer 200 give 60. The sky
     * gradient fills top, left and right bands through three clips, and the full-screen clip is
     * restored at the end.
     */
    private static void drawFade()
    {
        if( fadeTimer > -1 ) {
            final int boxHeight = (screenWidth >> 1) * fadeTimer / 400;
            setClipRect( 0, 0, screenWidth, boxHeight );
            drawSkyGradient();
            setClipRect( 0, 0, boxHeight, screenHeight );
            drawSkyGradient();
            setClipRect( screenWidth - boxHeight, 0, boxHeight, screenHeight );
            drawSkyGradient();
            setClipRect( 0, 0, screenWidth, screenHeight );
        }
    }

    // Position of a flying icon between its start and the HUD.
    private static int interpolateLayout( int type, boolean forX )
    {
        int start = 0, end = 0;
        int positionWeight = 0;
        switch( type ) {
            case 0:
                start = forX ? flyStartX : flyStartY0;
                if( forX )
                    end = flyRight0 ? (screenWidth >> 1) + 45 : (screenWidth >> 1) - 45;
                else
                    end = screenHeight - 10 - 182 + 4 - 4 - 23 + 4;
                positionWeight = flyTimer0;
                break;

            case 1:
                start = forX ? flyStartX : flyStartY1;
                if( forX )
                    end = flyRight1 ? (screenWidth >> 1) + 45 : (screenWidth >> 1) - 45;
                else
                    end = screenHeight - 10 - 182 + 4 - 4 - 23 + 4;
                positionWeight = flyTimer1;
                break;

            case 2:
                start = forX ? flyStartX : flyStartY2;
                if( forX )
                    end = flyRight2 ? (screenWidth >> 1) + 45 : (screenWidth >> 1) - 45;
                else
                    end = screenHeight - 10 - 182 + 4 - 4 - 23 + 4;
                positionWeight = flyTimer2;
                break;

            case 3:
                // The gold gem starts from the pixel corner of the first cell with flag 5; with no
                // such cell, start stays 0.
                for( byte i = 0; i < gemColors.length; i++ ) {
                    if( testCellFlag( i, 5 ) ) {
                        if( forX ) {
                            start = boardOffsetX + i % 8 * tileSize;
                            end = flyRight3 ? (screenWidth >> 1) + 45 : (screenWidth >> 1) - 45;
                        } else {
                            start = boardOffsetY + i / 8 * tileSize;
                            end = screenHeight - 10 - 182 + 4 - 4 - 23 + 4;
                        }
                        break;
                    }
                }
                positionWeight = flyTimer3;
                break;

            // Unknown types keep weight 0 and so return 0.
            default:
                break;
        }
        return start + (end - start) * positionWeight / 500;
    }

    /**
     * Adds a tip with the specified ID to the tip queue, once per tip.
     *
     * @param tipId ID of the tip
     */
    private static void queueTip( int tipId )
    {
        // Skipped on difficulty 1 and for tips already marked in options. When the queue is full
        // the tip is dropped and not marked as shown.
        if( difficulty == 1 )
            return;

        if( options[tipId] == 1 )
            return;

        for( byte i = 0; i < tipQueue.length; i++ ) {
            if( tipQueue[i] == -1 ) {
                tipQueue[i] = (short)tipId;

                if( tipId == 15 ) {
                    // Tip 15 points to the larger meter; on a tie it points left.
                    if( rightMeter > leftMeter ) {
                        tipOnRight = true;
                    } else {
                        tipOnRight = false;
                    }
                } else if( tipId == 9 && i + 1 < tipQueue.length ) {
                    tipQueue[ i + 1 ] = 10;
                    options[10] = 1;
                }

                options[tipId] = 1;
                saveOptions();
                return;
            }
        }
    }

    /**
     * Shows the head tip after 1000 ms by queuing message 12; tips 8 and 10 are shown at once.
     * After that a 1000 ms gap counts from -1000 up to 0 before the next tip moves to the head.
     * Tips 9 and 10 skip the gap.
     */
    private static void updateTipQueue()
    {
        if( tipQueue[0] == -1 ) {
            return;
        }

        if( tipTimer >= 0 ) {
            tipTimer += frameDelta;
            if( tipQueue[0] == 8 || tipQueue[0] == 10 ) {
                tipTimer = 1001;
            }
            if( tipTimer > 1000 ) {
                enqueueMessage( 12 );
                tipTimer = -1000;

                // On difficulty 4, showing tip 7 sets allowMove.
                if( difficulty == 4 && !allowMove && tipQueue[0] == 7 ) {
                    allowMove = true;
                }
            }
            return;
        }

        if( tipQueue[0] != 9 && tipQueue[0] != 10 ) {
            tipTimer += frameDelta;
        } else {
            tipTimer = 0;
        }

        // Shift the queue forward.
        if( tipTimer >= 0 ) {
            for( byte i = 0; i < tipQueue.length - 1; i++ ) {
                tipQueue[i] = tipQueue[i + 1];
            }
            tipQueue[ tipQueue.length - 1 ] = -1;
            tipTimer = 0;
        }
    }

    /**
     * Computes the pointer position for the head tip from board, HUD or flight coordinates and
     * draws frame 97 there. A cx of -1 means there is nothing to point at and nothing is drawn.
     */
    private static void drawTipIcon()
    {
        if( tipQueue[0] == -1 ) {
            return;
        }

        int cx, cy, cw, direction;
        switch( tipQueue[0] )
        {
            case 4:
                cx = boardOffsetX + 8 * tileSize;
                cy = boardOffsetY + (8 * tileSize >> 1);
                cw = 10;
                direction = 0;
                break;
            case 5:
                cx = boardOffsetX + 8 * tileSize + 13;
                cy = boardOffsetY + 8 * tileSize;
                cw = 24;
                direction = 0;
                break;
            case 6:
                if( hudState[3] == 0 ) {
                    // The pointer follows the sliding HUD, e.g. hudState[2] 1000 gives hudX +
                    // hudWidth - 22.
                    cx = hudX + hudWidth - 44 * hudState[2] / 2000;
                } else if( hudState[3] == 1 ) {
                    cx = hudX + hudWidth - 22;
                } else {
                    cx = -1;
                }
                cy = screenHeight - 10 - 182 + 4 - 4 - 23;
                cw = 17;
                direction = 3;
                break;
            case 7:
                cx = (screenWidth >> 1) + 45;
                cy = screenHeight - 10 - 182 + 4 - 4 - 23 + 4;
                cw = 17;
                direction = 3;
                break;
            case 9: // bomb
                cx = -1;
                cy = -1;
                cw = 24;
                direction = 0;
                // Points at the first bomb cell; with no bomb, cx stays -1 and nothing is drawn.
                for( byte i = 0; i < gemColors.length; i++ ) {
                    if( testCellFlag( i, 2 ) ) {
                        cx = boardOffsetX + i % 8 * tileSize;
                        cy = boardOffsetY + i / 8 * tileSize;
                        break;
                    }
                }
                break;
            case 11:
                cx = flyStartX;
                cy = flyStartY2;
                cw = 6;
                direction = 2;
                break;
            case 12:
                cx = flyStartX;
                cy = flyStartY1;
                cw = 6;
                direction = 2;
                break;
            case 13:
                cx = flyStartX;
                cy = flyStartY0;
                cw = 6;
                direction = 2;
                break;
            case 14: // gold gem
                cx = -1;
                cy = -1;
                cw = 24;
                direction = 0;
                for( byte i = 0; i < gemColors.length; i++ ) {
                    if( testCellFlag( i, 4 ) ) {
                        cx = boardOffsetX + i % 8 * tileSize;
                        cy = boardOffsetY + i / 8 * tileSize;
                        break;
                    }
                }
                break;
            case 15:
                if( tipOnRight ) {
                    if( hudState[3] == 1 ) {
                        cx = (screenWidth >> 1) + 45;
                    } else {
                        cx = -1;
                    }
                } else if( hudState[8] == 1 ) {
                    cx = (screenWidth >> 1) - 45;
                } else {
                    cx = -1;
                }
                cy = screenHeight - 10 - 182 + 4 - 4 - 23;
                cw = 3;
                direction = 3;
                break;
            default:
                cx = -1;
                cy = -1;
                cw = 0;
                direction = 0;
                break;
        }

        if( cx != -1 ) {
            // Bob the icon along its direction
            if( direction == 0 || direction == 2 ) {
                // The offset is a sineTable entry times 2 shifted right by 14, with gameTime
                // masked to the 512-entry period. Directions 0 and 2 bob sideways, 1 and 3 up and
                // down.
                cx += sineTable[ gameTime & 0x1ff ] * 2 >> 14;
            }
            if( direction == 1 || direction == 3 ) {
                cy += sineTable[ gameTime & 0x1ff ] * 2 >> 14;
            }
            drawFrame( 97, cx, cy, cw, direction );
        }
    }

    // Returns true while a message waits for the player.
    private static boolean updateMessageQueue()
    {
        if( busyFlag == 0 && actionQueue[0] > -1 ) {
            showMessage( actionQueue[0] );
        }

        if( busyFlag == 1 ) {
            // For messages 1, 2 and 4, idleTimer counts while waiting but stops increasing once it
            // reaches 2000.
            if( ( actionQueue[0] == 1 || actionQueue[0] == 2 || actionQueue[0] == 4 )
                && idleTimer < 2000 ) {
                idleTimer += frameDelta;
            }

            messageWaiting = true;
            return true;
        }

        // Timed message: drop it once shown long enough.
        if( busyFlag == 2 ) {
            idleTimer += frameDelta;
            if( idleTimer > 2000 ) {
                idleTimer = 0;

                // The shift stops after copying the first free slot, since the slots after it are
                // free too; the last slot is then cleared.
                for( byte i = 0; i < actionQueue.length - 1; i++ ) {
                    actionQueue[i] = actionQueue[i + 1];
                    if( actionQueue[i] == -1 ) {
                        break;
                    }
                }
                actionQueue[ actionQueue.length - 1 ] = -1;

                busyFlag = 0;
                return false;
            }
        }

        return false;
    }

    /**
     * Puts the code in the first free slot and returns false, dropping it, when the queue is full.
     */
    private static boolean enqueueMessage( int code )
    {
        for( byte i = 0; i < actionQueue.length; i++ ) {
            if( actionQueue[i] == -1 ) {
                actionQueue[i] = (byte)code;
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the text for a message code, sets busyFlag (2 for the timed no-move message, 1 for
     * those that wait for the player) and lays out the dialog box.
     */
    private static void showMessage( byte code )
    {
        String text;

        switch( code ) {
            case 0:
                text = labels[56];
                // Reshuffle the board once the message has gone.
                reshuffleRequested = true;
                busyFlag = 2;
                break;
            case 1:
                {
                    // The bonus gets " x 2" once the high goal is met, e.g. "500 x 2".
                    String bonus = levelBonus + "";
                    if( currentScore >= goalHigh ) {
                        bonus = bonus + " x 2";
                    }

                    final String[] values = {
                        (currentLevel + 1) + "",   // [0] Level
                        bonus,                     // [1] Bonus
                    };
                    text = fillPlaceholders( labels[61], values );
                    busyFlag = 1;
                }
                break;
            case 2:
                text = replacePlaceholder( labels[62], formatNumber( currentScore, "," ) + "", 1 );

                // Check if the score entered the ranking.
                activeMenu = 0;
                if( findScoreRank( activeMenu, currentScore ) > -1 ) {
                    text += '\n' + labels[54];
                }

                busyFlag = 1;
                break;
            case 3:
                text = replacePlaceholder( labels[64], (currentLevel + 1) + "", 1 );
                busyFlag = 1;
                break;
            case 4:
                {
                    final String[] values = {
                        formatNumber( currentScore, "," ) + "", // [0] Score
                        goalLow + "",                           // [1] Score for passing
                        difficulty2 + "",                       // [2]
                    };
                    text = fillPlaceholders( labels[65], values );
                }
                busyFlag = 1;
                break;
            case 5:
                text = labels[69];
                busyFlag = 1;
                break;
            case 7:
                text = labels[49];
                busyFlag = 1;
                break;
            case 8:
                text = labels[50];
                busyFlag = 1;
                break;
            case 10:
                text = labels[70];
                busyFlag = 1;
                break;
            case 11:
                text = labels[71];
                busyFlag = 1;
                break;
            case 12:
                // Text of the current tip
                text = labels[ 72 + (tipQueue[0] - 4) ];
                busyFlag = 1;
                break;
            case 13:
                text = labels[84];
                busyFlag = 1;
                break;
            case 14:
                text = labels[85];
                busyFlag = 1;
                break;
            case 15:
                if( currentLevel > 20 ) {
                    return;
                }
                // One text per five levels, e.g. currentLevel 4 gives 87 + 5 / 5 = 88.
                text = labels[ 87 + (currentLevel + 1) / 5 ];
                busyFlag = 1;
                break;
            default:
                busyFlag = 0;
                return;
        }

        // Draw dialog
        layoutBox(
            0,
            text,
            19, 19,
            screenWidth - 38, screenHeight - 1 - fontHeight( 1024 ) - (screenHeight >> 5) - 63,
            19, 19,
            8,
            true
            );

        // Stores a time 200 ms ahead in inputBlockedUntil and clears key state through resetKeys.
        inputBlockedUntil = gameTime + 200;
        resetKeys();
    }

    private static int textFlags()
    {
        return 0;
    }

    /**
     * Type 1 gets one color; every other type gets the second.
     */
    private static int textColor( int type )
    {
        if( type == 1 ) {
            return 16777215;
        }
        return 16769536;
    }

    // Width in the high 16 bits, height in the low 16 bits.
    private static int itemSize( int item )
    {
        switch( item ) {
            case 1:
                return stringWidth( 0, "$" + formatNumber( goalLow, "," ) ) << 16 | fontHeight( 0 );
            case 2:
                return stringWidth( 0, "$" + formatNumber( goalHigh, "," ) ) << 16 | fontHeight( 0 );
            case 3:
                return stringWidth( 0, "$" + formatNumber( currentScore, "," ) ) << 16 | fontHeight( 0 );
            case 4:
                return stringWidth( 0, "$" + formatNumber( coinTotal, "," ) ) << 16 | fontHeight( 0 );
            case 5:
                return 1441808;
            case 6:
                return 1376292;
            case 7:
                return 1638432;
            case 8:
                return 1114144;
            case 9:
                return 1245216;
            default:
                return 0;
        }
    }
}
