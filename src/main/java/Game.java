/*
 * Declares the game's display class and the shared state its code works on. It is a final MIDP
 * Canvas that also implements Runnable and Updatable, so one object can be shown on screen, run as
 * a thread's body and be passed wherever an Updatable is expected. Every field is static, so all
 * instances and all code in the package read and write one copy. Because the class itself is
 * package-private, even its public fields are reachable only from the same package. Fields without
 * an initializer start as 0, false or null until some code assigns them.
 */
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Being final, no subclass can override the Canvas callbacks this class supplies, and implementing
 * Runnable obliges it to provide a run() method.
 */
final class Game extends Canvas implements Runnable, Updatable {
	/**
	 * The three scene fields are private and hold null until assigned, so any drawing through them
	 * needs them set first.
	 */
	private static Animation mainScene;
	private static Animation menuScene;
	private static Animation gameScene;
	/**
	 * The sprites array is null until allocated, and its length is fixed only at that point;
	 * indexes must stay below it.
	 */
	public static Animation[] sprites;
	private static Image mapImage;
	private static Random random;
	/**
	 * A Graphics object draws only onto the surface it was obtained from, so these fields keep
	 * drawing directed at whichever image or screen they were last taken from.
	 */
	private static Graphics graphics;
	private static Graphics savedBuffer;
	public static boolean frameDone;
	/**
	 * These explicit 0 and false values match Java's defaults, so dropping them would not change
	 * the starting state. They apply once when the class initializes, so a new game must reset
	 * them itself.
	 */
	public static int phase = 0;
	public static int keyHeldCount = 0;
	public static boolean paused = false;
	public static int state;
	public static int frameCount;
	public static boolean paused2 = false;
	public static int scoreValue = 0;
	public static int livesCount = 0;
	public static int cameraX = 0;
	public static int cameraY2 = 0;
	public static int offsetX = 0;
	public static int bonusPoints = 0;
	public static int frameCounter;
	/**
	 * Kept as a long; a millisecond count stored in an int would wrap past 2147483647.
	 */
	public static long lastTickTime;
	public static long frameDuration;
	public static boolean isGameOver;
	public static int cameraX2;
	public static int cameraY3;
	public static int attackPower;
	public static int defensePower;
	public static int cursorX2;
	public static int cursorY2;
	public static int goldAmount;
	public static int itemCount;
	public static int bonusX;
	public static int bonusY;
	public static int maxY;
	public static int coinCount;
	public static int creditsSpeed;
	public static boolean busy;
	/**
	 * Allocated at class initialization with four zeroed entries, so it is never null, unlike most
	 * array fields here.
	 */
	public static int[] colorBuffer = new int[4];
	/**
	 * Despite the constant-style names, these three are not final and can be reassigned. As given,
	 * 1, 2 and 4 each set a different single bit, so OR-ing them never overlaps.
	 */
	public static int FLAG_ONE = 1;
	public static int modeGame = 2;
	public static int FLAG_FOUR = 4;
	public static boolean cameraLocked = false;
	public static Actor currentBox;
	public static Actor activeActor;
	/**
	 * Fixed at 500 entries. Any index from 500 upward throws ArrayIndexOutOfBoundsException, and
	 * the array never grows.
	 */
	static int[] messageQueue = new int[500];
	/**
	 * Starts at -1 rather than the default 0, so it differs from every valid array index until a
	 * level value is stored.
	 */
	static int currentLevel = -1;
	static int pendingCount;
	static boolean isDirty;
	private static boolean inputArmed;
	private static Image imageLayerA;
	private static Image imageLayerB;
	private static Image imageLayerC;
	private static Image splashImage;
	static Image tileSheet;
	static int[] spriteBuffer;
	static int tileCount;
	static int fadeState;
	public static Graphics mainGraphics;
	public static Animation activeSprite;
	public static int cursorX;
	public static int cursorY;
	/**
	 * Allocated once with 7680 zeroed ints at class initialization. Its length does not change
	 * when other sizes do.
	 */
	static int[] backBuffer = new int[7680];
	static Image overlayImage;
	static int backgroundOffset;
	/**
	 * These flags and fade counters are explicitly false or 0, the same as their defaults.
	 */
	static boolean debugOn = false;
	static boolean isVibrating = false;
	static boolean fogActive = false;
	static int fadeLevel = 0;
	static int fadeTarget = 0;
	static int fadeCount = 0;
	static int fadeMode = 0;
	private static Actor hudActor;
	public static Actor focusActor;
	public static Actor cursor;
	public static Actor itemActorA;
	public static Actor itemActorB;
	public static Actor highlight;
	public static Actor itemActorD;
	public static Actor itemActorE;
	public static Actor menuActor;
	public static Actor dialogBoxA;
	public static Actor dialogBoxB;
	public static Actor dialogBoxC;
	public static Actor menuPanel;
	public static Actor dialogBoxE;
	public static Actor dialogBoxF;
	public static Actor effectSprite;
	public static Actor bonusActor;
	public static Actor bonusActorB;
	public static Actor bonusActorC;
	public static Actor exitActor;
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
	/**
	 * A blank static final. It must be assigned exactly once during class initialization, after
	 * which no code can replace the array. Its elements can still be changed by any code that
	 * reaches this public field.
	 */
	public static final int[] levelScores;
	public static int lastX;
	public static int lastScore;
	public static int bonusCounter;
	public static int[] itemCounts;
	public static int[] itemTimers;
	public static int[] itemLevels;
	/**
	 * Like levelScores, final fixes only the reference, not the contents of the array.
	 */
	public static final int[] comboBonuses;
	public static int[] bestScores;
	public static int[] animTable;
	public static int[] hitTable;
	public static int[] bonusCharges;
	public static int groupIndex;
	public static int[] enemySlots;
	static boolean cameraLocked2;
	static int busyCount;
	public static int lastKey;
	public static String pendingText;
	public static int difficulty;
	public static boolean isNetworked;
	public static int bonusCount;
	public static int brightness;
	public static int chargeLevel;
	public static int comboCount;
	public static int drawLevelIcon;
	public static Actor activeBlock;
	public static int bonusCount2;
	public static int cameraY;
	public static int cameraZ;
	public static boolean isCameraLocked;
	public static int hintCount;
	public static boolean gameOver;
	public static int[][] gridCells;
	static boolean[] cellLocked;
	static int cellCount;
	/**
	 * Private and final, so only this class can read it and the reference can never change after
	 * initialization.
	 */
	private static final int[] constantTable;
	private static int menuMode;
	private static int menuColumn;
	private static int menuRow;
	private static int pendingKey;
	public static int comboCount2;
	public static int lives;
	public static int coinCount2;
	public static int exitY;
	public static int bossHp;
	public static int bossHpMax;
	public static int boundsRight;
	public static int boundsBottom;
	public static int bestScore;
	static boolean isPaused2;
	private static int bufferSize;
	private static int[] curveTable;
	private static int bufferPos;
	static boolean bufferReady;
	static boolean isPressed;
	static boolean isBusy;
	static boolean isFiring;
	static boolean isJumping;
	static boolean extraFlag;
	static boolean specialFlag;
	static boolean godMode;
	static boolean isSearching;
	static int[] cooldowns;
	static int digitCount;
	static boolean digitsDirty;
	static int[] digitBuffer;
	/**
	 * Each two-dimensional array here is an array of row arrays. Rows can differ in length or be
	 * null unless they are allocated together, so code must check each row's own length.
	 */
	static int[][] levelTableA;
	static int[][] levelTableB;
	static int[][] costGrid;
	static int[][] levelTableD;
	public static int[][] heightMap;
	public static int[][] levelGrid;
	public static int selectedCell;
	public static boolean isLooping;
	public static boolean confirming;
	public static boolean confirmPending;
	public static int menuIndex;
	public static int menuSelected;
	public static int subMenuIndex;
	public static int listCount;
	public static boolean isFullscreen;
	public static int[] lineStarts;
	public static int[] lineEnds;
	public static int[] columnSizes;
	public static int pickupCount;
	public static int pickupTimer;
	public static int pickupLevel;
	static int cursorIndex;
	static int cursorRow;
	static int cursorColumn;
	static boolean flagOk;
	static int extraLifeTimer;
	static boolean hasKey;
	static int levelNumber;
	public static int coins;
	/**
	 * A final table set once during class initialization and visible to the whole package.
	 */
	static final int[] keyMap;
	static int[] idleTable;
	public static int stage;
	public static int menuCount;
	public static int touchEndX;
	public static int chapterIndex;
	public static int dragDeltaX;
	public static int doorX;
	public static int doorY;
	public static boolean gameOver2;
	public static int gestureTime;
	public static int collectedKeys;
	/**
	 * Five short arrays are declared as a set, and the same pattern repeats for the bomb, player
	 * and effect groups below. Nothing in the declarations ties their lengths together, so code
	 * that walks one group with a single index must allocate all five to at least that length.
	 * Each entry holds -32768 to 32767.
	 */
	public static short[] enemyAnimFrames;
	public static short[] enemyAnimTimes;
	public static short[] enemyAnimFlips;
	public static short[] enemyAnimOffsets;
	public static short[] enemyAnimSteps;
	public static int flameCount;
	public static short[] bombAnimFrames;
	public static short[] bombAnimTimes;
	public static short[] bombAnimFlips;
	public static short[] bombAnimOffsets;
	public static short[] bombAnimSteps;
	public static int hitCount;
	public static short[] playerAnimFrames;
	public static short[] playerAnimTimes;
	public static short[] playerAnimFlips;
	public static short[] playerAnimOffsets;
	public static short[] playerAnimSteps;
	public static int fishCount;
	public static short[] effectFrames;
	public static short[] effectTimes;
	public static short[] effectFlips;
	public static short[] effectOffsets;
	public static short[] effectSteps;
	public static int lastAction;
	public static short[] effectShortsA;
	public static short[] effectShortsB;
	public static short[] effectShortsC;
	public static short[] effectShortsD;
	public static short[] effectShortsE;
	public static int bgSrcX;
	public static int bgSrcY;
	public static int bgFrame;
	public static int effectTimer;
	public static boolean isEffectActive;
	public static boolean isShowingText;
	public static boolean isShowingDialog;
	public static int dialogTimer;
	private static boolean canSelect;
	private static int menuItemCount;
	public static int[] counters;
	private static Actor currentPanel;
	static boolean isOverlayOpen;
	static int overlayIndex;
	static boolean isOverlayLocked;
	static Actor handlerA;
	static Actor handlerB;
	static Actor coinActor;
	static Actor handlerD;
	static Actor creditsPanel;
	private static int[] paletteCache;
	static int creditsY;
	static int rowY;
	static boolean endReached;
	static int musicVolume;
	static boolean bossActive;
	static int bossCount;
	static boolean bossDead;
	public static boolean flagA;
	public static boolean flagB;
	public static boolean flagC;
	public static boolean flagD;
	public static boolean flagE;
	public static int hintCount2;
	private static int currentScreen;
	public static int menuCursor;
	public static int restartCount;
	public static int checkpointIndex;
	private static int[][] actionTable;
	public static int eventCount;
	public static boolean isEventFired;
	public static int eventTimer;
	public static int eventStage;
	public static int eventValue;
	public static int splashHeight;
	public static boolean introDone;
	public static int introDx;
	public static int introDy;
	public static int doorState;
	public static int doorTimer;
	public static int exitState;
	public static int exitTimer;
	public static int moveStep;
	private static int[] itemIds;
	private static int[] itemCounts2;
	private static int[] itemPrices;
	private static int itemSlot;
	static int fadeSlide;
	static int loadSlot;
	static boolean isSaveDirty;
	public static int fadeLevel2;
	public static int scoreHigh;
	public static Actor bossActor;
	public static int bestTime;
	public static int bestLevel;
	public static long lastTickMillis;
	public static int killCount;
	public static int deathCount;
	/**
	 * Each bonus group pairs a long start time with a saved int and two flags. In the third group
	 * the flags are named aboutShown and aboutPending instead.
	 */
	public static long bonus1StartMillis;
	public static int bonus1SavedValue;
	public static boolean bonus1Active;
	public static boolean bonus1Pending;
	public static long bonus2StartMillis;
	public static int bonus2SavedValue;
	public static boolean bonus2Active;
	public static boolean bonus2Pending;
	public static long bonus3StartMillis;
	public static int bonus3SavedValue;
	public static boolean aboutShown;
	public static boolean aboutPending;
	public static long bonus4StartMillis;
	public static int bonus4SavedValue;
	public static boolean bonus4Active;
	public static boolean bonus4Pending;
	public static int effectTimer2;
	static boolean fadeActive;
	static int fadeLevel3;
	public static int[] effectValues;
	static int endFrame;
	static int mapIndex;
	static int screenHeight;
	/**
	 * Java bytes are signed, so a stored value above 127 reads back negative unless it is masked
	 * with 0xFF before use as an unsigned number.
	 */
	static byte[] rawBytesA;
	static byte[] rawBytesB;
	static int[][] blendedTiles;
	private static Image creditsImage;
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static int[][] cachedTiles;
	private static Image backBuffer2;
	static int[] rawIntsA;
	static int[] maskRow;
	static int[] outRow;
	public static Actor activeHead;
	/**
	 * Helper actors that may strike an enemy besides activeHead; helperIndex picks the current one
	 * and an empty slot is null.
	 */
	public static Actor[] helpers = new Actor[1];
	public static int helperIndex;
	// Enemies defeated while a combo hit is still pending (deathCount above 0).
	public static int comboHits;
	// Owned count per item state; the key items from state 27 on drop only while none is owned.
	public static int[] activeCounts = new int[28];
	// The player update reacts once eventCounter reaches eventTarget; -1 means no target.
	public static int eventTarget = -1;
	public static int eventCounter;
	// While above zero the player is held to attribute 1 and idles in animation 2.
	public static int slowTimer;
	// Which of the trail animations 12, 13 and 14 the next queued attack plays.
	public static int comboStep;
	// Offset of the three state-36 banners, moved 12 left per update and reset when it ends.
	public static int shakeOffset;
	// Set by interact; a trigger with alpha 1 consumes it.
	public static boolean actionRequested;
	// 1 makes chooseAction restart the idle animation.
	public static int idleMode;
	// Difficulty 0..2, the index into Actor.speedTable, Actor.bonusTable and ATTACK_CHANCE;
	// difficulty itself is the prompt countdown.
	public static int difficultyLevel;
	public static Actor activeTail;
	public static int buttonCount;
	/**
	 * Arrays and int counts are declared side by side. Wherever a count bounds a loop over its
	 * array, it must not exceed that array's length or indexing throws.
	 */
	public static Actor[] activeActors;
	public static int activeCount;
	public static Actor[] drawOrder;
	public static int drawCount;
	public static int[] freeSlots;
	public static int freeCount;
	public static int listSelected;
	public static Actor[] effectPool;
	public static int extraCount;
	public static byte[] actorBuffer;
	public static byte[] dataBytes;
	private static byte[] levelData;
	private static String[] levelNames;
	static int[] fontWidths;
	private static Image backdropImage;
	public static int deathTime;
	public static int effectTime;
	public static int animLength;
	private static boolean isTitleShown;
	private static int fadeCounter;
	private static int fadeStep;
	public static int mapWidth;
	private static int mapHeight;
	/**
	 * Byte arrays that are null until loaded. Their entries obey the same signed range of -128 to
	 * 127.
	 */
	private static byte[] bottomIndex;
	private static byte[] bottomFlags;
	private static byte[] animData;
	private static byte[] messageBytesD;
	private static byte[] messageBytesE;
	private static byte[] messageBytesF;
	private static byte[] messageBytesG;
	private static int messageOffset;
	private static int messageLength;
	/**
	 * A final array of names assigned during class initialization. Code that looks a key up by
	 * index must stay within its length.
	 */
	private static final String[] keyNames;
	static int[] keyCodes;
	private static String[][] labelTable;
	private static String labelText;
	/**
	 * An InputStream is read forward only. Bytes already consumed cannot be read again unless the
	 * stream supports mark and reset, so offsets tracked here must follow the read position.
	 */
	private static InputStream resourceStream;
	private static int resourceOffset;
	/**
	 * Declared as shorts, so these counts top out at 32767. Larger values would wrap negative when
	 * stored.
	 */
	private static short indexSize;
	private static int[] chunkOffsets;
	private static short chunkCount;
	private static short[] chunkStarts;
	private static int currentChunk;
	private static byte[] resourceBytes;
	/**
	 * A three-level byte array in which every level can be ragged or null, so each inner array's
	 * length must be checked separately.
	 */
	public static byte[][][] mapLayers;
	public static short[] mapShortsA;
	public static short[] mapShortsB;
	public static int[][] mapGrid;
	// Set by the trigger actors (Actor.checkTrigger and the zone, boss and mission code).
	public static Actor companion;
	public static int pauseTimer;
	public static boolean stageCleared;
	public static int monsterKillCount;
	public static int wolfKillCount;
	public static boolean missionChanged;
	public static int[] stockCounts = new int[4];
	public static int[] stockLimits = new int[4];
	public static int collected;
	public static int[] worldCleared = new int[6];
	public static boolean levelExit;
	public static boolean arrowShown;
	public static int expectedStep;
	public static boolean stepAdvanced;
	public static boolean dialogRepeat;
	public static int dialogSource = -1;
	public static Actor lockTarget;
	/** Fade step of the map-travel fade; fadeStep is the map height. */
	public static int fadeStep2;
	public static int bossProgress;
	public static boolean introActive;
	public static int scoreTotal;
	public static int pointTotal;
	public static boolean isMapLoaded;
	public static boolean isMapDirty;
	/**
	 * All of these grid values are blank static finals. Each must be set exactly once during class
	 * initialization and cannot change afterward.
	 */
	static final int[] gameStates;
	static final int gridWidth;
	static final int gridHeight;
	static final int gridCellSize;
	static final int gridRowSize;
	static final int gridColumnSize;
	static final int gridStride;
	static final int gridDepth;
	static final int MAX_STAGE;
	static final int gridTileHeight;
	static final int gridMarginX;
	static final int gridMarginY;
	static final int gridPaddingX;
	static final int gridPaddingY;
	static final int gridBorderSize;
	static final int gridGapSize;
	static byte[] saveBuffer;
	static int gridOffsetX;
	static int gridOffsetY;
	static int gridCursorX;
	static int gridCursorY;
	static int gridSelectX;
	static int gridSelectY;
	static int gridHoverX;
	static int gridHoverY;
	static int comboIndex;
	/**
	 * A final table assigned once at class initialization. Its entries stay mutable within the
	 * package.
	 */
	static final int[] comboKeys;
	public static Image bannerImage;
	public static Image buttonImage;
	public static Image frameImage;
	static Image cursorImage;
	/**
	 * The rain arrays are separate allocations. The two speed arrays are bytes, so each speed is
	 * limited to -128 through 127 per entry.
	 */
	static int[] rainType;
	static int[] rainX;
	static int[] rainY;
	static byte[] rainSpeedX;
	static byte[] rainSpeedY;
	static int rainCount;
	static boolean isSpriteVisible;
	public static Image heroImage;
	public static Image enemyImage;
	public static Image itemImage;
	public static Image effectImage;
	static int effectIndexValue;
	/**
	 * The effect and debris arrays are each null until allocated. Any loop that indexes several of
	 * them together needs all of them allocated to at least the loop's bound.
	 */
	static int[] effectX;
	static int[] effectY;
	static int[] effectFrame;
	static int[] effectDuration;
	static int[] effectSpeed;
	static int[] debrisX;
	static int[] debrisY;
	static int[] debrisSpeed;
	static int[] debrisTimer;
	public static Image logoBannerImage;
	static int deathDelay;
	/**
	 * The menu layout arrays are independent allocations. Pairing an index across them only works
	 * while they share at least that length.
	 */
	static int[] menuX;
	static int[] menuY;
	static int[] menuWidth;
	static int[] menuHeight;
	static int[] menuSpacing;
	static int[] menuFrame;
	static int[] menuTextX;
	static int[] menuTextY;
	static int[] menuIcons;
	public static Image fog0Image;
	public static Image fog1Image;
	public static Image fog2Image;
	static boolean flashing;
	public static Image fogDrawImage;
	static int fogCount;
	/**
	 * The fog arrays follow the same rule: one index used across them requires every one of them
	 * to be long enough.
	 */
	static int[] fogX;
	static int[] fogY;
	static int[] fogLive;
	static int[] fogSpeed;
	static int[] fogPhase;
	static int[] fogBaseX;
	static int[] fogBaseY;
	static int[] fogKind;
	private static int[] audioIds;
	/**
	 * A Player keeps device audio resources until it is closed. Replacing the reference in one of
	 * these fields without closing the old Player leaves that Player holding its resources.
	 */
	public static Player musicPlayer;
	public static Player musicPlayerB;
	public static boolean audioReady;
	private static int audioOffset;
	private static int audioLength;
	private static int audioFlags;
	/**
	 * An array of streams, each starting as null once the array is allocated. Every slot must be
	 * opened before it is read.
	 */
	private static InputStream[] audioStreams;
	public static int audioIndex;
	public static int audioCount;
	public static int audioVolume;
	public static String[] audioNames;
	public static int[] audioIds2;
	public static int audioPriority2;
	private static int[] audioBuffer;
	public static boolean isAudioPlaying;
	public static boolean isAudioLooping;
	public static int menuCursor2;
	public static int playerY;
	public static int playerSpeedX;
	public static int playerSpeedY;
	public static int playerFrame;
	public static int playerState;
	public static int playerHealth;
	public static int playerMaxHealth;
	/**
	 * Grids made of separate row arrays, so rows may differ in length unless allocated together.
	 */
	public static int[][] playerPathGrid;
	public static int[][] playerCollisionGrid;
	public static boolean gameOver3;
	public static int menuResult;
	public static int playerXp;
	public static int dragX;
	public static int dragY;
	public static int dropX;
	public static int dropY;
	public static int playerLuck;
	public static String playerTitle;
	public static int playerRank;
	/**
	 * A table of short arrays whose rows can each have their own length or be null.
	 */
	private static short[][] animTables;
	/**
	 * Holds null until images are loaded. Indexing it before allocation throws
	 * NullPointerException.
	 */
	static Image[] digitImages;
	static Font labelFont;
	/**
	 * Plain int coordinates shared by any code in the package, with no synchronization around
	 * reads and writes.
	 */
	public static int mouseX;
	public static int mouseY;
	static int mouseDownX;
	static int mouseDownY;
	static boolean isMouseDown;
	public static int menuOffset;
	public static int itemIndex;
	public static int itemOffset;
	public static int timerValue;


    /*
     * Runs a J2ME game on one Canvas. run() loops on its own thread, asks for a repaint and waits
     * until paint() reports the frame done. It then pads each frame to 83 ms. paint() sends the frame
     * to a screen routine chosen by the static state. setState() makes every screen change, starting
     * music, remembering the previous state in frameCount and resetting per-screen counters.
     * updateCamera() follows the active actor inside the map and zone limits, and camera zones wall
     * themselves off by rewriting map tiles that an undo stack later restores.
     */
    /**
     * All game state is static, so the screen routines and the Actor code read and write the same
     * fields without passing references.
     */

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
		drawLogoScreen();
		break;

	    case 6:
		drawHelpScreen();
		break;

	    case 3:
		drawOptions();
		break;

	    case 5:
		drawOptionsMenu();
		break;

	    case 18:
		drawSplashFrame();
		break;

	    case 30:
		drawShop();
		break;

	    case 2:
		drawTitleScreen();
		break;

	    case 9:
		tryStartLevel();
		break;

	    case 8:
		updateFrame();
		break;

	    case 12:
	    case 13:
		renderScene();
		drawTrackPrompt();
		break;

	    case 14:
		renderScene();
		drawRoster();
		break;

	    case 31:
		renderScene();
		drawCharacterSelect();
		break;

	    case 20:
		drawCredits();
		break;

	    case 23:
		drawTitleChoice();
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
		renderScene();
		drawMenu();
		break;

	    case 15:
		renderScene();
		drawSlideIn();
		break;

	    case 16:
		renderScene();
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
		drawSelectMenu();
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
		renderScene();
		drawStoryScreen();
		break;

	    case 65:
		drawTitle();
		break;

	    case 66:
		renderScene();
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
	    case 59:
	    default:
		break;
	    }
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
	drawOutlinedString(graphics, "\u70B9\u51FB\u8FD4\u56DE\u7EE7\u7EED\u6E38\u620F", 120, 160, 17, 0xffffff, 0xff0000);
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
	    paused = true;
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
	    // A level frees the splash (load step 1); the credits exits (53, 54) come back without it.
	    try {
		if (splashImage == null) {
		    splashImage = Image.createImage("/splsh.png");
		    splashHeight = splashImage.getHeight();
		}
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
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
		Actor.waveIndex = 0;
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
	drawMenu(currentScreen, 120, 50);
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
	    resetSession();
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
	exitActor.sprite.drawFrame(graphics, 8, frameCounter % 4, doorX - cameraX2, doorY - cameraY3, 0, 0, 0);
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
	    drawSmallTextColored(graphics, 0xffffff, getString(0, 59), 120, 160, 3);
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
	    routeByState();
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
	drawSmallTextColored(graphics, 0xffffff, getString(0, 61), 120, 160, 3);
	if (isJustPressed(0x40000)) {
	    // Guard keeps phase below the last STORY_STEPS index.
	    if (phase < Updatable.tutorialSteps.length - 1) {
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
	    // Yields until at least 83 ms have passed since the tick started (a frame drawn within the
	    // same millisecond too).
	    for (frameDuration = System.currentTimeMillis() - lastTickTime; frameDuration >= 0L && frameDuration < 83L; frameDuration = System.currentTimeMillis() - lastTickTime) {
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

    /**
     * Run on every entry to the main menu. A confirmation armed on another menu and the panel
     * move counted by handleMenuInput are dropped, because drawTitleScreen reads no input while
     * eventCount is not zero.
     */
    private static void resetScreenFlags2() {
	inputArmed = false;
	eventCount = 0;
    }

    // True while updateFrame plays the panel transition (gestureTime 1), which run() keeps out
    // of the play time.
    private static boolean isTransitioning() {
	return gestureTime == 1;
    }

    private static void drawHelpScreen() {
	graphics.setClip(0, 0, 240, 320);
	fillScreen(0);
	drawSmallTextColored(graphics, 0xffffff, getString(0, 7), 120, 30, 17);
	drawFooter(getString(0, 27), "");
	// Twelve help lines from strings 574 to 585, 20 px apart starting at y 60.
	for (int line = 0; line < 12; line++) {
	    drawSmallTextColored(graphics, 0xffffff, getString(0, 574 + line), 120, 60 + 20 * line, 17);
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
	    activeHead.getBounds();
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
	    if (activeActor != null && activeActor.hitBox != null) {
		switch (activeActor.dashStep) {
		case 0:
		    attackPower = currentBox.posX - (activeActor.hitBox[2] - activeActor.posX);
		    defensePower = currentBox.posY - (activeActor.hitBox[3] - activeActor.posY);
		    forced = 1;
		    lockY = 1;
		    lockX = 1;
		    break;

		case 2: {
		    int offsetX = activeActor.hitBox[2] - activeActor.posX;
		    int offsetY = activeActor.hitBox[3] - activeActor.posY;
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
	    if (activeActor != null && activeActor.bounds != null && activeActor.dashStep == 1) {
		int left = activeActor.bounds[0];
		int top = activeActor.bounds[1];
		int right = activeActor.bounds[2];
		int bottom = activeActor.bounds[3];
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
	    if (cameraLocked && creditsSpeed != currentBox.posX && (currentBox.posX < cameraX2 || currentBox.posX > cameraX2 + 240)) {
		cameraLocked = false;
	    }
	    // A locked camera scrolls at full speed (28); an actor that did not move resets the speed
	    // to 14.
	    if (cameraLocked) {
		coinCount = 28;
	    } else if (creditsSpeed != currentBox.posX) {
		if (coinCount < 28) {
		    coinCount++;
		}
	    } else {
		coinCount = 14;
	    }
	    creditsSpeed = currentBox.posX;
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
		if (currentBox.velX == 0 && (flags & FLAG_FOUR) == 0 && Actor.focusTarget == null && forced == 0 && !cameraLocked) {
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
		cameraX2 += offset;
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
	if (activeActor.dashStep == 1) {
	    int left = activeActor.bounds[0] / 20;
	    int top = activeActor.bounds[1] / 20;
	    int right = activeActor.bounds[2] / 20;
	    int bottom = activeActor.bounds[3] / 20;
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
	if (activeActor.dashStep == 1) {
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
	    drawSmallTextColored(graphics, color, left, 1, 319, 36);
	}
	if (right != null && right != "") {
	    drawSmallTextColored(graphics, color, right, 239, 319, 40);
	}
    }

    private static void drawSoftKeys(String right, String left) {
	if (left != null && left != "") {
	    drawOutlinedString(graphics, left, 1, 319, 36, 0xffff00, 0xff0000);
	}
	if (right != null && right != "") {
	    drawOutlinedString(graphics, right, 239, 319, 40, 0xffff00, 0xff0000);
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
	drawWrappedColored(graphics, 0xffffff, text, 120, top, 17, 230, 30);
	graphics.setColor(0);
	// Blacks out both corners before the soft-key labels are drawn over the text.
	graphics.fillRect(0, 292, 55, 28);
	graphics.fillRect(185, 292, 55, 28);
	drawFooter(getString(0, 23), getString(0, 22));
    }

    /*
     * Runs the game's screens as per-frame handlers on a 240x320 MIDP Canvas, with nearly all game and
     * progression state kept in static fields that every method reads and writes directly. Each
     * handler paints to the shared graphics, polls keys through isJustPressed and moves the screen
     * state machine with setState, so the next frame runs a different handler. The logo screen spreads
     * resource loading over its frames and then hands off to the splash screen, which lazily builds
     * the offscreen buffer and core sprites before leaving for state 2. resetSession sets the starting
     * values for a new run, and advanceLevel grows them per level, clamping each counter to its cap.
     */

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
                sprites[4].configure(0, 0, -1, -1);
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
            // With no record the buffer keeps what saveGame packs here, the starting values.
            saveGame();
            saveOrLoad(false);
            loadSineTable();
        } else if (frameCounter == 16) {
            loadStrings(1);
            loadStrings(0);
        } else if (frameCounter == 31) {
            fillOverlay();
            fillShade();
            loadState();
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
            tileSheet = Image.createImage("/shine.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        tileCount = tileSheet.getWidth();
        fadeState = tileSheet.getHeight();
        spriteBuffer = new int[tileCount * fadeState];
        tileSheet.getRGB(spriteBuffer, 0, tileCount, 0, 0, tileCount, fadeState);
        tileSheet = null;
        // Turn the image's brightness into alpha over a fixed tint.
        for (int i = 0; i < tileCount; i++) {
            for (int j = 0; j < fadeState; j++) {
                // Shifting left by 24 keeps only the lowest colour byte, which becomes the alpha.
                // For example, 0xFF808080 becomes 0x80FBFFBE, a half-transparent fixed tint.
                spriteBuffer[j * tileCount + i] = (spriteBuffer[j * tileCount + i] & 0xffffff) << 24 | 0xfbffbe;
            }
        }
    }

    static final void drawShine() {
        // drawRGB is called with processAlpha set to true, so the alpha built in loadShine blends
        // the strip over the frame at y 60.
        graphics.drawRGB(spriteBuffer, 0, tileCount, 0, 60, tileCount, fadeState, true);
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
                sprites[2].configure(0, 0, -1, -1);
                sprites[2].load();
            }
            if (sprites[5] == null) {
                sprites[5] = loadSprite(5);
                sprites[5].configure(0, 0, -1, -1);
                sprites[5].load();
                // The cursor offsets come from anchor indices 0 and 1 of sprite slot 5, so they
                // are only set on the call that loads that sprite.
                cursorX = sprites[5].frameCount(0);
                cursorY = sprites[5].frameCount(1);
            }
            activeSprite = loadSprite(1);
            activeSprite.configure(0, 0, -1, -1);
            activeSprite.load();
            if (sprites[3] == null) {
                sprites[3] = loadSprite(3);
                sprites[3].configure(0, 0, -1, -1);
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
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
            } else if (backgroundOffset == 18) {
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
            } else if (backgroundOffset == 19) {
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
            } else if (backgroundOffset == 20) {
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
            } else if (backgroundOffset == 21) {
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
            } else if (backgroundOffset == 22) {
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
            } else if (backgroundOffset >= 22 && backgroundOffset <= 22) {
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
            }
            if (!debugOn && lastTickTime % 1L == 0L) {
                // The animation advances one frame per call unless debugOn is set.
                backgroundOffset++;
            }
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(120 + fadeTarget, 0, 1 + fadeCount, fadeLevel);
            // Reaching frame 27 sets isVibrating, which makes the check below leave the splash
            // screen on this same frame.
            isVibrating = true;
            fogActive = true;
        }
        // The prompt blinks: it is drawn only when frameCounter % 10 is 6, 7, 8 or 9, which is
        // four frames out of every ten.
        if (frameCounter % 10 > 5) {
            graphics.setFont(Font.getFont(0, 0, 8));
            drawOutlinedString(graphics, getString(0, 17), 120, 240, 17, 0, 16777215);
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
        drawSmallTextColored(graphics, 16777215, getString(0, 31), 120, 160, 3);
        drawFooter(getString(0, 23), getString(0, 22));
        if (isJustPressed(131072)) {
            audioReady = false;
            setState(18);
            // The return keeps a second key press in the same frame from overriding the first
            // choice.
            return;
        }
        if (isJustPressed(262144)) {
            audioReady = true;
            setState(18);
            playTrack(0, 0, -1);
        }
    }

    /**
     * One key goes back to state 2. The other key starts a fresh session: it clears
     * cameraLocked2, runs resetSession, sets state 20 and only then calls routeByState.
     */
    private static void drawHelpMenu() {
        graphics.setClip(0, 0, 240, 320);
        fillScreen(0);
        drawWrappedText(graphics, getString(0, 269), 120, 100, 17);
        drawFooter(getString(0, 23), getString(0, 22));
        if (isJustPressed(131072)) {
            setState(2);
            return;
        }
        if (isJustPressed(262144)) {
            cameraLocked2 = false;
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
            // idleTable stores four ints per stage, and entries 2 and 3 of this stage are passed
            // to showText. A true result leads to state 21, and a false one to state 15.
            if (showText(3, 1, idleTable[stage * 4 + 2], idleTable[stage * 4 + 3])) {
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
        if (frameCount == 14) {
            fillScreen(0);
        } else {
            fillScreen(0);
        }
        if (menuCursor > 1) {
            drawSmallText(graphics, getString(0, 204 + menuCursor), 120, 10, 17);
        }
        int i = 0;
        switch (menuCursor) {
            case 0:
                drawWrappedColored(graphics, 16777215, getString(0, 214), 120, 30, 17, 230, 30);
                break;
            case 1:
                drawWrappedColored(graphics, 16777215, getString(0, 215), 120, 30, 17, 230, 30);
                break;
            case 2:
                for (int j = 216; j <= 228; j++) {
                    drawSmallText(graphics, getString(0, j), 120, 30 + (20 * (j - 216)), 17);
                }
                break;
            case 3:
                for (int j = 229; j <= 241; j++) {
                    drawSmallText(graphics, getString(0, j), 120, 30 + (20 * (j - 229)), 17);
                }
                break;
            case 4:
                for (int j = 242; j <= 254; j++) {
                    drawSmallText(graphics, getString(0, j), 120, 30 + (20 * (j - 242)), 17);
                }
                break;
            case 5:
                drawWrappedText(graphics, getString(0, 266), 120, 110, 17);
                break;
            case 6:
                drawWrappedText(graphics, getString(0, 267), 120, 110, 17);
                break;
            case 7:
                drawWrappedText(graphics, getString(0, 268), 120, 110, 17);
                break;
            default:
                break;
        }
        // The page counter is one-based. For example, menuCursor 2 shows "3 / 4".
        drawWrappedText(graphics, new StringBuffer().append(menuCursor + 1).append(" / ").append(4).toString(), 120, 300, 17);
        drawFooter(getString(0, 27), getString(0, 25));
        if (isJustPressed(327712)) {
            // Pages cycle through four values: from 3 the increment gives 4, and 4 % 4 wraps back
            // to 0.
            menuCursor = ++menuCursor % 4;
        }
        if (isJustPressed(131072)) {
            // Closing the help returns to whichever screen opened it and resets the page to 0 for
            // the next visit.
            setState(frameCount);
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
            drawMessageScreen(21);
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
        fillColorBlock(graphics, 1006632960, 0, 0, 240, 320);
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
        focusActor.sprite.drawFrame(graphics, leftFrame, 0, 75, 160, 0, 0, 0);
        // The right neighbour wraps at 12. For example, state 11 gives 0 and state 3 gives 4.
        int rightFrame = focusActor.state + 1;
        if (rightFrame >= 12) {
            rightFrame = 0;
        }
        focusActor.sprite.drawFrame(graphics, rightFrame, 0, 165, 160, 0, 0, 0);
        // frameCounter % 3 cycles the arrow animations through frames 0, 1 and 2.
        int arrowFrame = frameCounter % 3;
        focusActor.sprite.drawFrame(graphics, 19, arrowFrame, 40, 160, 0, 0, 0);
        focusActor.sprite.drawFrame(graphics, 20, arrowFrame, 200, 160, 0, 0, 0);
        if (isJustPressed(131072)) {
            // Backing out clears the level and calls saveOrLoad(true) before routing, and then
            // sets state 8.
            saveGame();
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
     * Applies one level-up. cashBonus and cashOnHand are capped at 9999, ammo and
     * clipWidth at 999, and lastX at 255, while each hitTable entry rises by 5 without any cap.
     */
    public static final void advanceLevel() {
        bonusRate++;
        cashBonus += 10;
        // For example, cashBonus of 9995 plus 10 gives 10005, which is clamped to 9999.
        if (cashBonus > 9999) {
            cashBonus = 9999;
        }
        cashOnHand = cashBonus;
        for (int i = 0; i < 5; i++) {
            hitTable[i] += 5;
        }
        ammo++;
        if (ammo > 999) {
            ammo = 999;
        }
        // The reserve grows faster from stage 20 on: stage 19 adds 1 and stage 20 adds 2.
        clipWidth += stage < 20 ? 1 : 2;
        if (clipWidth > 999) {
            clipWidth = 999;
        }
        clipHeight = 0;
        // bonusRate must stay below the length of levelScores, or this index fails.
        energyMax = levelScores[bonusRate];
        lastX++;
        if (lastX > 255) {
            lastX = 255;
        }
        // Only the step to level 2 queues a message: type 9 with string 187, shown for 50.
        if (bonusRate == 2) {
            lastKey = 9;
            pendingText = getString(0, 187);
            difficulty = 50;
        }
    }

    /**
     * Puts every progression value back to the start of a new run. It assumes each array already
     * exists with at least the length its loop uses, and it ends with saveGame and
     * saveOrLoad(true).
     */
    public static final void resetSession() {
        System.out.println("INIT AssState");
        bonusRate = 1;
        cashBonus = 1000;
        cashOnHand = cashBonus;
        ammo = 25;
        attackStat = 100;
        gems = attackStat;
        lastX = 2;
        bufferReady = false;
        isPressed = false;
        isBusy = false;
        isFiring = false;
        isJumping = false;
        extraFlag = false;
        specialFlag = false;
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
        clipWidth = 12;
        clipHeight = 0;
        energyMax = levelScores[bonusRate];
        lastScore = bonusCounter;
        for (int i = 0; i < 5; i++) {
            itemCounts[i] = 1;
            itemTimers[i] = 0;
            // itemCounts[i] was just set to 1, so every item level starts at comboBonuses[1].
            itemLevels[i] = comboBonuses[itemCounts[i]];
            animTable[i] = 100;
            bestScores[i] = animTable[i];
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
        // Fills the first bufferSize entries of curveTable with bufferPos, so curveTable
        // must hold at least that many entries.
        for (int i = 0; i < bufferSize; i++) {
            curveTable[i] = bufferPos;
        }
        menuIndex = 0;
        menuSelected = 0;
        subMenuIndex = 0;
        coins = 500;
        for (int i = 0; i < digitCount; i++) {
            digitBuffer[i] = 0;
        }
        bonusCount2 = -1;
        cameraY = -1;
        chapterIndex = 0;
        bossActive = false;
        phase = 0;
        Actor.menuDepth = 0;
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
        comboCount2 = 0;
        lives = 0;
        coinCount2 = 0;
        gems = 100;
        attackStat = 100;
        // The new session is finished by saveGame and then saveOrLoad(true), the same pair that
        // runs when leaving character select.
        saveGame();
        saveOrLoad(true);
    }

    /*
     * A game canvas that keeps nearly all game state in static fields and moves it to and from the
     * byte array saveBuffer at fixed offsets: loadState unpacks the bytes and rebuilds derived values,
     * and saveGame writes the same slots back. updateInputState checks, once per call, whether the
     * current step's required key presses or menu results have happened, and raises isNetworked. The
     * purchase menu and the cell picker are drawn and driven in the same call. Their confirm actions
     * set the fields that updateInputState tests, and one of them saves straight away.
     */

	public static final void loadState() {
		System.out.println("LOAD AssState");
		// Fields lie back to back: a short at 2 ends before the byte at 4, and the five shorts
		// from 5 fill 5 to 14, so a changed width moves every later offset.
		bonusRate = readByte(saveBuffer, 1);   
		cashBonus = readShort(saveBuffer,2);  
		// Cash on hand restarts from the saved cashBonus, since cashOnHand itself is never written
		// by saveGame.
		cashOnHand = cashBonus;
		// Masked to 0..255 so a high byte is not taken as negative.
		ammo = readByte(saveBuffer,4) & 0xFF;
		for (int i=0;i<10;i+=2) {
	   		hitTable[i/2]= readShort(saveBuffer, 5+i);          	   
	   	}
	   	clipWidth = readByte(saveBuffer, 15) & 0xFF;
	   	clipHeight = readShort(saveBuffer,16);
	   	// energyMax is not stored; it is derived from the loaded bonusRate, so it must follow that
	   	// read.
	   	energyMax = levelScores[bonusRate];   
	   	lastX = readByte(saveBuffer,18) & 0xFF; 
	   	lastScore = readShort(saveBuffer,19);   
	   	for (int i=0;i<5;i++) {
	   		itemCounts[i] = readByte(saveBuffer, 21 +i);
			  
	   	}
	   	for (int i=0;i<10;i+=2) {
	   		itemTimers[i/2]= readShort(saveBuffer, 26+i);   
	   	}
		// Item levels are derived from the counts read just above, so this loop must run after
		// them.
		for (int i=0;i<5;i++) {
	        itemLevels[i] = comboBonuses[itemCounts[i]]; 
	   	}
		for (int i=0;i<10;i+=2) { 
	   		animTable[i/2]= readShort(saveBuffer, 128+i);      
			// bestScores is not stored on its own and starts each load as a copy of animTable.
			bestScores[i/2]= animTable[i/2];             	   
	   	}
	   	// Resets the counts to their base values before the loops below add to them; without this,
	   	// repeated loads would keep adding.
	   	for (int i=0; i<5; i++) 
	   	{
	          for (int j=0; j<3; j++)
	          {
	              heightMap[i][j] = Updatable.baseHeightMap[i][j];
	          }
	    }
	   	for (int i=0;i<12;i++) {
	   		bonusCharges[i]= readByte(saveBuffer, 36+i);
	   	}

	   	for (int i=0;i<15;i++) {  
	   		   		enemySlots[i]= readByte(saveBuffer, 113+i);
	   	}
		   	
	   	for (int i=0;i<18;i++) {  
	   		// Only column 0 is restored; column 3 must already hold the category (0, 1 or 2) that
	   		// picks which heightMap count to raise. Example: a row with column 0 equal to 1 and
	   		// column 3 equal to 2 raises heightMap[0][2] by one.
	   		levelTableA[i][0]= readByte(saveBuffer, 48+i);
	   		if (levelTableA[i][0] == 1)		  	
	   		{
	   			if (levelTableA[i][3] == 0)
	   			{
	   				heightMap[0][0]++;				
	   			}				
	   			else if (levelTableA[i][3] == 1)
	   			{
	   				heightMap[0][1]++;
	   			}				
	   			else if (levelTableA[i][3] == 2)
	   			{
	   				heightMap[0][2]++;
	   			}				
	   		}   				   	
	   	}
	   	for (int i=0;i<18;i++) {  
	   		// Same counting as above for the second table, into heightMap row 1.
	   		levelTableB[i][0]= readByte(saveBuffer, 66+i);  
	   		if (levelTableB[i][0] == 1) 
	   		{	
				if (levelTableB[i][3] == 0)
				{
					heightMap[1][0]++;				
				}				
				else if (levelTableB[i][3] == 1)
				{
					heightMap[1][1]++;
				}				
				else if (levelTableB[i][3] == 2)
				{
					heightMap[1][2]++;
				}				
	   		}			   	
	   	}
	   	for (int i=0;i<18;i++) {  
	   		// Same counting for the third table, into heightMap row 2.
	   		costGrid[i][0]= readByte(saveBuffer, 84+i); 
	   		if (costGrid[i][0] == 1)		
	   		{
	   			if (costGrid[i][3] == 0)
	   			{
	   				heightMap[2][0]++;				
	   			}				
	   			else if (costGrid[i][3] == 1)
	   			{
	   				heightMap[2][1]++;
	   			}				
	   			else if (costGrid[i][3] == 2)
	   			{
	   				heightMap[2][2]++;
	   			}				
	   		}			   	
	   	}
		for (int i=0;i<2;i++) {  
		   	// Only two rows here, counted into heightMap row 3.
		   	levelTableD[i][0]= readByte(saveBuffer, 102+i); 
		   	if (levelTableD[i][0] == 1)		
		   	{
				if (levelTableD[i][3] == 0)
				{
					heightMap[3][0]++;				
				}				
				else if (levelTableD[i][3] == 1)
				{
					heightMap[3][1]++;
				 }				
				else if (levelTableD[i][3] == 2)
				{
					heightMap[3][2]++;
				}				
		   	}					   	
		}
		
		chapterIndex=  readByte(saveBuffer, 104); 
		groupIndex=  readByte(saveBuffer, 105); 
		hasKey=  (readByte(saveBuffer, 106) == 1); 
		levelNumber=  readByte(saveBuffer, 107); 
		// An int stored from 108, so the next field starts at 112.
		coins=  readInt(saveBuffer,108); 
		isOverlayOpen=  (readByte(saveBuffer, 112) == 1); 
		bufferReady=  (readByte(saveBuffer, 138) == 1); 
		isPressed=  (readByte(saveBuffer, 139) == 1); 
		isBusy=  (readByte(saveBuffer, 140) == 1); 
		isFiring=  (readByte(saveBuffer, 141) == 1); 
		isJumping=  (readByte(saveBuffer, 142) == 1); 
		extraFlag=  (readByte(saveBuffer, 143) == 1); 
		specialFlag=  (readByte(saveBuffer, 144) == 1); 
		godMode=  (readByte(saveBuffer, 145) == 1); 
		isSearching=  (readByte(saveBuffer, 146) == 1); 
		menuIndex=  readByte(saveBuffer, 147); 
		menuSelected=  readByte(saveBuffer, 148); 
		subMenuIndex=  readByte(saveBuffer, 149); 
		// Reads as many bytes as digitCount holds now, matching the count saveGame wrote.
		for (int i=0;i<digitCount;i++) {    
			digitBuffer[i]= readByte(saveBuffer, 150+i);      
	   	}
		bonusCount2 =readByte(saveBuffer, gridWidth);
		cameraY=  readByte(saveBuffer, gridHeight);
		bossActive=  (readByte(saveBuffer, gridCellSize) == 1);
		gems = attackStat = 100;
		phase= readByte(saveBuffer, gridRowSize);
		livesCount= readByte(saveBuffer, gridColumnSize);
		
		for (int i=0;i<24;i++) {    
			lineStarts[i]= readByte(saveBuffer, gridStride+i);   
	   	}
		for (int i=0;i<24;i++) {    
			lineEnds[i]= readByte(saveBuffer, gridDepth+i);  
	   	}
		for (int i=0;i<4;i++) {    
			columnSizes[i]= readByte(saveBuffer, MAX_STAGE+i);  
	   	}
		comboCount2= readByte(saveBuffer, gridTileHeight);  
		lives= readByte(saveBuffer, gridMarginX);  
		coinCount2= readByte(saveBuffer, gridMarginY);
		// The single stored byte sets both gems and attackStat, because saveGame writes only
		// attackStat.
		gems = attackStat = readByte(saveBuffer, gridPaddingX); 
		Actor.menuDepth= readByte(saveBuffer, gridPaddingY); 
		// Stored inverted: saveGame writes 0 when true, so a 0 here reads back as true.
		cameraLocked2=  (readByte(saveBuffer, gridBorderSize) == 0);
		
		System.out.println("Load s_missionNum "+phase);
	}

	// Completes the current step once all of its required inputs have been seen.
	private static void updateInputState() {
		// Input is ignored entirely while gameOver2 is set.
		if (gameOver2) {
			return;
		}
	
		switch (lastKey) {
			case 1:
				return;
			case 2:
				// This step needs flagE first and then all four other flags; isNetworked is
				// raised on the call after the last flag is set.
				if (flagA && flagB && flagC && flagD && flagE) {
					isNetworked = true;
				}
				// Once flagE is set, the prompt for each flag not yet set is redrawn every call,
				// so it animates until pressed.
				if (!flagA && flagE) {
					showDialogMain();
				}
				if (!flagB && flagE) {
					showDialogA();
				}
				if (!flagC && flagE) {
					showDialogB();
				}
				if (!flagD && flagE) {
					showDialogC();
				}
				// Each key mask sets one flag; presses only count once flagE is set.
				if (isJustPressed(1024)) {
					flagE = true;
				}   
				if (flagE) {
					if (isJustPressed(4112)) {
						flagB = true;
					}
					if (isJustPressed(8256)) {
						flagC = true;
					}   
					if (isJustPressed(16388)) {
						flagA = true;
					}   
					if (isJustPressed(33024)) {
						flagD = true;
						return;
					}
				}
				break;
			case 0:
				// Same as step 2 without the flagE gate: the four prompts show from the start.
				if (flagA && flagB && flagC && flagD) {
					isNetworked = true;
				}
				if (!flagA) {
					showDialogMain();
				}
				if (!flagB) {
					showDialogA();
				}
				if (!flagC) {
					showDialogB();
				}
				if (!flagD) {
					showDialogC();
				}
				if (isJustPressed(4112)) {
					flagB = true;
				}
				if (isJustPressed(8256)) {
					flagC = true;
				}   
				if (isJustPressed(16388)) {
					flagA = true;
				}   
				if (isJustPressed(33024)) {
					flagD = true;
					return;
				}
				break;
			case 3:
				// Completes once the first cell has been unlocked in drawItemPicker.
				if (cellLocked[0]) {
					isNetworked = true;
					return;
				}
				break;
			case 4:
				// Completes once the purchase menu has stored an index in bonusCount2 or cameraY;
				// it waits only while both are negative.
				if (bonusCount2 < 0 && cameraY < 0) {
					break;
				}
				isNetworked = true;
				return;
			default:
				if (difficulty > 0) {
					if (difficulty == 50) {
						// The effect id is 6 + lastKey, so lastKey 5 spawns effect 11, drawn 30
						// pixels above activeHead.
						if (lastKey <= 7) {
							activeHead.spawnChild(6+lastKey, activeHead.posX, activeHead.posY - 30);
						}
					}
					difficulty--;
				}
				break;
				
		}
	}

	/**
	 * Each prompt helper places its own actor 30 pixels above activeHead, applies the camera
	 * offset and advances one frame of a fixed animation (22 to 25).
	 */
	private static void showDialogC() {
		dialogBoxC.setAnimation(24);
		dialogBoxC.posX = activeHead.posX;
		dialogBoxC.posY = activeHead.posY - 30;
		dialogBoxC.draw(cameraX2, cameraY3);
		dialogBoxC.advanceFrame();
	}

	private static void showDialogB() {
		dialogBoxB.setAnimation(23);
		dialogBoxB.posX = activeHead.posX;
		dialogBoxB.posY = activeHead.posY - 30;
		dialogBoxB.draw(cameraX2, cameraY3);
		dialogBoxB.advanceFrame();
	}

	private static void showDialogA() {
		dialogBoxA.setAnimation(25);
		dialogBoxA.posX = activeHead.posX;
		dialogBoxA.posY = activeHead.posY - 30;
		dialogBoxA.draw(cameraX2, cameraY3);
		dialogBoxA.advanceFrame();
	}

	private static void showDialogMain() {
		menuActor.setAnimation(22);
		menuActor.posX = activeHead.posX;
		menuActor.posY = activeHead.posY - 30;
		menuActor.draw(cameraX2, cameraY3);
		menuActor.advanceFrame();
		
	}

	public static final void saveGame() {
		System.out.println("Saving Game Data");
		for(int i=0;i<10;i+=2)
		{ 
			// In the first slot, a non-zero Actor.firstHitBonus is saved in place of hitTable[0].
			if (i == 0)
			{
				if (Actor.firstHitBonus != 0)
				{
					writeShort(saveBuffer, 5+i, (short)Actor.firstHitBonus);	
				}
				else
				{
					writeShort(saveBuffer, 5+i, (short)hitTable[i/2]);	
				}			
			}
			else
			{
				writeShort(saveBuffer,5+i, (short)hitTable[i/2]);	
			}
		}
		// Derived fields (cashOnHand, energyMax, itemLevels, bestScores, heightMap) are not
		// written; loadState rebuilds them.
		writeByte(saveBuffer, 1, bonusRate); 
		writeShort(saveBuffer, 2, (short)cashBonus); 
		writeByte(saveBuffer, 4, ammo);
		writeByte(saveBuffer, 15, clipWidth);
		writeShort(saveBuffer, 16, (short)clipHeight);
		writeByte(saveBuffer, 18, lastX);
		writeShort(saveBuffer, 19, (short)lastScore);

		for (int i=0;i<5;i++) {
			writeByte(saveBuffer, 21+i, itemCounts[i]);  		  
		}
		for (int i=0;i<10;i+=2) { 
			writeShort(saveBuffer, 128+i, (short)animTable[i/2]);      
		}
		for (int i=0;i<10;i+=2) {
			writeShort(saveBuffer, 26+i, (short)itemTimers[i/2]); 	  
		}
		for (int i=0;i<12;i++) {
			writeByte(saveBuffer, 36+i, bonusCharges[i]);
		}
		for (int i=0;i<15;i++) {  
			writeByte(saveBuffer, 113+i, enemySlots[i]);
		}  
		// Only column 0 of each table is saved; the other columns come from data already in memory
		// when loading.
		for (int i=0;i<18;i++) {  
			writeByte(saveBuffer, 48+i, levelTableA[i][0]);    		   	
		}
		for (int i=0;i<18;i++) {  
			writeByte(saveBuffer, 66+i, levelTableB[i][0]);  			   	
		}
		for (int i=0;i<18;i++) {  
			writeByte(saveBuffer, 84+i, costGrid[i][0]); 		   	
		}
		for (int i=0;i<2;i++) {  
			writeByte(saveBuffer, 102+i, levelTableD[i][0]); 					   	
		}  
		
		writeByte(saveBuffer, 104, chapterIndex); 
		writeByte(saveBuffer, 105, groupIndex); 
		writeByte(saveBuffer, 106, hasKey ? 1 : 0); 
		writeByte(saveBuffer, 107, levelNumber); 
		writeInt(saveBuffer,108, coins); 
		writeByte(saveBuffer,112, isOverlayOpen ? 1 : 0); 
		writeByte(saveBuffer,138, bufferReady ? 1 : 0); 
		writeByte(saveBuffer,139, isPressed ? 1 : 0); 
		writeByte(saveBuffer,140, isBusy ? 1 : 0); 
		writeByte(saveBuffer,141, isFiring ? 1 : 0); 
		writeByte(saveBuffer,142, isJumping ? 1 : 0); 
		writeByte(saveBuffer,143, extraFlag ? 1 : 0); 
		writeByte(saveBuffer,144, specialFlag ? 1 : 0); 
		writeByte(saveBuffer,145, godMode ? 1 : 0); 
		writeByte(saveBuffer,146, isSearching ? 1 : 0); 
		writeByte(saveBuffer,147, menuIndex); 
		writeByte(saveBuffer,148, menuSelected); 
		writeByte(saveBuffer,149, subMenuIndex); 
		for (int i=0;i<digitCount;i++) {    
			writeByte(saveBuffer,150+i, digitBuffer[i]);    	   	
		}
		writeByte(saveBuffer, gridWidth,bonusCount2);
		writeByte(saveBuffer, gridHeight,cameraY);
		writeByte(saveBuffer, gridCellSize,bossActive ? 1 : 0);
		writeByte(saveBuffer, gridRowSize,phase);
		writeByte(saveBuffer, gridColumnSize,livesCount);
		for (int i=0;i<24;i++) {    
			writeByte(saveBuffer,gridStride+i, lineStarts[i]);    	   	
		}
		for (int i=0;i<24;i++) {    
			writeByte(saveBuffer,gridDepth+i,lineEnds[i]);    	   	
		}
		for (int i=0;i<4;i++) {    
			writeByte(saveBuffer,MAX_STAGE+i,columnSizes[i]);    	   	
		}
		writeByte(saveBuffer, gridTileHeight,comboCount2);
		writeByte(saveBuffer, gridMarginX,lives);
		writeByte(saveBuffer, gridMarginY,coinCount2);
		writeByte(saveBuffer, gridPaddingX,attackStat);
		writeByte(saveBuffer, gridPaddingY,Actor.menuDepth);
		// Written inverted to match the read in loadState.
		writeByte(saveBuffer, gridBorderSize,cameraLocked2 ? 0 : 1);
		
		
		System.out.println("Save s_missionNum "+phase);
	}

	private static void drawTextAt(Graphics graphics, int value, int x, int y, int anchor) {
		// Converts the number to its decimal string before drawing.
		drawLabel(graphics, value + "", x, y, anchor);
	}

	private static void drawLabel(Graphics graphics, String text, int x, int y, int anchor) {
		int drawX = 0;
		int drawY = 0;
		int glyph = 0;
		// 0x2B combines bits 8, 0x20, 2 and 1; only those anchors need the text measured.
		if ((anchor & 0x2B) != 0) {
			measureText(text);
			if ((anchor & 8) != 0) {
				// Bit 8 shifts left by the full width and bit 1 by half; bit 0x20 shifts up by the
				// height of 12 and bit 2 by 6.
				x -= bonusCount;
			} else if ((anchor & 1) != 0) {
				x -= bonusCount >> 1;
			}
			if ((anchor & 0x20) != 0) {
				y -= brightness;
			} else if ((anchor & 2) != 0) {
				y -= brightness >> 1;
			}
		}
		drawX = x;
		drawY = y;
		for (int i=0; i<text.length(); i++) {
			char ch;
			// Maps a character to a glyph of sprite 11: '0' becomes glyph 15 and '9' glyph 24.
			glyph = (ch = text.charAt(i)) - 48 + 15;
			// Looks up the glyph's advance width through its entry in glyphIndex, scaled by 4
			// because the shift binds after the addition.
			int widthIndex = sprites[11].glyphWidths[sprites[11].glyphIndex[glyph] + 0 << 2] & 255;
			// Strings of one or two characters are shifted right.
			if (text.length() == 2) {
				sprites[11].drawFrame(Game.graphics, glyph, drawX + 9, drawY, 0, 0, 0);
			} else if (text.length() == 1) {
				sprites[11].drawFrame(Game.graphics, glyph, drawX + 18, drawY, 0, 0, 0);
			} else {
				sprites[11].drawFrame(Game.graphics, glyph, drawX, drawY, 0, 0, 0);
			}
			drawX += (sprites[11].glyphData[widthIndex] & 255) + 0;
		}
	}

	private static void measureText(String text) {
		int glyph = 0;
		int widthIndex = 0;
		// Width is summed over all glyphs with the same lookup drawLabel uses; the height is a
		// fixed 12.
		bonusCount = 0;
		brightness = 12;
		int width = 0;
		for (int i=0; i<text.length(); i++) {
			char ch;
			glyph = (ch = text.charAt(i)) - 48 + 15;
			widthIndex = sprites[11].glyphWidths[sprites[11].glyphIndex[glyph] + 0 << 2] & 255;
			width += (sprites[11].glyphData[widthIndex] & 255) + 0;
		}
		if (width > bonusCount) {
			bonusCount = width;
		}
	}

	private static void clearMenuArea() {
		// Resets the clip to the full 240 by 320 screen before drawing the footer.
		graphics.setClip(0, 0, 240, 320);
	   	drawFooter(getString(0, 27), "");
	}

	private static void drawBonusScreen2() {
		graphics.setColor(0x333333);
		graphics.fillRect(32, 60, 180, 225);
		cursor.sprite.drawFrame(graphics, 1, 120, 160, 0, 0, 0);      
		clearMenuArea();
		// Draws a window of four rows out of the twelve entries, rows 28 pixels apart. Example:
		// comboCount 2 and drawLevelIcon 4 put the cursor on row 2 at y 119 + 56 = 175.
		for (int entryIndex = 0; entryIndex < 4; entryIndex++) {
			int i = entryIndex + comboCount;
			int color = 16777215;
			if (drawLevelIcon == i)
			{
				cursor.setAnimation(0);
				cursor.posX = 108;
				cursor.posY = 119 + 28 * entryIndex;
				cursor.draw(0, 0);
				cursor.advanceFrame();
			}
			sprites[17].drawFrame(graphics, i + 27, 61-(entryIndex), 109 + 29 * entryIndex, 0x24, 0, 0);
			drawSmallTextColored(graphics,color, "" + bonusCharges[i], 184, 120 + 28 * entryIndex, 40);
			drawSmallTextColored(graphics,color, getString(0,414+i), 76, 120 + 28 * entryIndex, 36);
		}
		
		// The description shown follows the selected entry.
		drawWrappedColored(graphics, 0xffff, getString(0, 91+drawLevelIcon), 120, 220, 17, 230, 4);
		// Scroll arrows: only down on the first entry, only up on the last.
		if (drawLevelIcon == 0) {
			cursor.sprite.drawFrame(graphics, 51, 200, 195, 0, 0, 0);
		} else if (drawLevelIcon == 11) {
			cursor.sprite.drawFrame(graphics, 50, 200, 105, 0, 0, 0);
		} else {
			cursor.sprite.drawFrame(graphics, 50, 200, 105, 0, 0, 0);
			cursor.sprite.drawFrame(graphics, 51, 200, 195, 0, 0, 0);
		}
		// The two banners each stay for 10 frames, counted by cameraZ and hintCount, then clear
		// themselves.
		if (isCameraLocked) {
			graphics.setColor(0);
			graphics.fillRect(49, 114, 142 , 92);
			drawSmallTextColored(graphics,0xffffff, getString(0,59), 120, 160, 3);
			cursor.sprite.drawFrame(graphics, 46, 120, 160, 0, 0, 0);
			cameraZ++;
			if (cameraZ >= 10) {
				isCameraLocked = false;
				cameraZ = 0;
			}
		}
		if (gameOver) {
			graphics.setColor(0);
			graphics.fillRect(49, 114, 142 , 92);
			drawSmallTextColored(graphics,0xffffff, getString(0,60), 120, 160, 3);
			cursor.sprite.drawFrame(graphics, 46, 120, 160, 0, 0, 0);
			hintCount++;
			if (hintCount >= 10) {
				gameOver = false;
				hintCount = 0;
			}
		}
		
		// While the action submenu is open, keys act on it and the list below does not scroll.
		if (activeBlock != null) {
			for (int i = 0; i < 4; i++) {
				int entry = comboCount + i;
				if (drawLevelIcon == entry) {
					cursor.sprite.drawFrame(graphics, 44, 121, 131+ 28 * i, 0, 0, 0);
					if (menuCursor >= 3)
					{
						menuCursor = 0;
					}
					for (int j = 0; j < actionTable[5].length; j++) {
						String label = getString(0, actionTable[5][j] );
						int color = 16777215;
						if (j == menuCursor) {
							cursor.sprite.drawFrame(graphics, 47, 120, 121 + j * 25 + 28 * i, 0, 0, 0);
						}
						drawSmallTextColored(graphics,color, label, 120, 121 + j * 25 + 28 *i, 3);
					}
				}
			}
			if (isJustPressed(65568)) {
				// Action 73 spends the selected bonus if a charge is left and shows the gameOver
				// banner.
				if (actionTable[5][menuCursor] == 73) {
					menuCursor = 1;
					if (bonusCharges[drawLevelIcon] > 0) {
						applyBonus(drawLevelIcon);
						gameOver = true;
					}
					activeBlock = null;
				} else if (actionTable[5][menuCursor] == 74) {
					if (bonusCharges[drawLevelIcon] > 0) {
						bonusCount2 = drawLevelIcon;
						isCameraLocked = true;
					}
					activeBlock = null;
					saveGame();
					saveOrLoad(true);
				} else if (actionTable[5][menuCursor] == 75) {
					if (bonusCharges[drawLevelIcon] > 0) {
						cameraY = drawLevelIcon;
						isCameraLocked = true;
					}
					activeBlock = null;
					saveGame();
					saveOrLoad(true);
				}
			} else if (isJustPressed(131072)) {
				activeBlock = null;
			}
			handleMenuInput(3);
		} else {
			// Moving above the window scrolls it up by one entry; drawLevelIcon never goes below
			// 0.
			if (isJustPressed(16388)) {
				cursor.forceAnimation(0);
				if (drawLevelIcon > 0) {
					drawLevelIcon--;
				}
				if (drawLevelIcon < comboCount) {
					comboCount--;
					chargeLevel -= 11;
					if (chargeLevel < 125) {
						chargeLevel = 125;
					}
				}
			} else if (isJustPressed(33024)) {
				cursor.forceAnimation(0);
				if (drawLevelIcon < 11) {
					drawLevelIcon++;
				}
				// Moving past the fourth visible row scrolls the window down by one; drawLevelIcon
				// stops at 11.
				if (drawLevelIcon - comboCount >= 4) {
					comboCount++;
					chargeLevel += 11;
					if (chargeLevel > 209) {
						chargeLevel = 209;
					}
				}
			} else if (isJustPressed(65568)) {
				if (activeBlock == null) {
					// Opening the submenu reuses the existing object if there is one.
					activeBlock = new Actor();
					activeBlock.sprite = sprites[11];
				}
				activeBlock.posX = 183;
				activeBlock.posY = 100;
			} else if (isJustPressed(131072)) {
				if (menuCursor != 0) {
					menuCursor = 1;
					focusActor.setAnimation(3);
				}
				
				setState(31);
			}
		}
	}

	/**
	 * Draws the cell grid; a cell can be unlocked only once the cell before it is.
	 */
	private static void drawItemPicker() {
		clearMenuArea();
		cursor.sprite.drawFrame(graphics, 5, 120, 160, 0,
				0, 0);

		// Weapon types 1 to 4 each loop the hand animation at their own speed and height; type 1
		// shows a new frame every 3 ticks over 4 frames.
		int weaponType = Actor.attackType;
		if (weaponType != 0) {
			int frame;
			if (weaponType == 1) {
				frame = frameCounter / 3 % 4;
				Actor.focusActor.sprite.drawFrame(graphics, 1, frame, 120, 256, 0, 0, 0);
			} else if (weaponType == 2) {
				frame = frameCounter / 2 % 5;
				Actor.focusActor.sprite.drawFrame(graphics, 1, frame, 120, 240, 0, 0, 0);
			} else if (weaponType == 3) {
				frame = frameCounter / 2 % 4;
				Actor.focusActor.sprite.drawFrame(graphics, 1, frame, 120, 240, 0, 0, 0);
			} else if (weaponType == 4) {
				frame = frameCounter / 2 % 4;
				Actor.focusActor.sprite.drawFrame(graphics, 1, frame, 120, 230, 0, 0, 0);
			}
		}

		for (int i=0; i<cellLocked.length; i++) {
			if (cellLocked[i]) {
				cursor.sprite.drawFrame(graphics, 1, frameCounter % 4, gridCells[i][0], gridCells[i][1], 0, 0, 0);
			}
		}

		// Maps menuCursor to a cell in reverse: 0 gives cell 0, 1 gives cell 4 and 4 gives cell 1.
		// Only menuCursor values 0 to 5 give a valid cell.
		int cell = 5 - menuCursor;
		cell %= 5;
		cursor.setAnimation(3);
		cursor.posX = gridCells[cell][0];
		cursor.posY = gridCells[cell][1];
		cursor.draw(0,0);
		cursor.advanceFrame();

		if (isJustPressed(65568)) {
			// Unlocking needs a remaining unlock and, except for cell 0, the cell before it
			// already unlocked.
			if (cellCount > 0 && (cell == 0 || cellLocked[cell - 1])) {
				cellCount--;
				cellLocked[cell] = true;
			}
		} else if (isJustPressed(131072)) {
			// Leaving sets menuCursor to 4 and returns to state 31, as the purchase menu's back
			// key also does.
			menuCursor = 4;

			focusActor.setAnimation(9);
			setState(31);
		}

		handleMenuInput(5);
	}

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

    /**
     * Every frame this snapshots the current selections, draws them and a three-slot carousel, and
     * picks the entry whose texts scroll. Input is handled only after that, so a commit can use
     * the snapshots as the old values.
     */
    private static void drawUpgradeScreen() {
        clearMenuArea();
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
        int widthA = measureTextHeight(getString(0, 350 + boundsBottom), 140);
        int widthB = measureTextHeight(getString(0, 377 + boundsBottom), 140);
        // Clips to the 140 by 66 description box, so scrolled text is cut at y 180 and y 246; the
        // full-screen clip is restored right after.
        graphics.setClip(50, 180, 140, 66);
        drawWrappedColored(graphics, 16777215, getString(0, 103 + boundsBottom), 50, pendingKey - 20, 20, 140, 10);
        drawWrappedColored(graphics, 16777215, getString(0, 377 + boundsBottom), 50, pendingKey, 20, 140, 10);
        drawWrappedColored(graphics, 16777215, getString(0, 350 + boundsBottom), 50, pendingKey + widthB, 20, 140, 10);
        graphics.setClip(0, 0, 240, 320);
        // Scroll the description upward and restart it once it has left the box.
        pendingKey--;
        int prevRow = menuRow;
        // E.g. with widthA 30 and widthB 20, the scroll resets once pendingKey drops below 130,
        // when the bottom of the last text passes y 180.
        if (pendingKey + widthA + widthB < 180) {
            pendingKey = -1;
        }
        // In row mode this key only returns to column mode, putting the row at Actor.attackType;
        // in column mode it leaves to state 31.
        if (isJustPressed(131072)) {
            if (menuMode != 0) {
                menuMode = 0;
                menuColumn = 0;
                menuRow = Actor.attackType;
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
            if (!Actor.isTouchMode) {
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
        drawSmallTextColored(graphics, 16777215, new StringBuffer().append(lastX).append("").toString(), 125, 106, 40);
        drawSmallTextColored(graphics, 16777215, new StringBuffer().append(hitTable[0]).append("").toString(), 125, 126, 40);
        drawSmallTextColored(graphics, 16777215, new StringBuffer().append(ammo).append("").toString(), 125, 165, 40);
        drawSmallTextColored(graphics, 16777215, new StringBuffer().append(healthStat).append("").toString(), 125, 202, 40);
        drawSmallTextColored(graphics, 16777215, new StringBuffer().append(clipWidth).append("").toString(), 125, 240, 40);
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
        clearMenuArea();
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
                drawWrappedColored(graphics, 16777215, getString(0, 442), 38, 112, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 443), 38, 178, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 444), 38, 198, 20, 160, 6);
                break;
            case 7:
                drawWrappedColored(graphics, 16777215, getString(0, 445), 38, 112, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 446), 38, 178, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 447), 38, 198, 20, 160, 6);
                break;
            case 10:
                drawWrappedColored(graphics, 16777215, getString(0, 448), 38, 112, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 449), 38, 178, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 450), 38, 198, 20, 160, 6);
                break;
            case 13:
                drawWrappedColored(graphics, 16777215, getString(0, 451), 38, 112, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 452), 38, 178, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 453), 38, 198, 20, 160, 6);
                break;
            case 19:
                drawWrappedColored(graphics, 16777215, getString(0, 454), 38, 112, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 455), 38, 178, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 456), 38, 198, 20, 160, 6);
                break;
            case 22:
                drawWrappedColored(graphics, 16777215, getString(0, 457), 38, 112, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 458), 38, 178, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 459), 38, 198, 20, 160, 6);
                break;
            case 25:
                drawWrappedColored(graphics, 16777215, getString(0, 460), 38, 112, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 461), 38, 178, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 462), 38, 198, 20, 160, 6);
                break;
            case 28:
                drawWrappedColored(graphics, 16777215, getString(0, 463), 38, 112, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 464), 38, 178, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 465), 38, 198, 20, 160, 6);
                break;
            case 31:
                drawWrappedColored(graphics, 16777215, getString(0, 466), 38, 112, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 467), 38, 178, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 468), 38, 198, 20, 160, 6);
                break;
            case 36:
                drawWrappedColored(graphics, 16777215, getString(0, 469), 38, 112, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 470), 38, 178, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 471), 38, 198, 20, 160, 6);
                break;
            case 39:
                drawWrappedColored(graphics, 16777215, getString(0, 472), 38, 112, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 473), 38, 178, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 474), 38, 198, 20, 160, 6);
                break;
            case 42:
                drawWrappedColored(graphics, 16777215, getString(0, 475), 38, 112, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 476), 38, 178, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 477), 38, 198, 20, 160, 6);
                break;
            case 45:
                drawWrappedColored(graphics, 16777215, getString(0, 478), 38, 112, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 479), 38, 178, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 480), 38, 198, 20, 160, 6);
                break;
            case 48:
                drawWrappedColored(graphics, 16777215, getString(0, 481), 38, 112, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 482), 38, 178, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 483), 38, 198, 20, 160, 6);
                break;
            case 53:
                drawWrappedColored(graphics, 16777215, getString(0, 484), 38, 112, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 485), 38, 178, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 486), 38, 198, 20, 160, 6);
                break;
            case 56:
                drawWrappedColored(graphics, 16777215, getString(0, 487), 38, 112, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 488), 38, 178, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 489), 38, 198, 20, 160, 6);
                break;
            case 59:
                drawWrappedColored(graphics, 16777215, getString(0, 490), 38, 112, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 491), 38, 178, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 492), 38, 198, 20, 160, 6);
                break;
            case 62:
                drawWrappedColored(graphics, 16777215, getString(0, 493), 38, 112, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 494), 38, 178, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 495), 38, 198, 20, 160, 6);
                break;
            case 65:
                drawWrappedColored(graphics, 16777215, getString(0, 496), 38, 112, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 497), 38, 178, 20, 160, 6);
                drawWrappedColored(graphics, 16777215, getString(0, 498), 38, 198, 20, 160, 6);
                break;
            default:
                drawWrappedColored(graphics, 16777215, getString(0, 499 + phase), 38, 112, 20, 160, 6);
                break;
        }
        // Slots 0..5 draw strings 311 + slot and 320 + slot at fixed positions, so several flagged
        // slots are drawn on top of each other; slots 6..9 only clear digitsDirty.
        for (int slot = 0; slot < 10; slot++) {
            if (cooldowns[slot] == 1 && cooldowns[slot] == 1) {
                if (slot < 6) {
                    digitsDirty = true;
                    drawWrappedColored(graphics, 16777215, getString(0, 311 + slot), 128, 130, 0, 80, 6);
                    drawWrappedColored(graphics, 16777215, getString(0, 320 + slot), 120, 143, 17, 230, 6);
                } else {
                    digitsDirty = false;
                }
            }
        }
        // In stage 1, when digitsDirty is false, a blank text box is drawn.
        if (!digitsDirty && stage == 1) {
            drawWrappedColored(graphics, 16777215, " ", 120, 193, 17, 210, 6);
        }
        if (isJustPressed(131072)) {
            if (menuCursor != 4) {
                menuCursor = 4;
                focusActor.setAnimation(9);
            }
            setState(31);
        }
        clearMenuArea();
    }

    /**
     * Confirmation panel: the 262144 mask goes to state 9 with stage 0 and resets the game, the
     * menus and the music, while the 131072 mask returns to state 31.
     */
    private static void drawQuitPrompt() {
        graphics.setColor(0);
        graphics.fillRect(8, 72, 224, 196);
        drawWrappedColored(graphics, 16777215, getString(0, 301), 120, 188, 17, 230, 6);
        drawFooter(getString(0, 27), getString(0, 22));
        if (isJustPressed(262144)) {
            stage = 0;
            System.gc();
            setState(9);
            isTitleShown = true;
            resetGameState();
            resetMenuState();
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
            drawWrappedOutlined(graphics, 16711680, 16777215, getString(0, 572), 120, 170, 17, 230, 4);
        } else {
            cursor.sprite.drawFrame(graphics, 7 + stage, 120, 160, 0, 0, 0);
            // The marker's x is 25 + rowOffsets[row][0] + column * 36 - 29 and its y is 91 +
            // rowOffsets[row][1] + 7; e.g. cell 13 is row 2, column 3, giving x = rowOffsets[2][0]
            // + 104 and y = rowOffsets[2][1] + 98.
            cursor.sprite.drawFrame(graphics, 34, 25 + Updatable.rowOffsets[selectedCell / 5][0] + selectedCell % 5 * 36 - 29, 91 + Updatable.rowOffsets[selectedCell / 5][1] + 7, 0, 0, 0);
        }
        // In state 8 the screen is neither cleared nor able to leave on the 131072 mask.
        if (state != 8) {
            clearMenuArea();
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
        sprites[0].drawFrame(graphics, 2, frameCounter / 3 % 4, 75, 153, 0, 0, 0);
        drawTextAt(graphics, bestScores[0], 82, 204, 0);
        drawTextAt(graphics, animTable[0], 115, 204, 0);
        drawTextAt(graphics, hitTable[0], 82, 228, 0);
        drawTextAt(graphics, bonusRate, 160, 100, 0);
        // Above 999 the cash number is one digit wider, so the separator shifts right by 6 pixels
        // and the bonus by 4.
        if (cashOnHand > 999) {
            drawTextAt(graphics, cashOnHand, 82, 182, 0);
            sprites[11].drawPlainFrame(graphics, 10, 111, 177, 0);
            drawTextAt(graphics, cashBonus, 119, 182, 0);
        } else {
            drawTextAt(graphics, cashOnHand, 82, 182, 0);
            sprites[11].drawPlainFrame(graphics, 10, 105, 177, 0);
            drawTextAt(graphics, cashBonus, 115, 182, 0);
        }
        sprites[11].drawPlainFrame(graphics, 10, 105, 200, 0);
        drawTextAt(graphics, gems, 168, 225, 0);
        drawTextAt(graphics, clipWidth + bonusRate, 164, 248, 0);
        graphics.setColor(14200896);
        graphics.drawRect(157, 118, 50, 12);
        graphics.setColor(16776174);
        // The energy fill spans up to 49 pixels inside the 50-pixel frame, and energyMax must not
        // be 0; e.g. clipHeight 30 out of 60 fills 24 pixels.
        graphics.fillRect(158, 119, clipHeight * 49 / energyMax, 11);
        // When bonusRate is 50, string 146 is shown in place of the number.
        if (bonusRate != 50) {
            drawTextAt(graphics, clipHeight, 187, 126, 1);
        } else if (bonusRate == 50) {
            drawSmallTextColored(graphics, 16711680, getString(0, 146), 187, 127, 3);
        }
        drawTextAt(graphics, ammo, 82, 249, 0);
        // Uses the same string id base as the upgrade screen's first description, so it shows the
        // text for the column 0 selection.
        drawSmallTextColored(graphics, 65280, getString(0, 103 + comboCount2), 155, 152, 6);
        drawSmallTextColored(graphics, 16742957, new StringBuffer().append("").append(coins).toString(), 107, 256, 0);
        if (isJustPressed(131072)) {
            setState(31);
        }
    }

    /*
     * Runs the shop screens, a stage picker that pans a backdrop, a level list with a confirm step,
     * and the per-frame actor update and depth-sorted draw of a canvas game, all through shared static
     * state. Each menu method draws its screen and reads input once per call, so it must be called
     * every frame while its state is active, and it leaves by calling setState. The shops and the
     * level list share comboCount (first visible row), drawLevelIcon (selected row) and chargeLevel
     * (scrollbar thumb y). updateFrame ties play together: input, then scripts or actor updates,
     * rendering, an optional transition and finally the camera.
     */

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
        drawSmallTextColored(graphics,0xffffff, new StringBuffer().append(getString(0, 285)).append("").toString(), 90, 50, 0);
        drawSmallTextColored(graphics,0xffffff, new StringBuffer().append(getString(0, 286)).append("").toString(), 90, 70, 0);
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

        if(bonusCharges[Updatable.upgradeTable[property_k][0]] == 10)  //max properties bought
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
          int quantityNum=bonusCharges[iconId];
          sprites[17].drawFrame(graphics, iconId+27, 45, 109+26*i1, 0, 0, 0);
          drawSmallTextColored(graphics, property_i, new StringBuffer().append(getString(0, nameId)).append("(").append(quantityNum).append(")").toString(), 60, 109 + 26 * i1, 6);
          drawSmallTextColored(graphics, property_i, new StringBuffer().append(priceNum).append("").toString(), 178, 109 + 26 * i1, 3);
        }
    // The description string id is the row's name id plus 12.
    drawSmallTextColored(graphics, 0x00ffff, getString(0, Updatable.upgradeTable[k + drawLevelIcon][1] - 79 + 91), 120, 226, 17);
    drawSmallTextColored(graphics,0xff7a2d, new StringBuffer().append("").append(coins).toString(), 135, 267, 6);	//Show number of points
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
            saveGame();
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
        drawSmallTextColored(graphics,0xffffff, getString(0, 160), 120, 150, 3);
        drawSmallTextColored(graphics,0xffffff, getString(0, 161), 120, 170, 3);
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
        drawSmallTextColored(graphics,0xffffff, new StringBuffer().append(getString(0, 285)).append("").toString(), 90, 50, 0);
        drawSmallTextColored(graphics,0xffffff, new StringBuffer().append(getString(0, 286)).append("").toString(), 90, 70, 0);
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
          drawSmallTextColored(graphics, property_i, new StringBuffer().append(getString(0, nameId)).append("(").append(quantityNum).append(")").toString(), 60, 109 + 26 * i1, 6);
          drawSmallTextColored(graphics, property_i, new StringBuffer().append(priceNum).append("").toString(), 178, 109 + 26 * i1, 3);
        }
    // The description string id is the item's column-0 id plus 377.
    drawSmallTextColored(graphics, 0x00ffff, getString(0, Updatable.itemTable[k + drawLevelIcon][0] + 377), 120, 226, 17);
    drawSmallTextColored(graphics,0xff7a2d, new StringBuffer().append("").append(coins).toString(), 135, 267, 6);	//Show number of points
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
            saveGame();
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
        drawSmallTextColored(graphics,0xffffff, getString(0, 160), 120, 150, 3);
        drawSmallTextColored(graphics,0xffffff, getString(0, 161), 120, 170, 3);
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
	        drawSmallTextColored(graphics,0xffffff, getString(0, 426), 120, 160, 3);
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
        // Entries map to stages 0, 3, 7, 6, 5 and 9. The last four need a minimum phase,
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
                if(phase >= 32)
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
                if(phase >= 14)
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
                if(phase >= 49)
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
                if(phase >= 69)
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
        // Before going back to state 8, phase drops by one when the stage table row at
        // phase has -3 in column 1.
        if(Updatable.tutorialSteps[phase][1] == -3)
            phase--;
        setState(8);
        }
    }

/**
 * Level list with a 5-row window. Fire arms a confirm step that shows message 174 or 175; while
 * armed, OK goes to state 41 and fire2 goes to state 39.
 */
static final void updateLevelList()
    {
    drawSmallTextColored(graphics,0, getString(0, 72), 60, 80, 33);
    drawSmallTextColored(graphics,0, getString(0, 157), 175, 80, 33);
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
        drawSmallTextColored(graphics,j1, getString(0, k1), 60, 109 + 29 * l, 33);
        drawSmallTextColored(graphics,j1, new StringBuffer().append(l1).append(getString(0, 159)).toString(), 175, 109 + 29 * l, 33);
        }

    drawWrappedColored(graphics,0xff0000, getString(0, 168 + drawLevelIcon), 120, 223, 17, 230, 4);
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
            drawMessageScreen(174);
        } else
            {
            drawMessageScreen(175);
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
            // 0x100, is drawn unless the game is paused (isGameOver). In that case, if it is
            // Actor.currentSprite, that link is released and cleared.
            if(!actor.isNearPlayer() && (actor.flags & 0x10) == 0 && (actor.flags & 0x100) == 0)
                {
                // Add the item to the drawing list
                if(!isGameOver)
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

        // Pooled effects are drawn only while hasActiveScripts() is true, and only those for which
        // isNearPlayer() is true and flag 0x80 is clear.
        if(hasActiveScripts())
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
 * The head actor, its linkedActor and its child update first. Actor.actionDone is then
 * cleared before the other actors update, so one trigger per frame can fire again.
 */
private static void updateActors()
    {
    activeHead.update3();
    if(activeHead.child2 != null)
        activeHead.child2.update3();
    if(activeHead.child != null)
        activeHead.child.update3();
    Actor.actionDone = false;
    for(int i = 0; i < activeCount; i++)
        {
            if(activeActors[i] == null) continue;


            // An actor updates when flag 0x100 is clear and either its distance is below 2 with
            // flag 0x20 clear, or flag 0x10 forces it. The slot is checked for null again after
            // update3, because an update can empty it.
            if((activeActors[i].flags & 0x100) == 0 && (activeActors[i].distance < 2 && (activeActors[i].flags & 0x20) == 0 || (activeActors[i].flags & 0x10) != 0))
                {
                activeActors[i].update3();
                if(activeActors[i] != null && activeActors[i].child2 != null)
                    activeActors[i].child2.update3();
                if(activeActors[i] != null && activeActors[i].child != null)
                    activeActors[i].child.update3();
                    }
                }
    }

/**
 * One gameplay frame. While hasActiveScripts() is true, scripts run in place of actor updates.
 */
private static void updateFrame()
    {
    updateInputState();
    if(hasActiveScripts())
            updateScripts();
    else
        updateActors();
    // When the map is marked dirty, every pending script runs to completion in this frame. Keys
    // are cleared afterwards so presses made during that run are not used by play.
    if(isMapDirty)
        {
        for(; hasActiveScripts(); updateScripts());
        isMapDirty = false;
        clearKeys();
        }
    renderScene();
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
    drawOutlinedString(graphics,getString(0, 573), 120, 105, 17, 0xffffff, 0xff0000);
    drawOutlinedString(graphics,getString(0, 606), 120, 135, 17, 0xffffff, 0xff0000);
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
    activeHead.velX = 0; // Set the horizontal speed to 0.
    activeHead.velY = 0; // Set the vertical speed to 0.

    menuPanel.setAnimation(1);
    menuPanel.posX = 120;
    menuPanel.posY = 247;
    menuPanel.draw(0, 0); 		// Draw Actor.
    menuPanel.advanceFrame();	// and play the animation.

    if(menuPanel.isAnimationFinished()) // The animation has finished
        gestureTime = 2;// Update the progress.
    }

    /*
     * Draws one frame of the game and runs its title and stage-select menus on the MIDP Canvas, with
     * every piece of state kept in static fields. renderScene is the per-frame entry point. It moves
     * score counters along, paints the background, the parallax sprite layers and the actors, then the
     * shading, text and HUD, and last the overlay actors and bonus timers. The menu methods clear the
     * screen, wrap menuCursor on key presses and hand control on through setState. Because every
     * helper draws through the shared graphics field, renderScene must restore that field before the
     * later helpers run.
     */
    /**
     * All fields are static, so the drawing helpers share one camera (cameraX2, cameraY3), one
     * animation clock (frameCounter) and one target (graphics) with no instance needed.
     */

   /**
    * Order matters: map layers, then actors, then shade, text and HUD on top, and the overlays
    * only after the target is restored.
    */
   private static void renderScene() {
      int offsetX = 0;
      int offsetY = 0;
      // For example, bestScores[0]=3 and animTable[0]=5 need two multiples of 35, so about 70
      // ticks, to catch up.
      if(lastTickTime % 35L == 0L) {
         if(bestScores[0] < animTable[0]) {
            ++bestScores[0];
         }

         if(bestScores[1] < animTable[1]) {
            ++bestScores[1];
         }

         if(bestScores[2] < animTable[2]) {
            ++bestScores[2];
         }
      }

      // draw into the off-screen buffer so the frame can be faded afterwards
      if(isMouseDown) {
         // The old target is saved first so it can be restored below; Actor.canvasGraphics is
         // changed too so actor draws land on the same surface.
         savedBuffer = graphics;
         Actor.canvasGraphics = graphics = mainGraphics;
      }

      // When flipped, all map layers are skipped and offsetX and offsetY stay 0; the fill is 330
      // rows tall while the other fills use 320.
      if(Actor.flipped) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 330);
      } else {
         if(sprites[29] != null) {
            sprites[29].drawFrame(graphics, 0, 0, bgSrcX, bgSrcY, bgFrame, 0, 0);
         }

         // parallax offset of the background layers relative to the camera
         offsetX = cameraX2 * (messageOffset - 13) / (fadeCounter - 13);
         offsetY = cameraY3 * (messageLength - 18) / (fadeStep - 18);
         // The top map and sprite layers use the scaled offsets, while the bottom map and the
         // effect sprite use the full camera position.
         drawTopMap(offsetX, offsetY);
         drawSpriteLayers(offsetX, offsetY);
         updateEffectSprite();
         drawBottomMap(cameraX2, cameraY3);
      }

      drawActors();
      updateScene();
      // Stage 3 never gets the shade, even while flashing.
      if(flashing && stage != 3) {
         drawShade(0, 0, 240, 320);
      }

      drawFishes();
      drawMenuText();
      updateSprites();
      // The HUD is hidden while a dialog is open and in state 21, and the footer below only shows
      // while a dialog is open.
      if(!isShowingDialog && state != 21) {
         paintHud();
      }

      drawLetterbox();
      if(isShowingDialog) {
         drawFooter(getString(0, 30), "");
      }

      if(isMouseDown) {
         // The fade is applied to mainGraphics before the saved target comes back, and clearing
         // the flag keeps the redirect to a single frame.
         drawFrameBuffer(0, 0, 240, 320, 100, true);
         Actor.canvasGraphics = graphics = savedBuffer;
         isMouseDown = false;
      }

      // These run after the restore, so the overlays and bonus timers are never faded.
      updateSprites2();
      if(bonus1Pending) {
         updateBonusTimerA();
      }

      if(bonus2Pending) {
         updateBonusTimerB();
      }

      if(aboutPending) {
         updateBonusTimerC();
      }

      if(bonus4Pending) {
         updateBonusTimerD();
      }

   }

   /**
    * For each layer, entry i is drawn at its stored position minus the offset. The frame is
    * frameCounter % (steps*2) / 2, so each frame holds for two ticks: steps=3 gives 0,0,1,1,2,2
    * and then repeats. A steps value of 0 makes the modulo throw.
    */
   private static void drawSpriteLayers(int offsetX, int offsetY) {
      int index;
      if(sprites[28] != null) {
         for(index = 0; index < collectedKeys; ++index) {
            sprites[28].drawFrame(graphics, enemyAnimFlips[index], frameCounter % (enemyAnimSteps[index] * 2) / 2, enemyAnimFrames[index] - offsetX, enemyAnimTimes[index] - offsetY, enemyAnimOffsets[index], 0, 0);
         }
      }

      if(sprites[30] != null) {
         for(index = 0; index < hitCount; ++index) {
            sprites[30].drawFrame(graphics, playerAnimFlips[index], frameCounter % (playerAnimSteps[index] * 2) / 2, playerAnimFrames[index] - offsetX, playerAnimTimes[index] - offsetY, playerAnimOffsets[index], 0, 0);
         }
      }

      if(sprites[35] != null) {
         for(index = 0; index < flameCount; ++index) {
            sprites[35].drawFrame(graphics, bombAnimFlips[index], frameCounter % (bombAnimSteps[index] * 2) / 2, bombAnimFrames[index] - offsetX, bombAnimTimes[index] - offsetY, bombAnimOffsets[index], 0, 0);
         }
      }

      if(sprites[37] != null) {
         // For this layer, lastAction is the count, and effectShortsA and effectShortsB give x and
         // y.
         for(index = 0; index < lastAction; ++index) {
            sprites[37].drawFrame(graphics, effectShortsC[index], frameCounter % (effectShortsE[index] * 2) / 2, effectShortsA[index] - offsetX, effectShortsB[index] - offsetY, effectShortsD[index], 0, 0);
         }
      }

   }

   /**
    * State -1 means not drawn. State 5 removes the actor through removeActor, but the effectSprite
    * field keeps its reference.
    */
   private static void updateEffectSprite() {
      if(effectSprite != null && effectSprite.state != -1 && effectSprite.state != 5) {
         effectSprite.draw(cameraX2, cameraY3);
         effectSprite.advanceFrame();
      } else if(effectSprite != null && effectSprite.state == 5) {
         removeActor(effectSprite);
      }

   }

   /**
    * Only x is shifted by the camera, so these entries stay at a fixed height on screen.
    */
   private static void drawFishes() {
      if(sprites[31] != null) {
         for(int index = 0; index < fishCount; ++index) {
            sprites[31].drawFrame(graphics, effectFlips[index], frameCounter % (effectSteps[index] * 2) / 2, effectFrames[index] - cameraX2, effectTimes[index], effectOffsets[index], 0, 0);
         }
      }

   }

   /**
    * Also draws the timed dialog and the bonus overlays. activeHead is dereferenced without a null
    * check, so it must be set before this runs.
    */
   private static void updateSprites2() {
      // The exit actor animates only in phase 16 with isEffectActive. Otherwise, outside state 66,
      // its counters and state are reset to 0 every frame, so it starts again from frame 0 next
      // time.
      if(exitActor != null && exitActor.state != -1 && isEffectActive && phase == 16) {
         exitActor.draw(cameraX2, cameraY3);
         exitActor.advanceFrame();
      } else if(exitActor != null && state != 66) {
         exitActor.cooldown2 = 0;
         exitActor.elapsedTicks = 0;
         exitActor.animFrame = 0;
         exitActor.pendingAction = 0;
         exitActor.state = 0;
      }

      if(isShowingDialog) {
         graphics.setColor(0);
         graphics.fillRect(49, 114, 142, 92);
         drawSmallTextColored(graphics, 16777215, getString(0, 59), 120, 160, 3);
         cursor.sprite.drawFrame(graphics, 46, 120, 160, 0, 0, 0);
         // The dialog stays up for 10 calls and then closes itself, resetting the timer for its
         // next use.
         ++dialogTimer;
         if(dialogTimer >= 10) {
            isShowingDialog = false;
            dialogTimer = 0;
         }
      }

      // The three bonus actors appear only once activeHead is in state 36 at animation frame 2 or
      // later.
      if(bonusActor != null && bonusActor.state != -1 && activeHead.state == 36 && activeHead.animFrame >= 2) {
         bonusActor.draw(cameraX2, cameraY3);
         bonusActor.advanceFrame();
      }

      if(bonusActorB != null && bonusActorB.state != -1 && activeHead.state == 36 && activeHead.animFrame >= 2) {
         bonusActorB.draw(cameraX2, cameraY3);
         bonusActorB.advanceFrame();
      }

      if(bonusActorC != null && bonusActorC.state != -1 && activeHead.state == 36 && activeHead.animFrame >= 2) {
         bonusActorC.draw(cameraX2, cameraY3);
         bonusActorC.advanceFrame();
      }

      if(activeHead.state == 40 && activeHead.animFrame >= 2) {
         // While activeHead stays in state 40 past frame 2, deathDelay is set back to 120 and
         // particles update on every frame.
         deathDelay = 120;
         updateParticles();
      }

   }

   private static void drawMenuText() {
      // System face, plain style, small size, using the MIDP Font constants.
      graphics.setFont(Font.getFont(0, 0, 8));
      int leftCount = 0;
      int rightCount = 0;
      int line;
      // With gameOver2 set in touch mode, neither branch runs and nothing is drawn.
      if(!gameOver2 && Actor.isTouchMode) {
         switch(lastKey) {
         case 0:
            // Case 0 has no break, so after drawing it falls into case 3's return; the string
            // changes only when all four flags are set.
            if(flagB && flagC && flagA && flagD) {
               drawOutlinedString(graphics, getString(0, 428), 10, 80, 0, 255, 16777215);
            } else {
               drawOutlinedString(graphics, getString(0, 427), 10, 80, 0, 255, 16777215);
            }
         case 3:
            return;
         case 1:
            for(line = 0; line < 5; ++line) {
               drawOutlinedString(graphics, getString(0, 429 + line), 10, 80 + 20 * line, 0, 255, 16777215);
            }
            // The break leaves the switch and reaches the end of the method, so it acts like a
            // return.
            break;
         case 2:
            drawOutlinedString(graphics, getString(0, 436), 10, 80, 0, 255, 16777215);
            break;
         case 4:
            for(line = 0; line < 2; ++line) {
               drawOutlinedString(graphics, getString(0, 434 + line), 10, 80 + 20 * line, 0, 255, 16777215);
            }

            return;
         }
      } else if(!Actor.isTouchMode) {
         switch(phase) {
         case 0:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 437), 10, 80, 0, 230, 4);
            return;
         case 1:
            for(line = 0; line < 2; ++line) {
               drawWrappedOutlined(graphics, 255, 16777215, getString(0, 438 + line), 10, 80 + 20 * line, 0, 230, 4);
            }

            return;
         case 2:
         case 3:
         case 6:
         case 9:
         case 12:
         case 15:
         case 17:
         case 18:
         case 20:
         case 21:
         case 23:
         case 24:
         case 26:
         case 27:
         case 29:
         case 30:
         case 32:
         case 33:
         case 34:
         case 35:
         case 37:
         case 38:
         case 40:
         case 41:
         case 43:
         case 44:
         case 46:
         case 47:
         case 49:
         case 50:
         case 51:
         case 52:
         case 54:
         case 55:
         case 57:
         case 58:
         case 60:
         case 61:
         case 63:
         case 64:
         default:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 499 + phase), 10, 80, 0, 230, 4);
            return;
         case 4:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 442), 10, 80, 0, 230, 4);
            return;
         case 5:
            drawOutlinedString(graphics, getString(0, 437), 10, 80, 0, 255, 16777215);
            return;
         case 7:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 445), 10, 80, 0, 230, 4);
            return;
         case 8:
            drawOutlinedString(graphics, getString(0, 437), 10, 80, 0, 255, 16777215);
            return;
         case 10:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 448), 10, 80, 0, 230, 4);
            return;
         case 11:
            drawOutlinedString(graphics, getString(0, 437), 10, 80, 0, 255, 16777215);
            return;
         case 13:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 451), 10, 80, 0, 230, 4);
            return;
         case 19:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 454), 10, 80, 0, 230, 4);
            return;
         case 22:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 457), 10, 80, 0, 230, 4);
            return;
         case 25:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 460), 10, 80, 0, 230, 4);
            return;
         case 28:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 463), 10, 80, 0, 230, 4);
            return;
         case 31:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 466), 10, 80, 0, 230, 4);
            return;
         case 36:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 469), 10, 80, 0, 230, 4);
            return;
         case 39:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 472), 10, 80, 0, 230, 4);
            return;
         case 42:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 475), 10, 80, 0, 230, 4);
            return;
         case 45:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 478), 10, 80, 0, 230, 4);
            return;
         case 48:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 481), 10, 80, 0, 230, 4);
            return;
         case 53:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 484), 10, 80, 0, 230, 4);
            return;
         case 56:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 487), 10, 80, 0, 230, 4);
            return;
         case 59:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 490), 10, 80, 0, 230, 4);
            return;
         case 62:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 493), 10, 80, 0, 230, 4);
            return;
         // The last case has no return, but nothing follows the switch, so the result is the same.
         case 65:
            drawWrappedOutlined(graphics, 255, 16777215, getString(0, 496), 10, 80, 0, 230, 4);
         }
      }

   }

   /**
    * The screen is cleared each call. Mask 16388 moves the cursor back and mask 33024 moves it
    * forward, wrapping over 0 to 4, and either of the two other masks confirms. State 14 blocks
    * all of them.
    */
   private static void updateTitleScreen() {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(65535);
      graphics.fillRect(0, 0, 240, 320);
      if(!gameOver2) {
         drawFooter("", getString(0, 26));
         sprites[11].drawFrame(graphics, 25, 218, 320, 0, 0, 0);
      }

      if(isJustPressed(16388) && state != 14) {
         if(menuCursor > 0) {
            --menuCursor;
         } else {
            menuCursor = 4;
         }

      } else if(isJustPressed(33024) && state != 14) {
         if(menuCursor < 4) {
            ++menuCursor;
         } else {
            menuCursor = 0;
         }

      } else if((isJustPressed(65568) || isJustPressed(262144)) && state != 14) {
         switch(menuCursor) {
         case 0:
            graphics.setColor(65535);
            graphics.fillRect(0, 0, 240, 320);
            setState(48);
            return;
         case 1:
            graphics.setColor(65535);
            graphics.fillRect(0, 0, 240, 320);
            setState(38);
            return;
         case 2:
            menuCursor = 0;
            graphics.setColor(65535);
            graphics.fillRect(0, 0, 240, 320);
            // Choice 2 resets playerLuck and menuCursor before entering state 37 and starting a
            // track.
            playerLuck = 0;
            setState(37);
            startTrack(0, 7, -1, true);
            return;
         case 3:
            graphics.setColor(65535);
            graphics.fillRect(0, 0, 240, 320);
            setState(50);
            return;
         case 4:
            menuCursor = 0;
            setState(51);
         default:
         }
      }
   }

   /**
    * Same wrap logic as the title screen, but bounded by menuItemCount. Example: with five items,
    * cursor 0 moving back goes to 4. A cursor left at 5 from boss mode goes to 4 on back or to 0
    * on forward.
    */
   private static void updateMenuSelection() {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(65535);
      graphics.fillRect(0, 0, 240, 320);
      if(!bossActive) {
         menuItemCount = 5;
      } else if(bossActive) {
         menuItemCount = 6;
      }

      if(isJustPressed(16388) && state != 14) {
         if(menuCursor > 0) {
            --menuCursor;
         } else {
            menuCursor = menuItemCount - 1;
         }
      } else if(isJustPressed(33024) && state != 14) {
         if(menuCursor < menuItemCount - 1) {
            ++menuCursor;
         } else {
            menuCursor = 0;
         }
      } else if(canSelect && (isJustPressed(65568) || isJustPressed(262144)) && state != 14) {
         switch(menuCursor) {
         case 0:
            stage = 2;
            System.gc();
            setState(9);
            break;
         case 1:
            stage = 3;
            System.gc();
            setState(9);
            break;
         case 2:
            stage = 4;
            System.gc();
            setState(9);
            break;
         case 3:
            stage = 5;
            System.gc();
            setState(9);
            break;
         case 4:
            stage = 6;
            System.gc();
            setState(9);
            break;
         case 5:
            stage = 9;
            System.gc();
            setState(9);
         }

         // These run after any confirm, even if the cursor matched no case, so the state is always
         // reset and the music stopped.
         isTitleShown = true;
         resetGameState();
         resetMenuState();
         stopAllMusic();
      } else if(isJustPressed(131072)) {
         menuCursor = 4;
         setState(8);
      }

      drawFooter(getString(0, 27), getString(0, 28));
   }

   /**
    * The back mask returns to state 8 with the title cursor on choice 3.
    */
   private static void drawMessageBox() {
      graphics.setColor(0);
      graphics.fillRect(10, 72, 225, 130);
      drawSmallTextColored(graphics, 16777215, getString(1, 172), 120, 160, 33);
      if(isJustPressed(131072)) {
         menuCursor = 3;
         setState(8);
      }

      drawFooter(getString(0, 27), "");
   }

   private static void fillScreen(int color) {
      // The clip is reset first so the fill covers the full 240x320 even if an earlier draw
      // narrowed it.
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(color);
      graphics.fillRect(0, 0, 240, 320);
   }

   /**
    * No bounds check, so index must be a valid slot in counters.
    */
   public static final void incrementCounter(int index) {
      ++counters[index];
   }

   /**
    * Only the first five entries are cleared, so counters needs at least five.
    */
   public static final void resetCounters2() {
      for(int index = 0; index < 5; ++index) {
         counters[index] = 0;
      }

   }

    /*
     * A J2ME Canvas whose static methods run once per frame as screen-state handlers: each sets a
     * 240x320 clip, clears or fills part of the screen, draws a panel animation or scrolling text, and
     * then changes state through setState when a key is pressed or an animation ends. The handlers
     * share progress through static fields: stage selects the branch (bit tests and
     * Updatable.nextStageTable), chapterIndex counts advances, overlayIndex and creditsY hold scroll
     * offsets, and paused with keyHeldCount decide the level reward. Starting a level goes through
     * tryStartLevel, which restores stats and resets sprites, while prepareLevel later loads the goal
     * for Actor.waveIndex.
     */

	/**
	 * Runs the end-of-level screen: while paused it slides the reward text in, picks the stage's
	 * panel drawing, and once the slide is done and a key is pressed (or a stage forces it) grants
	 * the reward, advances the stage, saves, and routes to state 2, 67 or 9.
	 */
	private static void drawSlideIn() {
		graphics.setClip(0, 0, 240, 320);
		// Keeps the offset from going past its resting value, so the later "<= -220" tests mean
		// the slide has finished.
		if (overlayIndex <= -220) overlayIndex = -220;

		if (paused) {
			// The purchase list is cleared here and rebuilt by buildPurchaseList only after the
			// reward is granted below.
			resetPurchaseList();
			if (overlayIndex > -220) overlayIndex -= 20;
			switch (keyHeldCount) {
				case 4:
					drawOutlinedString(graphics, getString(0, 443), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 444), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 7:
					drawOutlinedString(graphics, getString(0, 446), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 447), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 10:
					drawOutlinedString(graphics, getString(0, 449), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 450), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 13:
					drawOutlinedString(graphics, getString(0, 452), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 453), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 19:
					drawOutlinedString(graphics, getString(0, 455), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 456), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 22:
					drawOutlinedString(graphics, getString(0, 458), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 459), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 25:
					drawOutlinedString(graphics, getString(0, 461), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 462), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 28:
					drawOutlinedString(graphics, getString(0, 464), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 465), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 31:
					drawOutlinedString(graphics, getString(0, 467), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 468), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 36:
					drawOutlinedString(graphics, getString(0, 470), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 471), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 39:
					drawOutlinedString(graphics, getString(0, 473), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 474), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 42:
					drawOutlinedString(graphics, getString(0, 476), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 477), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 45:
					drawOutlinedString(graphics, getString(0, 479), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 480), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 48:
					drawOutlinedString(graphics, getString(0, 482), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 483), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 53:
					drawOutlinedString(graphics, getString(0, 485), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 486), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 56:
					drawOutlinedString(graphics, getString(0, 488), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 489), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 59:
					drawOutlinedString(graphics, getString(0, 491), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 492), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 62:
					drawOutlinedString(graphics, getString(0, 494), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 495), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 65:
					drawOutlinedString(graphics, getString(0, 497), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 498), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
			}
		}

		boolean usePanelDraw = false;
		boolean skipFullDraw = false;

		// 512 is 1 << 9, so this branch is stage 9; the last level (levelIndex at the final
		// levelGoals entry) resets the panel, any earlier level forces the advance below through
		// usePanelDraw.
		if ((1L << stage & 512L) != 0L) {
			boolean isLastFrame = Actor.waveIndex >= Updatable.levelGoals.length - 1;
			if (isLastFrame) {
				currentPanel.setAnimation(0);
			} else {
				usePanelDraw = true;
			}
		} else if ((1L << stage & 98304L) != 0L) {
			usePanelDraw = true;
		} else if (stage == 1) {
			skipFullDraw = true;
		} else {
			currentPanel.setAnimation(0);
		}

		if ((1L << stage & 98304L) == 0L && !usePanelDraw && !skipFullDraw) {
			currentPanel.draw(0, 0);
			currentPanel.advanceFrame();
		}

		// The message appears only after the slide has reached -220, and never once phase is 69 or
		// more.
		if (overlayIndex <= -220 && phase < 69) {
			drawOutlinedString(graphics, getString(0, 571), 120, 105, 17, 16777215, 16711680);
		}

		if (isOverlayLocked && phase < 69) {
			drawOutlinedString(graphics, getString(0, 571), 120, 105, 17, 16777215, 16711680);
		}

		// Stage 1 skips the reward entirely: it advances, saves and returns to the menu state 9
		// within the same frame.
		if (stage == 1) {
			chapterIndex++;
			stage = Updatable.nextStageTable[stage];
			dragY = -1;
			dragX = -1;
			dropY = -1;
			dropX = -1;

			currentPanel.animFrame = 0;
			saveGame();
			saveOrLoad(true);
			resetGameState();

			setState(9);
			isTitleShown = true;
			resetMenuState();
			stopAllMusic();
			return;
		}

		// Entered on a key press after the slide has finished, or unconditionally when
		// usePanelDraw is set, so stages 15 and 16 (and non-final stage 9) pass through without
		// waiting.
		if (anyPressed() && overlayIndex <= -220 || usePanelDraw) {
			if (paused) {
				overlayIndex -= 20;
				// Award coins and items for the completed level
				switch (keyHeldCount) {
					case 4: coins += 500; break;
					case 7: coins += 500; break;
					case 10: lineStarts[1] = 1; coins += 700; break;
					case 13: bonusCharges[4]++; coins += 1000; break;
					case 19: coins += 500; break;
					case 22: lineStarts[11] = 1; coins += 800; break;
					case 25: bonusCharges[6]++; coins += 800; break;
					case 28: lineStarts[2] = 1; coins += 1000; break;
					case 31: coins += 1000; break;
					case 36: bonusCharges[2]++; coins += 1000; break;
					case 39: lineStarts[18] = 1; coins += 1000; break;
					case 42: lineStarts[12] = 1; coins += 1200; break;
					case 45: lineStarts[3] = 1; coins += 1000; break;
					case 48: coins += 1500; break;
					case 53: bonusCharges[5]++; coins += 800; break;
					case 56: bonusCharges[7]++; coins += 1000; break;
					case 59: lineStarts[21] = 1; coins += 1000; break;
					case 62: lineStarts[4] = 1; coins += 1200; break;
					case 65: coins += 2000; break;
				}
				// The challenge taken in the select menu (cooldowns) is marked done for the list.
				for (int i = 0; i < 6; i++) digitBuffer[i] |= cooldowns[i];
				buildPurchaseList();
			}

			isOverlayLocked = false;
			paused = false;
			overlayIndex = 0;

			// Stage 9 returns to stage 0 without counting a chapter; every other stage counts one
			// and follows nextStageTable.
			if ((1L << stage & 512L) != 0L) {
				stage = 0;
			} else {
				chapterIndex++;
				stage = Updatable.nextStageTable[stage];
			}

			// -1 marks the drag and drop points as unset for the next stage.
			dropX = dragX = dragY = dropY = -1;

			currentPanel.animFrame = 0;
			saveGame();
			saveOrLoad(true);
			resetGameState();

			// gameOver3 takes priority over phase; phase 69 or more goes to state 67, otherwise
			// back to the menu state 9 with music stopped.
			if (gameOver3) {
				menuCursor = 0;
				setState(2);
			} else if (phase >= 69) {
				setState(67);
			} else {
				setState(9);
				isTitleShown = true;
				resetGameState();
				resetMenuState();
				stopAllMusic();
			}
			// One advance per clear: usePanelDraw would run the block below too and advance again.
			return;
		}

		// Same advance and save sequence as above, reached when the overlay lock is set instead of
		// the slide having finished.
		if (anyPressed() && isOverlayLocked || usePanelDraw) {
			isOverlayLocked = false;
			paused = false;
			overlayIndex = 0;

			if ((1L << stage & 512L) != 0L) {
				stage = 0;
			} else {
				chapterIndex++;
				stage = Updatable.nextStageTable[stage];
			}

			dropX = dragX = dragY = dropY = -1;

			// Unlike the block above, this path checks currentPanel for null before resetting its
			// frame.
			if (currentPanel != null) {
				currentPanel.animFrame = 0;
			}
			saveGame();
			saveOrLoad(true);
			resetGameState();

			if (gameOver3) {
				menuCursor = 0;
				setState(2);
			} else if (phase >= 69) {
				setState(67);
			} else {
				setState(9);
				isTitleShown = true;
				resetGameState();
				resetMenuState();
				stopAllMusic();
			}
		}
	}

	/**
	 * Loads the goal for Actor.waveIndex from Updatable.levelGoals, clears the level's
	 * progress fields, and sets the head animation for the level's mode; levelIndex must be within
	 * levelGoals.
	 */
	public static final void prepareLevel() {
		Actor.killCount = 0;
		Actor.killTarget = Updatable.levelGoals[Actor.waveIndex];
		Actor.waveComplete = false;
		Actor.levelTimer = 0;
		// The final value of levelTimer on entry to a level is 20.
		Actor.levelTimer = 20;
		Actor.waveSpawned = null;

		for (int i = 0; i < 5; ++i) {
			// Each of the five stats starts 3 above its base, e.g. base 4 gives 7.
			bestScores[i] = itemCounts[i] + 3;
		}

		cashOnHand = cashBonus;

		// Level 0 keeps the existing levelMode and head animation; only later levels read
		// levelModes.
		if (Actor.waveIndex != 0) {
			Actor.levelMode = Updatable.levelModes[Actor.waveIndex];

			// Modes 0 to 4 map to head animations 0, 32, 35, 37 and 39; any other mode leaves the
			// head animation unchanged.
			switch (Actor.levelMode) {
				case 0:
					activeHead.setAnimation(0);
					break;
				case 1:
					activeHead.setAnimation(32);
					break;
				case 2:
					activeHead.setAnimation(35);
					break;
				case 3:
					activeHead.setAnimation(37);
					break;
				case 4:
					activeHead.setAnimation(39);
					break;
			}
		}

	}

	/**
	 * Dims a band over the rendered frame and shows one of two prompts: stage 0 offers returning
	 * to the menu or going to state 8, other stages offer the next level or state 15.
	 */
	private static void drawMenu2() {
		renderScene();
		drawOverlay(0, 100, 240, 140);

		if (stage == 0) {
			drawWrappedColored(graphics, 16777215, getString(0, 198), 120, 110, 17, 230, 20);
			drawFooter(getString(0, 23), getString(0, 22));
			if (isJustPressed(327712)) {
				stage = 9;
				setState(9);
				isTitleShown = true;
				resetGameState();
				resetMenuState();
				stopAllMusic();
				return;
			}
			if (isJustPressed(131072)) {
				setState(8);
				return;
			}
		} else {
			// True on the final level, where "next level" is not offered and the footer shows only
			// one label.
			boolean isLastFrame = Actor.waveIndex >= Updatable.levelGoals.length - 1;
			drawSmallText(graphics, getString(0, isLastFrame ? 203 : 202), 120, 110, 17);

			if (!isLastFrame) {
				drawFooter(getString(0, 23), getString(0, 22));
			} else {
				drawFooter(getString(0, 27), "");
			}

			if (isJustPressed(262144) && !isLastFrame) {
				setState(8);
				// levelIndex must be incremented before prepareLevel, which reads the goal for the
				// new index.
				Actor.waveIndex++;
				prepareLevel();
				return;
			}

			if (isJustPressed(131072)) {
				setState(15);
			}

		}
	}

	/**
	 * Fills every slot of paletteCache with the same constant; paletteCache must already be
	 * allocated.
	 */
	public static final void clearPalette() {
		for (int i = 0; i < paletteCache.length; i++) {
			paletteCache[i] = 1014956287;
		}
	}

	/**
	 * Plays handlerA once over a black band and hands control to state 8 when it ends,
	 * rewinding the frame so it replays from the start next time.
	 */
	public static final void drawTransitionA() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		// The black band covers y 56 to 195 across the full width.
		graphics.fillRect(0, 56, 240, 140);
		handlerA.draw(0, 0);
		handlerA.advanceFrame();

		if (handlerA.isAnimationFinished()) {
			handlerA.animFrame = 0;
			setState(8);
		}
	}

	/**
	 * Same as drawTransitionA with handlerB, but also calls routeByState after switching to
	 * state 8.
	 */
	public static final void drawTransitionB() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 56, 240, 140);
		handlerB.draw(0, 0);
		handlerB.advanceFrame();

		if (handlerB.isAnimationFinished()) {
			handlerB.animFrame = 0;
			setState(8);
			routeByState();
		}
	}

	public static final void drawTransitionC() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 56, 240, 140);
		coinActor.draw(0, 0);
		coinActor.advanceFrame();

		if (coinActor.isAnimationFinished()) {
			coinActor.animFrame = 0;
			setState(8);
			routeByState();
		}
	}

	public static final void drawTransitionD() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 56, 240, 140);
		handlerD.draw(0, 0);
		handlerD.advanceFrame();

		if (handlerD.isAnimationFinished()) {
			handlerD.animFrame = 0;
			setState(8);
			routeByState();
		}
	}

	public static final void drawTransitionE() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 56, 240, 140);
		creditsPanel.draw(0, 0);
		creditsPanel.advanceFrame();

		if (creditsPanel.isAnimationFinished()) {
			creditsPanel.animFrame = 0;
			setState(8);
			routeByState();
		}
	}

	/**
	 * Draws activeHead at the camera position on a black screen and moves to state 8 once its
	 * animation finishes; the frame is not rewound here.
	 */
	public static final void drawStats() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		activeHead.draw(cameraX2, cameraY3);
		activeHead.advanceFrame();

		if (activeHead.isAnimationFinished()) {
			setState(8);
		}
	}

	public static final void drawCredits() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);

		if (frameCounter % 2 == 0) {
			creditsY++;
		}

		if (isPressed(16388)) {
			// Scrolling back stops near the top: once creditsY drops below -30 it is pinned at
			// -32.
			if (creditsY >= -30) {
				creditsY -= 4;
			} else {
				creditsY = -32;
			}
		} else if (isPressed(33024)) {
			creditsY += 4;
		}

		for (int i = 0; i < 46; i++) {
			rowY = 265 + i * 20 - creditsY;
			drawWrappedColored(graphics, 0x00FFFFFF, getString(1, 0 + i), 120, rowY, 17, 230, 30);
			if (i == 33 && rowY < 220) {
				endReached = true;
			}
		}

		drawStarField();
		drawFooter("", getString(0, 30));

		if (endReached || isJustPressed(262144)) {
			endReached = false;
			System.gc();
			// The next stage comes from nextStageTable indexed by chapterIndex, not by the current
			// stage.
			stage = Updatable.nextStageTable[chapterIndex];
			creditsY = 0;
			setState(9);
			isTitleShown = true;
			resetGameState();
			resetMenuState();
			stopAllMusic();
		}
	}

	/**
	 * Draws the 24x320 backBuffer strip ten times at x = 0, 24, ... 216 to cover the 240-pixel
	 * width, with alpha processing on.
	 */
	private static void drawStarField() {
		for (int i = 0; i < 10; i++) {
			graphics.drawRGB(backBuffer, 0, 24, i * 24, 0, 24, 320, true);
		}
	}

	/**
	 * A three-line version of the credits (strings 181 to 183) with no scroll limit, ending in the
	 * save path that sets bossActive and goes to state 2.
	 */
	public static final void drawCreditsFast() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);

		if (frameCounter % 2 == 0) {
			creditsY++;
		}

		if (isPressed(16388)) {
			creditsY -= 4;
		} else if (isPressed(33024)) {
			creditsY += 4;
		}

		for (int i = 0; i < 3; i++) {
			rowY = 265 + i * 20 - creditsY;
			drawWrappedColored(graphics, 0x00FFFFFF, getString(1, 181 + i), 120, rowY, 17, 230, 30);
			// The last line is at 265 + 40 - creditsY, so it passes y 10 once creditsY exceeds
			// 295.
			if (i == 2 && rowY < 10) {
				endReached = true;
			}
		}

		drawStarField();
		drawFooter("", getString(0, 30));

		if (endReached || isJustPressed(262144)) {
			endReached = false;
			bossActive = true;
			creditsY = 0;
			musicVolume = 0;
			resetGameState();
			saveGame();
			saveOrLoad(true);
			setState(2);
			System.gc();
		}
	}

	/**
	 * Five-line credits (strings 174 to 178) that only hand off to state 53; it does not save or
	 * reset.
	 */
	public static final void drawEndCredits() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);

		if (frameCounter % 2 == 0) {
			creditsY++;
		}

		if (isPressed(16388)) {
			creditsY -= 4;
		} else if (isPressed(33024)) {
			creditsY += 4;
		}

		for (int i = 0; i < 5; i++) {
			rowY = 265 + i * 20 - creditsY;
			drawWrappedColored(graphics, 0x00FFFFFF, getString(1, 174 + i), 120, rowY, 17, 230, 30);
			// The last line passes y 10 once creditsY exceeds 335 (265 + 80 - creditsY < 10).
			if (i == 4 && rowY < 10) {
				endReached = true;
			}
		}

		drawStarField();
		drawFooter("", getString(0, 30));

		if (endReached || isJustPressed(262144)) {
			setState(53);
			endReached = false;
		}
	}

	/**
	 * Two text pages stepped by musicVolume: a key press on page 0 moves to page 1, and a key
	 * press on page 1 resets the scroll and page, saves, and goes to state 2.
	 */
	public static final void drawSubState() {
		switch (musicVolume) {
			case 0:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);

				for (int i = 0; i < 2; i++) {
					drawWrappedColored(graphics, 0x00FFFFFF, getString(0, 346 + i), 120, 160 + 20 * i, 17, 230, 30);
				}

				drawFooter("", getString(0, 26));

				if (isJustPressed(262144)) {
					musicVolume++;
				}
				break;
			case 1:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);

				for (int i = 0; i < 2; i++) {
					drawWrappedColored(graphics, 0x00FFFFFF, getString(0, 348 + i), 120, 160 + 20 * i, 17, 230, 30);
				}

				drawFooter("", getString(0, 26));

				if (isJustPressed(262144)) {
					bossActive = true;
					creditsY = 0;
					musicVolume = 0;
					resetGameState();
					saveGame();
					saveOrLoad(true);
					setState(2);
					System.gc();
				}
				break;
		}
	}

	/**
	 * Draws a bar 140 pixels wide by revealing sprite part 1 over part 0 through a clip of width
	 * current * 140 / max, plus a marker whose frame set follows the percentage; max must not be
	 * zero.
	 */
	static final void drawProgressBar(int current, int max) {
		int pct = current * 100 / max;
		int barWidth = current * 140 / max;
		// Cycles 0, 1, 2, changing every 4 frames, to animate the marker.
		int frame = frameCounter % 12 / 4;

		graphics.setClip(0, 0, 240, 320);
		activeSprite.drawFrame(graphics, 0, 120, 94, 0, 0, 0);

		// Example: current 39, max 78 gives barWidth 70, so only the left half of the filled part
		// shows.
		graphics.setClip(23, 87, 0 + barWidth, 16);
		activeSprite.drawFrame(graphics, 1, 120, 94, 0, 0, 0);

		graphics.setClip(0, 0, 240, 320);

		// When current exceeds max the marker is held at 140 and a label blinks, visible 5 frames
		// out of every 10.
		if (barWidth > 140) {
			barWidth = 140;
			if (frameCounter % 10 < 5) {
				drawSmallText(graphics, getString(0, 17), 120, 144, 17);
			}
		}

		// Each 20 percent band selects a different marker frame set; 50 percent uses set 2.
		if (pct < 20) {
			activeSprite.drawFrame(graphics, 0, frame, 23 + barWidth, 87, 0, 0, 0);
		} else if (pct < 40) {
			activeSprite.drawFrame(graphics, 1, frame, 23 + barWidth, 87, 0, 0, 0);
		} else if (pct < 60) {
			activeSprite.drawFrame(graphics, 2, frame, 23 + barWidth, 87, 0, 0, 0);
		} else if (pct < 80) {
			activeSprite.drawFrame(graphics, 3, frame, 23 + barWidth, 87, 0, 0, 0);
		} else if (pct < 100) {
			activeSprite.drawFrame(graphics, 4, frame, 23 + barWidth, 87, 0, 0, 0);
		} else if (pct >= 100) {
			activeSprite.drawFrame(graphics, 5, frame, 23 + barWidth, 87, 0, 0, 0);
		}
	}

	/**
	 * Loading screen: the progress bar is fed frameCounter against 78, so it fills over 78 frames,
	 * with one of eight tip lines below it.
	 */
	private static void drawMessage() {
		graphics.setClip(0, 0, 240, 320);
		fillScreen(0);

		drawProgressBar(frameCounter, 78);

		graphics.setClip(0, 0, 240, 320);

		if (bossDead) {
			bossCount = randomRange(0, 8);
			bossDead = false;
		}

		switch (bossCount) {
			case 0:
				drawWrappedColored(graphics, 16777215, getString(0, 292), 120, 194, 17, 230, 30);
				break;
			case 1:
				drawWrappedColored(graphics, 16777215, getString(0, 293), 120, 194, 17, 230, 30);
				break;
			case 2:
				drawWrappedColored(graphics, 16777215, getString(0, 294), 120, 194, 17, 230, 30);
				break;
			case 3:
				drawWrappedColored(graphics, 16777215, getString(0, 295), 120, 194, 17, 230, 30);
				break;
			case 4:
				drawWrappedColored(graphics, 16777215, getString(0, 296), 120, 194, 17, 230, 30);
				break;
			case 5:
				drawWrappedColored(graphics, 16777215, getString(0, 297), 120, 194, 17, 230, 30);
				break;
			case 6:
				drawWrappedColored(graphics, 16777215, getString(0, 298), 120, 194, 17, 230, 30);
				break;
			case 7:
				drawWrappedColored(graphics, 16777215, getString(0, 299), 120, 194, 17, 230, 30);
				break;
		}
	}

	/**
	 * Shows the loading screen and, once loadStage reports the last step and a key is pressed, resets
	 * stats, camera, sprites and per-level flags, then enters state 21 or 8 and clears the level
	 * items.
	 */
	private static void tryStartLevel() {
		drawMessage();
		Actor.levelStarted = false;
		flashing = false;

		if (loadStage(frameCounter) && isJustPressed(65568)) {
			lastKey = 0;
			// Records the current phase so drawSlideIn later grants the reward that matches it.
			keyHeldCount = phase;
			// Makes the next loading screen pick a fresh tip.
			bossDead = true;

			resetStartState();
			resetCamera();
			initSpriteObjects();

			scoreHigh = 160;
			fadeLevel2 = 0;
			difficulty = -1;
			pendingText = null;
			isNetworked = false;

			flagA = flagB = flagC = flagD = flagE = false;

			// idleTable holds four ints per stage; the first two are passed to showText, and a
			// true result routes to state 21 instead of 8.
			if (showText(1, 1, idleTable[stage * 4], idleTable[stage * 4 + 1])) {
				setState(21);
			} else {
				setState(8);
			}

			resetLevel(stage);

			for (int i = 0; i < 8; i++) {
				Actor.levelItems[i] = 0;
			}

			// Only stage 0 clears menuCursor and the ten cooldown slots.
			if (stage == 0) {
				menuCursor = 0;
				for (int i = 0; i < 10; i++) {
					cooldowns[i] = 0;
				}
			}
		}

		System.gc();
	}

	/**
	 * Clears the level mode and special flag; the index argument is not read.
	 */
	private static void resetLevel(int index) {
		Actor.levelMode = 0;
		Actor.specialActive = false;
	}

	/**
	 * Copies animTable into bestScores, unlike prepareLevel, which derives them from
	 * itemCounts plus 3, and restores cash from cashBonus.
	 */
	private static void resetStartState() {
		System.out.println("RESETAssasin");
		for (int i = 0; i < 5; i++) {
			bestScores[i] = animTable[i];
		}

		cashOnHand = cashBonus;
	}

    /*
     * Runs the canvas-side game shell: the scrolling title screen with its intro animation and white
     * flash, menu navigation, the options screen, the wavy splash transition, letterbox bars, HUD
     * counters, and timed power-ups. Nearly all state is held in static fields that these methods read
     * and write every frame. frameCounter drives animation phases and lastTickTime drives the
     * millisecond timers. Menu choices are looked up in actionTable by screen and cursor, then handed
     * to handleMenuInput, which changes the state through setState. Bonuses are bought through
     * applyBonus; the timed ones are then started and ended by the updateBonusTimer methods.
     */

    /**
     * Draws the title screen each frame. It scrolls the splash image, plays the intro animation,
     * and fades out the white flash. After the intro it draws the menu or a panel, advances the
     * menu transition, and only then handles menu input.
     */
    private static void drawTitleScreen() {
        loadState();
        // Screens other than 0 and 3 get the generic background; on screens 0 and 3 the title
        // sprites are loaded only when slot 2 is still empty.
        if (currentScreen != 0 && currentScreen != 3) {
            fillScreen(0);
        } else if (sprites[2] == null) {
            loadCoreSprites();
        }
        graphics.setClip(0, 0, 240, 320);
        // eventValue is zero or negative and moves the splash image and its overlay sprites up
        // together.
        graphics.drawImage(splashImage, 0, 0 + eventValue, 0);
        // frameCounter % 12 / 3 cycles frames 0 to 3, each held for three ticks; for example,
        // frameCounter 7 gives 7 % 12 / 3 = 2.
        sprites[2].drawFrame(graphics, 0, frameCounter % 12 / 3, 240, 518 + eventValue, 0, 0, 0);
        sprites[2].drawFrame(graphics, 1, frameCounter % 12 / 3, 240, 518 + eventValue, 0, 0, 0);
        sprites[2].drawFrame(graphics, 2, frameCounter % 12 / 3, 240, 238 + eventValue, 0, 0, 0);
        sprites[2].drawFrame(graphics, 3, doorTimer, 0 + introDx, 418 + eventValue + introDy, 0, 0, 0);
        // Scroll the splash image until its bottom reaches the screen, then play the intro animation
        if (Math.abs(eventValue) < splashHeight - 320) {
            // At 3 pixels per frame, a 500-pixel splash stops once |eventValue| reaches 180, which
            // takes 60 frames.
            eventValue -= 3;
            introDone = false;
        } else {
            // Each frame is held for two ticks; with cursorX 5, exitState values 0 to 9 give i1
            // values 0 to 4. cursorX and cursorY act as the frame counts of animation rows 0 and
            // 1.
            int i1 = exitState % (cursorX * 2) / 2;
            int i2 = exitTimer % (cursorY * 2) / 2;
            // Once row 0 reaches its last frame, exitState stops advancing, so this branch stays
            // taken and row 1 loops through exitTimer.
            if (i1 >= cursorX - 1) {
                // Also drifts the door sprite diagonally by 2 pixels per frame; doorTimer =
                // doorState % 125 / 5 cycles through 0 to 24.
                introDone = true;
                introDx += 2;
                introDy -= 2;
                doorState++;
                doorTimer = doorState % 125 / 5;
                exitTimer++;
                sprites[5].drawFrame(graphics, 1, i2, 120, 160, 0, 0, 0);
            } else {
                exitState++;
                sprites[5].drawFrame(graphics, 0, i1, 120, 160, 0, 0, 0);
            }
        }
        // While fogActive is set, the scroll is pinned to the top and the flash advances one step
        // per frame.
        if (fogActive) {
            eventValue = 0;
            fadeMode++;
        }
        // White flash that fades out by stacking fewer translucent layers each frame
        if (fadeMode <= 2) {
            // Each stacked layer makes the overlay more opaque, so the counts step down from seven
            // layers (fadeMode up to 2) to one (fadeMode up to 11).
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
        } else if (fadeMode <= 3) {
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
        } else if (fadeMode <= 4) {
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
        } else if (fadeMode <= 6) {
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
        } else if (fadeMode <= 8) {
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
        } else if (fadeMode <= 10) {
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
        } else if (fadeMode <= 11) {
            fillColorBlock(graphics, 1694498815, 0, 0, 240, 320);
            // Jumping to 23 means no branch matches on later frames, so no flash is drawn until
            // fadeMode is lowered again.
            fadeMode = 23;
            fogActive = false;
        }
        // The menu is neither drawn nor handled until the intro has reached its second animation
        // row.
        if (introDone) {
            drawFooter("", getString(0, 26));
            if (advanceCombo()) {
                Actor.armed = !Actor.armed;
            }
            graphics.setClip(0, 0, 240, 320);
            // Screens 2 and 4 draw a panel, and screen 0 draws the animated strip; any other
            // screen draws nothing here but still reaches the input handling below.
            if (currentScreen != 2 && currentScreen != 4) {
                if (currentScreen == 0) {
                    sprites[3].drawFrame(graphics, 12, frameCounter % 4, 120, 285, 0, 0, 0);
                    // When cameraLocked2 is set, frames 6 to 11 are used instead of 0 to 5; action
                    // 1 then resumes state 20 rather than opening state 65.
                    if (cameraLocked2) {
                        sprites[3].drawFrame(graphics, 6 + menuCursor, 0, 120, 285, 0, 0, 0);
                    } else {
                        sprites[3].drawFrame(graphics, 0 + menuCursor, 0, 120, 285, 0, 0, 0);
                    }
                    // The cursor wraps around the six entries, so moving up from entry 0 goes to
                    // entry 5 and moving down from entry 5 goes to entry 0.
                    if (isJustPressed(4112)) {
                        if (menuCursor > 0) {
                            menuCursor--;
                        } else {
                            menuCursor = 5;
                        }
                    } else if (isJustPressed(8256)) {
                        if (menuCursor < 5) {
                            menuCursor++;
                        } else {
                            menuCursor = 0;
                        }
                    }
                    // On entry 0, either horizontal code flips checkpointIndex between 0 and 1,
                    // and does nothing while cameraLocked2 is set; every other entry forces it
                    // back to 0.
                    if (menuCursor == 0) {
                        if (isJustPressed(16388) && !cameraLocked2) {
                            if (checkpointIndex < 1) {
                                checkpointIndex++;
                            } else {
                                checkpointIndex--;
                            }
                        } else if (isJustPressed(33024) && !cameraLocked2) {
                            if (checkpointIndex > 0) {
                                checkpointIndex--;
                            } else {
                                checkpointIndex++;
                            }
                        }
                    } else {
                        checkpointIndex = 0;
                    }
                }
            } else {
                drawMenu(currentScreen, 120, 50);
            }
            // Runs the two-phase transition started by action 1. eventTimer climbs by 30 to 240
            // over 8 frames, then eventStage goes 2, 62, 122, 182 over three frames. Each of these
            // frames returns early, so no input is read until the reset below.
            if (isEventFired) {
                graphics.setColor(16777215);
                if (eventTimer < 240) {
                    eventTimer += 30;
                    eventStage = 2;
                    return;
                }
                if (eventStage < 160) {
                    eventTimer = 240;
                    eventStage += 60;
                    return;
                }
                isEventFired = false;
                eventCount = 0;
                dragY = -1;
                dragX = -1;
                dropY = -1;
                dropX = -1;
                // cameraLocked2 is read before it is cleared: with no saved game a new session is
                // set up, otherwise the saved one is loaded.
                if (cameraLocked2) {
                    resetSession();
                } else {
                    loadState();
                }
                cameraLocked2 = false;
                return;
            }
            // Input is handled only when eventCount is zero, which keeps keys out during counted
            // events.
            if (eventCount == 0) {
                if (inputArmed) {
                    drawMessageScreen(21);
                }
                handleMenuInput2(currentScreen);
            }
        }
    }

    /**
     * Leaves the game: with save set the save record is written first. The music is stopped and
     * state 11 ends the loop in run(), which then calls destroyApp.
     */
    public static final void shutdown(boolean save) {
        if (save) {
            saveOrLoad(true);
        }
        stopAllMusic();
        state = 11;
    }

    // Empties the stack of saved menu screens and puts the menu back on its first screen, for the
    // next visit to the menus after a level load.
    private static void resetMenuState() {
        itemSlot = -1;
        currentScreen = 0;
    }

    // Pops the previously saved state, screen and cursor
    public static final void restoreMenuState() {
        // Requires itemSlot to be at least 0; each call reads all three parallel arrays at the top
        // index before lowering it by one.
        state = itemIds[itemSlot];
        currentScreen = itemCounts2[itemSlot];
        menuCursor = itemPrices[itemSlot];
        itemSlot--;
    }

    /**
     * Runs in one of two modes. While a confirmation is pending, only cancel and confirm are read.
     * Otherwise back and select are handled, and select dispatches the actionTable code for the
     * current screen and cursor.
     */
    private static void handleMenuInput2(int screen) {
        if (inputArmed) {
            // Cancelling drops the pending action and resets frameCounter.
            if (isJustPressed(131072)) {
                inputArmed = false;
                frameCounter = 0;
                return;
            }
            // Confirmation looks up the action code again, so the cursor must not have moved since
            // the action was armed; codes 8, 20 and 0 are the only two-step actions.
            if (isJustPressed(262144)) {
                inputArmed = false;
                if (actionTable[screen][menuCursor] == 8) {
                    state = 11;
                    return;
                }
                if (actionTable[screen][menuCursor] == 20) {
                    shutdown(false);
                    return;
                }
                if (actionTable[screen][menuCursor] == 0) {
                    resetGameState();
                    saveGame();
                    saveOrLoad(true);
                    // The splash image is loaded once; if loading fails, the error is printed and
                    // ignored, leaving splashImage null and splashHeight unchanged.
                    try {
                        if (splashImage == null) {
                            splashImage = Image.createImage("/splsh.png");
                            splashHeight = splashImage.getHeight();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    setState(2);
                    return;
                }
            }
        } else if (isJustPressed(131072)) {
            if (screen == 2) {
                restoreMenuState();
                menuCursor = 0;
                return;
            }
            if (screen == 4) {
                setState(2);
                menuCursor = 0;
                return;
            }
            if (screen == 1) {
                return;
            }
        } else if (isJustPressed(327712)) {
            // Selecting on screen 2 uses the cursor as the stage number. restoreMenuState runs
            // before setState(9), so the restored state is replaced right away; the menu state is
            // reset and the music stopped after resetGameState.
            if (screen == 2) {
                stage = menuCursor;
                System.gc();
                restoreMenuState();
                setState(9);
                isTitleShown = true;
                resetGameState();
                resetMenuState();
                stopAllMusic();
                return;
            }
            if (screen == 4) {
                if (menuCursor == 0) {
                    setState(30);
                    return;
                }
                if (menuCursor == 1) {
                    // The second entry on screen 4 starts at the first stage of the current
                    // chapter, taken from Updatable.chapterFirstStage.
                    stage = Updatable.chapterFirstStage[chapterIndex];
                    System.gc();
                    setState(9);
                    isTitleShown = true;
                    resetGameState();
                    resetMenuState();
                    stopAllMusic();
                }
                return;
            }
            // Codes 0 and 20 only arm a confirmation, and code 8 also packs the save record;
            // the real work for these happens in the confirm branch above.
            switch (actionTable[screen][menuCursor]) {
                case 0:
                    inputArmed = true;
                    return;
                case 1:
                    // Starts the transition that drawTitleScreen plays out. With no saved game it
                    // starts a new session and goes to state 20 with the stage music; otherwise it
                    // stops the music and enters state 65.
                    isEventFired = true;
                    eventTimer = 0;
                    eventStage = 0;
                    if (cameraLocked2) {
                        cameraLocked2 = false;
                        resetSession();
                        System.gc();
                        setState(20);
                        routeByState();
                    } else {
                        stopAllMusic();
                        setState(65);
                    }
                    System.gc();
                    return;
                case 3:
                    // A new run from stage 0 starts only when no game is in progress, but the main
                    // menu is rebuilt in both cases.
                    if (!cameraLocked2) {
                        stage = 0;
                        System.gc();
                        setState(9);
                        isTitleShown = true;
                        resetGameState();
                        resetMenuState();
                        stopAllMusic();
                    }
                    loadState();
                    return;
                case 6:
                    menuCursor = 0;
                    setState(5);
                    return;
                case 7:
                    setState(6);
                    return;
                case 8:
                    inputArmed = true;
                    saveGame();
                    return;
                case 9:
                    // Without hasKey this action does nothing.
                    if (hasKey) {
                        isLooping = true;
                        setState(38);
                    }
                    break;
                case 19:
                    setState(8);
                    routeByState();
                    return;
                case 20:
                    inputArmed = true;
                    return;
                case 34:
                    // On screen 0 this entry opens state 3. Elsewhere it toggles audio: off
                    // stops the music and sets audioOffset to -1, and on plays track 0 except
                    // on screen 1.
                    if (screen == 0) {
                        menuCursor = 0;
                        setState(3);
                        return;
                    }
                    audioReady = !audioReady;
                    frameCounter = 0;
                    if (!audioReady) {
                        stopAllMusic();
                        audioOffset = -1;
                        return;
                    }
                    if (audioReady) {
                        if (screen == 1) {
                            return;
                        }
                        playTrack(0, 0, -1);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The shop of main-menu screen 4 (state 30). Outside a level it sells the same charges as the
     * upgrade shop outside the pause menu, rows 0 to 11 of upgradeTable, for coins, as a text list
     * on the menu background; a row at the cap of 10 charges or above the coins cannot be bought.
     * Back writes the save record and returns to the main menu.
     */
    private static void drawShop() {
        fillScreen(0);
        drawSmallTextColored(graphics, 0xffffff, getString(0, 40), 120, 30, 17);
        for (int row = 0; row < 12; row++) {
            int color = 0xffff;
            if (coins < Updatable.upgradeTable[row][2]) {
                color = 0xff0000;
            }
            if (bonusCharges[Updatable.upgradeTable[row][0]] == 10) {
                color = 0x333333;
            }
            if (drawLevelIcon == row) {
                color = 0xffffff;
            }
            drawSmallTextColored(graphics, color, new StringBuffer().append(getString(0, Updatable.upgradeTable[row][1])).append("(").append(bonusCharges[Updatable.upgradeTable[row][0]]).append(")").toString(), 20, 60 + 17 * row, 20);
            drawSmallTextColored(graphics, color, new StringBuffer().append(Updatable.upgradeTable[row][2]).append("").toString(), 220, 60 + 17 * row, 24);
        }
        drawSmallTextColored(graphics, 0xff7a2d, new StringBuffer().append("").append(coins).toString(), 120, 270, 17);
        drawFooter(getString(0, 27), getString(0, 26));
        if (isJustPressed(16388)) {
            if (drawLevelIcon > 0) {
                drawLevelIcon--;
            }
        } else if (isJustPressed(33024)) {
            if (drawLevelIcon < 11) {
                drawLevelIcon++;
            }
        } else if (isJustPressed(327712)) {
            int charge = Updatable.upgradeTable[drawLevelIcon][0];
            if (coins >= Updatable.upgradeTable[drawLevelIcon][2] && bonusCharges[charge] < 10) {
                coins -= Updatable.upgradeTable[drawLevelIcon][2];
                ++bonusCharges[charge];
            }
        } else if (isJustPressed(131072)) {
            saveGame();
            saveOrLoad(true);
            setState(2);
        }
    }

    /**
     * Draws the options screen, with the audio label built from string 32 or 33. Select toggles
     * audio the same way action 34 does. Back returns to the state number held in frameCount and
     * resets the cursor.
     */
    private static void drawOptions() {
        graphics.setClip(0, 0, 240, 320);
        fillScreen(0);
        drawSmallTextColored(graphics, 16777215, getString(0, 4), 120, 30, 17);
        drawSmallText(graphics, new StringBuffer().append(getString(0, 34)).append(":").append(audioReady ? getString(0, 32) : getString(0, 33)).toString(), 120, 50, 17);
        drawFooter(getString(0, 27), getString(0, 29));
        if (isJustPressed(327712)) {
            audioReady = !audioReady;
            if (!audioReady) {
                stopAllMusic();
                return;
            }
            playTrack(0, 0, -1);
            return;
        }
        if (isJustPressed(131072)) {
            setState(frameCount);
            menuCursor = 0;
        }
    }

    /**
     * The sprite array is allocated empty and initFont sets up the text metrics; any exception
     * from loading music reaches the caller before state 1 is set.
     */
    private static void initGame() throws Exception {
        sprites = new Animation[63];
        initFont();
        loadMusic();
        setState(1);
    }

    public static final void openMainMenu() {
        menuCursor = 0;
        resetGameState();
        setState(2);
    }

    /**
     * Plays the wave transition until frameCounter reaches 60, then resets the game and enters
     * state 25 at stage 0.
     */
    private static void drawSplash() {
        drawScrollTransition(graphics);
        if (frameCounter >= 60) {
            resetGameState();
            stage = 0;
            menuCursor = 0;
            setState(25);
        }
    }

    /**
     * Creates the 240x320 back buffer once and sends all drawing to it. It renders one frame into
     * it, then arms the wave transition with amplitude and phase at 0 and the growing direction
     * selected.
     */
    private static void createBuffer() {
        if (backBuffer2 == null) {
            backBuffer2 = Image.createImage(240, 320);
        }
        Actor.canvasGraphics = graphics = backBuffer2.getGraphics();
        renderScene();
        fadeSlide = 0;
        loadSlot = 0;
        isSaveDirty = true;
    }

    // Draws the back buffer line by line with a wavy horizontal offset
    private static void drawScrollTransition(Graphics graphics) {
        // isSaveDirty selects the direction: growing ramps the amplitude up by 8 per frame to 256
        // (32 frames from 0), and shrinking ramps it down to 0.
        if (isSaveDirty) {
            loadSlot += 10;
        } else {
            loadSlot -= 10;
        }
        if (isSaveDirty && fadeSlide < 256) {
            fadeSlide += 8;
        } else if (!isSaveDirty && fadeSlide > 0) {
            fadeSlide -= 8;
        }
        Image backBuffer = backBuffer2;
        for (int row = 0; row < 320; row++) {
            // Each one-pixel row gets its own horizontal shift from the phase row * 8 + loadSlot;
            // with amplitude 0 every shift is 0 and the image is drawn unchanged.
            int offset = cos(row * 8 + loadSlot) * fadeSlide * 30 >> 16;
            graphics.setClip(0, row, 240, 1);
            // Anchor 20 is TOP | LEFT in MIDP, so the image is placed by its top-left corner.
            graphics.drawImage(backBuffer, offset, 0, 20);
            // The gap left by the shift is filled from the opposite side of the same image so the
            // row wraps around; with a shift of 0 the else branch uses a zero-width clip and draws
            // nothing.
            if (offset > 0) {
                graphics.setClip(0, row, offset, 1);
                graphics.drawImage(backBuffer, offset - 240, 0, 20);
            } else {
                graphics.setClip(offset + 240, row, -offset, 1);
                graphics.drawImage(backBuffer, offset + 240, 0, 20);
            }
        }
    }

    private static void drawLetterbox() {
        // Moves at most 20 pixels per frame and snaps when closer than that; for example, a target
        // of 60 from 0 goes 20, 40, 60.
        if (fadeLevel2 != scoreHigh) {
            int diff;
            if ((diff = fadeLevel2 - scoreHigh) > -20 && diff < 20) {
                scoreHigh = fadeLevel2;
            } else {
                scoreHigh += diff > 0 ? 20 : -20;
            }
        }
        // Bars are drawn at the top and bottom only while isMouseDown is false and the height is
        // positive.
        if (!isMouseDown) {
            graphics.setClip(0, 0, 240, 320);
            if (scoreHigh > 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, scoreHigh);
                graphics.fillRect(0, 320 - scoreHigh, 240, scoreHigh);
            }
        }
    }

    /**
     * Needs the sprite slots it reads already loaded. The boss actor starts at x 240 on animation
     * 3, and the other five actors are centred at 120,160. It also clears the kill, level and
     * effect counters.
     */
    private static void initSpriteObjects() {
        bestTime = 0;
        bossActor = null;
        bossActor = new Actor();
        bossActor.sprite = sprites[8];
        bossActor.setAnimation(3);
        bossActor.posX = 240;
        bossActor.posY = 110;
        bestLevel = 0;
        killCount = 0;
        handlerA = new Actor();
        handlerA.sprite = sprites[58];
        handlerA.posX = 120;
        handlerA.posY = 160;
        handlerB = new Actor();
        handlerB.sprite = sprites[24];
        handlerB.posX = 120;
        handlerB.posY = 160;
        coinActor = new Actor();
        coinActor.sprite = sprites[25];
        coinActor.posX = 120;
        coinActor.posY = 160;
        handlerD = new Actor();
        handlerD.sprite = sprites[26];
        handlerD.posX = 120;
        handlerD.posY = 160;
        creditsPanel = new Actor();
        creditsPanel.sprite = sprites[57];
        creditsPanel.posX = 120;
        creditsPanel.posY = 160;
        lastTickMillis = 0L;
    }

    private static void updateEffect() {
        // bestLevel counts the frames left for the boss actor's animation; it is drawn and
        // advanced once per frame until the count reaches zero.
        if (bestLevel > 0) {
            bossActor.draw(0, 0);
            bossActor.advanceFrame();
            bestLevel--;
        }
    }

    private static void drawScoreDigits() {
        int elapsed;
        // The count drops to zero once more than 2000 ms have passed since lastTickMillis.
        if ((elapsed = (int) (lastTickTime - lastTickMillis)) > 2000) {
            killCount = 0;
        }
        // Nothing is drawn for counts below 2. Leading zeros are skipped by shifting the digits
        // right: 105 puts digits at 168, 183 and 198 with the suffix at 228, while 42 or 7 put the
        // ones digit at 183 and the suffix at 213.
        if (killCount > 1) {
            int hundreds = killCount / 100;
            int tens = killCount % 100 / 10;
            int ones = killCount % 10;
            // A positive deathCount draws animation row 0 for a single frame and is then cleared;
            // otherwise row 1 is used.
            if (deathCount > 0) {
                int shift = 0;
                if (hundreds != 0) {
                    shift = 15;
                    sprites[15].drawFrame(graphics, hundreds, 0, 168, 70, 0, 0, 0);
                }
                if (hundreds != 0 || tens != 0) {
                    sprites[15].drawFrame(graphics, tens, 0, 168 + shift, 70, 0, 0, 0);
                }
                sprites[15].drawFrame(graphics, ones, 0, 168 + shift + 15, 70, 0, 0, 0);
                sprites[15].drawFrame(graphics, 10, 0, 168 + shift + 15 + 30, 70, 0, 0, 0);
                deathCount = 0;
                return;
            }
            int shift = 0;
            if (hundreds != 0) {
                shift = 15;
                sprites[15].drawFrame(graphics, hundreds, 1, 168, 70, 0, 0, 0);
            }
            if (hundreds != 0 || tens != 0) {
                sprites[15].drawFrame(graphics, tens, 1, 168 + shift, 70, 0, 0, 0);
            }
            sprites[15].drawFrame(graphics, ones, 1, 168 + shift + 15, 70, 0, 0, 0);
            sprites[15].drawFrame(graphics, 10, 1, 168 + shift + 15 + 30, 70, 0, 0, 0);
        }
    }

    private static void drawTimerHud() {
        if (dropX > 0) {
            int seconds;
            // dropX is in milliseconds; for example, 30999 shows 30, drawn in 16711680 because
            // only values above 30 use colour 0.
            int color = (seconds = dropX / 1000) > 30 ? 0 : 16711680;
            drawSmallTextColored(graphics, color, new StringBuffer().append(seconds).append("").toString(), 120, 106, 17);
            graphics.drawLine(102, 106, 141, 106);
            graphics.drawLine(102, 107, 141, 107);
            graphics.drawLine(102, 105, 141, 105);
        }
        if (dragY > 0) {
            // Anchor 36 is BOTTOM | LEFT in MIDP, so the text sits above y 290 at the left edge.
            drawSmallTextColored(graphics, 16777215, new StringBuffer().append(dragX).append(" / ").append(dragY).toString(), 5, 290, 36);
        }
    }

    /**
     * Uses one charge of the given bonus and returns true, or returns false with no change when
     * the count is zero. Even indexes not listed in the switch lose a charge. Cash bonuses are
     * capped at cashBonus, so 9800 plus 2000 with a cap of 10000 ends at 10000.
     */
    public static final boolean applyBonus(int bonusIndex) {
        if (bonusCharges[bonusIndex] > 0) {
            switch (bonusIndex) {
                case 0:
                    cashOnHand += 500;
                    break;
                case 1:
                    cashOnHand += 2000;
                    break;
                case 2:
                    cashOnHand += 5000;
                    break;
                case 3:
                    cashOnHand += cashBonus;
                    break;
                case 4:
                    gems += 50;
                    break;
                case 5:
                    gems += 200;
                    break;
                case 6:
                    gems += 500;
                    break;
                case 7:
                    gems += attackStat;
                    break;
                case 8:
                    // Cases 8 to 11 only set a pending flag; the matching updateBonusTimer method
                    // applies the boost.
                    bonus1Pending = true;
                    break;
                case 9:
                    bonus2Pending = true;
                    break;
                case 10:
                    aboutPending = true;
                    break;
                case 11:
                    bonus4Pending = true;
                    break;
                case 16:
                    cashBonus += 20;
                    if (cashBonus > 9999) {
                        cashBonus = 9999;
                    }
                    break;
                case 17:
                    // Adds 3 to the hitTable entry for attack types 0 to 5; any other type gets
                    // nothing, but the charge is still used.
                    if (Actor.attackType == 0) {
                        hitTable[0] += 3;
                        break;
                    }
                    if (Actor.attackType == 1) {
                        hitTable[1] += 3;
                        break;
                    }
                    if (Actor.attackType == 2) {
                        hitTable[2] += 3;
                        break;
                    }
                    if (Actor.attackType == 3) {
                        hitTable[3] += 3;
                        break;
                    }
                    if (Actor.attackType == 4) {
                        hitTable[4] += 3;
                        break;
                    }
                    if (Actor.attackType == 5) {
                        hitTable[5] += 3;
                    }
                    break;
                case 18:
                    ammo += 3;
                    if (ammo > 999) {
                        ammo = 999;
                    }
                    break;
                case 23:
                    clipWidth += 2;
                    if (clipWidth > 999) {
                        clipWidth = 999;
                    }
                    break;
                default:
                    break;
            }
            if (cashOnHand > cashBonus) {
                cashOnHand = cashBonus;
            }
            bonusCharges[bonusIndex]--;
            return true;
        }
        return false;
    }

    private static void updateBonusTimerA() {
        // Expiry runs before activation and clears the pending flag, so an expiring boost is not
        // started again in the same call. Restoring the saved value also drops any change made to
        // clipWidth during the 20 seconds.
        if (lastTickTime - bonus1StartMillis >= 20000L && bonus1StartMillis != 0L) {
            clipWidth = bonus1SavedValue;
            bonus1Active = false;
            bonus1Pending = false;
            bonus1StartMillis = 0L;
        }
        if (!bonus1Active && bonus1Pending) {
            bonus1SavedValue = clipWidth;
            // Raises the value by half using integer division; for example, 7 becomes 7 + 3 = 10.
            clipWidth += clipWidth / 2;
            bonus1StartMillis = lastTickTime;
            bonus1Active = true;
        }
    }

    private static void updateBonusTimerB() {
        // Works like updateBonusTimerA but on ammo, restoring the saved value after 20000 ms.
        if (lastTickTime - bonus2StartMillis >= 20000L && bonus2StartMillis != 0L) {
            ammo = bonus2SavedValue;
            bonus2Active = false;
            bonus2Pending = false;
            bonus2StartMillis = 0L;
        }
        if (!bonus2Active && bonus2Pending) {
            bonus2SavedValue = ammo;
            ammo += ammo / 2;
            bonus2StartMillis = lastTickTime;
            bonus2Active = true;
        }
    }

    private static void updateBonusTimerC() {
        // Works the same way on hitTable[0]; aboutShown and aboutPending act as this timer's
        // active and pending flags.
        if (lastTickTime - bonus3StartMillis >= 20000L && bonus3StartMillis != 0L) {
            hitTable[0] = bonus3SavedValue;
            aboutShown = false;
            aboutPending = false;
            bonus3StartMillis = 0L;
        }
        if (!aboutShown && aboutPending) {
            bonus3SavedValue = hitTable[0];
            hitTable[0] = hitTable[0] + hitTable[0] / 2;
            bonus3StartMillis = lastTickTime;
            aboutShown = true;
        }
    }

    private static void updateBonusTimerD() {
        // Works the same way on animTable[0], copying the value into bestScores[0] both when
        // boosting and when restoring so the two stay equal.
        if (lastTickTime - bonus4StartMillis >= 20000L && bonus4StartMillis != 0L) {
            animTable[0] = bonus4SavedValue;
            bestScores[0] = animTable[0];
            bonus4Active = false;
            bonus4Pending = false;
            bonus4StartMillis = 0L;
        }
        if (!bonus4Active && bonus4Pending) {
            bonus4SavedValue = animTable[0];
            animTable[0] = animTable[0] + animTable[0] / 2;
            bestScores[0] = animTable[0];
            bonus4StartMillis = lastTickTime;
            bonus4Active = true;
        }
    }

    /*
     * Draws one frame's heads-up display, the two tile-map layers and floating number popups on a
     * 240×320 canvas, and loads the per-stage tile graphics that those map layers read. All of these
     * methods share static state: tile tables, scratch pixel arrays, HUD meters and the Actor flags.
     * loadLevelAssets must run before drawing, because it fills mainScene, creditsImage and, for
     * stages whose keyMap entry is 2, the blendedTiles table through blendPalette. The tile drawers
     * take a map index built as column plus row times a row stride. Each index selects a tile byte and
     * a 2-bit flip code packed four to a byte. paintHud also advances meters from lastTickTime, so the
     * HUD changes state each time it is called.
     */

    /**
     * Paints the full HUD and, as a side effect, steps the meters, flags and cooldown by the
     * current tick. It needs sprites, graphics and a nonzero cashBonus and attackStat.
     */
    private static void paintHud() {


        if (cashOnHand > cashBonus)
            cashOnHand = cashBonus;

        // Resets the clip to the whole screen, because the map drawers leave it at 240×330.
        graphics.setClip(0, 0, 240, 320);

        updateEffect();
        drawScoreDigits();
        drawTimerHud();


        // fadeActive is set by the highlight blocks further down, so the message appears from the
        // next call on; text is chosen by the selected slot index offset by 91.
        if (fadeActive) {
            if (Actor.isSaved)
                drawSmallTextColored(graphics, 0xFF0000, getString(0, 91+bonusCount2), 120, 175, 3);
            if (Actor.isRestarting)
                drawSmallTextColored(graphics, 0xFF0000, getString(0, 91+cameraY), 120, 175, 3);
            // 20 프레임이 지나면 표시 해제
            if (++fadeLevel3 >= 20) {
                fadeActive = false;
                fadeLevel3 = 0;
                Actor.isSaved = false;
                Actor.isRestarting = false;
            }
        }

        if (hasAnyItem())
            drawStatus();

        // The footer and its sprite are hidden on game over and in the listed states.
        if (!gameOver2 && state != 66 && state != 33 && state != 48 && state != 38) {
            drawFooter(getString(0, 50), "");
            sprites[11].drawFrame(graphics, 25, 0, 320, 0, 0, 0);
        }

        // Bar frames share the same centre point; frames 1 and 2 are clipped to a width
        // proportional to their value, so only that fraction shows.
        sprites[18].drawFrame(graphics, 0, 0,120, 160, 0, 0, 0);

        // Example: cashOnHand 50 of cashBonus 100 gives 50*173/100 = 86 pixels of the 173-pixel
        // bar.
        graphics.setClip(45, 23, cashOnHand *173 /cashBonus, 6);
        sprites[18].drawFrame(graphics, 1,0,  120, 160, 0, 0, 0);
        // Example: gems 27 of attackStat 81 gives 27 pixels. When gems is 0 the clip is not set
        // here, so frame 2 uses whatever clip is already in place.
        if(gems != 0)
            graphics.setClip(74, 40, gems *81/ attackStat, 6);
        sprites[18].drawFrame(graphics, 2,0,  120, 160, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);


        // lastTickTime works as a tick count: the meter drains one unit every third tick while an
        // action is active and refills one unit every tenth tick otherwise.
        if (Actor.hasAction) {
            if (lastTickTime % 3 == 0 && gems >0 && !gameOver2)
                gems--;

        }
        else {
            if (lastTickTime % 10 == 0 && gems < attackStat)
                gems++;

        }


        // An empty meter ends the current attack: its type, level and menu index all drop to 0,
        // and the action flag is cleared.
        if (gems == 0) {
            Actor.attackType = 0;
            if (Actor.attackType == 0) {
                Actor.hasAction = false;
                Actor.levelHeight = 0;
                Actor.menuIndex = 0;
            }
        }

        // Attack types 1–4 each draw a static frame chosen by Actor.levelWidth plus a looping
        // animation whose frame is frameCounter % animLength; animLength must be nonzero.
        switch (Actor.attackType) {
            case 1:
                sprites[18].drawFrame(graphics, 7,Actor.levelWidth,  120, 160, 0, 0, 0);
                sprites[18].drawFrame(graphics, 3,frameCounter % animLength,  120, 160, 0, 0, 0);
                break;

            case 2:
                sprites[18].drawFrame(graphics, 8,Actor.levelWidth,  120, 160, 0, 0, 0);
                sprites[18].drawFrame(graphics,4,frameCounter % animLength,  120, 160, 0, 0, 0);
                break;

            case 3:
                sprites[18].drawFrame(graphics, 9,Actor.levelWidth,  120, 160, 0, 0, 0);
                sprites[18].drawFrame(graphics,5,frameCounter % animLength,  120, 160, 0, 0, 0);
                break;

            case 4:
                sprites[18].drawFrame(graphics,10,Actor.levelWidth,  120, 160, 0, 0, 0);
                sprites[18].drawFrame(graphics,6,frameCounter % animLength,  120, 160, 0, 0, 0);
                break;
            default:

                break;


        }

        // A slot icon shows only if a slot is selected and it still has charges; its frame is 27
        // plus the slot number.
        if (bonusCount2 != -1 && bonusCharges[bonusCount2] > 0) {
            sprites[17].drawFrame(graphics, 27 + bonusCount2, 91, 63, 0, 0, 0);
        }

        if (cameraY != -1 && bonusCharges[cameraY] > 0) {
            sprites[17].drawFrame(graphics, 27 + cameraY, 120, 63, 0, 0, 0);

        }

        // These triple white squares frame the icon at x 91 (left slot) or x 120 (right slot), and
        // they start the flash message.
        if (Actor.isSaved) {
            graphics.setColor(0xFFFFFF); // 하얀색
            graphics.drawRect(77, 50, 26, 26); // 바깥 테두리
            graphics.drawRect(78, 51, 24, 24); // 안쪽 테두리
            graphics.drawRect(76, 49, 28, 28); //최외곽 테두리

            fadeActive = true;

        }

        if (Actor.isRestarting) {
            graphics.setColor(0xFFFFFF); // 하얀색
            graphics.drawRect(107, 50, 26, 26); // 바깥 테두리
            graphics.drawRect(108, 51, 24, 24); // 안쪽 테두리
            graphics.drawRect(106, 49, 28, 28); //최외곽 테두리

            fadeActive = true;

        }


        // Outside the window of 10000–20000 ticks after Actor.boostTime, the icon shows steadily
        // only while Actor.enabled is false. Inside that window it shows on even ticks only,
        // whatever the value of enabled, which makes it blink.
        if (!Actor.enabled && (lastTickTime - Actor.boostTime < 10000 || lastTickTime - Actor.boostTime > 20000))
            sprites[17].drawFrame(graphics, 31, 15, 65, 0, 0, 0);
        else if (lastTickTime - Actor.boostTime >= 10000 && lastTickTime - Actor.boostTime <= 20000 && lastTickTime % 2 == 0) { // 점멸
            sprites[17].drawFrame(graphics, 31, 15, 65, 0, 0, 0);
        }

        if(state == 44){
            cooldown = 0;
        }

        // Cooldown climbs one unit every tenth tick in state 8 up to 60, and state 44 resets it to
        // 0.
        if(state == 8 && lastTickTime % 10 == 0 && cooldown < 60) {
            cooldown++;
        }

        if (isPressed(2048) && state != 15) {
            drawSelector();
        }
    }

    // True while one of the four timed boosts bought as items 8 to 11 (applyBonus) is running.
    private static boolean hasAnyItem() {
        return bonus1Active || bonus2Active || aboutShown || bonus4Active;
    }

    /**
     * Shows the icon of each running timed boost (item frame 27 plus the item index, as for the
     * slot icons) in a row to the right of the two slot icons.
     */
    private static void drawStatus() {
        boolean[] running = {bonus1Active, bonus2Active, aboutShown, bonus4Active};
        int x = 149;
        for (int i = 0; i < 4; i++) {
            if (running[i]) {
                sprites[17].drawFrame(graphics, 27 + 8 + i, x, 63, 0, 0, 0);
                x += 29;
            }
        }
    }

    /**
     * Plays the item actor that belongs to the current stage, centred on screen. It shows
     * animation 0 while endFrame is greater than mapIndex, then animation 1. When animation 1
     * finishes it releases the actor and sets it to null, so later calls do nothing for that
     * stage. A mapIndex of -1 turns both phases off.
     */
    private static void updateSprites() {
        if (endFrame > mapIndex && mapIndex != -1) {
            switch (stage) {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    if (itemActorA != null) {
                        itemActorA.setAnimation(0);
                        itemActorA.posX = 120;
                        itemActorA.posY = 160;
                        itemActorA.draw(0, 0);
                        itemActorA.advanceFrame();
                    }
                    break;
                case 4:
                    break;
                case 5:
                    if (itemActorD != null) {
                        itemActorD.setAnimation(0);
                        itemActorD.posX = 120;
                        itemActorD.posY = 160;
                        itemActorD.draw(0, 0);
                        itemActorD.advanceFrame();
                    }
                    break;
                case 6:
                    if (itemActorB != null) {
                        itemActorB.setAnimation(0);
                        itemActorB.posX = 120;
                        itemActorB.posY = 160;
                        itemActorB.draw(0, 0);
                        itemActorB.advanceFrame();
                    }
                    break;
                case 7:
                    if (highlight != null) {
                        highlight.setAnimation(0);
                        highlight.posX = 120;
                        highlight.posY = 160;
                        highlight.draw(0, 0);
                        highlight.advanceFrame();
                    }
                    break;
                case 8:
                    break;
                case 9:
                    if (itemActorE != null) {
                        itemActorE.setAnimation(0);
                        itemActorE.posX = 120;
                        itemActorE.posY = 160;
                        itemActorE.draw(0, 0);
                        itemActorE.advanceFrame();
                    }
                    break;

                default:
                    break;
            }
        } else if (endFrame != 0 && mapIndex != 0 && mapIndex != -1) {
            // 애니메이션이 끝나면 액터를 해제
            switch (stage) {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    if (itemActorA != null) {
                        itemActorA.setAnimation(1);
                        itemActorA.posX = 120;
                        itemActorA.posY = 160;
                        itemActorA.draw(0, 0);
                        itemActorA.advanceFrame();
                        if (itemActorA.isAnimationFinished()) {
                            itemActorA.releaseResources();
                            itemActorA.sprite = null;
                            itemActorA = null;
                        }
                    }
                    break;
                case 4:
                    break;
                case 5:

                    if (itemActorD != null) {
                        itemActorD.setAnimation(1);
                        itemActorD.posX = 120;
                        itemActorD.posY = 160;
                        itemActorD.draw(0, 0);
                        itemActorD.advanceFrame();
                        if (itemActorD.isAnimationFinished()) {
                            itemActorD.releaseResources();
                            itemActorD.sprite = null;
                            itemActorD = null;
                        }
                    }
                    break;
                case 6:
                    if (itemActorB != null) {
                        itemActorB.setAnimation(1);
                        itemActorB.posX = 120;
                        itemActorB.posY = 160;
                        itemActorB.draw(0, 0);
                        itemActorB.advanceFrame();
                        if (itemActorB.isAnimationFinished()) {
                            itemActorB.releaseResources();
                            itemActorB.sprite = null;
                            itemActorB = null;
                        }
                    }
                    break;
                case 7:
                    if (highlight != null) {
                        highlight.setAnimation(1);
                        highlight.posX = 120;
                        highlight.posY = 160;
                        highlight.draw(0, 0);
                        highlight.advanceFrame();
                        if (highlight.isAnimationFinished()) {
                            highlight.releaseResources();
                            highlight.sprite = null;
                            highlight = null;
                        }
                    }
                    break;
                case 8:
                    break;
                case 9:
                    if (itemActorE != null) {
                        itemActorE.setAnimation(1);
                        itemActorE.posX = 120;
                        itemActorE.posY = 160;
                        itemActorE.draw(0, 0);
                        itemActorE.advanceFrame();
                        if (itemActorE.isAnimationFinished()) {
                            itemActorE.releaseResources();
                            itemActorE.sprite = null;
                            itemActorE = null;
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Draws the gauge and the floating number for one actor, in screen coordinates found by
     * subtracting cameraX2 and cameraY3. Each number branch returns as soon as it draws, so a
     * single call draws at most one history entry.
     */
    private static void drawUnitOverlay(Actor actor) {
        // Gauge for the two listed kind/state pairs: a 62×10 outline 20 pixels above the bounds
        // top, filled alarmLevel*60/40 wide, so level 20 gives 30 pixels and level 40 fills the
        // 60-pixel interior.
        if ((actor.kind == 8 && actor.state == 11)||(actor.kind == 11 && actor.state == 14)) {
            int[] bounds = actor.bounds;
            // 게이지 테두리 표시
            graphics.setColor(0xffffff);
            graphics.drawRect(bounds[0] - cameraX2, bounds[1] - cameraY3 - 20, 62, 10);

            // 남은 게이지 표시
            graphics.setColor(0xff0000);
            graphics.fillRect(bounds[0] - cameraX2 + 1, bounds[1] - cameraY3 - 19, Actor.alarmLevel * 60 / 40, 9);
        }

        // Kinds not in this list show kind-0 popups; the listed kinds use the else branch, which
        // has different digit bases and deathTime.
        if (actor.kind != 5 && actor.kind != 6 && actor.kind != 7 && actor.kind != 8 && actor.kind != 9
                && actor.kind != 21 && actor.kind != 11 && actor.kind != 15 && actor.kind != 16
                && actor.kind != 17 && actor.kind != 18 && actor.kind != 19 && actor.kind != 20
                && actor.kind != 22) {
            if (actor.kind == 0) {
                // Moves one pending value from effectValues into the actor's history slot; after
                // slot 4 the pending index wraps to 0.
                if (effectTimer2 != 0) {
                    actor.historyX[effectTimer2 - 1] = effectValues[effectTimer2 - 1];
                    if (effectTimer2 == 4) {
                        effectTimer2 = 0;
                    }
                }

                // Each of the five history slots pairs a value (historyX) with its age in frames
                // (historyY); the slot is cleared once its age reaches effectTime.
                for (int j = 0; j < 5; j++) {
                    if (actor.historyX[j] != 0) {

                        if (actor.historyY[j] >= effectTime) {
                            effectValues[j] = 0;
                            actor.historyX[j] = 0;
                            actor.historyY[j] = 0;
                        } else {
                            int offset1, offset2, offset3;
                            int velocityX = actor.historyX[j];
                            int d2 = 0;
                            int suffix;

                            // Digit frames are base plus digit, with base 45 facing left and 55
                            // facing right. Example: 237 facing right gives hundreds 57, tens 58,
                            // ones 62, and suffix frame 66.
                            if (actor.facingLeft) { // 좌측을 볼 때
                                offset1 = 45 + (velocityX / 100);
                                offset2 = 45 + ((velocityX % 100) / 10);
                                offset3 = 45 + (velocityX % 10);
                                d2 = 0; // 좌측 방향
                                suffix = 65;
                            } else {
                                offset1 = 55 + (velocityX / 100);
                                offset2 = 55 + ((velocityX % 100) / 10);
                                offset3 = 55 + (velocityX % 10);
                                d2 = 1; // 우측 방향
                                suffix = 66;
                            }
                            int yOffset = 0;

                            int baseX = actor.posX - cameraX2;
                            // Numbers sit at the top of attackBox vertically, with hundreds at
                            // baseX, tens at +10 and ones at +20.
                            int baseY = actor.attackBox[1] - cameraY3;

                            int offsetPixels = 10; // 자릿수 사이 간격
                            int frameIndex = actor.historyY[j];

                            // Both paths use the current age as the animation frame and then
                            // increase the age by one, so each draw advances the popup a frame.
                            if (actor.historyY[j] > 0) {
                                if (frameCounter % 1 == 0) {
                                    frameIndex = actor.historyY[j]++;
                                }
                            } else {
                                frameIndex = actor.historyY[j]++;
                            }

                            if (!(offset1 == 45 && offset1 == 55 && offset2 == 45 && offset2 == 55)) {
                                if ((offset1 != 45 && offset1 != 55) || (offset2 == 45 && offset2 == 55)) { //100의자리가 있는 경우
                                    sprites[15].drawFrame(graphics, offset3, frameIndex, baseX + (10) + (offsetPixels), baseY, d2, 0, 0);
                                    sprites[15].drawFrame(graphics, offset2, frameIndex, baseX + (10), baseY, d2, 0, 0);
                                    sprites[15].drawFrame(graphics, offset1, frameIndex, baseX, baseY, d2, 0, 0);
                                    // The suffix frame is drawn last, at the ones position here,
                                    // and at +29 or +38 in the shorter forms.
                                    sprites[15].drawFrame(graphics, suffix, frameIndex, baseX + (10) + (offsetPixels), baseY, d2, 0, 0);
                                    return;
                                }
                                if ((offset1 != 45 && offset1 != 55) || (offset2 != 45 && offset2 != 55)) { //10의자리가 있는 경우
                                    sprites[15].drawFrame(graphics, offset3, frameIndex, baseX + (10) + (offsetPixels), baseY, d2, 0, 0);
                                    sprites[15].drawFrame(graphics, offset2, frameIndex, baseX + (10), baseY, d2, 0, 0);
                                    sprites[15].drawFrame(graphics, suffix, frameIndex, baseX + (10) + (offsetPixels) + (9), baseY, d2, 0, 0);
                                    return;
                                }
                                //1의자리만 있는 경우
                                sprites[15].drawFrame(graphics, offset3, frameIndex, baseX + (10) + (offsetPixels), baseY, d2, 0, 0);
                                sprites[15].drawFrame(graphics, suffix, frameIndex, baseX + (10) + (offsetPixels) + (18), baseY, d2, 0, 0);
                                return;
                            }
                        }
                    }
                }
            }
        }
        else {
            // Same popup scheme for the listed kinds, but with digit bases 11 (left) and 35
            // (right), no suffix frame, and expiry at deathTime.
            for (int j = 0; j < 5; j++) {
                if (actor.historyX[j] != 0) {

                    if (actor.historyY[j] >= deathTime) {
                        actor.historyX[j] = 0;
                        actor.historyY[j] = 0;

                    } else {
                        int offset1, offset2, offset3;
                        int velocityX = actor.historyX[j];
                        int dir = 0;

                        if (actor.facingLeft) { // 좌측을 볼 때
                            // Example: 45 facing left gives hundreds frame 11, tens 15 and ones
                            // 16.
                            offset1 = 11 + (velocityX / 100);
                            offset2 = 11 + ((velocityX % 100) / 10);
                            offset3 = 11 + (velocityX % 10);
                            dir = 0; // 좌측 방향
                        } else {
                            offset1 = 35 + (velocityX / 100);
                            offset2 = 35 + ((velocityX % 100) / 10);
                            offset3 = 35 + (velocityX % 10);
                            dir = 1; // 우측 방향
                        }

                        int yOffset = 0;

                        int baseX = actor.posX - cameraX2;
                        int baseY = actor.attackBox[1] - cameraY3;

                        int offsetPixels = 10; // 자릿수 사이 간격
                        int frameIndex = actor.historyY[j];

                        if (actor.historyY[j] > 0) {
                            if (frameCounter % 1 == 0) {
                                frameIndex = actor.historyY[j]++;
                            }
                        } else {
                            frameIndex = actor.historyY[j]++;
                        }

                        // The event flags are set before the digits are drawn, as the draw returns.
                        if (actor.kind == 9 && actor.state == 4) {
                            Actor.keyStates[0] = 1;
                        } else if (actor.kind == 19 && actor.state == 4) {
                            Actor.keyStates[3] = 1;
                        }

                        if (!(offset1 == 45 && offset1 == 55 && offset2 == 45 && offset2 == 55)) {

                            if ((offset1 != 11 && offset1 != 35) || (offset2 == 11 && offset2 == 35)) { //100의자리가 있는 경우
                                sprites[15].drawFrame(graphics, offset3, frameIndex, baseX + (10) + (offsetPixels), baseY, dir, 0, 0);
                                sprites[15].drawFrame(graphics, offset2, frameIndex, baseX + (10), baseY, dir, 0, 0);
                                sprites[15].drawFrame(graphics, offset1, frameIndex, baseX, baseY, dir, 0, 0);
                                return;
                            }
                            if ((offset1 != 11 && offset1 != 35) || (offset2 != 11 && offset2 != 35)) { //10의자리가 있는 경우
                                sprites[15].drawFrame(graphics, offset3, frameIndex, baseX + (10) + (offsetPixels), baseY, dir, 0, 0);
                                sprites[15].drawFrame(graphics, offset2, frameIndex, baseX + (10), baseY, dir, 0, 0);
                                return;
                            }
                            //1의자리만 있는 경우
                            sprites[15].drawFrame(graphics, offset3, frameIndex, baseX + (10) + (offsetPixels), baseY, dir, 0, 0);
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * Loads or decodes one step of the stage's tile graphics; callers pass layerIndex 0 to 3 in
     * order. For blend stages, step 0 does everything: it opens resource "/22", loads both
     * sprites, decodes the bottom one, builds blendedTiles and takes the top tile sheet. For other
     * stages, steps 0 and 1 load (the stream opened in step 0 is closed in step 1), and steps 2
     * and 3 decode.
     */
    private static void loadLevelAssets(int layerIndex) throws Exception {

        if (keyMap[stage] == 2) {

            if (layerIndex == 0) {
                openResource("/22");
                mainScene = loadSprite(rawBytesA[stage * 2 + 0]);
                menuScene = loadSprite(rawBytesA[stage * 2 + 1]);
                closeStream();

                // paletteIndex must be set before blendPalette, which reads mainScene's palette
                // through that index; gameScene must already be loaded.
                byte paletteA = rawBytesB[stage * 2 + 0];
                mainScene.paletteIndex = paletteA;
                mainScene.configure(paletteA, 0, -1, -1);

                blendPalette();

                byte paletteB = rawBytesB[stage * 2 + 1];
                menuScene.paletteIndex = paletteB;
                menuScene.configure(paletteB, 0, -1, -1);
                menuScene.load();
                // Frame 0 of the chosen palette is the whole top-layer tile sheet; dropping
                // menuScene afterwards leaves only that image referenced.
                creditsImage = menuScene.frames[paletteB][0];
                menuScene = null;
            }

        } else if (layerIndex == 0) { // load layer a

            openResource("/22");
            mainScene = loadSprite(rawBytesA[stage * 2 + 0]);
        } else if (layerIndex == 1) { // load layer b

            // A sprite number of -1 means the stage has no top layer, so menuScene stays as it was
            // and step 3 skips it if it is null.
            if (rawBytesA[stage * 2 + 1] != -1) {
                menuScene = loadSprite(rawBytesA[stage * 2 + 1]);
            }
            closeStream();

        } else if (layerIndex == 2) { // decode layer a
            if (mainScene != null) {
                mainScene.paletteIndex = 0;
                // Non-blend stages always decode the bottom layer with palette 0.
                mainScene.configure(0, 0, -1, -1);
                mainScene.load();
            }
        } else if (layerIndex == 3) { // decode layer b
            if (menuScene != null) {
                byte paletteA = rawBytesB[stage * 2 + 1];

                menuScene.paletteIndex = paletteA;
                menuScene.configure(paletteA, 0, -1, -1);
                menuScene.load();

                creditsImage = menuScene.frames[paletteA][0];
                menuScene = null;
            }
        }

        // Asks for a collection after each step to free the load buffers between large
        // allocations.
        System.gc();
    }

    private static void clearTileImage(){
        creditsImage = null;
        System.gc();
    }

    /**
     * Brightens one 8-bit channel by the filter value: source*256/(255-filter), capped at 255.
     * Example: source 100, filter 55 gives 25600/200 = 128, and filter 155 gives 256, which is
     * capped to 255. A filter of 255 returns 255 first, avoiding division by zero.
     */
    private static int blendChannel(int sourceValue, int filterValue) {
        if (filterValue == 0xff) {
            return 255;
        }

        filterValue = (sourceValue << 8) / (255 - filterValue);

        if (filterValue > 255) {
            return 255;
        }
        return filterValue;
    }

    /**
     * Builds the blend table: one row per entry of gameScene palette 0, and one column per colour
     * of mainScene's current palette. Each cell keeps the source alpha and blends each RGB channel
     * through blendChannel. drawBottomTileBlend later indexes it by the low byte of the mask pixel
     * and the low byte of the tile pixel.
     */
    private static void blendPalette() {
        int[] srcPixels = mainScene.palettes[mainScene.paletteIndex];
        int[] dstPixels = gameScene.palettes[0];

        int count = srcPixels.length;
        int rows = dstPixels.length;

        blendedTiles = new int[rows][];

        for (int row = 0; row < rows; row++) {
            blendedTiles[row] = new int[count];
        }

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < count; col++) {
                int alpha = (srcPixels[col]) & 0xff000000;
                int red = blendChannel((srcPixels[col] & 0xff0000) >> 16, (dstPixels[row] & 0xff0000) >> 16) << 16;
                int green = blendChannel((srcPixels[col] & 0xff00) >> 8, (dstPixels[row] & 0xff00) >> 8) << 8;
                int blue = blendChannel((srcPixels[col]) & 0xff, (dstPixels[row]) & 0xff);

                blendedTiles[row][col] = alpha | red | green | blue;
            }
        }
    }

    /**
     * Creates the offscreen buffer once, sized by stage, together with the 13×18 cachedTiles grid;
     * later calls keep both until the fields are set to null.
     */
    private static void ensureBuffer() {

        if (bufferImage == null) {
            if (stage == 8) {
                bufferImage = Image.createImage(260, 360);
            } else if (stage == 4) {
                bufferImage = Image.createImage(240, 180);
            } else {
                bufferImage = Image.createImage(240, 165);
            }
            cachedTiles = new int[13][18];
        }


        if (bufferGraphics == null) {
            bufferGraphics = bufferImage.getGraphics();
        }
    }

    /**
     * Draws every 20-pixel bottom tile touching the 240×330 viewport whose top-left is world point
     * (x, y). Example: x 45 gives columns 2 to (45+239)/20 = 14 and a first draw x of 40-45 = -5.
     */
    private static void drawBottomMap(int x, int y) {
        // 음수 좌표에서 타일 행을 내림으로 계산하기 위한 보정
        if (y < 0) {
            // Java division truncates toward zero, so y -5 would give row 0. Shifting to -25
            // yields row -1 and row end (-25+329)/20 = 15; y is then restored, so the first row
            // draws at -20+5 = -15.
            y -= 20;
        }

        int c0 = x / 20;
        int r0 = y / 20;
        int c1 = (x + 240 - 1) / 20;
        int r1 = (y + 330 - 1) / 20;

        setClipRect(0, 0, 240, 330);

        if (y < 0) {
            y += 20;
        }

        int x2 = (c0 * 20) - x;
        for (int col = c0; col <= c1; col++) {
            int y2 = (r0 * 20) - y + 0;
            for (int row = r0; row <= r1; row++) {
                if (keyMap[stage] == 3) {
                    // Rows wrap every 18 and are made non-negative, so negative rows still land in
                    // the grid; columns wrap every 13.
                    int offset = row % 18;
                    if (offset < 0) {
                        offset += 18;
                    }
                    drawBottomTile(graphics, x2, y2, cachedTiles[col % 13][offset]);
                } else if (keyMap[stage] == 2) {
                    drawBottomTileBlend(graphics, x2, y2, col + row * fadeCounter);
                } else {
                    drawBottomTile(graphics, x2, y2, col + row * fadeCounter);
                }
                y2 += 20;
            }
            x2 += 20;
        }
    }

    /**
     * Same viewport walk as drawBottomMap, but over the top-layer bytes, with messageOffset as the
     * row stride and creditsImage as the tile sheet.
     */
    private static void drawTopMap(int x, int y) {
        // 음수 좌표에서 타일 행을 내림으로 계산하기 위한 보정
        if (y < 0) {
            y -= 20;
        }

        int c0 = x / 20;
        int r0 = y / 20;
        int c1 = (x + 240 - 1) / 20;
        int r1 = (y + 330 - 1) / 20;

        setClipRect(0, 0, 240, 330);

        if (y < 0) {
            y += 20;
        }

        int x2 = (c0 * 20) - x;
        for (int col = c0; col <= c1; col++) {
            int y2 = (r0 * 20) - y + 0;
            for (int row = r0; row <= r1; row++) {
                drawTopTile(graphics, x2, y2, col + row * messageOffset);
                y2 += 20;
            }
            x2 += 20;
        }
    }

    /**
     * Draws one top-layer cell: it returns if no top map is loaded or the cell byte is 0xff.
     * Otherwise it cuts the tile out of the creditsImage sheet, flips it as needed and anchors it
     * top-left (20 = TOP|LEFT).
     */
    private static void drawTopTile(Graphics graphics, int x, int y, int md) {
        if (messageBytesF == null) {
            return;
        }

        if ((messageBytesF[md] & 0xff) == 0xff) {
            return;
        }

        int type = 0;
        int tile = messageBytesF[md] & 0xff;

        // 타일마다 2비트의 반전 플래그
        int flags = messageBytesG[md >> 2] & 0xff;
        // Four 2-bit codes per byte, with the first cell in the high bits, because minus binds
        // tighter than shift. Example: md 6 reads byte 1 shifted by (3-2)<<1 = 2.
        int bits = (flags >> (3 - (md & 3) << 1)) & 3;

        // Bit 0 gives TRANS_MIRROR (2) and bit 1 gives TRANS_MIRROR_ROT180 (1); both together give
        // 3, TRANS_ROT180, a flip on both axes.
        if (bits != 0) {
            if ((bits & 1) != 0) {
                type = 2;
            }
            if ((bits & 2) != 0) {
                type |= 1;
            }
        }

        // Tiles fill the sheet row by row. Example: a sheet 200 wide and tile 13 give 260, so sx =
        // 60 and sy = 20.
        int sx = ((tile * 20) % creditsImage.getWidth());
        int sy = ((tile * 20) / creditsImage.getWidth()) * 20;

        graphics.drawRegion(creditsImage, sx, sy, 20, 20, type, x, y, 20);
    }

    /**
     * Draws one plain bottom cell using its own 20×20 frame; tile byte 255 is empty and skipped,
     * and the flip code follows the same packing as drawTopTile.
     */
    private static void drawBottomTile(Graphics graphics, int x, int y, int md) {
        if ((md < 0) || (md >= bottomIndex.length)) {
            System.out.println("invalid bottom map index : " + md);
        }
        if ((bottomIndex[md] & 0xff) == 255) {
            return;
        }

        int type = 0;
        int tile = bottomIndex[md] & 0xff;

        int flags = bottomFlags[md >> 2] & 0xff;
        int bits = (flags >> (3 - (md & 3) << 1)) & 3;

        if (bits != 0) {
            if ((bits & 1) != 0) {
                type = 2;
            }
            if ((bits & 2) != 0) {
                type |= 1;
            }
        }

        graphics.drawRegion(mainScene.frames[mainScene.paletteIndex][tile], 0, 0, 20, 20, type, x, y, 20);
    }

    /**
     * Draws one bottom cell of a blend stage: it either draws the plain frame or composites the
     * tile with a mask tile through blendedTiles. It needs rawIntsA, maskRow and outRow to hold at
     * least 400 entries.
     */
    private static void drawBottomTileBlend(Graphics graphics, int x, int y, int md) {
        if ((md < 0) || (md >= bottomIndex.length)) {
            System.out.println("invalid bottom map index : " + md);
            // An out-of-range index is logged and also sets state to 11.
            state = 11;
        }
        if ((bottomIndex[md] & 0xff) == 255) {
            return;
        }

        int type = 0;
        int tile = bottomIndex[md] & 0xff;

        int flags = bottomFlags[md >> 2] & 0xff;
        int bits = (flags >> (3 - (md & 3) << 1)) & 3;

        if (bits != 0) {
            if ((bits & 1) != 0) {
                type = 2;
            }
            if ((bits & 2) != 0) {
                type |= 1;
            }
        }

        if ((animData[md] & 0xff & 0x80) == 0x80) {
            graphics.drawRegion(mainScene.frames[mainScene.paletteIndex][tile], 0, 0, 20, 20, type, x, y, 20);
            return;
        }

        // The tile's pixels are fetched already flipped by bits and copied, because the next
        // getPixels call fills a separate source.
        int[] tilePixels = mainScene.getPixels(tile, bits);
        System.arraycopy(tilePixels, 0, rawIntsA, 0, 400);

        int maskIndex = animData[md] & 0xff;
        int idx = messageBytesD[md >> 2] & 0xff;
        int maskBits = (idx >> (3 - (md & 3) << 1)) & 3;

        tilePixels = gameScene.getPixels(maskIndex, maskBits);
        System.arraycopy(tilePixels, 0, maskRow, 0, 400);

        // 마스크 색상과 타일 색상을 미리 계산한 혼합표로 합성
        boolean hasAlpha = false;
        // Each output pixel is a table lookup; if any result is not fully opaque, drawRGB is told
        // to process alpha so transparent pixels show through.
        for (int j = 0; j < 400; j++) {
            int rgb = blendedTiles[maskRow[j] & 0xff][rawIntsA[j] & 0xff];

            if ((rgb & 0xff000000) != 0xff000000) {
                hasAlpha = true;
            }
            outRow[j] = rgb;
        }

        graphics.drawRGB(outRow, 0, 20, x, y, 20, 20, hasAlpha);
    }

    /*
     * Holds the game's shared static state and drives level loading and actor bookkeeping for a MIDP
     * canvas. Level loading is split into numbered steps in loadStage. Each step does one piece of
     * work and returns false, until a step above 77 closes the stream and returns true. Level objects
     * are parsed from levelData into Actors kept in activeActors, and slots emptied by removal are
     * recycled through freeSlots. Each object's state is also saved as a 14-byte record in actorBuffer
     * so a restart can restore it. Tile lookups read the grid that loadTileData loads, whose width and
     * height come from fadeCounter and fadeStep.
     */
    /**
     * All state is static, so every method here works on one shared game; the class adds no instance
     * fields.
     */

    /**
     * Stores the actor in the most recently freed slot if there is one, otherwise appends it. When
     * no slot is free and activeCount has reached buttonCount, the actor is silently dropped.
     */
    public static final void addActor(Actor actor) {
        // -98 marks the actor as tied to no saved record; loadLevelObjects writes the record index
        // back after this call.
        actor.sightRange = -98;
        if (freeCount > 0) {
            activeActors[freeSlots[--freeCount]] = actor;
            return;
        }
        if (activeCount >= buttonCount) {
            return;
        }
        activeActors[activeCount++] = actor;
    }

    /**
     * Finds the actor by identity with a linear scan and frees its slot; a null actor, or one not
     * present, changes nothing. activeCount never shrinks, so the emptied slot stays a hole until
     * addActor reuses it.
     */
    public static final void removeActor(Actor actor) {
        if (actor == null) {
            return;
        }
        for (int a = 0; a < activeCount; a++) {
            if (activeActors[a] == actor) {
                // Only actors that carry a record index have a dataBytes entry to mark.
                if (actor.sightRange != -98) {
                    dataBytes[actor.sightRange] = -99;
                }

                activeActors[a].releaseResources();
                activeActors[a] = null;
                // Pushing the index lets the next addActor fill this hole before the array grows.
                freeSlots[freeCount++] = a;
                return;
            }
        }
    }

    /**
     * A one-shot dialog trigger: the dialog neither repeats nor records its source.
     */
    public static final void prepareDialog() {
        dialogRepeat = false;
        dialogSource = -1;
    }

    /**
     * Shows text id as a type-2 dialog, as the other dialog triggers do, and opens the text
     * screen when there is something to show.
     */
    public static final void showDialog(int id) {
        if (showText(2, 1, id, id)) {
            setState(21);
        }
    }

    /**
     * After the tutorial step has moved on, the step the triggers wait for is read again from
     * the new row.
     */
    public static final void refreshTutorial() {
        expectedStep = Updatable.tutorialSteps[phase][1];
    }

    /**
     * With save set, the progress counter just changed is written to the record store.
     */
    public static final void updateHud(boolean save) {
        if (save) {
            saveOrLoad(true);
        }
    }

    /**
     * Counts one collected item; an exit trigger opens only once at least one is held.
     */
    public static final void collectItem(int id) {
        collected++;
    }

    public static final boolean isCarrying() {
        return Actor.hasAction;
    }

    /**
     * Stage type 3 is the repeating map, whose cells are linked through mapLinks.
     */
    public static final boolean isMapMode() {
        return keyMap[stage] == 3;
    }

    /**
     * Reloads stage n from the loading screen, freeing the current level first, the same way the
     * menus start a stage.
     */
    public static final void loadLevel2(int n) {
        stage = n;
        resetGameState();
        System.gc();
        setState(9);
    }

    /**
     * Returns the first actor whose id (age, its record's slot [1]) equals the given value, or
     * null when none match. activeHead is checked first because it is kept outside activeActors,
     * then the slots are checked in order.
     */
    public static final Actor findActiveById(int state) {
        if (activeHead != null && activeHead.age == state) {
            return activeHead;
        }
        for (int a = 0; a < activeCount; a++) {
            if (activeActors[a] != null && activeActors[a].age == state) {
                return activeActors[a];
            }
        }
        return null;
    }

    /**
     * Appends to the pending list; once extraCount entries are held, further actors are ignored.
     */
    public static final void addPending(Actor a) {
        if (listSelected >= extraCount) {
            return;
        }
        effectPool[listSelected++] = a;
    }

    /**
     * Nulls every used entry before resetting the count, so the pool keeps no references to old
     * actors.
     */
    public static final void clearPending() {
        for (int a = 0; a < listSelected; a++) {
            effectPool[a] = null;
        }
        listSelected = 0;
    }

    /**
     * Linear search of the pending list by id (age); returns null when nothing matches.
     */
    public static final Actor findPendingById(int state) {
        for (int a = 0; a < listSelected; a++) {
            if (effectPool[a] != null && effectPool[a].age == state) {
                return effectPool[a];
            }
        }
        return null;
    }

    /**
     * Writes one 14-byte record starting at index*14; index 3, for example, fills bytes 42 to 55.
     * falling and animFrame are narrowed to a byte and the positions to a short, so values outside
     * those ranges change on a save and load.
     */
    public static final void saveActor(Actor a, int index) {
        actorBuffer[index * 14] = (byte) (a.falling ? 1 : 0);
        actorBuffer[index * 14 + 1] = (byte) a.animFrame;
        writeShort(actorBuffer, index * 14 + 2, (short) a.posX);
        writeShort(actorBuffer, index * 14 + 4, (short) a.posY);
        writeInt(actorBuffer, index * 14 + 6, a.attribute);
        writeInt(actorBuffer, index * 14 + 10, a.flags);
    }

    /**
     * Reverse of saveActor using the same offsets and widths; the two methods must change
     * together.
     */
    public static final void loadActor(Actor a, int index) {
        a.falling = actorBuffer[index * 14] != 0;
        a.animFrame = actorBuffer[index * 14 + 1];
        a.posX = readShort(actorBuffer, index * 14 + 2);
        a.posY = readShort(actorBuffer, index * 14 + 4);
        a.attribute = readInt(actorBuffer, index * 14 + 6);
        a.flags = readInt(actorBuffer, index * 14 + 10);
    }

    /**
     * Parses levelData into actors. With restore false it zeroes dataBytes and saves each object's
     * initial state into actorBuffer. With restore true it reloads each saved record and skips
     * records marked removed. Objects of typeId 0 or 77 are never added to activeActors, and the
     * first of them becomes activeHead.
     */
    private static void loadLevelObjects(boolean restore) {
        // One argument buffer is reused for every entry, so only the first numArgs values are
        // fresh for each object.
        short[] args = new short[20];
        int ndx = 0;
        Actor.resetStatics();

        if (!restore) {
            for (int i = 0; i < buttonCount; i++) {
                dataBytes[i] = 0;
            }
        }

        // Counts only objects that get a record, so record indexes stay dense even when type 0 or
        // 77 entries are mixed in.
        int order = 0;
        while (ndx < levelData.length) {
            Actor a;
            byte numArgs = levelData[ndx++];

            for (int i = 0; i < numArgs; i++) {
                // Low byte first: masking prevents sign extension of the low byte, while the high
                // byte keeps its sign. Bytes 0x34 and 0x12 give 0x1234, and a high byte of 0xFF
                // gives a negative value.
                int a1 = levelData[ndx++] & 0xff;
                int a2 = levelData[ndx++] << 8;
                args[i] = (short) (a1 + a2);
            }

            if ((a = new Actor(args)).kind != 0 && a.kind != 77) {
                // This record index is also the link removeActor uses to mark the object.
                a.sightRange = order++;
                if (!restore) {
                    saveActor(a, order - 1);
                } else {
                    // removed objects are marked with -99 in dataBytes
                    if (dataBytes[order - 1] == -99) {
                        // Skipping here also keeps the actor out of activeActors, while order has
                        // already advanced, so later records still line up with their objects.
                        continue;
                    }
                    loadActor(a, order - 1);
                }
            }
            if (a.kind != 0 && a.kind != 77) {
                addActor(a);
                // addActor has just overwritten sightRange with -98, so the record index is
                // written back to the slot it filled at the end of the array.
                activeActors[activeCount - 1].sightRange = order - 1;
            } else {
                if (activeHead == null) {
                    activeHead = a;
                }
            }
        }
    }

    /**
     * Releases every actor still held, then resets both counts to zero. Emptying the free-slot
     * stack is correct because every slot is now unused. undoTiles runs last.
     */
    public static final void clearActors() {
        for (int a = 0; a < activeCount; a++) {
            if (activeActors[a] != null) {
                activeActors[a].releaseResources();
                activeActors[a] = null;
            }
        }
        activeCount = 0;
        freeCount = 0;
        activeHead = null;
        activeTail = null;
        activeActor = null;
        restoreTiles();
    }

    /**
     * Reads chunk 0 as the object list and chunk 10 as script data from the level resource. The
     * stream is closed before the scripts are passed to loadScripts.
     */
    private static void loadLevel(int n) throws Exception {
        openResource(levelNames[n]);
        byte[] data = readBytesAt(0);
        byte[] scripts = readBytesAt(10);
        closeStream();

        levelData = data;
        loadScripts(scripts);
    }

    /**
     * Walks levelData in the same entry format as loadLevelObjects, but only to flag the sprites
     * the level needs. Each entry's first argument is mapped through Actor.tileToFrameMap, and an
     * out-of-range value or a mapping of -1 flags nothing.
     */
    private static void markLoadedSprites() {
        // All 63 flags are cleared first, so sprites flagged for an earlier level are not loaded
        // again.
        for (int a = 0; a < 63; a++) {
            fontWidths[a] = 0;
        }

        short[] args = new short[20];
        int ndx = 0;

        while (ndx < levelData.length) {
            byte numArgs = levelData[ndx++];

            for (int i = 0; i < numArgs; i++) {
                int a1 = levelData[ndx++] & 0xff;
                int a2 = levelData[ndx++] << 8;
                args[i] = (short) (a1 + a2);
            }

            if (args[0] >= Actor.tileToFrameMap.length || Actor.tileToFrameMap[args[0]] == -1) {
                continue;
            }

            fontWidths[Actor.tileToFrameMap[args[0]]] = 1;
            
        }
    }

    /**
     * Performs one numbered loading step per call. Only a step above 77 returns true, after
     * closing the stream; every other step, and any exception, returns false. Steps are meant to
     * run in rising order. Step 1 frees the previous level, 2 to 8 load the buffer, tiles, assets
     * and level data, and 9 opens the sprite resource and flags the needed sprites. Steps 10 to 72
     * load one sprite each, 73 closes the stream, 74 to 76 load stage- or mode-specific sprites,
     * and 77 builds the level objects.
     */
    private static boolean loadStage(int stage) {
        try {
            // Step 1 drops references held from the previous level so their memory can be
            // reclaimed before new assets arrive.
            if (stage == 1) {
                clearKeys();
                resetCounters();
                if (mapImage != null) {
                    mapImage = null;
                }
                if (Game.stage == 8) {
                    cooldowns[5] = 1;
                }
                if (currentPanel != null) {
                    sprites[10] = null;
                    currentPanel = null;
                }
                if (sprites[58] != null) {
                    sprites[58] = null;
                    handlerA = null;
                }
                if (sprites[24] != null) {
                    sprites[24] = null;
                    handlerB = null;
                }
                if (sprites[25] != null) {
                    sprites[25] = null;
                    coinActor = null;
                }
                if (sprites[26] != null) {
                    sprites[26] = null;
                    handlerD = null;
                }
                if (sprites[57] != null) {
                    sprites[57] = null;
                    creditsPanel = null;
                }
                if (sprites[4] != null) {
                    sprites[4] = null;
                }
                if (menuActor != null) {
                    menuActor = null;
                    dialogBoxA = null;
                    dialogBoxB = null;
                    dialogBoxC = null;
                }
                if (exitActor != null) {
                    exitActor = null;
                }
                splashImage = null;
                bufferImage = null;
                bufferGraphics = null;
                backdropImage = null;
                mapIndex = -1;
                return false;
            }

            if (stage == 2) {
                ensureBuffer();
                return false;
            }

            if (stage == 3) {
                loadTileData(Game.stage);
                return false;
            }

            // Steps 4 to 7 map to loadLevelAssets arguments 0 to 3; step 5, for example, loads
            // asset 1.
            if (stage < 8) {
                int n = stage - 4;
                loadLevelAssets(n);
                return false;
            }

            if (stage == 8) {
                loadLevel(Game.stage);
                return false;
            }

            // The resource opened here is not closed in this step; step 73 calls closeStream.
            if (stage == 9) {
                openResource("/2");
                markLoadedSprites();
                return false;
            }

            if (stage < 73) {
                // Steps 10 to 72 load sprite stage-10 only when markLoadedSprites flagged it, so
                // step 25 loads sprite 15 only if the level uses it.
                int spriteId = stage - 10;
                
                if (fontWidths[spriteId] == 1) {
                    // Sprite 0 is the only flagged sprite whose configuration depends on the mode
                    // and on Actor.menuDepth.
                    if (spriteId == 0) {
                        if (isIdle()) {
                            sprites[0] = loadSprite(0);
                            sprites[0].configure(0, 0, 141, -1);
                            sprites[0].load();
                        } else {
                            if (Actor.menuDepth != 4) {
                                sprites[0] = loadSprite(0);
                                sprites[0].configure(0, 0, 207, -1);
                                sprites[0].load();
                            } else {
                                sprites[0] = loadSprite(0);
                                sprites[0].configure(0, 0, -1, -1);
                                sprites[0].load();
                            }
                        }
                    } else {
                        sprites[spriteId] = loadSprite(spriteId);
                        sprites[spriteId].configure(0, 0, -1, -1);
                        sprites[spriteId].load();
                    }

                    System.gc();
                }

                // Besides the flagged sprite, some steps also load extra sprites. Steps 54 to 70
                // return early, while 51 to 53 and 71 fall through to the shared return.
                if (stage == 51 && sprites[11] == null) {
                    sprites[11] = loadSprite(11);
                    sprites[11].configure(0, 0, -1, -1);
                    sprites[11].load();
                }

                if (stage == 52) {
                    if (focusActor == null) {
                        focusActor = new Actor();
                    }
                    focusActor.sprite = loadSprite(54);
                    focusActor.sprite.configure(0, 0, -1, -1);
                    focusActor.sprite.load();
                    focusActor.setAnimation(1);

                    if (cursor == null) {
                        cursor = new Actor();
                    }
                    cursor.sprite = loadSprite(55);
                    cursor.sprite.configure(0, 0, -1, -1);
                    cursor.sprite.load();
                }

                if (stage == 53) {
                    sprites[17] = loadSprite(17);
                    sprites[17].configure(0, 0, -1, -1);
                    sprites[17].load();
                }

                // Sprite 41 is needed only as an overlay while sprite 18 is configured; afterwards
                // both the overlay link and the sprite 41 slot are cleared.
                if (stage == 54) {
                    sprites[18] = loadSprite(18);
                    sprites[41] = loadSprite(41);
                    sprites[41].hidden = true;
                    sprites[41].configure(0, 0, -1, -1);
                    sprites[41].hidden = false;
                    sprites[18].overlay = sprites[41];
                    sprites[18].configure(0, 0, -1, -1);
                    sprites[18].load();
                    sprites[18].overlay = null;
                    sprites[41] = null;

                    // Timing 3 of sprite 18 is kept in animLength for use after loading.
                    animLength = sprites[18].frameCount(3);
                    return false;
                }

                if (stage == 55) {
                    sprites[7] = loadSprite(7);
                    sprites[7].configure(0, 0, -1, -1);
                    sprites[7].load();
                    return false;
                }

                if (stage == 56) {
                    sprites[15] = loadSprite(15);
                    sprites[15].configure(0, 0, -1, -1);
                    sprites[15].load();
                    deathTime = sprites[15].frameCount(35);
                    effectTime = sprites[15].frameCount(45);
                    return false;
                }

                if (stage == 57) {
                    if (isInPlay() && Actor.menuDepth == 1 || isSelecting()) {
                        sprites[23] = loadSprite(23);
                        sprites[23].configure(0, 0, -1, -1);
                        sprites[23].load();
                    }
                    return false;
                }

                if (stage == 58) {
                    if (isInPlay() && Actor.menuDepth == 1 || isSelecting()) {
                        sprites[22] = loadSprite(22);
                        sprites[22].configure(0, 0, -1, -1);
                        sprites[22].load();
                    }
                    return false;
                }

                if (stage == 59) {
                    sprites[27] = loadSprite(27);
                    sprites[27].configure(0, 0, -1, -1);
                    sprites[27].load();
                    return false;
                }

                // The three dialog actors share the menu actor's sprite rather than loading
                // copies. The group is created once and kept while menuActor stays non-null.
                if (stage == 60) {
                    if (menuActor == null) {
                        menuActor = new Actor();
                        menuActor.sprite = loadSprite(8);
                        menuActor.sprite.configure(0, 0, -1, -1);
                        menuActor.sprite.load();
                        dialogBoxA = new Actor();
                        dialogBoxA.sprite = menuActor.sprite;
                        dialogBoxB = new Actor();
                        dialogBoxB.sprite = menuActor.sprite;
                        dialogBoxC = new Actor();
                        dialogBoxC.sprite = menuActor.sprite;
                    }
                    return false;
                }

                if (stage == 61) {
                    if (menuPanel == null) {
                        menuPanel = new Actor();
                        menuPanel.sprite = loadSprite(49);
                        menuPanel.sprite.configure(0, 0, -1, -1);
                        menuPanel.sprite.load();
                    }
                    if (effectSprite == null && fontWidths[60] == 1) {
                        effectSprite = new Actor();
                        effectSprite.sprite = loadSprite(59);
                        effectSprite.sprite.configure(0, 0, -1, -1);
                        effectSprite.sprite.load();
                    }
                    return false;
                }

                if (stage == 62) {
                    if (sprites[6] == null) {
                        sprites[6] = loadSprite(6);
                        sprites[6].configure(0, 0, -1, -1);
                        sprites[6].load();
                    }

                    if (!isInPlay()) {
                        // Outside alt mode the backdrop is loaded here; step 1 and resetGameState
                        // release it.
                        backdropImage = Image.createImage("/maps.png");
                    }
                    return false;
                }

                if (stage == 63) {
                    // The panel is created once and reused; step 1 releases it together with
                    // sprite 10.
                    if (currentPanel == null && !isIdle()) {
                        sprites[10] = loadSprite(10);
                        sprites[10].configure(0, 0, -1, -1);
                        sprites[10].load();
                        currentPanel = new Actor();
                        currentPanel.sprite = sprites[10];
                        currentPanel.posX = 120;
                        currentPanel.posY = 160;
                    }
                    return false;
                }

                if (stage == 64) {
                    sprites[16] = loadSprite(16);
                    sprites[16].configure(0, 0, -1, -1);
                    sprites[16].load();
                    return false;
                }

                if (stage == 65) {
                    sprites[8] = loadSprite(8);
                    sprites[8].configure(0, 0, -1, -1);
                    sprites[8].load();
                    return false;
                }

                if (stage == 66) {
                    if (!isInPlay() && dialogBoxF == null) {
                        dialogBoxF = new Actor();
                        dialogBoxF.sprite = loadSprite(56);
                        dialogBoxF.sprite.configure(0, 0, -1, -1);
                        dialogBoxF.sprite.load();
                    }
                    if (dialogBoxE == null) {
                        dialogBoxE = new Actor();
                    }
                    return false;
                }

                if (stage == 67) {
                    if (isInPlay()) {
                        switch (Actor.menuDepth) {
                            case 1:
                                sprites[50] = loadSprite(50);
                                sprites[50].configure(0, 0, -1, -1);
                                sprites[50].load();
                                break;
                            case 2:
                                sprites[53] = loadSprite(53);
                                sprites[53].configure(0, 0, -1, -1);
                                sprites[53].load();
                                break;
                            case 3:
                                sprites[51] = loadSprite(51);
                                sprites[51].configure(0, 0, -1, -1);
                                sprites[51].load();
                                break;
                            case 4:
                                sprites[52] = loadSprite(52);
                                sprites[52].configure(0, 0, -1, -1);
                                sprites[52].load();
                                break;
                        }
                    }
                    return false;
                }

                if (stage == 68) {
                    if (bonusActor == null && isInPlay() && Actor.menuDepth == 2) {
                        bonusActor = new Actor();
                        bonusActor.sprite = loadSprite(61);
                        bonusActor.sprite.configure(0, 0, -1, -1);
                        bonusActor.sprite.load();

                        // Both extra bonus actors share bonusActor's sprite, so one load serves
                        // all three.
                        bonusActorB = new Actor();
                        bonusActorB.sprite = bonusActor.sprite;

                        bonusActorC = new Actor();
                        bonusActorC.sprite = bonusActor.sprite;
                    }
                    return false;
                }

                if (stage == 69) {
                    if (!isInPlay()) {
                        if (exitActor == null) {
                            exitActor = new Actor();
                        }
                        exitActor.sprite = loadSprite(62);
                        exitActor.sprite.configure(0, 0, -1, -1);
                        exitActor.sprite.load();
                    }
                    return false;
                }

                if (stage == 70) {
                    if (isSelecting()) {
                        sprites[50] = loadSprite(50);
                        sprites[50].configure(0, 0, -1, -1);
                        sprites[50].load();
                    }
                    return false;
                }

                if (stage == 71) {
                    if (isSelecting()) {
                        sprites[24] = loadSprite(24);
                        sprites[24].configure(0, 0, -1, -1);
                        sprites[24].load();
                    }
                }

                return false;
            }

            // Closes the sprite resource that step 9 opened.
            if (stage == 73) {
                closeStream();
                return false;
            }

            if (stage == 74) {
                // Loads an item sprite only for stages 3, 5, 6, 7 and 9; any other stage loads
                // nothing in this step.
                switch (Game.stage) {
                    case 9:
                        if (itemActorE == null) {
                            itemActorE = new Actor();
                        }
                        itemActorE.sprite = loadSprite(48);
                        itemActorE.sprite.configure(0, 0, -1, -1);
                        itemActorE.sprite.load();
                        break;
                    case 6:
                        if (itemActorB == null) {
                            itemActorB = new Actor();
                        }
                        itemActorB.sprite = loadSprite(45);
                        itemActorB.sprite.configure(0, 0, -1, -1);
                        itemActorB.sprite.load();
                        break;
                    case 3:
                        if (itemActorA == null) {
                            itemActorA = new Actor();
                        }
                        itemActorA.sprite = loadSprite(44);
                        itemActorA.sprite.configure(0, 0, -1, -1);
                        itemActorA.sprite.load();
                        break;
                    case 5:
                        if (itemActorD == null) {
                            itemActorD = new Actor();
                        }
                        itemActorD.sprite = loadSprite(47);
                        itemActorD.sprite.configure(0, 0, -1, -1);
                        itemActorD.sprite.load();
                        break;
                    case 7:
                        if (highlight == null) {
                            highlight = new Actor();
                        }
                        highlight.sprite = loadSprite(46);
                        highlight.sprite.configure(0, 0, -1, -1);
                        highlight.sprite.load();
                        break;
                }
                return false;
            }

            if (stage == 75) {
                if (!isInPlay()) {
                    // dialogBoxE must exist by now; step 66 creates it.
                    dialogBoxE.sprite = loadSprite(39);
                    dialogBoxE.sprite.configure(0, 0, -1, -1);
                    dialogBoxE.sprite.load();
                }
                sprites[9] = loadSprite(9);
                sprites[9].configure(0, 0, -1, -1);
                sprites[9].load();
                return false;
            }

            if (stage == 76) {
                if (isInPlay()) {
                    sprites[58] = loadSprite(58);
                    sprites[58].configure(0, 0, -1, -1);
                    sprites[58].load();

                    switch (Actor.menuDepth) {
                        case 1:
                            sprites[24] = loadSprite(24);
                            sprites[24].configure(0, 0, -1, -1);
                            sprites[24].load();
                            break;
                        case 2:
                            sprites[57] = loadSprite(57);
                            sprites[57].configure(0, 0, -1, -1);
                            sprites[57].load();
                            break;
                        case 3:
                            sprites[25] = loadSprite(25);
                            sprites[25].configure(0, 0, -1, -1);
                            sprites[25].load();
                            break;
                        case 4:
                            sprites[26] = loadSprite(26);
                            sprites[26].configure(0, 0, -1, -1);
                            sprites[26].load();
                            break;
                    }
                }
                return false;
            }

            if (stage == 77) {
                // With restore false, fresh records are saved for every object, so any state a
                // restart could have restored is replaced.
                loadLevelObjects(false);
                if (Game.stage == 0) {
                    buildLinkTables();
                }
                if (Game.stage != 15 && Game.stage != 16) {
                    loadLayout();
                }
                Actor.initTrail();
                return false;
            }

            if (stage <= 77) {
                return false;
            }

            // Any step above 77 calls closeStream and reports that loading is complete.
            closeStream();
            return true;
        } catch (Exception e) {
            // Failures are only printed, so the caller gets the same false as for an unfinished
            // step.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Clears the camera fields, bonusPoints and the extra-life timer; step 1 of loadStage and
     * resetGameState both call it.
     */
    private static void resetCounters() {
        flagOk = false;
        extraLifeTimer = 0;
        offsetX = 0;
        cameraY2 = 0;
        cameraX = 0;
        bonusPoints = 0;
    }

    /**
     * Tears down the whole level: actors, level sprites, menu, dialog and bonus actors, tile data
     * and buffers, so the next load starts from nothing. Sprite 10 survives. When isTitleShown is
     * set, key states and cooldowns survive this one reset and the flag is cleared.
     */
    private static void resetGameState() {
        resetCounters();
        clearActors();

        Actor.attackType = 0;
        Actor.menuIndex = 0;

        if (currentPanel != null) {
            sprites[10] = null;
            currentPanel = null;
        }
        if (sprites[58] != null) {
            sprites[58] = null;
            handlerA = null;
        }
        if (sprites[24] != null) {
            sprites[24] = null;
            handlerB = null;
        }
        if (sprites[25] != null) {
            sprites[25] = null;
            coinActor = null;
        }
        if (sprites[26] != null) {
            sprites[26] = null;
            handlerD = null;
        }
        if (sprites[57] != null) {
            sprites[57] = null;
            creditsPanel = null;
        }
        if (sprites[4] != null) {
            sprites[4] = null;
        }
        if (menuActor != null) {
            menuActor = null;
            dialogBoxA = null;
            dialogBoxB = null;
            dialogBoxC = null;
        }
        if (exitActor != null) {
            exitActor = null;
        }
        if (dialogBoxF != null) {
            dialogBoxF = null;
        }
        if (effectSprite != null) {
            effectSprite = null;
        }
        if (focusActor != null) {
            focusActor = null;
        }
        if (bonusActor != null) {
            bonusActor = null;
        }
        if (bonusActorB != null) {
            bonusActorB = null;
        }
        if (bonusActorC != null) {
            bonusActorC = null;
        }
        if (cursor != null) {
            cursor = null;
        }

        levelData = null;
        fadeMode = 23;
        mapIndex = -1;
        blendedTiles = (int[][]) null;
        backdropImage = null;

        Actor.resetStatics();

        if (Game.bossActor != null) {
            bossActor = null;
        }
        if (dialogBoxE != null) {
            dialogBoxE.sprite = null;
            dialogBoxE = null;
        }

        clearTileImage();
        unloadScripts();
        clearTileData();

        mainScene = null;
        menuScene = null;
        if (hudActor != null) {
            hudActor.sprite = null;
            hudActor = null;
        }

        // sprite 10 is kept loaded
        for (int a = 0; a < 63; a++) {
            if (sprites[a] != null && a != 10) {
                sprites[a] = null;
            }
        }
        // drawOrder entries lose their sprite reference as well as their slot, so no sprite stays
        // reachable through them.
        for (int a = 0; a < buttonCount; a++) {
            if (drawOrder[a] != null) {
                drawOrder[a].sprite = null;
                drawOrder[a] = null;
            }
        }
        if (currentBox != null) {
            currentBox.sprite = null;
        }

        currentBox = null;
        Actor.focusActor = null;

        if (!isTitleShown) {
            for (int i = 0; i < 8; i++) {
                Actor.keyStates[i] = 0;
            }

            for (int i = 0; i < 10; i++) {
                cooldowns[i] = 0;
            }

        } else {
            isTitleShown = false;
        }

        digitsDirty = false;
        collectedKeys = 0;
        flameCount = 0;
        hitCount = 0;
        fishCount = 0;
        lastAction = 0;

        System.gc();
    }

    /**
     * Reloads the current level's objects without reloading assets; with restore true each saved
     * record is applied and removed objects stay gone. currentPanel must be non-null, because its
     * animFrame is reset unconditionally.
     */
    private static void restartLevel(boolean restore) {
        stopAllMusic();
        clearActors();
        for (int a = 0; a < buttonCount; a++) {
            if (drawOrder[a] != null) {
                drawOrder[a].sprite = null;
                drawOrder[a] = null;
            }
        }

        loadLevelObjects(restore);
        Game.currentPanel.animFrame = 0;
        resetCounters2();
        resetLevel(stage);
        resetCamera();
        resetStartState();
        initSpriteObjects();
        loadLayout();

        dragX = 0;
        dropX = dropY;
        setState(8);
        routeByState();
    }

    /**
     * Reads a chunk, then reads the two unsigned shorts stored at the next chunk position into
     * fadeCounter and fadeStep, replacing whatever the previous call left there.
     */
    private static byte[] readChunk(int offset) throws Exception {
        byte[] chunk = readBytesAt(offset);

        seekToChunk(offset + 1);
        fadeCounter = readUnsignedShort();
        fadeStep = readUnsignedShort();

        return chunk;
    }

    /**
     * Plain chunk read that, unlike readChunk, leaves fadeCounter and fadeStep untouched.
     */
    private static byte[] readBytes(int offset) throws Exception {
        return readBytesAt(offset);
    }

    /**
     * Loads a stage's tile data from up to two resources, and the order of reads matters. The
     * values read after the first resource's chunk 7 are copied into messageOffset and
     * messageLength before the next readChunk overwrites them. The grid size used by getTileAt
     * comes from the last readChunk, the one for chunk 4.
     */
    private static void loadTileData(int stage) throws Exception {
        if (keyNames[stage] != null) {
            openResource(keyNames[stage]);
            messageBytesF = readChunk(7);
            messageBytesG = readBytes(9);
            messageOffset = fadeCounter;
            messageLength = fadeStep;
            closeStream();
        }

        openResource(levelNames[stage]);
        messageBytesE = readChunk(1);
        bottomIndex = readChunk(4);
        bottomFlags = readBytes(6);
        // 20 pixels per tile; a grid 40 tiles wide and 30 high gives 800 by 600 pixels.
        mapWidth = fadeCounter * 20;
        mapHeight = fadeStep * 20;
        closeStream();

        // -1 entries become tile 0, so a lookup never returns -1.
        for (int i = 0; i < messageBytesE.length; i++) {
            if (messageBytesE[i] == -1) {
                messageBytesE[i] = 0;
            }
        }
        // currentLevel is reset to -1 after every tile load.
        currentLevel = -1;
    }

    /**
     * Drops all tile and message arrays; loadTileData must run again before getTileAt is used.
     */
    private static void clearTileData() {
        bottomIndex = null;
        bottomFlags = null;
        messageBytesE = null;
        messageBytesF = null;
        messageBytesG = null;
        animData = null;
        messageBytesD = null;
    }

    /**
     * Returns the tile at a grid cell. Cells left of, right of or below the grid read as 20. Cells
     * above the top read as 0 for stages of type 3 and 20 otherwise.
     */
    public static final int getTileAt(int x, int y) {
        if (x < 0 || x >= fadeCounter || y >= fadeStep) {
            return 20;
        }

        if (keyMap[stage] == 3) {
            if (y < 0) {
                return 0;
            }
        } else {
            if (y < 0) {
                return 20;
            }
        }

        // stages of type 3 repeat a 13x18 tile pattern
        if (keyMap[stage] == 3) {
            // Both coordinates are non-negative by this point, so the remainders stay in range; x
            // 30 and y 40 wrap to 4 and 4, which cachedTiles maps to a grid index.
            int tx = x % 13;
            int ty = y % 18;

            return messageBytesE[cachedTiles[tx][ty]];
        }

        // Row-major lookup: with a width of 40, cell (3, 2) is index 83.
        return messageBytesE[x + y * fadeCounter];
    }

    /*
     * Holds the game's shared state in static fields and the static routines around it. Those routines
     * are a table-driven sine, a random range, little-endian packing, a reader that pulls numbered
     * entries out of a pack split over several chunk files, menu drawing and input, and a frame-timed
     * script interpreter. Reading runs openResource (header and chunk index), then seekToChunk (switch
     * chunk, position on an entry), then readBytesAt; loadSprite, loadStrings and loadSineTable build
     * on it. Scripts run loadScripts, resetScripts and startScript, then updateScripts once per frame
     * until stopScript. Only one resource stream is open at a time, since every reader shares the same
     * static stream and offset.
     */
    /**
     * A canvas that is also Runnable and Updatable. Its state lives in static fields, so the helpers
     * below are called without an instance.
     */

    /**
     * Reads 256 little-endian ints from entry 0 of pack "/23" into the table sin uses, then closes
     * the stream. The header stays cached, so a later seekToChunk on the same pack can reopen it
     * lazily.
     */
    private static void loadSineTable() throws Exception {
        openResource("/23");
        seekToChunk(0);
        keyCodes = new int[256];
        for (int idx = 0; idx < 256; idx++) {
            keyCodes[idx] = readInt32();
        }
        closeStream();
    }

    /**
     * Negative angles are raised by whole turns, then angle % 360 * 256 / 360 picks one of 256
     * entries. For example 90 gives 23040 / 360 = 64, 450 also gives 64, and -30 becomes 330,
     * giving 84480 / 360 = 234.
     */
    public static final int sin(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        return keyCodes[(angle % 360 * 256) / 360];
    }

    /**
     * Uses cos a = sin(90 - a). cos(0) reads sin(90), which is entry 64; cos(180) calls sin(-90),
     * which normalises to 270 and reads entry 192.
     */
    public static final int cos(int angle) {
        return sin(90 - angle);
    }

    /**
     * Clears the count target, so the player update fires only once for it.
     */
    static final void resetEventTarget() {
        eventTarget = -1;
    }

    /**
     * Requests an action from the trigger the player stands in (grab key).
     */
    static final void interact() {
        actionRequested = true;
    }

    /**
     * When max equals min it returns max. Otherwise it adds the absolute value of nextInt modulo
     * (max - min) to min, so for max > min the result lies in [min, max). For example min 3, max 7
     * and nextInt -10 give 10 % 4 = 2, so the result is 5.
     */
    public static final int randomRange(int min, int max) {
        if (max != min) {
            int value;
            if ((value = random.nextInt()) < 0) {
                value *= -1;
            }
            return min + value % (max - min);
        }
        return max;
    }

    /**
     * Reads entry resId from whichever pack is open and parses it from offset 0 into a new
     * Animation. openResource must have been called first.
     */
    private static Animation loadSprite(int resId) throws Exception {
        Animation anim = new Animation();
        anim.load(readBytesAt(resId), 0);
        return anim;
    }

    public static final Animation getSprite(int index) {
        return sprites[index];
    }

    /**
     * The stream of pack "/21" is closed before parsing, so a parse failure leaves no stream open.
     * The parsed strings fill labelTable slot resId.
     */
    private static void loadStrings(int resId) throws Exception {
        openResource("/21");
        byte[] data = readBytesAt(resId);
        closeStream();
        parseStringTable(resId, data);
    }

    /**
     * Entry layout: 6 skipped bytes, then a big-endian short count (DataInputStream order, unlike
     * the little-endian readers below), then count modified-UTF-8 strings. Null data returns and
     * leaves the slot untouched. Exceptions are printed and swallowed; because the array is
     * assigned before the strings are read, a failure partway leaves null entries at the end.
     */
    static final void parseStringTable(int resId, byte[] data) {
        if (data == null) {
            return;
        }
        try {
            InputStream stream = new ByteArrayInputStream(data);
            DataInputStream in;
            (in = new DataInputStream(stream)).skip(6L);
            short count = in.readShort();
            labelTable[resId] = new String[count];
            for (int i = 0; i < count; i++) {
                labelTable[resId][i] = in.readUTF();
            }
            in.close();
            stream.close();
        } catch (Exception ex) {
            Exception caught = ex;
            ex.printStackTrace();
        }
    }

    static final String getString(int resId, int index) {
        return labelTable[resId][index];
    }

    /**
     * Each writer returns the position after what it wrote, so calls chain, as in pos =
     * writeShort(buf, writeByte(buf, 0, a), b).
     */
    static final int writeByte(byte[] data, int pos, int value) {
        data[pos++] = (byte) value;
        return pos;
    }

    /**
     * Writes the low byte first; 0x1234 is stored as 0x34 then 0x12.
     */
    static final int writeShort(byte[] data, int pos, short value) {
        data[pos++] = (byte) (value & 255);
        data[pos++] = (byte) (value >>> 8 & 255);
        return pos;
    }

    /**
     * Stores four bytes from lowest to highest and returns pos + 4.
     */
    static final int writeInt(byte[] data, int pos, int value) {
        data[pos++] = (byte) (value & 255);
        data[pos++] = (byte) (value >>> 8 & 255);
        data[pos++] = (byte) (value >>> 16 & 255);
        data[pos++] = (byte) (value >>> 24 & 255);
        return pos;
    }

    static final byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    static final short readShort(byte[] data, int offset) {
        // Inverse of writeShort. The cast to short makes bytes 0xFF, 0xFF read as -1.
        return (short) (data[offset++] & 255 | (data[offset] & 255) << 8);
    }

    static final int readInt(byte[] data, int offset) {
        // Inverse of writeInt; the fourth byte supplies bits 24 to 31, including the sign.
        return data[offset++] & 255 | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | (data[offset] & 255) << 24;
    }

    // Opens a resource pack and reads its header: entry count, chunk count and the first entry of each chunk.
    static final void openResource(String name) throws Exception {
        // Asking for the pack already named is a no-op, even after closeStream. The cached header
        // and chunk index stay valid, and seekToChunk reopens the stream when it finds it null.
        if (labelText != null && name.compareTo(labelText) == 0) {
            return;
        }
        if (resourceStream != null) {
            closeStream();
        }
        labelText = name;
        // String.class resolves the name; a leading slash makes it an absolute resource path.
        resourceStream = labelText.getClass().getResourceAsStream(labelText);
        // Header fields are little-endian unsigned shorts, read through readUnsignedByte so that
        // resourceOffset tracks every byte.
        indexSize = (short) readUnsignedShort();
        chunkCount = (short) readUnsignedShort();
        chunkStarts = new short[chunkCount];
        for (int idx = 0; idx < chunkCount; idx++) {
            chunkStarts[idx] = (short) readUnsignedShort();
        }
        // The stream now stands just after the header, where chunk 0's offset index begins, so
        // that index is read at once.
        currentChunk = 0;
        readChunkIndex();
    }

    /**
     * The entry count of the current chunk is the next chunk's start minus this one's, or
     * indexSize minus the start for the last chunk. It reads count + 1 offsets so the final one
     * closes the last entry. With chunkStarts {0, 40} and indexSize 100, chunk 1 holds 60 entries
     * and 61 offsets. The stream must stand at the chunk's index when this is called.
     */
    private static void readChunkIndex() throws Exception {
        int size;
        if (currentChunk == chunkCount - 1) {
            size = indexSize - chunkStarts[currentChunk];
        } else {
            size = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
        }
        chunkOffsets = new int[size + 1];
        for (int idx = 0; idx < size + 1; idx++) {
            chunkOffsets[idx] = readInt32();
        }
    }

    /**
     * Resets resourceOffset so the next stream counts from 0, and asks the VM to collect garbage.
     */
    static final void closeStream() throws Exception {
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
        resourceOffset = 0;
        System.gc();
    }

    // Positions the stream at an entry, switching to the chunk file that holds it; returns the entry's length.
    static final int seekToChunk(int index) throws Exception {
        int chunk;
        // Scans down from the last chunk to the first one whose start is at or below index. With
        // starts {0, 40, 80}, index 55 lands in chunk 1.
        for (chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > index; chunk--) {
        }
        if (currentChunk != chunk) {
            currentChunk = chunk;
            closeStream();
            // Chunk 0's file begins with the header, so a reopened stream must read past two
            // shorts plus one per chunk before readChunkIndex sees the index. Other chunk files
            // start directly with their index.
            if (currentChunk == 0) {
                resourceStream = labelText.getClass().getResourceAsStream(labelText);
                readUnsignedShort();
                readUnsignedShort();
                for (int k = 0; k < chunkCount; k++) {
                    readUnsignedShort();
                }
            } else {
                resourceStream = labelText.getClass().getResourceAsStream(new StringBuffer().append(labelText).append(".").append(currentChunk).toString());
            }
            readChunkIndex();
        } else if (resourceStream == null) {
            if (currentChunk == 0) {
                resourceStream = labelText.getClass().getResourceAsStream(labelText);
            } else {
                resourceStream = labelText.getClass().getResourceAsStream(new StringBuffer().append(labelText).append(".").append(currentChunk).toString());
            }
        }
        // The global index becomes a slot in this chunk. The length is one less than the span
        // because readUnsignedByte consumes the entry's first byte. Offsets 120 and 131 give 10
        // returned bytes starting at 121.
        int local = index - chunkStarts[currentChunk];
        int start = chunkOffsets[local];
        int length = chunkOffsets[local + 1] - chunkOffsets[local] - 1;
        seekPosition(start);
        readUnsignedByte();
        return length;
    }

    /**
     * A negative length returns null; a length of zero gives an empty array. Otherwise it reads
     * exactly that many bytes from the positioned stream.
     */
    static final byte[] readBytesAt(int index) throws Exception {
        int length;
        if ((length = seekToChunk(index)) < 0) {
            return null;
        } else {
            byte[] data;
            readFully(data = new byte[length], 0, data.length);
            return data;
        }
    }

    /**
     * The stream only moves forward. A target behind the current offset reopens the current
     * chunk's file and skips from 0; a target ahead skips the difference. At offset 100, target
     * 130 skips 30, while target 50 reopens and skips 50.
     */
    static final void seekPosition(int target) throws Exception {
        if (resourceOffset == target) {
            return;
        }
        if (resourceOffset > target) {
            closeStream();
            if (currentChunk == 0) {
                resourceStream = labelText.getClass().getResourceAsStream(labelText);
            } else {
                resourceStream = labelText.getClass().getResourceAsStream(new StringBuffer().append(labelText).append(".").append(currentChunk).toString());
            }
        } else {
            target -= resourceOffset;
        }
        skipBytes(target);
    }

    /**
     * Reads and discards in 256-byte pieces through the shared scratch buffer; 600 bytes become
     * reads of 256, 256 and 88. readFully keeps resourceOffset in step.
     */
    static final void skipBytes(int count) throws Exception {
        if (count == 0) {
            return;
        }
        if (resourceBytes == null) {
            resourceBytes = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readFully(resourceBytes, 0, 256);
        }
        if (count > 0) {
            readFully(resourceBytes, 0, count);
        }
    }

    /**
     * resourceOffset grows only when a byte is actually returned. At end of stream it returns -1,
     * which the callers' & 255 turns into 255.
     */
    static final int readUnsignedByte() throws Exception {
        int value;
        if ((value = resourceStream.read()) >= 0) {
            resourceOffset++;
        }
        return value;
    }

    static final int readUnsignedShort() throws Exception {
        // The first byte read is the low byte.
        return readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8;
    }

    static final int readInt32() throws Exception {
        // Four bytes read lowest first, matching readInt's layout.
        return readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8 | ((readUnsignedByte() & 255) << 16 | (readUnsignedByte() & 255) << 24);
    }

    /**
     * Loops because one read may return fewer bytes than asked. resourceOffset gets the whole
     * requested length once, after the loop.
     */
    static final int readFully(byte[] data, int offset, int length) throws Exception {
        int pos = offset;
        int remaining = length;
        int unused = 0;
        while (remaining > 0) {
            int bytesRead = resourceStream.read(data, pos, remaining);
            remaining -= bytesRead;
            pos += bytesRead;
        }
        resourceOffset += length;
        return length;
    }

    private static String menuItemName(int screenId, int menuId) {
        // actionTable maps a screen and item number to an index into string table 0.
        return getString(0, actionTable[screenId][menuId]);
    }

    private static void drawMenu(int screenId, int baseY, int cursorY) {
        // Screen 2 draws a two-column grid labelled with the name of item 0 plus a number. Rows 1
        // to menuCount / 2 go in the left column at x 60, the rest in the right column at x 180,
        // rows 23 pixels apart. With menuCount 5 the left column gets 2 rows and the right gets 3.
        if (screenId == 2) {
            for (int row = 0; row < menuCount / 2; row++) {
                int unused = 0;
                if (menuCursor == row) {
                    graphics.setColor(9766421);
                    // The highlight box starts 12 pixels above the row's y and is 25 high, so it
                    // brackets the label drawn at that y.
                    graphics.fillRect(30, cursorY + 23 * row - 12, 60, 25);
                }
                String label = new StringBuffer().append(menuItemName(2, 0)).append(" ").append(row + 1).toString();
                drawSmallText(graphics, label, 60, cursorY + 23 * row, 3);
            }
            for (int row = menuCount / 2; row < menuCount; row++) {
                if (menuCursor == row) {
                    graphics.setColor(9766421);
                    graphics.fillRect(150, cursorY + 23 * (row - menuCount / 2) - 12, 60, 25);
                }
                String label = new StringBuffer().append(menuItemName(2, 0)).append(" ").append(row + 1).toString();
                drawSmallText(graphics, label, 180, cursorY + 23 * (row - menuCount / 2), 3);
            }
            // The cursor wraps over menuCount only while currentScreen is also 2; otherwise it
            // wraps over 5.
            handleMenuInput(currentScreen == 2 ? menuCount : 5);
            handleMenuInput2(currentScreen);
        } else if (screenId == 4) {
            // A nonzero eventCount counts down through its absolute value each frame, and a value
            // of 1 is forced to 0. Starting at -3 it becomes 2, then 0. The rectangle's height
            // grows by 47 for each cursor step.
            if (eventCount != 0) {
                eventCount = Math.abs(eventCount) - 1;
                graphics.setColor(255);
                graphics.fillRect(0, 0, 120, 128 + menuCursor * 47);
                if (eventCount == 1) {
                    eventCount = 0;
                }
            } else {
                graphics.setColor(255);
                graphics.fillRect(0, 0, 120, 128 + menuCursor * 47);
            }
            handleMenuInput(2);
            handleMenuInput2(currentScreen);
        } else {
            // One row per actionTable entry, 23 pixels apart. Despite its name, baseY supplies the
            // x position of every row. Screens 0 and 3 never highlight the cursor row.
            int row = 0;
            for (int item = 0; item < actionTable[screenId].length; item++) {
                int rowX = baseY;
                int color = 16777215;
                if (screenId != 0 && screenId != 3 && menuCursor == item) {
                    color = 16711680;
                }
                String label = menuItemName(screenId, item);
                // The item whose string id is 34 shows ": " followed by string 32 or 33, depending
                // on audioReady.
                if (actionTable[screenId][item] == 34) {
                    drawSmallTextColored(graphics, color, new StringBuffer().append(label).append(": ").append(audioReady ? getString(0, 32) : getString(0, 33)).toString(), rowX, row * 23 + cursorY, 3);
                } else {
                    drawSmallTextColored(graphics, color, label, rowX, row * 23 + cursorY, 3);
                }
                row++;
            }
        }
        // The left footer gets string 27 only on screens 2 and 4; the right footer is string 26 on
        // every screen.
        drawFooter(screenId == 2 || screenId == 4 ? getString(0, 27) : "", screenId == 2 || screenId == 4 ? getString(0, 26) : getString(0, 26));
    }

    /**
     * Moves menuCursor around a ring of count items, at most one step per call, and sets
     * eventCount to plus or minus moveStep to record the direction. A count of zero or less is
     * ignored, which also avoids a modulo by zero. Which key masks step back or forward depends on
     * state: state 2 away from screen 2, state 31, or any other case.
     */
    private static void handleMenuInput(int count) {
        if (count <= 0) {
            return;
        }
        if (state == 2 && currentScreen != 2) {
            if (isJustPressed(8256)) {
                // Adding count - 1 and taking the remainder steps back without going negative:
                // count 5 with cursor 0 gives 4.
                menuCursor += count - 1;
                menuCursor %= count;
                eventCount = -moveStep;
                return;
            }
            if (isJustPressed(4112)) {
                menuCursor++;
                menuCursor %= count;
                eventCount = moveStep;
                return;
            }
        } else if (state == 31) {
            if (isJustPressed(37136)) {
                menuCursor += count - 1;
                menuCursor %= count;
                eventCount = -moveStep;
                // In state 31 the animation of focusActor follows the cursor as cursor * 2 + 1.
                focusActor.setAnimation(menuCursor * 2 + 1);
                return;
            }
            if (isJustPressed(24644)) {
                menuCursor++;
                menuCursor %= count;
                eventCount = moveStep;
                focusActor.setAnimation(menuCursor * 2 + 1);
                return;
            }
        } else if (state != 31 || currentScreen == 2) {
            if (isJustPressed(24644)) {
                menuCursor += count - 1;
                menuCursor %= count;
                eventCount = -moveStep;
                return;
            }
            if (isJustPressed(37136)) {
                menuCursor++;
                menuCursor %= count;
                eventCount = moveStep;
            }
        }
    }

    // Splits script data into per-layer blocks; each copy gets its entries offset appended as two bytes.
    public static final void loadScripts(byte[] data) {
        int pos = 0;
        // Layout: a layer count byte. Each layer has a short (kept in mapShortsA), a block count
        // byte and two skipped bytes. Each block has a type byte and one more byte, plus two bytes
        // for types 2 and 3 that updateScripts reads at offsets 2 and 3. Then comes an entry count
        // short. Each entry is a time short, a command count byte and the commands. Opcodes of 100
        // and up are sized by getOpcodeSize.
        int layerCount = data[pos++];
        mapLayers = new byte[layerCount][][];
        mapShortsA = new short[layerCount];
        mapGrid = new int[layerCount][];
        for (int layer = 0; layer < layerCount; layer++) {
            mapShortsA[layer] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
            pos += 2;
            byte blockCount = data[pos++];
            pos += 2;
            mapLayers[layer] = new byte[blockCount][];
            mapGrid[layer] = new int[blockCount];
            for (int block = 0; block < blockCount; block++) {
                int blockStart = pos;
                byte blockType = data[pos++];
                pos++;
                switch (blockType) {
                case 2:
                    pos += 2;
                    break;
                case 3:
                    pos += 2;
                    break;
                }
                short entryCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                int entriesStart = pos;
                for (int entry = 0; entry < entryCount; entry++) {
                    pos += 2;
                    byte cmdCount = data[pos++];
                    for (int cmd = 0; cmd < cmdCount; cmd++) {
                        int opcode;
                        if ((opcode = data[pos++]) >= 100) {
                            pos += getOpcodeSize(opcode);
                        } else {
                            switch (opcode) {
                            case 37:
                            case 38:
                            case 39:
                                // Shift binds looser than +, so the value is ((opcode - 34) % 3 +
                                // 1) * 2: 37 skips 2 bytes, 38 skips 4, 39 skips 6. Opcodes 34 to
                                // 36 first skip a 2-byte id, then the same 2, 4 or 6 bytes. This
                                // matches how updateScripts reads them.
                                int cmdArgCount = (opcode - 34) % 3 + 1 << 1;
                                pos += cmdArgCount;
                                break;
                            case 34:
                            case 35:
                            case 36:
                                pos += 2;
                                cmdArgCount = (opcode - 34) % 3 + 1 << 1;
                                pos += cmdArgCount;
                                break;
                            case 43:
                            case 44:
                                pos += 2 + 2;
                                break;
                            case 32:
                            case 42:
                                pos++;
                                break;
                            case 41:
                            case 31:
                            case 21:
                            case 11:
                            case 12:
                                pos += 2 + 2;
                                break;
                            case 22:
                                pos++;
                                break;
                            case 23:
                            case 24:
                                pos += 2 + 2;
                                break;
                            }
                        }
                    }
                }
                // The copy gets two extra bytes holding the first entry's offset, low byte first,
                // so resetScripts can rewind the cursor. A type 2 block's entries start at offset
                // 6 (type, byte, two id bytes, count short); a type 1 block's start at offset 4.
                int length = pos - blockStart;
                mapLayers[layer][block] = new byte[length + 2];
                mapGrid[layer][block] = entriesStart - blockStart;
                System.arraycopy(data, blockStart, mapLayers[layer][block], 0, length);
                mapLayers[layer][block][length] = (byte) (mapGrid[layer][block] & 255);
                mapLayers[layer][block][length + 1] = (byte) (mapGrid[layer][block] >> 8 & 255);
            }
        }
        // The clocks are created here, and resetScripts then marks every layer idle at -1.
        mapShortsB = new short[layerCount];
        resetScripts();
    }

    /**
     * Clears isMapLoaded, marks every layer's clock -1 and rewinds each block's cursor from the
     * two bytes loadScripts appended.
     */
    public static final void resetScripts() {
        isMapLoaded = false;
        for (int idx = 0; idx < mapShortsB.length; idx++) {
            mapShortsB[idx] = -1;
        }
        for (int layer = 0; layer < mapShortsA.length; layer++) {
            byte[][] blocks = mapLayers[layer];
            for (int block = 0; block < blocks.length; block++) {
                byte[] blockData = blocks[block];
                mapGrid[layer][block] = (blockData[blockData.length - 2] & 255) + (blockData[blockData.length - 1] << 8 & 255);
            }
        }
    }

    /**
     * After this, hasActiveScripts still works because it checks mapShortsB for null.
     * updateScripts and resetScripts do not check, so loadScripts must run again before they are
     * called.
     */
    public static final void unloadScripts() {
        mapLayers = (byte[][][]) null;
        mapShortsA = null;
        mapShortsB = null;
        mapGrid = (int[][]) null;
    }

    /**
     * A clock of 0 makes the next updateScripts run the layer's time-0 entries. Block cursors are
     * not rewound here; resetScripts does that.
     */
    public static final void startScript(int idx) {
        busy = true;
        mapShortsB[idx] = 0;
        fadeLevel2 = 35;
        clearKeys();
    }

    /**
     * -2 differs from resetScripts' -1, but both are negative, so updateScripts skips the layer
     * either way.
     */
    public static final void stopScript(int idx) {
        busy = false;
        mapShortsB[idx] = -2;
        fadeLevel2 = 0;
        clearPending();
    }

    /**
     * True when scripts are not suspended by isMapLoaded and at least one layer clock is 0 or
     * more.
     */
    public static final boolean hasActiveScripts() {
        if (isMapLoaded) {
            return false;
        }
        if (mapShortsB != null) {
            for (int idx = 0; idx < mapShortsB.length; idx++) {
                if (mapShortsB[idx] < 0) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    public static final void updateScripts() {
        if (isMapLoaded) {
            return;
        }
        Actor lastActor = null;
        if (isJustPressed(131072)) {
            isMapDirty = true;
        }
        for (int layer = 0; layer < mapShortsA.length; layer++) {
            if (mapShortsB[layer] >= 0) {
                boolean allFinished = true;
                byte[][] blocks = mapLayers[layer];
                // Post-increment means the frame sees the clock's value before this call, so the
                // first update after startScript runs at time 0.
                short currentTime = mapShortsB[layer]++;
                for (int block = 0; block < blocks.length; block++) {
                    Actor scriptActor = null;
                    byte[] blockData = blocks[block];
                    // The last two bytes are the appended offset, so a cursor at blockData.length
                    // - 2 means the block is finished.
                    if (mapGrid[layer][block] < blockData.length - 2) {
                        byte blockType = blockData[0];
                        switch (blockType) {
                        case 2:
                            {
                                int searchId = (blockData[2] & 0xff) + ((blockData[3] & 0xff) << 8);
                                scriptActor = findActiveById(searchId);
                                break;
                            }
                        case 3:
                            {
                                short spawnType = (short) ((blockData[2] & 0xff) + ((blockData[3] & 0xff) << 8));
                                // A spawned actor is keyed by (spawnType << 16) + (layer << 8) +
                                // block. Spawn type 5 in layer 1, block 2 gives 327680 + 256 + 2 =
                                // 327938. The actor is found again on later frames instead of
                                // being spawned twice.
                                int searchId = (spawnType << 16) + (layer << 8) + block;
                                if ((scriptActor = findPendingById(searchId)) == null) {
                                    activeHead.spawnChild(0, spawnType, 0, 200);
                                    // spawnChild leaves the new actor in Actor.current; it is
                                    // taken and the field cleared so nothing else picks it up.
                                    scriptActor = Actor.current;
                                    Actor.current = null;
                                    scriptActor.age = searchId;
                                    scriptActor.facingLeft = false;
                                    addPending(scriptActor);
                                }
                                break;
                            }
                        default:
                            break;
                        }
                        // Only the entry at the cursor is read each frame: its start time, then
                        // its command count.
                        int pos = mapGrid[layer][block];
                        int targetX = 0;
                        int targetY = 0;
                        short endTime = -1;
                        short startTime = (short) ((blockData[pos] & 0xff) + ((blockData[pos + 1] & 0xff) << 8));
                        pos += 2;
                        byte commandCount = blockData[pos++];
                        for (int cmd = 0; cmd < commandCount; cmd++) {
                            byte type;
                            if ((type = blockData[pos++]) >= 100) {
                                pos += applyCommand(type, blockData, pos, currentTime, startTime);
                            } else {
                                switch (type) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    {
                                        short lastX = (short) ((blockData[pos] & 0xff) + ((blockData[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        short lastY = (short) ((blockData[pos] & 0xff) + ((blockData[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        if (currentTime <= startTime) {
                                            targetX = lastX;
                                            targetY = lastY;
                                            if (type == 12) {
                                                targetX -= 120;
                                                targetY -= 165;
                                            }
                                            if (type == 11 || type == 12) {
                                                if (targetX < 0) {
                                                    targetX = 0;
                                                } else if (targetX > mapWidth - 240) {
                                                    targetX = mapWidth - 240;
                                                }
                                                if (targetY < 0) {
                                                    targetY = 0;
                                                } else if (targetY > mapHeight - 330) {
                                                    targetY = mapHeight - 330;
                                                }
                                            }
                                            endTime = startTime;
                                        }
                                        // A spawned actor is placed at its first waypoint at once
                                        // on frame 0 instead of sliding there.
                                        if (blockType == 3 && currentTime == 0 && startTime == 0) {
                                            scriptActor.posX = lastX;
                                            scriptActor.posY = lastY;
                                        }
                                        continue;
                                    }
                                case 22:
                                case 32:
                                case 42:
                                    // The cursor passes an entry on the frame its start time is
                                    // reached, so this fires once. The id byte is read unsigned:
                                    // byte -2 becomes 254.
                                    if (startTime <= currentTime) {
                                        int animId;
                                        if ((animId = blockData[pos]) < 0) {
                                            animId += 256;
                                        }
                                        scriptActor.setAnimation(animId);
                                    }
                                    pos++;
                                    continue;
                                case 23:
                                case 43:
                                    if (startTime <= currentTime) {
                                        int flags = (blockData[pos] & 0xff) + ((blockData[pos + 1] & 0xff) << 8)
                                                + ((blockData[pos + 2] & 0xff) << 16) + ((blockData[pos + 3] & 0xff) << 24);
                                        scriptActor.flags |= flags;
                                        // facingLeft follows bit 0 of the merged flags.
                                        scriptActor.facingLeft = (scriptActor.flags & 1) != 0;
                                    }
                                    pos += 4;
                                    continue;
                                case 24:
                                case 44:
                                    if (startTime <= currentTime) {
                                        int flags = (blockData[pos] & 0xff) + ((blockData[pos + 1] & 0xff) << 8)
                                                + ((blockData[pos + 2] & 0xff) << 16) + ((blockData[pos + 3] & 0xff) << 24);
                                        scriptActor.flags &= ~flags;
                                    }
                                    pos += 4;
                                    continue;
                                // Opcodes 34 to 36 read an actor id first, then fall through to
                                // read the same arguments as 37 to 39. If that actor exists, the
                                // arguments are consumed but no command runs.
                                case 34:
                                case 35:
                                case 36:
                                    {
                                        int id = (blockData[pos] & 0xff) + ((blockData[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                        lastActor = findActiveById(id);
                                        break;
                                    }
                                case 37:
                                case 38:
                                case 39:
                                    break;
                                // Other opcodes below 100 consume no argument bytes.
                                default:
                                    continue;
                                }
                                // Opcodes 37, 38 and 39 (or 34, 35 and 36) carry 1, 2 or 3
                                // little-endian arguments. Arguments not present stay -1.
                                int argCount = (type - 34) % 3 + 1;
                                int arg3 = -1;
                                int arg2 = -1;
                                int arg1 = -1;
                                if (argCount >= 1) {
                                    arg1 = (blockData[pos] & 0xff) + ((blockData[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                }
                                if (argCount >= 2) {
                                    arg2 = (blockData[pos] & 0xff) + ((blockData[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                }
                                if (argCount >= 3) {
                                    arg3 = (blockData[pos] & 0xff) + ((blockData[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                }
                                if (lastActor != null) {
                                    lastActor = null;
                                } else if (startTime == currentTime) {
                                    // Commands fire only on the exact frame of their start time.
                                    // The argument count goes in as runCommand's fourth parameter.
                                    runCommand(arg1, arg2, arg3, argCount);
                                }
                            }
                        }
                        // Once the start time is reached or passed, the cursor moves past this
                        // entry. A future entry keeps the cursor where it is, so it is read again
                        // next frame.
                        if (startTime == currentTime) {
                            mapGrid[layer][block] = pos;
                        } else if (startTime < currentTime) {
                            mapGrid[layer][block] = pos;
                        }
                        if (mapGrid[layer][block] < blockData.length - 2) {
                            allFinished = false;
                        } else if (blockType == 3) {
                            removeActor(scriptActor);
                        }
                        // Each frame covers 1 / (frames left + 1) of the remaining distance. The
                        // divisor is at least 1 because endTime is set only while currentTime is
                        // at or before it, and on the last frame the divisor is 1, so the target
                        // is hit exactly. From 0 toward 100 with 10 frames left the first step is
                        // 100 / 11 = 9. Type 1 blocks move the camera; other blocks move their
                        // actor.
                        if (endTime >= 0) {
                            if (blockType == 1) {
                                cameraX2 += (targetX - cameraX2) / (endTime - currentTime + 1);
                                cameraY3 += (targetY - cameraY3) / (endTime - currentTime + 1);
                                endFrame = endTime;
                                mapIndex = currentTime;
                            } else {
                                scriptActor.posX += (targetX - scriptActor.posX) / (endTime - currentTime + 1);
                                scriptActor.posY += (targetY - scriptActor.posY) / (endTime - currentTime + 1);
                                scriptActor.isNearPlayer();
                            }
                        }
                    }
                }
                // The layer stops only when every block's cursor has reached its trailer.
                if (allFinished) {
                    stopScript(layer);
                }
            }
        }
    }

    /**
     * Here phase is the argument count from updateScripts. One-argument commands do nothing.
     * Two-argument commands 0, 1 and 2 set fadeLevel2 to 160, 35 or 0. Command 3 picks state 21 or
     * 15 depending on whether the cell from idleTable entries stage * 4 + 2 and + 3 is visible;
     * stage 2 uses entries 10 and 11. Other ids and counts are ignored.
     */
    static final void runCommand(int commandId, int arg1, int arg2, int phase) {
        if (phase == 1) {
            return;
        }
        if (phase == 2) {
            switch (commandId) {
            case 0:
                fadeLevel2 = 160;
                break;
            case 1:
                fadeLevel2 = 35;
                break;
            case 2:
                fadeLevel2 = 0;
                break;
            case 3:
                if (showText(3, 1, idleTable[stage * 4 + 2], idleTable[stage * 4 + 3])) {
                    setState(21);
                } else {
                    setState(15);
                }
                break;
            }
            return;
        }
    }

    /*
     * Game is the Canvas that runs the game loop and holds nearly all global game state in static
     * fields. Key events are turned into bit flags and collected in pending masks, and nextFrame moves
     * them once per frame into the masks read by isPressed, isJustPressed and isReleased. Script
     * commands, a record-store save buffer, weather effects (rain, snow, drifting particles, fog),
     * MIDI/WAV playback and text or menu screens all share these statics. Every drawing routine here
     * draws through the static graphics field, so that field must be set before any of them runs.
     * loadMusic must fill audioStreams before startTrack can create a player from them.
     */

    /**
     * Throws ArrayIndexOutOfBoundsException for opcodes below 100 or past the end of the table.
     */
    static final int getOpcodeSize(int opcode) {
        return gameStates[opcode - 100];
    }

    /**
     * Returns the opcode's argument size from the table so the caller can step past it. startID is
     * a local copy, so reading arguments here never moves the caller's offset. The command only
     * runs when stmNum equals stmSum; in every other case only the size is returned. Each argument
     * is a little-endian 16-bit value cast to short: bytes 0x34,0x12 give 0x1234, and 0xFF,0xFF
     * give -1. Opcodes with no case here have no effect beyond their size.
     */
    static final int applyCommand(int opcode, byte[] stmList, int startID, int stmNum, int stmSum) {
        int argCount = Game.getOpcodeSize(opcode);
        if (stmNum != stmSum) {
            return argCount;
        }
        switch (opcode) {
            // Three arguments: an active actor's id and two values that are passed on to that
            // actor's applyCommand.
            case 100: {
                short arg2 = (short) ((stmList[startID++] & 0xFF) + ((stmList[startID++] & 0xFF) << 8));
                short i = (short) ((stmList[startID++] & 0xFF) + ((stmList[startID++] & 0xFF) << 8));
                short j = (short) ((stmList[startID++] & 0xFF) + ((stmList[startID++] & 0xFF) << 8));
                Actor actor = Game.findActiveById(arg2);
                actor.applyCommand(i, j);
                break;
            }
            case 101: {
                int result = 0;
                break;
            }
            case 104: {
                short arg1 = (short) ((stmList[startID++] & 0xFF) + ((stmList[startID++] & 0xFF) << 8));
                Game.shake(arg1);
                break;
            }
        }
        return argCount;
    }

    /**
     * Uses a single record that is created on the first save. In an empty store a load returns at
     * once and leaves saveBuffer unchanged. Exceptions are printed and swallowed, so a failed save
     * or load leaves no sign for the caller.
     */
    public static final void saveOrLoad(boolean save) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("/HXAct.sav", true);
            if (recordStore.getNumRecords() <= 0) {
                if (!save) {
                    recordStore.closeRecordStore();
                    return;
                }
                // In a new store the first added record gets id 1, which the setRecord and
                // getRecord calls below depend on.
                recordStore.addRecord(saveBuffer, 0, gridGapSize);
            } else if (save) {
                recordStore.setRecord(1, saveBuffer, 0, gridGapSize);
            } else {
                recordStore.getRecord(1, saveBuffer, 0);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
            // A failed add, set or get still closes the store it opened.
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception closeError) {
            }
        }
    }

    // Maps a key code to its input bit flag.
    private static int keyToFlag(int key) {
        int flag = 0;
        switch (key) {
            case 35: {
                flag = 0x400;
                break;
            }
            case 42: {
                flag = 0x800;
                break;
            }
            case 48: {
                flag = 1;
                break;
            }
            case 49: {
                flag = 2;
                break;
            }
            case 50: {
                flag = 4;
                break;
            }
            case 51: {
                flag = 8;
                break;
            }
            case 52: {
                flag = 0x10;
                break;
            }
            case 53: {
                flag = 0x20;
                break;
            }
            case 54: {
                flag = 0x40;
                break;
            }
            case 55: {
                flag = 0x80;
                break;
            }
            case 56: {
                flag = 0x100;
                break;
            }
            case 57: {
                flag = 0x200;
                break;
            }
            case -1: {
                flag = 16384;
                break;
            }
            case -2: {
                flag = 32768;
                break;
            }
            case -3: {
                flag = 4096;
                break;
            }
            case -4: {
                flag = 8192;
                break;
            }
            case -5: {
                flag = 65536;
                break;
            }
            case -6: {
                flag = 262144;
                break;
            }
            case -7: {
                flag = 131072;
            }
        }
        return flag;
    }

    /**
     * Moves through comboKeys at most one step per frame. Any other new press sends progress back
     * to the start, and it does not count as the first key of a new attempt. Frames with no new
     * press keep the progress. When the whole sequence is done, all key state is cleared so the
     * last key doesn't also act as normal input.
     */
    private static boolean advanceCombo() {
        if (Game.isJustPressed(comboKeys[comboIndex])) {
            if (++comboIndex == comboKeys.length) {
                comboIndex = 0;
                Game.clearKeys();
                return true;
            }
        } else if (Game.anyPressed()) {
            comboIndex = 0;
        }
        return false;
    }

    // Latches the key presses and releases gathered since the previous frame.
    public static final void nextFrame() {
        // gridHoverY counts frames since the last frame that had a new press. It is reset when the
        // previous frame had one and then incremented, so the frame after a press reads 1.
        if (gridOffsetX != 0) {
            gridHoverY = 0;
        }
        ++gridHoverY;
        // gridSelectX is a hold counter. It goes to -1 when the held set changed since the
        // previous frame and is incremented while keys were held, so the first frame after a
        // change with keys still down reads 0.
        if (gridCursorY != gridCursorX) {
            gridSelectX = -1;
        }
        if (gridCursorY != 0) {
            ++gridSelectX;
        }
        // The raw held set becomes this frame's held set, pending presses become just-pressed and
        // pending releases become just-released. The pending masks are then cleared to collect the
        // next frame.
        gridCursorY = gridCursorX;
        gridOffsetX = gridOffsetY;
        gridSelectY = gridHoverX;
        gridOffsetY = 0;
        gridHoverX = 0;
    }

    protected final void keyPressed(int key) {
        gridOffsetY |= Game.keyToFlag(key);
        // In state 8, while scripts run, any press wipes all input unless the pending mask is
        // exactly 131072 (code -7). Because gridOffsetY accumulates, even -7 is dropped if another
        // key was already pressed in this frame.
        if (Game.hasActiveScripts() && gridOffsetY != 131072 && state == 8) {
            Game.clearKeys();
            return;
        }
        // Adds the key to this frame's held set at once, so isPressed reports it before the next
        // frame.
        gridCursorY |= gridOffsetY;
        gridCursorX |= gridOffsetY;
    }

    /**
     * Only the raw held set loses the key. gridCursorY keeps it until nextFrame, so a press and
     * release within one frame is still seen as held for that frame. Since gridHoverX accumulates,
     * every key released this frame is cleared again.
     */
    protected final void keyReleased(int key) {
        gridHoverX |= Game.keyToFlag(key);
        gridCursorX &= ~gridHoverX;
    }

    /**
     * key is a mask, and any bit in common counts. isPressed(0x4004) is true for either the '2'
     * key or code -1.
     */
    public static final boolean isPressed(int key) {
        return (gridCursorY & key) != 0;
    }

    public static final boolean isJustPressed(int key) {
        return (gridOffsetX & key) != 0;
    }

    public static final boolean isReleased(int key) {
        return (gridSelectY & key) != 0;
    }

    public static final boolean anyPressed() {
        return gridOffsetX != 0;
    }

    /**
     * Clears the pending masks too, so input already received this frame is lost. The frame
     * counters are left as they are.
     */
    public static final void clearKeys() {
        gridCursorX = 0;
        gridCursorY = 0;
        gridOffsetX = 0;
        gridSelectY = 0;
        gridOffsetY = 0;
        gridHoverX = 0;
    }

    static final void loadRainImages() {
        try {
            bannerImage = Image.createImage("/rain0.png");
            buttonImage = Image.createImage("/rain1.png");
            frameImage = Image.createImage("/rain2.png");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call seeds 30 drops spaced 8 px apart, each with a random height scaled to 0..330
     * (a roll of 50 gives 165). Vertical speeds are 110 plus up to 8 and horizontal speeds 107
     * plus up to 6, which stay below 127 and so fit in a byte without wrapping. The loop below
     * advances rainCount drops, which relies on the seeded slots covering rainCount.
     */
    public static final void updateRain() {
        if (!isSpriteVisible) {
            for (int i = 0; i < 30; ++i) {
                rainX[i] = i * 8;
                rainY[i] = Game.randomRange(0, 100) * 330 / 100;
                rainSpeedX[i] = (byte)(110 + Game.randomRange(0, 8));
                rainSpeedY[i] = (byte)(107 + Game.randomRange(0, 6));
                rainType[i] = Game.randomRange(0, 3);
            }
            isSpriteVisible = true;
        }
        graphics.setColor(-2368549);
        for (int i = 0; i < rainCount; ++i) {
            rainY[i] += rainSpeedX[i];
            rainX[i] -= rainSpeedY[i];
            // The while loops wrap positions back onto the 240x320 screen even after a large step.
            // For example y = 330 becomes 10, and x = -5 becomes 235.
            while (rainY[i] < 0) {
                rainY[i] = rainY[i] + 320;
            }
            while (rainY[i] > 320) {
                rainY[i] = rainY[i] - 320;
            }
            while (rainX[i] > 240) {
                rainX[i] = rainX[i] - 240;
            }
            while (rainX[i] < 0) {
                rainX[i] = rainX[i] + 240;
            }
            Game.randomRange(13, 23);
            int size = 0;
            // A rainType outside 0..2 leaves cursorImage as the previous drop's image.
            switch (rainType[i]) {
                case 0: {
                    cursorImage = bannerImage;
                    break;
                }
                case 1: {
                    cursorImage = buttonImage;
                    break;
                }
                case 2: {
                    cursorImage = frameImage;
                }
            }
            graphics.drawImage(cursorImage, rainX[i], rainY[i], 0);
        }
        // occasional lightning flash
        if (Game.randomRange(0, 100) >= 99) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 240, 320);
        }
    }

    public static final void loadSnowImages() {
        try {
            heroImage = Image.createImage("/snow0.png");
            enemyImage = Image.createImage("/snow1.png");
            itemImage = Image.createImage("/snow2.png");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A pool of 200 flakes, of which only the first effectIndexValue are simulated and drawn. Each
     * time slot 0 respawns the count grows by 5, up to 200, so the snowfall thickens over time. A
     * flake's position is its base (debrisX/debrisY) plus a moving offset (effectX/effectY).
     */
    public static final void updateSnow() {
        for (int f = 0; f < 200; ++f) {
            if (f >= effectIndexValue) continue;
            if (effectFrame[f] == 0) {
                debrisX[f] = Game.randomRange(10, 230);
                debrisY[f] = 0;
                // debrisTimer picks the sideways direction: 0 drifts left and 1 drifts right. A
                // roll of 2 keeps the previous direction.
                switch (Game.randomRange(0, 2)) {
                    case 0: {
                        debrisTimer[f] = 0;
                        break;
                    }
                    case 1: {
                        debrisTimer[f] = 1;
                    }
                }
                effectDuration[f] = Game.randomRange(0, 4);
                effectSpeed[f] = Game.randomRange(2, 5);
                debrisSpeed[f] = Game.randomRange(0, 3);
                effectFrame[f] = 1;
                if (f == 0 && effectIndexValue < 200) {
                    effectIndexValue += 5;
                }
            }
            // The position is taken before the bounds reset, so a flake that just left the screen
            // is drawn once more at its old spot and respawns on the next frame.
            int x = effectX[f] + debrisX[f];
            int y = effectY[f] + debrisY[f];
            int layer = 0;
            // A flake past the right edge, left of -5 or below 320 has its offsets reset to -5 and
            // is marked for respawn. There is no check on the top edge, because flakes only move
            // down.
            if (x > 240 || x < -5 || y > 320) {
                effectY[f] = -5;
                effectX[f] = -5;
                effectFrame[f] = 0;
            }
            if (effectFrame[f] == 1) {
                switch (debrisTimer[f]) {
                    case 0: {
                        effectX[f] -= effectDuration[f];
                        break;
                    }
                    case 1: {
                        effectX[f] += effectDuration[f];
                    }
                }
                effectY[f] += effectSpeed[f];
            }
            switch (debrisSpeed[f]) {
                case 1: {
                    effectImage = enemyImage;
                    break;
                }
                case 2: {
                    effectImage = itemImage;
                    break;
                }
                case 0: {
                    effectImage = heroImage;
                }
            }
            graphics.drawImage(effectImage, x, y, 0);
        }
    }

    /**
     * The same pooled pattern as updateSnow, with 100 slots and deathDelay as the active count.
     * Particles spawn at x 260, just off the right edge, with a base height of 0..300. They move
     * left by menuHeight each frame and drift up or down by menuSpacing. They are recycled when x
     * < -5 or y leaves -5..320.
     */
    public static final void updateParticles() {
        for (int f = 0; f < 100; ++f) {
            if (f >= deathDelay) continue;
            if (menuWidth[f] == 0) {
                menuFrame[f] = 260;
                menuTextX[f] = Game.randomRange(0, 300);
                switch (Game.randomRange(0, 2)) {
                    case 0: {
                        menuIcons[f] = 0;
                        break;
                    }
                    case 1: {
                        menuIcons[f] = 1;
                    }
                }
                menuHeight[f] = Game.randomRange(2, 105);
                menuSpacing[f] = Game.randomRange(0, 104);
                menuTextY[f] = Game.randomRange(0, 3);
                menuWidth[f] = 1;
                if (f == 0 && deathDelay < 100) {
                    deathDelay += 5;
                }
            }
            int x = menuX[f] + menuFrame[f];
            int y = menuY[f] + menuTextX[f];
            int layer = 0;
            if (x < -5 || y > 320 || y < -5) {
                menuY[f] = -5;
                menuX[f] = -5;
                menuWidth[f] = 0;
            }
            if (menuWidth[f] == 1) {
                switch (menuIcons[f]) {
                    case 0: {
                        menuY[f] -= menuSpacing[f];
                        break;
                    }
                    case 1: {
                        menuY[f] += menuSpacing[f];
                    }
                }
                menuX[f] -= menuHeight[f];
            }
            switch (menuTextY[f]) {
                case 1: {
                    logoBannerImage = enemyImage;
                    break;
                }
                case 2: {
                    logoBannerImage = itemImage;
                    break;
                }
                case 0: {
                    logoBannerImage = heroImage;
                }
            }
            graphics.drawImage(logoBannerImage, x, y, 0);
        }
        // Input is read after drawing. '2' or code -1 drops the active count to 5, and '8' or code
        // -2 raises it to 80. Slots above the new count keep their state but are no longer drawn.
        // Growth by 5 on each respawn of slot 0 then continues up to 100.
        if (Game.isJustPressed(0x4004)) {
            deathDelay = 5;
            return;
        }
        if (Game.isJustPressed(0x8100)) {
            deathDelay = 80;
        }
    }

    /**
     * Draws the effect for the current stage: fog for 1, 3 and 5, snow for 6 and rain for 7. Stage
     * 0 runs both scene-zero setup calls on every call, and stage 4 or any other value draws
     * nothing.
     */
    public static final void updateScene() {
        switch (stage) {
            case 1: {
                Game.updateFog();
                break;
            }
            case 0: {
                Game.loadCloudImages();
                Game.drawCloudLayers();
                break;
            }
            case 4: {
                break;
            }
            case 3: {
                Game.updateFog();
                break;
            }
            case 5: {
                Game.updateFog();
                break;
            }
            case 6: {
                Game.updateSnow();
                break;
            }
            case 7: {
                Game.updateRain();
            }
        }
    }

    public static final void loadFogImages() {
        try {
            fog0Image = Image.createImage("/fog0.png");
            fog1Image = Image.createImage("/fog1.png");
            fog2Image = Image.createImage("/fog2.png");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets flashing on every call. Up to 50 clouds are active, with fogCount growing by 5 whenever
     * slot 0 respawns. Clouds start at base x 240 with a random height and drift left by 1..3 px
     * each frame.
     */
    public static final void updateFog() {
        Game.flashing = true;
        for (int f = 0; f < 50; ++f) {
            if (f >= fogCount) continue;
            if (fogLive[f] == 0) {
                fogBaseX[f] = 240;
                fogBaseY[f] = Game.randomRange(10, 280);
                fogSpeed[f] = Game.randomRange(1, 3);
                fogPhase[f] = 0;
                fogKind[f] = Game.randomRange(0, 3);
                fogLive[f] = 1;
                if (f == 0 && fogCount < 50) {
                    fogCount += 5;
                }
            }
            int x = fogX[f] + fogBaseX[f];
            int y = fogY[f] + fogBaseY[f];
            // Past x = -200 the offset is set to 320 and stays there through the respawn, so a
            // recycled cloud reenters from 240 + 320 = 560 and takes longer to come back on
            // screen.
            if (x < -200) {
                fogX[f] = 320;
                fogY[f] = 0;
                fogLive[f] = 0;
            }
            if (fogLive[f] == 1) {
                fogX[f] -= fogSpeed[f];
            }
            // A fogKind outside 0..2 keeps the image chosen for the previous cloud.
            switch (fogKind[f]) {
                case 1: {
                    fogDrawImage = fog1Image;
                    break;
                }
                case 2: {
                    fogDrawImage = fog2Image;
                    break;
                }
                case 0: {
                    fogDrawImage = fog0Image;
                }
            }
            graphics.drawImage(fogDrawImage, x, y, 0);
        }
    }

    /**
     * Every pixel gets the same ARGB value, so drawShade can blend it with alpha over any area.
     */
    public static final void fillShade() {
        for (int i = 0; i < audioIds.length; ++i) {
            Game.audioIds[i] = 687207925;
        }
    }

    /**
     * Draws 10-row strips, so the covered height rounds up to a multiple of 10: height 25 draws
     * strips at 0, 10 and 20, covering 30 rows. audioIds must hold at least width*10 values.
     */
    public static final void drawShade(int x, int y, int width, int height) {
        for (int o = 0; o < height; o += 10) {
            Game.graphics.drawRGB(audioIds, 0, width, x, y + o, width, 10, true);
        }
    }

    /**
     * Reads entries 0..9 of the resource into memory. A ByteArrayInputStream can be rewound with
     * reset, which lets realizeTrack build a new player from the same bytes each time.
     */
    private static void loadMusic() {
        try {
            Game.openResource("/24");
            for (int i = 0; i < 10; ++i) {
                audioStreams[i] = new ByteArrayInputStream(Game.readBytesAt(i));
            }
            Game.closeStream();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Tracks 0-9 are MIDI music, the rest are WAV sounds.
    private static void realizeTrack(int musicAndSoundIndex) {
        try {
            // reset rewinds to the start of the bytes. close has no effect on a
            // ByteArrayInputStream, so the stream can still be reset and reused on the next play.
            InputStream audioStream = audioStreams[musicAndSoundIndex];
            audioStream.reset();
            if (musicAndSoundIndex <= 9) {
                musicPlayer = Manager.createPlayer(audioStream, "audio/midi");
                musicPlayer.realize();
            } else {
                musicPlayerB = Manager.createPlayer(audioStream, "audio/x-wav");
                musicPlayerB.realize();
            }
            audioStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * trackId is passed on as the value that picks which player stopPlayer stops, and playCount
     * becomes the loop count.
     */
    public static final void playTrack(int trackId, int trackType, int playCount) {
        Game.startTrack(trackId, trackType, playCount, false);
    }

    /**
     * trackType is the index of the track to play, and fadeInTime is passed to setLoopCount, where
     * -1 loops forever in MMAPI. fadeOutTime goes to stopPlayer, which treats 0 as the MIDI player
     * and anything else as the WAV player. Nothing happens for track -1 or before audio is ready.
     */
    public static final void startTrack(int fadeOutTime, int trackType, int fadeInTime, boolean force) {
        if (trackType == -1 || !audioReady) {
            return;
        }
        Player previousPlayer = trackType <= 9 ? musicPlayer : musicPlayerB;
        // Without force, a channel whose player is still STARTED (state 400) is left alone, so a
        // repeated request doesn't restart the same track.
        if (!force && previousPlayer != null && previousPlayer.getState() == 400) {
            return;
        }
        // The old player is stopped and closed, and System.gc is called, before a new one is
        // realized, so two players on one channel never hold resources at the same time.
        if (previousPlayer != null) {
            Game.stopPlayer(fadeOutTime);
            previousPlayer.close();
            audioOffset = -1;
            System.gc();
        }
        audioOffset = trackType;
        Game.realizeTrack(trackType);
        Player currentMusicPlayer = trackType <= 9 ? musicPlayer : musicPlayerB;
        try {
            currentMusicPlayer.setLoopCount(fadeInTime);
            currentMusicPlayer.start();
            audioLength = -1;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void stopAllMusic() {
        Game.stopPlayer(0);
        Game.stopPlayer(1);
    }

    /**
     * 0 selects the MIDI player, and any other value selects the WAV player.
     */
    public static final void stopPlayer(int trackId) {
        try {
            Player currentMusicPlayer = trackId == 0 ? musicPlayer : musicPlayerB;
            if (currentMusicPlayer == null) {
                return;
            }
            // stop moves a STARTED (400) player to PREFETCHED (300), and deallocate then takes it
            // back to REALIZED to release its resources. Because both checks run in order, a
            // playing player goes through both steps.
            if (currentMusicPlayer.getState() == 400) {
                currentMusicPlayer.stop();
            }
            if (currentMusicPlayer.getState() == 300) {
                currentMusicPlayer.deallocate();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false and leaves all text state unchanged when startIndex is -1. Types 0, 4, 5 and 7
     * show a single string. The other types load the consecutive entries startIndex..endIndex as
     * pages, with endIndex raised to startIndex if it is smaller; 5..7, for example, gives
     * audioVolume 3. audioNames and audioIds2 must have room for audioVolume entries.
     */
    public static final boolean showText(int textType, int stringListIndex, int startIndex, int endIndex) {
        Game.graphics.setFont(Font.getFont(0, 0, 8));
        if (startIndex == -1) {
            return false;
        }
        Game.audioIndex = textType;
        if (textType == 0 || textType == 4 || textType == 5 || textType == 7) {
            audioNames[0] = getString(stringListIndex, startIndex);
        } else {
            if (endIndex < startIndex) {
                endIndex = startIndex;
            }
            audioVolume = endIndex - startIndex + 1;
            for (int i = 0; i < audioVolume; ++i) {
                String text = getString(stringListIndex, startIndex + i);
                if (textType == 6) {
                    audioNames[i] = text.substring(0, text.length());
                    continue;
                }
                // first character of each line is a digit prefix
                audioIds2[i] = text.charAt(0) - 48;
                audioNames[i] = text.substring(1, text.length());
            }
            audioCount = 0;
        }
        // The hero, activeHead, uses animation 2 while attacking and 0 otherwise. An attackType
        // outside 0..5 leaves the current animation unchanged.
        if (isInPlay()) {
            if (Actor.attackType == 0) {
                activeHead.setAnimation(2);
            } else if (Actor.attackType == 1) {
                activeHead.setAnimation(2);
            } else if (Actor.attackType == 2) {
                activeHead.setAnimation(2);
            } else if (Actor.attackType == 3) {
                activeHead.setAnimation(2);
            } else if (Actor.attackType == 4) {
                activeHead.setAnimation(2);
            } else if (Actor.attackType == 5) {
                activeHead.setAnimation(2);
            }
        } else {
            activeHead.setAnimation(0);
        }
        return true;
    }

    /**
     * Fills the buffer with one ARGB value, for use by drawOverlay.
     */
    public static final void fillOverlay() {
        for (int i = 0; i < audioBuffer.length; ++i) {
            Game.audioBuffer[i] = -1778384896;
        }
    }

    /**
     * Uses the same 10-row strip drawing as drawShade. Outside states 31 and 35, the menuPanel
     * actor is drawn at 120,247 on every call and its frame advanced, so its animation only moves
     * while an overlay is being drawn.
     */
    public static final void drawOverlay(int x, int y, int width, int height) {
        for (int o = 0; o < height; o += 10) {
            Game.graphics.drawRGB(audioBuffer, 0, width, x, y + o, width, 10, true);
        }
        if (state != 31 && state != 35 && menuPanel != null) {
            menuPanel.setAnimation(0);
            menuPanel.posX = 120;
            menuPanel.posY = 247;
            menuPanel.draw(0, 0);
            menuPanel.advanceFrame();
        }
    }

    /**
     * Called each frame while a text screen is up. Types 6 and 7 clear to black, and the others
     * draw the game frame behind the text.
     */
    private static void drawTextScreen() {
        Game.graphics.setFont(Font.getFont(0, 0, 8));
        Game.graphics.setClip(0, 0, 240, 320);
        if (audioIndex == 7) {
            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 0, 240, 320);
        } else if (audioIndex == 6) {
            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 0, 240, 320);
        } else {
            renderScene();
        }
        int y1 = 0;
        switch (audioIndex) {
            case 0:
            case 4:
            case 5:
            case 7: {
                // Types 0 and 7 use a 60-px bar at y 240 with the text centered at 270. Types 4
                // and 5 use a 240-px panel at y 60 with the text centered at 180.
                int top = audioIndex != 4 && audioIndex != 5 ? 240 : 60;
                if (audioIndex != 4 && audioIndex != 5) {
                    Game.drawOverlay(0, top, 240, 60);
                } else {
                    Game.drawOverlay(0, top, 240, 240);
                }
                if (audioIndex != 4 && audioIndex != 5) {
                    Game.drawSmallText(Game.graphics, audioNames[0], 120, top + 30, 3);
                } else {
                    Game.drawSmallText(Game.graphics, audioNames[0], 120, top + 120, 3);
                }
                // Confirm is code -6 (bit 18). Type 7 goes to state 27, type 5 to state 15 and the
                // others to state 8.
                if (Game.isJustPressed(262144)) {
                    if (audioIndex == 7) {
                        Game.setState(27);
                        return;
                    }
                    if (audioIndex == 5) {
                        Game.setState(15);
                        return;
                    }
                    Game.setState(8);
                    return;
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            case 6: {
                Game.drawOverlay(0, 0, 240, 320);
                int select = Game.drawWrappedFrom(Game.graphics, 0xFFFFFF, audioNames[audioCount], 120, 207, 17, 230, 4);
                Game.drawFooter(getString(0, 30), getString(0, 24));
                // Confirm with no choice under the cursor (select -1) moves to the next page. With
                // a choice it stores the choice in mouseDownX and stays on the page. Code -7 (bit
                // 17) skips to the end.
                if (Game.isJustPressed(262144)) {
                    if (select == -1) {
                        mouseDownX = 0;
                        if (audioCount < audioVolume) {
                            ++audioCount;
                        }
                    } else {
                        mouseDownX = select;
                    }
                } else if (Game.isJustPressed(131072)) {
                    audioCount = audioVolume;
                }
                // When the last page is passed: type 6 goes to state 27. Type 1 resets the game
                // into state 2 when stage is 10, and goes to state 8 otherwise. Type 3 goes to
                // state 52 on stage 8, otherwise to 24 after restoreState when a resume state
                // exists, otherwise to 15. Type 2 runs script dialogSource if it is not negative and
                // then goes to state 8.
                if (audioCount == audioVolume) {
                    if (isAudioLooping) {
                        isAudioPlaying = true;
                    }
                    if (audioIndex == 6) {
                        Game.setState(27);
                        return;
                    }
                    if (audioIndex == 1) {
                        if (stage == 10) {
                            stage = 0;
                            Game.resetGameState();
                            Game.setState(2);
                            return;
                        }
                        Game.setState(8);
                        return;
                    }
                    if (audioIndex == 3) {
                        if (stage == 8) {
                            Game.setState(52);
                            return;
                        }
                        if (gameOver3) {
                            Game.createBuffer();
                            Game.setState(24);
                            return;
                        }
                        Game.setState(15);
                        return;
                    }
                    if (dialogSource > -1) {
                        startScript(dialogSource);
                    }
                    Game.setState(8);
                    return;
                }
                break;
            }
            // A bottom panel showing pendingText. Confirm with no choice closes it to state 8, and
            // confirm with a choice stores mouseDownX and keeps the panel open.
            case 8: {
                Game.drawOverlay(0, 200, 240, 93);
                Game.graphics.setFont(Font.getFont(0, 0, 8));
                int select = drawWrappedFrom(Game.graphics, 0xFFFFFF, pendingText, 120, 207, 17, 230, 4);
                Game.drawFooter("", getString(0, 24));
                if (Game.isJustPressed(262144)) {
                    if (select == -1) {
                        mouseDownX = 0;
                        Game.setState(8);
                        return;
                    }
                    mouseDownX = select;
                }
                break;
            }
        }
    }

    /**
     * A two-option menu with the selected option drawn in red. 49412 covers bits 2, 8, 14 and 15
     * ('2', '8', codes -1 and -2), and abs(c - 1) toggles the cursor between 0 and 1. 327712
     * covers '5' and codes -5 and -6, and confirms the choice.
     */
    public static final void drawMenu() {
        drawOverlay(0, 100, 240, 110);
        int displayText_color = 0xFFFFFF;
        if (menuCursor2 == 0) {
            displayText_color = 0xFF0000;
        }
        drawSmallTextColored(graphics, displayText_color, getString(0, 190), 120, 120, 17);
        displayText_color = 0xFFFFFF;
        if (menuCursor2 == 1) {
            displayText_color = 0xFF0000;
        }
        drawSmallTextColored(graphics, displayText_color, getString(0, 191), 120, 160, 17);
        if (Game.isJustPressed(49412)) {
            menuCursor2 = Math.abs(menuCursor2 - 1);
        } else if (Game.isJustPressed(327712)) {
            // Option 0 records result 100 and sets flag 0x10 on every active actor of kind 11.
            // Option 1 records 101 and sets 0xA0. Empty slots are skipped, and either choice
            // returns to state 8.
            if (menuCursor2 == 0) {
                menuResult = 100;
                for (int i = 0; i < activeCount; ++i) {
                    if (activeActors[i] == null || activeActors[i].kind != 11) continue;
                    activeActors[i].flags |= 0x10;
                }
            } else {
                menuResult = 101;
                for (int i = 0; i < activeCount; ++i) {
                    if (activeActors[i] == null || activeActors[i].kind != 11) continue;
                    activeActors[i].flags |= 0xA0;
                }
            }
            Game.setState(8);
        }
    }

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
    // === Fields ===
    // === Tables ===
    // Copies the data of every kind-14 actor that is not in state 5 into two tables,

    // split by whether the actor has a link id.
    private static void buildLinkTables() {
        // Runs only while playerPathGrid is null, so the tables are built once and kept until
        // playerPathGrid is cleared.
        if (playerPathGrid == null) {
            int linkedCount = 0;
            for (int i = 0; i < activeCount; i++) {
                if (activeActors[i] != null && activeActors[i].kind == 14 && activeActors[i].state != 5 && activeActors[i].duration != -1) {
                    linkedCount++;
                }
            }
            playerPathGrid = new int[linkedCount][7];
            // The unlinked table gets a row for every other active slot, so it holds all the
            // unlinked actors, and its rows are filled from the top.
            playerCollisionGrid = new int[activeCount - linkedCount][7];
            int linkedRow = 0;
            int unlinkedRow = 0;
            for (int i = 0; i < activeCount; i++) {
                if (activeActors[i] != null && activeActors[i].kind == 14 && activeActors[i].state != 5) {
                    if (activeActors[i].duration != -1) {
                        // Each row has seven slots, so the col fields must hold distinct values 0
                        // to 6 for all seven values to be kept.
                        playerPathGrid[linkedRow][playerY] = activeActors[i].state;
                        playerPathGrid[linkedRow][playerSpeedX] = activeActors[i].actionCode;
                        playerPathGrid[linkedRow][playerSpeedY] = activeActors[i].cooldown;
                        playerPathGrid[linkedRow][playerFrame] = activeActors[i].dashStep;
                        playerPathGrid[linkedRow][playerState] = activeActors[i].coins;
                        playerPathGrid[linkedRow][playerHealth] = activeActors[i].param;
                        playerPathGrid[linkedRow][playerMaxHealth] = activeActors[i].bombs;
                        linkedRow++;
                    } else {
                        playerCollisionGrid[unlinkedRow][playerY] = activeActors[i].state;
                        playerCollisionGrid[unlinkedRow][playerSpeedX] = activeActors[i].actionCode;
                        playerCollisionGrid[unlinkedRow][playerSpeedY] = activeActors[i].cooldown;
                        playerCollisionGrid[unlinkedRow][playerFrame] = activeActors[i].dashStep;
                        playerCollisionGrid[unlinkedRow][playerState] = activeActors[i].coins;
                        playerCollisionGrid[unlinkedRow][playerHealth] = activeActors[i].param;
                        playerCollisionGrid[unlinkedRow][playerMaxHealth] = activeActors[i].bombs;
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
                int color = (alpha & 0xff00) << 16 | 0xdbdab2;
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

    /*
     * Builds the game screen for a MIDP device: one Canvas that also implements Runnable and
     * Updatable, with almost all game data held in static fields. The static initializer runs once
     * when the class loads, before any constructor. It fills the score thresholds, the stage tables,
     * the fixed-size pools for actors, tiles, sparks, particles, debris and smoke, and the byte layout
     * of the save record. The constructor then seeds the random generator and puts the state machine
     * at its starting state. When the platform hides the canvas, hideNotify pauses the game. Every
     * array here has a fixed size, so code that adds entries must check those bounds itself.
     */
    /**
     * Nearly every field is static, so each Game instance shares them, and they keep their
     * values if a second instance is constructed.
     */

    static {
        int[][] mapRoute = {{126, 185, 0}, {185, 192, 1}, {183, 147, 2}, {139, 124, 2}, {94, 137, 1}, {126, 185, 0}};
        // Fifty values rising from 0 to 60374, followed by a final -1 that breaks the rising
        // order; code that scans this table has to stop on or handle that last slot.
        levelScores = new int[]{0, 75, 155, 367, 625, 930, 1281, 1679, 2123, 2614, 3151, 3735, 4365, 5042, 5765, 6535, 7351,
                8214, 9123, 10079, 11081, 12130, 13225, 14367, 15555, 16790, 18071, 19399, 20773, 22194, 23661, 25175,
                26735, 28342, 29995, 31695, 33441, 35234, 37073, 38959, 40891, 42870, 44895, 46967, 49085, 51250, 53461,
                55719, 58023, 60374, -1};
        lastX = 0;
        bonusCounter = 0;
        itemCounts = new int[5];
        itemTimers = new int[5];
        itemLevels = new int[5];
        // The values never decrease and level off at 1000 from index 4 onward, so any index from 4
        // to 6 gives the same bonus.
        comboBonuses = new int[]{0, 100, 300, 600, 1000, 1000, 1000};
        bestScores = new int[5];
        animTable = new int[5];
        hitTable = new int[5];
        int[] flagsNeededDefault = {3, 3, 3, 3};
        int[][] cargoDurability = {{79, 91, 100}, {80, 92, 300}, {81, 93, 500}, {82, 94, 800}, {83, 95, 30}, {84, 96, 50},
                {85, 97, 100}, {86, 98, 1}, {87, 99, 20}, {88, 100, 3}};
        bonusCharges = new int[12];
        groupIndex = 30;
        enemySlots = new int[15];
        cameraLocked2 = true;
        busyCount = 0;
        // Starts at -1, which no array index can equal; pendingKey, itemSlot and audioOffset use
        // the same starting value.
        lastKey = -1;
        chargeLevel = 125;
        bonusCount2 = 6;
        cameraY = 6;
        cameraZ = 0;
        isCameraLocked = false;
        hintCount = 0;
        gameOver = false;
        // Five x,y pairs, one per entry of cellLocked below; both arrays must keep five entries
        // so the same index works in each.
        gridCells = new int[][]{{120, 104}, {190, 167}, {162, 240}, {82, 240}, {51, 167}};
        cellLocked = new boolean[]{false, false, false, false, false};
        // Starts at 1, not 0, so the first point in gridCells is not the starting index.
        cellCount = 1;
        int[] countdownSteps = {10, 9, 8};
        // Each entry is the running sum of the steps 10, 9 and 8: 0, then 0+10=10, then 10+9=19,
        // then 19+8=27.
        constantTable = new int[]{0, 10, 19, 27};
        menuMode = 0;
        menuColumn = 0;
        menuRow = 0;
        pendingKey = -1;
        comboCount2 = 0;
        // bufferSize has to be set before the next line, because the curveTable array takes its
        // length from it; the default 0 would give an empty array.
        bufferSize = 18;
        curveTable = new int[bufferSize];
        bufferPos = 0;
        bufferReady = false;
        isPressed = false;
        isBusy = false;
        isFiring = false;
        isJumping = false;
        extraFlag = false;
        specialFlag = false;
        godMode = false;
        isSearching = false;
        // cooldowns has ten entries, matching the digitCount set next; digitBuffer and the save
        // offsets below are both sized from that count.
        cooldowns = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        digitCount = 10;
        digitsDirty = false;
        // Reads digitCount, so it must come after the count is assigned.
        digitBuffer = new int[digitCount];
        // Eighteen rows of eleven ints each. The three main stage sets hold the same values except
        // column 3 of the last three rows: 4, 5, 6 here, 7, 8, 9 in the second set, and 10, 11, 12
        // in the third.
        levelTableA = new int[][]{{1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 1, 1}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2},
                {0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 4, 4},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 5, 5}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 6, 6},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 7, 7}, {0, -1, -1, 3, 10, 1, 1, 0, 7, 8, 8},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 9, 9}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 10, 10},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 11, 11}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 12, 12},
                {0, -1, -1, 3, 15, 0, 1, 0, 3, 13, 13}, {0, -1, -1, 4, 1, 0, 0, -11, 0, 4, 4},
                {0, -1, -1, 5, 1, 0, 0, -7, 0, 9, 9}, {0, -1, -1, 6, 1, 0, 0, -3, 0, 14, 14}};
        levelTableB = new int[][]{{1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 1, 1}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2},
                {0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 4, 4},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 5, 5}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 6, 6},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 7, 7}, {0, -1, -1, 3, 10, 1, 1, 0, 7, 8, 8},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 9, 9}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 10, 10},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 11, 11}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 12, 12},
                {0, -1, -1, 3, 15, 0, 1, 0, 3, 13, 13}, {0, -1, -1, 7, 1, 0, 0, -11, 0, 4, 4},
                {0, -1, -1, 8, 1, 0, 0, -7, 0, 9, 9}, {0, -1, -1, 9, 1, 0, 0, -3, 0, 14, 14}};
        costGrid = new int[][]{{1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 1, 1}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2},
                {0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 4, 4},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 5, 5}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 6, 6},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 7, 7}, {0, -1, -1, 3, 10, 1, 1, 0, 7, 8, 8},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 9, 9}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 10, 10},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 11, 11}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 12, 12},
                {0, -1, -1, 3, 15, 0, 1, 0, 3, 13, 13}, {0, -1, -1, 10, 1, 0, 0, -11, 0, 4, 4},
                {0, -1, -1, 11, 1, 0, 0, -7, 0, 9, 9}, {0, -1, -1, 12, 1, 0, 0, -3, 0, 14, 14}};
        // Same row count and width as the other sets, but several rows have lower values in
        // columns 3 and 4, for example 2, 1 or 1, 1 instead of 3, 5.
        levelTableD = new int[][]{{1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0},
                {0, -1, -1, 2, 1, 1, 1, 0, 0, 1, 1}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2},
                {0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 4, 4},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 5, 5}, {0, -1, -1, 1, 1, 1, 1, 0, 0, 6, 6},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 7, 7}, {0, -1, -1, 1, 1, 1, 1, 0, 7, 8, 8},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 9, 9}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 10, 10},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 11, 11}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 12, 12},
                {0, -1, -1, 1, 1, 0, 1, 0, 3, 13, 13}, {0, -1, -1, 3, 5, 0, 0, -11, 0, 4, 4},
                {0, -1, -1, 3, 5, 0, 0, -7, 0, 9, 9}, {0, -1, -1, 2, 1, 0, 0, -3, 0, 14, 14}};
        // Assigns a reference, not a copy, so a write through heightMap also changes
        // Updatable.LAYOUT_TABLE.
        heightMap = Updatable.LAYOUT_TABLE;
        String[] comboPatterns = {"5-5-5-5-5", "9,9,9", "5-9", "5-5-9", "5-5-5-9", "5-5-5-5-9", "5-5-5", "9-9-9", "5-5-9",
                "5-5-5-9", "5-5-5", "9-9-9", "5-5-9", "5-5-5-9", "5-5-5", "9-9-9", "5-9", "5-5-9", "5-5-5-9"};
        isLooping = false;
        confirming = false;
        confirmPending = false;
        menuIndex = 0;
        menuSelected = 0;
        subMenuIndex = 0;
        listCount = 0;
        isFullscreen = false;
        // Both line arrays hold 24 ints, and the save record reserves exactly 24 bytes for each,
        // so a longer array would overrun its save block.
        lineStarts = new int[24];
        lineEnds = new int[24];
        columnSizes = new int[4];
        pickupCount = 0;
        pickupTimer = 0;
        pickupLevel = 0;
        cursorIndex = 0;
        cursorRow = 0;
        cursorColumn = 0;
        flagOk = false;
        extraLifeTimer = 0;
        hasKey = true;
        levelNumber = 1;
        // keyMap, levelNames and keyNames each have eighteen entries, so they can share one index
        // range.
        keyMap = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Almost every entry is -1; non-negative values appear only in one run near the end, so a
        // lookup here must treat -1 as a possible result.
        idleTable = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, 30, 36, 45, 46, 47, 47, 37, 38, 41, 41, 42, 42, 44, 44, -1, -1, -1, -1};
        stage = 0;
        // The animation arrays come in groups of five with equal lengths (enemy 10, bomb 15,
        // player 10, effect 20, effect shorts 10), so a loop over one group can use a single bound
        // for all five arrays.
        enemyAnimFrames = new short[10];
        enemyAnimTimes = new short[10];
        enemyAnimFlips = new short[10];
        enemyAnimOffsets = new short[10];
        enemyAnimSteps = new short[10];
        bombAnimFrames = new short[15];
        bombAnimTimes = new short[15];
        bombAnimFlips = new short[15];
        bombAnimOffsets = new short[15];
        bombAnimSteps = new short[15];
        playerAnimFrames = new short[10];
        playerAnimTimes = new short[10];
        playerAnimFlips = new short[10];
        playerAnimOffsets = new short[10];
        playerAnimSteps = new short[10];
        effectFrames = new short[20];
        effectTimes = new short[20];
        effectFlips = new short[20];
        effectOffsets = new short[20];
        effectSteps = new short[20];
        effectShortsA = new short[10];
        effectShortsB = new short[10];
        effectShortsC = new short[10];
        effectShortsD = new short[10];
        effectShortsE = new short[10];
        effectTimer = 0;
        isEffectActive = false;
        isShowingText = false;
        isShowingDialog = false;
        dialogTimer = 0;
        canSelect = false;
        // counters has five entries, as do itemCounts, itemTimers, itemLevels and the three rank
        // arrays bestScores, animTable and hitTable.
        counters = new int[5];
        int[] rewardsA = {200, 300, 500};
        int[] rewardsB = {50, 100, 150};
        int[] rewardsC = {150, 200, 300};
        int[] rewardsD = {100, 150, 200};
        int[] rewardsE = {50, 100, 150};
        isOverlayOpen = true;
        overlayIndex = 0;
        isOverlayLocked = false;
        // paletteCache, audioIds and scratchBuffer each hold 2400 ints.
        paletteCache = new int[2400];
        new Actor();
        endReached = false;
        musicVolume = 0;
        bossActive = false;
        bossCount = 0;
        bossDead = false;
        hintCount2 = 0;
        currentScreen = 0;
        menuCursor = 0;
        int[][] mapRouteLow = {{121, 94, 0}, {197, 158, 0}, {178, 231, 0}, {71, 232, 0}, {44, 157, 0}, {121, 94, 0}};
        int[][] mapRouteHigh = {{121, 141, 1}, {197, 128, 1}, {178, 201, 1}, {71, 202, 1}, {44, 127, 1}, {121, 141, 1}};
        // Rows have different lengths (6, 6, 1, 5, 3, 3), so each row must be bounded by its own
        // length rather than a shared width.
        actionTable = new int[][]{{1, 3, 34, 6, 7, 8}, {19, 34, 6, 0, 9, 8}, {18}, {3, 34, 7, 6, 8}, {40, 41, 42}, {73, 74, 75}};
        eventCount = 0;
        eventTimer = 0;
        eventStage = 0;
        eventValue = 0;
        splashHeight = 0;
        introDx = 0;
        // Three parallel arrays of eight slots; itemSlot starts at -1 before any slot is used.
        itemIds = new int[8];
        itemCounts2 = new int[8];
        itemPrices = new int[8];
        itemSlot = -1;
        bonus1Active = false;
        bonus1Pending = false;
        bonus2Active = false;
        bonus2Pending = false;
        aboutShown = false;
        aboutPending = false;
        bonus4Active = false;
        bonus4Pending = false;
        int[][] redPalette = {{16557468, 15080715, 16406863, 16406863, 12195592, 12195592},
                {16717623, 16735838, 16735838, 16735838, 16713235, 16713235}};
        int[][] greenPalette = {{10549661, 1172492, 5176138, 5176138, 703240, 703240},
                {45312, 65280, 65280, 65280, 45312, 309760}};
        int[][] bluePalette = {{1551359, 4908543, 4908543, 4908543, 164039, 164039},
                {45312, 65280, 65280, 65280, 45312, 309760}};
        fadeActive = false;
        fadeLevel3 = 0;
        effectValues = new int[5];
        endFrame = 280;
        // rawBytesA and rawBytesB both have 36 entries, so one tile index fits both; -1 in the map
        // marks entries with no mapped value.
        rawBytesA = new byte[]{0, 1, -1, -1, 6, 7, 4, 5, -1, -1, 6, 7, 8, 9, 10, 11, -1, -1, 12, 13, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        rawBytesB = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};
        // Up to 400 tiles, with position and type kept in three arrays of the same length.
        rawIntsA = new int[400];
        maskRow = new int[400];
        outRow = new int[400];
        buttonCount = 600;
        activeActors = new Actor[buttonCount];
        drawOrder = new Actor[buttonCount];
        freeSlots = new int[buttonCount];
        freeCount = 0;
        extraCount = 10;
        effectPool = new Actor[extraCount];
        // 600 actors times 14 bytes gives 8400 bytes, so actor n starts at byte n*14.
        actorBuffer = new byte[buttonCount * 14];
        dataBytes = new byte[buttonCount];
        // Eighteen path-style strings from "/3" to "/20".
        levelNames = new String[]{"/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16",
                "/17", "/18", "/19", "/20"};
        fontWidths = new int[63];
        // Uses the same slots as levelNames but leaves many of them null, so code indexing
        // keyNames must handle null entries.
        keyNames = new String[]{"/3", null, "/5", "/6", null, "/8", "/9", "/10", null, "/12", null, null, null, null, null,
                null, null, null};
        labelTable = new String[2][];
        // Five section values that add up to 12.
        gameStates = new int[]{6, 2, 2, 0, 2};
        // Byte offsets inside the save record
        gridWidth = 150 + digitCount;
        // gridWidth reads digitCount. If the unlock setup moved below this point, the read
        // would see the default 0 and every offset here would drop by 10.
        gridHeight = gridWidth + 1;
        gridCellSize = gridHeight + 1;
        gridRowSize = gridCellSize + 1;
        gridColumnSize = gridRowSize + 1;
        gridStride = gridColumnSize + 1;
        // Each offset is the previous one plus the width of the previous field. Single-byte fields
        // add 1, the line-start and line-end blocks add 24 each, and the column block adds 4,
        // matching columnSizes.
        gridDepth = gridStride + 24;
        MAX_STAGE = gridDepth + 24;
        gridTileHeight = MAX_STAGE + 4;
        gridMarginX = gridTileHeight + 1;
        gridMarginY = gridMarginX + 1;
        gridPaddingX = gridMarginY + 1;
        gridPaddingY = gridPaddingX + 1;
        gridBorderSize = gridPaddingY + 1;
        // With digitCount 10: gridWidth 160, gridHeight 161, gridCellSize 162, gridRowSize 163,
        // gridColumnSize 164, gridStride 165, gridDepth 189, MAX_STAGE 213, gridTileHeight 217,
        // gridMarginX 218, gridMarginY 219, gridPaddingX 220, gridPaddingY 221, gridBorderSize
        // 222, so gridGapSize is 223.
        gridGapSize = gridBorderSize + 1;
        // The save buffer is exactly gridGapSize bytes, so its last valid index is gridBorderSize.
        saveBuffer = new byte[gridGapSize];
        gridOffsetX = 0;
        comboKeys = new int[]{2, 1, 1, 32};
        // Thirty spark slots are allocated, while rainCount starts at 20.
        rainType = new int[30];
        rainX = new int[30];
        rainY = new int[30];
        rainSpeedX = new byte[30];
        rainSpeedY = new byte[30];
        rainCount = 20;
        isSpriteVisible = false;
        effectIndexValue = 5;
        // Particles get 200 slots, debris 100 and smoke 50. Within each kind, all per-slot arrays
        // share that length, and each kind has its own step value, all starting at 5.
        effectX = new int[200];
        effectY = new int[200];
        effectFrame = new int[200];
        effectDuration = new int[200];
        effectSpeed = new int[200];
        debrisX = new int[200];
        debrisY = new int[200];
        debrisSpeed = new int[200];
        debrisTimer = new int[200];
        deathDelay = 5;
        menuX = new int[100];
        menuY = new int[100];
        menuWidth = new int[100];
        menuHeight = new int[100];
        menuSpacing = new int[100];
        menuFrame = new int[100];
        menuTextX = new int[100];
        menuTextY = new int[100];
        menuIcons = new int[100];
        fogCount = 5;
        fogX = new int[50];
        fogY = new int[50];
        fogLive = new int[50];
        fogSpeed = new int[50];
        fogPhase = new int[50];
        fogBaseX = new int[50];
        fogBaseY = new int[50];
        fogKind = new int[50];
        audioIds = new int[2400];
        audioReady = true;
        audioOffset = -1;
        audioLength = -1;
        audioStreams = new InputStream[10];
        audioNames = new String[20];
        audioIds2 = new int[20];
        audioBuffer = new int[2400];
        isAudioPlaying = false;
        isAudioLooping = false;
        // Columns 0 to 6 of the kind-14 link table rows that buildLinkTables fills; playerXp 4
        // selects the handleConfirm rule that needs dropX below 1000.
        playerY = 0;
        playerSpeedX = 1;
        playerSpeedY = 2;
        playerFrame = 3;
        playerState = 4;
        playerHealth = 5;
        playerMaxHealth = 6;
        playerXp = 4;
        playerRank = 4;
        // Rows have lengths 16, 20, 18 and 26, and the first row contains -1 entries, so readers
        // must bound each row by its own length.
        animTables = new short[][]{{84, 85, -1, 87, 88, 89, -1, 91, -1, 91, 90, 89, -1, 87, 86, -1},
                {42, 39, 36, 33, 30, 27, 24, 21, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 45},
                {45, 44, 43, 42, 41, 40, 39, 38, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46},
                {40, 44, 48, 52, 56, 60, 56, 52, 52, 44, 40, 36, 32, 28, 24, 20, 16, 12, 8, 12, 16, 20, 24, 28, 32, 36}};
        byte[][] buttonRects = {{44, 107, 68, 107, 26}, {34, 93, 52, 93, 26}};
    }

    /**
     * Runs after the static initializer, so all the shared arrays already exist when this
     * constructor sets the per-instance state.
     */
    Game(cMidlet midlet) {
        isGameOver = false;
        // Seeding from the current time gives a different random sequence on each run.
        random = new Random(System.currentTimeMillis());
        state = 0;
        // Starts at -1: there is no previous state yet.
        frameCount = -1;
        frameCounter = 0;
    }

    /**
     * MIDP calls this when the canvas leaves the screen. The paused flag is set before pause
     * runs, so the flag is already true by the time the pause happens.
     */
    protected final void hideNotify() {
        isGameOver = true;
        pause();
    }
}
