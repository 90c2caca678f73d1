/*
 * Builds a dialog with a title, a message and one positive button. show opens it and then takes
 * over the button's clicks, so the dialog stays open until the listener calls dismiss.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/** A message dialog with one button; the button hands itself and this dialog to the listener, which dismisses it. */
public class AlertDialogView {
    public interface ConfirmDialogListener {
        void onConfirm(View view, AlertDialogView dialog);
    }

    private final AlertDialog dialog;
    private final ConfirmDialogListener listener;

    /**
     * Package-private; AlertDialogs.show builds it and shows it. A cancelable dialog can also
     * close on back press without reaching the listener.
     */
    AlertDialogView(Context context, boolean cancelable, String title, String message, String button,
                    ConfirmDialogListener listener) {
        this.listener = listener;
        dialog = new AlertDialog.Builder(context)
                .setCancelable(cancelable)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .create();
    }

    void show() {
        dialog.show();
        // The button exists only after show, and a click listener set on it replaces the dialog's
        // own closing on click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> listener.onConfirm(view, this));
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
