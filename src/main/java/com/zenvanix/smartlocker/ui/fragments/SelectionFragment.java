/*
 * Lists installed apps with a checkbox each so the user can mark which ones to lock, then saves
 * the marked package names and opens SetupActivity. onActivityCreated shows a progress dialog and
 * loads the app list on a background thread. When loading finishes, a Runnable is posted to the
 * main-thread Handler, and completeUi then builds the RecyclerView and shows the lock button. Row
 * taps flip the locked flag on the LockableApp objects held in mLockableApps, and the lock button
 * reads those same objects, so the selection lives in the model list, not in the row views. All of
 * this runs only when the host is MainActivity.
 */
package com.zenvanix.smartlocker.ui.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvanix.smartlocker.R;
import com.zenvanix.smartlocker.component.LockableApp;
import com.zenvanix.smartlocker.component.LockerPreferences;
import com.zenvanix.smartlocker.ui.MainActivity;
import com.zenvanix.smartlocker.ui.SetupActivity;
import com.zenvanix.smartlocker.ui.widgets.SmartProgressDialog;
import com.zenvanix.smartlocker.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectionFragment extends Fragment {

    private View mRootView;

    /**
     * Posted to mHandler when loading finishes, so completeUi runs on the Handler's thread rather
     * than on the loader's thread.
     */
    private Runnable mRunnable;

    private Handler mHandler;
    private FloatingActionButton mLockFab;
    private SmartProgressDialog mSmartProgressDialog;

    private List<LockableApp> mLockableApps;

    public SelectionFragment() {
        // Starts empty so the field is never null before the background load replaces it.
        mLockableApps = new ArrayList<>();
        // Created in the constructor, so it binds to the looper of the thread that builds the
        // fragment, normally the main thread, which is where completeUi must touch views.
        mHandler = new Handler();
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater,
                      @Nullable ViewGroup container,
                      @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_selection,
                container,
                false);
        return mRootView;
    }

    /**
     * The adapter keeps the caller's list rather than a copy, so its sort and every later lock
     * toggle are seen through mLockableApps as well.
     */
    private class SelectionAdapter
            extends RecyclerView.Adapter<SelectionAdapter.SelectionVH> {

        private List<LockableApp> mInstalledApps;

        SelectionAdapter(List<LockableApp> installedApps,
                         LockableApp.Comparator comparator) {
            mInstalledApps = installedApps;
            // Sorts in place, which reorders mLockableApps itself; the lock button only gathers a
            // set, so the order does not matter there.
            Collections.sort(mInstalledApps,
                    comparator);
        }

        @Override
        public int getItemCount() {
            return mInstalledApps.size();
        }

        @Override
        public SelectionVH onCreateViewHolder(ViewGroup parent,
                                              int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_selection,
                            parent,
                            false);
            return new SelectionAdapter.SelectionVH(v);
        }

        @Override
        public void onBindViewHolder(final SelectionVH holder, int position) {
            final LockableApp app = mInstalledApps.get(position);
            holder.mAppTitle.setText(app.getName());
            holder.mAppIcon.setImageDrawable(app.getIcon());
            // Set on every bind because view holders are recycled; without it, a reused row would
            // show the previous app's checkbox state.
            holder.mAppLock.setChecked(app.isLocked());
            // A tap anywhere on the row toggles the app: the model flag is flipped first and the
            // checkbox is then set from it, so model and view stay in step.
            holder.mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.setLocked(!app.isLocked());
                    holder.mAppLock.setChecked(app.isLocked());
                }
            });
        }

        class SelectionVH extends RecyclerView.ViewHolder {
            ImageView mAppIcon;
            CheckBox mAppLock;
            TextView mAppTitle;
            RelativeLayout mRootView;

            SelectionVH(View itemView) {
                super(itemView);
                mAppIcon = itemView.findViewById(R.id.iv_app_icon);
                mAppLock = itemView.findViewById(R.id.cb_app_lock);
                mAppTitle = itemView.findViewById(R.id.tv_app_name);
                mRootView = itemView.findViewById(R.id.rl_root_view);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // For any other host the whole block is skipped: no loading happens and the lock button is
        // never set up.
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.hideNavigation();
            activity.setTitle(getString(R.string.selection_title));
            mLockFab = mRootView.findViewById(R.id.fab_lock);
            // Hidden until the list is ready, so the button cannot be pressed on an empty or
            // half-loaded list.
            mLockFab.setVisibility(View.GONE);

            mSmartProgressDialog = SmartProgressDialog.show(getActivity(),
                    getResources().getString(R.string.loading));
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    completeUi();
                }
            };
            // The load runs off the main thread, and its return value replaces mLockableApps. The
            // finish listener only posts mRunnable, which hands control back to the main thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mLockableApps = Utils.getInstalledApps(getActivity(),
                            new Utils.OnFinishListener() {
                                @Override
                                public void onFinish() {
                                    mHandler.post(mRunnable);
                                }
                            });
                }
            });
        }
    }

    private void completeUi() {
        // Loading can finish after the user has left this screen; returning here keeps a finished
        // or missing activity's views and dialog untouched.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (mSmartProgressDialog != null && mSmartProgressDialog.isShowing()) {
            mSmartProgressDialog.dismiss();
        }
        // An empty result only shows a toast, and setup carries on, so the screen shows no rows
        // but still offers the lock button.
        if (mLockableApps != null && mLockableApps.size() == 0) {
            Toast.makeText(getActivity(),
                    R.string.load_install_apps_failed,
                    Toast.LENGTH_SHORT).show();
        }
        RecyclerView mAppsRecycler = mRootView.findViewById(R.id.rv_selection_apps);
        mAppsRecycler.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mAppsRecycler.setLayoutManager(layoutManager);

        LockableApp.Comparator comparator = new LockableApp.Comparator();
        SelectionAdapter mAdapter = new SelectionAdapter(mLockableApps,
                comparator);
        mAppsRecycler.setAdapter(mAdapter);

        mLockFab.setVisibility(View.VISIBLE);
        mLockFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A set of package names, so an app that appears twice is stored once. Example: A
                // locked, B unlocked and C locked give {A, C}.
                final Set<String> lockedApps = new HashSet<>();
                for (LockableApp lockableApp : mLockableApps) {
                    if (lockableApp.isLocked()) {
                        lockedApps.add(lockableApp.getPackageName());
                    }
                }
                // With nothing marked, only a toast appears and the stored locked set is left as
                // it was.
                if (lockedApps.size() == 0) {
                    Toast.makeText(getActivity(),
                            R.string.no_app_selected,
                            Toast.LENGTH_SHORT).show();
                } else {
                    LockerPreferences.getInstance().setLockedApps(lockedApps);
                    startActivity(new Intent(getActivity(),
                            SetupActivity.class));
                }
            }
        });
    }

    @Override
    public void onDetach() {
        // Dismissed here as well, so the dialog does not stay on screen if the fragment detaches
        // before loading finishes.
        if (mSmartProgressDialog != null && mSmartProgressDialog.isShowing()) {
            mSmartProgressDialog.dismiss();
        }
        super.onDetach();
    }
}
