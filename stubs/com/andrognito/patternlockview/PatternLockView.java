/*
 * Stand-in for the PatternLockView library, which no registry here serves: a small working view
 * written from this app's calls. A square grid of dots; a finger dragged over it selects the dots
 * it passes, and lifting it hands the drawn pattern to the listeners.
 */
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {

    /**
     * In CORRECT mode the drawn pattern takes the correct-state colour, otherwise the normal one.
     */
    public @interface PatternViewMode {
        /**
         * This stub defines only CORRECT. The library's PatternViewMode also has AUTO_DRAW and
         * WRONG, so there is no wrong-state mode or colour here.
         */
        int CORRECT = 0;
    }

    /**
     * One dot of the grid; its id is row * dot count + column.
     */
    public static class Dot {
        private final int mId;

        Dot(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    private int mDotCount = 3;
    private int mPathWidth = 8;
    private boolean mAspectRatioEnabled;
    private int mAspectRatio;
    private int mViewMode = PatternViewMode.CORRECT;
    private int mDotAnimationDuration;
    private int mPathEndAnimationDuration;
    private boolean mTactileFeedbackEnabled = true;
    private int mNormalStateColor = Color.GRAY;
    private int mCorrectStateColor = Color.GREEN;

    private final List<PatternLockViewListener> mListeners = new ArrayList<>();
    private final List<Dot> mPattern = new ArrayList<>();
    private long[] mSelectedAt = new long[mDotCount * mDotCount];
    private boolean mInProgress;
    private float mFingerX, mFingerY;
    private long mReleasedAt;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PatternLockView(Context context, AttributeSet attrs) {
        // This stub ignores the XML attributes passed in attrs, so any dot count, colours or sizes
        // set in a layout are lost. The library reads them through its styled attributes, so here
        // they take effect only through the setters.
        super(context, attrs);
    }

    public void setDotCount(int dotCount) {
        mDotCount = dotCount;
        mSelectedAt = new long[dotCount * dotCount];
        clearPattern();
        requestLayout();
    }

    public void setPathWidth(int pathWidth) {
        mPathWidth = pathWidth;
        invalidate();
    }

    public void setAspectRatioEnabled(boolean aspectRatioEnabled) {
        mAspectRatioEnabled = aspectRatioEnabled;
        requestLayout();
    }

    /**
     * 1: the width sets the side of the square, 2: the height does, else the shorter side.
     */
    public void setAspectRatio(int aspectRatio) {
        mAspectRatio = aspectRatio;
        requestLayout();
    }

    public void setViewMode(int viewMode) {
        mViewMode = viewMode;
        invalidate();
    }

    /**
     * How long a dot takes to grow once selected.
     */
    public void setDotAnimationDuration(int dotAnimationDuration) {
        mDotAnimationDuration = dotAnimationDuration;
    }

    /**
     * How long the line to the finger takes to shrink back once it is lifted.
     */
    public void setPathEndAnimationDuration(int pathEndAnimationDuration) {
        mPathEndAnimationDuration = pathEndAnimationDuration;
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        mTactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    public void setNormalStateColor(int normalStateColor) {
        mNormalStateColor = normalStateColor;
        invalidate();
    }

    public void setCorrectStateColor(int correctStateColor) {
        mCorrectStateColor = correctStateColor;
        invalidate();
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        mListeners.add(listener);
    }

    public void removePatternLockListener(PatternLockViewListener listener) {
        mListeners.remove(listener);
    }

    public void clearPattern() {
        mPattern.clear();
        mSelectedAt = new long[mDotCount * mDotCount];
        mInProgress = false;
        mReleasedAt = 0;
        invalidate();
        for (PatternLockViewListener listener : new ArrayList<>(mListeners)) {
            listener.onCleared();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mAspectRatioEnabled) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int side = mAspectRatio == 1 ? width : mAspectRatio == 2 ? height : Math.min(width, height);
            setMeasuredDimension(side, side);
        }
    }

    private float cellSize() {
        return Math.min(getWidth(), getHeight()) / (float) mDotCount;
    }

    private float centerOf(int rowOrColumn) {
        return (rowOrColumn + 0.5f) * cellSize();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        mFingerX = event.getX();
        mFingerY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!mPattern.isEmpty() || mReleasedAt != 0) {
                    clearPattern();
                }
                selectDotUnderFinger();
                break;
            case MotionEvent.ACTION_MOVE:
                selectDotUnderFinger();
                break;
            case MotionEvent.ACTION_UP:
                if (mInProgress) {
                    mInProgress = false;
                    mReleasedAt = SystemClock.uptimeMillis();
                    for (PatternLockViewListener listener : new ArrayList<>(mListeners)) {
                        listener.onComplete(mPattern);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }

    private void selectDotUnderFinger() {
        float cell = cellSize();
        if (cell <= 0 || mFingerX < 0 || mFingerY < 0) {
            return;
        }
        int column = (int) (mFingerX / cell);
        int row = (int) (mFingerY / cell);
        if (column >= mDotCount || row >= mDotCount
                || Math.hypot(mFingerX - centerOf(column), mFingerY - centerOf(row)) > cell * 0.35f
                || mSelectedAt[row * mDotCount + column] != 0) {
            return;
        }
        if (!mInProgress) {
            mInProgress = true;
            for (PatternLockViewListener listener : new ArrayList<>(mListeners)) {
                listener.onStarted();
            }
        } else {
            // A dot lying exactly on the line from the last one is passed over, so it is taken too.
            int lastId = mPattern.get(mPattern.size() - 1).getId();
            int rowStep = row - lastId / mDotCount;
            int columnStep = column - lastId % mDotCount;
            int steps = greatestCommonDivisor(Math.abs(rowStep), Math.abs(columnStep));
            for (int i = 1; i < steps; i++) {
                int passedId = (lastId / mDotCount + rowStep / steps * i) * mDotCount
                        + lastId % mDotCount + columnStep / steps * i;
                if (mSelectedAt[passedId] == 0) {
                    addDot(passedId);
                }
            }
        }
        addDot(row * mDotCount + column);
        for (PatternLockViewListener listener : new ArrayList<>(mListeners)) {
            listener.onProgress(mPattern);
        }
    }

    private static int greatestCommonDivisor(int a, int b) {
        return b == 0 ? a : greatestCommonDivisor(b, a % b);
    }

    private void addDot(int id) {
        mSelectedAt[id] = SystemClock.uptimeMillis();
        mPattern.add(new Dot(id));
        if (mTactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    /**
     * Share of an animation of the given length that has passed since start, from 0 to 1.
     */
    private float progress(long start, int duration) {
        return duration <= 0 ? 1f : Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) duration);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellSize();
        int patternColor = mViewMode == PatternViewMode.CORRECT ? mCorrectStateColor : mNormalStateColor;
        boolean animating = false;

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mPathWidth);
        mPaint.setColor(patternColor);
        for (int i = 1; i < mPattern.size(); i++) {
            int from = mPattern.get(i - 1).getId();
            int to = mPattern.get(i).getId();
            canvas.drawLine(centerOf(from % mDotCount), centerOf(from / mDotCount),
                    centerOf(to % mDotCount), centerOf(to / mDotCount), mPaint);
        }
        if (!mPattern.isEmpty() && (mInProgress || mReleasedAt != 0)) {
            int last = mPattern.get(mPattern.size() - 1).getId();
            float lastX = centerOf(last % mDotCount);
            float lastY = centerOf(last / mDotCount);
            float shrink = mInProgress ? 0f : progress(mReleasedAt, mPathEndAnimationDuration);
            animating = shrink < 1f;
            canvas.drawLine(lastX, lastY, mFingerX + (lastX - mFingerX) * shrink,
                    mFingerY + (lastY - mFingerY) * shrink, mPaint);
        }

        mPaint.setStyle(Paint.Style.FILL);
        for (int id = 0; id < mDotCount * mDotCount; id++) {
            float radius = cell * 0.08f;
            if (mSelectedAt[id] != 0) {
                float grown = progress(mSelectedAt[id], mDotAnimationDuration);
                animating |= grown < 1f;
                radius += cell * 0.06f * grown;
                mPaint.setColor(patternColor);
            } else {
                mPaint.setColor(mNormalStateColor);
            }
            canvas.drawCircle(centerOf(id % mDotCount), centerOf(id / mDotCount), radius, mPaint);
        }
        if (animating) {
            postInvalidateOnAnimation();
        }
    }
}
