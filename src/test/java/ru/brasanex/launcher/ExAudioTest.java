/*
 * Tests ExAudio with a fake proot script that plays the part of PulseAudio. The script makes the
 * pipe and socket a sink would, then keeps writing sound bytes, which must reach Robolectric's
 * shadow AudioTrack. The second test walks the failure cases and expects a reason string from
 * start each time, with stop callable before, between and after.
 */
package ru.brasanex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class ExAudioTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /** A stand-in for proot + PulseAudio: makes the socket and the sink's pipe under /run/ex. */
    private static final String PULSE = "#!/bin/sh\n"
            + "while [ \"$1\" != /usr/bin/pulseaudio ]; do\n"
            + "  case \"$1\" in *:/run/ex) run=${1%:/run/ex};; esac; shift\n"
            + "done\n"
            + "mkfifo $run/pulse.fifo && exec 3<>$run/pulse.fifo && : > $run/pulse.sock\n"
            + "while :; do printf 'abcdefg' >&3; sleep 0.05; done\n";

    /** The sink's sound reaches the track in whole frames, and stop ends it. */
    @Test public void soundFromThePipeIsPlayed() throws Exception {
        proot(PULSE);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) { played.write(data, 0, data.length); }
        });
        ExAudio audio = new ExAudio(c);
        assertNull(audio.start());
        // Waits up to about two seconds for 28 bytes: four writes of seven bytes, which is also
        // seven frames of four bytes.
        for (int i = 0; i < 100 && played.size() < 28; i++) Thread.sleep(20);
        audio.stop();
        // A second stop must not throw.
        audio.stop();
        synchronized (played) {
            // The pipe delivers seven bytes at a time, so a size that is a multiple of four shows
            // only whole four-byte frames were written, and the repeated text shows no byte was
            // lost between writes.
            assertTrue(played.size() >= 28 && played.size() % 4 == 0);
            assertTrue(played.toString().startsWith("abcdefgabcdefg"));
        }
    }

    /** No system, no proot, or a PulseAudio that stops: a reason, and stop stays harmless. */
    @Test public void noSoundSaysWhy() throws Exception {
        ExAudio audio = new ExAudio(c);
        audio.stop();
        assertEquals("Звука не будет: в системе нет PulseAudio.", audio.start());
        audio.stop();

        File pulse = new File(Ex.rootfs(c), "usr/bin/pulseaudio");
        pulse.getParentFile().mkdirs();
        pulse.createNewFile();
        c.getApplicationInfo().nativeLibraryDir = new File(c.getFilesDir(), "lib").getPath();
        // lib now names a directory without libproot.so, so proot cannot be launched and start
        // must give the not-started reason.
        assertTrue(audio.start().startsWith("Звука не будет: PulseAudio не запустился ("));

        // This fake proot prints one line and exits 1; start must quote that line after its
        // prefix.
        proot("#!/bin/sh\necho 'E: module-pipe-sink: failed'\nexit 1\n");
        assertEquals("Звука не будет: PulseAudio остановился: E: module-pipe-sink: failed",
                new ExAudio(c).start());
    }

    private void proot(String script) throws Exception {
        File lib = new File(c.getFilesDir(), "lib");
        lib.mkdirs();
        c.getApplicationInfo().nativeLibraryDir = lib.getPath();
        File proot = new File(lib, "libproot.so");
        Ex.write(proot, script);
        proot.setExecutable(true);
        File pulse = new File(Ex.rootfs(c), "usr/bin/pulseaudio");
        pulse.getParentFile().mkdirs();
        pulse.createNewFile();
    }
}
