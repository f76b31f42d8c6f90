/*
 * Serves a single dictionary entry through a read-only content provider query. On the first query
 * it loads the client state and the dictionary bundle, wiring one spannable builder as the
 * listener for every translation. query picks a dictionary from the URI or the saved preferences,
 * and takes a card from the flash-card database or from a random or given word. It translates that
 * card into the shared builder and cuts the repeated title off the front of the definition. It
 * returns the title, the encoded definition and the URI in one row, or a one-column failure
 * cursor; insert, update, delete and getType do nothing.
 */
package com.evrivo.almawrid.arabic_english.widget;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcel;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.evrivo.almawrid.arabic_english.Bundle;
import com.evrivo.almawrid.arabic_english.ClientState;
import com.evrivo.almawrid.arabic_english.Dictionary;
import com.evrivo.almawrid.arabic_english.Direction;
import com.evrivo.almawrid.arabic_english.RegistrationHandler;
import com.evrivo.almawrid.arabic_english.Start;
import com.evrivo.almawrid.arabic_english.StartThread;
import com.evrivo.almawrid.arabic_english.TranslationUtils;
import com.evrivo.almawrid.arabic_english.Utils;
import com.evrivo.almawrid.arabic_english.flash.CardFact;
import com.evrivo.almawrid.arabic_english.flash.WrappersActionDB;
import com.evrivo.almawrid.arabic_english.translation.TranslationStyledBlock;
import com.evrivo.almawrid.arabic_english.translation.builder.SimpleSpannableBuilder;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.view.TextView;

import java.net.URLDecoder;
import java.util.Random;

public class WidgetProvider extends ContentProvider {
	public static final String WORD = "dict";

	public static final int MAX_WORD = 150;

	/**
	 * Column names of the one-row success cursor, in the order prepareCursor fills them.
	 */
	private static final String[] QUERY_SUCCESS = { "title", "definition", "dict_uri" };

	/**
	 * Returned with no rows when the bundle cannot be loaded, no card is found or translation
	 * fails.
	 */
	private static final String[] QUERY_FAILURE = { "failure" };

	private sldTranslatorListener[] translations;

	private SimpleSpannableBuilder builder;

	private Bundle bundle;

	/**
	 * Loads nothing here; init builds the bundle lazily on the first query.
	 */
	@Override
	public boolean onCreate() {
		return false;
	}
	

	private boolean init() {
		Context context = getContext();

		// Each translated block's text passes through the view's formatter before the spannable
		// builder uses it.
		builder = new SimpleSpannableBuilder(RegistrationHandler.getReadOnlyInstance(context), context, MAX_WORD) {
			@Override
			public String getStringFromBlock(TranslationStyledBlock blok) {
				return TextView.TextViewFormatter.formatText(blok.getText()).toString();
			}
		};

		// All three listener slots share the same builder, so any translation lands in the one
		// result that query reads.
		translations = new sldTranslatorListener[3];
		translations[0] = builder;
		translations[1] = builder;
		translations[2] = builder;

		if (!ClientState.isLaunch()) {
			ClientState.loadFromXml(Start.getClientStatePreferences(context));
		}

		// run is called directly, so loading finishes on the calling thread before getBundle is
		// read; a null bundle makes init fail, and the next query tries again.
		StartThread source = new StartThread(context, translations);
		source.run();
		bundle = source.getBundle();

		return bundle != null;
	}

	

	@Override
	public synchronized Cursor query(Uri uri, String[] ignored1, String ignored2, String[] ignored3, String ignored4) {
		Cursor result;

		if (bundle == null) {
			if (!init())
				return new MatrixCursor(QUERY_FAILURE);
		}
		int selectedDictionaryId = -1;
		Log.d(WidgetProvider.class.toString(), "definition ");
		if (uri.getPathSegments().isEmpty()) {
			String direction = getContext().getSharedPreferences("PREFS_STATE", Context.MODE_PRIVATE).getString(
					"ActiveDirection", null);
			if (direction != null) {
				selectedDictionaryId = bundle.get(new Direction(direction)).getId();
			} else {
				selectedDictionaryId = bundle.getDefault().getId();
			}
		} else {
			selectedDictionaryId = Integer.parseInt(uri.getPathSegments().get(0));
		}
		CardFact card = null;

		Log.d(WidgetProvider.class.toString(), "query");
		int wordId = -1;
		// A non-numeric second segment is logged and treated as absent.
		if (uri.getPathSegments().size() > 1) {
			try {
				wordId = Integer.valueOf(uri.getPathSegments().get(1));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		if (wordId != -1) {
			card = getRandomCardFromDictionary(selectedDictionaryId, Integer.valueOf(uri.getPathSegments().get(1)));
		} else {
			// Without a position, a card of the flash-cards app comes first, else a random word.
			card = getCardFromFlashCards(selectedDictionaryId);
			if (card == null)
				card = getRandomCardFromDictionary(selectedDictionaryId, -1);
		}
		if (card == null) {
			result = new MatrixCursor(QUERY_FAILURE);
		} else {

			CardFact.EntryItem exp = card.getExpr();
			CardFact.EntryItem def = card.getDefinition();

			SpannableStringBuilder defSpann = null;
			boolean isError = false;
			Dictionary dict = null;

			// Non-plain definitions must be dict: links. The last path segment is the dictionary
			// id and the id parameter the word index. An optional state parameter sets the filter
			// state, and an optional URL-encoded fragment word replaces the index when its exact
			// id is found. Failures in these optional parts are ignored; only a translation
			// failure marks an error.
			if (!def.isPlainText()) {
				Uri link = def.getTextUri();
				if (link == null || !"dict".equals(link.getScheme())) {
					isError = true;
				} else {

					int dictId = Integer.parseInt(link.getLastPathSegment());
					wordId = Integer.parseInt(link.getQueryParameter("id"));

					dict = bundle.get(dictId);
					try {
						int state = Integer.parseInt(link.getQueryParameter("state"));
						dict.setFilterState(state);
					} catch (Exception e) {
					}
					try {
						String word = link.getFragment();
						if (word != null) {
							int id = dict.getWordExactId(URLDecoder.decode(word));
							if (id != -1)
								wordId = id;
						}
					} catch (Exception e) {
					}

					try {

						// translateWord feeds its blocks to the builder registered as listener in
						// init, whose result is read right after.
						dict.translateWord(wordId);
						defSpann = builder.getSpannableResult();
					} catch (Exception e) {
						e.printStackTrace();
						isError = true;
					}

				}
			} else {
				defSpann = new SpannableStringBuilder(def.getText());
			}

			result = isError ? new MatrixCursor(QUERY_FAILURE) : prepareCursor(exp, def, defSpann, dict);
		}

		return result;
	}

	/**
	 * The title is the expression's formatted text, and the definition has that title cut from its
	 * front before encoding.
	 */
	private Cursor prepareCursor(CardFact.EntryItem exp, CardFact.EntryItem def, SpannableStringBuilder defSpann,
			Dictionary dict) {
		MatrixCursor cursor = new MatrixCursor(QUERY_SUCCESS);
		cursor.addRow(new Object[] {
				TextView.TextViewFormatter.formatText(exp.getText()),
				fixDefinition(defSpann, TextView.TextViewFormatter.formatText(exp.getText()).toString(), dict),
				def.getTextUri().toString() });

		return cursor;
	}

	private String exprFromDefinition(SpannableStringBuilder defSpann, String title, Dictionary dict) {
		int pos = getCutIndexFromSpan(defSpann, title, dict);
		return defSpann.subSequence(0, pos).toString().trim();
	}

	/**
	 * When no title prefix is found (-1), the whole definition is kept. TextUtils writes the span
	 * into a Parcel so its styles survive, and the marshalled bytes go through Hex.encode into a
	 * String for the cursor column.
	 */
	private String fixDefinition(SpannableStringBuilder defSpann, String title, Dictionary dict) {
		int pos = getCutIndexFromSpan(defSpann, title, dict);
		if (pos != -1)
			defSpann = defSpann.delete(0, pos);

		{
			Parcel p = Parcel.obtain();
			TextUtils.writeToParcel(defSpann, p, 0);
			byte[] bytes = p.marshall();
			p.recycle();
			return new String(Hex.encode(bytes));
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Needs flash-card facts to exist. It tries, in order, new cards for today, hard cards for
	 * today, any new card and any hard card, for this dictionary and its pair (0 when unpaired),
	 * and returns null if none match.
	 */
	private CardFact getCardFromFlashCards(int dictionaryId) {
		
		WrappersActionDB.createInstance(getContext());

		
		Dictionary d = bundle.get(dictionaryId);
		
		int dictId = d.getId();
		int pairDictId = 0;
		if (d.hasPair()) {
			pairDictId = d.getPair().getId();
		}

		if (WrappersActionDB.getCountFact() > 0) {
			if (WrappersActionDB.getCountForRandomNewCardToDay(dictId, pairDictId) > 0)
				return WrappersActionDB.getRandomNewCardToDay(dictId, pairDictId);
			if (WrappersActionDB.getCountForRandomHardCardToDay(dictId, pairDictId) > 0)
				return WrappersActionDB.getRandomHardCardToDay(dictId, pairDictId);
			if (WrappersActionDB.getCountForRandonNewCardTotal(dictId, pairDictId) > 0)
				return WrappersActionDB.getRandomNewCard(dictId, pairDictId);
			if (WrappersActionDB.getCountForRandomHardCardTotal(dictId, pairDictId) > 0)
				return WrappersActionDB.getRandomHardCard(dictId, pairDictId);
		}

		return null;
	}

	/**
	 * A non-negative wordPosition below the word count is used as is; otherwise a random
	 * index is drawn from 0 up to the word count. A failed getWord yields null, and query then
	 * reports failure.
	 */
	private CardFact getRandomCardFromDictionary(int id, int wordPosition) {
		Dictionary dict = bundle.get(id);
		dict = Utils.setIeroglyphState(dict);

		String expr;

		int numOfExpressions = 0, indexForTranslation = 0, upperLim = 0, downLim = 0;
		Random rand = new Random(System.currentTimeMillis());

		upperLim = dict.getNumberOfWords();
		downLim = 0;

		numOfExpressions = upperLim;
		// two draws are discarded before the index is picked
		rand.nextInt(upperLim - downLim);
		rand.nextInt(upperLim - downLim);

		if (wordPosition > -1 && wordPosition < numOfExpressions) {
			indexForTranslation = wordPosition;
		} else {
			indexForTranslation = Math.abs(rand.nextInt(upperLim - downLim));
		}

		try {
			expr = dict.getWord(indexForTranslation);
		} catch (Exception e) {
			return null;
		}

		return new CardFact(new CardFact.EntryItem(expr), new CardFact.EntryItem(Start.createWordUri(WORD, dict.getId(),
				indexForTranslation), null), CardFact.CARD_FROM_DICT);
	}

	/**
	 * True when the definition starts with the title followed directly by a newline, or when its
	 * first line, with separator characters dropped, equals the title.
	 */
	private boolean isNeedCutTitleFromDefinition(SpannableStringBuilder defSpann, String title) {
		String defSpannStr = defSpann.toString();
		int l = defSpannStr.length();
		if (l > title.length() && defSpannStr.startsWith(title)
				&& defSpannStr.charAt(title.length()) == '\n') {
			return true;
		} else {
			String str = "";
			for (int i = 0; i < l; ++i) {
				char c = defSpannStr.charAt(i);
				if (c == '\n')
					break;
				if (!TranslationUtils.isSeparatorForWidget(c))
					str += c;
			}

			return str.equals(title);
		}

	}

	/**
	 * Counts the separator characters at the start of str from index from on; when from exceeds
	 * the length, the whole string is scanned.
	 */
	private int getFirstGoodPos(String str, int from) {
		if (from <= str.length())
			str = str.substring(from);
		int i = 0;
		while (i < str.length() && TranslationUtils.isSeparatorForWidget(str.charAt(i)))
			++i;
		return i;
	}

	/**
	 * Returns, relative to from, the length of the run of non-separators plus the run of
	 * separators after it.
	 */
	private int getLastGoodPos(String str, int from) {
		str = str.substring(from);
		int i = 0;
		while (i < str.length() && !TranslationUtils.isSeparatorForWidget(str.charAt(i)))
			++i;

		return i + getFirstGoodPos(str, i);
	}

	/**
	 * Returns the index just past the title and the separators around it, or -1 if the text after
	 * the leading separators does not start with the title. Example: one leading separator, a
	 * title of length 3, then two separators gives i = 1, then 4; getLastGoodPos returns 0 + 2, so
	 * the cut is at 6. A title holding a tab is also tried with its first two tab-separated parts
	 * swapped.
	 */
	private int getCutIndexFromSpan (SpannableStringBuilder defSpann, String title, Dictionary dict) {
		
		if (defSpann == null || title == null)
			return -1;
		
		int i = -1;
		String defSpannStr = defSpann.toString();
		int l = defSpannStr.length();
		i = getFirstGoodPos(defSpannStr, 0);
		
		boolean check = false;
		if (!title.contains("\t")) {
		    check = startsWith(dict, defSpannStr, title, i);
		} else {
		    String[] arr = title.split("\t");
		    String title1 = arr[1] + "\t" + arr[0];
		    if (startsWith(dict, defSpannStr, title, i) || startsWith(dict, defSpannStr, title1, i)) {
		    	check = true;
		    }
		}
		
		if (i < l && check) {
			i += title.length();
			return getLastGoodPos(defSpannStr, i) + i;
		} else {
			return -1;
		}
	}
	
	/**
	 * The array is one longer than the text; its last element stays the zero char because Java
	 * zero-fills new arrays.
	 */
	private char[] getChars (String text) {
		char[] chars = new char[text.length() + 1];
		text.getChars(0, text.length(), chars, 0);
		return chars;
	}
	
	/**
	 * With a dictionary, the comparison is delegated to Dictionary.startsWith on char arrays;
	 * without one, it is a plain String prefix test from start.
	 */
	private boolean startsWith (Dictionary dict, String text, String prefix, int start) {
		if (dict != null) {
			return dict.startsWith(getChars(text.substring(start)), getChars(prefix));
        } else {
        	return text.substring(start).startsWith(prefix);
        }
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
