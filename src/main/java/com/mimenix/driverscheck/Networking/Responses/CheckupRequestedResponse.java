/*
 * Immutable reply wrapper with one boolean telling whether a checkup has been requested.
 */
package com.mimenix.driverscheck.Networking.Responses;

public class CheckupRequestedResponse {

    private final boolean checkupRequested;

    public CheckupRequestedResponse(boolean checkupRequested) {
        this.checkupRequested = checkupRequested;
    }

    public boolean isRequested(){
        return checkupRequested;
    }
}
