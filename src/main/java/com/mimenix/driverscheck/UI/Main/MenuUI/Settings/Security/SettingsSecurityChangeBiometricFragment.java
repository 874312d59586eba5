/*
 * Shows a settings screen with one switch that turns biometric confirmation on or off, stored as
 * "use_authentication_confirm" in the "Authentication_preference" secure preferences. onCreateView
 * binds the views and opens the preferences and editor before initGUI runs, because initGUI reads
 * them. The switch shows as on only when the stored flag is true and the "cancel_authentication"
 * count is below Biometric.MAX_CANCEL. Turning the switch and tapping the row both go through
 * updateAuthMethod. When Biometric.canAuthenticateBio reports false, the row is greyed out and
 * gets no listeners.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI.Settings.Security;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.Biometric;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.UI.Views.AppSwitchView;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

public class SettingsSecurityChangeBiometricFragment extends Fragment implements AppSwitchView.OnCheckedChangeListener {

    private ImageView m_imgCaretLeft;
    private AppSwitchView m_btnBioConfirm;
    private ImageView m_iconMenuConfirm;
    private TextView m_textMenuConfirm;
    private RelativeLayout m_itemConfirmControl;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_security_biometric, container, false);

        m_imgCaretLeft = v.findViewById(R.id.caretLeft);
        m_btnBioConfirm = v.findViewById(R.id.btnBioConfirm);
        m_iconMenuConfirm = v.findViewById(R.id.iconTextBioConfirm);
        m_textMenuConfirm = v.findViewById(R.id.textMenuConfirm);
        m_itemConfirmControl = v.findViewById(R.id.item_confirm_control);

        // Opened here, before initGUI, which reads pref and whose handlers write through editor.
        pref = SecureSharedPreferences.getInstance(getContext(), "Authentication_preference");
        editor = pref.edit();

        initGUI();

        // The back row passes its own view to MainActivity, which picks the next screen from that
        // view.
        v.findViewById(R.id.backSectSecurity).setOnClickListener(v1 -> ((MainActivity)requireActivity()).onSettingsListItemSelected(v1));

        return v;
    }



    public void initGUI() {
        m_imgCaretLeft.setImageDrawable(new IconDrawable(getContext(), FontAwesomeProLightIcons.fa_chevron_left).colorRes(R.color.dcorgange).sizeDp(21));

        if (Biometric.canAuthenticateBio(getContext())) {

            // Missing key reads as 0, so a fresh install has no cancels counted.
            int currCancelCount = pref.getInt("cancel_authentication", 0);
            // The flag defaults to true, so a fresh install shows the switch on. With the flag
            // true but a count equal to MAX_CANCEL, the switch still shows off.
            boolean isConfirmAuth = pref.getBoolean("use_authentication_confirm", true) && currCancelCount < Biometric.MAX_CANCEL;

            // The listener is attached only after this call, so setting the initial state here
            // does not reach updateAuthMethod through it.
            m_btnBioConfirm.setChecked(isConfirmAuth);
            m_btnBioConfirm.setOnCheckedChangeListener(this);
            // A tap anywhere on the row flips the switch and saves the new state, so the whole row
            // acts like the switch.
            m_itemConfirmControl.setOnClickListener(v -> {
                boolean isChecked = !m_btnBioConfirm.isChecked();

                m_btnBioConfirm.setChecked(isChecked);
                updateAuthMethod(isChecked);
            });

            if (!m_btnBioConfirm.isActive()) {
                m_btnBioConfirm.setActive(true);
            }

        } else {

            // Biometrics are unavailable, so the switch is forced off and inactive whatever is
            // stored, and the row stops taking taps.
            m_btnBioConfirm.setChecked(false);
            m_btnBioConfirm.setActive(false);
            m_iconMenuConfirm.setImageResource(R.drawable.ic_fingerprint_disable);
            m_textMenuConfirm.setTextColor(getResources().getColor(R.color.grey_light_white));
            m_btnBioConfirm.setOnCheckedChangeListener(null);
            m_itemConfirmControl.setOnClickListener(null);
            m_itemConfirmControl.setClickable(false);
            m_itemConfirmControl.setEnabled(false);
        }


    }

    /**
     * Saves the chosen state. When the cancel count has reached MAX_CANCEL it is reset to 0.
     * Without that reset, a user who turns the switch on would see it off again on the next
     * initGUI, because initGUI also checks the count. Both writes go out in one synchronous
     * commit.
     */
    public void updateAuthMethod(boolean isChecked) {
        editor.putBoolean("use_authentication_confirm", isChecked);

        int currCancelCount = pref.getInt("cancel_authentication", 0);

        if (currCancelCount >= Biometric.MAX_CANCEL) {
            editor.putInt("cancel_authentication", 0);
        }

        editor.commit();
    }

    @Override
    public void onCheckedChanged(AppSwitchView view, boolean isChecked) {

        // Only the btnBioConfirm switch is handled; any other view that reports a change is
        // ignored.
        switch (view.getId()) {
            case R.id.btnBioConfirm:
                updateAuthMethod(isChecked);
                break;
        }

    }
}
