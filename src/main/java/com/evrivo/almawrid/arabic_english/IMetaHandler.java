/*
 * Callback pair: a tag's class name and attributes on start, its name on end.
 */
package com.evrivo.almawrid.arabic_english;

import java.util.HashMap;

public interface IMetaHandler {
    void startTag(final String className, final HashMap<String,String> attributes);
    void endTag(final String className);
}
