/*
 * Brings an ARM64 Wine setup inside the rootfs to a finished state and supplies what is needed to
 * launch games and stop them in it. prepare runs a chain of steps, each skipped when its result is
 * already on disk: fetch the part, unpack the Wine packages, boot the prefix, set the Wayland
 * driver, and unpack and copy DXVK. Shell steps run through Ex.script, and success is judged by a
 * sentinel line in their output or by files they must leave behind. ready checks the same files,
 * so an interrupted install is simply resumed.
 */
package ru.brasanex.launcher;

import android.content.Context;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Installs Hangover's ARM64 Wine with DXVK into its own prefix inside the rootfs.
final class ExNative {
    /**
     * Absolute path as seen inside the rootfs; host-side checks resolve it under Ex.rootfs.
     */
    private static final String PREFIX = "/root/.wine-hangover";
    private static final String MARKER = ".ex-hangover-11.16";
    /**
     * Required free space: 5 << 30 = 5368709120 bytes, or 5 GiB.
     */
    private static final long INSTALL_SPACE = 5L << 30;

    /**
     * The marker is written only at the end of prepare, and dxgi.dll appears in system32 only
     * after the DXVK copy, so a partial install fails this check.
     */
    static boolean ready(Context context) {
        File root = Ex.rootfs(context);
        return new File(root, MARKER).isFile()
            && new File(root, "usr/bin/wine").isFile()
            && new File(root, PREFIX + "/system.reg").isFile()
            && new File(root, PREFIX + "/drive_c/windows/system32/dxgi.dll").isFile()
            && waylandConfigured(root);
    }

    /**
     * Returns null on success, or a user-facing error message from the first step that fails.
     */
    static String prepare(Context context, Ex.Progress progress) {
        if (ready(context)) return null;
        File root = Ex.rootfs(context);
        if (new StatFs(root.getAbsolutePath()).getAvailableBytes() < INSTALL_SPACE)
            return "Для экономного eX нужно 5 ГБ свободного места на телефоне";
        String error = ExParts.fetch(context, ExParts.HANGOVER, progress);
        if (error != null) return error;
        // A separate unpack marker lets a resumed run skip re-extracting the packages once Wine is
        // on disk.
        File marker = new File(root, ".ex-native-unpacked-11.16");
        if (!marker.isFile() || !new File(root, "usr/bin/wine").isFile()) {
            progress.say("Устанавливаем ARM64 Wine рядом с прежней средой…");
            // With set -e, a failed tar or extraction stops the script before the sentinel is
            // printed. The final test prints it only when /usr/bin/wine exists. The rm clears
            // .ex-pe files in the two library directories that ExPe.prepare is run on below.
            String out = Ex.script(context, "ex-native-unpack.sh",
                "set -e\n" +
                "mkdir -p /root/ex-native-install\n" +
                "tar -xf /parts/" + ExParts.HANGOVER.name + " -C /root/ex-native-install\n" +
                "for p in /root/ex-native-install/hangover-wine_*.deb " +
                "/root/ex-native-install/hangover-libarm64ecfex_*.deb " +
                "/root/ex-native-install/hangover-libwow64fex_*.deb " +
                "/root/ex-native-install/hangover-wowbox64_*.deb; do\n" +
                "  dpkg-deb --fsys-tarfile \"$p\" | tar -x --no-delay-directory-restore -C /\n" +
                "done\n" +
                "rm -f /usr/lib/wine/aarch64-windows/.ex-pe /usr/lib/wine/i386-windows/.ex-pe\n" +
                "test -f /usr/bin/wine && echo NATIVE_UNPACK_OK\n", progress);
            if (!out.contains("NATIVE_UNPACK_OK"))
                return "ARM64 Wine не распаковался: " + Ex.clean(out);
            Ex.write(marker, "hangover-11.16\n");
            if (!marker.isFile())
                return "ARM64 Wine не сохранил состояние установки";
        } else if (!new File(root, "root/ex-native-install/dxvk-v2.7.1.tar.gz").isFile()) {
            // Wine is already unpacked; only the DXVK archive has to come out of the part again.
            String out = Ex.script(context, "ex-native-archive.sh",
                "set -e\n" +
                "mkdir -p /root/ex-native-install\n" +
                "tar -xf /parts/" + ExParts.HANGOVER.name +
                " -C /root/ex-native-install dxvk-v2.7.1.tar.gz\n" +
                "echo NATIVE_ARCHIVE_OK\n", progress);
            if (!out.contains("NATIVE_ARCHIVE_OK"))
                return "Не удалось извлечь DXVK для ARM64";
        }
        for (String dir : new String[] { "usr/lib/wine/aarch64-windows", "usr/lib/wine/i386-windows" })
            ExPe.prepare(new File(root, dir), progress);
        File systemReg = new File(root, PREFIX + "/system.reg");
        if (!systemReg.isFile()) {
            progress.say("Готовим отдельный профиль Windows для ARM64…");
            // This script does not use set -e, and its commands end in || true. wineboot gets 120
            // s, plus 5 s before a kill, and success is judged only by whether system.reg
            // appeared.
            Ex.script(context, "ex-native-boot.sh",
                "export WINEPREFIX=" + PREFIX + "\n" +
                "export WINEESYNC=0\n" +
                "export WINEDLLOVERRIDES='mscoree,mshtml,winemenubuilder.exe=d'\n" +
                "unset DISPLAY\n" +
                "timeout --kill-after=5 120 /usr/bin/wineboot -u || true\n" +
                "/usr/bin/wineserver -k 2>/dev/null || true\n", progress);
            if (!systemReg.isFile()) return "ARM64 Wine не создал профиль Windows";
        }
        ExPe.prepare(new File(root, PREFIX + "/drive_c/windows"), progress);
        // Switch the prefix's graphics driver to Wayland.
        if (!waylandConfigured(root)) {
            // The reg.exe call gets 45 s. Success needs both the sentinel and user.reg actually
            // holding the wayland value, since wineserver -k is what flushes the registry to disk.
            String out = Ex.script(context, "ex-native-wayland.sh",
                "set -e\n" +
                "export WINEPREFIX=" + PREFIX + "\n" +
                "export WINEESYNC=0\n" +
                "export WINEDLLOVERRIDES='mscoree,mshtml,winemenubuilder.exe=d'\n" +
                "unset DISPLAY\n" +
                "timeout --kill-after=5 45 /usr/bin/wine reg.exe add 'HKCU\\Software\\Wine\\Drivers' /v Graphics /t REG_SZ /d wayland /f\n" +
                "/usr/bin/wineserver -k 2>/dev/null || true\n" +
                "echo NATIVE_WAYLAND_OK\n", progress);
            if (!out.contains("NATIVE_WAYLAND_OK") || !waylandConfigured(root))
                return "ARM64 Wine не включил экран Wayland: " + Ex.clean(out);
        }
        if (!new File(root, "opt/hangover-dxvk/dxvk-v2.7.1/arm64ec/d3d11.dll").isFile()) {
            String out = Ex.script(context, "ex-native-dxvk.sh",
                "set -e\nmkdir -p /opt/hangover-dxvk\n" +
                "tar -xzf /root/ex-native-install/dxvk-v2.7.1.tar.gz -C /opt/hangover-dxvk\n" +
                "test -f /opt/hangover-dxvk/dxvk-v2.7.1/arm64ec/d3d11.dll && echo NATIVE_DXVK_OK\n",
                progress);
            if (!out.contains("NATIVE_DXVK_OK")) return "DXVK для ARM64 не распаковался";
        }
        ExPe.prepare(new File(root, "opt/hangover-dxvk/dxvk-v2.7.1/arm64ec"), progress);
        ExPe.prepare(new File(root, "opt/hangover-dxvk/dxvk-v2.7.1/x32"), progress);
        // The copy runs on every call that gets this far. arm64ec DLLs go to system32 and x32 DLLs
        // to syswow64, overwriting what is there.
        String out = Ex.script(context, "ex-native-dxvk-copy.sh",
            "set -e\n" +
            "cp -f /opt/hangover-dxvk/dxvk-v2.7.1/arm64ec/*.dll " +
            PREFIX + "/drive_c/windows/system32/\n" +
            "cp -f /opt/hangover-dxvk/dxvk-v2.7.1/x32/*.dll " +
            PREFIX + "/drive_c/windows/syswow64/\n" +
            "echo NATIVE_DXVK_COPY_OK\n", progress);
        if (!out.contains("NATIVE_DXVK_COPY_OK"))
            return "DXVK для ARM64 не установлен";
        // The install directory is removed before the marker is written. A later resume whose
        // unpack marker is present would then re-extract only the DXVK archive.
        Unpack.deleteAll(new File(root, "root/ex-native-install"));
        Ex.write(new File(root, MARKER), "hangover-11.16\n");
        if (!ready(context)) return "ARM64 Wine установлен не полностью";
        // The downloaded part is deleted only after ready confirms the whole install.
        File source = ExParts.file(context, ExParts.HANGOVER);
        if (source.isFile()) source.delete();
        progress.say("Экономный ARM64 Wine готов.");
        return null;
    }

    /**
     * Builds the shared command and swaps every occurrence of the other Wine binary path for this
     * install's /usr/bin/wine.
     */
    static String gameCommand(String gameDir, String exe, List<String> args) {
        return Ex.gameCommand(gameDir, exe, args)
            .replace("/opt/wine/bin/wine", "/usr/bin/wine");
    }

    static String gameCommand(String gameDir, String exe, List<String> args,
                              int width, int height) {
        return Ex.gameCommand(gameDir, exe, args, width, height)
            .replace("/opt/wine/bin/wine", "/usr/bin/wine");
    }

    static Map<String, String> environment(ExRecipe recipe, Map<String, String> base) {
        // Works on a HashMap copy, so the caller's base map is left unchanged.
        Map<String, String> env = new HashMap<>(base);
        env.put("WINEPREFIX", PREFIX);
        env.put("WINEESYNC", "0");
        // A null recipe, or a renderer other than "native", keeps whatever WINEDLLOVERRIDES base
        // already had.
        if (recipe != null && "native".equals(recipe.renderer)) {
            // Disable Wine Mono, Gecko and the menu builder.
            env.put("WINEDLLOVERRIDES", "mscoree,mshtml,winemenubuilder.exe=d");
        }
        return env;
    }

    static void stop(Context context) {
        // Passes null progress. wineserver -k gets 10 s, plus 2 s before a kill, and errors are
        // ignored.
        Ex.script(context, "ex-native-stop.sh",
            "export WINEPREFIX=" + PREFIX + "\n" +
            "timeout --kill-after=2 10 /usr/bin/wineserver -k || true\n", null);
    }

    private static boolean waylandConfigured(File root) {
        // PREFIX is stripped of its leading slash to make it relative to root.
        File reg = new File(root, PREFIX.substring(1) + "/user.reg");
        // Files over 1 MiB are treated as not configured. This also keeps the int cast and the
        // buffer size bounded.
        if (!reg.isFile() || reg.length() > 1048576L) return false;
        try (FileInputStream input = new FileInputStream(reg)) {
            byte[] bytes = new byte[(int) reg.length()];
            // A single read may return fewer bytes than the length, and -1 on an empty file;
            // Math.max(0, got) turns -1 into an empty string.
            int got = input.read(bytes);
            String text = new String(bytes, 0, Math.max(0, got),
                java.nio.charset.StandardCharsets.UTF_8);
            // Matches the exact value line that the reg.exe step writes. Any read error counts as
            // not configured.
            return text.contains("\"Graphics\"=\"wayland\"");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * No instances; all members are static.
     */
    private ExNative() {}
}
