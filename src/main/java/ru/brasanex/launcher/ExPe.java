/*
 * Walks a folder tree and rewrites each Windows image in place so that every section's bytes sit
 * at the file offset equal to its RVA. prepare runs once per folder, guarded by a marker file.
 * walk recurses through subfolders and hands files with image extensions to relay. relay reads the
 * headers into one buffer, works out the old and new place of each section, and patches the
 * headers. It then builds a temporary copy with the sections at their RVAs, moves the trailing
 * data and the offsets that point into it, fixes the checksum, and renames the copy over the
 * original.
 */
package ru.brasanex.launcher;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Перекладка программ Windows (PE-образов) под правила Android.
 *
 * <p>Wine's own DLLs are built with 512-byte file alignment, so their sections sit in the file at
 * offsets that are not page multiples and cannot be mapped page by page. Each image is re-laid so
 * that every section's bytes sit at the file offset equal to its RVA, with FileAlignment equal to
 * SectionAlignment. Data after the last section (a signature, a symbol table, an installer's
 * payload) moves along behind it, and the file offsets that point into it follow.
 *
 * <p>The checksum is recomputed when the image had one and stays zero when it had none.
 */
final class ExPe {

    /** Marker of a finished pass; callers delete it to have the folder done again. */
    static final String MARKER = ".ex-pe";

    /**
     * Matched against the lower-cased name with endsWith, so "GAME.EXE" counts as an image.
     */
    private static final String[] IMAGES = {".exe", ".dll", ".drv", ".sys", ".ocx", ".cpl", ".acm", ".ax"};
    /**
     * Buffer size for copy and checksum, 1 MiB, so large images stream through a fixed buffer.
     */
    private static final int COPY = 1 << 20;

    /** Re-lays every Windows image under folder, once per folder. */
    static void prepare(File folder, Ex.Progress progress) {
        File marker = new File(folder, MARKER);
        // A missing folder or an existing marker ends the call before any message is shown.
        if (!folder.isDirectory() || marker.exists()) return;
        progress.say("Перекладываем программы Windows под правила Android…");
        int[] counts = new int[3];   // images seen, re-laid, failed
        walk(folder, counts, progress);
        progress.say("Программ Windows: " + counts[0] + ", переложено: " + counts[1]
                + (counts[2] > 0 ? ", не удалось: " + counts[2] : "") + ".");
        // A failed image keeps the folder unmarked, so the next pass tries it again.
        if (counts[2] == 0) Ex.write(marker, counts[1] + "\n");
    }

    /**
     * Depth-first, with counts shared across the recursion so the totals cover the whole tree. A
     * file that relay rejects with -1 is not counted at all, while one that throws counts as both
     * seen and failed.
     */
    private static void walk(File dir, int[] counts, Ex.Progress progress) {
        File[] kids = dir.listFiles();
        // listFiles returns null for an unreadable folder, which is then skipped without being
        // counted.
        if (kids == null) return;
        for (File f : kids) {
            // Links are left alone: their targets are images of their own or lie outside.
            if (Unpack.isLink(f)) continue;
            if (f.isDirectory()) {
                walk(f, counts, progress);
                continue;
            }
            String name = f.getName().toLowerCase(Locale.ROOT);
            boolean image = false;
            for (String ext : IMAGES) image |= name.endsWith(ext);
            if (!image) continue;
            try {
                int result = relay(f);
                if (result >= 0) counts[0]++;
                if (result > 0) counts[1]++;
            } catch (Exception e) {
                counts[0]++;
                counts[2]++;
                // The failure is reported and the walk goes on with the next file.
                progress.say("не переложилась " + f.getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Re-lays one file. Returns -1 when it is no PE image (or not one that can be laid out),
     * 0 when it is already laid out, 1 when it was re-laid.
     */
    static int relay(File file) throws Exception {
        // Ends up holding every byte from offset 0 through the end of the section table, read
        // once, then patched and written back as the new header block.
        ByteBuffer head;
        long length;
        int pe, sections, count, opt, sectionAlign, fileAlign, headers;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            length = in.length();
            // Anything shorter than the 64-byte DOS header is not an image.
            if (length < 0x40) return -1;
            byte[] dos = new byte[0x40];
            in.readFully(dos);
            ByteBuffer d = ByteBuffer.wrap(dos).order(ByteOrder.LITTLE_ENDIAN);
            if (d.getShort(0) != 0x5A4D) return -1;
            pe = d.getInt(0x3C);
            // The offset at 0x3C points to the PE signature and must leave room for it plus the
            // 20-byte COFF header.
            if (pe < 0 || pe + 24L > length) return -1;
            byte[] coff = new byte[24];
            in.seek(pe);
            in.readFully(coff);
            ByteBuffer c = ByteBuffer.wrap(coff).order(ByteOrder.LITTLE_ENDIAN);
            if (c.getInt(0) != 0x00004550) return -1;
            count = c.getShort(6) & 0xFFFF;
            opt = pe + 24;
            // The section table follows the optional header, whose 16-bit size sits at COFF offset
            // 20. For example, pe 0x80 with a 0xE0-byte optional header puts the table at 0x80 +
            // 24 + 0xE0 = 0x178.
            sections = opt + (c.getShort(20) & 0xFFFF);
            long end = sections + 40L * count;
            // Each section header is 40 bytes. A table running past the file or past 64 MiB is
            // refused, which also keeps the int cast below in range.
            if (count == 0 || end > length || end > (64 << 20)) return -1;
            byte[] all = new byte[(int) end];
            in.seek(0);
            in.readFully(all);
            head = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
        }
        int magic = head.getShort(opt) & 0xFFFF;
        // Only PE32 (0x10B) and PE32+ (0x20B) are handled; the alignment, SizeOfHeaders and
        // checksum offsets used here are the same in both.
        if (magic != 0x10B && magic != 0x20B) return -1;
        sectionAlign = head.getInt(opt + 32);
        fileAlign = head.getInt(opt + 36);
        headers = head.getInt(opt + 60);
        // SectionAlignment must be a positive power of two, so align rounds to real page
        // multiples.
        if (sectionAlign <= 0 || Integer.bitCount(sectionAlign) != 1) return -1;

        // Old and new places of each section's bytes.
        long[] from = new long[count], size = new long[count], to = new long[count], room = new long[count];
        // Already laid out only when FileAlignment equals SectionAlignment and every section with
        // file data already sits at its RVA.
        boolean laid = fileAlign == sectionAlign;
        // oldEnd is where section data ends in the old file, newEnd where it will end in the new
        // one. next holds the RVA of the section above, because the loop runs from the last
        // section down.
        long oldEnd = headers, newEnd = align(headers, sectionAlign), next = Long.MAX_VALUE;
        for (int i = count - 1; i >= 0; i--) {
            int s = sections + 40 * i;
            long virtualSize = head.getInt(s + 8) & 0xFFFFFFFFL;
            long rva = head.getInt(s + 12) & 0xFFFFFFFFL;
            long raw = head.getInt(s + 16) & 0xFFFFFFFFL;
            long at = head.getInt(s + 20) & 0xFFFFFFFFL;
            // Sections must climb in address, each on a page of its own, clear of the headers.
            if (rva % sectionAlign != 0 || rva < align(headers, sectionAlign) || rva >= next) return -1;
            // A section with no file data keeps zeros in from, size and to and is skipped when
            // writing, but it still bounds the section below it.
            if (raw == 0 || at == 0) {
                next = rva;
                continue;
            }
            from[i] = at;
            // Bytes past the end of the file or past the section's pages are never mapped.
            long span = Math.min(align(virtualSize == 0 ? raw : virtualSize, sectionAlign), next - rva);
            // The raw size, capped by span and by what remains of the file, and clamped at 0 when
            // at lies past the end. For example, raw 0x1200 with span 0x1000 copies 0x1000.
            size[i] = Math.max(0, Math.min(raw, Math.min(span, length - at)));
            to[i] = rva;
            // The copied size rounded up to a page becomes the new SizeOfRawData. It is 0 when
            // nothing could be copied.
            room[i] = align(size[i], sectionAlign);
            laid &= at == rva;
            // Uses the full raw size clipped to the file, so the trailing data starts after every
            // section's old bytes.
            oldEnd = Math.max(oldEnd, Math.min(length, at + raw));
            newEnd = Math.max(newEnd, rva + room[i]);
            next = rva;
        }
        if (laid) return 0;
        // How far the trailing data moves. For example, an old end of 0x5200 and a new end of
        // 0x6000 give a shift of 0xE00; nothing here keeps the shift from being negative.
        long shift = newEnd - oldEnd;

        // The headers with the new layout.
        head.putInt(opt + 36, sectionAlign);
        // SizeOfHeaders is rounded up to a page; the first section's RVA was already checked to be
        // at or above this.
        head.putInt(opt + 60, (int) align(headers, sectionAlign));
        for (int i = 0; i < count; i++) {
            if (to[i] == 0) continue;
            // A section whose bytes lie past the end of the file keeps none.
            head.putInt(sections + 40 * i + 16, (int) room[i]);
            // PointerToRawData becomes the RVA itself.
            head.putInt(sections + 40 * i + 20, room[i] == 0 ? 0 : (int) to[i]);
        }
        // The COFF symbol table, when there is one, lies in the data after the sections.
        long symbols = head.getInt(pe + 12) & 0xFFFFFFFFL;
        // Offsets at or past oldEnd lie in the trailing data and move by shift; smaller ones stay
        // as they are.
        if (symbols >= oldEnd) head.putInt(pe + 12, (int) (symbols + shift));
        // The security directory holds a file offset, not an RVA: it follows the data it names.
        int directories = opt + (magic == 0x10B ? 96 : 112);
        int entries = head.getInt(directories - 4);
        // Each directory entry is 8 bytes: entry 4 is security and entry 6 is debug.
        int security = directories + 4 * 8, debug = directories + 6 * 8;
        // Read only when the header declares the entry and it lies within the bytes read;
        // otherwise it is treated as 0.
        long certificate = entries > 4 && security + 8 <= head.capacity() ? head.getInt(security) & 0xFFFFFFFFL : 0;
        if (certificate >= oldEnd) head.putInt(security, (int) (certificate + shift));
        long debugAt = entries > 6 && debug + 8 <= head.capacity() ? head.getInt(debug) & 0xFFFFFFFFL : 0;
        // The debug directory is given by RVA. In the new file that RVA is also its file offset,
        // so the loop below reads the entries there.
        long debugSize = debugAt == 0 ? 0 : head.getInt(debug + 4) & 0xFFFFFFFFL;
        long checksum = head.getInt(opt + 64) & 0xFFFFFFFFL;
        // Zeroed in the new headers and recomputed below only when the old value was non-zero.
        head.putInt(opt + 64, 0);

        // The new image is built next to the original and renamed over it only once complete, so a
        // failure leaves the original untouched.
        File temp = new File(file.getPath() + ".ex-pe-tmp");
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             RandomAccessFile out = new RandomAccessFile(temp, "rw")) {
            // Empties a temp file left behind by an earlier failed pass.
            out.setLength(0);
            // The old headers up to SizeOfHeaders, then the patched table over them.
            copy(in, 0, out, 0, Math.min(headers, length));
            out.seek(0);
            // The patched headers and section table overwrite the copied ones; bytes between the
            // table's end and SizeOfHeaders keep their old content.
            out.write(head.array());
            for (int i = 0; i < count; i++) {
                // Sections are copied to their RVAs; room[i] of 0 skips those whose data lay
                // wholly past the old file's end.
                if (room[i] > 0) copy(in, from[i], out, to[i], size[i]);
            }
            // Fixes the file length at newEnd before the trailing data is appended, so a short
            // last section still ends on its page boundary.
            out.setLength(newEnd);
            copy(in, oldEnd, out, newEnd, length - oldEnd);
            // Debug entries name their data by file offset too: mapped data now sits at its RVA.
            for (long e = debugAt; debugSize >= 28 && e + 28 <= debugAt + debugSize && e + 28 <= newEnd; e += 28) {
                out.seek(e + 20);
                // PE fields are little-endian while RandomAccessFile reads big-endian, hence
                // reverseBytes. Offset 20 holds AddressOfRawData and offset 24 holds
                // PointerToRawData.
                long rva = Integer.reverseBytes(out.readInt()) & 0xFFFFFFFFL;
                long at = Integer.reverseBytes(out.readInt()) & 0xFFFFFFFFL;
                out.seek(e + 24);
                // Mapped data gets its RVA as file offset, unmapped data in the trailing part
                // moves by shift, and anything else keeps its offset.
                out.writeInt(Integer.reverseBytes((int) (rva != 0 ? rva : at >= oldEnd ? at + shift : at)));
            }
            if (checksum != 0) {
                // Computed over the finished temp file, skipping the checksum field itself.
                int sum = (int) checksum(out, opt + 64);
                out.seek(opt + 64);
                out.writeInt(Integer.reverseBytes(sum));
            }
        } catch (Exception e) {
            temp.delete();
            throw e;
        }
        // Read before the rename replaces the file, then set again on the new file for all users.
        boolean executable = file.canExecute();
        // On a failed rename the temp copy is removed and the original stays as it was.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new java.io.IOException("файл занят");
        }
        if (executable) file.setExecutable(true, false);
        return 1;
    }

    private static long align(long value, long alignment) {
        // Rounds up to a multiple: align(0x1234, 0x1000) = 0x2000, and align(0x2000, 0x1000) stays
        // 0x2000.
        return (value + alignment - 1) / alignment * alignment;
    }

    private static void copy(RandomAccessFile in, long from, RandomAccessFile out, long to, long bytes)
            throws Exception {
        // At most 1 MiB, and at least one byte so that a zero-length copy still gets a valid
        // array.
        byte[] buffer = new byte[(int) Math.min(COPY, Math.max(bytes, 1))];
        in.seek(from);
        out.seek(to);
        while (bytes > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, bytes));
            // Stops early at the source's end; callers have already clipped the sizes to the file
            // length.
            if (n <= 0) break;
            out.write(buffer, 0, n);
            bytes -= n;
        }
    }

    /** The PE checksum: 16-bit one's-complement-style sum of the file without its checksum field, plus its length. */
    private static long checksum(RandomAccessFile file, long field) throws Exception {
        // Sums 16-bit little-endian words, folding the carry back in after every add.
        long sum = 0, position = 0, length = file.length();
        byte[] buffer = new byte[COPY];
        file.seek(0);
        while (position < length) {
            int n = (int) Math.min(buffer.length, length - position);
            file.readFully(buffer, 0, n);
            // The chunk size is even, so a word never straddles two chunks; only a final odd byte
            // is summed alone.
            for (int i = 0; i < n; i += 2) {
                long at = position + i;
                // Any word that starts inside the 4-byte checksum field is left out.
                if (at >= field && at < field + 4) continue;
                int word = (buffer[i] & 0xFF) | (i + 1 < n ? (buffer[i + 1] & 0xFF) << 8 : 0);
                sum += word;
                sum = (sum & 0xFFFF) + (sum >>> 16);
            }
            position += n;
        }
        // A last fold, then the file length is added. For example, a folded sum of 0x1234 in a
        // 0x6000-byte file gives 0x7234.
        return ((sum & 0xFFFF) + (sum >>> 16) + length) & 0xFFFFFFFFL;
    }

    private ExPe() {}
}
