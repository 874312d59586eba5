/*
 * Main screen after login. It hosts a bottom navigation bar whose selection swaps a fragment into
 * the host container and slides a highlight line under the chosen item. onCreate picks a layout by
 * the user's assignment right, builds the fragments and starts a chain of dialogs: a store update
 * check, then a server info message, then a beta invitation for test organisations. It also checks
 * the driver's expiry date. The current tab and line position are kept in the activity's own
 * intent extras between onPause and onResumeApp, and static flags decide which tab and success
 * message to show on return. A lifecycle observer's timer logs the user out after two minutes in
 * the background.
 */
package com.mimenix.driverscheck.UI.Main;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;
import com.mimenix.driverscheck.Entity.Info;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Login.BootstrapActivity;
import com.mimenix.driverscheck.UI.Login.LoginActivity;
import com.mimenix.driverscheck.UI.Main.MenuUI.AssignmentFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.CheckupFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.HistoryFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.Modals.ExpirationDialogActivity;
import com.mimenix.driverscheck.UI.Main.MenuUI.NoCheckupsFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.NoSelfCheckupFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.SettingsFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.UserFragment;
import com.mimenix.driverscheck.UI.Satisfaction.SurveyActivity;
import com.mimenix.driverscheck.Utility.AppLifeCycleObserver;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.DateTimeUtility;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

public class MainActivity extends AppCompatActivity {

	/**
	 * May be null when the layout has no nav_view, so each use checks for null first; the item
	 * fields below are looked up by id and the assignment item is null in the no-assignment
	 * layout.
	 */
	private BottomNavigationView m_navBottom;
	private BottomNavigationItemView m_navItmCheckup, m_navItmAssignment, m_navItmUser, m_navItmHistory, m_navItmOptions;

	/**
	 * Static flags outlive this instance. onResumeApp reads each flag that is set, resets it, and
	 * picks a tab or a message from it. updateBugsInfoSeen keeps the server info box from being
	 * offered again once it has been shown.
	 */
	public static boolean ms_bLastCheckupSuccessful = false, ms_debugMode = false,updateBugsInfoSeen = false,
			ms_back_MainActivity = false, ms_back_AssignmentActivity = false, ms_back_AssignmentActivitySuccess = false, ms_back_AssignmentTaglessActivitySuccess = false, ms_back_foreign_checkup = false;

	private Menu m_mBottom;
    private Activity mActivity;
	private CheckupFragment m_frgCheckup;
	private NoCheckupsFragment m_frgNoCheckups;
	private NoSelfCheckupFragment m_frgNoSelfCheckups;
    private HistoryFragment m_frgHistory;
    private SettingsFragment m_frgSettings;
    private AssignmentFragment m_frgAssignment;
    private ActivityResultLauncher<Intent> activityResultLauncher;
    /**
     * Once true, later onCreate calls skip the store update query and go straight to the info box
     * or invitation, for as long as the static keeps its value.
     */
    public static boolean askAppUpdate = false;

	// Highlight line under the active navigation item/fragment
	private View m_vLineView;
	private RelativeLayout.LayoutParams m_layoutParamsLineView;
	/**
	 * Horizontal inset of the highlight line: the line is item width minus this, and the left
	 * margin gets half of it, so it sits centred. With a 200 px item that gives a 100 px line at
	 * margin 50; it becomes 175 when there is no assignment item.
	 */
	private int linePadding = 100;
	/**
	 * Screen x and y of the last selected nav item, filled by getLocationOnScreen; onPause saves
	 * the x value.
	 */
	private final int[] iActiveBtnScreenPos = new int[2];
	/**
	 * Line x restored from the intent in onResumeApp; -1 until then.
	 */
	private int iActiveLineScreenPos = -1;
	/**
	 * Set by changeFragment; getFragmentInteger and the options re-tap check read it.
	 */
	private Fragment currentFragment;
	/**
	 * Stays false until onCreate has finished, and the background logout task only acts when it is
	 * true.
	 */
	private boolean needLogoutAndRedirectToLogin = false;
	private AppLifeCycleObserver lifeCycleObserver;
	private SharedPreferences sharedpreferences;

	@Override
	public void setContentView(int layoutResId) {
		// With no app user no layout is set at all, so every view lookup afterwards returns null.
		if(User.getAppUser() == null) return;

		// A user without assignment right gets the layout whose menu lacks the assignment item.
		if(layoutResId == R.layout.activity_main && !User.getAppUser().allowAssignment()) {
			super.setContentView(R.layout.activity_main_no_assignment);
		} else {
			super.setContentView(layoutResId);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate keeps running after restart is called; the overridden setContentView then sets
		// no layout.
		if (User.getAppUser() == null) {
			restart();
		}
		setContentView(R.layout.activity_main);

		// Kept in a field so the observer and its logout timer stay referenced for the life of
		// this activity.
		lifeCycleObserver = initLifeCycleObserver();
		this.mActivity = this;

		this.m_vLineView = findViewById(R.id.lineView);
		this.m_navBottom = findViewById(R.id.nav_view);

		this.m_navItmCheckup = findViewById(R.id.navigation_checkup);
		this.m_navItmAssignment = findViewById(R.id.navigation_assignment);
		this.m_navItmUser = findViewById(R.id.navigation_user);
		this.m_navItmHistory = findViewById(R.id.navigation_history);
		this.m_navItmOptions = findViewById(R.id.navigation_options);

		// init nav bar
        if(m_navBottom != null) {
            this.m_mBottom = this.m_navBottom.getMenu();
            this.m_navBottom.setOnItemSelectedListener(this::onNavigationItemSelect);

            // widen the item icons
            BottomNavigationMenuView menuView = (BottomNavigationMenuView) m_navBottom.getChildAt(0);
            // Each item's icon view is widened by 15 px and has crop-to-padding turned off, so the
            // icon font glyph has room.
            for(int a = 0; a < menuView.getChildCount(); a++) {
                BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(a);

                ImageView iconView = itemView.findViewById(R.id.navigation_bar_item_icon_view);
                iconView.getLayoutParams().width += 15;
                iconView.setCropToPadding(false);
                itemView.refreshDrawableState();
            }
        }

        // Four items instead of five make each item wider, so the line gets 75 px more inset, 175
        // in total.
        if(m_navItmAssignment == null) {
            linePadding += 75;
        }

		// Fragment initializations
		this.m_frgNoCheckups = new NoCheckupsFragment();
		this.m_frgCheckup = new CheckupFragment();
		this.m_frgHistory = new HistoryFragment();
		this.m_frgSettings = new SettingsFragment();
		this.m_frgAssignment = new AssignmentFragment();
		this.m_frgNoSelfCheckups = new NoSelfCheckupFragment();

		if(this.m_vLineView != null) {
			this.m_layoutParamsLineView = (RelativeLayout.LayoutParams) m_vLineView.getLayoutParams();
			// Posted so it runs after layout, when getWidth is no longer zero. With a 200 px item
			// and padding 175 the line is 25 px wide at margin 87.
			this.m_vLineView.post(() -> {
				m_layoutParamsLineView.width = m_navItmCheckup.getWidth() - linePadding;
				m_layoutParamsLineView.leftMargin = linePadding / 2;
				m_vLineView.setLayoutParams(m_layoutParamsLineView);
			});
		}
		// This store holds the isTestAsked mark here and the username that onResume reads.
		this.sharedpreferences = SecureSharedPreferences.getInstance(this, "Settings");
		// Handles the account chooser started by showBetaInvitation. On RESULT_OK it looks through
		// the extras for the chosen account name and posts it as a tester email on a background
		// thread. A true reply shows a thanks dialog on the UI thread.
		activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
			if (result.getResultCode() == Activity.RESULT_OK) {
				Intent intent = result.getData();
				if(intent == null) {
				} else {
					Bundle res = intent.getExtras();
					if(res == null) {
					} else {
						Set<String> keys = res.keySet();
						for (String key : keys) {
							if (key.equals(AccountManager.KEY_ACCOUNT_NAME)) {
								String email = res.get(key).toString();
								final Repository repo = Repository.getInstance();
								new BackgroundThreadPoster().post(() ->{
									try {
										// A false reply shows nothing and leaves the mark set, so
										// the invitation is not offered again.
										if(repo.postTesterEmail(email)){
											runOnUiThread(() -> {
												CommonDialogs.showMessage(mActivity, R.string.msgBoxInvitationThanksText, R.string.msgBoxInvitationThanksTitle, R.string.msgBoxInvitationThanksYes, null);
											});
										}
									} catch (Exception e) {
										// Runs after the mark below, so the invitation is offered again.
										runOnUiThread(() -> {
											this.sharedpreferences.edit().putBoolean("isTestAsked",false).apply();
											CommonDialogs.showMessageSomethingWrong(mActivity);
										});
									}
								});
							}
						}
					}
				}
			}
			// Marked as asked whatever the result, including cancel, so the invitation is not
			// offered again; only a failed post clears the mark.
			this.sharedpreferences.edit().putBoolean("isTestAsked",true).apply();
		});

		// Each branch below ends in the same choice: the info box if it has not been seen yet,
		// else the beta invitation. Only the update dialog sits in front of that choice.
		if (!askAppUpdate) {
			AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
			Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

			appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
				// Both sides go through convertVersion. 450002 has six digits, so it comes back
				// unchanged. An available code of 450003 prompts the user; a code of 3 becomes 300
				// and does not.
				if (convertVersion(appUpdateInfo.availableVersionCode()) > convertVersion(450002)) {
					askAppUpdate=true;
					// The yes action opens the store. The dismiss listener fires whichever button
					// closes the dialog, and after 700 ms it carries the chain on to the info box
					// or invitation.
					CommonDialogs.showMessageActions(MainActivity.this, R.string.msgBoxUpdateAppText, R.string.msgBoxUpdateAppTitle,
							R.string.msgBoxUpdateAppYes, R.string.msgBoxUpdateAppNo,
							(dialogInterface, i) -> {
								final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
								try {
									// Opens the store app first and falls back to the store web
									// page when no activity can handle that scheme.
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
								} catch (ActivityNotFoundException anfe) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
								}
							}
							).setOnDismissListener((dialogInterface)->{
						getWindow().getDecorView().getRootView().postDelayed(() -> {
							if(!updateBugsInfoSeen){
								showInfoMessageBox();
							} else{
								showBetaInvitation();
							}
						},700);
					});
				}
				else {
					if(!updateBugsInfoSeen){
						showInfoMessageBox();
					} else{
						showBetaInvitation();
					}
				}
			});
			// A failed update query carries the chain on exactly as a result with no newer version
			// would.
			appUpdateInfoTask.addOnFailureListener((e)->{
				if(!updateBugsInfoSeen){
					showInfoMessageBox();
				} else{
					showBetaInvitation();
				}
			});
		} else {
			if(!updateBugsInfoSeen){
				showInfoMessageBox();
			} else{
				showBetaInvitation();
			}
		}
		// Runs at once, alongside the dialog chain, which is still waiting on asynchronous
		// results.
		openExpirationDateActivity();
		// Set last, so a logout timer can only act on an activity that has finished setting up.
		this.needLogoutAndRedirectToLogin = true;
	}

	/**
	 * The listener owns one Timer. Going to the background schedules a logout after 120000 ms
	 * (1000 * 120), and coming back to the foreground cancels it, so only time spent continuously
	 * in the background counts.
	 */
	private AppLifeCycleObserver initLifeCycleObserver() {
		return new AppLifeCycleObserver(new AppLifeCycleObserver.BackgroundListener() {

			Timer timer;

			@Override
			public void onAppGoesToBackground() {
				Log.d("debug", "onAppGoesToBackground: ");
				// Cancels any earlier pending task so that no more than one logout is ever
				// scheduled.
				if(timer != null) {
					timer.cancel();
					timer = null;
				}
				// Log out after two minutes in the background
				timer = new Timer();
				// The TimerTask runs on the Timer's own thread, not the UI thread.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						System.out.println("LogOut Timer task executed!");
						// If another path has already cleared the user, the task does nothing.
						if(User.getAppUser() == null) return;
						if(needLogoutAndRedirectToLogin) {
							Repository.getInstance().logout();
							User.setAppUser(null);
							// These flags start the login screen in a cleared new task, so none of
							// the old activities stay on the back stack.
							Intent intent = new Intent(mActivity, LoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							timer = null;
							Repository.getInstance().logout();
						}
					}
				}, 1000 * 120);
			}

			@Override
			public void onAppComesToForeground() {
				if(timer != null) {
					timer.cancel();
					timer = null;
				}
				// Both branches end the method; only a launch that is not deep-linked logs.
				final Bundle b = getIntent().getExtras();
				if (b != null && b.getBoolean("isDeepLinked", false)) {
					return;
				} else{
					Log.d("debug", "onAppComesToForeground: ");
				}
			}
		});
	}
	/**
	 * Shown only to test-organisation users who have not been asked yet. Yes opens an account
	 * chooser limited to the "com.google" type and hands it to activityResultLauncher; No just
	 * sets the mark.
	 */
	private void showBetaInvitation(){
		boolean isTestAsked = this.sharedpreferences.getBoolean("isTestAsked",false);
		User appuser = User.getAppUser();
		if(appuser != null && appuser.isTestOrg() && !isTestAsked){
				CommonDialogs.showMessageActions(MainActivity.this, R.string.msgBoxInvitationText, R.string.msgBoxInvitationTitle,
						R.string.msgBoxInvitationYes, R.string.msgBoxInvitationNo,
						(dialogInterface, i) -> {
							final Intent intent = AccountManager.newChooseAccountIntent(null,null, new String[]{ "com.google"},false,null,null,null, null);
							activityResultLauncher.launch(intent);
						}
						,(dialogInterface, i) -> {
							this.sharedpreferences.edit().putBoolean("isTestAsked",true).apply();
						});
		}
	}
	/**
	 * Lays a translucent red frame over the content with two right-aligned texts at the top, one
	 * large label and one small line below it, added on top through addContentView.
	 */
	private void showDevelopmentBuildWarning(){
		FrameLayout fl_parent = new FrameLayout(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		fl_parent.setBackgroundColor(Color.parseColor("#CCFF0000"));
		TextView datedescTextView = new TextView(this);
		FrameLayout.LayoutParams tvLayoutParamsA = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.END | Gravity.TOP
		);
		datedescTextView.setText("Development Build ");
		datedescTextView.setPadding(20, 40, 20, 0);
		datedescTextView.setTextColor(Color.WHITE);
		datedescTextView.setTextSize(24);
		fl_parent.addView(datedescTextView, tvLayoutParamsA);

		TextView datTextView = new TextView(this);
		FrameLayout.LayoutParams tvLayoutParamsB = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.END | Gravity.TOP
		);
		datTextView.setText("-");
		datTextView.setPadding(20, 90, 20, 10);
		datTextView.setTextColor(Color.WHITE);
		datTextView.setTextSize(10);
		fl_parent.addView(datTextView, tvLayoutParamsB);

		this.addContentView(fl_parent, layoutParams);
	}
	/**
	 * Fetches the info message on a background thread and decides on the UI thread. The beta
	 * invitation follows on every path: at once for a null info, an empty message or an exception,
	 * or 700 ms after the info dialog closes.
	 */
	private void showInfoMessageBox(){
		final Repository repo = Repository.getInstance();
		new BackgroundThreadPoster().post(() -> {
			try {
				Info info = repo.getBugsInfo();

				new UiThreadPoster().post(() -> {
				if(info != null) {
					String infotext = info.getMsg();
					if(infotext == null || infotext.equals("")) {
						showBetaInvitation();
						return;
					}
					// Set before the dialog shows, so later onCreate calls skip straight to the
					// invitation.
					updateBugsInfoSeen = true;
					CommonDialogs.showMessageInfo(mActivity, info.getMsg(), info.getTitle()).setOnDismissListener((dialogInterface)-> {
						getWindow().getDecorView().getRootView().postDelayed(this::showBetaInvitation, 700);
					});
				}
				else {
					showBetaInvitation();
				}
				});
			} catch (Exception e){
				e.printStackTrace();
				new UiThreadPoster().post(this::showBetaInvitation);
			}
		});
	}
	/**
	 * Scales codes of one to three digits to a hundreds value: 7 gives 700, 42 gives 420 and 123
	 * stays 123. Codes of four or more digits are returned unchanged. Subtracting 48 turns each
	 * digit character into its value.
	 */
	private int convertVersion(int code){

		String str = Integer.toString(code);
		int n = str.length();

		int[] num = new int[n];
		for (int i = 0; i < str.length(); i++)
			num[i] = str.charAt(i)-48;

		if(n==3){
			return num[0]*100 + num[1]*10 + num[2];
		}
		else if(n==2){
			return num[0]*100 + num[1]*10;
		}
		else if(n==1){
			return num[0]*100;
		}

		return code;
	}
	/**
	 * Rebuilds the menu for the user's assignment right and selects the options tab. The line
	 * moves under the last item: with five items 200 wide, the margin is 4 * 200 + 50 = 850; with
	 * four (no assignment) 3 * 200 + 175 / 2 = 687.
	 */
	public void updateLayoutDebug() {
		// Reset first so that repeated calls do not keep adding 75.
		this.linePadding = 100;

		if(this.m_navBottom != null) {
			this.m_navBottom.getMenu().clear();
			if(!User.getAppUser().allowAssignment()) {
				this.m_navBottom.inflateMenu(R.menu.bottom_nav_menu_no_assignment);
			} else {
				this.m_navBottom.inflateMenu(R.menu.bottom_nav_menu);
			}
			this.m_mBottom = this.m_navBottom.getMenu();
		}

		// Looked up again because inflating a new menu replaces the item views.
		this.m_navItmCheckup = findViewById(R.id.navigation_checkup);
		this.m_navItmAssignment = findViewById(R.id.navigation_assignment);
		this.m_navItmUser = findViewById(R.id.navigation_user);
		this.m_navItmHistory = findViewById(R.id.navigation_history);
		this.m_navItmOptions = findViewById(R.id.navigation_options);
		// Selecting the options tab runs onNavigationItemSelect, which swaps the fragment and
		// greys the other icons.
		setFragmentInteger(5);

		m_layoutParamsLineView = (RelativeLayout.LayoutParams) m_vLineView.getLayoutParams();
		m_vLineView.post(() -> {
			if(!User.getAppUser().allowAssignment()) {
				linePadding  += 75;
				m_layoutParamsLineView.leftMargin = m_navItmOptions.getWidth() * 3 + linePadding / 2;
			} else {
				linePadding = 100;
				m_layoutParamsLineView.leftMargin = m_navItmOptions.getWidth() * 4 + linePadding / 2;
			}
			m_layoutParamsLineView.width = m_navItmOptions.getWidth() - linePadding;

			m_vLineView.setLayoutParams(m_layoutParamsLineView);
		});
	}
	/**
	 * finish removes this activity, so back does not return to a screen with no user.
	 */
	private void restart() {
		// Go back to the bootstrap activity
		startActivity(new Intent(this, BootstrapActivity.class));
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}
	/**
	 * Writes into this activity's own intent, which lives as long as the instance, so onResumeApp
	 * can bring back the same tab and line position.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		getIntent().putExtra("currentFragment", getFragmentInteger());
		getIntent().putExtra("currentHighlightLineFragment", this.iActiveBtnScreenPos[0]);
	}

	/**
	 * The three checkup screens share number 1. Returns 0 when nothing is shown yet, and
	 * setFragmentInteger selects no tab for 0.
	 */
	private int getFragmentInteger() {
		if(this.currentFragment instanceof CheckupFragment || this.currentFragment instanceof NoSelfCheckupFragment || this.currentFragment instanceof NoCheckupsFragment) {
			return 1;
		} else if(this.currentFragment instanceof AssignmentFragment) {
			return 2;
		} else if(this.currentFragment instanceof UserFragment) {
			return 3;
		} else if(this.currentFragment instanceof HistoryFragment) {
			return 4;
		} else if(this.currentFragment instanceof SettingsFragment) {
			return 5;
		} else {
			return 0;
		}
	}

	/**
	 * Shows the checkup tab first, so the message appears over it.
	 */
	public void showMsgBoxSupport() {
		setFragmentInteger(1);
		CommonDialogs.showMessage(mActivity, R.string.msgBoxSupportSentText, R.string.msgBoxSupportSentTitle,
				R.string.msgBoxSupportSentYes, null);
	}

	/**
	 * With extras it restores the saved tab, defaulting to 1, and the saved line x. Without extras
	 * it selects the checkup tab. Static flags may then override the tab.
	 */
	private void onResumeApp() {
		Bundle res = getIntent().getExtras();
		if(res != null) {
			final int fragmentId = res.getInt("currentFragment", 1);
			setFragmentInteger(fragmentId);

			iActiveLineScreenPos = res.getInt("currentHighlightLineFragment", 0);
			m_layoutParamsLineView = (RelativeLayout.LayoutParams) m_vLineView.getLayoutParams();
			// The listener removes itself on the first layout pass, so it runs once. A saved x of
			// 0 on tab 5 is replaced by four item widths: with 200 px items and padding 100 the
			// margin becomes 800 + 50 = 850.
			m_navItmCheckup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					m_navItmCheckup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					m_vLineView.post(() -> {
						if(iActiveLineScreenPos == 0 && fragmentId == 5) {
							iActiveLineScreenPos = m_navItmCheckup.getWidth() * 4;
						}
						m_layoutParamsLineView.leftMargin = iActiveLineScreenPos + linePadding / 2;
					});
				}
			});
		} else {
			setFragmentInteger(1);
		}

		// Switch to History tab if we navigate back from checkup and highlight current checkup
		if(MainActivity.ms_bLastCheckupSuccessful) {
			MainActivity.ms_bLastCheckupSuccessful = false;
		  // The survey is started only while "satisfactionSurveySeen" is false. Otherwise a
		  // success message is shown: a self checkup also sets ms_back_MainActivity, so the
		  // history tab is chosen below, while a foreign checkup clears its flag.
		  SharedPreferences sharedPreferences = SecureSharedPreferences.getInstance(this, "Satisfaction_preference");
		  boolean seenSatisfactionSurvey= sharedPreferences.getBoolean("satisfactionSurveySeen", false);
		  if(!seenSatisfactionSurvey){
			  Intent intent = new Intent(MainActivity.this, SurveyActivity.class);
			  intent.putExtra("isForeignCheckup",ms_back_foreign_checkup);
			  startActivity(intent);
			  overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		  }
		  else {
			  if(!ms_back_foreign_checkup) {
				  MainActivity.ms_back_MainActivity = true;
				  CommonDialogs.showMessage(this, R.string.msgBoxControlSelfSuccessMsg, R.string.msgBoxControlSuccessTitle);
			  } else{
				  ms_back_foreign_checkup = false;
				  CommonDialogs.showMessage(this, R.string.msgBoxControlForeignSuccessMsg, R.string.msgBoxControlSuccessTitle);
			  }
		  }
		}

		// A return from a checkup takes priority over a return from an assignment; only one branch
		// runs per resume.
		if(MainActivity.ms_back_MainActivity) {
			MainActivity.ms_back_MainActivity = false;
			selectTab(R.id.navigation_history);
		}
		else if(MainActivity.ms_back_AssignmentActivity) {
			MainActivity.ms_back_AssignmentActivity = false;
			selectTab(R.id.navigation_assignment);

			// The tagless flag is only checked once the success flag is set, and it picks between
			// the two assignment messages.
			if(MainActivity.ms_back_AssignmentActivitySuccess) {
				MainActivity.ms_back_AssignmentActivitySuccess = false;
				if(MainActivity.ms_back_AssignmentTaglessActivitySuccess){
					MainActivity.ms_back_AssignmentTaglessActivitySuccess = false;
					CommonDialogs.showMessage(this, R.string.msgBoxTaglessAssignmentMsg, R.string.msgBoxTaglessAssignmentTitle);
				} else{
					CommonDialogs.showMessage(this, R.string.msgBoxTagAssignmentMsg, R.string.msgBoxTagAssignmentTitle);
				}
			}

			m_layoutParamsLineView = (RelativeLayout.LayoutParams) m_vLineView.getLayoutParams();
			// Puts the line under the second slot. The width uses the padding value from before
			// the reset; with 200 px items that gives a 100 px line at margin 200 + 50 = 250.
			m_vLineView.post(() -> {
				m_layoutParamsLineView.width = m_navItmOptions.getWidth() - linePadding;
				linePadding = 100;
				m_layoutParamsLineView.leftMargin = m_navItmOptions.getWidth() + linePadding / 2;
				m_vLineView.setLayoutParams(m_layoutParamsLineView);
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		closeKeyboard();

		// The user can be missing when the activity comes back without one. It is reloaded from
		// the API by the stored username off the UI thread, then onResumeApp runs on the UI
		// thread; any exception restarts at the bootstrap screen.
		if (User.getAppUser() == null) {
			final BackgroundThreadPoster poster = new BackgroundThreadPoster();
			poster.post(() -> {
                try {
                    final SharedPreferences sharedpreferences = SecureSharedPreferences.getInstance(getApplicationContext(), "Settings");
                    User.setAppUser(Repository.getInstance().getUserFromApi(sharedpreferences.getString("username", null)));
                    runOnUiThread(this::onResumeApp);
                } catch (Exception e) {
                    restart();
                }
			});
		} else {
			onResumeApp();
		}
	}

	/**
	 * Numbers follow getFragmentInteger; any other value, such as 0, selects nothing.
	 */
	private void setFragmentInteger(final int id) {
		switch(id) {
			case 1:
				selectTab(R.id.navigation_checkup);
				break;
			case 2:
				selectTab(R.id.navigation_assignment);
				break;
			case 3:
				selectTab(R.id.navigation_user);
				break;
			case 4:
				selectTab(R.id.navigation_history);
				break;
			case 5:
				selectTab(R.id.navigation_options);
				break;
		}
	}
	/**
	 * Selecting through the view calls onNavigationItemSelect, which does the fragment swap and
	 * line move.
	 */
	public void selectTab(int id) {
        if(this.m_navBottom != null) {
            this.m_navBottom.setSelectedItemId(id);
        }
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Records the item's screen position, shows the matching fragment, then moves the line, greys
	 * every icon and colours the chosen one. Returning true marks the item selected, and an
	 * unknown id returns false before any of that. For checkup, a checker always gets
	 * CheckupFragment; otherwise the self-check right, then checkup traits, decide.
	 */
	private boolean onNavigationItemSelect(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.navigation_checkup:
				m_navItmCheckup.getLocationOnScreen(iActiveBtnScreenPos);

				if(User.getAppUser().isChecker()) {
					changeFragment(m_frgCheckup);
				} else if(!User.getAppUser().isSelfCheckAllowed()) {
                    changeFragment(m_frgNoSelfCheckups);
                } else {
					if (User.getAppUser().hasCheckupTraits()) {
						changeFragment(m_frgCheckup);
					} else {
						changeFragment(m_frgNoCheckups);
					}
				}
				break;

			case R.id.navigation_assignment:
				m_navItmAssignment.getLocationOnScreen(iActiveBtnScreenPos);
				changeFragment(m_frgAssignment);
				break;

			case R.id.navigation_user:
				m_navItmUser.getLocationOnScreen(iActiveBtnScreenPos);
				// A new UserFragment is made on every selection, unlike the other tabs, which
				// reuse their instances.
				changeFragment(new UserFragment());
				break;

			case R.id.navigation_history:
				m_navItmHistory.getLocationOnScreen(iActiveBtnScreenPos);
				changeFragment(m_frgHistory);
				break;

			case R.id.navigation_options:
				m_navItmOptions.getLocationOnScreen(iActiveBtnScreenPos);
				// Re-tapping options while settings is shown keeps the current settings screen.
				// Otherwise a fresh one starts at sub-page 0, except as the first tab of this
				// activity, where the sub-page the intent asks for is kept.
				if(!(this.currentFragment instanceof SettingsFragment)) {
					m_frgSettings = new SettingsFragment();
					getIntent().putExtra("currentOptionsFragment", this.currentFragment == null ? getIntent().getIntExtra("currentOptionsFragment", 0) : 0);
					changeFragment(m_frgSettings);
				}
				break;
			default:
				return false;
		}

		// Example: an item at screen x 400 with padding 100 gives a left margin of 450.
		this.m_layoutParamsLineView.leftMargin = this.iActiveBtnScreenPos[0] + linePadding / 2;
		this.m_vLineView.setLayoutParams(this.m_layoutParamsLineView);

		disableAllNavItems();
		// Change Icon Colors
		item.setIcon(getIconById(item.getItemId()).colorRes(R.color.dcorgange));
		return true;
}

	/**
	 * Replaces whatever is in host_fragment with no transition. commit runs later, but
	 * currentFragment is updated at once so the next checks see the new screen.
	 */
	private void changeFragment(final Fragment newFragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
		transaction.replace(R.id.host_fragment, newFragment);
		transaction.commit();

		this.currentFragment = newFragment;
	}

	/**
	 * Forwards to m_frgSettings, which is the instance most recently created by the options tab.
	 */
	public void onSettingsListItemSelected(View v) {
		this.m_frgSettings.catchSettingsMenuListItemSelection(v);
	}

	/**
	 * The assignment item is absent from the no-assignment menu, so only that one is checked for
	 * null.
	 */
	private void disableAllNavItems() {
		this.m_mBottom.findItem(R.id.navigation_checkup).setIcon(getIconById(R.id.navigation_checkup).colorRes(R.color.gray));
		if(this.m_mBottom.findItem(R.id.navigation_assignment) != null) {
		    this.m_mBottom.findItem(R.id.navigation_assignment).setIcon(getIconById(R.id.navigation_assignment).colorRes(R.color.gray));
		}
		this.m_mBottom.findItem(R.id.navigation_user).setIcon(getIconById(R.id.navigation_user).colorRes(R.color.gray));
		this.m_mBottom.findItem(R.id.navigation_history).setIcon(getIconById(R.id.navigation_history).colorRes(R.color.gray));
		this.m_mBottom.findItem(R.id.navigation_options).setIcon(getIconById(R.id.navigation_options).colorRes(R.color.gray));
	}
	/**
	 * The cog icon is the default, used for the options item and any id not matched below.
	 */
	private IconDrawable getIconById(int id) {
		IconDrawable icon = new IconDrawable(this, FontAwesomeProLightIcons.fa_cogs);
		switch(id) {
			case R.id.navigation_user:
				icon = new IconDrawable(this, FontAwesomeProLightIcons.fa_user);
				break;
			case R.id.navigation_checkup:
				icon = new IconDrawable(this, FontAwesomeProLightIcons.fa_id_card);
				break;
			case R.id.navigation_assignment:
				icon = new IconDrawable(this, FontAwesomeProLightIcons.fa_users);
				break;
			case R.id.navigation_history:
				icon = new IconDrawable(this, FontAwesomeProLightIcons.fa_list);
				break;
		}
		return icon;
	}
	/**
	 * Applies only to drivers, and skips deep-linked launches. The dialog activity opens when an
	 * expiry date is required, is set, and DateTimeUtility.isBefore returns true for it; an
	 * exception while reading the deep-link flag is printed and the check goes on.
	 */
	void openExpirationDateActivity() {
		final User appUser=User.getAppUser();
		if(appUser==null)
			return;
		if(!appUser.isDriver())
			return;
		Bundle savedInstanceState=getIntent().getExtras();
		if(savedInstanceState!=null) {
			try {
				boolean isDeeplinked = savedInstanceState.getBoolean("isDeepLinked", false);
				if(isDeeplinked){
					return;
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		if(appUser.getExpiredDateRequired()){
			if(appUser.getExpireDate()==null)
				return;
			if(DateTimeUtility.isBefore(appUser.getExpireDate(),null)) {
				Intent intent=new Intent(getApplicationContext(),ExpirationDialogActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * When nothing has focus, a new View is used so the call still has a view to take a window
	 * token from.
	 */
	private void closeKeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = this.getCurrentFocus();
		if(view == null){
			view = new View(this);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Left empty, so the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
	}

}
