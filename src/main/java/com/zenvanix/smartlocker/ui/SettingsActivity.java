/*
 * Shows SettingsFragment as the whole content of the window.
 */
package com.zenvanix.smartlocker.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zenvanix.smartlocker.ui.fragments.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the fragment manager brings the settings
        // fragment back by itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
