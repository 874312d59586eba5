/*
 * Decides, from the backend clock, which video ident screen should follow the current one and then
 * opens it. The caller sets the screen flags through the setters and then calls
 * validateServiceTime. That method reads the backend time on a background poster and checks the
 * holiday window first, then the user's service intervals, and posts the chosen redirect to the UI
 * thread. The fetched intervals are kept in the static intervalList, which ServiceTimeActivity
 * reads to show the opening hours.
 */
package com.mimenix.driverscheck.UI.VideoIdent;

import android.app.Activity;
import android.content.Intent;

import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;
import com.mimenix.driverscheck.Entity.BackendTime;
import com.mimenix.driverscheck.Entity.ServiceInterval;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.Utility.CommonDialogs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class ServiceTime {

    // Variable that indicates whether the current screen is for service time
    private boolean isServiceTimeScreen = false;

    // Variable that indicates whether the current screen is the web adapter screen
    private boolean isWebAdapterScreen = false;

    // Variable that indicates whether the current screen is for receiving tag
    private boolean isTagWaitScreen = false;

    // Variable that indicates if the App was called from a different place
    private boolean isDeepLink = false;

    //variable for the current activity
    private final Activity mActivity;

    /**
     * Static and shared by all instances. It is overwritten on each calculateDate call that gets
     * past the user and token checks, and stays null until the first such call.
     */
    public static List<ServiceInterval> intervalList;

    /**
     * The activity is used for dialogs and as the start point of each redirect, and every redirect
     * finishes it.
     */
    public ServiceTime(final Activity mActivity){
        this.mActivity = mActivity;
    }

    public void setServiceTimeScreen(boolean serviceTimeScreen) {
        isServiceTimeScreen = serviceTimeScreen;
    }

    public void setWebAdapterScreen(boolean webAdapterScreen) {
        isWebAdapterScreen = webAdapterScreen;
    }

    public void setDeepLink(boolean deepLink) {
        isDeepLink = deepLink;
    }

    public void setTagWaitScreen(final boolean tagWaitScreen) {
        isTagWaitScreen = tagWaitScreen;
    }

    /**
     * The flags are read later on the background thread, so the setters must be called before this
     * method. The holiday check outranks the interval check, so on 24 December the service time
     * screen opens even during service hours. Each redirect is skipped when the flags show that
     * the user is already on its target screen.
     */
    public void validateServiceTime(){
        final BackgroundThreadPoster backgroundThreadPoster = new BackgroundThreadPoster();
        final UiThreadPoster uiThreadPoster = new UiThreadPoster();

        backgroundThreadPoster.post(() -> {
            try {
                final Repository repository = Repository.getInstance();

                // A null backend time or a parse result of null throws here or in the helpers, and
                // the catch below then opens the hint screen.
                final BackendTime backendTime = repository.currentBackendTime();
                if (repository.isTokenInvalid()){
                    uiThreadPoster.post(() ->
                            CommonDialogs.showMessageSessionError(mActivity));
                }else{
                   if (isHolidayEndYear(backendTime.getDateTime())) {
                        // If its holiday period end of year, redirect to time service screen
                        if (!isServiceTimeScreen) {
                            uiThreadPoster.post(() -> { redirectVideoIdentificationServiceTime(true); });
                        }
                    } else if (calculateDate(backendTime.getDateTime())){
                        // Inside the service times: continue with the next screen
                        if (isTagWaitScreen) {
                            // The tag wait screen goes on to the web adapter. Any other screen
                            // goes to the hint screen unless it already is the web adapter screen.
                            uiThreadPoster.post(this::redirectVideoIdentificationWebAdapter);
                        } else if (!isWebAdapterScreen) {
                            uiThreadPoster.post(this::redirectVideoIdentificationMain);
                        }
                    } else {
                        if (!isServiceTimeScreen) {
                            // Else redirect to service time screen
                            uiThreadPoster.post(() -> { redirectVideoIdentificationServiceTime(false); });
                        }
                    }
                }

            } catch (Exception e) {
                // On any error fall back to the main video ident screen
                uiThreadPoster.post(this::redirectVideoIdentificationMain);
                e.printStackTrace();
            }
        });
    }

    /***
     * Method used to check if the backend date lies in the holiday period
     * at the end of the year (December 24th to January 2nd).
     */
    private boolean isHolidayEndYear(final String backendDateTime){
        try{
            // The backend string is read as Berlin time, for example "2021-12-24 09:30:00", so the
            // date does not depend on the device time zone.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
            final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"), Locale.GERMANY);
            calendar.setTime(Objects.requireNonNull(simpleDateFormat.parse(backendDateTime)));

            final int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH counts from zero, so 11 is December and 0 is January. The window is
            // 24 December to 2 January, both days included.
            final int currentMonth = calendar.get(Calendar.MONTH);
            if (currentMonth == 11) {
                if (currentDay >= 24) {
                    return true;
                }
            } else if (currentMonth == 0) {
                if (currentDay <= 2) {
                    return true;
                }
            }
        }catch (ParseException e){
            // A string that does not match the pattern counts as outside the holiday window.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * checks if the current hour and weekday is inside the allowed intervals
     * @return true|false
     */
    private boolean calculateDate(final String backendDateTime){
        try{
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
            final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"), Locale.GERMANY);
            // Same Berlin parsing as isHolidayEndYear. Failures here are caught below and give
            // false.
            calendar.setTime(Objects.requireNonNull(simpleDateFormat.parse(backendDateTime)));
            //Current day of the week
            final int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
            //Gets hour in 24h format
            final int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

            // Without a logged-in user there are no intervals to check, so the result is false.
            final User user = User.getAppUser();
            if(user != null){

                final Repository repository = Repository.getInstance();
                if (repository.isTokenInvalid()){
                    // The session dialog is posted and the method returns false. The caller then
                    // takes its outside-hours branch as well.
                    new UiThreadPoster().post(() -> CommonDialogs.showMessageSessionError(mActivity));
                }else{
                    //fetch the video ident time slots of the user
                    intervalList = repository.getVideoIdentTimeslotsForUser(user.getUserId());
                    // currentDay is Calendar's DAY_OF_WEEK, where Sunday is 1 and Saturday is 7,
                    // and it is matched directly against each interval's service days. The first
                    // matching range returns true.
                    for(final ServiceInterval interval : intervalList){
                        if(interval.getServiceDays().contains(currentDay)){
                            if(interval.getLocMTimeStart() != null && interval.getLocMTimeEnd() != null){
                                // Ranges are half-open. With start 8 and end 12, 11:59 has hour 11
                                // and passes, while 12:00 has hour 12 and fails. A range is
                                // skipped when either of its bounds is null.
                                if(interval.getLocMTimeStart() <= currentHour && currentHour < interval.getLocMTimeEnd()){
                                    return true;
                                }
                            }
                            // This second range of the same interval is checked on its own, so an
                            // hour inside either range counts as in service.
                            if(interval.getLocTimeStart() != null && interval.getLocTimeEnd() != null){
                                if(interval.getLocTimeStart() <= currentHour && currentHour < interval.getLocTimeEnd()){
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * redirects to {@link ServiceTimeActivity}
     */
    private void redirectVideoIdentificationServiceTime(final boolean isHolidayEndYear) {
        // ServiceTimeActivity reads "isHolidayEY" to choose the holiday texts, and "isDeepLink" to
        // decide whether leaving the app is reported to the caller.
        final Intent intent = new Intent(mActivity, ServiceTimeActivity.class);
        intent.putExtra("isHolidayEY", isHolidayEndYear);
        intent.putExtra("isDeepLink", isDeepLink);
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing the current activity takes it off the back stack, so back navigation does not
        // return to the screen that was redirected away from.
        mActivity.finish();
    }

    private void redirectVideoIdentificationMain() {
        final Intent intent = new Intent(mActivity, HintActivity.class);
        intent.putExtra("isDeepLink", isDeepLink);
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        mActivity.finish();
    }

    private void redirectVideoIdentificationWebAdapter(){
        final Intent intent = new Intent(mActivity, WebAdapterActivity.class);
        intent.putExtra("isDeepLink", isDeepLink);
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        mActivity.finish();
    }
}
