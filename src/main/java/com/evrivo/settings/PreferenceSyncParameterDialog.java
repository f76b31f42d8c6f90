/*
 * Collects sync account credentials in a preference dialog, checks them against the sync server on
 * a background thread and stores them only when the server accepts them. getDialog builds the
 * AlertDialog and the shared click listener. showDialog shows that dialog and then routes the OK
 * button to the same listener, so a failed check leaves the dialog open. On each click, a changed
 * password is digested, an AsyncTask asks SyncClient whether the credentials are accepted, and
 * onPostExecute either dismisses the dialog or shows an error in the same view. On success the
 * credentials go into the shared preferences, both sync times are reset to 0 and the application's
 * launcher runs a sync.
 */
package com.evrivo.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrivo.almawrid.arabic_english.EvriVoApplication;
import com.evrivo.almawrid.arabic_english.R;
import com.evrivo.sync.SyncClient;

import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;

public class PreferenceSyncParameterDialog extends DialogPreference {
    /**
     * Opened once in the constructor from the private "evrivo_settings" file; it holds sync_email,
     * sync_pass, last_sync and last_sync_favorites, which the background task reads and writes.
     */
    public SharedPreferences prefs;
    /**
     * Set by getDialog and called by the button handler in showDialog, so getDialog must run
     * before that handler fires; each new dialog replaces it.
     */
    private DialogInterface.OnClickListener listener;

    public PreferenceSyncParameterDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        prefs = context.getSharedPreferences("evrivo_settings", Context.MODE_PRIVATE);
    }

    public PreferenceSyncParameterDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        prefs = context.getSharedPreferences("evrivo_settings", Context.MODE_PRIVATE);
    }

    @Override
    public Dialog getDialog() {
        // The listener looks up the username, password, progress and error views in this view by
        // id on every click, so it always reads the text currently typed.
        final View textEntryView = LayoutInflater.from(getContext()).inflate(R.layout.preference_dialog_sync_param, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(textEntryView);
        builder.setTitle(R.string.settings_sync_dialog_title);
        builder.setMessage(R.string.settings_sync_dialog_message);

        EditText username = (EditText) textEntryView.findViewById(R.id.username_edit);
        username.setText(prefs.getString("sync_email", ""));

        ((EditText) textEntryView.findViewById(R.id.password_edit)).setText(prefs.getString("sync_pass", ""));
        // Captured once, when the dialog is built: if the password field still holds this stored
        // value it is sent unchanged rather than digested a second time; any edit makes it a new
        // password.
        final String lastPassw = prefs.getString("sync_pass", "");

        listener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                final String text = ((EditText) textEntryView.findViewById(R.id.username_edit)).getText().toString();
                String passw = ((EditText) textEntryView.findViewById(R.id.password_edit)).getText().toString();

                ProgressBar progress = (ProgressBar) textEntryView.findViewById(R.id.auth_progress);
                ((TextView) textEntryView.findViewById(R.id.error)).setVisibility(View.GONE);

                // Every result branch in onPostExecute hides the progress bar again.
                progress.setVisibility(View.VISIBLE);
                // A changed password is stored and sent as its MD5 digest
                String newPassw = lastPassw;
                if (!passw.equals(lastPassw)) {
                    try {
                        // getBytes uses the platform default charset, so the digest depends on
                        // that encoding for non-ASCII passwords.
                        byte[] digest = MessageDigest.getInstance("MD5").digest(passw.getBytes());
                        newPassw = new String(digest);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                }
                // The anonymous task can only capture final locals, so the chosen password is
                // copied into a final variable here.
                final String taskPass = newPassw;

                @SuppressWarnings("unchecked")
                AsyncTask<Void, Void, AUTH_STATUS> async = new AsyncTask<Void, Void, AUTH_STATUS>() {

                    @Override
                    protected AUTH_STATUS doInBackground(Void... params) {
                        try {
                            AUTH_STATUS isAuth;
                            SyncClient syncClient = new SyncClient(new URI(getContext().getString(R.string.sync_uri)), text, taskPass);
                            if (syncClient.isAuth()) {
                                // Credentials are written only after isAuth succeeds, so a
                                // rejected or failed attempt leaves the stored email and password
                                // untouched; commit writes synchronously before the sync starts
                                // reading prefs.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("sync_email", text);
                                editor.putString("sync_pass", taskPass);
                                editor.putLong("last_sync", 0);
                                editor.putLong("last_sync_favorites", 0);
                                editor.commit();
                                Log.d("true auth", "good auth");
                                // The account is new or checked again: sync from the times just reset
                                ((EvriVoApplication) getContext().getApplicationContext()).getLauncher().sync(syncClient, prefs);
                                isAuth = AUTH_STATUS.AUTH;
                            } else {
                                Log.d("errorauth", "error auth");
                                isAuth = AUTH_STATUS.NOT_AUTH;
                            }
                            return isAuth;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return AUTH_STATUS.CONNECTION_REFUSE;
                        }
                    }

                    @Override
                    protected void onPostExecute(AUTH_STATUS result) {
                        if (result == AUTH_STATUS.AUTH) {
                            progress.setVisibility(View.GONE);
                            dialog.dismiss();
                        } else if (result == AUTH_STATUS.NOT_AUTH) {
                            progress.setVisibility(View.GONE);
                            ((TextView) textEntryView.findViewById(R.id.error)).setText(R.string.settings_sync_dialog_error_auth);
                            ((TextView) textEntryView.findViewById(R.id.error)).setVisibility(View.VISIBLE);

                        } else if (result == AUTH_STATUS.CONNECTION_REFUSE) {
                            progress.setVisibility(View.GONE);
                            ((TextView) textEntryView.findViewById(R.id.error)).setText(R.string.settings_sync_dialog_error_connection);
                            ((TextView) textEntryView.findViewById(R.id.error)).setVisibility(View.VISIBLE);

                        }
                        super.onPostExecute(result);
                    }

                };

                async.execute();
            }
        };

        builder.setPositiveButton(getContext().getString(android.R.string.ok), listener);

        return builder.create();
    }

    @Override
    protected void showDialog(Bundle state) {
        // Each call builds a fresh dialog and a fresh listener through getDialog.
        AlertDialog d = (AlertDialog) getDialog();
        d.show();

        // Replace the default handler so the dialog stays open until authorization succeeds
        Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
        // getButton returns the button only after show() has created the dialog, so the handler is
        // replaced after d.show().
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The listener ignores the which argument, so 0 is passed.
                listener.onClick(d, 0);
            }
        });
    }

    private enum AUTH_STATUS {
        CONNECTION_REFUSE, NOT_AUTH, AUTH
    }

    /**
     * Runs the first Callable in the background and turns any exception it throws into false.
     */
    private class AuthTask extends AsyncTask<Callable<Boolean>, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Callable<Boolean>... params) {
            Boolean b;
            try {
                b = params[0].call();
            } catch (Exception e) {
                b = false;
                e.printStackTrace();
            }
            return b;
        }
    }

}
