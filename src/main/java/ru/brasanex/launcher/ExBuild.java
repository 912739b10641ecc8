/*
 * Builds a Linux environment inside the app's rootfs one step at a time. Archives come from
 * ExParts and shell scripts run through Ex.script. Two entry points wrap a chain of steps with a
 * log and a state line: installLogged for the full box64 Wine build, installNativeLogged for the
 * native ARM64 path. Each step returns null on success or an error text, and the first error stops
 * the chain. A step is skipped when Ex.stage already reaches its constant or a marker file exists
 * in the rootfs, so a rerun resumes where the last one stopped. A script counts as successful only
 * if a fixed token appears in its output.
 */
package ru.brasanex.launcher;

import android.content.Context;
import android.system.Os;

import java.io.File;
import java.util.Date;

/**
 * Пошаговая сборка eX на телефоне.
 * Каждый шаг можно запускать отдельно, уже сделанные шаги пропускаются.
 */
final class ExBuild {

    /**
     * Space-separated package list pasted both into the apt-get install command and into the shell
     * for-loop of buildParts, so every entry must be one word with no shell metacharacters.
     * ensureDisplayParts carries its own inline copy of these names, so editing this list does not
     * change what that check looks for.
     */
    private static final String ARM_PARTS = "libwayland-client0 libwayland-egl1 libxkbcommon0 libxkbregistry0 xkb-data libffi8 "
            + "libfreetype6 libfontconfig1 fonts-dejavu-core libxml2 libasound2t64 xz-utils pulseaudio "
            + "pulseaudio-utils libpulse0 libdbus-1-3 libsdl2-2.0-0 libusb-1.0-0 libxext6 libegl1 "
            + "libegl-mesa0 libgbm1 mesa-libgallium libglvnd0 libgl1-mesa-dri libglapi-mesa libvulkan1 "
            + "vulkan-tools mesa-vulkan-drivers libdrm2";
    /**
     * These amd64 packages are only downloaded and unpacked by hand, never installed through dpkg.
     * The :amd64 suffix depends on the foreign architecture that buildBase adds.
     */
    private static final String X64_PARTS = "libgcc-s1:amd64 libstdc++6:amd64 libwayland-client0:amd64 libxkbcommon0:amd64 libffi8:amd64";

    /** Основа для родного ARM64 Wine: Linux, детали, драйвер видеокарты и библиотеки экрана.
     *  Уже сделанные шаги пропускаются. */
    static String nativeFoundation(Context c, Ex.Progress p) {
        // Same order as build() but without the Windows and DXVK stages. The GPU step is keyed on
        // the .ex-gpu marker written by buildGpu, not on the stage number, so it reruns whenever
        // that file is missing. The display check comes last and is itself skipped once its own
        // marker exists.
        if (Ex.stage(c) < Ex.STAGE_BASE) {
            String e = buildBase(c, p);
            if (e != null) return e;
        }
        if (Ex.stage(c) < Ex.STAGE_PARTS) {
            String e = buildParts(c, p);
            if (e != null) return e;
        }
        if (!new File(Ex.rootfs(c), ".ex-gpu").isFile()) {
            String e = buildGpu(c, p);
            if (e != null) return e;
        }
        return ensureDisplayParts(c, p);
    }

    /**
     * Wraps nativeFoundation with the same logging and state bookkeeping as installLogged. If the
     * foundation succeeds and ExNative.ready is false, it runs ExNative.prepare while an ExDisplay
     * is running. The state becomes "ready …" on success, or "broken" plus the error text.
     */
    static String installNativeLogged(Context c, Ex.Progress p) {
        Ex.log(c, "=== сборка eX ARM64 " + new Date() + " ===");
        Ex.state(c, "installing");
        // Every progress line goes to the log and then to the caller's listener if one was given,
        // so p may be null while every step still gets a non-null listener.
        Ex.Progress all = line -> { Ex.log(c, line); if (p != null) p.say(line); };
        String e = nativeFoundation(c, all);
        if (e == null && !ExNative.ready(c)) {
            // The display starts at the fixed game size before prepare. If start returns an error,
            // prepare is never called and that error becomes the result.
            ExDisplay d = new ExDisplay(Ex.runDir(c), ExActivity.GAME_WIDTH, ExActivity.GAME_HEIGHT,
                    new ExDisplay.Watcher() {
                        @Override
                        public void say(String t) { all.say(t); }
                        // Display changes are ignored during setup; only text lines are forwarded.
                        @Override
                        public void changed() { }
                    });
            e = d.start();
            if (e == null) {
                // The finally block stops the display even if prepare throws, so no display
                // outlives this call.
                try { e = ExNative.prepare(c, all); }
                finally { d.stop(); }
            }
        }
        Ex.log(c, e == null ? "ГОТОВО: ARM64 Wine установлен" : "ОШИБКА ARM64 Wine: " + e);
        Ex.state(c, e == null ? "ready " + Ex.describe(c) : "broken " + e);
        return e;
    }

    /** Докачать все части (недостающие или неверные), без проверки системы. */
    static String fetchAll(Context c, Ex.Progress p) {
        // Fetches parts in ExParts.all() order and stops at the first fetch error. p is used
        // directly and each part that is present is reported through it, so it must not be null
        // here.
        for (ExParts.Part part : ExParts.all()) {
            String e = ExParts.fetch(c, part, p);
            if (e != null) return e;
            p.say("Есть: " + part.what);
        }
        return null;
    }

    /** Полная сборка по шагам с пропуском уже сделанного. Успех — null, иначе текст ошибки. */
    static String installLogged(Context c, Ex.Progress p) {
        Ex.log(c, "=== сборка eX " + new Date() + " ===");
        Ex.state(c, "installing");
        Ex.Progress all = line -> { Ex.log(c, line); if (p != null) p.say(line); };
        String e = build(c, all);
        Ex.log(c, e == null ? "ГОТОВО: система собрана" : "ОШИБКА: " + e);
        Ex.state(c, e == null ? "ready " + Ex.describe(c) : "broken " + e);
        return e;
    }

    /**
     * Runs the five stage-gated steps in order, then the marker-gated display check, then asks
     * wine for its version as an end-to-end test. Each stage check reads Ex.stage again, so a step
     * that raises the stage affects the checks after it.
     */
    private static String build(Context c, Ex.Progress p) {
        if (Ex.stage(c) < Ex.STAGE_BASE) { String e = buildBase(c, p); if (e != null) return e; }
        else p.say("Основа уже стоит — пропускаем.");
        if (Ex.stage(c) < Ex.STAGE_PARTS) { String e = buildParts(c, p); if (e != null) return e; }
        else p.say("Детали уже на месте — пропускаем.");
        if (Ex.stage(c) < Ex.STAGE_WINDOWS) { String e = buildWindows(c, p); if (e != null) return e; }
        else p.say("Слой Windows уже стоит — пропускаем.");
        if (Ex.stage(c) < Ex.STAGE_GPU) { String e = buildGpu(c, p); if (e != null) return e; }
        else p.say("Видеокарта уже настроена: " + Ex.gpuName(c));
        // DXVK has no skip message; when its stage is reached, the chain goes straight to the
        // display check.
        if (Ex.stage(c) < Ex.STAGE_DXVK) { String e = buildDxvk(c, p); if (e != null) return e; }
        String e = ensureDisplayParts(c, p);
        if (e != null) return e;

        p.say("Проверяем систему…");
        // The probe uses /usr/bin/wine once ExNative.ready is true, and the box64-wrapped
        // /opt/wine build otherwise. The output is lowercased before the "wine-" test, so a line
        // starting with "Wine-" passes, while null or empty output fails.
        String out = Ex.run(c, new String[]{
                ExNative.ready(c) ? "/usr/bin/wine" : "/opt/wine/bin/wine", "--version"
        }, false, null);
        if (out == null || !out.toLowerCase().contains("wine-")) return "слой Windows не отвечает: " + Ex.clean(out);
        p.say("Готово: " + out.trim() + " · " + Ex.gpuLine(c));
        return null;
    }

    /** Шаг 1 — основа Linux: распаковка, переводчик кода box64, настройка apt. */
    private static String buildBase(Context c, Ex.Progress p) {
        // The base archive is fetched before anything is deleted, so a failed download leaves the
        // existing rootfs untouched.
        String e = ExParts.fetch(c, ExParts.BASE, p);
        if (e != null) return e;
        File base = ExParts.file(c, ExParts.BASE);

        File rfs = Ex.rootfs(c);
        // The whole rootfs is wiped before extraction, so this step always starts from an empty
        // tree, and everything later steps installed is lost, including their marker files.
        Unpack.deleteAll(rfs);
        // mkdirs returns false when the folder already exists; the isDirectory check keeps that
        // case from counting as a failure.
        if (!(rfs.mkdirs() || rfs.isDirectory())) return "Не удалось создать папку системы.";

        p.say("Разворачиваем Linux…");
        String error = Tar.extract(base, rfs, p);
        if (error != null) return error;

        // Готовим перевод кода для Windows-программ (box64). Сам движок
        // уже на телефоне в библиотеке приложения — в архиве его нет.
        p.say("Ставим переводчик кода…");
        File bin = new File(rfs, "usr/local/bin"); bin.mkdirs();
        File box64 = new File(bin, "box64");
        // Os.symlink fails if the path already exists, so any old link or file named box64 is
        // removed first. The exception message becomes part of the error text.
        box64.delete();
        try { Os.symlink("/ex-lib/libbox64.so", box64.getAbsolutePath()); }
        catch (Exception ex) { return "Не удалось поставить переводчик кода: " + ex.getMessage(); }

        // These files are written from the Android side straight into the rootfs before any script
        // runs, giving the name resolution and apt settings that the apt steps later depend on.
        Ex.write(new File(rfs, "etc/resolv.conf"), "nameserver 8.8.8.8\nnameserver 1.1.1.1\n");
        Ex.write(new File(rfs, "etc/hostname"), "ex\n");
        // Makes apt run as root with no sandbox user, retry each download three times and skip
        // recommended packages.
        Ex.write(new File(rfs, "etc/apt/apt.conf.d/99ex"),
                "APT::Sandbox::User \"root\";\nAcquire::Retries \"3\";\nAPT::Install-Recommends \"false\";\n");
        // A separate source limited to amd64 supplies the x86_64 packages. The script below
        // inserts an arm64 Architectures line before Components in ubuntu.sources, so the two
        // sources do not overlap.
        Ex.write(new File(rfs, "etc/apt/sources.list.d/amd64.sources"),
                "Types: deb\nURIs: http://archive.ubuntu.com/ubuntu\n" +
                "Suites: noble noble-updates noble-security\n" +
                "Components: main universe\nArchitectures: amd64\n" +
                "Signed-By: /usr/share/keyrings/ubuntu-archive-keyring.gpg\n");
        // With set -e, any failing command ends the script before ARCH_OK, so the token proves
        // that both the sed edit and dpkg --add-architecture succeeded.
        String out = Ex.script(c, "ex-arch.sh",
                "set -e\n" +
                "sed -i 's|^Components: |Architectures: arm64\\nComponents: |' /etc/apt/sources.list.d/ubuntu.sources\n" +
                "dpkg --add-architecture amd64\n" +
                "echo ARCH_OK\n", null);
        if (out == null || !out.contains("ARCH_OK")) return "Не удалось настроить хранилище частей: " + Ex.clean(out);
        p.say("Основа готова.");
        return null;
    }

    /** Шаг 2 — детали для показа и связи: шрифты, Vulkan, PulseAudio + x86-библиотеки. Нужен интернет. */
    private static String buildParts(Context c, Ex.Progress p) {
        p.say("Спрашиваем хранилище частей…");
        // The update output needs no token. Only EX_EXEC_FAILED, which means the script could not
        // run at all, stops the step; a failed index refresh falls through to the install.
        String out = Ex.script(c, "ex-update.sh",
                "apt-get update 2>&1 | tail -3\n", p);
        if (out != null && out.contains("EX_EXEC_FAILED")) return "Система не отвечает: " + Ex.clean(out);

        // No set -e here, so a partial bulk install continues. The script then removes
        // ca-certificates, finishes interrupted configuration, repairs dependencies and retries
        // each still-missing package on its own. Packages that still fail are printed after "не
        // встало:" but do not fail the step; only the three ls checks decide PARTS_OK.
        p.say("Ставим части экрана, шрифты и Vulkan…");
        // Один apt-прогон ставит всё, остальное — добор недостающих пакетов по одному.
        out = Ex.script(c, "ex-parts.sh",
                "export DEBIAN_FRONTEND=noninteractive\n" +
                "opts=\"-y --no-install-recommends -o Dpkg::Options::=--force-confold\"\n" +
                // ca-certificates убираем с дороги, затем доделываем прерванную установку.
                "apt-get $opts install " + ARM_PARTS + " 2>&1 | tail -4\n" +
                "dpkg --remove --force-all ca-certificates >/dev/null 2>&1 || true\n" +
                "dpkg --configure -a >/dev/null 2>&1 || true\n" +
                "apt-get -f install -y >/dev/null 2>&1 || true\n" +
                "missing=\"\"\n" +
                "for p in " + ARM_PARTS + "; do\n" +
                "  if ! dpkg -s \"$p\" >/dev/null 2>&1; then\n" +
                "    apt-get $opts install \"$p\" >/dev/null 2>&1 || true\n" +
                "    dpkg -s \"$p\" >/dev/null 2>&1 || missing=\"$missing $p\"\n" +
                "  fi\n" +
                "done\n" +
                "[ -n \"$missing\" ] && echo \"не встало:$missing\"\n" +
                "ls /usr/lib/aarch64-linux-gnu/libwayland-client.so.0 >/dev/null 2>&1 && ls /usr/bin/xz >/dev/null 2>&1 && ls /usr/bin/vulkaninfo >/dev/null 2>&1 && echo PARTS_OK\n", p);
        // Success depends only on the wayland client library, xz and vulkaninfo being present, so
        // a missing font or audio package alone does not stop the build.
        if (out == null || !out.contains("PARTS_OK")) return "Не удалось довезти части экрана. Нужен интернет на телефоне.\n" + Ex.clean(out);

        // The wayland library is refreshed before the x86_64 download; its marker makes this a
        // no-op on later runs.
        String waylandError = freshWayland(c, p);
        if (waylandError != null) return waylandError;

        p.say("Забираем части x86_64…");
        // The amd64 debs are only unpacked into a staging folder, and their x86_64-linux-gnu
        // libraries are copied flat into /opt/x86_64, so dpkg never records them. Staging and
        // download folders are cleared before and after. X64_OK checks only libgcc_s.so.1, so the
        // other libraries may be absent without failing the step.
        out = Ex.script(c, "ex-x64.sh",
                "rm -rf /root/x64stage\n" +
                "mkdir -p /opt/x86_64 /root/debs /root/x64stage\n" +
                "cd /root/debs && rm -f *.deb\n" +
                "apt-get download " + X64_PARTS + " 2>&1 | tail -2\n" +
                "for d in *.deb; do\n" +
                "  [ -f \"$d\" ] || continue\n" +
                "  dpkg-deb --fsys-tarfile \"$d\" | tar -x --no-same-permissions --no-same-owner --no-delay-directory-restore -C /root/x64stage 2>/dev/null\n" +
                "done\n" +
                "cp -a /root/x64stage/usr/lib/x86_64-linux-gnu/. /opt/x86_64/ 2>/dev/null\n" +
                "rm -rf /root/x64stage /root/debs\n" +
                "ls /opt/x86_64/libgcc_s.so.1 >/dev/null 2>&1 && echo X64_OK\n", p);
        if (out == null || !out.contains("X64_OK")) return "Не удалось забрать части x86_64.\n" + Ex.clean(out);
        p.say("Детали на месте.");
        return null;
    }

    /** Ставит libwayland-client из отдельной части поверх системной и отмечает это маркером. */
    private static String freshWayland(Context c, Ex.Progress p) {
        // Java checks this file from the Android side after the script touches /.ex-wayland-1.23
        // inside the guest root. The step counts as done only when that file exists and WL_OK was
        // printed.
        File marker = new File(Ex.rootfs(c), ".ex-wayland-1.23");
        if (marker.exists()) return null;
        // The script reads the fetched part as /parts/wayland.deb.
        String e = ExParts.fetch(c, ExParts.WAYLAND, p);
        if (e != null) return e;
        p.say("Обновляем библиотеку экрана…");
        // set -e stops the script before touch and WL_OK if extraction or copying fails, so a
        // failed update leaves no marker and is retried on the next run. Only the aarch64 library
        // folder is extracted; its libwayland-client.so* files overwrite the system copies, then
        // ldconfig rebuilds the cache.
        String out = Ex.script(c, "ex-wayland.sh",
                "set -e\n" +
                "mkdir -p /root/ex-wayland-update\n" +
                "dpkg-deb --fsys-tarfile /parts/wayland.deb | tar -x -C /root/ex-wayland-update --no-same-owner --no-same-permissions ./usr/lib/aarch64-linux-gnu\n" +
                "cp -a /root/ex-wayland-update/usr/lib/aarch64-linux-gnu/libwayland-client.so* /usr/lib/aarch64-linux-gnu/\n" +
                "ldconfig\n" +
                "touch /.ex-wayland-1.23\n" +
                "echo WL_OK\n", p);
        if (!marker.exists() || !out.contains("WL_OK")) return "Не обновилась библиотека экрана: " + out;
        return null;
    }

    /** Шаг 3 — слой Windows: разворачиваем, оборачиваем в box64, создаём префикс. */
    private static String buildWindows(Context c, Ex.Progress p) {
        String e = ExParts.fetch(c, ExParts.WINE, p);
        if (e != null) return e;

        p.say("Разворачиваем слой Windows (400 МБ, минуты три)…");
        // The archive's first top-level entry is renamed to /opt/wine, so the archive must hold a
        // single top-level folder. tar errors are ignored, and the result is judged by wine.real
        // existing. Each ELF in bin is renamed, so wine becomes wine.real, and the original name
        // becomes a bash stub that execs box64 on it with all arguments passed through. Non-ELF
        // files are left as they are.
        String out = Ex.script(c, "ex-wine.sh",
                "set -e\n" +
                "rm -rf /opt/wine /opt/wine-tmp\n" +
                "mkdir -p /opt/wine-tmp\n" +
                // Extract to a temporary directory and then apply normal permissions.
                "tar -xJf /parts/" + ExParts.WINE.name + " -C /opt/wine-tmp --no-same-permissions --no-same-owner --no-delay-directory-restore 2>/dev/null || true\n" +
                "first=$(ls /opt/wine-tmp | head -1)\n" +
                "mv \"/opt/wine-tmp/$first\" /opt/wine\n" +
                "rmdir /opt/wine-tmp 2>/dev/null || true\n" +
                "chmod -R u+rwX,go+rX /opt/wine\n" +
                // Каждый ELF-файл в bin заменяем обёрткой, которая запускает его через box64.
                "cd /opt/wine/bin\n" +
                "for f in *; do\n" +
                "  [ -f \"$f\" ] || continue\n" +
                "  head -c 4 \"$f\" | grep -q ELF || continue\n" +
                "  mv \"$f\" \"$f.real\"\n" +
                "  printf '#!/bin/bash\\nexec /usr/local/bin/box64 /opt/wine/bin/%s.real \"$@\"\\n' \"$f\" > \"$f\"\n" +
                "  chmod 755 \"$f\"\n" +
                "done\n" +
                "ls /opt/wine/bin/wine.real >/dev/null && echo WINE_OK\n", p);
        if (out == null || !out.contains("WINE_OK")) return "Не удалось развернуть слой Windows.\n" + Ex.clean(out);

        p.say("Перекладываем программы Windows под правила Android…");
        // ExPe.prepare runs over the Wine library tree before the first boot, and again over the
        // Windows folder once wineboot has created it.
        ExPe.prepare(new File(Ex.rootfs(c), "opt/wine/lib/wine"), p);

        p.say("Первый запуск слоя Windows — он создаёт себе диск C:…");
        // wineboot runs with no display variables, and with mscoree, mshtml and winemenubuilder
        // disabled. wineserver -k then ends the server, and BOOT_OK requires
        // /root/.wine/system.reg.
        out = Ex.script(c, "ex-boot.sh",
                "export WINEDLLOVERRIDES=\"mscoree,mshtml,winemenubuilder.exe=d\"\n" +
                "unset WAYLAND_DISPLAY\n" +
                "unset DISPLAY\n" +
                "/opt/wine/bin/wineboot -u 2>&1 | tail -6\n" +
                "/opt/wine/bin/wineserver -k 2>/dev/null || true\n" +
                "ls /root/.wine/system.reg >/dev/null 2>&1 && echo BOOT_OK\n", p);
        if (out == null || !out.contains("BOOT_OK")) return "Слой Windows не смог создать себе диск C:.\n" + Ex.clean(out);
        ExPe.prepare(new File(Ex.rootfs(c), "root/.wine/drive_c/windows"), p);

        p.say("Слой Windows готов.");
        return null;
    }

    /** Шаг 4 — видеокарта: Mesa Turnip, проверка через vulkaninfo, маркер с именем устройства. */
    private static String buildGpu(Context c, Ex.Progress p) {
        String e = ExParts.fetch(c, ExParts.MESA, p);
        if (e != null) return e;

        p.say("Ставим драйвер видеокарты…");
        // Only MESA_OK is required. The vulkaninfo probe is limited to 90 seconds, and if it finds
        // no device the step does not fail; the software marker below is chosen instead.
        String out = Ex.script(c, "ex-gpu.sh",
                // Ошибки tar терпим, результат проверяем по файлу.
                "tar -zxf /parts/" + ExParts.MESA.name
                        + " -C / --no-same-permissions --no-same-owner --no-delay-directory-restore 2>/dev/null || true\n" +
                "ldconfig 2>/dev/null || true\n" +
                "ls /usr/lib/aarch64-linux-gnu/libvulkan_freedreno.so >/dev/null 2>&1 && echo MESA_OK\n" +
                "unset WAYLAND_DISPLAY DISPLAY\n" +
                "export MESA_LOADER_DRIVER_OVERRIDE=kgsl\n" +
                "export VK_DRIVER_FILES=/usr/share/vulkan/icd.d/freedreno_icd.aarch64.json VK_ICD_FILENAMES=/usr/share/vulkan/icd.d/freedreno_icd.aarch64.json\n" +
                "timeout 90 vulkaninfo --summary 2>&1 | grep -i -m1 'deviceName' || echo NO_DEVICE\n", p);
        if (out == null || !out.contains("MESA_OK")) return "Драйвер видеокарты не распаковался.\n" + Ex.clean(out);

        String name = null;
        // Takes the first output line containing deviceName. For "deviceName = X", the text after
        // '=', trimmed, gives "X"; a line without '=' is used whole after trimming. The NO_DEVICE
        // fallback line never matches, so name stays null.
        for (String l : out.split("\n")) {
            if (l.contains("deviceName")) {
                int v = l.indexOf('=');
                name = (v >= 0) ? l.substring(v + 1).trim() : l.trim();
                break;
            }
        }
        // The marker is written in both branches, so nativeFoundation treats the GPU step as done
        // even with software rendering; deleting .ex-gpu forces a new probe.
        File marker = new File(Ex.rootfs(c), ".ex-gpu");
        if (name == null || name.isEmpty()) {
            Ex.write(marker, "soft драйвер не увидел видеокарту\n");
            p.say("Видеокарта не ответила — рисовать будем программно (медленно, только 2D).");
        } else {
            Ex.write(marker, "turnip " + name + "\n");
            p.say("Видеокарта: " + name);
        }
        return null;
    }

    /** Шаг 5 — перевод DirectX (DXVK): распаковать, положить dll в префикс Wine,
     *  проверить, отметить маркером. */
    private static String buildDxvk(Context c, Ex.Progress p) {
        String e = ExParts.fetch(c, ExParts.DXVK, p);
        if (e != null) return e;
        p.say("Ставим перевод DirectX…");
        // Uses the same temp-folder and first-entry rename as the Wine step. The x64 DLLs always
        // go to system32, and the x32 DLLs go to syswow64 only when that folder exists. DXVK_OK
        // requires d3d11.dll in system32, so the prefix from buildWindows must already exist.
        String script = "set -e\n" +
                "rm -rf /opt/dxvk /opt/dxvk-tmp\n" +
                "mkdir -p /opt/dxvk-tmp\n" +
                "tar -zxf /parts/" + ExParts.DXVK.name +
                " -C /opt/dxvk-tmp --no-same-permissions --no-same-owner --no-delay-directory-restore 2>/dev/null || true\n" +
                "first=$(ls /opt/dxvk-tmp | head -1)\n" +
                "mv \"/opt/dxvk-tmp/$first\" /opt/dxvk\n" +
                "rmdir /opt/dxvk-tmp 2>/dev/null || true\n" +
                "cp -f /opt/dxvk/x64/*.dll /root/.wine/drive_c/windows/system32/\n" +
                "[ -d /root/.wine/drive_c/windows/syswow64 ] && cp -f /opt/dxvk/x32/*.dll /root/.wine/drive_c/windows/syswow64/ || true\n" +
                "mkdir -p /root/.dxvk\n" +
                "ls /root/.wine/drive_c/windows/system32/d3d11.dll >/dev/null && echo DXVK_OK\n";
        String out = Ex.script(c, "ex-dxvk.sh", script, p);
        if (out == null || !out.contains("DXVK_OK")) {
            return "Не удалось поставить перевод DirectX.\n" + Ex.clean(out);
        }
        File windows = new File(Ex.rootfs(c), "root/.wine/drive_c/windows");
        // The .ex-pe file in the Windows folder is deleted just before ExPe.prepare runs over that
        // folder again with the new DLLs in place.
        new File(windows, ".ex-pe").delete();
        ExPe.prepare(windows, p);
        // .ex-dxvk is written only after the script and prepare have run, so any earlier failure
        // leaves no marker.
        Ex.write(new File(Ex.rootfs(c), ".ex-dxvk"), "dxvk-3.1\n");
        p.say("Перевод DirectX на месте.");
        return null;
    }

    /** Доставляет недостающие библиотеки изображения, ввода и звука,
     *  обновляет libwayland-client и отмечает это маркером. */
    static String ensureDisplayParts(Context c, Ex.Progress p) {
        // Gated only by .ex-runtime-v2, not by a stage, so it runs once per rootfs; because
        // buildBase wipes the rootfs, a rebuild makes it run again.
        File marker = new File(Ex.rootfs(c), ".ex-runtime-v2");
        if (marker.exists()) return null;
        // A null listener is replaced with a no-op because both the next line and freshWayland
        // call p.say.
        if (p == null) p = m -> { };
        p.say("Проверяем библиотеки изображения, ввода и звука…");
        // A package counts as present only when dpkg-query reports "install ok installed"; all
        // others are collected in missing. Only then does apt update and install them, with one
        // retry and a 30-second timeout. Under set -e, a failing apt command ends the script
        // before PARTS_DONE, which turns into the error below.
        String out = Ex.script(c, "ex-display-parts.sh",
                "set -e\n" +
                "export DEBIAN_FRONTEND=noninteractive\n" +
                "missing=''\n" +
                "for p in libwayland-client0 libwayland-egl1 libxkbcommon0 libxkbregistry0 xkb-data libffi8 libfreetype6 libfontconfig1 fonts-dejavu-core libxml2 libasound2t64 xz-utils pulseaudio pulseaudio-utils libpulse0 libdbus-1-3 libsdl2-2.0-0 libusb-1.0-0 libxext6 libegl1 libegl-mesa0 libgbm1 mesa-libgallium libglvnd0 libgl1-mesa-dri libglapi-mesa libvulkan1 vulkan-tools mesa-vulkan-drivers libdrm2; do\n" +
                "dpkg-query -W -f='${Status}' \"$p\" 2>/dev/null | grep -q 'install ok installed' || missing=\"$missing $p\"\n" +
                "done\n" +
                "if [ -n \"$missing\" ]; then\n" +
                "apt-get -o Acquire::Retries=1 -o Acquire::http::Timeout=30 update\n" +
                "apt-get -y --no-install-recommends -o Acquire::Retries=1 -o Acquire::http::Timeout=30 install $missing\n" +
                "fi\n" +
                "echo PARTS_DONE\n", p);
        if (!out.contains("PARTS_DONE")) return "Не установились библиотеки eX: " + out;
        String waylandError = freshWayland(c, p);
        if (waylandError != null) return waylandError;
        // The marker is written only after the wayland refresh succeeds, and success is judged by
        // the file existing after the write.
        Ex.write(marker, "2");
        return marker.exists() ? null : "Не удалось сохранить состояние eX";
    }

    /**
     * Returns up to three deviceName, driverName or apiVersion lines from a 60-second vulkaninfo
     * run. The freedreno ICD is forced only when Ex.gpuReady is true, and null output becomes "нет
     * ответа".
     */
    static String gpuProof(Context c) {
        String out = Ex.script(c, "ex-proof.sh",
                "unset WAYLAND_DISPLAY DISPLAY\nexport MESA_LOADER_DRIVER_OVERRIDE=kgsl\n" +
                (Ex.gpuReady(c) ? "export VK_DRIVER_FILES=/usr/share/vulkan/icd.d/freedreno_icd.aarch64.json\n" : "") +
                "timeout 60 vulkaninfo --summary 2>&1 | grep -i -m3 'deviceName\\|driverName\\|apiVersion'\n", null);
        return out == null ? "нет ответа" : out.trim();
    }

    /**
     * The private constructor blocks instances; the class offers only static methods.
     */
    private ExBuild() {}
}
