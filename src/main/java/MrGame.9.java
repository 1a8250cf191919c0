import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game state is held in static fields, and every update method advances its timers by
 * g_myTimeDelta milliseconds.
 */
public class MrGame extends GameCanvas implements Runnable {

    public static int g_gameMode;

    public static int g_gameState;

    public static int g_myTimeDelta;

    public static byte g_levelBurgerAmount;

    public static short g_burgersServed;
    public static short g_drinksServed;

    public static short g_friesServed;

    public static byte g_textboxState;

    public static int g_infoTimer;

    public static short g_matchAmountFries;

    public static short g_matchAmountCola;

    public static int g_fadeAnimationRefTime;

    public static boolean g_firstCustomerArrived;


    public static byte[] g_ingredientArray;

    /**
     * One byte of flag bits per grid tile. Bit n is property n, read with getIngredientProperty
     * and written with setIngredientProperty.
     */
    public static byte[] g_ingredientPropertiesArray;

    public static byte[] g_upcomingIngredientRow;

    public static int g_moveHelpDirection;
    public static short[] g_ingredientRefTimesArray;
    public static int g_selectedIngredientIndex;
    public static int g_cursorX;

    public static int g_cursorY;
    public static int g_ingrSwapDirection;
    public static boolean g_swappingBack; // Swapped ingredients are moved back when they made no match
    public static byte g_maxIngredientsInBurger;
    /**
     * Two runs of g_maxIngredientsInBurger slots. The right customer uses the first run and the
     * left customer the second. A slot holding -1 is free.
     */
    public static byte[] g_customerBurgerIngredients;
    public static int g_gridBlockSize;

    public static boolean g_noMatches;

    public static boolean g_ingrColumnDropping;


    public static boolean g_needIngredientCheck;

    public static short g_tokensEarned;

    public static boolean g_matchCombo;

    public static boolean g_castNewIngredientsForceMatch;
    public static int g_selectedIngredientX;


    public static int g_selectedIngredientY;
    public static int g_ingrSwapRefTime;
    public static int g_ingrDropRefTime;
    public static int g_ingrDropY;
    public static int g_currentLevelMoney;
    public static short g_levelMoneyGoal;


    public static int g_rightTrayRefTime;
    public static int g_leftTrayRefTime;

    public static int g_moneyAddingLevel;
    public static int g_moneyAddingGoal;
    public static short g_moneyAddingRefTime;
    /**
     * Two blocks of five ints, right customer at offset 0 and left at offset 5: in use (-1 means
     * the slot is free), burger type, timer in ms, state, extras. For extras, 1 is fries, 2 is a
     * drink and 3 is both.
     */
    public static int[] g_customerProperties;
    public static byte g_firstCustomer; // Customer that gets matched ingredients first

    public static int g_customerMaxWaitTime;
    public static int g_rightCustomerWaitLevelPercentage;
    public static int g_leftCustomerWaitLevelPercentage;
    public static int g_newCustomerArrivalTime;

    /**
     * Seven counters per customer, right at 0..6 and left at 7..13, indexed by ingredient type. A
     * value of -1 or 0 means that ingredient is not needed.
     */
    public static int[] g_customerNeededIngredients;
    public static int g_reduceRightWaitLevel;
    public static int g_reduceLeftWaitLevel;
    public static short g_rightBurgerPrice;

    public static short g_leftBurgerPrice;
    public static short g_rightCustomerPaymentFlyingRefTime;
    public static short g_leftCustomerPaymentFlyingRefTime;
    public static byte[] g_burgerArray;
    public static short[] g_burgerPrices;
    public static int g_matchCounterCola;
    public static int g_matchCounterFries;
    public static int g_treatReadyFrame;
    public static int g_treatReadyRefTime;
    public static int g_milkShakeMovementRefTime;

    /**
     * States: 0 arriving, 1 ordering, 2 order complete, 3 leaving after waiting too long, 4
     * paying, 5 gone. Any state not handled by name is treated as ordering.
     */
    public static void updateCustomers() {
        int l_customerReadyForPayment;
        // Check both customers
        for (byte l_customer = 0; l_customer < 2; l_customer++) {
            if (l_customer == 0) {
                l_customerReadyForPayment = 0;
            } else {
                l_customerReadyForPayment = 5;
            }
            // Customer slot in use
            if (g_customerProperties[l_customerReadyForPayment] > -1) {
                int l_waitLevel = l_customer == 0 ? g_rightCustomerWaitLevelPercentage
                        : g_leftCustomerWaitLevelPercentage;
                // The price is looked up by burger type, so the type must be a valid index into
                // g_burgerPrices.
                short l_burgerPrice = g_burgerPrices[g_customerProperties[1
                        + l_customerReadyForPayment]];
                if (l_waitLevel > 5) {
                    // The discount is at most half the price, scaled by the wait level. For
                    // example, a price of 100 at 40% wait gives 100 / 2 * 40 / 100 = 20, so the
                    // customer pays 80.
                    l_burgerPrice -= l_burgerPrice / 2 * l_waitLevel / 100;
                }
                short l_extrasPrice = 0;
                if (g_customerProperties[4 + l_customerReadyForPayment] == 3
                        || g_customerProperties[4 + l_customerReadyForPayment] == 1) {
                    l_extrasPrice += 30;
                }
                if (g_customerProperties[4 + l_customerReadyForPayment] == 3
                        || g_customerProperties[4 + l_customerReadyForPayment] == 2) {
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
                if (g_customerProperties[3 + l_customerReadyForPayment] == 0) {
                    // The customer takes 1000 ms to arrive before the order starts.
                    g_customerProperties[2 + l_customerReadyForPayment] += g_myTimeDelta;
                    if (g_customerProperties[2 + l_customerReadyForPayment] >= 1000) {
                        g_customerProperties[3 + l_customerReadyForPayment] = 1;
                        g_customerProperties[2 + l_customerReadyForPayment] = 0;
                        if (g_firstCustomerArrived == false) {
                            g_firstCustomerArrived = true;
                        }
                    }

                }
                // Order complete -> served
                else if (g_customerProperties[3 + l_customerReadyForPayment] == 2) {
                    g_customerProperties[2 + l_customerReadyForPayment] += g_myTimeDelta;
                    if (g_customerProperties[2 + l_customerReadyForPayment] >= 1000) {
                        g_customerProperties[3 + l_customerReadyForPayment] = 4;
                        g_burgersServed++;
                        if (g_customerProperties[4 + l_customerReadyForPayment] == 1
                                || g_customerProperties[4 + l_customerReadyForPayment] == 3) {
                            g_friesServed++;
                        }
                        if (g_customerProperties[4 + l_customerReadyForPayment] == 2
                                || g_customerProperties[4 + l_customerReadyForPayment] == 3) {
                            g_drinksServed++;
                        }

                        activateTutorial(7);

                        // Serving a customer below 10% wait earns two tokens instead of one.
                        if (l_waitLevel < 10) {
                            g_tokensEarned += 2;
                        } else {
                            g_tokensEarned++;
                        }
                        g_customerProperties[2 + l_customerReadyForPayment] = 0;
                    }
                }
                // Waited too long -> leaving
                else if (g_customerProperties[3 + l_customerReadyForPayment] == 3) {
                    g_customerProperties[2 + l_customerReadyForPayment] += g_myTimeDelta;
                    // The leaving animation lasts 2000 ms. After that the slot is cleared through
                    // state 5 like a paid customer.
                    if (g_customerProperties[2 + l_customerReadyForPayment] >= 2000) {
                        g_customerProperties[3 + l_customerReadyForPayment] = 5;
                        g_customerProperties[2 + l_customerReadyForPayment] = 0;
                    }

                }
                // Paying
                else if (g_customerProperties[3 + l_customerReadyForPayment] == 4) {
                    g_customerProperties[2 + l_customerReadyForPayment] += g_myTimeDelta;

                    if (g_customerProperties[2 + l_customerReadyForPayment] >= 500) {
                        g_customerProperties[3 + l_customerReadyForPayment] = 5;
                        if (l_customerReadyForPayment == 0) {
                            // Any value above 0 starts the payment animation, which the end of
                            // this method advances until it passes 1200 ms.
                            g_rightCustomerPaymentFlyingRefTime = 1;
                        } else {
                            g_leftCustomerPaymentFlyingRefTime = 1;
                        }
                        g_customerProperties[2 + l_customerReadyForPayment] = 0;
                    }
                }
                // Gone, clearing variables.
                else if (g_customerProperties[3 + l_customerReadyForPayment] == 5) {
                    byte l_index = 0;
                    if (true) {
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
                            g_customerProperties[l_customerReadyForPayment
                                    + l_index] = -1;
                        }
                        for (l_index = 0; l_index < 7; l_index++) {
                            g_customerNeededIngredients[l_index + l_customer
                                    * 7] = -1;
                        }
                        // After a customer leaves, the other one gets matched ingredients first.
                        if (l_customer == 0) {
                            g_firstCustomer = 1;
                        } else {
                            g_firstCustomer = 0;
                        }
                    }
                } else {

                    byte l_wantsSomething = 0;
                    // The order is complete once no needed count is above 0.
                    for (byte l_ingredient = 0; l_ingredient < 7; l_ingredient++) {
                        if (g_customerNeededIngredients[l_ingredient + l_customer
                                * 7] > 0) {
                            l_wantsSomething = 1;
                            break;
                        }
                    }
                    if (l_wantsSomething == 0) // Wants nothing
                    {
                        g_customerProperties[3 + l_customerReadyForPayment] = 2;
                        g_customerProperties[2 + l_customerReadyForPayment] = 0;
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
                    // A target of -1 means no reduction is running. Otherwise the wait level drops
                    // toward the target at 100 points per second.
                    if (l_reduceLevel > -1) {
                        if (l_waitLevel > l_reduceLevel) {
                            // Lower the wait level towards the target
                            l_waitLevel -= 100 * g_myTimeDelta / 1000;
                            if (l_waitLevel < 0) {
                                l_waitLevel = 0;
                            }
                        } else // Target reached, continue waiting from there
                        {
                            // The timer is rewound so that recomputing the level from it gives the
                            // target. For example, with a 20000 ms maximum and a target of 30, the
                            // timer becomes 6000.
                            g_customerProperties[2 + l_customerReadyForPayment] = g_customerMaxWaitTime
                                    * l_reduceLevel / 100;
                            l_reduceLevel = -1;
                        }
                    } // Running normally, update if not dropping blocks
                    else if (g_ingrColumnDropping == false
                            && g_textboxState == 0
                            && g_gameMode != 4) {

                        if (l_customer == g_firstCustomer) {
                            // The customer served first waits faster
                            g_customerProperties[2 + l_customerReadyForPayment] += g_myTimeDelta
                                    + (g_myTimeDelta >> 2);
                        } else {
                            g_customerProperties[2 + l_customerReadyForPayment] += g_myTimeDelta;
                        }
                        // g_customerMaxWaitTime must not be 0 here.
                        l_waitLevel = 100 * g_customerProperties[2 + l_customerReadyForPayment]
                                / g_customerMaxWaitTime;
                        if (l_waitLevel >= 100) {
                            g_customerProperties[3 + l_customerReadyForPayment] = 3;
                            g_customerProperties[2 + l_customerReadyForPayment] = 0;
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

            // A customer only arrives while game state is 1 and at least one slot is free.
            if (g_customerProperties[0] == -1 || g_customerProperties[5] == -1) {

                if (g_gameMode == 4) {
                    if (g_customerProperties[0] == -1) {
                        // In mode 4 the free slot's timer field counts the delay before a fixed
                        // order appears. Only the right slot is ever filled.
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
                    // The countdown runs only while a slot is free. The right slot is filled
                    // before the left.
                    g_newCustomerArrivalTime -= g_myTimeDelta;
                    if (g_newCustomerArrivalTime <= 0) {
                        int l_ingredientOffset;
                        if (g_customerProperties[0] == -1) // Right customer
                        {
                            l_customerReadyForPayment = 0;
                            l_ingredientOffset = 0;
                            g_rightCustomerWaitLevelPercentage = 0;
                            g_rightBurgerPrice = 0;
                            g_rightTrayRefTime = 0;

                        } else {
                            l_customerReadyForPayment = 5;
                            l_ingredientOffset = 7;
                            g_leftCustomerWaitLevelPercentage = 0;
                            g_leftBurgerPrice = 0;
                            g_leftTrayRefTime = 0;
                        }

                        g_customerProperties[0 + l_customerReadyForPayment] = (byte) (rand() % 5);
                        // When rand() is not negative, the type is one of the last three burgers
                        // of the level. For example, with 5 burgers the type is 2, 3 or 4.
                        byte l_burgerType = (byte) (g_levelBurgerAmount - 3 + rand() % 3);
                        g_customerProperties[0 + l_customerReadyForPayment + 1] = l_burgerType;
                        // The result is cast to a byte, so the burger type times 7 must stay
                        // within 127.
                        byte l_burgerOffset =
                                (byte) (g_customerProperties[0 + l_customerReadyForPayment + 1] * 7);
                        // Write orders of current customer
                        for (byte l_ingredient = 0; l_ingredient < 7; l_ingredient++) {
                            g_customerNeededIngredients[l_ingredientOffset + l_ingredient] = -1;
                            // g_burgerArray holds seven ingredient counts per burger type. Counts
                            // that are not positive are stored as -1, meaning not wanted.
                            if (g_burgerArray[l_burgerOffset + l_ingredient] > 0) {
                                g_customerNeededIngredients[l_ingredientOffset + l_ingredient] = g_burgerArray[l_burgerOffset
                                        + l_ingredient];
                            }
                        }
                        for (byte l_ingredient = 0; l_ingredient < g_maxIngredientsInBurger; l_ingredient++) {
                            if (l_customerReadyForPayment == 0) {
                                g_customerBurgerIngredients[l_ingredient] = -1;
                            } else {
                                g_customerBurgerIngredients[l_ingredient
                                        + g_maxIngredientsInBurger] = -1;
                            }
                        }


                        g_customerProperties[3 + l_customerReadyForPayment] = 0;
                        // The next customer can arrive 1500 ms after this one.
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

    /**
     * A negative type means there is nothing to hand out. Valid types are 0 to 6, matching the
     * seven counters per customer.
     */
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
            // The ingredient goes into the first free slot. If no slot is free, the count is still
            // reduced but nothing is shown.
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
                    // The grid is 8 tiles wide, so a tile's index is y * 8 + x.
                    int l_cursorIndex = g_cursorY * 8 + g_cursorX;
                    swapIngredients(l_selectedIndex, l_cursorIndex);
                    g_ingrColumnDropping = getHits();
                    // When a swap makes no match, the reverse swap is set up and runs on a later
                    // call. The return skips the rest of this frame.
                    if (g_ingrColumnDropping == false && g_swappingBack == false) {
                        // The direction is the index difference: ±1 for a horizontal swap and ±8
                        // for a vertical one.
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

        // The byte counter requires each of these arrays to hold no more than 127 entries.
        for (byte l_index = 0; l_index < g_ingredientRefTimesArray.length; l_index++) {
            if (g_ingredientRefTimesArray[l_index] > -1
                    || getIngredientProperty(l_index, 3)) {
                g_ingredientRefTimesArray[l_index] += g_myTimeDelta;
                // A tile disappears 500 ms after its timer starts. Tiles with property 3 also lose
                // properties 2 and 3, and the columns then start dropping.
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
            // Dropping waits until every tile with property 0 has vanished, unless a drop step is
            // already in progress.
            if (l_burgerColumnDropping != 0 && g_ingrDropRefTime <= 0) {
                // Wait for disappearing
            } // Drop column or generate new ingredients
            else {
                g_ingrDropRefTime += g_myTimeDelta;
                if (g_ingrDropRefTime >= 200) {
                    g_ingrDropRefTime = 0;

                    l_burgerColumnDropping = 0;
                    byte l_index = (byte) (g_ingredientArray.length - 1);
                    // Scanning from the bottom makes each column above a gap move down one tile in
                    // a single 200 ms step. Tiles that are not normal stay in place.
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
                    // Matches are checked only once the board is full. If nothing matches and
                    // findPossibleMove finds nothing, text box 0 is shown.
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
            // When nothing is dropping, tiles with property 0 are removed immediately without
            // waiting for their timer.
            for (byte l_index = 0; l_index < g_ingredientArray.length; l_index++) {
                if (getIngredientProperty(l_index, 0)) {
                    setIngredientProperty(l_index, 0, 0);
                    g_ingredientArray[l_index] = -1;
                }
            }
        }
    }

    /**
     * This only runs while no column is dropping. Until then g_needIngredientCheck stays set, so
     * it runs again on the next update.
     */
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

    /**
     * A negative tile index applies the change to every tile. Any nonzero p_value sets the bit and
     * 0 clears it. For example, clearing property 2 on 0b101 gives 0b001.
     */
    public static void setIngredientProperty(int p_tileIndex,
                                             int p_propertyIndex, int p_value) {
        boolean MS_FLAG_FIRST_MATCH = false;
        if (p_tileIndex < 0) {
            // set config for all items
            p_tileIndex = 0;
            MS_FLAG_FIRST_MATCH = true;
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
            if (MS_FLAG_FIRST_MATCH == false) {
                return;
            }
        }
    }

    /**
     * An index outside the grid reads as false, so isNormalIngredient treats such an index as
     * normal.
     */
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
                // The hint appears after 6000 ms of idle time, or 3000 ms in mode 4. A result of 0
                // means no move exists.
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
            // A non-negative timer steps the frame up every 200 ms. Once the frame passes 3 it
            // restarts at 1 with a -200 timer, and the negative timer steps the frame down
            // instead.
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
                {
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
        }
        // This runs once per trigger. The first tile with property 5 loses property 4, property 5
        // is cleared on all tiles, and the columns then drop.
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
            // For example, a goal of 90 at 500 ms shows 45.
            g_moneyAddingLevel = (short) (g_moneyAddingGoal * g_moneyAddingRefTime / 1000);
            if (g_moneyAddingRefTime >= 1000) {
                g_currentLevelMoney += g_moneyAddingGoal;
                // Tutorial 3 only fires on the addition that first reaches the level goal.
                if (g_currentLevelMoney - g_moneyAddingGoal < g_levelMoneyGoal && g_currentLevelMoney >= g_levelMoneyGoal) {
                    activateTutorial(3);
                } else if (g_currentLevelMoney - g_moneyAddingGoal < g_levelMoneyGoal) {
                }
                g_moneyAddingLevel = 0;
                g_moneyAddingGoal = 0;
                g_moneyAddingRefTime = 0;
            }
        }
    }

    /**
     * Returns true when the fade has finished or none is active (timer -1). Fading out first
     * clamps the timer to 400, so it always takes 400 ms to reach zero.
     */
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
            // Bars grow from the top, left and right edges. For example, 200 ms gives 60 px, and
            // 400 ms gives 120 px, so the two side bars together cover the 240 px width.
            int l_fadeSize = 120 * g_fadeAnimationRefTime / 400;
            gfx_setClip(0, 0, 240, l_fadeSize);
            drawBackgroundColor();
            gfx_setClip(0, 0, l_fadeSize, 299);
            drawBackgroundColor();
            gfx_setClip(240 - l_fadeSize, 0, l_fadeSize, 299);
            drawBackgroundColor();
            // The full-screen clip is restored for later drawing.
            gfx_setClip(0, 0, 240, 299);
        }
    }

}
