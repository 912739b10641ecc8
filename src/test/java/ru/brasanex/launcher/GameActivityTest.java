/*
 * Runs GameActivity, which shows a moved web game in a WebView with optional touch pads over it.
 * The KeyedWebView shadow records every key event the pads dispatch. This lets the test open a
 * game from PcScreen, press pads and compare the recorded codes. A second test starts the activity
 * straight from an intent with touch controls and portrait orientation, and game() writes the
 * folder both tests use.
 */
package ru.brasanex.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.brasanex.launcher.PcLinkTest.find;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land", shadows = GameActivityTest.KeyedWebView.class)
public class GameActivityTest {

    /** The page's side: the key events the pads hand to the WebView. */
    @Implements(WebView.class)
    public static class KeyedWebView extends ShadowWebView {
        /**
         * The field is static so the test can read what the shadow instance recorded. Each entry
         * is the key code followed directly by the action, so Space pressed (62, down 0) reads
         * 620.
         */
        static final StringBuilder keys = new StringBuilder();
        @Implementation public boolean dispatchKeyEvent(KeyEvent e) {
            keys.append(e.getKeyCode()).append(e.getAction()).append(' ');
            return true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** A web game moved to the phone: «Играть» on PcScreen opens its page with the pads over it. */
    @Test public void playsMovedWebGameWithPads() throws Exception {
        File folder = game("Прыгун", new JSONObject().put("title", "Прыгун"));
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        PcScreen screen = new PcScreen(host);
        Method build = PcScreen.class.getDeclaredMethod("build", org.json.JSONArray.class);
        build.setAccessible(true);
        // The private build is called through reflection with a null JSONArray, after which the
        // screen offers the Играть button for this game.
        build.invoke(screen, (Object) null);
        find(screen, "Играть").performClick();
        // The click asks the host to start GameActivity, and that intent is taken back to build
        // the real activity.
        Intent intent = shadowOf(host).getNextStartedActivity();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();

        WebView web = find(game.getWindow().getDecorView(), WebView.class);
        // The page is loaded as the file URI of the folder's index.html.
        assertEquals(Uri.fromFile(new File(folder, "index.html")).toString(), shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
        assertEquals("Прыгун", game.getTitle());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());

        // The jump button sends Space; the d-pad sends an arrow only once pushed past the dead zone.
        PadView pads = find(game.getWindow().getDecorView(), PadView.class);
        KeyedWebView.keys.setLength(0);
        touch(game, pads, MotionEvent.ACTION_DOWN, 0.88f, 0.78f);
        touch(game, pads, MotionEvent.ACTION_UP, 0.88f, 0.78f);
        // Pressing the d-pad alone sends nothing, so only Space's down and up are recorded so far.
        touch(game, pads, MotionEvent.ACTION_DOWN, 0.14f, 0.68f);
        assertEquals("620 621 ", KeyedWebView.keys.toString());
        // Moving 80 px right, past the dead zone, sends DPAD_RIGHT (22) down, and lifting sends
        // its up.
        touch(game, pads, MotionEvent.ACTION_MOVE, 0.14f + 80f / pads.getWidth(), 0.68f);
        touch(game, pads, MotionEvent.ACTION_UP, 0.14f, 0.68f);
        assertEquals("620 621 220 221 ", KeyedWebView.keys.toString());
    }

    static void touch(android.app.Activity activity, View view, int action, float fx, float fy) {
        int[] at = new int[2];
        // Fractions of the view become window coordinates, and the event goes to the activity so
        // it is routed through the window like a real touch.
        view.getLocationInWindow(at);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                at[0] + fx * view.getWidth(), at[1] + fy * view.getHeight(), 0));
    }

    /** Other controls leave the page alone; portrait; Back leaves. */
    @Test public void touchGamePortraitAndBack() throws Exception {
        File folder = game("Пазл", new JSONObject());
        Intent intent = new Intent(app, GameActivity.class).putExtra("folder", folder.getPath())
                .putExtra("title", "Пазл").putExtra("controls", "touch").putExtra("orientation", "portrait");
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // With touch controls, no pad view is added at all.
        assertNull(find(game.getWindow().getDecorView(), PadView.class));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.getRequestedOrientation());

        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    private File game(String name, JSONObject meta) throws Exception {
        // The folder is made under PcScreen.gamesFolder, where PcScreen finds it, with a canvas
        // page and a dustorex.json holding the given metadata.
        File folder = new File(PcScreen.gamesFolder(app), name);
        folder.mkdirs();
        Files.writeString(new File(folder, "index.html").toPath(), "<canvas></canvas>");
        Files.writeString(new File(folder, "dustorex.json").toPath(), meta.toString());
        return folder;
    }
}
