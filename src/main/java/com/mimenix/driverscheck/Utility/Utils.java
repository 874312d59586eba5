/*
 * Static helpers for the Android screens that keep no shared state, so each method can be called
 * on its own in any order. They cover fixed app identifiers, swapping German umlauts for
 * two-letter spellings and back, a network check, a tap-to-toggle password visibility icon, and
 * parsing day-only date strings.
 */
package com.mimenix.driverscheck.Utility;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MotionEvent;

import androidx.appcompat.content.res.AppCompatResources;

import com.mimenix.driverscheck.Constants;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Views.AppPassEditText;
import com.mimenix.driverscheck.UI.Views.CustomTypefaceSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    public static int getAppType() {

        return 1;
    }

    public static String getAppVersion() {

        return Constants.APP_VERSION;
    }

    /**
     * Replaces umlaut
     *
     * @param src String to be converted.
     * @return updated string with converted umlauts
     */
    public static String convertUmlaut(String src) {
        // ö, ä, ü, Ö, Ä, Ü, ß
        String result = src;
        // Lowercase and uppercase forms are replaced in separate calls, and replace swaps every
        // literal occurrence, so "Äpfel" becomes "AEpfel".
        result = result.replace("ä", "ae");
        result = result.replace("Ä", "AE");
        result = result.replace("ü", "ue");
        result = result.replace("Ü", "UE");
        result = result.replace("ö", "oe");
        result = result.replace("Ö", "OE");
        // Both sharp s forms become double letters, so "Straße" becomes "Strasse".
        result = result.replace("ẞ", "SS");
        result = result.replace("ß", "ss");
        return result;
    }

    /**
     * Revert Umlauts
     */
    public static String revertUmlaut(String src) {
        // ö, ä, ü, Ö, Ä, Ü, ß
        String result = src;
        // Any matching letter pair in the text is turned back, so "AEpfel" from convertUmlaut
        // returns to "Äpfel".
        result = result.replace("ae", "ä");
        result = result.replace("AE", "Ä");
        result = result.replace("ue", "ü");
        result = result.replace("UE", "Ü");
        result = result.replace("oe", "ö");
        result = result.replace("OE", "Ö");
        result = result.replace("SS", "ẞ");
        result = result.replace("ss", "ß");
        return result;
    }

    /**
     * <p>Checks for activated GSM Data or W-Lan connection</p>
     *
     * @param context the context
     * @return true, if is activated network
     */
    public static boolean isConnected(final Context context) {
        boolean result = false;
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);


        // getActiveNetworkInfo is null when there is no default network, so the null check must
        // come before isConnected is called.
        if (connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnected())
            result = true;

        return result;
    }

    /**
     * <p>Set password show option for edittext</p>
     *
     * @param editText {@link AppPassEditText}
     * @param infoIcon {@link Drawable} infoIcon
     * @param context {@link Context} of activity
     */
    public static void setRightIconAction(AppPassEditText editText, Drawable infoIcon, Context context){

        // Captured once so that later taps can compare against it to tell whether the password is
        // currently masked.
        int initialInputType = editText.getInputType();
        CharSequence hintText = editText.getHint();
        // The hint is rebuilt as a spannable string that carries the field's typeface over its
        // full length, so the hint keeps the same font as the text.
        CustomTypefaceSpan textTypeFaceSpan = new CustomTypefaceSpan(editText.getTypeface());
        SpannableString spannedString = new SpannableString(hintText);
        spannedString.setSpan(textTypeFaceSpan, 0, spannedString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        editText.setHint(spannedString);
        // Saved so it can be reapplied after each input type change, because changing the input
        // type can swap the font.
        Typeface textTypeface = editText.getTypeface();
        Drawable showPassIcon = AppCompatResources.getDrawable(context, R.drawable.ic_eye);
        if(showPassIcon != null){
            // Both icons get the same 50x40 bounds, so toggling between them does not resize the
            // field's right side.
            showPassIcon.setBounds(0,0,50,40);
        }

        Drawable hidePassIcon = AppCompatResources.getDrawable(context, R.drawable.ic_eye_slashed);
        if(hidePassIcon != null){
            hidePassIcon.setBounds(0,0,50,40);
        }

        editText.setOnTouchListener((v, event) -> {

            if(event.getAction() == MotionEvent.ACTION_UP){
                // A release counts as an icon tap when its x lies within twice the right
                // drawable's width of the field's right edge. With right 1000 and icon width 50, x
                // must be at least 900.
                if (event.getRawX() >= (editText.getRight() - (editText.getCompoundDrawables()[2]
                        .getBounds().width()*2))) {
                    //show pass in clear text
                    if(editText.getInputType() == initialInputType){
                        // Plain text class without a password variation shows the characters, and
                        // the slashed eye then offers to hide them again.
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        editText.setRightIcon(hidePassIcon, infoIcon);

                    }else { //hide pass
                        editText.setInputType(initialInputType);
                        editText.setRightIcon(showPassIcon, infoIcon);
                    }

                    // Moves the cursor to the end, since switching the input type can reposition
                    // it.
                    editText.setSelection(editText.length());

                    //reset the custom font just in case it was set previously
                    editText.setTypeface(textTypeface);
                    editText.requestFocus();
                    // Consuming the event keeps the icon tap from also reaching the field's
                    // default touch handling.
                    return true;
                }
            }
            // Touches outside the icon area, and any action other than release, fall through to
            // the normal handling.
            return false;
        });
    }

    public static Date getDateFromString(String dateString) {
        if(dateString == null)
            return null;

        try {
            // The pattern has no time part, so the result is midnight at the start of that day in
            // Berlin time.
            SimpleDateFormat sdfISO8601 = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
            sdfISO8601.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
            return sdfISO8601.parse(dateString);
        }catch (ParseException e){
            e.printStackTrace();
            return null;
        }

    }
}
