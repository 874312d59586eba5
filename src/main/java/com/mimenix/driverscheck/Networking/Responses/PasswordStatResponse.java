/*
 * Wraps a textual flag telling whether credentials must be reset; getResult is true only for a
 * case-insensitive "true".
 */
package com.mimenix.driverscheck.Networking.Responses;

public class PasswordStatResponse {


    private final String resetCredentialsRequired;

    public PasswordStatResponse(String resetCredentialsRequired)
    {
        this.resetCredentialsRequired = resetCredentialsRequired;
    }

    public boolean getResult(){
        return Boolean.parseBoolean(resetCredentialsRequired.toLowerCase());
    }

}
