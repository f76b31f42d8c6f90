package com.evrivo.almawrid.arabic_english;

import com.evrivo.engine.sldTree;

public class MorphologyTree extends sldTree {

    public static final int DECODER_LANGUAGE_MORPHOLOGY_PRESSED = 10;
    public static final int DECODER_LANGUAGE_MORPHOLOGY_NO_PRESSED = 11;
    
    private int color = 0;
    private int italic = 0;

    /**
     * When italic is true, entries report color 0x00FF and italic; otherwise color 0 and not
     * italic.
     */
    public MorphologyTree(boolean italic) {
        if (italic) {
            this.color = 0x00FF;
            this.italic = 1;
        }
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public boolean isItalic() {
        return italic != 0;
    }
}
