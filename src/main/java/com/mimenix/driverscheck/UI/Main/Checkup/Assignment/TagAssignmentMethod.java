/*
 * Implements the tag-assignment checkup and its two screens. The outer class supplies the menu
 * card's drawable, icon, title and description, and when called it opens PermissionActivity tagged
 * "Tag_assignment". QRWrapperActivity scans QR or Code 39 codes and looks each one up on a
 * background thread. A tag already bound to a user shows an error and returns to MainActivity,
 * while a backend "not assigned" error opens TagAssignmentActivity with the scanned content. That
 * screen loads the drivers of the app user's organization into a filterable list, and picking one
 * hands the user and tag to biometric or PIN confirmation under Operation.TAG_ASSIGN, with results
 * reaching the UI through UiThreadPoster.
 */
package com.mimenix.driverscheck.UI.Main.Checkup.Assignment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;
import com.mimenix.driverscheck.DriversCheck;
import com.mimenix.driverscheck.Entity.ForeignDriver;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.BackendErrorCode;
import com.mimenix.driverscheck.Networking.Exception.BackendException;
import com.mimenix.driverscheck.Networking.Exception.NetworkException;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Login.LoginActivity;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.Biometric;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.BiometricActivity;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.Operation;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.PinEntryActivity;
import com.mimenix.driverscheck.UI.Main.Checkup.CheckupMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.PermissionActivity;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.DriversCheckIcons;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

/**
 * Holds no state: every getter reads resources through the application context, so the card can be
 * built without an Activity.
 */
public class TagAssignmentMethod implements CheckupMethod
{
    @Override
    public Drawable getImgBackground()
    {
        return ContextCompat.getDrawable(DriversCheck.getAppContext(), R.drawable.ic_siegel_zuordnung);
    }

    @Override
    public IconDrawable getIcon()
    {
        return new IconDrawable(DriversCheck.getAppContext(), DriversCheckIcons.dc_qrtag)
                .colorRes(R.color.white)
                .sizeDp(20);
    }

    @Override
    public String getTitle()
    {
        return DriversCheck.getAppContext().getString(R.string.tagAssignmentTitle);
    }

    @Override
    public String getDescription()
    {
        return DriversCheck.getAppContext().getString(R.string.tagAssignmentDescription);
    }

    @Override
    public String getHints()
    {
        // Null means this method supplies no hint text.
        return null;
    }

    @Override
    public void onCall(Context context, boolean isDeepLinked)
    {
        // The cast below requires an Activity context; any other context would throw
        // ClassCastException after PermissionActivity had already been started.
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra("activityName", "Tag_assignment");
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Left empty; hideTutorial returns true for this method.
     */
    @Override
    public void onTutorialCall(Context context)
    {

    }

    @Override
    public boolean hideTutorial(){return true;}

    /**
     * Scanner screen: the barcode callback applies its gates, then finishAssignment runs on the
     * background poster and posts any dialog or navigation back to the UI thread.
     */
    public static class QRWrapperActivity extends Activity
    {

        private UiThreadPoster m_uiThreadPoster;
        private BackgroundThreadPoster m_backgroundThreadPoster;

        /**
         * Set once the "already assigned" dialog is posted and never cleared, so every later scan
         * in this instance is ignored until the dialog's button leaves the screen.
         */
        private boolean isHintShowed = false;
        // True while a scan's lookup runs; further scans are dropped until it has ended.
        private boolean isLookupRunning = false;
        /**
         * Uptime of the last accepted scan; starting at 0 lets the first scan through as soon as
         * the device has been up for 2000 ms.
         */
        private long mLastClickTime = 0;

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Assigned before scanning starts because dialogs posted from the background thread
            // are shown on this reference.
            mActivity = this;
            m_uiThreadPoster = new UiThreadPoster();
            m_backgroundThreadPoster = new BackgroundThreadPoster();
            setContentView(R.layout.activity_tag_scan);
            barcodeView = findViewById(R.id.barcode_scanner);

            // Only these two formats are decoded; codes in any other symbology never reach the
            // callback.
            Collection<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
            barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
            // Lets scanner settings carried as extras on the starting intent configure the view.
            barcodeView.initializeFromIntent(this.getIntent());

            barcodeView.getStatusView().setTextSize(12.0f);
            barcodeView.setStatusText(getString(R.string.qrScanPrompt));
            barcodeView.decodeContinuous(callback);
        }

        /**
         * Runs on the background thread. A non-null user ends in an error dialog, a "not assigned"
         * backend code opens TagAssignmentActivity, and a null user with no exception leaves the
         * scanner running.
         */
        private void finishAssignment(String p_tagContent)
        {
            try
            {

                User l_user = User.byTagContent(p_tagContent);
                if (l_user != null)
                {
                    isHintShowed = true;
                    m_uiThreadPoster.post(() -> CommonDialogs.showMessageError(mActivity, R.string.msgBoxTagAssignedErrorMsg, (dialog, which) ->
                    {
                        // The MainActivity flag is set before navigation, and navigation happens
                        // only once the user confirms the dialog.
                        MainActivity.ms_back_AssignmentActivity = true;
                        final Intent intent = new Intent(QRWrapperActivity.this, MainActivity.class);
                        m_uiThreadPoster.post(() ->
                        {
                            startActivity(intent);
                            QRWrapperActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            QRWrapperActivity.this.finish();
                        });

                    }));
                }

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // Connectivity is tested first, so while offline even a BackendException gets the
                // no-connection dialog, whose button closes the scanner.
                if (!Utils.isConnected(this) || ex instanceof NetworkException)
                {
                    // Internet nicht verfügbar
                    m_uiThreadPoster.post(() -> CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg, (dialog, which) -> finish()));
                }

                // Token ungültig?
                else if (ex instanceof BackendException)
                {
                    BackendException exBackend = (BackendException) ex;
                    int errorCode = exBackend.getErrorCode();
                    // Authentication and authorization codes show the session error dialog instead
                    // of leaving the screen.
                    if (errorCode == BackendErrorCode.authentication.getValue() || errorCode == BackendErrorCode.authorization.getValue())
                    {
                        m_uiThreadPoster.post(() -> CommonDialogs.showMessageSessionError(mActivity));
                    }
                    // A separate check from the one above; a backend code matching neither, or an
                    // exception of any other type, shows nothing, and scanning resumes once
                    // isLookupRunning is cleared.
                    if (errorCode == BackendErrorCode.not_assigned_tag.getValue())
                    {
                        final Intent intent = new Intent(this, TagAssignmentActivity.class);
                        // TagAssignmentActivity.onCreate reads the scanned content back under this
                        // key.
                        intent.putExtra("tagLicenceContent",p_tagContent);

                        m_uiThreadPoster.post(() -> {
                            startActivity(intent);
                            QRWrapperActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            QRWrapperActivity.this.finish();
                        });
                    }
                }}


        }

        private Activity mActivity;
        private DecoratedBarcodeView barcodeView;

        private final BarcodeCallback callback = new BarcodeCallback()
        {
            @Override
            public void barcodeResult(BarcodeResult result)
                    {
                        // Three gates drop scans. A scan is ignored once the "already assigned"
                        // dialog is up, while the lookup of an earlier scan runs, and also within
                        // 2000 ms of the last accepted scan, because continuous decoding reports
                        // the same code repeatedly. For example, a scan accepted at 10000 ms blocks
                        // further scans until 12000 ms.
                        if (result.getText() != null && !isHintShowed && !isLookupRunning && SystemClock.elapsedRealtime() - mLastClickTime >= 2000)
                        {
                            // The timestamp is taken when the scan is accepted, not when the
                            // lookup finishes, so a slow lookup uses up part of the 2000 ms
                            // window.
                            mLastClickTime = SystemClock.elapsedRealtime();
                            isLookupRunning = true;
                            m_backgroundThreadPoster.post(() -> {
                                finishAssignment(result.getText());
                                // Cleared only after finishAssignment returns, which also happens
                                // when it catches an exception; the flag is posted back so it is
                                // written on the UI thread.
                                m_uiThreadPoster.post(() -> isLookupRunning = false);
                            });
                        }
                    }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        };


        @Override
        protected void onResume() {
            super.onResume();
            // The camera preview follows the activity lifecycle; leaving it running while paused
            // would hold the camera.
            barcodeView.resume();

        }

        @Override
        protected void onPause() {
            super.onPause();
            barcodeView.pause();
        }

        /**
         * pause and resume take a View so they fit the signature of a layout click handler.
         */
        public void pause(View view) {
            barcodeView.pause();
        }

        public void resume(View view) {
            barcodeView.resume();
        }

        public void triggerScan(View view)
        {
            // Uses the same callback, so a single decode passes through the same three gates as a
            // continuous one.
            barcodeView.decodeSingle(callback);
        }
    }

    /**
     * Driver picker: onStart loads the list in the background, a tap records the row and posts
     * finishAssignment, and the search bar filters the adapter once it exists.
     */
    public static class TagAssignmentActivity extends Activity
    {
        private EditText m_txtSearchBar;
        private ImageView m_imgCheckupMethodIcon;
        private ListView m_lstDrivers;

        private UiThreadPoster m_uiThreadPoster;
        private BackgroundThreadPoster m_backgroundThreadPoster;

        private ForeignDriver m_foreignDrivers[];
        private ForeignDriver.ListAdapter m_laForeignDriver;
        /**
         * Static, so the tapped row's position outlives this instance and is reused for scrolling
         * when a later instance receives a viewId; it stays -1 until the first tap.
         */
        private static int selectedPosition = -1;

        private String m_strTagContent;
        /**
         * Defaults to -1 when the intent has no "viewId" extra, which turns off the
         * scroll-to-selection step.
         */
        private int m_viewId;

        private Activity mActivity;

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_tag_assignment);

            m_backgroundThreadPoster = new BackgroundThreadPoster();
            m_uiThreadPoster = new UiThreadPoster();

            m_txtSearchBar = findViewById(R.id.searchBar);
            m_txtSearchBar.addTextChangedListener(new SearchBarOnChange());

            m_imgCheckupMethodIcon = findViewById(R.id.checkupMethodIcon);

            m_lstDrivers = findViewById(R.id.driverList);

            // Null when started without this extra; the value is passed on unchanged to the user
            // and the next screen.
            m_strTagContent = getIntent().getStringExtra("tagLicenceContent");
            m_viewId = getIntent().getIntExtra("viewId", -1);

            mActivity = this;

            Button btnBack = findViewById(R.id.btnBack);
            btnBack.setOnClickListener((View v) -> finish());
        }

        @Override
        public void onBackPressed()
        {
            super.onBackPressed();
            // Set after super.onBackPressed(), so it is recorded even though the activity is
            // already finishing.
            MainActivity.ms_back_AssignmentActivity= true;
        }

        @Override
        protected void onStart()
        {
            super.onStart();
            m_imgCheckupMethodIcon.setImageDrawable(new IconDrawable(this, DriversCheckIcons.dc_qrtag).colorRes(R.color.black).sizeDp(18));
            m_txtSearchBar.setCompoundDrawables(new IconDrawable(this, FontAwesomeProLightIcons.fa_search).colorRes(R.color.editTextPlaceholderColor).sizeDp(17), null, null, null);
            // Text filtering on the list itself, in addition to the adapter filter driven by the
            // search bar.
            m_lstDrivers.setTextFilterEnabled(true);
            // Runs on every start, so the driver list reloads each time the screen comes back to
            // the foreground.
            m_backgroundThreadPoster.post(this::fetchDrivers);
        }

        private void fetchDrivers()
        {
            Repository l_repo = Repository.getInstance();

            try
            {
                // Blocking network call on the background thread; the array is read only by the UI
                // lambda posted after it is assigned.
                m_foreignDrivers = l_repo.getDriversInUsersOrg(User.getAppUser().getUserId());

                m_uiThreadPoster.post(() ->
                {
                    m_laForeignDriver = new ForeignDriver.ListAdapter(TagAssignmentActivity.this, Arrays.asList(m_foreignDrivers),m_viewId);
                    m_laForeignDriver.setClickListener(TagAssignmentActivity.this::onDriverSelected);
                    m_lstDrivers.setAdapter(m_laForeignDriver);

                    // Posting to the list defers the scroll until the new adapter's rows are laid
                    // out; it scrolls to the stored position with 50 px top offset over 700 ms.
                    if(m_viewId != -1)
                        m_lstDrivers.post(() -> m_lstDrivers.smoothScrollToPositionFromTop(selectedPosition, 50, 700));



                });
            }
            catch (Exception ex)
            {
                // Fehler: Auf Login Activity wechseln
                if(!Utils.isConnected(mActivity))
                {
                    m_uiThreadPoster.post(() ->
                    {
                        final Intent intent = new Intent(TagAssignmentActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    });
                }
                // Token ungültig?
                else if (l_repo.isTokenInvalid())
                {
                    // Only reached while connected, and decided by the repository's token state
                    // rather than by the exception type.
                    m_uiThreadPoster.post(() -> CommonDialogs.showMessageSessionError(mActivity));
                }
                // anderer Fehler
                else
                {
                    m_uiThreadPoster.post(() -> CommonDialogs.showMessageError(mActivity, R.string.msgBoxUnknownErrorMsg));
                }
            }
        }

        public void onDriverSelected(View view)
        {
            // Highlights the row right away on the UI thread, before the background lookup starts.
            view.setBackground(ContextCompat.getDrawable(getBaseContext(), R.color.headerGray));
            selectedPosition=m_lstDrivers.getPositionForView(view);
            m_backgroundThreadPoster.post(() ->
            {
                // The row's tag holds its list entry; only the userId is read from it, on the
                // background thread.
                ForeignDriver.ListAdapter.ForeignDriverListEntry foreignDriverListEntry =(ForeignDriver.ListAdapter.ForeignDriverListEntry)view.getTag();
                finishAssignment(foreignDriverListEntry.userId);
            });
        }

        /**
         * Called on the background thread. It fetches the user by id, attaches the tag content and
         * picks the confirmation screen.
         */
        public void finishAssignment(int p_userId)
        {

                try
            {
                User l_user = User.byUserId(p_userId);
                l_user.setTagContent(m_strTagContent);

            // Biometric confirmation is chosen when the device allows it; otherwise the PIN screen
            // handles the same operation.
            if (Biometric.canUseBiometric(this))
            {
                // The user and operation travel to the next screen through static setters, while
                // the intent carries only the tag content and the user id as "viewId".
                BiometricActivity.setChecked(l_user);
                BiometricActivity.setOperation(Operation.TAG_ASSIGN);
                final Intent intent = new Intent(this, BiometricActivity.class);
                intent.putExtra("tagLicenceContent", m_strTagContent);
                intent.putExtra("viewId", p_userId);
                m_uiThreadPoster.post(() ->
                {
                    startActivity(intent);
                    TagAssignmentActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    TagAssignmentActivity.this.finish();
                });
            }
            else
            {
                PinEntryActivity.setChecked(l_user);
                PinEntryActivity.setOperation(Operation.TAG_ASSIGN);
                m_uiThreadPoster.post(() ->
                {
                    final Intent intent = new Intent(this, PinEntryActivity.class);
                    intent.putExtra("tagLicenceContent", m_strTagContent);
                    intent.putExtra("viewId", p_userId);
                    startActivity(intent);
                    TagAssignmentActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    TagAssignmentActivity.this.finish();
                });
            }
            }
            catch (Exception ex)
            {
                // Internet nicht verfügbar
                if(!Utils.isConnected(mActivity) || ex instanceof NetworkException)
                {
                    m_uiThreadPoster.post(() -> CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg));
                }
                // Token ungültig?
                else if (ex instanceof BackendException)
                {
                    BackendException exBackend = (BackendException) ex;
                    int errorCode = exBackend.getErrorCode();
                    // Session failures get their own dialog; every other backend code falls
                    // through to the generic error.
                    if (errorCode == BackendErrorCode.authentication.getValue() || errorCode == BackendErrorCode.authorization.getValue())
                    {
                        m_uiThreadPoster.post(() -> CommonDialogs.showMessageSessionError(mActivity));
                    }
                    else
                    {
                        m_uiThreadPoster.post(() -> CommonDialogs.showMessageError(mActivity, R.string.msgBoxUnknownErrorMsg));
                    }
                }
                // anderer Fehler
                else
                {
                    m_uiThreadPoster.post(() -> CommonDialogs.showMessageError(mActivity, R.string.msgBoxUnknownErrorMsg));
                }
            }
        }

        /**
         * Forwards each edit of the search text to the adapter's filter.
         */
        class SearchBarOnChange implements TextWatcher
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The adapter is null until fetchDrivers posts it; text typed before then is not
                // filtered now and is not applied once the list arrives.
                if (m_laForeignDriver!= null)
                {
                    m_laForeignDriver.getFilter().filter(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        }
    }
}
