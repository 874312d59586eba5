/*
 * Screen where a user asks for new login credentials by email. An address passed in the "email"
 * extra is prefilled, and on resume the cursor moves to its end with the keyboard raised. A click
 * validates the address on the UI thread, checks connectivity and then calls the repository on a
 * background thread. The outcome, a boolean plus an error text, is posted back to the UI thread:
 * success replaces this screen with CredentialsSentActivity, and failure shows an error dialog.
 */
package com.mimenix.driverscheck.UI.Login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.Utils;

import javax.net.ssl.SSLHandshakeException;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

public class ForgotPasswordActivity extends AppCompatActivity {

    private BackgroundThreadPoster m_backgroundThreadPoster;
    private UiThreadPoster m_uiThreadPoster;
    private EditText m_txtFldUsername;
    private Activity mActivity;
    private Animation m_animShake;
    private Repository m_repo;
    private String mailFromLoginActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        Bundle bundle= getIntent().getExtras();
        // With no extras at all, nothing is prefilled; a bundle without "email" also gives null
        // from getString.
        if(bundle == null){
            mailFromLoginActivity = null;
        }else{
            mailFromLoginActivity = bundle.getString("email");
        }

        mActivity = this;

        // Loaded once here and replayed on every invalid submit.
        m_animShake = AnimationUtils.loadAnimation(this, R.anim.shake);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Bound in onStart, which runs before onResume, so onResume can rely on this field being
        // set.
        m_txtFldUsername = findViewById(R.id.username);
        CircularProgressButton btnNewCredentials = findViewById(R.id.newCredBtn);
        btnNewCredentials.saveInitialState();


        findViewById(R.id.btnBack).setOnClickListener(view -> onBackPressed());
        findViewById(R.id.text_forgot_email).setOnClickListener(view -> forgotEmailOnClick());
        btnNewCredentials.setOnClickListener(view -> newCredentialsOnClick());

        // Because this runs on every onStart, returning to the screen overwrites any typed text
        // with the passed-in address.
        if(mailFromLoginActivity != null){
            m_txtFldUsername.setText(mailFromLoginActivity);
        }

        // Posters and repository are recreated on every onStart; later clicks use the current
        // instances.
        m_backgroundThreadPoster  = new BackgroundThreadPoster();
        m_uiThreadPoster = new UiThreadPoster();
        m_repo = new Repository();

        Drawable emailIcon = new IconDrawable(this, FontAwesomeProLightIcons.fa_envelope)
                .colorRes(R.color.editTextPlaceholderColor)
                .sizeDp(17);
        // setCompoundDrawables uses the drawable's current bounds, not its intrinsic size; the
        // icon sits at the start of the field.
        m_txtFldUsername.setCompoundDrawables(emailIcon, null, null, null);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a non-empty field is touched. For example, a prefilled address of 12 characters
        // puts the cursor at index 12, focuses the field and raises the keyboard.
        if (m_txtFldUsername.getText().length()>0) {
            int position = m_txtFldUsername.length();
            Editable editable = m_txtFldUsername.getText();
            Selection.setSelection(editable, position);

            m_txtFldUsername.requestFocus();
            openKeyboard();
        }
    }

    private void openKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, so it opens the keyboard only when it is
        // hidden.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Static helper that asks the input method to hide the keyboard attached to v's window.
     */
    public static void hideKeyboard(Context c, View v){
        ((InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public void newCredentialsOnClick() {
        // Both checks use the raw text, so an empty field or any text that fails Android's email
        // pattern only shakes the field and sends no request.
        if (!TextUtils.isEmpty(m_txtFldUsername.getText().toString()) && Patterns.EMAIL_ADDRESS.matcher(m_txtFldUsername.getText().toString()).matches()) {

            hideKeyboard(this, m_txtFldUsername);

            // If device is not connected to the internet the user is informed and no further action is necessary.
            if (!Utils.isConnected(mActivity)){
                CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg);
                return;
            }

            // The network call runs on the background poster, so the click handler returns at
            // once.
            m_backgroundThreadPoster.post(this::requestNewCredentials);
        } else {
            m_txtFldUsername.startAnimation(m_animShake);
        }
    }

    /**
     * Runs on the background thread and posts exactly one call to finishNewCredentials. result
     * stays false whenever an exception occurs, and errorMsg is set on every false path.
     */
    private void requestNewCredentials() {
        boolean result = false;
        String errorMsg = null;
        try {
            result = m_repo.requestNewCredentialsForEmail(m_txtFldUsername.getText().toString());
            // A refused address (unknown or azure) answers with a false result.
            if (!result) errorMsg = getString(R.string.msgBoxUnknownErrorMsg);
        } catch (SSLHandshakeException invalidCert) {
            // Caught before the generic handler so that a certificate failure gets its own
            // message.
            invalidCert.printStackTrace();
            errorMsg = getString(R.string.msgBoxLoginErrorCertInvalidMsg);
        } catch (SecurityException rootDetected) {
            // A SecurityException from the repository is shown with the rooting-detection message.
            rootDetected.printStackTrace();
            errorMsg = getString(R.string.msgBoxLoginErrorRootingDetectionMsg);
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = getString(R.string.msgBoxUnknownErrorMsg);
        }
        // Copies for the lambda, because result and errorMsg are reassigned above.
        boolean finalResult = result;
        String finalErrorMsg = errorMsg;
        m_uiThreadPoster.post(() -> finishNewCredentials(finalResult, finalErrorMsg));
    }

    /**
     * Runs on the UI thread; errorMsg is non-null whenever result is false.
     */
    private void finishNewCredentials(boolean result, String errorMsg) {
        if (result) {
            Intent intentCredSent = new Intent(ForgotPasswordActivity.this, CredentialsSentActivity.class);
            startActivity(intentCredSent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Finishing after starting the next screen means Back from CredentialsSentActivity
            // skips this form.
            finish();
        } else {
            CommonDialogs.showMessageError(mActivity, errorMsg, null);
        }
    }

    public void forgotEmailOnClick(){
        Intent intentForgotEmail = new Intent(ForgotPasswordActivity.this, ForgotEmailActivity.class);
        ForgotPasswordActivity.this.startActivity(intentForgotEmail);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
