/*
 * Per-frame screen routines for a canvas whose state lives entirely in static fields. Each method
 * draws one panel with the sprite and text helpers, then reads keys in the same call, so the
 * drawing always shows the values from before this frame's input. The upgrade screen lets the
 * player pick one entry per column from a wrapped carousel and prices each change through getCost,
 * which also writes bestScore as a side effect. The results screen spends a point pool on four
 * capped stats, while the intro, quit, selector and status screens show text or numbers. Most
 * screens leave through setState(31) on the 131072 mask; four of them first set menuCursor and a
 * focusActor animation equal to 2 * menuCursor + 1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Game extends Canvas implements Runnable, Updatable {
    public static Sprite[] sprites;
    private static Graphics graphics;
    public static int phase = 0;
    public static boolean paused = false;
    public static int state;
    public static int bonusPoints = 0;
    public static int frameCounter;
    public static int cameraX2;
    public static int cameraY3;
    public static int cursorX2;
    public static int cursorY2;
    public static int modeGame = 2;
    public static Graphics mainGraphics;
    static int fadeLevel = 0;
    public static Actor40 focusActor;
    public static Actor40 cursor;
    public static Actor40 menuPanel;
    public static int cashOnHand;
    public static int cashBonus;
    public static int healthStat;
    public static int gems;
    public static int attackStat;
    public static int ammo;
    public static int clipWidth;
    public static int clipHeight;
    public static int bonusRate;
    public static int energyMax;
    public static int cooldown;
    public static final int[] levelScores;
    /**
     * Point pool for drawResultsScreen; each point spent lowers it by one, and spending stops at
     * zero.
     */
    public static int lastX;
    public static int lastScore;
    public static int bonusCounter;
    public static int[] itemCounts;
    public static int[] itemTimers;
    public static int[] bestScores;
    public static int[] animTable;
    public static int[] hitTable;
    public static int[] enemySlots;
    /**
     * Indexed by menuColumn; gives the entry id shown for row 0 of that column on the upgrade
     * screen.
     */
    private static final int[] constantTable;
    /**
     * 0 while the player moves between the three upgrade columns, 1 while browsing the rows of the
     * chosen column.
     */
    private static int menuMode;
    /**
     * Upgrade column, kept in 0..2 by wrapping on both move keys.
     */
    private static int menuColumn;
    /**
     * Row inside the open column, in 0..columnSizes[menuColumn + 1]; row 0 is the column's base
     * entry from constantTable, and a row r above 0 is an entry of lineEnds.
     */
    private static int menuRow;
    /**
     * Vertical position of the scrolling description on the upgrade screen; -1 is a reset marker
     * that the next draw turns into 246, the bottom edge of the text clip.
     */
    private static int pendingKey;
    /**
     * Column 0 selection, drawn directly as a frame of sprites[17]; the same number is the index
     * passed to getCost.
     */
    public static int comboCount2;
    /**
     * Column 1 selection, stored 10 lower than its frame and cost index; every use adds the 10
     * back.
     */
    public static int lives;
    /**
     * Column 2 selection, stored 19 lower than its frame and cost index; the 19..26 cost band also
     * sets bestScore.
     */
    public static int coinCount2;
    /**
     * exitY, bossHp, bossHpMax and boundsRight are snapshots of the three column indices and of
     * bestScore, taken at the start of every upgrade frame, so a commit in that frame charges only
     * the difference between the old and new cost.
     */
    public static int exitY;
    public static int bossHp;
    public static int bossHpMax;
    public static int boundsRight;
    /**
     * Id of the entry whose texts are shown; it offsets string ids 103, 350 and 377.
     */
    public static int boundsBottom;
    /**
     * Written by getCost for indices 19..26, so any lookup in that band changes it.
     */
    public static int bestScore;
    static boolean isFiring;
    static boolean godMode;
    /**
     * Slots 0..9, which drawLevelIntro checks for the value 1.
     */
    static int[] cooldowns;
    /**
     * Set by drawLevelIntro from the last matching slot: true for a slot below 6, false for slots
     * 6..9, unchanged if no slot matches.
     */
    static boolean digitsDirty;
    public static int[][] levelGrid;
    /**
     * Row-major index into a 5-wide grid: row = selectedCell / 5, column = selectedCell % 5.
     */
    public static int selectedCell;
    /**
     * Flat list of entries for all columns, read as lineEnds[offset + row - 1] with an offset
     * built from columnSizes.
     */
    public static int[] lineEnds;
    /**
     * columnSizes[c + 1] is the number of lineEnds entries for column c, so that column has
     * columnSizes[c + 1] + 1 rows counting its base row.
     */
    public static int[] columnSizes;
    public static int coins;
    public static int stage;
    /**
     * Set to 2..5 by the screens below before they leave through state 31; on the results screen
     * it also picks the highlighted row, with rows 37 pixels apart.
     */
    public static int menuCursor;
    public static Actor40 activeHead;
    private static boolean isTitleShown;
    static final int MAX_STAGE;

    /**
     * Every frame this snapshots the current selections, draws them and a three-slot carousel, and
     * picks the entry whose texts scroll. Input is handled only after that, so a commit can use
     * the snapshots as the old values.
     */
    private static void drawUpgradeScreen() {
        clearScreen();
        graphics.setColor(3355443);
        graphics.fillRect(32, 60, 180, 225);
        cursor.sprite.drawFrame(graphics, 2, 120, 160, 0, 0, 0);
        cursor.setAnimation(2);
        // In column mode the cursor sits over the chosen column's icon, at the same x as the
        // frames drawn below; in row mode it moves to the middle carousel slot.
        if (menuMode == 0) {
            if (menuColumn == 0) {
                cursor.posX = 51;
                cursor.posY = 105;
            } else if (menuColumn == 1) {
                cursor.posX = 105;
                cursor.posY = 105;
            } else if (menuColumn == 2) {
                cursor.posX = 158;
                cursor.posY = 105;
            }
        } else {
            cursor.posX = 119;
            cursor.posY = 150;
        }
        cursor.draw(0, 0);
        cursor.advanceFrame();
        // Columns 1 and 2 store their value minus 10 and minus 19, so the drawn frame and the
        // getCost index add those offsets back; e.g. lives 3 draws frame 13.
        int secondX = lives + 10;
        int thirdX = coinCount2 + 19;
        int bestScoreCopy = bestScore;
        sprites[17].drawFrame(graphics, comboCount2, 51, 105, 0, 0, 0);
        sprites[17].drawFrame(graphics, secondX, 105, 105, 0, 0, 0);
        sprites[17].drawFrame(graphics, thirdX, 158, 105, 0, 0, 0);
        // Snapshots for the commit code further down; they must be taken before input changes the
        // selections.
        exitY = comboCount2;
        bossHp = secondX;
        bossHpMax = thirdX;
        boundsRight = bestScoreCopy;
        int prevIndex;
        // Previous row, wrapping below 0 to the last row, columnSizes[menuColumn + 1]; e.g. with 4
        // entries, row 0's previous row is row 4.
        if ((prevIndex = menuRow - 1) < 0) {
            prevIndex = columnSizes[menuColumn + 1];
        }
        // Row 0 maps to constantTable[menuColumn], and a row r maps to lineEnds at the column
        // offset plus r - 1. For columns 1 and 2 the offset is columnSizes[menuColumn - 1] +
        // columnSizes[menuColumn]; for column 0 it is columnSizes[0]. E.g. column 1, row 2 reads
        // lineEnds[columnSizes[0] + columnSizes[1] + 1]. The side slots are skipped when the
        // column has no entries.
        if (menuColumn - 1 >= 0) {
            if (columnSizes[menuColumn + 1] != 0) {
                if (prevIndex == 0) {
                    sprites[17].drawFrame(graphics, prevIndex + constantTable[menuColumn], 75, 150, 0, 0, 0);
                } else {
                    sprites[17].drawFrame(graphics, lineEnds[columnSizes[menuColumn - 1] + columnSizes[menuColumn] + prevIndex - 1], 75, 150, 0, 0, 0);
                }
            }
        } else if (columnSizes[menuColumn + 1] != 0) {
            if (prevIndex == 0) {
                sprites[17].drawFrame(graphics, prevIndex + constantTable[menuColumn], 75, 150, 0, 0, 0);
            } else {
                sprites[17].drawFrame(graphics, lineEnds[columnSizes[menuColumn] + prevIndex - 1], 75, 150, 0, 0, 0);
            }
        }
        // The middle slot at x 118 is always drawn, even for a column that has only its base row.
        int rowCopy = menuRow;
        if (menuColumn - 1 >= 0) {
            if (rowCopy == 0) {
                sprites[17].drawFrame(graphics, rowCopy + constantTable[menuColumn], 118, 150, 0, 0, 0);
            } else {
                sprites[17].drawFrame(graphics, lineEnds[columnSizes[menuColumn - 1] + columnSizes[menuColumn] + rowCopy - 1], 118, 150, 0, 0, 0);
            }
        } else if (rowCopy == 0) {
            sprites[17].drawFrame(graphics, rowCopy + constantTable[menuColumn], 118, 150, 0, 0, 0);
        } else {
            sprites[17].drawFrame(graphics, lineEnds[columnSizes[menuColumn] + rowCopy - 1], 118, 150, 0, 0, 0);
        }
        int nextIndex;
        // Next row, wrapping past the last row back to 0; e.g. with 4 entries, row 4's next row is
        // row 0.
        if ((nextIndex = menuRow + 1) >= columnSizes[menuColumn + 1] + 1) {
            nextIndex = 0;
        }
        if (menuColumn - 1 >= 0) {
            if (columnSizes[menuColumn + 1] != 0) {
                if (nextIndex == 0) {
                    sprites[17].drawFrame(graphics, nextIndex + constantTable[menuColumn], 161, 150, 0, 0, 0);
                } else {
                    sprites[17].drawFrame(graphics, lineEnds[columnSizes[menuColumn - 1] + columnSizes[menuColumn] + nextIndex - 1], 161, 150, 0, 0, 0);
                }
            }
        } else if (columnSizes[menuColumn + 1] != 0) {
            if (nextIndex == 0) {
                sprites[17].drawFrame(graphics, nextIndex + constantTable[menuColumn], 161, 150, 0, 0, 0);
            } else {
                sprites[17].drawFrame(graphics, lineEnds[columnSizes[menuColumn] + nextIndex - 1], 161, 150, 0, 0, 0);
            }
        }
        // After a reset marker the description restarts from the clip's bottom edge at y 246.
        if (pendingKey == -1) {
            pendingKey = 246;
        }
        // The shown entry is the column's current selection in column mode, and otherwise the
        // highlighted row, mapped the same way as in the carousel.
        if (menuMode == 0) {
            if (menuColumn == 0) {
                boundsBottom = comboCount2;
            } else if (menuColumn == 1) {
                boundsBottom = secondX;
            } else if (menuColumn == 2) {
                boundsBottom = thirdX;
            }
        } else if (menuColumn - 1 >= 0) {
            if (menuRow == 0) {
                boundsBottom = menuRow + constantTable[menuColumn];
            } else {
                boundsBottom = lineEnds[columnSizes[menuColumn - 1] + columnSizes[menuColumn] + menuRow - 1];
            }
        } else if (menuRow == 0) {
            boundsBottom = menuRow + constantTable[menuColumn];
        } else {
            boundsBottom = lineEnds[columnSizes[menuColumn] + menuRow - 1];
        }
        // The heights of the two lower texts fix where the last box starts and when the scroll is
        // over; widthB places the third box below the second.
        int widthA = getTextHeight(getString(0, 350 + boundsBottom), 140);
        int widthB = getTextHeight(getString(0, 377 + boundsBottom), 140);
        // Clips to the 140 by 66 description box, so scrolled text is cut at y 180 and y 246; the
        // full-screen clip is restored right after.
        graphics.setClip(50, 180, 140, 66);
        drawTextBox(graphics, 16777215, getString(0, 103 + boundsBottom), 50, pendingKey - 20, 20, 140, 10);
        drawTextBox(graphics, 16777215, getString(0, 377 + boundsBottom), 50, pendingKey, 20, 140, 10);
        drawTextBox(graphics, 16777215, getString(0, 350 + boundsBottom), 50, pendingKey + widthB, 20, 140, 10);
        graphics.setClip(0, 0, 240, 320);
        // Scroll the description upward and restart it once it has left the box.
        pendingKey--;
        int prevRow = menuRow;
        // E.g. with widthA 30 and widthB 20, the scroll resets once pendingKey drops below 130,
        // when the bottom of the last text passes y 180.
        if (pendingKey + widthA + widthB < 180) {
            pendingKey = -1;
        }
        // In row mode this key only returns to column mode, putting the row at Actor40.attackType;
        // in column mode it leaves to state 31.
        if (isJustPressed(131072)) {
            if (menuMode != 0) {
                menuMode = 0;
                menuColumn = 0;
                menuRow = Actor40.attackType;
                pendingKey = -1;
                return;
            }
            // The focus animation restarts only when menuCursor actually changes.
            if (menuCursor != 2) {
                menuCursor = 2;
                focusActor.setAnimation(5);
            }
            setState(31);
            // In non-touch mode activeHead's animation is also reset before returning.
            if (!Actor40.isTouchMode) {
                activeHead.setAnimation(0);
                return;
            }
        } else {
            // The first press opens the chosen column for browsing; a press in row mode commits
            // the highlighted row and returns to column mode.
            if (isJustPressed(65568)) {
                if (menuMode == 0) {
                    menuMode = 1;
                    return;
                }
                // Each commit adds the cost difference between the new and old index to the
                // column's stat, taking the old index from the snapshot; e.g. column 0 going from
                // index 1 to 3 adds 120 - 70 = 50 to hitTable[0].
                if (menuColumn == 0) {
                    if (prevRow == 0) {
                        comboCount2 = menuRow;
                    } else {
                        comboCount2 = lineEnds[prevRow - 1];
                    }
                    int oldCost = getCost(exitY);
                    hitTable[0] += getCost(comboCount2) - oldCost;
                } else if (menuColumn == 1) {
                    if (prevRow == 0) {
                        lives = menuRow;
                    } else {
                        // Subtracting 10 keeps lives at its stored offset; the cost lookup adds
                        // the 10 back.
                        lives = lineEnds[columnSizes[menuColumn] + prevRow - 1] - 10;
                    }
                    int oldCost = getCost(bossHp);
                    ammo += getCost(lives + 10) - oldCost;
                } else if (menuColumn == 2) {
                    if (prevRow == 0) {
                        coinCount2 = menuRow;
                    } else {
                        // Column 2 keeps 19 off its stored value. The getCost call for the new
                        // index runs after the one for the old index, so bestScore ends at the new
                        // entry's value and clipWidth moves by its change from the snapshot; e.g.
                        // index 20 to 24 adds 110 to attackStat and 40 to clipWidth.
                        coinCount2 = lineEnds[columnSizes[menuColumn - 1] + columnSizes[menuColumn] + prevRow - 1] - 19;
                    }
                    int oldCost = getCost(bossHpMax);
                    attackStat += getCost(coinCount2 + 19) - oldCost;
                    // gems is set equal to attackStat after every column 2 commit.
                    gems = attackStat;
                    int oldBoundsRight = boundsRight;
                    clipWidth += bestScore - oldBoundsRight;
                }
                menuMode = 0;
                pendingKey = -1;
                return;
            }
            // In column mode this mask steps to the previous column, wrapping 0 to 2, and resets
            // the row to 0; in row mode it steps to the previous row, wrapping to the last.
            if (isJustPressed(4112)) {
                pendingKey = -1;
                if (menuMode == 0) {
                    menuColumn--;
                    if (menuColumn < 0) {
                        menuColumn = 2;
                    }
                    if (menuColumn == 0 && menuMode != 0) {
                        menuRow = comboCount2;
                        return;
                    }
                    if (menuColumn == 1 && menuMode != 0) {
                        menuRow = lives;
                        return;
                    }
                    if (menuColumn == 2 && menuMode != 0) {
                        menuRow = coinCount2;
                        return;
                    }
                    menuRow = 0;
                    return;
                }
                // The row moves only when the column has entries; otherwise menuRow is left
                // unchanged.
                if (columnSizes[menuColumn + 1] != 0) {
                    menuRow--;
                }
                if (menuRow < 0) {
                    menuRow = columnSizes[menuColumn + 1];
                    return;
                }
            } else if (isJustPressed(8256)) {
                pendingKey = -1;
                if (menuMode == 0) {
                    menuColumn++;
                    if (menuColumn > 2) {
                        menuColumn = 0;
                    }
                    if (menuColumn < 0) {
                        menuColumn = 2;
                    }
                    if (menuColumn == 0 && menuMode != 0) {
                        menuRow = comboCount2;
                        return;
                    }
                    if (menuColumn == 1 && menuMode != 0) {
                        menuRow = lives;
                        return;
                    }
                    if (menuColumn == 2 && menuMode != 0) {
                        menuRow = coinCount2;
                        return;
                    }
                    menuRow = 0;
                    return;
                }
                menuRow++;
                if (menuRow >= columnSizes[menuColumn + 1] + 1) {
                    menuRow = 0;
                }
            }
        }
    }

    /**
     * Maps a frame index to a price in three bands: 0..9 for column 0, 10..18 for column 1 (lives
     * + 10) and 19..26 for column 2 (coinCount2 + 19). Indices in the last band also write
     * bestScore, and any other index returns 0 and leaves bestScore alone.
     */
    public static final int getCost(int index) {
        int cost = 0;
        switch (index) {
            case 0:
                cost = 20;
                break;
            case 1:
                cost = 70;
                break;
            case 2:
                cost = 100;
                break;
            case 3:
                cost = 120;
                break;
            case 4:
                cost = 140;
                break;
            case 5:
                cost = 160;
                break;
            case 6:
                cost = 200;
                break;
            case 7:
                cost = 300;
                break;
            case 8:
                cost = 400;
                break;
            case 9:
                cost = 500;
                break;
            case 10:
                cost = 20;
                break;
            case 11:
                cost = 50;
                break;
            case 12:
                cost = 100;
                break;
            case 13:
                cost = 150;
                break;
            case 14:
                cost = 200;
                break;
            case 15:
                cost = 240;
                break;
            case 16:
                cost = 300;
                break;
            case 17:
                cost = 400;
                break;
            case 18:
                cost = 500;
                break;
            // Side effect: a caller that looks up an old and then a new cost leaves bestScore at
            // the value of the last index looked up.
            case 19:
                cost = 5;
                bestScore = 5;
                break;
            case 20:
                cost = 10;
                bestScore = 10;
                break;
            case 21:
                cost = 50;
                bestScore = 0;
                break;
            case 22:
                cost = 70;
                bestScore = 20;
                break;
            case 23:
                cost = 90;
                bestScore = 0;
                break;
            case 24:
                cost = 120;
                bestScore = 50;
                break;
            case 25:
                cost = 150;
                bestScore = 70;
                break;
            case 26:
                cost = 200;
                bestScore = 100;
                break;
            default:
                break;
        }
        return cost;
    }

    /**
     * Lets the player spend lastX points one at a time on four stats, each capped at 999, and
     * draws a bar for each stat.
     */
    private static void drawResultsScreen() {
        graphics.setColor(3355443);
        graphics.fillRect(32, 60, 180, 225);
        cursor.sprite.drawFrame(graphics, 3, 120, 160, 0, 0, 0);
        // Appending "" turns the int into a String for drawText.
        drawText(graphics, 16777215, new StringBuffer().append(lastX).append("").toString(), 125, 106, 40);
        drawText(graphics, 16777215, new StringBuffer().append(hitTable[0]).append("").toString(), 125, 126, 40);
        drawText(graphics, 16777215, new StringBuffer().append(ammo).append("").toString(), 125, 165, 40);
        drawText(graphics, 16777215, new StringBuffer().append(healthStat).append("").toString(), 125, 202, 40);
        drawText(graphics, 16777215, new StringBuffer().append(clipWidth).append("").toString(), 125, 240, 40);
        // Each bar is a clipped copy of sprite frame 6 whose width scales 999 points to 139
        // pixels; e.g. 500 points shows 69 pixels.
        graphics.setClip(48, 128, 139 * hitTable[0] / 999, 10);
        cursor.sprite.drawFrame(graphics, 6, 120, 160, 0, 0, 0);
        graphics.setClip(48, 166, 139 * ammo / 999, 10);
        cursor.sprite.drawFrame(graphics, 6, 120, 160, 0, 0, 0);
        graphics.setClip(48, 205, 139 * healthStat / 999, 10);
        cursor.sprite.drawFrame(graphics, 6, 120, 160, 0, 0, 0);
        graphics.setClip(48, 241, 139 * clipWidth / 999, 10);
        cursor.sprite.drawFrame(graphics, 6, 120, 160, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(14200896);
        // The highlight box moves 37 pixels per menuCursor step, one row per stat.
        graphics.drawRect(42, 108 + menuCursor * 37, 154, 37);
        // Spending needs lastX above zero; the chosen stat gains one point and lastX loses one,
        // unless the stat is already at 999.
        if (isPressed(65568) && lastX > 0) {
            clearKeys();
            // menuCursor 0..3 picks hitTable[0], ammo, healthStat or clipWidth, in the same order
            // as the rows drawn above.
            if (menuCursor == 0 && hitTable[0] < 999) {
                hitTable[0]++;
                lastX--;
            }
            if (menuCursor == 1 && ammo < 999) {
                ammo++;
                lastX--;
            }
            if (menuCursor == 2 && healthStat < 999) {
                healthStat++;
                lastX--;
            }
            if (menuCursor == 3 && clipWidth < 999) {
                clipWidth++;
                lastX--;
            }
        }
        if (isJustPressed(131072)) {
            menuCursor = 3;
            focusActor.setAnimation(7);
            setState(31);
        }
        // 4 is the number of stat rows.
        handleMenuInput(4);
        clearScreen();
    }

    /**
     * Shows the text for the current phase and extra lines for flagged slots, then leaves on the
     * 131072 mask.
     */
    private static void drawLevelIntro() {
        graphics.setColor(3355443);
        graphics.fillRect(32, 60, 180, 225);
        cursor.sprite.drawFrame(graphics, 4, 120, 160, 0, 0, 0);
        // Each listed phase owns three consecutive string ids, starting at 442 for phase 4 and
        // stepping by 3 per listed phase; any other phase shows only string 499 + phase, e.g.
        // phase 5 shows 504.
        switch (phase) {
            case 4:
                drawTextBox(graphics, 16777215, getString(0, 442), 38, 112, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 443), 38, 178, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 444), 38, 198, 20, 160, 6);
                break;
            case 7:
                drawTextBox(graphics, 16777215, getString(0, 445), 38, 112, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 446), 38, 178, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 447), 38, 198, 20, 160, 6);
                break;
            case 10:
                drawTextBox(graphics, 16777215, getString(0, 448), 38, 112, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 449), 38, 178, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 450), 38, 198, 20, 160, 6);
                break;
            case 13:
                drawTextBox(graphics, 16777215, getString(0, 451), 38, 112, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 452), 38, 178, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 453), 38, 198, 20, 160, 6);
                break;
            case 19:
                drawTextBox(graphics, 16777215, getString(0, 454), 38, 112, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 455), 38, 178, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 456), 38, 198, 20, 160, 6);
                break;
            case 22:
                drawTextBox(graphics, 16777215, getString(0, 457), 38, 112, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 458), 38, 178, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 459), 38, 198, 20, 160, 6);
                break;
            case 25:
                drawTextBox(graphics, 16777215, getString(0, 460), 38, 112, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 461), 38, 178, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 462), 38, 198, 20, 160, 6);
                break;
            case 28:
                drawTextBox(graphics, 16777215, getString(0, 463), 38, 112, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 464), 38, 178, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 465), 38, 198, 20, 160, 6);
                break;
            case 31:
                drawTextBox(graphics, 16777215, getString(0, 466), 38, 112, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 467), 38, 178, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 468), 38, 198, 20, 160, 6);
                break;
            case 36:
                drawTextBox(graphics, 16777215, getString(0, 469), 38, 112, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 470), 38, 178, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 471), 38, 198, 20, 160, 6);
                break;
            case 39:
                drawTextBox(graphics, 16777215, getString(0, 472), 38, 112, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 473), 38, 178, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 474), 38, 198, 20, 160, 6);
                break;
            case 42:
                drawTextBox(graphics, 16777215, getString(0, 475), 38, 112, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 476), 38, 178, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 477), 38, 198, 20, 160, 6);
                break;
            case 45:
                drawTextBox(graphics, 16777215, getString(0, 478), 38, 112, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 479), 38, 178, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 480), 38, 198, 20, 160, 6);
                break;
            case 48:
                drawTextBox(graphics, 16777215, getString(0, 481), 38, 112, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 482), 38, 178, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 483), 38, 198, 20, 160, 6);
                break;
            case 53:
                drawTextBox(graphics, 16777215, getString(0, 484), 38, 112, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 485), 38, 178, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 486), 38, 198, 20, 160, 6);
                break;
            case 56:
                drawTextBox(graphics, 16777215, getString(0, 487), 38, 112, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 488), 38, 178, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 489), 38, 198, 20, 160, 6);
                break;
            case 59:
                drawTextBox(graphics, 16777215, getString(0, 490), 38, 112, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 491), 38, 178, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 492), 38, 198, 20, 160, 6);
                break;
            case 62:
                drawTextBox(graphics, 16777215, getString(0, 493), 38, 112, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 494), 38, 178, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 495), 38, 198, 20, 160, 6);
                break;
            case 65:
                drawTextBox(graphics, 16777215, getString(0, 496), 38, 112, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 497), 38, 178, 20, 160, 6);
                drawTextBox(graphics, 16777215, getString(0, 498), 38, 198, 20, 160, 6);
                break;
            default:
                drawTextBox(graphics, 16777215, getString(0, 499 + phase), 38, 112, 20, 160, 6);
                break;
        }
        // Slots 0..5 draw strings 311 + slot and 320 + slot at fixed positions, so several flagged
        // slots are drawn on top of each other; slots 6..9 only clear digitsDirty.
        for (int slot = 0; slot < 10; slot++) {
            if (cooldowns[slot] == 1 && cooldowns[slot] == 1) {
                if (slot < 6) {
                    digitsDirty = true;
                    drawTextBox(graphics, 16777215, getString(0, 311 + slot), 128, 130, 0, 80, 6);
                    drawTextBox(graphics, 16777215, getString(0, 320 + slot), 120, 143, 17, 230, 6);
                } else {
                    digitsDirty = false;
                }
            }
        }
        // In stage 1, when digitsDirty is false, a blank text box is drawn.
        if (!digitsDirty && stage == 1) {
            drawTextBox(graphics, 16777215, " ", 120, 193, 17, 210, 6);
        }
        if (isJustPressed(131072)) {
            if (menuCursor != 4) {
                menuCursor = 4;
                focusActor.setAnimation(9);
            }
            setState(31);
        }
        clearScreen();
    }

    /**
     * Confirmation panel: the 262144 mask goes to state 9 with stage 0 and resets the game, the
     * menus and the music, while the 131072 mask returns to state 31.
     */
    private static void drawQuitPrompt() {
        graphics.setColor(0);
        graphics.fillRect(8, 72, 224, 196);
        drawTextBox(graphics, 16777215, getString(0, 301), 120, 188, 17, 230, 6);
        drawFooter(getString(0, 27), getString(0, 22));
        if (isJustPressed(262144)) {
            stage = 0;
            System.gc();
            setState(9);
            isTitleShown = true;
            resetGameState();
            resetMenus();
            stopAllMusic();
            // Returning here keeps the 131072 check from also running in the same frame.
            return;
        }
        if (isJustPressed(131072)) {
            menuCursor = 5;
            focusActor.setAnimation(11);
            setState(31);
        }
    }

    /**
     * Takes the grid for the current stage and sets selectedCell to the last cell, in row order,
     * that holds 2; e.g. a 2 at row 2, column 3 gives 13. Only the first 4 rows and 5 columns are
     * read, and if no cell holds 2, selectedCell keeps its old value.
     */
    private static void loadLayout() {
        levelGrid = Updatable.levelLayouts[stage];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 5; col++) {
                if (levelGrid[row][col] == 2) {
                    selectedCell = row * 5 + col;
                }
            }
        }
    }

    /**
     * Stage 7 shows only string 572; other stages draw picture 7 + stage and a marker over
     * selectedCell.
     */
    private static void drawSelector() {
        if (stage == 7) {
            drawTextBoxOutlined(graphics, 16711680, 16777215, getString(0, 572), 120, 170, 17, 230, 4);
        } else {
            cursor.sprite.drawFrame(graphics, 7 + stage, 120, 160, 0, 0, 0);
            // The marker's x is 25 + rowOffsets[row][0] + column * 36 - 29 and its y is 91 +
            // rowOffsets[row][1] + 7; e.g. cell 13 is row 2, column 3, giving x = rowOffsets[2][0]
            // + 104 and y = rowOffsets[2][1] + 98.
            cursor.sprite.drawFrame(graphics, 34, 25 + Updatable.rowOffsets[selectedCell / 5][0] + selectedCell % 5 * 36 - 29, 91 + Updatable.rowOffsets[selectedCell / 5][1] + 7, 0, 0, 0);
        }
        // In state 8 the screen is neither cleared nor able to leave on the 131072 mask.
        if (state != 8) {
            clearScreen();
            if (isJustPressed(131072)) {
                setState(31);
            }
        }
    }

    /**
     * Draws the stat summary from the shared fields; the only thing it changes is the state, on
     * the 131072 mask.
     */
    private static void drawStatusPanel() {
        cursor.sprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
        int slotIndex = 0;
        // frameCounter / 3 % 4 cycles through frames 0..3, moving on every third frame.
        sprites[0].drawAnimationFrame(graphics, 2, frameCounter / 3 % 4, 75, 153, 0, 0, 0);
        drawNumber(graphics, bestScores[0], 82, 204, 0);
        drawNumber(graphics, animTable[0], 115, 204, 0);
        drawNumber(graphics, hitTable[0], 82, 228, 0);
        drawNumber(graphics, bonusRate, 160, 100, 0);
        // Above 999 the cash number is one digit wider, so the separator shifts right by 6 pixels
        // and the bonus by 4.
        if (cashOnHand > 999) {
            drawNumber(graphics, cashOnHand, 82, 182, 0);
            sprites[11].drawPlainFrame(graphics, 10, 111, 177, 0);
            drawNumber(graphics, cashBonus, 119, 182, 0);
        } else {
            drawNumber(graphics, cashOnHand, 82, 182, 0);
            sprites[11].drawPlainFrame(graphics, 10, 105, 177, 0);
            drawNumber(graphics, cashBonus, 115, 182, 0);
        }
        sprites[11].drawPlainFrame(graphics, 10, 105, 200, 0);
        drawNumber(graphics, gems, 168, 225, 0);
        drawNumber(graphics, clipWidth + bonusRate, 164, 248, 0);
        graphics.setColor(14200896);
        graphics.drawRect(157, 118, 50, 12);
        graphics.setColor(16776174);
        // The energy fill spans up to 49 pixels inside the 50-pixel frame, and energyMax must not
        // be 0; e.g. clipHeight 30 out of 60 fills 24 pixels.
        graphics.fillRect(158, 119, clipHeight * 49 / energyMax, 11);
        // When bonusRate is 50, string 146 is shown in place of the number.
        if (bonusRate != 50) {
            drawNumber(graphics, clipHeight, 187, 126, 1);
        } else if (bonusRate == 50) {
            drawText(graphics, 16711680, getString(0, 146), 187, 127, 3);
        }
        drawNumber(graphics, ammo, 82, 249, 0);
        // Uses the same string id base as the upgrade screen's first description, so it shows the
        // text for the column 0 selection.
        drawText(graphics, 65280, getString(0, 103 + comboCount2), 155, 152, 6);
        drawText(graphics, 16742957, new StringBuffer().append("").append(coins).toString(), 107, 256, 0);
        if (isJustPressed(131072)) {
            setState(31);
        }
    }
}
