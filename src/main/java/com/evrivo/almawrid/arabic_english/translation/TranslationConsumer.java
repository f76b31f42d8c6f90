/*
 * Receives translated text in pieces and exposes the gathered result as text or, where supported,
 * as a channel, stream or reader.
 */
package com.evrivo.almawrid.arabic_english.translation;

import java.io.InputStream;
import java.io.Reader;
import java.nio.channels.Channel;

public interface TranslationConsumer {
    void consume(CharSequence ch);
    CharSequence getText();
    Channel getChannel();
    InputStream getStream();
    Reader getReader();
}
