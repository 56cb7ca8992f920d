/*
 * Game is the Canvas that runs the game loop and holds nearly all global game state in static
 * fields. Key events are turned into bit flags and collected in pending masks, and nextFrame moves
 * them once per frame into the masks read by isPressed, isJustPressed and isReleased. Script
 * commands, a record-store save buffer, weather effects (rain, snow, drifting particles, fog),
 * MIDI/WAV playback and text or menu screens all share these statics. Every drawing routine here
 * draws through the static graphics field, so that field must be set before any of them runs.
 * loadMusic must fill audioStreams before startTrack can create a player from them.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class Game extends Canvas implements Runnable, Updatable {
    /**
     * All static drawing goes through this context, so it is dereferenced without a null check by
     * the weather, shade, overlay and text routines.
     */
    private static Graphics graphics;
    public static int frameCount = 0;
    public static boolean paused = false;
    public static int state;
    public static int previousState;
    public static int stateTimer = 0;
    public static int frameTimer = 0;
    public static long startTime;
    public static boolean running;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int level = 1;
    public static int lives = 4;
    public static boolean levelLoaded = false;
    public static Actor player;
    static Image backgroundImage;
    static int backgroundX;
    static int backgroundY;
    public static Graphics bufferGraphics;
    public static Controller controller;
    public static int cameraX;
    public static int cameraY;
    static int[] pixelBuffer = new int[7680];
    static Image bufferImage;
    static int bufferOffset;
    static boolean shaking = false;
    static boolean fading = false;
    static boolean screenFlash = false;
    static int shakeTimer = 0;
    static int shakeX = 0;
    static int shakeY = 0;
    static int fadeLevel = 0;
    public static Actor enemy;
    public static Actor menuPanel;
    public static int[] variables;
    public static String pendingText;
    public static boolean scriptRunning;
    static boolean menuOpen;
    static boolean dataLoaded;
    public static int stage;
    public static Actor hero;
    public static Actor[] activeActors;
    public static int activeCount;
    /**
     * Table of argument sizes for script opcodes. Opcode 100 is stored at index 0.
     */
    static final int[] gameStates;
    /**
     * Number of bytes of saveBuffer written to and read from the record store.
     */
    static final int gridGapSize;
    static byte[] saveBuffer;
    /**
     * Input masks. gridOffsetY holds presses since the last frame and gridHoverX holds releases
     * since then. gridCursorX is the raw held set, and gridCursorY is the held set for this frame.
     * gridOffsetX holds keys just pressed this frame and gridSelectY keys just released. All are
     * built from keyToFlag bits.
     */
    static int gridOffsetX;
    static int gridOffsetY;
    static int gridCursorX;
    static int gridCursorY;
    static int gridSelectX;
    static int gridSelectY;
    static int gridHoverX;
    static int gridHoverY;
    /**
     * Position reached in comboKeys by advanceCombo; 0 means nothing matched yet.
     */
    static int comboIndex;
    static final int[] comboKeys;
    public static Image bannerImage;
    public static Image buttonImage;
    public static Image frameImage;
    static Image cursorImage;
    static int[] rainType;
    static int[] rainX;
    static int[] rainY;
    static byte[] rainSpeedX;
    static byte[] rainSpeedY;
    static int rainCount;
    static boolean isSpriteVisible;
    public static Image heroImage;
    public static Image enemyImage;
    public static Image itemImage;
    public static Image effectImage;
    static int effectIndexValue;
    static int[] effectX;
    static int[] effectY;
    static int[] effectFrame;
    static int[] effectDuration;
    static int[] effectSpeed;
    static int[] debrisX;
    static int[] debrisY;
    static int[] debrisSpeed;
    static int[] debrisTimer;
    public static Image logoBannerImage;
    static int deathDelay;
    static int[] menuX;
    static int[] menuY;
    static int[] menuWidth;
    static int[] menuHeight;
    static int[] menuSpacing;
    static int[] menuFrame;
    static int[] menuTextX;
    static int[] menuTextY;
    static int[] menuIcons;
    public static Image fog0Image;
    public static Image fog1Image;
    public static Image fog2Image;
    static boolean flashing;
    public static Image fogDrawImage;
    static int fogCount;
    static int[] fogX;
    static int[] fogY;
    static int[] fogLive;
    static int[] fogSpeed;
    static int[] fogPhase;
    static int[] fogBaseX;
    static int[] fogBaseY;
    static int[] fogKind;
    private static int[] decodeBuffer;
    public static Player musicPlayer;
    public static Player musicPlayerB;
    public static boolean audioReady;
    private static int musicId;
    private static int soundId;
    private static InputStream[] audioStreams;
    public static int textType;
    public static int textProgress;
    public static int textAmount;
    public static String[] textArray;
    public static int[] textPriority;
    public static int pendingScript;
    private static int[] bufferArray;
    public static boolean isAudioPlaying;
    public static boolean isAudioLooping;
    public static int menuCursor2;
    public static boolean hasResumeState;
    public static int menuResult;
    static int true_text;

    /**
     * Throws ArrayIndexOutOfBoundsException for opcodes below 100 or past the end of the table.
     */
    static final int getOpcodeSize(int opcode) {
        return gameStates[opcode - 100];
    }

    /**
     * Returns the opcode's argument size from the table so the caller can step past it. startID is
     * a local copy, so reading arguments here never moves the caller's offset. The command only
     * runs when stmNum equals stmSum; in every other case only the size is returned. Each argument
     * is a little-endian 16-bit value cast to short: bytes 0x34,0x12 give 0x1234, and 0xFF,0xFF
     * give -1. Opcodes with no case here have no effect beyond their size.
     */
    static final int applyCommand(int opcode, byte[] stmList, int startID, int stmNum, int stmSum) {
        int argCount = Game.getOpcodeSize(opcode);
        if (stmNum != stmSum) {
            return argCount;
        }
        switch (opcode) {
            // Three arguments: an active actor's id and two values that are passed on to that
            // actor's applyCommand.
            case 100: {
                short arg2 = (short) ((stmList[startID++] & 0xFF) + ((stmList[startID++] & 0xFF) << 8));
                short i = (short) ((stmList[startID++] & 0xFF) + ((stmList[startID++] & 0xFF) << 8));
                short j = (short) ((stmList[startID++] & 0xFF) + ((stmList[startID++] & 0xFF) << 8));
                Actor actor = Game.findActiveById(arg2);
                actor.applyCommand(i, j);
                break;
            }
            case 101: {
                int result = 0;
                break;
            }
            case 104: {
                short arg1 = (short) ((stmList[startID++] & 0xFF) + ((stmList[startID++] & 0xFF) << 8));
                Game.startShake(arg1);
                break;
            }
        }
        return argCount;
    }

    /**
     * Uses a single record that is created on the first save. In an empty store a load returns at
     * once and leaves saveBuffer unchanged. Exceptions are printed and swallowed, so a failed save
     * or load leaves no sign for the caller.
     */
    public static final void saveOrLoad(boolean save) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("/HXAct.sav", true);
            if (recordStore.getNumRecords() <= 0) {
                if (!save) {
                    recordStore.closeRecordStore();
                    return;
                }
                // In a new store the first added record gets id 1, which the setRecord and
                // getRecord calls below depend on.
                recordStore.addRecord(saveBuffer, 0, gridGapSize);
            } else if (save) {
                recordStore.setRecord(1, saveBuffer, 0, gridGapSize);
            } else {
                recordStore.getRecord(1, saveBuffer, 0);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Maps a key code to its input bit flag.
    private static int keyToFlag(int key) {
        int flag = 0;
        switch (key) {
            case 35: {
                flag = 0x400;
                break;
            }
            case 42: {
                flag = 0x800;
                break;
            }
            case 48: {
                flag = 1;
                break;
            }
            case 49: {
                flag = 2;
                break;
            }
            case 50: {
                flag = 4;
                break;
            }
            case 51: {
                flag = 8;
                break;
            }
            case 52: {
                flag = 0x10;
                break;
            }
            case 53: {
                flag = 0x20;
                break;
            }
            case 54: {
                flag = 0x40;
                break;
            }
            case 55: {
                flag = 0x80;
                break;
            }
            case 56: {
                flag = 0x100;
                break;
            }
            case 57: {
                flag = 0x200;
                break;
            }
            case -1: {
                flag = 16384;
                break;
            }
            case -2: {
                flag = 32768;
                break;
            }
            case -3: {
                flag = 4096;
                break;
            }
            case -4: {
                flag = 8192;
                break;
            }
            case -5: {
                flag = 65536;
                break;
            }
            case -6: {
                flag = 262144;
                break;
            }
            case -7: {
                flag = 131072;
            }
        }
        return flag;
    }

    /**
     * Moves through comboKeys at most one step per frame. Any other new press sends progress back
     * to the start, and it does not count as the first key of a new attempt. Frames with no new
     * press keep the progress. When the whole sequence is done, all key state is cleared so the
     * last key doesn't also act as normal input.
     */
    private static boolean advanceCombo() {
        if (Game.isJustPressed(comboKeys[comboIndex])) {
            if (++comboIndex == comboKeys.length) {
                comboIndex = 0;
                Game.clearKeys();
                return true;
            }
        } else if (Game.anyPressed()) {
            comboIndex = 0;
        }
        return false;
    }

    // Latches the key presses and releases gathered since the previous frame.
    public static final void nextFrame() {
        // gridHoverY counts frames since the last frame that had a new press. It is reset when the
        // previous frame had one and then incremented, so the frame after a press reads 1.
        if (gridOffsetX != 0) {
            gridHoverY = 0;
        }
        ++gridHoverY;
        // gridSelectX is a hold counter. It goes to -1 when the held set changed since the
        // previous frame and is incremented while keys were held, so the first frame after a
        // change with keys still down reads 0.
        if (gridCursorY != gridCursorX) {
            gridSelectX = -1;
        }
        if (gridCursorY != 0) {
            ++gridSelectX;
        }
        // The raw held set becomes this frame's held set, pending presses become just-pressed and
        // pending releases become just-released. The pending masks are then cleared to collect the
        // next frame.
        gridCursorY = gridCursorX;
        gridOffsetX = gridOffsetY;
        gridSelectY = gridHoverX;
        gridOffsetY = 0;
        gridHoverX = 0;
    }

    protected final void keyPressed(int key) {
        gridOffsetY |= Game.keyToFlag(key);
        // In state 8, while canGoBack holds, any press wipes all input unless the pending mask is
        // exactly 131072 (code -7). Because gridOffsetY accumulates, even -7 is dropped if another
        // key was already pressed in this frame.
        if (Game.canGoBack() && gridOffsetY != 131072 && state == 8) {
            Game.clearKeys();
            return;
        }
        // Adds the key to this frame's held set at once, so isPressed reports it before the next
        // frame.
        gridCursorY |= gridOffsetY;
        gridCursorX |= gridOffsetY;
    }

    /**
     * Only the raw held set loses the key. gridCursorY keeps it until nextFrame, so a press and
     * release within one frame is still seen as held for that frame. Since gridHoverX accumulates,
     * every key released this frame is cleared again.
     */
    protected final void keyReleased(int key) {
        gridHoverX |= Game.keyToFlag(key);
        gridCursorX &= ~gridHoverX;
    }

    /**
     * key is a mask, and any bit in common counts. isPressed(0x4004) is true for either the '2'
     * key or code -1.
     */
    public static final boolean isPressed(int key) {
        return (gridCursorY & key) != 0;
    }

    public static final boolean isJustPressed(int key) {
        return (gridOffsetX & key) != 0;
    }

    public static final boolean isReleased(int key) {
        return (gridSelectY & key) != 0;
    }

    public static final boolean anyPressed() {
        return gridOffsetX != 0;
    }

    /**
     * Clears the pending masks too, so input already received this frame is lost. The frame
     * counters are left as they are.
     */
    public static final void clearKeys() {
        gridCursorX = 0;
        gridCursorY = 0;
        gridOffsetX = 0;
        gridSelectY = 0;
        gridOffsetY = 0;
        gridHoverX = 0;
    }

    static final void loadRainImages() {
        try {
            bannerImage = Image.createImage("/rain0.png");
            buttonImage = Image.createImage("/rain1.png");
            frameImage = Image.createImage("/rain2.png");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call seeds 30 drops spaced 8 px apart, each with a random height scaled to 0..330
     * (a roll of 50 gives 165). Vertical speeds are 110 plus up to 8 and horizontal speeds 107
     * plus up to 6, which stay below 127 and so fit in a byte without wrapping. The loop below
     * advances rainCount drops, which relies on the seeded slots covering rainCount.
     */
    public static final void updateRain() {
        if (!isSpriteVisible) {
            for (int i = 0; i < 30; ++i) {
                rainX[i] = i * 8;
                rainY[i] = Game.randomRange(0, 100) * 330 / 100;
                rainSpeedX[i] = (byte)(110 + Game.randomRange(0, 8));
                rainSpeedY[i] = (byte)(107 + Game.randomRange(0, 6));
                rainType[i] = Game.randomRange(0, 3);
            }
            isSpriteVisible = true;
        }
        graphics.setColor(-2368549);
        for (int i = 0; i < rainCount; ++i) {
            rainY[i] += rainSpeedX[i];
            rainX[i] -= rainSpeedY[i];
            // The while loops wrap positions back onto the 240x320 screen even after a large step.
            // For example y = 330 becomes 10, and x = -5 becomes 235.
            while (rainY[i] < 0) {
                rainY[i] = rainY[i] + 320;
            }
            while (rainY[i] > 320) {
                rainY[i] = rainY[i] - 320;
            }
            while (rainX[i] > 240) {
                rainX[i] = rainX[i] - 240;
            }
            while (rainX[i] < 0) {
                rainX[i] = rainX[i] + 240;
            }
            Game.randomRange(13, 23);
            int size = 0;
            // A rainType outside 0..2 leaves cursorImage as the previous drop's image.
            switch (rainType[i]) {
                case 0: {
                    cursorImage = bannerImage;
                    break;
                }
                case 1: {
                    cursorImage = buttonImage;
                    break;
                }
                case 2: {
                    cursorImage = frameImage;
                }
            }
            graphics.drawImage(cursorImage, rainX[i], rainY[i], 0);
        }
        // occasional lightning flash
        if (Game.randomRange(0, 100) >= 99) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 240, 320);
        }
    }

    public static final void loadSnowImages() {
        try {
            heroImage = Image.createImage("/snow0.png");
            enemyImage = Image.createImage("/snow1.png");
            itemImage = Image.createImage("/snow2.png");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A pool of 200 flakes, of which only the first effectIndexValue are simulated and drawn. Each
     * time slot 0 respawns the count grows by 5, up to 200, so the snowfall thickens over time. A
     * flake's position is its base (debrisX/debrisY) plus a moving offset (effectX/effectY).
     */
    public static final void updateSnow() {
        for (int f = 0; f < 200; ++f) {
            if (f >= effectIndexValue) continue;
            if (effectFrame[f] == 0) {
                debrisX[f] = Game.randomRange(10, 230);
                debrisY[f] = 0;
                // debrisTimer picks the sideways direction: 0 drifts left and 1 drifts right. A
                // roll of 2 keeps the previous direction.
                switch (Game.randomRange(0, 2)) {
                    case 0: {
                        debrisTimer[f] = 0;
                        break;
                    }
                    case 1: {
                        debrisTimer[f] = 1;
                    }
                }
                effectDuration[f] = Game.randomRange(0, 4);
                effectSpeed[f] = Game.randomRange(2, 5);
                debrisSpeed[f] = Game.randomRange(0, 3);
                effectFrame[f] = 1;
                if (f == 0 && effectIndexValue < 200) {
                    effectIndexValue += 5;
                }
            }
            // The position is taken before the bounds reset, so a flake that just left the screen
            // is drawn once more at its old spot and respawns on the next frame.
            int x = effectX[f] + debrisX[f];
            int y = effectY[f] + debrisY[f];
            int layer = 0;
            // A flake past the right edge, left of -5 or below 320 has its offsets reset to -5 and
            // is marked for respawn. There is no check on the top edge, because flakes only move
            // down.
            if (x > 240 || x < -5 || y > 320) {
                effectY[f] = -5;
                effectX[f] = -5;
                effectFrame[f] = 0;
            }
            if (effectFrame[f] == 1) {
                switch (debrisTimer[f]) {
                    case 0: {
                        effectX[f] -= effectDuration[f];
                        break;
                    }
                    case 1: {
                        effectX[f] += effectDuration[f];
                    }
                }
                effectY[f] += effectSpeed[f];
            }
            switch (debrisSpeed[f]) {
                case 1: {
                    effectImage = enemyImage;
                    break;
                }
                case 2: {
                    effectImage = itemImage;
                    break;
                }
                case 0: {
                    effectImage = heroImage;
                }
            }
            graphics.drawImage(effectImage, x, y, 0);
        }
    }

    /**
     * The same pooled pattern as updateSnow, with 100 slots and deathDelay as the active count.
     * Particles spawn at x 260, just off the right edge, with a base height of 0..300. They move
     * left by menuHeight each frame and drift up or down by menuSpacing. They are recycled when x
     * < -5 or y leaves -5..320.
     */
    public static final void updateParticles() {
        for (int f = 0; f < 100; ++f) {
            if (f >= deathDelay) continue;
            if (menuWidth[f] == 0) {
                menuFrame[f] = 260;
                menuTextX[f] = Game.randomRange(0, 300);
                switch (Game.randomRange(0, 2)) {
                    case 0: {
                        menuIcons[f] = 0;
                        break;
                    }
                    case 1: {
                        menuIcons[f] = 1;
                    }
                }
                menuHeight[f] = Game.randomRange(2, 105);
                menuSpacing[f] = Game.randomRange(0, 104);
                menuTextY[f] = Game.randomRange(0, 3);
                menuWidth[f] = 1;
                if (f == 0 && deathDelay < 100) {
                    deathDelay += 5;
                }
            }
            int x = menuX[f] + menuFrame[f];
            int y = menuY[f] + menuTextX[f];
            int layer = 0;
            if (x < -5 || y > 320 || y < -5) {
                menuY[f] = -5;
                menuX[f] = -5;
                menuWidth[f] = 0;
            }
            if (menuWidth[f] == 1) {
                switch (menuIcons[f]) {
                    case 0: {
                        menuY[f] -= menuSpacing[f];
                        break;
                    }
                    case 1: {
                        menuY[f] += menuSpacing[f];
                    }
                }
                menuX[f] -= menuHeight[f];
            }
            switch (menuTextY[f]) {
                case 1: {
                    logoBannerImage = enemyImage;
                    break;
                }
                case 2: {
                    logoBannerImage = itemImage;
                    break;
                }
                case 0: {
                    logoBannerImage = heroImage;
                }
            }
            graphics.drawImage(logoBannerImage, x, y, 0);
        }
        // Input is read after drawing. '2' or code -1 drops the active count to 5, and '8' or code
        // -2 raises it to 80. Slots above the new count keep their state but are no longer drawn.
        // Growth by 5 on each respawn of slot 0 then continues up to 100.
        if (Game.isJustPressed(0x4004)) {
            deathDelay = 5;
            return;
        }
        if (Game.isJustPressed(0x8100)) {
            deathDelay = 80;
        }
    }

    /**
     * Draws the effect for the current stage: fog for 1, 3 and 5, snow for 6 and rain for 7. Stage
     * 0 runs both scene-zero setup calls on every call, and stage 4 or any other value draws
     * nothing.
     */
    public static final void updateScene() {
        switch (stage) {
            case 1: {
                Game.updateFog();
                break;
            }
            case 0: {
                Game.initSceneZero();
                Game.loadSceneZero();
                break;
            }
            case 4: {
                break;
            }
            case 3: {
                Game.updateFog();
                break;
            }
            case 5: {
                Game.updateFog();
                break;
            }
            case 6: {
                Game.updateSnow();
                break;
            }
            case 7: {
                Game.updateRain();
            }
        }
    }

    public static final void loadFogImages() {
        try {
            fog0Image = Image.createImage("/fog0.png");
            fog1Image = Image.createImage("/fog1.png");
            fog2Image = Image.createImage("/fog2.png");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets flashing on every call. Up to 50 clouds are active, with fogCount growing by 5 whenever
     * slot 0 respawns. Clouds start at base x 240 with a random height and drift left by 1..3 px
     * each frame.
     */
    public static final void updateFog() {
        Game.flashing = true;
        for (int f = 0; f < 50; ++f) {
            if (f >= fogCount) continue;
            if (fogLive[f] == 0) {
                fogBaseX[f] = 240;
                fogBaseY[f] = Game.randomRange(10, 280);
                fogSpeed[f] = Game.randomRange(1, 3);
                fogPhase[f] = 0;
                fogKind[f] = Game.randomRange(0, 3);
                fogLive[f] = 1;
                if (f == 0 && fogCount < 50) {
                    fogCount += 5;
                }
            }
            int x = fogX[f] + fogBaseX[f];
            int y = fogY[f] + fogBaseY[f];
            // Past x = -200 the offset is set to 320 and stays there through the respawn, so a
            // recycled cloud reenters from 240 + 320 = 560 and takes longer to come back on
            // screen.
            if (x < -200) {
                fogX[f] = 320;
                fogY[f] = 0;
                fogLive[f] = 0;
            }
            if (fogLive[f] == 1) {
                fogX[f] -= fogSpeed[f];
            }
            // A fogKind outside 0..2 keeps the image chosen for the previous cloud.
            switch (fogKind[f]) {
                case 1: {
                    fogDrawImage = fog1Image;
                    break;
                }
                case 2: {
                    fogDrawImage = fog2Image;
                    break;
                }
                case 0: {
                    fogDrawImage = fog0Image;
                }
            }
            graphics.drawImage(fogDrawImage, x, y, 0);
        }
    }

    /**
     * Every pixel gets the same ARGB value, so drawShade can blend it with alpha over any area.
     */
    public static final void fillShade() {
        for (int i = 0; i < decodeBuffer.length; ++i) {
            Game.decodeBuffer[i] = 687207925;
        }
    }

    /**
     * Draws 10-row strips, so the covered height rounds up to a multiple of 10: height 25 draws
     * strips at 0, 10 and 20, covering 30 rows. decodeBuffer must hold at least width*10 values.
     */
    public static final void drawShade(int x, int y, int width, int height) {
        for (int o = 0; o < height; o += 10) {
            Game.graphics.drawRGB(decodeBuffer, 0, width, x, y + o, width, 10, true);
        }
    }

    /**
     * Reads entries 0..9 of the resource into memory. A ByteArrayInputStream can be rewound with
     * reset, which lets realizeTrack build a new player from the same bytes each time.
     */
    private static void loadMusic() {
        try {
            Game.openResource("/24");
            for (int i = 0; i < 10; ++i) {
                audioStreams[i] = new ByteArrayInputStream(Game.readBytesAt(i));
            }
            Game.closeStream();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Tracks 0-9 are MIDI music, the rest are WAV sounds.
    private static void realizeTrack(int musicAndSoundIndex) {
        try {
            // reset rewinds to the start of the bytes. close has no effect on a
            // ByteArrayInputStream, so the stream can still be reset and reused on the next play.
            InputStream audioStream = audioStreams[musicAndSoundIndex];
            audioStream.reset();
            if (musicAndSoundIndex <= 9) {
                musicPlayer = Manager.createPlayer(audioStream, "audio/midi");
                musicPlayer.realize();
            } else {
                musicPlayerB = Manager.createPlayer(audioStream, "audio/x-wav");
                musicPlayerB.realize();
            }
            audioStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * trackId is passed on as the value that picks which player stopPlayer stops, and playCount
     * becomes the loop count.
     */
    public static final void playTrack(int trackId, int trackType, int playCount) {
        Game.startTrack(trackId, trackType, playCount, false);
    }

    /**
     * trackType is the index of the track to play, and fadeInTime is passed to setLoopCount, where
     * -1 loops forever in MMAPI. fadeOutTime goes to stopPlayer, which treats 0 as the MIDI player
     * and anything else as the WAV player. Nothing happens for track -1 or before audio is ready.
     */
    public static final void startTrack(int fadeOutTime, int trackType, int fadeInTime, boolean force) {
        if (trackType == -1 || !audioReady) {
            return;
        }
        Player previousPlayer = trackType <= 9 ? musicPlayer : musicPlayerB;
        // Without force, a channel whose player is still STARTED (state 400) is left alone, so a
        // repeated request doesn't restart the same track.
        if (!force && previousPlayer != null && previousPlayer.getState() == 400) {
            return;
        }
        // The old player is stopped and closed, and System.gc is called, before a new one is
        // realized, so two players on one channel never hold resources at the same time.
        if (previousPlayer != null) {
            Game.stopPlayer(fadeOutTime);
            previousPlayer.close();
            musicId = -1;
            System.gc();
        }
        musicId = trackType;
        Game.realizeTrack(trackType);
        Player currentMusicPlayer = trackType <= 9 ? musicPlayer : musicPlayerB;
        try {
            currentMusicPlayer.setLoopCount(fadeInTime);
            currentMusicPlayer.start();
            soundId = -1;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void stopAllMusic() {
        Game.stopPlayer(0);
        Game.stopPlayer(1);
    }

    /**
     * 0 selects the MIDI player, and any other value selects the WAV player.
     */
    public static final void stopPlayer(int trackId) {
        try {
            Player currentMusicPlayer = trackId == 0 ? musicPlayer : musicPlayerB;
            if (currentMusicPlayer == null) {
                return;
            }
            // stop moves a STARTED (400) player to PREFETCHED (300), and deallocate then takes it
            // back to REALIZED to release its resources. Because both checks run in order, a
            // playing player goes through both steps.
            if (currentMusicPlayer.getState() == 400) {
                currentMusicPlayer.stop();
            }
            if (currentMusicPlayer.getState() == 300) {
                currentMusicPlayer.deallocate();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false and leaves all text state unchanged when startIndex is -1. Types 0, 4, 5 and 7
     * show a single string. The other types load the consecutive entries startIndex..endIndex as
     * pages, with endIndex raised to startIndex if it is smaller; 5..7, for example, gives
     * textAmount 3. textArray and textPriority must have room for textAmount entries.
     */
    public static final boolean showText(int textType, int stringListIndex, int startIndex, int endIndex) {
        Game.graphics.setFont(Font.getFont(0, 0, 8));
        if (startIndex == -1) {
            return false;
        }
        Game.textType = textType;
        if (textType == 0 || textType == 4 || textType == 5 || textType == 7) {
            textArray[0] = getString(stringListIndex, startIndex);
        } else {
            if (endIndex < startIndex) {
                endIndex = startIndex;
            }
            textAmount = endIndex - startIndex + 1;
            for (int i = 0; i < textAmount; ++i) {
                String text = getString(stringListIndex, startIndex + i);
                if (textType == 6) {
                    textArray[i] = text.substring(0, text.length());
                    continue;
                }
                // first character of each line is a digit prefix
                textPriority[i] = text.charAt(0) - 48;
                textArray[i] = text.substring(1, text.length());
            }
            textProgress = 0;
        }
        // The hero uses animation 2 while attacking and 0 otherwise. An attackType outside 0..5
        // leaves the current animation unchanged.
        if (isAttacking()) {
            if (Actor.attackType == 0) {
                hero.setAnimation(2);
            } else if (Actor.attackType == 1) {
                hero.setAnimation(2);
            } else if (Actor.attackType == 2) {
                hero.setAnimation(2);
            } else if (Actor.attackType == 3) {
                hero.setAnimation(2);
            } else if (Actor.attackType == 4) {
                hero.setAnimation(2);
            } else if (Actor.attackType == 5) {
                hero.setAnimation(2);
            }
        } else {
            hero.setAnimation(0);
        }
        return true;
    }

    /**
     * Fills the buffer with one ARGB value, for use by drawOverlay.
     */
    public static final void fillOverlay() {
        for (int i = 0; i < bufferArray.length; ++i) {
            Game.bufferArray[i] = -1778384896;
        }
    }

    /**
     * Uses the same 10-row strip drawing as drawShade. Outside states 31 and 35, the menuPanel
     * actor is drawn at 120,247 on every call and its frame advanced, so its animation only moves
     * while an overlay is being drawn.
     */
    public static final void drawOverlay(int x, int y, int width, int height) {
        for (int o = 0; o < height; o += 10) {
            Game.graphics.drawRGB(bufferArray, 0, width, x, y + o, width, 10, true);
        }
        if (state != 31 && state != 35 && menuPanel != null) {
            menuPanel.setAnimation(0);
            menuPanel.posX = 120;
            menuPanel.posY = 247;
            menuPanel.draw(0, 0);
            menuPanel.advanceFrame();
        }
    }

    /**
     * Called each frame while a text screen is up. Types 6 and 7 clear to black, and the others
     * draw the game frame behind the text.
     */
    private static void drawTextScreen() {
        Game.graphics.setFont(Font.getFont(0, 0, 8));
        Game.graphics.setClip(0, 0, 240, 320);
        if (textType == 7) {
            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 0, 240, 320);
        } else if (textType == 6) {
            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 0, 240, 320);
        } else {
            renderFrame();
        }
        int y1 = 0;
        switch (textType) {
            case 0:
            case 4:
            case 5:
            case 7: {
                // Types 0 and 7 use a 60-px bar at y 240 with the text centered at 270. Types 4
                // and 5 use a 240-px panel at y 60 with the text centered at 180.
                int top = textType != 4 && textType != 5 ? 240 : 60;
                if (textType != 4 && textType != 5) {
                    Game.drawOverlay(0, top, 240, 60);
                } else {
                    Game.drawOverlay(0, top, 240, 240);
                }
                if (textType != 4 && textType != 5) {
                    Game.drawCenteredText(Game.graphics, textArray[0], 120, top + 30, 3);
                } else {
                    Game.drawCenteredText(Game.graphics, textArray[0], 120, top + 120, 3);
                }
                // Confirm is code -6 (bit 18). Type 7 goes to state 27, type 5 to state 15 and the
                // others to state 8.
                if (Game.isJustPressed(262144)) {
                    if (textType == 7) {
                        Game.setState(27);
                        return;
                    }
                    if (textType == 5) {
                        Game.setState(15);
                        return;
                    }
                    Game.setState(8);
                    return;
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            case 6: {
                Game.drawOverlay(0, 0, 240, 320);
                int select = Game.drawWrappedText(Game.graphics, 0xFFFFFF, textArray[textProgress], 207, 17, 230, 4);
                Game.drawFooter(getString(0, 30), getString(0, 24));
                // Confirm with no choice under the cursor (select -1) moves to the next page. With
                // a choice it stores the choice in true_text and stays on the page. Code -7 (bit
                // 17) skips to the end.
                if (Game.isJustPressed(262144)) {
                    if (select == -1) {
                        true_text = 0;
                        if (textProgress < textAmount) {
                            ++textProgress;
                        }
                    } else {
                        true_text = select;
                    }
                } else if (Game.isJustPressed(131072)) {
                    textProgress = textAmount;
                }
                // When the last page is passed: type 6 goes to state 27. Type 1 resets the game
                // into state 2 when stage is 10, and goes to state 8 otherwise. Type 3 goes to
                // state 52 on stage 8, otherwise to 24 after restoreState when a resume state
                // exists, otherwise to 15. Type 2 runs pendingScript if it is not negative and
                // then goes to state 8.
                if (textProgress == textAmount) {
                    if (isAudioLooping) {
                        isAudioPlaying = true;
                    }
                    if (textType == 6) {
                        Game.setState(27);
                        return;
                    }
                    if (textType == 1) {
                        if (stage == 10) {
                            stage = 0;
                            Game.resetGame();
                            Game.setState(2);
                            return;
                        }
                        Game.setState(8);
                        return;
                    }
                    if (textType == 3) {
                        if (stage == 8) {
                            Game.setState(52);
                            return;
                        }
                        if (hasResumeState) {
                            Game.restoreState();
                            Game.setState(24);
                            return;
                        }
                        Game.setState(15);
                        return;
                    }
                    if (pendingScript > -1) {
                        startScript(pendingScript);
                    }
                    Game.setState(8);
                    return;
                }
                break;
            }
            // A bottom panel showing pendingText. Confirm with no choice closes it to state 8, and
            // confirm with a choice stores true_text and keeps the panel open.
            case 8: {
                Game.drawOverlay(0, 200, 240, 93);
                Game.graphics.setFont(Font.getFont(0, 0, 8));
                int select = drawWrappedTextAt(Game.graphics, 0xFFFFFF, pendingText, 120, 207, 17, 230, 4);
                Game.drawFooter("", getString(0, 24));
                if (Game.isJustPressed(262144)) {
                    if (select == -1) {
                        true_text = 0;
                        Game.setState(8);
                        return;
                    }
                    true_text = select;
                }
                break;
            }
        }
    }

    /**
     * A two-option menu with the selected option drawn in red. 49412 covers bits 2, 8, 14 and 15
     * ('2', '8', codes -1 and -2), and abs(c - 1) toggles the cursor between 0 and 1. 327712
     * covers '5' and codes -5 and -6, and confirms the choice.
     */
    public static final void drawMenu() {
        drawOverlay(0, 100, 240, 110);
        int displayText_color = 0xFFFFFF;
        if (menuCursor2 == 0) {
            displayText_color = 0xFF0000;
        }
        drawMenuItem(graphics, displayText_color, getString(0, 190), 120, 120, 17);
        displayText_color = 0xFFFFFF;
        if (menuCursor2 == 1) {
            displayText_color = 0xFF0000;
        }
        drawMenuItem(graphics, displayText_color, getString(0, 191), 120, 160, 17);
        if (Game.isJustPressed(49412)) {
            menuCursor2 = Math.abs(menuCursor2 - 1);
        } else if (Game.isJustPressed(327712)) {
            // Option 0 records result 100 and sets flag 0x10 on every active actor of kind 11.
            // Option 1 records 101 and sets 0xA0. Empty slots are skipped, and either choice
            // returns to state 8.
            if (menuCursor2 == 0) {
                menuResult = 100;
                for (int i = 0; i < activeCount; ++i) {
                    if (activeActors[i] == null || activeActors[i].kind != 11) continue;
                    activeActors[i].flags |= 0x10;
                }
            } else {
                menuResult = 101;
                for (int i = 0; i < activeCount; ++i) {
                    if (activeActors[i] == null || activeActors[i].kind != 11) continue;
                    activeActors[i].flags |= 0xA0;
                }
            }
            Game.setState(8);
        }
    }
}
