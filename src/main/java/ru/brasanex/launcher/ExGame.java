/*
 * Holds one prepared game's record (id, title, source hash, state, probe result, stub package, APK
 * path and recipe) and persists it as pretty-printed JSON in the game's folder under the local
 * games root. A folder counts as a game only while that JSON file exists. load rebuilds the record
 * from the file, and save rewrites it atomically through a temporary file. idFor derives the
 * stable id that names both the folder and, through ExApk.packageFor, the generated package.
 */
package ru.brasanex.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Одна игра, подготовленная для eX: своя папка в Ex.localGames и ex.json в ней.
 * ExActivity запускает игру прямо из этой папки как /games-local/<папка>.
 */
final class ExGame {

    private static final String FILE = "ex.json";

    /**
     * All string fields may be null; load sets null for keys that are absent or JSON null.
     */
    String id, title, sourceHash, state, probe, stubPackage;
    ExRecipe recipe;
    File apk;
    /** The folder this game lives in; save() writes its ex.json. */
    private File folder;

    /** Where prepared games live: /games-local inside the system. */
    static File root(Context context) {
        return Ex.localGames(context);
    }

    /** The folder of a prepared game, or null when there is no such game. */
    static File folderOf(Context context, String id) {
        File folder = new File(root(context), id);
        return new File(folder, FILE).isFile() ? folder : null;
    }

    /**
     * A stable id for a game: the Latin letters and digits of its title, then 8 hex digits of
     * the key's SHA-256. It starts with a letter and holds only a-z, 0-9 and "_", so it serves
     * both as a folder name and as the last part of a package name.
     * Example: "Tiny Quest 2" → "tinyquest2_1f3a9c0b".
     */
    static String idFor(String title, String key) {
        String name = (title == null ? "" : title).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        // Cut to 24 characters before any prefix or suffix is added, which keeps the id short.
        if (name.length() > 24) name = name.substring(0, 24);
        // Example: "2048" becomes "game2048", and a title with no Latin letters or digits becomes
        // just "game".
        if (name.isEmpty() || !Character.isLetter(name.charAt(0))) name = "game" + name;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(name).append('_');
            // Four bytes, each written as two hex digits, give the 8-digit suffix; a null key is
            // hashed as the empty string.
            for (int i = 0; i < 4; i++) out.append(String.format(Locale.ROOT, "%02x", hash[i] & 0xFF));
            return out.toString();
        } catch (Exception e) {
            // SHA-256 is always there; this keeps the signature free of checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /** The game kept in this folder; an empty game bound to the folder when it has no ex.json yet. */
    static ExGame load(File folder) {
        ExGame game = new ExGame();
        game.folder = folder;
        // The folder's name serves as the id until ex.json says otherwise.
        game.id = folder.getName();
        JSONObject o = read(new File(folder, FILE));
        // An unreadable or non-object ex.json gives the same empty game as a missing one.
        if (o == null) return game;
        game.id = o.optString("id", game.id);
        game.title = text(o, "title");
        game.sourceHash = text(o, "sourceHash");
        game.state = text(o, "state");
        game.probe = text(o, "probe");
        game.stubPackage = text(o, "stubPackage");
        String apk = text(o, "apk");
        game.apk = apk == null ? null : new File(apk);
        JSONObject recipe = o.optJSONObject("recipe");
        game.recipe = recipe == null ? null : ExRecipe.fromJson(recipe);
        return game;
    }

    /** The prepared game with this id, or null when there is none. */
    static ExGame load(Context context, String id) {
        File folder = folderOf(context, id);
        return folder == null ? null : load(folder);
    }

    /** Writes ex.json into the game's folder; ExActivity.read() takes "title" and "recipe" from it. */
    void save() {
        try {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("title", title);
            o.put("sourceHash", sourceHash);
            o.put("state", state);
            o.put("probe", probe);
            o.put("stubPackage", stubPackage);
            // The APK is kept as an absolute path and turned back into a File by load.
            o.put("apk", apk == null ? null : apk.getAbsolutePath());
            if (recipe != null) o.put("recipe", recipe.toJson());
            // Written aside and renamed, so a cut-off write never leaves half a file behind.
            File temp = new File(folder, FILE + ".tmp");
            Ex.write(temp, o.toString(2));
            // If the rename fails, the temp file is removed and the old ex.json stays as it was.
            if (!temp.renameTo(new File(folder, FILE))) temp.delete();
        } catch (Exception ignored) {
            // Callers carry on with the game in memory; the next save tries again.
        }
    }

    private static String text(JSONObject o, String key) {
        // JSON null is checked first, since optString would turn it into the text "null" instead
        // of the null default.
        return o.isNull(key) ? null : o.optString(key, null);
    }

    private static JSONObject read(File file) {
        if (!file.isFile()) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length and filled until it is full or the stream
            // ends, so a file that shrank meanwhile parses only what was read.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            for (int n; read < data.length && (n = in.read(data, read, data.length - read)) > 0; ) read += n;
            return new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
