/*
 * Locates the app's Linux home and its rootfs, grades how far the rootfs is assembled by probing
 * marker files, and runs commands inside it through the bundled proot binary. The run, launch and
 * script paths each build their command line with argv and fill the process environment with
 * environment before starting, so the two must agree on guest paths such as /run/ex. run blocks
 * and returns capped output, while launch hands back the live Process. Small helpers keep ex.state
 * and ex.log in the external files directory; syncState derives ex.state from stage, and
 * proveLogged writes a batch of probe results into ex.log.
 */
package ru.brasanex.launcher;

import android.content.Context;
import android.os.Build;
import android.system.Os;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Rootfs и запуск команд внутри него через proot.
 */
final class Ex {

    /**
     * This is a guest path inside the rootfs, not a device path; environment exports it to the
     * Vulkan loader only when gpuReady accepts the marker.
     */
    static final String ICD = "/usr/share/vulkan/icd.d/freedreno_icd.aarch64.json";

    private Ex() {}

    /** Домашний каталог; старый каталог "exen" переносится в "ex". */
    static File home(Context c) {
        File home = new File(c.getFilesDir(), "ex");
        File oldHome = new File(c.getFilesDir(), "exen");
        // The rename happens only when ex is missing, so an existing ex is never overwritten. The
        // renameTo result is ignored, so if the rename fails the returned directory simply does
        // not exist yet.
        if (!home.exists() && oldHome.exists()) {
            oldHome.renameTo(home);
        }
        return home;
    }

    static File rootfs(Context c) {
        // Every rootfs path is resolved through home, so the migration check runs on each call.
        return new File(home(c), "rootfs");
    }

    static File runDir(Context c) {
        // The directory is created on demand because argv binds it as /run/ex, which environment
        // uses for XDG_RUNTIME_DIR and the Pulse socket.
        File run = new File(home(c), "run");
        if (!run.exists()) {
            run.mkdirs();
        }
        return run;
    }

    /** bind /games: каталог во внешних файлах приложения. */
    static File gamesDir(Context c) {
        // The directory is not created here; argv binds it as /games only if it already exists.
        return new File(c.getExternalFilesDir(null), "games");
    }

    /** bind /games-local: каталог во внутреннем доме. */
    static File localGames(Context c) {
        // Unlike gamesDir, this directory is created eagerly because argv always binds it.
        File d = new File(home(c), "games");
        if (!d.exists()) {
            d.mkdirs();
        }
        return d;
    }

    /** Готовность дома по шагам. */
    static final int STAGE_NONE = 0;          // не собрана
    static final int STAGE_BASE = 1;          // есть Linux и переводчик кода
    static final int STAGE_PARTS = 2;         // есть детали
    static final int STAGE_WINDOWS = 3;       // есть слой Windows
    static final int STAGE_GPU = 4;           // есть видеокарта
    static final int STAGE_DXVK = 5;          // собрана целиком

    /**
     * Checks go from the lowest stage upward and return at the first missing piece, so a stage
     * normally implies the files of the lower ones. For example, bash and box64 present but
     * vulkaninfo missing gives STAGE_BASE (1). The exception is that ExNative.ready plus a regular
     * .ex-gpu file gives STAGE_DXVK without checking wine.real or the prefix.
     */
    static int stage(Context c) {
        File rootfs = rootfs(c);
        if (!new File(rootfs, "bin/bash").exists()) {
            return STAGE_NONE;
        }
        // lstat, чтобы засчитать и символическую ссылку на box64.
        try {
            // lstat throws when the entry is absent; since it does not follow links, a symlink
            // counts as present even if its target is missing, which File.exists would not do.
            Os.lstat(new File(rootfs, "usr/local/bin/box64").getAbsolutePath());
        } catch (Exception e) {
            return STAGE_NONE;
        }
        if (!new File(rootfs, "opt/x86_64/libgcc_s.so.1").exists()
                || !new File(rootfs, "usr/bin/xz").exists()
                || !new File(rootfs, "usr/bin/vulkaninfo").exists()) {
            return STAGE_BASE;
        }
        // ARM64-стек считается собранным целиком при наличии маркера видеокарты.
        if (ExNative.ready(c) && new File(rootfs, ".ex-gpu").isFile()) {
            return STAGE_DXVK;
        }
        // Слой Windows: wine и поднятый префикс.
        if (!new File(rootfs, "opt/wine/bin/wine.real").exists()
                || !new File(rootfs, "root/.wine/system.reg").exists()) {
            return STAGE_PARTS;
        }
        // Without the ExNative.ready shortcut, the marker alone only lifts the result to
        // STAGE_GPU; STAGE_DXVK also needs .ex-dxvk and d3d11.dll in the prefix's system32.
        if (new File(rootfs, ".ex-gpu").exists()) {
            if (new File(rootfs, ".ex-dxvk").exists()
                    && new File(rootfs, "root/.wine/drive_c/windows/system32/d3d11.dll").exists()) {
                return STAGE_DXVK;
            }
            return STAGE_GPU;
        }
        return STAGE_WINDOWS;
    }

    static boolean installed(Context c) {
        // Both checks recompute stage, so each call probes the filesystem again.
        return stage(c) >= STAGE_DXVK;
    }

    static boolean baseReady(Context c) {
        return stage(c) >= STAGE_BASE;
    }

    static String stageName(int stage) {
        // STAGE_NONE and any out-of-range number fall to the default text.
        switch (stage) {
            case STAGE_BASE: return "есть основа — Linux и переводчик кода";
            case STAGE_PARTS: return "есть детали — остался слой Windows";
            case STAGE_WINDOWS: return "есть слой Windows — остались видеокарта и DirectX";
            case STAGE_GPU: return "есть видеокарта — остался перевод DirectX";
            case STAGE_DXVK: return "собрана целиком";
            default: return "не собрана";
        }
    }

    /** Драйвер Turnip подтверждён маркером .ex-gpu. */
    static boolean gpuReady(Context c) {
        // gpuLine yields an empty string for a missing or unreadable marker, which never matches,
        // so that case counts as not ready.
        return gpuLine(c).startsWith("turnip");
    }

    /** Имя видеодрайвера из маркера .ex-gpu (всё после первого пробела). */
    static String gpuName(Context c) {
        String line = gpuLine(c);
        // Example: a marker reading "turnip foo bar" yields "foo bar"; a line without a space is
        // returned whole, and a missing marker gives an empty string.
        int sep = line.indexOf(' ');
        return sep >= 0 ? line.substring(sep + 1).trim() : line;
    }

    /** Приводит файл ex.state в соответствие с текущей готовностью дома. */
    static void syncState(Context c) {
        int stage = stage(c);
        File state = new File(c.getExternalFilesDir(null), "ex.state");
        // At full readiness an existing ex.state is left as it is, whatever text it holds; below
        // full readiness the file is removed, so its presence tracks stage only through calls to
        // this method.
        if (stage >= STAGE_DXVK && !state.exists()) {
            state(c, "ready " + describe(c));
        } else if (stage < STAGE_DXVK && state.exists()) {
            state.delete();
        }
    }

    private static String lib(Context c, String name) {
        // Paths point into the app's extracted native library directory, where proot and its
        // loader are shipped as .so files.
        return new File(c.getApplicationInfo().nativeLibraryDir, name).getAbsolutePath();
    }

    /** Argv для запуска команды в доме через proot. */
    static List<String> argv(Context c, boolean root, String[] command) {
        File home = home(c);
        String nativeDir = c.getApplicationInfo().nativeLibraryDir;
        List<String> a = new ArrayList<>();
        a.add(lib(c, "libproot.so"));
        a.add("-r"); a.add(rootfs(c).getAbsolutePath());
        a.add("-0");
        a.add("--link2symlink");
        a.add("-w"); a.add("/root");
        a.add("-b"); a.add("/dev");
        a.add("-b"); a.add("/proc");
        a.add("-b"); a.add("/sys");
        // Каталог нативных библиотек монтируется и как /ex-lib, и по своему пути.
        a.add("-b"); a.add(nativeDir + ":/ex-lib");
        // The same-path bind keeps absolute host library paths valid inside the rootfs, such as
        // the LD_LIBRARY_PATH set in environment.
        a.add("-b"); a.add(nativeDir + ":" + nativeDir);
        a.add("-b"); a.add(runDir(c).getAbsolutePath() + ":/run/ex");
        a.add("-b"); a.add(ExParts.dir(c).getAbsolutePath() + ":/parts");
        a.add("-b"); a.add(localGames(c).getAbsolutePath() + ":/games-local");
        // With root the whole home, rootfs included, is visible at /image; launch always passes
        // false.
        if (root) {
            a.add("-b"); a.add(home.getAbsolutePath() + ":/image");
        }
        File g = gamesDir(c);
        // The check runs on each call, so /games appears only once the external folder exists.
        if (g.exists()) {
            a.add("-b"); a.add(g.getAbsolutePath() + ":/games");
        }
        for (String x : command) {
            a.add(x);
        }
        return a;
    }

    /** Среда внутри дома — что видят Wine, DXVK и Turnip. */
    static void environment(Context c, Map<String, String> env) {
        // The first three entries are read by proot on the host side; the rest describe the guest.
        // launch applies caller entries after this method, so those override any value set here.
        env.put("PROOT_LOADER", lib(c, "libprootloader.so"));
        env.put("PROOT_TMP_DIR", tmp(c).getAbsolutePath());
        env.put("LD_LIBRARY_PATH", c.getApplicationInfo().nativeLibraryDir);

        env.put("PATH", "/usr/local/bin:/usr/bin:/bin:/usr/sbin:/sbin");
        env.put("HOME", "/root");
        env.put("TERM", "xterm-256color");
        env.put("LANG", "C.UTF-8");

        env.put("BOX64_LOG", "0");
        env.put("BOX64_LD_LIBRARY_PATH", "/opt/x86_64");
        env.put("BOX64_DYNAREC", "1");
        env.put("BOX64_DYNAREC_BIGBLOCK", "0");
        env.put("BOX64_DYNAREC_STRONGMEM", "1");
        env.put("BOX64_DYNAREC_SAFEFLAGS", "0");
        env.put("BOX64_DYNAREC_FASTNAN", "1");
        env.put("BOX64_DYNAREC_FASTROUND", "1");

        env.put("WINEPREFIX", "/root/.wine");
        env.put("WINEDEBUG", "-all");
        env.put("WINEESYNC", "1");
        // "=d" disables the listed components, and "=n" makes Wine load native DLLs for the
        // Direct3D and DXGI set, so the copies placed in the prefix are used instead of Wine's
        // built-ins.
        env.put("WINEDLLOVERRIDES",
                "mscoree,mshtml,winemenubuilder.exe=d;d3d8,d3d9,d3d10core,d3d11,dxgi=n");

        env.put("DXVK_STATE_CACHE_PATH", "/root/.dxvk");
        env.put("DXVK_LOG_PATH", "none");

        env.put("MESA_LOADER_DRIVER_OVERRIDE", "kgsl");
        env.put("MESA_VK_WSI_DEBUG", "sw");
        env.put("MESA_VK_WSI_PRESENT_MODE", "mailbox");
        // Vulkan-драйвер Turnip — только если он подтверждён.
        if (gpuReady(c)) {
            env.put("VK_DRIVER_FILES", ICD);
            env.put("VK_ICD_FILENAMES", ICD);
        }

        env.put("XDG_RUNTIME_DIR", "/run/ex");
        env.put("WAYLAND_DISPLAY", "ex-0");
        // The variable is set to an empty string rather than removed, so a value inherited from
        // the app's own environment, which ProcessBuilder copies, does not reach the guest.
        env.put("DISPLAY", "");
        env.put("PULSE_SERVER", "unix:/run/ex/pulse.sock");
    }

    /** Останавливает все прочие процессы нашего uid: сначала SIGTERM, затем убивает оставшихся.
     *  Возвращает число процессов, найденных в первый раз. */
    static int stopOwnChildren() {
        // Two scans are made: the first list gets SIGTERM (15), then after a 300 ms grace a fresh
        // scan gets killProcess, catching survivors and processes started in between. This covers
        // every process of the uid, not only children of this one. The sleep is skipped when
        // nothing was found, an interrupt ends it early but restores the flag, and the returned
        // count comes from the first scan only.
        int me = android.os.Process.myUid();
        int self = android.os.Process.myPid();
        List<Integer> children = ownedPids(me, self);
        for (int pid : children) {
            android.os.Process.sendSignal(pid, 15);  // SIGTERM
        }
        if (!children.isEmpty()) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (int pid : ownedPids(me, self)) {
            android.os.Process.killProcess(pid);
        }
        return children.size();
    }

    /** Все процессы с данным uid по /proc/<pid>/status, кроме себя и PID 1. */
    private static List<Integer> ownedPids(int uid, int self) {
        List<Integer> children = new ArrayList<>();
        // listFiles returns null when /proc cannot be listed, which gives an empty result.
        File[] procs = new File("/proc").listFiles();
        if (procs == null) {
            return children;
        }
        for (File p : procs) {
            int pid;
            try {
                // Non-numeric entries such as "self" fail the parse and are skipped; PID 1 and
                // lower are excluded along with the calling process.
                pid = Integer.parseInt(p.getName());
                if (pid == self || pid <= 1) {
                    continue;
                }
            } catch (NumberFormatException e) {
                continue;
            }
            try (BufferedReader r = new BufferedReader(
                    new FileReader(new File(p, "status")))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.startsWith("Uid:")) {
                        // The Uid line lists real, effective, saved and filesystem uids; only the
                        // first, the real uid, is compared. Example:
                        // "Uid:\t10123\t10123\t10123\t10123" matches uid 10123.
                        String[] f = line.substring(4).trim().split("\\s+");
                        if (f.length > 0 && Integer.parseInt(f[0]) == uid) {
                            children.add(pid);
                        }
                        break;
                    }
                }
            } catch (Exception ignored) {
                // процесс уже завершился или недоступен
            }
        }
        return children;
    }

    /** Скрипт запуска игры в виртуальном рабочем столе Wine 800x450. */
    static String gameCommand(String gameDir, String exe, List<String> gameArgs) {
        // Delegates with the size constants from ExActivity.
        return gameCommand(gameDir, exe, gameArgs, ExActivity.GAME_WIDTH, ExActivity.GAME_HEIGHT);
    }

    /** Скрипт запуска игры: переход в папку исполняемого файла и запуск через
     *  wine explorer /desktop=ex,WxH. Путь к файлу должен быть относительным и
     *  не выходить за папку игры. */
    static String gameCommand(String gameDir, String exe, List<String> gameArgs,
                              int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Некорректное разрешение игры");
        }
        // Backslashes become slashes first, so Windows-style paths are checked and split the same
        // way. Absolute paths, NUL characters and any component exactly equal to ".." are
        // rejected; a component such as "..x" passes.
        String path = exe.replace('\\', '/');
        if (path.startsWith("/") || path.indexOf('\0') >= 0
                || Arrays.asList(path.split("/")).contains("..")) {
            throw new IllegalArgumentException("Файл запуска находится вне папки игры");
        }
        String dir = gameDir;
        // Example: gameDir /games/a with exe bin\game.exe gives dir /games/a/bin and binary
        // game.exe; a bare game.exe keeps dir equal to gameDir.
        if (path.contains("/")) {
            dir += "/" + path.substring(0, path.lastIndexOf('/'));
        }
        String binary = path.contains("/")
                ? path.substring(path.lastIndexOf('/') + 1) : path;
        StringBuilder arguments = new StringBuilder();
        if (gameArgs != null) {
            for (String argument : gameArgs) {
                arguments.append(" ").append(quote(argument));
            }
        }
        // Every inserted value goes through quote, so spaces or quotes in paths and arguments stay
        // single shell words. A failed cd exits with 1 rather than starting wine in the wrong
        // directory, and exec makes wine replace the shell process.
        return "cd " + quote(dir) + " || exit 1\n"
                + "exec /opt/wine/bin/wine explorer"
                + " /desktop=ex," + width + "x" + height
                + " " + quote(binary) + arguments + "\n";
    }

    /** Экранирование для shell в одинарных кавычках. */
    static String quote(String value) {
        if (value == null || value.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Некорректный аргумент");
        }
        // Each single quote becomes '"'"': close the quote, emit a double-quoted quote, reopen.
        // Example: it's becomes 'it'"'"'s'.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /** Приём вывода долгих шагов по мере его поступления. */
    interface Progress {
        void say(String line);
    }

    /** Запуск команды в доме с потолком в 600 секунд; возвращает вывод
     *  (не более 1 МиБ последних данных) и код выхода, если он ненулевой. */
    static String run(Context c, String[] command, boolean root, Progress progress) {
        try {
            List<String> argv = new ArrayList<>();
            // Потолок времени внутри дома — обычный `timeout`.
            argv.add("/usr/bin/timeout");
            argv.add("--kill-after=5");
            argv.add("600");
            Collections.addAll(argv, command);

            ProcessBuilder pb = new ProcessBuilder(argv(c, root, argv.toArray(new String[0])));
            // With the streams merged, one reader drains all output, so the child cannot stall on
            // an unread stderr pipe.
            pb.redirectErrorStream(true);
            environment(c, pb.environment());

            Process process = pb.start();
            StringBuilder out = new StringBuilder();
            // A reader decodes across reads, so a character split between two blocks stays whole.
            try (InputStreamReader in = new InputStreamReader(process.getInputStream(), "UTF-8")) {
                char[] buf = new char[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    String chunk = new String(buf, 0, n);
                    out.append(chunk);
                    // Only the last 1048576 characters (not bytes) are kept; once the buffer grows
                    // past that, the oldest text is dropped.
                    if (out.length() > 1024 * 1024) {
                        out.delete(0, out.length() - 1024 * 1024);
                    }
                    if (progress != null) {
                        // Each chunk is one read's worth of text, so progress may receive several
                        // lines or part of one.
                        progress.say(chunk.trim());
                    }
                }
            }
            // waitFor comes after the stream reaches its end, so all output is read first; an exit
            // of 124 means timeout ran out of time.
            int exit = process.waitFor();
            if (exit != 0) {
                out.append("\nEX_EXIT_CODE: ").append(exit);
            }
            return out.toString();
        } catch (Exception e) {
            return "EX_EXEC_FAILED: " + e.getMessage();
        }
    }

    /** Долгоживущий процесс дома; stderr сливается с stdout. */
    static Process launch(Context c, String[] command, Map<String, String> env) throws Exception {
        // stderr is always merged here; the caller must drain getInputStream or the child can
        // block on a full pipe.
        return launch(c, command, env, true);
    }

    /** Долгоживущий процесс дома с дополнительной средой env. */
    static Process launch(Context c, String[] command, Map<String, String> env,
                          boolean logErrors) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(argv(c, false, command));
        // With logErrors false, stderr stays a separate stream the caller has to handle.
        pb.redirectErrorStream(logErrors);
        environment(c, pb.environment());
        if (env != null) {
            // Applied after environment, so caller entries override the defaults.
            pb.environment().putAll(env);
        }
        return pb.start();
    }

    /** Записывает скрипт в /root дома и запускает его через bash. */
    static String script(Context c, String name, String body, Progress progress) {
        // The host path rootfs/root/name is /root/name in the guest. write ignores failures, so a
        // failed write shows up only as bash's error text in the returned output.
        File f = new File(rootfs(c), "root/" + name);
        write(f, body);
        return run(c, new String[] {"/bin/bash", "/root/" + name}, false, progress);
    }

    private static File tmp(Context c) {
        // proot receives this directory as PROOT_TMP_DIR.
        File t = new File(home(c), "tmp");
        if (!t.exists()) {
            t.mkdirs();
        }
        return t;
    }

    static void write(File f, String text) {
        // The file is overwritten; any failure, including a failed mkdirs, is silently ignored.
        try {
            File parent = f.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(text.getBytes("UTF-8"));
            }
        } catch (Exception ignored) {
        }
    }

    /** Состояние в ex.state во внешних файлах приложения. */
    static void state(Context c, String text) {
        try {
            File f = new File(c.getExternalFilesDir(null), "ex.state");
            // The file is truncated and replaced with the text plus a newline; errors are ignored.
            try (FileOutputStream out = new FileOutputStream(f, false)) {
                out.write((text + "\n").getBytes("UTF-8"));
            }
        } catch (Exception ignored) {
        }
    }

    /** Тип файла по заголовку: windows (MZ), ELF x86_64 / arm64 или прочее. */
    static String kindOf(File file) {
        // Twenty bytes are read because the ELF machine field sits at offsets 18 and 19, decoded
        // little-endian regardless of the header's byte-order byte. One read returning fewer than
        // 20 bytes is reported as a short file even if more data follows.
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] head = new byte[20];
            if (in.read(head) < 20) {
                return "короткий файл";
            }
            if (head[0] == 'M' && head[1] == 'Z') {
                return "windows";
            }
            if ((head[0] & 0xFF) == 0x7F && head[1] == 'E' && head[2] == 'L'
                    && head[3] == 'F') {
                int machine = (head[18] & 0xFF) | ((head[19] & 0xFF) << 8);
                if (machine == 0x3E) {
                    return "elf-x86_64";
                }
                if (machine == 0xB7) {
                    return "elf-arm64";
                }
                return "elf-иной";
            }
            return "неизвестно";
        } catch (Exception e) {
            return "нечитаемо";
        }
    }

    /** Дописывает строку в журнал ex.log во внешних файлах приложения. */
    static void log(Context c, String line) {
        try {
            File f = new File(c.getExternalFilesDir(null), "ex.log");
            // Appends one line per call, opening and closing the file each time.
            try (FileOutputStream out = new FileOutputStream(f, true)) {
                out.write((line + "\n").getBytes("UTF-8"));
            }
        } catch (Exception ignored) {
        }
    }

    /** Проверка всего дома одной пачкой в журнал. */
    static void proveLogged(Context c) {
        // Each probe runs through run and blocks for its command, up to run's 600 s limit per
        // probe. The step text counts out of 5, matching STAGE_DXVK.
        log(c, "=== проверка eX " + new Date() + " ===");
        log(c, "телефон нативно: " + clean(run(c, new String[] {"/bin/uname", "-m"}, false, null)));
        log(c, "переводчик кода: " + clean(run(c, new String[] {"/usr/local/bin/box64", "--version"}, false, null)));
        int stage = stage(c);
        if (stage >= STAGE_WINDOWS) {
            // The Wine binary path depends on ExNative.ready, matching the wine the stage checks
            // expect.
            String wine = ExNative.ready(c) ? "/usr/bin/wine" : "/opt/wine/bin/wine";
            log(c, "слой Windows: " + clean(run(c, new String[] {wine, "--version"}, false, null)));
        } else {
            log(c, "слой Windows: ещё не собран (шаг " + stage + " из 5)");
        }
        if (stage >= STAGE_GPU) {
            log(c, "видеокарта: " + gpuLine(c));
            log(c, "vulkaninfo: " + clean(ExBuild.gpuProof(c)));
        }
        log(c, "=== конец проверки ===");
    }

    /** Вывод команды одной строкой. */
    static String clean(String s) {
        // Null maps to a fixed text; newlines become spaces so each probe stays on one log line.
        return s == null ? "нет ответа" : s.trim().replace('\n', ' ');
    }

    /** Содержимое маркера .ex-gpu (до 4096 байт) или пустая строка. */
    static String gpuLine(Context c) {
        // Only one read of up to 4096 bytes is made, so a read returning less than the file holds
        // shortens the text. A missing or unreadable file gives an empty string.
        File f = new File(rootfs(c), ".ex-gpu");
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[4096];
            int n = in.read(buf);
            return n <= 0 ? "" : new String(buf, 0, n, "UTF-8").trim();
        } catch (Exception e) {
            return "";
        }
    }

    static String describe(Context c) {
        // Build.SUPPORTED_ABIS[0] is the device's most preferred ABI. syncState writes this text
        // after "ready" into ex.state.
        return "eX · свой экран · Ubuntu 24.04 arm64 · "
                + (ExNative.ready(c) ? "ARM64 Wine · FEX" : "Box64 · Wine wow64") + " · "
                + (gpuReady(c) ? "Turnip" : "программная графика")
                + " · DXVK · " + Build.SUPPORTED_ABIS[0];
    }
}
