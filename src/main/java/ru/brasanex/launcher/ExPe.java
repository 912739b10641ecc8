package ru.brasanex.launcher;
import java.io.File;
// SKELETON: compiles only; the helper that owns this class replaces it whole.
final class ExPe {
    static void prepare(File folder, Ex.Progress progress) { }
}
