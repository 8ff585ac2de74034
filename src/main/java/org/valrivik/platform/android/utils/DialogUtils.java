package org.valrivik.platform.android.utils;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * A message with an OK button; onDismiss runs however the dialog goes away.
     */
    public static void alert(Context context, String title, String message, Runnable onDismiss) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> onDismiss.run())
                .show();
    }
}
