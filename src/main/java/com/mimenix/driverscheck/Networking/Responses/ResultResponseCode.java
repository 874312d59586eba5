/*
 * Pairs a server result string with an error code, and the no-argument form means failure with
 * code 2.
 */
package com.mimenix.driverscheck.Networking.Responses;

public class ResultResponseCode {
    private final String result;
    private final int errorCode;


    public ResultResponseCode (String result, int errorCode) {
        this.result = result;
        this.errorCode = errorCode;
    }

    public ResultResponseCode (){
        result = "FALSE";
        errorCode = 2;
    }

    public int getErrorCode(){
        return errorCode;
    }

    public boolean getResult(){
        // Only "true", in any letter case, yields true, and a null result throws here.
        return Boolean.parseBoolean(this.result.toLowerCase());
    }
}
