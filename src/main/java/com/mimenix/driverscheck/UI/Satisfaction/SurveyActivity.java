/*
 * Shows the first survey screen, which asks whether the user is satisfied and forwards to
 * SatisfactionActivity or DissatisfactionActivity. The isDebugging and isForeignCheckup extras are
 * handed on unchanged. Each forward finishes this screen, and both follow-up screens recreate it
 * on back, so only one survey screen is on the stack at a time.
 */
package com.mimenix.driverscheck.UI.Satisfaction;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.MainActivity;

public class SurveyActivity extends AppCompatActivity {

    private boolean debugging;
    private boolean isForeignCheckup;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_satisfaction);

        Bundle bundle = getIntent().getExtras();

        findViewById(R.id.backBtn).setOnClickListener(view -> onBackPressed());

        findViewById(R.id.m_btnSatisfied).setOnClickListener(view -> satisfiedOnClick());

        findViewById(R.id.m_btnUnsatisfied).setOnClickListener(view -> unsatisfiedOnClick());

        if(bundle != null) {
            debugging = bundle.getBoolean("isDebugging");
            isForeignCheckup = bundle.getBoolean("isForeignCheckup");
        }
    }

    @Override
    public void onBackPressed(){
        // Outside debugging, back opens MainActivity, and the static flag is raised only for a
        // non-foreign checkup. In debugging it just finishes.
        super.onBackPressed();
        if (!debugging) {
            Intent intent = new Intent(this, MainActivity.class);
            if (!isForeignCheckup) {
                MainActivity.ms_back_MainActivity = true;
            }
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        finish();
    }

    public void satisfiedOnClick(){
        Intent intent = new Intent(this, SatisfactionActivity.class);
        intent.putExtra("isDebugging",debugging);
        intent.putExtra("isForeignCheckup",isForeignCheckup);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing here is why the follow-up screens start a fresh SurveyActivity on back instead
        // of returning to this instance.
        finish();
    }

    public void unsatisfiedOnClick(){
        Intent intent = new Intent(this, DissatisfactionActivity.class);
        intent.putExtra("isDebugging",debugging);
        intent.putExtra("isForeignCheckup",isForeignCheckup);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
