import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state here is static, and drawing assumes a 240 by 299 screen. Every clip is reset to that
 * full area after use.
 */
public class MrGame extends GameCanvas implements Runnable
{
	public static int p_bgColor;
	public static int gametime;
	public static int timedelta;
	public static boolean cursorBlink;
	public static byte[] p_options;
	public static String[] p_allTexts = new String[88];
	public static Graphics p_activeGraphics;
	public static boolean repaintScreen;
	public static boolean repaintAll;
	public static int p_tb_lineCount;
	public static int p_tbBorderX;
	public static int p_tbBorderY;
	public static int p_tbBorderWidth;
	public static int p_tbBorderHeight;
	public static int p_tbFont;
	public static int p_tbCurrentLine;
	public static int g_gameMode;
	public static byte g_level;
	public static int g_totalProfit;
	public static byte g_totalLives;
	public static byte menu_currentHighscoreTable;
	public static int textboxTimer;
	public static int g_gameViewAreaX;
	public static int g_gameViewAreaW;
	public static int g_gameState;
	public static int g_myTimeDelta;
	public static short[] g_sinTbl;
	public static short g_showDailyGoalTextTime;
	public static byte g_textboxState;
	public static int g_infoTimer;
	public static boolean g_useFries;
	public static boolean g_useCola;
	public static byte[] g_textBoxStack;
	public static short[] g_tutorialPhaseStack;
	public static short g_tutorialTimer;
	public static boolean g_tutorialPointerToRight;
	public static boolean g_allowTutorialLevelMovement;
	public static int g_gameCompletedScreenTextFPY;
	public static byte[] g_ingredientArray;
	public static int g_gridBlockSize;
	public static int g_gridCornerX;
	public static int g_gridCornerY;
	public static boolean g_noMatches;
	public static short g_tokensEarned;
	public static int g_currentLevelMoney;
	public static short g_levelMoneyGoal;
	public static short g_levelMoneyExpert;
	public static int g_moneyAddingLevel;
	public static int g_moneyAddingGoal;
	public static int[] g_customerProperties;
	public static int g_rightCustomerWaitLevelPercentage;
	public static int g_leftCustomerWaitLevelPercentage;
	public static int g_treatX;
	public static int g_lollipopY;
	public static int g_friesY;
	public static int g_colaY;

	// Queues a tutorial phase once; the option flag remembers that it has been shown
	public static void activateTutorial( int phase )
	{
		// Tutorials never run in game mode 1.
		if( g_gameMode == 1 )
			return;
		if( p_options[phase] == 1 )
			return;
		byte index = 0;
		// This takes the first free slot. When every slot is taken, the phase is dropped and its
		// flag stays unset, so a later call can queue it again.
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
				// The pointer goes to the customer with the higher wait percentage. A tie points
				// left.
				if( g_rightCustomerWaitLevelPercentage > g_leftCustomerWaitLevelPercentage )
					g_tutorialPointerToRight = true;
				else
					g_tutorialPointerToRight = false;
			}
			else if( phase == 8 && index + 1 < g_tutorialPhaseStack.length )
			{
				// Phase 9 is queued right behind 8 and marked as shown, so it is not queued again.
				// With no room behind 8, phase 9 is left out and stays unmarked.
				g_tutorialPhaseStack[index + 1] = 9;
				p_options[9] = 1;
			}
			// The flag is set and saved only after the phase has actually been queued.
			p_options[phase] = 1;
			mrg_saveOptions();
			break;
		}
	}

	public static void updateTutorial()
	{
		// The stack is packed from index 0 with -1 as free, so only slot 0 is active.
		if( g_tutorialPhaseStack[0] != -1 )
		{
			if( g_tutorialTimer >= 0 )
			{
				g_tutorialTimer += g_myTimeDelta;
				// Phases 7 and 9 skip the 1000-unit delay and queue their text at once.
				if( g_tutorialPhaseStack[0] == 7 || g_tutorialPhaseStack[0] == 9 )
					g_tutorialTimer = 1001;
				if( g_tutorialTimer > 1000 )
				{
					createTextBox( 12 );
					// A negative timer marks the text as queued. The timer counts back up to 0
					// before the phase is removed.
					g_tutorialTimer = -1000;
					// In mode 4 the phase 6 text unlocks level movement.
					if( g_gameMode == 4 && !g_allowTutorialLevelMovement && g_tutorialPhaseStack[0] == 6 )
						g_allowTutorialLevelMovement = true;
				}
			}
			else
			{
				// Phases 8 and 9 are removed on the next update after their text is queued.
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
				// In state 0, x sits 44 * p[2] / 2000 left of the view's right edge. For example,
				// p[2] = 1000 gives 22, the same spot as state 1.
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
						// The grid is 8 columns wide. Index 19 is column 3, row 2.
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
		// An x of -1 means there is no target, so no pointer is drawn.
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
		// Only the box at the front of the stack is shown, and only when no box is open.
		if( g_textboxState == 0 && g_textBoxStack[0] > -1 )
			showTextBox( g_textBoxStack[0] );
		if( g_textboxState == 1 )
		{
			// For boxes 1, 2 and 4 the info timer runs up to 2000 while the box stays open. The
			// method returns true only in this state.
			if( (g_textBoxStack[0] == 1 || g_textBoxStack[0] == 2 || g_textBoxStack[0] == 4) && g_infoTimer < 2000 )
				g_infoTimer += g_myTimeDelta;
			repaintScreen = true;
			return true;
		}
		if( g_textboxState == 2 )
		{
			// State 2 boxes close by themselves after 2000 time units.
			g_infoTimer += g_myTimeDelta;
			if( g_infoTimer > 2000 )
			{
				g_infoTimer = 0;
				// The stack stays packed from the front, so the shift can stop at the first -1 it
				// copies.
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
		// This fills the first free slot. When all slots are taken it returns false and the box is
		// dropped.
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
				// The tokens label shows the doubling once the expert amount is reached.
				if( g_currentLevelMoney >= g_levelMoneyExpert )
					tokens = tokens + " x 2";
				// The level is shown 1-based.
				String[] params = { "" + (g_level + 1), tokens };
				text = txt_stringParam( p_allTexts[62], params );
				g_textboxState = 1;
				break;
			}
			case 2:
				text = txt_stringParam( p_allTexts[63], "" + txt_addThousandSeparator( g_currentLevelMoney, "," ), 1 );
				// Table 0 is selected before checking whether the level money earns a place. Text
				// 55 is appended when it does.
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
			{
				String unused = "";
				g_textboxState = 0;
				return;
			}
		}
		p_tb_makeBordered( 0, text, 19, 19, 202, 298 - gfx_getFontHeight( 1024 ) - 9 - 60, 19, 19, 8, true );
		// This starts the 200-unit slide-in that drawTextBox applies.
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
		// Money images are as wide as their formatted amount and one font line tall.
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
		// The image is drawn only when its bottom lies inside the text area between the 19-pixel
		// top and bottom borders. It is clipped to that area.
		if( y + imageHeight >= p_tbBorderY + 19 && y + imageHeight <= p_tbBorderY + p_tbBorderHeight - 19 )
		{
			gfx_setClip( p_tbBorderX, p_tbBorderY + 19, p_tbBorderWidth, p_tbBorderHeight - 19 );
			switch( imageId )
			{
				// Below 1000 the counter grows by one per time unit. From 1000 up it grows by
				// target * delta / 1000, so it takes about 1000 time units. For example, a goal of
				// 5000 with a delta of 50 adds 250 per frame.
				case 1:
					// money counts up to the target value
					if( g_moneyAddingLevel < g_levelMoneyGoal )
						g_moneyAddingLevel += g_levelMoneyGoal < 1000 ? g_myTimeDelta
								: g_levelMoneyGoal * g_myTimeDelta / 1000;
					// This clamps the overshoot of the last step.
					if( g_moneyAddingLevel > g_levelMoneyGoal )
						g_moneyAddingLevel = g_levelMoneyGoal;
					gfx_drawString( 0, "$" + g_moneyAddingLevel, x, y, 20 );
					break;
				// This counter starts only after the case 1 counter has reached the goal. Cases 1
				// and 3 share g_moneyAddingLevel, and cases 2 and 4 share g_moneyAddingGoal.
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
		// The text moves up 80/4096 pixel per time unit. A delta of 50 moves it 4000 units, just
		// under one pixel.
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
		// Mode 3 draws nothing here.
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
			// Over the 2000 time units the text rises from y 149 to y 75. At 1000 it sits at 112.
			int textY = 149 - g_showDailyGoalTextTime * 149 / 2 / 2000;
			// The text sways around x 120 at a quarter of the game-time rate. The mask keeps the
			// index within 512 entries.
			int textX = 120 + (g_sinTbl[gametime >> 2 & 0x1ff] * 15 >> 14);
			if( g_gameMode == 0 )
			{
				if( g_currentLevelMoney >= g_levelMoneyExpert )
				{
					// The expert text runs the other way, from y 75 down to y 149.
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
		// Fading is drawn after the scene and the textbox so it covers both. The softkeys go on
		// top.
		drawFading();
		if( g_textboxState == 1 )
			em_paintSoftkeys( 22, -1 );
		else
		{
			gfx_drawImage( 0, 240, 299, 40, 0 );
			// The left softkey image appears only in mode 1, after the first level, or once cola
			// or fries have been used.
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
				// The arrows appear only on blink frames, so they flash. Up shows when not on the
				// first line, down when not on the last.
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
		// Edge tiles step 6 pixels between the 10-pixel corners. The clip keeps the last tile out
		// of the corner, and the corners are drawn last over the edges.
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
		// Top and bottom tiles step 43 pixels inside the 19-pixel insets. Side tiles step 60
		// pixels starting 26 pixels in.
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
}
