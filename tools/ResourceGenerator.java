/*
 * Turns the game's plain-text sources into binary resource files. main reads each source through
 * lines and hands the lines to one writer per file; each writer builds its bytes in memory and
 * passes them to write, which saves them under the shared output directory out. Palettes are
 * parsed first because images needs the colour tables they return. Palette PNGs and pal.bin
 * entries are both built by the same plte and chunk helpers, so a pal.bin entry lines up byte for
 * byte with a palette image's PLTE data and CRC.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the game's resources from the plain-text sources in src/main/res, in the layouts the
 * game's reading code defines; the build runs it: java tools/ResourceGenerator.java SRC OUT.
 * In every source a line starting with '#' is a comment and blank lines are skipped.
 *
 * word.txt   one string a line -> word.bin (GameScreen.loadTexts)
 * item.txt   "id first second level" -> item.bin (GameScreen2's constructor)
 * pal.txt    "n c0 .. c15" (RRGGBB) -> pal.bin, entries 1.. (GameScreen.loadImage); palette 0
 *            is the own colours of the palette images
 * images.txt "image NAME W H BG" (BG RRGGBB or - for transparent) or "image NAME W H palette N"
 *            (16 colours, PLTE right after IHDR, index 0 transparent), then "rect X Y W H C" and
 *            "cells X Y CW CH INSET C1 C2 .." (a row of cells, each filled inside the inset);
 *            C is RRGGBB, or a palette index in palette images
 * anime.txt  see SpriteSheet -> anime.bin
 * map.txt    legend, map, rows, trigger, kinds, spawn, end -> map.bin (MapScreen.loadMap)
 */
public class ResourceGenerator {
    /**
     * Output directory used by write for every file; main must set it before any writer runs.
     */
    static File out;

    /**
     * Arguments are the source and output directories; pal.txt is read first because images needs
     * the palettes it returns, while the other writers do not depend on each other.
     */
    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        Map<Integer, int[]> palettes = palettes(lines(new File(src, "pal.txt")));
        words(lines(new File(src, "word.txt")));
        items(lines(new File(src, "item.txt")));
        images(lines(new File(src, "images.txt")), palettes);
        anime(lines(new File(src, "anime.txt")));
        maps(lines(new File(src, "map.txt")));
    }

    /**
     * Only lines whose first character is '#' are dropped here; an indented '#' line or a trailing
     * note is cut later by fields, for the lines that pass through it.
     */
    static List<String> lines(File f) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                result.add(line);
            }
        }
        return result;
    }

    static void write(String name, ByteArrayOutputStream bytes) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            bytes.writeTo(f);
        }
    }

    /**
     * Cuts everything from the first '#', trims and splits on runs of whitespace, so "3 10 20 1  #
     * note" gives the four fields 3, 10, 20 and 1.
     */
    static String[] fields(String line) {
        int comment = line.indexOf('#');
        return (comment < 0 ? line : line.substring(0, comment)).trim().split("\\s+");
    }

    /**
     * word.bin holds a 16-bit count, one length byte per string, then all strings back to back as
     * 2-byte big-endian UTF-16 chars; "Go" and "Stop" give 00 02, 02 04, then 12 bytes of chars,
     * 16 bytes in all. The 127 limit keeps each length byte non-negative as a signed Java byte.
     */
    static void words(List<String> lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(lines.size());
        for (String s : lines) {
            if (s.length() > 127) {
                throw new IOException("word.txt: over 127 chars: " + s);
            }
            data.writeByte(s.length());
        }
        for (String s : lines) {
            data.writeChars(s);
        }
        write("word.bin", bytes);
    }

    /**
     * Records carry no id: each is 5 bytes (first and second as 16-bit shorts, level as one byte),
     * so record id starts at byte id*5, which is why ids must run 0, 1, 2 and on in file order.
     */
    static void items(List<String> lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (int id = 0; id < lines.size(); id++) {
            String[] f = fields(lines.get(id));
            if (Integer.parseInt(f[0]) != id) {
                throw new IOException("item.txt: id " + f[0] + " out of order");
            }
            data.writeShort(Integer.parseInt(f[1]));
            data.writeShort(Integer.parseInt(f[2]));
            data.writeByte(Integer.parseInt(f[3]));
        }
        write("item.bin", bytes);
    }

    /**
     * Palette numbers must start at 0 and rise by one, since n is compared with the count read so
     * far. Every palette, 0 included, is returned for images, but only palettes from 1 on go to
     * pal.bin.
     */
    static Map<Integer, int[]> palettes(List<String> lines) throws IOException {
        Map<Integer, int[]> palettes = new HashMap<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String line : lines) {
            String[] f = fields(line);
            int[] colours = new int[16];
            for (int i = 0; i < 16; i++) {
                colours[i] = Integer.parseInt(f[i + 1], 16);
            }
            int n = Integer.parseInt(f[0]);
            if (n != palettes.size()) {
                throw new IOException("pal.txt: palette " + n + " out of order");
            }
            palettes.put(n, colours);
            if (n > 0) {
                byte[] plte = plte(colours);
                // plte gives 60 bytes: 4 length, 4 type, 48 RGB and 4 CRC. Skipping the first 8
                // keeps the 52 bytes that sit from byte 41 in a palette PNG written by png (8
                // signature + 25 IHDR + 8), so entry n starts at (n-1)*52 in pal.bin.
                bytes.write(plte, 8, 52);
            }
        }
        write("pal.bin", bytes);
        return palettes;
    }

    /** A whole PLTE chunk: length, type, 3 bytes a colour, CRC. */
    static byte[] plte(int[] colours) throws IOException {
        // The byte casts keep the low 8 bits of each shift, so any alpha byte is dropped: 0x12AB34
        // becomes 12 AB 34.
        byte[] rgb = new byte[colours.length * 3];
        for (int i = 0; i < colours.length; i++) {
            rgb[i * 3] = (byte) (colours[i] >> 16);
            rgb[i * 3 + 1] = (byte) (colours[i] >> 8);
            rgb[i * 3 + 2] = (byte) colours[i];
        }
        return chunk("PLTE", rgb);
    }

    /**
     * The length counts the body only, while the CRC covers type and body, as PNG requires; the
     * long CRC is cast to int to write its low 32 bits. type must have four ASCII characters,
     * since exactly 4 bytes are copied.
     */
    static byte[] chunk(String type, byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(body.length);
        byte[] typeAndBody = new byte[4 + body.length];
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, typeAndBody, 0, 4);
        System.arraycopy(body, 0, typeAndBody, 4, body.length);
        data.write(typeAndBody);
        CRC32 crc = new CRC32();
        crc.update(typeAndBody);
        data.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    /**
     * Each image line flushes the image before it to png and starts a new zero-filled pixel
     * buffer, so index 0 covers every pixel that no rect or cells line fills; the png call after
     * the loop flushes the last image. rect and cells lines need an image line before them.
     */
    static void images(List<String> lines, Map<Integer, int[]> palettes) throws IOException {
        String name = null;
        byte[] pixels = null;
        int width = 0;
        int[] colours = null;
        List<Integer> rgb = new ArrayList<>();
        for (String line : lines) {
            String[] f = fields(line);
            if (f[0].equals("image")) {
                if (name != null) {
                    // Palette images are always written with tRNS; RGB images only when their
                    // background entry is -1.
                    png(name, width, pixels, colours != null ? colours : toArray(rgb), colours != null || rgb.get(0) == -1);
                }
                name = f[1];
                width = Integer.parseInt(f[2]);
                pixels = new byte[width * Integer.parseInt(f[3])];
                rgb.clear();
                colours = null;
                if (f[4].equals("palette")) {
                    // This array is the one held in the palettes map; png clones it before
                    // changing anything.
                    colours = palettes.get(Integer.parseInt(f[5]));
                } else {
                    // index 0 is the background; -1 marks it transparent
                    rgb.add(f[4].equals("-") ? -1 : Integer.parseInt(f[4], 16));
                }
                continue;
            }
            int x = Integer.parseInt(f[1]);
            int y = Integer.parseInt(f[2]);
            int w = Integer.parseInt(f[3]);
            int h = Integer.parseInt(f[4]);
            if (f[0].equals("rect")) {
                fill(pixels, width, x, y, w, h, index(f[5], colours, rgb));
            } else {
                int inset = Integer.parseInt(f[5]);
                // Cells sit side by side, x moving by the cell width per colour, and each is
                // shrunk by inset on every side, so "cells 0 0 16 16 2 A B" fills 12x12 at (2,2)
                // with A and at (18,2) with B.
                for (int i = 6; i < f.length; i++, x += w) {
                    fill(pixels, width, x + inset, y + inset, w - 2 * inset, h - 2 * inset, index(f[i], colours, rgb));
                }
            }
        }
        png(name, width, pixels, colours != null ? colours : toArray(rgb), colours != null || rgb.get(0) == -1);
    }

    /**
     * Palette images take the colour as a decimal index as it stands. RGB images take hex, add
     * unseen values to rgb and return their position, so with background 000000 the first FF0000
     * gets index 1 and later ones reuse it. A transparent background's -1 never matches a parsed
     * colour, so index 0 stays the only transparent entry.
     */
    static int index(String colour, int[] palette, List<Integer> rgb) {
        if (palette != null) {
            return Integer.parseInt(colour);
        }
        int value = Integer.parseInt(colour, 16);
        if (!rgb.contains(value)) {
            rgb.add(value);
        }
        return rgb.indexOf(value);
    }

    static int[] toArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Row-major with no clipping: the rectangle must lie inside the image, or writes wrap into the
     * next row or run past the array.
     */
    static void fill(byte[] pixels, int width, int x, int y, int w, int h, int colour) {
        for (int row = y; row < y + h; row++) {
            for (int column = x; column < x + w; column++) {
                pixels[row * width + column] = (byte) colour;
            }
        }
    }

    /** An 8-bit indexed PNG: IHDR, PLTE right after it (data at byte 41), tRNS, IDAT, IEND. */
    static void png(String name, int width, byte[] pixels, int[] colours, boolean transparent) throws IOException {
        // Height is recovered from the buffer size, since images allocated width times H bytes.
        int height = pixels.length / width;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(width);
        ihdr.writeInt(height);
        // Bit depth 8, colour type 3 (indexed), then compression, filter and interlace methods all
        // 0.
        ihdr.write(new byte[] {8, 3, 0, 0, 0});
        data.write(chunk("IHDR", header.toByteArray()));
        // Cloned so a palette held in the palettes map is not changed; the mask turns a -1
        // background into 0xFFFFFF, a valid 24-bit entry that tRNS then makes invisible.
        int[] opaque = colours.clone();
        opaque[0] &= 0xFFFFFF;
        data.write(plte(opaque));
        if (transparent) {
            // A single tRNS byte gives alpha 0 to palette index 0 only; all higher indices stay
            // opaque.
            data.write(chunk("tRNS", new byte[] {0}));
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // The deflater must be closed, as the try does, before raw is read, so the zlib stream
        // IDAT expects is finished.
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
            for (int row = 0; row < height; row++) {
                // Each scanline starts with filter type 0, so the raw indices follow unchanged.
                deflate.write(0);
                deflate.write(pixels, row * width, width);
            }
        }
        data.write(chunk("IDAT", raw.toByteArray()));
        data.write(chunk("IEND", new byte[0]));
        write(name, bytes);
    }

    /**
     * An entry is an entry line, then attack, body and anchor lines whose values go to head one
     * byte each in order, frame and action lines, and an end line that appends frame count,
     * frames, action count and actions to head. Every other line needs an entry line before it.
     */
    static void anime(List<String> lines) throws IOException {
        List<ByteArrayOutputStream> entries = new ArrayList<>();
        ByteArrayOutputStream frames = null;
        ByteArrayOutputStream actions = null;
        ByteArrayOutputStream head = null;
        int frameCount = 0;
        int actionCount = 0;
        for (String line : lines) {
            String[] f = fields(line);
            DataOutputStream data;
            switch (f[0]) {
                case "entry":
                    head = new ByteArrayOutputStream();
                    frames = new ByteArrayOutputStream();
                    actions = new ByteArrayOutputStream();
                    frameCount = 0;
                    actionCount = 0;
                    break;
                case "attack":
                case "body":
                case "anchor":
                    for (int i = 1; i < f.length; i++) {
                        head.write(Integer.parseInt(f[i]));
                    }
                    break;
                case "frame":
                    data = new DataOutputStream(frames);
                    // A frame record is 8 bytes: two 16-bit shorts and four single bytes.
                    data.writeShort(Integer.parseInt(f[1]));
                    data.writeShort(Integer.parseInt(f[2]));
                    for (int i = 3; i < 7; i++) {
                        data.writeByte(Integer.parseInt(f[i]));
                    }
                    frameCount++;
                    break;
                case "action":
                    // An action is its id byte, a count byte, then that many bytes, one per
                    // remaining field.
                    actions.write(Integer.parseInt(f[1]));
                    actions.write(f.length - 2);
                    for (int i = 2; i < f.length; i++) {
                        actions.write(Integer.parseInt(f[i]));
                    }
                    actionCount++;
                    break;
                case "end":
                    head.write(frameCount);
                    frames.writeTo(head);
                    head.write(actionCount);
                    actions.writeTo(head);
                    entries.add(head);
                    break;
                default:
                    throw new IOException("anime.txt: " + line);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(entries.size());
        // Offsets count from the file start, past the count byte and one 2-byte offset per entry,
        // so two entries of 20 and 30 bytes get offsets 5 and 25.
        int offset = 1 + 2 * entries.size();
        for (ByteArrayOutputStream entry : entries) {
            data.writeShort(offset);
            offset += entry.size();
        }
        for (ByteArrayOutputStream entry : entries) {
            entry.writeTo(data);
        }
        write("anime.bin", bytes);
    }

    /**
     * Any line that is not a legend line is taken as a map header whatever its first word, and
     * legend characters must be defined above the maps that use them, since legend.get gives null
     * for unknown ones.
     */
    static void maps(List<String> lines) throws IOException {
        Map<Character, Short> legend = new HashMap<>();
        // Exactly 18 slots: every id from 0 to 17 must appear, since the table below reads each
        // slot's size.
        ByteArrayOutputStream[] maps = new ByteArrayOutputStream[18];
        for (int i = 0; i < lines.size(); i++) {
            String[] f = fields(lines.get(i));
            if (f[0].equals("legend")) {
                legend.put(f[1].charAt(0), (short) Integer.parseInt(f[2], 16));
                continue;
            }
            // map ID NAME COLOUR MAIN VARIANT OVERLAY VARIANT
            int id = Integer.parseInt(f[1]);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            List<String> rows = new ArrayList<>();
            // Rows run until the next trigger, kinds or end line; each is trimmed but not cut at
            // '#', and the map width is taken from the first row alone.
            while (!lines.get(i + 1).startsWith("trigger") && !lines.get(i + 1).startsWith("kinds") && !lines.get(i + 1).startsWith("end")) {
                rows.add(lines.get(++i).trim());
            }
            data.writeByte(rows.get(0).length());
            data.writeByte(rows.size());
            for (String row : rows) {
                for (char c : row.toCharArray()) {
                    data.writeShort(legend.get(c));
                }
            }
            data.writeUTF(f[2]);
            for (int j = 3; j < 8; j++) {
                data.writeByte(Integer.parseInt(f[j]));
            }
            // A fixed zero byte follows the five header bytes.
            data.writeByte(0);
            ByteArrayOutputStream triggers = new ByteArrayOutputStream();
            ByteArrayOutputStream spawns = new ByteArrayOutputStream();
            int triggerCount = 0;
            int spawnCount = 0;
            String[] kinds = null;
            // Each line up to end is a trigger, a kinds line or, for any other keyword, a spawn;
            // values are written one byte each and the counts are single bytes.
            for (String[] g = fields(lines.get(++i)); !g[0].equals("end"); g = fields(lines.get(++i))) {
                if (g[0].equals("kinds")) {
                    kinds = g;
                    continue;
                }
                for (int j = 1; j < g.length; j++) {
                    (g[0].equals("trigger") ? triggers : spawns).write(Integer.parseInt(g[j]));
                }
                if (g[0].equals("trigger")) {
                    triggerCount++;
                } else {
                    spawnCount++;
                }
            }
            data.writeByte(triggerCount);
            triggers.writeTo(data);
            // Map 0 stores only its triggers; maps above 0 need a kinds line, whose field count
            // minus one and values are written before the spawns.
            if (id > 0) {
                data.writeByte(kinds.length - 1);
                for (int j = 1; j < kinds.length; j++) {
                    data.writeByte(Integer.parseInt(kinds[j]));
                }
                data.writeByte(spawnCount);
                spawns.writeTo(data);
            }
            maps[id] = bytes;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Offsets start at 0 just past the 36-byte table, so maps of 100 and 80 bytes give offsets
        // 0, 100 and then 180 for the third.
        int offset = 0;
        for (ByteArrayOutputStream map : maps) {
            data.writeShort(offset);
            offset += map.size();
        }
        for (ByteArrayOutputStream map : maps) {
            map.writeTo(data);
        }
        write("map.bin", bytes);
    }
}
