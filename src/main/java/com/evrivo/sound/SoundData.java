/*
 * Plain holder that getSoundData fills and writeSoundData turns into a WAV file.
 */
package com.evrivo.sound;

/**
 * One word's sound as the base stores it. SpeexCodecKoef 0 means data is not Speex-coded: it is
 * 16-bit little-endian PCM with the given channels at freq Hz.
 */
public class SoundData {
    public byte[] data;

    public int freq;

    public int channels;

    public int SpeexCodecKoef;
}
