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
	private static Animation bottomTileSprite;
	private static Animation topTileSprite;
	private static Animation gameScene;
	/**
	 * The sprites array is null until allocated, and its length is fixed only at that point;
	 * indexes must stay below it.
	 */
	public static Animation[] sprites;
	private static Image offscreenImage;
	private static Random random;
	/**
	 * A Graphics object draws only onto the surface it was obtained from, so these fields keep
	 * drawing directed at whichever image or screen they were last taken from.
	 */
	private static Graphics graphics;
	private static Graphics screenGraphics;
	public static boolean frameDone;
	/**
	 * These explicit 0 and false values match Java's defaults, so dropping them would not change
	 * the starting state. They apply once when the class initializes, so a new game must reset
	 * them itself.
	 */
	public static int phase = 0;
	public static int rewardPhase = 0;
	public static boolean rewardPending = false;
	public static int state;
	public static int previousState;
	public static boolean mapIntroStarted = false;
	public static int mapSelection = 0;
	public static int lastMapEntry = 0;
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
	public static boolean isSuspended;
	public static int viewX;
	public static int viewY;
	public static int viewTargetX;
	public static int viewTargetY;
	public static int viewStepX;
	public static int forcedViewX;
	public static int forcedViewY;
	public static int viewMinX;
	public static int viewMaxX;
	public static int viewMinY;
	public static int viewMaxY;
	public static int scrollSpeed;
	public static int lastFollowX;
	public static boolean scriptRunning;
	/**
	 * Allocated at class initialization with four zeroed entries, so it is never null, unlike most
	 * array fields here.
	 */
	public static int[] viewRect = new int[4];
	/**
	 * Despite the constant-style names, these three are not final and can be reassigned. As given,
	 * 1, 2 and 4 each set a different single bit, so OR-ing them never overlaps.
	 */
	public static int FLAG_ONE = 1;
	public static int snapFlag = 2;
	public static int FLAG_FOUR = 4;
	public static boolean cameraLocked = false;
	public static Actor followedActor;
	public static Actor cameraZone;
	/**
	 * Fixed at 500 entries. Any index from 500 upward throws ArrayIndexOutOfBoundsException, and
	 * the array never grows.
	 */
	static int[] tileUndoStack = new int[500];
	/**
	 * Starts at -1 rather than the default 0, so it differs from every valid array index until a
	 * level value is stored.
	 */
	static int tileUndoTop = -1;
	static int shakeFrames;
	static boolean shakeVertical;
	private static boolean inputArmed;
	private static Image logoImage;
	private static Image logoImage1;
	private static Image logoImage2;
	private static Image splashImage;
	static Image shineImage;
	static int[] shinePixels;
	static int shineWidth;
	static int shineHeight;
	public static Graphics offscreenGraphics;
	public static Animation loadingBarSprite;
	public static int introRow0Frames;
	public static int introRow1Frames;
	/**
	 * Allocated once with 7680 zeroed ints at class initialization. Its length does not change
	 * when other sizes do.
	 */
	static int[] maskPixels = new int[7680];
	static Image maskImage;
	static int splashFrame;
	/**
	 * These flags and fade counters are explicitly false or 0, the same as their defaults.
	 */
	static boolean debugOn = false;
	static boolean splashDone = false;
	static boolean introFlashActive = false;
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
	public static Actor upKeyHint;
	public static Actor leftKeyHint;
	public static Actor rightKeyHint;
	public static Actor downKeyHint;
	public static Actor menuPanel;
	public static Actor stageMarker;
	public static Actor portraitActor;
	public static Actor effectSprite;
	public static Actor bonusActor;
	public static Actor bonusActorB;
	public static Actor bonusActorC;
	public static Actor exitActor;
	public static int heroHp;
	public static int heroHpMax;
	public static int healthStat;
	public static int gems;
	public static int attackStat;
	public static int heroDefense;
	public static int clipWidth;
	public static int heroXp;
	public static int heroLevel;
	public static int heroXpNext;
	public static int cooldown;
	/**
	 * A blank static final. It must be assigned exactly once during class initialization, after
	 * which no code can replace the array. Its elements can still be changed by any code that
	 * reaches this public field.
	 */
	public static final int[] xpTable;
	public static int statPoints;
	public static int lastScore;
	public static int bonusCounter;
	public static int[] itemCounts;
	public static int[] itemTimers;
	public static int[] itemLevels;
	/**
	 * Like xpTable, final fixes only the reference, not the contents of the array.
	 */
	public static final int[] comboBonuses;
	public static int[] bestScores;
	public static int[] animTable;
	public static int[] weaponAttack;
	public static int[] bonusCharges;
	public static int groupIndex;
	public static int[] specialCharges;
	static boolean noSavedGame;
	static int busyCount;
	public static int hintId;
	public static String pendingText;
	public static int bubbleTimer;
	public static boolean stepGoalMet;
	public static int labelWidth;
	public static int labelHeight;
	public static int scrollThumbY;
	public static int listTop;
	public static int listSelection;
	public static Actor bonusSubmenu;
	public static int quickSlotKey1;
	public static int quickSlotKey3;
	public static int slotBannerTimer;
	public static boolean slotBannerShown;
	public static int useBannerTimer;
	public static boolean useBannerShown;
	public static int[][] cellPositions;
	static boolean[] cellUnlocked;
	static int cellUnlocksLeft;
	/**
	 * Private and final, so only this class can read it and the reference can never change after
	 * initialization.
	 */
	private static final int[] equipmentGroupStarts;
	private static int menuMode;
	private static int menuColumn;
	private static int menuRow;
	private static int gearTextScrollY;
	public static int equippedGear0;
	public static int equippedGear1;
	public static int equippedGear2;
	public static int oldGearFrame0;
	public static int oldGearFrame1;
	public static int oldGearFrame2;
	public static int oldGearBonus;
	public static int shownGearFrame;
	public static int gearBonus;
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
	static int[] challengeTaken;
	static int challengeSlotCount;
	static boolean digitsDirty;
	static int[] challengeDone;
	/**
	 * Each two-dimensional array here is an array of row arrays. Rows can differ in length or be
	 * null unless they are allocated together, so code must check each row's own length.
	 */
	static int[][] levelTableA;
	static int[][] levelTableB;
	static int[][] levelTableC;
	static int[][] levelTableD;
	public static int[][] skillCounts;
	public static int[][] levelGrid;
	public static int selectedCell;
	public static boolean shopFromMenu;
	public static boolean confirming;
	public static boolean confirmPending;
	public static int menuIndex;
	public static int menuSelected;
	public static int subMenuIndex;
	public static int ownedEquipmentCount;
	public static boolean purchaseListCleared;
	public static int[] equipmentBought;
	public static int[] ownedEquipment;
	public static int[] columnSizes;
	public static int ownedInGroup0;
	public static int ownedInGroup1;
	public static int ownedInGroup2;
	static int travelScrollX;
	static int travelTargetX;
	static int travelChoice;
	static boolean travelLockedNotice;
	static int travelNoticeTimer;
	static boolean hasKey;
	static int levelNumber;
	public static int coins;
	/**
	 * A final table set once during class initialization and visible to the whole package.
	 */
	static final int[] stageTypes;
	static int[] stageTextRanges;
	public static int stage;
	public static int menuCount;
	public static int touchEndX;
	public static int chapterIndex;
	public static int dragDeltaX;
	public static int doorX;
	public static int doorY;
	public static boolean playSuspended;
	public static int panelStep;
	public static int scenery28Count;
	/**
	 * Five short arrays are declared as a set, and the same pattern repeats for the bomb, player
	 * and effect groups below. Nothing in the declarations ties their lengths together, so code
	 * that walks one group with a single index must allocate all five to at least that length.
	 * Each entry holds -32768 to 32767.
	 */
	public static short[] scenery28X;
	public static short[] scenery28Y;
	public static short[] scenery28Anim;
	public static short[] scenery28Flags;
	public static short[] scenery28FrameCounts;
	public static int scenery35Count;
	public static short[] scenery35X;
	public static short[] scenery35Y;
	public static short[] scenery35Anim;
	public static short[] scenery35Flags;
	public static short[] scenery35FrameCounts;
	public static int scenery30Count;
	public static short[] scenery30X;
	public static short[] scenery30Y;
	public static short[] scenery30Anim;
	public static short[] scenery30Flags;
	public static short[] scenery30FrameCounts;
	public static int fishCount;
	public static short[] scenery31X;
	public static short[] scenery31Y;
	public static short[] scenery31Anim;
	public static short[] scenery31Flags;
	public static short[] scenery31FrameCounts;
	public static int scenery37Count;
	public static short[] scenery37X;
	public static short[] scenery37Y;
	public static short[] scenery37Anim;
	public static short[] scenery37Flags;
	public static short[] scenery37FrameCounts;
	public static int bgSrcX;
	public static int bgSrcY;
	public static int bgFlags;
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
	static int rewardSlideX;
	static boolean isOverlayLocked;
	static Actor specialAttack0Anim;
	static Actor specialAttack1Anim;
	static Actor specialAttack3Anim;
	static Actor specialAttack4Anim;
	static Actor specialAttack2Anim;
	private static int[] paletteCache;
	static int creditsY;
	static int rowY;
	static boolean endReached;
	static int endingPage;
	static boolean endingSeen;
	static int loadingTipIndex;
	static boolean newTipPending;
	public static boolean pressedUp;
	public static boolean pressedLeft;
	public static boolean pressedRight;
	public static boolean pressedDown;
	public static boolean pressedSwitch;
	public static int hintCount2;
	private static int currentScreen;
	public static int menuCursor;
	public static int confirmChoice;
	public static int checkpointIndex;
	private static int[][] actionTable;
	public static int eventCount;
	public static boolean isEventFired;
	public static int eventTimer;
	public static int eventStage;
	public static int splashScrollY;
	public static int splashHeight;
	public static boolean introDone;
	public static int introDx;
	public static int introDy;
	public static int doorState;
	public static int doorTimer;
	public static int introTick;
	public static int introLoopTick;
	public static int moveStep;
	private static int[] menuStackStates;
	private static int[] menuStackScreens;
	private static int[] menuStackCursors;
	private static int menuStackTop;
	static int waveAmplitude;
	static int wavePhase;
	static boolean waveGrowing;
	public static int letterboxTarget;
	public static int letterboxHeight;
	public static Actor exitMarker;
	public static int bestTime;
	public static int exitMarkerFrames;
	public static long lastHitMillis;
	public static int hitCombo;
	public static int comboHighlight;
	/**
	 * Each bonus group pairs a long start time with a saved int and two flags. In the third group
	 * the flags are named bonus3Active and bonus3Pending instead.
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
	public static boolean bonus3Active;
	public static boolean bonus3Pending;
	public static long bonus4StartMillis;
	public static int bonus4SavedValue;
	public static boolean bonus4Active;
	public static boolean bonus4Pending;
	public static int damagePopupIndex;
	static boolean slotMessageActive;
	static int slotMessageTimer;
	public static int[] effectValues;
	static int cameraMoveEnd;
	static int cameraMoveFrame;
	static int screenHeight;
	/**
	 * Java bytes are signed, so a stored value above 127 reads back negative unless it is masked
	 * with 0xFF before use as an unsigned number.
	 */
	static byte[] layerSpriteIds;
	static byte[] layerPalettes;
	static int[][] blendedTiles;
	private static Image topTileSheet;
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static int[][] cachedTiles;
	private static Image transitionBuffer;
	static int[] tilePixelBuf;
	static int[] maskPixelBuf;
	static int[] blendPixelBuf;
	public static Actor activeHead;
	/**
	 * Helper actors that may strike an enemy besides activeHead; helperIndex picks the current one
	 * and an empty slot is null.
	 */
	public static Actor[] helpers = new Actor[1];
	public static int helperIndex;
	// Enemies defeated while a combo hit is still pending (comboHighlight above 0).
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
	// bubbleTimer is the prompt countdown.
	public static int difficultyLevel;
	public static Actor activeTail;
	public static int maxActors;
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
	public static int pendingSize;
	public static Actor[] pendingActors;
	public static int maxPending;
	public static byte[] actorBuffer;
	public static byte[] recordMarks;
	private static byte[] levelData;
	private static String[] levelNames;
	static int[] spriteNeeded;
	private static Image backdropImage;
	public static int enemyPopupLife;
	public static int playerPopupLife;
	public static int animLength;
	private static boolean keepProgressOnReset;
	private static int mapCols;
	private static int mapRows;
	public static int mapWidth;
	private static int mapHeight;
	/**
	 * Byte arrays that are null until loaded. Their entries obey the same signed range of -128 to
	 * 127.
	 */
	private static byte[] bottomIndex;
	private static byte[] bottomFlags;
	private static byte[] maskTileIndex;
	private static byte[] maskTileFlags;
	private static byte[] tileGrid;
	private static byte[] topIndex;
	private static byte[] topFlags;
	private static int topMapCols;
	private static int topMapRows;
	/**
	 * A final array of names assigned during class initialization. Code that looks a key up by
	 * index must stay within its length.
	 */
	private static final String[] topLayerNames;
	static int[] sineTable;
	private static String[][] labelTable;
	private static String resourceName;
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
	public static byte[][][] scriptBlocks;
	public static short[] mapShortsA;
	public static short[] scriptClocks;
	public static int[][] scriptCursors;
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
	/** Fade step of the map-travel fade; mapRows is the map height. */
	public static int fadeStep2;
	public static int bossProgress;
	public static boolean introActive;
	public static int scoreTotal;
	public static int pointTotal;
	public static boolean scriptsPaused;
	public static boolean scriptSkipRequested;
	/**
	 * All of these grid values are blank static finals. Each must be set exactly once during class
	 * initialization and cannot change afterward.
	 */
	static final int[] opcodeSizes;
	static final int saveAtQuickSlotKey1;
	static final int saveAtQuickSlotKey3;
	static final int saveAtEndingSeen;
	static final int saveAtPhase;
	static final int saveAtLastMapEntry;
	static final int saveAtEquipmentBought;
	static final int saveAtOwnedEquipment;
	static final int saveAtColumnSizes;
	static final int saveAtEquippedGear0;
	static final int saveAtEquippedGear1;
	static final int saveAtEquippedGear2;
	static final int saveAtAttackStat;
	static final int saveAtMenuDepth;
	static final int saveAtNoSavedGame;
	static final int saveSize;
	static byte[] saveBuffer;
	static int justPressedKeys;
	static int pendingPresses;
	static int rawHeldKeys;
	static int heldKeys;
	static int gridSelectX;
	static int justReleasedKeys;
	static int pendingReleases;
	static int gridHoverY;
	static int comboIndex;
	/**
	 * A final table assigned once at class initialization. Its entries stay mutable within the
	 * package.
	 */
	static final int[] comboKeys;
	public static Image rainImage0;
	public static Image rainImage1;
	public static Image rainImage2;
	static Image rainDrawImage;
	/**
	 * The rain arrays are separate allocations. The two speed arrays are bytes, so each speed is
	 * limited to -128 through 127 per entry.
	 */
	static int[] rainType;
	static int[] rainX;
	static int[] rainY;
	static byte[] rainFallSpeed;
	static byte[] rainDriftSpeed;
	static int rainCount;
	static boolean rainSeeded;
	public static Image snowImage0;
	public static Image snowImage1;
	public static Image snowImage2;
	public static Image snowDrawImage;
	static int snowCount;
	/**
	 * The effect and debris arrays are each null until allocated. Any loop that indexes several of
	 * them together needs all of them allocated to at least the loop's bound.
	 */
	static int[] snowOffsetX;
	static int[] snowOffsetY;
	static int[] snowLive;
	static int[] snowDriftSpeed;
	static int[] snowFallSpeed;
	static int[] snowBaseX;
	static int[] snowBaseY;
	static int[] snowKind;
	static int[] snowDriftDir;
	public static Image particleDrawImage;
	static int particleCount;
	/**
	 * The menu layout arrays are independent allocations. Pairing an index across them only works
	 * while they share at least that length.
	 */
	static int[] particleOffsetX;
	static int[] particleOffsetY;
	static int[] particleLive;
	static int[] particleSpeedX;
	static int[] particleDriftSpeed;
	static int[] particleBaseX;
	static int[] particleBaseY;
	static int[] particleKind;
	static int[] particleDriftDir;
	public static Image fog0Image;
	public static Image fog1Image;
	public static Image fog2Image;
	static boolean fogShading;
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
	private static int[] shadePixels;
	/**
	 * A Player keeps device audio resources until it is closed. Replacing the reference in one of
	 * these fields without closing the old Player leaves that Player holding its resources.
	 */
	public static Player musicPlayer;
	public static Player soundPlayer;
	public static boolean audioReady;
	private static int currentTrack;
	private static int resumeTrack;
	private static int replayCountdown;
	/**
	 * An array of streams, each starting as null once the array is allocated. Every slot must be
	 * opened before it is read.
	 */
	private static InputStream[] audioStreams;
	public static int textScreenType;
	public static int textPage;
	public static int textPageCount;
	public static String[] textPages;
	public static int[] audioIds2;
	public static int audioPriority2;
	private static int[] overlayPixels;
	public static boolean isAudioPlaying;
	public static boolean isAudioLooping;
	public static int choiceCursor;
	public static int linkColState;
	public static int linkColAction;
	public static int linkColCooldown;
	public static int linkColDashStep;
	public static int linkColCoins;
	public static int linkColParam;
	public static int linkColBombs;
	/**
	 * Grids made of separate row arrays, so rows may differ in length unless allocated together.
	 */
	public static int[][] linkedTable;
	public static int[][] unlinkedTable;
	public static boolean gameOver3;
	public static int menuResult;
	public static int confirmRule;
	public static int goalCount;
	public static int goalTarget;
	public static int timeLeftMs;
	public static int timeLimitMs;
	public static int playerLuck;
	public static String selectEntryText;
	public static int selectLastRow;
	/**
	 * A table of short arrays whose rows can each have their own length or be null.
	 */
	private static short[][] cloudYTables;
	/**
	 * Holds null until images are loaded. Indexing it before allocation throws
	 * NullPointerException.
	 */
	static Image[] cloudImages;
	static Font labelFont;
	/**
	 * Plain int coordinates shared by any code in the package, with no synchronization around
	 * reads and writes.
	 */
	public static int glyphWidth;
	public static int lineHeight;
	static int textPageStart;
	static int portraitFrame;
	static boolean grayFramePending;
	public static int menuOffset;
	public static int itemIndex;
	public static int itemOffset;
	public static int timerValue;


    private static void setClipRect(int x, int y, int w, int h) {
	graphics.setClip(x, y, w, h);
    }

    /**
     * Called when the canvas becomes visible again; returns in-game states to the inventory screen
     * and schedules the paused music to restart.
     */
    protected final void showNotify() {
	isSuspended = false;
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
	// replayCountdown = 3 makes run() replay track resumeTrack on the third loop pass.
	if (resumeTrack >= 0 && state != 14 && state != 17) {
	    replayCountdown = 3;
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
		drawHelpPages();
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
		drawRetryPrompt();
		break;

	    case 14:
		renderScene();
		drawPauseMenu();
		break;

	    case 31:
		renderScene();
		drawPlayMenu();
		break;

	    case 20:
		drawCredits();
		break;

	    case 23:
		drawSoundChoice();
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
		drawChoiceMenu();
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
		drawBonusList();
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
		drawArenaPrompt();
		break;

	    case 44:
		drawSpecialAttack1();
		break;

	    case 45:
		drawSpecialAttack4();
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
		drawEndingPages();
		break;

	    case 54:
		drawVictoryCredits();
		break;

	    case 55:
		drawQuitPrompt();
		break;

	    case 56:
		drawWeaponSwitch();
		break;

	    case 58:
		updateSlideMenu();
		break;

	    case 60:
		showSelectionMenu();
		break;

	    case 61:
		drawSpecialAttack3();
		break;

	    case 62:
		drawSpecialAttack2();
		break;

	    case 63:
		drawSpecialAttack0();
		break;

	    case 64:
		renderScene();
		drawStoryScreen();
		break;

	    case 65:
		drawNewGameConfirm();
		break;

	    case 66:
		renderScene();
		drawMapScreen();
		break;

	    case 67:
		showStoryEndScreen();
		break;

	    case 68:
		drawResumePrompt();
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
    final void drawResumePrompt() {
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
	    playStageMusic();
	}
    }

    /**
     * Picks the music track from stage: 0 gives track 5, 1/2/5 give 1, 3 gives 2, 4/9 give 3, 6
     * gives 0, 7 gives 6, 8 gives 4, others 0.
     */
    public static final void playStageMusic() {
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
     * only at the end do previousState and state shift.
     */
    public static final void setState(int newState) {
	if (newState == 12 || newState == 13) {
	    stopAllMusic();
	    startTrack(0, 9, 1, true);
	} else if (newState == 15) {
	    stopAllMusic();
	    startTrack(0, 8, 1, true);
	    rewardPending = true;
	} else if ((newState == 8 || newState == 21) && state == 9) {
	    stopAllMusic();
	    playStageMusic();
	} else if (newState == 8 && previousState == 17) {
	    newState = 17;
	}
	// For the help screen, string 38 gets its X.X.X marker replaced by a space and the
	// MIDlet-Version property, written back into the string table.
	if (newState == 6) {
	    String helpText = getString(0, 38);
	    String appProperty = cMidlet.instance.getAppProperty("MIDlet-Version");
	    int indexOf;
	    if ((indexOf = helpText.indexOf("X.X.X")) != -1) {
		labelTable[0][38] = (new StringBuffer().append(helpText.substring(0, indexOf)).append(" ").append(appProperty).append(helpText.substring(indexOf + 5)).toString());
	    }
	}
	if (newState == 2) {
	    resetMainMenuInput();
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
	    // A currentTrack of 1 to 5 is saved as the track to resume when play continues.
	    if (currentTrack >= 1 && currentTrack <= 5) {
		resumeTrack = currentTrack;
	    }
	    stopAllMusic();
	}
	if (newState == 9) {
	    clearCounters();
	    offscreenImage = null;
	    // The bit test is true only when stage is 9, which then preloads the level.
	    if ((1L << stage & 0x200L) != 0L) {
		Actor.waveIndex = 0;
		prepareLevel();
		Actor.selectedSlot = 10;
	    }
	}
	playSuspended = false;
	// Overlay and pause states set playSuspended, which every other transition clears.
	if (newState == 21 || newState == 13 || newState == 12 || newState == 17 || newState == 16 || newState == 28 || newState == 31 || newState == 15 || newState == 12 || newState == 13 || newState == 14 || newState == 40 || newState == 43) {
	    playSuspended = true;
	}
	// Returning to play from the inventory restarts the saved track.
	if (newState == 8 && resumeTrack >= 0 && state == 14) {
	    playTrack(0, resumeTrack, -1);
	}
	frameCounter = 0;
	previousState = state;
	state = newState;
	listTop = 0;
	listSelection = 0;
	scrollThumbY = 125;
	if (newState == 21) {
	    grayFramePending = true;
	    textPageStart = 0;
	}
    }

    public final void showSelectionMenu() {
	fillScreen(0);
	drawChoiceMenu(currentScreen, 120, 50);
    }

    /**
     * The 0x40000 key starts a new game and goes to the credits screen (20); 0x20000 returns to
     * state 2.
     */
    public final void drawNewGameConfirm() {
	graphics.setClip(0, 0, 240, 320);
	graphics.setColor(0);
	graphics.fillRect(0, 0, 240, 320);
	drawWrappedText(graphics, getString(0, 269), 120, 100, 17);
	drawFooter(getString(0, 23), getString(0, 22));
	if (isJustPressed(0x40000)) {
	    resetSession();
	    endReached = false;
	    creditsY = 0;
	    keepProgressOnReset = true;
	    resetGameState();
	    noSavedGame = false;
	    System.gc();
	    setState(20);
	    playStageMusic();
	    return;
	}
	if (isJustPressed(0x20000)) {
	    setState(2);
	}
    }

    /**
     * Map screen: mapSelection is the selected entry, cycling from 0 to lastMapEntry, and exitActor
     * shows it at the door position.
     */
    public static final void drawMapScreen() {
	graphics.setClip(0, 0, 240, 320);
	drawFooter(getString(0, 27), getString(0, 62));
	exitActor.sprite.drawFrame(graphics, 8, frameCounter % 4, doorX - viewX, doorY - viewY, 0, 0, 0);
	// mapIntroStarted marks that the selection's intro animation was set; clearing it on a change restarts
	// the animation, and when it ends the loop animation 4 + mapSelection takes over.
	if (!mapIntroStarted) {
	    exitActor.setAnimation(0 + mapSelection);
	    exitActor.posX = doorX;
	    exitActor.posY = doorY;
	    mapIntroStarted = true;
	}
	if (exitActor.isAnimationFinished()) {
	    exitActor.setAnimation(4 + mapSelection);
	    exitActor.posX = doorX;
	    exitActor.posY = doorY;
	}
	exitActor.draw(viewX, viewY);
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
	    switch (mapSelection) {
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
	    playStageMusic();
	    playStageMusic();
	    return;
	}
	if (isJustPressed(0x1010)) {
	    if (mapSelection < lastMapEntry) {
		mapSelection++;
	    } else {
		mapSelection = 0;
	    }

	    mapIntroStarted = false;
	    return;
	}
	if (isJustPressed(0x2040)) {
	    if (mapSelection > 0) {
		mapSelection--;
	    } else {
		mapSelection = lastMapEntry;
	    }
	    mapIntroStarted = false;
	    return;
	}
	if (isJustPressed(0x20000)) {
	    // Two calls: the first returns to the earlier state, the second enters play with
	    // setState()'s side effects worked out from that state.
	    setState(previousState);
	    setState(8);
	    playStageMusic();
	}
    }

    /**
     * Story screen: phase advances only at the listed values, each also setting travelChoice, and
     * both keys leave the screen.
     */
    public final void drawStoryScreen() {
	playSuspended = true;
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
		    travelChoice = 1;
		    break;

		case 35: 
		case 38: 
		case 41: 
		case 44: 
		case 47:
		    phase++;
		    travelChoice = 2;
		    break;

		case 18: 
		case 21: 
		case 24: 
		case 27: 
		case 30:
		    phase++;
		    travelChoice = 3;
		    break;

		case 52: 
		case 55: 
		case 58: 
		case 61: 
		case 64:
		    phase++;
		    travelChoice = 4;
		    break;

		case 69:
		    phase++;
		    travelChoice = 5;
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
	    if (!isSuspended) {
		if (replayCountdown > 0) {
		    // Counts replayCountdown down once per pass; from 3 the track plays on the third pass,
		    // after which replayCountdown goes negative and stops the check.
		    while (--replayCountdown == 0) {
			playTrack(0, resumeTrack, -1);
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
	    // Play time in ms is added to counters[2] and taken from timeLeftMs only in state 8 outside
	    // transitions.
	    if (state == 8 && !isTransitioning() && System.currentTimeMillis() > lastTickTime) {
		counters[2] = (int) (counters[2] + (System.currentTimeMillis() - lastTickTime));
		if (timeLeftMs > 0) {
		    timeLeftMs = (int) (timeLeftMs - (System.currentTimeMillis() - lastTickTime));
		}
	    }
	}

	cMidlet.instance.destroyApp(true);
    }

    public final void resume() {
	if (isSuspended) {
	    isSuspended = false;
	    setFullScreenMode(true);
	}
    }

    public final void pause() {
	isSuspended = true;
    }

    /**
     * Run on every entry to the main menu. A confirmation armed on another menu and the panel
     * move counted by handleMenuInput are dropped, because drawTitleScreen reads no input while
     * eventCount is not zero.
     */
    private static void resetMainMenuInput() {
	inputArmed = false;
	eventCount = 0;
    }

    // True while updateFrame plays the panel transition (panelStep 1), which run() keeps out
    // of the play time.
    private static boolean isTransitioning() {
	return panelStep == 1;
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
	    setState(previousState);
	    menuCursor = 0;
	}
    }

    /**
     * Clears the camera state, then snaps the camera at once because snapFlag is in the flags.
     */
    private static void resetCamera() {
	viewX = 0;
	viewY = 5;
	viewTargetY = 0;
	viewTargetX = 0;
	viewStepX = 0;
	scriptRunning = false;
	touchEndX = 0;
	scrollSpeed = 0;
	updateCamera(snapFlag);
    }

    // Moves the camera toward the followed actor and clamps it to the map and zone bounds.
    public static final void updateCamera(int flags) {
	if ((flags & snapFlag) != 0) {
	    activeHead.getBounds();
	    followedActor = activeHead;
	    Actor.focusTarget = null;
	    cameraZone = null;
	    forcedViewY = 0;
	    forcedViewX = 0;
	}
	if (!scriptRunning) {
	    int lockX = 0;
	    int lockY = 0;
	    int forced = 0;
	    // Zone modes: 0 locks both axes at the anchor offset; 2 locks each axis whose anchor
	    // offset is at least 1, moving it only when the offset is over 1.
	    if (cameraZone != null && cameraZone.hitBox != null) {
		switch (cameraZone.dashStep) {
		case 0:
		    viewTargetX = followedActor.posX - (cameraZone.hitBox[2] - cameraZone.posX);
		    viewTargetY = followedActor.posY - (cameraZone.hitBox[3] - cameraZone.posY);
		    forced = 1;
		    lockY = 1;
		    lockX = 1;
		    break;

		case 2: {
		    int offsetX = cameraZone.hitBox[2] - cameraZone.posX;
		    int offsetY = cameraZone.hitBox[3] - cameraZone.posY;
		    if (offsetX == 1) {
			lockX = 1;
		    } else if (offsetX > 1) {
			viewTargetX = followedActor.posX - offsetX;
			lockX = 1;
		    }
		    if (offsetY == 1) {
			lockY = 1;
			break;
		    }
		    if (offsetY > 1) {
			viewTargetY = followedActor.posY - offsetY;
			lockY = 1;
		    }
		    break;
		}

		default:
		    break;
		}
	    }
	    // forcedViewX and forcedViewY are one-shot X and Y targets, used once and then cleared.
	    if (forcedViewX != 0) {
		viewTargetX = forcedViewX;
		forcedViewX = 0;
	    } else if (lockX == 0) {
		if (Actor.focusTarget != null && (Math.abs(Actor.focusTarget.posX - followedActor.posX) < 120 || Actor.focusTarget == Actor.primaryTarget && Math.abs(Actor.focusTarget.posX - followedActor.posX) < 240)) {
		    // Centres between the actor and a nearby focus target, e.g. actor at 300 and target at
		    // 400 give 230.
		    viewTargetX = (Actor.focusTarget.posX + followedActor.posX) / 2 - 120;
		} else {
		    // Leads in the facing direction: facing right at x 500 gives 440, leaving the actor 60
		    // px from the left edge.
		    viewTargetX = followedActor.facingLeft ? followedActor.posX - 180 : followedActor.posX - 60;
		}
	    }
	    if (forcedViewY != 0) {
		viewTargetY = forcedViewY;
		forcedViewY = 0;
	    } else if (lockY == 0) {
		if (followedActor.alignBottom) {
		    viewTargetY = followedActor.posY - 247;
		} else if (followedActor.alignTop) {
		    viewTargetY = followedActor.posY - 82;
		}
		// Keeps the actor's bounds at least 40 px inside the 330 px tall view.
		if (followedActor.bounds[1] < viewTargetY + 40) {
		    viewTargetY = followedActor.bounds[1] - 40;
		} else if (followedActor.bounds[3] > viewTargetY + 330 - 40) {
		    viewTargetY = followedActor.bounds[3] + 40 - 330;
		}
	    }
	    // Mode 1 zones clamp the target to their bounds in pixels.
	    if (cameraZone != null && cameraZone.bounds != null && cameraZone.dashStep == 1) {
		int left = cameraZone.bounds[0];
		int top = cameraZone.bounds[1];
		int right = cameraZone.bounds[2];
		int bottom = cameraZone.bounds[3];
		if (viewTargetX < left) {
		    viewTargetX = left;
		} else if (viewTargetX + 240 > right) {
		    viewTargetX = right - 240;
		}
		if (viewTargetY < top) {
		    viewTargetY = top;
		} else if (viewTargetY + 330 > bottom) {
		    viewTargetY = bottom - 330;
		}
	    }
	    if (cameraLocked && lastFollowX != followedActor.posX && (followedActor.posX < viewX || followedActor.posX > viewX + 240)) {
		cameraLocked = false;
	    }
	    // A locked camera scrolls at full speed (28); an actor that did not move resets the speed
	    // to 14.
	    if (cameraLocked) {
		scrollSpeed = 28;
	    } else if (lastFollowX != followedActor.posX) {
		if (scrollSpeed < 28) {
		    scrollSpeed++;
		}
	    } else {
		scrollSpeed = 14;
	    }
	    lastFollowX = followedActor.posX;
	    if ((flags & snapFlag) != 0) {
		viewX = viewTargetX;
		viewY = viewTargetY;
		viewStepX = 0;
		viewMaxY = 0;
		viewMaxX = 0;
		viewMinY = 0;
		viewMinX = 0;
	    } else {
		// A still actor with no focus, zone or lock holds the camera in place.
		if (followedActor.velX == 0 && (flags & FLAG_FOUR) == 0 && Actor.focusTarget == null && forced == 0 && !cameraLocked) {
		    viewStepX = 0;
		} else {
		    viewStepX = scrollStep(viewTargetX - viewX, scrollSpeed);
		}
		viewX += viewStepX;
		// Incremental updates keep Y at 5; only the snap path uses viewTargetY.
		viewY = 5;
	    }
	}
	if (Actor.lockView && Actor.centerView) {
	    viewX = followedActor.posX - 120;
	    viewY = followedActor.posY - 165;
	}
	// Map edges first, then the optional extra limits, which win whenever they are above zero.
	if (viewX < 0) {
	    viewX = 0;
	} else if (viewX > mapWidth - 240) {
	    viewX = mapWidth - 240;
	}
	if (viewY < 0) {
	    viewY = 0;
	} else if (viewY > mapHeight - 330) {
	    viewY = mapHeight - 330;
	}
	if (viewMinX > 0 && viewX < viewMinX) {
	    viewX = viewMinX;
	} else if (viewMaxX > 0 && viewX > viewMaxX - 240) {
	    viewX = viewMaxX - 240;
	}
	if (viewMinY > 0 && viewY < viewMinY) {
	    viewY = viewMinY;
	} else if (viewMaxY > 0 && viewY > viewMaxY - 330) {
	    viewY = viewMaxY - 330;
	}
	// Screen shake: alternates direction on each frame while the amount runs down.
	if (shakeFrames > 0) {
	    // Amount 4 gives offsets +4, -3, +2, -1 over four frames.
	    int offset = shakeFrames;
	    if ((shakeFrames & 1) != 0) {
		offset = -offset;
	    }
	    if (shakeVertical) {
		viewY += offset;
	    } else {
		viewX += offset;
	    }
	    shakeFrames--;
	}
	viewRect[0] = viewX;
	viewRect[1] = viewY;
	viewRect[2] = viewX + 240;
	viewRect[3] = viewY + 330;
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
	cameraZone = zone;
	if (cameraZone.dashStep == 1) {
	    int left = cameraZone.bounds[0] / 20;
	    int top = cameraZone.bounds[1] / 20;
	    int right = cameraZone.bounds[2] / 20;
	    int bottom = cameraZone.bounds[3] / 20;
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
	if (cameraZone.dashStep == 1) {
	    restoreTiles();
	}
	cameraZone = null;
    }

    // Saves the old tile and its index on the undo stack before overwriting it.
    static final void overrideTile(int column, int row, int value) {
	int index;
	if ((index = column + row * mapCols) >= tileGrid.length) {
	    return;
	}
	tileUndoStack[++tileUndoTop] = tileGrid[index];
	tileUndoStack[++tileUndoTop] = index;
	tileGrid[index] = (byte) value;
    }

    // Undoes every tile override in reverse order.
    static final void restoreTiles() {
	// Pops index then old value, the reverse of push order, and stops once tileUndoTop returns to
	// -1.
	while (tileUndoTop > 0) {
	    int index = tileUndoStack[tileUndoTop--];
	    tileGrid[index] = (byte) tileUndoStack[tileUndoTop--];
	}
    }

    /**
     * The sign selects shakeVertical and the magnitude becomes the frame count.
     */
    static final void shake(int amount) {
	if (amount > 0) {
	    shakeFrames = amount;
	    shakeVertical = true;
	    return;
	}
	shakeFrames = -amount;
	shakeVertical = false;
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
	// glyphWidth serves as a per-character width and lineHeight as a line height; glyphWidth 10 and a
	// 50-character text give 50/23+2 = 4 lines, so with lineHeight 20 the text starts at y 120.
	int lines = (text = getString(0, textId)).length() / (230 / glyphWidth) + 2;
	int top = 160 - lineHeight * (lines >> 1);
	drawWrappedColored(graphics, 0xffffff, text, 120, top, 17, 230, 30);
	graphics.setColor(0);
	// Blacks out both corners before the soft-key labels are drawn over the text.
	graphics.fillRect(0, 292, 55, 28);
	graphics.fillRect(185, 292, 55, 28);
	drawFooter(getString(0, 23), getString(0, 22));
    }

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
            if (logoImage == null) {
                logoImage = Image.createImage("/logo.png");
            }
            if (logoImage1 == null) {
                logoImage1 = Image.createImage("/logo1.png");
            }
            if (logoImage2 == null) {
                logoImage2 = Image.createImage("/logo2.png");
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
                sprites[4].releaseModuleData();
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
        // The logo swaps at frame 25 and again at 50. For example, frame 30 draws logoImage1
        // centred at (120, 160), since anchor 3 is HCENTER|VCENTER.
        if (frameCounter < 25) {
            graphics.drawImage(logoImage, 120, 160, 3);
        } else if (frameCounter < 50) {
            graphics.drawImage(logoImage1, 120, 160, 3);
        } else {
            graphics.drawImage(logoImage2, 120, 160, 3);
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
            logoImage = null;
            logoImage1 = null;
            logoImage2 = null;
            setState(23);
        }
        System.gc();
    }

    /**
     * Reads shine.png into an int array, records its size in shineWidth and shineHeight, and drops
     * the Image so that only the pixel array stays in memory.
     */
    static final void loadShine() {
        try {
            shineImage = Image.createImage("/shine.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        shineWidth = shineImage.getWidth();
        shineHeight = shineImage.getHeight();
        shinePixels = new int[shineWidth * shineHeight];
        shineImage.getRGB(shinePixels, 0, shineWidth, 0, 0, shineWidth, shineHeight);
        shineImage = null;
        // Turn the image's brightness into alpha over a fixed tint.
        for (int i = 0; i < shineWidth; i++) {
            for (int j = 0; j < shineHeight; j++) {
                // Shifting left by 24 keeps only the lowest colour byte, which becomes the alpha.
                // For example, 0xFF808080 becomes 0x80FBFFBE, a half-transparent fixed tint.
                shinePixels[j * shineWidth + i] = (shinePixels[j * shineWidth + i] & 0xffffff) << 24 | 0xfbffbe;
            }
        }
    }

    static final void drawShine() {
        // drawRGB is called with processAlpha set to true, so the alpha built in loadShine blends
        // the strip over the frame at y 60.
        graphics.drawRGB(shinePixels, 0, shineWidth, 0, 60, shineWidth, shineHeight, true);
    }

    /**
     * Creates the 240x320 offscreen image and its Graphics only once; later calls keep the
     * existing objects.
     */
    private static void createBuffers() {
        try {
            openResource("/1");
            if (offscreenImage == null) {
                offscreenImage = Image.createImage(240, 320);
            }
            if (offscreenGraphics == null) {
                offscreenGraphics = offscreenImage.getGraphics();
            }
            System.gc();
            closeStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads sprite slots 2, 5 and 3 once each, but reloads loadingBarSprite on every call because it
     * has no null check. drawSplashFrame only calls this method while slot 2 is still empty.
     */
    private static void loadCoreSprites() {
        try {
            openResource("/1");
            if (sprites[2] == null) {
                sprites[2] = loadSprite(2);
                sprites[2].configure(0, 0, -1, -1);
                sprites[2].releaseModuleData();
            }
            if (sprites[5] == null) {
                sprites[5] = loadSprite(5);
                sprites[5].configure(0, 0, -1, -1);
                sprites[5].releaseModuleData();
                // The cursor offsets come from anchor indices 0 and 1 of sprite slot 5, so they
                // are only set on the call that loads that sprite.
                introRow0Frames = sprites[5].frameCount(0);
                introRow1Frames = sprites[5].frameCount(1);
            }
            loadingBarSprite = loadSprite(1);
            loadingBarSprite.configure(0, 0, -1, -1);
            loadingBarSprite.releaseModuleData();
            if (sprites[3] == null) {
                sprites[3] = loadSprite(3);
                sprites[3].configure(0, 0, -1, -1);
                sprites[3].releaseModuleData();
            }
            closeStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first splash frame pays for the offscreen buffer and the core sprites, because both are
     * created only while offscreenImage or sprites[2] is null. After that, each frame draws sprite 4 at
     * frame splashFrame, centred on the screen.
     */
    private static void drawSplashFrame() {
        graphics.setClip(0, 0, 240, 320);
        if (offscreenImage == null) {
            createBuffers();
        }
        if (sprites[2] == null) {
            loadCoreSprites();
        }
        fillScreen(0);
        sprites[4].drawFrame(graphics, splashFrame, 120, 160, 0, 0, 0);
        if (splashFrame < 27) {
            // Offsets 17 through 22 stack one to six copies of the same fade rectangle, so the
            // screen darkens step by step. For example, offset 19 draws it three times.
            if (splashFrame == 17) {
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
            } else if (splashFrame == 18) {
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
            } else if (splashFrame == 19) {
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
            } else if (splashFrame == 20) {
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
            } else if (splashFrame == 21) {
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
            } else if (splashFrame == 22) {
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
                fillColorBlock(graphics, 1677721600, 0, 0, 240, 320);
            } else if (splashFrame >= 22 && splashFrame <= 22) {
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
                splashFrame++;
            }
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(120 + fadeTarget, 0, 1 + fadeCount, fadeLevel);
            // Reaching frame 27 sets splashDone, which makes the check below leave the splash
            // screen on this same frame.
            splashDone = true;
            introFlashActive = true;
        }
        // The prompt blinks: it is drawn only when frameCounter % 10 is 6, 7, 8 or 9, which is
        // four frames out of every ten.
        if (frameCounter % 10 > 5) {
            graphics.setFont(Font.getFont(0, 0, 8));
            drawOutlinedString(graphics, getString(0, 17), 120, 240, 17, 0, 16777215);
        }
        if (isJustPressed(65568) || splashDone) {
            introFlashActive = true;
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
     * inverted RGB value, shifted left by 24, becomes the alpha of 24 black pixels in maskPixels.
     */
    private static void buildMask() {
        try {
            maskImage = Image.createImage("/mask.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        int[] colors = new int[7680];
        maskImage.getRGB(colors, 0, 24, 0, 0, 24, 320);
        int[] rowPixels = new int[320];
        for (int i = 0; i < 320; i++) {
            rowPixels[i] = colors[i * 24];
        }
        maskImage = null;
        for (int i = 0; i < 320; i++) {
            // A white row pixel gives alpha 0 (transparent) and a black one gives 0xFF000000
            // (opaque). Grey 0x808080 gives 0x7F7F7F << 24 = 0x7F000000.
            int rowAlpha = (16777215 - (rowPixels[i] & 16777215)) << 24;
            for (int j = 0; j < 24; j++) {
                maskPixels[(i * 24) + j] = rowAlpha | 0;
            }
        }
    }

    /**
     * Asks whether to play with sound. Both answers go to state 18, but only the second turns
     * sound on and starts track 0.
     */
    private static void drawSoundChoice() {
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
     * noSavedGame, runs resetSession, sets state 20 and only then calls playStageMusic.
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
            noSavedGame = false;
            resetSession();
            System.gc();
            setState(20);
            playStageMusic();
        }
    }

    /**
     * Clears the per-level tallies on every frame it runs, then either sends stages 15 and 16 to a
     * text screen or shows the panel and waits for the key that restarts the level.
     */
    private static void drawRetryPrompt() {
        scenery28Count = 0;
        scenery35Count = 0;
        scenery30Count = 0;
        fishCount = 0;
        scenery37Count = 0;
        // 0x18000 has bits 15 and 16 set. For stage 15, 1L << 15 = 0x8000, and 0x8000 & 0x18000 is
        // nonzero, so the text path runs. A long shift uses only the low six bits of stage.
        if ((1L << stage & 0x18000L) != 0L) {
            // stageTextRanges stores four ints per stage, and entries 2 and 3 of this stage are passed
            // to showText. A true result leads to state 21, and a false one to state 15.
            if (showText(3, 1, stageTextRanges[stage * 4 + 2], stageTextRanges[stage * 4 + 3])) {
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
    private static void drawHelpPages() {
        if (previousState == 14) {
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
            setState(previousState);
            menuCursor = 0;
        }
    }

    /**
     * Draws the roster panel with frame 45 of the cursor sprite. Each time advanceCombo returns
     * true, Actor.armed is flipped.
     */
    private static void drawPauseMenu() {
        graphics.setColor(0);
        graphics.fillRect(49, 66, 141, 191);
        cursor.sprite.drawFrame(graphics, 45, 120, 160, 0, 0, 0);
        if (advanceCombo()) {
            Actor.armed = !Actor.armed;
        }
        drawChoiceMenu(1, 120, 115);
        if (inputArmed) {
            drawMessageScreen(21);
        }
        // Any key resets frameCounter, which restarts any timing that counts from it.
        if (anyJustPressed()) {
            frameCounter = 0;
        }
        // Menu navigation is skipped while inputArmed is set, and the menu's row count comes from
        // actionTable[1]. handleMenuSelect always runs.
        if (!inputArmed) {
            handleMenuInput(actionTable[1].length);
        }
        handleMenuSelect(1);
    }

    /**
     * Dims the screen and draws focusActor in the centre, with two neighbouring animations at x 75
     * and x 165 and blinking arrows at x 40 and x 200.
     */
    private static void drawPlayMenu() {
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
            playStageMusic();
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
                // current Actor.attackType, and gearTextScrollY is -1.
                case 2:
                    setState(33);
                    menuCursor = 0;
                    menuMode = 0;
                    menuColumn = 0;
                    menuRow = Actor.attackType;
                    gearTextScrollY = -1;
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
     * Applies one level-up. heroHpMax and heroHp are capped at 9999, heroDefense and
     * clipWidth at 999, and statPoints at 255, while each weaponAttack entry rises by 5 without any cap.
     */
    public static final void advanceLevel() {
        heroLevel++;
        heroHpMax += 10;
        // For example, heroHpMax of 9995 plus 10 gives 10005, which is clamped to 9999.
        if (heroHpMax > 9999) {
            heroHpMax = 9999;
        }
        heroHp = heroHpMax;
        for (int i = 0; i < 5; i++) {
            weaponAttack[i] += 5;
        }
        heroDefense++;
        if (heroDefense > 999) {
            heroDefense = 999;
        }
        // The reserve grows faster from stage 20 on: stage 19 adds 1 and stage 20 adds 2.
        clipWidth += stage < 20 ? 1 : 2;
        if (clipWidth > 999) {
            clipWidth = 999;
        }
        heroXp = 0;
        // heroLevel must stay below the length of xpTable, or this index fails.
        heroXpNext = xpTable[heroLevel];
        statPoints++;
        if (statPoints > 255) {
            statPoints = 255;
        }
        // Only the step to level 2 queues a message: type 9 with string 187, shown for 50.
        if (heroLevel == 2) {
            hintId = 9;
            pendingText = getString(0, 187);
            bubbleTimer = 50;
        }
    }

    /**
     * Puts every progression value back to the start of a new run. It assumes each array already
     * exists with at least the length its loop uses, and it ends with saveGame and
     * saveOrLoad(true).
     */
    public static final void resetSession() {
        System.out.println("INIT AssState");
        heroLevel = 1;
        heroHpMax = 1000;
        heroHp = heroHpMax;
        heroDefense = 25;
        attackStat = 100;
        gems = attackStat;
        statPoints = 2;
        bufferReady = false;
        isPressed = false;
        isBusy = false;
        isFiring = false;
        isJumping = false;
        extraFlag = false;
        specialFlag = false;
        godMode = false;
        isSearching = false;
        // Every case writes the same value, so all five weaponAttack entries start at 150.
        for (int i = 0; i < 5; i++) {
            switch (i) {
                case 0:
                    weaponAttack[i] = 150;
                    break;
                case 1:
                    weaponAttack[i] = 150;
                    break;
                case 2:
                    weaponAttack[i] = 150;
                    break;
                case 3:
                    weaponAttack[i] = 150;
                    break;
                case 4:
                    weaponAttack[i] = 150;
                    break;
                case 5:
                    weaponAttack[i] = 150;
                    break;
                default:
                    break;
            }
        }
        clipWidth = 12;
        heroXp = 0;
        heroXpNext = xpTable[heroLevel];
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
                levelTableC[i][0] = 1;
            } else {
                levelTableC[i][0] = 0;
            }
        }
        for (int i = 0; i < 12; i++) {
            bonusCharges[i] = 2;
        }
        for (int i = 0; i < 15; i++) {
            specialCharges[i] = 2;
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
        for (int i = 0; i < challengeSlotCount; i++) {
            challengeDone[i] = 0;
        }
        quickSlotKey1 = -1;
        quickSlotKey3 = -1;
        chapterIndex = 0;
        endingSeen = false;
        phase = 0;
        Actor.menuDepth = 0;
        lastMapEntry = 0;
        // Clears all 24 line-start and line-end entries and the four column sizes.
        for (int i = 0; i < 24; i++) {
            equipmentBought[i] = 0;
        }
        for (int i = 0; i < 24; i++) {
            ownedEquipment[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            columnSizes[i] = 0;
        }
        equippedGear0 = 0;
        equippedGear1 = 0;
        equippedGear2 = 0;
        gems = 100;
        attackStat = 100;
        // The new session is finished by saveGame and then saveOrLoad(true), the same pair that
        // runs when leaving character select.
        saveGame();
        saveOrLoad(true);
    }

	public static final void loadState() {
		System.out.println("LOAD AssState");
		// Fields lie back to back: a short at 2 ends before the byte at 4, and the five shorts
		// from 5 fill 5 to 14, so a changed width moves every later offset.
		heroLevel = readByte(saveBuffer, 1);   
		heroHpMax = readShort(saveBuffer,2);  
		// Health restarts from the saved heroHpMax, since heroHp itself is never written
		// by saveGame.
		heroHp = heroHpMax;
		// Masked to 0..255 so a high byte is not taken as negative.
		heroDefense = readByte(saveBuffer,4) & 0xFF;
		for (int i=0;i<10;i+=2) {
	   		weaponAttack[i/2]= readShort(saveBuffer, 5+i);          	   
	   	}
	   	clipWidth = readByte(saveBuffer, 15) & 0xFF;
	   	heroXp = readShort(saveBuffer,16);
	   	// heroXpNext is not stored; it is derived from the loaded heroLevel, so it must follow that
	   	// read.
	   	heroXpNext = xpTable[heroLevel];   
	   	statPoints = readByte(saveBuffer,18) & 0xFF; 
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
	              skillCounts[i][j] = Updatable.baseSkillCounts[i][j];
	          }
	    }
	   	for (int i=0;i<12;i++) {
	   		bonusCharges[i]= readByte(saveBuffer, 36+i);
	   	}

	   	for (int i=0;i<15;i++) {  
	   		   		specialCharges[i]= readByte(saveBuffer, 113+i);
	   	}
		   	
	   	for (int i=0;i<18;i++) {  
	   		// Only column 0 is restored; column 3 must already hold the category (0, 1 or 2) that
	   		// picks which skillCounts count to raise. Example: a row with column 0 equal to 1 and
	   		// column 3 equal to 2 raises skillCounts[0][2] by one.
	   		levelTableA[i][0]= readByte(saveBuffer, 48+i);
	   		if (levelTableA[i][0] == 1)		  	
	   		{
	   			if (levelTableA[i][3] == 0)
	   			{
	   				skillCounts[0][0]++;				
	   			}				
	   			else if (levelTableA[i][3] == 1)
	   			{
	   				skillCounts[0][1]++;
	   			}				
	   			else if (levelTableA[i][3] == 2)
	   			{
	   				skillCounts[0][2]++;
	   			}				
	   		}   				   	
	   	}
	   	for (int i=0;i<18;i++) {  
	   		// Same counting as above for the second table, into skillCounts row 1.
	   		levelTableB[i][0]= readByte(saveBuffer, 66+i);  
	   		if (levelTableB[i][0] == 1) 
	   		{	
				if (levelTableB[i][3] == 0)
				{
					skillCounts[1][0]++;				
				}				
				else if (levelTableB[i][3] == 1)
				{
					skillCounts[1][1]++;
				}				
				else if (levelTableB[i][3] == 2)
				{
					skillCounts[1][2]++;
				}				
	   		}			   	
	   	}
	   	for (int i=0;i<18;i++) {  
	   		// Same counting for the third table, into skillCounts row 2.
	   		levelTableC[i][0]= readByte(saveBuffer, 84+i); 
	   		if (levelTableC[i][0] == 1)		
	   		{
	   			if (levelTableC[i][3] == 0)
	   			{
	   				skillCounts[2][0]++;				
	   			}				
	   			else if (levelTableC[i][3] == 1)
	   			{
	   				skillCounts[2][1]++;
	   			}				
	   			else if (levelTableC[i][3] == 2)
	   			{
	   				skillCounts[2][2]++;
	   			}				
	   		}			   	
	   	}
		for (int i=0;i<2;i++) {  
		   	// Only two rows here, counted into skillCounts row 3.
		   	levelTableD[i][0]= readByte(saveBuffer, 102+i); 
		   	if (levelTableD[i][0] == 1)		
		   	{
				if (levelTableD[i][3] == 0)
				{
					skillCounts[3][0]++;				
				}				
				else if (levelTableD[i][3] == 1)
				{
					skillCounts[3][1]++;
				 }				
				else if (levelTableD[i][3] == 2)
				{
					skillCounts[3][2]++;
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
		// Reads as many bytes as challengeSlotCount holds now, matching the count saveGame wrote.
		for (int i=0;i<challengeSlotCount;i++) {    
			challengeDone[i]= readByte(saveBuffer, 150+i);      
	   	}
		quickSlotKey1 =readByte(saveBuffer, saveAtQuickSlotKey1);
		quickSlotKey3=  readByte(saveBuffer, saveAtQuickSlotKey3);
		endingSeen=  (readByte(saveBuffer, saveAtEndingSeen) == 1);
		gems = attackStat = 100;
		phase= readByte(saveBuffer, saveAtPhase);
		lastMapEntry= readByte(saveBuffer, saveAtLastMapEntry);
		
		for (int i=0;i<24;i++) {    
			equipmentBought[i]= readByte(saveBuffer, saveAtEquipmentBought+i);   
	   	}
		for (int i=0;i<24;i++) {    
			ownedEquipment[i]= readByte(saveBuffer, saveAtOwnedEquipment+i);  
	   	}
		for (int i=0;i<4;i++) {    
			columnSizes[i]= readByte(saveBuffer, saveAtColumnSizes+i);  
	   	}
		equippedGear0= readByte(saveBuffer, saveAtEquippedGear0);  
		equippedGear1= readByte(saveBuffer, saveAtEquippedGear1);  
		equippedGear2= readByte(saveBuffer, saveAtEquippedGear2);
		// The single stored byte sets both gems and attackStat, because saveGame writes only
		// attackStat.
		gems = attackStat = readByte(saveBuffer, saveAtAttackStat); 
		Actor.menuDepth= readByte(saveBuffer, saveAtMenuDepth); 
		// Stored inverted: saveGame writes 0 when true, so a 0 here reads back as true.
		noSavedGame=  (readByte(saveBuffer, saveAtNoSavedGame) == 0);
		
		System.out.println("Load s_missionNum "+phase);
	}

	// Completes the current step once all of its required inputs have been seen.
	private static void updateStepGoal() {
		// Input is ignored entirely while playSuspended is set.
		if (playSuspended) {
			return;
		}
	
		switch (hintId) {
			case 1:
				return;
			case 2:
				// This step needs pressedSwitch first and then all four other flags; stepGoalMet is
				// raised on the call after the last flag is set.
				if (pressedUp && pressedLeft && pressedRight && pressedDown && pressedSwitch) {
					stepGoalMet = true;
				}
				// Once pressedSwitch is set, the prompt for each flag not yet set is redrawn every call,
				// so it animates until pressed.
				if (!pressedUp && pressedSwitch) {
					showUpKeyHint();
				}
				if (!pressedLeft && pressedSwitch) {
					showLeftKeyHint();
				}
				if (!pressedRight && pressedSwitch) {
					showRightKeyHint();
				}
				if (!pressedDown && pressedSwitch) {
					showDownKeyHint();
				}
				// Each key mask sets one flag; presses only count once pressedSwitch is set.
				if (isJustPressed(1024)) {
					pressedSwitch = true;
				}   
				if (pressedSwitch) {
					if (isJustPressed(4112)) {
						pressedLeft = true;
					}
					if (isJustPressed(8256)) {
						pressedRight = true;
					}   
					if (isJustPressed(16388)) {
						pressedUp = true;
					}   
					if (isJustPressed(33024)) {
						pressedDown = true;
						return;
					}
				}
				break;
			case 0:
				// Same as step 2 without the pressedSwitch gate: the four prompts show from the start.
				if (pressedUp && pressedLeft && pressedRight && pressedDown) {
					stepGoalMet = true;
				}
				if (!pressedUp) {
					showUpKeyHint();
				}
				if (!pressedLeft) {
					showLeftKeyHint();
				}
				if (!pressedRight) {
					showRightKeyHint();
				}
				if (!pressedDown) {
					showDownKeyHint();
				}
				if (isJustPressed(4112)) {
					pressedLeft = true;
				}
				if (isJustPressed(8256)) {
					pressedRight = true;
				}   
				if (isJustPressed(16388)) {
					pressedUp = true;
				}   
				if (isJustPressed(33024)) {
					pressedDown = true;
					return;
				}
				break;
			case 3:
				// Completes once the first cell has been unlocked in drawItemPicker.
				if (cellUnlocked[0]) {
					stepGoalMet = true;
					return;
				}
				break;
			case 4:
				// Completes once the purchase menu has stored an index in quickSlotKey1 or quickSlotKey3;
				// it waits only while both are negative.
				if (quickSlotKey1 < 0 && quickSlotKey3 < 0) {
					break;
				}
				stepGoalMet = true;
				return;
			default:
				if (bubbleTimer > 0) {
					if (bubbleTimer == 50) {
						// The effect id is 6 + hintId, so hintId 5 spawns effect 11, drawn 30
						// pixels above activeHead.
						if (hintId <= 7) {
							activeHead.spawnChild(6+hintId, activeHead.posX, activeHead.posY - 30);
						}
					}
					bubbleTimer--;
				}
				break;
				
		}
	}

	/**
	 * Each prompt helper places its own actor 30 pixels above activeHead, applies the camera
	 * offset and advances one frame of a fixed animation (22 to 25).
	 */
	private static void showDownKeyHint() {
		downKeyHint.setAnimation(24);
		downKeyHint.posX = activeHead.posX;
		downKeyHint.posY = activeHead.posY - 30;
		downKeyHint.draw(viewX, viewY);
		downKeyHint.advanceFrame();
	}

	private static void showRightKeyHint() {
		rightKeyHint.setAnimation(23);
		rightKeyHint.posX = activeHead.posX;
		rightKeyHint.posY = activeHead.posY - 30;
		rightKeyHint.draw(viewX, viewY);
		rightKeyHint.advanceFrame();
	}

	private static void showLeftKeyHint() {
		leftKeyHint.setAnimation(25);
		leftKeyHint.posX = activeHead.posX;
		leftKeyHint.posY = activeHead.posY - 30;
		leftKeyHint.draw(viewX, viewY);
		leftKeyHint.advanceFrame();
	}

	private static void showUpKeyHint() {
		upKeyHint.setAnimation(22);
		upKeyHint.posX = activeHead.posX;
		upKeyHint.posY = activeHead.posY - 30;
		upKeyHint.draw(viewX, viewY);
		upKeyHint.advanceFrame();
		
	}

	public static final void saveGame() {
		System.out.println("Saving Game Data");
		for(int i=0;i<10;i+=2)
		{ 
			// In the first slot, a non-zero Actor.firstHitBonus is saved in place of weaponAttack[0].
			if (i == 0)
			{
				if (Actor.firstHitBonus != 0)
				{
					writeShort(saveBuffer, 5+i, (short)Actor.firstHitBonus);	
				}
				else
				{
					writeShort(saveBuffer, 5+i, (short)weaponAttack[i/2]);	
				}			
			}
			else
			{
				writeShort(saveBuffer,5+i, (short)weaponAttack[i/2]);	
			}
		}
		// Derived fields (heroHp, heroXpNext, itemLevels, bestScores, skillCounts) are not
		// written; loadState rebuilds them.
		writeByte(saveBuffer, 1, heroLevel); 
		writeShort(saveBuffer, 2, (short)heroHpMax); 
		writeByte(saveBuffer, 4, heroDefense);
		writeByte(saveBuffer, 15, clipWidth);
		writeShort(saveBuffer, 16, (short)heroXp);
		writeByte(saveBuffer, 18, statPoints);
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
			writeByte(saveBuffer, 113+i, specialCharges[i]);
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
			writeByte(saveBuffer, 84+i, levelTableC[i][0]); 		   	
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
		for (int i=0;i<challengeSlotCount;i++) {    
			writeByte(saveBuffer,150+i, challengeDone[i]);    	   	
		}
		writeByte(saveBuffer, saveAtQuickSlotKey1,quickSlotKey1);
		writeByte(saveBuffer, saveAtQuickSlotKey3,quickSlotKey3);
		writeByte(saveBuffer, saveAtEndingSeen,endingSeen ? 1 : 0);
		writeByte(saveBuffer, saveAtPhase,phase);
		writeByte(saveBuffer, saveAtLastMapEntry,lastMapEntry);
		for (int i=0;i<24;i++) {    
			writeByte(saveBuffer,saveAtEquipmentBought+i, equipmentBought[i]);    	   	
		}
		for (int i=0;i<24;i++) {    
			writeByte(saveBuffer,saveAtOwnedEquipment+i,ownedEquipment[i]);    	   	
		}
		for (int i=0;i<4;i++) {    
			writeByte(saveBuffer,saveAtColumnSizes+i,columnSizes[i]);    	   	
		}
		writeByte(saveBuffer, saveAtEquippedGear0,equippedGear0);
		writeByte(saveBuffer, saveAtEquippedGear1,equippedGear1);
		writeByte(saveBuffer, saveAtEquippedGear2,equippedGear2);
		writeByte(saveBuffer, saveAtAttackStat,attackStat);
		writeByte(saveBuffer, saveAtMenuDepth,Actor.menuDepth);
		// Written inverted to match the read in loadState.
		writeByte(saveBuffer, saveAtNoSavedGame,noSavedGame ? 0 : 1);
		
		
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
				x -= labelWidth;
			} else if ((anchor & 1) != 0) {
				x -= labelWidth >> 1;
			}
			if ((anchor & 0x20) != 0) {
				y -= labelHeight;
			} else if ((anchor & 2) != 0) {
				y -= labelHeight >> 1;
			}
		}
		drawX = x;
		drawY = y;
		for (int i=0; i<text.length(); i++) {
			char ch;
			// Maps a character to a glyph of sprite 11: '0' becomes glyph 15 and '9' glyph 24.
			glyph = (ch = text.charAt(i)) - 48 + 15;
			// Looks up the glyph's advance width through its entry in frameModuleStart, scaled by 4
			// because the shift binds after the addition.
			int widthIndex = sprites[11].frameModules[sprites[11].frameModuleStart[glyph] + 0 << 2] & 255;
			// Strings of one or two characters are shifted right.
			if (text.length() == 2) {
				sprites[11].drawFrame(Game.graphics, glyph, drawX + 9, drawY, 0, 0, 0);
			} else if (text.length() == 1) {
				sprites[11].drawFrame(Game.graphics, glyph, drawX + 18, drawY, 0, 0, 0);
			} else {
				sprites[11].drawFrame(Game.graphics, glyph, drawX, drawY, 0, 0, 0);
			}
			drawX += (sprites[11].moduleWidthBytes[widthIndex] & 255) + 0;
		}
	}

	private static void measureText(String text) {
		int glyph = 0;
		int widthIndex = 0;
		// Width is summed over all glyphs with the same lookup drawLabel uses; the height is a
		// fixed 12.
		labelWidth = 0;
		labelHeight = 12;
		int width = 0;
		for (int i=0; i<text.length(); i++) {
			char ch;
			glyph = (ch = text.charAt(i)) - 48 + 15;
			widthIndex = sprites[11].frameModules[sprites[11].frameModuleStart[glyph] + 0 << 2] & 255;
			width += (sprites[11].moduleWidthBytes[widthIndex] & 255) + 0;
		}
		if (width > labelWidth) {
			labelWidth = width;
		}
	}

	private static void drawBackFooter() {
		// Resets the clip to the full 240 by 320 screen before drawing the footer.
		graphics.setClip(0, 0, 240, 320);
	   	drawFooter(getString(0, 27), "");
	}

	private static void drawBonusList() {
		graphics.setColor(0x333333);
		graphics.fillRect(32, 60, 180, 225);
		cursor.sprite.drawFrame(graphics, 1, 120, 160, 0, 0, 0);      
		drawBackFooter();
		// Draws a window of four rows out of the twelve entries, rows 28 pixels apart. Example:
		// listTop 2 and listSelection 4 put the cursor on row 2 at y 119 + 56 = 175.
		for (int row = 0; row < 4; row++) {
			int entry = row + listTop;
			int color = 16777215;
			if (listSelection == entry)
			{
				cursor.setAnimation(0);
				cursor.posX = 108;
				cursor.posY = 119 + 28 * row;
				cursor.draw(0, 0);
				cursor.advanceFrame();
			}
			sprites[17].drawFrame(graphics, entry + 27, 61-(row), 109 + 29 * row, 0x24, 0, 0);
			drawSmallTextColored(graphics,color, "" + bonusCharges[entry], 184, 120 + 28 * row, 40);
			drawSmallTextColored(graphics,color, getString(0,414+entry), 76, 120 + 28 * row, 36);
		}
		
		// The description shown follows the selected entry.
		drawWrappedColored(graphics, 0xffff, getString(0, 91+listSelection), 120, 220, 17, 230, 4);
		// Scroll arrows: only down on the first entry, only up on the last.
		if (listSelection == 0) {
			cursor.sprite.drawFrame(graphics, 51, 200, 195, 0, 0, 0);
		} else if (listSelection == 11) {
			cursor.sprite.drawFrame(graphics, 50, 200, 105, 0, 0, 0);
		} else {
			cursor.sprite.drawFrame(graphics, 50, 200, 105, 0, 0, 0);
			cursor.sprite.drawFrame(graphics, 51, 200, 195, 0, 0, 0);
		}
		// The two banners each stay for 10 frames, counted by slotBannerTimer and useBannerTimer, then clear
		// themselves.
		if (slotBannerShown) {
			graphics.setColor(0);
			graphics.fillRect(49, 114, 142 , 92);
			drawSmallTextColored(graphics,0xffffff, getString(0,59), 120, 160, 3);
			cursor.sprite.drawFrame(graphics, 46, 120, 160, 0, 0, 0);
			slotBannerTimer++;
			if (slotBannerTimer >= 10) {
				slotBannerShown = false;
				slotBannerTimer = 0;
			}
		}
		if (useBannerShown) {
			graphics.setColor(0);
			graphics.fillRect(49, 114, 142 , 92);
			drawSmallTextColored(graphics,0xffffff, getString(0,60), 120, 160, 3);
			cursor.sprite.drawFrame(graphics, 46, 120, 160, 0, 0, 0);
			useBannerTimer++;
			if (useBannerTimer >= 10) {
				useBannerShown = false;
				useBannerTimer = 0;
			}
		}
		
		// While the action submenu is open, keys act on it and the list below does not scroll.
		if (bonusSubmenu != null) {
			for (int i = 0; i < 4; i++) {
				int entry = listTop + i;
				if (listSelection == entry) {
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
				// Action 73 spends the selected bonus if a charge is left and shows the useBannerShown
				// banner.
				if (actionTable[5][menuCursor] == 73) {
					menuCursor = 1;
					if (bonusCharges[listSelection] > 0) {
						applyBonus(listSelection);
						useBannerShown = true;
					}
					bonusSubmenu = null;
				} else if (actionTable[5][menuCursor] == 74) {
					if (bonusCharges[listSelection] > 0) {
						quickSlotKey1 = listSelection;
						slotBannerShown = true;
					}
					bonusSubmenu = null;
					saveGame();
					saveOrLoad(true);
				} else if (actionTable[5][menuCursor] == 75) {
					if (bonusCharges[listSelection] > 0) {
						quickSlotKey3 = listSelection;
						slotBannerShown = true;
					}
					bonusSubmenu = null;
					saveGame();
					saveOrLoad(true);
				}
			} else if (isJustPressed(131072)) {
				bonusSubmenu = null;
			}
			handleMenuInput(3);
		} else {
			// Moving above the window scrolls it up by one entry; listSelection never goes below
			// 0.
			if (isJustPressed(16388)) {
				cursor.forceAnimation(0);
				if (listSelection > 0) {
					listSelection--;
				}
				if (listSelection < listTop) {
					listTop--;
					scrollThumbY -= 11;
					if (scrollThumbY < 125) {
						scrollThumbY = 125;
					}
				}
			} else if (isJustPressed(33024)) {
				cursor.forceAnimation(0);
				if (listSelection < 11) {
					listSelection++;
				}
				// Moving past the fourth visible row scrolls the window down by one; listSelection
				// stops at 11.
				if (listSelection - listTop >= 4) {
					listTop++;
					scrollThumbY += 11;
					if (scrollThumbY > 209) {
						scrollThumbY = 209;
					}
				}
			} else if (isJustPressed(65568)) {
				if (bonusSubmenu == null) {
					// Opening the submenu reuses the existing object if there is one.
					bonusSubmenu = new Actor();
					bonusSubmenu.sprite = sprites[11];
				}
				bonusSubmenu.posX = 183;
				bonusSubmenu.posY = 100;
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
		drawBackFooter();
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

		for (int i=0; i<cellUnlocked.length; i++) {
			if (cellUnlocked[i]) {
				cursor.sprite.drawFrame(graphics, 1, frameCounter % 4, cellPositions[i][0], cellPositions[i][1], 0, 0, 0);
			}
		}

		// Maps menuCursor to a cell in reverse: 0 gives cell 0, 1 gives cell 4 and 4 gives cell 1.
		// Only menuCursor values 0 to 5 give a valid cell.
		int cell = 5 - menuCursor;
		cell %= 5;
		cursor.setAnimation(3);
		cursor.posX = cellPositions[cell][0];
		cursor.posY = cellPositions[cell][1];
		cursor.draw(0,0);
		cursor.advanceFrame();

		if (isJustPressed(65568)) {
			// Unlocking needs a remaining unlock and, except for cell 0, the cell before it
			// already unlocked.
			if (cellUnlocksLeft > 0 && (cell == 0 || cellUnlocked[cell - 1])) {
				cellUnlocksLeft--;
				cellUnlocked[cell] = true;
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

    /**
     * Every frame this snapshots the current selections, draws them and a three-slot carousel, and
     * picks the entry whose texts scroll. Input is handled only after that, so a commit can use
     * the snapshots as the old values.
     */
    private static void drawUpgradeScreen() {
        drawBackFooter();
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
        // getCost index add those offsets back; e.g. equippedGear1 3 draws frame 13.
        int secondFrame = equippedGear1 + 10;
        int thirdFrame = equippedGear2 + 19;
        int bestScoreCopy = gearBonus;
        sprites[17].drawFrame(graphics, equippedGear0, 51, 105, 0, 0, 0);
        sprites[17].drawFrame(graphics, secondFrame, 105, 105, 0, 0, 0);
        sprites[17].drawFrame(graphics, thirdFrame, 158, 105, 0, 0, 0);
        // Snapshots for the commit code further down; they must be taken before input changes the
        // selections.
        oldGearFrame0 = equippedGear0;
        oldGearFrame1 = secondFrame;
        oldGearFrame2 = thirdFrame;
        oldGearBonus = bestScoreCopy;
        int prevIndex;
        // Previous row, wrapping below 0 to the last row, columnSizes[menuColumn + 1]; e.g. with 4
        // entries, row 0's previous row is row 4.
        if ((prevIndex = menuRow - 1) < 0) {
            prevIndex = columnSizes[menuColumn + 1];
        }
        // Row 0 maps to equipmentGroupStarts[menuColumn], and a row r maps to ownedEquipment at the column
        // offset plus r - 1. For columns 1 and 2 the offset is columnSizes[menuColumn - 1] +
        // columnSizes[menuColumn]; for column 0 it is columnSizes[0]. E.g. column 1, row 2 reads
        // ownedEquipment[columnSizes[0] + columnSizes[1] + 1]. The side slots are skipped when the
        // column has no entries.
        if (menuColumn - 1 >= 0) {
            if (columnSizes[menuColumn + 1] != 0) {
                if (prevIndex == 0) {
                    sprites[17].drawFrame(graphics, prevIndex + equipmentGroupStarts[menuColumn], 75, 150, 0, 0, 0);
                } else {
                    sprites[17].drawFrame(graphics, ownedEquipment[columnSizes[menuColumn - 1] + columnSizes[menuColumn] + prevIndex - 1], 75, 150, 0, 0, 0);
                }
            }
        } else if (columnSizes[menuColumn + 1] != 0) {
            if (prevIndex == 0) {
                sprites[17].drawFrame(graphics, prevIndex + equipmentGroupStarts[menuColumn], 75, 150, 0, 0, 0);
            } else {
                sprites[17].drawFrame(graphics, ownedEquipment[columnSizes[menuColumn] + prevIndex - 1], 75, 150, 0, 0, 0);
            }
        }
        // The middle slot at x 118 is always drawn, even for a column that has only its base row.
        int rowCopy = menuRow;
        if (menuColumn - 1 >= 0) {
            if (rowCopy == 0) {
                sprites[17].drawFrame(graphics, rowCopy + equipmentGroupStarts[menuColumn], 118, 150, 0, 0, 0);
            } else {
                sprites[17].drawFrame(graphics, ownedEquipment[columnSizes[menuColumn - 1] + columnSizes[menuColumn] + rowCopy - 1], 118, 150, 0, 0, 0);
            }
        } else if (rowCopy == 0) {
            sprites[17].drawFrame(graphics, rowCopy + equipmentGroupStarts[menuColumn], 118, 150, 0, 0, 0);
        } else {
            sprites[17].drawFrame(graphics, ownedEquipment[columnSizes[menuColumn] + rowCopy - 1], 118, 150, 0, 0, 0);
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
                    sprites[17].drawFrame(graphics, nextIndex + equipmentGroupStarts[menuColumn], 161, 150, 0, 0, 0);
                } else {
                    sprites[17].drawFrame(graphics, ownedEquipment[columnSizes[menuColumn - 1] + columnSizes[menuColumn] + nextIndex - 1], 161, 150, 0, 0, 0);
                }
            }
        } else if (columnSizes[menuColumn + 1] != 0) {
            if (nextIndex == 0) {
                sprites[17].drawFrame(graphics, nextIndex + equipmentGroupStarts[menuColumn], 161, 150, 0, 0, 0);
            } else {
                sprites[17].drawFrame(graphics, ownedEquipment[columnSizes[menuColumn] + nextIndex - 1], 161, 150, 0, 0, 0);
            }
        }
        // After a reset marker the description restarts from the clip's bottom edge at y 246.
        if (gearTextScrollY == -1) {
            gearTextScrollY = 246;
        }
        // The shown entry is the column's current selection in column mode, and otherwise the
        // highlighted row, mapped the same way as in the carousel.
        if (menuMode == 0) {
            if (menuColumn == 0) {
                shownGearFrame = equippedGear0;
            } else if (menuColumn == 1) {
                shownGearFrame = secondFrame;
            } else if (menuColumn == 2) {
                shownGearFrame = thirdFrame;
            }
        } else if (menuColumn - 1 >= 0) {
            if (menuRow == 0) {
                shownGearFrame = menuRow + equipmentGroupStarts[menuColumn];
            } else {
                shownGearFrame = ownedEquipment[columnSizes[menuColumn - 1] + columnSizes[menuColumn] + menuRow - 1];
            }
        } else if (menuRow == 0) {
            shownGearFrame = menuRow + equipmentGroupStarts[menuColumn];
        } else {
            shownGearFrame = ownedEquipment[columnSizes[menuColumn] + menuRow - 1];
        }
        // The heights of the two lower texts fix where the last box starts and when the scroll is
        // over; secondTextHeight places the third box below the second.
        int thirdTextHeight = measureTextHeight(getString(0, 350 + shownGearFrame), 140);
        int secondTextHeight = measureTextHeight(getString(0, 377 + shownGearFrame), 140);
        // Clips to the 140 by 66 description box, so scrolled text is cut at y 180 and y 246; the
        // full-screen clip is restored right after.
        graphics.setClip(50, 180, 140, 66);
        drawWrappedColored(graphics, 16777215, getString(0, 103 + shownGearFrame), 50, gearTextScrollY - 20, 20, 140, 10);
        drawWrappedColored(graphics, 16777215, getString(0, 377 + shownGearFrame), 50, gearTextScrollY, 20, 140, 10);
        drawWrappedColored(graphics, 16777215, getString(0, 350 + shownGearFrame), 50, gearTextScrollY + secondTextHeight, 20, 140, 10);
        graphics.setClip(0, 0, 240, 320);
        // Scroll the description upward and restart it once it has left the box.
        gearTextScrollY--;
        int prevRow = menuRow;
        // E.g. with thirdTextHeight 30 and secondTextHeight 20, the scroll resets once gearTextScrollY drops below 130,
        // when the bottom of the last text passes y 180.
        if (gearTextScrollY + thirdTextHeight + secondTextHeight < 180) {
            gearTextScrollY = -1;
        }
        // In row mode this key only returns to column mode, putting the row at Actor.attackType;
        // in column mode it leaves to state 31.
        if (isJustPressed(131072)) {
            if (menuMode != 0) {
                menuMode = 0;
                menuColumn = 0;
                menuRow = Actor.attackType;
                gearTextScrollY = -1;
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
                // index 1 to 3 adds 120 - 70 = 50 to weaponAttack[0].
                if (menuColumn == 0) {
                    if (prevRow == 0) {
                        equippedGear0 = menuRow;
                    } else {
                        equippedGear0 = ownedEquipment[prevRow - 1];
                    }
                    int oldCost = getCost(oldGearFrame0);
                    weaponAttack[0] += getCost(equippedGear0) - oldCost;
                } else if (menuColumn == 1) {
                    if (prevRow == 0) {
                        equippedGear1 = menuRow;
                    } else {
                        // Subtracting 10 keeps equippedGear1 at its stored offset; the cost lookup adds
                        // the 10 back.
                        equippedGear1 = ownedEquipment[columnSizes[menuColumn] + prevRow - 1] - 10;
                    }
                    int oldCost = getCost(oldGearFrame1);
                    heroDefense += getCost(equippedGear1 + 10) - oldCost;
                } else if (menuColumn == 2) {
                    if (prevRow == 0) {
                        equippedGear2 = menuRow;
                    } else {
                        // Column 2 keeps 19 off its stored value. The getCost call for the new
                        // index runs after the one for the old index, so gearBonus ends at the new
                        // entry's value and clipWidth moves by its change from the snapshot; e.g.
                        // index 20 to 24 adds 110 to attackStat and 40 to clipWidth.
                        equippedGear2 = ownedEquipment[columnSizes[menuColumn - 1] + columnSizes[menuColumn] + prevRow - 1] - 19;
                    }
                    int oldCost = getCost(oldGearFrame2);
                    attackStat += getCost(equippedGear2 + 19) - oldCost;
                    // gems is set equal to attackStat after every column 2 commit.
                    gems = attackStat;
                    clipWidth += gearBonus - oldGearBonus;
                }
                menuMode = 0;
                gearTextScrollY = -1;
                return;
            }
            // In column mode this mask steps to the previous column, wrapping 0 to 2, and resets
            // the row to 0; in row mode it steps to the previous row, wrapping to the last.
            if (isJustPressed(4112)) {
                gearTextScrollY = -1;
                if (menuMode == 0) {
                    menuColumn--;
                    if (menuColumn < 0) {
                        menuColumn = 2;
                    }
                    if (menuColumn == 0 && menuMode != 0) {
                        menuRow = equippedGear0;
                        return;
                    }
                    if (menuColumn == 1 && menuMode != 0) {
                        menuRow = equippedGear1;
                        return;
                    }
                    if (menuColumn == 2 && menuMode != 0) {
                        menuRow = equippedGear2;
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
                gearTextScrollY = -1;
                if (menuMode == 0) {
                    menuColumn++;
                    if (menuColumn > 2) {
                        menuColumn = 0;
                    }
                    if (menuColumn < 0) {
                        menuColumn = 2;
                    }
                    if (menuColumn == 0 && menuMode != 0) {
                        menuRow = equippedGear0;
                        return;
                    }
                    if (menuColumn == 1 && menuMode != 0) {
                        menuRow = equippedGear1;
                        return;
                    }
                    if (menuColumn == 2 && menuMode != 0) {
                        menuRow = equippedGear2;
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
     * Maps a frame index to a price in three bands: 0..9 for column 0, 10..18 for column 1 (equippedGear1
     * + 10) and 19..26 for column 2 (equippedGear2 + 19). Indices in the last band also write
     * gearBonus, and any other index returns 0 and leaves gearBonus alone.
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
            // Side effect: a caller that looks up an old and then a new cost leaves gearBonus at
            // the value of the last index looked up.
            case 19:
                cost = 5;
                gearBonus = 5;
                break;
            case 20:
                cost = 10;
                gearBonus = 10;
                break;
            case 21:
                cost = 50;
                gearBonus = 0;
                break;
            case 22:
                cost = 70;
                gearBonus = 20;
                break;
            case 23:
                cost = 90;
                gearBonus = 0;
                break;
            case 24:
                cost = 120;
                gearBonus = 50;
                break;
            case 25:
                cost = 150;
                gearBonus = 70;
                break;
            case 26:
                cost = 200;
                gearBonus = 100;
                break;
            default:
                break;
        }
        return cost;
    }

    /**
     * Lets the player spend statPoints points one at a time on four stats, each capped at 999, and
     * draws a bar for each stat.
     */
    private static void drawResultsScreen() {
        graphics.setColor(3355443);
        graphics.fillRect(32, 60, 180, 225);
        cursor.sprite.drawFrame(graphics, 3, 120, 160, 0, 0, 0);
        // Appending "" turns the int into a String for drawText.
        drawSmallTextColored(graphics, 16777215, new StringBuffer().append(statPoints).append("").toString(), 125, 106, 40);
        drawSmallTextColored(graphics, 16777215, new StringBuffer().append(weaponAttack[0]).append("").toString(), 125, 126, 40);
        drawSmallTextColored(graphics, 16777215, new StringBuffer().append(heroDefense).append("").toString(), 125, 165, 40);
        drawSmallTextColored(graphics, 16777215, new StringBuffer().append(healthStat).append("").toString(), 125, 202, 40);
        drawSmallTextColored(graphics, 16777215, new StringBuffer().append(clipWidth).append("").toString(), 125, 240, 40);
        // Each bar is a clipped copy of sprite frame 6 whose width scales 999 points to 139
        // pixels; e.g. 500 points shows 69 pixels.
        graphics.setClip(48, 128, 139 * weaponAttack[0] / 999, 10);
        cursor.sprite.drawFrame(graphics, 6, 120, 160, 0, 0, 0);
        graphics.setClip(48, 166, 139 * heroDefense / 999, 10);
        cursor.sprite.drawFrame(graphics, 6, 120, 160, 0, 0, 0);
        graphics.setClip(48, 205, 139 * healthStat / 999, 10);
        cursor.sprite.drawFrame(graphics, 6, 120, 160, 0, 0, 0);
        graphics.setClip(48, 241, 139 * clipWidth / 999, 10);
        cursor.sprite.drawFrame(graphics, 6, 120, 160, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(14200896);
        // The highlight box moves 37 pixels per menuCursor step, one row per stat.
        graphics.drawRect(42, 108 + menuCursor * 37, 154, 37);
        // Spending needs statPoints above zero; the chosen stat gains one point and statPoints loses one,
        // unless the stat is already at 999.
        if (isPressed(65568) && statPoints > 0) {
            clearKeys();
            // menuCursor 0..3 picks weaponAttack[0], heroDefense, healthStat or clipWidth, in the same order
            // as the rows drawn above.
            if (menuCursor == 0 && weaponAttack[0] < 999) {
                weaponAttack[0]++;
                statPoints--;
            }
            if (menuCursor == 1 && heroDefense < 999) {
                heroDefense++;
                statPoints--;
            }
            if (menuCursor == 2 && healthStat < 999) {
                healthStat++;
                statPoints--;
            }
            if (menuCursor == 3 && clipWidth < 999) {
                clipWidth++;
                statPoints--;
            }
        }
        if (isJustPressed(131072)) {
            menuCursor = 3;
            focusActor.setAnimation(7);
            setState(31);
        }
        // 4 is the number of stat rows.
        handleMenuInput(4);
        drawBackFooter();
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
            if (challengeTaken[slot] == 1 && challengeTaken[slot] == 1) {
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
        drawBackFooter();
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
            keepProgressOnReset = true;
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
            drawBackFooter();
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
        drawTextAt(graphics, weaponAttack[0], 82, 228, 0);
        drawTextAt(graphics, heroLevel, 160, 100, 0);
        // Above 999 the cash number is one digit wider, so the separator shifts right by 6 pixels
        // and the bonus by 4.
        if (heroHp > 999) {
            drawTextAt(graphics, heroHp, 82, 182, 0);
            sprites[11].drawPlainFrame(graphics, 10, 111, 177, 0);
            drawTextAt(graphics, heroHpMax, 119, 182, 0);
        } else {
            drawTextAt(graphics, heroHp, 82, 182, 0);
            sprites[11].drawPlainFrame(graphics, 10, 105, 177, 0);
            drawTextAt(graphics, heroHpMax, 115, 182, 0);
        }
        sprites[11].drawPlainFrame(graphics, 10, 105, 200, 0);
        drawTextAt(graphics, gems, 168, 225, 0);
        drawTextAt(graphics, clipWidth + heroLevel, 164, 248, 0);
        graphics.setColor(14200896);
        graphics.drawRect(157, 118, 50, 12);
        graphics.setColor(16776174);
        // The energy fill spans up to 49 pixels inside the 50-pixel frame, and heroXpNext must not
        // be 0; e.g. heroXp 30 out of 60 fills 24 pixels.
        graphics.fillRect(158, 119, heroXp * 49 / heroXpNext, 11);
        // When heroLevel is 50, string 146 is shown in place of the number.
        if (heroLevel != 50) {
            drawTextAt(graphics, heroXp, 187, 126, 1);
        } else if (heroLevel == 50) {
            drawSmallTextColored(graphics, 16711680, getString(0, 146), 187, 127, 3);
        }
        drawTextAt(graphics, heroDefense, 82, 249, 0);
        // Uses the same string id base as the upgrade screen's first description, so it shows the
        // text for the column 0 selection.
        drawSmallTextColored(graphics, 65280, getString(0, 103 + equippedGear0), 155, 152, 6);
        drawSmallTextColored(graphics, 16742957, new StringBuffer().append("").append(coins).toString(), 107, 256, 0);
        if (isJustPressed(131072)) {
            setState(31);
        }
    }

    /**
     * Draws one frame of the upgrade shop and handles its input. When shopFromMenu is true the list
     * starts at table row 8 and has 8 rows, otherwise it starts at row 0 and has 12, with a 4-row
     * window.
     */
    public static final void drawUpgradeMenu()
    {
    cursor.sprite.drawFrame(graphics, 48, 120, 160, 0, 0, 0);

    int rowOffset = 0;
    int rowCount = 0;
    if(shopFromMenu)
        {
        rowOffset = 8;
        rowCount = 8;
        } else
        {
        drawSmallTextColored(graphics,0xffffff, new StringBuffer().append(getString(0, 285)).append("").toString(), 90, 50, 0);
        drawSmallTextColored(graphics,0xffffff, new StringBuffer().append(getString(0, 286)).append("").toString(), 90, 70, 0);
        rowOffset = 0;
        rowCount = 12;
        }
    for(int slot = 0; slot < 4; slot++)
        {
        // Row colour rules are applied in order, so each later one wins: cyan by default, red when
        // the price is above coins, grey at the cap of 10 charges, and white for the selected row,
        // which also draws the animated cursor.
        int tableRow = rowOffset + listTop + slot;
        int rowColor;
        // default draw color
        rowColor = 0xffff;
        
        if(coins < Updatable.upgradeTable[tableRow][2]) // cost
            rowColor = 0xff0000; //red not enough points

        if(bonusCharges[Updatable.upgradeTable[tableRow][0]] == 10)  //max properties bought
            rowColor = 0x333333;
        if(listSelection == listTop + slot) //currently selected
          {
            rowColor = 0xffffff;
          cursor.setAnimation(0);
          cursor.posX = 108;
          cursor.posY = 119 + 28 * slot;
          cursor.draw(0, 0);
          cursor.advanceFrame();
          }

          int iconId=Updatable.upgradeTable[rowOffset + listTop + slot][0];
          int nameId=Updatable.upgradeTable[rowOffset + listTop + slot][1];
          int priceNum=Updatable.upgradeTable[rowOffset + listTop + slot][2];
          int quantityNum=bonusCharges[iconId];
          sprites[17].drawFrame(graphics, iconId+27, 45, 109+26*slot, 0, 0, 0);
          drawSmallTextColored(graphics, rowColor, new StringBuffer().append(getString(0, nameId)).append("(").append(quantityNum).append(")").toString(), 60, 109 + 26 * slot, 6);
          drawSmallTextColored(graphics, rowColor, new StringBuffer().append(priceNum).append("").toString(), 178, 109 + 26 * slot, 3);
        }
    // The description string id is the row's name id plus 12.
    drawSmallTextColored(graphics, 0x00ffff, getString(0, Updatable.upgradeTable[rowOffset + listSelection][1] - 79 + 91), 120, 226, 17);
    drawSmallTextColored(graphics,0xff7a2d, new StringBuffer().append("").append(coins).toString(), 135, 267, 6);	//Show number of points
    if(!confirming)
        {
        drawFooter(getString(0, 27), "");
        // Moving up past the top of the window scrolls it by one row and moves the thumb by
        // ceil(84 / (rowCount - 4)). For rowCount = 12 that is 84 / 8 = 10 remainder 4, so 11 pixels, and the
        // clamp to 125 stops rounding from overshooting the track.
        if(isJustPressed(16388) /* up */)
            {
            cursor.forceAnimation(0);
            if(listSelection > 0)
                listSelection--;
            if(listSelection < listTop)
              {
                listTop--;
                scrollThumbY -= 84 % (rowCount - 4) != 0 ? 84 / (rowCount - 4) + 1 : 84 / (rowCount - 4);
                if(scrollThumbY < 125)
                        scrollThumbY = 125;
              }
        } else
        if(isJustPressed(33024) /* down */)
            {
            cursor.forceAnimation(0);
            // Selection stops at the last row, rowCount - 1; the window scrolls once the selection is 4
            // rows below listTop.
            if(listSelection < rowCount - 1)
                listSelection++;
            if(listSelection - listTop >= 4)
              {
                listTop++;
                scrollThumbY += 84 % (rowCount - 4) != 0 ? 84 / (rowCount - 4) + 1 : 84 / (rowCount - 4);
                if(scrollThumbY > 209)
                        scrollThumbY = 209;
              }
        } else
        if(isJustPressed(65568) /* fire */)
            {
            // Buying spends the price and adds one charge at the index stored in column 0 of the
            // selected row. A capped charge or too few coins opens the message box instead.
            int tableRow = rowOffset + listSelection;
            int chargeIndex = Updatable.upgradeTable[tableRow][0];
            int goldCost = Updatable.upgradeTable[tableRow][2];
            if(coins >= goldCost)
                {
                if(bonusCharges[chargeIndex] < 10)
                    {
                    coins -= goldCost;
                    ++bonusCharges[chargeIndex];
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
            if(shopFromMenu)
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
 * per row in equipmentBought. The list has 24 rows when not looping, so the thumb step is ceil(84 / 20)
 * = 5.
 */
public static final void drawPurchaseMenu()
    {
    cursor.sprite.drawFrame(graphics, 49, 120, 160, 0, 0, 0);

    int rowOffset = 0;
    int rowCount = 0;
    // Called every frame, but only clears data on the first frame of a visit, because of the
    // purchaseListCleared guard.
    resetPurchaseList();
    if(shopFromMenu)
        {
        rowOffset = 8;
        rowCount = 8;
        } else
        {
        drawSmallTextColored(graphics,0xffffff, new StringBuffer().append(getString(0, 285)).append("").toString(), 90, 50, 0);
        drawSmallTextColored(graphics,0xffffff, new StringBuffer().append(getString(0, 286)).append("").toString(), 90, 70, 0);
        rowOffset = 0;
        rowCount = 24;
        }
    for(int slot = 0; slot < 4; slot++)
        {
        int tableRow = rowOffset + listTop + slot;
        int rowColor;
        // default draw color
        rowColor = 0xffff;
        
        if(coins < Updatable.itemTable[tableRow][2]) // cost
            rowColor = 0xff0000; //red not enough points

        if(equipmentBought[tableRow] == 1)  //max properties bought
            rowColor = 0x333333;
        if(listSelection == listTop + slot) //currently selected
          {
            rowColor = 0xffffff;
          cursor.setAnimation(0);
          cursor.posX = 108;
          cursor.posY = 119 + 28 * slot;
          cursor.draw(0, 0);
          cursor.advanceFrame();
          }

          int iconId=Updatable.itemTable[rowOffset + listTop + slot][0];
          int nameId=Updatable.itemTable[rowOffset + listTop + slot][1];
          int priceNum=Updatable.itemTable[rowOffset + listTop + slot][2];
          int quantityNum=equipmentBought[rowOffset + listTop + slot];
          sprites[17].drawFrame(graphics, iconId, 45, 109+26*slot, 0, 0, 0);
          drawSmallTextColored(graphics, rowColor, new StringBuffer().append(getString(0, nameId)).append("(").append(quantityNum).append(")").toString(), 60, 109 + 26 * slot, 6);
          drawSmallTextColored(graphics, rowColor, new StringBuffer().append(priceNum).append("").toString(), 178, 109 + 26 * slot, 3);
        }
    // The description string id is the item's column-0 id plus 377.
    drawSmallTextColored(graphics, 0x00ffff, getString(0, Updatable.itemTable[rowOffset + listSelection][0] + 377), 120, 226, 17);
    drawSmallTextColored(graphics,0xff7a2d, new StringBuffer().append("").append(coins).toString(), 135, 267, 6);	//Show number of points
    if(!confirming)
        {
        drawFooter(getString(0, 27), "");
        if(isJustPressed(16388) /* up */)
            {
            cursor.forceAnimation(0);
            if(listSelection > 0)
                listSelection--;
            if(listSelection < listTop)
              {
                listTop--;
                scrollThumbY -= 84 % (rowCount - 4) != 0 ? 84 / (rowCount - 4) + 1 : 84 / (rowCount - 4);
                if(scrollThumbY < 125)
                        scrollThumbY = 125;
              }
        } else
        if(isJustPressed(33024) /* down */)
            {
            cursor.forceAnimation(0);
            if(listSelection < rowCount - 1)
                listSelection++;
            if(listSelection - listTop >= 4)
              {
                listTop++;
                scrollThumbY += 84 % (rowCount - 4) != 0 ? 84 / (rowCount - 4) + 1 : 84 / (rowCount - 4);
                if(scrollThumbY > 209)
                        scrollThumbY = 209;
              }
        } else
        if(isJustPressed(65568) /* fire */)
            {
            int tableRow = rowOffset + listSelection;
            int goldCost = Updatable.itemTable[tableRow][2];
            if(coins >= goldCost)
                {
                // Each item can be bought only once: the flag goes from 0 to 1, and a second
                // purchase opens the "over the limit" message instead.
                if(equipmentBought[tableRow] < 1)
                    {
                    coins -= goldCost;
                    ++equipmentBought[tableRow];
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
            // ownedEquipment and re-arms resetPurchaseList for the next visit.
            buildPurchaseList();
            saveGame();
            saveOrLoad(true);
            if(shopFromMenu)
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
 * sets purchaseListCleared as the done marker.
 */
private static void resetPurchaseList()
    {
    if(!purchaseListCleared)
        {
        // Set the number of items used to 0.
        ownedEquipmentCount = 0;
        // Set the number of uses of items to 0.
        for(int j = 0; j < ownedEquipment.length; j++)
            ownedEquipment[j] = 0;
        ownedInGroup0 = 0;
        ownedInGroup1 = 0;
        ownedInGroup2 = 0;
        purchaseListCleared = true;
        }
    }

/**
 * ownedEquipmentCount is only zeroed by resetPurchaseList, so this relies on running once per visit after
 * that reset. ownedEquipment must have room for every bought row.
 */
private static void buildPurchaseList()
    {
    purchaseListCleared = false;
    // Check whether the purchased item flag is 1.
    for(int i = 0; i < equipmentBought.length; i++)
        if(equipmentBought[i] == 1)
            ownedEquipment[ownedEquipmentCount++] = Updatable.itemTable[i][0];

    // Sorts each non-zero id into the first range whose upper bound in equipmentGroupStarts it falls
    // below: equipmentGroupStarts[1], then [2], then [3]. It keeps a running count per range and copies
    // it into columnSizes. Ids at or above equipmentGroupStarts[3] are not counted, and zero entries are
    // skipped as empty slots.
    for(int i = 0; i < ownedEquipment.length; i++)
        {
        if(ownedEquipment[i] < equipmentGroupStarts[1] && ownedEquipment[i] != 0)
                columnSizes[1] = ++ownedInGroup0;
        else
        if(ownedEquipment[i] < equipmentGroupStarts[2] && ownedEquipment[i] != 0)
                columnSizes[2] = ++ownedInGroup1;
        else
        if(ownedEquipment[i] < equipmentGroupStarts[3] && ownedEquipment[i] != 0)
                columnSizes[3] = ++ownedInGroup2;
        }

    }

/**
 * Stage picker. The backdrop is drawn at x = travelScrollX and eases toward the offset of the
 * selected entry. The marker sprite for that entry appears only when the offset matches exactly.
 */
static final void updateSlideMenu()
    {
    graphics.drawImage(backdropImage, travelScrollX, 0, 0);
    drawFooter(getString(0, 27), getString(0, 28));
    // Each entry sets travelTargetX to its own backdrop offset. All offsets are multiples of 5, as are
    // the scroll steps, so the easing can land exactly on them.
    switch(travelChoice)
        {
        default:
            break;

        case 0: // '\0'
            travelTargetX = -30;
            if(travelScrollX == travelTargetX)
            {
                stageMarker.setAnimation(0);
                stageMarker.posX = 128;
                stageMarker.posY = 68;
                stageMarker.draw(0, 0);
                stageMarker.advanceFrame();
            }
            break;

        case 1: // '\001'
            travelTargetX = 0;
            if(travelScrollX == travelTargetX)
            {
            stageMarker.setAnimation(2);
                stageMarker.posX = 94;
                stageMarker.posY = 227;
                stageMarker.draw(0, 0);
                stageMarker.advanceFrame();
            }
            break;

        case 2: // '\002'
            travelTargetX = -165;
            if(travelScrollX == travelTargetX)
            {
                stageMarker.setAnimation(3);
                stageMarker.posX = 110;
                stageMarker.posY = 224;
                stageMarker.draw(0, 0);
                stageMarker.advanceFrame();
            }
            break;

        case 3: // '\003'
            travelTargetX = -200;
            if(travelScrollX == travelTargetX)
            {
                stageMarker.setAnimation(4);
                stageMarker.posX = 189;
                stageMarker.posY = 88;
                stageMarker.draw(0, 0);
                stageMarker.advanceFrame();
            }
            break;

        case 4: // '\004'
            travelTargetX = -125;
            if(travelScrollX == travelTargetX)
            {
                stageMarker.setAnimation(5);
                stageMarker.posX = 113;
                stageMarker.posY = 95;
                stageMarker.draw(0, 0);
                stageMarker.advanceFrame();
            }
            break;

        case 5: // '\005'
            travelTargetX = -80;
            if(travelScrollX == travelTargetX)
            {
                stageMarker.setAnimation(6);
                stageMarker.posX = 157;
                stageMarker.posY = 144;
                stageMarker.draw(0, 0);
                stageMarker.advanceFrame();
            }
            break;
        }
    // The locked-stage box shows for frames 1 to 10 after travelLockedNotice is set. After that travelLockedNotice stays
    // true, but nothing more is drawn until OK resets travelNoticeTimer.
    if(travelLockedNotice)
        {
        travelNoticeTimer++;
        if(travelNoticeTimer <= 10)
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
    if(travelScrollX > travelTargetX)
        if(Math.abs(travelScrollX - travelTargetX) >= 60)
            travelScrollX -= 10;
        else
            travelScrollX -= 5;
    else
    if(travelScrollX < travelTargetX)
        if(Math.abs(travelScrollX - travelTargetX) >= 60)
            travelScrollX += 10;
        else
            travelScrollX += 5;
    // Held left or right pans by 5 pixels within 0 to -200; this happens after the easing step of
    // the same frame.
    if(isPressed(2048) /* right */&& travelScrollX < 0)
        travelScrollX += 5;
    if(isPressed(1024) /* left */&& travelScrollX > -200)
        travelScrollX -= 5;
    // Up/down and left/right both step through entries 0 to 5 and wrap at either end, for example
    // 0 up to 5. They are separate checks, so both pairs can act in the same frame.
    if(isJustPressed(16388) /* up */)
    {
    if(travelChoice > 0)
        travelChoice--;
    else
        travelChoice += 5;
    } else
    if(isJustPressed(33024) /* down */)
    {
    if(travelChoice < 5)
        travelChoice++;
    else
        travelChoice -= 5;
    }
    if(isJustPressed(8256) /* left */)
        if(travelChoice > 0)
            travelChoice--;
        else
            travelChoice += 5;
    else
    if(isJustPressed(4112) /* right */)
        if(travelChoice < 5)
            travelChoice++;
        else
            travelChoice -= 5;
    else
    if(isJustPressed(262144) /* OK */)
        {
        travelNoticeTimer = 0;
        // Entries map to stages 0, 3, 7, 6, 5 and 9. The last four need a minimum phase,
        // otherwise they raise travelLockedNotice. A chosen stage resets game state and requests garbage
        // collection before entering state 9.
        switch(travelChoice)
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
                    travelLockedNotice = true;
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
                    travelLockedNotice = true;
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
                    travelLockedNotice = true;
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
                    travelLockedNotice = true;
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
    for(int slot = 0; slot < 5; slot++)
        {
        int tableRow = listTop + slot;
        int rowColor = 0;
        if(listSelection == listTop + slot)
          rowColor = 0xffffff;

        int unused = 0;
        int nameId = Updatable.levelTable[tableRow][1];
        int shownNumber = Updatable.levelTable[tableRow][2];
        drawSmallTextColored(graphics,rowColor, getString(0, nameId), 60, 109 + 29 * slot, 33);
        drawSmallTextColored(graphics,rowColor, new StringBuffer().append(shownNumber).append(getString(0, 159)).toString(), 175, 109 + 29 * slot, 33);
        }

    drawWrappedColored(graphics,0xff0000, getString(0, 168 + listSelection), 120, 223, 17, 230, 4);
    // Frame 95 of sprites[11] is the scrollbar track and frame 96 is the thumb, drawn at y =
    // scrollThumbY.
    sprites[11].drawFrame(graphics, 95, 215, 100, 0, 0, 0);
    sprites[11].drawFrame(graphics, 96, 211, scrollThumbY, 0, 0, 0);

    int length = Updatable.levelTable.length;

    if(inputArmed)
        {
        // Message 174 is chosen when the selected level's id is 28 without hasKey, 29 with
        // groupIndex below 50, 31 with levelNumber below 2, or 32 with levelNumber below 4. Any
        // other case shows 175.
        if(Updatable.levelTable[listSelection][0] == 28 && !hasKey || Updatable.levelTable[listSelection][0] == 29 && groupIndex < 50 || Updatable.levelTable[listSelection][0] == 31 && levelNumber < 2 || Updatable.levelTable[listSelection][0] == 32 && levelNumber < 4)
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
                if(listSelection > 0)
                    listSelection--;
                if(listSelection < listTop)
                    {
                    listTop--;
                    // The thumb step is ceil(84 / (length - 5)), so the level table needs more
                    // than 5 rows or this divides by zero.
                    scrollThumbY -= 84 % (length - 5) != 0 ? 84 / (length - 5) + 1 : 84 / (length - 5);
                    if(scrollThumbY < 125)
                        scrollThumbY = 125;
                    }
            } else
            if(isJustPressed(33024) /* down */)
                {
                if(listSelection < length - 1)
                    listSelection++;
                if(listSelection - listTop >= 5)
                    {
                    listTop++;
                    scrollThumbY += 84 % (length - 5) != 0 ? 84 / (length - 5) + 1 : 84 / (length - 5);
                    if(scrollThumbY > 209)
                        scrollThumbY = 209;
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
            // 0x100, is drawn unless the game is paused (isSuspended). In that case, if it is
            // Actor.currentSprite, that link is released and cleared.
            if(!actor.isNearPlayer() && (actor.flags & 0x10) == 0 && (actor.flags & 0x100) == 0)
                {
                // Add the item to the drawing list
                if(!isSuspended)
                    addToDrawOrder(actor);
                else
                if(actor == Actor.currentSprite)
                    {
                    Actor.currentSprite.releaseParent();
                    Actor.currentSprite = null;
                    }
            }
            else if(stageTypes[stage] != 3 || activeActors[i].bulletCount == -1)
                {
                addToDrawOrder(actor);
            }
        }

        // Pooled effects are drawn only while hasActiveScripts() is true, and only those for which
        // isNearPlayer() is true and flag 0x80 is clear.
        if(hasActiveScripts())
            {
            for(int j = 0; j < maxPending; j++)
                {
                Actor pooledEffect;
                if(pendingActors[j] != null && (pooledEffect = pendingActors[j]).isNearPlayer() && (pooledEffect.flags & 0x80) == 0)
                    addToDrawOrder(pooledEffect);
                }

        }
        if((activeHead.flags & 0x80) == 0)
            addToDrawOrder(activeHead);
        // Per entry, spawnedChild is updated before the actor and child after it, unless the child has
        // flag 0x80; then the overlay and health bar are drawn on top.
        for(int k = 0; k < drawCount; k++)
            {
            Actor sortedActor;
            if((sortedActor = drawOrder[k]).spawnedChild != null)
                sortedActor.spawnedChild.drawAndAdvance();
            sortedActor.drawAndAdvance();
            if(sortedActor.child != null && (sortedActor.child.flags & 0x80) == 0)
                sortedActor.child.drawAndAdvance();
            drawUnitOverlay(sortedActor);
            drawHealthBar(sortedActor);
            // An actor of kind 36 in state 18 stores its position in doorX and doorY.
            if(sortedActor.kind == 36 && sortedActor.state == 18)
                {
                doorX = sortedActor.posX;
                doorY = sortedActor.posY;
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
        // barWidth is the bar width and barOffsetY is how far above posY it sits: 30 and 70 by default, 60 and 100
        // for kind 18, 45 and 110 for kind 22, and 45 and 125 for kinds 9, 19 and 21.
        int barWidth = 30;
        int barOffsetY = 70;
        int hp = 0;
        int screenX = actor.posX - viewX;
        int screenY = actor.posY - viewY;
        if(actor.kind == 18)
            {
            barWidth = 60;
            barOffsetY = 100;
        } else
        if(actor.kind != 9 && actor.kind != 21)
            {
            if(actor.kind == 22)
                {
                barWidth = 45;
                barOffsetY = 110;
            } else
            if(actor.kind == 19)
                {
                barWidth = 45;
                barOffsetY = 125;
                }
        } else
            {
            barWidth = 45;
            barOffsetY = 125;
            }
        graphics.setColor(0xffffff);
        // The outline is barWidth + 2 pixels wide and starts one pixel left of the fill, so a full bar
        // fits inside it.
        graphics.drawRect(screenX - barWidth / 2 - 1, screenY - barOffsetY - 1, barWidth + 1, 5);
        hp = actor.health;
        int maxHp = actor.maxHealth;
        // Green above half health; at half or below, the bar alternates white and red on odd and
        // even frameCounter. The fill width is health * barWidth / maxHealth, so with health 30 of 60 and
        // barWidth = 30 the fill is 15 pixels.
        if(hp > maxHp >> 1)
            graphics.setColor(65280); // green
        else
            graphics.setColor(frameCounter % 2 != 0 ? 0xffffff : 0xff0000);
        graphics.fillRect(screenX - barWidth / 2, screenY - barOffsetY, hp * barWidth / maxHp, 4);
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
    activeHead.integrateAndUpdate();
    if(activeHead.spawnedChild != null)
        activeHead.spawnedChild.integrateAndUpdate();
    if(activeHead.child != null)
        activeHead.child.integrateAndUpdate();
    Actor.actionDone = false;
    for(int i = 0; i < activeCount; i++)
        {
            if(activeActors[i] == null) continue;


            // An actor updates when flag 0x100 is clear and either its distance is below 2 with
            // flag 0x20 clear, or flag 0x10 forces it. The slot is checked for null again after
            // integrateAndUpdate, because an update can empty it.
            if((activeActors[i].flags & 0x100) == 0 && (activeActors[i].distance < 2 && (activeActors[i].flags & 0x20) == 0 || (activeActors[i].flags & 0x10) != 0))
                {
                activeActors[i].integrateAndUpdate();
                if(activeActors[i] != null && activeActors[i].spawnedChild != null)
                    activeActors[i].spawnedChild.integrateAndUpdate();
                if(activeActors[i] != null && activeActors[i].child != null)
                    activeActors[i].child.integrateAndUpdate();
                    }
                }
    }

/**
 * One gameplay frame. While hasActiveScripts() is true, scripts run in place of actor updates.
 */
private static void updateFrame()
    {
    updateStepGoal();
    if(hasActiveScripts())
            updateScripts();
    else
        updateActors();
    // When the map is marked dirty, every pending script runs to completion in this frame. Keys
    // are cleared afterwards so presses made during that run are not used by play.
    if(scriptSkipRequested)
        {
        for(; hasActiveScripts(); updateScripts());
        scriptSkipRequested = false;
        clearKeys();
        }
    renderScene();
    if(panelStep == 1)
        updateTransition();
    if(isJustPressed(262144) /* OK */)
        {
        menuCursor = 0;
        setState(14);
        } else
    if(isJustPressed(131072) /* fire2 */)
        {
        menuCursor = 1;
        bubbleTimer = 1;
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
private static void showStoryEndScreen()
    {
    fillScreen(0);
    drawOutlinedString(graphics,getString(0, 573), 120, 105, 17, 0xffffff, 0xff0000);
    drawOutlinedString(graphics,getString(0, 606), 120, 135, 17, 0xffffff, 0xff0000);
    if(anyJustPressed())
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
 * Runs every frame while panelStep is 1. It holds the head actor still and plays panel animation
 * 1 at 120, 247. Setting panelStep to 2 when the animation ends stops updateFrame from calling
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
        panelStep = 2;// Update the progress.
    }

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
      if(grayFramePending) {
         // The old target is saved first so it can be restored below; Actor.canvasGraphics is
         // changed too so actor draws land on the same surface.
         screenGraphics = graphics;
         Actor.canvasGraphics = graphics = offscreenGraphics;
      }

      // When flipped, all map layers are skipped and offsetX and offsetY stay 0; the fill is 330
      // rows tall while the other fills use 320.
      if(Actor.flipped) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 330);
      } else {
         if(sprites[29] != null) {
            sprites[29].drawFrame(graphics, 0, 0, bgSrcX, bgSrcY, bgFlags, 0, 0);
         }

         // parallax offset of the background layers relative to the camera
         offsetX = viewX * (topMapCols - 13) / (mapCols - 13);
         offsetY = viewY * (topMapRows - 18) / (mapRows - 18);
         // The top map and sprite layers use the scaled offsets, while the bottom map and the
         // effect sprite use the full camera position.
         drawTopMap(offsetX, offsetY);
         drawSpriteLayers(offsetX, offsetY);
         updateEffectSprite();
         drawBottomMap(viewX, viewY);
      }

      drawActors();
      updateScene();
      // Stage 3 never gets the shade, even while fogShading is set.
      if(fogShading && stage != 3) {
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

      if(grayFramePending) {
         // The fade is applied to offscreenGraphics before the saved target comes back, and clearing
         // the flag keeps the redirect to a single frame.
         drawFrameBuffer(0, 0, 240, 320, 100, true);
         Actor.canvasGraphics = graphics = screenGraphics;
         grayFramePending = false;
      }

      // These run after the restore, so the overlays and bonus timers are never faded.
      drawOverlayActors();
      if(bonus1Pending) {
         updateClipWidthBoost();
      }

      if(bonus2Pending) {
         updateAmmoBoost();
      }

      if(bonus3Pending) {
         updateHitTableBoost();
      }

      if(bonus4Pending) {
         updateAnimTableBoost();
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
         for(index = 0; index < scenery28Count; ++index) {
            sprites[28].drawFrame(graphics, scenery28Anim[index], frameCounter % (scenery28FrameCounts[index] * 2) / 2, scenery28X[index] - offsetX, scenery28Y[index] - offsetY, scenery28Flags[index], 0, 0);
         }
      }

      if(sprites[30] != null) {
         for(index = 0; index < scenery30Count; ++index) {
            sprites[30].drawFrame(graphics, scenery30Anim[index], frameCounter % (scenery30FrameCounts[index] * 2) / 2, scenery30X[index] - offsetX, scenery30Y[index] - offsetY, scenery30Flags[index], 0, 0);
         }
      }

      if(sprites[35] != null) {
         for(index = 0; index < scenery35Count; ++index) {
            sprites[35].drawFrame(graphics, scenery35Anim[index], frameCounter % (scenery35FrameCounts[index] * 2) / 2, scenery35X[index] - offsetX, scenery35Y[index] - offsetY, scenery35Flags[index], 0, 0);
         }
      }

      if(sprites[37] != null) {
         // For this layer, scenery37Count is the count, and scenery37X and scenery37Y give x and
         // y.
         for(index = 0; index < scenery37Count; ++index) {
            sprites[37].drawFrame(graphics, scenery37Anim[index], frameCounter % (scenery37FrameCounts[index] * 2) / 2, scenery37X[index] - offsetX, scenery37Y[index] - offsetY, scenery37Flags[index], 0, 0);
         }
      }

   }

   /**
    * State -1 means not drawn. State 5 removes the actor through removeActor, but the effectSprite
    * field keeps its reference.
    */
   private static void updateEffectSprite() {
      if(effectSprite != null && effectSprite.state != -1 && effectSprite.state != 5) {
         effectSprite.draw(viewX, viewY);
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
            sprites[31].drawFrame(graphics, scenery31Anim[index], frameCounter % (scenery31FrameCounts[index] * 2) / 2, scenery31X[index] - viewX, scenery31Y[index], scenery31Flags[index], 0, 0);
         }
      }

   }

   /**
    * Also draws the timed dialog and the bonus overlays. activeHead is dereferenced without a null
    * check, so it must be set before this runs.
    */
   private static void drawOverlayActors() {
      // The exit actor animates only in phase 16 with isEffectActive. Otherwise, outside state 66,
      // its counters and state are reset to 0 every frame, so it starts again from frame 0 next
      // time.
      if(exitActor != null && exitActor.state != -1 && isEffectActive && phase == 16) {
         exitActor.draw(viewX, viewY);
         exitActor.advanceFrame();
      } else if(exitActor != null && state != 66) {
         exitActor.frameTick = 0;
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
         bonusActor.draw(viewX, viewY);
         bonusActor.advanceFrame();
      }

      if(bonusActorB != null && bonusActorB.state != -1 && activeHead.state == 36 && activeHead.animFrame >= 2) {
         bonusActorB.draw(viewX, viewY);
         bonusActorB.advanceFrame();
      }

      if(bonusActorC != null && bonusActorC.state != -1 && activeHead.state == 36 && activeHead.animFrame >= 2) {
         bonusActorC.draw(viewX, viewY);
         bonusActorC.advanceFrame();
      }

      if(activeHead.state == 40 && activeHead.animFrame >= 2) {
         // While activeHead stays in state 40 past frame 2, particleCount is set back to 120 and
         // particles update on every frame.
         particleCount = 120;
         updateParticles();
      }

   }

   private static void drawMenuText() {
      // System face, plain style, small size, using the MIDP Font constants.
      graphics.setFont(Font.getFont(0, 0, 8));
      int leftCount = 0;
      int rightCount = 0;
      int line;
      // With playSuspended set in touch mode, neither branch runs and nothing is drawn.
      if(!playSuspended && Actor.isTouchMode) {
         switch(hintId) {
         case 0:
            // Case 0 has no break, so after drawing it falls into case 3's return; the string
            // changes only when all four flags are set.
            if(pressedLeft && pressedRight && pressedUp && pressedDown) {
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
      if(!playSuspended) {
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
      if(!endingSeen) {
         menuItemCount = 5;
      } else if(endingSeen) {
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
         keepProgressOnReset = true;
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
   public static final void clearCounters() {
      for(int index = 0; index < 5; ++index) {
         counters[index] = 0;
      }

   }

	/**
	 * Runs the end-of-level screen: while rewardPending is set it slides the reward text in, picks the stage's
	 * panel drawing, and once the slide is done and a key is pressed (or a stage forces it) grants
	 * the reward, advances the stage, saves, and routes to state 2, 67 or 9.
	 */
	private static void drawSlideIn() {
		graphics.setClip(0, 0, 240, 320);
		// Keeps the offset from going past its resting value, so the later "<= -220" tests mean
		// the slide has finished.
		if (rewardSlideX <= -220) rewardSlideX = -220;

		if (rewardPending) {
			// The purchase list is cleared here and rebuilt by buildPurchaseList only after the
			// reward is granted below.
			resetPurchaseList();
			if (rewardSlideX > -220) rewardSlideX -= 20;
			switch (rewardPhase) {
				case 4:
					drawOutlinedString(graphics, getString(0, 443), 250 + rewardSlideX, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 444), 250 + rewardSlideX, 220, 0, 255, 16777215);
					break;
				case 7:
					drawOutlinedString(graphics, getString(0, 446), 250 + rewardSlideX, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 447), 250 + rewardSlideX, 220, 0, 255, 16777215);
					break;
				case 10:
					drawOutlinedString(graphics, getString(0, 449), 250 + rewardSlideX, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 450), 250 + rewardSlideX, 220, 0, 255, 16777215);
					break;
				case 13:
					drawOutlinedString(graphics, getString(0, 452), 250 + rewardSlideX, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 453), 250 + rewardSlideX, 220, 0, 255, 16777215);
					break;
				case 19:
					drawOutlinedString(graphics, getString(0, 455), 250 + rewardSlideX, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 456), 250 + rewardSlideX, 220, 0, 255, 16777215);
					break;
				case 22:
					drawOutlinedString(graphics, getString(0, 458), 250 + rewardSlideX, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 459), 250 + rewardSlideX, 220, 0, 255, 16777215);
					break;
				case 25:
					drawOutlinedString(graphics, getString(0, 461), 250 + rewardSlideX, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 462), 250 + rewardSlideX, 220, 0, 255, 16777215);
					break;
				case 28:
					drawOutlinedString(graphics, getString(0, 464), 250 + rewardSlideX, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 465), 250 + rewardSlideX, 220, 0, 255, 16777215);
					break;
				case 31:
					drawOutlinedString(graphics, getString(0, 467), 250 + rewardSlideX, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 468), 250 + rewardSlideX, 220, 0, 255, 16777215);
					break;
				case 36:
					drawOutlinedString(graphics, getString(0, 470), 250 + rewardSlideX, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 471), 250 + rewardSlideX, 220, 0, 255, 16777215);
					break;
				case 39:
					drawOutlinedString(graphics, getString(0, 473), 250 + rewardSlideX, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 474), 250 + rewardSlideX, 220, 0, 255, 16777215);
					break;
				case 42:
					drawOutlinedString(graphics, getString(0, 476), 250 + rewardSlideX, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 477), 250 + rewardSlideX, 220, 0, 255, 16777215);
					break;
				case 45:
					drawOutlinedString(graphics, getString(0, 479), 250 + rewardSlideX, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 480), 250 + rewardSlideX, 220, 0, 255, 16777215);
					break;
				case 48:
					drawOutlinedString(graphics, getString(0, 482), 250 + rewardSlideX, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 483), 250 + rewardSlideX, 220, 0, 255, 16777215);
					break;
				case 53:
					drawOutlinedString(graphics, getString(0, 485), 250 + rewardSlideX, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 486), 250 + rewardSlideX, 220, 0, 255, 16777215);
					break;
				case 56:
					drawOutlinedString(graphics, getString(0, 488), 250 + rewardSlideX, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 489), 250 + rewardSlideX, 220, 0, 255, 16777215);
					break;
				case 59:
					drawOutlinedString(graphics, getString(0, 491), 250 + rewardSlideX, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 492), 250 + rewardSlideX, 220, 0, 255, 16777215);
					break;
				case 62:
					drawOutlinedString(graphics, getString(0, 494), 250 + rewardSlideX, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 495), 250 + rewardSlideX, 220, 0, 255, 16777215);
					break;
				case 65:
					drawOutlinedString(graphics, getString(0, 497), 250 + rewardSlideX, 200, 0, 255, 16777215);
					drawOutlinedString(graphics, getString(0, 498), 250 + rewardSlideX, 220, 0, 255, 16777215);
					break;
			}
		}

		boolean usePanelDraw = false;
		boolean skipFullDraw = false;

		// 512 is 1 << 9, so this branch is stage 9; the last level (levelIndex at the final
		// levelGoals entry) resets the panel, any earlier level forces the advance below through
		// usePanelDraw.
		if ((1L << stage & 512L) != 0L) {
			boolean isLastLevel = Actor.waveIndex >= Updatable.levelGoals.length - 1;
			if (isLastLevel) {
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
		if (rewardSlideX <= -220 && phase < 69) {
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
			goalTarget = -1;
			goalCount = -1;
			timeLimitMs = -1;
			timeLeftMs = -1;

			currentPanel.animFrame = 0;
			saveGame();
			saveOrLoad(true);
			resetGameState();

			setState(9);
			keepProgressOnReset = true;
			resetMenuState();
			stopAllMusic();
			return;
		}

		// Entered on a key press after the slide has finished, or unconditionally when
		// usePanelDraw is set, so stages 15 and 16 (and non-final stage 9) pass through without
		// waiting.
		if (anyJustPressed() && rewardSlideX <= -220 || usePanelDraw) {
			if (rewardPending) {
				rewardSlideX -= 20;
				// Award coins and items for the completed level
				switch (rewardPhase) {
					case 4: coins += 500; break;
					case 7: coins += 500; break;
					case 10: equipmentBought[1] = 1; coins += 700; break;
					case 13: bonusCharges[4]++; coins += 1000; break;
					case 19: coins += 500; break;
					case 22: equipmentBought[11] = 1; coins += 800; break;
					case 25: bonusCharges[6]++; coins += 800; break;
					case 28: equipmentBought[2] = 1; coins += 1000; break;
					case 31: coins += 1000; break;
					case 36: bonusCharges[2]++; coins += 1000; break;
					case 39: equipmentBought[18] = 1; coins += 1000; break;
					case 42: equipmentBought[12] = 1; coins += 1200; break;
					case 45: equipmentBought[3] = 1; coins += 1000; break;
					case 48: coins += 1500; break;
					case 53: bonusCharges[5]++; coins += 800; break;
					case 56: bonusCharges[7]++; coins += 1000; break;
					case 59: equipmentBought[21] = 1; coins += 1000; break;
					case 62: equipmentBought[4] = 1; coins += 1200; break;
					case 65: coins += 2000; break;
				}
				// The challenge taken in the select menu (challengeTaken) is marked done for the list.
				for (int i = 0; i < 6; i++) challengeDone[i] |= challengeTaken[i];
				buildPurchaseList();
			}

			isOverlayLocked = false;
			rewardPending = false;
			rewardSlideX = 0;

			// Stage 9 returns to stage 0 without counting a chapter; every other stage counts one
			// and follows nextStageTable.
			if ((1L << stage & 512L) != 0L) {
				stage = 0;
			} else {
				chapterIndex++;
				stage = Updatable.nextStageTable[stage];
			}

			// -1 marks the drag and drop points as unset for the next stage.
			timeLeftMs = goalCount = goalTarget = timeLimitMs = -1;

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
				keepProgressOnReset = true;
				resetGameState();
				resetMenuState();
				stopAllMusic();
			}
			// One advance per clear: usePanelDraw would run the block below too and advance again.
			return;
		}

		// Same advance and save sequence as above, reached when the overlay lock is set instead of
		// the slide having finished.
		if (anyJustPressed() && isOverlayLocked || usePanelDraw) {
			isOverlayLocked = false;
			rewardPending = false;
			rewardSlideX = 0;

			if ((1L << stage & 512L) != 0L) {
				stage = 0;
			} else {
				chapterIndex++;
				stage = Updatable.nextStageTable[stage];
			}

			timeLeftMs = goalCount = goalTarget = timeLimitMs = -1;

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
				keepProgressOnReset = true;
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

		heroHp = heroHpMax;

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
	private static void drawArenaPrompt() {
		renderScene();
		drawOverlay(0, 100, 240, 140);

		if (stage == 0) {
			drawWrappedColored(graphics, 16777215, getString(0, 198), 120, 110, 17, 230, 20);
			drawFooter(getString(0, 23), getString(0, 22));
			if (isJustPressed(327712)) {
				stage = 9;
				setState(9);
				keepProgressOnReset = true;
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
			boolean isLastLevel = Actor.waveIndex >= Updatable.levelGoals.length - 1;
			drawSmallText(graphics, getString(0, isLastLevel ? 203 : 202), 120, 110, 17);

			if (!isLastLevel) {
				drawFooter(getString(0, 23), getString(0, 22));
			} else {
				drawFooter(getString(0, 27), "");
			}

			if (isJustPressed(262144) && !isLastLevel) {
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
	 * Plays specialAttack0Anim once over a black band and hands control to state 8 when it ends,
	 * rewinding the frame so it replays from the start next time.
	 */
	public static final void drawSpecialAttack0() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		// The black band covers y 56 to 195 across the full width.
		graphics.fillRect(0, 56, 240, 140);
		specialAttack0Anim.draw(0, 0);
		specialAttack0Anim.advanceFrame();

		if (specialAttack0Anim.isAnimationFinished()) {
			specialAttack0Anim.animFrame = 0;
			setState(8);
		}
	}

	/**
	 * Same as drawSpecialAttack0 with specialAttack1Anim, but also calls playStageMusic after switching to
	 * state 8.
	 */
	public static final void drawSpecialAttack1() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 56, 240, 140);
		specialAttack1Anim.draw(0, 0);
		specialAttack1Anim.advanceFrame();

		if (specialAttack1Anim.isAnimationFinished()) {
			specialAttack1Anim.animFrame = 0;
			setState(8);
			playStageMusic();
		}
	}

	public static final void drawSpecialAttack3() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 56, 240, 140);
		specialAttack3Anim.draw(0, 0);
		specialAttack3Anim.advanceFrame();

		if (specialAttack3Anim.isAnimationFinished()) {
			specialAttack3Anim.animFrame = 0;
			setState(8);
			playStageMusic();
		}
	}

	public static final void drawSpecialAttack4() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 56, 240, 140);
		specialAttack4Anim.draw(0, 0);
		specialAttack4Anim.advanceFrame();

		if (specialAttack4Anim.isAnimationFinished()) {
			specialAttack4Anim.animFrame = 0;
			setState(8);
			playStageMusic();
		}
	}

	public static final void drawSpecialAttack2() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 56, 240, 140);
		specialAttack2Anim.draw(0, 0);
		specialAttack2Anim.advanceFrame();

		if (specialAttack2Anim.isAnimationFinished()) {
			specialAttack2Anim.animFrame = 0;
			setState(8);
			playStageMusic();
		}
	}

	/**
	 * Draws activeHead at the camera position on a black screen and moves to state 8 once its
	 * animation finishes; the frame is not rewound here.
	 */
	public static final void drawWeaponSwitch() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		activeHead.draw(viewX, viewY);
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
			keepProgressOnReset = true;
			resetGameState();
			resetMenuState();
			stopAllMusic();
		}
	}

	/**
	 * Draws the 24x320 maskPixels strip ten times at x = 0, 24, ... 216 to cover the 240-pixel
	 * width, with alpha processing on.
	 */
	private static void drawStarField() {
		for (int i = 0; i < 10; i++) {
			graphics.drawRGB(maskPixels, 0, 24, i * 24, 0, 24, 320, true);
		}
	}

	/**
	 * A three-line version of the credits (strings 181 to 183) with no scroll limit, ending in the
	 * save path that sets endingSeen and goes to state 2.
	 */
	public static final void drawVictoryCredits() {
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
			endingSeen = true;
			creditsY = 0;
			endingPage = 0;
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
	 * Two text pages stepped by endingPage: a key press on page 0 moves to page 1, and a key
	 * press on page 1 resets the scroll and page, saves, and goes to state 2.
	 */
	public static final void drawEndingPages() {
		switch (endingPage) {
			case 0:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);

				for (int i = 0; i < 2; i++) {
					drawWrappedColored(graphics, 0x00FFFFFF, getString(0, 346 + i), 120, 160 + 20 * i, 17, 230, 30);
				}

				drawFooter("", getString(0, 26));

				if (isJustPressed(262144)) {
					endingPage++;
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
					endingSeen = true;
					creditsY = 0;
					endingPage = 0;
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
		loadingBarSprite.drawFrame(graphics, 0, 120, 94, 0, 0, 0);

		// Example: current 39, max 78 gives barWidth 70, so only the left half of the filled part
		// shows.
		graphics.setClip(23, 87, 0 + barWidth, 16);
		loadingBarSprite.drawFrame(graphics, 1, 120, 94, 0, 0, 0);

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
			loadingBarSprite.drawFrame(graphics, 0, frame, 23 + barWidth, 87, 0, 0, 0);
		} else if (pct < 40) {
			loadingBarSprite.drawFrame(graphics, 1, frame, 23 + barWidth, 87, 0, 0, 0);
		} else if (pct < 60) {
			loadingBarSprite.drawFrame(graphics, 2, frame, 23 + barWidth, 87, 0, 0, 0);
		} else if (pct < 80) {
			loadingBarSprite.drawFrame(graphics, 3, frame, 23 + barWidth, 87, 0, 0, 0);
		} else if (pct < 100) {
			loadingBarSprite.drawFrame(graphics, 4, frame, 23 + barWidth, 87, 0, 0, 0);
		} else if (pct >= 100) {
			loadingBarSprite.drawFrame(graphics, 5, frame, 23 + barWidth, 87, 0, 0, 0);
		}
	}

	/**
	 * Loading screen: the progress bar is fed frameCounter against 78, so it fills over 78 frames,
	 * with one of eight tip lines below it.
	 */
	private static void drawLoadingScreen() {
		graphics.setClip(0, 0, 240, 320);
		fillScreen(0);

		drawProgressBar(frameCounter, 78);

		graphics.setClip(0, 0, 240, 320);

		if (newTipPending) {
			loadingTipIndex = randomRange(0, 8);
			newTipPending = false;
		}

		switch (loadingTipIndex) {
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
		drawLoadingScreen();
		Actor.levelStarted = false;
		fogShading = false;

		if (loadStage(frameCounter) && isJustPressed(65568)) {
			hintId = 0;
			// Records the current phase so drawSlideIn later grants the reward that matches it.
			rewardPhase = phase;
			// Makes the next loading screen pick a fresh tip.
			newTipPending = true;

			resetStartState();
			resetCamera();
			initSpriteObjects();

			letterboxHeight = 160;
			letterboxTarget = 0;
			bubbleTimer = -1;
			pendingText = null;
			stepGoalMet = false;

			pressedUp = pressedLeft = pressedRight = pressedDown = pressedSwitch = false;

			// stageTextRanges holds four ints per stage; the first two are passed to showText, and a
			// true result routes to state 21 instead of 8.
			if (showText(1, 1, stageTextRanges[stage * 4], stageTextRanges[stage * 4 + 1])) {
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
					challengeTaken[i] = 0;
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
	 * itemCounts plus 3, and restores cash from heroHpMax.
	 */
	private static void resetStartState() {
		System.out.println("RESETAssasin");
		for (int i = 0; i < 5; i++) {
			bestScores[i] = animTable[i];
		}

		heroHp = heroHpMax;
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
        // splashScrollY is zero or negative and moves the splash image and its overlay sprites up
        // together.
        graphics.drawImage(splashImage, 0, 0 + splashScrollY, 0);
        // frameCounter % 12 / 3 cycles frames 0 to 3, each held for three ticks; for example,
        // frameCounter 7 gives 7 % 12 / 3 = 2.
        sprites[2].drawFrame(graphics, 0, frameCounter % 12 / 3, 240, 518 + splashScrollY, 0, 0, 0);
        sprites[2].drawFrame(graphics, 1, frameCounter % 12 / 3, 240, 518 + splashScrollY, 0, 0, 0);
        sprites[2].drawFrame(graphics, 2, frameCounter % 12 / 3, 240, 238 + splashScrollY, 0, 0, 0);
        sprites[2].drawFrame(graphics, 3, doorTimer, 0 + introDx, 418 + splashScrollY + introDy, 0, 0, 0);
        // Scroll the splash image until its bottom reaches the screen, then play the intro animation
        if (Math.abs(splashScrollY) < splashHeight - 320) {
            // At 3 pixels per frame, a 500-pixel splash stops once |splashScrollY| reaches 180, which
            // takes 60 frames.
            splashScrollY -= 3;
            introDone = false;
        } else {
            // Each frame is held for two ticks; with introRow0Frames 5, introTick values 0 to 9 give introFrame
            // values 0 to 4. introRow0Frames and introRow1Frames act as the frame counts of animation rows 0 and
            // 1.
            int introFrame = introTick % (introRow0Frames * 2) / 2;
            int loopFrame = introLoopTick % (introRow1Frames * 2) / 2;
            // Once row 0 reaches its last frame, introTick stops advancing, so this branch stays
            // taken and row 1 loops through introLoopTick.
            if (introFrame >= introRow0Frames - 1) {
                // Also drifts the door sprite diagonally by 2 pixels per frame; doorTimer =
                // doorState % 125 / 5 cycles through 0 to 24.
                introDone = true;
                introDx += 2;
                introDy -= 2;
                doorState++;
                doorTimer = doorState % 125 / 5;
                introLoopTick++;
                sprites[5].drawFrame(graphics, 1, loopFrame, 120, 160, 0, 0, 0);
            } else {
                introTick++;
                sprites[5].drawFrame(graphics, 0, introFrame, 120, 160, 0, 0, 0);
            }
        }
        // While introFlashActive is set, the scroll is pinned to the top and the flash advances one step
        // per frame.
        if (introFlashActive) {
            splashScrollY = 0;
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
            introFlashActive = false;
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
                    // When noSavedGame is set, frames 6 to 11 are used instead of 0 to 5; action
                    // 1 then resumes state 20 rather than opening state 65.
                    if (noSavedGame) {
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
                    // and does nothing while noSavedGame is set; every other entry forces it
                    // back to 0.
                    if (menuCursor == 0) {
                        if (isJustPressed(16388) && !noSavedGame) {
                            if (checkpointIndex < 1) {
                                checkpointIndex++;
                            } else {
                                checkpointIndex--;
                            }
                        } else if (isJustPressed(33024) && !noSavedGame) {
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
                drawChoiceMenu(currentScreen, 120, 50);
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
                goalTarget = -1;
                goalCount = -1;
                timeLimitMs = -1;
                timeLeftMs = -1;
                // noSavedGame is read before it is cleared: with no saved game a new session is
                // set up, otherwise the saved one is loaded.
                if (noSavedGame) {
                    resetSession();
                } else {
                    loadState();
                }
                noSavedGame = false;
                return;
            }
            // Input is handled only when eventCount is zero, which keeps keys out during counted
            // events.
            if (eventCount == 0) {
                if (inputArmed) {
                    drawMessageScreen(21);
                }
                handleMenuSelect(currentScreen);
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
        menuStackTop = -1;
        currentScreen = 0;
    }

    // Pops the previously saved state, screen and cursor
    public static final void restoreMenuState() {
        // Requires menuStackTop to be at least 0; each call reads all three parallel arrays at the top
        // index before lowering it by one.
        state = menuStackStates[menuStackTop];
        currentScreen = menuStackScreens[menuStackTop];
        menuCursor = menuStackCursors[menuStackTop];
        menuStackTop--;
    }

    /**
     * Runs in one of two modes. While a confirmation is pending, only cancel and confirm are read.
     * Otherwise back and select are handled, and select dispatches the actionTable code for the
     * current screen and cursor.
     */
    private static void handleMenuSelect(int screen) {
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
                keepProgressOnReset = true;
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
                    keepProgressOnReset = true;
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
                    if (noSavedGame) {
                        noSavedGame = false;
                        resetSession();
                        System.gc();
                        setState(20);
                        playStageMusic();
                    } else {
                        stopAllMusic();
                        setState(65);
                    }
                    System.gc();
                    return;
                case 3:
                    // A new run from stage 0 starts only when no game is in progress, but the main
                    // menu is rebuilt in both cases.
                    if (!noSavedGame) {
                        stage = 0;
                        System.gc();
                        setState(9);
                        keepProgressOnReset = true;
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
                        shopFromMenu = true;
                        setState(38);
                    }
                    break;
                case 19:
                    setState(8);
                    playStageMusic();
                    return;
                case 20:
                    inputArmed = true;
                    return;
                case 34:
                    // On screen 0 this entry opens state 3. Elsewhere it toggles audio: off
                    // stops the music and sets currentTrack to -1, and on plays track 0 except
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
                        currentTrack = -1;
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
            if (listSelection == row) {
                color = 0xffffff;
            }
            drawSmallTextColored(graphics, color, new StringBuffer().append(getString(0, Updatable.upgradeTable[row][1])).append("(").append(bonusCharges[Updatable.upgradeTable[row][0]]).append(")").toString(), 20, 60 + 17 * row, 20);
            drawSmallTextColored(graphics, color, new StringBuffer().append(Updatable.upgradeTable[row][2]).append("").toString(), 220, 60 + 17 * row, 24);
        }
        drawSmallTextColored(graphics, 0xff7a2d, new StringBuffer().append("").append(coins).toString(), 120, 270, 17);
        drawFooter(getString(0, 27), getString(0, 26));
        if (isJustPressed(16388)) {
            if (listSelection > 0) {
                listSelection--;
            }
        } else if (isJustPressed(33024)) {
            if (listSelection < 11) {
                listSelection++;
            }
        } else if (isJustPressed(327712)) {
            int charge = Updatable.upgradeTable[listSelection][0];
            if (coins >= Updatable.upgradeTable[listSelection][2] && bonusCharges[charge] < 10) {
                coins -= Updatable.upgradeTable[listSelection][2];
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
     * audio the same way action 34 does. Back returns to the state number held in previousState and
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
            setState(previousState);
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
        drawWaveTransition(graphics);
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
        if (transitionBuffer == null) {
            transitionBuffer = Image.createImage(240, 320);
        }
        Actor.canvasGraphics = graphics = transitionBuffer.getGraphics();
        renderScene();
        waveAmplitude = 0;
        wavePhase = 0;
        waveGrowing = true;
    }

    // Draws the back buffer line by line with a wavy horizontal offset
    private static void drawWaveTransition(Graphics graphics) {
        // waveGrowing selects the direction: growing ramps the amplitude up by 8 per frame to 256
        // (32 frames from 0), and shrinking ramps it down to 0.
        if (waveGrowing) {
            wavePhase += 10;
        } else {
            wavePhase -= 10;
        }
        if (waveGrowing && waveAmplitude < 256) {
            waveAmplitude += 8;
        } else if (!waveGrowing && waveAmplitude > 0) {
            waveAmplitude -= 8;
        }
        Image backBuffer = transitionBuffer;
        for (int row = 0; row < 320; row++) {
            // Each one-pixel row gets its own horizontal shift from the phase row * 8 + wavePhase;
            // with amplitude 0 every shift is 0 and the image is drawn unchanged.
            int offset = cos(row * 8 + wavePhase) * waveAmplitude * 30 >> 16;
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
        if (letterboxTarget != letterboxHeight) {
            int diff;
            if ((diff = letterboxTarget - letterboxHeight) > -20 && diff < 20) {
                letterboxHeight = letterboxTarget;
            } else {
                letterboxHeight += diff > 0 ? 20 : -20;
            }
        }
        // Bars are drawn at the top and bottom only while grayFramePending is false and the height is
        // positive.
        if (!grayFramePending) {
            graphics.setClip(0, 0, 240, 320);
            if (letterboxHeight > 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, letterboxHeight);
                graphics.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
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
        exitMarker = null;
        exitMarker = new Actor();
        exitMarker.sprite = sprites[8];
        exitMarker.setAnimation(3);
        exitMarker.posX = 240;
        exitMarker.posY = 110;
        exitMarkerFrames = 0;
        hitCombo = 0;
        specialAttack0Anim = new Actor();
        specialAttack0Anim.sprite = sprites[58];
        specialAttack0Anim.posX = 120;
        specialAttack0Anim.posY = 160;
        specialAttack1Anim = new Actor();
        specialAttack1Anim.sprite = sprites[24];
        specialAttack1Anim.posX = 120;
        specialAttack1Anim.posY = 160;
        specialAttack3Anim = new Actor();
        specialAttack3Anim.sprite = sprites[25];
        specialAttack3Anim.posX = 120;
        specialAttack3Anim.posY = 160;
        specialAttack4Anim = new Actor();
        specialAttack4Anim.sprite = sprites[26];
        specialAttack4Anim.posX = 120;
        specialAttack4Anim.posY = 160;
        specialAttack2Anim = new Actor();
        specialAttack2Anim.sprite = sprites[57];
        specialAttack2Anim.posX = 120;
        specialAttack2Anim.posY = 160;
        lastHitMillis = 0L;
    }

    private static void drawExitMarker() {
        // exitMarkerFrames counts the frames left for the boss actor's animation; it is drawn and
        // advanced once per frame until the count reaches zero.
        if (exitMarkerFrames > 0) {
            exitMarker.draw(0, 0);
            exitMarker.advanceFrame();
            exitMarkerFrames--;
        }
    }

    private static void drawComboCount() {
        // The count drops to zero once more than 2000 ms have passed since lastHitMillis.
        if ((int) (lastTickTime - lastHitMillis) > 2000) {
            hitCombo = 0;
        }
        // Nothing is drawn for counts below 2. Leading zeros are skipped by shifting the digits
        // right: 105 puts digits at 168, 183 and 198 with the suffix at 228, while 42 or 7 put the
        // ones digit at 183 and the suffix at 213.
        if (hitCombo > 1) {
            int hundreds = hitCombo / 100;
            int tens = hitCombo % 100 / 10;
            int ones = hitCombo % 10;
            // A positive comboHighlight draws animation row 0 for a single frame and is then cleared;
            // otherwise row 1 is used.
            if (comboHighlight > 0) {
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
                comboHighlight = 0;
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
        if (timeLeftMs > 0) {
            int seconds;
            // timeLeftMs is in milliseconds; for example, 30999 shows 30, drawn in 16711680 because
            // only values above 30 use colour 0.
            int color = (seconds = timeLeftMs / 1000) > 30 ? 0 : 16711680;
            drawSmallTextColored(graphics, color, new StringBuffer().append(seconds).append("").toString(), 120, 106, 17);
            graphics.drawLine(102, 106, 141, 106);
            graphics.drawLine(102, 107, 141, 107);
            graphics.drawLine(102, 105, 141, 105);
        }
        if (goalTarget > 0) {
            // Anchor 36 is BOTTOM | LEFT in MIDP, so the text sits above y 290 at the left edge.
            drawSmallTextColored(graphics, 16777215, new StringBuffer().append(goalCount).append(" / ").append(goalTarget).toString(), 5, 290, 36);
        }
    }

    /**
     * Uses one charge of the given bonus and returns true, or returns false with no change when
     * the count is zero. Even indexes not listed in the switch lose a charge. Cash bonuses are
     * capped at heroHpMax, so 9800 plus 2000 with a cap of 10000 ends at 10000.
     */
    public static final boolean applyBonus(int bonusIndex) {
        if (bonusCharges[bonusIndex] > 0) {
            switch (bonusIndex) {
                case 0:
                    heroHp += 500;
                    break;
                case 1:
                    heroHp += 2000;
                    break;
                case 2:
                    heroHp += 5000;
                    break;
                case 3:
                    heroHp += heroHpMax;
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
                    bonus3Pending = true;
                    break;
                case 11:
                    bonus4Pending = true;
                    break;
                case 16:
                    heroHpMax += 20;
                    if (heroHpMax > 9999) {
                        heroHpMax = 9999;
                    }
                    break;
                case 17:
                    // Adds 3 to the weaponAttack entry for attack types 0 to 5; any other type gets
                    // nothing, but the charge is still used.
                    if (Actor.attackType == 0) {
                        weaponAttack[0] += 3;
                        break;
                    }
                    if (Actor.attackType == 1) {
                        weaponAttack[1] += 3;
                        break;
                    }
                    if (Actor.attackType == 2) {
                        weaponAttack[2] += 3;
                        break;
                    }
                    if (Actor.attackType == 3) {
                        weaponAttack[3] += 3;
                        break;
                    }
                    if (Actor.attackType == 4) {
                        weaponAttack[4] += 3;
                        break;
                    }
                    if (Actor.attackType == 5) {
                        weaponAttack[5] += 3;
                    }
                    break;
                case 18:
                    heroDefense += 3;
                    if (heroDefense > 999) {
                        heroDefense = 999;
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
            if (heroHp > heroHpMax) {
                heroHp = heroHpMax;
            }
            bonusCharges[bonusIndex]--;
            return true;
        }
        return false;
    }

    private static void updateClipWidthBoost() {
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

    private static void updateAmmoBoost() {
        // Works like updateClipWidthBoost but on heroDefense, restoring the saved value after 20000 ms.
        if (lastTickTime - bonus2StartMillis >= 20000L && bonus2StartMillis != 0L) {
            heroDefense = bonus2SavedValue;
            bonus2Active = false;
            bonus2Pending = false;
            bonus2StartMillis = 0L;
        }
        if (!bonus2Active && bonus2Pending) {
            bonus2SavedValue = heroDefense;
            heroDefense += heroDefense / 2;
            bonus2StartMillis = lastTickTime;
            bonus2Active = true;
        }
    }

    private static void updateHitTableBoost() {
        // Works the same way on weaponAttack[0]; bonus3Active and bonus3Pending act as this timer's
        // active and pending flags.
        if (lastTickTime - bonus3StartMillis >= 20000L && bonus3StartMillis != 0L) {
            weaponAttack[0] = bonus3SavedValue;
            bonus3Active = false;
            bonus3Pending = false;
            bonus3StartMillis = 0L;
        }
        if (!bonus3Active && bonus3Pending) {
            bonus3SavedValue = weaponAttack[0];
            weaponAttack[0] = weaponAttack[0] + weaponAttack[0] / 2;
            bonus3StartMillis = lastTickTime;
            bonus3Active = true;
        }
    }

    private static void updateAnimTableBoost() {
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
     * loadLevelAssets must run before drawing, because it fills bottomTileSprite, topTileSheet and, for
     * stages whose stageTypes entry is 2, the blendedTiles table through blendPalette. The tile drawers
     * take a map index built as column plus row times a row stride. Each index selects a tile byte and
     * a 2-bit flip code packed four to a byte. paintHud also advances meters from lastTickTime, so the
     * HUD changes state each time it is called.
     */

    /**
     * Paints the full HUD and, as a side effect, steps the meters, flags and cooldown by the
     * current tick. It needs sprites, graphics and a nonzero heroHpMax and attackStat.
     */
    private static void paintHud() {


        if (heroHp > heroHpMax)
            heroHp = heroHpMax;

        // Resets the clip to the whole screen, because the map drawers leave it at 240×330.
        graphics.setClip(0, 0, 240, 320);

        drawExitMarker();
        drawComboCount();
        drawTimerHud();


        // slotMessageActive is set by the highlight blocks further down, so the message appears from the
        // next call on; text is chosen by the selected slot index offset by 91.
        if (slotMessageActive) {
            if (Actor.isSaved)
                drawSmallTextColored(graphics, 0xFF0000, getString(0, 91+quickSlotKey1), 120, 175, 3);
            if (Actor.isRestarting)
                drawSmallTextColored(graphics, 0xFF0000, getString(0, 91+quickSlotKey3), 120, 175, 3);
            // 20 프레임이 지나면 표시 해제
            if (++slotMessageTimer >= 20) {
                slotMessageActive = false;
                slotMessageTimer = 0;
                Actor.isSaved = false;
                Actor.isRestarting = false;
            }
        }

        if (isBoostRunning())
            drawStatus();

        // The footer and its sprite are hidden on game over and in the listed states.
        if (!playSuspended && state != 66 && state != 33 && state != 48 && state != 38) {
            drawFooter(getString(0, 50), "");
            sprites[11].drawFrame(graphics, 25, 0, 320, 0, 0, 0);
        }

        // Bar frames share the same centre point; frames 1 and 2 are clipped to a width
        // proportional to their value, so only that fraction shows.
        sprites[18].drawFrame(graphics, 0, 0,120, 160, 0, 0, 0);

        // Example: heroHp 50 of heroHpMax 100 gives 50*173/100 = 86 pixels of the 173-pixel
        // bar.
        graphics.setClip(45, 23, heroHp *173 /heroHpMax, 6);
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
            if (lastTickTime % 3 == 0 && gems >0 && !playSuspended)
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
        if (quickSlotKey1 != -1 && bonusCharges[quickSlotKey1] > 0) {
            sprites[17].drawFrame(graphics, 27 + quickSlotKey1, 91, 63, 0, 0, 0);
        }

        if (quickSlotKey3 != -1 && bonusCharges[quickSlotKey3] > 0) {
            sprites[17].drawFrame(graphics, 27 + quickSlotKey3, 120, 63, 0, 0, 0);

        }

        // These triple white squares frame the icon at x 91 (left slot) or x 120 (right slot), and
        // they start the flash message.
        if (Actor.isSaved) {
            graphics.setColor(0xFFFFFF); // 하얀색
            graphics.drawRect(77, 50, 26, 26); // 바깥 테두리
            graphics.drawRect(78, 51, 24, 24); // 안쪽 테두리
            graphics.drawRect(76, 49, 28, 28); //최외곽 테두리

            slotMessageActive = true;

        }

        if (Actor.isRestarting) {
            graphics.setColor(0xFFFFFF); // 하얀색
            graphics.drawRect(107, 50, 26, 26); // 바깥 테두리
            graphics.drawRect(108, 51, 24, 24); // 안쪽 테두리
            graphics.drawRect(106, 49, 28, 28); //최외곽 테두리

            slotMessageActive = true;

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
    private static boolean isBoostRunning() {
        return bonus1Active || bonus2Active || bonus3Active || bonus4Active;
    }

    /**
     * Shows the icon of each running timed boost (item frame 27 plus the item index, as for the
     * slot icons) in a row to the right of the two slot icons.
     */
    private static void drawStatus() {
        boolean[] running = {bonus1Active, bonus2Active, bonus3Active, bonus4Active};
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
     * animation 0 while cameraMoveEnd is greater than cameraMoveFrame, then animation 1. When animation 1
     * finishes it releases the actor and sets it to null, so later calls do nothing for that
     * stage. A cameraMoveFrame of -1 turns both phases off.
     */
    private static void updateSprites() {
        if (cameraMoveEnd > cameraMoveFrame && cameraMoveFrame != -1) {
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
        } else if (cameraMoveEnd != 0 && cameraMoveFrame != 0 && cameraMoveFrame != -1) {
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
     * subtracting viewX and viewY. Each number branch returns as soon as it draws, so a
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
            graphics.drawRect(bounds[0] - viewX, bounds[1] - viewY - 20, 62, 10);

            // 남은 게이지 표시
            graphics.setColor(0xff0000);
            graphics.fillRect(bounds[0] - viewX + 1, bounds[1] - viewY - 19, Actor.alarmLevel * 60 / 40, 9);
        }

        // Kinds not in this list show kind-0 popups; the listed kinds use the else branch, which
        // has different digit bases and enemyPopupLife.
        if (actor.kind != 5 && actor.kind != 6 && actor.kind != 7 && actor.kind != 8 && actor.kind != 9
                && actor.kind != 21 && actor.kind != 11 && actor.kind != 15 && actor.kind != 16
                && actor.kind != 17 && actor.kind != 18 && actor.kind != 19 && actor.kind != 20
                && actor.kind != 22) {
            if (actor.kind == 0) {
                // Moves one pending value from effectValues into the actor's history slot; after
                // slot 4 the pending index wraps to 0.
                if (damagePopupIndex != 0) {
                    actor.historyX[damagePopupIndex - 1] = effectValues[damagePopupIndex - 1];
                    if (damagePopupIndex == 4) {
                        damagePopupIndex = 0;
                    }
                }

                // Each of the five history slots pairs a value (historyX) with its age in frames
                // (historyY); the slot is cleared once its age reaches playerPopupLife.
                for (int j = 0; j < 5; j++) {
                    if (actor.historyX[j] != 0) {

                        if (actor.historyY[j] >= playerPopupLife) {
                            effectValues[j] = 0;
                            actor.historyX[j] = 0;
                            actor.historyY[j] = 0;
                        } else {
                            int hundredsFrame, tensFrame, onesFrame;
                            int value = actor.historyX[j];
                            int dir = 0;
                            int suffix;

                            // Digit frames are base plus digit, with base 45 facing left and 55
                            // facing right. Example: 237 facing right gives hundreds 57, tens 58,
                            // ones 62, and suffix frame 66.
                            if (actor.facingLeft) { // 좌측을 볼 때
                                hundredsFrame = 45 + (value / 100);
                                tensFrame = 45 + ((value % 100) / 10);
                                onesFrame = 45 + (value % 10);
                                dir = 0; // 좌측 방향
                                suffix = 65;
                            } else {
                                hundredsFrame = 55 + (value / 100);
                                tensFrame = 55 + ((value % 100) / 10);
                                onesFrame = 55 + (value % 10);
                                dir = 1; // 우측 방향
                                suffix = 66;
                            }
                            int yOffset = 0;

                            int baseX = actor.posX - viewX;
                            // Numbers sit at the top of attackBox vertically, with hundreds at
                            // baseX, tens at +10 and ones at +20.
                            int baseY = actor.attackBox[1] - viewY;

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

                            if (!(hundredsFrame == 45 && hundredsFrame == 55 && tensFrame == 45 && tensFrame == 55)) {
                                if ((hundredsFrame != 45 && hundredsFrame != 55) || (tensFrame == 45 && tensFrame == 55)) { //100의자리가 있는 경우
                                    sprites[15].drawFrame(graphics, onesFrame, frameIndex, baseX + (10) + (offsetPixels), baseY, dir, 0, 0);
                                    sprites[15].drawFrame(graphics, tensFrame, frameIndex, baseX + (10), baseY, dir, 0, 0);
                                    sprites[15].drawFrame(graphics, hundredsFrame, frameIndex, baseX, baseY, dir, 0, 0);
                                    // The suffix frame is drawn last, at the ones position here,
                                    // and at +29 or +38 in the shorter forms.
                                    sprites[15].drawFrame(graphics, suffix, frameIndex, baseX + (10) + (offsetPixels), baseY, dir, 0, 0);
                                    return;
                                }
                                if ((hundredsFrame != 45 && hundredsFrame != 55) || (tensFrame != 45 && tensFrame != 55)) { //10의자리가 있는 경우
                                    sprites[15].drawFrame(graphics, onesFrame, frameIndex, baseX + (10) + (offsetPixels), baseY, dir, 0, 0);
                                    sprites[15].drawFrame(graphics, tensFrame, frameIndex, baseX + (10), baseY, dir, 0, 0);
                                    sprites[15].drawFrame(graphics, suffix, frameIndex, baseX + (10) + (offsetPixels) + (9), baseY, dir, 0, 0);
                                    return;
                                }
                                //1의자리만 있는 경우
                                sprites[15].drawFrame(graphics, onesFrame, frameIndex, baseX + (10) + (offsetPixels), baseY, dir, 0, 0);
                                sprites[15].drawFrame(graphics, suffix, frameIndex, baseX + (10) + (offsetPixels) + (18), baseY, dir, 0, 0);
                                return;
                            }
                        }
                    }
                }
            }
        }
        else {
            // Same popup scheme for the listed kinds, but with digit bases 11 (left) and 35
            // (right), no suffix frame, and expiry at enemyPopupLife.
            for (int j = 0; j < 5; j++) {
                if (actor.historyX[j] != 0) {

                    if (actor.historyY[j] >= enemyPopupLife) {
                        actor.historyX[j] = 0;
                        actor.historyY[j] = 0;

                    } else {
                        int hundredsFrame, tensFrame, onesFrame;
                        int value = actor.historyX[j];
                        int dir = 0;

                        if (actor.facingLeft) { // 좌측을 볼 때
                            // Example: 45 facing left gives hundreds frame 11, tens 15 and ones
                            // 16.
                            hundredsFrame = 11 + (value / 100);
                            tensFrame = 11 + ((value % 100) / 10);
                            onesFrame = 11 + (value % 10);
                            dir = 0; // 좌측 방향
                        } else {
                            hundredsFrame = 35 + (value / 100);
                            tensFrame = 35 + ((value % 100) / 10);
                            onesFrame = 35 + (value % 10);
                            dir = 1; // 우측 방향
                        }

                        int yOffset = 0;

                        int baseX = actor.posX - viewX;
                        int baseY = actor.attackBox[1] - viewY;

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

                        if (!(hundredsFrame == 45 && hundredsFrame == 55 && tensFrame == 45 && tensFrame == 55)) {

                            if ((hundredsFrame != 11 && hundredsFrame != 35) || (tensFrame == 11 && tensFrame == 35)) { //100의자리가 있는 경우
                                sprites[15].drawFrame(graphics, onesFrame, frameIndex, baseX + (10) + (offsetPixels), baseY, dir, 0, 0);
                                sprites[15].drawFrame(graphics, tensFrame, frameIndex, baseX + (10), baseY, dir, 0, 0);
                                sprites[15].drawFrame(graphics, hundredsFrame, frameIndex, baseX, baseY, dir, 0, 0);
                                return;
                            }
                            if ((hundredsFrame != 11 && hundredsFrame != 35) || (tensFrame != 11 && tensFrame != 35)) { //10의자리가 있는 경우
                                sprites[15].drawFrame(graphics, onesFrame, frameIndex, baseX + (10) + (offsetPixels), baseY, dir, 0, 0);
                                sprites[15].drawFrame(graphics, tensFrame, frameIndex, baseX + (10), baseY, dir, 0, 0);
                                return;
                            }
                            //1의자리만 있는 경우
                            sprites[15].drawFrame(graphics, onesFrame, frameIndex, baseX + (10) + (offsetPixels), baseY, dir, 0, 0);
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

        if (stageTypes[stage] == 2) {

            if (layerIndex == 0) {
                openResource("/22");
                bottomTileSprite = loadSprite(layerSpriteIds[stage * 2 + 0]);
                topTileSprite = loadSprite(layerSpriteIds[stage * 2 + 1]);
                closeStream();

                // paletteIndex must be set before blendPalette, which reads bottomTileSprite's palette
                // through that index; gameScene must already be loaded.
                byte paletteA = layerPalettes[stage * 2 + 0];
                bottomTileSprite.paletteIndex = paletteA;
                bottomTileSprite.configure(paletteA, 0, -1, -1);

                blendPalette();

                byte paletteB = layerPalettes[stage * 2 + 1];
                topTileSprite.paletteIndex = paletteB;
                topTileSprite.configure(paletteB, 0, -1, -1);
                topTileSprite.releaseModuleData();
                // Frame 0 of the chosen palette is the whole top-layer tile sheet; dropping
                // topTileSprite afterwards leaves only that image referenced.
                topTileSheet = topTileSprite.moduleImages[paletteB][0];
                topTileSprite = null;
            }

        } else if (layerIndex == 0) { // load layer a

            openResource("/22");
            bottomTileSprite = loadSprite(layerSpriteIds[stage * 2 + 0]);
        } else if (layerIndex == 1) { // load layer b

            // A sprite number of -1 means the stage has no top layer, so topTileSprite stays as it was
            // and step 3 skips it if it is null.
            if (layerSpriteIds[stage * 2 + 1] != -1) {
                topTileSprite = loadSprite(layerSpriteIds[stage * 2 + 1]);
            }
            closeStream();

        } else if (layerIndex == 2) { // decode layer a
            if (bottomTileSprite != null) {
                bottomTileSprite.paletteIndex = 0;
                // Non-blend stages always decode the bottom layer with palette 0.
                bottomTileSprite.configure(0, 0, -1, -1);
                bottomTileSprite.releaseModuleData();
            }
        } else if (layerIndex == 3) { // decode layer b
            if (topTileSprite != null) {
                byte paletteB = layerPalettes[stage * 2 + 1];

                topTileSprite.paletteIndex = paletteB;
                topTileSprite.configure(paletteB, 0, -1, -1);
                topTileSprite.releaseModuleData();

                topTileSheet = topTileSprite.moduleImages[paletteB][0];
                topTileSprite = null;
            }
        }

        // Asks for a collection after each step to free the load buffers between large
        // allocations.
        System.gc();
    }

    private static void clearTileImage(){
        topTileSheet = null;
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
     * of bottomTileSprite's current palette. Each cell keeps the source alpha and blends each RGB channel
     * through blendChannel. drawBottomTileBlend later indexes it by the low byte of the mask pixel
     * and the low byte of the tile pixel.
     */
    private static void blendPalette() {
        int[] tilePalette = bottomTileSprite.palettes[bottomTileSprite.paletteIndex];
        int[] maskPalette = gameScene.palettes[0];

        int count = tilePalette.length;
        int rows = maskPalette.length;

        blendedTiles = new int[rows][];

        for (int row = 0; row < rows; row++) {
            blendedTiles[row] = new int[count];
        }

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < count; col++) {
                int alpha = (tilePalette[col]) & 0xff000000;
                int red = blendChannel((tilePalette[col] & 0xff0000) >> 16, (maskPalette[row] & 0xff0000) >> 16) << 16;
                int green = blendChannel((tilePalette[col] & 0xff00) >> 8, (maskPalette[row] & 0xff00) >> 8) << 8;
                int blue = blendChannel((tilePalette[col]) & 0xff, (maskPalette[row]) & 0xff);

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
                if (stageTypes[stage] == 3) {
                    // Rows wrap every 18 and are made non-negative, so negative rows still land in
                    // the grid; columns wrap every 13.
                    int wrappedRow = row % 18;
                    if (wrappedRow < 0) {
                        wrappedRow += 18;
                    }
                    drawBottomTile(graphics, x2, y2, cachedTiles[col % 13][wrappedRow]);
                } else if (stageTypes[stage] == 2) {
                    drawBottomTileBlend(graphics, x2, y2, col + row * mapCols);
                } else {
                    drawBottomTile(graphics, x2, y2, col + row * mapCols);
                }
                y2 += 20;
            }
            x2 += 20;
        }
    }

    /**
     * Same viewport walk as drawBottomMap, but over the top-layer bytes, with topMapCols as the
     * row stride and topTileSheet as the tile sheet.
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
                drawTopTile(graphics, x2, y2, col + row * topMapCols);
                y2 += 20;
            }
            x2 += 20;
        }
    }

    /**
     * Draws one top-layer cell: it returns if no top map is loaded or the cell byte is 0xff.
     * Otherwise it cuts the tile out of the topTileSheet sheet, flips it as needed and anchors it
     * top-left (20 = TOP|LEFT).
     */
    private static void drawTopTile(Graphics graphics, int x, int y, int cell) {
        if (topIndex == null) {
            return;
        }

        if ((topIndex[cell] & 0xff) == 0xff) {
            return;
        }

        int type = 0;
        int tile = topIndex[cell] & 0xff;

        // 타일마다 2비트의 반전 플래그
        int flags = topFlags[cell >> 2] & 0xff;
        // Four 2-bit codes per byte, with the first cell in the high bits, because minus binds
        // tighter than shift. Example: cell 6 reads byte 1 shifted by (3-2)<<1 = 2.
        int bits = (flags >> (3 - (cell & 3) << 1)) & 3;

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
        int sx = ((tile * 20) % topTileSheet.getWidth());
        int sy = ((tile * 20) / topTileSheet.getWidth()) * 20;

        graphics.drawRegion(topTileSheet, sx, sy, 20, 20, type, x, y, 20);
    }

    /**
     * Draws one plain bottom cell using its own 20×20 frame; tile byte 255 is empty and skipped,
     * and the flip code follows the same packing as drawTopTile.
     */
    private static void drawBottomTile(Graphics graphics, int x, int y, int cell) {
        if ((cell < 0) || (cell >= bottomIndex.length)) {
            System.out.println("invalid bottom map index : " + cell);
        }
        if ((bottomIndex[cell] & 0xff) == 255) {
            return;
        }

        int type = 0;
        int tile = bottomIndex[cell] & 0xff;

        int flags = bottomFlags[cell >> 2] & 0xff;
        int bits = (flags >> (3 - (cell & 3) << 1)) & 3;

        if (bits != 0) {
            if ((bits & 1) != 0) {
                type = 2;
            }
            if ((bits & 2) != 0) {
                type |= 1;
            }
        }

        graphics.drawRegion(bottomTileSprite.moduleImages[bottomTileSprite.paletteIndex][tile], 0, 0, 20, 20, type, x, y, 20);
    }

    /**
     * Draws one bottom cell of a blend stage: it either draws the plain frame or composites the
     * tile with a mask tile through blendedTiles. It needs tilePixelBuf, maskPixelBuf and blendPixelBuf to hold at
     * least 400 entries.
     */
    private static void drawBottomTileBlend(Graphics graphics, int x, int y, int cell) {
        if ((cell < 0) || (cell >= bottomIndex.length)) {
            System.out.println("invalid bottom map index : " + cell);
            // An out-of-range index is logged and also sets state to 11.
            state = 11;
        }
        if ((bottomIndex[cell] & 0xff) == 255) {
            return;
        }

        int type = 0;
        int tile = bottomIndex[cell] & 0xff;

        int flags = bottomFlags[cell >> 2] & 0xff;
        int bits = (flags >> (3 - (cell & 3) << 1)) & 3;

        if (bits != 0) {
            if ((bits & 1) != 0) {
                type = 2;
            }
            if ((bits & 2) != 0) {
                type |= 1;
            }
        }

        if ((maskTileIndex[cell] & 0xff & 0x80) == 0x80) {
            graphics.drawRegion(bottomTileSprite.moduleImages[bottomTileSprite.paletteIndex][tile], 0, 0, 20, 20, type, x, y, 20);
            return;
        }

        // The tile's pixels are fetched already flipped by bits and copied, because the next
        // getPixels call fills a separate source.
        int[] tilePixels = bottomTileSprite.getPixels(tile, bits);
        System.arraycopy(tilePixels, 0, tilePixelBuf, 0, 400);

        int maskIndex = maskTileIndex[cell] & 0xff;
        int maskFlags = maskTileFlags[cell >> 2] & 0xff;
        int maskBits = (maskFlags >> (3 - (cell & 3) << 1)) & 3;

        tilePixels = gameScene.getPixels(maskIndex, maskBits);
        System.arraycopy(tilePixels, 0, maskPixelBuf, 0, 400);

        // 마스크 색상과 타일 색상을 미리 계산한 혼합표로 합성
        boolean hasAlpha = false;
        // Each output pixel is a table lookup; if any result is not fully opaque, drawRGB is told
        // to process alpha so transparent pixels show through.
        for (int j = 0; j < 400; j++) {
            int rgb = blendedTiles[maskPixelBuf[j] & 0xff][tilePixelBuf[j] & 0xff];

            if ((rgb & 0xff000000) != 0xff000000) {
                hasAlpha = true;
            }
            blendPixelBuf[j] = rgb;
        }

        graphics.drawRGB(blendPixelBuf, 0, 20, x, y, 20, 20, hasAlpha);
    }

    /*
     * Holds the game's shared static state and drives level loading and actor bookkeeping for a MIDP
     * canvas. Level loading is split into numbered steps in loadStage. Each step does one piece of
     * work and returns false, until a step above 77 closes the stream and returns true. Level objects
     * are parsed from levelData into Actors kept in activeActors, and slots emptied by removal are
     * recycled through freeSlots. Each object's state is also saved as a 14-byte record in actorBuffer
     * so a restart can restore it. Tile lookups read the grid that loadTileData loads, whose width and
     * height come from mapCols and mapRows.
     */

    /**
     * Stores the actor in the most recently freed slot if there is one, otherwise appends it. When
     * no slot is free and activeCount has reached maxActors, the actor is silently dropped.
     */
    public static final void addActor(Actor actor) {
        // -98 marks the actor as tied to no saved record; loadLevelObjects writes the record index
        // back after this call.
        actor.sightRange = -98;
        if (freeCount > 0) {
            activeActors[freeSlots[--freeCount]] = actor;
            return;
        }
        if (activeCount >= maxActors) {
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
                // Only actors that carry a record index have a recordMarks entry to mark.
                if (actor.sightRange != -98) {
                    recordMarks[actor.sightRange] = -99;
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
    public static final void saveProgress(boolean save) {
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
        return stageTypes[stage] == 3;
    }

    /**
     * Reloads stage n from the loading screen, freeing the current level first, the same way the
     * menus start a stage.
     */
    public static final void reloadStage(int n) {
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
    public static final Actor findActiveById(int id) {
        if (activeHead != null && activeHead.age == id) {
            return activeHead;
        }
        for (int a = 0; a < activeCount; a++) {
            if (activeActors[a] != null && activeActors[a].age == id) {
                return activeActors[a];
            }
        }
        return null;
    }

    /**
     * Appends to the pending list; once maxPending entries are held, further actors are ignored.
     */
    public static final void addPending(Actor a) {
        if (pendingSize >= maxPending) {
            return;
        }
        pendingActors[pendingSize++] = a;
    }

    /**
     * Nulls every used entry before resetting the count, so the pool keeps no references to old
     * actors.
     */
    public static final void clearPending() {
        for (int a = 0; a < pendingSize; a++) {
            pendingActors[a] = null;
        }
        pendingSize = 0;
    }

    /**
     * Linear search of the pending list by id (age); returns null when nothing matches.
     */
    public static final Actor findPendingById(int id) {
        for (int a = 0; a < pendingSize; a++) {
            if (pendingActors[a] != null && pendingActors[a].age == id) {
                return pendingActors[a];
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
     * Parses levelData into actors. With restore false it zeroes recordMarks and saves each object's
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
            for (int i = 0; i < maxActors; i++) {
                recordMarks[i] = 0;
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
                int low = levelData[ndx++] & 0xff;
                int high = levelData[ndx++] << 8;
                args[i] = (short) (low + high);
            }

            if ((a = new Actor(args)).kind != 0 && a.kind != 77) {
                // This record index is also the link removeActor uses to mark the object.
                a.sightRange = order++;
                if (!restore) {
                    saveActor(a, order - 1);
                } else {
                    // removed objects are marked with -99 in recordMarks
                    if (recordMarks[order - 1] == -99) {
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
        cameraZone = null;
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
            spriteNeeded[a] = 0;
        }

        short[] args = new short[20];
        int ndx = 0;

        while (ndx < levelData.length) {
            byte numArgs = levelData[ndx++];

            for (int i = 0; i < numArgs; i++) {
                int low = levelData[ndx++] & 0xff;
                int high = levelData[ndx++] << 8;
                args[i] = (short) (low + high);
            }

            if (args[0] >= Actor.tileToFrameMap.length || Actor.tileToFrameMap[args[0]] == -1) {
                continue;
            }

            spriteNeeded[Actor.tileToFrameMap[args[0]]] = 1;
            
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
    private static boolean loadStage(int step) {
        try {
            // Step 1 drops references held from the previous level so their memory can be
            // reclaimed before new assets arrive.
            if (step == 1) {
                clearKeys();
                resetCounters();
                if (offscreenImage != null) {
                    offscreenImage = null;
                }
                if (Game.stage == 8) {
                    challengeTaken[5] = 1;
                }
                if (currentPanel != null) {
                    sprites[10] = null;
                    currentPanel = null;
                }
                if (sprites[58] != null) {
                    sprites[58] = null;
                    specialAttack0Anim = null;
                }
                if (sprites[24] != null) {
                    sprites[24] = null;
                    specialAttack1Anim = null;
                }
                if (sprites[25] != null) {
                    sprites[25] = null;
                    specialAttack3Anim = null;
                }
                if (sprites[26] != null) {
                    sprites[26] = null;
                    specialAttack4Anim = null;
                }
                if (sprites[57] != null) {
                    sprites[57] = null;
                    specialAttack2Anim = null;
                }
                if (sprites[4] != null) {
                    sprites[4] = null;
                }
                if (upKeyHint != null) {
                    upKeyHint = null;
                    leftKeyHint = null;
                    rightKeyHint = null;
                    downKeyHint = null;
                }
                if (exitActor != null) {
                    exitActor = null;
                }
                splashImage = null;
                bufferImage = null;
                bufferGraphics = null;
                backdropImage = null;
                cameraMoveFrame = -1;
                return false;
            }

            if (step == 2) {
                ensureBuffer();
                return false;
            }

            if (step == 3) {
                loadTileData(Game.stage);
                return false;
            }

            // Steps 4 to 7 map to loadLevelAssets arguments 0 to 3; step 5, for example, loads
            // asset 1.
            if (step < 8) {
                loadLevelAssets(step - 4);
                return false;
            }

            if (step == 8) {
                loadLevel(Game.stage);
                return false;
            }

            // The resource opened here is not closed in this step; step 73 calls closeStream.
            if (step == 9) {
                openResource("/2");
                markLoadedSprites();
                return false;
            }

            if (step < 73) {
                // Steps 10 to 72 load sprite step-10 only when markLoadedSprites flagged it, so
                // step 25 loads sprite 15 only if the level uses it.
                int spriteId = step - 10;
                
                if (spriteNeeded[spriteId] == 1) {
                    // Sprite 0 is the only flagged sprite whose configuration depends on the mode
                    // and on Actor.menuDepth.
                    if (spriteId == 0) {
                        if (isIdle()) {
                            sprites[0] = loadSprite(0);
                            sprites[0].configure(0, 0, 141, -1);
                            sprites[0].releaseModuleData();
                        } else {
                            if (Actor.menuDepth != 4) {
                                sprites[0] = loadSprite(0);
                                sprites[0].configure(0, 0, 207, -1);
                                sprites[0].releaseModuleData();
                            } else {
                                sprites[0] = loadSprite(0);
                                sprites[0].configure(0, 0, -1, -1);
                                sprites[0].releaseModuleData();
                            }
                        }
                    } else {
                        sprites[spriteId] = loadSprite(spriteId);
                        sprites[spriteId].configure(0, 0, -1, -1);
                        sprites[spriteId].releaseModuleData();
                    }

                    System.gc();
                }

                // Besides the flagged sprite, some steps also load extra sprites. Steps 54 to 70
                // return early, while 51 to 53 and 71 fall through to the shared return.
                if (step == 51 && sprites[11] == null) {
                    sprites[11] = loadSprite(11);
                    sprites[11].configure(0, 0, -1, -1);
                    sprites[11].releaseModuleData();
                }

                if (step == 52) {
                    if (focusActor == null) {
                        focusActor = new Actor();
                    }
                    focusActor.sprite = loadSprite(54);
                    focusActor.sprite.configure(0, 0, -1, -1);
                    focusActor.sprite.releaseModuleData();
                    focusActor.setAnimation(1);

                    if (cursor == null) {
                        cursor = new Actor();
                    }
                    cursor.sprite = loadSprite(55);
                    cursor.sprite.configure(0, 0, -1, -1);
                    cursor.sprite.releaseModuleData();
                }

                if (step == 53) {
                    sprites[17] = loadSprite(17);
                    sprites[17].configure(0, 0, -1, -1);
                    sprites[17].releaseModuleData();
                }

                // Sprite 41 is needed only as an overlay while sprite 18 is configured; afterwards
                // both the overlay link and the sprite 41 slot are cleared.
                if (step == 54) {
                    sprites[18] = loadSprite(18);
                    sprites[41] = loadSprite(41);
                    sprites[41].pixelsOnly = true;
                    sprites[41].configure(0, 0, -1, -1);
                    sprites[41].pixelsOnly = false;
                    sprites[18].overlay = sprites[41];
                    sprites[18].configure(0, 0, -1, -1);
                    sprites[18].releaseModuleData();
                    sprites[18].overlay = null;
                    sprites[41] = null;

                    // Timing 3 of sprite 18 is kept in animLength for use after loading.
                    animLength = sprites[18].frameCount(3);
                    return false;
                }

                if (step == 55) {
                    sprites[7] = loadSprite(7);
                    sprites[7].configure(0, 0, -1, -1);
                    sprites[7].releaseModuleData();
                    return false;
                }

                if (step == 56) {
                    sprites[15] = loadSprite(15);
                    sprites[15].configure(0, 0, -1, -1);
                    sprites[15].releaseModuleData();
                    enemyPopupLife = sprites[15].frameCount(35);
                    playerPopupLife = sprites[15].frameCount(45);
                    return false;
                }

                if (step == 57) {
                    if (isInPlay() && Actor.menuDepth == 1 || isSelecting()) {
                        sprites[23] = loadSprite(23);
                        sprites[23].configure(0, 0, -1, -1);
                        sprites[23].releaseModuleData();
                    }
                    return false;
                }

                if (step == 58) {
                    if (isInPlay() && Actor.menuDepth == 1 || isSelecting()) {
                        sprites[22] = loadSprite(22);
                        sprites[22].configure(0, 0, -1, -1);
                        sprites[22].releaseModuleData();
                    }
                    return false;
                }

                if (step == 59) {
                    sprites[27] = loadSprite(27);
                    sprites[27].configure(0, 0, -1, -1);
                    sprites[27].releaseModuleData();
                    return false;
                }

                // The three dialog actors share the menu actor's sprite rather than loading
                // copies. The group is created once and kept while upKeyHint stays non-null.
                if (step == 60) {
                    if (upKeyHint == null) {
                        upKeyHint = new Actor();
                        upKeyHint.sprite = loadSprite(8);
                        upKeyHint.sprite.configure(0, 0, -1, -1);
                        upKeyHint.sprite.releaseModuleData();
                        leftKeyHint = new Actor();
                        leftKeyHint.sprite = upKeyHint.sprite;
                        rightKeyHint = new Actor();
                        rightKeyHint.sprite = upKeyHint.sprite;
                        downKeyHint = new Actor();
                        downKeyHint.sprite = upKeyHint.sprite;
                    }
                    return false;
                }

                if (step == 61) {
                    if (menuPanel == null) {
                        menuPanel = new Actor();
                        menuPanel.sprite = loadSprite(49);
                        menuPanel.sprite.configure(0, 0, -1, -1);
                        menuPanel.sprite.releaseModuleData();
                    }
                    if (effectSprite == null && spriteNeeded[60] == 1) {
                        effectSprite = new Actor();
                        effectSprite.sprite = loadSprite(59);
                        effectSprite.sprite.configure(0, 0, -1, -1);
                        effectSprite.sprite.releaseModuleData();
                    }
                    return false;
                }

                if (step == 62) {
                    if (sprites[6] == null) {
                        sprites[6] = loadSprite(6);
                        sprites[6].configure(0, 0, -1, -1);
                        sprites[6].releaseModuleData();
                    }

                    if (!isInPlay()) {
                        // Outside alt mode the backdrop is loaded here; step 1 and resetGameState
                        // release it.
                        backdropImage = Image.createImage("/maps.png");
                    }
                    return false;
                }

                if (step == 63) {
                    // The panel is created once and reused; step 1 releases it together with
                    // sprite 10.
                    if (currentPanel == null && !isIdle()) {
                        sprites[10] = loadSprite(10);
                        sprites[10].configure(0, 0, -1, -1);
                        sprites[10].releaseModuleData();
                        currentPanel = new Actor();
                        currentPanel.sprite = sprites[10];
                        currentPanel.posX = 120;
                        currentPanel.posY = 160;
                    }
                    return false;
                }

                if (step == 64) {
                    sprites[16] = loadSprite(16);
                    sprites[16].configure(0, 0, -1, -1);
                    sprites[16].releaseModuleData();
                    return false;
                }

                if (step == 65) {
                    sprites[8] = loadSprite(8);
                    sprites[8].configure(0, 0, -1, -1);
                    sprites[8].releaseModuleData();
                    return false;
                }

                if (step == 66) {
                    if (!isInPlay() && portraitActor == null) {
                        portraitActor = new Actor();
                        portraitActor.sprite = loadSprite(56);
                        portraitActor.sprite.configure(0, 0, -1, -1);
                        portraitActor.sprite.releaseModuleData();
                    }
                    if (stageMarker == null) {
                        stageMarker = new Actor();
                    }
                    return false;
                }

                if (step == 67) {
                    if (isInPlay()) {
                        switch (Actor.menuDepth) {
                            case 1:
                                sprites[50] = loadSprite(50);
                                sprites[50].configure(0, 0, -1, -1);
                                sprites[50].releaseModuleData();
                                break;
                            case 2:
                                sprites[53] = loadSprite(53);
                                sprites[53].configure(0, 0, -1, -1);
                                sprites[53].releaseModuleData();
                                break;
                            case 3:
                                sprites[51] = loadSprite(51);
                                sprites[51].configure(0, 0, -1, -1);
                                sprites[51].releaseModuleData();
                                break;
                            case 4:
                                sprites[52] = loadSprite(52);
                                sprites[52].configure(0, 0, -1, -1);
                                sprites[52].releaseModuleData();
                                break;
                        }
                    }
                    return false;
                }

                if (step == 68) {
                    if (bonusActor == null && isInPlay() && Actor.menuDepth == 2) {
                        bonusActor = new Actor();
                        bonusActor.sprite = loadSprite(61);
                        bonusActor.sprite.configure(0, 0, -1, -1);
                        bonusActor.sprite.releaseModuleData();

                        // Both extra bonus actors share bonusActor's sprite, so one load serves
                        // all three.
                        bonusActorB = new Actor();
                        bonusActorB.sprite = bonusActor.sprite;

                        bonusActorC = new Actor();
                        bonusActorC.sprite = bonusActor.sprite;
                    }
                    return false;
                }

                if (step == 69) {
                    if (!isInPlay()) {
                        if (exitActor == null) {
                            exitActor = new Actor();
                        }
                        exitActor.sprite = loadSprite(62);
                        exitActor.sprite.configure(0, 0, -1, -1);
                        exitActor.sprite.releaseModuleData();
                    }
                    return false;
                }

                if (step == 70) {
                    if (isSelecting()) {
                        sprites[50] = loadSprite(50);
                        sprites[50].configure(0, 0, -1, -1);
                        sprites[50].releaseModuleData();
                    }
                    return false;
                }

                if (step == 71) {
                    if (isSelecting()) {
                        sprites[24] = loadSprite(24);
                        sprites[24].configure(0, 0, -1, -1);
                        sprites[24].releaseModuleData();
                    }
                }

                return false;
            }

            // Closes the sprite resource that step 9 opened.
            if (step == 73) {
                closeStream();
                return false;
            }

            if (step == 74) {
                // Loads an item sprite only for stages 3, 5, 6, 7 and 9; any other stage loads
                // nothing in this step.
                switch (Game.stage) {
                    case 9:
                        if (itemActorE == null) {
                            itemActorE = new Actor();
                        }
                        itemActorE.sprite = loadSprite(48);
                        itemActorE.sprite.configure(0, 0, -1, -1);
                        itemActorE.sprite.releaseModuleData();
                        break;
                    case 6:
                        if (itemActorB == null) {
                            itemActorB = new Actor();
                        }
                        itemActorB.sprite = loadSprite(45);
                        itemActorB.sprite.configure(0, 0, -1, -1);
                        itemActorB.sprite.releaseModuleData();
                        break;
                    case 3:
                        if (itemActorA == null) {
                            itemActorA = new Actor();
                        }
                        itemActorA.sprite = loadSprite(44);
                        itemActorA.sprite.configure(0, 0, -1, -1);
                        itemActorA.sprite.releaseModuleData();
                        break;
                    case 5:
                        if (itemActorD == null) {
                            itemActorD = new Actor();
                        }
                        itemActorD.sprite = loadSprite(47);
                        itemActorD.sprite.configure(0, 0, -1, -1);
                        itemActorD.sprite.releaseModuleData();
                        break;
                    case 7:
                        if (highlight == null) {
                            highlight = new Actor();
                        }
                        highlight.sprite = loadSprite(46);
                        highlight.sprite.configure(0, 0, -1, -1);
                        highlight.sprite.releaseModuleData();
                        break;
                }
                return false;
            }

            if (step == 75) {
                if (!isInPlay()) {
                    // stageMarker must exist by now; step 66 creates it.
                    stageMarker.sprite = loadSprite(39);
                    stageMarker.sprite.configure(0, 0, -1, -1);
                    stageMarker.sprite.releaseModuleData();
                }
                sprites[9] = loadSprite(9);
                sprites[9].configure(0, 0, -1, -1);
                sprites[9].releaseModuleData();
                return false;
            }

            if (step == 76) {
                if (isInPlay()) {
                    sprites[58] = loadSprite(58);
                    sprites[58].configure(0, 0, -1, -1);
                    sprites[58].releaseModuleData();

                    switch (Actor.menuDepth) {
                        case 1:
                            sprites[24] = loadSprite(24);
                            sprites[24].configure(0, 0, -1, -1);
                            sprites[24].releaseModuleData();
                            break;
                        case 2:
                            sprites[57] = loadSprite(57);
                            sprites[57].configure(0, 0, -1, -1);
                            sprites[57].releaseModuleData();
                            break;
                        case 3:
                            sprites[25] = loadSprite(25);
                            sprites[25].configure(0, 0, -1, -1);
                            sprites[25].releaseModuleData();
                            break;
                        case 4:
                            sprites[26] = loadSprite(26);
                            sprites[26].configure(0, 0, -1, -1);
                            sprites[26].releaseModuleData();
                            break;
                    }
                }
                return false;
            }

            if (step == 77) {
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

            if (step <= 77) {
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
        travelLockedNotice = false;
        travelNoticeTimer = 0;
        offsetX = 0;
        cameraY2 = 0;
        cameraX = 0;
        bonusPoints = 0;
    }

    /**
     * Tears down the whole level: actors, level sprites, menu, dialog and bonus actors, tile data
     * and buffers, so the next load starts from nothing. Sprite 10 survives. When keepProgressOnReset is
     * set, key states and challengeTaken survive this one reset and the flag is cleared.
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
            specialAttack0Anim = null;
        }
        if (sprites[24] != null) {
            sprites[24] = null;
            specialAttack1Anim = null;
        }
        if (sprites[25] != null) {
            sprites[25] = null;
            specialAttack3Anim = null;
        }
        if (sprites[26] != null) {
            sprites[26] = null;
            specialAttack4Anim = null;
        }
        if (sprites[57] != null) {
            sprites[57] = null;
            specialAttack2Anim = null;
        }
        if (sprites[4] != null) {
            sprites[4] = null;
        }
        if (upKeyHint != null) {
            upKeyHint = null;
            leftKeyHint = null;
            rightKeyHint = null;
            downKeyHint = null;
        }
        if (exitActor != null) {
            exitActor = null;
        }
        if (portraitActor != null) {
            portraitActor = null;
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
        cameraMoveFrame = -1;
        blendedTiles = (int[][]) null;
        backdropImage = null;

        Actor.resetStatics();

        if (Game.exitMarker != null) {
            exitMarker = null;
        }
        if (stageMarker != null) {
            stageMarker.sprite = null;
            stageMarker = null;
        }

        clearTileImage();
        unloadScripts();
        clearTileData();

        bottomTileSprite = null;
        topTileSprite = null;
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
        for (int a = 0; a < maxActors; a++) {
            if (drawOrder[a] != null) {
                drawOrder[a].sprite = null;
                drawOrder[a] = null;
            }
        }
        if (followedActor != null) {
            followedActor.sprite = null;
        }

        followedActor = null;
        Actor.focusActor = null;

        if (!keepProgressOnReset) {
            for (int i = 0; i < 8; i++) {
                Actor.keyStates[i] = 0;
            }

            for (int i = 0; i < 10; i++) {
                challengeTaken[i] = 0;
            }

        } else {
            keepProgressOnReset = false;
        }

        digitsDirty = false;
        scenery28Count = 0;
        scenery35Count = 0;
        scenery30Count = 0;
        fishCount = 0;
        scenery37Count = 0;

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
        for (int a = 0; a < maxActors; a++) {
            if (drawOrder[a] != null) {
                drawOrder[a].sprite = null;
                drawOrder[a] = null;
            }
        }

        loadLevelObjects(restore);
        Game.currentPanel.animFrame = 0;
        clearCounters();
        resetLevel(stage);
        resetCamera();
        resetStartState();
        initSpriteObjects();
        loadLayout();

        goalCount = 0;
        timeLeftMs = timeLimitMs;
        setState(8);
        playStageMusic();
    }

    /**
     * Reads a chunk, then reads the two unsigned shorts stored at the next chunk position into
     * mapCols and mapRows, replacing whatever the previous call left there.
     */
    private static byte[] readChunk(int offset) throws Exception {
        byte[] chunk = readBytesAt(offset);

        seekToEntry(offset + 1);
        mapCols = readUnsignedShort();
        mapRows = readUnsignedShort();

        return chunk;
    }

    /**
     * Plain chunk read that, unlike readChunk, leaves mapCols and mapRows untouched.
     */
    private static byte[] readBytes(int offset) throws Exception {
        return readBytesAt(offset);
    }

    /**
     * Loads a stage's tile data from up to two resources, and the order of reads matters. The
     * values read after the first resource's chunk 7 are copied into topMapCols and
     * topMapRows before the next readChunk overwrites them. The grid size used by getTileAt
     * comes from the last readChunk, the one for chunk 4.
     */
    private static void loadTileData(int stage) throws Exception {
        if (topLayerNames[stage] != null) {
            openResource(topLayerNames[stage]);
            topIndex = readChunk(7);
            topFlags = readBytes(9);
            topMapCols = mapCols;
            topMapRows = mapRows;
            closeStream();
        }

        openResource(levelNames[stage]);
        tileGrid = readChunk(1);
        bottomIndex = readChunk(4);
        bottomFlags = readBytes(6);
        // 20 pixels per tile; a grid 40 tiles wide and 30 high gives 800 by 600 pixels.
        mapWidth = mapCols * 20;
        mapHeight = mapRows * 20;
        closeStream();

        // -1 entries become tile 0, so a lookup never returns -1.
        for (int i = 0; i < tileGrid.length; i++) {
            if (tileGrid[i] == -1) {
                tileGrid[i] = 0;
            }
        }
        // tileUndoTop is reset to -1 after every tile load.
        tileUndoTop = -1;
    }

    /**
     * Drops all tile and message arrays; loadTileData must run again before getTileAt is used.
     */
    private static void clearTileData() {
        bottomIndex = null;
        bottomFlags = null;
        tileGrid = null;
        topIndex = null;
        topFlags = null;
        maskTileIndex = null;
        maskTileFlags = null;
    }

    /**
     * Returns the tile at a grid cell. Cells left of, right of or below the grid read as 20. Cells
     * above the top read as 0 for stages of type 3 and 20 otherwise.
     */
    public static final int getTileAt(int x, int y) {
        if (x < 0 || x >= mapCols || y >= mapRows) {
            return 20;
        }

        if (stageTypes[stage] == 3) {
            if (y < 0) {
                return 0;
            }
        } else {
            if (y < 0) {
                return 20;
            }
        }

        // stages of type 3 repeat a 13x18 tile pattern
        if (stageTypes[stage] == 3) {
            // Both coordinates are non-negative by this point, so the remainders stay in range; x
            // 30 and y 40 wrap to 4 and 4, which cachedTiles maps to a grid index.
            int tx = x % 13;
            int ty = y % 18;

            return tileGrid[cachedTiles[tx][ty]];
        }

        // Row-major lookup: with a width of 40, cell (3, 2) is index 83.
        return tileGrid[x + y * mapCols];
    }

    /*
     * Holds the game's shared state in static fields and the static routines around it. Those routines
     * are a table-driven sine, a random range, little-endian packing, a reader that pulls numbered
     * entries out of a pack split over several chunk files, menu drawing and input, and a frame-timed
     * script interpreter. Reading runs openResource (header and chunk index), then seekToEntry (switch
     * chunk, position on an entry), then readBytesAt; loadSprite, loadStrings and loadSineTable build
     * on it. Scripts run loadScripts, resetScripts and startScript, then updateScripts once per frame
     * until stopScript. Only one resource stream is open at a time, since every reader shares the same
     * static stream and offset.
     */

    /**
     * Reads 256 little-endian ints from entry 0 of pack "/23" into the table sin uses, then closes
     * the stream. The header stays cached, so a later seekToEntry on the same pack can reopen it
     * lazily.
     */
    private static void loadSineTable() throws Exception {
        openResource("/23");
        seekToEntry(0);
        sineTable = new int[256];
        for (int idx = 0; idx < 256; idx++) {
            sineTable[idx] = readInt32();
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
        return sineTable[(angle % 360 * 256) / 360];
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
        // and chunk index stay valid, and seekToEntry reopens the stream when it finds it null.
        if (resourceName != null && name.compareTo(resourceName) == 0) {
            return;
        }
        if (resourceStream != null) {
            closeStream();
        }
        resourceName = name;
        // String.class resolves the name; a leading slash makes it an absolute resource path.
        resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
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
    static final int seekToEntry(int index) throws Exception {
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
                resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
                readUnsignedShort();
                readUnsignedShort();
                for (int k = 0; k < chunkCount; k++) {
                    readUnsignedShort();
                }
            } else {
                resourceStream = resourceName.getClass().getResourceAsStream(new StringBuffer().append(resourceName).append(".").append(currentChunk).toString());
            }
            readChunkIndex();
        } else if (resourceStream == null) {
            if (currentChunk == 0) {
                resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
            } else {
                resourceStream = resourceName.getClass().getResourceAsStream(new StringBuffer().append(resourceName).append(".").append(currentChunk).toString());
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
        if ((length = seekToEntry(index)) < 0) {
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
                resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
            } else {
                resourceStream = resourceName.getClass().getResourceAsStream(new StringBuffer().append(resourceName).append(".").append(currentChunk).toString());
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

    private static void drawChoiceMenu(int screenId, int centerX, int topY) {
        // Screen 2 draws a two-column grid labelled with the name of item 0 plus a number. Rows 1
        // to menuCount / 2 go in the left column at x 60, the rest in the right column at x 180,
        // rows 23 pixels apart. With menuCount 5 the left column gets 2 rows and the right gets 3.
        if (screenId == 2) {
            for (int row = 0; row < menuCount / 2; row++) {
                if (menuCursor == row) {
                    graphics.setColor(9766421);
                    // The highlight box starts 12 pixels above the row's y and is 25 high, so it
                    // brackets the label drawn at that y.
                    graphics.fillRect(30, topY + 23 * row - 12, 60, 25);
                }
                String label = new StringBuffer().append(menuItemName(2, 0)).append(" ").append(row + 1).toString();
                drawSmallText(graphics, label, 60, topY + 23 * row, 3);
            }
            for (int row = menuCount / 2; row < menuCount; row++) {
                if (menuCursor == row) {
                    graphics.setColor(9766421);
                    graphics.fillRect(150, topY + 23 * (row - menuCount / 2) - 12, 60, 25);
                }
                String label = new StringBuffer().append(menuItemName(2, 0)).append(" ").append(row + 1).toString();
                drawSmallText(graphics, label, 180, topY + 23 * (row - menuCount / 2), 3);
            }
            // The cursor wraps over menuCount only while currentScreen is also 2; otherwise it
            // wraps over 5.
            handleMenuInput(currentScreen == 2 ? menuCount : 5);
            handleMenuSelect(currentScreen);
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
            handleMenuSelect(currentScreen);
        } else {
            // One row per actionTable entry, 23 pixels apart. centerX supplies the
            // x position of every row. Screens 0 and 3 never highlight the cursor row.
            int row = 0;
            for (int item = 0; item < actionTable[screenId].length; item++) {
                int color = 16777215;
                if (screenId != 0 && screenId != 3 && menuCursor == item) {
                    color = 16711680;
                }
                String label = menuItemName(screenId, item);
                // The item whose string id is 34 shows ": " followed by string 32 or 33, depending
                // on audioReady.
                if (actionTable[screenId][item] == 34) {
                    drawSmallTextColored(graphics, color, new StringBuffer().append(label).append(": ").append(audioReady ? getString(0, 32) : getString(0, 33)).toString(), centerX, row * 23 + topY, 3);
                } else {
                    drawSmallTextColored(graphics, color, label, centerX, row * 23 + topY, 3);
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
        scriptBlocks = new byte[layerCount][][];
        mapShortsA = new short[layerCount];
        scriptCursors = new int[layerCount][];
        for (int layer = 0; layer < layerCount; layer++) {
            mapShortsA[layer] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
            pos += 2;
            byte blockCount = data[pos++];
            pos += 2;
            scriptBlocks[layer] = new byte[blockCount][];
            scriptCursors[layer] = new int[blockCount];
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
                                pos += (opcode - 34) % 3 + 1 << 1;
                                break;
                            case 34:
                            case 35:
                            case 36:
                                pos += 2;
                                pos += (opcode - 34) % 3 + 1 << 1;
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
                scriptBlocks[layer][block] = new byte[length + 2];
                scriptCursors[layer][block] = entriesStart - blockStart;
                System.arraycopy(data, blockStart, scriptBlocks[layer][block], 0, length);
                scriptBlocks[layer][block][length] = (byte) (scriptCursors[layer][block] & 255);
                scriptBlocks[layer][block][length + 1] = (byte) (scriptCursors[layer][block] >> 8 & 255);
            }
        }
        // The clocks are created here, and resetScripts then marks every layer idle at -1.
        scriptClocks = new short[layerCount];
        resetScripts();
    }

    /**
     * Clears scriptsPaused, marks every layer's clock -1 and rewinds each block's cursor from the
     * two bytes loadScripts appended.
     */
    public static final void resetScripts() {
        scriptsPaused = false;
        for (int idx = 0; idx < scriptClocks.length; idx++) {
            scriptClocks[idx] = -1;
        }
        for (int layer = 0; layer < mapShortsA.length; layer++) {
            byte[][] blocks = scriptBlocks[layer];
            for (int block = 0; block < blocks.length; block++) {
                byte[] blockData = blocks[block];
                scriptCursors[layer][block] = (blockData[blockData.length - 2] & 255) + (blockData[blockData.length - 1] << 8 & 255);
            }
        }
    }

    /**
     * After this, hasActiveScripts still works because it checks scriptClocks for null.
     * updateScripts and resetScripts do not check, so loadScripts must run again before they are
     * called.
     */
    public static final void unloadScripts() {
        scriptBlocks = (byte[][][]) null;
        mapShortsA = null;
        scriptClocks = null;
        scriptCursors = (int[][]) null;
    }

    /**
     * A clock of 0 makes the next updateScripts run the layer's time-0 entries. Block cursors are
     * not rewound here; resetScripts does that.
     */
    public static final void startScript(int idx) {
        scriptRunning = true;
        scriptClocks[idx] = 0;
        letterboxTarget = 35;
        clearKeys();
    }

    /**
     * -2 differs from resetScripts' -1, but both are negative, so updateScripts skips the layer
     * either way.
     */
    public static final void stopScript(int idx) {
        scriptRunning = false;
        scriptClocks[idx] = -2;
        letterboxTarget = 0;
        clearPending();
    }

    /**
     * True when scripts are not suspended by scriptsPaused and at least one layer clock is 0 or
     * more.
     */
    public static final boolean hasActiveScripts() {
        if (scriptsPaused) {
            return false;
        }
        if (scriptClocks != null) {
            for (int idx = 0; idx < scriptClocks.length; idx++) {
                if (scriptClocks[idx] < 0) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    public static final void updateScripts() {
        if (scriptsPaused) {
            return;
        }
        Actor lastActor = null;
        if (isJustPressed(131072)) {
            scriptSkipRequested = true;
        }
        for (int layer = 0; layer < mapShortsA.length; layer++) {
            if (scriptClocks[layer] >= 0) {
                boolean allFinished = true;
                byte[][] blocks = scriptBlocks[layer];
                // Post-increment means the frame sees the clock's value before this call, so the
                // first update after startScript runs at time 0.
                short currentTime = scriptClocks[layer]++;
                for (int block = 0; block < blocks.length; block++) {
                    Actor scriptActor = null;
                    byte[] blockData = blocks[block];
                    // The last two bytes are the appended offset, so a cursor at blockData.length
                    // - 2 means the block is finished.
                    if (scriptCursors[layer][block] < blockData.length - 2) {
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
                        int pos = scriptCursors[layer][block];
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
                                        short waypointX = (short) ((blockData[pos] & 0xff) + ((blockData[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        short waypointY = (short) ((blockData[pos] & 0xff) + ((blockData[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        if (currentTime <= startTime) {
                                            targetX = waypointX;
                                            targetY = waypointY;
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
                                            scriptActor.posX = waypointX;
                                            scriptActor.posY = waypointY;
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
                            scriptCursors[layer][block] = pos;
                        } else if (startTime < currentTime) {
                            scriptCursors[layer][block] = pos;
                        }
                        if (scriptCursors[layer][block] < blockData.length - 2) {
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
                                viewX += (targetX - viewX) / (endTime - currentTime + 1);
                                viewY += (targetY - viewY) / (endTime - currentTime + 1);
                                cameraMoveEnd = endTime;
                                cameraMoveFrame = currentTime;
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
     * Here argCount is the argument count from updateScripts. One-argument commands do nothing.
     * Two-argument commands 0, 1 and 2 set letterboxTarget to 160, 35 or 0. Command 3 picks state 21 or
     * 15 depending on whether the cell from stageTextRanges entries stage * 4 + 2 and + 3 is visible;
     * stage 2 uses entries 10 and 11. Other ids and counts are ignored.
     */
    static final void runCommand(int commandId, int arg1, int arg2, int argCount) {
        if (argCount == 1) {
            return;
        }
        if (argCount == 2) {
            switch (commandId) {
            case 0:
                letterboxTarget = 160;
                break;
            case 1:
                letterboxTarget = 35;
                break;
            case 2:
                letterboxTarget = 0;
                break;
            case 3:
                if (showText(3, 1, stageTextRanges[stage * 4 + 2], stageTextRanges[stage * 4 + 3])) {
                    setState(21);
                } else {
                    setState(15);
                }
                break;
            }
            return;
        }
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for opcodes below 100 or past the end of the table.
     */
    static final int getOpcodeSize(int opcode) {
        return opcodeSizes[opcode - 100];
    }

    /**
     * Returns the opcode's argument size from the table so the caller can step past it. offset is
     * a local copy, so reading arguments here never moves the caller's offset. The command only
     * runs when currentTime equals startTime; in every other case only the size is returned. Each argument
     * is a little-endian 16-bit value cast to short: bytes 0x34,0x12 give 0x1234, and 0xFF,0xFF
     * give -1. Opcodes with no case here have no effect beyond their size.
     */
    static final int applyCommand(int opcode, byte[] data, int offset, int currentTime, int startTime) {
        int argSize = Game.getOpcodeSize(opcode);
        if (currentTime != startTime) {
            return argSize;
        }
        switch (opcode) {
            // Three arguments: an active actor's id and two values that are passed on to that
            // actor's applyCommand.
            case 100: {
                short actorId = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                short value1 = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                short value2 = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                Actor actor = Game.findActiveById(actorId);
                actor.applyCommand(value1, value2);
                break;
            }
            case 101: {
                break;
            }
            case 104: {
                short amount = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                Game.shake(amount);
                break;
            }
        }
        return argSize;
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
                recordStore.addRecord(saveBuffer, 0, saveSize);
            } else if (save) {
                recordStore.setRecord(1, saveBuffer, 0, saveSize);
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
            case KEY_POUND: {
                flag = 0x400;
                break;
            }
            case KEY_STAR: {
                flag = 0x800;
                break;
            }
            case KEY_NUM0: {
                flag = 1;
                break;
            }
            case KEY_NUM1: {
                flag = 2;
                break;
            }
            case KEY_NUM2: {
                flag = 4;
                break;
            }
            case KEY_NUM3: {
                flag = 8;
                break;
            }
            case KEY_NUM4: {
                flag = 0x10;
                break;
            }
            case KEY_NUM5: {
                flag = 0x20;
                break;
            }
            case KEY_NUM6: {
                flag = 0x40;
                break;
            }
            case KEY_NUM7: {
                flag = 0x80;
                break;
            }
            case KEY_NUM8: {
                flag = 0x100;
                break;
            }
            case KEY_NUM9: {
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
        } else if (Game.anyJustPressed()) {
            comboIndex = 0;
        }
        return false;
    }

    // Latches the key presses and releases gathered since the previous frame.
    public static final void nextFrame() {
        // gridHoverY counts frames since the last frame that had a new press. It is reset when the
        // previous frame had one and then incremented, so the frame after a press reads 1.
        if (justPressedKeys != 0) {
            gridHoverY = 0;
        }
        ++gridHoverY;
        // gridSelectX is a hold counter. It goes to -1 when the held set changed since the
        // previous frame and is incremented while keys were held, so the first frame after a
        // change with keys still down reads 0.
        if (heldKeys != rawHeldKeys) {
            gridSelectX = -1;
        }
        if (heldKeys != 0) {
            ++gridSelectX;
        }
        // The raw held set becomes this frame's held set, pending presses become just-pressed and
        // pending releases become just-released. The pending masks are then cleared to collect the
        // next frame.
        heldKeys = rawHeldKeys;
        justPressedKeys = pendingPresses;
        justReleasedKeys = pendingReleases;
        pendingPresses = 0;
        pendingReleases = 0;
    }

    protected final void keyPressed(int key) {
        pendingPresses |= Game.keyToFlag(key);
        // In state 8, while scripts run, any press wipes all input unless the pending mask is
        // exactly 131072 (code -7). Because pendingPresses accumulates, even -7 is dropped if another
        // key was already pressed in this frame.
        if (Game.hasActiveScripts() && pendingPresses != 131072 && state == 8) {
            Game.clearKeys();
            return;
        }
        // Adds the key to this frame's held set at once, so isPressed reports it before the next
        // frame.
        heldKeys |= pendingPresses;
        rawHeldKeys |= pendingPresses;
    }

    /**
     * Only the raw held set loses the key. heldKeys keeps it until nextFrame, so a press and
     * release within one frame is still seen as held for that frame. Since pendingReleases accumulates,
     * every key released this frame is cleared again.
     */
    protected final void keyReleased(int key) {
        pendingReleases |= Game.keyToFlag(key);
        rawHeldKeys &= ~pendingReleases;
    }

    /**
     * keyMask is a mask, and any bit in common counts. isPressed(0x4004) is true for either the '2'
     * key or code -1.
     */
    public static final boolean isPressed(int keyMask) {
        return (heldKeys & keyMask) != 0;
    }

    public static final boolean isJustPressed(int keyMask) {
        return (justPressedKeys & keyMask) != 0;
    }

    public static final boolean isReleased(int keyMask) {
        return (justReleasedKeys & keyMask) != 0;
    }

    public static final boolean anyJustPressed() {
        return justPressedKeys != 0;
    }

    /**
     * Clears the pending masks too, so input already received this frame is lost. The frame
     * counters are left as they are.
     */
    public static final void clearKeys() {
        rawHeldKeys = 0;
        heldKeys = 0;
        justPressedKeys = 0;
        justReleasedKeys = 0;
        pendingPresses = 0;
        pendingReleases = 0;
    }

    static final void loadRainImages() {
        try {
            rainImage0 = Image.createImage("/rain0.png");
            rainImage1 = Image.createImage("/rain1.png");
            rainImage2 = Image.createImage("/rain2.png");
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
        if (!rainSeeded) {
            for (int i = 0; i < 30; ++i) {
                rainX[i] = i * 8;
                rainY[i] = Game.randomRange(0, 100) * 330 / 100;
                rainFallSpeed[i] = (byte)(110 + Game.randomRange(0, 8));
                rainDriftSpeed[i] = (byte)(107 + Game.randomRange(0, 6));
                rainType[i] = Game.randomRange(0, 3);
            }
            rainSeeded = true;
        }
        graphics.setColor(-2368549);
        for (int i = 0; i < rainCount; ++i) {
            rainY[i] += rainFallSpeed[i];
            rainX[i] -= rainDriftSpeed[i];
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
            // A rainType outside 0..2 leaves rainDrawImage as the previous drop's image.
            switch (rainType[i]) {
                case 0: {
                    rainDrawImage = rainImage0;
                    break;
                }
                case 1: {
                    rainDrawImage = rainImage1;
                    break;
                }
                case 2: {
                    rainDrawImage = rainImage2;
                }
            }
            graphics.drawImage(rainDrawImage, rainX[i], rainY[i], 0);
        }
        // occasional lightning flash
        if (Game.randomRange(0, 100) >= 99) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 240, 320);
        }
    }

    public static final void loadSnowImages() {
        try {
            snowImage0 = Image.createImage("/snow0.png");
            snowImage1 = Image.createImage("/snow1.png");
            snowImage2 = Image.createImage("/snow2.png");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A pool of 200 flakes, of which only the first snowCount are simulated and drawn. Each
     * time slot 0 respawns the count grows by 5, up to 200, so the snowfall thickens over time. A
     * flake's position is its base (snowBaseX/snowBaseY) plus a moving offset (snowOffsetX/snowOffsetY).
     */
    public static final void updateSnow() {
        for (int f = 0; f < 200; ++f) {
            if (f >= snowCount) continue;
            if (snowLive[f] == 0) {
                snowBaseX[f] = Game.randomRange(10, 230);
                snowBaseY[f] = 0;
                // snowDriftDir picks the sideways direction: 0 drifts left and 1 drifts right. A
                // roll of 2 keeps the previous direction.
                switch (Game.randomRange(0, 2)) {
                    case 0: {
                        snowDriftDir[f] = 0;
                        break;
                    }
                    case 1: {
                        snowDriftDir[f] = 1;
                    }
                }
                snowDriftSpeed[f] = Game.randomRange(0, 4);
                snowFallSpeed[f] = Game.randomRange(2, 5);
                snowKind[f] = Game.randomRange(0, 3);
                snowLive[f] = 1;
                if (f == 0 && snowCount < 200) {
                    snowCount += 5;
                }
            }
            // The position is taken before the bounds reset, so a flake that just left the screen
            // is drawn once more at its old spot and respawns on the next frame.
            int x = snowOffsetX[f] + snowBaseX[f];
            int y = snowOffsetY[f] + snowBaseY[f];
            // A flake past the right edge, left of -5 or below 320 has its offsets reset to -5 and
            // is marked for respawn. There is no check on the top edge, because flakes only move
            // down.
            if (x > 240 || x < -5 || y > 320) {
                snowOffsetY[f] = -5;
                snowOffsetX[f] = -5;
                snowLive[f] = 0;
            }
            if (snowLive[f] == 1) {
                switch (snowDriftDir[f]) {
                    case 0: {
                        snowOffsetX[f] -= snowDriftSpeed[f];
                        break;
                    }
                    case 1: {
                        snowOffsetX[f] += snowDriftSpeed[f];
                    }
                }
                snowOffsetY[f] += snowFallSpeed[f];
            }
            switch (snowKind[f]) {
                case 1: {
                    snowDrawImage = snowImage1;
                    break;
                }
                case 2: {
                    snowDrawImage = snowImage2;
                    break;
                }
                case 0: {
                    snowDrawImage = snowImage0;
                }
            }
            graphics.drawImage(snowDrawImage, x, y, 0);
        }
    }

    /**
     * The same pooled pattern as updateSnow, with 100 slots and particleCount as the active count.
     * Particles spawn at x 260, just off the right edge, with a base height of 0..300. They move
     * left by particleSpeedX each frame and drift up or down by particleDriftSpeed. They are recycled when x
     * < -5 or y leaves -5..320.
     */
    public static final void updateParticles() {
        for (int f = 0; f < 100; ++f) {
            if (f >= particleCount) continue;
            if (particleLive[f] == 0) {
                particleBaseX[f] = 260;
                particleBaseY[f] = Game.randomRange(0, 300);
                switch (Game.randomRange(0, 2)) {
                    case 0: {
                        particleDriftDir[f] = 0;
                        break;
                    }
                    case 1: {
                        particleDriftDir[f] = 1;
                    }
                }
                particleSpeedX[f] = Game.randomRange(2, 105);
                particleDriftSpeed[f] = Game.randomRange(0, 104);
                particleKind[f] = Game.randomRange(0, 3);
                particleLive[f] = 1;
                if (f == 0 && particleCount < 100) {
                    particleCount += 5;
                }
            }
            int x = particleOffsetX[f] + particleBaseX[f];
            int y = particleOffsetY[f] + particleBaseY[f];
            if (x < -5 || y > 320 || y < -5) {
                particleOffsetY[f] = -5;
                particleOffsetX[f] = -5;
                particleLive[f] = 0;
            }
            if (particleLive[f] == 1) {
                switch (particleDriftDir[f]) {
                    case 0: {
                        particleOffsetY[f] -= particleDriftSpeed[f];
                        break;
                    }
                    case 1: {
                        particleOffsetY[f] += particleDriftSpeed[f];
                    }
                }
                particleOffsetX[f] -= particleSpeedX[f];
            }
            switch (particleKind[f]) {
                case 1: {
                    particleDrawImage = snowImage1;
                    break;
                }
                case 2: {
                    particleDrawImage = snowImage2;
                    break;
                }
                case 0: {
                    particleDrawImage = snowImage0;
                }
            }
            graphics.drawImage(particleDrawImage, x, y, 0);
        }
        // Input is read after drawing. '2' or code -1 drops the active count to 5, and '8' or code
        // -2 raises it to 80. Slots above the new count keep their state but are no longer drawn.
        // Growth by 5 on each respawn of slot 0 then continues up to 100.
        if (Game.isJustPressed(0x4004)) {
            particleCount = 5;
            return;
        }
        if (Game.isJustPressed(0x8100)) {
            particleCount = 80;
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
     * Sets fogShading on every call. Up to 50 clouds are active, with fogCount growing by 5 whenever
     * slot 0 respawns. Clouds start at base x 240 with a random height and drift left by 1..3 px
     * each frame.
     */
    public static final void updateFog() {
        Game.fogShading = true;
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
        for (int i = 0; i < shadePixels.length; ++i) {
            Game.shadePixels[i] = 687207925;
        }
    }

    /**
     * Draws 10-row strips, so the covered height rounds up to a multiple of 10: height 25 draws
     * strips at 0, 10 and 20, covering 30 rows. shadePixels must hold at least width*10 values.
     */
    public static final void drawShade(int x, int y, int width, int height) {
        for (int o = 0; o < height; o += 10) {
            Game.graphics.drawRGB(shadePixels, 0, width, x, y + o, width, 10, true);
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
                soundPlayer = Manager.createPlayer(audioStream, "audio/x-wav");
                soundPlayer.realize();
            }
            audioStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stopChannel is passed on as the value that picks which player stopPlayer stops, and loopCount
     * becomes the loop count.
     */
    public static final void playTrack(int stopChannel, int track, int loopCount) {
        Game.startTrack(stopChannel, track, loopCount, false);
    }

    /**
     * track is the index of the track to play, and loopCount is passed to setLoopCount, where
     * -1 loops forever in MMAPI. stopChannel goes to stopPlayer, which treats 0 as the MIDI player
     * and anything else as the WAV player. Nothing happens for track -1 or before audio is ready.
     */
    public static final void startTrack(int stopChannel, int track, int loopCount, boolean force) {
        if (track == -1 || !audioReady) {
            return;
        }
        Player previousPlayer = track <= 9 ? musicPlayer : soundPlayer;
        // Without force, a channel whose player is still STARTED (state 400) is left alone, so a
        // repeated request doesn't restart the same track.
        if (!force && previousPlayer != null && previousPlayer.getState() == Player.STARTED) {
            return;
        }
        // The old player is stopped and closed, and System.gc is called, before a new one is
        // realized, so two players on one channel never hold resources at the same time.
        if (previousPlayer != null) {
            Game.stopPlayer(stopChannel);
            previousPlayer.close();
            currentTrack = -1;
            System.gc();
        }
        currentTrack = track;
        Game.realizeTrack(track);
        Player currentMusicPlayer = track <= 9 ? musicPlayer : soundPlayer;
        try {
            currentMusicPlayer.setLoopCount(loopCount);
            currentMusicPlayer.start();
            resumeTrack = -1;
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
    public static final void stopPlayer(int channel) {
        try {
            Player currentMusicPlayer = channel == 0 ? musicPlayer : soundPlayer;
            if (currentMusicPlayer == null) {
                return;
            }
            // stop moves a STARTED (400) player to PREFETCHED (300), and deallocate then takes it
            // back to REALIZED to release its resources. Because both checks run in order, a
            // playing player goes through both steps.
            if (currentMusicPlayer.getState() == Player.STARTED) {
                currentMusicPlayer.stop();
            }
            if (currentMusicPlayer.getState() == Player.PREFETCHED) {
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
     * textPageCount 3. textPages and audioIds2 must have room for textPageCount entries.
     */
    public static final boolean showText(int textType, int stringListIndex, int startIndex, int endIndex) {
        Game.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (startIndex == -1) {
            return false;
        }
        Game.textScreenType = textType;
        if (textType == 0 || textType == 4 || textType == 5 || textType == 7) {
            textPages[0] = getString(stringListIndex, startIndex);
        } else {
            if (endIndex < startIndex) {
                endIndex = startIndex;
            }
            textPageCount = endIndex - startIndex + 1;
            for (int i = 0; i < textPageCount; ++i) {
                String text = getString(stringListIndex, startIndex + i);
                if (textType == 6) {
                    textPages[i] = text.substring(0, text.length());
                    continue;
                }
                // first character of each line is a digit prefix
                audioIds2[i] = text.charAt(0) - 48;
                textPages[i] = text.substring(1, text.length());
            }
            textPage = 0;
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
        for (int i = 0; i < overlayPixels.length; ++i) {
            Game.overlayPixels[i] = -1778384896;
        }
    }

    /**
     * Uses the same 10-row strip drawing as drawShade. Outside states 31 and 35, the menuPanel
     * actor is drawn at 120,247 on every call and its frame advanced, so its animation only moves
     * while an overlay is being drawn.
     */
    public static final void drawOverlay(int x, int y, int width, int height) {
        for (int o = 0; o < height; o += 10) {
            Game.graphics.drawRGB(overlayPixels, 0, width, x, y + o, width, 10, true);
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
        Game.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        Game.graphics.setClip(0, 0, 240, 320);
        if (textScreenType == 7) {
            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 0, 240, 320);
        } else if (textScreenType == 6) {
            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 0, 240, 320);
        } else {
            renderScene();
        }
        switch (textScreenType) {
            case 0:
            case 4:
            case 5:
            case 7: {
                // Types 0 and 7 use a 60-px bar at y 240 with the text centered at 270. Types 4
                // and 5 use a 240-px panel at y 60 with the text centered at 180.
                int top = textScreenType != 4 && textScreenType != 5 ? 240 : 60;
                if (textScreenType != 4 && textScreenType != 5) {
                    Game.drawOverlay(0, top, 240, 60);
                } else {
                    Game.drawOverlay(0, top, 240, 240);
                }
                if (textScreenType != 4 && textScreenType != 5) {
                    Game.drawSmallText(Game.graphics, textPages[0], 120, top + 30, 3);
                } else {
                    Game.drawSmallText(Game.graphics, textPages[0], 120, top + 120, 3);
                }
                // Confirm is code -6 (bit 18). Type 7 goes to state 27, type 5 to state 15 and the
                // others to state 8.
                if (Game.isJustPressed(262144)) {
                    if (textScreenType == 7) {
                        Game.setState(27);
                        return;
                    }
                    if (textScreenType == 5) {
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
                int nextPos = Game.drawWrappedFrom(Game.graphics, 0xFFFFFF, textPages[textPage], 120, 207, 17, 230, 4);
                Game.drawFooter(getString(0, 30), getString(0, 24));
                // Confirm with no choice under the cursor (nextPos -1) moves to the next page. With
                // a choice it stores the choice in textPageStart and stays on the page. Code -7 (bit
                // 17) skips to the end.
                if (Game.isJustPressed(262144)) {
                    if (nextPos == -1) {
                        textPageStart = 0;
                        if (textPage < textPageCount) {
                            ++textPage;
                        }
                    } else {
                        textPageStart = nextPos;
                    }
                } else if (Game.isJustPressed(131072)) {
                    textPage = textPageCount;
                }
                // When the last page is passed: type 6 goes to state 27. Type 1 resets the game
                // into state 2 when stage is 10, and goes to state 8 otherwise. Type 3 goes to
                // state 52 on stage 8, otherwise to 24 after restoreState when a resume state
                // exists, otherwise to 15. Type 2 runs script dialogSource if it is not negative and
                // then goes to state 8.
                if (textPage == textPageCount) {
                    if (isAudioLooping) {
                        isAudioPlaying = true;
                    }
                    if (textScreenType == 6) {
                        Game.setState(27);
                        return;
                    }
                    if (textScreenType == 1) {
                        if (stage == 10) {
                            stage = 0;
                            Game.resetGameState();
                            Game.setState(2);
                            return;
                        }
                        Game.setState(8);
                        return;
                    }
                    if (textScreenType == 3) {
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
            // confirm with a choice stores textPageStart and keeps the panel open.
            case 8: {
                Game.drawOverlay(0, 200, 240, 93);
                Game.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                int nextPos = drawWrappedFrom(Game.graphics, 0xFFFFFF, pendingText, 120, 207, 17, 230, 4);
                Game.drawFooter("", getString(0, 24));
                if (Game.isJustPressed(262144)) {
                    if (nextPos == -1) {
                        textPageStart = 0;
                        Game.setState(8);
                        return;
                    }
                    textPageStart = nextPos;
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
    public static final void drawChoiceMenu() {
        drawOverlay(0, 100, 240, 110);
        int color = 0xFFFFFF;
        if (choiceCursor == 0) {
            color = 0xFF0000;
        }
        drawSmallTextColored(graphics, color, getString(0, 190), 120, 120, 17);
        color = 0xFFFFFF;
        if (choiceCursor == 1) {
            color = 0xFF0000;
        }
        drawSmallTextColored(graphics, color, getString(0, 191), 120, 160, 17);
        if (Game.isJustPressed(49412)) {
            choiceCursor = Math.abs(choiceCursor - 1);
        } else if (Game.isJustPressed(327712)) {
            // Option 0 records result 100 and sets flag 0x10 on every active actor of kind 11.
            // Option 1 records 101 and sets 0xA0. Empty slots are skipped, and either choice
            // returns to state 8.
            if (choiceCursor == 0) {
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

    // Copies the data of every kind-14 actor that is not in state 5 into two tables,

    // split by whether the actor has a link id.
    private static void buildLinkTables() {
        // Runs only while linkedTable is null, so the tables are built once and kept until
        // linkedTable is cleared.
        if (linkedTable == null) {
            int linkedCount = 0;
            for (int i = 0; i < activeCount; i++) {
                if (activeActors[i] != null && activeActors[i].kind == 14 && activeActors[i].state != 5 && activeActors[i].duration != -1) {
                    linkedCount++;
                }
            }
            linkedTable = new int[linkedCount][7];
            // The unlinked table gets a row for every other active slot, so it holds all the
            // unlinked actors, and its rows are filled from the top.
            unlinkedTable = new int[activeCount - linkedCount][7];
            int linkedRow = 0;
            int unlinkedRow = 0;
            for (int i = 0; i < activeCount; i++) {
                if (activeActors[i] != null && activeActors[i].kind == 14 && activeActors[i].state != 5) {
                    if (activeActors[i].duration != -1) {
                        // Each row has seven slots, so the col fields must hold distinct values 0
                        // to 6 for all seven values to be kept.
                        linkedTable[linkedRow][linkColState] = activeActors[i].state;
                        linkedTable[linkedRow][linkColAction] = activeActors[i].actionCode;
                        linkedTable[linkedRow][linkColCooldown] = activeActors[i].cooldown;
                        linkedTable[linkedRow][linkColDashStep] = activeActors[i].dashStep;
                        linkedTable[linkedRow][linkColCoins] = activeActors[i].coins;
                        linkedTable[linkedRow][linkColParam] = activeActors[i].param;
                        linkedTable[linkedRow][linkColBombs] = activeActors[i].bombs;
                        linkedRow++;
                    } else {
                        unlinkedTable[unlinkedRow][linkColState] = activeActors[i].state;
                        unlinkedTable[unlinkedRow][linkColAction] = activeActors[i].actionCode;
                        unlinkedTable[unlinkedRow][linkColCooldown] = activeActors[i].cooldown;
                        unlinkedTable[unlinkedRow][linkColDashStep] = activeActors[i].dashStep;
                        unlinkedTable[unlinkedRow][linkColCoins] = activeActors[i].coins;
                        unlinkedTable[unlinkedRow][linkColParam] = activeActors[i].param;
                        unlinkedTable[unlinkedRow][linkColBombs] = activeActors[i].bombs;
                        unlinkedRow++;
                    }
                }
            }
        }
    }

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
            entryIndex = listTop + i;
            selectEntryText = getString(0, 302 + entryIndex);
            // Gray is applied first and red after it, so the cursor row shows red even when its
            // entry is flagged.
            if (challengeDone[i] == 1) {
                color = 0x333333;
            }
            if (menuCursor == listTop + i) {
                color = 0xff0000;
            }
            drawWrappedColored(graphics, color, selectEntryText, 13, entryY, 0, 230, 6);
            // This switch and the block below run on every pass of the loop, so the 307 line is
            // drawn once per row.
            switch (challengeDone[5]) {
            case 0:
                drawWrappedColored(graphics, 0x000000, getString(0, 307), 13, 242, 0, 230, 6);
                break;
            default:
                break;
            }
            // With entries 0 to 4 all flagged, the cursor range grows to 5 and the 307 line is
            // drawn red on the cursor pass, gray if entry 5 is flagged, otherwise white.
            if (challengeDone[0] == 1 && challengeDone[1] == 1 && challengeDone[2] == 1 && challengeDone[3] == 1 && challengeDone[4] == 1) {
                selectLastRow = 5;
                if (menuCursor == listTop + i) {
                    drawWrappedColored(graphics, 0xff0000, getString(0, 307), 13, 242, 0, 230, 6);
                    continue;
                }
                if (challengeDone[5] == 1) {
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
            if (challengeDone[menuCursor] != 1 && (isJustPressed(65568) || isReleased(262144))) {
                graphics.setClip(0, 300, 240, 18);
                graphics.setColor(0x00ffff);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setClip(0, 0, 240, 320);
                confirmChoice = 0;
                playerLuck++;
            } else if (isReleased(131072)) {
                // 返回
                menuCursor = 2;
                stage = 0;
                stopAllMusic();
                playStageMusic();
                setState(8);
            }
            // Up from 0 wraps to selectLastRow and down from selectLastRow wraps to 0; with selectLastRow
            // at 4, row index 5 cannot be reached.
            if (isJustPressed(16388)) {
                if (menuCursor > 0) {
                    menuCursor--;
                } else {
                    menuCursor = selectLastRow;
                }
            } else if (isJustPressed(33024)) {
                if (menuCursor < selectLastRow) {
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
            if (confirmChoice == 0) {
                if (isJustPressed(65568)) {
                    graphics.setClip(0, 300, 240, 18);
                    graphics.setColor(0x00ffff);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setClip(0, 0, 240, 320);
                    playerLuck++;
                }
            } else if (confirmChoice == 1 && isJustPressed(65568)) {
                playerLuck--;
            }
            // Both key groups flip confirmChoice between 0 and 1, because each moves it in
            // whichever direction stays inside that range.
            if (isJustPressed(4112)) {
                if (confirmChoice > 0) {
                    confirmChoice--;
                } else {
                    confirmChoice++;
                }
            } else if (isJustPressed(8256)) {
                if (confirmChoice < 1) {
                    confirmChoice++;
                } else {
                    confirmChoice--;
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
            // challengeTaken, which therefore needs at least six entries.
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
                challengeTaken[menuCursor] = 1;
                goalCount = 0;
                timeLeftMs = timeLimitMs;
                setState(9);
                keepProgressOnReset = true;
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

    public static final void handleConfirm(boolean flag) {
        // Nothing happens while the stage is 0.
        if (stage == 0) {
            return;
        }
        // goalCount is capped at goalTarget first, so goalCount 7 against goalTarget 5 becomes 5 and counts as equal
        // in cases 2 and 3.
        if (goalCount > goalTarget) {
            goalCount = goalTarget;
        }
        // confirmRule picks the rule: 0 and 1 need flag, 2 and 3 need goalCount to have reached goalTarget,
        // and 4 needs timeLeftMs below 1000. Every branch starts animation 26 on activeHead only when
        // Actor.attackType is 0 to 5.
        switch (confirmRule) {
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
            if (goalCount == goalTarget) {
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
            if (goalCount == goalTarget) {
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
            // Case 3 also switches to state 12 when timeLeftMs is under 1000, whether or not the
            // animation started.
            if (timeLeftMs < 1000) {
                setState(12);
                break;
            }
            break;
        case 4:
            if (timeLeftMs < 1000) {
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

    static final void drawCloudLayers() {
        // Each layer reads its own table at frameCounter modulo that table's length; a 4-entry
        // table on frame 10 uses entry 2.
        for (int i = 0; i < cloudYTables.length; i++) {
            int y;
            if ((y = cloudYTables[i][frameCounter % cloudYTables[i].length]) >= 0) {
                graphics.drawImage(cloudImages[i], 0, y, 0);
            }
        }
        // Entry 0 of layer 3's table rises by one per call and wraps from 91 back to -50, cycling
        // through -50 to 90; while it is negative, layer 3 is skipped on the frames that read it.
        cloudYTables[3][0]++;
        if (cloudYTables[3][0] > 90) {
            cloudYTables[3][0] = -50;
        }
    }

    static final void loadCloudImages() {
        // Each buffer holds width times (dy + thickness) pixels, because the band descends dy rows
        // and reaches thickness rows below; for image 0 that is 44 * (24 + 10) = 1496.
        cloudImages = new Image[6];
        int pixels[] = new int[1496];
        fillGradientBand(0, 0, 44, 24, 180, 0, 10, pixels, 44);
        cloudImages[0] = Image.createRGBImage(pixels, 44, 24 + 10, true);
        pixels = new int[9951];
        fillGradientBand(0, 0, 107, 53, 85, 0, 40, pixels, 107);
        cloudImages[1] = Image.createRGBImage(pixels, 107, 53 + 40, true);
        pixels = new int[3536];
        fillGradientBand(0, 0, 68, 32, 120, 0, 20, pixels, 68);
        cloudImages[2] = Image.createRGBImage(pixels, 68, 32 + 20, true);
        // Image 3 shares image 1 instead of building another.
        cloudImages[3] = cloudImages[1];
        pixels = new int[676];
        fillGradientBand(0, 0, 26, 26, 0, 250, 1, pixels, 26);
        cloudImages[4] = Image.createRGBImage(pixels, 26, 26, true);
        pixels = new int[1152];
        // Equal x values take the vertical branch: a 16-wide column 71 rows tall, fading in from
        // alpha 0 to 250, while the 72nd row stays zero.
        fillGradientBand(0, 0, 0, 71, 0, 250, 16, pixels, 16);
        cloudImages[5] = Image.createRGBImage(pixels, 16, 71 + 1, true);
    }
    // Draws a band of the given thickness from (x1, y1) to (x2, y2) into the pixel array,

    // fading its alpha from startAlpha to endAlpha along the way.
    static final void fillGradientBand(int x1, int y1, int x2, int y2, int startAlpha, int endAlpha, int thickness, int pixels[], int scanWidth) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // A zero dx draws a vertical band with one row per step of y, each thickness pixels wide.
        if (dx == 0) {
            int rowStart = y1 * scanWidth + x1;
            // Alpha is kept in 8.8 fixed point so the per-row step keeps its fraction. For image 5
            // the step is (250 << 8) / 71 = 901, and row 35 holds 31535, whose integer part 123
            // becomes the pixel alpha.
            int alpha = startAlpha << 8;
            int alphaStep = ((endAlpha << 8) - alpha) / dy;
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
            // For image 0 the step is (0 - 46080) / 44 = -1047, so alpha falls from 180 towards 0
            // across the 44 columns.
            int alphaStep = ((endAlpha << 8) - alpha) / dx;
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

    public static final void initFont() {
        // LCDUI constants for the system face, underlined style and small size.
        labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
        graphics.setFont(labelFont);
        // The width of one CJK glyph becomes the cell width for every character in the wrap
        // helpers.
        glyphWidth = getCharWidth();
        lineHeight = getLineHeight();
    }

    static final int getCharWidth() {
        return labelFont.charWidth('晶');
    }

    static final int getLineHeight() {
        return labelFont.getHeight();
    }

    static final void drawSmallText(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        drawSmallTextColored(g, 0xffffff, s, x, y, anchor);
    }

    static final void drawSmallTextColored(Graphics g, int color, String s, int x, int y, int anchor) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(color);
        // Bit 2 is Graphics.VCENTER, which drawString does not accept, so it is swapped for TOP
        // and y is raised by half a line. Anchor 3 at y 241 with lineHeight 12 draws with HCENTER |
        // TOP at y 235.
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor &= ~Graphics.VCENTER;
            anchor |= Graphics.TOP;
            y -= lineHeight >> 1;
        }
        g.drawString(s, x, y, anchor);
    }

    static final void drawWrappedText(Graphics g, String s, int x, int y, int anchor) {
        drawWrappedColored(g, 0xffffff, s, x, y, anchor, 230, 4);
    }

    static final void drawWrappedColored(Graphics g, int color, String s, int x, int y, int anchor, int width, int maxLines) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(color);
        // Lines break every width / glyphWidth characters with no word breaking. With width 230 and
        // glyphWidth 12, a 45-character string draws 19, 19 and 7 characters, and anything past
        // maxLines is dropped.
        int length = s.length();
        int pos = 0;
        int perLine;
        int count = perLine = width / glyphWidth;
        for (int line = 0; line < maxLines; line++) {
            if (pos >= length) {
                return;
            }
            if (pos + perLine >= length) {
                count = length - pos;
            }
            g.drawSubstring(s, pos, count, x, y + line * lineHeight, anchor);
            pos += count;
        }
    }

    static final int measureTextHeight(String s, int width) {
        int perLine;
        // Rounds the line count up: 45 characters at 19 per line gives 2 + 1 = 3 lines, or 36
        // pixels at lineHeight 12; an empty string gives 0.
        int lines = s.length() / (perLine = width / glyphWidth) + (s.length() % perLine != 0 ? 1 : 0);
        return lines * lineHeight;
    }

    static final int drawWrappedFrom(Graphics g, int color, String s, int x, int y, int anchor, int width, int maxLines) {
        // Uses the current font and starts at textPageStart. It returns the offset where the next
        // page would begin, or -1 once the string is used up; 45 characters from 0 with 19 per
        // line and maxLines 2 return 38.
        g.setColor(color);
        int length = s.length();
        int pos = textPageStart;
        int perLine;
        int count = perLine = width / glyphWidth;
        for (int line = 0; line < maxLines && pos < length; line++) {
            if (pos + perLine >= length) {
                count = length - pos;
            }
            g.drawSubstring(s, pos, count, x, y + line * lineHeight, anchor);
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
        int pos = textPageStart;
        int perLine;
        int count = perLine = width / glyphWidth;
        for (int line = 0; line < maxLines && pos < length; line++) {
            if (pos + perLine >= length) {
                count = length - pos;
            }
            // Four one-pixel offsets in the outline colour, then the text on top, form a border;
            // the return follows drawWrappedFrom.
            g.setColor(outlineColor);
            g.drawSubstring(s, pos, count, x - 1, y + line * lineHeight, anchor);
            g.drawSubstring(s, pos, count, x + 1, y + line * lineHeight, anchor);
            g.drawSubstring(s, pos, count, x, (y + line * lineHeight) - 1, anchor);
            g.drawSubstring(s, pos, count, x, y + line * lineHeight + 1, anchor);
            g.setColor(textColor);
            g.drawSubstring(s, pos, count, x, y + line * lineHeight, anchor);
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
    static final int drawPortraitText(Graphics g, int color, String s, int top, int baseY, int width, int maxLines) {
        g.setColor(color);
        int length = s.length();
        int pos = textPageStart;
        int perLine = width / glyphWidth;
        int count = width / glyphWidth;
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
            portraitFrame = 0;
        }
        if (s.charAt(0) == '1') {
            portraitFrame = 1;
        }
        if (s.charAt(0) == '2') {
            portraitFrame = 2;
        }
        if (s.charAt(0) == '3') {
            portraitFrame = 3;
        }
        if (s.charAt(0) == '4') {
            portraitFrame = 4;
        }
        if (s.charAt(0) == '5') {
            portraitFrame = 5;
        }
        if (s.charAt(0) == '6') {
            portraitFrame = 6;
        }
        if (s.charAt(0) == '7') {
            portraitFrame = 7;
        }
        if (s.charAt(0) == '8') {
            portraitFrame = 8;
        }
        if (s.charAt(0) == '9') {
            portraitFrame = 9;
        }
        if (portraitActor != null) {
            int portraitX = 0;
            // Frame 0 sits at x 0 and any other frame at x 240, both at y 197.
            if (portraitFrame != 0) {
                portraitX = 240;
            }
            portraitActor.setAnimation(portraitFrame);
            portraitActor.posX = portraitX;
            portraitActor.posY = 197;
            portraitActor.draw(0, 0);
            portraitActor.advanceFrame();
        }
        // Characters from index 1 go into a grid starting at x 240 - width and y top, wrapping
        // after perLine columns; the first character is never drawn.
        for (int i = 1; i < charCount; i++) {
            if (i <= colonIndex && colonIndex != 0) {
                g.setColor(0xff0000);
            } else {
                g.setColor(color);
            }
            g.drawChar(s.charAt(i), left + glyphWidth * col, top + lineHeight * row, 0);
            if (col >= perLine - 1) {
                row++;
                col = 0;
            } else {
                col++;
            }
        }

        // Only the page offset is worked out here, from textPageStart and maxLines, so the return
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

    static final void shakeCamera(boolean vertical, int amount) {
        // Alternates by frame parity: called once per frame with amount 3, it moves by -3 and then
        // +3, returning to its start every two frames. A true vertical shakes viewY and a false one
        // viewX.
        if (vertical) {
            if (frameCounter % 2 == 0) {
                viewY -= amount;
            } else {
                viewY += amount;
            }
        } else if (frameCounter % 2 == 0) {
            viewX -= amount;
        } else {
            viewX += amount;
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

    /**
     * Nearly every field is static, so each Game instance shares them, and they keep their
     * values if a second instance is constructed.
     */

    static {
        int[][] mapRoute = {{126, 185, 0}, {185, 192, 1}, {183, 147, 2}, {139, 124, 2}, {94, 137, 1}, {126, 185, 0}};
        // Fifty values rising from 0 to 60374, followed by a final -1 that breaks the rising
        // order; code that scans this table has to stop on or handle that last slot.
        xpTable = new int[]{0, 75, 155, 367, 625, 930, 1281, 1679, 2123, 2614, 3151, 3735, 4365, 5042, 5765, 6535, 7351,
                8214, 9123, 10079, 11081, 12130, 13225, 14367, 15555, 16790, 18071, 19399, 20773, 22194, 23661, 25175,
                26735, 28342, 29995, 31695, 33441, 35234, 37073, 38959, 40891, 42870, 44895, 46967, 49085, 51250, 53461,
                55719, 58023, 60374, -1};
        statPoints = 0;
        bonusCounter = 0;
        itemCounts = new int[5];
        itemTimers = new int[5];
        itemLevels = new int[5];
        // The values never decrease and level off at 1000 from index 4 onward, so any index from 4
        // to 6 gives the same bonus.
        comboBonuses = new int[]{0, 100, 300, 600, 1000, 1000, 1000};
        bestScores = new int[5];
        animTable = new int[5];
        weaponAttack = new int[5];
        int[] flagsNeededDefault = {3, 3, 3, 3};
        int[][] cargoDurability = {{79, 91, 100}, {80, 92, 300}, {81, 93, 500}, {82, 94, 800}, {83, 95, 30}, {84, 96, 50},
                {85, 97, 100}, {86, 98, 1}, {87, 99, 20}, {88, 100, 3}};
        bonusCharges = new int[12];
        groupIndex = 30;
        specialCharges = new int[15];
        noSavedGame = true;
        busyCount = 0;
        // Starts at -1, which no array index can equal; gearTextScrollY, menuStackTop and currentTrack use
        // the same starting value.
        hintId = -1;
        scrollThumbY = 125;
        quickSlotKey1 = 6;
        quickSlotKey3 = 6;
        slotBannerTimer = 0;
        slotBannerShown = false;
        useBannerTimer = 0;
        useBannerShown = false;
        // Five x,y pairs, one per entry of cellUnlocked below; both arrays must keep five entries
        // so the same index works in each.
        cellPositions = new int[][]{{120, 104}, {190, 167}, {162, 240}, {82, 240}, {51, 167}};
        cellUnlocked = new boolean[]{false, false, false, false, false};
        // Starts at 1, not 0, so the first point in cellPositions is not the starting index.
        cellUnlocksLeft = 1;
        int[] countdownSteps = {10, 9, 8};
        // Each entry is the running sum of the steps 10, 9 and 8: 0, then 0+10=10, then 10+9=19,
        // then 19+8=27.
        equipmentGroupStarts = new int[]{0, 10, 19, 27};
        menuMode = 0;
        menuColumn = 0;
        menuRow = 0;
        gearTextScrollY = -1;
        equippedGear0 = 0;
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
        // challengeTaken has ten entries, matching the challengeSlotCount set next; challengeDone and the save
        // offsets below are both sized from that count.
        challengeTaken = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        challengeSlotCount = 10;
        digitsDirty = false;
        // Reads challengeSlotCount, so it must come after the count is assigned.
        challengeDone = new int[challengeSlotCount];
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
        levelTableC = new int[][]{{1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0},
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
        // Assigns a reference, not a copy, so a write through skillCounts also changes
        // Updatable.INITIAL_SKILL_COUNTS.
        skillCounts = Updatable.INITIAL_SKILL_COUNTS;
        String[] comboPatterns = {"5-5-5-5-5", "9,9,9", "5-9", "5-5-9", "5-5-5-9", "5-5-5-5-9", "5-5-5", "9-9-9", "5-5-9",
                "5-5-5-9", "5-5-5", "9-9-9", "5-5-9", "5-5-5-9", "5-5-5", "9-9-9", "5-9", "5-5-9", "5-5-5-9"};
        shopFromMenu = false;
        confirming = false;
        confirmPending = false;
        menuIndex = 0;
        menuSelected = 0;
        subMenuIndex = 0;
        ownedEquipmentCount = 0;
        purchaseListCleared = false;
        // Both line arrays hold 24 ints, and the save record reserves exactly 24 bytes for each,
        // so a longer array would overrun its save block.
        equipmentBought = new int[24];
        ownedEquipment = new int[24];
        columnSizes = new int[4];
        ownedInGroup0 = 0;
        ownedInGroup1 = 0;
        ownedInGroup2 = 0;
        travelScrollX = 0;
        travelTargetX = 0;
        travelChoice = 0;
        travelLockedNotice = false;
        travelNoticeTimer = 0;
        hasKey = true;
        levelNumber = 1;
        // stageTypes, levelNames and topLayerNames each have eighteen entries, so they can share one index
        // range.
        stageTypes = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Almost every entry is -1; non-negative values appear only in one run near the end, so a
        // lookup here must treat -1 as a possible result.
        stageTextRanges = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, 30, 36, 45, 46, 47, 47, 37, 38, 41, 41, 42, 42, 44, 44, -1, -1, -1, -1};
        stage = 0;
        // The animation arrays come in groups of five with equal lengths (enemy 10, bomb 15,
        // player 10, effect 20, effect shorts 10), so a loop over one group can use a single bound
        // for all five arrays.
        scenery28X = new short[10];
        scenery28Y = new short[10];
        scenery28Anim = new short[10];
        scenery28Flags = new short[10];
        scenery28FrameCounts = new short[10];
        scenery35X = new short[15];
        scenery35Y = new short[15];
        scenery35Anim = new short[15];
        scenery35Flags = new short[15];
        scenery35FrameCounts = new short[15];
        scenery30X = new short[10];
        scenery30Y = new short[10];
        scenery30Anim = new short[10];
        scenery30Flags = new short[10];
        scenery30FrameCounts = new short[10];
        scenery31X = new short[20];
        scenery31Y = new short[20];
        scenery31Anim = new short[20];
        scenery31Flags = new short[20];
        scenery31FrameCounts = new short[20];
        scenery37X = new short[10];
        scenery37Y = new short[10];
        scenery37Anim = new short[10];
        scenery37Flags = new short[10];
        scenery37FrameCounts = new short[10];
        effectTimer = 0;
        isEffectActive = false;
        isShowingText = false;
        isShowingDialog = false;
        dialogTimer = 0;
        canSelect = false;
        // counters has five entries, as do itemCounts, itemTimers, itemLevels and the three rank
        // arrays bestScores, animTable and weaponAttack.
        counters = new int[5];
        int[] rewardsA = {200, 300, 500};
        int[] rewardsB = {50, 100, 150};
        int[] rewardsC = {150, 200, 300};
        int[] rewardsD = {100, 150, 200};
        int[] rewardsE = {50, 100, 150};
        isOverlayOpen = true;
        rewardSlideX = 0;
        isOverlayLocked = false;
        // paletteCache, shadePixels and scratchBuffer each hold 2400 ints.
        paletteCache = new int[2400];
        new Actor();
        endReached = false;
        endingPage = 0;
        endingSeen = false;
        loadingTipIndex = 0;
        newTipPending = false;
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
        splashScrollY = 0;
        splashHeight = 0;
        introDx = 0;
        // Three parallel arrays of eight slots; menuStackTop starts at -1 before any slot is used.
        menuStackStates = new int[8];
        menuStackScreens = new int[8];
        menuStackCursors = new int[8];
        menuStackTop = -1;
        bonus1Active = false;
        bonus1Pending = false;
        bonus2Active = false;
        bonus2Pending = false;
        bonus3Active = false;
        bonus3Pending = false;
        bonus4Active = false;
        bonus4Pending = false;
        int[][] redPalette = {{16557468, 15080715, 16406863, 16406863, 12195592, 12195592},
                {16717623, 16735838, 16735838, 16735838, 16713235, 16713235}};
        int[][] greenPalette = {{10549661, 1172492, 5176138, 5176138, 703240, 703240},
                {45312, 65280, 65280, 65280, 45312, 309760}};
        int[][] bluePalette = {{1551359, 4908543, 4908543, 4908543, 164039, 164039},
                {45312, 65280, 65280, 65280, 45312, 309760}};
        slotMessageActive = false;
        slotMessageTimer = 0;
        effectValues = new int[5];
        cameraMoveEnd = 280;
        // layerSpriteIds and layerPalettes both have 36 entries, so one tile index fits both; -1 in the map
        // marks entries with no mapped value.
        layerSpriteIds = new byte[]{0, 1, -1, -1, 6, 7, 4, 5, -1, -1, 6, 7, 8, 9, 10, 11, -1, -1, 12, 13, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        layerPalettes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};
        // Up to 400 tiles, with position and type kept in three arrays of the same length.
        tilePixelBuf = new int[400];
        maskPixelBuf = new int[400];
        blendPixelBuf = new int[400];
        maxActors = 600;
        activeActors = new Actor[maxActors];
        drawOrder = new Actor[maxActors];
        freeSlots = new int[maxActors];
        freeCount = 0;
        maxPending = 10;
        pendingActors = new Actor[maxPending];
        // 600 actors times 14 bytes gives 8400 bytes, so actor n starts at byte n*14.
        actorBuffer = new byte[maxActors * 14];
        recordMarks = new byte[maxActors];
        // Eighteen path-style strings from "/3" to "/20".
        levelNames = new String[]{"/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16",
                "/17", "/18", "/19", "/20"};
        spriteNeeded = new int[63];
        // Uses the same slots as levelNames but leaves many of them null, so code indexing
        // topLayerNames must handle null entries.
        topLayerNames = new String[]{"/3", null, "/5", "/6", null, "/8", "/9", "/10", null, "/12", null, null, null, null, null,
                null, null, null};
        labelTable = new String[2][];
        // Five section values that add up to 12.
        opcodeSizes = new int[]{6, 2, 2, 0, 2};
        // Byte offsets inside the save record
        saveAtQuickSlotKey1 = 150 + challengeSlotCount;
        // saveAtQuickSlotKey1 reads challengeSlotCount. If the unlock setup moved below this point, the read
        // would see the default 0 and every offset here would drop by 10.
        saveAtQuickSlotKey3 = saveAtQuickSlotKey1 + 1;
        saveAtEndingSeen = saveAtQuickSlotKey3 + 1;
        saveAtPhase = saveAtEndingSeen + 1;
        saveAtLastMapEntry = saveAtPhase + 1;
        saveAtEquipmentBought = saveAtLastMapEntry + 1;
        // Each offset is the previous one plus the width of the previous field. Single-byte fields
        // add 1, the line-start and line-end blocks add 24 each, and the column block adds 4,
        // matching columnSizes.
        saveAtOwnedEquipment = saveAtEquipmentBought + 24;
        saveAtColumnSizes = saveAtOwnedEquipment + 24;
        saveAtEquippedGear0 = saveAtColumnSizes + 4;
        saveAtEquippedGear1 = saveAtEquippedGear0 + 1;
        saveAtEquippedGear2 = saveAtEquippedGear1 + 1;
        saveAtAttackStat = saveAtEquippedGear2 + 1;
        saveAtMenuDepth = saveAtAttackStat + 1;
        saveAtNoSavedGame = saveAtMenuDepth + 1;
        // With challengeSlotCount 10: saveAtQuickSlotKey1 160, saveAtQuickSlotKey3 161, saveAtEndingSeen 162, saveAtPhase 163,
        // saveAtLastMapEntry 164, saveAtEquipmentBought 165, saveAtOwnedEquipment 189, saveAtColumnSizes 213, saveAtEquippedGear0 217,
        // saveAtEquippedGear1 218, saveAtEquippedGear2 219, saveAtAttackStat 220, saveAtMenuDepth 221, saveAtNoSavedGame
        // 222, so saveSize is 223.
        saveSize = saveAtNoSavedGame + 1;
        // The save buffer is exactly saveSize bytes, so its last valid index is saveAtNoSavedGame.
        saveBuffer = new byte[saveSize];
        justPressedKeys = 0;
        comboKeys = new int[]{2, 1, 1, 32};
        // Thirty spark slots are allocated, while rainCount starts at 20.
        rainType = new int[30];
        rainX = new int[30];
        rainY = new int[30];
        rainFallSpeed = new byte[30];
        rainDriftSpeed = new byte[30];
        rainCount = 20;
        rainSeeded = false;
        snowCount = 5;
        // Particles get 200 slots, debris 100 and smoke 50. Within each kind, all per-slot arrays
        // share that length, and each kind has its own step value, all starting at 5.
        snowOffsetX = new int[200];
        snowOffsetY = new int[200];
        snowLive = new int[200];
        snowDriftSpeed = new int[200];
        snowFallSpeed = new int[200];
        snowBaseX = new int[200];
        snowBaseY = new int[200];
        snowKind = new int[200];
        snowDriftDir = new int[200];
        particleCount = 5;
        particleOffsetX = new int[100];
        particleOffsetY = new int[100];
        particleLive = new int[100];
        particleSpeedX = new int[100];
        particleDriftSpeed = new int[100];
        particleBaseX = new int[100];
        particleBaseY = new int[100];
        particleKind = new int[100];
        particleDriftDir = new int[100];
        fogCount = 5;
        fogX = new int[50];
        fogY = new int[50];
        fogLive = new int[50];
        fogSpeed = new int[50];
        fogPhase = new int[50];
        fogBaseX = new int[50];
        fogBaseY = new int[50];
        fogKind = new int[50];
        shadePixels = new int[2400];
        audioReady = true;
        currentTrack = -1;
        resumeTrack = -1;
        audioStreams = new InputStream[10];
        textPages = new String[20];
        audioIds2 = new int[20];
        overlayPixels = new int[2400];
        isAudioPlaying = false;
        isAudioLooping = false;
        // Columns 0 to 6 of the kind-14 link table rows that buildLinkTables fills; confirmRule 4
        // selects the handleConfirm rule that needs timeLeftMs below 1000.
        linkColState = 0;
        linkColAction = 1;
        linkColCooldown = 2;
        linkColDashStep = 3;
        linkColCoins = 4;
        linkColParam = 5;
        linkColBombs = 6;
        confirmRule = 4;
        selectLastRow = 4;
        // Rows have lengths 16, 20, 18 and 26, and the first row contains -1 entries, so readers
        // must bound each row by its own length.
        cloudYTables = new short[][]{{84, 85, -1, 87, 88, 89, -1, 91, -1, 91, 90, 89, -1, 87, 86, -1},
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
        isSuspended = false;
        // Seeding from the current time gives a different random sequence on each run.
        random = new Random(System.currentTimeMillis());
        state = 0;
        // Starts at -1: there is no previous state yet.
        previousState = -1;
        frameCounter = 0;
    }

    /**
     * MIDP calls this when the canvas leaves the screen. The isSuspended flag is set before pause
     * runs, so the flag is already true by the time the pause happens.
     */
    protected final void hideNotify() {
        isSuspended = true;
        pause();
    }
}
