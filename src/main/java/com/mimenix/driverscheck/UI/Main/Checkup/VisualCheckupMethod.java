/*
 * Describes the visual checkup method for the details screen and opens a list of drivers from the
 * user's organization to check by sight. The list is fetched on a background thread on every
 * start, then built into a filterable adapter on the UI thread and narrowed by the search text.
 * Tapping a driver asks the backend whether a checkup is needed. If so, the driver and the
 * FOREIGN_CHECKUP operation go to the biometric or PIN screen through static setters before that
 * screen starts. Static fields keep the selected driver and list position across those screens, so
 * the list scrolls back to that driver.
 */
package com.mimenix.driverscheck.UI.Main.Checkup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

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
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.Utils;

import java.util.Arrays;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

public class VisualCheckupMethod implements CheckupMethod {
    @Override
    public Drawable getImgBackground() {
        return ContextCompat.getDrawable(DriversCheck.getAppContext(), R.drawable.ic_sicht);
    }

    @Override
    public IconDrawable getIcon() {
        return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_glasses)
                .colorRes(R.color.white).sizeDp(20);
    }

    @Override
    public String getTitle() {
        return DriversCheck.getAppContext().getString(R.string.visualCheckupMethodTitle);
    }

    @Override
    public String getDescription() {
        return DriversCheck.getAppContext().getString(R.string.visualCheckupMethodSubHeader);
    }

    @Override
    public void onCall(Context context, boolean deepLinked) {
        // context must be an Activity because of the cast below; this method does not use the
        // deep-link flag.
        Intent checkupVisual = new Intent(context, VisualCheckupMethod.VisualCheckupMethodActivity.class);
        context.startActivity(checkupVisual);
        ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public String getHints() {
        // There is no hint text, and hideTutorial returning true makes the details screen hide its
        // tutorial button, so onTutorialCall has nothing to do.
        return null;
    }

    @Override
    public boolean hideTutorial() {
        return true;
    }

    @Override
    public void onTutorialCall(Context context) {

    }

    public static class VisualCheckupMethodActivity extends Activity {

        /**
         * A tap that comes within this many milliseconds of the previous tap, inclusive, is
         * ignored.
         */
        private static final long MIN_CLICK_INTERVAL = 1000;

        private Activity mActivity;
        private long mLastClickTime;
        /**
         * List position of the last tapped driver, used to scroll back to it after a refetch; -1
         * means none.
         */
        public static int selectedPosition;

        /**
         * Consumed in onResume, which clears it so the success message shows only once.
         */
        public static boolean ms_back_VisualCheckupMethod;
        /**
         * User id of the driver being checked, passed to the adapter so its row can be marked; -1
         * means none.
         */
        public static int m_viewSelectedId;

        private ForeignDriver m_foreignDrivers[];
        private ForeignDriver.ListAdapter m_laForeignDriver;
        private SearchBarOnChange m_SearchBarOnChange;

        private BackgroundThreadPoster m_backgroundThreadPoster;
        private UiThreadPoster m_uiThreadPoster;

        /**
         * GUI
         **/
        private EditText m_txtSearchBar;
        private ImageView m_imgCheckupMethodIcon;
        private ListView m_lstDrivers;

        /**
         * Initialisierung der Views und Listener
         **/
        @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_checkup_visual_checkup);

            m_backgroundThreadPoster = new BackgroundThreadPoster();
            m_uiThreadPoster = new UiThreadPoster();

            m_txtSearchBar = findViewById(R.id.searchBar);
            m_imgCheckupMethodIcon = findViewById(R.id.checkupMethodIcon);
            m_lstDrivers = findViewById(R.id.driverList);
            m_SearchBarOnChange = new SearchBarOnChange();

            // A new activity starts with no selection, while onStart after a return from another
            // screen keeps the statics and restores the scroll position.
            m_viewSelectedId = -1;
            selectedPosition = -1;


            /** Activity Global Getter für Dialogfunktionen **/
            mActivity = this;

            View backBtn = findViewById(R.id.btnBack);
            backBtn.setOnClickListener(v -> {
                VisualCheckupMethodActivity.this.finish();
            });
        }

        /**
         * Lifecycle Methoden zum Setup des GUIs, setze Events/ Listener
         **/
        @Override
        protected void onResume() {
            super.onResume();
            // Paired with the removal in onPause, so repeated resumes do not attach the same
            // watcher twice.
            m_txtSearchBar.addTextChangedListener(m_SearchBarOnChange);
            if (ms_back_VisualCheckupMethod) {
                ms_back_VisualCheckupMethod = false;
                CommonDialogs.showMessage(mActivity, R.string.msgBoxControlForeignSuccessMsg, R.string.msgBoxControlSuccessTitle);
            }
        }

        @Override
        protected void onPause() {
            super.onPause();
            m_txtSearchBar.removeTextChangedListener(m_SearchBarOnChange);

        }

        @Override
        protected void onStart() {
            super.onStart();

            m_imgCheckupMethodIcon.setImageDrawable(
                    new IconDrawable(this, FontAwesomeProLightIcons.fa_glasses)
                            .colorRes(R.color.black)
                            .sizeDp(16));

            m_txtSearchBar.setCompoundDrawables(
                    new IconDrawable(this, FontAwesomeProLightIcons.fa_search)
                            .colorRes(R.color.editTextPlaceholderColor)
                            .sizeDp(17), null, null, null);

            // Runs on each start, so coming back from the PIN or biometric screen reloads the
            // list.
            m_lstDrivers.setTextFilterEnabled(true);

            m_backgroundThreadPoster.post(this::fetchDrivers);
        }

        private void fetchDrivers() {

            final Repository repository = Repository.getInstance();

            try {

                // Blocking backend call on the background thread; the array is stored in a field
                // and read only inside the block posted to the UI thread.
                m_foreignDrivers = repository.getDriversInUsersOrg(User.getAppUser().getUserId());

                m_uiThreadPoster.post(() -> {

                    // Each fetch builds a new adapter and passes it the saved selected id, so that
                    // driver's row can be marked.
                    m_laForeignDriver = new ForeignDriver.ListAdapter(this, Arrays.asList(m_foreignDrivers), m_viewSelectedId);
                    m_laForeignDriver.setIsVisualCheckup(true);
                    m_laForeignDriver.setClickListener(this::onDriverSelected);
                    m_lstDrivers.setAdapter(m_laForeignDriver);

                    if (m_viewSelectedId != -1) {
                        // Posted to the list so it runs after the new rows are laid out; it
                        // scrolls the saved position to 50 px from the top over 700 ms.
                        m_lstDrivers.post(()
                                -> m_lstDrivers.smoothScrollToPositionFromTop(selectedPosition, 50, 700));
                    }

                    // Applies the current search text again, because the new adapter starts
                    // unfiltered.
                    String str = m_txtSearchBar.getText().toString();
                    m_laForeignDriver.getFilter().filter(str);
                });

            } catch (Exception e) {
                // fallback: check if it's a connection issue
                if (!Utils.isConnected(mActivity)) {
                    // With no connection the user is sent to the login screen and this one closes;
                    // the return keeps the dialogs below from showing as well.
                    m_uiThreadPoster.post(() -> {
                        startActivity(new Intent(this, LoginActivity.class));
                        finish();
                    });
                    return;
                }

                // check if it's an authentication issue
                if (repository.isTokenInvalid()) {
                    // An invalid token gets the session error dialog, and any other failure gets
                    // the generic error.
                    m_uiThreadPoster.post(() -> CommonDialogs.showMessageSessionError(mActivity));
                } else {
                    m_uiThreadPoster.post(() -> CommonDialogs.showMessageError(mActivity, R.string.msgBoxUnknownErrorMsg));
                }
            }
        }

        /**
         * Events / Callback, Interface Arrangement
         **/
        public void onDriverSelected(View v) {

            // The row is highlighted and its position recorded even for taps that the debounce
            // below then ignores.
            v.setBackground(ContextCompat.getDrawable(getBaseContext(), R.color.headerGray));
            selectedPosition = m_lstDrivers.getPositionForView(v);

            //START Listener-Sperre für Buttons
            long currentTime = SystemClock.uptimeMillis();
            long elapsedTime = currentTime - mLastClickTime;
            mLastClickTime = currentTime;

            // Example: taps at uptime 5000 and 5800 ms give 800 ms, so the second is dropped;
            // mLastClickTime still moves to 5800, so a third at 6500 ms is dropped too, while one
            // at 6900 ms passes.
            if (elapsedTime <= MIN_CLICK_INTERVAL) {
                return;
            }
            //END Listener-Sperre für Buttons

            final ForeignDriver.ListAdapter.ForeignDriverListEntry fdle = (ForeignDriver.ListAdapter.ForeignDriverListEntry) v.getTag();
            // The row's tag carries the driver's userId; the checkup is decided off the UI thread
            // because it calls the backend.
            m_backgroundThreadPoster.post(() -> finishCheckup(fdle.userId));
        }

        private void clearSelection() {

            // Also resets the static id, so a later refetch no longer marks this driver.
            m_viewSelectedId = -1;
            m_laForeignDriver.clearSelection();

            // The adapter's rows, which a search may have narrowed below the fetched drivers.
            for (int i = 0; i < m_laForeignDriver.getCount(); i++) {

                View view = m_laForeignDriver.getView(i, null, m_lstDrivers);
                view.setBackground(ContextCompat.getDrawable(getBaseContext(), R.color.white));
            }

            // Makes the list rebuild its rows from the adapter.
            m_laForeignDriver.notifyDataSetInvalidated();
        }

        public void finishCheckup(final int userId) {

            // Set before the backend call, so a refetch in onStart marks this driver when the next
            // screen returns.
            VisualCheckupMethodActivity.m_viewSelectedId = userId;

            try {

                final Repository repository = Repository.getInstance();
                final boolean needsCheckup = repository.getCheckupRequired(userId);

                if (!needsCheckup) {
                    // No checkup is needed: a hint dialog is shown, and its button clears the
                    // selection.
                    m_uiThreadPoster.post(() -> CommonDialogs.showMessageHint(mActivity, R.string.msgBoxNoControlNeededForeignMsg, (dialog, which) -> clearSelection()));
                    return;
                }

                // The authentication screens take the user and operation through static setters,
                // so both are set here on the background thread before the launch is posted.
                final User selectedUser = User.byUserId(userId);
                // Biometric is used when the device allows it; otherwise the PIN screen is used.
                if (Biometric.canUseBiometric(this)) {
                    BiometricActivity.setChecked(selectedUser);
                    BiometricActivity.setOperation(Operation.FOREIGN_CHECKUP);
                    m_uiThreadPoster.post(() -> {
                        final Intent newControl =
                                new Intent(VisualCheckupMethodActivity.this, BiometricActivity.class);
                        newControl.putExtra("viewControl", true);
                        startActivity(newControl);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    });
                } else {
                    PinEntryActivity.setChecked(selectedUser);
                    PinEntryActivity.setOperation(Operation.FOREIGN_CHECKUP);
                    m_uiThreadPoster.post(() -> {
                        final Intent newControl =
                                new Intent(VisualCheckupMethodActivity.this, PinEntryActivity.class);
                        newControl.putExtra("viewControl", true);
                        startActivity(newControl);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    });
                }


            } catch (Exception e) {
                e.printStackTrace();

                // fallback: check if it's a connection issue
                if (!Utils.isConnected(mActivity) || e instanceof NetworkException) {
                    // Connection problems come first: no connection or a NetworkException gives
                    // the no-connection dialog and ends the handling.
                    m_uiThreadPoster.post(() -> CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg));
                    return;
                }

                // check if it's an authentication issue
                if (e instanceof BackendException) {
                    // Only the authentication and authorization codes lead to the session dialog;
                    // other backend codes post no dialog.
                    final int errorCode = ((BackendException) e).getErrorCode();
                    if (errorCode == BackendErrorCode.authentication.getValue()
                            || errorCode == BackendErrorCode.authorization.getValue()) {
                        m_uiThreadPoster.post(() -> CommonDialogs.showMessageSessionError(mActivity));
                    }
                } else if (Repository.getInstance().isTokenInvalid()) {
                    // Failures that are not backend errors fall back to the token check, as in
                    // fetchDrivers.
                    m_uiThreadPoster.post(() -> CommonDialogs.showMessageSessionError(mActivity));
                } else {
                    m_uiThreadPoster.post(() -> CommonDialogs.showMessageError(mActivity, R.string.msgBoxUnknownErrorMsg));
                }
            }
        }

        class SearchBarOnChange implements TextWatcher {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter is null until the first fetch finishes, so text typed before that is
                // applied by fetchDrivers instead.
                if (m_laForeignDriver != null)
                    m_laForeignDriver.getFilter().filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        }
    }
}
