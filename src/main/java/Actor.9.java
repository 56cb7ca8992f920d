public final class Actor implements Updatable {
    public int z;
    public int w;
    public int flags;
    public int state = -1;
    public int frame;
    public int hitTimer;
    public int[] bodyBox;
    public int[] attackBox;
    public Animation animation;
    public Actor child;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int distance = 10;
    public boolean flip;
    public int heading;
    public int kt;
    private int attackPower;
    public int maxHealth;
    public int health;
    public static int hitFlag;
    public Actor parent;
    public static boolean sound = false;
    public static int scrollAnim;
    boolean falling = false;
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
    static boolean finished;
    public static int currentObj;

    /**
     * Drives the fast boss for one frame. Each idle decision either starts an attack animation and
     * returns at once, or starts a dash. Dash speeds here are 200 per step, against 150 in
     * updateBossSlow.
     */
    private void updateBossFast() {
        activeFrame = true;
        int attackCheck = 1;
        Math.abs(Game.player.posX - posX);
        Math.abs(Game.player.posY - posY);
        heading = getChaseZone();
        // Facing is frozen in states 9, 6, 19, 20 and 21, so those animations finish in the
        // direction they began.
        if (state != 9 && state != 6 && state != 19 && state != 20 && state != 21) {
            flip = Game.player.posX < posX;
        }
        switch (state) {
            case 1: // '\001'
                // With hitFlag at 3 or more the boss holds still and makes no decisions, and kt
                // does not count down.
                if (hitFlag >= 3) {
                    velY = 0;
                    velX = 0;
                    break;
                }
                velY = 0;
                velX = 0;
                kt--;
                // A decision is made only when the kt countdown reaches zero. A dash resets it to
                // 15 at the end of this block.
                if (kt <= 0) {
                    // Below half health there is a 1-in-10 roll for state 15. For maxHealth 200
                    // that means health under 100. wait makes state 15 capture the player's
                    // position on its first frame.
                    if (health < maxHealth / 2 && Game.randomInt(0, 10) < 1) {
                        wait = true;
                        setAnimation(15);
                        return;
                    }
                    // Below 20% there is a separate roll for state 16, and it is reached only if
                    // the state 15 roll failed. For maxHealth 200 the threshold is health under
                    // 40, computed as 200 * 20 / 100. Multiplying first keeps the integer division
                    // from rounding to zero.
                    if (health < maxHealth * 20 / 100 && Game.randomInt(0, 10) < 1) {
                        setAnimation(16);
                        return;
                    }
                    // In zone 1 each attack gets a fresh roll, so the later thresholds apply only
                    // to rolls that reach them. The last branch sets drop, which chains 12 into 13
                    // into 14.
                    if (heading == 1) {
                        if (Game.randomInt(0, 10) < 3) {
                            setAnimation(12);
                            return;
                        }
                        if (Game.randomInt(0, 10) < 6) {
                            setAnimation(13);
                            return;
                        }
                        if (Game.randomInt(0, 10) < 9) {
                            setAnimation(14);
                            return;
                        }
                        if (Game.randomInt(0, 10) < 10) {
                            drop = true;
                            setAnimation(12);
                            return;
                        }
                    }
                    if (heading <= 0) {
                        setAnimation(2);
                        // Dash speed is a random factor times 200, toward the player. A factor of
                        // 10 gives a velX of 2000, or -2000 when flipped.
                        velX = flip ? -Game.randomInt(7, 15) * 200 : Game.randomInt(7, 15) * 200;
                        if (Game.player.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(2);
                        velX = flip ? -Game.randomInt(7, 15) * 200 : Game.randomInt(7, 15) * 200;
                        // With hitboxOffset 0 the dash always closes in vertically on the player.
                        if (hitboxOffset == 0) {
                            if (Game.player.posY >= posY) {
                                velY = 512;
                            } else {
                                velY = -512;
                            }
                        } else if (Game.player.overlaps(this)) {
                            // If the actors overlap and are within 10 vertically, the boss steps
                            // away vertically so it does not sit on the player's row. If they
                            // overlap but are farther apart, vertical motion stops.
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
                    kt = 15;
                }
                break;
            case 2: // '\002'
                // State 2 is the dash: physics runs until kt expires, then the boss goes idle with
                // a random short wait.
                updatePhysics(false, true);
                kt--;
                if (kt <= 0) {
                    setAnimation(1);
                    kt = Game.randomInt(2, 15);
                    return;
                }
                break;
            case 6: // '\006'
                velY = 0;
                attackCheck = 1;
                // Both branches give 0, so a hit reaction never slides.
                velX = flip ? 0 : 0;
                // The shared sound flag restarts this animation at frame 0 once and then clears
                // itself, so the restart happens a single time.
                if (sound) {
                    frame = 0;
                    sound = false;
                }
                if (isAnimationDone()) {
                    setAnimation(1);
                    kt = 20;
                }
                break;
            case 9: // '\t'
                // attackCheck 0 lets the closing attack check be skipped unless the boss is on
                // ice.
                attackCheck = 0;
                velY = 0;
                velX = 0;
                if (isAnimationDone()) {
                    velY = 0;
                    velX = 0;
                    // Once the animation ends, bit 0x10 is cleared and bit 0x40 is set, kt is set
                    // to 30, and lockY is reset to 0. State 21 applies the same end-of-sequence
                    // change.
                    flags &= ~0x10;
                    flags |= 0x40;
                    kt = 30;
                    lockY = 0;
                }
                break;
            case 12: // '\f'
                velY = 0;
                velX = 0;
                // A zero-width attack box (left edge equal to right edge) means this frame has no
                // active hit. hitTimer 0 keeps the boss from hitting while its own hit timer runs.
                if (attackBox[0] != attackBox[2] && intersects(Game.player.bodyBox, attackBox) && hitTimer == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationDone()) {
                    // While drop is set, the combo continues to the next attack instead of
                    // returning to idle.
                    if (drop) {
                        setAnimation(13);
                        break;
                    }
                    setAnimation(1);
                    kt = 20;
                }
                break;
            case 13: // '\r'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.player.bodyBox, attackBox) && hitTimer == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationDone()) {
                    if (drop) {
                        setAnimation(14);
                        break;
                    }
                    setAnimation(1);
                    kt = 20;
                }
                break;
            case 14: // '\016'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.player.bodyBox, attackBox) && hitTimer == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationDone()) {
                    // drop is cleared only here, at the end of the chain, so a later state 12
                    // starts a single attack again.
                    drop = false;
                    setAnimation(1);
                    kt = 20;
                }
                break;
            case 15: // '\017'
                velY = 0;
                velX = 0;
                if (wait) {
                    // The target is latched on the first frame only. If the player moves
                    // afterwards, the effect still uses the earlier position.
                    dropX = Game.player.posX;
                    dropY = Game.player.posY;
                    wait = false;
                }
                if (isAnimationDone()) {
                    spawnEffect(56, 52, 18, 100);
                    setAnimation(1);
                }
                break;
            case 16: // '\020'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.player.bodyBox, attackBox) && hitTimer == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationDone()) {
                    setAnimation(1);
                }
                break;
            case 18: // '\022'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.player.bodyBox, attackBox) && hitTimer == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationDone()) {
                    setAnimation(1);
                }
                break;
            // States 19, 20 and 21 play in sequence. Only the last one applies the end-of-sequence
            // flags.
            case 19: // '\023'
                velY = 0;
                velX = 0;
                if (isAnimationDone()) {
                    setAnimation(20);
                }
                break;
            case 20: // '\024'
                velY = 0;
                velX = 0;
                if (isAnimationDone()) {
                    setAnimation(21);
                }
                break;
            case 21: // '\025'
                if (isAnimationDone()) {
                    velY = 0;
                    velX = 0;
                    flags &= ~0x10;
                    flags |= 0x40;
                    kt = 30;
                    lockY = 0;
                }
                break;
            default:
                break;
        }
        // && binds tighter than ||. The method returns when attackCheck is 0 and the boss is not
        // on ice, or when tryAttack(19) fails. Player health is set to 3 only if neither holds.
        if (attackCheck == 0 && !isOnIce() || !tryAttack(19)) {
            return;
        }
        Game.player.health = 3;
    }

    /**
     * Same decision logic as updateBossFast, but with slower dashes (factor times 150, so 10 gives
     * 1500), an extra moving state 3, a different effect in state 15, and tryAttack(16) at the
     * end.
     */
    private void updateBossSlow() {
        activeFrame = true;
        int attackCheck = 1;
        Math.abs(Game.player.posX - posX);
        Math.abs(Game.player.posY - posY);
        heading = getChaseZone();
        if (state != 9 && state != 6 && state != 19 && state != 20 && state != 21) {
            flip = Game.player.posX < posX;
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
                kt--;
                if (kt <= 0) {
                    if (health < maxHealth / 2 && Game.randomInt(0, 10) < 1) {
                        wait = true;
                        setAnimation(15);
                        return;
                    }
                    if (health < maxHealth * 20 / 100 && Game.randomInt(0, 10) < 1) {
                        setAnimation(16);
                        return;
                    }
                    if (heading == 1) {
                        if (Game.randomInt(0, 10) < 3) {
                            setAnimation(12);
                            return;
                        }
                        if (Game.randomInt(0, 10) < 6) {
                            setAnimation(13);
                            return;
                        }
                        if (Game.randomInt(0, 10) < 9) {
                            setAnimation(14);
                            return;
                        }
                        if (Game.randomInt(0, 10) < 10) {
                            drop = true;
                            setAnimation(12);
                            return;
                        }
                    }
                    if (heading <= 0) {
                        setAnimation(2);
                        velX = flip ? -Game.randomInt(7, 15) * 150 : Game.randomInt(7, 15) * 150;
                        if (Game.player.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(2);
                        velX = flip ? -Game.randomInt(7, 15) * 150 : Game.randomInt(7, 15) * 150;
                        if (hitboxOffset == 0) {
                            if (Game.player.posY >= posY) {
                                velY = 512;
                            } else {
                                velY = -512;
                            }
                        } else if (Game.player.overlaps(this)) {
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
                    kt = 15;
                }
                break;
            case 2: // '\002'
                updatePhysics(false, true);
                kt--;
                if (kt <= 0) {
                    setAnimation(1);
                    kt = Game.randomInt(2, 15);
                    return;
                }
                break;
            case 3: // '\003'
                updatePhysics(false, true);
                kt--;
                if (kt <= 0) {
                    setAnimation(1);
                    kt = Game.randomInt(2, 15);
                    return;
                }
                break;
            case 6: // '\006'
                velY = 0;
                velX = 0;
                attackCheck = 1;
                velX = flip ? 0 : 0;
                if (sound) {
                    frame = 0;
                    sound = false;
                }
                if (isAnimationDone()) {
                    setAnimation(1);
                    kt = 20;
                }
                break;
            case 9: // '\t'
                attackCheck = 0;
                velY = 0;
                velX = 0;
                if (isAnimationDone()) {
                    velY = 0;
                    velX = 0;
                    flags &= ~0x10;
                    flags |= 0x40;
                    kt = 30;
                    lockY = 0;
                }
                break;
            case 12: // '\f'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.player.bodyBox, attackBox) && hitTimer == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationDone()) {
                    if (drop) {
                        setAnimation(13);
                        break;
                    }
                    setAnimation(1);
                    kt = 20;
                }
                break;
            case 13: // '\r'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.player.bodyBox, attackBox) && hitTimer == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationDone()) {
                    if (drop) {
                        setAnimation(14);
                        break;
                    }
                    setAnimation(1);
                    kt = 20;
                }
                break;
            case 14: // '\016'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.player.bodyBox, attackBox) && hitTimer == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationDone()) {
                    drop = false;
                    setAnimation(1);
                    kt = 20;
                }
                break;
            case 15: // '\017'
                velY = 0;
                velX = 0;
                if (wait) {
                    dropX = Game.player.posX;
                    dropY = Game.player.posY;
                    wait = false;
                }
                if (isAnimationDone()) {
                    spawnEffect(56, 53, 18, 100);
                    setAnimation(1);
                }
                break;
            case 16: // '\020'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.player.bodyBox, attackBox) && hitTimer == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationDone()) {
                    setAnimation(1);
                }
                break;
            case 18: // '\022'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.player.bodyBox, attackBox) && hitTimer == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationDone()) {
                    setAnimation(1);
                }
                break;
            case 19: // '\023'
                velY = 0;
                velX = 0;
                if (isAnimationDone()) {
                    setAnimation(20);
                }
                break;
            case 20: // '\024'
                velY = 0;
                velX = 0;
                if (isAnimationDone()) {
                    setAnimation(21);
                }
                break;
            case 21: // '\025'
                if (isAnimationDone()) {
                    velY = 0;
                    velX = 0;
                    flags &= ~0x10;
                    flags |= 0x40;
                    kt = 30;
                    lockY = 0;
                }
                break;
            default:
                break;
        }
        // Same precedence as the fast boss: the && pair is evaluated first.
        if (attackCheck == 0 && !isOnIce() || !tryAttack(16)) {
            return;
        }
        Game.player.health = 3;
    }

    /**
     * Runs a grabbing enemy for one frame. It dashes in, strikes or grabs the player, holds them,
     * then throws or releases.
     */
    private void updateGrabberAi() {
        int attackCheck = 1;
        Math.abs(Game.player.posX - posX);
        Math.abs(Game.player.posY - posY);
        heading = getHitZoneC();
        // Facing is frozen during attack, grab, hit and death states, and while the parent is
        // falling. A null parent does not block turning.
        if (state != 12 && state != 3 && state != 8 && state != 9 && state != 14 && state != 15 && state != 5 && state != 4 && (parent == null || !parent.falling)) {
            flip = Game.player.posX < posX;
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
                kt--;
                if (kt <= 0) {
                    setAnimation(2);
                    // The idle dash has a fixed speed of 1536 and a vertical step of 256, which is
                    // half the bosses' 512.
                    velX = flip ? -1536 : 1536;
                    if (hitboxOffset == 0) {
                        if (Game.player.posY >= posY) {
                            velY = 256;
                        } else {
                            velY = -256;
                        }
                    } else if (Game.player.overlaps(this)) {
                        if (Math.abs(Game.player.posY - posY) < 10) {
                            if (Game.player.posY >= posY) {
                                velY = -256;
                            } else {
                                velY = 256;
                            }
                        } else {
                            velY = 0;
                        }
                    } else if (Game.player.posY >= posY) {
                        velY = 256;
                    } else {
                        velY = -256;
                    }
                    kt = 20;
                }
                break;
            case 2: // '\002'
                updatePhysics(false, true);
                kt--;
                // In zone 1 the grabber attacks only when in range. Otherwise it keeps its current
                // state without counting down to idle. In zone 2 it picks state 12 60% of the time
                // and the grab move, state 13, otherwise.
                if (heading == 1) {
                    if (isInAttackRange(Game.player, this)) {
                        setAnimation(12);
                    }
                    return;
                }
                if (heading == 2) {
                    if (Game.randomInt(0, 100) < 60) {
                        setAnimation(12);
                        return;
                    }
                    setAnimation(13);
                    return;
                }
                if (kt <= 0) {
                    setAnimation(0);
                    kt = 18;
                    return;
                }
                break;
            case 3: // '\003'
                velY = 0;
                attackCheck = 0;
                // Knockback pushes away from the facing side only while both bottom corners stand
                // on tiles below 12. Tiles are 20 units, so a bodyBox bottom of 100 checks row 4.
                if (Game.getTile(bodyBox[0] / 20, bodyBox[3] / 20 - 1) < 12 && Game.getTile(bodyBox[2] / 20, bodyBox[3] / 20 - 1) < 12) {
                    velX = flip ? 1280 : -1280;
                }
                if (isAnimationDone()) {
                    if (Game.randomInt(0, 10) < 6) {
                        setAnimation(2);
                        velX = flip ? -Game.randomInt(8, 16) * 100 : Game.randomInt(8, 16) * 100;
                        if (Game.player.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    kt = 18;
                }
                break;
            case 4: // '\004'
                velY = 0;
                velX = 0;
                attackCheck = 1;
                if (isAnimationDone()) {
                    setAnimation(7);
                    attackCheck = 0;
                }
                break;
            case 5: // '\005'
                attackCheck = 1;
                if (isAnimationDone()) {
                    setAnimation(7);
                    attackCheck = 0;
                }
                break;
            case 7: // '\007'
                attackCheck = 0;
                if (isAnimationDone()) {
                    setAnimation(10);
                }
                break;
            case 8: // '\b'
                velY = 0;
                velX = 0;
                velY = 0;
                velX = 0;
                if (isAnimationDone()) {
                    velY = 0;
                    velX = 0;
                    flags &= ~0x10;
                    flags |= 0x40;
                    kt = 30;
                    // Death: bit 0x10 is cleared, bit 0x40 is set, event 43 fires, and the actor
                    // is removed. The return skips the closing attack check.
                    onEvent(43, 0, 0, this);
                    // In mission 53, every tenth kill advances the mission and resets the count.
                    if (Game.missionNum == 53) {
                        Game.killCount++;
                        if (Game.killCount >= 10) {
                            Game.missionChanged = true;
                            Game.missionNum++;
                            Game.loadMission(true);
                            Game.killCount = 0;
                            System.out.println("CAOCAO " + Game.missionNum);
                        }
                    }
                    Game.removeActor(this);
                }
                return;
            case 10: // '\n'
                attackCheck = 0;
                if (isAnimationDone()) {
                    setAnimation(0);
                    kt = 18;
                }
                break;
            case 12: // '\f'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.player.bodyBox, attackBox) && hitTimer == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationDone()) {
                    if (Game.randomInt(0, 10) < 6) {
                        setAnimation(2);
                        velX = flip ? -Game.randomInt(8, 16) * 100 : Game.randomInt(8, 16) * 100;
                        if (Game.player.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    kt = 18;
                }
                break;
            case 13: // '\r'
                velY = 0;
                velX = 0;
                // During the grab the grabber is pinned 10 above the player's posY.
                posY = Game.player.posY - 10;
                attackCheck = 0;
                // A hit while the player is free turns into a grab
                if (attackBox[0] != attackBox[2] && intersects(Game.player.bodyBox, attackBox) && hitTimer == 0 && Game.player.parent == null) {
                    Game.player.parent = this;
                    Game.player.onEvent(42, attackPower, 0, this);
                    return;
                }
                // This plain hit applies only while no one is holding the player.
                if (Game.player.parent == null && attackBox[0] != attackBox[2] && intersects(Game.player.bodyBox, attackBox) && hitTimer == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationDone()) {
                    // If the grab took hold, the grabber moves to the hold pose, lines up on the
                    // player's x, and sits 30 below the player.
                    if (Game.player.parent == this) {
                        setAnimation(14);
                        Game.player.setAnimation(28);
                        posX = Game.player.posX;
                        posY = Game.player.posY + 30;
                        lockX = 0;
                        break;
                    }
                    kt = 18;
                    if (Game.randomInt(0, 10) < 6) {
                        setAnimation(2);
                        velX = flip ? -Game.randomInt(8, 16) * 100 : Game.randomInt(8, 16) * 100;
                        if (Game.player.posY >= posY) {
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
                flip = !Game.player.flip;
                attackCheck = 0;
                // When updateAlarm fires, the hold ends: the player is released (parent cleared),
                // the grabber returns to 10 above the player, and the throw state 15 starts.
                if (updateAlarm(65568)) {
                    posY = Game.player.posY - 10;
                    setAnimation(15);
                    Game.player.setAnimation(29);
                    Game.player.parent = null;
                    lockX = 0;
                }
                break;
            case 15: // '\017'
                velY = 0;
                attackCheck = 0;
                if (Game.getTile(bodyBox[0] / 20, bodyBox[3] / 20 - 1) < 12 && Game.getTile(bodyBox[2] / 20, bodyBox[3] / 20 - 1) < 12) {
                    // The throw recoil uses the same floor test as state 3, at double speed (2560
                    // against 1280).
                    velX = flip ? 2560 : -2560;
                }
                if (isAnimationDone()) {
                    if (Game.randomInt(0, 10) < 6) {
                        setAnimation(2);
                        velX = flip ? -Game.randomInt(8, 16) * 100 : Game.randomInt(8, 16) * 100;
                        if (Game.player.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    kt = 18;
                }
                break;
            case 16: // '\020'
                velY = 0;
                velX = 0;
                if (attackBox[0] != attackBox[2] && intersects(Game.player.bodyBox, attackBox) && hitTimer == 0 && Game.player.parent == null) {
                    Game.player.parent = this;
                    Game.player.onEvent(42, attackPower, 0, this);
                    return;
                }
                if (Game.player.parent == null && attackBox[0] != attackBox[2] && intersects(Game.player.bodyBox, attackBox) && hitTimer == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (isAnimationDone()) {
                    if (Game.player.parent == this) {
                        setAnimation(17);
                        Game.player.setAnimation(30);
                        lockX = 0;
                        break;
                    }
                    if (Game.randomInt(0, 10) < 6) {
                        setAnimation(2);
                        velX = flip ? -Game.randomInt(8, 16) * 100 : Game.randomInt(8, 16) * 100;
                        if (Game.player.posY >= posY) {
                            velY = 512;
                        } else {
                            velY = -512;
                        }
                    } else {
                        setAnimation(0);
                    }
                    kt = 18;
                }
                break;
            case 17: // '\021'
                velY = 0;
                velX = 0;
                // The final move applies a hit every frame with no box or timer test, until the
                // animation ends. Then finished is set and the actor is removed.
                Game.player.onEvent(4, attackPower, 0, this);
                if (isAnimationDone()) {
                    finished = true;
                    Game.removeActor(this);
                }
                break;
            default:
                break;
        }
        if (attackCheck == 0 && !isOnIce() || !tryAttack(7)) {
            return;
        }
        Game.player.health = 3;
    }

    /**
     * A child is created only when none exists. The child is read right after createSprite, so
     * that call must fill child in.
     */
    public final void spawnChild(int state, int x, int y) {
        if (child == null) {
            createSprite(65, 8, state, 302);
            child.posX = x;
            child.posY = y;
            child.flip = false;
        }
    }

    /**
     * Touching the player in any state from 0 to 19, while the player is in a small-kind state,
     * advances to the next mission. The bound keeps missionNum below the last index of missionData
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
                if (isSmallKind(Game.player.state) && intersects(bodyBox, Game.player.bodyBox) && Game.missionNum < Updatable.missionData.length - 1) {
                    Game.player.setAnimation(7);
                    Game.missionChanged = true;
                    Game.missionNum++;
                    Game.loadMission(true);
                    System.out.println("TUBIAO .s_missionNum " + Game.missionNum);
                    Game.resetKeys();
                    // Player motion and input are cleared so no movement carries into the new
                    // mission.
                    Game.player.velX = Game.player.velY = Game.player.accelX = Game.player.accelY = 0;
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
                if (isSmallKind(Game.player.state) && intersects(bodyBox, Game.player.bodyBox) && Math.abs(Game.player.posY - posY) < 10) {
                    // Counts stop at 10. Item 6 is never counted: it is applied at once instead.
                    if (this.state != 6 && Game.itemCounts[this.state] < 10) {
                        Game.itemCounts[this.state]++;
                    }
                    // Every value of currentObj plays the same pickup animation, 7. Values outside
                    // 0 to 5 play none.
                    if (currentObj == 0) Game.player.setAnimation(7);
                    else if (currentObj == 1) Game.player.setAnimation(7);
                    else if (currentObj == 2) Game.player.setAnimation(7);
                    else if (currentObj == 3) Game.player.setAnimation(7);
                    else if (currentObj == 4) Game.player.setAnimation(7);
                    else if (currentObj == 5) Game.player.setAnimation(7);
                    if (this.state == 6) Game.applyItem(6);
                    Game.resetKeys();
                    Game.player.velX = Game.player.velY = Game.player.accelX = Game.player.accelY = 0;
                    Game.removeActor(this);
                }
                break;
            case 19: // '\023'
            case 20: // '\024'
            case 21: // '\025'
            case 22: // '\026'
                if (isSmallKind(Game.player.state) && intersects(bodyBox, Game.player.bodyBox)) {
                    // Stock grows only while below its per-slot limit. For example, state 21 uses
                    // slot 2.
                    if (Game.stockCounts[this.state - 19] < Game.stockLimits[this.state - 19]) {
                        Game.stockCounts[this.state - 19]++;
                    }
                    if (currentObj == 0) Game.player.setAnimation(7);
                    else if (currentObj == 1) Game.player.setAnimation(7);
                    else if (currentObj == 2) Game.player.setAnimation(7);
                    else if (currentObj == 3) Game.player.setAnimation(7);
                    else if (currentObj == 4) Game.player.setAnimation(7);
                    else if (currentObj == 5) Game.player.setAnimation(7);
                    Game.resetKeys();
                    Game.player.velX = Game.player.velY = Game.player.accelX = Game.player.accelY = 0;
                    // The item is removed after the pickup, so it cannot be collected twice.
                    Game.removeActor(this);
                    return;
                }
                break;
            default:
                break;
        }
    }
}
