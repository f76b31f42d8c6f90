/*
 * Contract for a progress tracker bound to a BaseBuilder target, with start, analize and finish
 * steps and an isFinished query; analize returns a boolean. It exposes read-write properties for
 * the chunks still to go, a chunks-per-second rate as a double, and a long weight for that rate.
 */
package com.evrivo.almawrid.arabic_english;

import com.evrivo.almawrid.arabic_english.translation.builder.BaseBuilder;

public interface ITranslationProgress {
    public abstract void start();

    public abstract void setTranslationTarget(final BaseBuilder translationTarget);

    public abstract boolean analize();

    public abstract int getChunksToGo();

    public abstract void setChunksToGo(final int chunksToGo);

    public abstract double getChunksPerSecond();

    public abstract void setChunksPerSecond(final double chunksPerSecond);

    public abstract long getChunksPerSecondWeight();

    public abstract void setChunksPerSecondWeight(final long chunksPerSecondWeight);

    public abstract void finish();

    public abstract boolean isFinished();
}
