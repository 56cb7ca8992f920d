/**
 * Each instance is built from one short[] record: [0] kind, [1] age, [2]/[3] position, [5] initial
 * animation, [6] flag bits (bit 0 sets facingLeft); the meaning of the other slots depends on
 * kind.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Font;

public final class Actor
implements Updatable {
    public int worldX;
    public int worldY;
    public int maxHealth;
    public int flags;
    public int pendingAction = -1;
    public int state = -1;
    public int animFrame;
    public int frameTick;
    public int elapsedTicks;
    public int[] bounds;
    public int[] hitBox;
    public int[] attackBox;
    public boolean airborne;
    public Animation sprite;
    public Actor child;
    public Actor parent;
    public Actor spawnedChild;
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
    public boolean facingUp;
    public boolean facingDown;
    public int age;
    public int kind;
    public int hitZone;
    public int defense;
    public int sightRange;
    public int cooldown;
    public int actionType;
    int dashStep;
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
    public int attackStrength;
    public int lifetime;
    public int enemyClass;
    public int ammo;
    public static boolean armed = false;
    public static int attackCount;
    public static boolean actionDone;
    public static int stageIndex;
    public static Actor current;
    public Actor companion;
    public static Actor playerSprite;
    // Read by Game.updateCamera: a target the camera centres between with the followed actor
    // (the primary one from further away), a view lock centred on that actor, and per-actor
    // vertical alignment of the view. No code sets them yet.
    public static Actor focusTarget;
    public static Actor primaryTarget;
    public static boolean lockView;
    public static boolean centerView;
    public boolean alignTop;
    public boolean alignBottom;
    // Saved in place of weaponAttack[0] by Game.saveGame when not zero.
    public static int firstHitBonus;
    // Stage-9 arena levels (Game.prepareLevel, tryStartLevel, resetLevel).
    public static int levelTimer;
    public static int levelMode;
    public static boolean levelStarted;
    public static boolean specialActive;
    public static int[] levelItems = new int[8];
    public static int selectedSlot;
    public static int damageDealt;
    public static int baseDamage;
    public static int playerDamageScale;
    public static boolean resetPending = false;
    public static int actionsTriggered;
    private static int headTile;
    private static int belowHeadTile;
    private static int aboveFootTile;
    private static int footTile;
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
    public static int comboStage2 = 0;
    public static int comboStage3 = 0;
    public int actionCode;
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
    private static boolean actionInputOpen;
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
    public static int comboStage1 = 0;
    public static int comboStage = 0;
    public static int comboStage4 = 0;
    public static int comboKeys1 = 0;
    public static int comboKeys2 = 0;
    public static int comboKeys3 = 0;
    public static int comboKeys4 = 0;
    public static int comboTimer1 = 0;
    public static int comboTimer2 = 0;
    public static int comboTimer3 = 0;
    public static int comboTimer4 = 0;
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
    public static int hitDamage;
    public static int enemyDamageScale;
    private int type1Speed = 1;
    private int halfSize = 10;
    private int type1ChargeDuration = 0;
    public static final int[] slideTable;
    public static final int[] dashTable;
    public static int attackType;
    public boolean dropping;
    public static int enemyBaseDamage;
	public int param;
	public int action;
	public int bombs;
	public int coins;
	public int spawnFlags;
    public int repeat;
    public int delay;
    public int variant;
    public int c;
    public int V;
    static boolean releaseRequested;
    private int attackPower;
    public int score;
    public boolean active3 = false;
    public boolean bossActive = false;
    public int type, subType, offsetX, offsetY;
    public int hitTimer;
    public int heading;
    public int decisionTimer;
    public static int hitFlag;
    public static boolean sound = false;
    public static int scrollAnim;
    static boolean closestX = true;
    public int[] extraData = new int[5];
    public static int animSubstate = 0;
    public static int rot = 0;
    public static int powerLevel = 0;
    public static int lockX;
    public static int lockY;
    public boolean activeFrame = false;
    public int hitboxOffset = 0;
    static boolean drop;
    static int dropX;
    static int dropY;
    static boolean wait;
    public static int currentObj;
    public int category;
    public int requirementValue;
    public int mass;
    private int counter;
    public int requirementId;
    public int targetId;
    public int requiredStep;
    public int speed;
    public int maxHits;
    public int hits;
    public int power;
    public int direction;
    private static boolean spawnLocked;
    private static boolean spawnPaused;
    public static int questId;
    public static int questStep;
    public static int waveIndex;
    public static int killCount;
    public static int killTarget;
    /**
     * Created lazily on the first wave spawn, sized to the current wave's spawn table; it must be
     * reset when waveIndex changes or the sizes will disagree.
     */
    public static int[] waveSpawned;
    public static boolean waveComplete;
    public static int spawnDelay;
    public static int mapNode;
    // === State Machine Constants ===
    private static final int STATE_PROJECTILE = 0;
    private static final int STATE_PROJECTILE_IMPACT = 1;
    private static final int STATE_LANDED = 2;
    private static final int STATE_LANDED_EXIT = 3;
    private static final int STATE_PROJECTILE_2 = 4;
    private static final int STATE_PROJECTILE_IMPACT_2 = 5;
    private static final int STATE_LANDED_2 = 6;
    private static final int STATE_LANDED_EXIT_2 = 7;
    private static final int STATE_PROJECTILE_3 = 8;
    private static final int STATE_PROJECTILE_IMPACT_3 = 9;
    private static final int STATE_LANDED_3 = 10;
    private static final int STATE_LANDED_EXIT_3 = 11;
    private static final int FLAG_ACTIVE = 0x80;
    private static final int FLAG_VISIBLE = 0x10;
    public int animDelta;
    public static int sharedValue;
    static boolean sharedFlag = false;
    public static int sharedCount = 0;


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
        enemyDamageScale = 0;
        slideTable = new int[]{15, 10, 5};
        dashTable = new int[]{15, 10, 5};
    }

    /**
     * spawnedChild is released recursively before being dropped; child is only unlinked. Boxes become
     * null, so getBounds will reallocate them.
     */
    final void releaseResources() {
        this.bounds = null;
        this.hitBox = null;
        this.attackBox = null;
        this.child = null;
        if (this.spawnedChild != null) {
            this.spawnedChild.releaseResources();
        }
        this.spawnedChild = null;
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
                this.frameTick = 0;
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
            this.frameTick = 0;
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
        if (ticks != 0 && this.frameTick != ticks - 1) {
            return false;
        }
        return true;
    }

    final void draw(int originX, int originY) {
        if (this.sprite == null) {
            return;
        }
        if (this.frameTick >= 0) {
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
        // A negative frameTick marks whole-animation or module drawing, so there are no frame
        // ticks to count.
        if (this.frameTick < 0) {
            return;
        }
        // A duration of 0 holds the frame indefinitely. After that, the frame advances once
        // frameTick reaches the duration and wraps back to 0 after the last frame.
        int ticks = this.sprite.frameDuration(this.state, this.animFrame);
        if (ticks == 0) {
            return;
        }
        ++this.frameTick;
        ++this.elapsedTicks;
        if (ticks > this.frameTick) {
            return;
        }
        this.frameTick = 0;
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
        if (this.kind == 1 || this.kind == 4 && (Game.stageTypes[Game.stage] != 3 || this.state == 35) || this.kind == 58) {
            return this.bounds;
        }
        if (this.kind == 65 && Game.stageTypes[Game.stage] != 3) {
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
            // A frameTick of 0 or more means frame mode. Below that, state picks a whole-animation
            // box, or animFrame picks a single module, the same way draw chooses what to render.
            if (this.frameTick >= 0) {
                this.sprite.getFrameBox(this.bounds, this.state, this.animFrame, 0, this.flags, 0, 0);
            } else if (this.state >= 0) {
                this.sprite.getAnimationBox(this.bounds, this.state, this.flags);
            } else if (this.animFrame >= 0) {
                this.sprite.getBox(this.bounds, this.animFrame, 0, this.flags, 0, 0);
            }
            if (this.frameTick >= 0) {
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
            } else if (this.frameTick >= 0) {
                this.sprite.getFrameBox(this.attackBox, this.state, this.animFrame, -1, this.flags, 0, 0);
            } else {
                this.sprite.getBox(this.attackBox, this.state, -1, this.flags, 0, 0);
            }
        } else {
            // Without a sprite the boxes are emptied, so each call places them at posX, posY.
            for (int i = 0; i < 4; i++) {
                this.bounds[i] = this.hitBox[i] = this.attackBox[i] = 0;
            }
        }
        // The sprite boxes are relative to the actor, so posX and posY are added to turn them into
        // world coordinates. The boxes are freshly filled or emptied above, so the offset is added
        // once.
        this.bounds[0] += this.posX;
        this.bounds[1] += this.posY;
        this.bounds[2] += this.posX;
        this.bounds[3] += this.posY;
        this.hitBox[0] += this.posX;
        this.hitBox[1] += this.posY;
        this.hitBox[2] += this.posX;
        this.hitBox[3] += this.posY;
        this.attackBox[0] += this.posX;
        this.attackBox[1] += this.posY;
        this.attackBox[2] += this.posX;
        this.attackBox[3] += this.posY;
        // On level 14, kind 0 has the top of its bounds lowered by 20 in state 5 and by 40 in
        // other states. Only bounds changes; hitBox and attackBox stay as they are.
        if (Game.stage == 14 && this.kind == 0) {
            if (this.state == 5) {
                this.bounds[1] += 20;
            } else {
                this.bounds[1] += 40;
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
        int w = this.posX - (Game.viewX + 120);
        int h = this.posY - (Game.viewY + 165) - 20;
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
                if (Game.stageTypes[Game.stage] == 3) {
                    return Actor.intersects(Game.viewRect, this.bounds);
                }
                return Actor.intersects(Game.activeHead.bounds, this.bounds);
            }
            if (this.kind == 19 || this.kind == 9 || this.kind == 21 || this.kind == 22 || this.kind == 18) {
                return true;
            }
            if (this.kind == 35 || this.kind == 40 || this.kind == 43 || this.kind == 45 || this.kind == 42) {
                return Actor.intersects(Game.viewRect, this.bounds);
            }
            // Most kinds count as visible once their attack box reaches the view. The kinds listed
            // above use their bounds instead, or are always accepted.
            return Actor.intersects(Game.viewRect, this.attackBox);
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
    public static final boolean hitPlayer(Actor attacker) {
        if (Actor.attackCooldown == 0 && !Actor.armed) {
            // Three more calls must return false before another attack can fire, once something
            // else counts attackCooldown back down to 0.
            Actor.attackCooldown = 3;
            if (Game.heroHp > 0 && Actor.attackCount < 2) {
                // Picks a multiplier class from the attacker's enemyClass and attackType: 0 gives
                // 70% damage, 1 full damage, 2 150%. If enemyClass or attackType falls outside
                // 0..5, playerDamageScale keeps its value from the last attack.
                switch (attacker.enemyClass) {
                    case 0: {
                        switch (Actor.attackType) {
                            case 0: {
                                Actor.playerDamageScale = 1;
                                break;
                            }
                            case 1: {
                                Actor.playerDamageScale = 1;
                                break;
                            }
                            case 2: {
                                Actor.playerDamageScale = 1;
                                break;
                            }
                            case 3: {
                                Actor.playerDamageScale = 1;
                                break;
                            }
                            case 4: {
                                Actor.playerDamageScale = 1;
                                break;
                            }
                            case 5: {
                                Actor.playerDamageScale = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        switch (Actor.attackType) {
                            case 0: {
                                Actor.playerDamageScale = 1;
                                break;
                            }
                            case 1: {
                                Actor.playerDamageScale = 1;
                                break;
                            }
                            case 2: {
                                Actor.playerDamageScale = 2;
                                break;
                            }
                            case 3: {
                                Actor.playerDamageScale = 1;
                                break;
                            }
                            case 4: {
                                Actor.playerDamageScale = 0;
                                break;
                            }
                            case 5: {
                                Actor.playerDamageScale = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (Actor.attackType) {
                            case 0: {
                                Actor.playerDamageScale = 1;
                                break;
                            }
                            case 1: {
                                Actor.playerDamageScale = 0;
                                break;
                            }
                            case 2: {
                                Actor.playerDamageScale = 1;
                                break;
                            }
                            case 3: {
                                Actor.playerDamageScale = 2;
                                break;
                            }
                            case 4: {
                                Actor.playerDamageScale = 1;
                                break;
                            }
                            case 5: {
                                Actor.playerDamageScale = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        switch (Actor.attackType) {
                            case 0: {
                                Actor.playerDamageScale = 1;
                                break;
                            }
                            case 1: {
                                Actor.playerDamageScale = 1;
                                break;
                            }
                            case 2: {
                                Actor.playerDamageScale = 0;
                                break;
                            }
                            case 3: {
                                Actor.playerDamageScale = 1;
                                break;
                            }
                            case 4: {
                                Actor.playerDamageScale = 2;
                                break;
                            }
                            case 5: {
                                Actor.playerDamageScale = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        switch (Actor.attackType) {
                            case 0: {
                                Actor.playerDamageScale = 1;
                                break;
                            }
                            case 1: {
                                Actor.playerDamageScale = 2;
                                break;
                            }
                            case 2: {
                                Actor.playerDamageScale = 1;
                                break;
                            }
                            case 3: {
                                Actor.playerDamageScale = 0;
                                break;
                            }
                            case 4: {
                                Actor.playerDamageScale = 1;
                                break;
                            }
                            case 5: {
                                Actor.playerDamageScale = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 5: {
                        switch (Actor.attackType) {
                            case 0: {
                                Actor.playerDamageScale = 2;
                                break;
                            }
                            case 1: {
                                Actor.playerDamageScale = 2;
                                break;
                            }
                            case 2: {
                                Actor.playerDamageScale = 2;
                                break;
                            }
                            case 3: {
                                Actor.playerDamageScale = 2;
                                break;
                            }
                            case 4: {
                                Actor.playerDamageScale = 2;
                                break;
                            }
                            case 5: {
                                Actor.playerDamageScale = 1;
                            }
                        }
                    }
                }
                // Raw damage is the attacker's attackStrength minus the player's defense. For example, attackStrength
                // 60 and defense 20 give dif 40, so baseDamage is 28, 40 or 60 for classes 0, 1
                // and 2.
                int dif = attacker.attackStrength - Game.heroDefense;
                switch (Actor.playerDamageScale) {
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
                Actor.damageDealt = Actor.baseDamage + Game.randomRange(0, 20);
                if (Actor.damageDealt <= 0) {
                    Actor.damageDealt = 1;
                }
                Game.heroHp -= Actor.damageDealt;
                // The slot is written before damagePopupIndex is increased, so effectValues must have
                // room at index damagePopupIndex.
                Game.effectValues[Game.damagePopupIndex] = Actor.damageDealt;
                Game.shake(3);
            }
            // The counter grows on every fired attack, including ones that skip the damage block,
            // so it can get ahead of the slots actually written.
            Game.damagePopupIndex++;
            return true;
        }
        return false;
    }

    /**
     * Does nothing while an action is already queued. Higher tables are tried only when
     * skillCounts[0][2] is above the threshold, and the earlier tables win when several states
     * match.
     */
    private void tryStartAction() {
        if (this.pendingAction != -1) {
            return;
        }
        if (this.triggerAction(ACTIONS_BASE)) {
            return;
        }
        if (Game.skillCounts[0][2] > 0 && this.triggerAction(ACTIONS_LEVEL_1)) {
            return;
        }
        if (Game.skillCounts[0][2] > 1 && this.triggerAction(ACTIONS_LEVEL_2)) {
            return;
        }
        if (Game.skillCounts[0][2] > 2 && this.triggerAction(ACTIONS_LEVEL_3)) {
            return;
        }
        if (Game.skillCounts[0][2] > 3 && this.triggerAction(ACTIONS_LEVEL_4)) {
            return;
        }
        // ACTIONS_BASE can be checked a second time here, but only while skillCounts[0][0] is
        // greater than the actions triggered so far.
        if (Game.skillCounts[0][0] > Actor.actionsTriggered && this.triggerAction(ACTIONS_BASE)) {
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
            if (this.state != options[i] || !Game.isJustPressed(options[i + half])) continue;
            this.pendingAction = options[i + 1];
            // The first match wins and counts toward actionsTriggered, which the repeat check in
            // tryStartAction compares against.
            ++Actor.actionsTriggered;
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
        Actor.headTile = Game.getTileAt(col, this.bounds[1] / 20);
        Actor.belowHeadTile = Game.getTileAt(col, this.bounds[1] / 20 + 1);
        Actor.footTile = Game.getTileAt(col, (this.bounds[3] + 1) / 20);
        Actor.aboveFootTile = Game.getTileAt(col, (this.bounds[3] + 1) / 20 - 1);
        if (Actor.footTile >= 10) {
            // Depth of the feet into the tile under the bottom edge. For example, bounds[3] of 118
            // gives 119 % 20 = 19.
            offset = (this.bounds[3] + 1) % 20;
            if (Actor.headTile >= 12 && Actor.belowHeadTile >= 12) {
                canAct = false;
            } else if (Actor.aboveFootTile >= 10) {
                // If the tile above the foot tile is also solid, the offset grows by one more tile
                // and that upper tile is used for the slope checks.
                offset += 20;
                Actor.footTile = Actor.aboveFootTile;
                canMove = false;
            }
            // Tiles 14..17 and 24..27 are sloped. halfX is half of the position inside the tile, so
            // posX % 20 = 8 gives halfX = 4, and the surface height moves 1 unit for every 2 units
            // across.
            if (Actor.footTile >= 14 && Actor.footTile <= 17 || Actor.footTile >= 24 && Actor.footTile <= 27) {
                int halfX = this.posX % 20 >> 1;
                if (Actor.footTile == 14 || Actor.footTile == 24) {
                    offset -= halfX;
                } else if (Actor.footTile == 15 || Actor.footTile == 25) {
                    offset -= halfX + 10;
                    if (this.kind == 2) {
                        --offset;
                    }
                } else if (Actor.footTile == 16 || Actor.footTile == 26) {
                    offset -= 10 - halfX + 10;
                } else if (Actor.footTile == 17 || Actor.footTile == 27) {
                    offset -= 10 - halfX;
                }
                if (Actor.footTile >= 24 && Actor.footTile <= 27 || Actor.footTile >= 14 && Actor.footTile <= 17) {
                    // Every sloped tile lowers the offset by a further 5.
                    offset -= 5;
                }
                canMove = false;
                canAct = true;
            } else if (Actor.footTile == 12) {
                offset -= this.posX % 20;
                canMove = false;
            } else if (Actor.footTile == 13) {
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
        int floorOffset = this.computeWallOffset();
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
                if (Actor.footTile >= 10) {
                    this.posY -= floorOffset;
                } else if (Actor.headTile >= 12 && Actor.headTile != 23) {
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
        int leftTile = 0;
        int rightTile = 0;
        // Scans each tile row between top and bottom on the column just outside each side. Only
        // tiles numbered 18 or higher count as walls, and the scan stops at the first wall found.
        int i = top / 20;
        while (i <= bottom / 20) {
            leftTile = Game.getTileAt(left / 20, i);
            if (leftTile > Actor.lastStateLeft) {
                Actor.lastStateLeft = leftTile;
                if (Actor.lastStateLeft >= 18) {
                    Actor.hitLeftWall = true;
                }
            }
            rightTile = Game.getTileAt(right / 20, i);
            if (rightTile > Actor.lastStateRight) {
                Actor.lastStateRight = rightTile;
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
                    floorOffset = this.computeWallOffset();
                } else {
                    // Moves left by the overlap into the wall tile. For example, right = 107 gives
                    // posX -= 7.
                    this.posX -= right % 20;
                    floorOffset = this.computeWallOffset();
                }
            } else if (Actor.hitRightWall) {
                this.posX -= right % 20;
                floorOffset = this.computeWallOffset();
            } else {
                this.posX += 20 - (left + 20) % 20 - 1;
                floorOffset = this.computeWallOffset();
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
            if (Game.getTileAt(ahead, dy) < 19) {
                return false;
            }
            ++dy;
        }
        return true;
    }

    private int getHitZoneA() {
        int w = Game.activeHead.posX - this.posX;
        int h = Game.activeHead.posY - this.posY;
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
        int w = Game.activeHead.posX - this.posX;
        int h = Game.activeHead.posY - this.posY;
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
        int w = Game.activeHead.posX - this.posX;
        int h = Game.activeHead.posY - this.posY;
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
        int w = Game.activeHead.posX - this.posX;
        int h = Game.activeHead.posY - this.posY;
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
        int w = Game.activeHead.posX - this.posX;
        int h = Game.activeHead.posY - this.posY;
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
        int w = Game.activeHead.posX - this.posX;
        int h = Game.activeHead.posY - this.posY;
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
        int w = Game.activeHead.posX - this.posX;
        int h = Game.activeHead.posY - this.posY;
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
        int w = Game.activeHead.posX - this.posX;
        int h = Game.activeHead.posY - this.posY;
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
        int w = Game.activeHead.posX - this.posX;
        int h = Game.activeHead.posY - this.posY;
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
        int w = Game.activeHead.posX - this.posX;
        int h = Game.activeHead.posY - this.posY;
        // Overlapping bounds with no more than 10 vertical offset outranks the distance bands. The
        // band 46..109 returns 0.
        if (Actor.intersects(Game.activeHead.bounds, this.bounds) && Math.abs(h) <= 10) {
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
        int w = Game.activeHead.posX - this.posX;
        int h = Game.activeHead.posY - this.posY;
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
        if (Math.abs(Game.activeHead.posY - this.posY) <= 10 && this.hitBox[0] != this.hitBox[2] && Actor.intersects(Game.activeHead.bounds, this.hitBox) && this.frameTick == 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs the timed attack boost on slot 0 of Game.weaponAttack. A boostTime of 0 means no boost
     * has started yet, so none of the time checks fire until the first boost is applied.
     */
    private static boolean updateBoostTimer() {
        long elapsed = Game.lastTickTime - boostTime;

        // after 30 seconds a new boost may start
        if (elapsed >= 30000L && boostTime != 0L) {
            boostPending = true;
        }

        // after 20 seconds, roll back the boost
        if (elapsed >= 20000L && boostTime != 0L) {
            Game.weaponAttack[0] = loadProgress;
        }

        // disabled during the first 20 seconds of a boost
        if (elapsed > 20000L || boostTime == 0L) {
            enabled = true;
        } else {
            enabled = false;
        }

        // Saves the current power and then adds a fifth of it, using integer division. For
        // example, 50 becomes 60 and loadProgress keeps 50. Any power below 5 gains nothing, since
        // 4 / 5 is 0.
        if (boostPending && !boostDisabled) {
            loadProgress = Game.weaponAttack[0];
            Game.weaponAttack[0] += Game.weaponAttack[0] / 5;
            boostTime = Game.lastTickTime;
            boostPending = false;
        }
        // Always returns false, whether or not a boost was applied.
        return false;
    }

    /**
     * Clears the shared actor references and the 32-slot fighters table. globalTick restarts at 1,
     * not 0.
     */
    public static final void resetStatics() {
        paused = false;
        globalTick = 1;
        current = null;
        playerSprite = null;
        currentSprite = null;
        attackCooldown = 0;
        Game.activeHead = null;
        Game.activeTail = null;
        for (int i = 0; i < 32; i++) fighters[i] = null;
        alarmLevel = 0;
    }

    /**
     * Resolves one hit against this actor. It returns false, with no state change, unless the
     * player is grounded and either the player or the current helper overlaps this actor's bounds.
     */
    private boolean takePlayerHit(int actionType) {

        // This check must stay first, because the next statement dereferences Game.activeHead.
        if (!isPlayerGrounded()) return false;

        // A hitBox whose [0] and [2] are equal has zero width and is treated as inactive. Vertical
        // distance must also be under 25600 world units.
        boolean nearEnemy = (Game.activeHead.hitBox[0] != Game.activeHead.hitBox[2]) &&
                intersects(bounds, Game.activeHead.hitBox) &&
                Math.abs(worldY - Game.activeHead.worldY) < 25600;

        // The helper slot may be empty, so the null test has to come before any hitBox access.
        boolean nearBoss = Game.helpers[Game.helperIndex] != null &&
                Game.helpers[Game.helperIndex].hitBox[0] != Game.helpers[Game.helperIndex].hitBox[2] &&
                intersects(bounds, Game.helpers[Game.helperIndex].hitBox) &&
                Math.abs(worldY - Game.helpers[Game.helperIndex].worldY) < 25600;

        if (!nearEnemy && !nearBoss) return false;

        // canCombo starts from isBossFlash. The switch below can only raise it to true, never
        // clear it.
        if (isBossFlash) canCombo = true;
        else if (!isBossFlash) canCombo = false;

        // 判斷是否可以連擊
        switch (actionType) {
            case 2:
                if (state == 4 || state == 5) canCombo = true;
                break;
            case 3:
                if (state == 4 || state == 5) canCombo = true;
                break;
            case 4:
                if (state == 4 || state == 5) canCombo = true;
                break;
            case 7:
                if (state == 4 || state == 5) canCombo = true;
                break;
            case 9:
                if (state == 4 || state == 5) canCombo = true;
                break;
            case 10:
                if (state == 4 || state == 5) canCombo = true;

                break;
            case 11:
                if (state == 4 || state == 5 || state == 6) canCombo = true;

                break;
        }

        // The combo table and the plain attack table are both scanned by the player's current
        // state. The first matching row wins, because each branch breaks out after handling one
        // row.
        if (canCombo) {
            // @formatter:off
            for (int i = 0; i < comboMoves.length; i++) {
                if (Game.activeHead.state == comboMoves[i][0]) {
                    //動畫
                    if (comboMoves[i][actionType] != -1) {
                        setAnimation(comboMoves[i][actionType]); // 設定動畫
                        state = comboMoves[i][actionType];
                        animFrame = 0;
                        frameTick = 0;
                        elapsedTicks = 0;
                    }
                    //攻擊
                    if (attackCount  < 4) {
                        // Shifts the five-entry hit history so that slot 0 can hold the newest hit
                        // and the oldest entry is dropped.
                        for (int j = 4; j > 0; j--) {
                            historyX[j] = historyX[j - 1];
                            historyY[j] = historyY[j - 1];
                        }
                        // enemyDamageScale picks the damage scale: 0 = 70%, 1 = 100%, 2 = 150%
                        switch (attackType) {
                            // enemyDamageScale and hitDamage are static and are only assigned in the listed
                            // cases. An enemyClass or attackType outside 0..5 reuses the values
                            // left by the previous hit on any actor.
                            case 0:
                                switch (enemyClass) {
                                    case 0: enemyDamageScale=1; break;
                                    case 1: enemyDamageScale=1; break;
                                    case 2: enemyDamageScale=1; break;
                                    case 3: enemyDamageScale=1; break;
                                    case 4: enemyDamageScale=1; break;
                                    case 5: enemyDamageScale=0; break;
                                }
                                // Worked example: a move value of 30, power 20 and defense 10 give
                                // 40. That becomes 28 at scale 0, 40 at scale 1 and 60 at scale 2.
                                // The random term then adds a value based on a tenth of that
                                // result, for example 6 when the result is 60.
                                int damage0 = attackMoves[i][1] + Game.weaponAttack[0] - defense;
                                switch (enemyDamageScale) {
                                    case 0: enemyBaseDamage = damage0 * 70 / 100; break;
                                    case 1: enemyBaseDamage = damage0; break;
                                    // (d >> 1) is half of d rounded down, so this is 150% in
                                    // integer arithmetic.
                                    case 2: enemyBaseDamage = damage0 + (damage0 >> 1); break;
                                }
                                hitDamage = enemyBaseDamage + Game.randomRange(0, enemyBaseDamage/10);
                                break;
                            case 1:
                                switch (enemyClass) {
                                    case 0: enemyDamageScale=1; break;
                                    case 1: enemyDamageScale=1; break;
                                    case 2: enemyDamageScale=2; break;
                                    case 3: enemyDamageScale=1; break;
                                    case 4: enemyDamageScale=0; break;
                                    case 5: enemyDamageScale=0; break;
                                }
                                int damage1 = attackMoves[i][1] + Game.weaponAttack[1] - defense ;
                                switch (enemyDamageScale) {
                                    case 0: enemyBaseDamage = damage1 * 70 / 100; break;
                                    case 1: enemyBaseDamage = damage1; break;
                                    case 2: enemyBaseDamage = damage1 + (damage1 >> 1); break;
                                }
                                hitDamage = enemyBaseDamage + Game.randomRange(0, enemyBaseDamage/10);
                                break;
                            case 2:
                                switch (enemyClass) {
                                    case 0: enemyDamageScale=1; break;
                                    case 1: enemyDamageScale=0; break;
                                    case 2: enemyDamageScale=1; break;
                                    case 3: enemyDamageScale=2; break;
                                    case 4: enemyDamageScale=1; break;
                                    case 5: enemyDamageScale=0; break;
                                }
                                int damage2 = attackMoves[i][1] + Game.weaponAttack[2] - defense ;

                                switch (enemyDamageScale) {
                                    case 0: enemyBaseDamage = damage2 * 70 / 100; break;
                                    case 1: enemyBaseDamage = damage2; break;
                                    case 2: enemyBaseDamage = damage2 + (damage2 >> 1); break;
                                    }
                                hitDamage = enemyBaseDamage + Game.randomRange(0, enemyBaseDamage/10);
                                break;
                            case 3:
                                switch (enemyClass) {
                                    case 0: enemyDamageScale=1; break;
                                    case 1: enemyDamageScale=1; break;
                                    case 2: enemyDamageScale=0; break;
                                    case 3: enemyDamageScale=1; break;
                                    case 4: enemyDamageScale=2; break;
                                    case 5: enemyDamageScale=0; break;
                                }
                                int damage3 = attackMoves[i][1] + Game.weaponAttack[3] - defense;
                                switch (enemyDamageScale) {
                                    case 0: enemyBaseDamage = damage3 * 70 / 100; break;
                                    case 1: enemyBaseDamage = damage3; break;
                                    case 2: enemyBaseDamage = damage3 + (damage3 >> 1); break;
                                }
                                hitDamage = enemyBaseDamage + Game.randomRange(0, enemyBaseDamage/10);
                                break;
                            case 4:
                                switch (enemyClass) {
                                    case 0: enemyDamageScale=1; break;
                                    case 1: enemyDamageScale=2; break;
                                    case 2: enemyDamageScale=1; break;
                                    case 3: enemyDamageScale=0; break;
                                    case 4: enemyDamageScale=1; break;
                                    case 5: enemyDamageScale=0; break;
                                }
                                int damage4 = attackMoves[i][1] + Game.weaponAttack[4] - defense ;
                                switch (enemyDamageScale) {
                                    case 0: enemyBaseDamage = damage4 * 70 / 100; break;
                                    case 1: enemyBaseDamage = damage4; break;
                                    case 2: enemyBaseDamage = damage4 + (damage4 >> 1); break;
                                    }
                                hitDamage = enemyBaseDamage + Game.randomRange(0, enemyBaseDamage/10);
                                break;
                            case 5:
                                switch (enemyClass) {
                                    case 0: enemyDamageScale=2; break;
                                    case 1: enemyDamageScale=2; break;
                                    case 2: enemyDamageScale=2; break;
                                    case 3: enemyDamageScale=2; break;
                                    case 4: enemyDamageScale=2; break;
                                    case 5: enemyDamageScale=1; break;
                                }
                                int damage5 = attackMoves[i][1] + Game.weaponAttack[5] - defense;
                                switch (enemyDamageScale) {
                                    case 0: enemyBaseDamage = damage5 * 70 / 100; break;
                                    case 1: enemyBaseDamage = damage5; break;
                                    case 2: enemyBaseDamage = damage5 + (damage5 >> 1); break;
                                    }
                                hitDamage = enemyBaseDamage + Game.randomRange(0, enemyBaseDamage/10);
                                break;
                            }
                        // historyY[0] is reset to 0 for each new hit. The slots above it keep
                        // their older values after the shift.
                        historyX[0] = hitDamage;
                        health -= historyX[0];
                        historyY[0] = 0;
                    }
                    // Column 20 of the matched row is passed to spawnChild. If no row matches,
                    // nothing is spawned.
                    spawnChild(16, comboMoves[i][20], facingLeft, posX, posY);
                    break;
                }
            }
            // @formatter:on
        } else {
            // In this path the pending-reset flag is always set, even if no row matches.
            resetPending = true;
            // @formatter:off
            for (int i = 0; i < attackMoves.length; i++) {
                // When forceAttack is true, the first row matches whatever state the player is in.
                if (Game.activeHead.state == attackMoves[i][0] || forceAttack) {
                    // Unlike the combo path, this sets the animation without checking for -1.
                    setAnimation(attackMoves[i][actionType]);
                    //攻擊
                    if (attackCount  < 4) {
                        for (int j = 4; j > 0; j--) {
                            historyX[j] = historyX[j - 1];
                            historyY[j] = historyY[j - 1];
                        }
                        // enemyDamageScale picks the damage scale: 0 = 70%, 1 = 100%, 2 = 150%
                        switch (attackType) {
                        case 0:
                            switch (enemyClass) {
                                case 0: enemyDamageScale=1; break;
                                case 1: enemyDamageScale=1; break;
                                case 2: enemyDamageScale=1; break;
                                case 3: enemyDamageScale=1; break;
                                case 4: enemyDamageScale=1; break;
                                case 5: enemyDamageScale=0; break;
                            }
                            int damage0 = attackMoves[i][1] + Game.weaponAttack[0] - defense;
                            switch (enemyDamageScale) {
                                case 0: enemyBaseDamage = damage0 * 70 / 100; break;
                                case 1: enemyBaseDamage = damage0; break;
                                case 2: enemyBaseDamage = damage0 + (damage0 >> 1); break;
                            }
                            hitDamage = enemyBaseDamage + Game.randomRange(0, enemyBaseDamage/10);
                            break;
                        case 1:
                            switch (enemyClass) {
                                case 0: enemyDamageScale=1; break;
                                case 1: enemyDamageScale=1; break;
                                case 2: enemyDamageScale=2; break;
                                case 3: enemyDamageScale=1; break;
                                case 4: enemyDamageScale=0; break;
                                case 5: enemyDamageScale=0; break;
                            }
                            int damage1 = attackMoves[i][1] + Game.weaponAttack[1] - defense ;
                            switch (enemyDamageScale) {
                                case 0: enemyBaseDamage = damage1 * 70 / 100; break;
                                case 1: enemyBaseDamage = damage1; break;
                                case 2: enemyBaseDamage = damage1 + (damage1 >> 1); break;
                            }
                            hitDamage = enemyBaseDamage + Game.randomRange(0, enemyBaseDamage/10);
                            break;
                        case 2:
                            switch (enemyClass) {
                                case 0: enemyDamageScale=1; break;
                                case 1: enemyDamageScale=0; break;
                                case 2: enemyDamageScale=1; break;
                                case 3: enemyDamageScale=2; break;
                                case 4: enemyDamageScale=1; break;
                                case 5: enemyDamageScale=0; break;
                            }
                            int damage2 = attackMoves[i][1] + Game.weaponAttack[2] - defense ;

                            switch (enemyDamageScale) {
                                case 0: enemyBaseDamage = damage2 * 70 / 100; break;
                                case 1: enemyBaseDamage = damage2; break;
                                case 2: enemyBaseDamage = damage2 + (damage2 >> 1); break;
                                }
                            hitDamage = enemyBaseDamage + Game.randomRange(0, enemyBaseDamage/10);
                            break;
                        case 3:
                            switch (enemyClass) {
                                case 0: enemyDamageScale=1; break;
                                case 1: enemyDamageScale=1; break;
                                case 2: enemyDamageScale=0; break;
                                case 3: enemyDamageScale=1; break;
                                case 4: enemyDamageScale=2; break;
                                case 5: enemyDamageScale=0; break;
                            }
                            int damage3 = attackMoves[i][1] + Game.weaponAttack[3] - defense;
                            switch (enemyDamageScale) {
                                case 0: enemyBaseDamage = damage3 * 70 / 100; break;
                                case 1: enemyBaseDamage = damage3; break;
                                case 2: enemyBaseDamage = damage3 + (damage3 >> 1); break;
                            }
                            hitDamage = enemyBaseDamage + Game.randomRange(0, enemyBaseDamage/10);
                            break;
                        case 4:
                            switch (enemyClass) {
                                case 0: enemyDamageScale=1; break;
                                case 1: enemyDamageScale=2; break;
                                case 2: enemyDamageScale=1; break;
                                case 3: enemyDamageScale=0; break;
                                case 4: enemyDamageScale=1; break;
                                case 5: enemyDamageScale=0; break;
                            }
                            int damage4 = attackMoves[i][1] + Game.weaponAttack[4] - defense ;
                            switch (enemyDamageScale) {
                                case 0: enemyBaseDamage = damage4 * 70 / 100; break;
                                case 1: enemyBaseDamage = damage4; break;
                                case 2: enemyBaseDamage = damage4 + (damage4 >> 1); break;
                                }
                            hitDamage = enemyBaseDamage + Game.randomRange(0, enemyBaseDamage/10);
                            break;
                        case 5:
                            switch (enemyClass) {
                                case 0: enemyDamageScale=2; break;
                                case 1: enemyDamageScale=2; break;
                                case 2: enemyDamageScale=2; break;
                                case 3: enemyDamageScale=2; break;
                                case 4: enemyDamageScale=2; break;
                                case 5: enemyDamageScale=1; break;
                            }
                            int damage5 = attackMoves[i][1] + Game.weaponAttack[5] - defense;
                            switch (enemyDamageScale) {
                                case 0: enemyBaseDamage = damage5 * 70 / 100; break;
                                case 1: enemyBaseDamage = damage5; break;
                                case 2: enemyBaseDamage = damage5 + (damage5 >> 1); break;
                                }
                            hitDamage = enemyBaseDamage + Game.randomRange(0, enemyBaseDamage/10);
                            break;
                        }
                        historyX[0] = hitDamage;
                        health -= historyX[0];
                        historyY[0] = 0;
                    }
                    // Unlike the combo path, this uses the attack table's column 20.
                    spawnChild(16, attackMoves[i][20], facingLeft, posX, posY);
                    break;
                }
            }
            // @formatter:on
        }
        // Only the kinds listed here get a defeat animation. Any other kind keeps its current
        // animation at zero health.
        if (health <= 0) {
            if (kind == 5) setAnimation(8);
            else if (kind == 18) setAnimation(5);
            else if (kind == 6) setAnimation(8);
            else if (kind == 19) setAnimation(19);
            else if (kind == 7) setAnimation(8);
            else if (kind == 15) setAnimation(8);
            else if (kind == 16) setAnimation(8);
            else if (kind == 17) setAnimation(8);
            else if (kind == 8) setAnimation(5);
            else if (kind == 9) setAnimation(19);
            else if (kind == 21) setAnimation(19);
            else if (kind == 11) setAnimation(8);
            else if (kind == 20) setAnimation(5);
            else if (kind == 22) setAnimation(19);
        }
        // The combo timestamp uses wall-clock milliseconds rather than Game.currentTime. The
        // counter still advances when no table row matched.
        Game.lastHitMillis = System.currentTimeMillis();
        Game.comboHighlight = 10;
        Game.hitCombo++;
        // The displayed combo count is capped at 999.
        if (Game.hitCombo > 999) Game.hitCombo = 999;
        return true;
    }

    /**
     * Each instance is built from one short[] record: [0] kind, [1] age, [2]/[3] position, [5] initial
     * animation, [6] flag bits (bit 0 sets facingLeft); the meaning of the other slots depends on
     * kind.
     */

	public Actor(short[] params) {
		this.age = params[1];
		this.posX = params[2];
		this.posY = params[3];
		// worldX/worldY hold the position shifted left by 8, so one pixel is 256 units; posX 10
		// becomes worldX 2560.
		this.worldX = this.posX << 8;
		this.worldY = this.posY << 8;
		this.kind = params[0];
		this.facingLeft = (params[6] & 1) != 0;
		this.flags = params[6];
		// A tileToFrameMap entry of -1 means the kind has no animation, so sprite stays null and
		// any later sprite.frame write for that kind would throw.
		if (tileToFrameMap[this.kind] != -1) {
			sprite = Game.getSprite(tileToFrameMap[this.kind]);
		}

		switch (this.kind) {
			case 0:
				this.action = 101;
				this.attribute = 2;
				this.health = 3;
				break;
			case 70:
				this.param = params[4];
				this.action = 100;
				this.health = speedTable[Game.difficultyLevel];
				break;
			case 76:
				this.action = 99;
				break;
			case 77:
				this.action = 101;
				this.attribute = 2;
				this.health = 3;
				this.velY = -2560;
				// The shared params array is changed in place to kind 76 before the child is
				// built, so the caller's record reads as kind 76 after this constructor returns.
				params[0] = 76;
				// The child gets the same record and position but kind 76, which sets its action
				// to 99.
				this.spawnedChild = new Actor(params);
				break;
			case 46:
				// Bit 32 of the record's flags adds bits 128 and 32 (160); bit 128 later keeps
				// update from drawing the actor.
				if ((params[6] & 32) != 0) {
					this.flags |= 160;
				}
				this.action = 200;
				break;
			case 10:
				if ((params[6] & 32) != 0) {
					this.flags |= 160;
				}
				this.action = 200;
				break;
			case 80:
				this.action = 100;
				this.bulletCount = params[4];
				this.param = params[7];
				this.dashStep = params[9];
				break;
			case 84:
				this.action = 100;
				this.bulletCount = params[4];
				params[0] = 76;
				this.spawnedChild = new Actor(params);
				this.param = params[7];
				this.dashStep = params[9];
				this.health = 400;
				this.actionCode = params[10];
				this.cooldown = params[11];
				this.bombs = params[12];
				this.coins = params[13];
				this.duration = params[14];
				break;
			case 82:
				this.action = 300;
				this.bulletCount = params[4];
				this.param = params[7];
				break;
			case 1:
				this.dashStep = params[13];
				this.coins = params[14];
				this.alpha = params[15];
				this.flags |= 16;
				break;
			case 4:
				this.action = 0;
				this.spawnFlags = params[6];
				this.requiredStep = params[11];
				this.requirementId = params[12];
				this.requirementValue = params[13];
				this.param = params[14];
				this.bulletCount = this.targetId = params[15];
				if (params[5] == 6) {
					this.flags |= 16;
				}
				break;
			case 83:
				this.action = 100;
				this.bulletCount = params[4];
				params[0] = 76;
				this.spawnedChild = new Actor(params);
				this.param = params[7];
				this.dashStep = params[9];
				this.health = 100;
				this.actionCode = params[10];
				this.cooldown = params[11];
				break;
			case 3:
				this.action = 100;
				break;
			case 78:
				this.action = 100;
				this.bulletCount = params[4];
				params[0] = 76;
				this.spawnedChild = new Actor(params);
				this.param = params[7];
				this.dashStep = params[9];
				this.health = 100;
				this.actionCode = params[10];
				this.cooldown = params[11];
				this.bombs = params[12];
				this.coins = params[13];
				this.duration = params[14];
				break;
			case 12:
				this.action = 1;
				this.actionCode = params[7];
				this.level = 2;
				this.dashStep = params[9];
				this.duration = params[10];
				if (params[5] == 46) {
					this.health = 10;
				}
				break;
			case 11:
				this.action = 100;
				// dashStep here takes the spawn X (params[2]), not a dedicated slot as in other
				// kinds.
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.attackStrength = params[12];
				this.defense = params[13];
				this.enemyClass = params[14];
				// Flag value 0 or 1 also sets the 160 bits, so a record with no flag bits or only
				// the facing bit starts with bit 128 set.
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 8:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.attackStrength = params[12];
				this.defense = params[13];
				this.enemyClass = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 9:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.attackStrength = params[12];
				this.defense = params[13];
				this.enemyClass = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 5:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.attackStrength = params[12];
				this.defense = params[13];
				this.enemyClass = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				// Game.randomRange(0, 100) > 50 picks aiMode 0, otherwise 1, so each spawn of this kind
				// picks its AI mode at random.
				if (Game.randomRange(
						0, 100) > 50) {
					this.aiMode = 0;
				} else {
					this.aiMode = 1;
				}
				break;
			case 19:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.attackStrength = params[12];
				this.defense = params[13];
				this.enemyClass = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				if (Game.randomRange(0, 100) > 50) {
					this.aiMode = 0;
				} else {
					this.aiMode = 1;
				}
				break;

			case 6:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.attackStrength = params[12];
				this.defense = params[13];
				this.enemyClass = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 7:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.attackStrength = params[12];
				this.defense = params[13];
				this.enemyClass = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 15:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.attackStrength = params[12];
				this.defense = params[13];
				this.enemyClass = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 16:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.attackStrength = params[12];
				this.defense = params[13];
				this.enemyClass = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 18:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.attackStrength = params[12];
				this.defense = params[13];
				this.enemyClass = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 17:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.attackStrength = params[12];
				this.defense = params[13];
				this.enemyClass = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 20:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.attackStrength = params[12];
				this.defense = params[13];
				this.enemyClass = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 21:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.attackStrength = params[12];
				this.defense = params[13];
				this.enemyClass = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 22:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.attackStrength = params[12];
				this.defense = params[13];
				this.enemyClass = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 47:
				this.action = 100;
				this.health = bonusTable[Game.difficultyLevel];
				break;
			case 58:
				this.action = 300;
				this.flags |= 128; // 設置標誌位
				this.dashStep = params[7];
				this.coins = params[8];
				this.param = params[9];
				this.actionCode = params[10];
				this.cooldown = params[11];
				break;
			case 57:
				this.action = 300;
				this.flags |= 128; // 設置標誌位
				break;
			case 68:
				this.action = 301;
				break;
			case 71:
				this.action = -1;
				break;
			case 73:
				this.action = 300;
				break;
			case 62:
				this.action = 99;
				this.duration = params[7];
				break;
			case 64:
				this.action = 99;
				this.param = 0;
				if (params[4] == 1) {
					this.param = 1;
				} else if (params[4] == 2) {
					this.param = 2;
				}
				break;
			default:
				break;
			case 60:
				this.action = 100;
				this.dashStep = params[9];
				this.actionCode = params[7];
				this.cooldown = params[8];
				break;
			case 65:
				this.action = 302;
				this.actionCode = params[7];
				break;
			// Kinds 31–41 below only register scenery data in Game's parallel arrays and bump a
			// counter; update skips drawing them as actors.
			case 32:
				this.action = 1;
				Game.bgSrcX = params[2]; // 初始化全局變量
				Game.bgSrcY = params[3]; // 初始化全局變量
				Game.bgFlags = params[6]; // 初始化全局變量
				break;
			case 31:
				this.action = 1;
				// The count is used as the slot index without a bound check, so more spawns than
				// the array length throw ArrayIndexOutOfBoundsException.
				Game.scenery28X[Game.scenery28Count] = params[2]; // 初始化位置X
				Game.scenery28Y[Game.scenery28Count] = params[3]; // 初始化位置Y
				Game.scenery28Anim[Game.scenery28Count] = params[5];
				Game.scenery28Flags[Game.scenery28Count] = params[6];
				Game.scenery28FrameCounts[Game.scenery28Count] = (short) Game.sprites[28].frameCount(Game.scenery28Anim[Game.scenery28Count]);
				Game.scenery28Count++; // 增加計數器
				break;
			case 39:
				this.action = 1;
				Game.scenery35X[Game.scenery35Count] = params[2]; // 初始化位置X
				Game.scenery35Y[Game.scenery35Count] = params[3]; // 初始化位置Y
				Game.scenery35Anim[Game.scenery35Count] = params[5];
				Game.scenery35Flags[Game.scenery35Count] = params[6];
				Game.scenery35FrameCounts[Game.scenery35Count] = (short) Game.sprites[35].frameCount(Game.scenery35Anim[Game.scenery35Count]);
				Game.scenery35Count++; // 增加計數器
				break;
			case 41:
				this.action = 1;
				Game.scenery37X[Game.scenery37Count] = params[2]; // 初始化位置X
				Game.scenery37Y[Game.scenery37Count] = params[3]; // 初始化位置Y
				Game.scenery37Anim[Game.scenery37Count] = params[5];
				Game.scenery37Flags[Game.scenery37Count] = params[6];
				Game.scenery37FrameCounts[Game.scenery37Count] = (short) Game.sprites[37].frameCount(Game.scenery37Anim[Game.scenery37Count]);
				Game.scenery37Count++; // 增加計數器
				break;
			case 33:
				this.action = 1;
				Game.scenery30X[Game.scenery30Count] = params[2]; // 初始化位置X
				Game.scenery30Y[Game.scenery30Count] = params[3]; // 初始化位置Y
				Game.scenery30Anim[Game.scenery30Count] = params[5];
				Game.scenery30Flags[Game.scenery30Count] = params[6];
				Game.scenery30FrameCounts[Game.scenery30Count] = (short) Game.sprites[30].frameCount(Game.scenery30Anim[Game.scenery30Count]);
				Game.scenery30Count++; // 增加計數器
				break;
			case 34:
				this.action = 1;
				Game.scenery31X[Game.fishCount] = params[2]; // 初始化位置X
				Game.scenery31Y[Game.fishCount] = params[3]; // 初始化位置Y
				Game.scenery31Anim[Game.fishCount] = params[5];
				Game.scenery31Flags[Game.fishCount] = params[6];
				Game.scenery31FrameCounts[Game.fishCount] = (short) Game.sprites[31].frameCount(Game.scenery31Anim[Game.fishCount]);
				Game.fishCount++; // 增加計數器
				break;
			case 14:
				this.actionCode = params[7];
				this.cooldown = params[8];
				this.dashStep = params[9];
				this.coins = params[10];
				this.duration = params[11];
				this.param = params[12];
				this.bombs = params[13];
				break;
		}

		// Kind 1 never gets an animation set here; the kind-79 branch sets bit 64 that is already
		// set, so both branches act the same.
		if (this.kind != 1) {
			if (this.kind == 79 && (this.flags & 64) != 0) {
				this.setAnimation(params[5]);
				this.flags |= 64;
			} else {
				this.setAnimation(params[5]);
			}
		}

		// Kinds 65, 1 and 4 take their bounds from record offsets [7]..[10] relative to the spawn
		// point; kind 58 uses its spawn point plus a size in [12]/[13]; the rest compute bounds
		// from the sprite.
		if (this.kind != 65 && this.kind != 1 && this.kind != 4) {
			if (this.kind == 58) {
				this.bounds = new int[4];
				this.hitBox = new int[4];
				this.attackBox = new int[4];
				this.bounds[0] = this.posX;
				this.bounds[1] = this.posY;
				// bounds is {left, top, right, bottom}: right = left + width, bottom = top +
				// height.
				this.bounds[2] = this.bounds[0] + params[12];
				this.bounds[3] = this.bounds[1] + params[13];
			} else {
				this.getBounds();
			}
		} else {
			this.bounds = new int[4];
			this.hitBox = new int[4];
			this.attackBox = new int[4];
			this.bounds[0] = this.posX + params[7];
			this.bounds[1] = this.posY + params[8];
			this.bounds[2] = this.bounds[0] + params[9];
			this.bounds[3] = this.bounds[1] + params[10];
			if (this.kind == 1) {
				this.hitBox[0] = this.posX;
				this.hitBox[1] = this.posY;
				this.hitBox[2] = this.hitBox[0] + params[11];
				this.hitBox[3] = this.hitBox[1] + params[12];
			}
		}

	}

	/**
	 * command picks one of three: 0 adds value to action, 1 edits flag bits, 2 removes
	 * this actor from the game.
	 */
	final void applyCommand(int command, int value) {
		switch (command) {
			case 0 :
				if (value != 0) {
					this.action += value;
				}
				break;
			case 1 :
				if (value == 1) {
					// -33 clears only bit 32; value 0 sets it, value 2 sets bit 16.
					this.flags &= -33;
				} else if (value == 0) {
					this.flags |= 32;
				} else if (value == 2) {
					this.flags |= 16;
				}
				break;
			case 2 :
				Game.removeActor(this);
		}

	}

	/**
	 * Draws the actor, then advances its animation, and always returns true, so the caller never
	 * drops it through this result.
	 */
	public final boolean drawAndAdvance() {
		// Bit 16 makes drawing depend on isNearPlayer; without it the actor is drawn everywhere.
		if ((this.flags & 16) == 0 || this.isNearPlayer()) {
			if (this.kind == 64) {
				this.drawTail(canvasGraphics);
			} else {
				// In stage type 3 these kinds pick palette 0 or 1 from the static flipped flag
				// rather than from their own animation.
				if (Game.stageTypes[Game.stage] == 3 && this.kind == 78) {
					if (flipped) {
						sprite.paletteIndex = 1;
					} else {
						sprite.paletteIndex = 0;
					}
				}
				if (Game.stageTypes[Game.stage] == 3 && this.kind == 49) {
					if (flipped) {
						sprite.paletteIndex = 1;
					} else {
						sprite.paletteIndex = 0;
					}
				}
				if (Game.stageTypes[Game.stage] == 3 && this.kind == 76) {
					if (this == Game.activeHead.spawnedChild) {
						sprite.paletteIndex = 0;
					} else {
						sprite.paletteIndex = 1;
					}
				}
				if (this.kind == 2) {
					if (flipped) {
						// Kind 2 keeps palettes in two groups of three: bombs picks the palette, and
						// flipped moves it to the second group.
						sprite.paletteIndex = bombs + 3;
					} else {
						sprite.paletteIndex = bombs;
					}
				}
				if (this.kind == 75) {
					if (flipped) {
						sprite.paletteIndex = 5;
					} else {
						sprite.paletteIndex = 2;
					}
				}

				if (this.kind == 48) {
					if (flipped) {
						sprite.paletteIndex = 1;
					} else {
						sprite.paletteIndex = 0;
					}
				}
				if (this.kind == 60) {
					if (flipped) {
						sprite.paletteIndex = 3;
					} else {
						sprite.paletteIndex = 2;
					}
				}

				if (this.kind == 72) {
					if (flipped) {
						sprite.paletteIndex = 1;
					} else {
						sprite.paletteIndex = 0;
					}
				}

				if (this.kind == 59) {
					if (flipped) {
						sprite.paletteIndex = 1;
					} else {
						sprite.paletteIndex = 0;
					}
				}
				if (this.kind == 53) {
					if (flipped) {
						sprite.paletteIndex = 1;
					} else {
						sprite.paletteIndex = 0;
					}
				}

				// Bit 128 hides the actor; the listed scenery kinds show only when isSceneryCulled
				// is false, and kinds 31–41 are never drawn here.
				if ((this.flags & 128) == 0
						&& (this.kind != 13 && this.kind != 12 && this.kind != 44
								&& this.kind != 45 && this.kind != 35
								&& this.kind != 36 && this.kind != 37
								&& this.kind != 38 && this.kind != 40
								&& this.kind != 42 && this.kind != 43 && this.kind != 45
								|| !isSceneryCulled())
						&& this.kind != 31 && this.kind != 32
						&& this.kind != 33 && this.kind != 34 && this.kind != 39
						&& this.kind != 41) {
					if (this.bounds != null
							&& (this.kind == 11 || this.kind == 17 || this.kind == 15
									|| this.kind == 16 || this.kind == 8
									|| this.kind == 7 || this.kind == 5
									|| this.kind == 6 || this.kind == 0
									|| this.kind == 81 || this.kind == 19
									|| this.kind == 9 || this.kind == 21 || this.kind == 22)
							&& canShow(this.kind)) {
						// shadow ellipse, at least 34 pixels wide
						int x = this.bounds[0] - Game.viewX;
						// The shadow sits 5 pixels above the foot line so it lies under the
						// sprite.
						int y = this.posY - Game.viewY - 5;
						int width = this.bounds[2] - this.bounds[0];
						int height = 0;
						if (width < 34) {
							// A narrow actor gets a shadow widened to 34 and centred; width 20
							// moves x left by (34-20)>>1 = 7.
							x -= 34 - width >> 1;
							width = 34;
						}

						canvasGraphics.setColor(0);
						canvasGraphics.fillArc(x, y, width, 15, 0, 360);
					}

					switch (this.kind) {
						case 3 :
							if (this.armed2) {
								this.flags = 1;
							}
							break;
						default :
							break;
						case 81 :
							// Kind 81 takes its facing from the player each frame by overwriting
							// all of flags with 0 or 1.
							this.flags = Game.activeHead.facingLeft ? 1 : 0;
					}

					switch (this.kind) {
						default :
							if (this.kind == 0 && hasAction) {
								snapToCamera();
							}

							this.draw(Game.viewX, Game.viewY);
							break;
						case 13 :
							// For these kinds canAct toggles between paired states (9↔10, 2↔3, …)
							// so one state shows the active look and its partner the idle one.
							if (this.canAct()) {
								if (this.state == 9) {
									this.state = 10;
								}

								this.draw(Game.viewX, Game.viewY);
							} else {
								if (this.state == 10) {
									this.state = 9;
								}

								this.draw(Game.viewX, Game.viewY);
							}
							break;
						case 35 :
							if (this.canAct()) {
								if (this.state == 2) {
									this.state = 3;
								}

								if (this.state == 4) {
									this.state = 5;
								}

								this.draw(Game.viewX, Game.viewY);
							} else {
								if (this.state == 3) {
									this.state = 2;
								}

								if (this.state == 5) {
									this.state = 4;
								}

								this.draw(Game.viewX, Game.viewY);
							}
							break;
						case 40 :
							if (this.canAct()) {
								if (this.state == 0) {
									this.state = 1;
								}

								if (this.state == 2) {
									this.state = 3;
								}

								this.draw(Game.viewX, Game.viewY);
							} else {
								if (this.state == 1) {
									this.state = 0;
								}

								if (this.state == 3) {
									this.state = 2;
								}

								this.draw(Game.viewX, Game.viewY);
							}
							break;
						case 42 :
							if (this.canAct()) {
								if (this.state == 18) {
									this.state = 19;
								}

								this.draw(Game.viewX, Game.viewY);
							} else {
								if (this.state == 19) {
									this.state = 18;
								}

								this.draw(Game.viewX, Game.viewY);
							}
							break;
						case 43 :
							if (this.canAct()) {
								if (this.state == 14) {
									this.state = 15;
								}

								if (this.state == 16) {
									this.state = 17;
								}

								this.draw(Game.viewX, Game.viewY);
							} else {
								if (this.state == 15) {
									this.state = 14;
								}

								if (this.state == 17) {
									this.state = 16;
								}

								this.draw(Game.viewX, Game.viewY);
							}
							break;
						case 45 :
							if (this.canAct()) {
								if (this.state == 12) {
									this.state = 13;
								}

								if (this.state == 15) {
									this.state = 14;
								}

								this.draw(Game.viewX, Game.viewY);
							} else {
								if (this.state == 13) {
									this.state = 12;
								}

								// In kind 45 the second pair runs the other way from the first:
								// active maps 15 to 14.
								if (this.state == 14) {
									this.state = 15;
								}

								this.draw(Game.viewX, Game.viewY);
							}
					}
				}
			}
		}

		// While paused, animation moves only on frames where frameCounter is a multiple of
		// globalTick; globalTick must not be 0 then or the modulo throws.
		if (paused && Game.frameCounter % globalTick != 0) {
			return true;
		} else {
			if (!frozen) {
				this.advanceFrame();
			}

			return true;
		}
	}

	public static final boolean canShow(int actorKind) {
		return true;
	}

	public final void onEvent(int event, int value1, int value2, Actor sender) {
		// A type-4 hit taken while the player is in a hazard state turns into event 18, which has
		// no case, so it only stops horizontal motion.
		if (event == 4 && isBossState()) {
			event = 18;
			this.velX = 0;
		}

		switch (event) {
			default :
				break;
			case 6 :
				this.setAnimation(value1);
				this.posX = value2;
				this.accelY = 0;
				this.velY = 0;
				this.velX = 0;
				break;
			case 4 :
				// These states ignore the hit; hitPlayer runs only when the state test passes.
				if (this.state != 8 && this.state != 14 && this.state != 28
						&& this.state != 29 && this.state != 27
						&& hitPlayer(sender)) {
					Game.activeHead.health = 3;
					if (ghostFlag) {
						this.setAnimation(12);
					} else if (ambushing) {
						this.setAnimation(13);
					} else if (Game.randomRange(
							0, 100) > 10) {
						if (attackType == 0) {
							if (Game.randomRange(0, 10) > 5) {
								this.setAnimation(8);
							} else {
								this.setAnimation(9);
							}
						} else if (attackType == 1) {
							if (Game.randomRange(0, 10) > 5) {
								this.setAnimation(8);
							} else {
								this.setAnimation(9);
							}
						} else if (attackType == 2) {
							if (Game.randomRange(0, 10) > 5) {
								this.setAnimation(8);
							} else {
								this.setAnimation(9);
							}
						} else if (attackType == 3) {
							if (Game.randomRange(0, 10) > 5) {
								this.setAnimation(8);
							} else {
								this.setAnimation(9);
							}
						} else if (attackType == 4) {
							if (Game.randomRange(0, 10) > 5) {
								this.setAnimation(8);
							} else {
								this.setAnimation(9);
							}
						} else if (attackType == 5) {
							if (Game.randomRange(0, 10) > 5) {
								this.setAnimation(8);
							} else {
								this.setAnimation(9);
							}
						}
					} else if (attackType == 0) {
						this.setAnimation(10);
					} else if (attackType == 1) {
						this.setAnimation(10);
					} else if (attackType == 2) {
						this.setAnimation(10);
					} else if (attackType == 3) {
						this.setAnimation(10);
					} else if (attackType == 4) {
						this.setAnimation(10);
					} else if (attackType == 5) {
						this.setAnimation(10);
					}
					// flagA and flagB each clear the player's matching flag instead of spawning
					// the hit effect.
					if (this.flagA) {
						Game.activeHead.flagA = false;
					} else if (this.flagB) {
						Game.activeHead.flagB = false;
					} else {
						this.spawnChild(7, 14, this.facingLeft, this.posX,
								this.posY);
					}

				}
				break;
			case 8 :
			case 24 :
				this.setAnimation(value1);
				this.accelY = 0;
				this.velY = 0;
				this.velX = 0;
				this.posX = sender.bounds[0];
				this.posY = sender.bounds[1];
				break;
			case 9 :
			case 25 :
				if (this.state == value1) {
					// Velocity is the jump to the target in fixed point; a 3-pixel move gives 3<<8
					// = 768.
					this.velX = sender.bounds[0] - this.posX << 8;
					this.velY = sender.bounds[1] - this.posY << 8;
					this.posX = sender.bounds[0];
					this.posY = sender.bounds[1];
					this.accelY = 1536;
				}
				break;

			case 20 :
			case 28 :
				Game.activeHead.health = 3;
				break;
			case 42 :
				if (this.state != 8 && this.state != 14 && this.state != 28
						&& this.state != 29 && this.state != 30
						&& this.state != 31 && hitPlayer(sender)
						&& Game.activeHead.companion != null) {
					// The first test sets 27 or 28 for companion states 10/11; the second test can
					// then override for states 13–17.
					if (Game.activeHead.companion.state == 10) {
						this.setAnimation(27);
					} else if (Game.activeHead.companion.state == 11) {
						this.setAnimation(28);
					}
					if (Game.activeHead.companion.state == 13) {
						this.setAnimation(27);
					} else if (Game.activeHead.companion.state == 14) {
						this.setAnimation(28);
					} else if (Game.activeHead.companion.state == 16) {
						this.setAnimation(30);
					} else if (Game.activeHead.companion.state == 17) {
						this.setAnimation(31);
					}
					this.spawnChild(7, 14, this.facingLeft, this.posX,
							this.posY);
				}
				break;
			case 45 :
				this.health = 3;
				break;
			case 26 :
				this.facingLeft = sender.facingLeft;
				// Knockback moves 16 pixels per tick (4096 >> 8) in the direction sender faces, with
				// upward speed and gravity 1536.
				this.velX = this.facingLeft ? 4096 : -4096;
				this.velY = -4096;
				this.accelY = 1536;
				break;
			case 29 :
				this.facingLeft = !sender.facingLeft;
				this.velX = this.facingLeft ? 3072 : -3072;
				break;

			case 30 :
				this.setAnimation(value1);
				this.velX = this.velX > 0 ? 1792 : -1792;
				break;

			case 31 :
				// attribute above 1 keeps its value and gains bit 8 (event 31) or bit 4 (event
				// 32).
				if (this.attribute > 1) {
					this.attribute |= 8;
				}
				break;

			case 32 :
				if (this.attribute > 1) {
					this.attribute |= 4;
				} else {
					// within 150 pixels horizontally of the other actor
					int distance;
					// Attribute drops to 0 only when the actors are less than 150 pixels apart
					// horizontally; exactly 150 does not count.
					if ((distance = this.posX - sender.posX) > -150
							&& distance < 150) {
						this.attribute = 0;
					}
				}
				break;

			case 43 :
				if (idleTimer > 0 && !isAttacking) {
					idleTimer--;
				}
				if (Game.comboHighlight > 0) {
					Game.comboHits++;
				}
				this.sendEvent(51, 9, 0, 0);
				this.sendEvent(51, 9, 4, 0);
				// sendEvent leaves the new actor in current, which is read here after the second
				// event and before the third replaces it.
				Actor.current.ammo = this.ammo;
				this.sendEvent(51, 9, 8, 0);
				if (Game.stage != 9) {
					this.tick();
				}
				// Bit 9 of the mask (512) is stage 9; 1L keeps the shift in long range for stages
				// up to 63. There each death counts toward the arena wave's killTarget.
				if ((1L << Game.stage & 512L) != 0L) {
					killCount++;
				}
				break;
		}

		// An airborne actor recomputes its bounds after every event, since the events above may
		// have moved it.
		if (this.airborne) {
			this.getBounds();
		}

	}

	/**
	 * createActor leaves the new actor in current; it becomes this actor's child, and current is
	 * cleared so it is not reused.
	 */
	public final void relocate(int spawnType, int spriteId, int animId, int startAction) {
		if (this.child != null) {
			this.child = null;
		}

		this.spawnChild(spawnType, spriteId, animId, startAction);
		this.child = current;
		current = null;
	}

	/**
	 * Only uses up one random draw; nothing else changes, but removing it would change the later
	 * random sequence.
	 */
	public final void tick() {
		int count = 0;
		Game.randomRange(0, 100);
		int index = 0;
	}

	public final void sendEvent(int spawnType, int spriteId, int animId, int startAction) {
		// animId >= 24 is implied by animId >= 27, so this test skips spawning for spawnType 10 when
		// the count slot at animId (27 or higher) is already above zero.
		if (spawnType == 10 && animId >= 24 && animId >= 27 && Game.activeCounts[animId] > 0) {
			;
		} else {
			this.spawnChild(spawnType, spriteId, animId, startAction);
			Game.addActor(Actor.current);
		}

	}


    // Creates a new effect actor in "current" and places it according to its type.
    public final void spawnChild(int spawnType, int spriteId, int animId, int startAction) {
        current = new Actor();
        current.isAttacking = true;
        current.actionCode = -1;
        current.distance = 0;
        current.kind = spawnType;
        current.sprite = Game.getSprite(spriteId);
        current.setAnimation(animId);
        current.action = startAction;
        current.posX = posX;
        current.posY = posY;
        current.facingLeft = facingLeft;
        // Bounds are taken here from the parent's position, before any branch below moves the
        // child.
        current.getBounds();
        current.attackStrength = attackStrength;

        // ───── Special configuration ─────
        if (spawnType == 54) {
            current.posY = posY - 36;
            current.posX = posX+ (current.facingLeft ? -40 : 40);
            // Pixel to 24.8 fixed point: posX 100 becomes 25600.
            current.worldX = (current.posX ) << 8;
            current.worldY = (current.posY ) << 8;
            // 5 * 1024 is 20 pixels per tick in 24.8 fixed point, always pointing the way the
            // spawner faces.
            current.velX = current.facingLeft ? -5 * 1024 : 5 * 1024;
            current.velY = 0;
            // Every placed effect clears flag bits 0x20 and 0x80 and sets 0x10.
            current.flags &= ~0x20;
            current.flags &= ~0x80;
            current.flags |= 0x10;
            current.companion = this;
            return;
        }

        if (spawnType == 66) {
            current.worldX = (current.posX) << 8;
            current.worldY = (current.posY) << 8;
            current.velY = 0;
            current.flags &= ~0x20;
            current.flags &= ~0x80;
            current.flags |= 0x10;
            current.companion = this;
            return;
        }

        if (spawnType == 56) {
            if (state == 15) {
                current.posY = bossLevel;
                current.posX = bossHits;
            } else if (state == 15) {
                current.posY = bossLevel;
                current.posX = bossHits;
            }
            current.worldX = (current.posX) << 8;
            current.worldY = (current.posY) << 8;
            current.velY = 0;
            current.flags &= ~0x20;
            current.flags &= ~0x80;
            current.flags |= 0x10;
            current.companion = this;
            return;
        }

        if (spawnType == 55) {
            current.posY = aimY;
            current.posX = aimX;
            current.worldX = (current.posX) << 8;
            current.worldY = (current.posY) << 8;
            current.velY = 0;
            current.flags &= ~0x20;
            current.flags &= ~0x80;
            current.flags |= 0x10;
            current.companion = this;
            return;
        }

        // This case is tested before the list below, so a type 9 spawned by a kind 9 actor gets a
        // timer of 30. It gets no companion and no health.
        if (spawnType == 9 && kind == 9) {
            current.worldX = (current.posX) << 8;
            current.worldY = (current.posY) << 8;
            current.flags &= ~0x20;
            current.flags &= ~0x80;
            current.flags |= 0x10;
            current.timer = 30;
            return;
        }

        if (spawnType == 8 || spawnType == 9 || spawnType == 5 || spawnType == 6 || spawnType == 15 || spawnType == 16 || spawnType == 17 || spawnType == 18
                || spawnType == 19 || spawnType == 11 || spawnType == 20 || spawnType == 22 || spawnType == 21 || spawnType == 7) {
            current.companion = this;
            current.posY = posY;
            // Facing left spawns from viewX + 240, otherwise from viewX. A random offset of 0
            // to 50 is then added.
            current.posX = facingLeft ? (Game.viewX + 240) : Game.viewX;
            current.posX += Game.randomRange(0, 50);
            current.worldX = (current.posX) << 8;
            current.worldY = (current.posY) << 8;
            current.flags &= ~0x20;
            current.flags &= ~0x80;
            current.flags |= 0x10;

            if(spawnType == 8){
                // Health values are 15*60 = 900 for type 8, 7000 for type 9, 25*50 = 1250 for type
                // 6, and 60*50 = 3000 for every other listed type.
                current.health = 15 * 60;
            }
            else if(spawnType == 9){
                current.health = 7000 ;
            }
            else if(spawnType == 6){
                current.health = 25*50;
            }
            else{
                current.health = 60*50;
            }
            return;

        }

        if (spawnType == 81) {
            current.companion = this;
            // Coordinates here are the player's position relative to the scroll origin, not world
            // position.
            current.posX = Game.activeHead.posX -Game.viewX;
            current.posY = Game.activeHead.posY-Game.viewY;
            current.posX += Game.randomRange(0, 50);
            current.worldX = (current.posX) << 8;
            current.worldY = (current.posY) << 8;
            current.flags &= ~0x20;
            current.flags &= ~0x80;
            current.flags |= 0x10;
            return;
        }

        if (spawnType == 51) {
            current.posY = posY - 10;
            current.posX = posX;
            current.worldX = (current.posX ) << 8;
            current.worldY = (current.posY ) << 8;
            // Random velocity of -4 to 4 whole pixels per tick on each axis, shifted into fixed
            // point. Bounce is drawn from 5 to 8.
            current.velX = Game.randomRange(-4, 4) << 8;
            current.velY = Game.randomRange(-4, 4) << 8;
            current.flags &= ~0x20;
            current.flags &= ~0x80;
            current.flags |= 0x10;
            current.bounce = Game.randomRange(5, 8);
            return;
        }

        // The scattered placement within 70 pixels applies only when spriteId is 0. Other sprite
        // ids fall through with no placement.
        if (spawnType == 61 && spriteId == 0) {
            current.posY = posY + Game.randomRange(-70, 70);
            current.posX = posX + Game.randomRange(-70, 70);
            current.worldX = (current.posX) << 8;
            current.worldY = (current.posY) << 8;
            current.velX = 0;
            current.velY = 0;
            current.flags &= ~0x20;
            current.flags &= ~0x80;
            current.flags |= 0x10;
            return;
        }
    }

    /**
     * Releases the child's resources before dropping the reference, so the child is released at
     * most once.
     */
    public final void releaseParent() {
        if (child != null) {
            child.releaseResources();
            child = null;
        }
    }
    // Integrates the fixed-point motion (scaled down by globalTick while paused),

    // then runs the update for this actor's kind.
    public final void integrateAndUpdate() {
        if (paused) {
            // Shift binds looser than minus, so this is (posX - (worldX >> 8)) << 8. It moves the
            // integer part of worldX onto posX and keeps the fraction, so code that writes posX
            // directly still moves the actor. Example: worldX 0x1280 (pixel 18) with posX set to
            // 20 adds 0x200, giving 0x1480.
            worldX += posX - (worldX >> 8) << 8;
            worldY += posY - (worldY >> 8) << 8;
            // While paused, each motion term is divided by globalTick, so it must not be zero or
            // this throws ArithmeticException. Integer division truncates, so with globalTick 3 a
            // velX of 5120 advances 1706 per tick.
            worldX += velX / (globalTick);
            worldY += velY / (globalTick);
            velX += accelX / (globalTick);
            velY += accelY / (globalTick);
            // Acceleration is an impulse for one tick only and must be re-applied every frame.
            accelX = 0;
            accelY = 0;
            // posX and posY are written back here, so the kind update below always sees
            // whole-pixel coordinates that match worldX and worldY.
            posX = worldX >> 8;
            posY = worldY >> 8;
        } else {
            worldX += posX - (worldX >> 8) << 8;
            worldY += posY - (worldY >> 8) << 8;
            worldX += velX;
            worldY += velY;
            velX += accelX;
            velY += accelY;
            accelX = 0;
            accelY = 0;
            posX = worldX >> 8;
            posY = worldY >> 8;
        }

        // Kinds with no case here still move but get no behaviour update.
        switch (kind) {
            case 0:
                update();
                break;
            case 1:
                applyTrigger();
                break;
            case 2:
                dispatchAction();
                break;
            case 3:
                updateReaction();
                break;
            case 4:
                checkTrigger();
                break;
            case 5:
                dispatchAction();
                break;
            case 6:
                dispatchAction();
                break;
            case 8:
                dispatchAction();
                break;
            case 9:
                dispatchAction();
                break;
            case 67:
            case 47:
            case 7:
                dispatchAction();
                break;
            case 75:
                dispatchAction();
                break;
            case 11:
                dispatchAction();
                break;
            case 15:
                dispatchAction();
                break;
            case 16:
                dispatchAction();
                break;
            case 17:
                dispatchAction();
                break;
            case 18:
                dispatchAction();
                break;
            case 19:
                dispatchAction();
                break;
            case 20:
                dispatchAction();
                break;
            case 21:
                dispatchAction();
                break;
            case 22:
                dispatchAction();
                break;
            case 10:
                checkItemPickup();
                break;
            case 12:
                updateDoor();
                break;
            case 46:
                checkMissionPickup();
                break;
            case 51:
                animateLandingSequence();
                break;
            case 57:
                triggerRespawn();
                break;
            case 61:
                updateDespawn();
                break;
            case 65:
                updateBubble();
                break;
            case 300:
                checkPickup();
                break;
            case 54:
                dispatchAction();
                break;
            case 55:
                dispatchAction();
                break;
            case 56:
                dispatchAction();
                break;
            case 66:
                dispatchAction();
                break;
            case 70:
                dispatchAction();
                break;

        }

        // Bounds are refreshed after the behaviour update only while airborne. Grounded actors
        // keep their last bounds.
        if (airborne) {
            getBounds();
        }
        // Bit 0 of flags mirrors facingLeft after every update.
        if (facingLeft) this.flags |= 1;
        else this.flags &= ~1;

    }

    /**
     * True for player states 16 to 25 and 33, 34, 36, 38 and 40. forceAttack makes it true in
     * every state.
     */
    private static boolean isPlayerGrounded() {

        if (Game.activeHead.state >= 16 && Game.activeHead.state <= 25) {
            return true;
        } else if (Game.activeHead.state == 33 || Game.activeHead.state == 34 || Game.activeHead.state == 36 || Game.activeHead.state == 38 || Game.activeHead.state == 40) {
            return true;
        }
        if (forceAttack) return true;

        return false;
    }

    private static boolean isRangedKind(int type) {
        return false;
    }

    /**
     * Kinds 0 to 6.
     */
    private static boolean isSmallKind(int type) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return true;
        }
        return false;
    }

    /**
     * Kinds 0, 1, 2 and 4. Kind 3 is small but not in this set.
     */
    private static boolean isFlyKind(int type) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 4:
                return true;
        }
        return false;
    }

    /**
     * Zeroes the four key sequences' stages, last keys and timers. These are statics, so the reset
     * applies to all actors at once.
     */
    private void resetCombos() {
        comboStage1 = 0;
        comboStage2 = 0;
        comboStage3 = 0;
        comboStage4 = 0;
        comboKeys2 = 0;
        comboKeys1 = 0;
        comboKeys3 = 0;

        comboKeys4 = 0;

        comboTimer1 = 0;
        comboTimer2 = 0;
        comboTimer3 = 0;
        comboTimer4 = 0;
    }


    private void update() {
        // Direct positioning with the direction keys
        if (isLoading && armed) {
            velY = 0;
            velX = 0;
            if (!Game.isJustPressed(4112) && !Game.isPressed(4112)) {
                if (!Game.isJustPressed(8256) && !Game.isPressed(8256)) {
                    if (!Game.isJustPressed(16388) && !Game.isPressed(16388)) {
                        if (Game.isJustPressed(33024) || Game.isPressed(33024)) {
                            posY += 20;
                        }
                        return;
                    }
                    posY -= 20;
                    return;
                }
                posX += 20;
                return;
            }
            posX -= 20;
            return;
        }
        // Key sequences; each completed one plays its own animation
        if (Game.isInPlay()) {
            // Each sequence keeps its own stage index into its array. A key matching the current
            // stage moves the index forward. On the last step the sequence plays its animation and
            // resetCombos() runs. The stage index is used directly as the array index, so it must
            // be reset below length 3 before the next read.
            int[] keyWeNeed = {33024, facingLeft ? 4112 : 8256, 65568};
            if ((Game.justPressedKeys & keyWeNeed[comboStage1]) != 0) {
                comboKeys1 = Game.justPressedKeys;
                comboStage1++;
                if (comboStage1 == keyWeNeed.length) {
                    setAnimation(21);
                    resetCombos();
                }
            }
            // Once any key in this sequence has been taken, its counter goes up every update.
            // resetCombos() runs whenever the counter hits a multiple of 10. Counting starts at 0,
            // so the first reset comes on the tenth update after the first key.
            if (comboKeys1 != 0) {
                comboTimer1++;
            }
            if (comboKeys1 != 0 && comboTimer1 % 10 == 0) {
                resetCombos();
            }

            int[] combo2Required = {16388, 16388, 65568};
            if ((Game.justPressedKeys & combo2Required[comboStage2]) != 0) {
                comboKeys2 = Game.justPressedKeys;
                comboStage2++;
                if (comboStage2 == combo2Required.length) {
                    setAnimation(22);
                    resetCombos();
                }
            }
            if (comboKeys2 != 0) {
                comboTimer2++;
            }
            if (comboKeys2 != 0 && comboTimer2 % 10 == 0) {
                resetCombos();
            }

            // The first two keys depend on facing. Turning around in the middle of the sequence
            // changes which key the next stage expects.
            int[] combo3Required = {facingLeft ? 4112 : 8256, facingLeft ? 4112 : 8256, 65568};
            if ((Game.justPressedKeys & combo3Required[comboStage3]) != 0) {
                comboKeys3 = Game.justPressedKeys;
                comboStage3++;
                if (comboStage3 == combo3Required.length) {
                    setAnimation(23);
                    resetCombos();
                }
            }
            if (comboKeys3 != 0) {
                comboTimer3++;
            }
            if (comboKeys3 != 0 && comboTimer3 % 10 == 0) {
                resetCombos();
            }

            int[] combo4Required = {33024, 33024, 65568};
            if ((Game.justPressedKeys & combo4Required[comboStage4]) != 0) {
                comboKeys4 = Game.justPressedKeys;
                comboStage4++;
                if (comboStage4 == combo4Required.length) {
                    setAnimation(24);
                    resetCombos();
                }
            }
            if (comboKeys4 != 0) {
                comboTimer4++;
            }
            if (comboKeys4 != 0 && comboTimer4 % 10 == 0) {
                resetCombos();
            }
        }
        // State 26 holds the actor still until its animation ends. Then it triggers exactly one of
        // three events and returns before any physics runs.
        if (this.state == 26) {
            velX = 0;
            velY = 0;
            if (isAnimationFinished()) {
                // stageData holds four ints per stage. The entries at offsets 2 and 3 for the
                // current stage are passed to the flag check.
                if (Game.showText(3, 1, Game.stageTextRanges[Game.stage * 4 + 2], Game.stageTextRanges[Game.stage * 4 + 3])) {
                    Game.setState(21);
                    return;
                }
                if (Game.stage == 15) {
                    Game.setState(54);
                    return;
                }
                Game.setState(15);
            }
            return;
        }
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        if (Game.heroHp <= 0) {
            if (attackType == 0) {
                setAnimation(15);
            } else if (attackType == 1) {
                setAnimation(15);
            } else if (attackType == 2) {
                setAnimation(15);
            } else if (attackType == 3) {
                setAnimation(15);
            } else if (attackType == 4) {
                setAnimation(15);
            } else if (attackType == 5) {
                setAnimation(15);
            }
        }

        if (Game.eventTarget != -1 && Game.eventCounter >= Game.eventTarget) {
            Game.resetEventTarget();
            spawnChild(7, 11, false, posX, posY);
            sendEvent(66, 27, 0, 0);
        }

        // Either of these attribute bits skips physics, the state machine and input for this
        // update. The 0x10 bit is ignored while state is 15, so the death sequence can still
        // finish.
        if ((attribute & 0x10) != 0 && state != 15 || (attribute & 0x80) != 0) {
            getBounds();
            return;
        }

        // Cap the fall speed and count the frames spent at the cap
        if (velY > 5120) {
            velY = 5120;
            cutsceneActive++;
        } else {
            cutsceneActive = 0;
        }
        // While slowTimer runs, attribute is pushed down to at most 1. Once slowTimer ends, any
        // attribute of 1 or less becomes 2. This also overwrites the single-bit flags tested
        // below.
        if (Game.slowTimer > 0) {
            if (attribute > 1) {
                attribute = 1;
            }
        } else if (attribute <= 1) {
            attribute = 2;
        }
        updatePhysics(true, true);

        fireLeftHeld = false;
        fireRightHeld = false;
        actionInputOpen = false;
        isHelpShown = false;
        grabHeld = false;

        // Case 3 falls through into case 0, and case 0 falls through into chooseAction() unless
        // updateBoostTimer() returns true. So state 3 adds one to chargeCount and then runs
        // everything case 0 does.
        switch (state) {
            case 3:
                chargeCount++;

            case 0:
                isFlipped = true;
                if (isFlipped) {
                    isFlipped = false;
                }
                resetGlobals();
                if (updateBoostTimer()) {
                    return;
                }

            case 1:
            case 2:
            case 4:
                chooseAction();
                break;

            case 5:
                chargeCount++;
                if (facingLeft ? Game.isPressed(4112) : Game.isPressed(8256)) {
                    velX = facingLeft ? -3328 : 3328;
                    break;
                }
                if (isBlockedInDirection()) {
                    chooseAction();
                    break;
                }
                if (attackType == 0) {
                    setAnimation(6);
                } else if (attackType == 1) {
                    setAnimation(6);
                } else if (attackType == 2) {
                    setAnimation(6);
                } else if (attackType == 3) {
                    setAnimation(6);
                } else if (attackType == 4) {
                    setAnimation(6);
                } else if (attackType == 5) {
                    setAnimation(6);
                }
                break;

            case 6:
                chargeCount = 0;
                velX = 0;
                if (hasMoved) {
                    // The push back of 208 is applied once, on the first update after hasMoved was
                    // set.
                    accelX = facingLeft ? 208 : -208;
                    hasMoved = false;
                }
                if (isAnimationFinished()
                        || Game.isJustPressed(12368)
                        || isBlockedInDirection()) {
                    chooseAction();
                }
                break;

            case 8:
            case 9: {
                velX = 0;
                velY = 0;
                accelY = 0;
                pendingAction = -1;
                // The held actor follows this one
                if (child != null) {
                    child.facingLeft = facingLeft;
                    child.posX = posX;
                    child.posY = posY;
                }
                if ((facingLeft ? lastStateRight : lastStateLeft) >= 19) {
                    velX = 0;
                }
                if (isAnimationFinished()) {
                    child = null;
                    chooseAction();
                }
                break;
            }

            case 10:
                velX = 0;
                velY = 0;
                pendingAction = -1;
                if (isAnimationFinished()) {
                    setAnimation(14);
                }
                break;

            case 12:
                updatePhysics(true, true);
                if (lastFacing) {
                    facingLeft = false;
                } else {
                    facingLeft = true;
                }
                velX = lastFacing ? -2560 : 2560;
                if (inSafeZone() || velY != 0) {
                    velY = 0;
                    velX = 0;
                }
                if (isAnimationFinished()) {
                    finished = false;
                    setAnimation(14);
                }
                break;

            case 13:
                if (lastFacing) {
                    facingLeft = false;
                } else {
                    facingLeft = true;
                }
                velX = lastFacing ? -2560 : 2560;
                if (inSafeZone() || velY != 0) {
                    velY = 0;
                    velX = 0;
                }
                if (isAnimationFinished()) {
                    ambushing = false;
                    setAnimation(14);
                }
                break;

            case 14:
                velX = 0;
                velY = 0;
                if (isAnimationFinished()) {
                    chooseAction();
                }
                break;

            case 15:
                // Health is set to 0 only on frame 1 when frameTick is 0. The horizontal speed
                // drops to a quarter on every update of this state.
                if (animFrame == 1 && frameTick == 0) {
                    Game.heroHp = 0;
                    child = null;
                }
                // This case returns, so a dying actor never reaches the input block.
                velX >>= 2;
                velY = 0;
                accelY = 0;
                if (isAnimationFinished()) {
                    Game.setState(12);
                }
                return;

            // Attack states
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                velX = Game.activeHead.facingLeft ? 0 : 0;
                actionInputOpen = false;
                if (attackType == 0) {
                    tryStartAction();
                } else if (attackType == 1) {
                    tryStartAction();
                } else if (attackType == 2) {
                    tryStartAction();
                } else if (attackType == 3) {
                    tryStartAction();
                } else if (attackType == 4) {
                    tryStartAction();
                } else if (attackType == 5) {
                    tryStartAction();
                }
                if (isAnimationFinished()) {
                    if (pendingAction != -1) {
                        setAnimation(pendingAction);
                        pendingAction = -1;
                        // The trail actor gets animation 12, 13 or 14, in turn. comboStep goes
                        // back to 0 after 2.
                        focusActor.setAnimation(12 + Game.comboStep);
                        if (Game.comboStep < 2) {
                            Game.comboStep++;
                        } else {
                            Game.comboStep = 0;
                        }
                        break;
                    }
                    chooseAction();
                }
                break;

            case 21:
            case 22:
            case 24:
                velY = 0;
                velX = 0;
                if (isAnimationFinished()) {
                    chooseAction();
                }
                break;

            case 23:
                velY = 0;
                velX = 0;
                if (animFrame >= 10 && animFrame <= 15) {
                    Game.shakeCamera(true, 5);
                } else {
                    Game.viewY = 5;
                }
                if (isAnimationFinished()) {
                    chooseAction();
                }
                break;

            case 27:
            case 28: {
                int offset;
                if (facingLeft) {
                    offset = -31;
                } else {
                    offset = 31;
                }
                // The child appears 31 units to the side the player faces and 65 units above the
                // player.
                Game.activeHead.spawnChild(0, Game.activeHead.posX + offset, Game.activeHead.posY - 65);
                velY = 0;
                velX = 0;
                isTouchMode = true;
                break;
            }

            case 29:
                if (isAnimationFinished()) {
                    if (Game.isInPlay()) {
                        setAnimation(2);
                    } else {
                        setAnimation(0);
                    }
                }
                break;

            case 30:
                if (isAnimationFinished()) {
                    setAnimation(31);
                }
                break;

            case 31:
                if (releaseRequested) {
                    if (Game.isInPlay()) {
                        setAnimation(2);
                    } else {
                        setAnimation(0);
                    }
                    releaseRequested = false;
                }
                break;

            case 33:
                // canSwitch works as a one-shot latch. Each of states 33 and 34 sends its event
                // once after canSwitch has been cleared.
                if (!canSwitch) {
                    sendEvent(66, 23, 0, 0);
                    canSwitch = true;
                }
                velY = 0;
                velX = 0;
                actionInputOpen = false;
                if (isAnimationFinished()) {
                    canSwitch = false;
                    setAnimation(34);
                }
                break;

            case 34:
                if (!canSwitch) {
                    sendEvent(66, 22, 0, 0);
                    canSwitch = true;
                }
                if (isAnimationFinished()) {
                    chooseAction();
                }
                break;

            case 36: {
                velY = 0;
                velX = 0;
                Game.shakeOffset -= 12;
                // The three banners sit at fixed offsets of 0, 232 and 394 from a base that moves
                // 12 units left on each update. shakeOffset goes back to 0 when the animation
                // ends.
                int baseX = Game.viewX + 400 + Game.shakeOffset;

                Game.bonusActor.setAnimation(0);
                Game.bonusActor.posX = baseX + 0;
                Game.bonusActor.posY = 228;

                Game.bonusActorB.setAnimation(1);
                Game.bonusActorB.posX = baseX + 232;
                Game.bonusActorB.posY = 228;

                Game.bonusActorC.setAnimation(2);
                Game.bonusActorC.posX = baseX + 394;
                Game.bonusActorC.posY = 228;

                actionInputOpen = false;
                if (isAnimationFinished()) {
                    Game.shakeOffset = 0;
                    chooseAction();
                }
                break;
            }

            case 40:
                if (isAnimationFinished()) {
                    chooseAction();
                }
                break;

            default:
                if (isAnimationFinished() && !chooseAction()) {
                    knockBack(0);
                }
                break;
        }

        // Outside state 8, a held child that has reached state 14 is let go. States 8 and 9 keep
        // it pinned to this actor's position.
        if (this.state != 8 && child != null && child.state == 14) {
            child = null;
        }

        // The input block below only runs when neither stored previous state is 2 and the actor is
        // outside the death zone. Otherwise the code drops to the end of the method, which zeroes
        // vertical motion and sets animation 15.
        if (footTile != 2 && headTile != 2 && !inSafeZone()) {
            if (headTile == 6 || footTile == 6) {
                onEvent(18, 0, 0, this);
            }
            // Bit 8 blocks input for one update: it clears actionInputOpen and then clears itself. An
            // attribute of 0 is raised to 1 here.
            if ((attribute & 8) != 0) {
                actionInputOpen = false;
                attribute &= ~8;
            } else if (attribute == 0) {
                attribute = 1;
            }
            // Bit 4 skips the attack and item input for one update and then clears itself.
            if ((attribute & 4) != 0) {
                attribute &= ~4;
            } else if (actionInputOpen && Game.isInPlay()) {
                if (Game.isJustPressed(65568)) {
                    if (attackType == 0) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        actionsTriggered++;
                        setAnimation(16);
                    } else if (attackType == 1) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        actionsTriggered++;
                        setAnimation(16);
                    } else if (attackType == 2) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        actionsTriggered++;
                        setAnimation(16);
                    } else if (attackType == 3) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        actionsTriggered++;
                        setAnimation(16);
                    } else if (attackType == 4) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        actionsTriggered++;
                        setAnimation(16);
                    } else if (attackType == 5) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        actionsTriggered++;
                        setAnimation(16);
                    }
                } else if (Game.isJustPressed(128) && Game.stage != 0) {
                    if (hasAction && Game.gems >= 0) {
                        Game.gems -= 0;
                        focusActor.setAnimation(15);
                    }
                } else if (Game.isJustPressed(512) && Game.stage != 0
                        && hasAction && Game.gems >= 0) {
                    Game.gems -= 0;
                    focusActor.setAnimation(16);
                }

                // Special attack of the current weapon
                if (attackType == 0) {
                    if (Game.isJustPressed(1) && attackType == 0 && Game.specialCharges[0] > 0) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        Game.specialCharges[0] -= 0;
                        setAnimation(25);
                        canSwitch = false;
                        Game.setState(63);
                        Game.specialAttack0Anim.setAnimation(0);
                    }
                } else if (attackType == 1) {
                    if (Game.isJustPressed(1) && attackType == 1
                            && levelWidth != 0 && Game.specialCharges[1] > 0) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        Game.specialCharges[1] -= 0;
                        canSwitch = false;
                        if (levelWidth != 0) {
                            levelWidth--;
                        }
                        setAnimation(33);
                        Game.setState(44);
                        Game.specialAttack1Anim.setAnimation(0);
                    }
                } else if (attackType == 2) {
                    if (Game.isJustPressed(1) && attackType == 2
                            && levelWidth != 0 && Game.specialCharges[2] > 0) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        Game.specialCharges[2] -= 0;
                        setAnimation(36);
                        canSwitch = false;
                        if (levelWidth != 0) {
                            levelWidth--;
                        }
                        Game.setState(62);
                        Game.specialAttack2Anim.setAnimation(0);
                    }
                } else if (attackType == 3) {
                    if (Game.isJustPressed(1) && attackType == 3
                            && levelWidth != 0 && Game.specialCharges[3] > 0) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        Game.specialCharges[3] -= 0;
                        setAnimation(38);
                        canSwitch = false;
                        if (levelWidth != 0) {
                            levelWidth--;
                        }
                        Game.setState(61);
                        Game.specialAttack3Anim.setAnimation(0);
                    }
                } else if (attackType == 4) {
                    if (Game.isJustPressed(1) && attackType == 4
                            && levelWidth != 0 && Game.specialCharges[4] > 0) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        Game.specialCharges[4] -= 0;
                        setAnimation(40);
                        canSwitch = false;
                        if (levelWidth != 0) {
                            levelWidth--;
                        }
                        Game.setState(45);
                        Game.specialAttack4Anim.setAnimation(0);
                    }
                } else if (attackType == 5 && Game.isJustPressed(1) && attackType == 5
                        && levelWidth != 0 && Game.specialCharges[5] > 0) {
                    velX = 0;
                    velY = 0;
                    accelY = 0;
                    Game.specialCharges[5] -= 0;
                    canSwitch = false;
                    if (levelWidth != 0) {
                        levelWidth--;
                    }
                    Game.setState(63);
                    Game.specialAttack0Anim.setAnimation(0);
                }

                if (Game.isJustPressed(2) && Game.quickSlotKey1 != -1) {
                    if (Game.bonusCharges[Game.quickSlotKey1] > 0) {
                        isSaved = true;
                        Game.applyBonus(Game.quickSlotKey1);
                    }
                } else if (Game.isJustPressed(8) && Game.quickSlotKey3 != -1
                        && Game.bonusCharges[Game.quickSlotKey3] > 0) {
                    isRestarting = true;
                    Game.applyBonus(Game.quickSlotKey3);
                }
            }

            // Cycle to the next weapon
            if (Game.isInPlay() && !frozen && Game.isJustPressed(1024) && isFlyKind(Game.activeHead.state)) {
                if (Game.isSelecting()) {
                    // menuIndex is moved forward before the modulo, so it wraps to 0 after the
                    // last entry of the cycle. Shooting mode always uses cycle 1, whatever
                    // menuDepth is.
                    menuIndex = ++menuIndex % Updatable.weaponCycles[1].length;
                    attackType = Updatable.weaponCycles[1][menuIndex];
                } else {
                    menuIndex = ++menuIndex % Updatable.weaponCycles[menuDepth].length;
                    attackType = Updatable.weaponCycles[menuDepth][menuIndex];
                }

                System.out.println("callWeapons " + menuDepth + " s_switchWeapons " + menuIndex
                        + " s_assWeapon " + attackType);

                // Weapons 1 to 4 load their own animation set into the trail actor and turn the
                // trail on. Weapons 0 and 5 turn it off. Every switch resets levelHeight.
                if (attackType == 0) {
                    if (Game.isInPlay()) {
                        setAnimation(2);
                    } else {
                        setAnimation(0);
                    }
                    hasAction = false;
                    levelHeight = 0;
                } else if (attackType == 1) {
                    Game.setState(56);
                    setAnimation(32);
                    focusActor.sprite = Game.sprites[50];
                    focusActor.setAnimation(0);
                    hasAction = true;
                    levelHeight = 0;
                } else if (attackType == 2) {
                    Game.setState(56);
                    setAnimation(35);
                    focusActor.sprite = Game.sprites[53];
                    focusActor.setAnimation(0);
                    hasAction = true;
                    levelHeight = 0;
                } else if (attackType == 3) {
                    Game.setState(56);
                    setAnimation(37);
                    focusActor.sprite = Game.sprites[51];
                    focusActor.setAnimation(0);
                    hasAction = true;
                    levelHeight = 0;
                } else if (attackType == 4) {
                    Game.setState(56);
                    setAnimation(39);
                    focusActor.sprite = Game.sprites[52];
                    focusActor.setAnimation(0);
                    hasAction = true;
                    levelHeight = 0;
                } else if (attackType == 5) {
                    Game.setState(56);
                    hasAction = false;
                    levelHeight = 0;
                }
            }

            if (isHelpShown && Game.isJustPressed(33024)) {
                knockBack(2560);
                if (child != null && child.kind == 65) {
                    releaseParent();
                }
            }

            // The fire flags were cleared before the switch, and nothing in between sets them, so
            // this branch needs a state to set them first.
            if (fireLeftHeld && Game.isPressed(4112) || fireRightHeld && Game.isPressed(8256)) {
                posX += facingLeft ? -20 : 20;
                velX = facingLeft ? -1536 : 1536;
                velY = -512;
            }

            if (grabHeld && (Game.isPressed(16388) || Game.isJustPressed(16388)
                    || facingLeft && (Game.isPressed(8264) || Game.isJustPressed(8264))
                    || !facingLeft && (Game.isPressed(4114) || Game.isJustPressed(4114)))) {
                dashStep = 1;
                Game.interact();
            }

            updateTrail();
            return;
        }

        velY = 0;
        accelY = 0;
        if (attackType == 0) {
            setAnimation(15);
            return;
        }
        if (attackType == 1) {
            setAnimation(15);
            return;
        }
        if (attackType == 2) {
            setAnimation(15);
            return;
        }
        if (attackType == 3) {
            setAnimation(15);
            return;
        }
        if (attackType == 4) {
            setAnimation(15);
            return;
        }
        if (attackType == 5) {
            setAnimation(15);
        }
    }

    public static final boolean isOnIce() {
        return false;
    }

    /**
     * These five player states count as boss states.
     */
    public static final boolean isBossState() {
        if (Game.activeHead.state != 25 && Game.activeHead.state != 33 && Game.activeHead.state != 36
                && Game.activeHead.state != 38 && Game.activeHead.state != 40) {
            return false;
        }
        return true;
    }

    /**
     * This resets the per-action counters and marks the update as an action choice, so input is
     * read afterwards. It always returns true through the paths shown.
     */
    private boolean chooseAction() {
        dashStep = 0;
        actionInputOpen = true;
        actionsTriggered = 0;

        if (Game.idleMode == 1) {
            if (Game.isInPlay()) {
                setAnimation(2);
            } else {
                setAnimation(0);
            }
        }

        if (Game.isInPlay() && velY == 0 && (attribute & 8) == 0
                && (facingLeft ? Game.isPressed(4112) && Game.isPressed(4112) : Game.isPressed(8256) && Game.isPressed(8256))) {
            if (attackType == 0) {
                setAnimation(5);
            } else if (attackType == 1) {
                setAnimation(5);
            } else if (attackType == 2) {
                setAnimation(5);
            } else if (attackType == 3) {
                setAnimation(5);
            } else if (attackType == 4) {
                setAnimation(5);
            } else if (attackType == 5) {
                setAnimation(5);
            }

            // Previous states 18 to 23 on the side faced slow the dash from 3328 to 512.
            if (Game.isPressed(4112) || Game.isPressed(8256)) {
                if (facingLeft) {
                    velX = lastStateLeft >= 18 && lastStateLeft <= 23 ? -512 : -3328;
                } else {
                    velX = lastStateRight >= 18 && lastStateRight <= 23 ? 512 : 3328;
                }
            }
            return true;
        }

        // A direction key held toward the side already faced starts a turn action. When attribute
        // is 0, a key held the other way only slides the actor at 4096 without turning it, and
        // that speed drops to 0 if the way is blocked.
        if (Game.isPressed(4112)) {
            if (facingLeft) {
                facingUp = false;
                facingDown = false;
                return stepAction();
            }
            if (attribute == 0) {
                velX = -4096;
                velX = isBlockedInDirection() ? 0 : velX;
                return true;
            }
            facingLeft = true;
        } else if (Game.isPressed(8256)) {
            if (!facingLeft) {
                facingUp = false;
                facingDown = false;
                return stepAction();
            }
            if (attribute == 0) {
                velX = 4096;
                velX = isBlockedInDirection() ? 0 : velX;
                return true;
            }
            facingLeft = false;
        } else if (Game.isPressed(16388)) {
            if (facingUp) {
                return stepAction();
            }
            facingUp = true;
            facingDown = false;
        } else if (Game.isPressed(33024)) {
            if (facingDown) {
                return stepAction();
            }
            facingDown = true;
            facingUp = false;
        } else if (state == 5 && chargeCount >= 8) {
            if ((state != 4 || !isAnimationFinished()) && attackType == 0) {
                setAnimation(4);
                velX = 0;
                return true;
            }
            if (!isAnimationFinished() && attackType == 1) {
                setAnimation(4);
                velX = 0;
                return true;
            }
            if (!isAnimationFinished() && attackType == 2) {
                setAnimation(4);
                velX = 0;
                return true;
            }
            if (!isAnimationFinished() && attackType == 3) {
                setAnimation(4);
                velX = 0;
                return true;
            }
            if (!isAnimationFinished() && attackType == 4) {
                setAnimation(4);
                velX = 0;
                return true;
            }
            if (!isAnimationFinished() && attackType == 5) {
                setAnimation(4);
                velX = 0;
                return true;
            }
        }

        return idleAction();
    }

    private boolean idleAction() {
        velX = 0;
        velY = 0;

        // Holding these keys in state 2 keeps the current animation. Outside slow time,
        // battle-mode idle is also chosen every 100 ticks.
        if (state != 2 || !Game.isPressed(49412)) {
            if (Game.slowTimer > 0) {
                setAnimation(2);
            } else if (Game.frameCounter % 100 == 0 && Game.isInPlay()) {
                if (attackType == 0) {
                    setAnimation(2);
                } else if (attackType == 1) {
                    setAnimation(2);
                } else if (attackType == 2) {
                    setAnimation(2);
                } else if (attackType == 3) {
                    setAnimation(2);
                } else if (attackType == 4) {
                    setAnimation(2);
                } else if (attackType == 5) {
                    setAnimation(2);
                }
            } else if (state != 1 || isAnimationFinished() && companion == null) {
                if (Game.isInPlay()) {
                    if (attackType == 0) {
                        setAnimation(2);
                    } else if (attackType == 1) {
                        setAnimation(2);
                    } else if (attackType == 2) {
                        setAnimation(2);
                    } else if (attackType == 3) {
                        setAnimation(2);
                    } else if (attackType == 4) {
                        setAnimation(2);
                    } else if (attackType == 5) {
                        setAnimation(2);
                    }
                } else {
                    setAnimation(0);
                }
            }
        }
        return true;
    }

    private boolean stepAction() {
        velY = 0;
        velX = 0;

        if (state != 3) {
            chargeCount = 0;
        }

        if (attackType == 0) {
            setAnimation(3);
        } else if (attackType == 1) {
            setAnimation(3);
        } else if (attackType == 2) {
            setAnimation(3);
        } else if (attackType == 3) {
            setAnimation(3);
        } else if (attackType == 4) {
            setAnimation(3);
        } else if (attackType == 5) {
            setAnimation(3);
        }

        // Vertical stepping takes priority over horizontal stepping. Only one of facingUp and
        // facingDown is set at a time by chooseAction().
        if (facingUp) {
            velY = -1280;
        } else if (facingDown) {
            velY = 1280;
        } else if (facingLeft) {
            velX = -2048;
        } else if (!facingLeft) {
            velX = 2048;
        }

        // Sloped ground turns part of the horizontal speed into vertical speed
        if (footTile != 14 && footTile != 15) {
            if (footTile == 17 || footTile == 16) {
                velY = -velX >> 1;
            }
        } else {
            velY = velX >> 1;
        }

        return true;
    }

    /**
     * All eight trail slots start at the player's position, so the trail actor does not jump in
     * from old points. This must run after Game.activeHead exists.
     */
    public static final void initTrail() {
        if (levelMap == null) {
            levelMap = new int[8][2];
        }
        if (focusActor == null) {
            focusActor = new Actor();
        }

        for (int i = 0; i < 8; i++) {
            levelMap[i][0] = Game.activeHead.posX;
            levelMap[i][1] = Game.activeHead.posY;
        }
        levelWidth = 0;
        levelHeight = 0;
        forceAttack = false;
    }

    /**
     * Moves the trail actor along the player's recorded positions and lets its
     * attack frames act as the player's hit box.
     */
    private void updateTrail() {
        // The flag is cleared on every update, so it only reflects hit boxes copied during this
        // update.
        forceAttack = false;
        if (hasAction) {
            // levelWidth moves forward through Updatable.trailDurations. It goes up by one once
            // levelHeight passes the current slot's duration. When levelWidth reaches the array
            // length it stops moving, and levelHeight freezes with it.
            if (levelWidth < Updatable.trailDurations.length) {
                levelHeight++;
                if (levelHeight > Updatable.trailDurations[levelWidth]) {
                    levelWidth++;
                    levelHeight = 0;
                }
            }
            switch (focusActor.state) {
                case 0:
                    if (focusActor.isAnimationFinished()) {
                        focusActor.setAnimation(1);
                    }
                    break;
                case 12:
                case 13:
                case 14:
                case 16:
                    focusActor.getBounds();
                    // A box whose left and right edges are equal counts as no hit box. Only a box
                    // with width is copied onto the player's hitBox. Then forceAttack stays true
                    // for the rest of this update.
                    if (focusActor.hitBox[0] != focusActor.hitBox[2]) {
                        for (int j = 0; j < 4; j++) {
                            Game.activeHead.hitBox[j] = focusActor.hitBox[j];
                        }
                        forceAttack = true;
                    }
                    if (focusActor.isAnimationFinished()) {
                        focusActor.setAnimation(1);
                    }
                    break;
                case 15:
                    focusActor.getBounds();
                    if (focusActor.hitBox[0] != focusActor.hitBox[2]) {
                        for (int j = 0; j < 4; j++) {
                            Game.activeHead.hitBox[j] = focusActor.hitBox[j];
                        }
                        forceAttack = true;
                    }
                    if (focusActor.isAnimationFinished()) {
                        // Launch a projectile in front of the player
                        current = new Actor();
                        current.isAttacking = true;
                        current.age = -1;
                        current.distance = 0;
                        current.kind = 300;
                        current.sprite = focusActor.sprite;
                        current.setAnimation(18);
                        current.action = 0;
                        // The offset is measured from this actor, but the shift register follows
                        // Game.activeHead.
                        current.posX = this.posX + (this.facingLeft ? -80 : 80);
                        current.posY = this.posY;
                        current.facingLeft = this.facingLeft;
                        current.getBounds();
                        current.attackStrength = this.attackStrength;
                        Game.addActor(current);
                        focusActor.setAnimation(1);
                    }
                    break;
                default:
                    // The eight slots form a shift register with the newest position in slot 0.
                    // The trail actor is drawn at slot 7, so on this path it trails the player by
                    // seven updates. Each update copies seven entries one step down before slot 0
                    // is overwritten.
                    for (int slot = 7; slot > 0; slot--) {
                        levelMap[slot][0] = levelMap[slot - 1][0];
                        levelMap[slot][1] = levelMap[slot - 1][1];
                    }
                    levelMap[0][0] = Game.activeHead.posX;
                    levelMap[0][1] = Game.activeHead.posY;
                    focusActor.posX = levelMap[7][0];
                    focusActor.posY = levelMap[7][1];
                    focusActor.flags = Game.activeHead.flags;
                    // Player states 33 and 34 map to trail animations 1 and 2. Every other state,
                    // including 32, uses trail animation 1.
                    if (Game.activeHead.state > 32 && Game.activeHead.state <= 34) {
                        focusActor.setAnimation(Game.activeHead.state - 32);
                    } else {
                        focusActor.setAnimation(1);
                    }
                    break;
            }
        }
    }


    /**
     * Scenery whose bounds lie outside the view rectangle is culled, so drawAndAdvance does not draw it.
     */
    private boolean isSceneryCulled() {
        return !intersects(this.bounds, Game.viewRect);
    }

    private void snapToCamera() {
        focusActor.draw(Game.viewX, Game.viewY);
        focusActor.advanceFrame();
    }

    private void checkPickup() {
        if (isAnimationFinished()) {
            Game.removeActor(this);
        }
    }

    /**
     * Builds alarm while the key is held and drains it by one per call otherwise, floored at zero.
     * Each held call adds 5, or 8 when the player has an attachment, so the threshold of 40 takes
     * 8 held calls, or 5 with an attachment. Returns true while alarmLevel stays at or above 40.
     */
    private boolean updateAlarm(int key) {
        if (Game.isJustPressed(key)) {
            alarmLevel += Game.activeHead.child == null ? 5 : 8;
        } else {
            alarmLevel--;
        }
        if (alarmLevel < 0) {
            alarmLevel = 0;
        }
        if (alarmLevel >= 40) {
            return true;
        }
        return false;
    }

    /**
     * Reuses the existing child when there is one, otherwise creates it through relocate. The
     * child's flags 32 and 128 and its animation counters are reset on every call. The child
     * copies the player's facing, except spriteId 7 with animId 11, which always faces right.
     */
    private void spawnChild(int spriteId, int animId, boolean faceLeft, int newX, int newY) {
        if (child == null) {
            relocate(61, spriteId, animId, action - 1);
        }
        child.setAnimation(animId);
        child.facingLeft = Game.activeHead.facingLeft;
        if (spriteId == 7 && animId == 11) {
            child.facingLeft = false;
        }
        child.posX = newX;
        child.posY = newY;
        child.flags &= ~32;
        child.flags &= ~128;
        child.animFrame = 0;
        child.frameTick = 0;
        child.elapsedTicks = 0;
    }

    /**
     * Clears any camera limit this actor set before, while its own edge still matches the stored
     * limit, so a limit held by another actor is kept. This clearing runs before the view test, so
     * it applies even when the actor is off screen.
     */
    private void applyTrigger() {
        // dashStep values 10 to 13 map to the left, right, top and bottom edges, using bounds
        // indices 0, 2, 1 and 3.
        if (dashStep == 10 && bounds[0] == Game.viewMinX) {
            Game.viewMinX = 0;
        }
        if (dashStep == 11 && bounds[2] == Game.viewMaxX) {
            Game.viewMaxX = 0;
        }
        if (dashStep == 12 && bounds[1] == Game.viewMinY) {
            Game.viewMinY = 0;
        }
        if (dashStep == 13 && bounds[3] == Game.viewMaxY) {
            Game.viewMaxY = 0;
        }
        // Everything after this point only acts while the actor's bounds overlap the view.
        if (!intersects(bounds, Game.viewRect)) {
            return;
        }
        Actor player = Game.activeHead;
        // When bit 0x20 of the player's attribute is set, the companion's bounds are tested in
        // place of the player's.
        if ((Game.activeHead.attribute & 0x20) != 0) {
            player = Game.companion;
        }
        switch (dashStep) {
            case 0:
            case 2:
                if (intersects(player.bounds, bounds)) {
                    Game.enterCameraZone(this);
                } else if (Game.cameraZone != null && !intersects(player.bounds, Game.cameraZone.bounds)) {
                    Game.leaveCameraZone();
                }
                // Consumes the trigger only when the player is still inside, an item matching the
                // trigger's coins value exists, and canAct allows it. The trigger is cleared
                // before the actor is removed.
                if (intersects(player.bounds, bounds) && Game.cameraZone != null && Game.findActiveById(Game.cameraZone.coins) != null && canAct()) {
                    Game.leaveCameraZone();
                    Game.removeActor(this);
                    return;
                }
                break;
            case 1:
                // Takes the trigger only when none is held, so the first overlapping actor wins.
                // markReachable then resets idleTimer and counts the actors that must be dealt
                // with first.
                if (Game.cameraZone == null && intersects(player.bounds, hitBox)) {
                    Game.enterCameraZone(this);
                    markReachable();
                }
                if (Game.cameraZone == this && canAct()) {
                    // The exit marker is placed at x 0 with flag bit 1 set when facing left, and
                    // at x 240 with bit 1 clear otherwise. 240 matches the view width used by the
                    // off-screen tests in this class.
                    Game.exitMarkerFrames = 60;
                    if (facingLeft) {
                        Game.exitMarker.posX = 0;
                        Game.exitMarker.flags |= 1;
                    } else {
                        Game.exitMarker.posX = 240;
                        Game.exitMarker.flags &= ~1;
                    }
                    Game.leaveCameraZone();
                    Game.removeActor(this);
                    return;
                }
                break;
            case 3:
                if (intersects(player.bounds, bounds)) {
                    // Shifts the spawn point by the gap between hitBox's far corner and this
                    // actor's position, on each axis where that gap is nonzero. For example,
                    // hitBox[2] 130 with posX 100 and spawnPoint.posX 300 gives spawnX 270.
                    if (hitBox[2] - posX != 0) {
                        Game.forcedViewX = Game.followedActor.posX - (hitBox[2] - posX);
                    }
                    if (hitBox[3] - posY != 0) {
                        Game.forcedViewY = Game.followedActor.posY - (hitBox[3] - posY);
                    }
                    Game.removeActor(this);
                    return;
                }
                break;
            case 10:
                if (intersects(bounds, Game.viewRect)) {
                    Game.viewMinX = bounds[0];
                    return;
                }
                break;
            case 11:
                if (intersects(bounds, Game.viewRect)) {
                    Game.viewMaxX = bounds[2];
                    return;
                }
                break;
            case 12:
                if (intersects(bounds, Game.viewRect)) {
                    Game.viewMinY = bounds[1];
                    return;
                }
                break;
            case 13:
                if (intersects(bounds, Game.viewRect)) {
                    Game.viewMaxY = bounds[3];
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts into idleTimer the inactive actors overlapping these bounds whose kind and state make
     * them count. Most kinds are excluded once in state 9, kind 8 once in state 6, and kinds 9 and
     * 18 to 22 always count. Each counted actor has flags 32 and 128 cleared and flag 16 set.
     */
    private void markReachable() {
        int count = 0;
        Actor.idleTimer = 0;
        for (int idx = 0; idx < Game.activeCount; idx++) {
            Actor other;
            if ((other = Game.activeActors[idx]) != null && !other.active && intersects(bounds, other.bounds) && (other.kind == 5 && other.state != 9 || other.kind == 6 && other.state != 9 || other.kind == 8 && other.state != 6 || other.kind == 9 || other.kind == 21 || other.kind == 11 && other.state != 9 || other.kind == 15 && other.state != 9 || other.kind == 16 && other.state != 9 || other.kind == 17 && other.state != 9 || other.kind == 18 || other.kind == 19 || other.kind == 20 || other.kind == 22 || other.kind == 7 && other.state != 9)) {
                other.flags &= ~32;
                other.flags &= ~128;
                other.flags |= 16;
                Actor.idleTimer++;
            }
        }
    }

    /**
     * With alpha 0, this allows the action once no counted actors remain. With alpha 1, it waits
     * for a requested action and consumes that request so it fires only once.
     */
    private boolean canAct() {
        if (Actor.idleTimer <= 0 && alpha == 0) {
            Actor.idleTimer = 0;
            return true;
        }
        if (Game.actionRequested && alpha == 1) {
            Game.actionRequested = false;
            return true;
        }
        return false;
    }

    private boolean inSafeZone() {
        // Converts the position to tile coordinates with 20-unit tiles, so posX 45 and posY 61
        // read tile (2, 3). Tile value 2 marks the zone.
        if (Game.getTileAt(posX / 20, posY / 20) == 2) {
            return true;
        }
        return false;
    }

    private void updateReaction() {
        switch (state) {
            case 3:
                if (intersects(Game.activeHead.bounds, bounds)) {
                    setAnimation(7);
                    return;
                }
                break;
            case 5:
                if (intersects(Game.activeHead.bounds, bounds)) {
                    setAnimation(6);
                    return;
                }
                break;
            case 6:
            case 7:
            case 10:
            case 11:
                if (isAnimationFinished()) {
                    Game.removeActor(this);
                }
                break;
            case 8:
                if (intersects(Game.activeHead.bounds, bounds)) {
                    setAnimation(10);
                    return;
                }
                break;
            case 9:
                if (intersects(Game.activeHead.bounds, bounds)) {
                    setAnimation(11);
                    return;
                }
                break;
            case 13:
                if (intersects(Game.activeHead.bounds, bounds)) {
                    setAnimation(14);
                    return;
                }
                break;
            // Sways 10 units per call: ten steps right and then ten steps left, for a total swing
            // of 100 units.
            case 14:
                if (!active3) {
                    posX += 10;
                    blinkCount++;
                    if (blinkCount == 10) {
                        active3 = true;
                        blinkCount = 0;
                        return;
                    }
                    break;
                } else
                if (active3) {
                    posX -= 10;
                    blinkCount++;
                    if (blinkCount == 10) {
                        active3 = false;
                        blinkCount = 0;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void resetGlobals() {
        paused = false;
        Game.pauseTimer = 0;
    }

    private void updateDespawn() {
        if (isAnimationFinished()) {
            Game.removeActor(this);
            // Flags 160 is 128 | 32, the same two bits the spawn code clears, and they are set
            // after removal.
            flags |= 160;
        }
    }

    /**
     * Refreshes the bounds before dispatching on kind so the per-kind logic sees the current box.
     * Kind 2 and unknown kinds do nothing.
     */
    private void dispatchAction() {
        getBounds();
        switch (kind) {
            case 2:
                return;
            case 5:
                updateWalker();
                return;
            case 6:
                updateRunner();
                return;
            case 7:
                thinkChaser();
                return;
            case 8:
                updateWolfAi();
                return;
            case 9:
                updateBirdAi();
                return;
            case 11:
                updateGrabberAi();
                return;
            case 15:
                thinkShooter();
                return;
            case 16:
                updateMonsterAi();
                return;
            case 17:
                thinkWalker();
                return;
            case 18:
                updateBoss();
                return;
            case 19:
                thinkBoss();
                break;
            case 20:
                updateIdleState();
                return;
            case 21:
                updateBossFast();
                return;
            case 22:
                updateBossSlow();
                return;
            case 54:
                updateCatchable();
                return;
            case 55:
                updateStalker();
                return;
            case 56:
                updateChaser();
                return;
            case 66:
                updateDespawnOnLeave();
                return;
            case 67:
                updateSimpleChaser();
                return;
            default:
                break;
        }
    }

    private boolean isToLeftOf(Actor other) {
        // True when other lies on the side this actor faces: facing left and other has a smaller
        // posX, or facing right and other is at or right of posX.
        if (other.posX < posX == facingLeft) {
            return true;
        }
        return false;
    }

    /** True when the two actors look in opposite directions, each toward the other */
    private static boolean isFacingAway(Actor a, Actor b) {
        if (a.facingLeft != b.facingLeft && a.posX > b.posX == a.facingLeft) {
            return true;
        }
        return false;
    }

    private void updateWalker() {
        boolean mayAttack = true;
        Math.abs(Game.activeHead.posX - posX);
        Math.abs(Game.activeHead.posY - posY);
        hitZone = getHitZoneG();
        // While the actor is hit, dying or attacking, it keeps its facing. In every other state it
        // turns toward the player each call.
        if (state != 8 && state != 3 && state != 9 && state != 5 && state != 4 && state != 7) {
            facingLeft = Game.activeHead.posX < posX;
        }
        switch (state) {
            case 0:
                // Once attackCount reaches 3, waiting actors stand still and their timer is
                // frozen.
                if (attackCount >= 3) {
                    velY = 0;
                    velX = 0;
                    break;
                }
                velY = 0;
                velX = 0;
                timer--;
                if (timer <= 0) {
                    // hitZone selects the attack. With hitZone 3, there is a 30 percent
                    // chance of the special attack, which sets isActive so the spawn happens when
                    // that animation ends. Otherwise the zones fall through to movement.
                    if (hitZone == 1) {
                        setAnimation(10);
                        return;
                    } else if (hitZone == 2) {
                        setAnimation(11);
                        return;
                    } else if (hitZone == 3 && Game.randomRange(0, 100) <= 30) {
                        isActive = true;
                        setAnimation(12);
                        return;
                    } else if (hitZone <= 0) {
                        setAnimation(2);
                        // Speeds are hundreds of subunits, 800 to 1600 here. The vertical speed of
                        // ±512 heads toward the player's row.
                        velX = facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(1);
                        velX = facingLeft ? -Game.randomRange(10, 15) * 100 : Game.randomRange(10, 15) * 100;
                        if (aiMode == 0) {
                            if (Game.activeHead.posY >= posY) {
                                velY = 512;
                            } else {
                                velY = -512;
                            }
                        } else if (Game.activeHead.isToLeftOf(this)) {
                            if (Math.abs(Game.activeHead.posY - posY) < 10) {
                                if (Game.activeHead.posY >= posY) {
                                    velY = -512;
                                } else {
                                    velY = 512;
                                }
                            } else {
                                velY = 0;
                            }
                        } else if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    }
                    timer = 15;
                }
                break;
            case 1:
                updatePhysics(false, true);
                timer--;
                if (Math.abs(Game.activeHead.posY - posY) <= 10) {
                    // Halves the vertical speed near the player's row so the approach eases in.
                    // The shift keeps the sign, for example 512 becomes 256 and -512 becomes -256.
                    velY >>= 1;
                }
                if (timer <= 0) {
                    setAnimation(0);
                    timer = Game.randomRange(2, 12);
                    return;
                }
                break;
            case 2:
                updatePhysics(false, true);
                timer--;
                if (timer <= 0) {
                    setAnimation(0);
                    timer = Game.randomRange(2, 12);
                    return;
                }
                break;
            case 3:
                velY = 0;
                mayAttack = true;
                velX = facingLeft ? 0 : 0;
                // resetPending is a static shared by all actors, so only the first one to reach
                // this state after it is set restarts its animation.
                if (resetPending) {
                    animFrame = 0;
                    resetPending = false;
                }
                if (isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    timer = 20;
                }
                break;
            case 4:
                velY = 0;
                velX = 0;
                mayAttack = true;
                if (isAnimationFinished()) {
                    setAnimation(7);
                    mayAttack = false;
                }
                break;
            case 5:
                mayAttack = true;
                if (isAnimationFinished()) {
                    setAnimation(7);
                    mayAttack = false;
                }
                break;
            case 7:
                mayAttack = false;
                if (isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                }
                break;
            case 8:
                velY = 0;
                velX = 0;
                if (isAnimationFinished()) {
                    velY = 0;
                    velX = 0;
                    flags &= ~16;
                    flags |= 64;
                    setAnimation(9);
                    timer = 30;
                    // Death sequence: flag 16 is cleared and flag 64 set, then the actor blinks
                    // for 30 ticks before it is removed. Returning here skips the attack check.
                    onEvent(43, 0, 0, this);
                }
                return;
            case 9:
                mayAttack = false;
                timer--;
                if (timer <= 0) {
                    Game.removeActor(this);
                }
                // Sets bit 128 when timer % 5 is 4, a blink on one call in five.
                if (timer % 5 > 3) {
                    flags |= 128;
                    break;
                } else {
                    flags &= ~128;
                }
                break;
            case 10:
                velY = 0;
                velX = 0;
                // A hitBox whose left and right edges are equal has zero width and means no active
                // hit. A frameTick of 0 lets the hit land only while the cooldown is at zero.
                if (hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    timer = 20;
                }
                break;
            case 11:
                velY = 0;
                velX = 0;
                if (hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    timer = 20;
                }
                break;
            case 12:
                velY = 0;
                velX = 0;
                if (isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    if (isActive) {
                        // Spawns at most once per special attack, guarded by isActive.
                        sendEvent(54, tileToFrameMap[5], 13, 100);
                        isActive = false;
                    }
                    timer = 20;
                }
                break;
            default:
                break;
        }
        // && binds tighter than ||, so this reads (mayAttack false and not on ice) or the attack
        // fails. The player's health is set to 3 only when takePlayerHit(2) succeeds and the actor is
        // either free to move or on ice.
        if (mayAttack == false && !isOnIce() || !takePlayerHit(2)) {
            return;
        }
        Game.activeHead.health = 3;
    }

    private void updateIdleState() {
        int count = 0;
        Math.abs(Game.activeHead.posX - posX);
        Math.abs(Game.activeHead.posY - posY);
        if (takePlayerHit(14)) {
            Game.activeHead.health = 3;
            return;
        }
    }

    private void updateBoss() {
        bossActive = true;
        boolean mayAttack = true;
        Math.abs(Game.activeHead.posX - posX);
        Math.abs(Game.activeHead.posY - posY);
        switch (state) {
            case 0:
                Game.effectSprite.setAnimation(0);
                if (attackCount >= 3) {
                    velY = 0;
                    velX = 0;
                    break;
                }
                velY = 0;
                velX = 0;
                timer--;
                if (timer <= 0) {
                    // Each roll is independent. Attack 2 has a 60 percent chance, attack 3 gets 60
                    // percent of the remaining 40, which is 24 percent, and attack 4 gets 80
                    // percent of the remaining 16, about 12.8 percent. In about 3.2 percent of
                    // cases nothing is picked and the boss waits 30 ticks.
                    if (Game.randomRange(0, 100) >= 40) {
                        setAnimation(2);
                        timer = 15;
                        return;
                    } else if (Game.randomRange(0, 100) >= 40) {
                        setAnimation(3);
                        timer = 15;
                        return;
                    } else if (Game.randomRange(0, 100) >= 20) {
                        setAnimation(4);
                        timer = 15;
                        return;
                    }
                    timer = 30;
                }
                break;
            case 1:
                Game.effectSprite.setAnimation(1);
                if (isAnimationFinished()) {
                    setAnimation(0);
                }
                break;
            case 2:
                Game.effectSprite.setAnimation(2);
                if (hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                // The screen shakes only during the impact frames of each attack. On the other
                // frames quickSlotKey3 is set to 5.
                if (animFrame >= 4 && animFrame <= 7) {
                    Game.shakeCamera(true, 5);
                } else {
                    Game.viewY = 5;
                }
                ghostFlag = true;
                lastFacing = facingLeft;
                if (isAnimationFinished()) {
                    setAnimation(0);
                    timer = 15;
                }
                break;
            case 3:
                Game.effectSprite.setAnimation(3);
                if (hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (animFrame >= 2 && animFrame <= 5) {
                    Game.shakeCamera(true, 5);
                } else {
                    Game.viewY = 5;
                }
                ambushing = true;
                lastFacing = facingLeft;
                if (isAnimationFinished()) {
                    setAnimation(0);
                    timer = 15;
                }
                break;
            case 4:
                Game.effectSprite.setAnimation(4);
                if (hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (animFrame >= 6 && animFrame <= 9) {
                    Game.shakeCamera(true, 5);
                } else {
                    Game.viewY = 5;
                }
                ambushing = true;
                lastFacing = facingLeft;
                if (isAnimationFinished()) {
                    setAnimation(0);
                    timer = 15;
                }
                break;
            case 5:
                Game.effectSprite.setAnimation(5);
                mayAttack = false;
                velY = 0;
                velX = 0;
                if (isAnimationFinished()) {
                    velY = 0;
                    velX = 0;
                    flags &= ~16;
                    flags |= 64;
                    timer = 30;
                    Actor.idleTimer = 0;
                    // The boss is removed and Game.hitCombo is incremented once, when the death
                    // animation ends. idleTimer is reset so that triggers waiting on counted
                    // actors can proceed.
                    Game.removeActor(this);
                    Game.hitCombo++;
                }
                break;
            default:
                break;
        }
        // Keeps the effect sprite glued to the boss on every call, whatever the state.
        Game.effectSprite.posX = posX;
        Game.effectSprite.posY = posY;
        // Same precedence as the walker check: health is set to 3 only when takePlayerHit(12) succeeds
        // and the boss is either free to move or on ice.
        if (mayAttack == false && !isOnIce() || !takePlayerHit(12)) {
            return;
        }
        Game.activeHead.health = 3;
    }

    private void updateCatchable() {
        int[] area = Game.activeHead.bounds;
        // Hit test uses the point posX, posY inside the player's box, edges included. A hit
        // damages the player and consumes this actor.
        if (posX >= area[0] && posX <= area[2] && posY >= area[1] && posY <= area[3]) {
            Game.activeHead.onEvent(4, attackPower, 0, this);
            Game.removeActor(this);
            return;
        }
        // Removes the actor once it is off the 240-wide view, but only if the companion reports it is
        // near the player. companion must be non-null here.
        if ((posX > Game.viewX + 240 || posX < Game.viewX) && companion.isNearPlayer()) {
            Game.removeActor(this);
        }
    }

    private void updateDespawnOnLeave() {
        if (isAnimationFinished()) {
            Game.removeActor(this);
        }
        if ((posX > Game.viewX + 240 || posX < Game.viewX) && companion.isNearPlayer()) {
            Game.removeActor(this);
        }
    }

    private void updateChaser() {
        int[] area = Game.activeHead.bounds;
        if (posX >= area[0] && posX <= area[2] && posY >= area[1] && posY <= area[3]) {
            Game.activeHead.onEvent(4, attackPower, 0, this);
            Game.removeActor(this);
            return;
        }
        // Deals damage again on every call while the player is inside, in addition to the point
        // test above.
        if (isPlayerBelow()) {
            Game.activeHead.onEvent(4, attackPower, 0, this);
        }
        if (isAnimationFinished()) {
            Game.removeActor(this);
        }
        if ((posX > Game.viewX + 240 || posX < Game.viewX) && companion.isNearPlayer()) {
            Game.removeActor(this);
        }
    }

    private void updateStalker() {
        int[] area = Game.activeHead.bounds;
        if (posX >= area[0] && posX <= area[2] && posY >= area[1] && posY <= area[3]) {
            Game.activeHead.onEvent(4, attackPower, 0, this);
            Game.removeActor(this);
            return;
        }
        if (isPlayerBelow()) {
            Game.activeHead.onEvent(4, attackPower, 0, this);
        }
        if (isAnimationFinished()) {
            Game.removeActor(this);
        }
        if ((posX > Game.viewX + 240 || posX < Game.viewX) && companion.isNearPlayer()) {
            Game.removeActor(this);
        }
    }

    private void updateSimpleChaser() {
        int[] area = Game.activeHead.bounds;
        if (posX >= area[0] && posX <= area[2] && posY >= area[1] && posY <= area[3]) {
            Game.activeHead.onEvent(4, attackPower, 0, this);
            Game.removeActor(this);
            return;
        }
        if (isAnimationFinished()) {
            Game.removeActor(this);
        }
    }

    private void updateRunner() {
        boolean mayAttack = true;
        // Unlike the walker, this counts all nearby actors and not just players, and it keeps
        // turning while in state 7.
        hitZone = getHitZoneH();
        if (state != 8 && state != 3 && state != 9 && state != 5 && state != 4) {
            facingLeft = Game.activeHead.posX < posX;
        }
        switch (state) {
            case 0:
                if (attackCount >= 3) {
                    velY = 0;
                    velX = 0;
                    break;
                }
                velY = 0;
                velX = 0;
                timer--;
                if (timer <= 0) {
                    if (hitZone == 1) {
                        setAnimation(11);
                        return;
                    } else if (hitZone == 2) {
                        setAnimation(12);
                        return;
                    } else if (hitZone == 3) {
                        setAnimation(13);
                        return;
                    } else if (hitZone <= 0) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(1);
                        velX = facingLeft ? -Game.randomRange(10, 15) * 100 : Game.randomRange(10, 15) * 100;
                        if (aiMode == 0) {
                            if (Game.activeHead.posY >= posY) {
                                velY = 512;
                            } else {
                                velY = -512;
                            }
                        } else if (Game.activeHead.isToLeftOf(this)) {
                            if (Math.abs(Game.activeHead.posY - posY) < 10) {
                                if (Game.activeHead.posY >= posY) {
                                    velY = -512;
                                } else {
                                    velY = 512;
                                }
                            } else {
                                velY = 0;
                            }
                        } else if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    }
                    timer = 15;
                }
                break;
            case 1:
                updatePhysics(false, true);
                timer--;
                if (Math.abs(Game.activeHead.posY - posY) <= 10) {
                    velY >>= 1;
                }
                if (timer <= 0) {
                    // The runner picks its next move as soon as a move ends, 60 percent chance to
                    // dash again, where the walker always stops to wait.
                    if (Game.randomRange(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    timer = Game.randomRange(2, 12);
                    return;
                }
                break;
            case 2:
                updatePhysics(false, true);
                timer--;
                if (timer <= 0) {
                    if (Game.randomRange(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    timer = Game.randomRange(2, 12);
                    return;
                }
                break;
            case 3:
                velY = 0;
                mayAttack = true;
                velX = facingLeft ? 0 : 0;
                if (resetPending) {
                    animFrame = 0;
                    resetPending = false;
                }
                if (isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    timer = 20;
                }
                break;
            case 4:
                velY = 0;
                velX = 0;
                mayAttack = true;
                if (isAnimationFinished()) {
                    setAnimation(7);
                    mayAttack = false;
                }
                break;
            case 5:
                mayAttack = true;
                if (isAnimationFinished()) {
                    setAnimation(7);
                    mayAttack = false;
                }
                break;
            case 7:
                mayAttack = false;
                if (isAnimationFinished()) {
                    setAnimation(10);
                }
                break;
            case 8:
                velY = 0;
                velX = 0;
                if (isAnimationFinished()) {
                    velY = 0;
                    velX = 0;
                    flags &= ~16;
                    flags |= 64;
                    setAnimation(9);
                    timer = 30;
                    onEvent(43, 0, 0, this);
                }
                return;
            case 9:
                mayAttack = false;
                timer--;
                if (timer <= 0) {
                    Game.removeActor(this);
                }
                if (timer % 5 > 3) {
                    flags |= 128;
                    break;
                } else {
                    flags &= ~128;
                }
                break;
            case 10:
                mayAttack = false;
                if (isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    timer = 20;
                }
                break;
            case 11:
                velY = 0;
                velX = 0;
                if (hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    timer = 20;
                }
                break;
            case 12:
                velY = 0;
                velX = 0;
                if (hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    timer = 20;
                }
                break;
            case 13:
                velY = 0;
                velX = 0;
                if (hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    timer = 20;
                }
                break;
            default:
                break;
        }
        // Same precedence rule: health is set to 3 only when takePlayerHit(3) succeeds and the actor
        // is either free to move or on ice.
        if (mayAttack == false && !isOnIce() || !takePlayerHit(3)) {
            return;
        }
        Game.activeHead.health = 3;
    }

    private void thinkWalker() {
        int mayAttack = 1;
        hitZone = getHitZoneF();
        // States listed here keep their current facing, so an actor committed to those animations
        // does not turn mid-move; every other state faces the player each frame.
        if (this.state != 13 && this.state != 8 && this.state != 3 && this.state != 9 && this.state != 5 && this.state != 4) {
            this.facingLeft = (Game.activeHead.posX < this.posX);
        }
        switch (this.state) {
            case 13:
                // A hitBox whose first and third entries are equal has zero width and never deals
                // damage, so only active frames of the attack hit; frameTick must also be zero.
                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.activeHead.bounds, this.hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                // Unlike the other attack states, this one keeps driving forward at a fixed
                // horizontal speed of 3840 while the animation plays.
                this.velX = this.facingLeft ? -3840 : 3840;
                if (this.isAnimationFinished()) {
                    // After an attack, Game.randomRange(0, 10) < 6 picks the walk-off animation 2 about
                    // six times in ten, otherwise idle 0; both arm timer with 20.
                    if (Game.randomRange(0, 10) < 6) {
                        this.setAnimation(2);
                        // Horizontal speed is 800 to 1600 or more in steps of 100, signed toward
                        // the player; the vertical speed only gives the sign of the player's side,
                        // at a fixed size of 512.
                        this.velX = this.facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.timer = 20;
                }
                break;
            case 11:
                this.velY = 0;
                this.velX = 0;
                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.activeHead.bounds, this.hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (this.isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.timer = 20;
                }
                break;
            case 14:
                this.velY = 0;
                this.velX = 0;
                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.activeHead.bounds, this.hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (this.isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.timer = 20;
                }
                break;
            case 12:
                this.velY = 0;
                this.velX = 0;
                if (this.isAnimationFinished()) {
                    this.setAnimation(13);
                }
                break;
            case 10:
                // Clearing mayAttack here keeps this state from calling takePlayerHit at the end of the
                // method unless isOnIce is true.
                mayAttack = 0;
                if (this.isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.timer = 20;
                }
                break;
            case 9:
                mayAttack = 0;
                // The timer counts down from the 30 set when state 8 finishes, and the actor is
                // removed at zero or below.
                this.timer--;
                if (this.timer <= 0) {
                    Game.removeActor(this);
                }
                // With timer % 5 > 3, bit 0x80 is on for one frame in five and off otherwise, so
                // the flag blinks while the countdown runs; for example timers 29, 24 and 19 set
                // it.
                if (this.timer % 5 > 3) {
                    this.flags |= 0x80;
                } else {
                    // -129 is ~0x80, clearing only that bit.
                    this.flags &= -129;
                }
                break;
            case 8:
                this.velY = 0;
                this.velX = 0;
                // When the animation ends, bit 0x10 is cleared (-17 is ~0x10), bit 0x40 is set,
                // animation 9 starts with a 30-frame timer, and event 43 is sent to this actor.
                if (this.isAnimationFinished()) {
                    this.velY = 0;
                    this.velX = 0;
                    this.flags &= -17;
                    this.flags |= 0x40;
                    this.setAnimation(9);
                    this.timer = 30;
                    this.onEvent(43, 0, 0, this);
                    // On stage 36, each finished state 8 counts one kill; at ten the stage number
                    // rises, the next stage loads, and the count starts again from zero.
                    if (Game.stage == 36) {
                        Game.hitCombo++;
                        if (Game.hitCombo >= 10) {
                            Game.stageCleared = true;
                            Game.stage++;
                            Game.handleConfirm(true);
                            Game.hitCombo = 0;
                            System.out.println(new StringBuffer().append("Guai4 ").append(Game.stage).toString());
                        }
                    }

                }
                // This state returns rather than breaking, so the takePlayerHit check after the switch
                // is never reached while it plays.
                return;
            case 7:
                mayAttack = 0;
                if (this.isAnimationFinished()) {
                    this.setAnimation(10);
                }
                break;
            case 1:
                this.updatePhysics(false, true);
                this.timer--;
                // Within 10 units of the player's height, vertical speed is halved each frame, so
                // the approach eases in instead of overshooting that row.
                if (Math.abs(Game.activeHead.posY - this.posY) <= 10) {
                    this.velY >>= 1;
                }
                // When the move timer runs out, the actor goes back to idle with a fresh random
                // wait, and the method returns before the takePlayerHit check.
                if (this.timer <= 0) {
                    this.setAnimation(0);
                    this.timer = Game.randomRange(2, 12);
                    return;
                }
                break;
            case 2:
                this.updatePhysics(false, true);
                this.timer--;
                if (this.timer <= 0) {
                    this.setAnimation(0);
                    this.timer = Game.randomRange(2, 12);
                    return;
                }
                break;
            case 6:
                this.velY = 0;
                this.velX = 0;
                mayAttack = 1;
                if (this.isAnimationFinished()) {
                    this.setAnimation(7);
                    mayAttack = 0;
                }
                break;
            case 5:
                mayAttack = 1;
                if (this.isAnimationFinished()) {
                    this.setAnimation(7);
                    mayAttack = 0;
                }
                break;
            case 4:
                this.velY = 0;
                this.velX = 0;
                mayAttack = 1;
                if (this.isAnimationFinished()) {
                    this.setAnimation(7);
                    mayAttack = 0;
                }
                break;
            case 3:
                this.velY = 0;
                mayAttack = 1;
                // Both branches give zero, so this state never moves sideways whichever way it
                // faces.
                this.velX = this.facingLeft ? 0 : 0;
                // resetPending is shared by every actor, so the first actor in this state to see
                // it restarts its animation and clears it for all the others.
                if (resetPending) {
                    this.animFrame = 0;
                    resetPending = false;
                }
                if (this.isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.timer = 20;
                }
                break;
            case 0:
                // attackCount is static, so once it reaches three every idle actor of this kind
                // holds still and picks no new action.
                if (attackCount >= 3) {
                    this.velY = 0;
                    this.velX = 0;
                    break;
                }
                this.velY = 0;
                this.velX = 0;
                this.timer--;
                if (this.timer <= 0) {
                    // hitZone comes from getHitZoneF; 1 chooses attack 12 about three times in
                    // ten and attack 11 otherwise, 2 chooses attack 14, and zero or below walks
                    // toward the player.
                    if (this.hitZone == 1) {
                        if (Game.randomRange(0, 100) < 30) {
                            this.setAnimation(12);
                        } else {
                            this.setAnimation(11);
                        }
                        return;
                    }
                    if (this.hitZone == 2) {
                        this.setAnimation(14);
                        return;
                    }

                    if (this.hitZone <= 0) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    } else {
                        // A positive count other than 1 or 2 uses the faster move 1, at 1000 to
                        // 1500 or more in steps of 100.
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.randomRange(10, 15) * 100 : Game.randomRange(10, 15) * 100;
                        if (this.aiMode == 0) {
                            if (Game.activeHead.posY >= this.posY) {
                                this.velY = 512;
                            } else {
                                this.velY = -512;
                            }
                        } else if (Game.activeHead.isToLeftOf(this)) {
                            if (Math.abs(Game.activeHead.posY - this.posY) < 10) {
                                if (Game.activeHead.posY >= this.posY) {
                                    this.velY = -512;
                                } else {
                                    this.velY = 512;
                                }
                            } else {
                                this.velY = 0;
                            }
                        } else if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    }

                    // Whatever move is chosen, the next decision comes after 15 frames.
                    this.timer = 15;
                }
                break;
        }
        // takePlayerHit runs when mayAttack is still set or the actor is on ice; if it returns true
        // the player's health is set to 3.
        if ((mayAttack != 0 || this.isOnIce()) && this.takePlayerHit(11)) {
            Game.activeHead.health = 3;
        }
    }

    /**
     * Boss behaviour. The teleport and ambush moves keep positions in the shared static fields, so
     * only one boss at a time can use them reliably.
     */
    private void thinkBoss() {
        // active3 is set on every call, so any actor that has run this method at least once keeps
        // it true.
        active3 = true;
        // dx and dy are computed but not read in this method.
        int dx = Math.abs(Game.activeHead.posX - this.posX);
        int dy = Math.abs(Game.activeHead.posY - this.posY);
        int mayAttack = 1;
        this.hitZone = getHitZoneA();
        // The boss keeps its facing during the teleport and defeat states listed here.
        if (this.state != 9 && this.state != 6 && this.state != 19 && this.state != 20 && this.state != 21) {
            this.facingLeft = (Game.activeHead.posX < this.posX);
        }
        switch (this.state) {
            case 24:

                this.velX = 0;
                // Vertical speed 80 * 64 = 5120 drives the fall onto the player's column.
                this.velY = 80 * 64;
                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.activeHead.bounds, this.hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                // Shake strength is applied only during animation frames 15 to 17; on the other
                // frames viewY is set back to 5.
                if (animFrame >= 15 && animFrame <= 17) {
                    Game.shakeCamera(true, 5);
                } else {
                    Game.viewY = 5;
                }
                ghostFlag = true;
                lastFacing = this.facingLeft;
                if (this.isAnimationFinished()) {
                    this.velX = 0;
                    this.velY = 0;
                    // After the drop ends, the boss returns to the spot saved in bossTimer and
                    // bossPhase and goes back to idle for 20 frames.
                    this.posX = bossTimer;
                    this.posY = bossPhase;
                    this.setAnimation(1);
                    this.timer = 20;
                }
                break;
            case 23:
                this.velX = 0;
                this.velY = 0;
                if (this.isAnimationFinished()) {
                    // Positions are saved only once for each request. bossHits and bossLevel take
                    // the player's position, and bossTimer and bossPhase take the boss's own
                    // position for the return.
                    if (backupRequested) {
                        bossHits = Game.activeHead.posX;
                        bossLevel = Game.activeHead.posY;
                        bossTimer = this.posX;
                        bossPhase = this.posY;
                        backupRequested = false;
                    }
                    // The boss moves to the player's saved x at height 0 and then drops with
                    // animation 24.
                    this.posX = bossHits;
                    this.posY = 0;
                    this.setAnimation(24);
                }
                break;
            case 27:
                this.velX = 0;
                this.velY = 80 * 64;
                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.activeHead.bounds, this.hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                // During frames 12 to 17 the boss stops moving while the shake is applied.
                if (animFrame >= 12 && animFrame <= 17) {
                    Game.shakeCamera(true, 5);
                    this.velY = 0;
                    this.velX = 0;
                } else {
                    Game.viewY = 5;
                }
                ambushing = true;
                lastFacing = this.facingLeft;
                if (this.isAnimationFinished()) {
                    this.velX = 0;
                    this.velY = 0;
                    this.posX = bossTimer;
                    this.posY = bossPhase;
                    this.setAnimation(1);
                    this.timer = 20;
                }
                break;
            case 26:
                this.velX = 0;
                // Rising at -5120 before ambush animation 27 takes over.
                this.velY = -80 * 64;
                if (this.isAnimationFinished()) {
                    this.setAnimation(27);
                }

                break;
            case 25:
                this.velX = 0;
                this.velY = 0;
                if (this.isAnimationFinished()) {
                    if (backupRequested) {
                        bossHits = Game.activeHead.posX;
                        bossLevel = Game.activeHead.posY;
                        bossTimer = this.posX;
                        bossPhase = this.posY;
                        backupRequested = false;
                    }
                    this.setAnimation(26);
                }
                break;
            case 20:
                this.velX = 0;
                this.velY = 0;
                if (this.isAnimationFinished()) {
                    this.setAnimation(21);
                }
                break;
            case 19:
                this.velX = 0;
                this.velY = 0;
                if (this.isAnimationFinished()) {
                    this.setAnimation(20);
                }
                break;
            case 21:
                if (this.isAnimationFinished()) {
                    this.velX = 0;
                    this.velY = 0;
                    // Clears bit 0x10 and sets bit 0x40, the same as the defeat sequence of the
                    // other kinds, but with no removal countdown here.
                    this.flags &= -17;
                    this.flags |= 0x40;
                    this.timer = 30;
                    idleTimer = 0;
                }
                break;
            case 14:
                this.velX = 0;
                this.velY = 0;

                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.activeHead.bounds, this.hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (this.isAnimationFinished()) {
                    // Chain end: enraged sends 12 to 13 to 14, and 14 clears the flag before
                    // returning to idle.
                    enraged = false;
                    this.setAnimation(1);
                    this.timer = 20;
                }
                break;
            case 13:
                this.velX = 0;
                this.velY = 0;

                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.activeHead.bounds, this.hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (this.isAnimationFinished()) {
                    // While enraged, each attack chains on to the next instead of returning to
                    // idle.
                    if (enraged) {
                        this.setAnimation(14);
                    } else {
                        this.setAnimation(1);
                        this.timer = 20;
                    }
                }
                break;
            case 12:
                this.velX = 0;
                this.velY = 0;
                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.activeHead.bounds, this.hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (this.isAnimationFinished()) {
                    if (enraged) {
                        this.setAnimation(13);
                    } else {
                        this.setAnimation(1);
                        this.timer = 20;
                    }
                }
                break;
            case 9:
                mayAttack = 0;
                this.velX = 0;
                this.velY = 0;
                if (this.isAnimationFinished()) {
                    this.velY = 0;
                    this.velX = 0;
                    this.flags &= -17;
                    this.flags |= 0x40;
                    this.timer = 30;
                    idleTimer = 0;
                }
                break;
            case 6:
                this.velY = 0;
                this.velX = 0;
                mayAttack = 1;
                this.velX = this.facingLeft ? 0 : 0;
                if (resetPending) {
                    this.animFrame = 0;
                    resetPending = false;
                }
                if (this.isAnimationFinished()) {
                    this.setAnimation(1);
                    this.timer = 20;
                }
                break;
            case 2:
                this.updatePhysics(false, true);
                this.timer--;
                if (this.timer <= 0) {
                    this.setAnimation(1);
                    this.timer = Game.randomRange(2, 30);
                    return;
                }
                break;
            case 1:
                if (attackCount >= 3) {
                    this.velY = 0;
                    this.velX = 0;
                    break;
                }
                this.velY = 0;
                this.velX = 0;
                this.timer--;
                if (this.timer <= 0) {
                    // The teleport attack 23 may be chosen below half health and the ambush 25
                    // below 20 percent, each with one chance in ten. For example, with maxHealth
                    // 100 that means below 50 and below 20.
                    if (this.health < this.maxHealth / 2 && Game.randomRange(0, 10) < 1) {
                        backupRequested = true;
                        this.setAnimation(23);
                        return;
                    }
                    // The integer maths multiplies before dividing so that small maxHealth values
                    // do not shrink to 0; 15 * 20 / 100 is 3.
                    if (this.health < this.maxHealth * 20 / 100 && Game.randomRange(0, 10) < 1) {
                        backupRequested = true;
                        this.setAnimation(25);
                        return;
                    }
                    if (this.hitZone == 1) {
                        // Each branch draws a new random number, so the real odds are 3 in 10 for
                        // 12, about 4.2 in 10 for 13, about 2.5 in 10 for 14, and the rest for the
                        // enraged chain.
                        if (Game.randomRange(0, 10) < 3) {
                            this.setAnimation(12);
                            return;
                        } else if (Game.randomRange(0, 10) < 6) {
                            this.setAnimation(13);
                            return;
                        } else if (Game.randomRange(0, 10) < 9) {
                            this.setAnimation(14);
                            return;
                        } else if (Game.randomRange(0, 10) < 10) {
                            enraged = true;
                            this.setAnimation(12);
                            return;
                        }
                    }

                    if (this.hitZone <= 0) {
                        this.setAnimation(2);
                        // Boss walking speed is 560 to 1120 or more in steps of 80, slower than
                        // the other kinds, with vertical speed 256 unless aiMode uses the 512
                        // branches below.
                        int randSpeed = Game.randomRange(7, 15) * 80;
                        this.velX = this.facingLeft ? -randSpeed : randSpeed;
                        if (Game.activeHead.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(2);
                        int randSpeed = Game.randomRange(7, 15) * 80;
                        this.velX = this.facingLeft ? -randSpeed : randSpeed;
                        if (this.aiMode == 0) {
                            if (Game.activeHead.posY >= this.posY) {
                                this.velY = 256;
                            } else {
                                this.velY = -256;
                            }
                        } else if (Game.activeHead.isToLeftOf(this)) {
                            if (Math.abs(Game.activeHead.posY - this.posY) < 10) {
                                if (Game.activeHead.posY >= this.posY) {
                                    this.velY = -512;
                                } else {
                                    this.velY = 512;
                                }
                            } else {
                                this.velY = 0;
                            }
                        } else if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    }

                    this.timer = 15;
                }
                break;
        }
        if ((mayAttack != 0 || this.isOnIce()) && this.takePlayerHit(13)) {
            Game.activeHead.health = 3;
        }
    }

    /**
     * Chaser behaviour. Attack 13 removes the actor once its animation ends, so it acts as a
     * one-shot attack.
     */
    private void thinkChaser() {
        int mayAttack = 1;
        hitZone = getHitZoneI();
        // State 7 is also on the list here, so the chaser keeps its facing during the recovery
        // animation.
        if (state != 8 && state != 3 && state != 9 && state != 5 && state != 4 && state != 7) {
            facingLeft = (Game.activeHead.posX < posX);
        }
        switch (state) {
            case 13:
                this.velY = 0;
                this.velX = 0;
                if (hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (this.isAnimationFinished()) {
                    Game.removeActor(this);
                }
                break;
            case 12:
                this.velY = 0;
                this.velX = 0;
                if (hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (this.isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.timer = 20;
                }
                break;
            case 11:
                this.velY = 0;
                this.velX = 0;
                if (hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (this.isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.timer = 20;
                }
                break;
            case 10:
                mayAttack = 0;
                if (this.isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.timer = 20;
                }
                break;
            case 9:
                mayAttack = 0;
                this.timer--;
                if (this.timer <= 0) {
                    Game.removeActor(this);
                }
                if (this.timer % 5 > 3) {
                    this.flags |= 0x80;
                } else {
                    this.flags &= -129;
                }
                break;
            case 8:
                this.velY = 0;
                this.velX = 0;
                if (this.isAnimationFinished()) {
                    this.velY = 0;
                    this.velX = 0;
                    this.flags &= -17;
                    this.flags |= 0x40;
                    this.setAnimation(9);
                    this.timer = 30;
                    this.onEvent(43, 0, 0, this);
                }
                return;
            case 7:
                mayAttack = 0;
                if (this.isAnimationFinished()) {
                    this.setAnimation(10);
                }
                break;
            case 1:
                this.updatePhysics(false, true);
                this.timer--;
                if (Math.abs(Game.activeHead.posY - this.posY) <= 10) {
                    this.velY >>= 1;
                }
                if (this.timer <= 0) {
                    this.setAnimation(0);
                    this.timer = Game.randomRange(2, 12);
                    return;
                }
                break;
            case 2:
                this.updatePhysics(false, true);
                this.timer--;
                if (this.timer <= 0) {
                    this.setAnimation(0);
                    this.timer = Game.randomRange(2, 12);
                    return;
                }
                break;
            case 5:
                mayAttack = 1;
                if (this.isAnimationFinished()) {
                    this.setAnimation(7);
                    mayAttack = 0;
                }
                break;
            case 4:
                this.velY = 0;
                this.velX = 0;
                mayAttack = 1;
                if (this.isAnimationFinished()) {
                    this.setAnimation(7);
                    mayAttack = 0;
                }
                break;
            case 3:
                this.velY = 0;
                mayAttack = 1;
                this.velX = this.facingLeft ? 0 : 0;
                if (resetPending) {
                    this.animFrame = 0;
                    resetPending = false;
                }
                if (this.isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.timer = 20;
                }
                break;
            case 0:
                if (attackCount >= 3) {
                    this.velY = 0;
                    this.velX = 0;
                    break;
                }
                this.velY = 0;
                this.velX = 0;
                this.timer--;
                if (this.timer <= 0) {
                    // hitZone 2, from getHitZoneI, chooses attack 11 about seven times in ten
                    // and attack 12 otherwise; 1 always chooses 12.
                    if (this.hitZone == 2) {
                        if (Game.randomRange(0, 100) < 70) {
                            this.setAnimation(11);
                        } else {
                            this.setAnimation(12);
                        }
                        return;
                    }
                    if (this.hitZone == 1) {
                        this.setAnimation(12);
                        return;
                    }
                    if (this.hitZone <= 0) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    } else {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.randomRange(10, 15) * 100 : Game.randomRange(10, 15) * 100;
                        if (this.aiMode == 0) {
                            if (Game.activeHead.posY >= this.posY) {
                                this.velY = 512;
                            } else {
                                this.velY = -512;
                            }
                        } else if (Game.activeHead.isToLeftOf(this)) {
                            if (Math.abs(Game.activeHead.posY - this.posY) < 10) {
                                if (Game.activeHead.posY >= this.posY) {
                                    this.velY = -512;
                                } else {
                                    this.velY = 512;
                                }
                            } else {
                                this.velY = 0;
                            }
                        } else if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    }

                    this.timer = 15;
                }
                break;
        }
        if ((mayAttack != 0 || this.isOnIce()) && this.takePlayerHit(4)) {
            Game.activeHead.health = 3;
        }
    }

    /**
     * Shooter behaviour. hitZone comes from getHitZoneD and can reach 3 for the ambush attack
     * 13.
     */
    private void thinkShooter() {
        int mayAttack = 1;
        this.hitZone = getHitZoneD();
        if (this.state != 8 && this.state != 3 && this.state != 9 && this.state != 5 && this.state != 4) {
            this.facingLeft = (Game.activeHead.posX < this.posX);
        }
        switch (this.state) {
            case 13:
                this.velY = 0;
                this.velX = 0;
                // Attack 13 sets the same static ambushing and lastFacing fields that the boss
                // uses.
                ambushing = true;
                lastFacing = this.facingLeft;

                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.activeHead.bounds, this.hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (this.isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.timer = 20;
                }
                break;
            case 12:
                this.velY = 0;
                this.velX = 0;
                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.activeHead.bounds, this.hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (this.isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.timer = 20;
                }
                break;
            case 11:
                this.velY = 0;
                this.velX = 0;
                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.activeHead.bounds, this.hitBox) && frameTick == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (this.isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.timer = 20;
                }
                break;
            case 10:
                mayAttack = 0;
                if (this.isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.timer = 20;
                }
                break;
            case 9:
                mayAttack = 0;
                this.timer--;
                if (this.timer <= 0) {
                    Game.removeActor(this);
                }
                if (this.timer % 5 > 3) {
                    this.flags |= 0x80;
                } else {
                    this.flags &= -129;
                }
                break;
            case 8:
                this.velY = 0;
                this.velX = 0;
                if (this.isAnimationFinished()) {
                    this.velY = 0;
                    this.velX = 0;
                    this.flags &= -17;
                    this.flags |= 0x40;
                    this.setAnimation(9);
                    this.timer = 30;
                    this.onEvent(43, 0, 0, this);
                }
                return;
            case 7:
                mayAttack = 0;
                if (this.isAnimationFinished()) {
                    this.setAnimation(10);
                }
                break;
            case 1:
                this.updatePhysics(false, true);
                this.timer--;
                if (Math.abs(Game.activeHead.posY - this.posY) <= 10) {
                    this.velY >>= 1;
                }
                if (this.timer <= 0) {
                    this.setAnimation(0);
                    this.timer = Game.randomRange(2, 12);
                    return;
                }
                break;
            case 2:
                this.updatePhysics(false, true);
                this.timer--;
                if (this.timer <= 0) {
                    this.setAnimation(0);
                    this.timer = Game.randomRange(2, 12);
                    return;
                }
                break;
            case 5:
                mayAttack = 1;
                if (this.isAnimationFinished()) {
                    this.setAnimation(7);
                    mayAttack = 0;
                }
                break;
            case 4:
                this.velY = 0;
                this.velX = 0;
                mayAttack = 1;
                if (this.isAnimationFinished()) {
                    this.setAnimation(7);
                    mayAttack = 0;
                }
                break;
            case 3:
                this.velY = 0;
                mayAttack = 1;
                this.velX = this.facingLeft ? 0 : 0;
                if (resetPending) {
                    this.animFrame = 0;
                    resetPending = false;
                }
                if (this.isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.timer = 20;
                }
                break;
            case 0:
                if (attackCount >= 3) {
                    this.velY = 0;
                    this.velX = 0;
                    break;
                }
                this.velY = 0;
                this.velX = 0;
                this.timer--;
                if (this.timer <= 0) {
                    if (this.hitZone == 1) {
                        if (Game.randomRange(0, 100) < 20) {
                            this.setAnimation(11);
                        } else {
                            this.setAnimation(12);
                        }
                        return;
                    }
                    if (this.hitZone == 2) {
                        this.setAnimation(12);
                        return;
                    }
                    // At range 3, the shooter starts attack 13 only one time in five; otherwise it
                    // returns with its timer unchanged, so it tries again on each following frame.
                    if (this.hitZone == 3) {
                        if (Game.randomRange(0, 100) < 20) {
                            this.setAnimation(13);
                        }
                        return;
                    }
                    if (this.hitZone <= 0) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    } else {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.randomRange(10, 15) * 100 : Game.randomRange(10, 15) * 100;
                        if (this.aiMode == 0) {
                            if (Game.activeHead.posY >= this.posY) {
                                this.velY = 512;
                            } else {
                                this.velY = -512;
                            }
                        } else if (Game.activeHead.isToLeftOf(this)) {
                            if (Math.abs(Game.activeHead.posY - this.posY) < 10) {
                                if (Game.activeHead.posY >= this.posY) {
                                    this.velY = -512;
                                } else {
                                    this.velY = 512;
                                }
                            } else {
                                this.velY = 0;
                            }
                        } else if (Game.activeHead.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    }

                    this.timer = 15;
                }
                break;
        }
        if ((mayAttack != 0 || this.isOnIce()) && this.takePlayerHit(9)) {
            Game.activeHead.health = 3;
        }
    }

    /**
     * monster AI
     */
    private void updateMonsterAi() {
        boolean okToAttack = true;
        // Recomputed every tick before the state switch, so the idle branches below always read
        // this tick's zone.
        hitZone = getHitZoneE();

        // Handle direction changes, except in states where direction is locked
        switch (state) {
            case 8:
            case 3:
            case 9:
            case 5:
            case 4:
                // Direction locked
                break;
            default:
                facingLeft = Game.activeHead.posX < posX;
                break;
        }



        switch(state) {
            case 0:
                // Idle
                if (attackCount >= 3) {
                    velY = 0; velX = 0;
                }else {
                    velY = 0; velX = 0;
                    // Re-decides only when the countdown reaches zero; timer is reset to 15 at the
                    // end of this block unless an attack branch returns first.
                    if (--timer <= 0) {
                        //attack player
                        if (hitZone == 1) {
                            if (Game.randomRange(0, 100) < 20)
                                setAnimation(11);
                            else
                                setAnimation(12);
                            // Returning skips the timer reset, so timer stays at or below zero and
                            // the next idle tick decides again at once.
                            return;
                        } else if (hitZone == 2) {
                            setAnimation(12);
                            return;
                        } else if (hitZone == 3) {
                            if (Game.randomRange(0, 100) < 20)
                                setAnimation(13);
                            // With an 80% chance nothing is chosen and the early return keeps the
                            // timer expired, so this zone re-rolls every tick until the 20% hit.
                            return;
                        } else {
                            if (hitZone <= 0) {
                                setAnimation(2);
                                // Speeds are scaled by 100, so randomRange(8, 16) gives a horizontal
                                // speed such as 8 * 100 = 800 toward the player.
                                velX = facingLeft ?
                                        -Game.randomRange(8, 16) * 100 :
                                        Game.randomRange(8, 16) * 100;
                                // Vertical speed is a fixed 512 toward the player's row; velY is
                                // never zero here.
                                velY = Game.activeHead.posY >= posY ? 32 * 16 : -32 * 16;
                            } else {
                                setAnimation(1);
                                velX = facingLeft ?
                                        -Game.randomRange(10, 15) * 100 :
                                        Game.randomRange(10, 15) * 100;

                                if (aiMode == 0) {

                                    velY = Game.activeHead.posY >= posY ? 32 * 16 : -32 * 16;
                                } else {

                                    if (Game.activeHead.isToLeftOf(this)) {
                                        if (Math.abs(Game.activeHead.posY - posY) < 10) {
                                            velY = Game.activeHead.posY >= posY ? -32 * 16 : 32 * 16;
                                        } else {
                                            velY = 0;
                                        }
                                    } else {
                                        velY = Game.activeHead.posY >= posY ? 32 * 16 : -32 * 16;
                                    }
                                }
                            }
                        }



                        timer = 15;
                    }
                }
                break;
            case 1:
                updatePhysics(false, true);
                --timer;

                if (Math.abs(Game.activeHead.posY - posY) <= 10) {
                    // Halving vertical speed near the player's row eases the approach so it does
                    // not overshoot; repeated halving drops it toward zero over several ticks.
                    velY >>= 1;
                }

                if(timer <= 0) {
                    // About a 60% chance to keep walking, otherwise return to idle; the new timer
                    // is drawn from randomRange(2, 12).
                    if(Game.randomRange(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.randomRange(8, 16) * 100 :
                                Game.randomRange(8, 16) * 100;
                        velY = Game.activeHead.posY >= posY ? 32*16 : -32*16;
                    }else{
                        setAnimation(0);
                    }
                    timer = Game.randomRange(2, 12 );
                    return;
                }
                break;
            case 2:
                // Walking
                updatePhysics(false, true);
                --timer;
                if(timer <= 0) {
                    if(Game.randomRange(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.randomRange(8, 16) * 100 :
                                Game.randomRange(8, 16) * 100;
                        velY = Game.activeHead.posY >= posY ? 32*16 : -32*16;
                    }else{
                        setAnimation(0);
                    }
                    timer = Game.randomRange(2, 12 );
                    return;
                }
                break;


            case 3:

                velY = 0;
                // Both branches give 0, so the monster stands still whichever way it faces.
                velX = facingLeft? 0 : 0; // Locked direction
                // A pending reset restarts this animation from frame 0 once and then clears the
                // shared flag, so only the first actor to see it is reset.
                if (resetPending) {
                    animFrame = 0;
                    resetPending = false;
                }
                if(isAnimationFinished()) {
                    if(Game.randomRange(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.randomRange(8, 16) * 100 :
                                Game.randomRange(8, 16) * 100;
                        velY = Game.activeHead.posY >= posY ? 32*16 : -32*16;
                    }else{
                        setAnimation(0);
                    }
                    timer = 10;
                }
                break;

            case 4:

                velY = 0; velX = 0;
                if(isAnimationFinished()) {
                    setAnimation(7);
                    // Clearing okToAttack keeps takePlayerHit below from running on the tick this
                    // actor moves into state 7.
                    okToAttack = false;
                }
                break;
            case 5:

                if(isAnimationFinished()) {
                    setAnimation(7);
                    okToAttack = false;
                }
                break;
            case 7:
                okToAttack = false;
                if(isAnimationFinished()) {
                    setAnimation(10);
                }
                break;
            case 8:

                // Death
                velY = 0;velX = 0;
                if(isAnimationFinished()) {
                    velY = 0;velX = 0;

                    // Swaps flag bit 0x10 for 0x40 before entering state 9; timer 30 becomes the
                    // blink countdown there.
                    flags &= ~0x10;
                    flags |= 0x40;
                    setAnimation(9);
                    timer = 30;
                    // Posted once, on the tick the death animation ends, before the stage kill
                    // counting.
                    onEvent(43, 0, 0, this);
                        // On stage 19 each kill counts toward the clear; the fifth kill advances
                        // the stage, reloads it and resets the count to 0.
                        if (Game.stage == 19) {
                            Game.monsterKillCount++;
                            if (Game.monsterKillCount >= 5) {
                                Game.stageCleared = true;
                                Game.stage++;
                                Game.handleConfirm(true);
                                Game.monsterKillCount = 0;
                                System.out.println("DAGUAIJI " + Game.stage);
                            }
                        }

                }
                // Returns instead of breaking, so a dying monster never reaches the contact attack
                // check at the end.
                return;

            case 9:


                 // Dead, blinking until removed
                okToAttack = false;
                // Removal runs once timer reaches zero, but the rest of this tick still sets the
                // blink flag.
                if(--timer <= 0){
                    Game.removeActor(this);
                }
                // With timer % 5 the 0x80 bit is set only when the remainder is 4, one tick in
                // every five, e.g. timer 29, 24, 19.
                if ((timer % 5) > 3){
                    flags |= 0x80;
                }else{
                    flags &= ~0x80;
                }
                break;
            case 10:
                okToAttack = false;
                if(isAnimationFinished()) {
                    if(Game.randomRange(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.randomRange(8, 16) * 100 :
                                Game.randomRange(8, 16) * 100;
                        velY = Game.activeHead.posY >= posY ? 32*16 : -32*16;
                    }else{
                        setAnimation(0);
                    }
                    timer = 10;
                }
                break;
            case 11:

                // Attack
                velY = 0;velX = 0;
                // Records which way this attack was made in the shared statics.
                ghostFlag = true;
                lastFacing = facingLeft;
                // A hit box whose left and right edges are equal has no width and is skipped;
                // damage is applied only while frameTick is 0.
                if(hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox)) {
                    if(frameTick == 0) {
                        Game.activeHead.onEvent(4, attackPower, 0, this);
                    }
                }
                if(isAnimationFinished()) {
                    if(Game.randomRange(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.randomRange(8, 16) * 100 :
                                Game.randomRange(8, 16) * 100;
                        velY = Game.activeHead.posY >= posY ? 32*16 : -32*16;
                    }else{
                        setAnimation(0);
                    }
                    timer = 10;
                }
                break;
            case 12:

                // Attack
                velY = 0;velX = 0;
                if(hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox)) {
                    if(frameTick == 0) {
                        Game.activeHead.onEvent(4, attackPower, 0, this);
                    }
                }

                if(isAnimationFinished()) {
                    if(Game.randomRange(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.randomRange(8, 16) * 100 :
                                Game.randomRange(8, 16) * 100;
                        velY = Game.activeHead.posY >= posY ? 32*16 : -32*16;
                    }else{
                        setAnimation(0);
                    }
                    timer = 10;
                }
                break;
            case 13:


                // Attack
                velY = 0;velX = 0;
                ambushing = true;
                lastFacing = facingLeft;
                if(hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox)) {
                    if(frameTick == 0) {
                        Game.activeHead.onEvent(4, attackPower, 0, this);
                    }
                }
                if(isAnimationFinished()) {
                    if(Game.randomRange(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.randomRange(8, 16) * 100 :
                                Game.randomRange(8, 16) * 100;
                        velY = Game.activeHead.posY >= posY ? 32*16 : -32*16;
                    }else{
                        setAnimation(0);
                    }
                    timer = 10;
                }
                break;
        }

        // The contact attack runs when the state allows it, or regardless of state while isOnIce()
        // holds; on success the player's health is set to 3.
        if((okToAttack || isOnIce()) && takePlayerHit(10)) {
            Game.activeHead.health = 3;
        }
    }

    /**
     * wolf AI
     */
    private void updateWolfAi() {
        boolean okToAttack = true;
        hitZone = getProximityZone();

        // Facing is frozen in these states and also while the companion is falling.
        if(state != 5 && state != 3 && state != 4 && state != 6 && state != 11 && state != 12 &&
                (companion == null || !companion.falling)) {
            facingLeft = Game.activeHead.posX < posX;
        }

        // A falling companion overrides all state logic: the wolf is forced right at speed 2048 in
        // state 2 and returns before the switch.
        if (companion != null && companion.falling){
            facingLeft = false;
            velX = 2048;
            velY = 0;
            setAnimation(2);
            return;
        }

        switch(state) {
            case 0:

                // Idle
                if (attackCount >= 3) {
                    velY = 0; velX = 0;
                }else {
                    velY = 0; velX = 0;
                    --timer;
                    //attack player
                    if (hitZone == 3 && Game.randomRange(0, 100) > Updatable.ATTACK_CHANCE[Game.difficultyLevel]) {
                        setAnimation(8);
                        return;
                    }
                    if (timer <= 0) {
                        setAnimation(2);
                        // Fixed horizontal speed 32 * 48 = 1536, faster than the random 800 to
                        // 1600 used after attacks.
                        velX = facingLeft ? -32 * 48 : 32 * 48;
                        if (aiMode == 0) {

                            velY = Game.activeHead.posY >= posY ? 16 * 16 : -16 * 16;
                        } else {

                            if (Game.activeHead.isToLeftOf(this)) {
                                if (Math.abs(Game.activeHead.posY - posY) < 10) {
                                    velY = Game.activeHead.posY >= posY ? -16 * 16 : 16 * 16;
                                } else {
                                    velY = 0;
                                }
                            } else {
                                velY = Game.activeHead.posY >= posY ? 16 * 16 : -16 * 16;
                            }
                        }
                        timer = 20;
                    }
                }
                break;
            case 2:

                // Walking
                updatePhysics(false, true);
                --timer;
                // Zone 2 always ends walking with an attack; facing away only makes the state-10
                // carry attack possible.
                if (hitZone == 2) {
                    //attack player
                    if (isFacingAway(Game.activeHead, this)) {

                        if (Game.randomRange(0, 100) < Updatable.ATTACK_CHANCE[0]) {
                            setAnimation(8);
                        }else
                        {setAnimation(10);}
                    }else {
                        setAnimation(8);
                    }
                    return;
                }
                // isActive stops this lunge from starting again until state 9 has sent its event
                // and cleared the flag.
                if(!isActive && hitZone == 1 && Game.randomRange(0, 100) < Updatable.ATTACK_CHANCE[0])
                {
                    setAnimation(9);
                    isActive = true;
                    return;
                }
                if(timer <= 0) {
                    setAnimation(0);
                    timer = 18;
                    return;
                }
                break;
            case 3:

                velY = 0;
                okToAttack = false;
                // Tile row is the one above the bottom edge in 20-pixel tiles; the knockback speed
                // is applied only when the tiles under both left and right edges are below 12.
                if(Game.getTileAt(bounds[0] / 20, bounds[3] / 20 - 1) < 12 &&
                        Game.getTileAt(bounds[2] / 20, bounds[3] / 20 - 1) < 12) {
                    // Recoil runs opposite to facing, away from the player, at 80 * 16 = 1280.
                    velX = facingLeft ? 80 * 16 : -80*16;
                }
                if(isAnimationFinished()) {
                    if(Game.randomRange(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.randomRange(8, 16) * 100 :
                                Game.randomRange(8, 16) * 100;
                        velY = Game.activeHead.posY >= posY ? 32*16 : -32*16;
                    }else{
                        setAnimation(0);
                    }
                    timer = 18;
                }
                break;
            case 4:

                velY = 0;velX = 0;
                okToAttack = false;
                if(Game.getTileAt(bounds[0] / 20, bounds[3] / 20 - 1) < 12 &&
                        Game.getTileAt(bounds[2] / 20, bounds[3] / 20 - 1) < 12) {
                    velX = facingLeft ? 80 * 16 : -80*16;
                }
                if(isAnimationFinished()) {
                    setAnimation(7);
                }
                break;
            case 5:

                // Death
                velY = 0;
                velX = 0;
                if(isAnimationFinished()) {
                    velY = 0;
                    velX = 0;
                    flags &= ~0x10;
                    flags |= 0x40;
                    setAnimation(6);
                    timer = 30;
                        onEvent(43, 0, 0, this);
                        // On stage 4 the fifth wolf kill clears the stage, the same way as stage
                        // 19 for monsters.
                        if (Game.stage == 4) {
                            Game.wolfKillCount++;
                            if (Game.wolfKillCount >= 5) {
                                Game.stageCleared = true;
                                Game.stage++;
                                Game.handleConfirm(true);
                                Game.wolfKillCount = 0;
                                System.out.println("WOLF " + Game.stage);
                            }
                        }
                }
                return;

            case 6:

                okToAttack = false;                  // Dead, blinking until removed
                if(--timer <= 0){
                    Game.removeActor(this);
                }
                if ((timer % 5) > 3){
                    flags |= 0x80;
                }else{
                    flags &= ~0x80;
                }
                break;
            case 7:

                okToAttack = false;
                if(isAnimationFinished()) {
                    if(Game.randomRange(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.randomRange(8, 16) * 100 :
                                Game.randomRange(8, 16) * 100;
                        velY = Game.activeHead.posY >= posY ? 32*16 : -32*16;
                    }else{
                        setAnimation(0);
                    }
                    timer = 18;
                }
                break;
            case 8:

                // Attack
                velY = 0;velX = 0;
                if(hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox)) {
                    if(frameTick == 0) {
                        Game.activeHead.onEvent(4, attackPower, 0, this);
                    }
                }
                if(isAnimationFinished()) {
                    if(Game.randomRange(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.randomRange(8, 16) * 100 :
                                Game.randomRange(8, 16) * 100;
                        velY = Game.activeHead.posY >= posY ? 32*16 : -32*16;
                    }else{
                        setAnimation(0);
                    }
                    timer = 18;
                }
                break;
            case 9:

                velY = 0;velX = 0;
                if(hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox)) {
                    if(frameTick == 0) {
                        Game.activeHead.onEvent(4, attackPower, 0, this);
                        // A lunge that lands removes this wolf at once, but the rest of this tick
                        // still runs.
                        Game.removeActor(this);
                    }

                }
                if(isActive) {
                    // Sent on the first state-9 tick only, since isActive is cleared right after.
                    sendEvent(54, tileToFrameMap[8], 13, 100);
                    isActive = false;
                }

                if(isAnimationFinished()) {
                    if(Game.randomRange(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.randomRange(8, 16) * 100 :
                                Game.randomRange(8, 16) * 100;
                        velY = Game.activeHead.posY >= posY ? 32*16 : -32*16;
                    }else{
                        setAnimation(0);
                    }

                    timer = 18;
                }
                break;
            case 10:

                //  Carry attacks
                velY = 0;velX = 0;
                // Keeps the wolf level with the player, 10 above, while it tries to grab.
                posY = Game.activeHead.posY - 10;
                okToAttack = false;
                // A grab happens only on animation frame 2 in zone 3, and only if no other actor
                // already holds the player; the player's companion becomes this wolf.
                if(hitZone == 3 && animFrame == 2 && hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox)) {
                    if(frameTick == 0) {
                        if (Game.activeHead.companion == null) {
                            Game.activeHead.companion = this;
                            Game.activeHead.onEvent(42, attackPower, 0, this);
                            return;
                        }
                    }
                }else if(Game.activeHead.companion == null && hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox)) {
                    if(frameTick == 0) {
                        Game.activeHead.onEvent(4, attackPower, 0, this);
                    }
                }

                if(isAnimationFinished()) {

                    // If the grab stuck, move into the carry state and place the wolf relative to
                    // the player; alarmLevel is reset so updateAlarm starts from zero.
                    if(Game.activeHead.companion == this) {
                        setAnimation(11);
                        Game.activeHead.setAnimation(28);
                        posX = Game.activeHead.posX - 0;
                        posY = Game.activeHead.posY - -30;
                        alarmLevel = 0;
                }else{
                        timer = 18;
                        if(Game.randomRange(0, 10) < 6 ) {
                            setAnimation(2);
                            velX = facingLeft ?
                                    -Game.randomRange(8, 16) * 100 :
                                    Game.randomRange(8, 16) * 100;
                            velY = Game.activeHead.posY >= posY ? 32*16 : -32*16;
                        }else{
                            setAnimation(0);
                        }
                    }
                }
                break;
            case 11:

                // Carry attacks
                velY = 0;velX = 0;
                // Faces opposite the player while carrying.
                facingLeft = !Game.activeHead.facingLeft;
                okToAttack = false;
                // Once updateAlarm reports true, the player is released and the wolf moves on to
                // the throw in state 12.
                if(updateAlarm(0x10020)) {
                    posY = Game.activeHead.posY - 10;
                    setAnimation(12);
                    Game.activeHead.setAnimation(29);
                    Game.activeHead.companion = null;
                    alarmLevel = 0;

                }
                break;
            case 12:

                // Carry throw
                velY = 0;
                okToAttack = false;
                if(Game.getTileAt(bounds[0] / 20, bounds[3] / 20 - 1) < 12 &&
                        Game.getTileAt(bounds[2] / 20, bounds[3] / 20 - 1) < 12) {
                    // The throw slide is 128 * 20 = 2560, again opposite to facing.
                    velX = facingLeft ? 128 * 20 : -128*20;
                }
                if(isAnimationFinished()) {
                    if(Game.randomRange(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.randomRange(8, 16) * 100 :
                                Game.randomRange(8, 16) * 100;
                        velY = Game.activeHead.posY >= posY ? 32*16 : -32*16;
                    }else{
                        setAnimation(0);
                    }
                    timer = 18;
                }
                break;
        }

        if((okToAttack || isOnIce()) && takePlayerHit(5)) {
            Game.activeHead.health = 3;
        }
    }

    /**
     * AI of the enemy with combo and summon attacks
     */
    private void updateBirdAi() {
        boolean okToAttack = true;
        // Marks this actor each tick for code outside these methods that reads active3.
        active3 = true;
        int dx = Math.abs(Game.activeHead.posX - posX);
        int dy = Math.abs(Game.activeHead.posY - posY);
        hitZone = getHitZoneB();

        // States 9 and 19 to 21 are the death sequence and 6 is the hit reaction; facing stays
        // fixed in all of them.
        if(state != 9 && state != 6 && state != 19 && state != 20 &&
                state != 21) {
            facingLeft = Game.activeHead.posX < posX;
        }

        switch(state) {
            case 1:

                if (attackCount >= 3) {
                    velY = 0; velX = 0;
                } else
                {
                    velY = 0; velX = 0;
                    if (--timer <= 0) {
                        // Below half health there is a 10% chance per decision to call for backup
                        // before anything else is tried.
                        if (health < maxHealth/2 && Game.randomRange(0, 10) < 1) {
                            backupRequested = true;
                            setAnimation(15);
                            return;

                        } else
                            if (health < maxHealth*20/100 && Game.randomRange(0, 10) < 1) {
                                setAnimation(16);
                                return;

                            }
                        // Each check rolls random again, so the real odds are chained: 30% for
                        // attack 12, then 60% of the rest for 13, and so on.
                        if (hitZone == 1) {
                            if (Game.randomRange(0, 10) < 3) {
                                setAnimation(12);
                                return;
                            } else if (Game.randomRange(0, 10) < 6) {
                                setAnimation(13);
                                return;
                            } else if (Game.randomRange(0, 10) < 9) {
                                setAnimation(14);
                                return;
                            } else if (Game.randomRange(0, 10) < 10) {

                                // Enraged chains attacks 12, 13 and 14 into one combo; attack 14
                                // clears the flag again.
                                enraged = true;
                                setAnimation(12);
                                return;
                            }
                        }
                        if (hitZone <= 0) {
                            setAnimation(2);
                            velX = facingLeft ?
                                    -Game.randomRange(7, 15) * 150 :
                                    Game.randomRange(7, 15) * 150;
                            velY = Game.activeHead.posY >= posY ? 32 * 16 : -32 * 16;
                        } else {
                            setAnimation(2);
                            velX = facingLeft ?
                                    -Game.randomRange(7, 15) * 150 :
                                    Game.randomRange(7, 15) * 150;

                            if (aiMode == 0) {
                                velY = Game.activeHead.posY >= posY ? 32 * 16 : -32 * 16;
                            } else {
                                if (Game.activeHead.isToLeftOf(this)) {
                                    if (Math.abs(Game.activeHead.posY - posY) < 10) {
                                        velY = Game.activeHead.posY >= posY ? -32 * 16 : 32 * 16;
                                    } else {
                                        velY = 0;
                                    }
                                } else {
                                    velY = Game.activeHead.posY >= posY ? 32 * 16 : -32 * 16;
                                }
                            }
                        }
                        // Reached only when no attack was chosen; the next decision comes after 15
                        // ticks.
                        timer = 15;
                    }
                }
                break;
            case 2:

                updatePhysics(false, true);
                --timer;
                if(timer <= 0) {
                    setAnimation(1);
                    timer = Game.randomRange(2, 15 );
                    return;
                }
                break;

            case 6:

                velY = 0;velX = 0;
                velX = facingLeft? 0 : 0; // Locked direction
                if (resetPending) {
                    animFrame = 0;
                    resetPending = false;
                }
                if(isAnimationFinished()) {
                    setAnimation(1);
                    timer = 20;
                }
                break;

            case 9:


                 // Death
                okToAttack = false;
                velY = 0;
                velX = 0;
                if(isAnimationFinished()) {
                    velY = 0;velX = 0;

                    flags &= ~0x10;
                    flags |= 0x40;
                    // Unlike the other kinds, nothing here removes the actor or sends the death
                    // event; timer and idleTimer are only reset.
                    timer = 30;
                    idleTimer = 0;
                }
                break;

            case 12: {

                velY = 0;velX = 0;

                if (hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox)) {
                    if (frameTick == 0) {
                        Game.activeHead.onEvent(4, attackPower, 0, this);
                    }
                }

                if (isAnimationFinished()) {
                    if (enraged) {
                        setAnimation(13);
                    } else {
                        setAnimation(1);
                        timer = 20;
                    }
                }
                break;
            }

            case 13:

                velY = 0;velX = 0;

                if (hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox)) {
                    if (frameTick == 0) {
                        Game.activeHead.onEvent(4, attackPower, 0, this);
                    }
                }

                if (isAnimationFinished()) {
                    if (enraged) {
                        setAnimation(14);
                    } else {
                        setAnimation(1);
                        timer = 20;
                    }
                }
                break;

            case 14:

                velY = 0;velX = 0;

                if (hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox)) {
                    if (frameTick == 0) {
                        Game.activeHead.onEvent(4, attackPower, 0, this);
                    }
                }

                if (isAnimationFinished()) {
                    enraged = false;                    // Only one enhancement
                    setAnimation(1);
                    timer = 20;
                }
                break;

            case 15:

                velY = 0;velX = 0;
                if (backupRequested) {
                    // Stores the player's position in the shared statics once, when the summon
                    // starts, before the backup flag is cleared.
                    bossHits = Game.activeHead.posX;
                    bossLevel = Game.activeHead.posY;
                    backupRequested = false;
                }
                if(isAnimationFinished()) {
                    // The backup is summoned only when the animation ends, not when the call
                    // begins.
                    sendEvent(56, 51, 18, 100);
                    setAnimation(1);
                }
                break;

            case 16:

                velY = 0;velX = 0;
                if(hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox)) {
                    if(frameTick == 0) {
                        Game.activeHead.onEvent(4, attackPower, 0, this);
                    }
                }
                if(isAnimationFinished()) {
                    setAnimation(1);
                }
                break;

            case 18:

                velY = 0;velX = 0;
                if(hitBox[0] != hitBox[2] && intersects(Game.activeHead.bounds, hitBox)) {
                    if(frameTick == 0) {
                        Game.activeHead.onEvent(4, attackPower, 0, this);
                    }
                }
                if(isAnimationFinished()) {
                    setAnimation(1);
                }

                break;

            case 19:

                velY = 0;velX = 0;
                if(isAnimationFinished()) {
                    setAnimation(20);
                }
                break;

            case 20:

                velY = 0;velX = 0;
                if(isAnimationFinished()) {
                    setAnimation(21);
                }
                break;

            case 21:

                if(isAnimationFinished()) {
                    velY = 0;velX = 0;

                    flags &= ~0x10;
                    flags |= 0x40;
                    timer = 30;
                    idleTimer = 0;
                }
                break;

        }

        // The boss uses 6 as the takePlayerHit argument, where the monster uses 10 and the wolf 5.
        if((okToAttack || isOnIce()) && takePlayerHit(6)) {
            Game.activeHead.health = 3;
        }
    }


    /**
     * Drives the fast boss for one frame. Each idle decision either starts an attack animation and
     * returns at once, or starts a dash. Dash speeds here are 200 per step, against 150 in
     * updateBossSlow.
     */
    private void updateBossFast() {
        activeFrame = true;
        int attackCheck = 1;
        Math.abs(Game.activeHead.posX - posX);
        Math.abs(Game.activeHead.posY - posY);
        heading = getChaseZone();
        // Facing is frozen in states 9, 6, 19, 20 and 21, so those animations finish in the
        // direction they began.
        if (state != 9 && state != 6 && state != 19 && state != 20 && state != 21) {
            facingLeft = Game.activeHead.posX < posX;
        }
        switch (state) {
            case 1: // '\001'
                // With hitFlag at 3 or more the boss holds still and makes no decisions, and decisionTimer
                // does not count down.
                if (hitFlag >= 3) {
                    velY = 0;
                    velX = 0;
                    break;
                }
                velY = 0;
                velX = 0;
                decisionTimer--;
                // A decision is made only when the decisionTimer countdown reaches zero. A dash resets it to
                // 15 at the end of this block.
                if (decisionTimer <= 0) {
                    // Below half health there is a 1-in-10 roll for state 15. For maxHealth 200
                    // that means health under 100. wait makes state 15 capture the player's
                    // position on its first frame.
                    if (health < maxHealth / 2 && Game.randomRange(0, 10) < 1) {
                        wait = true;
                        setAnimation(15);
                        return;
                    }
                    // Below 20% there is a separate roll for state 16, and it is reached only if
                    // the state 15 roll failed. For maxHealth 200 the threshold is health under
                    // 40, computed as 200 * 20 / 100. Multiplying first keeps the integer division
                    // from rounding to zero.
                    if (health < maxHealth * 20 / 100 && Game.randomRange(0, 10) < 1) {
                        setAnimation(16);
                        return;
                    }
                    // In zone 1 each attack gets a fresh roll, so the later thresholds apply only
                    // to rolls that reach them. The last branch sets drop, which chains 12 into 13
                    // into 14.
                    if (heading == 1) {
                        if (Game.randomRange(0, 10) < 3) {
                            setAnimation(12);
                            return;
                        }
                        if (Game.randomRange(0, 10) < 6) {
                            setAnimation(13);
                            return;
                        }
                        if (Game.randomRange(0, 10) < 9) {
                            setAnimation(14);
                            return;
                        }
                        if (Game.randomRange(0, 10) < 10) {
                            drop = true;
                            setAnimation(12);
                            return;
                        }
                    }
                    if (heading <= 0) {
                        setAnimation(2);
                        // Dash speed is a random factor times 200, toward the player. A factor of
                        // 10 gives a velX of 2000, or -2000 when flipped.
                        velX = facingLeft ? -Game.randomRange(7, 15) * 200 : Game.randomRange(7, 15) * 200;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(7, 15) * 200 : Game.randomRange(7, 15) * 200;
                        // With hitboxOffset 0 the dash always closes in vertically on the player.
                        if (hitboxOffset == 0) {
                            if (Game.activeHead.posY >= posY) {
                                velY = 512;
                            } else {
                                velY = -512;
                            }
                        } else if (Game.activeHead.isToLeftOf(this)) {
                            // If the boss is on the side the player faces and within 10 vertically, the boss steps
                            // away vertically so it does not sit on the player's row. If they
                            // are farther apart, vertical motion stops.
                            if (Math.abs(Game.activeHead.posY - posY) < 10) {
                                if (Game.activeHead.posY >= posY) {
                                    velY = -512;
                                } else {
                                    velY = 512;
                                }
                            } else {
                                velY = 0;
                            }
                        } else if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    }
                    decisionTimer = 15;
                }
                break;
            case 2: // '\002'
                // State 2 is the dash: physics runs until decisionTimer expires, then the boss goes idle with
                // a random short wait.
                updatePhysics(false, true);
                decisionTimer--;
                if (decisionTimer <= 0) {
                    setAnimation(1);
                    decisionTimer = Game.randomRange(2, 15);
                    return;
                }
                break;
            case 6: // '\006'
                velY = 0;
                attackCheck = 1;
                // Both branches give 0, so a hit reaction never slides.
                velX = facingLeft ? 0 : 0;
                // The shared sound flag restarts this animation at frame 0 once and then clears
                // itself, so the restart happens a single time.
                if (sound) {
                    animFrame = 0;
                    sound = false;
                }
                if (isAnimationFinished()) {
                    setAnimation(1);
                    decisionTimer = 20;
                }
                break;
            case 9: // '\t'
                // attackCheck 0 lets the closing attack check be skipped unless the boss is on
                // ice.
                attackCheck = 0;
                velY = 0;
                velX = 0;
                if (isAnimationFinished()) {
                    velY = 0;
                    velX = 0;
                    // Once the animation ends, bit 0x10 is cleared and bit 0x40 is set, decisionTimer is set
                    // to 30, and lockY is reset to 0. State 21 applies the same end-of-sequence
                    // change.
                    flags &= ~0x10;
                    flags |= 0x40;
                    decisionTimer = 30;
                    lockY = 0;
                }
                break;
            case 12: // '\f'
                velY = 0;
                velX = 0;
                // A zero-width attack box (left edge equal to right edge) means this frame has no
                // active hit. hitTimer 0 keeps the boss from hitting while its own hit timer runs.
                if (attackBox[0] != attackBox[2] && intersects(Game.activeHead.bounds, attackBox) && hitTimer == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    // While drop is set, the combo continues to the next attack instead of
                    // returning to idle.
                    if (drop) {
                        setAnimation(13);
                        break;
                    }
                    setAnimation(1);
                    decisionTimer = 20;
                }
                break;
            case 13: // '\r'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.activeHead.bounds, attackBox) && hitTimer == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    if (drop) {
                        setAnimation(14);
                        break;
                    }
                    setAnimation(1);
                    decisionTimer = 20;
                }
                break;
            case 14: // '\016'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.activeHead.bounds, attackBox) && hitTimer == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    // drop is cleared only here, at the end of the chain, so a later state 12
                    // starts a single attack again.
                    drop = false;
                    setAnimation(1);
                    decisionTimer = 20;
                }
                break;
            case 15: // '\017'
                velY = 0;
                velX = 0;
                if (wait) {
                    // The target is latched on the first frame only. If the player moves
                    // afterwards, the effect still uses the earlier position.
                    dropX = Game.activeHead.posX;
                    dropY = Game.activeHead.posY;
                    wait = false;
                }
                if (isAnimationFinished()) {
                    spawnChild(56, 52, 18, 100);
                    setAnimation(1);
                }
                break;
            case 16: // '\020'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.activeHead.bounds, attackBox) && hitTimer == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    setAnimation(1);
                }
                break;
            case 18: // '\022'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.activeHead.bounds, attackBox) && hitTimer == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    setAnimation(1);
                }
                break;
            // States 19, 20 and 21 play in sequence. Only the last one applies the end-of-sequence
            // flags.
            case 19: // '\023'
                velY = 0;
                velX = 0;
                if (isAnimationFinished()) {
                    setAnimation(20);
                }
                break;
            case 20: // '\024'
                velY = 0;
                velX = 0;
                if (isAnimationFinished()) {
                    setAnimation(21);
                }
                break;
            case 21: // '\025'
                if (isAnimationFinished()) {
                    velY = 0;
                    velX = 0;
                    flags &= ~0x10;
                    flags |= 0x40;
                    decisionTimer = 30;
                    lockY = 0;
                }
                break;
            default:
                break;
        }
        // && binds tighter than ||. The method returns when attackCheck is 0 and the boss is not
        // on ice, or when takePlayerHit(19) fails. Player health is set to 3 only if neither holds.
        if (attackCheck == 0 && !isOnIce() || !takePlayerHit(19)) {
            return;
        }
        Game.activeHead.health = 3;
    }

    /**
     * Same decision logic as updateBossFast, but with slower dashes (factor times 150, so 10 gives
     * 1500), an extra moving state 3, a different effect in state 15, and takePlayerHit(16) at the
     * end.
     */
    private void updateBossSlow() {
        activeFrame = true;
        int attackCheck = 1;
        Math.abs(Game.activeHead.posX - posX);
        Math.abs(Game.activeHead.posY - posY);
        heading = getChaseZone();
        if (state != 9 && state != 6 && state != 19 && state != 20 && state != 21) {
            facingLeft = Game.activeHead.posX < posX;
        }
        switch (state) {
            case 1: // '\001'
                if (hitFlag >= 3) {
                    velY = 0;
                    velX = 0;
                    break;
                }
                velY = 0;
                velX = 0;
                decisionTimer--;
                if (decisionTimer <= 0) {
                    if (health < maxHealth / 2 && Game.randomRange(0, 10) < 1) {
                        wait = true;
                        setAnimation(15);
                        return;
                    }
                    if (health < maxHealth * 20 / 100 && Game.randomRange(0, 10) < 1) {
                        setAnimation(16);
                        return;
                    }
                    if (heading == 1) {
                        if (Game.randomRange(0, 10) < 3) {
                            setAnimation(12);
                            return;
                        }
                        if (Game.randomRange(0, 10) < 6) {
                            setAnimation(13);
                            return;
                        }
                        if (Game.randomRange(0, 10) < 9) {
                            setAnimation(14);
                            return;
                        }
                        if (Game.randomRange(0, 10) < 10) {
                            drop = true;
                            setAnimation(12);
                            return;
                        }
                    }
                    if (heading <= 0) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(7, 15) * 150 : Game.randomRange(7, 15) * 150;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(7, 15) * 150 : Game.randomRange(7, 15) * 150;
                        if (hitboxOffset == 0) {
                            if (Game.activeHead.posY >= posY) {
                                velY = 512;
                            } else {
                                velY = -512;
                            }
                        } else if (Game.activeHead.isToLeftOf(this)) {
                            if (Math.abs(Game.activeHead.posY - posY) < 10) {
                                if (Game.activeHead.posY >= posY) {
                                    velY = -512;
                                } else {
                                    velY = 512;
                                }
                            } else {
                                velY = 0;
                            }
                        } else if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    }
                    decisionTimer = 15;
                }
                break;
            case 2: // '\002'
                updatePhysics(false, true);
                decisionTimer--;
                if (decisionTimer <= 0) {
                    setAnimation(1);
                    decisionTimer = Game.randomRange(2, 15);
                    return;
                }
                break;
            case 3: // '\003'
                updatePhysics(false, true);
                decisionTimer--;
                if (decisionTimer <= 0) {
                    setAnimation(1);
                    decisionTimer = Game.randomRange(2, 15);
                    return;
                }
                break;
            case 6: // '\006'
                velY = 0;
                velX = 0;
                attackCheck = 1;
                velX = facingLeft ? 0 : 0;
                if (sound) {
                    animFrame = 0;
                    sound = false;
                }
                if (isAnimationFinished()) {
                    setAnimation(1);
                    decisionTimer = 20;
                }
                break;
            case 9: // '\t'
                attackCheck = 0;
                velY = 0;
                velX = 0;
                if (isAnimationFinished()) {
                    velY = 0;
                    velX = 0;
                    flags &= ~0x10;
                    flags |= 0x40;
                    decisionTimer = 30;
                    lockY = 0;
                }
                break;
            case 12: // '\f'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.activeHead.bounds, attackBox) && hitTimer == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    if (drop) {
                        setAnimation(13);
                        break;
                    }
                    setAnimation(1);
                    decisionTimer = 20;
                }
                break;
            case 13: // '\r'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.activeHead.bounds, attackBox) && hitTimer == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    if (drop) {
                        setAnimation(14);
                        break;
                    }
                    setAnimation(1);
                    decisionTimer = 20;
                }
                break;
            case 14: // '\016'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.activeHead.bounds, attackBox) && hitTimer == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    drop = false;
                    setAnimation(1);
                    decisionTimer = 20;
                }
                break;
            case 15: // '\017'
                velY = 0;
                velX = 0;
                if (wait) {
                    dropX = Game.activeHead.posX;
                    dropY = Game.activeHead.posY;
                    wait = false;
                }
                if (isAnimationFinished()) {
                    spawnChild(56, 53, 18, 100);
                    setAnimation(1);
                }
                break;
            case 16: // '\020'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.activeHead.bounds, attackBox) && hitTimer == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    setAnimation(1);
                }
                break;
            case 18: // '\022'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.activeHead.bounds, attackBox) && hitTimer == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    setAnimation(1);
                }
                break;
            case 19: // '\023'
                velY = 0;
                velX = 0;
                if (isAnimationFinished()) {
                    setAnimation(20);
                }
                break;
            case 20: // '\024'
                velY = 0;
                velX = 0;
                if (isAnimationFinished()) {
                    setAnimation(21);
                }
                break;
            case 21: // '\025'
                if (isAnimationFinished()) {
                    velY = 0;
                    velX = 0;
                    flags &= ~0x10;
                    flags |= 0x40;
                    decisionTimer = 30;
                    lockY = 0;
                }
                break;
            default:
                break;
        }
        // Same precedence as the fast boss: the && pair is evaluated first.
        if (attackCheck == 0 && !isOnIce() || !takePlayerHit(16)) {
            return;
        }
        Game.activeHead.health = 3;
    }

    /**
     * Runs a grabbing enemy for one frame. It dashes in, strikes or grabs the player, holds them,
     * then throws or releases.
     */
    private void updateGrabberAi() {
        int attackCheck = 1;
        Math.abs(Game.activeHead.posX - posX);
        Math.abs(Game.activeHead.posY - posY);
        heading = getHitZoneC();
        // Facing is frozen during attack, grab, hit and death states, and while the companion is
        // falling. A null companion does not block turning.
        if (state != 12 && state != 3 && state != 8 && state != 9 && state != 14 && state != 15 && state != 5 && state != 4 && (companion == null || !companion.falling)) {
            facingLeft = Game.activeHead.posX < posX;
        }
        switch (state) {
            case 0: // '\0'
                if (hitFlag >= 3) {
                    velY = 0;
                    velX = 0;
                    break;
                }
                velY = 0;
                velX = 0;
                decisionTimer--;
                if (decisionTimer <= 0) {
                    setAnimation(2);
                    // The idle dash has a fixed speed of 1536 and a vertical step of 256, which is
                    // half the bosses' 512.
                    velX = facingLeft ? -1536 : 1536;
                    if (hitboxOffset == 0) {
                        if (Game.activeHead.posY >= posY) {
                            velY = 256;
                        } else {
                            velY = -256;
                        }
                    } else if (Game.activeHead.isToLeftOf(this)) {
                        if (Math.abs(Game.activeHead.posY - posY) < 10) {
                            if (Game.activeHead.posY >= posY) {
                                velY = -256;
                            } else {
                                velY = 256;
                            }
                        } else {
                            velY = 0;
                        }
                    } else if (Game.activeHead.posY >= posY) {
                        velY = 256;
                    } else {
                        velY = -256;
                    }
                    decisionTimer = 20;
                }
                break;
            case 2: // '\002'
                updatePhysics(false, true);
                decisionTimer--;
                // In zone 1 the grabber attacks only when in range. Otherwise it keeps its current
                // state without counting down to idle. In zone 2 it picks state 12 60% of the time
                // and the grab move, state 13, otherwise.
                if (heading == 1) {
                    if (isFacingAway(Game.activeHead, this)) {
                        setAnimation(12);
                    }
                    return;
                }
                if (heading == 2) {
                    if (Game.randomRange(0, 100) < 60) {
                        setAnimation(12);
                        return;
                    }
                    setAnimation(13);
                    return;
                }
                if (decisionTimer <= 0) {
                    setAnimation(0);
                    decisionTimer = 18;
                    return;
                }
                break;
            case 3: // '\003'
                velY = 0;
                attackCheck = 0;
                // Knockback pushes away from the facing side only while both bottom corners stand
                // on tiles below 12. Tiles are 20 units, so a bounds bottom of 100 checks row 4.
                if (Game.getTileAt(bounds[0] / 20, bounds[3] / 20 - 1) < 12 && Game.getTileAt(bounds[2] / 20, bounds[3] / 20 - 1) < 12) {
                    velX = facingLeft ? 1280 : -1280;
                }
                if (isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    decisionTimer = 18;
                }
                break;
            case 4: // '\004'
                velY = 0;
                velX = 0;
                attackCheck = 1;
                if (isAnimationFinished()) {
                    setAnimation(7);
                    attackCheck = 0;
                }
                break;
            case 5: // '\005'
                attackCheck = 1;
                if (isAnimationFinished()) {
                    setAnimation(7);
                    attackCheck = 0;
                }
                break;
            case 7: // '\007'
                attackCheck = 0;
                if (isAnimationFinished()) {
                    setAnimation(10);
                }
                break;
            case 8: // '\b'
                velY = 0;
                velX = 0;
                velY = 0;
                velX = 0;
                if (isAnimationFinished()) {
                    velY = 0;
                    velX = 0;
                    flags &= ~0x10;
                    flags |= 0x40;
                    decisionTimer = 30;
                    // Death: bit 0x10 is cleared, bit 0x40 is set, event 43 fires, and the actor
                    // is removed. The return skips the closing attack check.
                    onEvent(43, 0, 0, this);
                    // In mission 53, every tenth kill advances the mission and resets the count.
                    if (Game.phase == 53) {
                        Game.hitCombo++;
                        if (Game.hitCombo >= 10) {
                            Game.missionChanged = true;
                            Game.phase++;
                            Game.saveOrLoad(true);
                            Game.hitCombo = 0;
                            System.out.println("CAOCAO " + Game.phase);
                        }
                    }
                    Game.removeActor(this);
                }
                return;
            case 10: // '\n'
                attackCheck = 0;
                if (isAnimationFinished()) {
                    setAnimation(0);
                    decisionTimer = 18;
                }
                break;
            case 12: // '\f'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.activeHead.bounds, attackBox) && hitTimer == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    decisionTimer = 18;
                }
                break;
            case 13: // '\r'
                velY = 0;
                velX = 0;
                // During the grab the grabber is pinned 10 above the player's posY.
                posY = Game.activeHead.posY - 10;
                attackCheck = 0;
                // A hit while the player is free turns into a grab
                if (attackBox[0] != attackBox[2] && intersects(Game.activeHead.bounds, attackBox) && hitTimer == 0 && Game.activeHead.companion == null) {
                    Game.activeHead.companion = this;
                    Game.activeHead.onEvent(42, attackPower, 0, this);
                    return;
                }
                // This plain hit applies only while no one is holding the player.
                if (Game.activeHead.companion == null && attackBox[0] != attackBox[2] && intersects(Game.activeHead.bounds, attackBox) && hitTimer == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    // If the grab took hold, the grabber moves to the hold pose, lines up on the
                    // player's x, and sits 30 below the player.
                    if (Game.activeHead.companion == this) {
                        setAnimation(14);
                        Game.activeHead.setAnimation(28);
                        posX = Game.activeHead.posX;
                        posY = Game.activeHead.posY + 30;
                        lockX = 0;
                        break;
                    }
                    decisionTimer = 18;
                    if (Game.randomRange(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                            break;
                        }
                        velY = -512;
                        break;
                    }
                    setAnimation(0);
                }
                break;
            case 14: // '\016'
                velY = 0;
                velX = 0;
                // While holding, the grabber faces opposite the player.
                facingLeft = !Game.activeHead.facingLeft;
                attackCheck = 0;
                // When updateAlarm fires, the hold ends: the player is released (companion cleared),
                // the grabber returns to 10 above the player, and the throw state 15 starts.
                if (updateAlarm(65568)) {
                    posY = Game.activeHead.posY - 10;
                    setAnimation(15);
                    Game.activeHead.setAnimation(29);
                    Game.activeHead.companion = null;
                    lockX = 0;
                }
                break;
            case 15: // '\017'
                velY = 0;
                attackCheck = 0;
                if (Game.getTileAt(bounds[0] / 20, bounds[3] / 20 - 1) < 12 && Game.getTileAt(bounds[2] / 20, bounds[3] / 20 - 1) < 12) {
                    // The throw recoil uses the same floor test as state 3, at double speed (2560
                    // against 1280).
                    velX = facingLeft ? 2560 : -2560;
                }
                if (isAnimationFinished()) {
                    if (Game.randomRange(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    decisionTimer = 18;
                }
                break;
            case 16: // '\020'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.activeHead.bounds, attackBox) && hitTimer == 0 && Game.activeHead.companion == null) {
                    Game.activeHead.companion = this;
                    Game.activeHead.onEvent(42, attackPower, 0, this);
                    return;
                }
                if (Game.activeHead.companion == null && attackBox[0] != attackBox[2] && intersects(Game.activeHead.bounds, attackBox) && hitTimer == 0) {
                    Game.activeHead.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    if (Game.activeHead.companion == this) {
                        setAnimation(17);
                        Game.activeHead.setAnimation(30);
                        lockX = 0;
                        break;
                    }
                    if (Game.randomRange(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomRange(8, 16) * 100 : Game.randomRange(8, 16) * 100;
                        if (Game.activeHead.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    decisionTimer = 18;
                }
                break;
            case 17: // '\021'
                velY = 0;
                velX = 0;
                // The final move applies a hit every frame with no box or timer test, until the
                // animation ends. Then finished is set and the actor is removed.
                Game.activeHead.onEvent(4, attackPower, 0, this);
                if (isAnimationFinished()) {
                    finished = true;
                    Game.removeActor(this);
                }
                break;
            default:
                break;
        }
        if (attackCheck == 0 && !isOnIce() || !takePlayerHit(7)) {
            return;
        }
        Game.activeHead.health = 3;
    }

    /**
     * A child is created only when none exists. The child is read right after createSprite, so
     * that call must fill child in.
     */
    public final void spawnChild(int childState, int x, int y) {
        if (child == null) {
            relocate(65, 8, childState, 302);
            child.posX = x;
            child.posY = y;
            child.facingLeft = false;
        }
    }

    /**
     * Touching the player in any state from 0 to 19, while the player is in a small-kind state,
     * advances to the next mission. The bound keeps Game.phase below the last index of tutorialSteps
     * after the increment.
     */
    private void checkMissionPickup() {
        switch (state) {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
            case 13: // '\r'
            case 14: // '\016'
            case 15: // '\017'
            case 16: // '\020'
            case 17: // '\021'
            case 18: // '\022'
            case 19: // '\023'
                if (isSmallKind(Game.activeHead.state) && intersects(bounds, Game.activeHead.bounds) && Game.phase < Updatable.tutorialSteps.length - 1) {
                    Game.activeHead.setAnimation(7);
                    Game.missionChanged = true;
                    Game.phase++;
                    Game.saveOrLoad(true);
                    System.out.println("TUBIAO .s_missionNum " + Game.phase);
                    Game.clearKeys();
                    // Player motion and input are cleared so no movement carries into the new
                    // mission.
                    Game.activeHead.velX = Game.activeHead.velY = Game.activeHead.accelX = Game.activeHead.accelY = 0;
                    // Taken once, like the item pickups; a new visit of the stage brings it back.
                    Game.removeActor(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks up an item keyed by this actor's state. States 0 to 18 and 23 to 27 index itemCounts
     * directly. States 19 to 22 map onto stockCounts slots 0 to 3.
     */
    private void checkItemPickup() {
        switch (this.state) {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
            case 13: // '\r'
            case 14: // '\016'
            case 15: // '\017'
            case 16: // '\020'
            case 17: // '\021'
            case 18: // '\022'
            case 23: // '\027'
            case 24: // '\030'
            case 25: // '\031'
            case 26: // '\032'
            case 27: // '\033'
                // Regular items also require the player to be within 10 vertically. Stock items do
                // not.
                if (isSmallKind(Game.activeHead.state) && intersects(bounds, Game.activeHead.bounds) && Math.abs(Game.activeHead.posY - posY) < 10) {
                    // Counts stop at 10. Item 6 is never counted: it is applied at once instead.
                    if (this.state != 6 && Game.itemCounts[this.state] < 10) {
                        Game.itemCounts[this.state]++;
                    }
                    // Every value of currentObj plays the same pickup animation, 7. Values outside
                    // 0 to 5 play none.
                    if (currentObj == 0) Game.activeHead.setAnimation(7);
                    else if (currentObj == 1) Game.activeHead.setAnimation(7);
                    else if (currentObj == 2) Game.activeHead.setAnimation(7);
                    else if (currentObj == 3) Game.activeHead.setAnimation(7);
                    else if (currentObj == 4) Game.activeHead.setAnimation(7);
                    else if (currentObj == 5) Game.activeHead.setAnimation(7);
                    if (this.state == 6) Game.applyBonus(6);
                    Game.clearKeys();
                    Game.activeHead.velX = Game.activeHead.velY = Game.activeHead.accelX = Game.activeHead.accelY = 0;
                    Game.removeActor(this);
                }
                break;
            case 19: // '\023'
            case 20: // '\024'
            case 21: // '\025'
            case 22: // '\026'
                if (isSmallKind(Game.activeHead.state) && intersects(bounds, Game.activeHead.bounds)) {
                    // Stock grows only while below its per-slot limit. For example, state 21 uses
                    // slot 2.
                    if (Game.stockCounts[this.state - 19] < Game.stockLimits[this.state - 19]) {
                        Game.stockCounts[this.state - 19]++;
                    }
                    if (currentObj == 0) Game.activeHead.setAnimation(7);
                    else if (currentObj == 1) Game.activeHead.setAnimation(7);
                    else if (currentObj == 2) Game.activeHead.setAnimation(7);
                    else if (currentObj == 3) Game.activeHead.setAnimation(7);
                    else if (currentObj == 4) Game.activeHead.setAnimation(7);
                    else if (currentObj == 5) Game.activeHead.setAnimation(7);
                    Game.clearKeys();
                    Game.activeHead.velX = Game.activeHead.velY = Game.activeHead.accelX = Game.activeHead.accelY = 0;
                    // The item is removed after the pickup, so it cannot be collected twice.
                    Game.removeActor(this);
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Reacts to the player touching this trigger, depending on its type.
    private void checkTrigger() {
        // Each case returns right after it changes game state or removes this actor, so nothing
        // later in the frame touches a removed trigger.
        switch (state) {
            case 0:
                if (intersects(Game.activeHead.bounds, bounds)) {
                    Game.activeHead.spawnChild(0, Game.activeHead.posX, Game.activeHead.posY - 80);
                    if (Game.isJustPressed(65568)) {
                        Game.playerLuck = 0;
                        Game.setState(37);
                        // Unlike case 1, this also starts a screen transition before the menu
                        // opens.
                        Game.startTrack(0, 7, -1, true);
                        return;
                    }
                }
                break;
            case 1:
                if (intersects(Game.activeHead.bounds, bounds)) {
                    Game.activeHead.spawnChild(0, Game.activeHead.posX, Game.activeHead.posY - 65);
                    if (Game.isJustPressed(65568)) {
                        Game.playerLuck = 0;
                        Game.setState(37);
                        return;
                    }
                }
                break;
            case 2:
                // World 7 skips the worldCleared check, because for it worldIndex - 2 would index
                // the wrong entry; every other world needs worldIndex of at least 2 or the lookup
                // goes out of bounds.
                if (Game.stage != 7) {
                    // An exit needs at least one collected item, the player not in state 15, and
                    // for ordinary worlds the world not yet cleared.
                    if (Game.activeHead.state != 15 && Game.collected > 0 && Game.worldCleared[Game.stage - 2] == 0 && intersects(Game.activeHead.bounds, bounds)) {
                        Game.levelExit = true;
                        Game.handleConfirm(true);
                        return;
                    }
                    break;
                }
                if (Game.activeHead.state != 15 && Game.collected > 0 && intersects(Game.activeHead.bounds, bounds)) {
                    Game.levelExit = true;
                    Game.handleConfirm(true);
                    return;
                }
                break;
            case 3:
                // actionDone is shared by all actors, so only the first dialog trigger touched
                // fires until the flag is cleared elsewhere.
                if (intersects(Game.activeHead.bounds, bounds) && !actionDone) {
                    Game.prepareDialog();
                    Game.showDialog(targetId);
                    Game.removeActor(this);
                    actionDone = true;
                    return;
                }
                break;
            case 5:
                if (intersects(Game.activeHead.bounds, bounds) && !actionDone) {
                    Game.setState(40);
                    Game.choiceCursor = 0;
                    if (Game.isCarrying()) {
                        Game.activeHead.setAnimation(2);
                    } else {
                        Game.activeHead.setAnimation(0);
                    }
                    Game.removeActor(this);
                    actionDone = true;
                    return;
                }
                break;
            case 6:
                // One spawn attempt per frame while the wave is open and no delay is pending.
                if (!waveComplete && spawnDelay == 0) {
                    // Picks a spawn-table row; it is assumed to lie in [0, length) so it can index
                    // waveSpawned directly.
                    int index = Game.randomRange(0, Updatable.waveSpawns[waveIndex].length);
                    if (waveSpawned == null) {
                        waveSpawned = new int[Updatable.waveSpawns[waveIndex].length];
                    }
                    // Column 5 caps how many times this row may spawn; -1 means no cap. If the row
                    // is capped out, this frame spawns nothing rather than retrying.
                    if (Updatable.waveSpawns[waveIndex][index][5] == -1 || waveSpawned[index] < Updatable.waveSpawns[waveIndex][index][5]) {
                        // Row columns: 0 enemy kind (also selects the animation), 1 passed to
                        // sendEvent, which adds the enemy to the level, 2 hit points, 3 power, 4 speed.
                        sendEvent(Updatable.waveSpawns[waveIndex][index][0], tileToFrameMap[Updatable.waveSpawns[waveIndex][index][0]], Updatable.waveSpawns[waveIndex][index][1], 100);
                        current.posY = posY;
                        // New enemies enter at a screen edge: 240 pixels right of the camera, or
                        // exactly at it when facingLeft is false.
                        current.posX = facingLeft ? Game.viewX + 240 : Game.viewX;
                        // worldX/worldY hold 8.8 fixed point; for example posX 100 becomes 25600.
                        current.worldX = current.posX << 8;
                        current.worldY = current.posY << 8;
                        // The flag bits are cleared and set in the same pattern as for actors
                        // released by updateDoor.
                        current.flags &= ~0x20;
                        current.flags &= ~0x80;
                        current.flags |= 0x10;
                        // hits and maxHits start equal.
                        current.hits = current.maxHits = Updatable.waveSpawns[waveIndex][index][2];
                        current.power = Updatable.waveSpawns[waveIndex][index][3];
                        current.speed = Updatable.waveSpawns[waveIndex][index][4];
                        waveSpawned[index]++;
                    }
                    int total = 0;
                    for (int i = 0; i < waveSpawned.length; i++) {
                        total += waveSpawned[i];
                    }
                    // Compares the number spawned, not the number killed; the wave ends through
                    // killCount in the check below.
                    if (total >= Updatable.waveTotals[waveIndex]) {
                        waveComplete = true;
                    }
                }
                // Checked even after the wave is complete, so the state change fires once enough
                // kills are counted.
                if (killCount >= killTarget) {
                    Game.setState(43);
                    return;
                }
                break;
            case 12:
                if (intersects(bounds, Game.activeHead.bounds)) {
                    Game.collectItem(param);
                    Game.removeActor(this);
                    return;
                }
                break;
            case 21:
                // Sets the font every frame this trigger is checked, even when the player is not
                // touching it.
                canvasGraphics.setFont(Font.getFont(0, 0, 8));
                // Triggers whose requiredStep is 8 also drive the tutorial arrow: shown while
                // touched, hidden and reset once the player leaves.
                if (intersects(Game.activeHead.bounds, bounds) && requiredStep == 8) {
                    Game.isEffectActive = true;
                } else if (!intersects(Game.activeHead.bounds, bounds) && requiredStep == 8) {
                    Game.isEffectActive = false;
                    Game.arrowShown = false;
                }
                if (intersects(Game.activeHead.bounds, bounds) && !actionDone) {
                    if (requiredStep != -1) {
                        Game.expectedStep = Updatable.tutorialSteps[Game.phase][1];
                        // The listed steps all wait for the same confirm-key action; step 16
                        // drives the arrow; every other step advances on a matching requiredStep.
                        switch (Game.phase) {
                            case 3:
                            case 6:
                            case 9:
                            case 12:
                            case 18:
                            case 21:
                            case 24:
                            case 27:
                            case 30:
                            case 35:
                            case 38:
                            case 41:
                            case 44:
                            case 47:
                            case 52:
                            case 55:
                            case 58:
                            case 61:
                            case 64:
                            case 69:
                                // Only a step whose entry is -2, on a trigger with requiredStep
                                // 30, opens state 64.
                                if (Updatable.tutorialSteps[Game.phase][1] == -2 && requiredStep == 30) {
                                    Game.activeHead.spawnChild(5, Game.activeHead.posX, Game.activeHead.posY - 80);
                                    if (Game.isJustPressed(65568)) {
                                        Game.setState(64);
                                        return;
                                    }
                                }
                                break;
                            case 16:
                                if (requiredStep == 8) {
                                    // arrowShown makes the arrow start only once per visit; when
                                    // that animation ends it switches to animation 4 at the same
                                    // spot.
                                    if (!Game.arrowShown) {
                                        Game.exitActor.setAnimation(0);
                                        Game.exitActor.posX = Game.doorX;
                                        Game.exitActor.posY = Game.doorY;
                                        Game.arrowShown = true;
                                    }
                                    if (Game.exitActor.isAnimationFinished()) {
                                        Game.exitActor.setAnimation(4);
                                        Game.exitActor.posX = Game.doorX;
                                        Game.exitActor.posY = Game.doorY;
                                    }
                                }
                                // The upper bound keeps Game.phase a valid index into
                                // tutorialSteps.
                                if (requiredStep == 8 && Game.stepGoalMet && Game.phase < Updatable.tutorialSteps.length - 1) {
                                    menuDepth = 1;
                                    Game.stepAdvanced = true;
                                    Game.phase++;
                                    Game.stepGoalMet = false;
                                    Game.refreshTutorial();
                                    Game.saveProgress(true);
                                }
                                break;
                            default:
                                if (requiredStep == Game.expectedStep && Game.stepGoalMet && Game.phase < Updatable.tutorialSteps.length - 1) {
                                    Game.phase++;
                                    Game.stepGoalMet = false;
                                    Game.refreshTutorial();
                                    Game.saveProgress(true);
                                }
                                break;
                        }
                    }
                    // -1 means the trigger works at any tutorial step.
                    if (requiredStep == -1 || requiredStep == Game.expectedStep) {
                        Game.activeHead.spawnChild(5, Game.activeHead.posX, Game.activeHead.posY - 80);
                    }
                    // Confirming takes two stages: this key press sets panelStep 1, and
                    // updateTransition moves it to 2 once the panel animation has played.
                    if (Game.isJustPressed(65568) && (requiredStep == -1 || requiredStep == Game.expectedStep)) {
                        Game.panelStep = 1;
                    }
                    // Unlike case 35, the trigger stays in the level; only actionDone stops it
                    // firing again.
                    if (Game.menuPanel != null && Game.panelStep == 2 && (requiredStep == -1 || requiredStep == Game.expectedStep)) {
                        Game.dialogRepeat = true;
                        if (Game.showText(2, 1, requirementId, requirementValue)) {
                            Game.setState(21);
                        }
                        Game.dialogSource = targetId;
                        actionDone = true;
                        Game.panelStep = 0;
                        return;
                    }
                }
                break;
            case 23:
                if (intersects(Game.activeHead.bounds, bounds)) {
                    Game.activeHead.spawnChild(5, Game.activeHead.posX, Game.activeHead.posY - 80);
                    if (Game.isJustPressed(65568)) {
                        Game.setState(43);
                        return;
                    }
                }
                break;
            case 25:
                if (intersects(Game.activeHead.bounds, bounds)) {
                    Actor target;
                    // Only a target of category 1 whose param is not 1 is unlocked; params 10 to
                    // 13 pick which camera lock edge to release.
                    if (targetId != -1 && (target = Game.findActiveById(targetId)) != null && target.category == 1 && target.param != 1) {
                        // Each lock is released only if this target set it, which is checked by
                        // matching its bound with the stored lock value.
                        if (target.param == 10 && target.bounds[0] == Game.viewMinX) {
                            Game.viewMinX = 0;
                        }
                        if (target.param == 11 && target.bounds[2] == Game.viewMaxX) {
                            Game.viewMaxX = 0;
                        }
                        if (target.param == 12 && target.bounds[1] == Game.viewMinY) {
                            Game.viewMinY = 0;
                        }
                        if (target.param == 13 && target.bounds[3] == Game.viewMaxY) {
                            Game.viewMaxY = 0;
                        }
                        if (Game.lockTarget != null) {
                            Game.lockTarget = null;
                        }
                        Game.removeActor(target);
                    }
                    // The trigger removes itself even when no target was found, so it works only
                    // once.
                    Game.removeActor(this);
                    return;
                }
                break;
            case 26:
                if (intersects(Game.activeHead.bounds, bounds)) {
                    // Any current speech bubble is disposed first so only one message shows.
                    if (Game.activeHead.child != null) {
                        Game.activeHead.child.releaseResources();
                        Game.activeHead.child = null;
                    }
                    canvasGraphics.setFont(Font.getFont(0, 0, 8));
                    // Message text ids start at 176, so param 0 reads text 176.
                    Game.pendingText = Game.getString(0, param + 176);
                    Game.hintId = param;
                    // Shown for 50 ticks; updateBubble closes the bubble once this reaches 0.
                    Game.bubbleTimer = 50;
                    Game.stepGoalMet = false;
                    Game.pressedUp = false;
                    Game.pressedLeft = false;
                    Game.pressedRight = false;
                    Game.pressedDown = false;
                    Game.pressedSwitch = false;
                    Game.textScreenType = 8;
                    Game.setState(21);
                    Game.removeActor(this);
                    return;
                }
                break;
            case 27:
                return;
            case 28:
                {
                    Actor target;
                    if (intersects(Game.activeHead.bounds, bounds) && (targetId != -1 && (target = Game.findActiveById(targetId)) != null)) {
                        boolean moved = false;
                        // Direction 0 moves at once; 1 to 4 move only if canTravel allows it and
                        // the player is moving straight right, left, up or down.
                        if (direction == 0) {
                            moved = true;
                        } else if (canTravel()) {
                            switch (direction) {
                                case 1:
                                    if (Game.activeHead.velX > 0 && Game.activeHead.velY == 0) {
                                        do {
                                            if (Game.isMapMode()) {
                                                // In map mode the step comes from mapLinks, a 3x3
                                                // offset table per node ([1][2] right, [1][0] left,
                                                // [0][1] up, [2][1] down); mapCell and mapNode move
                                                // in step.
                                                Game.selectedCell += Updatable.mapLinks[mapNode][1][2];
                                                mapNode += Updatable.mapLinks[mapNode][1][2];
                                            } else {
                                                Game.selectedCell++;
                                            }
                                        } while (Game.levelGrid[Game.selectedCell / 5][Game.selectedCell % 5] == 0);
                                        moved = true;
                                    }
                                    break;
                                case 2:
                                    if (Game.activeHead.velX < 0 && Game.activeHead.velY == 0) {
                                        do {
                                            if (Game.isMapMode()) {
                                                Game.selectedCell += Updatable.mapLinks[mapNode][1][0];
                                                mapNode += Updatable.mapLinks[mapNode][1][0];
                                            } else {
                                                Game.selectedCell--;
                                            }
                                        } while (Game.levelGrid[Game.selectedCell / 5][Game.selectedCell % 5] == 0);
                                        moved = true;
                                    }
                                    break;
                                case 3:
                                    if (Game.activeHead.velX == 0 && Game.activeHead.velY < 0) {
                                        do {
                                            if (Game.isMapMode()) {
                                                Game.selectedCell += Updatable.mapLinks[mapNode][0][1];
                                                mapNode += Updatable.mapLinks[mapNode][0][1];
                                            } else {
                                                Game.selectedCell -= 5;
                                            }
                                        } while (Game.levelGrid[Game.selectedCell / 5][Game.selectedCell % 5] == 0);
                                        moved = true;
                                    }
                                    break;
                                case 4:
                                    if (Game.activeHead.velX == 0 && Game.activeHead.velY > 0) {
                                        do {
                                            if (Game.isMapMode()) {
                                                Game.selectedCell += Updatable.mapLinks[mapNode][2][1];
                                                mapNode += Updatable.mapLinks[mapNode][2][1];
                                            } else {
                                                Game.selectedCell += 5;
                                            }
                                        } while (Game.levelGrid[Game.selectedCell / 5][Game.selectedCell % 5] == 0);
                                        moved = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The player is placed on the far side of the target box, offset by its
                        // size, so the player does not land back inside the trigger.
                        if (moved) {
                            if (Game.activeHead.velX < 0) {
                                Game.activeHead.posX = target.bounds[0] - (target.bounds[2] - target.bounds[0]);
                                // + binds tighter than >>, so this is the midpoint (top + bottom)
                                // / 2.
                                Game.activeHead.posY = target.bounds[3] + target.bounds[1] >> 1;
                            } else if (Game.activeHead.velX > 0) {
                                Game.activeHead.posX = target.bounds[2] + (target.bounds[2] - target.bounds[0]);
                                Game.activeHead.posY = target.bounds[3] + target.bounds[1] >> 1;
                            }
                            if (Game.activeHead.velY < 0) {
                                Game.activeHead.posX = target.bounds[0] + target.bounds[2] >> 1;
                                // Moving up places the player one sixteenth of the box height
                                // above its top; moving down places the player two heights below
                                // its bottom.
                                Game.activeHead.posY = target.bounds[1] - (target.bounds[3] - target.bounds[1] >> 4);
                            } else if (Game.activeHead.velY > 0) {
                                Game.activeHead.posX = target.bounds[0] + target.bounds[2] >> 1;
                                Game.activeHead.posY = target.bounds[3] + (target.bounds[3] - target.bounds[1] << 1);
                            }
                            // Starts a fade and stops all motion before the level reloads.
                            Game.fadeLevel = 320;
                            Game.fadeStep2 = 0;
                            Game.activeHead.velX = Game.activeHead.velY = Game.activeHead.accelX = Game.activeHead.accelY = 0;
                            Game.reloadStage(Game.stage);
                            // The only place that sets hurt.
                            hurt = true;
                        }
                    }
                    break;
                }
            case 29:
                if (intersects(Game.activeHead.bounds, bounds)) {
                    Game.activeHead.spawnChild(5, Game.activeHead.posX, Game.activeHead.posY - 80);
                    if (Game.isJustPressed(65568)) {
                        Game.setState(38);
                        Game.shopFromMenu = false;
                        return;
                    }
                }
                break;
            case 30:
                return;
            case 31:
                if (intersects(Game.activeHead.bounds, bounds)) {
                    Game.activeHead.spawnChild(5, Game.activeHead.posX, Game.activeHead.posY - 80);
                    if (Game.isJustPressed(65568)) {
                        Game.setState(48);
                        Game.shopFromMenu = false;
                        return;
                    }
                }
                break;
            case 32:
                if (intersects(Game.activeHead.bounds, bounds)) {
                    if (Game.showText(3, 1, 58, 68)) {
                        Game.setState(21);
                        return;
                    }
                    Game.setState(15);
                    return;
                }
                break;
            case 33:
                if (intersects(Game.activeHead.bounds, bounds)) {
                    if (Game.showText(3, 1, 110, 118)) {
                        Game.setState(21);
                        return;
                    }
                    Game.setState(15);
                    return;
                }
                break;
            case 34:
                // Only works while the current tutorial step's entry is -3.
                if (intersects(Game.activeHead.bounds, bounds) && Updatable.tutorialSteps[Game.phase][1] == -3) {
                    Game.activeHead.spawnChild(5, Game.activeHead.posX, Game.activeHead.posY - 80);
                    if (Game.isJustPressed(65568)) {
                        Game.setState(58);
                        Game.shopFromMenu = false;
                        return;
                    }
                }
                break;
            case 35:
                canvasGraphics.setFont(Font.getFont(0, 0, 8));
                if (intersects(Game.activeHead.bounds, bounds) && !actionDone && (requiredStep == -1 || requiredStep == Game.expectedStep)) {
                    Game.dialogRepeat = false;
                    if (Game.showText(2, 1, requirementId, requirementValue)) {
                        Game.setState(21);
                    }
                    Game.dialogSource = -1;
                    Game.removeActor(this);
                    actionDone = true;
                    return;
                }
                break;
            case 36:
                if (intersects(Game.activeHead.bounds, bounds) && targetId != -1) {
                    if (Game.stage == 3) {
                        Actor target = Game.findActiveById(targetId);
                        // In each world, the targets listed with their tutorial step are left
                        // alone, the last pair only raises bossProgress to at least that world's
                        // index, and any other target found is moved to y 500.
                        if ((targetId != 386 || Game.phase != 7) && (targetId != 387 || Game.phase != 10)) {
                            if (targetId == 388 && Game.phase == 13) {
                                if (Game.bossProgress <= 0) {
                                    Game.bossProgress = 0;
                                }
                            } else if (target != null) {
                                // Moving the target to y 500 takes it off the play area instead of
                                // removing it.
                                target.posY = 500;
                            }
                        }
                    }
                    if (Game.stage == 6) {
                        Actor target = Game.findActiveById(targetId);
                        if ((targetId != 4 || Game.phase != 22) && (targetId != 2 || Game.phase != 25) && (targetId != 598 || Game.phase != 28)) {
                            if (targetId == 1 && Game.phase == 31) {
                                if (Game.bossProgress <= 1) {
                                    Game.bossProgress = 1;
                                }
                            } else if (target != null) {
                                target.posY = 500;
                            }
                        }
                    }
                    if (Game.stage == 7) {
                        Actor target = Game.findActiveById(targetId);
                        if ((targetId != 425 || Game.phase != 39) && (targetId != 428 || Game.phase != 42) && (targetId != 426 || Game.phase != 45)) {
                            if (targetId == 427 && Game.phase == 48) {
                                if (Game.bossProgress <= 2) {
                                    Game.bossProgress = 2;
                                }
                            } else if (target != null) {
                                target.posY = 500;
                            }
                        }
                    }
                    if (Game.stage == 5) {
                        Actor target = Game.findActiveById(targetId);
                        // World 5 returns at its tutorial steps rather than breaking, so nothing
                        // else runs this frame.
                        if (targetId == 321 && Game.phase == 56) {
                            return;
                        }
                        if (targetId == 322 && Game.phase == 59) {
                            return;
                        }
                        if (targetId == 323 && Game.phase == 62) {
                            return;
                        }
                        if (targetId == 324 && Game.phase == 65) {
                            if (Game.bossProgress <= 3) {
                                Game.bossProgress = 3;
                                return;
                            }
                            break;
                        }
                        if (target != null) {
                            target.posY = 500;
                            return;
                        }
                    }
                }
                break;
            case 37:
                canvasGraphics.setFont(Font.getFont(0, 0, 8));
                // Only triggers with no tutorial step (-1) show the prompt here.
                if (requiredStep == -1 && intersects(Game.activeHead.bounds, bounds)) {
                    Game.activeHead.spawnChild(5, Game.activeHead.posX, Game.activeHead.posY - 80);
                }
                if (Game.isJustPressed(65568) && requiredStep == -1 && intersects(Game.activeHead.bounds, bounds)) {
                    Game.panelStep = 1;
                }
                // Does not test overlap, so a confirm started here finishes even if the player has
                // stepped away.
                if (Game.menuPanel != null && Game.panelStep == 2 && requiredStep == -1) {
                    Game.dialogRepeat = false;
                    if (Game.showText(2, 1, requirementId, requirementValue)) {
                        Game.setState(21);
                    }
                    Game.dialogSource = targetId;
                    actionDone = true;
                    Game.panelStep = 0;
                    return;
                }
                break;
            case 38:
                // Active only once the tutorial is past step 31.
                if (Game.phase > 31 && intersects(bounds, Game.activeHead.bounds)) {
                    Game.activeHead.spawnChild(5, Game.activeHead.posX, Game.activeHead.posY - 80);
                    if (Game.isJustPressed(65568)) {
                        Game.introActive = false;
                        Game.setState(66);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void drawTail(Graphics g) {
        // worldX/worldY are 8.8 fixed point; shifting right by 8 gives whole pixels, then the
        // camera is subtracted to get screen coordinates.
        int sx = 0 + (worldX >> 8) - Game.viewX;
        int sy = 0 + (worldY >> 8) - Game.viewY;
        int dir = type1ChargeDuration;
        // 3072 is 12 pixels in 8.8 fixed point; dx and dy are one 12-pixel step along angle dir >>
        // 8, with the trig results assumed to be scaled by 256.
        int dx = 3072 * Game.cos(dir >> 8) >> 8;
        int dy = 3072 * Game.sin(dir >> 8) >> 8;
        // Turns the angle into a segment frame index: adding 2880 (half of 5760) rounds to the
        // nearest 5760 step, and 23040 adds 4 to the index.
        int seg = (dir + 23040 + 2880) / 5760;
        int angledCount = type1Speed;
        int end = halfSize;
        int px = sx << 8;
        int py = sy << 8;
        // A segment straight up or down (dx 0) draws a single angled piece before the rest hangs
        // straight.
        if (dx == 0) {
            angledCount = 1;
        }
        sprite.drawFrame(g, 9, sx, sy, flags, 0, 0);
        // The first segment starts 12 pixels below the head frame.
        py += 3072;
        for (int i = 1; i <= angledCount; i++) {
            sprite.drawFrame(g, seg, px >> 8, py >> 8, 0, 0, 0);
            px += dx;
            py += dy;
        }
        sx = px >> 8;
        sy = py >> 8;
        // The remaining pieces, up to halfSize, hang straight down 12 pixels apart using
        // frame 4.
        for (int i = angledCount + 1; i <= end; i++) {
            sprite.drawFrame(g, 4, sx, sy, 0, 0, 0);
            sy += 12;
        }
    }

    // Keeps the player's speech bubble above the player and removes it when it is done.
    private void updateBubble() {
        // In states 6 to 13 and 22 to 25 the bubble lasts as long as the message timer; in other
        // states it lasts until its animation ends.
        if (state >= 6 && state <= 13 || state >= 22 && state <= 25) {
            if (Game.bubbleTimer <= 0) {
                // Set to -1 so that later frames can tell the message has ended rather than never
                // started.
                Game.bubbleTimer = -1;
                Game.pendingText = null;
                Game.activeHead.child.releaseResources();
                Game.activeHead.child = null;
                return;
            }
            Game.activeHead.child.posX = Game.activeHead.posX;
            Game.activeHead.child.posY = Game.activeHead.posY - 30;
            return;
        }
        if (isAnimationFinished()) {
            Game.activeHead.child.releaseResources();
            Game.activeHead.child = null;
        }
    }

    private void updateDoor() {
        switch (state) {
            case 0:
                // Closed blocks open only when struck by the player's attack box while the trigger
                // is enabled; each closed state has its own opening animation.
                if (hasPlayerAttackBox() && intersects(Game.activeHead.attackBox, bounds)) {
                    setAnimation(1);
                    return;
                }
                break;
            case 1:
                {
                    Actor linked;
                    // On frame 2 of the opening animation the linked actor loses flag 0x80; when
                    // the animation ends it also loses 0x20, gains 0x10, and the door removes
                    // itself.
                    if (animFrame == 2 && param != -1 && (linked = Game.findActiveById(param)) != null) {
                        linked.flags &= ~0x80;
                    }
                    if (isAnimationFinished()) {
                        if (param != -1) {
                            Actor released;
                            if ((released = Game.findActiveById(param)) != null) {
                                released.flags &= ~0x20;
                                released.flags |= 0x10;
                            }
                            // Clearing param stops the release from happening twice.
                            param = -1;
                        }
                        Game.removeActor(this);
                        return;
                    }
                    break;
                }
            case 13:
                if (hasPlayerAttackBox() && intersects(Game.activeHead.attackBox, bounds)) {
                    setAnimation(37);
                    return;
                }
                break;
            case 16:
                if (hasPlayerAttackBox() && intersects(Game.activeHead.attackBox, bounds)) {
                    setAnimation(36);
                    return;
                }
                break;
            case 19:
                if (hasPlayerAttackBox() && intersects(Game.activeHead.attackBox, bounds)) {
                    setAnimation(35);
                    return;
                }
                break;
            case 20:
                if (hasPlayerAttackBox() && intersects(Game.activeHead.attackBox, bounds)) {
                    setAnimation(34);
                    return;
                }
                break;
            case 21:
                if (hasPlayerAttackBox() && intersects(Game.activeHead.attackBox, bounds)) {
                    setAnimation(33);
                    return;
                }
                break;
            case 33:
                {
                    Actor linked;
                    if (animFrame == 2 && param != -1 && (linked = Game.findActiveById(param)) != null) {
                        linked.flags &= ~0x80;
                    }
                    if (isAnimationFinished()) {
                        if (param != -1) {
                            Actor released;
                            if ((released = Game.findActiveById(param)) != null) {
                                released.flags &= ~0x20;
                                released.flags |= 0x10;
                            }
                            param = -1;
                        }
                        Game.removeActor(this);
                        return;
                    }
                    break;
                }
            case 34:
                {
                    Actor linked;
                    if (animFrame == 2 && param != -1 && (linked = Game.findActiveById(param)) != null) {
                        linked.flags &= ~0x80;
                    }
                    if (isAnimationFinished()) {
                        if (param != -1) {
                            Actor released;
                            if ((released = Game.findActiveById(param)) != null) {
                                released.flags &= ~0x20;
                                released.flags |= 0x10;
                            }
                            param = -1;
                        }
                        Game.removeActor(this);
                        return;
                    }
                    break;
                }
            case 35:
                {
                    Actor linked;
                    if (animFrame == 2 && param != -1 && (linked = Game.findActiveById(param)) != null) {
                        linked.flags &= ~0x80;
                    }
                    if (isAnimationFinished()) {
                        if (param != -1) {
                            Actor released;
                            if ((released = Game.findActiveById(param)) != null) {
                                released.flags &= ~0x20;
                                released.flags |= 0x10;
                            }
                            param = -1;
                        }
                        Game.removeActor(this);
                        return;
                    }
                    break;
                }
            case 36:
                {
                    Actor linked;
                    if (animFrame == 2 && param != -1 && (linked = Game.findActiveById(param)) != null) {
                        linked.flags &= ~0x80;
                    }
                    if (isAnimationFinished()) {
                        if (param != -1) {
                            Actor released;
                            if ((released = Game.findActiveById(param)) != null) {
                                released.flags &= ~0x20;
                                released.flags |= 0x10;
                            }
                            param = -1;
                        }
                        Game.removeActor(this);
                        return;
                    }
                    break;
                }
            case 37:
                {
                    Actor linked;
                    if (animFrame == 2 && param != -1 && (linked = Game.findActiveById(param)) != null) {
                        linked.flags &= ~0x80;
                    }
                    if (isAnimationFinished()) {
                        if (param != -1) {
                            Actor released;
                            if ((released = Game.findActiveById(param)) != null) {
                                released.flags &= ~0x20;
                                released.flags |= 0x10;
                            }
                            param = -1;
                        }
                        Game.removeActor(this);
                        return;
                    }
                    break;
                }
            case 38:
                {
                    Actor linked;
                    if (animFrame == 2 && param != -1 && (linked = Game.findActiveById(param)) != null) {
                        linked.flags &= ~0x80;
                    }
                    if (isAnimationFinished()) {
                        if (param != -1) {
                            Actor released;
                            if ((released = Game.findActiveById(param)) != null) {
                                released.flags &= ~0x20;
                                released.flags |= 0x10;
                            }
                            param = -1;
                        }
                        Game.removeActor(this);
                        return;
                    }
                    break;
                }
            case 45:
                if (hasPlayerAttackBox() && intersects(Game.activeHead.attackBox, bounds)) {
                    setAnimation(38);
                    return;
                }
                break;
            case 46:
                if (Game.activeHead.attackBox[0] != Game.activeHead.attackBox[2] && intersects(bounds, Game.activeHead.attackBox)) {
                    setAnimation(47);
                    return;
                }
                break;
            case 47:
                if (isAnimationFinished()) {
                    // Each finished hit animation costs one hit; at zero the breaking animation
                    // (48) plays, otherwise the block returns to its idle state (46).
                    hits--;
                    if (hits <= 0) {
                        setAnimation(48);
                        return;
                    }
                    setAnimation(46);
                    return;
                }
                break;
            case 48:
                if (isAnimationFinished()) {
                    // Clears the tiles covered by this block.
                    int firstColumn = bounds[0] / 20 + 3;
                    int offset = 0;
                    int lastColumn = bounds[2] / 20 - 2;
                    int row = bounds[3] / 20;
                    for (int column = firstColumn; column <= lastColumn; column++) {
                        Game.overrideTile(column, row, 0);
                    }
                    Game.removeActor(this);
                }
                break;
            default:
                break;
        }
    }

    // Once reached, removes this checkpoint and respawns the actors that were taken out.
    private void triggerRespawn() {
        // In world type 3 the checkpoint fires when scrolling has stopped and the player is at or
        // above it; elsewhere it fires on overlap.
        if (Game.stageTypes[Game.stage] == 3) {
            if (Game.viewStepX != 0 || posY < Game.activeHead.posY) {
                return;
            }
        } else if (!intersects(bounds, Game.activeHead.bounds)) {
            return;
        }
        Game.removeActor(this);
        for (int i = 0; i < Game.activeCount; i++) {
            // Entries marked -98 are not respawned.
            if (Game.activeActors[i] != null && Game.activeActors[i].sightRange != -98) {
                Game.loadActor(Game.activeActors[i], Game.activeActors[i].sightRange);
            }
        }
        for (int i = 0; i < Game.recordMarks.length; i++) {
            if (Game.recordMarks[i] == -99) {
                // Each slot takes 14 entries in slotData; the first entry of a slot marked -99 is
                // set to -99 too.
                Game.actorBuffer[i * 14] = -99;
            }
        }
    }


    /**
     * Each group of four states runs projectile, impact, landed, exit, so setAnimation(state + 1)
     * always moves to the next phase of the same group, and the three groups differ only in the
     * reward paid on exit.
     */
    private void animateLandingSequence() {
        switch (this.state) {
            case STATE_PROJECTILE:
            case STATE_PROJECTILE_2:
            case STATE_PROJECTILE_3: {
                // While in flight the actor carries FLAG_VISIBLE with FLAG_ACTIVE cleared.
                this.flags &= ~FLAG_ACTIVE;
                this.flags |= FLAG_VISIBLE;

                // Advance once the countdown reaches exactly zero
                if (this.timer <= 0 && this.timer == 0) {
                    this.velX = 0;
                    this.velY = 0;
                    this.setAnimation(this.state + 1);
                }
                // The countdown is decremented on every tick, including the tick that triggers the
                // advance.
                this.timer--;
                return;
            }
            case STATE_PROJECTILE_IMPACT:
            case STATE_PROJECTILE_IMPACT_2:
            case STATE_PROJECTILE_IMPACT_3: {
                // Impact ends only once the hitBox touches the player's bounds; until then the
                // state holds.
                if (intersects(Game.activeHead.bounds, this.hitBox)) {
                    setAnimation(state + 1);
                    return;
                }
                break;
            }
            case STATE_LANDED:
            case STATE_LANDED_2:
            case STATE_LANDED_3: {
                // Steer back inside the player's bounds
                if (this.posX < Game.activeHead.bounds[0] + 3) {
                    velX = 4096;
                } else if (this.posX > Game.activeHead.bounds[2] - 3) {
                    velX = -4096;
                } else {
                    velX = 0;
                }
                // Both leftward motion and standing still count as facingLeft.
                facingLeft = velX <= 0;

                if (this.posY < Game.activeHead.bounds[1] + 20) {
                    velY = 2048;
                } else if (this.posY > Game.activeHead.bounds[3] - 5) {
                    velY = -2048;
                } else {
                    velY = 0;
                }

                if (intersects(Game.activeHead.bounds, this.bounds)) {
                    animDelta = 0;
                    velY = 0;
                    velX = 0;
                    // Landing snaps the vertical position to 5 below the player and stops all
                    // motion before the exit phase.
                    posY = Game.activeHead.posY + 5;
                    setAnimation(state + 1);
                    return;
                }
                break;
            }
            case STATE_LANDED_EXIT: {
                // During exit the actor tracks the player horizontally every tick until its
                // animation ends.
                this.posX = Game.activeHead.posX;
                if (this.isAnimationFinished()) {
                    Game.coins += Game.randomRange(4, 6);
                    Game.removeActor(this);
                    return;
                }
                break;
            }
            case STATE_LANDED_EXIT_2: {
                this.posX = Game.activeHead.posX;
                if (isAnimationFinished()) {
                    // This group pays out the actor's own health instead of a random amount.
                    Game.scoreTotal += this.health;
                    Game.removeActor(this);
                    return;
                }
                break;
            }
            case STATE_LANDED_EXIT_3: {
                this.posX = Game.activeHead.posX;
                if (isAnimationFinished()) {
                    Game.pointTotal += Game.randomRange(5, 15);
                    Game.removeActor(this);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * A struck trigger reacts only while the player's attack box has width; a zero-width box
     * means no attack.
     */
    private boolean hasPlayerAttackBox() {
        return Game.activeHead.attackBox != null && Game.activeHead.attackBox[0] != Game.activeHead.attackBox[2];
    }

    /** Travel between map cells needs the stage's cell grid. */
    private boolean canTravel() {
        return Game.levelGrid != null;
    }
}
