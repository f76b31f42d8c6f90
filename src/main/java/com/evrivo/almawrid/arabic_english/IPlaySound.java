/*
 * Single callback to play the sound for a word index, given a ViewHolderList.
 */
package com.evrivo.almawrid.arabic_english;

public interface IPlaySound {
    public void playListSound(ViewHolderList vh, int wordIdx);
}
