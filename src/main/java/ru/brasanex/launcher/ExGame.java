package ru.brasanex.launcher;
import android.content.Context;
import java.io.File;
// SKELETON: compiles only; the helper that owns this class replaces it whole.
final class ExGame {
    String id, title, sourceHash, state, probe, stubPackage;
    ExRecipe recipe;
    File apk;
    static File root(Context context) { return null; }
    static File folderOf(Context context, String id) { return null; }
    static String idFor(String title, String key) { return null; }
    static ExGame load(File folder) { return new ExGame(); }
    static ExGame load(Context context, String id) { return null; }
    void save() { }
}
