/*
 * Bridges the game's sound to Android. start launches PulseAudio inside the system through
 * Ex.launch, waits up to ten seconds for its socket, then opens the sink's pipe and starts a
 * thread that copies PCM from it into an AudioTrack. A second thread drains PulseAudio's output
 * and keeps its last line for error messages. start returns null on success or a user-facing
 * reason on failure, and every failure path calls stop, which tears everything down under the
 * object's lock. The volatile running flag is what tells the player loop to end.
 */
package ru.brasanex.launcher;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

/**
 * The game's sound.
 *
 * The system's PulseAudio serves the game on /run/ex/pulse.sock (PULSE_SERVER in
 * Ex.environment). Its only sink writes raw 16-bit stereo at 48 kHz into a pipe in the run
 * folder; a thread of ours reads that pipe and plays it through AudioTrack.
 */
final class ExAudio {

    /**
     * Samples per second. It must match the rate given to the pipe sink and to the track, or
     * playback runs at the wrong speed.
     */
    private static final int RATE = 48000;

    private final Context context;
    private Process pulse;
    private RandomAccessFile pipe;
    private AudioTrack track;
    private Thread player;
    private volatile boolean running;
    /** PulseAudio's last line of output: the reason when it stops. */
    private volatile String last;

    ExAudio(Context context) {
        this.context = context;
    }

    /** Starts PulseAudio and the player; null, or a line saying why there will be no sound. */
    String start() {
        // Checked by path inside the rootfs before launching, so a system without the binary gets
        // a clear message instead of a launch failure.
        if (!new File(Ex.rootfs(context), "usr/bin/pulseaudio").isFile()) {
            return "Звука не будет: в системе нет PulseAudio.";
        }
        File run = Ex.runDir(context);
        File socket = new File(run, "pulse.sock");
        File fifo = new File(run, "pulse.fifo");
        // The socket is awaited below, so the one from an earlier run goes first; the sink makes
        // its pipe anew.
        socket.delete();
        fifo.delete();
        Process p;
        try {
            p = Ex.launch(context, new String[] {"/usr/bin/pulseaudio", "-n", "--daemonize=no",
                    "--exit-idle-time=-1", "--use-pid-file=no", "--disable-shm=yes",
                    "--realtime=no", "--high-priority=no", "--log-target=stderr",
                    // The system clock paces the sink, so a slow reader costs dropped sound, not
                    // a growing delay.
                    "--load=module-pipe-sink file=/run/ex/pulse.fifo sink_name=ex format=s16le"
                            + " rate=" + RATE + " channels=2 use_system_clock_for_timing=yes",
                    "--load=module-native-protocol-unix socket=/run/ex/pulse.sock auth-anonymous=1"},
                    null);
        } catch (Exception e) {
            return "Звука не будет: PulseAudio не запустился (" + e.getMessage() + ").";
        }
        // Published under the lock, so a stop() from another thread during the wait destroys this
        // process and clears pulse, which the check after the loop detects.
        synchronized (this) {
            pulse = p;
            running = true;
        }
        Thread reader = new Thread(() -> drain(p), "ex-pulse");
        reader.start();

        // The socket appears once both modules are loaded.
        for (int wait = 0; !socket.exists(); wait++) {
            if (ExProbe.exited(p)) {
                // Its last words are read before stop() closes its output.
                try {
                    reader.join(500);
                } catch (InterruptedException ignored) {
                }
                stop();
                return "Звука не будет: PulseAudio остановился" + (last == null ? "." : ": " + last);
            }
            // 100 sleeps of 100 ms make the ten-second limit.
            if (wait == 100) {
                stop();
                return "Звука не будет: PulseAudio не ответил за 10 секунд.";
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                stop();
                return "Звука не будет: запуск звука прерван.";
            }
        }
        synchronized (this) {
            // pulse differs from p only if stop() ran meanwhile; in that case neither the pipe nor
            // the track is made.
            if (pulse != p) return "Звука не будет: звук остановлен до начала игры.";
            try {
                // Opened for reading and writing, so the open never waits for a writer.
                pipe = new RandomAccessFile(fifo, "rw");
                // Example: 48000 / 10 * 4 = 19200 bytes, used whenever the device's minimum is
                // smaller.
                int min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT);
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME).build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(RATE)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                        // At least a tenth of a second: 4 bytes a frame.
                        .setBufferSizeInBytes(Math.max(min, RATE / 10 * 4))
                        .build();
                // Reads go through the same descriptor that stop() closes; the player is joined
                // before that close.
                FileInputStream in = new FileInputStream(pipe.getFD());
                AudioTrack out = track;
                player = new Thread(() -> play(in, out), "ex-audio");
                player.start();
                return null;
            } catch (Exception e) {
                stop();
                return "Звука не будет: " + e;
            }
        }
    }

    /** Stops PulseAudio and the player and frees the track; harmless twice or before start. */
    synchronized void stop() {
        // Cleared first, so the player loop sees it within one 5 ms sleep and exits before the
        // join below times out.
        running = false;
        if (pulse != null) pulse.destroy();
        pulse = null;
        if (player != null) {
            try {
                player.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            player = null;
        }
        // The track is released only after the player thread has ended or its one-second wait has
        // run out.
        if (track != null) track.release();
        track = null;
        try {
            if (pipe != null) pipe.close();
        } catch (Exception ignored) {
        }
        pipe = null;
    }

    /** Copies the pipe into the track. Reads only what is there, so stop() is seen at once. */
    private void play(FileInputStream in, AudioTrack out) {
        byte[] buf = new byte[8192];
        // have counts the bytes carried over from the last read, at most 3, kept at the start of
        // buf.
        int have = 0;
        try {
            out.play();
            while (running) {
                int ready = in.available();
                if (ready <= 0) {
                    Thread.sleep(5);
                    continue;
                }
                int n = in.read(buf, have, Math.min(ready, buf.length - have));
                // A read of 0 or -1 ends playback.
                if (n <= 0) break;
                have += n;
                // Whole frames only; a split frame waits for its rest.
                int whole = have & ~3;
                // Example: have = 8190 gives whole = 8188; the 2 leftover bytes move to the front
                // and have becomes 2.
                out.write(buf, 0, whole);
                System.arraycopy(buf, whole, buf, 0, have - whole);
                have -= whole;
            }
        } catch (Exception ignored) {
            // The pipe or the track is gone: the game goes on without sound.
        }
    }

    /** Reads PulseAudio's output so it never blocks on it, keeping the last line. */
    private void drain(Process p) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
            for (String line; (line = r.readLine()) != null; ) {
                // Blank lines are skipped, so last holds the last line that has text.
                if (!line.trim().isEmpty()) last = line.trim();
            }
        } catch (Exception ignored) {
        }
    }
}
