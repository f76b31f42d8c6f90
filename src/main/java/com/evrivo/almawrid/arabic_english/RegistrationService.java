/*
 * Keeps registration rows, each starting with a reference id, in static state behind a single
 * instance, and saves them to shared preferences under the same keys RegistrationHandler uses,
 * without a registered flag. getRegService must run first because it supplies the preferences
 * every load and save uses; each call replaces them. loadFromXml reads the rows into memory,
 * getRegistrationData reads from that copy, and saveRegistrationData updates the copy and writes
 * it straight back.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.SharedPreferences;

public class RegistrationService {

    private static RegistrationService regService=null;

    private static SharedPreferences prefs;

    public static synchronized RegistrationService getRegService(final SharedPreferences pr){
        if(regService==null) regService=new RegistrationService();
        prefs=pr;
        return regService;
    }

    /**
     * Returns false until loadFromXml or saveRegistrationData has filled the rows.
     */
    public static synchronized boolean getRegistrationData(int refid, int[] data) {
        return getRegistrationData(refid, data, registrationData);
    }

    /**
     * zero_data stores 0 instead of refid in the row's first cell, so the row keeps its slot but
     * stops matching refid.
     */
    public synchronized void saveRegistrationData(int refid, int[] data, boolean zero_data){
        registrationData = setRegistrationData(refid, data, registrationData, zero_data);
        saveToXml();
    }

    public synchronized void saveToXml (){
        saveData(registrationData);
    }

    /**
     * Matches rows on cell 0 up to the first null row, then copies cells 1 onward into data only
     * when the row is exactly one int longer than data; true means data was filled.
     */
    public synchronized static boolean getRegistrationData(int refid, int[] data, int[][] regDatas) {
        if (data == null || regDatas == null)
            return false;

        boolean I_have_changed_it = false;
        int regDatasIndex = -1;
        int regDatasLen = regDatas.length;
        for (int i = 0; i < regDatasLen; i++) {
            if (regDatas[i] == null) {
                break;
            }
            if (regDatas[i][0] == refid) {
                regDatasIndex = i;
                break;
            }
        }
        if (-1 != regDatasIndex) {
            if (regDatas[regDatasIndex].length == data.length + 1) {
                for (int i = 0; i < data.length; i++) {
                    data[i] = regDatas[regDatasIndex][i + 1];
                }
                I_have_changed_it = true;
            }
        }
        return I_have_changed_it;
    }

    /**
     * Reuses the first null slot or the row with a matching refid, otherwise grows the array by
     * one; a new slot holds four ints and is filled only by three-int data. Returns the possibly
     * new array, which callers must keep, as saveRegistrationData does.
     */
    public synchronized static int[][] setRegistrationData(int refid, int[] data, int[][] regDatas, boolean getZeroData) {
        if (data == null)
            return regDatas;

        if (regDatas == null) {
            regDatas = new int[1][];
        }
        int regDatasIndex = -1;
        int regDatasLen = regDatas.length;
        for (int i = 0; i < regDatasLen; i++) {
            if (regDatas[i] == null) {
                regDatasIndex = i;
                break;
            }
            if (regDatas[i][0] == refid) {
                regDatasIndex = i;
                break;
            }
        }
        if (-1 == regDatasIndex) {
            int[][] reg_data = new int[regDatas.length + 1][];
            for (int i = 0; i < regDatasLen; i++) {
                reg_data[i] = regDatas[i];
            }
            regDatasIndex = regDatas.length;

            regDatas = reg_data;
        }
        if (regDatas[regDatasIndex] == null) {
            regDatas[regDatasIndex] = new int[4];
        }
        if (regDatas[regDatasIndex].length == data.length + 1) {
            regDatas[regDatasIndex][0] = getZeroData ? 0 : refid;
            for (int i = 0; i < data.length; i++) {
                regDatas[regDatasIndex][i + 1] = data[i];
            }
        }
        return regDatas;
    }

    /**
     * Writes "ArraySize", each row's length under "Arr"+i and its cells under "Arr"+i+j, then
     * commits synchronously.
     */
    private synchronized static void saveData(int[][] regDatas) {
        SharedPreferences.Editor editor = prefs.edit();

        if (regDatas == null) {
            editor.putInt("ArraySize", 0);
        } else {
            editor.putInt("ArraySize", regDatas.length);
            for (int i = 0; i < regDatas.length; i++) {
                if (regDatas[i] == null) {
                    editor.putInt("Arr" + i, 0);
                } else {
                    editor.putInt("Arr" + i, regDatas[i].length);
                    for (int j = 0; j < regDatas[i].length; j++) {
                        editor.putInt("Arr" + i + j, regDatas[i][j]);
                    }
                }
            }
        }
        editor.commit();
    }

    private static int[][] registrationData;

    public synchronized void loadFromXml(){
        registrationData=getData();
    }

    /**
     * Reads back the layout saveData wrote; a stored size of 0 returns null.
     */
    private synchronized static int[][] getData() {

        int regDatasLen = prefs.getInt("ArraySize", 0);
        int[][] regDatas = null;
        if (regDatasLen > 0) {
            regDatas = new int[regDatasLen][];
        }
        for (int i = 0; i < regDatasLen; i++) {
            int regDataLen = prefs.getInt("Arr" + i, 0);
            regDatas[i] = new int[regDataLen];
            for (int j = 0; j < regDataLen; j++) {
                regDatas[i][j] = prefs.getInt("Arr" + i + j, 0);
            }
        }
        return regDatas;
    }

}
