/*
 * Checks ExKeymap's name-to-code and modifier tables against the keymap text it produces. It then
 * feeds that text to libxkbcommon through a python3 ctypes script to confirm that key presses type
 * the expected characters. The second test needs python3 and libxkbcommon.so.0 on the machine
 * running it.
 */
package ru.brasanex.launcher;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExKeymapTest {
    /** libxkbcommon, as a game's Wayland client uses it: compile the keymap, press keys, read the text. */
    static final String XKB = String.join("\n",
            "import ctypes as C, sys",
            "x = C.CDLL('libxkbcommon.so.0')",
            "x.xkb_context_new.restype = x.xkb_keymap_new_from_string.restype = x.xkb_state_new.restype = C.c_void_p",
            "x.xkb_keymap_new_from_string.argtypes = [C.c_void_p, C.c_char_p, C.c_int, C.c_int]",
            "x.xkb_state_new.argtypes = [C.c_void_p]",
            "x.xkb_state_update_key.argtypes = [C.c_void_p, C.c_uint, C.c_int]",
            "x.xkb_state_key_get_utf8.argtypes = [C.c_void_p, C.c_uint, C.c_char_p, C.c_size_t]",
            "km = x.xkb_keymap_new_from_string(x.xkb_context_new(1), sys.stdin.buffer.read(), 1, 0)",
            "st = x.xkb_state_new(km) if km else sys.exit('keymap does not compile')",
            "buf, out = C.create_string_buffer(8), []",
            "for step in sys.argv[1:]:",
            "    if step[0] in '+-': x.xkb_state_update_key(st, int(step[1:]), 1 if step[0] == '+' else 0)",
            "    else: x.xkb_state_key_get_utf8(st, int(step), buf, 8); out.append(buf.value.decode())",
            "print(' '.join(out))");

    /**
     * Names are matched regardless of case, as "esc" and "rshift" show, and null or a name with no
     * keyboard key gives -1.
     */
    @Test public void codesAndModifiers() {
        assertEquals(9, ExKeymap.code("esc"));
        assertEquals(38, ExKeymap.code("A"));
        assertEquals(119, ExKeymap.code("DELETE"));
        assertEquals(-1, ExKeymap.code(null));
        assertEquals(-1, ExKeymap.code("MOUSE_L"));
        assertEquals(1, ExKeymap.modifierBit("rshift"));
        assertEquals(2, ExKeymap.modifierBit("CAPSLOCK"));
        assertEquals(4, ExKeymap.modifierBit("LCTRL"));
        assertEquals(8, ExKeymap.modifierBit("RALT"));
        // A non-modifier and null both give 0.
        assertEquals(0, ExKeymap.modifierBit("A") + ExKeymap.modifierBit(null));

        // Every key named in the keymap has its own code inside 8..255.
        Matcher m = Pattern.compile("<(\\w+)> = (\\d+);").matcher(ExKeymap.text());
        Set<String> codes = new HashSet<>();
        int keys = 0;
        while (m.find()) {
            keys++;
            assertEquals(Integer.parseInt(m.group(2)), ExKeymap.code(m.group(1)));
            assertTrue(codes.add(m.group(2)));
            assertTrue(Integer.parseInt(m.group(2)) >= 8 && Integer.parseInt(m.group(2)) <= 255);
        }
        assertTrue(keys > 70);
        // Splitting on the key block prefix counts key blocks, so each key block must have its own
        // keycode line.
        assertEquals(keys, ExKeymap.text().split("    key <").length - 1);
    }

    @Test public void libxkbcommonTypesWhatTheKeysSay() throws Exception {
        int a = ExKeymap.code("A"), one = ExKeymap.code("1"), shift = ExKeymap.code("LSHIFT"),
                caps = ExKeymap.code("CAPSLOCK"), quote = ExKeymap.code("QUOTE");
        // A, 1 and quote plain; then the same with left shift held; shift released; caps lock
        // pressed and released, which locks it; then A and 1.
        String steps = a + " " + one + " " + quote + " +" + shift + " " + a + " " + one + " " + quote + " -" + shift
                + " +" + caps + " -" + caps + " " + a + " " + one;
        List<String> argv = new ArrayList<>(Arrays.asList("python3", "-c", XKB));
        argv.addAll(Arrays.asList(steps.split(" ")));
        // Merging stderr into stdout puts any python error or the compile message into the
        // compared output.
        Process p = new ProcessBuilder(argv).redirectErrorStream(true).start();
        // Closing stdin ends the script's read of the keymap.
        try (OutputStream in = p.getOutputStream()) { in.write(ExKeymap.text().getBytes(StandardCharsets.UTF_8)); }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        // Shift picks the second level; Caps Lock, locked, raises letters only.
        assertEquals("a 1 ' A ! \" A 1", out);
    }
}
