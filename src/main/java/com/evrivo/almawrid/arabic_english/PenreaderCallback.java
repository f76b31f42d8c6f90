/*
 * Bridges a handwriting-input engine to the app's dictionary: pen releases go to an outside
 * adapter, and written prefixes are checked against dictionary words. Prefix queries come through
 * hasWordsStartingWith, which runs setWordStartingWith and turns its HasWords result into the
 * engine's integer code. informListBegsEnd marks the collected prefix list for reset on the next
 * query.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.Context;
import android.view.MotionEvent;

import com.input.PenNative.IPenreaderInput;

import java.util.LinkedList;
import java.util.List;

public class PenreaderCallback implements IPenreaderInput {

    private List<String> prefixList = new LinkedList<String> ();

    private IPenreaderAdapter outsideAdapter;
    private Dictionary dict;

    /**
     * Set by informListBegsEnd and consumed by the next setWordStartingWith call, which clears it
     * together with prefixList.
     */
    private volatile boolean isSetEnd = false;

    public PenreaderCallback(Context context, IPenreaderAdapter penreaderAdp) {
        this.outsideAdapter = penreaderAdp;
        this.dict = penreaderAdp.getDictionary();

    }

    @Override
    public void dispatchTouchEvent(MotionEvent event) {
        // Only releases are handled; every other action is dropped. For a release the adapter
        // first gets a made-up press at the same point, dated 1500 ms before the release's down
        // time and 1000 ms before its event time, then the real release.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // synthesize a preceding ACTION_DOWN before passing the release on
            MotionEvent clonedMotionEvent = MotionEvent.obtain(event.getDownTime() - 1500L, event.getEventTime() - 1000L, MotionEvent.ACTION_DOWN, event.getX(),
                event.getY(), event.getPressure(), event.getSize(), event.getMetaState(), event.getXPrecision(),
                event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags());
            outsideAdapter.dispatchEvent(clonedMotionEvent);
            clonedMotionEvent.recycle();
            outsideAdapter.dispatchEvent(event);
        }
    }

    @Override
    public String getLanguageIsoCode() {
        return outsideAdapter.getDictionary().getDirection().getFromLang().getShortForm();
    }

    @Override
    public int hasWord(String word) {
        return 0;
    }

    @Override
    public int hasWordsStartingWith(String wordPart, boolean isSetEnd) {
        return setWordStartingWith(wordPart, isSetEnd).getHasWordStatus();
    }

    @Override
    public void informListBegsEnd() {

        isSetEnd = true;
    }

    public enum HasWords {
        NO_CONTINUATION,
        CONTINUATION_AND_SO_ON,
        CONTINUATION_BUT_LAST,
        UNKNOWN_YET;

        /**
         * Codes handed back to the pen engine: 0, 1, 2, and 255 for UNKNOWN_YET or anything else.
         */
        public int getHasWordStatus() {
            switch (this) {
                case NO_CONTINUATION:
                    return 0;

                case CONTINUATION_AND_SO_ON:
                    return 1;

                case CONTINUATION_BUT_LAST:
                    return 2;

                case UNKNOWN_YET:
                default:
                    return 255;
            }
        }
    }

    synchronized public HasWords setWordStartingWith(String wordPart, boolean isSetEnd) {
        prefixList.add(wordPart);
        // The pending reset empties the list after the add, so the prefix just added is dropped
        // too.
        if (this.isSetEnd) {
            this.isSetEnd = false;
            prefixList.clear();
        }

        try {
            // The prefix counts as continuing when the dictionary word found for it starts with
            // the filtered prefix; any exception from the lookup yields NO_CONTINUATION.
            int wordIndex = dict.getWordIndex(wordPart);
            return dict.startsWith(dict.getWordChars(wordIndex), dict.filterWord(wordPart.toCharArray()))
                ? HasWords.CONTINUATION_AND_SO_ON : HasWords.NO_CONTINUATION;
            
        } catch (Exception e) {
            e.printStackTrace();
            return HasWords.NO_CONTINUATION;
        }
    }

    @Override
    public void callPenReaderSettings() {
    }
}
