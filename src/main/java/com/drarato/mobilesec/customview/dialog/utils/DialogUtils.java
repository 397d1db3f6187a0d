/*
 * Builds and shows standard alert dialogs. The warning helpers show a non-cancelable alert with a
 * warning icon and a single button. The confirm helpers all go through the icon-taking
 * createConfirmDialog, and the show variants just call show() on its result.
 */
package com.drarato.mobilesec.customview.dialog.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.drarato.mobilesec.R;

public class DialogUtils {
    /**
     * Takes string resource ids; with setCancelable(false), only the Close button can close it,
     * and that button runs closeListener.
     */
    public static void showWarningDialog(Context c, int titleId, int contentId, DialogInterface.OnClickListener closeListener) {
        new AlertDialog.Builder(c).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(titleId)
                .setMessage(contentId).setPositiveButton(c.getString(R.string.gnr_close), closeListener).show();
    }

    public static void showWarningDialog(Context c, String title, String content, DialogInterface.OnClickListener closeListener) {
        new AlertDialog.Builder(c).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title).setMessage(content)
                .setPositiveButton(c.getString(R.string.gnr_close), closeListener).setCancelable(false).show();
    }

    /**
     * The OK button has no listener, so pressing it just closes the alert.
     */
    public static void showWarningDialog(Context c, String title, String content) {
        new AlertDialog.Builder(c).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
                .setMessage(content).setPositiveButton(c.getString(R.string.gnr_ok), null).show();
    }

    public static void showConfirmDialog(Context c, String title, int messageId, int acceptButtonId, int declineButtonId,
            DialogInterface.OnClickListener acceptedListener) {
        // Icon 0 means the dialog gets no icon.
        createConfirmDialog(c, 0, title, messageId, acceptButtonId, declineButtonId, acceptedListener).show();
    }

    public static void showConfirmDialog(Context c, int iconId, String title, int messageId, int acceptButtonId,
            int declineButtonId, DialogInterface.OnClickListener acceptedListener) {
        createConfirmDialog(c, iconId, title, messageId, acceptButtonId, declineButtonId, acceptedListener).show();
    }

    public static AlertDialog createConfirmDialog(Context c, String title, int messageId, int acceptButtonId, int declineButtonId,
            DialogInterface.OnClickListener acceptedListener) {
        return createConfirmDialog(c, 0, title, messageId, acceptButtonId, declineButtonId, acceptedListener);
    }

    /**
     * The title is a string, while the message and both button labels are resource ids. The
     * decline button has no listener, so it only closes the dialog. Unlike the warnings, this
     * dialog is cancelable, so back closes it without calling acceptedListener.
     */
    public static AlertDialog createConfirmDialog(Context c, int iconId, String title, int messageId, int acceptButtonId,
            int declineButtonId, DialogInterface.OnClickListener acceptedListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);

        builder.setTitle(title).setMessage(messageId).setPositiveButton(acceptButtonId, acceptedListener)
                .setNegativeButton(declineButtonId, null);

        if (iconId != 0) {
            builder.setIcon(iconId);
        }

        // create() returns the dialog without showing it, so a caller can adjust it first.
        return builder.create();
    }
}
