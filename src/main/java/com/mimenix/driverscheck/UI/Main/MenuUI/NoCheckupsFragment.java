/*
 * Shows the empty state for when there are no checkups: a large gray exclamation icon and a button
 * that switches the hosting screen to the user tab. onCreateView inflates the layout and binds
 * both views before initGUI styles them, so initGUI cannot run earlier. The click listener is the
 * fragment itself, and onClick acts only on the button's id.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.mimenix.driverscheck.DriversCheck;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.MainActivity;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

public class NoCheckupsFragment extends Fragment implements View.OnClickListener {
    private ImageView m_imgExclamation;
    private Button m_btnMyCheckupTraits;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_checkups, container, false);
        m_imgExclamation = view.findViewById(R.id.exclamation_mark);
        m_btnMyCheckupTraits = view.findViewById(R.id.myCheckupTraits);
        initGUI();
        return view;
    }

    private void initGUI() {
        m_imgExclamation.setImageDrawable(new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_exclamation_circle).colorRes(R.color.gray).sizeDp(200));
        m_btnMyCheckupTraits.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.myCheckupTraits) {
            // The cast assumes the fragment is hosted by MainActivity; any other host throws
            // ClassCastException, and requireActivity throws IllegalStateException once the
            // fragment is detached.
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.selectTab(R.id.navigation_user);
        }
    }
}
