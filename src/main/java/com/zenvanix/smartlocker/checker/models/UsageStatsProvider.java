/*
 * Reports the package of the app most recently moved to the foreground, as a plain string, by
 * reading system usage events. Each call queries a window from 30 seconds before to 10 seconds
 * after now and keeps only the last event; a package is returned only when that event is a move to
 * the foreground, otherwise the empty string.
 */
package com.zenvanix.smartlocker.checker.models;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.zenvanix.smartlocker.checker.models.base.ForegroundAppProvider;

@TargetApi(Build.VERSION_CODES.M)
public class UsageStatsProvider implements ForegroundAppProvider {

    private String foregroundApp;

    private UsageStatsManager usageStatsManager;
    /**
     * Reused across calls; when the window holds no events it keeps the previous call's last
     * event, which is then judged again.
     */
    private UsageEvents.Event event = new UsageEvents.Event();
    private UsageEvents usageEvents;

    private long currentTime, beginTime, endTime;

    @SuppressLint("WrongConstant")
    public UsageStatsProvider(Context context) {
        usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    }

    @Override
    public String getForegroundApp() {
        foregroundApp = "";
        if (usageStatsManager != null) {
            currentTime = System.currentTimeMillis();
            beginTime = currentTime - 30 * 1000;
            endTime = currentTime + 10 * 1000;

            usageEvents = usageStatsManager.queryEvents(beginTime, endTime);

            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
            }

            String packageName = event.getPackageName();
            if (packageName != null && !packageName.equals("")) {
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    foregroundApp = event.getPackageName();
                }
            } else {
                foregroundApp = "";
            }
        }
        return foregroundApp;
    }
}
