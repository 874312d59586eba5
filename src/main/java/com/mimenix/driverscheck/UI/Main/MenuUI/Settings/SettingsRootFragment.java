/*
 * Shows the top-level settings list: initGUI builds the entries in a fixed order and hands them to
 * SettingsMenuEntryListAdapter, which renders them and passes taps to MainActivity. Debugging is
 * added before Logout only when the app user's org id is 1 or the API endpoint equals the staging
 * string set from the debug menu. Each nested entry class returns a 24 dp Font Awesome light icon
 * tinted with editTextColor and a label. The labels come from string resources, except Debugging,
 * whose label is fixed text.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI.Settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.mimenix.driverscheck.Constants;
import com.mimenix.driverscheck.DriversCheck;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.R;

import java.util.ArrayList;
import java.util.List;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

public class SettingsRootFragment extends Fragment {
    /**
     * Set in onCreateView, and initGUI needs it assigned first.
     */
    private ListView m_lstOptionsRoot;


    public SettingsRootFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View settingsView =  inflater.inflate(R.layout.fragment_settings_root, container, false);

        m_lstOptionsRoot = settingsView.findViewById(R.id.optionsListRoot);

        // Called after the list view is found, since initGUI sets its adapter.
        initGUI();
        return settingsView;
    }

    /**
     * Builds a new list and adapter on each call, so calling it again replaces the rows.
     * User.getAppUser() must be non-null here because its org id is read.
     */
    public void initGUI(){
        List<SettingsMenuEntry> menuEntries = new ArrayList<>();
        menuEntries.add(new Security());
        menuEntries.add(new Help());
        menuEntries.add(new Info());

        //Also check if the settings are for the test backend instead of the prod backend, to show the debug menu.
        if ((User.getAppUser().getOrgId() == 1 )|| Constants.APP_API_ENDPOINT_URL.equals("https://appapi.staging-portal.example/v1.1")) {
            // The endpoint is compared each time initGUI runs, so a backend switch in the debug
            // menu shows up on the next rebuild.
            menuEntries.add(new Debugging());
        }

        // Logout is always the last row.
        menuEntries.add(new Logout());

        SettingsMenuEntryListAdapter adapter;

        adapter = new SettingsMenuEntryListAdapter(this, menuEntries);

        m_lstOptionsRoot.setAdapter(adapter);

    }
    public static class Security implements SettingsMenuEntry {
        @Override
        public IconDrawable getIcon() {
            // Icon and label are built from the application context on each call, so every getView
            // creates a new drawable.
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_shield_alt)
                    .colorRes(R.color.editTextColor)
                    .sizeDp(24);
        }

        @Override
        public String getDescription() {
            return DriversCheck.getAppContext().getString(R.string.security);
        }
    }

    public static class Help implements SettingsMenuEntry {
        @Override
        public IconDrawable getIcon() {
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_question_circle)
                    .colorRes(R.color.editTextColor)
                    .sizeDp(24);
        }

        @Override
        public String getDescription() {
            return DriversCheck.getAppContext().getString(R.string.helpSupport);
        }
    }

    public static class Info implements SettingsMenuEntry {
        @Override
        public IconDrawable getIcon() {
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_info_circle)
                    .colorRes(R.color.editTextColor)
                    .sizeDp(24);
        }

        @Override
        public String getDescription() {
            return DriversCheck.getAppContext().getString(R.string.legal);
        }
    }

    public static class Debugging implements SettingsMenuEntry {
        @Override
        public IconDrawable getIcon() {
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_bullseye_arrow)
                    .colorRes(R.color.editTextColor)
                    .sizeDp(24);
        }

        @Override
        public String getDescription() {
            // A literal rather than a string resource, so it is not translated.
            return "Debugging";
        }
    }

    public static class Logout implements SettingsMenuEntry {
        @Override
        public IconDrawable getIcon() {
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_sign_out_alt)
                    .colorRes(R.color.editTextColor)
                    .sizeDp(24);
        }

        @Override
        public String getDescription() {
            return DriversCheck.getAppContext().getString(R.string.logout);
        }
    }
}
