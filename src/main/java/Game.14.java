/*
 * Holds the static state of a 240 by 320 canvas game and the routines that draw from it. These
 * include a six-entry select menu that steps through a list, a detail screen with a yes/no choice
 * and a confirmation, and then sets the stage. A confirm handler starts animation 26 on the head
 * actor under rules chosen by playerXp, and a builder copies kind-14 actors into two tables. Cloud
 * images are built in code from alpha-faded bands and placed each frame by per-layer y tables.
 * Text routines wrap strings by a fixed glyph cell. Almost everything goes through static fields,
 * so graphics must be assigned and initFont must have set mouseX and mouseY before any menu or
 * text routine runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game extends Canvas implements Runnable, Updatable {

    // === Fields ===

    private static Graphics graphics;
    public static boolean paused = false;
    /**
     * Frame count: its remainder picks each cloud layer's y entry, and its parity sets the shake
     * direction.
     */
    public static int frameCounter;
    /**
     * Camera offsets moved back and forth by shakeCamera, cameraX2 horizontally and cameraY3
     * vertically.
     */
    public static int cameraX2;
    public static int cameraY3;
    public static int attackPower;
    static int loopCount = 0;
    static int waitCount = 0;

    public static Actor focusActor;
    public static Actor cursor;
    public static Actor itemActorA;
    public static Actor itemActorB;
    public static Actor highlight;
    public static Actor itemActorD;
    public static Actor itemActorE;
    public static Actor menuActor;
    public static Actor menuPanel;

    /**
     * Portrait actor drawn by drawCounterText; when it is null the text is drawn without a
     * portrait.
     */
    public static Actor dialogBoxF;
    /**
     * Offset added to each select-menu row, so row i shows string 302 + comboCount + i and is the
     * cursor row when menuCursor equals comboCount + i.
     */
    public static int comboCount;
    static boolean stateFlag;

    /**
     * Set to 1 at the chosen index when the select menu's confirmation is accepted.
     */
    static int[] cooldowns;
    /**
     * Per-entry flags of the select menu: 1 grays an entry and blocks choosing it, and once
     * entries 0 to 4 are all 1 the sixth entry becomes reachable.
     */
    static int[] digitBuffer;

    /**
     * 0 when idle; the select menu sets 2 to 7 for cursor positions 0 to 5, and isInPlay counts
     * every value except 0 and 1.
     */
    public static int stage;

    public static int menuCursor;

    /**
     * The yes/no choice, 0 or 1, on the select menu's second step; it is cleared to 0 whenever the
     * list confirms an entry.
     */
    public static int restartCount;

    private static Graphics bufferGraphics;

    public static Actor activeHead;
    public static Actor[] activeActors;
    public static int activeCount;

    private static boolean isTitleShown;

    // Column indexes into linkedTable and unlinkedTable
    public static int colState;
    public static int colBoundX;
    public static int colBoundY;
    public static int colBoundW;
    public static int colBoundH;
    public static int colLinkTarget;
    public static int colLinkParam;
    /**
     * Built once by buildLinkTables; each row holds seven ints taken from one kind-14 actor.
     */
    public static int[][] linkedTable;
    public static int[][] unlinkedTable;

    public static int playerXp;
    public static int dragX;
    public static int dragY;
    public static int dropX;
    public static int dropY;
    /**
     * Step of the select menu: 0 is the list, 1 the detail with a yes/no choice, 2 the
     * confirmation.
     */
    public static int playerLuck;
    public static String playerTitle;
    /**
     * Highest index the select cursor can reach; set to 5 once entries 0 to 4 are all flagged.
     */
    public static int playerRank;

    /**
     * One y-offset sequence per cloud image; a negative entry hides that image on the frames that
     * read it.
     */
    private static short[][] animTables;
    /**
     * Cloud images built by loadCloudImages, indexed like animTables.
     */
    static Image[] digitImages;
    static Font labelFont;
    /**
     * Glyph cell width and line height measured in initFont; the wrap helpers divide by mouseX, so
     * it must be set before they run.
     */
    public static int mouseX;
    public static int mouseY;
    /**
     * Character offset at which the paged text helpers start drawing.
     */
    static int mouseDownX;
    /**
     * Portrait frame chosen by drawCounterText; it keeps its old value when the text's first
     * character is not a digit.
     */
    static int mouseDownY;


    // === Tables ===

    // Copies the data of every kind-14 actor that is not in state 5 into two tables,
    // split by whether the actor has a link id.
    private static void buildLinkTables() {
        // Runs only while linkedTable is null, so the tables are built once and kept until
        // linkedTable is cleared.
        if (linkedTable == null) {
            int linkedCount = 0;
            for (int i = 0; i < activeCount; i++) {
                if (activeActors[i] != null && activeActors[i].kind == 14 && activeActors[i].state != 5 && activeActors[i].linkId != -1) {
                    linkedCount++;
                }
            }
            linkedTable = new int[linkedCount][7];
            // The unlinked table gets twice as many rows as the linked count found by the first
            // pass, and its rows are filled from the top.
            unlinkedTable = new int[linkedCount * 2][7];
            int linkedRow = 0;
            int unlinkedRow = 0;
            for (int i = 0; i < activeCount; i++) {
                if (activeActors[i] != null && activeActors[i].kind == 14 && activeActors[i].state != 5) {
                    if (activeActors[i].linkId != -1) {
                        // Each row has seven slots, so the col fields must hold distinct values 0
                        // to 6 for all seven values to be kept.
                        linkedTable[linkedRow][colState] = activeActors[i].state;
                        linkedTable[linkedRow][colBoundX] = activeActors[i].boundX;
                        linkedTable[linkedRow][colBoundY] = activeActors[i].boundY;
                        linkedTable[linkedRow][colBoundW] = activeActors[i].boundW;
                        linkedTable[linkedRow][colBoundH] = activeActors[i].boundH;
                        linkedTable[linkedRow][colLinkTarget] = activeActors[i].linkTarget;
                        linkedTable[linkedRow][colLinkParam] = activeActors[i].linkParam;
                        linkedRow++;
                    } else {
                        unlinkedTable[unlinkedRow][colState] = activeActors[i].state;
                        unlinkedTable[unlinkedRow][colBoundX] = activeActors[i].boundX;
                        unlinkedTable[unlinkedRow][colBoundY] = activeActors[i].boundY;
                        unlinkedTable[unlinkedRow][colBoundW] = activeActors[i].boundW;
                        unlinkedTable[unlinkedRow][colBoundH] = activeActors[i].boundH;
                        unlinkedTable[unlinkedRow][colLinkTarget] = activeActors[i].linkTarget;
                        unlinkedTable[unlinkedRow][colLinkParam] = activeActors[i].linkParam;
                        unlinkedRow++;
                    }
                }
            }
        }
    }


    // === Menus ===

    private static void drawSelectMenu() {
        int i;
        // Each call both draws the step held in playerLuck and reads that step's keys.
        graphics.setColor(0x000000);
        graphics.fillRect(8, 38, 225, 230);
        drawSmallTextColored(graphics, 0xffffff, getString(0, 289) + "", 90, 50, 0);
        drawSmallTextColored(graphics, 0xffffff, getString(0, 290) + "", 85, 70, 0);
        int entryY;
        int entryIndex;
        // Rows sit 28 pixels apart from y 102, so the sixth row lands at y 242, the same y that
        // the string 307 line uses below.
        for (i = 0; i < 6; i++) {
            entryY = 102 + 28 * i;
            int color = 0xffffff;
            entryIndex = comboCount + i;
            playerTitle = getString(0, 302 + entryIndex);
            // Gray is applied first and red after it, so the cursor row shows red even when its
            // entry is flagged.
            if (digitBuffer[i] == 1) {
                color = 0x333333;
            }
            if (menuCursor == comboCount + i) {
                color = 0xff0000;
            }
            drawWrappedColored(graphics, color, playerTitle, 13, entryY, 0, 230, 6);
            // This switch and the block below run on every pass of the loop, so the 307 line is
            // drawn once per row.
            switch (digitBuffer[5]) {
            case 0:
                drawWrappedColored(graphics, 0x000000, getString(0, 307), 13, 242, 0, 230, 6);
                break;
            default:
                break;
            }
            // With entries 0 to 4 all flagged, the cursor range grows to 5 and the 307 line is
            // drawn red on the cursor pass, gray if entry 5 is flagged, otherwise white.
            if (digitBuffer[0] == 1 && digitBuffer[1] == 1 && digitBuffer[2] == 1 && digitBuffer[3] == 1 && digitBuffer[4] == 1) {
                playerRank = 5;
                if (menuCursor == comboCount + i) {
                    drawWrappedColored(graphics, 0xff0000, getString(0, 307), 13, 242, 0, 230, 6);
                    continue;
                }
                if (digitBuffer[5] == 1) {
                    drawWrappedColored(graphics, 0x333333, getString(0, 307), 13, 242, 0, 230, 6);
                } else {
                    drawWrappedColored(graphics, 0xffffff, getString(0, 307), 13, 242, 0, 230, 6);
                }
            }
        }
        switch (playerLuck) {
        case 0:
            drawFooter(getString(0, 27), "\u9009\u62e9");
            // Confirm is ignored on a flagged entry. The clip limits the cyan fill to the strip
            // from y 300 to 318, flashing the footer, and the full clip is restored afterwards.
            if (digitBuffer[menuCursor] != 1 && (isJustPressed(65568) || isReleased(262144))) {
                graphics.setClip(0, 300, 240, 18);
                graphics.setColor(0x00ffff);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setClip(0, 0, 240, 320);
                restartCount = 0;
                playerLuck++;
            } else if (isReleased(131072)) {
                // 返回
                menuCursor = 2;
                stage = 0;
                stopAllMusic();
                routeByState();
                setState(8);
            }
            // Up from 0 wraps to playerRank and down from playerRank wraps to 0; with playerRank
            // at 4, row index 5 cannot be reached.
            if (isJustPressed(16388)) {
                if (menuCursor > 0) {
                    menuCursor--;
                } else {
                    menuCursor = playerRank;
                }
            } else if (isJustPressed(33024)) {
                if (menuCursor < playerRank) {
                    menuCursor++;
                } else {
                    menuCursor = 0;
                }
            }
            break;
        case 1:
            graphics.setColor(0x000000);
            graphics.fillRect(8, 72, 224, 196);
            // Shows strings keyed by the cursor, 311 + menuCursor and 320 + menuCursor, plus two
            // labels at x 160 and 204 for the choice.
            drawWrappedColored(graphics, 0xffffff, getString(0, 311 + menuCursor), 128, 130, 0, 80, 6);
            drawWrappedColored(graphics, 0xffffff, getString(0, 320 + menuCursor), 120, 186, 17, 230, 6);
            drawSmallTextColored(graphics, 0xffffff, getString(0, 77), 160, 241, 3);
            drawSmallTextColored(graphics, 0xffffff, getString(0, 76), 204, 241, 3);
            // Confirm on choice 0 flashes the footer and moves on to the confirmation; confirm on
            // choice 1 returns to the list.
            if (restartCount == 0) {
                if (isJustPressed(65568)) {
                    graphics.setClip(0, 300, 240, 18);
                    graphics.setColor(0x00ffff);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setClip(0, 0, 240, 320);
                    playerLuck++;
                }
            } else if (restartCount == 1 && isJustPressed(65568)) {
                playerLuck--;
            }
            // Both key groups flip restartCount between 0 and 1, because each moves it in
            // whichever direction stays inside that range.
            if (isJustPressed(4112)) {
                if (restartCount > 0) {
                    restartCount--;
                } else {
                    restartCount++;
                }
            } else if (isJustPressed(8256)) {
                if (restartCount < 1) {
                    restartCount++;
                } else {
                    restartCount--;
                }
            }
            break;
        // 确认
        case 2:
            graphics.setColor(0x000000);
            graphics.fillRect(10, 98, 220, 164);
            drawWrappedColored(graphics, 0xffffff, getString(0, 156), 120, 160, 17, 230, 6);
            drawFooterColored(getString(0, 23), getString(0, 22), 0xffffff);
            // Accepting maps cursor 0 to 5 onto stage 2 to 7 and marks that cursor's slot in
            // cooldowns, which therefore needs at least six entries.
            if (isReleased(262144)) {
                resetGameState();
                switch (menuCursor) {
                case 0:
                    stage = 2;
                    break;
                case 1:
                    stage = 3;
                    break;
                case 2:
                    stage = 4;
                    break;
                case 3:
                    stage = 5;
                    break;
                case 4:
                    stage = 6;
                    break;
                case 5:
                    stage = 7;
                    break;
                default:
                    break;
                }
                cooldowns[menuCursor] = 1;
                dragX = 0;
                dropX = dropY;
                setState(9);
                isTitleShown = true;
                resetGameState();
                resetMenuState();
                stopAllMusic();
                break;
            }
            // Going back flashes the footer and returns to the detail step.
            if (isReleased(131072)) {
                graphics.setClip(0, 300, 240, 18);
                graphics.setColor(0x00ffff);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setClip(0, 0, 240, 320);
                playerLuck--;
            }
            break;
        default:
            break;
        }
    }

    // === Combat ===

    public static final void handleConfirm(boolean flag) {
        // Nothing happens while the stage is 0.
        if (stage == 0) {
            return;
        }
        // dragX is capped at dragY first, so dragX 7 against dragY 5 becomes 5 and counts as equal
        // in cases 2 and 3.
        if (dragX > dragY) {
            dragX = dragY;
        }
        // playerXp picks the rule: 0 and 1 need flag, 2 and 3 need dragX to have reached dragY,
        // and 4 needs dropX below 1000. Every branch starts animation 26 on activeHead only when
        // Actor.attackType is 0 to 5.
        switch (playerXp) {
        default:
            break;
        case 0:
            if (flag) {
                // In case 0, stage 1 switches to state 15 instead of animating.
                if (stage != 1) {
                    if (Actor.attackType == 0) {
                        activeHead.setAnimation(26);
                    } else if (Actor.attackType == 1) {
                        activeHead.setAnimation(26);
                    } else if (Actor.attackType == 2) {
                        activeHead.setAnimation(26);
                    } else if (Actor.attackType == 3) {
                        activeHead.setAnimation(26);
                    } else if (Actor.attackType == 4) {
                        activeHead.setAnimation(26);
                    } else if (Actor.attackType == 5) {
                        activeHead.setAnimation(26);
                    }
                } else {
                    setState(15);
                }
            }
            break;
        case 1:
            if (flag) {
                if (Actor.attackType == 0) {
                    activeHead.setAnimation(26);
                    break;
                }
                if (Actor.attackType == 1) {
                    activeHead.setAnimation(26);
                    break;
                }
                if (Actor.attackType == 2) {
                    activeHead.setAnimation(26);
                    break;
                }
                if (Actor.attackType == 3) {
                    activeHead.setAnimation(26);
                    break;
                }
                if (Actor.attackType == 4) {
                    activeHead.setAnimation(26);
                    break;
                }
                if (Actor.attackType == 5) {
                    activeHead.setAnimation(26);
                }
            }
            break;
        case 2:
            if (dragX == dragY) {
                if (Actor.attackType == 0) {
                    activeHead.setAnimation(26);
                    break;
                }
                if (Actor.attackType == 1) {
                    activeHead.setAnimation(26);
                    break;
                }
                if (Actor.attackType == 2) {
                    activeHead.setAnimation(26);
                    break;
                }
                if (Actor.attackType == 3) {
                    activeHead.setAnimation(26);
                    break;
                }
                if (Actor.attackType == 4) {
                    activeHead.setAnimation(26);
                    break;
                }
                if (Actor.attackType == 5) {
                    activeHead.setAnimation(26);
                }
            }
            break;
        case 3:
            if (dragX == dragY) {
                if (Actor.attackType == 0) {
                    activeHead.setAnimation(26);
                } else if (Actor.attackType == 1) {
                    activeHead.setAnimation(26);
                } else if (Actor.attackType == 2) {
                    activeHead.setAnimation(26);
                } else if (Actor.attackType == 3) {
                    activeHead.setAnimation(26);
                } else if (Actor.attackType == 4) {
                    activeHead.setAnimation(26);
                } else if (Actor.attackType == 5) {
                    activeHead.setAnimation(26);
                }
            }
            // Case 3 also switches to state 12 when dropX is under 1000, whether or not the
            // animation started.
            if (dropX < 1000) {
                setState(12);
                break;
            }
            break;
        case 4:
            if (dropX < 1000) {
                if (Actor.attackType == 0) {
                    activeHead.setAnimation(26);
                    break;
                }
                if (Actor.attackType == 1) {
                    activeHead.setAnimation(26);
                    break;
                }
                if (Actor.attackType == 2) {
                    activeHead.setAnimation(26);
                    break;
                }
                if (Actor.attackType == 3) {
                    activeHead.setAnimation(26);
                    break;
                }
                if (Actor.attackType == 4) {
                    activeHead.setAnimation(26);
                    break;
                }
                if (Actor.attackType == 5) {
                    activeHead.setAnimation(26);
                }
            }
            break;
        }
    }

    // === Frames ===

    static final void drawCloudLayers() {
        // Each layer reads its own table at frameCounter modulo that table's length; a 4-entry
        // table on frame 10 uses entry 2.
        for (int i = 0; i < animTables.length; i++) {
            int y;
            if ((y = animTables[i][frameCounter % animTables[i].length]) >= 0) {
                graphics.drawImage(digitImages[i], 0, y, 0);
            }
        }
        // Entry 0 of layer 3's table rises by one per call and wraps from 91 back to -50, cycling
        // through -50 to 90; while it is negative, layer 3 is skipped on the frames that read it.
        animTables[3][0]++;
        if (animTables[3][0] > 90) {
            animTables[3][0] = -50;
        }
    }

    // === Init ===

    static final void loadCloudImages() {
        // Each buffer holds width times (dy + thickness) pixels, because the band descends dy rows
        // and reaches thickness rows below; for image 0 that is 44 * (24 + 10) = 1496.
        digitImages = new Image[6];
        int pixels[] = new int[1496];
        fillRectGradient(0, 0, 44, 24, 180, 0, 10, pixels, 44);
        digitImages[0] = Image.createRGBImage(pixels, 44, 24 + 10, true);
        pixels = new int[9951];
        fillRectGradient(0, 0, 107, 53, 85, 0, 40, pixels, 107);
        digitImages[1] = Image.createRGBImage(pixels, 107, 53 + 40, true);
        pixels = new int[3536];
        fillRectGradient(0, 0, 68, 32, 120, 0, 20, pixels, 68);
        digitImages[2] = Image.createRGBImage(pixels, 68, 32 + 20, true);
        // Image 3 shares image 1 instead of building another.
        digitImages[3] = digitImages[1];
        pixels = new int[676];
        fillRectGradient(0, 0, 26, 26, 0, 250, 1, pixels, 26);
        digitImages[4] = Image.createRGBImage(pixels, 26, 26, true);
        pixels = new int[1152];
        // Equal x values take the vertical branch: a 16-wide column 71 rows tall, fading in from
        // alpha 0 to 250, while the 72nd row stays zero.
        fillRectGradient(0, 0, 0, 71, 0, 250, 16, pixels, 16);
        digitImages[5] = Image.createRGBImage(pixels, 16, 71 + 1, true);
    }

    // Draws a band of the given thickness from (x1, y1) to (x2, y2) into the pixel array,
    // fading its alpha from startAlpha to endAlpha along the way.
    static final void fillRectGradient(int x1, int y1, int x2, int y2, int startAlpha, int endAlpha, int thickness, int pixels[], int scanWidth) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // A zero dx draws a vertical band with one row per step of y, each thickness pixels wide.
        if (dx == 0) {
            int rowStart = y1 * scanWidth + x1;
            // Alpha is kept in 8.8 fixed point so the per-row step keeps its fraction. For image 5
            // the step is (250 << 8) / 71 = 901, and row 35 holds 31535, whose integer part 123
            // becomes the pixel alpha.
            int alpha = startAlpha << 8;
            int endFixed;
            int alphaStep = ((endFixed = endAlpha << 8) - alpha) / dy;
            for (int row = 0; row < dy; row++) {
                int index = rowStart;
                int col;
                // soft left edge
                for (col = 0; col < 4; col++) {
                    // (alpha & 0xff00) << 16 moves the integer part into the ARGB alpha byte over
                    // white; the four edge pixels take 1/5 to 4/5 of it.
                    pixels[index] = (alpha / 5 * (col + 1) & 0xff00) << 16 | 0xffffff;
                    index++;
                }
                int solid = (alpha & 0xff00) << 16 | 0xffffff;
                // With thickness 16 this leaves 8 solid pixels between the two 4-pixel edges.
                for (; col < thickness - 4; col++) {
                    pixels[index] = solid;
                    index++;
                }
                // soft right edge
                for (; col < thickness; col++) {
                    pixels[index] = (alpha / 5 * (thickness - col) & 0xff00) << 16 | 0xffffff;
                    index++;
                }
                alpha += alphaStep;
                rowStart += scanWidth;
            }
        } else {
            // Otherwise the band follows a Bresenham-style line, one column per x, moving down a
            // row whenever the error turns non-negative; the loop runs only for a positive dx.
            int error = dx > 0 ? -dx : dx;
            int stepX = dx > 0 ? 1 : -1;
            int start = y1 * scanWidth + x1;
            int alpha = startAlpha << 8;
            int endFixed;
            // For image 0 the step is (0 - 46080) / 44 = -1047, so alpha falls from 180 towards 0
            // across the 44 columns.
            int alphaStep = ((endFixed = endAlpha << 8) - alpha) / dx;
            for (int col = 0; col < dx; col++) {
                int index = start;
                // The alpha's integer part lands in the top byte over a fixed pale colour, and
                // each column paints thickness pixels straight down.
                int color = alpha << 16 | 0xdbdab2;
                for (int k = 0; k < thickness; k++) {
                    pixels[index] = color;
                    index += scanWidth;
                }
                alpha += alphaStep;
                start += stepX;
                // For image 0 (dx 44, dy 24) the error starts at -44 and gains 48 per column, so
                // columns 0 and 2 step down and the line drops about 24 rows over 44 columns.
                if ((error += dy << 1) >= 0) {
                    start += scanWidth;
                    error -= dx << 1;
                }
            }
        }
    }


    // === Font ===

    public static final void initFont() {
        // LCDUI constants for the system face, underlined style and small size.
        labelFont = Font.getFont(0, 4, 8);
        graphics.setFont(labelFont);
        // The width of one CJK glyph becomes the cell width for every character in the wrap
        // helpers.
        mouseX = getCharWidth();
        mouseY = getLineHeight();
    }

    static final int getCharWidth() {
        return labelFont.charWidth('晶');
    }

    static final int getLineHeight() {
        return labelFont.getHeight();
    }


    // === Draw Helpers ===

    static final void drawSmallText(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(Font.getFont(0, 0, 8));
        drawSmallTextColored(g, 0xffffff, s, x, y, anchor);
    }

    static final void drawSmallTextColored(Graphics g, int color, String s, int x, int y, int anchor) {
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(color);
        // Bit 2 is Graphics.VCENTER, which drawString does not accept, so it is swapped for TOP
        // and y is raised by half a line. Anchor 3 at y 241 with mouseY 12 draws with HCENTER |
        // TOP at y 235.
        if ((anchor & 2) != 0) {
            anchor &= ~2;
            anchor |= 0x10;
            y -= mouseY >> 1;
        }
        g.drawString(s, x, y, anchor);
    }

    static final void drawWrappedText(Graphics g, String s, int x, int y, int anchor) {
        drawWrappedColored(g, 0xffffff, s, x, y, anchor, 230, 4);
    }

    static final void drawWrappedColored(Graphics g, int color, String s, int x, int y, int anchor, int width, int maxLines) {
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(color);
        // Lines break every width / mouseX characters with no word breaking. With width 230 and
        // mouseX 12, a 45-character string draws 19, 19 and 7 characters, and anything past
        // maxLines is dropped.
        int length = s.length();
        int pos = 0;
        int perLine;
        int count = perLine = width / mouseX;
        for (int line = 0; line < maxLines; line++) {
            if (pos >= length) {
                return;
            }
            if (pos + perLine >= length) {
                count = length - pos;
            }
            g.drawSubstring(s, pos, count, x, y + line * mouseY, anchor);
            pos += count;
        }
    }

    static final int measureTextHeight(String s, int width) {
        int perLine;
        // Rounds the line count up: 45 characters at 19 per line gives 2 + 1 = 3 lines, or 36
        // pixels at mouseY 12; an empty string gives 0.
        int lines = s.length() / (perLine = width / mouseX) + (s.length() % perLine != 0 ? 1 : 0);
        return lines * mouseY;
    }

    static final int drawWrappedFrom(Graphics g, int color, String s, int x, int y, int anchor, int width, int maxLines) {
        // Uses the current font and starts at mouseDownX. It returns the offset where the next
        // page would begin, or -1 once the string is used up; 45 characters from 0 with 19 per
        // line and maxLines 2 return 38.
        g.setColor(color);
        int length = s.length();
        int pos = mouseDownX;
        int perLine;
        int count = perLine = width / mouseX;
        for (int line = 0; line < maxLines && pos < length; line++) {
            if (pos + perLine >= length) {
                count = length - pos;
            }
            g.drawSubstring(s, pos, count, x, y + line * mouseY, anchor);
            pos += count;
        }

        if (pos >= length) {
            return -1;
        } else {
            return pos;
        }
    }

    static final int drawWrappedOutlined(Graphics g, int outlineColor, int textColor, String s, int x, int y, int anchor, int width, int maxLines) {
        int length = s.length();
        int pos = mouseDownX;
        int perLine;
        int count = perLine = width / mouseX;
        for (int line = 0; line < maxLines && pos < length; line++) {
            if (pos + perLine >= length) {
                count = length - pos;
            }
            // Four one-pixel offsets in the outline colour, then the text on top, form a border;
            // the return follows drawWrappedFrom.
            g.setColor(outlineColor);
            g.drawSubstring(s, pos, count, x - 1, y + line * mouseY, anchor);
            g.drawSubstring(s, pos, count, x + 1, y + line * mouseY, anchor);
            g.drawSubstring(s, pos, count, x, (y + line * mouseY) - 1, anchor);
            g.drawSubstring(s, pos, count, x, y + line * mouseY + 1, anchor);
            g.setColor(textColor);
            g.drawSubstring(s, pos, count, x, y + line * mouseY, anchor);
            pos += count;
        }

        if (pos >= length) {
            return -1;
        } else {
            return pos;
        }
    }

    // The first character of the text picks the portrait frame; the text up to the
    // last full-width colon is drawn in red.
    static final int drawCounterText(Graphics g, int color, String s, int top, int baseY, int width, int maxLines) {
        g.setColor(color);
        int length = s.length();
        int pos = mouseDownX;
        int perLine = width / mouseX;
        int count = width / mouseX;
        int left = 240 - width;
        int row = 0;
        int col = 0;
        int charCount = s.length();
        int colonIndex = 0;
        // Finds the last full-width colon; with none, colonIndex stays 0 and no character turns
        // red.
        for (int i = 0; i < charCount; i++) {
            if (s.charAt(i) == '\uFF1A') {
                colonIndex = i;
            }
        }

        // A leading digit 0 to 9 selects the portrait frame, and any other first character keeps
        // the previous one; s must not be empty, since charAt(0) is read.
        if (s.charAt(0) == '0') {
            mouseDownY = 0;
        }
        if (s.charAt(0) == '1') {
            mouseDownY = 1;
        }
        if (s.charAt(0) == '2') {
            mouseDownY = 2;
        }
        if (s.charAt(0) == '3') {
            mouseDownY = 3;
        }
        if (s.charAt(0) == '4') {
            mouseDownY = 4;
        }
        if (s.charAt(0) == '5') {
            mouseDownY = 5;
        }
        if (s.charAt(0) == '6') {
            mouseDownY = 6;
        }
        if (s.charAt(0) == '7') {
            mouseDownY = 7;
        }
        if (s.charAt(0) == '8') {
            mouseDownY = 8;
        }
        if (s.charAt(0) == '9') {
            mouseDownY = 9;
        }
        if (dialogBoxF != null) {
            int portraitX = 0;
            // Frame 0 sits at x 0 and any other frame at x 240, both at y 197.
            if (mouseDownY != 0) {
                portraitX = 240;
            }
            dialogBoxF.setAnimation(mouseDownY);
            dialogBoxF.posX = portraitX;
            dialogBoxF.posY = 197;
            dialogBoxF.draw(0, 0);
            dialogBoxF.advanceFrame();
        }
        // Characters from index 1 go into a grid starting at x 240 - width and y top, wrapping
        // after perLine columns; the first character is never drawn.
        for (int i = 1; i < charCount; i++) {
            if (i <= colonIndex && colonIndex != 0) {
                g.setColor(0xff0000);
            } else {
                g.setColor(color);
            }
            g.drawChar(s.charAt(i), left + mouseX * col, top + mouseY * row, 0);
            if (col >= perLine - 1) {
                row++;
                col = 0;
            } else {
                col++;
            }
        }

        // Only the page offset is worked out here, from mouseDownX and maxLines, so the return
        // value matches drawWrappedFrom while the grid above always draws the whole string.
        for (int line = 0; line < maxLines && pos < length; pos += count, line++) {
            if (pos + perLine >= length) {
                count = length - pos;
            }
        }

        if (pos >= length) {
            return -1;
        } else {
            return pos;
        }
    }

    public static final void drawOutlinedString(Graphics g, String s, int x, int y, int anchor, int outlineColor, int textColor) {
        // Draws into the shared graphics context with the same four-offset outline as
        // drawWrappedOutlined.
        graphics.setColor(outlineColor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(s, x, y, anchor);
    }

    public static final void fillColorBlock(Graphics g, int color, int x, int y, int width, int height) {
        // width * height must be at least 1, because pixels[0] is written first.
        int pixels[] = new int[width * height];
        pixels[0] = color;
        int filled = 1;
        // The filled run doubles on each pass: for 30 pixels it copies 1, 2, 4, 8 and then 14, in
        // five arraycopy calls.
        while (filled < pixels.length) {
            int chunk = filled;
            if (filled + chunk > pixels.length) {
                chunk = pixels.length - filled;
            }
            System.arraycopy(pixels, 0, pixels, filled, chunk);
            filled += chunk;
        }

        // processAlpha is true, so the top byte of color sets its alpha.
        g.drawRGB(pixels, 0, width, x, y, width, height, true);
    }


    // === State ===

    static final boolean isInPlay() {
        // False only for stages 0 and 1.
        if (stage == 0 || stage == 1) {
            return false;
        } else {
            return true;
        }
    }

    static final boolean isIdle() {
        if (stage == 0) {
            return true;
        } else {
            return false;
        }
    }

    static final boolean isSelecting() {
        // Stage 2 is the stage set by select-menu cursor 0.
        if (stage == 2) {
            return true;
        } else {
            return false;
        }
    }

    static final boolean isEnding() {
        // Stage 7 is the stage set by select-menu cursor 5.
        if (stage == 7) {
            return true;
        } else {
            return false;
        }
    }


    // === Rendering ===

    static final void shakeCamera(boolean flag, int amount) {
        // Alternates by frame parity: called once per frame with amount 3, it moves by -3 and then
        // +3, returning to its start every two frames. A true flag shakes cameraY3 and a false one
        // cameraX2.
        if (flag) {
            if (frameCounter % 2 == 0) {
                cameraY3 -= amount;
            } else {
                cameraY3 += amount;
            }
        } else if (frameCounter % 2 == 0) {
            cameraX2 -= amount;
        } else {
            cameraX2 += amount;
        }
    }

    static final void drawFrameBuffer(int x, int y, int width, int height, int strength, boolean tint) {
        try {
            // The buffer has a fixed 93600 entries; only its first width * height entries are
            // tinted and then drawn, opaque, into bufferGraphics.
            int pixels[] = new int[93600];
            int rows = height;
            int count = width * rows;
            if (tint) {
                tintPixels(count, pixels, strength);
            }
            bufferGraphics.drawRGB(pixels, 0, width, x, y, width, rows, false);
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    // Blends each pixel towards its gray value; strength is out of 128.
    static final void tintPixels(int count, int pixels[], int strength) {
        for (int i = 0; i < count; i++) {
            int pixel = pixels[i];
            int red = pixel & 0xff0000;
            int green = pixel & 0xff00;
            int blue = pixel & 0xff;
            // gray is (r + g + b + 16) >> 2, a sum divided by four, and each channel moves
            // strength/128 of the way towards it. For 0x804020 with strength 64, gray is 60 and
            // the result is 0xff5e3e2e; strength 0 keeps the colour and 128 makes it fully gray.
            int gray = (red >> 16) + (green >> 8) + blue + 16 >> 2;
            // The result is always opaque. Red and green are masked to their bytes after the add,
            // and blue stays in range because it lands between blue and gray.
            pixels[i] = red + (((gray << 16) - red) * strength >> 7) & 0xff0000
                    | green + (((gray << 8) - green) * strength >> 7) & 0xff00 | blue + ((gray - blue) * strength >> 7) | 0xff000000;
        }

    }


}
