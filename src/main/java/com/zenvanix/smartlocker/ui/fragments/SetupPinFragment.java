/*
 * Runs the PIN step of the locker setup: the user enters a four-digit PIN on a PinLockView, enters
 * it again to confirm, and the match is stored through LockerPreferences before
 * SetupRecoveryFragment is pushed. mPin holds the first entry, and the single onComplete callback
 * branches on whether it is null and whether the second entry equals it. The reset button clears
 * that first entry and the switch button hands over to SetupPatternFragment.
 */
package com.zenvanix.smartlocker.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.zenvanix.smartlocker.R;
import com.zenvanix.smartlocker.component.LockerPreferences;
import com.zenvanix.smartlocker.ui.SetupActivity;

public class SetupPinFragment extends Fragment implements View.OnClickListener {

    /**
     * Pin view for locking
     */
    private PinLockView mPinLockView;

    /**
     * Pin entered the first time, kept until it is confirmed
     */
    private String mPin;

    /**
     * Button to switch to pattern
     */
    private Button mSwitchButton;

    /**
     * Button to reset from the pin
     */
    private Button mResetButton;

    /**
     * The message of screen
     */
    private TextView mMessage;

    private View mRootView;

    // FRAGMENT METHODS
    // -------------------------------------------------------------------------------------------

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_view_pin, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRootView.findViewById(R.id.iv_finger_scan).setVisibility(View.GONE);

        mPinLockView = mRootView.findViewById(R.id.pin_lock_view);
        IndicatorDots mIndicatorDots = mRootView.findViewById(R.id.indicator_dots);
        mPinLockView.attachIndicatorDots(mIndicatorDots);
        mPinLockView.setPinLockListener(mPinLockListener);
        // The library calls onComplete once this many digits have been entered.
        mPinLockView.setPinLength(4);

        mSwitchButton = mRootView.findViewById(R.id.btn_switch);
        mSwitchButton.setOnClickListener(this);

        mResetButton = mRootView.findViewById(R.id.btn_reset);
        mResetButton.setOnClickListener(this);

        mMessage = mRootView.findViewById(R.id.tv_message);
        mMessage.setText(getString(R.string.pin_unlock_message));

        showSwitchBtn();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reset:
                // Forgetting the first entry makes the next complete PIN a new first entry instead
                // of a confirmation.
                mPin = null;
                setMessage(getString(R.string.unlock_fragment_title));
                showSwitchBtn();
                break;
            case R.id.btn_switch:
                if (getActivity() instanceof SetupActivity) {
                    ((SetupActivity) getActivity()).pushFragment(SetupPatternFragment.class);
                }
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the fragment's references to the listener and the PIN view once it leaves its
        // activity.
        if (mPinLockListener != null && mPinLockView != null) {
            mPinLockListener = null;
            mPinLockView = null;
        }
    }

    // PRIVATE METHODS
    // -------------------------------------------------------------------------------------------

    private PinLockListener mPinLockListener = new PinLockListener() {

        @Override
        public void onComplete(String pin) {
            // First entry: it is kept in mPin and reset becomes available. For example, 1234 then
            // 1243 shows the mismatch message with 1234 still held, and a further 1234 then saves
            // it.
            if (mPin == null) {
                mPin = pin;
                setMessage(getString(R.string.pin_complete_once));
                showResetBtn();
            } else if (!mPin.equals(pin)) {
                setMessage(getString(R.string.pin_mismatch));
                showResetBtn();
            } else {
                // The PIN is stored as entered, together with the PIN lock method; mPin is cleared
                // right away because goToNext only posts a delayed step.
                LockerPreferences.getInstance().setLockerPin(mPin);
                LockerPreferences.getInstance().setLockMethod(LockerPreferences.PIN_METHOD);
                setMessage(getString(R.string.pin_complete_twice));
                goToNext();
                mPin = null;
            }
            // Runs after every branch so the indicator dots empty for the next entry.
            mPinLockView.resetPinLockView();
        }

        @Override
        public void onEmpty() {

        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {

        }
    };

    private void setMessage(String newMessage) {
        if (mMessage != null) {
            mMessage.setText(newMessage);
        }
    }

    /**
     * Waits 500 ms so the success message can be read, then pushes SetupRecoveryFragment if the
     * fragment still has an activity, its message view and a SetupActivity host.
     */
    private void goToNext() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (getActivity() == null || mMessage == null) {
                    return;
                }
                if (getActivity() instanceof SetupActivity) {
                    ((SetupActivity) getActivity()).pushFragment(SetupRecoveryFragment.class, true, true);
                }
            }
        }, 500);
    }

    /**
     * Confirmation state: reset is shown and switch is hidden, though it keeps its space.
     */
    private void showResetBtn() {
        if (mResetButton != null && mSwitchButton != null) {
            mResetButton.setVisibility(View.VISIBLE);
            mSwitchButton.setVisibility(View.INVISIBLE);
        }
    }

    private void showSwitchBtn() {
        if (mResetButton != null && mSwitchButton != null) {
            mResetButton.setVisibility(View.INVISIBLE);
            mSwitchButton.setVisibility(View.VISIBLE);
        }
    }
}
