/*
 * Runs a J2ME game on one Canvas. run() loops on its own thread, asks for a repaint and waits
 * until paint() reports the frame done. It then pads each frame to 83 ms. paint() sends the frame
 * to a screen routine chosen by the static state. setState() makes every screen change, starting
 * music, remembering the previous state in frameCount and resetting per-screen counters.
 * updateCamera() follows the active actor inside the map and zone limits, and camera zones wall
 * themselves off by rewriting map tiles that an undo stack later restores.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static, so the screen routines and the Actor code read and write the same
 * fields without passing references.
 */
final class Game extends Canvas implements Runnable, Updatable {
    private static Image mapImage;
    private static Graphics graphics;
    /**
     * Handshake between paint() and run(): cleared before each repaint, set at the end of paint()
     * even if the frame threw.
     */
    public static boolean frameDone;
    public static int phase = 0;
    public static boolean paused = false;
    /**
     * Current screen id; paint() dispatches on it and only setState() should change it so the side
     * effects run.
     */
    public static int state;
    /**
     * Holds the state that was current before the last setState(), which lets screens return with
     * setState(frameCount).
     */
    public static int frameCount;
    public static boolean paused2 = false;
    public static int scoreValue = 0;
    public static int livesCount = 0;
    public static int bonusPoints = 0;
    /**
     * Frames since the last setState(); also advanced once per paint and used for animation
     * phases.
     */
    public static int frameCounter;
    public static long lastTickTime;
    public static long frameDuration;
    /**
     * True while paused through pause(); run() then skips painting but keeps its timing loop.
     */
    public static boolean isGameOver;
    public static int cameraX2;
    public static int cameraY3;
    /**
     * Camera target X computed by updateCamera() before smoothing; defensePower below is the
     * target Y.
     */
    public static int attackPower;
    public static int defensePower;
    public static int cursorX2;
    public static int cursorY2;
    public static int goldAmount;
    public static int itemCount;
    public static int bonusX;
    public static int bonusY;
    public static int maxY;
    /**
     * Current horizontal scroll speed limit passed to scrollStep(); ramps toward 28 while the
     * followed actor's trackX keeps changing.
     */
    public static int coinCount;
    /**
     * The followed actor's trackX from the previous camera update, compared to detect change.
     */
    public static int creditsSpeed;
    /**
     * While true, updateCamera() skips the follow logic and only applies the clamps and shake.
     */
    public static boolean busy;
    /**
     * Visible rectangle as left, top, right, bottom, rewritten at the end of every updateCamera().
     */
    public static int[] colorBuffer = new int[4];
    public static int modeGame = 2;
    public static int FLAG_FOUR = 4;
    public static boolean cameraLocked = false;
    public static Actor currentBox;
    public static Actor activeActor;
    /**
     * Undo stack for tile overrides, two ints per override (old tile value, then index), so it
     * holds 250 overrides.
     */
    static int[] messageQueue = new int[500];
    /**
     * Top index of messageQueue; -1 means empty.
     */
    static int currentLevel = -1;
    /**
     * Remaining screen-shake frames; its parity picks the shake direction each frame.
     */
    static int pendingCount;
    static boolean isDirty;
    private static boolean inputArmed;
    private static Image splashImage;
    static Image cachedImage;
    static int tileCount;
    public static Graphics mainGraphics;
    static boolean debugOn = false;
    static int fadeLevel = 0;
    static int fadeCount = 0;
    public static Actor cursor;
    public static Actor dialogBoxA;
    public static Actor dialogBoxB;
    public static Actor dialogBoxC;
    public static Actor menuPanel;
    public static Actor dialogBoxF;
    public static Actor bonusActor;
    public static Actor bonusActorB;
    public static Actor bonusActorC;
    public static Actor exitActor;
    public static int cashOnHand;
    public static int cashBonus;
    public static int bonusRate;
    public static int energyMax;
    public static int cooldown;
    public static final int[] levelScores;
    public static int lastX;
    public static int lastScore;
    public static int[] itemCounts;
    public static int[] itemTimers;
    public static int[] hitTable;
    public static int[] bonusCharges;
    public static int[] enemySlots;
    static boolean cameraLocked2;
    public static int difficulty;
    public static boolean isNetworked;
    public static int bonusCount;
    public static int brightness;
    public static int chargeLevel;
    public static int comboCount;
    public static int drawLevelIcon;
    public static Actor activeBlock;
    public static int cameraY;
    public static int cameraZ;
    public static boolean isCameraLocked;
    public static int hintCount;
    public static int bestScore;
    static boolean isFiring;
    static int cursorColumn;
    public static int stage;
    public static int touchEndX;
    public static int doorX;
    public static int doorY;
    public static boolean gameOver2;
    public static boolean isShowingDialog;
    public static int dialogTimer;
    public static int[] counters;
    static int creditsY;
    static boolean endReached;
    private static int currentScreen;
    public static int menuCursor;
    public static int splashHeight;
    public static Actor activeHead;
    private static boolean isTitleShown;
    private static int fadeCounter;
    public static int mapWidth;
    private static int mapHeight;
    private static byte[] messageBytesE;
    private static String[][] labelTable;
    static final int MAX_STAGE;
    private static int audioOffset;
    private static int audioLength;
    private static int audioFlags;
    public static int dropX;
    public static int mouseX;
    public static int mouseY;
    static int mouseDownX;
    static boolean isMouseDown;

    private static void setClipRect(int x, int y, int w, int h) {
	graphics.setClip(x, y, w, h);
    }

    /**
     * Called when the canvas becomes visible again; returns in-game states to the inventory screen
     * and schedules the paused music to restart.
     */
    protected final void showNotify() {
	isGameOver = false;
	// Keeps frameCounter running for states 1, 9, 15 and 26 so their timed sequences are not
	// restarted.
	if (state != 1 && state != 9 && state != 15 && state != 26) {
	    frameCounter = 0;
	}
	if (state != 8 && state != 17 && state != 17 && state != 37
		&& state != 32 && state != 33 && state != 34 && state != 35
		&& state != 36 && state != 47 && state != 51 && state != 38
		&& state != 48) {
	    // Menu-type screens restart the menu track straight away.
	    if (state == 18 || state == 6 || state == 3 || state == 5
		    || state == 30 || state == 20 || state == 2) {
		playTrack(0, 0, -1);
	    }
	} else {
	    menuCursor = 0;
	    setState(14);
	}
	if (state == 2) {
	    setState(68);
	}
	if (state == 14 && !inputArmed) {
	    menuCursor = 0;
	}
	// audioFlags = 3 makes run() replay track audioLength on the third loop pass.
	if (audioLength >= 0 && state != 14 && state != 17) {
	    audioFlags = 3;
	}
	clearKeys();
    }

    /**
     * Stores the screen Graphics in the shared fields for the duration of this frame only;
     * routines called from here draw through them.
     */
    public final void paint(Graphics screen) {
	try {
	    graphics = screen;
	    Actor.canvasGraphics = screen;
	    frameCounter++;
	    switch (state) {
	    case 0:
		initGame();
		break;

	    case 1:
		drawLoadScreen();
		break;

	    case 6:
		drawHelpScreen();
		break;

	    case 3:
		drawOptions();
		break;

	    case 5:
		drawExitScreen();
		break;

	    case 18:
		drawFinal();
		break;

	    case 30:
		drawShop();
		break;

	    case 2:
		drawIntro();
		break;

	    case 9:
		tryStartLevel();
		break;

	    case 8:
		updateFrame();
		break;

	    case 12:
	    case 13:
		renderFrame();
		drawPauseScreen();
		break;

	    case 14:
		renderFrame();
		drawInventory();
		break;

	    case 31:
		renderFrame();
		drawLoseScreen();
		break;

	    case 20:
		drawCredits();
		break;

	    case 23:
		drawBonusScreen();
		break;

	    case 21:
		drawTextScreen();
		break;

	    case 24:
		drawSplash();
		break;

	    case 25:
		openMainMenu();
		break;

	    case 40:
		renderFrame();
		drawMenu();
		break;

	    case 15:
		renderFrame();
		drawSlideIn();
		break;

	    case 16:
		renderFrame();
		break;

	    case 17:
		break;

	    case 32:
		drawBonusScreen2();
		break;

	    case 33:
		drawUpgradeScreen();
		break;

	    case 34:
		drawResultsScreen();
		break;

	    case 35:
		drawSelector();
		break;

	    case 36:
		drawStatusPanel();
		break;

	    case 37:
		drawChallenge();
		break;

	    case 38:
		drawUpgradeMenu();
		break;

	    case 39:
		updateLevelList();
		break;

	    case 43:
		drawMenu2();
		break;

	    case 44:
		drawTransitionB();
		break;

	    case 45:
		drawTransitionD();
		break;

	    case 47:
		drawLevelIntro();
		break;

	    case 48:
		drawPurchaseMenu();
		break;

	    case 49:
		updateTitleScreen();
		break;

	    case 50:
		drawMessageBox();
		break;

	    case 51:
		updateMenuSelection();
		break;

	    case 52:
		drawEndCredits();
		break;

	    case 53:
		drawSubState();
		break;

	    case 54:
		drawCreditsFast();
		break;

	    case 55:
		drawQuitPrompt();
		break;

	    case 56:
		drawStats();
		break;

	    case 58:
		updateSlideMenu();
		break;

	    case 59:
		drawLoseScreen2();
		break;

	    case 60:
		showSelectionMenu();
		break;

	    case 61:
		drawTransitionC();
		break;

	    case 62:
		drawTransitionE();
		break;

	    case 63:
		drawTransitionA();
		break;

	    case 64:
		renderFrame();
		drawStoryScreen();
		break;

	    case 65:
		drawTitle();
		break;

	    case 66:
		renderFrame();
		drawMapScreen();
		break;

	    case 67:
		showSplash2();
		break;

	    case 68:
		showSplash();
		break;

	    case 4:
	    case 7:
	    case 10:
	    case 11:
	    case 19:
	    case 22:
	    case 26:
	    case 27:
	    case 28:
	    case 29:
	    case 41:
	    case 42:
	    case 46:
	    case 57:
	    default:
		break;
	    }
	    // The HUD overlay is drawn on top of every state, including the empty ones.
	    HudOverlay.draw(graphics);
	    // Debug readout drawn only when Actor.attackCount is at least 1.
	    if (Actor.attackCount >= 1) {
		screen.setColor(0xff7f00);
		screen.drawString((new StringBuffer()).append("Num: ").append(Actor.idleTimer).toString(), 240, 320, 40);
		screen.drawString((new StringBuffer()).append("DBG: ").append(Actor.attackCount).toString(), 240, 0, 24);
	    }
	    // Cleared so no code draws to this frame's Graphics after paint() returns.
	    graphics = null;
	    nextFrame();
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	// Outside the try so run() never waits forever on a frame that threw.
	frameDone = true;
    }

    /**
     * Waits on a black screen; the 0x20000 key resets the game, loads the splash image once and
     * opens state 2 with the stage's music.
     */
    final void showSplash() {
	stopAllMusic();
	graphics.setClip(0, 0, 240, 320);
	graphics.setColor(0);
	graphics.fillRect(0, 0, 240, 320);
	drawCenteredString(graphics, "\u70B9\u51FB\u8FD4\u56DE\u7EE7\u7EED\u6E38\u620F", 120, 160, 17, 0xffffff, 0xff0000);
	drawFooter(getString(0, 27), null);
	if (isJustPressed(0x20000)) {
	    resetGameState();
	    try {
		if (splashImage == null) {
		    splashImage = Image.createImage("/splsh.png");
		    // splashHeight is taken only on the first load; later passes reuse the cached image.
		    splashHeight = splashImage.getHeight();
		}
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	    setState(2);
	    routeByState();
	}
    }

    /**
     * Picks the music track from stage: 0 gives track 5, 1/2/5 give 1, 3 gives 2, 4/9 give 3, 6
     * gives 0, 7 gives 6, 8 gives 4, others 0.
     */
    public static final void routeByState() {
	if (stage == 0) {
	    playTrack(0, 5, -1);
	    return;
	}
	if (stage == 1 || stage == 2 || stage == 5) {
	    playTrack(0, 1, -1);
	    return;
	}
	if (stage == 3) {
	    playTrack(0, 2, -1);
	    return;
	}
	if (stage == 4 || stage == 9) {
	    playTrack(0, 3, -1);
	    return;
	}
	if (stage == 6) {
	    playTrack(0, 0, -1);
	    return;
	}
	if (stage == 7) {
	    playTrack(0, 6, -1);
	    return;
	}
	if (stage == 8) {
	    playTrack(0, 4, -1);
	    return;
	} else {
	    playTrack(0, 0, -1);
	    return;
	}
    }

    /**
     * Order matters: music and redirects are decided while state still holds the old screen, and
     * only at the end do frameCount and state shift.
     */
    public static final void setState(int newState) {
	if (newState == 12 || newState == 13) {
	    stopAllMusic();
	    startTrack(0, 9, 1, true);
	} else if (newState == 15) {
	    stopAllMusic();
	    startTrack(0, 8, 1, true);
	} else if ((newState == 8 || newState == 21) && state == 9) {
	    stopAllMusic();
	    routeByState();
	} else if (newState == 8 && frameCount == 17) {
	    newState = 17;
	}
	// For the help screen, string 38 gets its X.X.X marker replaced by a space and the
	// MIDlet-Version property, written back into the string table.
	if (newState == 6) {
	    String s1 = getString(0, 38);
	    String appProperty = cMidlet.instance.getAppProperty("MIDlet-Version");
	    int indexOf;
	    if ((indexOf = s1.indexOf("X.X.X")) != -1) {
		labelTable[0][38] = (new StringBuffer().append(s1.substring(0, indexOf)).append(" ").append(appProperty).append(s1.substring(indexOf + 5)).toString());
	    }
	}
	if (newState == 2) {
	    resetScreenFlags2();
	    currentScreen = 0;
	    menuCursor = 0;
	    // Coming from another menu screen keeps the menu track playing; from elsewhere it is
	    // restarted.
	    switch (state) {
	    case 2:
	    case 3:
	    case 4:
	    case 5:
	    case 6:
	    case 18:
	    case 19:
	    case 20:
	    case 30:
		break;

	    default:
		stopAllMusic();
		playTrack(0, 0, -1);
		break;
	    }
	}
	if (newState == 14 || newState == 31) {
	    // An audioOffset of 1 to 5 is saved as the track to resume when play continues.
	    if (audioOffset >= 1 && audioOffset <= 5) {
		audioLength = audioOffset;
	    }
	    stopAllMusic();
	}
	if (newState == 9) {
	    resetCounters2();
	    mapImage = null;
	    // The bit test is true only when stage is 9, which then preloads the level.
	    if ((1L << stage & 0x200L) != 0L) {
		Actor.bestScore = 0;
		prepareLevel();
		Actor.selectedSlot = 10;
	    }
	}
	gameOver2 = false;
	// Overlay and pause states set gameOver2, which every other transition clears.
	if (newState == 21 || newState == 13 || newState == 12 || newState == 17 || newState == 16 || newState == 28 || newState == 31 || newState == 15 || newState == 12 || newState == 13 || newState == 14 || newState == 40 || newState == 43) {
	    gameOver2 = true;
	}
	// Returning to play from the inventory restarts the saved track.
	if (newState == 8 && audioLength >= 0 && state == 14) {
	    playTrack(0, audioLength, -1);
	}
	frameCounter = 0;
	frameCount = state;
	state = newState;
	comboCount = 0;
	drawLevelIcon = 0;
	chargeLevel = 125;
	if (newState == 21) {
	    isMouseDown = true;
	    mouseDownX = 0;
	}
    }

    public final void showSelectionMenu() {
	fillScreen(0);
	drawSelectionList(currentScreen, 120, 50);
    }

    /**
     * The 0x40000 key starts a new game and goes to the credits screen (20); 0x20000 returns to
     * state 2.
     */
    public final void drawTitle() {
	graphics.setClip(0, 0, 240, 320);
	graphics.setColor(0);
	graphics.fillRect(0, 0, 240, 320);
	drawWrappedText(graphics, getString(0, 269), 120, 100, 17);
	drawFooter(getString(0, 23), getString(0, 22));
	if (isJustPressed(0x40000)) {
	    prepareNewGame();
	    endReached = false;
	    creditsY = 0;
	    isTitleShown = true;
	    resetGameState();
	    cameraLocked2 = false;
	    System.gc();
	    setState(20);
	    routeByState();
	    return;
	}
	if (isJustPressed(0x20000)) {
	    setState(2);
	}
    }

    /**
     * Map screen: scoreValue is the selected entry, cycling from 0 to livesCount, and exitActor
     * shows it at the door position.
     */
    public static final void drawMapScreen() {
	graphics.setClip(0, 0, 240, 320);
	drawFooter(getString(0, 27), getString(0, 62));
	exitActor.sprite.drawAnimationFrame(graphics, 8, frameCounter % 4, doorX - cameraX2, doorY - cameraY3, 0, 0, 0);
	// paused2 marks that the selection's intro animation was set; clearing it on a change restarts
	// the animation, and when it ends the loop animation 4 + scoreValue takes over.
	if (!paused2) {
	    exitActor.setAnimation(0 + scoreValue);
	    exitActor.posX = doorX;
	    exitActor.posY = doorY;
	    paused2 = true;
	}
	if (exitActor.isAnimationFinished()) {
	    exitActor.setAnimation(4 + scoreValue);
	    exitActor.posX = doorX;
	    exitActor.posY = doorY;
	}
	exitActor.draw(cameraX2, cameraY3);
	exitActor.advanceFrame();
	if (isShowingDialog) {
	    graphics.setColor(0);
	    graphics.fillRect(49, 114, 142, 92);
	    drawText(graphics, 0xffffff, getString(0, 59), 120, 160, 3);
	    cursor.sprite.drawFrame(graphics, 46, 120, 160, 0, 0, 0);
	    dialogTimer++;
	    // The message box stays up for 10 frames.
	    if (dialogTimer >= 10) {
		isShowingDialog = false;
		dialogTimer = 0;
	    }
	}
	// Selections 0 to 3 map to stageIndex 1 to 4; other selections leave stageIndex unchanged.
	if (isJustPressed(0x40000)) {
	    switch (scoreValue) {
	    case 0:
		Actor.stageIndex = 1;
		break;

	    case 1:
		Actor.stageIndex = 2;
		break;

	    case 2:
		Actor.stageIndex = 3;
		break;

	    case 3:
		Actor.stageIndex = 4;
		break;
	    }

	    isShowingDialog = true;
	    setState(8);
	    routeByState();
	    playStageSong();
	    return;
	}
	if (isJustPressed(0x1010)) {
	    if (scoreValue < livesCount) {
		scoreValue++;
	    } else {
		scoreValue = 0;
	    }

	    paused2 = false;
	    return;
	}
	if (isJustPressed(0x2040)) {
	    if (scoreValue > 0) {
		scoreValue--;
	    } else {
		scoreValue = livesCount;
	    }
	    paused2 = false;
	    return;
	}
	if (isJustPressed(0x20000)) {
	    // Two calls: the first returns to the earlier state, the second enters play with
	    // setState()'s side effects worked out from that state.
	    setState(frameCount);
	    setState(8);
	    routeByState();
	}
    }

    /**
     * Story screen: phase advances only at the listed values, each also setting cursorColumn, and
     * both keys leave the screen.
     */
    public final void drawStoryScreen() {
	gameOver2 = true;
	graphics.setClip(0, 0, 240, 320);
	graphics.setColor(0);
	graphics.fillRect(49, 114, 142, 92);
	cursor.sprite.drawFrame(graphics, 46, 120, 160, 0, 0, 0);
	drawFooter(getString(0, 23), getString(0, 22));
	drawText(graphics, 0xffffff, getString(0, 61), 120, 160, 3);
	if (isJustPressed(0x40000)) {
	    // Guard keeps phase below the last STORY_STEPS index.
	    if (phase < Updatable.STORY_STEPS.length - 1) {
		switch (phase) {
		case 3: 
		case 6: 
		case 9: 
		case 12:
		    phase++;
		    cursorColumn = 1;
		    break;

		case 35: 
		case 38: 
		case 41: 
		case 44: 
		case 47:
		    phase++;
		    cursorColumn = 2;
		    break;

		case 18: 
		case 21: 
		case 24: 
		case 27: 
		case 30:
		    phase++;
		    cursorColumn = 3;
		    break;

		case 52: 
		case 55: 
		case 58: 
		case 61: 
		case 64:
		    phase++;
		    cursorColumn = 4;
		    break;

		case 69:
		    phase++;
		    cursorColumn = 5;
		    break;
		}
	    }
	    setState(58);
	    return;
	}
	if (isJustPressed(0x20000)) {
	    setState(8);
	}
    }

    /**
     * Main loop on its own thread until state 11, then destroys the MIDlet.
     */
    public final void run() {
	setFullScreenMode(true);

	while (state != 11) {
	    lastTickTime = System.currentTimeMillis();
	    if (!isGameOver) {
		if (audioFlags > 0) {
		    // Counts audioFlags down once per pass; from 3 the track plays on the third pass,
		    // after which audioFlags goes negative and stops the check.
		    while (--audioFlags == 0) {
			playTrack(0, audioLength, -1);
		    }
		}
		frameDone = false;
		repaint();
		serviceRepaints();
		while (!frameDone) {
		    try {
			Thread.sleep(10L);
		    } catch (Exception ex) {
			ex.printStackTrace();
		    }
		}
	    }
	    // Yields until at least 83 ms have passed since the tick started.
	    for (frameDuration = System.currentTimeMillis() - lastTickTime; frameDuration > 0L && frameDuration < 83L; frameDuration = System.currentTimeMillis() - lastTickTime) {
		Thread.yield();
	    }
	    // Play time in ms is added to counters[2] and taken from dropX only in state 8 outside
	    // transitions.
	    if (state == 8 && !isTransitioning() && System.currentTimeMillis() > lastTickTime) {
		counters[2] = (int) (counters[2] + (System.currentTimeMillis() - lastTickTime));
		if (dropX > 0) {
		    dropX = (int) (dropX - (System.currentTimeMillis() - lastTickTime));
		}
	    }
	}

	cMidlet.instance.destroyApp(true);
    }

    public final void resume() {
	if (isGameOver) {
	    isGameOver = false;
	    setFullScreenMode(true);
	}
    }

    public final void pause() {
	isGameOver = true;
    }

    private static void drawHelpScreen() {
	graphics.setClip(0, 0, 240, 320);
	fillScreen(0);
	drawText(graphics, 0xffffff, getString(0, 7), 120, 30, 17);
	drawFooter(getString(0, 27), "");
	// Twelve help lines from strings 574 to 585, 20 px apart starting at y 60.
	for (int line = 0; line < 12; line++) {
	    drawText(graphics, 0xffffff, getString(0, 574 + line), 120, 60 + 20 * line, 17);
	}
	if (isJustPressed(0x20000)) {
	    setState(frameCount);
	    menuCursor = 0;
	}
    }

    /**
     * Clears the camera state, then snaps the camera at once because modeGame is in the flags.
     */
    private static void resetCamera() {
	cameraX2 = 0;
	cameraY3 = 5;
	defensePower = 0;
	attackPower = 0;
	cursorX2 = 0;
	busy = false;
	touchEndX = 0;
	coinCount = 0;
	updateCamera(modeGame);
    }

    // Moves the camera toward the followed actor and clamps it to the map and zone bounds.
    public static final void updateCamera(int flags) {
	if ((flags & modeGame) != 0) {
	    activeHead.updateBounds();
	    currentBox = activeHead;
	    Actor.focusTarget = null;
	    activeActor = null;
	    goldAmount = 0;
	    cursorY2 = 0;
	}
	if (!busy) {
	    int lockX = 0;
	    int lockY = 0;
	    int forced = 0;
	    // Zone modes: 0 locks both axes at the anchor offset; 2 locks each axis whose anchor
	    // offset is at least 1, moving it only when the offset is over 1.
	    if (activeActor != null && activeActor.anchor != null) {
		switch (activeActor.cameraMode) {
		case 0:
		    attackPower = currentBox.posX - (activeActor.anchor[2] - activeActor.posX);
		    defensePower = currentBox.posY - (activeActor.anchor[3] - activeActor.posY);
		    forced = 1;
		    lockY = 1;
		    lockX = 1;
		    break;

		case 2: {
		    int offsetX = activeActor.anchor[2] - activeActor.posX;
		    int offsetY = activeActor.anchor[3] - activeActor.posY;
		    if (offsetX == 1) {
			lockX = 1;
		    } else if (offsetX > 1) {
			attackPower = currentBox.posX - offsetX;
			lockX = 1;
		    }
		    if (offsetY == 1) {
			lockY = 1;
			break;
		    }
		    if (offsetY > 1) {
			defensePower = currentBox.posY - offsetY;
			lockY = 1;
		    }
		    break;
		}

		default:
		    break;
		}
	    }
	    // cursorY2 and goldAmount are one-shot X and Y targets, used once and then cleared.
	    if (cursorY2 != 0) {
		attackPower = cursorY2;
		cursorY2 = 0;
	    } else if (lockX == 0) {
		if (Actor.focusTarget != null && (Math.abs(Actor.focusTarget.posX - currentBox.posX) < 120 || Actor.focusTarget == Actor.primaryTarget && Math.abs(Actor.focusTarget.posX - currentBox.posX) < 240)) {
		    // Centres between the actor and a nearby focus target, e.g. actor at 300 and target at
		    // 400 give 230.
		    attackPower = (Actor.focusTarget.posX + currentBox.posX) / 2 - 120;
		} else {
		    // Leads in the facing direction: facing right at x 500 gives 440, leaving the actor 60
		    // px from the left edge.
		    attackPower = currentBox.facingLeft ? currentBox.posX - 180 : currentBox.posX - 60;
		}
	    }
	    if (goldAmount != 0) {
		defensePower = goldAmount;
		goldAmount = 0;
	    } else if (lockY == 0) {
		if (currentBox.alignBottom) {
		    defensePower = currentBox.posY - 247;
		} else if (currentBox.alignTop) {
		    defensePower = currentBox.posY - 82;
		}
		// Keeps the actor's bounds at least 40 px inside the 330 px tall view.
		if (currentBox.bounds[1] < defensePower + 40) {
		    defensePower = currentBox.bounds[1] - 40;
		} else if (currentBox.bounds[3] > defensePower + 330 - 40) {
		    defensePower = currentBox.bounds[3] + 40 - 330;
		}
	    }
	    // Mode 1 zones clamp the target to their bounds in pixels.
	    if (activeActor != null && activeActor.cameraBounds != null && activeActor.cameraMode == 1) {
		int left = activeActor.cameraBounds[0];
		int top = activeActor.cameraBounds[1];
		int right = activeActor.cameraBounds[2];
		int bottom = activeActor.cameraBounds[3];
		if (attackPower < left) {
		    attackPower = left;
		} else if (attackPower + 240 > right) {
		    attackPower = right - 240;
		}
		if (defensePower < top) {
		    defensePower = top;
		} else if (defensePower + 330 > bottom) {
		    defensePower = bottom - 330;
		}
	    }
	    if (cameraLocked && creditsSpeed != currentBox.trackX && currentBox.trackX < cameraX2 && currentBox.trackX > cameraX2 + 240) {
		cameraLocked = false;
	    }
	    // A locked camera scrolls at full speed (28); an actor that did not move resets the speed
	    // to 14.
	    if (cameraLocked) {
		coinCount = 28;
	    } else if (creditsSpeed != currentBox.trackX) {
		if (coinCount < 28) {
		    coinCount++;
		}
	    } else {
		coinCount = 14;
	    }
	    creditsSpeed = currentBox.trackX;
	    if ((flags & modeGame) != 0) {
		cameraX2 = attackPower;
		cameraY3 = defensePower;
		cursorX2 = 0;
		maxY = 0;
		bonusX = 0;
		bonusY = 0;
		itemCount = 0;
	    } else {
		// A still actor with no focus, zone or lock holds the camera in place.
		if (currentBox.velocityX == 0 && (flags & FLAG_FOUR) == 0 && Actor.focusTarget == null && forced == 0 && !cameraLocked) {
		    cursorX2 = 0;
		} else {
		    cursorX2 = scrollStep(attackPower - cameraX2, coinCount);
		}
		cameraX2 += cursorX2;
		// Incremental updates keep Y at 5; only the snap path uses defensePower.
		cameraY3 = 5;
	    }
	}
	if (Actor.lockView && Actor.centerView) {
	    cameraX2 = currentBox.posX - 120;
	    cameraY3 = currentBox.posY - 165;
	}
	// Map edges first, then the optional extra limits, which win whenever they are above zero.
	if (cameraX2 < 0) {
	    cameraX2 = 0;
	} else if (cameraX2 > mapWidth - 240) {
	    cameraX2 = mapWidth - 240;
	}
	if (cameraY3 < 0) {
	    cameraY3 = 0;
	} else if (cameraY3 > mapHeight - 330) {
	    cameraY3 = mapHeight - 330;
	}
	if (itemCount > 0 && cameraX2 < itemCount) {
	    cameraX2 = itemCount;
	} else if (bonusX > 0 && cameraX2 > bonusX - 240) {
	    cameraX2 = bonusX - 240;
	}
	if (bonusY > 0 && cameraY3 < bonusY) {
	    cameraY3 = bonusY;
	} else if (maxY > 0 && cameraY3 > maxY - 330) {
	    cameraY3 = maxY - 330;
	}
	// Screen shake: alternates direction on each frame while the amount runs down.
	if (pendingCount > 0) {
	    // Amount 4 gives offsets +4, -3, +2, -1 over four frames.
	    int offset = pendingCount;
	    if ((pendingCount & 1) != 0) {
		offset = -offset;
	    }
	    if (isDirty) {
		cameraY3 += offset;
	    } else {
		cameraY3 += offset;
	    }
	    pendingCount--;
	}
	colorBuffer[0] = cameraX2;
	colorBuffer[1] = cameraY3;
	colorBuffer[2] = cameraX2 + 240;
	colorBuffer[3] = cameraY3 + 330;
    }

    // Half of the distance, limited to the given speed in either direction.
    static final int scrollStep(int delta, int maxStep) {
	int step;
	if ((step = delta / 2) > maxStep) {
	    step = maxStep;
	} else if (step < -maxStep) {
	    step = -maxStep;
	}
	return step;
    }

    /**
     * Records the zone; for mode 1 it converts the pixel bounds to 20 px columns, e.g. left 400 to
     * column 20, and walls it in when both sides are non-zero.
     */
    public static final void enterCameraZone(Actor zone) {
	activeActor = zone;
	if (activeActor.cameraMode == 1) {
	    int left = activeActor.cameraBounds[0] / 20;
	    int top = activeActor.cameraBounds[1] / 20;
	    int right = activeActor.cameraBounds[2] / 20;
	    int bottom = activeActor.cameraBounds[3] / 20;
	    if (left != 0 && right != 0) {
		// Walls the zone off with solid tiles on both sides.
		for (int row = top; row < bottom; row++) {
		    overrideTile(left, row, 20);
		    overrideTile(left - 1, row, 20);
		    overrideTile(right, row, 20);
		    overrideTile(right + 1, row, 20);
		}
	    }
	}
    }

    /**
     * Only mode 1 zones wrote tiles, so only they restore; the whole undo stack is reverted.
     */
    public static final void leaveCameraZone() {
	if (activeActor.cameraMode == 1) {
	    restoreTiles();
	}
	activeActor = null;
    }

    // Saves the old tile and its index on the undo stack before overwriting it.
    static final void overrideTile(int column, int row, int value) {
	int index;
	if ((index = column + row * fadeCounter) >= messageBytesE.length) {
	    return;
	}
	messageQueue[++currentLevel] = messageBytesE[index];
	messageQueue[++currentLevel] = index;
	messageBytesE[index] = (byte) value;
    }

    // Undoes every tile override in reverse order.
    static final void restoreTiles() {
	// Pops index then old value, the reverse of push order, and stops once currentLevel returns to
	// -1.
	while (currentLevel > 0) {
	    int index = messageQueue[currentLevel--];
	    messageBytesE[index] = (byte) messageQueue[currentLevel--];
	}
    }

    /**
     * The sign selects isDirty and the magnitude becomes the frame count.
     */
    static final void shake(int amount) {
	if (amount > 0) {
	    pendingCount = amount;
	    isDirty = true;
	    return;
	}
	pendingCount = -amount;
	isDirty = false;
    }

    private static void drawFooter(String right, String left) {
	graphics.setFont(Font.getFont(0, 0, 8));
	drawSoftKeys(right, left);
    }

    /**
     * Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, putting labels in the bottom corners;
     * nothing is drawn for a null label.
     */
    private static void drawFooterColored(String right, String left, int color) {
	if (left != null && left != "") {
	    drawText(graphics, color, left, 1, 319, 36);
	}
	if (right != null && right != "") {
	    drawText(graphics, color, right, 239, 319, 40);
	}
    }

    private static void drawSoftKeys(String right, String left) {
	if (left != null && left != "") {
	    drawCenteredString(graphics, left, 1, 319, 36, 0xffff00, 0xff0000);
	}
	if (right != null && right != "") {
	    drawCenteredString(graphics, right, 239, 319, 40, 0xffff00, 0xff0000);
	}
    }

    private static void drawMessageScreen(int textId) {
	graphics.setColor(0);
	graphics.fillRect(0, 0, 240, 320);
	String text;
	// mouseX serves as a per-character width and mouseY as a line height; mouseX 10 and a
	// 50-character text give 50/23+2 = 4 lines, so with mouseY 20 the text starts at y 120.
	int lines = (text = getString(0, textId)).length() / (230 / mouseX) + 2;
	int top = 160 - mouseY * (lines >> 1);
	drawTextBox(graphics, 0xffffff, text, 120, top, 17, 230, 30);
	graphics.setColor(0);
	// Blacks out both corners before the soft-key labels are drawn over the text.
	graphics.fillRect(0, 292, 55, 28);
	graphics.fillRect(185, 292, 55, 28);
	drawFooter(getString(0, 23), getString(0, 22));
    }

}
