/*
 * Runs the pattern step of the locker setup: the user draws a pattern on a 3 by 3 PatternLockView,
 * draws it again to confirm, and the match is stored through LockerPreferences before the screen
 * moves on to SetupRecoveryFragment. The first accepted drawing is held in mPattern, and every
 * later callback branches on whether that field is null, so that field is what separates the first
 * drawing from the confirmation. The reset button clears that state and the switch button hands
 * over to SetupPinFragment. Delayed handlers restore messages or advance the screen after short
 * pauses.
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

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.ResourceUtils;
import com.zenvanix.smartlocker.R;
import com.zenvanix.smartlocker.component.LockerPreferences;
import com.zenvanix.smartlocker.ui.SetupActivity;
import com.zenvanix.smartlocker.utils.PatternUtils;

import java.util.ArrayList;
import java.util.List;

public class SetupPatternFragment extends Fragment implements View.OnClickListener {

    /**
     * Pattern view used to draw the lock
     */
    private PatternLockView mPatternLockView;

    /**
     * Pattern drawn the first time, kept until it is confirmed
     */
    private List<PatternLockView.Dot> mPattern;

    /**
     * Button to switch to pin
     */
    private Button mSwitchButton;

    /**
     * Button to reset the pattern
     */
    private Button mResetButton;

    /**
     * Message of screen
     */
    private TextView mMessage;

    private View mRootView;

    // FRAGMENT METHODS
    // -------------------------------------------------------------------------------------------

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_view_pattern, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRootView.findViewById(R.id.iv_finger_scan).setVisibility(View.GONE);

        mPatternLockView = mRootView.findViewById(R.id.pattern_lock_view);
        mPatternLockView.setDotCount(3);
        mPatternLockView.setPathWidth((int) ResourceUtils.getDimensionInPx(getActivity(), R.dimen.pattern_lock_path_width));
        mPatternLockView.setAspectRatioEnabled(true);
        mPatternLockView.setAspectRatio(1);
        mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
        mPatternLockView.setDotAnimationDuration(150);
        mPatternLockView.setPathEndAnimationDuration(100);
        mPatternLockView.setTactileFeedbackEnabled(false);
        mPatternLockView.setNormalStateColor(ResourceUtils.getColor(getActivity(), R.color.pattern_normal));
        mPatternLockView.setCorrectStateColor(ResourceUtils.getColor(getActivity(), R.color.pattern_correct));
        mPatternLockView.addPatternLockListener(mPatternLockViewListener);

        mSwitchButton = mRootView.findViewById(R.id.btn_switch);
        mSwitchButton.setOnClickListener(this);

        mResetButton = mRootView.findViewById(R.id.btn_reset);
        mResetButton.setOnClickListener(this);

        mMessage = mRootView.findViewById(R.id.tv_message);
        mMessage.setText(getString(R.string.pattern_unlock_message));

        showSwitchBtn();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reset:
                // Dropping the stored first pattern returns the flow to the first-drawing step, so
                // the next valid drawing is taken as a new first pattern rather than compared.
                mPattern = null;
                setMessage(getString(R.string.unlock_fragment_title));
                showSwitchBtn();
                break;
            case R.id.btn_switch:
                if (getActivity() instanceof SetupActivity) {
                    ((SetupActivity) getActivity()).pushFragment(SetupPinFragment.class);
                }
                break;
        }
    }

    /**
     * Unregisters the listener so the view no longer calls back into a fragment that has left its
     * activity; the null checks cover a detach before onActivityCreated has run.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (mPatternLockViewListener != null && mPatternLockView != null) {
            mPatternLockView.removePatternLockListener(mPatternLockViewListener);
        }
    }

    // PRIVATE METHODS
    // -------------------------------------------------------------------------------------------

    private PatternLockViewListener mPatternLockViewListener = new PatternLockViewListener() {

        @Override
        public void onStarted() {
            setMessage(getString(R.string.pattern_started));
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            // Drawings of fewer than four dots are rejected in either step; for example a
            // three-dot drawing shows the not-completed message, then after 1000 ms the view is
            // cleared and the step's own prompt returns: the title if no first pattern is held,
            // else the confirm prompt.
            if (pattern.size() < 4) {
                setMessage(getString(R.string.pattern_not_completed));
                if (mPattern == null) {
                    setMessageDelayed(getString(R.string.unlock_fragment_title), 1000);
                } else {
                    setMessageDelayed(getString(R.string.pattern_complete_once), 1000);
                }
                if (mPattern == null) showSwitchBtn();
                else showResetBtn();
            } else if (mPattern == null) {
                // Copied into a new list, and the view is cleared so the user can draw the
                // confirmation.
                mPattern = new ArrayList<>(pattern);
                setMessage(getString(R.string.pattern_complete_once));
                showResetBtn();
                mPatternLockView.clearPattern();
            } else {
                // Both drawings are compared through the strings PatternUtils.patternToSha1String
                // builds from them; on a mismatch mPattern is kept, so the next drawing is
                // compared with the same first pattern unless reset is pressed.
                if (!PatternUtils.patternToSha1String(mPattern).equals(PatternUtils.patternToSha1String(pattern))) {
                    setMessage(getString(R.string.pattern_mismatch));
                    showResetBtn();
                } else {
                    LockerPreferences.getInstance().setLockerPattern(PatternUtils.patternToSha1String(mPattern));
                    LockerPreferences.getInstance().setLockMethod(LockerPreferences.PATTERN_METHOD);
                    setMessage(getString(R.string.pattern_complete_twice));
                    // goToNext only posts a delayed step, so mPattern is cleared and the view is
                    // reset right away, before the next screen appears.
                    goToNext();
                    mPattern = null;
                }
                mPatternLockView.clearPattern();
            }
        }

        @Override
        public void onCleared() {

        }
    };

    private void setMessage(String newMessage) {
        if (mMessage != null) {
            mMessage.setText(newMessage);
        }
    }

    /**
     * Posts the change on a Handler for the calling thread after delay milliseconds, and skips it
     * if the activity or message view is gone by then. The view is cleared in the same step, which
     * is why a rejected short drawing stays visible until the message reverts.
     */
    private void setMessageDelayed(String newMessage, long delay) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (getActivity() == null || mMessage == null) {
                    return;
                }
                mPatternLockView.clearPattern();
                setMessage(newMessage);
            }
        }, delay);
    }

    /**
     * Waits 500 ms so the success message can be read, then clears the view and pushes
     * SetupRecoveryFragment when the host is a SetupActivity.
     */
    private void goToNext() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (getActivity() == null || mMessage == null) {
                    return;
                }
                mPatternLockView.clearPattern();
                if (getActivity() instanceof SetupActivity) {
                    ((SetupActivity) getActivity()).pushFragment(SetupRecoveryFragment.class, true, true);
                }
            }
        }, 500);
    }

    /**
     * Confirmation state: reset is offered and the switch button is hidden, though INVISIBLE still
     * keeps its space in the layout.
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
