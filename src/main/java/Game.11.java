/*
 * Holds the game's shared static state and drives level loading and actor bookkeeping for a MIDP
 * canvas. Level loading is split into numbered steps in loadStage. Each step does one piece of
 * work and returns false, until a step above 77 closes the stream and returns true. Level objects
 * are parsed from levelData into Actors kept in activeActors, and slots emptied by removal are
 * recycled through freeSlots. Each object's state is also saved as a 14-byte record in actorBuffer
 * so a restart can restore it. Tile lookups read the grid that loadTileData loads, whose width and
 * height come from fadeCounter and fadeStep.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every method here works on one shared game; the class adds no instance
 * fields.
 */
final class Game extends Canvas implements Runnable, Updatable {
    private static Animation mainScene;
    private static Animation menuScene;
    public static Animation[] sprites;
    private static Image mapImage;
    public static int phase = 0;
    public static boolean paused = false;
    public static int frameCount;
    public static boolean paused2 = false;
    public static int livesCount = 0;
    public static int cameraX = 0;
    public static int cameraY2 = 0;
    public static int offsetX = 0;
    public static int bonusPoints = 0;
    public static int attackPower;
    public static int goldAmount;
    public static int bonusX;
    public static int bonusY;
    public static int maxY;
    public static int coinCount;
    public static int creditsSpeed;
    public static boolean busy;
    public static int[] colorBuffer = new int[4];
    public static int FLAG_FOUR = 4;
    public static boolean cameraLocked = false;
    public static Actor currentBox;
    public static Actor activeActor;
    static int[] messageQueue = new int[500];
    static int currentLevel = -1;
    static boolean isDirty;
    private static Image splashImage;
    public static Graphics mainGraphics;
    static int fadeLevel = 0;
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
    public static int bonusCounter;
    public static int bonusCount2;
    static boolean[] cellLocked;
    public static int bestScore;
    static boolean bufferReady;
    static boolean isPressed;
    static boolean isBusy;
    static boolean isFiring;
    static boolean isJumping;
    /**
     * resetGameState clears the first ten entries, and step 1 of loadStage sets entry 5 to 1 when
     * Game.stage is 8.
     */
    static int[] cooldowns;
    static boolean digitsDirty;
    static boolean flagOk;
    static int extraLifeTimer;
    /**
     * Indexed by stage; a value of 3 selects the wrapping tile lookup in getTileAt, which also
     * makes cells above the top read as 0 rather than 20.
     */
    static final int[] keyMap;
    /**
     * Current stage index, used to pick resources in loadStage, loadTileData and getTileAt; it is
     * distinct from loadStage's parameter of the same name, which is the loading step.
     */
    public static int stage;
    public static int collectedKeys;
    public static int flameCount;
    public static int hitCount;
    public static int fishCount;
    public static int lastAction;
    private static Actor currentPanel;
    static Actor handlerA;
    static Actor handlerB;
    static Actor coinActor;
    static Actor handlerD;
    static Actor creditsPanel;
    public static Actor bossActor;
    static int mapIndex;
    static int[][] blendedTiles;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    /**
     * Used only for stages of type 3, mapping a wrapped column and row to an index into
     * messageBytesE.
     */
    private static int[][] cachedTiles;
    public static Actor activeHead;
    public static Actor activeTail;
    public static int buttonCount;
    /**
     * Capacity is buttonCount; slots below activeCount may be null after removeActor, so every
     * loop over this array must skip nulls.
     */
    public static Actor[] activeActors;
    public static int activeCount;
    public static Actor[] drawOrder;
    /**
     * Stack of emptied activeActors indexes, with freeCount as its height; addActor pops from it
     * before appending.
     */
    public static int[] freeSlots;
    public static int freeCount;
    public static int listSelected;
    /**
     * Pending list holding at most extraCount actors; listSelected is the number of entries in
     * use.
     */
    public static Actor[] effectPool;
    public static int extraCount;
    /**
     * Saved actor state, one 14-byte record per level object: falling, animFrame, posX and posY as
     * shorts, then attribute and flags as ints.
     */
    public static byte[] actorBuffer;
    /**
     * One byte per object record; removeActor writes -99 into the entry of an actor that has a
     * record, and a fresh load zeroes the first buttonCount entries.
     */
    public static byte[] dataBytes;
    /**
     * Object list of the loaded level: repeated entries, each a count byte followed by that many
     * 16-bit little-endian arguments.
     */
    private static byte[] levelData;
    private static String[] levelNames;
    /**
     * Used here as a per-sprite flag array: markLoadedSprites sets entry i to 1 when the level
     * uses sprite i, and loadStage loads only the flagged sprites.
     */
    static int[] fontWidths;
    private static Image backdropImage;
    public static int deathTime;
    public static int effectTime;
    public static int animLength;
    private static boolean isTitleShown;
    /**
     * Every readChunk overwrites this with the first unsigned short that follows the chunk; after
     * loadTileData it holds the grid width in tiles that getTileAt uses.
     */
    private static int fadeCounter;
    /**
     * Overwritten by every readChunk with the second unsigned short; after loadTileData it holds
     * the grid height in tiles.
     */
    private static int fadeStep;
    public static int mapWidth;
    private static int mapHeight;
    private static byte[] bottomIndex;
    private static byte[] bottomFlags;
    private static byte[] animData;
    private static byte[] messageBytesD;
    /**
     * Row-major tile grid read by loadTileData, fadeCounter tiles wide; any -1 entries are
     * replaced with 0 at load.
     */
    private static byte[] messageBytesE;
    private static byte[] messageBytesF;
    private static byte[] messageBytesG;
    private static int messageOffset;
    private static int messageLength;
    /**
     * Per-stage resource names; a null entry makes loadTileData skip the extra resource for that
     * stage.
     */
    private static final String[] keyNames;
    public static int dragX;
    public static int dropX;
    public static int dropY;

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
     * Returns the first actor whose state equals the given value, or null when none match.
     * activeHead is checked first because it is kept outside activeActors, then the slots are
     * checked in order.
     */
    public static final Actor findActiveById(int state) {
        if (activeHead != null && activeHead.state == state) {
            return activeHead;
        }
        for (int a = 0; a < activeCount; a++) {
            if (activeActors[a] != null && activeActors[a].state == state) {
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
     * Linear search of the pending list by state; returns null when nothing matches.
     */
    public static final Actor findPendingById(int state) {
        for (int a = 0; a < listSelected; a++) {
            if (effectPool[a] != null && effectPool[a].state == state) {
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
        actorBuffer[index * 14] = (byte) a.falling;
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
        a.falling = actorBuffer[index * 14];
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

            if ((a = new Actor(args)).typeId != 0 && a.typeId != 77) {
                // This record index is also the link removeActor uses to mark the object.
                a.sightRange = order++;
                if (!restore) {
                    saveActor(a, order - 1);
                } else {
                    // removed objects are marked with -99 in the saved buffer
                    if (actorBuffer[(order - 1) * 14] == -99) {
                        // Skipping here also keeps the actor out of activeActors, while order has
                        // already advanced, so later records still line up with their objects.
                        continue;
                    }
                    loadActor(a, order - 1);
                }
            }
            if (a.typeId != 0 && a.typeId != 77) {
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
        undoTiles();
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
                        if (isSpecialMode()) {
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
                    animLength = sprites[18].getTiming(3);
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
                    deathTime = sprites[15].getTiming(35);
                    effectTime = sprites[15].getTiming(45);
                    return false;
                }

                if (stage == 57) {
                    if (isAltMode() && Actor.menuDepth == 1 || isBonusMode()) {
                        sprites[23] = loadSprite(23);
                        sprites[23].configure(0, 0, -1, -1);
                        sprites[23].load();
                    }
                    return false;
                }

                if (stage == 58) {
                    if (isAltMode() && Actor.menuDepth == 1 || isBonusMode()) {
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

                    if (!isAltMode()) {
                        // Outside alt mode the backdrop is loaded here; step 1 and resetGameState
                        // release it.
                        backdropImage = Image.createImage("/maps.png");
                    }
                    return false;
                }

                if (stage == 63) {
                    // The panel is created once and reused; step 1 releases it together with
                    // sprite 10.
                    if (currentPanel == null && isAltMode()) {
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
                    if (!isAltMode() && dialogBoxF == null) {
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
                    if (isAltMode()) {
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
                    if (bonusActor == null && isAltMode() && Actor.menuDepth == 2) {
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
                    if (!isAltMode()) {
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
                    if (isBonusMode()) {
                        sprites[50] = loadSprite(50);
                        sprites[50].configure(0, 0, -1, -1);
                        sprites[50].load();
                    }
                    return false;
                }

                if (stage == 71) {
                    if (isBonusMode()) {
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
                if (!isAltMode()) {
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
                if (isAltMode()) {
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
                    initLevelState();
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

        Actor.isJumping = 0;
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
        releaseLevelBuffers();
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

}
