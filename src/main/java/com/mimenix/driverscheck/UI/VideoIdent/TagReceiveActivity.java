package com.mimenix.driverscheck.UI.VideoIdent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.mimenix.driverscheck.DeepLinkCheckupActivity;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.FetchAllUserData;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.Device;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Screen shown while the user waits for the tag. It displays the tag order date,
 * and the receive tag button checks the service time and redirects accordingly.
 */

public class TagReceiveActivity extends VideoIdentActivity implements LifecycleEventObserver {

    private Activity mActivity;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Device.hasLargeScreen(this)) {
            setContentView(R.layout.activity_videoident_receive_tag_large_screen);
        } else {
            setContentView(R.layout.activity_videoident_receive_tag);
        }

        final Bundle extras = getIntent().getExtras();
        if(extras != null){
            isDeepLink = extras.getBoolean("isDeepLink");
            debugging = extras.getBoolean("isDebugging");
        }

        mActivity = this;

        // date used for debugging and kept when the order date can not be parsed
        String tagOrderDate = "20.05.2021";
        String pattern;

        final TextView subTitle = findViewById(R.id.subTitle);

        if (!debugging) {
            // Requires User.getAppUser() to be non-null outside debugging.
            final String tagOrderDateTime = User.getAppUser().getTagOrderTstamp();
            // English shows month first with dashes. Otherwise day first with dots.
            if (Locale.getDefault().getLanguage().equals("en")){
                pattern = "MM-dd-yyyy";
            }else{
                pattern = "dd.MM.yyyy";
            }

            try {
                // parse date from backend
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.GERMAN);
                formatter.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
                Date parsedDate = formatter.parse(tagOrderDateTime);
                // apply the localized date pattern
                formatter.applyPattern(pattern);
                // return formatted date
                tagOrderDate = formatter.format(parsedDate);
            } catch (final ParseException e) {
                e.printStackTrace();
            }
        } else { // for debugging:
            findViewById(R.id.subTitle).setOnClickListener(t -> {
                final Intent intent = new Intent(this, EndVideoIdentificationActivity.class);
                intent.putExtra("isDebugging", debugging);
                startActivity(intent);
                finish();
            });
        }

        subTitle.setText(getString(R.string.videoIdentTagTitleSubText, tagOrderDate));

        // Btn Receive Tag & call backend time:
        findViewById(R.id.btnReceiveTag).setOnClickListener(t -> {
            final ServiceTime serviceTime = new ServiceTime(this);
            // Inside service hours this leads to WebAdapterActivity instead of HintActivity.
            // Holiday or outside hours lead to the service time screen.
            serviceTime.setTagWaitScreen(true);
            serviceTime.setDeepLink(isDeepLink);
            serviceTime.validateServiceTime();
        });

        // Unlike ServiceTimeActivity there is no exemption flag here. With a deep link, every move
        // of the app to the background is reported.
        // Listen for app lifecycle events.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onStateChanged(final LifecycleOwner lifecycleOwner, final Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_PAUSE) {
            /* The user would like to leave the app,
             we notify the caller about this disruption. */
            if(isDeepLink){
                DeepLinkCheckupActivity.errorDisruption(this);
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Only a finished service leaves this screen. Any other state keeps the user waiting here.
        if(isPaused){
            isPaused = false;
            // Reloaded off the UI thread; the user state is evaluated on it.
            new FetchAllUserData() {
                @Override
                protected void onPostExecute(final Boolean response) {
                    if(response && User.getAppUser() != null){
                        final User user =  User.getAppUser();
                        if(user.isVideoIdentServiceFinished()){
                            if (isDeepLink) {
                                DeepLinkCheckupActivity.successReturnToCalleeApp(mActivity);
                            } else {
                                openAppMainScreen();
                            }
                        }
                    }else{
                        if (Repository.getInstance().isTokenInvalid()){
                            CommonDialogs.showMessageSessionError(mActivity);
                        }
                    }
                }
            }.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

    /***
     * handles back navigation, notifying the caller app when started through a deep link
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (isDeepLink) {
            // Reported after the default back handling has run.
            DeepLinkCheckupActivity.errorDisruption(mActivity);
        } else {
            finish();
        }
    }
}
