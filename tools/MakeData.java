import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes the game's data files in src/main/resources: the text rows /t0 and the packs /m0../m16 (those the game
 * opens). Run from the repository root: java tools/MakeData.java. Tables come from tools/data/m6.txt; texts,
 * sprite sheets, maps and sounds are placeholders built here. All numbers are little-endian.
 * Pack: u8 count of offsets, i32 offsets (first 0, last = data length), blocks.
 */
public class MakeData {
    static final Path OUT = Path.of("src/main/resources");

    // Pack blocks and the sprite slots (spriteSheets[n]) the scripts load them into are noted per pack.
    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        pack("t0", texts());
        // m0: 0 logo (layer 0, its animation must end), 1 interface (97), 2 stat gauges (116: frames 0/1 empty/full
        // growing right, 2/3 growing left)
        byte[] logo = sheet(1, 1, UI, s -> { s.fill(0, -60, -20, 120, 40, 7); s.anim(0, 0, 24); });
        byte[] gauges = sheet(4, 1, UI, s -> { for (int f = 0; f < 4; f++) s.fill(f, f < 2 ? 0 : -60, -3, 60, 6, 2 + f % 2 * 2); });
        pack("m0", logo, ui(), gauges);
        // m1: 0 the character map (Sprite.charMap), 1 font 0, 2 font 1; m2: title screen (1); m3: boxers (2, 3)
        pack("m1", charMap(), font(5, 7, 9), font(7, 10, 12));
        pack("m2", sheet(1, 1, UI, s -> s.fill(0, -120, -160, 240, 320, 1)));
        pack("m3", fighter());
        // m4: tiles of arenas 1-6 (58 + layer); m5: maps, each followed by its {columns, rows} block: 0 the floor
        // band (only its width counts), 2 the wall behind the ring (tiles 1-2 over a row of 3/0)
        byte[][] tiles = new byte[6][];
        for (int i = 0; i < 6; i++) tiles[i] = tileset(i);
        pack("m4", tiles);
        byte[] band = new byte[40], wall = new byte[60];
        Arrays.fill(band, (byte) -1);
        for (int i = 0; i < 60; i++) wall[i] = (byte) (i < 40 ? 1 + (i + i / 20) % 2 : 3 - (i & 1) * 3);
        pack("m5", band, new byte[] { 20, 2 }, wall, new byte[] { 20, 3 });
        pack("m6", tables(Files.readAllLines(Path.of("tools/data/m6.txt"))));
        pack("m7");
        pack("m8");
        // m9: fight HUD (89), round announcer (93), round intro (99), meters and lesson guides (102), countdown (105),
        // stats panel (109); m10: 1 hit spark (110, animation 1); m16: arena previews (113)
        pack("m9", hud(), sheet(4, 8, UI, MakeData::announcer), sheet(4, 8, UI, MakeData::slide), meter(),
                sheet(4, 3, UI, MakeData::countdown), panel());
        pack("m10", new byte[0], sheet(4, 2, UI, s -> {
            for (int f = 0; f < 4; f++) s.fill(f, -4 - 2 * f, -4 - 2 * f, 8 + 4 * f, 8 + 4 * f, 4);
            s.anim(1, 1, 2, 2, 2, 3, 2);
        }));
        pack("m11");
        // m12: sounds 0-16, each the same one-note MIDI clip
        byte[][] sounds = new byte[17][];
        Arrays.fill(sounds, midi());
        pack("m12", sounds);
        // m15: 120 (also the comparison gauge, frames 65/66), 122, 96 (portraits, boxer column portrait), 123-126
        // (coach portraits), 127 (coach dialog), 128
        byte[] layer120 = sheet(70, 10, UI, s -> {
            for (int f = 0; f < 70; f++) s.fill(f, f < 65 ? -16 : 0, f < 65 ? -16 : -3, f < 65 ? 32 : 100, f < 65 ? 32 : 6, f == 66 ? 4 : 5);
            for (int a = 0; a < 10; a++) s.anim(a, a, 8);
        });
        pack("m15", layer120, boxes(10, 32, 32, 5), boxes(8, 40, 48, 6), boxes(1, 48, 48, 6),
                boxes(1, 48, 48, 7), boxes(1, 48, 48, 3), boxes(1, 48, 48, 4), dialog(), boxes(10, 32, 32, 5));
        pack("m16", boxes(6, 100, 60, 6));
    }

    // ---------------------------------------------------------------- containers

    static final class Buf extends ByteArrayOutputStream {
        Buf u8(int v) { write(v); return this; }
        Buf u16(int v) { write(v); write(v >> 8); return this; }
        Buf i32(int v) { u16(v); return u16(v >> 16); }
    }

    static void pack(String name, byte[]... blocks) throws IOException {
        Buf b = new Buf().u8(blocks.length + 1);
        int off = 0;
        b.i32(0);
        for (byte[] blk : blocks) b.i32(off += blk.length);
        for (byte[] blk : blocks) b.writeBytes(blk);
        Files.write(OUT.resolve(name), b.toByteArray());
    }

    // ---------------------------------------------------------------- m12: sounds

    // A standard MIDI file (big-endian): header of format 0, one track, 96 ticks a beat; the track plays
    // middle C for one beat, then ends.
    static byte[] midi() {
        Buf b = new Buf();
        b.writeBytes("MThd".getBytes());
        b.writeBytes(new byte[] { 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 });
        b.writeBytes("MTrk".getBytes());
        b.writeBytes(new byte[] { 0, 0, 0, 12, 0, (byte) 0x90, 60, 100, 96, (byte) 0x80, 60, 0, 0, (byte) 0xff, 0x2f, 0 });
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- t0: text rows

    // strings per row (the highest index the code asks for, plus room for table ids)
    static final int[] STRINGS = { 9, 165, 12, 2, 314, 40, 8, 16, 8, 104, 16, 40, 16 };
    // entries that carry the %-codes the code fills in (setTextArg before drawing)
    static final Map<String, String> CODES = Map.of("1/61", " %n", "1/62", " %n", "1/63", " %n",
            "1/80", " %n/%n", "1/115", " %n%%", "6/2", " +%n", "6/3", " %n");

    // Block b holds row b, except that rows 2 and 3 swap blocks (script 1 loads row 3 from block 2).
    static byte[][] texts() {
        byte[][] blocks = new byte[13][];
        for (int row = 0; row < 13; row++) {
            Buf head = new Buf().i32(STRINGS[row]), text = new Buf();
            for (int i = 0; i < STRINGS[row]; i++) {
                String s = row + "/" + i;
                text.writeBytes((s + CODES.getOrDefault(s, "")).getBytes());
                head.i32(text.size());
            }
            head.writeBytes(text.toByteArray());
            blocks[row == 2 ? 3 : row == 3 ? 2 : row] = head.toByteArray();
        }
        return blocks;
    }

    // ---------------------------------------------------------------- m6: tables

    // Column names of each table line in tools/data/m6.txt: record type, then columns from 0.
    static final Map<String, String> COLUMNS = Map.ofEntries(
            Map.entry("move", "1 kind anim defLow defHigh loop next speed damage lasting hitFrom hitTo effect cost height"
                    + " reaction push state23 banner drain angle c20 shake camera c23 c24 invulnerable regenHealth"
                    + " regenStamina tiredAnim blockReaction pose heavyReaction"),
            Map.entry("link", "5 key on move from until"),
            // a boxer is a type 4 record (columns 0-29) followed by a type 11 record (columns 30-53)
            Map.entry("boxer", "4 name portrait c2 head hair eyes body legs c8 c9 c10 c11 hairPal eyePal skinPal c15"
                    + " shirtPal shoePal extraPal c19 shade tintHead tintBody tintLegs tintShoes ai health stamina"
                    + " speed power c30 regen c32 stat1 stat2 stat3 grapple cooldown team title c40 c41 ai42 range"
                    + " ai44 ai45 ai46 ai47 ai48 ai49 ai50 ai51 ai52 ai53"),
            Map.entry("bonus", "14 kind name text threshold second c5 c6 c7"),
            Map.entry("lesson", "15 start success failure x1 c4 c5 x2 c7 c8 ai hud lesson coach c13 c14 c15 c16 c17"
                    + " c18 c19 task p21 p22 p23 p24 p25 p26"),
            Map.entry("tip", "16 category title text"),
            Map.entry("sequence", "12 move0 time0 move1 time1 move2 time2 end"),
            Map.entry("group", "10 id"),
            Map.entry("rule", "8 tag first count firstAct actCount"),
            Map.entry("cond", "6 kind a b c d"),
            Map.entry("act", "7 kind c1 c2 move value c5 c6 weight"),
            Map.entry("header", "2 layer0 tiles1 tiles2 tiles3 tiles4 tiles5 map0 map1 map2 map3 map4 map5"),
            Map.entry("ground", "13 c0 c1 c2 c3 c4 c5 c6 c7 c8 c9 c10 c11 c12 c13 c14 c15 c16 c17 c18 c19 c20 c21"
                    + " c22 red green blue banner"));

    // Record: u8 L, u8 type, 7 unused bytes, L-4 i16 values, 2 unused bytes.
    static void record(Buf b, int type, int[] v, int from, int to) {
        b.u8(to - from + 4).u8(type).writeBytes(new byte[7]);
        for (int i = from; i < to; i++) b.u16(v[i]);
        b.u16(0);
    }

    static byte[][] tables(List<String> lines) {
        List<Buf> blocks = new ArrayList<>();
        Map<String, String> defaults = new HashMap<>();
        int moveId = -1;
        for (String line : lines) {
            String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
            if (t[0].isEmpty()) continue;
            if (t[0].equals("block")) { blocks.add(new Buf()); continue; }
            // `default table k=v ...` gives later lines of that table these values unless they set their own
            if (t[0].equals("default")) { defaults.put(t[1], line.replaceAll("#.*", "").trim().split("\\s+", 3)[2]); continue; }
            if (defaults.containsKey(t[0])) t = (t[0] + " " + defaults.get(t[0]) + " " + line.replaceAll("#.*", "").trim().split("\\s+", 2)[1]).split("\\s+");
            Buf b = blocks.get(blocks.size() - 1);
            List<String> cols = List.of(COLUMNS.get(t[0]).split(" "));
            int type = Integer.parseInt(cols.get(0));
            int[] v = new int[cols.size() - 1];
            if (type == 2) Arrays.fill(v, -1);
            if (type == 1) v[16] = -1;
            for (int i = 1; i < t.length; i++) {
                String[] kv = t[i].split("=");
                if (kv[0].equals("id") && type == 1) {
                    int id = Integer.parseInt(kv[1]);
                    // ids the file skips get a plain standing move: kind 0, animation 0 looped, stamina regained
                    int[] stand = new int[32];
                    stand[4] = stand[16] = -1;
                    stand[27] = 1;
                    while (++moveId < id) record(b, 1, stand, 0, 32);
                    continue;
                }
                int c = cols.indexOf(kv[0]) - 1;
                if (c < 0) throw new IllegalArgumentException("no column " + kv[0] + " in " + line);
                v[c] = Integer.parseInt(kv[1]);
            }
            if (type == 4) {
                record(b, 4, v, 0, 30);
                record(b, 11, v, 30, 54);
            } else record(b, type, v, 0, v.length);
        }
        if (moveId != 65) throw new IllegalStateException("moves must run to id 65, last is " + moveId);
        byte[][] out = new byte[blocks.size()][];
        for (int i = 0; i < out.length; i++) out[i] = blocks.get(i).toByteArray();
        return out;
    }

    // ---------------------------------------------------------------- sprite sheets

    // Shared palette of the placeholder art: 0 transparent, then flat colours.
    static final int[] UI = { 0, 0xFF101828, 0xFF304060, 0xFFC03030, 0xFFE0C040, 0xFFC0C0C0, 0xFF40A040, 0xFF4060C0 };

    /**
     * A sheet block in the layout Sprite.load reads: modules are flat rectangles of one palette index,
     * frames are lists of parts (module, x, y) and rects (kind, flag, x, y, w, h), animations are lists of
     * (frame, ticks of 41 ms, 0 = hold). Frames and animations are numbered as created; unset ones stay empty
     * (an empty animation gets frame 0 held).
     */
    static final class Sheet {
        final List<int[]> modules = new ArrayList<>();
        final List<List<int[]>> parts = new ArrayList<>(), rects = new ArrayList<>(), anims = new ArrayList<>();
        final Map<String, Integer> cache = new HashMap<>();
        int[][] palettes;
        byte[] font;

        Sheet(int frames, int animations, int[]... palettes) {
            for (int f = 0; f < frames; f++) { parts.add(new ArrayList<>()); rects.add(new ArrayList<>()); }
            for (int a = 0; a < animations; a++) anims.add(new ArrayList<>());
            this.palettes = palettes;
        }

        int module(int w, int h, int colour) {
            modules.add(new int[] { w, h, colour });
            return modules.size() - 1;
        }

        void part(int f, int m, int x, int y) { parts.get(f).add(new int[] { m, x, y }); }

        // Covers (x, y, w, h) with square tiles of 8, 16 or 32 px (the smallest giving at most 80 parts) of one
        // colour; the last row and column overlap.
        void fill(int f, int x, int y, int w, int h, int colour) {
            int t = 8;
            while (t < 32 && ((w + t - 1) / t) * ((h + t - 1) / t) > 80) t *= 2;
            int tw = Math.min(w, t), th = Math.min(h, t);
            int m = cache.computeIfAbsent(tw + "x" + th + ":" + colour, k -> module(tw, th, colour));
            for (int j = 0; j < h; j += th)
                for (int i = 0; i < w; i += tw) part(f, m, x + Math.min(i, w - tw), y + Math.min(j, h - th));
        }

        void rect(int f, int kind, int flag, int x, int y, int w, int h) { rects.get(f).add(new int[] { kind, flag, x, y, w, h }); }

        // Layout marker: kind 1 with flag 1 at a screen position.
        void mark(int f, int... xy) { for (int i = 0; i < xy.length; i += 2) rect(f, 1, 1, xy[i], xy[i + 1], 1, 1); }

        void anim(int a, int... frameTicks) {
            for (int i = 0; i < frameTicks.length; i += 2) anims.get(a).add(new int[] { frameTicks[i], frameTicks[i + 1] });
        }

        byte[] bytes() {
            for (List<int[]> a : anims) if (a.isEmpty()) a.add(new int[] { 0, 0 });
            if (modules.isEmpty()) module(1, 1, 0);
            Buf b = new Buf().u8(1).u8(font == null ? 0 : 1).u16(modules.size()).u16(parts.size()).u16(anims.size())
                    .u8(palettes.length).u16(palettes[0].length);
            for (int[] m : modules) b.u16(m[0]).u16(m[1]);
            for (int f = 0; f < parts.size(); f++) b.u8(parts.get(f).size()).u8(rects.get(f).size());
            for (List<int[]> ps : parts) for (int[] p : ps) b.u8(p[0]).u8((p[0] >> 8) << 6).u16(p[1]).u16(p[2]);
            for (List<int[]> rs : rects) for (int[] r : rs) b.u8(r[0]).u8(r[1]).u16(r[2]).u16(r[3]).u16(r[4]).u16(r[5]);
            for (List<int[]> a : anims) b.u8(a.size());
            for (List<int[]> a : anims) for (int[] af : a) b.u16(af[0]).u8(af[1]).u8(0);
            for (int[] p : palettes) for (int c : p) b.i32(c);
            for (int[] m : modules) for (int i = m[0] * m[1]; i > 0; i--) b.u8(m[2]);
            if (font != null) b.writeBytes(font);
            return b.toByteArray();
        }
    }

    interface Maker { void make(Sheet s); }

    static byte[] sheet(int frames, int anims, int[] palette, Maker maker) {
        Sheet s = new Sheet(frames, anims, palette);
        maker.make(s);
        return s.bytes();
    }

    // n frames, each one box of w x h centred on the origin; n animations showing them
    static byte[] boxes(int n, int w, int h, int colour) {
        return sheet(n, Math.max(n, 4), UI, s -> {
            for (int f = 0; f < n; f++) { s.fill(f, -w / 2, -h / 2, w, h, colour); s.anim(f, f, 8); }
        });
    }

    // m0 block 1 (layer 97): menus, loading screens, select screens, banners, dialogs, icons and the layout
    // markers the code reads (frame: marker list as screen x, y).
    static byte[] ui() {
        return sheet(90, 16, UI, s -> {
            // full-screen backgrounds; loading screens 4-6 mark the tip title, tip text, prompt, bar and tip box
            for (int f : new int[] { 4, 5, 6, 29, 30, 44, 45, 76 }) s.fill(f, 0, 0, 240, 320, 1);
            for (int f = 4; f <= 6; f++) s.mark(f, 20, 60, 20, 90, 120, 266, 0, 290, 120, 40);
            s.fill(7, 0, 120, 240, 80, 2);
            s.fill(25, 0, 0, 240, 11, 2);
            s.fill(26, 0, 0, 240, 11, 4);
            s.fill(27, -2, 0, 4, 11, 5);
            // select screen: 0 title, 2 cost label, 3-7 left portrait, name, rank box, fighter, 8-13 left stats x and
            // label/gauge y, 15 cost, 16-26 the same for the right, 27/28 cursors, 29/30 icons, 31/32 rank texts,
            // 33 team icon, 34/35 index texts, 36 hint
            s.mark(31, 120, 16, 120, 34, 120, 292, 40, 66, 64, 60, 64, 80, 70, 130, 60, 150, 50, 240, 50, 254,
                    50, 268, 50, 244, 50, 258, 50, 272, 120, 306, 120, 306, 200, 66, 176, 60, 176, 80, 170, 130,
                    180, 150, 190, 240, 190, 254, 190, 268, 190, 244, 190, 258, 190, 272, 70, 110, 170, 110, 40, 190,
                    160, 190, 176, 94, 64, 94, 120, 110, 70, 226, 170, 226, 120, 314);
            // comparison: 0-2 left labels, 3-5 left values, 6-8 right labels, 9-11 right values, 12-14 bars, 15 name
            s.mark(32, 10, 150, 10, 166, 10, 182, 100, 150, 100, 166, 100, 182, 230, 150, 230, 166, 230, 182,
                    140, 150, 140, 166, 140, 182, 70, 210, 70, 226, 70, 242, 230, 130);
            s.mark(44, 120, 40, 120, 160);
            s.mark(45, 230, 60, 230, 160, 10, 290);
            s.fill(46, 0, 110, 240, 40, 6);
            s.mark(46, 220, 124);
            s.fill(47, 0, 110, 240, 40, 3);
            s.mark(47, 220, 124);
            // bonus list: title, percent, text box corners, list corners, arrows
            s.mark(76, 120, 8, 230, 40, 20, 230, 220, 300, 10, 60, 230, 220, 120, 52, 120, 226);
            for (int f = 61; f < 70; f++) s.fill(f, -8, -8, 16, 16, 2 + f % 6);
            s.fill(70, 0, 0, 16, 16, 4);
            s.fill(74, 10, 110, 220, 100, 2);
            s.fill(75, 10, 60, 220, 200, 2);
            s.fill(77, 0, 2, 12, 12, 5);
            s.fill(78, 0, 2, 12, 12, 6);
            s.fill(79, 0, 2, 4, 12, 4);
            for (int f = 80; f <= 81; f++) { s.fill(f, 20, 0, 200, 30, 2); s.mark(f, 24, 2, 216, 28); }
            s.fill(82, 0, 280, 240, 40, 2);
            s.mark(82, 120, 292);
            for (int f = 0; f < 90; f++) if (s.parts.get(f).isEmpty() && f != 31 && f != 32) s.fill(f, -4, -4, 8, 8, 4);
            for (int a = 0; a < 16; a++) s.anim(a, 8 + 2 * (a % 8), 6, 9 + 2 * (a % 8), 6);
            s.anims.get(5).add(new int[] { 8, 0 });
            s.anims.set(11, new ArrayList<>(List.of(new int[] { 24, 0 })));
            s.anims.set(12, new ArrayList<>(List.of(new int[] { 28, 0 })));
        });
    }

    // m9 block 0 (layer 89): battle HUD (bars of the left fighter, mirrored at x 240 for the right one)
    static byte[] hud() {
        return sheet(15, 1, UI, s -> {
            s.fill(0, -30, 0, 60, 24, 2);
            s.fill(1, -10, 2, 20, 20, 1);
            for (int f = 2; f < 7; f++) s.fill(f, -12, 24, 24, 10, f == 2 ? 2 : 4);
            s.fill(9, 10, 28, 80, 12, 1);
            s.fill(7, 12, 30, 76, 8, 3);
            s.fill(10, 12, 30, 76, 8, 5);
            s.fill(13, 10, 42, 80, 8, 1);
            s.fill(11, 12, 43, 76, 6, 4);
            s.fill(12, 12, 43, 76, 6, 3);
            s.fill(14, 12, 43, 76, 6, 5);
            s.fill(8, 0, 0, 8, 8, 2);
        });
    }

    // m9 block 1 (layer 93): round and result announcements, each played once
    static void announcer(Sheet s) {
        for (int f = 0; f < 4; f++) s.fill(f, -80, -20, 160, 40, 4 + f % 3);
        for (int a = 0; a < 8; a++) s.anim(a, a % 4, 12, (a + 1) % 4, 12);
    }

    // m9 block 2 (layer 99): round intro sliding in from the left
    static void slide(Sheet s) {
        for (int f = 0; f < 4; f++) s.fill(f, 20, -20, 200, 40, 2 + f);
        for (int a = 0; a < 8; a++) s.anim(a, a % 4, 12, a % 4, 12);
    }

    // m9 block 4 (layer 105): end-of-round countdown
    static void countdown(Sheet s) {
        for (int f = 0; f < 4; f++) s.fill(f, -12, -12, 24, 24, 3 + f);
        s.anim(0, 0, 6, 1, 6);
        s.anim(1, 2, 8, 3, 8);
        s.anim(2, 1, 6, 0, 6);
    }

    // m9 block 3 (layer 102): get-up meter (frames 10-15 at marker 0 of frame 25), lesson guides (animations 5-13,
    // whose frames carry the text markers 0-2), energy anim 0 (seeked by percent)
    static byte[] meter() {
        return sheet(30, 14, UI, s -> {
            for (int f = 0; f < 10; f++) s.fill(f, -50, -4, 10 * (f + 1), 8, 4);
            s.fill(10, -2, -166, 16, 4, 5);
            s.fill(11, 0, -164, 12, 164, 1);
            s.fill(12, 0, -2, 12, 2, 5);
            s.fill(13, 0, -164, 12, 164, 3);
            s.fill(14, -2, -2, 16, 4, 4);
            s.fill(15, 0, -4, 12, 4, 5);
            for (int f = 16; f < 20; f++) { s.fill(f, 100, 60, 40, 8, 2 + f % 4); s.mark(f, 120, 80, 120, 100, 120, 120); }
            for (int f = 20; f < 24; f++) s.fill(f, -16, -16, 32, 32, 3 + f % 3);
            s.mark(25, 20, 260, 120, 200, 120, 100, 120, 140);
            s.mark(26, 120, 100, 120, 160);
            int[] ticks = new int[20];
            for (int f = 0; f < 10; f++) { ticks[2 * f] = f; ticks[2 * f + 1] = 2; }
            s.anim(0, ticks);
            s.anim(1, 16, 8);
            s.anim(2, 20, 6, 21, 6);
            s.anim(3, 22, 6, 23, 6);
            s.anim(4, 16, 8);
            for (int a = 5; a < 14; a++) s.anim(a, 16 + a % 2, 10, 18 + a % 2, 10);
        });
    }

    // m9 block 5 (layer 109): stats panel, frame 1 holds its 19 text markers (relative to the panel)
    static byte[] panel() {
        return sheet(2, 1, UI, s -> {
            s.fill(0, 0, 0, 200, 190, 2);
            for (int i = 0; i < 19; i++) s.mark(1, 10 + i % 2 * 100, 10 + i / 2 * 18);
        });
    }

    // m15 block 7 (layer 127): coach dialog (frame 3 with markers: text box corners, portrait, icon)
    static byte[] dialog() {
        return sheet(4, 1, UI, s -> {
            s.fill(1, 0, 0, 16, 16, 4);
            s.fill(3, 0, 190, 240, 130, 2);
            s.mark(3, 64, 200, 230, 310, 34, 250, 220, 300);
        });
    }

    // m4 block i (layers 58+): arena tiles 0-3, 32 x 32, each four 16 x 16 parts
    static byte[] tileset(int arena) {
        int[] pal = { 0, 0xFF202020, 0xFF000000 | (arena * 40 + 60) << 16 | 0x4040, 0xFF000000 | (arena * 30 + 40) << 8 | 0x80,
                0xFF606060 };
        return sheet(4, 1, pal, s -> { for (int f = 0; f < 4; f++) s.fill(f, 0, 0, 32, 32, 1 + f); });
    }

    // m1 blocks 1 and 2: fonts. Glyph frame g is drawn for code c when charMap[c] = g: frame 0 is the space (a
    // blank module of the space width), frames 1-94 are ASCII 33-126, each a flat box. Palettes 0-2: text colours.
    static byte[] font(int w, int h, int lineHeight) {
        Sheet s = new Sheet(95, 1, new int[] { 0, 0xFFFFFFFF }, new int[] { 0, 0xFFFFE040 }, new int[] { 0, 0xFFFF4040 });
        int space = s.module(w - 2, h, 0), glyph = s.module(w, h, 1);
        s.part(0, space, 0, 0);
        for (int f = 1; f < 95; f++) s.part(f, glyph, 0, 0);
        // line height, line gap, spacing, ascent, space width, then the character map
        Buf f = new Buf().u8(lineHeight).u8(2).u8(1).u8(0).u8(w - 2).u16(288);
        f.writeBytes(charMap());
        s.font = f.toByteArray();
        return s.bytes();
    }

    // 288 entries: ASCII 33-126 to glyphs 1-94, everything else (space, control, Cyrillic 192-287) to glyph 0
    static byte[] charMap() {
        byte[] map = new byte[288];
        for (int c = 33; c < 127; c++) map[c] = (byte) (c - 32);
        return map;
    }

    // ---------------------------------------------------------------- m3: the boxer sheet

    // Module blocks: {first id, block length, variants, then width, height of the block's drawn modules}; the
    // other modules of a block are 2 x 2. Variant v of a block uses ids first + v * length with the same sizes.
    static final int[][] BLOCKS = {
            { 8, 20, 2, 24, 32, 36, 8, 8, 22, 8, 30, 60, 14 },   // body: torso, arm out, arm guard, arm up, lying
            { 48, 14, 2, 10, 40, 10, 28 },                       // legs: straight, bent
            { 76, 8, 4, 18, 18 },                                 // head
            { 108, 6, 4, 18, 5 },                                 // hair
            { 132, 5, 3, 10, 3 },                                 // eyes
            { 147, 9, 1, 12, 5 },                                 // shoes
            { 156, 18, 1, 26, 14 },                               // shorts
            { 174, 9, 1, 10, 10 } };                              // gloves
    static final int TORSO = 8, ARM = 9, GUARD = 10, UP = 11, LYING = 12, LEG = 48, BENT = 49, HEAD = 76,
            HAIR = 108, EYES = 132, SHOE = 147, SHORTS = 156, GLOVE = 174;
    // fighter palettes 0-7 (boxer columns *Pal): skin, dark skin, red, blue, black, white, yellow, green
    static final int[] SKIN = { 0xFFE0B080, 0xFF8A5A3A, 0xFFC02020, 0xFF2040C0, 0xFF202020, 0xFFF0F0F0, 0xFFE0C020, 0xFF20A040 };

    /**
     * m3 block 0: both fighters. Frames face right with the origin 95 px above the feet (y 175 on screen);
     * kind-1 rect = body box, kind-2 rect = hit box. Animations 0-99: see the list in the code; moves pick
     * theirs in m6.
     */
    static byte[] fighter() {
        int[][] pals = new int[8][];
        for (int p = 0; p < 8; p++) pals[p] = new int[] { 0, SKIN[p] };
        Sheet s = new Sheet(22, 100, pals);
        int[][] size = new int[183][];
        for (int[] b : BLOCKS)
            for (int v = 0; v < b[2]; v++)
                for (int i = 0; i < b[1]; i++)
                    size[b[0] + v * b[1] + i] = 3 + 2 * i + 1 < b.length ? new int[] { b[3 + 2 * i], b[4 + 2 * i] } : null;
        for (int m = 0; m < 183; m++) s.module(size[m] == null ? 2 : size[m][0], size[m] == null ? 2 : size[m][1], 1);
        // frames: 0 stance, 1 stance low, 2 step, 3 guard, 4 wind-up, 5 jab, 6 straight, 7 body blow, 8 hook,
        // 9 uppercut, 10 reel, 11 falling, 12 down, 13 kneel, 14 win, 15 lose, 16 clinch reach, 17 tired, 18 sway
        // back, 19 slip in, 20 power punch, 21 clinch hold (as 16 without its hit box)
        int[][] arm = { {}, {}, {}, {}, {}, { 12, 26 }, { 12, 14 }, { 12, 44 }, { 10, 20 }, {}, {}, {}, {}, {}, {},
                {}, { 10, 34 }, {}, {}, {}, { 12, 22 }, { 10, 34 } };
        int[][] hit = { null, null, null, null, null, { 30, 20, 66, 16 }, { 30, 8, 70, 16 }, { 30, 38, 60, 16 },
                { 26, 12, 60, 20 }, { 18, 0, 62, 26 }, null, null, null, null, null, null, { 10, 24, 60, 40 }, null,
                null, null, { 30, 14, 70, 20 }, null };
        for (int f = 0; f < 22; f++) {
            int dx = f == 18 ? -8 : f == 19 || f == 20 ? 6 : f == 10 ? -6 : 0, dy = f == 1 || f == 17 ? 3 : f == 13 ? 30 : 0;
            if (f == 11 || f == 12) {
                int y = f == 11 ? 60 : 78;
                s.part(f, LYING, -30, y);
                s.part(f, HEAD, f == 11 ? -48 : -50, y - 4);
                s.part(f, SHORTS, -4, y);
                s.rect(f, 1, 0, -40, y - 6, 80, 95 - y + 6);
                continue;
            }
            s.part(f, f == 13 ? BENT : LEG, -12, 55 + (f == 13 ? 12 : 0));
            s.part(f, f == 2 ? BENT : LEG, 2, 55 + (f == 2 ? 12 : 0));
            s.part(f, SHOE, -13, 92);
            s.part(f, SHOE, 1, 92);
            s.part(f, TORSO, -12 + dx, 23 + dy);
            s.part(f, SHORTS, -13 + dx, 50 + dy);
            s.part(f, HEAD, -9 + dx, 5 + dy);
            s.part(f, HAIR, -9 + dx, 3 + dy);
            s.part(f, EYES, -3 + dx, 11 + dy);
            if (arm[f].length > 0) {
                s.part(f, ARM, arm[f][0] + dx, arm[f][1] + dy);
                s.part(f, GLOVE, arm[f][0] + 36 + dx, arm[f][1] - 1 + dy);
            } else if (f == 9 || f == 14) {
                s.part(f, UP, 10 + dx, dy);
                s.part(f, GLOVE, 9 + dx, dy - 8);
            } else {
                s.part(f, GUARD, 10 + dx, 24 + dy);
                s.part(f, GLOVE, 12 + dx, 18 + dy);
            }
            s.part(f, GLOVE, 4 + dx, 22 + dy);
            s.rect(f, 1, 0, -14 + dx, dy, 28, 95 - dy);
            if (hit[f] != null) s.rect(f, 2, 0, hit[f][0] + dx, hit[f][1] + dy, hit[f][2], hit[f][3]);
        }
        // animations (frame, ticks): 0 idle, 1/2 walk, 3 jab, 4 straight, 5 body, 6/17 menu poses, 7 hook,
        // 8 uppercut, 9 power, 10 block, 11 block hit, 12/13 reel, 14 guard break, 15/16 sway/slip, 18-22 clinch,
        // 23/26 stances, 24 tired, 27/28 knocked down, 29 getting up, 45 ready, 46-48/51/79-83 result poses,
        // 49/50 down long, 86-92 end of a count; the rest stand
        for (int a = 0; a < 100; a++) s.anim(a, 0, 6, 1, 6);
        int[][] list = {
                { 1, 2, 3, 0, 3 }, { 2, 2, 3, 0, 3 }, { 3, 4, 2, 4, 1, 5, 3, 4, 2, 0, 2 }, { 4, 4, 2, 4, 2, 6, 3, 4, 2, 0, 2 },
                { 5, 4, 2, 4, 2, 7, 3, 4, 2, 0, 2 }, { 6, 0, 6, 4, 3, 5, 4, 0, 6 }, { 7, 4, 3, 4, 2, 8, 3, 4, 2, 0, 2 },
                { 8, 4, 3, 4, 2, 9, 3, 4, 3, 0, 2 }, { 9, 4, 4, 4, 3, 20, 4, 4, 3, 0, 3 }, { 10, 3, 4, 3, 4, 3, 4 },
                { 11, 3, 2, 3, 3 }, { 12, 10, 3, 10, 3, 0, 2 }, { 13, 10, 3, 10, 3, 0, 2 }, { 14, 10, 4, 10, 4, 0, 3 },
                { 15, 18, 3, 18, 3, 0, 2 }, { 16, 19, 3, 19, 3, 0, 2 }, { 17, 0, 6, 4, 3, 9, 4, 0, 6 },
                { 18, 4, 2, 16, 3, 16, 3, 0, 2 }, { 19, 21, 6, 21, 6 }, { 20, 21, 6, 21, 6 }, { 21, 0, 4, 0, 4 },
                { 22, 10, 4, 10, 4, 0, 2 }, { 23, 0, 8, 1, 8 }, { 24, 17, 8, 17, 8 }, { 26, 0, 5, 1, 5 },
                { 27, 10, 3, 11, 3, 12, 0 }, { 28, 10, 3, 11, 3, 12, 0 }, { 29, 12, 6, 12, 6, 13, 6, 13, 6, 0, 4 },
                { 45, 0, 4, 1, 4, 0, 4, 1, 4 }, { 46, 14, 6, 0, 4, 14, 6 }, { 47, 14, 8, 0, 6 }, { 48, 15, 8, 15, 8 },
                { 51, 15, 6, 13, 6 }, { 86, 12, 4, 12, 0 }, { 87, 13, 6, 12, 0 }, { 88, 13, 6, 0, 6 }, { 91, 12, 0 },
                { 92, 13, 6, 0, 6 } };
        for (int[] l : list) { s.anims.get(l[0]).clear(); s.anim(l[0], Arrays.copyOfRange(l, 1, l.length)); }
        for (int a : new int[] { 79, 80, 81, 82, 83 }) { s.anims.get(a).clear(); s.anim(a, 14, 6, 0, 4, 14, 8); }
        for (int a : new int[] { 49, 50 }) {
            s.anims.get(a).clear();
            for (int i = 0; i < (a == 49 ? 26 : 13); i++) s.anim(a, 12, 2);
        }
        return s.bytes();
    }
}
