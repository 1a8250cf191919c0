/*
 * Runs a MIDP game canvas on its own thread, whose run loop each pass advances a smoothed clock,
 * drains a key queue filled by the event thread, steps the menu, editor or game, and then asks for
 * a paint and waits for it. A handshake through paintRequested, paintFinished and forcedPaint
 * makes paint draw only when the game thread asks; system repaints are ignored. All state is
 * static and shared by both threads; keyBuffer guards the key queue and lock wakes an idle wait.
 * Data comes from packed resources read by openStream and from record stores. loadData must run
 * before initGame, because loadStrings reads tables that loadData fills.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
  public static short[][] palettes;

  public static byte[] dataBlob = new byte[192483];

  public static Image[] frameImages = new Image[299];

  public static int[] codeTable = new int[299];

  public static int bufferWidth;

  public static int[] transformedPixels;

  public static int soundPriority = 0;

  public static byte[] soundStates;

  public static Player music;

  public static int soundVolume = 100;

  public static Object[] sounds;

  public static int screenWidth;

  public static int screenHeight;

  public static int savedLayoutId;

  public static int savedFont;

  public static int savedHeight;

  public static boolean gameDisplay;

  /**
   * Together with activeFontFrame and activeFont, remembers which style was last set on which
   * Graphics in which frame, so applyFont can skip a repeated setFont.
   */
  public static Graphics activeGraphics = null;

  /**
   * Last rectangle given to setClipRect, kept so applyClip can set it again on the current
   * graphics.
   */
  public static int clipX;

  public static int clipY;

  public static int clipWidth;

  public static int clipHeight;

  /**
   * Counts updateTiming calls since the last resetTiming; applyFont uses it to set the font again
   * each frame.
   */
  public static int frameNumber;

  public static int drawState;

  public static int activeFont = -1;

  public static int activeFontFrame = -1;

  /**
   * Milliseconds since startTime, eased toward realTime by updateTiming rather than jumping to it.
   */
  public static int smoothTime;

  public static int gameTime;

  /**
   * Per-update advance of smoothTime, never negative, and forced to 10 after a clock jump of more
   * than one second.
   */
  public static int timeDelta;

  public static int timeBufferLength;

  public static int avgFrameTime;

  public static boolean blink;

  public static int lastBlinkTime;

  public static boolean gameTimePaused;

  public static int realTime;

  public static int lastTime;

  public static int startTime;

  public static int loadingBoxCounter;

  public static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

  public static Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

  public static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

  public static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public static int menuTopic;

  public static int specialIngameMenu;

  public static int specialStartMenu;

  /**
   * Last four realTime samples, oldest first; timeBufferLength counts how many are valid.
   */
  public static int[] timeBuffer = new int[4];

  public static int menuCursorY;

  public static int savedWidth;

  public static int dropTimer;

  /**
   * Sixteen bytes kept in the record store "ropt".
   */
  public static byte[] options;

  /**
   * First block of resource "i"; from index 86 on it holds the heights of custom font styles 3 and
   * up.
   */
  public static byte[] indexBytes;

  /**
   * Read from resource "i"; entries from 61 on bound each string group in labels, and packed key
   * codes point into it as tables.
   */
  public static short[] indexShorts;

  /**
   * Byte offsets into resource "l", one per string group.
   */
  public static int[] indexInts;

  public static boolean initialized;

  public static boolean isDone;

  public static byte defaultVolume;

  public static boolean showLoadingBox;

  public static DataInputStream dataIn;

  public static String[] labels = new String[92];

  /**
   * Queued key codes, each shifted by +50; keyTypeBuffer holds true for a press and false for a
   * release, and this array is also the queue's lock.
   */
  public static int[] keyBuffer = new int[20];

  public static boolean[] keysDown = new boolean[110];

  public static boolean[] keyTypeBuffer = new boolean[20];

  public static int keyQueueSize = 0;

  public static boolean newKeyEvent;

  public static Graphics graphics;

  public static boolean paintRequested = false;

  public static boolean paintFinished;

  public static boolean inGame;

  public static boolean forcedPaint;

  public static boolean hidden;

  public static boolean repaintScreen;

  public static boolean repaintAll;

  public static MainMidlet midlet;

  public static Thread gameThread;

  public static GameScreen instance;

  public static int lastInputTime;

  /**
   * Monitor that the run loop waits on when idle; keyPressed notifies it.
   */
  public static Object lock = new Object();

  public static boolean batterySaving;

  public static boolean introMode;

  public static boolean confirming;

  public static boolean introInited;

  public static boolean menuInited;

  public static int colCount;

  public static int counterJ;

  public static int counterQ;

  public static int spareCounter;

  public static int extraCounter;

  public static int loadedScoreTable;

  public static String savedText;

  public static boolean savedCentered;

  public static int modeIndex;

  public static boolean editing;

  public static int viewIndex;

  // Flag 1024 draws a one-pixel outline in drawState's colour behind the text.
  private static void drawText(int flags, String text, int x, int y, int anchor) {
    // Styles 3 and up are drawn by drawGlyphs without an anchor, so the anchor is turned into a
    // top-left offset here; platform fonts pass the anchor to drawString.
    if ((flags & 127) >= 3) {
      x -= getAnchorX(anchor, textWidth(flags, text));
      y -= getAnchorY(anchor, fontHeight(flags));
    }
    applyFont(graphics, flags & 127);
    // The outline is drawn in drawState, then the caller's colour is restored so the main text
    // lands on top in that colour.
    int savedColor = graphics.getColor();
    graphics.setColor(drawState);
    if ((flags & 1024) != 0) {
      if ((flags & 127) >= 3) {
        drawGlyphs(flags & 127, text, x - 1, y);
      } else {
        graphics.drawString(text, x - 1, y, anchor);
      }
      if ((flags & 127) >= 3) {
        drawGlyphs(flags & 127, text, x, y - 1);
      } else {
        graphics.drawString(text, x, y - 1, anchor);
      }
      if ((flags & 127) >= 3) {
        drawGlyphs(flags & 127, text, x + 1, y);
      } else {
        graphics.drawString(text, x + 1, y, anchor);
      }
      if ((flags & 127) >= 3) {
        drawGlyphs(flags & 127, text, x, y + 1);
      } else {
        graphics.drawString(text, x, y + 1, anchor);
      }
    }
    graphics.setColor(savedColor);
    if ((flags & 127) >= 3) {
      drawGlyphs(flags & 127, text, x, y);
    } else {
      graphics.drawString(text, x, y, anchor);
    }
  }

  /**
   * Custom styles are measured by measureText; the others use the platform font width.
   */
  private static int textWidth(int flags, String text) {
    if ((flags & 127) >= 3)
      return measureText(flags & 127, text);
    return fontFor(flags).stringWidth(text);
  }

  /**
   * Maps style codes 0, 1, 2 and 16 to the four preloaded fonts; any other code gives null.
   */
  private static Font fontFor(int flags) {
    switch (flags & 127) {
      case 0:
        return smallBoldFont;
      case 1:
        return mediumBoldFont;
      case 2:
        return largeBoldFont;
      case 16:
        return smallPlainFont;
    }
    return null;
  }

  /**
   * Skips setFont when the same Graphics, frame and style are already set. The frame check makes
   * it set the font again at least once per frame, and paint resets activeFont for a new Graphics.
   */
  private static void applyFont(Graphics target, int flags) {
    int style = flags & 127;
    if (activeGraphics == target && activeFontFrame == frameNumber && activeFont == style)
      return;
    activeGraphics = target;
    activeFontFrame = frameNumber;
    activeFont = style;
    target.setFont(fontFor(style));
  }

  private static int fontHeight(int flags) {
    int style;
    // Custom style heights are stored from index 86: style 3 reads indexBytes[86], style 5 reads
    // indexBytes[88].
    if ((style = flags & 127) >= 3)
      return indexBytes[86 + style - 3];
    switch (style) {
      case 0:
        return smallBoldFont.getHeight();
      case 1:
        return mediumBoldFont.getHeight();
      case 2:
        return largeBoldFont.getHeight();
      case 16:
        return smallPlainFont.getHeight();
    }
    // Unknown platform styles give -1.
    return -1;
  }

  private static void setClipRect(int x, int y, int width, int height) {
    clipX = x;
    clipY = y;
    clipWidth = width;
    clipHeight = height;
    applyClip();
  }

  private static void applyClip() {
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  private static void drawHLine(int x1, int y, int x2) {
    // Orders the ends so the width is never negative. Width x2 - x1 leaves out the right end
    // pixel: x1 = 5, x2 = 2 becomes fillRect(2, y, 3, 1), covering 2 to 4, and equal ends draw
    // nothing.
    if (x2 < x1) {
      int swap = x1;
      x1 = x2;
      x2 = swap;
    }
    graphics.fillRect(x1, y, x2 - x1, 1);
  }

  // Scanline fill with 8.8 fixed-point edge slopes.
  private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    // Three compare-and-swap steps sort the vertices by y so that y1 <= y2 <= y3, each x moving
    // with its y.
    if (y2 < y1) {
      int tmp = y2;
      y2 = y1;
      y1 = tmp;
      int tmpX = x2;
      x2 = x1;
      x1 = tmpX;
    }
    if (y3 < y2) {
      int tmp = y3;
      y3 = y2;
      y2 = tmp;
      int tmpX = x3;
      x3 = x2;
      x2 = tmpX;
    }
    if (y2 < y1) {
      int tmp = y2;
      y2 = y1;
      y1 = tmp;
      int tmpX = x2;
      x2 = x1;
      x1 = tmpX;
    }
    // Only a triangle wholly above or below the screen is skipped; partly visible ones are clipped
    // by the graphics.
    if (y3 < 0 || y1 > screenHeight)
      return;
    int h1 = y2 - y1;
    int h2 = y3 - y1;
    int h3 = y3 - y2;
    int slope1 = 0;
    int slope2 = 0;
    int slope3 = 0;
    // Each slope is x change per row times 256; a zero height keeps slope 0 instead of dividing by
    // zero. From (0,0) to (10,5), slope1 = 2560 / 5 = 512, two pixels per row.
    if (h1 != 0)
      slope1 = (x2 - x1 << 8) / h1;
    if (h2 != 0)
      slope2 = (x3 - x1 << 8) / h2;
    if (h3 != 0)
      slope3 = (x3 - x2 << 8) / h3;
    int left = 0, right = 0;
    // Upper half: rows y1 to y2 - 1, spanning edge 1-2 and the long edge 1-3.
    for (int y = y1; y < y2; y++) {
      drawHLine(x1 + (left >> 8), y, x1 + (right >> 8));
      left += slope1;
      right += slope2;
    }
    int edge = 0;
    // Lower half spans edge 2-3 and the long edge; right keeps adding from the top, so the long
    // edge continues straight. Row y3 itself is not drawn.
    for (int y = y2; y < y3; y++) {
      drawHLine(x2 + (edge >> 8), y, x1 + (right >> 8));
      edge += slope3;
      right += slope2;
    }
  }

  private static void initTiming() {
    // All later times are kept as int milliseconds relative to this base.
    startTime = (int) System.currentTimeMillis();
    smoothTime = 0;
    realTime = 0;
    lastTime = 0;
    resetTiming();
  }

  private static void resetTiming() {
    frameNumber = 0;
    timeBufferLength = 0;
    timeDelta = 0;
    gameTime = 0;
    gameTimePaused = false;
    // Starts smoothTime at the current elapsed time so the next update sees only a small gap.
    smoothTime = (int) System.currentTimeMillis() - startTime;
    for (int i = 0; i < 4; i++)
      timeBuffer[i] = 0;
    blink = true;
    lastBlinkTime = 0;
  }

  private static void updateTiming() {
    frameNumber++;
    lastTime = smoothTime;
    realTime = (int) System.currentTimeMillis() - startTime;
    // Gap between the new real time and the previous smoothed time, used only to detect a jump.
    int delta = realTime - lastTime;
    for (int i = 0; i < 3; i++)
      timeBuffer[i] = timeBuffer[i + 1];
    timeBuffer[3] = realTime;
    if (timeBufferLength < 4)
      timeBufferLength++;
    if (timeBufferLength > 1) {
      // Average frame time over the valid samples: 100, 133, 166, 200 gives (200 - 100) / 3 = 33.
      avgFrameTime = (realTime - timeBuffer[4 - timeBufferLength]) / (timeBufferLength - 1);
    } else {
      avgFrameTime = 0;
    }
    timeDelta = smoothTime;
    // Moves smoothTime by the average frame, then by a quarter of what is left to realTime, since
    // >> binds looser than minus. From 1000 with average 33 and realTime 1050: 1033, then plus 4
    // gives 1037, so timeDelta is 37.
    smoothTime += avgFrameTime;
    smoothTime += realTime - smoothTime >> 2;
    timeDelta = smoothTime - timeDelta;
    // A jump of more than a second, such as after a pause, advances time by a fixed 10 ms instead.
    if (delta < -1000 || delta > 1000)
      timeDelta = 10;
    if (timeDelta < 0)
      timeDelta = 0;
    // Game time moves only while the game is shown and not paused.
    if (gameDisplay && !gameTimePaused)
      gameTime += timeDelta;
    // Blink flips after more than 300 ms of smoothed time.
    if (smoothTime - lastBlinkTime > 300) {
      blink = !blink;
      lastBlinkTime = smoothTime;
    }
  }

  private static void loadOptions() {
    options = readRecord("ropt");
    // A missing record or one of the wrong length is replaced by sixteen zero bytes.
    if (options == null || options.length != 16) {
      options = new byte[16];
      for (int i = 0; i < 16; i++)
        options[i] = 0;
      options[0] = 1;
      options[1] = 0;
    }
    // Whatever was stored, byte 0 is cleared and byte 1 is moved into defaultVolume and cleared.
    options[0] = 0;
    defaultVolume = options[1];
    options[1] = 0;
  }

  private static void saveOptions() {
    writeRecord("ropt", options);
  }

  private static void loadData() {
    // Resource "i" holds 136 bytes, then 475 shorts and 67 ints, both big-endian as
    // DataInputStream reads them; an IOException leaves the arrays partly filled.
    try {
      openStream("i", 0L);
      indexBytes = new byte[136];
      readFully(0, 136, indexBytes);
      indexShorts = new short[475];
      for (int i = 0; i < 475; i++)
        indexShorts[i] = dataIn.readShort();
      indexInts = new int[67];
      for (int i = 0; i < 67; i++)
        indexInts[i] = dataIn.readInt();
      closeStream();
    } catch (IOException e) {
    }
  }

  public final void sizeChanged(int width, int height) {
    screenWidth = width;
    screenHeight = height;
    repaintAll = true;
    // Layout is rebuilt, and menu state reloaded only while on the menus and not editing.
    refreshLayout();
    if (!gameDisplay && !editing)
      loadMenuState();
  }

  private static void renderFrame2() {
    // A full repaint first resets the clip to the whole screen.
    if (repaintAll)
      setClipRect(0, 0, screenWidth, screenHeight);
    // A forced paint from waitForPaint draws either the loading box or the menu buttons and
    // nothing else.
    if (forcedPaint) {
      if (showLoadingBox) {
        String text = labels[18];
        // Adds one to three dots, cycling with loadingBoxCounter, to the loading label.
        for (int i = 0; i < 1 + loadingBoxCounter % 3; i++)
          text = text + '.';
        loadingBoxCounter++;
        int textW;
        // Box width is sized for the three-dot text plus a quarter, so the box stays the same as
        // the dots change: text width 80 gives 100.
        int boxW = (textW = textWidth(0, labels[18] + "...")) + (textW >> 2);
        int height = smallBoldFont.getHeight();
        int boxY = (screenHeight >> 1) - (height >> 1) - height;
        graphics.setColor(0);
        // Dark copy offset by -1 x and +2 y, drawn first as a shadow.
        graphics.fillRect((screenWidth >> 1) - (boxW >> 1) - 1, boxY + 2, boxW,
            height << 1);
        graphics.setColor(5092068);
        graphics.fillRect((screenWidth >> 1) - (boxW >> 1), boxY, boxW,
            height << 1);
        graphics.setColor(16777215);
        graphics.drawRect((screenWidth >> 1) - (boxW >> 1), boxY, boxW,
            height << 1);
        // The x is taken from the three-dot width so the text start does not shift; 36 is
        // Graphics.BOTTOM | Graphics.LEFT.
        drawText(
            0,
            text,
            (screenWidth >> 1)
                - (textWidth(0, labels[18] + "...") >> 1),
            screenHeight >> 1, 36);
        // The box is drawn for one request only.
        showLoadingBox = false;
        return;
      }
      drawMenuButtons();
      return;
    }
    if (editing) {
      drawTitle();
      return;
    }
    // Outside the editor, the menus draw through paintScreen and the running game through
    // renderFrame.
    if (!gameDisplay) {
      paintScreen();
      return;
    }
    renderFrame();
  }

  private static void tick(int unused, int unused2) {
    // Its arguments are ignored; before initGame finishes it does nothing, and afterwards each
    // stream open still moves time and animation.
    if (!initialized)
      return;
    updateTiming();
    advanceAnimation();
    repaintAll = true;
  }

  private static void requestRender() {
    // The next forced paint then draws the loading box.
    showLoadingBox = true;
    waitForPaint();
  }

  public final void hideNotify() {
    // In the intro when not confirming, sends a press whose queued code is indexShorts[18],
    // because keyPressed adds 50 back.
    if (introMode && !confirming)
      instance.keyPressed(indexShorts[18] - 50);
    repaintAll = true;
    stopAllSounds();
    if (gameDisplay)
      pauseGame();
    // Makes the run loop poll in 100 ms sleeps until showNotify.
    hidden = true;
  }

  public final void showNotify() {
    // Clears keys so ones held across the hide do not stay down.
    resetKeys();
    repaintAll = true;
    repaintScreen = true;
    if (introMode && !confirming)
      instance.keyPressed(indexShorts[18] - 50);
    hidden = false;
  }

  private static byte[] readRecord(String name) {
    RecordStore store = null;
    byte[] data = null;
    try {
      // Reads record 1; a missing store throws because create is false, leaving null.
      data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
    } catch (Exception e) {
    }
    try {
      if (store != null)
        store.closeRecordStore();
    } catch (Exception e) {
    }
    return data;
  }

  private static boolean writeRecord(String name, byte[] data) {
    RecordStore store = null;
    boolean ok = true;
    try {
      // Creates the store if needed, adds the first record or overwrites record 1, and returns
      // false on any exception.
      store = RecordStore.openRecordStore(name, true);
      ByteArrayOutputStream stream;
      (stream = new ByteArrayOutputStream()).write(data, 0, data.length);
      byte[] bytes = stream.toByteArray();
      if (store.getNumRecords() == 0) {
        store.addRecord(bytes, 0, bytes.length);
      } else {
        store.setRecord(1, bytes, 0, bytes.length);
      }
    } catch (Exception e) {
      ok = false;
    }
    // The store is closed whether or not the write worked.
    try {
      if (store != null)
        store.closeRecordStore();
    } catch (Exception e) {
    }
    return ok;
  }

  private static void closeStream() {
    if (dataIn != null) {
      try {
        dataIn.close();
      } catch (Exception e) {
      }
      // Cleared so the next open starts fresh.
      dataIn = null;
    }
  }

  private static void openStream(String name, long offset) {
    try {
      // Ticking here lets timing and animation move while resources load.
      tick(4, (int) offset);
      closeStream();
      DataInputStream stream =
          new DataInputStream(instance.getClass().getResourceAsStream("/" + name));
      // skip may skip fewer bytes than asked, so it loops until the offset is used up.
      for (; offset > 0L; offset -= stream.skip(offset)) {
      }
      dataIn = stream;
    } catch (Exception e) {
    }
  }

  private static void readFully(int offset, int length, byte[] buffer)
      throws IOException {
    int read;
    // read may return fewer bytes than asked, so it loops until length bytes are in.
    for (; length > 0; length -= read) {
      read = dataIn.read(buffer, offset, length);
      offset += read;
    }
  }

  private static byte[] loadBlock(int id, int position, int size, byte[] buffer) {
    // The given buffer is reused only if large enough.
    if (buffer == null || buffer.length < size)
      buffer = new byte[size];
    try {
      openStream("b" + id, position);
      readFully(0, size, buffer);
      closeStream();
    } catch (IOException e) {
    }
    return buffer;
  }

  private static int[] loadIntBlock(int id, int position, int size, int[] values) {
    if (values == null || values.length < size >> 2)
      values = new int[size >> 2];
    byte[] bytes = loadBlock(id, position, size, null);
    // Builds big-endian ints from size bytes: 00 00 01 02 gives 258.
    for (int i = 0; i < size; i += 4)
      values[i >> 2] =
          ((bytes[i] & 255) << 24) + ((bytes[i + 1] & 255) << 16)
              + ((bytes[i + 2] & 255) << 8) + (bytes[i + 3] & 255);
    return values;
  }

  private static short[] loadShortBlock(int id, int position, int size, short[] values) {
    if (values == null || values.length < size >> 1)
      values = new short[size >> 1];
    byte[] bytes = loadBlock(id, position, size, null);
    // Builds big-endian shorts: FF FE gives -2.
    for (int i = 0; i < size; i += 2)
      values[i >> 1] =
          (short) (((bytes[i] & 255) << 8) + (bytes[i + 1] & 255));
    return values;
  }

  private static void clearStrings(int index) {
    // Group index owns labels from indexShorts[61 + index] up to, not including, indexShorts[62 +
    // index].
    for (int i = indexShorts[61 + index]; i < indexShorts[61 + (index + 1)]; i++)
      labels[i] = null;
  }

  private static void loadStrings(int index) {
    // A non-null first label marks the group as loaded.
    if (labels[indexShorts[61 + index]] != null)
      return;
    try {
      openStream("l", indexInts[index]);
      for (int i = indexShorts[61 + index]; i < indexShorts[61 + (index + 1)]; i++)
        labels[i] = dataIn.readUTF();
      closeStream();
    } catch (Exception e) {
    }
  }

  private static String replacePlaceholder(String text, String value, int index) {
    int found;
    if ((found = text.indexOf("%" + index)) == -1)
      return text;
    // Replaces only the first match and drops two characters: "Score %1" with "40" gives "Score
    // 40".
    return text.substring(0, found) + value + text.substring(found + 2, text.length());
  }

  private static String fillPlaceholders(String text, String[] values) {
    // values[0] fills %1, values[1] fills %2 and so on.
    for (int i = 0; i < values.length; i++)
      text = replacePlaceholder(text, values[i], i + 1);
    return text;
  }

  private static void resetKeys() {
    // The queue is cleared under its lock; keysDown is cleared outside it.
    synchronized (keyBuffer) {
      keyQueueSize = 0;
    }
    for (int i = 0; i < 110; i++)
      keysDown[i] = false;
  }

  // Key codes are queued shifted by +50 so that negative codes fit the 0..109 range.
  public final void keyPressed(int keyCode) {
    // Records input time and wakes the idle wait in run.
    lastInputTime = (int) System.currentTimeMillis();
    synchronized (lock) {
      lock.notifyAll();
    }
    // Accepts only codes -50 to 59, the range that fits keysDown after the shift.
    if (keyCode + 50 >= 110 || keyCode < -50)
      return;
    newKeyEvent = true;
    // The queue is shared with the game thread, so it is changed under its lock.
    synchronized (keyBuffer) {
      // Once the queue holds 19 entries it is emptied before adding, so older keys are dropped and
      // the 20-slot array cannot overflow.
      if (keyQueueSize >= 19)
        resetKeys();
      keyCode += 50;
      keyBuffer[keyQueueSize] = keyCode;
      keyTypeBuffer[keyQueueSize] = true;
      keyQueueSize++;
    }
  }

  public final void keyReleased(int keyCode) {
    // A release does not refresh lastInputTime or wake the idle wait.
    if (keyCode + 50 >= 110 || keyCode < -50)
      return;
    newKeyEvent = true;
    synchronized (keyBuffer) {
      if (keyQueueSize >= 19)
        resetKeys();
      keyCode += 50;
      keyBuffer[keyQueueSize] = keyCode;
      keyTypeBuffer[keyQueueSize] = false;
      keyQueueSize++;
    }
  }

  private static void processKeys() {
    for (int i = 0; ; i++) {
      // The last check and the reset are one step under the lock, so a key that comes in
      // between is not lost; the keys are handled outside it.
      synchronized (keyBuffer) {
        if (i >= keyQueueSize) {
          keyQueueSize = 0;
          return;
        }
      }
      // A press marks the key down, then goes to the editor, the menus or the game, in that order
      // of checks; a release only clears it.
      int key = keyBuffer[i];
      if (keyTypeBuffer[i]) {
        keysDown[key] = true;
        if (editing) {
          handleKey2(key);
          continue;
        }
        if (!gameDisplay) {
          handleKey(key);
          continue;
        }
        handleKeys(key);
        continue;
      }
      if (keysDown[key])
        keysDown[key] = false;
    }
  }

  // Codes of 65536 and above pack a count (high 16 bits) and a table offset (low 16 bits).
  private static boolean isKeyHeld(int keyCode) {
    // 0x00030100 checks indexShorts[256] to [258].
    if (keyCode < 65536)
      return keysDown[keyCode];
    for (int i = 0; i < keyCode >> 16; i++) {
      if (keysDown[indexShorts[(keyCode & 0xFFFF) + i]])
        return true;
    }
    return false;
  }

  private static boolean isKeyMatch(int code, int keyCode) {
    if (keyCode < 65536) {
      return code == keyCode;
    }
    // Same packing as isKeyHeld, but it compares a code against the table.
    for (int i = 0; i < keyCode >> 16; i++) {
      if (indexShorts[(keyCode & 0xFFFF) + i] == code)
        return true;
    }
    return false;
  }

  private static int digitFromKey(int keyCode) {
    int digit;
    // Takes a shifted code; 98 is KEY_NUM0 (48) plus 50, so key '7' (55), queued as 105, gives 7.
    if ((digit = keyCode - 98) >= 0 && digit <= 9)
      return digit;
    return -1;
  }

  private void requestPaint() {
    // paint runs only when paintRequested is set; serviceRepaints blocks until it has run.
    paintFinished = false;
    paintRequested = true;
    repaint();
    serviceRepaints();
  }

  public final void paint(Graphics canvasGraphics) {
    // Each new Graphics gets its font set again.
    activeFont = -1;
    if (!paintRequested)
      return;
    paintRequested = false;
    graphics = canvasGraphics;
    renderFrame2();
    paintFinished = true;
  }

  private static void waitForPaint() {
    // Returns at once if a paint is already under way.
    if (!paintFinished)
      return;
    repaintScreen = false;
    // Forced paint makes renderFrame2 draw the loading box or the menu buttons; after it the next
    // paint is a full one.
    forcedPaint = true;
    instance.requestPaint();
    do {
      try {
        Thread.yield();
      } catch (Exception e) {
      }
    } while (!paintFinished);
    forcedPaint = false;
    repaintAll = true;
  }

  private static void initGame() {
    // Runs once. initialized is set before loadSprite, so tick inside openStream moves time while
    // the sprite loads; loadStrings needs indexShorts from loadData.
    if (initialized)
      return;
    initTiming();
    loadOptions();
    requestSound(0);
    resetState2();
    updateLayout2();
    loadStrings(0);
    initialized = true;
    loadSprite(0);
    isDone = true;
  }

  public final void run() {
    screenWidth = getWidth();
    screenHeight = getHeight();
    initialized = false;
    loadedScoreTable = -1;
    paintFinished = true;
    loadData();
    initGame();
    inGame = false;
    gameDisplay = false;
    forcedPaint = false;
    repaintScreen = false;
    repaintAll = true;
    editing = false;
    showLoadingBox = false;
    hidden = false;
    openMenu();
    resetKeys();
    // Ends when stopGame clears gameThread; every later step checks it again.
    while (gameThread != null) {
      batterySaving = false;
      do {
        // While hidden, it sleeps in 100 ms steps and returns if the thread is cleared meanwhile.
        if (hidden) {
          try {
            Thread.sleep(100L);
          } catch (Exception e) {
          }
          if (gameThread != null)
            continue;
          return;
        }
        break;
      } while (true);
      updateTiming();
      processKeys();
      if (gameThread == null)
        break;
      if (editing) {
        repaintAll = false;
        repaintScreen = true;
      } else if (gameDisplay) {
        // A finished game goes back to the menu with fresh timing and an empty key state.
        if (!runFrame()) {
          if (gameThread == null) {
            break;
          }
          endGame();
          resetTiming();
          inGame = false;
          gameDisplay = false;
          repaintAll = true;
          repaintScreen = false;
          openMenu();
          resetKeys();
        }
      } else if (!updateLayout()) {
        if (gameThread == null) {
          break;
        }
        repaintScreen = false;
        repaintAll = true;
        gameDisplay = true;
        if (!inGame) {
          initLevel();
          resetTiming();
          inGame = true;
          startGame();
        } else if (savedText != null) {
          layoutText(savedLayoutId, savedFont, savedText, savedWidth, savedHeight, false,
              savedCentered);
        }
        resetKeys();
      }
      if (gameThread == null)
        break;
      // Waits until the paint is done and no key came in during the wait, since newKeyEvent is
      // cleared on each spin.
      if (repaintScreen) {
        instance.requestPaint();
        do {
          newKeyEvent = false;
          try {
            Thread.yield();
          } catch (Exception e) {
          }
        } while (!paintFinished || newKeyEvent);
        repaintScreen = false;
      } else {
        if (gameThread == null) {
          break;
        }
        try {
          Thread.yield();
        } catch (Exception e) {
        }
      }
      // Sleep while idle on the menus until a key arrives or 10 s pass.
      boolean idle = !gameDisplay & batterySaving;
      boolean timedOut = false;
      if (lastInputTime + 10000 < (int) System.currentTimeMillis())
        timedOut = true;
      if (idle & timedOut) {
        synchronized (lock) {
          try {
            lock.wait(10000L);
          } catch (Exception e) {
            // An interrupted wait counts as fresh input.
            lastInputTime = (int) System.currentTimeMillis();
          }
        }
      }
    }
  }

  public static void stopGame() {
    // The run loop exits at its next check; options are saved here.
    gameThread = null;
    stopAllSounds();
    saveOptions();
  }

  private static void exitApp() {
    midlet.exitApp();
  }

  private static void pauseGame() {
    stopAllSounds();
    // Game time stops because gameDisplay is false.
    gameDisplay = false;
    repaintAll = true;
    openMenu();
  }

  private static void resetState2() {
    // Returns menu state to the intro, with -1 as no menu, topic or cursor row.
    introMode = true;
    specialStartMenu = -1;
    introInited = false;
    menuInited = false;
    menuTopic = -1;
    specialIngameMenu = -1;
    menuCursorY = -1;
    confirming = false;
  }

  private static void setMode(int mode) {
    specialStartMenu = mode;
  }
}
