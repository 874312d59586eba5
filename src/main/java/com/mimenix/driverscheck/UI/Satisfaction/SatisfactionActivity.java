/*
 * Shows the screen reached after the user reports being satisfied, and asks them to rate the app.
 * For users whose organisation id is 1, it prepares a Play in-app review at creation and launches
 * it on tap. Because the review flow does not report whether its dialog appeared, a pause seen
 * during the flow is taken as proof that it did. In every other case, and when no pause occurs, it
 * falls back to the Play Store listing. Back returns to SurveyActivity with the same flags, and
 * the other exits mark the survey as seen.
 */
package com.mimenix.driverscheck.UI.Satisfaction;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.mimenix.driverscheck.Constants;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;
import com.mimenix.driverscheck.Utility.Utils;

public class SatisfactionActivity extends AppCompatActivity {

    private boolean isForeignCheckup;
    private boolean debugging;

    /**
     * Set in onPause and reset when the review flow starts. rateOnClick reads it to tell whether
     * the review flow actually left the screen.
     */
    private boolean wasPausing;

    private SharedPreferences.Editor editor;

    /**
     * Both fields are set only for organisation id 1. reviewInfo stays null until the request
     * succeeds, and stays null for good if the request fails.
     */
    ReviewManager manager;
    ReviewInfo reviewInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_satisfied);

        SharedPreferences satisfactionPreferences = SecureSharedPreferences.getInstance(getApplicationContext(), "Satisfaction_preference");
        editor = satisfactionPreferences.edit();

        findViewById(R.id.backBtn).setOnClickListener(view -> onBackPressed());

        findViewById(R.id.m_btnSatisfied).setOnClickListener(view -> rateOnClick());

        findViewById(R.id.m_btnBack).setOnClickListener(view -> noOnClick());

        Bundle bundle = getIntent().getExtras();

        if(bundle != null) {
            debugging = bundle.getBoolean("isDebugging");
            isForeignCheckup = bundle.getBoolean("isForeignCheckup");
        }

        // The review info is requested at creation so it is ready by the time the user taps. A tap
        // before completion, or a failed request, finds reviewInfo null and uses the store
        // instead.
        if(User.getAppUser().getOrgId() == 1){
            manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    reviewInfo = task.getResult();
                }
            });
        }
    }

    private void saveSatisfactionDone(){
        editor.putBoolean("satisfactionSurveySeen", true);
        // commit is synchronous, so the flag is stored before the activity finishes.
        editor.commit();
    }

    @Override
    public void onBackPressed(){
        Intent intent = new Intent(this, SurveyActivity.class);
        intent.putExtra("isDebugging",debugging);
        intent.putExtra("isForeignCheckup",isForeignCheckup);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    public void noOnClick(){
        saveSatisfactionDone();
        // Same rule as the dissatisfied screen: only an ordinary, non-debugging checkup raises the
        // MainActivity flag.
        if(!isForeignCheckup && !debugging) {
            MainActivity.ms_back_MainActivity = true;
        }
        finish();
    }

    public void rateOnClick(){
        // Three routes lead to openGooglePlayRating: another organisation, review info not yet
        // loaded, or a review flow that finished without pausing this activity.
        if(User.getAppUser().getOrgId() == 1){

            // Connectivity is checked before the in-app flow, because that path never reaches the
            // check inside openGooglePlayRating.
            if(!Utils.isConnected(this)){
                CommonDialogs.showMessageError(this, R.string.msgBoxNoConnectionErrorMsg);
                return;
            }

            if(reviewInfo != null) {
                // Cleared right before launching, so an earlier pause, such as the app going to
                // the background, is not mistaken for the review dialog.
                wasPausing = false;
                Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);

                flow.addOnCompleteListener(task -> {
                    // A pause means the in-app review dialog was actually shown
                    if(wasPausing){
                        // Only the flag is saved here. The activity stays open after the in-app
                        // dialog instead of finishing.
                        saveSatisfactionDone();
                    } else {
                        openGooglePlayRating();
                    }
                });
            } else {
                openGooglePlayRating();
            }
        } else {
            openGooglePlayRating();
        }
    }

    private void openGooglePlayRating(){
        if(!Utils.isConnected(this)){
            CommonDialogs.showMessageError(this, R.string.msgBoxNoConnectionErrorMsg);
            return;
        }

        // The flag is saved before the store opens, so it holds even when the browser fallback is
        // used.
        saveSatisfactionDone();
        // The store URI is tried first. If no app handles it, ActivityNotFoundException switches
        // to the https listing. Both paths end with the fade transition and finish.
        Uri uri = Uri.parse(Constants.PLAY_STORE_URI);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException anfe) {
            // Without a store app the listing opens in the browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mimenix.driverscheck")));
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This is the only place that sets wasPausing, and rateOnClick's completion listener reads
        // it.
        wasPausing = true;
    }
}
