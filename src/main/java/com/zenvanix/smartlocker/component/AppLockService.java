/*
 * Foreground service that covers the apps the user chose to lock with a LockDialog overlay. It
 * listens to ForegroundAppChecker, decides for each reported package whether to show or dismiss
 * the dialog, and pauses polling while the screen is off. The lockable set is an in-memory copy of
 * the stored list, trimmed by UpdateEvent posts; checker callbacks, the receiver and the bus
 * handler all run on the main thread, so they share that set and the dialog without locking.
 */
package com.zenvanix.smartlocker.component;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.zenvanix.smartlocker.R;
import com.zenvanix.smartlocker.checker.ForegroundAppChecker;
import com.zenvanix.smartlocker.checker.listeners.ForegroundAppChangedListener;
import com.zenvanix.smartlocker.checker.models.App;
import com.zenvanix.smartlocker.ui.MainActivity;
import com.zenvanix.smartlocker.ui.widgets.LockDialog;
import com.zenvanix.smartlocker.utils.Utils;

import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppLockService extends Service {

    public static final String APP_LOCK_INTENT_ACTION = "com.zenvanix.smartlocker.component.APP_LOCK_INTENT_ACTION";
    public static final String FIRST_LAUNCH_FLAG = "com.zenvanix.smartlockerFIRST_LAUNCH_FLAG";
    public static final int FOREGROUND_NOTIFICATION_ID = 101;
    private LockDialog mLockDialog;
    /**
     * Set from the start intent; when true, the first report of this app's own package is let
     * through without a lock.
     */
    private boolean isFirstStartFlag = false;
    private Set<String> lockableApps;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY restarts can deliver a null intent, which counts as not a first launch.
        isFirstStartFlag = intent != null && intent.getBooleanExtra(FIRST_LAUNCH_FLAG, false);

        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStateReceiver, screenStateFilter);

        // Create a notification to set the service into foreground
        startForeground();

        // We have a listener which checks for foreground (recently opened) app
        ForegroundAppChecker.addListener(foregroundAppChangedListener);
        ForegroundAppChecker.start(this);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Loads lockableApps. Checker reports are posted to the main thread, which is busy running
        // this method, so the set is filled before the first report is handled.
        onUpdateEvent(null);

        return START_STICKY;
    }

    private ForegroundAppChangedListener foregroundAppChangedListener = new ForegroundAppChangedListener() {
        @Override
        public void onForegroundAppChanged(App foregroundApp) {
            // A report that needs no lock, such as the user leaving a locked app for the home
            // screen, closes any dialog still showing.
            if (shouldShowLock(foregroundApp.getPackageName())) {
                showLock(foregroundApp);
            } else if (mLockDialog != null && mLockDialog.isShowing()) {
                mLockDialog.dismiss();
                mLockDialog = null;
            }

        }
    };

    private BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }

            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_OFF:
                    // Reloading from preferences restores packages that UpdateEvent removed, so
                    // apps unlocked earlier lock again once the screen has been off.
                    ForegroundAppChecker.stop();
                    onUpdateEvent(null);
                    break;
                case Intent.ACTION_SCREEN_ON:
                    // Resumes polling with a new checker thread; stop left the listeners in place,
                    // so reports reach this service again.
                    ForegroundAppChecker.start(context);
                    break;
            }
        }
    };

    private void showLock(App lockedApp) {

        // Where Utils.ATLEAST_M holds and overlay permission is missing, the user only gets a
        // toast and the app stays uncovered.
        if (Utils.ATLEAST_M && !Settings.canDrawOverlays(this)) {
            Toast.makeText(this, R.string.overlay_message, Toast.LENGTH_SHORT).show();
        } else {
            if (mLockDialog != null && mLockDialog.isShowing()) {
                mLockDialog.dismiss();
                mLockDialog = null;
            }
            mLockDialog = new LockDialog(getApplicationContext(), lockedApp);
            mLockDialog.show();
        }
    }

    private void startForeground() {
        Intent startAppLockerIntent = new Intent(this, MainActivity.class);
        startAppLockerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent startAppLockerPendingIntent = PendingIntent.getActivity(this, 0, startAppLockerIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "app_locker_channel_id");
        if (!Utils.ATLEAST_O) {
            if (!Utils.ATLEAST_L) {
                builder.setSmallIcon(R.mipmap.ic_launcher);
            } else {
                builder.setSmallIcon(R.drawable.service_icon);
            }
            builder.setContentTitle(getResources().getString(R.string.app_name));
        } else {
            builder.setSmallIcon(R.drawable.service_icon_o);
        }
        builder.setContentText(getString(R.string.service_foreground_body));
        builder.setContentIntent(startAppLockerPendingIntent);
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_MIN);
        Notification serviceForegroundNotification = builder.build();
        startForeground(FOREGROUND_NOTIFICATION_ID, serviceForegroundNotification);
    }

    /**
     * Other packages lock only when listed in lockableApps, which must already be loaded. For this
     * app's own package, a dialog that reports an unlock has its flag reset and no lock shows;
     * otherwise the first report after a first-launch start passes once, and every later one
     * locks. For example, when the service is started with FIRST_LAUNCH_FLAG true, opening this
     * app shows no lock, but returning to it from another app does.
     */
    private boolean shouldShowLock(String foregroundPackageName) {
        boolean shouldShowLock = false;
        if (!getPackageName().equals(foregroundPackageName)) {
            for(String lockablePackageName: lockableApps) {
                if(lockablePackageName.equals(foregroundPackageName)) {
                    shouldShowLock = true;
                    break;
                }
            }
        } else {
            if (mLockDialog != null && mLockDialog.getIsUnlocked()) {
                mLockDialog.setIsUnlocked(false);
            } else {
                if (isFirstStartFlag) {
                    isFirstStartFlag = false;
                } else {
                    shouldShowLock = true;
                }
            }
        }
        return shouldShowLock;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEvent(UpdateEvent event) {
        if (event == null || event.getLockablePackage() == null) {
            if (lockableApps != null) {
                lockableApps = null;
            }
            // getLockedApps returns null when no locked apps were ever stored; the set is empty then.
            Set<String> lockedApps = LockerPreferences.getInstance().getLockedApps();
            lockableApps = lockedApps == null ? new HashSet<String>() : new HashSet<>(lockedApps);
        } else {
            lockableApps.remove(event.getLockablePackage());
        }
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver was never registered, for example when the
            // service is destroyed before onStartCommand ran.
            unregisterReceiver(screenStateReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        ForegroundAppChecker.removeListener(foregroundAppChangedListener);
        ForegroundAppChecker.stop();

        if (mLockDialog != null) {
            mLockDialog.dismiss();
            mLockDialog = null;
        }
    }

    /**
     * Bus message that unlocks one package until the next reload, or asks for a full reload when
     * its package is null.
     */
    public static class UpdateEvent {
        private String mLockablePackage;

        public String getLockablePackage() {
            return mLockablePackage;
        }

        public void setLockablePackage(String lockablePackage) {
            this.mLockablePackage = lockablePackage;
        }
    }
}
