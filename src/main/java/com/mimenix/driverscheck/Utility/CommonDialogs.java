/*
 * Every public method turns any resource ids into text with context.getString and ends in the
 * private show, which builds one framework AlertDialog. The overloads chain from int to String
 * arguments, so the String form of each family makes the real call. Single-button helpers pass no
 * negative text, which leaves that button out. Error dialogs use the platform alert title and OK
 * label. For example, showMessage(context, message, title) adds a null listener, then the platform
 * OK label, then reads the message text, and ends in show with one OK button that only closes the
 * dialog.
 */
package com.mimenix.driverscheck.Utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

import com.mimenix.driverscheck.R;

/**
 * Shows framework alert dialogs and returns them already shown. Listeners may be null; a button
 * without a listener only closes the dialog. The dialogs cannot be cancelled with Back or a touch
 * outside, so the button listeners always run.
 */
public final class CommonDialogs {
    /**
     * No instances; only the static helpers are used.
     */
    private CommonDialogs() {
    }

    /**
     * The positive button is always added. A null title or null negative text leaves that part
     * out, so a negative listener without negative text is never attached.
     */
    private static AlertDialog show(final Context context, final CharSequence message, final CharSequence title,
                                    final CharSequence positive, final OnClickListener positiveListener,
                                    final CharSequence negative, final OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, positiveListener);
        if (title != null) {
            builder.setTitle(title);
        }
        if (negative != null) {
            builder.setNegativeButton(negative, negativeListener);
        }
        // show() creates the dialog and displays it before returning it.
        return builder.show();
    }

    /**
     * Without a listener, the OK button only closes the dialog.
     */
    public static AlertDialog showMessage(final Context context, final int message, final int title) {
        return showMessage(context, message, title, (OnClickListener) null);
    }

    public static AlertDialog showMessage(final Context context, final int message, final int title, final OnClickListener listener) {
        return showMessage(context, message, title, android.R.string.ok, listener);
    }

    /**
     * The String message is used as given; only the title and the button label come from
     * resources.
     */
    public static AlertDialog showMessage(final Context context, final String message, final int title, final int button, final OnClickListener listener) {
        return show(context, message, context.getString(title), context.getString(button), listener, null, null);
    }

    public static AlertDialog showMessage(final Context context, final int message, final int title, final int button, final OnClickListener listener) {
        return showMessage(context, context.getString(message), title, button, listener);
    }

    public static AlertDialog showMessageActions(final Context context, final String message, final int title, final int positive, final int negative,
                                                 final OnClickListener positiveListener) {
        // No negative listener, so the negative button just closes the dialog.
        return showMessageActions(context, message, title, positive, negative, positiveListener, null);
    }

    /**
     * Same as the String form, after reading the message resource.
     */
    public static AlertDialog showMessageActions(final Context context, final int message, final int title, final int positive, final int negative,
                                                 final OnClickListener positiveListener) {
        return showMessageActions(context, context.getString(message), title, positive, negative, positiveListener, null);
    }

    /**
     * Both listeners are passed on, and either may be null.
     */
    public static AlertDialog showMessageActions(final Context context, final int message, final int title, final int positive, final int negative,
                                                 final OnClickListener positiveListener, final OnClickListener negativeListener) {
        return showMessageActions(context, context.getString(message), title, positive, negative, positiveListener, negativeListener);
    }

    public static AlertDialog showMessageActions(final Context context, final String message, final int title, final int positive, final int negative,
                                                 final OnClickListener positiveListener, final OnClickListener negativeListener) {
        // Resolves the title and both button labels here, so the last overload works on text only.
        return showMessageActions(context, message, context.getString(title), context.getString(positive), context.getString(negative),
                positiveListener, negativeListener);
    }

    public static AlertDialog showMessageActions(final Context context, final String message, final String title, final String positive, final String negative,
                                                 final OnClickListener positiveListener, final OnClickListener negativeListener) {
        return show(context, message, title, positive, positiveListener, negative, negativeListener);
    }

    /**
     * Resolves the message, then shows it without a listener.
     */
    public static AlertDialog showMessageError(final Context context, final int message) {
        return showMessageError(context, context.getString(message), null);
    }

    public static AlertDialog showMessageError(final Context context, final String message) {
        return showMessageError(context, message, null);
    }

    public static AlertDialog showMessageError(final Context context, final int message, final OnClickListener listener) {
        return showMessageError(context, context.getString(message), listener);
    }

    /**
     * The title and the button are the platform's alert title and OK strings; there is no second
     * button.
     */
    public static AlertDialog showMessageError(final Context context, final String message, final OnClickListener listener) {
        return show(context, message, context.getString(android.R.string.dialog_alert_title),
                context.getString(android.R.string.ok), listener, null, null);
    }

    /**
     * A hint has no title, only the message and an OK button.
     */
    public static AlertDialog showMessageHint(final Context context, final int message, final OnClickListener listener) {
        return show(context, context.getString(message), null, context.getString(android.R.string.ok), listener, null, null);
    }

    public static AlertDialog showMessageInfo(final Context context, final String message, final String title) {
        // A null title here also leaves the title out, and the OK button only closes the dialog.
        return show(context, message, title, context.getString(android.R.string.ok), null, null, null);
    }

    /**
     * The session (token) has expired; the message asks the user to log in again.
     */
    public static AlertDialog showMessageSessionError(final Context context) {
        return showMessageError(context, R.string.msgBoxSessionTimeout);
    }

    /**
     * The same error dialog as showMessageSessionError, with the unknown-error message and no
     * listener.
     */
    public static AlertDialog showMessageSomethingWrong(final Context context) {
        return showMessageError(context, R.string.msgBoxUnknownErrorMsg);
    }
}
