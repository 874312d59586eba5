/*
 * Shows a full-screen hint dialog whose headline, description and optional support and
 * video-tutorial buttons are picked by a Dialogs value. initDialog turns that value into strings
 * and button flags held in fields, before any view exists; onCreateView inflates the layout and
 * updateUI copies those fields into the views. The constructor stores the type, debug flag and
 * licence number in the arguments, so a recreated instance can rebuild the same fields in
 * onAttach. In debug mode, tapping the message box cycles through the four types. On dismiss the
 * dialog either restores portrait orientation or passes the event to the host activity.
 */
package com.mimenix.driverscheck.UI.Main.Checkup.TaglessCheckup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.MainActivity;

public class CheckupHintDialog extends DialogFragment
{
    private Activity mActivity;
    private TextView m_txtHeadline, m_txtDescription;
    private Button m_btnSupport, m_videoTutorialBtn;
    private String m_strDescription, m_strHeadline;
    
    private boolean m_isDebugMode;
    private boolean m_AddVideoTutorialBtn,
            m_bAddSupportBtn;
    
    /**
     * Static, so every instance shares it. Whatever it holds when initDialog runs for
     * LICENCE_NO_UNKNOWN is formatted into the description. The constructor copies it into the
     * arguments, and onAttach writes it back from there.
     */
    public static String ocrLicenceNo = "B072RRE2I55";
    
    /**
     * The type currently shown; updateDialogsValues reads it to pick the next one.
     */
    private Dialogs dialogType;
    
    
    /**
     * Used by the system to recreate a shown dialog, after a configuration change or process
     * death; onAttach then takes the host activity and the arguments.
     */
    public CheckupHintDialog()
    {
    }

    /**
     * All texts are resolved here, before any view exists; updateUI later copies them into the
     * views. The arguments keep what a recreated dialog needs.
     */
    public CheckupHintDialog(Activity activity, Dialogs type, boolean debugMode)
    {
        mActivity      = activity;
        m_isDebugMode  = debugMode;
        // Must come after mActivity is assigned, because initDialog resolves its strings through
        // mActivity.getString.
        initDialog(type);
        Bundle args = new Bundle();
        args.putSerializable("type", type);
        args.putBoolean("debugMode", debugMode);
        args.putString("ocrLicenceNo", ocrLicenceNo);
        setArguments(args);
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        // Only a recreated dialog has no activity yet.
        if (mActivity == null) {
            mActivity     = (Activity) context;
            m_isDebugMode = requireArguments().getBoolean("debugMode");
            ocrLicenceNo  = requireArguments().getString("ocrLicenceNo");
            initDialog((Dialogs) requireArguments().getSerializable("type"));
        }
    }
    
    /**
     * Sets all four text and flag fields together, so a later updateUI never mixes two types. A
     * null type fails with a NullPointerException at the switch. The default branch is reached
     * only by an enum constant that has no case here.
     */
    private void initDialog(Dialogs type)
    {
        dialogType = type;
        switch(type){
            case LICENCE_NO_UNKNOWN:
        
                m_strHeadline    = mActivity.getString(R.string.licenceUnknownHeader);
                // The licence number fills the placeholder in the string resource, so it is fixed
                // into the text at this moment.
                m_strDescription = mActivity.getString(R.string.licenceUnknownText, ocrLicenceNo);
                m_bAddSupportBtn = false;
                m_AddVideoTutorialBtn = false;
                break;
        
            case DIALOG_ENVIRONMENTAL_CONDITIONS:
        
                m_strHeadline    = mActivity.getString(R.string.dialogEnvironmentHeader);
                m_strDescription = mActivity.getString(R.string.dialogEnvironmentText);
                m_bAddSupportBtn = false;
                m_AddVideoTutorialBtn = false;
                break;
        
            case DIALOG_SWIVEL_TOO_FAST:
        
                m_strHeadline    = mActivity.getString(R.string.dialogTooFastHeader);
                m_strDescription = mActivity.getString(R.string.dialogTooFastText);
                m_bAddSupportBtn = false;
                m_AddVideoTutorialBtn = false;
                break;
        
            case DIALOG_SUPPORT:
        
                m_strHeadline    = mActivity.getString(R.string.dcSupport);
                m_strDescription = mActivity.getString(R.string.dcSupportText);
                m_bAddSupportBtn = true;
                m_AddVideoTutorialBtn = true;
                break;
    
            default:
                throw new IllegalStateException("Unexpected value: " + type);
        }
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_checkup_hint, null);
        
        m_txtHeadline     = view.findViewById(R.id.headline);
        m_txtDescription  = view.findViewById(R.id.description);
        Button btnContinue = view.findViewById(R.id.continueBtn);
        m_btnSupport      = view.findViewById(R.id.supportBtn);
        m_videoTutorialBtn = view.findViewById(R.id.videoTutorialBtn);
        
        btnContinue.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.button_rounded_enable));
        
        // Outside debug mode the tap does nothing; inside it, each tap moves to the next type and
        // redraws.
        view.findViewById(R.id.msgBox).setOnClickListener(v -> {
            if (m_isDebugMode)
                updateDialogsValues();  //wechselt zwischen den entwicklungsversionen
        });
        
        // Runs only after all view lookups above, because it writes into the headline, description
        // and both button fields.
        updateUI();
        
        btnContinue.setOnClickListener(v -> dismiss());
        
        // OnClick for the support and video tutorial buttons through to the right activities
        m_btnSupport.setOnClickListener(v -> {
            // Navigate to support with preselected topic
            Intent intent = new Intent(mActivity, MainActivity.class);
            intent.putExtra("currentFragment", 5);
            intent.putExtra("currentOptionsFragment", 2);
            intent.putExtra("currentOptionHelpFragment", 3);
            mActivity.startActivity(intent);
            dismiss();

        });
    
        m_videoTutorialBtn.setOnClickListener( v -> {
            // Open the tutorial page in the browser with a fade animation
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor-site.example/tutorial/siegellose-kontrolle"));
            mActivity.startActivity(intent);
            // Called right after startActivity, so the fades apply to the switch to the browser.
            mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            dismiss();
        });
        
        return view;
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Called before the content view is set, which is required for requestFeature; the title
        // bar is removed so the layout can fill the window.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return dialog;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        //Full-screen dialog
        Dialog dialog = getDialog();
        if(dialog != null) {
            int width  = WindowManager.LayoutParams.MATCH_PARENT;
            int height = WindowManager.LayoutParams.MATCH_PARENT;
            // Runs after super.onStart has shown the dialog, so the window now stretches to full
            // width and height. The transparent background lets the layout's own shapes show
            // instead of the default dialog frame.
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    
    /**
     * Updates the UI with the appropriate text
     * Aktualisiert die Bedienoberfläche mit dem passenden Text
     */
    private void updateUI()
    {
        m_txtHeadline.setText(m_strHeadline);
        m_txtDescription.setText(m_strDescription);
        m_btnSupport.setVisibility(m_bAddSupportBtn ? View.VISIBLE : View.GONE);
        m_videoTutorialBtn.setVisibility(m_AddVideoTutorialBtn ? View.VISIBLE: View.GONE);
    }
    
    /**
     * Cycles in a fixed ring: LICENCE_NO_UNKNOWN, then environmental conditions, then swivel too
     * fast, then support, then back. For example, a tap while swivel is shown loads support, so
     * both buttons become visible.
     */
    private void updateDialogsValues()
    {
        switch(dialogType) {
            case LICENCE_NO_UNKNOWN:
                initDialog(Dialogs.DIALOG_ENVIRONMENTAL_CONDITIONS);
                break;
            case DIALOG_ENVIRONMENTAL_CONDITIONS:
                initDialog(Dialogs.DIALOG_SWIVEL_TOO_FAST);
                break;
            case DIALOG_SWIVEL_TOO_FAST:
                initDialog(Dialogs.DIALOG_SUPPORT);
                break;
            case DIALOG_SUPPORT:
                initDialog(Dialogs.LICENCE_NO_UNKNOWN);
                break;
        }
        updateUI();
    }
    
    //when the dialog closes in debug mode, switch back to portrait; otherwise notify the hosting activity
    //Wenn sich der Dialog im Debug-Modus schließt, zurück ins Hochformat; sonst die Activity benachrichtigen
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Outside debug mode the host activity must implement DialogInterface.OnDismissListener;
        // any other host makes this cast throw ClassCastException.
        if(m_isDebugMode)
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            ((DialogInterface.OnDismissListener) mActivity).onDismiss(dialog);
    }
}
