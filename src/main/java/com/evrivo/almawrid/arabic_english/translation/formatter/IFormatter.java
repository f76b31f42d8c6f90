/*
 * Declares the one operation every formatter offers: releasing its blocks.
 */
package com.evrivo.almawrid.arabic_english.translation.formatter;

public interface IFormatter {
    public void deleteBlocks ();
    
}
