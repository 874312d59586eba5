/*
 * Lets the user replace a password they were given, using the old one passed in the "oldPassword"
 * intent extra. Each edit or focus change revalidates both fields, updates five rule icons and
 * shows either the active or the inactive send button. Sending checks connectivity, runs the
 * change request on a background thread and posts the result back to the UI thread. On success the
 * new password is stored and the next screen is chosen when the confirmation dialog closes; on
 * failure a session or generic error is shown.
 */
package com.mimenix.driverscheck.UI.Login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.UI.VideoIdent.CheckupHintFlag;
import com.mimenix.driverscheck.UI.VideoIdent.ServiceTime;
import com.mimenix.driverscheck.UI.VideoIdent.TagReceiveActivity;
import com.mimenix.driverscheck.UI.Views.AppPassEditText;
import com.mimenix.driverscheck.Utility.AesEncryptionManager;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.PasswordValidationUtil;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;
import com.mimenix.driverscheck.Utility.Utils;

import java.util.Objects;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

public class PasswordChangeActivity extends AppCompatActivity
{
	/**
	 * Read once in onCreate and sent unchanged together with the new password.
	 */
	private String m_oldPassword;
	/**
	 * Set on the UI thread just before the background request; requestNewCredentials and
	 * saveNewLogin both read it.
	 */
	private String m_newPassword;
	private Activity mActivity;
	private BackgroundThreadPoster m_backgroundThreadPoster;
	private UiThreadPoster m_uiThreadPoster;

	private AppPassEditText m_txtFldNewPwd;
	private AppPassEditText m_txtFldNewPwdRpt;

	/**
	 * Cached results of the last validation; updateButtonStat reads both, so each listener
	 * refreshes them before calling it.
	 */
	private boolean isNewPwValid;
	private boolean isRepeatPwValid;

	/**
	 * The first four show the new-password rules via updateCriteriaIconStatus; the fifth shows
	 * whether the repeat matches via validatePasswordRepeat.
	 */
	private ImageView iconFirstCriteria;
	private ImageView iconSecondCriteria;
	private ImageView iconThirdCriteria;
	private ImageView iconFourthCriteria;
	private ImageView iconFifthCriteria;

	/**
	 * The same two drawable instances are shared by all five icon views.
	 */
	private Drawable iconDot;
	private Drawable iconChecked;

	/**
	 * Exactly one of these two buttons is visible at a time; updateButtonStat swaps their
	 * visibility rather than enabling or disabling one button.
	 */
	private CircularProgressButton m_btnSendActive;
	private Button m_btnSendInactive;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_oldPassword = getIntent().getExtras().getString("oldPassword");
		setContentView(R.layout.activity_initial_password_change);
		mActivity = this;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The views keep what is set up here when the screen comes back, so it runs only once.
		if (m_txtFldNewPwd != null)
			return;

		IconDrawable icLock = new IconDrawable(this, FontAwesomeProLightIcons.fa_lock_alt);
		icLock.colorRes(R.color.editTextPlaceholderColor).sizeDp(17);
		IconDrawable icRepeat = new IconDrawable(this, FontAwesomeProLightIcons.fa_repeat);
		icRepeat.colorRes(R.color.editTextPlaceholderColor).sizeDp(17);
		Drawable icEye = AppCompatResources.getDrawable(this, R.drawable.ic_eye);
		// setCompoundDrawables draws a drawable only within bounds that are already set, so the
		// eye icons get a fixed 50 by 40 size here.
		if (icEye != null)
			icEye.setBounds(0, 0, 50, 40);
		Drawable icEyeSlashed = AppCompatResources.getDrawable(this, R.drawable.ic_eye_slashed);
		if (icEyeSlashed != null)
			icEyeSlashed.setBounds(0, 0, 50, 40);
		m_txtFldNewPwd = findViewById(R.id.newPwd);
		m_txtFldNewPwdRpt = findViewById(R.id.newPwdRpt);
		m_btnSendActive = findViewById(R.id.newCredBtnEnable);
		m_btnSendActive.saveInitialState();
		m_btnSendInactive = findViewById(R.id.newCredBtnDisable);
		iconFirstCriteria = findViewById(R.id.iconFirstCriteria);
		iconSecondCriteria = findViewById(R.id.iconSecondCriteria);
		iconThirdCriteria = findViewById(R.id.iconThirdCriteria);
		iconFourthCriteria = findViewById(R.id.iconFourthCriteria);
		iconFifthCriteria = findViewById(R.id.iconFifthCriteria);

		iconDot = AppCompatResources.getDrawable(this, R.drawable.ic_dot);
		iconChecked = AppCompatResources.getDrawable(this, R.drawable.ic_checked);

		// All rules start unmet until the first edit or focus change.
		iconFirstCriteria.setImageDrawable(iconDot);
		iconSecondCriteria.setImageDrawable(iconDot);
		iconThirdCriteria.setImageDrawable(iconDot);
		iconFourthCriteria.setImageDrawable(iconDot);
		iconFifthCriteria.setImageDrawable(iconDot);

		m_backgroundThreadPoster = new BackgroundThreadPoster();
		m_uiThreadPoster = new UiThreadPoster();

		m_txtFldNewPwd.setCompoundDrawables(icLock, null, icEye, null);
		m_txtFldNewPwdRpt.setCompoundDrawables(icRepeat, null, icEye, null);

		// The animation starts before the request, and every failure path calls revertAnimation to
		// restore the button.
		m_btnSendActive.setOnClickListener(view -> {
			m_btnSendActive.startAnimation();
			newCredentialsOnClick();
		});

		Utils.setRightIconAction(m_txtFldNewPwd, icLock, this);
		Utils.setRightIconAction(m_txtFldNewPwdRpt, icRepeat, this);

		// Returning false from onCreateActionMode stops the selection action mode from starting,
		// so no copy, cut or paste menu appears in either password field.
		ActionMode.Callback customCallback = new ActionMode.Callback()
		{
			public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
				return false;
			}

			public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			{
				return false;
			}

			public boolean onActionItemClicked(ActionMode mode, MenuItem item)
			{
				return false;
			}

			public void onDestroyActionMode(ActionMode mode)
			{
			}
		};

		m_txtFldNewPwd.setCustomSelectionActionModeCallback(customCallback);
		m_txtFldNewPwdRpt.setCustomSelectionActionModeCallback(customCallback);

		// Each field can hold only one editor action listener, so the listeners set further down
		// replace this one.
		TextView.OnEditorActionListener onEditorActionListener = (view, actionId, event) -> true;

		m_txtFldNewPwd.setOnFocusChangeListener((view, hasFocus) -> {
			if (hasFocus)
			{
				// The repeat is checked too, because its match depends on the new password.
				isNewPwValid = validatePassword(m_txtFldNewPwd.getText());
				isRepeatPwValid = validatePasswordRepeat();
				updateButtonStat();
			}
		});
		m_txtFldNewPwd.setOnEditorActionListener(onEditorActionListener);
		m_txtFldNewPwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Both flags are recomputed on every keystroke: if both fields hold "Abc" and "d"
				// is added to the first, the repeat no longer matches and the fifth icon goes back
				// to a dot.
				isNewPwValid = validatePassword(m_txtFldNewPwd.getText());
				isRepeatPwValid = validatePasswordRepeat();
				updateButtonStat();
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Spaces are stripped, so "ab c" becomes "abc" with the cursor at position 3.
				// setText triggers this watcher again, but the new text has no spaces, so it stops
				// after that one extra pass.
				String text = editable.toString();
				if(text.contains(" ")){
					String noSpaceText = text.replace(" ", "");
					m_txtFldNewPwd.setText(noSpaceText);
					m_txtFldNewPwd.setSelection(noSpaceText.length());
				}
			}
		});
		m_txtFldNewPwdRpt.setOnFocusChangeListener((view, hasFocus) -> {
			if (hasFocus)
			{
				isRepeatPwValid = validatePasswordRepeat();
				updateButtonStat();
			}
		});
		m_txtFldNewPwdRpt.setOnEditorActionListener(onEditorActionListener);
		m_txtFldNewPwdRpt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Only the repeat is rechecked here, because editing it does not change whether
				// the new password meets the rules.
				isRepeatPwValid = validatePasswordRepeat();
				updateButtonStat();
			}

			@Override
			public void afterTextChanged(Editable editable) {
				String text = editable.toString();
				if(text.contains(" ")){
					String noSpaceText = text.replace(" ", "");
					m_txtFldNewPwdRpt.setText(noSpaceText);
					m_txtFldNewPwdRpt.setSelection(noSpaceText.length());
				}
			}
		});

		m_txtFldNewPwd.setOnEditorActionListener((v, actionId, event) -> {
			// Next moves focus to the repeat field; other actions are left to the default
			// handling.
			if (actionId == EditorInfo.IME_ACTION_NEXT)
			{
				m_txtFldNewPwdRpt.requestFocus();
				return true;
			}

			return false;
		});
		m_txtFldNewPwdRpt.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE)
			{
				// The flags are already current, but the button state is refreshed again before
				// the click is sent.
				updateButtonStat();
				// The button is disabled while its animation runs, so a request is sent only once.
				if (m_btnSendActive.getVisibility() == View.VISIBLE && m_btnSendActive.isEnabled())
				{
					m_btnSendActive.performClick();
				}
				return true;
			}

			return false;
		});
	}

	/**
	 * Valid only when both texts are equal and not empty, so two empty fields do not count as a
	 * match. If either text is null, the result is false and the fifth icon is left unchanged.
	 */
	private boolean validatePasswordRepeat()
	{
		boolean isValid = false;
		Editable newPw = m_txtFldNewPwd.getText();
		Editable newPwRepeat = m_txtFldNewPwdRpt.getText();

		if (newPw != null && newPwRepeat != null)
		{
			if (newPw.toString().equals(newPwRepeat.toString()) && newPwRepeat.length() > 0)
			{
				isValid = true;
			}

			if (!isValid)
			{
				iconFifthCriteria.setImageDrawable(iconDot);
			}
			else
			{
				iconFifthCriteria.setImageDrawable(iconChecked);
			}
		}

		return isValid;
	}

	/**
	 * When value is null the result is false and the icons are not updated. The icons always
	 * reflect the new-password field, whatever is passed in.
	 */
	private boolean validatePassword(CharSequence value)
	{
		if (value == null)
			return false;

		updateCriteriaIconStatus();

		return PasswordValidationUtil.validatePassword(value);
	}

	/**
	 * Each icon is checked or a dot depending on its own rule, so the user sees which rules are
	 * still missing even while the overall result is false.
	 */
	void updateCriteriaIconStatus()
	{
		Editable editable = m_txtFldNewPwd.getText();
		iconFirstCriteria.setImageDrawable(PasswordValidationUtil.hasAtLeastTwelveCharacters(editable) ? iconChecked : iconDot);
		iconSecondCriteria.setImageDrawable(PasswordValidationUtil.hasAtLeastOneDigit(editable) ? iconChecked : iconDot);
		iconThirdCriteria.setImageDrawable(PasswordValidationUtil.hasAtLeastOneUpperAndLowercaseCharacter(editable) ? iconChecked : iconDot);
		iconFourthCriteria.setImageDrawable(PasswordValidationUtil.hasAtLeastOneSpecialCharacter(editable) ? iconChecked : iconDot);
	}

	/**
	 * Both flags must be true; any other combination shows the inactive button.
	 */
	private void updateButtonStat()
	{
		if (isNewPwValid && isRepeatPwValid)
		{
			m_btnSendInactive.setVisibility(View.GONE);
			m_btnSendActive.setVisibility(View.VISIBLE);
		}
		else
		{
			m_btnSendActive.setVisibility(View.GONE);
			m_btnSendInactive.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back only closes this screen and does not open any other.
		this.finish();
	}

	public void newCredentialsOnClick()
	{
		// The keyboard is hidden before the connection check, so it is gone for the error dialog
		// as well as for the request.
		hideKeyboard(this, m_txtFldNewPwdRpt);

		if (!Utils.isConnected(mActivity))
		{
			// With no connection no request is made; after 500 ms the button is restored and the
			// no-connection error is shown.
			getWindow().getDecorView().getRootView().postDelayed(() -> {
				m_btnSendActive.revertAnimation();
				CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg);
			}, 500);
		}
		else
		{
			// Read here on the UI thread, so the request sends the text that was validated.
			m_newPassword = Objects.requireNonNull(m_txtFldNewPwd.getText()).toString();
			m_backgroundThreadPoster.post(this::requestNewCredentials);
		}
	}

	/**
	 * Runs on a background thread. Any exception, including an interrupted sleep, counts as
	 * failure. The result always goes back to the UI thread, because finishNewCredentials touches
	 * views.
	 */
	private void requestNewCredentials()
	{
		boolean isSuccess = false;
		try
		{
			isSuccess =
					User.getAppUser().changeInitialPassword(m_oldPassword, m_newPassword).getResult();
			Thread.sleep(1000);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			isSuccess = false;
		}

		// A copy is needed because the lambda can capture only an effectively final variable.
		boolean finalIsSuccess = isSuccess;
		m_uiThreadPoster.post(() -> finishNewCredentials(finalIsSuccess));
	}

	private void finishNewCredentials(boolean isSuccess)
	{
		if (isSuccess)
		{
			// The password is stored before any dialog appears, so it is saved even if the user
			// never dismisses the dialog.
			saveNewLogin();

			m_btnSendActive.doneLoadingAnimation(Color.TRANSPARENT,
					new IconDrawable(mActivity, FontAwesomeProLightIcons.fa_check).
							colorRes(android.R.color.white).sizeDp(50).toBitmap());

			Dialog dialog = CommonDialogs.showMessage(mActivity,
					R.string.msgBoxPasswordChangeSuccessMsg,
					R.string.msgBoxPasswordChangeSuccessTitle);
			// Routing happens only when the dialog is dismissed. A finished video ident goes to
			// the main screen; an active ident with the NOIDENT hint goes to TagReceiveActivity if
			// a tag was ordered, otherwise to the service time check; every other case goes to the
			// main screen.
			dialog.setOnDismissListener(dlgInterface -> {

				User user = User.getAppUser();
				if (user.isVideoIdentServiceFinished())
				{
					startMainScreen();
				}
				else if (user.isVideoIdentActive() &&
						user.getSelectCheckupHintFlag() == CheckupHintFlag.NOIDENT.getValue())
				{
					if (user.isTagOrdered()){
						Intent intent = new Intent(this, TagReceiveActivity.class);
						startActivity(intent);
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						finish();
					}
					else {
						new ServiceTime(this).validateServiceTime();
					}
				} else {
					startMainScreen();
				}
			});
		}
		else
		{
			m_btnSendActive.revertAnimation();

			// After 800 ms the error is chosen: an invalid token from the repository shows the
			// session error, and anything else shows the unknown error.
			new Handler().postDelayed(() -> m_uiThreadPoster.post(() -> {

				if (Repository.getInstance().isTokenInvalid())
				{
					CommonDialogs.showMessageSessionError(mActivity);
				}
				else
				{
					CommonDialogs.showMessageError(mActivity, R.string.msgBoxUnknownErrorMsg);
				}

			}), 800);
		}
	}

	/**
	 * Stores the encrypted password under "password" in the "Settings" preferences, or an empty one
	 * when the login is not saved. Failures are only logged, so the success flow continues either
	 * way.
	 */
	private void saveNewLogin()
	{
		try
		{//save in shared preferences
			SharedPreferences sharedpreferences =
					SecureSharedPreferences.getInstance(this, "Settings");
			SharedPreferences.Editor editor = sharedpreferences.edit();
			String encryptNewPwd = AesEncryptionManager.encrypt(m_newPassword);
			// A missing "saveLogin" key counts as false, so the empty string is stored.
			editor.putString("password", sharedpreferences.getBoolean("saveLogin", false) ? encryptNewPwd : "");
			editor.apply();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void startMainScreen()
	{
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		// Finishing removes this screen, so Back from the main screen does not return here.
		finish();
	}

	/**
	 * Uses the view's window token, so the view must be attached to a window for the keyboard to
	 * be hidden.
	 */
	public static void hideKeyboard(Context mContext, View view)
	{
		InputMethodManager imm =
				(InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
