package ru.brasanex.launcher;
import android.content.Context;
// SKELETON: compiles only; the helper that owns this class replaces it whole.
final class ExProbe {
    static String run(Context context, ExGame game, Ex.Progress progress, Object owner) { return ""; }
}
