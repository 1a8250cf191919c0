/*
 * Loads and draws sprite frames and loads, plays and stops sounds for a MIDP game canvas, keeping
 * the state for this in static fields. Sprite loading reads the palettes first, then decodes each
 * frame's pixels into an ARGB array and makes an Image from it. Rotated or mirrored copies go into
 * the frameImages slots right after the base frame, and codeTable links them so drawFrame can pick
 * the copy for a transform code. Sound entries are described by index tables. A slot is requested,
 * then loaded into prefetched Players or raw byte arrays, then played under a priority and
 * deadline rule, stopped and released. The first sound call that finds paused false creates the
 * sound arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A GameCanvas whose sprite and sound helpers are static and share the fields below.
 */
public final class GameScreen extends GameCanvas implements Runnable
{

    /**
     * Holds one row per palette read by loadPalettes; entry 0 of each row stays zero and is never
     * expanded, because readSprite treats colour index 0 as transparent.
     */
    public static short[][] palettes;

    /**
     * Set by loadPalettes only after every palette row is read, so a failed read leaves it false
     * and the next loadSprite tries again.
     */
    public static boolean dataLoaded = false;

    /**
     * Shared scratch buffer for raw sprite pixel bytes; a mode-255 frame needs width*height*4
     * bytes here and a palette frame needs width*height, so no frame larger than this array can be
     * read.
     */
    public static byte[] dataBlob = new byte[192483];

    /**
     * Decoded pixels of the frame being read; flipBuffer and rotateBuffer read it as their source,
     * and readSprite drops it when done.
     */
    public static int[] argbPixels;
    /**
     * Each slot holds a base frame image or one of its transformed copies; loadSprite treats a
     * non-null first slot of a sprite as already loaded.
     */
    public static Image[] frameImages = new Image[299];
    /**
     * For the image at slot i, the entry holds the transform code of the image at slot i+1, and
     * 0xf ends the chain that findFrameIndex walks.
     */
    public static int[] codeTable = new int[299];
    /**
     * Source dimensions used by flipBuffer and rotateBuffer; readSprite sets them before any
     * transform runs.
     */
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * Destination of flipBuffer and rotateBuffer; it must be a separate array from argbPixels, and
     * readSprite allocates a new one for each variant.
     */
    public static int[] transformedPixels;

    /**
     * Smooth time until which playSound refuses lower-priority non-type-3 sounds; stopSound sets
     * it to the most negative value so the next request passes.
     */
    public static int soundDeadline = 0;
    /**
     * Priority of the sound that last set soundDeadline.
     */
    public static int soundPriority = 0;
    /**
     * Per sound slot: 0 not requested, 1 requested but not loaded, 2 loaded.
     */
    public static byte[] soundStates;
    /**
     * The single Player built from byte-array sounds; playSound closes it before building the next
     * one.
     */
    public static Player music;
    /**
     * Level from 0 to 100 passed to each Player's VolumeControl; setVolume keeps it in that range.
     */
    public static int soundVolume = 100;
    /**
     * Indexed by the target values read from indexShorts at offset 297: null, a prefetched Player
     * for type 3, or the raw bytes for other types.
     */
    public static Object[] sounds;
    /**
     * Set true by initSound, so any sound method that sees false builds the sound arrays first;
     * releaseSound and stopAllSounds do nothing while it is false.
     */
    public static boolean paused = false;
    public static int drawState;
    public static int drawPhase;

    public static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static int keyState;
    public static int activeFont = -1;
    public static int activeFontFrame = -1;
    public static Graphics activeGraphics = null;

    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;

    public static int frameNumber;
    public static int smoothTime;
    public static int dragY;
    public static int cursorX;

    public static boolean gameTimePaused;

    public static int realTime;
    public static boolean frameDone;
    public static int avgFrameTime;
    public static int frameStart;
    public static int lastFrameTime;
    public static int sleepTime;
    public static int cursorY;
    public static int[] savedClip = new int[4];

    public static byte[] options;
    public static byte[] indexBytes;
    public static short[] indexShorts;
    public static int[] indexInts;

    public static boolean initialized;
    public static boolean isDone;
    public static byte gameMode;
    public static boolean paintFinished;
    public static int progRow;

    public static DataInputStream dataIn;

    public static String[] texts = new String[92];
    public static int[] counters = new int[20];
    public static boolean[] keysDown = new boolean[110];
    public static boolean[] switches = new boolean[20];

    public static int camX = 0;

    public static boolean newKeyEvent;
    public static Graphics graphics;
    public static boolean paintRequested = false;

    public static boolean inGame;

    public static ByteArrayOutputStream saveBytesOut;
    public static DataOutputStream saveOut;
    public static ByteArrayInputStream saveBytesIn;
    public static DataInputStream saveIn;

    public static boolean forcedPaint;
    public static boolean hidden;
    public static boolean repaintScreen;
    public static boolean needsRepaint;
    public static boolean suspended;
    public static boolean exitRequested;

    public static MainMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int activeScreen;

    public static Object lock = new Object();

    public static boolean newLevel;
    public static boolean levelComplete;
    public static boolean gameOver;
    public static boolean inMenu;
    public static boolean inputLocked;
    public static boolean showHelp;
    public static int menuIndex;
    public static String statusText;
    public static int[] menuOffsets = new int[5];
    public static int[] menuWidths = new int[5];
    public static int[] keyTimes = new int[8];
    public static int menuTop;
    public static int menuLeft;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuScroll;
    public static int menuSelection;
    public static int menuItemCount;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int textScroll;
    public static int textLines;
    public static int[] lineBreaks;
    public static String[] menuLevels;
    public static String inputBuffer;
    public static short[] levelTiles = new short[900];
    public static short[] objectData = new short[150];
    public static short[] eventData = new short[80];
    public static int levelWidth;
    public static int levelHeight;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int scrollX;
    public static int scrollY;
    public static int targetX;
    public static int targetY;
    public static int levelIndex;
    public static int stageIndex;
    public static int stageTimer;
    public static int stageState;
    public static String endMessage;
    public static boolean retryFlag;
    public static int score;
    public static int highScore;
    public static int lives;
    public static int bonus;
    public static int timeRemaining;
    public static int comboCounter;
    public static int lastComboTick;
    public static int tutorialStep;
    public static int timeOfDay;
    public static boolean timeRemainingDecreasing;
    public static String endTitle;
    public static int failCount;
    public static String editBuffer;
    public static boolean stunned;
    public static int playerX;
    public static int playerY;
    public static int playerDirX;
    public static int playerDirY;
    public static byte[] levelData;
    public static byte[] objectStates;
    public static boolean lostLife;
    public static Random random;
    public static int[] particleTimers;
    public static int particleDuration;
    public static byte timerType;
    public static short playerEnergy;
    public static short playerAmmo;
    public static int playerStatus;
    public static byte subTimerType;
    public static byte[] inventory;
    public static boolean hasItem;
    public static int playerItem;
    public static boolean isJumping;
    public static int jumpHeight;
    public static int jumpSpeed;
    public static int fallSpeed;
    public static boolean onGround;
    public static int velocityX;
    public static int velocityY;
    public static int accelX;
    public static int accelY;
    public static int friction;
    public static short animFrame;
    public static byte animDir;
    public static boolean isHuman;
    public static boolean playDirConfirmed;
    public static int stateTimer;
    public static boolean attacking;
    public static boolean invulnerable;
    public static int hitX;
    public static int hitY;
    public static int hitWidth;
    public static int hitHeight;
    public static byte facing;
    public static byte moveDir;
    public static int spawnX;
    public static int spawnY;
    public static int checkpointX;
    public static int checkpointY;
    public static int exitX;
    public static int exitY;
    public static byte enemyCount;
    public static byte enemyType;
    public static short[] enemyData;
    public static short enemyX;
    public static short enemyY;
    public static short enemyHealth;
    public static short enemyTimer;
    public static byte enemyState;
    public static int enemyDelay;
    public static boolean enemyActive;
    public static boolean bossActive;
    public static short bossX;
    public static short bossY;
    public static short[] bulletData;
    public static int[] bulletTimers;
    public static byte[] bulletTypes;
    public static int bulletCount;
    public static int bulletDelay;
    public static short[] itemData;
    public static short itemCount;
    public static boolean itemCollected;
    public static boolean itemVisible;
    public static int itemTimer;
    public static boolean doorOpen;
    public static short[] doorData;
    public static byte[] doorStates;
    public static byte[] switchStates;
    public static byte[] triggerStates;
    public static int triggerCount;
    public static short[] platformData;
    public static byte[] platformTypes;
    public static byte[] platformDirs;
    public static byte[] platformSpeeds;
    public static short[] platformX;
    public static short[] platformY;
    public static int platformCount;
    public static int platformTimer;
    public static int platformRange;
    public static int platformStep;
    public static boolean platformsMoving;
    public static byte weatherType;
    public static byte[] effectTypes;
    public static int effectX;
    public static int effectY;
    public static int effectTimer;
    public static boolean effectActive;
    public static boolean shakeActive;
    public static boolean flashActive;
    public static int shakeTimer;
    public static byte flashColor;
    public static short flashTimer;
    public static int fadeLevel;
    public static boolean fadingIn;
    public static boolean fadingOut;
    public static int messageX;
    public static int messageY;
    public static int messageTimer;
    public static int messageIndex;
    public static int messageWidth;
    public static int messageHeight;
    public static short dialogIndex;
    public static short dialogLength;
    public static int dialogTimer;
    public static int dialogSpeed;
    public static int[] dialogLines;
    public static int dialogPage;
    public static int dialogPageCount;
    public static short portraitId;
    public static int[] keyBuffer;
    public static byte hudMode;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int[] scoreDigits;
    public static int bonusTimer;
    public static int bonusValue;
    public static short mapX;
    public static short mapY;
    public static short mapWidth;
    public static short mapHeight;
    public static short mapLayer;
    public static byte[] collisionMap;
    public static short[] tileAnim;
    public static int tileAnimTimer;
    public static int tileAnimFrame;
    public static int tileSize;
    public static int tilesAcross;
    public static int tilesDown;
    public static int startTileX;
    public static int startTileY;
    public static int endTileX;
    public static int endTileY;
    public static boolean scrollLocked;
    public static boolean scrollingX;
    public static boolean scrollingY;
    public static boolean mapDirty;
    public static int bgX;
    public static int bgY;
    public static int bgSpeed;
    public static int bgColor;
    public static short[] bgLayers;
    public static int cloudX;
    public static int cloudY;
    public static byte cloudCount;
    public static boolean cloudsVisible;
    public static int windSpeed;
    public static boolean raining;
    public static byte rainDensity;
    public static byte[] rainDrops;
    public static int rainTimer;
    public static byte lightLevel;
    public static byte lightTarget;
    public static int lightTimer;
    public static byte[] soundQueue;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleDX;
    public static int[] particleDY;
    public static int[] particleLife;
    public static int[] particleColors;
    public static int particleCount;

    /**
     * Returns the slot of a frame image. indexShorts from offset 71 gives the base slot, and kind
     * 0 returns it directly. Any other kind walks codeTable until the entry before the wanted
     * image matches. Example: base at slot 10 with variants 6 then 1 gives codeTable[10]=6,
     * codeTable[11]=1, codeTable[12]=0xf. For kind 1 the walk passes 10, matches at 11 and returns
     * slot 12. If a 0xf entry is reached first, that slot is returned.
     */
    private static int findFrameIndex(int frame, int kind)
    {
        int index = indexShorts[71 + frame];
        if (kind != 0)
        {
            int code;
            do
            {
                // Checked before advancing so the walk stops at the last image of the chain
                // instead of running into the next frame's slots.
                if ((code = codeTable[index]) == 0xf)
                {
                    return index;
                }
                index++;
            } 
            while (code != kind);
            return index;
        }
        return index;
    }

    /**
     * Height of the base, untransformed image, or 0 when the frame is not loaded.
     */
    private static int getFrameHeight(int frame)
    {
        int index = findFrameIndex(frame, 0);
        if (frameImages[index] == null)
        {
            return 0;
        }
        return frameImages[index].getHeight();
    }

    /**
     * Width of the base, untransformed image, or 0 when the frame is not loaded.
     */
    private static int getFrameWidth(int frame)
    {
        int index = findFrameIndex(frame, 0);
        if (frameImages[index] == null)
        {
            return 0;
        }
        return frameImages[index].getWidth();
    }

    /**
     * Loads every frame of sprite id from resource "g"+id unless its first slot is already filled;
     * its frames occupy slots from indexShorts[66+id] up to, but not including,
     * indexShorts[66+id+1].
     */
    private static void loadSprite(int id)
    {
        int first = indexShorts[66 + id];
        // Palettes must exist before readSprite decodes palette-indexed frames.
        loadPalettes();
        if (frameImages[first] != null)
        {
            return;
        }
        try
        {
            openStream("g" + id, 0L);
            // readSprite returns the slot after the frame and all its variants, so each pass moves
            // past every image it created.
            for (; first < indexShorts[66 + (id + 1)]; first = readSprite(first))
            {
                tick(2, first);
            }
            // Skipped when a read throws, because the exception jumps straight to the empty
            // handler.
            closeStream();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Clears the same slot range that loadSprite fills, so the next loadSprite sees a null first
     * slot and reads the sprite again.
     */
    private static void unloadSprite(int id)
    {
        for (int index = indexShorts[66 + id]; index < indexShorts[66 + (id + 1)]; index++)
        {
            frameImages[index] = null;
        }
    }

    /**
     * Reads one frame record from dataIn: width and height as unsigned shorts, a mode byte, the
     * pixel bytes, then a byte whose low four bits count the variants, each given by one transform
     * code byte. Returns the slot after the last image written; images made before a failure stay
     * in place.
     */
    private static int readSprite(int frameIndex)
    {
        try
        {
            int width = dataIn.readUnsignedShort();
            int height = dataIn.readUnsignedShort();
            int mode;
            // Mode 255 means four bytes per pixel; any other value selects a palette row with one
            // byte per pixel. The loops below read these bytes from dataBlob.
            readFully(0, ((mode = dataIn.readUnsignedByte()) == 255 ? width * 4 : width) * height, dataBlob);
            boolean hasAlpha = false;
            argbPixels = new int[width * height];
            bufferWidth = width;
            bufferHeight = height;
            // The transforms copy from argbPixels, so the base frame's pixels stay the source for
            // every variant.
            transformedPixels = argbPixels;
            if (mode == 255)
            {
                // Raw 32-bit pixels stored little-endian
                hasAlpha = true;
                for (int p = 0; p < width * height; p++)
                {
                    // Bytes arrive in blue, green, red, alpha order, so 0x10,0x20,0x30,0x40
                    // becomes 0x40302010; the masks strip each byte's sign extension.
                    argbPixels[p] = dataBlob[1 + (p * 4) 
                    + 2] << 24 & ~0xffffff | dataBlob[1 + (p * 4) 
                    + 1] << 16 & 0xff0000 | dataBlob[1 + (p * 4) 
                    ] << 8 & 0xff00 | dataBlob[p * 4]
                    & 0xff;
                }
            }
            else
            {
                // Palette indices expanded from RGB565; index 0 is transparent
                for (int p = 0; p < width * height; p++)
                {
                    int idx = dataBlob[p
                    ] & 0xff;
                    // The mode byte selects the palette row, so it must be below the palette
                    // count.
                    short tile = palettes[mode][idx];
                    int color = 0;
                    if (idx != 0)
                    {
                        // Each RGB565 field is moved to the top of its 8-bit channel and alpha is
                        // set opaque; the masks also drop the short's sign bits. Example: 0xF800
                        // gives 0xFFF80000 and 0x07E0 gives 0xFF00FC00.
                        color = tile << 3 & 0xf8 | tile << 5 & 0xfc00 | tile << 8 & 0xf80000 | 0xff000000;
                    }
                    else
                    {
                        // One transparent index is enough for the image to be created with alpha
                        // processing.
                        hasAlpha = true;
                    }
                    argbPixels[p] = color;
                }
            }
            int extra;
            frameImages[frameIndex] = Image.createRGBImage(argbPixels,
            width, height, hasAlpha);
            // Only the low four bits are used, so at most 15 variants follow a frame.
            if ((extra = dataIn.readByte() & 0xf) > 0)
            {
                for (int k = 0; k < extra; k++)
                {
                    // A fresh destination per variant, since each Image is created from its own
                    // array.
                    transformedPixels = new int[width * height];
                    byte kind = dataIn.readByte();
                    if (!applyTransform(kind))
                    {
                        frameImages[frameIndex + 1] = Image.createRGBImage(transformedPixels, width, height, hasAlpha);
                    }
                    else
                    {
                        // Rotations swap the image's dimensions, so height and width are passed in
                        // that order.
                        frameImages[frameIndex + 1] = Image.createRGBImage(transformedPixels, height, width, hasAlpha);
                    }
                    // Written at the slot before the new image, which forms the chain
                    // findFrameIndex follows.
                    codeTable[frameIndex] = kind;
                    frameIndex++;
                    transformedPixels = null;
                }
                // Ends the chain; when a frame has no variants, no end marker is written for it.
                codeTable[frameIndex] = 0xf;
            }
        }
        catch (Exception ex)
        {
        }
        // Drops the decoded pixels once all images of the frame exist.
        argbPixels = null;
        return frameIndex + 1;
    }

    /**
     * Draws a frame using the image chosen by transform. It places the image by anchor bits that
     * match Graphics.HCENTER, RIGHT, VCENTER and BOTTOM, computing the offset here and drawing
     * with anchor 0, which MIDP treats as top left. Example: a 16x8 frame with transform 1 and
     * anchor 3 at (50,40) is drawn as 8x16 at (46,32).
     */
    private static void drawFrame(int frame, int x, int y, int anchor, int transform)
    {
        int w = getFrameWidth(frame);
        int h = getFrameHeight(frame);
        // These are the codes applyTransform handles by rotating, so the drawn image has swapped
        // dimensions.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7)
        {
            int tmp = w;
            w = h;
            h = tmp;
        }
        int drawX = x - getAnchorX(anchor, w);
        int drawY = y - getAnchorY(anchor, h);
        int index = findFrameIndex(frame, transform);
        graphics.drawImage(frameImages[index], drawX, drawY, 0);
    }

    /**
     * Copies argbPixels into transformedPixels mirrored left-right, top-bottom or both, writing
     * source pixels in order to a moving destination index. Example: a 3x2 buffer flipped
     * horizontally sends source 0,1,2 to 2,1,0; the destination then moves from -1 by 6 to 5, and
     * source 3,4,5 go to 5,4,3.
     */
    private static void flipBuffer(boolean horizontal, boolean vertical)
    {
        int step = 1;
        int offsetStart = 0;
        int offsetStep = 0;
        int src = 0;
        if (horizontal)
        {
            step = -1;
            offsetStart = 0 + (bufferWidth - 1);
            if (!vertical)
            {
                // After a reversed row the destination sits one before that row's start, so adding
                // two widths reaches the end of the next row.
                offsetStep = bufferWidth * 2;
            }
        }
        if (vertical)
        {
            // Starting on the last row makes the rows run upward.
            offsetStart += bufferWidth * (bufferHeight - 1);
            if (!horizontal)
            {
                // A forward row ends at the start of the following row, so going back two widths
                // lands on the start of the row above.
                offsetStep = -bufferWidth * 2;
            }
        }
        // With both flags, offsetStep stays 0 and the whole buffer is written in reverse order.
        for (int y = 0; y < bufferHeight; y++)
        {
            for (int x = 0; x < bufferWidth; x++)
            {
                transformedPixels[offsetStart] = argbPixels[
                src
                ];
                offsetStart += step;
                src++;
            }
            offsetStart += offsetStep;
        }
    }


    /**
     * Copies argbPixels into transformedPixels with rows and columns swapped, so the result is
     * bufferHeight wide and bufferWidth tall. Each source row becomes one destination column, and
     * stepX moves one destination row. With no flags it transposes: a 3x2 source puts 0,1,2 at
     * 0,2,4, then dst reaches 6 and stepY brings it to 1 for 3,4,5.
     */
    private static void rotateBuffer(boolean horizontal, boolean vertical)
    {
        int stepX = bufferHeight;
        int stepY = -bufferWidth * bufferHeight + 1;
        int dst = 0;
        int src = 0;
        // Starts at the last pixel and walks backwards: source row r fills column bufferHeight-1-r
        // from bottom to top, mirroring the transpose about the other diagonal.
        if (horizontal && vertical)
        {
            stepX = -bufferHeight;
            stepY = bufferHeight * bufferWidth - 1;
            dst = 0 + (bufferWidth * bufferHeight - 1);
        }
        else if (horizontal)
        {
            // Source row r fills column bufferHeight-1-r from top to bottom, a quarter turn
            // clockwise.
            stepY = -bufferHeight * bufferWidth - 1;
            dst = 0 + (bufferHeight - 1);
        }
        else if (vertical)
        {
            // Source row r fills column r from bottom to top, a quarter turn counterclockwise.
            stepY = bufferHeight * bufferWidth + 1;
            stepX = -bufferHeight;
            dst = 0 + bufferHeight * (bufferWidth - 1);
        }
        for (int row = 0; row < bufferHeight; row++)
        {
            for (int col = 0; col < bufferWidth; col++)
            {
                transformedPixels[dst] = argbPixels[
                src
                ];
                dst += stepX;
                src++;
            }
            dst += stepY;
        }
    }


    /**
     * Maps a transform code to a flip or rotation of the current buffers. Returns true for the
     * rotating codes 1, 3, 6 and 7, whose result has swapped width and height; any other code
     * writes nothing.
     */
    private static boolean applyTransform(int transform) throws Exception
    {
        boolean swapped = false;
        switch (transform)
        {
            case 1:
                rotateBuffer(true, false);
                swapped = true;
                break;
            case 2:
                flipBuffer(true, true);
                break;
            case 3:
                rotateBuffer(false, true);
                swapped = true;
                break;
            case 4:
                flipBuffer(true, false);
                break;
            case 5:
                flipBuffer(false, true);
                break;
            case 6:
                rotateBuffer(false, false);
                swapped = true;
                break;
            case 7:
                rotateBuffer(true, true);
                swapped = true;
                break;
            default:
                break;
        }
        return swapped;
    }

    /**
     * Reads resource "p" once: an unsigned count byte, then for each palette an unsigned length
     * byte followed by length-1 RGB565 shorts for entries 1 onward.
     */
    private static void loadPalettes()
    {
        if (dataLoaded)
        {
            return;
        }
        try
        {
            openStream("p", 0L);
            int count;
            // Java bytes are signed, so adding 256 to a negative value recovers 0 to 255; -1
            // becomes 255.
            if ((count = dataIn.readByte()) < 0)
            {
                count += 256;
            }
            palettes = new short[count][];
            for (int row = 0; row < count; row++)
            {
                int length;
                if ((length = dataIn.readByte()) < 0)
                {
                    length += 256;
                }
                palettes[row] = new short[length];
                // Entry 0 is not stored in the stream, so reading starts at 1.
                for (int col = 1; col < length; col++)
                {
                    palettes[row][col] = dataIn.readShort();
                }
            }
            dataLoaded = true;
        }
        catch (Exception ex)
        {
        }
    }


    /**
     * Loads every slot in state 1. A slot's entries start at indexShorts[295+slot] and number
     * indexShorts[293+slot], read in sequence from resource "s" starting at offset
     * indexInts[4+first]. The index tables give each entry's type, byte length and target in
     * sounds.
     */
    private static void loadSounds()
    {
        if (!paused)
        {
            initSound();
        }
        for (int slot = 0; slot < 2; slot++)
        {
            if (soundStates[slot] == 1)
            {
                short first = indexShorts[295 + slot];
                short count = indexShorts[293 + slot];
                openStream("s", indexInts[4 + first]);
                System.gc();
                for (int k = first; k < first + count; k++)
                {
                    tick(3, k);
                    byte type = indexBytes[87 + k];
                    int len = indexInts[46 + k];
                    short target = indexShorts[297 + k];
                    try
                    {
                        // The bytes are read even for type 0, which keeps the stream positioned at
                        // the next entry.
                        byte[] bytes = new byte[len];
                        readFully(0, len
                        , bytes);
                        try
                        {
                            if (type == 0)
                            {
                                sounds[target] = null;
                            }
                            else if (type != 3)
                            {
                                // Other types keep their bytes; playSound builds the music Player
                                // from them each time they play.
                                sounds[target] = bytes;
                            }
                            else
                            {
                                // Type 3 becomes a Player prefetched now, so playSound only
                                // rewinds and starts it.
                                sounds[target] = Manager.createPlayer(new ByteArrayInputStream(
                                        bytes), getMimeType(type));
                                ((Player) sounds[target]).prefetch();
                                try
                                {
                                    ((VolumeControl) ((Player) sounds[target]).getControl("VolumeControl")).setLevel(soundVolume);
                                }
                                catch (Exception ex)
                                {
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }
                // Marked loaded even if some entries failed, since each failure is caught per
                // entry.
                soundStates[slot] = 2;
            }
        }
    }


    /**
     * Marks a slot as wanted and loads it at once when options[0] is nonzero; a slot already
     * requested or loaded is left alone. With options[0] zero the slot stays at 1 for a later
     * loadSounds.
     */
    private static void requestSound(int slot)
    {
        if (!paused)
        {
            initSound();
        }
        if (soundStates[slot] > 0)
        {
            return;
        }
        soundStates[slot] = 1;
        if (options[0] != 0)
        {
            loadSounds();
        }
    }

    /**
     * Stops and frees a slot's playable entries and returns the slot to state 0; a slot still at
     * state 1 is reset without freeing anything, which cancels the request.
     */
    private static void releaseSound(int slot)
    {
        if (!paused)
        {
            return;
        }
        stopSoundGroup(slot);
        if (soundStates[slot] == 2)
        {
            short first = indexShorts[295 + slot];
            short count = indexShorts[293 + slot];
            for (int k = first; k < first + count; k++)
            {
                byte type;
                // The same type list that playSound and stopSound accept; entries of other types
                // stay in sounds.
                if ((type = indexBytes[87 + k]) == 1
                        || type == 4
                        || type == 3
                        || type == 9
                        || type == 16
                        || type == 15)
                {
                    short target = indexShorts[297 + k];
                    try
                    {
                        if (sounds[target] instanceof Player)
                        {
                            ((Player) sounds[target]).close();
                        }
                        sounds[target] = null;
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }
        soundStates[slot] = 0;
    }

    /**
     * Plays the given entry, where loops 0 repeats without end and 1 plays once. Type 3 entries
     * ignore priority. For other types, a request with lower priority than the current one is
     * dropped until smoothTime reaches soundDeadline.
     */
    private static void playSound(int sound, int priority, int loops)
    {
        byte type = indexBytes[87 + sound];
        if (options[0] == 0 || type == 0)
        {
            return;
        }
        if (type != 3 && priority < soundPriority && smoothTime < soundDeadline)
        {
            return;
        }
        if (type != 3)
        {
            // The deadline is the entry's length from indexInts[25+sound] times loops. Example:
            // length 500 and loops 2 at smoothTime 1000 gives 2000, so a lower-priority request at
            // 1500 is dropped and one at 2000 plays; equal or higher priority always passes this
            // check.
            soundDeadline = loops == 0 ? Integer.MAX_VALUE : smoothTime + indexInts[25 + sound] * loops;
            soundPriority = priority;
        }
        short target = indexShorts[297 + sound];
        if (type == 1
                || type == 4
                || type == 3
                || type == 9
                || type == 16
                || type == 15)
        {
            try
            {
                if (sounds[target] instanceof Player)
                {
                    // -1 asks the Player to loop without end; setLoopCount can throw on a started
                    // Player, so it has its own handler.
                    if (loops != 1)
                    {
                        try
                        {
                            ((Player) sounds[target]).setLoopCount(loops == 0 ? -1 : loops);
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    ((Player) sounds[target]).setMediaTime(0L);
                    ((Player) sounds[target]).start();
                }
                else
                {
                    // Only one byte-array sound plays at a time: the previous music Player is
                    // closed before the new one is built.
                    if (music != null)
                    {
                        music.close();
                    }
                    music = Manager.createPlayer(new ByteArrayInputStream((byte[]) sounds[target]),
                            getMimeType(type)
                    );
                    // The Player must be realized before its VolumeControl can be fetched, and the
                    // volume is set before the sound starts.
                    music.realize();
                    try
                    {
                        ((VolumeControl) music.getControl("VolumeControl")).setLevel(soundVolume);
                    }
                    catch (Exception ex)
                    {
                    }
                    music.prefetch();
                    if (loops != 1)
                    {
                        music.setLoopCount(loops == 0 ? -1 : loops);
                    }
                    music.setMediaTime(0L);
                    music.start();
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Stops an entry. A prefetched Player is stopped and can be started again, while any
     * byte-array entry closes the current music Player, whichever entry built it.
     */
    private static void stopSound(int sound)
    {
        short target = indexShorts[297 + sound];
        byte type = indexBytes[87 + sound];
        if (options[0] == 0)
        {
            return;
        }
        if (type == 1
                || type == 4
                || type == 3
                || type == 9
                || type == 16
                || type == 15)
        {
            if (type != 3)
            {
                // Lets the next request of any priority pass the deadline check in playSound.
                soundDeadline = -0x7FFFFFFF;
            }
            try
            {
                if (sounds[target] instanceof Player)
                {
                    ((Player) sounds[target]).stop();
                }
                else
                {
                    if (music != null)
                    {
                        music.close();
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    private static void setVolume(int level)
    {
        if (!paused)
        {
            initSound();
        }
        // Scale the 0..64 input to a 0..100 player level
        int volume;
        // Example: level 32 gives 3200>>6 = 50, and the *256>>8 leaves that value unchanged.
        // Results above 100 or below 0 are clamped, so level 80 gives 100.
        if ((volume = (level * 100 >> 6) * 256 >> 8) > 100)
        {
            volume = 100;
        }
        else if (volume < 0)
        {
            volume = 0;
        }
        // Stored first so Players created later by loadSounds and playSound start at this level.
        soundVolume = volume;
        for (int k = 0; k < 21; k++)
        {
            if (sounds[k] instanceof Player)
            {
                try
                {
                    ((VolumeControl) ((Player) sounds[k]).getControl("VolumeControl")).setLevel(soundVolume);
                }
                catch (Exception ex)
                {
                }
            }
        }
        // The instanceof test also skips a null music field.
        if (music instanceof Player)
        {
            try
            {
                ((VolumeControl) music.getControl("VolumeControl")).setLevel(soundVolume);
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Creates fresh sound arrays with both slots at state 0 and sets paused, which the other sound
     * methods check so this runs only once.
     */
    private static void initSound()
    {
        soundStates = new byte[2];
        sounds = new Object[21];
        for (int i = 0; i < 2; i++)
        {
            soundStates[i] = 0;
        }
        paused = true;
    }

    /**
     * Stops every entry of a loaded slot; slots not in state 2 have nothing to stop.
     */
    private static void stopSoundGroup(int group)
    {
        if (soundStates[group] == 2)
        {
            short first = indexShorts[295 + group];
            short count = indexShorts[293 + group];
            for (int k = first; k < first + count; k++)
            {
                stopSound(k);
            }
            return;
        }
    }

    /**
     * Stops both slots, but only once initSound has run, since soundStates is null before that.
     */
    private static void stopAllSounds()
    {
        if (paused)
        {
            for (int group = 0; group < 2; group++)
            {
                stopSoundGroup(group);
            }
            return;
        }
    }

    /**
     * Content type for Manager.createPlayer by entry type; the six mapped types are the ones play,
     * stop and release accept, and any other type gives null.
     */
    private static String getMimeType(int type)
    {
        switch (type)
        {
            case 1:
                return "audio/midi";
            case 3:
                return "audio/x-wav";
            case 4:
                return "audio/amr";
            case 9:
                return "audio/mpeg";
            case 15:
                return "audio/aac";
            case 16:
                return "audio/mp4";
            default:
                return null;
        }
    }

    /**
     * Horizontal offset of the anchor point inside a box of the given width: half for bit 1, the
     * full width for bit 8, otherwise 0. Bit 1 wins if both are set, and width 15 centered gives
     * 7.
     */
    private static int getAnchorX(int anchor, int width)
    {
        if ((anchor & 1) != 0)
        {
            return width >> 1;
        }
        else if ((anchor & 8) != 0)
        {
            return width;
        }
        return 0;
    }

    /**
     * Vertical counterpart: bit 2 gives the middle and bit 0x20 the bottom, with bit 2 checked
     * first; height 9 centered gives 4.
     */
    private static int getAnchorY(int anchor, int height)
    {
        if ((anchor & 2) != 0)
        {
            return height >> 1;
        }
        else if ((anchor & 0x20) != 0)
        {
            return height;
        }
        return 0;
    }
}
