package ru.brasanex.launcher;
import android.content.Context;
// SKELETON: compiles only; the helper that owns this class replaces it whole.
final class ExAudio {
    ExAudio(Context context) { }
    String start() { return null; }
    void stop() { }
}
