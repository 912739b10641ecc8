/*
 * Launches ExActivity on a prepared game folder in a 640×360 dp landscape configuration and checks
 * its on-screen pads. The display socket cannot open here, so the test first waits for the failure
 * status. It then sets an unopened ExDisplay into the activity by reflection and sends touches at
 * fractions of the pad's size through GameActivityTest.touch. Reading the private fields held,
 * modifiers, pointerX and pointerY shows where each touch went.
 */
package ru.brasanex.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PadViewTest {

    /** An eX game: its pads show over the status, and pad, button and screen touches reach the game. */
    @Test public void exGameShowsPadsAndTakesTouches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ExStub.lay prepares files under the files directory before the activity reads them at
        // launch.
        ex.ExStub.lay(app.getFilesDir());
        File folder = new File(Ex.localGames(app), "jumper");
        folder.mkdirs();
        Files.writeString(new File(folder, "game.exe").toPath(), "MZ");
        Files.writeString(new File(folder, "ex.json").toPath(), "{\"title\":\"Прыгун\",\"exe\":\"game.exe\","
                + "\"recipe\":{\"version\":2,\"exe\":\"game.exe\",\"profile\":\"Платформер\"}}");
        ExActivity game = Robolectric.buildActivity(ExActivity.class,
                new Intent(app, ExActivity.class).putExtra("folder", folder.getPath())).setup().get();

        // Under Robolectric the display socket cannot open, so the launch stops there.
        TextView status = get(game, "status");
        // Polls at most 400 × 50 ms, about 20 s, for the failure status.
        for (int i = 0; i < 400 && !status.getText().toString().startsWith("Экран не открылся"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Экран не открылся"));
        PadView pad = get(game, "pad");
        assertTrue(status.isShown() && pad.isShown());
        View screen = game.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // mkdirs is needed because FileOutputStream will not create target/.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/padview-ex.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // A display that was never opened still keeps the pointer and modifier state it is sent.
        ExDisplay display = new ExDisplay(Ex.runDir(app), ExActivity.GAME_WIDTH, ExActivity.GAME_HEIGHT, null);
        set(game, "display", display);
        GameActivityTest.touch(game, pad, MotionEvent.ACTION_DOWN, 0.14f, 0.68f);
        // Drags 90 px right from the stick's start at (0.14, 0.68). Only direction 3 of the first
        // pad should be held, and lifting the finger clears it.
        GameActivityTest.touch(game, pad, MotionEvent.ACTION_MOVE, 0.14f + 90f / pad.getWidth(), 0.68f);
        boolean[][] held = get(game, "held");
        assertTrue(held[0][3] && !held[0][0] && !held[0][1] && !held[0][2]);
        GameActivityTest.touch(game, pad, MotionEvent.ACTION_UP, 0.14f, 0.68f);
        assertFalse(held[0][3]);

        GameActivityTest.touch(game, pad, MotionEvent.ACTION_DOWN, 0.53f, 0.86f);
        // The touch at (0.53, 0.86) hits a button that sets modifier value 1 while held and clears
        // it on release.
        assertEquals(1, (int) get(display, "modifiers"));
        GameActivityTest.touch(game, pad, MotionEvent.ACTION_UP, 0.53f, 0.86f);
        assertEquals(0, (int) get(display, "modifiers"));

        // «⇄» twice: camera, then pointer. A touch off the pads moves the mouse over the picture.
        TextView mode = get(game, "inputToggle");
        mode.performClick();
        mode.performClick();
        // After two toggles the mode is pointer, so a touch off the pads at (0.5, 0.4) lands at
        // pointer (400, 180) in game coordinates.
        GameActivityTest.touch(game, pad, MotionEvent.ACTION_DOWN, 0.5f, 0.4f);
        assertEquals(400, (int) get(display, "pointerX"));
        assertEquals(180, (int) get(display, "pointerY"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses. The
        // unchecked cast leaves the type to the caller's assignment.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
