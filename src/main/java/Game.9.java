/*
 * Runs the canvas-side game shell: the scrolling title screen with its intro animation and white
 * flash, menu navigation, the options screen, the wavy splash transition, letterbox bars, HUD
 * counters, and timed power-ups. Nearly all state is held in static fields that these methods read
 * and write every frame. frameCounter drives animation phases and lastTickTime drives the
 * millisecond timers. Menu choices are looked up in actionTable by screen and cursor, then handed
 * to handleMenuInput, which changes the state through setState. Bonuses are bought through
 * applyBonus; the timed ones are then started and ended by the updateBonusTimer methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game extends Canvas implements Runnable, Updatable {
    /**
     * Holds 63 slots, allocated by initGame before initSprites fills them; slot 2 is loaded lazily
     * by drawTitleScreen.
     */
    public static Animation[] sprites;
    /**
     * Every draw call here goes through this; createBuffer points it, and Actor.canvasGraphics, at
     * the back buffer.
     */
    private static Graphics graphics;
    public static int phase = 0;
    public static boolean paused = false;
    public static int state;
    public static int frameCount;
    public static int livesCount = 0;
    public static int bonusPoints = 0;
    public static int frameCounter;
    public static long lastTickTime;
    public static int cameraY3;
    public static int cursorX2;
    public static int cursorY2;
    public static int itemCount;
    public static int FLAG_ONE = 1;
    public static int modeGame = 2;
    /**
     * Set by actions 0, 8 and 20 to ask for confirmation; while it is set, handleMenuInput only
     * accepts the confirm and cancel codes and drawTitleScreen shows dialog 21.
     */
    private static boolean inputArmed;
    private static Image splashImage;
    public static int cursorX;
    public static int cursorY;
    static int backgroundOffset;
    static boolean fogActive = false;
    static int fadeLevel = 0;
    static int fadeMode = 0;
    public static Actor cursor;
    public static Actor menuPanel;
    public static Actor dialogBoxE;
    public static int cashOnHand;
    public static int cashBonus;
    public static int gems;
    public static int attackStat;
    public static int ammo;
    public static int clipWidth;
    public static int[] bestScores;
    public static int[] animTable;
    public static int[] hitTable;
    public static int[] bonusCharges;
    public static int[] enemySlots;
    static boolean cameraLocked2;
    public static int cameraY;
    public static int cameraZ;
    public static boolean isCameraLocked;
    public static int hintCount;
    public static boolean gameOver;
    static int[][] gridCells;
    static boolean[] cellLocked;
    static int cellCount;
    public static int comboCount2;
    public static int lives;
    public static int coinCount2;
    public static int exitY;
    public static int bossHp;
    public static int bossHpMax;
    static boolean isFiring;
    static boolean godMode;
    public static boolean isLooping;
    static boolean hasKey;
    public static int stage;
    public static int chapterIndex;
    static Actor handlerA;
    static Actor handlerB;
    static Actor coinActor;
    static Actor handlerD;
    static Actor creditsPanel;
    /**
     * Row index into actionTable; screens 2 and 4 draw a panel instead of the six-entry menu
     * strip.
     */
    private static int currentScreen;
    public static int menuCursor;
    public static int checkpointIndex;
    /**
     * Maps [screen][menuCursor] to the action code that handleMenuInput switches on.
     */
    private static int[][] actionTable;
    public static int eventCount;
    public static boolean isEventFired;
    public static int eventTimer;
    public static int eventStage;
    public static int eventValue;
    public static int splashHeight;
    public static boolean introDone;
    public static int introDx;
    public static int introDy;
    public static int doorState;
    public static int doorTimer;
    public static int exitState;
    public static int exitTimer;
    /**
     * itemIds, itemCounts2 and itemPrices form a parallel stack of state, screen and cursor, with
     * itemSlot as the top index.
     */
    private static int[] itemIds;
    private static int[] itemCounts2;
    private static int[] itemPrices;
    private static int itemSlot;
    /**
     * Amplitude of the wave in drawScrollTransition; it moves in steps of 8 between 0 and 256.
     */
    static int fadeSlide;
    /**
     * Phase of the wave, moved by 10 per frame in the direction given by isSaveDirty.
     */
    static int loadSlot;
    static boolean isSaveDirty;
    /**
     * Target letterbox height; scoreHigh is the drawn height, which drawLetterbox moves toward
     * this value.
     */
    public static int fadeLevel2;
    public static int scoreHigh;
    public static Actor bossActor;
    public static int bestTime;
    public static int bestLevel;
    public static long lastTickMillis;
    public static int killCount;
    public static int deathCount;
    /**
     * For each timed bonus, a start time of 0 means no timer is running; the saved value is what
     * is restored on expiry.
     */
    public static long bonus1StartMillis;
    public static int bonus1SavedValue;
    public static boolean bonus1Active;
    public static boolean bonus1Pending;
    public static long bonus2StartMillis;
    public static int bonus2SavedValue;
    public static boolean bonus2Active;
    public static boolean bonus2Pending;
    public static long bonus3StartMillis;
    public static int bonus3SavedValue;
    public static boolean aboutShown;
    public static boolean aboutPending;
    public static long bonus4StartMillis;
    public static int bonus4SavedValue;
    public static boolean bonus4Active;
    public static boolean bonus4Pending;
    private static Image backBuffer2;
    private static boolean isTitleShown;
    public static boolean audioReady;
    private static int audioOffset;
    /**
     * dragX and dragY are drawn as "x / y" while dragY is positive, and dropX is a millisecond
     * countdown shown in seconds; all four are set to -1 when the menu transition ends.
     */
    public static int dragX;
    public static int dragY;
    public static int dropX;
    public static int dropY;
    static boolean isMouseDown;

    /**
     * Draws the title screen each frame. It scrolls the splash image, plays the intro animation,
     * and fades out the white flash. After the intro it draws the menu or a panel, advances the
     * menu transition, and only then handles menu input.
     */
    private static void drawTitleScreen() {
        refreshMainMenu();
        // Screens other than 0 and 3 get the generic background; on screens 0 and 3 the title
        // sprites are loaded only when slot 2 is still empty.
        if (currentScreen != 0 && currentScreen != 3) {
            setupBackground(0);
        } else if (sprites[2] == null) {
            loadTitleSprites();
        }
        graphics.setClip(0, 0, 240, 320);
        // eventValue is zero or negative and moves the splash image and its overlay sprites up
        // together.
        graphics.drawImage(splashImage, 0, 0 + eventValue, 0);
        // frameCounter % 12 / 3 cycles frames 0 to 3, each held for three ticks; for example,
        // frameCounter 7 gives 7 % 12 / 3 = 2.
        sprites[2].drawFrame(graphics, 0, frameCounter % 12 / 3, 240, 518 + eventValue, 0, 0, 0);
        sprites[2].drawFrame(graphics, 1, frameCounter % 12 / 3, 240, 518 + eventValue, 0, 0, 0);
        sprites[2].drawFrame(graphics, 2, frameCounter % 12 / 3, 240, 238 + eventValue, 0, 0, 0);
        sprites[2].drawFrame(graphics, 3, doorTimer, 0 + introDx, 418 + eventValue + introDy, 0, 0, 0);
        // Scroll the splash image until its bottom reaches the screen, then play the intro animation
        if (Math.abs(eventValue) < splashHeight - 320) {
            // At 3 pixels per frame, a 500-pixel splash stops once |eventValue| reaches 180, which
            // takes 60 frames.
            eventValue -= 3;
            introDone = false;
        } else {
            // Each frame is held for two ticks; with cursorX 5, exitState values 0 to 9 give i1
            // values 0 to 4. cursorX and cursorY act as the frame counts of animation rows 0 and
            // 1.
            int i1 = exitState % (cursorX * 2) / 2;
            int i2 = exitTimer % (cursorY * 2) / 2;
            // Once row 0 reaches its last frame, exitState stops advancing, so this branch stays
            // taken and row 1 loops through exitTimer.
            if (i1 >= cursorX - 1) {
                // Also drifts the door sprite diagonally by 2 pixels per frame; doorTimer =
                // doorState % 125 / 5 cycles through 0 to 24.
                introDone = true;
                introDx += 2;
                introDy -= 2;
                doorState++;
                doorTimer = doorState % 125 / 5;
                exitTimer++;
                sprites[5].drawFrame(graphics, 1, i2, 120, 160, 0, 0, 0);
            } else {
                exitState++;
                sprites[5].drawFrame(graphics, 0, i1, 120, 160, 0, 0, 0);
            }
        }
        // While fogActive is set, the scroll is pinned to the top and the flash advances one step
        // per frame.
        if (fogActive) {
            eventValue = 0;
            fadeMode++;
        }
        // White flash that fades out by stacking fewer translucent layers each frame
        if (fadeMode <= 2) {
            // Each stacked layer makes the overlay more opaque, so the counts step down from seven
            // layers (fadeMode up to 2) to one (fadeMode up to 11).
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
        } else if (fadeMode <= 3) {
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
        } else if (fadeMode <= 4) {
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
        } else if (fadeMode <= 6) {
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
        } else if (fadeMode <= 8) {
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
        } else if (fadeMode <= 10) {
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
        } else if (fadeMode <= 11) {
            fillTranslucentRect(graphics, 1694498815, 0, 0, 240, 320);
            // Jumping to 23 means no branch matches on later frames, so no flash is drawn until
            // fadeMode is lowered again.
            fadeMode = 23;
            fogActive = false;
        }
        // The menu is neither drawn nor handled until the intro has reached its second animation
        // row.
        if (introDone) {
            drawFooter("", getString(0, 26));
            if (checkToggleKey()) {
                Actor.optionToggled = !Actor.optionToggled;
            }
            graphics.setClip(0, 0, 240, 320);
            // Screens 2 and 4 draw a panel, and screen 0 draws the animated strip; any other
            // screen draws nothing here but still reaches the input handling below.
            if (currentScreen != 2 && currentScreen != 4) {
                if (currentScreen == 0) {
                    sprites[3].drawFrame(graphics, 12, frameCounter % 4, 120, 285, 0, 0, 0);
                    // When cameraLocked2 is set, frames 6 to 11 are used instead of 0 to 5; action
                    // 1 then resumes state 20 rather than opening state 65.
                    if (cameraLocked2) {
                        sprites[3].drawFrame(graphics, 6 + menuCursor, 0, 120, 285, 0, 0, 0);
                    } else {
                        sprites[3].drawFrame(graphics, 0 + menuCursor, 0, 120, 285, 0, 0, 0);
                    }
                    // The cursor wraps around the six entries, so moving up from entry 0 goes to
                    // entry 5 and moving down from entry 5 goes to entry 0.
                    if (isJustPressed(4112)) {
                        if (menuCursor > 0) {
                            menuCursor--;
                        } else {
                            menuCursor = 5;
                        }
                    } else if (isJustPressed(8256)) {
                        if (menuCursor < 5) {
                            menuCursor++;
                        } else {
                            menuCursor = 0;
                        }
                    }
                    // On entry 0, either horizontal code flips checkpointIndex between 0 and 1,
                    // and does nothing while cameraLocked2 is set; every other entry forces it
                    // back to 0.
                    if (menuCursor == 0) {
                        if (isJustPressed(16388) && !cameraLocked2) {
                            if (checkpointIndex < 1) {
                                checkpointIndex++;
                            } else {
                                checkpointIndex--;
                            }
                        } else if (isJustPressed(33024) && !cameraLocked2) {
                            if (checkpointIndex > 0) {
                                checkpointIndex--;
                            } else {
                                checkpointIndex++;
                            }
                        }
                    } else {
                        checkpointIndex = 0;
                    }
                }
            } else {
                drawScreenPanel(currentScreen, 120, 50);
            }
            // Runs the two-phase transition started by action 1. eventTimer climbs by 30 to 240
            // over 8 frames, then eventStage goes 2, 62, 122, 182 over three frames. Each of these
            // frames returns early, so no input is read until the reset below.
            if (isEventFired) {
                graphics.setColor(16777215);
                if (eventTimer < 240) {
                    eventTimer += 30;
                    eventStage = 2;
                    return;
                }
                if (eventStage < 160) {
                    eventTimer = 240;
                    eventStage += 60;
                    return;
                }
                isEventFired = false;
                eventCount = 0;
                dragY = -1;
                dragX = -1;
                dropY = -1;
                dropX = -1;
                // cameraLocked2 is read before it is cleared, so the matching pause or main menu
                // is rebuilt.
                if (cameraLocked2) {
                    refreshPauseMenu();
                } else {
                    refreshMainMenu();
                }
                cameraLocked2 = false;
                return;
            }
            // Input is handled only when eventCount is zero, which keeps keys out during counted
            // events.
            if (eventCount == 0) {
                if (inputArmed) {
                    drawDialog(21);
                }
                handleMenuInput(currentScreen);
            }
        }
    }

    // Pops the previously saved state, screen and cursor
    public static final void restoreMenuState() {
        // Requires itemSlot to be at least 0; each call reads all three parallel arrays at the top
        // index before lowering it by one.
        state = itemIds[itemSlot];
        currentScreen = itemCounts2[itemSlot];
        menuCursor = itemPrices[itemSlot];
        itemSlot--;
    }

    /**
     * Runs in one of two modes. While a confirmation is pending, only cancel and confirm are read.
     * Otherwise back and select are handled, and select dispatches the actionTable code for the
     * current screen and cursor.
     */
    private static void handleMenuInput(int screen) {
        if (inputArmed) {
            // Cancelling drops the pending action and resets frameCounter.
            if (isJustPressed(131072)) {
                inputArmed = false;
                frameCounter = 0;
                return;
            }
            // Confirmation looks up the action code again, so the cursor must not have moved since
            // the action was armed; codes 8, 20 and 0 are the only two-step actions.
            if (isJustPressed(262144)) {
                inputArmed = false;
                if (actionTable[screen][menuCursor] == 8) {
                    state = 11;
                    return;
                }
                if (actionTable[screen][menuCursor] == 20) {
                    quitGame(false);
                    return;
                }
                if (actionTable[screen][menuCursor] == 0) {
                    resetGameState();
                    refreshMenuDefaults();
                    resetRecords(true);
                    // The splash image is loaded once; if loading fails, the error is printed and
                    // ignored, leaving splashImage null and splashHeight unchanged.
                    try {
                        if (splashImage == null) {
                            splashImage = Image.createImage("/splsh.png");
                            splashHeight = splashImage.getHeight();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    setState(2);
                    return;
                }
            }
        } else if (isJustPressed(131072)) {
            if (screen == 2) {
                restoreMenuState();
                menuCursor = 0;
                return;
            }
            if (screen == 4) {
                setState(2);
                menuCursor = 0;
                return;
            }
            if (screen == 1) {
                return;
            }
        } else if (isJustPressed(327712)) {
            // Selecting on screen 2 uses the cursor as the stage number. restoreMenuState runs
            // before setState(9), so the restored state is replaced right away; sprites are loaded
            // after resetGameState.
            if (screen == 2) {
                stage = menuCursor;
                System.gc();
                restoreMenuState();
                setState(9);
                isTitleShown = true;
                resetGameState();
                loadGameSprites();
                loadMenuSprites();
                return;
            }
            if (screen == 4) {
                if (menuCursor == 0) {
                    setState(30);
                    return;
                }
                if (menuCursor == 1) {
                    // The second entry on screen 4 starts at the first stage of the current
                    // chapter, taken from Updatable.chapterFirstStage.
                    stage = Updatable.chapterFirstStage[chapterIndex];
                    System.gc();
                    setState(9);
                    isTitleShown = true;
                    resetGameState();
                    loadGameSprites();
                    loadMenuSprites();
                }
                return;
            }
            // Codes 0 and 20 only arm a confirmation, and code 8 also refreshes the menu defaults;
            // the real work for these happens in the confirm branch above.
            switch (actionTable[screen][menuCursor]) {
                case 0:
                    inputArmed = true;
                    return;
                case 1:
                    // Starts the transition that drawTitleScreen plays out. From a game in
                    // progress it resumes state 20 with a fresh timer; otherwise it loads menu
                    // sprites and enters state 65.
                    isEventFired = true;
                    eventTimer = 0;
                    eventStage = 0;
                    if (cameraLocked2) {
                        cameraLocked2 = false;
                        refreshPauseMenu();
                        System.gc();
                        setState(20);
                        resetTimer();
                    } else {
                        loadMenuSprites();
                        setState(65);
                    }
                    System.gc();
                    return;
                case 3:
                    // A new run from stage 0 starts only when no game is in progress, but the main
                    // menu is rebuilt in both cases.
                    if (!cameraLocked2) {
                        stage = 0;
                        System.gc();
                        setState(9);
                        isTitleShown = true;
                        resetGameState();
                        loadGameSprites();
                        loadMenuSprites();
                    }
                    refreshMainMenu();
                    return;
                case 6:
                    menuCursor = 0;
                    setState(5);
                    return;
                case 7:
                    setState(6);
                    return;
                case 8:
                    inputArmed = true;
                    refreshMenuDefaults();
                    return;
                case 9:
                    // Without hasKey this action does nothing.
                    if (hasKey) {
                        isLooping = true;
                        setState(38);
                    }
                    break;
                case 19:
                    setState(8);
                    resetTimer();
                    return;
                case 20:
                    inputArmed = true;
                    return;
                case 34:
                    // On screen 0 this entry opens state 3. Elsewhere it toggles audio: off
                    // reloads menu sprites and sets audioOffset to -1, and on plays track 0 except
                    // on screen 1.
                    if (screen == 0) {
                        menuCursor = 0;
                        setState(3);
                        return;
                    }
                    audioReady = !audioReady;
                    frameCounter = 0;
                    if (!audioReady) {
                        loadMenuSprites();
                        audioOffset = -1;
                        return;
                    }
                    if (audioReady) {
                        if (screen == 1) {
                            return;
                        }
                        playTrack(0, 0, -1);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the options screen, with the audio label built from string 32 or 33. Select toggles
     * audio the same way action 34 does. Back returns to the state number held in frameCount and
     * resets the cursor.
     */
    private static void drawOptions() {
        graphics.setClip(0, 0, 240, 320);
        setupBackground(0);
        drawText(graphics, 16777215, getString(0, 4), 120, 30, 17);
        drawLabel(graphics, new StringBuffer().append(getString(0, 34)).append(":").append(audioReady ? getString(0, 32) : getString(0, 33)).toString(), 120, 50, 17);
        drawFooter(getString(0, 27), getString(0, 29));
        if (isJustPressed(327712)) {
            audioReady = !audioReady;
            if (!audioReady) {
                loadMenuSprites();
                return;
            }
            playTrack(0, 0, -1);
            return;
        }
        if (isJustPressed(131072)) {
            setState(frameCount);
            menuCursor = 0;
        }
    }

    /**
     * The sprite array must exist before initSprites fills it; any exception from loading sprites
     * or music reaches the caller before state 1 is set.
     */
    private static void initGame() throws Exception {
        sprites = new Animation[63];
        initSprites();
        loadMusic();
        setState(1);
    }

    public static final void openMainMenu() {
        menuCursor = 0;
        resetGameState();
        setState(2);
    }

    /**
     * Plays the wave transition until frameCounter reaches 60, then resets the game and enters
     * state 25 at stage 0.
     */
    private static void drawSplash() {
        drawScrollTransition(graphics);
        if (frameCounter >= 60) {
            resetGameState();
            stage = 0;
            menuCursor = 0;
            setState(25);
        }
    }

    /**
     * Creates the 240x320 back buffer once and sends all drawing to it. It renders one frame into
     * it, then arms the wave transition with amplitude and phase at 0 and the growing direction
     * selected.
     */
    private static void createBuffer() {
        if (backBuffer2 == null) {
            backBuffer2 = Image.createImage(240, 320);
        }
        Actor.canvasGraphics = graphics = backBuffer2.getGraphics();
        renderFrame();
        fadeSlide = 0;
        loadSlot = 0;
        isSaveDirty = true;
    }

    // Draws the back buffer line by line with a wavy horizontal offset
    private static void drawScrollTransition(Graphics graphics) {
        // isSaveDirty selects the direction: growing ramps the amplitude up by 8 per frame to 256
        // (32 frames from 0), and shrinking ramps it down to 0.
        if (isSaveDirty) {
            loadSlot += 10;
        } else {
            loadSlot -= 10;
        }
        if (isSaveDirty && fadeSlide < 256) {
            fadeSlide += 8;
        } else if (!isSaveDirty && fadeSlide > 0) {
            fadeSlide -= 8;
        }
        Image backBuffer = backBuffer2;
        for (int row = 0; row < 320; row++) {
            // Each one-pixel row gets its own horizontal shift from the phase row * 8 + loadSlot;
            // with amplitude 0 every shift is 0 and the image is drawn unchanged.
            int offset = cos(row * 8 + loadSlot) * fadeSlide * 30 >> 16;
            graphics.setClip(0, row, 240, 1);
            // Anchor 20 is TOP | LEFT in MIDP, so the image is placed by its top-left corner.
            graphics.drawImage(backBuffer, offset, 0, 20);
            // The gap left by the shift is filled from the opposite side of the same image so the
            // row wraps around; with a shift of 0 the else branch uses a zero-width clip and draws
            // nothing.
            if (offset > 0) {
                graphics.setClip(0, row, offset, 1);
                graphics.drawImage(backBuffer, offset - 240, 0, 20);
            } else {
                graphics.setClip(offset + 240, row, -offset, 1);
                graphics.drawImage(backBuffer, offset + 240, 0, 20);
            }
        }
    }

    private static void drawLetterbox() {
        // Moves at most 20 pixels per frame and snaps when closer than that; for example, a target
        // of 60 from 0 goes 20, 40, 60.
        if (fadeLevel2 != scoreHigh) {
            int diff;
            if ((diff = fadeLevel2 - scoreHigh) > -20 && diff < 20) {
                scoreHigh = fadeLevel2;
            } else {
                scoreHigh += diff > 0 ? 20 : -20;
            }
        }
        // Bars are drawn at the top and bottom only while isMouseDown is false and the height is
        // positive.
        if (!isMouseDown) {
            graphics.setClip(0, 0, 240, 320);
            if (scoreHigh > 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, scoreHigh);
                graphics.fillRect(0, 330 - scoreHigh, 240, scoreHigh);
            }
        }
    }

    /**
     * Needs the sprite slots it reads already loaded. The boss actor starts at x 240 on animation
     * 3, and the other five actors are centred at 120,160. It also clears the kill, level and
     * effect counters.
     */
    private static void initSpriteObjects() {
        bestTime = 0;
        bossActor = null;
        bossActor = new Actor();
        bossActor.sprite = sprites[8];
        bossActor.setAnimation(3);
        bossActor.posX = 240;
        bossActor.posY = 110;
        bestLevel = 0;
        killCount = 0;
        handlerA = new Actor();
        handlerA.sprite = sprites[58];
        handlerA.posX = 120;
        handlerA.posY = 160;
        handlerB = new Actor();
        handlerB.sprite = sprites[24];
        handlerB.posX = 120;
        handlerB.posY = 160;
        coinActor = new Actor();
        coinActor.sprite = sprites[25];
        coinActor.posX = 120;
        coinActor.posY = 160;
        handlerD = new Actor();
        handlerD.sprite = sprites[26];
        handlerD.posX = 120;
        handlerD.posY = 160;
        creditsPanel = new Actor();
        creditsPanel.sprite = sprites[57];
        creditsPanel.posX = 120;
        creditsPanel.posY = 160;
        lastTickMillis = 0L;
    }

    private static void updateEffect() {
        // bestLevel counts the frames left for the boss actor's animation; it is drawn and
        // advanced once per frame until the count reaches zero.
        if (bestLevel > 0) {
            bossActor.draw(0, 0);
            bossActor.advanceFrame();
            bestLevel--;
        }
    }

    private static void drawScoreDigits() {
        int elapsed;
        // The count drops to zero once more than 2000 ms have passed since lastTickMillis.
        if ((elapsed = (int) (lastTickTime - lastTickMillis)) > 2000) {
            killCount = 0;
        }
        // Nothing is drawn for counts below 2. Leading zeros are skipped by shifting the digits
        // right: 105 puts digits at 168, 183 and 198 with the suffix at 228, while 42 or 7 put the
        // ones digit at 183 and the suffix at 213.
        if (killCount > 1) {
            int hundreds = killCount / 100;
            int tens = killCount % 100 / 10;
            int ones = killCount % 10;
            // A positive deathCount draws animation row 0 for a single frame and is then cleared;
            // otherwise row 1 is used.
            if (deathCount > 0) {
                int shift = 0;
                if (hundreds != 0) {
                    shift = 15;
                    sprites[15].drawFrame(graphics, hundreds, 0, 168, 70, 0, 0, 0);
                }
                if (hundreds != 0 || tens != 0) {
                    sprites[15].drawFrame(graphics, tens, 0, 168 + shift, 70, 0, 0, 0);
                }
                sprites[15].drawFrame(graphics, ones, 0, 168 + shift + 15, 70, 0, 0, 0);
                sprites[15].drawFrame(graphics, 10, 0, 168 + shift + 15 + 30, 70, 0, 0, 0);
                deathCount = 0;
                return;
            }
            int shift = 0;
            if (hundreds != 0) {
                shift = 15;
                sprites[15].drawFrame(graphics, hundreds, 1, 168, 70, 0, 0, 0);
            }
            if (hundreds != 0 || tens != 0) {
                sprites[15].drawFrame(graphics, tens, 1, 168 + shift, 70, 0, 0, 0);
            }
            sprites[15].drawFrame(graphics, ones, 1, 168 + shift + 15, 70, 0, 0, 0);
            sprites[15].drawFrame(graphics, 10, 1, 168 + shift + 15 + 30, 70, 0, 0, 0);
        }
    }

    private static void drawTimerHud() {
        if (dropX > 0) {
            int seconds;
            // dropX is in milliseconds; for example, 30999 shows 30, drawn in 16711680 because
            // only values above 30 use colour 0.
            int color = (seconds = dropX / 1000) > 30 ? 0 : 16711680;
            drawText(graphics, color, new StringBuffer().append(seconds).append("").toString(), 120, 106, 17);
            graphics.drawLine(102, 106, 141, 106);
            graphics.drawLine(102, 107, 141, 107);
            graphics.drawLine(102, 105, 141, 105);
        }
        if (dragY > 0) {
            // Anchor 36 is BOTTOM | LEFT in MIDP, so the text sits above y 290 at the left edge.
            drawText(graphics, 16777215, new StringBuffer().append(dragX).append(" / ").append(dragY).toString(), 5, 290, 36);
        }
    }

    /**
     * Uses one charge of the given bonus and returns true, or returns false with no change when
     * the count is zero. Even indexes not listed in the switch lose a charge. Cash bonuses are
     * capped at cashBonus, so 9800 plus 2000 with a cap of 10000 ends at 10000.
     */
    public static final boolean applyBonus(int bonusIndex) {
        if (bonusCharges[bonusIndex] > 0) {
            switch (bonusIndex) {
                case 0:
                    cashOnHand += 500;
                    break;
                case 1:
                    cashOnHand += 2000;
                    break;
                case 2:
                    cashOnHand += 5000;
                    break;
                case 3:
                    cashOnHand += cashBonus;
                    break;
                case 4:
                    gems += 50;
                    break;
                case 5:
                    gems += 200;
                    break;
                case 6:
                    gems += 500;
                    break;
                case 7:
                    gems += attackStat;
                    break;
                case 8:
                    // Cases 8 to 11 only set a pending flag; the matching updateBonusTimer method
                    // applies the boost.
                    bonus1Pending = true;
                    break;
                case 9:
                    bonus2Pending = true;
                    break;
                case 10:
                    aboutPending = true;
                    break;
                case 11:
                    bonus4Pending = true;
                    break;
                case 16:
                    cashBonus += 20;
                    if (cashBonus > 9999) {
                        cashBonus = 9999;
                    }
                    break;
                case 17:
                    // Adds 3 to the hitTable entry for attack types 0 to 5; any other type gets
                    // nothing, but the charge is still used.
                    if (Actor.attackType == 0) {
                        hitTable[0] += 3;
                        break;
                    }
                    if (Actor.attackType == 1) {
                        hitTable[1] += 3;
                        break;
                    }
                    if (Actor.attackType == 2) {
                        hitTable[2] += 3;
                        break;
                    }
                    if (Actor.attackType == 3) {
                        hitTable[3] += 3;
                        break;
                    }
                    if (Actor.attackType == 4) {
                        hitTable[4] += 3;
                        break;
                    }
                    if (Actor.attackType == 5) {
                        hitTable[5] += 3;
                    }
                    break;
                case 18:
                    ammo += 3;
                    if (ammo > 999) {
                        ammo = 999;
                    }
                    break;
                case 23:
                    clipWidth += 2;
                    if (clipWidth > 999) {
                        clipWidth = 999;
                    }
                    break;
                default:
                    break;
            }
            if (cashOnHand > cashBonus) {
                cashOnHand = cashBonus;
            }
            bonusCharges[bonusIndex]--;
            return true;
        }
        return false;
    }

    private static void updateBonusTimerA() {
        // Expiry runs before activation and clears the pending flag, so an expiring boost is not
        // started again in the same call. Restoring the saved value also drops any change made to
        // clipWidth during the 20 seconds.
        if (lastTickTime - bonus1StartMillis >= 20000L && bonus1StartMillis != 0L) {
            clipWidth = bonus1SavedValue;
            bonus1Active = false;
            bonus1Pending = false;
            bonus1StartMillis = 0L;
        }
        if (!bonus1Active && bonus1Pending) {
            bonus1SavedValue = clipWidth;
            // Raises the value by half using integer division; for example, 7 becomes 7 + 3 = 10.
            clipWidth += clipWidth / 2;
            bonus1StartMillis = lastTickTime;
            bonus1Active = true;
        }
    }

    private static void updateBonusTimerB() {
        // Works like updateBonusTimerA but on ammo, restoring the saved value after 20000 ms.
        if (lastTickTime - bonus2StartMillis >= 20000L && bonus2StartMillis != 0L) {
            ammo = bonus2SavedValue;
            bonus2Active = false;
            bonus2Pending = false;
            bonus2StartMillis = 0L;
        }
        if (!bonus2Active && bonus2Pending) {
            bonus2SavedValue = ammo;
            ammo += ammo / 2;
            bonus2StartMillis = lastTickTime;
            bonus2Active = true;
        }
    }

    private static void updateBonusTimerC() {
        // Works the same way on hitTable[0]; aboutShown and aboutPending act as this timer's
        // active and pending flags.
        if (lastTickTime - bonus3StartMillis >= 20000L && bonus3StartMillis != 0L) {
            hitTable[0] = bonus3SavedValue;
            aboutShown = false;
            aboutPending = false;
            bonus3StartMillis = 0L;
        }
        if (!aboutShown && aboutPending) {
            bonus3SavedValue = hitTable[0];
            hitTable[0] = hitTable[0] + hitTable[0] / 2;
            bonus3StartMillis = lastTickTime;
            aboutShown = true;
        }
    }

    private static void updateBonusTimerD() {
        // Works the same way on animTable[0], copying the value into bestScores[0] both when
        // boosting and when restoring so the two stay equal.
        if (lastTickTime - bonus4StartMillis >= 20000L && bonus4StartMillis != 0L) {
            animTable[0] = bonus4SavedValue;
            bestScores[0] = animTable[0];
            bonus4Active = false;
            bonus4Pending = false;
            bonus4StartMillis = 0L;
        }
        if (!bonus4Active && bonus4Pending) {
            bonus4SavedValue = animTable[0];
            animTable[0] = animTable[0] + animTable[0] / 2;
            bestScores[0] = animTable[0];
            bonus4StartMillis = lastTickTime;
            bonus4Active = true;
        }
    }
}
