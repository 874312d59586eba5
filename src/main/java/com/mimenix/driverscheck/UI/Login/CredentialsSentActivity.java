/*
 * Confirmation screen shown after new credentials were requested. Its back-to-login button, the
 * back arrow and the system Back key each just finish it. The forgotten-email text opens
 * ForgotEmailActivity with a fade transition.
 */
package com.mimenix.driverscheck.UI.Login;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.mimenix.driverscheck.R;

public class CredentialsSentActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credentials_sent);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Views and listeners are bound in onStart, so they are bound again each time the screen
        // becomes visible. saveInitialState records the button's initial look.
        CircularProgressButton btnBackToLogin = findViewById(R.id.backToLoginBtn);
        btnBackToLogin.saveInitialState();


        btnBackToLogin.setOnClickListener(view -> this.finish());


        findViewById(R.id.btnBack).setOnClickListener(view -> onBackPressed());
        findViewById(R.id.TextForgetEmail).setOnClickListener(view -> forgotEmailOnClick());

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public void forgotEmailOnClick() {
        Intent intentForgotEmail = new Intent(CredentialsSentActivity.this, ForgotEmailActivity.class);
        CredentialsSentActivity.this.startActivity(intentForgotEmail);
        // The fade replaces the default activity transition for this one navigation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
