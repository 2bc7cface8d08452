/*
 * Robolectric tests for the settings screen, MainActivity's navigation and the recovery screen.
 * Each settings row is found by its row id, then by the child ids that all rows share for the
 * title and switch. Service starts and stops, dialogs and toasts are read back from Robolectric
 * shadows. Settings changes that notify the lock service are caught by an EventBus subscriber.
 */
package com.zenvanix.smartlocker;

import static com.zenvanix.smartlocker.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenvanix.smartlocker.component.AppLockService;
import com.zenvanix.smartlocker.ui.MainActivity;
import com.zenvanix.smartlocker.ui.SettingsActivity;
import com.zenvanix.smartlocker.ui.SetupActivity;
import com.zenvanix.smartlocker.ui.fragments.RecoveryFragment;
import com.zenvanix.smartlocker.ui.fragments.SelectionFragment;
import com.zenvanix.smartlocker.ui.widgets.RatingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings, the recovery screen, and MainActivity's navigation to them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * All rows use the same child ids, so the search is narrowed to one row first.
     */
    private static View row(SettingsActivity activity, int rowId, int viewId) {
        return activity.findViewById(rowId).findViewById(viewId);
    }

    private static String title(SettingsActivity activity, int rowId) {
        return ((TextView) row(activity, rowId, R.id.tv_settings_name)).getText().toString();
    }

    private static boolean checked(SettingsActivity activity, int rowId) {
        // Read through Checkable so the state can be read whatever widget class the switch is.
        return ((android.widget.Checkable) row(activity, rowId, R.id.sw_settings_state)).isChecked();
    }

    /**
     * Makes the lock service look running, as the system would list it.
     */
    private static void serviceRunning() {
        // Once its component is in the shadow ActivityManager's list of services, the locker
        // switch stops the service instead of starting it.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), AppLockService.class);
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
    }

    public static class UpdateRecorder {
        final List<AppLockService.UpdateEvent> events = new ArrayList<>();

        @Subscribe
        public void onUpdate(AppLockService.UpdateEvent event) {
            events.add(event);
        }
    }

    @Test
    public void navigationAfterSetup() {
        // With setup marked complete, MainActivity opens on its navigation instead of the app
        // selection.
        prefs().setLockerSetupComplete();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View navigation = activity.findViewById(R.id.navigation);
        assertEquals(View.VISIBLE, navigation.getVisibility());

        // The selection fills the container and hides the bar; Back pops it, and the listener
        // restores the bar and the app title.
        activity.findViewById(R.id.btn_nav_apps).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SelectionFragment);
        assertEquals(View.GONE, navigation.getVisibility());
        activity.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, navigation.getVisibility());
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());

        // Settings opens as a separate activity, while recovery goes into the container the way
        // the selection does.
        activity.findViewById(R.id.btn_nav_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_nav_recovery).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RecoveryFragment);
    }

    @Test
    public void settingsRows() {
        // Usage access is granted, so turning the locker on is allowed.
        setUsageAccess(true);
        UpdateRecorder recorder = new UpdateRecorder();
        EventBus.getDefault().register(recorder);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals(activity.getString(R.string.settings_title), activity.getTitle().toString());

        // The first tap turns the locker on and starts the service with its action. With the
        // service then reported running, the second tap turns it off and stops it. The row title
        // follows each state.
        touch(row(activity, R.id.setting_enable_locker, R.id.sw_settings_state));
        assertTrue(prefs().isLockerEnabled());
        assertEquals(AppLockService.APP_LOCK_INTENT_ACTION, shadowOf(activity).getNextStartedService().getAction());
        assertEquals(activity.getString(R.string.settings_locker_enabled_title), title(activity, R.id.setting_enable_locker));
        serviceRunning();
        touch(row(activity, R.id.setting_enable_locker, R.id.sw_settings_state));
        assertFalse(prefs().isLockerEnabled());
        assertEquals(AppLockService.APP_LOCK_INTENT_ACTION, shadowOf(activity).getNextStoppedService().getAction());
        assertEquals(activity.getString(R.string.settings_locker_disabled_title), title(activity, R.id.setting_enable_locker));

        // Turning fast lock on posts one UpdateEvent and turning it off posts none, so the count
        // stays at 1.
        touch(row(activity, R.id.setting_fast_locker, R.id.sw_settings_state));
        assertTrue(prefs().isFastLockEnabled());
        assertEquals(1, recorder.events.size());
        touch(row(activity, R.id.setting_fast_locker, R.id.sw_settings_state));
        assertFalse(prefs().isFastLockEnabled());
        assertEquals(1, recorder.events.size());
        // Unregistered here because the default bus is shared across tests.
        EventBus.getDefault().unregister(recorder);

        // Without a sensor the fingerprint row is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.setting_fingerprint).getVisibility());

        // Reset starts setup. Rate opens the rating dialog, where any rating starts the store page
        // and dismisses the dialog.
        activity.findViewById(R.id.setting_reset_locker).findViewById(R.id.rl_root_normal).performClick();
        assertEquals(SetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.setting_rate_locker).findViewById(R.id.rl_root_normal).performClick();
        RatingDialog rating = (RatingDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(5);
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=" + app().getPackageName()));
        assertFalse(rating.isShowing());
    }

    @Test
    public void rowsShowStoredStateWhenOpened() {
        // Stored "on" values show as checked rows with their enabled titles as soon as the screen
        // opens.
        prefs().setLockerEnabled(true);
        prefs().setFastLockEnabled(true);
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(checked(activity, R.id.setting_enable_locker));
        assertEquals(activity.getString(R.string.settings_locker_enabled_title), title(activity, R.id.setting_enable_locker));
        assertTrue(checked(activity, R.id.setting_fast_locker));
        assertEquals(activity.getString(R.string.settings_fast_locker_enabled_title), title(activity, R.id.setting_fast_locker));
        assertTrue(checked(activity, R.id.setting_fingerprint));
        assertEquals(activity.getString(R.string.settings_fingerprint_enabled_title), title(activity, R.id.setting_fingerprint));

        // A stored "on" with no enrolled print reads as off.
        fingerprints().setDefaultFingerprints(0);
        // A new activity is needed so the rows are read again with no enrolled print.
        activity = Robolectric.setupActivity(SettingsActivity.class);
        assertFalse(checked(activity, R.id.setting_fingerprint));
        assertEquals(activity.getString(R.string.settings_fingerprint_disabled_title), title(activity, R.id.setting_fingerprint));
    }

    @Test
    public void fingerprintSwitch() {
        fingerprints().setIsHardwareDetected(true);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        View fingerprintSwitch = row(activity, R.id.setting_fingerprint, R.id.sw_settings_state);

        // No enrolled print: refused, and the rollback from code stores nothing.
        touch(fingerprintSwitch);
        // With no print enrolled, the switch springs back off with a toast. isFingerprintEnabled()
        // still reads true, which is its value when nothing was stored.
        assertEquals("Please register fingerprint before", ShadowToast.getTextOfLatestToast());
        assertFalse(checked(activity, R.id.setting_fingerprint));
        assertTrue(prefs().isFingerprintEnabled());

        // Once a print is enrolled, the switch turns on; tapping again turns it off and stores
        // false.
        fingerprints().setDefaultFingerprints(1);
        touch(fingerprintSwitch);
        assertTrue(checked(activity, R.id.setting_fingerprint));
        assertEquals(activity.getString(R.string.settings_fingerprint_enabled_title), title(activity, R.id.setting_fingerprint));
        touch(fingerprintSwitch);
        assertFalse(prefs().isFingerprintEnabled());
    }

    @Test
    public void lockerNeedsUsageAccess() {
        // Without usage access the tap is refused and a dialog with an OK button is shown. No
        // service is started or stopped, and the row stays off even though the service is reported
        // running.
        setUsageAccess(false);
        serviceRunning();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        touch(row(activity, R.id.setting_enable_locker, R.id.sw_settings_state));

        assertFalse(checked(activity, R.id.setting_enable_locker));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.okBtn));
        assertNull(shadowOf(activity).getNextStartedService());
        assertNull(shadowOf(activity).getNextStoppedService());
        assertEquals(activity.getString(R.string.settings_locker_disabled_title), title(activity, R.id.setting_enable_locker));
    }

    @Test
    public void recoveryScreen() {
        prefs().setLockerSetupComplete();
        prefs().setRecoveryQuestion("First pet?");
        prefs().setRecoveryAnswer("Rex");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btn_nav_recovery).performClick();
        idle();
        assertEquals("First pet?", ((TextView) activity.findViewById(R.id.tv_reset_question)).getText().toString());
        EditText answer = activity.findViewById(R.id.et_reset_answer);
        View reset = activity.findViewById(R.id.btn_reset);

        // A trailing space is enough to fail, because the answer is compared without trimming, and
        // the screen stays open.
        answer.setText("Rex ");
        reset.performClick();
        assertEquals("Wrong answer!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The exact answer starts setup and finishes MainActivity.
        answer.setText("Rex");
        reset.performClick();
        assertEquals(SetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
