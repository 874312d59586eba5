/*
 * Renders the main settings entries as rows of icon and text. Every row tap goes to
 * MainActivity.onSettingsListItemSelected with the row view, whose tag holds a
 * SettingsMenuEntryView carrying the entry.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI.Settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.MainActivity;

import java.util.List;

public class SettingsMenuEntryListAdapter extends BaseAdapter {
    private final Fragment m_currentFragment;
    private final LayoutInflater m_inflater;
    /**
     * Holds the caller's list itself, not a copy, and getCount reads its current size.
     */
    private final List<SettingsMenuEntry> m_options;

    public SettingsMenuEntryListAdapter(Fragment fragment, List<SettingsMenuEntry> settingMenuEntries) {
        final Context context = fragment.getContext();
        m_currentFragment = fragment;
        m_options = settingMenuEntries;
        m_inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return m_options.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final SettingsMenuEntry entry = m_options.get(position);
        // Inflates a new row on every call; the view argument is not used.
        final View currentOptionView = m_inflater.inflate(R.layout.fragment_settings_list_item_layout, null);
        final SettingsMenuEntryView menuEntryView = new SettingsMenuEntryView();
        menuEntryView.entry = entry;
        menuEntryView.optionDescription = currentOptionView.findViewById(R.id.optionDescription);
        menuEntryView.optionIcon = currentOptionView.findViewById(R.id.optionIcon);

        currentOptionView.setTag(menuEntryView);
        menuEntryView.optionIcon.setImageDrawable(entry.getIcon());
        menuEntryView.optionDescription.setText(entry.getDescription());

        currentOptionView.setOnClickListener(v -> {
            // The host must be a MainActivity and the fragment attached, or the cast or
            // requireActivity throws.
            final MainActivity mainActivity = ((MainActivity) m_currentFragment.requireActivity());
            mainActivity.onSettingsListItemSelected(v);
        });

        return currentOptionView;
    }
}
