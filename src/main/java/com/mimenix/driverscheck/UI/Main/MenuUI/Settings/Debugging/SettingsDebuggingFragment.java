/*
 * Builds the debugging settings screen. onCreateView inflates the layout, looks up the list and
 * caret views, and wires the back section to MainActivity. initGUI then styles the caret and calls
 * setAdapter, which fills the list with eight entry objects wrapped in a
 * DebugMenuEntryListAdapter. Each nested entry class implements SettingsMenuEntry by returning a
 * new 24dp icon tinted with editTextColor, built from the application context, together with a
 * fixed German label. The list is rebuilt from new entry instances whenever the configuration
 * changes to portrait.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI.Settings.Debugging;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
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

import java.util.ArrayList;
import java.util.Arrays;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

public class SettingsDebuggingFragment extends Fragment
{
    // ListView für Debugging-Optionen
    private ListView m_lstDebugOptions;

    /**
     * Back arrow image; it only gets its orange chevron when initGUI runs, so it must be looked up
     * before then.
     */
    private ImageView m_imgCaretLeft;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The view is inflated with the container supplying layout params but is not attached
        // (false), because the fragment manager attaches the returned view itself.
        @SuppressLint("InflateParams")
        View v = inflater.inflate(R.layout.fragment_settings_debugging, container, false);

        m_lstDebugOptions = v.findViewById(R.id.optionsListDebugging);
        m_imgCaretLeft = v.findViewById(R.id.caretLeft);

        // A tap on the back section passes the clicked view to
        // MainActivity.onSettingsListItemSelected; the cast requires the host activity to be a
        // MainActivity, otherwise it throws ClassCastException.
        v.findViewById(R.id.backSect).setOnClickListener(backView -> ((MainActivity)requireActivity()).onSettingsListItemSelected(backView));

        // Must run after both findViewById calls, since initGUI dereferences m_lstDebugOptions and
        // m_imgCaretLeft.
        initGUI();

        return v;
    }


    public void initGUI()
    {
        // A transparent overscroll footer keeps the area below the last row plain when the list is
        // pulled past its end.
        m_lstDebugOptions.setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));

        // Pfeil
        m_imgCaretLeft.setImageDrawable(new IconDrawable(this.getContext(), FontAwesomeProLightIcons.fa_chevron_left)
                .colorRes(R.color.dcorgange)
                .sizeDp(21));

        // Filling the list is kept in a separate method so onConfigurationChanged can repeat just
        // this step.
        setAdapter();
    }


    private void setAdapter()
    {
        // The order here is the on-screen row order: ControlSkip first, TakePhoto last, eight rows
        // in all. The ArrayList copy gives the adapter a resizable list instead of the fixed-size
        // Arrays.asList view.
        ArrayList<SettingsMenuEntry> optionsList = new ArrayList<>(Arrays.asList(
                new ControlSkip(),
                new Feedback(),
                new InitialPasswordChange(),
                new VideoIdentTestSystem(),
                new BackendTestSystem(),
                new HintControlScreens(),
                new VideoIdentScreens(),
                new TakePhoto()
                ));

        // Adapter setzen
        DebugMenuEntryListAdapter listAdapter = new DebugMenuEntryListAdapter(this, optionsList);
        // Setting a new adapter replaces the previous one, so every row is redrawn from the fresh
        // entry objects.
        m_lstDebugOptions.setAdapter(listAdapter);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        // The super call is required by Fragment. The list is rebuilt only for portrait; a change
        // to landscape keeps the current adapter.
        super.onConfigurationChanged(newConfig);
        // Neu machen, wenn Portrait gewählt wird
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            setAdapter();
        }
    }


    // MAIN MENU ENTRIES


    public static class ControlSkip implements SettingsMenuEntry
    {
        /**
         * Every call builds a new IconDrawable from the application context, so an entry needs no
         * fragment or activity reference to produce its icon.
         */
        @Override
        public IconDrawable getIcon()
        {
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_bullseye_arrow)
                    .colorRes(R.color.editTextColor)
                    .sizeDp(24);
        }

        @Override
        public String getDescription()
        {
            return "Kontrollen überspringen";
        }
    }


    /**
     * Uses the same cogs icon as InitialPasswordChange and BackendTestSystem, so in the list only
     * the label tells these three rows apart.
     */
    public static class  Feedback implements  SettingsMenuEntry{

        @Override
        public IconDrawable getIcon()
        {
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_cogs)
                    .colorRes(R.color.editTextColor)
                    .sizeDp(24);
        }

        @Override
        public String getDescription()
        {
            return "Feedback & Bewertung";
        }
    }


    public static class  InitialPasswordChange implements  SettingsMenuEntry{

        @Override
        public IconDrawable getIcon()
        {
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_cogs)
                    .colorRes(R.color.editTextColor)
                    .sizeDp(24);
        }

        @Override
        public String getDescription()
        {
            return "Initiale Passwortänderung";
        }
    }


    /**
     * Shares the id-card icon with VideoIdentScreens; the two rows differ only in their labels.
     */
    public static class VideoIdentTestSystem implements SettingsMenuEntry{

        @Override
        public IconDrawable getIcon()
        {
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_id_card)
                    .colorRes(R.color.editTextColor)
                    .sizeDp(24);
        }

        @Override
        public String getDescription()
        {
            return "VideoIdent Testsystem";
        }
    }


    public static class BackendTestSystem implements SettingsMenuEntry{

        @Override
        public IconDrawable getIcon()
        {
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_cogs)
                    .colorRes(R.color.editTextColor)
                    .sizeDp(24);
        }

        @Override
        public String getDescription()
        {
            return "Backend Testsystem";
        }
    }


    /**
     * Uses the desktop icon, which none of the other entries in this file use.
     */
    public static class HintControlScreens implements SettingsMenuEntry{

        @Override
        public IconDrawable getIcon() {
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_desktop)
                    .colorRes(R.color.editTextColor)
                    .sizeDp(24);
        }

        @Override
        public String getDescription() {
            return "Hinweise Siegellose Kontrolle";
        }
    }


    public static class VideoIdentScreens implements SettingsMenuEntry
    {
        @Override
        public IconDrawable getIcon()
        {
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_id_card)
                    .colorRes(R.color.editTextColor)
                    .sizeDp(24);
        }
        @Override
        public String getDescription()
        {
            return "VideoIdent";
        }
    }


    /**
     * Appears as the last row built by setAdapter and uses the camera icon.
     */
    public static class TakePhoto implements SettingsMenuEntry
    {
        @Override
        public IconDrawable getIcon()
        {
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_camera)
                    .colorRes(R.color.editTextColor)
                    .sizeDp(24);
        }


        @Override
        public String getDescription()
        {
            return "Experten Modus";
        }
    }


    /**
     * Reuses the camera icon of TakePhoto but has its own label.
     */
    public static class DevLicenseNumber implements SettingsMenuEntry
    {
        @Override
        public IconDrawable getIcon()
        {
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_camera)
                    .colorRes(R.color.editTextColor)
                    .sizeDp(24);
        }


        @Override
        public String getDescription()
        {
            return "FS Nummer";
        }

    }


    /**
     * Follows the same pattern as the other entries, with a glasses icon and a fixed label.
     */
    public static class AlgoWindow implements SettingsMenuEntry
    {
        @Override
        public IconDrawable getIcon()
        {
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_glasses)
                    .colorRes(R.color.editTextColor)
                    .sizeDp(24);
        }

        @Override
        public String getDescription()
        {
            return "Visualisierung";
        }
    }


    /**
     * Follows the same pattern as the other entries, with a user-cog icon; its label text is the
     * same as TakePhoto's.
     */
    public static class AlgoExpert implements SettingsMenuEntry
    {
        @Override
        public IconDrawable getIcon()
        {
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_user_cog)
                    .colorRes(R.color.editTextColor)
                    .sizeDp(24);
        }

        @Override
        public String getDescription()
        {
            return "Experten Modus";
        }
    }
}
