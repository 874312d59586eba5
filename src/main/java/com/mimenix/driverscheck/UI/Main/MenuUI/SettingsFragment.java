/*
 * Shows the settings screen and swaps its sub-screens in and out of one container, according to
 * the menu entry the user picks. Each pick routes through updateFragmentSettings. It either opens
 * a sub-screen, recording the picked entry as a marker in currentFragment, or it starts an
 * activity, a browser view or a dialog. onPause turns that marker into a code in the activity's
 * intent, and onResume of a fresh instance turns the code back into a sub-screen. All screen
 * changes go through changeFragmentSettings, which hides the keyboard and adds a back stack entry.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mimenix.driverscheck.DriversCheck;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Login.LoginActivity;
import com.mimenix.driverscheck.UI.Login.PasswordChangeActivity;
import com.mimenix.driverscheck.UI.Main.Checkup.TaglessCheckup.CheckupHintDialog;
import com.mimenix.driverscheck.UI.Main.Checkup.TaglessCheckup.Dialogs;
import com.mimenix.driverscheck.UI.Main.MenuUI.Settings.Debugging.SettingsDebuggingFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.Settings.Help.SettingsHelpContactFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.Settings.Help.SettingsHelpFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.Settings.Security.SettingsSecurityChangeBiometricFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.Settings.Security.SettingsSecurityChangePasswordFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.Settings.Security.SettingsSecurityChangePinFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.Settings.Security.SettingsSecurityFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.Settings.SettingsMenuEntryView;
import com.mimenix.driverscheck.UI.Main.MenuUI.Settings.SettingsRootFragment;
import com.mimenix.driverscheck.UI.Satisfaction.SurveyActivity;
import com.mimenix.driverscheck.UI.VideoIdent.HintActivity;
import com.mimenix.driverscheck.Utility.AesEncryptionManager;
import com.mimenix.driverscheck.Utility.AppAuthUtil;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

/**
 * Hosts the settings sub-screens in R.id.mainFragment. It remembers which sub-screen is shown
 * through a numeric code kept in the activity's intent extras, which a new instance restores.
 */
public class SettingsFragment extends Fragment {
    private ImageView m_imgOptions;
    /**
     * The container of the sub-screens, set in onCreateView.
     */
    public FragmentContainerView m_frgMain;
    private Activity mActivity;
    /**
     * Holds the last picked menu entry object, not a Fragment. It is null while the root screen is
     * shown and after a restore, and it is the only input to getFragmentInteger.
     */
    private Object currentFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        m_imgOptions = view.findViewById(R.id.imgViewSettings);
        m_frgMain = view.findViewById(R.id.mainFragment);

        mActivity = getActivity();
        initGUI(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        //Saving current viewed fragment's integer
        requireActivity().getIntent().putExtra("currentOptionsFragment", getFragmentInteger());
    }

    //This method returns an integer based on the currently viewed fragment in SettingsFragment
    private int getFragmentInteger() {
        // Sub-screens under Security use the codes 11 to 13. Any other marker gives 0, including
        // null and a ContactSupport entry. Example: picking Security and then Change password
        // leaves a ChangePassword entry, so 11 is stored.
        if (currentFragment instanceof SettingsRootFragment.Security)
            return 1;
        if (currentFragment instanceof SettingsSecurityFragment.ChangePassword)
            return 11;
        if (currentFragment instanceof SettingsSecurityFragment.ChangePIN)
            return 12;
        if (currentFragment instanceof SettingsSecurityFragment.ChangeBiometricSetting)
            return 13;
        if (currentFragment instanceof SettingsRootFragment.Help)
            return 2;
        if (currentFragment instanceof SettingsRootFragment.Debugging)
            return 3;
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Getting the last viewed fragment's integer from the intent
        final Bundle bundle = requireActivity().getIntent().getExtras();
        // With no extras the bundle is null. A missing key reads as 0. Only a new instance (no
        // marker yet) restores; a resumed one still shows its sub-screen.
        if (bundle != null && currentFragment == null)
            setFragmentInteger(bundle.getInt("currentOptionsFragment", 0));
    }

    //This method determines which fragment in the SettingsFragment displays
    private void setFragmentInteger(int fragmentInteger) {
        // These codes mirror getFragmentInteger. Code 0, or any code not listed, changes nothing
        // and leaves the container as it is. No case sets currentFragment.
        switch (fragmentInteger) {
            case 1:
                changeFragmentSettings(new SettingsSecurityFragment());
                break;
            case 11:
                changeFragmentSettings(new SettingsSecurityChangePasswordFragment());
                break;
            case 12:
                changeFragmentSettings(new SettingsSecurityChangePinFragment());
                break;
            case 13:
                changeFragmentSettings(new SettingsSecurityChangeBiometricFragment());
                break;
            case 2:
                changeFragmentSettings(new SettingsHelpFragment());
                break;
            case 3:
                changeFragmentSettings(new SettingsDebuggingFragment());
                break;
        }
    }

    public void initGUI(View view) {
        // The gear icon is white at 24 dp and uses the inflated view's context.
        m_imgOptions.setImageDrawable(new IconDrawable(view.getContext(), FontAwesomeProLightIcons.fa_cogs).colorRes(R.color.white).sizeDp(24));
    }

    private void changeFragmentSettings(Fragment fragment) {
        // The focused view, for example a password field on the screen being left, supplies the
        // window token that closes its soft keyboard. With nothing focused, this step is skipped.
        View view = requireActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Uses the activity's fragment manager, not the child manager. Every change, including
        // the restore in onResume, adds one back stack entry, so Back steps through earlier
        // settings screens.
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        // TRANSIT_NONE swaps the screens without an animation.
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.replace(R.id.mainFragment, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Click handler for the settings lists. The three back views open their parent screen. Any
     * other view must carry a non-null SettingsMenuEntryView tag, otherwise the cast or
     * item.entry fails.
     */
    public void catchSettingsMenuListItemSelection(View view) {
        if (view.getId() == R.id.backSect) {
            // The new root instance is created here. It does not pop the back stack, so Back can
            // still return to the screen that was left.
            changeFragmentSettings(new SettingsRootFragment());
            // Going back to the root clears the marker; the Security and Help back views set it
            // to the screen they open.
            currentFragment = null;
        }
        else if (view.getId() == R.id.backSectSecurity) {
            changeFragmentSettings(new SettingsSecurityFragment());
            // A fresh Security or Help entry object serves as the marker, so the next onPause
            // stores 1 or 2.
            currentFragment = new SettingsRootFragment.Security();
        }
        else if (view.getId() == R.id.backHelp) {
            changeFragmentSettings(new SettingsHelpFragment());
            currentFragment = new SettingsRootFragment.Help();
        }
        else
            updateFragmentSettings((SettingsMenuEntryView) view.getTag());
    }

    /**
     * Dispatches on the runtime type of item.entry. The checks are separate ifs rather than
     * else-if. Entries that open a sub-screen also set currentFragment. Entries that start an
     * activity, a URL or a dialog leave it unchanged.
     */
    public void updateFragmentSettings(SettingsMenuEntryView item) {
        // Example: a tap on the Change PIN row carries a ChangePIN entry, which matches only this
        // block. currentFragment then becomes that entry, the PIN screen replaces the container,
        // and a later pause stores 12.
        if (item.entry instanceof SettingsRootFragment.Security) {
            currentFragment = item.entry;
            changeFragmentSettings(new SettingsSecurityFragment());
        }
        if (item.entry instanceof SettingsSecurityFragment.ChangePassword) {
            currentFragment = item.entry;
            changeFragmentSettings(new SettingsSecurityChangePasswordFragment());
        }
        if (item.entry instanceof SettingsSecurityFragment.ChangePIN) {
            currentFragment = item.entry;
            changeFragmentSettings(new SettingsSecurityChangePinFragment());
        }
        if (item.entry instanceof SettingsSecurityFragment.ChangeBiometricSetting) {
            currentFragment = item.entry;
            changeFragmentSettings(new SettingsSecurityChangeBiometricFragment());
        }
        if (item.entry instanceof SettingsRootFragment.Help) {
            currentFragment = item.entry;
            changeFragmentSettings(new SettingsHelpFragment());
        }
        if (item.entry instanceof SettingsHelpFragment.TutorialTagless) {
            // The tutorial and info entries open a web page through ACTION_VIEW. This throws
            // ActivityNotFoundException if no app can handle the link.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/tutorial/siegellose-kontrolle")));
        }
        if (item.entry instanceof SettingsHelpFragment.TutorialTag) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/tutorial/siegel-kontrolle")));
        }
        if (item.entry instanceof SettingsHelpFragment.ContactSupport) {
            currentFragment = item.entry;
            changeFragmentSettings(new SettingsHelpContactFragment());
        }
        if (item.entry instanceof SettingsRootFragment.Info) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/app/impressum_datenschutz/")));
        }
        if (item.entry instanceof SettingsRootFragment.Debugging) {
            currentFragment = item.entry;
            changeFragmentSettings(new SettingsDebuggingFragment());
        }
        // The Feedback and VideoIdentScreens entries both start their activity with isDebugging
        // set to true.
        if (item.entry instanceof SettingsDebuggingFragment.Feedback) {
            Intent intent = new Intent(requireActivity(), SurveyActivity.class);
            intent.putExtra("isDebugging", true);
            startActivity(intent);
        }
        if (item.entry instanceof SettingsDebuggingFragment.InitialPasswordChange) {
            Intent intent = new Intent(requireActivity(), PasswordChangeActivity.class);
            // The stored password is read from the secure "Settings" preferences, with an empty
            // string as the default when none is stored. It is decrypted and passed to the
            // password change screen as oldPassword.
            final SharedPreferences preferences = SecureSharedPreferences.getInstance(requireActivity(), "Settings");
            intent.putExtra("oldPassword", AesEncryptionManager.decrypt(preferences.getString("password", "")));
            startActivity(intent);
        }
        if (item.entry instanceof SettingsDebuggingFragment.HintControlScreens) {
            final FragmentManager fm = requireActivity().getSupportFragmentManager();
            (new CheckupHintDialog(mActivity, Dialogs.DIALOG_ENVIRONMENTAL_CONDITIONS, true)).show(fm, "CheckupHintDialog");
            // This switches the activity to landscape, and nothing in the shown code switches it
            // back.
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (item.entry instanceof SettingsDebuggingFragment.VideoIdentScreens) {
            Intent intent = new Intent(requireActivity(), HintActivity.class);
            intent.putExtra("isDebugging", true);
            startActivity(intent);
        }
        if (item.entry instanceof SettingsRootFragment.Logout) {
            // Both sessions end only when the confirmation dialog is answered with yes.
            Log.d("debug", "updateFragmentSettings: logout");
            CommonDialogs.showMessageActions(mActivity,
                    getString(R.string.logoutMsg),
                    getString(R.string.logout),
                    getString(R.string.logoutMsgYes),
                    getString(R.string.logoutMsgNo),
                    (dialog, which) -> {
                        // Both the app auth state and the repository session are cleared before
                        // the stored credentials are wiped.
                        AppAuthUtil.logOut(getContext());
                        Repository.getInstance().logout();
                        Intent sessionLogin = new Intent(mActivity, LoginActivity.class);
                        final SharedPreferences.Editor editor = SecureSharedPreferences.getInstance(DriversCheck.getAppContext(), "Settings").edit();
                        // saveLogin is left true while username and password are set to null, so
                        // no stored credentials remain for the next login screen.
                        editor.putBoolean("saveLogin", true);
                        editor.putString("username", null);
                        editor.putString("password", null);
                        editor.apply();
                        // Clearing the app user happens before LoginActivity starts. finish then
                        // removes this activity, so Back cannot return to it.
                        User.setAppUser(null);
                        startActivity(sessionLogin);
                        requireActivity().finish();
                    }, null);

        }
    }
}
