/*
 * Enumerates the HTTP status codes 401 and 426, each exposed as an int through getValue.
 */
package com.mimenix.driverscheck.Networking;

public enum HttpErrorCode {
    HTTP_STATUS_401(401), HTTP_STATUS_426(426);

    private final int value;
    HttpErrorCode(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}
