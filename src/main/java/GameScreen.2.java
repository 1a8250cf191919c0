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
  public static short[][] mapTiles;

  public static byte[] dataBlob = new byte[192483];

  public static Image[] frameImages = new Image[299];

  public static int[] codeTable = new int[299];

  public static int bufferWidth;

  public static int[] cellIndex;

  public static int frameCount = 0;

  public static byte[] dataBuffer;

  public static Player music;

  public static int baseDelay = 100;

  public static Object[] menuItems;

  public static int screenWidth;

  public static int screenHeight;

  public static int cellSize;

  public static int boardOffsetX;

  public static int boardOffsetY;

  public static boolean autoRepeat;

  public static Graphics activeGraphics = null;

  public static int clipX;

  public static int clipY;

  public static int clipWidth;

  public static int clipHeight;

  public static int dragX;

  public static int drawState;

  public static int pendingKey = -1;

  public static int heldKey = -1;

  public static int animTick;

  public static int frameCounter;

  public static int frameDelta2;

  public static int currentLevel2;

  public static int avgFrameTime;

  public static boolean blink;

  public static int lastBlinkTime;

  public static boolean loaded;

  public static int elapsed;

  public static int lastElapsed;

  public static int cursorX;

  public static int cachedHeight;

  public static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

  public static Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

  public static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

  public static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public static int heroHealth;

  public static int backMenu;

  public static int heroSpeed;

  public static int[] dirtyRects = new int[4];

  public static int itemIndex;

  public static int bossTimer;

  public static int dropTimer;

  public static byte[] options;

  public static byte[] fontData;

  public static short[] charWidths;

  public static int[] lineCounts;

  public static boolean initialized;

  public static boolean isDone;

  public static byte defaultVolume;

  public static boolean showProgress;

  public static DataInputStream dataIn;

  public static String[] labels = new String[92];

  public static int[] hudValues = new int[20];

  public static boolean[] flags = new boolean[110];

  public static boolean[] flags2 = new boolean[20];

  public static int keyQueueSize = 0;

  public static boolean frameReady;

  public static Graphics graphics;

  public static boolean repaintPending = false;

  public static boolean hasFocus;

  public static boolean hasSaveGame;

  public static boolean loading;

  public static boolean hidden;

  public static boolean needsRedraw;

  public static boolean needsRedraw2;

  public static MainMidlet midlet;

  public static Thread gameThread;

  public static GameScreen instance;

  public static int lastInputTime;

  public static Object lock = new Object();

  public static boolean drawn;

  public static boolean cameraLocked;

  public static boolean inMessage;

  public static boolean flagU;

  public static boolean flagV;

  public static int colCount;

  public static int counterJ;

  public static int counterQ;

  public static int spareCounter;

  public static int extraCounter;

  public static int bonusCount;

  public static String message;

  public static boolean centered;

  public static int modeIndex;

  public static boolean exiting;

  public static int viewIndex;

  // Flag 1024 draws a one-pixel outline in drawState's colour behind the text.
  private static void drawText(int flags, String text, int x, int y, int anchor) {
    if ((flags & 127) >= 3) {
      x -= getAnchorX(anchor, textWidth(flags, text));
      y -= getAnchorY(anchor, fontHeight(flags));
    }
    applyFont(graphics, flags & 127);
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

  private static int textWidth(int flags, String text) {
    if ((flags & 127) >= 3)
      return measureText(flags & 127, text);
    Font font;
    return (font = fontFor(flags)).stringWidth(text);
  }

  private static Font fontFor(int flags) {
    int style;
    switch (style = flags & 127) {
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

  private static void applyFont(Graphics target, int flags) {
    int style = flags & 127;
    if (activeGraphics == target && heldKey == dragX && pendingKey == style)
      return;
    activeGraphics = target;
    heldKey = dragX;
    pendingKey = style;
    target.setFont(fontFor(style));
  }

  private static int fontHeight(int flags) {
    int style;
    if ((style = flags & 127) >= 3)
      return fontData[86 + style - 3];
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
    if (x2 < x1) {
      int swap = x1;
      x1 = x2;
      x2 = swap;
    }
    graphics.fillRect(x1, y, x2 - x1, 1);
  }

  // Scanline fill with 8.8 fixed-point edge slopes.
  private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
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
    if (y3 < 0 || y1 > screenHeight)
      return;
    int h1 = y2 - y1;
    int h2 = y3 - y1;
    int h3 = y3 - y2;
    int slope1 = 0;
    int slope2 = 0;
    int slope3 = 0;
    if (h1 != 0)
      slope1 = (x2 - x1 << 8) / h1;
    if (h2 != 0)
      slope2 = (x3 - x1 << 8) / h2;
    if (h3 != 0)
      slope3 = (x3 - x2 << 8) / h3;
    int left = 0, right = 0;
    for (int y = y1; y < y2; y++) {
      drawHLine(x1 + (left >> 8), y, x1 + (right >> 8));
      left += slope1;
      right += slope2;
    }
    int edge = 0;
    for (int y = y2; y < y3; y++) {
      drawHLine(x2 + (edge >> 8), y, x1 + (right >> 8));
      edge += slope3;
      right += slope2;
    }
  }

  private static void initTiming() {
    cursorX = (int) System.currentTimeMillis();
    animTick = 0;
    elapsed = 0;
    lastElapsed = 0;
    resetTiming();
  }

  private static void resetTiming() {
    dragX = 0;
    currentLevel2 = 0;
    frameDelta2 = 0;
    frameCounter = 0;
    loaded = false;
    animTick = (int) System.currentTimeMillis() - cursorX;
    for (int i = 0; i < 4; i++)
      dirtyRects[i] = 0;
    blink = true;
    lastBlinkTime = 0;
  }

  private static void updateTiming() {
    dragX++;
    lastElapsed = animTick;
    elapsed = (int) System.currentTimeMillis() - cursorX;
    int delta = elapsed - lastElapsed;
    for (int i = 0; i < 3; i++)
      dirtyRects[i] = dirtyRects[i + 1];
    dirtyRects[3] = elapsed;
    if (currentLevel2 < 4)
      currentLevel2++;
    if (currentLevel2 > 1) {
      avgFrameTime = (elapsed - dirtyRects[4 - currentLevel2]) / (currentLevel2 - 1);
    } else {
      avgFrameTime = 0;
    }
    frameDelta2 = animTick;
    animTick += avgFrameTime;
    animTick += elapsed - animTick >> 2;
    frameDelta2 = animTick - frameDelta2;
    if (delta < -1000 || delta > 1000)
      frameDelta2 = 10;
    if (frameDelta2 < 0)
      frameDelta2 = 0;
    if (autoRepeat && !loaded)
      frameCounter += frameDelta2;
    if (animTick - lastBlinkTime > 300) {
      blink = !blink;
      lastBlinkTime = animTick;
    }
  }

  private static void loadOptions() {
    options = readRecord("ropt");
    if (options == null || options.length != 16) {
      options = new byte[16];
      for (int i = 0; i < 16; i++)
        options[i] = 0;
      options[0] = 1;
      options[1] = 0;
    }
    options[0] = 0;
    defaultVolume = options[1];
    options[1] = 0;
  }

  private static void saveOptions() {
    writeRecord("ropt", options);
  }

  private static void loadData() {
    try {
      openStream("i", 0L);
      fontData = new byte[136];
      readFully(0, 136, fontData);
      charWidths = new short[475];
      for (int i = 0; i < 475; i++)
        charWidths[i] = dataIn.readShort();
      lineCounts = new int[67];
      for (int i = 0; i < 67; i++)
        lineCounts[i] = dataIn.readInt();
      closeStream();
    } catch (IOException e) {
    }
  }

  public final void sizeChanged(int width, int height) {
    screenWidth = width;
    screenHeight = height;
    needsRedraw2 = true;
    refreshLayout();
    if (!autoRepeat && !exiting)
      loadMenuState();
  }

  private static void renderFrame2() {
    if (needsRedraw2)
      setClipRect(0, 0, screenWidth, screenHeight);
    if (loading) {
      if (showProgress) {
        String text = labels[18];
        for (int i = 0; i < 1 + cachedHeight % 3; i++)
          text = new StringBuffer().append(text).append('.').toString();
        cachedHeight++;
        int textW;
        int boxW = (textW =
            textWidth(0,
                new StringBuffer().append(labels[18]).append("...").toString()))
            + (textW >> 2);
        int height = smallBoldFont.getHeight();
        int boxY = (screenHeight >> 1) - (height >> 1) - height;
        graphics.setColor(0);
        graphics.fillRect((screenWidth >> 1) - (boxW >> 1) - 1, boxY + 2, boxW,
            height << 1);
        graphics.setColor(5092068);
        graphics.fillRect((screenWidth >> 1) - (boxW >> 1), boxY, boxW,
            height << 1);
        graphics.setColor(16777215);
        graphics.drawRect((screenWidth >> 1) - (boxW >> 1), boxY, boxW,
            height << 1);
        drawText(
            0,
            text,
            (screenWidth >> 1)
                - (textWidth(0,
                    new StringBuffer().append(labels[18]).append("...")
                        .toString()) >> 1),
            screenHeight >> 1, 36);
        showProgress = false;
        return;
      }
      drawMenuButtons();
      return;
    }
    if (exiting) {
      drawTitle();
      return;
    }
    if (!autoRepeat) {
      paintScreen();
      return;
    }
    renderFrame();
  }

  private static void tick(int unused, int unused2) {
    if (!initialized)
      return;
    updateTiming();
    advanceAnimation();
    needsRedraw2 = true;
  }

  private static void requestRender() {
    showProgress = true;
    waitForPaint();
  }

  public final void hideNotify() {
    if (cameraLocked && !inMessage)
      instance.keyPressed(charWidths[18] - 50);
    needsRedraw2 = true;
    stopAllSounds();
    if (autoRepeat)
      pauseGame();
    hidden = true;
  }

  public final void showNotify() {
    resetKeys();
    needsRedraw2 = true;
    needsRedraw = true;
    if (cameraLocked && !inMessage)
      instance.keyPressed(charWidths[18] - 50);
    hidden = false;
  }

  private static byte[] readRecord(String name) {
    RecordStore store = null;
    byte[] data = null;
    try {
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
      dataIn = null;
    }
  }

  private static void openStream(String name, long offset) {
    try {
      tick(4, (int) offset);
      closeStream();
      DataInputStream stream =
          new DataInputStream(instance.getClass().getResourceAsStream(
              new StringBuffer("/").append(name).toString()));
      for (; offset > 0L; offset -= stream.skip(offset)) {
      }
      dataIn = stream;
    } catch (Exception e) {
    }
  }

  private static void readFully(int offset, int length, byte[] buffer)
      throws IOException {
    int read;
    for (; length > 0; length -= read) {
      read = dataIn.read(buffer, offset, length);
      offset += read;
    }
  }

  private static byte[] loadBlock(int id, int position, int size, byte[] buffer) {
    if (buffer == null || buffer.length < size)
      buffer = new byte[size];
    try {
      openStream(new StringBuffer("b").append(id).toString(), position);
      readFully(0, size, buffer);
      closeStream();
    } catch (IOException e) {
    }
    return buffer;
  }

  private static int[] loadIntBlock(int id, int position, int size, int[] values) {
    if (values == null || values.length < size >> 2)
      values = new int[size >> 2];
    byte[] bytes = loadBlock(id, position, size, (byte[]) null);
    for (int i = 0; i < size; i += 4)
      values[i >> 2] =
          ((bytes[i] & 255) << 24) + ((bytes[i + 1] & 255) << 16)
              + ((bytes[i + 2] & 255) << 8) + (bytes[i + 3] & 255);
    return values;
  }

  private static short[] loadShortBlock(int id, int position, int size, short[] values) {
    if (values == null || values.length < size >> 1)
      values = new short[size >> 1];
    byte[] bytes = loadBlock(id, position, size, (byte[]) null);
    for (int i = 0; i < size; i += 2)
      values[i >> 1] =
          (short) (((bytes[i] & 255) << 8) + (bytes[i + 1] & 255));
    return values;
  }

  private static void clearStrings(int index) {
    for (int i = charWidths[61 + index]; i < charWidths[61 + (index + 1)]; i++)
      labels[i] = null;
  }

  private static void loadStrings(int index) {
    if (labels[charWidths[61 + index]] != null)
      return;
    try {
      openStream("l", lineCounts[index]);
      for (int i = charWidths[61 + index]; i < charWidths[61 + (index + 1)]; i++)
        labels[i] = dataIn.readUTF();
      closeStream();
    } catch (Exception e) {
    }
  }

  private static String replacePlaceholder(String text, String value, int index) {
    int found;
    if ((found =
        text.indexOf(new StringBuffer("%").append(index).toString())) == -1)
      return text;
    String result;
    return result =
        new StringBuffer().append(text.substring(0, found)).append(value)
            .append(text.substring(found + 2, text.length())).toString();
  }

  private static String fillPlaceholders(String text, String[] values) {
    for (int i = 0; i < values.length; i++)
      text = replacePlaceholder(text, values[i], i + 1);
    return text;
  }

  private static void resetKeys() {
    synchronized (hudValues) {
      keyQueueSize = 0;
    }
    for (int i = 0; i < 110; i++)
      flags[i] = false;
  }

  // Key codes are queued shifted by +50 so that negative codes fit the 0..109 range.
  public final void keyPressed(int keyCode) {
    lastInputTime = (int) System.currentTimeMillis();
    synchronized (lock) {
      lock.notifyAll();
    }
    int outOfRangeHigh = 0;
    if (keyCode + 50 >= 110)
      outOfRangeHigh = 1;
    int outOfRangeLow = 0;
    if (keyCode < -50)
      outOfRangeLow = 1;
    if ((outOfRangeHigh | outOfRangeLow) != 0)
      return;
    frameReady = true;
    // The queue is shared with the game thread, so it is changed under its lock.
    synchronized (hudValues) {
      if (keyQueueSize >= 19)
        resetKeys();
      keyCode += 50;
      hudValues[keyQueueSize] = keyCode;
      flags2[keyQueueSize] = true;
      keyQueueSize++;
    }
  }

  public final void keyReleased(int keyCode) {
    int outOfRangeHigh = 0;
    if (keyCode + 50 >= 110)
      outOfRangeHigh = 1;
    int outOfRangeLow = 0;
    if (keyCode < -50)
      outOfRangeLow = 1;
    if ((outOfRangeHigh | outOfRangeLow) != 0)
      return;
    frameReady = true;
    synchronized (hudValues) {
      if (keyQueueSize >= 19)
        resetKeys();
      keyCode += 50;
      hudValues[keyQueueSize] = keyCode;
      flags2[keyQueueSize] = false;
      keyQueueSize++;
    }
  }

  private static void processKeys() {
    for (int i = 0; ; i++) {
      // The last check and the reset are one step under the lock, so a key that comes in
      // between is not lost; the keys are handled outside it.
      synchronized (hudValues) {
        if (i >= keyQueueSize) {
          keyQueueSize = 0;
          return;
        }
      }
      int key = hudValues[i];
      if (flags2[i]) {
        flags[key] = true;
        if (exiting) {
          handleKey2(key);
          continue;
        }
        if (!autoRepeat) {
          handleKey(key);
          continue;
        }
        handleKeys(key);
        continue;
      }
      if (flags[key])
        flags[key] = false;
    }
  }

  // Codes of 65536 and above pack a count (high 16 bits) and a table offset (low 16 bits).
  private static boolean isKeyHeld(int keyCode) {
    if (keyCode < 65536)
      return flags[keyCode];
    for (int i = 0; i < keyCode >> 16; i++) {
      if (flags[charWidths[(keyCode & 0xFFFF) + i]])
        return true;
    }
    return false;
  }

  private static boolean isKeyMatch(int code, int keyCode) {
    if (keyCode < 65536) {
      boolean matched = false;
      if (code == keyCode)
        matched = true;
      return matched;
    }
    for (int i = 0; i < keyCode >> 16; i++) {
      if (charWidths[(keyCode & 0xFFFF) + i] == code)
        return true;
    }
    return false;
  }

  private static int digitFromKey(int keyCode) {
    int digit;
    if ((digit = keyCode - 98) >= 0 && digit <= 9)
      return digit;
    return -1;
  }

  private void requestPaint() {
    hasFocus = false;
    repaintPending = true;
    repaint();
    serviceRepaints();
  }

  public final void paint(Graphics canvasGraphics) {
    pendingKey = -1;
    if (!repaintPending)
      return;
    repaintPending = false;
    graphics = canvasGraphics;
    renderFrame2();
    hasFocus = true;
  }

  private static void waitForPaint() {
    if (!hasFocus)
      return;
    needsRedraw = false;
    loading = true;
    instance.requestPaint();
    do {
      try {
        Thread.yield();
      } catch (Exception e) {
      }
    } while (!hasFocus);
    loading = false;
    needsRedraw2 = true;
  }

  private static void initGame() {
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
    bonusCount = -1;
    hasFocus = true;
    loadData();
    initGame();
    hasSaveGame = false;
    autoRepeat = false;
    loading = false;
    needsRedraw = false;
    needsRedraw2 = true;
    exiting = false;
    showProgress = false;
    hidden = false;
    openMenu();
    resetKeys();
    while (gameThread != null) {
      drawn = false;
      do {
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
      if (exiting) {
        needsRedraw2 = false;
        needsRedraw = true;
      } else if (autoRepeat) {
        if (!runFrame()) {
          if (gameThread == null) {
            break;
          }
          endGame();
          resetTiming();
          hasSaveGame = false;
          autoRepeat = false;
          needsRedraw2 = true;
          needsRedraw = false;
          openMenu();
          resetKeys();
        }
      } else if (!updateLayout()) {
        if (gameThread == null) {
          break;
        }
        needsRedraw = false;
        needsRedraw2 = true;
        autoRepeat = true;
        if (!hasSaveGame) {
          initLevel();
          resetTiming();
          hasSaveGame = true;
          startGame();
        } else if (message != null) {
          layoutText(cellSize, boardOffsetX, message, bossTimer, boardOffsetY, false,
              centered);
        }
        resetKeys();
      }
      if (gameThread == null)
        break;
      if (needsRedraw) {
        instance.requestPaint();
        do {
          frameReady = false;
          try {
            Thread.yield();
          } catch (Exception e) {
          }
        } while (!hasFocus || frameReady);
        needsRedraw = false;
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
      boolean idle = !autoRepeat & drawn;
      boolean timedOut = false;
      if (lastInputTime + 10000 < (int) System.currentTimeMillis())
        timedOut = true;
      if (idle & timedOut) {
        synchronized (lock) {
          try {
            lock.wait(10000L);
          } catch (Exception e) {
            lastInputTime = (int) System.currentTimeMillis();
          }
        }
      }
    }
  }

  public static void stopGame() {
    gameThread = null;
    stopAllSounds();
    saveOptions();
  }

  private static void exitApp() {
    midlet.exitApp();
  }

  private static void pauseGame() {
    stopAllSounds();
    autoRepeat = false;
    needsRedraw2 = true;
    openMenu();
  }

  private static void resetState2() {
    cameraLocked = true;
    heroSpeed = -1;
    flagU = false;
    flagV = false;
    heroHealth = -1;
    backMenu = -1;
    itemIndex = -1;
    inMessage = false;
  }

  private static void setMode(int mode) {
    heroSpeed = mode;
  }
}
