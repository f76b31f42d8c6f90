/*
 * Produces pronunciation audio for dictionary words and plays it. SoundBase wraps a sound core,
 * native when the JNI library is loaded and pure Java otherwise, and is opened for the main base
 * together with a paired base on the pair dictionary. Requested words are written as WAV files
 * into a cache folder under the app cache directory and tracked in a shared pool that deletes the
 * oldest file beyond ten. The static Player then plays either raw PCM bytes through AudioTrack or
 * a file, URI or descriptor through MediaPlayer.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.util.Log;

import com.evrivo.engine.IDictionary;
import com.evrivo.engine.IPairDictionary;
import com.evrivo.engine.sldDecoder;
import com.evrivo.engine.sldException;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.sound.AccentRemover;
import com.evrivo.sound.SoundData;
import com.evrivo.wrappers.sound.ISoundCore;
import com.evrivo.wrappers.sound.JNISoundCore;
import com.evrivo.wrappers.sound.JavaSoundCore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class Sound {

    /**
     * Upper bound on tracked cache files; the pool can exceed it while the oldest file fails to
     * delete.
     */
    private static final int POOL_SIZE = 10;
    private SoundBase mSound;
    private String pathBase;
    /**
     * Static, so the cache folder, pool and player are shared by every Sound instance, while path
     * belongs to each instance and is set in init.
     */
    private static File dir;
    private String path;
    private static final String CACHE = "/soundCache";
    private static ArrayList<File> fileStored = new ArrayList<File>(POOL_SIZE);
    private static Player player;
    private String base1;
    private String base2;

    public class SoundBase {
        protected static final int WAV_HEADER_SIZE = 44;
        private ISoundCore sound;
        private String baseId;
        private SoundBase pairSound;
        private AccentRemover mAccentRemover;

        public SoundBase(AccentRemover accentRemover) {
            // The core type is chosen once per SoundBase from the client state at construction.
            sound = ClientState.isSoundJNILoaded() ? new JNISoundCore():new JavaSoundCore() ;
            mAccentRemover = accentRemover;
        }

        private void open (IDictionary dict,String pathBase, String baseId, String pairBaseId, SoundBase pair, sldTranslatorListener[] listeners, boolean isMultiName)    {
            try {
                this.baseId   = baseId;
                pairSound  = pair;
                // An empty base id leaves the object without a core, so isActive returns false for
                // it.
                if (baseId.compareTo("") != 0)    {
                    sound.open(pathBase,baseId,listeners,new sldPRCFile());
                    sound.setStringHandler(dict.getStringManager());
                }
                else {
                    sound = null;
                }
                // Only the outer call opens the pair: the pair is opened with isMultiName false
                // and this object as its pair, so each points to the other and the recursion stops
                // after one step. If dict is not a pair dictionary, pairSound is stored but left
                // unopened.
                if (isMultiName == true)    {
                    if (dict instanceof IPairDictionary)    {
                        IPairDictionary d = (IPairDictionary) dict;
                        pairSound.open(d.getPair(),pathBase, pairBaseId,"",this,listeners,false);
                    }
                }
            } catch (sldException e) {
                // A failed open also disables sound for this base; callers check isActive.
                sound = null;
                e.printStackTrace();
            }
        }

        public boolean isActive() {
            return (sound != null);
        }

        public ISoundCore getSoundCore() {
            return sound;
        }

        public SoundBase getPair() {
            return pairSound;
        }

        /**
         * Synchronized with the write methods, so a check does not interleave with a write on the
         * same base.
         */
        public synchronized boolean isCached(int wordID) {
            File f = getFile(wordID);
            return f.exists();
        }

        public synchronized File writeSound(int wordID) throws Exception {
            File f = getFile(wordID);
            // The word is written only when no cached file exists; an existing file is reused as
            // is.
            if (!f.exists()) {
                writeWord(wordID, f);
            }
            // wait for the file to appear
            try {
                // Polls every half second until the file exists; an interrupt ends the wait early
                // and the file is returned whether or not it exists.
                while (!f.exists()) {
                    Thread.sleep(500);
                }
            } catch (InterruptedException e) {
            }
            // Registers the file in the shared pool, which may delete the oldest cached file.
            cacheSoundFile(f);
            return f;
        }

        public synchronized File writeSound(String translation) throws Exception {
            File f = getFile(translation);
            if (!f.exists()) {
                writeWord(translation, f);
            }
            // wait for the file to appear
            try {
                while (!f.exists()) {
                    Thread.sleep(500);
                }
            } catch (InterruptedException e) {
            }
            cacheSoundFile(f);
            return f;
        }

        private File getFile(int wordID) {
            // Names are prefixed by the base id: for base id b and word 42 the file is
            // path/b_42.wav.
            File f = new File (path+"/"+baseId+"_"+wordID+".wav");
            return f;
        }

        /**
         * Cache names are keyed by the Base64 of the text's bytes, so the same text always maps to
         * the same file. A '/' of the Base64 alphabet becomes '_' so the name stays in the cache
         * folder.
         */
        private File getFile(String str) {
            String hash = Base64.encodeBytes(str.getBytes()).replace('/', '_');
            File f = new File (path+"/"+baseId+"_"+hash+".wav");
            return f;
        }

        public void writeWord(int wordID, File f) throws Exception {
            sound.writeSoundData(wordID, f.getAbsolutePath());
        }

        public void writeWord(String word, File f) throws Exception {
            sound.writeSoundData(word, f.getAbsolutePath());
        }

        public SoundData getSoundData(final int wordID) throws sldExceptionResource, IOException {
            return sound.getSoundData(wordID);
        }

        public byte[] getSoundStream(final int wordID) throws sldExceptionResource, IOException {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // The core writes straight into memory, so no cache file is involved.
            sound.writeSoundData(wordID, new DataOutputStream(outputStream));

            return outputStream.toByteArray();
        }

        public int getSpeexFreq() {
            return sound.getSpeexFreq();
        }

        public byte[] getSoundStream(File f) throws sldExceptionResource, IOException {
            RandomAccessFile raf = new RandomAccessFile(f, "rw");
            try {
                // Skips the 44-byte WAV header and returns only the sample data; a file shorter
                // than the header makes the array size negative and throws.
                byte [] data = new byte[(int)raf.length()-WAV_HEADER_SIZE];
                raf.seek(WAV_HEADER_SIZE);
                raf.readFully(data);
                return data;
            } finally {
                raf.close();
            }
        }

        public String getFilterAccent(String text)  {
            return mAccentRemover.removeAccent(text);
        }

        public int hasAccentSymbols(String text) {
            return mAccentRemover.hasAccentSymbols(text);
        }
    }

    public Sound (Context app, String path, sldDecoder dict, sldTranslatorListener[] listeners) throws Exception {
        this.pathBase = path;
        init(app, dict);
    }

    private void init(Context app, sldDecoder dict) throws Exception {
        sldTranslatorListener[] listeners = Start.createTranslationListeners(app, false);
        AccentRemover accentRemover = new AccentRemover ();
        base1 = app.getString (R.string.shdd_id_sound_part1);
        base2 = app.getString (R.string.shdd_id_sound_part2);

        mSound = new SoundBase(accentRemover);
        // base1 names the main sound base and base2 the pair base, which is opened against the
        // pair dictionary of dict; both bases share the listeners and accent remover.
        mSound.open(dict, pathBase, base1, base2, new SoundBase(accentRemover), listeners, true);

        // getFile reads path, so no sound can be written before this line runs.
        path = app.getCacheDir().getAbsolutePath()+CACHE;
        dir = new File (path);
        if (!dir.exists())  {
            // A folder that cannot be created aborts construction with an exception.
            if (!dir.mkdirs()) {
                throw new Exception();
            }
        }
    }

    public SoundBase getSoundBase() {
        return mSound;
    }

    private void cacheSoundFile(File sound) {
        // Duplicates are detected by File equality, that is the same path. Example: adding an
        // eleventh distinct file deletes the first one and drops it from the list only if the
        // delete succeeded, so a failed delete leaves eleven entries and the next add tries the
        // same oldest file again.
        if (!fileStored.contains(sound)) {
            fileStored.add(sound);
            if (fileStored.size() > POOL_SIZE) {
                if (fileStored.get(0).delete()) {
                    fileStored.remove(0);
                }
            }
        }
    }

    public void clearSoundCache() {
        // Removes every file in the folder, including ones not in the pool, then empties the pool.
        clearCache(dir);
        fileStored.clear();
    }

    public static void clearCache(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when the folder is missing or unreadable, which leaves nothing to
        // delete.
        if (files != null) {
            int l = files.length;
            for (int i = 0; i < l; ++i) {
                files[i].delete();
            }
        }
    }

    public static Player getPlayer(Context ctx) {
        // Created lazily once; only the first context's AudioManager is kept.
        if (player == null) {
            player = new Player(ctx);
        }
        return player;
    }

    public static class Player {
        private MediaPlayer mediaPlayer;
        private AudioTrack audioTrack;
        private AudioManager mAudioManager;

        private Player(Context ctx) {
            mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        }

        public void play(byte[] bytes, int freq) {
            if (bytes != null) {
                // The previous track is stopped and released before a new one is built, so at most
                // one track is held.
                if (audioTrack != null) {
                    audioTrack.stop();
                    audioTrack.release();
                }
                // The buffer is sized to the whole clip in mono 16-bit PCM at the given rate; one
                // second at 16000 Hz is 32000 bytes.
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, freq, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bytes.length, AudioTrack.MODE_STREAM);
                audioTrack.setStereoVolume (AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
                audioTrack.play();
                // Playback starts before the write so the samples play as they are queued, and
                // stop is issued right after the write.
                audioTrack.write(bytes, 0, bytes.length);
                audioTrack.stop();
            }
        }

        public  void play(final Context ctx, final Object filename, final OnCompletionListener listener) throws Exception {
            if (filename != null) {
                if (mediaPlayer != null) {
                    try {
                        // A clip still playing makes this call return without playing the new one,
                        // so a new request never cuts off the current clip.
                        if (mediaPlayer.isPlaying()) {
                            return;
                        }
                        // Stopping may throw when the player is not in a stoppable state; the
                        // exception is ignored and the player is released regardless.
                        mediaPlayer.stop();
                    } catch (IllegalStateException e) {
                    }
                    mediaPlayer.release();
                }
                mediaPlayer = new MediaPlayer();
                if (mediaPlayer != null) {
                    // The gain is relative to the music stream's own volume, which already applies.
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    // The source may be a FileDescriptor, a Uri resolved with ctx, or any other
                    // object used as a path through toString, such as a cached File.
                    if (filename instanceof FileDescriptor) {
                        mediaPlayer.setDataSource((FileDescriptor)filename);
                    } else if (filename instanceof Uri) {
                        mediaPlayer.setDataSource(ctx, (Uri)filename);
                    } else {
                        mediaPlayer.setDataSource(filename.toString());
                    }
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            // Playback starts only once preparation has completed.
                            mediaPlayer.start();
                        }
                    });
                    mediaPlayer.setOnCompletionListener(new OnCompletionListener () {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Completion and error are handled alike: the player is stopped and
                            // released, and the caller's listener is told playback completed.
                            onCompletionImpl(mp);
                            if (listener != null) {
                                listener.onCompletion(mp);
                            }
                        }
                    });
                    mediaPlayer.setOnErrorListener(new OnErrorListener() {

                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            onCompletionImpl(mp);
                            if (listener != null) {
                                listener.onCompletion(mp);
                            }
                            // Returning true marks the error handled, so MediaPlayer does not also
                            // call the completion listener.
                            return true;
                        }
                    });
                    // prepare runs synchronously and throws on a bad source, passing the exception
                    // to the caller.
                    mediaPlayer.prepare();
                }
            }
        }

        protected void onCompletionImpl(MediaPlayer mp)  {
            if (mp != null){
                try {
                    // stop throws IllegalStateException when the player is not in a started or
                    // prepared state; the exception is logged and release still runs.
                    mp.stop ();
                } catch (IllegalStateException ex) {
                    Log.w("MediaPlayer", "MediaPlayer IllegalStateException: " + ex);
                }
                mp.release();
            }
        }
    }
}
