import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game object driven once per frame; which behaviour runs depends on the calling dispatcher, and
 * within each handler on the current animation state.
 */
public final class Actor implements Updatable {
    public int worldX;
    public int worldY;
    public int flags;
    /**
     * -1 until setAnimation is first called, so no switch case below matches a freshly built
     * actor.
     */
    public int state = -1;
    public int animFrame;
    public int homeX;
    public int homeY;
    /**
     * Read as {left, top, right, bottom}: checkTrigger compares index 0 with lockLeft, 2 with
     * lockRight, 1 with lockTop and 3 with lockBottom.
     */
    public int[] bounds;
    /**
     * A zero-width box (index 0 equal to index 2) is treated as no attack in state 46 of
     * updateDoor.
     */
    public int[] attackBounds;
    public Animation sprite;
    public Actor bubble;
    public Actor owner;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public boolean isActive = false;
    public boolean enabled;
    private boolean triggered;
    public int halfSize = 10;
    public int level = 1;
    public boolean spawnRight;
    public boolean solid;
    public int category;
    public int requirementValue;
    public int mass;
    private int counter;
    public int param;
    public int requirementId;
    public int targetId;
    public int requiredStep;
    public int speed;
    public int maxHits;
    public int hits;
    public int power;
    public int direction;
    /**
     * Set by spawnEnemy; the wave code in checkTrigger configures the new enemy through this field
     * right after the call.
     */
    public static Actor lastSpawned;
    private static boolean spawnLocked;
    private static boolean spawnPaused;
    boolean removed = false;
    /**
     * Always five entries.
     */
    public int[] history = new int[5];
    boolean hidden = false;
    public static int screenWidth;
    public static int screenHeight;
    public static int frameCount;
    public static Graphics graphics;
    boolean flipped = false;
    public static int actorCount;
    private static int spawnTimer;
    static int menuDepth = 0;
    public static int[][] levelMap;
    public static Actor current;
    public static int questId;
    public static int questStep;
    /**
     * Static, so one trigger that sets it blocks every other dialog-style trigger until something
     * resets it.
     */
    public static boolean actionDone;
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
    private int speedFactor = 1;
    private int halfSizeValue = 10;
    private int pendingKind = 0;

    // Reacts to the player touching this trigger, depending on its type.
    private void checkTrigger() {
        // Each case returns right after it changes game state or removes this actor, so nothing
        // later in the frame touches a removed trigger.
        switch (state) {
            case 0:
                if (intersects(Game.player.bounds, bounds)) {
                    Game.player.showIndicator(0, Game.player.posX, Game.player.posY - 80);
                    if (Game.isKeyPressed(65568)) {
                        Game.menuSelection = 0;
                        Game.changeState(37);
                        // Unlike case 1, this also starts a screen transition before the menu
                        // opens.
                        Game.startTransition(0, 7, -1, true);
                        return;
                    }
                }
                break;
            case 1:
                if (intersects(Game.player.bounds, bounds)) {
                    Game.player.showIndicator(0, Game.player.posX, Game.player.posY - 65);
                    if (Game.isKeyPressed(65568)) {
                        Game.menuSelection = 0;
                        Game.changeState(37);
                        return;
                    }
                }
                break;
            case 2:
                // World 7 skips the worldCleared check, because for it worldIndex - 2 would index
                // the wrong entry; every other world needs worldIndex of at least 2 or the lookup
                // goes out of bounds.
                if (Game.worldIndex != 7) {
                    // An exit needs at least one collected item, the player not in state 15, and
                    // for ordinary worlds the world not yet cleared.
                    if (Game.player.state != 15 && Game.collected > 0 && Game.worldCleared[Game.worldIndex - 2] == 0 && intersects(Game.player.bounds, bounds)) {
                        Game.levelExit = true;
                        Game.loadLevel(true);
                        return;
                    }
                    break;
                }
                if (Game.player.state != 15 && Game.collected > 0 && intersects(Game.player.bounds, bounds)) {
                    Game.levelExit = true;
                    Game.loadLevel(true);
                    return;
                }
                break;
            case 3:
                // actionDone is shared by all actors, so only the first dialog trigger touched
                // fires until the flag is cleared elsewhere.
                if (intersects(Game.player.bounds, bounds) && !actionDone) {
                    Game.prepareDialog();
                    Game.showDialog(targetId);
                    Game.removeActor(this);
                    actionDone = true;
                    return;
                }
                break;
            case 5:
                if (intersects(Game.player.bounds, bounds) && !actionDone) {
                    Game.changeState(40);
                    Game.selection = 0;
                    if (Game.isCarrying()) {
                        Game.player.setAnimation(2);
                    } else {
                        Game.player.setAnimation(0);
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
                        // spawnEnemy, 2 hit points, 3 power, 4 speed.
                        spawnEnemy(Updatable.waveSpawns[waveIndex][index][0], kindAnimations[Updatable.waveSpawns[waveIndex][index][0]], Updatable.waveSpawns[waveIndex][index][1], 100);
                        lastSpawned.posY = posY;
                        // New enemies enter at a screen edge: 240 pixels right of the camera, or
                        // exactly at it when spawnRight is false.
                        lastSpawned.posX = spawnRight ? Game.cameraX + 240 : Game.cameraX;
                        // worldX/worldY hold 8.8 fixed point; for example posX 100 becomes 25600.
                        lastSpawned.worldX = lastSpawned.posX << 8;
                        lastSpawned.worldY = lastSpawned.posY << 8;
                        // The flag bits are cleared and set in the same pattern as for actors
                        // released by updateDoor.
                        lastSpawned.flags &= ~0x20;
                        lastSpawned.flags &= ~0x80;
                        lastSpawned.flags |= 0x10;
                        // hits and maxHits start equal.
                        lastSpawned.hits = lastSpawned.maxHits = Updatable.waveSpawns[waveIndex][index][2];
                        lastSpawned.power = Updatable.waveSpawns[waveIndex][index][3];
                        lastSpawned.speed = Updatable.waveSpawns[waveIndex][index][4];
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
                    Game.changeState(43);
                    return;
                }
                break;
            case 12:
                if (intersects(bounds, Game.player.bounds)) {
                    Game.collectItem(param);
                    Game.removeActor(this);
                    return;
                }
                break;
            case 21:
                // Sets the font every frame this trigger is checked, even when the player is not
                // touching it.
                graphics.setFont(Font.getFont(0, 0, 8));
                // Triggers whose requiredStep is 8 also drive the tutorial arrow: shown while
                // touched, hidden and reset once the player leaves.
                if (intersects(Game.player.bounds, bounds) && requiredStep == 8) {
                    Game.arrowVisible = true;
                } else if (!intersects(Game.player.bounds, bounds) && requiredStep == 8) {
                    Game.arrowVisible = false;
                    Game.arrowShown = false;
                }
                if (intersects(Game.player.bounds, bounds) && !actionDone) {
                    if (requiredStep != -1) {
                        Game.expectedStep = Updatable.tutorialSteps[Game.tutorialStep][1];
                        // The listed steps all wait for the same confirm-key action; step 16
                        // drives the arrow; every other step advances on a matching requiredStep.
                        switch (Game.tutorialStep) {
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
                                if (Updatable.tutorialSteps[Game.tutorialStep][1] == -2 && requiredStep == 30) {
                                    Game.player.showIndicator(5, Game.player.posX, Game.player.posY - 80);
                                    if (Game.isKeyPressed(65568)) {
                                        Game.changeState(64);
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
                                        Game.tutorialArrow.setAnimation(0);
                                        Game.tutorialArrow.posX = Game.arrowX;
                                        Game.tutorialArrow.posY = Game.arrowY;
                                        Game.arrowShown = true;
                                    }
                                    if (Game.tutorialArrow.isAnimationDone()) {
                                        Game.tutorialArrow.setAnimation(4);
                                        Game.tutorialArrow.posX = Game.arrowX;
                                        Game.tutorialArrow.posY = Game.arrowY;
                                    }
                                }
                                // The upper bound keeps tutorialStep a valid index into
                                // tutorialSteps.
                                if (requiredStep == 8 && Game.stepDone && Game.tutorialStep < Updatable.tutorialSteps.length - 1) {
                                    menuDepth = 1;
                                    Game.stepAdvanced = true;
                                    Game.tutorialStep++;
                                    Game.stepDone = false;
                                    Game.refreshTutorial();
                                    Game.updateHud(true);
                                }
                                break;
                            default:
                                if (requiredStep == Game.expectedStep && Game.stepDone && Game.tutorialStep < Updatable.tutorialSteps.length - 1) {
                                    Game.tutorialStep++;
                                    Game.stepDone = false;
                                    Game.refreshTutorial();
                                    Game.updateHud(true);
                                }
                                break;
                        }
                    }
                    // -1 means the trigger works at any tutorial step.
                    if (requiredStep == -1 || requiredStep == Game.expectedStep) {
                        Game.player.showIndicator(5, Game.player.posX, Game.player.posY - 80);
                    }
                    // Confirming takes two stages: this key press sets confirmState 1, and other
                    // code must move it to 2 before the block below runs.
                    if (Game.isKeyPressed(65568) && (requiredStep == -1 || requiredStep == Game.expectedStep)) {
                        Game.confirmState = 1;
                    }
                    // Unlike case 35, the trigger stays in the level; only actionDone stops it
                    // firing again.
                    if (Game.dialog != null && Game.confirmState == 2 && (requiredStep == -1 || requiredStep == Game.expectedStep)) {
                        Game.dialogRepeat = true;
                        if (Game.checkRequirement(2, 1, requirementId, requirementValue)) {
                            Game.changeState(21);
                        }
                        Game.dialogSource = targetId;
                        actionDone = true;
                        Game.confirmState = 0;
                        return;
                    }
                }
                break;
            case 23:
                if (intersects(Game.player.bounds, bounds)) {
                    Game.player.showIndicator(5, Game.player.posX, Game.player.posY - 80);
                    if (Game.isKeyPressed(65568)) {
                        Game.changeState(43);
                        return;
                    }
                }
                break;
            case 25:
                if (intersects(Game.player.bounds, bounds)) {
                    Actor target;
                    // Only a target of category 1 whose param is not 1 is unlocked; params 10 to
                    // 13 pick which camera lock edge to release.
                    if (targetId != -1 && (target = Game.findActor(targetId)) != null && target.category == 1 && target.param != 1) {
                        // Each lock is released only if this target set it, which is checked by
                        // matching its bound with the stored lock value.
                        if (target.param == 10 && target.bounds[0] == Game.lockLeft) {
                            Game.lockLeft = 0;
                        }
                        if (target.param == 11 && target.bounds[2] == Game.lockRight) {
                            Game.lockRight = 0;
                        }
                        if (target.param == 12 && target.bounds[1] == Game.lockTop) {
                            Game.lockTop = 0;
                        }
                        if (target.param == 13 && target.bounds[3] == Game.lockBottom) {
                            Game.lockBottom = 0;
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
                if (intersects(Game.player.bounds, bounds)) {
                    // Any current speech bubble is disposed first so only one message shows.
                    if (Game.player.bubble != null) {
                        Game.player.bubble.dispose();
                        Game.player.bubble = null;
                    }
                    graphics.setFont(Font.getFont(0, 0, 8));
                    // Message text ids start at 176, so param 0 reads text 176.
                    Game.messageText = Game.getText(0, param + 176);
                    Game.messageId = param;
                    // Shown for 50 ticks; updateBubble closes the bubble once this reaches 0.
                    Game.messageTimer = 50;
                    Game.messageScrolled = false;
                    Game.messageSkipped = false;
                    Game.messagePaged = false;
                    Game.messageClosed = false;
                    Game.messageAnswered = false;
                    Game.messageBlocking = false;
                    Game.messageLines = 8;
                    Game.changeState(21);
                    Game.removeActor(this);
                    return;
                }
                break;
            case 27:
                return;
            case 28:
                {
                    Actor target;
                    if (intersects(Game.player.bounds, bounds) && (targetId != -1 && (target = Game.findActor(targetId)) != null)) {
                        boolean moved = false;
                        // Direction 0 moves at once; 1 to 4 move only if canTravel allows it and
                        // the player is moving straight right, left, up or down.
                        if (direction == 0) {
                            moved = true;
                        } else if (canTravel()) {
                            switch (direction) {
                                case 1:
                                    if (Game.player.velX > 0 && Game.player.velY == 0) {
                                        do {
                                            if (Game.isMapMode()) {
                                                // In map mode the step comes from mapLinks, a 3x3
                                                // offset table per node ([1][2] right, [1][0] left,
                                                // [0][1] up, [2][1] down); mapCell and mapNode move
                                                // in step.
                                                Game.mapCell += Updatable.mapLinks[mapNode][1][2];
                                                mapNode += Updatable.mapLinks[mapNode][1][2];
                                            } else {
                                                Game.mapCell++;
                                            }
                                        } while (Game.mapGrid[Game.mapCell / 5][Game.mapCell % 5] == 0);
                                        moved = true;
                                    }
                                    break;
                                case 2:
                                    if (Game.player.velX < 0 && Game.player.velY == 0) {
                                        do {
                                            if (Game.isMapMode()) {
                                                Game.mapCell += Updatable.mapLinks[mapNode][1][0];
                                                mapNode += Updatable.mapLinks[mapNode][1][0];
                                            } else {
                                                Game.mapCell--;
                                            }
                                        } while (Game.mapGrid[Game.mapCell / 5][Game.mapCell % 5] == 0);
                                        moved = true;
                                    }
                                    break;
                                case 3:
                                    if (Game.player.velX == 0 && Game.player.velY < 0) {
                                        do {
                                            if (Game.isMapMode()) {
                                                Game.mapCell += Updatable.mapLinks[mapNode][0][1];
                                                mapNode += Updatable.mapLinks[mapNode][0][1];
                                            } else {
                                                Game.mapCell -= 5;
                                            }
                                        } while (Game.mapGrid[Game.mapCell / 5][Game.mapCell % 5] == 0);
                                        moved = true;
                                    }
                                    break;
                                case 4:
                                    if (Game.player.velX == 0 && Game.player.velY > 0) {
                                        do {
                                            if (Game.isMapMode()) {
                                                Game.mapCell += Updatable.mapLinks[mapNode][2][1];
                                                mapNode += Updatable.mapLinks[mapNode][2][1];
                                            } else {
                                                Game.mapCell += 5;
                                            }
                                        } while (Game.mapGrid[Game.mapCell / 5][Game.mapCell % 5] == 0);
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
                            if (Game.player.velX < 0) {
                                Game.player.posX = target.bounds[0] - (target.bounds[2] - target.bounds[0]);
                                // + binds tighter than >>, so this is the midpoint (top + bottom)
                                // / 2.
                                Game.player.posY = target.bounds[3] + target.bounds[1] >> 1;
                            } else if (Game.player.velX > 0) {
                                Game.player.posX = target.bounds[2] + (target.bounds[2] - target.bounds[0]);
                                Game.player.posY = target.bounds[3] + target.bounds[1] >> 1;
                            }
                            if (Game.player.velY < 0) {
                                Game.player.posX = target.bounds[0] + target.bounds[2] >> 1;
                                // Moving up places the player one sixteenth of the box height
                                // above its top; moving down places the player two heights below
                                // its bottom.
                                Game.player.posY = target.bounds[1] - (target.bounds[3] - target.bounds[1] >> 4);
                            } else if (Game.player.velY > 0) {
                                Game.player.posX = target.bounds[0] + target.bounds[2] >> 1;
                                Game.player.posY = target.bounds[3] + (target.bounds[3] - target.bounds[1] << 1);
                            }
                            // Starts a fade and stops all motion before the level reloads.
                            Game.fadeLevel = 320;
                            Game.fadeStep = 0;
                            Game.player.velX = Game.player.velY = Game.player.accelX = Game.player.accelY = 0;
                            Game.loadLevel(Game.currentLevel);
                            // The only place that sets triggered.
                            triggered = true;
                        }
                    }
                    break;
                }
            case 29:
                if (intersects(Game.player.bounds, bounds)) {
                    Game.player.showIndicator(5, Game.player.posX, Game.player.posY - 80);
                    if (Game.isKeyPressed(65568)) {
                        Game.changeState(38);
                        Game.waitingInput = false;
                        return;
                    }
                }
                break;
            case 30:
                return;
            case 31:
                if (intersects(Game.player.bounds, bounds)) {
                    Game.player.showIndicator(5, Game.player.posX, Game.player.posY - 80);
                    if (Game.isKeyPressed(65568)) {
                        Game.changeState(48);
                        Game.waitingInput = false;
                        return;
                    }
                }
                break;
            case 32:
                if (intersects(Game.player.bounds, bounds)) {
                    if (Game.checkRequirement(3, 1, 58, 68)) {
                        Game.changeState(21);
                        return;
                    }
                    Game.changeState(15);
                    return;
                }
                break;
            case 33:
                if (intersects(Game.player.bounds, bounds)) {
                    if (Game.checkRequirement(3, 1, 110, 118)) {
                        Game.changeState(21);
                        return;
                    }
                    Game.changeState(15);
                    return;
                }
                break;
            case 34:
                // Only works while the current tutorial step's entry is -3.
                if (intersects(Game.player.bounds, bounds) && Updatable.tutorialSteps[Game.tutorialStep][1] == -3) {
                    Game.player.showIndicator(5, Game.player.posX, Game.player.posY - 80);
                    if (Game.isKeyPressed(65568)) {
                        Game.changeState(58);
                        Game.waitingInput = false;
                        return;
                    }
                }
                break;
            case 35:
                graphics.setFont(Font.getFont(0, 0, 8));
                if (intersects(Game.player.bounds, bounds) && !actionDone && (requiredStep == -1 || requiredStep == Game.expectedStep)) {
                    Game.dialogRepeat = false;
                    if (Game.checkRequirement(2, 1, requirementId, requirementValue)) {
                        Game.changeState(21);
                    }
                    Game.dialogSource = -1;
                    Game.removeActor(this);
                    actionDone = true;
                    return;
                }
                break;
            case 36:
                if (intersects(Game.player.bounds, bounds) && targetId != -1) {
                    if (Game.worldIndex == 3) {
                        Actor target = Game.findActor(targetId);
                        // In each world, the targets listed with their tutorial step are left
                        // alone, the last pair only raises bossProgress to at least that world's
                        // index, and any other target found is moved to y 500.
                        if ((targetId != 386 || Game.tutorialStep != 7) && (targetId != 387 || Game.tutorialStep != 10)) {
                            if (targetId == 388 && Game.tutorialStep == 13) {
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
                    if (Game.worldIndex == 6) {
                        Actor target = Game.findActor(targetId);
                        if ((targetId != 4 || Game.tutorialStep != 22) && (targetId != 2 || Game.tutorialStep != 25) && (targetId != 598 || Game.tutorialStep != 28)) {
                            if (targetId == 1 && Game.tutorialStep == 31) {
                                if (Game.bossProgress <= 1) {
                                    Game.bossProgress = 1;
                                }
                            } else if (target != null) {
                                target.posY = 500;
                            }
                        }
                    }
                    if (Game.worldIndex == 7) {
                        Actor target = Game.findActor(targetId);
                        if ((targetId != 425 || Game.tutorialStep != 39) && (targetId != 428 || Game.tutorialStep != 42) && (targetId != 426 || Game.tutorialStep != 45)) {
                            if (targetId == 427 && Game.tutorialStep == 48) {
                                if (Game.bossProgress <= 2) {
                                    Game.bossProgress = 2;
                                }
                            } else if (target != null) {
                                target.posY = 500;
                            }
                        }
                    }
                    if (Game.worldIndex == 5) {
                        Actor target = Game.findActor(targetId);
                        // World 5 returns at its tutorial steps rather than breaking, so nothing
                        // else runs this frame.
                        if (targetId == 321 && Game.tutorialStep == 56) {
                            return;
                        }
                        if (targetId == 322 && Game.tutorialStep == 59) {
                            return;
                        }
                        if (targetId == 323 && Game.tutorialStep == 62) {
                            return;
                        }
                        if (targetId == 324 && Game.tutorialStep == 65) {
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
                graphics.setFont(Font.getFont(0, 0, 8));
                // Only triggers with no tutorial step (-1) show the prompt here.
                if (requiredStep == -1 && intersects(Game.player.bounds, bounds)) {
                    Game.player.showIndicator(5, Game.player.posX, Game.player.posY - 80);
                }
                if (Game.isKeyPressed(65568) && requiredStep == -1 && intersects(Game.player.bounds, bounds)) {
                    Game.confirmState = 1;
                }
                // Does not test overlap, so a confirm started here finishes even if the player has
                // stepped away.
                if (Game.dialog != null && Game.confirmState == 2 && requiredStep == -1) {
                    Game.dialogRepeat = false;
                    if (Game.checkRequirement(2, 1, requirementId, requirementValue)) {
                        Game.changeState(21);
                    }
                    Game.dialogSource = targetId;
                    actionDone = true;
                    Game.confirmState = 0;
                    return;
                }
                break;
            case 38:
                // Active only once the tutorial is past step 31.
                if (Game.tutorialStep > 31 && intersects(bounds, Game.player.bounds)) {
                    Game.player.showIndicator(5, Game.player.posX, Game.player.posY - 80);
                    if (Game.isKeyPressed(65568)) {
                        Game.introActive = false;
                        Game.changeState(66);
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
        int sx = 0 + (worldX >> 8) - Game.cameraX;
        int sy = 0 + (worldY >> 8) - Game.cameraY;
        int dir = pendingKind;
        // 3072 is 12 pixels in 8.8 fixed point; dx and dy are one 12-pixel step along angle dir >>
        // 8, with the trig results assumed to be scaled by 256.
        int dx = 3072 * Game.cosOf(dir >> 8) >> 8;
        int dy = 3072 * Game.sinOf(dir >> 8) >> 8;
        // Turns the angle into a segment frame index: adding 2880 (half of 5760) rounds to the
        // nearest 5760 step, and 23040 adds 4 to the index.
        int seg = (dir + 23040 + 2880) / 5760;
        int mid = speedFactor;
        int end = halfSizeValue;
        int px = sx << 8;
        int py = sy << 8;
        // A segment straight up or down (dx 0) draws a single angled piece before the rest hangs
        // straight.
        if (dx == 0) {
            mid = 1;
        }
        sprite.drawFrame(g, 9, sx, sy, flags, 0, 0);
        // The first segment starts 12 pixels below the head frame.
        py += 3072;
        for (int i = 1; i <= mid; i++) {
            sprite.drawFrame(g, seg, px >> 8, py >> 8, 0, 0, 0);
            px += dx;
            py += dy;
        }
        sx = px >> 8;
        sy = py >> 8;
        // The remaining pieces, up to halfSizeValue, hang straight down 12 pixels apart using
        // frame 4.
        for (int i = mid + 1; i <= end; i++) {
            sprite.drawFrame(g, 4, sx, sy, 0, 0, 0);
            sy += 12;
        }
    }

    // Keeps the player's speech bubble above the player and removes it when it is done.
    private void updateBubble() {
        // In states 6 to 13 and 22 to 25 the bubble lasts as long as the message timer; in other
        // states it lasts until its animation ends.
        if (state >= 6 && state <= 13 || state >= 22 && state <= 25) {
            if (Game.messageTimer <= 0) {
                // Set to -1 so that later frames can tell the message has ended rather than never
                // started.
                Game.messageTimer = -1;
                Game.messageText = null;
                Game.player.bubble.dispose();
                Game.player.bubble = null;
                return;
            }
            Game.player.bubble.posX = Game.player.posX;
            Game.player.bubble.posY = Game.player.posY - 30;
            return;
        }
        if (isAnimationDone()) {
            Game.player.bubble.dispose();
            Game.player.bubble = null;
        }
    }

    private void updateDoor() {
        switch (state) {
            case 0:
                // Closed blocks open only when struck by the player's attack box while the trigger
                // is enabled; each closed state has its own opening animation.
                if (isTriggerEnabled() && intersects(Game.player.attackBounds, bounds)) {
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
                    if (animFrame == 2 && param != -1 && (linked = Game.findActor(param)) != null) {
                        linked.flags &= ~0x80;
                    }
                    if (isAnimationDone()) {
                        if (param != -1) {
                            Actor released;
                            if ((released = Game.findActor(param)) != null) {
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
                if (isTriggerEnabled() && intersects(Game.player.attackBounds, bounds)) {
                    setAnimation(37);
                    return;
                }
                break;
            case 16:
                if (isTriggerEnabled() && intersects(Game.player.attackBounds, bounds)) {
                    setAnimation(36);
                    return;
                }
                break;
            case 19:
                if (isTriggerEnabled() && intersects(Game.player.attackBounds, bounds)) {
                    setAnimation(35);
                    return;
                }
                break;
            case 20:
                if (isTriggerEnabled() && intersects(Game.player.attackBounds, bounds)) {
                    setAnimation(34);
                    return;
                }
                break;
            case 21:
                if (isTriggerEnabled() && intersects(Game.player.attackBounds, bounds)) {
                    setAnimation(33);
                    return;
                }
                break;
            case 33:
                {
                    Actor linked;
                    if (animFrame == 2 && param != -1 && (linked = Game.findActor(param)) != null) {
                        linked.flags &= ~0x80;
                    }
                    if (isAnimationDone()) {
                        if (param != -1) {
                            Actor released;
                            if ((released = Game.findActor(param)) != null) {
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
                    if (animFrame == 2 && param != -1 && (linked = Game.findActor(param)) != null) {
                        linked.flags &= ~0x80;
                    }
                    if (isAnimationDone()) {
                        if (param != -1) {
                            Actor released;
                            if ((released = Game.findActor(param)) != null) {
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
                    if (animFrame == 2 && param != -1 && (linked = Game.findActor(param)) != null) {
                        linked.flags &= ~0x80;
                    }
                    if (isAnimationDone()) {
                        if (param != -1) {
                            Actor released;
                            if ((released = Game.findActor(param)) != null) {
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
                    if (animFrame == 2 && param != -1 && (linked = Game.findActor(param)) != null) {
                        linked.flags &= ~0x80;
                    }
                    if (isAnimationDone()) {
                        if (param != -1) {
                            Actor released;
                            if ((released = Game.findActor(param)) != null) {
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
                    if (animFrame == 2 && param != -1 && (linked = Game.findActor(param)) != null) {
                        linked.flags &= ~0x80;
                    }
                    if (isAnimationDone()) {
                        if (param != -1) {
                            Actor released;
                            if ((released = Game.findActor(param)) != null) {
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
                    if (animFrame == 2 && param != -1 && (linked = Game.findActor(param)) != null) {
                        linked.flags &= ~0x80;
                    }
                    if (isAnimationDone()) {
                        if (param != -1) {
                            Actor released;
                            if ((released = Game.findActor(param)) != null) {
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
                if (isTriggerEnabled() && intersects(Game.player.attackBounds, bounds)) {
                    setAnimation(38);
                    return;
                }
                break;
            case 46:
                if (Game.player.attackBounds[0] != Game.player.attackBounds[2] && intersects(bounds, Game.player.attackBounds)) {
                    setAnimation(47);
                    return;
                }
                break;
            case 47:
                if (isAnimationDone()) {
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
                if (isAnimationDone()) {
                    // Clears the tiles covered by this block.
                    int firstColumn = bounds[0] / 20 + 3;
                    int offset = 0;
                    int lastColumn = bounds[2] / 20 - 2;
                    int row = bounds[3] / 20;
                    for (int column = firstColumn; column <= lastColumn; column++) {
                        Game.setTile(column, row, 0);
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
        if (Game.worldTypes[Game.worldIndex] == 3) {
            if (Game.scrollDir != 0 || posY < Game.player.posY) {
                return;
            }
        } else if (!intersects(bounds, Game.player.bounds)) {
            return;
        }
        Game.removeActor(this);
        for (int i = 0; i < Game.spawnedCount; i++) {
            // Entries marked -98 are not respawned.
            if (Game.spawned[i] != null && Game.spawned[i].spawnId != -98) {
                Game.respawn(Game.spawned[i], Game.spawned[i].spawnId);
            }
        }
        for (int i = 0; i < Game.slotCount; i++) {
            if (Game.slotStates[i] == -99) {
                // Each slot takes 14 entries in slotData; the first entry of a slot marked -99 is
                // set to -99 too.
                Game.slotData[i * 14] = -99;
            }
        }
    }
}
