/*
 * Holds the block container that formatters share; subclasses render the blocks in printBlocks,
 * and deleteBlocks releases them only when a container was given.
 */
package com.evrivo.almawrid.arabic_english.translation.formatter;

import com.evrivo.almawrid.arabic_english.translation.BlockContainer;

public abstract class BaseFormatter implements IFormatter {
    protected BlockContainer mContainer;
    
    public BaseFormatter (BlockContainer blocks) {
        this.mContainer = blocks;
    }
    
    public abstract void printBlocks();
    
    public void deleteBlocks() {
        if (this.mContainer != null) {
            this.mContainer.deleteBlocks();
        }
    }
}
