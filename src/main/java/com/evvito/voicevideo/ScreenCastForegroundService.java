/*
 * Puts the service in the foreground with an ongoing, low-importance notification each time it is
 * started, and declares the media-projection type from Android 10 on. Binding returns no
 * interface, so the service only has to be running. START_NOT_STICKY means the system does not
 * recreate it after killing it.
 */
package com.evvito.voicevideo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that must run while the screen is captured, so that a MediaProjection may be
 * created from the grant VoiceVideoPermission keeps.
 */
public class ScreenCastForegroundService extends Service {
    private static final String CHANNEL_ID = "screen_cast";
    private static final int NOTIFICATION_ID = 17956589;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // Channels and the builder that takes a channel ID exist only from Android 8.0, so older
        // devices use the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Screen cast", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("Screen cast")
                .setOngoing(true)
                .build();
        // The startForeground overload that takes a service type exists from Android 10. The
        // media-projection type is what the platform requires of a running service before a
        // projection may be made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
