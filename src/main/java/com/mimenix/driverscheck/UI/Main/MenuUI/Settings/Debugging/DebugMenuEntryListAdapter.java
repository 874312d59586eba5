/*
 * Drives the debug settings list by turning the given entries into rows, with four fixed section
 * headers placed at set row positions. Header rows use a header layout; the other rows use a debug
 * item layout, and some of them get a switch or text field chosen by the entry's class from
 * SettingsDebuggingFragment. The switches change MainActivity's static debug flag, the static
 * video identification base URL, the static API endpoint (which also logs in again on a background
 * thread and refreshes MainActivity), and a stored photo flag. The text field stores a license
 * number override. Persisted choices go into the encrypted Settings preferences, and entries of
 * any other type pass their taps to MainActivity.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI.Settings.Debugging;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;
import com.mimenix.driverscheck.Constants;
import com.mimenix.driverscheck.DriversCheck;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Login.LoginActivity;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.UI.Main.MenuUI.Settings.SettingsMenuEntry;
import com.mimenix.driverscheck.UI.Main.MenuUI.Settings.SettingsMenuEntryView;
import com.mimenix.driverscheck.UI.Views.AppSwitchView;
import com.mimenix.driverscheck.Utility.AesEncryptionManager;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;
import com.mimenix.driverscheck.Utility.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import systems.wg.iconify.IconDrawable;

public class DebugMenuEntryListAdapter extends BaseAdapter {
    // Instance variables
    private final LayoutInflater m_inflater;
    /**
     * Used to reach the host MainActivity on taps and after a backend switch; requireActivity
     * throws once the fragment is detached.
     */
    private final Fragment m_currentFragment;
    private final Context m_context;
    private final Activity mActivity;
    /**
     * Built once in the constructor; holds header rows and the given entries in display order, so
     * list positions index straight into it.
     */
    private List<SettingsMenuEntry> m_options;

    // Define constants for item types
    private static final int TYPE_ITEM = 0;
    /**
     * Returned by getItemViewType for HeaderMenuItem rows, TYPE_ITEM for all others.
     */
    private static final int TYPE_SEPARATOR = 1;

    /**
     * Context and activity are read from the fragment here, so the fragment must already be
     * attached or both are null.
     */
    public DebugMenuEntryListAdapter(Fragment fragment, List<SettingsMenuEntry> settingMenuEntries) {
        m_context = fragment.getContext();
        mActivity = fragment.getActivity();
        m_currentFragment = fragment;
        m_inflater = LayoutInflater.from(m_context);
        prepareMenuItems(settingMenuEntries);
    }

    /**
     * At each index a header is taken if the map has that key, otherwise the next entry, with
     * headerOffset counting the headers placed so far. With 8 entries the loop runs 12 times:
     * header at 0, entries 0-2 at rows 1-3, header at 4, entries 3-4 at 5-6, header at 7, entries
     * 5-6 at 8-9, header at 10, entry 7 at 11.
     */
    private void prepareMenuItems(List<SettingsMenuEntry> settingMenuEntries) {
        m_options = new ArrayList<>();
        Map<Integer, String> headers = Map.of(
                0, "FUNKTION",
                4, "TESTING",
                7, "DESIGN",
                10, "ALGORITHMUS"
        );

        int headerOffset = 0;
        // The bound counts all rows, so the header keys are final row positions, not entry
        // indexes.
        for (int i = 0; i < headers.size() + settingMenuEntries.size(); i++) {
            if (headers.containsKey(i)) {
                m_options.add(new HeaderMenuItem(headers.get(i)));
                headerOffset++;
            } else {
                m_options.add(settingMenuEntries.get(i - headerOffset));
            }
        }
    }

    /**
     * Placeholder row kept in the same list as the entries; only headerText is read, and its icon
     * and description are null.
     */
    private static class HeaderMenuItem implements SettingsMenuEntry {
        HeaderMenuItem(String headerText) {
            this.headerText = headerText;
        }
        String headerText;

        @Override
        public IconDrawable getIcon() {
            return null;
        }

        @Override
        public String getDescription() {
            return null;
        }
    }

    @Override
    public int getCount() {
        return m_options.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every row, so rows are reached only through getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply the positions.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Return the type of item at the given position
        return (m_options.get(position) instanceof HeaderMenuItem) ? TYPE_SEPARATOR : TYPE_ITEM;
    }
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (view != null) {
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT
            );
            view.setLayoutParams(params);
            view.setPadding(0, 0, 0, 0);
        }

        // Header rows get their own layout and a null click listener, so tapping them does
        // nothing.
        if (getItemViewType(position) == TYPE_SEPARATOR) {
            // Create and return a separator view
            View separatorView = m_inflater.inflate(R.layout.fragment_settings_list_item_header_layout, null);
            TextView separatorText = separatorView.findViewById(R.id.header_text);
            separatorText.setText(((HeaderMenuItem) m_options.get(position)).headerText);
            separatorView.setOnClickListener(null);
            return separatorView;
        } else {
            // Create and return a regular item view
            final SettingsMenuEntry entry = m_options.get(position);
            // A fresh row is inflated on every call without a parent, so the view passed in is not
            // the one returned.
            @SuppressLint("InflateParams") final View currentOptionView = m_inflater.inflate(R.layout.fragment_settings_list_debug_item_layout, null);
            final SettingsMenuEntryView menuEntryView = new SettingsMenuEntryView();
            menuEntryView.entry = entry;
            menuEntryView.optionDescription = currentOptionView.findViewById(R.id.optionDescription);
            menuEntryView.optionIcon = currentOptionView.findViewById(R.id.optionIcon);

            // The tag carries the entry, so click handlers that get only the row view can tell
            // which entry was tapped.
            currentOptionView.setTag(menuEntryView);
            menuEntryView.optionIcon.setImageDrawable(entry.getIcon());
            menuEntryView.optionDescription.setText(entry.getDescription());

            // Controls are appended to the row root, so the debug item layout's root must be a
            // ViewGroup; the RelativeLayout rules on the controls take effect only if it is a
            // RelativeLayout.
            ViewGroup layout = (ViewGroup) currentOptionView;
            // Picks the inline control by the entry's class; rows matching none of these pass
            // their taps to MainActivity.
            if (entry instanceof SettingsDebuggingFragment.ControlSkip) {
                final AppSwitchView switchButton = getSwitchView();
                layout.addView(switchButton);

                // Tapping anywhere on the row flips the switch and also sets the debug flag
                // itself.
                currentOptionView.setOnClickListener(v -> {
                    boolean value = !switchButton.isChecked();
                    switchButton.setChecked(value);
                    MainActivity.ms_debugMode = value;
                });

                switchButton.setOnCheckedChangeListener((v,value) -> {
                    // Handle the action for Control Skip
                    MainActivity.ms_debugMode = value;
                });
                // The switch shows the current static flag, which this adapter keeps only in
                // memory.
                switchButton.setChecked(MainActivity.ms_debugMode);
            }else if (entry instanceof SettingsDebuggingFragment.VideoIdentTestSystem) {
                final AppSwitchView switchButton = getSwitchView();
                layout.addView(switchButton);
                // Same row-toggle pattern, applied to the video identification URL.
                currentOptionView.setOnClickListener(v -> {
                    boolean value = !switchButton.isChecked();
                    switchButton.setChecked(value);
                    setVideoIdentTestSystem(value);
                });

                switchButton.setOnCheckedChangeListener((v, value) -> {
                    setVideoIdentTestSystem(value);
                });
                // The switch state is derived from the URL set in setVideoIdentTestSystem.
                switchButton.setChecked(Constants.VIDEO_IDENTIFICATION_BASE_URL.equals(Constants.VIDEO_IDENTIFICATION_BASE_TEST_URL));
            }else if (entry instanceof SettingsDebuggingFragment.BackendTestSystem) {
                final AppSwitchView switchButton = getSwitchView();
                layout.addView(switchButton);

                // A row tap flips the switch and switches the backend, which also starts a new
                // login.
                currentOptionView.setOnClickListener(v -> {
                    boolean value = !switchButton.isChecked();
                    switchButton.setChecked(value);
                    setBackendTestSystem(value);
                });

                switchButton.setOnCheckedChangeListener((v, value) -> {
                    setBackendTestSystem(value);
                });
                // Checked when the endpoint equals the staging string that setBackendTestSystem
                // assigns.
                switchButton.setChecked(Constants.APP_API_ENDPOINT_URL.equals("https://appapi.staging-portal.example/v1.1"));
            }else if (entry instanceof SettingsDebuggingFragment.TakePhoto) {
                // The photo flag is read and written under algo_take_photo in the encrypted
                // Settings store and defaults to false.
                SharedPreferences settings = SecureSharedPreferences.getInstance(mActivity, "Settings");

                final AppSwitchView switchButton = getSwitchView();
                layout.addView(switchButton);

                currentOptionView.setOnClickListener(v -> {
                    boolean value = !switchButton.isChecked();
                    switchButton.setChecked(value);
                    settings.edit().putBoolean("algo_take_photo", value).apply();
                });

                switchButton.setOnCheckedChangeListener((v, value) -> {
                    settings.edit().putBoolean("algo_take_photo", value).apply();
                });
                switchButton.setChecked(settings.getBoolean("algo_take_photo", false));
            }else if (entry instanceof SettingsDebuggingFragment.DevLicenseNumber) {
                SharedPreferences settings = SecureSharedPreferences.getInstance(mActivity, "Settings");

                // Text is stored only when the field loses focus.
                final EditText editText = getTextView();
                editText.setHint("Dev mode override");
                layout.addView(editText);
                editText.setText(settings.getString("DEV_LICENSE_NUMBER", ""));

                // Tapping the row moves focus into the field instead of opening a page.
                currentOptionView.setOnClickListener(v -> {
                    editText.requestFocus();
                });

                editText.setOnFocusChangeListener((v, hasFocus) -> {
                     if (!hasFocus) {
                         settings.edit().putString("DEV_LICENSE_NUMBER", String.valueOf(editText.getText())).apply();
                     }
                });
            }else {
                // MainActivity handles other entries; it gets the row view and can read the entry
                // from its tag.
                currentOptionView.setOnClickListener(v -> {
                    final MainActivity mainActivity = ((MainActivity) m_currentFragment.requireActivity());
                    mainActivity.onSettingsListItemSelected(v);
                });
            }

            return currentOptionView;
        }
    }

    /**
     * Points the static video identification base URL at the test or production constant and
     * persists the choice as isTestVideoIdentSystem. The switch reads its state back by comparing
     * the URL.
     */
    private void setVideoIdentTestSystem(boolean value) {
        if (value){
            Constants.VIDEO_IDENTIFICATION_BASE_URL = Constants.VIDEO_IDENTIFICATION_BASE_TEST_URL;
        }else {
            Constants.VIDEO_IDENTIFICATION_BASE_URL = Constants.VIDEO_IDENTIFICATION_BASE_PROD_URL;
        }
        SecureSharedPreferences.getInstance(DriversCheck.getAppContext(), "Settings").edit().putBoolean( "isTestVideoIdentSystem", value).apply();
    }

    /**
     * Switches the static API endpoint and persists the choice as isBackendTestSystem. Then, on a
     * background thread, it logs in again against the new endpoint with the stored email and the
     * decrypted saved password. If a user comes back, it becomes the app user and MainActivity
     * redraws its debug layout on the UI thread; if null comes back, nothing more happens. Any
     * exception shows an error whose confirm button clears the app user and opens LoginActivity.
     */
    private void setBackendTestSystem(boolean value) {
        if (value){
            Constants.APP_API_ENDPOINT_URL = "https://appapi.staging-portal.example/v1.1";
        }else {
            Constants.APP_API_ENDPOINT_URL = "https://appapi.portal.example/v1.1";
        }

        Repository repo = Repository.getInstance();
        // Captured before the post, so the old user's email is used even after the app user is
        // replaced.
        User currentUser = User.getAppUser();
        SharedPreferences settings = SecureSharedPreferences.getInstance(DriversCheck.getAppContext(), "Settings");
        settings.edit().putBoolean( "isBackendTestSystem", value).apply();

        final UiThreadPoster uiThreadPoster = new UiThreadPoster();
        final BackgroundThreadPoster backgroundThreadPoster = new BackgroundThreadPoster();

        // Log in again against the newly selected backend and reload the user
        backgroundThreadPoster.post(() -> {
            try {
                repo.emailPasswordAuthentication(currentUser.getEmail(), AesEncryptionManager.decrypt(settings.getString("password", "")));
                User userTest = repo.getUserFromApi(currentUser.getEmail());

                if (userTest != null) {
                    User.setAppUser(userTest);

                    // Copies the previous user's email onto the fetched user.
                    User.getAppUser().setEmail(currentUser.getEmail());
                    uiThreadPoster.post(() -> {
                        MainActivity mainActivity = ((MainActivity) m_currentFragment.requireActivity());
                        mainActivity.updateLayoutDebug();
                    });
                }
            }catch (Exception e) {
                e.printStackTrace();
                // Connection state picks between the two messages; both lead to the same
                // clear-user-and-login path.
                if (!Utils.isConnected(m_context)) {
                    uiThreadPoster.post(() -> CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg, (dialog, id) -> {
                        Intent loginIntent = new Intent(m_context, LoginActivity.class);
                        User.setAppUser(null);
                        m_context.startActivity(loginIntent);
                    }));
                }else{
                    uiThreadPoster.post(() -> CommonDialogs.showMessageError(mActivity, "Fehler beim Einlogin zu Test Backend, vielleicht dein Einlogdatein sind ünterschied in Test/Prod system.", (dialog, id) -> {
                        Intent loginIntent = new Intent(m_context, LoginActivity.class);
                        User.setAppUser(null);
                        m_context.startActivity(loginIntent);
                    }));
                }
            }
        });

    }


    /**
     * Width is 120 raw pixels, as RelativeLayout.LayoutParams takes them, aligned to the row's end
     * and centred vertically.
     */
    private AppSwitchView getSwitchView(){
        AppSwitchView switchButton = new AppSwitchView(m_context);
        RelativeLayout.LayoutParams switchParams = new RelativeLayout.LayoutParams(120, RelativeLayout.LayoutParams.WRAP_CONTENT);
        switchParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        switchParams.addRule(RelativeLayout.CENTER_VERTICAL);
        switchButton.setLayoutParams(switchParams);
        return switchButton;
    }

    /**
     * Same placement as the switch, but 300 pixels wide and as tall as the row.
     */
    private EditText getTextView(){
        EditText editText = new EditText(m_context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(300,RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        editText.setLayoutParams(params);
        return editText;
    }

}
