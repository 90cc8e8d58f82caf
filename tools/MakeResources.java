import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every resource the game opens, in the formats its readers parse: packs (GameCanvas.loadPackage)
 * of sprites (SpriteFont.parseData: fonts, menu art, level sprite sets, tile sets), texts
 * (GameCanvas.loadGameText), maps, actors and scripts (GameController.loadLevel, loadActors,
 * executeScript), placeholder sounds, and two PNG logos. All art is flat boxes of one colour.
 * Run: java tools/MakeResources.java src/main/resources
 */
public class MakeResources {

    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        write("logo.png", png(140, 40, 0x203060));
        write("ubi.png", png(96, 32, 0x606060));
        write("font_spr", pack(font()));
        write("mm", pack(menuSprite(), splashSprite(), animSprite(0xC03030), animSprite(0x30C030)));
        write("Game_text", pack(texts(MENU_TEXTS), texts(BRIEFINGS), texts(DIALOGS[0]), texts(DIALOGS[1]),
                texts(DIALOGS[2]), texts(DIALOGS[3]), texts(DIALOGS[4]), texts(DIALOGS[5])));
        byte[][] sfx = new byte[5][];
        for (int i = 0; i < 5; i++) sfx[i] = sound();
        write("sound", pack(sfx));
        write("m_title.mmf", sound());
        write("m_win.mmf", sound());
        write("m_lose.mmf", sound());
        // level sprite sets: slot 0 -> /spr1, 1 -> /spr5, 2..7 -> /spr2, 8..11 -> /spr3,
        // 12..17 -> /spr4, 18..21 -> /spr6 (GameController.ensureSprite, MenuScreens.loadStage)
        write("spr1", pack(bank(0)));
        write("spr5", pack(bank(1)));
        write("spr2", pack(bank(2), bank(3), bank(4), bank(5), bank(6), bank(7)));
        write("spr3", pack(bank(8), bank(9), bank(10)));
        // The empty entry fills slot 15, so slots 16 and 17 stay at entries 4 and 5.
        write("spr4", pack(bank(12), bank(13), bank(14), new byte[0], bank(16), bank(17)));
        // Slot 19 is likewise an empty entry 1, so slot 20 is entry 2; spr3 needs none, as slot 11
        // would be its last entry.
        write("spr6", pack(bank(18), new byte[0], bank(20)));
        write("c", pack(tileSets()));
        byte[][] b = new byte[12][];
        for (int level = 0; level < 6; level++) {
            Level l = new Level(level);
            write(GAME_MAPS[level], pack(l.mapEntries()));
            // Entries 2*level and 2*level+1: level 2 puts its actors in entry 4 and its script in
            // 5.
            b[level * 2] = l.actors();
            b[level * 2 + 1] = l.script();
        }
        write("b", pack(b));
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(out, name));
        f.write(data);
        f.close();
    }

    // ---------------------------------------------------------------- byte helpers

    static class Bytes extends ByteArrayOutputStream {
        /**
         * All writers are little-endian except u32be; u8 keeps the low 8 bits, so u16(-1) writes
         * FF FF.
         */
        Bytes u8(int v) { write(v & 255); return this; }
        Bytes u16(int v) { u8(v); return u8(v >> 8); }
        Bytes u32(int v) { u16(v); return u16(v >> 16); }
        /**
         * Big-endian, as PNG lengths and CRCs need.
         */
        Bytes u32be(int v) { u8(v >> 24); u8(v >> 16); u8(v >> 8); return u8(v); }
        Bytes add(byte[] b) { write(b, 0, b.length); return this; }
    }

    /** Pack (GameCanvas.loadPackage): entry count + 1 as u16, then count + 1 u32 offsets from the data start, then the data. */
    static byte[] pack(byte[]... entries) {
        Bytes b = new Bytes();
        // Entries of 3 and 5 bytes give u16 3, offsets 0, 3, 8, then the 8 data bytes. An empty
        // entry repeats the previous offset.
        b.u16(entries.length + 1);
        int offset = 0;
        b.u32(offset);
        for (byte[] e : entries) b.u32(offset += e.length);
        for (byte[] e : entries) b.add(e);
        return b.toByteArray();
    }

    /** Game_text entry (GameCanvas.loadGameText): strings, each ended by a zero byte. */
    static byte[] texts(String[] strings) {
        Bytes b = new Bytes();
        for (String s : strings) {
            for (int i = 0; i < s.length(); i++) {
                // Only newline and 32..122 pass, the ASCII range the font covers, so getBytes
                // gives one byte each in an ASCII-compatible default charset.
                if (s.charAt(i) < 32 && s.charAt(i) != '\n' || s.charAt(i) > 122) throw new IllegalArgumentException(s);
            }
            b.add(s.getBytes()).u8(0);
        }
        return b.toByteArray();
    }

    /** Placeholder bytes for the AudioClip stand-in: an empty SMAF-style header. */
    static byte[] sound() {
        // Eight bytes: the four tag bytes, then a big-endian zero.
        return new Bytes().add("MMMD".getBytes()).u32be(0).toByteArray();
    }

    // ---------------------------------------------------------------- PNG

    static void chunk(Bytes b, String type, byte[] data) {
        // The length counts the data only; the CRC covers type and data.
        b.u32be(data.length);
        Bytes body = new Bytes().add(type.getBytes()).add(data);
        b.add(body.toByteArray()).u32be(crc(body.toByteArray()));
    }

    static int crc(byte[] data) {
        CRC32 c = new CRC32();
        c.update(data);
        // The cast keeps the low 32 bits, which u32be writes.
        return (int) c.getValue();
    }

    /** Indexed PNG, 8 bits per pixel, every pixel index 1; PLTE comes right after IHDR, then tRNS. */
    static byte[] indexedPng(int w, int h, byte[] plte, byte[] trns) {
        Bytes b = new Bytes();
        // The fixed PNG signature.
        b.add(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        // Bit depth 8, colour type 3 (indexed), then compression, filter and interlace all 0.
        chunk(b, "IHDR", new Bytes().u32be(w).u32be(h).u8(8).u8(3).u8(0).u8(0).u8(0).toByteArray());
        chunk(b, "PLTE", plte);
        if (trns != null) chunk(b, "tRNS", trns);
        // Each row starts with a filter byte 0 (none): 4x6 gives 5 * 6 = 30 bytes.
        byte[] raw = new byte[(w + 1) * h];
        // A one-entry palette (3 bytes) has only index 0, so its pixels use 0; a larger one uses
        // 1.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) raw[y * (w + 1) + 1 + x] = (byte) (plte.length > 3 ? 1 : 0);
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        // Deflate can make small input slightly larger; 64 spare bytes cover that, and an output
        // that does not fit throws below.
        byte[] buf = new byte[raw.length + 64];
        int n = d.deflate(buf);
        if (!d.finished()) throw new IllegalStateException("deflate");
        byte[] z = new byte[n];
        System.arraycopy(buf, 0, z, 0, n);
        chunk(b, "IDAT", z);
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    /** One-colour PNG (logo.png, ubi.png). */
    static byte[] png(int w, int h, int rgb) {
        // One RGB entry and no alpha chunk: every pixel is index 0, opaque.
        return indexedPng(w, h, new Bytes().u8(rgb >> 16).u8(rgb >> 8).u8(rgb).toByteArray(), null);
    }

    // ---------------------------------------------------------------- sprites (SpriteFont.parseData)

    static final int PALETTED = 0x1000000;   // palettes + run-length pixels per module
    static final int EMBEDDED_PNG = 0x20000000; // one PNG, modules cut from it at module offsets
    static final int MODULE_OFFSETS = 0x2;

    /**
     * A sprite: modules (images), frame modules (module + offset), frames (frame-module list +
     * bounding rect), animation frames (frame, time, offset), animations (animation-frame list).
     */
    static class Spr {
        /**
         * PALETTED unless changed; font() switches to EMBEDDED_PNG.
         */
        int flags = PALETTED;
        List<int[]> modules = new ArrayList<>();   // w, h, colour index, x, y (x/y in the PNG)
        List<int[]> fmodules = new ArrayList<>();  // module, ox, oy, flags
        List<int[]> frames = new ArrayList<>();    // first fmodule, count, left, top, w, h
        List<int[]> aframes = new ArrayList<>();   // frame, time, ox, oy, flags
        List<int[]> anims = new ArrayList<>();     // first aframe, count
        int[][] palettes;                           // ARGB colours per palette
        byte[] png;

        /** A module of w x h drawn by one frame whose origin is the bottom centre (or at ox, oy). */
        int box(int w, int h, int ox, int oy) {
            modules.add(new int[] {w, h, 1, 0, 0});
            fmodules.add(new int[] {modules.size() - 1, ox, oy, 0});
            frames.add(new int[] {fmodules.size() - 1, 1, ox, oy, w, h});
            return frames.size() - 1;
        }

        /** count animations, each `length` animation frames of `frame`, one tick each. */
        void anims(int count, int length, int frame) {
            int first = aframes.size();
            for (int i = 0; i < length; i++) aframes.add(new int[] {frame, 1, 0, 0, 0});
            for (int i = 0; i < count; i++) anims.add(new int[] {first, length});
        }

        byte[] bytes() {
            Bytes b = new Bytes();
            // Two zero bytes, the flags as u32, then the module count.
            b.u8(0).u8(0).u32(flags).u16(modules.size());
            for (int[] m : modules) {
                // Module x and y come before width and height only with MODULE_OFFSETS.
                if ((flags & MODULE_OFFSETS) != 0) b.u8(m[3]).u8(m[4]);
                b.u8(m[0]).u8(m[1]);
            }
            b.u16(fmodules.size());
            for (int[] f : fmodules) b.u8(f[0]).u8(f[1]).u8(f[2]).u8(f[3]);
            b.u16(frames.size());
            // Frames go out in two passes: first every fmodule count and first index, then every
            // rect; left and top are single bytes, so -6 becomes 250.
            for (int[] f : frames) b.u8(f[1]).u8(0).u16(f[0]);
            for (int[] f : frames) b.u8(f[2]).u8(f[3]).u8(f[4]).u8(f[5]);
            b.u16(aframes.size());
            for (int[] a : aframes) b.u8(a[0]).u8(a[1]).u8(a[2]).u8(a[3]).u8(a[4]);
            b.u16(anims.size());
            // Per animation: frame count as u8, a zero, then its first animation frame as u16.
            for (int[] a : anims) b.u8(a[1]).u8(0).u16(a[0]);
            if ((flags & PALETTED) != 0) {
                // Every palette must hold as many colours as palettes[0], which alone sets the
                // count.
                int colours = palettes[0].length;
                b.u16(0x8888).u8(palettes.length).u8(colours);
                for (int[] p : palettes) for (int c : p) b.u32(c);
                b.u16(0x64F0);
                int shift = 0;
                while ((colours - 1) >> shift != 0) shift++;
                for (int[] m : modules) {
                    // run-length bytes: (run length - 1) << shift | colour index
                    Bytes px = new Bytes();
                    for (int left = m[0] * m[1]; left > 0; ) {
                        // A run must fit the bits above the index, at most 256 >> shift pixels. A
                        // 12x30 module with 2 colours (360 px) gives runs 128, 128, 104: bytes
                        // 255, 255, 207.
                        int run = Math.min(left, 256 >> shift);
                        // The colour index must be below 1 << shift or it spills into the run
                        // bits.
                        px.u8((run - 1) << shift | m[2]);
                        left -= run;
                    }
                    // Each module's pixel bytes are prefixed by their count.
                    b.u16(px.size()).add(px.toByteArray());
                }
            }
            if ((flags & EMBEDDED_PNG) != 0) {
                // The PNG length is a u16, so the image must stay under 65536 bytes.
                b.u16(png.length).add(png).u8(palettes.length).u8(palettes[0].length);
                for (int[] p : palettes) {
                    // colour chunk body + CRC, then alpha chunk body + CRC (SpriteFont.cacheFrames)
                    Bytes plte = new Bytes();
                    Bytes trns = new Bytes();
                    for (int c : p) {
                        plte.u8(c >> 16).u8(c >> 8).u8(c);
                        // >>> takes the alpha byte unsigned; flat's index 0 has alpha 0 and so is
                        // clear.
                        trns.u8(c >>> 24);
                    }
                    // Each CRC covers chunk type and body, as in a PNG chunk.
                    b.add(plte.toByteArray()).u32be(crc(new Bytes().add("PLTE".getBytes()).add(plte.toByteArray()).toByteArray()));
                    b.add(trns.toByteArray()).u32be(crc(new Bytes().add("tRNS".getBytes()).add(trns.toByteArray()).toByteArray()));
                }
            }
            return b.toByteArray();
        }
    }

    static int[] flat(int rgb) {
        // Index 0 fully transparent, index 1 the colour, opaque.
        return new int[] {0x00000000, 0xFF000000 | rgb};
    }

    static int darker(int rgb) {
        // Halves each channel; the mask drops bits shifted down from the channel above: 0xFFFFFF
        // gives 0x7F7F7F.
        return (rgb >> 1) & 0x7F7F7F;
    }

    /**
     * Font (/font_spr entry 0): 146 characters (ASCII 32..122 then SpriteFont.extraChars), each a
     * frame with one frame module on module 0, a 4x6 block of one colour. It is an embedded-PNG
     * sprite, so its image is cached on first draw and survives MenuScreens.freeResources.
     */
    static byte[] font() {
        Spr s = new Spr();
        s.flags = EMBEDDED_PNG | MODULE_OFFSETS;
        s.modules.add(new int[] {4, 6, 1, 0, 0});
        // 146 = the 91 codes 32..122 plus 55 extra characters.
        for (int ch = 0; ch < 146; ch++) {
            // frame module 0 doubles as the font metrics: x offset = letter spacing, y = baseline
            s.fmodules.add(new int[] {0, 0, 0, 0});
            // Frame ch uses fmodule ch, its own reference to module 0.
            s.frames.add(new int[] {ch, 1, 0, 0, 4, 6});
        }
        s.palettes = new int[][] {flat(0xFFFFFF), flat(0xFFE040), flat(0x80E0FF)};
        // Black and white entries; tRNS makes index 0 clear, and the pixels take index 1.
        s.png = indexedPng(4, 6, new byte[] {0, 0, 0, (byte) 255, (byte) 255, (byte) 255}, new byte[] {0, (byte) 255});
        return s.bytes();
    }

    /** /mm entry 0: modules 0 (briefing map 110x60), 3 and 4 (map markers), frame 5 (menu logo). */
    static byte[] menuSprite() {
        Spr s = new Spr();
        s.box(110, 60, 0, 0);
        s.box(8, 8, 0, 0);
        s.box(8, 8, 0, 0);
        s.box(5, 5, 0, 0);
        s.box(5, 5, 0, 0);
        s.box(120, 40, -60, 0);
        // Modules 1 and 2 draw index 0, which is transparent; module 4 draws index 2.
        s.modules.get(1)[2] = 0;
        s.modules.get(2)[2] = 0;
        s.modules.get(4)[2] = 2;
        // One one-frame animation for each of frames 0..5.
        for (int i = 0; i < 6; i++) s.anims(1, 1, i);
        // Three colours, so shift is 2 and a run holds at most 64 pixels.
        s.palettes = new int[][] {{0x00000000, 0xFF204040, 0xFFFFFF00}};
        return s.bytes();
    }

    /** /mm entry 1: frame 0 (title background), animation 1 with 8 frames (ending screen), 2 palettes. */
    static byte[] splashSprite() {
        Spr s = new Spr();
        s.box(150, 110, -75, -55);
        s.box(24, 24, -12, -12);
        s.anims(1, 8, 0);
        s.anims(1, 8, 1);
        s.palettes = new int[][] {flat(0x102050), flat(0x501010)};
        return s.bytes();
    }

    /** /mm entries 2 (mission failed) and 3 (results): animation 0, 8 frames, drawn until it ends. */
    static byte[] animSprite(int rgb) {
        Spr s = new Spr();
        s.box(32, 32, -16, -16);
        s.anims(1, 8, 0);
        s.palettes = new int[][] {flat(rgb)};
        return s.bytes();
    }

    /**
     * Box width and height per level sprite set slot (0 = never loaded). Units (0, 1, 5, 20) are
     * body high: World.fire and Dialog shots travel 21..33 px above the feet (Sprite.ANIM_DATA).
     */
    static final int[][] BANK_SIZE = {{12, 30}, {12, 30}, {8, 8}, {16, 24}, {16, 24}, {12, 30}, {16, 16},
            {16, 24}, {16, 24}, {10, 10}, {16, 24}, {0, 0}, {4, 4}, {16, 24}, {8, 8}, {0, 0}, {16, 24}, {16, 24},
            {16, 24}, {0, 0}, {12, 30}};
    static final int[] BANK_COLOUR = {0x20C020, 0xD02020, 0xFFFF00, 0x806030, 0x808080, 0x808020, 0xFF8000,
            0x3050D0, 0x9040C0, 0x00C0C0, 0x40A080, 0, 0xFFFFFF, 0xA0A0A0, 0x8080FF, 0, 0xC08060, 0x60C060,
            0xC0C060, 0, 0xC040C0};

    /**
     * Level sprite set for slot n: one flat box (frame 0, origin bottom centre), 256 animations all
     * playing the same 8 one-tick frames of frame 0. Slot 0 has 128 modules (ensureSprite caches
     * 0..120); slots 3, 4, 8, 16 (level palette) and 20 (palette 1 cached on level 5) have 2 palettes.
     */
    static byte[] bank(int slot) {
        Spr s = new Spr();
        int w = BANK_SIZE[slot][0];
        int h = BANK_SIZE[slot][1];
        // Origin at the bottom centre: a 12x30 box spans -6..5 across and reaches 30 up from the
        // feet.
        s.box(w, h, -w / 2, -h);
        // Slot 0 adds 127 copies, 128 modules in all; every other slot has one.
        for (int i = slot == 0 ? 127 : 0; i > 0; i--) s.modules.add(new int[] {w, h, 1, 0, 0});
        // All 256 animations share the same 8 animation frames.
        s.anims(256, 8, 0);
        if (slot == 12) {
            // mortar shell (kind 49, animation 5): falls 16 ticks before the 8-tick explosion
            // (set 6 animation 8) starts, see SpriteLogic.updateKind49
            int first = s.aframes.size();
            for (int i = 0; i < 24; i++) s.aframes.add(new int[] {0, 1, 0, 0, 0});
            // Only animation 5 gets its own 24 frames: 16 of fall, then 8 of explosion.
            s.anims.set(5, new int[] {first, 24});
        }
        if (slot == 13) {
            // vehicle: its rider is drawn only on the animation frames that Sprite.tableB gives a
            // seat offset for (SpriteLogic.lookupSpriteFrame), 2 for each driving heading (0..15)
            for (int i = 0; i < 16; i++) s.anims.set(i, new int[] {s.anims.get(i)[0], 2});
        }
        int c = BANK_COLOUR[slot];
        if (slot == 3 || slot == 4 || slot == 8 || slot == 16 || slot == 20) {
            s.palettes = new int[][] {flat(c), flat(darker(c))};
        } else {
            s.palettes = new int[][] {flat(c)};
        }
        return s.bytes();
    }

    // ---------------------------------------------------------------- tiles (/c)

    /** Tile set: 16x16 modules of one colour each; 2 palettes (level 2 uses palette 1). */
    static byte[] tileSet(int... rgb) {
        Spr s = new Spr();
        // Both palettes hold one colour per module, the second the darker one.
        int[][] p = {new int[rgb.length], new int[rgb.length]};
        for (int i = 0; i < rgb.length; i++) {
            // Module i draws colour index i.
            s.modules.add(new int[] {16, 16, i, 0, 0});
            p[0][i] = 0xFF000000 | rgb[i];
            p[1][i] = 0xFF000000 | darker(rgb[i]);
        }
        s.palettes = p;
        return s.bytes();
    }

    /**
     * 12 = 8 | 4: blocking and edge at once.
     */
    static final int WALL = 12; // collision attribute: 8 blocks movement, 4 as the map edge
    static final int OVER = 1;  // layer 1 attribute: redrawn over sprites

    /**
     * /c entries: tile sets at GameCanvas.tileSetEntries[level*3+layer], attributes (one byte per tile-set
     * module) at tileAttributeEntries[level*3+layer]. Entry 13 is never read.
     */
    static byte[][] tileSets() {
        // Each attribute array has one byte per module of the tile set before it: module 0 floor,
        // module 1 WALL.
        return new byte[][] {
                tileSet(0x306030, 0x707070), new byte[] {0, WALL},   // 0,1: levels 0-2 layer 0
                tileSet(0x907040, 0x605040), new byte[] {0, WALL},   // 2,3: levels 4-5 layer 0
                tileSet(0x404850, 0x909098), new byte[] {0, WALL},   // 4,5: level 3 layer 0
                tileSet(0x205020), new byte[] {OVER},                // 6,7: levels 0-2 layer 1
                tileSet(0x806040), new byte[] {OVER},                // 8,9: levels 4-5 layer 1
                tileSet(0x303040), new byte[] {OVER},                // 10,11: level 3 layer 1
                tileSet(0x000000), new byte[0],                      // 12: levels 0-1 layer 2
                tileSet(0x505050, 0x202020), new byte[] {0, WALL},   // 14,15: levels 3-5 layer 2
        };
    }

    // ---------------------------------------------------------------- levels (/a*, /b)

    static final String[] GAME_MAPS = {"a1", "a2", "a4", "a5", "a7", "a8"};
    static final int W = 24, H = 20;
    static final int HERO = 0, ENEMY = 1, PICKUP = 2, BONUS = 3, GOAL = 4, EXIT = 5, WATCH = 6, MORTAR = 7;
    static final int NO_BANK = 150; // record type whose sprite set is null: invisible logic actor
    static final int[][] BLOCKS = {
            {6, 4, 7, 6},
            {17, 3, 19, 5},
            {6, 13, 7, 14, 17, 14, 18, 15},
            {1, 20, 3, 22, 12, 34, 14, 36},
            {15, 14, 20, 14},
            {5, 6, 6, 7, 18, 3, 19, 4},
    };
    static final boolean[] HAS_DIALOG = {true, true, true, false, true, false};
    // level 3: the hero starts in a vehicle (hero params[4] >= 0) on a tall road, driven up to the goal
    static final int VEHICLE_LEVEL = 3;

    static class Level {
        int level;
        int w = W, h = H;
        byte[] walls;
        int[] start = {3, 10}, goal = {20, 10}, checkpoint = {12, 10}, enemy, pickup, roof;

        Level(int level) {
            this.level = level;
            // Odd levels move the guard, the supplies and the roof to the other half, top or
            // bottom.
            boolean even = level % 2 == 0;
            enemy = new int[] {16, even ? 5 : 15};
            pickup = new int[] {5, even ? 16 : 3};
            roof = new int[] {2, even ? 2 : 16};
            if (level == VEHICLE_LEVEL) {
                // 16 x 48 road: start at the bottom, goal at the top, guard and supplies at the sides
                w = 16;
                h = 48;
                start = new int[] {8, 43};
                goal = new int[] {8, 3};
                checkpoint = new int[] {8, 24};
                enemy = new int[] {2, 28};
                pickup = new int[] {3, 12};
            }
            walls = new byte[w * h];
            for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) {
                boolean border = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                // Column 12 is wall except rows 9..11, a three-tile gap; the road level has no
                // middle wall.
                boolean middle = x == 12 && (y < 9 || y > 11) && level != VEHICLE_LEVEL;
                walls[x + y * w] = (byte) (border || middle ? 1 : 0);
            }
            int[] r = BLOCKS[level];
            // BLOCKS holds x1, y1, x2, y2 per rectangle, corners inclusive: {6, 4, 7, 6} walls 2 x
            // 3 tiles.
            for (int i = 0; i < r.length; i += 4)
                for (int x = r[i]; x <= r[i + 2]; x++) for (int y = r[i + 1]; y <= r[i + 3]; y++) walls[x + y * w] = 1;
            // every actor stands on floor and is reachable from the start by the hero, whose box
            // covers his tile and the one above
            boolean[] seen = new boolean[w * h];
            // Flood fill from the start; the closed border stops it before an index can leave the
            // array.
            List<Integer> todo = new ArrayList<>();
            todo.add(start[0] + start[1] * w);
            seen[todo.get(0)] = true;
            while (!todo.isEmpty()) {
                int c = todo.remove(0);
                for (int d : new int[] {1, -1, w, -w}) {
                    // A cell is entered only if it and the cell above are floor, as the hero is
                    // two tiles tall.
                    if (walls[c + d] == 0 && walls[c + d - w] == 0 && !seen[c + d]) {
                        seen[c + d] = true;
                        todo.add(c + d);
                    }
                }
            }
            // Besides the actors: the bonus pickup under the guard, his second patrol point 3
            // tiles east, and the objective 2 tiles east of the goal.
            for (int[] t : new int[][] {goal, checkpoint, enemy, pickup, {enemy[0], enemy[1] + 1}, {enemy[0] + 3, enemy[1]}, {goal[0] + 2, goal[1]}}) {
                if (!seen[t[0] + t[1] * w]) throw new IllegalStateException("level " + level + " tile " + t[0] + "," + t[1]);
            }
            // the straight route: holding right from the start walks rows 9-10 into the goal zone;
            // on the vehicle level, columns 6..10 (the vehicle's width and a tile each side) are open
            // from the start up to the goal
            for (int x = 1; x < w - 1 && level != VEHICLE_LEVEL; x++) {
                // Row 10 holds the hero's feet and row 9 his upper tile.
                if (walls[x + 10 * w] != 0 || walls[x + 9 * w] != 0) throw new IllegalStateException("route blocked");
            }
            for (int y = 1; y < h - 1 && level == VEHICLE_LEVEL; y++) {
                for (int x = 6; x <= 10; x++) if (walls[x + y * w] != 0) throw new IllegalStateException("road blocked");
            }
        }

        byte[] header(int... ids) {
            // Width and height as u16, then the tile ids that map values index.
            Bytes b = new Bytes().u16(w).u16(h).u8(ids.length);
            for (int id : ids) b.u16(id);
            return b.toByteArray();
        }

        /** /a* entries per layer: header (w, h, tile ids), map (one tile id index per cell), transforms. */
        byte[][] mapEntries() {
            byte[] over = new byte[w * h];
            Arrays.fill(over, (byte) 255); // map value 255: an empty cell
            // The roof is a 2 x 2 block at roof; value 1 picks the second id of its header.
            for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) over[roof[0] + x + (roof[1] + y) * w] = 1;
            List<byte[]> e = new ArrayList<>();
            e.add(header(0, 1));
            e.add(walls);
            // All-zero transforms.
            e.add(new byte[w * h]);
            // -1 is written as the u16 0xFFFF.
            e.add(header(-1, 0));
            e.add(over);
            e.add(new byte[w * h]);
            // Level 2 gets no layer 2; levels 3..5 reuse the walls as layer 2 with no transforms
            // entry.
            if (level == 0 || level == 1) {
                e.add(header(-1));
                e.add(new byte[w * h]);
            } else if (level >= 3) {
                e.add(header(0, 1));
                e.add(walls);
            }
            return e.toArray(new byte[0][]);
        }

        /**
         * px is the tile centre (tile 3 gives 56); feet is the tile's bottom pixel row (tile 10
         * gives 175).
         */
        static int px(int tile) { return tile * 16 + 8; }
        static int feet(int tile) { return tile * 16 + 15; }

        /** Actor record: count, then count u16 values: type, id, x, y, kind, flags, health, dir, sequence, params... */
        static void actor(Bytes b, int type, int id, int x, int y, int kind, int flags, int health, int dir, int seq, int... params) {
            // The count byte is 9 + params; every value is a u16, so -1 is stored as 0xFFFF.
            b.u8(9 + params.length).u16(type).u16(id).u16(x).u16(y).u16(kind).u16(flags).u16(health).u16(dir).u16(seq);
            for (int p : params) b.u16(p);
        }

        byte[] actors() {
            Bytes b = new Bytes();
            // hero: kind 1 on sprite set 0, active and always updated; params[4] = -1: no mount,
            // >= 0 (vehicle level): starts riding a vehicle (sprite set 13), facing up
            boolean vehicle = level == VEHICLE_LEVEL;
            actor(b, 0, HERO, px(start[0]), feet(start[1]), 1, 11, 1000, vehicle ? 0 : 2, 0, 0, 0, 0, 0, vehicle ? 0 : -1, 0, 0, 0, 0, 0);
            // enemy soldier: kind 100 on sprite set 1 (a Dialog): params[0] first patrol point,
            // params[2] weapon row of Sprite.KIND_TABLE (3: 20 damage, 80 px, 5 % hits);
            // Sprite.updateState reads params[6] as its state
            actor(b, 1, ENEMY, px(enemy[0]), feet(enemy[1]), 100, 1, 100, 6, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0);
            // its patrol: type 100 records are path points (Sprite.gridCells[id]); params[0] is
            // the next point, params[1] the frames to wait there
            actor(b, 100, 0, px(enemy[0]), feet(enemy[1]), 0, 0, 0, 0, 0, 1, 20);
            actor(b, 100, 1, px(enemy[0] + 3), feet(enemy[1]), 0, 0, 0, 0, 0, 0, 20);
            // pickups: kind 22 on sprite set 9; the bonus one starts inactive
            actor(b, 9, PICKUP, px(pickup[0]), feet(pickup[1]), 22, 1, 1, 0, 0, 0);
            actor(b, 9, BONUS, px(enemy[0]), feet(enemy[1] + 1), 22, 0, 1, 0, 0, 0);
            // goal zone: kind 13 mode 2, when actor 0 (hero) is inside, start script task 0; the
            // vehicle level's zones span the road
            int half = vehicle ? (w / 2 - 1) * 16 : 16;
            actor(b, NO_BANK, GOAL, px(goal[0]), px(goal[1]), 13, 11, 1, 0, 0, 2, half, 16, HERO, 0);
            // exit: kind 13 mode 10, inactive until the script activates it; hero inside -> results
            actor(b, NO_BANK, EXIT, px(goal[0]), px(goal[1]), 13, 10, 1, 0, 0, 10, half + 8, 24, -1);
            // watcher: kind 12 mode 8, when the enemy is dead, activate the bonus pickup
            actor(b, NO_BANK, WATCH, px(enemy[0]), px(enemy[1]), 12, 11, 1, 0, 0, 8, ENEMY, -1, BONUS);
            // enemy fire: kind 48 zone around the guard; while the hero is inside it drops one
            // mortar shell (kind 49) at a time within 16 px of him
            actor(b, NO_BANK, MORTAR, px(enemy[0]), px(enemy[1]), 48, 1, 1, 0, 0, 48, 40, HERO, 1);
            // Later actor ids follow the mortar, so they shift with HAS_DIALOG and with level 5.
            int next = MORTAR + 1;
            if (HAS_DIALOG[level]) {
                // radio call at the supplies: kind 13 mode 3, dialog 0, advanced by key
                actor(b, NO_BANK, next++, px(pickup[0]), px(pickup[1]), 13, 11, 1, 0, 0, 3, 16, 16, -1, 0, 0);
            }
            if (level == 5) {
                // last mission: the objective (kind 101, a Dialog on sprite set 20, unarmed, no
                // route) that the HUD follows with text 84; destroying it also starts task 0
                int objective = next++;
                actor(b, 20, objective, px(goal[0] + 2), feet(goal[1]), 101, 1, 300, 6, 0, -1, 0, -1, 0, 0, 0, 0, 0, 0, 0);
                actor(b, NO_BANK, next++, px(goal[0] + 2), px(goal[1]), 12, 11, 1, 0, 0, 2, objective, -1, 0);
            }
            // checkpoint: kind 13 mode 9 on the way to the goal (the gap in the wall; across the
            // road half-way up); the hero inside -> GameCanvas.storeCheckpoint, once
            actor(b, NO_BANK, next++, px(checkpoint[0]), px(checkpoint[1]), 13, 11, 1, 0, 0, 9, half, 16);
            if (level == 0) {
                // target zone: kind 50 on the route, 8 px to each side and 16 up and down; while the
                // hero stands in it, the guard (params[2]) is his target (World.paintOffset, World.draw)
                actor(b, 2, next++, px(6), px(10), 50, 11, 1, 0, 0, 8, 16, ENEMY, 1);
            }
            return b.toByteArray();
        }

        /** Script: task count, then per task a u16 length and its opcodes. */
        byte[] script() {
            byte[] task0 = {42, 4, 43, 3, EXIT}; // Wait(4); Event(3 = activate actor, EXIT)
            // One task: its 5 bytes preceded by their length as u16.
            return new Bytes().u8(1).u16(task0.length).add(task0).toByteArray();
        }
    }

    // ---------------------------------------------------------------- texts

    static String[] unusedUpTo(String[] texts) {
        // Fills nulls in place, so every text keeps its index.
        for (int i = 0; i < texts.length; i++) if (texts[i] == null) texts[i] = "Unused text " + i;
        return texts;
    }

    static final String[] MENU_TEXTS = unusedUpTo(new String[] {
            "Loading...", null, "Enable sound?", "Press 5 to start", "New game",
            "Continue", "Select mission", "Options", "About", "Help",
            "Quit", "Resume", "Restart mission", "Main menu", "Exit game",
            "Retry checkpoint", null, "Yes", "No", null,
            null, "Quit the game?", null, null, "Vibration",
            null, null, null, null, null,
            "Sound FX", "Music", "On", "Off", null,
            null, "1 Border Post", "2 River Camp", "3 Night Watch", "4 Supply Road",
            "5 Old Fort", "6 Last Stand", null, null, null,
            "Select", "Back", "Next", null, "Menu",
            null, "Press any key", "Easy", "Normal", "Hard",
            "Expert", null,
            // 57: help, %VVVVVV becomes the MIDlet-Version
            "HELP\nversion %VVVVVV\n\nMove: 2 4 6 8\nAction: 5\nPause: left soft key\n\n"
                    + "Each mission has a goal zone.\nWalk into it to finish\nthe mission. Supplies and\n"
                    + "a guard wait on the way.",
            // 58: about, 9 lines per page
            "ABOUT\n\nA phone action game\n\nThe art, texts and sounds\nof this build are\nplaceholders written by\n"
                    + "tools/MakeResources.java\n\nPress up and down\nto turn the pages.",
            // 59: intro story
            "Six missions lie ahead. Cross each area, reach its goal zone and report back. Good luck, soldier.",
            "Placeholder resources", "Checkpoint", "Mission failed", "Mission complete", "Rank",
            "Recruit", "Soldier", "Hero", "Score", "Points",
            "Time bonus", "Kill bonus", "Big kill bonus", null, "Total",
            "Score saved", "Start a new game? Saved progress will be lost.", "Choose difficulty",
            "Expert mode unlocked!", "Quit to main menu?",
            "Restart this mission?", "Retry bonus", "Press 5 to begin",
            "Congratulations! All six missions are complete. Thank you for playing.", "Objective",
    });

    static final String[] NAMES = {"Border Post", "River Camp", "Night Watch", "Supply Road", "Old Fort", "Last Stand"};

    static final String[] BRIEFINGS = unusedUpTo(new String[] {
            "Mission 1, Border Post. Walk east through the gap in the fence and reach the goal zone. "
                    + "A guard stands north of the gap. Supplies lie in the south-west corner.",
            "Mission 2, River Camp. Walk east through the gap and reach the goal zone. A guard stands "
                    + "south of the gap. Supplies lie in the north-west corner.",
            "Mission 3, Night Watch. Walk east through the gap and reach the goal zone. A guard stands "
                    + "north of the gap. Supplies lie in the south-west corner.",
            "Mission 4, Supply Road. Drive the truck north up the road and reach the goal zone at its end. "
                    + "Up drives, down brakes, left and right steer, 5 fires. A guard stands west of the road.",
            "Mission 5, Old Fort. Walk east through the gap and reach the goal zone. A guard stands "
                    + "north of the gap. Supplies lie in the south-west corner.",
            "Mission 6, Last Stand. Walk east through the gap and reach the goal zone, or destroy the "
                    + "objective east of it. A guard stands south of the gap. Supplies lie in the north-west corner.",
            null,
            // 7..12: loading screen, one per mission
            "Border Post: reach the goal zone in the east.",
            "River Camp: reach the goal zone in the east.",
            "Night Watch: reach the goal zone in the east.",
            "Supply Road: drive north to the goal zone.",
            "Old Fort: reach the goal zone in the east.",
            "Last Stand: reach the goal zone or destroy the objective.",
    });

    /** Dialog texts per mission; as many as the mission's dialog table (GameCanvas.dialogTable) lists, at least one. */
    static final String[][] DIALOGS = new String[6][];

    static {
        // Dialog count per mission; entry 0 always exists.
        int[] counts = {8, 6, 1, 1, 4, 1};
        for (int level = 0; level < 6; level++) {
            DIALOGS[level] = new String[counts[level]];
            DIALOGS[level][0] = HAS_DIALOG[level]
                    ? "Radio: Supplies found. Now head east to the goal zone."
                    : "Radio: no calls in this mission.";
            for (int i = 1; i < counts[level]; i++) {
                DIALOGS[level][i] = "Radio: call " + (i + 1) + " of mission " + (level + 1) + ", " + NAMES[level] + ".";
            }
        }
    }
}
