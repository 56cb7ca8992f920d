/**
 * Game object driven by per-state AI methods; each method runs once per tick and dispatches on
 * state, where setAnimation both changes animation and moves the actor into the state of the same
 * number.
 */
public final class Actor implements Updatable {

    // SPRITE SYSTEM
    public int worldX;
    public int worldY;

    public int flags;
    public int state = -1;               //sprite states
    public int animFrame;            //current animation frame

    public int cooldown2;

    public int[] bounds, hitBox;
    public int[] attackBox;

    public int velX, velY;            //X, Y speeds
    public int accelY;
    public int posX, posY;
    public boolean isActive = false;
    public boolean active;
    public boolean facingLeft;           //movement direction

    public int nearbyCount;                  //proximity zone of the player

    public int timer;

    private int attackPower;

    public int maxHealth;
    public int health;

    public static int attackCount;

    public Actor parent;

    public static int damageDealt;
    public static int baseDamage, baseSpeed;
    public static boolean resetPending = false;
    boolean falling = false;

    public static int alarmLevel;

    public static int idleTimer;

    public boolean active3 = false;
    public int aiMode = 0; // 0 = toward, 1= bypass

    /**
     * Shared by every Actor instance, so one actor setting these flags affects all others of any
     * kind until something clears them.
     */
    static boolean enraged, backupRequested, ghostFlag, ambushing, lastFacing;
    static int bossHits, bossLevel;

    /**
     * monster AI
     */
    private void updateMonsterAi() {
        boolean okToAttack = true;
        // Recomputed every tick before the state switch, so the idle branches below always read
        // this tick's zone.
        nearbyCount = getHitZoneE();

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
                facingLeft = Game.player.posX < posX;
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
                        if (nearbyCount == 1) {
                            if (Game.random(0, 100) < 20)
                                setAnimation(11);
                            else
                                setAnimation(12);
                            // Returning skips the timer reset, so timer stays at or below zero and
                            // the next idle tick decides again at once.
                            return;
                        } else if (nearbyCount == 2) {
                            setAnimation(12);
                            return;
                        } else if (nearbyCount == 3) {
                            if (Game.random(0, 100) < 20)
                                setAnimation(13);
                            // With an 80% chance nothing is chosen and the early return keeps the
                            // timer expired, so this zone re-rolls every tick until the 20% hit.
                            return;
                        } else {
                            if (nearbyCount <= 0) {
                                setAnimation(2);
                                // Speeds are scaled by 100, so random(8, 16) gives a horizontal
                                // speed such as 8 * 100 = 800 toward the player.
                                velX = facingLeft ?
                                        -Game.random(8, 16) * 100 :
                                        Game.random(8, 16) * 100;
                                // Vertical speed is a fixed 512 toward the player's row; velY is
                                // never zero here.
                                velY = Game.player.posY >= posY ? 32 * 16 : -32 * 16;
                            } else {
                                setAnimation(1);
                                velX = facingLeft ?
                                        -Game.random(10, 15) * 100 :
                                        Game.random(10, 15) * 100;

                                if (aiMode == 0) {

                                    velY = Game.player.posY >= posY ? 32 * 16 : -32 * 16;
                                } else {

                                    if (Game.player.isToLeftOf(this)) {
                                        if (Math.abs(Game.player.posY - posY) < 10) {
                                            velY = Game.player.posY >= posY ? -32 * 16 : 32 * 16;
                                        } else {
                                            velY = 0;
                                        }
                                    } else {
                                        velY = Game.player.posY >= posY ? 32 * 16 : -32 * 16;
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

                if (Math.abs(Game.player.posY - posY) <= 10) {
                    // Halving vertical speed near the player's row eases the approach so it does
                    // not overshoot; repeated halving drops it toward zero over several ticks.
                    velY >>= 1;
                }

                if(timer <= 0) {
                    // About a 60% chance to keep walking, otherwise return to idle; the new timer
                    // is drawn from random(2, 12).
                    if(Game.random(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.random(8, 16) * 100 :
                                Game.random(8, 16) * 100;
                        velY = Game.player.posY >= posY ? 32*16 : -32*16;
                    }else{
                        setAnimation(0);
                    }
                    timer = Game.random(2, 12 );
                    return;
                }
                break;
            case 2:
                // Walking
                updatePhysics(false, true);
                --timer;
                if(timer <= 0) {
                    if(Game.random(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.random(8, 16) * 100 :
                                Game.random(8, 16) * 100;
                        velY = Game.player.posY >= posY ? 32*16 : -32*16;
                    }else{
                        setAnimation(0);
                    }
                    timer = Game.random(2, 12 );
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
                    if(Game.random(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.random(8, 16) * 100 :
                                Game.random(8, 16) * 100;
                        velY = Game.player.posY >= posY ? 32*16 : -32*16;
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
                    // Clearing okToAttack keeps tryAttack below from running on the tick this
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
                                Game.loadStage(true);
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
                    if(Game.random(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.random(8, 16) * 100 :
                                Game.random(8, 16) * 100;
                        velY = Game.player.posY >= posY ? 32*16 : -32*16;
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
                // damage is applied only while cooldown2 is 0.
                if(hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox)) {
                    if(cooldown2 == 0) {
                        Game.player.onEvent(4, attackPower, 0, this);
                    }
                }
                if(isAnimationFinished()) {
                    if(Game.random(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.random(8, 16) * 100 :
                                Game.random(8, 16) * 100;
                        velY = Game.player.posY >= posY ? 32*16 : -32*16;
                    }else{
                        setAnimation(0);
                    }
                    timer = 10;
                }
                break;
            case 12:

                // Attack
                velY = 0;velX = 0;
                if(hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox)) {
                    if(cooldown2 == 0) {
                        Game.player.onEvent(4, attackPower, 0, this);
                    }
                }

                if(isAnimationFinished()) {
                    if(Game.random(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.random(8, 16) * 100 :
                                Game.random(8, 16) * 100;
                        velY = Game.player.posY >= posY ? 32*16 : -32*16;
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
                if(hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox)) {
                    if(cooldown2 == 0) {
                        Game.player.onEvent(4, attackPower, 0, this);
                    }
                }
                if(isAnimationFinished()) {
                    if(Game.random(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.random(8, 16) * 100 :
                                Game.random(8, 16) * 100;
                        velY = Game.player.posY >= posY ? 32*16 : -32*16;
                    }else{
                        setAnimation(0);
                    }
                    timer = 10;
                }
                break;
        }

        // The contact attack runs when the state allows it, or regardless of state while isOnIce()
        // holds; on success the player's health is set to 3.
        if((okToAttack || isOnIce()) && tryAttack(10)) {
            Game.player.health = 3;
        }
    }

    /**
     * wolf AI
     */
    private void updateWolfAi() {
        boolean okToAttack = true;
        nearbyCount = getProximityZone();

        // Facing is frozen in these states and also while the parent is falling.
        if(state != 5 && state != 3 && state != 4 && state != 6 && state != 11 && state != 12 &&
                (parent == null || !parent.falling)) {
            facingLeft = Game.player.posX < posX;
        }

        // A falling parent overrides all state logic: the wolf is forced right at speed 2048 in
        // state 2 and returns before the switch.
        if (parent != null && parent.falling){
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
                    if (nearbyCount == 3 && Game.random(0, 100) > Updatable.ATTACK_CHANCE[Game.difficulty]) {
                        setAnimation(8);
                        return;
                    }
                    if (timer <= 0) {
                        setAnimation(2);
                        // Fixed horizontal speed 32 * 48 = 1536, faster than the random 800 to
                        // 1600 used after attacks.
                        velX = facingLeft ? -32 * 48 : 32 * 48;
                        if (aiMode == 0) {

                            velY = Game.player.posY >= posY ? 16 * 16 : -16 * 16;
                        } else {

                            if (Game.player.isToLeftOf(this)) {
                                if (Math.abs(Game.player.posY - posY) < 10) {
                                    velY = Game.player.posY >= posY ? -16 * 16 : 16 * 16;
                                } else {
                                    velY = 0;
                                }
                            } else {
                                velY = Game.player.posY >= posY ? 16 * 16 : -16 * 16;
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
                if (nearbyCount == 2) {
                    //attack player
                    if (isFacingAway(Game.player, this)) {

                        if (Game.random(0, 100) < Updatable.ATTACK_CHANCE[0]) {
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
                if(!isActive && nearbyCount == 1 && Game.random(0, 100) < Updatable.ATTACK_CHANCE[0])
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
                if(Game.getTile(bounds[0] / 20, bounds[3] / 20 - 1) < 12 &&
                        Game.getTile(bounds[2] / 20, bounds[3] / 20 - 1) < 12) {
                    // Recoil runs opposite to facing, away from the player, at 80 * 16 = 1280.
                    velX = facingLeft ? 80 * 16 : -80*16;
                }
                if(isAnimationFinished()) {
                    if(Game.random(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.random(8, 16) * 100 :
                                Game.random(8, 16) * 100;
                        velY = Game.player.posY >= posY ? 32*16 : -32*16;
                    }else{
                        setAnimation(0);
                    }
                    timer = 18;
                }
                break;
            case 4:

                velY = 0;velX = 0;
                okToAttack = false;
                if(Game.getTile(bounds[0] / 20, bounds[3] / 20 - 1) < 12 &&
                        Game.getTile(bounds[2] / 20, bounds[3] / 20 - 1) < 12) {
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
                                Game.loadStage(true);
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
                    if(Game.random(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.random(8, 16) * 100 :
                                Game.random(8, 16) * 100;
                        velY = Game.player.posY >= posY ? 32*16 : -32*16;
                    }else{
                        setAnimation(0);
                    }
                    timer = 18;
                }
                break;
            case 8:

                // Attack
                velY = 0;velX = 0;
                if(hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox)) {
                    if(cooldown2 == 0) {
                        Game.player.onEvent(4, attackPower, 0, this);
                    }
                }
                if(isAnimationFinished()) {
                    if(Game.random(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.random(8, 16) * 100 :
                                Game.random(8, 16) * 100;
                        velY = Game.player.posY >= posY ? 32*16 : -32*16;
                    }else{
                        setAnimation(0);
                    }
                    timer = 18;
                }
                break;
            case 9:

                velY = 0;velX = 0;
                if(hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox)) {
                    if(cooldown2 == 0) {
                        Game.player.onEvent(4, attackPower, 0, this);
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
                    if(Game.random(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.random(8, 16) * 100 :
                                Game.random(8, 16) * 100;
                        velY = Game.player.posY >= posY ? 32*16 : -32*16;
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
                posY = Game.player.posY - 10;
                okToAttack = false;
                // A grab happens only on animation frame 2 in zone 3, and only if no other actor
                // already holds the player; the player's parent becomes this wolf.
                if(nearbyCount == 3 && animFrame == 2 && hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox)) {
                    if(cooldown2 == 0) {
                        if (Game.player.parent == null) {
                            Game.player.parent = this;
                            Game.player.onEvent(42, attackPower, 0, this);
                            return;
                        }
                    }
                }else if(Game.player.parent == null && hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox)) {
                    if(cooldown2 == 0) {
                        Game.player.onEvent(4, attackPower, 0, this);
                    }
                }

                if(isAnimationFinished()) {

                    // If the grab stuck, move into the carry state and place the wolf relative to
                    // the player; alarmLevel is reset so updateAlarm starts from zero.
                    if(Game.player.parent == this) {
                        setAnimation(11);
                        Game.player.setAnimation(28);
                        posX = Game.player.posX - 0;
                        posY = Game.player.posY - -30;
                        alarmLevel = 0;
                }else{
                        timer = 18;
                        if(Game.random(0, 10) < 6 ) {
                            setAnimation(2);
                            velX = facingLeft ?
                                    -Game.random(8, 16) * 100 :
                                    Game.random(8, 16) * 100;
                            velY = Game.player.posY >= posY ? 32*16 : -32*16;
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
                facingLeft = !Game.player.facingLeft;
                okToAttack = false;
                // Once updateAlarm reports true, the player is released and the wolf moves on to
                // the throw in state 12.
                if(updateAlarm(0x10020)) {
                    posY = Game.player.posY - 10;
                    setAnimation(12);
                    Game.player.setAnimation(29);
                    Game.player.parent = null;
                    alarmLevel = 0;

                }
                break;
            case 12:

                // Carry throw
                velY = 0;
                okToAttack = false;
                if(Game.getTile(bounds[0] / 20, bounds[3] / 20 - 1) < 12 &&
                        Game.getTile(bounds[2] / 20, bounds[3] / 20 - 1) < 12) {
                    // The throw slide is 128 * 20 = 2560, again opposite to facing.
                    velX = facingLeft ? 128 * 20 : -128*20;
                }
                if(isAnimationFinished()) {
                    if(Game.random(0, 10) < 6 ) {
                        setAnimation(2);
                        velX = facingLeft ?
                                -Game.random(8, 16) * 100 :
                                Game.random(8, 16) * 100;
                        velY = Game.player.posY >= posY ? 32*16 : -32*16;
                    }else{
                        setAnimation(0);
                    }
                    timer = 18;
                }
                break;
        }

        if((okToAttack || isOnIce()) && tryAttack(5)) {
            Game.player.health = 3;
        }
    }

    /**
     * AI of the enemy with combo and summon attacks
     */
    private void updateBirdAi() {
        boolean okToAttack = true;
        // Marks this actor each tick for code outside these methods that reads active3.
        active3 = true;
        int dx = Math.abs(Game.player.posX - posX);
        int dy = Math.abs(Game.player.posY - posY);
        nearbyCount = getHitZoneB();

        // States 9 and 19 to 21 are the death sequence and 6 is the hit reaction; facing stays
        // fixed in all of them.
        if(state != 9 && state != 6 && state != 19 && state != 20 &&
                state != 21) {
            facingLeft = Game.player.posX < posX;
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
                        if (health < maxHealth/2 && Game.random(0, 10) < 1) {
                            backupRequested = true;
                            setAnimation(15);
                            return;

                        } else
                            if (health < maxHealth*20/100 && Game.random(0, 10) < 1) {
                                setAnimation(16);
                                return;

                            }
                        // Each check rolls random again, so the real odds are chained: 30% for
                        // attack 12, then 60% of the rest for 13, and so on.
                        if (nearbyCount == 1) {
                            if (Game.random(0, 10) < 3) {
                                setAnimation(12);
                                return;
                            } else if (Game.random(0, 10) < 6) {
                                setAnimation(13);
                                return;
                            } else if (Game.random(0, 10) < 9) {
                                setAnimation(14);
                                return;
                            } else if (Game.random(0, 10) < 10) {

                                // Enraged chains attacks 12, 13 and 14 into one combo; attack 14
                                // clears the flag again.
                                enraged = true;
                                setAnimation(12);
                                return;
                            }
                        }
                        if (nearbyCount <= 0) {
                            setAnimation(2);
                            velX = facingLeft ?
                                    -Game.random(7, 15) * 150 :
                                    Game.random(7, 15) * 150;
                            velY = Game.player.posY >= posY ? 32 * 16 : -32 * 16;
                        } else {
                            setAnimation(2);
                            velX = facingLeft ?
                                    -Game.random(7, 15) * 150 :
                                    Game.random(7, 15) * 150;

                            if (aiMode == 0) {
                                velY = Game.player.posY >= posY ? 32 * 16 : -32 * 16;
                            } else {
                                if (Game.player.isToLeftOf(this)) {
                                    if (Math.abs(Game.player.posY - posY) < 10) {
                                        velY = Game.player.posY >= posY ? -32 * 16 : 32 * 16;
                                    } else {
                                        velY = 0;
                                    }
                                } else {
                                    velY = Game.player.posY >= posY ? 32 * 16 : -32 * 16;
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
                    timer = Game.random(2, 15 );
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

                if (hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox)) {
                    if (cooldown2 == 0) {
                        Game.player.onEvent(4, attackPower, 0, this);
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

                if (hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox)) {
                    if (cooldown2 == 0) {
                        Game.player.onEvent(4, attackPower, 0, this);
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

                if (hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox)) {
                    if (cooldown2 == 0) {
                        Game.player.onEvent(4, attackPower, 0, this);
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
                    bossHits = Game.player.posX;
                    bossLevel = Game.player.posY;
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
                if(hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox)) {
                    if(cooldown2 == 0) {
                        Game.player.onEvent(4, attackPower, 0, this);
                    }
                }
                if(isAnimationFinished()) {
                    setAnimation(1);
                }
                break;

            case 18:

                velY = 0;velX = 0;
                if(hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox)) {
                    if(cooldown2 == 0) {
                        Game.player.onEvent(4, attackPower, 0, this);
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

        // The boss uses 6 as the tryAttack argument, where the monster uses 10 and the wolf 5.
        if((okToAttack || isOnIce()) && tryAttack(6)) {
            Game.player.health = 3;
        }
    }
}
