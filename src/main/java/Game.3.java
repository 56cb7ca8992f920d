/*
 * Runs the game's screens as per-frame handlers on a 240x320 MIDP Canvas, with nearly all game and
 * progression state kept in static fields that every method reads and writes directly. Each
 * handler paints to the shared graphics, polls keys through isJustPressed and moves the screen
 * state machine with setState, so the next frame runs a different handler. The logo screen spreads
 * resource loading over its frames and then hands off to the splash screen, which lazily builds
 * the offscreen buffer and core sprites before leaving for state 2. resetSession sets the starting
 * values for a new run, and advanceLevel grows them per level, clamping each counter to its cap.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game extends Canvas implements Runnable, Updatable {
    /**
     * Sprite cache indexed by slot: slot 4 holds the splash animation, and slots 2, 3 and 5 are
     * filled by loadCoreSprites; each is loaded only while its slot is null.
     */
    public static Animation[] sprites;
    private static Image mapImage;
    private static Graphics graphics;
    public static int phase = 0;
    public static boolean paused = false;
    public static int state;
    /**
     * Screen to return to when the paged help screen is closed with its back key.
     */
    public static int lastState;
    public static int livesCount = 0;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int frameCounter;
    public static long lastTickTime;
    public static int tickDelta;
    public static int frame;
    public static int lastFrame;
    public static int shakeTimer;
    /**
     * Holds four ints whose use is not visible in these methods.
     */
    public static int[] colorBuffer = new int[4];
    public static int flagOne = 1;
    public static int modeGame = 2;
    public static Actor currentBox;
    private static boolean inputArmed;
    private static Image imageLayerA;
    private static Image imageLayerB;
    private static Image imageLayerC;
    private static Image splashImage;
    static Image shineImage;
    /**
     * ARGB pixels of the shine overlay, row length tileCount, built once by loadShine and drawn by
     * drawShine.
     */
    static int[] shinePixels;
    /**
     * Despite its name, this holds the width of the shine image, which is also used as the
     * scanline length of shinePixels.
     */
    static int tileCount;
    /**
     * Despite its name, this holds the height of the shine image.
     */
    static int fadeState;
    /**
     * Graphics of the 240x320 offscreen mapImage, created once by createBuffers.
     */
    public static Graphics mainGraphics;
    public static Animation activeSprite;
    /**
     * Set from the two anchor values of sprite slot 5 when that sprite is first loaded.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * A 24x320 ARGB strip (7680 = 24 * 320) that buildMask fills with black pixels of varying
     * alpha.
     */
    static int[] backBuffer = new int[7680];
    static Image overlayImage;
    /**
     * Current splash animation frame; values 17 to 22 add fade layers, and 27 or more ends the
     * splash.
     */
    static int backgroundOffset;
    /**
     * While true, the splash animation stops advancing past its current frame.
     */
    static boolean splashFrozen = false;
    /**
     * Set once the splash animation has finished, which makes the same frame leave the splash
     * screen.
     */
    static boolean isVibrating = false;
    static boolean fogActive = false;
    static int fadeLevel = 0;
    static int attackStat = 0;
    static int ammo = 0;
    public static Actor focusActor;
    public static Actor cursor;
    public static Actor dialogBoxC;
    public static Actor menuPanel;
    public static Actor dialogBoxE;
    public static Actor dialogBoxF;
    public static Actor effectSprite;
    public static Actor bonusActor;
    public static Actor bonusActorB;
    public static Actor bonusActorC;
    public static Actor exitActor;
    public static int shownCredits;
    /**
     * Clamped to 9999 by advanceLevel; shownCredits is set to the same value whenever credits
     * changes in these methods.
     */
    public static int credits;
    public static int energy;
    public static int energyMax;
    public static int supplyCount;
    public static int reserveCount;
    public static int levelProgress;
    public static int level;
    public static int currentLevelScore;
    public static final int[] levelScores;
    public static int rank;
    public static int capacity;
    public static int baseCapacity;
    public static int[] itemCounts;
    public static int[] itemTimers;
    public static int[] itemLevels;
    public static final int[] comboBonuses;
    public static int[] bestScores;
    public static int[] scoreLimits;
    public static int[] hitTable;
    public static int[] bonusCharges;
    public static int[] enemySlots;
    static boolean continueAvailable;
    public static int messageType;
    public static String pendingText;
    public static int messageDuration;
    /**
     * resetSession sets both slot fields to -1.
     */
    public static int selectedSlot;
    public static int targetSlot;
    private static int menuMode;
    private static int menuColumn;
    private static int menuRow;
    private static int pendingKey;
    public static int firstTally;
    public static int secondTally;
    public static int thirdTally;
    private static int bufferSizeLimit;
    private static int[] curveTable;
    private static int bufferBase;
    static boolean bufferReady;
    static boolean isPressed;
    static boolean isBusy;
    static boolean isFiring;
    static boolean isJumping;
    static boolean isLocked;
    static boolean isHolding;
    static boolean godMode;
    static boolean isSearching;
    static int digitCount;
    static int[] digitBuffer;
    static int[][] levelTableA;
    static int[][] levelTableB;
    static int[][] costGrid;
    public static int menuIndex;
    public static int menuSelected;
    public static int subMenuIndex;
    public static int[] lineStarts;
    public static int[] lineEnds;
    public static int[] columnSizes;
    public static int timeLimit;
    static int[] levelData;
    public static int stage;
    public static int chapterIndex;
    public static int collectedKeys;
    public static int flameCount;
    public static int hitCount;
    public static int fishCount;
    public static int lastAction;
    private static Actor currentPanel;
    static boolean bossActive;
    public static int menuCursor;
    private static int[][] actionTable;
    /**
     * Height of splsh.png, recorded when that image is first loaded on the logo screen.
     */
    public static int splashHeight;
    static final int BUILD_OPTION;
    public static boolean soundEnabled;

    /**
     * Called once per frame while the logo screen is active, so every image and sprite load is
     * guarded by a null check and only happens on the first pass; a failed load is only printed
     * and the screen keeps running.
     */
    private static void drawLogoScreen() throws Exception {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        try {
            if (imageLayerA == null) {
                imageLayerA = Image.createImage("/logo.png");
            }
            if (imageLayerB == null) {
                imageLayerB = Image.createImage("/logo1.png");
            }
            if (imageLayerC == null) {
                imageLayerC = Image.createImage("/logo2.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Sprite slot 4 is loaded between openResource and closeStream, the same bracket that
            // every sprite loader in this class uses.
            openResource("/1");
            if (sprites[4] == null) {
                sprites[4] = loadSprite(4);
                // Every sprite here gets the bounds (0, 0, -1, -1) before load().
                sprites[4].setBounds(0, 0, -1, -1);
                sprites[4].load();
            }
            closeStream();
            if (splashImage == null) {
                splashImage = Image.createImage("/splsh.png");
                splashHeight = splashImage.getHeight();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        // The logo swaps at frame 25 and again at 50. For example, frame 30 draws imageLayerB
        // centred at (120, 160), since anchor 3 is HCENTER|VCENTER.
        if (frameCounter < 25) {
            graphics.drawImage(imageLayerA, 120, 160, 3);
        } else if (frameCounter < 50) {
            graphics.drawImage(imageLayerB, 120, 160, 3);
        } else {
            graphics.drawImage(imageLayerC, 120, 160, 3);
        }
        // The loading work is spread over the frames of the logo screen.
        if (frameCounter == 1) {
            // Each loading step matches one exact frame value, so each runs once as frameCounter
            // passes through 1, 16 and 31. This spreads the cost of loading so that no single
            // frame does all of it.
            saveOrLoad(false);
            loadSineTable();
        } else if (frameCounter == 16) {
            loadStrings(1);
            loadStrings(0);
        } else if (frameCounter == 31) {
            fillOverlay();
            fillShade();
            initCombat();
            loadSnowImages();
            loadFogImages();
            loadRainImages();
            loadShine();
            clearPalette();
        } else if (frameCounter >= 80) {
            // The three logo layers are released before the state change so that the System.gc
            // call below can reclaim them.
            imageLayerA = null;
            imageLayerB = null;
            imageLayerC = null;
            setState(23);
        }
        System.gc();
    }

    /**
     * Reads shine.png into an int array, records its size in tileCount and fadeState, and drops
     * the Image so that only the pixel array stays in memory.
     */
    static final void loadShine() {
        try {
            shineImage = Image.createImage("/shine.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        tileCount = shineImage.getWidth();
        fadeState = shineImage.getHeight();
        shinePixels = new int[tileCount * fadeState];
        shineImage.getRGB(shinePixels, 0, tileCount, 0, 0, tileCount, fadeState);
        shineImage = null;
        // Turn the image's brightness into alpha over a fixed tint.
        for (int i = 0; i < tileCount; i++) {
            for (int j = 0; j < fadeState; j++) {
                // Shifting left by 24 keeps only the lowest colour byte, which becomes the alpha.
                // For example, 0xFF808080 becomes 0x80FBFFBE, a half-transparent fixed tint.
                shinePixels[i * tileCount + j] = (shinePixels[i * tileCount + j] & 0xffffff) << 24 | 0xfbffbe;
            }
        }
    }

    static final void drawShine() {
        // drawRGB is called with processAlpha set to true, so the alpha built in loadShine blends
        // the strip over the frame at y 60.
        graphics.drawRGB(shinePixels, 0, tileCount, 0, 60, tileCount, fadeState, true);
    }

    /**
     * Creates the 240x320 offscreen image and its Graphics only once; later calls keep the
     * existing objects.
     */
    private static void createBuffers() {
        try {
            openResource("/1");
            if (mapImage == null) {
                mapImage = Image.createImage(240, 320);
            }
            if (mainGraphics == null) {
                mainGraphics = mapImage.getGraphics();
            }
            System.gc();
            closeStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads sprite slots 2, 5 and 3 once each, but reloads activeSprite on every call because it
     * has no null check. drawSplashFrame only calls this method while slot 2 is still empty.
     */
    private static void loadCoreSprites() {
        try {
            openResource("/1");
            if (sprites[2] == null) {
                sprites[2] = loadSprite(2);
                sprites[2].setBounds(0, 0, -1, -1);
                sprites[2].load();
            }
            if (sprites[5] == null) {
                sprites[5] = loadSprite(5);
                sprites[5].setBounds(0, 0, -1, -1);
                sprites[5].load();
                // The cursor offsets come from anchor indices 0 and 1 of sprite slot 5, so they
                // are only set on the call that loads that sprite.
                cursorX = sprites[5].getAnchor(0);
                cursorY = sprites[5].getAnchor(1);
            }
            activeSprite = loadSprite(1);
            activeSprite.setBounds(0, 0, -1, -1);
            activeSprite.load();
            if (sprites[3] == null) {
                sprites[3] = loadSprite(3);
                sprites[3].setBounds(0, 0, -1, -1);
                sprites[3].load();
            }
            closeStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first splash frame pays for the offscreen buffer and the core sprites, because both are
     * created only while mapImage or sprites[2] is null. After that, each frame draws sprite 4 at
     * frame backgroundOffset, centred on the screen.
     */
    private static void drawSplashFrame() {
        graphics.setClip(0, 0, 240, 320);
        if (mapImage == null) {
            createBuffers();
        }
        if (sprites[2] == null) {
            loadCoreSprites();
        }
        fillScreen(0);
        sprites[4].drawFrame(graphics, backgroundOffset, 120, 160, 0, 0, 0);
        if (backgroundOffset < 27) {
            // Offsets 17 through 22 stack one to six copies of the same fade rectangle, so the
            // screen darkens step by step. For example, offset 19 draws it three times.
            if (backgroundOffset == 17) {
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
            } else if (backgroundOffset == 18) {
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
            } else if (backgroundOffset == 19) {
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
            } else if (backgroundOffset == 20) {
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
            } else if (backgroundOffset == 21) {
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
            } else if (backgroundOffset == 22) {
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
            } else if (backgroundOffset >= 22 && backgroundOffset <= 22) {
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
                drawFadeRect(graphics, 1677721600, 0, 0, 240, 320);
            }
            if (!splashFrozen && lastTickTime % 1L == 0L) {
                // The animation advances one frame per call unless splashFrozen is set.
                backgroundOffset++;
            }
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(120 + attackStat, 0, 1 + ammo, fadeLevel);
            // Reaching frame 27 sets isVibrating, which makes the check below leave the splash
            // screen on this same frame.
            isVibrating = true;
            fogActive = true;
        }
        // The prompt blinks: it is drawn only when frameCounter % 10 is 6, 7, 8 or 9, which is
        // four frames out of every ten.
        if (frameCounter % 10 > 5) {
            graphics.setFont(Font.getFont(0, 0, 8));
            drawOutlinedText(graphics, getString(0, 17), 120, 240, 17, 0, 16777215);
        }
        if (isJustPressed(65568) || isVibrating) {
            fogActive = true;
            // The mask is built before the splash animation is released, and then the state
            // changes to 2.
            buildMask();
            if (sprites[4] != null) {
                sprites[4] = null;
            }
            setState(2);
        }
    }

    /**
     * Reads mask.png as a 24x320 strip and keeps only the first pixel of each row. That pixel's
     * inverted RGB value, shifted left by 24, becomes the alpha of 24 black pixels in backBuffer.
     */
    private static void buildMask() {
        try {
            overlayImage = Image.createImage("/mask.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        int[] colors = new int[7680];
        overlayImage.getRGB(colors, 0, 24, 0, 0, 24, 320);
        int[] s = new int[320];
        for (int i = 0; i < 320; i++) {
            s[i] = colors[i * 24];
        }
        overlayImage = null;
        for (int i = 0; i < 320; i++) {
            // A white row pixel gives alpha 0 (transparent) and a black one gives 0xFF000000
            // (opaque). Grey 0x808080 gives 0x7F7F7F << 24 = 0x7F000000.
            int n = (16777215 - (s[i] & 16777215)) << 24;
            for (int j = 0; j < 24; j++) {
                backBuffer[(i * 24) + j] = n | 0;
            }
        }
    }

    /**
     * Asks whether to play with sound. Both answers go to state 18, but only the second turns
     * sound on and starts track 0.
     */
    private static void drawTitleChoice() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawColoredText(graphics, 16777215, getString(0, 31), 120, 160, 3);
        drawFooter(getString(0, 23), getString(0, 22));
        if (isJustPressed(131072)) {
            soundEnabled = false;
            setState(18);
            // The return keeps a second key press in the same frame from overriding the first
            // choice.
            return;
        }
        if (isJustPressed(262144)) {
            soundEnabled = true;
            setState(18);
            playTrack(0, 0, -1);
        }
    }

    /**
     * One key goes back to state 2. The other key starts a fresh session: it clears
     * continueAvailable, runs resetSession, sets state 20 and only then calls routeByState.
     */
    private static void drawHelpMenu() {
        graphics.setClip(0, 0, 240, 320);
        fillScreen(0);
        drawStringAt(graphics, getString(0, 269), 120, 100, 17);
        drawFooter(getString(0, 23), getString(0, 22));
        if (isJustPressed(131072)) {
            setState(2);
            return;
        }
        if (isJustPressed(262144)) {
            continueAvailable = false;
            resetSession();
            System.gc();
            setState(20);
            routeByState();
        }
    }

    /**
     * Clears the per-level tallies on every frame it runs, then either sends stages 15 and 16 to a
     * text screen or shows the panel and waits for the key that restarts the level.
     */
    private static void drawTrackPrompt() {
        collectedKeys = 0;
        flameCount = 0;
        hitCount = 0;
        fishCount = 0;
        lastAction = 0;
        // 0x18000 has bits 15 and 16 set. For stage 15, 1L << 15 = 0x8000, and 0x8000 & 0x18000 is
        // nonzero, so the text path runs. A long shift uses only the low six bits of stage.
        if ((1L << stage & 0x18000L) != 0L) {
            // levelData stores four ints per stage, and entries 2 and 3 of this stage are passed
            // to showText. A true result leads to state 21, and a false one to state 15.
            if (showText(3, 1, levelData[stage * 4 + 2], levelData[stage * 4 + 3])) {
                setState(21);
                return;
            }
            setState(15);
            return;
        }
        currentPanel.setAnimation(1);
        currentPanel.draw(0, 0);
        currentPanel.advanceFrame();
        drawFooter("", getString(0, 24));
        if (isJustPressed(262144)) {
            restartLevel(true);
        }
    }

    /**
     * Shows paged help selected by menuCursor. Pages from 2 up get a title from string 204 +
     * menuCursor, and the list pages print 13 strings spaced 20 pixels apart from y 30 down to y
     * 270.
     */
    private static void drawOptionsMenu() {
        if (lastState == 14) {
            fillScreen(0);
        } else {
            fillScreen(0);
        }
        if (menuCursor > 1) {
            drawText(graphics, getString(0, 204 + menuCursor), 120, 10, 17);
        }
        int i = 0;
        switch (menuCursor) {
            case 0:
                drawWrappedText(graphics, 16777215, getString(0, 214), 120, 30, 17, 230, 30);
                break;
            case 1:
                drawWrappedText(graphics, 16777215, getString(0, 215), 120, 30, 17, 230, 30);
                break;
            case 2:
                for (int j = 216; j <= 228; j++) {
                    drawText(graphics, getString(0, j), 120, 30 + (20 * (j - 216)), 17);
                }
                break;
            case 3:
                for (int j = 229; j <= 241; j++) {
                    drawText(graphics, getString(0, j), 120, 30 + (20 * (j - 229)), 17);
                }
                break;
            case 4:
                for (int j = 242; j <= 254; j++) {
                    drawText(graphics, getString(0, j), 120, 30 + (20 * (j - 242)), 17);
                }
                break;
            case 5:
                drawStringAt(graphics, getString(0, 266), 120, 110, 17);
                break;
            case 6:
                drawStringAt(graphics, getString(0, 267), 120, 110, 17);
                break;
            case 7:
                drawStringAt(graphics, getString(0, 268), 120, 110, 17);
                break;
            default:
                break;
        }
        // The page counter is one-based. For example, menuCursor 2 shows "3 / 4".
        drawStringAt(graphics, new StringBuffer().append(menuCursor + 1).append(" / ").append(4).toString(), 120, 300, 17);
        drawFooter(getString(0, 27), getString(0, 25));
        if (isJustPressed(327712)) {
            // Pages cycle through four values: from 3 the increment gives 4, and 4 % 4 wraps back
            // to 0.
            menuCursor = ++menuCursor % 4;
        }
        if (isJustPressed(131072)) {
            // Closing the help returns to whichever screen opened it and resets the page to 0 for
            // the next visit.
            setState(lastState);
            menuCursor = 0;
        }
    }

    /**
     * Draws the roster panel with frame 45 of the cursor sprite. Each time advanceCombo returns
     * true, Actor.armed is flipped.
     */
    private static void drawRoster() {
        graphics.setColor(0);
        graphics.fillRect(49, 66, 141, 191);
        cursor.sprite.drawFrame(graphics, 45, 120, 160, 0, 0, 0);
        if (advanceCombo()) {
            Actor.armed = !Actor.armed;
        }
        drawMenu(1, 120, 115);
        if (inputArmed) {
            drawMessage(21);
        }
        // Any key resets frameCounter, which restarts any timing that counts from it.
        if (anyPressed()) {
            frameCounter = 0;
        }
        // Menu navigation is skipped while inputArmed is set, and the menu's row count comes from
        // actionTable[1]. handleMenuInput2 always runs.
        if (!inputArmed) {
            handleMenuInput(actionTable[1].length);
        }
        handleMenuInput2(1);
    }

    /**
     * Dims the screen and draws focusActor in the centre, with two neighbouring animations at x 75
     * and x 165 and blinking arrows at x 40 and x 200.
     */
    private static void drawCharacterSelect() {
        graphics.setClip(0, 0, 240, 320);
        drawFadeRect(graphics, 1006632960, 0, 0, 240, 320);
        focusActor.posX = 120;
        focusActor.posY = 160;
        focusActor.draw(0, 0);
        focusActor.advanceFrame();
        // The left neighbour is state - 3, and any negative result wraps to 10. For example, state
        // 0 gives 10 and state 5 gives 2.
        int leftFrame = focusActor.state - 3;
        if (leftFrame < 0) {
            leftFrame = 10;
        }
        focusActor.sprite.drawAnimFrame(graphics, leftFrame, 0, 75, 160, 0, 0, 0);
        // The right neighbour wraps at 12. For example, state 11 gives 0 and state 3 gives 4.
        int rightFrame = focusActor.state + 1;
        if (rightFrame >= 12) {
            rightFrame = 0;
        }
        focusActor.sprite.drawAnimFrame(graphics, rightFrame, 0, 165, 160, 0, 0, 0);
        // frameCounter % 3 cycles the arrow animations through frames 0, 1 and 2.
        int arrowFrame = frameCounter % 3;
        focusActor.sprite.drawAnimFrame(graphics, 19, arrowFrame, 40, 160, 0, 0, 0);
        focusActor.sprite.drawAnimFrame(graphics, 20, arrowFrame, 200, 160, 0, 0, 0);
        if (isJustPressed(131072)) {
            // Backing out clears the level and calls saveOrLoad(true) before routing, and then
            // sets state 8.
            clearLevel();
            saveOrLoad(true);
            routeByState();
            setState(8);
        } else if (isJustPressed(327712)) {
            switch (menuCursor) {
                case 0:
                    setState(36);
                    break;
                case 1:
                    setState(32);
                    break;
                // Before the state-33 screen opens, its fields are primed: menuRow starts at the
                // current Actor.attackType, and pendingKey is -1.
                case 2:
                    setState(33);
                    menuCursor = 0;
                    menuMode = 0;
                    menuColumn = 0;
                    menuRow = Actor.attackType;
                    pendingKey = -1;
                    break;
                case 3:
                    clearKeys();
                    setState(34);
                    menuCursor = 0;
                    break;
                case 4:
                    setState(47);
                    menuCursor = 0;
                    break;
                case 5:
                    setState(35);
                    break;
                default:
                    break;
            }
            drawFooter(getString(0, 27), "");
        } else {
            drawFooter(getString(0, 27), getString(0, 28));
        }
        // The six menu entries match cases 0 to 5. This call comes after the key has been
        // dispatched on the current menuCursor.
        handleMenuInput(6);
    }

    /**
     * Applies one level-up. credits and shownCredits are capped at 9999, supplyCount and
     * reserveCount at 999, and rank at 255, while each hitTable entry rises by 5 without any cap.
     */
    public static final void advanceLevel() {
        level++;
        credits += 10;
        // For example, credits of 9995 plus 10 gives 10005, which is clamped to 9999.
        if (credits > 9999) {
            credits = 9999;
        }
        shownCredits = credits;
        for (int i = 0; i < 5; i++) {
            hitTable[i] += 5;
        }
        supplyCount++;
        if (supplyCount > 999) {
            supplyCount = 999;
        }
        // The reserve grows faster from stage 20 on: stage 19 adds 1 and stage 20 adds 2.
        reserveCount += stage < 20 ? 1 : 2;
        if (reserveCount > 999) {
            reserveCount = 999;
        }
        levelProgress = 0;
        // The level must stay below the length of levelScores, or this index fails.
        currentLevelScore = levelScores[level];
        rank++;
        if (rank > 255) {
            rank = 255;
        }
        // Only the step to level 2 queues a message: type 9 with string 187, shown for 50.
        if (level == 2) {
            messageType = 9;
            pendingText = getString(0, 187);
            messageDuration = 50;
        }
    }

    /**
     * Puts every progression value back to the start of a new run. It assumes each array already
     * exists with at least the length its loop uses, and it ends with clearLevel and
     * saveOrLoad(true).
     */
    public static final void resetSession() {
        System.out.println("INIT AssState");
        level = 1;
        credits = 1000;
        shownCredits = credits;
        supplyCount = 25;
        energyMax = 100;
        energy = energyMax;
        rank = 2;
        bufferReady = false;
        isPressed = false;
        isBusy = false;
        isFiring = false;
        isJumping = false;
        isLocked = false;
        isHolding = false;
        godMode = false;
        isSearching = false;
        // Every case writes the same value, so all five hitTable entries start at 150.
        for (int i = 0; i < 5; i++) {
            switch (i) {
                case 0:
                    hitTable[i] = 150;
                    break;
                case 1:
                    hitTable[i] = 150;
                    break;
                case 2:
                    hitTable[i] = 150;
                    break;
                case 3:
                    hitTable[i] = 150;
                    break;
                case 4:
                    hitTable[i] = 150;
                    break;
                case 5:
                    hitTable[i] = 150;
                    break;
                default:
                    break;
            }
        }
        reserveCount = 12;
        levelProgress = 0;
        currentLevelScore = levelScores[level];
        capacity = baseCapacity;
        for (int i = 0; i < 5; i++) {
            itemCounts[i] = 1;
            itemTimers[i] = 0;
            // itemCounts[i] was just set to 1, so every item level starts at comboBonuses[1].
            itemLevels[i] = comboBonuses[itemCounts[i]];
            scoreLimits[i] = 100;
            bestScores[i] = scoreLimits[i];
        }
        // In all three tables, only row 0 has a 1 in its first column; rows 1 to 17 get 0.
        for (int i = 0; i < 18; i++) {
            if (i == 0) {
                levelTableA[i][0] = 1;
            } else {
                levelTableA[i][0] = 0;
            }
        }
        for (int i = 0; i < 18; i++) {
            if (i == 0) {
                levelTableB[i][0] = 1;
            } else {
                levelTableB[i][0] = 0;
            }
        }
        for (int i = 0; i < 18; i++) {
            if (i == 0) {
                costGrid[i][0] = 1;
            } else {
                costGrid[i][0] = 0;
            }
        }
        for (int i = 0; i < 12; i++) {
            bonusCharges[i] = 2;
        }
        for (int i = 0; i < 15; i++) {
            enemySlots[i] = 2;
        }
        // Fills the first bufferSizeLimit entries of curveTable with bufferBase, so curveTable
        // must hold at least that many entries.
        for (int i = 0; i < bufferSizeLimit; i++) {
            curveTable[i] = bufferBase;
        }
        menuIndex = 0;
        menuSelected = 0;
        subMenuIndex = 0;
        timeLimit = 500;
        for (int i = 0; i < digitCount; i++) {
            digitBuffer[i] = 0;
        }
        selectedSlot = -1;
        targetSlot = -1;
        chapterIndex = 0;
        bossActive = false;
        phase = 0;
        Actor.levelMenuDepth = 0;
        livesCount = 0;
        // Clears all 24 line-start and line-end entries and the four column sizes.
        for (int i = 0; i < 24; i++) {
            lineStarts[i] = 0;
        }
        for (int i = 0; i < 24; i++) {
            lineEnds[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            columnSizes[i] = 0;
        }
        firstTally = 0;
        secondTally = 0;
        thirdTally = 0;
        energy = 100;
        energyMax = 100;
        // The new session is finished by clearLevel and then saveOrLoad(true), the same pair that
        // runs when leaving character select.
        clearLevel();
        saveOrLoad(true);
    }
}
