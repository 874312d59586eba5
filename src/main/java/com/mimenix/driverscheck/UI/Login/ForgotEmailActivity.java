/*
 * Static help screen for a forgotten email address; its only control is the back button, which
 * finishes the activity and is wired in onStart.
 */
package com.mimenix.driverscheck.UI.Login;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.mimenix.driverscheck.R;

public class ForgotEmailActivity extends AppCompatActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_email);
    }

    @Override
    protected void onStart() {
        super.onStart();
        findViewById(R.id.btnBack).setOnClickListener(view -> finish());
    }
}
