/*
 * Builds the settings screen from rows in one layout, where each row reuses the same item ids for
 * icon, title, message and either a switch or a clickable root. Each setup method reads the
 * current value from LockerPreferences, sets the row's icon and texts to match, and then attaches
 * a listener that updates the row and applies the change when the user acts. The rows cover
 * enabling the locker, fast lock, resetting the password, rating, and fingerprint unlock, which is
 * shown only when the hardware is present. onActivityCreated runs the setup methods after
 * onCreateView has stored mRootView, which all of them read.
 */
package com.zenvanix.smartlocker.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ajalt.reprint.core.Reprint;
import com.zenvanix.smartlocker.R;
import com.zenvanix.smartlocker.component.AppLockService;
import com.zenvanix.smartlocker.component.LockerPreferences;
import com.zenvanix.smartlocker.ui.SettingsActivity;
import com.zenvanix.smartlocker.ui.SetupActivity;
import com.zenvanix.smartlocker.ui.widgets.RatingDialog;
import com.zenvanix.smartlocker.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public class SettingsFragment extends Fragment {

    private View mRootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater,
                      @Nullable ViewGroup container,
                      @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_settings,
                container,
                false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is set only under SettingsActivity; any other host keeps its own title.
        if (getActivity() instanceof SettingsActivity) {
            getActivity().setTitle(getString(R.string.settings_title));
        }
        setupLockerEnable();
        setupFastLock();
        setupResetPassword();
        setupRate();
        // Without the hardware, the fingerprint row is hidden and its switch never gets a
        // listener.
        if (Reprint.isHardwarePresent()) {
            setupFingerprint();
        } else {
            mRootView.findViewById(R.id.setting_fingerprint)
                    .setVisibility(View.GONE);
        }
    }

    /**
     * Row that starts or stops the app lock service; the shown state comes from isLockerEnabled in
     * LockerPreferences.
     */
    private void setupLockerEnable() {
        // Each setup method does nothing if it runs before onCreateView has inflated the layout.
        if (mRootView != null) {
            boolean isLockerEnabled = LockerPreferences.getInstance()
                    .isLockerEnabled();
            View lockerEnableRoot = mRootView.findViewById(R.id.setting_enable_locker);
            // Every row uses the same child ids, so lookups start from the row's own root rather
            // than from mRootView, which would return the first matching row.
            final ImageView lockerEnableIcon = lockerEnableRoot.findViewById(R.id.iv_settings_icon);
            lockerEnableIcon.setImageResource(isLockerEnabled ? R.drawable.ic_lock_closed
                    : R.drawable.ic_lock_open);
            final TextView lockerEnableTitle = lockerEnableRoot.findViewById(R.id.tv_settings_name);
            final TextView lockerEnableMessage = lockerEnableRoot.findViewById(R.id.tv_settings_message);
            final SwitchCompat lockerEnableSwitch = lockerEnableRoot.findViewById(R.id.sw_settings_state);
            // Set before the listener is attached, so this initial check does not run the handler.
            lockerEnableSwitch.setChecked(isLockerEnabled);
            // The texts are chosen from the switch state just set, which equals isLockerEnabled.
            lockerEnableTitle.setText(getString(lockerEnableSwitch.isChecked() ?
                    R.string.settings_locker_enabled_title :
                    R.string.settings_locker_disabled_title));
            lockerEnableMessage.setText(getString(lockerEnableSwitch.isChecked() ?
                    R.string.settings_locker_enabled_message :
                    R.string.settings_locker_disabled_message));

            lockerEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Changes are acted on only while the switch is pressed, so state set from
                    // code outside a touch, like the initial setChecked, does nothing here.
                    if (buttonView.isPressed()) {
                        if (isChecked) {
                            // Turning on needs usage-access permission. When checkUsagePermission
                            // returns false, the switch is put back to off and the row keeps its
                            // disabled texts and icon.
                            if (Utils.checkUsagePermission(getActivity())) {
                                Utils.startAppLockerServiceInternal(getActivity());
                                lockerEnableTitle.setText(R.string.settings_locker_enabled_title);
                                lockerEnableMessage.setText(R.string.settings_locker_enabled_message);
                                lockerEnableIcon.setImageResource(R.drawable.ic_lock_closed);
                            } else {
                                lockerEnableSwitch.setChecked(false);
                            }
                        } else {
                            // Turning off stops the service and shows the disabled texts, with no
                            // permission check.
                            Utils.stopAppLockerService(getActivity());
                            lockerEnableTitle.setText(R.string.settings_locker_disabled_title);
                            lockerEnableMessage.setText(R.string.settings_locker_disabled_message);
                            lockerEnableIcon.setImageResource(R.drawable.ic_lock_open);
                        }
                    }
                }
            });
        }
    }

    /**
     * Row for fast lock; unlike the locker row, it stores its own value in LockerPreferences on
     * every user toggle.
     */
    private void setupFastLock() {
        if (mRootView != null) {
            boolean isFastLockEnabled = LockerPreferences.getInstance().isFastLockEnabled();
            View lockerFastEnableRoot = mRootView.findViewById(R.id.setting_fast_locker);
            final ImageView lockerFastEnableIcon = lockerFastEnableRoot.findViewById(R.id.iv_settings_icon);
            lockerFastEnableIcon.setImageResource(isFastLockEnabled ? R.drawable.ic_flash_on
                    : R.drawable.ic_flash_off);
            final TextView lockerFastEnableTitle = lockerFastEnableRoot.findViewById(R.id.tv_settings_name);
            final TextView lockerFastEnableMessage = lockerFastEnableRoot.findViewById(R.id.tv_settings_message);
            final SwitchCompat lockerFastEnableSwitch = lockerFastEnableRoot.findViewById(R.id.sw_settings_state);
            lockerFastEnableSwitch.setChecked(isFastLockEnabled);
            lockerFastEnableTitle.setText(getString(lockerFastEnableSwitch.isChecked() ?
                    R.string.settings_fast_locker_enabled_title :
                    R.string.settings_fast_locker_disabled_title));
            lockerFastEnableMessage.setText(getString(lockerFastEnableSwitch.isChecked() ?
                    R.string.settings_fast_locker_enabled_message :
                    R.string.settings_fast_locker_disabled_message));

            lockerFastEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (buttonView.isPressed()) {
                        if (isChecked) {
                            lockerFastEnableTitle.setText(R.string.settings_fast_locker_enabled_title);
                            lockerFastEnableMessage.setText(R.string.settings_fast_locker_enabled_message);
                            lockerFastEnableIcon.setImageResource(R.drawable.ic_flash_on);
                            // The update event reaches EventBus only when fast lock is turned on;
                            // turning it off posts nothing.
                            EventBus.getDefault()
                                    .post(new AppLockService.UpdateEvent());
                        } else {
                            lockerFastEnableTitle.setText(R.string.settings_fast_locker_disabled_title);
                            lockerFastEnableMessage.setText(R.string.settings_fast_locker_disabled_message);
                            lockerFastEnableIcon.setImageResource(R.drawable.ic_flash_off);
                        }
                        // Both branches end here, so the stored preference follows the switch both
                        // on and off.
                        LockerPreferences.getInstance()
                                .setFastLockEnabled(isChecked);
                    }
                }
            });
        }
    }

    private void setupResetPassword() {
        if (mRootView != null) {
            // A plain row with no switch: icon, title and message are fixed, and a tap opens
            // SetupActivity.
            View itemActivateRoot = mRootView.findViewById(R.id.setting_reset_locker);
            ImageView itemActivateIcon = itemActivateRoot.findViewById(R.id.iv_settings_icon);
            itemActivateIcon.setImageResource(R.drawable.ic_lock_reset);
            TextView itemActivateTitle = itemActivateRoot.findViewById(R.id.tv_settings_name);
            itemActivateTitle.setText(R.string.settings_reset_password_title);
            TextView itemActivateMessage = itemActivateRoot.findViewById(R.id.tv_settings_message);
            itemActivateMessage.setText(R.string.settings_reset_password_message);
            RelativeLayout mRelativeLayout = itemActivateRoot.findViewById(R.id.rl_root_normal);
            mRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getActivity returns null once the fragment is detached; a tap then does
                    // nothing.
                    if (getActivity() != null) {
                        getActivity().startActivity(new Intent(getActivity(),
                                SetupActivity.class));
                    }
                }
            });
        }
    }

    /**
     * Row for fingerprint unlock; it is only called when the device has fingerprint hardware.
     */
    private void setupFingerprint() {
        if (mRootView != null) {
            // Shows as enabled only if the preference is on and a fingerprint is registered now.
            // Example: preference true with no fingerprint registered gives an unchecked switch
            // and the off icon, while the stored preference stays true.
            boolean isFingerprintEnabled = LockerPreferences.getInstance()
                    .isFingerprintEnabled() &&
                    Reprint.hasFingerprintRegistered();
            View lockerFingerprintEnableRoot = mRootView.findViewById(R.id.setting_fingerprint);
            final ImageView lockerFingerprintEnableIcon = lockerFingerprintEnableRoot.findViewById(R.id.iv_settings_icon);
            lockerFingerprintEnableIcon.setImageResource(isFingerprintEnabled ?
                    R.drawable.ic_fingerprint_on :
                    R.drawable.ic_fingerprint_off);
            final TextView lockerFingerprintEnableTitle = lockerFingerprintEnableRoot.findViewById(R.id.tv_settings_name);
            final TextView lockerFingerprintEnableMessage = lockerFingerprintEnableRoot.findViewById(R.id.tv_settings_message);
            final SwitchCompat lockerFingerprintEnableSwitch = lockerFingerprintEnableRoot.findViewById(R.id.sw_settings_state);
            lockerFingerprintEnableSwitch.setChecked(isFingerprintEnabled);
            lockerFingerprintEnableTitle.setText(getString(lockerFingerprintEnableSwitch.isChecked() ?
                    R.string.settings_fingerprint_enabled_title :
                    R.string.settings_fingerprint_disabled_title));
            lockerFingerprintEnableMessage.setText(getString(lockerFingerprintEnableSwitch.isChecked() ?
                    R.string.settings_fingerprint_enabled_message :
                    R.string.settings_fingerprint_disabled_message));

            lockerFingerprintEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (buttonView.isPressed()) {
                        if (isChecked) {
                            // Registration is checked again at the moment of the tap, since it can
                            // change while this screen is open. Without a registered fingerprint,
                            // a toast appears, the switch is reset and the preference is left
                            // unchanged.
                            if (Reprint.hasFingerprintRegistered()) {
                                lockerFingerprintEnableTitle.setText(R.string.settings_fingerprint_enabled_title);
                                lockerFingerprintEnableMessage.setText(R.string.settings_fingerprint_enabled_message);
                                lockerFingerprintEnableIcon.setImageResource(R.drawable.ic_fingerprint_on);
                                LockerPreferences.getInstance()
                                        .setFingerprintEnabled(true);
                            } else {
                                Toast.makeText(getContext(),
                                        "Please register fingerprint before",
                                        Toast.LENGTH_SHORT)
                                        .show();
                                lockerFingerprintEnableSwitch.setChecked(false);
                            }
                        } else {
                            lockerFingerprintEnableTitle.setText(R.string.settings_fingerprint_disabled_title);
                            lockerFingerprintEnableMessage.setText(R.string.settings_fingerprint_disabled_message);
                            lockerFingerprintEnableIcon.setImageResource(R.drawable.ic_fingerprint_off);
                            // Turning off needs no check and always stores false.
                            LockerPreferences.getInstance()
                                    .setFingerprintEnabled(false);
                        }

                    }
                }
            });
        }
    }

    /**
     * Same plain-row pattern as reset password, but a tap builds a RatingDialog from its builder's
     * defaults and shows it.
     */
    private void setupRate() {
        if (mRootView != null) {
            View itemActivateRoot = mRootView.findViewById(R.id.setting_rate_locker);
            ImageView itemActivateIcon = itemActivateRoot.findViewById(R.id.iv_settings_icon);
            itemActivateIcon.setImageResource(R.drawable.ic_star);
            TextView itemActivateTitle = itemActivateRoot.findViewById(R.id.tv_settings_name);
            itemActivateTitle.setText(R.string.settings_rate_locker_title);
            TextView itemActivateMessage = itemActivateRoot.findViewById(R.id.tv_settings_message);
            itemActivateMessage.setText(R.string.settings_rate_locker_message);
            RelativeLayout mRelativeLayout = itemActivateRoot.findViewById(R.id.rl_root_normal);
            mRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final RatingDialog ratingDialog = new RatingDialog.Builder(getActivity()).build();
                    ratingDialog.show();
                }
            });
        }
    }
}
