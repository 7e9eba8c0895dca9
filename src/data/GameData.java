/*
 * Writes the game's resources (the formats are those FullscreenGame reads) into the directory named by its
 * argument: the script /s, sprite types /c, palettes /p, sprite frames and frame pieces /i, portraits /h, the
 * tile set /t0, the maps /m, the PNG images and the MIDI tunes. The build runs it before packaging:
 * java src/data/GameData.java target/classes
 * Art is blank: flat single-colour images and tiles, sprites as plain blocks.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class GameData {

    static File out;

    public static void main(String[] args) throws Exception {
        out = new File(args[0]);
        out.mkdirs();
        palettes();
        images();
        tiles();
        maps();
        sprites();
        portraits();
        script();
        music();
    }

    // ---------------------------------------------------------------- palettes: 12-bit colours 0x0RGB

    // block 0: row 0 frame pieces, row 1 tiles, rows 2-4 sprites (player, elder, wanderer)
    static final int[][] MAIN_ROWS = {
            {0, 0xDB6, 0xFFF, 0x124},
            {0, 0x5A3, 0xCA6, 0x777, 0x531, 0x262, 0x99F},
            {0, 0x36C, 0x25A, 0xFFF},
            {0, 0xEEE, 0xAAA, 0x000},
            {0, 0xE82, 0xB61, 0x000},
    };
    // block 1: portrait p uses row p, colour 1
    static final int[] PORTRAIT_COLOURS = {0, 0xEEE, 0xE82, 0x36C, 0xC33, 0x3A3, 0xFC0};

    static void palettes() throws IOException {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        for (int k = 0; k < 256; k++) {
            int row = k >> 4, col = k & 15;
            u16(p, row < MAIN_ROWS.length && col < MAIN_ROWS[row].length ? MAIN_ROWS[row][col] : 0);
        }
        for (int k = 0; k < 256; k++) {
            int row = k >> 4, col = k & 15;
            u16(p, row < PORTRAIT_COLOURS.length && col == 1 ? PORTRAIT_COLOURS[row] : 0);
        }
        write("p", p);
    }

    // ---------------------------------------------------------------- PNG images

    static void images() throws IOException {
        png("i.png", 8, 8, 0xFFFFFF);
        png("tt.png", 240, 12, 0x3060A0);
        png("Mlogo.png", 120, 60, 0xC03030);
        png("splogo.png", 120, 60, 0x30A030);
        png("Mobgame.png", 120, 60, 0x3050C0);
        png("bg_up.png", 240, 400, 0x102050);
        png("bg_down.png", 240, 40, 0xE0E8F0);
        png("tree.png", 240, 40, 0x205030);
        png("wz.png", 240, 48, 0xC0C8D8);
        png("wz_bbdy.png", 26, 80, 0xF0D040);
        png("wz_wjp.png", 64, 24, 0xF08040);
        png("snow.png", 4, 4, 0xFFFFFF);
        png("snow1.png", 2, 2, 0xFFFFFF);
        for (int k = 0; k < 4; k++) {
            png("v300_wz" + k + ".png", 24, 24, 0xF0F0F0);
        }
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, "png", new File(out, name));
    }

    // ---------------------------------------------------------------- 4 bpp pixel data

    // two pixels a byte, the even (left) pixel in the low nibble
    static void pixels(ByteArrayOutputStream s, int[] px) {
        for (int k = 0; k < px.length; k += 2) {
            s.write(px[k] | px[k + 1] << 4);
        }
    }

    static int[] block(int w, int h, int colour) {
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, colour);
        return px;
    }

    // ---------------------------------------------------------------- tile set /t0 and maps /m

    // tile: colour in palette row 1 (0 = empty), walkable
    static final String TILE_CHARS = " .:#To=";
    static final boolean[] WALKABLE = {false, true, true, false, false, true, true};

    static void tiles() throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(TILE_CHARS.length());
        for (int k = 0; k < TILE_CHARS.length(); k++) {
            t.write(1);
            pixels(t, block(16, 16, k));
        }
        for (boolean walkable : WALKABLE) {
            t.write(walkable ? 1 : 0);
        }
        write("t0", t);
    }

    // # wall, T tree trunk (its top, drawn over the sprites, is on the overlay), : path, = the exit
    static final String[] MAP = {
            "##########==############",
            "#.........::...........#",
            "#.........::...........#",
            "#..T......::......T....#",
            "#.........::...........#",
            "#.........::...........#",
            "#.........::...........#",
            "#.........::...........#",
            "#.........::...######..#",
            "#.........::...######..#",
            "#.........::...........#",
            "#..T......::...........#",
            "#......................#",
            "#......................#",
            "#.....######...........#",
            "#......................#",
            "#.................T....#",
            "#......................#",
            "#......................#",
            "#......................#",
            "#....T.................#",
            "#......................#",
            "#......................#",
            "########################",
    };

    static void maps() throws IOException {
        int w = MAP[0].length(), h = MAP.length;
        byte[] ground = new byte[w * h];
        byte[] overlay = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                char c = MAP[y].charAt(x);
                ground[y * w + x] = (byte) TILE_CHARS.indexOf(c);
                if (c == 'T') {
                    overlay[(y - 1) * w + x] = (byte) TILE_CHARS.indexOf('o');
                }
            }
        }
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(2);
        int first = 1 + 2 * 2;
        u16(m, first);
        u16(m, first + 2 + w * h);
        for (byte[] layer : new byte[][]{ground, overlay}) {
            m.write(w);
            m.write(h);
            m.write(layer, 0, layer.length);
        }
        write("m", m);
    }

    // ---------------------------------------------------------------- sprites /c, frames and frame pieces /i

    // frames 1-6: stand down, up, right; walk down, up, right (left is the mirrored right)
    static final int[] SLOTS = {1, 2, -3, 3, 4, 4, 5, 5, -6, -6, 6, 6};

    static int[] frame(int face, boolean walk) {
        int[] px = block(16, 24, 1);
        for (int y = 5; y < 7; y++) {
            if (face == 0) {
                px[y * 16 + 4] = px[y * 16 + 5] = px[y * 16 + 10] = px[y * 16 + 11] = 3;
            } else if (face == 2) {
                px[y * 16 + 11] = px[y * 16 + 12] = 3;
            }
        }
        for (int y = 20; y < 24; y++) {
            for (int x = 0; x < 16; x++) {
                px[y * 16 + x] = walk && x >= 6 && x < 10 ? 0 : 2;
            }
        }
        return px;
    }

    static void sprites() throws IOException {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        c.write(1);
        c.write(16);
        c.write(0);
        c.write(16);
        for (int slot : SLOTS) {
            u16(c, slot);
        }
        write("c", c);

        ByteArrayOutputStream i = new ByteArrayOutputStream();
        i.write(6 + 5);
        for (int walk = 0; walk < 2; walk++) {
            for (int face = 0; face < 3; face++) {
                i.write(16);
                i.write(24);
                i.write(2);
                pixels(i, frame(face, walk == 1));
            }
        }
        piece(i, 4, 4, block(4, 4, 1));
        piece(i, 4, 8, block(4, 8, 1));
        piece(i, 8, 4, block(8, 4, 1));
        int[] arrow = new int[36];
        for (int y = 0; y < 6; y++) {
            for (int x = y / 2; x < 6 - y / 2; x++) {
                arrow[y * 6 + x] = 2;
            }
        }
        piece(i, 6, 6, arrow);
        piece(i, 32, 32, block(32, 32, 3));
        write("i", i);
    }

    static void piece(ByteArrayOutputStream s, int w, int h, int[] px) {
        s.write(w);
        s.write(h);
        s.write(0);
        pixels(s, px);
    }

    // ---------------------------------------------------------------- portraits /h

    // 1 elder, 2 wanderer, 3 player, 4-5 the characters, 6 the key
    static void portraits() throws IOException {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.write(PORTRAIT_COLOURS.length - 1);
        for (int p = 1; p < PORTRAIT_COLOURS.length; p++) {
            h.write(24);
            h.write(24);
            h.write(p);
            pixels(h, block(24, 24, 1));
        }
        write("h", h);
    }

    // ---------------------------------------------------------------- script chars: texts and variables

    static final List<Integer> chars = new ArrayList<>();

    static int word(int... values) {
        int address = chars.size();
        for (int v : values) {
            chars.add(v & 0xFFFF);
        }
        return address;
    }

    static int text(String s) {
        int address = word(s.length());
        for (char ch : s.toCharArray()) {
            chars.add((int) ch);
        }
        return address;
    }

    // a table of text addresses
    static int texts(String... s) {
        int[] table = new int[s.length];
        for (int k = 0; k < s.length; k++) {
            table[k] = text(s[k]);
        }
        return word(table);
    }

    // a text menu page: count, 0, the rows' texts
    static int menu(String... rows) {
        int[] page = new int[rows.length + 2];
        page[0] = rows.length;
        for (int k = 0; k < rows.length; k++) {
            page[k + 2] = text(rows[k]);
        }
        return word(page);
    }

    // a sprite list entry: type 1, palette row, flags, direction, tile x, tile row of its feet, talk script
    static int sprite(int row, int flags, int dir, int x, int y) {
        return word(1, 1 | row << 8, flags | dir << 8, x | (y + 1) << 8, 0, 0, 0);
    }

    // ---------------------------------------------------------------- script bytes: a small assembler

    static final ByteArrayOutputStream code = new ByteArrayOutputStream();
    static final Map<String, Integer> labels = new HashMap<>();
    static final List<Object[]> jumps = new ArrayList<>();

    static void op(int... bytes) {
        for (int b : bytes) {
            code.write(b);
        }
    }

    static void label(String name) {
        labels.put(name, code.size());
    }

    static void push(int v) {
        if (v == 0 || v == 1) {
            op(14 + v);
        } else if (v == -1) {
            op(16);
        } else if (v >= -128 && v < 128) {
            op(17, v);
        } else {
            op(18, v, v >> 8);
        }
    }

    static void sub(int k) {
        op(26, k);
    }

    // push the arguments, then run the sub-op
    static void sub(int k, int... args) {
        for (int a : args) {
            push(a);
        }
        sub(k);
    }

    // jump (31), jump if not zero (32), jump if zero (33): relative to the jump's first byte
    static void jump(int op, String target) {
        jumps.add(new Object[]{code.size() + 1, target, code.size()});
        op(op, 0, 0);
    }

    // switch on the popped value; any other value goes on after the table
    static void cases(String... targets) {
        int at = code.size();
        op(38, targets.length);
        for (String t : targets) {
            jumps.add(new Object[]{code.size(), t, at});
            op(0, 0);
        }
    }

    // count the register down to 0, a frame each
    static void frames(int n, String name) {
        push(n);
        op(22);
        label(name);
        op(25, 21, 15, 2, 23, 22);
        jump(32, name);
    }

    static byte[] link() {
        byte[] b = code.toByteArray();
        for (Object[] j : jumps) {
            int at = (Integer) j[0];
            int offset = labels.get((String) j[1]) - (Integer) j[2];
            b[at] = (byte) offset;
            b[at + 1] = (byte) (offset >> 8);
        }
        return b;
    }

    // ---------------------------------------------------------------- the game's script

    static final int ACTION_BACK = 6;
    static final int MAP_MUSIC = 3, TITLE_MUSIC = 1;

    static void script() throws IOException {
        word(0, 0, 0);
        // speakers: name, portrait, colour of the name: none, the elder, the wanderer, "me", the items' portraits
        String[] names = {"", "\u8001\u4eba", "\u65c5\u4eba", "\u6211", "", "", ""};
        int[] portraitOf = {0, 1, 2, 3, 4, 5, 6};
        int[] colours = {0, 0xFD4, 0xF94, 0x8CF, 0, 0, 0};
        chars.set(2, names.length);
        int speakers = word(new int[names.length * 3]);
        for (int k = 0; k < names.length; k++) {
            chars.set(speakers + 3 * k, names[k].isEmpty() ? 0 : text(names[k]));
            chars.set(speakers + 3 * k + 1, portraitOf[k]);
            chars.set(speakers + 3 * k + 2, colours[k]);
        }

        // flags: the collected characters, the key (the puzzle solved), the elder's gift
        int charFlags = word(0, 0, 0);
        int keyFlags = charFlags + 1;
        int eventFlags = charFlags + 2;
        int slots = word(0, 0, 0, 0);
        int saveBlock = word(2, charFlags, 3, slots, 4);

        // New game, Continue, Sound, Help, Exit; on, off; Items, Puzzles, Save, Title
        int titleMenu = menu("\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u58f0\u97f3", "\u5e2e\u52a9", "\u9000\u51fa");
        int soundMenu = menu("\u5f00", "\u5173");
        int gameMenu = menu("\u7269\u54c1", "\u5b57\u8c1c", "\u5b58\u6863", "\u56de\u5230\u6807\u9898");

        // items: "name\ndescription", one speaker a row for its portrait: "big", "person"; the key to the gate;
        // the categories Characters and Treasures; the puzzle "what is a grown person called?" (big + person)
        int charTexts = texts("\u5927\n\u4e0e\u300c\u5c0f\u300d\u76f8\u5bf9\u3002", "\u4eba\n\u80fd\u8bf4\u8bdd\u3001\u4f1a\u601d\u8003\u3002");
        int charPage = word(2, charTexts, charFlags, word(4, 5));
        int keyPage = word(1, texts("\u94a5\u5319\n\u80fd\u6253\u5f00\u6751\u53e3\u7684\u94a5\u5319\u3002"), keyFlags, word(6));
        int itemPick = word(2, texts("\u5b57", "\u5b9d\u7269"), 0, word(charPage, keyPage));
        int recordPage = word(1, texts("\u5b57"), 0, word(charPage));
        int puzzle = word(2, slots, chars.get(charTexts), chars.get(charTexts + 1));
        int puzzleList = word(1, texts("\u5b57\u8c1c\u4e00\n\u957f\u5927\u6210\u4eba\u7684\u4eba\uff0c\u53eb\u4ec0\u4e48\uff1f"), 0, word(puzzle), recordPage);
        // the word list: "everyone" (person + person), and "big", one character: two filled slots never match it
        int everyone = word(2, chars.get(charTexts + 1), chars.get(charTexts + 1));
        int wordList = word(2, 0, everyone, word(1, chars.get(charTexts)));

        // help: keys, story, puzzles, saving; then the notices: no save, saved, the gate is sealed, got big and person
        int help = text("\3\u3010\u6e38\u620f\u8bf4\u660e\u3011\n\2"
                + "\u65b9\u5411\u952e\uff1a\u884c\u8d70\n\u5de6\u8f6f\u952e\uff1a\u4ea4\u8c08\u3001\u786e\u5b9a\n\u53f3\u8f6f\u952e\uff1a\u83dc\u5355\u3001\u8fd4\u56de\n5\u952e\uff1a\u7ffb\u9875\u3001\u68c0\u67e5\u7b54\u6848\n\n"
                + "\4\u3010\u6545\u4e8b\u3011\n\2"
                + "\u4f60\u6765\u5230\u4e00\u4e2a\u88ab\u5c01\u4f4f\u7684\u5c0f\u6751\u3002\n\u6751\u53e3\u53ea\u6709\u89e3\u5f00\u5b57\u8c1c\u624d\u80fd\u6253\u5f00\u3002\n\u548c\u6751\u91cc\u7684\u4eba\u4ea4\u8c08\uff0c\n\u6536\u96c6\u4ed6\u4eec\u7ed9\u4f60\u7684\u5b57\u3002\n\n"
                + "\4\u3010\u5b57\u8c1c\u3011\n\2"
                + "\u5728\u83dc\u5355\u4e2d\u9009\u62e9\u300c\u5b57\u8c1c\u300d\uff0c\n\u628a\u6536\u96c6\u5230\u7684\u5b57\u653e\u8fdb\u7a7a\u683c\uff0c\n\u7136\u540e\u63095\u952e\u68c0\u67e5\u7b54\u6848\u3002\n\u987a\u5e8f\u4e0d\u5bf9\u4e5f\u6ca1\u5173\u7cfb\u3002\n"
                + "\u62fc\u51fa\u522b\u7684\u8bcd\u8bed\u65f6\uff0c\n\u6751\u91cc\u7684\u8001\u4eba\u4f1a\u544a\u8bc9\u4f60\n\u5b83\u7684\u610f\u601d\u3002\n\n"
                + "\4\u3010\u5b58\u6863\u3011\n\2"
                + "\u5728\u83dc\u5355\u4e2d\u9009\u62e9\u300c\u5b58\u6863\u300d\uff0c\n\u4e0b\u6b21\u4ece\u6807\u9898\u9009\u300c\u7ee7\u7eed\u6e38\u620f\u300d\u3002\n\n\5\u795d\u4f60\u73a9\u5f97\u6109\u5feb\uff01");
        int noSave = text("\u6ca1\u6709\u5b58\u6863\u3002");
        int saved = text("\u5df2\u4fdd\u5b58\u3002");
        int closed = text("\u6751\u53e3\u88ab\u5c01\u4f4f\u4e86\u3002");
        int gift = text("\u5f97\u5230\u4e86\u300c\u5927\u300d\u548c\u300c\u4eba\u300d\uff01");
        // the elder: the gate is sealed; "me": how do I get out?; the elder: make a word of these two. Later: go and
        // solve the puzzle. The wanderer: just looking around. Answers: right, a known word, not a word
        int elderFirst = text("\6\1\n\2\u5e74\u8f7b\u4eba\uff0c\u4f60\u7ec8\u4e8e\u6765\u4e86\u3002\n\2\u6751\u53e3\u88ab\u5c01\u4f4f\u4e86\u3002\1"
                + "\6\3\n\2\u600e\u6837\u624d\u80fd\u51fa\u53bb\u5462\uff1f\1"
                + "\6\1\n\2\u8fd9\u4e24\u4e2a\u5b57\u9001\u7ed9\u4f60\uff0c\n\2\u62fc\u6210\u4e00\u4e2a\u8bcd\u5c31\u80fd\u51fa\u53bb\u3002");
        int elderLater = text("\6\1\n\2\u5feb\u53bb\u89e3\u5f00\u5b57\u8c1c\u5427\u3002");
        int wandererLine = text("\6\2\n\2\u6211\u5230\u5904\u8d70\u8d70\uff0c\u770b\u770b\u98ce\u666f\u3002\n\2\u4e0d\u6253\u6270\u4f60\u4e86\u3002");
        int right = text("\6\1\n\2\u300c\u5927\u4eba\u300d\uff0c\u7b54\u5bf9\u4e86\uff01\n\2\u5f97\u5230\u4e86\u6751\u53e3\u7684\u94a5\u5319\u3002");
        int known = text("\6\1\n\2\u300c\u4eba\u4eba\u300d\u662f\u4e00\u4e2a\u8bcd\uff0c\n\2\u53ef\u60dc\u4e0d\u662f\u7b54\u6848\u3002");
        int wrong = text("\6\3\n\2\u8fd9\u597d\u50cf\u4e0d\u662f\u4e00\u4e2a\u8bcd\u3002");
        int exitRect = word(10, 11 | 1 << 8);
        int upperHalf = word(0, 23 | 12 << 8);
        // rows 0 to r, r written by the script
        int band = word(0, 23);

        int sprites = word(3);
        int player = sprite(2, 0, 2, 11, 12);
        int elder = sprite(3, 1, 2, 5, 6);
        int wanderer = sprite(4, 2, 2, 18, 18);
        // move commands: sprite, frames, command (1 turn, 3 walk 4 px), direction
        int playerTurnDown = word(player, 1, 1, 2, 0);
        int playerWalk = word(player, 8, 3, 0, 0);
        int wandererTurnUp = word(wanderer, 1, 1, 1, 0);
        int wandererTurnDown = word(wanderer, 1, 1, 2, 0);
        int wandererWalk = word(wanderer, 4, 3, 0, 0);

        // start: three logos, the intro, any key opens the title menu
        frames(60, "logos");
        sub(27, -1);
        sub(7, TITLE_MUSIC);
        label("intro");
        op(25);
        sub(20);
        jump(33, "intro");

        label("title");
        sub(1, titleMenu);
        cases("new", "continue", "sound", "help", "exit");
        jump(31, "title");

        label("sound");
        sub(2, soundMenu);
        cases("soundOn", "soundOff");
        jump(31, "title");
        label("soundOn");
        sub(28, 1);
        sub(7, TITLE_MUSIC);
        jump(31, "title");
        label("soundOff");
        sub(28, 0);
        sub(7, -1);
        jump(31, "title");

        label("help");
        sub(10, help);
        jump(31, "title");

        label("exit");
        sub(21);

        label("new");
        sub(40, saveBlock);
        sub(38, 0);
        jump(31, "map");

        label("continue");
        sub(5, saveBlock);
        jump(32, "map");
        sub(36, noSave);
        frames(12, "noSave");
        jump(31, "title");

        // the map: its overlay, the sprites, the title strip, counter and soft keys
        label("map");
        sub(26);
        sub(16, 0);
        sub(14, 0);
        sub(18, 1);
        sub(19);
        sub(13, sprites);
        sub(27, 1);
        sub(7, MAP_MUSIC);
        label("loop");
        sub(20);
        push(ACTION_BACK);
        op(2);
        jump(33, "menu");
        sub(24, 1, exitRect);
        jump(32, "exitArea");
        op(25);
        jump(31, "loop");

        label("exitArea");
        sub(32, keyFlags, 0);
        jump(32, "ending");
        sub(36, closed);
        sub(17, playerWalk);
        sub(17, playerTurnDown);
        frames(10, "walkBack");
        jump(31, "loop");
        label("ending");
        sub(41, 13);
        jump(31, "toTitle");

        label("menu");
        sub(1, gameMenu);
        cases("items", "puzzles", "save", "toTitle");
        jump(31, "loop");

        label("items");
        sub(29, 3, itemPick);
        jump(31, "loop");

        // -1 back, 0 wrong, 1 the first puzzle solved
        label("puzzles");
        sub(29, 5, puzzleList);
        push(1);
        op(1);
        cases("loop", "wrong", "solved");
        jump(31, "loop");
        label("solved");
        sub(30, keyFlags, 0);
        sub(37, 1);
        sub(6, right);
        jump(31, "loop");
        label("wrong");
        sub(35, slots, wordList);
        push(1);
        op(1);
        cases("notAWord", "known");
        jump(31, "loop");
        label("notAWord");
        sub(6, wrong);
        jump(31, "loop");
        label("known");
        sub(6, known);
        jump(31, "loop");

        label("save");
        sub(4, saveBlock);
        sub(36, saved);
        jump(31, "loop");

        label("toTitle");
        sub(19);
        sub(27, -1);
        sub(7, TITLE_MUSIC);
        jump(31, "title");

        // talk scripts, called with the return address on the stack
        label("elder");
        sub(32, eventFlags, 0);
        jump(32, "elderLater");
        sub(6, elderFirst);
        sub(30, charFlags, 0);
        sub(30, charFlags, 1);
        sub(30, eventFlags, 0);
        sub(37, 2);
        sub(36, gift);
        sub(7, 0);
        op(28);
        label("elderLater");
        sub(6, elderLater);
        op(28);

        label("wanderer");
        sub(6, wandererLine);
        sub(17, wandererWalk);
        // he steps away from the player, or, beside him, towards the middle: grow the band by a row until it
        // holds one of them, then switch on wanderer * 2 + player
        push(0);
        op(22);
        label("band");
        op(21);
        push(8);
        op(11);
        push(23);
        op(1);
        push(band + 1);
        op(20);
        sub(24, 3, band);
        push(1);
        op(11);
        sub(24, 1, band);
        op(1);
        cases("nextRow", "down", "up", "beside");
        label("nextRow");
        op(21);
        push(1);
        op(1);
        op(22);
        jump(31, "band");
        label("beside");
        sub(24, 3, upperHalf);
        jump(32, "down");
        label("up");
        sub(17, wandererTurnUp);
        op(28);
        label("down");
        sub(17, wandererTurnDown);
        op(28);

        chars.set(elder + 6, labels.get("elder"));
        chars.set(wanderer + 6, labels.get("wanderer"));
        byte[] bytes = link();
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        u16(s, bytes.length);
        s.write(bytes, 0, bytes.length);
        u16(s, chars.size());
        for (int ch : chars) {
            u16(s, ch);
        }
        write("s", s);
    }

    // ---------------------------------------------------------------- music: 0 success, 1 title, 2 failure, 3 map

    static final int[][] TUNES = {
            {60, 64, 67, 72},
            {67, 64, 65, 62, 64, 60, 62, 55, 60},
            {67, 63, 60, 55},
            {60, 62, 64, 67, 64, 62, 60, 62, 64, 60},
    };

    static void music() throws IOException {
        for (int t = 0; t < TUNES.length; t++) {
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            track.write(new byte[]{0, (byte) 0xC0, 0}, 0, 3);
            for (int note : TUNES[t]) {
                track.write(new byte[]{0, (byte) 0x90, (byte) note, 96, 96, (byte) 0x80, (byte) note, 0}, 0, 8);
            }
            track.write(new byte[]{0, (byte) 0xFF, 0x2F, 0}, 0, 4);
            ByteArrayOutputStream midi = new ByteArrayOutputStream();
            midi.write("MThd".getBytes(), 0, 4);
            u32(midi, 6);
            midi.write(new byte[]{0, 0, 0, 1, 0, 96}, 0, 6);
            midi.write("MTrk".getBytes(), 0, 4);
            u32(midi, track.size());
            track.writeTo(midi);
            write(t + ".mid", midi);
        }
    }

    // ---------------------------------------------------------------- output

    static void u16(ByteArrayOutputStream s, int v) {
        s.write(v);
        s.write(v >> 8);
    }

    static void u32(ByteArrayOutputStream s, int v) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            s.write(v >> shift);
        }
    }

    static void write(String name, ByteArrayOutputStream data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            data.writeTo(f);
        }
    }
}
