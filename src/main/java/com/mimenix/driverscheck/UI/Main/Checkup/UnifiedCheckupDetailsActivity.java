/*
 * Shows the details of the checkup method held in the static s_currentCheckupMethod, which must be
 * set before this screen starts, and starts that method from the main button. Tag methods go
 * through TipsCheckupActivity first, other methods are called directly, and this screen finishes
 * either way. Outside deep links, a per-method skip switch is stored in the Settings preferences.
 * When the skip is already set, the screen finishes and calls the method at once. Deep-linked use
 * hides the back and skip controls and reports a disruption on back press or when the app goes to
 * the background.
 */
package com.mimenix.driverscheck.UI.Main.Checkup;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.mimenix.driverscheck.DeepLinkCheckupActivity;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Views.AppSwitchView;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;

public class UnifiedCheckupDetailsActivity extends AppCompatActivity implements LifecycleEventObserver {

    /**
     * Shared with TipsCheckupActivity, which runs it after its guidance; when it is null, initGUI
     * is not called and the views stay unfilled.
     */
    public static CheckupMethod s_currentCheckupMethod;

    private Activity mActivity;
    private boolean isDeepLinked;

    private RelativeLayout m_headerSect;
    private TextView m_txtCheckupMethodTitle;
    private TextView m_txtCheckupMethodDescription;
    private TextView m_txtCheckupMethodHint;
    private ImageView m_imgCheckupMethodIcon;

    private Button m_btnCheckup;
    private Button m_btnTutorial;
    private AppSwitchView m_swDisableDetails;

    public UnifiedCheckupDetailsActivity() {
        isDeepLinked = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unified_checkup_details);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isDeepLinked = extras.getBoolean("isDeepLinked", false);
        }

        // A stored skip only applies outside deep links; finish() only marks the activity to
        // close, so the method is still called right after dismiss(true).
        if (shouldSkip() && !isDeepLinked) {

            dismiss(true);
            s_currentCheckupMethod.onCall(this, isDeepLinked);
        }

        mActivity = this;
        m_headerSect = findViewById(R.id.headerSect);
        m_txtCheckupMethodTitle = findViewById(R.id.checkupMethodTitle);
        m_txtCheckupMethodDescription = findViewById(R.id.checkupMethodDescription);
        m_txtCheckupMethodHint = findViewById(R.id.checkupMethodHint);
        m_imgCheckupMethodIcon = findViewById(R.id.checkupMethodIcon);

        m_btnCheckup = findViewById(R.id.checkupBtn);
        m_btnTutorial = findViewById(R.id.tutorialBtn);
        m_swDisableDetails = findViewById(R.id.disableDetails);

        if (s_currentCheckupMethod != null) {
            initGUI();
        }

        m_btnTutorial.setOnClickListener(view -> s_currentCheckupMethod.onTutorialCall(UnifiedCheckupDetailsActivity.this));

        m_btnCheckup.setOnClickListener(view -> {
            // Deep-linked runs never store the switch, so a deep link cannot change the normal
            // skip setting.
            if (!isDeepLinked) {
                saveSkip();
            }
            if (s_currentCheckupMethod instanceof TagCheckupMethod) {
                Intent tipsCheckup = new Intent(this, TipsCheckupActivity.class);
                tipsCheckup.putExtra("isDeepLinked", isDeepLinked);
                startActivity(tipsCheckup);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else {
                s_currentCheckupMethod.onCall(UnifiedCheckupDetailsActivity.this, isDeepLinked);
            }
            // Finishing after starting the next screen keeps this details screen off the back
            // stack; TipsCheckupActivity starts it again on a deep-linked back.
            finish();
        });

        View backBtn = findViewById(R.id.btnBack);

        // Deep links hide both the back button and the skip group, which leaves the main button
        // and the system back press, routed to errorDisruption.
        if (isDeepLinked) {
            backBtn.setVisibility(View.GONE);
            findViewById(R.id.groupSkip).setVisibility(View.GONE);
        } else {
            backBtn.setOnClickListener(v -> {
                finish();
            });
        }


        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

    }

    /**
     * withoutSaving == true closes without touching the preference. false stores the switch state
     * first.
     */
    private void dismiss(boolean withoutSaving) {
        if (!withoutSaving) {
            saveSkip();
        }
        finish();
    }

    private boolean shouldSkip() {

        // Stays false when no method is set or the key was never stored.
        boolean disableDetails = false;

        SharedPreferences prefs = SecureSharedPreferences.getInstance
                (getApplicationContext(), "Settings");

        if (s_currentCheckupMethod != null) {
            // The key is the title with spaces turned to underscores, e.g. a title "Visual check"
            // gives "disableDetailsVisual_check"; saveSkip builds the same key.
            disableDetails = prefs.getBoolean("disableDetails"
                    + s_currentCheckupMethod.getTitle().replaceAll(" ", "_"), false);
        }

        return disableDetails;
    }

    private void saveSkip() {

        // Stores the switch as it is, so unchecking it later clears a stored skip again.
        boolean disableDetails = m_swDisableDetails.isChecked();

        if (s_currentCheckupMethod != null) {

            SharedPreferences.Editor editor = SecureSharedPreferences.getInstance
                    (getApplicationContext(), "Settings").edit();

            editor.putBoolean("disableDetails"
                    + s_currentCheckupMethod.getTitle().replaceAll(" ", "_"),
                    disableDetails);
            // apply() writes asynchronously, so finishing right after it does not wait for
            // storage.
            editor.apply();
        }
    }

    private void initGUI() {

        m_headerSect.setBackground(s_currentCheckupMethod.getImgBackground());

        m_imgCheckupMethodIcon.setImageDrawable(
                s_currentCheckupMethod.getIcon().colorRes(R.color.black).sizeDp(16));
        m_txtCheckupMethodTitle.setText(s_currentCheckupMethod.getTitle());
        m_txtCheckupMethodDescription.setText(s_currentCheckupMethod.getDescription());
        m_txtCheckupMethodHint.setText(s_currentCheckupMethod.getHints());
        m_btnCheckup.setText(s_currentCheckupMethod.getTitle());

        // The tutorial button is only ever hidden here, never shown again, and initGUI runs once
        // per onCreate.
        if (s_currentCheckupMethod.hideTutorial()) {
            m_btnTutorial.setVisibility(View.GONE);
        }
    }


    @Override
    public void onBackPressed() {
        // A deep-linked back reports a disruption instead of closing; otherwise dismiss(false)
        // saves the switch before finishing.
        if (isDeepLinked) {
            DeepLinkCheckupActivity.errorDisruption(mActivity);
        } else {
            dismiss(false);
        }
    }

    /**
     * Saves the switch state before closing, like dismiss(false).
     */
    public void finish(View view) {
        saveSkip();
        super.finish();
    }

    @Override
    public void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {

        // Same app-level check as TipsCheckupActivity: sending the app to the background during a
        // deep-linked flow counts as a disruption, except while a permission prompt is open.
        if (event == Lifecycle.Event.ON_PAUSE && isDeepLinked && !PermissionActivity.isAskingPermission) {
            DeepLinkCheckupActivity.errorDisruption(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

}
