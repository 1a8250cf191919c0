import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable
{

	public static int[]				p_crc_table;
	public static int					p_crc32_value;
	public static int					p_pngpos;
	public static int					p_pngsize;
	public static final byte[]		CHUNK_IHDR		= "IHDR".getBytes();
	public static final byte[]		CHUNK_PLTE		= "PLTE".getBytes();
	public static final byte[]		CHUNK_tRNS		= "tRNS".getBytes();
	public static final byte[]		CHUNK_IEND		= "IEND".getBytes();
	public static final byte[]		CHUNK_IDAT		= "IDAT".getBytes();

	public static short[][]	p_globalPalettes;					// [palette][entry]
	public static boolean				p_gp_loaded		= false;

	/**
	 * Holds the content of one chunk. Stored blocks are capped so that 5 + payload fits.
	 */
	public static byte[]				p_temptable		= new byte[4096];
	public static byte[]				p_pngtable		= new byte[6090];

	public static int					p_pngloader_palindex;
	public static boolean				p_pngloader_swapxy;
	public static int					p_pngloader_xres;
	public static int					p_pngloader_yres;
	public static byte[]				p_tempimage		= new byte[6090];
	public static int					p_pngloader_flen;
	public static int					p_pngloader_spos;

	public static Image[]					p_allImages		= new Image[191];
	public static int[]					p_gfx_typetable_fake	= new int[191];

	public static int					p_pngloader_imagedatapos;

	public static Font hack_font_b1 = Font.getFont( Font.FACE_SYSTEM , Font.STYLE_PLAIN, Font.SIZE_SMALL );
	public static Font hack_font_b2 = Font.getFont( Font.FACE_PROPORTIONAL , Font.STYLE_BOLD, Font.SIZE_MEDIUM );
	public static Font hack_font_b3 = Font.getFont( Font.FACE_PROPORTIONAL , Font.STYLE_BOLD, Font.SIZE_LARGE );
	public static Font hack_font_sm = Font.getFont( Font.FACE_SYSTEM , Font.STYLE_PLAIN, Font.SIZE_SMALL );

	public static int					p_bgColor;
	
	public static int[]				p_keyBuffer				= new int[20];
	public static boolean[]			p_keys					= new boolean[90];
	public static boolean[]			p_keyTypeBuffer			= new boolean[20];
	public static int					p_keyCounter			= 0;
	public static boolean				p_newKeyEvent;

	public static Graphics			p_activeGraphics;
	public static boolean				p_doPaint						= false;
	public static boolean				p_paintFinished;

	public static int					p_hacktime						= 0;
	public static int					p_oldhacktime					= 0;

	public static ByteArrayOutputStream		p_be_byteStream;
	public static DataOutputStream				p_be_dataStream;

	public static ByteArrayInputStream			p_bd_byteStream;
	public static DataInputStream				p_bd_dataStream;

	public static boolean			p_inGame;
	public static boolean			p_gameDisplay;
	public static boolean			p_forcedPaint;

	public static boolean			p_paused;
	public static boolean			repaintScreen;
	public static boolean			repaintAll;

	public static S				p_start;
	public static Thread			p_thread;
	public static MrGame			p_mrgame;

	public static int					p_lastUserActionTime;
	public static Object				p_batterySaver			= new Object();
	public static boolean				p_batterySaving;

	public static boolean			p_em_gotoGame;
	public static boolean			p_em_introMode;
	public static boolean			p_em_confirming;
	
	public static boolean	p_gameIntroInited;
	public static boolean	p_game_menuInited;

	public static int		p_em_confirmElement;
	public static String	p_em_confirmText;

	public static int				p_em_menuStack[]		= new int[5];
	public static int				p_em_pointerStack[]		= new int[5];
	public static int				p_em_currentMenuElements[]	= new int[8];
	public static int				p_em_stackPos;
	public static int				p_em_currentMenuPointer;
	public static int				p_em_currentMenuLength;
	public static int				p_em_currentMenuType;
	public static int				p_em_currentMenuTopic;
	public static int				p_em_currentMenuScroll;
	public static int				p_em_specialStartMenu;
	public static int				p_em_specialIngameMenu;
	public static int				p_em_textboxCurrentLine;
	public static int				p_em_maxLines;
	public static int				p_em_cursorY;

	public static int					p_confirmationPage;
	

	public static int				hs_currentTable;
	
	public static int[]			hs_data_int;
	public static String[]			hs_data_string;
	
	
	
	public static String			p_tb_text;
	public static short[]			p_tb_stuff				= new short[900];
	public static short[]			p_tb_lines				= new short[150];
	public static short[]			p_tb_images				= new short[80];
	public static int				p_tb_stuffCount;
	public static int				p_tb_imageCount;
	public static int				p_tb_lineCount;
	public static int				p_tb_anchorCount;
	public static int				p_tb_realLineCount;
	public static int				p_tb_boxSizeHeight;
	public static int				p_tb_stuffHeight;
	public static int				p_tb_avgLinesPerPage;
	public static int				p_tb_currenBoxId;
	public static boolean			p_tb_oldBehavior;
	
	
	public static int				p_tbBackupId;
	public static int				tb_maxLines;
	public static int				tb_numLines;
	public static int				tb_numPages;
	public static int				tb_lScrollLine;
	public static int				p_tbBackupFont;
	public static int				p_tbBackupWidth;
	public static int				p_tbBackupHeight;
	public static String			p_tbBackupString;
	public static boolean			p_tbBackupEmulateOld;
	
	public static int	p_tbBorderX;
	public static int	p_tbBorderY;
	public static int	p_tbBorderWidth;
	public static int	p_tbBorderHeight;
	public static int	p_tbTextX;
	public static int	p_tbTextY;
	public static int	p_tbMaxLineWidth;
	public static int	p_tbFont;
	
	public static int				p_tbCurrentLine;
	public static boolean			tb_loadFinished;
	
	
	public static int				p_cal_secs;
	public static int				p_cal_day;
	public static int				p_cal_month;
	public static int				p_cal_year;
	public static String			p_cal_tmpstr;
	public static int				p_cal_timezoneTemp;
	
	public static String	p_textinputString;
	public static int		p_textinputOkLabel;
	public static String	p_textinputCaption;
	public static boolean	p_textinputDisplay;
	public static int		p_textinputMaxLength;
	public static int		p_textinputLastKey;
	public static int		p_textinputLastKeyTime;
	public static int		p_textinputCurChar;
	public static byte[]	p_textinputCharMapIndex;
	public static byte[]	p_textinputCharMap;
	public static boolean	p_textinputDone;
	


	public static int	p_clip_x;
	public static int	p_clip_y;
	public static int	p_clip_width;
	public static int	p_clip_height;

	public static int	p_fonts_activeFont		= -1;
	public static int	p_fonts_activeFrame				= -1;
	public static Graphics	p_fonts_activeGraphics	= null;


	public static int				frameNum;
	public static int				smoothtime;
	public static int				gametime;
	public static int				timedelta;
	public static boolean			cursorBlink;
	public static int				p_lastCursorBlink;
	public static boolean			gametimePaused;

	public static int				p_mspf;
	public static int				p_starttime;
	public static int				p_realtime;
	public static int				p_lasttime;
	public static int[]			p_timebuffer    = new int[4];
	public static int				p_timebufferlen;



	public static byte[]			p_options;
	public static byte[]			p_indexTable1;
	public static short[]			p_indexTable2;
	public static int[]			p_indexTable3;

	public static boolean			mainTextLoaded;
	public static boolean			p_mainGroupsLoaded;
	public static boolean			p_lb_fillScreen;
	public static int				p_loadingBoxCounter;


	public static DataInputStream					p_currentFile;
	public static String[]							p_allTexts			= new String[88];

	public static Random			rand_randomi;

	public static int g_introText;
	public static int g_gameMode;
	public static byte g_level;
	public static short g_totalTokens;
	public static short g_tokensUsedInShop;
	public static int g_totalProfit;
	public static byte g_totalLives;
	public static byte[] g_merchandiseStars;
	public static boolean g_shopInfoShowed;
	public static boolean g_tutorialVisited;
	public static int g_menuAnimationRefTime;
	public static boolean g_drawBackground;
	public static int loading_lastTime, loading_counter;
	public static int g_topicCenteredY;
	public static short g_backgroundColorLineHeight;
	public static byte menu_currentHighscoreTable;
	public static int textboxTimer;
	public static boolean g_exitGame;
	public static boolean g_soundPause;
	public static int g_gameViewAreaX;
	public static int g_gameViewAreaY;
	public static int g_gameViewAreaW;
	public static int g_gameViewAreaH;
	public static int g_gameViewAreaCenterX;
	public static int g_gameViewAreaCenterY;
	public static byte g_selectedTreatIndex;
	public static byte g_cursorArea;
	public static int g_selectKeyCode;
	public static int g_menuKeyCode;
	public static int g_levelTimeLimit;
	public static int g_gameState;
	public static int g_myTimeDelta;
	public static int g_levelTime;
	public static byte g_levelIngredientAmount;
	public static byte g_levelBurgerAmount;
	public static short[] g_sinTbl;
	public static short g_showDailyGoalTextTime;
	public static short g_burgersServed;
	public static short g_drinksServed;
	public static short g_friesServed;
	public static byte g_textboxState;
	public static int g_infoTimer;
	public static boolean g_useFries;
	public static boolean g_useCola;
	public static short g_matchAmountFries, g_matchAmountCola;
	public static short[] g_shopPrices;
	public static int[] g_hudBarColors;
	public static byte[] g_textBoxStack;
	public static int g_currentMusic;
	public static int g_fadeAnimationRefTime;
	public static short[] g_tutorialPhaseStack;
	public static short g_tutorialTimer;
	public static boolean g_tutorialPointerToRight;
	public static boolean g_allowTutorialLevelMovement;
	public static int g_gameCompletedScreenTextFPY;
	public static boolean g_firstCustomerArrived;
	public static short[] g_levelMoneyData;
	public static byte[] g_ingredientArray;
	public static byte[] g_ingredientPropertiesArray;
	public static byte[] g_upcomingIngredientRow;
	public static int g_moveHelpDirection;
	public static short[] g_ingredientRefTimesArray;
	public static byte[] g_ingredientTextsArray;
	public static int g_selectedIngredientIndex;
	public static int g_cursorX;
	public static int g_cursorY;
	public static int g_ingrSwapDirection;
	public static boolean g_swappingBack;
	public static byte g_maxIngredientsInBurger;
	public static byte[] g_customerBurgerIngredients;
	public static int g_gridBlockSize;
	public static int g_gridCornerX, g_gridCornerY;
	public static boolean g_noMatches;
	public static boolean g_ingrColumnDropping;
	public static boolean g_needIngredientCheck;
	public static short g_tokensEarned;
	public static int g_matchCounterMilkShake;
	public static boolean g_matchCombo;
	public static boolean g_castNewIngredientsForceMatch;
	public static int g_selectedIngredientX, g_selectedIngredientY;
	public static int g_ingrSwapRefTime, g_ingrDropRefTime;
	public static int g_ingrDropY;
	public static int g_currentLevelMoney;
	public static short g_levelMoneyGoal;
	public static short g_levelMoneyExpert;
	public static int g_rightTrayRefTime;
	public static int g_leftTrayRefTime;
	public static int[] g_wallDetailY;
	public static int g_moneyAddingLevel;
	public static int g_moneyAddingGoal;
	public static short g_moneyAddingRefTime;
	public static int[] g_customerProperties;
	public static byte g_firstCustomer;
	public static int g_customerMaxWaitTime;
	public static int g_rightCustomerWaitLevelPercentage, g_leftCustomerWaitLevelPercentage;
	public static int g_newCustomerArrivalTime;
	public static int[] g_customerNeededIngredients;
	public static int g_reduceRightWaitLevel, g_reduceLeftWaitLevel;
	public static short g_rightBurgerPrice, g_leftBurgerPrice;
	public static short g_rightCustomerPaymentFlyingRefTime, g_leftCustomerPaymentFlyingRefTime;
	public static short g_speechBubbleHeight;
	public static byte[] g_burgerArray;
	public static short[] g_burgerPrices;
	public static int g_matchCounterCola;
	public static int g_matchCounterFries;
	public static int g_lollipopAmount;
	public static int g_treatReadyFrame;
	public static int g_treatReadyRefTime;
	public static int g_treatX;
	public static int g_lollipopY;
	public static int g_friesY;
	public static int g_colaY;
	public static int g_milkShakeMovementRefTime;
	public static byte g_selectedMerchandise;
	public static byte[] g_merchandiseStarsAdded;
	public static int g_shopHeight;
	public static byte g_shopViewScrollerIndex;
	public static byte g_maxScrollerIndex;
	public static int g_itemY;


	/**
	 * Generates the CRC-32 checksum table.
	 */
	public static void p_make_crc_table()
	{
		p_crc_table = new int[256];
		int c;
		int n, k;
		for (n = 0; n < 256; n++)
		{
			c = n;
			for (k = 0; k < 8; k++)
			{
				// Reflected CRC-32 polynomial as used by PNG, one table entry per byte value.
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
		// The table is built lazily on first use. p_crc32_value must be reset by the caller before
		// a new checksum.
		if (p_crc_table == null)
		{
			p_make_crc_table();
		}

		for (int n = 0; n < len; n++)
		{
			// Only the low 8 bits of crc ^ buf[n] are used, so the sign extension of negative
			// bytes does not matter.
			p_crc32_value = p_crc_table[(p_crc32_value ^ buf[n]) & 0xff] ^ (p_crc32_value >>> 8);
		}
	}

	public static void p_int2table( int pos, int value)
	{
		// Stores value big-endian at pos..pos+3, as PNG length and IHDR fields require.
		p_temptable[pos+0] = (byte)(value >>> 24);
		p_temptable[pos+1] = (byte)((value >>> 16) & 0xff);
		p_temptable[pos+2] = (byte)((value >>> 8) & 0xff);
		p_temptable[pos+3] = (byte)((value) & 0xff);
	}

	public static void p_bytea2png( byte[] word, int count)
	{
		for (int n = 0; n < count; n++)
		{
			p_pngtable[p_pngpos++] = word[n];
		}
	}

	public static void p_int2png( int value)
	{
		// Big-endian. The byte cast keeps only the low 8 bits, so no mask is needed.
		p_pngtable[p_pngpos++] = (byte)(value >>> 24);
		p_pngtable[p_pngpos++] = (byte)(value >>> 16);
		p_pngtable[p_pngpos++] = (byte)(value >>> 8);
		p_pngtable[p_pngpos++] = (byte)(value);
	}

	/**
	 * The chunk data is always taken from p_temptable, so the caller fills it before calling.
	 * length 0 writes an empty chunk such as IEND.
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
		int adler1, adler2;
		int x, y;

		// Output is written into p_pngtable from offset 0 while pixels are read from the same
		// array at imagedatapos, so the bytes written must never reach a source pixel not yet
		// read.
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

		// IHDR: bit depth 8, colour type 3 (palette indices), default compression and filter, no
		// interlace.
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
			// Expands RGB565 to 8 bits per channel by repeating the top bits in the low bits, so
			// 31 and 63 map to 255. Red 16 gives 128 + 4 = 132.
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

		// zlib stream header in its own IDAT chunk. The decoder joins all IDAT contents into one
		// zlib stream, so the header, the stored blocks and the Adler-32 trailer may sit in
		// separate chunks.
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
				// Every row of raw PNG data starts with a filter byte. Positions 0, w+1, 2(w+1)…
				// get 0 (no filter) and consume no source pixel. y counts across blocks, so this
				// stays correct when a row is split between two stored blocks.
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
			// Stored block header: LEN little-endian, then NLEN as its one's complement. For
			// increase 4087 (0x0FF7) this gives F7 0F 08 F0.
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

		// Advanced by width * height: the filter bytes are generated and never read from the
		// buffer.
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
				// Steps back over the 4-byte length field that precedes the type. The loop stops 3
				// bytes early so i+3 stays inside the PNG.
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

		// Big-endian, bytes taken as unsigned. A top byte of 128 or more yields a negative int.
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

		// Big-endian unsigned 16-bit value, range 0..65535.
		return (a << 8) + b;
	}


	public static void p_p_loadGlobalPalettes()
	{
		if (p_gp_loaded)
		{
			return;
		}
		try
		{
			data_openFile("p", 0L);
			int palCount;

			// Counts and lengths are stored as single unsigned bytes, so at most 255 of each.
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
				// Entry 0 is never read and stays 0. The encoder also starts its palette at index
				// 1.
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
		// Image.createImage throws IllegalArgumentException if the bytes cannot be decoded.
		return Image.createImage( buffer, offset, len);  
	}

	public static void pngloader_start( int start, int length)
	{
		p_pngloader_flen = length;
		p_pngloader_spos = start;
		// Copies the block into p_tempimage so flip and rotate can rewrite p_pngtable in place
		// while reading the original. length must not exceed 6090.
		for (int n = 0; n < length; n++)
		{
			p_tempimage[n] = p_pngtable[n + start]; // copy
		}
	}

	public static void pngloader_flip( boolean flipx, boolean flipy)
	{
		// Flipping keeps the dimensions, so the encoder must not swap them.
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
				// With xres 4 and only a horizontal flip, writing ends one byte before the row
				// start. Adding 8 lands on the last pixel of the next row.
				incy = p_pngloader_xres * 2;
			} // only if incx=-1
		}
		if (flipy)
		{
			p_writeptr += p_pngloader_xres * (p_pngloader_yres - 1);
			if (!flipx)
			{
				// With xres 4 and only a vertical flip, writing ends at the next row's start.
				// Subtracting 8 lands on the start of the row above. When both flips are set, incy
				// stays 0 and the pointer simply runs backwards from the last pixel.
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

		int source_imagedatapos = p_pngloader_yres; // write pointer step per source pixel
		int destoffset = (p_pngloader_spos + p_pngloader_imagedatapos);
		// Example xres 3, yres 2: each source pixel moves the write pointer down one destination
		// row (+2). After a source row it has moved +6, and this step brings it to the top of the
		// next column.
		int pix_addup = (-p_pngloader_xres * p_pngloader_yres) + 1; // write pointer correction after each source row
		int destadd = p_pngloader_imagedatapos; // read position in the source image
		if (flipx && flipy)
		{
			source_imagedatapos = -p_pngloader_yres; // decrements since we start down right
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
			source_imagedatapos = -p_pngloader_yres; // decrements since we start at the bottom
			destoffset += (p_pngloader_yres * ((p_pngloader_xres-1))); // start of the last destination row
		}

		// actual loop
		for (int y = 0; y < p_pngloader_yres; y++)
		{
			for (int x = 0; x < p_pngloader_xres; x++)
			{
				p_pngtable[destoffset] = p_tempimage[destadd];
				destoffset += source_imagedatapos;
				destadd++;
			}
			destoffset += pix_addup;
		}
	}

}
