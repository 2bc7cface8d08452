/*
 * Hosts a fragment container below a navigation bar. On a fresh start before setup is complete, it
 * puts the app selection in the container with no back stack entry. The buttons either swap in the
 * selection or recovery fragment on the back stack, or start the settings screen. The selection
 * fragment hides the bar through hideNavigation(), and the back-stack listener shows it again and
 * restores the title whenever the container holds anything else.
 */
package com.zenvanix.smartlocker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.zenvanix.smartlocker.R;
import com.zenvanix.smartlocker.component.LockerPreferences;
import com.zenvanix.smartlocker.ui.fragments.RecoveryFragment;
import com.zenvanix.smartlocker.ui.fragments.SelectionFragment;

/**
 * Launcher screen. Before setup it opens on the app selection; afterwards it shows the navigation
 * to the app selection, the settings and the recovery screen.
 */
public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, FragmentManager.OnBackStackChangedListener {

    private View mNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mNavigation = findViewById(R.id.navigation);
        findViewById(R.id.btn_nav_apps).setOnClickListener(this);
        findViewById(R.id.btn_nav_settings).setOnClickListener(this);
        findViewById(R.id.btn_nav_recovery).setOnClickListener(this);
        // Registered before any transaction, so every pop from a pushed fragment reaches
        // onBackStackChanged.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // savedInstanceState is null only on a fresh start; after recreation the fragment manager
        // restores the container itself, and replacing it would throw that fragment away.
        if (savedInstanceState == null && !LockerPreferences.getInstance().isLockerSetupComplete()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new SelectionFragment())
                    .commit();
        }
    }

    /**
     * Called by SelectionFragment, which takes the whole screen.
     */
    public void hideNavigation() {
        mNavigation.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_nav_apps:
                showFragment(new SelectionFragment());
                break;
            case R.id.btn_nav_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.btn_nav_recovery:
                showFragment(new RecoveryFragment());
                break;
        }
    }

    /**
     * Each push goes on the back stack, so Back returns to the screen that was there before.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Back from the app selection brings the navigation and the app's title back.
     */
    @Override
    public void onBackStackChanged() {
        // Checks what now fills the container, not what was popped; while the selection is still
        // on top, the bar stays hidden.
        if (!(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SelectionFragment)) {
            mNavigation.setVisibility(View.VISIBLE);
            setTitle(R.string.app_name);
        }
    }
}
