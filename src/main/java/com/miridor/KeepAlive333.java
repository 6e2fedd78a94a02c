/*
 * Runs a minimal foreground service with a low-importance, ongoing notification so the process
 * keeps running while the game is in the background. Callers use the static start and stop
 * helpers, which share the volatile running flag with the service's own lifecycle callbacks.
 * onStartCommand promotes the service to the foreground. onTaskRemoved, onDestroy or a failed
 * promotion clear the flag, so a later start can launch the service again.
 */
package com.miridor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

// Background keep-alive: a tiny foreground service so the game keeps running
// while the user is in another app.
// If the OS refuses the foreground promotion we stop immediately.
public final class KeepAlive333 extends Service {
    private static final String CHANNEL = "shl_background";
    private static final int ID = 3331;
    private static final String TAG = "MiriDorKeepAlive";
    /**
     * Stops start and stop from acting twice. It is set as soon as the start request is sent, and
     * it is cleared by stop and by every path that ends the service.
     */
    private static volatile boolean running;

    static void start(Context c) {
        if (c == null || running) return;
        try {
            Intent i = new Intent(c, KeepAlive333.class);
            // From API 26 a start must use startForegroundService, which requires onStartCommand
            // to call startForeground soon afterwards; older releases use a plain startService.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
            running = true;
        } catch (Throwable t) {
            Log.w(TAG, "keep-alive not started", t);
        }
    }

    static void stop(Context c) {
        if (c == null || !running) return;
        running = false;
        // The flag is cleared before stopService, so a second stop returns early even if this call
        // throws.
        try { c.stopService(new Intent(c, KeepAlive333.class)); } catch (Throwable ignored) { }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Reusing the same ID on each start replaces the existing notification instead of
            // adding another one.
            startForeground(ID, notification());
        } catch (Throwable t) {
            Log.w(TAG, "startForeground failed", t);
            running = false;
            stopSelf();
        }
        // Not sticky: if the system kills the process, the service is not recreated, and start
        // must be called again.
        return START_NOT_STICKY;
    }

    // When the user swipes the app away, drop the keep-alive too.
    @Override public void onTaskRemoved(Intent rootIntent) {
        running = false;
        stopSelf();
    }

    @Override public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    private Notification notification() {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channels exist only from API 26, and this one is created only on the first start
            // that finds it missing.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL, "Chạy nền", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("Giữ trận đấu khi bạn chuyển sang ứng dụng khác");
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // FLAG_IMMUTABLE is passed only from API 23, where it exists; FLAG_UPDATE_CURRENT
            // refreshes any matching pending intent instead of creating a second one.
            PendingIntent pi = PendingIntent.getActivity(this, 0, launch,
                    Build.VERSION.SDK_INT >= 23
                            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                            : PendingIntent.FLAG_UPDATE_CURRENT);
            b.setContentIntent(pi);
        }
        // When the application declares no icon (id 0), the notification uses a system play icon,
        // because a foreground notification needs a small icon.
        int icon = getApplicationInfo().icon;
        return b.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_media_play)
                .setContentTitle("Survival Heroes Legacy")
                .setContentText("Game đang chạy nền, chạm để quay lại")
                .setOngoing(true)
                .build();
    }
}
