/*
 * Models one flashcard: an expression side and a definition side, each an EntryItem, plus a card
 * type and counters for review answers and scheduling. The main constructor zeroes every counter
 * and scheduling value and stamps modified once. An EntryItem holds either plain text or a text
 * Uri, each with an optional sound Uri.
 */
package com.evrivo.almawrid.arabic_english.flash;

import android.net.Uri;

public class CardFact {

    /**
     * Values for the type field: dictionary-sourced, custom or sound card.
     */
    public final static int CARD_FROM_DICT = 0;
    public final static int CARD_CUSTOM = 1;
    public final static int CARD_SOUND = 2;

    public Long modified;
    public EntryItem expr;
    public EntryItem definition;
    public int type;

    public Long factId;
    public int answerAgain;
    public int answerBad;
    public int answerGood;
    public int answerEasy;
    public float due;
    public float dueCram;
    public float ease;
    public int lastAnswer;
    public int dueAnswer;

    public CardFact(EntryItem expr, EntryItem definition, int type) {
        this.expr = expr;
        this.definition = definition;
        ease = 0;
        // Creation time in milliseconds; the setters below do not update it.
        modified = System.currentTimeMillis();
        answerAgain = 0;
        answerBad = 0;
        answerGood = 0;
        answerEasy = 0;
        due = 0;
        dueCram = 0;
        lastAnswer = 0;
        dueAnswer = 0;
        this.type = type;
    }

    /**
     * An empty custom card whose two sides have empty plain text and no sound.
     */
    public CardFact() {
        this(new EntryItem(""), new EntryItem(""), CARD_CUSTOM);
    }

    public EntryItem getExpr() {
        return expr;
    }
    public EntryItem getDefinition() {
        return definition;
    }
    public void setDefinition(EntryItem definition) {
        this.definition = definition;
    }
    public void setExpr(EntryItem expr) {
        this.expr = expr;
    }

    /**
     * Immutable side of a card; the String constructors leave textUri null and the Uri constructor
     * leaves text null, so isPlainText tells which form is held.
     */
    public static class EntryItem {
        private final String text;
        private final Uri textUri;
        private final Uri soundUri;

        public EntryItem(String text) {
            this.text = text;
            this.soundUri = null;
            this.textUri = null;
        }
        public EntryItem(String text, Uri soundUri) {
            this.text = text;
            this.soundUri = soundUri;
            this.textUri = null;
        }
        public EntryItem(Uri textUri, Uri soundUri) {
            this.text = null;
            this.soundUri = soundUri;
            this.textUri = textUri;
        }

        public String getText() {
            return text;
        }
        public Uri getTextUri() {
            return textUri;
        }
        public Uri getSoundUri() {
            return soundUri;
        }
        public boolean isPlainText() {
            return text != null;
        }
        public boolean hasSound() {
            // A sound Uri whose "id" query parameter is "-1" counts as no sound; the Uri is
            // expected to carry an id parameter, since its value is compared with equals.
            return soundUri != null && !soundUri.getQueryParameter("id").equals("-1");
        }
    }
}
