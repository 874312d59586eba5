/*
 * Runs the screen for changing the user's PIN, with fields for the old PIN, the new PIN and a
 * repeat of the new PIN. A click on the change button runs local checks in a fixed order. The
 * first check that fails shows an error dialog whose callback puts focus back on the field at
 * fault. If every check passes, the PINs are read on the UI thread and startChange runs on the
 * background poster. startChange calls User.getAppUser().changePin and posts each UI reaction back
 * through the UI poster. On success, MainActivity navigates back exactly as if the back row had
 * been tapped.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI.Settings.Security;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.kusu.loadingbutton.LoadingButton;
import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;
import com.mimenix.driverscheck.DriversCheck;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.CredentialErrorCode;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.Networking.Responses.CredentialsResponse;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.Utils;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

public class SettingsSecurityChangePinFragment extends Fragment {

    /**
     * The network call runs on this poster; m_uiThreadPoster carries the resulting view updates
     * back to the UI thread.
     */
    private BackgroundThreadPoster m_backgroundThreadPoster;
    private UiThreadPoster m_uiThreadPoster;
    private Repository m_repo;

    private ImageView m_imgCaretLeft;
    private EditText m_txtOldPin;
    private EditText m_txtNewPin;
    private EditText m_txtNewPinRepeat;
    private LoadingButton m_btnChangePin;
    private Animation m_animShake;

    /**
     * Captured once in onCreateView; every dialog and connectivity call uses it, including those
     * that startChange makes from the background thread.
     */
    private Activity mActivity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_security_changepin, container, false);

        m_backgroundThreadPoster = new BackgroundThreadPoster();
        m_uiThreadPoster = new UiThreadPoster();
        m_repo = Repository.getInstance();
        mActivity = requireActivity();

        m_imgCaretLeft = view.findViewById(R.id.caretLeft);
        m_txtOldPin = view.findViewById(R.id.oldPin);
        m_txtNewPin = view.findViewById(R.id.newPin);
        m_txtNewPinRepeat = view.findViewById(R.id.newPinRpt);
        m_btnChangePin = view.findViewById(R.id.changeBtn);

        // Loaded once and reused on whichever field caused the error.
        m_animShake = AnimationUtils.loadAnimation(DriversCheck.getAppContext(), R.anim.shake);


        // Must run after the findViewById assignments above, since initGUI dereferences every one
        // of those fields.
        initGUI();

        // The clicked view itself is forwarded; startChange builds a view with this same id to
        // trigger the same navigation.
        view.findViewById(R.id.backSectSecurity).setOnClickListener((view1) -> ((MainActivity) requireActivity()).onSettingsListItemSelected(view1));

        return view;
    }

    public void initGUI(){
        m_imgCaretLeft.setImageDrawable(new IconDrawable(getContext(), FontAwesomeProLightIcons.fa_chevron_left).colorRes(R.color.dcorgange).sizeDp(21));

        m_txtOldPin.setCompoundDrawables(new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_lock).colorRes(R.color.editTextPlaceholderColor).sizeDp(18), null, null, null);
        m_txtNewPin.setCompoundDrawables(new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_lock).colorRes(R.color.editTextPlaceholderColor).sizeDp(18), null, null, null);
        m_txtNewPinRepeat.setCompoundDrawables(new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_repeat).colorRes(R.color.editTextPlaceholderColor).sizeDp(18), null, null, null);

        m_btnChangePin.setOnClickListener(this::onChangeBtnClick);

        // Gaining focus wipes a non-empty field, so a PIN is always retyped from scratch; the
        // error callbacks rely on this when they call requestFocus.
        m_txtOldPin.setOnFocusChangeListener((view, hasFocus) -> {
            if(hasFocus) {
                if(!m_txtOldPin.getText().toString().equals("")) {
                    m_txtOldPin.setText("");
                }
            }
        });

        m_txtNewPin.setOnFocusChangeListener((view, hasFocus) -> {
            if(hasFocus) {
                if(!m_txtNewPin.getText().toString().equals("")) {
                    m_txtNewPin.setText("");
                }
            }
        });

        m_txtNewPinRepeat.setOnFocusChangeListener((view, hasFocus) -> {
            if(hasFocus) {
                if(!m_txtNewPinRepeat.getText().toString().equals("")) {
                    m_txtNewPinRepeat.setText("");
                }
            }
        });
    }

    private void onChangeBtnClick(View view){
        closeKeyboard();

        // Checks run in order (empty, too short, offline, new equals old, repeat mismatch); the
        // first failure shows a dialog and returns without contacting the server.
        if(TextUtils.isEmpty(m_txtOldPin.getText()) || TextUtils.isEmpty(m_txtNewPin.getText()) || TextUtils.isEmpty(m_txtNewPinRepeat.getText())) {
            // Focus is cleared first so the callback's requestFocus counts as a real focus change,
            // which fires the listener that empties the field.
            clearFocus();

            // The callback picks the first empty field, in the order old, new, repeat.
            CommonDialogs.showMessageError(mActivity, R.string.msgBoxPINErrorEmptyMsg, (dialog, which) -> {
                if(TextUtils.isEmpty(m_txtOldPin.getText())) {
                    m_txtOldPin.requestFocus();

                } else if(TextUtils.isEmpty(m_txtNewPin.getText())) {
                    m_txtNewPin.requestFocus();

                } else {
                    m_txtNewPinRepeat.requestFocus();
                }
                
                openKeyboard();
            });

            return;
        }

        // Each field needs at least 4 characters, so "123" fails and "1234" passes; no upper limit
        // is checked here.
        if(m_txtOldPin.getText().length() < 4 || m_txtNewPin.getText().length() < 4 || m_txtNewPinRepeat.getText().length() < 4) {
            clearFocus();

            CommonDialogs.showMessageError(mActivity, R.string.msgBoxPINErrorLengthMsg, (dialog, which) -> {
                if(m_txtOldPin.getText().length() < 4) {
                    m_txtOldPin.requestFocus();

                } else if(m_txtNewPin.getText().length() < 4) {
                    m_txtNewPin.requestFocus();

                } else {
                    m_txtNewPinRepeat.requestFocus();
                }

                openKeyboard();
            });

            return;
        }

        // Checked before the PIN comparisons, so an offline user sees the internet error even when
        // the PINs also clash.
        if(!Utils.isConnected(mActivity)) {
            CommonDialogs.showMessageError(mActivity, R.string.msgBoxErrorInternetMsg);
            return;
        }

        if(TextUtils.equals(m_txtNewPin.getText(), m_txtOldPin.getText())) {
            clearFocus();

            // A new PIN equal to the old one wipes both new-PIN fields and restarts input at the
            // new PIN.
            CommonDialogs.showMessageError(mActivity, R.string.msgBoxPINErrorUsedMsg, (dialog, which) -> {
                m_txtNewPin.startAnimation(m_animShake);

                m_txtNewPin.setText("");
                m_txtNewPinRepeat.setText("");

                m_txtNewPin.requestFocus();
                openKeyboard();
            });

            return;
        }

        if(!TextUtils.equals(m_txtNewPin.getText(), m_txtNewPinRepeat.getText())) {
            clearFocus();

            // A mismatch wipes only the repeat field; the new PIN is kept.
            CommonDialogs.showMessageError(mActivity, R.string.msgBoxPINErrorRepeatMsg, (dialog, which) -> {
                m_txtNewPinRepeat.startAnimation(m_animShake);
                m_txtNewPinRepeat.setText("");
                m_txtNewPinRepeat.requestFocus();
                openKeyboard();
            });

            return;
        }

        // Every branch of startChange hides this loading state again.
        m_btnChangePin.showLoading();
        // Both PINs are read as plain Strings here, on the UI thread, so the background task never
        // touches the EditTexts.
        final String oldPin = m_txtOldPin.getText().toString(), newPin = m_txtNewPin.getText().toString();
        m_backgroundThreadPoster.post(() -> startChange(oldPin, newPin));
    }

    /**
     * Runs on the background poster with the PINs read on the UI thread. Every UI change inside it
     * is posted back through m_uiThreadPoster.
     */
    private void startChange(String oldPin, String newPin) {
        // Runs on the background thread, and the response selects exactly one of the branches
        // below.
        CredentialsResponse response = User.getAppUser().changePin(oldPin, newPin);

        // Success comes first; then error codes compared with CredentialErrorCode ordinals; then a
        // connectivity and token diagnosis when no known code matched.
        if(response.getResult()) {
            m_uiThreadPoster.post(() -> {
                m_btnChangePin.hideLoading();

                CommonDialogs.showMessage(mActivity, R.string.msgBoxPINChangeSuccessMsg, R.string.msgBoxPINChangeSuccessTitle, (dialog, which) -> {
                    // A throwaway view carrying the back row's id makes onSettingsListItemSelected
                    // act as if the user had tapped back.
                    View backBtn = new View(getContext());
                    backBtn.setId(R.id.backSectSecurity);
                    ((MainActivity) requireActivity()).onSettingsListItemSelected(backBtn);
                });
            });

        } else if(response.getErrorCode() == CredentialErrorCode.Old_Error.ordinal()) {
            // A rejected old PIN wipes and refocuses the old-PIN field; unlike the local checks,
            // this callback does not reopen the keyboard.
            m_uiThreadPoster.post(() -> {
                m_btnChangePin.hideLoading();

                CommonDialogs.showMessageError(mActivity, R.string.msgBoxPINErrorOldMsg, (dialog, which) -> {
                    m_txtOldPin.startAnimation(m_animShake);
                    m_txtOldPin.setText("");
                    m_txtOldPin.requestFocus();
                });
            });

        } else if(response.getErrorCode() == CredentialErrorCode.Unknown.ordinal()) {
            // An unknown server error resets the old-PIN field the same way, but shows the generic
            // message.
            m_uiThreadPoster.post(() -> {
                m_btnChangePin.hideLoading();

                CommonDialogs.showMessageError(mActivity, R.string.msgBoxUnknownErrorMsg, (dialog, which) -> {
                    m_txtOldPin.startAnimation(m_animShake);
                    m_txtOldPin.setText("");
                    m_txtOldPin.requestFocus();
                });
            });

        } else if (!Utils.isConnected(mActivity)) {
            // Connectivity is checked again after the call, so a connection lost during the
            // request gets its own message.
            m_uiThreadPoster.post(() -> {
                m_btnChangePin.hideLoading();
                CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg);
            });

        } else if(m_repo.isTokenInvalid()) {
            // An invalid token shows the session error dialog instead of a PIN message.
            m_uiThreadPoster.post(() -> {
                m_btnChangePin.hideLoading();
                CommonDialogs.showMessageSessionError(mActivity);
            });
        } else {
            // Fallback for any response that none of the branches above matched.
            m_uiThreadPoster.post(() -> {
                m_btnChangePin.hideLoading();
                CommonDialogs.showMessageError(mActivity, R.string.msgBoxUnknownErrorMsg);
            });
        }
    }

    private void openKeyboard() {
        // toggleSoftInput flips the keyboard's state, so it shows the keyboard only if it was
        // hidden.
        InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    private void closeKeyboard() {
        // hideSoftInputFromWindow needs a view to read a window token from; when nothing has
        // focus, a new unattached View stands in.
        View view = requireActivity().getCurrentFocus();

        if (view == null) {
            view = new View(requireActivity());
        }

        InputMethodManager inputManager = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Lets the next requestFocus on any of the three fields fire its focus listener.
     */
    private void clearFocus() {
        m_txtOldPin.clearFocus();
        m_txtNewPin.clearFocus();
        m_txtNewPinRepeat.clearFocus();
    }
}
