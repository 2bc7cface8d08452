/*
 * Callback that receives the app a checker has found newly in the foreground.
 */
package com.zenvanix.smartlocker.checker.listeners;

import com.zenvanix.smartlocker.checker.models.App;

public interface ForegroundAppChangedListener {
    void onForegroundAppChanged(App foregroundApp);
}
