/*
 * Dialog with a single rating bar. The first change to the rating, whatever its value, opens the
 * store page for this app's package name and closes the dialog. Instances come only from the
 * Builder.
 */
package com.zenvanix.smartlocker.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatDialog;
import android.widget.RatingBar;

import com.zenvanix.smartlocker.R;

/**
 * Asks for a rating; any rating opens this app's store page.
 */
public class RatingDialog extends AppCompatDialog {

    private RatingDialog(Context context) {
        super(context);
        setTitle(R.string.rating_title);
        setContentView(R.layout.dialog_rating);
        RatingBar ratingBar = findViewById(R.id.rating_bar);
        // Fires on any change, including one made from code, because fromUser is not checked; the
        // settings test triggers it with setRating(5).
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getContext().getPackageName()));
                // The dialog's context need not be an activity, and starting an activity from a
                // non-activity context requires the new-task flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                dismiss();
            }
        });
    }

    /**
     * Holds only the context; each build() call creates a new dialog and does not show it.
     */
    public static class Builder {

        private final Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public RatingDialog build() {
            return new RatingDialog(mContext);
        }
    }
}
