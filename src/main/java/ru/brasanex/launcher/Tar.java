/*
 * Unpacks a gzip-compressed tar archive into a folder, reading one 512-byte header at a time from
 * a single GZIPInputStream and then streaming or skipping that entry's data. Before an entry is
 * handled, GNU long-name, long-link and pax headers are folded into the name and link target of
 * the header that follows them. Directories, symbolic links, hard links and regular files are
 * written; other entry types, and entries that resolve outside the root, are skipped. Helpers
 * parse NUL-terminated text and octal fields and skip data and padding, so the stream stays on a
 * block boundary. The result is null on success and a message otherwise.
 */
package ru.brasanex.launcher;

import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

final class Tar {

    /**
     * Tar stores headers and data in 512-byte blocks, and each entry's data is padded up to a
     * multiple of this size.
     */
    private static final int BLOCK = 512;

    private Tar() {}

    /**
     * Any exception, including errors from the Os calls, ends the whole extraction and is returned
     * as a message; entries written before it remain on disk. progress may be null.
     */
    static String extract(File gz, File outRoot, Ex.Progress progress) {
        try (InputStream raw = new FileInputStream(gz);
             GZIPInputStream in = new GZIPInputStream(raw, 65536)) {

            byte[] header = new byte[BLOCK];
            byte[] buf = new byte[65536];
            // The root is resolved once, so each entry's canonical target can be checked against
            // it by a string prefix.
            String outCanon = outRoot.getCanonicalPath();
            long files = 0;

            entries:
            while (true) {
                // Extraction ends at end of stream, at a short header, or at the first all-zero
                // block, which marks the end of the archive.
                if (!readFully(in, header, BLOCK) || isEmpty(header)) break;
                String name = readText(header, 0, 100);
                char type = (char) header[156];
                // The size field is 12 octal digits, so "00000001750" parses to 1000 bytes.
                long size = parseOctal(header, 124, 12);

                // GNU long name and long link, pax extended header: the data holds the real name or
                // link target, the next header describes the entry
                String longName = null, longLink = null, paxName = null;
                while (type == 'L' || type == 'K' || type == 'x') {
                    // The extension data is buffered whole, so its size is cast to an int.
                    int dataLen = (int) size;
                    byte[] data = new byte[dataLen];
                    readFully(in, data, dataLen);
                    skipPadding(in, size);
                    // If the stream ends right after an extension record, the outer loop is left
                    // without writing that entry.
                    if (!readFully(in, header, BLOCK)) break entries;
                    if (type == 'L') longName = new String(data, "UTF-8").trim();
                    if (type == 'K') longLink = new String(data, "UTF-8").trim();
                    // pax records: "<length> <key>=<value>\n", the length in bytes counting the whole record
                    for (int at = 0, space, len; type == 'x' && at < dataLen; at += len) {
                        for (space = at; space < dataLen && data[space] != ' '; space++) { }
                        len = Integer.parseInt(new String(data, at, space - at, "UTF-8"));
                        // Parsing stops if a length is too small to cover its own digits and the
                        // space, or runs past the data; any later records are then ignored.
                        if (len <= space - at + 1 || at + len > dataLen) break;
                        String record = new String(data, space + 1, at + len - space - 2, "UTF-8");
                        if (record.startsWith("path=")) paxName = record.substring(5);
                        if (record.startsWith("linkpath=")) longLink = record.substring(9);
                    }
                    // A GNU long name replaces the 100-byte name field of the following header;
                    // without one, that header's own name is used.
                    name = longName != null ? longName : readText(header, 0, 100);
                    type = (char) header[156];
                    size = parseOctal(header, 124, 12);
                }

                // The ustar prefix field is joined in front of the name. A pax path then replaces
                // both.
                String prefix = readText(header, 345, 155);
                if (prefix.length() > 0) name = prefix + "/" + name;
                if (paxName != null) name = paxName;
                // For example, a mode field of "0000644" gives 420, which is octal 644.
                int mode = (int) parseOctal(header, 100, 8);
                String linkName = longLink != null ? longLink : readText(header, 157, 100);

                // A trailing slash marks a directory, whatever the type flag says.
                if (name.endsWith("/")) {
                    name = name.substring(0, name.length() - 1);
                    type = '5';
                }
                // Entries that name the root itself have nothing to write, so only their data and
                // padding are skipped to keep the stream aligned.
                if (name.isEmpty() || name.equals(".")) {
                    skip(in, size);
                    skipPadding(in, size);
                    continue;
                }

                File target = new File(outRoot, name);
                String targetCanon = target.getCanonicalPath();
                // An entry that resolves neither to the root nor to a path under it is not
                // written, but its data is still skipped so the next header is read from the right
                // offset.
                if (!targetCanon.equals(outCanon) && !targetCanon.startsWith(outCanon + File.separator)) {
                    skip(in, size);
                    skipPadding(in, size);
                    continue;
                }

                switch (type) {
                    case '5':
                        target.mkdirs();
                        break;
                    case '2': {
                        ensureParent(target);
                        // Any existing file at the path is removed first, so creating the symlink
                        // does not hit an existing name.
                        target.delete();
                        Os.symlink(linkName, target.getAbsolutePath());
                        break;
                    }
                    case '1': {
                        ensureParent(target);
                        target.delete();
                        try {
                            // The hard-link source is an archive path resolved under outRoot and
                            // must stay inside it. If that check or Os.link fails, a symlink to
                            // "/" plus linkName is made instead.
                            File source = new File(outRoot, linkName);
                            if (!within(source.getCanonicalPath(), outCanon)) throw new java.io.IOException(linkName);
                            Os.link(source.getAbsolutePath(), target.getAbsolutePath());
                        } catch (Exception e) {
                            Os.symlink("/" + linkName, target.getAbsolutePath());
                        }
                        break;
                    }
                    // A NUL type flag is the old tar marker for a regular file.
                    case '\0':
                    case '0': {
                        ensureParent(target);
                        // An existing symlink at the target is removed first, so the data goes to
                        // a new file instead of through the link.
                        if (Unpack.isLink(target)) target.delete();
                        try (FileOutputStream out = new FileOutputStream(target)) {
                            long left = size;
                            while (left > 0) {
                                // Reads no more than the bytes left in this entry, so the next
                                // header is not consumed. An early end of stream only leaves the
                                // file short.
                                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                                if (n <= 0) break;
                                out.write(buf, 0, n);
                                left -= n;
                            }
                        }
                        // A mode of zero falls back to 0644.
                        Os.chmod(target.getAbsolutePath(), mode == 0 ? 0644 : mode);
                        files++;
                        // Progress is reported every 400 regular files, and once more with the
                        // final count after the loop.
                        if (progress != null && files % 400 == 0) {
                            progress.say("Распаковано файлов: " + files);
                        }
                        // The data has already been read, so only its padding remains; continue
                        // then passes over the shared skip below.
                        skipPadding(in, size);
                        continue;
                    }
                    default: {
                        skip(in, size);
                        skipPadding(in, size);
                        continue;
                    }
                }
                // Directories and links normally have a size of 0, so this skips nothing;
                // otherwise it steps over their data.
                skip(in, size);
                skipPadding(in, size);
            }

            if (progress != null) progress.say("Распаковано файлов: " + files);
            // Extraction that wrote 100 or fewer regular files is reported as a failure, with the
            // count in the message.
            if (files <= 100) return "Образ распаковался пустым (" + files + " файлов).";
            return null;
        } catch (Exception e) {
            return "Не удалось развернуть систему: " + e;
        }
    }

    private static boolean within(String canon, String rootCanon) {
        return canon.equals(rootCanon) || canon.startsWith(rootCanon + File.separator);
    }

    private static void ensureParent(File f) {
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
    }

    private static boolean isEmpty(byte[] block) {
        for (byte b : block) if (b != 0) return false;
        return true;
    }

    /**
     * Fixed-width fields end at the first NUL or at the field width, since a full field has no
     * terminator.
     */
    private static String readText(byte[] block, int off, int len) {
        int end = off;
        while (end < off + len && block[end] != 0) end++;
        try {
            return new String(block, off, end - off, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * NUL and space bytes are passed over anywhere in the field, and every other byte is added as
     * an octal digit.
     */
    private static long parseOctal(byte[] block, int off, int len) {
        long value = 0;
        for (int i = off; i < off + len; i++) {
            int c = block[i];
            if (c == 0 || c == ' ') continue;
            value = value * 8 + (c - '0');
        }
        return value;
    }

    /**
     * Returns false when the stream ends before n bytes arrive.
     */
    private static boolean readFully(InputStream in, byte[] buf, int n) throws Exception {
        int got = 0;
        while (got < n) {
            int r = in.read(buf, got, n - got);
            if (r <= 0) return got > 0 && got == n;
            got += r;
        }
        return true;
    }

    /**
     * InputStream.skip may return 0 before the end of the stream, so a one-byte read is tried
     * instead; it also detects the real end.
     */
    private static void skip(InputStream in, long n) throws Exception {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() < 0) break;
                n--;
            } else {
                n -= skipped;
            }
        }
    }

    private static void skipPadding(InputStream in, long size) throws Exception {
        // For example, a size of 1000 leaves 488 bytes in the last block, so 24 bytes are skipped
        // to reach 1024.
        long pad = size % BLOCK;
        if (pad != 0) skip(in, BLOCK - pad);
    }
}
