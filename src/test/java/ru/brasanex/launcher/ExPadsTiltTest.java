/*
 * Checks the pad profiles and tilt steering. ExPads.suggest maps an engine name to a profile.
 * Every nameable profile must build a layout whose controls each carry the right number of
 * sendable keys. Tilt turns gravity readings into steering values. Tilt runs against Robolectric's
 * sensor manager, so the test first shows it is unavailable, then adds a gravity sensor and builds
 * a fresh one.
 */
package ru.brasanex.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ExPadsTiltTest {
    @Test public void suggestedProfilesByEngine() {
        // Engine matching is exact and case-sensitive: the lower-case name and null both fall back
        // to the desktop profile.
        String[][] cases = {{"RPG Maker", ExPads.RPG_MAKER}, {"Ren'Py", ExPads.NOVEL}, {"GameMaker", ExPads.PLATFORMER},
                {"Unity", ExPads.DESKTOP}, {"Godot", ExPads.DESKTOP}, {"rpg maker", ExPads.DESKTOP}, {null, ExPads.DESKTOP}};
        for (String[] c : cases) assertEquals(c[0], c[1], ExPads.suggest(c[0]));
    }

    /** Every profile that can be named builds itself, and each of its keys is one the game screen can send. */
    @Test public void knownNamesBuildSendableLayouts() {
        // NAMES does not hold the two game-specific profiles, so they are added here to be checked
        // as well.
        List<String> names = new ArrayList<>(Arrays.asList(ExPads.NAMES));
        names.add(ExPads.MINECRAFT);
        names.add(ExPads.ROBLOX);
        for (String name : names) {
            assertTrue(name, ExPads.known(name));
            ExPads.Layout l = ExPads.build(name);
            assertEquals(name, l.name);
            assertEquals(l.controls.size(), l.keys.size());
            boolean fullLook = false;
            for (PadView.Control c : l.controls) {
                String[] keys = l.keysOf(c.index);
                assertSame(l.controls.get(c.index), c);
                // A look area carries no keys, a button carries one and a stick carries four. Each
                // key is empty, a mouse action or a name ExKeymap.code maps above zero.
                assertEquals(name + " " + c.label, "look".equals(c.kind) ? 0 : "button".equals(c.kind) ? 1 : 4, keys.length);
                for (String k : keys)
                    assertTrue(name + " " + k, k.isEmpty() || k.startsWith("MOUSE_") || ExKeymap.code(k) > 0);
                fullLook |= "look".equals(c.kind) && c.w == 1f && c.h == 1f;
            }
            // The layout asks for a pointer exactly when a look area covers the whole screen, with
            // width and height both 1.
            assertEquals(name, l.pointer, fullLook);
        }
        // Null, empty and unknown names are all unknown and fall back to the shooter layout.
        for (String unknown : new String[]{null, "", "шутер"}) {
            assertFalse(ExPads.known(unknown));
            assertEquals(ExPads.SHOOTER, ExPads.build(unknown).name);
        }
        ExPads.Layout shooter = ExPads.build(ExPads.SHOOTER);
        // Indexes below zero or past the last control give an empty key array instead of throwing.
        assertEquals(0, shooter.keysOf(-1).length + shooter.keysOf(shooter.controls.size()).length);
    }

    @Test public void tiltSteersFromWhereThePhoneWasHeld() {
        Context c = RuntimeEnvironment.getApplication();
        List<Integer> steer = new ArrayList<>();
        // With no gravity sensor registered, Tilt reports itself unavailable.
        assertFalse(new Tilt(c, steer::add).available());
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf((SensorManager) c.getSystemService(Context.SENSOR_SERVICE)).addSensor(gravity);
        Tilt tilt = new Tilt(c, steer::add);
        float[] angles = {0, 16, 16.5f, -40, 2, Float.NaN, 170, -174};
        // This reading comes before start(). Had it set the zero, the 0° reading below would be
        // 90° off and steer at full lock instead of giving 0. So the zero is taken from the first
        // reading after start().
        tilt.onSensorChanged(SensorEventBuilder.newBuilder(gravity, new float[]{0, 9.8f, 0}).build());
        tilt.start();
        for (float a : angles) {
            if (a == 170) tilt.recentre();
            double r = Math.toRadians(a);
            // The other angles put gravity in the x-y plane at that angle. The NaN entry instead
            // sends a reading mostly along z, a phone lying flat, which leaves no entry of its
            // own.
            float[] g = Float.isNaN(a) ? new float[]{1, 1, 9.6f} : new float[]{(float) (9.8 * Math.cos(r)), (float) (9.8 * Math.sin(r)), 0};
            tilt.onSensorChanged(SensorEventBuilder.newBuilder(gravity, g).build());
        }
        tilt.stop();
        // Full lock at 32°, nothing within 2.5°, small changes not repeated, a new zero after recentre.
        assertEquals(Arrays.asList(0, 500, -1000, 0, 500, 0), steer);
    }
}
