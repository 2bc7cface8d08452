/*
 * Shows a full-screen overlay that covers a locked app until the user enters the stored pattern or
 * PIN, passes a fingerprint scan, or answers the recovery question. The constructor reads
 * LockerPreferences to pick the pattern or PIN layout and the text color, then fills in the locked
 * app's icon and label. When fingerprint unlock is enabled and usable, it also registers on the
 * default EventBus and starts FingerprintActivity, whose results come back as UnlockEvent and
 * ScanEvent. Every successful path ends in unlockApp, which may notify AppLockService before
 * dismissing. onDetachedFromWindow undoes the bus registration and the listener wiring.
 */
package com.zenvanix.smartlocker.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.ResourceUtils;
import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.Reprint;
import com.zenvanix.smartlocker.R;
import com.zenvanix.smartlocker.checker.models.App;
import com.zenvanix.smartlocker.component.AppLockService;
import com.zenvanix.smartlocker.component.LockerPreferences;
import com.zenvanix.smartlocker.ui.FingerprintActivity;
import com.zenvanix.smartlocker.ui.SetupActivity;
import com.zenvanix.smartlocker.utils.PatternUtils;
import com.zenvanix.smartlocker.utils.Utils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LockDialog extends Dialog {

    private PatternLockView mPatternLockView;
    /**
     * White on a dark background and black otherwise. It must be set before initPattern or
     * initPin, because both read it, and a failed background load later switches it to black.
     */
    private int mTextColor;
    private PinLockView mPinLockView;
    private App mLockedApp;
    /**
     * Wrong pattern or PIN entries so far, shared by both listeners and only ever incremented;
     * from the third failure on, the recovery icon is shown.
     */
    private int lockFailCount;
    /**
     * Set to true by a correct recovery answer or through setIsUnlocked, and read by callers
     * through getIsUnlocked.
     */
    private boolean isUnlocked;
    private ImageView mLogo;
    private TextView mTitle;
    private AppCompatImageView mRecoveryImage;
    private AppCompatImageView mFingerprintImage;
    private LinearLayout mRecoveryLayout;
    private LinearLayout mLockLayout;
    private TextView mMessage;


    public LockDialog(@NonNull final Context context, App app) {
        super(context, R.style.LockerStyle);

        mLockedApp = app;
        // Touching outside and the default cancel are both disabled, so the key listener below is
        // the only way Back leaves the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (getWindow() != null) {

            //if the Android is Oreo or above
            if (Utils.ATLEAST_O) {
                // An overlay window type lets the dialog draw over other apps without an Activity;
                // TYPE_APPLICATION_OVERLAY is the type apps must use from Oreo on.
                getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }

            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Back sends the user to the home screen; every key event is consumed
            setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dismiss();

                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        // NEW_TASK is required because the context may not be an Activity.
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(homeIntent);
                    }

                    return true;
                }
            });


            // Resolved before setContentView, because initPattern and initPin color their views
            // with mTextColor.
            if (isDarkBackground()) {
                mTextColor = context.getResources().getColor(R.color.white);
            } else {
                mTextColor = context.getResources().getColor(R.color.black);
            }
            // Both layouts must contain tv_title, tv_message, iv_logo, iv_recovery, iv_finger_scan
            // and bottom_layout, since those are looked up from mLockLayout whichever method is
            // active.
            if (LockerPreferences.getInstance().getLockMethod() == LockerPreferences.PATTERN_METHOD) {
                setContentView(R.layout.dialog_view_pattern);
                mLockLayout = findViewById(R.id.lock_view_pattern);
                initPattern();

            } else {
                setContentView(R.layout.dialog_view_pin);
                mLockLayout = findViewById(R.id.lock_view_pin);

                initPin();
            }

            ImageView background = findViewById(R.id.iv_background);
            // When no stored image exists, the background the layout defines stays in place.
            Bitmap image = Utils.getBackgroundFromFile(context);
            if (image != null) {
                Glide.with(context)
                        .load(image)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Only views colored after this callback pick up black; the title,
                                // message and icons colored below keep their color.
                                mTextColor = context.getResources().getColor(R.color.black);
                                // Returning false lets Glide go on with its default failure
                                // handling for the target.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(background);
            }

            mRecoveryLayout = findViewById(R.id.lock_view_recovery);

            mTitle = mLockLayout.findViewById(R.id.tv_title);
            mMessage = mLockLayout.findViewById(R.id.tv_message);
            mLogo = mLockLayout.findViewById(R.id.iv_logo);
            mRecoveryImage = mLockLayout.findViewById(R.id.iv_recovery);
            mFingerprintImage = mLockLayout.findViewById(R.id.iv_finger_scan);

            mLockLayout.findViewById(R.id.bottom_layout).setVisibility(View.GONE);

            try
            {
                // If the package can't be found, the logo keeps the layout's default image.
                Drawable icon = getContext().getPackageManager().getApplicationIcon(mLockedApp.getPackageName());
                mLogo.setImageDrawable(icon);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String applicationName = null;
            try {
                applicationName = getContext().getPackageManager().getApplicationLabel(getContext().getPackageManager().getApplicationInfo(mLockedApp.getPackageName(), PackageManager.GET_META_DATA)).toString();
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Stays null when the label lookup fails, which leaves the layout's title text
            // unchanged.
            if (applicationName != null) {
                mTitle.setText(applicationName);
            }
            mTitle.setTextColor(mTextColor);
            mMessage.setTextColor(mTextColor);

            mRecoveryImage.setColorFilter(mTextColor);
            mFingerprintImage.setColorFilter(mTextColor);

            // Fingerprint unlock is offered only when the preference is on, a sensor exists, and
            // at least one fingerprint is enrolled. Registering before the activity starts ensures
            // its first event is received, and the isRegistered check avoids registering the same
            // subscriber twice.
            if (LockerPreferences.getInstance().isFingerprintEnabled() && Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered()){
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this);
                }

                Intent intent = new Intent(context, FingerprintActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            else {
                mFingerprintImage.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Maps the background preference to dark or light; any unknown value throws, which makes the
     * constructor fail.
     */
    private boolean isDarkBackground() {
        boolean isDark;
        switch(LockerPreferences.getInstance().getCurrentBackgroundColor()){
            case LockerPreferences.DARK_BACKGROUND :
                isDark = true;
                break;
            case LockerPreferences.LIGHT_BACKGROUND :
            case LockerPreferences.BACKGROUND_NONE : isDark = false;
                break;
            default : throw new IllegalStateException("Color not defined");
        }
        return isDark;
    }

    public boolean getIsUnlocked() {
        return isUnlocked;
    }

    public void setIsUnlocked(boolean value) {
        this.isUnlocked = value;
    }

    private void initPattern()  {
        mPatternLockView = findViewById(R.id.pattern_lock_view);
        // A 3x3 grid. The normal and correct states both use mTextColor, so a drawn path matches
        // the text, and the listener checks the pattern only once the gesture is complete.
        mPatternLockView.setDotCount(3);
        mPatternLockView.setPathWidth((int) ResourceUtils.getDimensionInPx(getContext(), R.dimen.pattern_lock_path_width));
        mPatternLockView.setAspectRatioEnabled(true);
        mPatternLockView.setAspectRatio(2);
        mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
        mPatternLockView.setDotAnimationDuration(150);
        mPatternLockView.setPathEndAnimationDuration(100);
        mPatternLockView.setTactileFeedbackEnabled(false);
        mPatternLockView.setNormalStateColor(mTextColor);
        mPatternLockView.setCorrectStateColor(mTextColor);
        mPatternLockView.addPatternLockListener(mPatternLockViewListener);
    }

    private void initPin() {

        mPinLockView = findViewById(R.id.pin_lock_view);

        IndicatorDots mIndicatorDots = findViewById(R.id.indicator_dots);

        // Light dots on a dark background and dark dots otherwise, mirroring the text color
        // choice.
        if (isDarkBackground()) {
            mIndicatorDots.setLightDrawable();
        }
        else {
            mIndicatorDots.setDarkDrawable();
        }
        mPinLockView.attachIndicatorDots(mIndicatorDots);
        mPinLockView.setPinLockListener(mPinLockListener);
        // With a length of 4, onComplete fires as soon as the fourth digit is entered.
        mPinLockView.setPinLength(4);
        mPinLockView.setTextColor(mTextColor);
    }

    private PatternLockViewListener mPatternLockViewListener = new PatternLockViewListener() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            // The drawn pattern is converted by patternToSha1String and compared as a string, so
            // the stored pattern must be in the same form.
            if (PatternUtils.patternToSha1String(pattern).equals(LockerPreferences.getInstance().getLockerPattern())) {
                unlockApp();
            } else {
                // The check runs before the increment: the first and second failures see 0 and 1,
                // so the recovery icon appears on the third failure and stays visible. Each later
                // failure just replaces the click listener.
                if (lockFailCount > 1) {
                    mRecoveryImage.setVisibility(View.VISIBLE);
                    mRecoveryImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showRecovery();
                        }
                    });
                }
                // The pattern is cleared at once, the failure text shows in the wrong-entry color,
                // and after 1000 ms the prompt returns in mTextColor.
                mPatternLockView.clearPattern();
                setMessage(getContext().getString(R.string.pattern_unlock_failed), getContext().getResources().getColor(R.color.text_wrong));

                setMessageDelayed(getContext().getString(R.string.pattern_unlock_message), 1000, mTextColor);

                lockFailCount ++;
            }
        }

        @Override
        public void onCleared() {
        }
    };

    private PinLockListener mPinLockListener = new PinLockListener() {

        @Override
        public void onComplete(String pin) {
            // The stored PIN is compared as plain text with the entered PIN.
            if (LockerPreferences.getInstance().getLockerPin().equals(pin)) {
                unlockApp();

            } else {
                if(lockFailCount > 1) {
                    mRecoveryImage.setVisibility(View.VISIBLE);
                    mRecoveryImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showRecovery();
                        }
                    });
                }
                // Same reset, message and counter steps as the pattern path, so both methods share
                // one failure count.
                mPinLockView.resetPinLockView();
                setMessage(getContext().getString(R.string.pin_unlock_failed), getContext().getResources().getColor(R.color.text_wrong));
                setMessageDelayed(getContext().getString(R.string.pin_unlock_message), 1000, mTextColor);
                lockFailCount ++;
            }
        }

        @Override
        public void onEmpty() {

        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {

        }
    };

    /**
     * Replaces the lock view with the question screen. The reset button follows whether the answer
     * field is empty, a wrong answer shakes the question, and a right one opens SetupActivity and
     * closes the dialog.
     */
    private void showRecovery() {
        mLockLayout.setVisibility(View.GONE);
        mRecoveryLayout.setVisibility(View.VISIBLE);
        final Button mResetButton = mRecoveryLayout.findViewById(R.id.btn_reset);

        TextView passwordForgotTitle = findViewById(R.id.tv_password_forgot);
        passwordForgotTitle.setTextColor(mTextColor);

        final EditText mAnswerText = mRecoveryLayout.findViewById(R.id.et_reset_answer);
        // Tints the field's background, such as its underline, so it matches the text color on the
        // current background.
        mAnswerText.getBackground().setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);
        mAnswerText.setTextColor(mTextColor);
        mAnswerText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable)) {
                    mResetButton.setEnabled(false);
                }
                else {
                    mResetButton.setEnabled(true);
                }
            }
        });

        final TextView mQuestionText = mRecoveryLayout.findViewById(R.id.tv_reset_question);
        mQuestionText.setTextColor(mTextColor);

        mQuestionText.setText(LockerPreferences.getInstance().getRecoveryQuestion());
        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // String.equals makes the match exact, including letter case and whitespace.
                if (!mAnswerText.getText().toString().equals(LockerPreferences.getInstance().getRecoveryAnswer())) {
                    Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                    mQuestionText.startAnimation(shake);
                }
                else {
                    // The flag is set before dismiss(), so it already reads true when the dialog
                    // goes away.
                    setIsUnlocked(true);
                    Intent intent = new Intent(getContext(), SetupActivity.class) ;
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                    dismiss();
                }
            }
        });
    }


    /**
     * MAIN thread mode makes the UI work in unlockApp run on the main thread whatever thread
     * posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockEvent(UnlockEvent event){
        unlockApp();
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onScanEvent(ScanEvent event) {
        // The current message is captured first so it can be put back 1500 ms later, after any
        // reason, including those not handled in the switch.
        CharSequence oldMessage = mMessage.getText();
        switch (event.mFailureReason) {
            case SENSOR_FAILED :
                setMessage("Not recognized", getContext().getResources().getColor(R.color.text_wrong));
                break;
            case AUTHENTICATION_FAILED :
                setMessage("Authentication failed", getContext().getResources().getColor(R.color.text_wrong));
                break;
            case TIMEOUT :
            // A timeout or lockout only hides the fingerprint icon; the pattern or PIN can still
            // be used.
            case LOCKED_OUT :
                if (mFingerprintImage != null) {
                    mFingerprintImage.setVisibility(View.GONE);
                }
                break;
        }

        setMessageDelayed(oldMessage.toString(), 1500, mTextColor);
    }

    /**
     * Carries no data; receiving one unlocks just as a correct entry does.
     */
    public static class UnlockEvent{

    }
    public static class ScanEvent{
        /**
         * The failure reason reported by Reprint, which selects the message or icon change in
         * onScanEvent.
         */
        public AuthenticationFailureReason mFailureReason;

    }

    private void unlockApp() {

        //only in this scenario the unlocked package is reported to the lock service
        if(!LockerPreferences.getInstance().isFastLockEnabled() && !(mLockedApp.getPackageName().equals(getContext().getPackageName()))) {
            AppLockService.UpdateEvent updateEvent = new AppLockService.UpdateEvent();
            updateEvent.setLockablePackage(mLockedApp.getPackageName());
            EventBus.getDefault().post(updateEvent);

            int lockCount = LockerPreferences.getInstance().getLockCount();
            // Counts unlocks up to LOCK_COUNT_LIMIT and shows the info toast on each counted
            // unlock. A count one below the limit is raised to the limit with a final toast, and
            // after that neither the count nor the toast changes.
            if(lockCount < LockerPreferences.LOCK_COUNT_LIMIT) {
                ++lockCount;
                //save the lockCount
                LockerPreferences.getInstance().setLockCount(lockCount);
                Toast.makeText(getContext(), R.string.unlock_info_message, Toast.LENGTH_LONG).show();
            }

        }
        dismiss();
    }

    private void setMessage(String newMessage, int color) {
        if (mMessage != null) {
            mMessage.setTextColor(color);
            mMessage.setText(newMessage);
        }
    }

    private void setMessageDelayed(final String newMessage, long delayMillis, final int color) {
        // The Handler is bound to the calling thread's looper, which is the main thread for every
        // caller here. The runnable is not cancelled on dismissal, so it can still run afterwards
        // against the detached view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMessage != null) {
                    setMessage(newMessage, color);
                }
            }
        }, delayMillis);
    }

    @Override
    public void onDetachedFromWindow() {
        // Unregistering here matches the conditional registration in the constructor, and
        // finishAll closes any fingerprint screen that is still open.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        FingerprintActivity.finishAll();
        if (mPinLockListener != null && mPinLockView != null) {
            mPinLockListener = null;
            mPinLockView = null;
        }
        if (mPatternLockViewListener != null && mPatternLockView != null) {
            // Only the pattern listener is detached from its view; for the PIN, only the
            // references are dropped.
            mPatternLockView.removePatternLockListener(mPatternLockViewListener);
        }

        super.onDetachedFromWindow();

    }


}
