/*
 * Keeps one ForegroundAppCheckerThread reference at a time and passes its change reports on to any
 * number of registered listeners. start registers this object on the new thread, so each report
 * flows from the thread to this object's onForegroundAppChanged and then to every listener in
 * registration order. Listeners are held here rather than on the thread, so they survive stop and
 * start cycles.
 */
package com.zenvanix.smartlocker.checker;

import android.content.Context;

import com.zenvanix.smartlocker.checker.listeners.ForegroundAppChangedListener;
import com.zenvanix.smartlocker.checker.models.App;

import java.util.ArrayList;
import java.util.List;

public class ForegroundAppChecker implements ForegroundAppChangedListener {

    private static ForegroundAppChecker instance = new ForegroundAppChecker();

    private ForegroundAppCheckerThread foregroundAppCheckerThread;

    private List<ForegroundAppChangedListener> listeners = new ArrayList<>();

    private ForegroundAppChecker() {

    }

    /**
     * stop runs first so an older thread is told to exit before its reference is dropped; a Thread
     * cannot be started twice, so a new one is built on each call.
     */
    public static void start(Context context) {
        stop();
        instance.foregroundAppCheckerThread = new ForegroundAppCheckerThread(context);
        instance.foregroundAppCheckerThread.addListener(instance);
        instance.foregroundAppCheckerThread.start();
    }

    /**
     * This only signals the thread, which exits after its current poll rather than at once.
     */
    public static void stop() {
        if(instance.foregroundAppCheckerThread != null) {
            instance.foregroundAppCheckerThread.setExecute(false);
            instance.foregroundAppCheckerThread = null;
        }
    }

    public static void addListener(ForegroundAppChangedListener listener) {
        if(!instance.listeners.contains(listener)) {
            instance.listeners.add(listener);
        }
    }

    public static void removeListener(ForegroundAppChangedListener listener) {
        instance.listeners.remove(listener);
    }

    public static void clearListeners() {
        instance.listeners.clear();
    }

    @Override
    public void onForegroundAppChanged(App foregroundApp) {
        for (ForegroundAppChangedListener listener : listeners) {
            listener.onForegroundAppChanged(foregroundApp);
        }
    }
}
