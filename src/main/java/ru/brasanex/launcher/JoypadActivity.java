package ru.brasanex.launcher;
import android.app.Activity;
// SKELETON: compiles only; the helper that owns this class replaces it whole.
public class JoypadActivity extends Activity { }
