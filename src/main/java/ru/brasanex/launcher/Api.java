/*
 * Sends JSON requests to the configured server on a two-thread pool and hands each result back on
 * the main looper as a Reply holding the HTTP status and the parsed body. The server base is read
 * from preferences on every request, so a changed setting applies to the next call. Until init has
 * run there is no context to read it from, so every request ends as no answer. Transport failures
 * become status 0 with a null body, and a body that is not a JSON object also gives null.
 */
package ru.brasanex.launcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Запросы к renvoZa: JSON туда и обратно. Запрос идёт в фоне, ответ приходит
 * в главный поток.
 */
final class Api {
    /** Two requests at a time are enough: a sync is a push followed by a read. */
    private static final ExecutorService work = Executors.newFixedThreadPool(2);
    private static final Handler main = new Handler(Looper.getMainLooper());
    /** The application context, kept to read the server setting at each request. */
    private static Context app;

    private Api() {}

    interface Callback { void done(Reply reply); }

    /** Ответ сервера: успех — код 2xx; тело — JSON или null. */
    static final class Reply {
        private final int code;
        private final JSONObject object;

        private Reply(int code, JSONObject object) { this.code = code; this.object = object; }

        /**
         * Status 0, used for no answer, is never ok.
         */
        boolean ok() { return code >= 200 && code < 300; }

        JSONObject object() { return object; }
    }

    /** Called once by the activity, so that requests know where the server is. */
    static void init(Context context) { app = context.getApplicationContext(); }

    /** Адрес сервера из настройки, без косой черты в конце. */
    static String base(Context context) {
        String base = context.getSharedPreferences("renvoza", Context.MODE_PRIVATE).getString("server", "https://renvoza.ru");
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    static void post(String path, JSONObject body, Callback callback) { send("POST", path, body, callback); }

    static void get(String path, Callback callback) { send("GET", path, null, callback); }

    /**
     * Encodes a query-string value with UTF-8 form encoding, so a space becomes "+". The fallback
     * to the raw text is reached only if UTF-8 were unsupported.
     */
    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception impossible) {
            return text;
        }
    }

    private static void send(String method, String path, JSONObject body, Callback callback) {
        work.execute(() -> {
            Reply reply;
            HttpURLConnection http = null;
            try {
                // path must begin with a slash, since it is appended directly to the base.
                http = (HttpURLConnection) new URL(base(app) + path).openConnection();
                http.setRequestMethod(method);
                http.setConnectTimeout(10000);
                http.setReadTimeout(20000);
                http.setRequestProperty("Accept", "application/json");
                if (body != null) {
                    http.setDoOutput(true);
                    http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = http.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = http.getResponseCode();
                // A refusal carries its reason in the error stream, which has the same JSON shape.
                InputStream in = code >= 400 ? http.getErrorStream() : http.getInputStream();
                reply = new Reply(code, parse(in));
            } catch (Exception error) {
                // No answer at all: not a success, and no body.
                reply = new Reply(0, null);
            } finally {
                if (http != null) http.disconnect();
            }
            final Reply done = reply;
            // The callback always runs exactly once, on the main thread, whatever happened above.
            main.post(() -> callback.done(done));
        });
    }

    private static JSONObject parse(InputStream in) {
        // getErrorStream can give null when a refusal has no body.
        if (in == null) return null;
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads to the end of the stream. A body that is not a JSON object makes the
            // constructor throw, so the result is null.
            for (int n; (n = stream.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception notJson) {
            return null;
        }
    }
}
