/*
 * Stand-in for the PinLockView library, which no registry here serves: written from this app's
 * calls. One dot per digit of the PIN, filled for each digit typed so far.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorDots extends View {

    private final float mDiameter;
    private final float mSpacing;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mPinLength;
    private int mFilled;

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mDiameter = 14 * density;
        mSpacing = 10 * density;
        mPaint.setStrokeWidth(2 * density);
        setDarkDrawable();
    }

    /**
     * White dots, for a dark background.
     */
    public void setLightDrawable() {
        mPaint.setColor(Color.WHITE);
        invalidate();
    }

    /**
     * Black dots, for a light background.
     */
    public void setDarkDrawable() {
        mPaint.setColor(Color.BLACK);
        invalidate();
    }

    void setPinLength(int pinLength) {
        mPinLength = pinLength;
        requestLayout();
        invalidate();
    }

    void setFilled(int filled) {
        mFilled = filled;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(mPinLength * (mDiameter + mSpacing));
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize((int) Math.ceil(mDiameter + mPaint.getStrokeWidth()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = mDiameter / 2;
        for (int i = 0; i < mPinLength; i++) {
            mPaint.setStyle(i < mFilled ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(mSpacing / 2 + radius + i * (mDiameter + mSpacing), getHeight() / 2f, radius, mPaint);
        }
    }
}
