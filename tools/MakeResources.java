/*
 * Generates the game's resource files into the folder named by the first argument: solid-colour
 * PNGs, image sets packed with their byte lengths, shaded sprite frames with optional .ani tables,
 * an empty MIDI tune and twelve level maps. main sets the shared dir field before anything else,
 * since each file is written under it. sprite builds an image list for imageSet and then an
 * animation table. levels builds each Map with chained pit, platform and put calls and serializes
 * it block by block through mapBytes and tiles.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

/**
 * Writes the game's placeholder art, silent tune and level maps into the folder it is given:
 * java tools/MakeResources.java src/main/resources
 * Images are solid colours; image sets are in readImages' format; .ani files hold a byte count of
 * animations, then for each a byte count of frames and a byte image index per frame; maps are in
 * TileMap.loadMap's format.
 */
public class MakeResources {
    /**
     * If left null, files land relative to the working directory, since File with a null parent
     * uses the child name alone.
     */
    static File dir;

    /**
     * Needs args[0]; with no argument it throws ArrayIndexOutOfBoundsException. mkdirs creates
     * missing parent folders and does nothing when the folder already exists.
     */
    public static void main(String[] args) throws Exception {
        dir = new File(args[0]);
        dir.mkdirs();
        imageSet("s", new int[][] {{96, 12, 0x3060a0}, {100, 60, 0x204070}, {96, 12, 0xa06030}, {100, 60, 0x704020}});
        imageSet("pg", new int[][] {{16, 16, 0x808080}});
        imageSet("m", new int[][] {{16, 8, 0x903020}, {16, 8, 0x905020}, {16, 8, 0x309020}, {16, 8, 0x307090},
                {16, 8, 0x206020}, {16, 8, 0x602060}});
        imageSet("menu", new int[][] {{8, 6, 0x603010}, {8, 6, 0x603010}, {96, 12, 0x8a4a1a}, {8, 16, 0xd8b080},
                {8, 16, 0xd8b080}, {8, 16, 0xd8b080}, {8, 16, 0xf8e0a0}, {8, 16, 0xf8e0a0}, {8, 16, 0xf8e0a0},
                {8, 1, 0x8a4a1a}, {8, 1, 0x8a4a1a}, {8, 1, 0x8a4a1a}});
        // Nine equal 6 x 6 pieces; only the fifth, index 4, gets the light colour, and the other
        // eight share the darker one.
        int[][] panel = new int[9][];
        for (int i = 0; i < 9; i++) {
            panel[i] = new int[] {6, 6, i == 4 ? 0xe8c890 : 0x8a4a1a};
        }
        imageSet("endTable", panel);
        imageSet("gui", new int[][] {{8, 8, 0xd02020}, {8, 8, 0xf0d020}, {8, 8, 0x2040d0}, {6, 6, 0x606060}, {6, 6, 0x202020}});
        imageSet("blockexpl", new int[][] {{4, 4, 0x905020}, {4, 4, 0x804010}, {4, 4, 0x703010}, {4, 4, 0xa06030}});
        imageSet("explosion", new int[][] {{16, 16, 0xff8000}, {12, 12, 0xffd000}, {8, 8, 0xff2000}});
        png("max_stone", 6, 6, 0x707070);
        png("water1", 32, 8, 0x3050c0);
        png("water2", 32, 8, 0x2040a0);
        png("gradient1", 16, 128, 0xa0d0f0);
        png("gradient2", 16, 128, 0xf0c090);
        png("gradient3", 16, 128, 0x404870);
        png("landscape1", 64, 24, 0x70a050);
        png("landscape2", 64, 24, 0x908060);
        png("landscape3", 64, 24, 0x505070);
        // tiles, 8 x 8: layer 2 is the ground, layer 3 grass over it
        sprite("layer2", 3, 1, 8, 8, 0x8a5a2a);
        sprite("layer3", 1, 1, 8, 4, 0x40a040);
        sprite("bubble", 6, 3, 16, 10, 0xffffff);
        sprite("dude", 8, 0, 8, 12, 0xc03030);
        sprite("froggy", 8, 2, 8, 8, 0x30c030);
        sprite("snake", 8, 2, 16, 6, 0x80c000);
        sprite("max2", 8, 0, 10, 14, 0x9050c0);
        sprite("max", 8, 0, 10, 14, 0x5050f0);
        sprite("fish", 8, 0, 8, 8, 0x00a0c0);
        sprite("boss", 8, 0, 24, 24, 0x600000);
        sprite("spring", 6, 2, 8, 6, 0xe0e000);
        sprite("block", 2, 2, 8, 8, 0xb06020);
        sprite("bomb", 2, 0, 8, 8, 0x303030);
        sprite("bridge", 2, 2, 8, 4, 0x906030);
        sprite("key", 2, 0, 8, 6, 0xffc000);
        sprite("detonator", 2, 2, 8, 8, 0xff0000);
        sprite("stone", 2, 2, 8, 8, 0x909090);
        sprite("mark", 2, 0, 6, 6, 0xffe040);
        sprite("billy", 2, 2, 8, 10, 0xf0a0a0);
        sprite("cage", 2, 0, 10, 10, 0xa0a0a0);
        sprite("bird", 4, 0, 6, 6, 0x40c0ff);
        sprite("dynamite", 4, 2, 4, 8, 0xe02020);
        sprite("flaxy", 2, 2, 6, 6, 0xff60ff);
        // An empty track at 24 ticks per quarter note gives a valid but silent sequence; file type
        // 0 is the single-track MIDI format.
        Sequence silent = new Sequence(Sequence.PPQ, 24);
        silent.createTrack();
        MidiSystem.write(silent, 0, new File(dir, "0.mid"));
        levels();
    }

    static byte[] pngBytes(int w, int h, int rgb) throws IOException {
        // Every pixel gets the one colour, so the PNG is a flat rectangle; TYPE_INT_RGB ignores
        // any alpha in the top byte of rgb.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        write(name + ".png", pngBytes(w, h, rgb));
    }

    /** Each entry is width, height, colour. */
    static void imageSet(String name, int[][] images) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // DataOutputStream writes the count and each length as four-byte big-endian ints, each
        // length followed by that many PNG bytes, so a reader can split the set without parsing
        // PNGs.
        out.writeInt(images.length);
        for (int[] image : images) {
            byte[] png = pngBytes(image[0], image[1], image[2]);
            out.writeInt(png.length);
            out.write(png);
        }
        write(name, bytes.toByteArray());
    }

    /**
     * An image set of anims animations of framesEach frames, each frame a shade of rgb; with
     * framesEach 0 there is no .ani file and animation t is image t.
     */
    static void sprite(String name, int anims, int framesEach, int w, int h, int rgb) throws IOException {
        // With framesEach 0, Math.max keeps one image per animation. Example: bubble, 6 animations
        // of 3 frames, gives 18 images; dude, 8 and 0, gives 8.
        int count = anims * Math.max(framesEach, 1);
        int[][] images = new int[count][];
        for (int i = 0; i < count; i++) {
            // The shade cycles through 4, 3, 2 and 1 quarters of the colour so neighbouring frames
            // differ; each channel is scaled on its own, so nothing carries into the next.
            // Example: 0x5050f0 at shade 3 gives 0x3c3cb4.
            int shade = 4 - i % 4;
            int c = (((rgb >> 16) & 255) * shade / 4) << 16 | (((rgb >> 8) & 255) * shade / 4) << 8 | (rgb & 255) * shade / 4;
            images[i] = new int[] {w, h, c};
        }
        imageSet(name, images);
        if (framesEach > 0) {
            ByteArrayOutputStream ani = new ByteArrayOutputStream();
            // ByteArrayOutputStream.write keeps only the low byte, so counts and indices must stay
            // below 256. Animation t lists images t * framesEach onward; for bubble, animation 2
            // is written as 3, 6, 7, 8: its frame count, then its images.
            ani.write(anims);
            for (int t = 0; t < anims; t++) {
                ani.write(framesEach);
                for (int f = 0; f < framesEach; f++) {
                    ani.write(t * framesEach + f);
                }
            }
            write(name + ".ani", ani.toByteArray());
        }
    }

    static void write(String name, byte[] data) throws IOException {
        // Creates or truncates the named file under dir and writes the whole array.
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }

    // Maps: blocks of 8 x 8 tiles, 8 blocks wide and 2 high; tile row 0 is the bottom. The ground
    // is rows 0 and 1; each level lists its pits, platforms and objects.
    static final int COLS = 8, ROWS = 8, WIDE = 8, HIGH = 2;

    static class Map {
        /**
         * Indexed [column][row] with row 0 at the bottom, the same coordinates that pit, platform
         * and put take.
         */
        boolean[][] solid = new boolean[WIDE * COLS][HIGH * ROWS];
        List<int[]> objects = new ArrayList<>();

        Map() {
            // Every map starts with solid ground across both bottom rows, which pit then removes.
            for (int x = 0; x < WIDE * COLS; x++) {
                solid[x][0] = solid[x][1] = true;
            }
        }

        /**
         * Clears both ground rows for columns x to x + w - 1, leaving any platforms above; columns
         * past 63 throw ArrayIndexOutOfBoundsException. Returning this lets calls chain.
         */
        Map pit(int x, int w) {
            for (int i = x; i < x + w; i++) {
                solid[i][0] = solid[i][1] = false;
            }
            return this;
        }

        /**
         * Fills only row y, a one-tile ledge; platform(28, 8, 6) fills columns 28 to 33 of row 8,
         * the bottom row of the upper block row.
         */
        Map platform(int x, int y, int w) {
            for (int i = x; i < x + w; i++) {
                solid[i][y] = true;
            }
            return this;
        }

        /** Object id at tile x, y: its bottom stands on row y. */
        Map put(int id, int x, int y) {
            // Objects keep map coordinates here; mapBytes later splits them into a block and a
            // place inside it.
            objects.add(new int[] {id, x, y});
            return this;
        }
    }

    static void levels() throws IOException {
        // Index i is written as level(i + 1), so the twelve maps become level1 to level12.
        Map[] maps = new Map[12];
        // Each level puts object 1 at column 3 and ends with object 27 at column 58, both on row 2
        // above the ground; only level 12 uses 28 instead of 27.
        maps[0] = new Map().put(1, 3, 2).put(23, 9, 2).put(23, 10, 2).put(23, 11, 2).put(2, 18, 2).put(13, 26, 2)
                .platform(28, 8, 6).put(23, 30, 9).pit(40, 3).put(27, 58, 2);
        maps[1] = new Map().put(1, 3, 2).put(3, 14, 2).put(29, 20, 2).put(14, 26, 2).put(15, 32, 2).put(12, 40, 2)
                .put(16, 46, 2).put(23, 50, 2).put(27, 58, 2);
        maps[2] = new Map().put(1, 3, 2).put(4, 16, 2).put(17, 22, 5).put(17, 23, 5).put(20, 30, 2).put(23, 36, 2)
                .pit(44, 3).put(27, 58, 2);
        maps[3] = new Map().put(1, 3, 2).put(5, 14, 2).put(22, 22, 2).pit(34, 3).put(19, 34, 1).put(19, 35, 1)
                .put(19, 36, 1).put(27, 58, 2);
        maps[4] = new Map().put(1, 3, 2).put(6, 20, 2).put(21, 28, 2).put(18, 36, 2).put(23, 40, 2).put(27, 58, 2);
        maps[5] = new Map().put(1, 3, 2).put(7, 22, 2).put(25, 30, 2).put(24, 38, 2).put(27, 58, 2);
        maps[6] = new Map().put(1, 3, 2).put(8, 20, 2).put(26, 28, 2).put(26, 30, 2).put(23, 36, 2).put(27, 58, 2);
        // Object 9 sits on row 0 inside the pit over columns 24 to 27, where the ground was
        // cleared.
        maps[7] = new Map().put(1, 3, 2).pit(24, 4).put(9, 25, 0).put(23, 32, 2).put(27, 58, 2);
        maps[8] = new Map().put(1, 3, 2).pit(24, 4).put(10, 27, 0).put(23, 32, 2).put(27, 58, 2);
        maps[9] = new Map().put(1, 3, 2).put(22, 16, 2).put(22, 24, 2).put(22, 24, 3).put(2, 32, 2).put(27, 58, 2);
        maps[10] = new Map().put(1, 3, 2).put(2, 14, 2).put(4, 22, 2).put(5, 30, 2).put(13, 38, 2).put(23, 44, 2)
                .put(27, 58, 2);
        maps[11] = new Map().put(1, 3, 2).put(11, 30, 2).put(23, 20, 2).put(28, 58, 2);
        for (int i = 0; i < maps.length; i++) {
            write("level" + (i + 1), mapBytes(maps[i]));
        }
    }

    static byte[] mapBytes(Map map) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: two zero bytes, the 8 x 2 grid of blocks, the 8 x 8 tiles per block, five zero
        // bytes, then the block count, 16, as a short.
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(WIDE);
        out.writeByte(HIGH);
        out.writeByte(COLS);
        out.writeByte(ROWS);
        out.write(new byte[5]);
        out.writeShort(WIDE * HIGH);
        // Blocks are written from the bottom block row, left to right, but each is tagged with its
        // row counted from the top, so by 0 is written as row 1.
        for (int by = 0; by < HIGH; by++) {
            for (int bx = 0; bx < WIDE; bx++) {
                out.writeByte(0);
                out.writeByte(0);
                out.writeByte(bx);
                // blocks and rows inside them are stored top first
                out.writeByte(HIGH - 1 - by);
                out.writeShort(0);
                List<int[]> ground = new ArrayList<>();
                List<int[]> grass = new ArrayList<>();
                // n runs row by row from the block's top-left tile. Example: bx 1, by 0 and n 9
                // give column 9, row 6.
                for (int n = 0; n < COLS * ROWS; n++) {
                    int x = bx * COLS + n % COLS;
                    int y = by * ROWS + ROWS - 1 - n / COLS;
                    if (map.solid[x][y]) {
                        // A tile counts as surface when nothing solid is above it or it lies on
                        // the top row; checking y + 1 first keeps the lookup inside the array.
                        // Surface tiles get ground tile 1 plus grass, lower ones tile 2: the
                        // default ground gives row 1 tile 1 with grass and row 0 tile 2.
                        boolean top = y + 1 >= HIGH * ROWS || !map.solid[x][y + 1];
                        ground.add(new int[] {top ? 1 : 2, n});
                        if (top) {
                            grass.add(new int[] {1, n});
                        }
                    }
                }
                // Ground, then grass, form two tile layers in this fixed order.
                tiles(out, ground);
                tiles(out, grass);
                // Three empty short counts follow the two layers.
                out.writeShort(0);
                out.writeShort(0);
                out.writeShort(0);
                // Two tiles go in each byte, the first in the low nibble, 15 for solid and 0 for
                // empty, so 64 tiles give 32 bytes; solid then empty writes 0x0f.
                for (int n = 0; n < COLS * ROWS; n += 2) {
                    int first = map.solid[bx * COLS + n % COLS][by * ROWS + ROWS - 1 - n / COLS] ? 15 : 0;
                    int second = map.solid[bx * COLS + (n + 1) % COLS][by * ROWS + ROWS - 1 - (n + 1) / COLS] ? 15 : 0;
                    out.writeByte(first | second << 4);
                }
                List<int[]> here = new ArrayList<>();
                for (int[] o : map.objects) {
                    // An object belongs to the block holding its tile; put(23, 30, 9) lands in
                    // block 3 of block row 1 and is written at column 6, row 6 from the top.
                    if (o[1] / COLS == bx && o[2] / ROWS == by) {
                        here.add(o);
                    }
                }
                out.writeShort(here.size());
                for (int[] o : here) {
                    out.writeByte(o[0]);
                    out.writeByte(o[1] % COLS);
                    // Rows are flipped to count from the block's top, as for the tiles; a zero
                    // byte closes each object entry.
                    out.writeByte(ROWS - 1 - o[2] % ROWS);
                    out.writeByte(0);
                }
                // Each block ends with an empty short count.
                out.writeShort(0);
            }
        }
        return bytes.toByteArray();
    }

    /** Each entry is a 1-based tile and its place, row * COLS + col with rows top first. */
    static void tiles(DataOutputStream out, List<int[]> tiles) throws IOException {
        // Each entry takes two bytes; after them come (count + 3) / 4 zero bytes, one per started
        // group of four entries, so 5 entries add 2 bytes and 0 add none.
        out.writeShort(tiles.size());
        for (int[] t : tiles) {
            out.writeByte(t[0]);
            out.writeByte(t[1]);
        }
        out.write(new byte[(tiles.size() + 3) / 4]);
    }
}
