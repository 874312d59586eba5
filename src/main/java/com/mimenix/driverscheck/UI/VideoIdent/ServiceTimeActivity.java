package com.mimenix.driverscheck.UI.VideoIdent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.mimenix.driverscheck.DeepLinkCheckupActivity;
import com.mimenix.driverscheck.Entity.ServiceInterval;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.FetchAllUserData;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.Device;

import java.util.List;
import java.util.Locale;

/**
 * This class is called when the user is outside the service times of the video ident service
 *
 * @see com.mimenix.driverscheck.UI.VideoIdent.VideoIdentActivity
 */
public class ServiceTimeActivity extends VideoIdentActivity implements LifecycleEventObserver {

    private Activity mActivity;

    // Variable that indicates whether the user is redirected because of holiday end of year or not
    private boolean isHolidayEndYear = false;

    //Variable that does allow redirections without sending
    //the user back to the callee app through deep link.
    private boolean allowedRedirection = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Device.hasLargeScreen(this)) {
            setContentView(R.layout.activity_videoident_time_service_large_screen);
        } else {
            setContentView(R.layout.activity_videoident_time_service);
        }
        // Without extras, these flags keep their previous values.
        final Bundle extras = getIntent().getExtras();
        if(extras != null){
            debugging = extras.getBoolean("isDebugging");
            isHolidayEndYear = extras.getBoolean("isHolidayEY");
            isDeepLink = extras.getBoolean("isDeepLink");
        }

        mActivity = this;

        // Adjust the dynamic-text
        final TextView txtDaysInterval = findViewById(R.id.serviceTimeDaysInterval);
        final TextView txtDailyIntervalMorning = findViewById(R.id.serviceTimeDailyIntervalMorning);
        final TextView txtDailyIntervalAfternoon = findViewById(R.id.serviceTimeDailyIntervalAfternoon);
        final TextView pauseText = findViewById(R.id.pause);
        final View secondLine = findViewById(R.id.secondLine);
        final View thirdLine = findViewById(R.id.thirdLine);
        final View timeHintList = findViewById(R.id.timeHintList);
        final TextView subTitle = findViewById(R.id.subTitle);

        // Priority is debugging first, then holiday, then the fetched intervals.
        if (debugging) {
            txtDailyIntervalMorning.setText("13:00 - 18:00 Uhr");
            txtDaysInterval.setText("Montags bis Freitags");
            subTitle.setOnClickListener(t -> {
                final Intent intent = new Intent(this, TagReceiveActivity.class);
                intent.putExtra("isDebugging", debugging);
                startActivity(intent);
                finish();
            });
            // ... if at moment it's the holiday period at the end of the year, the holiday periods are set for the time service information
        } else if (isHolidayEndYear) {
            // Holiday texts are fixed and do not come from the interval list.
            if (Locale.getDefault().getLanguage().equals("en")){
                txtDailyIntervalMorning.setText("01:00 - 06:00 p.m");
                txtDaysInterval.setText("03. January 2022");
            }else{
                txtDailyIntervalMorning.setText("13:00 - 18:00 Uhr");
                txtDaysInterval.setText("03. Januar 2022");
            }
            subTitle.setText(R.string.videoIdentServiceTimeSubTitleHolidayEY);
        }else{
            // Filled by the most recent ServiceTime check. The hours are shown only for exactly
            // one interval. With null, none or several, the layout's default texts stay.
            final List<ServiceInterval> intervalList = ServiceTime.intervalList;
            if(intervalList != null && intervalList.size() == 1){
                //getting day and hours of list
                final ServiceInterval interval = intervalList.get(0);
                txtDaysInterval.setText(getDays(interval.getServiceDays()));
                // Both windows present: the list grows to 600 px, and the second line and pause
                // text appear. The LocM window goes on the first line and the Loc window on the
                // second.
                if(interval.getLocMTimeEnd() != null && interval.getLocMTimeStart() != null && interval.getLocTimeEnd() != null && interval.getLocTimeStart() != null){
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timeHintList.getLayoutParams();
                    params.height = 600;
                    timeHintList.setLayoutParams(params);
                    secondLine.setVisibility(View.VISIBLE);
                    txtDailyIntervalAfternoon.setVisibility(View.VISIBLE);
                    thirdLine.setVisibility(View.VISIBLE);
                    pauseText.setVisibility(View.VISIBLE);
                    txtDailyIntervalMorning.setText(getTimeInterval(interval.getLocMTimeStart(), interval.getLocMTimeEnd()));
                    txtDailyIntervalAfternoon.setText(getTimeInterval(interval.getLocTimeStart(), interval.getLocTimeEnd()));
                }else if(interval.getLocMTimeEnd() != null && interval.getLocMTimeStart() != null){
                    txtDailyIntervalMorning.setText(getTimeInterval(interval.getLocMTimeStart(), interval.getLocMTimeEnd()));
                }else if(interval.getLocTimeEnd() != null && interval.getLocTimeStart() != null){
                    txtDailyIntervalMorning.setText(getTimeInterval(interval.getLocTimeStart(), interval.getLocTimeEnd()));
                }
            }
        }

        findViewById(R.id.btnMoreTimeVideoIdent).setOnClickListener(v -> {
            // Set before leaving for the browser so the following ON_PAUSE does not report a
            // disruption to the caller app. onResume clears it again.
            allowedRedirection = true;
            final Uri address = Uri.parse("https://www.service-portal.example/app/videoident/info/");
            final Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, address);
            startActivity(openLinkIntent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        });

        // Listen for app lifecycle events.
        // Observes the process lifecycle, not this activity. ON_PAUSE arrives when the whole app
        // moves to the background.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onStateChanged(final LifecycleOwner lifecycleOwner, final Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_PAUSE) {
            /* The user would like to leave the app,
             we notify the caller about this disruption. */
            if(isDeepLink && !allowedRedirection){
                DeepLinkCheckupActivity.errorDisruption(this);
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Cleared so any later leave of the app is reported again.
        allowedRedirection = false;
        if(isPaused){
            isPaused = false;
            /* Reload all user data off the UI thread, then evaluate the user state on it */
            new FetchAllUserData() {
                @Override
                protected void onPostExecute(final Boolean response) {
                    if(response && User.getAppUser() != null){
                        final User user = User.getAppUser();
                        // Finished service leads back to the caller or the main screen. An active
                        // ident with the NOIDENT hint rechecks the service time. Anything else counts
                        // as missing permission.
                        if(user.isVideoIdentServiceFinished()) {
                            if(isDeepLink){
                                DeepLinkCheckupActivity.successReturnToCalleeApp(mActivity);
                            }else{
                                openAppMainScreen();
                            }
                        }else if (user.isVideoIdentActive() && user.getSelectCheckupHintFlag() == CheckupHintFlag.NOIDENT.getValue()) {
                            final ServiceTime serviceTime = new ServiceTime(mActivity);
                            // Marks this screen so that, while still outside the hours, the check does
                            // not reopen it.
                            serviceTime.setServiceTimeScreen(true);
                            serviceTime.setDeepLink(isDeepLink);
                            serviceTime.validateServiceTime();
                        }else{
                            if (isDeepLink){
                                DeepLinkCheckupActivity.errorReturnToCalleeApp(ErrorCode.NO_PERMISSION.getValue(), mActivity);
                            }else{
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

    /**
     * Handles back navigation, notifying the caller app when started through a deep link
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

    /**
     * Method to get the time-span interval
     *
     * @param timeStart start hour in 24h format
     * @param timeEnd end hour in 24h format
     * @return the interval as display text
     */
    private String getTimeInterval(final Integer timeStart, final Integer timeEnd) {
        // Callers pass only non-null hours, since unboxing null would throw. In English, 13 and 18
        // give "1 - 6:00 p.m" and 8 and 12 give "8:00 a.m - 12:00 p.m". Otherwise 8 and 12 give
        // "08:00 - 12:00 Uhr".
        final String intervalText;

        if (Locale.getDefault().getLanguage().equals("en")){
            int hourStart = timeStart;
            if (timeStart > 12){
                hourStart = timeStart - 12;
            }
            String start = "" + hourStart;
            int hourStop = timeEnd;
            final String stop;
            if (timeEnd > 12){
                hourStop = timeEnd - 12;
                stop = hourStop + ":00 p.m";
            }else{
                stop = hourStop + (timeEnd == 12 ? ":00 p.m" : ":00 a.m");
            }
            if (timeStart > 12 && timeEnd < 12){
                start = start.concat(":00 p.m");
            }else if (timeStart < 12 && timeEnd >= 12){
                start = start.concat(":00 a.m");
            }
            intervalText = start + " - " + stop;
        }else{
            intervalText = String.format("%02d", timeStart) + ":00"+ " - " + String.format("%02d", timeEnd) + ":00" + " Uhr";
        }
        return intervalText;
    }

    /**
     * gets work days
     * @param serviceDays list of service weekdays
     * @return the work days as display text
     */
    private String getDays(final List<Integer> serviceDays){
        boolean isMonday = serviceDays.contains(1);
        boolean isTuesday = serviceDays.contains(2);
        boolean isWednesday = serviceDays.contains(3);
        boolean isThursday = serviceDays.contains(4);
        boolean isFriday = serviceDays.contains(5);
        boolean isSaturday = serviceDays.contains(6);
        boolean isSunday = serviceDays.contains(7);
        if(isMonday && isTuesday && isWednesday && isThursday && isFriday && isSaturday && isSunday){
            if (Locale.getDefault().getLanguage().equals("en")){
               return "Monday to Sunday";
            }else{
               return "Montags bis Sonntags";
            }
        }else{
            if (Locale.getDefault().getLanguage().equals("en")){
               return "Monday to Friday";
            }else{
               return "Montags bis Freitags";
            }
        }
    }
}
