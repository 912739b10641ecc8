package ru.brasanex.launcher;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The games that this launcher has given the user: which are downloaded,
 * unpacked, played and launched.
 */
final class Library
{
    private static final String FILE = "library.json";

    private final Context context;
    private final List<Entry> entries = new ArrayList<>();

    Library(Context context)
    {
        // Holds the application context so that an activity passed in is not kept alive by the
        // library.
        this.context = context.getApplicationContext();
        load();
    }

    /**
     * This is the live list, not a copy. Changes made through it are not saved until something
     * calls save().
     */
    List<Entry> all() { return entries; }

    Entry byDownload(long downloadId)
    {
        for (Entry entry : entries)
            if (entry.downloadId == downloadId) return entry;
        return null;
    }

    /** The library entry behind an installed package, if it is one of ours. */
    Entry byPackage(String packageName)
    {
        if (packageName == null) return null;
        for (Entry entry : entries)
        {
            if (packageName.equals(entry.packageName)) return entry;
        }
        return null;
    }

    /**
     * Entries are matched by gameKey, so an entry with a null key is always added as new. New
     * entries go to the front, and save() writes that order back.
     */
    void add(Entry entry)
    {
        // One recipe is stored once: redoing a download refreshes the record
        // instead of stacking a second copy. Play time survives a re-fetch.
        for (int i = 0; i < entries.size(); i++)
        {
            if (entry.gameKey != null && entry.gameKey.equals(entries.get(i).gameKey))
            {
                entry.playedMinutes = entries.get(i).playedMinutes;
                entry.launched = entries.get(i).launched;
                entries.set(i, entry);
                save();
                return;
            }
        }
        entries.add(0, entry);
        save();
    }

    void remove(Entry entry)
    {
        entries.remove(entry);

        File apk = fileOf(entry);
        if (apk != null && apk.exists()) apk.delete();

        if (entry.folder != null)
        {
            File folder = new File(entry.folder);
            Unpack.deleteAll(folder);
        }

        save();
    }

    /** True when this entry is ready to put on the screen. */
    boolean ready(Entry entry)
    {
        // A web game's archive is deleted once unpacked, so its readiness rests only on the
        // unpacked index.html.
        if (entry.isWeb())
        {
            return entry.folder != null && new File(entry.folder, "index.html").exists();
        }
        // Other kinds need both a non-empty file on disk and a finished download job.
        return downloaded(entry) && downloadComplete(entry);
    }

    /** The downloaded file of an entry, in the app's external downloads folder. */
    File fileOf(Entry entry)
    {
        if (entry.fileName == null) return null;
        // getExternalFilesDir returns null when shared storage is unavailable, and the entry then
        // has no file.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return dir != null ? new File(dir, entry.fileName) : null;
    }

    boolean downloaded(Entry entry)
    {
        File file = fileOf(entry);
        // A zero-length file counts as not downloaded.
        return file != null && file.exists() && file.length() > 0;
    }

    /** True when DownloadManager reports the download as finished. */
    boolean downloadComplete(Entry entry)
    {
        return downloadStatus(entry) == DownloadManager.STATUS_SUCCESSFUL;
    }

    /** True when DownloadManager gave up on the download. */
    boolean downloadFailed(Entry entry)
    {
        return downloadStatus(entry) == DownloadManager.STATUS_FAILED;
    }

    private int downloadStatus(Entry entry)
    {
        // Entries with no download job have nothing to wait for and read as finished.
        if (entry.downloadId <= 0) return DownloadManager.STATUS_SUCCESSFUL;

        try (Cursor cursor = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE))
                .query(new DownloadManager.Query().setFilterById(entry.downloadId)))
        {
            if (cursor != null && cursor.moveToFirst())
            {
                return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
            // The job is gone from DownloadManager but the examined file is still here.
            return entry.kind != null && downloaded(entry)
                ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_PENDING;
        }
        catch (Exception ex)
        {
            // A failed query reads as pending, so it is reported as neither complete nor failed.
            return DownloadManager.STATUS_PENDING;
        }
    }

    /** Looks at what just arrived: an app, a web game, a PC game or something unknown. */
    void examine(Entry entry)
    {
        File file = fileOf(entry);
        // Until the download is complete, nothing is changed or saved, so examine can be called
        // again later.
        if (file == null || !file.exists() || !downloadComplete(entry)) return;

        Unpack.Kind kind = Unpack.kindOf(file);

        if (kind == Unpack.Kind.APP)
        {
            entry.kind = "app";
            entry.packageName = readPackageName(entry);
            save();
        }
        else if (kind == Unpack.Kind.WEB)
        {
            File root = new File(new File(context.getFilesDir(), "games"),
                entry.gameKey == null ? "game" : entry.gameKey.replaceAll("[^A-Za-z0-9]", "_"));
            File index = Unpack.web(file, root);
            if (index != null)
            {
                entry.kind = "web";
                entry.folder = index.getAbsolutePath();
                // From here on, downloaded() is false for this entry and ready() looks only at the
                // folder.
                file.delete();
            }
            else entry.kind = "unknown";
            save();
        }
        else if (kind == Unpack.Kind.PC)
        {
            entry.kind = "pc";
            save();
        }
        else
        {
            entry.kind = "unknown";
            save();
        }
    }

    /** Reads the package name out of the APK, so we can launch it later. */
    String readPackageName(Entry entry)
    {
        File file = fileOf(entry);
        if (file == null || !file.exists()) return null;

        try
        {
            PackageInfo info = context.getPackageManager()
                .getPackageArchiveInfo(file.getAbsolutePath(), 0);
            return info != null ? info.packageName : null;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    boolean installed(Entry entry)
    {
        if (entry.packageName == null) return false;
        try
        {
            context.getPackageManager().getPackageInfo(entry.packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            return false;
        }
    }

    Intent launchIntent(Entry entry)
    {
        if (entry.packageName == null) return null;
        // This is null when the package has no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(entry.packageName);
    }

    /** Starts a play session and remembers that it began. */
    void startedPlaying(Entry entry)
    {
        // playStartedAt is never written by toJson, so an open session lasts only while the
        // process does.
        entry.playStartedAt = System.currentTimeMillis();
        if (!entry.launched) { entry.launched = true; save(); }
    }

    /** Closes the session and adds it to the play time, in minutes. */
    long stoppedPlaying(Entry entry)
    {
        // No open session, or a second stop for the same session, adds nothing.
        if (entry.playStartedAt == 0) return 0;

        long span = System.currentTimeMillis() - entry.playStartedAt;
        // Cleared before the checks so that a discarded session cannot be counted by a later call.
        entry.playStartedAt = 0;

        // Only whole minutes count: 119 s gives 1. A span under a minute, or a negative one after
        // a clock change, adds nothing.
        long minutes = span / 60000;
        if (minutes <= 0) return 0;
        // A session longer than a day is not counted.
        if (minutes > 24 * 60) return 0;

        entry.playedMinutes += minutes;
        save();
        return minutes;
    }

    /** Fills in the package name of ready, non-web entries that lack one. */
    void catchUp()
    {
        boolean changed = false;
        for (Entry entry : entries)
        {
            if (entry.packageName != null || entry.isWeb() || !ready(entry)) continue;
            entry.packageName = readPackageName(entry);
            // save() runs only when at least one name was actually found.
            changed |= entry.packageName != null;
        }
        if (changed) save();
    }

    /** The packages that put an icon in the launcher. */
    Set<String> launchable()
    {
        Set<String> packages = new HashSet<>();
        try
        {
            Intent ask = new Intent(Intent.ACTION_MAIN);
            ask.addCategory(Intent.CATEGORY_LAUNCHER);
            for (ResolveInfo info : context.getPackageManager()
                .queryIntentActivities(ask, 0))
            {
                if (info.activityInfo != null) packages.add(info.activityInfo.packageName);
            }
        }
        catch (Exception ex) { }
        // Any failure of the query gives an empty set.
        return packages;
    }

    private void load()
    {
        File file = new File(context.getFilesDir(), FILE);
        // No file means an empty library.
        if (!file.exists()) return;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
        {
            // The whole index is read into memory at once.
            byte[] data = new byte[(int) raf.length()];
            raf.readFully(data);

            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++)
            {
                entries.add(Entry.fromJson(array.getJSONObject(i)));
            }
        }
        catch (Exception ex)
        {
            // A broken index leaves the entries read so far.
        }
    }

    synchronized void save()
    {
        JSONArray array = new JSONArray();
        for (Entry entry : entries) array.put(entry.toJson());

        File file = new File(context.getFilesDir(), FILE);
        // Writing to a temp file and renaming it means a crash mid-write leaves the previous
        // library.json whole.
        File temp = new File(context.getFilesDir(), FILE + ".tmp");

        try (FileOutputStream out = new FileOutputStream(temp))
        {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            // Flushes the bytes to disk before the rename makes them the live copy.
            out.getFD().sync();
        }
        catch (Exception ex)
        {
            return;
        }

        // If the rename fails, the file on disk stays at its previous state while memory holds the
        // new one.
        if (!temp.renameTo(file)) temp.delete();
    }

    // ==================================================

    static final class Entry
    {
        /**
         * 0 means no download job. downloadStatus then treats the entry as finished.
         */
        long downloadId;
        String gameKey;
        String title;
        String pageUrl;
        String fileName;
        String packageName;    // read from the APK
        String kind;           // "app", "web", "pc" or "unknown"
        String folder;         // for a web game
        long playedMinutes;    // accumulated play time, in minutes
        long playStartedAt;    // 0 = not playing right now
        boolean launched;      // the game has been started at least once
        String exId;           // renvoZa game id
        long addedUtc;

        /**
         * org.json drops a key put with a null value, so null fields are absent from the file and
         * read back as null. playStartedAt is not stored.
         */
        JSONObject toJson()
        {
            JSONObject obj = new JSONObject();
            try
            {
                obj.put("downloadId", downloadId);
                obj.put("gameKey", gameKey);
                obj.put("title", title);
                obj.put("pageUrl", pageUrl);
                obj.put("fileName", fileName);
                obj.put("packageName", packageName);
                obj.put("kind", kind);
                obj.put("folder", folder);
                obj.put("exId", exId);
                obj.put("addedUtc", addedUtc);
                obj.put("playedMinutes", playedMinutes);
                obj.put("launched", launched);
            }
            catch (Exception ignored) { }
            return obj;
        }

        static Entry fromJson(JSONObject obj)
        {
            Entry entry = new Entry();
            entry.downloadId = obj.optLong("downloadId", 0);
            entry.gameKey = obj.optString("gameKey", null);
            entry.title = obj.optString("title", "Игра");
            entry.pageUrl = obj.optString("pageUrl", null);
            entry.fileName = obj.optString("fileName", null);
            entry.packageName = obj.optString("packageName", null);
            entry.kind = obj.optString("kind", null);
            entry.folder = obj.optString("folder", null);
            // optString on an explicit JSON null can give the text "null", which the isNull check
            // keeps out.
            entry.exId = obj.isNull("exId") ? null : obj.optString("exId", null);
            entry.addedUtc = obj.optLong("addedUtc", 0);
            entry.playedMinutes = obj.optLong("playedMinutes", 0);
            // Without a stored flag, any recorded minute counts as a launch.
            entry.launched = obj.optBoolean("launched", obj.optLong("playedMinutes", 0) > 0);
            return entry;
        }

        boolean isWeb() { return "web".equals(kind); }
        boolean isApp() { return "app".equals(kind); }
        boolean isPc() { return "pc".equals(kind); }
    }
}
