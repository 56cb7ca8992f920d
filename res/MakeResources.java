import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes every resource the game reads into src/main/resources: packs /1 .. /24 and 16 PNGs.
 * All sprites, tiles and images are plain placeholders (flat colours with a dark outline).
 * Run from the project root: java res/MakeResources.java
 * Reads res/strings0.txt, res/strings1.txt (one string per line) and res/stages.txt.
 *
 * Pack layout (Game's pack reader, all little-endian): u16 entryCount, u16 chunkCount (= 1),
 * u16 chunkStart (= 0), u32 offsets[entryCount + 1] (absolute in the file), then every entry as
 * one ignored prefix byte followed by its payload. Sprite payloads use Animation's format.
 */
public class MakeResources {

    static final Path OUT = Path.of("src/main/resources");
    static final Path RES = Path.of("res");

    // ------------------------------------------------------------------ little-endian bytes

    static class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) {
            write(v);
            return this;
        }

        Bytes u16(int v) {
            write(v);
            write(v >> 8);
            return this;
        }

        Bytes u32(int v) {
            return u16(v).u16(v >>> 16);
        }
    }

    /** One-chunk pack of the given entry payloads. */
    static byte[] pack(List<byte[]> entries) {
        int n = entries.size();
        Bytes b = new Bytes().u16(n).u16(1).u16(0);
        int pos = 6 + 4 * (n + 1);
        for (byte[] e : entries) {
            b.u32(pos);
            pos += 1 + e.length;
        }
        b.u32(pos);
        for (byte[] e : entries) {
            b.u8(0);
            b.writeBytes(e);
        }
        return b.toByteArray();
    }

    static void write(String name, byte[] data) throws Exception {
        Files.write(OUT.resolve(name), data);
    }

    // ------------------------------------------------------------------ sprites

    static final int FEET = 0, CENTER = 1, TOPLEFT = 2;
    /** Rect modes: none, body only, body + hit rect on every frame, player (hit rect in attack animations). */
    static final int NONE = 0, BODY = 1, HIT = 2, PLAYER = 3;
    /** Player attack animations (Updatable.attackMoves column 0). */
    static final int[] ATTACKS = {6, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 33, 36, 38, 40};

    /** A sprite under construction: modules, frames and animations. */
    static class Sprite {
        int colour;
        List<int[]> modules = new ArrayList<>();        // {w, h} or {w, h, fill colour index[, w*h indices]}
        int[] more = {};                                // palette colours from index 3 on
        List<int[]> frames = new ArrayList<>();         // {module, dx, dy, rect...}
        List<int[]> anims = new ArrayList<>();          // frame per aframe

        Sprite(int colour) {
            this.colour = colour;
        }

        byte[] bytes() {
            int border = darker(colour);
            Bytes b = new Bytes().u8(1).u16(3 + more.length).u32(0).u32(colour).u32(border);
            for (int c : more) {
                b.u32(c);
            }
            b.u16(modules.size());
            for (int[] m : modules) {
                b.u16(m[0]).u16(m[1]);
                for (int y = 0; y < m[1]; y++) {
                    for (int x = 0; x < m[0]; x++) {
                        boolean edge = x == 0 || y == 0 || x == m[0] - 1 || y == m[1] - 1;
                        b.u8(m.length > 3 ? m[3 + y * m[0] + x] : edge ? 2 : m.length > 2 ? m[2] : 1);
                    }
                }
            }
            b.u16(frames.size());
            for (int[] f : frames) {
                int nRect = (f.length - 3) / 4;
                b.u8(1).u8(nRect).u8(f[0]).u16(f[1]).u16(f[2]).u8(0);
                for (int i = 3; i < f.length; i++) {
                    b.u16(f[i]);
                }
            }
            b.u16(anims.size());
            for (int[] a : anims) {
                b.u8(a.length);
                for (int fr : a) {
                    b.u16(fr).u8(2).u16(0).u16(0).u8(0);
                }
            }
            return b.toByteArray();
        }
    }

    static int darker(int argb) {
        return 0xFF000000 | (argb >> 2 & 0x3F3F3F);
    }

    /**
     * A placeholder: one w x h module, nFrames frames of it placed by the anchor, nAnims
     * animations of nAF animation frames each.
     */
    static Sprite simple(int colour, int w, int h, int anchor, int rects, int nFrames, int nAnims, int nAF) {
        Sprite s = new Sprite(colour);
        s.modules.add(new int[] {w, h});
        int dx = anchor == TOPLEFT ? 0 : -w / 2;
        int dy = anchor == TOPLEFT ? 0 : anchor == CENTER ? -h / 2 : -h;
        for (int f = 0; f < nFrames; f++) {
            int[] body = {dx, dy, dx + w, dy + h};
            int[] hit = {0, dy + h / 8, w + w / 2, dy + h * 7 / 8};
            boolean withHit = rects == HIT || rects == PLAYER && f == 1;
            if (rects == NONE) {
                s.frames.add(new int[] {0, dx, dy});
            } else if (withHit) {
                s.frames.add(concat(new int[] {0, dx, dy}, body, hit));
            } else {
                s.frames.add(concat(new int[] {0, dx, dy}, body));
            }
        }
        for (int a = 0; a < nAnims; a++) {
            int[] af = new int[nAF];
            if (rects == PLAYER && contains(ATTACKS, a)) {
                for (int i = 1; i < nAF - 1; i++) {
                    af[i] = 1;
                }
            }
            s.anims.add(af);
        }
        return s;
    }

    static int[] concat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) {
            n += p.length;
        }
        int[] r = new int[n];
        int i = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, r, i, p.length);
            i += p.length;
        }
        return r;
    }

    static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    /** Pack /1: title and menu sprites, entries 0..5. */
    static List<byte[]> titleSprites() {
        List<byte[]> e = new ArrayList<>();
        e.add(simple(0xFF808080, 16, 16, CENTER, NONE, 4, 4, 1).bytes());
        // 1: loading bar. Frame 0 = empty bar, frame 1 = full bar (both at x 23..163, y 87..103
        // when drawn at 120,94), frames 2.. = marker; anims 0..5 x 3 aframes of the marker.
        Sprite bar = new Sprite(0xFFFFD000);
        bar.modules.add(new int[] {140, 16});
        bar.modules.add(new int[] {8, 16});
        bar.frames.add(new int[] {0, -97, -7});
        bar.frames.add(new int[] {0, -97, -7});
        bar.frames.add(new int[] {1, -4, 0});
        for (int a = 0; a < 6; a++) {
            bar.anims.add(new int[] {2, 2, 2});
        }
        e.add(bar.bytes());
        // 2: title scene, anims 0..3, anim 3 with 25 aframes.
        Sprite title = simple(0xFF4060C0, 60, 40, FEET, NONE, 30, 4, 4);
        title.anims.set(3, new int[25]);
        e.add(title.bytes());
        // 3: main-menu labels, anims 0..11 (one aframe used) and 12 (4 aframes); each label is
        // a bar of its own width, so a screenshot tells the entries apart.
        Sprite labels = new Sprite(0xFF206020);
        for (int a = 0; a < 13; a++) {
            int w = a == 12 ? 200 : 40 + a % 6 * 14;
            labels.modules.add(new int[] {w, a == 12 ? 30 : 20});
            labels.frames.add(new int[] {a, -w / 2, a == 12 ? -15 : -10});
            labels.anims.add(new int[] {a, a, a, a});
        }
        e.add(labels.bytes());
        // 4: logo-screen animation, 28 frames drawn at the screen centre.
        e.add(simple(0xFFC04040, 100, 60, CENTER, NONE, 28, 1, 28).bytes());
        // 5: title intro, anims 0 and 1.
        e.add(simple(0xFFC0C040, 40, 40, FEET, NONE, 8, 2, 4).bytes());
        return e;
    }

    /** Pack /2: the 63 game sprites. */
    static List<byte[]> gameSprites() {
        int[] enemies = {1, 2, 3, 5, 12, 13, 14, 19, 20, 21, 50, 51, 52, 53, 60};
        int[] props = {6, 7, 16, 27};
        int[] items = {44, 45, 46, 47, 48};
        int[] scenery = {28, 29, 30, 31, 35, 37};
        List<byte[]> e = new ArrayList<>();
        for (int k = 0; k < 63; k++) {
            Sprite s;
            if (k == 0) {
                s = simple(0xFF2060FF, 16, 32, FEET, PLAYER, 4, 70, 4);
            } else if (k == 29) {
                // the backdrop (stage object kind 32), drawn first at screen 0,0 under the map layers
                s = simple(0xFF6080A0, 240, 330, TOPLEFT, NONE, 1, 1, 1);
            } else if (contains(enemies, k)) {
                int shade = 0xFF000000 | (0xC0 + k % 4 * 16) << 16 | (k * 37 % 64) << 8 | k * 23 % 64;
                s = simple(shade, 20, 32, FEET, HIT, 4, 70, 4);
                if (k >= 50 && k <= 53) {
                    // also the weapons' companion (Actor.focusActor): its magic and combo anims
                    // 12..16 and the shot 18 are a light burst in front, with a hit rect
                    s.more = new int[] {0xFFFFF0A0};
                    s.modules.add(new int[] {60, 20, 3});
                    s.frames.add(new int[] {1, 0, -28, 0, -28, 60, -8, 0, -28, 60, -8});
                    for (int a : new int[] {12, 13, 14, 15, 16, 18}) {
                        s.anims.set(a, new int[] {4, 4, 4, 4});
                    }
                }
            } else if (k == 11) {
                s = font();
            } else if (k == 15) {
                s = digits();
            } else if (k == 17) {
                // also the mission pickup (kind 46), which the player touches: a body rect
                s = simple(0xFF20C020, 16, 16, CENTER, BODY, 100, 4, 4);
            } else if (k == 18) {
                s = hud();
            } else if (k == 41) {
                // painted over sprite 18's module 0 while that is built: one dot, so the HUD stays as drawn
                s = simple(0xFF20C0C0, 1, 1, TOPLEFT, NONE, 1, 1, 1);
            } else if (k == 58 || k == 24 || k == 57 || k == 25 || k == 26) {
                // the weapons' cut-ins (states 63, 44, 62, 61, 45), drawn at 120,160 over a black band
                int shade = k == 58 ? 0xFFFFE060 : k == 24 ? 0xFFFF8020 : k == 57 ? 0xFFE040E0 : k == 25 ? 0xFF40E0E0 : 0xFF60E060;
                s = simple(shade, 220, 110, CENTER, NONE, 4, 30, 8);
            } else if (k == 49) {
                s = simple(0xFF202080, 200, 60, CENTER, NONE, 4, 4, 4);
            } else if (k == 54) {
                s = simple(0xFF8020C0, 40, 40, CENTER, NONE, 4, 24, 4);
            } else if (k == 55 || k == 39) {
                s = simple(0xFFFFFFFF, 12, 12, CENTER, NONE, 60, 12, 4);
                if (k == 55) {
                    // frames 48 and 49, drawn at 120,160 under the consumables and gear shops' rows: a dark screen
                    s.more = new int[] {0xFF102030};
                    s.modules.add(new int[] {240, 320, 3});
                    s.frames.set(48, new int[] {1, -120, -160});
                    s.frames.set(49, new int[] {1, -120, -160});
                }
            } else if (k == 56) {
                s = simple(0xFFE0A070, 48, 48, FEET, NONE, 10, 10, 4);
            } else if (k == 62) {
                s = simple(0xFF805020, 30, 50, FEET, BODY, 4, 10, 4);
            } else if (k == 9) {
                // the drops of a defeated enemy (kind 51): the player takes one by touching its hit rect
                s = simple(0xFFFFFF40, 12, 12, FEET, HIT, 4, 12, 4);
            } else if (k == 8) {
                s = simple(0xFF606060, 40, 40, CENTER, BODY, 4, 30, 4);
            } else if (contains(props, k)) {
                s = simple(0xFFFFFF40, 20, 20, FEET, BODY, 4, 30, 4);
            } else if (contains(items, k)) {
                s = simple(0xFFFFC000, 16, 16, FEET, BODY, 4, 4, 4);
            } else if (contains(scenery, k)) {
                s = simple(0xFF206040, 40, 40, FEET, NONE, 4, 10, 4);
            } else {
                s = simple(0xFFA0A0A0, 24, 24, CENTER, BODY, 4, 30, 4);
            }
            e.add(s.bytes());
        }
        return e;
    }

    /**
     * Sprite 18, the HUD, drawn at 120,160 (paintHud): anim 0 = dark trough behind both bars,
     * anim 1 = health bar (45,23 173x6), anim 2 = energy bar (74,40 81x6), both clipped to their
     * value; anims 3..6 (looping) and 7..10 (frame by weapon level) = weapon icons right of it.
     */
    static Sprite hud() {
        Sprite s = new Sprite(0xFFE02020);
        s.more = new int[] {0xFF30A0FF};
        s.modules.add(new int[] {177, 27, 2});
        s.modules.add(new int[] {173, 6, 1});
        s.modules.add(new int[] {81, 6, 3});
        s.modules.add(new int[] {12, 12, 3});
        s.frames.add(new int[] {0, -77, -139});
        s.frames.add(new int[] {1, -75, -137});
        s.frames.add(new int[] {2, -46, -120});
        s.frames.add(new int[] {3, 40, -124});
        s.frames.add(new int[] {3, 56, -124});
        for (int a = 0; a < 12; a++) {
            int f = a < 3 ? a : a < 7 ? 3 : 4;
            s.anims.add(a < 3 ? new int[] {f} : new int[] {f, f, f, f});
        }
        return s;
    }

    /** 3x5 digit glyphs 0..9 and the suffix 'x', one bit a pixel, top row first. */
    static final int[] GLYPHS = {0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF, 0x0AA8};

    /**
     * Sprite 15, the digits: glyphs drawn twice as large, light on a dark box. Anims 0..9 = digits
     * and 10 = suffix (the combo count), 11..20, 45..54 = digits and 65 = suffix (the floating
     * numbers of actors facing left); 35..44, 55..64 and 66 the same for actors facing right,
     * which the game draws mirrored, so their glyphs are stored mirrored. 10 aframes each.
     */
    static Sprite digits() {
        Sprite s = new Sprite(0xFFFFFFFF);
        for (int f = 0; f < 2 * GLYPHS.length; f++) {
            int g = f % GLYPHS.length;
            int[] m = new int[3 + 60];
            m[0] = 6;
            m[1] = 10;
            for (int i = 0; i < 60; i++) {
                int col = f < GLYPHS.length ? i % 6 / 2 : 2 - i % 6 / 2;
                m[3 + i] = (GLYPHS[g] >> 14 - (i / 12 * 3 + col) & 1) != 0 ? 1 : 2;
            }
            s.modules.add(m);
            s.frames.add(new int[] {f, -3, -5});
        }
        for (int a = 0; a < 70; a++) {
            int g = a <= 10 ? a : a <= 20 ? a - 11 : a >= 35 && a <= 64 ? (a - 35) % 10 : a >= 65 ? 10 : 0;
            boolean right = a >= 35 && a <= 44 || a >= 55 && a <= 64 || a == 66;
            int[] af = new int[10];
            java.util.Arrays.fill(af, right ? GLYPHS.length + g : g);
            s.anims.add(af);
        }
        return s;
    }

    /**
     * Sprite 11: 100 frames. Glyph frames (12 '-', 15..24 digits and the rest) show module 0, a
     * 7 x 10 box, so every glyph advances 7 pixels. Frame 10 = small panel, 25 = footer corner
     * (drawn from the bottom edge), 95 = scrollbar track, 96 = scrollbar thumb.
     */
    static Sprite font() {
        Sprite s = new Sprite(0xFFFFFFFF);
        s.modules.add(new int[] {7, 10});
        s.modules.add(new int[] {30, 14});
        s.modules.add(new int[] {22, 20});
        s.modules.add(new int[] {6, 100});
        s.modules.add(new int[] {6, 12});
        for (int f = 0; f < 100; f++) {
            if (f == 10) {
                s.frames.add(new int[] {1, 0, 0});
            } else if (f == 25) {
                s.frames.add(new int[] {2, 0, -20});
            } else if (f == 95) {
                s.frames.add(new int[] {3, 0, 0});
            } else if (f == 96) {
                s.frames.add(new int[] {4, 0, 0});
            } else {
                s.frames.add(new int[] {0, 0, 0});
            }
        }
        for (int a = 0; a < 4; a++) {
            s.anims.add(new int[] {0});
        }
        return s;
    }

    /** Pack /22: 14 tile sprites; even = bottom tiles (4 modules of 20 x 20), odd = top sheet (module 0, 200 x 40). */
    static List<byte[]> tileSprites() {
        List<byte[]> e = new ArrayList<>();
        for (int k = 0; k < 14; k++) {
            Bytes b = new Bytes().u8(1).u16(5).u32(0).u32(0xFF8B5A2B).u32(0xFF40A040).u32(0xFF303030).u32(0xFF506080);
            if (k % 2 == 0) {
                b.u16(4);
                for (int m = 0; m < 4; m++) {
                    b.u16(20).u16(20);
                    for (int i = 0; i < 400; i++) {
                        boolean edge = i % 20 == 0 || i / 20 == 0 || i % 20 == 19 || i / 20 == 19;
                        b.u8(edge ? 3 : m == 3 ? 4 : m + 1);
                    }
                }
            } else {
                b.u16(1).u16(200).u16(40);
                for (int i = 0; i < 8000; i++) {
                    int x = i % 200;
                    int y = i / 200;
                    boolean edge = x % 20 == 0 || y % 20 == 0;
                    b.u8(edge ? 3 : 4);
                }
            }
            b.u16(0).u16(0);
            e.add(b.toByteArray());
        }
        return e;
    }

    // ------------------------------------------------------------------ strings, sine, music

    /** 6 ignored bytes, s16 BE count, then count modified-UTF-8 strings (DataOutputStream.writeUTF). */
    static byte[] stringTable(String file) throws Exception {
        List<String> lines = Files.readAllLines(RES.resolve(file), StandardCharsets.UTF_8);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.write(new byte[6]);
        out.writeShort(lines.size());
        for (String s : lines) {
            out.writeUTF(s);
        }
        return bo.toByteArray();
    }

    /** 256 LE ints: round(256 * sin(2 pi i / 256)). */
    static byte[] sineTable() {
        Bytes b = new Bytes();
        for (int i = 0; i < 256; i++) {
            b.u32((int) Math.round(256 * Math.sin(2 * Math.PI * i / 256)));
        }
        return b.toByteArray();
    }

    /** A one-track MIDI file playing four quarter notes from base. */
    static byte[] midi(int base) {
        Bytes t = new Bytes();
        int[] notes = {base, base + 4, base + 7, base + 12};
        for (int n : notes) {
            t.u8(0).u8(0x90).u8(n).u8(0x50);
            t.u8(0x60).u8(0x80).u8(n).u8(0x40);
        }
        t.u8(0).u8(0xFF).u8(0x2F).u8(0);
        byte[] track = t.toByteArray();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60, 'M', 'T', 'r', 'k',
                0, 0, (byte) (track.length >> 8), (byte) track.length});
        bo.writeBytes(track);
        return bo.toByteArray();
    }

    // ------------------------------------------------------------------ stages

    static final int H = 20;
    static final int GROUND = 14;

    /**
     * Chunk 10, the stage's scripts, in loadScripts' format, from its "S<stage>.<layer>" lines:
     * u8 layer count; a layer = u16 0, u8 block count, u16 0; a block = u8 type, u8 0, u16 id
     * (types 2 and 3), u16 entry count; an entry = u16 frame, u8 command count, then each opcode
     * with its arguments (a byte for 22, the pose; shorts otherwise).
     */
    static byte[] scripts(List<String> lines) {
        int layers = 0;
        for (String l : lines) {
            layers = Math.max(layers, Integer.parseInt(l.split("[.\\s]")[1]) + 1);
        }
        Bytes b = new Bytes().u8(layers);
        for (int layer = 0; layer < layers; layer++) {
            List<String[]> blocks = new ArrayList<>();
            for (String l : lines) {
                if (Integer.parseInt(l.split("[.\\s]")[1]) == layer) {
                    blocks.add(l.trim().split("\\s+"));
                }
            }
            b.u16(0).u8(blocks.size()).u16(0);
            for (String[] tok : blocks) {
                String[] type = tok[1].split("/");
                b.u8(Integer.parseInt(type[0])).u8(0);
                if (type.length > 1) {
                    b.u16(Integer.parseInt(type[1]));
                }
                b.u16(tok.length - 2);
                for (int i = 2; i < tok.length; i++) {
                    String[] entry = tok[i].split(":");
                    String[] commands = entry[1].split(";");
                    b.u16(Integer.parseInt(entry[0])).u8(commands.length);
                    for (String c : commands) {
                        String[] v = c.split(",");
                        int op = Integer.parseInt(v[0]);
                        b.u8(op);
                        for (int k = 1; k < v.length; k++) {
                            if (op == 22) {
                                b.u8(Integer.parseInt(v[k]));
                            } else {
                                b.u16(Integer.parseInt(v[k]));
                            }
                        }
                    }
                }
            }
        }
        return b.toByteArray();
    }

    /** The level pack of one stages.txt line and its script lines. */
    static List<byte[]> stage(String line, List<String> scriptLines) {
        String[] tok = line.trim().split("\\s+");
        int w = Integer.parseInt(tok[1]);
        Bytes objects = new Bytes();
        int id = 1;
        boolean tiles = true;
        for (int i = 2; i < tok.length; i++) {
            if (tok[i].equals("notiles")) {
                tiles = false;
                continue;
            }
            String[] p = tok[i].split("@");
            // T<type>@x/a,b,... sets the trigger's slots 11.. (required step, text from, text to,
            // param, target id).
            String[] slots = p[1].contains("/") ? p[1].substring(p[1].indexOf('/') + 1).split(",") : new String[0];
            p[1] = p[1].split("/")[0];
            int x = Integer.parseInt(p[1]);
            int y = GROUND * 20;
            int type = p[0].length() > 1 ? Integer.parseInt(p[0].substring(1)) : 0;
            short[] r;
            switch (p[0].charAt(0)) {
                case 'P':
                    r = new short[] {0, (short) id, (short) x, (short) y, 0, 0, 0};
                    break;
                case 'M':
                    // kind 46: the mission pickup (state 0)
                    r = new short[] {46, (short) id, (short) x, (short) y, 0, 0, 0};
                    break;
                case 'E':
                    // kind, id, x, y, -, anim 0, flags 0x10 (active, not hidden) or E<kind>@x/f's f,
                    // -, -, duration, ammo, max health, depth (its hits' strength against the
                    // player's defense, 25 at the start), defense, chase range
                    r = new short[] {(short) type, (short) id, (short) x, (short) y, 0, 0, 0x10, 0, 0, 0, 0, 100, 40, 0, 200};
                    if (slots.length > 0) {
                        r[6] = Short.parseShort(slots[0]);
                    }
                    break;
                default:
                    // kind 4: trigger type in [5]; bounds = position + ([7],[8]) with size ([9],[10])
                    r = new short[] {4, (short) id, (short) x, (short) y, 0, (short) type, 0, 0, -60, 40, 60, -1, -1, -1, -1, -1};
                    for (int k = 0; k < slots.length; k++) {
                        r[11 + k] = Short.parseShort(slots[k]);
                    }
                    break;
            }
            objects.u8(r.length);
            for (short v : r) {
                objects.u16(v);
            }
            id++;
        }
        // every stage ends with its backdrop: kind 32 at screen 0,0, flags 0
        objects.u8(7).u16(32).u16(id).u16(0).u16(0).u16(0).u16(0).u16(0);
        byte[] collision = new byte[w * H];
        byte[] bottom = new byte[w * H];
        byte[] top = new byte[w * H];
        for (int i = 0; i < w * H; i++) {
            int row = i / w;
            collision[i] = (byte) (row >= GROUND ? 20 : 0);
            bottom[i] = (byte) (!tiles ? 0xFF : row == GROUND ? 1 : row > GROUND ? 0 : 0xFF);
            top[i] = (byte) (row >= 10 && row < GROUND && (i % w) % 4 < 2 ? (i % w) % 20 : 0xFF);
        }
        byte[] dims = new Bytes().u16(w).u16(H).toByteArray();
        byte[] flips = new byte[(w * H + 3) / 4];
        List<byte[]> e = new ArrayList<>();
        e.add(objects.toByteArray()); // 0 objects
        e.add(collision);             // 1 collision grid
        e.add(dims);                  // 2 its size
        e.add(new byte[0]);           // 3 unused
        e.add(bottom);                // 4 bottom tile grid
        e.add(dims);                  // 5 its size (sets the map size)
        e.add(flips);                 // 6 bottom flip codes
        e.add(top);                   // 7 top tile grid
        e.add(dims);                  // 8 its size
        e.add(flips);                 // 9 top flip codes
        e.add(scripts(scriptLines));  // 10 scripts
        return e;
    }

    // ------------------------------------------------------------------ images

    static void png(String name, int w, int h, int fill, boolean outline) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean edge = outline && (x == 0 || y == 0 || x == w - 1 || y == h - 1);
                img.setRGB(x, y, edge ? darker(fill) : fill);
            }
        }
        ImageIO.write(img, "png", OUT.resolve(name + ".png").toFile());
    }

    // ------------------------------------------------------------------ main

    public static void main(String[] args) throws Exception {
        Files.createDirectories(OUT);
        write("1", pack(titleSprites()));
        write("2", pack(gameSprites()));
        int s = 0;
        List<String> lines = Files.readAllLines(RES.resolve("stages.txt"));
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#") || line.startsWith("S")) {
                continue;
            }
            List<String> scriptLines = new ArrayList<>();
            for (String l : lines) {
                if (l.startsWith("S" + s + ".")) {
                    scriptLines.add(l);
                }
            }
            write(String.valueOf(s + 3), pack(stage(line, scriptLines)));
            s++;
        }
        if (s != 18) {
            throw new IllegalStateException("stages.txt must list 18 stages, found " + s);
        }
        write("21", pack(List.of(stringTable("strings0.txt"), stringTable("strings1.txt"))));
        write("22", pack(tileSprites()));
        write("23", pack(List.of(sineTable())));
        List<byte[]> music = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            music.add(midi(60 + i));
        }
        write("24", pack(music));

        png("logo", 120, 60, 0xFF3050A0, true);
        png("logo1", 120, 60, 0xFF30A050, true);
        png("logo2", 120, 60, 0xFFA05030, true);
        png("splsh", 240, 560, 0xFF203060, true);
        png("shine", 64, 64, 0xFF000040, false);
        png("mask", 24, 320, 0xFFFFFFFF, false);
        png("maps", 440, 320, 0xFF407040, true);
        for (int i = 0; i < 3; i++) {
            png("rain" + i, 2, 8 + 4 * i, 0xFFA0C0FF, false);
            png("snow" + i, 3 + i, 3 + i, 0xFFFFFFFF, false);
            png("fog" + i, 60 + 20 * i, 30, 0x80C0C0C0, false);
        }
        System.out.println("resources written to " + new File(OUT.toString()).getAbsolutePath());
    }
}
