/*
 * Checked exception that carries an integer backend error code; the no-argument form uses the
 * authentication value from BackendErrorCode.
 */
package com.mimenix.driverscheck.Networking.Exception;

import com.mimenix.driverscheck.Networking.BackendErrorCode;

public class BackendException extends Exception {
    private final int errorCode;

    public BackendException(int errorCode){
        this.errorCode = errorCode;
    }
    public BackendException() {
        this.errorCode = BackendErrorCode.authentication.getValue();
    }
    public int getErrorCode(){
        return errorCode;
    }
}
