/*
 * Checks where ExParts looks for a part and how its download recovers. cableFile picks a file
 * under the app's external files dir, and valid rejects a file by size or by content. fetch tries
 * the mirror set by setMirror before the part's own URL, resumes a started .part file with HTTP
 * Range requests and reports each retry through the callback. A local HttpServer on a free port
 * records every request so the order of attempts can be asserted.
 */
package ru.brasanex.launcher;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExPartsTest {
    final Context c = RuntimeEnvironment.getApplication();

    @Test public void cableFileIsLookedForInPartsThenUnderItsOldName() throws Exception {
        File ext = c.getExternalFilesDir(null);
        // The last argument is the legacy file name; with nothing under parts/ yet, cableFile
        // points at that old name.
        ExParts.Part p = new ExParts.Part("t.bin", "http://127.0.0.1:9/t.bin", "пробную часть", 10, "old.bin");
        assertEquals(new File(ext, "old.bin"), ExParts.cableFile(c, p));
        File modern = new File(ext, "parts/t.bin");
        modern.getParentFile().mkdirs();
        Files.write(modern.toPath(), new byte[10]);
        // Once a file of the part's size is in parts/, it is chosen over the legacy name.
        assertEquals(modern, ExParts.cableFile(c, p));
        ExParts.Part noLegacy = new ExParts.Part("n.bin", "http://127.0.0.1:9/n.bin", "", 1, null);
        assertEquals(new File(ext, "parts/n.bin"), ExParts.cableFile(c, noLegacy));

        // A file of the right size and the wrong bytes is not the part.
        File fake = new File(ext, "parts/" + ExParts.WAYLAND.name);
        // Zero bytes of exactly the expected size get past the size but still fail on content.
        Files.write(fake.toPath(), new byte[(int) ExParts.WAYLAND.size]);
        assertFalse(ExParts.valid(fake, ExParts.WAYLAND));
        Files.write(fake.toPath(), new byte[5]);
        assertFalse(ExParts.valid(fake, ExParts.WAYLAND));
    }

    /** A started part is resumed by Range from the mirror; a whole file with the wrong hash starts over. */
    @Test public void mirrorResumesByRangeAndDropsAWrongHash() throws Exception {
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Under /m/, a Range request gets a 206 whose Content-Range claims the rest up to byte 9
        // of 10, yet only three bytes follow. Every other request gets a 404.
        server.createContext("/", x -> {
            String range = x.getRequestHeaders().getFirst("Range");
            asked.add(x.getRequestURI().getPath() + " " + range);
            if (x.getRequestURI().getPath().startsWith("/m/") && range != null) {
                long from = Long.parseLong(range.replaceAll("\\D", ""));
                x.getResponseHeaders().add("Content-Range", "bytes " + from + "-9/10");
                x.sendResponseHeaders(206, 3);
                x.getResponseBody().write(new byte[3]);
            } else {
                x.sendResponseHeaders(404, -1);
            }
            x.close();
        });
        server.start();
        String local = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            ExParts.Part p = new ExParts.Part("t.bin", local + "/own/t.bin", "пробную часть", 10, null);
            File cable = new File(c.getExternalFilesDir(null), "parts/t.bin");
            cable.getParentFile().mkdirs();
            Files.write(cable.toPath(), new byte[10]);
            File part = new File(ExParts.dir(c), "t.bin.part");
            Files.write(part.toPath(), new byte[4]);
            // Surrounding spaces and extra trailing slashes are dropped, since the recorded
            // request paths are plain /m/t.bin.
            ExParts.setMirror(c, " " + local + "/m// ");
            List<String> said = new ArrayList<>();

            // Trace: the 4-byte .part resumes at bytes=4-, gains 3 bytes to reach 7 of 10, and is
            // retried at bytes=7-. At 10 bytes the all-zero content fails SHA-256, so the .part is
            // dropped and a fresh request without Range follows. That request gets a 404 on the
            // mirror and then on the own URL, and the own URL's error is returned.
            assertEquals("Не удалось скачать пробную часть: нет такого файла: " + local + "/own/t.bin",
                    ExParts.fetch(c, p, said::add));
            assertEquals(List.of("/m/t.bin bytes=4-", "/m/t.bin bytes=7-", "/m/t.bin null", "/own/t.bin null"), asked);
            assertEquals(List.of("Обрыв: файл получен не полностью: ожидается 10 байт. Пробуем ещё…",
                    "Обрыв: контрольная сумма SHA-256 не совпала — файл будет скачан заново. Пробуем ещё…"), said);
            // After the failed download, neither the .part nor the finished file is left behind.
            assertFalse(part.exists());
            assertFalse(ExParts.file(c, p).exists());
        } finally {
            server.stop(0);
        }
    }
}
