import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable
{
	public static int smoothtime = 0;

	
	public static short[] p_indexTable2;

	
	public static String[] p_allTexts = new String[ 88 ];

	
	public static int[] hs_data_int;

	
	public static boolean repaintAll;

	
	public static int g_gameMode;

	
	public static byte g_level;
	
	
	public static int g_totalProfit;

	
	public static byte[] g_merchandiseStars;

	
	public static boolean g_drawBackground;

	
	public static int loading_lastTime;

	
	public static int loading_counter;

	
	public static byte menu_currentHighscoreTable;

	
	public static boolean g_exitGame;

	
	public static boolean g_soundPause;


	public static byte g_selectedTreatIndex;
	public static byte g_cursorArea;
	public static int g_selectKeyCode;
	public static int g_menuKeyCode;

	
	public static int g_levelTimeLimit;
	
	
	public static int g_gameState;
	
	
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
	
	
	public static short g_matchAmountFries;
	
	
	public static short g_matchAmountCola;
	
	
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

	
	public static boolean g_noMatches;
	
	
	public static boolean g_ingrColumnDropping;
	
	
	public static boolean g_needIngredientCheck;
	
	
	public static short g_tokensEarned;
	
	
	public static int g_matchCounterMilkShake;

	
	public static boolean g_matchCombo;
	
	
	public static boolean g_castNewIngredientsForceMatch;


	
	public static int g_selectedIngredientX;
	
	
	public static int g_selectedIngredientY;
	
	
	public static int g_ingrSwapRefTime;

	
	public static int g_ingrDropRefTime;
	public static int g_ingrDropY;
	
	
	public static int g_currentLevelMoney;
	
	
	public static short g_levelMoneyGoal;
	
	
	public static short g_levelMoneyExpert;
	
	
	public static int[] g_wallDetailY;
	
	
	public static int g_moneyAddingLevel;
	
	
	public static int g_moneyAddingGoal;
	
	
	public static short g_moneyAddingRefTime;

	
	public static int[] g_customerProperties;

	
	public static byte g_firstCustomer;

	
	public static int g_customerMaxWaitTime;

	
	public static int g_rightCustomerWaitLevelPercentage;

	
	public static int g_leftCustomerWaitLevelPercentage;

	
	public static int g_newCustomerArrivalTime;

	
	public static int[] g_customerNeededIngredients;

	
	public static int g_reduceRightWaitLevel;

	
	public static int g_reduceLeftWaitLevel;

	
	public static short g_rightBurgerPrice;

	
	public static short g_leftBurgerPrice;

	
	public static short g_rightCustomerPaymentFlyingRefTime;

	
	public static short g_leftCustomerPaymentFlyingRefTime;

	
	public static short g_speechBubbleHeight;

	
	public static byte[] g_burgerArray;

	
	public static short[] g_burgerPrices;

	public static int g_matchCounterCola;
	public static int g_matchCounterFries;
	public static int g_lollipopAmount;

	
	public static int g_treatReadyFrame;

	
	public static int g_treatReadyRefTime;

	
	public static int g_milkShakeMovementRefTime;

	
	public static byte[] g_merchandiseStarsAdded;

	
	public static void emi_gameMenu_keyPressed( int i, int i1 ) {
		if ( i1 == 6 ) {
			//
			// switch between the two highscore tables
			if ( mrg_isKey( i, 131078 ) ) {
				// Each direction switches only when the other table is showing, so the table is
				// regenerated only on a real change.
				if ( menu_currentHighscoreTable == 0 ) {
					menu_currentHighscoreTable = 1;
					generateHighscores();
				}
			} else if ( mrg_isKey( i, 131076 ) && menu_currentHighscoreTable == 1 ) {
				menu_currentHighscoreTable = 0;
				generateHighscores();
			}
			if ( mrg_isKey( i, 131072 ) ) {
				p_tb_changePage( 3 );
			}
			if ( mrg_isKey( i, 131074 ) ) {
				p_tb_changePage( 1 );
			}
			if ( mrg_isKey( i, 9 ) || mrg_isKey( i, 131083 ) ) {
				em_popMenu();
			}
		}
	}
	
	
	public static void emi_gameMenu_keyReleased( int i, int i1 ) {
	}
	
	
	public static String emi_getConfirmationText( int i ) {
		
		switch ( i ) {
			case 1:
				return p_allTexts[ 39 ];
			case 14:
				return p_allTexts[ 38 ];
			default:
				// Any other id has no confirmation text and returns null.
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
		// These two entries are set here and cleared back to 0 in game_unload.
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
		
		// -1 marks an empty text box slot.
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
		
		// Sized to fit one line of font 0 plus 12 pixels of padding, for example font height 12
		// gives 24. Fonts of height 8 or less get a fixed 21.
		g_speechBubbleHeight = ( ( short )( gfx_getFontHeight( 0 ) > 8 ? 8 + gfx_getFontHeight( 0 ) + 4 : 21 ) );
		
		//
		// initialize other stuff
		g_swappingBack = false;
		
		g_customerMaxWaitTime = 60 * 1000;
		g_newCustomerArrivalTime = 1500 / 4;
		//
		// calculate maximum ingredients in burger
		g_maxIngredientsInBurger = 0;
		// g_burgerArray holds 7 ingredient counts per burger (56 bytes, 8 rows). The maximum is
		// the sum of the last row, and the customer ingredient buffer is sized at twice that.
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

		// In mode 0, a level above 0 opens the shop first, and level 0 starts play directly.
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

		// Arcade games and game states 5 and 6 return to menu 6, the highscore menu handled by
		// emi_gameMenu_keyPressed.
		if ( g_gameMode == 1 || g_gameState == 6 || g_gameState == 5 ) {
			em_setSpecialStartMenu( 6 );
		}
		
		g_drawBackground = true;
	}
	
	
	public static void game_exit() {
		g_exitGame = true;
	}
	
	
	/**
	 * Resets all per-level state. The arrays allocated in game_start must exist before this is
	 * called.
	 */
	public static void startLevel( byte levelNumber, byte gameMode ) {
		g_gameMode = gameMode;
		// g_gameState stays -1 while the level is being set up and becomes 0 only at the end of
		// this method.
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

		for ( byte g_textBoxStackIndex = 0 ; g_textBoxStackIndex < g_tutorialPhaseStack.length ; g_textBoxStackIndex++ ) {
			g_tutorialPhaseStack[ g_textBoxStackIndex ] = -1;
		}
		g_tutorialTimer = 0;

		if ( g_gameMode == 0 ) {
			g_level = levelNumber;
			
			//
			// level money goal
			g_levelMoneyGoal = g_levelMoneyData[ g_level ];
			// Expert goal is double the normal goal. The cast to short means a goal above 16383
			// overflows.
			g_levelMoneyExpert = ( short )( g_levelMoneyGoal << 1 );
			
			// time limit grows from 90 seconds at the first level up to 180 seconds from level 8 on
			if ( g_level < 8 ) {
				 // For example, level 4 gets 180000 - 11250 * 4 = 135000.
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
			
			// Every level after the first grants one lollipop on top of the star count.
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
			// On the final screen, the menu key records g_totalProfit in highscore table 1 and
			// leaves the game.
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
			
			// The select key toggles the cursor between the board (area 0) and the treats (area
			// 1).
			if ( mrg_isKey( keyCode, g_selectKeyCode ) ) {
				if ( g_cursorArea == 0 ) {
					goToTheTreatSection();
				} else {
					g_cursorArea = 0;
				}
			}
			// Returns at once so no other action in the same key press reaches the board while the
			// menu opens.
			if ( mrg_isKey( keyCode, g_menuKeyCode ) ) {
				mrg_requestIngameMenu();
				g_soundPause = true;
				return;
			}			
			
			// Only one direction is applied per key press.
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
				// Board and treat actions are ignored in mode 4 unless movement is allowed, while
				// g_gameState is 3, and until the first customer has arrived.
				if ( ( ( g_gameMode != 4 ) || g_allowTutorialLevelMovement ) && g_gameState != 3 && g_firstCustomerArrived ) {
					if ( g_cursorArea == 0 ) {
						// Selection toggles only while no swap is running and no column is
						// dropping. A milk shake sets dropping, which blocks new picks.
						if ( g_ingrSwapDirection == 0 && !g_ingrColumnDropping ) {
							if ( g_selectedIngredientIndex == -1 ) {
								g_selectedIngredientIndex = ( ( g_cursorY * 8 ) + g_cursorX );
							} else {
								g_selectedIngredientIndex = -1;
							}
						}

						// The board is 8 columns wide and indexed row-major, so cursor (3,2) is
						// cell 19.
						int selectionIndex = ( ( g_cursorY * 8 ) + g_cursorX );
						
						// A token takes precedence over a milk shake on the same cell.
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
			// When field 2 of the record at offset 0 exceeds field 2 of the record at offset 5,
			// the right customer is targeted. Otherwise the left one is, and that includes ties.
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
					// A lollipop cuts the chosen customer's wait level by 50 points, floored at 0,
					// so 70 becomes 20 and 30 becomes 0. The value -1 means no reduction is
					// pending.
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
			// Fries go to the customer at g_firstCustomer first, then the other one; customerStep
			// switches between the record at offset 0 and the one at offset 5. Resetting the
			// counter after a grant means one press serves at most one customer while
			// g_matchAmountFries is above zero.
			int customerStep = g_firstCustomer * 5;
			for ( byte i = 0 ; i < 2 ; i++ ) {
				if ( g_customerProperties[ 4 + customerStep ] != 3 ) {
					if ( g_customerProperties[ customerStep ] != -1 ) {
						// customer is present
						if ( g_customerProperties[ 3 + customerStep ] == 1 ) {
					 		// -> has been served
							if ( g_useFries ) {
								if ( g_matchCounterFries >= g_matchAmountFries ) {
									// Field 4 of a customer record combines treats: 1 is fries, 2
									// is cola, 3 is both. Adding fries turns 2 into 3 and any
									// other value, including -1, into 1. Records already at 1 or 3
									// are skipped and keep the counter.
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
									// Cola mirrors the fries rule: 1 becomes 3, any value other
									// than 2 or 3 becomes 2, and the cola counter is then reset.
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
		// Boxes 1, 2 and 4 cannot be dismissed until g_infoTimer reaches 2000. For box 3, the
		// first press only jumps the money animation to its end, and a second press removes it.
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
		
		// Pops the front entry by shifting the 3-slot stack left, stopping at the first empty (-1)
		// slot. For example [3,1,-1] becomes [1,-1,-1]. The money count-up is zeroed whenever an
		// entry 3 is shifted, so a money box starts counting from 0.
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
		// State 0 sends input back to the board.
		g_textboxState = 0;
	}
	
}
