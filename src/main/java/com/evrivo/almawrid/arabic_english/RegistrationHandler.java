/*
 * Keeps registration records, rows of ints whose first cell is a reference id, plus a registered
 * flag, and mirrors them in the "Start" shared preferences. A handler made with a context loads
 * the stored rows on creation and writes them back after each set, delete or flag change; a
 * handler with no context stays in memory only. getInstance hands out a shared handler,
 * getReadOnlyInstance a detached copy, and every public instance method is synchronized on the
 * handler.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class RegistrationHandler {
    /**
     * Sole key of instanceMap, so every non-null context maps to the same handler, built from the
     * first context passed.
     */
    private static final int ALL_EQUALS = 1;
    private int[][] registrationData;
    private boolean registered;

    private static HashMap<Integer, RegistrationHandler> instanceMap = null;
    private static RegistrationHandler instance = null;

    private Context context;

    private RegistrationHandler(Context context) {
        this.context = context;
        if (context != null) {
            loadData(context.getSharedPreferences("Start", 0));
        }
    }

    /**
     * A null context returns a separate shared in-memory handler; any other context returns the
     * one stored under ALL_EQUALS.
     */
    public static RegistrationHandler getInstance(Context context) {
        RegistrationHandler hndlr;

        if (context == null) {
            if (instance == null) {
                instance = new RegistrationHandler(null);
            }
            hndlr = instance;
        } else {
            if (instanceMap == null) {
                instanceMap = new HashMap<Integer, RegistrationHandler>(1);
            }

            hndlr = instanceMap.get(ALL_EQUALS);
            if (hndlr == null) {
                hndlr = new RegistrationHandler(context);
                instanceMap.put(ALL_EQUALS, hndlr);
            }
        }
        return hndlr;
    }

    /**
     * The copy has no context, so changes to it are never saved, and its rows are cloned so edits
     * to it leave the shared handler's rows untouched.
     */
    public static RegistrationHandler getReadOnlyInstance(Context context) {
        RegistrationHandler origHndlr = getInstance(context);

        RegistrationHandler readOnlyHndlr = new RegistrationHandler(null);

        if (origHndlr.registrationData != null) {
            int len = origHndlr.registrationData.length;
            readOnlyHndlr.registrationData = new int[len][];

            for (int i = 0; i < len; i++) {
                readOnlyHndlr.registrationData[i] = origHndlr.registrationData[i].clone();
            }
        }
        readOnlyHndlr.registered = origHndlr.registered;

        return readOnlyHndlr;
    }

    /**
     * Scans rows up to the first null row for one whose cell 0 equals refid, and copies the rest
     * of that row into data only when the row holds exactly data.length + 1 ints; returns true
     * only then. For a stored row {7, 4, 5, 6}, refid 7 and a three-int array, data becomes {4, 5,
     * 6}.
     */
    public synchronized boolean getRegistrationData(int refid, int[] data) {
        if (data == null || registrationData == null)
            return false;

        boolean I_have_changed_it = false;
        int regDatasIndex = -1;
        int regDatasLen = registrationData.length;
        for (int i = 0; i < regDatasLen; i++) {
            if (registrationData[i] == null) {
                break;
            }
            if (registrationData[i][0] == refid) {
                regDatasIndex = i;
                break;
            }
        }
        if (-1 != regDatasIndex) {
            if (registrationData[regDatasIndex].length == data.length + 1) {
                for (int i = 0; i < data.length; i++) {
                    data[i] = registrationData[regDatasIndex][i + 1];
                }
                I_have_changed_it = true;
            }
        }
        return I_have_changed_it;
    }

    public synchronized void setRegistrationData(int refid, int[] data) {
        registrationData = setRegistrationData(refid, data, registrationData, false);
        if (context != null) {
            saveData(registrationData, context.getSharedPreferences("Start", 0));
        }
    }

    /**
     * Keeps the row but overwrites it with {0, 0, 0, 0}, so the refid no longer matches; a refid
     * not yet present gets a new zeroed row appended.
     */
    public synchronized void deleteRegistrationData(int refid) {
        registrationData = setRegistrationData(refid, new int[]{0, 0, 0}, registrationData, true);
        if (context != null) {
            saveData(registrationData, context.getSharedPreferences("Start", 0));
        }
    }

    public synchronized boolean isRegistered() {
        return registered;
    }

    public synchronized void setRegistered(boolean registered) {
        this.registered = registered;
        if (context != null) {
            saveData(registrationData, context.getSharedPreferences("Start", 0));
        }
    }


    public synchronized void reload() {
        if (context != null) {
            loadData(context.getSharedPreferences("Start", 0));
        }
    }


    /**
     * Stored layout: "ArraySize" holds the row count, "Arr"+i the length of row i, "Arr"+i+j its
     * cells and "r" the flag; commit writes synchronously.
     */
    private void saveData(int[][] registrationData, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();

        if (registrationData == null) {
            editor.putInt("ArraySize", 0);
        } else {
            editor.putInt("ArraySize", registrationData.length);
            for (int i = 0; i < registrationData.length; i++) {
                if (registrationData[i] == null) {
                    editor.putInt("Arr" + i, 0);
                } else {
                    editor.putInt("Arr" + i, registrationData[i].length);
                    for (int j = 0; j < registrationData[i].length; j++) {
                        editor.putInt("Arr" + i + j, registrationData[i][j]);
                    }
                }
            }
            editor.putBoolean("r", isRegistered());
        }
        editor.commit();
    }

    private void loadData(SharedPreferences prefs) {
        int regDatasLen = prefs.getInt("ArraySize", 0);
        int[][] registrationData = null;
        if (regDatasLen > 0) {
            registrationData = new int[regDatasLen][];
        }


        // Rebuilds each row with the length saveData stored for it; a stored size of 0 leaves
        // registrationData null.
        for (int i = 0; i < regDatasLen; i++) {
            int regDataLen = prefs.getInt("Arr" + i, 0);
            registrationData[i] = new int[regDataLen];
            for (int j = 0; j < regDataLen; j++) {
                registrationData[i][j] = prefs.getInt("Arr" + i + j, 0);
            }
        }

        registered = prefs.getBoolean("r", false);

        this.registrationData = registrationData;
    }

    /**
     * Null data leaves the array unchanged. Otherwise it picks the first null slot or the row
     * whose cell 0 equals refid, growing the array by one if neither exists. A new slot gets four
     * ints and is filled only when its length is data.length + 1, so it takes only three-int data;
     * cell 0 becomes refid, or 0 when getZeroData is set. From a null array, refid 7 and {4, 5, 6}
     * give [{7, 4, 5, 6}].
     */
    private int[][] setRegistrationData(int refid, int[] data, int[][] registrationData, boolean getZeroData) {
        if (data == null)
            return registrationData;

        if (registrationData == null) {
            registrationData = new int[1][];
        }
        int regDatasIndex = -1;
        int regDatasLen = registrationData.length;
        for (int i = 0; i < regDatasLen; i++) {
            if (registrationData[i] == null) {
                regDatasIndex = i;
                break;
            }
            if (registrationData[i][0] == refid) {
                regDatasIndex = i;
                break;
            }
        }
        if (-1 == regDatasIndex) {
            int[][] reg_data = new int[registrationData.length + 1][];
            for (int i = 0; i < regDatasLen; i++) {
                reg_data[i] = registrationData[i];
            }
            regDatasIndex = registrationData.length;

            registrationData = reg_data;
        }
        if (registrationData[regDatasIndex] == null) {
            registrationData[regDatasIndex] = new int[4];
        }
        if (registrationData[regDatasIndex].length == data.length + 1) {
            registrationData[regDatasIndex][0] = getZeroData ? 0 : refid;
            for (int i = 0; i < data.length; i++) {
                registrationData[regDatasIndex][i + 1] = data[i];
            }
        }
        return registrationData;
    }


}
