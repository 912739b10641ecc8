package ru.brasanex.launcher;
import android.content.Context;
import java.io.File;
// SKELETON: compiles only; the helper that owns this class replaces it whole.
final class ExApk {
    static File build(Context context, ExGame game) throws Exception { return null; }
    static String packageFor(ExGame game) { return null; }
}
