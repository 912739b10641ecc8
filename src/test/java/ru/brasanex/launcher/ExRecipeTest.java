/*
 * Checks ExRecipe, which reads a game folder into a launch recipe. The graphics API comes from a
 * Windows executable's import table and strings, and the engine and anti-cheat come from files in
 * the folder. From these it derives the launch exe, renderer, tier, environment and arguments.
 * pe() writes a minimal PE image and game() lays out marker files plus an exe, so each case
 * controls exactly what read, detectEngine, findAntiCheat and findExe can see. A recipe must also
 * survive a JSON round trip unchanged.
 */
package ru.brasanex.launcher;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExRecipeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A PE image: imports listed in the import table, extra text in the same (.rdata) section. */
    static byte[] pe(int machine, String text, String... imports) {
        // The buffer is little-endian as PE requires. e_lfanew at 0x3C points at the PE signature
        // at 0x40, which is followed by the machine (0x8664 x86-64, 0x14C i386), one section and a
        // 240-byte optional header.
        ByteBuffer b = ByteBuffer.allocate(0x800).order(ByteOrder.LITTLE_ENDIAN);
        b.put(0, "MZ".getBytes()).putInt(0x3C, 0x40).putInt(0x40, 0x4550);
        b.putShort(0x44, (short) machine).putShort(0x46, (short) 1).putShort(0x54, (short) 240);
        // 0x20B marks a PE32+ optional header. Its import directory entry sits 120 bytes in and is
        // filled only when there are imports.
        b.putShort(0x58, (short) 0x20B);
        if (imports.length > 0) b.putInt(0x58 + 120, 0x1000);
        int sec = 0x58 + 240;
        // The single .rdata section maps RVA 0x1000 onto file offset 0x400, 0x400 bytes long, so
        // RVA r is read at file offset r − 0xC00.
        b.put(sec, ".rdata".getBytes()).putInt(sec + 8, 0x400).putInt(sec + 12, 0x1000)
                .putInt(sec + 16, 0x400).putInt(sec + 20, 0x400);
        for (int i = 0; i < imports.length; i++) {
            // Each 20-byte import descriptor holds its DLL name RVA at +12. Name i lies at RVA
            // 0x1100 + 32i, which is file offset 0x500 + 32i.
            b.putInt(0x400 + i * 20 + 12, 0x1100 + i * 32);
            b.put(0x500 + i * 32, imports[i].getBytes());
        }
        // Free text goes at 0x700 inside the same section but outside the import table, so only a
        // string scan can find it.
        b.put(0x700, text.getBytes());
        return b.array();
    }

    File game(String exe, byte[] bytes, String... marks) throws Exception {
        File root = tmp.newFolder();
        for (String m : marks) {
            // A mark ending in /. is created as a directory; any other mark is an empty file, with
            // its parent folders made first.
            File f = new File(root, m.replace("/.", "/"));
            if (m.endsWith("/.")) f.mkdirs(); else { f.getParentFile().mkdirs(); f.createNewFile(); }
        }
        if (exe != null) { File f = new File(root, exe); f.getParentFile().mkdirs(); Files.write(f.toPath(), bytes); }
        return root;
    }

    @Test public void graphicsApiDecidesRendererAndTier() throws Exception {
        // d3d12 with vulkan-1 reads as the heavy path unless a .pck engine marker sits beside the
        // exe. DLL names match in any case, and d3d9 found only as text still counts, with both
        // sources named. The i386 case finds a UTF-16 name. dxgi alone means the DirectX 11 path,
        // and a file that is not PE still gets a runnable medium recipe.
        Object[][] cases = {
                // imports / strings, machine, engine marker → api, renderer, tier, source
                {pe(0x8664, "", "kernel32.dll", "d3d12.dll", "vulkan-1.dll"), null, "DirectX 12", "vkd3d", ExRecipe.TIER_HEAVY, "заголовки"},
                {pe(0x8664, "", "d3d12.dll", "vulkan-1.dll"), "g.pck", "Vulkan (Godot по умолчанию)", "native", ExRecipe.TIER_MEDIUM, "заголовки"},
                {pe(0x8664, "", "D3D11.dll"), null, "DirectX 11", "dxvk", ExRecipe.TIER_MEDIUM, "заголовки"},
                {pe(0x8664, "", "d3d10_1.dll"), null, "DirectX 10", "dxvk", ExRecipe.TIER_MEDIUM, "заголовки"},
                {pe(0x8664, "d3d9.dll", "kernel32.dll"), null, "DirectX 9", "dxvk", ExRecipe.TIER_LIGHT, "заголовки + строки в файле"},
                {pe(0x14C, "o\0p\0e\0n\0g\0l\0003\0002\0.\0d\0l\0l\0"), null, "OpenGL", "native", ExRecipe.TIER_LIGHT, "строки в файле"},
                {pe(0x8664, "dxgi.dll"), null, "DirectX 11 (по dxgi)", "dxvk", ExRecipe.TIER_MEDIUM, "строки в файле"},
                {"not a PE".getBytes(), null, "не объявлена в заголовках", "dxvk", ExRecipe.TIER_MEDIUM, "не найдено"},
        };
        for (Object[] c : cases) {
            File root = c[1] == null ? game("Game.exe", (byte[]) c[0]) : game("Game.exe", (byte[]) c[0], (String) c[1]);
            ExRecipe r = ExRecipe.read(root);
            String what = Arrays.toString(c);
            assertEquals(what, c[2], r.api);
            assertEquals(what, c[3], r.renderer);
            assertEquals(what, c[4], r.tier);
            assertEquals(what, c[5], r.source);
            assertTrue(r.canRun());
            // In every case above the recipe can run, and its DLL overrides end with dxgi=n.
            assertTrue(r.env.get("WINEDLLOVERRIDES").endsWith("dxgi=n"));
        }
        ExRecipe heavy = ExRecipe.read(game("Game.exe", pe(0x8664, "", "d3d12.dll", "vulkan-1.dll")));
        assertTrue(heavy.expect.contains("ключ Vulkan"));
        assertEquals("тяжёлая", heavy.tierName());
        // 32-bit builds get strict memory ordering; 64-bit ones do not.
        assertEquals("2", ExRecipe.read(game("Game.exe", pe(0x14C, "d3d9.dll"))).env.get("BOX64_DYNAREC_STRONGMEM"));
        assertNull(heavy.env.get("BOX64_DYNAREC_STRONGMEM"));
    }

    @Test public void engineComesFromTheFolderAndSetsProfileAndArgs() throws Exception {
        String[][] cases = {
                {"Unity", "UnityPlayer.dll"}, {"Unity", "Game_Data/."}, {"Unreal Engine", "Engine/.", "G/Binaries/Win64/."},
                {"GameMaker", "data.win"}, {"Ren'Py", "renpy/."}, {"RPG Maker", "www/."}, {"RPG Maker", "Game.rgss3a"},
                {"Godot", "Game.PCK"}, {"Веб-сборка", "index.html"}, {"LÖVE", "g.love"}, {"Java", "g.jar"},
                {"Unity", "sub/UnityPlayer.dll"}, {null, "deep/er/UnityPlayer.dll"}, {null, "Engine/."},
        };
        // Markers count at the folder root or one level down: sub/ is found, deep/er/ is not. One
        // engine needs both an Engine folder and a Binaries/Win64 folder, so Engine alone gives
        // null. Extensions match in any case, as Game.PCK shows.
        for (String[] c : cases)
            assertEquals(Arrays.toString(c), c[0], ExRecipe.detectEngine(game(null, null, Arrays.copyOfRange(c, 1, c.length))));
        // The detected engine also picks the pad profile stored in the recipe.
        assertEquals(ExPads.RPG_MAKER, ExRecipe.read(game(null, null, "www/.")).profile);
        assertEquals(ExPads.NOVEL, ExRecipe.read(game(null, null, "renpy/.")).profile);

        // Godot is also found by its name inside the exe, and a new enough one is asked for the mobile renderer.
        ExRecipe godot = ExRecipe.read(game("g.exe", pe(0x8664, "Godot Engine --rendering-method")));
        assertEquals("Godot", godot.engine);
        assertEquals(Arrays.asList("--rendering-method", "mobile", "--fullscreen"), godot.args);
        // Without the option string in the exe, no extra arguments are added.
        assertTrue(ExRecipe.read(game("g.exe", pe(0x8664, "Godot Engine"))).args.isEmpty());

        ExRecipe unity = ExRecipe.read(game("g.exe", pe(0x8664, ""), "UnityPlayer.dll"));
        // launchArgs keeps the caller's own width instead of adding 640, then appends height 360,
        // fullscreen and the fastest quality.
        unity.args.addAll(Arrays.asList("-screen-width", "1024"));
        assertEquals(Arrays.asList("-screen-width", "1024", "-screen-height", "360", "-screen-fullscreen", "1",
                "-screen-quality", "Fastest"), unity.launchArgs(640, 360));
        // For this engine, launchArgs adds nothing to the stored args.
        assertEquals(godot.args, godot.launchArgs(640, 360));
    }

    @Test public void antiCheatRefusesTheLaunch() throws Exception {
        // The service exe six folders below the root is still found. That rules the game out: no
        // renderer, and a tier named as forbidden.
        ExRecipe r = ExRecipe.read(game("Game.exe", pe(0x8664, "", "d3d11.dll"), "a/b/c/d/e/f/BEService_x64.exe"));
        assertEquals("BattlEye", r.antiCheat);
        assertFalse(r.canRun());
        assertEquals("нет", r.renderer);
        assertEquals("нельзя", r.tierName());
        assertTrue(r.expect.contains("BattlEye"));
        assertEquals("Easy Anti-Cheat", ExRecipe.findAntiCheat(game(null, null, "EasyAntiCheat/.")));
        // Eight folders down is beyond the search, so this driver is not found.
        assertNull(ExRecipe.findAntiCheat(game(null, null, "a/b/c/d/e/f/g/h/easyanticheat.sys")));
    }

    @Test public void findExeSkipsHelpersAndPrefersShallowThenLarge() throws Exception {
        // Only bin/Big.exe is a candidate: the larger root files are skipped as helper executables
        // by their names.
        File root = game("bin/Big.exe", new byte[5000]);
        for (String n : new String[]{"UnityCrashHandler64.exe", "unins000.exe", "Setup.exe", "vcredist_x64.exe", "Game.Console.exe"})
            Files.write(new File(root, n).toPath(), new byte[9000]);
        assertEquals("bin/Big.exe", ExRecipe.findExe(root));
        Files.write(new File(root, "small.exe").toPath(), new byte[10]);
        Files.write(new File(root, "Larger.EXE").toPath(), new byte[20]);
        // Root-level exes now beat the deeper but larger bin/Big.exe. Between the two at the root
        // the larger wins, and .EXE matches in any case.
        assertEquals("Larger.EXE", ExRecipe.findExe(root));
        // An exe four folders deep is out of reach while three deep is found, and the path comes
        // back relative with forward slashes.
        assertNull(ExRecipe.findExe(game("a/b/c/d/deep.exe", new byte[10])));
        assertEquals("a/b/c/ok.exe", ExRecipe.findExe(game("a/b/c/ok.exe", new byte[10])));
    }

    @Test public void jsonRoundTripKeepsEverything() throws Exception {
        // An i386 exe carrying the engine name, its option string and d3d9 fills most fields at
        // once.
        ExRecipe r = ExRecipe.read(game("x/g.exe", pe(0x14C, "Godot Engine --rendering-method d3d9.dll")));
        ExRecipe back = ExRecipe.fromJson(new org.json.JSONObject(r.toJson().toString()));
        assertEquals(r.toJson().toString(), back.toJson().toString());
        assertEquals("x/g.exe", back.exe);
        assertFalse(back.wide);
        assertEquals(r.env, back.env);
        assertEquals(r.args, back.args);
        // An empty recipe keeps engine and anti-cheat null and is stamped with the current
        // version.
        ExRecipe none = ExRecipe.fromJson(new org.json.JSONObject(new ExRecipe().toJson().toString()));
        assertNull(none.engine);
        assertNull(none.antiCheat);
        assertEquals(ExRecipe.CURRENT_VERSION, none.version);
        // Saved before versions existed: reads as 0 so the game screen rebuilds it.
        assertEquals(0, ExRecipe.fromJson(new org.json.JSONObject("{\"tier\":1}")).version);
    }
}
