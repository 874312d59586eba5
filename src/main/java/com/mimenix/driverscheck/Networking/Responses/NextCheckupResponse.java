package com.mimenix.driverscheck.Networking.Responses;

/**
 * Response holding the next checkup date as the raw text sent.
 */
public class NextCheckupResponse {

    private final String nextCheckupDate;

    public NextCheckupResponse(String nextCheckupDate) {
        this.nextCheckupDate = nextCheckupDate;
    }

    public String getNextCheckupDate(){
        return nextCheckupDate;
    }
}
