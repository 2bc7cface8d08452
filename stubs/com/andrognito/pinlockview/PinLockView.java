/*
 * Stand-in for the PinLockView library, which no registry here serves: a small working keypad
 * written from this app's calls. Digit keys add to the PIN up to its length, the delete key takes
 * the last digit off, and the attached indicator dots show how many are typed.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;

import java.util.ArrayList;
import java.util.List;

/**
 * A stub keypad: a 3×3 grid of digit buttons, then a blank, 0 and DEL, building the PIN as a
 * string. Listeners hear only keys that change the PIN, so a key pressed when the PIN is full, or
 * DEL when it is empty, reports nothing.
 */
public class PinLockView extends LinearLayout implements View.OnClickListener {

    static final String DELETE_KEY = "DEL";

    private final List<Button> mKeys = new ArrayList<>();
    private String mPin = "";
    private int mPinLength = 4;
    private PinLockListener mPinLockListener;
    private IndicatorDots mIndicatorDots;

    /**
     * Here the AttributeSet goes only to LinearLayout, so XML settings such as pin length or key
     * color are ignored, unlike the library, which reads its own styled attributes.
     */
    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", DELETE_KEY};
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            View key = new Space(context);
            if (!keys[i].isEmpty()) {
                Button button = new Button(context);
                button.setText(keys[i]);
                button.setOnClickListener(this);
                mKeys.add(button);
                key = button;
            }
            row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        mIndicatorDots = indicatorDots;
        updateIndicatorDots();
    }

    public void setPinLockListener(PinLockListener pinLockListener) {
        mPinLockListener = pinLockListener;
    }

    public void setPinLength(int pinLength) {
        mPinLength = pinLength;
        resetPinLockView();
    }

    public void setTextColor(int textColor) {
        for (Button key : mKeys) {
            key.setTextColor(textColor);
        }
    }

    public void resetPinLockView() {
        mPin = "";
        updateIndicatorDots();
    }

    private void updateIndicatorDots() {
        if (mIndicatorDots != null) {
            mIndicatorDots.setPinLength(mPinLength);
            mIndicatorDots.setFilled(mPin.length());
        }
    }

    @Override
    public void onClick(View v) {
        String key = ((Button) v).getText().toString();
        if (DELETE_KEY.equals(key)) {
            if (mPin.isEmpty()) {
                return;
            }
            mPin = mPin.substring(0, mPin.length() - 1);
        } else if (mPin.length() < mPinLength) {
            mPin += key;
        } else {
            return;
        }
        updateIndicatorDots();
        if (mPinLockListener == null) {
            return;
        }
        if (mPin.length() == mPinLength) {
            mPinLockListener.onComplete(mPin);
        } else if (mPin.isEmpty()) {
            mPinLockListener.onEmpty();
        } else {
            mPinLockListener.onPinChange(mPin.length(), mPin);
        }
    }
}
