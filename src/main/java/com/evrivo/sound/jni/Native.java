/*
 * Java front end to a native library: load must succeed once per process before any native method
 * is called, or the call fails with UnsatisfiedLinkError. The instance methods are synchronized on
 * the object, so calls on one instance run one at a time.
 */
package com.evrivo.sound.jni;

public class Native {

    /**
     * No Java code here reads or writes these two fields; only native code can use them.
     */
    private long corePtr;
    private long soundPtr;
    
    public synchronized native int open(String path, String fileName, String dictId);
 
    public synchronized native int findWord(String word);
    
    public synchronized native int writeWord(String word, String outFileName);
    
    public synchronized native int writeWord(int wordId, String outFileName);

    public synchronized native Object getSoundInfo(int index, int type); 
 
    public synchronized native void close();
    
    private static volatile boolean loaded;
    
    /**
     * The volatile flag under a class lock makes a second call a no-op, even with a different
     * path.
     */
    public static synchronized void load(String evrivoJniPath) {
        if (!loaded) {
            System.load(evrivoJniPath);
            loaded = true;
        }
    }
}
