/*
 * Runs a match-three puzzle game on a MIDP GameCanvas: runs of equal pieces on an 8 by 8 grid fill
 * the orders of two customers and earn money, and menus, a shop, score tables and name entry
 * surround the play. A worker thread in run() loads index tables, texts and images, then loops:
 * mrp_doTime advances the smoothed clock, p_runKeyEvents drains the events that keyPressed and
 * keyReleased queue on the event thread, game_logic or menu_logic runs one step, and a repaint is
 * requested that paint() routes through p_realPaint to the matching painter. Images are read as
 * raw palette pixels and rebuilt in memory as PNG files with stored deflate blocks before
 * Image.createImage decodes them. Resources are read through the single stream in p_currentFile,
 * while options, progress and two score tables live in record stores. All state is static and
 * shared by both threads; only the key queue is guarded by a lock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Main class for game.
 *
 * All game state is held in static fields, and every update method advances its timers by
 * g_myTimeDelta milliseconds.
 *
 * All state here is static, and drawing assumes a 240 by 299 screen. Every clip is reset to that
 * full area after use.
 */
public class MrGame extends GameCanvas implements Runnable
{

	/**
	 * Lookup table built by p_make_crc_table; p_update_crc32 builds it on first use while it is
	 * still null.
	 */
	public static int[]				p_crc_table;
	/**
	 * Running CRC-32 register. p_chunk2png sets it to all ones before each chunk and appends its
	 * complement after the payload, as the PNG standard requires.
	 */
	public static int					p_crc32_value;
	/**
	 * Write position in p_pngtable while a PNG is being assembled; p_encodePngFromBuf resets it to
	 * 0, so every PNG starts at the front of the buffer.
	 */
	public static int					p_pngpos;
	/**
	 * Byte length of the last PNG assembled in p_pngtable, used as the length for
	 * pngencoder_getImage and as the search limit of p_findChunk.
	 */
	public static int					p_pngsize;
	/**
	 * Four-byte chunk type names from the PNG standard, passed to p_chunk2png as the type field,
	 * which is also folded into each chunk's CRC.
	 */
	public static final byte[]		CHUNK_IHDR		= "IHDR".getBytes();
	public static final byte[]		CHUNK_PLTE		= "PLTE".getBytes();
	public static final byte[]		CHUNK_tRNS		= "tRNS".getBytes();
	public static final byte[]		CHUNK_IEND		= "IEND".getBytes();
	public static final byte[]		CHUNK_IDAT		= "IDAT".getBytes();

	public static short[][]	p_globalPalettes;					// [palette][entry]
	/**
	 * Set once p_loadGlobalPalettes has read the whole palette file, so later calls return at
	 * once; p_freeGlobalPalettes clears it again.
	 */
	public static boolean				p_gp_loaded		= false;

	/**
	 * Scratch payload for one chunk. 4096 bytes are enough for the 5 header bytes plus the at most
	 * 4087 data bytes of one stored deflate block written by p_encodePngFromBuf (4092 in all).
	 */
	public static byte[]				p_temptable		= new byte[4096];
	/**
	 * Shared buffer of 6090 bytes: loadImage reads the raw pixels into its tail and
	 * p_encodePngFromBuf writes the finished PNG from index 0 while reading them, so the written
	 * bytes must never overtake the raw bytes not yet read.
	 */
	public static byte[]				p_pngtable		= new byte[6090];

	/**
	 * Index into p_globalPalettes of the palette of the image being loaded, read from the image
	 * record by loadImage.
	 */
	public static int					p_pngloader_palindex;
	/**
	 * Set by pngloader_rotate so that p_encodePngFromBuf declares width and height swapped;
	 * loadImage and pngloader_flip clear it.
	 */
	public static boolean				p_pngloader_swapxy;
	/**
	 * Width and height in pixels of the raw image as stored in the resource, before any rotation.
	 */
	public static int					p_pngloader_xres;
	public static int					p_pngloader_yres;
	/**
	 * Untouched copy of the raw pixels taken by pngloader_start, so every transform in
	 * reEncodeWithModifier reads the original image rather than the output of the previous
	 * transform.
	 */
	public static byte[]				p_tempimage		= new byte[6090];
	/**
	 * Byte count of the raw data copied by pngloader_start.
	 */
	public static int					p_pngloader_flen;
	/**
	 * Index in p_pngtable where the raw pixels begin; the transforms write their result back at
	 * this same place before it is encoded again.
	 */
	public static int					p_pngloader_spos;

	/**
	 * Decoded images by slot. An image with transformed variants takes its base slot followed by
	 * one slot per variant, in the order the variants are stored.
	 */
	public static Image[]					p_allImages		= new Image[191];
	/**
	 * For each slot, the transform code of the variant held in the next slot, or 15 after the last
	 * variant of an image; getTransImageNum walks this chain.
	 */
	public static int[]					p_gfx_typetable_fake	= new int[191];

	/**
	 * Offset of the pixel data from p_pngloader_spos, set by p_encodePngFromBuf and used by the
	 * transforms as the start of both reading and writing.
	 */
	public static int					p_pngloader_imagedatapos;

	/**
	 * System fonts for font ids 0, 1, 2 and 16; p_getFont and gfx_getFontHeight map ids to them,
	 * while ids 3 and up are bitmap fonts drawn from images.
	 */
	public static Font hack_font_b1 = Font.getFont( Font.FACE_SYSTEM , Font.STYLE_PLAIN, Font.SIZE_SMALL );
	public static Font hack_font_b2 = Font.getFont( Font.FACE_PROPORTIONAL , Font.STYLE_BOLD, Font.SIZE_MEDIUM );
	public static Font hack_font_b3 = Font.getFont( Font.FACE_PROPORTIONAL , Font.STYLE_BOLD, Font.SIZE_LARGE );
	public static Font hack_font_sm = Font.getFont( Font.FACE_SYSTEM , Font.STYLE_PLAIN, Font.SIZE_SMALL );

	/**
	 * Colour of the four offset copies gfx_drawString draws behind text when bit 0x400 of the font
	 * id is set; painters set it before drawing outlined text.
	 */
	public static int					p_bgColor;
    // keys[index]
	public static int[]				p_keyBuffer				= new int[20];
	/**
	 * Held state per key, indexed by the key code plus 30. keyPressed and keyReleased drop codes
	 * outside -30 to 59, which keeps every index inside the 90 entries.
	 */
	public static boolean[]			p_keys					= new boolean[90];
	public static boolean[]			p_keyTypeBuffer			= new boolean[20]; // true -> press; false -> release
	/**
	 * Number of queued events. Both threads change it only while holding the p_keyBuffer lock.
	 */
	public static int					p_keyCounter			= 0;
	/**
	 * Set by every key callback; the loops that wait for a paint clear it and keep waiting while a
	 * new key keeps arriving.
	 */
	public static boolean				p_newKeyEvent;
    // Graphics of the paint in progress
	public static Graphics			p_activeGraphics;
	/**
	 * Set just before repaint() so that paint() only draws for repaints requested here and returns
	 * at once for any other paint call.
	 */
	public static boolean				p_doPaint						= false;
	/**
	 * Cleared when a repaint is requested and set at the end of paint(); run(), mrp_textinput and
	 * mrg_forcePaintNow spin on it.
	 */
	public static boolean				p_paintFinished;

	public static int					p_hacktime						= 0;
	public static int					p_oldhacktime					= 0;

	/**
	 * Streams used while serialising score tables and saved progress; each use creates new ones
	 * and sets them back to null afterwards.
	 */
	public static ByteArrayOutputStream		p_be_byteStream;
	public static DataOutputStream				p_be_dataStream;

	public static ByteArrayInputStream			p_bd_byteStream;
	public static DataInputStream				p_bd_dataStream;

	/**
	 * True while a game session exists, also while its pause menu is shown; p_gameDisplay tells
	 * which of the two is on screen.
	 */
	public static boolean			p_inGame;
	public static boolean p_gameDisplay = false;
	/**
	 * Set only during mrg_forcePaintNow so that p_realPaint draws the loading screen instead of
	 * the current view.
	 */
	public static boolean			p_forcedPaint;

	/**
	 * Set by hideNotify and cleared by showNotify; run() and mrp_textinput sleep in steps of 100
	 * ms while it is set.
	 */
	public static boolean			p_paused;
	/**
	 * Request from the logic step for run() to repaint and wait until the paint has finished.
	 */
	public static boolean			repaintScreen;
	/**
	 * Set whenever the whole screen needs drawing again, for example after a forced paint or a
	 * change of view; game_paint clears it after each frame.
	 */
	public static boolean			repaintAll;

	public static S				p_start; //needed for getAppProperty(), resuming the game, and exiting the game
	/**
	 * Worker thread running run(). Setting it to null makes run() and mrp_textinput return at
	 * their next check.
	 */
	public static Thread			p_thread;
	public static MrGame			p_mrgame; //static access to the running instance

	/**
	 * Time in ms of the last key press; run() only waits for the battery saver once more than
	 * 10000 ms have passed since then.
	 */
	public static int					p_lastUserActionTime;
	/**
	 * Monitor that run() waits on for up to 10000 ms in idle menus; keyPressed notifies it so the
	 * loop wakes at once on a key.
	 */
	public static Object				p_batterySaver			= new Object();
	/**
	 * Cleared at the top of each pass of run() and set only by menu_paint for ordinary menus, so
	 * only a painted menu frame can start the battery-saving wait.
	 */
	public static boolean				p_batterySaving;

	/**
	 * Set by menu actions to leave the menu for the game; menu_logic then returns false and run()
	 * switches to the game display.
	 */
	public static boolean			p_em_gotoGame;
	/**
	 * True while the intro screens show; menu_start then only loads text group 1, and menu keys
	 * only look for the key list that ends the intro.
	 */
	public static boolean			p_em_introMode;
	/**
	 * True while a confirmation page is shown in place of the menu.
	 */
	public static boolean			p_em_confirming;
	
	/**
	 * Guard so that emi_introStart runs only once per intro.
	 */
	public static boolean	p_gameIntroInited;
	/**
	 * Guard so that emi_init runs only on the first start of the main menu.
	 */
	public static boolean	p_game_menuInited;

	/**
	 * Element index of the action waiting for confirmation; when it is confirmed,
	 * p_em_runkoAction(12) calls em_doAction on it while p_em_confirming is still set, so
	 * em_confirm lets the action through.
	 */
	public static int		p_em_confirmElement;
	public static String	p_em_confirmText;

	public static int				p_em_menuStack[]		= new int[5]; // max nested depth
	/**
	 * Cursor position saved for each stack level when a menu is pushed above it, restored by
	 * em_popMenu.
	 */
	public static int				p_em_pointerStack[]		= new int[5];
	/**
	 * Element ids of the entries of the current list menu that are not hidden, filled by
	 * p_em_initCurrentMenu; the array holds at most 8.
	 */
	public static int				p_em_currentMenuElements[]	= new int[8];
	/**
	 * Index of the top of p_em_menuStack; em_resetStack sets it to -1 so the next em_pushMenu
	 * fills level 0.
	 */
	public static int				p_em_stackPos;
	/**
	 * Position of the cursor within p_em_currentMenuElements.
	 */
	public static int				p_em_currentMenuPointer;
	/**
	 * Number of entries in p_em_currentMenuElements; a text menu counts as one entry.
	 */
	public static int				p_em_currentMenuLength;
	public static int				p_em_currentMenuType; // 0-list, 1-txtbox, 2-ingamepause
	public static int				p_em_currentMenuTopic;
	/**
	 * First visible line of a list menu; menu_logic moves it so the cursor line stays inside the
	 * p_em_maxLines visible lines.
	 */
	public static int				p_em_currentMenuScroll;
	/**
	 * Menu pushed above menu 0 by the next menu_start outside a game, then reset to -1; -1 means
	 * none.
	 */
	public static int				p_em_specialStartMenu;
	/**
	 * Menu shown instead of menu 2 by the next menu_start inside a game, then reset to -1.
	 */
	public static int				p_em_specialIngameMenu;
	/**
	 * First text line shown in a text menu, moved by the paging keys and bounded by
	 * tb_lScrollLine.
	 */
	public static int				p_em_textboxCurrentLine;
	/**
	 * Number of list lines that fit in the menu area, computed from the area height divided by the
	 * font height.
	 */
	public static int				p_em_maxLines;
	/**
	 * Top y of the highlight bar drawn by emi_paintBackground, or -1 when no bar is drawn.
	 */
	public static int				p_em_cursorY;

	/**
	 * Page of the confirmation text on screen, from 0 to tb_numPages - 1; tb_draw starts at page
	 * times tb_maxLines.
	 */
	public static int					p_confirmationPage;
	

	/**
	 * Number of the table whose data sits in hs_data_int and hs_data_string, or -1 before the
	 * first load; hs_save refuses to write while it is negative.
	 */
	public static int				hs_currentTable;
	
	// Per entry: score at +0, place at +10, extra at +20, date at +30, session ID at +40
	public static int[]			hs_data_int;
	// Per entry: name at +0, text at +10
	public static String[]			hs_data_string;
	
	
	
	/**
	 * Text laid out by the last p_tb2_make; tb_draw cuts each word out of it by its start and
	 * length.
	 */
	public static String			p_tb_text;
	/**
	 * Layout records: a word takes six shorts (start, length, x, y, width, height) and starts with
	 * a non-negative index, while a font or colour change takes a single negative short, -(value +
	 * 1) for fonts and -(value + 1 + 16383) for colours.
	 */
	public static short[]			p_tb_stuff				= new short[900];
	/**
	 * Top y of each line in pixels: entry 0 is 0 and entry i is where line i starts, which is also
	 * where line i - 1 ends.
	 */
	public static short[]			p_tb_lines				= new short[150];
	/**
	 * Image records of four shorts each: image id, x, y and height.
	 */
	public static short[]			p_tb_images				= new short[80];
	/**
	 * Number of shorts used in p_tb_stuff.
	 */
	public static int				p_tb_stuffCount;
	public static int				p_tb_imageCount;
	/**
	 * One more than the last line worth scrolling to: from line p_tb_lineCount - 1 on, the rest of
	 * the text fits in the box height, so tb_lScrollLine is set to that line.
	 */
	public static int				p_tb_lineCount;
	public static int				p_tb_anchorCount;
	/**
	 * Number of entries in p_tb_lines, found while laying out.
	 */
	public static int				p_tb_realLineCount;
	/**
	 * Height of the text area; tb_draw skips words whose bottom would pass it and stops at the
	 * first one below.
	 */
	public static int				p_tb_boxSizeHeight;
	/**
	 * Total height of the laid out text, used to centre short texts in p_tb_makeBordered.
	 */
	public static int				p_tb_stuffHeight;
	/**
	 * Rough lines per page from the average line height.
	 */
	public static int				p_tb_avgLinesPerPage;
	/**
	 * Box id passed to the tbi_ callbacks while the text is drawn.
	 */
	public static int				p_tb_currenBoxId;
	public static boolean			p_tb_oldBehavior;
	
	
	/**
	 * Arguments of the last p_tb2_make called with saveBackup set, so run() can lay the game's
	 * text box out again when it returns from the menu, whose text boxes share the same layout
	 * arrays.
	 */
	public static int				p_tbBackupId;
	/**
	 * Lines that fit on one page, at least 1, set by p_tb_make.
	 */
	public static int				tb_maxLines;
	/**
	 * Line count of the last p_tb_make layout.
	 */
	public static int				tb_numLines;
	/**
	 * Pages counted by p_tb_make; confirmation paging is bounded by it.
	 */
	public static int				tb_numPages;
	/**
	 * Last line index the text may be scrolled to.
	 */
	public static int				tb_lScrollLine;
	public static int				p_tbBackupFont;
	public static int				p_tbBackupWidth;
	public static int				p_tbBackupHeight;
	public static String			p_tbBackupString;
	public static boolean			p_tbBackupEmulateOld;
	
	/**
	 * Outer rectangle of the bordered text box, padding included, as computed by
	 * p_tb_makeBordered.
	 */
	public static int	p_tbBorderX;
	public static int	p_tbBorderY;
	public static int	p_tbBorderWidth;
	public static int	p_tbBorderHeight;
	/**
	 * Top left corner where the text of the bordered box is drawn.
	 */
	public static int	p_tbTextX;
	public static int	p_tbTextY;
	/**
	 * Widest line of the last layout in pixels, used to shrink a bordered box horizontally.
	 */
	public static int	p_tbMaxLineWidth;
	/**
	 * Font id of the last bordered box, passed to tb_draw by its painters.
	 */
	public static int	p_tbFont;
	
	/**
	 * First line shown; p_tb_changePage and p_tb_changeLine move it, and p_tb_make leaves it at
	 * the start of the last page.
	 */
	public static int				p_tbCurrentLine;
	/**
	 * Cleared while p_tb2_make runs; tb_draw draws nothing until it is set again.
	 */
	public static boolean			tb_loadFinished;
	
	
	/**
	 * Date fields set by p_cal_setTime from a count of seconds and read by cal_format.
	 */
	public static int				p_cal_secs;
	public static int				p_cal_day;
	public static int				p_cal_month;
	public static int				p_cal_year;
	/**
	 * Format string being filled in by p_cal_fmt, one marker at a time.
	 */
	public static String			p_cal_tmpstr;
	/**
	 * Set to -1 by p_loadMain.
	 */
	public static int				p_cal_timezoneTemp;
	
	/**
	 * Text being edited by mrp_textinput and returned when it ends.
	 */
	public static String	p_textinputString;
	/**
	 * Text index of the soft key label shown while entering text.
	 */
	public static int		p_textinputOkLabel;
	public static String	p_textinputCaption;
	public static boolean	p_textinputDisplay;
	/**
	 * Maximum text length; at the limit a new character replaces the last one.
	 */
	public static int		p_textinputMaxLength;
	/**
	 * Number key of the last press, or -1 so that the next press always starts a new character.
	 */
	public static int		p_textinputLastKey;
	/**
	 * smoothtime of the last number key press, used for the 1000 ms window in which the same key
	 * cycles characters.
	 */
	public static int		p_textinputLastKeyTime;
	/**
	 * Position within the characters mapped to the last number key.
	 */
	public static int		p_textinputCurChar;
	/**
	 * Eleven bytes read from resource b0 at offset 51: entry k is where number key k's characters
	 * start in p_textinputCharMap and entry k + 1 where they end.
	 */
	public static byte[]	p_textinputCharMapIndex;
	/**
	 * Fifty-one bytes read from resource b0 at offset 0, holding the characters of all number keys
	 * one after another.
	 */
	public static byte[]	p_textinputCharMap;
	/**
	 * Set by a confirm key to end the loop in mrp_textinput.
	 */
	public static boolean	p_textinputDone;
	


	/**
	 * Base clip rectangle set by gfx_setClip; p_setSubClip narrows it temporarily and p_resumeClip
	 * restores it.
	 */
	public static int	p_clip_x;
	public static int	p_clip_y;
	public static int	p_clip_width;
	public static int	p_clip_height;

	/**
	 * Font id, frame number and Graphics of the last setFont call; p_setFont skips the call when
	 * all three match, and paint() resets the font id to -1 so each paint sets its font again.
	 */
	public static int	p_fonts_activeFont		= -1;
	public static int	p_fonts_activeFrame				= -1;
	public static Graphics	p_fonts_activeGraphics	= null;


	/**
	 * Number of mrp_doTime calls since the last mrg_resetTime.
	 */
	public static int				frameNum;
	/**
	 * Smoothed milliseconds since p_starttime; each frame it steps by the average frame time and
	 * then closes a quarter of its gap to the real time.
	 */
	public static int smoothtime = 0;
	/**
	 * Milliseconds of game time, only advanced while p_gameDisplay is set and gametimePaused is
	 * not, so it stops in the in-game menu.
	 */
	public static int				gametime;
	/**
	 * Milliseconds smoothtime advanced in the last frame, never negative and set to 10 after a
	 * jump of more than a second.
	 */
	public static int				timedelta;
	/**
	 * Toggled every 300 ms of smooth time; menus, arrows and text boxes blink with it, and key
	 * handlers set it true to show the cursor at once.
	 */
	public static boolean			cursorBlink;
	public static int				p_lastCursorBlink;
	public static boolean			gametimePaused;

	/**
	 * Average milliseconds per frame over up to the last four frames.
	 */
	public static int				p_mspf;
	/**
	 * Value of System.currentTimeMillis() at mrp_initTime, cast to int; all other times are
	 * counted from it.
	 */
	public static int				p_starttime;
	public static int				p_realtime;
	public static int				p_lasttime;
	/**
	 * Real times of the last four frames, oldest first, shifted along by mrp_doTime.
	 */
	public static int[]			p_timebuffer    = new int[4];
	public static int				p_timebufferlen;



	/**
	 * Fifteen option bytes kept in record store "ropt": byte 0 must be non-zero for setVibra to
	 * act, byte 2 is set once the first game has started, and the bytes for tutorial phases 3 to
	 * 14 mark each phase as shown.
	 */
	public static byte[]			p_options;
	/**
	 * Tables read from resource "i" by p_loadIndexTables: 115 bytes, 363 shorts and 4 ints. Font
	 * metrics, menu layouts and element records, key lists and the bounds of text and image groups
	 * are all found at fixed offsets in them.
	 */
	public static byte[]			p_indexTable1;
	public static short[]			p_indexTable2;
	public static int[]			p_indexTable3;

	/**
	 * Set once p_loadMain has read text group 0; before that mrg_loading does nothing.
	 */
	public static boolean			mainTextLoaded;
	/**
	 * Set once image group 0 is loaded; until then game_forcedPaint draws plain squares instead of
	 * images.
	 */
	public static boolean			p_mainGroupsLoaded;
	/**
	 * Request to draw the loading box on the next forced paint; cleared by that paint and at the
	 * end of p_tb2_make.
	 */
	public static boolean			p_lb_fillScreen;
	/**
	 * Number of loading boxes drawn; it picks how many dots follow the loading text.
	 */
	public static int				p_loadingBoxCounter;


	/**
	 * Stream of the resource opened by data_openFile. Only one is open at a time, and every
	 * reading method reads from it.
	 */
	public static DataInputStream					p_currentFile;
	/**
	 * All texts by index, filled group by group by txt_loadGroup and set back to null by
	 * txt_unloadGroup.
	 */
	public static String[]							p_allTexts			= new String[88];

	/**
	 * Random source created on the first call to rand().
	 */
	public static Random			rand_randomi;

	/**
	 * Index of the intro text currently laid out, so that emi_introPaint lays out each text once;
	 * -1 before the first.
	 */
	public static int g_introText;

	
	
	/*
	* Game states
	* 0 = just started playing level, info texts are shown after 1000 ms
	* 1 = playing the level and user is controlling the ingredients
	* 2 = level time limit is exceeded, waiting the customers to leave
	* 3 = all customers are gone and level is ended
	* 4 = level result is shown and the game moves on
	* 5 = lost the level
	* 6 = player completed the whole game
	*
	*
	* Game modes
	* 0 = normal level play mode
	* 2 = shop mode
	* 4 = tutorial level
	*/
	public static int g_gameMode;
	public static byte g_level; /* FROM 0 (FIRST PLAY TUTORIAL LEVEL) TO 24 (TOTAL LEVELS) */
	/**
	 * Tokens owned, saved in record store "brg"; shop purchases subtract from it and level results
	 * add to it.
	 */
	public static short g_totalTokens;
	/**
	 * Tokens spent during the current shop visit; menu action 10 gives them back when the game is
	 * left from the shop.
	 */
	public static short g_tokensUsedInShop;
	/**
	 * Money of all passed levels together, saved with the progress and entered into score table 1
	 * at the end of a game.
	 */
	public static int g_totalProfit;
	/**
	 * Lives left, lowered by each failed level; at 0 the game ends and the saved progress is
	 * reset.
	 */
	public static byte g_totalLives;
	/**
	 * Stars bought for each of the four shop items; startLevel turns them into more burger types,
	 * more lollipops and fewer matches needed for fries and cola.
	 */
	public static byte[] g_merchandiseStars; //current game state
	/**
	 * Set once the two shop info boxes have been queued; it is saved so they appear only once per
	 * saved game.
	 */
	public static boolean g_shopInfoShowed;
	public static boolean g_tutorialVisited;
	/**
	 * Milliseconds since the intro started; emi_introPaint picks the intro text by it.
	 */
	public static int g_menuAnimationRefTime;
	/**
	 * Chooses the main menu fill in emi_paintBackground; it is cleared when a game starts and set
	 * again when a game ends or is left.
	 */
	public static boolean g_drawBackground;
	/**
	 * Time of the last loading-screen repaint and the position, 0 to 4, of the highlighted marker.
	 */
	public static int loading_lastTime, loading_counter;
	/**
	 * Vertical centre of a heading two font lines down.
	 */
	public static int g_topicCenteredY;
	/**
	 * Band height in pixels for drawBackgroundColor.
	 */
	public static short g_backgroundColorLineHeight;
	/**
	 * Score table shown or written: table 0 receives the result of game mode 1 and table 1 the
	 * total profit of mode 0.
	 */
	public static byte menu_currentHighscoreTable;
	/**
	 * gametime at which a newly shown text box reaches its place; drawTextBox shifts the box
	 * upwards until then.
	 */
	public static int textboxTimer;
	/**
	 * Set to end the game session; the next game_logic returns false.
	 */
	public static boolean g_exitGame;
	public static boolean g_soundPause;
	public static int g_gameViewAreaX;
	public static int g_gameViewAreaY;
	public static int g_gameViewAreaW;
	public static int g_gameViewAreaH;
	public static int g_gameViewAreaCenterX;
	public static int g_gameViewAreaCenterY;
	public static byte g_selectedTreatIndex; //0 lollipop, 1 fries, 2 cola
	/**
	 * 0 while the cursor is on the grid, 1 while it is in the treat column.
	 */
	public static byte g_cursorArea;
	/**
	 * Key codes compared in game_keyPressed: the first switches between grid and treat column, the
	 * second opens the in-game menu.
	 */
	public static int g_selectKeyCode;
	public static int g_menuKeyCode;
	public static int g_levelTimeLimit; //defines the max time to reach target amount
	/**
	 * Current state of the level, following the list in the comment above g_gameMode; -1 while
	 * startLevel runs.
	 */
	public static int g_gameState;
	/**
	 * Copy of timedelta taken at the start of game_logic so every update in the step uses the same
	 * delta.
	 */
	public static int g_myTimeDelta;
	public static int g_levelTime; //gametime during the level
	/**
	 * Number of ingredient kinds placed on the grid, from 3 to 7.
	 */
	public static byte g_levelIngredientAmount;
	/**
	 * Number of burger types in play; customers order one of the three highest types below it.
	 */
	public static byte g_levelBurgerAmount;
	/**
	 * Table of 512 values from allocSinCosTable with a peak of 16384; callers index it with &
	 * 0x1ff or smaller masks and scale by shifting right.
	 */
	public static short[] g_sinTbl;
	/**
	 * Time the goal text has been shown: it counts up to 2000 while the money lies between goal
	 * and expert amount and counts back down once the expert amount is reached; -1 before either.
	 */
	public static short g_showDailyGoalTextTime;
	/**
	 * Counts of burgers, drinks and fries served in the level.
	 */
	public static short g_burgersServed;
	public static short g_drinksServed;
	public static short g_friesServed;
	public static byte g_textboxState; //0 is no textbox
	// Timer for the delays between game states
	public static int g_infoTimer;

    //definitions for SHOP mode
	public static boolean g_useFries;
	/**
	 * Whether the cola counter is in use for this level.
	 */
	public static boolean g_useCola;
	/**
	 * Matches needed to fill the fries and the cola counter.
	 */
	public static short g_matchAmountFries, g_matchAmountCola;
	/**
	 * Six prices per shop item, one for each star already owned, read from resource b0.
	 */
	public static short[] g_shopPrices;
	/**
	 * Three colours for each bar colour set, read from resource b0 and used by drawBarColors.
	 */
	public static int[] g_hudBarColors;
	/**
	 * Queue of three pending text box ids, -1 for an empty slot; entry 0 is the box shown.
	 */
	public static byte[] g_textBoxStack;
	/**
	 * Set to -1 at game start.
	 */
	public static int g_currentMusic;

    //game process-related variables
	public static int g_fadeAnimationRefTime;
	/**
	 * Queue of three tutorial phases, -1 for an empty slot; updateTutorial and drawTutorial handle
	 * entry 0.
	 */
	public static short[] g_tutorialPhaseStack;
	/**
	 * Counts up to 1000 ms before a tutorial text shows, then runs from -1000 back to 0 before the
	 * phase is dropped.
	 */
	public static short g_tutorialTimer;
	/**
	 * Set by activateTutorial for phase 14 when the right customer's wait is higher, so the
	 * pointer goes to the right side.
	 */
	public static boolean g_tutorialPointerToRight;
	/**
	 * In the tutorial mode, cursor moves and grid actions wait for this, which updateTutorial sets
	 * after phase 6 has shown its text.
	 */
	public static boolean g_allowTutorialLevelMovement;
	/**
	 * Y of the completion text in fixed point with 12 fraction bits; 1224704 is 299 << 12, just
	 * below the screen.
	 */
	public static int g_gameCompletedScreenTextFPY;
	/**
	 * Set when the first customer finishes arriving; cursor moves, selections and the level clock
	 * wait for it.
	 */
	public static boolean g_firstCustomerArrived;
	/**
	 * Money goal for each level, 25 shorts read from resource b0.
	 */
	public static short[] g_levelMoneyData;
	/**
	 * 8 by 8 grid of ingredient kinds stored row by row, so cell (x, y) is index y * 8 + x; -1 is
	 * an empty cell.
	 */
	public static byte[] g_ingredientArray;

	/**
	 * Property bits per cell, read and written through getIngredientProperty and
	 * setIngredientProperty: bit 0 marks a cell for removal, bit 1 a move hint, bit 2 a token, bit
	 * 3 a token being collected, bit 4 a milk shake and bit 5 a milk shake being used.
	 */
	public static byte[] g_ingredientPropertiesArray;
	/**
	 * Eight kinds that enter the top row, one per column, as columns drop.
	 */
	public static byte[] g_upcomingIngredientRow;
	/**
	 * Index offset between the two hinted cells as returned by findPossibleMove: 1 or -1 for a
	 * row, 8 or -8 for a column, 0 while no hint shows.
	 */
	public static int g_moveHelpDirection;
	/**
	 * Per-cell timer in ms for the removal animation, -1 when idle; at 500 the cell is emptied.
	 */
	public static short[] g_ingredientRefTimesArray;
	public static byte[] g_ingredientTextsArray;
	// Kun kursori on yksikössä, tässä on se yksikkö
	public static int g_selectedIngredientIndex;
	/**
	 * Cursor cell on the grid, 0 to 7 in each direction.
	 */
	public static int g_cursorX;
	public static int g_cursorY;
	/**
	 * Offset from the selected cell to the swap target, set by moveCursor; non-zero while a swap
	 * is pending.
	 */
	public static int g_ingrSwapDirection;
	public static boolean g_swappingBack; // Swapped ingredients are moved back when they made no match
	/**
	 * Sum of the last seven bytes of g_burgerArray; each customer gets this many tray slots in
	 * g_customerBurgerIngredients.
	 */
	public static byte g_maxIngredientsInBurger;
	/**
	 * Kinds placed on each customer's tray: g_maxIngredientsInBurger slots per customer, right
	 * first, -1 for an empty slot.
	 */
	public static byte[] g_customerBurgerIngredients;

    //grid definitions
	public static int g_gridBlockSize;
	/**
	 * Top left pixel of the grid, set by countGameViewArea.
	 */
	public static int g_gridCornerX, g_gridCornerY;
	/**
	 * Set when the no-moves box shows; updateMoveHelper then clears the grid and refills it with a
	 * forced match.
	 */
	public static boolean g_noMatches;
	/**
	 * True while cells are being removed or columns refilled; swaps, selections and the customers'
	 * wait timers hold back during it.
	 */
	public static boolean g_ingrColumnDropping;
	/**
	 * Asks updateIngredients to run checkSpecialIngredients, which clears the kind of every
	 * special cell once no column is dropping.
	 */
	public static boolean g_needIngredientCheck;
	/**
	 * Tokens collected in the level; they are added to g_totalTokens when the goal is reached,
	 * doubled at the expert amount.
	 */
	public static short g_tokensEarned;
	/**
	 * Removed cells counted from level 5 on; at 100 during play a milk shake cell is placed.
	 */
	public static int g_matchCounterMilkShake;
	/**
	 * Set after a successful swap and during refills, so further runs of the same cascade add 2
	 * money instead of 1.
	 */
	public static boolean g_matchCombo;
	/**
	 * Set when the grid is cleared for having no moves; the next castNewIngredients writes a fixed
	 * pattern into the first four slots.
	 */
	public static boolean g_castNewIngredientsForceMatch;
	/**
	 * Offsets of the selected cell, reset to 0 when a swap ends.
	 */
	public static int g_selectedIngredientX, g_selectedIngredientY;
	/**
	 * Timers of the swap and of each drop step.
	 */
	public static int g_ingrSwapRefTime, g_ingrDropRefTime;
	/**
	 * Set to the block size after each drop step.
	 */
	public static int g_ingrDropY;
	/**
	 * Money earned this level, raised when the adding animation in updateHud ends.
	 */
	public static int g_currentLevelMoney;
	/**
	 * Money needed to pass the level.
	 */
	public static short g_levelMoneyGoal;
	/**
	 * Money needed for the doubled token reward; it is also the full height of the money bar.
	 */
	public static short g_levelMoneyExpert;
	/**
	 * Slide position, 0 to 1000 ms, of each customer's tray.
	 */
	public static int g_rightTrayRefTime;
	public static int g_leftTrayRefTime;
	public static int[] g_wallDetailY;

    //for moving bars
	public static int g_moneyAddingLevel;
	/**
	 * Money waiting to be added; updateHud adds it to g_currentLevelMoney after one second. The
	 * result boxes reuse it as a counter for their animations.
	 */
	public static int g_moneyAddingGoal;
	/**
	 * Milliseconds the pending money has been counting.
	 */
	public static short g_moneyAddingRefTime;

	/**
	 * Five ints per customer, right at offset 0 and left at offset 5: character (-1 for an empty
	 * slot), burger type, timer in ms, state and extras. The states are 0 arriving, 1 ordering, 2
	 * order done, 3 leaving after a too long wait, 4 paying and 5 gone; extras 1 is fries, 2 cola
	 * and 3 both.
	 */
	public static int[] g_customerProperties;
	public static byte g_firstCustomer; // Customer that gets matched ingredients first
	/**
	 * Wait in ms at which a customer reaches 100 percent and leaves without paying; set to 60000.
	 */
	public static int g_customerMaxWaitTime;
	/**
	 * Wait of each customer as a percentage of the maximum wait.
	 */
	public static int g_rightCustomerWaitLevelPercentage, g_leftCustomerWaitLevelPercentage;
	/**
	 * Countdown in ms to the next customer; it starts at 375 and is reset to 1500 after each
	 * arrival.
	 */
	public static int g_newCustomerArrivalTime;

	/**
	 * Seven counts per customer, right at 0 and left at 7: how many of each kind the order still
	 * needs, -1 when the kind is not in it.
	 */
	public static int[] g_customerNeededIngredients;
	/**
	 * Wait level a lollipop or milk shake brings a customer down to, -1 when idle.
	 */
	public static int g_reduceRightWaitLevel, g_reduceLeftWaitLevel;
	/**
	 * Price on each tray, recomputed every frame by updateCustomers.
	 */
	public static short g_rightBurgerPrice, g_leftBurgerPrice;
	/**
	 * Timers of the flying payment animation, 0 when idle; they run to 1200 ms.
	 */
	public static short g_rightCustomerPaymentFlyingRefTime, g_leftCustomerPaymentFlyingRefTime;
	/**
	 * Height of a speech bubble, set by game_start from the font height.
	 */
	public static short g_speechBubbleHeight;
	/**
	 * Seven counts per burger type, read from resource b0 as 56 bytes: how many of each kind an
	 * order of that type needs.
	 */
	public static byte[] g_burgerArray;
	/**
	 * Base price per burger type.
	 */
	public static short[] g_burgerPrices;
	/**
	 * Removed cells counted towards the cola and the fries; a treat is ready once its counter
	 * reaches the needed amount.
	 */
	public static int g_matchCounterCola;
	public static int g_matchCounterFries;
	/**
	 * Lollipops left, each one lowering a customer's wait.
	 */
	public static int g_lollipopAmount;
	/**
	 * Frame and timer of the animation drawn on a ready treat.
	 */
	public static int g_treatReadyFrame;
	public static int g_treatReadyRefTime;

    //additional coordinate system in HUD
	public static int g_treatX;
	/**
	 * Centre y of each treat in the HUD column, set by countGameViewArea.
	 */
	public static int g_lollipopY;
	public static int g_friesY;
	public static int g_colaY;
	/**
	 * 0 from the press that uses a milk shake until the next updateHud, which then removes the
	 * milk shake cell; -1 otherwise.
	 */
	public static int g_milkShakeMovementRefTime;
	/**
	 * Shop item with the focus, 0 to g_maxScrollerIndex.
	 */
	public static byte g_selectedMerchandise;
	/**
	 * Stars bought during this shop visit, merged into g_merchandiseStars by exitShop.
	 */
	public static byte[] g_merchandiseStarsAdded;
	/**
	 * Height of the laid out shop page; scrolling is used when it exceeds the screen.
	 */
	public static int g_shopHeight;
	/**
	 * Scroll step of the shop list.
	 */
	public static byte g_shopViewScrollerIndex;
	/**
	 * Highest selectable shop item, lower on early levels.
	 */
	public static byte g_maxScrollerIndex;
	/**
	 * Y of the shop title and of the first item.
	 */
	public static int g_itemY;


	/**
	 * Generates the CRC-32 checksum table.
	 */
	public static void p_make_crc_table()
	{
		// Each entry is byte n run through eight shift steps with the reflected CRC-32 polynomial,
		// so p_update_crc32 can process a whole byte per step.
		p_crc_table = new int[256];
		int c;
		int n, k;
		for (n = 0; n < 256; n++)
		{
			c = n;
			for (k = 0; k < 8; k++)
			{
				if ((c & 1) != 0)
					c = 0xedb88320 ^ (c >>> 1);
				else
					c = c >>> 1;
			}
			p_crc_table[n] = c;
		}
	}


	/**
	 * Updates CRC-32 checksum.
	 * 
	 * @param buf [BYTEA] data to update checksum, sequentional calls will combine current buffer with previous
	 * @param len [INT] length of buffer
	 */
	public static void p_update_crc32( byte[] buf, int len)
	{
		// Built lazily so the first chunk written needs no separate setup call.
		if (p_crc_table == null)
		{
			p_make_crc_table();
		}

		for (int n = 0; n < len; n++)
		{
			// Table-driven step: the low byte of the register XOR the data byte picks the entry,
			// which is XORed with the register shifted right by eight. The & 0xff removes the sign
			// extension of Java bytes.
			p_crc32_value = p_crc_table[(p_crc32_value ^ buf[n]) & 0xff] ^ (p_crc32_value >>> 8);
		}
	}

	/**
	 * Writes value big-endian into p_temptable at pos, the byte order PNG uses for all integers.
	 * Example: 300 gives 0, 0, 1, 44.
	 */
	public static void p_int2table( int pos, int value)
	{
		p_temptable[pos+0] = (byte)(value >>> 24);
		p_temptable[pos+1] = (byte)((value >>> 16) & 0xff);
		p_temptable[pos+2] = (byte)((value >>> 8) & 0xff);
		p_temptable[pos+3] = (byte)((value) & 0xff);
	}

	/**
	 * Appends the first count bytes of word to the PNG being built and advances p_pngpos.
	 */
	public static void p_bytea2png( byte[] word, int count)
	{
		for (int n = 0; n < count; n++)
		{
			p_pngtable[p_pngpos++] = word[n];
		}
	}

	/**
	 * Appends value big-endian at p_pngpos; each cast to byte keeps only the low eight bits of the
	 * shifted value.
	 */
	public static void p_int2png( int value)
	{
		p_pngtable[p_pngpos++] = (byte)(value >>> 24);
		p_pngtable[p_pngpos++] = (byte)(value >>> 16);
		p_pngtable[p_pngpos++] = (byte)(value >>> 8);
		p_pngtable[p_pngpos++] = (byte)(value);
	}

	/**
	 * Writes one whole chunk: length, type, the first length bytes of p_temptable as payload, then
	 * the CRC. The CRC covers type and payload but not the length, as PNG requires, so the payload
	 * must be in p_temptable before the call.
	 */
	public static void p_chunk2png( byte[] type, int length)
	{

		// reset crc
		p_crc32_value = 0xffffffff;

		// write length
		p_int2png(length);

		// write type
		p_bytea2png(type, 4);

		// write content
		p_bytea2png(p_temptable, length);

		// update crc
		p_update_crc32(type, 4);
		p_update_crc32(p_temptable, length);

		// add crc
		p_int2png(~p_crc32_value);

	}

	/** reads pngtable and returns new imagedatapos
	 */
	public static int p_encodePngFromBuf( int imagedatapos) throws Exception
	{

		// init
		int currentlen;
		// Builds a PNG file at the start of p_pngtable from the raw palette pixels at
		// imagedatapos: signature, IHDR, PLTE, tRNS, a zlib stream of stored deflate blocks split
		// over IDAT chunks, and IEND. No compression is done, so the file is a little larger than
		// the raw data.
		int adler1, adler2;
		int x, y;

		p_pngpos = 0;

		// adler
		adler1 = 1;
		adler2 = 0;



		// write header
		p_bytea2png(new byte[]
		{
			(byte) 0x89, (byte) 0x50, (byte) 0x4e, (byte) 0x47, 0xd, 0xa, 0x1a, 0xa
		}, 8);


		// write ihdr-chunk
		int image_width = p_pngloader_xres;
		int image_height = p_pngloader_yres;
		if (p_pngloader_swapxy)
		{
			image_width = p_pngloader_yres;
			image_height = p_pngloader_xres;
		}

		// get palette
		int palindex = p_pngloader_palindex;

		p_int2table(0, image_width);
		p_int2table(4, image_height);

		p_temptable[8] = 8;
		p_temptable[9] = 3;
		p_temptable[10] = 0;
		p_temptable[11] = 0;
		p_temptable[12] = 0;
		p_chunk2png(CHUNK_IHDR, 13);

		// write palette
		for (x = 1; x < (p_globalPalettes[palindex].length); x++)
		{
			int color;
			color = p_globalPalettes[palindex][x];
			int pred = (color >> 11) & 31;
			p_temptable[(x*3)] = (byte)((pred << 3) + (pred >> 2));
			int pgreen = (color >> 5) & 63;
			p_temptable[(x*3)+1] = (byte)((pgreen << 2) + (pgreen >> 4));
			int pblue = color & 31;
			p_temptable[(x*3)+2] = (byte)((pblue << 3) + (pblue >> 2));
		}
		p_chunk2png(CHUNK_PLTE, (p_globalPalettes[palindex].length * 3)+3);

		// for translucent color 0
		p_chunk2png(CHUNK_tRNS, 1);

		// write data
		p_pngloader_imagedatapos = imagedatapos - p_pngloader_spos;

		p_temptable[0] = (byte)0x78;
		p_temptable[1] = (byte)0xda;
		p_chunk2png(CHUNK_IDAT, 2); // zlib header

		// length of raw image data including the align byte of each line
		currentlen = (image_width + 1) * image_height;
		y = 0;

		do
		{
			int n;
			int increase;

			increase = currentlen;

			// cap increment
			if (increase > 4087)
			{
				increase = 4087;
			}

			// patch current len to number of characters still to process (before table of course)
			currentlen -= increase;


			for (n = 0; n < increase; n++)
			{

				// read character
				int word = 0;
				if (y % (image_width+1) != 0) // cut off first column (align-byte!)
				{
					word = p_pngtable[imagedatapos++];
				}
				y++;




				// write byte
				p_temptable[5+n] = (byte)word;

				// calculate adler
				if (word < 0)
				{
					word += 256;
				}
				adler1 += word;
				adler2 += adler1;
				adler1 %= 65521;
				adler2 %= 65521;
			}


			// header of stored deflate block
			if (currentlen == 0)
			{
				p_temptable[0] = (byte)0x01; // last block?
			}
			else
			{
				p_temptable[0] = (byte)0x00;
			}
			p_temptable[1] = (byte)(increase & 0xff);
			p_temptable[2] = (byte)((increase >>> 8) & 0xff);
			p_temptable[3] = (byte)((0xffff - increase) & 0xff);
			p_temptable[4] = (byte)(((0xffff - increase) >>> 8) & 0xff);
			p_chunk2png(CHUNK_IDAT, 5+increase);
		}
		while (currentlen > 0);


		// finish idat
		adler1 += adler2 << 16;
		p_int2table(0, adler1);
		p_chunk2png(CHUNK_IDAT, 4);

		// write iend-chunk
		p_chunk2png(CHUNK_IEND, 0);

		// save size
		p_pngsize = p_pngpos;

		return imagedatapos;
	}

	/** Find specified type of chunk in PNG
	 *  @return position of the chunk's length field in pngtable if found or -1 if failed */
	public static int p_findChunk( byte type[])
	{
		int i = 0;
		while (i < p_pngsize - 3)
		{
			int j = 0;
			while ((j < 4) && (type[j] == (p_pngtable[i+j])))
			{
				j++;
			}
			if (j == 4)
			{
				return (i - 4);
			}

			i++;
		}
		return -1;
	}

	public static int p_readInt( int at)
	{
		int a = p_pngtable[at];
		int b = p_pngtable[at+1];
		int c = p_pngtable[at+2];
		int d = p_pngtable[at+3];

		if (a < 0)
			a += 256;
		if (b < 0)
			b += 256;
		if (c < 0)
			c += 256;
		if (d < 0)
			d += 256;

		return (a << 24) + (b << 16) + (c << 8) + d;
	}

	public static int p_readShort( int at)
	{
		int a = p_pngtable[at];
		int b = p_pngtable[at+1];

		if (a < 0)
			a += 256;
		if (b < 0)
			b += 256;

		return (a << 8) + b;
	}


	public static void p_loadGlobalPalettes()
	{
		if (p_gp_loaded)
		{
			return;
		}
		try
		{
			data_openFile("p", 0L);
			int palCount;

			palCount = p_currentFile.readByte();
			if (palCount < 0)
			{
				palCount += 256;
			}
			p_globalPalettes = new short[palCount][];
			for (int n = 0; n < palCount; n++)
			{
				int palLen;
				palLen = p_currentFile.readByte();
				if (palLen < 0)
				{
					palLen += 256;
				}
				p_globalPalettes[n] = new short[palLen];
				for (int x = 1; x < palLen; x++)
				{
					p_globalPalettes[n][x] = p_currentFile.readShort();
				}
			}
			p_gp_loaded = true;
		}
		catch (Exception e)
		{
		}
	}

	public static void p_freeGlobalPalettes()
	{
		p_globalPalettes = null;
		p_gp_loaded = false;
	}

	public static Image pngencoder_getImage( byte[] buffer, int offset, int len)
	{
		return Image.createImage( buffer, offset, len);  
	}

	public static void pngloader_start( int start, int length)
	{
		p_pngloader_flen = length;
		p_pngloader_spos = start;
		for (int n = 0; n < length; n++)
		{
			p_tempimage[n] = p_pngtable[n + start]; // copy
		}
	}

	public static void pngloader_flip( boolean flipx, boolean flipy)
	{
		p_pngloader_swapxy = false;

		int incx = 1;
		int incy = 0;
		int p_writeptr = p_pngloader_spos + p_pngloader_imagedatapos;
		int p_readptr = p_pngloader_imagedatapos;

		if (flipx)
		{
			incx = -1;
			p_writeptr += p_pngloader_xres - 1;
			if (!flipy)
			{
				incy = p_pngloader_xres * 2;
			} // only if incx=-1
		}
		if (flipy)
		{
			p_writeptr += p_pngloader_xres * (p_pngloader_yres - 1);
			if (!flipx)
			{
				incy = p_pngloader_xres * -2;
			} // only if incx=1
		}

		for (int y = 0; y < p_pngloader_yres; y++)
		{
			for (int x = 0; x < p_pngloader_xres; x++)
			{
				p_pngtable[p_writeptr] = p_tempimage[p_readptr];
				p_writeptr += incx;
				p_readptr++;
			}
			p_writeptr += incy;
		}
	}

	public static void pngloader_rotate( boolean flipx, boolean flipy)
	{
		// swap
		p_pngloader_swapxy = true;

		// write header with width and height swapped
		p_pngtable[p_pngloader_spos] = p_tempimage[2];
		p_pngtable[p_pngloader_spos+1] = p_tempimage[3];
		p_pngtable[p_pngloader_spos+2] = p_tempimage[0];
		p_pngtable[p_pngloader_spos+3] = p_tempimage[1];

		// rotate by 90 degrees: each source row is written as a destination column

		int deststep = p_pngloader_yres; // write pointer step per source pixel
		int destoffset = (p_pngloader_spos + p_pngloader_imagedatapos);
		int pix_addup = (-p_pngloader_xres * p_pngloader_yres) + 1; // write pointer correction after each source row
		int sourcepos = p_pngloader_imagedatapos; // read position in the source image
		if (flipx && flipy)
		{
			deststep = -p_pngloader_yres; // decrements since we start down right
			pix_addup = (p_pngloader_yres * p_pngloader_xres) - 1;
			destoffset += ((p_pngloader_xres * p_pngloader_yres) -1); // end of destination
		}
		else if (flipx)
		{
			pix_addup = (-p_pngloader_yres * p_pngloader_xres) - 1; // back again
			destoffset += (p_pngloader_yres - 1); // end of the first destination row
		}
		else if (flipy)
		{
			pix_addup = (p_pngloader_yres * p_pngloader_xres) + 1;
			deststep = -p_pngloader_yres; // decrements since we start at the bottom
			destoffset += (p_pngloader_yres * ((p_pngloader_xres-1))); // start of the last destination row
		}

		// actual loop
		for (int y = 0; y < p_pngloader_yres; y++)
		{
			for (int x = 0; x < p_pngloader_xres; x++)
			{
				p_pngtable[destoffset] = p_tempimage[sourcepos];
				destoffset += deststep;
				sourcepos++;
			}
			destoffset += pix_addup;
		}
	}

	public static void reEncodeWithModifier(int modifier) throws Exception {
		for (int i = 0; i < p_pngloader_imagedatapos; ++i) {
			p_pngtable[i + p_pngloader_spos] = p_tempimage[i];
		}
		switch (modifier) {
			case 1: {
				pngloader_rotate(true, false);

				break;
			}
			case 2: {
				pngloader_flip(true, true);
				break;
			}
			case 3: {
				pngloader_rotate(false, true);
				break;
			}
			case 4: {
				pngloader_flip(true, false);
				break;
			}
			case 5: {
				pngloader_flip(false, true);
				break;
			}
			case 6: {
				pngloader_rotate(false, false);
				break;
			}
			case 7: {
				pngloader_rotate(true, true);
			}
		}

		p_encodePngFromBuf(p_pngloader_spos);
	}

	public static int getTransImageNum(int image, int transform) {
		int transformed = p_indexTable2[64 + image];
		if (transform != 0) {
			int type;
			while ((type = p_gfx_typetable_fake[transformed]) != 15) {
				++transformed;
				if (type != transform) {
					continue;
				}

				break;
			}
		}

		return transformed;
	}

	public static int gfx_getImageHeight(int image) {
		int i = getTransImageNum(image, 0);
		return p_allImages[i].getHeight();
	}

	public static int gfx_getImageWidth(int image) {
		int i = getTransImageNum(image, 0);
		return p_allImages[i].getWidth();
	}

	public static void gfx_loadGroup(int group) {
		int i = p_indexTable2[61 + group];
		p_loadGlobalPalettes();
		if (p_allImages[i] != null) {
			return;
		}

		try {
			data_openFile("g" + group, 0);
			while (i < p_indexTable2[61 + (group + 1)]) {
				mrg_loading(2, i);
				i = loadImage(i);
			}

			data_closeFile();
		} catch (Exception e) {
		}
	}

	public static void gfx_unloadGroup(int group) {
		int i = p_indexTable2[61 + group];
		while (i < p_indexTable2[61 + (group + 1)]) {
			p_allImages[i] = null;
			++i;
		}

	}

	public static int loadImage(int image) {
		try {
			p_pngloader_xres = p_currentFile.readUnsignedShort();
			p_pngloader_yres = p_currentFile.readUnsignedShort();
			p_pngloader_palindex = p_currentFile.readUnsignedByte();

			int j = p_pngloader_xres * p_pngloader_yres;
			if (p_pngloader_palindex == 255) {
				j *= 4;
			}

			// raw image data goes to the end of the png buffer
			int spos = 6090 - j - 1;
			data_readToByteArray(spos, j, p_pngtable);
			p_pngloader_swapxy = false;
			pngloader_start(spos, j);
			p_encodePngFromBuf(spos);
			p_allImages[image] = pngencoder_getImage(p_pngtable, 0, p_pngsize);
			int count = p_currentFile.readByte() & 0xF;
			if (count < 1) {
				return image + 1;
			}

			int[] codes = new int[count];
			for (int i = 0; i < count; ++i) {
				codes[i] = p_currentFile.readByte();
			}

			for (int l = 0; l < count; ++l) {
				reEncodeWithModifier(codes[l]);
				p_allImages[image + 1] = pngencoder_getImage(p_pngtable, 0, p_pngsize);
				p_gfx_typetable_fake[image] = codes[l];
				++image;
			}

			p_gfx_typetable_fake[image] = 15;
		} catch (Exception e) {
		}

		return image + 1;
	}

	public static void gfx_drawSubImage(int image, int x, int y, int align, int w, int h, int xoffset, int yoffset) {
		x -= gfx_getAlignX(align, w);
		y -= gfx_getAlignY(align, h);
		if ((x >= 240) || (y >= 299) || (x + w < 0) || (y + h < 0)) {
			return;
		}

		p_setSubClip(x, y, w, h);
		gfx_drawImage(image, x - xoffset, y - yoffset, 0, 0);
		p_resumeClip();
	}

	public static void gfx_drawImage(int image, int x, int y, int align, int transform) {
		int w = gfx_getImageWidth(image);
		int h = gfx_getImageHeight(image);
		if ((transform == 1) || (transform == 3) || (transform == 6) || (transform == 7)) {
			int t = w;
			w = h;
			h = t;
		}

		x -= gfx_getAlignX(align, w);
		y -= gfx_getAlignY(align, h);
		int imagenum = getTransImageNum(image, transform);

		p_activeGraphics.drawImage(p_allImages[imagenum], x, y, 0);
	}

	public static Image m3d_getImage(int image) {
		int imagenum = getTransImageNum(image, 0);
		return p_allImages[imagenum];
	}

	public static int gfx_getAlignX(int align, int w) {
		if ((align & 1) != 0) {
			return w >> 1;
		}

		if ((align & 8) != 0) {
			return w;
		}

		return 0;
	}

	public static int gfx_getAlignY(int align, int h) {
		if ((align & 2) != 0) {
			return h >> 1;
		}

		if ((align & 32) != 0) {
			return h;
		}

		return 0;
	}

	public static void gfx_drawString(int font, String string, int x, int y, int align) {
		if ((font & 0x7F) >= 3) {
			x -= gfx_getAlignX(align, gfx_stringWidth(font, string));
			y -= gfx_getAlignY(align, gfx_getFontHeight(font));
		}

		p_setFont(p_activeGraphics, font & 0x7F);
		int oldcolor = p_activeGraphics.getColor();
		p_activeGraphics.setColor(p_bgColor);
		if ((font & 0x400) != 0) {
			if ((font & 0x7F) >= 3) {
				p_bmfont_drawString(font & 0x7F, string, x - 1, y);
			} else
				p_activeGraphics.drawString(string, x - 1, y, align);

			if ((font & 0x7F) >= 3) {
				p_bmfont_drawString(font & 0x7F, string, x, y - 1);
			} else
				p_activeGraphics.drawString(string, x, y - 1, align);

			if ((font & 0x7F) >= 3) {
				p_bmfont_drawString(font & 0x7F, string, x + 1, y);
			} else
				p_activeGraphics.drawString(string, x + 1, y, align);

			if ((font & 0x7F) >= 3) {
				p_bmfont_drawString(font & 0x7F, string, x, y + 1);
			} else {
				p_activeGraphics.drawString(string, x, y + 1, align);
			}
		}

		p_activeGraphics.setColor(oldcolor);
		if ((font & 0x7F) >= 3) {
			p_bmfont_drawString(font & 0x7F, string, x, y);
		} else
			p_activeGraphics.drawString(string, x, y, align);
	}

	public static int gfx_stringWidth(int font, String s) {
		if ((font & 0x7F) >= 3) {
			return p_bmfont_stringWidth(font & 0x7F, s);
		}

		Font _font = p_getFont(font);
		return _font.stringWidth(s);
	}

	public static Font p_getFont(int font) {
		switch (font & 0x7F) {
			case 0:
				return hack_font_b1;
			case 1:
				return hack_font_b2;
			case 2:
				return hack_font_b3;
			case 16:
				return hack_font_sm;
		}

		return null;
	}

	public static void p_setFont(Graphics g, int font) {
		font &= 0x7F;
		if ((p_fonts_activeGraphics == g) && (p_fonts_activeFrame == frameNum)
				&& (p_fonts_activeFont == font)) {
			return;
		}

		p_fonts_activeGraphics = g;
		p_fonts_activeFrame = frameNum;
		p_fonts_activeFont = font;
		Font ourfont = p_getFont(font);
		// Bitmap fonts have no system font. MIDP takes null as the default font, but
		// MicroEmulator throws on it, so the default font is named here.
		p_fonts_activeGraphics.setFont(ourfont == null ? Font.getDefaultFont() : ourfont);
	}

	public static int gfx_getFontHeight(int font) {
		font &= 0x7F;
		if (font >= 3) {
			return p_indexTable1[86 + (font - 3)];
		}

		switch (font) {
			case 0:
				return hack_font_b1.getHeight();
			case 1:
				return hack_font_b2.getHeight();
			case 2:
				return hack_font_b3.getHeight();
			case 16:
				return hack_font_sm.getHeight();
		}

		return -1;
	}

	public static void gfx_setClip(int x, int y, int w, int h) {
		p_clip_x = x;
		p_clip_y = y;
		p_clip_width = w;
		p_clip_height = h;
		p_resumeClip();
	}

	public static void p_resumeClip() {
		p_activeGraphics.setClip(p_clip_x, p_clip_y, p_clip_width, p_clip_height);
	}

	public static void p_setSubClip(int x, int y, int w, int h) {
		int maxx = x + w;
		int maxy = y + h;
		if (x < p_clip_x) {
			x = p_clip_x;
		}

		if (y < p_clip_y) {
			y = p_clip_y;
		}

		if (maxx > p_clip_width + p_clip_x) {
			maxx = p_clip_width + p_clip_x;
		}

		if (maxy > p_clip_height + p_clip_y) {
			maxy = p_clip_height + p_clip_y;
		}

		p_activeGraphics.setClip(x, y, maxx - x, maxy - y);
	}

	public static void gfx_drawHLine(int sx, int y, int ex) {
		if (ex < sx) {
			int t = sx;
			sx = ex;
			ex = t;
		}

		p_activeGraphics.fillRect(sx, y, ex - sx, 1);
	}

	public static void gfx_drawVLine(int x, int sy, int ey) {
		if (ey < sy) {
			int t = sy;
			sy = ey;
			ey = t;
		}

		p_activeGraphics.fillRect(x, sy, 1, ey - sy);
	}

	public static void gfx_fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		if (y2 < y1) {
			int t = y2;
			y2 = y1;
			y1 = t;
			t = x2;
			x2 = x1;
			x1 = t;
		}

		if (y3 < y2) {
			int t = y3;
			y3 = y2;
			y2 = t;
			t = x3;
			x3 = x2;
			x2 = t;
		}

		if (y2 < y1) {
			int t = y2;
			y2 = y1;
			y1 = t;
			t = x1;
			x1 = x2;
			x2 = t;
		}

		if ((y3 < 0) || (y1 > 299)) {
			return;
		}

		int ya = y2 - y1;
		int yb = y3 - y1;
		int yc = y3 - y2;

		int xa = 0;
		int xb = 0;
		int xc = 0;

		int xas;
		if (ya != 0) {
			xas = ((x2 - x1 << 8) / ya);
		} else
			xas = 0;

		int xbs;
		if (yb != 0) {
			xbs = ((x3 - x1 << 8) / yb);
		} else
			xbs = 0;

		int xcs;
		if (yc != 0) {
			xcs = ((x3 - x2 << 8) / yc);
		} else {
			xcs = 0;
		}

		for (int i = y1; i < y2; ++i) {
			gfx_drawHLine(x1 + (xa >> 8), i, x1 + (xb >> 8));
			xa += xas;
			xb += xbs;
		}

		for (int i = y2; i < y3; ++i) {
			gfx_drawHLine(x2 + (xc >> 8), i, x1 + (xb >> 8));
			xc += xcs;
			xb += xbs;
		}

	}

	public static void gfx_drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		p_activeGraphics.drawLine(x1, y1, x2, y2);
		p_activeGraphics.drawLine(x2, y2, x3, y3);
		p_activeGraphics.drawLine(x3, y3, x1, y1);
	}

	public static void gfx_fillRightTriangle(int x1, int y1, int x2, int y2) {
		int yd = y2 - y1;
		int xd = x2 - x1;
		if ((xd == 0) || (yd == 0)) {
			return;
		}

		int xdir = 1;
		int ydir = 1;
		int xda = xd;
		int yda = yd;
		if (xd < 0) {
			xdir = -1;
			xda = -xd;
		}

		if (yd < 0) {
			ydir = -1;
			yda = -yd;
		}

		if (yda < xda) {
			int xs = ((xd << 8) / yda);
			int xas = xs;
			int x = x1 << 8;
			if (xs < 0) {
				xas = -xs;
				x -= xas;
			}

			for (int i = yd; i != 0; i -= ydir) {
				int _y = y1;
				int _yda = i;
				if (i < 0) {
					_yda = -i;
					_y -= _yda;
				}

				p_activeGraphics.fillRect(x >> 8, _y, xas + (x & 0xFF) >> 8, _yda);
				x += xs;
			}

		} else {
			int ys = ((yd << 8) / xda);
			int yas = ys;
			int y = y1 << 8;
			if (ys < 0) {
				yas = -ys;
				y -= yas;
			}

			for (int i = xd; i != 0; i -= xdir) {
				int _x = x1;
				int _xda = i;
				if (i < 0) {
					_xda = -i;
					_x -= _xda;
				}

				p_activeGraphics.fillRect(_x, y >> 8, _xda, yas + (y & 0xFF) >> 8);
				y += ys;
			}
		}
	}

	public static void gfx_drawThickLineAA(int x1, int y1, int x2, int y2) {
		for (int i = 0; i <= 1; ++i) {
			for (int j = 0; j <= 1; ++j) {
				p_activeGraphics.drawLine(x1 + i, y1 + j, x2 + i, y2 + j);
			}
		}

	}

	public static void mrp_initTime() {
		p_starttime = (int) System.currentTimeMillis();
		smoothtime = 0;
		p_realtime = 0;
		p_lasttime = 0;
		mrg_resetTime();
	}

	public static void mrg_resetTime() {
		frameNum = 0;
		p_timebufferlen = 0;
		timedelta = 0;
		gametime = 0;
		gametimePaused = false;
		smoothtime = ((int) System.currentTimeMillis()) - p_starttime;
		for (int i = 0; i < 4; ++i) {
			p_timebuffer[i] = 0;
		}

		cursorBlink = true;
		p_lastCursorBlink = 0;
	}

	public static void mrp_doTime() {
		++frameNum;
		p_lasttime = smoothtime;
		p_realtime = ((int) System.currentTimeMillis()) - p_starttime;
		int i = p_realtime - p_lasttime;
		for (int j = 0; j < 3; ++j) {
			p_timebuffer[j] = p_timebuffer[(j + 1)];
		}

		p_timebuffer[3] = p_realtime;
		if (p_timebufferlen < 4) {
			++p_timebufferlen;
		}

		if (p_timebufferlen > 1) {
			p_mspf = ((p_realtime - p_timebuffer[(4 - p_timebufferlen)]) / (p_timebufferlen - 1));
		} else {
			p_mspf = 0;
		}

		timedelta = smoothtime;
		smoothtime += p_mspf;
		smoothtime += p_realtime - smoothtime >> 2;
		timedelta = (smoothtime - timedelta);
		if ((i < -1000) || (i > 1000)) {
			timedelta = 10;
		}

		if (timedelta < 0) {
			timedelta = 0;
		}

		if ((p_gameDisplay) && (!gametimePaused)) {
			gametime += timedelta;
		}

		if (smoothtime - p_lastCursorBlink > 300) {
			cursorBlink = (!cursorBlink);
			p_lastCursorBlink = smoothtime;
		}
	}

	public static void p_loadOptions() {
		p_options = mrg_loadData("ropt");
		if ((p_options == null) || (p_options.length != 15)) {
			p_options = new byte[15];
			for (int i = 0; i < 15; ++i) {
				p_options[i] = 0;
			}

			p_options[0] = 1;
		}

	}

	public static void mrg_saveOptions() {
		mrg_saveData("ropt", p_options);
	}

	public static void p_loadIndexTables() {
		try {
			data_openFile("i", 0);

			p_indexTable1 = new byte[115];

			data_readToByteArray(0, p_indexTable1.length, p_indexTable1);

			p_indexTable2 = new short[363];
			for (int i = 0; i < p_indexTable2.length; ++i) {
				p_indexTable2[i] = p_currentFile.readShort();
			}

			p_indexTable3 = new int[4];
			for (int i = 0; i < p_indexTable3.length; ++i) {
				p_indexTable3[i] = p_currentFile.readInt();
			}

			data_closeFile();
		} catch (IOException e) {
		}
	}

	public static void p_realPaint() {
		if (p_forcedPaint) {
			if (p_lb_fillScreen) {
				String s = p_allTexts[18];
				for (int i = 0; i < 1 + p_loadingBoxCounter % 3; ++i) {
					s = s + '.';
				}

				++p_loadingBoxCounter;
				int w = gfx_stringWidth(0, p_allTexts[18] + "...");
				w += (w >> 2);
				int h = hack_font_b1.getHeight();
				int ybegin = 149 - (h >> 1) - h;
				p_activeGraphics.setColor(0);
				p_activeGraphics.fillRect(120 - (w >> 1) - 1, ybegin + 2, w, h << 1);
				p_activeGraphics.setColor(5092068);
				p_activeGraphics.fillRect(120 - (w >> 1), ybegin, w, h << 1);
				p_activeGraphics.setColor(16777215);
				p_activeGraphics.drawRect(120 - (w >> 1), ybegin, w, h << 1);
				gfx_drawString(0, s, 120 - (gfx_stringWidth(0, p_allTexts[18] + "...") >> 1), 149, 36);

				p_lb_fillScreen = false;
			} else {
				game_forcedPaint();
			}

		} else if (p_textinputDisplay) {
			textinput_paint();
		} else if (!p_gameDisplay)
			menu_paint();
		else
			game_paint();
	}

	public static void mrg_loading(int type, int i) {
		if (!mainTextLoaded) {
			return;
		}

		mrp_doTime();
		game_loadingCallback(type, i);
		repaintAll = true;
	}

	public static void mrg_drawLoadingBox() {
		p_lb_fillScreen = true;
		mrg_forcePaintNow();
	}

	public void hideNotify() {
		if ((p_em_introMode) && (!p_em_confirming)) {
			p_mrgame.keyPressed(p_indexTable2[17] - 30);
		}

		repaintAll = true;
		if (p_gameDisplay) {
			mrg_requestIngameMenu();
		}

		p_paused = true;
	}

	public void showNotify() {
		mrg_resetKeys();
		repaintAll = true;
		repaintScreen = true;
		if ((p_em_introMode) && (!p_em_confirming)) {
			p_mrgame.keyPressed(p_indexTable2[17] - 30);
		}

		p_paused = false;
	}

	public static byte[] mrg_loadData(String recordName) {
		RecordStore recordStore = null;
		byte[] b = null;
		try {
			recordStore = RecordStore.openRecordStore(recordName, false);
			b = recordStore.getRecord(1);
		} catch (Exception e) {
		}
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		return b;
	}

	public static boolean mrg_saveData(String recordName, byte[] b) {
		RecordStore recordStore = null;
		boolean r = true;
		try {
			recordStore = RecordStore.openRecordStore(recordName, true);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(b, 0, b.length);

			byte[] data = bos.toByteArray();
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else
				recordStore.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
			r = false;
		}
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		return r;
	}

    public static void mrg_eraseData(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {}
    }

    /* Deletes every record store and exits. */
    public static void p_resetRecordStore() {
        String[] names = RecordStore.listRecordStores();
        // The list is null when there are no record stores.
        for (int i = 0; names != null && i < names.length; i++) {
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
            data_closeFile();
            DataInputStream stream = new DataInputStream(p_mrgame.getClass()
                    .getResourceAsStream("/" + name));
            for (; offset > 0L; offset -= stream.skip(offset)) {}
            p_currentFile = stream;
        } catch (Exception e) {}
    }

    public static void data_readFile(String name, int offset, int length, byte[] buffer) throws IOException {
        data_openFile(name, offset);
        data_readToByteArray(0, length, buffer);
        data_closeFile();
        mrg_loading(4, 0);
    }

    public static void data_readToByteArray(int offset, int length, byte[] buffer) throws IOException {
        int read;
        for (; length > 0; length -= read) {
            read = p_currentFile.read(buffer, offset, length);
            offset += read;
        }
    }

    public static void data_skip(long count) throws IOException {
        for (; count > 0L; count -= p_currentFile.skip(count)) {}
    }

    public static byte[] p_getFile_byte(int file, int offset, int length, byte[] buffer) {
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
        return text.substring(0, index) + param + text.substring(index + 2, text.length());
    }

    public static String txt_stringParam(String text, String[] params) {
        for (int i = 0; i < params.length; i++) {
            text = txt_stringParam(text, params[i], i + 1);
        }
        return text;
    }

    public static void mrg_resetKeys() {
        synchronized (p_keyBuffer) {
            p_keyCounter = 0;
        }
        for (int i = 0; i < 90; i++) {
            p_keys[i] = false;
        }
    }

    public void keyPressed(int keycode) {
        p_lastUserActionTime = (int) System.currentTimeMillis();
        synchronized (p_batterySaver) {
            p_batterySaver.notifyAll();
        }
        if (keycode + 30 >= 90 || keycode < -30) {
            return;
        }
        p_newKeyEvent = true;
        // When the buffer is nearly full, every pending event and every held key is dropped. Slot
        // 19 of p_keyBuffer is never written. The buffer is shared with the game thread, so it is
        // changed under its lock.
        synchronized (p_keyBuffer) {
            if (p_keyCounter >= 19) {
                mrg_resetKeys();
            }
            keycode += 30;
            p_keyBuffer[p_keyCounter] = keycode;
            p_keyTypeBuffer[p_keyCounter] = true;
            p_keyCounter++;
        }
    }

    public void keyReleased(int keycode) {
        if (keycode + 30 >= 90 || keycode < -30) {
            return;
        }
        p_newKeyEvent = true;
        synchronized (p_keyBuffer) {
            if (p_keyCounter >= 19) {
                mrg_resetKeys();
            }
            keycode += 30;
            p_keyBuffer[p_keyCounter] = keycode;
            p_keyTypeBuffer[p_keyCounter] = false;
            p_keyCounter++;
        }
    }

    /* Dispatches buffered key events to the active display. */
    public static void p_runKeyEvents() {
        for (int i = 0; ; i++) {
            // The last check and the reset are one step under the lock, so a key that comes in
            // between is not lost. The events are handled outside it, since a handler may run
            // the name entry's own loop.
            synchronized (p_keyBuffer) {
                if (i >= p_keyCounter) {
                    p_keyCounter = 0;
                    return;
                }
            }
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
        serviceRepaints();
    }

    public void paint(Graphics g) {
        p_fonts_activeFont = -1;
        if (!p_doPaint) {
            return;
        }
        p_doPaint = false;
        p_activeGraphics = g;
        p_realPaint();
        p_paintFinished = true;
    }

    public static void mrg_forcePaintNow() {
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

        txt_loadGroup(0);
        mainTextLoaded = true;

        gfx_loadGroup(0);
        p_mainGroupsLoaded = true;
    }

    public void run() {
        mainTextLoaded = false;

        hs_currentTable = -1;
        p_paintFinished = true;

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
            if ((!p_gameDisplay) & p_batterySaving) {
                if (p_lastUserActionTime + 10000 < ((int) System.currentTimeMillis())) {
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
        while (p_em_currentMenuScroll + p_em_maxLines <= p_em_currentMenuPointer) {
            p_em_currentMenuScroll++;
        }

            if (p_em_currentMenuType == 0) {
                int fontHeight = gfx_getFontHeight(1024);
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
        int command = p_indexTable2[283 + ((index<<2) + 1)];
        if (!p_em_confirming && command == 1) {
            p_em_confirming = true;
            p_em_confirmElement = index;
            p_em_confirmText = emi_getConfirmationText(index);
            if (p_em_confirmText == null) {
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
            p_options[command] = (byte) (1 - p_options[command]);
            mrg_saveOptions();
            if (command == 0 && p_options[0] != 0) {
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
                if (p_confirmationPage >= tb_numPages - 1) {
                    p_confirmationPage = tb_numPages - 1;
                }
            }
            return;
        }

        if (p_em_introMode) {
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
	
	public static void menu_keyReleased(int key) {
		if (p_em_currentMenuType==2 && !mrg_isKey(key, 9)) {
			emi_gameMenu_keyReleased(key, p_em_menuStack[p_em_stackPos]);
		}
		
	}
	
	public static void em_resetStack() {
		p_em_stackPos         =  -1;
	}
	
	
	public static void p_em_initCurrentMenu() {
		int i, topic, menu, menuType, parameter = 0;
		int firstEntry = -1;
		int currentMenu = p_em_menuStack[p_em_stackPos];
		
		menu = p_indexTable2[271 + (currentMenu)];
		menuType = p_indexTable2[210 + (menu)];
		topic    = p_indexTable2[210 + (menu) + 1];
		
		p_em_currentMenuType     = menuType;
		p_em_currentMenuTopic    = topic;
		p_em_currentMenuLength   = 0;
		p_em_currentMenuScroll   = 0;
		
		int menuHeight =  298 - gfx_getFontHeight(0) - 19 - gfx_getFontHeight(0) * 2;
		
		final int menuTextHeight = 		gfx_getFontHeight(1024);
		
		p_em_maxLines            =  menuHeight / menuTextHeight;


		if(menuType == 0) {
			// Entries of type 2 are hidden; the first entry of type 0 is remembered for the pointer
			for (i = 3; i < (p_indexTable2[210 + menu + 2] + 3); i++) {
				parameter	= p_indexTable2[210 + menu + i];
				if(parameter!= -1 && p_indexTable2[283 + (parameter<<2) + 2] != 2) {
					
					p_em_currentMenuElements[p_em_currentMenuLength] = parameter;
					
					if (firstEntry==-1 && p_indexTable2[283 + (parameter<<2) + 2] == 0) {
						firstEntry = p_em_currentMenuLength;
					}
					
					p_em_currentMenuLength++;
					
				}
			}
			
			if (p_indexTable2[283 + (p_em_currentMenuElements[p_em_currentMenuPointer]<<2) + 2] != 0) {
				if (firstEntry>-1) {
					p_em_currentMenuPointer = firstEntry;
				}
			}
		} else if (menuType == 1) {
			
			int textSourceType = p_indexTable2[210 + menu + 2];
			int textID = p_indexTable2[210 + menu + 3];
			String s = "";
			
			switch (textSourceType) {
				case 1:
					s = p_allTexts[textID];
					if (currentMenu == 3) {
						s += "\n\n" + p_allTexts[31];
					}
					break;
					
				case 2:
					if (textID<256) {
						s = hs_getHighscore_text(textID);
					}
					break;
			}
		
			p_tb_make(1024, s, 226, menuHeight, false);
			
			p_em_textboxCurrentLine = 0;
			
			p_em_currentMenuLength++;
		} else if (menuType == 2) {
			emi_gameMenu_init(currentMenu);
		}
		
		
	}
	
	public static void em_pushMenu(int menu) {
		if (p_em_stackPos>=0) {
			p_em_pointerStack[p_em_stackPos] = p_em_currentMenuPointer;
		}
		p_em_stackPos++;

		p_em_menuStack[p_em_stackPos] = menu;
		
		p_em_currentMenuPointer  = 0;
		
		
		p_em_initCurrentMenu();
		
	}
	
	public static void em_popMenu() {
		p_em_stackPos--;
		p_em_currentMenuPointer = p_em_pointerStack[p_em_stackPos];
		p_em_initCurrentMenu();
	}
	
	public static int em_getElementPosition(int menu, int elementID) {
		menu = p_indexTable2[271 + (menu)];
		int nElements = p_indexTable2[210 + menu + 2];
		int i;
		for (i=0; i<nElements; i++) {
			if (p_indexTable2[210 + menu + 3 + i] == elementID) {
				return i;
			}
		}
		return -1;
	}
	
	public static void em_insertElement(int menu, int elementID, int afterPosition) {
		int oldLength, pos;
		
		pos  = 	em_getElementPosition(menu, afterPosition);
		
		menu = p_indexTable2[271 + (menu)];
		
		oldLength = p_indexTable2[210 + menu + 2];
		for (int i=oldLength-1; i>pos; i--) {
			p_indexTable2[210 + menu + i + 3]
					= p_indexTable2[210 + menu + i + 3 - 1]; 
		}
		p_indexTable2[210 + menu + pos + 3] = (short) elementID;
	}
	
	public static void em_addElement(int menu, int elementID, int afterPosition) {
		int pos;
		
		pos = 	em_getElementPosition(menu, afterPosition) + 1;
		em_insertElement(menu, elementID, p_indexTable2[210 + p_indexTable2[271 + menu] + pos + 3]);
	}
	
	public static void em_replaceElement(int menu, int elementID, int atPosition) {
		int pos;
		pos 	= em_getElementPosition(menu, atPosition);
		menu = p_indexTable2[271 + (menu)];
		p_indexTable2[210 + menu + 3 + pos] = (short) elementID;
	}
	
	public static void em_removeElement(int menu, int position) {
		int  oldLength, pos;
		
		pos  = 	em_getElementPosition(menu, position);
		
		menu = p_indexTable2[271 + (menu)];
		
		oldLength = p_indexTable2[210 + menu + 2];
		for (int i=pos; i<oldLength-1; i++) {
			p_indexTable2[210 + menu + i + 3]
					= p_indexTable2[210 +  menu + i + 3 + 1];
		}
			p_indexTable2[210 + menu + 2 + oldLength] = -1;
	}
	
	public static int em_getSelectWidth(int font) {
		int entry = p_em_currentMenuElements[p_em_currentMenuPointer];
		entry = (entry<<2);
		int w = 0;
		
		short type;
		short value;
		short text;
		
		type      = p_indexTable2[283 +  entry];
		value     = p_indexTable2[283 +  entry + 1];
		text      = p_indexTable2[283 +  entry + 3];
		
		StringBuffer s = new StringBuffer();
		s.append(p_allTexts[text]);
		if (type == 4) {
			s.append(" : ");
			
			if (p_options[value]!=0) {
				s.append(p_allTexts[9]);
			} else {
				s.append(p_allTexts[10]);
			}
			
			w = gfx_stringWidth(font, s.toString());
		} else {
			w = gfx_stringWidth(font, s.toString());
		}
		
		s = null;
		
		return w;
	}
	
	public static void em_paintScrollArrows(boolean p_emi_upEnabled, boolean p_emi_downEnabled) {
		if (p_lb_fillScreen) {
			return;
		}
		final int heightOfTriangle = (299 - (298 - gfx_getFontHeight(1024))) >> 1;
		
		final int arrowY = 299 - heightOfTriangle;
		
		final int midArrow = 120;
		final int sizeOfTriangle = heightOfTriangle;
		
		p_activeGraphics.setColor(0);
		
		if (p_emi_upEnabled)
					gfx_fillTriangle(midArrow- sizeOfTriangle, arrowY-1, midArrow, arrowY-heightOfTriangle-1, midArrow+ sizeOfTriangle, arrowY - 1);
		if (p_emi_downEnabled)
					gfx_fillTriangle(midArrow- sizeOfTriangle, arrowY+1, midArrow, arrowY+heightOfTriangle+1, midArrow+ sizeOfTriangle, arrowY + 1);
	
		// white arrows over the black ones, one pixel right and up
		p_activeGraphics.setColor(0xffffff);
		
		if (p_emi_upEnabled)
					gfx_fillTriangle(midArrow- sizeOfTriangle + 1, arrowY-2, midArrow + 1, arrowY-heightOfTriangle - 2, midArrow+sizeOfTriangle + 1, arrowY - 2);
		if (p_emi_downEnabled)
					gfx_fillTriangle(midArrow- sizeOfTriangle + 1, arrowY, midArrow + 1, arrowY+heightOfTriangle, midArrow +sizeOfTriangle+1, arrowY);
	
	}
	
	public static void em_paintSoftkeys(int keyID_fire, int keyID_left) {
		if (p_lb_fillScreen) {
			return;
		}
		p_bgColor = 0;
		p_activeGraphics.setColor(0xffffff);
		if (keyID_left!=-1) {
			gfx_drawString(1024, p_allTexts[keyID_left],
					3, 298 - gfx_getFontHeight(1024),
					20);
		}
		if (keyID_fire!=-1) {
			gfx_drawString(1024, p_allTexts[keyID_fire],
					237, 298 - gfx_getFontHeight(1024),
					24);
		}
	}
	
	
	
	public static void em_drawTopic() {
		
		
		p_bgColor = 0;
		p_activeGraphics.setColor(0xffffff);
		gfx_drawString(1024,
				p_allTexts[p_em_currentMenuTopic],
				120,
				gfx_getFontHeight(0)/2,
				17);
	}
	
	public static void menu_paint() {
		int line;
		
		int rFire = -1;
		int lFire = -1;
		boolean scrollUp = false, scrollDown = false;
		
		gfx_setClip(0, 0, 240, 299);
		
		
		if (p_em_confirming) {
			
			emi_paintBackground();
			
			int textY = gfx_getFontHeight(0) * 2;
			p_bgColor = 0;
			
			p_activeGraphics.setColor(0xffffff);
			
			tb_draw(1024,
					7,
					textY,
					p_confirmationPage * tb_maxLines);
			
			boolean prevArrow = false, nextArrow = false;
			if (p_confirmationPage > 0) {
				prevArrow = true;
			}
			if (p_confirmationPage < tb_numPages - 1) {
				nextArrow = true;
			}
			
			em_paintScrollArrows(prevArrow, nextArrow);
			
			rFire = 1;
			lFire = 2;
			
			em_paintSoftkeys(rFire, lFire);
			
		} else if (p_em_introMode) {
			emi_introPaint();
			rFire = 25;
			lFire = -1;
			
			em_paintSoftkeys(rFire, lFire);
		} else {
			p_batterySaving = true;
			
			
			emi_paintBackground();
			
			int textY = gfx_getFontHeight(0) * 2;
			
			if (p_em_stackPos>0)  {
				lFire = 5;
			} else {
				if (p_inGame) {
					lFire = 8;
				} else {
					lFire = 7;
				}
			}
			
			switch (p_em_currentMenuType) {
				case 0:
					
					line = p_em_currentMenuScroll;
					
					int entry, type, value, opttext, text;
					int bgcolor;
					
					while(line < p_em_currentMenuLength && (line-p_em_currentMenuScroll) < p_em_maxLines) {
						entry     = (p_em_currentMenuElements[line]<<2);
						
						type      = p_indexTable2[283 +  entry];
						value     = p_indexTable2[283 +  entry + 1];
						opttext   = p_indexTable2[283 +  entry + 2];
						text      = p_indexTable2[283 +  entry + 3];
						
						bgcolor = 0xffffff;
						
						String s = p_allTexts[text];
						
						if (type == 4) {
							s += " : ";
							
							if (p_options[value]==1) {
								s += p_allTexts[9];
							} else {
								s += p_allTexts[10];
							}
						}
						
						if (opttext==1) {
							bgcolor = 0x666666;
						} else if (line==p_em_currentMenuPointer) {
							bgcolor = 0xffffff;
							if (type==4) {
								rFire = 6;
							} else if (type==5) {
								rFire = 9 + (p_options[value]!=0 ? 1 : 0);
							} else {
								rFire = 4;
							}
						}
						
						p_bgColor = 0;
						
						p_activeGraphics.setColor(bgcolor);
						
						gfx_drawString(1024, s, 120, textY, 17);
						
						textY += gfx_getFontHeight(1024);
						line++;
					}
					
					if (p_em_currentMenuScroll>0) {
						scrollUp = true;
					}
					if (p_em_currentMenuScroll<p_em_currentMenuLength-p_em_maxLines) {
						scrollDown = true;
					}
					em_paintScrollArrows(scrollUp, scrollDown);
					em_paintSoftkeys(rFire, lFire);
					
					break;
				case 1:
					p_activeGraphics.setColor(0xffffff);
					
					tb_draw(1024, 7, textY, p_em_textboxCurrentLine);
					
					if (p_em_textboxCurrentLine>0) {
						scrollUp = true;
					}
					if (p_em_textboxCurrentLine<tb_lScrollLine) {
						scrollDown = true;
					}
					
					em_paintScrollArrows(scrollUp, scrollDown);
					em_paintSoftkeys(rFire, lFire);
					
					break;
					
				case 2:
					emi_gameMenu_paint(p_em_menuStack[p_em_stackPos]);
					break;
					
			}
		}
		
	}

	public static int hs_queryPlace(int table, int pts) {
		
		int i;
		
		// load data
		if (hs_currentTable!=table || hs_data_int==null) {
			hs_load(table);
		}
		
		for (i=0; i<10; i++) {
			if (pts > hs_data_int[0+i]) {
				return i;
			}
		}
		
		return -1;
	}
	
	/** Returns -1 when no place was added. */
	public static int hs_addScore(int table, String name, int score, int extra, int sessionID, String text) {
		int placement, sci, scj;
		int oldplace = -1;
		
		// load data
		if (hs_currentTable!=table || hs_data_int==null) {
			hs_load(table);
		}
		
		// Find the place where the score fits into the table.
		placement = -1;
		for (sci = 0; sci < 10 && placement < 0; sci++) {
			// If the score is greater than the currently tested score,
			// it fits in here.
			if (score > hs_data_int[sci]) {
				if (sessionID==0) {
					// No session: move all lower scores down one place
					for (scj=10-2; scj>=sci; scj--) {
						hs_data_int   [0    + ((scj+1))] = hs_data_int   [0    + (scj)];
						hs_data_int   [10   + ((scj+1))] = hs_data_int   [10   + (scj)];
						hs_data_int   [20   + ((scj+1))] = hs_data_int   [20   + (scj)];
						hs_data_int   [30   + ((scj+1))] = hs_data_int   [30   + (scj)];
						hs_data_int   [40   + ((scj+1))] = hs_data_int   [40   + (scj)];
						hs_data_string[0    + ((scj+1))] = hs_data_string[0    + (scj)];
						hs_data_string[10   + ((scj+1))] = hs_data_string[10   + (scj)];
					}
				} else {
					// Look for an entry of the same session
					int samesessionplace = -1;
					for (scj=0; scj<10; scj++) {
						if (hs_data_int[40 + (scj)]==sessionID) {
							samesessionplace = scj;
						}
					}
					if (samesessionplace==-1) {
						for (scj=10-2; scj>=sci; scj--) {
							hs_data_int   [0    + ((scj+1))] = hs_data_int   [0    + (scj)];
							hs_data_int   [10   + ((scj+1))] = hs_data_int   [10   + (scj)];
							hs_data_int   [20   + ((scj+1))] = hs_data_int   [20   + (scj)];
							hs_data_int   [30   + ((scj+1))] = hs_data_int   [30   + (scj)];
							hs_data_int   [40   + ((scj+1))] = hs_data_int   [40   + (scj)];
							hs_data_string[0    + ((scj+1))] = hs_data_string[0    + (scj)];
							hs_data_string[10   + ((scj+1))] = hs_data_string[10   + (scj)];
						}
					} else {
						if (samesessionplace<sci) {
							// Same session already has a higher place. Do not save!
							break;
						} else if (samesessionplace>sci) {
							// Remove the lower entry of the same session by moving the entries above it down
							for (scj=samesessionplace-1; scj>=sci; scj--) {
								hs_data_int   [0    + ((scj+1))] = hs_data_int   [0    + (scj)];
								hs_data_int   [10   + ((scj+1))] = hs_data_int   [10   + (scj)];
								hs_data_int   [20   + ((scj+1))] = hs_data_int   [20   + (scj)];
								hs_data_int   [30   + ((scj+1))] = hs_data_int   [30   + (scj)];
								hs_data_int   [40   + ((scj+1))] = hs_data_int   [40   + (scj)];
								hs_data_string[0    + ((scj+1))] = hs_data_string[0    + (scj)];
								hs_data_string[10   + ((scj+1))] = hs_data_string[10   + (scj)];
							}
						} else {
							// Same place as the entry of the same session: it is overwritten.
						}
					}
				}
				
				
				hs_data_int   [0     + (sci)] = score;
				hs_data_int   [10    + (sci)] = sci;
				hs_data_int   [20    + (sci)] = extra;
				hs_data_int   [30    + (sci)] = (int)(System.currentTimeMillis()/1000);
				hs_data_int   [40    + (sci)] = sessionID;
				hs_data_string[0     + (sci)] = name;
				hs_data_string[10    + (sci)] = (text!=null?text:"");

				oldplace = sci;
				placement = sci;
				
			}
		}
		
		if (placement>=0) {
			// Calculate the shown places: equal scores that carry a session ID
			// share the same place.
			int realplace = 1; int lastplace = -1;
			for (scj=0; scj<10; scj++) {
				if (hs_data_int[0 + scj]==lastplace
								&& hs_data_int[40 + scj]!=
										0) {
					hs_data_int[10 + scj] = realplace;
				} else {
					realplace = scj + 1;
					hs_data_int[10 + scj] = realplace;
					lastplace = hs_data_int[0+scj];
				}
			}

			hs_save();
			
			return oldplace;
		} else {
			return -1;
		}
		
	}
	
	public static boolean hs_load(int table) {
		if (hs_data_int == null) {
			// initialize data:
			hs_data_int = new int[50];
			hs_data_string = new String[20];
		}
		
		hs_currentTable = table;
		
		byte[] hs_save_data;
		hs_save_data = mrg_loadData("420"+hs_currentTable);
		
		if (hs_save_data!=null) {
			// load data:
			try {
				p_bd_byteStream = new ByteArrayInputStream(hs_save_data);
				p_bd_dataStream = new DataInputStream(p_bd_byteStream);
				
				for (int scj=0; scj<hs_data_int.length; scj++) {
					hs_data_int[scj] = p_bd_dataStream.readInt();
				}
				
				for (int scj=0; scj<hs_data_string.length; scj++) {
					hs_data_string[scj] = p_bd_dataStream.readUTF();
				}
				
				p_bd_byteStream = null;
				p_bd_dataStream = null;
				hs_save_data    = null;
			} catch (Exception e) {}
			
			return true;
		} else {
			p_hs_reset(hs_currentTable);
			return false;
		}
		
	}
	
	public static boolean hs_save() {
		if (hs_currentTable < 0) {
			return false;
		}
		
		boolean saved = false;
		try {
			byte[] hs_temp_data;
			
			
			p_be_byteStream = new ByteArrayOutputStream();
			p_be_dataStream = new DataOutputStream(p_be_byteStream);
	
			for (int scj=0; scj<hs_data_int.length; scj++) {
				p_be_dataStream.writeInt(hs_data_int[scj]);
			}
			
			for (int scj=0; scj<hs_data_string.length; scj++) {
				p_be_dataStream.writeUTF(hs_data_string[scj]);
			}
			
			hs_temp_data = p_be_byteStream.toByteArray();
			
			p_be_byteStream = null;
			p_be_dataStream = null;
			
					
			saved = mrg_saveData("420"+hs_currentTable, hs_temp_data);
			hs_temp_data    = null;
	
		} catch (Exception e) {
			return false;
		}
		
		return saved;
	}
	
	public static void p_hs_resetAll () {
		int i;
		int table;
		// p_hs_reset changes hs_currentTable, so the number is restored after resetting tables 0
		// and 1. Table 1's data is left in memory, so it is unloaded and the next highscore call
		// reads its table from storage.
		table = hs_currentTable;
		for (i=0; i<2; i++) {
			p_hs_reset(i);
		}
		hs_currentTable = table;
		hs_unload();
	}

	public static void p_hs_reset (int table) {
		
		int i;
		
		if (hs_data_int == null) {
			// initialize data:
			hs_data_int = new int[50];
			hs_data_string = new String[20];
		}
		
		hs_currentTable = table;
		
		for (i=0; i<10; i++) {
			hs_data_int[10 + i] = i + 1;
			hs_data_int[0 + i] = game_hs_defaultscore(hs_currentTable, i);
			hs_data_int[20 + i] = game_hs_defaultextra(hs_currentTable, i);
			hs_data_string[0 + i] = game_hs_defaultname(hs_currentTable, i);
			hs_data_int[40 + i] = 0;
			hs_data_int[30   + i] = (int)(System.currentTimeMillis()/1000);
			hs_data_string[10 + i] = "";
		}
		
		hs_save();
		
	}
	
	public static void hs_unload() {
		int sci;
		if (hs_data_int != null) {
			for (sci=0; sci<20; sci++) {
				hs_data_string[sci] = null;
			}
			hs_data_int = null;
			hs_data_string = null;
		}
	}
	
	public static int hs_generateSessionID() {
		return (int)(System.currentTimeMillis()/1000);
	}
	
	/** Returns the table as text: per entry char 20, place, a space and name,
	 * then char 21 and score.
	 */
	public static String hs_getHighscore_text(int ID) {
		if (hs_currentTable != ID || hs_data_int == null) {
			hs_load(ID);
		}
				
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			sb.append((char) 20);
			sb.append(hs_data_int[10 + i]);
			sb.append(' ');
			sb.append(hs_data_string[0 + i]);
			sb.append((char) 21);
			sb.append(hs_data_int[0 + i]);
		}
		return sb.toString();
	}
	
	public static void p_tb_make(final int font, String textToPaint, int textWidth, int textHeight, boolean preferEmulatedOld) {
		p_tb2_make(-1, font, textToPaint, textWidth - 2, textHeight, preferEmulatedOld, true);
		tb_maxLines = textHeight / gfx_getFontHeight(font);
		if (tb_maxLines < 1) {
			tb_maxLines = 1;
		}
		tb_numLines = p_tb_realLineCount;
		tb_numPages = 1;
		
		// A new page starts where the lines no longer fit into the box height
		for (int i=1; i<p_tb_realLineCount; i++) {
			// Entry i is where line i - 1 ends. A new page begins with that line once its end
			// passes the box height; a line that ends on the box edge still fits.
			if (p_tb_lines[i] - p_tb_lines[p_tbCurrentLine] > p_tb_boxSizeHeight) {
				p_tbCurrentLine = (i - 1);
				tb_numPages++;
			}
		}
		
		tb_lScrollLine =  p_tb_lineCount - 1;
	}

	public static void p_tb2_make(int boxId, int font, String text, int width, int height, boolean saveBackup, boolean emulateOldPdaBehaviour) {
		p_tbCurrentLine = 0;
		p_tb_realLineCount = 0;      // reset line count
		int loadingTicks = (int) System.currentTimeMillis();
		int loadingHidden = 0;
		tb_loadFinished = false;

		if (saveBackup) {
			p_tbBackupId = boxId;
			p_tbBackupFont = font;
			p_tbBackupWidth = width;
			p_tbBackupHeight = height;
			p_tbBackupString = text;
			p_tbBackupEmulateOld = emulateOldPdaBehaviour;
		}

		p_tb_currenBoxId = boxId;
		p_tb_oldBehavior = emulateOldPdaBehaviour;
		p_tb_text = text;
		p_tb_boxSizeHeight = height;
		p_tb_stuffCount = 0;
		p_tb_lineCount = 0;
		p_tbMaxLineWidth = 0;

		int stuffCount = 0;
		int pos = 0;
		int itemX = 0;
		int lineY = 0;                 // y-position of the current line
		int fontHeight = gfx_getFontHeight(font);
		int spaceWidth = gfx_stringWidth(font, " ");
		int lineHeight = 0;            // line height in pixels of text and gfxs on the current line
		int align = emulateOldPdaBehaviour ? 2 : 0;   // aligns 0=left 1=right 2=center
		p_tb_lines[0] = 0;             // first line on index 0
		int lineCount = 1;
		int x = 0;
		int rightX = width;
		int imageCount = 0;
		int floatLeftX = x;            // line bounds beside a floating image
		int floatRightX = rightX;
		int floatBottom = -1;          // bottom of the floating image
		int firstImageToCenter = 0;
		int firstImageToAlign = 0;
		int wordWidth = 0;
		int firstStuffToCenter = 0;
		boolean alignChanged = false;
		int firstStuffToAlign = 0;
		int lineStartX = 0;
		int lineEndX = 0;
		int nextAlign = align;
		int length = text.length();

		while (pos < length) {
			// show the loading box every 250 millis
			if ((!p_inGame || !p_gameDisplay && p_inGame) && (int) (System.currentTimeMillis() - loadingTicks) > 250 && loadingHidden == 0) {
				mrg_drawLoadingBox();
				loadingTicks = (int) System.currentTimeMillis();
			}

			char c = text.charAt(pos);
			pos++;
			boolean newLine = false;
			boolean newParagraph = false;

			switch (c) {
				case '\n':            // enter
					if (lineY < floatBottom - lineHeight) {
						lineY = floatBottom - lineHeight;
					}
					floatBottom = -1;
					newLine = true;
					newParagraph = true;
					break;

				case '\u0013':        // font change
				case '\u0019':        // inline image
				case '\u001b':        // color change
				case '\u001c':        // floating image
				{
					int tagStart = pos - 1;
					int tagValue = 0;
					for (; text.charAt(pos) != ':'; pos++) {
						tagValue = tagValue * 10 + (text.charAt(pos) - 48);
					}
					pos++;
					if (c != '\u0019' && c != '\u001c') {
						if (c == '\u001b') {
							p_tb_stuff[stuffCount++] = (short) -(tagValue + 1 + 16383);
							break;
						}
						p_tb_stuff[stuffCount++] = (short) -(tagValue + 1);
						font = tbi_getFont(boxId, tagValue);
						spaceWidth = gfx_stringWidth(font, " ");
						fontHeight = gfx_getFontHeight(font);
						if (x == lineStartX) {
							lineHeight = fontHeight;
						}
						break;
					}
					int imageSize = tbi_getImageSize(boxId, tagValue);
					int imageWidth = imageSize >> 16 & 0xFFFF;
					int imageHeight = imageSize & 0xFFFF;
					if (c == '\u0019') {
						itemX = x;
						x += imageWidth;
						if (x > rightX && width >= imageWidth) {
							// does not fit, put it on the next line
							pos = tagStart;
							newLine = true;
							break;
						}
						p_tb_images[imageCount++] = (short) tagValue;
						p_tb_images[imageCount++] = (short) itemX;
						p_tb_images[imageCount++] = (short) lineY;
						p_tb_images[imageCount++] = (short) imageHeight;
						if (lineHeight < imageHeight) {
							lineHeight = imageHeight;
						}
						lineEndX = x;
						if (pos == length) {
							newLine = true;
						}
						break;
					}
					// floating image only at the beginning of a line
					if (x == 0) {
						switch (align) {
							case 0:
								itemX = 0;
								floatLeftX = imageWidth;
								x = floatLeftX;
								break;
							case 1:
								itemX = width - imageWidth;
								floatRightX = itemX;
								rightX = floatRightX;
								break;
							case 2:
								itemX = (width - imageWidth) / 2;
								lineHeight = imageHeight;
								newLine = true;
								newParagraph = true;
								for (int h = fontHeight; h < imageHeight; h += fontHeight) {
									p_tb_lines[lineCount] = (short) (lineY + h);
									lineCount++;
								}
								break;
							default:
								break;
						}
						lineStartX = x;
						floatBottom = lineY + imageHeight + 2;
						p_tb_images[imageCount++] = (short) tagValue;
						p_tb_images[imageCount++] = (short) itemX;
						p_tb_images[imageCount++] = (short) lineY;
						p_tb_images[imageCount++] = (short) imageHeight;
						firstImageToCenter = imageCount;
						firstImageToAlign = imageCount;
						break;
					}
					newLine = true;
					newParagraph = true;
					pos = tagStart;
					break;
				}

				case '\u0014':        // align left
				case '\u0015':        // align right
				case '\u0016':        // align center
					alignChanged = true;
					nextAlign = c - 20;
					if (emulateOldPdaBehaviour && align == 1 && nextAlign == 0 && x > lineStartX) {
						newLine = true;
					}
					if (align == 2 && nextAlign != 2 && x > lineStartX) {
						newLine = true;
					}
					break;

				case ' ':             // space
				case '\t':            // tab and the unused marker codes separate words like a space
				case '\u0017':
				case '\u0018':
				case '\u001a':
					if (x > lineStartX) {
						x += spaceWidth;
					}
					while (pos < length && text.charAt(pos) == ' ') {
						pos++;
					}
					break;

				default:
				{
					pos--;                                  // put marker on beginning of word
					int wordStart = pos;
					int lastBreak = -1;                     // last separator that still fits on the line
					int available = rightX - x;
					boolean wrapAfter = false;
					int fullWidth = floatRightX - floatLeftX;
					for (; pos <= length; pos++) {
						int ch = pos == length ? -1 : (int) text.charAt(pos);
						if (ch == 32 || ch == 10 || ch == 9 || ch >= 19 && ch <= 28 || ch == -1) {
							int partWidth = gfx_stringWidth(font, text.substring(wordStart, pos));
							if (partWidth > available) {
								if (lastBreak >= 0) {
									pos = lastBreak;
									if (ch == 32 && partWidth - wordWidth < fullWidth) {
										wrapAfter = true;
									}
									break;
								}
								if (available < fullWidth && partWidth < fullWidth) {
									pos = wordStart;
									newLine = true;
									break;
								}
								// word wider than a line: split it between characters
								pos = wordStart + 1;
								int splitWidth;
								int fitWidth = splitWidth = gfx_stringWidth(font, text.substring(wordStart, pos));
								while (splitWidth < available) {
									pos++;
									fitWidth = splitWidth;
									splitWidth = gfx_stringWidth(font, text.substring(wordStart, pos));
								}
								wordWidth = fitWidth;
								if (wordStart == --pos) {
									if (splitWidth < fullWidth) {
										newLine = true;
										break;
									}
									pos++;
									wordWidth = gfx_stringWidth(font, text.substring(wordStart, pos));
								}
								break;
							}
							lastBreak = pos;
							wordWidth = partWidth;
							if (ch != 32) {
								// drop trailing spaces
								while (text.charAt(pos - 1) == ' ') {
									pos--;
								}
								int trimmedWidth = 0;
								if (pos > wordStart) {
									trimmedWidth = gfx_stringWidth(font, text.substring(wordStart, pos));
								}
								wordWidth = trimmedWidth;
								break;
							}
						}
					}
					if (!newLine) {
						itemX = x;
						x += wordWidth;
						lineEndX = x;
						p_tb_stuff[stuffCount++] = (short) wordStart;
						p_tb_stuff[stuffCount++] = (short) (pos - wordStart);
						p_tb_stuff[stuffCount++] = (short) itemX;
						p_tb_stuff[stuffCount++] = (short) lineY;
						p_tb_stuff[stuffCount++] = (short) wordWidth;
						p_tb_stuff[stuffCount++] = (short) fontHeight;
						if (wrapAfter) {
							newLine = true;
						}
						if (lineHeight < fontHeight) {
							lineHeight = fontHeight;
						}
					}
					break;
				}
			}

			if (pos == length) {
				newLine = true;
			}

			// horizontal alignment of the finished part of the line
			if (alignChanged || newLine) {
				if (p_tbMaxLineWidth < x) {
					p_tbMaxLineWidth = x;
				}
				if (align != 0) {
					int shift = rightX - lineEndX;
					if (align == 2) {
						shift = (shift + 1) / 2;
					}
					while (firstStuffToAlign < stuffCount) {
						if (p_tb_stuff[firstStuffToAlign] >= 0) {
							p_tb_stuff[firstStuffToAlign + 2] += shift;
							firstStuffToAlign += 6;
							continue;
						}
						firstStuffToAlign++;
					}
					for (; firstImageToAlign < imageCount; firstImageToAlign += 4) {
						p_tb_images[firstImageToAlign + 1] += shift;
					}
					if (align == 1) {
						p_tbMaxLineWidth = rightX;
						x = lineStartX;
						rightX = x + shift;
					} else if (nextAlign == 1) {
						x = lineEndX;
					} else {
						x = lineStartX;
						rightX -= lineEndX;
					}
				} else {
					firstStuffToAlign = stuffCount;
					firstImageToAlign = imageCount;
				}
				lineStartX = x;
				alignChanged = false;
				align = nextAlign;
			}

			// vertical centering inside the line and moving to the next line
			if (newLine) {
				while (firstStuffToCenter < stuffCount) {
					if (p_tb_stuff[firstStuffToCenter] >= 0) {
						p_tb_stuff[firstStuffToCenter + 3] += (lineHeight - p_tb_stuff[firstStuffToCenter + 5]) / 2;
						firstStuffToCenter += 6;
						continue;
					}
					firstStuffToCenter++;
				}
				for (; firstImageToCenter < imageCount; firstImageToCenter += 4) {
					p_tb_images[firstImageToCenter + 2] += (lineHeight - p_tb_images[firstImageToCenter + 3]) / 2;
				}
				lineY += lineHeight;
				if (newParagraph) {
					lineY += 0;
				}
				lineHeight = fontHeight;
				if (lineY > floatBottom) {
					x = 0;
					rightX = width;
					floatLeftX = 0;
					floatRightX = width;
				} else {
					x = floatLeftX;
					rightX = floatRightX;
				}
				lineStartX = x;
				lineEndX = x;
				p_tb_lines[lineCount] = (short) lineY;
				lineCount++;
			}
		}

		// add lines below a floating image that is still open
		while (lineY <= floatBottom) {
			lineY += fontHeight;
			p_tb_lines[lineCount] = (short) lineY;
			lineCount++;
		}
		p_tb_stuffHeight = lineY;
		p_tb_stuffCount = stuffCount;
		p_tb_imageCount = imageCount;
		p_tb_realLineCount = lineCount;
		int linesPerPage = 0;
		if (p_tb_stuffHeight > 0) {
			linesPerPage = height / (p_tb_stuffHeight / p_tb_realLineCount);
		}
		p_tb_avgLinesPerPage = linesPerPage;
		// first line from which the rest of the text fits into the box
		while (lineCount > 1) {
			lineCount--;
			if (p_tb_lines[p_tb_realLineCount - 1] - p_tb_lines[lineCount - 1] > height) {
				lineCount++;
				break;
			}
		}
		p_tb_lineCount = lineCount;
		tb_loadFinished = true;
		p_lb_fillScreen = false;
	}

	public static void tb_draw(int font, int x, int y, int firstLine) {
		if (tb_loadFinished == false) {
			return;
		}
		int savedColor = p_activeGraphics.getColor();
		int backupFont = font;
		int index = 0;
		int scrollY = p_tb_lines[firstLine];
		while(index < p_tb_stuffCount)
		{
			if (p_tb_stuff[index] >= 0)
			{
				int itemY = p_tb_stuff[index+3]-scrollY;
				if(itemY>=0&&itemY<=p_tb_boxSizeHeight-p_tb_stuff[index+5])
				{
					int drawY = itemY+y;
					int drawX = x+p_tb_stuff[index+2];
					int start = p_tb_stuff[index];
					gfx_drawString(font, p_tb_text.substring(start,start+p_tb_stuff[index+1]), drawX, drawY, 20);
				}
				else if(itemY>=0)
				{
					break;
				}
				index += 6;
			}
			else
			{
				int tag = -p_tb_stuff[index]-1;
				if(tag < 16383)
				{
					if(tag==0)
					{
						font = backupFont;
					}
					else
					{
						font = tbi_getFont(p_tb_currenBoxId, tag);
					}
				}
				else
				{
					tag -= 16383;
					if(tag==0)
					{
						p_activeGraphics.setColor(savedColor);
					}
					else
					{
						p_activeGraphics.setColor(tbi_getFontColor(p_tb_currenBoxId, tag));
					}
				}
				index++;
			}
		}
		index = 0;
		while(index < p_tb_imageCount)
		{
			int itemY = p_tb_images[index+2]-scrollY;
			if(itemY>=-p_tb_images[index+3]&&itemY<p_tb_boxSizeHeight)
			{
				int drawX = x+p_tb_images[index+1];
				tbi_drawImage(p_tb_currenBoxId, p_tb_images[index], drawX, itemY+y);
			}
			else if(itemY>=0)
			{
				break;
			}
			index += 4;
		}
		p_activeGraphics.setColor(savedColor);
	}

	public static void p_tb_makeBordered(int font, String text, int bx, int by, int bw, int bh, int bpx, int bpy, int algn, boolean emulateOldPdaBehaviour) {
		p_tb_make(font, text, bw-(bpx<<1), bh-(bpy<<1), emulateOldPdaBehaviour);
		p_tbBorderX = bx+bpx;
		p_tbBorderY = by+bpy;
		p_tbBorderWidth = bw-(bpx<<1);
		p_tbBorderHeight = bh-(bpy<<1);
		p_tbTextX = p_tbBorderX;
		p_tbTextY = p_tbBorderY;
		int textHeight = p_tb_stuffHeight;
		if(textHeight<p_tbBorderHeight)
		{
			p_tbTextY += (p_tbBorderHeight>>1)-(textHeight>>1);
		}
		if(algn!=0)
		{
			if(tb_numPages==1)
			{
				int ySpace = bh-(bpy<<1)-textHeight;
				if((algn&4) != 0 && (algn&8) != 0)
				{
					p_tbBorderY += ySpace>>1;
					p_tbBorderHeight -= ySpace;
				}
				else if((algn&4) != 0)
				{
					p_tbTextY = p_tbBorderY+p_tbBorderHeight-textHeight;
					p_tbBorderY = p_tbTextY;
					p_tbBorderHeight = textHeight;
				}
				else if((algn&8) != 0)
				{
					p_tbTextY = p_tbBorderY;
					p_tbBorderHeight = textHeight;
				}
			}
			int xSpace = bw-(bpx<<1)-p_tbMaxLineWidth;
			if((algn&1) != 0 && (algn&2) != 0)
			{
				p_tbBorderX += xSpace>>1;
				p_tbBorderWidth -= xSpace;
			}
			else
			if((algn&1) != 0)
			{
				p_tbBorderX += xSpace>>1;
				p_tbBorderWidth -= xSpace>>1;
			}
			else if((algn&2) != 0)
			{
				p_tbBorderWidth -= xSpace>>1;
			}
		}
		p_tbBorderX -= bpx;
		p_tbBorderY -= bpy;
		p_tbBorderWidth += bpx<<1;
		p_tbBorderHeight += bpy<<1;
		p_tbCurrentLine = 0;
		p_tbFont = font;
	}

	public static boolean p_tb_changeLine(int i) {
		if(i==2)
		{
			p_tbCurrentLine++;
			if(p_tbCurrentLine>tb_lScrollLine)
			{
				p_tbCurrentLine = tb_lScrollLine;
				return false;
			}
			return true;
		}
		if(i==4)
		{
			p_tbCurrentLine--;
			if(p_tbCurrentLine < 0)
			{
				p_tbCurrentLine = 0;
				return false;
			}
			return true;
		}
		return true;
	}

	public static boolean p_tb_changePage(int i) {
		if (i == 1) {
			int line = p_tbCurrentLine;
			while (true) {
				line++;
				if (line < p_tb_realLineCount) {
					if (p_tb_lines[line]-p_tb_lines[p_tbCurrentLine] > p_tb_boxSizeHeight) {
						line--;
						if (p_tbCurrentLine != line) {
							p_tbCurrentLine = line;
						} else {
							p_tbCurrentLine++;
						}
						return true;
					} else {
						continue;
					}
				} else break;
			}
		}
		if (i == 3) {
			if (p_tbCurrentLine == 0) {
				return false;
			}
			int startLine = p_tbCurrentLine;
			while (true) {
				if (p_tbCurrentLine <= 0) {
					p_tbCurrentLine = 0;
					return true;
				}
				p_tbCurrentLine--;
				if (p_tb_lines[startLine]-p_tb_lines[p_tbCurrentLine] > p_tb_boxSizeHeight) {
					break;
				}
			}
			p_tbCurrentLine++;
			if (startLine == p_tbCurrentLine) {
				p_tbCurrentLine--;
			}
			return true;
		}
		return false;
	}

	public static void p_cal_setTime(int time) {
		p_cal_day = 718812+730-28-31;
		p_cal_day += time/86400;
		p_cal_secs = time%86400;
		p_cal_year = (4*p_cal_day+3)/1461;
		p_cal_day -= 1461*p_cal_year/4;
		p_cal_month = (5*p_cal_day+2)/153;
		p_cal_day += 1-(153*p_cal_month+2)/5;
		int yearCarry = p_cal_month/10;
		p_cal_month += 3-12*yearCarry;
		p_cal_year += yearCarry;
	}

	public static void p_cal_fmt(int digit, int val, int len) {
		String s = new StringBuffer().append(val).toString();
		// Zero-padded to len digits, e.g. 5 with len 2 gives 05.
		while (s.length() < len) {
			s = "0" + s;
		}
		p_cal_tmpstr = txt_stringParam(p_cal_tmpstr, s, digit);
	}

	public static String cal_format(String format) {
		p_cal_tmpstr = format;
		p_cal_fmt(1, p_cal_year, 4);
		p_cal_fmt(2, p_cal_month, 2);
		p_cal_fmt(3, p_cal_day, 2);
		p_cal_fmt(4, p_cal_secs/3600, 2);
		p_cal_fmt(5, (p_cal_secs/60)%60, 2);
		p_cal_fmt(6, p_cal_secs%60, 2);
		return p_cal_tmpstr;
	}

    public static String mrp_textinput(String caption, String default_text, int ok_label, int max_length) {
        boolean previousGameDisplay;

        p_textinputCaption = caption;
        p_textinputOkLabel = ok_label;
        p_textinputCharMap = p_getFile_byte(0, 0, 51, null);
        p_textinputCharMapIndex = p_getFile_byte(0, 51, 11, null);
        p_textinputMaxLength = max_length;

        if (default_text == null) {
            p_textinputString = "";
        } else {
            p_textinputString = default_text;
        }

        // init
        p_textinputCurChar = 0;
        p_textinputDisplay = true;
        p_textinputDone = false;

        p_textinputLastKey = -1;
        p_textinputLastKeyTime = smoothtime;

        previousGameDisplay = p_gameDisplay;
        p_gameDisplay = false;

        mrg_resetKeys();

        // force repaint
        repaintAll = repaintScreen = true;
        while (!p_textinputDone && (p_thread != null)) {
            while (p_paused) {

                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }

                if (p_thread == null) {
                    break;
                }
            }

            // process
            mrp_doTime();
            
            p_runKeyEvents();

            if (p_thread == null) {
                break;
            }

            // get repaint
            p_mrgame.p_repaintScreen();

            // wait paint end
            do {
                p_newKeyEvent = false;

                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            } while (!p_paintFinished || p_newKeyEvent);
            repaintScreen = false;
        }

        p_textinputCharMap = null;
        p_textinputCharMapIndex = null;

        // restore state
        p_textinputDisplay = false;
        p_gameDisplay = previousGameDisplay;

        return p_textinputString;
    }

    public static void textinput_keyReleased(int key) {
    }

    public static void textinput_keyPressed(int key) {
        int mykey;

        if (mrg_isKey(key, 25)) {
            p_textinputLastKey = -1;
        } else if ((mykey = mrg_keyNumerical(key)) != -1) {
            // same key pressed again quickly: cycle through the characters mapped to it
            if (p_textinputLastKey == mykey && (smoothtime - p_textinputLastKeyTime < 1000)) {
                if (++p_textinputCurChar == (p_textinputCharMapIndex[mykey + 1] - p_textinputCharMapIndex[mykey])) {
                    p_textinputCurChar = 0;
                }
                if (p_textinputString.length() > 0) {
                    p_textinputString = p_textinputString.substring(0, p_textinputString.length() - 1);
                }
                p_textinputString = p_textinputString + (char) p_textinputCharMap[p_textinputCharMapIndex[mykey] + p_textinputCurChar];

            } else if (p_textinputLastKey != mykey || (smoothtime - p_textinputLastKeyTime >= 1000)) {
                p_textinputCurChar = 0;
                if (p_textinputString.length() == p_textinputMaxLength) {
                    p_textinputString = p_textinputString.substring(0, p_textinputString.length() - 1);
                }
                p_textinputString = p_textinputString + (char) p_textinputCharMap[p_textinputCharMapIndex[mykey]
                        + p_textinputCurChar];
            }
            p_textinputLastKeyTime = smoothtime;
            p_textinputLastKey = mykey;
        } else if (mrg_isKey(key, 196625)) {
            p_textinputDone = true;
        } else if (mrg_isKey(key, 9)) {
            if (p_textinputString.length() > 0) {
                p_textinputString = p_textinputString.substring(0, p_textinputString.length() - 1);
                p_textinputCurChar = 0;
                cursorBlink = true;
            }
            p_textinputLastKeyTime = smoothtime;
            p_textinputLastKey = -1;
        }
    }

    public static void p_bmfont_init() {
    }

    public static int p_bmfont_characterIndex(int font, char character) {
        int i;
        for (i = 0; i < (p_indexTable1[84 + (font + 1 - 3)]
                 - p_indexTable1[84 + (font - 3)]); i++) {
            if (p_indexTable2[30
                     + (p_indexTable1[84 + (font - 3)] + i)] == character) {
                return i;
            }
        }

        return 0;
    }

    public static int p_bmfont_stringWidth(int font, String str) {
        int i;
        int totalWidth = 0;

        for (i = 0; i < str.length(); i++) {
            int character = p_bmfont_characterIndex(font, str.charAt(i));

            totalWidth += p_indexTable1[2 + (p_indexTable1[font - 3] + character)];
        }

        return totalWidth;
    }

    public static void p_bmfont_drawString(int font, String str, int x, int y) {
        int j;
        int newX = x;

        for (j = 0; j < str.length(); j++) {
            int character = p_bmfont_characterIndex(font, str.charAt(j));
            byte im = p_indexTable1[89 + (p_indexTable1[87 + (font - 3)] + character)];
            // image index is stored one-based, zero means no image
            if (im > 0) {
                gfx_drawImage(im - 1,
                        newX + p_indexTable1[30 + (p_indexTable1[28 + (font - 3)] + character)],
                        y + p_indexTable1[58 + (p_indexTable1[56 + (font - 3)] + character)], 20, 0);
            }
            newX += p_indexTable1[2 + (p_indexTable1[font - 3] + character)];
        }
    }

    public static int abs(int x) {
        if (x < 0) {
            return -x;
        }
        return x;
    }

    public static int rand() {
        if (rand_randomi == null) {
            rand_randomi = new Random();
        }

        return abs(rand_randomi.nextInt());
    }

    public static short[] allocSinCosTable(int type, boolean set_zero_start) {
        int i;
        int j = 30 - type;
        long p0;
        long p1;

        long t;
        short[] p_tct;
        int poff;

        poff = 0;
        if (set_zero_start) {
            poff = 128;
        }
        p_tct = new short[256 * 2];

        // fixed point start values, 30 fractional bits
        p1 = 1073741824L;
        p0 = 1073660973L;

        p_tct[poff] = (short) (p1 >> j);
        p_tct[poff + 1] = (short) (p0 >> j);

        // recurrence v[n] = 2 * cos(step) * v[n - 1] - v[n - 2]
        for (i = 2; i < 128; i++) {
            t = ((p0 * 2147321946L) >> 30) - p1;
            p_tct[(poff + i) & 511] = (short) (t >> j);
            p1 = p0;
            p0 = t;
        }
        for (i = 127; i >= 0; i--) {
            p_tct[(poff + (256 - i)) & 511] = (short) (-p_tct[(poff + i) & 511]);
        }
        for (i = 255; i > 0; i--) {
            p_tct[(poff + 256 + i) & 511] = (short) (-p_tct[(poff + i) & 511]);
        }
        return p_tct;
    }

    /*
     * Adds thousand separators to strings containing integers. txt_addThousandSeparator("1234567", " ");
     * returns 1 234 567
     */
    public static String txt_addThousandSeparator(String str, String sep) {
        StringBuffer result = new StringBuffer();
        int i, len;

        len = str.length();
        i = len % 3;
        
        result.append(str.substring(0, i));

        for (; i < len; i += 3) {
            if (i > 0) {
                result.append(sep);
            }
            result.append(str.substring(i, i + 3));
        }

        return result.toString();
    }

    /*
     * Adds thousand separators to an integer. txt_addThousandSeparator(1234567, " "); returns 1 234 567
     */
    public static String txt_addThousandSeparator(int n, String sep) {
        // The sign is put before the digits, so -123456 gives -123 456.
        return n < 0 ? "-" + txt_addThousandSeparator("" + -n, sep) : txt_addThousandSeparator("" + n, sep);
    }
    
    public static void textinput_paint() {
        int text_Y;

        drawBackground();
        text_Y = 115;
        drawTextBox(7, text_Y - gfx_getFontHeight(0), 225, 68 + (gfx_getFontHeight(0) * 2),
                false);
        p_activeGraphics.setColor(0xffffff);
        gfx_drawString(0, p_textinputCaption, 120, 145, 33);
        gfx_drawString(0, p_textinputString + '_', 120, 153, 17);

        em_paintSoftkeys(p_textinputOkLabel, 56);

    } // textinput_paint

    
    public static void game_loadingCallback(int index, int total) {

        if (loading_lastTime > smoothtime) {
            loading_lastTime = smoothtime - 1000;
        }
        if (smoothtime - loading_lastTime > 200) {
            mrg_forcePaintNow();
            loading_lastTime = smoothtime;
            loading_counter++;
            if (loading_counter >= 5) {
                loading_counter = 0;
            }
        }
    }
    
    public static void game_forcedPaint() {
        int sx;
        int i;
        p_activeGraphics.setColor(0x3ECCFF);
        p_activeGraphics.fillRect(0, 0, 240, 300 - 1);
        sx = 13 + 50;
        for (i = 0; i < 5; i++) {
            if (p_mainGroupsLoaded) {
                int offset = 1;
                if (i == loading_counter) {
                    offset = 2;
                }
                gfx_drawImage(offset, sx, 149, 6, 0);
            } else {
                if (i == loading_counter) {
                    p_activeGraphics.setColor(0xffff00);
                } else {
                    p_activeGraphics.setColor(0xcccccc);
                }
                p_activeGraphics.fillRect(sx, 141, 17, 17);
            }
            sx += 24;
        }
    }

    
    //menu functions
    public static void emi_init() {

        menu_currentHighscoreTable = 0;
        g_menuAnimationRefTime = 0;
        loadGameVariables();
        g_drawBackground = true;

        g_topicCenteredY = (gfx_getFontHeight(0) / 2) + gfx_getFontHeight(0) * 2;
        countBackgroundColorLineHeight();
    }
    
    public static void countBackgroundColorLineHeight() {
        g_backgroundColorLineHeight = 4;
        if (g_backgroundColorLineHeight < 0) {
            g_backgroundColorLineHeight = 1;
        }
    }

    public static void emi_gameAction(int action) {

        if (action == 1) {
            g_drawBackground = false;

            nullGameVariables();
            if (p_options[2] == 0) {
                g_gameMode = 4;
                p_options[2] = 1;
            } else {
                g_gameMode = 0;
            }
            p_em_gotoGame = true;
            p_indexTable2[285] = 0;
        }

        if (action == 15) {
            g_gameMode = 1;
            p_em_gotoGame = true;

        }

        if (action == 0) {
            g_gameMode = 0;
            p_em_gotoGame = true;
        }

        if (action == 14) {
            p_hs_resetAll();
            nullGameVariables();
            p_options[2] = 0;
            mrg_saveOptions();
        }

        if (action == 10) {
            g_drawBackground = true;
            p_em_gotoGame = true;
            game_exit();
            g_totalTokens += g_tokensUsedInShop;
            g_tokensUsedInShop = 0;
        }
    }

    public static void nullGameVariables() {
        g_totalProfit = 0;
        g_totalTokens = 0;
        g_tokensUsedInShop = 0;

        g_level = 0;

        g_totalLives = 3;

        g_shopInfoShowed = false;
        g_tutorialVisited = false;

        for (byte i = 0; i < g_merchandiseStars.length; i++) {
            g_merchandiseStars[i] = 0;
        }

        // Clears option bytes 3 to 14, the tutorial phases, so p_options needs at least 15 entries.
        for (short i = 3; i < 15; i++) {
            p_options[i] = 0;
        }

        mrg_saveOptions();

        saveGameVariables(0);

        p_indexTable2[285] = 2;

        p_indexTable2[288] = 0;
    }

    public static void loadGameVariables() {
        byte[] data;

        data = mrg_loadData("brg");
        g_level = 0;
        g_tokensUsedInShop = 0;

        if (data != null) {
            try {
                p_bd_byteStream = new ByteArrayInputStream(data);
                p_bd_dataStream = new DataInputStream(p_bd_byteStream);
                g_level = p_bd_dataStream.readByte();

                g_totalTokens = p_bd_dataStream.readShort();
                g_totalProfit = p_bd_dataStream.readInt();
                g_totalLives = p_bd_dataStream.readByte();
                g_merchandiseStars[0] = p_bd_dataStream.readByte();
                g_merchandiseStars[1] = p_bd_dataStream.readByte();
                g_merchandiseStars[2] = p_bd_dataStream.readByte();
                g_merchandiseStars[3] = p_bd_dataStream.readByte();
                g_shopInfoShowed = p_bd_dataStream.readBoolean();

                p_bd_byteStream = null;
                p_bd_dataStream = null;
            } catch (Exception e) {
            }

            data = null;
        }
        if( g_level > 0 && g_level < 25 )
        {
            p_indexTable2[285] = 0;
            p_indexTable2[288] = 1;
        }
        
    }

    public static void saveGameVariables(int level) {
        try {

            // create byte streams
            p_be_byteStream = new ByteArrayOutputStream();
            p_be_dataStream = new DataOutputStream(p_be_byteStream);
            p_be_dataStream.writeByte(level);

            p_be_dataStream.writeShort(g_totalTokens);
            p_be_dataStream.writeInt(g_totalProfit);
            p_be_dataStream.writeByte(g_totalLives);
            p_be_dataStream.writeByte(g_merchandiseStars[0]);
            p_be_dataStream.writeByte(g_merchandiseStars[1]);
            p_be_dataStream.writeByte(g_merchandiseStars[2]);
            p_be_dataStream.writeByte(g_merchandiseStars[3]);
            p_be_dataStream.writeBoolean(g_shopInfoShowed);

            byte[] data = p_be_byteStream.toByteArray();
            p_be_byteStream = null;
            p_be_dataStream = null;
            mrg_saveData("brg", data);
            data = null;
        } catch (Exception e) {
        }
        p_indexTable2[288] = 1;
    }

    public static void emi_introStart() {
        g_menuAnimationRefTime = 0;
        g_introText = -1;
    }

    public static void emi_introPaint() {

        p_activeGraphics.setColor(0xffffff);
        p_activeGraphics.fillRect(0, 0, 240, 299);

        p_activeGraphics.setColor(0);

        // each intro text is shown for two seconds
        if (g_menuAnimationRefTime < 2000) {
            if (g_introText != 26) {
                p_tb_makeBordered(0, p_allTexts[26], 3, 4, 233, 290,
                        0,
                        0, 15, true);
                g_introText = 26;
            }
            tb_draw(p_tbFont, p_tbTextX, p_tbTextY, p_tbCurrentLine);
        } else if (g_menuAnimationRefTime < 2000 * 2) {
            if (g_introText != 27) {
                p_tb_makeBordered(0, p_allTexts[27], 3, 4, 233, 290,
                        0, 0,
                        15, true);
                g_introText = 27;
            }
            tb_draw(p_tbFont, p_tbTextX, p_tbTextY, p_tbCurrentLine);
        } else if (g_menuAnimationRefTime < 2000 * 3) {
            if (g_introText != 28) {
                p_tb_makeBordered(0, p_allTexts[28], 3, 4, 233, 290,
                        0, 0,
                        15, true);
                g_introText = 28;
            }
            tb_draw(p_tbFont, p_tbTextX, p_tbTextY, p_tbCurrentLine);
        } else {
            p_mrgame.keyPressed((p_indexTable2[17] - 30));
        }

        g_menuAnimationRefTime += timedelta;
    }

    public static void emi_paintBackground() {
        boolean drawTopic = true;

        if ((p_em_confirming) || (p_em_menuStack[p_em_stackPos] != 0)) {
            drawTopic = false;
        }

        if ((!p_gameDisplay && p_inGame)
                || (p_em_currentMenuType != 0 && p_em_currentMenuType != 1
                && p_em_menuStack[p_em_stackPos] != 6)) {
            drawBackgroundColor();
        } else if (g_drawBackground) {
            drawMainMenuBackground();

            if ((p_em_menuStack[p_em_stackPos] == 8)
                    || (p_em_menuStack[p_em_stackPos] == 9)
                    || (p_em_menuStack[p_em_stackPos] == 10)
                    || (p_em_menuStack[p_em_stackPos] == 11)
                    || (p_em_menuStack[p_em_stackPos] == 3)) {

                drawTextBoxBorders(-12, gfx_getFontHeight(0) * 2 - 17, 264, 298 -
                        gfx_getFontHeight(0) - 19 - gfx_getFontHeight(0) * 2 + 34);
            }
        } else {
            p_activeGraphics.setColor(6075586);
            p_activeGraphics.fillRect(0, 0, 240, 299);
        }

        if (p_em_cursorY > 0) {
            p_activeGraphics.setColor(16742912);
            p_activeGraphics.fillRect(0, p_em_cursorY, 240, p_em_cursorY + gfx_getFontHeight(1024) - p_em_cursorY - 1);

            p_activeGraphics.setColor(0x000000);
            gfx_drawHLine(0, p_em_cursorY - 1, 240);
            gfx_drawHLine(0, p_em_cursorY + gfx_getFontHeight(1024) - 1, 240);

            p_activeGraphics.setColor(16777097);
            gfx_drawHLine(0, p_em_cursorY - 2, 240);
            gfx_drawHLine(0, p_em_cursorY + gfx_getFontHeight(1024), 240);
        }

        if (!p_em_confirming && p_em_menuStack[p_em_stackPos] != 0 && p_em_menuStack[p_em_stackPos] != 6) {
            p_activeGraphics.setColor(0xffffff);
            if (drawTopic) {
                gfx_drawString(1024, p_allTexts[p_em_currentMenuTopic], 120, gfx_getFontHeight(0) / 2, 17);
            } else {
                gfx_drawString(1024, p_allTexts[p_em_currentMenuTopic], 120, gfx_getFontHeight(0) / 2, 17);
            }
        }
    }

    public static void drawMainMenuBackground() {
        p_activeGraphics.setColor(0x3ECCFF);
        p_activeGraphics.fillRect(0, 0, 240, 299);
    }

    // draws horizontal bands from the screen middle outwards, darkening the color with distance
    public static void drawBackgroundColor() {
        int color = 6075586;
        p_activeGraphics.setColor(color);
        int red = (color & 0xff0000) >> 16;
        int green = (color & 0xff00) >> 8;
        int blue = color & 0xff;
        int redStep = (red << 12) / 299;
        int greenStep = (green << 12) / 299;
        int blueStep = (blue << 12) / 299;
        for (int offset = 0; offset < 149 + g_backgroundColorLineHeight; offset += g_backgroundColorLineHeight) {
            p_activeGraphics.fillRect(0, 149 - offset, 240, g_backgroundColorLineHeight);
            p_activeGraphics.fillRect(0, 149 + offset, 240, g_backgroundColorLineHeight);
            int newRed = 0;
            int newGreen = 0;
            int newBlue = 0;
            if (red != 0) {
                newRed = red - (redStep * offset >> 12);
                if (newRed < 0) {
                    red = 0;
                }
            }
            if (green != 0) {
                newGreen = green - (greenStep * offset >> 12);
                if (newGreen < 0) {
                    green = 0;
                }
            }
            if (blue != 0) {
                newBlue = blue - (blueStep * offset >> 12);
                if (newBlue < 0) {
                    blue = 0;
                }
            }
            p_activeGraphics.setColor((newRed << 16) + (newGreen << 8) + newBlue);
        }
    }

    public static void emi_gameMenu_init(int id) {
        if (id == 6) {
            generateHighscores();
        }
    }

    public static void emi_gameMenu_paint(int id) {
        boolean showUp, showDown;
        if (id == 6) {
            p_activeGraphics.setColor(0xffffff);
            gfx_drawString(1024, p_allTexts[20 + menu_currentHighscoreTable], 240 / 2, gfx_getFontHeight(0) / 2,
                    17);
            if (cursorBlink) {
                if (menu_currentHighscoreTable == 0) {
                    gfx_drawImage(0, 233,
                            gfx_getFontHeight(0) / 2 + gfx_getFontHeight(0) / 2, 10, 3);
                } else {
                    gfx_drawImage(0, 7, gfx_getFontHeight(0) / 2
                            + gfx_getFontHeight(0) / 2, 6, 1);
                }
            }

            p_activeGraphics.setColor(0xffffff);
            tb_draw(p_tbFont, p_tbTextX, p_tbTextY, p_tbCurrentLine);

            showUp = false;
            if (p_tbCurrentLine > 0) {
                showUp = true;

            }

            showDown = false;
            if (p_tbCurrentLine < p_tb_lineCount - 1) {
                showDown = true;
            }

            em_paintScrollArrows(showUp, showDown);
            em_paintSoftkeys(-1, 5);
        }

    } //emi_gameMenu_paint

	
	public static void emi_gameMenu_keyPressed( int keycode, int id ) {
		if ( id == 6 ) {
			//
			// switch between the two highscore tables
			if ( mrg_isKey( keycode, 131078 ) ) {
				if ( menu_currentHighscoreTable == 0 ) {
					menu_currentHighscoreTable = 1;
					generateHighscores();
				}
			} else if ( mrg_isKey( keycode, 131076 ) && menu_currentHighscoreTable == 1 ) {
				menu_currentHighscoreTable = 0;
				generateHighscores();
			}
			if ( mrg_isKey( keycode, 131072 ) ) {
				p_tb_changePage( 3 );
			}
			if ( mrg_isKey( keycode, 131074 ) ) {
				p_tb_changePage( 1 );
			}
			if ( mrg_isKey( keycode, 9 ) || mrg_isKey( keycode, 131083 ) ) {
				em_popMenu();
			}
		}
	}
	
	
	public static void emi_gameMenu_keyReleased( int keycode, int id ) {
	}
	
	
	public static String emi_getConfirmationText( int index ) {
		
		switch ( index ) {
			case 1:
				return p_allTexts[ 39 ];
			case 14:
				return p_allTexts[ 38 ];
			default:
				return null;
		}
	}
	
	
	public static void customization_gameUnlocked() {
		//
		// unlock everything
		p_indexTable2[ 345 ] = 0;
		p_indexTable2[ 346 ] = 40;
	}

	
	public static void game_preinit() {
		g_sinTbl = allocSinCosTable( 14, true );
		loading_lastTime = smoothtime;
		loading_counter = 0;
		
		g_merchandiseStars = new byte[ 4 ];
		g_merchandiseStarsAdded = new byte[ 4 ];
		
		g_selectKeyCode = 9;
		g_menuKeyCode = 8;
	}
	
	
	public static void game_free() {
		g_sinTbl = null;
		g_merchandiseStars = null;
		g_merchandiseStarsAdded = null;
	}
	
	
	public static void game_start() {
		p_indexTable2[ 313 ] = 2;
		p_indexTable2[ 341 ] = 2;

		
		
		g_selectedTreatIndex = 0;
		g_cursorArea = 0;
		g_soundPause = false;
	
		txt_loadGroup( 3 );
		gfx_loadGroup( 1 );

		//
		// load level money info
		g_levelMoneyData = p_getFile_short( 0, 126, 50, null );
		//
		// initialize ingredient array
		g_ingredientArray = new byte[ 8 * 8 ];
		g_ingredientPropertiesArray = new byte[ g_ingredientArray.length ];
		g_ingredientRefTimesArray = new short[ g_ingredientArray.length ];
		g_upcomingIngredientRow = new byte[ 8 ];
		g_ingredientTextsArray = new byte[ g_ingredientArray.length ];
		g_textBoxStack = new byte[ 3 ];
		//
		// customer arrays
		g_customerProperties = new int[ 10 ];
		g_customerNeededIngredients = new int[ 14 ];
		g_tutorialPhaseStack = new short[ 3 ];
		
		for ( byte i = 0 ; i < g_textBoxStack.length ; i++ ) {
			g_textBoxStack[ i ] = -1;
		}

		
		g_shopPrices = p_getFile_short( 0, 248, 48, null );
		
		//
		// initialize HUD bar colors
		g_hudBarColors = p_getFile_int( 0, 296, 84, null );
	
		//
		// initialize burger composition table
		g_burgerArray = p_getFile_byte( 0, 176, 56, null );
		g_burgerPrices = p_getFile_short( 0, 232, 16, null );

		g_gridBlockSize = 18;
		
		//
		// calculate view areas on the canvas
		countGameViewArea();
		
		g_speechBubbleHeight = ( ( short )( gfx_getFontHeight( 0 ) > 8 ? 8 + gfx_getFontHeight( 0 ) + 4 : 21 ) );
		
		//
		// initialize other stuff
		g_swappingBack = false;
		
		g_customerMaxWaitTime = 60 * 1000;
		g_newCustomerArrivalTime = 1500 / 4;
		//
		// calculate maximum ingredients in burger
		g_maxIngredientsInBurger = 0;
		for ( byte i = 0 ; i < 7 ; i++ ) {
			g_maxIngredientsInBurger += g_burgerArray[ g_burgerArray.length - 1 - i ];
		}
		//
		// burger needed ingredients
		g_customerBurgerIngredients = new byte[ g_maxIngredientsInBurger * 2 ];
		//
		// initialize music
		g_currentMusic = -1;
		//
		// initialize fading
		g_fadeAnimationRefTime = -1;
		
		g_exitGame = false;
		repaintAll = true;

		if ( g_gameMode == 0 ) {
			if ( g_level > 0 ) {
				showShop();
			} else {
				startLevel( ( byte )0, ( byte )0 );
			}
		} else if ( g_gameMode == 1 ) {
			startLevel( ( byte )0, ( byte )1 );
		} else if ( g_gameMode == 4 ) {
			g_allowTutorialLevelMovement = false;
			startLevel( ( byte )0, ( byte )4 );
		}
	}

	
	public static void game_unload() {
		p_indexTable2[ 313 ] = 0;
		p_indexTable2[ 341 ] = 0;

		
		g_wallDetailY = null;
		g_levelMoneyData = null;
		txt_unloadGroup( 3 );
		gfx_unloadGroup( 1 );
		g_ingredientArray = null;
		g_ingredientPropertiesArray = null;
		g_ingredientRefTimesArray = null;
		g_ingredientTextsArray = null;
		g_upcomingIngredientRow = null;
		g_customerProperties = null;
		g_customerNeededIngredients = null;
		g_textBoxStack = null;
		g_tutorialPhaseStack = null;
		g_customerBurgerIngredients = null;
		g_burgerArray = null;
		g_burgerPrices = null;
		g_shopPrices = null;
		g_hudBarColors = null;

		if ( g_gameMode == 1 || g_gameState == 6 || g_gameState == 5 ) {
			em_setSpecialStartMenu( 6 );
		}
		
		g_drawBackground = true;
	}
	
	
	public static void game_exit() {
		g_exitGame = true;
	}
	
	
	public static void startLevel( byte levelNumber, byte gameMode ) {
		g_gameMode = gameMode;
		g_gameState = -1;

		g_currentLevelMoney = 0;
		g_moneyAddingGoal = 0;
		g_moneyAddingLevel = 0;
		g_moneyAddingRefTime = 0;
		
		g_levelTime = 0;
		g_tutorialTimer = 0;
		g_tutorialPointerToRight = false;
		g_gameCompletedScreenTextFPY = 1224704;
		
		g_cursorArea = 0;
		g_firstCustomerArrived = false;

		for ( byte i = 0 ; i < g_tutorialPhaseStack.length ; i++ ) {
			g_tutorialPhaseStack[ i ] = -1;
		}
		g_tutorialTimer = 0;

		if ( g_gameMode == 0 ) {
			g_level = levelNumber;
			
			//
			// level money goal
			g_levelMoneyGoal = g_levelMoneyData[ g_level ];
			g_levelMoneyExpert = ( short )( g_levelMoneyGoal << 1 );
			
			// time limit grows from 90 seconds at the first level up to 180 seconds from level 8 on
			if ( g_level < 8 ) {
				 g_levelTimeLimit = 180000 - 11250 * ( 8 - g_level );
			} else {
				g_levelTimeLimit = 180 * 1000;
			}
			
			g_lollipopAmount = g_merchandiseStars[ 1 ];
			// each merchandise star lowers the matches needed for fries and cola
			g_matchAmountFries = ( short )( 90 - ( g_merchandiseStars[ 3 ] * 5 ) );
			g_matchAmountCola = ( short )( 60 - ( g_merchandiseStars[ 2 ] * 5 ) );

			//
			// burger amount
			g_levelBurgerAmount = ( byte )( 2 + g_merchandiseStars[ 0 ] );
			if ( g_levelBurgerAmount < 3 ) {
				g_levelBurgerAmount = 3;
			}

			//
			// needed ingredient amount
			g_levelIngredientAmount = ( byte )( 4 + ( g_level / 5 ) );
			if ( g_levelIngredientAmount < 7 ) {
				for ( byte burgerID = ( byte )( g_levelBurgerAmount - 1 ) ; burgerID > 0 ; burgerID-- ) {
					for ( byte ingredientID = 0 ; ingredientID < 7 ; ingredientID++ ) {
						if ( g_burgerArray[ ( burgerID * 7 ) + ingredientID ] > 0 ) {
							if ( g_levelIngredientAmount < ( ingredientID + 1 ) ) {
								g_levelIngredientAmount = ( byte )( ingredientID + 1 );
							}
						}
					}
				}
			} else {
				g_levelIngredientAmount = 7;
			}
			
			g_useFries = false;
			g_useCola = false;
			
			if ( g_level >= 1 ) {
				g_lollipopAmount++;			
			}
			if ( g_level >= 2 ) {
				g_useCola = true;
			}
			if ( g_level >= 3 ) {
				g_useFries = true;
			}
			
		} else if ( g_gameMode == 1 ) {
			hs_load( 0 );//ARCADE MODE GOAL AND EXPERT GOAL
			
			//
			// money goal
			g_levelMoneyGoal = ( short )hs_data_int[ 9 ];
			g_levelMoneyExpert = ( short )hs_data_int[ 0 ];
			
			hs_unload();
			
			g_levelTimeLimit = 180 * 1000;
			
			g_useFries = true;
			g_useCola = true;
			
			g_lollipopAmount = 7;
			g_matchAmountFries = 60;
			g_matchAmountCola = 30;
			
			//
			// burger amount
			g_levelBurgerAmount = 6;
			
			//
			// ingredient amount
			g_levelIngredientAmount = 4;
			for ( byte burgerID = ( byte )( g_levelBurgerAmount - 1 ) ; burgerID > 0 ; burgerID-- ) {
				for ( byte ingredientID = 0 ; ingredientID < 7 ; ingredientID++ ) {
					if ( g_burgerArray[ ( burgerID * 7 ) + ingredientID ] > 0 ) {
						if ( g_levelIngredientAmount < ( ingredientID + 1 ) ) {
							g_levelIngredientAmount = ( byte )( ingredientID + 1 );
						}
					}
				}
			}
		} else if ( g_gameMode == 4 ) {
			g_levelMoneyGoal = 0;
			g_levelMoneyExpert = 0;
			g_levelTimeLimit = 0;
			g_useFries = false;
			g_useCola = false;
			g_lollipopAmount = 0;
			g_matchAmountFries = 0;
			g_matchAmountCola = 0;
			
			g_levelBurgerAmount = 1;
			g_levelIngredientAmount = 3;
		}
		
		//
		// initialize ingredients
		for ( byte i = 0 ; i < g_ingredientArray.length ; i++ ) {
			g_ingredientArray[ i ] = -1;
			g_ingredientPropertiesArray[ i ] = 0;
			g_ingredientRefTimesArray[ i ] = -1;
			g_ingredientTextsArray[ i ] = -1;
			
			
			
			if ( i < 8 ) {
				g_upcomingIngredientRow[ i ] = -1;
			}
		}
		//
		// reset customer properties
		for ( byte i = 0 ; i < g_customerProperties.length ; i++ ) {
			g_customerProperties[ i ] = -1;
		}
		//
		// reset needed ingredient property
		for ( byte i = 0 ; i < g_customerNeededIngredients.length ; i++ ) {
			g_customerNeededIngredients[ i ] = -1;
		}
		//
		// reset textbox stack
		for ( byte i = 0 ; i < g_textBoxStack.length ; i++ ) {
			g_textBoxStack[ i ] = -1;
		}
		//
		// reset customer burger ingredients
		for ( byte i = 0 ; i < g_customerBurgerIngredients.length ; i++ ) {
			g_customerBurgerIngredients[ i ] = -1;
		}
		//
		// shuffle until the board has a possible move
		while ( findPossibleMove( false ) == 0 ) {
			shuffleIngredients();
		}

		g_textboxState = 0;
		//
		// reset variables
		g_showDailyGoalTextTime = -1;
		//
		// level information
		g_burgersServed = 0;
		g_drinksServed = 0;
		g_friesServed = 0;
		g_tokensEarned = 0;
		g_matchCounterCola = 0;
		g_matchCounterFries = 0;
		g_matchCounterMilkShake = 0;
		g_treatReadyFrame = 0;
		g_treatReadyRefTime = 0;		
		g_milkShakeMovementRefTime = -1;
		g_matchCombo = false;
		g_castNewIngredientsForceMatch = false;
		g_ingrColumnDropping = false;
		g_needIngredientCheck = false;
		g_moveHelpDirection = 0;
		g_noMatches = false;
		g_ingrSwapRefTime = 0;
		g_ingrDropRefTime = 0;
		g_ingrDropY = 0;
		g_selectedIngredientX = 0;
		g_selectedIngredientY = 0;
		g_selectedIngredientIndex = -1;
		g_cursorX = 0;
		g_cursorY = 0;
		g_ingrSwapDirection = 0;
		g_firstCustomer = 0;
		g_rightCustomerWaitLevelPercentage = 0;
		g_leftCustomerWaitLevelPercentage = 0;
		g_reduceRightWaitLevel = -1;
		g_reduceLeftWaitLevel = -1;
		g_rightBurgerPrice = 0;
		g_leftBurgerPrice = 0;
		g_rightCustomerPaymentFlyingRefTime = 0;
		g_leftCustomerPaymentFlyingRefTime = 0;
		g_infoTimer = 0;
		//
		// normal playing
		g_gameState = 0;
	}
	
		
	public static void game_keyPressed( int keyCode ) {
		if ( g_gameMode == 3 ) {
			return;
		}
		if ( g_gameMode == 2 ) {
			shopKeyPressed( keyCode );
			return;
		}
		if ( g_gameState == 6 ) {
			if ( mrg_isKey( keyCode, 8 ) ) {
				menu_currentHighscoreTable = 1;
				addHighscore( g_totalProfit );
				nullGameVariables();
				game_exit();
			}
			return;
		}
		
		int setToken = -1, makeMilkShake = -1, useLollipop = 0, useFries = 0, useCola = 0;

		if ( g_textboxState == 1 ) {
			if ( mrg_isKey( keyCode, 196616 ) ) {
				textboxKeyPressed();
			}
			if ( mrg_isKey( keyCode, 131072 ) ) {
				p_tb_changePage( 3 );
			}
			if ( mrg_isKey( keyCode, 131074 ) ) {
				p_tb_changePage( 1 );
			}
		} else {
			
			if ( mrg_isKey( keyCode, g_selectKeyCode ) ) {
				if ( g_cursorArea == 0 ) {
					goToTheTreatSection();
				} else {
					g_cursorArea = 0;
				}
			}
			if ( mrg_isKey( keyCode, g_menuKeyCode ) ) {
				mrg_requestIngameMenu();
				g_soundPause = true;
				return;
			}			
			
			if ( mrg_isKey( keyCode, 131072 ) ) {
				moveCursor( 0, -1 );
			} else if ( mrg_isKey( keyCode, 131074 ) ) {
				moveCursor( 0, 1 );
			} else if ( mrg_isKey( keyCode, 131076 ) ) {
				moveCursor( -1, 0 );
			} else if ( mrg_isKey( keyCode, 131078 ) ) {
				moveCursor( 1, 0 );
			}
			if ( mrg_isKey( keyCode, 131083 ) ) {
				if ( ( ( g_gameMode != 4 ) || g_allowTutorialLevelMovement ) && g_gameState != 3 && g_firstCustomerArrived ) {
					if ( g_cursorArea == 0 ) {
						if ( g_ingrSwapDirection == 0 && !g_ingrColumnDropping ) {
							if ( g_selectedIngredientIndex == -1 ) {
								g_selectedIngredientIndex = ( ( g_cursorY * 8 ) + g_cursorX );
							} else {
								g_selectedIngredientIndex = -1;
							}
						}

						int selectionIndex = ( ( g_cursorY * 8 ) + g_cursorX );
						
						if ( getIngredientProperty( selectionIndex, 2 ) ) {
							// token
							setToken = selectionIndex;
						} else if ( getIngredientProperty( selectionIndex, 4 ) ) {
							// milk shake
							if ( g_milkShakeMovementRefTime == -1 && 
									g_gameState != 3 &&
									( ( g_customerProperties[ 0 ] > -1 ) || ( g_customerProperties[ 5 ] > -1 ) ) ) {
								makeMilkShake = selectionIndex;
							}
						}
					} else if ( g_cursorArea == 1 ) {
						if ( g_selectedTreatIndex == 0 ) {
							useLollipop = 1;
						} else if ( g_selectedTreatIndex == 1 ){
							useFries = 1;
						} else if ( g_selectedTreatIndex == 2 ){
							useCola = 1;
						}
					}
				}
			}
		}

		if ( setToken > -1 ) {
			g_tokensEarned++;
			g_ingredientArray[ setToken ] = -1;
			setIngredientProperty( setToken, 3, 1 );
			g_moveHelpDirection = 0;
			setIngredientProperty( -1, 1, 0 );
			g_selectedIngredientIndex = -1;
		} else if ( makeMilkShake > -1 ) {
			g_ingredientArray[ makeMilkShake ] = -1;
			setIngredientProperty( makeMilkShake, 5, 1 );
			g_milkShakeMovementRefTime = 0;
			g_ingrColumnDropping = true;
			if ( g_customerProperties[ 2 ] > g_customerProperties[ 7 ] ) {
				g_reduceRightWaitLevel = 0;
			} else {
				g_reduceLeftWaitLevel = 0;
			}
			g_moveHelpDirection = 0;				
			setIngredientProperty( -1, 1, 0 );
			g_selectedIngredientIndex = -1;
		}

		if ( useLollipop != 0 ) {
			if ( g_lollipopAmount > 0 ) {
				g_lollipopAmount--;
				if ( g_customerProperties[ 2 ] > g_customerProperties[ 7 ] ) {
					g_reduceRightWaitLevel = g_rightCustomerWaitLevelPercentage - 50;
					if ( g_reduceRightWaitLevel < 0 ) {
						g_reduceRightWaitLevel = 0;
					}
				} else {
					g_reduceLeftWaitLevel = g_leftCustomerWaitLevelPercentage - 50;
					if ( g_reduceLeftWaitLevel < 0 ) {
						g_reduceLeftWaitLevel = 0;
					}
				}
			}
		}
		
		if ( useFries != 0 ) {
			int customerStep = g_firstCustomer * 5;
			for ( byte i = 0 ; i < 2 ; i++ ) {
				if ( g_customerProperties[ 4 + customerStep ] != 3 ) {
					if ( g_customerProperties[ customerStep ] != -1 ) {
						// customer is present
						if ( g_customerProperties[ 3 + customerStep ] == 1 ) {
					 		// -> has been served
							if ( g_useFries ) {
								if ( g_matchCounterFries >= g_matchAmountFries ) {
									if ( g_customerProperties[ 4 + customerStep ] != 1 ) {
										if ( g_customerProperties[ 4 + customerStep ] == 2 ) {
											g_customerProperties[ 4 + customerStep ] = 3;
										} else {
											g_customerProperties[ 4 + customerStep ] = 1;
										}
										g_matchCounterFries = 0;
									}
								}
							}
						}
					}
				}
				if ( customerStep > 0 ) {
					customerStep = 0;
				} else {
					customerStep = 5;
				}
			}
		}

		if ( useCola != 0 ) {
			int customerStep = g_firstCustomer * 5;
			for ( byte i = 0 ; i < 2 ; i++ ) {
				if ( g_customerProperties[ 4 + customerStep ] != 3 ) {
					if ( g_customerProperties[ customerStep ] != -1 ) {
						// customer is present
						if ( g_customerProperties[ 3 + customerStep ] == 1 ) {
					 		// -> has been served
							if ( g_useCola ) {
								if ( g_matchCounterCola >= g_matchAmountCola ) {
									if ( g_customerProperties[ 4 + customerStep ] != 2 && g_customerProperties[ 4 + customerStep ] != 3 ) {
										if ( g_customerProperties[ 4 + customerStep ] == 1 ) {
											g_customerProperties[ 4 + customerStep ] = 3;
										} else {
											g_customerProperties[ 4 + customerStep ] = 2;
										}
										g_matchCounterCola = 0;
									}
								}
							}
						}
					}
				}
				if ( customerStep > 0 ) {
					customerStep = 0;
				} else {
					customerStep = 5;
				}
			}
		}
	}
	
	
	public static void game_keyReleased( int keyCode ) {
		if ( g_gameMode == 3 ) {
			return;
		}
		if ( g_gameMode == 2 ) {
			shopKeyReleased( keyCode );
			return;
		}
		if ( g_gameState == 6 ) {
			return;
		}
	}
	

	
	
	
	public static void textboxKeyPressed() {	
		if ( g_textBoxStack[ 0 ] == 1 || g_textBoxStack[ 0 ] == 2 || g_textBoxStack[ 0 ] == 4 ) {
			if ( g_infoTimer < 2000 ) {
				return;
			}
		} else if ( g_textBoxStack[ 0 ] == 3 ) {
			// if the animation is still running, make it skip to the end
			if ( g_moneyAddingLevel < g_levelMoneyGoal || g_moneyAddingGoal < g_levelMoneyExpert ) {
				g_moneyAddingLevel = g_levelMoneyGoal;
				g_moneyAddingGoal = g_levelMoneyExpert;
				return;
			}
		}
		
		for ( byte i = 0 ; i < g_textBoxStack.length - 1 ; i++ ) {
			if ( g_textBoxStack[ i ] == 3 ) {
				g_moneyAddingLevel = 0;
				g_moneyAddingGoal = 0;
			}
			g_textBoxStack[ i ] = g_textBoxStack[ i + 1 ];
			if ( g_textBoxStack[ i ] == -1 ) {
				break;
			}
		}
		
		g_textBoxStack[ g_textBoxStack.length - 1 ] = -1;
		g_textboxState = 0;
	}


	public static void shuffleIngredients() {
		int x = 0;
		int i = 0;
		int y = 0;
		boolean ingred_valid = true;
		int chosenIngr = 0;

		for (i = 0; i < g_ingredientArray.length; i++) {
			do {
				x = i % 8;
				y = i / 8;
				ingred_valid = true;
				chosenIngr = (rand() % g_levelIngredientAmount);

				// Check if ingredient is valid for both X and Y
				// axis. If two ingredients are the same side
				// by side in X or Y -axis ( 3 in a row ), it is
				// not valid and different one should be chosen.
				if (x - 2 > -1 && g_ingredientArray[i - 1] == chosenIngr && g_ingredientArray[i - 2] == chosenIngr) {
					ingred_valid = false;
				}

				// If X axis was ok. check if the Y is too.
				if (ingred_valid == true) {
					if (y - 2 > -1 && g_ingredientArray[i - 8] == chosenIngr && g_ingredientArray[i - 16] == chosenIngr) {
						ingred_valid = false;
					}
				}


			} while (ingred_valid == false);

			g_ingredientArray[i] = (byte)chosenIngr;
		}


		g_needIngredientCheck = true;
	}

	public static void swapIngredients(int firstIndex, int secondIndex) {
		byte first, second;

		if (firstIndex < 0 || firstIndex >= g_ingredientArray.length) {
			return; // Guard against bogus bounds
		}
		if (secondIndex < 0 || secondIndex >= g_ingredientArray.length) {
			return; // Guard against bogus bounds
		}

		first = g_ingredientArray[firstIndex];
		second = g_ingredientArray[secondIndex];

		g_ingredientArray[secondIndex] = first;
		g_ingredientArray[firstIndex] = second;

		// Swap the properties as well
		second = g_ingredientPropertiesArray[firstIndex];
		g_ingredientPropertiesArray[firstIndex] = g_ingredientPropertiesArray[secondIndex];
		g_ingredientPropertiesArray[secondIndex] = second;

		g_selectedIngredientIndex = -1;
	}

	public static boolean getHits() {

		byte lastIngredient_for_combo = 0;
		// used to calculate remove index
		byte lastMatchIngredient = 0;

		boolean foundHit = false;
		boolean matchCounted = false;
		// Set when a run of matching ingredients reaches the end of its line
		boolean lineEndReached;
		int i, x, rowOffset;
		int foundXSameIngredients = 0;
		int cell = 0;
		int milkShakeIndex;
		byte removeIndex_ver = 0;
		byte lastIngredient_ver = -1;
		byte foundYSameIngredients = 0;

		setIngredientProperty(-1, 0, 0);

		// Local copy of the combo state
		matchCounted = g_matchCombo;

		for (i = 0; i < g_ingredientArray.length; i++) {
			lineEndReached = false;
			x = i % 8;

			// Checking the X axis ( horizontal )
			if (x == 0) {
				// Reset value when x starts from zero
				lastMatchIngredient = 0;
				foundXSameIngredients = 0;
				lastIngredient_for_combo = g_ingredientArray[i];
			}

			if (lastIngredient_for_combo == g_ingredientArray[i] && g_ingredientArray[i] != -1) {
				// Same ingredient found
				lastMatchIngredient++;

				if (x == 7) {
					// Found last ingredient to the bank ( end of the
					// line )
					foundXSameIngredients = lastMatchIngredient;
					lastMatchIngredient = 0;
					lineEndReached = true;
				}
			} else {
				foundXSameIngredients = lastMatchIngredient;
				lastMatchIngredient = 1;
			}


			// Checking the Y axis ( vertical ), once per column on the bottom row

			if (i / 8 == 7) {
				rowOffset = (i / 8) * 8;

				removeIndex_ver = 0;
				foundYSameIngredients = 0;
				lastIngredient_ver = g_ingredientArray[i % 8 + rowOffset];

				while (rowOffset > -1) {


					if (lastIngredient_ver == g_ingredientArray[i % 8 + rowOffset] && g_ingredientArray[i % 8 + rowOffset] != -1) {
						removeIndex_ver++;


						if (rowOffset == 0) {
							foundYSameIngredients = removeIndex_ver;
							removeIndex_ver = 0;
							lineEndReached = true; // Run reaches the top of the column
						}
					} else {
						foundYSameIngredients = removeIndex_ver;
						removeIndex_ver = 1;
					}


					if (foundYSameIngredients >= 3) {
						// Mark all matched ingredients for removal
						for (int n = 0; n < foundYSameIngredients; n++) {
							// The run lies below rowOffset when a different cell broke it
							// (removeIndex_ver is 1), and starts at row 0 when it reached the top
							// (removeIndex_ver is 0).
							cell = i % 8 + rowOffset + ((n + removeIndex_ver) * 8);

							setIngredientProperty(cell, 0, 1);

						}

						// Long match: mark a special ingredient
						if (g_gameMode == 0 && foundYSameIngredients >= 5) {

							if (lineEndReached) { // ing is the last one in the line

								// Both offsets give the third cell from the run's top end: row 2
								// when it reached the top, three rows below rowOffset otherwise.
								setIngredientProperty(i % 8 + rowOffset + 16, 2, 1);

							} else {

								setIngredientProperty(i % 8 + rowOffset + 24, 2, 1);

							}
							g_needIngredientCheck = true;
							activateTutorial(8);
						}
						foundYSameIngredients = 0;
						foundHit = true;
						if (matchCounted) {
							g_moneyAddingGoal += 2;
						} else {
							g_moneyAddingGoal += 1;
							matchCounted = true;
						}
					}

					lastIngredient_ver = g_ingredientArray[i % 8 + rowOffset];
					rowOffset -= 8; // Yhden laatikon määrä tietyn indexin
					// kohdalle
				}
			}

			if (foundXSameIngredients >= 3) {
				// Mark all matched ingredients for removal
				for (byte n = 0; n < foundXSameIngredients; n++) {

					setIngredientProperty((i - (lastMatchIngredient + n)), 0, 1);

				}

				if (g_gameMode == 0 && foundXSameIngredients >= 5) {


					if (lineEndReached) { // ing is the last one in the line

						setIngredientProperty((i - 1) - 1, 2, 1);

					} else {

						setIngredientProperty((i - 2) - 1, 2, 1);

					}

					g_needIngredientCheck = true;
					activateTutorial(8);

				}
				foundXSameIngredients = 0;
				foundHit = true;

				if (matchCounted) {
					g_moneyAddingGoal += 2;


				} else {
					g_moneyAddingGoal += 1;
					matchCounted = true;
				}
			}

			lastIngredient_for_combo = g_ingredientArray[i];

		}


		if (foundHit) {
			// Check the whole array for removal

			for (cell = 0; cell < g_ingredientPropertiesArray.length; cell++) {
				if (getIngredientProperty(cell, 0) == true) {
					// Only the ones that has been removed
					// are valid
					g_ingredientRefTimesArray[cell] = 0;


					reduceCustomerNeededIngredients(g_ingredientArray[cell]);

					if (g_useFries == true && g_matchCounterFries < g_matchAmountFries) {
						g_matchCounterFries++;
					}
					if (g_useCola == true && g_matchCounterCola < g_matchAmountCola) {
						g_matchCounterCola++;
					}

					// Count removed ingredients towards a milkshake
					if (g_level > 4) {
						g_matchCounterMilkShake++;
					}

					if (g_matchCounterMilkShake >= 100 && g_gameState == 1) {
						// Pick a random cell that is not already special
						while (getIngredientProperty((milkShakeIndex = rand() % 64), 2) == true) {
						}
						setIngredientProperty(milkShakeIndex, 4, 1);
						g_matchCounterMilkShake = 0;
						g_needIngredientCheck = true;
						activateTutorial(13);

					}

				}
			}

			// Cast new ingredients

			castNewIngredients();
		}


		return foundHit;
	}

	public static void castNewIngredients() {
		// The previous row is kept so that the new ingredients do not repeat it
		byte[] oldIngTable = new byte[g_upcomingIngredientRow.length];
		System.arraycopy(g_upcomingIngredientRow, 0, oldIngTable, 0, g_upcomingIngredientRow.length);

		byte highestProbOffset = 0;
		int i;
		int x;
		boolean pickValid;
		boolean neededFound;

		for (byte b = 0; b < 8; b++) {

			highestProbOffset = 0;

			// Favour the upper ingredients when the first customer still needs one of them
			i = g_levelIngredientAmount;
			for (byte z = (byte)(g_levelIngredientAmount - 1); z > (g_levelIngredientAmount >> 1); z--) {
				if (g_customerNeededIngredients[z + (g_firstCustomer * 7)] > 0) {
					highestProbOffset = (byte)(i >> 1);
					break;
				}
				i -= 1;
			}

			i = (rand() % (i - highestProbOffset)) + highestProbOffset;
			pickValid = false;

			while (pickValid == false) {
				// The ingredient may not repeat the old one in this slot or the one just cast next to it

				if (i != oldIngTable[b] && i != g_upcomingIngredientRow[b > 0 ? b - 1 : b]) {

					pickValid = true;

				} else {
					neededFound = false;
					for (x = i + 1; x < g_levelIngredientAmount; x++) {
						if (g_customerNeededIngredients[x + (g_firstCustomer * 7)] > 0) {
							i = x; // Use this then
							neededFound = true;
							break;
						}
					}

					if (neededFound == false) {
						i = rand() % (g_levelIngredientAmount);
					}
				}
			}

			g_upcomingIngredientRow[b] = (byte)i;

		}

		if (g_castNewIngredientsForceMatch == true) {
			g_upcomingIngredientRow[0] = 0;
			g_upcomingIngredientRow[1] = 0;
			g_upcomingIngredientRow[2] = 1;
			g_upcomingIngredientRow[3] = 0;


			g_castNewIngredientsForceMatch = false;
		}
	}

	// Looks for a swap that makes a match, optionally highlights its two cells
	// and returns the index offset between them ( 0 when none is found )
	public static int findPossibleMove(boolean defaultReturn) {


		int desIndex = -1, secIndex = -1;
		byte row = 0, lastInd = -1;
		int x;
		int i;

		while (row < 8) {

			x = 0;
			lastInd = -1;

			while (x < 8) {

				i = (row * 8) + x;

				if (g_ingredientArray[i] > -1) {

					if (g_ingredientArray[i] == lastInd) {
						if (x + 2 < 8 && g_ingredientArray[i + 2] == lastInd) {
							desIndex = i + 1;
							secIndex = i + 2;
							break;
						} else if (x - 3 > -1 && g_ingredientArray[i - 3] == lastInd) {
							desIndex = i - 2;
							secIndex = i - 3;
							break;
						} else if (x + 1 < 8 && row > 0 && g_ingredientArray[i + 1 - 8] == lastInd) {
							desIndex = i + 1;
							secIndex = i + 1 - 8;
							break;
						} else if (x + 1 < 8 && row + 1 < 8 && g_ingredientArray[i + 1 + 8] == lastInd) {
							desIndex = i + 1;
							secIndex = i + 1 + 8;
							break;
						} else if (x - 2 > -1 && row > 0 && g_ingredientArray[i - 2 - 8] == lastInd) {
							desIndex = i - 2;
							secIndex = i - 2 - 8;
							break;
						} else if (x - 2 > -1 && row + 1 < 8 && g_ingredientArray[i - 2 + 8] == lastInd) {
							desIndex = i - 2;
							secIndex = i - 2 + 8;
							break;
						}
					} else {

						lastInd = g_ingredientArray[i];

						if (x + 2 < 8 && row > 0 && g_ingredientArray[i + 1 - 8] == lastInd && g_ingredientArray[i + 2] == lastInd) {
							desIndex = i + 1 - 8;
							secIndex = i + 1;
							break;
						} else if (x + 2 < 8 && row + 1 < 8 && g_ingredientArray[i + 1 + 8] == lastInd && g_ingredientArray[i + 2] == lastInd) {
							desIndex = i + 1 + 8;
							secIndex = i + 1;
							break;
						}
					}


					if (row > 0) {
						if (lastInd == g_ingredientArray[i - 8]) {

							if (row + 2 < 8 && g_ingredientArray[i + 16] == lastInd) {
								desIndex = i + 8;
								secIndex = i + 16;
								break;
							} else
							if (x > 0 && row + 1 < 8 && g_ingredientArray[i + 8 - 1] == lastInd) {
								desIndex = i + 8;
								secIndex = i + 8 - 1;
								break;
							} else
							if (x < 7 && row + 1 < 8 && g_ingredientArray[i + 8 + 1] == lastInd) {
								desIndex = i + 8;
								secIndex = i + 8 + 1;
								break;
							} else
							if (row - 3 > -1 && g_ingredientArray[i - 24] == lastInd) {
								desIndex = i - 16;
								secIndex = i - 24;
								break;
							} else
							if (x > 0 && row - 2 > -1 && g_ingredientArray[i - 16 - 1] == lastInd) {
								desIndex = i - 16;
								secIndex = i - 16 - 1;
								break;
							} else
							if (x < 7 && row - 2 > -1 && g_ingredientArray[i - 16 + 1] == lastInd) {
								desIndex = i - 16;
								secIndex = i - 16 + 1;
								break;
							}
						} else {

							if (x + 1 < 8 && row - 2 > -1 && g_ingredientArray[i - 16] == lastInd && g_ingredientArray[i - 8 + 1] == lastInd) {
								desIndex = i - 8;
								secIndex = i - 8 + 1;
								break;
							} else
							if (x > 0 && row - 2 > -1 && g_ingredientArray[i - 16] == lastInd && g_ingredientArray[i - 8 - 1] == lastInd) {
								desIndex = i - 8;
								secIndex = i - 8 - 1;
								break;
							}
						}
					}


				} else {
					lastInd = -1;
				}

				x++;
			}

			if (desIndex > -1 && secIndex > -1) {
				if (defaultReturn == true) {
					setIngredientProperty(desIndex, 1, 1);
					setIngredientProperty(secIndex, 1, 1);
				}
				return (secIndex - desIndex);
			}

			row++;
		}

		return 0;
	}

	public static void moveCursor(int dirX, int dirY) {
		// No movement while a swap is running, while the tutorial level does not
		// allow it, after the level has ended or before the first customer has arrived.
		if (g_ingrSwapDirection != 0) {
			return;
		}
		if (g_gameMode == 4 && g_allowTutorialLevelMovement == false) {
			return;
		}
		if (g_gameState == 3 || g_firstCustomerArrived == false) {
			return;
		}

		if (g_cursorArea == 0) {
			// Moving the cursor when player is using the ingredient section of the stand

			g_cursorX += dirX;
			g_cursorY += dirY;
			boolean validCursorAction = false;

			if (g_selectedIngredientIndex > -1) {
				validCursorAction = true;
			}

			// X-ulotteko
			if (g_cursorX < 0) {


				goToTheTreatSection();

				g_cursorX = 0;
				validCursorAction = false;

			} else if (g_cursorX >= 8) {

				goToTheTreatSection();
				g_cursorX = 7;
				validCursorAction = false;

			}

			if (g_cursorY < 0) {
				g_cursorY = 0;
				validCursorAction = false;
			} else if (g_cursorY >= 8) {
				g_cursorY = 7;
				validCursorAction = false;
			}


			if (validCursorAction == true) {
				if (dirX > 0) {
					g_ingrSwapDirection = 1;
				} else if (dirX < 0) {
					g_ingrSwapDirection = -1;
				} else if (dirY > 0) {
					g_ingrSwapDirection = 8;
				} else if (dirY < 0) {
					g_ingrSwapDirection = -8;
				}
			}

		}
		// When player is using treat selection ( fries / cola )
		else {

			if (dirY == 1) { // Down
				if (g_selectedTreatIndex == 0) {
					if (g_useFries == true) {
						g_selectedTreatIndex = 1;
					} else if (g_useCola == true) {
						g_selectedTreatIndex = 2;
					}
				} else if (g_selectedTreatIndex == 1) {
					if (g_useCola == true) {
						g_selectedTreatIndex = 2;
					} else {
						g_selectedTreatIndex = 0;
					}
				} else if (g_selectedTreatIndex == 2) {
					g_selectedTreatIndex = 0;
				}
			}
			if (dirY == -1) { // Up
				if (g_selectedTreatIndex == 0) {
					if (g_useCola == true) {
						g_selectedTreatIndex = 2;
					} else if (g_useFries == true) {
						g_selectedTreatIndex = 1;
					}
				} else if (g_selectedTreatIndex == 1) {
					g_selectedTreatIndex = 0;
				} else if (g_selectedTreatIndex == 2) {
					if (g_useFries == true) {
						g_selectedTreatIndex = 1;
					} else {
						g_selectedTreatIndex = 0;
					}
				}
			}
			// What to do in the case of cursor moving horizontally when
			// player is in using treats section of the stand
			if (dirX == 1) {
				g_cursorX = 0;
				g_cursorY = 1 + (g_selectedTreatIndex * 3);
				g_cursorArea = 0;
			} else if (dirX == -1) {
				g_cursorX = 7;
				g_cursorArea = 0;
			}

		}


	}

	public static void goToTheTreatSection() {
		if (g_level > 0 || g_gameMode == 1) {
			g_selectedTreatIndex = 0;
		} else {
			g_selectedTreatIndex = -1;
		}

		if (g_selectedTreatIndex > -1) {
			g_cursorArea = 1;
			g_selectedIngredientIndex = -1;
		}
	}

	public static boolean game_logic() {

		if (g_exitGame) {
			return false;
		}

		g_myTimeDelta = timedelta;

		if (g_gameMode == 3) {
			repaintScreen = true;
			return true;
		}

		// Shop mode
		if (g_gameMode == 2) {
			if (g_shopInfoShowed == false) {
				createTextBox(7);
				createTextBox(8);
				g_shopInfoShowed = true;
			} else {

				if (updateTextBox()) {
					return true;
				}

				updateShop();

			}
			repaintScreen = true;
			return true;
		}
		// Game modes that affect the level time

		if (g_gameMode == 1 || g_gameMode == 0) {
			// Do not add more time when a text box is shown, when the game has just started
			// or before the first customer has arrived.
			if (g_textboxState == 0 && g_gameState != 0 && g_firstCustomerArrived == true) {

				if (g_levelTime <= g_levelTimeLimit) {
					g_levelTime += g_myTimeDelta;
				}
			}
		}
		updateFading(false);

		if (updateTextBox()) {
			return true;
		}

		if (g_gameMode != 4 && g_customerProperties[3] == 1) {



			if (g_level == 0) {
				activateTutorial(4);

			} else if (g_level == 1) {
				activateTutorial(10);

			} else if (g_level == 2) {
				activateTutorial(11);
			} else if (g_level == 3) {
				activateTutorial(12);
			}

		}

		updateTutorial();

		// Choose what to do here
		if (g_gameState == 0) {
			// Time to show the level info to the player and start
			// just controlling the stuff
			g_infoTimer += g_myTimeDelta;
			if (g_infoTimer >= 1000) {
				if (g_gameMode == 0) {


					createTextBox(3);

					if (g_level == 0) createTextBox(5);

				} else if (g_gameMode == 1) {
					createTextBox(10);

				} else if (g_gameMode == 4) {
					createTextBox(13);
				}

				g_gameState = 1;
				g_infoTimer = 0;
			}

		} else if (g_gameState == 1) {

			updateMoveHelper();

			if (g_levelTime > g_levelTimeLimit) {
				g_gameState = 2;
			}

		} else if (g_gameState == 2) {

			// When the customers are gone, change state
			if (g_customerProperties[0] == -1 && g_customerProperties[5] == -1) {
				g_gameState = 3;
			}

			updateMoveHelper();

		} else if (g_gameState == 3) {

			// Controlling the process which goes on after the customers
			// have left and the time has exceeded level duration
			if (g_gameMode == 4) {
				g_infoTimer += g_myTimeDelta;

				if (g_infoTimer > 2000) {
					g_infoTimer = 0;
					createTextBox(14);
					g_gameState = 4;

				}


			} else if (g_ingrColumnDropping == false) {

				g_infoTimer += g_myTimeDelta;

				if (g_infoTimer > 2000) {

					if (g_moneyAddingGoal == 0) { // Wait until the money counter has finished
						g_infoTimer = 0;

						if (g_gameMode == 0) {
							if (g_currentLevelMoney >= g_levelMoneyGoal) {

								// Give a bonus if the player manages to get expert archievment

								if (g_currentLevelMoney >= g_levelMoneyExpert) {
									g_totalTokens += (g_tokensEarned * 2);
								} else {
									g_totalTokens += g_tokensEarned;
								}

								g_totalProfit += g_currentLevelMoney;



								createTextBox(1);
								g_gameState = 4;
								saveGameVariables(g_level + 1);
							} else {
								g_totalLives--;

								if (g_totalLives < 1) {
									createTextBox(11);
								} else {
									createTextBox(4);
								}

								g_gameState = 5;
								saveGameVariables(g_level);
							}
						} else if (g_gameMode == 1) {
							createTextBox(2);
							g_gameState = 4;
						}
					}
				}

			}

		} else if (g_gameState == 4) {

			// Here the text is showed and state is only shifted

			if (g_textboxState == 0) {

				if (g_gameMode == 0) {
					g_level++;

					// All levels are completed
					if (g_level >= 25) {
						p_tb_makeBordered(1024, txt_stringParam(p_allTexts[64], g_totalProfit + "", 1), 19, 299, 202, 598, 0, 0, 8, true);
						g_gameState = 6;
						g_level = 24;
					} else {
						showShop();
					}

				} else if (g_gameMode == 1) {
					menu_currentHighscoreTable = 0;
					addHighscore(g_currentLevelMoney);

					// Faster way to exit from the game
					return false;
				} else if (g_gameMode == 4) {
					startLevel((byte)0, (byte)0);
				}


			}
		} else if (g_gameState == 5) {

			// Level has been failed
			if (g_textboxState == 0) {
				if (g_totalLives < 1) {
					g_totalLives = 0;
					// Add score to the high score table and return to the menu
					menu_currentHighscoreTable = 1;
					addHighscore(g_totalProfit);

					nullGameVariables();
					g_exitGame = true;
					return false;
				}
				if (g_level > 0) {


					showShop();

				} else {
					startLevel(g_level, (byte)0);
				}

			}
		} else if (g_gameState == 6) {

			updateQuestCompleted();
			repaintScreen = true;
			return true;
		}



		updateIngredients();
		updateCustomers();
		updateHud();

		// Check code for the daily
		// effect also for the goal reached
		if (g_gameMode == 0 || g_gameMode == 1) {

			if (g_currentLevelMoney >= g_levelMoneyGoal && g_currentLevelMoney < g_levelMoneyExpert) {
				if (g_showDailyGoalTextTime < 2000) {
					g_showDailyGoalTextTime += g_myTimeDelta;
				}
			} else if (g_currentLevelMoney >= g_levelMoneyExpert && g_showDailyGoalTextTime > -1) {
				g_showDailyGoalTextTime -= g_myTimeDelta;
			}

		}

		if (g_soundPause == true) {
			g_soundPause = false;
		}

		repaintScreen = true;
		return true;

	}

    public static void updateCustomers() {
        int l_customerOffset;
        // Check both customers
        for (byte l_customer = 0; l_customer < 2; l_customer++) {
            if (l_customer == 0) {
                l_customerOffset = 0;
            } else {
                l_customerOffset = 5;
            }
            // Customer slot in use
            if (g_customerProperties[l_customerOffset] > -1) {
                int l_waitLevel = l_customer == 0 ? g_rightCustomerWaitLevelPercentage
                        : g_leftCustomerWaitLevelPercentage;
                short l_burgerPrice = g_burgerPrices[g_customerProperties[1
                        + l_customerOffset]];
                if (l_waitLevel > 5) {
                    l_burgerPrice -= l_burgerPrice / 2 * l_waitLevel / 100;
                }
                short l_extrasPrice = 0;
                if (g_customerProperties[4 + l_customerOffset] == 3
                        || g_customerProperties[4 + l_customerOffset] == 1) {
                    l_extrasPrice += 30;
                }
                if (g_customerProperties[4 + l_customerOffset] == 3
                        || g_customerProperties[4 + l_customerOffset] == 2) {
                    l_extrasPrice += 20;
                }
                if (l_waitLevel == 100) { // Waited too long, nothing is paid
                    l_burgerPrice = 0;
                    l_extrasPrice = 0;
                }
                if (l_customer == 0) {
                    g_rightBurgerPrice = (short) (l_burgerPrice + l_extrasPrice);
                } else {
                    g_leftBurgerPrice = (short) (l_burgerPrice + l_extrasPrice);
                }

                // Arriving -> ready to order
                if (g_customerProperties[3 + l_customerOffset] == 0) {
                    g_customerProperties[2 + l_customerOffset] += g_myTimeDelta;
                    if (g_customerProperties[2 + l_customerOffset] >= 1000) {
                        g_customerProperties[3 + l_customerOffset] = 1;
                        g_customerProperties[2 + l_customerOffset] = 0;
                        if (g_firstCustomerArrived == false) {
                            g_firstCustomerArrived = true;
                        }
                    }

                }
                // Order complete -> served
                else if (g_customerProperties[3 + l_customerOffset] == 2) {
                    g_customerProperties[2 + l_customerOffset] += g_myTimeDelta;
                    if (g_customerProperties[2 + l_customerOffset] >= 1000) {
                        g_customerProperties[3 + l_customerOffset] = 4;
                        g_burgersServed++;
                        if (g_customerProperties[4 + l_customerOffset] == 1
                                || g_customerProperties[4 + l_customerOffset] == 3) {
                            g_friesServed++;
                        }
                        if (g_customerProperties[4 + l_customerOffset] == 2
                                || g_customerProperties[4 + l_customerOffset] == 3) {
                            g_drinksServed++;
                        }

                        activateTutorial(7);

                        if (l_waitLevel < 10) {
                            g_tokensEarned += 2;
                        } else {
                            g_tokensEarned++;
                        }
                        g_customerProperties[2 + l_customerOffset] = 0;
                    }
                }
                // Waited too long -> leaving
                else if (g_customerProperties[3 + l_customerOffset] == 3) {
                    g_customerProperties[2 + l_customerOffset] += g_myTimeDelta;
                    if (g_customerProperties[2 + l_customerOffset] >= 2000) {
                        g_customerProperties[3 + l_customerOffset] = 5;
                        g_customerProperties[2 + l_customerOffset] = 0;
                    }

                }
                // Paying
                else if (g_customerProperties[3 + l_customerOffset] == 4) {
                    g_customerProperties[2 + l_customerOffset] += g_myTimeDelta;

                    if (g_customerProperties[2 + l_customerOffset] >= 500) {
                        g_customerProperties[3 + l_customerOffset] = 5;
                        if (l_customerOffset == 0) {
                            g_rightCustomerPaymentFlyingRefTime = 1;
                        } else {
                            g_leftCustomerPaymentFlyingRefTime = 1;
                        }
                        g_customerProperties[2 + l_customerOffset] = 0;
                    }
                }
                // Gone, clearing variables.
                else if (g_customerProperties[3 + l_customerOffset] == 5) {
                    byte l_index = 0;
                    // Add price to our pocket
                    if (l_waitLevel < 100) {
                        if (l_customer == 0) {
                            g_moneyAddingGoal += g_rightBurgerPrice;
                        } else {
                            g_moneyAddingGoal += g_leftBurgerPrice;
                        }
                    }
                    // Clean variables
                    for (l_index = 0; l_index < 5; l_index++) {
                        g_customerProperties[l_customerOffset
                                + l_index] = -1;
                    }
                    for (l_index = 0; l_index < 7; l_index++) {
                        g_customerNeededIngredients[l_index + l_customer
                                * 7] = -1;
                    }
                    if (l_customer == 0) {
                        g_firstCustomer = 1;
                    } else {
                        g_firstCustomer = 0;
                    }
                } else {

                    byte l_wantsSomething = 0;
                    for (byte l_ingredient = 0; l_ingredient < 7; l_ingredient++) {
                        if (g_customerNeededIngredients[l_ingredient + l_customer
                                * 7] > 0) {
                            l_wantsSomething = 1;
                            break;
                        }
                    }
                    if (l_wantsSomething == 0) // Wants nothing
                    {
                        g_customerProperties[3 + l_customerOffset] = 2;
                        g_customerProperties[2 + l_customerOffset] = 0;
                        if (g_gameMode == 4) {
                            g_gameState = 3;
                        }
                        continue;
                    }

                    int l_reduceLevel = l_customer == 0 ? g_reduceRightWaitLevel
                            : g_reduceLeftWaitLevel;
                    l_waitLevel = l_customer == 0 ? g_rightCustomerWaitLevelPercentage
                            : g_leftCustomerWaitLevelPercentage;
                    int l_previousWaitLevel = l_waitLevel;
                    if (l_reduceLevel > -1) {
                        if (l_waitLevel > l_reduceLevel) {
                            // Lower the timer by the share of the maximum wait that the frame's
                            // time stands for, and the wait level with it
                            g_customerProperties[2 + l_customerOffset] -= g_customerMaxWaitTime
                                    * g_myTimeDelta / 1000;
                            l_waitLevel = 100 * g_customerProperties[2 + l_customerOffset]
                                    / g_customerMaxWaitTime;
                            if (l_waitLevel < 0) {
                                l_waitLevel = 0;
                            }
                        } else // Target reached, continue waiting from there
                        {
                            g_customerProperties[2 + l_customerOffset] = g_customerMaxWaitTime
                                    * l_reduceLevel / 100;
                            l_reduceLevel = -1;
                        }
                    } // Running normally, update if not dropping blocks
                    else if (g_ingrColumnDropping == false
                            && g_textboxState == 0
                            && g_gameMode != 4) {

                        if (l_customer == g_firstCustomer) {
                            // The customer served first waits faster
                            g_customerProperties[2 + l_customerOffset] += g_myTimeDelta
                                    + (g_myTimeDelta >> 2);
                        } else {
                            g_customerProperties[2 + l_customerOffset] += g_myTimeDelta;
                        }
                        l_waitLevel = 100 * g_customerProperties[2 + l_customerOffset]
                                / g_customerMaxWaitTime;
                        if (l_waitLevel >= 100) {
                            g_customerProperties[3 + l_customerOffset] = 3;
                            g_customerProperties[2 + l_customerOffset] = 0;
                        }
                    }

                    // Passed 90%, great attention to timer of this customer
                    if (l_previousWaitLevel < 90 && l_waitLevel >= 90) {
                        setVibra(160);
                        activateTutorial(14);
                    }
                    if (l_customer == 0) {
                        g_rightCustomerWaitLevelPercentage = l_waitLevel;
                        g_reduceRightWaitLevel = l_reduceLevel;
                    } else {
                        g_leftCustomerWaitLevelPercentage = l_waitLevel;
                        g_reduceLeftWaitLevel = l_reduceLevel;
                    }

                }
            }
        }


        // New customers should come over
        if (g_gameState == 1) {

            if (g_customerProperties[0] == -1 || g_customerProperties[5] == -1) {

                if (g_gameMode == 4) {
                    if (g_customerProperties[0] == -1) {
                        g_customerProperties[0 + 2] += g_myTimeDelta;
                        if (g_customerProperties[0 + 2] > 1000) {

                            g_rightCustomerWaitLevelPercentage = 0;
                            g_rightBurgerPrice = 0;
                            g_rightTrayRefTime = 0;
                            g_customerProperties[0 + 0] = 0;
                            g_customerProperties[0 + 1] = 0;

                            g_customerNeededIngredients[0] = 3;
                            g_customerNeededIngredients[1] = 3;
                            g_customerBurgerIngredients[0] = -1;
                            g_customerBurgerIngredients[1] = -1;
                            g_customerProperties[0 + 3] = 0;
                            g_customerProperties[0 + 2] = 0;
                            activateTutorial(5);
                            activateTutorial(6);
                        }
                    }
                } else {
                    g_newCustomerArrivalTime -= g_myTimeDelta;
                    if (g_newCustomerArrivalTime <= 0) {
                        int l_ingredientOffset;
                        if (g_customerProperties[0] == -1) // Right customer
                        {
                            l_customerOffset = 0;
                            l_ingredientOffset = 0;
                            g_rightCustomerWaitLevelPercentage = 0;
                            g_rightBurgerPrice = 0;
                            g_rightTrayRefTime = 0;

                        } else {
                            l_customerOffset = 5;
                            l_ingredientOffset = 7;
                            g_leftCustomerWaitLevelPercentage = 0;
                            g_leftBurgerPrice = 0;
                            g_leftTrayRefTime = 0;
                        }

                        g_customerProperties[0 + l_customerOffset] = (byte) (rand() % 5);
                        byte l_burgerType = (byte) (g_levelBurgerAmount - 3 + rand() % 3);
                        g_customerProperties[0 + l_customerOffset + 1] = l_burgerType;
                        byte l_burgerOffset =
                                (byte) (g_customerProperties[0 + l_customerOffset + 1] * 7);
                        // Write orders of current customer
                        for (byte l_ingredient = 0; l_ingredient < 7; l_ingredient++) {
                            g_customerNeededIngredients[l_ingredientOffset + l_ingredient] = -1;
                            if (g_burgerArray[l_burgerOffset + l_ingredient] > 0) {
                                g_customerNeededIngredients[l_ingredientOffset + l_ingredient] = g_burgerArray[l_burgerOffset
                                        + l_ingredient];
                            }
                        }
                        for (byte l_ingredient = 0; l_ingredient < g_maxIngredientsInBurger; l_ingredient++) {
                            if (l_customerOffset == 0) {
                                g_customerBurgerIngredients[l_ingredient] = -1;
                            } else {
                                g_customerBurgerIngredients[l_ingredient
                                        + g_maxIngredientsInBurger] = -1;
                            }
                        }


                        g_customerProperties[3 + l_customerOffset] = 0;
                        g_newCustomerArrivalTime = 1500;
                    }
                }
            }
        }
        if (g_rightCustomerPaymentFlyingRefTime > 0) {
            g_rightCustomerPaymentFlyingRefTime += g_myTimeDelta;
            if (g_rightCustomerPaymentFlyingRefTime > 1200) {
                g_rightCustomerPaymentFlyingRefTime = 0;
            }
        }
        if (g_leftCustomerPaymentFlyingRefTime > 0) {
            g_leftCustomerPaymentFlyingRefTime += g_myTimeDelta;
            if (g_leftCustomerPaymentFlyingRefTime > 1200) {
                g_leftCustomerPaymentFlyingRefTime = 0;
            }
        }
    }

    public static void reduceCustomerNeededIngredients(byte p_ingredientType) {
        if (p_ingredientType < 0) {
            return;
        }
        byte l_arrayOffset = 0;
        // Determinate if we should check for first or second customer.
        if (g_firstCustomer != 0) {
            l_arrayOffset = g_maxIngredientsInBurger;
        }
        // Does the first customer want it?
        if (g_customerNeededIngredients[p_ingredientType + g_firstCustomer * 7] > 0) {
            g_customerNeededIngredients[p_ingredientType + g_firstCustomer * 7]--;
            for (byte l_slot = 0; l_slot < g_maxIngredientsInBurger; l_slot++) {
                if (g_customerBurgerIngredients[g_firstCustomer
                        * g_maxIngredientsInBurger + l_slot] == -1) {
                    g_customerBurgerIngredients[g_firstCustomer
                            * g_maxIngredientsInBurger + l_slot] = p_ingredientType;
                    break;
                }
            }
        } // Make second check
        else {
            boolean l_somebodyWantThis = false;
            byte l_otherCustomer = 0;
            if (g_firstCustomer == l_otherCustomer) {
                l_otherCustomer = 1;
            }
            if (g_customerNeededIngredients[p_ingredientType
                    + l_otherCustomer * 7] > 0) {
                g_customerNeededIngredients[p_ingredientType + l_otherCustomer
                        * 7]--;
                l_somebodyWantThis = true;
            }

            if (l_somebodyWantThis) {
                for (byte l_slot = 0; l_slot < g_maxIngredientsInBurger; l_slot++) {
                    if (g_customerBurgerIngredients[l_otherCustomer
                            * g_maxIngredientsInBurger + l_slot] == -1) {
                        g_customerBurgerIngredients[l_otherCustomer
                                * g_maxIngredientsInBurger + l_slot] = p_ingredientType;
                        break;
                    }
                }
            }
        }
    }

    public static void updateIngredients() {
        int l_burgerColumnDropping = 0;

        // check extra special ingredients
        if (g_needIngredientCheck) {
            checkSpecialIngredients();
        }

        // Make and undo swaps
        if (g_ingrSwapDirection != 0 && g_ingrColumnDropping == false) {
            if (g_selectedIngredientIndex > -1) {
                g_ingrSwapRefTime += g_myTimeDelta;
                g_ingrSwapRefTime += 200;
                if (g_ingrSwapRefTime >= 200) {
                    g_ingrSwapRefTime = 0;
                    g_ingrSwapDirection = 0;
                    g_selectedIngredientX = 0;
                    g_selectedIngredientY = 0;
                    int l_selectedIndex = g_selectedIngredientIndex;
                    int l_cursorIndex = g_cursorY * 8 + g_cursorX;
                    swapIngredients(l_selectedIndex, l_cursorIndex);
                    g_ingrColumnDropping = getHits();
                    if (g_ingrColumnDropping == false && g_swappingBack == false) {
                        g_ingrSwapDirection = l_cursorIndex - l_selectedIndex;
                        g_selectedIngredientIndex = l_selectedIndex;
                        g_swappingBack = true;
                        return;
                    } else {
                        g_ingrDropRefTime = 0;
                        g_swappingBack = false;
                        g_matchCombo = true;
                    }
                }
            } else {
                g_ingrSwapDirection = 0;
            }
        }

        for (byte l_index = 0; l_index < g_ingredientRefTimesArray.length; l_index++) {
            if (g_ingredientRefTimesArray[l_index] > -1
                    || getIngredientProperty(l_index, 3)) {
                g_ingredientRefTimesArray[l_index] += g_myTimeDelta;
                if (g_ingredientRefTimesArray[l_index] >= 500) {
                    g_ingredientRefTimesArray[l_index] = -1;
                    setIngredientProperty(l_index, 0, 0);
                    g_ingredientArray[l_index] = -1;
                    if (getIngredientProperty(l_index, 3)) {
                        setIngredientProperty(l_index, 2, 0);
                        setIngredientProperty(l_index, 3, 0);
                        g_ingrColumnDropping = true;
                    }
                }
            }
        }

        if (g_ingrColumnDropping) {
            l_burgerColumnDropping = 0;
            for (byte l_index = 0; l_index < g_ingredientRefTimesArray.length; l_index++) {
                if (g_ingredientArray[l_index] > -1
                        && getIngredientProperty(l_index, 0)) {
                    l_burgerColumnDropping = 1;
                    break;
                }
            }
            if (l_burgerColumnDropping != 0 && g_ingrDropRefTime <= 0) {
                // Wait for disappearing
            } // Drop column or generate new ingredients
            else {
                g_ingrDropRefTime += g_myTimeDelta;
                if (g_ingrDropRefTime >= 200) {
                    g_ingrDropRefTime = 0;

                    l_burgerColumnDropping = 0;
                    byte l_index = (byte) (g_ingredientArray.length - 1);
                    for (; l_index > -1; l_index--) {
                        if (g_ingredientArray[l_index] == -1
                                && isNormalIngredient(l_index)) {
                            int l_aboveIndex = l_index - 8;
                            if (l_aboveIndex > -1) {
                                swapIngredients(l_index, l_aboveIndex);
                            } else {
                                // Top row is filled from the upcoming row
                                g_ingredientArray[l_index] = g_upcomingIngredientRow[l_index
                                        % 8];

                            }
                        }
                    }
                    for (l_index = 0; l_index < g_ingredientArray.length; l_index++) {
                        if (g_ingredientArray[l_index] == -1
                                && isNormalIngredient(l_index)) {
                            l_burgerColumnDropping = 1;
                        }
                    }
                    if (l_burgerColumnDropping == 0) {
                        g_ingrColumnDropping = getHits();
                        if (g_ingrColumnDropping == false) {
                            // No possible moves left
                            if (findPossibleMove(false) == 0) {
                                createTextBox(0);
                                g_infoTimer = 0;
                            }
                            g_matchCombo = false;
                        }
                    } else {
                        castNewIngredients();
                        g_matchCombo = true;
                    }

                }
                g_ingrDropY = g_gridBlockSize;
            }
        } else {
            for (byte l_index = 0; l_index < g_ingredientArray.length; l_index++) {
                if (getIngredientProperty(l_index, 0)) {
                    setIngredientProperty(l_index, 0, 0);
                    g_ingredientArray[l_index] = -1;
                }
            }
        }
    }

    public static void checkSpecialIngredients() {
        if (g_ingrColumnDropping == false) {
            for (byte i = 0; i < g_ingredientArray.length; i++) {
                if (g_ingredientArray[i] > -1 && !isNormalIngredient(i)) {
                    g_ingredientArray[i] = -1;
                }
            }
            g_needIngredientCheck = false;
        }
    }

    public static void setIngredientProperty(int p_tileIndex,
                                             int p_propertyIndex, int p_value) {
        boolean l_allTiles = false;
        if (p_tileIndex < 0) {
            // set config for all items
            p_tileIndex = 0;
            l_allTiles = true;
        }
        // Loop through each IngredientsProperties array position
        for (; p_tileIndex < g_ingredientPropertiesArray.length; p_tileIndex++) {
            byte l_oldProperties = g_ingredientPropertiesArray[p_tileIndex];
            byte l_newProperties = 0;

            // Loop through all 8 property positions
            for (int l_bit = 0; l_bit < 8; l_bit++) {
                // keep every other property that is already set
                if ((l_oldProperties & (1 << l_bit)) != 0 && l_bit != p_propertyIndex) {
                    l_newProperties |= (1 << l_bit);
                    // set the requested property according to the value
                } else if (l_bit == p_propertyIndex) {
                    if (p_value != 0) {
                        l_newProperties |= (1 << l_bit);
                    }
                }
            }
            g_ingredientPropertiesArray[p_tileIndex] = l_newProperties;

            // if we were just setting something on a certain block, stop here.
            if (l_allTiles == false) {
                return;
            }
        }
    }

    public static boolean getIngredientProperty(int p_tileIndex,
                                                int p_propertyIndex) {
        // check index range
        if (p_tileIndex < 0
                || p_tileIndex >= g_ingredientPropertiesArray.length) {
            return false;
        }

        // Check is requested propety (on the IngredientsProperties[p_tileIndex]
        // position) is set
        if ((g_ingredientPropertiesArray[p_tileIndex] & (1 << p_propertyIndex)) != 0) {
            return true;
        }
        return false;
    }

    // An ingredient is normal when neither property 2 nor property 4 is set
    public static boolean isNormalIngredient(int p_tileIndex) {
        boolean result = !getIngredientProperty(p_tileIndex, 2);
        if (result) {
            result = !getIngredientProperty(p_tileIndex, 4);
        }
        return result;
    }

    public static void updateMoveHelper() {
        if (g_moveHelpDirection == 0) {
            // If player has no move left
            // Clear board, cast new items, disallow moves for now.
            if (g_textboxState == 0 && g_noMatches) {
                for (int i = 0; i < g_ingredientArray.length; i++) {
                    g_ingredientArray[i] = -1;
                }
                g_castNewIngredientsForceMatch = true;
                g_ingrColumnDropping = true;
                g_moveHelpDirection = 0;
                setIngredientProperty(-1, 1, 0);
                g_selectedIngredientIndex = -1;
                g_ingrSwapDirection = 0;
                g_noMatches = false;
            } // Busy, reset the helper timer
            else if (g_ingrSwapDirection != 0 || g_ingrColumnDropping) {
                g_infoTimer = 0;
            } else {
                g_infoTimer += g_myTimeDelta;

                // In game mode 4 the helper timer runs twice as fast.
                if (g_gameMode == 4) {
                    g_infoTimer += g_myTimeDelta;
                }
                if (g_infoTimer > (2 * 3000)) {
                    g_infoTimer = 0;
                    g_moveHelpDirection = findPossibleMove(true);
                    if (g_moveHelpDirection == 0) {
                        createTextBox(0);
                    }
                }
            }
        } else if (g_ingrColumnDropping) {
            g_moveHelpDirection = 0;
            setIngredientProperty(-1, 1, 0);
        }
    }

    public static void updateHud() {
        // treat ready animation
        if (g_matchCounterFries >= g_matchAmountFries || g_matchCounterCola >= g_matchAmountCola) {
            if (g_treatReadyRefTime >= 0) {
                g_treatReadyRefTime += g_myTimeDelta;
                if (g_treatReadyRefTime >= 200) {
                    g_treatReadyFrame += 1;

                    if (g_treatReadyFrame > 3) {
                        g_treatReadyFrame = 1;
                        g_treatReadyRefTime = -200;
                    } else {
                        g_treatReadyRefTime = 0;
                    }
                }
            } else {
                g_treatReadyRefTime += g_myTimeDelta;
                if (g_treatReadyRefTime >= 0) {
                    g_treatReadyFrame -= 1;
                    if (g_treatReadyFrame < 0) {
                        g_treatReadyFrame = 1;
                        g_treatReadyRefTime = 0;
                    } else {
                        g_treatReadyRefTime = -200;
                    }
                }
            }
        }
        if (g_milkShakeMovementRefTime > -1) {
            for (byte l_index = 0; l_index < g_ingredientArray.length; l_index++) {
                if (getIngredientProperty(l_index, 5)) {
                    setIngredientProperty(l_index, 4, 0);
                    setIngredientProperty(-1, 5, 0);
                    g_ingrColumnDropping = true;
                    break;
                }
            }
            g_milkShakeMovementRefTime = -1;
        }

        // Money is added to the level money over one second

        if (g_moneyAddingGoal > 0) {
            g_moneyAddingRefTime += g_myTimeDelta;
            g_moneyAddingLevel = (short) (g_moneyAddingGoal * g_moneyAddingRefTime / 1000);
            if (g_moneyAddingRefTime >= 1000) {
                g_currentLevelMoney += g_moneyAddingGoal;
                if (g_currentLevelMoney - g_moneyAddingGoal < g_levelMoneyGoal && g_currentLevelMoney >= g_levelMoneyGoal) {
                    activateTutorial(3);
                }
                g_moneyAddingLevel = 0;
                g_moneyAddingGoal = 0;
                g_moneyAddingRefTime = 0;
            }
        }
    }

    public static boolean updateFading(boolean p_inOut) {
        if (g_fadeAnimationRefTime > -1) {
            if (p_inOut == true) {
                g_fadeAnimationRefTime += g_myTimeDelta;
                if (g_fadeAnimationRefTime > 400) {
                    return true;
                }
            } else {
                if (g_fadeAnimationRefTime > 400) {
                    g_fadeAnimationRefTime = 400;
                }
                g_fadeAnimationRefTime -= g_myTimeDelta;
                if (g_fadeAnimationRefTime < 0) {
                    g_fadeAnimationRefTime = -1;
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public static void drawFading() {
        if (g_fadeAnimationRefTime > -1) {
            int l_fadeSize = 120 * g_fadeAnimationRefTime / 400;
            gfx_setClip(0, 0, 240, l_fadeSize);
            drawBackgroundColor();
            gfx_setClip(0, 0, l_fadeSize, 299);
            drawBackgroundColor();
            gfx_setClip(240 - l_fadeSize, 0, l_fadeSize, 299);
            drawBackgroundColor();
            gfx_setClip(0, 0, 240, 299);
        }
    }

	// Queues a tutorial phase once; the option flag remembers that it has been shown
	public static void activateTutorial( int phase )
	{
		if( g_gameMode == 1 )
			return;
		if( p_options[phase] == 1 )
			return;
		byte index = 0;
		while( index < g_tutorialPhaseStack.length )
		{
			if( g_tutorialPhaseStack[index] != -1 )
			{
				index++;
				continue;
			}
			g_tutorialPhaseStack[index] = (short)phase;
			if( phase == 14 )
			{
				if( g_rightCustomerWaitLevelPercentage > g_leftCustomerWaitLevelPercentage )
					g_tutorialPointerToRight = true;
				else
					g_tutorialPointerToRight = false;
			}
			else if( phase == 8 && index + 1 < g_tutorialPhaseStack.length )
			{
				g_tutorialPhaseStack[index + 1] = 9;
				p_options[9] = 1;
			}
			p_options[phase] = 1;
			mrg_saveOptions();
			break;
		}
	}

	public static void updateTutorial()
	{
		if( g_tutorialPhaseStack[0] != -1 )
		{
			if( g_tutorialTimer >= 0 )
			{
				g_tutorialTimer += g_myTimeDelta;
				if( g_tutorialPhaseStack[0] == 7 || g_tutorialPhaseStack[0] == 9 )
					g_tutorialTimer = 1001;
				if( g_tutorialTimer > 1000 )
				{
					createTextBox( 12 );
					g_tutorialTimer = -1000;
					if( g_gameMode == 4 && !g_allowTutorialLevelMovement && g_tutorialPhaseStack[0] == 6 )
						g_allowTutorialLevelMovement = true;
				}
			}
			else
			{
				if( g_tutorialPhaseStack[0] != 8 && g_tutorialPhaseStack[0] != 9 )
					g_tutorialTimer += g_myTimeDelta;
				else
					g_tutorialTimer = 0;
				if( g_tutorialTimer >= 0 )
				{
					// pop the finished phase off the stack
					for( byte index = 0; index < g_tutorialPhaseStack.length - 1; index++ )
						g_tutorialPhaseStack[index] = g_tutorialPhaseStack[index + 1];
					g_tutorialPhaseStack[g_tutorialPhaseStack.length - 1] = -1;
					g_tutorialTimer = 0;
					return;
				}
			}
		}
	}

	public static void drawTutorial()
	{
		if( g_tutorialPhaseStack[0] == -1 )
			return;
		int x;
		int y;
		int anchor;
		int transform;
		switch( g_tutorialPhaseStack[0] )
		{
			case 3:
				x = g_gridCornerX + 8 * g_gridBlockSize;
				y = g_gridCornerY + (8 * g_gridBlockSize >> 1);
				anchor = 10;
				transform = 0;
				break;
			case 4:
				x = g_gridCornerX + 8 * g_gridBlockSize + 13;
				y = g_gridCornerY + 8 * g_gridBlockSize;
				anchor = 24;
				transform = 0;
				break;
			case 5:
				if( g_customerProperties[3] == 0 )
					x = g_gameViewAreaX + g_gameViewAreaW - 44 * g_customerProperties[2] / 2000;
				else if( g_customerProperties[3] == 1 )
					x = g_gameViewAreaX + g_gameViewAreaW - 22;
				else
					x = -1;
				y = 92;
				anchor = 17;
				transform = 3;
				break;
			case 6:
				x = 165;
				y = 96;
				anchor = 17;
				transform = 3;
				break;
			case 8:
				x = -1;
				y = -1;
				anchor = 24;
				transform = 0;
				for( byte index = 0; index < g_ingredientArray.length; index++ )
				{
					if( getIngredientProperty( index, 2 ) )
					{
						x = g_gridCornerX + index % 8 * g_gridBlockSize;
						y = g_gridCornerY + index / 8 * g_gridBlockSize;
						break;
					}
				}
				break;
			case 10:
				x = g_treatX;
				y = g_lollipopY;
				anchor = 6;
				transform = 2;
				break;
			case 11:
				x = g_treatX;
				y = g_colaY;
				anchor = 6;
				transform = 2;
				break;
			case 12:
				x = g_treatX;
				y = g_friesY;
				anchor = 6;
				transform = 2;
				break;
			case 13:
				x = -1;
				y = -1;
				anchor = 24;
				transform = 0;
				for( byte index = 0; index < g_ingredientArray.length; index++ )
				{
					if( getIngredientProperty( index, 4 ) )
					{
						x = g_gridCornerX + index % 8 * g_gridBlockSize;
						y = g_gridCornerY + index / 8 * g_gridBlockSize;
						break;
					}
				}
				break;
			case 14:
				if( g_tutorialPointerToRight )
				{
					if( g_customerProperties[3] == 1 )
						x = 165;
					else
						x = -1;
				}
				else if( g_customerProperties[8] == 1 )
					x = 75;
				else
					x = -1;
				y = 92;
				anchor = 3;
				transform = 3;
				break;
			default:
				x = -1;
				y = -1;
				anchor = 0;
				transform = 0;
				break;
		}
		if( x != -1 )
		{
			// pointer wobbles along its direction
			if( transform == 0 || transform == 2 )
				x += g_sinTbl[gametime & 0x1ff] * 2 >> 14;
			if( transform == 1 || transform == 3 )
				y += g_sinTbl[gametime & 0x1ff] * 2 >> 14;
			gfx_drawImage( 68, x, y, anchor, transform );
		}
	}

	public static boolean updateTextBox()
	{
		if( g_textboxState == 0 && g_textBoxStack[0] > -1 )
			showTextBox( g_textBoxStack[0] );
		if( g_textboxState == 1 )
		{
			if( (g_textBoxStack[0] == 1 || g_textBoxStack[0] == 2 || g_textBoxStack[0] == 4) && g_infoTimer < 2000 )
				g_infoTimer += g_myTimeDelta;
			repaintScreen = true;
			return true;
		}
		if( g_textboxState == 2 )
		{
			g_infoTimer += g_myTimeDelta;
			if( g_infoTimer > 2000 )
			{
				g_infoTimer = 0;
				for( byte index = 0; index < g_textBoxStack.length - 1; index++ )
				{
					g_textBoxStack[index] = g_textBoxStack[index + 1];
					if( g_textBoxStack[index] == -1 )
						break;
				}
				g_textBoxStack[g_textBoxStack.length - 1] = -1;
				g_textboxState = 0;
				return false;
			}
		}
		return false;
	}

	public static boolean createTextBox( int textBoxId )
	{
		for( byte index = 0; index < g_textBoxStack.length; index++ )
		{
			if( g_textBoxStack[index] == -1 )
			{
				g_textBoxStack[index] = (byte)textBoxId;
				return true;
			}
		}
		return false;
	}

	public static void showTextBox( byte textBoxId )
	{
		String text;
		switch( textBoxId )
		{
			case 0:
				text = p_allTexts[57];
				g_noMatches = true;
				g_textboxState = 2;
				break;
			case 1:
			{
				String tokens = "" + g_tokensEarned;
				if( g_currentLevelMoney >= g_levelMoneyExpert )
					tokens = tokens + " x 2";
				String[] params = { "" + (g_level + 1), tokens };
				text = txt_stringParam( p_allTexts[62], params );
				g_textboxState = 1;
				break;
			}
			case 2:
				text = txt_stringParam( p_allTexts[63], "" + txt_addThousandSeparator( g_currentLevelMoney, "," ), 1 );
				menu_currentHighscoreTable = 0;
				if( hs_queryPlace( menu_currentHighscoreTable, g_currentLevelMoney ) > -1 )
					text = text + '\n' + p_allTexts[55];
				g_textboxState = 1;
				break;
			case 3:
				text = txt_stringParam( p_allTexts[65], "" + (g_level + 1), 1 );
				g_textboxState = 1;
				break;
			case 4:
			{
				String[] params = { "" + txt_addThousandSeparator( g_currentLevelMoney, "," ),
						"" + g_levelMoneyGoal,
						"" + g_totalLives };
				text = txt_stringParam( p_allTexts[66], params );
				g_textboxState = 1;
				break;
			}
			case 5:
				text = p_allTexts[70];
				g_textboxState = 1;
				break;
			case 7:
				text = p_allTexts[50];
				g_textboxState = 1;
				break;
			case 8:
				text = p_allTexts[51];
				g_textboxState = 1;
				break;
			case 10:
				text = p_allTexts[71];
				g_textboxState = 1;
				break;
			case 11:
				text = p_allTexts[72];
				g_textboxState = 1;
				break;
			case 12:
				// tutorial texts follow the tutorial phase numbering, starting at phase 3
				text = p_allTexts[73 + (g_tutorialPhaseStack[0] - 3)];
				g_textboxState = 1;
				break;
			case 13:
				text = p_allTexts[85];
				g_textboxState = 1;
				break;
			case 14:
				text = p_allTexts[86];
				g_textboxState = 1;
				break;
			default:
				g_textboxState = 0;
				return;
		}
		p_tb_makeBordered( 0, text, 19, 19, 202, 298 - gfx_getFontHeight( 1024 ) - 9 - 60, 19, 19, 8, true );
		textboxTimer = gametime + 200;
		mrg_resetKeys();
	}

	public static int tbi_getFont( int textBox, int imageId )
	{
		return 0;
	}

	public static int tbi_getFontColor( int textBox, int imageId )
	{
		if( imageId == 1 )
			return 16777215;
		return 16769536;
	}

	// returns width << 16 | height of an inline textbox image
	public static int tbi_getImageSize( int textBox, int imageId )
	{
		switch( imageId )
		{
			case 1:
				return gfx_stringWidth( 0, "$" + txt_addThousandSeparator( g_levelMoneyGoal, "," ) ) << 16
						| gfx_getFontHeight( 0 );
			case 2:
				return gfx_stringWidth( 0, "$" + txt_addThousandSeparator( g_levelMoneyExpert, "," ) ) << 16
						| gfx_getFontHeight( 0 );
			case 3:
				return gfx_stringWidth( 0, "$" + txt_addThousandSeparator( g_currentLevelMoney, "," ) ) << 16
						| gfx_getFontHeight( 0 );
			case 4:
				return gfx_stringWidth( 0, "$" + txt_addThousandSeparator( g_totalProfit, "," ) ) << 16
						| gfx_getFontHeight( 0 );
			case 5:
				return (22 << 16) | 16;
			case 6:
				return (19 << 16) | 34;
			case 7:
				return (23 << 16) | 30;
			case 8:
				return (15 << 16) | 30;
			case 9:
				return (18 << 16) | 30;
			default:
				return 0;
		}
	}

	public static void tbi_drawImage( int textBox, int imageId, int x, int y )
	{
		int imageHeight = gfx_getFontHeight( 0 );
		if( imageId == 5 )
			imageHeight = 16;
		if( imageId == 6 )
			imageHeight = 34;
		if( imageId == 7 )
			imageHeight = 30;
		if( imageId == 8 )
			imageHeight = 17;
		if( imageId == 9 )
			imageHeight = 19;
		if( y + imageHeight >= p_tbBorderY + 19 && y + imageHeight <= p_tbBorderY + p_tbBorderHeight - 19 )
		{
			gfx_setClip( p_tbBorderX, p_tbBorderY + 19, p_tbBorderWidth, p_tbBorderHeight - 19 );
			switch( imageId )
			{
				case 1:
					// money counts up to the target value
					if( g_moneyAddingLevel < g_levelMoneyGoal )
						g_moneyAddingLevel += g_levelMoneyGoal < 1000 ? g_myTimeDelta
								: g_levelMoneyGoal * g_myTimeDelta / 1000;
					if( g_moneyAddingLevel > g_levelMoneyGoal )
						g_moneyAddingLevel = g_levelMoneyGoal;
					gfx_drawString( 0, "$" + g_moneyAddingLevel, x, y, 20 );
					break;
				case 2:
					if( g_moneyAddingLevel == g_levelMoneyGoal && g_moneyAddingGoal < g_levelMoneyExpert )
						g_moneyAddingGoal += g_levelMoneyExpert < 1000 ? g_myTimeDelta
								: g_levelMoneyExpert * g_myTimeDelta / 1000;
					if( g_moneyAddingGoal > g_levelMoneyExpert )
						g_moneyAddingGoal = g_levelMoneyExpert;
					gfx_drawString( 0, "$" + g_moneyAddingGoal, x, y, 20 );
					break;
				case 3:
					if( g_moneyAddingLevel < g_currentLevelMoney )
						g_moneyAddingLevel += g_currentLevelMoney < 1000 ? g_myTimeDelta
								: g_currentLevelMoney * g_myTimeDelta / 1000;
					if( g_moneyAddingLevel > g_currentLevelMoney )
						g_moneyAddingLevel = g_currentLevelMoney;
					gfx_drawString( 0, "$" + g_moneyAddingLevel, x, y, 20 );
					break;
				case 4:
					if( g_moneyAddingGoal < g_totalProfit )
						g_moneyAddingGoal += g_totalProfit < 1000 ? g_myTimeDelta : g_totalProfit * g_myTimeDelta / 1000;
					if( g_moneyAddingGoal > g_totalProfit )
						g_moneyAddingGoal = g_totalProfit;
					gfx_drawString( 0, "$" + g_moneyAddingGoal, x, y, 20 );
					break;
				case 5:
					gfx_drawImage( 70, x, y, 20, 0 );
					break;
				case 6:
					gfx_drawImage( 77, x, y, 20, 0 );
					break;
				case 7:
					gfx_drawImage( 71, x, y, 20, 0 );
					break;
				case 8:
					gfx_drawImage( 61, x, y, 20, 0 );
					break;
				case 9:
					gfx_drawImage( 60, x, y, 20, 0 );
					break;
				default:
					break;
			}
			gfx_setClip( 0, 0, 240, 299 );
			return;
		}
	}

	public static void brgPlaySound( int soundId, int loops )
	{
	}

	// scrolls the completion text upwards and restarts it once it has left the screen
	public static void updateQuestCompleted()
	{
		if( g_gameCompletedScreenTextFPY >> 12 < -p_tbBorderHeight )
			g_gameCompletedScreenTextFPY = 1224704;
		g_gameCompletedScreenTextFPY -= 80 * timedelta;
	}

	public static void drawQuestCompleted()
	{
		p_activeGraphics.setColor( 4115711 );
		p_activeGraphics.fillRect( 0, 0, 240, 299 );
		p_activeGraphics.setColor( 16777215 );
		p_bgColor = 0;
		tb_draw( p_tbFont, 19, g_gameCompletedScreenTextFPY >> 12, p_tbCurrentLine );
	}

	public static void game_paint()
	{
		if( g_gameMode == 3 )
		{
			repaintAll = false;
			return;
		}
		if( g_gameMode == 2 )
		{
			drawShop();
			if( g_textboxState == 1 )
				drawTextBox();
			repaintAll = false;
			return;
		}
		if( g_gameState == 6 )
		{
			drawQuestCompleted();
			em_paintSoftkeys( 22, -1 );
			repaintAll = false;
			return;
		}
		drawBackground();
		drawCustomers();
		drawIngredientGrid();
		drawHUD();
		if( g_gameMode != 4 && g_showDailyGoalTextTime > 0 && g_showDailyGoalTextTime < 2000 )
		{
			p_activeGraphics.setColor( 16777215 );
			p_bgColor = 0;
			int textY = 149 - g_showDailyGoalTextTime * 149 / 2 / 2000;
			int textX = 120 + (g_sinTbl[gametime >> 2 & 0x1ff] * 15 >> 14);
			if( g_gameMode == 0 )
			{
				if( g_currentLevelMoney >= g_levelMoneyExpert )
				{
					int expertY = 149 - (2000 - g_showDailyGoalTextTime) * 149 / 2 / 2000;
					gfx_drawString( 1024, p_allTexts[59], textX, expertY, 33 );
				}
				else
					gfx_drawString( 1024, p_allTexts[58], textX, textY, 33 );
			}
			else if( g_currentLevelMoney >= g_levelMoneyExpert )
				gfx_drawString( 1024, p_allTexts[60], textX, textY, 33 );
			else
				gfx_drawString( 1024, p_allTexts[61], textX, textY, 33 );
		}
		drawTutorial();
		if( g_textboxState == 1 || g_textboxState == 2 )
			drawTextBox();
		drawFading();
		if( g_textboxState == 1 )
			em_paintSoftkeys( 22, -1 );
		else
		{
			gfx_drawImage( 0, 240, 299, 40, 0 );
			if( g_gameMode == 1 || g_level > 0 || g_useCola || g_useFries )
				gfx_drawImage( 0, 0, 299, 36, 2 );
			em_paintSoftkeys( -1, -1 );
		}
		repaintAll = false;
	}

	public static void drawTextBox()
	{
		drawTextBox( p_tbBorderX, p_tbBorderY, p_tbBorderWidth, p_tbBorderHeight, true );
	}

	public static void drawTextBox( int x, int y, int width, int height, boolean drawText )
	{
		// slide in from the top while the textbox timer runs
		if( gametime < textboxTimer )
			y -= (textboxTimer - gametime) * (y + height) / 200;
		drawTextBoxBorders( x, y, width, height );
		if( drawText )
		{
			p_activeGraphics.setColor( 16777215 );
			p_bgColor = 0;
			tb_draw( p_tbFont, x + 19, y + 19, p_tbCurrentLine );
			if( cursorBlink )
			{
				boolean canScrollUp = false;
				if( p_tbCurrentLine > 0 )
					canScrollUp = true;
				boolean canScrollDown = false;
				if( p_tbCurrentLine < p_tb_lineCount - 1 )
					canScrollDown = true;
				em_paintScrollArrows( canScrollUp, canScrollDown );
			}
		}
	}

	public static void drawBorders( int x, int y, int width, int height )
	{
		gfx_setClip( x + 10, y, width - 20, height );
		for( int pos = x + 10; pos < x + width - 10; pos += 6 )
		{
			gfx_drawImage( 52, pos, y, 20, 0 );
			gfx_drawImage( 52, pos, y + height, 36, 5 );
		}
		gfx_setClip( 0, 0, 240, 299 );
		gfx_setClip( x, y + 10, width, height - 20 );
		for( int pos = y + 10; pos < y + height - 10; pos += 6 )
		{
			gfx_drawImage( 52, x, pos, 20, 6 );
			gfx_drawImage( 52, x + width, pos, 24, 1 );
		}
		gfx_setClip( 0, 0, 240, 299 );
		gfx_drawImage( 51, x, y, 20, 0 );
		gfx_drawImage( 51, x + width, y, 24, 4 );
		gfx_drawImage( 51, x, y + height, 36, 5 );
		gfx_drawImage( 51, x + width, y + height, 40, 2 );
	}

	public static void drawTextBoxBorders( int x, int y, int width, int height )
	{
		p_activeGraphics.setColor( 1139770 );
		p_activeGraphics.fillRect( x + 19, y, width - 38, height );
		gfx_setClip( x + 19, y, width - 38, height );
		for( int pos = x + 19; pos < x + width - 19; pos += 43 )
		{
			gfx_drawImage( 5, pos, y, 20, 0 );
			gfx_drawImage( 5, pos, y + height, 36, 5 );
		}
		gfx_setClip( 0, 0, 240, 299 );
		gfx_setClip( x, y, width, height );
		for( int pos = y + 26; pos < y + height - 26; pos += 60 )
		{
			gfx_drawImage( 4, x, pos, 20, 0 );
			gfx_drawImage( 4, x + width, pos, 24, 4 );
		}
		gfx_setClip( 0, 0, 240, 299 );
		gfx_drawImage( 3, x, y, 20, 0 );
		gfx_drawImage( 3, x + width, y, 24, 4 );
		gfx_drawImage( 3, x, y + height, 36, 5 );
		gfx_drawImage( 3, x + width, y + height, 40, 2 );
	}

    public static void drawBackground() {
        // Draw background
        int[] tmpColors1 = {0xecc672, 0xcbcbcb, 0xf3eccd, 0x9cc2d7, 0xdbdbdc};
        int[] tmpColors2 = {0xffd0a8, 0xd2cbf4, 0xffc74a, 0x00c3cA, 0x061832};
        int img1, img2, img3;

        // One background set per five levels
        int bgType = g_level / 5;

        p_activeGraphics.setColor(tmpColors2[bgType]);
        p_activeGraphics.fillRect(0, 0, 240, 48);
        p_activeGraphics.setColor(tmpColors1[bgType]);
        p_activeGraphics.fillRect(0, 48, 240, 251);

        img1 = 114 + bgType;
        img2 = 109 + bgType;
        img3 = 104 + bgType;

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
            tempBase = (byte) (customerSideCnt * 5);
            img = -1;
            percentage = (customerSideCnt == 0 ? g_rightCustomerWaitLevelPercentage : g_leftCustomerWaitLevelPercentage);
            speechBubbleHeightPercentage = 0;

            //NOTE: If the characterID is valid
            if (g_customerProperties[tempBase] > -1) {
                //Base image for the customer
                img = 119 + (g_customerProperties[tempBase] * 3);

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

        if (g_customerProperties[3 + tempBase] == 4 || g_customerProperties[3 + tempBase] == 5)
            return;

        else if (g_customerProperties[3 + tempBase] == 0)
            customerTray = -45;

            // Sliding in
        else if (g_customerProperties[3 + tempBase] == 1) {
            if (player == 0) {
                if (g_rightTrayRefTime < 1000) {
                    g_rightTrayRefTime += g_myTimeDelta;
                    if (g_rightTrayRefTime >= 1000) g_rightTrayRefTime = 1000;

                    customerTray = 285 - 120 * g_rightTrayRefTime / 1000;
                }
            } else {
                if (g_leftTrayRefTime < 1000) {
                    g_leftTrayRefTime += g_myTimeDelta;
                    if (g_leftTrayRefTime >= 1000) g_leftTrayRefTime = 1000;

                    customerTray = 120 * g_leftTrayRefTime / 1000 - 45;
                }
            }
        }
        // Sliding out
        else if (g_customerProperties[3 + tempBase] == 2 || (g_customerProperties[3 + tempBase] == 3 && g_customerProperties[2 + tempBase] > 1000)) {
            if (player == 0) {
                if (g_rightTrayRefTime > 0) {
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

            if (tempBase == 0) {
                ingredientID = g_customerBurgerIngredients[ingredientCounter];
            } else {
                ingredientID = g_customerBurgerIngredients[ingredientCounter + g_maxIngredientsInBurger];
            }

            if (ingredientID > -1) {
                tmpY -= 3;

                if (ingredientCounter % 2 == 0) gfx_drawImage(96 + ingredientID, tmpX - 1, tmpY, 3, 0);
                else gfx_drawImage(96 + ingredientID, tmpX + 1, tmpY, 3, 4);

                if (tmpY < 0) break;
            } else {
                if (ingredientCounter == 0) tmpY -= 2;
                break;
            }
        }

        // Top layer
        tmpY -= 3;
        gfx_drawImage(95, tmpX, tmpY, 3, 0);

        // Side items
        if (g_customerProperties[4 + tempBase] == 1 || g_customerProperties[4 + tempBase] == 3) {
            gfx_drawImage(90, (tmpX - 22 + 2), 105, 36, 0);
        }
        if (g_customerProperties[4 + tempBase] == 2 || g_customerProperties[4 + tempBase] == 3) {
            gfx_drawImage(91, (tmpX + 22 - 2), 107, 40, 0);
        }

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

        bubbleW = 15 + 2;

        for (int i = 0; i < 7; i++) {
            if (g_customerNeededIngredients[i + player * 7] > 0) {
                bubbleW += 18;
            }
        }

        int xPos = g_gameViewAreaX;
        int yPos = 0;

        bubbleH = g_speechBubbleHeight;

        for (bubbleCnt = 0; bubbleCnt < 2 && g_customerProperties[3 + tempBase] == 1; bubbleCnt++) {
            //Draw the speech bubble
            if (player == 0) xPos = 240 - gfx_getImageWidth(img) - 12 - bubbleW;
            else xPos = g_gameViewAreaX + gfx_getImageWidth(img) + 12;

            if (g_firstCustomer == player) {
                yPos = 103 - g_speechBubbleHeight;
            } else {
                yPos = 103 - (g_speechBubbleHeight * 2);
            }

            int imgA = 142, imgB = 141;

            // Second pass: tinted bubble clipped to the wait level
            if (bubbleCnt != 0) {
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
                    if (gfx_getFontHeight(3) > 8)
                        ingredientY = gfx_getFontHeight(3) + (gfx_getImageHeight(53 + i) >> 1);
                    else ingredientY = gfx_getImageHeight(53 + i);

                    gfx_drawImage(53 + i, ingredientX, yPos + (bubbleH - ingredientY), 20, 0);

                    p_activeGraphics.setColor(0x000000);
                    gfx_drawString(3, "" + ingredientCount, ingredientX, yPos + (bubbleH - ingredientY) + (ingredientY >> 2), 20);
                }
                if (ingredientCount > 0) ingredientX += gfx_getImageWidth(53 + i) + 1;
            }

            if (tempBase == 0) {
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
        gfx_setClip(g_gridCornerX - (g_gridBlockSize >> 2), g_gridCornerY - (g_gridBlockSize >> 2), g_gridBlockSize * 8 + (g_gridBlockSize >> 1), g_gridBlockSize * 8 + (g_gridBlockSize >> 1));

        int tx, ty;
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

            if (g_ingredientArray[i] > -1) {
                gfx_drawImage(53 + g_ingredientArray[i], tx, ty, 20, 0);
            } else if (getIngredientProperty(i, 2)) {
                int img = 60;

                gfx_drawImage(img, (tx + ((17 - gfx_getImageWidth(img)) >> 1)), ty, 20, 0);

            } else if (getIngredientProperty(i, 4)) {
                int img = 61;

                gfx_drawImage(img, tx, ty, 20, 0);
            }
        }

        p_activeGraphics.setColor(0);
        p_activeGraphics.drawRect(g_gridCornerX, g_gridCornerY, 8 * g_gridBlockSize, 8 * g_gridBlockSize);
        p_activeGraphics.drawRect(g_gridCornerX - 1, g_gridCornerY - 1, 8 * g_gridBlockSize + 2, 8 * g_gridBlockSize + 2);

        if (g_moveHelpDirection != 0) {
            int tx2, ty2;

            // Draw helping arrows for moving ingredient
            for (byte i = 0; i < g_ingredientArray.length; i++) {
                if (getIngredientProperty(i, 1)) {
                    tx2 = g_gridCornerX + ((i % 8) * g_gridBlockSize);
                    ty2 = g_gridCornerY + ((i / 8) * g_gridBlockSize);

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
            p_activeGraphics.setColor(0xFF0000);
        } else {
            p_activeGraphics.setColor(0xffff00);
        }
        p_activeGraphics.drawRect(g_gridCornerX + (g_cursorX * g_gridBlockSize), g_gridCornerY + (g_cursorY * g_gridBlockSize), g_gridBlockSize, g_gridBlockSize);

        // Reset clipping
        gfx_setClip(0, 0, 240, 299);
    }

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
                gfx_setClip(g_treatX - 11, g_friesY + 15 - fillHeight, 23, fillHeight);
            } else {
                gfx_drawImage(72 + g_treatReadyFrame, g_treatX, g_friesY, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
            gfx_drawImage(71, g_treatX, g_friesY, Graphics.HCENTER | Graphics.VCENTER, 0);
            if (g_matchCounterFries >= g_matchAmountFries) {
                int bounce = g_sinTbl[gametime & 0x1ff] * 2 >> 13;
                gfx_drawImage(94, g_treatX + 11, g_friesY + bounce, Graphics.TOP | Graphics.RIGHT, 0);
            }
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
        if (g_textBoxStack[0] != 3) {
            if (g_currentLevelMoney < g_levelMoneyExpert) {
                // Example with barHeight 160, money 300, adding goal 100 and expert 800: 160 * 400
                // / 800 = 80. The result can exceed barHeight; the pending segment drawn below is
                // then pinned to the top.
                moneyAddingHeight = barHeight * (g_currentLevelMoney + g_moneyAddingGoal) / g_levelMoneyExpert;
                moneyHeight = barHeight * (g_currentLevelMoney + g_moneyAddingLevel) / g_levelMoneyExpert;
            } else {
                moneyHeight = barHeight;
            }
        }
        int timeHeight;
        if (g_gameMode == 4) {
            timeHeight = 0;
        } else {
            timeHeight = barHeight * g_levelTime / g_levelTimeLimit;
        }
        int margin = 4;
        gfx_setClip(moneyBarX, g_gridCornerY - 4, 28, barHeight + 4);
        drawBarColors(0, moneyBarX, g_gridCornerY, 13, barHeight - moneyHeight);
        drawBarColors(4, moneyBarX, moneyAddingHeight > barHeight ? g_gridCornerY : g_gridCornerY + barHeight - moneyAddingHeight,
                13, moneyAddingHeight - moneyHeight);
        if (g_currentLevelMoney >= g_levelMoneyGoal) {
            drawBarColors(3, moneyBarX, moneyHeight > barHeight ? g_gridCornerY : g_gridCornerY + barHeight - moneyHeight,
                    13, moneyHeight);
        } else {
            drawBarColors(2, moneyBarX, g_gridCornerY + barHeight - moneyHeight, 13, moneyHeight);
        }
        gfx_drawImage(84, moneyBarX, g_gridCornerY, Graphics.BOTTOM | Graphics.LEFT, 0);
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
                g_textBoxStack[g_textBoxStack.length - 1] = -1;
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
            if (mrg_isKey(131076) && g_merchandiseStarsAdded[g_selectedMerchandise] > 0) {
                g_merchandiseStarsAdded[g_selectedMerchandise]--;
                g_totalTokens += getPrice(g_selectedMerchandise); //re-add price
                g_tokensUsedInShop -= getPrice(g_selectedMerchandise);
            }
            //start fading out of the shop
            if (mrg_isKey(key, 8)) {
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
        return g_shopPrices[((merchandise * 6) +
                g_merchandiseStars[merchandise] + g_merchandiseStarsAdded[merchandise])];
    }
    
    public static void exitShop() {
        for (byte i = 0; i < g_merchandiseStarsAdded.length; i++) {
            g_merchandiseStars[i] += g_merchandiseStarsAdded[i];
        }
        g_tokensUsedInShop = 0;
        startLevel(g_level, (byte) 0);
    }
    
    public static void updateShop() {
        if (g_infoTimer > -1) {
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
        gfx_drawImage(45 + (gametime >> 8) % 4, tokenX, g_itemY,
                Graphics.BOTTOM | Graphics.LEFT, 0);
        gfx_drawString(3, g_totalTokens + "", tokenX - 2, g_itemY,
                Graphics.RIGHT | Graphics.BOTTOM);
        if (g_shopHeight > 299) {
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
    
    public static void generateHighscores() {
        hs_load(menu_currentHighscoreTable);
        StringBuffer p_hsStringBuf = new StringBuffer();
        for (int hi = 0; hi < 10; hi++) {
            p_hsStringBuf.append(txt_stringParam(txt_stringParam(txt_stringParam(p_allTexts[49],
                    "" + hs_data_int[hi + 10], 1), hs_data_string[hi], 2),
                    txt_addThousandSeparator(hs_data_int[hi], ","), 3));
            p_hsStringBuf.append("\n");
        }
        hs_unload();
        p_tb_makeBordered(1024, p_hsStringBuf.toString(),
                7, gfx_getFontHeight(0) * 2, //one text line later
                226, 298 - gfx_getFontHeight(0) - 19 -
                gfx_getFontHeight(0) * 2, 0, 0, 8, true);
    }
    
    public static void addHighscore(int score) {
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
        return tableID == 0? 1000 : 20000;
    }
    
    public static int game_hs_defaultextra(int tableID, int entryID) {
        return 0;
    }
    
    public static String game_hs_defaultname(int tableID, int entryID) {
        return (entryID == 9) ? p_allTexts[24] : p_allTexts[23];
    }
    
//</editor-fold>

    public MrGame() {
        super(false);
    }
    
    public MrGame(S midlet) {        
        super(false);
        p_start = midlet;
        p_mrgame = this;
        setFullScreenMode(true);
        p_thread = new Thread(this);
    }
}
