/*
 * Prepares process-wide state once, when the app process starts and before any screen or the lock
 * service runs. It initialises the preference store and the fingerprint library, and on Android O
 * and later it registers the channel that the service's foreground notification uses.
 */
package com.zenvanix.smartlocker;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.github.ajalt.reprint.core.Reprint;
import com.zenvanix.smartlocker.component.LockerPreferences;
import com.zenvanix.smartlocker.utils.Utils;

/**
 * Sets up what every screen and the lock service expect before they run.
 */
public class SmartLockerApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes first because MainActivity and the service read settings through
        // LockerPreferences.getInstance().
        LockerPreferences.init(this);
        Reprint.initialize(this);
        // Notification channels exist only from Android O on, so older systems skip this step.
        if (Utils.ATLEAST_O) {
            createNotificationChannel();
        }
    }

    /**
     * The channel AppLockService's foreground notification is posted to.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel("app_locker_channel_id",
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // getSystemService can return null, and then no channel is made.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }
}
