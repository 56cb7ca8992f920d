public final class Actor implements Updatable {
    // ───── Position and motion (world coordinates are 24.8 fixed point) ─────
    public int worldX;
    public int worldY;
    public int flags;
    public int state = -1;
    public int animFrame;
    public int cooldown2;
    public int elapsedTicks;
    public int[] bounds;
    public int[] hitBox;
    public boolean airborne;
    public Animation sprite;
    public Actor child;
    public int bounce;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int distance = 10;

    // ───── Directional flags ─────
    public boolean facingLeft;
    public boolean grounded;
    public boolean active2;

    // ───── Control and AI ─────
    public int actionCode;
    public int kind;
    public int action;
    public int timer;
    public int age;
    public int repeat;
    public int delay;
    public int variant;
    public int health;
    public int depth;
    public static boolean paused;
    public static int globalTick;
    public static Actor current;
    public Actor parent;
    static boolean enabled = true;
    public int[] historyX = new int[5];
    public int[] historyY = new int[5];
    boolean attackState2 = false;
    public static int countA;
    public static int countB;
    public static int baseDamage2;
    int aimX;
    int aimY;
    boolean isAttacking = false;

    // ───── Stage statistics ─────
    public static int coinsCollected = 0;
    public static int comboStage2 = 0;
    public static int comboStage3 = 0;
    public static int bonusCount = 0;
    public static int bonusCount2 = 0;
    public static int comboKeys1 = 0;
    public static int comboKeys3 = 0;
    public static int collectedCount = 0;
    public static int comboTimer1 = 0;
    public static int comboTimer2 = 0;
    public static int combo = 0;
    public static int checkpoints = 0;
    private static boolean forceAttack;
    static int bossHits;
    static int bossLevel;

    // Creates a new effect actor in "current" and places it according to its type.
    public final void spawnChild(int spawnType, int spriteId, int animId, int startAction) {
        current = new Actor();
        current.isAttacking = true;
        current.actionCode = -1;
        current.distance = 0;
        current.kind = spawnType;
        current.sprite = Game.getAnimation(spriteId);
        current.setAnimation(animId);
        current.action = startAction;
        current.posX = posX;
        current.posY = posY;
        current.facingLeft = facingLeft;
        // Bounds are taken here from the parent's position, before any branch below moves the
        // child.
        current.getBounds();
        current.depth = depth;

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
            current.parent = this;
            return;
        }

        if (spawnType == 66) {
            current.worldX = (current.posX) << 8;
            current.worldY = (current.posY) << 8;
            current.velY = 0;
            current.flags &= ~0x20;
            current.flags &= ~0x80;
            current.flags |= 0x10;
            current.parent = this;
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
            current.parent = this;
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
            current.parent = this;
            return;
        }

        // This case is tested before the list below, so a type 9 spawned by a kind 9 actor gets a
        // timer of 30. It gets no parent and no health.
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
            current.parent = this;
            current.posY = posY;
            // Facing left spawns from scrollX + 240, otherwise from scrollX. A random offset of 0
            // to 50 is then added.
            current.posX = facingLeft ? (Game.scrollX + 240) : Game.scrollX;
            current.posX += Game.randomInt(0, 50);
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
            current.parent = this;
            // Coordinates here are the player's position relative to the scroll origin, not world
            // position.
            current.posX = Game.player.posX -Game.scrollX;
            current.posY = Game.player.posY-Game.scrollY;
            current.posX += Game.randomInt(0, 50);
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
            current.velX = Game.randomInt(-4, 4) << 8;
            current.velY = Game.randomInt(-4, 4) << 8;
            current.flags &= ~0x20;
            current.flags &= ~0x80;
            current.flags |= 0x10;
            current.bounce = Game.randomInt(5, 8);
            return;
        }

        // The scattered placement within 70 pixels applies only when spriteId is 0. Other sprite
        // ids fall through with no placement.
        if (spawnType == 61 && spriteId == 0) {
            current.posY = posY + Game.randomInt(-70, 70);
            current.posX = posX + Game.randomInt(-70, 70);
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
    public final void update3() {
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
                updateFlight();
                break;
            case 4:
                updateState();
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
                updateTargeting();
                break;
            case 46:
                checkMissionAdvance();
                break;
            case 51:
                updateState2();
                break;
            case 57:
                tryTrigger();
                break;
            case 61:
                hitReaction();
                break;
            case 65:
                updateOverlay();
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

        if (Game.player.state >= 16 && Game.player.state <= 25) {
            return true;
        } else if (Game.player.state == 33 || Game.player.state == 34 || Game.player.state == 36 || Game.player.state == 38 || Game.player.state == 40) {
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
     * Zeroes every per-stage counter. These are statics, so the reset applies to all actors at
     * once.
     */
    private void resetStats() {
        coinsCollected = 0;
        comboStage2 = 0;
        comboStage3 = 0;
        bonusCount = 0;
        bonusCount2 = 0;
        comboKeys1 = 0;
        comboKeys3 = 0;

        collectedCount = 0;

        comboTimer1 = 0;
        comboTimer2 = 0;
        combo = 0;
        checkpoints = 0;
    }

}
