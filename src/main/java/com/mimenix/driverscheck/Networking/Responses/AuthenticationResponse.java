package com.mimenix.driverscheck.Networking.Responses;

public class AuthenticationResponse {

    private final String result;
    private final String token;
    private final int r;
    private final String s;

    public AuthenticationResponse(String result, String token, int encodedRoles, String status)
    {
        this.result = result;
        this.token = token;
        this.r = encodedRoles;
        // A missing status is stored as "no", so getS never returns null.
        if(status != null){
            this.s = status;
        }else{
            this.s = "no";
        }
    }

    public boolean getResult(){
        // Only "true" in any case gives true; a null result throws NullPointerException.
        return Boolean.parseBoolean(result.toLowerCase());
    }

    public String getToken(){
        return token;
    }

    public int getR() {
        return r;
    }

    public String getS() {
        return s;
    }

    @Override
    public String toString() {
        return "Result: "+result+", Token: "+token+", EncodedRoles: "+r+" ,S: "+s;
    }
}
