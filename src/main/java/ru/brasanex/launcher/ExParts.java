/*
 * Makes sure each required download piece sits in the app's parts folder with exactly the expected
 * size and SHA-256. A piece can come from a copy placed in external storage, from a user-set
 * mirror, or from its built-in address. fetch is the entry point: it checks have, then tries
 * cableFile through copy, then calls download for each address. download resumes an existing .part
 * file with an HTTP Range request and checks the result with valid. valid caches passed checks in
 * a shared map keyed by path, length and modification time, and finished files move from .part to
 * the final name by rename.
 */
package ru.brasanex.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

final class ExParts {

    /**
     * Describes one piece: name is the file name under parts/, what is the label inserted into
     * progress and error messages, and size is the exact byte count that valid demands before
     * hashing.
     */
    static final class Part {
        final String name;
        final String url;
        final String what;
        final long size;
        final String legacy; // имя файла прямо во внешней папке, если в parts/ его нет

        Part(String name, String url, String what, long size, String legacy) {
            this.name = name; this.url = url; this.what = what; this.size = size; this.legacy = legacy;
        }
    }

    /**
     * Each constant supplies the size that valid checks first; the matching SHA-256 comes from
     * expectedHash by the same name, so renaming a part means changing both places.
     */
    static final Part BASE = new Part("base.tar.gz",
            "https://cdimage.ubuntu.com/ubuntu-base/releases/24.04/release/ubuntu-base-24.04.4-base-arm64.tar.gz",
            "основу системы (30 МБ)", 29_870_567L, "rootfs.tar.gz");
    static final Part WINE = new Part("wine.tar.xz",
            "https://github.com/Kron4ek/Wine-Builds/releases/download/11.16/wine-11.16-amd64-wow64.tar.xz",
            "слой Windows (96 МБ)", 101_013_508L, "wine.tar.xz");
    static final Part MESA = new Part("mesa.tar.gz",
            "https://github.com/lfdevs/mesa-for-android-container/releases/download/mesa-26.3.0-devel-20260824/mesa-for-android-container_26.3.0-devel-20260824_ubuntu_noble_arm64.tar.gz",
            "драйвер видеокарты (11 МБ)", 11_617_615L, null);
    static final Part DXVK = new Part("dxvk.tar.gz",
            "https://github.com/doitsujin/dxvk/releases/download/v3.1/dxvk-3.1.tar.gz",
            "перевод DirectX (17 МБ)", 18_056_721L, null);
    static final Part WAYLAND = new Part("wayland.deb",
            "https://old-releases.ubuntu.com/ubuntu/pool/main/w/wayland/libwayland-client0_1.23.0-1_arm64.deb",
            "библиотеку экрана (27 КБ)", 26_672L, null);
    static final Part HANGOVER = new Part("hangover-11.16-arm64.tar",
            "https://github.com/AndreRH/hangover/releases/download/hangover-11.16/hangover_11.16_ubuntu2404_noble_arm64.tar",
            "экономный слой Windows (307 МБ)", 307_138_560L, "hangover_11.16_ubuntu2404_noble_arm64.tar");

    // WINE и DXVK в обязательный набор не входят.
    static Part[] all() { return new Part[]{BASE, MESA, WAYLAND, HANGOVER}; }

    /**
     * Creates parts/ under the folder returned by Ex.home when absent, so callers can write into
     * it directly.
     */
    static File dir(Context c) {
        File d = new File(Ex.home(c), "parts");
        if (!d.exists()) d.mkdirs();
        return d;
    }
    static File file(Context c, Part p) { return new File(dir(c), p.name); }

    static boolean have(Context c, Part p) { return valid(file(c, p), p); }

    // Кэш принятых проверок SHA-256: ключ — путь, размер и дата изменения файла.
    private static final ConcurrentHashMap<String, Boolean> verified = new ConcurrentHashMap<>();

    // Файл ровно заданного размера дополнительно сверяется с ожидаемым SHA-256.
    static boolean valid(File f, Part p) {
        if (!f.isFile() || f.length() != p.size) return false;
        // Length and modification time are part of the key, so a file rewritten in place gets a
        // new key and is hashed again.
        String key = f.getAbsolutePath() + "|" + f.length() + "|" + f.lastModified();
        // Only successful checks are stored, so a failing file is read and hashed again on every
        // call.
        if (Boolean.TRUE.equals(verified.get(key))) return true;
        MessageDigest md;
        try (InputStream in = new FileInputStream(f)) {
            md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[1 << 16];
            // Reads in 64 KiB blocks; any read error makes the file count as invalid instead of
            // propagating.
            for (int n; (n = in.read(buf)) != -1; ) md.update(buf, 0, n);
        } catch (Exception e) { return false; }
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, to match the lowercase strings in expectedHash.
        for (byte b : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        if (!hex.toString().equals(expectedHash(p.name))) return false;
        verified.put(key, true);
        return true;
    }

    // Ожидаемый SHA-256 части по имени; для неизвестного имени — пустая строка.
    private static String expectedHash(String name) {
        switch (name) {
            case "base.tar.gz":
                return "04207713ece899c3740823d33690441ad3a7f0ded1101aca744e2b0f37ac7ff2";
            case "wine.tar.xz":
                return "63d5e45a4843930ca7512cc1c0bd34e6d4093dc392d96a1752545dea289feaf4";
            case "mesa.tar.gz":
                return "06c31d6dd9a404d5f650cfe506521c3c64dc2022a82f12545d0acbcb4544e137";
            case "dxvk.tar.gz":
                return "30f9cc326874be344285582275446968cfa4c069db31ce56df312d6644179154";
            case "wayland.deb":
                return "2b284a2ae7895433f5c0efb0e13e3654894700937313e9d14325cc6c041433fd";
            case "hangover-11.16-arm64.tar":
                return "94611dad2b23978d35825a018c81b3947caaec174aa04c052849d37bc6a39e72";
            default:
                return "";
        }
    }

    // Файл, положенный руками во внешнюю папку: сначала parts/<имя>, иначе прежнее имя.
    static File cableFile(Context c, Part p) {
        File ext = c.getExternalFilesDir(null);
        if (ext == null) return new File("/nonexistent");
        File modern = new File(new File(ext, "parts"), p.name);
        if (modern.exists()) return modern;
        // A part without a legacy name gets the modern path even when it is absent, and valid then
        // simply reports false.
        return p.legacy != null ? new File(ext, p.legacy) : modern;
    }

    static String mirror(Context c) {
        // The value is stored with trim only; trailing slashes are stripped here, so a mirror
        // ending in "//" still yields a single slash before the part name.
        String m = c.getSharedPreferences("ex", Context.MODE_PRIVATE).getString("mirror", "");
        return m == null ? "" : m.trim().replaceAll("/+$", "");
    }
    static void setMirror(Context c, String m) {
        c.getSharedPreferences("ex", Context.MODE_PRIVATE)
                .edit().putString("mirror", m == null ? "" : m.trim()).apply();
    }

    /**
     * Only the parts from all() are checked, so the two optional constants never block readiness.
     */
    static boolean haveAll(Context c) {
        for (Part p : all()) if (!have(c, p)) return false;
        return true;
    }

    // Получить одну часть; null — готово, иначе понятная причина. Сначала файл с кабеля,
    // потом личное зеркало (если задано) и штатный адрес, до четырёх попыток на каждый.
    static String fetch(Context c, Part p, Ex.Progress progress) {
        if (have(c, p)) return null;
        File dst = file(c, p);
        File src = cableFile(c, p);
        // The external copy is fully verified before copying, so a partial or wrong file there
        // falls through to the network.
        if (valid(src, p)) {
            say(progress, "Берём " + p.what + " с кабеля…");
            // A failed copy does not end the call; the code moves on to downloading.
            if (copy(src, dst)) return null;
        }
        // copy writes to this same .part path and deletes it on failure, while an interrupted
        // download leaves it here to resume from its length.
        File part = new File(dst.getPath() + ".part");
        String m = mirror(c);
        // The mirror goes first, then the built-in address; the mirror must serve the file under
        // the part's own name.
        String[] urls = m.isEmpty() ? new String[]{p.url}
                : new String[]{m + "/" + p.name, p.url};
        String reason = "нет сети";
        for (String url : urls) {
            // wave counts failures for the current address only, so each address gets its own four
            // attempts.
            for (int wave = 0; wave < 4; ) {
                String r = download(url, part, p, progress);
                if (r == null) {
                    // The stale final file is removed first because File.renameTo may refuse to
                    // replace an existing target.
                    if (dst.exists()) dst.delete();
                    return part.renameTo(dst) ? null
                            : "Скачали " + p.what + ", но не смогли положить в папку системы.";
                }
                reason = r;
                // "нет такого файла" — не обрыв сети, повторять незачем
                if (r.startsWith("нет такого файла")) break;
                say(progress, "Обрыв: " + r + ". Пробуем ещё…");
                wave++;
                // The wait grows linearly, to 2, 4, 6 and 8 seconds; the last wait comes before
                // moving on to the next address.
                try { Thread.sleep(2000L * wave); }
                catch (InterruptedException e) { return "Загрузка прервана."; }
            }
        }
        return "Не удалось скачать " + p.what + ": " + reason;
    }

    // Один заход: докачка хвоста через Range, если часть уже начата; null — готово, иначе причина.
    private static String download(String url, File part, Part p, Ex.Progress progress) {
        // at is the resume offset, taken from whatever an earlier attempt left in .part.
        long at = part.exists() ? part.length() : 0L;
        // A .part that is already complete and correct, for example after a failed rename, needs
        // no request.
        if (valid(part, p)) return null;
        if (at >= p.size) { part.delete(); at = 0; }   // полный размер, но проверку не прошёл — с чистого
        HttpURLConnection cx = null;
        try {
            cx = (HttpURLConnection) new URL(url).openConnection();
            cx.setInstanceFollowRedirects(true);
            cx.setConnectTimeout(20_000);
            cx.setReadTimeout(60_000);
            cx.setRequestProperty("User-Agent", "BrasanexX/5.0 eX");
            // With 5000 bytes already present, this asks for bytes=5000-, and a server that
            // supports resuming answers 206.
            if (at > 0) cx.setRequestProperty("Range", "bytes=" + at + "-");
            int code = cx.getResponseCode();
            if (code == 404) return "нет такого файла: " + url;
            // 416 means the offset was refused; deleting .part makes the next attempt start from
            // zero.
            if (code == 416) { part.delete(); return "хранилище не приняло докачку"; }
            if (code != 200 && code != 206) return "ответ " + code;
            boolean tail = code == 206;
            if (tail) {
                // докачку принимаем, только если Content-Range начинается с нашего смещения
                // и называет полный размер части
                String cr = cx.getHeaderField("Content-Range");
                // With at 5000 the header must start "bytes 5000-" and end with "/" plus the exact
                // part size.
                if (cr == null || !cr.startsWith("bytes " + at + "-")
                        || !cr.endsWith("/" + p.size)) { part.delete(); return "хранилище прислало неверный диапазон докачки"; }
            }
            // A 200 reply carries the whole file even if Range was sent, so the offset resets and
            // the stream below overwrites .part instead of appending.
            if (!tail) at = 0;
            // -1 = сервер не сказал размер: тогда в прогрессе хотя бы ожидаемый размер части
            long len = cx.getContentLengthLong();
            // Example: at 5000 and Content-Length 1000 give max(size, 6000); with no length
            // reported, total is just the part size.
            long total = Math.max(p.size, (len > 0 ? len : 0) + at);
            try (InputStream in = cx.getInputStream(); FileOutputStream out = new FileOutputStream(part, tail)) {
                byte[] buf = new byte[1 << 16];
                long lastSay = at;
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    at += n;
                    // 2L << 20 is 2 MiB, so progress is reported about every 2 MiB received, shown
                    // in whole MiB.
                    if (at - lastSay >= 2L << 20) {
                        say(progress, "Качаем " + p.what + ": " + (at / (1 << 20)) + " из " + (total / (1 << 20)) + " МБ");
                        lastSay = at;
                    }
                }
            }
            // A short file keeps its bytes so the next attempt resumes from its length.
            if (part.length() != p.size) {
                // переросток не докачать — удаляем; недостающий хвост остаётся для докачки
                if (part.length() > p.size) part.delete();
                return "файл получен не полностью: ожидается " + p.size + " байт";
            }
            // The size already matches here, so this is the hash check, and a mismatch discards
            // every byte.
            if (!valid(part, p)) {
                part.delete();
                return "контрольная сумма SHA-256 не совпала — файл будет скачан заново";
            }
            return null;
        } catch (IOException e) {
            // Timeouts and connection errors become the reason string, which fetch treats as worth
            // retrying.
            return e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            if (cx != null) cx.disconnect();
        }
    }

    // Побайтная копия через .part рядом с приёмным файлом; true — получилось.
    private static boolean copy(File src, File dst) {
        // Writing to .part and then renaming means dst never holds a half-copied file.
        File part = new File(dst.getPath() + ".part");
        try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(part)) {
            byte[] b = new byte[1 << 16];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        } catch (Exception e) { part.delete(); return false; }
        if (dst.exists()) dst.delete();
        return part.renameTo(dst);
    }

    /**
     * Progress is optional; a null reporter silences all messages.
     */
    private static void say(Ex.Progress p, String s) {
        if (p != null) p.say(s);
    }

    private ExParts() {}
}
