/*
 * Stand-in for the PinLockView library, which no registry here serves: written from this app's
 * calls. Told as digits are typed on a PinLockView.
 */
package com.andrognito.pinlockview;

public interface PinLockListener {

    /**
     * The PIN has reached its full length.
     */
    void onComplete(String pin);

    /**
     * The last digit was deleted.
     */
    void onEmpty();

    void onPinChange(int pinLength, String intermediatePin);
}
