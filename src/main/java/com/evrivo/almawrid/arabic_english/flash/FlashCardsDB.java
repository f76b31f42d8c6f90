/*
 * Holds the provider authority, the URIs derived from it, and the column names and constants for a
 * flash-card database. Every URI in CardsDB is built from AUTHORITY. refrechAutority replaces the
 * authority with the value from WrappersActionDB, falling back to the default when that is null,
 * and then init rebuilds every derived URI. Until refrechAutority is called, all URIs use the
 * default authority.
 */
package com.evrivo.almawrid.arabic_english.flash;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

public class FlashCardsDB {

	/**
	 * Mutable and public: if it is changed anywhere other than refrechAutority, init must still
	 * run, or the URIs keep the old authority.
	 */
	public static String AUTHORITY = "com.paragon.flash.FlashCardsDB";

	private FlashCardsDB() {
	}

	public static final class CardsDB implements BaseColumns {

		private CardsDB() {
		}

		/**
		 * Declared above the sub-URIs because Java runs static initializers in textual order;
		 * those fields read CONTENT_URI while being initialized and would see null if it came
		 * after them.
		 */
		public static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/cards");
		public static Uri CONTENT_URI_SOUND = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

		/**
		 * Example: if WrappersActionDB returns null, AUTHORITY falls back to the default, and init
		 * rebuilds the same URIs as at class load.
		 */
		public static void refrechAutority(Context context) {
			AUTHORITY = WrappersActionDB.getAutorityFlashCards(context);
			if (AUTHORITY == null)
				AUTHORITY = "com.paragon.flash.FlashCardsDB";
			init();
		}

		private static void init() {
			CONTENT_URI = Uri.parse("content://" + FlashCardsDB.AUTHORITY
					+ "/cards");
			CONTENT_URI_SOUND = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
			CONTENT_TAGS_URI = Uri.withAppendedPath(CONTENT_URI, "tags");
			CONTENT_TAG_CARDS_URI = Uri.withAppendedPath(CONTENT_URI,
					"tag_cards");
			CONTENT_CARD_TAGS_URI = Uri.withAppendedPath(CONTENT_URI,
					"card_tags");
			CONTENT_RAW_QUERY = Uri.withAppendedPath(CONTENT_URI, "raw_query");
			CONTENT_DECK = Uri.withAppendedPath(CONTENT_URI, "deck");
		}

		public static Uri CONTENT_TAGS_URI = Uri.withAppendedPath(CONTENT_URI,
				"tags");
		public static Uri CONTENT_TAG_CARDS_URI = Uri.withAppendedPath(
				CONTENT_URI, "tag_cards");
		public static Uri CONTENT_CARD_TAGS_URI = Uri.withAppendedPath(
				CONTENT_URI, "card_tags");

		public static Uri CONTENT_RAW_QUERY = Uri.withAppendedPath(CONTENT_URI,
				"raw_query");

		public static Uri CONTENT_DECK = Uri.withAppendedPath(CONTENT_URI,
				"deck");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.paragon.cards";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.paragon.cards";

		public static final String DEFINITION = "definition";
		public static final String EXPRESSION = "expression";

		public static final String CREATED = "created";
		public static final String MODIFIED = "modified";
		public static final String TYPE = "type";
		public static final String DUE = "due";
		public static final String DUE_ANSWER = "dueAnswer";
		public static final String DUE_CRAM = "due_cram";
		public static final String LAST_ANSWER = "lastAnswer";
		public static final String LAST_TEST = "lastTest";
		public static final String EASE = "ease";

		public static final String FACT = "factId";

		public static final String ANSWER_GOOD = "answerGood";
		public static final String ANSWER_EASE = "answerEasy";
		public static final String ANSWER_BAD = "answerBad";
		public static final String ANSWER_AGAIN = "answerAgain";

		/**
		 * Sorts by the MODIFIED column, newest first.
		 */
		public static final String DEFAULT_SORT_ORDER = "modified DESC";

		public static final String EXPRESSION_URI = "expression_uri";
		public static final String DEFINITION_URI = "definition_uri";
		public static final String DEFINITION_SOUND_URI = "definition_sound_uri";
		public static final String EXPRESSION_SOUND_URI = "expression_sound_uri";

		public static final String FACT_ID = "fact_id";
		public static final String NEW_TODAY = "new_today";

		public static final int TABLE_CARDS = 0;

		public static final int TABLE_TAG = 1;
		public static final int TABLE_TAG2FACT = 2;
		public static final String TAG_ALL_ID = "0";
		public static final String TAG_ALL_NAME = "All";
		public static final String TAG_DICTIONARY = "Dictionary words";
		public static final String TAG_ID = "tag_id";
		public static final String TAG_NAME = "name";
	}

}
