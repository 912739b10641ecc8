/*
 * Checks the Ex helpers for the game shell command, the session lock and the memory check.
 * gameCommand must cd into the exe's folder and quote every word so bash reads it back unchanged.
 * It must also reject paths that leave the game folder, bad sizes and bad arguments. shell runs a
 * script through bash to prove the quoting.
 */
package ru.brasanex.launcher;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExTest {
    static String shell(String script) throws Exception {
        // stderr is merged into stdout so shell errors show up in the returned text.
        Process p = new ProcessBuilder("bash", "-c", script).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    @Test public void gameCommandGoesToTheExeFolderAndQuotesEverything() throws Exception {
        // The backslash path becomes a cd into bin, and a failed cd exits with 1. The single quote
        // in it's is closed, put in double quotes and reopened.
        assertEquals("cd '/games-local/my game/bin' || exit 1\n"
                        + "exec /opt/wine/bin/wine explorer /desktop=ex,640x360 'Game.exe' '-screen' 'it'\"'\"'s'\n",
                Ex.gameCommand("/games-local/my game", "bin\\Game.exe", Arrays.asList("-screen", "it's"), 640, 360));
        // Without a size the desktop defaults to 800x450, and two dots inside a name are not a
        // parent step.
        assertEquals("cd '/g' || exit 1\nexec /usr/bin/wine explorer /desktop=ex,800x450 'a..b.exe'\n",
                ExNative.gameCommand("/g", "a..b.exe", null));
        // What the shell reads back is the argument itself, whatever it holds.
        String odd = "it's $HOME `id` \"q\" \\ ; * \n end";
        // printf %s prints the quoted word with no expansion of $HOME, backticks, globs or
        // escapes.
        assertEquals(odd, shell("printf %s " + Ex.quote(odd)));
    }

    @Test public void refusedPathsAndSizes() {
        // An absolute path, a parent step with either slash, a path ending in .. and an embedded
        // NUL all count as outside the folder.
        String[] paths = {"/opt/x.exe", "..\\x.exe", "bin/../../x.exe", "bin/..", "x\0.exe"};
        for (String path : paths) {
            try {
                Ex.gameCommand("/g", path, null);
                fail(path);
            } catch (IllegalArgumentException e) {
                assertEquals("Файл запуска находится вне папки игры", e.getMessage());
            }
        }
        // A zero or negative width or height is refused.
        int[][] sizes = {{0, 450}, {800, 0}, {-1, 450}};
        for (int[] s : sizes) {
            try {
                Ex.gameCommand("/g", "x.exe", null, s[0], s[1]);
                fail(Arrays.toString(s));
            } catch (IllegalArgumentException expected) { }
        }
        for (String bad : new String[]{null, "a\0b"}) {
            try {
                Ex.gameCommand("/g", "x.exe", Arrays.asList("ok", bad));
                fail("argument " + bad);
            } catch (IllegalArgumentException e) {
                assertEquals("Некорректный аргумент", e.getMessage());
            }
        }
    }

    @Test public void oneSessionAtATime() {
        Object a = new Object(), b = new Object();
        // The same owner may acquire again, while another owner is refused. That other owner's
        // release leaves the holder's lock in place.
        assertTrue(ExSession.acquire(a));
        assertTrue(ExSession.acquire(a));
        assertFalse(ExSession.acquire(b));
        ExSession.release(b);
        assertTrue(ExSession.busy());
        ExSession.release(a);
        assertFalse(ExSession.busy());
        assertTrue(ExSession.acquire(b));
        ExSession.release(b);
    }

    @Test public void memoryWarnsUnder512MiBOrWhenAndroidSaysSo() {
        // The first element is in KiB, since 524 288 KiB is 512 MiB. One less warns, and −1 does
        // not.
        assertTrue(ExMemory.lowRam(new long[]{524_287, 0, 0}));
        assertFalse(ExMemory.lowRam(new long[]{524_288, 0, 0}));
        assertFalse(ExMemory.lowRam(new long[]{-1, 0, 0}));
        assertFalse(ExMemory.shouldWarn(null, false));
        // Without readings the flag decides, and a low reading warns even when the flag is false.
        assertTrue(ExMemory.shouldWarn(null, true));
        assertTrue(ExMemory.shouldWarn(new long[]{100, 0, 0}, false));
        long[] here = ExMemory.read();
        assertEquals(3, here.length);
        // Live readings: three values, a positive first one, and the second no larger than the
        // third.
        assertTrue(here[0] > 0 && here[1] <= here[2]);
    }
}
