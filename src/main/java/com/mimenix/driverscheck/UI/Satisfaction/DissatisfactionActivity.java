/*
 * Shows the screen reached after the user reports being dissatisfied, and lets them either open a
 * web support form or simply close. Both choices record in the "Satisfaction_preference" store
 * that the survey was seen. The debugging and foreign-checkup flags arrive as intent extras and
 * are passed back unchanged when back navigation rebuilds SurveyActivity.
 */
package com.mimenix.driverscheck.UI.Satisfaction;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.mimenix.driverscheck.Constants;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;

public class DissatisfactionActivity extends AppCompatActivity {

    private boolean isForeignCheckup;
    private boolean debugging;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsatisfied);

        // SatisfactionActivity uses the same store name and the same "satisfactionSurveySeen" key,
        // so either screen marks the one shared flag.
        SharedPreferences satisfactionPreferences = SecureSharedPreferences.getInstance(getApplicationContext(), "Satisfaction_preference");

        findViewById(R.id.backBtn).setOnClickListener(view -> onBackPressed());
        findViewById(R.id.m_btnSatisfied).setOnClickListener(view -> supportOnClick());
        findViewById(R.id.m_btnBack).setOnClickListener(view -> noOnClick());

        editor = satisfactionPreferences.edit();

        // Without extras both flags stay false, which counts as an ordinary, non-debugging
        // checkup.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            debugging = bundle.getBoolean("isDebugging");
            isForeignCheckup = bundle.getBoolean("isForeignCheckup");
        }
    }

    private void saveSatisfactionDone(){
        editor.putBoolean("satisfactionSurveySeen", true);
        // commit writes synchronously, so the flag is stored before finish or before the browser
        // takes over.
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
        // The MainActivity flag is raised only for an ordinary checkup outside debugging; for
        // example, isForeignCheckup true leaves it unchanged.
        if(!isForeignCheckup && !debugging) {
            MainActivity.ms_back_MainActivity = true;
        }
        finish();
    }

    public void supportOnClick(){
        saveSatisfactionDone();
        // The query carries the OS release prefixed with "Android", the device model and the app
        // version, appended to the form address in that order.
        final String url = "https://www.vendor-app.example/app/nutzerzufriedenheit/?osversion=" +
                "Android " + Build.VERSION.RELEASE + "&devicemodel=" + Build.MODEL + "&appversion=" + Constants.APP_VERSION;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
