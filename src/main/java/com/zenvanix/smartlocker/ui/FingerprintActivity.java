package com.zenvanix.smartlocker.ui;

import android.app.Activity;
import android.os.Bundle;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.zenvanix.smartlocker.ui.widgets.LockDialog;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Invisible screen that LockDialog starts to listen for a fingerprint while the dialog shows; the
 * result reaches the dialog through EventBus.
 */
public class FingerprintActivity extends Activity {

    /**
     * Holds every scanner between its onCreate and onDestroy. It is static so LockDialog can close
     * them without holding a reference.
     */
    private static final List<FingerprintActivity> sOpenActivities = new ArrayList<>();

    /**
     * Closes every open scanner, as LockDialog does when it goes away.
     */
    public static void finishAll() {
        // A copy is iterated, so the list may change while the scanners are being finished.
        for (FingerprintActivity activity : new ArrayList<>(sOpenActivities)) {
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sOpenActivities.add(this);
        Reprint.authenticate(new AuthenticationListener() {
            @Override
            public void onSuccess() {
                // LockDialog closes on this event, and the scanner then has no reason to stay.
                EventBus.getDefault().post(new LockDialog.UnlockEvent());
                finish();
            }

            @Override
            public void onFailure(AuthenticationFailureReason failureReason, boolean fatal) {
                // A non-fatal failure leaves the scanner listening, and the dialog only shows the
                // reason.
                LockDialog.ScanEvent scanEvent = new LockDialog.ScanEvent();
                scanEvent.mFailureReason = failureReason;
                EventBus.getDefault().post(scanEvent);
                // After a fatal failure the sensor stops listening, so there is nothing to wait for.
                if (fatal) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the sensor however the screen goes: success, fatal failure or finishAll.
        Reprint.cancelAuthentication();
        sOpenActivities.remove(this);
        super.onDestroy();
    }
}
