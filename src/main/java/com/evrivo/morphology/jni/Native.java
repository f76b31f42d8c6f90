/*
 * JNI binding to a native morphology engine. load must bring in the library before any native
 * method runs, and the synchronized methods serialize calls on one instance.
 */
package com.evrivo.morphology.jni;

public class Native {

    private long corePtr;

    public synchronized native int open(String path, String morphoId);

    public synchronized native void close();

    public synchronized native String[] getBaseForms(String word);

    public synchronized native int getHeaderInt(int index);

    public synchronized native String getInfo(int index);

    private static volatile boolean loaded;

    public static synchronized void load(String morphoJniPath) {
        // loaded is set only after System.load returns, so later calls do nothing and a failed
        // load can be tried again.
        if (!loaded) {
            System.load(morphoJniPath);
            loaded = true;
        }
    }
}
