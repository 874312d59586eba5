/*
 * Runs a two-step sign-in screen: the user enters an email, a background lookup picks the auth
 * provider, and then either the password step or an external authorization activity follows. Work
 * alternates between the UI thread and a background poster. loginButtonOnClick and
 * onActivityResult hand work to externalAuthCheck or commitLogin, which post their outcome back to
 * setStep or finishLogin. A successful login stores the app user and saves credentials according
 * to the switch. checkRedirect then opens the password-change screen, the tag or service-time
 * flow, or the main screen. A full-screen mask and the window's not-touchable flag block input
 * while a step runs, and onStart can skip input entirely for an intent redirect or a saved
 * password login.
 */
package com.mimenix.driverscheck.UI.Login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.microsoft.identity.client.IAuthenticationResult;
import com.scottyab.rootbeer.RootBeer;
import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;
import com.mimenix.driverscheck.Constants;
import com.mimenix.driverscheck.Entity.RoleException;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.BackendErrorCode;
import com.mimenix.driverscheck.Networking.Exception.BackendException;
import com.mimenix.driverscheck.Networking.Exception.NetworkException;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.Networking.Responses.AuthenticationResponse;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.UI.VideoIdent.CheckupHintFlag;
import com.mimenix.driverscheck.UI.VideoIdent.ServiceTime;
import com.mimenix.driverscheck.UI.VideoIdent.TagReceiveActivity;
import com.mimenix.driverscheck.UI.Views.AppPassEditText;
import com.mimenix.driverscheck.UI.Views.AppSwitchView;
import com.mimenix.driverscheck.Utility.AesEncryptionManager;
import com.mimenix.driverscheck.Utility.AppAuthUtil;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.RoleDecoder;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;
import com.mimenix.driverscheck.Utility.Utils;

import java.net.ConnectException;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLHandshakeException;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

public class LoginActivity extends AppCompatActivity implements AuthenticationSuccessListener {

    /**
     * Log tag used by every Log.d call in this class.
     */
    private String TAG = "LoginActivity";

    /**
     * Counts consecutive failed outcomes in finishLogin. The first failure moves it 0 to 1 and the
     * second 1 to 2. A third failure finds 2, resets it to 0 and opens the forgot-password screen
     * instead of the error dialog.
     */
    private int passwordForgotCounter = 0;

    /**
     * The "Settings" secure preferences holding saveLogin, username, encrypted password and
     * authProvider; saveLogin writes them and onStart reads them back.
     */
    private SharedPreferences prefs;

    /**
     * The background poster runs network calls; the UI poster brings their results back to the
     * main thread, where views may be touched.
     */
    private BackgroundThreadPoster m_backgroundThreadPoster;
    private UiThreadPoster m_uiThreadPoster;
    /**
     * Shake played on invalid input; its listener in onCreate hides the mask once it ends.
     */
    private Animation m_animShake;


    private RootBeer m_rootBeer;
    /**
     * Set from the "shortRedirect" extra. When true, onStart fills the password from
     * passwordRedirect and skips input, and the password focus listener does not open the
     * keyboard.
     */
    private boolean redirect;
    private Repository m_repo;
    private AppSwitchView m_swSaveCredentials;
    private CircularProgressButton m_btnLogin;
    private TextView m_appVersion, m_forgetPassword;
    private EditText m_txtFldUsername;
    private AppPassEditText m_txtFldPassword;
    private Activity mActivity;
    /**
     * Password of the current attempt, set in commitLogin or in the onStart redirect branch.
     * saveLogin encrypts it, and it is passed as the old password to PasswordChangeActivity.
     */
    private String passwordVal;
    /**
     * Overlay shown while a step is running; hidden by the shake end, finishLogin,
     * externalAuthCheck failures and a failed external sign-in.
     */
    private View m_mask;
    /**
     * Kept up to date by the global layout listener registered in onCreate.
     */
    private boolean isKeyboardShowing;
    /**
     * Set only by setStep; loginButtonOnClick switches on it.
     */
    private STEPS m_currentStep;
    private TextView m_txtLoginSubHeader;
    /**
     * Read from intent extras; used only in onStart's email-step paths.
     */
    private String prefillEmail = null, prefillPassword = null;
    /**
     * Password from the "passwordRedirect" extra, used only when redirect is true.
     */
    private String passwordRedirect = null;

    /**
     * Receives the result of the external sign-in launched in externalAuthCheck. Only the request
     * code passed there is acted on; any other result is just logged after the super call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode:" + requestCode + ", resultCode:" + resultCode + ", intent: " + data.getExtras().toString());

        if (requestCode == 49374) {
            AuthorizationResponse authorizationResponse = AuthorizationResponse.fromIntent(data);
            AuthorizationException responseException = AuthorizationException.fromIntent(data);

            // A cancelled or refused sign-in hands the email step back to the user.
            if (responseException != null) {
                Log.d(TAG, "onActivityResult: error: " + responseException);
                m_mask.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            } else {
                Log.d(TAG, "onActivityResult: authcode received");

                // Clears hasLoggedOut and reads back the email that externalAuthCheck stored in
                // the same "auth" preferences before launching the sign-in, so the field shows it
                // again.
                SharedPreferences authPreferences = SecureSharedPreferences.getInstance(this, "auth");
                authPreferences.edit().putBoolean("hasLoggedOut", false).apply();

                String userEmail = authPreferences.getString("userEmail", "");
                m_txtFldUsername.setText(userEmail);
                // As in loginButtonOnClick, no revertAnimation follows the forgot-password path.
                if (passwordForgotCounter != 2)
                    m_btnLogin.startAnimation();

                // The token exchange is a network call, so it runs off the UI thread. Passing the
                // response into commitLogin makes it skip the email/password authentication and go
                // straight to the role and user checks; a refused exchange ends as a failed login.
                m_backgroundThreadPoster.post(() -> {
                            AuthenticationResponse authResponse = Repository.getInstance().openIdAuthentication(userEmail,
                                    authorizationResponse.authorizationCode,
                                    AppAuthUtil.getAuthRequest().codeVerifier);

                            Log.d(TAG, "onActivityResult: " + authResponse);
                            if (authResponse != null)
                                commitLogin(authResponse);
                            else
                                m_uiThreadPoster.post(() -> finishLogin(false, getString(R.string.msgBoxUnknownErrorMsg)));
                        }
                );
            }
        }
    }

    /**
     * Only logs the result; nothing else in this class reacts to it.
     */
    @Override
    public void onLoginSuccess(IAuthenticationResult authResult) {
        Log.d(TAG, "onLoginSuccess: authResult:" + authResult);
    }


    /**
     * Which half of the form is shown. The email step leads to the provider lookup and the
     * password step leads to credential submission.
     */
    enum STEPS {
        ENTER_EMAIL,
        ENTER_PASSWORD
    }


    /**
     * Binds views, restores the save switch, reads intent extras and wires listeners. The step and
     * field contents are chosen later in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        m_backgroundThreadPoster = new BackgroundThreadPoster();
        m_uiThreadPoster = new UiThreadPoster();
        // Consulted in commitLogin only after a successful authentication.
        m_rootBeer = new RootBeer(this);
        m_animShake = AnimationUtils.loadAnimation(this, R.anim.shake);

        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.shake);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                m_txtLoginSubHeader.setText(getResources().getText(R.string.invalidCredentialsEmailHint));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        m_appVersion = findViewById(R.id.appVersion);
        m_btnLogin = findViewById(R.id.loginBtn);
        m_btnLogin.saveInitialState();
        m_txtLoginSubHeader = findViewById(R.id.loginSubHeader);
        m_txtFldUsername = findViewById(R.id.username);
        m_txtFldPassword = findViewById(R.id.password);
        m_swSaveCredentials = findViewById(R.id.saveLoginSwitch);
        m_mask = findViewById(R.id.mask);

        // The mask shown by loginButtonOnClick is removed here when validation fails and the shake
        // finishes, so the form is usable again.
        m_animShake.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (m_mask.getVisibility() == View.VISIBLE)
                    m_mask.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mActivity = this;
        m_repo = Repository.getInstance();

        // An absent saveLogin key means nothing was ever saved, and the switch then starts on.
        prefs = SecureSharedPreferences.getInstance(this, "Settings");
        if (prefs.contains("saveLogin"))
            m_swSaveCredentials.setChecked(prefs.getBoolean("saveLogin", false));
        else
            m_swSaveCredentials.setChecked(true);

        // getExtras returns null when the intent has no extras; the caught NullPointerException
        // then leaves redirect false and the strings null.
        try {
            Bundle bundle = getIntent().getExtras();
            redirect = bundle.getBoolean("shortRedirect", false);
            passwordRedirect = bundle.getString("passwordRedirect");
            prefillEmail = bundle.getString("prefillEmail");
            prefillPassword = bundle.getString("prefillPassword");
        } catch (NullPointerException ignored) {
        }

        // Returning true reports every editor action as handled, so the keyboard's action key on
        // the password field triggers nothing further.
        TextView.OnEditorActionListener actionListener = (view, actionId, event) -> true;

        // Opens the keyboard when the password field gains focus, but only while no keyboard is
        // detected and the screen is not a redirect.
        m_txtFldPassword.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus && !isKeyboardShowing) {
                        if (!redirect) {
                            openKeyboard();
                        }
                    }
                }
        );
        m_txtFldPassword.setOnEditorActionListener(actionListener);

        m_btnLogin.setOnClickListener(v -> loginButtonOnClick());
        findViewById(R.id.legalNoticeText).setOnClickListener(v -> legalNoticeButtonOnClick());

        m_forgetPassword = findViewById(R.id.forgotPassword);
        m_forgetPassword.setOnClickListener(v -> forgotPasswordButtonOnClick());

        // Treats the keyboard as open when the hidden part of the screen exceeds 15% of its
        // height. Example: root height 2000 px and visible bottom 1200 px give 800 > 300, so the
        // keyboard counts as showing.
        findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            findViewById(android.R.id.content).getWindowVisibleDisplayFrame(r);
            int screenHeight = findViewById(android.R.id.content).getRootView().getHeight();
            int keypadHeight = screenHeight - r.bottom;
            if (keypadHeight > screenHeight * 0.15) {
                if (!isKeyboardShowing) {
                    isKeyboardShowing = true;
                }
            } else {
                if (isKeyboardShowing) {
                    isKeyboardShowing = false;
                }
            }
        });
    }

    /**
     * Runs each time the activity becomes visible, so the redirect or saved-login auto-submit
     * below repeats on every return to the foreground.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Builds a label such as "v" + APP_VERSION + " (" + APP_VERSION_CODE + ")".
        m_appVersion.setText("v".concat(Constants.APP_VERSION).concat(" (").concat(Constants.APP_VERSION_CODE).concat(")"));

        Drawable lockIcon = new IconDrawable(this, FontAwesomeProLightIcons.fa_lock_alt).colorRes(R.color.editTextPlaceholderColor).sizeDp(17);

        // setCompoundDrawables draws each drawable at its own bounds, so both eye icons are given
        // 50 by 40 pixels here.
        Drawable eyeIcon = AppCompatResources.getDrawable(this, R.drawable.ic_eye);
        if (eyeIcon != null) {
            eyeIcon.setBounds(0, 0, 50, 40);
        }

        Drawable eyeSlashedIcon = AppCompatResources.getDrawable(this, R.drawable.ic_eye_slashed);
        if (eyeSlashedIcon != null) {
            eyeSlashedIcon.setBounds(0, 0, 50, 40);
        }

        Drawable emailIcon = new IconDrawable(this, FontAwesomeProLightIcons.fa_envelope).colorRes(R.color.editTextPlaceholderColor).sizeDp(17);
        m_txtFldUsername.setCompoundDrawables(emailIcon, null, null, null);
        m_txtFldPassword.setCompoundDrawables(lockIcon, null, eyeIcon, null);

        Utils.setRightIconAction(m_txtFldPassword, lockIcon, this);

        // redirected with a password passed in the intent
        if (redirect) {
            setStep(STEPS.ENTER_PASSWORD);

            // Focus moves to the button and both fields are disabled, so the prefilled values
            // cannot be edited while the redirect runs.
            m_txtFldPassword.clearFocus();
            m_txtFldUsername.clearFocus();
            m_btnLogin.requestFocus();
            hideKeyboard(mActivity, m_txtFldPassword);

            m_txtFldPassword.setEnabled(false);
            m_txtFldUsername.setEnabled(false);
            m_swSaveCredentials.setActive(false);
            m_forgetPassword.setEnabled(false);

            m_txtFldPassword.setText(Utils.revertUmlaut(passwordRedirect));
            m_btnLogin.startAnimation();

            // Shows the check mark after 700 ms; checkRedirect follows at 800 ms. No password
            // authentication happens on this path: it goes straight to the reset check and
            // routing.
            getWindow().getDecorView().getRootView().postDelayed(() -> {
                        IconDrawable done = new IconDrawable(LoginActivity.this, FontAwesomeProLightIcons.fa_check).colorRes(android.R.color.white).sizeDp(50);
                        m_btnLogin.doneLoadingAnimation(Color.TRANSPARENT, done.toBitmap());
                    }
                    , 700);

            passwordVal = passwordRedirect;
            // checkRedirect asks the reset status for the email in the field; the quick login
            // leaves it in the app user.
            m_txtFldUsername.setText(User.getAppUser().getEmail());

            getWindow().getDecorView().getRootView().postDelayed(this::checkRedirect, 800);
        } else {
            // The saved-login path is taken only if the user left the switch on at the last save.
            if (prefs.getBoolean("saveLogin", false)) {
                String lastUsername = prefs.getString("username", "");
                String lastPassword = prefs.getString("password", "");
                String authProvider = prefs.getString("authProvider", "");

                // no complete saved login
                if (lastUsername.equals("") || lastPassword.equals("")) {
                    // Returns early with touch re-enabled. prefillEmail wins over the saved
                    // username, and prefillPassword is filled even though the email step hides the
                    // password field.
                    setStep(STEPS.ENTER_EMAIL);

                    if (prefillEmail != null)
                        m_txtFldUsername.setText(prefillEmail);
                    else
                        m_txtFldUsername.setText(lastUsername);

                    focusEmailText();
                    openKeyboard();

                    if (prefillPassword != null) {
                        m_txtFldPassword.setText(Utils.revertUmlaut(prefillPassword));
                    }

                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    return;
                }

                // azure externalUser
                if (authProvider.equals(Repository.AuthProvider.azure.name())) {
                    // An azure user sees the email step with the saved address and must press
                    // continue to rerun the provider lookup and external sign-in; no password is
                    // stored for azure.
                    setStep(STEPS.ENTER_EMAIL);
                    m_txtFldUsername.setText(lastUsername);
                } else { // normal in-app last login
                    setStep(STEPS.ENTER_PASSWORD);
                    m_txtFldUsername.setText(lastUsername);

                    try {
                        m_txtFldPassword.clearFocus();
                        m_txtFldUsername.clearFocus();
                        m_btnLogin.requestFocus();
                        hideKeyboard(mActivity, m_txtFldPassword);

                        // If decryption or auto-submit throws, the exception is only printed and
                        // the screen stays on the password step.
                        String decryptedPassword = AesEncryptionManager.decrypt(lastPassword);
                        m_txtFldPassword.setText(Utils.revertUmlaut(decryptedPassword));

                        // This submits as a password login because setStep just set m_currentStep
                        // to ENTER_PASSWORD; finishLogin asks the provider for the forced change.
                        AppAuthUtil.setAuthProvider(Repository.AuthProvider.password);
                        loginButtonOnClick();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else { // input username
                // fresh start
                setStep(STEPS.ENTER_EMAIL);
                if (prefillEmail != null) {
                    m_txtFldUsername.setText(prefillEmail);
                }
            }
        }
    }

    /**
     * Puts the caret after the last character before focusing. Example: a 12-character email gets
     * selection position 12.
     */
    private void focusEmailText() {
        int pos = m_txtFldUsername.length();
        Selection.setSelection(m_txtFldUsername.getText(), pos);
        m_txtFldUsername.requestFocus();
    }

    /**
     * Animates a view from 1 px to its measured height at its parent's width. The duration is
     * targetHeight / density ms; for example, 300 px at density 3 gives 100 ms.
     */
    public static void expand(final View v) {
        int matchParentMeasureSpec = View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
        int wrapContentMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(matchParentMeasureSpec, wrapContentMeasureSpec);
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the last frame the height becomes WRAP_CONTENT, so the view can follow later
                // content changes. Earlier frames scale linearly; halfway through, a 300 px target
                // is 150 px.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }


    /**
     * Shows one field at a time and rebuilds the button's layout params, so it sits directly below
     * whichever field is visible.
     */
    private void setStep(STEPS step) {
        m_currentStep = step;

        // The button is 50 dp tall, for example 150 px at density 3. The 48 top margin is in raw
        // pixels.
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(50 * this.getResources().getDisplayMetrics().density));
        btnParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        btnParams.setMargins(0, 48, 0, 0);

        switch (step) {
            case ENTER_EMAIL:
                m_txtLoginSubHeader.setText(getString(R.string.loginSHEnterEmail));
                m_txtFldPassword.setVisibility(View.GONE);
                m_txtFldUsername.setVisibility(View.VISIBLE);
                m_btnLogin.setText(getString(R.string.continueStep));
                btnParams.addRule(RelativeLayout.BELOW, R.id.username);
                m_btnLogin.setLayoutParams(btnParams);
                break;
            case ENTER_PASSWORD:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE); // re-enable touch input
                m_txtLoginSubHeader.setText(getString(R.string.loginSHEnterPassword));
                m_txtFldPassword.setVisibility(View.VISIBLE);
                m_txtFldUsername.setVisibility(View.GONE);
                m_btnLogin.setText(getString(R.string.loginButtonName));
                btnParams.addRule(RelativeLayout.BELOW, R.id.password);
                m_btnLogin.setLayoutParams(btnParams);
                // Moving focus here fires the password focus listener, which may open the
                // keyboard.
                m_txtFldPassword.requestFocus();
                break;
            default:
        }
    }

    /**
     * Azure logins store an empty password, so the saved-login branch in onStart will not
     * auto-submit them. Any other provider, including null, stores passwordVal encrypted while the
     * switch is on, so passwordVal must be set before this is called; with the switch off it
     * stores an empty password. The switch state is stored in both cases and the username is
     * written even when it is off.
     */
    private void saveLogin(Repository.AuthProvider authenticationProvider) {
        boolean saveLogin = m_swSaveCredentials.isChecked();
        SharedPreferences.Editor editor = prefs.edit();

        if (authenticationProvider == Repository.AuthProvider.azure) {
            editor.putBoolean("saveLogin", saveLogin);
            editor.putString("username", m_txtFldUsername.getText().toString());
            editor.putString("password", "");
            editor.putString("authProvider", Repository.AuthProvider.azure.name());
            editor.apply();
        } else {
            editor.putBoolean("saveLogin", saveLogin);
            editor.putString("username", m_txtFldUsername.getText().toString());
            editor.putString("password", saveLogin ? AesEncryptionManager.encrypt(passwordVal) : "");
            editor.apply();
        }

    }

    /**
     * Called by the button and also by onStart for the saved-password auto-submit; the mask goes
     * up before validation.
     */
    public void loginButtonOnClick() {
        m_txtFldUsername.clearFocus();
        m_txtFldPassword.clearFocus();
        m_mask.setVisibility(View.VISIBLE);

        // The mask shown above is hidden again by the shake end, by finishLogin, by the failure
        // paths of externalAuthCheck, or by a failed external sign-in in onActivityResult.
        switch (m_currentStep) {
            case ENTER_EMAIL:
                // The trimmed text is written back so that externalAuthCheck, saveLogin and
                // commitLogin all read the trimmed email.
                m_txtFldUsername.setText(m_txtFldUsername.getText().toString().trim());
                if (!TextUtils.isEmpty(m_txtFldUsername.getText().toString()) && android.util.Patterns.EMAIL_ADDRESS.matcher(m_txtFldUsername.getText().toString()).matches()) {
                    // Touch input stays blocked while the provider lookup runs. It is re-enabled
                    // in setStep(ENTER_PASSWORD), in finishLogin, or when the external sign-in
                    // fails.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    m_backgroundThreadPoster.post(this::externalAuthCheck);
                } else {
                    m_txtFldUsername.startAnimation(m_animShake);
                    m_txtLoginSubHeader.startAnimation(m_animShake);
                }
                break;

            case ENTER_PASSWORD:
                // Empty input only shakes; the mask is then removed by the shake listener.
                if (TextUtils.isEmpty(Objects.requireNonNull(m_txtFldPassword.getText()).toString())) {
                    m_txtFldPassword.startAnimation(m_animShake);
                } else {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                    m_txtLoginSubHeader.setText(getResources().getText(R.string.accessDataGetsChecked));
                    if (passwordForgotCounter != 2)
                        m_btnLogin.startAnimation();
                    m_txtFldPassword.setEnabled(false);
                    m_txtFldUsername.setEnabled(false);
                    hideKeyboard(mActivity, m_txtFldPassword);

                    // Passing null makes commitLogin authenticate with the email and password from
                    // the fields.
                    m_backgroundThreadPoster.post(() -> commitLogin(null));
                }
                break;
            default:
        }
    }

    /**
     * Hides any open keyboard using the root view's window token whenever the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        hideKeyboard(mActivity, this.getWindow().getDecorView().getRootView());
    }

    /**
     * Runs on the background poster. Only the azure case continues the external sign-in. A null
     * provider, password, any other provider, or an exception from the lookup all end in the catch
     * block, which shows the password step.
     */
    private void externalAuthCheck() {
        try {
            Repository repository = Repository.getInstance();
            String userEmail = m_txtFldUsername.getText().toString();

            Repository.AuthProvider authProvider = repository.getAuthProvider(userEmail);
            Log.d(TAG, "externalAuthCheck: authProvider: " + authProvider);
            // Stored even when null. finishLogin later compares it to password to decide whether
            // an initial password must be changed.
            AppAuthUtil.setAuthProvider(authProvider);
            if (authProvider == null)
                throw new Exception();

            switch (authProvider) {
                case password:
                    m_btnLogin.startAnimation();
                    Log.d(TAG, "externalAuthCheck: case password");
                    throw new Exception();

                case azure:
                    // Stores the username with an empty password and the azure marker, so onStart
                    // later shows the email step rather than auto-submitting.
                    saveLogin(Repository.AuthProvider.azure);
                    Log.d(TAG, "externalAuthCheck: case azure");

                    // Stored for onActivityResult, which reads userEmail from these preferences
                    // after the sign-in returns.
                    SharedPreferences authPreferences = SecureSharedPreferences.getInstance(this, "auth");
                    authPreferences.edit().putString("authProvider", authProvider.name()).apply();
                    authPreferences.edit().putString("userEmail", userEmail).apply();

                    AppAuthUtil appAuthUtil = new AppAuthUtil();
                    Intent intent = appAuthUtil.getAuthIntent(this.getApplicationContext());
                    // Without an intent, the mask and touch block are lifted on the UI thread and
                    // the email step stays.
                    if (intent == null) {
                        m_uiThreadPoster.post(() -> {
                            m_mask.setVisibility(View.GONE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        });
                        return;
                    }

                    Log.d(TAG, "externalAuthCheck: test12");
                    // This request code is the one onActivityResult checks before exchanging the
                    // authorization code.
                    startActivityForResult(intent, 49374);
                    break;

                default:
                    m_btnLogin.startAnimation();
                    Log.d(TAG, "externalAuthCheck: case default");
                    throw new Exception();
            }
        } catch (Exception e) {
            // Reverts the button, then after 800 ms switches to the password step;
            // setStep(ENTER_PASSWORD) also clears the not-touchable flag.
            m_uiThreadPoster.post(() -> {

                m_btnLogin.revertAnimation();
                // A Handler built without a looper binds to the current thread, which is the UI
                // thread because this runs inside a UI-poster task.
                new Handler().postDelayed(() -> {
                    setStep(STEPS.ENTER_PASSWORD);
                    m_mask.setVisibility(View.GONE);
                }, 800);
            });
        }
    }

    /**
     * Runs on the background poster. With a null response it authenticates by email and password;
     * otherwise it reuses the external response. It then checks roles, fetches the user, checks
     * root status and sets the app user. Each failure becomes an error string for finishLogin.
     */
    private void commitLogin(AuthenticationResponse authResponse) {
        boolean loginStatus = false;
        String errorString = null;
        try {
            // Fails fast without a connection; the catch block below maps it to the no-connection
            // message.
            if (!Utils.isConnected(mActivity)) throw new ConnectException();

            passwordVal = Objects.requireNonNull(m_txtFldPassword.getText()).toString();
            if (authResponse == null)
                authResponse = m_repo.emailPasswordAuthentication(m_txtFldUsername.getText().toString(), passwordVal);

            // A value of -1 skips the role check. Otherwise the decoded roles must include checker
            // or driver; if neither is present, a RoleException is thrown and the no-permission
            // dialog follows.
            if (authResponse.getEncodedRoles() != -1) {
                List<RoleDecoder.Role> decoded = RoleDecoder.decodeRoles(authResponse.getEncodedRoles());
                Log.d(TAG, "commitLogin: " + decoded);

                if (!decoded.contains(RoleDecoder.Role.checker) && !decoded.contains(RoleDecoder.Role.driver))
                    throw new RoleException(authResponse.getEncodedRoles());
            }

            // A false result leaves errorString null, which finishLogin shows as the generic
            // login-error dialog.
            boolean result = authResponse.getResult();

            if (result) {
                User curUser = m_repo.getUserFromApi(m_txtFldUsername.getText().toString());
                Log.d(TAG, "commitLogin: " + curUser.toString());

                /* root detection */
                if (m_rootBeer.isRooted()) {
                    // device is rooted, check whether the user may use a rooted device
                    if (curUser.isAndroidRootNotAllowed()) {
                        // Mapped by the SecurityException catch to the rooting-detection message.
                        throw new SecurityException("RootBeer detection tripped");
                    }
                }

                // The email from the field is stored on the user before it becomes the app user;
                // redirectInApp and the onStart redirect path read that user.
                curUser.setEmail(m_txtFldUsername.getText().toString());
                User.setAppUser(curUser);
            }

            loginStatus = result;
        } catch (ConnectException | NetworkException ex) {
            ex.printStackTrace();
            errorString = getString(R.string.msgBoxNoConnectionErrorMsg);
        } catch (SSLHandshakeException ex) {
            ex.printStackTrace();
            errorString = getString(R.string.msgBoxLoginErrorCertInvalidMsg);
        } catch (SecurityException ex) {
            ex.printStackTrace();
            errorString = getString(R.string.msgBoxLoginErrorRootingDetectionMsg);
        } catch (BackendException ex) {
            ex.printStackTrace();
            int errCode = ex.getErrorCode();
            if (errCode == BackendErrorCode.authentication.getValue() ||
                    errCode == BackendErrorCode.authorization.getValue())
                errorString = getString(R.string.msgBoxSessionTimeout);
        } catch (RoleException ex) {
            errorString = getString(R.string.noPermissionDialogInfoTxt);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.d(TAG, "commitLogin: success: " + loginStatus + ", " + errorString);

        // Copies into effectively final locals because the posted lambda cannot capture variables
        // that were reassigned.
        boolean finalLoginStatus = loginStatus;
        String finalErrorString = errorString;
        m_uiThreadPoster.post(() -> finishLogin(finalLoginStatus, finalErrorString));

    }

    /**
     * Runs on the UI thread. On success, saveLogin(null) takes the non-azure branch and stores the
     * encrypted passwordVal if the switch is on. The 1500 ms delay lets the check mark show before
     * the next screen opens.
     */
    private void finishLogin(boolean loginStatus, String errorString) {
        if (loginStatus) {
            // successful login
            saveLogin(null);

            m_btnLogin.doneLoadingAnimation(Color.TRANSPARENT, new IconDrawable(this, FontAwesomeProLightIcons.fa_check).colorRes(android.R.color.white).sizeDp(50).toBitmap());
            getWindow().getDecorView().getRootView().postDelayed(
                    () -> {
                        // The forced password change applies only to the password provider when
                        // the initial password is unchanged; passwordVal is passed as the old
                        // password. Otherwise routing continues in checkRedirect.
                        if (User.getAppUser().isInitialPasswordNotChanged() && AppAuthUtil.getAuthProvider() == Repository.AuthProvider.password) {
                            Intent intent = new Intent(LoginActivity.this, PasswordChangeActivity.class);
                            intent.putExtra("oldPassword", passwordVal);

                            startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            finish();
                            return;
                        }
                        checkRedirect();
                    }
                    , 1500);
        } else {
            // error
            m_txtFldPassword.setEnabled(true);
            m_txtFldUsername.setEnabled(true);

            // The third consecutive failure skips the dialog: the counter resets, the password is
            // cleared and the forgot-password screen opens.
            if (passwordForgotCounter == 2) {
                // reset password
                passwordForgotCounter = 0;
                m_txtFldPassword.setText("");
                forgotPasswordButtonOnClick();
            } else {
                // reset UI

                passwordForgotCounter++;
                // After 300 ms the button reverts, the form returns to the email step and the
                // dialog is chosen by comparing errorString with the same resource texts
                // commitLogin assigned.
                getWindow().getDecorView().getRootView().postDelayed(() -> {
                    m_btnLogin.revertAnimation(() -> {
                        setStep(STEPS.ENTER_EMAIL);
                        m_txtFldPassword.setText("");
                        hideKeyboard(LoginActivity.this, m_txtFldPassword);

                        if (errorString == null) {
                            // Null errorString means bad credentials: the first action opens
                            // forgot-password, the second refocuses the email field and opens the
                            // keyboard.
                            CommonDialogs.showMessageActions(mActivity, R.string.msgBoxLoginErrorMsg,
                                    R.string.msgBoxLoginErrorTitle,
                                    R.string.msgBoxLoginPasswordReset, R.string.msgBoxLoginPasswordRetry, (dialog, which) -> forgotPasswordButtonOnClick(), (dialog, which) -> {
                                        focusEmailText();
                                        m_txtFldUsername.requestFocus();
                                        openKeyboard();
                                    });
                        } else if (errorString.equals(getString(R.string.msgBoxLoginErrorCertInvalidMsg))) {
                            CommonDialogs.showMessageActions(mActivity, errorString,
                                    R.string.msgBoxLoginErrorCertInvalidTitle,
                                    R.string.msgBoxLoginErrorCertInvalidSupport,
                                    R.string.msgBoxLoginErrorCertInvalidCancel,
                                    (dialog, which) -> {
                                        // The support action opens a chooser for a plain-text
                                        // email addressed to Constants.EMAIL_GENERALE.
                                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                        emailIntent.setType("text/plain");
                                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{Constants.EMAIL_GENERALE});

                                        startActivity(Intent.createChooser(emailIntent, "E-Mail"));
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    });
                        } else if (errorString.equals(getString(R.string.noPermissionDialogInfoTxt))) {
                            // The dialog's button listener is empty, so it only closes the dialog.
                            CommonDialogs.showMessage(mActivity, errorString, R.string.noPermissionDialogTitle, R.string.noPermissionDialogBtnTxt, (dialog, which) -> {
                            });
                        } else
                            CommonDialogs.showMessageError(mActivity, errorString);

                        return null;
                    });
                }, 300);
            }
        }
        // Runs for both outcomes; on success, touch returns during the 1500 ms delay before the
        // next screen.
        m_mask.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Asks the backend, in the background, whether the email in the field needs a password reset.
     * True leads to redirectResetUI with passwordVal; false leads to redirectInApp.
     */
    private void checkRedirect() {
        m_backgroundThreadPoster.post(() -> {
                    try {
                        String email = m_txtFldUsername.getText().toString();
                        boolean resetStat = m_repo.checkPasswordStat(email);

                        m_uiThreadPoster.post(
                                () -> {
                                    if (resetStat) {
                                        redirectResetUI(email, passwordVal);
                                    } else
                                        redirectInApp();
                                }
                        );
                    } catch (Exception ex) {
                        m_uiThreadPoster.post(() -> {
                                    hideKeyboard(mActivity, this.getWindow().getDecorView().getRootView());
                                    if (!Utils.isConnected(mActivity)) {
                                        CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg);
                                    } else if (m_repo.isTokenInvalid()) {
                                        CommonDialogs.showMessageSessionError(mActivity);
                                    } else {
                                        CommonDialogs.showMessageError(mActivity, R.string.msgBoxUnknownErrorMsg);
                                    }
                                }
                        );
                    }
                }
        );
    }

    /**
     * Opens the password change screen with the email and old password, then finishes, so back
     * does not return here.
     */
    private void redirectResetUI(String email, String password) {
        Intent intent = new Intent(this, PasswordChangeActivity.class);
        intent.putExtra("email", email);
        intent.putExtra("oldPassword", password);

        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Routes by the app user's video-ident state. A finished service, or any state outside the
     * active NOIDENT case, goes to the main screen.
     */
    private void redirectInApp() {
        User curUser = User.getAppUser();

        if (curUser.isVideoIdentServiceFinished()) {
            startMainScreen();
        } else if (curUser.isVideoIdentActive() && curUser.getSelectCheckupHintFlag() == CheckupHintFlag.NOIDENT.getValue()) {
            // A user with a tag ordered goes to TagReceiveActivity; otherwise ServiceTime decides,
            // and this activity is not finished on that path.
            if (curUser.isTagOrdered()) {
                startActivity(new Intent(this, TagReceiveActivity.class));

                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            } else {
                ServiceTime serviceTime = new ServiceTime(this);
                serviceTime.validateServiceTime();
            }
        } else {
            startMainScreen();
        }
    }

    /**
     * Finishes after starting MainActivity, so the login screen is not left on the back stack.
     */
    private void startMainScreen() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Opens the legal notice page through an ACTION_VIEW intent; this activity stays open.
     */
    public void legalNoticeButtonOnClick() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/app/impressum_datenschutz/")));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Passes the current email text so the forgot-password screen can use it; this activity stays
     * open.
     */
    public void forgotPasswordButtonOnClick() {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        intent.putExtra("email", String.valueOf(m_txtFldUsername.getText()));

        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Static helper that hides the keyboard for whichever window holds the given view.
     */
    public static void hideKeyboard(Context ctx, View view) {
        InputMethodManager mgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * toggleSoftInput flips the keyboard state rather than only showing it; the password focus
     * listener calls this only while isKeyboardShowing is false.
     */
    private void openKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
