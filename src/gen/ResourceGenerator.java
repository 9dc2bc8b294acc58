import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files, in the formats their readers in src/main/java define, into the
 * given folder (the build runs it into target/classes):
 *   java src/gen/ResourceGenerator.java src/gen target/classes
 * The art is blank placeholder blocks; the font and digit strips are drawn from a system font.
 * Texts come from the text__CODE.txt files beside this one.
 */
public class ResourceGenerator {
    /**
     * Each language needs a text__CODE.txt beside this file, and "lang" lists the codes in this
     * order.
     */
    static final String[] LANGUAGES = {"en", "de"};
    /**
     * track(level) reads TRACKS[level], so TRACKS needs at least LEVELS entries.
     */
    static final int LEVELS = 10;
    // points per track segment (a point is 2 units of road)
    static final int SEGMENT = 40;
    // segment kinds: straight, left, right, crest, dip
    static final String KINDS = "SLRHD";
    // each level's segments, one letter a segment
    static final String[] TRACKS = {
        "SSSLSSRSSHSSLLSSSRSSHSSSRSLSSD",
        "SSLSRSLSRSSHSSLSSRRSSSHSSLSRSS",
        "SSRSSLSSHSSRRSSLSSDSSLSRSSHSSL",
        "SSSLLSSRSSHSDSSLSRSLSSRSSHSSSL",
        "SSHSSLSSRSSHSSSLLSSRSSDSSLSSRS",
        "SSLSSHSRSSLSSRSHSSLLSRSSDSSRSS",
        "SSRSLSRSLSSHSSRSLSSDSSRRSSLSSH",
        "SSHSDSSLSSRSSHSSLLSSRRSSHSSDSSL",
        "SSLSRSHSLSRSDSSLLSSRRSSHSSLSRSS",
        "SSLLSSRRSSHSDSLSRSLSRSSHSSDSLLSR",
    };
    // background colour of each level (RacingTrack.tileIndices, picked through levelTileSet)
    static final int[] SKIES = {
        0x6FA8DC, 0x93C47D, 0xB7B7B7, 0x76A5AF, 0xF6B26B,
        0xCC4125, 0x20124D, 0xD9EAF7, 0x8E7CC3, 0xFFD966,
    };
    /**
     * The only characters besides A-Z, a-z and space that texts may use. Their order is their
     * order in the font strip, after the 52 letters.
     */
    static final String GLYPHS = "0123456789.,:;!?'\"-+/()%&=#*<>äöüÄÖÜß";
    /**
     * The count levelData writes before the image slots. It must equal the length of the array
     * images() returns.
     */
    static final int IMAGES = 21;

    public static void main(String[] args) throws IOException {
        File source = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        // Set before any image or font is made, so the drawing runs without a display.
        System.setProperty("java.awt.headless", "true");

        for (String language : LANGUAGES) {
            // A bad text file throws here and stops the run, leaving only the files written before
            // it.
            write(out, "text__" + language + ".txt", texts(new File(source, "text__" + language + ".txt")));
        }
        write(out, "lang", strings(LANGUAGES));
        write(out, "font", fonts());
        write(out, "l", levelData());
        for (int level = 0; level < LEVELS; level++) {
            write(out, "l" + level, track(level));
        }
        write(out, "m", table(models()));
        write(out, "t", table(textures()));
        // Two image entries back to back, with no count in front.
        write(out, "lm", concat(imageEntry(block(96, 48, 0x545F62)), imageEntry(block(16, 8, 0x141F20))));
        write(out, "br", png(block(120, 60, 0x545F62)));
        write(out, "lb", png(block(16, 16, 0xBDCFE4)));
        // One column of 15 frames, each 16x16: a 16x240 image.
        write(out, "hi", imageEntry(frames(16, 16, 1, 15, 0x545F62)));
    }

    // ---- texts: "[N]" starts section N, then "INDEX TEXT" lines with contiguous indices

    static byte[] texts(File file) throws IOException {
        List<List<String>> sections = new ArrayList<>();
        List<String> current = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("[")) {
                // Headers must run [0], [1], [2] in order. A header with no ']' makes substring
                // throw.
                if (Integer.parseInt(line.substring(1, line.indexOf(']'))) != sections.size()) {
                    throw new IOException(file + ": sections out of order at " + line);
                }
                current = new ArrayList<>();
                sections.add(current);
                continue;
            }
            int space = line.indexOf(' ');
            // A line with no space is an index with empty text.
            int index = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            // An index line before the first header also fails, as current is still null.
            if (current == null || index != current.size()) {
                throw new IOException(file + ": index " + index + " out of order");
            }
            String text = space < 0 ? "" : line.substring(space + 1);
            for (char c : text.toCharArray()) {
                // Any other character has no cell in the font strip, so it is rejected here rather
                // than drawn blank in the game.
                if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == ' ' || GLYPHS.indexOf(c) >= 0)) {
                    throw new IOException(file + ": no glyph for '" + c + "' in " + line);
                }
            }
            current.add(text);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Sections are written back to back, each with its own count. No overall section count is
        // written.
        for (List<String> section : sections) {
            data.write(strings(section.toArray(new String[0])));
        }
        return bytes.toByteArray();
    }

    // GMIDlet.readStringArray
    static byte[] strings(String[] strings) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The count is a short. writeUTF throws if one string encodes to more than 65535 bytes.
        data.writeShort(strings.length);
        for (String s : strings) {
            data.writeUTF(s);
        }
        return bytes.toByteArray();
    }

    // ---- fonts (GMIDlet.readFonts): fixed-width strips of A-Z, a-z, then GLYPHS

    static byte[] fonts() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeUTF("");
        data.writeUTF("");
        data.writeShort(0);
        data.writeShort(0);
        // Each style is {cell width, cell height, colour}.
        int[][] styles = {{7, 10, 0xFFFFFF}, {7, 10, 0xFFE700}, {6, 9, 0xFFFFFF}};
        data.writeShort(styles.length);
        for (int[] style : styles) {
            StringBuilder chars = new StringBuilder();
            for (char c = 'A'; c <= 'Z'; c++) {
                chars.append(c);
            }
            for (char c = 'a'; c <= 'z'; c++) {
                chars.append(c);
            }
            // 52 letters plus the 37 GLYPHS give 89 cells. At width 7 that is a 623x10 strip.
            byte[] strip = png(strip(chars.append(GLYPHS).toString(), style[0], style[1], style[2]));
            // writeShort keeps only the low 16 bits, so a PNG over 65535 bytes would get a wrong
            // length.
            data.writeShort(strip.length);
            data.write(strip);
            data.writeUTF(GLYPHS);
            data.writeShort(0);
        }
        return bytes.toByteArray();
    }

    // One cell per character, drawn from the system's monospaced font.
    static BufferedImage strip(String chars, int width, int height, int colour) {
        BufferedImage image = new BufferedImage(width * chars.length(), height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // The point size is one less than the cell height.
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, height - 1));
        g.setColor(new Color(colour));
        // This works out to height minus descent. For height 10 and descent 2 the baseline is 8.
        int baseline = height - 1 - g.getFontMetrics().getDescent() + 1;
        for (int i = 0; i < chars.length(); i++) {
            String c = chars.substring(i, i + 1);
            // Centres the character in its cell. An odd leftover pixel goes to the right side.
            int x = width * i + (width - g.getFontMetrics().stringWidth(c)) / 2;
            // The clip stops a glyph wider than its cell from drawing into its neighbours.
            g.setClip(width * i, 0, width, height);
            g.drawString(c, x, baseline);
        }
        g.dispose();
        return image;
    }

    // ---- the level data, images and sounds (GameCanvas.run, RacingTrack.readLevelData)

    static byte[] levelData() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(0);
        // key codes of MicroEmulator's default phone: [0] left soft, [1] right soft, [3] fire,
        // [7] up, [8] down, [9] left, [10] right, [11] pause/back soft key, [12] the other soft key
        data.write(new byte[] {-6, -7, 0, -5, 0, 0, 0, -1, -2, -3, -4, -7, -6, 0, 0});
        data.writeByte(0);

        // segments: the turn (degrees) and the slope of each point, as sums of four bytes
        int kinds = KINDS.length();
        data.writeShort(0);
        data.writeShort(kinds);
        for (int kind = 0; kind < kinds; kind++) {
            // One packed list per kind, in KINDS order, so a track letter's index picks its list.
            packed(data, turns(kind));
        }
        data.writeShort(0);
        data.writeShort(kinds);
        for (int kind = 0; kind < kinds; kind++) {
            packed(data, slopes(kind));
        }
        // road sides: 0 a low verge, 1 a raised bank; per point two widths and two heights
        data.writeShort(0);
        // Two road-side kinds. track() refers to them by these indices.
        data.writeShort(2);
        for (int side = 0; side < 2; side++) {
            data.writeShort(SEGMENT);
            data.writeByte(side);
            for (int i = 0; i < SEGMENT; i++) {
                data.writeByte(25);
                data.writeByte(side == 0 ? 60 : 40);
            }
            for (int i = 0; i < SEGMENT; i++) {
                data.writeByte(0);
                data.writeByte(side == 0 ? 4 : 40);
            }
        }
        data.writeShort(0);
        for (String track : TRACKS) {
            data.writeShort(track.length());
            for (char c : track.toCharArray()) {
                // A letter missing from KINDS gives indexOf -1, written as byte 0xFF.
                data.writeByte(KINDS.indexOf(c));
            }
        }
        // Each sky is written as an int in 0xRRGGBB form.
        data.writeShort(SKIES.length);
        for (int sky : SKIES) {
            data.writeInt(sky);
        }
        data.writeShort(LEVELS);
        for (int level = 0; level < LEVELS; level++) {
            // Level i uses entry i.
            data.writeByte(level);
        }
        data.writeShort(LEVELS);
        // One zero byte per level.
        data.write(new byte[LEVELS]);
        data.writeShort(0);

        data.writeByte(IMAGES);
        for (BufferedImage image : images()) {
            // An empty slot is three zero bytes: the lead byte and a zero PNG length, the same
            // shape as imageEntry.
            data.write(image == null ? new byte[3] : imageEntry(image));
        }
        sounds(data);
        return bytes.toByteArray();
    }

    static int[] turns(int kind) {
        int[] turn = new int[SEGMENT];
        // The first and last 5 points stay straight, so segments join without a kink. A turn is 30
        // points x 2 degrees = 60 degrees.
        for (int i = 5; i < SEGMENT - 5; i++) {
            turn[i] = kind == 1 ? -2 : kind == 2 ? 2 : 0;
        }
        return turn;
    }

    /**
     * A crest or dip spends the first 20 points one way and the last 20 the other. The 20 x 6 sums
     * cancel, so the road ends at its starting height.
     */
    static int[] slopes(int kind) {
        int[] slope = new int[SEGMENT];
        for (int i = 0; i < SEGMENT; i++) {
            int sign = i < SEGMENT / 2 ? 1 : -1;
            slope[i] = kind == 3 ? -6 * sign : kind == 4 ? 6 * sign : 0;
        }
        return slope;
    }

    // RacingTrack.readPackedBytes: a byte count, then each value as four bytes that add up to it.
    static void packed(DataOutputStream data, int[] values) throws IOException {
        data.writeShort(4 * values.length);
        for (int value : values) {
            // Only the first byte carries the value, so each value must fit a signed byte, -128 to
            // 127.
            data.write(new byte[] {(byte) value, 0, 0, 0});
        }
    }

    // The images GameCanvas, GameLoop, Screen and TextItem draw, by index; null slots are loaded later.
    static BufferedImage[] images() {
        BufferedImage[] images = new BufferedImage[IMAGES];
        images[0] = block(176, 24, 0x141F20);          // header of the menus
        images[1] = block(120, 24, 0x545F62);          // logo while loading
        images[2] = block(60, 24, 0x545F62);           // logo beside the menus
        images[3] = arrows(7, 7, new int[] {2, 3});    // scroll arrows: up, down
        images[4] = digits(0x303A3C);                  // HUD digits, on the HUD panel's colour
        images[5] = block(50, 7, 0x3CB043);            // speed bar
        images[6] = block(50, 7, 0xD0312D);            // damage bar
        images[7] = block(10, 10, 0xFF8C00);           // a boost left
        images[8] = block(128, 24, 0x303A3C);          // HUD panel
        images[9] = block(16, 10, 0xBDCFE4);           // pause soft key
        images[11] = digits();                         // coin digits in the shop
        images[12] = frames(36, 8, 2, 4, 0x545F62);    // upgrade icons, plain and highlighted
        images[13] = arrows(7, 7, new int[] {0, 1, 2, 3, 4}); // left, right, up, down, coin
        images[15] = frames(35, 16, 2, 2, 0xFFFFFF);   // flash
        images[16] = block(176, 24, 0x141F20);         // header of the car screens
        images[17] = block(16, 16, 0x303A3C);          // loading grid tile
        images[18] = block(8, 24, 0x141F20);           // HUD side tile
        images[19] = block(40, 40, 0xFFD700);          // trophy
        images[20] = frames(65, 46, 1, LEVELS, 0x303A3C); // track pictures
        return images;
    }

    // GMIDlet.readSounds: tones (note, milliseconds, volume) and the slots that play each.
    static void sounds(DataOutputStream data) throws IOException {
        int[][] tones = {
            {60, 300, 60, 0},      // menu
            {64, 300, 60, 1},      // race
            {72, 500, 80, 2},      // finished
            {48, 500, 80, 3},      // wrecked
            {60, 200, 60, 6},      // menu, when slot 0 is empty
            {84, 80, 70, 7},       // pickup, boost
            {40, 150, 90, 8},      // obstacle
            {69, 150, 80, 13, 14, 15}, // countdown
            {81, 300, 80, 12},     // last countdown beep
        };
        data.writeShort(tones.length);
        for (int[] tone : tones) {
            data.writeByte(5);
            data.writeByte(tone[0]);
            data.writeShort(tone[1]);
            data.writeByte(tone[2]);
            // The number of slots that follow the note, length and volume.
            data.writeShort(tone.length - 3);
            for (int i = 3; i < tone.length; i++) {
                data.writeByte(tone[i]);
            }
            data.writeShort(0);
        }
    }

    // ---- a track (RacingTrack.loadLevel): objects, road sides, traffic and the three opponents

    static byte[] track(int level) throws IOException {
        // Points on the track. For example, 30 segments x 40 = 1200, so the finish falls at 1140.
        int length = TRACKS[level].length() * SEGMENT;
        int finish = length - 60;
        List<int[]> objects = new ArrayList<>();
        int[] lanes = {-50, 0, 50, 0};
        int lane = 0;
        // A slot every 10 points, from 30 up to 10 points before the finish. The first rule that
        // matches a step wins.
        for (int p = 30; p < finish - 10; p += 10) {
            int step = p / 10;
            // Steps 5, 30, 55 and so on, i.e. positions 50, 300, 550.
            if (step % 25 == 5) {
                // a perfect section: three coins between markers
                objects.add(new int[] {p, 24, 0});
                // Lane offsets cycle -50, 0, 50, 0. This lane counter also advances at step % 3 ==
                // 0.
                objects.add(new int[] {p + 2, 2, lanes[lane % 4]});
                objects.add(new int[] {p + 5, 2, lanes[lane % 4]});
                objects.add(new int[] {p + 8, 2, lanes[lane % 4]});
                objects.add(new int[] {p + 9, 25, 3});
                lane++;
            } else if (step % 20 == 12) {
                objects.add(new int[] {p, 21 + step % 2, 0});
            } else if (step % 6 == 4) {
                objects.add(new int[] {p, 3 + step % 3, lane % 2 == 0 ? 50 : -50});
            } else if (step % 3 == 0) {
                objects.add(new int[] {p, step % 7 == 0 ? 0 : step % 5 == 0 ? 1 : 2, lanes[lane++ % 4]});
            } else if (step % 4 == 1) {
                objects.add(new int[] {p, 12, (step & 8) == 0 ? 90 : -90});
            } else if (step % 11 == 7) {
                objects.add(new int[] {p, 23, 0});
            }
        }
        // The finish object is always the last one.
        objects.add(new int[] {finish, 10, 0});

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(0);
        data.writeBoolean(true);
        data.writeShort(0);
        data.writeShort(objects.size());
        for (int[] object : objects) {
            // Positions are written as four times the point.
            data.writeShort(4 * object[0]);
            data.writeByte(object[1]);
            data.writeByte(object[2]);
        }
        // road sides: the left and right lists of (side, repeat count), each covering the track
        data.writeShort(0);
        for (int list = 0; list < 2; list++) {
            data.writeShort(1);
            // One road-side kind per list, swapped between the left and right lists. The left list
            // alternates verge and bank from level to level.
            data.writeByte((level + list) % 2);
            // One entry repeated once per segment covers the whole track.
            data.writeByte(length / SEGMENT);
        }
        // traffic speed, spawn interval (ms) and spacing (points), the race's speed and acceleration (%)
        data.writeShort(30 + level);
        // Shrinks by 100 ms a level: 3000 at level 0, 2100 at level 9.
        data.writeShort(3000 - 100 * level);
        data.writeShort(4 * 12);
        data.writeShort(0);
        data.writeByte(90 + level);
        data.writeByte(90 + level);
        // the opponents: start ahead of the player, the distance they keep, their speeds
        for (int slot = 0; slot < 3; slot++) {
            // Level 9, slot 0 gives 64; slot 2 gives 60. All three speeds stay within a byte.
            int pace = 60 + level / 2 - 2 * slot;
            data.writeShort(0);
            // Start offsets of 14, 10 and 6 points for the three slots.
            data.writeShort(4 * (14 - 4 * slot));
            data.writeShort(4 * 30);
            data.writeShort(0);
            data.writeByte(pace);
            data.writeByte(pace - 12);
            data.writeByte(pace + 10);
        }
        return bytes.toByteArray();
    }

    // ---- models and textures (Stage: /m holds PartSets of three parts, /t the textures)

    static List<byte[]> models() throws IOException {
        List<byte[]> sets = new ArrayList<>();
        // One set per car, each using the texture of the same index.
        for (int car = 0; car < 3; car++) {
            // body with 12 frames (wheel turn x steering), a shadow, the boost glow
            sets.add(partSet(new int[][] {{car, 12, 96, 51, 64}, {car, 1, 96, 51, 2}, {car, 1, 40, 40, 40}}));
        }
        // traffic: a van and a car, 8 colour frames each; the middle part is unused
        sets.add(partSet(new int[][] {{4, 8, 128, 64, 96}, {4, 1, 32, 32, 32}, {4, 8, 96, 51, 64}}));
        return sets;
    }

    // Parts as {texture, frames, half length, half width, height} boxes of five quads (PartSet.load).
    static byte[] partSet(int[][] parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(parts.length);
        for (int[] part : parts) {
            int x = part[2], y = part[3], z = part[4];
            // The top, then the four sides. There is no bottom face. The box spans -x..x and
            // -y..y, and 0..z in height.
            int[][] quads = {
                {-x, -y, z, x, -y, z, x, y, z, -x, y, z},
                {-x, -y, 0, x, -y, 0, x, -y, z, -x, -y, z},
                {x, y, 0, -x, y, 0, -x, y, z, x, y, z},
                {x, -y, 0, x, y, 0, x, y, z, x, -y, z},
                {-x, y, 0, -x, -y, 0, -x, -y, z, -x, y, z},
            };
            data.writeByte(part[0]);
            data.writeByte(quads.length);
            for (int[] quad : quads) {
                for (int c = 0; c < 4; c++) {
                    // Coordinates are shorts, so the half sizes and height must stay within 32767.
                    data.writeShort(quad[3 * c]);
                    data.writeShort(quad[3 * c + 1]);
                    data.writeShort(quad[3 * c + 2]);
                    // Corners map to (0,0), (31,0), (31,31), (0,31) of a 32-pixel cell.
                    data.writeByte(c == 1 || c == 2 ? 31 : 0);
                    data.writeByte(c >= 2 ? 31 : 0);
                }
            }
            data.writeByte(part[1]);
            for (int f = 0; f < part[1]; f++) {
                // Frames fill a grid four cells wide. Frame 5 is at (32,32). Twelve frames need
                // 128x96, which fits the 128x128 texture.
                data.writeByte(32 * (f % 4));
                data.writeByte(32 * (f / 4));
            }
        }
        return bytes.toByteArray();
    }

    static List<byte[]> textures() {
        List<byte[]> textures = new ArrayList<>();
        for (int car = 0; car < 3; car++) {
            textures.add(bmp(128, 128, 0x808080));
        }
        textures.add(bmp(256, 256, 0x505050)); // the road, its sides and the track objects
        textures.add(bmp(128, 128, 0x808080)); // traffic
        return textures;
    }

    // ResourceTable: the entry count, each entry's size, then the entries.
    static byte[] table(List<byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(entries.size());
        for (byte[] entry : entries) {
            data.writeInt(entry.length);
        }
        for (byte[] entry : entries) {
            data.write(entry);
        }
        return bytes.toByteArray();
    }

    // A blank 8-bit Windows bitmap, the texture format of the phone's 3D renderer.
    static byte[] bmp(int width, int height, int colour) {
        int palette = 256 * 4;
        // Rows are not padded, so the width must be a multiple of 4, as 128 and 256 are. Example:
        // 128x128 gives 1078 + 16384 = 17462 bytes.
        int size = 14 + 40 + palette + width * height;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write('B');
        bytes.write('M');
        int[][] fields = {{size, 4}, {0, 4}, {14 + 40 + palette, 4}, {40, 4}, {width, 4}, {height, 4},
            {1, 2}, {8, 2}, {0, 4}, {width * height, 4}, {2835, 4}, {2835, 4}, {256, 4}, {0, 4}};
        for (int[] field : fields) {
            for (int i = 0; i < field[1]; i++) {
                // BMP header fields are little-endian.
                bytes.write(field[0] >> (8 * i));
            }
        }
        // All 256 palette entries hold the same colour, in blue, green, red, 0 order. Any pixel
        // index therefore shows it.
        for (int i = 0; i < 256; i++) {
            bytes.write(colour);
            bytes.write(colour >> 8);
            bytes.write(colour >> 16);
            bytes.write(0);
        }
        // Every pixel is index 0.
        bytes.write(new byte[width * height], 0, width * height);
        return bytes.toByteArray();
    }

    // ---- images

    static BufferedImage block(int width, int height, int colour) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(colour));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    // A strip of outlined frames, columns x rows.
    static BufferedImage frames(int width, int height, int columns, int rows, int colour) {
        // Dark background, with a one-pixel outline in the colour around each frame.
        BufferedImage image = block(width * columns, height * rows, 0x141F20);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(colour));
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                g.drawRect(column * width, row * height, width - 1, height - 1);
            }
        }
        g.dispose();
        return image;
    }

    // Frames of small arrows: 0 left, 1 right, 2 up, 3 down, 4 a coin; side by side or stacked.
    static BufferedImage arrows(int width, int height, int[] kinds) {
        // Exactly two kinds are stacked vertically. Any other count is laid out side by side.
        boolean stacked = kinds.length == 2;
        BufferedImage image = new BufferedImage(stacked ? width : width * kinds.length,
                stacked ? height * kinds.length : height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xBDCFE4));
        for (int i = 0; i < kinds.length; i++) {
            int x = stacked ? 0 : width * i;
            int y = stacked ? height * i : 0;
            int w = width - 1, h = height - 1;
            int[][] shapes = {
                {x + w, y, x + w, y + h, x, y + h / 2},
                {x, y, x, y + h, x + w, y + h / 2},
                {x, y + h, x + w, y + h, x + w / 2, y},
                {x, y, x + w, y, x + w / 2, y + h},
            };
            if (kinds[i] == 4) {
                g.setColor(new Color(0xFFD700));
                g.fillOval(x, y, w, h);
            } else {
                int[] s = shapes[kinds[i]];
                g.fillPolygon(new int[] {s[0], s[2], s[4]}, new int[] {s[1], s[3], s[5]}, 3);
            }
        }
        g.dispose();
        return image;
    }

    // Eleven 7x9 frames: the digits 0 to 9 and a blank.
    static BufferedImage digits() {
        // Eleven cells 7 wide make a 77x9 image.
        return strip("0123456789 ", 7, 9, 0xFFFFFF);
    }

    // The same frames on an opaque background, so that each one covers what it is drawn over.
    static BufferedImage digits(int background) {
        BufferedImage digits = digits();
        BufferedImage image = block(digits.getWidth(), digits.getHeight(), background);
        Graphics2D g = image.createGraphics();
        g.drawImage(digits, 0, 0, null);
        g.dispose();
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // GMIDlet.readImage: a byte, the PNG's length, the PNG.
    static byte[] imageEntry(BufferedImage image) throws IOException {
        byte[] png = png(image);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(0);
        // Like the font strips, this length is a short, so a larger PNG would be cut to its low 16
        // bits.
        data.writeShort(png.length);
        data.write(png);
        return bytes.toByteArray();
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    static void write(File folder, String name, byte[] data) throws IOException {
        // Overwrites any file already there.
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(data);
        }
    }
}
