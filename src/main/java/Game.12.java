/*
 * Holds the game's shared state in static fields and the static routines around it. Those routines
 * are a table-driven sine, a random range, little-endian packing, a reader that pulls numbered
 * entries out of a pack split over several chunk files, menu drawing and input, and a frame-timed
 * script interpreter. Reading runs openResource (header and chunk index), then seekToChunk (switch
 * chunk, position on an entry), then readBytesAt; loadSprite, loadStrings and loadSineTable build
 * on it. Scripts run loadScripts, resetScripts and startScript, then updateScripts once per frame
 * until stopScript. Only one resource stream is open at a time, since every reader shares the same
 * static stream and offset.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas that is also Runnable and Updatable. Its state lives in static fields, so the helpers
 * below are called without an instance.
 */
final class Game extends Canvas implements Runnable, Updatable {
    public static Animation[] sprites;
    private static Random random;
    private static Graphics graphics;
    public static int phase = 0;
    public static boolean paused = false;
    public static int state;
    public static int frameCount;
    public static boolean paused2 = false;
    public static int scoreValue = 0;
    public static int livesCount = 0;
    public static int cameraX = 0;
    public static int cameraY2 = 0;
    public static int offsetX = 0;
    public static int bonusPoints = 0;
    public static int frameCounter;
    public static long lastTickTime;
    public static long frameDuration;
    public static boolean isGameOver;
    public static int cameraX2;
    public static int cameraY3;
    public static int itemCount;
    public static boolean busy;
    public static int[] colorBuffer = new int[4];
    public static int FLAG_ONE = 1;
    public static int modeGame = 2;
    public static int FLAG_FOUR = 4;
    public static Actor currentBox;
    public static Actor activeActor;
    static int[] messageQueue = new int[500];
    static int currentLevel = -1;
    static int pendingCount;
    static boolean isDirty;
    static Image tileImage;
    static int[] spriteBuffer;
    public static Graphics mainGraphics;
    public static Actor focusActor;
    static boolean flagBL;
    static boolean flagBM;
    static int[] idleTable;
    public static int stage;
    public static int menuCount;
    private static int currentScreen;
    public static int menuCursor;
    private static int[][] actionTable;
    public static int eventCount;
    public static int moveStep;
    public static int fadeLevel2;
    static int endFrame;
    static int mapIndex;
    public static Actor activeHead;
    public static int mapWidth;
    private static int mapHeight;
    /**
     * Filled by loadSineTable with 256 ints. sin indexes it, so one full turn of 360 degrees is
     * covered in 256 steps.
     */
    static int[] keyCodes;
    /**
     * One string array per string resource id, filled by parseStringTable and read by getString.
     */
    private static String[][] labelTable;
    /**
     * Name of the open pack. It is also the base name of the other chunk files, which are opened
     * as name + "." + chunk number.
     */
    private static String labelText;
    private static InputStream resourceStream;
    /**
     * Bytes consumed from the current stream since it was opened. seekPosition uses it to choose
     * between skipping forward and reopening.
     */
    private static int resourceOffset;
    /**
     * Total number of entries in the pack, from the header. It bounds the entry count of the last
     * chunk.
     */
    private static short indexSize;
    /**
     * Offsets of the current chunk's entries inside its file. It has one more slot than the chunk
     * has entries, so entry i spans offsets i to i+1.
     */
    private static int[] chunkOffsets;
    private static short chunkCount;
    /**
     * First global entry index held by each chunk, in ascending order as seekToChunk's search
     * expects.
     */
    private static short[] chunkStarts;
    private static int currentChunk;
    /**
     * Scratch buffer of 256 bytes, made on first use and reused by skipBytes to read and discard
     * bytes.
     */
    private static byte[] resourceBytes;
    /**
     * Script blocks per layer. Each is a copy of the block's bytes followed by two bytes holding
     * the offset of its first entry.
     */
    public static byte[][][] mapLayers;
    /**
     * One short per layer from the script header. In the code here only its length is used, as the
     * layer count.
     */
    public static short[] mapShortsA;
    /**
     * Per-layer script clock. It is -1 after resetScripts and -2 after stopScript; values of 0 or
     * more are the frame counter that updateScripts advances.
     */
    public static short[] mapShortsB;
    /**
     * Per layer and block, the read position inside the block's bytes of the entry that
     * updateScripts will examine next.
     */
    public static int[][] mapGrid;
    /**
     * While true, updateScripts does nothing and hasActiveScripts reports false.
     */
    public static boolean isMapLoaded;
    public static boolean isMapDirty;
    public static boolean audioReady;

    /**
     * Reads 256 little-endian ints from entry 0 of pack "/23" into the table sin uses, then closes
     * the stream. The header stays cached, so a later seekToChunk on the same pack can reopen it
     * lazily.
     */
    private static void loadSineTable() throws Exception {
        openResource("/23");
        seekToChunk(0);
        keyCodes = new int[256];
        for (int idx = 0; idx < 256; idx++) {
            keyCodes[idx] = readInt32();
        }
        closeStream();
    }

    /**
     * Negative angles are raised by whole turns, then angle % 360 * 256 / 360 picks one of 256
     * entries. For example 90 gives 23040 / 360 = 64, 450 also gives 64, and -30 becomes 330,
     * giving 84480 / 360 = 234.
     */
    public static final int sin(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        return keyCodes[(angle % 360 * 256) / 360];
    }

    /**
     * Uses cos a = sin(90 - a). cos(0) reads sin(90), which is entry 64; cos(180) calls sin(-90),
     * which normalises to 270 and reads entry 192.
     */
    public static final int cos(int angle) {
        return sin(90 - angle);
    }

    /**
     * When max equals min it returns max. Otherwise it adds the absolute value of nextInt modulo
     * (max - min) to min, so for max > min the result lies in [min, max). For example min 3, max 7
     * and nextInt -10 give 10 % 4 = 2, so the result is 5.
     */
    public static final int randomRange(int min, int max) {
        if (max != min) {
            int value;
            if ((value = random.nextInt()) < 0) {
                value *= -1;
            }
            return min + value % (max - min);
        }
        return max;
    }

    /**
     * Reads entry resId from whichever pack is open and parses it from offset 0 into a new
     * Animation. openResource must have been called first.
     */
    private static Animation loadSprite(int resId) throws Exception {
        Animation anim = new Animation();
        anim.load(readBytesAt(resId), 0);
        return anim;
    }

    public static final Animation getSprite(int index) {
        return sprites[index];
    }

    /**
     * The stream of pack "/21" is closed before parsing, so a parse failure leaves no stream open.
     * The parsed strings fill labelTable slot resId.
     */
    private static void loadStrings(int resId) throws Exception {
        openResource("/21");
        byte[] data = readBytesAt(resId);
        closeStream();
        parseStringTable(resId, data);
    }

    /**
     * Entry layout: 6 skipped bytes, then a big-endian short count (DataInputStream order, unlike
     * the little-endian readers below), then count modified-UTF-8 strings. Null data returns and
     * leaves the slot untouched. Exceptions are printed and swallowed; because the array is
     * assigned before the strings are read, a failure partway leaves null entries at the end.
     */
    static final void parseStringTable(int resId, byte[] data) {
        if (data == null) {
            return;
        }
        try {
            InputStream stream = new ByteArrayInputStream(data);
            DataInputStream in;
            (in = new DataInputStream(stream)).skip(6L);
            short count = in.readShort();
            labelTable[resId] = new String[count];
            for (int i = 0; i < count; i++) {
                labelTable[resId][i] = in.readUTF();
            }
            in.close();
            stream.close();
        } catch (Exception ex) {
            Exception caught = ex;
            ex.printStackTrace();
        }
    }

    static final String getString(int resId, int index) {
        return labelTable[resId][index];
    }

    /**
     * Each writer returns the position after what it wrote, so calls chain, as in pos =
     * writeShort(buf, writeByte(buf, 0, a), b).
     */
    static final int writeByte(byte[] data, int pos, int value) {
        data[pos++] = (byte) value;
        return pos;
    }

    /**
     * Writes the low byte first; 0x1234 is stored as 0x34 then 0x12.
     */
    static final int writeShort(byte[] data, int pos, short value) {
        data[pos++] = (byte) (value & 255);
        data[pos++] = (byte) (value >>> 8 & 255);
        return pos;
    }

    /**
     * Stores four bytes from lowest to highest and returns pos + 4.
     */
    static final int writeInt(byte[] data, int pos, int value) {
        data[pos++] = (byte) (value & 255);
        data[pos++] = (byte) (value >>> 8 & 255);
        data[pos++] = (byte) (value >>> 16 & 255);
        data[pos++] = (byte) (value >>> 24 & 255);
        return pos;
    }

    static final byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    static final short readShort(byte[] data, int offset) {
        // Inverse of writeShort. The cast to short makes bytes 0xFF, 0xFF read as -1.
        return (short) (data[offset++] & 255 | (data[offset] & 255) << 8);
    }

    static final int readInt(byte[] data, int offset) {
        // Inverse of writeInt; the fourth byte supplies bits 24 to 31, including the sign.
        return data[offset++] & 255 | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | (data[offset] & 255) << 24;
    }

    // Opens a resource pack and reads its header: entry count, chunk count and the first entry of each chunk.
    static final void openResource(String name) throws Exception {
        // Asking for the pack already named is a no-op, even after closeStream. The cached header
        // and chunk index stay valid, and seekToChunk reopens the stream when it finds it null.
        if (labelText != null && name.compareTo(labelText) == 0) {
            return;
        }
        if (resourceStream != null) {
            closeStream();
        }
        labelText = name;
        // String.class resolves the name; a leading slash makes it an absolute resource path.
        resourceStream = labelText.getClass().getResourceAsStream(labelText);
        // Header fields are little-endian unsigned shorts, read through readUnsignedByte so that
        // resourceOffset tracks every byte.
        indexSize = (short) readUnsignedShort();
        chunkCount = (short) readUnsignedShort();
        chunkStarts = new short[chunkCount];
        for (int idx = 0; idx < chunkCount; idx++) {
            chunkStarts[idx] = (short) readUnsignedShort();
        }
        // The stream now stands just after the header, where chunk 0's offset index begins, so
        // that index is read at once.
        currentChunk = 0;
        readChunkIndex();
    }

    /**
     * The entry count of the current chunk is the next chunk's start minus this one's, or
     * indexSize minus the start for the last chunk. It reads count + 1 offsets so the final one
     * closes the last entry. With chunkStarts {0, 40} and indexSize 100, chunk 1 holds 60 entries
     * and 61 offsets. The stream must stand at the chunk's index when this is called.
     */
    private static void readChunkIndex() throws Exception {
        int size;
        if (currentChunk == chunkCount - 1) {
            size = indexSize - chunkStarts[currentChunk];
        } else {
            size = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
        }
        chunkOffsets = new int[size + 1];
        for (int idx = 0; idx < size + 1; idx++) {
            chunkOffsets[idx] = readInt32();
        }
    }

    /**
     * Resets resourceOffset so the next stream counts from 0, and asks the VM to collect garbage.
     */
    static final void closeStream() throws Exception {
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
        resourceOffset = 0;
        System.gc();
    }

    // Positions the stream at an entry, switching to the chunk file that holds it; returns the entry's length.
    static final int seekToChunk(int index) throws Exception {
        int chunk;
        // Scans down from the last chunk to the first one whose start is at or below index. With
        // starts {0, 40, 80}, index 55 lands in chunk 1.
        for (chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > index; chunk--) {
        }
        if (currentChunk != chunk) {
            currentChunk = chunk;
            closeStream();
            // Chunk 0's file begins with the header, so a reopened stream must read past two
            // shorts plus one per chunk before readChunkIndex sees the index. Other chunk files
            // start directly with their index.
            if (currentChunk == 0) {
                resourceStream = labelText.getClass().getResourceAsStream(labelText);
                readUnsignedShort();
                readUnsignedShort();
                for (int k = 0; k < chunkCount; k++) {
                    readUnsignedShort();
                }
            } else {
                resourceStream = labelText.getClass().getResourceAsStream(new StringBuffer().append(labelText).append(".").append(currentChunk).toString());
            }
            readChunkIndex();
        } else if (resourceStream == null) {
            if (currentChunk == 0) {
                resourceStream = labelText.getClass().getResourceAsStream(labelText);
            } else {
                resourceStream = labelText.getClass().getResourceAsStream(new StringBuffer().append(labelText).append(".").append(currentChunk).toString());
            }
        }
        // The global index becomes a slot in this chunk. The length is one less than the span
        // because readUnsignedByte consumes the entry's first byte. Offsets 120 and 131 give 10
        // returned bytes starting at 121.
        int local = index - chunkStarts[currentChunk];
        int start = chunkOffsets[local];
        int length = chunkOffsets[local + 1] - chunkOffsets[local] - 1;
        seekPosition(start);
        readUnsignedByte();
        return length;
    }

    /**
     * A negative length returns null; a length of zero gives an empty array. Otherwise it reads
     * exactly that many bytes from the positioned stream.
     */
    static final byte[] readBytesAt(int index) throws Exception {
        int length;
        if ((length = seekToChunk(index)) < 0) {
            return null;
        } else {
            byte[] data;
            readFully(data = new byte[length], 0, data.length);
            return data;
        }
    }

    /**
     * The stream only moves forward. A target behind the current offset reopens the current
     * chunk's file and skips from 0; a target ahead skips the difference. At offset 100, target
     * 130 skips 30, while target 50 reopens and skips 50.
     */
    static final void seekPosition(int target) throws Exception {
        if (resourceOffset == target) {
            return;
        }
        if (resourceOffset > target) {
            closeStream();
            if (currentChunk == 0) {
                resourceStream = labelText.getClass().getResourceAsStream(labelText);
            } else {
                resourceStream = labelText.getClass().getResourceAsStream(new StringBuffer().append(labelText).append(".").append(currentChunk).toString());
            }
        } else {
            target -= resourceOffset;
        }
        skipBytes(target);
    }

    /**
     * Reads and discards in 256-byte pieces through the shared scratch buffer; 600 bytes become
     * reads of 256, 256 and 88. readFully keeps resourceOffset in step.
     */
    static final void skipBytes(int count) throws Exception {
        if (count == 0) {
            return;
        }
        if (resourceBytes == null) {
            resourceBytes = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readFully(resourceBytes, 0, 256);
        }
        if (count > 0) {
            readFully(resourceBytes, 0, count);
        }
    }

    /**
     * resourceOffset grows only when a byte is actually returned. At end of stream it returns -1,
     * which the callers' & 255 turns into 255.
     */
    static final int readUnsignedByte() throws Exception {
        int value;
        if ((value = resourceStream.read()) >= 0) {
            resourceOffset++;
        }
        return value;
    }

    static final int readUnsignedShort() throws Exception {
        // The first byte read is the low byte.
        return readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8;
    }

    static final int readInt32() throws Exception {
        // Four bytes read lowest first, matching readInt's layout.
        return readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8 | ((readUnsignedByte() & 255) << 16 | (readUnsignedByte() & 255) << 24);
    }

    /**
     * Loops because one read may return fewer bytes than asked. resourceOffset gets the whole
     * requested length once, after the loop.
     */
    static final int readFully(byte[] data, int offset, int length) throws Exception {
        int pos = offset;
        int remaining = length;
        int unused = 0;
        while (remaining > 0) {
            int bytesRead = resourceStream.read(data, pos, remaining);
            remaining -= bytesRead;
            pos += bytesRead;
        }
        resourceOffset += length;
        return length;
    }

    private static String menuItemName(int screenId, int menuId) {
        // actionTable maps a screen and item number to an index into string table 0.
        return getString(0, actionTable[screenId][menuId]);
    }

    private static void drawMenu(int screenId, int baseY, int cursorY) {
        // Screen 2 draws a two-column grid labelled with the name of item 0 plus a number. Rows 1
        // to menuCount / 2 go in the left column at x 60, the rest in the right column at x 180,
        // rows 23 pixels apart. With menuCount 5 the left column gets 2 rows and the right gets 3.
        if (screenId == 2) {
            for (int row = 0; row < menuCount / 2; row++) {
                int unused = 0;
                if (menuCursor == row) {
                    graphics.setColor(9766421);
                    // The highlight box starts 12 pixels above the row's y and is 25 high, so it
                    // brackets the label drawn at that y.
                    graphics.fillRect(30, cursorY + 23 * row - 12, 60, 25);
                }
                String label = new StringBuffer().append(menuItemName(2, 0)).append(" ").append(row + 1).toString();
                drawText(graphics, label, 60, cursorY + 23 * row, 3);
            }
            for (int row = menuCount / 2; row < menuCount; row++) {
                if (menuCursor == row) {
                    graphics.setColor(9766421);
                    graphics.fillRect(150, cursorY + 23 * (row - menuCount / 2) - 12, 60, 25);
                }
                String label = new StringBuffer().append(menuItemName(2, 0)).append(" ").append(row + 1).toString();
                drawText(graphics, label, 180, cursorY + 23 * (row - menuCount / 2), 3);
            }
            // The cursor wraps over menuCount only while currentScreen is also 2; otherwise it
            // wraps over 5.
            handleMenuInput(currentScreen == 2 ? menuCount : 5);
            handleMenuInput2(currentScreen);
        } else if (screenId == 4) {
            // A nonzero eventCount counts down through its absolute value each frame, and a value
            // of 1 is forced to 0. Starting at -3 it becomes 2, then 0. The rectangle's height
            // grows by 47 for each cursor step.
            if (eventCount != 0) {
                eventCount = Math.abs(eventCount) - 1;
                graphics.setColor(255);
                graphics.fillRect(0, 0, 120, 128 + menuCursor * 47);
                if (eventCount == 1) {
                    eventCount = 0;
                }
            } else {
                graphics.setColor(255);
                graphics.fillRect(0, 0, 120, 128 + menuCursor * 47);
            }
            handleMenuInput(2);
            handleMenuInput2(currentScreen);
        } else {
            // One row per actionTable entry, 23 pixels apart. Despite its name, baseY supplies the
            // x position of every row. Screens 0 and 3 never highlight the cursor row.
            int row = 0;
            for (int item = 0; item < actionTable[screenId].length; item++) {
                int rowX = baseY;
                int color = 16777215;
                if (screenId != 0 && screenId != 3 && menuCursor == item) {
                    color = 16711680;
                }
                String label = menuItemName(screenId, item);
                // The item whose string id is 34 shows ": " followed by string 32 or 33, depending
                // on audioReady.
                if (actionTable[screenId][item] == 34) {
                    drawTextColored(graphics, color, new StringBuffer().append(label).append(": ").append(audioReady ? getString(0, 32) : getString(0, 33)).toString(), rowX, row * 23 + cursorY, 3);
                } else {
                    drawTextColored(graphics, color, label, rowX, row * 23 + cursorY, 3);
                }
                row++;
            }
        }
        // The left footer gets string 27 only on screens 2 and 4; the right footer is string 26 on
        // every screen.
        drawFooter(screenId == 2 || screenId == 4 ? getString(0, 27) : "", screenId == 2 || screenId == 4 ? getString(0, 26) : getString(0, 26));
    }

    /**
     * Moves menuCursor around a ring of count items, at most one step per call, and sets
     * eventCount to plus or minus moveStep to record the direction. A count of zero or less is
     * ignored, which also avoids a modulo by zero. Which key masks step back or forward depends on
     * state: state 2 away from screen 2, state 31, or any other case.
     */
    private static void handleMenuInput(int count) {
        if (count <= 0) {
            return;
        }
        if (state == 2 && currentScreen != 2) {
            if (isJustPressed(8256)) {
                // Adding count - 1 and taking the remainder steps back without going negative:
                // count 5 with cursor 0 gives 4.
                menuCursor += count - 1;
                menuCursor %= count;
                eventCount = -moveStep;
                return;
            }
            if (isJustPressed(4112)) {
                menuCursor++;
                menuCursor %= count;
                eventCount = moveStep;
                return;
            }
        } else if (state == 31) {
            if (isJustPressed(37136)) {
                menuCursor += count - 1;
                menuCursor %= count;
                eventCount = -moveStep;
                // In state 31 the animation of focusActor follows the cursor as cursor * 2 + 1.
                focusActor.setAnimation(menuCursor * 2 + 1);
                return;
            }
            if (isJustPressed(24644)) {
                menuCursor++;
                menuCursor %= count;
                eventCount = moveStep;
                focusActor.setAnimation(menuCursor * 2 + 1);
                return;
            }
        } else if (state != 31 || currentScreen == 2) {
            if (isJustPressed(24644)) {
                menuCursor += count - 1;
                menuCursor %= count;
                eventCount = -moveStep;
                return;
            }
            if (isJustPressed(37136)) {
                menuCursor++;
                menuCursor %= count;
                eventCount = moveStep;
            }
        }
    }

    // Splits script data into per-layer blocks; each copy gets its entries offset appended as two bytes.
    public static final void loadScripts(byte[] data) {
        int pos = 0;
        // Layout: a layer count byte. Each layer has a short (kept in mapShortsA), a block count
        // byte and two skipped bytes. Each block has a type byte and one more byte, plus two bytes
        // for types 2 and 3 that updateScripts reads at offsets 2 and 3. Then comes an entry count
        // short. Each entry is a time short, a command count byte and the commands. Opcodes of 100
        // and up are sized by getOpcodeSize.
        int layerCount = data[pos++];
        mapLayers = new byte[layerCount][][];
        mapShortsA = new short[layerCount];
        mapGrid = new int[layerCount][];
        for (int layer = 0; layer < layerCount; layer++) {
            mapShortsA[layer] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
            pos += 2;
            byte blockCount = data[pos++];
            pos += 2;
            mapLayers[layer] = new byte[blockCount][];
            mapGrid[layer] = new int[blockCount];
            for (int block = 0; block < blockCount; block++) {
                int blockStart = pos;
                byte blockType = data[pos++];
                pos++;
                switch (blockType) {
                case 2:
                    pos += 2;
                    break;
                case 3:
                    pos += 2;
                    break;
                }
                short entryCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                int entriesStart = pos;
                for (int entry = 0; entry < entryCount; entry++) {
                    pos += 2;
                    byte cmdCount = data[pos++];
                    for (int cmd = 0; cmd < cmdCount; cmd++) {
                        int opcode;
                        if ((opcode = data[pos++]) >= 100) {
                            pos += getOpcodeSize(opcode);
                        } else {
                            switch (opcode) {
                            case 37:
                            case 38:
                            case 39:
                                // Shift binds looser than +, so the value is ((opcode - 34) % 3 +
                                // 1) * 2: 37 skips 2 bytes, 38 skips 4, 39 skips 6. Opcodes 34 to
                                // 36 first skip a 2-byte id, then the same 2, 4 or 6 bytes. This
                                // matches how updateScripts reads them.
                                int cmdArgCount = (opcode - 34) % 3 + 1 << 1;
                                pos += cmdArgCount;
                                break;
                            case 34:
                            case 35:
                            case 36:
                                pos += 2;
                                cmdArgCount = (opcode - 34) % 3 + 1 << 1;
                                pos += cmdArgCount;
                                break;
                            case 43:
                            case 44:
                                pos += 2 + 2;
                                break;
                            case 32:
                            case 42:
                                pos++;
                                break;
                            case 41:
                            case 31:
                            case 21:
                            case 11:
                            case 12:
                                pos += 2 + 2;
                                break;
                            case 22:
                                pos++;
                                break;
                            case 23:
                            case 24:
                                pos += 2 + 2;
                                break;
                            }
                        }
                    }
                }
                // The copy gets two extra bytes holding the first entry's offset, low byte first,
                // so resetScripts can rewind the cursor. A type 2 block's entries start at offset
                // 6 (type, byte, two id bytes, count short); a type 1 block's start at offset 4.
                int length = pos - blockStart;
                mapLayers[layer][block] = new byte[length + 2];
                mapGrid[layer][block] = entriesStart - blockStart;
                System.arraycopy(data, blockStart, mapLayers[layer][block], 0, length);
                mapLayers[layer][block][length] = (byte) (mapGrid[layer][block] & 255);
                mapLayers[layer][block][length + 1] = (byte) (mapGrid[layer][block] >> 8 & 255);
            }
        }
        // The clocks are created here, and resetScripts then marks every layer idle at -1.
        mapShortsB = new short[layerCount];
        resetScripts();
    }

    /**
     * Clears isMapLoaded, marks every layer's clock -1 and rewinds each block's cursor from the
     * two bytes loadScripts appended.
     */
    public static final void resetScripts() {
        isMapLoaded = false;
        for (int idx = 0; idx < mapShortsB.length; idx++) {
            mapShortsB[idx] = -1;
        }
        for (int layer = 0; layer < mapShortsA.length; layer++) {
            byte[][] blocks = mapLayers[layer];
            for (int block = 0; block < blocks.length; block++) {
                byte[] blockData = blocks[block];
                mapGrid[layer][block] = (blockData[blockData.length - 2] & 255) + (blockData[blockData.length - 1] << 8 & 255);
            }
        }
    }

    /**
     * After this, hasActiveScripts still works because it checks mapShortsB for null.
     * updateScripts and resetScripts do not check, so loadScripts must run again before they are
     * called.
     */
    public static final void unloadScripts() {
        mapLayers = (byte[][][]) null;
        mapShortsA = null;
        mapShortsB = null;
        mapGrid = (int[][]) null;
    }

    /**
     * A clock of 0 makes the next updateScripts run the layer's time-0 entries. Block cursors are
     * not rewound here; resetScripts does that.
     */
    public static final void startScript(int idx) {
        busy = true;
        mapShortsB[idx] = 0;
        fadeLevel2 = 35;
        clearKeys();
    }

    /**
     * -2 differs from resetScripts' -1, but both are negative, so updateScripts skips the layer
     * either way.
     */
    public static final void stopScript(int idx) {
        busy = false;
        mapShortsB[idx] = -2;
        fadeLevel2 = 0;
        clearPending();
    }

    /**
     * True when scripts are not suspended by isMapLoaded and at least one layer clock is 0 or
     * more.
     */
    public static final boolean hasActiveScripts() {
        if (isMapLoaded) {
            return false;
        }
        if (mapShortsB != null) {
            for (int idx = 0; idx < mapShortsB.length; idx++) {
                if (mapShortsB[idx] < 0) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    public static final void updateScripts() {
        if (isMapLoaded) {
            return;
        }
        Actor lastActor = null;
        if (isJustPressed(131072)) {
            isMapDirty = true;
        }
        for (int layer = 0; layer < mapShortsA.length; layer++) {
            if (mapShortsB[layer] >= 0) {
                boolean allFinished = true;
                byte[][] blocks = mapLayers[layer];
                // Post-increment means the frame sees the clock's value before this call, so the
                // first update after startScript runs at time 0.
                short currentTime = mapShortsB[layer]++;
                for (int block = 0; block < blocks.length; block++) {
                    Actor scriptActor = null;
                    byte[] blockData = blocks[block];
                    // The last two bytes are the appended offset, so a cursor at blockData.length
                    // - 2 means the block is finished.
                    if (mapGrid[layer][block] < blockData.length - 2) {
                        byte blockType = blockData[0];
                        switch (blockType) {
                        case 2:
                            {
                                int searchId = (blockData[2] & 0xff) + ((blockData[3] & 0xff) << 8);
                                scriptActor = findActiveById(searchId);
                                break;
                            }
                        case 3:
                            {
                                short spawnType = (short) ((blockData[2] & 0xff) + ((blockData[3] & 0xff) << 8));
                                // A spawned actor is keyed by (spawnType << 16) + (layer << 8) +
                                // block. Spawn type 5 in layer 1, block 2 gives 327680 + 256 + 2 =
                                // 327938. The actor is found again on later frames instead of
                                // being spawned twice.
                                int searchId = (spawnType << 16) + (layer << 8) + block;
                                if ((scriptActor = findPendingById(searchId)) == null) {
                                    activeHead.spawnChild(0, spawnType, 0, 200);
                                    // spawnChild leaves the new actor in Actor.current; it is
                                    // taken and the field cleared so nothing else picks it up.
                                    scriptActor = Actor.current;
                                    Actor.current = null;
                                    scriptActor.age = searchId;
                                    scriptActor.facingLeft = false;
                                    addPending(scriptActor);
                                }
                                break;
                            }
                        default:
                            break;
                        }
                        // Only the entry at the cursor is read each frame: its start time, then
                        // its command count.
                        int pos = mapGrid[layer][block];
                        int targetX = 0;
                        int targetY = 0;
                        short endTime = -1;
                        short startTime = (short) ((blockData[pos] & 0xff) + ((blockData[pos + 1] & 0xff) << 8));
                        pos += 2;
                        byte commandCount = blockData[pos++];
                        for (int cmd = 0; cmd < commandCount; cmd++) {
                            byte type;
                            if ((type = blockData[pos++]) >= 100) {
                                pos += runTimedCommand(type, blockData, pos, currentTime, startTime);
                            } else {
                                switch (type) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    {
                                        short lastX = (short) ((blockData[pos] & 0xff) + ((blockData[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        short lastY = (short) ((blockData[pos] & 0xff) + ((blockData[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        if (currentTime <= startTime) {
                                            targetX = lastX;
                                            targetY = lastY;
                                            if (type == 12) {
                                                targetX -= 120;
                                                targetY -= 165;
                                            }
                                            if (type == 11 || type == 12) {
                                                if (targetX < 0) {
                                                    targetX = 0;
                                                } else if (targetX > mapWidth - 240) {
                                                    targetX = mapWidth - 240;
                                                }
                                                if (targetY < 0) {
                                                    targetY = 0;
                                                } else if (targetY > mapHeight - 330) {
                                                    targetY = mapHeight - 330;
                                                }
                                            }
                                            endTime = startTime;
                                        }
                                        // A spawned actor is placed at its first waypoint at once
                                        // on frame 0 instead of sliding there.
                                        if (blockType == 3 && currentTime == 0 && startTime == 0) {
                                            scriptActor.posX = lastX;
                                            scriptActor.posY = lastY;
                                        }
                                        continue;
                                    }
                                case 22:
                                case 32:
                                case 42:
                                    // The cursor passes an entry on the frame its start time is
                                    // reached, so this fires once. The id byte is read unsigned:
                                    // byte -2 becomes 254.
                                    if (startTime <= currentTime) {
                                        int animId;
                                        if ((animId = blockData[pos]) < 0) {
                                            animId += 256;
                                        }
                                        scriptActor.setAnimation(animId);
                                    }
                                    pos++;
                                    continue;
                                case 23:
                                case 43:
                                    if (startTime <= currentTime) {
                                        int flags = (blockData[pos] & 0xff) + ((blockData[pos + 1] & 0xff) << 8)
                                                + (blockData[pos + 2] & 0xff) << 16 + ((blockData[pos + 3] & 0xff) << 24);
                                        scriptActor.flags |= flags >> 16;
                                        // facingLeft follows bit 0 of the merged flags.
                                        scriptActor.facingLeft = (scriptActor.flags & 1) != 0;
                                    }
                                    pos += 4;
                                    continue;
                                case 24:
                                case 44:
                                    if (startTime <= currentTime) {
                                        int flags = (blockData[pos] & 0xff) + ((blockData[pos + 1] & 0xff) << 8)
                                                + (blockData[pos + 2] & 0xff) << 16 + ((blockData[pos + 3] & 0xff) << 24);
                                        scriptActor.flags &= ~(flags >> 16);
                                    }
                                    pos += 4;
                                    continue;
                                // Opcodes 34 to 36 read an actor id first, then fall through to
                                // read the same arguments as 37 to 39. If that actor exists, the
                                // arguments are consumed but no command runs.
                                case 34:
                                case 35:
                                case 36:
                                    {
                                        int id = (blockData[pos] & 0xff) + ((blockData[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                        lastActor = findActiveById(id);
                                        break;
                                    }
                                case 37:
                                case 38:
                                case 39:
                                    break;
                                // Other opcodes below 100 consume no argument bytes.
                                default:
                                    continue;
                                }
                                // Opcodes 37, 38 and 39 (or 34, 35 and 36) carry 1, 2 or 3
                                // little-endian arguments. Arguments not present stay -1.
                                int argCount = (type - 34) % 3 + 1;
                                int arg3 = -1;
                                int arg2 = -1;
                                int arg1 = -1;
                                if (argCount >= 1) {
                                    arg1 = (blockData[pos] & 0xff) + ((blockData[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                }
                                if (argCount >= 2) {
                                    arg2 = (blockData[pos] & 0xff) + ((blockData[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                }
                                if (argCount >= 3) {
                                    arg3 = (blockData[pos] & 0xff) + ((blockData[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                }
                                if (lastActor != null) {
                                    lastActor = null;
                                } else if (startTime == currentTime) {
                                    // Commands fire only on the exact frame of their start time.
                                    // The argument count goes in as runCommand's fourth parameter.
                                    runCommand(arg1, arg2, arg3, argCount);
                                }
                            }
                        }
                        // Once the start time is reached or passed, the cursor moves past this
                        // entry. A future entry keeps the cursor where it is, so it is read again
                        // next frame.
                        if (startTime == currentTime) {
                            mapGrid[layer][block] = pos;
                        } else if (startTime < currentTime) {
                            mapGrid[layer][block] = pos;
                        }
                        if (mapGrid[layer][block] < blockData.length - 2) {
                            allFinished = false;
                        } else if (blockType == 3) {
                            removeActor(scriptActor);
                        }
                        // Each frame covers 1 / (frames left + 1) of the remaining distance. The
                        // divisor is at least 1 because endTime is set only while currentTime is
                        // at or before it, and on the last frame the divisor is 1, so the target
                        // is hit exactly. From 0 toward 100 with 10 frames left the first step is
                        // 100 / 11 = 9. Type 1 blocks move the camera; other blocks move their
                        // actor.
                        if (endTime >= 0) {
                            if (blockType == 1) {
                                cameraX2 += (targetX - cameraX2) / (endTime - currentTime + 1);
                                cameraY3 += (targetY - cameraY3) / (endTime - currentTime + 1);
                                endFrame = endTime;
                                mapIndex = currentTime;
                            } else {
                                scriptActor.posX += (targetX - scriptActor.posX) / (endTime - currentTime + 1);
                                scriptActor.posY += (targetY - scriptActor.posY) / (endTime - currentTime + 1);
                                scriptActor.isNearPlayer();
                            }
                        }
                    }
                }
                // The layer stops only when every block's cursor has reached its trailer.
                if (allFinished) {
                    stopScript(layer);
                }
            }
        }
    }

    /**
     * Here phase is the argument count from updateScripts. One-argument commands do nothing.
     * Two-argument commands 0, 1 and 2 set fadeLevel2 to 160, 35 or 0. Command 3 picks state 21 or
     * 15 depending on whether the cell from idleTable entries stage * 4 + 2 and + 3 is visible;
     * stage 2 uses entries 10 and 11. Other ids and counts are ignored.
     */
    static final void runCommand(int commandId, int arg1, int arg2, int phase) {
        if (phase == 1) {
            return;
        }
        if (phase == 2) {
            switch (commandId) {
            case 0:
                fadeLevel2 = 160;
                break;
            case 1:
                fadeLevel2 = 35;
                break;
            case 2:
                fadeLevel2 = 0;
                break;
            case 3:
                if (isCellVisible(3, 1, idleTable[stage * 4 + 2], idleTable[stage * 4 + 3])) {
                    setState(21);
                } else {
                    setState(15);
                }
                break;
            }
            return;
        }
    }
}
