/*
 * Reads and rewrites the string pool of a binary XML document whose pool chunk starts right after
 * the 8-byte file header. strings decodes each pool entry through its offset table. replaceStrings
 * reuses that list, substitutes matching values and re-encodes every string in the pool's own
 * encoding. It then rebuilds the offset table and size fields and splices the new chunk between
 * the file header and the untouched rest of the file. Style offsets and style data are carried
 * over byte for byte.
 */
package ru.brasanex.launcher;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Чтение и замена строк в string pool бинарного XML (AXML). */
final class ExAxml {
    /**
     * All header fields are little-endian and read from the chunk at byte 8. Each table entry is
     * relative to the strings start, which is itself relative to the chunk start.
     */
    static List<String> strings(byte[] xml) {
        if (le16(xml, 8) != CHUNK_STRING_POOL) throw new IllegalArgumentException("нет таблицы строк");
        int headerSize = le16(xml, 10);
        int count = le32(xml, 16), flags = le32(xml, 24), start = le32(xml, 28);
        boolean utf8 = (flags & FLAG_UTF8) != 0;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Example: a strings start of 0x60 and a table entry of 0x10 give 8 + 0x60 + 0x10 =
            // 0x78.
            int off = 8 + start + le32(xml, 8 + headerSize + i * 4);
            out.add(readString(xml, off, utf8));
        }
        return out;
    }

    static byte[] replaceStrings(byte[] xml, Map<String, String> replacements) {
        if (le16(xml, 8) != CHUNK_STRING_POOL) throw new IllegalArgumentException("нет таблицы строк");
        int headerSize = le16(xml, 10), chunkSize = le32(xml, 12), count = le32(xml, 16);
        int styleCount = le32(xml, 20), flags = le32(xml, 24), start = le32(xml, 28), styles = le32(xml, 32);
        boolean utf8 = (flags & FLAG_UTF8) != 0;
        // Lookup is by exact value, so every pool entry equal to a key is replaced, and entries
        // without a key keep their text.
        List<String> strings = strings(xml);
        for (int i = 0; i < strings.size(); i++) {
            String repl = replacements.get(strings.get(i));
            if (repl != null) strings.set(i, repl);
        }
        // The style offset table follows the string offset table directly and is kept unchanged.
        byte[] styleOffsets = new byte[styleCount * 4];
        System.arraycopy(xml, 8 + headerSize + count * 4, styleOffsets, 0, styleOffsets.length);
        byte[] styleData = new byte[0];
        if (styleCount > 0 && styles > 0) {
            int srcStyles = 8 + styles;
            // Style data runs from the styles start to the chunk end, and Math.max keeps the array
            // length from going negative.
            styleData = new byte[Math.max(0, 8 + chunkSize - srcStyles)];
            System.arraycopy(xml, srcStyles, styleData, 0, styleData.length);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] offsets = new byte[count * 4];
        for (int i = 0; i < count; i++) {
            // Each offset is the string's position inside the new data block, recorded before its
            // bytes are written.
            put32(offsets, i * 4, data.size());
            byte[] encoded = encode(strings.get(i), utf8);
            data.write(encoded, 0, encoded.length);
        }
        while (data.size() % 4 != 0) data.write(0);
        // The new strings start is relative to the chunk and comes after the header, the string
        // offset table and the style offset table.
        int newStart = headerSize + offsets.length + styleOffsets.length;
        int newStyle = styleCount > 0 ? newStart + data.size() : 0;
        int newChunkSize = newStart + data.size() + styleData.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[8];
        System.arraycopy(xml, 0, header, 0, 8);
        // The total size at offset 4 shifts by the chunk's growth, so a 1000-byte file whose chunk
        // goes from 400 to 420 bytes becomes 1020.
        put32(header, 4, le32(xml, 4) - chunkSize + newChunkSize);
        out.write(header, 0, header.length);
        byte[] sp = new byte[headerSize];
        System.arraycopy(xml, 8, sp, 0, sp.length);
        // Offsets 4, 20 and 24 here are the chunk-relative fields 12, 28 and 32: chunk size,
        // strings start and styles start.
        put32(sp, 4, newChunkSize);
        put32(sp, 20, newStart);
        put32(sp, 24, newStyle);
        out.write(sp, 0, sp.length);
        out.write(offsets, 0, offsets.length);
        out.write(styleOffsets, 0, styleOffsets.length);
        out.write(data.toByteArray(), 0, data.size());
        out.write(styleData, 0, styleData.length);
        // Everything after the original chunk is appended unchanged.
        int restStart = 8 + chunkSize;
        out.write(xml, restStart, xml.length - restStart);
        return out.toByteArray();
    }

    private static String readString(byte[] xml, int off, boolean utf8) {
        if (utf8) {
            int[] pos = {off};
            // A UTF-8 entry stores two lengths; the first, a character count, is skipped and the
            // second gives the byte count.
            readLength8(xml, pos);
            int bytes = readLength8(xml, pos);
            return new String(xml, pos[0], bytes, StandardCharsets.UTF_8);
        }
        int len = le16(xml, off), o = off + 2;
        // If the high bit is set, the low 15 bits are the upper half of a 31-bit length and the
        // next 16 bits are the lower half.
        if ((len & 0x8000) != 0) { len = ((len & 0x7fff) << 16) | le16(xml, o); o += 2; }
        byte[] utf16 = new byte[len * 2];
        System.arraycopy(xml, o, utf16, 0, utf16.length);
        return new String(utf16, StandardCharsets.UTF_16LE);
    }

    private static int readLength8(byte[] xml, int[] pos) {
        int first = xml[pos[0]++] & 0xff;
        // Bytes 0x80 0xC8 give (0 << 8) | 200 = 200, while a single byte below 0x80 is the length
        // itself.
        return (first & 0x80) != 0 ? ((first & 0x7f) << 8) | (xml[pos[0]++] & 0xff) : first;
    }

    private static byte[] encode(String value, boolean utf8) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (utf8) {
            byte[] data = value.getBytes(StandardCharsets.UTF_8);
            // Mirrors readString's two lengths, followed by a zero terminator.
            writeLength8(out, value.length());
            writeLength8(out, data.length);
            out.write(data, 0, data.length);
            out.write(0);
        } else {
            byte[] data = value.getBytes(StandardCharsets.UTF_16LE);
            int len = data.length / 2;
            // A length of 0x9000 is written as 00 80 00 90, which readString decodes back to
            // 0x9000.
            if (len >= 0x8000) {
                out.write((len >> 16) & 0xff);
                out.write(0x80 | ((len >> 24) & 0x7f));
            }
            out.write(len & 0xff);
            out.write((len >> 8) & 0xff);
            out.write(data, 0, data.length);
            out.write(0);
            out.write(0);
        }
        return out.toByteArray();
    }

    private static void writeLength8(ByteArrayOutputStream out, int len) {
        // Mirrors readLength8, so lengths up to 15 bits use the two-byte form.
        if (len >= 0x80) out.write(0x80 | ((len >> 8) & 0x7f));
        out.write(len & 0xff);
    }

    private static int le32(byte[] d, int o) {
        return (d[o] & 255) | ((d[o + 1] & 255) << 8) | ((d[o + 2] & 255) << 16) | ((d[o + 3] & 255) << 24);
    }

    private static int le16(byte[] d, int o) {
        return (d[o] & 255) | ((d[o + 1] & 255) << 8);
    }

    private static void put32(byte[] d, int o, int v) {
        d[o] = (byte) v;
        d[o + 1] = (byte) (v >> 8);
        d[o + 2] = (byte) (v >> 16);
        d[o + 3] = (byte) (v >> 24);
    }

    private static final int CHUNK_STRING_POOL = 0x0001;
    private static final int FLAG_UTF8 = 0x100;

    private ExAxml() {
    }
}
