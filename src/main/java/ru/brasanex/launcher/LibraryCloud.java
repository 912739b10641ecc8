package ru.brasanex.launcher;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shelf in renvoZa — the account's twin of the local Library.
 * {@link #sync} pushes the phone's library out and answers with the shelf as
 * the account sees it; {@link #known} is the last answer.
 */
final class LibraryCloud
{
    /** One game on the shelf. */
    static final class Game
    {
        String key;
        String title;
        String cover;
        String kind;
        long size;
        boolean onPc;
        boolean onPhone;
        long playSeconds;

        /** In the account on a PC but not on this phone. */
        boolean pcOnly() { return onPc && !onPhone; }
    }

    /** The last answer from renvoZa. Empty just after launch. */
    private static List<Game> known = new ArrayList<>();

    private LibraryCloud() {}

    /**
     * This is the live shared list. Failure replies hand the same list on unchanged.
     */
    static List<Game> known() { return known; }

    /**
     * Pushes the local library to renvoZa, then answers with the account's half.
     * Signed out, it answers with the last known shelf and a message.
     */
    static void sync(Context context, Account account, Library library, Done done)
    {
        // Signed out, no request is made.
        if (account == null || !account.signedIn())
        {
            if (done != null) done.ready(known, "Войдите в аккаунт renvoZa — библиотека привязана к нему.");
            return;
        }

        JSONArray games = new JSONArray();
        for (Library.Entry entry : library.all())
        {
            String key = keyOf(entry);
            // Entries with neither a pageUrl nor a gameKey, or with blank ones, are not sent.
            if (key == null) continue;

            try
            {
                JSONObject g = new JSONObject();
                g.put("key", key);
                g.put("title", entry.title == null ? "" : entry.title);
                g.put("kind", entry.kind == null ? "" : entry.kind);
                // Minutes go out as seconds, e.g. 7 minutes gives 420.
                g.put("playSeconds", entry.playedMinutes * 60);

                long size = weigh(library, entry);
                // An unknown or empty size is left out instead of being sent as 0.
                if (size > 0) g.put("size", size);

                games.put(g);
            }
            catch (Exception ignored) { }
        }

        try
        {
            JSONObject body = new JSONObject();
            body.put("token", account.token());
            body.put("device", "phone");
            body.put("games", games);

            Api.post("/api/library", body, reply ->
            {
                if (!reply.ok())
                {
                    if (done != null) done.ready(known, "Библиотека не ушла в аккаунт.");
                    return;
                }
                // The read happens only after the push succeeded, so the answer already includes
                // this phone's games.
                pull(account, done);
            });
        }
        catch (Exception ignored)
        {
            if (done != null) done.ready(known, "Не удалось собрать список библиотеки.");
        }
    }

    private static void pull(Account account, Done done)
    {
        // The token is URL-encoded because it travels in the query string.
        Api.get("/api/library?token=" + Api.encode(account.token()), reply ->
        {
            JSONObject root = reply.object();
            if (!reply.ok() || root == null)
            {
                if (done != null) done.ready(known, "Библиотеку аккаунта прочитать не удалось.");
                return;
            }

            List<Game> list = new ArrayList<>();
            JSONArray games = root.optJSONArray("games");
            if (games != null)
            {
                for (int i = 0; i < games.length(); i++)
                {
                    JSONObject g = games.optJSONObject(i);
                    if (g == null) continue;

                    Game game = new Game();
                    game.key = g.optString("key", "");
                    game.title = g.optString("title", "Игра");
                    game.cover = g.optString("cover", "");
                    game.kind = g.optString("kind", "");
                    game.size = g.optLong("size", 0);
                    game.onPc = g.optBoolean("onPc", false);
                    game.onPhone = g.optBoolean("onPhone", false);
                    game.playSeconds = g.optLong("playSeconds", 0);

                    // Games without a key are dropped.
                    if (!game.key.isEmpty()) list.add(game);
                }
            }

            // The shelf is replaced only on a successful read, so every failure keeps the previous
            // one.
            known = list;
            if (done != null) done.ready(list, null);
        });
    }

    /** Bytes of an entry on disk — a file, or a folder's sum, bounded in depth. */
    private static long weigh(Library library, Library.Entry entry)
    {
        try
        {
            File file = library.fileOf(entry);
            // A downloaded file wins over a folder. Web entries, whose archive is deleted, fall
            // through to their folder.
            if (file != null && file.isFile()) return file.length();
            if (entry.folder != null) return weighFolder(new File(entry.folder), 0);
        }
        catch (Exception ignored) { }
        return 0;
    }

    private static long weighFolder(File folder, int depth)
    {
        // Files up to 8 levels below the entry folder are counted, and deeper ones are not, so the
        // sum can fall short.
        if (folder == null || depth > 8) return 0;
        if (folder.isFile()) return folder.length();

        File[] children = folder.listFiles();
        // listFiles returns null for an unreadable folder or a non-directory.
        if (children == null) return 0;

        long sum = 0;
        for (File child : children) sum += weighFolder(child, depth + 1);
        return sum;
    }

    /** The identity a recipe is known by in the account. */
    static String keyOf(Library.Entry entry)
    {
        if (entry == null) return null;
        // The page address wins over the game key; a blank one leaves the game key.
        String page = normalise(entry.pageUrl);
        return page != null ? page : normalise(entry.gameKey);
    }

    /** Case, scheme, www, query, fragment and trailing slashes do not make another game of a page. */
    static String normalise(String identity)
    {
        if (identity == null || identity.trim().isEmpty()) return null;
        String s = identity.trim().toLowerCase();
        if (s.startsWith("https://")) s = s.substring(8);
        else if (s.startsWith("http://")) s = s.substring(7);
        if (s.startsWith("www.")) s = s.substring(4);

        int cut = s.indexOf('?');
        if (cut >= 0) s = s.substring(0, cut);
        cut = s.indexOf('#');
        if (cut >= 0) s = s.substring(0, cut);

        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s.isEmpty() ? null : s;
    }

    interface Done
    {
        /** @param error a message to show, or null when the shelf is fresh. */
        void ready(List<Game> games, String error);
    }
}
