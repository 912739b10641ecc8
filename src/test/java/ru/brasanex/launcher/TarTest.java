package ru.brasanex.launcher;

import static org.junit.Assert.*;

import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TarTest.RealLinks.class)
public class TarTest {
    /** Robolectric makes links a no-op; here they are real, so what Tar asks for can be looked at. */
    @Implements(Os.class)
    public static class RealLinks {
        @Implementation protected static void symlink(String target, String link) throws Exception {
            Files.createSymbolicLink(Paths.get(link), Paths.get(target));
        }
        @Implementation protected static void link(String existing, String link) throws Exception {
            Files.createLink(Paths.get(link), Paths.get(existing));
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final ByteArrayOutputStream tar = new ByteArrayOutputStream();
    final List<String> said = new ArrayList<>();

    void entry(String name, char type, String link, String text) {
        byte[] h = new byte[512], data = text.getBytes(StandardCharsets.UTF_8);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        if (n.length > 100) {
            entry("././@LongLink", 'L', "", name);
            n = "cut".getBytes();
        }
        System.arraycopy(n, 0, h, 0, n.length);
        System.arraycopy(String.format("%07o", 0644).getBytes(), 0, h, 100, 7);
        System.arraycopy(String.format("%011o", data.length).getBytes(), 0, h, 124, 11);
        h[156] = (byte) type;
        System.arraycopy(link.getBytes(), 0, h, 157, link.length());
        System.arraycopy("ustar".getBytes(), 0, h, 257, 5);
        tar.write(h, 0, 512);
        tar.write(data, 0, data.length);
        tar.write(new byte[(512 - data.length % 512) % 512], 0, (512 - data.length % 512) % 512);
    }

    String extract(File out) throws Exception {
        File gz = tmp.newFile();
        try (GZIPOutputStream z = new GZIPOutputStream(new FileOutputStream(gz))) {
            z.write(tar.toByteArray());
            z.write(new byte[1024]);
        }
        return Tar.extract(gz, out, said::add);
    }

    @Test public void filesFoldersLongNamesAndLinks() throws Exception {
        File out = tmp.newFolder("rootfs");
        Files.write(new File(tmp.newFolder("host"), "passwd").toPath(), new byte[1]);
        for (int i = 0; i < 100; i++) entry("usr/lib/f" + i, '0', "", "" + i);
        entry("etc/", '5', "", "");
        entry("etc/os-release", '\0', "", "ubuntu");
        String longName = "usr/share/" + "x".repeat(120) + "/long.txt";
        entry(longName, '0', "", "long");
        entry("bin/sh", '2', "bash", "");
        entry("bin/hard", '1', "etc/os-release", "");
        entry("bin/away", '1', "../host/passwd", "");
        // A link target past 100 characters comes in a GNU long-link record, a long path in a pax header.
        String longTarget = "/usr/share/" + "y".repeat(120) + "/target";
        entry("././@LongLink", 'K', "", longTarget);
        entry("bin/far", '2', "cut", "");
        String paxPath = "opt/" + "z".repeat(120) + "/pax.txt", record = " path=" + paxPath + "\n";
        entry("PaxHeaders/pax.txt", 'x', "", (record.length() + 3) + record);
        entry("cut", '0', "", "pax");
        assertNull(extract(out));
        assertEquals("Распаковано файлов: 103", said.get(said.size() - 1));
        assertEquals(Paths.get(longTarget), Files.readSymbolicLink(new File(out, "bin/far").toPath()));
        assertEquals("pax", UnpackTest.read(new File(out, paxPath)));
        assertFalse(new File(out, "cut").exists());
        assertEquals("ubuntu", UnpackTest.read(new File(out, "etc/os-release")));
        assertEquals("99", UnpackTest.read(new File(out, "usr/lib/f99")));
        assertEquals("long", UnpackTest.read(new File(out, longName)));
        assertEquals(Paths.get("bash"), Files.readSymbolicLink(new File(out, "bin/sh").toPath()));
        Path hard = new File(out, "bin/hard").toPath();
        assertFalse(Files.isSymbolicLink(hard));
        assertEquals(2, Files.getAttribute(hard, "unix:nlink"));
        // A hard link to something outside becomes a link inside the system's own root.
        assertEquals(Paths.get("/../host/passwd"), Files.readSymbolicLink(new File(out, "bin/away").toPath()));
    }

    @Test public void pathsLeavingTheFolderAreSkipped() throws Exception {
        File out = tmp.newFolder("rootfs");
        File host = tmp.newFolder("host");
        entry("../escape", '0', "", "x");
        entry("usr/../../escape2", '0', "", "x");
        entry("hostlink", '2', host.getAbsolutePath(), "");
        entry("hostlink/planted", '0', "", "x");
        entry("/etc/hostname", '0', "", "ex");
        entry("ok", '0', "", "ok");
        assertEquals("Образ распаковался пустым (2 файлов).", extract(out));
        assertFalse(new File(tmp.getRoot(), "escape").exists());
        assertFalse(new File(tmp.getRoot(), "escape2").exists());
        assertTrue(Files.isSymbolicLink(new File(out, "hostlink").toPath()));
        assertEquals(0, host.list().length);
        assertEquals("ex", UnpackTest.read(new File(out, "etc/hostname")));

        File notGz = tmp.newFile();
        assertTrue(Tar.extract(notGz, out, null).startsWith("Не удалось развернуть систему: "));
    }
}
