/*
 * Robolectric tests that drive the lock service end to end. Each test stores a PIN or pattern and
 * a recovery question, starts AppLockService through a ServiceController, and then feeds
 * move-to-foreground events into the shadow UsageStatsManager. It then checks which LockDialog is
 * showing. A listener on ForegroundAppChecker records every package the checker reports, so
 * helpers can wait for polling to catch up before asserting. The last tests build LockDialog
 * directly, without the service, to check the unlock tip, text colour and background image.
 */
package com.zenvanix.smartlocker;

import static com.zenvanix.smartlocker.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvanix.smartlocker.checker.ForegroundAppChecker;
import com.zenvanix.smartlocker.checker.listeners.ForegroundAppChangedListener;
import com.zenvanix.smartlocker.checker.models.App;
import com.zenvanix.smartlocker.component.AppLockService;
import com.zenvanix.smartlocker.component.LockerPreferences;
import com.zenvanix.smartlocker.ui.FingerprintActivity;
import com.zenvanix.smartlocker.ui.SetupActivity;
import com.zenvanix.smartlocker.ui.widgets.LockDialog;
import com.zenvanix.smartlocker.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The lock service, unlocking, recovery from the lock dialog, fingerprint.
 */
@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    private static final String BANK = "com.example.bank";
    private static final String MAIL = "com.example.mail";
    private static final String SELF = "com.zenvanix.smartlocker";

    private ServiceController<AppLockService> service;
    /**
     * A thread-safe list, because reports can arrive from the checker's polling while the test
     * thread reads the size.
     */
    private final List<String> reported = new CopyOnWriteArrayList<>();
    private final ForegroundAppChangedListener recorder = foregroundApp -> reported.add(foregroundApp.getPackageName());
    /**
     * Event timestamps start at the current time and go up by one millisecond per event, so every
     * added event is newer than the one before.
     */
    private long eventTime;

    @Before
    public void setUp() {
        installLauncherApp(BANK, "Bank");
        installLauncherApp(MAIL, "Mail");
        // Only BANK is locked, and the tests unlock it with PIN 1234.
        prefs().setLockedApps(Collections.singleton(BANK));
        prefs().setLockMethod(LockerPreferences.PIN_METHOD);
        prefs().setLockerPin("1234");
        prefs().setRecoveryQuestion("First pet?");
        prefs().setRecoveryAnswer("Rex");
        // Grants the overlay permission that a lock dialog drawn over other apps depends on.
        ShadowSettings.setCanDrawOverlays(true);
        eventTime = System.currentTimeMillis();
        // The listener is registered statically, so tearDown must remove it or later tests would
        // still record into this instance.
        ForegroundAppChecker.addListener(recorder);
    }

    @After
    public void tearDown() {
        ForegroundAppChecker.removeListener(recorder);
        // Tests that never start the service leave this null.
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Runs onCreate and then onStartCommand, with flags 0 and start id 1, on an intent carrying
     * the lock action and the first-launch extra.
     */
    private AppLockService startService(boolean firstLaunch) {
        Intent intent = new Intent(AppLockService.APP_LOCK_INTENT_ACTION)
                .putExtra(AppLockService.FIRST_LAUNCH_FLAG, firstLaunch);
        service = Robolectric.buildService(AppLockService.class, intent);
        return service.create().startCommand(0, 1).get();
    }

    private void addForegroundEvent(String packageName, String className) {
        // Queues a MOVE_TO_FOREGROUND usage event for the checker to find on a later poll.
        shadowOf(app().getSystemService(UsageStatsManager.class)).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(packageName).setClass(className).setTimeStamp(++eventTime)
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    }

    /**
     * Reports the app as moved to the foreground and waits until the checker has passed it on.
     */
    private void bringToFront(String packageName, String className) throws InterruptedException {
        // The wait is for the count to grow, not for a given package, so a repeated report of the
        // same package also ends it.
        int seen = reported.size();
        addForegroundEvent(packageName, className);
        waitUntil(() -> reported.size() > seen);
        // The newest report must be this package, not an earlier one.
        assertEquals(packageName, reported.get(reported.size() - 1));
    }

    /**
     * Reports a screen the checker is to pass over, and gives it a few rounds to prove it does.
     */
    private void bringToFrontUnreported(String packageName, String className) throws InterruptedException {
        int seen = reported.size();
        addForegroundEvent(packageName, className);
        // Gives the checker time to poll before counting reports; no new report by then means the
        // screen was passed over.
        Thread.sleep(350);
        // Runs any posted main-thread work before the count is compared.
        idle();
        assertEquals(seen, reported.size());
    }

    private void bringToFront(String packageName) throws InterruptedException {
        // Derives an activity name from the package, for example com.example.bank.Main.
        bringToFront(packageName, packageName + ".Main");
    }

    private static LockDialog shownLock() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not a lock dialog or has been dismissed, so
        // assertNull means no lock is on screen.
        return dialog instanceof LockDialog && dialog.isShowing() ? (LockDialog) dialog : null;
    }

    private static void unlockWithPin(Dialog dialog, String pin) {
        // In current Java, split("") turns "1234" into "1", "2", "3", "4", which are tapped in
        // that order.
        tap(dialog.findViewById(R.id.pin_lock_view), pin.split(""));
    }

    @Test
    public void serviceLocksAppsInFront() throws Exception {
        AppLockService lockService = startService(true);
        // The service goes to the foreground with its fixed notification id, on the channel the
        // application registered at start.
        assertEquals(AppLockService.FOREGROUND_NOTIFICATION_ID, shadowOf(lockService).getLastForegroundNotificationId());
        Notification notification = shadowOf(lockService).getLastForegroundNotification();
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));

        // With the first-launch flag set, the app's own main screen is not locked the first time
        // it comes up.
        bringToFront(SELF, SELF + ".ui.MainActivity");
        assertNull(shownLock());
        bringToFront(BANK);
        LockDialog lock = shownLock();
        assertNotNull(lock);
        assertEquals("Bank", ((TextView) lock.findViewById(R.id.tv_title)).getText().toString());
        // Moving to an unlocked app dismisses the lock dialog still showing for BANK.
        bringToFront(MAIL);
        assertFalse(lock.isShowing());
        // Coming back to the app's own screen later does lock; only the first launch passed over
        // it.
        bringToFront(SELF, SELF + ".ui.MainActivity");
        assertNotNull(shownLock());
    }

    @Test
    public void serviceStartsBeforeAnyAppWasLocked() throws Exception {
        // A null set of locked apps must not stop the service; the app's own screen is still
        // locked.
        prefs().setLockedApps(null);
        startService(false);
        bringToFront(BANK);
        assertNull(shownLock());
        bringToFront(SELF, SELF + ".ui.MainActivity");
        assertNotNull(shownLock());
    }

    @Test
    public void updateEventDropsPackageUntilScreenOff() throws Exception {
        startService(false);
        // Posting an UpdateEvent that names BANK makes the service let BANK through.
        AppLockService.UpdateEvent event = new AppLockService.UpdateEvent();
        event.setLockablePackage(BANK);
        EventBus.getDefault().post(event);
        bringToFront(BANK);
        assertNull(shownLock());

        // Screen off and then on resets that exception; idle() in between makes sure the off
        // broadcast is handled first.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Polling starts afresh, so the app still in front is reported, and now locked, again.
        waitUntil(() -> shownLock() != null);
    }

    @Test
    public void unlockWithPin() throws Exception {
        startService(false);
        bringToFront(BANK);
        LockDialog lock = shownLock();
        // The right PIN closes the dialog, shows the tip toast and raises the lock count from 0 to
        // 1.
        unlockWithPin(lock, "1234");

        assertFalse(lock.isShowing());
        assertEquals(app().getString(R.string.unlock_info_message), ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs().getLockCount());
        // With fast lock not turned on, BANK stays unlocked after switching away and back.
        bringToFront(MAIL);
        bringToFront(BANK);
        assertNull(shownLock());
    }

    @Test
    public void wrongPatternsFailThenOfferRecovery() throws Exception {
        prefs().setLockMethod(LockerPreferences.PATTERN_METHOD);
        // The stored pattern is the SHA-1 of dots 0, 1, 2, 5, while the loop draws 0, 3, 6, 7,
        // which is a different shape.
        prefs().setLockerPattern(SetupFlowTest.sha1(0, 1, 2, 5));
        startService(false);
        bringToFront(BANK);
        LockDialog lock = shownLock();
        TextView message = lock.findViewById(R.id.tv_message);
        View recovery = lock.findViewById(R.id.iv_recovery);

        // Each of three wrong attempts shows the failure message in the wrong-text colour. The
        // recovery icon is hidden before every attempt and appears after the third.
        for (int attempt = 1; attempt <= 3; attempt++) {
            assertEquals(View.GONE, recovery.getVisibility());
            drawPattern(lock.findViewById(R.id.pattern_lock_view), 0, 3, 6, 7);
            assertEquals(app().getString(R.string.pattern_unlock_failed), message.getText().toString());
            assertEquals(app().getColor(R.color.text_wrong), message.getCurrentTextColor());
        }
        assertEquals(View.VISIBLE, recovery.getVisibility());
        // After one second the message goes back to the prompt, and the right pattern then
        // unlocks.
        advance(1000);
        assertEquals(app().getString(R.string.pattern_unlock_message), message.getText().toString());

        drawPattern(lock.findViewById(R.id.pattern_lock_view), 0, 1, 2, 5);
        assertFalse(lock.isShowing());
    }

    @Test
    public void recoverFromLockDialog() throws Exception {
        startService(false);
        bringToFront(BANK);
        LockDialog lock = shownLock();
        // Three wrong PINs bring up the recovery icon, as wrong patterns do.
        for (int attempt = 0; attempt < 3; attempt++) {
            unlockWithPin(lock, "0000");
        }
        lock.findViewById(R.id.iv_recovery).performClick();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.lock_view_recovery).getVisibility());
        assertEquals(View.GONE, lock.findViewById(R.id.lock_view_pin).getVisibility());
        TextView question = lock.findViewById(R.id.tv_reset_question);
        assertEquals("First pet?", question.getText().toString());
        EditText answer = lock.findViewById(R.id.et_reset_answer);
        View reset = lock.findViewById(R.id.lock_view_recovery).findViewById(R.id.btn_reset);

        // Lowercase "rex" is refused because the answer is compared with case: an animation runs
        // on the question and the dialog stays open.
        answer.setText("rex");
        reset.performClick();
        assertFalse(shadowOf(question).getAnimations().isEmpty());
        assertTrue(lock.isShowing());

        answer.setText("Rex");
        reset.performClick();
        assertFalse(lock.isShowing());
        // The exact answer closes the dialog and starts SetupActivity.
        Intent setup = shadowOf(app()).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        // Setup opening right after the unlock is not locked.
        bringToFront(SELF, SetupActivity.class.getName());
        assertNull(shownLock());
    }

    private static FingerprintActivity openScanner() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(FingerprintActivity.class.getName(), intent.getComponent().getClassName());
        // The dialog only asks for the scanner to start; the test builds it from that intent, and
        // its onCreate makes Reprint begin listening.
        return Robolectric.buildActivity(FingerprintActivity.class, intent).setup().get();
    }

    private static void enrolFingerprint() {
        // A detected sensor with one enrolled print, which the dialog needs before it shows the
        // fingerprint icon.
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
    }

    @Test
    public void unlockWithFingerprint() throws Exception {
        enrolFingerprint();
        startService(false);
        bringToFront(BANK);
        LockDialog lock = shownLock();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.iv_finger_scan).getVisibility());
        FingerprintActivity scanner = openScanner();

        // Success posts UnlockEvent, idle() delivers it to the dialog so it closes, and the
        // scanner finishes itself.
        fingerprints().authenticationSucceeds();
        idle();

        assertFalse(lock.isShowing());
        assertTrue(scanner.isFinishing());
        bringToFront(MAIL);
        bringToFront(BANK);
        assertNull(shownLock());
    }

    @Test
    public void failedScanReachesDialogAndDialogClosesScanner() throws Exception {
        enrolFingerprint();
        startService(false);
        bringToFront(BANK);
        LockDialog lock = shownLock();
        FingerprintActivity scanner = openScanner();
        TextView message = lock.findViewById(R.id.tv_message);

        // A non-fatal failure posts a ScanEvent that the dialog shows as a message while the
        // scanner keeps listening; after 1.5 seconds the PIN prompt returns.
        fingerprints().authenticationFails();
        idle();
        assertEquals("Authentication failed", message.getText().toString());
        assertFalse(scanner.isFinishing());
        advance(1500);
        assertEquals(app().getString(R.string.pin_unlock_message), message.getText().toString());

        // When the dialog goes away through the PIN, the open scanner is finished as well.
        unlockWithPin(lock, "1234");
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void fingerprintOffOrNotEnrolledHidesIcon() throws Exception {
        // A sensor alone is not enough: with no enrolled print the icon stays hidden and no
        // scanner is started.
        fingerprints().setIsHardwareDetected(true);
        startService(false);
        bringToFront(BANK);
        assertEquals(View.GONE, shownLock().findViewById(R.id.iv_finger_scan).getVisibility());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void ignoredTransientScreens() throws Exception {
        // Two screens pass unreported, the app's own fingerprint scanner and one named activity of
        // another app. A later screen of that app is reported and locked.
        installLauncherApp("com.facebook.katana", "Facebook");
        prefs().setLockedApps(Collections.singleton("com.facebook.katana"));
        startService(false);
        bringToFrontUnreported(SELF, FingerprintActivity.class.getName());
        assertNull(shownLock());
        bringToFrontUnreported("com.facebook.katana", "com.facebook.katana.activity.FbMainTabFinisherActivity");
        assertNull(shownLock());
        bringToFront("com.facebook.katana", "com.facebook.katana.LoginActivity");
        assertNotNull(shownLock());
    }

    @Test
    public void fastLockLocksAgainAfterLeavingOnly() throws Exception {
        // With fast lock on, unlocking shows no tip and leaves the lock count at 0.
        prefs().setFastLockEnabled(true);
        startService(false);
        bringToFront(BANK);
        unlockWithPin(shownLock(), "1234");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs().getLockCount());

        // Another screen of the same app is no change of app.
        bringToFrontUnreported(BANK, BANK + ".Transfer");
        assertNull(shownLock());
        // Leaving for MAIL and then returning locks BANK again.
        bringToFront(MAIL);
        bringToFront(BANK);
        assertNotNull(shownLock());
    }

    private static LockDialog lockDialogFor(String packageName) {
        // Builds the dialog directly, without the service; only the package name is set on the
        // App.
        App app = new App();
        app.setPackageName(packageName);
        LockDialog dialog = new LockDialog(app(), app);
        dialog.show();
        return dialog;
    }

    @Test
    public void unlockTipShownAtMostThreeTimes() {
        // Starting at a count of 2, one unlock shows the tip and makes the count 3. At 3, a second
        // unlock shows no further toast and the count stays put.
        prefs().setLockCount(2);
        unlockWithPin(lockDialogFor(BANK), "1234");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(3, prefs().getLockCount());

        unlockWithPin(lockDialogFor(BANK), "1234");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(3, prefs().getLockCount());
    }

    @Test
    public void textColourFollowsStoredBackground() {
        // A dark stored background gives white text and a light one gives black. Any other value,
        // such as 7, makes building the dialog throw IllegalStateException.
        prefs().setCurrentBackgroundColor(LockerPreferences.DARK_BACKGROUND);
        assertEquals(Color.WHITE, ((TextView) lockDialogFor(BANK).findViewById(R.id.tv_title)).getCurrentTextColor());
        prefs().setCurrentBackgroundColor(LockerPreferences.LIGHT_BACKGROUND);
        assertEquals(Color.BLACK, ((TextView) lockDialogFor(BANK).findViewById(R.id.tv_title)).getCurrentTextColor());
        prefs().setCurrentBackgroundColor(7);
        assertThrows(IllegalStateException.class, () -> lockDialogFor(BANK));
    }

    @Test
    public void darkColoursAreToldFromLightOnes() {
        // Checks the two extremes: black counts as dark and white does not.
        assertTrue(Utils.isColorDark(Color.BLACK));
        assertFalse(Utils.isColorDark(Color.WHITE));
    }

    @Test
    public void storedBackgroundImageIsShown() throws Exception {
        // Writes a 40x80 solid blue image as background.jpg in the files directory; the bytes are
        // PNG under a .jpg name.
        Bitmap image = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(app().getFilesDir(), "background.jpg"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView background = lockDialogFor(BANK).findViewById(R.id.iv_background);
        // The image is not set at once, and the view holds a ColorDrawable until it is, so the
        // test waits for the drawable to change type.
        waitUntil(() -> !(background.getDrawable() instanceof ColorDrawable));
    }
}
