/*
 * Collects consumed text by appending it to one StringBuilder; it offers no channel, reader or
 * stream, and returns null for each.
 */
package com.evrivo.almawrid.arabic_english.translation;

import java.io.InputStream;
import java.io.Reader;
import java.nio.channels.Channel;

public class StringBuilderTranslationConsumer implements TranslationConsumer {
    private StringBuilder builder = new StringBuilder();
    @Override
    public void consume(final CharSequence seq) {
        builder.append(seq);
    }
    
    @Override
    public CharSequence getText() {
        // Returns the live builder, so later consume calls also change text that was returned
        // earlier.
        return builder;
    }

    @Override
    public Channel getChannel() {
        return null;
    }

    @Override
    public Reader getReader() {
        return null;
    }

    @Override
    public InputStream getStream() {
        return null;
    }
}
