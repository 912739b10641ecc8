/*
 * A foreground service that keeps the process alive and shows an ongoing notification during
 * system builds and emulation. hold() starts it with the notification text as an extra, using
 * startForegroundService on API 26 and above; onStartCommand creates a low-importance channel on
 * first use, builds a notification that opens MainActivity, and promotes the service with a fixed
 * ID. release() stops it. Because every start uses the same ID, a later hold() replaces the text
 * of the one notification.
 */
package ru.brasanex.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

// Foreground-служба с уведомлением на время сборки системы и эмуляции.
public final class ExService extends Service {

    private static final String CHANNEL = "ex";
    /**
     * Fixed notification ID shared by every start, so repeated holds update one notification
     * instead of adding more.
     */
    private static final int ID = 7;

    static void hold(Context context, String text) {
        Intent intent = new Intent(context, ExService.class).putExtra("text", text);
        // Start failures are swallowed, so the caller's work goes on without a notification
        // instead of crashing.
        try {
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (Exception ignored) { }
    }

    static void release(Context context) {
        try { context.stopService(new Intent(context, ExService.class)); } catch (Exception ignored) { }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        String text = intent == null ? null : intent.getStringExtra("text");
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // The channel is created only when absent, so later starts reuse it.
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL, "eX",
                        NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Сборка системы и эмуляция игр");
                nm.createNotificationChannel(channel);
            }
        }
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification note = (Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("eX работает")
                .setContentText(text == null ? "Не закрывайте BrasanexX" : text)
                .setContentIntent(tap)
                .setOngoing(true)
                .build();
        // On API 29 and above the service declares the data-sync foreground type when promoting
        // itself.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(ID, note, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(ID, note);
        }
        // START_NOT_STICKY: if the system kills the service it is not recreated, so only a new
        // hold() brings the notification back.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
