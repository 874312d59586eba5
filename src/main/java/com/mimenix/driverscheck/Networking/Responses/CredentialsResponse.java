/*
 * Immutable reply to a credentials request: a textual result, read case-insensitively as a
 * boolean, plus an integer error code.
 */
package com.mimenix.driverscheck.Networking.Responses;

import com.mimenix.driverscheck.Networking.CredentialErrorCode;

public class CredentialsResponse {

    private final String result;
    private final int errorCode;

    public CredentialsResponse(String result, int errorCode) {
        this.result = result;
        this.errorCode = errorCode;
    }

    /**
     * Fallback reply with a false result. Its code is the enum ordinal of Unknown, so reordering
     * CredentialErrorCode changes this number.
     */
    public CredentialsResponse() {
        this.result = "FALSE";
        this.errorCode = CredentialErrorCode.Unknown.ordinal();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean getResult() {
        return Boolean.parseBoolean(result.toLowerCase());
    }


}
