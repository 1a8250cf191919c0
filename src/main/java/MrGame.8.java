import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {

	public static int timedelta;

	public static String[] p_allTexts = new String[88];
	public static boolean repaintScreen;

	
	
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
	public static byte g_level;
	public static short g_totalTokens;
	public static int g_totalProfit;
	public static byte g_totalLives;
	public static boolean g_shopInfoShowed;
	public static byte menu_currentHighscoreTable;
	public static boolean g_exitGame; 
	public static boolean g_soundPause; 

	public static byte g_selectedTreatIndex;
	public static byte g_cursorArea;

	public static int g_levelTimeLimit;
	public static int g_gameState;
	public static int g_myTimeDelta;
	public static int g_levelTime;
	public static byte g_levelIngredientAmount;
	public static short g_showDailyGoalTextTime;
	public static byte g_textboxState;
	// Timer for the delays between game states
	public static int g_infoTimer;
	public static boolean g_useFries, g_useCola;
	public static short g_matchAmountFries, g_matchAmountCola;
	public static boolean g_allowTutorialLevelMovement;
	public static boolean g_firstCustomerArrived;
	/**
	 * A flat 8 by 8 board, index y * 8 + x; -1 marks an empty cell.
	 */
	public static byte[] g_ingredientArray;
	public static byte[] g_ingredientPropertiesArray;
	public static byte[] g_upcomingIngredientRow;
	public static short[] g_ingredientRefTimesArray;
	// Kun kursori on yksikössä, tässä on se yksikkö
	public static int g_selectedIngredientIndex;

	public static int g_cursorX;
	public static int g_cursorY;
	/**
	 * 0 when no swap runs, otherwise the index offset to the neighbour: 1, -1, 8 or -8.
	 */
	public static int g_ingrSwapDirection;
	public static boolean g_ingrColumnDropping;
	public static boolean g_needIngredientCheck;
	public static short g_tokensEarned;
	public static int g_matchCounterMilkShake;
	public static boolean g_matchCombo;
	public static boolean g_castNewIngredientsForceMatch;
	public static int g_currentLevelMoney;
	public static short g_levelMoneyGoal;
	public static short g_levelMoneyExpert;
	public static int g_moneyAddingGoal;
		
	public static int[] g_customerProperties;
	public static byte g_firstCustomer;
	/**
	 * Seven entries per customer, indexed by customer * 7 + ingredient.
	 */
	public static int[] g_customerNeededIngredients;
	
	public static int g_matchCounterCola, g_matchCounterFries;


	public static void shuffleIngredients() {
		int x = 0;
		int i = 0;
		int y = 0;
		boolean ingred_valid = true;
		int chosenIngr = 0;

		for (i = 0; i < g_ingredientArray.length; i++) {
			// Needs at least two ingredient types. With one, every pick fails from the third
			// column on and this loop never exits.
			do {
				// The board is 8 by 8, stored row by row: index = y * 8 + x.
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
					// y - 2 > -1 keeps i - 8 and i - 16 on the board, as the x test keeps i - 1
					// and i - 2 in the same row.
					if (y - 2 > -1 && g_ingredientArray[i - 8] == chosenIngr && g_ingredientArray[i - 16] == chosenIngr) {
						ingred_valid = false;
					}
				}


			} while (ingred_valid == false);

			g_ingredientArray[i] = (byte)chosenIngr;
		}


		g_needIngredientCheck = true;
	}

	public static void swapIngredients(int selectedIngX, int selectedIngY) {
		byte firstRemoveIndex, secRemoveIndex;

		// Both arguments are flat board indices, not coordinates.
		if (selectedIngX < 0 || selectedIngX >= g_ingredientArray.length) {
			return; // Guard against bogus bounds
		}
		if (selectedIngY < 0 || selectedIngY >= g_ingredientArray.length) {
			return; // Guard against bogus bounds
		}

		firstRemoveIndex = g_ingredientArray[selectedIngX];
		secRemoveIndex = g_ingredientArray[selectedIngY];

		g_ingredientArray[selectedIngY] = (byte)firstRemoveIndex;
		g_ingredientArray[selectedIngX] = (byte)secRemoveIndex;

		// Swap the properties as well
		secRemoveIndex = g_ingredientPropertiesArray[selectedIngX];
		g_ingredientPropertiesArray[selectedIngX] = g_ingredientPropertiesArray[selectedIngY];
		g_ingredientPropertiesArray[selectedIngY] = secRemoveIndex;

		// Any swap clears the selection.
		g_selectedIngredientIndex = -1;
	}

	public static boolean getHits() {

		byte lastIngredient_for_combo = 0;
		// used to calculate remove index
		byte lastMatchIngredient = 0;

		boolean foundHit = false;
		boolean falseNoter = false;
		// Set when a run of matching ingredients reaches the end of its line
		boolean lineEndReached;
		int i, x, bozo;
		int foundXSameIngredients = 0;
		int newProper = 0;
		int milkShakeIndex;
		byte removeIndex_ver = 0;
		byte lastIngredient_ver = -1;
		byte foundYSameIngredients = 0;

		setIngredientProperty(-1, 0, 0);

		// Local copy of the combo state
		falseNoter = g_matchCombo;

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
				// Each column is scanned once per call, from the bottom row (offset 56) up to row
				// 0.
				bozo = (i / 8) * 8;

				removeIndex_ver = 0;
				foundYSameIngredients = 0;
				lastIngredient_ver = g_ingredientArray[i % 8 + bozo];

				while (bozo > -1) {


					if (lastIngredient_ver == g_ingredientArray[i % 8 + bozo] && g_ingredientArray[i % 8 + bozo] != -1) {
						removeIndex_ver++;


						if (bozo == 0) {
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
						for (int turbo = 0; turbo < foundYSameIngredients; turbo++) {
							// The run lies below row bozo when a different cell broke it
							// (removeIndex_ver is 1), and starts at row 0 when it reached the top
							// (removeIndex_ver is 0).
							newProper = i % 8 + bozo + ((turbo + removeIndex_ver) * 8);

							setIngredientProperty(newProper, 0, 1);

						}

						// Long match: mark a special ingredient
						if (g_gameMode == 0 && foundYSameIngredients >= 5) {

							if (lineEndReached) { // ing is the last one in the line

								// Both offsets give the third cell from the run's top end: row 2
								// when it reached the top, three rows below bozo otherwise.
								setIngredientProperty(i % 8 + bozo + 16, 2, 1);

							} else {

								setIngredientProperty(i % 8 + bozo + 24, 2, 1);

							}
							g_needIngredientCheck = true;
							activateTutorial(8);
						}
						foundYSameIngredients = 0;
						foundHit = true;
						// The first match of a call adds 1 to the money goal and every later one
						// adds 2. If g_matchCombo is already set, every match adds 2. g_matchCombo
						// is only read here.
						if (falseNoter) {
							g_moneyAddingGoal += 2;
						} else {
							g_moneyAddingGoal += 1;
							falseNoter = true;
						}
					}

					lastIngredient_ver = g_ingredientArray[i % 8 + bozo];
					bozo -= 8; // Yhden laatikon määrä tietyn indexin
					// kohdalle
				}
			}

			if (foundXSameIngredients >= 3) {
				// Mark all matched ingredients for removal
				for (byte turbo = 0; turbo < foundXSameIngredients; turbo++) {

					// The run ends at i - 1 when a different cell broke it (lastMatchIngredient is
					// 1) and at i when it reached x == 7 (lastMatchIngredient is 0). Example: a
					// run at x 2..4 broken at x 5 marks i-1, i-2 and i-3.
					setIngredientProperty((i - (lastMatchIngredient + turbo)), 0, 1);

				}

				if (g_gameMode == 0 && foundXSameIngredients >= 5) {


					if (lineEndReached) { // ing is the last one in the line

						// Both branches mark the third cell from the run's right end: i - 2 when
						// the run includes i, i - 3 when it stops at i - 1.
						setIngredientProperty((i - 1) - 1, 2, 1);

					} else {

						setIngredientProperty((i - 2) - 1, 2, 1);

					}

					g_needIngredientCheck = true;
					activateTutorial(8);

				}
				foundXSameIngredients = 0;
				foundHit = true;

				if (falseNoter) {
					g_moneyAddingGoal += 2;


				} else {
					g_moneyAddingGoal += 1;
					falseNoter = true;
				}
			}

			lastIngredient_for_combo = g_ingredientArray[i];

		}


		if (foundHit) {
			bozo = 0;

			// Check the whole array for removal

			for (bozo = 0; bozo < g_ingredientPropertiesArray.length; bozo++) {
				if (getIngredientProperty(bozo, 0) == true) {
					// Only the ones that has been removed
					// are valid
					g_ingredientRefTimesArray[bozo] = 0;


					reduceCustomerNeededIngredients(g_ingredientArray[bozo]);

					// Every removed cell counts, up to the fries and cola amounts.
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

					// Picking the cell loops forever if all 64 cells carry property 2.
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
		boolean falseNoter;
		boolean neededFound;

		for (byte b = 0; b < 8; b++) {

			highestProbOffset = 0;

			// Favour the upper ingredients when the first customer still needs one of them
			i = g_levelIngredientAmount;
			for (byte z = (byte)(g_levelIngredientAmount - 1); z > (g_levelIngredientAmount >> 1); z--) {
				// Each customer owns seven entries here, so g_levelIngredientAmount must not
				// exceed 7.
				if (g_customerNeededIngredients[z + (g_firstCustomer * 7)] > 0) {
					highestProbOffset = (byte)(i >> 1);
					break;
				}
				i -= 1;
			}

			// With six ingredient types z checks 5 and 4: if the first customer needs 5 the pick
			// is 3..5, if it needs 4 the pick is 2..4, otherwise it is 0..3.
			i = (rand() % (i - highestProbOffset)) + highestProbOffset;
			falseNoter = false;

			// A pick must differ from the old value in this slot and from the value just cast to
			// its left; for b == 0 both tests read the old value. This needs at least three
			// ingredient types: with two, the two excluded values can cover every choice and the
			// loop never exits.
			while (falseNoter == false) {
				// The ingredient may not repeat the old one in this slot or the one just cast next to it

				if (i != oldIngTable[b] && i != g_upcomingIngredientRow[b > 0 ? b - 1 : b]) {

					falseNoter = true;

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

		// Runs after the loop, so these four slots skip the no-repeat rule. In 0,0,1,0, swapping
		// slots 2 and 3 lines up three 0s. The flag is cleared, so this applies once.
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
		byte tutorialRowPos = 0, lastInd = -1;
		int found = 0;
		int x;
		int i;

		while (tutorialRowPos < 8) {

			x = 0;
			lastInd = -1;

			while (x < 8) {

				i = (tutorialRowPos * 8) + x;

				if (g_ingredientArray[i] > -1) {

					// The cell equals the one to its left, so a pair sits at i - 1 and i. Each
					// branch looks for a third matching cell that one swap brings into line.
					if (g_ingredientArray[i] == lastInd) {
						if (x + 2 < 8 && g_ingredientArray[i + 2] == lastInd) {
							desIndex = i + 1;
							secIndex = i + 2;
							break;
						} else if (x - 3 > -1 && g_ingredientArray[i - 3] == lastInd) {
							desIndex = i - 2;
							secIndex = i - 3;
							break;
						} else if (x + 1 < 8 && tutorialRowPos > 0 && g_ingredientArray[i + 1 - 8] == lastInd) {
							desIndex = i + 1;
							secIndex = i + 1 - 8;
							break;
						} else if (x + 1 < 8 && tutorialRowPos + 1 < 8 && g_ingredientArray[i + 1 + 8] == lastInd) {
							desIndex = i + 1;
							secIndex = i + 1 + 8;
							break;
						} else if (x - 2 > -1 && tutorialRowPos > 0 && g_ingredientArray[i - 2 - 8] == lastInd) {
							desIndex = i - 2;
							secIndex = i - 2 - 8;
							break;
						} else if (x - 2 > -1 && tutorialRowPos + 1 < 8 && g_ingredientArray[i - 2 + 8] == lastInd) {
							desIndex = i - 2;
							secIndex = i - 2 + 8;
							break;
						}
					} else {

						lastInd = g_ingredientArray[i];

						if (x + 2 < 8 && tutorialRowPos > 0 && g_ingredientArray[i + 1 - 8] == lastInd && g_ingredientArray[i + 2] == lastInd) {
							desIndex = i + 1 - 8;
							secIndex = i + 1;
							break;
						} else if (x + 2 < 8 && tutorialRowPos + 1 < 8 && g_ingredientArray[i + 1 + 8] == lastInd && g_ingredientArray[i + 2] == lastInd) {
							desIndex = i + 1 + 8;
							secIndex = i + 1;
							break;
						}
					}


					if (tutorialRowPos > 0) {
						if (lastInd == g_ingredientArray[i - 8]) {

							if (tutorialRowPos + 2 < 7 && g_ingredientArray[i + 16] == lastInd) {
								desIndex = i + 8;
								secIndex = i + 16;
								break;
							} else
							if (x > 0 && tutorialRowPos + 1 < 8 && g_ingredientArray[i + 8 - 1] == lastInd) {
								desIndex = i + 8;
								secIndex = i + 8 - 1;
								break;
							} else
							if (x < 7 && tutorialRowPos + 1 < 8 && g_ingredientArray[i + 8 + 1] == lastInd) {
								desIndex = i + 8;
								secIndex = i + 8 + 1;
								break;
							} else
							if (tutorialRowPos - 3 > -1 && g_ingredientArray[i - 24] == lastInd) {
								desIndex = i - 16;
								secIndex = i - 24;
								break;
							} else
							if (x > 0 && tutorialRowPos - 2 > -1 && g_ingredientArray[i - 16 - 1] == lastInd) {
								desIndex = i - 16;
								secIndex = i - 16 - 1;
								break;
							} else
							if (x < 7 && tutorialRowPos - 2 > -1 && g_ingredientArray[i - 16 + 1] == lastInd) {
								desIndex = i - 16;
								secIndex = i - 16 + 1;
								break;
							}
						} else {

							if (x + 1 < 8 && tutorialRowPos - 2 > -1 && g_ingredientArray[i - 16] == lastInd && g_ingredientArray[i - 8 + 1] == lastInd) {
								desIndex = i - 8;
								secIndex = i - 8 + 1;
								break;
							} else
							if (x > 0 && tutorialRowPos - 2 > -1 && g_ingredientArray[i - 16] == lastInd && g_ingredientArray[i - 8 - 1] == lastInd) {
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

			// The breaks above only leave the column loop, so the move returned is the first one
			// found in the topmost row that has one.
			if (desIndex > 0 && secIndex > 0) {
				// defaultReturn only decides whether the two cells get property 1; the offset is
				// returned either way.
				if (defaultReturn == true) {
					setIngredientProperty(desIndex, 1, 1);
					setIngredientProperty(secIndex, 1, 1);
				}
				// The result is the index offset from the first cell to the second, so the caller
				// can tell the swap direction. Example: desIndex i + 1 and secIndex i + 2 return
				// 1.
				return (secIndex - desIndex);
			}

			tutorialRowPos++;
		}

		return found;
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


				// The cursor may stay on the board: at level 0 outside mode 1 there is no treat
				// section.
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


			// A swap starts only when an ingredient is selected and the step stays on the board.
			// The direction is the index offset to the neighbour, and dirX wins over dirY.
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

			// Up and down cycle through 0, 1 and 2, skipping fries or cola when they are not in
			// use.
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
				// The three treat entries map to board rows 1, 4 and 7.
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

	/**
	 * Returns false when the caller should leave the game, and true after a handled frame.
	 */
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

				// A true result from updateTextBox ends the frame before the state handling below.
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

				// Time stops only after it passes the limit, so it ends up to one delta above it.
				// The > check in state 1 needs that.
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

					// g_infoTimer keeps growing past 2000 while this waits, so the result follows
					// as soon as the counter reaches zero.
					if (g_moneyAddingGoal == 0) { // Wait until the money counter has finished
						g_infoTimer = 0;

						if (g_gameMode == 0) {
							if (g_currentLevelMoney >= g_levelMoneyGoal) {

								// Give a bonus if the player manages to get expert archievment

								if (g_currentLevelMoney >= g_levelMoneyExpert) {
									// Compound assignment narrows to short, so a total above 32767
									// wraps negative.
									g_totalTokens += (g_tokensEarned * 2);
								} else {
									g_totalTokens += g_tokensEarned;
								}

								g_totalProfit += g_currentLevelMoney;



								createTextBox(1);
								g_gameState = 4;
								// Success saves with the next level; failure saves the same level.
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
					// Levels run from 0 to 24. After the last one, g_level is set back to 24.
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
				// Level 0 restarts directly, without the shop.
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
				// Rises to about 2000 while money is between goal and expert. Once expert is
				// reached it counts down until it drops below zero.
				if (g_showDailyGoalTextTime < 2000) {
					g_showDailyGoalTextTime += g_myTimeDelta;
				}
			} else if (g_currentLevelMoney >= g_levelMoneyExpert && g_showDailyGoalTextTime > -1) {
				g_showDailyGoalTextTime -= g_myTimeDelta;
			}

		}

		// Cleared every frame, so it lasts one frame.
		if (g_soundPause == true) {
			g_soundPause = false;
		}

		repaintScreen = true;
		return true;

	}

}
