public final class Actor implements Updatable {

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

    public int x;
    public int y;
    public int flags;
    public int state = -1;
    public int[] bounds;
    public int[] hitbox;
    public int timer;
    public int vx;
    public int vy;
    public int animDelta;
    public int posX;
    public int posY;
    public boolean flipped;
    public int hp;
    public static int sharedValue;
    static boolean sharedFlag = false;
    public static int sharedCount = 0;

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
                    this.vx = 0;
                    this.vy = 0;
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
                // Impact ends only once the hitbox touches the player's bounds; until then the
                // state holds.
                if (boxesOverlap(Game.player.bounds, this.hitbox)) {
                    setAnimation(state + 1);
                    return;
                }
                break;
            }
            case STATE_LANDED:
            case STATE_LANDED_2:
            case STATE_LANDED_3: {
                // Steer back inside the player's bounds
                if (this.posX < Game.player.bounds[0] + 3) {
                    vx = 4096;
                } else if (this.posX > Game.player.bounds[2] - 3) {
                    vx = -4096;
                } else {
                    vx = 0;
                }
                // Both leftward motion and standing still count as flipped.
                flipped = vx <= 0;

                if (this.posY < Game.player.bounds[1] + 20) {
                    vy = 2048;
                } else if (this.posY > Game.player.bounds[3] - 5) {
                    vy = -2048;
                } else {
                    vy = 0;
                }

                if (boxesOverlap(Game.player.bounds, this.bounds)) {
                    animDelta = 0;
                    vy = 0;
                    vx = 0;
                    // Landing snaps the vertical position to 5 below the player and stops all
                    // motion before the exit phase.
                    posY = Game.player.posY + 5;
                    setAnimation(state + 1);
                    return;
                }
                break;
            }
            case STATE_LANDED_EXIT: {
                // During exit the actor tracks the player horizontally every tick until its
                // animation ends.
                this.posX = Game.player.posX;
                if (this.isAnimationFinished()) {
                    Game.itemCount += Game.randomRange(4, 6);
                    Game.removeActor(this);
                    return;
                }
                break;
            }
            case STATE_LANDED_EXIT_2: {
                this.posX = Game.player.posX;
                if (isAnimationFinished()) {
                    // This group pays out the actor's own hp instead of a random amount.
                    Game.scoreTotal += this.hp;
                    Game.removeActor(this);
                    return;
                }
                break;
            }
            case STATE_LANDED_EXIT_3: {
                this.posX = Game.player.posX;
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

}
