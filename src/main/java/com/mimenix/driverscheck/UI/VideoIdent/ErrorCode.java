package com.mimenix.driverscheck.UI.VideoIdent;

/**
 * Each code carries a fixed int from 1 to 12, returned by getValue(). It is the errorCode sent
 * back to the calling app.
 */
public enum ErrorCode {
    CAMERA(1), LINK(2), NO_PERMISSION(3), NO_CHECKUP_METHOD_AVAILABLE(4), USER_NOT_FOUND(5),
    IDENTIFICATION(6), INTERNAL_ERROR(7), INTERNET(8), INTERRUPT(9), TAG_NOT_ASSIGNED(10),
    USER_NOT_CHECKED_DRIVER(11), NO_CHECKUP(12);

    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
