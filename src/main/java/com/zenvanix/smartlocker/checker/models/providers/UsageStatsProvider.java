/*
 * Finds the foreground app's package and activity class from system usage events, for the checker
 * thread on Lollipop and later. Each call scans the events from 30 seconds before now to 10
 * seconds after and keeps only the newest one; when that one is a move to the foreground its
 * package and class are returned, otherwise both are empty. The same App object is returned on
 * every call and is overwritten by the next call.
 */
package com.zenvanix.smartlocker.checker.models.providers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.zenvanix.smartlocker.checker.models.App;
import com.zenvanix.smartlocker.checker.models.providers.base.ForegroundAppProvider;

@TargetApi(Build.VERSION_CODES.M)
public class UsageStatsProvider implements ForegroundAppProvider {

    private App app;

    private UsageStatsManager usageStatsManager;
    private UsageEvents.Event event = new UsageEvents.Event();
    private UsageEvents usageEvents;

    private long currentTime, beginTime, endTime;

    @SuppressLint("WrongConstant")
    public UsageStatsProvider(Context context) {
        app = new App();
        usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    }

    @Override
    public App getForegroundApp() {
        app.setPackageName("");
        app.setClassName("");
        if (usageStatsManager != null) {
            currentTime = System.currentTimeMillis();
            // For example, at now = 1,000,000 ms the query spans 970,000 to 1,010,000 ms.
            beginTime = currentTime - 30 * 1000;
            endTime = currentTime + 10 * 1000;

            usageEvents = usageStatsManager.queryEvents(beginTime, endTime);

            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
            }

            String packageName = event.getPackageName();
            if (packageName != null && !packageName.equals("")) {
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    app.setPackageName(event.getPackageName());
                    app.setClassName(event.getClassName());
                }
            } else {
                app.setPackageName("");
                app.setClassName("");
            }
        }
        return app;
    }
}
