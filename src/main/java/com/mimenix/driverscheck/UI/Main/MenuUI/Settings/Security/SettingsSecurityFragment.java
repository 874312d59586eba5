/*
 * Shows the security settings menu as a list of three rows: change password, change PIN and change
 * biometric method. Each row is a small stateless SettingsMenuEntry that supplies an icon and a
 * localized label from the application context. SettingsMenuEntryListAdapter turns these entries
 * into list rows. The back row passes its clicked view to MainActivity.onSettingsListItemSelected.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI.Settings.Security;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mimenix.driverscheck.DriversCheck;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.UI.Main.MenuUI.Settings.SettingsMenuEntry;
import com.mimenix.driverscheck.UI.Main.MenuUI.Settings.SettingsMenuEntryListAdapter;

import java.util.Arrays;
import java.util.List;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

public class SettingsSecurityFragment extends Fragment {

    private ListView m_lstOptions;
    private ImageView m_imgCaretLeft;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_security, container, false);

        m_lstOptions = view.findViewById(R.id.optionsListSecurity);
        m_imgCaretLeft = view.findViewById(R.id.caretLeft);

        // The clicked view is forwarded to MainActivity, which picks where to navigate.
        view.findViewById(R.id.backSect).setOnClickListener((view1) -> ((MainActivity) requireActivity()).onSettingsListItemSelected(view1));

        // Runs after both views have been looked up, since initGUI uses both of them.
        initGUI();
        return view;
    }

    public void initGUI(){
        // A transparent footer hides the colored overscroll area at the bottom of the list.
        m_lstOptions.setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));
        m_imgCaretLeft.setImageDrawable(new IconDrawable(getContext(), FontAwesomeProLightIcons.fa_chevron_left).colorRes(R.color.dcorgange).sizeDp(21));

        // The order of this list is the order of the rows on screen; the adapter gets this
        // fragment along with the entries.
        List<SettingsMenuEntry> entries = Arrays.asList(new ChangePassword(), new ChangePIN(), new ChangeBiometricSetting());
        m_lstOptions.setAdapter(new SettingsMenuEntryListAdapter(this, entries));
    }

    /**
     * Holds no state, and each getIcon call builds a new drawable from the application context.
     */
    public static class ChangePassword implements SettingsMenuEntry{

        @Override
        public IconDrawable getIcon() {
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_lock).colorRes(R.color.editTextColor).sizeDp(22);
        }

        @Override
        public String getDescription() {
            return DriversCheck.getAppContext().getString(R.string.changePassword);
        }
    }

    /**
     * Uses the same lock icon as ChangePassword; only the label tells the two rows apart.
     */
    public static class ChangePIN implements SettingsMenuEntry{

        @Override
        public IconDrawable getIcon() {
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_lock).colorRes(R.color.editTextColor).sizeDp(22);
        }

        @Override
        public String getDescription() {
            return DriversCheck.getAppContext().getString(R.string.changePIN);
        }
    }

    /**
     * Marked by a fingerprint icon; the label comes from the changeBioMethod string.
     */
    public static class ChangeBiometricSetting implements SettingsMenuEntry{

        @Override
        public IconDrawable getIcon() {
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_fingerprint).colorRes(R.color.editTextColor).sizeDp(22);
        }

        @Override
        public String getDescription() {
            return DriversCheck.getAppContext().getString(R.string.changeBioMethod);
        }
    }
}
