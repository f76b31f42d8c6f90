/*
 * Keeps translation blocks in a doubly linked list, in the order they are added, and tracks the
 * sum of their lengths. addNewBlock builds a block, links it after the current last one and adds
 * its length to the sum. deleteBlocks walks back from the last block, hands each block to
 * releaseBlock, then empties the list and resets the sum to zero.
 */
package com.evrivo.almawrid.arabic_english.translation;

import com.evrivo.engine.sldTree;

public class BlockContainer {
    private TranslationStyledBlock mFirstBlock;
    private TranslationStyledBlock mLastBlock;
    private int lengthSum = 0;

    public TranslationStyledBlock addNewBlock(final sldTree tree,
            final char[] text, final Integer lang) {
        TranslationStyledBlock block = createBlock(tree, text, lang);
        addBlockToList(block);
        lengthSum += block.mLength;
        return block;
    }

    TranslationStyledBlock createBlock(final sldTree tree, final char[] text,
            final Integer lang) {
        // A null language makes the block take its language from the tree.
        return lang == null ? new TranslationStyledBlock(text, tree)
                : new TranslationStyledBlock(text, tree, lang);
    }

    private void addBlockToList(final TranslationStyledBlock block) {
        if (block != null) {
            if (mFirstBlock == null) {
                mFirstBlock = block;
            }
            if (mLastBlock != null) {
                mLastBlock.mNext = block;
            }
            // For the first block mLastBlock is still null, so that block's previous link stays
            // null.
            block.mPrevious = mLastBlock;
            mLastBlock = block;
        }
    }

    public void deleteBlocks() {
        TranslationStyledBlock next, block = mLastBlock;
        while (block != null) {
            next = block;
            block = block.mPrevious;
            releaseBlock(next);
        }
        mFirstBlock = mLastBlock = null;
        lengthSum = 0;
    }

    /**
     * Hook that deleteBlocks calls for each block, from last to first; it does nothing here.
     */
    public void releaseBlock(TranslationStyledBlock block) {
    }

    public TranslationStyledBlock getFirstBlock() {
        return mFirstBlock;
    }

    public TranslationStyledBlock getLastBlock() {
        return mLastBlock;
    }

    public int getCurrentLength() {
        return lengthSum;
    }

}
