/*
 * Stand-in for the Reprint fingerprint library, which no registry here serves: written from this
 * app's calls. Told how a fingerprint scan started by Reprint.authenticate ends.
 */
package com.github.ajalt.reprint.core;

public interface AuthenticationListener {

    void onSuccess();

    /**
     * @param fatal The sensor stopped listening; otherwise it waits for another finger.
     */
    void onFailure(AuthenticationFailureReason failureReason, boolean fatal);
}
