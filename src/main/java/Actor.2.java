// Actor.java: one part of the Actor class. This part holds the field declarations,
// the boost timer update, the attack handling and the static reset.
// Used here, declared in other parts:
//   final void setAnimation(int state)
//   static final boolean intersects(int[] is, int[] is1)
//   private static boolean isPlayerGrounded()
public final class Actor implements Updatable {
    public int worldX;
    public int worldY;
    public int state = -1;
    public int animFrame;
    public int cooldown2;
    public int elapsedTicks;
    public int[] bounds;
    public int posX;
    public int posY;
    public boolean facingLeft;
    public boolean dropping;
    public int kind;
    public int health;
    public int defense;
    public int chaseRange;
    public static int attackCount;
    public static boolean paused;
    public static int globalTick;
    public static Actor current;
    public static Actor playerSprite;
    public static boolean resetPending = false;
    public int[] historyX = new int[5];
    public int[] historyY = new int[5];
    public static int countA;
    public static int countB;
    public static int baseDamage2;
    public static int attackCooldown;
    public static int loadProgress;
    private static boolean boostPending = true;
    static long boostTime;
    static boolean boostDisabled = true;
    public static Actor currentSprite = null;
    static Actor[] fighters = new Actor[32];
    private static boolean forceAttack;
    public static int alarmLevel;
    static boolean isBossFlash;
    public static int attackType;

    /**
     * Runs the timed attack boost on slot 0 of Game.attackPower. A boostTime of 0 means no boost
     * has started yet, so none of the time checks fire until the first boost is applied.
     */
    private static boolean updateBoostTimer() {
        long elapsed = Game.currentTime - boostTime;

        // after 30 seconds a new boost may start
        if (elapsed >= 30000L && boostTime != 0L) {
            boostPending = true;
        }

        // after 20 seconds, roll back the boost
        if (elapsed >= 20000L && boostTime != 0L) {
            Game.attackPower[0] = loadProgress;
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
            loadProgress = Game.attackPower[0];
            Game.attackPower[0] += Game.attackPower[0] / 5;
            boostTime = Game.currentTime;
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
        Game.player = null;
        Game.partner = null;
        for (int i = 0; i < 32; i++) fighters[i] = null;
        alarmLevel = 0;
    }

    static boolean enabled = true;
    boolean canCombo = false;

    /**
     * Resolves one hit against this actor. It returns false, with no state change, unless the
     * player is grounded and either the player or the current helper overlaps this actor's bounds.
     */
    private boolean tryAttack(int actionType) {

        // This check must stay first, because the next statement dereferences Game.player.
        if (!isPlayerGrounded()) return false;

        // A hitBox whose [0] and [2] are equal has zero width and is treated as inactive. Vertical
        // distance must also be under 25600 world units.
        boolean nearEnemy = (Game.player.hitBox[0] != Game.player.hitBox[2]) &&
                intersects(bounds, Game.player.hitBox) &&
                Math.abs(worldY - Game.player.worldY) < 25600;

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
                if (Game.player.state == comboMoves[i][0]) {
                    //動畫
                    if (comboMoves[i][actionType] != -1) {
                        setAnimation(comboMoves[i][actionType]); // 設定動畫
                        state = comboMoves[i][actionType];
                        animFrame = 0;
                        cooldown2 = 0;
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
                        // countB picks the damage scale: 0 = 70%, 1 = 100%, 2 = 150%
                        switch (attackType) {
                            // countB and countA are static and are only assigned in the listed
                            // cases. A chaseRange or attackType outside 0..5 reuses the values
                            // left by the previous hit on any actor.
                            case 0:
                                switch (chaseRange) {
                                    case 0: countB=1; break;
                                    case 1: countB=1; break;
                                    case 2: countB=1; break;
                                    case 3: countB=1; break;
                                    case 4: countB=1; break;
                                    case 5: countB=0; break;
                                }
                                // Worked example: a move value of 30, power 20 and defense 10 give
                                // 40. That becomes 28 at scale 0, 40 at scale 1 and 60 at scale 2.
                                // The random term then adds a value based on a tenth of that
                                // result, for example 6 when the result is 60.
                                int damage0 = attackMoves[i][1] + Game.attackPower[0] - defense;
                                switch (countB) {
                                    case 0: baseDamage2 = damage0 * 70 / 100; break;
                                    case 1: baseDamage2 = damage0; break;
                                    // (d >> 1) is half of d rounded down, so this is 150% in
                                    // integer arithmetic.
                                    case 2: baseDamage2 = damage0 + (damage0 >> 1); break;
                                }
                                countA = baseDamage2 + Game.random(0, baseDamage2/10);
                                break;
                            case 1:
                                switch (chaseRange) {
                                    case 0: countB=1; break;
                                    case 1: countB=1; break;
                                    case 2: countB=2; break;
                                    case 3: countB=1; break;
                                    case 4: countB=0; break;
                                    case 5: countB=0; break;
                                }
                                int damage1 = attackMoves[i][1] + Game.attackPower[1] - defense ;
                                switch (countB) {
                                    case 0: baseDamage2 = damage1 * 70 / 100; break;
                                    case 1: baseDamage2 = damage1; break;
                                    case 2: baseDamage2 = damage1 + (damage1 >> 1); break;
                                }
                                countA = baseDamage2 + Game.random(0, baseDamage2/10);
                                break;
                            case 2:
                                switch (chaseRange) {
                                    case 0: countB=1; break;
                                    case 1: countB=0; break;
                                    case 2: countB=1; break;
                                    case 3: countB=2; break;
                                    case 4: countB=1; break;
                                    case 5: countB=0; break;
                                }
                                int damage2 = attackMoves[i][1] + Game.attackPower[2] - defense ;

                                switch (countB) {
                                    case 0: baseDamage2 = damage2 * 70 / 100; break;
                                    case 1: baseDamage2 = damage2; break;
                                    case 2: baseDamage2 = damage2 + (damage2 >> 1); break;
                                    }
                                countA = baseDamage2 + Game.random(0, baseDamage2/10);
                                break;
                            case 3:
                                switch (chaseRange) {
                                    case 0: countB=1; break;
                                    case 1: countB=1; break;
                                    case 2: countB=0; break;
                                    case 3: countB=1; break;
                                    case 4: countB=2; break;
                                    case 5: countB=0; break;
                                }
                                int damage3 = attackMoves[i][1] + Game.attackPower[3] - defense;
                                switch (countB) {
                                    case 0: baseDamage2 = damage3 * 70 / 100; break;
                                    case 1: baseDamage2 = damage3; break;
                                    case 2: baseDamage2 = damage3 + (damage3 >> 1); break;
                                }
                                countA = baseDamage2 + Game.random(0, baseDamage2/10);
                                break;
                            case 4:
                                switch (chaseRange) {
                                    case 0: countB=1; break;
                                    case 1: countB=2; break;
                                    case 2: countB=1; break;
                                    case 3: countB=0; break;
                                    case 4: countB=1; break;
                                    case 5: countB=0; break;
                                }
                                int damage4 = attackMoves[i][1] + Game.attackPower[4] - defense ;
                                switch (countB) {
                                    case 0: baseDamage2 = damage4 * 70 / 100; break;
                                    case 1: baseDamage2 = damage4; break;
                                    case 2: baseDamage2 = damage4 + (damage4 >> 1); break;
                                    }
                                countA = baseDamage2 + Game.random(0, baseDamage2/10);
                                break;
                            case 5:
                                switch (chaseRange) {
                                    case 0: countB=2; break;
                                    case 1: countB=2; break;
                                    case 2: countB=2; break;
                                    case 3: countB=2; break;
                                    case 4: countB=2; break;
                                    case 5: countB=1; break;
                                }
                                int damage5 = attackMoves[i][1] + Game.attackPower[5] - defense;
                                switch (countB) {
                                    case 0: baseDamage2 = damage5 * 70 / 100; break;
                                    case 1: baseDamage2 = damage5; break;
                                    case 2: baseDamage2 = damage5 + (damage5 >> 1); break;
                                    }
                                countA = baseDamage2 + Game.random(0, baseDamage2/10);
                                break;
                            }
                        // historyY[0] is reset to 0 for each new hit. The slots above it keep
                        // their older values after the shift.
                        historyX[0] = countA;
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
                if (Game.player.state == attackMoves[i][0] || forceAttack) {
                    // Unlike the combo path, this sets the animation without checking for -1.
                    setAnimation(attackMoves[i][actionType]);
                    //攻擊
                    if (attackCount  < 4) {
                        for (int j = 4; j > 0; j--) {
                            historyX[j] = historyX[j - 1];
                            historyY[j] = historyY[j - 1];
                        }
                        // countB picks the damage scale: 0 = 70%, 1 = 100%, 2 = 150%
                        switch (attackType) {
                        case 0:
                            switch (chaseRange) {
                                case 0: countB=1; break;
                                case 1: countB=1; break;
                                case 2: countB=1; break;
                                case 3: countB=1; break;
                                case 4: countB=1; break;
                                case 5: countB=0; break;
                            }
                            int damage0 = attackMoves[i][1] + Game.attackPower[0] - defense;
                            switch (countB) {
                                case 0: baseDamage2 = damage0 * 70 / 100; break;
                                case 1: baseDamage2 = damage0; break;
                                case 2: baseDamage2 = damage0 + (damage0 >> 1); break;
                            }
                            countA = baseDamage2 + Game.random(0, baseDamage2/10);
                            break;
                        case 1:
                            switch (chaseRange) {
                                case 0: countB=1; break;
                                case 1: countB=1; break;
                                case 2: countB=2; break;
                                case 3: countB=1; break;
                                case 4: countB=0; break;
                                case 5: countB=0; break;
                            }
                            int damage1 = attackMoves[i][1] + Game.attackPower[1] - defense ;
                            switch (countB) {
                                case 0: baseDamage2 = damage1 * 70 / 100; break;
                                case 1: baseDamage2 = damage1; break;
                                case 2: baseDamage2 = damage1 + (damage1 >> 1); break;
                            }
                            countA = baseDamage2 + Game.random(0, baseDamage2/10);
                            break;
                        case 2:
                            switch (chaseRange) {
                                case 0: countB=1; break;
                                case 1: countB=0; break;
                                case 2: countB=1; break;
                                case 3: countB=2; break;
                                case 4: countB=1; break;
                                case 5: countB=0; break;
                            }
                            int damage2 = attackMoves[i][1] + Game.attackPower[2] - defense ;

                            switch (countB) {
                                case 0: baseDamage2 = damage2 * 70 / 100; break;
                                case 1: baseDamage2 = damage2; break;
                                case 2: baseDamage2 = damage2 + (damage2 >> 1); break;
                                }
                            countA = baseDamage2 + Game.random(0, baseDamage2/10);
                            break;
                        case 3:
                            switch (chaseRange) {
                                case 0: countB=1; break;
                                case 1: countB=1; break;
                                case 2: countB=0; break;
                                case 3: countB=1; break;
                                case 4: countB=2; break;
                                case 5: countB=0; break;
                            }
                            int damage3 = attackMoves[i][1] + Game.attackPower[3] - defense;
                            switch (countB) {
                                case 0: baseDamage2 = damage3 * 70 / 100; break;
                                case 1: baseDamage2 = damage3; break;
                                case 2: baseDamage2 = damage3 + (damage3 >> 1); break;
                            }
                            countA = baseDamage2 + Game.random(0, baseDamage2/10);
                            break;
                        case 4:
                            switch (chaseRange) {
                                case 0: countB=1; break;
                                case 1: countB=2; break;
                                case 2: countB=1; break;
                                case 3: countB=0; break;
                                case 4: countB=1; break;
                                case 5: countB=0; break;
                            }
                            int damage4 = attackMoves[i][1] + Game.attackPower[4] - defense ;
                            switch (countB) {
                                case 0: baseDamage2 = damage4 * 70 / 100; break;
                                case 1: baseDamage2 = damage4; break;
                                case 2: baseDamage2 = damage4 + (damage4 >> 1); break;
                                }
                            countA = baseDamage2 + Game.random(0, baseDamage2/10);
                            break;
                        case 5:
                            switch (chaseRange) {
                                case 0: countB=2; break;
                                case 1: countB=2; break;
                                case 2: countB=2; break;
                                case 3: countB=2; break;
                                case 4: countB=2; break;
                                case 5: countB=1; break;
                            }
                            int damage5 = attackMoves[i][1] + Game.attackPower[5] - defense;
                            switch (countB) {
                                case 0: baseDamage2 = damage5 * 70 / 100; break;
                                case 1: baseDamage2 = damage5; break;
                                case 2: baseDamage2 = damage5 + (damage5 >> 1); break;
                                }
                            countA = baseDamage2 + Game.random(0, baseDamage2/10);
                            break;
                        }
                        historyX[0] = countA;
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
        Game.comboTime = System.currentTimeMillis();
        Game.comboTimer = 10;
        Game.comboCount++;
        // The displayed combo count is capped at 999.
        if (Game.comboCount > 999) Game.comboCount = 999;
        return true;
    }

}
