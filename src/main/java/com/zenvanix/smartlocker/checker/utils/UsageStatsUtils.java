/*
 * Helpers for the usage-access permission that the usage-events foreground check depends on. One
 * opens the system settings screen where the user grants it, and the other reads whether it is
 * granted through the app-ops service.
 */
package com.zenvanix.smartlocker.checker.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Usage access is needed from Lollipop on, where the usage-stats provider is used.
 */
public class UsageStatsUtils {

    /**
     * Does nothing below Lollipop, so the caller then gets no activity result for requestCode.
     */
    public static void askForUsageStats(Activity activity, int requestCode) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Returns true below API 21 without checking; otherwise true only when the usage-stats app-op
     * mode is allowed.
     */
    public static boolean isUsageStatsPermissionEnabled(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                PackageManager packageManager = context.getPackageManager();
                String packageName = context.getPackageName();

                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);

                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                // Starting at -1 means a missing AppOpsManager reads as not granted; any mode
                // other than allowed also returns false.
                int mode = -1;
                if(appOpsManager != null) {
                    mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                            applicationInfo.uid, applicationInfo.packageName);
                }
                return (mode == AppOpsManager.MODE_ALLOWED);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return true;
    }
}
