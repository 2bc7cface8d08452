/*
 * Typed getters and setters over one private SharedPreferences file that holds the locker's
 * settings. init must run before getInstance, which otherwise throws IllegalStateException, and
 * calling init again replaces the instance. Each getter supplies a default for a value never
 * written (null for the locked apps). Every setter except setLockedApps writes with apply.
 */
package com.zenvanix.smartlocker.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class LockerPreferences {

    private static final String SHARED_PREFERENCES_KEY = "com.zenvanix.smartlocker.SHARED_PREFERENCES_KEY";
    private static LockerPreferences instance;

    /**
     * Call this with any context before the first getInstance; each call builds a fresh wrapper
     * over the same file.
     */
    public static void init(Context context) {
        instance = new LockerPreferences(context);
    }

    private SharedPreferences sharedPreferences;
    private LockerPreferences(Context context){
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    public static LockerPreferences getInstance(){
        if(instance == null) {
            throw new IllegalStateException("LockerPreference must be init");
        }
        return instance;
    }

    /**
     * Stored values are found only through these exact key strings; changing one makes earlier
     * data read back as its default.
     */
    private static final String KEY_LOCKER_ENABLED = "com.zenvanix.smartlocker.KEY_LOCKER_ENABLED";
    private static final String KEY_LOCKER_SETUP_COMPLETE = "com.zenvanix.smartlocker.KEY_LOCKER_SETUP_COMPLETE";
    private static final String KEY_FAST_LOCK_ENABLE = "com.zenvanix.smartlocker.KEY_FAST_LOCK_ENABLE";
    private static final String KEY_LOCKED_APPS = "com.zenvanix.smartlockerKEY_LOCKED_APPS";
    private static final String KEY_CURRENT_BACKGROUND_COLOR = "com.zenvanix.smartlockerKEY_CURRENT_BACKGROUND_COLOR";
    private static final String KEY_FINGERPRINT_ENABLED = "com.zenvanix.smartlockerKEY_FINGERPRINT_ENABLED";

    @SuppressLint("ApplySharedPref")
    public void setLockedApps(Set<String> lockedApps) {
        // commit writes to disk before returning, so the list is stored even if the process ends
        // right after. The other setters use apply, which returns first and writes later.
        sharedPreferences.edit().putStringSet(KEY_LOCKED_APPS, lockedApps).commit();
    }

    public Set<String> getLockedApps() {
        // Returns null, not an empty set, when nothing was ever stored. The returned set belongs
        // to SharedPreferences and must not be modified, which is why AppLockService copies it.
        return sharedPreferences.getStringSet(KEY_LOCKED_APPS, null);
    }

    public boolean isLockerEnabled() {
        return sharedPreferences.getBoolean(KEY_LOCKER_ENABLED, false);
    }

    public void setLockerEnabled(boolean value) {
        sharedPreferences.edit().putBoolean(KEY_LOCKER_ENABLED, value).apply();
    }

    public boolean isLockerSetupComplete() {
        return sharedPreferences.getBoolean(KEY_LOCKER_SETUP_COMPLETE, false);
    }

    /**
     * This can only set the flag; nothing here clears it again.
     */
    public void setLockerSetupComplete() {
        sharedPreferences.edit().putBoolean(KEY_LOCKER_SETUP_COMPLETE, true).apply();
    }

    private static final String PATTERN_KEY = "com.zenvanix.smartlocker.PATTERN_KEY";
    public void setLockerPattern(String value) {
        sharedPreferences.edit().putString(PATTERN_KEY, value).apply();
    }

    /**
     * An empty result means no pattern has been saved.
     */
    public String getLockerPattern() {
        return sharedPreferences.getString(PATTERN_KEY, "");
    }

    private static final String PIN_KEY = "com.zenvanix.smartlocker.PIN_KEY";
    public void setLockerPin(String value) {
        sharedPreferences.edit().putString(PIN_KEY, value).apply();
    }

    public String getLockerPin() {
        return sharedPreferences.getString(PIN_KEY, "");
    }

    private static final String LOCK_METHOD = "com.zenvanix.smartlocker.LOCK_METHOD";
    /**
     * Stored through setLockMethod; getLockMethod yields 0, which is neither of these, until a
     * method is chosen.
     */
    public static final int PATTERN_METHOD = 101;
    public static final int PIN_METHOD = 102;
    public void setLockMethod(int method) {
        sharedPreferences.edit().putInt(LOCK_METHOD, method).apply();
    }

    public int getLockMethod() {
        return sharedPreferences.getInt(LOCK_METHOD, 0);
    }

    private static final String RECOVERY_QUESTION_KEY = "com.zenvanix.smartlocker.RECOVERY_QUESTION_KEY";
    public void setRecoveryQuestion(String question) {
        sharedPreferences.edit().putString(RECOVERY_QUESTION_KEY, question).apply();
    }

    public String getRecoveryQuestion() {
        return sharedPreferences.getString(RECOVERY_QUESTION_KEY, "");
    }

    private static final String RECOVERY_ANSWER_KEY = "com.zenvanix.smartlocker.RECOVERY_ANSWER_KEY";
    public void setRecoveryAnswer(String answer) {
        sharedPreferences.edit().putString(RECOVERY_ANSWER_KEY, answer).apply();
    }

    public String getRecoveryAnswer() {
        return sharedPreferences.getString(RECOVERY_ANSWER_KEY, "");
    }

    private static final String LOCK_COUNT = "com.zenvanix.smartlocker.LOCK_COUNT";
    public static final int LOCK_COUNT_LIMIT = 3;
    public int getLockCount() {
        return sharedPreferences.getInt(LOCK_COUNT, 0);
    }

    public void setLockCount(int lockCount) {
        sharedPreferences.edit().putInt(LOCK_COUNT, lockCount).apply();
    }

    public boolean isFastLockEnabled() {
        return sharedPreferences.getBoolean(KEY_FAST_LOCK_ENABLE, false);
    }

    public void setFastLockEnabled(boolean value) {
        sharedPreferences.edit().putBoolean(KEY_FAST_LOCK_ENABLE, value).apply();
    }
    
    /**
     * Values for the background setting; BACKGROUND_NONE is also what getCurrentBackgroundColor
     * returns before any choice is saved.
     */
    public static final int BACKGROUND_NONE = -1;
    public static final int DARK_BACKGROUND = 0;
    public static final int LIGHT_BACKGROUND = 1;
    public int getCurrentBackgroundColor() {
        return sharedPreferences.getInt(KEY_CURRENT_BACKGROUND_COLOR, BACKGROUND_NONE);
    }

    public void setCurrentBackgroundColor(int value) {
        sharedPreferences.edit().putInt(KEY_CURRENT_BACKGROUND_COLOR, value).apply();
    }

    public boolean isFingerprintEnabled() {
        // Defaults to true, so fingerprint use stays on until it is explicitly turned off.
        return sharedPreferences.getBoolean(KEY_FINGERPRINT_ENABLED, true);
    }

    public void setFingerprintEnabled(boolean value) {
        sharedPreferences.edit().putBoolean(KEY_FINGERPRINT_ENABLED, value).apply();
    }
}
