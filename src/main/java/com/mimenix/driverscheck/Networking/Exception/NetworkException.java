/*
 * Checked exception that wraps an OkHttp Response so a caller can inspect the failed reply, for
 * example its status.
 */
package com.mimenix.driverscheck.Networking.Exception;

import okhttp3.Response;

public class NetworkException extends Exception {

    private final Response errorResponse;

    public NetworkException(Response errorResponse){
        this.errorResponse = errorResponse;
    }

    public Response getErrorResponse(){
        return errorResponse;
    }

}
