/*
 * Runs a background serial-number check against the server and updates the stored licence state
 * from its answer. checkSerialGuard builds the request through RequestUtils and hands it to
 * HttpEngine. On the main-thread reply it either stamps the current time as the last activation or
 * wipes the serial and registration data, and in every outcome it then posts the caller's message.
 * isNeedChekActivation reads the same preference keys, "sn" and "lastActivation", to decide when a
 * new check is due.
 */
package com.evrivo.guard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.evrivo.almawrid.arabic_english.R;
import com.evrivo.almawrid.arabic_english.RegistrationHandler;
import com.evrivo.almawrid.arabic_english.Start;
import com.evrivo.almawrid.arabic_english.Utils;

public class Helper {

    /**
     * Ninety days in milliseconds: 86,400,000 per day times 30 times 3 gives 7,776,000,000, and
     * the L suffix keeps the product in long arithmetic.
     */
    private static final long THREE_MONATE = 86400000L * 30 * 3;

    public static void checkSerialGuard(Context run, String sn, final Handler requestHandler) {
        final Context ctx = run;
        // Obtained up front and bound to the caller's handler, this message carries no data and is
        // sent once whatever the answer, so the caller learns only that the check finished.
        final Message msg = Message.obtain(requestHandler);
        final Request reqest = RequestUtils.createChekSerialNumberRequest(ctx, sn);
        HttpEngine ht = new HttpEngine();
        // The reply handler is bound to the main looper, so the preference writes and registration
        // changes below run on the UI thread.
        ht.sendRequest(reqest, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msgGuard) {
                super.handleMessage(msgGuard);
                try {

                    if (msgGuard.what == HttpEngine.ANSWER_OK) {
                        String answer = (String) msgGuard.obj;
                        // A null or non-numeric answer throws here and falls to the catch, which
                        // still notifies the caller.
                        int result = Integer.parseInt(answer.trim());

                        Log.i("EvriVo", "Guard answer:" + result);
                        switch (result) {
                            case HttpEngine.SERIAL_NO_CHECK:
                            case HttpEngine.SERIAL_CORRECT:
                            case HttpEngine.SERIAL_NO_FOUND:
                                // Unchecked, correct and not-found answers all count as a
                                // successful activation and restart the ninety-day timer.
                                saveLastActivation(ctx, System.currentTimeMillis());
                                break;

                            case HttpEngine.SERIAL_REFUND:
                            case HttpEngine.SERIAL_NO_CORRECT:
                                removeSerialNumber(ctx);
                                break;

                            // The locally produced -1 and any other code leave the stored state
                            // untouched.
                            default:
                                break;
                        }

                        msg.sendToTarget();
                    } else {
                        msg.sendToTarget();
                    }

                } catch (Exception e) {
                    msg.sendToTarget();
                }
            }
        });
    }

    private static void removeSerialNumber(Context ctx) {
        // Storing null for "sn" makes isNeedChekActivation return false from then on, so no
        // further periodic check runs until a serial is saved again.
        saveSn(ctx, null);
        saveLastActivation(ctx, 0);
        
        RegistrationHandler reHandler = RegistrationHandler.getInstance(ctx.getApplicationContext());
        reHandler.setRegistered(false);

        String dict11 = ctx.getString(R.string.shdd_id_dictonary_part1);
        reHandler.deleteRegistrationData(Utils.getDictId(dict11));

        String dict2 = ctx.getString(R.string.shdd_id_dictonary_part2);
        // The second dictionary id is optional; an empty resource string skips its deletion.
        if (!TextUtils.isEmpty(dict2)) {
            reHandler.deleteRegistrationData(Utils.getDictId(dict2));
        }
        reHandler.reload();
    }


    /**
     * Writes synchronously with commit and returns whether the write succeeded.
     */
    public static boolean saveSn(Context ctx, String sn) {
        SharedPreferences.Editor editor = Start.getPreferences(ctx).edit();
        editor.putString("sn", sn);
        return editor.commit();
    }

    public static boolean saveLastActivation(Context ctx, long data) {
        SharedPreferences.Editor editor = Start.getPreferences(ctx).edit();
        editor.putLong("lastActivation", data);
        return (editor.commit());
    }

    public static boolean isNeedChekActivation(Context ctx) {
        SharedPreferences pref = Start.getPreferences(ctx);
        // True only when a serial is stored and the last activation is over ninety days old; a
        // lastActivation that was never set reads as 0, so the elapsed time is the whole current
        // timestamp and a check is due.
        return (pref.getString("sn", null) != null && isMore3monate(ctx));
    }

    private static boolean isMore3monate(Context ctx) {
        SharedPreferences pref = Start.getPreferences(ctx);
        long lastActivation = pref.getLong("lastActivation", 0);
        long data = System.currentTimeMillis() - lastActivation;
        // A strict comparison, so exactly ninety days does not yet trigger a check.
        return data > THREE_MONATE;
    }
}
