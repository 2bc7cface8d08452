/*
 * Shows a compact progress dialog with its own layout and message text. The message is kept in a
 * field until onCreate inflates the text view, and after that it is written through directly.
 * dismiss does nothing while the owning Activity is going away and swallows errors, and the static
 * show builds the dialog and shows it.
 */
package com.zenvanix.smartlocker.ui.widgets;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.zenvanix.smartlocker.R;

public class SmartProgressDialog extends ProgressDialog {

    private String messageToSet;
    private TextView message;

    public SmartProgressDialog(Context context, String message) {
        super(context, R.style.CompactDialogTheme);

        messageToSet = message;

        // Only this constructor makes the dialog non-cancelable; the one-argument one keeps the
        // default and starts with the loading string.
        setCancelable(false);
    }

    public SmartProgressDialog(Context context) {
        super(context, R.style.CompactDialogTheme);

        messageToSet = context.getResources().getString(R.string.loading);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.smart_dialog_screen);

        message = findViewById(R.id.message);
        message.setText(messageToSet);
    }

    @Override
    public void setMessage(CharSequence newMessage) {
        // Stored so that a message set before onCreate still appears once the view exists.
        messageToSet = newMessage != null ? newMessage.toString() : null;

        if (message != null) {
            message.setText(newMessage);
        }
    }

    @Override
    public void dismiss() {
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            // isDestroyed exists only from API 17; older versions fall back to isFinishing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? activity.isDestroyed() : activity.isFinishing()) {
                return;
            }
        }
        if (isShowing()) {
            try {
                super.dismiss();
            } catch (Exception e) {
            }
        }
    }

    public static SmartProgressDialog show(Context context, CharSequence message) {
        SmartProgressDialog pd = get(context, message);
        try {
            pd.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pd;
    }

    public static SmartProgressDialog get(Context context, CharSequence message) {
        // Uses the one-argument constructor, so the dialog stays cancelable and the loading text
        // is replaced by the given message.
        SmartProgressDialog pd = new SmartProgressDialog(context);
        pd.setMessage(message);

        return pd;
    }

}
