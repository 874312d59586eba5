/*
 * Callback that receives the authentication result once a login succeeds.
 */
package com.mimenix.driverscheck.UI.Login;

import com.microsoft.identity.client.IAuthenticationResult;

public interface AuthenticationSuccessListener {
    void onLoginSuccess(IAuthenticationResult authenticationResult);
}
