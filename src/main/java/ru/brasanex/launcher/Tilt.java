/*
 * Turns the device's roll, measured from the gravity sensor or from the accelerometer when there
 * is no gravity sensor, into a steering value from -1000 to 1000 sent to a Listener. start
 * registers for game-rate sensor events and clears the centre, so the first usable reading after
 * start or recentre becomes the zero point. Later readings are measured against that zero. stop
 * unregisters and sends a final 0 unless 0 was the last value sent.
 */
package ru.brasanex.launcher;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

final class Tilt implements SensorEventListener {

    interface Listener { void onSteer(int steer); }

    /**
     * Rolling this many degrees away from the centre gives full steering (±1000). DeadZone is the
     * band around the centre that reads as 0.
     */
    private static final float FullLock = 32f;
    private static final float DeadZone = 2.5f;

    private final Listener listener;
    private final SensorManager sensors;
    private final Sensor source;
    private boolean running, zeroed;
    private float zero;
    /**
     * MIN_VALUE means no value has been sent yet, so the first reading always passes.
     */
    private int last = Integer.MIN_VALUE;

    Tilt(Context ctx, Listener listener) {
        this.listener = listener;
        sensors = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        Sensor s = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (s == null && sensors != null) s = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        source = s;
    }

    boolean available() { return sensors != null && source != null; }

    void start() {
        if (!available() || running) return;
        running = true;
        zeroed = false;
        sensors.registerListener(this, source, SensorManager.SENSOR_DELAY_GAME);
    }

    void stop() {
        if (!running) return;
        running = false;
        sensors.unregisterListener(this);
        if (last != 0) { last = 0; listener.onSteer(0); }
    }

    boolean live() { return running; }

    void recentre() { zeroed = false; }

    @Override
    public void onSensorChanged(SensorEvent e) {
        if (!running || e.values.length < 2) return;
        float ax = e.values[0];
        float ay = e.values[1];
        // too little gravity in the screen plane to tell the roll
        if (Math.sqrt(ax * ax + ay * ay) < 2.2) return;
        // The roll is the angle, in degrees, of the gravity vector within the screen plane.
        float roll = (float) Math.toDegrees(Math.atan2(ay, ax));
        if (!zeroed) { zero = roll; zeroed = true; }
        float d = roll - zero;
        while (d > 180f) d -= 360f;
        while (d < -180f) d += 360f;
        if (Math.abs(d) < DeadZone) d = 0f;
        float norm = Math.max(-1f, Math.min(1f, d / FullLock));
        // For example, d = 16 gives 0.5 and a steer of 500, while d = 40 is clamped to 1000.
        int steer = Math.round(norm * 1000f);
        // Changes smaller than 25 are dropped to limit callbacks, but a return to exactly 0 is
        // always sent.
        if (last == Integer.MIN_VALUE || Math.abs(steer - last) >= 25 || (steer == 0 && last != 0)) {
            last = steer;
            listener.onSteer(steer);
        }
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}
}
