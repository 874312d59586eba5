/*
 * Immutable holder for a login reply: a textual result flag, a session token, an integer of
 * encoded roles and an HMAC key string. The result text becomes a boolean on each read, and
 * toString joins all four fields into one line.
 */
package com.mimenix.driverscheck.Networking.Responses;

public class AuthenticationResponse {

    private final String result;
    private final String token;
    private final int r;
    private final String s;

    public AuthenticationResponse(String result, String token, int encodedRoles, String hmacKey)
    {
        this.result = result;
        this.token = token;
        this.r = encodedRoles;
        // A missing key is stored as "no", so getHmacKey never returns null.
        if(hmacKey != null){
            this.s = hmacKey;
        }else{
            this.s = "no";
        }
    }

    public boolean getResult(){
        // Only a case-insensitive "true" gives true, so "TRUE" gives true and "yes" gives false.
        return Boolean.parseBoolean(result.toLowerCase());
    }

    public String getToken(){
        return token;
    }

    public int getEncodedRoles() {
        return r;
    }

    public String getHmacKey() {
        return s;
    }

    @Override
    public String toString() {
        return "Result: "+result+", Token: "+token+", EncodedRoles: "+r+" ,S: "+s;
    }
}
