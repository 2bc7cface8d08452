package com.zenvanix.smartlocker.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.zenvanix.smartlocker.ui.fragments.SetupPatternFragment;

/**
 * Hosts the setup steps: pattern or PIN, then the recovery question.
 */
public class SetupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first step is added only on a fresh start. After recreation the current step is
        // restored.
        if (savedInstanceState == null) {
            pushFragment(SetupPatternFragment.class);
        }
    }

    /**
     * Swaps the current step for another in place, as the pattern and PIN screens do.
     */
    public void pushFragment(Class<? extends Fragment> fragmentClass) {
        // Without a back stack entry, back leaves setup instead of returning to the replaced step.
        pushFragment(fragmentClass, false, false);
    }

    /**
     * @param addToBackStack Back returns to the current step.
     * @param animate        The new step slides in.
     */
    public void pushFragment(Class<? extends Fragment> fragmentClass, boolean addToBackStack, boolean animate) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            // Enter and exit animations for the push, then the same pair again for popping it with
            // back.
            transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
        // A new instance per push, made from the class name, so each step class needs a public
        // no-argument constructor.
        transaction.replace(android.R.id.content, Fragment.instantiate(this, fragmentClass.getName()));
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
