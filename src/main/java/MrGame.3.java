import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Main class for game.
 */
public class MrGame extends GameCanvas implements Runnable {
    public static int p_fonts_activeFont = -1;
    public static int smoothtime;
    public static boolean cursorBlink;
    public static int p_lastCursorBlink;
    public static byte[] p_options;
    public static short[] p_indexTable2;
    public static int[] p_indexTable3;
    public static boolean mainTextLoaded;
    public static boolean p_mainGroupsLoaded;
    public static boolean p_lb_fillScreen;
    public static DataInputStream p_currentFile;
    public static String[] p_allTexts = new String[88];
    // keys[index]
    public static int[] p_keyBuffer = new int[20];
    public static boolean[] p_keys = new boolean[90];
    public static boolean[] p_keyTypeBuffer = new boolean[20];    // true -> press; false -> release
    public static int p_keyCounter = 0;
    public static boolean p_newKeyEvent;
    // Graphics of the paint in progress
    public static Graphics p_activeGraphics;
    public static boolean p_doPaint = false;
    public static boolean p_paintFinished;
    public static boolean p_inGame;
    public static boolean p_gameDisplay;
    public static boolean p_forcedPaint;
    public static boolean p_paused;
    public static boolean repaintScreen;
    public static boolean repaintAll;
    public static S p_start;
    public static Thread p_thread;
    public static MrGame p_mrgame;
    public static int p_lastUserActionTime;
    public static Object p_batterySaver = new Object();
    public static boolean p_batterySaving;
    public static boolean p_em_gotoGame;
    public static boolean p_em_introMode;
    public static boolean p_em_confirming;
    public static boolean p_gameIntroInited;
    public static boolean p_game_menuInited;
    public static int p_em_confirmElement;
    public static String p_em_confirmText;
    public static int[] p_em_menuStack = new int[5];  // max nested depth
    public static int[] p_em_currentMenuElements = new int[8];
    public static int p_em_stackPos;
    public static int p_em_currentMenuPointer;
    public static int p_em_currentMenuLength;
    public static int p_em_currentMenuType;   // 0-list, 1-txtbox, 2-ingamepause
    public static int p_em_currentMenuTopic;
    public static int p_em_currentMenuScroll;
    public static int p_em_specialStartMenu;
    public static int p_em_specialIngameMenu;
    public static int p_em_textboxCurrentLine;
    public static int p_em_maxLines;
    public static int p_em_cursorY;
    public static int p_confirmationPage;
    public static int hs_currentTable;
    public static int p_tbBackupId;
    public static int tb_numPages;
    public static int tb_lScrollLine;
    public static int p_tbBackupFont;
    public static int p_tbBackupWidth;
    public static int p_tbBackupHeight;
    public static String p_tbBackupString;
    public static boolean p_tbBackupEmulateOld;
    public static int p_tbCurrentLine;
    public static int p_cal_timezoneTemp;
    
    public static boolean p_textinputDisplay;

    public static void mrg_eraseData(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {}
    }

    /* Deletes every record store and exits. */
    public static void p_resetRecordStore() {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; i < names.length; i++) {
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e) {}
        }
        mrg_exitApp();
    }

    public static void data_closeFile() {
        if (p_currentFile != null) {
            try {
                p_currentFile.close();
            } catch (Exception e) {}
            p_currentFile = null;
        }
    }

    /* Opens a resource file and skips to the given offset. */
    public static void data_openFile(String name, long offset) {
        try {
            mrg_loading(4, (int) offset);
            // Any previously open file is closed first. If the resource is missing, the exception
            // is swallowed and p_currentFile stays null.
            data_closeFile();
            DataInputStream stream = new DataInputStream(p_mrgame.getClass()
                    .getResourceAsStream("/" + name));
            // skip may skip fewer bytes than asked, so it loops until the whole offset is
            // consumed.
            for (; offset > 0L; offset -= stream.skip(offset)) {}
            p_currentFile = stream;
        } catch (Exception e) {}
    }

    public static void data_readFile(String name, int offset, int length, byte[] buffer) throws IOException {
        data_openFile(name, offset);
        data_readToByteArray(offset, length, buffer);
        data_closeFile();
        mrg_loading(4, 0);
    }

    public static void data_readToByteArray(int offset, int length, byte[] buffer) throws IOException {
        int read;
        // read may return fewer bytes than requested, so it loops until length bytes have been
        // read.
        for (; length > 0; length -= read) {
            read = p_currentFile.read(buffer, offset, length);
            offset += read;
        }
    }

    public static void data_skip(long count) throws IOException {
        for (; count > 0L; count -= p_currentFile.skip(count)) {}
    }

    public static byte[] p_getFile_byte(int file, int offset, int length, byte[] buffer) {
        // A caller's buffer is reused only if it is large enough. Callers must use the returned
        // array.
        if (buffer == null || buffer.length < length) {
            buffer = new byte[length];
        }
        try {
            data_openFile("b" + file, offset);
            data_readToByteArray(0, length, buffer);
            data_closeFile();
        } catch (IOException e) {}
        return buffer;
    }

    /* Reads big-endian ints; length is in bytes. */
    public static int[] p_getFile_int(int file, int offset, int length, int[] buffer) {
        if (buffer == null || buffer.length < length >> 2) {
            buffer = new int[length >> 2];
        }
        byte[] bytes = p_getFile_byte(file, offset, length, null);
        for (int pos = 0; pos < length; pos += 4) {
            // Masking with 0xff stops sign extension of the bytes. Bytes 01 02 03 04 give
            // 0x01020304, and a length of 8 gives two ints.
            buffer[pos >> 2] = ((bytes[pos] & 0xff) << 24) + ((bytes[pos + 1] & 0xff) << 16)
                    + ((bytes[pos + 2] & 0xff) << 8) + (bytes[pos + 3] & 0xff);
        }
        return buffer;
    }

    /* Reads big-endian shorts; length is in bytes. */
    public static short[] p_getFile_short(int file, int offset, int length, short[] buffer) {
        if (buffer == null || buffer.length < length >> 1) {
            buffer = new short[length >> 1];
        }
        byte[] bytes = p_getFile_byte(file, offset, length, null);
        for (int pos = 0; pos < length; pos += 2) {
            buffer[pos >> 1] = (short) (((bytes[pos] & 0xff) << 8) + (bytes[pos + 1] & 0xff));
        }
        return buffer;
    }

    public static void setVibra(int duration) {
        // Option 0 controls whether vibration is on.
        if (p_options[0] != 0) {
            S.p_display.vibrate(duration);
        }
    }

    public static void txt_unloadGroup(int group) {
        for (int t = p_indexTable2[56 + group]; t < p_indexTable2[56 + (group + 1)]; t++) {
            p_allTexts[t] = null;
        }
    }

    public static void txt_loadGroup(int group) {
        // Only the group's first text is checked. Texts for group g run from p_indexTable2[56 + g]
        // up to but not including p_indexTable2[57 + g].
        if (p_allTexts[p_indexTable2[56 + group]] != null) {
            return;
        }
        try {
            data_openFile("l", p_indexTable3[group]);
            for (int t = p_indexTable2[56 + group]; t < p_indexTable2[56 + (group + 1)]; t++) {
                p_allTexts[t] = p_currentFile.readUTF();
            }
            data_closeFile();
        } catch (Exception e) {}
    }

    /* Replaces the first "%n" in text with param. */
    public static String txt_stringParam(String text, String param, int n) {
        int index = text.indexOf("%" + n);
        if (index == -1) {
            return text;
        }
        // Exactly two characters are cut, the '%' and one digit, so n is meant to be a single
        // digit. Only the first occurrence is replaced.
        return text.substring(0, index) + param + text.substring(index + 2, text.length());
    }

    public static String txt_stringParam(String text, String[] params) {
        for (int i = 0; i < params.length; i++) {
            // Parameters are substituted in order, so a parameter containing a later "%n" gets
            // replaced as well.
            text = txt_stringParam(text, params[i], i + 1);
        }
        return text;
    }

    public static void mrg_resetKeys() {
        p_keyCounter = 0;
        for (int i = 0; i < 90; i++) {
            p_keys[i] = false;
        }
    }

    public void keyPressed(int keycode) {
        p_lastUserActionTime = (int) System.currentTimeMillis();
        synchronized (p_batterySaver) {
            p_batterySaver.notifyAll();
        }
        // Keycodes from -30 to 59 are stored shifted by +30, into the range 0 to 89 that p_keys
        // uses. Codes outside that range wake the battery saver but are otherwise dropped.
        if (keycode + 30 >= 90 || keycode < -30) {
            return;
        }
        p_newKeyEvent = true;
        // When the buffer is nearly full, every pending event and every held key is dropped. Slot
        // 19 of p_keyBuffer is never written.
        if (p_keyCounter >= 19) {
            mrg_resetKeys();
        }
        keycode += 30;
        p_keyBuffer[p_keyCounter] = keycode;
        p_keyTypeBuffer[p_keyCounter] = true;
        p_keyCounter++;
    }

    public void keyReleased(int keycode) {
        if (keycode + 30 >= 90 || keycode < -30) {
            return;
        }
        p_newKeyEvent = true;
        if (p_keyCounter >= 19) {
            mrg_resetKeys();
        }
        keycode += 30;
        p_keyBuffer[p_keyCounter] = keycode;
        p_keyTypeBuffer[p_keyCounter] = false;
        p_keyCounter++;
    }

    /* Dispatches buffered key events to the active display. */
    public static void p_runKeyEvents() {
        for (int i = 0; i < p_keyCounter; i++) {
            int key = p_keyBuffer[i];
            if (p_keyTypeBuffer[i]) {
                p_keys[key] = true;
                if (p_textinputDisplay) {
                    textinput_keyPressed(key);
                } else if (!p_gameDisplay) {
                    menu_keyPressed(key);
                } else {
                    game_keyPressed(key);
                }
            } else if (p_keys[key]) {
                p_keys[key] = false;
                if (p_textinputDisplay) {
                    textinput_keyReleased(key);
                } else if (!p_gameDisplay) {
                    menu_keyReleased(key);
                } else {
                    game_keyReleased(key);
                }
            }
        }
        p_keyCounter = 0;
    }

    /* Values from 65536 up encode a key list: count in the high half, table offset in the low half. */
    public static boolean mrg_isKey(int key) {
        if (key < 65536) {
            return p_keys[key];
        }
        for (int k = 0; k < key >> 16; k++) {
            if (p_keys[p_indexTable2[(key & 0xffff) + k]]) {
                return true;
            }
        }
        return false;
    }

    public static boolean mrg_isKey(int keycode, int key) {
        if (key < 65536) {
            return keycode == key;
        }
        for (int k = 0; k < key >> 16; k++) {
            if (p_indexTable2[(key & 0xffff) + k] == keycode) {
                return true;
            }
        }
        return false;
    }

    public static int mrg_keyNumerical(int keycode) {
        // Buffered codes carry the +30 offset, so 78 to 87 are raw codes 48 to 57, the Canvas
        // KEY_NUM0 to KEY_NUM9 values.
        int number = keycode - 78;
        if (number >= 0 && number <= 9) {
            return number;
        }
        return -1;
    }

    public void p_repaintScreen() {
        p_paintFinished = false;
        p_doPaint = true;
        repaint();
        // serviceRepaints blocks until the pending paint has been processed, so p_paintFinished is
        // true on return when paint ran.
        serviceRepaints();
    }

    public void paint(Graphics g) {
        p_fonts_activeFont = -1;
        // Only paints requested through p_repaintScreen run p_realPaint. System-initiated repaints
        // are ignored, but they still reset the font index.
        if (!p_doPaint) {
            return;
        }
        p_doPaint = false;
        p_activeGraphics = g;
        p_realPaint();
        p_paintFinished = true;
    }

    public static void mrg_forcePaintNow() {
        // If a paint is already in progress, this returns without painting.
        if (!p_paintFinished) {
            return;
        }
        repaintScreen = false;
        p_forcedPaint = true;
        p_mrgame.p_repaintScreen();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!p_paintFinished);
        p_forcedPaint = false;
        repaintAll = true;
    }

    /**
     * Checks if data is ready, and loads it if not.
     */
    public static void p_loadMain () {
        if (mainTextLoaded) {
            return;
        }

        mrp_initTime();
        p_loadOptions();

        p_cal_timezoneTemp = -1;

        menu_preinit();
        game_preinit();

        // The main texts are marked loaded before the graphics group is loaded.
        txt_loadGroup(0);
        mainTextLoaded = true;

        gfx_loadGroup(0);
        p_mainGroupsLoaded = true;
    }

    public void run() {
        mainTextLoaded = false;

        hs_currentTable = -1;
        p_paintFinished = true;

        // The index tables must be loaded before p_loadMain, because txt_loadGroup reads
        // p_indexTable2 and p_indexTable3.
        p_loadIndexTables();

        p_loadMain();

        p_inGame = false;
        p_gameDisplay = false;

        p_forcedPaint = false;
        repaintScreen = false;
        repaintAll = true;
        p_textinputDisplay = false;

        p_lb_fillScreen = false;
        p_paused = false;

        menu_start();

        mrg_resetKeys();

        while (true) {
            // p_exitMrgame can null p_thread from another thread. The loop rechecks it after every
            // step that may have asked to exit.
            if(p_thread == null) {
                return;
            }
            p_batterySaving = false;
            while (p_paused) {
                try { Thread.sleep(100); } catch (Exception ie) {}
                if (p_thread == null) {
                    return;
                }
            }
            mrp_doTime();
            p_runKeyEvents();
            if(p_thread == null) {
                return;
            }

            if (p_textinputDisplay) {
                repaintAll = false;
                repaintScreen = true;
            } else if (p_gameDisplay) {
                if (!game_logic()) {
                    if (p_thread == null) {
                        return;
                    }
                    game_unload();
                    mrg_resetTime();
                    p_inGame = false;
                    p_gameDisplay = false;

                    repaintAll = true;
                    repaintScreen = false;

                    menu_start();
                    mrg_resetKeys();
                }
            } else {
                if (!menu_logic()) {
                    if (p_thread == null) {
                        return;
                    }
                    repaintScreen = false;
                    repaintAll = true;
                    p_gameDisplay = true;

                    // Leaving a menu either starts a new game or, if a game is already running,
                    // resumes it, rebuilding the saved text box when one was backed up.
                    if (!p_inGame) {
                        menu_unload();
                        mrg_resetTime();
                        p_inGame = true;
                        game_start();
                    } else {
                        if (p_tbBackupString != null) {
                            p_tb2_make(p_tbBackupId, p_tbBackupFont, p_tbBackupString, p_tbBackupWidth, p_tbBackupHeight, false, p_tbBackupEmulateOld);
                        }
                    }

                    mrg_resetKeys();
                }
            }
            if (p_thread == null) {
                return;
            }

            if (repaintScreen) {
                p_mrgame.p_repaintScreen();
                // Keeps yielding until the paint is done and no key event arrived during the last
                // yield, so bursts of input delay the next logic step.
                do {
                    p_newKeyEvent = false;
                    try { Thread.yield(); } catch (Exception ie) {}
                } while (!p_paintFinished || p_newKeyEvent);

                repaintScreen = false;
            } else {
                if (p_thread == null) {
                    return;
                }
                try { Thread.yield(); } catch (Exception ie) {}
            }
            // Sleep only happens in menus, only when something in this iteration set
            // p_batterySaving, and only after 10 s without a key press. keyPressed wakes the wait
            // early through notifyAll.
            if ((!p_gameDisplay) & p_batterySaving) {
                if (p_lastUserActionTime + 10000 < ((int) System.currentTimeMillis()) & true) {
                    synchronized(p_batterySaver) {
                        try {
                            p_batterySaver.wait(10000);
                        } catch (Exception e) {
                            p_lastUserActionTime = ((int) System.currentTimeMillis());
                        }
                    }
                }
            }
        }
    }

    /* Stop the main thread and save options. */
    public static void p_exitMrgame() {
        // run returns at its next check of p_thread.
        p_thread = null;
        mrg_saveOptions();
    }

    /* Exit the application. */
    public static void mrg_exitApp() {
        p_start.exit();
    }

    /**
     * This is a way to request ingame menu from your code with ability to come back intact!
     * Please use this instead of setting p_gameDisplay to false!!!
     */
    public static void mrg_requestIngameMenu() {
        // p_inGame stays true, so menu_start pushes the ingame menu, and leaving it resumes the
        // game without calling game_start.
        p_gameDisplay = false;
        repaintAll = true;
        menu_start();
    }

    public static void em_setElementType(int index, int type, int command) {
        p_indexTable2[283 + ((index<<2) + 0)] = (short) type;
        p_indexTable2[283 + ((index<<2) + 1)] = (short) command;
    }

    public static void p_em_free() {
    }

    public static void menu_preinit() {
        p_em_introMode = true;
        p_em_specialStartMenu = -1;
        p_gameIntroInited = false;
        p_game_menuInited = false;
        p_em_currentMenuTopic = -1;
        p_em_specialIngameMenu = -1;
        p_em_cursorY = -1;
        p_em_confirming = false;
    }

    public static void em_setSpecialStartMenu(int id) {
        p_em_specialStartMenu = id;
    }

    public static void em_setSpecialIngameMenu(int id) {
        p_em_specialIngameMenu = id;
    }

    public static void menu_start() {
        if (p_em_introMode) {
            txt_loadGroup(1);
        } else {
            p_em_gotoGame = false;
            em_resetStack();
            
            if (p_inGame) {
                if (p_em_specialIngameMenu != -1) {
                    em_pushMenu(p_em_specialIngameMenu);
                    p_em_specialIngameMenu = -1;
                } else {
                    em_pushMenu(2);
                }
            } else {
                txt_loadGroup(2);
                if (!p_game_menuInited) {
                    emi_init();
                    p_game_menuInited = true;
                }
                em_pushMenu(0);
                
                // The special start menu is pushed on top of menu 0, so back returns to the main
                // menu. It is used only once.
                if (p_em_specialStartMenu != -1) {
                    em_pushMenu(p_em_specialStartMenu);
                    p_em_specialStartMenu = -1;
                }
            }
        }
    }

    public static void menu_unload() {
        txt_unloadGroup(2);
        p_em_confirmText = null;
    }

    public static boolean menu_logic() {
        if (p_em_introMode) {
            if (!p_gameIntroInited && !p_em_confirming) {
                emi_introStart();
                p_gameIntroInited = true;
            }
            repaintScreen = true;
            return true;
        }
        if (p_em_gotoGame) {
            return false;
        }

        while (p_em_currentMenuScroll > p_em_currentMenuPointer) {
            p_em_currentMenuScroll--;
        }
        // These loops keep the pointer within the maxLines visible rows. For example, pointer 7,
        // maxLines 5 and scroll 0 end with scroll 3.
        while (p_em_currentMenuScroll + p_em_maxLines <= p_em_currentMenuPointer) {
            p_em_currentMenuScroll++;
        }

            if (p_em_currentMenuType == 0) {
                int fontHeight = gfx_getFontHeight(1024);
                // The list starts below two header lines of font 0, and each row is one font-1024
                // line high.
                p_em_cursorY = gfx_getFontHeight(0) * 2
                        + (p_em_currentMenuPointer - p_em_currentMenuScroll) * fontHeight;
            } else {
                p_em_cursorY = -1;
            }
            if (p_em_confirming) {
                p_em_cursorY = -1;
            }
        repaintScreen = true;
        return true;
    }

    /* Ask if user is sure about performing the command. */
    public static boolean em_confirm(int index) {
        // Each menu element takes four shorts from p_indexTable2[283 + index * 4]: type, command,
        // a flag that is 0 for selectable, and a text index. Element 9 uses entries 319 to 322. A
        // command of 1 asks for confirmation.
        int command = p_indexTable2[283 + ((index<<2) + 1)];
        // On the first call this opens the confirmation box and returns false. The action runs
        // later through element 12, while p_em_confirming is true.
        if (!p_em_confirming && command == 1) {
            p_em_confirming = true;
            p_em_confirmElement = index;
            p_em_confirmText = emi_getConfirmationText(index);
            if (p_em_confirmText == null) {
                // By default the element's own label is put into the %1 of text 3.
                p_em_confirmText = txt_stringParam(
                        p_allTexts[3],
                        p_allTexts[p_indexTable2[283 + ((index<<2) + 3)]],
                        1
                );
            }
            p_tb_make(1024, p_em_confirmText, 226, 298 - gfx_getFontHeight(0) - 19 - gfx_getFontHeight(0) * 2, false);
            p_confirmationPage = 0;
            return false;
        }
        return true;
    }

    public static void em_doAction(int index, int action) {
        int type = p_indexTable2[283 + (index<<2) + 0];
        int command = p_indexTable2[283 + (index<<2) + 1];

        if (type == 1 && action == 1) {
            em_pushMenu(command);
        }
        if (type == 4 && action == 1) {
            // Toggles between 0 and 1, so option bytes are expected to be 0 or 1.
            p_options[command] = (byte) (1 - p_options[command]);
            mrg_saveOptions();
            // Gives a 300 ms buzz as feedback only when vibration has just been switched on.
            if (command == 0 && p_options[0] != (byte) 0) {
                setVibra(300);
            }
        }
        if (type == 2 && action == 1) {
            if (em_confirm(index)) {
                p_em_runkoAction(index);
            }
        }
        if (type == 3 && action == 1) {
            if (em_confirm(index)) {
                emi_gameAction(index);
            }
        }
    }

    /* Do original components' actions. */
    public static void p_em_runkoAction(int index) {
        if (index == 9) {
            p_em_gotoGame = true;
        }
        if (index == 5) {
            mrg_exitApp();
        }
        if (index == 11) {
            em_popMenu();
        }
        if (index == 12) {
            // This must run while p_em_confirming is still true, so that em_confirm lets the
            // stored element through. Clearing the flag first would open the confirmation again
            // instead of running the action.
            em_doAction(p_em_confirmElement, 1);
            p_em_confirming = false;
        }
        if (index == 13) {
            p_em_confirming = false;
        }
        if (index == 7) {
            p_hs_resetAll();
        }
    }

    public static void menu_keyPressed(int keycode) {
        if (p_em_gotoGame) {
            return;
        }

        if (p_em_confirming) {
            if (mrg_isKey(keycode, 196625)) {
                em_doAction(12, 1);
            }
            if (mrg_isKey(keycode, 9)) {
                em_doAction(13, 1);
            }
            if (mrg_isKey(keycode, 131085)) {
                p_confirmationPage--;
                if (p_confirmationPage < 0) {
                    p_confirmationPage = 0;
                }
            }
            if (mrg_isKey(keycode, 131087)) {
                p_confirmationPage++;
                // Holds the page index at or below tb_numPages - 1.
                if (p_confirmationPage >= tb_numPages - 1) {
                    p_confirmationPage = tb_numPages - 1;
                }
            }
            return;
        }

        if (p_em_introMode) {
            // The intro can be left only once emi_introStart has run.
            if (p_gameIntroInited && mrg_isKey(keycode, 262166)) {
                p_em_introMode = false;
                txt_unloadGroup(1);
                menu_start();
                mrg_resetKeys();
            }
            return;
        }
            switch (p_em_currentMenuType) {
                case 0:  // list
                    int dir = 0;
                    if (mrg_isKey(keycode, 131085)) {
                        dir = -1;
                    }
                    if (mrg_isKey(keycode, 131087)) {
                        dir = 1;
                    }
                    // move the cursor, skipping elements that are not selectable
                    while (dir != 0) {
                        cursorBlink = true;
                        p_lastCursorBlink = smoothtime;
                        p_em_currentMenuPointer += dir;
                        if (p_em_currentMenuPointer < 0) {
                            p_em_currentMenuPointer = p_em_currentMenuLength - 1;
                        }
                        if (p_em_currentMenuPointer >= p_em_currentMenuLength) {
                            p_em_currentMenuPointer = 0;
                        }
                        if (p_indexTable2[283 + ((p_em_currentMenuElements[p_em_currentMenuPointer]<<2)
                        + 2)] == 0) {
                            dir = 0;
                        }
                    }
                    int index = p_em_currentMenuElements[p_em_currentMenuPointer];
                    if (mrg_isKey(keycode, 196625) || mrg_isKey(keycode, 131098) || mrg_isKey(keycode, 131100)) {
                        int type = 1;
                        if (mrg_isKey(keycode, 196625)) {
                            type = 1;
                        } else if (mrg_isKey(keycode, 131098)) {
                            type = 2;
                        } else if (mrg_isKey(keycode, 131100)) {
                            type = 3;
                        }
                        em_doAction(index, type);
                    }
                    break;
                case 1:  // text box
                    if (mrg_isKey(keycode, 131087
                    )) {
                        // p_tb_changePage works on p_tbCurrentLine, so the menu's own line is
                        // copied in and back out around it.
                        p_tbCurrentLine = p_em_textboxCurrentLine;
                        p_tb_changePage(1);
                        p_em_textboxCurrentLine = p_tbCurrentLine;
                    }
                    if (mrg_isKey(keycode, 131085)) {
                        p_tbCurrentLine = p_em_textboxCurrentLine;
                        p_tb_changePage(3);
                        p_em_textboxCurrentLine = p_tbCurrentLine;
                    }
                    if (p_em_textboxCurrentLine > tb_lScrollLine) {
                        p_em_textboxCurrentLine = tb_lScrollLine;
                    }
                    if (p_em_textboxCurrentLine < 0) {
                        p_em_textboxCurrentLine = 0;
                    }
                    break;
                case 2:  // ingame pause
                    emi_gameMenu_keyPressed(keycode, p_em_menuStack[p_em_stackPos]);
                    if (mrg_isKey(keycode, 131085) || mrg_isKey(keycode, 131087)) {
                        cursorBlink = true;
                        p_lastCursorBlink = smoothtime;
                    }
                    return;
            }
            if (mrg_isKey(keycode, 9
            )) {
                // At the root menu, back resumes the game if one is running (element 9) and exits
                // otherwise (element 5). Deeper in the stack it pops one level.
                if (p_em_stackPos == 0) {
                    if (p_inGame) {
                        em_doAction(9, 1);
                    } else {
                        em_doAction(5, 1);
                    }
                } else {
                    em_doAction(11, 1);
                }
            }
    }
    
}
