/*
 * Contract for anything that can name the current foreground app as a package string.
 */
package com.zenvanix.smartlocker.checker.models.base;

public interface ForegroundAppProvider {
    String getForegroundApp();
}
