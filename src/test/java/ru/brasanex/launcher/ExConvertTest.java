/*
 * Exercises the path from a library archive to a runnable eX game. One test zips a tiny PE game,
 * lets Library classify it, runs ExConvert, and checks the game folder, the re-laid image, the
 * icon taken from its resources, the library card's play button, repeated and changed conversions,
 * and ExActivity opening the folder. The other drives ExPe.prepare over a folder holding a raw
 * image, an already page-aligned image and a non-image. The pe helper builds the images both tests
 * use.
 */
package ru.brasanex.launcher;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExConvertTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void emulatesWindowsGameFromLibrary() throws Exception {
        ex.ExStub.lay(app.getFilesDir());
        // Registers 1<<20 total, free and available blocks for the files directory, so size
        // queries there see room rather than an empty filesystem.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        Library library = new Library(app);
        Library.Entry entry = new Library.Entry();
        entry.title = "Tiny Quest";
        entry.gameKey = "tiny-quest";
        entry.fileName = "tiny.zip";
        File zip = library.fileOf(entry);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("Tiny/Tiny.exe"));
            z.write(pe(0x200, new byte[0]));
            z.putNextEntry(new ZipEntry("Tiny/readme.txt"));
            z.write("hi".getBytes());
        }
        library.add(entry);
        library.examine(entry);
        assertEquals("pc", entry.kind);

        List<String> said = new ArrayList<>();
        // Collects each step as "stage title" and each log line in order, so assertions can look
        // for particular messages and print the whole list on failure.
        ExConvert.Report report = new ExConvert.Report() {
            public void step(int stage, String title) { said.add(stage + " " + title); }
            public void log(String line) { said.add(line); }
        };
        String result = ExConvert.run(app, library, entry, report);
        assertTrue(said.toString(), result == null || result.startsWith("Игра готова и запускается"));
        assertTrue(said.toString(), said.contains("4 Переукладка под Android") && said.contains("иконка взята из .exe"));
        File folder = ExGame.folderOf(app, entry.exId);
        assertEquals(new File(ExGame.root(app), entry.exId), folder);
        ExGame game = ExGame.load(app, entry.exId);
        assertEquals("Tiny Quest", game.title);
        assertEquals("Tiny/Tiny.exe", game.recipe.exe);
        assertTrue(new File(folder, "ex.json").isFile());
        // The image is re-laid: sections at their RVAs, file alignment a page.
        ByteBuffer exe = ByteBuffer.wrap(Files.readAllBytes(new File(folder, "Tiny/Tiny.exe").toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        // pe(0x200) stores .text at 0x200 and .rsrc at 0x400; after the re-lay the file alignment,
        // 36 bytes into the optional header at 0x58, reads 0x1000.
        assertEquals(0x1000, exe.getInt(0x58 + 36));
        assertEquals(0x2000, exe.getInt(0x174));
        // The .rsrc raw-data pointer equals its RVA, 0x2000, and the first data entry, now at file
        // offset 0x2000 + 128, still holds RVA 0x2000 + 160 unchanged.
        assertEquals(0x2000 + 160, exe.getInt(0x2000 + 128));
        byte[] png = Files.readAllBytes(new File(folder, "icon.png").toPath());
        Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(2, icon.getWidth());
        // The bitmap is stored bottom up, so its top row, red then blue, comes last in the
        // resource and is row 0 here.
        assertEquals(0xFFFF0000, icon.getPixel(0, 0));
        assertEquals(0xFF0000FF, icon.getPixel(1, 0));

        // The library card offers play in eX; a tap asks the host to play the entry.
        List<Object> asked = new ArrayList<>();
        // The proxy records the method name when the first argument is this entry and the Method
        // itself otherwise, so any other call shows up in the string compared below.
        LibraryScreen.Host host = (LibraryScreen.Host) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LibraryScreen.Host.class}, (p, m, a) -> asked.add(a[0] == entry ? m.getName() : m));
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        LibraryScreen screen = new LibraryScreen(activity, library, host);
        View play = find(screen, "Играть  ·  eX");
        // Once the game's own APK is built, the card offers it and play without installing.
        if (play == null) play = find(screen, "Играть без установки");
        play.performClick();
        assertEquals("[playEx]", asked.toString());

        said.clear();
        // With the archive unchanged, a second run must log that it is already unpacked; the
        // result serves as the failure message.
        assertTrue(String.valueOf(ExConvert.run(app, library, entry, report)), said.contains("Уже распакована."));

        // A changed archive is unpacked again, and its new images are re-laid too.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("Tiny/Tiny.exe"));
            z.write(pe(0x200, new byte[0]));
            z.putNextEntry(new ZipEntry("Tiny/extra.dll"));
            z.write(pe(0x200, new byte[0]));
        }
        ExConvert.run(app, library, entry, report);
        // extra.dll was zipped as a 0x200-aligned image, so a file alignment of 0x1000 shows it
        // was re-laid.
        assertEquals(0x1000, ByteBuffer.wrap(Files.readAllBytes(new File(folder, "Tiny/extra.dll").toPath()))
                .order(ByteOrder.LITTLE_ENDIAN).getInt(0x58 + 36));

        // ExActivity opened with the game's id finds its folder and works from there.
        Intent intent = new Intent(app, ExActivity.class).putExtra(ExActivity.EXTRA_GAME, entry.exId);
        Robolectric.buildActivity(ExActivity.class, intent).create();
        File log = new File(app.getExternalFilesDir(null), "ex.log");
        String seen = "";
        // The worker says the folder, fails to open the display here, and gives the session back.
        for (int i = 0; i < 200 && (ExSession.busy() || !seen.contains("Экран не открылся")); i++) {
            Thread.sleep(100);
            seen = new String(Files.readAllBytes(log.toPath()));
        }
        // Runs what the worker posted to the main looper before the log is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(seen, seen.contains("папка: " + folder.getAbsolutePath()));
    }

    @Test public void relaysEachImageOnceAndKeepsWhatFollows() throws Exception {
        File dir = new File(app.getFilesDir(), "wine"), dll = new File(dir, "lib/a.dll");
        dll.getParentFile().mkdirs();
        // raw is a 0x200-aligned image carrying the bytes as overlay, laid is already
        // page-aligned, and c.dll holds only those bytes, so it is no image.
        byte[] signature = "CERTIFICATE".getBytes(), raw = pe(0x200, signature), laid = pe(0x1000, new byte[0]);
        Files.write(dll.toPath(), raw);
        Files.write(new File(dir, "b.exe").toPath(), laid);
        Files.write(new File(dir, "c.dll").toPath(), signature);
        List<String> said = new ArrayList<>();
        ExPe.prepare(dir, said::add);
        assertTrue(said.toString(), said.contains("Программ Windows: 2, переложено: 1."));
        byte[] out = Files.readAllBytes(dll.toPath());
        ByteBuffer b = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        // Alignment and header size a page; each section at its RVA with its bytes.
        assertEquals(0x1000, b.getInt(0x58 + 36));
        assertEquals(0x1000, b.getInt(0x58 + 60));
        // The .text raw-data pointer at 0x14C and the .rsrc raw size at 0x170 are a page each, and
        // the 0xC3 byte placed at the old .text start now sits at 0x1000.
        assertEquals(0x1000, b.getInt(0x14C));
        assertEquals(0x1000, b.getInt(0x170));
        assertEquals(0xC3, out[0x1000] & 0xFF);
        // The group-icon data entry sits at 0x2000 + 144 and still points at RVA 0x2000 + 224.
        assertEquals(0x2000 + 224, b.getInt(0x2000 + 144));
        // The signature follows the last section, and so does its directory entry.
        assertEquals(0x3000, b.getInt(0x58 + 128));
        assertEquals(0x3000 + signature.length, out.length);
        assertEquals("CERTIFICATE", new String(out, 0x3000, signature.length));
        // The checksum 0x1234 that pe wrote must not be left as it was once the bytes have moved.
        assertNotEquals(0x1234, b.getInt(0x58 + 64));
        // Images laid out already and files that are no images stay as they are.
        assertArrayEquals(laid, Files.readAllBytes(new File(dir, "b.exe").toPath()));
        assertArrayEquals(signature, Files.readAllBytes(new File(dir, "c.dll").toPath()));
        // Once per folder: a new image waits until the marker goes.
        Files.write(dll.toPath(), raw);
        ExPe.prepare(dir, said::add);
        // The .ex-pe marker left by the first run makes this run skip the folder, so the raw image
        // stays raw.
        assertArrayEquals(raw, Files.readAllBytes(dll.toPath()));
        assertTrue(new File(dir, ".ex-pe").delete());
        ExPe.prepare(dir, said::add);
        assertArrayEquals(out, Files.readAllBytes(dll.toPath()));
    }

    /**
     * Depth-first search for the first TextView whose text equals the string; returns null when
     * none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A PE32 game: headers, .text, .rsrc with a group icon and a 2x2 32-bit icon, then overlay. */
    static byte[] pe(int align, byte[] overlay) {
        int head = (0x178 + align - 1) / align * align, rsrcAt = head + align, end = rsrcAt + align;
        ByteBuffer b = ByteBuffer.allocate(end + overlay.length).order(ByteOrder.LITTLE_ENDIAN);
        // MZ magic, the PE header at 0x40 with its signature, machine i386, two sections and a
        // 0xE0-byte optional header.
        b.putShort(0, (short) 0x5A4D).putInt(0x3C, 0x40).putInt(0x40, 0x4550).putShort(0x44, (short) 0x14C)
                .putShort(0x46, (short) 2).putShort(0x54, (short) 0xE0).putShort(0x56, (short) 0x102);
        int o = 0x58;
        // PE32 magic, entry RVA 0x1000, section alignment 0x1000, file alignment align, image size
        // 0x3000, header size head, checksum 0x1234, sixteen data directories, and the resource
        // directory at RVA 0x2000, 244 bytes.
        b.putShort(o, (short) 0x10B).putInt(o + 16, 0x1000).putInt(o + 28, 0x400000).putInt(o + 32, 0x1000)
                .putInt(o + 36, align).putShort(o + 48, (short) 4).putInt(o + 56, 0x3000).putInt(o + 60, head)
                .putInt(o + 64, 0x1234).putShort(o + 68, (short) 2).putInt(o + 92, 16)
                .putInt(o + 112, 0x2000).putInt(o + 116, 244);
        // The certificate directory holds a file offset rather than an RVA, so it points at end,
        // where the overlay goes.
        if (overlay.length > 0) b.putInt(o + 128, end).putInt(o + 132, overlay.length);
        // .text has 16 bytes at RVA 0x1000 stored at head, and .rsrc has 244 bytes at RVA 0x2000
        // stored at rsrcAt, each stored one align long.
        b.put(0x138, (byte) '.').putInt(0x140, 16).putInt(0x144, 0x1000).putInt(0x148, align).putInt(0x14C, head)
                .put(0x160, (byte) '.').putInt(0x168, 244).putInt(0x16C, 0x2000).putInt(0x170, align).putInt(0x174, rsrcAt)
                .put(head, (byte) 0xC3);
        // Resources: type 3 → id 1 → language → the icon; type 14 → id 1 → language → the group.
        int r = rsrcAt, sub = 0x80000000;
        // Root directory with two ID entries; the high bit marks a target as a subdirectory rather
        // than a data entry.
        b.putShort(r + 14, (short) 2).putInt(r + 16, 3).putInt(r + 20, sub | 32).putInt(r + 24, 14).putInt(r + 28, sub | 80);
        // Each row is a directory's offset in .rsrc, its one entry's ID, and its target; language
        // 0x409 leads to the data entries at 128 and 144.
        int[][] dirs = {{32, 1, sub | 56}, {56, 0x409, 128}, {80, 1, sub | 104}, {104, 0x409, 144}};
        for (int[] d : dirs) b.putShort(r + d[0] + 14, (short) 1).putInt(r + d[0] + 16, d[1]).putInt(r + d[0] + 20, d[2]);
        // The icon's 64 bytes are a 40-byte bitmap header, 16 pixel bytes and 8 mask bytes, which
        // is why its height reads 4.
        b.putInt(r + 128, 0x2000 + 160).putInt(r + 132, 64).putInt(r + 144, 0x2000 + 224).putInt(r + 148, 20);
        // The icon, rows bottom up: green green, then red blue on top.
        b.putInt(r + 160, 40).putInt(r + 164, 2).putInt(r + 168, 4).putShort(r + 172, (short) 1).putShort(r + 174, (short) 32)
                .putInt(r + 200, 0xFF00FF00).putInt(r + 204, 0xFF00FF00).putInt(r + 208, 0xFFFF0000).putInt(r + 212, 0xFF0000FF);
        // Group header with type 1 and one entry: a 2x2 icon, 32 bits, 64 bytes, resource ID 1;
        // header and entry make the 20 bytes declared.
        b.putShort(r + 226, (short) 1).putShort(r + 228, (short) 1).put(r + 230, (byte) 2).put(r + 231, (byte) 2)
                .putShort(r + 234, (short) 1).putShort(r + 236, (short) 32).putInt(r + 238, 64).putShort(r + 242, (short) 1);
        b.position(end);
        b.put(overlay);
        return b.array();
    }
}
