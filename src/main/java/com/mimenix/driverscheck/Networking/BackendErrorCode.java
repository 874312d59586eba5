/*
 * Enumerates the backend's numbered error codes, mapping each constant to a fixed integer from 1
 * to 9 that getValue returns.
 */
package com.mimenix.driverscheck.Networking;

public enum BackendErrorCode {
    authentication(1), authorization(2), inactive(3), error_db(4), unknown_email(5), unknown_id(6), unknown_tag(7), not_assigned_tag(8), unknown_licence_number(9);

    private final int value;
    BackendErrorCode(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}
