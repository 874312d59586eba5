/*
 * Wraps a textual result; getResult gives false for null or any text other than "true".
 */
package com.mimenix.driverscheck.Networking.Responses;

public class ResultResponse {

    private final String result;

    public ResultResponse(String result){
        this.result = result;
    }

    public boolean getResult(){
        return (result != null) && Boolean.parseBoolean(result.toLowerCase());
    }
}
