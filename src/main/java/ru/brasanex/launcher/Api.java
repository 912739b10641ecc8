package ru.brasanex.launcher;
import org.json.JSONObject;
// SKELETON: compiles only; the helper that owns this class replaces it whole.
final class Api {
    interface Callback { void done(Reply reply); }
    static final class Reply {
        boolean ok() { return false; }
        JSONObject object() { return null; }
    }
    static void post(String path, JSONObject body, Callback callback) { }
    static void get(String path, Callback callback) { }
    static String encode(String text) { return text; }
}
