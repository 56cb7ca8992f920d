public final class Actor implements Updatable {

    public int x;
    public int y;
    public int c;
    public int flags;
    public int pendingAction = -1;
    public int state = -1;
    public int animFrame;
    public int cooldown2;
    public int frame;
    public int[] hitBox;
    public int[] attackBox;
    public boolean blinking;
    public Animation sprite;
    public Actor child;
    public Actor companion;
    public Actor child2;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    private boolean hasMoved;
    public int distance = 10;
    public boolean facingLeft;
    public boolean grounded;
    public boolean active2;
    public int age;
    public int kind;
    public int alpha;
    public int action;
    public int attribute;
    public int dashStep;
    public int coins;
    public int duration;
    public int V;
    public int depth;
    public static boolean isLoading;
    public static Actor current;
    public Actor parent;
    public static int attackCount2;
    private static int prevStateA;
    private static int prevStateB;
    private static int lastStateLeft;
    private static int lastStateRight;
    boolean inactive = false;
    public int[] ap = new int[5];
    int extraX;
    int extraY;
    boolean isFlipped = false;
    boolean isAttacking = false;
    public static int countdown;
    private static int cutsceneActive;
    private static int chargeCount;
    private static boolean fireLeftHeld;
    private static boolean fireRightHeld;
    private static boolean isTitleShown;
    private static boolean isHelpShown;
    private static boolean grabHeld;
    public static boolean armed = false;
    static long boostTime;
    boolean canSwitch = true;
    static boolean isSaved = false;
    static boolean isRestarting = false;
    static boolean frozen = false;
    static int menuIndex = 0;
    static int menuDepth = 0;
    public static int coinsCollected = 0;
    public static int comboStage2 = 0;
    public static int comboStage3 = 0;
    public static int bonusCount = 0;
    public static int comboKeys1 = 0;
    public static int bonusCount2 = 0;
    public static int comboKeys3 = 0;
    public static int collectedCount = 0;
    public static int comboTimer1 = 0;
    public static int comboTimer2 = 0;
    public static int combo = 0;
    public static int checkpoints = 0;
    public static boolean isTouchMode = false;
    static Actor[] fighters = new Actor[32];
    public static int[][] levelMap;
    public static Actor focusActor;
    public static int levelWidth;
    public static int levelHeight;
    public static boolean hasAction;
    private static boolean forceAttack;
    public static final int[] bonusTable = {150, 200, 250};
    public boolean airborne = false;
    static boolean finished;
    static boolean ambushing;
    static boolean lastFacing;
    static boolean releaseRequested;
    public static int attackType;

    private void update() {
        // Direct positioning with the direction keys
        if (isLoading && armed) {
            velY = 0;
            velX = 0;
            if (!Game.isKeyPressed(4112) && !Game.isKeyHeld(4112)) {
                if (!Game.isKeyPressed(8256) && !Game.isKeyHeld(8256)) {
                    if (!Game.isKeyPressed(16388) && !Game.isKeyHeld(16388)) {
                        if (Game.isKeyPressed(33024) || Game.isKeyHeld(33024)) {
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
        if (Game.isBattleMode()) {
            // Each sequence keeps its own stage index into its array. A key matching the current
            // stage moves the index forward. On the last step the sequence plays its animation and
            // resetStats() runs. The stage index is used directly as the array index, so it must
            // be reset below length 3 before the next read.
            int[] keyWeNeed = {33024, facingLeft ? 4112 : 8256, 65568};
            if ((Game.pressedKeys & keyWeNeed[coinsCollected]) != 0) {
                comboKeys1 = Game.pressedKeys;
                coinsCollected++;
                if (coinsCollected == keyWeNeed.length) {
                    setAnimation(21);
                    resetStats();
                }
            }
            // Once any key in this sequence has been taken, its counter goes up every update.
            // resetStats() runs whenever the counter hits a multiple of 10. Counting starts at 0,
            // so the first reset comes on the tenth update after the first key.
            if (comboKeys1 != 0) {
                comboTimer1++;
            }
            if (comboKeys1 != 0 && comboTimer1 % 10 == 0) {
                resetStats();
            }

            int[] combo2Required = {16388, 16388, 65568};
            if ((Game.pressedKeys & combo2Required[comboStage2]) != 0) {
                bonusCount2 = Game.pressedKeys;
                comboStage2++;
                if (comboStage2 == combo2Required.length) {
                    setAnimation(22);
                    resetStats();
                }
            }
            if (bonusCount2 != 0) {
                comboTimer2++;
            }
            if (bonusCount2 != 0 && comboTimer2 % 10 == 0) {
                resetStats();
            }

            // The first two keys depend on facing. Turning around in the middle of the sequence
            // changes which key the next stage expects.
            int[] combo3Required = {facingLeft ? 4112 : 8256, facingLeft ? 4112 : 8256, 65568};
            if ((Game.pressedKeys & combo3Required[comboStage3]) != 0) {
                comboKeys3 = Game.pressedKeys;
                comboStage3++;
                if (comboStage3 == combo3Required.length) {
                    setAnimation(23);
                    resetStats();
                }
            }
            // This sequence uses combo as its counter, and the fourth uses checkpoints. Other code
            // that changes those fields will change when these sequences reset.
            if (comboKeys3 != 0) {
                combo++;
            }
            if (comboKeys3 != 0 && combo % 10 == 0) {
                resetStats();
            }

            int[] combo4Required = {33024, 33024, 65568};
            if ((Game.pressedKeys & combo4Required[bonusCount]) != 0) {
                collectedCount = Game.pressedKeys;
                bonusCount++;
                if (bonusCount == combo4Required.length) {
                    setAnimation(24);
                    resetStats();
                }
            }
            if (collectedCount != 0) {
                checkpoints++;
            }
            if (collectedCount != 0 && checkpoints % 10 == 0) {
                resetStats();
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
                if (Game.checkStageFlag(3, 1, Game.stageData[Game.stageIndex * 4 + 2], Game.stageData[Game.stageIndex * 4 + 3])) {
                    Game.trigger(21);
                    return;
                }
                if (Game.stageIndex == 15) {
                    Game.trigger(54);
                    return;
                }
                Game.trigger(15);
            }
            return;
        }
        if (countdown > 0) {
            countdown--;
        }
        if (Game.health <= 0) {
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
        isTitleShown = false;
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
                if (facingLeft ? Game.isKeyHeld(4112) : Game.isKeyHeld(8256)) {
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
                        || Game.isKeyPressed(12368)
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
                int counter;
                if ((counter = facingLeft ? lastStateRight : lastStateLeft) >= 19) {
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
                // Health is set to 0 only on frame 1 when cooldown2 is 0. The horizontal speed
                // drops to a quarter on every update of this state.
                if (animFrame == 1 && cooldown2 == 0) {
                    Game.health = 0;
                    child = null;
                }
                // This case returns, so a dying actor never reaches the input block.
                velX >>= 2;
                velY = 0;
                accelY = 0;
                if (isAnimationFinished()) {
                    Game.trigger(12);
                }
                return;

            // Attack states
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                velX = Game.player.facingLeft ? 0 : 0;
                isTitleShown = false;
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
                    Game.setEffect(true, 5);
                } else {
                    Game.effectLevel = 5;
                }
                if (isAnimationFinished()) {
                    chooseAction();
                }
                break;

            case 27:
            case 28: {
                int offset;
                if (facingLeft) {
                    offset = 31;
                } else {
                    offset = -31;
                }
                // The child appears 31 units to the side the player faces and 65 units above the
                // player.
                Game.player.spawnChildAt(0, Game.player.posX + offset, Game.player.posY - 65);
                velY = 0;
                velX = 0;
                isTouchMode = true;
                break;
            }

            case 29:
                if (isAnimationFinished()) {
                    if (Game.isBattleMode()) {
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
                    if (Game.isBattleMode()) {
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
                isTitleShown = false;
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
                int bX = Game.scrollX + 400 + Game.shakeOffset;

                Game.bannerLeft.setAnimation(0);
                Game.bannerLeft.posX = bX + 0;
                Game.bannerLeft.posY = 228;

                Game.bannerCenter.setAnimation(1);
                Game.bannerCenter.posX = bX + 232;
                Game.bannerCenter.posY = 228;

                Game.bannerRight.setAnimation(2);
                Game.bannerRight.posX = bX + 394;
                Game.bannerRight.posY = 228;

                isTitleShown = false;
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
        if (prevStateB != 2 && prevStateA != 2 && !inDeathZone()) {
            if (prevStateA == 6 || prevStateB == 6) {
                onEvent(18, 0, 0, this);
            }
            // Bit 8 blocks input for one update: it clears isTitleShown and then clears itself. An
            // attribute of 0 is raised to 1 here.
            if ((attribute & 8) != 0) {
                isTitleShown = false;
                attribute &= ~8;
            } else if (attribute == 0) {
                attribute = 1;
            }
            // Bit 4 skips the attack and item input for one update and then clears itself.
            if ((attribute & 4) != 0) {
                attribute &= ~4;
            } else if (isTitleShown && Game.isBattleMode()) {
                if (Game.isKeyPressed(65568)) {
                    if (attackType == 0) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        attackCount2++;
                        setAnimation(16);
                    } else if (attackType == 1) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        attackCount2++;
                        setAnimation(16);
                    } else if (attackType == 2) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        attackCount2++;
                        setAnimation(16);
                    } else if (attackType == 3) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        attackCount2++;
                        setAnimation(16);
                    } else if (attackType == 4) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        attackCount2++;
                        setAnimation(16);
                    } else if (attackType == 5) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        attackCount2++;
                        setAnimation(16);
                    }
                } else if (Game.isKeyPressed(128) && Game.stageIndex != 0) {
                    if (hasAction && Game.magicPower >= 0) {
                        Game.magicPower -= 0;
                        focusActor.setAnimation(15);
                    }
                } else if (Game.isKeyPressed(512) && Game.stageIndex != 0
                        && hasAction && Game.magicPower >= 0) {
                    Game.magicPower -= 0;
                    focusActor.setAnimation(16);
                }

                // Special attack of the current weapon
                if (attackType == 0) {
                    if (Game.isKeyPressed(1) && attackType == 0 && Game.weaponAmmo[0] > 0) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        Game.weaponAmmo[0] -= 0;
                        setAnimation(25);
                        canSwitch = false;
                        Game.trigger(63);
                        Game.swordEffect.setAnimation(0);
                    }
                } else if (attackType == 1) {
                    if (Game.isKeyPressed(1) && attackType == 1
                            && levelWidth != 0 && Game.weaponAmmo[1] > 0) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        Game.weaponAmmo[1] -= 0;
                        canSwitch = false;
                        if (levelWidth != 0) {
                            levelWidth--;
                        }
                        setAnimation(33);
                        Game.trigger(44);
                        Game.iceEffect.setAnimation(0);
                    }
                } else if (attackType == 2) {
                    if (Game.isKeyPressed(1) && attackType == 2
                            && levelWidth != 0 && Game.weaponAmmo[2] > 0) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        Game.weaponAmmo[2] -= 0;
                        setAnimation(36);
                        canSwitch = false;
                        if (levelWidth != 0) {
                            levelWidth--;
                        }
                        Game.trigger(62);
                        Game.stormEffect.setAnimation(0);
                    }
                } else if (attackType == 3) {
                    if (Game.isKeyPressed(1) && attackType == 3
                            && levelWidth != 0 && Game.weaponAmmo[3] > 0) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        Game.weaponAmmo[3] -= 0;
                        setAnimation(38);
                        canSwitch = false;
                        if (levelWidth != 0) {
                            levelWidth--;
                        }
                        Game.trigger(61);
                        Game.poisonEffect.setAnimation(0);
                    }
                } else if (attackType == 4) {
                    if (Game.isKeyPressed(1) && attackType == 4
                            && levelWidth != 0 && Game.weaponAmmo[4] > 0) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        Game.weaponAmmo[4] -= 0;
                        setAnimation(40);
                        canSwitch = false;
                        if (levelWidth != 0) {
                            levelWidth--;
                        }
                        Game.trigger(45);
                        Game.angelEffect.setAnimation(0);
                    }
                } else if (attackType == 5 && Game.isKeyPressed(1) && attackType == 5
                        && levelWidth != 0 && Game.weaponAmmo[5] > 0) {
                    velX = 0;
                    velY = 0;
                    accelY = 0;
                    Game.weaponAmmo[5] -= 0;
                    canSwitch = false;
                    if (levelWidth != 0) {
                        levelWidth--;
                    }
                    Game.trigger(63);
                    Game.swordEffect.setAnimation(0);
                }

                if (Game.isKeyPressed(2) && Game.primaryItem != -1) {
                    if (Game.itemCounts[Game.primaryItem] > 0) {
                        isSaved = true;
                        Game.useItem(Game.primaryItem);
                    }
                } else if (Game.isKeyPressed(8) && Game.secondaryItem != -1
                        && Game.itemCounts[Game.secondaryItem] > 0) {
                    isRestarting = true;
                    Game.useItem(Game.secondaryItem);
                }
            }

            // Cycle to the next weapon
            if (Game.isBattleMode() && !frozen && Game.isKeyPressed(1024) && isFlyKind(Game.player.state)) {
                if (Game.isShootingMode()) {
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
                    if (Game.isBattleMode()) {
                        setAnimation(2);
                    } else {
                        setAnimation(0);
                    }
                    hasAction = false;
                    levelHeight = 0;
                } else if (attackType == 1) {
                    Game.trigger(56);
                    setAnimation(32);
                    focusActor.sprite = Game.animations[50];
                    focusActor.setAnimation(0);
                    hasAction = true;
                    levelHeight = 0;
                } else if (attackType == 2) {
                    Game.trigger(56);
                    setAnimation(35);
                    focusActor.sprite = Game.animations[53];
                    focusActor.setAnimation(0);
                    hasAction = true;
                    levelHeight = 0;
                } else if (attackType == 3) {
                    Game.trigger(56);
                    setAnimation(37);
                    focusActor.sprite = Game.animations[51];
                    focusActor.setAnimation(0);
                    hasAction = true;
                    levelHeight = 0;
                } else if (attackType == 4) {
                    Game.trigger(56);
                    setAnimation(39);
                    focusActor.sprite = Game.animations[52];
                    focusActor.setAnimation(0);
                    hasAction = true;
                    levelHeight = 0;
                } else if (attackType == 5) {
                    Game.trigger(56);
                    hasAction = false;
                    levelHeight = 0;
                }
            }

            if (isHelpShown && Game.isKeyPressed(33024)) {
                knockBack(2560);
                if (child != null && child.kind == 65) {
                    releaseParent();
                }
            }

            // The fire flags were cleared before the switch, and nothing in between sets them, so
            // this branch needs a state to set them first.
            if (fireLeftHeld && Game.isKeyHeld(4112) || fireRightHeld && Game.isKeyHeld(8256)) {
                posX += facingLeft ? -20 : 20;
                velX = facingLeft ? -1536 : 1536;
                velY = -512;
            }

            if (grabHeld && (Game.isKeyHeld(16388) || Game.isKeyPressed(16388)
                    || facingLeft && (Game.isKeyHeld(8264) || Game.isKeyPressed(8264))
                    || !facingLeft && (Game.isKeyHeld(4114) || Game.isKeyPressed(4114)))) {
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
        if (Game.player.state != 25 && Game.player.state != 33 && Game.player.state != 36
                && Game.player.state != 38 && Game.player.state != 40) {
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
        isTitleShown = true;
        attackCount2 = 0;

        if (Game.idleMode == 1) {
            if (Game.isBattleMode()) {
                setAnimation(2);
            } else {
                setAnimation(0);
            }
        }

        if (Game.isBattleMode() && velY == 0 && (attribute & 8) == 0
                && (facingLeft ? Game.isKeyHeld(4112) && Game.isKeyHeld(4112) : Game.isKeyHeld(8256) && Game.isKeyHeld(8256))) {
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
            if (Game.isKeyHeld(4112) || Game.isKeyHeld(8256)) {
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
        if (Game.isKeyHeld(4112)) {
            if (facingLeft) {
                grounded = false;
                active2 = false;
                return turnAction();
            }
            if (attribute == 0) {
                velX = -4096;
                velX = isBlockedInDirection() ? 0 : velX;
                return true;
            }
            facingLeft = true;
        } else if (Game.isKeyHeld(8256)) {
            if (!facingLeft) {
                grounded = false;
                active2 = false;
                return turnAction();
            }
            if (attribute == 0) {
                velX = 4096;
                velX = isBlockedInDirection() ? 0 : velX;
                return true;
            }
            facingLeft = false;
        } else if (Game.isKeyHeld(16388)) {
            if (grounded) {
                return turnAction();
            }
            grounded = true;
            active2 = false;
        } else if (Game.isKeyHeld(33024)) {
            if (active2) {
                return turnAction();
            }
            active2 = true;
            grounded = false;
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
        if (state != 2 || !Game.isKeyHeld(49412)) {
            if (Game.slowTimer > 0) {
                setAnimation(2);
            } else if (Game.tick % 100 == 0 && Game.isBattleMode()) {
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
            } else if (state != 1 || isAnimationFinished() && parent == null) {
                if (Game.isBattleMode()) {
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

    private boolean turnAction() {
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

        // Vertical stepping takes priority over horizontal stepping. Only one of grounded and
        // active2 is set at a time by chooseAction().
        if (grounded) {
            velY = -1280;
        } else if (active2) {
            velY = 1280;
        } else if (facingLeft) {
            velX = -2048;
        } else if (!facingLeft) {
            velX = 2048;
        }

        // Sloped ground turns part of the horizontal speed into vertical speed
        if (prevStateB != 14 && prevStateB != 15) {
            if (prevStateB == 17 || prevStateB == 16) {
                velY = -velX >> 1;
            }
        } else {
            velY = velX >> 1;
        }

        return true;
    }

    /**
     * All eight trail slots start at the player's position, so the trail actor does not jump in
     * from old points. This must run after Game.player exists.
     */
    public static final void initTrail() {
        if (levelMap == null) {
            levelMap = new int[8][2];
        }
        if (focusActor == null) {
            focusActor = new Actor();
        }

        for (int i = 0; i < 8; i++) {
            levelMap[i][0] = Game.player.posX;
            levelMap[i][1] = Game.player.posY;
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
                            Game.player.hitBox[j] = focusActor.hitBox[j];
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
                            Game.player.hitBox[j] = focusActor.hitBox[j];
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
                        // Game.player.
                        current.posX = this.posX + (this.facingLeft ? -80 : 80);
                        current.posY = this.posY;
                        current.facingLeft = this.facingLeft;
                        current.getBounds();
                        current.depth = this.depth;
                        Game.addActor(current);
                        focusActor.setAnimation(1);
                    }
                    break;
                default:
                    // The eight slots form a shift register with the newest position in slot 0.
                    // The trail actor is drawn at slot 7, so on this path it trails the player by
                    // seven updates. Each update copies seven entries one step down before slot 0
                    // is overwritten.
                    for (int i2 = 7; i2 > 0; i2--) {
                        levelMap[i2][0] = levelMap[i2 - 1][0];
                        levelMap[i2][1] = levelMap[i2 - 1][1];
                    }
                    levelMap[0][0] = Game.player.posX;
                    levelMap[0][1] = Game.player.posY;
                    focusActor.posX = levelMap[7][0];
                    focusActor.posY = levelMap[7][1];
                    focusActor.flags = Game.player.flags;
                    // Player states 33 and 34 map to trail animations 1 and 2. Every other state,
                    // including 32, uses trail animation 1.
                    if (Game.player.state > 32 && Game.player.state <= 34) {
                        focusActor.setAnimation(Game.player.state - 32);
                    } else {
                        focusActor.setAnimation(1);
                    }
                    break;
            }
        }
    }
}
