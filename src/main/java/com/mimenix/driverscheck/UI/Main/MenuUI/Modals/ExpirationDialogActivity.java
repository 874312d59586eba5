/*
 * Lets the user pick a date on a date picker and confirm it in a dialog, then sends it to the
 * backend for the current app user and stores it on that user before closing. onCreate limits the
 * picker and wires the views. The confirm button opens the dialog, and its yes callback runs the
 * post on the BackgroundThreadPoster created in onCreate. Two text views close the screen without
 * saving: one closes it directly, the other first opens a web page in a browser.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI.Modals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.normetec.threadposter.BackgroundThreadPoster;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.Utility.CommonDialogs;

import java.time.Instant;
import java.util.Locale;

public class ExpirationDialogActivity extends AppCompatActivity {
    Button confirmationButton;
    DatePicker datePicker;
    TextView doLaterTxtView;
    TextView paperLicenceTxtView;
    private Activity mActivity;
    /**
     * Created in onCreate and used by the confirmation callback, so confirmationDialog relies on
     * onCreate having run.
     */
    private BackgroundThreadPoster m_backgroundThreadPoster;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expiration_dialog);
        m_backgroundThreadPoster = new BackgroundThreadPoster();
        confirmationButton = findViewById(R.id.expirationDialogConfirmationBtn);
        datePicker = findViewById(R.id.expirationDialogDatePicker);
        doLaterTxtView = findViewById(R.id.expirationDialogDoLater);
        paperLicenceTxtView = findViewById(R.id.paperLicenceTxt);
        // Restricts the selectable range before any listener can read the picker.
        initDatePicker();
        doLaterTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        paperLicenceTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent iBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal.example/app/umtauschfrist"));
                startActivity(iBrowser);
                // Closes this screen after handing the link to a browser, so going back does not
                // return to the date picker.
                finish();
            }
        });
        // Kept for the dialog helpers, which take the activity as their host.
        mActivity = (Activity) ExpirationDialogActivity.this;
        // ORs in the underline flag so the paint flags already set on the text view are kept.
        doLaterTxtView.setPaintFlags(doLaterTxtView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        confirmationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExpirationDialogActivity.this.confirmationDialog();
            }
        });
    }

    /**
     * Reads the picker and builds two strings from the same date: year-month-day for the backend
     * and the user object, and day.month.year for the dialog text. For example, day 5, month index
     * 2 and year Y give Y-03-05 and 05.03.Y, with day and month padded to two digits.
     */
    void confirmationDialog() {
        Repository repo = Repository.getInstance();
        // Day of month, 1-31
        int day=this.datePicker.getDayOfMonth();
        // Month, 0-11
        int month= this.datePicker.getMonth() +1;
        int year= this.datePicker.getYear();

        // Locale.US keeps the padded digits ASCII whatever the device language is.
        String formattedDay = String.format(Locale.US, "%02d", day);
        String formattedMonth = String.format(Locale.US, "%02d", month);
        String formattedDateString = year + "-" + formattedMonth + "-" + formattedDay;

        String formattedDate = formattedDay + "." + formattedMonth + "." + year;
        // Only the yes button does work; the no callback is empty, so the dialog closes and the
        // picker stays open for another choice.
        CommonDialogs.showMessageActions(mActivity, getString(R.string.expirationDialogConfirmDialogBody, formattedDate),
                R.string.expirationDialogConfirmDialogTitle, R.string.expirationDialogConfirmDialogYesBtn,
                R.string.expirationDialogConfirmDialogNoBtn,
                (dialog, id) -> m_backgroundThreadPoster.post(() ->{
                    // Runs on a background thread. The app user's date is set only after the post
                    // returns without throwing. On any exception nothing is stored, an error
                    // message is shown and the activity stays open.
                    try{

                        repo.postExpirationDate(User.getAppUser().getUserId(), formattedDateString);
                        User.getAppUser().setExpireDate(formattedDateString);

                        finish();
                     }catch (Exception e) {
                        // The error dialog has to be shown on the UI thread, since this catch runs
                        // on the background thread.
                        runOnUiThread(() -> CommonDialogs.showMessageSomethingWrong(mActivity));
                    }

                }),
                (dialog, id) -> {
                });

    }

    /**
     * On API 26 and above, which java.time.Instant needs, the range runs from now to now plus a
     * fixed offset in milliseconds; below that the picker keeps its default range.
     */
    void initDatePicker(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            long now = Instant.now().toEpochMilli();
            datePicker.setMinDate(now);
            datePicker.setMaxDate(now + 788923800000L);
        }
    }

}
