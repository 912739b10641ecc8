package ru.brasanex.launcher;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExAxmlTest {
    static int le32(byte[] b, int o) { return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(o); }

    /** The pool must change only where asked; the chunks after it are copied as they are. */
    static void checkReplaced(byte[] xml, String from, String to) {
        List<String> before = ExAxml.strings(xml);
        assertTrue(before.contains(from));
        byte[] out = ExAxml.replaceStrings(xml, Collections.singletonMap(from, to));
        List<String> expected = new ArrayList<>(before);
        Collections.replaceAll(expected, from, to);
        assertEquals(expected, ExAxml.strings(out));
        assertEquals(out.length, le32(out, 4));
        assertEquals(0, (8 + le32(out, 12)) % 4);
        assertArrayEquals(Arrays.copyOfRange(xml, 8 + le32(xml, 12), xml.length),
                Arrays.copyOfRange(out, 8 + le32(out, 12), out.length));
    }

    @Test public void utf16ManifestCompiledByAapt() throws Exception {
        byte[] xml;
        try (ZipFile z = new ZipFile("target/resources.apk")) {
            xml = z.getInputStream(z.getEntry("AndroidManifest.xml")).readAllBytes();
        }
        String longer = "ru.brasanex.game.g" + "x".repeat(40);
        checkReplaced(xml, "ru.brasanex.launcher", longer);
        checkReplaced(xml, "ru.brasanex.launcher", "r.b");
        // From 0x8000 characters on, the length takes two 16-bit words, the high bit set in the first.
        checkReplaced(xml, "ru.brasanex.launcher", "x".repeat(0x8000));
        try {
            ExAxml.strings(Arrays.copyOfRange(xml, 8, xml.length));
            fail("a file without a string pool is refused");
        } catch (IllegalArgumentException expected) { }
    }

    @Test public void utf8PoolWithLongStrings() {
        String[] strings = {"package", "ru.old", "keep"};
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            offsets[i] = data.size();
            byte[] s = strings[i].getBytes(StandardCharsets.UTF_8);
            data.write(s.length);
            data.write(s.length);
            data.write(s, 0, s.length);
            data.write(0);
        }
        while (data.size() % 4 != 0) data.write(0);
        int start = 28 + 4 * strings.length, chunk = start + data.size(), total = 8 + chunk + 12;
        ByteBuffer b = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 3).putShort((short) 8).putInt(total);
        b.putShort((short) 1).putShort((short) 28).putInt(chunk).putInt(strings.length).putInt(0)
                .putInt(0x100).putInt(start).putInt(0);
        for (int o : offsets) b.putInt(o);
        b.put(data.toByteArray());
        b.putShort((short) 0x180).putShort((short) 8).putInt(12).putInt(0x01010003);
        String cyrillic = "ж".repeat(130);
        checkReplaced(b.array(), "ru.old", cyrillic);
        // 130 characters and 260 bytes both take two length bytes, high bits first.
        byte[] out = ExAxml.replaceStrings(b.array(), Collections.singletonMap("ru.old", cyrillic));
        String text = new String(out, StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("\u0080\u0082\u0081\u0004" + new String(cyrillic.getBytes(StandardCharsets.UTF_8),
                StandardCharsets.ISO_8859_1) + "\0"));
    }
}
