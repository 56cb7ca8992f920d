import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite: colour palettes, modules (rectangles of palette indices), frames (modules placed
 * around a hotspot, plus collision rectangles) and animations (frames with durations).
 *
 * <p>Building: {@code new Animation()}, {@link #load(byte[], int)} to parse an entry of a pack,
 * {@link #configure(int, int, int, int)} to build the module images of a palette, then
 * {@link #releaseModuleData()} to release the raw module data (the images stay).
 *
 * <p>Byte format (all little-endian; u = unsigned, s = signed):
 * <pre>
 * u8  nPal                         palettes
 * u16 nColors                      colours per palette
 * nPal x nColors x u32 ARGB        alpha 0 = transparent; other alphas are kept
 * u16 nModules                     at most 256 (frame-modules name a module with a u8)
 * nModules x { u16 w, u16 h, w*h x u8 colour index (row-major) }
 *                                  an index &gt;= nColors is transparent
 * u16 nFrames
 * nFrames x { u8 nFM, u8 nRect,
 *             nFM   x { u8 module, s16 dx, s16 dy, u8 flags },   module top-left at (dx,dy)
 *             nRect x { s16 l, s16 t, s16 r, s16 b } }           collision rects, l&lt;=r, t&lt;=b
 * u16 nAnims
 * nAnims x { u8 nAF,
 *            nAF x { u16 frame, u8 duration, s16 dx, s16 dy, u8 flags } }
 * </pre>
 * All offsets are relative to the hotspot. Flags everywhere: bit 0 = mirror X, bit 1 = mirror Y,
 * other bits ignored. Mirroring is about the hotspot: a module spanning [dx, dx+w) spans
 * [-dx-w, -dx) when mirrored in X. Flags of a frame-module, of an animation frame and of the draw
 * call combine by exclusive or; an animation frame's (dx,dy) is mirrored by the caller's flags.
 *
 * <p>Drawing: every draw puts the hotspot at (x - ox, y - oy) (actors pass the camera as
 * (ox, oy)). Modules are drawn with the images of palette {@link #paletteIndex}; a module not
 * built for that palette is not drawn. Invalid animation or frame indices draw nothing; an
 * animation-frame index is taken modulo the animation's frame count.
 *
 * <p>Boxes are {l, t, r, b} relative to the hotspot, shifted by (-ox, -oy) like drawing and
 * mirrored by the flags. Kind {@code which} &gt;= 0 is collision rect {@code which} of the frame
 * (0 = body bounds, 1 = hit box); kind -1 is the visual extent of the frame's modules. A missing
 * rect (or an invalid index) gives the empty box {0, 0, 0, 0} at the hotspot, so l == r.
 */
public class Animation {

    /** Transform for drawRegion by flip bits: none, TRANS_MIRROR, TRANS_MIRROR_ROT180, TRANS_ROT180. */
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

    /** ARGB colours, [palette][colour index]. */
    public int[][] palettes;
    /** Palette used when drawing. */
    public int paletteIndex;
    /** Module images, [palette][module]; a palette's row exists once configure built it. */
    public Image[][] moduleImages;
    /** While true, configure builds only ARGB pixel buffers (kept for use as an overlay), no images. */
    public boolean pixelsOnly;
    /** While set, configure paints this sprite's module m over module m (opaque pixels win). */
    public Animation overlay;

    /** Per frame, the index of its first frame-module; one extra entry holds the total count. */
    public int[] frameModuleStart;
    /** Frame-modules, 4 bytes each: module id, flags, 0, 0. */
    public byte[] frameModules;
    /** Module widths, one byte per module (low 8 bits of the width). */
    public byte[] moduleWidthBytes;
    /** Per animation, 5 ints per animation frame: frame, duration, dx, dy, flags. */
    public int[][] animations;

    private int[] moduleW;
    private int[] moduleH;
    /** Raw colour indices per module; null after releaseModuleData(). */
    private byte[][] modulePixels;
    /** ARGB per module built by a pixelsOnly configure; null otherwise. */
    private int[][] builtPixels;
    private short[] frameModuleX;
    private short[] frameModuleY;
    /** Per frame, 4 ints per collision rect. */
    private int[][] frameRects;

    private byte[] in;
    private int pos;

    public Animation() {
    }

    // ------------------------------------------------------------------------------ building

    /** Parses a sprite in the format described above, starting at data[offset]. */
    public void load(byte[] data, int offset) {
        in = data;
        pos = offset;
        int nPal = u8();
        int nColors = u16();
        palettes = new int[nPal][nColors];
        for (int p = 0; p < nPal; p++) {
            for (int c = 0; c < nColors; c++) {
                palettes[p][c] = u16() | u16() << 16;
            }
        }
        moduleImages = new Image[nPal][];

        int nModules = u16();
        moduleW = new int[nModules];
        moduleH = new int[nModules];
        modulePixels = new byte[nModules][];
        moduleWidthBytes = new byte[nModules];
        for (int m = 0; m < nModules; m++) {
            int w = u16();
            int h = u16();
            moduleW[m] = w;
            moduleH[m] = h;
            moduleWidthBytes[m] = (byte) w;
            byte[] px = new byte[w * h];
            System.arraycopy(in, pos, px, 0, px.length);
            pos += px.length;
            modulePixels[m] = px;
        }

        int nFrames = u16();
        frameModuleStart = new int[nFrames + 1];
        frameRects = new int[nFrames][];
        byte[] fmBytes = new byte[64];
        short[] xs = new short[16];
        short[] ys = new short[16];
        int fmTotal = 0;
        for (int f = 0; f < nFrames; f++) {
            frameModuleStart[f] = fmTotal;
            int nFM = u8();
            int nRect = u8();
            if (fmTotal + nFM > xs.length) {
                int cap = Math.max(xs.length * 2, fmTotal + nFM);
                fmBytes = grow(fmBytes, cap * 4);
                xs = grow(xs, cap);
                ys = grow(ys, cap);
            }
            for (int i = 0; i < nFM; i++, fmTotal++) {
                fmBytes[fmTotal * 4] = (byte) u8();
                xs[fmTotal] = (short) u16();
                ys[fmTotal] = (short) u16();
                fmBytes[fmTotal * 4 + 1] = (byte) u8();
            }
            int[] rects = new int[nRect * 4];
            for (int i = 0; i < rects.length; i++) {
                rects[i] = (short) u16();
            }
            frameRects[f] = rects;
        }
        frameModuleStart[nFrames] = fmTotal;
        frameModules = grow(fmBytes, fmTotal * 4);
        frameModuleX = grow(xs, fmTotal);
        frameModuleY = grow(ys, fmTotal);

        int nAnims = u16();
        animations = new int[nAnims][];
        for (int a = 0; a < nAnims; a++) {
            int nAF = u8();
            int[] af = new int[nAF * 5];
            for (int i = 0; i < nAF; i++) {
                af[i * 5] = u16();
                af[i * 5 + 1] = u8();
                af[i * 5 + 2] = (short) u16();
                af[i * 5 + 3] = (short) u16();
                af[i * 5 + 4] = u8();
            }
            animations[a] = af;
        }
        in = null;
    }

    /**
     * Builds the images of modules first..last (last -1 or past the end = the last module) for the
     * palettes pal..lastPal (lastPal -1 = pal only) into moduleImages[p][m]. See {@link #pixelsOnly} and
     * {@link #overlay}. Must run before {@link #releaseModuleData()}.
     */
    public void configure(int pal, int first, int last, int lastPal) {
        if (modulePixels == null) {
            throw new IllegalStateException("module data released");
        }
        int n = modulePixels.length;
        if (first < 0) {
            first = 0;
        }
        if (last < 0 || last >= n) {
            last = n - 1;
        }
        if (lastPal < pal) {
            lastPal = pal;
        }
        if (pal < 0 || lastPal >= palettes.length) {
            throw new IllegalArgumentException("palette " + pal + ".." + lastPal);
        }
        for (int p = pal; p <= lastPal; p++) {
            if (!pixelsOnly && moduleImages[p] == null) {
                moduleImages[p] = new Image[n];
            }
            for (int m = first; m <= last; m++) {
                int w = moduleW[m];
                int h = moduleH[m];
                int[] argb = decode(m, palettes[p]);
                if (overlay != null) {
                    overlay.paintOver(m, argb, w, h);
                }
                if (pixelsOnly) {
                    if (builtPixels == null) {
                        builtPixels = new int[n][];
                    }
                    builtPixels[m] = argb;
                } else if (w > 0 && h > 0) {
                    moduleImages[p][m] = Image.createRGBImage(argb, w, h, true);
                }
            }
        }
    }

    /** Finishes building: releases the raw module data. Images, frames and animations stay. */
    public void releaseModuleData() {
        modulePixels = null;
        builtPixels = null;
    }

    /**
     * Colour indices of a module, w*h row-major (one int each, index in the low byte), mirrored
     * by flip bit 0 (X) and bit 1 (Y). A new array each call. Only before {@link #releaseModuleData()}.
     */
    public int[] getPixels(int module, int flip) {
        if (modulePixels == null) {
            throw new IllegalStateException("module data released");
        }
        byte[] src = modulePixels[module];
        int w = moduleW[module];
        int h = moduleH[module];
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int sy = (flip & 2) != 0 ? h - 1 - y : y;
            for (int x = 0; x < w; x++) {
                int sx = (flip & 1) != 0 ? w - 1 - x : x;
                out[y * w + x] = src[sy * w + sx] & 255;
            }
        }
        return out;
    }

    private int[] decode(int m, int[] pal) {
        byte[] src = modulePixels[m];
        int[] out = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            int c = src[i] & 255;
            out[i] = c < pal.length ? pal[c] : 0;
        }
        return out;
    }

    /** Paints this sprite's module m (top-left aligned, clipped) over dst; non-transparent pixels win. */
    private void paintOver(int m, int[] dst, int w, int h) {
        int[] src = null;
        if (builtPixels != null && m < builtPixels.length) {
            src = builtPixels[m];
        }
        if (src == null && modulePixels != null && m < modulePixels.length
                && paletteIndex >= 0 && paletteIndex < palettes.length) {
            src = decode(m, palettes[paletteIndex]);
        }
        if (src == null) {
            return;
        }
        int sw = moduleW[m];
        int cw = Math.min(w, sw);
        int ch = Math.min(h, moduleH[m]);
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int c = src[y * sw + x];
                if ((c & 0xFF000000) != 0) {
                    dst[y * w + x] = c;
                }
            }
        }
    }

    // ------------------------------------------------------------------------------ animations

    /** Number of frames of animation anim (0 if there is no such animation). */
    public int frameCount(int anim) {
        if (anim < 0 || anim >= animations.length) {
            return 0;
        }
        return animations[anim].length / 5;
    }

    /** Ticks to show frame aframe of animation anim (0 = hold; 0 for an invalid animation). */
    public int frameDuration(int anim, int aframe) {
        int i = aframeIndex(anim, aframe);
        return i < 0 ? 0 : animations[anim][i + 1];
    }

    /** Offset into animations[anim] of the aframe (taken modulo the count), or -1. */
    private int aframeIndex(int anim, int aframe) {
        int n = frameCount(anim);
        if (n == 0 || aframe < 0) {
            return -1;
        }
        return aframe % n * 5;
    }

    // ------------------------------------------------------------------------------ drawing

    /** Draws frame aframe of animation anim with its hotspot at (x - ox, y - oy). */
    public void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int ox, int oy) {
        int i = aframeIndex(anim, aframe);
        if (i < 0) {
            return;
        }
        int[] a = animations[anim];
        int dx = (flags & 1) != 0 ? -a[i + 2] : a[i + 2];
        int dy = (flags & 2) != 0 ? -a[i + 3] : a[i + 3];
        drawFrame(g, a[i], x + dx, y + dy, flags ^ a[i + 4], ox, oy);
    }

    /** Draws frame (not animation) frame with its hotspot at (x - ox, y - oy). */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int ox, int oy) {
        if (frame < 0 || frame >= frameRects.length) {
            return;
        }
        x -= ox;
        y -= oy;
        for (int fm = frameModuleStart[frame]; fm < frameModuleStart[frame + 1]; fm++) {
            int m = frameModules[fm * 4] & 255;
            int fl = flags ^ frameModules[fm * 4 + 1];
            int w = m < moduleW.length ? moduleW[m] : 0;
            int h = m < moduleH.length ? moduleH[m] : 0;
            int px = (flags & 1) != 0 ? x - frameModuleX[fm] - w : x + frameModuleX[fm];
            int py = (flags & 2) != 0 ? y - frameModuleY[fm] - h : y + frameModuleY[fm];
            blit(g, m, px, py, fl);
        }
    }

    /** drawFrame(g, frame, x, y, flags, 0, 0). */
    public void drawPlainFrame(Graphics g, int frame, int x, int y, int flags) {
        drawFrame(g, frame, x, y, flags, 0, 0);
    }

    /** Draws one module as if it were a frame-module at (0,0) of a frame drawn at (x - ox, y - oy). */
    public void drawModule(Graphics g, int module, int x, int y, int flags, int ox, int oy) {
        if (module < 0 || module >= moduleW.length) {
            return;
        }
        x -= ox;
        y -= oy;
        blit(g, module, (flags & 1) != 0 ? x - moduleW[module] : x,
                (flags & 2) != 0 ? y - moduleH[module] : y, flags);
    }

    /** Draws every frame of animation anim, in order, on top of each other, hotspot at (x, y). */
    public void drawAnimation(Graphics g, int anim, int x, int y, int flags) {
        int n = frameCount(anim);
        for (int i = 0; i < n; i++) {
            drawFrame(g, anim, i, x, y, flags, 0, 0);
        }
    }

    /** Draws module m with its top-left at (px, py), mirrored inside its rectangle by flip. */
    private void blit(Graphics g, int m, int px, int py, int flip) {
        if (paletteIndex < 0 || paletteIndex >= moduleImages.length || moduleImages[paletteIndex] == null
                || m >= moduleImages[paletteIndex].length) {
            return;
        }
        Image img = moduleImages[paletteIndex][m];
        if (img != null) {
            g.drawRegion(img, 0, 0, moduleW[m], moduleH[m], TRANSFORMS[flip & 3], px, py,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    // ------------------------------------------------------------------------------ boxes

    /** Box {@code which} of frame aframe of animation anim into rect (see class comment). */
    public void getFrameBox(int[] rect, int anim, int aframe, int which, int flags, int ox, int oy) {
        int i = aframeIndex(anim, aframe);
        if (i < 0) {
            setBox(rect, 0, 0, 0, 0, -ox, -oy);
            return;
        }
        int[] a = animations[anim];
        int dx = (flags & 1) != 0 ? -a[i + 2] : a[i + 2];
        int dy = (flags & 2) != 0 ? -a[i + 3] : a[i + 3];
        getBox(rect, a[i], which, flags ^ a[i + 4], ox - dx, oy - dy);
    }

    /** Union of box 0 over all frames of animation anim (empty boxes skipped), into rect. */
    public void getAnimationBox(int[] rect, int anim, int flags) {
        int n = frameCount(anim);
        int[] b = new int[4];
        boolean any = false;
        rect[0] = rect[1] = rect[2] = rect[3] = 0;
        for (int i = 0; i < n; i++) {
            getFrameBox(b, anim, i, 0, flags, 0, 0);
            if (b[2] <= b[0] || b[3] <= b[1]) {
                continue;
            }
            if (!any) {
                System.arraycopy(b, 0, rect, 0, 4);
                any = true;
            } else {
                rect[0] = Math.min(rect[0], b[0]);
                rect[1] = Math.min(rect[1], b[1]);
                rect[2] = Math.max(rect[2], b[2]);
                rect[3] = Math.max(rect[3], b[3]);
            }
        }
    }

    /** Box {@code which} of frame (not animation) frame into rect (see class comment). */
    public void getBox(int[] rect, int frame, int which, int flags, int ox, int oy) {
        int l = 0;
        int t = 0;
        int r = 0;
        int b = 0;
        if (frame >= 0 && frame < frameRects.length) {
            if (which < 0) {
                boolean any = false;
                for (int fm = frameModuleStart[frame]; fm < frameModuleStart[frame + 1]; fm++) {
                    int m = frameModules[fm * 4] & 255;
                    if (m >= moduleW.length || moduleW[m] == 0 || moduleH[m] == 0) {
                        continue;
                    }
                    int ml = frameModuleX[fm];
                    int mt = frameModuleY[fm];
                    int mr = ml + moduleW[m];
                    int mb = mt + moduleH[m];
                    if (!any) {
                        l = ml;
                        t = mt;
                        r = mr;
                        b = mb;
                        any = true;
                    } else {
                        l = Math.min(l, ml);
                        t = Math.min(t, mt);
                        r = Math.max(r, mr);
                        b = Math.max(b, mb);
                    }
                }
            } else if (which * 4 < frameRects[frame].length) {
                int[] fr = frameRects[frame];
                l = fr[which * 4];
                t = fr[which * 4 + 1];
                r = fr[which * 4 + 2];
                b = fr[which * 4 + 3];
            }
        }
        if ((flags & 1) != 0) {
            int s = l;
            l = -r;
            r = -s;
        }
        if ((flags & 2) != 0) {
            int s = t;
            t = -b;
            b = -s;
        }
        setBox(rect, l, t, r, b, -ox, -oy);
    }

    private static void setBox(int[] rect, int l, int t, int r, int b, int dx, int dy) {
        rect[0] = l + dx;
        rect[1] = t + dy;
        rect[2] = r + dx;
        rect[3] = b + dy;
    }

    // ------------------------------------------------------------------------------ reading

    private int u8() {
        return in[pos++] & 255;
    }

    private int u16() {
        return in[pos++] & 255 | (in[pos++] & 255) << 8;
    }

    private static byte[] grow(byte[] a, int n) {
        byte[] b = new byte[n];
        System.arraycopy(a, 0, b, 0, Math.min(n, a.length));
        return b;
    }

    private static short[] grow(short[] a, int n) {
        short[] b = new short[n];
        System.arraycopy(a, 0, b, 0, Math.min(n, a.length));
        return b;
    }
}
