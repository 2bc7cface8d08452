/*
 * Builds a Toast whose view is a plain TextView, white on the primary colour with 16dp padding,
 * optionally with the launcher icon at its start.
 */
package com.zenvanix.smartlocker.ui.widgets;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvanix.smartlocker.R;

/**
 * A toast in the app's colours, with the app's icon before the message when asked.
 */
public class MDToast {

    /**
     * Only the static factory is meant to be used.
     */
    private MDToast() {}

    public static Toast makeText(Context context, String message, int duration, boolean withIcon) {
        // Converts 16dp to pixels: at a density of 2.0 this gives 32px, and the cast truncates any
        // fraction.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(ContextCompat.getColor(context, R.color.white));
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        view.setPadding(padding, padding, padding, padding);
        if (withIcon) {
            view.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_launcher, 0, 0, 0);
            view.setCompoundDrawablePadding(padding);
        }
        // The toast is returned without being shown, so callers must call show() on it.
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }
}
