package com.zenvanix.smartlocker.checker.models.providers;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.zenvanix.smartlocker.checker.models.App;
import com.zenvanix.smartlocker.checker.models.providers.base.ForegroundAppProvider;

import java.util.List;

/**
 * Reads the top activity of the newest running task, which is what apps may see below Lollipop.
 * Like UsageStatsProvider, one App instance is reused and returned on every call.
 */
public class ActivityManagerProvider implements ForegroundAppProvider {

    private App app;

    private ActivityManager activityManager;

    public ActivityManagerProvider(Context context) {
        app = new App();
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    public App getForegroundApp() {
        // Cleared first, so a call that finds no task returns empty names rather than the previous
        // app's.
        app.setPackageName("");
        app.setClassName("");
        if (activityManager != null) {
            // Only the newest task is asked for, and its top activity is the one in front.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
                ComponentName topActivity = tasks.get(0).topActivity;
                app.setPackageName(topActivity.getPackageName());
                app.setClassName(topActivity.getClassName());
            }
        }
        // The same instance is returned each time, so a caller that keeps it sees its fields
        // change on the next call.
        return app;
    }
}
