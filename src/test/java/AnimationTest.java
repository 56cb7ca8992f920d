/*
 * Tests the Animation sprite class against a small little-endian sprite built in memory from two
 * palettes, two modules, two frames and two animations. Pixel tests draw into a 20x20
 * MicroEmulator image filled with BG and then compare every pixel. The @BeforeClass proxy Device
 * must be installed before setUp runs Image.createImage. setUp then reloads the sprite and clears
 * the screen, so each test starts from the same state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Color;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

public class AnimationTest {

    /**
     * Opaque and unlike any palette colour, so any pixel a draw touches shows up in assertScreen.
     */
    static final int BG = 0xFF123456;
    /**
     * Fully transparent, so a T pixel in a module must leave the BG pixel beneath it unchanged.
     */
    static final int T = 0x00000000;
    static final int R = 0xFFFF0000;
    static final int B = 0xFF0000FF;

    Animation sprite;
    Image screen;
    Graphics g;

    /** The lightest MicroEmulator set-up for Image/Graphics: a proxy Device with a J2SE display. */
    @BeforeClass
    public static void device() {
        final J2SEDeviceDisplay display = new J2SEDeviceDisplay(null);
        display.setIsColor(true);
        display.setNumColors(1 << 24);
        display.setNumAlphaLevels(256);
        display.setBackgroundColor(new Color(0xFFFFFF));
        display.setForegroundColor(new Color(0));
        final J2SEFontManager fonts = new J2SEFontManager();
        // The proxy answers getDeviceDisplay and getFontManager and returns null for every other
        // Device method.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(AnimationTest.class.getClassLoader(),
                new Class[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("getDeviceDisplay")) {
                            return display;
                        }
                        return m.getName().equals("getFontManager") ? fonts : null;
                    }
                }));
    }

    /**
     * Builds the test sprite; write keeps only the low 8 bits of each value.
     */
    static class Bytes extends ByteArrayOutputStream {
        Bytes u8(int... v) {
            for (int x : v) {
                write(x);
            }
            return this;
        }

        /**
         * Writes the low byte first, so -2 becomes FE FF, the 16-bit form of the signed offsets
         * below.
         */
        Bytes u16(int... v) {
            for (int x : v) {
                write(x);
                write(x >> 8);
            }
            return this;
        }

        /**
         * Writes the low 16 bits and then the high 16 bits, so R = 0xFFFF0000 is written as 00 00
         * FF FF.
         */
        Bytes u32(int... v) {
            for (int x : v) {
                u16(x, x >>> 16);
            }
            return this;
        }
    }

    /**
     * 2 palettes {T,R,B} and {T,B,R}; module 0 = 2x2 [1 2 / 0 1], module 1 = 1x1 [2].
     * Frame 0: module 0 at (-2,-2); rect0 (-2,-2,0,0), rect1 (0,-1,3,0).
     * Frame 1: module 1 at (2,0), module 0 at (0,0) mirrored in X; no rects.
     * Anim 0: (frame 0, 3 ticks, 0,0, 0), (frame 1, 0 ticks, 5,-1, 0).
     * Anim 1: (frame 0, 2 ticks, 3,1, mirror Y).
     */
    static byte[] spriteBytes() {
        Bytes b = new Bytes();
        // Palette count, colours per palette, and then the ARGB colours of each palette in turn.
        b.u8(2).u16(3).u32(T, R, B).u32(T, B, R);
        // Module count, and for each module its width and height followed by one palette index per
        // pixel, row by row.
        b.u16(2).u16(2, 2).u8(1, 2, 0, 1).u16(1, 1).u8(2);
        b.u16(2);
        // Frame 0 has one module and two rects: the module entry (0, -2, -2, flags 0) comes first,
        // then each rect as x1, y1, x2, y2.
        b.u8(1, 2).u8(0).u16(-2, -2).u8(0).u16(-2, -2, 0, 0).u16(0, -1, 3, 0);
        // Frame 1 has two modules and no rects; the flag byte 1 on module 0 mirrors it in X.
        b.u8(2, 0).u8(1).u16(2, 0).u8(0).u8(0).u16(0, 0).u8(1);
        b.u16(2);
        b.u8(2).u16(0).u8(3).u16(0, 0).u8(0).u16(1).u8(0).u16(5, -1).u8(0);
        b.u8(1).u16(0).u8(2).u16(3, 1).u8(2);
        return b.toByteArray();
    }

    @Before
    public void setUp() {
        sprite = new Animation();
        byte[] data = spriteBytes();
        // Loading from offset 3 of a padded copy checks that load starts reading at the offset it
        // is given.
        byte[] padded = new byte[data.length + 3];
        System.arraycopy(data, 0, padded, 3, data.length);
        sprite.load(padded, 3);
        screen = Image.createImage(20, 20);
        g = screen.getGraphics();
        g.setColor(BG);
        g.fillRect(0, 0, 20, 20);
    }

    /** Asserts the screen is BG except at the listed {x, y, argb} pixels. */
    void assertScreen(int[][] expected) {
        // Both arrays are row-major (index = y * 20 + x), matching the scan length of 20 passed to
        // getRGB.
        int[] want = new int[400];
        java.util.Arrays.fill(want, BG);
        for (int[] p : expected) {
            want[p[1] * 20 + p[0]] = p[2];
        }
        int[] got = new int[400];
        screen.getRGB(got, 0, 20, 0, 0, 20, 20);
        for (int i = 0; i < 400; i++) {
            if (got[i] != want[i]) {
                fail("pixel (" + i % 20 + "," + i / 20 + ") = " + Integer.toHexString(got[i])
                        + ", expected " + Integer.toHexString(want[i]));
            }
        }
    }

    @Test
    public void countsDurationsAndTables() {
        assertEquals(2, sprite.animations.length);
        assertEquals(2, sprite.frameCount(0));
        assertEquals(1, sprite.frameCount(1));
        // Indexes past either end of the animation list give 0 rather than throwing.
        assertEquals(0, sprite.frameCount(2));
        assertEquals(0, sprite.frameCount(-1));
        assertEquals(3, sprite.frameDuration(0, 0));
        assertEquals(0, sprite.frameDuration(0, 1));
        assertEquals(2, sprite.frameDuration(1, 0));
        // Running totals of the module counts per frame: frame 0 starts at entry 0, frame 1 at
        // entry 1, and the 3 entries end the table.
        assertArrayEquals(new int[] {0, 1, 3}, sprite.frameModuleStart);
        // Module entries are 4 bytes wide, and the first byte is the module index.
        assertEquals(1, sprite.frameModules[sprite.frameModuleStart[1] << 2] & 255); // frame 1 starts with module 1
        assertEquals(2, sprite.moduleWidthBytes[0] & 255);
        assertEquals(1, sprite.moduleWidthBytes[1] & 255);
        assertArrayEquals(new int[] {T, B, R}, sprite.palettes[1]);
    }

    @Test
    public void drawsFramesAtHotspotMirroredAndWithOrigin() {
        sprite.configure(0, 0, -1, -1);
        sprite.releaseModuleData();
        // Module 0 spans x and y -2..-1, so at (10,10) it covers (8..9, 8..9); palette index 0 is
        // T, so (8,9) stays BG.
        sprite.drawFrame(g, 0, 10, 10, 0, 0, 0);        // module 0 at (8,8)
        sprite.drawPlainFrame(g, 0, 4, 16, 1);          // mirrored X: (4,14)
        // The origin is subtracted from the anchor (20-5, 15-5 = 15,10). Flag value 2 mirrors Y
        // and moves the module to y 0..1, so [R B / T R] becomes [T R / R B] at (13..14, 10..11).
        sprite.drawFrame(g, 0, 20, 15, 0x24 | 2, 5, 5); // origin (5,5), mirrored Y, bits 2+ ignored: (13,10)
        assertScreen(new int[][] {
            {8, 8, R}, {9, 8, B}, {9, 9, R},
            {4, 14, B}, {5, 14, R}, {4, 15, R},
            {14, 10, R}, {13, 11, R}, {14, 11, B}});
    }

    @Test
    public void drawsAnimationFramesModulesAndPalettes() {
        sprite.configure(0, 0, -1, 1);                   // palettes 0 and 1
        assertNotNull(sprite.moduleImages[1][0]);
        // Frame 1 offset (5,-1) moves the anchor to (15,9); module 1 at (2,0) lands on (17,9) as
        // index 2, which is B in palette 0.
        sprite.drawFrame(g, 0, 3, 10, 10, 0, 0, 0);      // aframe 3 % 2 = 1: frame 1 at (15,9)
        sprite.paletteIndex = 1;
        // The last two arguments act as an origin: the anchor is (5-1, 2-0) = (4,2). Flags 3
        // mirror both axes over x 2..3 and y 0..1 in palette 1.
        sprite.drawModule(g, 0, 5, 2, 3, 1, 0);          // hotspot (4,2), mirrored X+Y: (2,0)
        sprite.paletteIndex = 0;
        // The animation frame's own mirror Y combines with the call's mirror X, which also negates
        // the offset: x = 3-3 = 0, y = 4+1 = 5.
        sprite.drawAnimation(g, 1, 3, 4, 1);             // frame 0 mirrored X+Y at (0,5)
        assertScreen(new int[][] {
            {15, 9, B}, {16, 9, R}, {15, 10, R}, {17, 9, B},
            {2, 0, B}, {2, 1, R}, {3, 1, B},
            {0, 5, R}, {0, 6, B}, {1, 6, R}});
    }

    @Test
    public void moduleRangeOverlayAndPixels() {
        // getPixels returns palette indices, not colours: [1 2 / 0 1] mirrored in X gives [2 1 / 1
        // 0].
        assertArrayEquals(new int[] {2, 1, 1, 0}, sprite.getPixels(0, 1));
        assertArrayEquals(new int[] {0, 1, 1, 2}, sprite.getPixels(0, 2));
        sprite.configure(0, 1, 1, -1);                   // module 1 only
        assertNull(sprite.moduleImages[0][0]);
        // Frame 0 uses only module 0, which this configure did not build, so the later
        // assertScreen proves nothing was drawn.
        sprite.drawFrame(g, 0, 10, 10, 0, 0, 0);         // nothing: module 0 not built

        Animation over = new Animation();
        over.load(spriteBytes(), 0);
        over.pixelsOnly = true;
        over.configure(1, 0, -1, -1);                    // no images, pixels kept for the overlay
        assertNull(over.moduleImages[1]);
        sprite.overlay = over;
        // The overlay's opaque pixels replace the base pixels while the image is built; its
        // palette-1 pixels [B R / T B] hide every base pixel here.
        sprite.configure(0, 0, 0, -1);                   // module 0 = [R B / T R] under [B R / T B]
        // The overlay is cleared before the next call, so it only affects the configure call
        // above.
        sprite.overlay = null;
        sprite.releaseModuleData();
        sprite.drawModule(g, 0, 0, 0, 0, 0, 0);
        assertScreen(new int[][] {{0, 0, B}, {1, 0, R}, {1, 1, B}});
        try {
            sprite.getPixels(0, 0);
            fail("raw data should be released by releaseModuleData()");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void boxes() {
        int[] r = new int[4];
        sprite.getBox(r, 0, 0, 0, 0, 0);
        assertArrayEquals(new int[] {-2, -2, 0, 0}, r);
        sprite.getBox(r, 0, 1, 1, 0, 0);
        assertArrayEquals(new int[] {-3, -1, 0, 0}, r);
        sprite.getBox(r, 0, 1, 2, 1, 1);
        // Rect 1 (0,-1,3,0) mirrored in Y becomes (0,0,3,1), and subtracting the origin (1,1)
        // gives (-1,-1,2,0).
        assertArrayEquals(new int[] {-1, -1, 2, 0}, r);
        sprite.getBox(r, 0, 2, 0, 0, 0);                 // no rect 2: empty
        assertArrayEquals(new int[] {0, 0, 0, 0}, r);
        sprite.getBox(r, -1, 0, 0, 0, 0);                // invalid frame: empty
        assertArrayEquals(new int[] {0, 0, 0, 0}, r);
        // Rect -1 asks for the frame's drawn area: modules over x 0..3 and y 0..2, shifted by the
        // animation-frame offset (5,-1).
        sprite.getFrameBox(r, 0, 1, -1, 0, 0, 0);        // visual box of frame 1, offset (5,-1)
        assertArrayEquals(new int[] {5, -1, 8, 1}, r);
        sprite.getFrameBox(r, 0, 1, -1, 1, 0, 0);
        assertArrayEquals(new int[] {-8, -1, -5, 1}, r);
        sprite.getFrameBox(r, 0, 1, 0, 0, 0, 0);         // frame 1 has no rect 0
        assertEquals(r[0], r[2]);
        sprite.getFrameBox(r, 1, 0, 0, 0, 0, 0);         // rect0 mirrored Y by the aframe, + (3,1)
        assertArrayEquals(new int[] {1, 1, 3, 3}, r);
        // Rect 0 (-2,-2,0,0) is mirrored in Y by the animation frame to (-2,0,0,2), shifted by
        // (3,1) to (1,1,3,3), then mirrored in X by flag 1.
        sprite.getAnimationBox(r, 1, 1);
        assertArrayEquals(new int[] {-3, 1, -1, 3}, r);
        sprite.getAnimationBox(r, 0, 0);                 // frame 1 has no rect 0: only frame 0
        assertArrayEquals(new int[] {-2, -2, 0, 0}, r);
    }
}
