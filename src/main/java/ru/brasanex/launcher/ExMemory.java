/*
 * Decides whether to warn before a launch and builds a one-line memory report for logging. read
 * parses /proc/meminfo into an array of MemAvailable, SwapFree and SwapTotal in KiB.
 * warnBeforeLaunch feeds that array, along with Android's low-memory flag, into shouldWarn.
 * snapshot formats the same array alongside Android's figures, kernel pressure stall lines and an
 * RSS ranking of the app's own processes. Nothing is cached, so each call rereads the files.
 */
package ru.brasanex.launcher;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Memory-pressure data and process ranking checked before launch. */
final class ExMemory {
    /** KiB, about 512 MiB. */
    private static final long VERY_LOW_RAM_KIB = 524_288L;

    private ExMemory() {}

    /**
     * Returns {MemAvailable, SwapFree, SwapTotal} in KiB, or null when the file cannot be opened,
     * a value fails to parse, or no MemAvailable line appears; missing swap lines leave 0, so a
     * device without swap reports 0/0.
     */
    static long[] read() {
        long available = -1, swapFree = 0, swapTotal = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines look like "MemAvailable:   812345 kB", so splitting on whitespace puts the
                // label in parts[0] and the number in parts[1]; the unit is ignored.
                String[] parts = line.trim().split("\\s+");
                if (parts.length < 2) continue;
                if (parts[0].equals("MemAvailable:")) available = Long.parseLong(parts[1]);
                else if (parts[0].equals("SwapFree:")) swapFree = Long.parseLong(parts[1]);
                else if (parts[0].equals("SwapTotal:")) swapTotal = Long.parseLong(parts[1]);
            }
        } catch (Exception ignored) {
            return null;
        }
        return available >= 0 ? new long[]{available, swapFree, swapTotal} : null;
    }

    /**
     * Warns if either Android flags low memory or the kernel figure is under the threshold; a
     * missing ActivityManager leaves the Android flag false rather than failing.
     */
    static boolean warnBeforeLaunch(Context context) {
        boolean reportsLow = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            reportsLow = info.lowMemory;
        }
        return shouldWarn(read(), reportsLow);
    }

    /**
     * Takes plain values, so the decision needs no Context; a null memory array still warns when
     * the system flag is set.
     */
    static boolean shouldWarn(long[] memory, boolean systemReportsLow) {
        return systemReportsLow || lowRam(memory);
    }

    /**
     * True only when MemAvailable is known and below 524288 KiB; for example, 400000 KiB warns,
     * 600000 does not, and null never does.
     */
    static boolean lowRam(long[] memory) {
        return memory != null && memory[0] >= 0 && memory[0] < VERY_LOW_RAM_KIB;
    }

    /**
     * memory is expected in read's format; Android's availMem and threshold arrive in bytes and
     * are divided by 1024, so every figure in the line is in KiB.
     */
    static String snapshot(Context context, long[] memory) {
        StringBuilder line = new StringBuilder("memory: ");
        if (memory == null) line.append("meminfo unavailable");
        else line.append("MemAvailable=").append(memory[0]).append(" KiB, SwapFree=")
                .append(memory[1]).append('/').append(memory[2]).append(" KiB");
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            line.append(", Android avail=").append(info.availMem / 1024)
                    .append(" KiB, threshold=").append(info.threshold / 1024)
                    .append(" KiB, lowMemory=").append(info.lowMemory);
        }
        // /proc/pressure/memory may be missing; its absence is reported too.
        try (BufferedReader psi = new BufferedReader(new FileReader("/proc/pressure/memory"))) {
            // The pressure file's first line holds the "some" stall averages and the second holds
            // the "full" ones; each is appended only if present.
            String some = psi.readLine();
            String full = psi.readLine();
            if (some != null) line.append(", PSI ").append(some.trim());
            if (full != null) line.append("; ").append(full.trim());
        } catch (Exception ignored) {
            line.append(", PSI unavailable");
        }
        line.append(", ").append(ownProcesses());
        return line.toString();
    }

    /**
     * Scans numeric /proc entries and keeps those whose Uid line's first field, the real uid,
     * equals this app's uid. It sums their VmRSS and lists the eight largest as pid:name=KiB.
     */
    private static String ownProcesses() {
        File[] entries = new File("/proc").listFiles();
        if (entries == null) return "process RSS unavailable";
        int uid = android.os.Process.myUid();
        List<ProcessUsage> processes = new ArrayList<>();
        long total = 0;
        for (File entry : entries) {
            int pid;
            // Non-numeric entries such as self or meminfo are not processes and are skipped.
            try { pid = Integer.parseInt(entry.getName()); } catch (NumberFormatException notPid) { continue; }
            try (BufferedReader reader = new BufferedReader(new FileReader(new File(entry, "status")))) {
                int processUid = -1;
                // Processes with no VmRSS line, such as kernel threads, count as 0 KiB.
                long rss = 0;
                String name = "?";
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("Uid:")) {
                        processUid = Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
                    } else if (line.startsWith("VmRSS:")) {
                        rss = Long.parseLong(line.substring(6).trim().split("\\s+")[0]);
                    } else if (line.startsWith("Name:")) {
                        name = line.substring(5).trim();
                    }
                }
                // continue still closes the reader, because it leaves the try-with-resources
                // block.
                if (processUid != uid) continue;
                processes.add(new ProcessUsage(pid, name, rss));
                total += rss;
            } catch (Exception ignored) {
                // Process exited or its status could not be read.
            }
        }
        // Largest RSS first.
        processes.sort(Comparator.comparingLong((ProcessUsage usage) -> usage.rss).reversed());
        StringBuilder summary = new StringBuilder()
                .append("own processes=").append(processes.size())
                .append(", total RSS=").append(total).append(" KiB [");
        // The count and total cover every matched process, even though at most eight are listed.
        for (int index = 0; index < Math.min(8, processes.size()); index++) {
            ProcessUsage process = processes.get(index);
            if (index > 0) summary.append(", ");
            summary.append(process.pid).append(':').append(process.name).append('=').append(process.rss);
        }
        return summary.append(']').toString();
    }

    private static final class ProcessUsage {
        final int pid;
        final String name;
        final long rss;

        ProcessUsage(int pid, String name, long rss) {
            this.pid = pid;
            this.name = name;
            this.rss = rss;
        }
    }
}
