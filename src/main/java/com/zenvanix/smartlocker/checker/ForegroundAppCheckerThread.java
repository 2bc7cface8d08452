/*
 * Background loop that asks a version-specific provider for the foreground app about every 100 ms
 * and reports each change of package to its listeners. Changes are found on this thread but
 * delivered through a Handler, so listeners run on the looper of the thread that constructed this
 * object. The loop runs until setExecute(false), and the posted runnable reads whatever
 * currentForegroundApp holds when it runs.
 */
package com.zenvanix.smartlocker.checker;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.zenvanix.smartlocker.checker.listeners.ForegroundAppChangedListener;
import com.zenvanix.smartlocker.checker.models.App;
import com.zenvanix.smartlocker.checker.models.providers.ActivityManagerProvider;
import com.zenvanix.smartlocker.checker.models.providers.UsageStatsProvider;
import com.zenvanix.smartlocker.checker.models.providers.base.ForegroundAppProvider;

import java.util.ArrayList;
import java.util.List;

public class ForegroundAppCheckerThread extends Thread {

    private volatile boolean execute = true;

    private volatile App currentForegroundApp = new App();

    private ForegroundAppProvider foregroundAppProvider;
    private List<ForegroundAppChangedListener> listeners = new ArrayList<>();

    /**
     * Bound at construction to the constructing thread's looper, which is where postResultRunnable
     * executes.
     */
    private Handler handler = new Handler();

    public ForegroundAppCheckerThread(Context context) {
        context = context.getApplicationContext();
        // UsageStatsProvider is used from Lollipop (API 21) on; earlier releases use
        // ActivityManagerProvider.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            foregroundAppProvider = new UsageStatsProvider(context);
        } else {
            foregroundAppProvider = new ActivityManagerProvider(context);
        }
    }

    @Override
    public void run() {
        super.run();
        while (true) {
            App foregroundApp = foregroundAppProvider.getForegroundApp();

            // Transient screens that must not be reported as a foreground change
            boolean ignored = ("com.facebook.katana".equals(foregroundApp.getPackageName()) &&
                    "com.facebook.katana.activity.FbMainTabFinisherActivity".equals(foregroundApp.getClassName())) ||
                    ("com.zenvanix.smartlocker".equals(foregroundApp.getPackageName()) &&
                    "com.zenvanix.smartlocker.ui.FingerprintActivity".equals(foregroundApp.getClassName()));

            if(!ignored && !TextUtils.isEmpty(foregroundApp.getPackageName()) && !TextUtils.isEmpty(foregroundApp.getClassName())) {
                // Only a different package counts as a change, so moving between two activities of
                // the same app posts nothing.
                if(!foregroundApp.getPackageName().equals(currentForegroundApp.getPackageName())) {
                    // A fresh copy, since the provider reuses its App and the runnable reads this
                    // one on the main thread.
                    App changedApp = new App();
                    changedApp.setPackageName(foregroundApp.getPackageName());
                    changedApp.setClassName(foregroundApp.getClassName());
                    currentForegroundApp = changedApp;
                    handler.post(postResultRunnable);
                }
            }
            // The flag is read after the poll, so a poll already underway when setExecute(false)
            // arrives still finishes and can post one last change; the thread then exits within
            // about 100 ms.
            if(!execute) {
                break;
            }
            // An interrupt only cuts a sleep short; the loop carries on until execute is false.
            try {
                sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Runnable postResultRunnable = new Runnable() {
        @Override
        public void run() {
            for (ForegroundAppChangedListener listener : listeners) {
                listener.onForegroundAppChanged(currentForegroundApp);
            }
        }
    };

    public boolean getExecute() {
        return execute;
    }

    public void setExecute(boolean execute) {
        this.execute = execute;
    }

    public void addListener(ForegroundAppChangedListener listener) {
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ForegroundAppChangedListener listener)  {
        listeners.remove(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

}
