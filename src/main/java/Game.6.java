/*
 * Runs the shop screens, a stage picker that pans a backdrop, a level list with a confirm step,
 * and the per-frame actor update and depth-sorted draw of a canvas game, all through shared static
 * state. Each menu method draws its screen and reads input once per call, so it must be called
 * every frame while its state is active, and it leaves by calling setState. The shops and the
 * level list share comboCount (first visible row), drawLevelIcon (selected row) and chargeLevel
 * (scrollbar thumb y). updateFrame ties play together: input, then scripts or actor updates,
 * rendering, an optional transition and finally the camera.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game
  extends Canvas
  implements Runnable, Updatable
    {

    public static Animation[] sprites;
    /**
     * Used by the stage picker as a progress count: stages 7, 6, 5 and 9 need it to reach 32, 14,
     * 49 and 69.
     */
    public static int frameCount = 0;
    public static boolean isPaused = false;
    public static int screenWidth;
    public static int screenHeight;
    public static int gameState = 0;
    public static int previousState = 0;
    public static int frameCounter;
    public static long startTime;
    public static long lastTime;
    public static boolean isRunning;
    public static int cameraX2;
    public static int cameraY3;
    public static int scrollTargetX;
    public static int scrollTargetY;
    public static int scrollStep;
    public static int FLAG_ONE = 1;
    public static int FLAG_TWO = 2;
    private static boolean inputArmed;
    private static Image splashImage;
    static Image logoImage;
    static int[] spriteBuffer;
        
    static int fadeState;
    private static Graphics graphics;
    private static Image backdropImage;
    public static Graphics mainGraphics;
    public static Animation activeSprite;
    /**
     * The Game class also implements Runnable and Updatable; the methods shown read the shop,
     * item, level and stage tables through Updatable.
     */
    static int fadeLevel = 0;
    public static Actor focusActor;
    public static Actor cursor;
    public static Actor highlight;
    public static Actor menuPanel;
    public static Actor dialogBoxE;
    /**
     * In the menus below, comboCount is the index of the first visible row, and drawLevelIcon is
     * the selected row counted from the list start, not from the window.
     */
    public static int[] itemLevels;
    public static final int[] comboBonuses;
    public static int[] bestScores;
    public static int[] animTable;
    public static int[] hitTable;
    public static int[] bonusCharges;
    public static int groupIndex;
    public static int[] enemySlots;
    static boolean cameraLocked2;
    public static int difficulty;
    /**
     * Y of the scrollbar thumb, kept between 125 and 209, so the thumb travels over 84 pixels.
     */
    public static int chargeLevel;
    public static int comboCount;
    public static int drawLevelIcon;
    public static int cameraY;
    private static final int[] constantTable;
    static boolean isFiring;
    public static boolean isLooping;
    /**
     * confirming shows the modal message box in a shop; confirmPending records that fire was
     * released once while the box was up, so the next release closes it.
     */
    public static boolean confirming;
    public static boolean confirmPending;
    public static int listCount;
    /**
     * Guard so resetPurchaseList clears the purchase data only once per visit to the purchase
     * menu; buildPurchaseList sets it back to false on exit.
     */
    public static boolean isFullscreen;
    /**
     * Per-row purchase flags for itemTable, 0 or 1.
     */
    public static int[] lineStarts;
    /**
     * Filled by buildPurchaseList with the column-0 ids of bought items, packed from index 0 up to
     * listCount.
     */
    public static int[] lineEnds;
    public static int[] columnSizes;
    public static int pickupCount;
    public static int pickupTimer;
    public static int pickupLevel;
    static int cursorIndex;
    /**
     * cursorIndex is the backdrop x offset in the stage picker, cursorRow the offset it eases
     * toward, and cursorColumn the selected stage entry, 0 to 5.
     */
    static int cursorRow;
    static int cursorColumn;
    /**
     * Set when a locked stage is chosen; extraLifeTimer then counts the frames the locked message
     * stays visible.
     */
    static boolean flagOk;
    static int extraLifeTimer;
    static boolean hasKey;
    static int levelNumber;
    public static int coins;
    static final int[] keyMap;
    public static int stage;
    public static int dragDeltaX;
    public static int doorX;
    public static int doorY;
    /**
     * 1 while the menu-panel transition plays in updateFrame, set to 2 once its animation
     * finishes.
     */
    public static int gestureTime;
    public static int menuCursor;
    public static int splashHeight;
    public static Actor activeHead;
    public static Actor[] activeActors;
    public static int activeCount;
    public static Actor[] drawOrder;
    /**
     * drawOrder holds this frame's drawable actors sorted by posY, and drawCount is how many are
     * in use.
     */
    public static int drawCount;
    public static Actor[] effectPool;
    public static int extraCount;
    public static boolean isMapDirty;
    static final int frameDelay;

    /**
     * Draws one frame of the upgrade shop and handles its input. When isLooping is true the list
     * starts at table row 8 and has 8 rows, otherwise it starts at row 0 and has 12, with a 4-row
     * window.
     */
    public static final void drawUpgradeMenu()
    {
    cursor.sprite.drawFrame(graphics, 48, 120, 160, 0, 0, 0);

    int k = 0;
    int l = 0;
    if(isLooping)
        {
        k = 8;
        l = 8;
        } else
        {
        drawText(graphics,0xffffff, new StringBuffer().append(getString(0, 285)).append("").toString(), 90, 50, 0);
        drawText(graphics,0xffffff, new StringBuffer().append(getString(0, 286)).append("").toString(), 90, 70, 0);
        k = 0;
        l = 12;
        }
    for(int i1 = 0; i1 < 4; i1++)
        {
        // Row colour rules are applied in order, so each later one wins: cyan by default, red when
        // the price is above coins, grey at the cap of 10 charges, and white for the selected row,
        // which also draws the animated cursor.
        int property_k = k + comboCount + i1;
        int property_i;
        // default draw color
        property_i = 0xffff;
        
        if(coins < Updatable.upgradeTable[property_k][2]) // cost
            property_i = 0xff0000; //red not enough points

        if(bonusCharges[property_k] == 10)  //max properties bought
            property_i = 0x333333;
        if(drawLevelIcon == comboCount + i1) //currently selected
          {
            property_i = 0xffffff;
          cursor.setAnimation(0);
          cursor.posX = 108;
          cursor.posY = 119 + 28 * i1;
          cursor.draw(0, 0);
          cursor.advanceFrame();
          }

          int iconId=Updatable.upgradeTable[k + comboCount + i1][0];
          int nameId=Updatable.upgradeTable[k + comboCount + i1][1];
          int priceNum=Updatable.upgradeTable[k + comboCount + i1][2];
          int quantityNum=bonusCharges[k + comboCount + i1];
          sprites[17].drawFrame(graphics, iconId+27, 45, 109+26*i1, 0, 0, 0);
          drawText(graphics, property_i, new StringBuffer().append(getString(0, nameId)).append("(").append(quantityNum).append(")").toString(), 60, 109 + 26 * i1, 6);
          drawText(graphics, property_i, new StringBuffer().append(priceNum).append("").toString(), 178, 109 + 26 * i1, 3);
        }
    // The description string id is the row's name id plus 12.
    drawText(graphics, 0x00ffff, getString(0, Updatable.upgradeTable[k + drawLevelIcon][1] - 79 + 91), 120, 226, 17);
    drawText(graphics,0xff7a2d, new StringBuffer().append("").append(coins).toString(), 135, 267, 6);	//Show number of points
    if(!confirming)
        {
        drawFooter(getString(0, 27), "");
        // Moving up past the top of the window scrolls it by one row and moves the thumb by
        // ceil(84 / (l - 4)). For l = 12 that is 84 / 8 = 10 remainder 4, so 11 pixels, and the
        // clamp to 125 stops rounding from overshooting the track.
        if(isJustPressed(16388) /* up */)
            {
            cursor.forceAnimation(0);
            if(drawLevelIcon > 0)
                drawLevelIcon--;
            if(drawLevelIcon < comboCount)
              {
                comboCount--;
                chargeLevel -= 84 % (l - 4) != 0 ? 84 / (l - 4) + 1 : 84 / (l - 4);
                if(chargeLevel < 125)
                        chargeLevel = 125;
              }
        } else
        if(isJustPressed(33024) /* down */)
            {
            cursor.forceAnimation(0);
            // Selection stops at the last row, l - 1; the window scrolls once the selection is 4
            // rows below comboCount.
            if(drawLevelIcon < l - 1)
                drawLevelIcon++;
            if(drawLevelIcon - comboCount >= 4)
              {
                comboCount++;
                chargeLevel += 84 % (l - 4) != 0 ? 84 / (l - 4) + 1 : 84 / (l - 4);
                if(chargeLevel > 209)
                        chargeLevel = 209;
              }
        } else
        if(isJustPressed(65568) /* fire */)
            {
            // Buying spends the price and adds one charge at the index stored in column 0 of the
            // selected row. A capped charge or too few coins opens the message box instead.
            int j = k + drawLevelIcon;
            int k1 = Updatable.upgradeTable[j][0];
            int goldCost = Updatable.upgradeTable[j][2];
            if(coins >= goldCost)
                {
                if(bonusCharges[k1] < 10)
                    {
                    coins -= goldCost;
                    ++bonusCharges[k1];
                } else
                    {
                    //Over the limit
                    confirming = true;
                    }
            } else
                {
                //Do not have enough money
                confirming = true;
                }
        } else
        if(isJustPressed(131072) /* fire2 */)
            {
            // On leaving, the list is reset and saveOrLoad(true) is called before returning to
            // state 14 (looping) or state 8.
            resetSelection();
            saveOrLoad(true);
            if(isLooping)
                setState(14);
            else
                setState(8);
            }
    } else
        {
        // The press that opened the box is released first, which only sets confirmPending. The
        // next release closes the box and skips drawing it this frame.
        if(confirmPending && isReleased(327712) /* fire */)
            {
            confirming = false;
            confirmPending = false;
            return;
            }
        graphics.setColor(0);
        graphics.fillRect(33, 130, 173, 59);
        graphics.setColor(0xffffff);
        graphics.drawRect(33, 130, 173, 59);
        drawText(graphics,0xffffff, getString(0, 160), 120, 150, 3);
        drawText(graphics,0xffffff, getString(0, 161), 120, 170, 3);
        drawFooter(getString(0, 27), "");
        if(isReleased(327712) /* fire */)
            confirmPending = true;
        }
    }
/**
 * Same layout and scrolling as drawUpgradeMenu, but over itemTable with a one-time purchase flag
 * per row in lineStarts. The list has 24 rows when not looping, so the thumb step is ceil(84 / 20)
 * = 5.
 */
public static final void drawPurchaseMenu()
    {
    cursor.sprite.drawFrame(graphics, 49, 120, 160, 0, 0, 0);

    int k = 0;
    int l = 0;
    // Called every frame, but only clears data on the first frame of a visit, because of the
    // isFullscreen guard.
    resetPurchaseList();
    if(isLooping)
        {
        k = 8;
        l = 8;
        } else
        {
        drawText(graphics,0xffffff, new StringBuffer().append(getString(0, 285)).append("").toString(), 90, 50, 0);
        drawText(graphics,0xffffff, new StringBuffer().append(getString(0, 286)).append("").toString(), 90, 70, 0);
        k = 0;
        l = 24;
        }
    for(int i1 = 0; i1 < 4; i1++)
        {
        int property_k = k + comboCount + i1;
        int property_i;
        // default draw color
        property_i = 0xffff;
        
        if(coins < Updatable.itemTable[property_k][2]) // cost
            property_i = 0xff0000; //red not enough points

        if(lineStarts[property_k] == 1)  //max properties bought
            property_i = 0x333333;
        if(drawLevelIcon == comboCount + i1) //currently selected
          {
            property_i = 0xffffff;
          cursor.setAnimation(0);
          cursor.posX = 108;
          cursor.posY = 119 + 28 * i1;
          cursor.draw(0, 0);
          cursor.advanceFrame();
          }

          int iconId=Updatable.itemTable[k + comboCount + i1][0];
          int nameId=Updatable.itemTable[k + comboCount + i1][1];
          int priceNum=Updatable.itemTable[k + comboCount + i1][2];
          int quantityNum=lineStarts[k + comboCount + i1];
          sprites[17].drawFrame(graphics, iconId, 45, 109+26*i1, 0, 0, 0);
          drawText(graphics, property_i, new StringBuffer().append(getString(0, nameId)).append("(").append(quantityNum).append(")").toString(), 60, 109 + 26 * i1, 6);
          drawText(graphics, property_i, new StringBuffer().append(priceNum).append("").toString(), 178, 109 + 26 * i1, 3);
        }
    // The description string id is the item's column-0 id plus 377.
    drawText(graphics, 0x00ffff, getString(0, Updatable.itemTable[k + drawLevelIcon][0] + 377), 120, 226, 17);
    drawText(graphics,0xff7a2d, new StringBuffer().append("").append(coins).toString(), 135, 267, 6);	//Show number of points
    if(!confirming)
        {
        drawFooter(getString(0, 27), "");
        if(isJustPressed(16388) /* up */)
            {
            cursor.forceAnimation(0);
            if(drawLevelIcon > 0)
                drawLevelIcon--;
            if(drawLevelIcon < comboCount)
              {
                comboCount--;
                chargeLevel -= 84 % (l - 4) != 0 ? 84 / (l - 4) + 1 : 84 / (l - 4);
                if(chargeLevel < 125)
                        chargeLevel = 125;
              }
        } else
        if(isJustPressed(33024) /* down */)
            {
            cursor.forceAnimation(0);
            if(drawLevelIcon < l - 1)
                drawLevelIcon++;
            if(drawLevelIcon - comboCount >= 4)
              {
                comboCount++;
                chargeLevel += 84 % (l - 4) != 0 ? 84 / (l - 4) + 1 : 84 / (l - 4);
                if(chargeLevel > 209)
                        chargeLevel = 209;
              }
        } else
        if(isJustPressed(65568) /* fire */)
            {
            int j = k + drawLevelIcon;
            int goldCost = Updatable.itemTable[j][2];
            if(coins >= goldCost)
                {
                // Each item can be bought only once: the flag goes from 0 to 1, and a second
                // purchase opens the "over the limit" message instead.
                if(lineStarts[j] < 1)
                    {
                    coins -= goldCost;
                    ++lineStarts[j];
                } else
                    {
                    //Over the limit
                    confirming = true;
                    }
            } else
                {
                //Do not have enough money
                confirming = true;
                }
        } else
        if(isJustPressed(131072) /* fire2 */)
            {
            // buildPurchaseList must run before leaving, because it turns the bought flags into
            // lineEnds and re-arms resetPurchaseList for the next visit.
            buildPurchaseList();
            resetSelection();
            saveOrLoad(true);
            if(isLooping)
                setState(14);
            else
                setState(8);
            }
    } else
        {
        if(confirmPending && isReleased(327712) /* fire */)
            {
            confirming = false;
            confirmPending = false;
            return;
            }
        graphics.setColor(0);
        graphics.fillRect(33, 130, 173, 59);
        graphics.setColor(0xffffff);
        graphics.drawRect(33, 130, 173, 59);
        drawText(graphics,0xffffff, getString(0, 160), 120, 150, 3);
        drawText(graphics,0xffffff, getString(0, 161), 120, 170, 3);
        drawFooter(getString(0, 27), "");
        if(isReleased(327712) /* fire */)
            confirmPending = true;
        }
    }

/**
 * Zeros the bought-id list and the three category counters at the start of a purchase visit. It
 * sets isFullscreen as the done marker.
 */
private static void resetPurchaseList()
    {
    if(!isFullscreen)
        {
        // Set the number of items used to 0.
        listCount = 0;
        // Set the number of uses of items to 0.
        for(int j = 0; j < lineEnds.length; j++)
            lineEnds[j] = 0;
        pickupCount = 0;
        pickupTimer = 0;
        pickupLevel = 0;
        isFullscreen = true;
        }
    }


/**
 * listCount is only zeroed by resetPurchaseList, so this relies on running once per visit after
 * that reset. lineEnds must have room for every bought row.
 */
private static void buildPurchaseList()
    {
    isFullscreen = false;
    // Check whether the purchased item flag is 1.
    for(int i = 0; i < lineStarts.length; i++)
        if(lineStarts[i] == 1)
            lineEnds[listCount++] = Updatable.itemTable[i][0];

    // Sorts each non-zero id into the first range whose upper bound in constantTable it falls
    // below: constantTable[1], then [2], then [3]. It keeps a running count per range and copies
    // it into columnSizes. Ids at or above constantTable[3] are not counted, and zero entries are
    // skipped as empty slots.
    for(int i = 0; i < lineEnds.length; i++)
        {
        if(lineEnds[i] < constantTable[1] && lineEnds[i] != 0)
                columnSizes[1] = ++pickupCount;
        else
        if(lineEnds[i] < constantTable[2] && lineEnds[i] != 0)
                columnSizes[2] = ++pickupTimer;
        else
        if(lineEnds[i] < constantTable[3] && lineEnds[i] != 0)
                columnSizes[3] = ++pickupLevel;
        }

    }

/**
 * Stage picker. The backdrop is drawn at x = cursorIndex and eases toward the offset of the
 * selected entry. The marker sprite for that entry appears only when the offset matches exactly.
 */
static final void updateSlideMenu()
    {
    graphics.drawImage(backdropImage, cursorIndex, 0, 0);
    drawFooter(getString(0, 27), getString(0, 28));
    // Each entry sets cursorRow to its own backdrop offset. All offsets are multiples of 5, as are
    // the scroll steps, so the easing can land exactly on them.
    switch(cursorColumn)
        {
        default:
            break;

        case 0: // '\0'
            cursorRow = -30;
            if(cursorIndex == cursorRow)
            {
                dialogBoxE.setAnimation(0);
                dialogBoxE.posX = 128;
                dialogBoxE.posY = 68;
                dialogBoxE.draw(0, 0);
                dialogBoxE.advanceFrame();
            }
            break;

        case 1: // '\001'
            cursorRow = 0;
            if(cursorIndex == cursorRow)
            {
            dialogBoxE.setAnimation(2);
                dialogBoxE.posX = 94;
                dialogBoxE.posY = 227;
                dialogBoxE.draw(0, 0);
                dialogBoxE.advanceFrame();
            }
            break;

        case 2: // '\002'
            cursorRow = -165;
            if(cursorIndex == cursorRow)
            {
                dialogBoxE.setAnimation(3);
                dialogBoxE.posX = 110;
                dialogBoxE.posY = 224;
                dialogBoxE.draw(0, 0);
                dialogBoxE.advanceFrame();
            }
            break;

        case 3: // '\003'
            cursorRow = -200;
            if(cursorIndex == cursorRow)
            {
                dialogBoxE.setAnimation(4);
                dialogBoxE.posX = 189;
                dialogBoxE.posY = 88;
                dialogBoxE.draw(0, 0);
                dialogBoxE.advanceFrame();
            }
            break;

        case 4: // '\004'
            cursorRow = -125;
            if(cursorIndex == cursorRow)
            {
                dialogBoxE.setAnimation(5);
                dialogBoxE.posX = 113;
                dialogBoxE.posY = 95;
                dialogBoxE.draw(0, 0);
                dialogBoxE.advanceFrame();
            }
            break;

        case 5: // '\005'
            cursorRow = -80;
            if(cursorIndex == cursorRow)
            {
                dialogBoxE.setAnimation(6);
                dialogBoxE.posX = 157;
                dialogBoxE.posY = 144;
                dialogBoxE.draw(0, 0);
                dialogBoxE.advanceFrame();
            }
            break;
        }
    // The locked-stage box shows for frames 1 to 10 after flagOk is set. After that flagOk stays
    // true, but nothing more is drawn until OK resets extraLifeTimer.
    if(flagOk)
        {
        extraLifeTimer++;
        if(extraLifeTimer <= 10)
            {
            graphics.setColor(0);
            graphics.fillRect(49, 114, 142, 92);
	        drawText(graphics,0xffffff, getString(0, 426), 120, 160, 3);
            cursor.sprite.drawFrame(graphics, 46, 120, 160, 0, 0, 0);
            }
        }
    // Easing moves 10 pixels per frame while 60 or more away and 5 pixels when closer. For
    // example, going from 0 to -165 takes 11 steps of 10 down to -110, where the distance is 55,
    // then 11 steps of 5.
    if(cursorIndex > cursorRow)
        if(Math.abs(cursorIndex - cursorRow) >= 60)
            cursorIndex -= 10;
        else
            cursorIndex -= 5;
    else
    if(cursorIndex < cursorRow)
        if(Math.abs(cursorIndex - cursorRow) >= 60)
            cursorIndex += 10;
        else
            cursorIndex += 5;
    // Held left or right pans by 5 pixels within 0 to -200; this happens after the easing step of
    // the same frame.
    if(isPressed(2048) /* right */&& cursorIndex < 0)
        cursorIndex += 5;
    if(isPressed(1024) /* left */&& cursorIndex > -200)
        cursorIndex -= 5;
    // Up/down and left/right both step through entries 0 to 5 and wrap at either end, for example
    // 0 up to 5. They are separate checks, so both pairs can act in the same frame.
    if(isJustPressed(16388) /* up */)
    {
    if(cursorColumn > 0)
        cursorColumn--;
    else
        cursorColumn += 5;
    } else
    if(isJustPressed(33024) /* down */)
    {
    if(cursorColumn < 5)
        cursorColumn++;
    else
        cursorColumn -= 5;
    }
    if(isJustPressed(8256) /* left */)
        if(cursorColumn > 0)
            cursorColumn--;
        else
            cursorColumn += 5;
    else
    if(isJustPressed(4112) /* right */)
        if(cursorColumn < 5)
            cursorColumn++;
        else
            cursorColumn -= 5;
    else
    if(isJustPressed(262144) /* OK */)
        {
        extraLifeTimer = 0;
        // Entries map to stages 0, 3, 7, 6, 5 and 9. The last four need a minimum frameCount,
        // otherwise they raise flagOk. A chosen stage resets game state and requests garbage
        // collection before entering state 9.
        switch(cursorColumn)
            {
            case 0: // '\0'
                stage = 0;
                resetGameState();
                System.gc();
            setState(9);
                break;

            case 1: // '\001'
                stage = 3;
                resetGameState();
                System.gc();
            setState(9);
                break;

            case 2: // '\002'
                if(frameCount >= 32)
                {
                    stage = 7;
                    resetGameState();
                    System.gc();
            setState(9);
                } else
                {
                    flagOk = true;
                }
                break;

            case 3: // '\003'
                if(frameCount >= 14)
                {
                    stage = 6;
                    resetGameState();
                    System.gc();
            setState(9);
                } else
                {
                    flagOk = true;
                }
                break;

            case 4: // '\004'
                if(frameCount >= 49)
                {
                    stage = 5;
                    resetGameState();
                    System.gc();
            setState(9);
                } else
                {
                    flagOk = true;
                }
                break;

            case 5: // '\005'
                if(frameCount >= 69)
                {
                    stage = 9;
                    resetGameState();
                    System.gc();
            setState(9);
                } else
                {
                    flagOk = true;
                }
                break;

            default:
                break;
            }
        } else
    if(isJustPressed(131072) /* fire2 */)
        {
        // Before going back to state 8, frameCount drops by one when the stage table row at
        // frameCount has -3 in column 1.
        if(Updatable.stageTable[frameCount][1] == -3)
            frameCount--;
        setState(8);
        }
    }

/**
 * Level list with a 5-row window. Fire arms a confirm step that shows message 174 or 175; while
 * armed, OK goes to state 41 and fire2 goes to state 39.
 */
static final void updateLevelList()
    {
    drawText(graphics,0, getString(0, 72), 60, 80, 33);
    drawText(graphics,0, getString(0, 157), 175, 80, 33);
    // The selected row is drawn white and the others black; column 1 of levelTable is the name
    // string id and column 2 is a number followed by string 159.
    for(int l = 0; l < 5; l++)
        {
        int i1 = comboCount + l;
        int j1 = 0;
        if(drawLevelIcon == comboCount + l)
          j1 = 0xffffff;

        int unused = 0;
        int k1 = Updatable.levelTable[i1][1];
        int l1 = Updatable.levelTable[i1][2];
        drawText(graphics,j1, getString(0, k1), 60, 109 + 29 * l, 33);
        drawText(graphics,j1, new StringBuffer().append(l1).append(getString(0, 159)).toString(), 175, 109 + 29 * l, 33);
        }

    drawTextBox(graphics,0xff0000, getString(0, 168 + drawLevelIcon), 120, 223, 17, 230, 4);
    // Frame 95 of sprites[11] is the scrollbar track and frame 96 is the thumb, drawn at y =
    // chargeLevel.
    sprites[11].drawFrame(graphics, 95, 215, 100, 0, 0, 0);
    sprites[11].drawFrame(graphics, 96, 211, chargeLevel, 0, 0, 0);

    int length = Updatable.levelTable.length;

    if(inputArmed)
        {
        // Message 174 is chosen when the selected level's id is 28 without hasKey, 29 with
        // groupIndex below 50, 31 with levelNumber below 2, or 32 with levelNumber below 4. Any
        // other case shows 175.
        if(Updatable.levelTable[drawLevelIcon][0] == 28 && !hasKey || Updatable.levelTable[drawLevelIcon][0] == 29 && groupIndex < 50 || Updatable.levelTable[drawLevelIcon][0] == 31 && levelNumber < 2 || Updatable.levelTable[drawLevelIcon][0] == 32 && levelNumber < 4)
            {
            drawMessage(174);
        } else
            {
            drawMessage(175);
            }
        if(isJustPressed(262144) /* OK */)
            {
            inputArmed = false;
            setState(41);
            return;
            }
        if(isJustPressed(131072) /* fire2 */)
            {
            inputArmed = false;
            setState(39);
            return;
            }
          } else
            {
            drawFooter(getString(0, 27), "");
            if(isJustPressed(16388) /* up */)
                {
                if(drawLevelIcon > 0)
                    drawLevelIcon--;
                if(drawLevelIcon < comboCount)
                    {
                    comboCount--;
                    // The thumb step is ceil(84 / (length - 5)), so the level table needs more
                    // than 5 rows or this divides by zero.
                    chargeLevel -= 84 % (length - 5) != 0 ? 84 / (length - 5) + 1 : 84 / (length - 5);
                    if(chargeLevel < 125)
                        chargeLevel = 125;
                    }
            } else
            if(isJustPressed(33024) /* down */)
                {
                if(drawLevelIcon < length - 1)
                    drawLevelIcon++;
                if(drawLevelIcon - comboCount >= 5)
                    {
                    comboCount++;
                    chargeLevel += 84 % (length - 5) != 0 ? 84 / (length - 5) + 1 : 84 / (length - 5);
                    if(chargeLevel > 209)
                        chargeLevel = 209;
                    }
            } else
            if(isJustPressed(65568) /* fire */)
                inputArmed = true;
            else
            if(isJustPressed(131072) /* fire2 */)
                {
                setState(8);
                }
            }
    }

/**
 * Rebuilds drawOrder from scratch each frame, then updates and draws each entry in order of
 * increasing posY, so lower actors are painted over higher ones.
 */
private static void drawActors()
    {
        setClipRect(0, 0, 240, 330);
        drawCount = 0;
        for(int i = 0; i < activeCount; i++)
            {
            if(activeActors[i] == null)
                continue;
            Actor actor = activeActors[i];
            // Records the index of Actor.current in the active list as dragDeltaX.
            if(Actor.current == activeActors[i])
                dragDeltaX = i;
            // An actor for which isNearPlayer() is false, and that has neither flag 0x10 nor
            // 0x100, is drawn unless isHidden() is true. In that case, if it is
            // Actor.currentSprite, that link is released and cleared.
            if(!actor.isNearPlayer() && (actor.flags & 0x10) == 0 && (actor.flags & 0x100) == 0)
                {
                // Add the item to the drawing list
                if(!isHidden())
                    addToDrawOrder(actor);
                else
                if(actor == Actor.currentSprite)
                    {
                    Actor.currentSprite.releaseParent();
                    Actor.currentSprite = null;
                    }
            }
            else if(keyMap[stage] != 3 || activeActors[i].bulletCount == -1)
                {
                addToDrawOrder(actor);
            }
        }

        // Pooled effects are drawn only while hasMoreSprites() is true, and only those for which
        // isNearPlayer() is true and flag 0x80 is clear.
        if(hasMoreSprites())
            {
            for(int j = 0; j < extraCount; j++)
                {
                Actor actor1;
                if(effectPool[j] != null && (actor1 = effectPool[j]).isNearPlayer() && (actor1.flags & 0x80) == 0)
                    addToDrawOrder(actor1);
                }

        }
        if((activeHead.flags & 0x80) == 0)
            addToDrawOrder(activeHead);
        // Per entry, child2 is updated before the actor and child after it, unless the child has
        // flag 0x80; then the overlay and health bar are drawn on top.
        for(int k = 0; k < drawCount; k++)
            {
            Actor actor2;
            if((actor2 = drawOrder[k]).child2 != null)
                actor2.child2.update2();
            actor2.update2();
            if(actor2.child != null && (actor2.child.flags & 0x80) == 0)
                actor2.child.update2();
            drawUnitOverlay(actor2);
            drawHealthBar(actor2);
            // An actor of kind 36 in state 18 stores its position in doorX and doorY.
            if(actor2.kind == 36 && actor2.state == 18)
                {
                doorX = actor2.posX;
                doorY = actor2.posY;
                }
            }

    }

/**
 * Kinds 5 to 8, 11 and 15 to 17 need state 3; kinds 9, 18, 19, 21 and 22 need active3; kind 20
 * needs only the final check that health and maxHealth are non-zero.
 */
private static void drawHealthBar(Actor actor)
    {
    // health box
    if((actor.kind == 5 && actor.state == 3 && actor.health > 0 || actor.kind == 6 && actor.state == 3 && actor.health > 0 || actor.kind == 7 && actor.state == 3 && actor.health > 0 || actor.kind == 8 && actor.state == 3 && actor.health > 0 || actor.kind == 9 && actor.active3 && actor.health > 0 || actor.kind == 21 && actor.active3 && actor.health > 0 || actor.kind == 11 && actor.state == 3 && actor.health > 0 || actor.kind == 15 && actor.state == 3 && actor.health > 0 || actor.kind == 16 && actor.state == 3 && actor.health > 0 || actor.kind == 17 && actor.state == 3 && actor.health > 0 || actor.kind == 18 && actor.active3 && actor.health > 0 || actor.kind == 19 && actor.active3 && actor.health > 0 || actor.kind == 20 || actor.kind == 22 && actor.active3 && actor.health > 0) && actor.health != 0 && actor.maxHealth != 0)
        {
        // l is the bar width and k is how far above posY it sits: 30 and 70 by default, 60 and 100
        // for kind 18, 45 and 110 for kind 22, and 45 and 125 for kinds 9, 19 and 21.
        int l = 30;
        int k = 70;
        int j = 0;
        int i = actor.posX - cameraX2;
        int k1 = actor.posY - cameraY3;
        if(actor.kind == 18)
            {
            l = 60;
            k = 100;
        } else
        if(actor.kind != 9 && actor.kind != 21)
            {
            if(actor.kind == 22)
                {
                l = 45;
                k = 110;
            } else
            if(actor.kind == 19)
                {
                l = 45;
                k = 125;
                }
        } else
            {
            l = 45;
            k = 125;
            }
        graphics.setColor(0xffffff);
        // The outline is l + 2 pixels wide and starts one pixel left of the fill, so a full bar
        // fits inside it.
        graphics.drawRect(i - l / 2 - 1, k1 - k - 1, l + 1, 5);
        j = actor.health;
        int j1 = actor.maxHealth;
        // Green above half health; at half or below, the bar alternates white and red on odd and
        // even frameCounter. The fill width is health * l / maxHealth, so with health 30 of 60 and
        // l = 30 the fill is 15 pixels.
        if(j > j1 >> 1)
            graphics.setColor(65280); // green
        else
            graphics.setColor(frameCounter % 2 != 0 ? 0xffffff : 0xff0000);
        graphics.fillRect(i - l / 2, k1 - k, j * l / j1, 4);
        }
    }

/**
 * Inserts into the sorted list by shifting later entries up by one. The new actor goes before any
 * existing entry with the same posY, so among equals it is drawn first. drawOrder must have room
 * for one more entry, since there is no bounds check.
 */
private static void addToDrawOrder(Actor actor)
    {
    int i = 0;
    for(; i < drawCount && drawOrder[i].posY < actor.posY; i++);
    for(int j = drawCount; j > i; j--)
        drawOrder[j] = drawOrder[j - 1];
    drawOrder[i] = actor;
    drawCount++;
    }

/**
 * The head actor, its linkedActor and its child update first. Actor.collisionChecked is then
 * cleared before the other actors update.
 */
private static void updateActors()
    {
    activeHead.update3();
    if(activeHead.linkedActor != null)
        activeHead.linkedActor.update3();
    if(activeHead.child != null)
        activeHead.child.update3();
    Actor.collisionChecked = false;
    for(int i = 0; i < activeCount; i++)
        {
            if(activeActors[i] == null) continue;


            // An actor updates when flag 0x100 is clear and either its distance is below 2 with
            // flag 0x20 clear, or flag 0x10 forces it. The slot is checked for null again after
            // update3, because an update can empty it.
            if((activeActors[i].flags & 0x100) == 0 && (activeActors[i].distance < 2 && (activeActors[i].flags & 0x20) == 0 || (activeActors[i].flags & 0x10) != 0))
                {
                activeActors[i].update3();
                if(activeActors[i] != null && activeActors[i].linkedActor != null)
                    activeActors[i].linkedActor.update3();
                if(activeActors[i] != null && activeActors[i].child != null)
                    activeActors[i].child.update3();
                    }
                }
    }

/**
 * One gameplay frame. While hasMoreSprites() is true, scripts run in place of actor updates.
 */
private static void updateFrame()
    {
    updateInputState(false);
    if(hasMoreSprites())
            updateScripts();
    else
        updateActors();
    // When the map is marked dirty, every pending script runs to completion in this frame. Keys
    // are cleared afterwards so presses made during that run are not used by play.
    if(isMapDirty)
        {
        for(; hasMoreSprites(); updateScripts());
        isMapDirty = false;
        clearKeys();
        }
    renderFrame();
    if(gestureTime == 1)
        updateTransition();
    if(isJustPressed(262144) /* OK */)
        {
        menuCursor = 0;
        setState(14);
        } else
    if(isJustPressed(131072) /* fire2 */)
        {
        menuCursor = 1;
        difficulty = 1;
        focusActor.setAnimation(3);
        setState(31);
        }
    // The camera follows after the frame is drawn and the state may have changed, using FLAG_ONE.
    updateCamera(FLAG_ONE);
    }

/**
 * On any key, resets game state and loads the splash image only once, since splashImage is kept. A
 * load failure is printed and state 2 is still entered, with splashImage null and splashHeight
 * unchanged.
 */
private static void showSplash2()
    {
    fillScreen(0);
    drawTextOutlined(graphics,getString(0, 573), 120, 105, 17, 0xffffff, 0xff0000);
    drawTextOutlined(graphics,getString(0, 606), 120, 135, 17, 0xffffff, 0xff0000);
    if(anyPressed())
        {
        resetGameState();
        try {
            if(splashImage == null) {
                splashImage = Image.createImage("/splsh.png");
                splashHeight = splashImage.getHeight();
            }

        } catch(Exception exception) {
            exception.printStackTrace();
        }
        setState(2);
    }
}

/**
 * Runs every frame while gestureTime is 1. It holds the head actor still and plays panel animation
 * 1 at 120, 247. Setting gestureTime to 2 when the animation ends stops updateFrame from calling
 * it again.
 */
private static void updateTransition()
    {
    activeHead.speedFactor = 0; // Set the speed coefficient to 0.
    activeHead.velY = 0; // Set the vertical speed to 0.

    menuPanel.setAnimation(1);
    menuPanel.posX = 120;
    menuPanel.posY = 247;
    menuPanel.draw(0, 0); 		// Draw Actor.
    menuPanel.advanceFrame();	// and play the animation.

    if(menuPanel.isAnimationFinished()) // The animation has finished
        gestureTime = 2;// Update the progress.
    }
}
