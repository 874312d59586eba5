/*
 * Enumerates credential error states, each tied to an integer from 0 to 2 that getValue exposes.
 */
package com.mimenix.driverscheck.Networking;

public enum CredentialErrorCode {
    NoError(0), Old_Error(1), Unknown(2);

    private final int value;
    CredentialErrorCode(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}
