/*
 * Stand-in for the Reprint fingerprint library, which no registry here serves: written from this
 * app's calls. Why a fingerprint scan did not pass.
 */
package com.github.ajalt.reprint.core;

public enum AuthenticationFailureReason {
    /** The sensor could not read the finger, or reported an error. */
    SENSOR_FAILED,
    /** A finger was read but is not an enrolled one. */
    AUTHENTICATION_FAILED,
    /** The scan waited too long for a finger. */
    TIMEOUT,
    /** Too many failed tries; the sensor is locked for now. */
    LOCKED_OUT
}
