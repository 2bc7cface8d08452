/*
 * Stand-in for the Reprint fingerprint library, which no registry here serves: written from this
 * app's calls. The fingerprint device is not rebuilt; this hands on to the framework's
 * FingerprintManager (API 23 and up) and reports no hardware below that.
 */
package com.github.ajalt.reprint.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Keeps one FingerprintManager and one CancellationSignal in static fields. authenticate cancels
 * any earlier scan first, and a cancelled scan tells the listener nothing.
 */
@TargetApi(Build.VERSION_CODES.M)
public class Reprint {

    private static FingerprintManager sFingerprintManager;
    private static CancellationSignal sCancellationSignal;

    private Reprint() {}

    public static void initialize(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sFingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        }
    }

    public static boolean isHardwarePresent() {
        return sFingerprintManager != null && sFingerprintManager.isHardwareDetected();
    }

    public static boolean hasFingerprintRegistered() {
        return isHardwarePresent() && sFingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Listens for a finger until it passes, a fatal failure ends the scan, or it is cancelled.
     */
    public static void authenticate(final AuthenticationListener listener) {
        cancelAuthentication();
        sCancellationSignal = new CancellationSignal();
        // With no manager, because initialize was never called or the device is below API 23, this
        // throws, unlike the library, which reports the failure to the listener.
        sFingerprintManager.authenticate(null, sCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                listener.onSuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                listener.onFailure(AuthenticationFailureReason.AUTHENTICATION_FAILED, false);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                listener.onFailure(AuthenticationFailureReason.SENSOR_FAILED, false);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                switch (errorCode) {
                    case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                        return;
                    case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                        listener.onFailure(AuthenticationFailureReason.TIMEOUT, true);
                        break;
                    case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                    case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
                        listener.onFailure(AuthenticationFailureReason.LOCKED_OUT, true);
                        break;
                    default:
                        listener.onFailure(AuthenticationFailureReason.SENSOR_FAILED, true);
                }
            }
        }, null);
    }

    public static void cancelAuthentication() {
        if (sCancellationSignal != null) {
            sCancellationSignal.cancel();
            sCancellationSignal = null;
        }
    }
}
