/*
 * Shows a guidance screen with an info icon and one confirm button. Confirming runs the checkup
 * method stored in UnifiedCheckupDetailsActivity.s_currentCheckupMethod and closes this screen.
 * With the isDeepLinked extra set, sending the app to the background reports a disruption through
 * an app-wide lifecycle observer. In that mode, pausing this activity also finishes it, and back
 * returns to the details screen instead of only closing.
 */
package com.mimenix.driverscheck.UI.Main.Checkup;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.mimenix.driverscheck.DeepLinkCheckupActivity;
import com.mimenix.driverscheck.DriversCheck;
import com.mimenix.driverscheck.R;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

public class TipsCheckupActivity extends AppCompatActivity implements LifecycleEventObserver {

    /**
     * Read from the intent extra in onCreate; it stays false when the extra, or the whole extras
     * bundle, is absent.
     */
    private boolean isDeepLinked;

    public TipsCheckupActivity() {
        isDeepLinked = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tag_checkup_guide);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isDeepLinked = extras.getBoolean("isDeepLinked", false);
        }

        ImageView infoIcon = findViewById(R.id.info_icon);
        Button understoodBtn = findViewById(R.id.understoodBtn);

        infoIcon.setImageDrawable(
                new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_info_circle)
                        .colorRes(R.color.editTextColor)
                        .sizeDp(24)
        );

        understoodBtn.setOnClickListener(view -> {
                    understoodBtnOnClick();
                }
        );

        // Observes the whole app's lifecycle, not this activity's, so ON_PAUSE in onStateChanged
        // means the app left the foreground; onDestroy removes the observer again.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

    }

    @Override
    public void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        // The permission flag keeps a pause caused by a permission prompt from counting as a
        // disruption.
        if (event == Lifecycle.Event.ON_PAUSE && isDeepLinked && !PermissionActivity.isAskingPermission) {
            DeepLinkCheckupActivity.errorDisruption(this);
        }
    }

    public void understoodBtnOnClick() {
        // Relies on the static method having been set before this screen opened; the deep-link
        // flag is passed on unchanged.
        UnifiedCheckupDetailsActivity.s_currentCheckupMethod.onCall(this, isDeepLinked);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (isDeepLinked) {
            // The details screen finished itself after starting this one, so a deep-linked back
            // has to start it again and flag it as deep-linked.
            Intent back_Unified = new Intent(this, UnifiedCheckupDetailsActivity.class);
            back_Unified.putExtra("isDeepLinked", true);
            startActivity(back_Unified);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isDeepLinked) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

}
