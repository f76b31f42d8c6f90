/*
 * Builds the serial-check request and supplies what it needs: a stable device identifier and
 * Blowfish encryption with a fixed key. getDeviceId derives a UUID once and caches it both in a
 * static field and in preferences, so later calls and later launches send the same value.
 * cryptoWithBlowFish encrypts or decrypts with a fresh Blowfish instance per call; Request uses it
 * for parameters and HttpEngine for answers.
 */
package com.evrivo.guard;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evrivo.almawrid.arabic_english.Start;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class RequestUtils {


    protected static final String PREFS_DEVICE_ID = "device_id";
    protected static UUID uuid;
    private static final String TEST_SERIAL_NUMBER = "A10252-12345-54321-98765";

    public static Request createChekSerialNumberRequest(Context context, String value) {

        Request request = new Request(Request.Type.HTTP_GET);

        String imei = getDeviceId(context);

        // The order fixes the query string: protocol, then p1 as the encrypted device id, p2 as
        // the plain device model, and p3 as the encrypted serial.
        request.addParam("protocol", "3", false);
        request.addParam("p1", Blowfish.prepareStr(imei), true);
        request.addParam("p2", Build.MODEL, false);
        request.addParam("p3", Blowfish.prepareStr(value), true);


        return request;
    }

    public static String getDeviceId(Context context) {
        // The static cache means preferences and system services are consulted only on the first
        // call in a process.
        if (uuid == null) {
            final SharedPreferences prefs = Start.getPreferences(context);
            final String id = prefs.getString(PREFS_DEVICE_ID, null);

            if (id != null) {
                uuid = UUID.fromString(id);
            } else {
                // Fallback chain: telephony device id, then Wi-Fi MAC, then ANDROID_ID, then a
                // random UUID. The first three give name-based UUIDs, so the same source always
                // yields the same id.
                String androidId = null;
                final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                try {
                    // Null, empty and one fixed all-zero id are rejected and fall through to the
                    // Wi-Fi MAC.
                    if (deviceId != null && !(deviceId.equals("0000000000000") || TextUtils.isEmpty(deviceId))) {
                        uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
                    } else {
                        final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        String WLANMAC;
                        if (wm != null && wm.getConnectionInfo() != null && (WLANMAC = wm.getConnectionInfo().getMacAddress()) != null) {
                            uuid = UUID.nameUUIDFromBytes(WLANMAC.getBytes("utf8"));
                        } else {
                            androidId = Settings.Secure.getString(context.getContentResolver(),
                                    Settings.Secure.ANDROID_ID);

                            // One fixed ANDROID_ID value is rejected as well and falls through to
                            // a random UUID.
                            if (androidId != null && !("9774d56d682e549c".equals(androidId)) ) {
                                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {
                                uuid = UUID.randomUUID();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception inside the chain ends in a random id, which is then persisted
                    // like the others.
                    uuid = UUID.randomUUID();
                }
                // Persisting matters most for the random cases, which would otherwise change on
                // every launch.
                prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
            }
        }
        return uuid.toString();
    }

    /**
     * Builds the same 56 bytes on every call from a polynomial in the index reduced modulo 256, so
     * requests encrypted here and answers decrypted in HttpEngine share one key.
     */
    private static byte[] getKey() {
        byte[] result = new byte[56];
        for (int j = 0; j < result.length; j++)
            result[j] = (byte) (((j * j * j) - (j * 2 * j) + (j * 7)) % 256);

        return result;
    }

    /**
     * Returns null if the string cannot be encoded as UTF-8.
     */
    public static byte[] cryptoWithBlowFish(String data, boolean cript) {
        byte[] result = null;
        try {
            result = cryptoWithBlowFish(data.getBytes("UTF-8"), cript);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * cript true encrypts and false decrypts; any exception is logged and null is returned
     * instead.
     */
    public static byte[] cryptoWithBlowFish(byte[] data, boolean cript) {
        Blowfish blowfish = new Blowfish();
        try {
            blowfish.initialize(getKey());
            return blowfish.crypt(data, cript);

        } catch (BlowfishException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
