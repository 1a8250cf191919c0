/*
 * Holds the game's shared state in static fields and draws the front end around play: a scenery
 * backdrop with drifting clouds and cycling tree frames, the intro frames, a two-tab text page
 * screen and a prompt dialog, and it starts and ends a game session. Saved progress is a 13-byte
 * record named "brg" that loadProgress and saveProgress read and write in the same field order.
 * resetState and handleCommand2 set scores, stage and startMode before startGame loads level data
 * and allocates the object arrays, which endGame then sets back to null. Animation is driven by
 * smoothTime and frameDelta, which the drawing code reads on each call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable  {

public static short[][] shortTables;
/**
 * Fixed-size byte store; its offsets are tracked separately through resourceOffset.
 */
public static byte[] resourceBuffer = new byte[192483];
public static int[] intTable = new int[299];
public static int resourceOffset;
public static int[] valueTable;
public static int gameTime = 0;
public static Player player;
public static int volume = 100;
public static int screenWidth;
public static int screenHeight;
public static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
public static int keyState;
public static int pressedKey = -1;
public static int releasedKey = -1;
public static Graphics screenGraphics = null;
public static int startTime;
public static int smoothTime;
public static int lastFrameTime;
public static int frameDelta;
public static boolean arrowsVisible;
public static int sleepTime;
public static byte[] settings;
public static short[] gameVars;
public static boolean soundOn;
public static boolean hasExitSymbianAccess;
/**
 * Indexed directly by label number, e.g. titleLabel, 20+tabIndex, 36 and 37, so those indices must
 * stay below 92.
 */
public static String[] labels = new String[92];
public static Graphics graphics;
public static ByteArrayOutputStream saveBuffer;
public static DataOutputStream dataOut;
public static ByteArrayInputStream loadBuffer;
public static DataInputStream dataIn2;
public static boolean fadeActive;
public static boolean fadeDone;
public static boolean repaintScreen;
public static GameScreen instance;
public static boolean screenChanged;
public static boolean hideTitle;
public static int menuDepth;
/**
 * Stack of screen ids; the current screen is screenStack[screenIndex], which drawScene compares
 * against ids 0, 3, 6 and 8 to 11.
 */
public static int[] screenStack = new int[5];
public static int screenIndex;
public static int nextScreen;
public static int transitionState;
public static int titleLabel;
public static int menuItem;
public static int menuItemCount;
public static int menuTop;
public static int menuScroll;
public static int menuVisibleRows;
public static int highlightY;
public static int menuLeft;
public static int menuWidth;
public static int menuHeight;
public static int lineHeight;
public static int pageCount;
public static int pageLines;
public static int scrollOffset;
public static int scrollTarget;
public static int textY;
public static int textWidth;
public static int textX;
public static int textPage;
public static String menuTitle;
public static int dialogSoftKey;
public static String inputPrompt;
public static int inputMaxLength;
public static int[] treeFrames;
public static int startMode;
public static byte stage;
public static short totalScore;
public static short stageScore;
public static int highScore;
public static byte lives;
/**
 * Four entries, allocated in initSettings; loadProgress and saveProgress read and write indices 0
 * to 3 directly.
 */
public static byte[] collectedItems;
public static boolean bonusUnlocked;
public static int introTimer;
public static boolean sceneryVisible;
public static int lastAnimTime;
public static int selectedButton;
/**
 * Horizontal positions of both clouds are kept in 12-bit fixed point and shifted right by 12
 * before drawing.
 */
public static int cloudX;
public static boolean cloudMirrored;
public static int cloudY;
public static int cloudSpeed;
public static int smallCloudX;
public static int smallCloudY;
public static int smallCloudSpeed;
/**
 * Band height in pixels for drawSkyGradient, set to screenHeight/64 by generateFallVelocity.
 */
public static short gradientStep;
public static byte tabIndex;
public static boolean landscape;
public static boolean screenRotated;
public static boolean stageCleared;
public static boolean gameOver;
public static int hudMode;
public static byte levelRow;
public static byte levelColumn;
public static int tileWidth;
public static int tileHeight;
public static int exitReason;
public static short[] sineTable;
public static short[] pathData;
public static int[] colorData;
/**
 * Entries are set to -1 by startGame before play starts.
 */
public static byte[] slotIds;
public static int selectedX;
public static int selectedY;
public static short[] slotValues;
public static boolean tutorialShown;
public static short[] levelData;
public static byte[] objectTypes;
public static byte[] objectStates;
public static byte[] inputQueue;
public static short[] objectX;
public static byte[] objectFlags;
public static byte[] bonusTable;
public static byte[] objectTimers;
public static short[] objectY;
public static short[] effectValues;
public static boolean bonusActive;
public static byte itemTotal;
/**
 * Sized at two bytes for each of the itemTotal items counted in startGame.
 */
public static byte[] itemSlots;
public static int gridSize;
public static int[] spriteFrames;
public static int[] timers;
public static int timeLimit;
public static int spawnInterval;
public static int[] counters;
public static short hudHeight;
public static byte[] levelConfig;
public static short[] layoutData;
public static short[] tileData;
public static int comboCount;
public static boolean comboActive;
public static byte[] bonusBackup;

// Builds a fixed-point sine table with a recurrence; the table is rotated by a quarter turn when doubled is set.
private static short[] buildSineTable(int bits, boolean doubled) 
{
	short [] sin = new short[512];

	// Values are built in Q30 fixed point, where 2^30 is 1.0; shifting by 30-bits rescales them,
	// so bits 14 gives shift 16 and the first entry becomes 2^30>>16 = 16384.
	int shift = 30 - bits;
	int o = doubled ? 128 : 0;

	long sin_last = 1073741824L;
	long sin_val = 1073660973L;
	
	sin[o] = (short)(sin_last >> shift);
	sin[o + 1] = (short)(sin_val >> shift);
	
	// A second-order recurrence, next = k*current - previous with k in Q30, fills the 128 entries
	// after the start index o.
	for (int i = 2;i < 128;i++)
	{
		long sin_next = (sin_val * 2147321946L >> 30) - sin_last;
		sin[(o + i) & 0x1FF] = (short)(sin_next >> shift);
		sin_last = sin_val;
		sin_val = sin_next;
	}
	
	// Mirrors the first quarter with its sign flipped into indices o+129 to o+256; o+128 is never
	// written here and keeps the array's default 0.
	for (int i = 127;i >= 0; i--)
	{
		sin[(o + 256 - i) & 0x1FF] = (short)(-sin[(o + i) & 0x1FF]);
	}
	
	// Fills the remaining half as the negation of the first half; the & 0x1FF mask wraps indices
	// past 511 back to the start, which matters when o is 128.
	for (int i = 255;i > 0;i--)
	{
		sin[(o + 256 + i) & 0x1FF] = (short)-sin[(o + i) & 0x1FF];
	}
	
	return sin;
}

// Groups the digits in threes, separated by sep.
private static String insertSeparators(String num, String sep) 
{
	StringBuffer buf = new StringBuffer();
	
	int len = num.length();
	// The leading group holds len%3 digits, so "1234567" gives "1" and then ",234" and ",567",
	// while "123456" starts with an empty group and no separator; an empty string returns "".
	int idx = len % 3;
	
	buf.append(num.substring(0,idx));
	
	while (idx < len) 
	{
		if (idx > 0)
			buf.append(sep);
		buf.append(num.substring(idx,idx+3));
		idx += 3;
	}
	
	return buf.toString();
}

private static String formatNumber(int num, String sep) 
{
	// A negative number is formatted as its magnitude with a minus sign in front, so -1234 with
	// "," gives "-1,234".
	return num < 0 ? "-" + formatNumber(-num, sep) : insertSeparators("" + num, sep);
}

private static void drawTitle()
{
	drawBackdrop();
	
	// The panel is centred vertically and spans the width minus a margin of screenWidth/32 on each
	// side.
	drawPanel(screenWidth/32, ((screenHeight )/2)-34-fontHeight(0), screenWidth-screenWidth/16, 68+fontHeight(0)*2, false);
	
	graphics.setColor(0xFFFFFF);
	drawText(0,inputPrompt,screenWidth/2,(screenHeight )/2-(screenHeight/64),Graphics.BOTTOM | Graphics.HCENTER );
	
	// The current text is drawn just below the centre with a trailing underscore, and the prompt
	// sits just above it.
	drawText(0,menuTitle+'_',screenWidth/2,(screenHeight )/2+(screenHeight/64),Graphics.TOP | Graphics.HCENTER );
	drawSoftKeys(dialogSoftKey , 55);
}

private static void advanceAnimation()
{
	// If the clock reads earlier than the last step, moving the mark 1000 ms back makes the next
	// check advance at once.
	if (lastAnimTime > smoothTime)
		lastAnimTime = smoothTime - 1000;

	// Steps the highlight through buttons 0 to 4 at most once every 200 ms of smoothTime, waiting
	// for the pending paint first.
	if (smoothTime-lastAnimTime > 200)
	{
		waitForPaint();
		lastAnimTime = smoothTime;
		selectedButton++;
		if (selectedButton >= 5) 
			selectedButton = 0;
	}
}

private static void drawMenuButtons() 
{
	graphics.setColor(0x3ECCFF);
	graphics.fillRect(0,0,screenWidth,screenHeight);
	// Centres a row of five 27-pixel buttons with four gaps of screenWidth/32, which together make
	// 135 + screenWidth/8; for width 240 the row starts at x = 38 and steps 34 pixels.
	int x = ((screenWidth )/2)-(135 + screenWidth/8)/2;
	
	for (byte i = 0; i < 5; i++) 
	{
		// Draws sprite frames when hasExitSymbianAccess is set, frame 3 for the selected button
		// and 2 otherwise, and plain filled squares when it is not.
		if (hasExitSymbianAccess) 
		{
			int origLen = 2;
			if (i == selectedButton) 
				origLen = 3;
			
			drawFrame(origLen, x, (screenHeight )/2, 6, 0);
		}
		else 
		{
			graphics.setColor((i == selectedButton) ? 0xFFFF00 : 0xCCCCCC);
			graphics.fillRect(x, (screenHeight )/2-13, 27, 27);
		}
		x += 27 + screenWidth/32;
	}
}

private static void initLevel()
{
	treeFrames = loadIntBlock(0,122,52,(int[])null);
	tabIndex = 0;
	introTimer = 0;
	loadProgress();
	sceneryVisible = true;
	fontHeight(0);
	fontHeight(0);
	cloudX = 0;
	cloudMirrored = false;
	// The small cloud starts 44 pixels lower than the large one, and both sit relative to the
	// bottom of the screen.
	cloudY = screenHeight-260;
	cloudSpeed = 80;
	smallCloudX = 0;
	smallCloudY = screenHeight-260+44;
	smallCloudSpeed = 70;
	generateFallVelocity();
}

private static void generateFallVelocity()
{
	// For a screen height of 320 this gives bands 5 pixels high.
	gradientStep = (short)(screenHeight/64);
	if (gradientStep < 0)
		gradientStep = 1;
}

private static void handleCommand2(int irq)
{
	// The command values are distinct, so at most one of these branches runs per call.
	if (irq == 1)
	{
		sceneryVisible = false;
		resetState();
		// settings[3] records that the first new game has started: on the first start it selects
		// mode 4 and sets the flag, and later starts use mode 0.
		if(settings[3] == 0)
		{
			startMode = 4;
			settings[3] = 1;
		}
		else{
			startMode = 0;
		}
		screenChanged=true;
		gameVars[393] = 0;
	}
	
	if (irq == 16)
	{
	    startMode = 1;
		screenChanged=true;

	}
	
	if (irq == 0)
	{
	    startMode = 0;
		screenChanged=true;
	}
	
	// resetState already saves the config; settings[3] is cleared afterwards and saved again so
	// that the cleared flag is what gets stored.
	if (irq == 15)
	{
		loadConfig();
		resetState();
	
		settings[3] = 0;
		saveConfig();
	}
	
	if (irq == 11)
	{
	    sceneryVisible = true;
		screenChanged=true;
		markStageCleared();
		
		// The stage's score is added to the running total and zeroed before the sound is
		// restarted.
		totalScore += stageScore;
		stageScore = 0;
		stopAllSounds();
		playSound(0,200,0);
	}
}

private static void resetState()
{
	highScore = 0;
	totalScore = 0;
	stageScore = 0;
	stage = 0;
	lives = 3;
	bonusUnlocked = false;

	for (byte i = 0; i < collectedItems.length; i++)
		collectedItems[i] = 0;

	// Clears settings entries 4 to 14 and leaves entries 0 to 3 untouched.
	for (short i = 4; i < 15; i++)
		settings[i] = 0;

	saveConfig();

	// Writes a progress record for stage 0; gameVars[396] is set to 0 after this call because
	// saveProgress itself sets it to 1.
	saveProgress(0);
	gameVars[393] = 2;
	gameVars[396] = 0;
}

private static void loadProgress()
{
	// Record layout: stage byte, totalScore short, highScore int, lives byte, four item bytes and
	// the bonus flag, 13 bytes in all.
	byte [] buf = readRecord("brg");
	// Stage and stageScore are zeroed first so a missing record starts at stage 0; the other
	// fields keep their current values in that case.
	stage = 0;
	stageScore = 0;

	if (buf != null)
	{
		try
		{
			loadBuffer = new ByteArrayInputStream(buf);
			dataIn2 = new DataInputStream(loadBuffer);

			stage = dataIn2.readByte();
			totalScore = dataIn2.readShort();
			highScore = dataIn2.readInt();
			lives = dataIn2.readByte();
			collectedItems[0] = dataIn2.readByte();
			collectedItems[1] = dataIn2.readByte();
			collectedItems[2] = dataIn2.readByte();
			collectedItems[3] = dataIn2.readByte();

			bonusUnlocked = dataIn2.readBoolean();

			loadBuffer = null;
			dataIn2 = null;
		}
		catch (Exception e)
		{}
	}
	// A stage from 1 to 24 sets gameVars[393] and gameVars[396], the same flags resetState sets to
	// 2 and 0.
	if (stage > 0 && stage < 25)
	{
		gameVars[393] = 0;
		gameVars[396] = 1;
	}
}

private static void saveProgress(int a )
{
	try
	{
		saveBuffer = new ByteArrayOutputStream();
		dataOut = new DataOutputStream(saveBuffer);

		// The stage byte is written from the argument, not from the stage field, so resetState can
		// store stage 0.
		dataOut.writeByte((byte)a    );
		dataOut.writeShort(totalScore );
		dataOut.writeInt(highScore );
		dataOut.writeByte(lives );
		dataOut.writeByte(collectedItems[0]);
		dataOut.writeByte(collectedItems[1]);
		dataOut.writeByte(collectedItems[2]);
		dataOut.writeByte(collectedItems[3]);
		dataOut.writeBoolean(bonusUnlocked);

		byte[] buf = saveBuffer.toByteArray();
		saveBuffer = null;
		dataOut = null;

		writeRecord("brg",buf);
	}
	catch (Exception e)
	{}
	// Set even when the write fails, because the exception is swallowed above.
	gameVars[396] = 1;
}

private static void resetTimer()
{
	playSound(0,200,0);
	introTimer = 0;
}

private static void drawIntro()
{
	graphics.setColor(0xFFFFFF);
	graphics.fillRect(0,0,screenWidth,screenHeight);
	// Each of the three frames is shown for 2000 ms of introTimer; after 6000 ms a key press is
	// simulated on every call.
	if (introTimer <2000)
		drawFrame(33, screenWidth/2, screenHeight/2, 3, 0);
	else if (introTimer <4000)
		drawFrame(34, screenWidth/2, screenHeight/2, 3, 0);
	else if (introTimer <6000)
		drawFrame(35, screenWidth/2, screenHeight/2, 3, 0);
	else
		instance.keyPressed(gameVars[18]-50);
	
	// Advanced after drawing, so the first frame drawn always uses the timer value from before
	// this call.
	introTimer += frameDelta;
}

private static void  drawScene()
{
	
	boolean root = true;

	// root holds only when the title is not hidden and the top screen is 0.
	if (hideTitle || (screenStack[screenIndex] != 0))
		root = false;

	// The gradient replaces the scenery while a fade is running, or during any transition state
	// other than 0 and 1 on screens other than 6.
	if ((!fadeDone && fadeActive) || ((transitionState != 0) && (transitionState != 1) && (screenStack[screenIndex] != 6)))
	{
		drawSkyGradient();
	}
	else if (sceneryVisible)
	{
		drawBackground();
		if (root)
			drawFrame(1, screenWidth/2, screenHeight/64, Graphics.TOP | Graphics.HCENTER, 0);
		// The boxed window is padded 19 pixels beyond the side margins and 17 beyond a content
		// area that runs from the header band, 76+screenHeight/32 high, down to just above the
		// bottom text row.
		if ((screenStack[screenIndex] == 8) || (screenStack[screenIndex] == 9) || (screenStack[screenIndex] == 10) || (screenStack[screenIndex] == 11)||(screenStack[screenIndex] == 3))
		{
			drawWindowBox((screenWidth/32)-19,76+screenHeight/32-17,screenWidth-screenWidth/32-screenWidth/32+19*2,(screenHeight-1)-fontHeight(0)-19-(76+screenHeight/32) + 17*2);
		}
	}
	else 
	{
		graphics.setColor(0x5CB4C2);
		graphics.fillRect(0,0,screenWidth,screenHeight);
	}

	if (highlightY>0)
	{
		graphics.setColor(0xFF7A00);
		// The bar is fontHeight(1024)-1 pixels tall, with black lines just outside it and yellow
		// lines one pixel further out.
		graphics.fillRect(0, highlightY, screenWidth, highlightY+fontHeight(1024)-highlightY-1 );
		
		graphics.setColor(0x000000);
		drawHLine(0,(highlightY-1),screenWidth);
		drawHLine(0,(highlightY+fontHeight(1024)-1),screenWidth);

		graphics.setColor(0xFFFF89);
		drawHLine(0,(highlightY-2),screenWidth);
		drawHLine(0,(highlightY+fontHeight(1024)),screenWidth);
	}

	if (  !(hideTitle) && (screenStack[screenIndex] != 0) && (screenStack[screenIndex] != 6)  )
	{
		graphics.setColor(0xFFFFFF);
		if (root)
		{
			// The y value (76+screenHeight/32-fontHeight(0))/2 places a line of text in the header
			// band.
			drawText(1024,labels[titleLabel],screenWidth/2,(76+screenHeight/32-fontHeight(0))/2,Graphics.TOP | Graphics.HCENTER);
			return;
		}
		drawText(1024,labels[titleLabel],screenWidth/2,(76+screenHeight/32-fontHeight(0))/2,Graphics.TOP | Graphics.HCENTER);
	}
}


private static void drawBackground()
{
	graphics.setColor(0x3ECCFF);
	graphics.fillRect(0,0,screenWidth,screenHeight-207);

	// The offset is speed times the milliseconds since the last frame, so cloud speed does not
	// depend on frame rate.
	cloudX += cloudSpeed * frameDelta;
	if (cloudX > screenWidth << 12)
	{
		// In 12-bit fixed point this restarts the cloud 87 pixels left of the screen, with a new
		// row, a new speed and the opposite mirroring.
		cloudX = -356352;
		cloudY = screenHeight - 260 - (nextRandom() % 10);
		cloudSpeed = 40 + (nextRandom() % 40);
		cloudMirrored =!cloudMirrored ;
	}

	// The small cloud moves at half its speed value and restarts 172 pixels to the left.
	smallCloudX += (smallCloudSpeed>>1) * frameDelta;
	if (smallCloudX > screenWidth << 12)
	{
		smallCloudX = -704512;
		smallCloudY = screenHeight - 260 + 44 - (nextRandom() % 5);
		smallCloudSpeed = 40 + (nextRandom() % 40);
	}

	drawFrame(46,smallCloudX>>12,smallCloudY,6,0);
	drawFrame(45,cloudX>>12,cloudY,6,cloudMirrored  ? 4 : 0);

	// Ground tiles are 240 pixels wide: one is centred, then pairs are added left and right while
	// i*240 is below screenWidth, so a width of 480 draws i = 0 and i = 1.
	for (byte i = 0; (i * 240) < screenWidth; i++)
	{
		if (i==0)
		{
			drawFrame(36,screenWidth/2,screenHeight,33,0);
			drawTree((screenWidth/2)-240/2,screenHeight-260);
		}
		else {
			drawFrame(36,(screenWidth/2)+i*240,screenHeight,33,0);
			drawTree((screenWidth/2)+i*240-240/2,screenHeight-260);

			drawFrame(36,(screenWidth/2)-i*240,screenHeight,33,0);
			drawTree((screenWidth/2)-i*240-240/2,screenHeight-260);

		}
	}
}

private static void drawTree(int x, int y)
{
	// The frame index advances every 512 ms of smoothTime and cycles through 13 entries of
	// treeFrames.
	drawFrame(treeFrames[((smoothTime>>9)%13)],x+18,y+22,20,0);
}

// Fills the screen from the middle outwards, fading the colour towards black.
private static void drawSkyGradient()
{
	graphics.setColor(0x5CB4C2);

	int r = 92;
	int g = 180;
	int b = 194;
	int y = 0;
	// Per-pixel colour decrements in 12-bit fixed point: for height 320, r_step is 1177, so at y =
	// 160 red falls from 92 to 47.
	int r_step = (92<<12) / screenHeight;
	int g_step = (180<<12) / screenHeight;
	int b_step = (194<<12) / screenHeight;

	// Two bands are drawn per pass, one above and one below the middle, and the loop runs one band
	// past half the height so the edges are covered.
	while (y < (screenHeight>>1) + gradientStep )
	{
		graphics.fillRect(0,(screenHeight>>1)-y,screenWidth,gradientStep );
		graphics.fillRect(0,(screenHeight>>1)+y,screenWidth,gradientStep );

		int r2 = 0, g2 = 0, b2 = 0;
		if (r!=0)
		{ 
			r2 = r-((r_step*y)>>12);
			if (r2 < 0) r = 0;
		}
		if (g!=0)
		{ 
			g2 = g-((g_step*y)>>12); 
			if (g2 < 0) g = 0;
		}
		if (b!=0)
		{ 
			b2 = b-((b_step*y)>>12); 
			if (b2 < 0) b = 0;
		}

		// The colour is computed from the y just drawn and applies to the next pair of bands.
		graphics.setColor((r2<<16) + (g2<<8) + b2);
		y += gradientStep ;
	}
}

private static void refreshScreen(int screen)
{
	if (screen == 6)
		layoutPageText();
}

private static void drawMenu(int pColor)
{
	if (pColor == 6)
	{
		graphics.setColor(0xFFFFFF);
		drawText(1024,labels[20+tabIndex],screenWidth/2,(76+screenHeight/32-fontHeight(0))/2,Graphics.TOP | Graphics.HCENTER);

		if (arrowsVisible)
		{
			// On tab 0 the arrow is at the right edge with VCENTER|RIGHT anchoring, and on tab 1
			// it is at the left edge.
			if (tabIndex == 0)
				drawFrame(0, screenWidth-screenWidth/32, (76+screenHeight/32-fontHeight(0))/2+fontHeight(0)/2, 10, 3);
			else
				drawFrame(0, screenWidth/32, (76+screenHeight/32-fontHeight(0))/2+fontHeight(0)/2, 6, 1);
		}

		graphics.setColor(0xFFFFFF);
		drawTextBlock(textX,textY,textWidth,textPage);

		boolean up = false;
		// The up and down arrows show only when there is a previous page or a later page.
		if (textPage > 0)
			up = true;

		boolean down = false;
		if (textPage < pageCount-1)
			down = true;

		drawScrollArrows(up,down);
		
		drawSoftKeys(-1,5);
	}
}

private static void handleInput(int keyCode,int type)
{
	if (type == 6)
	{
		if (isKeyMatch(keyCode, 131078))
		{
			// When the first key matches while already on tab 1, nothing happens, because the else
			// branch is not checked.
			if (tabIndex == 0)
			{
				tabIndex = 1;
				layoutPageText();
			}
		}
		else if (isKeyMatch(keyCode, 131076) && (tabIndex == 1))
		{
			tabIndex = 0;
			layoutPageText();
		}

		if (isKeyMatch(keyCode, 131072))
			turnPage(3);

		if (isKeyMatch(keyCode, 131074))
			turnPage(1);

		if (isKeyMatch(keyCode, 43) || isKeyMatch(keyCode, 131084))
			popMenu();
	}
}

private static String getLabel(int cmd)
{
	// Gives labels for commands 1 and 15, the new-game and reset commands that handleCommand2
	// handles; any other command returns null.
	if (cmd == 1)
	    return labels[37];
	if (cmd == 15)
		return labels[36];
	return null;
}


private static void initSettings()
{
	// Builds a table with 16384 as its peak, its start rotated by 128 of 512 entries.
	sineTable = buildSineTable(14,true);
	lastAnimTime = smoothTime;
	selectedButton = 0;
	collectedItems = new byte[4];
	bonusBackup = new byte[4];
	tileWidth = 44;
	tileHeight = 43;
}

private static void startGame()
{
	comboActive = false;
	comboCount = 0;
	gameVars[421] = 2;
	gameVars[453] = 2;
	
	// landscape is true only when the width is strictly greater than the height.
	if (screenWidth > screenHeight)
		landscape = true;
	else
		landscape = false;
	
	screenRotated = false;
	spriteFrames = loadIntBlock(0,62,60,(int[])null);
	levelRow = 0;
	levelColumn = 0;
	gameOver = false;
	loadStrings(3);
	loadSprite(3);
	requestSound(1);
	levelData = loadShortBlock(0,238,50,(short[])null);
	tileData = loadShortBlock(0,495,124,(short[])null);
	bonusTable = loadBlock(0,492,3,(byte[])null);
	objectTypes = new byte[64];
	objectStates = new byte[64];
	objectX = new short[64];
	inputQueue = new byte[8];
	objectFlags = new byte[64];
	slotIds = new byte[3];
	objectTimers = new byte[64];
	objectY = new short[64];
	effectValues = new short[28];
	timers = new int[10];
	counters = new int[14];
	slotValues = new short[3];
	initializeThreadPool();
	for (byte i = 0; i < slotIds.length; i++)
		slotIds[i] = (byte)-1;

	pathData = loadShortBlock(0,360,48,(short[])null);
	colorData = loadIntBlock(0,408,84,(int[])null);
	levelConfig = loadBlock(0,288,56,(byte[])null);
	layoutData = loadShortBlock(0,344,16,(short[])null);
	gridSize = 21;
	initializeGraphics();
	// The HUD is the font height plus 13 pixels, with a floor of 23, so font heights of 9 and 10
	// both give 23.
	hudHeight = (fontHeight(0) > 9) ? (short)(fontHeight(0)+9+4) : (short)23;
	bonusActive = false;
	timeLimit = 60000;
	spawnInterval = 375;
	itemTotal = 0;
	// itemTotal sums the last seven bytes of levelConfig.
	for (byte i = 0; i < 7; i++)
	{
		itemTotal += levelConfig[levelConfig.length-1-i];
	}

	itemSlots = new byte[itemTotal*2];
	selectedX = -1;
	selectedY = -1;
	stageCleared = false;
	repaintScreen = true;

	// Mode 0 resumes the saved stage, mode 1 starts level 0 with argument 1, and mode 4 clears
	// tutorialShown and starts level 0 with argument 4; any other mode starts nothing.
	if (startMode == 0) {
	    startStage(stage,false);
	    return;
	}
	if (startMode == 1) {
		startLevel((byte)0,(byte)1);
		return;
	}
	if (startMode == 4) {
		tutorialShown=false;
		startLevel((byte)0,(byte)4);
	}
}

private static void endGame()
{
	// Resets the two gameVars entries that startGame set to 2, and releases the same string group,
	// sprite and sound that startGame loaded.
	gameVars[421] = 0;
	gameVars[453] = 0;

	spriteFrames = null;
	levelData = null;

	clearStrings(3);
	unloadSprite(3);
	releaseSound(1);
	objectTypes = null;
	objectStates = null;
	objectX = null;
	objectFlags = null;
	inputQueue = null;
	timers = null;
	counters = null;
	slotIds = null;
	slotValues = null;
	objectTimers = null;
	objectY = null;
	effectValues = null;
	itemSlots = null;
	bonusTable = null;
	levelConfig = null;
	layoutData = null;
	pathData = null;
	colorData = null;
	tileData = null;

	freeParticles();

	// Switches to screen mode 6 after a mode-1 session or when exitReason is 5 or 6.
	if ((startMode == 1) || (exitReason == 6) || (exitReason == 5))
	{
		setMode(6);
	}

	sceneryVisible = true;
}

private static void markStageCleared()
{
	stageCleared = true;
}
}
