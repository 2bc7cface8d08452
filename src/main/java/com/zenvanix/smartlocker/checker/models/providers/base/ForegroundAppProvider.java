/*
 * Contract for the providers the checker thread polls to learn the foreground app's package and
 * class.
 */
package com.zenvanix.smartlocker.checker.models.providers.base;

import com.zenvanix.smartlocker.checker.models.App;

public interface ForegroundAppProvider {
    App getForegroundApp();
}
