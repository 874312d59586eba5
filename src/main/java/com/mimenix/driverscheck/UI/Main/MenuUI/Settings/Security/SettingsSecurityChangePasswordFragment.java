/*
 * Runs a password-change screen with old, new and repeated password fields. onCreateView sets up
 * the thread posters, repository and views. It also adds watchers that strip spaces from the two
 * new-password fields, then calls initGUI, which sets the icons, the button handler and focus
 * listeners that empty a field when it gains focus. A button press checks, on the UI thread, that
 * no field is empty, the device is online, the new password differs from the old, it passes every
 * pattern, and the repeat matches. Each failed check shows a dialog and stops. Valid input goes to
 * startChange on a background thread, and every result is posted back to the UI thread as dialogs,
 * focus changes and navigation.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI.Settings.Security;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;

import com.kusu.loadingbutton.LoadingButton;
import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;
import com.mimenix.driverscheck.Constants;
import com.mimenix.driverscheck.DriversCheck;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.CredentialErrorCode;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.Networking.Responses.CredentialsResponse;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.UI.Views.AppPassEditText;
import com.mimenix.driverscheck.Utility.AesEncryptionManager;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;
import com.mimenix.driverscheck.Utility.Utils;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

public class SettingsSecurityChangePasswordFragment extends Fragment {
    private ImageView m_imgCaretLeft;
    private AppPassEditText m_txtOldPassword;
    private AppPassEditText m_txtNewPassword;
    private AppPassEditText m_txtNewPasswordRepeat;
    private LoadingButton m_btnChangePwd;
    private Repository m_repo;
    private Activity mActivity;

    /**
     * Shake animation played on a field whose input was rejected.
     */
    private Animation m_animShake;
    private UiThreadPoster m_uiThreadPoster; // Main thread
    private BackgroundThreadPoster m_backgroundThreadPoster; // Background thread

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_security_changepwd, container, false);

        m_backgroundThreadPoster = new BackgroundThreadPoster();
        m_uiThreadPoster = new UiThreadPoster();
        m_repo = Repository.getInstance();

        mActivity = requireActivity();

        m_imgCaretLeft = v.findViewById(R.id.caretLeft);
        m_txtOldPassword = v.findViewById(R.id.oldPwd);
        m_txtNewPassword = v.findViewById(R.id.newPwd);
        m_txtNewPasswordRepeat = v.findViewById(R.id.newPwdRpt);
        m_btnChangePwd = v.findViewById(R.id.changeBtn);

        m_animShake = AnimationUtils.loadAnimation(DriversCheck.getAppContext(), R.anim.shake);

        m_txtNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Strips every space as it is typed. Setting the text fires this watcher again,
                // but the new text has no spaces, so it stops after one pass. For example "ab c"
                // becomes "abc" with the cursor moved to position 3.
                String text =s.toString();
                if(text.contains(" ")) {
                    String replace = text.replace(" ", "");
                    m_txtNewPassword.setText(replace);
                    m_txtNewPassword.setSelection(replace.length());
                }

            }
        });
        // Same space stripping for the repeat field. The old-password field has no watcher, so an
        // old password containing spaces can still be typed.
        m_txtNewPasswordRepeat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if(text.contains(" ")) {
                    String replace = text.replace(" ", "");
                    m_txtNewPasswordRepeat.setText(replace);
                    m_txtNewPasswordRepeat.setSelection(replace.length());
                }

            }
        });
        initGUI();

        v.findViewById(R.id.backSectSecurity).setOnClickListener(v1 -> ((MainActivity)requireActivity()).onSettingsListItemSelected(v1));

        return v;
    }


    public void initGUI() {
        // Set Icons to text inputs for old PWD, new PWD & new PWD Repeated
        final IconDrawable faLock = new IconDrawable(getContext(), FontAwesomeProLightIcons.fa_lock_alt);
        faLock.colorRes(R.color.editTextPlaceholderColor).sizeDp(17);
        final IconDrawable faRepeat = new IconDrawable(getContext(), FontAwesomeProLightIcons.fa_repeat);
        faRepeat.colorRes(R.color.editTextPlaceholderColor).sizeDp(17);
        // configure icons to show/hide password
        final Drawable eyeIcon = AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_eye);
        if (eyeIcon != null) {
            // setCompoundDrawables draws a drawable at its current bounds, so the eye icons need
            // explicit bounds to show.
            eyeIcon.setBounds(0,0,50,40);
        }
        final Drawable eyeSlashedIcon = AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_eye_slashed);
        if (eyeSlashedIcon != null) {
            eyeSlashedIcon.setBounds(0,0,50,40);
        }
        // set drawable to caret
        m_imgCaretLeft.setImageDrawable(new IconDrawable(getContext(), FontAwesomeProLightIcons.fa_chevron_left).colorRes(R.color.dcorgange).sizeDp(21));

        // configure text boxes
        m_txtOldPassword.setCompoundDrawables(faLock,null, eyeIcon, null);
        m_txtNewPassword.setCompoundDrawables(faLock,null, eyeIcon, null);
        m_txtNewPasswordRepeat.setCompoundDrawables(faRepeat,null, eyeIcon, null);

        m_btnChangePwd.setOnClickListener(this::onChangeBtnClick);

        Utils.setRightIconAction(m_txtOldPassword, faLock, getContext());
        Utils.setRightIconAction(m_txtNewPassword, faLock, getContext());
        Utils.setRightIconAction(m_txtNewPasswordRepeat, faRepeat, getContext());

        m_txtNewPassword.setOnFocusChangeListener((v, hasFocus) -> {
            // Gaining focus empties a field that holds text, so returning to a field means typing
            // it again. This also happens when code calls requestFocus after clearFocus, as the
            // error dialogs do.
            if(hasFocus && !Objects.requireNonNull(m_txtNewPassword.getText()).toString().equals("")) {
                m_txtNewPassword.setText("");
            }
        });
        m_txtNewPasswordRepeat.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus && !Objects.requireNonNull(m_txtNewPasswordRepeat.getText()).toString().equals("")) {
                m_txtNewPasswordRepeat.setText("");
            }
        });
        m_txtOldPassword.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus && !Objects.requireNonNull(m_txtOldPassword.getText()).toString().equals("")) {
                m_txtOldPassword.setText("");
            }
        });
    }


    private void onChangeBtnClick(View view) {
        closeKeyboard();

        // TextUtils.isEmpty is true for both null and zero-length text.
        if(TextUtils.isEmpty(m_txtOldPassword.getText()) || TextUtils.isEmpty(m_txtNewPassword.getText()) || TextUtils.isEmpty(m_txtNewPasswordRepeat.getText())) {
            clearFocus();
            // After the dialog, focus goes to the first empty field in the order old, new, repeat.
            CommonDialogs.showMessageError(mActivity, R.string.msgBoxPasswordErrorEmptyMsg, (dialog, which) -> {
                if(TextUtils.isEmpty(m_txtOldPassword.getText())){
                    m_txtOldPassword.requestFocus();
                }else if(TextUtils.isEmpty(m_txtNewPassword.getText())) {
                    m_txtNewPassword.requestFocus();
                }else {
                    m_txtNewPasswordRepeat.requestFocus();
                }
                openKeyboard();
            });

            return;
        }

        // Connectivity is checked after the empty-field check, so an empty form shows the
        // empty-field error even when offline.
        if(!Utils.isConnected(mActivity)) {
            CommonDialogs.showMessageError(mActivity, R.string.msgBoxErrorInternetMsg);
            return;
        }

        // TextUtils.equals compares the characters of the two texts, not the Editable objects.
        if(TextUtils.equals(m_txtNewPassword.getText(), m_txtOldPassword.getText())) {
            clearFocus();
            CommonDialogs.showMessageError(mActivity, R.string.msgBoxPasswordErrorUsedMsg, (dialog, which) -> {
                // Focus was cleared above, so this requestFocus runs the focus listener and
                // empties the new-password field.
                m_txtNewPassword.requestFocus();
                openKeyboard();
            });
            return;
        }

        // The pattern check runs before the repeat check, so a new password that is both invalid
        // and unmatched shows the pattern error.
        if(!matchPassword(Objects.requireNonNull(m_txtNewPassword.getText()).toString())) {
            clearFocus();

            CommonDialogs.showMessage(mActivity, R.string.msgBoxPasswordErrorInvalidMsg, R.string.msgBoxPasswordErrorInvalidTitle, (dialog, which) -> {
                m_txtNewPassword.requestFocus();
                m_txtNewPasswordRepeat.setText("");
                openKeyboard();
            });
            return;
        }

        // Reached only by a new password that passed every pattern and differs from the old one.
        if(!TextUtils.equals(m_txtNewPassword.getText(), m_txtNewPasswordRepeat.getText())) {
            clearFocus();
            CommonDialogs.showMessageError(mActivity, R.string.msgBoxPasswordErrorRepeatMsg, (dialog, which) -> {
                m_txtNewPasswordRepeat.startAnimation(m_animShake);
                m_txtNewPasswordRepeat.requestFocus();
                openKeyboard();
            });

            return;
        }

        // Every branch of startChange posts hideLoading, so the spinner always stops.
        m_btnChangePwd.showLoading();

        // The passwords are read here on the UI thread, so the request sends what was validated.
        final String oldPass = Objects.requireNonNull(m_txtOldPassword.getText()).toString();
        final String newPass = Objects.requireNonNull(m_txtNewPassword.getText()).toString();
        // The request runs off the UI thread.
        m_backgroundThreadPoster.post(() -> startChange(oldPass, newPass));
    }

    /**
     * Runs on the background thread and calls User.changePassword directly, then posts every view
     * change to the UI thread. A successful result is handled first. Failures are sorted by error
     * code, compared against CredentialErrorCode ordinals, then by connectivity, then by token
     * state, and anything left gets a general error.
     */
    private void startChange(String oldPass, String newPass) {
        User usr = User.getAppUser();

        CredentialsResponse resp = usr.changePassword(oldPass, newPass);

        if(resp.getResult()) {
            m_uiThreadPoster.post(() -> {
                m_btnChangePwd.hideLoading();

                // Resave password for user
                try {
                    // If storing the new password fails, the error is only logged and the success
                    // dialog still appears. Without a saved login an empty password is stored.
                    final SharedPreferences settings = SecureSharedPreferences.getInstance(mActivity,"Settings");
                    // apply writes asynchronously. An exception from encrypt is caught below, so
                    // it cannot stop the success dialog.
                    settings.edit().putString("password", settings.getBoolean("saveLogin", false) ? AesEncryptionManager.encrypt(newPass) : "").apply();
                } catch (Exception ex){
                    ex.printStackTrace();
                }

                CommonDialogs.showMessage(mActivity, R.string.msgBoxPasswordChangeSuccessMsg, R.string.msgBoxPasswordChangeSuccessTitle, (dialog, which) -> {
                    // A detached View with the back row's id makes MainActivity navigate back the
                    // same way a tap on that row does.
                    View v = new View(getContext());
                    v.setId(R.id.backSectSecurity);
                    ((MainActivity)requireActivity()).onSettingsListItemSelected(v);
                });

            });

        } else if (resp.getErrorCode() == CredentialErrorCode.Old_Error.ordinal()) {
            m_uiThreadPoster.post(() -> {
                m_btnChangePwd.hideLoading();
                CommonDialogs.showMessageError(mActivity, R.string.msgBoxPasswordErrorOldMsg, (dialog, which) -> {
                    m_txtOldPassword.startAnimation(m_animShake);
                    m_txtOldPassword.setText("");
                    m_txtOldPassword.requestFocus();
                });
            });

        } else if (resp.getErrorCode() == CredentialErrorCode.Unknown.ordinal()) {
            m_uiThreadPoster.post(() -> {
                m_btnChangePwd.hideLoading();
                CommonDialogs.showMessageError(mActivity, R.string.msgBoxUnknownErrorMsg, (dialog, which) -> {
                    m_txtOldPassword.startAnimation(m_animShake);
                    m_txtOldPassword.setText("");
                    m_txtOldPassword.requestFocus();
                });
            });

        } else if(!Utils.isConnected(mActivity)) {
            m_uiThreadPoster.post(() -> {
                m_btnChangePwd.hideLoading();
                CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg);
            });

        } else if (m_repo.isTokenInvalid()) {
            m_uiThreadPoster.post(() -> {
                m_btnChangePwd.hideLoading();
                CommonDialogs.showMessageSessionError(mActivity);
            });

        } else {
            m_uiThreadPoster.post(() -> {
                m_btnChangePwd.hideLoading();
                CommonDialogs.showMessageError(mActivity, R.string.msgBoxUnknownErrorMsg);
            });

        }
    }

    private void openKeyboard() {
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED shows the keyboard even when no field asked for it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void closeKeyboard() {
        // getCurrentFocus can return null, and a new View gives a window token to pass instead of
        // causing a NullPointerException.
        View view = requireActivity().getCurrentFocus();
        if (view == null) {
            view = new View(requireActivity());
        }
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Called before each error dialog so that a later requestFocus counts as a new focus gain.
     */
    private void clearFocus() {
        m_txtNewPassword.clearFocus();
        m_txtNewPasswordRepeat.clearFocus();
        m_txtOldPassword.clearFocus();
    }

    /**
     * Every regex must match the whole password, because matches() is used rather than find(). The
     * loop returns false at the first pattern that fails and true only when all five pass. Each
     * pattern is compiled again on every call.
     */
    private boolean matchPassword(String password) {

        String regexList[] = new String[] {
                Constants.PASSWORD_MIN_TWELVE_LENGTH_REGEX,
                Constants.PASSWORD_MIN_ONE_NUMERIC_REGEX,
                Constants.PASSWORD_MIN_ONE_LOWER_UPPER_REGEX,
                Constants.PASSWORD_MIN_ONE_SPECIAL_CHARACTER_REGEX,
                Constants.PASSWORD_NO_WHITESPACES
        };

        for(String regex : regexList) {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(password);

            if(!matcher.matches()) {
                return false;
            }
        }

        return true;
    }



}
