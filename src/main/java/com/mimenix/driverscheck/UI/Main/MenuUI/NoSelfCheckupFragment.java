/*
 * Shows a static empty state for when there is no self-checkup: a gray exclamation icon 200 dp in
 * size, with no interaction.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.mimenix.driverscheck.DriversCheck;
import com.mimenix.driverscheck.R;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

public class NoSelfCheckupFragment extends Fragment {
    private ImageView m_imgExclamation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_self_checkups, container, false);
        m_imgExclamation = view.findViewById(R.id.exclamation_mark);
        initGUI();
        return view;
    }

    private void initGUI() {
        // The icon is built with the application context rather than the fragment's. initGUI
        // relies on onCreateView having bound m_imgExclamation first.
        m_imgExclamation.setImageDrawable(new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_exclamation_circle).colorRes(R.color.gray).sizeDp(200));
    }
}
