/*
 * Shows a web game from a local folder full screen in a WebView and, for arcade controls, lays
 * touch pads over it. Pad events go through control, which turns a button into one key and a d-pad
 * into up to four direction keys. held keeps the state of each direction so only changes are sent,
 * and key delivers them to the WebView as Android KeyEvents. The WebView pauses, resumes and is
 * destroyed with the activity.
 */
package ru.brasanex.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;

/**
 * A web game on the phone: the folder's index.html full screen, with the platformer pads over it
 * when the game asks for "arcade" controls.
 */
public final class GameActivity extends Activity {

    private WebView web;
    private ExPads.Layout layout;
    /**
     * Four flags per control, in the order up, down, left, right; it stays empty without pads, so
     * control then ignores every index.
     */
    private boolean[][] held = new boolean[0][];

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        String folder = getIntent().getStringExtra("folder");
        String title = getIntent().getStringExtra("title");
        String controls = getIntent().getStringExtra("controls");
        String orientation = getIntent().getStringExtra("orientation");
        // Anything but "portrait", including a missing extra, gives sensor landscape.
        setRequestedOrientation("portrait".equals(orientation)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        ExActivity.immersive(this);
        if (title != null) {
            setTitle(title);
            setTaskDescription(new ActivityManager.TaskDescription(title));
        }

        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(0xFF000000);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Scripts load the game's own files (levels, sprites) through file:// requests.
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        frame.addView(web, new FrameLayout.LayoutParams(-1, -1));

        // The pads lie over the page; touches that miss them reach the page.
        if (controls == null || "arcade".equals(controls)) {
            layout = ExPads.build(ExPads.PLATFORMER);
            // One row per layout control, matching the direction order used in control.
            held = new boolean[layout.controls.size()][4];
            PadView pads = new PadView(this);
            pads.setControls(layout.controls, false);
            pads.setListener(new PadView.Listener() {
                @Override public void onControl(int control, boolean pressed, int x, int y) {
                    GameActivity.this.control(control, pressed, x, y);
                }
                @Override public void onLook(int dx, int dy) { }
                @Override public void onPointer(int x, int y, int finger, int action) { }
            });
            frame.addView(pads, new FrameLayout.LayoutParams(-1, -1));
        }
        setContentView(frame);
        web.loadUrl(Uri.fromFile(new File(folder, "index.html")).toString());
    }

    /** A button sends its key; the d-pad holds a direction only past the dead zone. */
    private void control(int index, boolean pressed, int x, int y) {
        // Without pads held is empty, so every call returns here and the null layout is never
        // touched.
        if (index < 0 || index >= held.length) return;
        String[] keys = layout.keysOf(index);
        if ("button".equals(layout.controls.get(index).kind)) {
            if (keys.length > 0) key(keys[0], pressed);
            return;
        }
        // Up and down come from y, left and right from x, and a release clears all four. For
        // example, y below -DEAD_ZONE with x inside ±DEAD_ZONE wants only up.
        boolean[] want = {
                pressed && y < -ExPads.DEAD_ZONE, pressed && y > ExPads.DEAD_ZONE,
                pressed && x < -ExPads.DEAD_ZONE, pressed && x > ExPads.DEAD_ZONE};
        // Stops at the number of keys the layout gives, so a control with fewer than four keys
        // sends only those.
        for (int d = 0; d < 4 && d < keys.length; d++) {
            // Only a change is sent, so a finger resting on the pad does not repeat the key.
            if (held[index][d] == want[d]) continue;
            held[index][d] = want[d];
            key(keys[d], want[d]);
        }
    }

    private void key(String name, boolean down) {
        int code = keyCode(name);
        // Names without a known code are dropped rather than sent as KEYCODE_UNKNOWN.
        if (code == KeyEvent.KEYCODE_UNKNOWN) return;
        long now = SystemClock.uptimeMillis();
        // Both the down time and the event time are the current uptime, with a repeat count of 0.
        web.dispatchKeyEvent(new KeyEvent(now, now,
                down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code, 0));
    }

    /** ExPads key names as Android key codes, which the page sees as its usual keys. */
    static int keyCode(String name) {
        switch (name) {
            case "UP": return KeyEvent.KEYCODE_DPAD_UP;
            case "DOWN": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "LEFT": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "RIGHT": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "SPACE": return KeyEvent.KEYCODE_SPACE;
            case "ESC": return KeyEvent.KEYCODE_ESCAPE;
            case "LSHIFT": return KeyEvent.KEYCODE_SHIFT_LEFT;
            default:
                // Single letters: A..Z follow each other in KeyEvent.
                char c = name.length() == 1 ? name.charAt(0) : 0;
                // For example, "D" gives KEYCODE_A + 3, which is KEYCODE_D; lower-case letters and
                // longer names give KEYCODE_UNKNOWN.
                return c >= 'A' && c <= 'Z' ? KeyEvent.KEYCODE_A + (c - 'A') : KeyEvent.KEYCODE_UNKNOWN;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Immersive mode is applied again on regaining focus, in case the system bars came back
        // meanwhile.
        if (focused) ExActivity.immersive(this);
    }

    @Override
    protected void onPause() {
        // The game's timers and sound stop while it is out of sight.
        web.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page resumes only after the activity itself has resumed.
        web.onResume();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity finishes its own teardown.
        web.destroy();
        super.onDestroy();
    }
}
