/*
 * Stands for the built eX system: the Ubuntu 24.04 arm64 rootfs with box64, the x86_64 parts,
 * Hangover's ARM64 Wine with its prefix and DXVK, the Turnip GPU marker, and proot in the app's
 * native libraries. The real system comes from the internet (each part checked by exact size and
 * SHA-256) and runs under proot on arm64, so it can't be built here. This stand-in only lays, under
 * a given app files folder, the files by which Ex.stage(...) (STAGE_DXVK), ExNative.ready(...) and
 * ExBuild.ensureDisplayParts(...) take the system as complete. Every file is a plain placeholder:
 * nothing in it runs.
 *
 * Run alone: java stubs/ex/ExStub.java <appFilesDir>
 */
package ex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public final class ExStub {

    /** Path under rootfs, then the placeholder text. */
    private static final String[][] FILES = {
        // Ex.stage: the base, box64 (a symlink to /ex-lib/libbox64.so in the real system) and parts.
        {"bin/bash", "placeholder: bash of the eX rootfs\n"},
        {"usr/local/bin/box64", "placeholder: link to /ex-lib/libbox64.so\n"},
        {"opt/x86_64/libgcc_s.so.1", "placeholder: x86_64 libgcc\n"},
        {"usr/bin/xz", "placeholder: xz\n"},
        {"usr/bin/vulkaninfo", "placeholder: vulkaninfo\n"},
        // The GPU marker as ExBuild.buildGpu writes it.
        {".ex-gpu", "turnip Adreno (stand-in)\n"},
        // ExNative.ready: Hangover ARM64 Wine, its prefix, DXVK in system32, the Wayland driver.
        {".ex-hangover-11.16", "hangover-11.16\n"},
        {".ex-native-unpacked-11.16", "hangover-11.16\n"},
        {"usr/bin/wine", "placeholder: ARM64 Wine\n"},
        {"root/.wine-hangover/system.reg", "WINE REGISTRY Version 2\n"},
        {"root/.wine-hangover/user.reg",
            "WINE REGISTRY Version 2\n\n[Software\\\\Wine\\\\Drivers]\n\"Graphics\"=\"wayland\"\n"},
        {"root/.wine-hangover/drive_c/windows/system32/dxgi.dll", "placeholder: DXVK dxgi\n"},
        // ExBuild.ensureDisplayParts and freshWayland: display, input and sound parts in place.
        {".ex-runtime-v2", "2"},
        {".ex-wayland-1.23", ""},
    };

    /** Lays the placeholder system under appFilesDir/ex/rootfs (Ex.rootfs). */
    public static void lay(File appFilesDir) {
        File rootfs = new File(appFilesDir, "ex/rootfs");
        for (String[] f : FILES) {
            File file = new File(rootfs, f[0]);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(f[1].getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: java stubs/ex/ExStub.java <appFilesDir>");
            System.exit(2);
        }
        lay(new File(args[0]));
        System.out.println("eX system stand-in laid in " + new File(args[0], "ex/rootfs"));
    }

    private ExStub() {}
}
