/*
 * Turns one library entry (an owned game folder, a downloaded archive, or both) into an installed
 * eX build and an APK, in seven stages reported through Report and the app log. run holds the
 * ExSession lock and hands the work to runOwned. runOwned checks the native runtime, stages and
 * swaps the unpacked build, reads the recipe, lays out the files, extracts the icon, runs a trial
 * launch, and builds and publishes the APK. A stage that cannot continue returns a user-facing
 * message, and null means full success.
 */
package ru.brasanex.launcher;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Locale;

/** One aggregate job for an owned Windows folder, ZIP, or loose game files. */
final class ExConvert {
    /**
     * step receives stage numbers 1 to STEPS with a title; log receives every line that runOwned
     * also writes to the app log.
     */
    interface Report { void step(int stage, String title); void log(String line); }
    /**
     * Equals the number of report.step calls in runOwned.
     */
    static final int STEPS = 7;

    /**
     * The fresh owner object identifies this job to ExSession and is passed on to ExProbe; any
     * exception becomes a message, and the finally block releases the lock even then.
     */
    static String run(final Context app, final Library library, final Library.Entry entry,
                      final Report report) {
        final Object owner = new Object();
        if (!ExSession.acquire(owner))
            return "Закройте текущую игру eX перед подготовкой другой.";
        try {
            return runOwned(app, library, entry, report, owner);
        } catch (Exception e) {
            return "Подготовка игры не завершена: " + e.getMessage();
        } finally {
            ExSession.release(owner);
        }
    }

    private static String runOwned(final Context app, final Library library, final Library.Entry entry,
                                   final Report report, final Object owner) {
        Ex.log(app, "=== эмуляция «" + entry.title + "» " + new Date() + " ===");
        // Sends each line both to the persistent log and to the caller's report.
        Ex.Progress both = line -> { Ex.log(app, line); report.log(line); };

        // 1. Make sure the eX runtime and its display parts are in place.
        report.step(1, "Система eX");
        // The runtime is installed only when missing, but display parts are ensured on every run.
        if (!ExNative.ready(app)) {
            String error = ExBuild.installNativeLogged(app, both);
            if (error != null) return "ARM64 система eX не собралась: " + error;
        } else both.say("ARM64 система eX собрана: " + Ex.gpuLine(app));
        String displayError = ExBuild.ensureDisplayParts(app, both);
        if (displayError != null) return displayError;

        // 2. Unpack the game into its eX folder.
        report.step(2, "Распаковка");
        // Either source may be absent; the job needs at least an existing folder or an existing
        // archive.
        File source = entry.folder == null ? null : new File(entry.folder);
        File archive = library.fileOf(entry);
        if ((source == null || !source.isDirectory()) && (archive == null || !archive.exists()))
            return "Файл игры не найден — скачайте её заново.";
        // A stored exId is reused; otherwise the id comes from gameKey, or from title and file
        // name joined by "|" when gameKey is null.
        String exId = entry.exId != null && !entry.exId.isEmpty()
                ? entry.exId : ExGame.idFor(entry.title,
                entry.gameKey != null ? entry.gameKey : entry.title + "|" + entry.fileName);
        File out = new File(ExGame.root(app), exId);
        // Worked example: a 1024 MiB archive and no folder gives 2048 + 300 = 2348 MiB; with 2000
        // MiB free, the message asks for about 348 MB more.
        long needed = (archive != null && archive.exists() ? archive.length() * 2L : 0L)
                + (source != null && source.isDirectory() ? sizeOf(source) : 0L)
                + 300L * 1024 * 1024;
        long free = new StatFs(app.getFilesDir().getAbsolutePath()).getAvailableBytes();
        if (free < needed) return "Не хватает места: нужно ещё около "
                + ((needed - free) / (1024 * 1024)) + " МБ во внутренней памяти.";
        ExGame prior = ExGame.load(out);
        // For folder-only entries the previous sourceHash is kept, so the build is not seen as
        // changed; with an archive, null here means the file could not be read.
        String digest = archive != null && archive.isFile() ? fingerprint(archive) : prior.sourceHash;
        if (archive != null && archive.isFile() && digest == null)
            return "Не удалось прочитать файл игры.";
        // The build is reused only when ex.json exists and the archive hash matches the recorded
        // one.
        boolean current = new File(out, "ex.json").exists()
                && (digest == null || digest.equals(prior.sourceHash));
        if (!current) {
            // Verification happens off the live folder, so a failed update can never delete
            // the working build.
            File stage = new File(out.getParentFile(), ".preparing-" + exId);
            File rollback = new File(out.getParentFile(), ".previous-" + exId);
            // If an earlier swap left only the rollback copy, it is moved back first so it can
            // serve as the base.
            if (!out.exists() && rollback.exists() && !rollback.renameTo(out))
                return "Не удалось восстановить предыдущую сборку.";
            // Clears leftovers from an interrupted earlier stage.
            Unpack.deleteAll(stage); stage.mkdirs();
            try {
                // An existing build is the base; otherwise the owned folder is.
                if (out.isDirectory()) source = out;
                // The stage starts empty, so copyTree copies every non-link file.
                if (source != null && source.isDirectory() && !copyTree(source, stage))
                    return "Не удалось сохранить существующие файлы игры перед обновлением.";
                if (archive != null && archive.isFile()) {
                    both.say("Распаковываем " + (archive.length() / (1024 * 1024)) + " МБ…");
                    // The archive is laid over the copied base, so its files replace ones with the
                    // same names.
                    if (Unpack.overlay(archive, stage) == null)
                        return "Не удалось распаковать сборку. Поддерживаются ZIP и отдельные EXE; проверьте файл и свободное место.";
                    // The copied build's marker would keep ExPe from re-laying the new images.
                    new File(stage, ExPe.MARKER).delete();
                }
                // Checked before the live folder is touched, so a build without an EXE leaves the
                // old one in place.
                if (ExRecipe.findExe(stage) == null)
                    return "В сборке не найден Windows EXE.";
                // Swap order: drop the old rollback, move out to rollback, move stage to out; if
                // the last rename fails, rollback is renamed back to out.
                Unpack.deleteAll(rollback);
                if (out.exists() && !out.renameTo(rollback))
                    return "Не удалось обновить занятую папку игры.";
                if (!stage.renameTo(out)) {
                    rollback.renameTo(out);
                    return "Не удалось сохранить новую сборку. Предыдущая сохранена.";
                }
            } finally {
                // After a successful swap the stage no longer exists; this only cleans up after an
                // early return or an exception.
                Unpack.deleteAll(stage);
            }
        } else both.say("Уже распакована.");
        // Reloaded from the new folder; the title is overwritten only when the entry has one.
        ExGame game = ExGame.load(out);
        game.title = entry.title == null ? game.title : entry.title;
        game.id = exId; game.sourceHash = digest;

        // 3. Read the build's recipe.
        report.step(3, "Разбор сборки");
        ExRecipe recipe = ExRecipe.read(out);
        game.recipe = recipe;
        if (recipe.exe == null) {
            // Saved before returning, so the recipe is recorded even for a build that has no EXE.
            game.save();
            return "В сборке не нашлось файла .exe — это не игра для Windows?";
        }
        both.say("файл запуска: " + recipe.exe);
        both.say("движок: " + (recipe.engine == null ? "не опознан" : recipe.engine)
                + " · " + (recipe.wide ? "64" : "32") + " бит · " + recipe.api + " · "
                + recipe.tierName());
        // Stop here when the recipe says the game cannot run.
        if (!recipe.canRun()) { game.save(); return recipe.expect; }
        // The library entry is repointed only once the recipe says the game can run.
        entry.exId = exId; entry.folder = out.getAbsolutePath(); library.save();

        // 4. Rearrange the game's files for Android.
        report.step(4, "Переукладка под Android");
        ExPe.prepare(out, both);
        // The prepared state is saved before the optional stages, so a later failure still leaves
        // a playable game.
        game.state = "prepared"; game.save();

        // 5. Pull the game's own icon from its .exe.
        report.step(5, "Иконка игры");
        // Icon problems are logged and never stop the job; without icon.png the eX icon is used.
        try {
            byte[] png = ExIcon.extract(new File(out, recipe.exe));
            if (png != null) try (FileOutputStream o =
                    new FileOutputStream(new File(out, "icon.png"))) { o.write(png); }
            both.say(png != null ? "иконка взята из .exe" : "своей иконки у игры нет — будет значок eX");
        } catch (Exception e) { both.say("иконка не прочиталась: " + e); }

        // 6. Trial run only while the app is in the foreground.
        report.step(6, "Пробный запуск");
        // The probe runs under the same owner, so it stays inside the session this job holds.
        if (inForeground(app)) game.probe = ExProbe.run(app, game, both, owner);
        else game.probe = "пропущена: приложение было в фоне";
        game.save();
        both.say("проба: " + game.probe);

        // 7. Build the APK and publish it.
        report.step(7, "Сборка APK");
        // An APK failure returns a message but leaves the game in the prepared state and playable
        // from the library.
        try {
            File apk = ExApk.build(app, game);
            game.apk = apk; game.stubPackage = ExApk.packageFor(game);
            game.state = "apk"; game.save();
            // publish returns null on failure; the message then falls back to the internal APK's
            // name.
            File published = publish(app, apk, game.title);
            both.say("APK готов: " + (published == null ? apk.getName() : published.getName()));
        } catch (Exception build) {
            game.save();
            Ex.log(app, "APK не собрался: " + build);
            return "Игра готова и запускается из библиотеки, но APK не собрался: " + build;
        }
        Ex.log(app, "=== эмуляция завершена ===");
        return null;
    }

    /** Publish the APK into public Downloads/BrasanexX. */
    static File publish(Context c, File apk, String title) {
        // Any exception yields null. On API 29 and later the file goes through a MediaStore
        // Downloads insert, and the returned File is only a path built for display. Older versions
        // write directly to the public Downloads folder.
        try {
            String name = safeName(title) + ".apk";
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, name);
                v.put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive");
                v.put(MediaStore.Downloads.RELATIVE_PATH, "Download/BrasanexX");
                Uri uri = c.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                if (uri == null) return null;
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = c.getContentResolver().openOutputStream(uri)) { copy(in, out); }
                return new File("/sdcard/Download/BrasanexX/" + name);
            }
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "BrasanexX");
            dir.mkdirs();
            File out = new File(dir, name);
            try (InputStream in = new FileInputStream(apk); OutputStream dst = new FileOutputStream(out)) {
                copy(in, dst);
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    static String safeName(String name) {
        // Replaces \ / : * ? " < > | with underscores and trims, so "Doom: Eternal" becomes "Doom_
        // Eternal"; a null or blank name becomes "game".
        String s = (name == null ? "game" : name).replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return s.isEmpty() ? "game" : s;
    }

    /**
     * Copies in 64 KiB chunks until read reports no bytes; the streams are closed by the callers.
     */
    private static void copy(InputStream input, OutputStream output) throws Exception {
        byte[] buffer = new byte[64 * 1024]; int read;
        while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
    }

    /**
     * Looks up this process by pid; importance values at or below IMPORTANCE_FOREGROUND count as
     * foreground. Not finding the process, or any exception, gives false.
     */
    static boolean inForeground(Context c) {
        try {
            android.app.ActivityManager am =
                    (android.app.ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses())
                if (p.pid == android.os.Process.myPid())
                    return p.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Reports failure as false instead of throwing; a partly written output file may remain.
     */
    static boolean copyFile(File in, File out) {
        try (InputStream input = new FileInputStream(in);
             OutputStream output = new FileOutputStream(out)) { copy(input, output); return true; }
        catch (Exception e) { return false; }
    }

    /**
     * Recursive byte total that skips links; an unreadable directory counts as 0.
     */
    private static long sizeOf(File dir) {
        long total = 0; File[] files = dir.listFiles();
        if (files == null) return 0;
        for (File f : files) if (Unpack.isLink(f)) continue; else total += f.isDirectory() ? sizeOf(f) : f.length();
        return total;
    }

    /**
     * Merge copy that skips links. A file whose destination already exists with the same length is
     * skipped, so a repeated copy resumes where it stopped. The first failure, including an
     * unreadable source directory, returns false.
     */
    static boolean copyTree(File from, File to) {
        if (!to.exists() && !to.mkdirs()) return false;
        File[] children = from.listFiles();
        if (children == null) return false;
        for (File child : children) {
            if (Unpack.isLink(child)) continue;
            File destination = new File(to, child.getName());
            if (child.isDirectory()) {
                if (!copyTree(child, destination)) return false;
            } else if (!(destination.exists() && destination.length() == child.length()) && !copyFile(child, destination))
                return false;
        }
        return true;
    }

    private ExConvert() {}

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns 64 lowercase hex characters,
     * or null on any error, which runOwned treats as an unreadable archive.
     */
    private static String fingerprint(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536]; int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
            StringBuilder out = new StringBuilder();
            for (byte b : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception e) { return null; }
    }
}
