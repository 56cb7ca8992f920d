/*
 * Builds the game screen for a MIDP device: one Canvas that also implements Runnable and
 * Updatable, with almost all game data held in static fields. The static initializer runs once
 * when the class loads, before any constructor. It fills the score thresholds, the stage tables,
 * the fixed-size pools for actors, tiles, sparks, particles, debris and smoke, and the byte layout
 * of the save record. The constructor then seeds the random generator and puts the state machine
 * at its starting state. When the platform hides the canvas, hideNotify pauses the game. Every
 * array here has a fixed size, so code that adds entries must check those bounds itself.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Nearly every field is static, so each GameCanvas instance shares them, and they keep their
 * values if a second instance is constructed.
 */
final class GameCanvas extends Canvas implements Runnable, Updatable {
    public static boolean paused = false;
    /**
     * Declared final but left unassigned here, so Java requires the static initializer to assign
     * it exactly once.
     */
    public static final int[] levelScores;
    public static int lastX;
    public static int bonusCounter;
    public static int[] bestScores;
    public static int[] animTable;
    public static int[] hitTable;
    public static final int[] comboBonuses;
    public static int[] rankValues;
    public static int[] rankTimers;
    public static int[] rankStates;
    public static int[] bonusCharges;
    public static int groupIndex;
    public static int[] stageFlags;
    static boolean bufferReady;
    static int menuState;
    public static int selectedItem;
    public static int barLength;
    public static int cameraSpeed;
    public static int scrollSpeed;
    public static int scrollOffset;
    public static boolean scrolling;
    public static int bonusStep;
    public static boolean bonusShown;
    static int[][] pentagonPoints;
    static boolean[] pentagonLit;
    static int pentagonIndex;
    /**
     * Private and final: only this class can reach the table, and the reference cannot be replaced
     * after the static initializer sets it.
     */
    private static final int[] constantTable;
    private static int tableIndex;
    private static int tableOffset;
    private static int tableCount;
    private static int tableSelection;
    public static int queueHead;
    private static int queueCapacity;
    /**
     * A fixed-capacity int queue; queueHead and queueSize track its contents, and its length comes
     * from queueCapacity at load time.
     */
    private static int[] queue;
    private static int queueSize;
    static boolean inputUp;
    static boolean inputDown;
    static boolean inputLeft;
    static boolean inputRight;
    static boolean inputFire;
    static boolean inputSoftLeft;
    static boolean inputSoftRight;
    static boolean inputPound;
    static boolean unlockChecked;
    static int[] unlockFlags;
    static int unlockCount;
    static boolean unlocksChanged;
    static int[] unlockOrder;
    static int[][] stageSetFirst;
    static int[][] stageSetSecond;
    static int[][] stageSetThird;
    static int[][] stageSetEasy;
    public static int[][] layoutTable;
    public static boolean textVisible;
    public static boolean textScrolling;
    public static boolean textFinished;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static boolean textWrapped;
    public static int[] lineStarts;
    public static int[] lineEnds;
    public static int[] columnSizes;
    public static int pickupCount;
    public static int pickupTimer;
    public static int pickupLevel;
    static int cursorX;
    static int cursorY;
    static int cursorFrame;
    static boolean cursorBlink;
    static int cursorTimer;
    static boolean hasKey;
    static int levelNumber;
    static final int[] keyMap;
    static int[] idleTable;
    public static int gesture;
    public static short[] enemyAnimFrames;
    public static short[] enemyAnimTimes;
    public static short[] enemyAnimFlips;
    public static short[] enemyAnimOffsets;
    public static short[] enemyAnimSteps;
    public static short[] bombAnimFrames;
    public static short[] bombAnimTimes;
    public static short[] bombAnimFlips;
    public static short[] bombAnimOffsets;
    public static short[] bombAnimSteps;
    public static short[] playerAnimFrames;
    public static short[] playerAnimTimes;
    public static short[] playerAnimFlips;
    public static short[] playerAnimOffsets;
    public static short[] playerAnimSteps;
    public static short[] effectFrames;
    public static short[] effectTimes;
    public static short[] effectFlips;
    public static short[] effectOffsets;
    public static short[] effectSteps;
    public static short[] effectShortsA;
    public static short[] effectShortsB;
    public static short[] effectShortsC;
    public static short[] effectShortsD;
    public static short[] effectShortsE;
    public static int effectTimer;
    public static boolean isEffectActive;
    public static boolean isShowingText;
    public static boolean isShowingDialog;
    public static int bossCounter;
    private static boolean isActive;
    public static int[] counters;
    static boolean showIntroEffect;
    static int introTimer;
    static boolean triggerEndOnNextFrame;
    private static int[] pixelBuffer;
    static boolean fadeIn;
    static int fadeInStep;
    static boolean fadeOut;
    static int fadeOutStep;
    static boolean fadeDone;
    public static int frameCount;
    private static int frameSkip;
    public static int elapsedTime;
    private static int[][] menuLayouts;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewOffsetX;
    public static int viewOffsetY;
    private static int[] popupX;
    private static int[] popupY;
    private static int[] popupTimer;
    private static int popupIndex;
    public static boolean menuOpen;
    public static boolean menuClosing;
    public static boolean pauseOpen;
    public static boolean pauseClosing;
    public static boolean shopOpen;
    public static boolean shopClosing;
    public static boolean helpOpen;
    public static boolean helpClosing;
    static boolean shaking;
    static int shakeTimer;
    public static int[] shakeOffsets;
    static int scrollLimit;
    static byte[] tileAnimMap;
    static byte[] tileAnimFrames;
    static int[] tileX;
    static int[] tileY;
    static int[] tileType;
    public static int maxActors;
    /**
     * actors, actorPool and actorOrder all have maxActors slots, and actorData and actorFlags are
     * sized from the same value, so changing maxActors resizes them together.
     */
    public static Actor[] actors;
    public static Actor[] actorPool;
    public static int[] actorOrder;
    public static int actorCount;
    public static int maxEffects;
    public static Actor[] effects;
    public static byte[] actorData;
    public static byte[] actorFlags;
    private static String[] levelNames;
    static int[] fontWidths;
    private static final String[] keyNames;
    private static String[][] labelTable;
    /**
     * These offsets are blank finals, and each is computed from the one before it in the static
     * initializer, so their order there cannot change freely.
     */
    static final int[] saveSections;
    static final int saveSoundPos;
    static final int saveVibraPos;
    static final int saveLevelPos;
    static final int saveScorePos;
    static final int saveLivesPos;
    static final int saveLineStartsPos;
    static final int saveLineEndsPos;
    static final int saveColumnsPos;
    static final int savePickupCountPos;
    static final int savePickupTimerPos;
    static final int savePickupLevelPos;
    static final int saveKeyPos;
    static final int saveLevelNumberPos;
    static final int saveLastPos;
    static final int saveSize;
    static byte[] saveData;
    static int saveVersion;
    static final int[] fieldSizes;
    static int[] sparkX;
    static int[] sparkY;
    static int[] sparkLife;
    static byte[] sparkType;
    static byte[] sparkColor;
    static int sparkCount;
    static boolean sparksActive;
    static int particleStep;
    static int[] particleX;
    static int[] particleY;
    static int[] particleSpeedX;
    static int[] particleSpeedY;
    static int[] particleLife;
    static int[] particleType;
    static int[] particleFrame;
    static int[] particleColor;
    static int[] particleSize;
    static int debrisStep;
    static int[] debrisX;
    static int[] debrisY;
    static int[] debrisSpeedX;
    static int[] debrisSpeedY;
    static int[] debrisLife;
    static int[] debrisType;
    static int[] debrisFrame;
    static int[] debrisColor;
    static int[] debrisSize;
    static int smokeStep;
    static int[] smokeX;
    static int[] smokeY;
    static int[] smokeSpeedX;
    static int[] smokeSpeedY;
    static int[] smokeLife;
    static int[] smokeType;
    static int[] smokeFrame;
    static int[] smokeSize;
    private static int[] backBuffer;
    private static int loadedSound;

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
        bestScores = new int[5];
        animTable = new int[5];
        hitTable = new int[5];
        // The values never decrease and level off at 1000 from index 4 onward, so any index from 4
        // to 6 gives the same bonus.
        comboBonuses = new int[]{0, 100, 300, 600, 1000, 1000, 1000};
        rankValues = new int[5];
        rankTimers = new int[5];
        rankStates = new int[5];
        int[] flagsNeededDefault = {3, 3, 3, 3};
        int[][] cargoDurability = {{79, 91, 100}, {80, 92, 300}, {81, 93, 500}, {82, 94, 800}, {83, 95, 30}, {84, 96, 50},
                {85, 97, 100}, {86, 98, 1}, {87, 99, 20}, {88, 100, 3}};
        bonusCharges = new int[12];
        groupIndex = 30;
        stageFlags = new int[15];
        bufferReady = true;
        menuState = 0;
        // Starts at -1, which no array index can equal; tableSelection, popupIndex and loadedSound
        // use the same starting value.
        selectedItem = -1;
        barLength = 125;
        cameraSpeed = 6;
        scrollSpeed = 6;
        scrollOffset = 0;
        scrolling = false;
        bonusStep = 0;
        bonusShown = false;
        // Five x,y pairs, one per entry of pentagonLit below; both arrays must keep five entries
        // so the same index works in each.
        pentagonPoints = new int[][]{{120, 104}, {190, 167}, {162, 240}, {82, 240}, {51, 167}};
        pentagonLit = new boolean[]{false, false, false, false, false};
        // Starts at 1, not 0, so the first point in pentagonPoints is not the starting index.
        pentagonIndex = 1;
        int[] countdownSteps = {10, 9, 8};
        // Each entry is the running sum of the steps 10, 9 and 8: 0, then 0+10=10, then 10+9=19,
        // then 19+8=27.
        constantTable = new int[]{0, 10, 19, 27};
        tableIndex = 0;
        tableOffset = 0;
        tableCount = 0;
        tableSelection = -1;
        queueHead = 0;
        // queueCapacity has to be set before the next line, because the queue array takes its
        // length from it; the default 0 would give an empty array.
        queueCapacity = 18;
        queue = new int[queueCapacity];
        queueSize = 0;
        inputUp = false;
        inputDown = false;
        inputLeft = false;
        inputRight = false;
        inputFire = false;
        inputSoftLeft = false;
        inputSoftRight = false;
        inputPound = false;
        unlockChecked = false;
        // unlockFlags has ten entries, matching the unlockCount set next; unlockOrder and the save
        // offsets below are both sized from that count.
        unlockFlags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        unlockCount = 10;
        unlocksChanged = false;
        // Reads unlockCount, so it must come after the count is assigned.
        unlockOrder = new int[unlockCount];
        // Eighteen rows of eleven ints each. The three main stage sets hold the same values except
        // column 3 of the last three rows: 4, 5, 6 here, 7, 8, 9 in the second set, and 10, 11, 12
        // in the third.
        stageSetFirst = new int[][]{{1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 1, 1}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2},
                {0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 4, 4},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 5, 5}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 6, 6},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 7, 7}, {0, -1, -1, 3, 10, 1, 1, 0, 7, 8, 8},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 9, 9}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 10, 10},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 11, 11}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 12, 12},
                {0, -1, -1, 3, 15, 0, 1, 0, 3, 13, 13}, {0, -1, -1, 4, 1, 0, 0, -11, 0, 4, 4},
                {0, -1, -1, 5, 1, 0, 0, -7, 0, 9, 9}, {0, -1, -1, 6, 1, 0, 0, -3, 0, 14, 14}};
        stageSetSecond = new int[][]{{1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 1, 1}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2},
                {0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 4, 4},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 5, 5}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 6, 6},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 7, 7}, {0, -1, -1, 3, 10, 1, 1, 0, 7, 8, 8},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 9, 9}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 10, 10},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 11, 11}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 12, 12},
                {0, -1, -1, 3, 15, 0, 1, 0, 3, 13, 13}, {0, -1, -1, 7, 1, 0, 0, -11, 0, 4, 4},
                {0, -1, -1, 8, 1, 0, 0, -7, 0, 9, 9}, {0, -1, -1, 9, 1, 0, 0, -3, 0, 14, 14}};
        stageSetThird = new int[][]{{1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0},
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
        stageSetEasy = new int[][]{{1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0},
                {0, -1, -1, 2, 1, 1, 1, 0, 0, 1, 1}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2},
                {0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 4, 4},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 5, 5}, {0, -1, -1, 1, 1, 1, 1, 0, 0, 6, 6},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 7, 7}, {0, -1, -1, 1, 1, 1, 1, 0, 7, 8, 8},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 9, 9}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 10, 10},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 11, 11}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 12, 12},
                {0, -1, -1, 1, 1, 0, 1, 0, 3, 13, 13}, {0, -1, -1, 3, 5, 0, 0, -11, 0, 4, 4},
                {0, -1, -1, 3, 5, 0, 0, -7, 0, 9, 9}, {0, -1, -1, 2, 1, 0, 0, -3, 0, 14, 14}};
        // Assigns a reference, not a copy, so a write through layoutTable also changes
        // Updatable.LAYOUT_TABLE.
        layoutTable = Updatable.LAYOUT_TABLE;
        String[] comboPatterns = {"5-5-5-5-5", "9,9,9", "5-9", "5-5-9", "5-5-5-9", "5-5-5-5-9", "5-5-5", "9-9-9", "5-5-9",
                "5-5-5-9", "5-5-5", "9-9-9", "5-5-9", "5-5-5-9", "5-5-5", "9-9-9", "5-9", "5-5-9", "5-5-5-9"};
        textVisible = false;
        textScrolling = false;
        textFinished = false;
        textX = 0;
        textY = 0;
        textWidth = 0;
        textHeight = 0;
        textWrapped = false;
        // Both line arrays hold 24 ints, and the save record reserves exactly 24 bytes for each,
        // so a longer array would overrun its save block.
        lineStarts = new int[24];
        lineEnds = new int[24];
        columnSizes = new int[4];
        pickupCount = 0;
        pickupTimer = 0;
        pickupLevel = 0;
        cursorX = 0;
        cursorY = 0;
        cursorFrame = 0;
        cursorBlink = false;
        cursorTimer = 0;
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
        gesture = 0;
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
        bossCounter = 0;
        isActive = false;
        // counters has five entries, as do bestScores, animTable, hitTable and the three rank
        // arrays.
        counters = new int[5];
        int[] rewardsA = {200, 300, 500};
        int[] rewardsB = {50, 100, 150};
        int[] rewardsC = {150, 200, 300};
        int[] rewardsD = {100, 150, 200};
        int[] rewardsE = {50, 100, 150};
        showIntroEffect = true;
        introTimer = 0;
        triggerEndOnNextFrame = false;
        // pixelBuffer, backBuffer and scratchBuffer each hold 2400 ints.
        pixelBuffer = new int[2400];
        new Actor();
        fadeIn = false;
        fadeInStep = 0;
        fadeOut = false;
        fadeOutStep = 0;
        fadeDone = false;
        frameCount = 0;
        frameSkip = 0;
        elapsedTime = 0;
        int[][] mapRouteLow = {{121, 94, 0}, {197, 158, 0}, {178, 231, 0}, {71, 232, 0}, {44, 157, 0}, {121, 94, 0}};
        int[][] mapRouteHigh = {{121, 141, 1}, {197, 128, 1}, {178, 201, 1}, {71, 202, 1}, {44, 127, 1}, {121, 141, 1}};
        // Rows have different lengths (6, 5, 1, 5, 3, 3), so each row must be bounded by its own
        // length rather than a shared width.
        menuLayouts = new int[][]{{1, 3, 34, 6, 7, 8}, {19, 34, 6, 0, 8}, {18}, {3, 34, 7, 6, 8}, {40, 41, 42}, {73, 74, 75}};
        viewX = 0;
        viewY = 0;
        viewWidth = 0;
        viewHeight = 0;
        viewOffsetX = 0;
        viewOffsetY = 0;
        // Three parallel arrays of eight slots; popupIndex starts at -1 before any slot is used.
        popupX = new int[8];
        popupY = new int[8];
        popupTimer = new int[8];
        popupIndex = -1;
        menuOpen = false;
        menuClosing = false;
        pauseOpen = false;
        pauseClosing = false;
        shopOpen = false;
        shopClosing = false;
        helpOpen = false;
        helpClosing = false;
        int[][] redPalette = {{16557468, 15080715, 16406863, 16406863, 12195592, 12195592},
                {16717623, 16735838, 16735838, 16735838, 16713235, 16713235}};
        int[][] greenPalette = {{10549661, 1172492, 5176138, 5176138, 703240, 703240},
                {45312, 65280, 65280, 65280, 45312, 309760}};
        int[][] bluePalette = {{1551359, 4908543, 4908543, 4908543, 164039, 164039},
                {45312, 65280, 65280, 65280, 45312, 309760}};
        shaking = false;
        shakeTimer = 0;
        shakeOffsets = new int[5];
        scrollLimit = 280;
        // tileAnimMap and tileAnimFrames both have 36 entries, so one tile index fits both; -1 in
        // the map marks entries with no mapped value.
        tileAnimMap = new byte[]{0, 1, -1, -1, 6, 7, 4, 5, -1, -1, 6, 7, 8, 9, 10, 11, -1, -1, 12, 13, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        tileAnimFrames = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};
        // Up to 400 tiles, with position and type kept in three arrays of the same length.
        tileX = new int[400];
        tileY = new int[400];
        tileType = new int[400];
        maxActors = 600;
        actors = new Actor[maxActors];
        actorPool = new Actor[maxActors];
        actorOrder = new int[maxActors];
        actorCount = 0;
        maxEffects = 10;
        effects = new Actor[maxEffects];
        // 600 actors times 14 bytes gives 8400 bytes, so actor n starts at byte n*14.
        actorData = new byte[maxActors * 14];
        actorFlags = new byte[maxActors];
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
        saveSections = new int[]{6, 2, 2, 0, 2};
        // Byte offsets inside the save record
        saveSoundPos = 150 + unlockCount;
        // saveSoundPos reads unlockCount. If the unlock setup moved below this point, the read
        // would see the default 0 and every offset here would drop by 10.
        saveVibraPos = saveSoundPos + 1;
        saveLevelPos = saveVibraPos + 1;
        saveScorePos = saveLevelPos + 1;
        saveLivesPos = saveScorePos + 1;
        saveLineStartsPos = saveLivesPos + 1;
        // Each offset is the previous one plus the width of the previous field. Single-byte fields
        // add 1, the line-start and line-end blocks add 24 each, and the column block adds 4,
        // matching columnSizes.
        saveLineEndsPos = saveLineStartsPos + 24;
        saveColumnsPos = saveLineEndsPos + 24;
        savePickupCountPos = saveColumnsPos + 4;
        savePickupTimerPos = savePickupCountPos + 1;
        savePickupLevelPos = savePickupTimerPos + 1;
        saveKeyPos = savePickupLevelPos + 1;
        saveLevelNumberPos = saveKeyPos + 1;
        saveLastPos = saveLevelNumberPos + 1;
        // With unlockCount 10: sound 160, vibra 161, level 162, score 163, lives 164, line starts
        // 165, line ends 189, columns 213, pickup count 217, timer 218, level 219, key 220, level
        // number 221, last 222, so saveSize is 223.
        saveSize = saveLastPos + 1;
        // The save buffer is exactly saveSize bytes, so its last valid index is saveLastPos.
        saveData = new byte[saveSize];
        saveVersion = 0;
        fieldSizes = new int[]{2, 1, 1, 32};
        // Thirty spark slots are allocated, while sparkCount starts at 20.
        sparkX = new int[30];
        sparkY = new int[30];
        sparkLife = new int[30];
        sparkType = new byte[30];
        sparkColor = new byte[30];
        sparkCount = 20;
        sparksActive = false;
        particleStep = 5;
        // Particles get 200 slots, debris 100 and smoke 50. Within each kind, all per-slot arrays
        // share that length, and each kind has its own step value, all starting at 5.
        particleX = new int[200];
        particleY = new int[200];
        particleSpeedX = new int[200];
        particleSpeedY = new int[200];
        particleLife = new int[200];
        particleType = new int[200];
        particleFrame = new int[200];
        particleColor = new int[200];
        particleSize = new int[200];
        debrisStep = 5;
        debrisX = new int[100];
        debrisY = new int[100];
        debrisSpeedX = new int[100];
        debrisSpeedY = new int[100];
        debrisLife = new int[100];
        debrisType = new int[100];
        debrisFrame = new int[100];
        debrisColor = new int[100];
        debrisSize = new int[100];
        smokeStep = 5;
        smokeX = new int[50];
        smokeY = new int[50];
        smokeSpeedX = new int[50];
        smokeSpeedY = new int[50];
        smokeLife = new int[50];
        smokeType = new int[50];
        smokeFrame = new int[50];
        smokeSize = new int[50];
        backBuffer = new int[2400];
        soundEnabled = true;
        loadedSound = -1;
        soundStreams = new InputStream[10];
        soundNames = new String[20];
        soundLengths = new int[20];
        scratchBuffer = new int[2400];
        musicPlaying = false;
        musicLooping = false;
        // State numbers run from 0 to 6; the constructor starts at 0 and uses -1 for nextState, a
        // value outside this range.
        stateTitle = 0;
        stateMenu = 1;
        stateGame = 2;
        statePause = 3;
        stateShop = 4;
        stateResult = 5;
        stateHelp = 6;
        soundChannels = 4;
        // Rows have lengths 16, 20, 18 and 26, and the first row contains -1 entries, so readers
        // must bound each row by its own length.
        waveTables = new short[][]{{84, 85, -1, 87, 88, 89, -1, 91, -1, 91, 90, 89, -1, 87, 86, -1},
                {42, 39, 36, 33, 30, 27, 24, 21, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 45},
                {45, 44, 43, 42, 41, 40, 39, 38, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46},
                {40, 44, 48, 52, 56, 60, 56, 52, 52, 44, 40, 36, 32, 28, 24, 20, 16, 12, 8, 12, 16, 20, 24, 28, 32, 36}};
        byte[][] buttonRects = {{44, 107, 68, 107, 26}, {34, 93, 52, 93, 26}};
    }

    /**
     * Runs after the static initializer, so all the shared arrays already exist when this
     * constructor sets the per-instance state.
     */
    GameCanvas(cMidlet midlet) {
        isHidden = false;
        // Seeding from the current time gives a different random sequence on each run.
        random = new Random(System.currentTimeMillis());
        state = 0;
        // Starts at -1, outside the state numbers 0 to 6.
        nextState = -1;
        stateTimer = 0;
    }

    /**
     * MIDP calls this when the canvas leaves the screen. The hidden flag is set before pauseGame
     * runs, so the flag is already true by the time the pause happens.
     */
    protected final void hideNotify() {
        isHidden = true;
        pauseGame();
    }
}
