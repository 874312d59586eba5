/*
 * Builds an OAuth authorization intent with the AppAuth library for a provider chosen through the
 * static setter, and records sign-out in secure preferences. getAuthIntent runs in a fixed order:
 * selectAuthProvider fills the instance config, createAuthorizationRequest turns it into the
 * static authRequest, and a new AuthorizationService wraps that request in an intent. The flag
 * written by logOut is read when the next request is built.
 */
package com.mimenix.driverscheck.Utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.mimenix.driverscheck.Networking.Repository;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

public class AppAuthUtil {
    private static final String TAG = "AppAuthUtil";
    /**
     * Static, so the request built by any instance stays readable through getAuthRequest after the
     * intent is launched; a skipped build leaves its previous value in place.
     */
    private static AuthorizationRequest authRequest;
    private static AuthorizationService authService;
    private AuthorizationServiceConfiguration authConfig;

    public static AuthorizationRequest getAuthRequest() {
        return authRequest;
    }
    /**
     * Must be set before getAuthIntent, because switching on a null enum throws
     * NullPointerException.
     */
    private static Repository.AuthProvider authProvider;

    public static void setAuthProvider(Repository.AuthProvider provider) {
        authProvider = provider;
    }

    public static Repository.AuthProvider getAuthProvider() {
        return authProvider;
    }

    public Intent getAuthIntent(Context context) {
        selectAuthProvider();
        createAuthorizationRequest(context);
        authService = new AuthorizationService(context);
        return authService.getAuthorizationRequestIntent(authRequest);
    }

    private void createAuthorizationRequest(Context context) {

        Log.d(TAG, "createAuthorizationRequest: ");
        // authConfig stays null when selectAuthProvider matched no case on this instance;
        // returning here leaves authRequest as it was, so getAuthIntent wraps that earlier value
        // instead.
        if (authConfig == null) {
            Log.d(TAG, "createAuthorizationRequest: error: no config");
            return;
        }
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                authConfig,
                "YOUR_CLIENT_ID",
                "code",
                Uri.parse("msauth://com.mimenix.driverscheck/5R1L43lfuGmfrLAnuGSzSt3aELg%3D") // Redirect Uri
        );

        builder.setScopes("User.Read", "openid", "email");


        boolean hasLoggedOut = SecureSharedPreferences.getInstance(context, "auth").getBoolean("hasLoggedOut", false);

        Log.d(TAG, "createAuthorizationRequest: has logged out:"+hasLoggedOut);

        // The OpenID prompt=login value asks the server to show its sign-in form rather than reuse
        // an existing session, so the user can choose an account again after logOut.
        if (hasLoggedOut) {
            builder.setPrompt("login");
        }

        authRequest = builder.build();
    }

    public static void logOut(Context context) {

        Log.d(TAG, "logOut: ");
        SharedPreferences.Editor editor = SecureSharedPreferences.getInstance(context, "auth").edit();
        editor.putBoolean("hasLoggedOut", true);
        // commit writes synchronously, so the flag is stored before logOut returns and a following
        // getAuthIntent sees it.
        editor.commit();
    }

    private void selectAuthProvider() {
        Log.d(TAG, "selectAuthProvider: ");
        switch (authProvider) {
            case gas:
                authConfig =
                        new AuthorizationServiceConfiguration(
                                Uri.parse("https://accounts.google.com/o/oauth2/v2/auth"), // Authorization endpoint
                                Uri.parse("https://www.googleapis.com/oauth2/v4/token") // Token endpoint
                        );
                break;
            case azure:
                authConfig =
                        new AuthorizationServiceConfiguration(
                                Uri.parse("https://login.microsoftonline.com/common/oauth2/authorize"), // Authorization endpoint
                                Uri.parse("https://login.microsoftonline.com/common/oauth2/token") // Token endpoint
                        );
                break;
        }
    }
}
