/*
 * Shows the signed-in user's name, licence number, tag id and licence expiry, and refreshes the
 * licence data each time the screen resumes. initGUI fills the name and expiry from
 * User.getAppUser and shows "-" placeholders for the licence and tag. updateViewsData then checks
 * the connection and the token, and runs fetchDriverData on a background thread, either at once or
 * after 60 seconds if a video identification ended less than a minute ago. fetchDriverData loads
 * the licence details into the app user and hands off to updateFields, which writes the views on
 * the main thread. onPause cancels only the delayed fetch.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;
import com.mimenix.driverscheck.DriversCheck;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.VideoIdent.EndVideoIdentificationActivity;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;
import com.mimenix.driverscheck.Utility.Utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.DriversCheckIcons;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

public class UserFragment extends Fragment {
    private ImageView m_imgUser;
    private EditText m_txtUsername;
    private EditText m_txtLicenseId;
    private EditText m_txtTagId;
    /**
     * These are the backgrounds from the layout, kept so that updateFields can restore them after
     * the orange border has been applied.
     */
    private Drawable m_licenseIdBackground, m_tagIdBackground;
    private TextView m_expirationDateTxt;
    private RelativeLayout m_progressBarLayout;
    private Activity mActivity;
    private UiThreadPoster m_uiThreadPoster;
    /**
     * These are set only when the fetch is delayed. onPause checks scheduledFuture to decide
     * whether the executor needs to be shut down.
     */
    private ScheduledFuture<?> scheduledFuture;
    private ScheduledThreadPoolExecutor executor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user, container, false);
        m_imgUser = view.findViewById(R.id.imgViewUser);
        m_txtUsername = view.findViewById(R.id.username);
        m_txtLicenseId = view.findViewById(R.id.licenseId);
        m_txtTagId = view.findViewById(R.id.tagId);
        m_licenseIdBackground = m_txtLicenseId.getBackground();
        m_tagIdBackground = m_txtTagId.getBackground();
        m_progressBarLayout = view.findViewById(R.id.progressBarLayout);
        m_expirationDateTxt = view.findViewById(R.id.userFragmentExpirationDate);

        mActivity = getActivity();
        m_uiThreadPoster = new UiThreadPoster();

        initGUI(view);
        return view;
    }

    public void initGUI(View view) {
        m_imgUser.setImageDrawable(new IconDrawable(view.getContext(), FontAwesomeProLightIcons.fa_user).colorRes(R.color.white).sizeDp(24));
        m_txtUsername.setCompoundDrawables(new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_user).colorRes(R.color.editTextPlaceholderColor).sizeDp(18),null,null,null);
        m_txtLicenseId.setCompoundDrawables(new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_id_card).colorRes(R.color.editTextPlaceholderColor).sizeDp(18),null,null,null);
        m_txtTagId.setCompoundDrawables(new IconDrawable(DriversCheck.getAppContext(), DriversCheckIcons.dc_qrtag).colorRes(R.color.editTextPlaceholderColor).sizeDp(18),null,null,null);
        m_expirationDateTxt.setCompoundDrawables(new IconDrawable(view.getContext(), FontAwesomeProLightIcons.fa_calendar).colorRes(R.color.editTextPlaceholderColor).sizeDp(18),null,null,null);

        // User.getAppUser() must not be null here. getExpireDate must not return null, or isEmpty
        // throws.
        String userName = User.getAppUser().getFirstName() + " " + User.getAppUser().getName();
        m_txtUsername.setText(userName);
        m_txtLicenseId.setText("-");
        m_txtTagId.setText("-");
        String expDate = User.getAppUser().getExpireDate();
        if (expDate.isEmpty())
            m_expirationDateTxt.setText("-");
        else
            m_expirationDateTxt.setText(expDate);
    }

    private void updateViewsData() {
        // When offline, no fetch runs and the views keep the values they already show.
        if (!Utils.isConnected(mActivity))
            return;
        if (Repository.getInstance().isTokenInvalid()) {
            CommonDialogs.showMessageSessionError(mActivity);
            return;
        }
        // A stored value of 0 means no video identification is recorded, so the fetch runs at
        // once.
        final long endVideoIdentificationDate = SecureSharedPreferences.getInstance(requireActivity(), "Video_identification_preference").getLong("endVideoIdentificationDate", 0);
        if(endVideoIdentificationDate != 0) {
            try {
                long now = System.currentTimeMillis();
                // The stored value is compared with seconds since the epoch, so it must be stored
                // in seconds. Example: a stored 1,000 and a current 1,030 s give 30, which is
                // under 60, so the fetch waits a full 60 seconds rather than the remaining 30.
                long secondsSinceVideoIdentification = TimeUnit.MILLISECONDS.toSeconds(now) - endVideoIdentificationDate;
                if (secondsSinceVideoIdentification < 60) {         //If the video identification ended less than a minute ago, fetch the data in 60 seconds
                    // Each resume in this window creates a new single-thread executor and replaces
                    // the previous reference.
                    executor= (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
                    this.scheduledFuture = executor.schedule(this::fetchDriverData, 60, TimeUnit.SECONDS);
                } else
                    new BackgroundThreadPoster().post(this::fetchDriverData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            new BackgroundThreadPoster().post(this::fetchDriverData);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        updateViewsData();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(this.scheduledFuture != null) {
            // Passing true interrupts the fetch if it is already running. shutdownNow then stops
            // the executor, so a new one is needed on the next resume.
            this.scheduledFuture.cancel(true);
            executor.shutdownNow();
        }
    }

    private void fetchDriverData() {
        // This method runs off the main thread, so every view change is posted to the UI thread.
        m_uiThreadPoster.post(() -> m_progressBarLayout.setVisibility(View.VISIBLE));

        final User appUser = User.getAppUser();
        // While EndVideoIdentificationActivity reports that its update has started, the network
        // call is skipped and the values already held by the app user are shown.
        if(!EndVideoIdentificationActivity.fetchUpdateStarted) {
            try {
                appUser.setLicenceInfo(Repository.getInstance().getLicenceDetailsForUser(appUser.getUserId()));
                updateFields(appUser);
            } catch (Exception e) {
                m_uiThreadPoster.post(() -> {
                    m_progressBarLayout.setVisibility(View.GONE);
                    if (Repository.getInstance().isTokenInvalid()) {
                        CommonDialogs.showMessageSessionError(mActivity);
                    }
                });
                e.printStackTrace();
            }
        } else {
            updateFields(appUser);
        }
    }

    private void updateFields(final User appUser) {
        // The update runs 550 ms later on the main looper and reads the user's values at that
        // moment. getLicenseNo and getTagId must not return null.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            String licenseNo = appUser.getLicenseNo();
            m_txtLicenseId.setText(licenseNo.isEmpty() ? "-" : licenseNo);

            String tagId = appUser.getTagId();
            m_txtTagId.setText(tagId.isEmpty() ? "-" : tagId);

            // The orange border appears only when both values are empty; otherwise the normal
            // background is restored.
            if(licenseNo.isEmpty() && tagId.isEmpty()) {
                m_txtLicenseId.setBackground(ContextCompat.getDrawable(mActivity,R.drawable.edittext_noneditable_orange_border));
                m_txtTagId.setBackground(ContextCompat.getDrawable(mActivity,R.drawable.edittext_noneditable_orange_border));
            } else {
                m_txtLicenseId.setBackground(m_licenseIdBackground);
                m_txtTagId.setBackground(m_tagIdBackground);
            }
            m_progressBarLayout.setVisibility(View.GONE);
        }, 550);
    }
}
