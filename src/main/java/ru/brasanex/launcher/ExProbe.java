/*
 * Runs a prepared game for at most LIMIT_MS to learn whether it shows a picture. run starts an
 * ExDisplay and builds the command and environment for native or packaged Wine. It launches Wine
 * through Ex.launch, drains its output on a side thread, and polls every 100 ms for a picture or
 * for Wine's exit. On every path past the display start, the finally block stops Wine, its server
 * and its children, then the display, and the outcome comes back as one readable line.
 */
package ru.brasanex.launcher;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A bounded trial run of a prepared game, launched the way ExActivity launches it: the display
 * first, then Wine with the same command, environment and size. It waits for the first picture,
 * then stops Wine and the display.
 */
final class ExProbe {
    /** How long the trial waits for a picture. */
    static final long LIMIT_MS = 20_000;

    /** One line: a picture came and how soon, none came, or why the game could not start. */
    static String run(Context context, ExGame game, Ex.Progress progress, Object owner) {
        File folder = ExGame.folderOf(context, game.id);
        ExRecipe recipe = game.recipe;
        // With no folder, recipe or exe, nothing is started.
        if (folder == null || recipe == null || recipe.exe == null)
            return "не запущена: нет папки игры или файла запуска";
        // The same size ExActivity computes, so the display and Wine agree.
        int width = ExActivity.gameWidth(recipe), height = ExActivity.gameHeight(recipe);

        // Only non-empty lines reach progress; changed needs nothing because hasPicture is polled
        // instead.
        ExDisplay display = new ExDisplay(Ex.runDir(context), width, height, new ExDisplay.Watcher() {
            @Override public void say(String line) { if (line != null && !line.isEmpty()) progress.say(line); }
            @Override public void changed() { }
        });
        String error = display.start();
        // Returns before the try, so Wine is never launched.
        if (error != null) return "не запущена: " + error;

        // Chooses the command and environment builders here and, in finally, the way Wine is
        // stopped.
        boolean nativeWine = ExNative.ready(context);
        Process process = null;
        try {
            String inside = "/games-local/" + folder.getName();
            List<String> args = recipe.launchArgs(width, height);
            String line = nativeWine
                    ? ExNative.gameCommand(inside, recipe.exe, args, width, height)
                    : Ex.gameCommand(inside, recipe.exe, args, width, height);
            // A copy, so nothing added for this run lands in the recipe's own map.
            Map<String, String> env = new HashMap<>(recipe.env);
            if (nativeWine) env = ExNative.environment(recipe, env);
            process = Ex.launch(context, new String[] {"/bin/bash", "-c", line}, env);
            final Process running = process;
            // The game's output goes to the log, so its pipe never fills and stalls it.
            Thread drain = new Thread(() -> {
                try (InputStream in = running.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // Each chunk is logged on its own; read returns -1 at the end of the stream,
                    // which ends the loop.
                    for (int read; (read = in.read(buffer)) > 0; )
                        Ex.log(context, new String(buffer, 0, read, StandardCharsets.UTF_8).trim());
                } catch (Exception ignored) { }
            }, "ex-probe-out");
            drain.start();

            // uptimeMillis does not jump with wall-clock changes, so the limit holds.
            long started = SystemClock.uptimeMillis();
            while (SystemClock.uptimeMillis() - started < LIMIT_MS) {
                long elapsed = SystemClock.uptimeMillis() - started;
                // The picture is checked before the exit, so a game that showed one and then quit
                // within the same tick counts as having shown it.
                if (display.hasPicture())
                    return String.format(Locale.ROOT, "картинка пришла через %.1f с", elapsed / 1000.0);
                if (exited(process))
                    return String.format(Locale.ROOT, "игра закрылась через %.1f с, не показав картинки",
                            elapsed / 1000.0);
                Thread.sleep(100);
            }
            return "за " + LIMIT_MS / 1000 + " с картинки не было";
        } catch (Exception e) {
            // Launch errors and an interrupted sleep both end up here, and the finally block still
            // cleans up.
            return "не запущена: " + e.getMessage();
        } finally {
            // Wine and what it left behind are stopped as ExActivity stops them, then the display.
            if (process != null) {
                process.destroy();
                if (nativeWine) ExNative.stop(context);
                else Ex.run(context, new String[] {
                        "/usr/bin/timeout", "--kill-after=2", "10", "/opt/wine/bin/wineserver", "-k"}, false, null);
                Ex.stopOwnChildren();
            }
            display.stop();
        }
    }

    /**
     * exitValue throws while the process still runs, which serves as a check that does not block.
     */
    static boolean exited(Process process) {
        try {
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException running) {
            return false;
        }
    }

    private ExProbe() {}
}
