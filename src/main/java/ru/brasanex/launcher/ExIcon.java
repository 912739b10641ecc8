package ru.brasanex.launcher;
import java.io.File;
// SKELETON: compiles only; the helper that owns this class replaces it whole.
final class ExIcon {
    static byte[] extract(File exe) throws Exception { return null; }
}
