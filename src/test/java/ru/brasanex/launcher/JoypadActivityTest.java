/*
 * Runs JoypadActivity against a PcStub computer started for each test, sharing the code 77 through
 * the exepad preferences. Touches on the PadView and tilt readings must reach the computer as key
 * events. The test reads these from pc.log() after waiting with await, and the log starts with the
 * handshake hello ok. The panel behind the keys button switches profiles and the tilt toggle.
 * Portal mode draws the computer's picture under the pads, measured by counting pixels of one
 * colour.
 */
package ru.brasanex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brasanex.launcher.PcLinkTest.await;
import static ru.brasanex.launcher.PcLinkTest.find;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import pc.PcStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-mdpi")
public class JoypadActivityTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private PcStub pc;
    private ActivityController<JoypadActivity> joypad;

    @Before
    public void computer() throws Exception {
        // The code saved on the phone is the same 77 that PcStub is given.
        app.getSharedPreferences("exepad", Context.MODE_PRIVATE).edit().putString("code", "77").commit();
        pc = new PcStub(temp.newFolder("pc"), temp.newFolder("phone"), "77");
        pc.start();
    }

    @After
    public void off() {
        // The activity is destroyed before the computer stops. The null check covers a test that
        // failed before open ran.
        if (joypad != null) joypad.destroy();
        pc.stop();
    }

    /** Racing pads by the profile asked for; a button and the wheel reach the computer; profiles switch. */
    @Test
    public void padsReachTheComputer() throws Exception {
        View root = open(new Intent().putExtra("profile", ExPads.RACING));
        PadView pad = find(root, PadView.class);
        // In the racing layout this spot on the right is a button that sends UP.
        touch(pad, MotionEvent.ACTION_DOWN, .915f, .74f);
        touch(pad, MotionEvent.ACTION_UP, .915f, .74f);
        // Dragging the wheel left from .155 to .02 sends LEFT down, and lifting sends LEFT up.
        touch(pad, MotionEvent.ACTION_DOWN, .155f, .60f);
        touch(pad, MotionEvent.ACTION_MOVE, .02f, .60f);
        touch(pad, MotionEvent.ACTION_UP, .02f, .60f);
        // Keys reach the computer asynchronously, so the test waits for five entries before
        // comparing.
        await(() -> pc.log().size() >= 5);
        assertEquals(List.of("hello ok", "key UP down", "key UP up", "key LEFT down", "key LEFT up"), pc.log());

        // The panel: the racing wheel row says this phone has no tilt sensor.
        find(root, "⌨  Клавиши").performClick();
        assertTrue(find(root, "Этот телефон наклон не измеряет").isShown());
        // Choosing the platformer profile hides the tilt row and saves the choice under profile.
        find(root, "Платформер").performClick();
        assertFalse(find(root, "Этот телефон наклон не измеряет").isShown());
        assertEquals("Платформер", app.getSharedPreferences("exepad", Context.MODE_PRIVATE).getString("profile", ""));
        // Where the brake was, the platformer's Z button is now.
        touch(pad, MotionEvent.ACTION_DOWN, .70f, .86f);
        touch(pad, MotionEvent.ACTION_UP, .70f, .86f);
        await(() -> pc.log().size() >= 7);
        // Entries 5 and 6 are the new button's press and release.
        assertEquals(List.of("key Z down", "key Z up"), pc.log().subList(5, 7));
    }

    /** With a gravity sensor «Крутить телефоном» steers the wheel by tilt, until it is turned off. */
    @Test
    public void tiltSteers() throws Exception {
        // The gravity sensor is added before the activity opens, so the panel offers the toggle
        // instead of the no-tilt message.
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(gravity);
        View root = open(new Intent().putExtra("profile", ExPads.RACING));
        find(root, "⌨  Клавиши").performClick();
        find(root, "Крутить телефоном  —  выключено").performClick();
        assertTrue(find(root, "Крутить телефоном  —  включено").isShown());
        // The second reading is about 45° from the first, with x and y equal and a magnitude near
        // 9.8, which is enough to steer right.
        for (float[] values : new float[][] {{9.8f, 0, 0}, {6.9f, 6.9f, 0}}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, values)
                    .setTimestamp(1).build());
        }
        // Turning tilt off releases the held key, which gives the up entry; the log then holds
        // nothing else.
        find(root, "Крутить телефоном  —  включено").performClick();
        await(() -> pc.log().size() >= 3);
        assertEquals(List.of("hello ok", "key RIGHT down", "key RIGHT up"), pc.log());
    }

    /** In portal mode the computer's picture shows under the pads, and the profiles are the computer's. */
    @Test
    public void portalShowsThePicture() throws Exception {
        View root = open(new Intent().putExtra("portal", true));
        PadView pad = find(root, PadView.class);
        // Waits until more than 10 000 pixels of the computer's picture background are drawn under
        // the pads.
        await(() -> blue(pad) > 10_000);
        find(root, "⌨  Клавиши").performClick();
        // In portal mode the layout row is hidden, since the profiles come from the computer.
        assertFalse(find(root, "Раскладка — меняется прямо в игре").isShown());
    }

    private View open(Intent intent) throws InterruptedException {
        joypad = Robolectric.buildActivity(JoypadActivity.class, intent.setClass(app, JoypadActivity.class)).setup();
        // Waits for the handshake so every test starts connected.
        await(() -> pc.log().contains("hello ok"));
        return joypad.get().getWindow().getDecorView();
    }

    private static void touch(PadView pad, int action, float x, float y) {
        // Unlike GameActivityTest.touch, the event goes straight to the pad in its own
        // coordinates.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * pad.getWidth(), y * pad.getHeight(), 0));
    }

    /** Pixels of the stand-in's picture background in what the pad view draws. */
    private static int blue(PadView pad) {
        Bitmap shot = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(shot));
        int[] pixels = new int[shot.getWidth() * shot.getHeight()];
        shot.getPixels(pixels, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        int count = 0;
        // Only the exact opaque colour counts, so blended edge pixels are left out.
        for (int p : pixels) if (p == 0xFF203080) count++;
        return count;
    }
}
