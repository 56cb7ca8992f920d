/**
 * The game's constant tables. Game and Actor implement this interface, so they read the tables by
 * bare name; other code reads them as Updatable.X. Every table is read by at least one line.
 * Key masks used below: 65568 = FIRE or '5', 16388 = UP or '2', 33024 = DOWN or '8'.
 */
interface Updatable {

    // ---- Story / tutorial progress --------------------------------------------------------------

    /**
     * One row per progress step (Game.phase). Readers:
     * Actor trigger kinds 21 and 34, Game drawStoryScreen, Actor checkMissionPickup and
     * Game updateSlideMenu. Each guards index < length - 1 before ++, and phase reaches 70, so 71 rows.
     * [0] = the step number (never read); [1] = the requiredStep of the trigger that completes
     * the step (ordinary steps use their own number; step 16 waits for the arrow trigger 8),
     * -2 = a story step (a requiredStep-30 trigger opens state 64; drawStoryScreen advances) at
     * 3,6,9,12,18..30,35..47,52..64,69, -3 = the step after it (a kind-34 trigger opens travel
     * state 58; backing out of 58 steps back to the -2 step).
     */
    int[][] tutorialSteps = {
        {0, 0}, {1, 1}, {2, 2}, {3, -2}, {4, -3}, {5, 5}, {6, -2}, {7, -3}, {8, 8}, {9, -2},
        {10, -3}, {11, 11}, {12, -2}, {13, -3}, {14, 14}, {15, 15}, {16, 8}, {17, 17}, {18, -2}, {19, -3},
        {20, 20}, {21, -2}, {22, -3}, {23, 23}, {24, -2}, {25, -3}, {26, 26}, {27, -2}, {28, -3}, {29, 29},
        {30, -2}, {31, -3}, {32, 32}, {33, 33}, {34, 34}, {35, -2}, {36, -3}, {37, 37}, {38, -2}, {39, -3},
        {40, 40}, {41, -2}, {42, -3}, {43, 43}, {44, -2}, {45, -3}, {46, 46}, {47, -2}, {48, -3}, {49, 49},
        {50, 50}, {51, 51}, {52, -2}, {53, -3}, {54, 54}, {55, -2}, {56, -3}, {57, 57}, {58, -2}, {59, -3},
        {60, 60}, {61, -2}, {62, -3}, {63, 63}, {64, -2}, {65, -3}, {66, 66}, {67, 67}, {68, 68}, {69, -2},
        {70, -3}
    };

    // ---- Stage flow -----------------------------------------------------------------------------

    /**
     * Next stage, read by Game with the cleared stage as index (drawSlideIn) and with chapterIndex
     * as index (drawCredits). chapterIndex is saved as a byte, so 128 entries. Stage 0 is the hub.
     * New game (chapter 0) starts at stage 1. A clear of stage 1 to 6 returns to the hub, where the
     * travel menu (state 58, which only the hub and stage 1 load the backdrop for) picks the next
     * area; stage 7 (the sixth challenge, isEnding) leads to stage 8, whose goal text ends the
     * story (52), and stage 8 to the stages without tiles 10 to 17 (15 is the victory, 15 and 16
     * pass straight on), then the hub. Stage 9 (the arena) returns to the hub itself.
     */
    int[] nextStageTable = {
        1, 0, 0, 0, 0, 0, 0, 8, 10, 0, 11, 12, 13, 14, 15, 16, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * First stage of chapter chapterIndex (0..127). Read by Game handleMenuInput, main-menu
     * screen 4 entry 1 ("restart chapter"). The values follow nextStageTable.
     */
    int[] chapterFirstStage = {
        1, 0, 0, 0, 0, 0, 0, 8, 10, 0, 11, 12, 13, 14, 15, 16, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    // ---- Area map (4 rows x 5 columns of cells, cell = row * 5 + column) -------------------------

    /**
     * Per stage (0..17) the 4x5 cell grid. Read by Game loadLayout (and by the travel trigger,
     * Actor kind 28). 0 = no cell, 2 = start cell, 1 = a cell that can be visited. Every cell
     * can be visited and the start is cell 0, so mapNode (which starts at 0) equals mapCell.
     */
    int[][][] levelLayouts = {
        {{2, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}},
        {{2, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}},
        {{2, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}},
        {{2, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}},
        {{2, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}},
        {{2, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}},
        {{2, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}},
        {{2, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}},
        {{2, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}},
        {{2, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}},
        {{2, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}},
        {{2, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}},
        {{2, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}},
        {{2, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}},
        {{2, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}},
        {{2, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}},
        {{2, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}},
        {{2, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}}
    };

    /**
     * Per cell (0..19) a 3x3 step table read by Actor (travel trigger, map mode):
     * [0][1] up, [1][0] left, [1][2] right, [2][1] down. At an edge the step wraps to the other
     * side of the same row or column. So no step is 0, and every step stays inside the 20 cells.
     */
    int[][][] mapLinks = {
        {{0, 15, 0}, {4, 0, 1}, {0, 5, 0}}, {{0, 15, 0}, {-1, 0, 1}, {0, 5, 0}},
        {{0, 15, 0}, {-1, 0, 1}, {0, 5, 0}}, {{0, 15, 0}, {-1, 0, 1}, {0, 5, 0}},
        {{0, 15, 0}, {-1, 0, -4}, {0, 5, 0}}, {{0, -5, 0}, {4, 0, 1}, {0, 5, 0}},
        {{0, -5, 0}, {-1, 0, 1}, {0, 5, 0}}, {{0, -5, 0}, {-1, 0, 1}, {0, 5, 0}},
        {{0, -5, 0}, {-1, 0, 1}, {0, 5, 0}}, {{0, -5, 0}, {-1, 0, -4}, {0, 5, 0}},
        {{0, -5, 0}, {4, 0, 1}, {0, 5, 0}}, {{0, -5, 0}, {-1, 0, 1}, {0, 5, 0}},
        {{0, -5, 0}, {-1, 0, 1}, {0, 5, 0}}, {{0, -5, 0}, {-1, 0, 1}, {0, 5, 0}},
        {{0, -5, 0}, {-1, 0, -4}, {0, 5, 0}}, {{0, -5, 0}, {4, 0, 1}, {0, -15, 0}},
        {{0, -5, 0}, {-1, 0, 1}, {0, -15, 0}}, {{0, -5, 0}, {-1, 0, 1}, {0, -15, 0}},
        {{0, -5, 0}, {-1, 0, 1}, {0, -15, 0}}, {{0, -5, 0}, {-1, 0, -4}, {0, -15, 0}}
    };

    /**
     * Per grid row, the {x, y} offset of the map marker (Game drawSelector). Columns land at
     * x = 48..192 and rows at y = 98..206, about the centre of the 240x320 screen.
     */
    int[][] rowOffsets = {{52, 0}, {52, 36}, {52, 72}, {52, 108}};

    // ---- Shops (Game) ---------------------------------------------------------------------------

    /**
     * Consumables shop (state 38, drawUpgradeMenu). Rows 0..11 are shown normally and rows 8..15
     * when shopFromMenu. [0] = consumable slot 0..11 (index into bonusCharges; icon = sprite-17 frame
     * [0] + 27); [1] = name string 79 + slot (its description is [1] + 12 = 91 + slot, the same
     * string Game shows for the slot); [2] = price in coins. Rows 12..15 sell slots 0..3
     * again, so the looping list holds 8 different slots.
     */
    int[][] upgradeTable = {
        {0, 79, 100}, {1, 80, 100}, {2, 81, 100}, {3, 82, 100},
        {4, 83, 200}, {5, 84, 200}, {6, 85, 200}, {7, 86, 200},
        {8, 87, 300}, {9, 88, 300}, {10, 89, 300}, {11, 90, 300},
        {0, 79, 100}, {1, 80, 100}, {2, 81, 100}, {3, 82, 100}
    };

    /**
     * One-time equipment shop (state 48, drawPurchaseMenu). 24 rows, one per purchase flag in
     * equipmentBought. Rows 8..15 are shown when shopFromMenu. [0] = equipment id (sprite-17 frame; its
     * description is string [0] + 377). The ids are the buyable ones in each equipmentGroupStarts group
     * {0,10,19,27}: 1..9, 11..18, 20..26, in ascending order so buildPurchaseList packs ownedEquipment
     * column by column. Groups 0, 10 and 19 are the starting gear. [1] = name string 103 + id,
     * as in Game. [2] = price.
     */
    int[][] itemTable = {
        {1, 104, 200}, {2, 105, 300}, {3, 106, 400}, {4, 107, 500}, {5, 108, 600}, {6, 109, 700},
        {7, 110, 800}, {8, 111, 900}, {9, 112, 1000}, {11, 114, 200}, {12, 115, 300}, {13, 116, 400},
        {14, 117, 500}, {15, 118, 600}, {16, 119, 700}, {17, 120, 800}, {18, 121, 900}, {20, 123, 200},
        {21, 124, 300}, {22, 125, 400}, {23, 126, 500}, {24, 127, 600}, {25, 128, 700}, {26, 129, 800}
    };

    /**
     * Level list (state 39, updateLevelList). It needs more than 5 rows, because the scrollbar
     * divides by length - 5. [0] = entry id; 28 needs hasKey, 29 groupIndex >= 50, 31 levelNumber >= 2,
     * 32 levelNumber >= 4. [1] = name string (its description is string 168 + row). [2] = the
     * number shown before string 159.
     */
    int[][] levelTable = {
        {27, 162, 1}, {28, 163, 2}, {29, 164, 3}, {30, 165, 4}, {31, 166, 5}, {32, 167, 6}
    };

    // ---- Arena (stage 9): five levels, one enemy wave each -----------------------------------------

    /**
     * Kills needed per arena level (Game prepareLevel, drawArenaPrompt, drawSlideIn; index
     * Actor.levelIndex). The last index is the final level.
     */
    int[] levelGoals = {5, 6, 8, 10, 12};

    /**
     * Mode per arena level (Game prepareLevel): 0..4 give head animation 0/32/35/37/39 (the weapon
     * 0..4 poses). [0] is never read.
     */
    int[] levelModes = {0, 1, 2, 3, 4};

    /**
     * Spawn rows per wave (Actor wave trigger, index waveIndex; one wave per arena level).
     * Row: {kind, start animation, hit points, power, speed, max spawns of the row or -1 = no
     * limit}. Kinds 5/6/7 (walker, runner, chaser) are drawn with sprites 1/2/3 through the
     * kind-to-sprite map. Animation 0 is their idle state, and every wave has a row without a limit.
     */
    int[][][] waveSpawns = {
        {{5, 0, 100, 40, 1, -1}},
        {{5, 0, 100, 40, 1, -1}, {6, 0, 120, 45, 1, 3}},
        {{5, 0, 100, 40, 1, -1}, {6, 0, 120, 45, 1, -1}, {7, 0, 150, 50, 1, 2}},
        {{5, 0, 120, 45, 1, -1}, {6, 0, 140, 50, 1, -1}, {7, 0, 160, 55, 1, 3}},
        {{5, 0, 140, 50, 1, -1}, {6, 0, 160, 55, 1, -1}, {7, 0, 180, 60, 1, -1}}
    };

    /**
     * Enemies spawned per wave before spawning stops (Actor). It equals levelGoals, so the kill
     * goal can be reached.
     */
    int[] waveTotals = {5, 6, 8, 10, 12};

    // ---- Player combat (Actor) --------------------------------------------------------------------

    /**
     * Action chains read by Actor.triggerAction in attack states 16..20. The first h entries are
     * states, the last h - 1 are key masks: in state s[i] with key k[i] pressed, the next attack is
     * s[i+1]. BASE: 16 -> 17 -> 18 on FIRE. LEVEL_1..4 are unlocked by playerStats[0][2] > 0..3.
     * EXTRA is always tried last.
     */
    int[] ACTIONS_BASE = {16, 17, 18, 65568, 65568};
    int[] ACTIONS_LEVEL_1 = {18, 19, 65568};
    int[] ACTIONS_LEVEL_2 = {19, 20, 65568};
    int[] ACTIONS_LEVEL_3 = {19, 22, 16388};
    int[] ACTIONS_LEVEL_4 = {20, 23, 65568};
    int[] ACTIONS_EXTRA = {17, 24, 33024};

    /**
     * Hit table read by Actor takePlayerHit, one row per player attack state.
     * [0] = player state; [1] = move damage; [t] = animation the hit enemy switches to, where t is
     * the actionType its AI passes: 2 kind 5, 3 kind 6, 4 kind 7, 5 kind 8, 6 kind 9, 7 kind 11,
     * 9 kind 15, 10 kind 16, 11 kind 17, 12 kind 18, 13 kind 19, 14 kind 20, 16 kind 22,
     * 19 kind 21 (8, 15, 17 and 18 are unused, 0). Walker-type kinds: 3 = flinch, 4 = knocked down,
     * 5 = launched; kinds 9/19/21/22: 6 = flinch; kinds 18/20: 1 = flinch. Kind 8 never gets 5,
     * which is its death state. [20] = the hit-spark animation on sprite 16.
     * The first row is also the row used by a forced attack.
     */
    int[][] attackMoves = {
        {16, 10, 3, 3, 3, 3, 6, 3, 0, 3, 3, 3, 1, 6, 1, 0, 6, 0, 0, 6, 0},
        {17, 10, 3, 3, 3, 3, 6, 3, 0, 3, 3, 3, 1, 6, 1, 0, 6, 0, 0, 6, 0},
        {18, 12, 3, 3, 3, 3, 6, 3, 0, 3, 3, 3, 1, 6, 1, 0, 6, 0, 0, 6, 0},
        {19, 12, 3, 3, 3, 3, 6, 3, 0, 3, 3, 3, 1, 6, 1, 0, 6, 0, 0, 6, 0},
        {20, 20, 4, 4, 4, 4, 6, 4, 0, 4, 4, 4, 1, 6, 1, 0, 6, 0, 0, 6, 1},
        {6, 20, 4, 4, 4, 4, 6, 4, 0, 4, 4, 4, 1, 6, 1, 0, 6, 0, 0, 6, 1},
        {21, 30, 5, 5, 5, 4, 6, 5, 0, 5, 5, 5, 1, 6, 1, 0, 6, 0, 0, 6, 2},
        {22, 30, 5, 5, 5, 4, 6, 5, 0, 5, 5, 5, 1, 6, 1, 0, 6, 0, 0, 6, 2},
        {23, 30, 4, 4, 4, 4, 6, 4, 0, 4, 4, 4, 1, 6, 1, 0, 6, 0, 0, 6, 2},
        {24, 30, 4, 4, 4, 4, 6, 4, 0, 4, 4, 4, 1, 6, 1, 0, 6, 0, 0, 6, 2},
        {25, 40, 4, 4, 4, 4, 6, 4, 0, 4, 4, 4, 1, 6, 1, 0, 6, 0, 0, 6, 2},
        {33, 40, 4, 4, 4, 4, 6, 4, 0, 4, 4, 4, 1, 6, 1, 0, 6, 0, 0, 6, 2},
        {36, 40, 4, 4, 4, 4, 6, 4, 0, 4, 4, 4, 1, 6, 1, 0, 6, 0, 0, 6, 2},
        {38, 40, 4, 4, 4, 4, 6, 4, 0, 4, 4, 4, 1, 6, 1, 0, 6, 0, 0, 6, 2},
        {40, 40, 4, 4, 4, 4, 6, 4, 0, 4, 4, 4, 1, 6, 1, 0, 6, 0, 0, 6, 2}
    };

    /**
     * Follow-up hits on an enemy that is down or in the air (Actor takePlayerHit, combo branch).
     * Same columns as attackMoves. -1 = keep the enemy's current animation (used for kinds with no
     * down/air states, and for kind 8, whose state 5 is death). Chain hits keep walker-type
     * enemies in the air (5), finishers knock them down (4).
     */
    int[][] comboMoves = {
        {16, 10, 5, 5, 5, -1, -1, 5, -1, 5, 5, 5, -1, -1, -1, -1, -1, -1, -1, -1, 0},
        {17, 10, 5, 5, 5, -1, -1, 5, -1, 5, 5, 5, -1, -1, -1, -1, -1, -1, -1, -1, 0},
        {18, 12, 5, 5, 5, -1, -1, 5, -1, 5, 5, 5, -1, -1, -1, -1, -1, -1, -1, -1, 0},
        {19, 12, 5, 5, 5, -1, -1, 5, -1, 5, 5, 5, -1, -1, -1, -1, -1, -1, -1, -1, 0},
        {20, 20, 4, 4, 4, -1, -1, 4, -1, 4, 4, 4, -1, -1, -1, -1, -1, -1, -1, -1, 1},
        {6, 20, 4, 4, 4, -1, -1, 4, -1, 4, 4, 4, -1, -1, -1, -1, -1, -1, -1, -1, 1},
        {21, 30, 5, 5, 5, -1, -1, 5, -1, 5, 5, 5, -1, -1, -1, -1, -1, -1, -1, -1, 2},
        {22, 30, 5, 5, 5, -1, -1, 5, -1, 5, 5, 5, -1, -1, -1, -1, -1, -1, -1, -1, 2},
        {23, 30, 4, 4, 4, -1, -1, 4, -1, 4, 4, 4, -1, -1, -1, -1, -1, -1, -1, -1, 2},
        {24, 30, 4, 4, 4, -1, -1, 4, -1, 4, 4, 4, -1, -1, -1, -1, -1, -1, -1, -1, 2},
        {25, 40, 4, 4, 4, -1, -1, 4, -1, 4, 4, 4, -1, -1, -1, -1, -1, -1, -1, -1, 2},
        {33, 40, 4, 4, 4, -1, -1, 4, -1, 4, 4, 4, -1, -1, -1, -1, -1, -1, -1, -1, 2},
        {36, 40, 4, 4, 4, -1, -1, 4, -1, 4, 4, 4, -1, -1, -1, -1, -1, -1, -1, -1, 2},
        {38, 40, 4, 4, 4, -1, -1, 4, -1, 4, 4, 4, -1, -1, -1, -1, -1, -1, -1, -1, 2},
        {40, 40, 4, 4, 4, -1, -1, 4, -1, 4, 4, 4, -1, -1, -1, -1, -1, -1, -1, -1, 2}
    };

    /**
     * Weapons the '#' key cycles through (Actor), per Actor.menuDepth 0..4; shooting mode uses
     * row 1. The values are attackType 0..5. Each depth adds a weapon, and no row is empty (the
     * reader takes % length).
     */
    int[][] weaponCycles = {{0}, {0, 1}, {0, 1, 2}, {0, 1, 2, 3}, {0, 1, 2, 3, 4, 5}};

    /**
     * Ticks per charge level of the weapon trail (Actor updateTrail). Actor.levelWidth climbs
     * 0..3 and is also the frame of HUD animations 7..10 on sprite 18.
     */
    int[] trailDurations = {60, 60, 60};

    /**
     * Per cent, indexed by Game.difficultyLevel 0..2 (the same range as Actor.speedTable). Read by the
     * kind-8 AI in Actor: while idle next to the player it attacks when randomRange(0,100) > value, so
     * a higher difficulty attacks more often. The walking checks use [0] as a plain chance.
     */
    int[] ATTACK_CHANCE = {50, 40, 30};

    /**
     * Per-slot base of the skill-count matrix (Game loadState copies it into skillCounts, which
     * Actor reads as playerStats, before adding the learned skills). Every count starts at 0.
     */
    int[][] baseSkillCounts = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};

    /** The skill-count matrix skillCounts starts as this table (Game's static initializer); shaped like baseSkillCounts. */
    int[][] INITIAL_SKILL_COUNTS = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
}
