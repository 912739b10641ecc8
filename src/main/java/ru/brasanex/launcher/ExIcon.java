/*
 * Extracts a Windows executable's icon as PNG bytes by reading its PE headers directly from the
 * file. The constructor records the section table, used to map RVAs to file offsets, and the file
 * offset of the resource directory, or -1 when there is none. extract walks the resource tree to
 * the first icon group, picks that group's largest entry and fetches its image. It returns the
 * image as is when it is already PNG, or converts the DIB with png. Missing pieces give null;
 * reads past the end of a damaged file throw.
 */
package ru.brasanex.launcher;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Своя иконка игры из ресурсов её .exe: самая крупная картинка первой группы иконок, в PNG.
 */
final class ExIcon {

    private static final int RT_ICON = 3;
    private static final int RT_GROUP_ICON = 14;
    private static final int MAX_IMAGE = 4 << 20;

    private final RandomAccessFile file;
    private final long[] rva, at, size;
    private final long resources;

    private ExIcon(RandomAccessFile file) throws Exception {
        this.file = file;
        // Offset 0x3C of the DOS header holds the PE header's offset. Files shorter than the DOS
        // header or without its MZ signature get -1.
        int pe = file.length() < 0x40 || u16(0) != 0x5A4D ? -1 : u32(0x3C);
        boolean image = pe > 0 && pe + 24L <= file.length() && u32(pe) == 0x00004550;
        // A file that is no PE image has no sections and so no icon.
        int count = image ? u16(pe + 6) : 0;
        int opt = pe + 24;
        // The data directories follow the optional header's fixed part: 112 bytes in for PE32+
        // (magic 0x20B), 96 bytes in for PE32.
        int directories = image ? opt + (u16(opt) == 0x20B ? 112 : 96) : 0;
        // The section table follows the optional header, whose size is stored at pe + 20.
        int sections = image ? opt + u16(pe + 20) : 0;
        rva = new long[count];
        at = new long[count];
        size = new long[count];
        for (int i = 0; i < count; i++) {
            // Each section header is 40 bytes long.
            int s = sections + 40 * i;
            rva[i] = u32(s + 12) & 0xFFFFFFFFL;
            size[i] = u32(s + 16) & 0xFFFFFFFFL;
            at[i] = u32(s + 20) & 0xFFFFFFFFL;
        }
        // The resource directory is entry 2; no entry means no resources.
        resources = image && u32(directories - 4) > 2 ? offset(u32(directories + 16) & 0xFFFFFFFFL) : -1;
    }

    /** PNG bytes of the exe's own icon, or null when it has none. */
    static byte[] extract(File exe) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(exe, "r")) {
            ExIcon pe = new ExIcon(file);
            if (pe.resources < 0) return null;
            byte[] group = pe.resource(RT_GROUP_ICON, -1);
            if (group == null || group.length < 6) return null;
            ByteBuffer g = ByteBuffer.wrap(group).order(ByteOrder.LITTLE_ENDIAN);
            // GRPICONDIR: 6 bytes, then 14-byte entries; width 0 stands for 256.
            int best = -1;
            long bestScore = -1;
            // The loop stops at the stated count or at the end of the group data, whichever comes
            // first.
            for (int i = 0, n = g.getShort(4) & 0xFFFF; i < n && 6 + 14 * (i + 1) <= group.length; i++) {
                int e = 6 + 14 * i;
                int width = (g.get(e) & 0xFF) == 0 ? 256 : g.get(e) & 0xFF;
                int height = (g.get(e + 1) & 0xFF) == 0 ? 256 : g.get(e + 1) & 0xFF;
                // For bit depths below 64, area decides and bit depth only breaks ties. Example:
                // 256×256 at 32 bits scores 4194336, beating 48×48 at 32 bits, which scores
                // 147488.
                long score = (long) width * height * 64 + (g.getShort(e + 6) & 0xFFFF);
                if (score > bestScore) {
                    bestScore = score;
                    // The last two bytes of an entry are the RT_ICON id of that image.
                    best = g.getShort(e + 12) & 0xFFFF;
                }
            }
            byte[] image = best < 0 ? null : pe.resource(RT_ICON, best);
            if (image == null || image.length < 40) return null;
            if ((image[0] & 0xFF) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G') return image;
            return png(image);
        }
    }

    /** The first language of resource type/id (id -1: the first entry of that type), or null. */
    private byte[] resource(int type, int id) throws Exception {
        // The tree has three levels (type, then name or id, then language); each entry() call
        // gives the next directory's file offset.
        long names = entry(resources, type);
        if (names < 0) return null;
        long languages = entry(names, id);
        if (languages < 0) return null;
        long leaf = entry(languages, -1);
        if (leaf < 0) return null;
        // IMAGE_RESOURCE_DATA_ENTRY: the data's RVA and size.
        long data = offset(u32(leaf) & 0xFFFFFFFFL);
        long length = u32(leaf + 4) & 0xFFFFFFFFL;
        // length is capped before the cast to int, so the array size never overflows.
        if (data < 0 || length > MAX_IMAGE || data + length > file.length()) return null;
        byte[] out = new byte[(int) length];
        file.seek(data);
        file.readFully(out);
        return out;
    }

    /** File offset of what a directory's entry with this id (-1: its first entry) points to, or -1. */
    private long entry(long directory, int id) throws Exception {
        int named = u16(directory + 12), ids = u16(directory + 14);
        for (int i = 0; i < named + ids; i++) {
            long e = directory + 16 + 8L * i;
            int name = u32(e);
            // u32 is signed, so a named entry, whose high bit is set, is negative and never
            // matches an id. id -1 takes the first entry of either kind.
            if (id >= 0 && (name < 0 || name != id)) continue;
            // The high bit marks a subdirectory; both kinds are offsets from the resource root.
            return resources + (u32(e + 4) & 0x7FFFFFFFL);
        }
        return -1;
    }

    /** The file offset of an RVA, through the section that holds it; -1 when none does. */
    private long offset(long address) {
        for (int i = 0; i < rva.length; i++) {
            // Example: rva 0x1000, size 0x2000 and at 0x400 map address 0x1800 to file offset
            // 0xC00.
            if (address >= rva[i] && address < rva[i] + size[i]) return at[i] + address - rva[i];
        }
        return -1;
    }

    private int u16(long position) throws Exception {
        file.seek(position);
        return Short.reverseBytes(file.readShort()) & 0xFFFF;
    }

    private int u32(long position) throws Exception {
        file.seek(position);
        return Integer.reverseBytes(file.readInt());
    }

    /** An icon image kept as a DIB (colour rows, then the 1-bit AND mask, both bottom up) → PNG. */
    private static byte[] png(byte[] dib) {
        ByteBuffer b = ByteBuffer.wrap(dib).order(ByteOrder.LITTLE_ENDIAN);
        // The DIB height counts colour rows plus mask rows, hence the halving.
        int header = b.getInt(0), width = b.getInt(4), height = Math.abs(b.getInt(8)) / 2;
        int bits = b.getShort(14) & 0xFFFF;
        if (width <= 0 || height <= 0 || width > 1024 || height > 1024
                || (bits != 32 && bits != 24 && bits != 8 && bits != 4 && bits != 1)) return null;
        int colours = bits <= 8 ? (b.getInt(32) != 0 ? b.getInt(32) : 1 << bits) : 0;
        int pixels = header + colours * 4;
        // Rows are padded to 4 bytes. Example: width 48 at 24 bits gives a stride of (1152 + 31) /
        // 32 * 4 = 144 bytes, and a mask stride of (48 + 31) / 32 * 4 = 8.
        int stride = (width * bits + 31) / 32 * 4, maskStride = (width + 31) / 32 * 4;
        int mask = pixels + stride * height;
        // A mask that is cut short is treated as all opaque rather than rejected.
        boolean hasMask = mask + maskStride * height <= dib.length;
        if (mask > dib.length) return null;
        int[] argb = new int[width * height];
        boolean anyAlpha = false;
        for (int y = 0; y < height; y++) {
            int row = pixels + (height - 1 - y) * stride;
            for (int x = 0; x < width; x++) {
                int colour;
                if (bits == 32) {
                    colour = b.getInt(row + 4 * x);
                    anyAlpha |= (colour >>> 24) != 0;
                } else if (bits == 24) {
                    colour = (dib[row + 3 * x] & 0xFF) | (dib[row + 3 * x + 1] & 0xFF) << 8
                            | (dib[row + 3 * x + 2] & 0xFF) << 16;
                } else {
                    int bit = x * bits;
                    // Palette pixels are packed most significant bit first within each byte.
                    int index = ((dib[row + bit / 8] & 0xFF) >> (8 - bits - bit % 8)) & ((1 << bits) - 1);
                    // The palette stores blue, green, red and a reserved byte; read little-endian
                    // this is 0x00RRGGBB, the same layout as ARGB without alpha.
                    colour = index < colours ? b.getInt(header + 4 * index) & 0xFFFFFF : 0;
                }
                argb[y * width + x] = colour;
            }
        }
        // Without alpha of its own (anything but a 32-bit icon with alpha) the AND mask says
        // which pixels show: a set bit is transparent.
        if (!anyAlpha) {
            for (int y = 0; y < height; y++) {
                int row = mask + (height - 1 - y) * maskStride;
                for (int x = 0; x < width; x++) {
                    boolean clear = hasMask && ((dib[row + x / 8] >> (7 - x % 8)) & 1) != 0;
                    argb[y * width + x] = (argb[y * width + x] & 0xFFFFFF) | (clear ? 0 : 0xFF000000);
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
