/*
 * Shows an info dialog until the user accepts it with its check box ticked, which stores a flag in
 * the "load" preferences so the dialog never appears again. show returns false when that flag is
 * already set and true otherwise. The last created dialog is kept in a static field so hideDialog
 * can dismiss it from elsewhere. Pressing OK and cancelling the dialog both just dismiss it
 * through sendResult.
 */
package com.evrivo.almawrid.arabic_english;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class Mobile {
    private static final String PREFERENCES_LOAD = "load";
    private static final String PREFERENCE_LOAD_ACCEPTED = "load.accepted";

    /**
     * Static, so only the most recently shown dialog can be closed by hideDialog.
     */
    private static AlertDialog dialog;

    private static OnAcceptTo mListener = null;


    private static void accept(int codeResult) {
        if (mListener != null) {
            mListener.onAcceptTo(codeResult);
        }
    }

    public static void hideDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static boolean show(final Activity ctx) {
        final SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES_LOAD, Context.MODE_PRIVATE);

        final boolean alreadyAccepted = preferences.getBoolean(PREFERENCE_LOAD_ACCEPTED, false);

        if (alreadyAccepted) {
            return false;
        } else {
            AlertDialog.Builder mDialog = new AlertDialog.Builder(ctx);
            View v = LayoutInflater.from(ctx).inflate(R.layout.info_message, null);

            final CheckBox chek = (CheckBox) v.findViewById(R.id.chek);
            final TextView text = (TextView) v.findViewById(R.id.message);

            int res = R.string.info_mobile_message;
            try {
                // Build.VERSION.SDK is a string; on API level 8 or later the alternate message is
                // used, and a value that does not parse keeps the default text.
                if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
                    res = R.string.info_mobile_message_update;
                }
            } catch (NumberFormatException ex) {
            }
            text.setText(res);
            mDialog.setView(v);
            mDialog.setTitle(R.string.info_mobile_accept_title);

            mDialog.setCancelable(true);
            mDialog.setPositiveButton(R.string.shdd_register_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    if (chek.isChecked()) {
                        // Acceptance is only saved when the box is ticked; OK without it dismisses
                        // the dialog and it shows again on the next call.
                        preferences.edit().putBoolean(PREFERENCE_LOAD_ACCEPTED, true).commit();
                    }
                    sendResult(dialog, Activity.RESULT_OK, ctx);
                }
            });
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    sendResult(dialog, Activity.RESULT_CANCELED, ctx);
                }
            });
            // The dialog is not shown for a finishing activity, yet show still returns true in
            // that case.
            if (!ctx.isFinishing()) {
                dialog = mDialog.create();
                dialog.show();
            }
            return true;
        }
    }

    private static void sendResult(DialogInterface dialog, int postivie, Activity app) {
        refuse(dialog);
    }

    private static void refuse(DialogInterface dialog) {
        dialog.dismiss();
    }

    interface OnAcceptTo {
        void onAcceptTo(int res);
    }
}
