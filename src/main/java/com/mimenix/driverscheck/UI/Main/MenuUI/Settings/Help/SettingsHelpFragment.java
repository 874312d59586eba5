/*
 * Shows the help menu: initGUI builds a list of three entries (two tutorials and contact support),
 * rendered by SettingsMenuEntryListAdapter, and a back section hands control to MainActivity.
 * onResume reads the activity intent's currentOptionHelpFragment extra. For value 3 it replaces
 * the main container with SettingsHelpContactFragment through changeFragmentSettings, which hides
 * the soft keyboard first and adds the change to the back stack. The entry classes build their
 * icons and their labels from string resources through the application context.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI.Settings.Help;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mimenix.driverscheck.DriversCheck;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.UI.Main.MenuUI.Settings.SettingsMenuEntry;
import com.mimenix.driverscheck.UI.Main.MenuUI.Settings.SettingsMenuEntryListAdapter;

import java.util.Arrays;
import java.util.List;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

/**
 * {@link Fragment} mit Optionen zur Hilfe
 */
public class SettingsHelpFragment extends Fragment
{

    /**
     * List of help entries; initGUI assigns its adapter, so it must be looked up first.
     */
    private ListView m_lstOptions;

    private ImageView m_imgCaretLeft;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Main Content
        View v = inflater.inflate(R.layout.fragment_settings_help, container, false);

        m_lstOptions = v.findViewById(R.id.optionsListHelp);
        m_imgCaretLeft = v.findViewById(R.id.caretLeft);

        // The back section passes the clicked view to MainActivity; the cast requires the host
        // activity to be a MainActivity.
        v.findViewById(R.id.backSect).setOnClickListener(backView -> ((MainActivity)requireActivity()).onSettingsListItemSelected(backView));

        initGUI();

        return v;
    }


    public void initGUI()
    {
        // A transparent overscroll footer keeps the area under the last row plain when the list is
        // pulled past its end.
        m_lstOptions.setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));

        // Pfeil
        m_imgCaretLeft.setImageDrawable(new IconDrawable(this.getContext(), FontAwesomeProLightIcons.fa_chevron_left)
                .colorRes(R.color.dcorgange)
                .sizeDp(21));

        // Arrays.asList gives a fixed-size list of three entries, and this order is the row order
        // on screen.
        List<SettingsMenuEntry> helpOptions = Arrays.asList(
                new TutorialTagless(),
                new TutorialTag(),
                new ContactSupport());

        // Adapter setzen
        SettingsMenuEntryListAdapter listAdapter = new SettingsMenuEntryListAdapter(this, helpOptions);
        m_lstOptions.setAdapter(listAdapter);
    }

    // Bei entsprechendem Intent-Extra direkt zum Kontakt zum Support wechseln
    @Override
    public void onResume()
    {
        super.onResume();
        // Extras holen
        Bundle extras = requireActivity().getIntent().getExtras();
        // getExtras returns null when the intent carries no extras. A missing key defaults to 0,
        // which reaches the default branch and does nothing.
        if (extras != null)
        {
            // Welches Fragment soll angezeigt werden
            int currentFragment = extras.getInt("currentOptionHelpFragment", 0);
            // Welches Hilfe-Fragment
            switch (currentFragment)
            {
                // Value 3 opens the support contact form once: the extra is removed, so a
                // return from the back stack stays on the help list.
                case 3:
                    // Ansprechpartner
                    changeFragmentSettings(new SettingsHelpContactFragment());
                    requireActivity().getIntent().removeExtra("currentOptionHelpFragment");
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Settings-Fragment wechseln
     * @param f The new Fragment
     */
    private void changeFragmentSettings(Fragment f)
    {
        // Tastatur ausblenden, wenn sie offen sein sollte
        View currentFocus = requireActivity().getCurrentFocus();
        // Hides the keyboard of the focused view so it does not stay open over the new screen;
        // when no view has focus there is nothing to hide.
        if (currentFocus != null) ((InputMethodManager)requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);

        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // The new fragment takes the place of whatever occupies R.id.mainFragment, including this
        // fragment.
        transaction.replace(R.id.mainFragment, f);
        // The back stack entry lets the back button bring the help list back, and onResume then
        // finds the extra already removed.
        transaction.addToBackStack(null);
        transaction.commit();
    }


    // MAIN MENU ENTRIES


    public static class TutorialTagless implements SettingsMenuEntry
    {
        @Override
        public IconDrawable getIcon()
        {
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_info_circle)
                    .colorRes(R.color.editTextColor)
                    .sizeDp(24);
        }

        @Override
        public String getDescription()
        {
            // The label is read from a string resource through the application context, so it
            // follows the app's current locale.
            return DriversCheck.getAppContext().getString(R.string.tutorialTagless);
        }
    }


    public static class TutorialTag implements SettingsMenuEntry
    {
        @Override
        public IconDrawable getIcon()
        {
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_info_circle)
                    .colorRes(R.color.editTextColor)
                    .sizeDp(24);
        }

        @Override
        public String getDescription()
        {
            return DriversCheck.getAppContext().getString(R.string.tutorialTag);
        }
    }


    public static class ContactSupport implements SettingsMenuEntry
    {

        @Override
        public IconDrawable getIcon()
        {
            // Uses an envelope icon, unlike the info-circle icon that both tutorial entries share.
            return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_envelope)
                    .colorRes(R.color.editTextColor)
                    .sizeDp(24);
        }

        @Override
        public String getDescription()
        {
            return DriversCheck.getAppContext().getString(R.string.contactSupport);
        }
    }
}
