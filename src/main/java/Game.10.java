/*
 * Draws one frame's heads-up display, the two tile-map layers and floating number popups on a
 * 240×320 canvas, and loads the per-stage tile graphics that those map layers read. All of these
 * methods share static state: tile tables, scratch pixel arrays, HUD meters and the Actor flags.
 * loadLevelAssets must run before drawing, because it fills mainScene, creditsImage and, for
 * stages whose keyMap entry is 2, the blendedTiles table through blendPalette. The tile drawers
 * take a map index built as column plus row times a row stride. Each index selects a tile byte and
 * a 2-bit flip code packed four to a byte. paintHud also advances meters from lastTickTime, so the
 * HUD changes state each time it is called.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game extends Canvas implements Runnable, Updatable{
    /**
     * Bottom-layer tile set, where frames[paletteIndex][tile] is a 20×20 image. Its current
     * palette is also the column source for blendPalette.
     */
    private static Animation mainScene;
    /**
     * Held only while loading: its frame 0 for the chosen palette becomes creditsImage, and the
     * reference is then set to null.
     */
    private static Animation menuScene;
    /**
     * Supplies the mask tiles read through getPixels and palette 0, which gives the rows of the
     * blendedTiles table.
     */
    private static Animation gameScene;

    /**
     * Shared sprite sheets indexed by slot: 11 is the footer, 15 the popup digits, 17 the HUD
     * icons and 18 the HUD bars and attack animations.
     */
    public static Animation[] sprites;

    private static Graphics graphics;

    public static int phase = 0;
    public static boolean paused = false;
    public static int state;
    public static int frameCount;
    public static boolean paused2 = false;
    public static int scoreValue = 0;
    public static int frameCounter;
    public static long lastTickTime;
    public static int cameraX2;
    public static int cameraY3;
    public static int bonusX;
    public static int[] colorBuffer = new int[4];

    public static Actor currentBox;
    public static Actor itemActorA;
    public static Actor itemActorB;
    public static Actor highlight;
    public static Actor itemActorD;
    public static Actor itemActorE;

    /**
     * Current value of the first HUD bar; paintHud clamps it to cashBonus, which acts as its
     * maximum and sets the bar's full width.
     */
    public static int cashOnHand;
    public static int cashBonus;
    public static int healthStat;
    /**
     * Second HUD bar, kept between 0 and attackStat: it drains while Actor.hasAction is set and
     * refills otherwise.
     */
    public static int gems;
    public static int attackStat;
    public static int clipHeight;
    public static int bonusRate;
    public static int cooldown;
    public static int[] itemCounts;
    /**
     * Charge counts per bonus slot; bonusCount2 and cameraY hold the selected slot indices, with
     * -1 meaning no slot.
     */
    public static int[] bonusCharges;
    public static int difficulty;
    public static boolean isNetworked;

    public static int bonusCount;
    public static int bonusCount2;
    public static int cameraY;
    static int cellCount;
    public static int comboCount2;

    public static int lives;
    public static int boundsRight;
    public static int boundsBottom;

    public static int bestScore;
    static boolean isPaused2;
    static boolean bufferReady;
    static boolean godMode;
    /**
     * Per-stage drawing mode: 2 selects blended bottom tiles, 3 selects the repeating cachedTiles
     * grid, and any other value selects plain indexed tiles.
     */
    static final int[] keyMap;
    public static int stage;
    public static boolean gameOver2;
    static int effectTimer2;

    /**
     * When set, paintHud draws a flash message for 20 frames, counted in fadeLevel3, and then
     * clears both Actor flags.
     */
    static boolean fadeActive;
    static int fadeLevel3;

    /**
     * Pending popup values; effectTimer2 names the 1-based slot to copy into the kind-0 actor's
     * historyX on the next overlay draw.
     */
    public static int[] effectValues;
    static int endFrame;
    static int mapIndex;

    private static Image creditsImage;

    /**
     * Two entries per stage at stage*2 and stage*2+1: sprite numbers in rawBytesA, where -1 means
     * no second layer, and palette indices in rawBytesB.
     */
    static byte[] rawBytesA;
    static byte[] rawBytesB;

    /**
     * Lookup table [mask color index][tile color index] giving the final ARGB for blended bottom
     * tiles; blendPalette fills it.
     */
    static int[][] blendedTiles;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    /**
     * 13 columns × 18 rows of tile indices that repeat across the map when keyMap selects mode 3.
     */
    private static int[][] cachedTiles;
    /**
     * 400-entry scratch rows (20×20 pixels) for drawBottomTileBlend: tile pixels, mask pixels and
     * the blended output.
     */
    static int[] rawIntsA;
    static int[] maskRow;
    static int[] outRow;

    /**
     * Popup lifetimes in frames: deathTime applies to the listed actor kinds, effectTime to kind
     * 0.
     */
    public static int deathTime;
    public static int effectTime;

    public static int animLength;

    /**
     * Used as the row stride (map width in tiles) of the bottom map, so a cell's index is col +
     * row * fadeCounter.
     */
    private static int fadeCounter;
    /**
     * bottomIndex holds one tile byte per bottom cell, with 255 meaning empty; bottomFlags packs
     * four 2-bit flip codes per byte.
     */
    private static byte[] bottomIndex;
    private static byte[] bottomFlags;
    /**
     * Per bottom cell: the high bit means draw the plain tile, otherwise the byte is the gameScene
     * mask tile number.
     */
    private static byte[] animData;
    /**
     * Four 2-bit flip codes per byte for the mask tile of each blended bottom cell.
     */
    private static byte[] messageBytesD;
    /**
     * Top-layer tile bytes, 0xff meaning empty; messageBytesG holds their packed flip codes, and
     * topMapWidth is the top map's row stride.
     */
    private static byte[] messageBytesF;
    private static byte[] messageBytesG;
    private static int topMapWidth;

    /**
     * Paints the full HUD and, as a side effect, steps the meters, flags and cooldown by the
     * current tick. It needs sprites, graphics and a nonzero cashBonus and attackStat.
     */
    private static void paintHud() {


        if (cashOnHand > cashBonus)
            cashOnHand = cashBonus;

        // Resets the clip to the whole screen, because the map drawers leave it at 240×330.
        graphics.setClip(0, 0, 240, 320);

        updateEffect();
        drawScoreDigits();
        drawTimerHud();


        // fadeActive is set by the highlight blocks further down, so the message appears from the
        // next call on; text is chosen by the selected slot index offset by 91.
        if (fadeActive) {
            if (Actor.isSaved)
                drawFlash(graphics, 0xFF0000, getString(0, 91+bonusCount2), 120, 175, 3);
            if (Actor.isRestarting)
                drawFlash(graphics, 0xFF0000, getString(0, 91+cameraY), 120, 175, 3);
            // 20 프레임이 지나면 표시 해제
            if (++fadeLevel3 >= 20) {
                fadeActive = false;
                fadeLevel3 = 0;
                Actor.isSaved = false;
                Actor.isRestarting = false;
            }
        }

        if (hasAnyItem())
            drawStatus();

        // The footer and its sprite are hidden on game over and in the listed states.
        if (!gameOver2 && state != 66 && state != 33 && state != 48 && state != 38) {
            drawFooter(getString(0, 50), "");
            sprites[11].drawFrame(graphics, 25, 0, 320, 0, 0, 0);
        }

        // Bar frames share the same centre point; frames 1 and 2 are clipped to a width
        // proportional to their value, so only that fraction shows.
        sprites[18].drawAnimFrame(graphics, 0, 0,120, 160, 0, 0, 0);

        // Example: cashOnHand 50 of cashBonus 100 gives 50*173/100 = 86 pixels of the 173-pixel
        // bar.
        graphics.setClip(45, 23, cashOnHand *173 /cashBonus, 6);
        sprites[18].drawAnimFrame(graphics, 1,0,  120, 160, 0, 0, 0);
        // Example: gems 27 of attackStat 81 gives 27 pixels. When gems is 0 the clip is not set
        // here, so frame 2 uses whatever clip is already in place.
        if(gems != 0)
            graphics.setClip(74, 40, gems *81/ attackStat, 6);
        sprites[18].drawAnimFrame(graphics, 2,0,  120, 160, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);


        // lastTickTime works as a tick count: the meter drains one unit every third tick while an
        // action is active and refills one unit every tenth tick otherwise.
        if (Actor.hasAction) {
            if (lastTickTime % 3 == 0 && gems >0 && !gameOver2)
                gems--;

        }
        else {
            if (lastTickTime % 10 == 0 && gems < attackStat)
                gems++;

        }


        // An empty meter ends the current attack: its type, level and menu index all drop to 0,
        // and the action flag is cleared.
        if (gems == 0) {
            Actor.attackType = 0;
            if (Actor.attackType == 0) {
                Actor.hasAction = false;
                Actor.attackLevel = 0;
                Actor.menuIndex = 0;
            }
        }

        // Attack types 1–4 each draw a static frame chosen by Actor.levelWidth plus a looping
        // animation whose frame is frameCounter % animLength; animLength must be nonzero.
        switch (Actor.attackType) {
            case 1:
                sprites[18].drawAnimFrame(graphics, 7,Actor.levelWidth,  120, 160, 0, 0, 0);
                sprites[18].drawAnimFrame(graphics, 3,frameCounter % animLength,  120, 160, 0, 0, 0);
                break;

            case 2:
                sprites[18].drawAnimFrame(graphics, 8,Actor.levelWidth,  120, 160, 0, 0, 0);
                sprites[18].drawAnimFrame(graphics,4,frameCounter % animLength,  120, 160, 0, 0, 0);
                break;

            case 3:
                sprites[18].drawAnimFrame(graphics, 9,Actor.levelWidth,  120, 160, 0, 0, 0);
                sprites[18].drawAnimFrame(graphics,5,frameCounter % animLength,  120, 160, 0, 0, 0);
                break;

            case 4:
                sprites[18].drawAnimFrame(graphics,10,Actor.levelWidth,  120, 160, 0, 0, 0);
                sprites[18].drawAnimFrame(graphics,6,frameCounter % animLength,  120, 160, 0, 0, 0);
                break;
            default:

                break;


        }

        // A slot icon shows only if a slot is selected and it still has charges; its frame is 27
        // plus the slot number.
        if (bonusCount2 != -1 && bonusCharges[bonusCount2] > 0) {
            sprites[17].drawFrame(graphics, 27 + bonusCount2, 91, 63, 0, 0, 0);
        }

        if (cameraY != -1 && bonusCharges[cameraY] > 0) {
            sprites[17].drawFrame(graphics, 27 + cameraY, 120, 63, 0, 0, 0);

        }

        // These triple white squares frame the icon at x 91 (left slot) or x 120 (right slot), and
        // they start the flash message.
        if (Actor.isSaved) {
            graphics.setColor(0xFFFFFF); // 하얀색
            graphics.drawRect(77, 50, 26, 26); // 바깥 테두리
            graphics.drawRect(78, 51, 24, 24); // 안쪽 테두리
            graphics.drawRect(76, 49, 28, 28); //최외곽 테두리

            fadeActive = true;

        }

        if (Actor.isRestarting) {
            graphics.setColor(0xFFFFFF); // 하얀색
            graphics.drawRect(107, 50, 26, 26); // 바깥 테두리
            graphics.drawRect(108, 51, 24, 24); // 안쪽 테두리
            graphics.drawRect(106, 49, 28, 28); //최외곽 테두리

            fadeActive = true;

        }


        // Outside the window of 10000–20000 ticks after Actor.boostTime, the icon shows steadily
        // only while Actor.enabled is false. Inside that window it shows on even ticks only,
        // whatever the value of enabled, which makes it blink.
        if (!Actor.enabled && (lastTickTime - Actor.boostTime < 10000 || lastTickTime - Actor.boostTime > 20000))
            sprites[17].drawFrame(graphics, 31, 15, 65, 0, 0, 0);
        else if (lastTickTime - Actor.boostTime >= 10000 && lastTickTime - Actor.boostTime <= 20000 && lastTickTime % 2 == 0) { // 점멸
            sprites[17].drawFrame(graphics, 31, 15, 65, 0, 0, 0);
        }

        if(state == 44){
            cooldown = 0;
        }

        // Cooldown climbs one unit every tenth tick in state 8 up to 60, and state 44 resets it to
        // 0.
        if(state == 8 && lastTickTime % 10 == 0 && cooldown < 60) {
            cooldown++;
        }

        if (isPressed(2048) && state != 15) {
            drawSelector();
        }
    }


    /**
     * Plays the item actor that belongs to the current stage, centred on screen. It shows
     * animation 0 while endFrame is greater than mapIndex, then animation 1. When animation 1
     * finishes it releases the actor and sets it to null, so later calls do nothing for that
     * stage. A mapIndex of -1 turns both phases off.
     */
    private static void updateSprites() {
        if (endFrame > mapIndex && mapIndex != -1) {
            switch (stage) {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    if (itemActorA != null) {
                        itemActorA.setAnimation(0);
                        itemActorA.posX = 120;
                        itemActorA.posY = 160;
                        itemActorA.draw(0, 0);
                        itemActorA.advanceFrame();
                    }
                    break;
                case 4:
                    break;
                case 5:
                    if (itemActorD != null) {
                        itemActorD.setAnimation(0);
                        itemActorD.posX = 120;
                        itemActorD.posY = 160;
                        itemActorD.draw(0, 0);
                        itemActorD.advanceFrame();
                    }
                    break;
                case 6:
                    if (itemActorB != null) {
                        itemActorB.setAnimation(0);
                        itemActorB.posX = 120;
                        itemActorB.posY = 160;
                        itemActorB.draw(0, 0);
                        itemActorB.advanceFrame();
                    }
                    break;
                case 7:
                    if (highlight != null) {
                        highlight.setAnimation(0);
                        highlight.posX = 120;
                        highlight.posY = 160;
                        highlight.draw(0, 0);
                        highlight.advanceFrame();
                    }
                    break;
                case 8:
                    break;
                case 9:
                    if (itemActorE != null) {
                        itemActorE.setAnimation(0);
                        itemActorE.posX = 120;
                        itemActorE.posY = 160;
                        itemActorE.draw(0, 0);
                        itemActorE.advanceFrame();
                    }
                    break;

                default:
                    break;
            }
        } else if (endFrame != 0 && mapIndex != 0 && mapIndex != -1) {
            // 애니메이션이 끝나면 액터를 해제
            switch (stage) {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    if (itemActorA != null) {
                        itemActorA.setAnimation(1);
                        itemActorA.posX = 120;
                        itemActorA.posY = 160;
                        itemActorA.draw(0, 0);
                        itemActorA.advanceFrame();
                        if (itemActorA.isAnimationFinished()) {
                            itemActorA.releaseResources();
                            itemActorA.sprite = null;
                            itemActorA = null;
                        }
                    }
                    break;
                case 4:
                    break;
                case 5:

                    if (itemActorD != null) {
                        itemActorD.setAnimation(1);
                        itemActorD.posX = 120;
                        itemActorD.posY = 160;
                        itemActorD.draw(0, 0);
                        itemActorD.advanceFrame();
                        if (itemActorD.isAnimationFinished()) {
                            itemActorD.releaseResources();
                            itemActorD.sprite = null;
                            itemActorD = null;
                        }
                    }
                    break;
                case 6:
                    if (itemActorB != null) {
                        itemActorB.setAnimation(1);
                        itemActorB.posX = 120;
                        itemActorB.posY = 160;
                        itemActorB.draw(0, 0);
                        itemActorB.advanceFrame();
                        if (itemActorB.isAnimationFinished()) {
                            itemActorB.releaseResources();
                            itemActorB.sprite = null;
                            itemActorB = null;
                        }
                    }
                    break;
                case 7:
                    if (highlight != null) {
                        highlight.setAnimation(1);
                        highlight.posX = 120;
                        highlight.posY = 160;
                        highlight.draw(0, 0);
                        highlight.advanceFrame();
                        if (highlight.isAnimationFinished()) {
                            highlight.releaseResources();
                            highlight.sprite = null;
                            highlight = null;
                        }
                    }
                    break;
                case 8:
                    break;
                case 9:
                    if (itemActorE != null) {
                        itemActorE.setAnimation(1);
                        itemActorE.posX = 120;
                        itemActorE.posY = 160;
                        itemActorE.draw(0, 0);
                        itemActorE.advanceFrame();
                        if (itemActorE.isAnimationFinished()) {
                            itemActorE.releaseResources();
                            itemActorE.sprite = null;
                            itemActorE = null;
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Draws the gauge and the floating number for one actor, in screen coordinates found by
     * subtracting cameraX2 and cameraY3. Each number branch returns as soon as it draws, so a
     * single call draws at most one history entry.
     */
    private static void drawUnitOverlay(Actor actor) {
        // Gauge for the two listed kind/state pairs: a 62×10 outline 20 pixels above the bounds
        // top, filled alarmLevel*60/40 wide, so level 20 gives 30 pixels and level 40 fills the
        // 60-pixel interior.
        if ((actor.kind == 8 && actor.state == 11)||(actor.kind == 11 && actor.state == 14)) {
            int[] bounds = actor.bounds;
            // 게이지 테두리 표시
            graphics.setColor(0xffffff);
            graphics.drawRect(bounds[0] - cameraX2, bounds[1] - cameraY3 - 20, 62, 10);

            // 남은 게이지 표시
            graphics.setColor(0xff0000);
            graphics.fillRect(bounds[0] - cameraX2 + 1, bounds[1] - cameraY3 - 19, Actor.alarmLevel * 60 / 40, 9);
        }

        // Kinds not in this list show kind-0 popups; the listed kinds use the else branch, which
        // has different digit bases and deathTime.
        if (actor.kind != 5 && actor.kind != 6 && actor.kind != 7 && actor.kind != 8 && actor.kind != 9
                && actor.kind != 21 && actor.kind != 11 && actor.kind != 15 && actor.kind != 16
                && actor.kind != 17 && actor.kind != 18 && actor.kind != 19 && actor.kind != 20
                && actor.kind != 22) {
            if (actor.kind == 0) {
                // Moves one pending value from effectValues into the actor's history slot; after
                // slot 4 the pending index wraps to 0.
                if (effectTimer2 != 0) {
                    actor.historyX[effectTimer2 - 1] = effectValues[effectTimer2 - 1];
                    if (effectTimer2 == 4) {
                        effectTimer2 = 0;
                    }
                }

                // Each of the five history slots pairs a value (historyX) with its age in frames
                // (historyY); the slot is cleared once its age reaches effectTime.
                for (int j = 0; j < 5; j++) {
                    if (actor.historyX[j] != 0) {

                        if (actor.historyY[j] >= effectTime) {
                            effectValues[j] = 0;
                            actor.historyX[j] = 0;
                            actor.historyY[j] = 0;
                        } else {
                            int offset1, offset2, offset3;
                            int velocityX = actor.historyX[j];
                            int d2 = 0;
                            int suffix;

                            // Digit frames are base plus digit, with base 45 facing left and 55
                            // facing right. Example: 237 facing right gives hundreds 57, tens 58,
                            // ones 62, and suffix frame 66.
                            if (actor.facingLeft) { // 좌측을 볼 때
                                offset1 = 45 + (velocityX / 100);
                                offset2 = 45 + ((velocityX % 100) / 10);
                                offset3 = 45 + (velocityX % 10);
                                d2 = 0; // 좌측 방향
                                suffix = 65;
                            } else {
                                offset1 = 55 + (velocityX / 100);
                                offset2 = 55 + ((velocityX % 100) / 10);
                                offset3 = 55 + (velocityX % 10);
                                d2 = 1; // 우측 방향
                                suffix = 66;
                            }
                            int yOffset = 0;

                            int baseX = actor.posX - cameraX2;
                            // Numbers sit at the top of attackBox vertically, with hundreds at
                            // baseX, tens at +10 and ones at +20.
                            int baseY = actor.attackBox[1] - cameraY3;

                            int offsetPixels = 10; // 자릿수 사이 간격
                            int frameIndex = actor.historyY[j];

                            // Both paths use the current age as the animation frame and then
                            // increase the age by one, so each draw advances the popup a frame.
                            if (actor.historyY[j] > 0) {
                                if (frameCounter % 1 == 0) {
                                    frameIndex = actor.historyY[j]++;
                                }
                            } else {
                                frameIndex = actor.historyY[j]++;
                            }

                            if (!(offset1 == 45 && offset1 == 55 && offset2 == 45 && offset2 == 55)) {
                                if ((offset1 != 45 && offset1 != 55) || (offset2 == 45 && offset2 == 55)) { //100의자리가 있는 경우
                                    sprites[15].drawAnimFrame(graphics, offset3, frameIndex, baseX + (10) + (offsetPixels), baseY, d2, 0, 0);
                                    sprites[15].drawAnimFrame(graphics, offset2, frameIndex, baseX + (10), baseY, d2, 0, 0);
                                    sprites[15].drawAnimFrame(graphics, offset1, frameIndex, baseX, baseY, d2, 0, 0);
                                    // The suffix frame is drawn last, at the ones position here,
                                    // and at +29 or +38 in the shorter forms.
                                    sprites[15].drawAnimFrame(graphics, suffix, frameIndex, baseX + (10) + (offsetPixels), baseY, d2, 0, 0);
                                    return;
                                }
                                if ((offset1 != 45 && offset1 != 55) || (offset2 != 45 && offset2 != 55)) { //10의자리가 있는 경우
                                    sprites[15].drawAnimFrame(graphics, offset3, frameIndex, baseX + (10) + (offsetPixels), baseY, d2, 0, 0);
                                    sprites[15].drawAnimFrame(graphics, offset2, frameIndex, baseX + (10), baseY, d2, 0, 0);
                                    sprites[15].drawAnimFrame(graphics, suffix, frameIndex, baseX + (10) + (offsetPixels) + (9), baseY, d2, 0, 0);
                                    return;
                                }
                                //1의자리만 있는 경우
                                sprites[15].drawAnimFrame(graphics, offset3, frameIndex, baseX + (10) + (offsetPixels), baseY, d2, 0, 0);
                                sprites[15].drawAnimFrame(graphics, suffix, frameIndex, baseX + (10) + (offsetPixels) + (18), baseY, d2, 0, 0);
                                return;
                            }
                        }
                    }
                }
            }
        }
        else {
            // Same popup scheme for the listed kinds, but with digit bases 11 (left) and 35
            // (right), no suffix frame, and expiry at deathTime.
            for (int j = 0; j < 5; j++) {
                if (actor.historyX[j] != 0) {

                    if (actor.historyY[j] >= deathTime) {
                        actor.historyX[j] = 0;
                        actor.historyY[j] = 0;

                    } else {
                        int offset1, offset2, offset3;
                        int velocityX = actor.historyX[j];
                        int dir = 0;

                        if (actor.facingLeft) { // 좌측을 볼 때
                            // Example: 45 facing left gives hundreds frame 11, tens 15 and ones
                            // 16.
                            offset1 = 11 + (velocityX / 100);
                            offset2 = 11 + ((velocityX % 100) / 10);
                            offset3 = 11 + (velocityX % 10);
                            dir = 0; // 좌측 방향
                        } else {
                            offset1 = 35 + (velocityX / 100);
                            offset2 = 35 + ((velocityX % 100) / 10);
                            offset3 = 35 + (velocityX % 10);
                            dir = 1; // 우측 방향
                        }

                        int yOffset = 0;

                        int baseX = actor.posX - cameraX2;
                        int baseY = actor.attackBox[1] - cameraY3;

                        int offsetPixels = 10; // 자릿수 사이 간격
                        int frameIndex = actor.historyY[j];

                        if (actor.historyY[j] > 0) {
                            if (frameCounter % 1 == 0) {
                                frameIndex = actor.historyY[j]++;
                            }
                        } else {
                            frameIndex = actor.historyY[j]++;
                        }

                        if (!(offset1 == 45 && offset1 == 55 && offset2 == 45 && offset2 == 55)) {

                            if ((offset1 != 45 && offset1 != 55) || (offset2 == 45 && offset2 == 55)) { //100의자리가 있는 경우
                                sprites[15].drawAnimFrame(graphics, offset3, frameIndex, baseX + (10) + (offsetPixels), baseY, dir, 0, 0);
                                sprites[15].drawAnimFrame(graphics, offset2, frameIndex, baseX + (10), baseY, dir, 0, 0);
                                sprites[15].drawAnimFrame(graphics, offset1, frameIndex, baseX, baseY, dir, 0, 0);
                                return;
                            }
                            if ((offset1 != 45 && offset1 != 55) || (offset2 != 45 && offset2 != 55)) { //10의자리가 있는 경우
                                sprites[15].drawAnimFrame(graphics, offset3, frameIndex, baseX + (10) + (offsetPixels), baseY, dir, 0, 0);
                                sprites[15].drawAnimFrame(graphics, offset2, frameIndex, baseX + (10), baseY, dir, 0, 0);
                                return;
                            }
                            //1의자리만 있는 경우
                            sprites[15].drawAnimFrame(graphics, offset3, frameIndex, baseX + (10) + (offsetPixels), baseY, dir, 0, 0);
                            return;
                        }

                        if (actor.kind == 9 && actor.state == 4) {
                            Actor.eventFlags[0] = 1;
                        } else if (actor.kind == 19 && actor.state == 4) {
                            Actor.eventFlags[3] = 1;
                        }
                    }
                }
            }
        }

    }

    /**
     * Loads or decodes one step of the stage's tile graphics; callers pass layerIndex 0 to 3 in
     * order. For blend stages, step 0 does everything: it opens resource "/22", loads both
     * sprites, decodes the bottom one, builds blendedTiles and takes the top tile sheet. For other
     * stages, steps 0 and 1 load (the stream opened in step 0 is closed in step 1), and steps 2
     * and 3 decode.
     */
    private static void loadLevelAssets(int layerIndex) throws Exception {

        if (keyMap[stage] == 2) {

            if (layerIndex == 0) {
                openResource("/22");
                mainScene = loadSprite(rawBytesA[stage * 2 + 0]);
                menuScene = loadSprite(rawBytesA[stage * 2 + 1]);
                closeStream();

                // paletteIndex must be set before blendPalette, which reads mainScene's palette
                // through that index; gameScene must already be loaded.
                byte paletteA = rawBytesB[stage * 2 + 0];
                mainScene.paletteIndex = paletteA;
                mainScene.prepare(paletteA, 0, -1, -1);

                blendPalette();

                byte paletteB = rawBytesB[stage * 2 + 1];
                menuScene.paletteIndex = paletteB;
                menuScene.prepare(paletteB, 0, -1, -1);
                menuScene.finish();
                // Frame 0 of the chosen palette is the whole top-layer tile sheet; dropping
                // menuScene afterwards leaves only that image referenced.
                creditsImage = menuScene.frames[paletteB][0];
                menuScene = null;
            }

        } else if (layerIndex == 0) { // load layer a

            openResource("/22");
            mainScene = loadSprite(rawBytesA[stage * 2 + 0]);
        } else if (layerIndex == 1) { // load layer b

            // A sprite number of -1 means the stage has no top layer, so menuScene stays as it was
            // and step 3 skips it if it is null.
            if (rawBytesA[stage * 2 + 1] != -1) {
                menuScene = loadSprite(rawBytesA[stage * 2 + 1]);
            }
            closeStream();

        } else if (layerIndex == 2) { // decode layer a
            if (mainScene != null) {
                mainScene.paletteIndex = 0;
                // Non-blend stages always decode the bottom layer with palette 0.
                mainScene.prepare(0, 0, -1, -1);
                mainScene.finish();
            }
        } else if (layerIndex == 3) { // decode layer b
            if (menuScene != null) {
                byte paletteA = rawBytesB[stage * 2 + 1];

                menuScene.paletteIndex = paletteA;
                menuScene.prepare(paletteA, 0, -1, -1);
                menuScene.finish();

                creditsImage = menuScene.frames[paletteA][0];
                menuScene = null;
            }
        }

        // Asks for a collection after each step to free the load buffers between large
        // allocations.
        System.gc();
    }


    private static void clearTileImage(){
        creditsImage = null;
        System.gc();
    }


    /**
     * Brightens one 8-bit channel by the filter value: source*256/(255-filter), capped at 255.
     * Example: source 100, filter 55 gives 25600/200 = 128, and filter 155 gives 256, which is
     * capped to 255. A filter of 255 returns 255 first, avoiding division by zero.
     */
    private static int blendChannel(int sourceValue, int filterValue) {
        if (filterValue == 0xff) {
            return 255;
        }

        filterValue = (sourceValue << 8) / (255 - filterValue);

        if (filterValue > 255) {
            return 255;
        }
        return filterValue;
    }

    /**
     * Builds the blend table: one row per entry of gameScene palette 0, and one column per colour
     * of mainScene's current palette. Each cell keeps the source alpha and blends each RGB channel
     * through blendChannel. drawBottomTileBlend later indexes it by the low byte of the mask pixel
     * and the low byte of the tile pixel.
     */
    private static void blendPalette() {
        int[] srcPixels = mainScene.palettes[mainScene.paletteIndex];
        int[] dstPixels = gameScene.palettes[0];

        int count = srcPixels.length;
        int rows = dstPixels.length;

        blendedTiles = new int[rows][];

        for (int row = 0; row < rows; row++) {
            blendedTiles[row] = new int[count];
        }

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < count; col++) {
                int alpha = (srcPixels[col]) & 0xff000000;
                int red = blendChannel((srcPixels[col] & 0xff0000) >> 16, (dstPixels[row] & 0xff0000) >> 16) << 16;
                int green = blendChannel((srcPixels[col] & 0xff00) >> 8, (dstPixels[row] & 0xff00) >> 8) << 8;
                int blue = blendChannel((srcPixels[col]) & 0xff, (dstPixels[row]) & 0xff);

                blendedTiles[row][col] = alpha | red | green | blue;
            }
        }
    }

    /**
     * Creates the offscreen buffer once, sized by stage, together with the 13×18 cachedTiles grid;
     * later calls keep both until the fields are set to null.
     */
    private static void ensureBuffer() {

        if (bufferImage == null) {
            if (stage == 8) {
                bufferImage = Image.createImage(260, 360);
            } else if (stage == 4) {
                bufferImage = Image.createImage(240, 180);
            } else {
                bufferImage = Image.createImage(240, 165);
            }
            cachedTiles = new int[13][18];
        }


        if (bufferGraphics == null) {
            bufferGraphics = bufferImage.getGraphics();
        }
    }


    /**
     * Draws every 20-pixel bottom tile touching the 240×330 viewport whose top-left is world point
     * (x, y). Example: x 45 gives columns 2 to (45+239)/20 = 14 and a first draw x of 40-45 = -5.
     */
    private static void drawBottomMap(int x, int y) {
        // 음수 좌표에서 타일 행을 내림으로 계산하기 위한 보정
        if (y < 0) {
            // Java division truncates toward zero, so y -5 would give row 0. Shifting to -25
            // yields row -1 and row end (-25+329)/20 = 15; y is then restored, so the first row
            // draws at -20+5 = -15.
            y -= 20;
        }

        int c0 = x / 20;
        int r0 = y / 20;
        int c1 = (x + 240 - 1) / 20;
        int r1 = (y + 330 - 1) / 20;

        setClipRect(0, 0, 240, 330);

        if (y < 0) {
            y += 20;
        }

        int x2 = (c0 * 20) - x;
        for (int col = c0; col <= c1; col++) {
            int y2 = (r0 * 20) - y + 0;
            for (int row = r0; row <= r1; row++) {
                if (keyMap[stage] == 3) {
                    // Rows wrap every 18 and are made non-negative, so negative rows still land in
                    // the grid; columns wrap every 13.
                    int offset = row % 18;
                    if (offset < 0) {
                        offset += 18;
                    }
                    drawBottomTile(graphics, x2, y2, cachedTiles[col % 13][offset]);
                } else if (keyMap[stage] == 2) {
                    drawBottomTileBlend(graphics, x2, y2, col + row * fadeCounter);
                } else {
                    drawBottomTile(graphics, x2, y2, col + row * fadeCounter);
                }
                y2 += 20;
            }
            x2 += 20;
        }
    }


    /**
     * Same viewport walk as drawBottomMap, but over the top-layer bytes, with topMapWidth as the
     * row stride and creditsImage as the tile sheet.
     */
    private static void drawTopMap(int x, int y) {
        // 음수 좌표에서 타일 행을 내림으로 계산하기 위한 보정
        if (y < 0) {
            y -= 20;
        }

        int c0 = x / 20;
        int r0 = y / 20;
        int c1 = (x + 240 - 1) / 20;
        int r1 = (y + 330 - 1) / 20;

        setClipRect(0, 0, 240, 330);

        if (y < 0) {
            y += 20;
        }

        int x2 = (c0 * 20) - x;
        for (int col = c0; col <= c1; col++) {
            int y2 = (r0 * 20) - y + 0;
            for (int row = r0; row <= r1; row++) {
                drawTopTile(graphics, x2, y2, col + row * topMapWidth);
                y2 += 20;
            }
            x2 += 20;
        }
    }

    /**
     * Draws one top-layer cell: it returns if no top map is loaded or the cell byte is 0xff.
     * Otherwise it cuts the tile out of the creditsImage sheet, flips it as needed and anchors it
     * top-left (20 = TOP|LEFT).
     */
    private static void drawTopTile(Graphics graphics, int x, int y, int md) {
        if (messageBytesF == null) {
            return;
        }

        if ((messageBytesF[md] & 0xff) == 0xff) {
            return;
        }

        int type = 0;
        int tile = messageBytesF[md] & 0xff;

        // 타일마다 2비트의 반전 플래그
        int flags = messageBytesG[md >> 2] & 0xff;
        // Four 2-bit codes per byte, with the first cell in the high bits, because minus binds
        // tighter than shift. Example: md 6 reads byte 1 shifted by (3-2)<<1 = 2.
        int bits = (flags >> (3 - (md & 3) << 1)) & 3;

        // Bit 0 gives TRANS_MIRROR (2) and bit 1 gives TRANS_MIRROR_ROT180 (1); both together give
        // 3, TRANS_ROT180, a flip on both axes.
        if (bits != 0) {
            if ((bits & 1) != 0) {
                type = 2;
            }
            if ((bits & 2) != 0) {
                type |= 1;
            }
        }

        // Tiles fill the sheet row by row. Example: a sheet 200 wide and tile 13 give 260, so sx =
        // 60 and sy = 20.
        int sx = ((tile * 20) % creditsImage.getWidth());
        int sy = ((tile * 20) / creditsImage.getWidth()) * 20;

        graphics.drawRegion(creditsImage, sx, sy, 20, 20, type, x, y, 20);
    }

    /**
     * Draws one plain bottom cell using its own 20×20 frame; tile byte 255 is empty and skipped,
     * and the flip code follows the same packing as drawTopTile.
     */
    private static void drawBottomTile(Graphics graphics, int x, int y, int md) {
        if ((md < 0) || (md >= bottomIndex.length)) {
            System.out.println("invalid bottom map index : " + md);
        }
        if ((bottomIndex[md] & 0xff) == 255) {
            return;
        }

        int type = 0;
        int tile = bottomIndex[md] & 0xff;

        int flags = bottomFlags[md >> 2] & 0xff;
        int bits = (flags >> (3 - (md & 3) << 1)) & 3;

        if (bits != 0) {
            if ((bits & 1) != 0) {
                type = 2;
            }
            if ((bits & 2) != 0) {
                type |= 1;
            }
        }

        graphics.drawRegion(mainScene.frames[mainScene.paletteIndex][tile], 0, 0, 20, 20, type, x, y, 20);
    }

    /**
     * Draws one bottom cell of a blend stage: it either draws the plain frame or composites the
     * tile with a mask tile through blendedTiles. It needs rawIntsA, maskRow and outRow to hold at
     * least 400 entries.
     */
    private static void drawBottomTileBlend(Graphics graphics, int x, int y, int md) {
        if ((md < 0) || (md >= bottomIndex.length)) {
            System.out.println("invalid bottom map index : " + md);
            // An out-of-range index is logged and also sets state to 11.
            state = 11;
        }
        if ((bottomIndex[md] & 0xff) == 255) {
            return;
        }

        int type = 0;
        int tile = bottomIndex[md] & 0xff;

        int flags = bottomFlags[md >> 2] & 0xff;
        int bits = (flags >> (3 - (md & 3) << 1)) & 3;

        if (bits != 0) {
            if ((bits & 1) != 0) {
                type = 2;
            }
            if ((bits & 2) != 0) {
                type |= 1;
            }
        }

        if ((animData[md] & 0xff & 0x80) == 0x80) {
            graphics.drawRegion(mainScene.frames[mainScene.paletteIndex][tile], 0, 0, 20, 20, type, x, y, 20);
            return;
        }

        // The tile's pixels are fetched already flipped by bits and copied, because the next
        // getPixels call fills a separate source.
        int[] tilePixels = mainScene.getPixels(tile, bits);
        System.arraycopy(tilePixels, 0, rawIntsA, 0, 400);

        int maskIndex = animData[md] & 0xff;
        int idx = messageBytesD[md >> 2] & 0xff;
        int maskBits = (idx >> (3 - (md & 3) << 1)) & 3;

        tilePixels = gameScene.getPixels(maskIndex, maskBits);
        System.arraycopy(tilePixels, 0, maskRow, 0, 400);

        // 마스크 색상과 타일 색상을 미리 계산한 혼합표로 합성
        boolean hasAlpha = false;
        // Each output pixel is a table lookup; if any result is not fully opaque, drawRGB is told
        // to process alpha so transparent pixels show through.
        for (int j = 0; j < 400; j++) {
            int rgb = blendedTiles[maskRow[j] & 0xff][rawIntsA[j] & 0xff];

            if ((rgb & 0xff000000) != 0xff000000) {
                hasAlpha = true;
            }
            outRow[j] = rgb;
        }

        graphics.drawRGB(outRow, 0, 20, x, y, 20, 20, hasAlpha);
    }
}
