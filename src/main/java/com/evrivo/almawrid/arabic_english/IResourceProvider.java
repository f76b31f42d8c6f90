package com.evrivo.almawrid.arabic_english;

import java.io.InputStream;

/**
 * Interface for providing resources like icons, images.
 * 
 */
public interface IResourceProvider {
    /**
     * @param resourceId -
     *            path to the resource.
     * @return InputStream for the given path.
     */
    InputStream getResourceAsStream(String resourceId);

    /**
     * Content type of the streams this provider returns.
     */
    String getMimeType();

    /**
     * When false, callers must not use getResourceAsStream from several threads at once.
     */
    boolean isThreadSafe();
}
