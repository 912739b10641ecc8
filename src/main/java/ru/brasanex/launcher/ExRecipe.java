/*
 * Turns an unpacked Windows game folder into a launch recipe: which exe to start, which engine and
 * graphics API it uses, how heavy the launch will be, and which environment variables and
 * arguments to pass. The two-argument read drives the whole path. It detects the engine from the
 * folder, then scans for anti-cheat and stops early on a hit, then parses the exe's PE headers
 * into saw, then picks a tier from saw, then fills env in buildEnv. launchArgs adds screen
 * arguments at launch time without changing args. toJson and fromJson write and restore every
 * field of a recipe.
 */
package ru.brasanex.launcher;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Разбор .exe-игры: движок, графический API, тяжесть запуска и окружение для него.
 *
 * <p>Движок определяется по содержимому папки (например, Unity — по {@code UnityPlayer.dll}
 * или папке {@code *_Data}), графика — по таблице импорта exe, а если её там нет — по строкам
 * в самом файле. Античит сразу делает запуск невозможным, см. {@link #canRun()}.
 */
final class ExRecipe {

    /**
     * Tier values grow with launch cost; read assigns one per recipe, and canRun and tierName both
     * depend on these exact values.
     */
    static final int TIER_LIGHT = 1;        // DirectX 9 или OpenGL
    static final int TIER_MEDIUM = 2;       // Vulkan, DirectX 10/11 или графика не объявлена
    static final int TIER_HEAVY = 3;        // DirectX 12 через vkd3d
    static final int TIER_BLOCKED = 4;      // античит — запуск невозможен

    /** Версия формата сохранённого разбора. */
    static final int CURRENT_VERSION = 2;

    /**
     * fromJson stores 0 here when the saved object has no version, so an old record differs from a
     * fresh recipe that keeps CURRENT_VERSION.
     */
    int version = CURRENT_VERSION;
    String engine;                          // Unity / Unreal / Godot / ... или null — не распознан
    /**
     * Null when findExe found no candidate; read then skips all exe parsing.
     */
    String exe;                  // путь к exe относительно корня, '/'-разделители

    /**
     * Stays true unless look reads a PE machine value other than the two 64-bit ones; false makes
     * buildEnv add the strong memory-order variable.
     */
    boolean wide = true;                    // сборка под x86-64 или ARM64
    String api = "неизвестно";              // графический API, найденный в exe
    String renderer = "dxvk";
    int tier = TIER_MEDIUM;

    String antiCheat;                       // "Easy Anti-Cheat" / "BattlEye" / ... или null
    /**
     * DLL names in discovery order: import-table names first, exactly as written in the exe, then
     * lowercase names from the string scan. Checks go through has, which lowercases, so case does
     * not matter there.
     */
    final List<String> saw = new ArrayList<>();
    /**
     * read leaves this empty for blocked recipes, because it returns before buildEnv.
     */
    final Map<String, String> env = new LinkedHashMap<>();  // переменные окружения для запуска
    final List<String> args = new ArrayList<>();             // аргументы командной строки для самой игры

    /** Аргументы запуска с поправкой под разрешение экрана. */
    List<String> launchArgs(int screenWidth, int screenHeight) {
        // Works on a copy, so calls with different screen sizes never pile up in args itself.
        List<String> out = new ArrayList<>(args);
        // Example: args holding -screen-width 1280 on a 2400x1080 screen gives -screen-width 1280
        // -screen-height 1080 -screen-fullscreen 1 -screen-quality Fastest. contains searches the
        // whole list, so the flag text appearing as another argument's value also suppresses that
        // flag.
        if ("Unity".equals(engine)) {
            // Родное разрешение, полный экран и низшее качество — если игре их ещё не задали.
            if (!out.contains("-screen-width")) { out.add("-screen-width"); out.add(Integer.toString(screenWidth)); }
            if (!out.contains("-screen-height")) { out.add("-screen-height"); out.add(Integer.toString(screenHeight)); }
            if (!out.contains("-screen-fullscreen")) { out.add("-screen-fullscreen"); out.add("1"); }
            if (!out.contains("-screen-quality")) { out.add("-screen-quality"); out.add("Fastest"); }
        }
        return out;
    }

    String profile = "Мышь и клавиатура";   // какой набор органов управления предложить

    String expect = "";                     // чего ждать от запуска, по-русски
    String source = "не найдено";           // по каким зацепкам определено

    /** Можно ли запускать: нельзя только при найденном античите. */
    boolean canRun() {
        // Only tier is checked, so a recipe restored by fromJson with tier 4 is refused even when
        // antiCheat is null.
        return tier != TIER_BLOCKED;
    }

    String tierName() {
        switch (tier) {
            case TIER_LIGHT: return "лёгкая";
            case TIER_MEDIUM: return "средняя";
            case TIER_HEAVY: return "тяжёлая";
            // The default covers TIER_BLOCKED and also any out-of-range tier read back from JSON.
            default: return "нельзя";
        }
    }

    // =====================================================================
    // Разбор
    // =====================================================================

    static ExRecipe read(File root) {
        // findExe may return null; the two-argument read accepts that and still returns a recipe.
        return read(root, findExe(root));
    }

    static ExRecipe read(File root, String exeRelative) {
        ExRecipe r = new ExRecipe();
        r.exe = exeRelative;

        // Движок — из содержимого папки, а не из импорта.
        r.engine = detectEngine(root);
        // Engine and profile are set before the anti-cheat check, so a blocked recipe still
        // carries them.
        r.profile = ExPads.suggest(r.engine);

        // Античит — сразу запрет, дальше игру не разбираем.
        r.antiCheat = findAntiCheat(root);
        if (r.antiCheat != null) {
            r.tier = TIER_BLOCKED;
            r.renderer = "нет";
            r.expect = "Играть не получится: " + r.antiCheat + " проверяет, в какой системе идёт игра, "
                    + "и чужое окружение не пропускает.";
            // The early return skips buildEnv, so a blocked recipe has empty env and args, and api
            // keeps its default.
            return r;
        }

        // With no exe, saw stays empty and the chain below falls to its last branch: the
        // undeclared-graphics text, dxvk, medium tier.
        if (exeRelative != null) {
            look(r, new File(root, exeRelative));
            // Движок не узнан по папке — ищем упоминание Godot в самом exe.
            if (r.engine == null && mentions(new File(root, exeRelative), "Godot Engine")) {
                r.engine = "Godot";
                r.profile = ExPads.suggest(r.engine);
            }

            // Godot, понимающий --rendering-method: мобильный рендер и полный экран.
            if ("Godot".equals(r.engine) && mentions(new File(root, exeRelative), "--rendering-method")) {
                r.args.add("--rendering-method"); r.args.add("mobile"); r.args.add("--fullscreen");
            }
        }

        // has matches a lowercase prefix, so "d3d10" also matches names such as d3d10_1.dll or
        // d3d10core.dll.
        boolean d3d12 = has(r.saw, "d3d12"), d3d11 = has(r.saw, "d3d11"), d3d10 = has(r.saw, "d3d10");
        boolean d3d9 = has(r.saw, "d3d9") || has(r.saw, "d3dx9");
        boolean gl = has(r.saw, "opengl32"), vk = has(r.saw, "vulkan-1");

        // Godot с Vulkan в импорте рисует через Vulkan, даже если рядом виден d3d12.
        boolean engineVulkan = vk && "Godot".equals(r.engine);

        // nudge is appended only in the DirectX 12 and DirectX 10/11 branches; when Vulkan itself
        // is chosen it adds nothing.
        String nudge = vk && (d3d12 || d3d11 || d3d10)
                ? " В сборке нашлась и поддержка Vulkan: если игра умеет ключ Vulkan, ей это сильно поможет."
                : "";

        // Branch order sets priority: DirectX 12, then Vulkan, then 10/11, then 9, then OpenGL. An
        // exe importing both d3d9 and opengl32 is reported as DirectX 9.
        if (d3d12 && !engineVulkan) {
            r.api = "DirectX 12";
            r.renderer = "vkd3d";
            r.tier = TIER_HEAVY;
            r.expect = "DirectX 12 переводится в Vulkan хуже одиннадцатого: кадров будет мало, телефон будет греться." + nudge;
        } else if (vk) {
            r.api = engineVulkan ? "Vulkan (Godot по умолчанию)" : "Vulkan";
            r.renderer = "native";
            r.tier = TIER_MEDIUM;
            r.expect = "Игра рисует через Vulkan — переводить графику не нужно, только инструкции процессора. "
                    + "Из всех случаев этот самый удачный.";
        } else if (d3d11 || d3d10) {
            r.api = d3d11 ? "DirectX 11" : "DirectX 10";
            r.renderer = "dxvk";
            r.tier = TIER_MEDIUM;
            r.expect = "DirectX 11 переводится в Vulkan через DXVK. Для среднего 3D это рабочий путь, "
                    + "но не «как на компьютере»." + nudge;
        } else if (d3d9) {
            r.api = "DirectX 9";
            r.renderer = "dxvk";
            r.tier = TIER_LIGHT;
            r.expect = "DirectX 9 — самый обжитой случай: старые игры и 2D идут лучше всего остального.";
        } else if (gl) {
            r.api = "OpenGL";
            r.renderer = "native";
            r.tier = TIER_LIGHT;
            r.expect = "OpenGL телефон умеет сам — переводить графику почти не придётся.";
        } else {
            // В импорте ничего графического — API подгружается уже на ходу.
            if (has(r.saw, "dxgi")) {
                r.api = "DirectX 11 (по dxgi)";
                r.renderer = "dxvk";
                r.tier = TIER_MEDIUM;
                r.expect = "Точную версию DirectX сборка не называет — видно только общий слой dxgi. "
                        + "Настройки взяты как для одиннадцатого.";
            } else {
                r.api = "не объявлена в заголовках";
                r.renderer = "dxvk";
                r.tier = TIER_MEDIUM;
                r.expect = "Игра не объявляет графику заранее — подгружает её на ходу. "
                        + "Настройки взяты средние; что получится, будет видно на запуске.";
            }
        }

        buildEnv(r);
        return r;
    }

    private static void buildEnv(ExRecipe r) {
        // All three cases disable mscoree, mshtml and winemenubuilder.exe with =d and mark
        // graphics DLLs native with =n; only the vkd3d case leaves d3d8 off that list. default
        // catches any renderer value other than these three.
        switch (r.renderer) {
            case "vkd3d":
                r.env.put("WINEDLLOVERRIDES", "" + "mscoree,mshtml,winemenubuilder.exe=d"
                        + ";d3d9,d3d10core,d3d11,dxgi=n");
                break;
            case "native":
                r.env.put("WINEDLLOVERRIDES", "" + "mscoree,mshtml,winemenubuilder.exe=d"
                        + ";d3d8,d3d9,d3d10core,d3d11,dxgi=n");
                break;
            case "dxvk":
            default:
                r.env.put("WINEDLLOVERRIDES", "" + "mscoree,mshtml,winemenubuilder.exe=d"
                        + ";d3d8,d3d9,d3d10core,d3d11,dxgi=n");
                break;
        }
        // 32-битной сборке — строгий порядок памяти в dynarec Box64.
        if (!r.wide) r.env.put("BOX64_DYNAREC_STRONGMEM", "2");
    }

    // =====================================================================
    // Движок — содержимое папки, не импорт
    // =====================================================================

    /**
     * Какой это движок — по тому, что игра положила рядом, а не по тому, что показал импорт.
     */
    static String detectEngine(File root) {
        // A null or non-directory root yields null, which read keeps as an unrecognised engine.
        if (root == null || !root.isDirectory()) return null;
        String found = sniff(root);
        if (found != null) return found;

        // Признаки движка могут лежать на один уровень ниже корня.
        File[] kids = root.listFiles();
        if (kids != null) for (File k : kids) {
            if (!k.isDirectory()) continue;
            String f = sniff(k);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Rules run in fixed order and the first match wins; a folder holding both a www folder and
     * index.html matches the earlier rule, not the web-build one.
     */
    private static String sniff(File d) {
        if (new File(d, "UnityPlayer.dll").exists() || hasDir(d, "_Data")) return "Unity";
        if (new File(d, "Engine").isDirectory() && hasUnrealBinaries(d)) return "Unreal Engine";
        if (new File(d, "data.win").exists()) return "GameMaker";
        if (new File(d, "renpy").isDirectory()) return "Ren'Py";
        if (new File(d, "www").isDirectory() || new File(d, "package.json").exists()
                || hasFile(d, ".rgss3a") || hasFile(d, ".rgss2a") || hasFile(d, ".rgssad")) return "RPG Maker";
        if (hasFile(d, ".pck")) return "Godot";
        if (new File(d, "index.html").exists()) return "Веб-сборка";
        if (hasFile(d, ".love")) return "LÖVE";
        if (hasFile(d, ".jar")) return "Java";
        return null;
    }

    /**
     * Case-sensitive suffix match on immediate subfolders; a folder named Game_Data matches
     * "_Data". A failed listing counts as no match.
     */
    private static boolean hasDir(File d, String tail) {
        File[] kids = d.listFiles();
        if (kids != null) for (File k : kids) if (k.isDirectory() && k.getName().endsWith(tail)) return true;
        return false;
    }

    /**
     * The file name is lowercased but the suffix is not, so suffixes passed here must be
     * lowercase; Game.PCK matches ".pck".
     */
    private static boolean hasFile(File d, String tail) {
        File[] kids = d.listFiles();
        if (kids != null) for (File k : kids) if (k.isFile() && k.getName().toLowerCase().endsWith(tail)) return true;
        return false;
    }

    /**
     * Looks for Binaries/Win64 one level below d, as in d/Title/Binaries/Win64; sniff also
     * requires an Engine folder in d.
     */
    private static boolean hasUnrealBinaries(File d) {
        File[] kids = d.listFiles();
        if (kids != null) for (File k : kids) if (k.isDirectory() && new File(k, "Binaries/Win64").isDirectory()) return true;
        return false;
    }

    // =====================================================================
    // Выбор exe
    // =====================================================================

    /**
     * Какой {@code .exe} запускать. Отчётчики падений, деинсталляторы и установщики
     * пропускаются; из остальных берётся ближайший к корню, а среди равных по глубине —
     * самый крупный.
     */
    static String findExe(File root) {
        List<File> exes = new ArrayList<>();
        collectExes(root, exes, 0);
        File best = null;
        long bestScore = Long.MIN_VALUE;
        for (File f : exes) {
            String n = f.getName().toLowerCase();
            // Crash reporters, uninstallers, redistributable installers and any name containing
            // "setup" are skipped, as are names containing ".console.".
            if (n.contains("crashhandler") || n.startsWith("unins") || n.contains("vcredist")
                    || n.contains("dxsetup") || n.contains("dxwebsetup") || n.contains("setup")) continue;
            if (n.contains(".console.")) continue;
            // Size is capped below the one-billion depth step, so size can never overturn depth.
            // Example: a 50 MB exe in the root scores 50,000,000, while an 800 MB exe one folder
            // down scores -1,000,000,000 + 800,000,000 = -200,000,000, so the root one wins.
            long size = Math.min(f.length(), 900_000_000L);
            // глубина важнее размера: exe в корне бьёт exe в подпапке
            long score = -depthOf(root, f) * 1_000_000_000L + size;
            // Strict > keeps the earlier file on a tie, in collection order.
            if (score > bestScore) { bestScore = score; best = f; }
        }
        if (best == null) return null;
        // Strips the root path plus one separator and turns backslashes into '/';
        // root/bin/Game.exe becomes bin/Game.exe.
        return best.getAbsolutePath().substring(root.getAbsolutePath().length() + 1).replace('\\', '/');
    }

    private static void collectExes(File dir, List<File> out, int depth) {
        // The root is depth 0, so exe files in the root and up to three folder levels below are
        // collected.
        if (depth > 3) return;
        File[] kids = dir.listFiles();
        // A null listing (unreadable folder) ends that branch silently.
        if (kids == null) return;
        for (File k : kids) {
            if (k.isDirectory()) collectExes(k, out, depth + 1);
            else if (k.getName().toLowerCase().endsWith(".exe")) out.add(k);
        }
    }

    /**
     * Counts parent steps up to root, so an exe in the root gives 0. Files come from root's own
     * listing, which keeps the paths comparable with equals.
     */
    private static int depthOf(File root, File f) {
        int d = 0;
        File p = f.getParentFile();
        while (p != null && !p.equals(root)) { d++; p = p.getParentFile(); }
        return d;
    }

    // =====================================================================
    // Античит — по файлам на диске, до разбора exe
    // =====================================================================

    private static final String[][] GUARDS = {
            {"easyanticheat", "Easy Anti-Cheat"},
            {"beclient", "BattlEye"}, {"beservice", "BattlEye"}, {"battleye", "BattlEye"},
            {"vgk.sys", "Vanguard"}, {"xigncode", "XignCode"}, {"gameguard", "GameGuard"},
            {"denuvo", "Denuvo"},
    };

    /** Античит — по именам файлов и папок внутри игры. */
    static String findAntiCheat(File root) {
        // Runs before any exe parsing; a hit makes read return early.
        return guardIn(root, 0);
    }

    /**
     * Every file and folder name is tested against the lowercase GUARDS substrings in array order
     * before descending, so a matching folder is reported without looking inside. The first hit in
     * listing order decides the result; recursion stops beyond depth 6, with the root at depth 0.
     */
    private static String guardIn(File dir, int depth) {
        File[] kids = dir.listFiles();
        if (kids == null || depth > 6) return null;  // лимит глубины обхода
        for (File k : kids) {
            String n = k.getName().toLowerCase();
            for (String[] g : GUARDS) {
                if (n.contains(g[0])) return g[1];
            }
            if (k.isDirectory()) {
                String hit = guardIn(k, depth + 1);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    // =====================================================================
    // Паспорт .exe
    // =====================================================================

    private static final String[] INTERESTING = {
            "d3d12.dll", "d3d11.dll", "d3d10.dll", "d3d9.dll", "dxgi.dll",
            "opengl32.dll", "vulkan-1.dll", "xinput1_3.dll", "dinput8.dll",
    };

    private static void look(ExRecipe r, File exe) {
        try (RandomAccessFile f = new RandomAccessFile(exe, "r")) {
            byte[] head = at(f, 0L, 8192);
            // Every header field parsed below must lie in these first 8192 bytes; a file under 64
            // bytes or without the MZ signature leaves the recipe at its defaults.
            if (head.length < 64 || head[0] != 'M' || head[1] != 'Z') return;
            // Offset 0x3C of the DOS header holds the file offset of the PE signature.
            int pe = le32(head, 0x3C);
            // The signature and the 20-byte file header must fit in head; le32 gives 0 when out of
            // range, which pe <= 0 also rejects.
            if (pe <= 0 || pe + 24 > head.length
                    || head[pe] != 'P' || head[pe + 1] != 'E') return;

            int machine = le16(head, pe + 4);
            // Per the PE format these are the AMD64 and ARM64 machine values; every other value,
            // 32-bit x86 included, sets wide to false.
            r.wide = machine == 0x8664 || machine == 0xAA64;
            int sections = le16(head, pe + 6);
            int optSize = le16(head, pe + 20);
            int opt = pe + 24;
            // 0x20B marks a PE32+ optional header, whose data directories start at 112 instead of
            // 96; the added 8 skips the first directory entry to reach the import-table RVA.
            boolean pe32plus = le16(head, opt) == 0x20B;
            long importDirRva = le32(head, opt + (pe32plus ? 112 : 96) + 8) & 0xFFFFFFFFL;

            List<Section> table = new ArrayList<>();
            // Section headers follow the optional header at 40 bytes each; at most 96 are read,
            // and any that run past head are dropped.
            int sec = opt + optSize;
            for (int i = 0; i < sections && i < 96; i++, sec += 40) {
                if (sec + 40 > head.length) break;
                Section s = new Section();
                s.name = ascii(head, sec, 8);
                s.virtualSize = le32(head, sec + 8) & 0xFFFFFFFFL;
                s.rva = le32(head, sec + 12) & 0xFFFFFFFFL;
                s.fileSize = le32(head, sec + 16) & 0xFFFFFFFFL;
                s.fileOffset = le32(head, sec + 20) & 0xFFFFFFFFL;
                table.add(s);
            }

            readImports(r, f, table, importDirRva);
            // Without any import names, source keeps its not-found text unless the string scan
            // below finds something.
            if (!r.saw.isEmpty()) r.source = "заголовки";
            // The string scan runs only when no import starts with a graphics prefix; an exe
            // importing only kernel32 and dxgi is still scanned.
            if (!hasGraphics(r.saw)) {
                int fromStrings = scanForNames(r, f, table);
                // fromStrings counts only the names this scan added. If saw holds more than
                // that, the import table also gave names. Example: 3 from imports + 1 from
                // strings = 4 > 1, so both sources are named.
                if (fromStrings > 0) r.source = r.saw.size() > fromStrings ? "заголовки + строки в файле" : "строки в файле";
            }
        } catch (Exception ignored) {
            // exe битый или чужого формата — разбор просто пропускается
        }
    }

    /** Есть ли среди найденных библиотек хоть одно графическое API. */
    private static boolean hasGraphics(List<String> saw) {
        for (String s : saw) {
            String t = s.toLowerCase();
            if (t.startsWith("d3d") || t.startsWith("opengl") || t.startsWith("vulkan")) return true;
        }
        return false;
    }

    /**
     * Есть ли в файле строка. Файл читается порциями по 1 МБ, не дальше первых 200 МБ.
     */
    static boolean mentions(File exe, String what) {
        try (RandomAccessFile f = new RandomAccessFile(exe, "r")) {
            // The needle is plain ASCII here, unlike scanForNames, which also tries UTF-16LE.
            byte[] needle = what.getBytes("US-ASCII");
            byte[] buf = new byte[1048576];
            long off = 0;
            // Порции перекрываются на длину строки, чтобы не пропустить вхождение на стыке.
            while (off < f.length() && off < 200L * 1048576) {
                f.seek(off);
                int n = f.read(buf);
                if (n <= 0) break;
                // copyOf trims to the bytes just read, so leftover bytes from a longer earlier
                // chunk are never searched.
                if (contains(Arrays.copyOf(buf, n), needle)) return true;
                // A short read means end of file, so there is no further chunk.
                if (n < buf.length) break;
                // Example: for the 12-byte "Godot Engine" the second chunk starts at 1,048,576 -
                // 11 = 1,048,565, so 11 bytes are read twice.
                off += n - needle.length + 1;
            }
        } catch (Exception ignored) {
            // файла нет или он не читается — дальше разбирать всё равно нечего
        }
        return false;
    }

    private static int scanForNames(ExRecipe r, RandomAccessFile f, List<Section> table) throws Exception {
        int found = 0;
        // The 48 MB budget is shared by all sections: once spent, later sections are skipped, and
        // the last one read is cut to what remains.
        long budget = 48L * 1024 * 1024;
        for (Section s : table) {
            if (s.fileSize == 0 || budget <= 0) continue;
            // Sections whose names start with .text or UPX are not searched.
            if (s.name.startsWith(".text") || s.name.startsWith("UPX")) continue;
            int len = (int) Math.min(s.fileSize, budget);
            byte[] data = at(f, s.fileOffset, len);
            budget -= len;
            for (String dll : INTERESTING) {
                // Names already in saw are skipped, so found counts only new additions, which look
                // then compares with the size of saw.
                if (r.saw.contains(dll)) continue;
                // Each name is tried as single-byte ASCII and as UTF-16LE, where every character
                // is followed by a zero byte.
                if (contains(data, dll.getBytes("US-ASCII"))
                        || contains(data, dll.getBytes("UTF-16LE"))) {
                    r.saw.add(dll);
                    found++;
                }
            }
        }
        return found;
    }

    private static boolean contains(byte[] hay, byte[] needle) {
        // An empty needle or a hay shorter than the needle never matches.
        if (needle.length == 0 || hay.length < needle.length) return false;
        byte first = needle[0];
        // Only the first byte gets an uppercase variant, so needles must be lowercase for a
        // case-insensitive start; later bytes are compared through Character.toLowerCase on both
        // sides.
        byte firstUpper = (byte) Character.toUpperCase((char) first);
        outer:
        for (int i = 0; i + needle.length <= hay.length; i++) {
            if (hay[i] != first && hay[i] != firstUpper) continue;
            for (int j = 1; j < needle.length; j++) {
                if (hay[i + j] != needle[j]
                        && Character.toLowerCase((char) hay[i + j]) != Character.toLowerCase((char) needle[j]))
                    continue outer;
            }
            return true;
        }
        return false;
    }

    /**
     * Holds one section header: rva and virtualSize place it in memory, fileOffset and fileSize
     * place it in the file. toOffset uses both pairs; scanForNames uses the file pair and the
     * name.
     */
    private static final class Section {
        String name;
        long virtualSize, rva, fileSize, fileOffset;
    }

    private static void readImports(ExRecipe r, RandomAccessFile f, List<Section> table,
                                    long importDirRva) throws Exception {
        // A zero RVA means the exe has no import directory.
        if (importDirRva == 0) return;
        long base = toOffset(table, importDirRva);
        if (base < 0) return;
        // Room for 96 descriptors of 20 bytes each; at clamps the read at end of file.
        byte[] desc = at(f, base, 96 * 20);
        for (int i = 0; i + 20 <= desc.length; i += 20) {
            long nameRva = le32(desc, i + 12) & 0xFFFFFFFFL;
            // A zero name RVA marks the end of the descriptor array.
            if (nameRva == 0) break;
            long nameOffset = toOffset(table, nameRva);
            // A name outside every section is skipped, and the loop moves on to the next
            // descriptor.
            if (nameOffset < 0) continue;
            // A name is read up to 64 bytes and ends at the first NUL.
            String dll = ascii(at(f, nameOffset, 64), 0, 64);
            if (!dll.isEmpty() && !r.saw.contains(dll)) r.saw.add(dll);
        }
    }

    private static long toOffset(List<Section> table, long rva) {
        for (Section s : table) {
            // The larger of the two sizes is used, so an RVA inside either extent maps. Example:
            // rva 0x1000 at file offset 0x400 maps RVA 0x1234 to 0x634.
            long len = Math.max(s.virtualSize, s.fileSize);
            if (rva >= s.rva && rva < s.rva + len) return s.fileOffset + (rva - s.rva);
        }
        // -1 means no section holds the RVA; both callers skip on a negative result.
        return -1;
    }

    private static byte[] at(RandomAccessFile f, long off, int len) throws Exception {
        // Out-of-range offsets give an empty array instead of an exception, so callers check
        // length.
        if (off < 0 || off >= f.length()) return new byte[0];
        // A read running past end of file is shortened to the bytes that exist.
        len = (int) Math.min(len, f.length() - off);
        byte[] buf = new byte[len];
        f.seek(off);
        f.readFully(buf);
        return buf;
    }

    private static boolean has(List<String> saw, String prefix) {
        for (String s : saw) if (s.toLowerCase().startsWith(prefix)) return true;
        return false;
    }

    private static int le32(byte[] b, int i) {
        // Out-of-range reads return 0 rather than throwing; look rejects a zero PE offset, and
        // readImports stops on a zero RVA.
        if (i < 0 || i + 4 > b.length) return 0;
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 24;
    }

    private static int le16(byte[] b, int i) {
        if (i < 0 || i + 2 > b.length) return 0;
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    private static String ascii(byte[] b, int off, int max) {
        StringBuilder s = new StringBuilder();
        // Each byte maps to the char with the same value 0-255; reading stops at NUL, at max, or
        // at the array end, and the result is trimmed.
        for (int i = off; i < b.length && i < off + max && b[i] != 0; i++) s.append((char) (b[i] & 0xFF));
        return s.toString().trim();
    }

    // =====================================================================
    // Журнал на диске
    // =====================================================================

    JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("version", version);
            // Null is written as JSONObject.NULL so that fromJson's isNull turns it back into
            // null.
            o.put("engine", engine == null ? JSONObject.NULL : engine);
            o.put("exe", exe == null ? JSONObject.NULL : exe);
            o.put("wide", wide);
            o.put("api", api);
            o.put("renderer", renderer);
            o.put("tier", tier);
            o.put("antiCheat", antiCheat == null ? JSONObject.NULL : antiCheat);
            o.put("profile", profile);
            o.put("expect", expect);
            o.put("source", source);
            o.put("saw", new JSONArray(saw));
            JSONObject e = new JSONObject();
            for (Map.Entry<String, String> en : env.entrySet()) e.put(en.getKey(), en.getValue());
            o.put("env", e);
            o.put("args", new JSONArray(args));
            return o;
        } catch (Exception e) {
            // Any failure while filling the object yields an empty object rather than an
            // exception.
            return new JSONObject();
        }
    }

    static ExRecipe fromJson(JSONObject o) {
        ExRecipe r = new ExRecipe();
        // A null argument gives a fresh recipe with CURRENT_VERSION and defaults, unlike an object
        // without a version key, which gives 0.
        if (o == null) return r;
        r.version = o.optInt("version", 0);
        // isNull is also true for a missing key, so an absent engine is restored as null.
        r.engine = o.isNull("engine") ? null : o.optString("engine", null);
        r.exe = o.isNull("exe") ? null : o.optString("exe", null);
        r.wide = o.optBoolean("wide", true);
        // Missing keys fall back to the defaults of a new recipe, except expect, which falls back
        // to "".
        r.api = o.optString("api", r.api);
        r.renderer = o.optString("renderer", r.renderer);
        r.tier = o.optInt("tier", r.tier);
        r.antiCheat = o.isNull("antiCheat") ? null : o.optString("antiCheat", null);
        r.profile = o.optString("profile", r.profile);
        r.expect = o.optString("expect", "");
        r.source = o.optString("source", r.source);
        JSONArray saw = o.optJSONArray("saw");
        if (saw != null) for (int i = 0; i < saw.length(); i++) r.saw.add(saw.optString(i));
        JSONArray args = o.optJSONArray("args");
        if (args != null) for (int i = 0; i < args.length(); i++) r.args.add(args.optString(i));
        JSONObject e = o.optJSONObject("env");
        if (e != null) {
            Iterator<String> it = e.keys();
            while (it.hasNext()) {
                String key = it.next();
                r.env.put(key, e.optString(key, ""));
            }
        }
        return r;
    }
}
