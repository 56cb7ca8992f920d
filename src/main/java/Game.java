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
}
