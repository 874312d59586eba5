package com.mimenix.driverscheck.UI.VideoIdent;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.mimenix.driverscheck.UI.Main.MainActivity;

/**
 * Base of the video ident screens. The subclasses fill debugging and isDeepLink from their extras.
 * isPaused is set on every pause; a subclass clears it in onResume, so each return reloads the
 * user once.
 */
public class VideoIdentActivity extends AppCompatActivity {

    boolean debugging = false;
    boolean isDeepLink = false;
    boolean isPaused = false;

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    /**
     * Opens the app's main screen with a fade and closes this screen.
     */
    void openAppMainScreen() {
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
