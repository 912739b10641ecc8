package ru.brasanex.launcher;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnpackTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A zip of name, text pairs; every entry is stored, so its bytes sit in the file as written. */
    File zip(String... pairs) throws Exception {
        File f = tmp.newFile();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < pairs.length; i += 2) {
                byte[] data = pairs[i + 1].getBytes(StandardCharsets.UTF_8);
                ZipEntry e = new ZipEntry(pairs[i]);
                CRC32 crc = new CRC32();
                crc.update(data);
                e.setMethod(ZipEntry.STORED);
                e.setSize(data.length);
                e.setCrc(crc.getValue());
                z.putNextEntry(e);
                z.write(data);
                z.closeEntry();
            }
        }
        return f;
    }

    static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }

    @Test public void kindsOfDownloads() throws Exception {
        File exe = tmp.newFile("game.bin");
        Files.write(exe.toPath(), ExRecipeTest.pe(0x8664, ""));
        assertEquals(Unpack.Kind.PC, Unpack.kindOf(exe));
        assertEquals(Unpack.Kind.APP, Unpack.kindOf(zip("AndroidManifest.xml", "x", "a.exe", "")));
        assertEquals(Unpack.Kind.WEB, Unpack.kindOf(zip("Game/Bin/Game.EXE", "", "game/INDEX.html", "")));
        assertEquals(Unpack.Kind.PC, Unpack.kindOf(zip("Game\\Bin\\Game.EXE", "")));
        assertEquals(Unpack.Kind.UNKNOWN, Unpack.kindOf(zip("readme.txt", "", "myindex.html", "")));
        assertEquals(Unpack.Kind.UNKNOWN, Unpack.kindOf(tmp.newFile()));
        assertEquals(Unpack.Kind.UNKNOWN, Unpack.kindOf(new File(tmp.getRoot(), "missing")));

        // A bare exe is copied in under its own name, with .exe added when it lacks one.
        File out = Unpack.all(exe, new File(tmp.getRoot(), "pc"));
        assertArrayEquals(ExRecipeTest.pe(0x8664, ""), Files.readAllBytes(new File(out, "game.bin.exe").toPath()));
    }

    @Test public void unpacksIntoAFreshFolderAndFindsTheWebRoot() throws Exception {
        File root = new File(tmp.getRoot(), "game");
        File old = new File(root, "old.txt");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[1]);
        File web = Unpack.web(zip("build/", "", "build/a/index.html", "deep", "build/index.html", "top",
                "build/js/x.js", "js"), root);
        assertEquals(new File(root, "build"), web);
        assertEquals("top", read(new File(web, "index.html")));
        assertEquals("js", read(new File(root, "build/js/x.js")));
        assertFalse(old.exists());
        assertNull(Unpack.web(zip("a.txt", "x"), new File(tmp.getRoot(), "noweb")));
        assertNull(Unpack.all(zip(), new File(tmp.getRoot(), "empty")));
    }

    @Test public void refusesPathsLeavingTheFolderAndBrokenEntries() throws Exception {
        for (String bad : new String[]{"../escape.txt", "a/../../escape.txt", "/abs.txt", "C:/win.txt", "a\\..\\..\\escape.txt"}) {
            File root = new File(tmp.getRoot(), "out" + bad.length());
            assertNull(bad, Unpack.all(zip("ok.txt", "ok", bad, "evil"), root));
        }
        assertFalse(new File(tmp.getRoot(), "escape.txt").exists());

        File broken = zip("good.txt", "fine", "bad.txt", "HELLO-WORLD");
        byte[] bytes = Files.readAllBytes(broken.toPath());
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        bytes[text.indexOf("HELLO-WORLD")] = 'J';
        Files.write(broken.toPath(), bytes);
        assertNull(Unpack.all(broken, new File(tmp.getRoot(), "broken")));
    }
}
