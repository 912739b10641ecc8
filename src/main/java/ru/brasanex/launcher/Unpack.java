/*
 * Unpacks game packages: a Windows executable is copied as it is, and a ZIP archive is extracted
 * entry by entry under an output folder, with limits on path, entry count and size, and with size
 * and CRC checks. kindOf classifies a file from its header and entry names. all clears the folder
 * before overlay extracts into it, and web then looks for the shallowest index.html. deleteAll
 * removes a tree without following symbolic links; Tar also calls isLink.
 */
package ru.brasanex.launcher;

import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class Unpack {

    /**
     * Deletes whatever is at outRoot first. Returns null if the folder cannot be recreated or
     * extraction fails, and outRoot otherwise.
     */
    static File all(File zip, File outRoot) {
        deleteAll(outRoot);
        if (!outRoot.mkdirs()) return null;
        return overlay(zip, outRoot);
    }

    // "MZ" header, then the "PE\0\0" signature at the offset stored at 0x3C (little-endian)
    private static boolean isPortableExecutable(File f) {
        try (RandomAccessFile ra = new RandomAccessFile(f, "r")) {
            // A file shorter than 0x40 bytes cannot hold the offset stored at 0x3C..0x3F.
            // readUnsignedShort is big-endian, so "MZ" reads as 0x4D5A.
            if (ra.length() < 0x40 || ra.readUnsignedShort() != 0x4D5A) return false;
            ra.seek(0x3C);
            long pe = Integer.toUnsignedLong(Integer.reverseBytes(ra.readInt()));
            if (pe + 4 > ra.length()) return false;
            ra.seek(pe);
            return ra.readInt() == 0x50450000;
        } catch (Exception e) { return false; }
    }

    /**
     * Entry names without the ZIP UTF-8 flag are decoded as CP866.
     */
    private static ZipFile open(File f) throws IOException { return new ZipFile(f, java.nio.charset.Charset.forName("CP866")); }

    /**
     * Checks run in this order: an executable header gives PC, and a root AndroidManifest.xml
     * gives APP. An index.html at any depth outranks a .exe. Too many entries, or a file that
     * cannot be read as a ZIP, gives UNKNOWN.
     */
    static Kind kindOf(File f) {
        if (f == null || !f.isFile()) return Kind.UNKNOWN;
        if (isPortableExecutable(f)) return Kind.PC;

        try (ZipFile z = open(f)) {
            if (z.getEntry("AndroidManifest.xml") != null) return Kind.APP;
            boolean html = false, exe = false; int count = 0;
            for (java.util.Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements(); ) {
                if (++count > MAX_FILES) return Kind.UNKNOWN;
                String n = en.nextElement().getName().replace('\\', '/').toLowerCase(java.util.Locale.ROOT);
                if (n.equals("index.html") || n.endsWith("/index.html")) html = true;
                if (n.endsWith(".exe")) exe = true;
            }
            return html ? Kind.WEB : exe ? Kind.PC : Kind.UNKNOWN;
        } catch (Exception e) { return Kind.UNKNOWN; }
    }

    static File web(File zip, File outRoot) {
        if (all(zip, outRoot) == null) return null;
        File index = findIndex(outRoot, 0);
        return index == null ? null : index.getParentFile();
    }

    /**
     * An index.html directly in dir wins. Otherwise the subdirectory match with the fewest
     * '/'-separated path segments is chosen, with the first found winning ties. The search stops
     * more than 64 levels deep.
     */
    private static File findIndex(File dir, int depth) {
        if (depth > 64) return null;
        File[] kids = dir.listFiles();
        if (kids == null) return null;
        for (File k : kids) if (k.isFile() && k.getName().equalsIgnoreCase("index.html")) return k;
        File best = null;
        for (File k : kids) {
            if (!k.isDirectory()) continue;
            File found = findIndex(k, depth + 1);
            if (found != null && (best == null || found.getPath().split("/").length < best.getPath().split("/").length))
                best = found;
        }
        return best;
    }

    enum Kind { APP, WEB, PC, UNKNOWN }

    private static final int MAX_FILES = 100_000;
    /**
     * 32 GiB, an upper limit on the total bytes extracted.
     */
    private static final long MAX_BYTES = 32L << 30;

    /**
     * Writes into outRoot without clearing it. On any failure it returns null and leaves the files
     * already written in place.
     */
    static File overlay(File zip, File outRoot) {
        try {
            if (isPortableExecutable(zip)) {
                String exeName = zip.getName();
                if (!exeName.toLowerCase(Locale.ROOT).endsWith(".exe")) exeName += ".exe";
                try (InputStream in = new java.io.FileInputStream(zip)) {
                    // The size limit keeps 64 MiB of the volume free, capped at MAX_BYTES.
                    copy(in, new File(outRoot, exeName), Math.min(MAX_BYTES, outRoot.getUsableSpace() - (64L << 20)));
                }
                return outRoot;
            }
            String base = outRoot.getCanonicalPath() + File.separator;
            long quota = Math.min(MAX_BYTES, outRoot.getUsableSpace() - (64L << 20));
            int count = 0; long bytes = 0;

            try (ZipFile z = open(zip)) {
                for (java.util.Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements(); ) {
                    ZipEntry e = en.nextElement();
                    if (++count > MAX_FILES) throw new IOException("Слишком много файлов");
                    String name = e.getName().replace('\\', '/');
                    // Absolute paths, NUL bytes and drive-letter prefixes are rejected outright.
                    // The canonical check below then catches ".." segments and existing links that
                    // lead outside the folder.
                    if (name.startsWith("/") || name.indexOf('\0') >= 0 || name.matches("^[A-Za-z]:.*"))
                        throw new IOException("Недопустимый путь");
                    File out = new File(outRoot, name);
                    if (!out.getCanonicalPath().startsWith(base)) throw new IOException("Путь выходит из папки игры");
                    if (e.isDirectory()) { if (!out.isDirectory() && !out.mkdirs()) throw new IOException("Нет папки"); continue; }
                    if (!out.getParentFile().isDirectory() && !out.getParentFile().mkdirs()) throw new IOException("Нет папки");

                    // room is the quota left after all earlier entries. ZipEntry reports a size of
                    // -1 when it is unknown, and that passes this check.
                    long declared = e.getSize(), room = quota - bytes;
                    if (declared > room) throw new IOException("Недостаточно места");
                    try (CheckedInputStream in = new CheckedInputStream(z.getInputStream(e), new CRC32())) {
                        long copied = copy(in, out, room); bytes += copied;
                        // Unknown sizes and CRCs are reported as -1, so each value is compared
                        // only when the archive records it.
                        if ((declared >= 0 && copied != declared)
                                || (e.getCrc() >= 0 && in.getChecksum().getValue() != e.getCrc()))
                            throw new IOException("Повреждённый файл в ZIP");
                    }
                }
            }
            // An archive with no entries counts as a failure.
            return count == 0 ? null : outRoot;
        } catch (Exception e) { return null; }
    }

    /**
     * Throws as soon as the running total passes room, so a partly written file can remain.
     * Returns the number of bytes copied.
     */
    private static long copy(InputStream in, File out, long room) throws IOException {
        byte[] buf = new byte[65536]; long copied = 0; int n;
        try (FileOutputStream fos = new FileOutputStream(out)) {
            while ((n = in.read(buf)) != -1) {
                copied += n;
                if (copied > room) throw new IOException("Распакованная игра не помещается в память");
                fos.write(buf, 0, n);
            }
        }
        return copied;
    }

    static void deleteAll(File root) {
        if (root == null) return;
        // A symbolic link is deleted itself and never entered, so the tree it points to is left
        // alone.
        if (isLink(root)) { root.delete(); return; }
        File[] kids = root.listFiles();
        if (kids != null) for (File k : kids) deleteAll(k);
        root.delete();
    }

    static boolean isLink(File f) {
        try {
            // lstat looks at the path itself without following a final link. Any error, including
            // a missing file, gives false.
            return OsConstants.S_ISLNK(Os.lstat(f.getAbsolutePath()).st_mode);
        } catch (Exception e) { return false; }
    }

    private Unpack() {}
}
