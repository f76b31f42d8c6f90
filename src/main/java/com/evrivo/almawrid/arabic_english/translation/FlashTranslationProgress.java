/*
 * Implements the progress interface with neutral answers: every getter returns false or zero, and
 * every setter, as well as start and finish, does nothing. Its one active method passes the
 * builder given as the translation target on to the registered listener, if there is one.
 */
package com.evrivo.almawrid.arabic_english.translation;

import com.evrivo.almawrid.arabic_english.ITranslationProgress;
import com.evrivo.almawrid.arabic_english.translation.builder.BaseBuilder;

/**
 * Adapter class for {@link ITranslationProgress}.
 */
public class FlashTranslationProgress implements ITranslationProgress {

    /**
     * Callback that receives the builder handed to setTranslationTarget.
     */
    public static interface OnSetBuilderListener {
        public void onSetBuilderListener(BaseBuilder builder);
    }

    /**
     * Only one listener is held, and setting another replaces it.
     */
    private OnSetBuilderListener listener;

    public void setListener(OnSetBuilderListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean analize() {
        return false;
    }

    @Override
    public int getChunksToGo() {
        return 0;
    }

    @Override
    public void setChunksToGo(int chunks) {
    }

    @Override
    public double getChunksPerSecond() {
        return 0;
    }

    @Override
    public void setChunksPerSecond(double avg) {
    }

    @Override
    public long getChunksPerSecondWeight() {
        return 0;
    }

    @Override
    public void setChunksPerSecondWeight(long weight) {
    }

    @Override
    public void finish() {
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public void start() {
    }

    @Override
    public void setTranslationTarget(BaseBuilder builder) {
        // With no listener set, the builder is dropped silently.
        if (listener != null) {
            listener.onSetBuilderListener(builder);
        }
    }

}
