public final class Actor implements Updatable {
    public int alpha;
    public int worldX;
    public int worldY;
    public int flags;
    public int state = -1;
    public int animFrame;
    public int cooldown2;
    public int elapsedTicks;
    public int[] bounds;
    public int[] hitBox;
    public Actor child;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int sightRange;
    public boolean isActive = false;
    public boolean active;
    public int distance = 10;
    public int level = 1;
    public boolean facingLeft;
    public int age;
    public int kind;
    public int action;
    public int attribute;
    public int nearbyCount;
    public int timer;
    private int attackPower;
    public int actionCode;
    public int cooldown;
    public int dashStep;
    public int coins;
    public int score;
    public int duration;
    public int bombs;
    public int ammo;
    public int maxHealth;
    public int health;
    public int depth;
    public int defense;
    public int chaseRange;
    public int actionType;

    public static boolean armed;
    public static int attackCount;
    public static boolean paused;
    public static int globalTick;
    public static Actor current;
    public Actor parent;
    public static Actor playerSprite;
    public static int damageDealt;
    public static int baseDamage;
    public static int baseSpeed;
    public static boolean resetPending = false;
    public static int attackCount2;
    boolean falling = false;
    public static boolean flipped = false;
    public static Actor focusActor;
    public static int alarmLevel;
    public static int idleTimer;
    public int blinkCount;
    public boolean active3 = false;
    public boolean bossActive = false;
    public int aiMode = 0;
    static boolean ghostFlag;
    static boolean ambushing;
    static boolean lastFacing;

    private void snapToCamera() {
        focusActor.draw(Game.cameraX, Game.cameraY);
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
        if (Game.isKeyPressed(key)) {
            alarmLevel += Game.player.attachment == null ? 5 : 8;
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
     * copies the player's facing, except type 7 with sub 11, which always faces right.
     */
    private void spawnChild(int type, int sub, boolean flag, int newX, int newY) {
        if (child == null) {
            relocate(61, type, sub, action - 1);
        }
        child.setAnimation(sub);
        child.facingLeft = Game.player.facingLeft;
        if (type == 7 && sub == 11) {
            child.facingLeft = false;
        }
        child.posX = newX;
        child.posY = newY;
        child.flags &= ~32;
        child.flags &= ~128;
        child.animFrame = 0;
        child.cooldown2 = 0;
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
        if (dashStep == 10 && bounds[0] == Game.limitLeft) {
            Game.limitLeft = 0;
        }
        if (dashStep == 11 && bounds[2] == Game.limitRight) {
            Game.limitRight = 0;
        }
        if (dashStep == 12 && bounds[1] == Game.limitTop) {
            Game.limitTop = 0;
        }
        if (dashStep == 13 && bounds[3] == Game.limitBottom) {
            Game.limitBottom = 0;
        }
        // Everything after this point only acts while the actor's bounds overlap the view.
        if (!intersects(bounds, Game.viewBounds)) {
            return;
        }
        Actor player = Game.player;
        // When bit 0x20 of the player's attribute is set, the companion's bounds are tested in
        // place of the player's.
        if ((Game.player.attribute & 0x20) != 0) {
            player = Game.companion;
        }
        switch (dashStep) {
            case 0:
            case 2:
                if (intersects(player.bounds, bounds)) {
                    Game.setTrigger(this);
                } else if (Game.trigger != null && !intersects(player.bounds, Game.trigger.bounds)) {
                    Game.clearTrigger();
                }
                // Consumes the trigger only when the player is still inside, an item matching the
                // trigger's coins value exists, and canAct allows it. The trigger is cleared
                // before the actor is removed.
                if (intersects(player.bounds, bounds) && Game.trigger != null && Game.findItem(Game.trigger.coins) != null && canAct()) {
                    Game.clearTrigger();
                    Game.removeActor(this);
                    return;
                }
                break;
            case 1:
                // Takes the trigger only when none is held, so the first overlapping actor wins.
                // markReachable then resets idleTimer and counts the actors that must be dealt
                // with first.
                if (Game.trigger == null && intersects(player.bounds, hitBox)) {
                    Game.setTrigger(this);
                    markReachable();
                }
                if (Game.trigger != null && canAct()) {
                    // The exit marker is placed at x 0 with flag bit 1 set when facing left, and
                    // at x 240 with bit 1 clear otherwise. 240 matches the view width used by the
                    // off-screen tests in this class.
                    Game.transitionTimer = 60;
                    if (facingLeft) {
                        Game.exitMarker.posX = 0;
                        Game.exitMarker.flags |= 1;
                    } else {
                        Game.exitMarker.posX = 240;
                        Game.exitMarker.flags &= ~1;
                    }
                    Game.clearTrigger();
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
                        Game.spawnX = Game.spawnPoint.posX - (hitBox[2] - posX);
                    }
                    if (hitBox[3] - posY != 0) {
                        Game.spawnY = Game.spawnPoint.posY - (hitBox[3] - posY);
                    }
                    Game.removeActor(this);
                    return;
                }
                break;
            case 10:
                if (intersects(bounds, Game.viewBounds)) {
                    Game.limitLeft = bounds[0];
                    return;
                }
                break;
            case 11:
                if (intersects(bounds, Game.viewBounds)) {
                    Game.limitRight = bounds[2];
                    return;
                }
                break;
            case 12:
                if (intersects(bounds, Game.viewBounds)) {
                    Game.limitTop = bounds[1];
                    return;
                }
                break;
            case 13:
                if (intersects(bounds, Game.viewBounds)) {
                    Game.limitBottom = bounds[3];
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
        for (int idx = 0; idx < Game.actorCount; idx++) {
            Actor other;
            if ((other = Game.actors[idx]) != null && !other.active && intersects(bounds, other.bounds) && (other.kind == 5 && other.state != 9 || other.kind == 6 && other.state != 9 || other.kind == 8 && other.state != 6 || other.kind == 9 || other.kind == 21 || other.kind == 11 && other.state != 9 || other.kind == 15 && other.state != 9 || other.kind == 16 && other.state != 9 || other.kind == 17 && other.state != 9 || other.kind == 18 || other.kind == 19 || other.kind == 20 || other.kind == 22 || other.kind == 7 && other.state != 9)) {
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
        if (Game.tileAt(posX / 20, posY / 20) == 2) {
            return true;
        }
        return false;
    }

    private void updateReaction() {
        switch (state) {
            case 3:
                if (intersects(Game.player.bounds, bounds)) {
                    setAnimation(7);
                    return;
                }
                break;
            case 5:
                if (intersects(Game.player.bounds, bounds)) {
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
                if (intersects(Game.player.bounds, bounds)) {
                    setAnimation(10);
                    return;
                }
                break;
            case 9:
                if (intersects(Game.player.bounds, bounds)) {
                    setAnimation(11);
                    return;
                }
                break;
            case 13:
                if (intersects(Game.player.bounds, bounds)) {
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
                updateAiAlternate();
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
                updateAiStandard();
                return;
            case 22:
                updateAiVariant();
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
        boolean canMove = true;
        Math.abs(Game.player.posX - posX);
        Math.abs(Game.player.posY - posY);
        nearbyCount = countNearbyPlayers();
        // While the actor is hit, dying or attacking, it keeps its facing. In every other state it
        // turns toward the player each call.
        if (state != 8 && state != 3 && state != 9 && state != 5 && state != 4 && state != 7) {
            facingLeft = Game.player.posX < posX;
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
                    // nearbyCount selects the attack. With exactly 3 nearby, there is a 30 percent
                    // chance of the special attack, which sets isActive so the spawn happens when
                    // that animation ends. Otherwise the counts fall through to movement.
                    if (nearbyCount == 1) {
                        setAnimation(10);
                        return;
                    } else if (nearbyCount == 2) {
                        setAnimation(11);
                        return;
                    } else if (nearbyCount == 3 && Game.randomInt(0, 100) <= 30) {
                        isActive = true;
                        setAnimation(12);
                        return;
                    } else if (nearbyCount <= 0) {
                        setAnimation(2);
                        // Speeds are hundreds of subunits, 800 to 1600 here. The vertical speed of
                        // ±512 heads toward the player's row.
                        velX = facingLeft ? -Game.randomInt(8, 16) * 100 : Game.randomInt(8, 16) * 100;
                        if (Game.player.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(1);
                        velX = facingLeft ? -Game.randomInt(10, 15) * 100 : Game.randomInt(10, 15) * 100;
                        if (aiMode == 0) {
                            if (Game.player.posY >= posY) {
                                velY = 512;
                            } else {
                                velY = -512;
                            }
                        } else if (Game.player.isToLeftOf(this)) {
                            if (Math.abs(Game.player.posY - posY) < 10) {
                                if (Game.player.posY >= posY) {
                                    velY = -512;
                                } else {
                                    velY = 512;
                                }
                            } else {
                                velY = 0;
                            }
                        } else if (Game.player.posY >= posY) {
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
                if (Math.abs(Game.player.posY - posY) <= 10) {
                    // Halves the vertical speed near the player's row so the approach eases in.
                    // The shift keeps the sign, for example 512 becomes 256 and -512 becomes -256.
                    velY >>= 1;
                }
                if (timer <= 0) {
                    setAnimation(0);
                    timer = Game.randomInt(2, 12);
                    return;
                }
                break;
            case 2:
                updatePhysics(false, true);
                timer--;
                if (timer <= 0) {
                    setAnimation(0);
                    timer = Game.randomInt(2, 12);
                    return;
                }
                break;
            case 3:
                velY = 0;
                canMove = true;
                velX = facingLeft ? 0 : 0;
                // resetPending is a static shared by all actors, so only the first one to reach
                // this state after it is set restarts its animation.
                if (resetPending) {
                    animFrame = 0;
                    resetPending = false;
                }
                if (isAnimationFinished()) {
                    if (Game.randomInt(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomInt(8, 16) * 100 : Game.randomInt(8, 16) * 100;
                        if (Game.player.posY >= posY) {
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
                canMove = true;
                if (isAnimationFinished()) {
                    setAnimation(7);
                    canMove = false;
                }
                break;
            case 5:
                canMove = true;
                if (isAnimationFinished()) {
                    setAnimation(7);
                    canMove = false;
                }
                break;
            case 7:
                canMove = false;
                if (isAnimationFinished()) {
                    if (Game.randomInt(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomInt(8, 16) * 100 : Game.randomInt(8, 16) * 100;
                        if (Game.player.posY >= posY) {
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
                canMove = false;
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
                // hit. A cooldown2 of 0 lets the hit land only while the cooldown is at zero.
                if (hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    if (Game.randomInt(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomInt(8, 16) * 100 : Game.randomInt(8, 16) * 100;
                        if (Game.player.posY >= posY) {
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
                if (hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    if (Game.randomInt(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomInt(8, 16) * 100 : Game.randomInt(8, 16) * 100;
                        if (Game.player.posY >= posY) {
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
                    if (Game.randomInt(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomInt(8, 16) * 100 : Game.randomInt(8, 16) * 100;
                        if (Game.player.posY >= posY) {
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
        // && binds tighter than ||, so this reads (canMove false and not on ice) or the attack
        // fails. The player's health is set to 3 only when tryAttack(2) succeeds and the actor is
        // either free to move or on ice.
        if (canMove == false && !isOnIce() || !tryAttack(2)) {
            return;
        }
        Game.player.health = 3;
    }

    private void updateIdleState() {
        int count = 0;
        Math.abs(Game.player.posX - posX);
        Math.abs(Game.player.posY - posY);
        if (tryAttack(14)) {
            Game.player.health = 3;
            return;
        }
    }

    private void updateBoss() {
        bossActive = true;
        boolean canMove = true;
        Math.abs(Game.player.posX - posX);
        Math.abs(Game.player.posY - posY);
        switch (state) {
            case 0:
                Game.bossEffect.setAnimation(0);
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
                    if (Game.randomInt(0, 100) >= 40) {
                        setAnimation(2);
                        timer = 15;
                        return;
                    } else if (Game.randomInt(0, 100) >= 40) {
                        setAnimation(3);
                        timer = 15;
                        return;
                    } else if (Game.randomInt(0, 100) >= 20) {
                        setAnimation(4);
                        timer = 15;
                        return;
                    }
                    timer = 30;
                }
                break;
            case 1:
                Game.bossEffect.setAnimation(1);
                if (isAnimationFinished()) {
                    setAnimation(0);
                }
                break;
            case 2:
                Game.bossEffect.setAnimation(2);
                if (hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                // The screen shakes only during the impact frames of each attack. On the other
                // frames cameraY is set to 5.
                if (animFrame >= 4 && animFrame <= 7) {
                    Game.shakeScreen(true, 5);
                } else {
                    Game.cameraY = 5;
                }
                ghostFlag = true;
                lastFacing = facingLeft;
                if (isAnimationFinished()) {
                    setAnimation(0);
                    timer = 15;
                }
                break;
            case 3:
                Game.bossEffect.setAnimation(3);
                if (hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (animFrame >= 2 && animFrame <= 5) {
                    Game.shakeScreen(true, 5);
                } else {
                    Game.cameraY = 5;
                }
                ambushing = true;
                lastFacing = facingLeft;
                if (isAnimationFinished()) {
                    setAnimation(0);
                    timer = 15;
                }
                break;
            case 4:
                Game.bossEffect.setAnimation(4);
                if (hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (animFrame >= 6 && animFrame <= 9) {
                    Game.shakeScreen(true, 5);
                } else {
                    Game.cameraY = 5;
                }
                ambushing = true;
                lastFacing = facingLeft;
                if (isAnimationFinished()) {
                    setAnimation(0);
                    timer = 15;
                }
                break;
            case 5:
                Game.bossEffect.setAnimation(5);
                canMove = false;
                velY = 0;
                velX = 0;
                if (isAnimationFinished()) {
                    velY = 0;
                    velX = 0;
                    flags &= ~16;
                    flags |= 64;
                    timer = 30;
                    Actor.idleTimer = 0;
                    // The boss is removed and killCount is incremented once, when the death
                    // animation ends. idleTimer is reset so that triggers waiting on counted
                    // actors can proceed.
                    Game.removeActor(this);
                    Game.killCount++;
                }
                break;
            default:
                break;
        }
        // Keeps the effect sprite glued to the boss on every call, whatever the state.
        Game.bossEffect.posX = posX;
        Game.bossEffect.posY = posY;
        // Same precedence as the walker check: health is set to 3 only when tryAttack(12) succeeds
        // and the boss is either free to move or on ice.
        if (canMove == false && !isOnIce() || !tryAttack(12)) {
            return;
        }
        Game.player.health = 3;
    }

    private void updateCatchable() {
        int[] area = Game.player.bounds;
        // Hit test uses the point posX, posY inside the player's box, edges included. A hit
        // damages the player and consumes this actor.
        if (posX >= area[0] && posX <= area[2] && posY >= area[1] && posY <= area[3]) {
            Game.player.onEvent(4, attackPower, 0, this);
            Game.removeActor(this);
            return;
        }
        // Removes the actor once it is off the 240-wide view, but only if the parent reports it is
        // near the player. parent must be non-null here.
        if ((posX > Game.cameraX + 240 || posX < Game.cameraX) && parent.isNearPlayer()) {
            Game.removeActor(this);
        }
    }

    private void updateDespawnOnLeave() {
        if (isAnimationFinished()) {
            Game.removeActor(this);
        }
        if ((posX > Game.cameraX + 240 || posX < Game.cameraX) && parent.isNearPlayer()) {
            Game.removeActor(this);
        }
    }

    private void updateChaser() {
        int[] area = Game.player.bounds;
        if (posX >= area[0] && posX <= area[2] && posY >= area[1] && posY <= area[3]) {
            Game.player.onEvent(4, attackPower, 0, this);
            Game.removeActor(this);
            return;
        }
        // Deals damage again on every call while the player is inside, in addition to the point
        // test above.
        if (isPlayerInside()) {
            Game.player.onEvent(4, attackPower, 0, this);
        }
        if (isAnimationFinished()) {
            Game.removeActor(this);
        }
        if ((posX > Game.cameraX + 240 || posX < Game.cameraX) && parent.isNearPlayer()) {
            Game.removeActor(this);
        }
    }

    private void updateStalker() {
        int[] area = Game.player.bounds;
        if (posX >= area[0] && posX <= area[2] && posY >= area[1] && posY <= area[3]) {
            Game.player.onEvent(4, attackPower, 0, this);
            Game.removeActor(this);
            return;
        }
        if (isPlayerInside()) {
            Game.player.onEvent(4, attackPower, 0, this);
        }
        if (isAnimationFinished()) {
            Game.removeActor(this);
        }
        if ((posX > Game.cameraX + 240 || posX < Game.cameraX) && parent.isNearPlayer()) {
            Game.removeActor(this);
        }
    }

    private void updateSimpleChaser() {
        int[] area = Game.player.bounds;
        if (posX >= area[0] && posX <= area[2] && posY >= area[1] && posY <= area[3]) {
            Game.player.onEvent(4, attackPower, 0, this);
            Game.removeActor(this);
            return;
        }
        if (isAnimationFinished()) {
            Game.removeActor(this);
        }
    }

    private void updateRunner() {
        boolean canMove = true;
        // Unlike the walker, this counts all nearby actors and not just players, and it keeps
        // turning while in state 7.
        nearbyCount = countNearbyAll();
        if (state != 8 && state != 3 && state != 9 && state != 5 && state != 4) {
            facingLeft = Game.player.posX < posX;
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
                    if (nearbyCount == 1) {
                        setAnimation(11);
                        return;
                    } else if (nearbyCount == 2) {
                        setAnimation(12);
                        return;
                    } else if (nearbyCount == 3) {
                        setAnimation(13);
                        return;
                    } else if (nearbyCount <= 0) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomInt(8, 16) * 100 : Game.randomInt(8, 16) * 100;
                        if (Game.player.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(1);
                        velX = facingLeft ? -Game.randomInt(10, 15) * 100 : Game.randomInt(10, 15) * 100;
                        if (aiMode == 0) {
                            if (Game.player.posY >= posY) {
                                velY = 512;
                            } else {
                                velY = -512;
                            }
                        } else if (Game.player.isToLeftOf(this)) {
                            if (Math.abs(Game.player.posY - posY) < 10) {
                                if (Game.player.posY >= posY) {
                                    velY = -512;
                                } else {
                                    velY = 512;
                                }
                            } else {
                                velY = 0;
                            }
                        } else if (Game.player.posY >= posY) {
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
                if (Math.abs(Game.player.posY - posY) <= 10) {
                    velY >>= 1;
                }
                if (timer <= 0) {
                    // The runner picks its next move as soon as a move ends, 60 percent chance to
                    // dash again, where the walker always stops to wait.
                    if (Game.randomInt(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomInt(8, 16) * 100 : Game.randomInt(8, 16) * 100;
                        if (Game.player.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    timer = Game.randomInt(2, 12);
                    return;
                }
                break;
            case 2:
                updatePhysics(false, true);
                timer--;
                if (timer <= 0) {
                    if (Game.randomInt(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomInt(8, 16) * 100 : Game.randomInt(8, 16) * 100;
                        if (Game.player.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    timer = Game.randomInt(2, 12);
                    return;
                }
                break;
            case 3:
                velY = 0;
                canMove = true;
                velX = facingLeft ? 0 : 0;
                if (resetPending) {
                    animFrame = 0;
                    resetPending = false;
                }
                if (isAnimationFinished()) {
                    if (Game.randomInt(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomInt(8, 16) * 100 : Game.randomInt(8, 16) * 100;
                        if (Game.player.posY >= posY) {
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
                canMove = true;
                if (isAnimationFinished()) {
                    setAnimation(7);
                    canMove = false;
                }
                break;
            case 5:
                canMove = true;
                if (isAnimationFinished()) {
                    setAnimation(7);
                    canMove = false;
                }
                break;
            case 7:
                canMove = false;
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
                canMove = false;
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
                canMove = false;
                if (isAnimationFinished()) {
                    if (Game.randomInt(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomInt(8, 16) * 100 : Game.randomInt(8, 16) * 100;
                        if (Game.player.posY >= posY) {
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
                if (hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    if (Game.randomInt(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomInt(8, 16) * 100 : Game.randomInt(8, 16) * 100;
                        if (Game.player.posY >= posY) {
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
                if (hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    if (Game.randomInt(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomInt(8, 16) * 100 : Game.randomInt(8, 16) * 100;
                        if (Game.player.posY >= posY) {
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
                if (hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationFinished()) {
                    if (Game.randomInt(0, 10) < 6) {
                        setAnimation(2);
                        velX = facingLeft ? -Game.randomInt(8, 16) * 100 : Game.randomInt(8, 16) * 100;
                        if (Game.player.posY >= posY) {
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
        // Same precedence rule: health is set to 3 only when tryAttack(3) succeeds and the actor
        // is either free to move or on ice.
        if (canMove == false && !isOnIce() || !tryAttack(3)) {
            return;
        }
        Game.player.health = 3;
    }
}
