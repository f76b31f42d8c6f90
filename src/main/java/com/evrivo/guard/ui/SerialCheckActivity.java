/*
 * Interactive serial check, started with the serial in the "sn" extra. It shows a confirmation
 * dialog; on OK it sends the request through HttpEngine behind a progress dialog. It then either
 * finishes at once with a result code or first shows an explanatory dialog. Every exit goes
 * through sendResult, which puts a boolean "ui" extra into the returned intent. The send flag
 * makes leaving without an answer still return RETURN_NONE from onStop.
 */
package com.evrivo.guard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evrivo.almawrid.arabic_english.R;
import com.evrivo.guard.HttpEngine;
import com.evrivo.guard.Request;
import com.evrivo.guard.RequestUtils;

public class SerialCheckActivity extends Activity {

    private static final int DIALOG_MAIN = 1;
    private static final int DIALOG_REFUND = 2;
    private static final int DIALOG_STOLEN = 3;
    private static final int DIALOG_NO_INFO = 4;
    private static final int DIALOG_GOOD = 5;
    private static final int DIALOG_ILLEGAL_REQUEST = 6;
    private static final int DIALOG_ERROR_INET = 7;

    /**
     * Result codes for setResult: success, error after an info dialog, or none when the check
     * could not complete.
     */
    public static final int RETURN_SUCCES = 251;
    public static final int RETURN_ERROR = 151;
    public static final int RETURN_NONE = 351;

    private String serial;
    private int typeDict;

    /**
     * True once a result has been sent or an info dialog has been built; it keeps onStop from
     * sending a second result.
     */
    private boolean send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        serial = intent.getStringExtra("sn");
        typeDict = intent.getIntExtra("type", 0);
        send = false;
        // Dialogs are created by id through onCreateDialog, and the framework reuses a dialog once
        // it has been created for an id.
        showDialog(DIALOG_MAIN);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_MAIN:
                dialog = getMainDialog();
                break;
            case DIALOG_NO_INFO:
                dialog = getInfoDialog(R.string.serial_answer_no_info, true);
                break;
            case DIALOG_REFUND:
                dialog = getInfoDialog(R.string.serial_answer_refund, false);
                break;
            case DIALOG_STOLEN:
                dialog = getInfoDialog(R.string.serial_answer_stolen, false);
                break;
            case DIALOG_ILLEGAL_REQUEST:
                dialog = getInfoDialog(R.string.serial_answer_illegal_request, true);
                break;
            case DIALOG_ERROR_INET:
                dialog = getInfoDialog(R.string.serial_answer_error_inet, true);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private Dialog getMainDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SerialCheckActivity.this);
        builder.setTitle(R.string.shdd_info);
        builder.setMessage(R.string.serial_ckeck_msg);
        builder.setPositiveButton(R.string.shdd_not_base_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkSerial();
            }
        });
        // Not cancelable, so OK is the only choice; leaving the activity instead is handled in
        // onStop.
        builder.setCancelable(false);

        return builder.create();
    }

    /**
     * Both OK and cancel finish with RETURN_ERROR. showUi becomes the "ui" extra: true for the
     * no-info, illegal-request and network-error dialogs, false for refund and stolen.
     */
    private Dialog getInfoDialog(int msgRes, final boolean showUi) {
        // Set when the dialog is built, so onStop sends nothing while it is open and the activity
        // waits for the dialog to be answered.
        send = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(SerialCheckActivity.this);
        builder.setTitle(R.string.shdd_info);
        builder.setMessage(msgRes);
        builder.setPositiveButton(R.string.shdd_not_base_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendResult(RETURN_ERROR, showUi);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sendResult(RETURN_ERROR, showUi);
            }
        });
        return builder.create();
    }

    private void sendResult(int codeReturn, boolean showSerialUi) {
        // Reuses the launching intent, so the caller gets its original extras back plus "ui".
        Intent intent = getIntent();
        intent.putExtra("ui", showSerialUi);
        setResult(codeReturn, intent);
        // Set before finish, so the onStop that follows finish does not send a second result.
        send = true;
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Если активити останавливается, а результат ещё не отправлен (send == false),
        // автоматически отправляем RETURN_NONE, как будто нажата кнопка ОК.
        if (!send) {
            // For example, pressing Home on the first dialog closes the activity with RETURN_NONE
            // and "ui" true.
            sendResult(RETURN_NONE, true);
        }
    }

    private void checkSerial() {
        // Indeterminate, and dismissed first thing when the reply arrives.
        final ProgressDialog mProgress = ProgressDialog.show(this, null, getString(R.string.shdd_direction_weit_title), true);
        final Request reqest = RequestUtils.createChekSerialNumberRequest(this, serial);
        HttpEngine ht = new HttpEngine();
        // A Handler built without a looper binds to the current thread's looper, here the UI
        // thread that created the activity.
        ht.sendRequest(reqest, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    mProgress.dismiss();

                    if (msg.what == HttpEngine.ANSWER_OK) {
                        String answer = (String) msg.obj;
                        // A non-numeric answer throws and ends in the catch with RETURN_NONE.
                        int result = Integer.parseInt(answer.trim());

                        Log.i("EvriVo", "Guard answer:" + result);
                        // Unchecked, correct and not-found answers succeed, -1 returns none, and
                        // wrong or refunded serials show an explanatory dialog first.
                        switch (result) {
                            case HttpEngine.SERIAL_NO_CHECK:
                            case HttpEngine.SERIAL_CORRECT:
                                sendResult(RETURN_SUCCES, true);
                                break;
                            case HttpEngine.SERIAL_NO_CORRECT:
                                // Answer 0 shows the stolen message, which then finishes with
                                // RETURN_ERROR and "ui" false.
                                showDialog(DIALOG_STOLEN);
                                break;
                            case HttpEngine.SERIAL_ILLEGAL_STATE_REQUEST:
                                sendResult(RETURN_NONE, true);
                                break;
                            case HttpEngine.SERIAL_REFUND:
                                showDialog(DIALOG_REFUND);
                                break;
                            case HttpEngine.SERIAL_NO_FOUND:
                                sendResult(RETURN_SUCCES, true);
                                break;
                        }
                    } else if (msg.what == HttpEngine.ANSWER_ERR) {
                        // No usable reply, such as a network failure or an empty body, returns
                        // none with "ui" true.
                        sendResult(RETURN_NONE, true);
                    }

                } catch (Exception e) {
                    sendResult(RETURN_NONE, true);
                }
            }
        });

    }
}
