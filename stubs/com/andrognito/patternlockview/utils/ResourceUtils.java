/*
 * Stand-in for the PatternLockView library, which no registry here serves: written from this
 * app's calls.
 */
package com.andrognito.patternlockview.utils;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.v4.content.ContextCompat;

public class ResourceUtils {

    private ResourceUtils() {}

    public static float getDimensionInPx(Context context, @DimenRes int dimenRes) {
        return context.getResources().getDimension(dimenRes);
    }

    public static int getColor(Context context, @ColorRes int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
