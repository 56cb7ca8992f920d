import javax.microedition.lcdui.Graphics;

public final class Actor
implements Updatable {
    public int worldX;
    public int worldY;
    public int maxHealth;
    public int flags;
    public int pendingAction = -1;
    public int state = -1;
    public int animFrame;
    public int cooldown2;
    public int elapsedTicks;
    public int[] bounds;
    public int[] hitBox;
    public int[] attackBox;
    public boolean airborne;
    public Animation sprite;
    public Actor child;
    public Actor parent;
    public Actor child2;
    public int health;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int alpha;
    public boolean isActive = false;
    public boolean active;
    private boolean hurt;
    public int distance = 10;
    public int level = 1;
    public boolean facingLeft;
    public boolean active2;
    public boolean locked;
    public int age;
    public int kind;
    public int nearbyCount;
    public int defense;
    public int sightRange;
    public int cooldown;
    public int actionType;
    private int dashStep;
    public int duration;
    public int spare;
    public int bounce;
    public int bulletCount;
    public int blinkCount;
    public int timer;
    public int nextState;
    public int attribute;
    public int blinkFrequency;
    public int visionRange;
    public int depth;
    public int lifetime;
    public int chaseRange;
    public int ammo;
    public static boolean armed;
    public static int attackCount;
    public static boolean actionDone;
    public static int stageIndex;
    public static Actor current;
    public Actor companion;
    public static Actor playerSprite;
    public static int damageDealt;
    public static int baseDamage;
    public static int baseSpeed;
    public static boolean resetPending = false;
    public static int attackCount2;
    private static int prevStateA;
    private static int tileLeftBelow;
    private static int tileRightBelow;
    private static int prevStateB;
    private static int lastStateLeft;
    private static int lastStateRight;
    private static boolean hitLeftWall;
    private static boolean hitRightWall;
    private static boolean canMove;
    private static boolean canAct;
    boolean falling = false;
    static boolean enabled = true;
    public int[] historyX = new int[5];
    public int[] historyY = new int[5];
    boolean canCombo = false;
    public static int comboStage2;
    public static int comboStage3;
    public static int actionCode;
    public static final int[] tileToFrameMap = {0, -1, -1, 4, -1, 1, 2, 3, 5, 51, 6, 12, 13, 14, -1, 19, 20, 21, 60, 50, -1, 52, 53, 22, 23, 24, 25, 26, 16, 7, 8, 28, 29, 30, 31, 32, 33, 34, -1, 35, 36, 37, 38, 40, 42, 43, 17};
    public static Graphics canvasGraphics;
    public static boolean flipped = false;
    int aimX;
    int aimY;
    boolean isFlipped = false;
    boolean isAttacking = false;
    public static int attackCooldown;
    private static int cutsceneActive;
    private static int chargeCount;
    private static boolean fireLeftHeld;
    private static boolean fireRightHeld;
    private static boolean isTitleShown;
    private static boolean isHelpShown;
    private static boolean grabHeld;
    public static boolean isLoading = false;
    public static int loadProgress;
    private static boolean boostPending = true;
    static long boostTime;
    boolean canSwitch = true;
    static boolean boostDisabled = true;
    public static int[] keyStates = {0, 0, 0, 0, 0, 0, 0, 0};
    static boolean isSaved = false;
    static boolean isRestarting = false;
    static boolean frozen = false;
    static int menuIndex = 0;
    static int menuDepth = 0;
    public static int coinsCollected = 0;
    public static int comboStage = 0;
    public static int bonusCount = 0;
    public static int comboKeys1 = 0;
    public static int bonusCount2 = 0;
    public static int comboKeys3 = 0;
    public static int collectedCount = 0;
    public static int comboTimer1 = 0;
    public static int comboTimer2 = 0;
    public static int combo = 0;
    public static int checkpoints = 0;
    public static int bonusCount3 = 0;
    public static boolean isTouchMode = false;
    public static Actor currentSprite = null;
    static Actor[] fighters = new Actor[32];
    public static int[][] levelMap;
    public static Actor focusActor;
    public static int levelWidth;
    public static int levelHeight;
    public static boolean hasAction;
    private static boolean forceAttack;
    public static int alarmLevel;
    public static int idleTimer;
    public int bbId;
    public boolean hasMoved = false;
    public static final int[] speedTable = {800, 800, 800};
    public static final int[] bonusTable = {150, 200, 250};
    public boolean armed2 = false;
    public int aiMode = 0;
    boolean flagA = false;
    boolean flagB = false;
    static boolean enraged;
    static int bossTimer;
    static int bossPhase;
    static int bossHits;
    static int bossLevel;
    static boolean backupRequested;
    static boolean ghostFlag;
    static boolean ambushing;
    static boolean lastFacing;
    static boolean isBossFlash;
    static boolean finished;
    public static boolean paused;
    public static int globalTick;
    public static int rotFrame;
    public static int fadeTarget;
    public static int[] palette;
    public static boolean isFading;
    public static int countA;
    public static int countB;
    private int type1Speed = 1;
    private int halfSize = 10;
    private int type1ChargeDuration = 0;
    public static final int[] slideTable;
    public static final int[] dashTable;
    public static int attackType;

    static {
        enraged = false;
        bossTimer = 0;
        bossPhase = 0;
        bossHits = 0;
        bossLevel = 0;
        backupRequested = false;
        ghostFlag = false;
        ambushing = false;
        lastFacing = false;
        isBossFlash = false;
        finished = false;
        countB = 0;
        slideTable = new int[]{15, 10, 5};
        dashTable = new int[]{15, 10, 5};
    }

    /**
     * child2 is released recursively before being dropped; child is only unlinked. Boxes become
     * null, so getBounds will reallocate them.
     */
    final void releaseResources() {
        this.bounds = null;
        this.hitBox = null;
        this.attackBox = null;
        this.child = null;
        if (this.child2 != null) {
            this.child2.releaseResources();
        }
        this.child2 = null;
    }

    /**
     * Changing to a different animation restarts it at frame 0 and clears hold bit 0x40. Asking
     * for the current animation again leaves it running. Out-of-range indices are logged and
     * ignored.
     */
    final void setAnimation(int anim) {
        if (anim >= 0 && (this.sprite == null || anim < this.sprite.animations.length)) {
            if (anim != this.state) {
                this.state = anim;
                this.animFrame = 0;
                this.cooldown2 = 0;
                this.elapsedTicks = 0;
                this.flags = this.flags & 0xFFFFFFBF;
                this.airborne = true;
            }
            return;
        }
        System.out.println(new StringBuffer().append("ERROR: Anim out of range ! at UID:").append(this.age).append(",AType:").append(this.kind).toString());
    }

    /**
     * Like setAnimation, but always restarts, even when the same animation is requested again.
     */
    final void forceAnimation(int anim) {
        if (anim >= 0 && (this.sprite == null || anim < this.sprite.animations.length)) {
            this.state = anim;
            this.animFrame = 0;
            this.cooldown2 = 0;
            this.elapsedTicks = 0;
            this.flags = this.flags & 0xFFFFFFBF;
            this.airborne = true;
            return;
        }
        System.out.println(new StringBuffer().append("ERROR: Anim out of range ! at UID:").append(this.age).append(",AType:").append(this.kind).toString());
    }

    /**
     * True only on the last frame and, if that frame has a timed duration, on its last tick. A
     * frame with duration 0 counts as finished as soon as it is reached.
     */
    final boolean isAnimationFinished() {
        if (this.animFrame != this.sprite.frameCount(this.state) - 1) {
            return false;
        }
        int ticks = this.sprite.frameDuration(this.state, this.animFrame);
        if (ticks != 0 && this.cooldown2 != ticks - 1) {
            return false;
        }
        return true;
    }

    final void draw(int originX, int originY) {
        if (this.sprite == null) {
            return;
        }
        if (this.cooldown2 >= 0) {
            this.sprite.drawFrame(Actor.canvasGraphics, this.state, this.animFrame, this.posX, this.posY, this.flags, originX, originY);
        } else if (this.state >= 0) {
            this.sprite.drawAnimation(Actor.canvasGraphics, this.state, this.posX, this.posY, this.flags);
        } else if (this.animFrame >= 0) {
            this.sprite.drawModule(Actor.canvasGraphics, this.animFrame, this.posX, this.posY, this.flags, originX, originY);
        }
    }

    // flag bit 0x40 holds the animation on its current frame
    final void advanceFrame() {
        if ((this.flags & 0x40) != 0 || this.sprite == null) {
            return;
        }
        // A negative cooldown2 marks whole-animation or module drawing, so there are no frame
        // ticks to count.
        if (this.cooldown2 < 0) {
            return;
        }
        // A duration of 0 holds the frame indefinitely. After that, the frame advances once
        // cooldown2 reaches the duration and wraps back to 0 after the last frame.
        int ticks = this.sprite.frameDuration(this.state, this.animFrame);
        if (ticks == 0) {
            return;
        }
        ++this.cooldown2;
        ++this.elapsedTicks;
        if (ticks > this.cooldown2) {
            return;
        }
        this.cooldown2 = 0;
        ++this.animFrame;
        if (this.animFrame >= this.sprite.frameCount(this.state)) {
            this.animFrame = 0;
        }
    }

    /**
     * Kinds 1 and 58, kind 4 (unless on a type 3 level in a state other than 35), and kind 65
     * (unless on a type 3 level) return their boxes unchanged, and those may still be null. Every
     * other kind has its three boxes rebuilt in world coordinates on each call.
     */
    public final int[] getBounds() {
        if (this.kind == 1 || this.kind == 4 && (Game.levelTypes[Game.currentLevel] != 3 || this.state == 35) || this.kind == 58) {
            return this.bounds;
        }
        if (this.kind == 65 && Game.levelTypes[Game.currentLevel] != 3) {
            return this.bounds;
        }
        // airborne is cleared once the boxes are rebuilt. setAnimation and forceAnimation set it
        // again when the animation restarts.
        this.airborne = false;
        if (this.bounds == null) {
            this.bounds = new int[4];
            this.hitBox = new int[4];
            this.attackBox = new int[4];
        }
        if (this.sprite != null) {
            // A cooldown2 of 0 or more means frame mode. Below that, state picks a whole-animation
            // box, or animFrame picks a single module, the same way draw chooses what to render.
            if (this.cooldown2 >= 0) {
                this.sprite.getFrameBox(this.bounds, this.state, this.animFrame, 0, this.flags, 0, 0);
            } else if (this.state >= 0) {
                this.sprite.getAnimationBox(this.bounds, this.state, this.flags);
            } else if (this.animFrame >= 0) {
                this.sprite.getBox(this.bounds, this.animFrame, 0, this.flags, 0, 0);
            }
            if (this.cooldown2 >= 0) {
                this.sprite.getFrameBox(this.hitBox, this.state, this.animFrame, 1, this.flags, 0, 0);
            } else {
                this.sprite.getBox(this.hitBox, this.state, 1, this.flags, 0, 0);
            }
            if (this.kind == 64) {
                // Kind 64 uses a fixed attack box, 12 halfSize wide on each side of posX and 12
                // halfSize downward. The default halfSize of 10 gives an x range of -120..120 and
                // a y range of 0..120.
                this.attackBox[0] = - this.halfSize * 12;
                this.attackBox[1] = 0;
                this.attackBox[2] = this.halfSize * 12;
                this.attackBox[3] = this.halfSize * 12;
            } else if (this.cooldown2 >= 0) {
                this.sprite.getFrameBox(this.attackBox, this.state, this.animFrame, -1, this.flags, 0, 0);
            } else {
                this.sprite.getBox(this.attackBox, this.state, -1, this.flags, 0, 0);
            }
        }
        // The sprite boxes are relative to the actor, so posX and posY are added to turn them into
        // world coordinates. The boxes must be freshly filled above, or the offset is added twice.
        int[] box = this.bounds;
        box[0] += this.posX;
        box = this.bounds;
        box[1] += this.posY;
        box = this.bounds;
        box[2] += this.posX;
        box = this.bounds;
        box[3] += this.posY;
        box = this.hitBox;
        box[0] += this.posX;
        box = this.hitBox;
        box[1] += this.posY;
        box = this.hitBox;
        box[2] += this.posX;
        box = this.hitBox;
        box[3] += this.posY;
        box = this.attackBox;
        box[0] += this.posX;
        box = this.attackBox;
        box[1] += this.posY;
        box = this.attackBox;
        box[2] += this.posX;
        box = this.attackBox;
        box[3] += this.posY;
        // On level 14, kind 0 has the top of its bounds lowered by 20 in state 5 and by 40 in
        // other states. Only bounds changes; hitBox and attackBox stay as they are.
        if (Game.currentLevel == 14 && this.kind == 0) {
            if (this.state == 5) {
                box = this.bounds;
                box[1] += 20;
            } else {
                box = this.bounds;
                box[1] += 40;
            }
        }
        return this.bounds;
    }

    /**
     * Boxes are {left, top, right, bottom}, and touching edges count as overlap. A box with zero
     * width and zero height never intersects anything, and neither does a null box.
     */
    static final boolean intersects(int[] first, int[] second) {
        if(first!=null && second!=null) {
            try {
                if (first[0] > second[2]) {
                    return false;
                }
                if (first[2] < second[0]) {
                    return false;
                }
                if (first[1] > second[3]) {
                    return false;
                }
                if (first[3] < second[1]) {
                    return false;
                }
                if ((first[0] == first[2]) && (first[1] == first[3])) {
                    return false;
                }
                if ((second[0] == second[2]) && (second[1] == second[3])) {
                    return false;
                }
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }else{
            return false;
        }
    }
    
    /**
     * distance measures how far the actor is from the point 120 right of and 185 below the camera
     * origin, counted in whole 120 by 165 units. For example, dx 250 and dy 100 give 2 + 0 = 2,
     * which is then compared with level.
     */
    public final boolean isNearPlayer() {
        int w = this.posX - (Game.cameraX + 120);
        int h = this.posY - (Game.cameraY + 165) - 20;
        if (w < 0) {
            w = -w;
        }
        if (h < 0) {
            h = -h;
        }
        this.distance = w / 120 + h / 165;
        if (this.distance <= this.level) {
            this.getBounds();
            if (this.kind == 65) {
                if (this.bounds == null) {
                    return true;
                }
                if (Game.levelTypes[Game.currentLevel] == 3) {
                    return Actor.intersects(Game.viewBounds, this.bounds);
                }
                return Actor.intersects(Game.player.bounds, this.bounds);
            }
            if (this.kind == 19 || this.kind == 9 || this.kind == 21 || this.kind == 22 || this.kind == 18) {
                return true;
            }
            if (this.kind == 35 || this.kind == 40 || this.kind == 43 || this.kind == 45 || this.kind == 42) {
                return Actor.intersects(Game.viewBounds, this.bounds);
            }
            // Most kinds count as visible once their attack box reaches the view. The kinds listed
            // above use their bounds instead, or are always accepted.
            return Actor.intersects(Game.viewBounds, this.attackBox);
        }
        return false;
    }
    
    public Actor() {
    }
    
    /**
     * Lowers the actor by 10 and starts a vertical move with gravity-like acceleration 1536.
     */
    private void knockBack(int velocity) {
        this.posY += 10;
        this.velY = velocity;
        this.accelY = 1536;
    }
    
    /**
     * Returns true whenever the attack fires, even if no damage is applied because the player is
     * already down or attackCount is 2 or more. Returns false only while attackCooldown is still
     * running or armed is set.
     */
    public static final boolean tryAttack(Actor target) {
        if (Actor.attackCooldown == 0 && !Actor.armed) {
            // Three more calls must return false before another attack can fire, once something
            // else counts attackCooldown back down to 0.
            Actor.attackCooldown = 3;
            if (Game.playerHealth > 0 && Actor.attackCount < 2) {
                // Picks a multiplier class from the target's chaseRange and attackType: 0 gives
                // 70% damage, 1 full damage, 2 150%. If chaseRange or attackType falls outside
                // 0..5, baseSpeed keeps its value from the last attack.
                switch (target.chaseRange) {
                    case 0: {
                        switch (Actor.attackType) {
                            case 0: {
                                Actor.baseSpeed = 1;
                                break;
                            }
                            case 1: {
                                Actor.baseSpeed = 1;
                                break;
                            }
                            case 2: {
                                Actor.baseSpeed = 1;
                                break;
                            }
                            case 3: {
                                Actor.baseSpeed = 1;
                                break;
                            }
                            case 4: {
                                Actor.baseSpeed = 1;
                                break;
                            }
                            case 5: {
                                Actor.baseSpeed = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        switch (Actor.attackType) {
                            case 0: {
                                Actor.baseSpeed = 1;
                                break;
                            }
                            case 1: {
                                Actor.baseSpeed = 1;
                                break;
                            }
                            case 2: {
                                Actor.baseSpeed = 2;
                                break;
                            }
                            case 3: {
                                Actor.baseSpeed = 1;
                                break;
                            }
                            case 4: {
                                Actor.baseSpeed = 0;
                                break;
                            }
                            case 5: {
                                Actor.baseSpeed = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (Actor.attackType) {
                            case 0: {
                                Actor.baseSpeed = 1;
                                break;
                            }
                            case 1: {
                                Actor.baseSpeed = 0;
                                break;
                            }
                            case 2: {
                                Actor.baseSpeed = 1;
                                break;
                            }
                            case 3: {
                                Actor.baseSpeed = 2;
                                break;
                            }
                            case 4: {
                                Actor.baseSpeed = 1;
                                break;
                            }
                            case 5: {
                                Actor.baseSpeed = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        switch (Actor.attackType) {
                            case 0: {
                                Actor.baseSpeed = 1;
                                break;
                            }
                            case 1: {
                                Actor.baseSpeed = 1;
                                break;
                            }
                            case 2: {
                                Actor.baseSpeed = 0;
                                break;
                            }
                            case 3: {
                                Actor.baseSpeed = 1;
                                break;
                            }
                            case 4: {
                                Actor.baseSpeed = 2;
                                break;
                            }
                            case 5: {
                                Actor.baseSpeed = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        switch (Actor.attackType) {
                            case 0: {
                                Actor.baseSpeed = 1;
                                break;
                            }
                            case 1: {
                                Actor.baseSpeed = 2;
                                break;
                            }
                            case 2: {
                                Actor.baseSpeed = 1;
                                break;
                            }
                            case 3: {
                                Actor.baseSpeed = 0;
                                break;
                            }
                            case 4: {
                                Actor.baseSpeed = 1;
                                break;
                            }
                            case 5: {
                                Actor.baseSpeed = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 5: {
                        switch (Actor.attackType) {
                            case 0: {
                                Actor.baseSpeed = 2;
                                break;
                            }
                            case 1: {
                                Actor.baseSpeed = 2;
                                break;
                            }
                            case 2: {
                                Actor.baseSpeed = 2;
                                break;
                            }
                            case 3: {
                                Actor.baseSpeed = 2;
                                break;
                            }
                            case 4: {
                                Actor.baseSpeed = 2;
                                break;
                            }
                            case 5: {
                                Actor.baseSpeed = 1;
                            }
                        }
                    }
                }
                // Raw damage is the target's depth minus the player's defense. For example, depth
                // 60 and defense 20 give dif 40, so baseDamage is 28, 40 or 60 for classes 0, 1
                // and 2.
                int dif = target.depth - Game.playerDefense;
                switch (Actor.baseSpeed) {
                    case 0: {
                        Actor.baseDamage = dif * 70 / 100;
                        break;
                    }
                    case 1: {
                        Actor.baseDamage = dif;
                        break;
                    }
                    case 2: {
                        // dif >> 1 is half of dif, rounded toward negative infinity, so 40 becomes
                        // 60 and 41 becomes 61.
                        Actor.baseDamage = dif + (dif >> 1);
                    }
                }
                // Adds a random bonus of 0..20 on top. Whatever dif is, every hit removes at least
                // 1 health.
                Actor.damageDealt = Actor.baseDamage + Game.random(0, 20);
                if (Actor.damageDealt <= 0) {
                    Actor.damageDealt = 1;
                }
                Game.playerHealth -= Actor.damageDealt;
                // The slot is written before damageCount is increased, so damageValues must have
                // room at index damageCount.
                Game.damageValues[Game.damageCount] = Actor.damageDealt;
                Game.startEffect(3);
            }
            // The counter grows on every fired attack, including ones that skip the damage block,
            // so it can get ahead of the slots actually written.
            Game.damageCount++;
            return true;
        }
        return false;
    }
    
    /**
     * Does nothing while an action is already queued. Higher tables are tried only when
     * playerStats[0][2] is above the threshold, and the earlier tables win when several states
     * match.
     */
    private void tryStartAction() {
        if (this.pendingAction != -1) {
            return;
        }
        if (this.triggerAction(ACTIONS_BASE)) {
            return;
        }
        if (Game.playerStats[0][2] > 0 && this.triggerAction(ACTIONS_LEVEL_1)) {
            return;
        }
        if (Game.playerStats[0][2] > 1 && this.triggerAction(ACTIONS_LEVEL_2)) {
            return;
        }
        if (Game.playerStats[0][2] > 2 && this.triggerAction(ACTIONS_LEVEL_3)) {
            return;
        }
        if (Game.playerStats[0][2] > 3 && this.triggerAction(ACTIONS_LEVEL_4)) {
            return;
        }
        // ACTIONS_BASE can be checked a second time here, but only while playerStats[0][0] is
        // greater than the actions triggered so far.
        if (Game.playerStats[0][0] > Actor.attackCount2 && this.triggerAction(ACTIONS_BASE)) {
            return;
        }
        if (!this.triggerAction(ACTIONS_EXTRA)) {
            return;
        }
    }
    
    // the first half of the table holds states, the second half the keys that trigger them
    private boolean triggerAction(int[] options) {
        // Example: for a table of length 7, half is 4 and i runs 0..2. State i is matched against
        // the key at i + 4, and the queued action is the entry at i + 1, the next state in the
        // chain.
        int half = (options.length + 1) / 2;
        for (int i = 0; i < half - 1; ++i) {
            // Both conditions must hold: the actor is in the listed state and that entry's key is
            // pressed this tick.
            if (this.state != options[i] || !Game.isKeyPressed(options[i + half])) continue;
            this.pendingAction = options[i + 1];
            // The first match wins and counts toward attackCount2, which the repeat check in
            // tryStartAction compares against.
            ++Actor.attackCount2;
            return true;
        }
        return false;
    }
    
    /**
     * Samples the tile column under posX (tiles are 20 units) at the top and bottom of bounds.
     * Returns how far the feet sit into solid ground, and sets canAct and canMove as a side
     * effect.
     */
    private int computeWallOffset() {
        int offset = 0;
        this.getBounds();
        int col = this.posX / 20;
        // canAct starts as true only while the actor moves vertically; the cases below override
        // it.
        canAct = this.velY != 0;
        Actor.prevStateA = Game.tileAt(col, this.bounds[1] / 20);
        Actor.tileLeftBelow = Game.tileAt(col, this.bounds[1] / 20 + 1);
        Actor.prevStateB = Game.tileAt(col, (this.bounds[3] + 1) / 20);
        Actor.tileRightBelow = Game.tileAt(col, (this.bounds[3] + 1) / 20 - 1);
        if (Actor.prevStateB >= 10) {
            // Depth of the feet into the tile under the bottom edge. For example, bounds[3] of 118
            // gives 119 % 20 = 19.
            offset = (this.bounds[3] + 1) % 20;
            if (Actor.prevStateA >= 12 && Actor.tileLeftBelow >= 12) {
                canAct = false;
            } else if (Actor.tileRightBelow >= 10) {
                // If the tile above the foot tile is also solid, the offset grows by one more tile
                // and that upper tile is used for the slope checks.
                offset += 20;
                Actor.prevStateB = Actor.tileRightBelow;
                canMove = false;
            }
            // Tiles 14..17 and 24..27 are sloped. i is half of the position inside the tile, so
            // posX % 20 = 8 gives i = 4, and the surface height moves 1 unit for every 2 units
            // across.
            if (Actor.prevStateB >= 14 && Actor.prevStateB <= 17 || Actor.prevStateB >= 24 && Actor.prevStateB <= 27) {
                int i = this.posX % 20 >> 1;
                if (Actor.prevStateB == 14 || Actor.prevStateB == 24) {
                    offset -= i;
                } else if (Actor.prevStateB == 15 || Actor.prevStateB == 25) {
                    offset -= i + 10;
                    if (this.kind == 2) {
                        --offset;
                    }
                } else if (Actor.prevStateB == 16 || Actor.prevStateB == 26) {
                    offset -= 10 - i + 10;
                } else if (Actor.prevStateB == 17 || Actor.prevStateB == 27) {
                    offset -= 10 - i;
                }
                if (Actor.prevStateB >= 24 && Actor.prevStateB <= 27 || Actor.prevStateB >= 14 && Actor.prevStateB <= 17) {
                    // Every sloped tile lowers the offset by a further 5.
                    offset -= 5;
                }
                canMove = false;
                canAct = true;
            } else if (Actor.prevStateB == 12) {
                offset -= this.posX % 20;
                canMove = false;
            } else if (Actor.prevStateB == 13) {
                offset -= 20 - this.posX % 20;
                canMove = false;
            }
        }
        return offset;
    }
    
    /**
     * resolve pushes the actor out of side walls. shift first snaps posY onto the floor or below a
     * ceiling, then recomputes the bounds used for the wall scan.
     */
    public final void updatePhysics(boolean resolve, boolean shift) {
        Actor.canMove = true;
        int wallOffset = this.computeWallOffset();
        int left = this.bounds[0] - 1;
        int right = this.bounds[2] + 1;
        int top = this.bounds[1];
        int bottom = this.bounds[3] - 10;
        if (this.state == 3) {
            bottom -= 10;
        }
        Actor.hitLeftWall = false;
        Actor.hitRightWall = false;
        Actor.lastStateLeft = 0;
        Actor.lastStateRight = 0;
        if (shift) {
            if (Actor.canAct) {
                // Foot tile solid: lift the actor by the penetration depth. Otherwise a solid head
                // tile (not 23) pushes it down to just below that tile's lower edge.
                if (Actor.prevStateB >= 10) {
                    this.posY -= wallOffset;
                } else if (Actor.prevStateA >= 12 && Actor.prevStateA != 23) {
                    this.posY += 20 - top % 20;
                    ++this.posY;
                }
            }
            this.getBounds();
            left = this.bounds[0] - 1;
            right = this.bounds[2] + 1;
            top = this.bounds[1] + 10;
            bottom = this.bounds[3] - 10;
        }
        int xtile = 0;
        int ytile = 0;
        // Scans each tile row between top and bottom on the column just outside each side. Only
        // tiles numbered 18 or higher count as walls, and the scan stops at the first wall found.
        int i = top / 20;
        while (i <= bottom / 20) {
            xtile = Game.tileAt(left / 20, i);
            if (xtile > Actor.lastStateLeft) {
                Actor.lastStateLeft = xtile;
                if (Actor.lastStateLeft >= 18) {
                    Actor.hitLeftWall = true;
                }
            }
            ytile = Game.tileAt(right / 20, i);
            if (ytile > Actor.lastStateRight) {
                Actor.lastStateRight = ytile;
                if (Actor.lastStateRight >= 18) {
                    Actor.hitRightWall = true;
                }
            }
            if (Actor.hitLeftWall || Actor.hitRightWall) break;
            ++i;
        }
        if (resolve && Actor.canMove) {
            // Walls on both sides, or on neither, are treated as no wall, so a squeezed actor is
            // not pushed.
            if (Actor.hitLeftWall == Actor.hitRightWall) {
                Actor.hitRightWall = Actor.hitLeftWall = false;
            } else if (this.velX <= 0) {
                if (Actor.hitLeftWall) {
                    // Moves right to the tile edge. For example, left = 47 gives posX += 20 - 7 -
                    // 1 = 12.
                    this.posX += 20 - (left + 20) % 20 - 1;
                    wallOffset = this.computeWallOffset();
                } else {
                    // Moves left by the overlap into the wall tile. For example, right = 107 gives
                    // posX -= 7.
                    this.posX -= right % 20;
                    wallOffset = this.computeWallOffset();
                }
            } else if (Actor.hitRightWall) {
                this.posX -= right % 20;
                wallOffset = this.computeWallOffset();
            } else {
                this.posX += 20 - (left + 20) % 20 - 1;
                wallOffset = this.computeWallOffset();
            }
        }
        // Refreshes the boxes because posX or posY may have changed above.
        this.getBounds();
    }
    
    private boolean isBlockedInDirection() {
        if (this.velX < 0) {
            return Actor.hitLeftWall;
        }
        if (this.velX > 0) {
            return Actor.hitRightWall;
        }
        // With zero velX, the facing direction decides which wall flag is used.
        if (this.facingLeft) {
            return Actor.hitLeftWall;
        }
        return Actor.hitRightWall;
    }

    private boolean isGroundAhead() {
        // Checks the tile column one tile past the leading edge, using velX for direction.
        int ahead = this.velX < 0 ? this.bounds[0] / 20 - 1 : this.bounds[2] / 20 + 1;
        int downTop = this.bounds[1] / 20;
        int downBottom = this.bounds[3] / 20;
        int dy = downTop;
        while (dy <= downBottom) {
            // Any tile below 19 in that column's span makes this false, so true means every row
            // from top to bottom is 19 or higher.
            if (Game.tileAt(ahead, dy) < 19) {
                return false;
            }
            ++dy;
        }
        return true;
    }
    
    private int getHitZoneA() {
        int w = Game.player.posX - this.posX;
        int h = Game.player.posY - this.posY;
        if (w < 0) {
            w = -w;
        }
        // Player horizontal gap 40..110, with the player at most 70 above. Zones 2 and 3 here use
        // the same test, so they are never returned.
        if (w <= 110 && w >= 40 && h <= 0 && h >= -70) {
            return 1;
        }
        if (w <= 110 && w >= 40 && h <= 0 && h >= -70) {
            return 2;
        }
        if (w <= 110 && w >= 40 && h <= 0 && h >= -70) {
            return 3;
        }
        return 0;
    }
    
    private int getHitZoneB() {
        int w = Game.player.posX - this.posX;
        int h = Game.player.posY - this.posY;
        if (w < 0) {
            w = -w;
        }
        // Zone 1 is a gap of 20..117 with the player 16..50 above. Zones 2 and 3 reuse the band
        // from getHitZoneA, so they are never reached.
        if (w <= 117 && w >= 20 && h <= -16 && h >= -50) {
            return 1;
        }
        if (w <= 110 && w >= 40 && h <= 0 && h >= -70) {
            return 2;
        }
        if (w <= 110 && w >= 40 && h <= 0 && h >= -70) {
            return 3;
        }
        return 0;
    }
    
    private int getHitZoneC() {
        int w = Game.player.posX - this.posX;
        int h = Game.player.posY - this.posY;
        if (w < 0) {
            w = -w;
        }
        if (h < 0) {
            h = -h;
        }
        // Zones are checked in order and the first band that matches wins. For example, a gap of
        // 78 within 25 vertically gives zone 1, not zone 3.
        if (w <= 80 && w >= 65 && h <= 25 && h >= 0) {
            return 1;
        }
        if (w <= 45 && w >= 10 && h <= 20 && h >= 0) {
            return 2;
        }
        if (w <= 115 && w >= 75 && h <= 25 && h >= 0) {
            return 3;
        }
        return 0;
    }
    
    private int getHitZoneD() {
        int w = Game.player.posX - this.posX;
        int h = Game.player.posY - this.posY;
        if (w < 0) {
            w = -w;
        }
        if (h < 0) {
            h = -h;
        }
        if (w <= 45 && w >= 0 && h <= 25 && h >= 0) {
            return 1;
        }
        if (w <= 55 && w >= 46 && h <= 20 && h >= 0) {
            return 2;
        }
        if (w <= 115 && w >= 75 && h <= 25 && h >= 0) {
            return 3;
        }
        return 0;
    }
    
    private int getHitZoneE() {
        int w = Game.player.posX - this.posX;
        int h = Game.player.posY - this.posY;
        if (w < 0) {
            w = -w;
        }
        if (h < 0) {
            h = -h;
        }
        if (w <= 50 && w >= 0 && h <= 25 && h >= 0) {
            return 1;
        }
        if (w <= 65 && w >= 51 && h <= 24 && h >= 0) {
            return 2;
        }
        if (w <= 132 && w >= 35 && h <= 25 && h >= 0) {
            return 3;
        }
        return 0;
    }
    
    private int getHitZoneF() {
        int w = Game.player.posX - this.posX;
        int h = Game.player.posY - this.posY;
        if (w < 0) {
            w = -w;
        }
        if (h < 0) {
            h = -h;
        }
        if (w <= 55 && w >= 10 && h <= 25 && h >= 0) {
            return 1;
        }
        if (w <= 115 && w >= 89 && h <= 20 && h >= 0) {
            return 2;
        }
        return 0;
    }
    
    private int getHitZoneG() {
        int w = Game.player.posX - this.posX;
        int h = Game.player.posY - this.posY;
        if (w < 0) {
            w = -w;
        }
        if (h < 0) {
            h = -h;
        }
        if (w <= 50 && w >= 5 && h <= 20 && h >= 0) {
            return 1;
        }
        if (w <= 100 && w >= 51 && h <= 15 && h >= 0) {
            return 2;
        }
        if (w <= 180 && w >= 101 && h <= 12 && h >= 0) {
            return 3;
        }
        return 0;
    }
    
    private int getHitZoneH() {
        int w = Game.player.posX - this.posX;
        int h = Game.player.posY - this.posY;
        if (w < 0) {
            w = -w;
        }
        if (h < 0) {
            h = -h;
        }
        if (w <= 70 && w >= 10 && h <= 20 && h >= 0) {
            return 1;
        }
        if (w <= 95 && w >= 71 && h <= 15 && h >= 0) {
            return 2;
        }
        if (w <= 130 && w >= 96 && h <= 20 && h >= 0) {
            return 3;
        }
        return 0;
    }
    
    private int getHitZoneI() {
        int w = Game.player.posX - this.posX;
        int h = Game.player.posY - this.posY;
        if (w < 0) {
            w = -w;
        }
        if (h < 0) {
            h = -h;
        }
        if (w <= 50 && w >= 5 && h <= 20 && h >= 0) {
            return 1;
        }
        if (w <= 80 && w >= 51 && h <= 25 && h >= 0) {
            return 2;
        }
        if (w <= 115 && w >= 85 && h <= 20 && h >= 0) {
            return 3;
        }
        return 0;
    }
    
    private int getProximityZone() {
        int w = Game.player.posX - this.posX;
        int h = Game.player.posY - this.posY;
        // Overlapping bounds with no more than 10 vertical offset outranks the distance bands. The
        // band 46..109 returns 0.
        if (Actor.intersects(Game.player.bounds, this.bounds) && Math.abs(h) <= 10) {
            return 3;
        }
        if (w < 0) {
            w = -w;
        }
        if (w <= 180 && w >= 110) {
            return 1;
        }
        if (w <= 45 && w >= 10) {
            return 2;
        }
        return 0;
    }
    
    private int getChaseZone() {
        int w = Game.player.posX - this.posX;
        int h = Game.player.posY - this.posY;
        if (w < 0) {
            w = -w;
        }
        System.out.println(new StringBuffer().append("w ->").append(w).append(" h ->").append(h).toString());
        // Zone 1 has the player 70..147 away and 1..60 above. Zones 2 and 3 share one test, so
        // only zone 2 can come from it.
        if (w <= 147 && w >= 70 && h <= -1 && h >= -60) {
            return 1;
        }
        if (w <= 110 && w >= 40 && h <= 0 && h >= -70) {
            return 2;
        }
        if (w <= 110 && w >= 40 && h <= 0 && h >= -70) {
            return 3;
        }
        return 0;
    }
    
    private boolean isPlayerBelow() {
        // Requires a hitBox with real width and the first tick of the current frame, so a hit
        // registers once per frame and not on every tick.
        if (Math.abs(Game.player.posY - this.posY) <= 10 && this.hitBox[0] != this.hitBox[2] && Actor.intersects(Game.player.bounds, this.hitBox) && this.cooldown2 == 0) {
            return true;
        }
        return false;
    }
}
