/*
 * Shows a four-digit PIN pad that confirms an operation already chosen elsewhere: a self checkup,
 * a checkup of another user, or a licence-number or tag assignment. The caller sets the static
 * operation, checked user and parent before starting the screen, and onCreate reads optional
 * extras. A text watcher moves focus through the four fields, and when the last digit arrives it
 * posts the joined PIN to a background thread. validatePin checks the PIN and runs the matching
 * backend call there, then posts every dialog, flag change and finish back to the UI thread.
 */
package com.mimenix.driverscheck.UI.Main.Checkup.Authentication;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.BackendErrorCode;
import com.mimenix.driverscheck.Networking.Exception.BackendException;
import com.mimenix.driverscheck.Networking.Exception.NetworkException;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.Checkup.Assignment.TagAssignmentMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.Assignment.TaglessAssignmentMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.VisualCheckupMethod;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.Device;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;
import com.mimenix.driverscheck.Utility.Utils;

/**
 * Represents a mobile application screen with a PIN code pad before the beginning of operations
 */
public class PinEntryActivity extends AppCompatActivity {

    /**
     * Static so the caller can set it through setOperation before the activity exists. It is read
     * in initGUI, validatePin and onBackPressed; when it is null, initGUI shows an error and
     * closes the screen.
     */
    private static Operation m_enOperation;
    /**
     * Only the self checkup leaves this unread; the foreign checkup and both assignment operations
     * dereference it, so the caller must set it for them.
     */
    private static User m_uChecked;
    /**
     * A non-cancellable spinner, built in initGUI. It is shown when the PIN is submitted and
     * dismissed on every outcome of validatePin.
     */
    private Dialog m_dgLoading;
    /**
     * The four single-digit fields, read in order thousand, hundred, dozens, ones to build the PIN
     * string.
     */
    private EditText m_etPinField_thousand;
    private EditText m_etPinField_hundred;
    private EditText m_etPinField_dozens;
    private EditText m_etPinField_ones;
    private TextView m_txtOperationFinish;
    private TextView m_txtCommitment;
    private Animation m_animShake;
    /**
     * Background work (the PIN check, the backend calls, the new-PIN request) goes through the
     * background poster; every view change goes back through the UI poster.
     */
    private BackgroundThreadPoster m_backgroundThreadPoster;
    private UiThreadPoster m_uiThreadPoster;
    /**
     * This field and mViewId come from intent extras. onBackPressed passes them back to the
     * assignment screen it reopens.
     */
    private String mTagLicenceContent;
    /**
     * -1 means "no view id" to onBackPressed. When extras exist but lack "viewId", getInt returns
     * 0, so the value is 0 rather than -1.
     */
    private int mViewId = -1;
    /**
     * When true, a successful checkup sets flags on the visual checkup screen instead of on
     * MainActivity.
     */
    private boolean isViewControl;
    private Activity mActivity;
    /**
     * When set, it is finished after a successful operation, and each such finish increments a
     * counter in the preferences.
     */
    public static BiometricActivity m_parent;
    private InputMethodManager inputMethodManager;
    /**
     * Encrypted preferences holding the "cancel_authentication" counter. The editor below is
     * reused for each update.
     */
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    /**
     * Chains the digit fields: one filled character moves focus to the next field, and the last
     * field starts validation. Clearing a field reports length 0 and triggers nothing.
     */
    class DigitWatcher implements TextWatcher {
        /**
         * Selects the branch in onTextChanged. Only "thousand", "hundred" and "dozen" are matched;
         * any other value, such as "one", is treated as the last field.
         */
        private final String digit;

        public DigitWatcher(String  digit) {
            this.digit = digit;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            switch (digit) {
                case "thousand":
                    if (s.length() == 1)
                        m_etPinField_hundred.requestFocus();
                    break;
                case "hundred":
                    if (s.length() == 1)
                        m_etPinField_dozens.requestFocus();
                    break;
                case "dozen":
                    if (s.length() == 1)
                        m_etPinField_ones.requestFocus();
                    break;
                // Reached by the ones field, whose watcher is built with "one".
                default: // ones == default
                    // Check PIN on entering the last digit
                    if (s.length() == 1) {
                        // Digits 1, 2, 3, 4 entered in order give "1234". Earlier fields are read
                        // as they stand, so clearing one of them changes the result.
                        String strPin = m_etPinField_thousand.getText().toString() +
                                m_etPinField_hundred.getText().toString() +
                                m_etPinField_dozens.getText().toString() +
                                m_etPinField_ones.getText().toString();

                        // The check runs off the UI thread. The spinner is posted first and every
                        // path of validatePin posts setDialog(false), so it is always dismissed.
                        m_uiThreadPoster.post(() -> setDialog(true));
                        // The PIN is captured as a string here, so later edits to the fields do
                        // not change what is validated.
                        m_backgroundThreadPoster.post(() -> validatePin(strPin));
                    }
            }
        }
    }

    /**
     * Sets the current operation to be performed at the moment
     *
     * @param operation Operation to be performed
     */
    public static void setOperation(Operation operation) {
        m_enOperation = operation;
    }

    /**
     * Sets the user for which an operation is being performed
     *
     * @param uChecked Checked {@link User}
     */
    public static void setChecked(User uChecked) {
        m_uChecked = uChecked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picks the compact layout on small screens. Both layouts must define every view id looked
        // up below.
        if (Device.hasSmallScreen(PinEntryActivity.this))
            setContentView(R.layout.activity_pin_entry_small_screen);
        else
            setContentView(R.layout.activity_pin_entry);

        // Loaded once and replayed on each field when a PIN is rejected.
        m_animShake = AnimationUtils.loadAnimation(this, R.anim.shake);

        m_backgroundThreadPoster = new BackgroundThreadPoster();
        m_uiThreadPoster = new UiThreadPoster();

        m_txtOperationFinish = findViewById(R.id.operationFinish);
        m_txtCommitment = findViewById(R.id.commitment);
        m_etPinField_thousand = findViewById(R.id.pinFieldThousand);
        m_etPinField_hundred = findViewById(R.id.pinFieldHundred);
        m_etPinField_dozens = findViewById(R.id.pinFieldDozens);
        m_etPinField_ones = findViewById(R.id.pinFieldOnes);

        // Without extras, the defaults stay in force: viewControl false, no tag content, mViewId
        // -1.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isViewControl = bundle.getBoolean("viewControl", false);
            mTagLicenceContent = bundle.getString("tagLicenceContent");
            mViewId = bundle.getInt("viewId");
        }

        // Lets PinEntryLayout send the hardware back key, caught before the keyboard sees it, to
        // this activity's onBackPressed.
        PinEntryLayout.setActivity(PinEntryActivity.this);
        pref = SecureSharedPreferences
                .getInstance(PinEntryActivity.this, "Authentication_preference");
        editor = pref.edit();

        mActivity = this;

        // Must run after the fields are found, because it attaches listeners to them.
        initGUI();
    }

    private void initGUI() {
        /* Loadings */
        AlertDialog.Builder spinner = new AlertDialog.Builder(this);
        spinner.setView(R.layout.progress_spinner);
        m_dgLoading = spinner.create();
        // The spinner cannot be dismissed by the user, so only setDialog(false) removes it.
        m_dgLoading.setCancelable(false);
        m_dgLoading.setCanceledOnTouchOutside(false);

        /* Buttons */
        findViewById(R.id.forgotPin).setOnClickListener(v -> forgotPinOnClick());

        // The on-screen back button follows the same path as the hardware back key.
        findViewById(R.id.backBtn).setOnClickListener(v -> onBackPressed());

        // Each field gets its own instance, and each one masks every character.
        m_etPinField_thousand.setTransformationMethod(new CustomPasswordTransformationMethod());
        m_etPinField_hundred.setTransformationMethod(new CustomPasswordTransformationMethod());
        m_etPinField_dozens.setTransformationMethod(new CustomPasswordTransformationMethod());
        m_etPinField_ones.setTransformationMethod(new CustomPasswordTransformationMethod());

        // Consuming every touch stops the user from tapping into a field; focus moves only under
        // code control.
        View.OnTouchListener onTouchListener = (v, event) -> true;

        // With long clicks consumed and the action mode callback refusing to start, no copy or
        // paste menu can open on a digit.
        View.OnLongClickListener onLongClickListener = v -> true;

        ActionMode.Callback callback = new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        };

        // A delete key press on a field clears the previous field and moves focus back to it. For
        // example, delete in the ones field empties dozens and focuses it.
        View.OnKeyListener onKeyListener = (v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                // The thousand field has no key listener, because there is no earlier field to
                // step back to.
                switch (v.getId()) {
                    case R.id.pinFieldOnes:
                        m_etPinField_dozens.setText("");
                        m_etPinField_dozens.requestFocus();
                        break;
                    case R.id.pinFieldHundred:
                        m_etPinField_thousand.setText("");
                        m_etPinField_thousand.requestFocus();
                        break;
                    case R.id.pinFieldDozens:
                        m_etPinField_hundred.setText("");
                        m_etPinField_hundred.requestFocus();
                }
            }
            // Returns false, so the delete key is not consumed by this listener.
            return false;
        };

        // Consumes every keyboard action, so the IME's done or next key does nothing here.
        TextView.OnEditorActionListener onEditorActionListener = (v, actionId, event) -> true;

        m_etPinField_thousand.setOnTouchListener(onTouchListener);
        m_etPinField_thousand.setOnLongClickListener(onLongClickListener);
        m_etPinField_thousand.setCustomSelectionActionModeCallback(callback);
        m_etPinField_thousand.addTextChangedListener(new DigitWatcher("thousand"));
        m_etPinField_thousand.setOnEditorActionListener(onEditorActionListener);

        m_etPinField_hundred.setOnTouchListener(onTouchListener);
        m_etPinField_hundred.setOnLongClickListener(onLongClickListener);
        m_etPinField_hundred.setCustomSelectionActionModeCallback(callback);
        m_etPinField_hundred.addTextChangedListener(new DigitWatcher("hundred"));
        m_etPinField_hundred.setOnKeyListener(onKeyListener);
        m_etPinField_hundred.setOnEditorActionListener(onEditorActionListener);

        m_etPinField_dozens.setOnTouchListener(onTouchListener);
        m_etPinField_dozens.setOnLongClickListener(onLongClickListener);
        m_etPinField_dozens.setCustomSelectionActionModeCallback(callback);
        m_etPinField_dozens.addTextChangedListener(new DigitWatcher("dozen"));
        m_etPinField_dozens.setOnKeyListener(onKeyListener);
        m_etPinField_dozens.setOnEditorActionListener(onEditorActionListener);

        m_etPinField_ones.setOnTouchListener(onTouchListener);
        m_etPinField_ones.setOnLongClickListener(onLongClickListener);
        m_etPinField_ones.setCustomSelectionActionModeCallback(callback);
        m_etPinField_ones.addTextChangedListener(new DigitWatcher("one"));
        m_etPinField_ones.setOnKeyListener(onKeyListener);
        m_etPinField_ones.setOnEditorActionListener(onEditorActionListener);

        /* Texts */
        // Without an operation (e.g. after the process was recreated) the screen closes once the
        // error is dismissed.
        if (m_enOperation == null) {
            CommonDialogs.showMessageSomethingWrong(mActivity).setOnDismissListener(dialog -> finish());
            return;
        }

        // Builds the confirmation text from the operation. Every case reads the app user's names,
        // and all but SELF_CHECKUP also read m_uChecked.
        switch (m_enOperation) {
            case SELF_CHECKUP:
                m_txtOperationFinish.setText(getString(R.string.operationFinish, getString(R.string.checkupNavTitle)));
                m_txtCommitment.setText(getString(R.string.selfCheckupCommitment, User.getAppUser().getFirstName() + " " +
                        User.getAppUser().getName()));
                break;
            case FOREIGN_CHECKUP:
                m_txtOperationFinish.setText(getString(R.string.operationFinish, getString(R.string.checkupNavTitle)));
                m_txtCommitment.setText(getString(R.string.foreignCheckupCommitment,
                        User.getAppUser().getFirstName() + " " + User.getAppUser().getName(),
                        m_uChecked.getFirstName() + " " + m_uChecked.getName()));
                break;
            case TAGLESS_ASSIGN:
                String strTaglessLicenseNr = getString(R.string.checkupTraitDriversLicenseNumber,
                        m_uChecked.getLicenseNo());
                m_txtOperationFinish.setText(getString(R.string.operationFinish, getString(R.string.assignmentNavTitle)));
                m_txtCommitment.setText(getString(R.string.assignmentCommitment,
                        User.getAppUser().getFirstName() + " " + User.getAppUser().getName(),
                        strTaglessLicenseNr, m_uChecked.getFirstName() + " " + m_uChecked.getName()));
                break;
            case TAG_ASSIGN:
                // For a tag assignment, the commitment text gets the tag-number label string
                // rather than an actual tag value.
                String strTagNumber = PinEntryActivity.this.getString(R.string.checkupTraitTagNumber);
                m_txtOperationFinish.setText(getString(R.string.operationFinish, getString(R.string.assignmentNavTitle)));
                m_txtCommitment.setText(getString(R.string.assignmentCommitment,
                        User.getAppUser().getFirstName() + " " + User.getAppUser().getName(),
                        strTagNumber, m_uChecked.getFirstName() + " " + m_uChecked.getName()));
                break;
        }

        // Start entry at the first digit. The null-operation path returns before reaching this.
        m_etPinField_thousand.requestFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen leaves the foreground, and onResume reopens it.
        closeKeyboard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        openKeyboard();
    }

    private void openKeyboard() {
        // Assigns inputMethodManager. closeKeyboard depends on this, and onResume calls
        // openKeyboard before the user can act.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onBackPressed() {
        closeKeyboard();
        // The assignment screen is reopened only when both extras are present; in every case this
        // screen then finishes.
        if (mViewId != -1 && mTagLicenceContent != null) {
            Intent intent;
            // Any operation other than TAG_ASSIGN returns to the tagless finalize screen.
            if (m_enOperation == Operation.TAG_ASSIGN)
                intent = new Intent(this, TagAssignmentMethod.TagAssignmentActivity.class);
            else
                intent = new Intent(this, TaglessAssignmentMethod.TaglessFinalizeAssignmentActivity.class);
            intent.putExtra("tagLicenceContent", mTagLicenceContent);
            intent.putExtra("viewId", mViewId);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        finish();
    }

    private void closeKeyboard() {
        // With no focused view, a new unattached View is used, so getWindowToken still has
        // something to be called on.
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        inputMethodManager.hideSoftInputFromWindow(
                view.getWindowToken(), 0);
    }

    /**
     * Sends a request for a new PIN to the application user. Happens after clicking "Forgot PIN" and confirming
     */
    public void forgotPinOnClick() {
        // The fields are emptied and unfocused before the confirmation dialog, so a half-typed PIN
        // is discarded.
        closeKeyboard();

        // Clear the fields
        m_etPinField_thousand.setText("");
        m_etPinField_hundred.setText("");
        m_etPinField_dozens.setText("");
        m_etPinField_ones.setText("");
        m_etPinField_thousand.clearFocus();
        m_etPinField_hundred.clearFocus();
        m_etPinField_dozens.clearFocus();
        m_etPinField_ones.clearFocus();

        CommonDialogs.showMessageActions(mActivity, R.string.msgBoxRequestPINMsg, R.string.msgBoxRequestPINTitle,
                R.string.msgBoxRequestPINSend, R.string.msgBoxRequestPINCancel, (dialog, which) -> {
                    // Runs only on confirmation. The network request runs off the UI thread.
                    m_backgroundThreadPoster.post(() -> {
                        boolean bResult;

                        try {
                            // Any exception counts as a failed request, which leads to the error
                            // branches below.
                            bResult = User.getAppUser().requestNewPin();
                        } catch (Exception e) {
                            e.printStackTrace();
                            bResult = false;
                        }

                        final boolean requestNewPinResult = bResult;
                        m_uiThreadPoster.post(() -> {
                            // On failure, causes are checked in order: no connectivity, then an
                            // invalid session token, then an unknown error. Every dialog except
                            // the session error refocuses the first field and reopens the keyboard
                            // when dismissed.
                            if (requestNewPinResult)
                                CommonDialogs.showMessage(mActivity, R.string.msgBoxPINSentMsg, R.string.msgBoxPINSentTitle)
                                        .setOnDismissListener(dismissedDialog ->
                                        {
                                            m_etPinField_thousand.requestFocus();
                                            openKeyboard();
                                        });
                            else if (!Utils.isConnected(mActivity))
                                m_uiThreadPoster.post(() ->
                                        CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg)
                                                .setOnDismissListener(dismissedDialog ->
                                                {
                                                    m_etPinField_thousand.requestFocus();
                                                    openKeyboard();
                                                }));
                            else if (Repository.getInstance().isTokenInvalid())
                                CommonDialogs.showMessageSessionError(mActivity);
                            else
                                CommonDialogs.showMessageError(mActivity, R.string.msgBoxUnknownErrorMsg)
                                        .setOnDismissListener(dismissedDialog ->
                                        {
                                            m_etPinField_thousand.requestFocus();
                                            openKeyboard();
                                        });
                        });
                    });
                }, (dialog, which) -> {
                    // Cancelling the dialog restores focus and the keyboard, since both were
                    // removed before it was shown.
                    m_etPinField_thousand.requestFocus();
                    openKeyboard();
                });
    }

    /**
     * PIN code validation with further logic
     *
     * @param strEnterPin Entered PIN to check
     */
    private void validatePin(String strEnterPin) {
        // Runs on the background thread. It always posts setDialog(false) before or together with
        // its outcome, so the spinner shown by DigitWatcher is dismissed.
        boolean bResult;

        try {
            // Any exception, including a network failure, is treated as a wrong PIN. The wrong-PIN
            // branches below then check connectivity and the session to tell these cases apart.
            bResult = User.getAppUser().checkPin(strEnterPin);
        } catch (Exception e) {
            e.printStackTrace();
            bResult = false;
        }

        // PIN is good
        if (bResult) {
            closeKeyboard();

            // Perform an action based on the selected operation and the result
            boolean success = false;
            boolean errorShown = false;

            try {
                switch (m_enOperation) {
                    case SELF_CHECKUP:
                        // After a self checkup the app user is refreshed. This runs even when the
                        // post returned false, but not when it threw.
                        success = User.getAppUser().postLicenseCheckup();
                        User.getAppUser().refresh();
                        break;
                    case FOREIGN_CHECKUP:
                        success = User.getAppUser().postLicenseCheckup(m_uChecked.getUserId());
                        break;
                    case TAGLESS_ASSIGN:
                        // Both assignment cases save a change already made on the checked user
                        // locally; the result decides success.
                        success = m_uChecked.persistLocalLicenseNoChange();
                        break;
                    case TAG_ASSIGN:
                        success = m_uChecked.persistLocalTagChange();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();

                // A connectivity error takes priority over the exception type. A BackendException
                // with any code other than authentication or authorization leaves errorShown
                // false, so the unknown-error dialog appears below.
                if (!Utils.isConnected(mActivity) || e instanceof NetworkException) {
                    m_uiThreadPoster.post(() -> CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg));
                    errorShown = true;
                } else if (e instanceof BackendException) {
                    int nErrorCode = ((BackendException) e).getErrorCode();

                    if (nErrorCode == BackendErrorCode.authentication.getValue() ||
                            nErrorCode == BackendErrorCode.authorization.getValue()) {
                        m_uiThreadPoster.post(() -> CommonDialogs.showMessageSessionError(mActivity));
                        errorShown = true;
                    }
                }
            }

            // Posted before the success or error handling, so the spinner is gone before a dialog
            // appears or the screen finishes.
            m_uiThreadPoster.post(() -> setDialog(false));
            if (success) {
                // Sets static flags that the screens returned to read in order to react to the
                // completed operation.
                m_uiThreadPoster.post(() ->
                {
                    /*Try to find the correct action to return to previous activity*/
                    if (m_enOperation != Operation.TAGLESS_ASSIGN && m_enOperation != Operation.TAG_ASSIGN) {
                        if (isViewControl) {
                            /*Go back to previous activity*/
                            VisualCheckupMethod.VisualCheckupMethodActivity.m_viewSelectedId = -1;
                            VisualCheckupMethod.VisualCheckupMethodActivity.selectedPosition = -1;
                            VisualCheckupMethod.VisualCheckupMethodActivity.ms_back_VisualCheckupMethod = true;
                        } else {
                            if (m_enOperation == Operation.FOREIGN_CHECKUP)
                                MainActivity.ms_back_foreign_checkup = true;
                            MainActivity.ms_bLastCheckupSuccessful = true;
                        }

                    } else {
                        // Both assignment types set the general assignment flags; only the tagless
                        // one also sets its own success flag.
                        MainActivity.ms_back_AssignmentActivity = true;
                        MainActivity.ms_back_AssignmentActivitySuccess = true;
                        if (m_enOperation == Operation.TAGLESS_ASSIGN)
                            MainActivity.ms_back_AssignmentTaglessActivitySuccess = true;
                    }

                    if (m_parent != null) {
                        m_parent.finish();
                        // Increments the stored count by one, for example 2 becomes 3. commit
                        // writes it synchronously before this screen finishes.
                        editor.putInt("cancel_authentication", pref.
                                getInt("cancel_authentication", 0) + 1);
                        editor.commit();
                    }
                    finish();
                });

            } else if (!errorShown)
                m_uiThreadPoster.post(() -> CommonDialogs.showMessageError(mActivity, R.string.msgBoxUnknownErrorMsg));
        }
        // PIN is wrong
        else if (!Utils.isConnected(mActivity))
            m_uiThreadPoster.post(() ->
            {
                // Offline, the fields are not cleared until the error is dismissed, so the PIN
                // stays hidden behind the dialog until then.
                setDialog(false);
                CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg)
                        .setOnDismissListener(dialog ->
                        {
                            m_etPinField_thousand.setText("");
                            m_etPinField_hundred.setText("");
                            m_etPinField_dozens.setText("");
                            m_etPinField_ones.setText("");
                            m_etPinField_thousand.requestFocus();
                        });
            });
        else if (Repository.getInstance().isTokenInvalid())
            m_uiThreadPoster.post(() ->
            {
                // An expired session is reported with the keyboard closed, and the fields are left
                // as they are.
                setDialog(false);
                closeKeyboard();
                CommonDialogs.showMessageSessionError(mActivity);
            });
        else
            m_uiThreadPoster.post(() ->
            {
                // A real wrong PIN: each field shakes and is cleared, and entry restarts at the
                // first digit. Clearing does not trigger validation, because the watchers act only
                // on length 1.
                setDialog(false);
                m_etPinField_thousand.startAnimation(m_animShake);
                m_etPinField_thousand.setText("");
                m_etPinField_hundred.startAnimation(m_animShake);
                m_etPinField_hundred.setText("");
                m_etPinField_dozens.startAnimation(m_animShake);
                m_etPinField_dozens.setText("");
                m_etPinField_ones.startAnimation(m_animShake);
                m_etPinField_ones.setText("");
                m_etPinField_thousand.requestFocus();
            });
    }

    /**
     * Touches the dialog, so it must run on the UI thread; every caller posts it through
     * m_uiThreadPoster.
     */
    private void setDialog(boolean bShow) {
        if (bShow)
            m_dgLoading.show();
        else
            m_dgLoading.dismiss();
    }

    /**
     * Replaces the base class's transformation entirely, so each character is masked as soon as it
     * is shown.
     */
    public static class CustomPasswordTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }

        private static class PasswordCharSequence implements CharSequence {
            private final CharSequence mSource;

            public PasswordCharSequence(CharSequence source) {
                mSource = source; // Store char sequence
            }

            public char charAt(int index) {
                // The index is ignored, so every position shows a bullet.
                return ('•'); // Every character is masked with a dot
            }

            public int length() {
                // Mirrors the source length, so the masked text has as many bullets as there are
                // digits.
                return mSource.length(); // Return default
            }

            public CharSequence subSequence(int start, int end) {
                // Delegates to the source, so a subsequence is taken from the original characters,
                // not from the bullets.
                return mSource.subSequence(start, end); // Return default
            }
        }
    }
}
