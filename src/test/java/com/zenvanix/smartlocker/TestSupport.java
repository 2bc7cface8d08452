/*
 * Static helpers that act as the device and the user in Robolectric tests. On the device side they
 * install launcher apps through the shadow package manager, set the usage-stats app op and reach
 * the fingerprint shadow. They also run or advance the main looper, which delivers posted and
 * delayed work. On the user side they synthesize touches on a pattern view, tap keys by their
 * labels, and click views. State lives in Robolectric's per-test environment and in the
 * LockerPreferences singleton returned by prefs().
 */
package com.zenvanix.smartlocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.zenvanix.smartlocker.component.LockerPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests do as the host or as the user: install apps, grant permissions, wait for the
 * main looper, touch and tap views.
 */
final class TestSupport {

    private TestSupport() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static LockerPreferences prefs() {
        return LockerPreferences.getInstance();
    }

    /**
     * Shadow.extract returns the Robolectric shadow behind the FingerprintManager system service,
     * which lets a test set its state.
     */
    static ShadowFingerprintManager fingerprints() {
        return Shadow.extract(app().getSystemService(FingerprintManager.class));
    }

    /**
     * Installs a package with a label and a cyan icon. It then registers an activity named
     * packageName.Main with a MAIN/LAUNCHER intent filter, so queries for launcher activities
     * return it. Without the filter the package would be installed but not listed as launchable.
     */
    static void installLauncherApp(String packageName, String label) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(packageInfo);
        shadowOf(app().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.CYAN));
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Sets the GET_USAGE_STATS op for this app's own uid and package. When false, MODE_IGNORED is
     * written, which a check for MODE_ALLOWED reads as not granted.
     */
    static void setUsageAccess(boolean allowed) {
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    static void idle() {
        // Runs only tasks that are already due. Delayed posts need advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets this much time pass on the main looper, running what falls due.
     */
    static void advance(long millis) {
        // idleFor moves Robolectric's clock forward, so delayed posts such as the 500 ms step
        // change run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets background threads (the app loader, the polling thread) run and delivers what they post.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 tries 30 ms apart, about three seconds in total, idling after each sleep so
        // that work posted by other threads is delivered.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(30);
            idle();
        }
        // If the condition still fails after the last try, AssertionError fails the test at this
        // point rather than at a later, less clear assertion.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    /**
     * Drags a finger over the given dots of a 3x3 pattern view, row * 3 + column each.
     */
    static void drawPattern(PatternLockView view, int... dotIds) {
        // Dot centres lie at (column + 0.5) * cell and (row + 0.5) * cell. On a 300 by 300 view,
        // dot 5 is column 2, row 1, so the touch lands at (250, 150). On a view that has not been
        // laid out, every point is (0, 0).
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        // All events share one timestamp, so no time passes during the drag.
        long time = SystemClock.uptimeMillis();
        // The loop runs once more than there are dots: DOWN on the first dot, MOVE on each later
        // dot, and UP at the last dot's position via the clamped index. So four dots send DOWN,
        // MOVE, MOVE, MOVE, UP. With no dots, the index is -1 and the array access throws.
        for (int i = 0; i <= dotIds.length; i++) {
            int id = dotIds[Math.min(i, dotIds.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dotIds.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(time, time, action, (id % 3 + 0.5f) * cell, (id / 3 + 0.5f) * cell, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * A finger put down on the view's centre and lifted, as the user taps it.
     */
    static void touch(View view) {
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events use the view's own coordinates, with the same time. idle afterwards runs
            // anything the touch posted.
            MotionEvent event = MotionEvent.obtain(time, time, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /**
     * Taps the keys with these labels inside the given view.
     */
    static void tap(View root, String... labels) {
        // Each key is clicked directly without idling between taps. A missing label fails at once
        // with AssertionError.
        for (String label : labels) {
            View key = find(root, label);
            if (key == null) {
                throw new AssertionError("no key " + label);
            }
            key.performClick();
        }
    }

    /**
     * Depth-first search that checks the view itself before its children, in child order. It
     * returns the first TextView whose text equals the given text, hidden or not, and null if none
     * matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
