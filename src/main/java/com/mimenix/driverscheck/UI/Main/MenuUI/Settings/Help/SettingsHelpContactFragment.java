/*
 * Provides a support contact form in which the user picks a topic from a spinner and types a
 * question, and the send button posts both to the backend through Repository on a background
 * thread. postNewTicket validates the input first and marks a missing topic or an empty question
 * with a red background and a flag. The spinner's selection listener and the text watcher clear
 * those marks once the input is corrected. On success the button shows a white check and, 800 ms
 * later, MainActivity shows its support message box. On a false result or an exception,
 * catchException re-enables the inputs, reverts the button and shows either a session dialog or a
 * generic error dialog.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI.Settings.Help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.UI.Views.AppSpinner;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.Utils;

import java.util.Arrays;
import java.util.Collections;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

public class SettingsHelpContactFragment extends Fragment
{
    /**
     * Host activity captured in onCreateView. It is used as the context for drawables, icons and
     * dialogs, and is cast to MainActivity after a successful send.
     */
    private Activity mActivity;
    /**
     * Assigned only when a send starts. catchException reads it for isTokenInvalid, so it is
     * always set before any failure path can run.
     */
    private Repository repository;
    /**
     * Created anew for each send. catchException posts through it, so it is also set before the
     * background work is posted.
     */
    private UiThreadPoster m_uiThreadPoster;

    private CircularProgressButton btnSend;
    private EditText question;
    private AppSpinner theme;
    /**
     * Set when validation fails for the spinner. The selection listener clears it, which restores
     * the normal background once per error.
     */
    private boolean redBorderSpinner = false;
    /**
     * Same role as redBorderSpinner, but for the question field; the text watcher clears it.
     */
    private boolean redBorderQuestion = false;

    private ImageView imgCaretLeft;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.fragment_settings_help_contact, container, false);

        imgCaretLeft = view.findViewById(R.id.caretLeft);
        theme = view.findViewById(R.id.spinnerTheme);
        question = view.findViewById(R.id.question);

        btnSend = view.findViewById(R.id.sendBtn);
        // Records the button's starting state before any animation runs; revertAnimation in
        // catchException returns the button to that state.
        btnSend.saveInitialState();

        // Must be assigned before initGUI, which builds adapters and icons with mActivity as their
        // context.
        mActivity = getActivity();

        initGUI();

        view.findViewById(R.id.backHelp).setOnClickListener(v -> ((MainActivity)requireActivity()).onSettingsListItemSelected(v));
        btnSend.setOnClickListener(v -> postNewTicket());

        return view;
    }

    // Sende Nachricht an Support
    private void postNewTicket()
    {
        // The topic is checked before the question, so when both are missing a tap marks only the
        // spinner. The check compares against the placeholder string, which is the only item until
        // the spinner has been opened.
        if (theme.getSelectedItem().toString().equals(getString(R.string.hintSupportThemeDefault)))
        {
            // Thema wurde noch nicht ausgewählt
            redBorderSpinner = true;
            theme.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.bg_spinner_error));
        }
        else if (question.getText() != null && question.getText().length() != 0)
        {
            // Prüfe ob Internetverbindung steht
            if(Utils.isConnected(mActivity))
            {
                // Eingaben sperren, Button-Spinner starten
                theme.setEnabled(false);
                question.setEnabled(false);
                // The inputs are disabled before the request so the values read on the background
                // thread cannot change while the send is running.
                btnSend.startAnimation();

                // Backend Access
                repository = Repository.getInstance();

                BackgroundThreadPoster backgroundThreadPoster = new BackgroundThreadPoster();
                m_uiThreadPoster = new UiThreadPoster();

                // The network call runs off the UI thread. Its result is handed back through
                // m_uiThreadPoster because the button and dialogs must be changed on the UI
                // thread.
                backgroundThreadPoster.post(() -> {
                    try
                    {
                        // Sends the selected topic's display text and the question text as plain
                        // strings.
                        boolean success = repository.postSupportTicket(theme.getSelectedItem().toString(), question.getText().toString());

                        m_uiThreadPoster.post(() ->
                        {
                            if (success)
                            {
                                // A fill colour of 0 (transparent) plus a 50dp white check bitmap
                                // ends the progress animation with the check icon shown.
                                btnSend.doneLoadingAnimation(0, new IconDrawable(mActivity, FontAwesomeProLightIcons.fa_check)
                                        .colorRes(android.R.color.white)
                                        .sizeDp(50)
                                        .toBitmap());
                                // The 800 ms delay keeps the check visible before the success
                                // message opens; the cast requires a MainActivity host.
                                mActivity.getWindow().getDecorView().getRootView().postDelayed(() ->
                                {
                                    // Erfolgsnachricht anzeigen
                                    ((MainActivity)mActivity).showMsgBoxSupport();
                                }, 800L);
                            }
                            else
                            {
                                // A false result from the backend is handled the same way as an
                                // exception.
                                catchException();
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        // Exceptions from postSupportTicket arrive here on the background thread;
                        // catchException posts its own UI work to the UI thread.
                        catchException();
                    }
                });
            }
            else
            {
                // Informiere Anwender über fehlende Verbindung
                CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg);
            }
        }
        else
        {
            redBorderQuestion = true;
            question.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.bg_red_border_rounded));
        }
    }


    /**
     * Resets the form for another try and explains the failure. Because it posts to the UI thread,
     * it works whether it is called from the worker thread or the UI thread.
     */
    private void catchException()
    {
        m_uiThreadPoster.post(() ->
        {
            theme.setEnabled(true);
            question.setEnabled(true);

            // Senden-Button in Ursprungszustand versetzen
            btnSend.revertAnimation();

            // Zeige Fehlermeldung, Session ungültig oder unbekannter Fehler
            if (repository.isTokenInvalid())
            {
                // An invalid token gets the session dialog; every other failure gets the generic
                // unknown-error dialog.
                CommonDialogs.showMessageSessionError(mActivity);
            }
            else
            {
                CommonDialogs.showMessageError(mActivity, R.string.msgBoxUnknownErrorMsg);
            }
        });
    }


    public void initGUI()
    {
        // Pfeil
        imgCaretLeft.setImageDrawable(new IconDrawable(mActivity, FontAwesomeProLightIcons.fa_chevron_left)
                .colorRes(R.color.dcorgange)
                .sizeDp(21));

        // Themen im Dropdown-Menü

        // Zunächst nur das Default-Thema; die eigentlichen Themen werden beim Öffnen des Spinners gesetzt.
        ArrayAdapter<String> defaultTheme = new ArrayAdapter<>(mActivity, R.layout.spinner_item, Collections.singletonList(getString(R.string.hintSupportThemeDefault)));
        theme.setAdapter(defaultTheme);
        // Index 0 shows the placeholder, which is how postNewTicket detects that no topic has been
        // picked.
        theme.setSelection(0);

        theme.setSpinnerEventsListener(new AppSpinner.OnSpinnerEventsListener()
        {
            @Override
            public void onSpinnerOpened(Spinner spinner)
            {
                // Themen
                ArrayAdapter<String> themes = new ArrayAdapter<>(mActivity, R.layout.spinner_item_active, Arrays.asList(getString(R.string.supportTheme1), getString(R.string.supportTheme2),
                        getString(R.string.supportTheme3), getString(R.string.supportTheme4), getString(R.string.supportTheme5), getString(R.string.supportTheme6)));
                // Each opening installs a new adapter with the six topics in the active item
                // layout, so the placeholder is no longer offered as a choice.
                theme.setAdapter(themes);
            }

            @Override
            public void onSpinnerClosed(Spinner spinner)
            {
            }
        });
        theme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any selection made after a failed validation restores the normal spinner
                // background, one time only.
                if (redBorderSpinner) {
                    redBorderSpinner = false;
                    theme.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.bg_spinner));
                }
                // The spinner's first child is the view showing the current selection. It is
                // turned black unless it still shows the placeholder text.
                TextView selectedText = (TextView) parent.getChildAt(0);
                if (!selectedText.getText().toString().equals(getString(R.string.hintSupportThemeDefault))) {
                    selectedText.setTextColor(Color.BLACK);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        question.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The red border is cleared only when the field has at least one character and the
                // flag is set, so typing into a field that is already normal changes nothing.
                if (question.getText().length() > 0 && redBorderQuestion) {
                    redBorderQuestion = false;
                    question.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.bg_gray_border_rounded));
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }
}
