/*
 * Shows the closing screen after video identification: the user's full name, a subtitle worded for
 * a tag or a licence order, and a hint box with a bold first word placed below the close button.
 * The close button leads to FeedbackActivity. In a normal run it also schedules a licence-detail
 * fetch one minute later. In deep-link mode, back or the whole app pausing hands success back to
 * the calling app through DeepLinkCheckupActivity. The process-lifecycle observer added in
 * onCreate is removed in onDestroy.
 */
package com.mimenix.driverscheck.UI.VideoIdent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.mimenix.driverscheck.DeepLinkCheckupActivity;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.FetchLicenceDetails;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.Utility.Device;

public class EndVideoIdentificationActivity extends VideoIdentActivity implements LifecycleEventObserver {

    private Activity mActivity;
    /**
     * Static, so other classes can read it. It is set true when the delayed fetch is scheduled and
     * never reset in this class.
     */
    public static boolean fetchUpdateStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Device.hasLargeScreen(this)) {
            setContentView(R.layout.activity_videoident_end_large_screen);
        } else {
            setContentView(R.layout.activity_videoident_end);
        }

        // Kept so the back handler can pass this activity to DeepLinkCheckupActivity.
        mActivity = this;

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            debugging = bundle.getBoolean("isDebugging");
            isDeepLink = bundle.getBoolean("isDeepLink");
        }

        User user = User.getAppUser();

        TextView driverCheckTitle = findViewById(R.id.driverName);
        driverCheckTitle.setText(user.getFirstName() + " " + user.getName());

        View redirectFeedBackBtn = findViewById(R.id.btnCloseVideoIdent);
        redirectFeedBackBtn.setOnClickListener(view -> redirectFeedback());

        TextView videoIdentEndTitle = findViewById(R.id.subTitle);
        // One format string takes either the tag wording or the licence wording as its argument.
        if (user.isTagOrdered()) {
            videoIdentEndTitle.setText(getString(R.string.videoIdentEndTitleSubText, getString(R.string.videoIdentEndTitleSubTextTag)));
        } else {
            videoIdentEndTitle.setText(getString(R.string.videoIdentEndTitleSubText, getString(R.string.videoIdentEndTitleSubTextLicence)));
        }

        // In debugging, tapping the subtitle also leads to the feedback screen.
        if (debugging) {
            videoIdentEndTitle.setOnClickListener(view -> redirectFeedback());
        }

        // First word of the hint text is shown in bold
        String videoIdentToastText = getString(R.string.videoIdentEndToastText);
        SpannableStringBuilder str = new SpannableStringBuilder(videoIdentToastText);
        // The bold span runs from index 0 to the first space. For "Note: keep" it covers "Note:"
        // (indices 0 to 4). The text must contain a space, because indexOf returns -1 otherwise.
        str.setSpan(new StyleSpan(Typeface.BOLD), 0, videoIdentToastText.indexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView hintMessageBoxText = findViewById(R.id.hintMessageBoxText);
        hintMessageBoxText.setText(str);

        LinearLayout toastMsgBox = findViewById(R.id.toastMsgBox);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        // Place the hint box below the close button once its position is known
        redirectFeedBackBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int[] redirectFeedBackBtnPosition = new int[2];
                redirectFeedBackBtn.getLocationOnScreen(redirectFeedBackBtnPosition);
                // The listener removes itself, so the margin is set only once; setLayoutParams
                // triggers another layout pass that would otherwise call it again.
                redirectFeedBackBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Margin = the button's screen y + its height + 40 px. For example, y 300 and
                // height 120 give a top margin of 460.
                layoutParams.topMargin = redirectFeedBackBtnPosition[1] + redirectFeedBackBtn.getHeight() + 40;
                toastMsgBox.setLayoutParams(layoutParams);
            }
        });

        // The fetch runs only in a normal run, on the main looper after 60000 ms. Nothing in this
        // class cancels the posted task.
        if (!debugging && !isDeepLink) {
            fetchUpdateStarted = true;
            new Handler().postDelayed(() -> {
                new FetchLicenceDetails().execute();
            }, 60000);
        }

        // ProcessLifecycleOwner reports ON_PAUSE for the whole app going to the background, not
        // for switches between this app's own screens.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private void redirectFeedback() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        intent.putExtra("isDebugging", debugging);
        intent.putExtra("isDeepLink", isDeepLink);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing means back from the feedback screen does not return here.
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super finishes the screen first. In deep-link mode the caller is then told of success.
        if(isDeepLink){
            DeepLinkCheckupActivity.successReturnToCalleeApp(mActivity);
        }
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, Lifecycle.Event event) {
        // In deep-link mode, leaving the app from this screen counts as a successful end of the
        // checkup.
        if(event == Lifecycle.Event.ON_PAUSE && isDeepLink){
            DeepLinkCheckupActivity.successReturnToCalleeApp(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }
}
