/*
 * Robolectric tests that drive the app's setup flow as a user would, using the helpers in
 * TestSupport and checking the LockerPreferences singleton after each action. On the selection
 * screen, the chosen apps are written to preferences and SetupActivity is started. In
 * SetupActivity, a pattern or a PIN must be entered twice the same way before it is saved. About
 * 500 ms after a save, the recovery step replaces the current one. On the recovery step, Done
 * stores the question and answer. It then checks overlay permission and usage access before
 * starting AppLockService and MainActivity.
 */
package com.zenvanix.smartlocker;

import static com.zenvanix.smartlocker.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.pinlockview.PinLockView;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.zenvanix.smartlocker.component.AppLockService;
import com.zenvanix.smartlocker.component.LockerPreferences;
import com.zenvanix.smartlocker.ui.MainActivity;
import com.zenvanix.smartlocker.ui.SetupActivity;
import com.zenvanix.smartlocker.ui.fragments.SetupPatternFragment;
import com.zenvanix.smartlocker.ui.fragments.SetupPinFragment;
import com.zenvanix.smartlocker.ui.fragments.SetupRecoveryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.util.Collections;

/**
 * Choosing apps, setting a pattern or a PIN, and the recovery question.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {

    /**
     * Both apps are installed before MainActivity starts, so they are there when it reads the app
     * list. The lock button becoming visible is taken as the sign that the list has loaded. The
     * extra idle delivers anything still posted to the main looper.
     */
    private static MainActivity openSelection() throws InterruptedException {
        installLauncherApp("com.example.mail", "Mail");
        installLauncherApp("com.example.bank", "Bank");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitUntil(() -> activity.findViewById(R.id.fab_lock).getVisibility() == View.VISIBLE);
        idle();
        return activity;
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView, and
     * NullPointerException if no view under root has that id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The current setup step is whichever fragment sits in android.R.id.content, so tests tell the
     * steps apart by its class.
     */
    private static Fragment step(SetupActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void chooseAppsToLock() throws Exception {
        MainActivity activity = openSelection();
        assertEquals(View.GONE, activity.findViewById(R.id.navigation).getVisibility());
        RecyclerView list = activity.findViewById(R.id.rv_selection_apps);
        // getChildCount counts only rows that have been laid out, so 2 also depends on both rows
        // fitting on the screen.
        assertEquals(2, list.getChildCount());
        // Bank comes first although Mail was installed first, so the list is not in install order.
        assertEquals("Bank", text(list.getChildAt(0), R.id.tv_app_name));
        assertEquals("Mail", text(list.getChildAt(1), R.id.tv_app_name));

        // Clicking a row checks it, so only Bank is chosen. The lock button then saves just that
        // package and opens SetupActivity.
        list.getChildAt(0).performClick();
        activity.findViewById(R.id.fab_lock).performClick();

        assertEquals(Collections.singleton("com.example.bank"), prefs().getLockedApps());
        assertEquals(SetupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptySelectionOnlyTellsTheUser() throws Exception {
        MainActivity activity = openSelection();
        // Two clicks on the same row check it and uncheck it, which leaves the selection empty.
        View row = ((RecyclerView) activity.findViewById(R.id.rv_selection_apps)).getChildAt(0);
        row.performClick();
        row.performClick();
        assertFalse(((android.widget.CheckBox) row.findViewById(R.id.cb_app_lock)).isChecked());

        activity.findViewById(R.id.fab_lock).performClick();

        assertEquals(activity.getString(R.string.no_app_selected), ShadowToast.getTextOfLatestToast());
        // Locked apps were never written, so the preference still reads null rather than an empty
        // set.
        assertNull(prefs().getLockedApps());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Builds the form in which preferences hold a saved pattern. Each dot id (0 to 8 fits) becomes
     * one byte, and the SHA-1 digest is written as two lowercase hex digits per byte, giving 40
     * characters. For example, sha1(0, 1, 2, 5) digests the bytes {0, 1, 2, 5}.
     */
    static String sha1(int... dotIds) throws Exception {
        byte[] bytes = new byte[dotIds.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) dotIds[i];
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
            // The Formatter treats a Byte as unsigned for %x, so a negative byte such as -1 prints
            // as ff, not as a minus sign.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void setPattern() throws Exception {
        // setupActivity brings the activity up to resumed, and the pattern step is the first step
        // shown.
        SetupActivity activity = Robolectric.setupActivity(SetupActivity.class);
        PatternLockView pattern = activity.findViewById(R.id.pattern_lock_view);

        // Dots 0, 1, 2, 5 are the top row and then the middle of the right column. The first
        // drawing only asks for a repeat, and the identical second one saves it.
        drawPattern(pattern, 0, 1, 2, 5);
        assertEquals(activity.getString(R.string.pattern_complete_once), text(activity.getWindow().getDecorView(), R.id.tv_message));
        drawPattern(pattern, 0, 1, 2, 5);

        assertEquals(sha1(0, 1, 2, 5), prefs().getLockerPattern());
        assertEquals(LockerPreferences.PATTERN_METHOD, prefs().getLockMethod());
        // The move to the recovery step is posted with a delay, so 500 ms of looper time must pass
        // before it runs.
        advance(500);
        assertTrue(step(activity) instanceof SetupRecoveryFragment);
    }

    @Test
    public void patternRules() throws Exception {
        SetupActivity activity = Robolectric.setupActivity(SetupActivity.class);
        View root = activity.getWindow().getDecorView();
        PatternLockView pattern = activity.findViewById(R.id.pattern_lock_view);

        // Under four dots: refused, and the prompt it replaced comes back a second later.
        drawPattern(pattern, 0, 1, 2);
        assertEquals(activity.getString(R.string.pattern_not_completed), text(root, R.id.tv_message));
        advance(1000);
        assertEquals(activity.getString(R.string.unlock_fragment_title), text(root, R.id.tv_message));
        // Here the refused two-dot drawing comes after a valid first drawing. So what returns
        // after a second is the repeat prompt, and the first pattern is still held for matching.
        drawPattern(pattern, 0, 1, 2, 5);
        drawPattern(pattern, 3, 4);
        advance(1000);
        assertEquals(activity.getString(R.string.pattern_complete_once), text(root, R.id.tv_message));

        // A mismatch keeps the first pattern; reset drops it, and the next drawing starts over.
        drawPattern(pattern, 0, 3, 6, 7);
        assertEquals(activity.getString(R.string.pattern_mismatch), text(root, R.id.tv_message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_reset).getVisibility());
        // Nothing has been saved yet, and an unsaved pattern reads as an empty string, not null.
        assertEquals("", prefs().getLockerPattern());
        activity.findViewById(R.id.btn_reset).performClick();
        assertEquals(activity.getString(R.string.unlock_fragment_title), text(root, R.id.tv_message));
        // After reset, the step looks as it did at the start: the title prompt shows and the
        // method switch is available.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_switch).getVisibility());
        // The same drawing twice after reset saves it, proving the mismatched first pattern was
        // dropped.
        drawPattern(pattern, 0, 3, 6, 7);
        drawPattern(pattern, 0, 3, 6, 7);
        assertEquals(sha1(0, 3, 6, 7), prefs().getLockerPattern());
    }

    @Test
    public void setPin() {
        SetupActivity activity = Robolectric.setupActivity(SetupActivity.class);
        // The switch replaces the pattern step with the PIN step, and idle runs that fragment
        // transaction.
        activity.findViewById(R.id.btn_switch).performClick();
        idle();
        assertTrue(step(activity) instanceof SetupPinFragment);
        PinLockView pin = activity.findViewById(R.id.pin_lock_view);

        // Keys are found by their digit labels and clicked. The first four digits only bring the
        // repeat prompt.
        tap(pin, "1", "2", "3", "4");
        assertEquals(activity.getString(R.string.pin_complete_once), text(activity.getWindow().getDecorView(), R.id.tv_message));
        tap(pin, "1", "2", "3", "4");

        // The PIN is stored exactly as typed, unlike the pattern, which is stored as a SHA-1 hex
        // string.
        assertEquals("1234", prefs().getLockerPin());
        assertEquals(LockerPreferences.PIN_METHOD, prefs().getLockMethod());
        advance(500);
        assertTrue(step(activity) instanceof SetupRecoveryFragment);
        // Moving on after success keeps the PIN step behind; the switch did not.
        activity.onBackPressed();
        idle();
        assertTrue(step(activity) instanceof SetupPinFragment);
        // A second back press finds no earlier step and finishes the activity. This shows the
        // switch to the PIN step added no back-stack entry.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pinRules() {
        SetupActivity activity = Robolectric.setupActivity(SetupActivity.class);
        activity.findViewById(R.id.btn_switch).performClick();
        idle();
        PinLockView pin = activity.findViewById(R.id.pin_lock_view);

        // The two entries differ in the last two digits, so nothing is saved and the mismatch
        // message shows.
        tap(pin, "1", "2", "3", "5");
        tap(pin, "1", "2", "4", "4");
        assertEquals(activity.getString(R.string.pin_mismatch), text(activity.getWindow().getDecorView(), R.id.tv_message));
        assertEquals("", prefs().getLockerPin());

        activity.findViewById(R.id.btn_reset).performClick();
        // Eight taps with no pause in between: after the reset the first four set the PIN and the
        // last four confirm it.
        tap(pin, "1", "2", "4", "4", "1", "2", "4", "4");
        assertEquals("1244", prefs().getLockerPin());

        // Switching from the PIN step leads back to the pattern step.
        activity.findViewById(R.id.btn_switch).performClick();
        idle();
        assertTrue(step(activity) instanceof SetupPatternFragment);
    }

    /**
     * Saves the pattern 0, 1, 2, 5 by drawing it twice, then lets the delayed step change run. The
     * activity is left on the recovery step.
     */
    private static SetupActivity openRecoveryStep() {
        SetupActivity activity = Robolectric.setupActivity(SetupActivity.class);
        PatternLockView pattern = activity.findViewById(R.id.pattern_lock_view);
        drawPattern(pattern, 0, 1, 2, 5);
        drawPattern(pattern, 0, 1, 2, 5);
        advance(500);
        return activity;
    }

    /**
     * Picks a question as the user does, in the spinner's drop-down, which leaves out the one
     * already chosen.
     */
    private static void pickQuestion(MaterialSpinner spinner, int index) {
        spinner.expand();
        // The hidden row shifts later questions up by one. With question 0 selected, index 2 is
        // row 1. With question 2 selected, index 0 stays row 0.
        int row = index > spinner.getSelectedIndex() ? index - 1 : index;
        // A null view is passed, and the row number serves as both position and id.
        spinner.getListView().performItemClick(null, row, row);
    }

    @Test
    public void setRecoveryQuestion() {
        // Both permissions are granted beforehand, so Done goes straight through without any
        // dialog.
        ShadowSettings.setCanDrawOverlays(true);
        setUsageAccess(true);
        SetupActivity activity = openRecoveryStep();
        // The stored question is the text at position 2 of the string array, not the index.
        String question = activity.getResources().getStringArray(R.array.pattern_reset_question_options)[2];

        pickQuestion((MaterialSpinner) activity.findViewById(R.id.spinner_question), 2);
        ((EditText) activity.findViewById(R.id.et_reset_answer)).setText("Rex");
        activity.findViewById(R.id.btn_done).performClick();

        assertEquals(question, prefs().getRecoveryQuestion());
        assertEquals("Rex", prefs().getRecoveryAnswer());
        assertTrue(prefs().isLockerSetupComplete());
        assertTrue(prefs().isLockerEnabled());
        // The started service intent must carry the lock action and the first-launch flag set to
        // true.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(AppLockService.APP_LOCK_INTENT_ACTION, service.getAction());
        assertTrue(service.getBooleanExtra(AppLockService.FIRST_LAUNCH_FLAG, false));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void questionPositionZeroTakesNoAnswer() {
        SetupActivity activity = openRecoveryStep();
        MaterialSpinner spinner = activity.findViewById(R.id.spinner_question);
        EditText answer = activity.findViewById(R.id.et_reset_answer);
        View done = activity.findViewById(R.id.btn_done);
        // Position 0 is the initial selection. While it is selected, both the answer field and
        // Done are disabled.
        assertFalse(answer.isEnabled());
        assertFalse(done.isEnabled());

        pickQuestion(spinner, 1);
        answer.setText("Rex");
        assertTrue(answer.isEnabled());
        assertTrue(done.isEnabled());

        // Going back to position 0 also clears the answer already typed.
        pickQuestion(spinner, 0);
        assertFalse(answer.isEnabled());
        assertEquals("", answer.getText().toString());
        assertFalse(done.isEnabled());
    }

    @Test
    public void doneWithoutOverlayPermissionAsksForItAndStays() {
        // Overlay permission is denied, so Done stops at a dialog instead of starting the lock
        // service.
        ShadowSettings.setCanDrawOverlays(false);
        SetupActivity activity = openRecoveryStep();
        pickQuestion((MaterialSpinner) activity.findViewById(R.id.spinner_question), 1);
        ((EditText) activity.findViewById(R.id.et_reset_answer)).setText("Rex");
        activity.findViewById(R.id.btn_done).performClick();

        // Setup is recorded as complete before the permission check, so the flag is true even
        // though the activity stays open.
        assertTrue(prefs().isLockerSetupComplete());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.overlay_message), ((TextView) dialog.findViewById(R.id.label)).getText().toString());
        // Confirming the dialog opens the system overlay-permission screen. No service is started
        // and the activity does not finish.
        dialog.findViewById(R.id.okBtn).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void usageAccessAskedThroughItsDialog() {
        ShadowSettings.setCanDrawOverlays(true);
        setUsageAccess(false);
        SetupActivity activity = openRecoveryStep();
        pickQuestion((MaterialSpinner) activity.findViewById(R.id.spinner_question), 1);
        ((EditText) activity.findViewById(R.id.et_reset_answer)).setText("Rex");

        // Refused: the locker is turned off and nothing starts.
        activity.findViewById(R.id.btn_done).performClick();
        // Cancelling the usage-access dialog disables the locker, even though setup was otherwise
        // finished.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelBtn).performClick();
        assertFalse(prefs().isLockerEnabled());
        assertNull(shadowOf(activity).getNextStartedService());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Accepted: usage-access settings open, and the grant made there starts the service.
        activity.findViewById(R.id.btn_done).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedService());
        // No further click is needed: once access is granted, a single idle of the main looper is
        // enough for the service and MainActivity to be started.
        setUsageAccess(true);
        idle();
        assertEquals(AppLockService.APP_LOCK_INTENT_ACTION, shadowOf(activity).getNextStartedService().getAction());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
