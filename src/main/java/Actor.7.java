/**
 * Enemy actor whose per-frame behaviour is a state machine keyed on state; each think method maps
 * state numbers to animations, and setAnimation is what moves an actor between states.
 */
public final class Actor implements Updatable {

    public static Actor current;
    public static Actor playerSprite;
    public int state = -1, velY, velX, timer, nearbyCount;
    public boolean isActive = false, facingLeft, airborne, active3 = false;
    public static boolean resetPending = false;
    public static int idleTimer;
    public static int attackCount, globalTick;
    public int animFrame, aiMode = 0;
    public int cooldown2;
    public int maxHealth, health;
    public int[] bounds;
    public int[] hitBox;
    public int type, subType, flags, offsetX, offsetY, posX, posY;

    private void thinkWalker() {
        int f = 1;
        nearbyCount = getHitZoneF();
        // States listed here keep their current facing, so an actor committed to those animations
        // does not turn mid-move; every other state faces the player each frame.
        if (this.state != 13 && this.state != 8 && this.state != 3 && this.state != 9 && this.state != 5 && this.state != 4) {
            this.facingLeft = (Game.player.posX < this.posX);
        }
        switch (this.state) {
            case 13:
                // A hitBox whose first and third entries are equal has zero width and never deals
                // damage, so only active frames of the attack hit; cooldown2 must also be zero.
                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.player.bounds, this.hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                // Unlike the other attack states, this one keeps driving forward at a fixed
                // horizontal speed of 3840 while the animation plays.
                this.velX = this.facingLeft ? -3840 : 3840;
                if (this.isAnimationFinished()) {
                    // After an attack, Game.random(0, 10) < 6 picks the walk-off animation 2 about
                    // six times in ten, otherwise idle 0; both arm timer with 20.
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(2);
                        // Horizontal speed is 800 to 1600 or more in steps of 100, signed toward
                        // the player; the vertical speed only gives the sign of the player's side,
                        // at a fixed size of 512.
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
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
                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.player.bounds, this.hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (this.isAnimationFinished()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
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
                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.player.bounds, this.hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (this.isAnimationFinished()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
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
                // Clearing f here keeps this state from calling tryAttack at the end of the method
                // unless isOnIce is true.
                f = 0;
                if (this.isAnimationFinished()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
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
                f = 0;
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
                        Game.killCount++;
                        if (Game.killCount >= 10) {
                            Game.stageDone = true;
                            Game.stage++;
                            Game.loadStage(true);
                            Game.killCount = 0;
                            System.out.println(new StringBuffer().append("Guai4 ").append(Game.stage).toString());
                        }
                    }

                }
                // This state returns rather than breaking, so the tryAttack check after the switch
                // is never reached while it plays.
                return;
            case 7:
                f = 0;
                if (this.isAnimationFinished()) {
                    this.setAnimation(10);
                }
                break;
            case 1:
                this.updatePhysics(false, true);
                this.timer--;
                // Within 10 units of the player's height, vertical speed is halved each frame, so
                // the approach eases in instead of overshooting that row.
                if (Math.abs(Game.player.posY - this.posY) <= 10) {
                    this.velY >>= 1;
                }
                // When the move timer runs out, the actor goes back to idle with a fresh random
                // wait, and the method returns before the tryAttack check.
                if (this.timer <= 0) {
                    this.setAnimation(0);
                    this.timer = Game.random(2, 12);
                    return;
                }
                break;
            case 2:
                this.updatePhysics(false, true);
                this.timer--;
                if (this.timer <= 0) {
                    this.setAnimation(0);
                    this.timer = Game.random(2, 12);
                    return;
                }
                break;
            case 6:
                this.velY = 0;
                this.velX = 0;
                f = 1;
                if (this.isAnimationFinished()) {
                    this.setAnimation(7);
                    f = 0;
                }
                break;
            case 5:
                f = 1;
                if (this.isAnimationFinished()) {
                    this.setAnimation(7);
                    f = 0;
                }
                break;
            case 4:
                this.velY = 0;
                this.velX = 0;
                f = 1;
                if (this.isAnimationFinished()) {
                    this.setAnimation(7);
                    f = 0;
                }
                break;
            case 3:
                this.velY = 0;
                f = 1;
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
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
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
                    // nearbyCount comes from getHitZoneF; 1 chooses attack 12 about three times in
                    // ten and attack 11 otherwise, 2 chooses attack 14, and zero or below walks
                    // toward the player.
                    if (this.nearbyCount == 1) {
                        if (Game.random(0, 100) < 30) {
                            this.setAnimation(12);
                        } else {
                            this.setAnimation(11);
                        }
                        return;
                    }
                    if (this.nearbyCount == 2) {
                        this.setAnimation(14);
                        return;
                    }

                    if (this.nearbyCount <= 0) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    } else {
                        // A positive count other than 1 or 2 uses the faster move 1, at 1000 to
                        // 1500 or more in steps of 100.
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(10, 15) * 100 : Game.random(10, 15) * 100;
                        if (this.aiMode == 0) {
                            if (Game.player.posY >= this.posY) {
                                this.velY = 512;
                            } else {
                                this.velY = -512;
                            }
                        } else if (Game.player.isToLeftOf(this)) {
                            if (Math.abs(Game.player.posY - this.posY) < 10) {
                                if (Game.player.posY >= this.posY) {
                                    this.velY = -512;
                                } else {
                                    this.velY = 512;
                                }
                            } else {
                                this.velY = 0;
                            }
                        } else if (Game.player.posY >= this.posY) {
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
        // tryAttack runs when f is still set or the actor is on ice; if it returns true the
        // player's health is set to 3.
        if ((f != 0 || this.isOnIce()) && this.tryAttack(11)) {
            Game.player.health = 3;
        }
    }
    private int attackPower;
    /*Ai Boss*/
    static int bossHits, bossTimer, bossPhase, bossLevel;
    static boolean ghostFlag, lastFacing;
    static boolean backupRequested, enraged, ambushing;

    /**
     * Boss behaviour. The teleport and ambush moves keep positions in the shared static fields, so
     * only one boss at a time can use them reliably.
     */
    private void thinkBoss() {
        // active3 is set on every call, so any actor that has run this method at least once keeps
        // it true.
        active3 = true;
        // dx and dy are computed but not read in this method.
        int dx = Math.abs(Game.player.posX - this.posX);
        int dy = Math.abs(Game.player.posY - this.posY);
        int f = 1;
        this.nearbyCount = getHitZoneA();
        // The boss keeps its facing during the teleport and defeat states listed here.
        if (this.state != 9 && this.state != 6 && this.state != 19 && this.state != 20 && this.state != 21) {
            this.facingLeft = (Game.player.posX < this.posX);
        }
        switch (this.state) {
            case 24:

                this.velX = 0;
                // Vertical speed 80 * 64 = 5120 drives the fall onto the player's column.
                this.velY = 80 * 64;
                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.player.bounds, this.hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                // Shake strength is applied only during animation frames 15 to 17; on the other
                // frames only shakeTime is set to 5.
                if (animFrame >= 15 && animFrame <= 17) {
                    Game.shake(true, 5);
                } else {
                    Game.shakeTime = 5;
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
                        bossHits = Game.player.posX;
                        bossLevel = Game.player.posY;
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
                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.player.bounds, this.hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                // During frames 12 to 17 the boss stops moving while the shake is applied.
                if (animFrame >= 12 && animFrame <= 17) {
                    Game.shake(true, 5);
                    this.velY = 0;
                    this.velX = 0;
                } else {
                    Game.shakeTime = 5;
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
                        bossHits = Game.player.posX;
                        bossLevel = Game.player.posY;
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

                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.player.bounds, this.hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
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

                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.player.bounds, this.hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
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
                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.player.bounds, this.hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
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
                f = 0;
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
                f = 1;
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
                    this.timer = Game.random(2, 30);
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
                    if (this.health < this.maxHealth / 2 && Game.random(0, 10) < 1) {
                        backupRequested = true;
                        this.setAnimation(23);
                        return;
                    }
                    // The integer maths multiplies before dividing so that small maxHealth values
                    // do not shrink to 0; 15 * 20 / 100 is 3.
                    if (this.health < this.maxHealth * 20 / 100 && Game.random(0, 10) < 1) {
                        backupRequested = true;
                        this.setAnimation(25);
                        return;
                    }
                    if (this.nearbyCount == 1) {
                        // Each branch draws a new random number, so the real odds are 3 in 10 for
                        // 12, about 4.2 in 10 for 13, about 2.5 in 10 for 14, and the rest for the
                        // enraged chain.
                        if (Game.random(0, 10) < 3) {
                            this.setAnimation(12);
                            return;
                        } else if (Game.random(0, 10) < 6) {
                            this.setAnimation(13);
                            return;
                        } else if (Game.random(0, 10) < 9) {
                            this.setAnimation(14);
                            return;
                        } else if (Game.random(0, 10) < 10) {
                            enraged = true;
                            this.setAnimation(12);
                            return;
                        }
                    }

                    if (this.nearbyCount <= 0) {
                        this.setAnimation(2);
                        // Boss walking speed is 560 to 1120 or more in steps of 80, slower than
                        // the other kinds, with vertical speed 256 unless aiMode uses the 512
                        // branches below.
                        int speed = 80;
                        int randSpeed = Game.random(7, 15) * speed;
                        this.velX = this.facingLeft ? -randSpeed : randSpeed;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(2);
                        int speed = 80;
                        int randSpeed = Game.random(7, 15) * speed;
                        this.velX = this.facingLeft ? -randSpeed : randSpeed;
                        if (this.aiMode == 0) {
                            if (Game.player.posY >= this.posY) {
                                this.velY = 256;
                            } else {
                                this.velY = -256;
                            }
                        } else if (Game.player.isToLeftOf(this)) {
                            if (Math.abs(Game.player.posY - this.posY) < 10) {
                                if (Game.player.posY >= this.posY) {
                                    this.velY = -512;
                                } else {
                                    this.velY = 512;
                                }
                            } else {
                                this.velY = 0;
                            }
                        } else if (Game.player.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    }

                    this.timer = 15;
                }
                break;
        }
        if ((f != 0 || this.isOnIce()) && this.tryAttack(13)) {
            Game.player.health = 3;
        }
    }
    public Actor parent;

    /**
     * Chaser behaviour. Attack 13 removes the actor once its animation ends, so it acts as a
     * one-shot attack.
     */
    private void thinkChaser() {
        int f = 1;
        nearbyCount = getHitZoneI();
        // State 7 is also on the list here, so the chaser keeps its facing during the recovery
        // animation.
        if (state != 8 && state != 3 && state != 9 && state != 5 && state != 4 && state != 7) {
            facingLeft = (Game.player.posX < posX);
        }
        switch (state) {
            case 13:
                this.velY = 0;
                this.velX = 0;
                if (hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (this.isAnimationFinished()) {
                    Game.removeActor(this);
                }
                break;
            case 12:
                this.velY = 0;
                this.velX = 0;
                if (hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (this.isAnimationFinished()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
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
                if (hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (this.isAnimationFinished()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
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
                f = 0;
                if (this.isAnimationFinished()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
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
                f = 0;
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
                f = 0;
                if (this.isAnimationFinished()) {
                    this.setAnimation(10);
                }
                break;
            case 1:
                this.updatePhysics(false, true);
                this.timer--;
                if (Math.abs(Game.player.posY - this.posY) <= 10) {
                    this.velY >>= 1;
                }
                if (this.timer <= 0) {
                    this.setAnimation(0);
                    this.timer = Game.random(2, 12);
                    return;
                }
                break;
            case 2:
                this.updatePhysics(false, true);
                this.timer--;
                if (this.timer <= 0) {
                    this.setAnimation(0);
                    this.timer = Game.random(2, 12);
                    return;
                }
                break;
            case 5:
                f = 1;
                if (this.isAnimationFinished()) {
                    this.setAnimation(7);
                    f = 0;
                }
                break;
            case 4:
                this.velY = 0;
                this.velX = 0;
                f = 1;
                if (this.isAnimationFinished()) {
                    this.setAnimation(7);
                    f = 0;
                }
                break;
            case 3:
                this.velY = 0;
                f = 1;
                this.velX = this.facingLeft ? 0 : 0;
                if (resetPending) {
                    this.animFrame = 0;
                    resetPending = false;
                }
                if (this.isAnimationFinished()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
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
                    // nearbyCount 2, from getHitZoneI, chooses attack 11 about seven times in ten
                    // and attack 12 otherwise; 1 always chooses 12.
                    if (this.nearbyCount == 2) {
                        if (Game.random(0, 100) < 70) {
                            this.setAnimation(11);
                        } else {
                            this.setAnimation(12);
                        }
                        return;
                    }
                    if (this.nearbyCount == 1) {
                        this.setAnimation(12);
                        return;
                    }
                    if (this.nearbyCount <= 0) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    } else {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(10, 15) * 100 : Game.random(10, 15) * 100;
                        if (this.aiMode == 0) {
                            if (Game.player.posY >= this.posY) {
                                this.velY = 512;
                            } else {
                                this.velY = -512;
                            }
                        } else if (Game.player.isToLeftOf(this)) {
                            if (Math.abs(Game.player.posY - this.posY) < 10) {
                                if (Game.player.posY >= this.posY) {
                                    this.velY = -512;
                                } else {
                                    this.velY = 512;
                                }
                            } else {
                                this.velY = 0;
                            }
                        } else if (Game.player.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    }

                    this.timer = 15;
                }
                break;
        }
        if ((f != 0 || this.isOnIce()) && this.tryAttack(4)) {
            Game.player.health = 3;
        }
    }

    /**
     * Shooter behaviour. nearbyCount comes from getHitZoneD and can reach 3 for the ambush attack
     * 13.
     */
    private void thinkShooter() {
        int f = 1;
        this.nearbyCount = getHitZoneD();
        if (this.state != 8 && this.state != 3 && this.state != 9 && this.state != 5 && this.state != 4) {
            this.facingLeft = (Game.player.posX < this.posX);
        }
        switch (this.state) {
            case 13:
                this.velY = 0;
                this.velX = 0;
                // Attack 13 sets the same static ambushing and lastFacing fields that the boss
                // uses.
                ambushing = true;
                lastFacing = this.facingLeft;

                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.player.bounds, this.hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (this.isAnimationFinished()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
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
                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.player.bounds, this.hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (this.isAnimationFinished()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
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
                if (this.hitBox[0] != this.hitBox[2] && intersects(Game.player.bounds, this.hitBox) && cooldown2 == 0) {
                    Game.player.onEvent(4, attackPower, 0, this);
                }
                if (this.isAnimationFinished()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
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
                f = 0;
                if (this.isAnimationFinished()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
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
                f = 0;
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
                f = 0;
                if (this.isAnimationFinished()) {
                    this.setAnimation(10);
                }
                break;
            case 1:
                this.updatePhysics(false, true);
                this.timer--;
                if (Math.abs(Game.player.posY - this.posY) <= 10) {
                    this.velY >>= 1;
                }
                if (this.timer <= 0) {
                    this.setAnimation(0);
                    this.timer = Game.random(2, 12);
                    return;
                }
                break;
            case 2:
                this.updatePhysics(false, true);
                this.timer--;
                if (this.timer <= 0) {
                    this.setAnimation(0);
                    this.timer = Game.random(2, 12);
                    return;
                }
                break;
            case 5:
                f = 1;
                if (this.isAnimationFinished()) {
                    this.setAnimation(7);
                    f = 0;
                }
                break;
            case 4:
                this.velY = 0;
                this.velX = 0;
                f = 1;
                if (this.isAnimationFinished()) {
                    this.setAnimation(7);
                    f = 0;
                }
                break;
            case 3:
                this.velY = 0;
                f = 1;
                this.velX = this.facingLeft ? 0 : 0;
                if (resetPending) {
                    this.animFrame = 0;
                    resetPending = false;
                }
                if (this.isAnimationFinished()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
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
                    if (this.nearbyCount == 1) {
                        if (Game.random(0, 100) < 20) {
                            this.setAnimation(11);
                        } else {
                            this.setAnimation(12);
                        }
                        return;
                    }
                    if (this.nearbyCount == 2) {
                        this.setAnimation(12);
                        return;
                    }
                    // At range 3, the shooter starts attack 13 only one time in five; otherwise it
                    // returns with its timer unchanged, so it tries again on each following frame.
                    if (this.nearbyCount == 3) {
                        if (Game.random(0, 100) < 20) {
                            this.setAnimation(13);
                        }
                        return;
                    }
                    if (this.nearbyCount <= 0) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    } else {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(10, 15) * 100 : Game.random(10, 15) * 100;
                        if (this.aiMode == 0) {
                            if (Game.player.posY >= this.posY) {
                                this.velY = 512;
                            } else {
                                this.velY = -512;
                            }
                        } else if (Game.player.isToLeftOf(this)) {
                            if (Math.abs(Game.player.posY - this.posY) < 10) {
                                if (Game.player.posY >= this.posY) {
                                    this.velY = -512;
                                } else {
                                    this.velY = 512;
                                }
                            } else {
                                this.velY = 0;
                            }
                        } else if (Game.player.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    }

                    this.timer = 15;
                }
                break;
        }
        if ((f != 0 || this.isOnIce()) && this.tryAttack(9)) {
            Game.player.health = 3;
        }
    }
}
