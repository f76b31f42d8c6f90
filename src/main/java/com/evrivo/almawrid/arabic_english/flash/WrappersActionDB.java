package com.evrivo.almawrid.arabic_english.flash;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Reads the cards of the flash-cards app through its content provider (FlashCardsDB.CardsDB).
 * A card belongs to a dictionary when its definition URI is a dict: link whose last path segment
 * is that dictionary's id. A card is new while it has no answer, and hard when it got more "again"
 * and "bad" answers than "good" and "easy" ones; it is due today when its due time (seconds since
 * the epoch) is before tomorrow.
 */
public class WrappersActionDB {

	private static ContentResolver resolver;
	private static final Random random = new Random();

	private WrappersActionDB() {
	}

	/**
	 * Points the FlashCardsDB URIs at the installed flash-cards app.
	 */
	public static void createInstance(Context context) {
		resolver = context.getContentResolver();
		FlashCardsDB.CardsDB.refrechAutority(context);
	}

	/**
	 * The authority of the FlashCardsDB provider of the first app that answers the flash-card RUN
	 * action, or null when there is none.
	 */
	public static String getAutorityFlashCards(Context context) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> apps = pm.queryIntentActivities(new Intent("com.paragon.all_flash.action.RUN"), 0);
		for (ResolveInfo info : apps) {
			try {
				PackageInfo pkg = pm.getPackageInfo(info.activityInfo.packageName, PackageManager.GET_PROVIDERS);
				if (pkg.providers == null)
					continue;
				for (ProviderInfo provider : pkg.providers)
					for (String authority : provider.authority.split(";"))
						if (authority.endsWith("FlashCardsDB"))
							return authority;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return null;
	}

	/**
	 * All cards of the flash-cards app; 0 when it is not there.
	 */
	public static int getCountFact() {
		Cursor c = queryCards();
		if (c == null)
			return 0;
		int count = c.getCount();
		c.close();
		return count;
	}

	public static int getCountForRandomNewCardToDay(int dictId, int pairDictId) {
		return getCards(dictId, pairDictId, false, true).size();
	}

	public static CardFact getRandomNewCardToDay(int dictId, int pairDictId) {
		return getRandom(getCards(dictId, pairDictId, false, true));
	}

	public static int getCountForRandomHardCardToDay(int dictId, int pairDictId) {
		return getCards(dictId, pairDictId, true, true).size();
	}

	public static CardFact getRandomHardCardToDay(int dictId, int pairDictId) {
		return getRandom(getCards(dictId, pairDictId, true, true));
	}

	public static int getCountForRandonNewCardTotal(int dictId, int pairDictId) {
		return getCards(dictId, pairDictId, false, false).size();
	}

	public static CardFact getRandomNewCard(int dictId, int pairDictId) {
		return getRandom(getCards(dictId, pairDictId, false, false));
	}

	public static int getCountForRandomHardCardTotal(int dictId, int pairDictId) {
		return getCards(dictId, pairDictId, true, false).size();
	}

	public static CardFact getRandomHardCard(int dictId, int pairDictId) {
		return getRandom(getCards(dictId, pairDictId, true, false));
	}

	private static Cursor queryCards() {
		if (resolver == null)
			return null;
		return resolver.query(FlashCardsDB.CardsDB.CONTENT_URI, null, null, null, null);
	}

	private static CardFact getRandom(List<CardFact> cards) {
		return cards.isEmpty() ? null : cards.get(random.nextInt(cards.size()));
	}

	/**
	 * The new (or hard) cards of either dictionary, only those due today when today is set.
	 */
	private static List<CardFact> getCards(int dictId, int pairDictId, boolean hard, boolean today) {
		List<CardFact> result = new ArrayList<CardFact>();
		Cursor c = queryCards();
		if (c == null)
			return result;
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.set(Calendar.HOUR_OF_DAY, 0);
		tomorrow.set(Calendar.MINUTE, 0);
		tomorrow.set(Calendar.SECOND, 0);
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		float tomorrowSeconds = tomorrow.getTimeInMillis() / 1000f;
		try {
			while (c.moveToNext()) {
				Uri definition = Uri.parse(getString(c, FlashCardsDB.CardsDB.DEFINITION_URI));
				if (!"dict".equals(definition.getScheme()) || definition.getLastPathSegment() == null)
					continue;
				String cardDictId = definition.getLastPathSegment();
				if (!cardDictId.equals(String.valueOf(dictId)) && !cardDictId.equals(String.valueOf(pairDictId)))
					continue;
				CardFact card = new CardFact(new CardFact.EntryItem(getString(c, FlashCardsDB.CardsDB.EXPRESSION)),
						new CardFact.EntryItem(definition, null), CardFact.CARD_FROM_DICT);
				card.factId = c.getLong(c.getColumnIndexOrThrow(FlashCardsDB.CardsDB._ID));
				card.answerAgain = c.getInt(c.getColumnIndexOrThrow(FlashCardsDB.CardsDB.ANSWER_AGAIN));
				card.answerBad = c.getInt(c.getColumnIndexOrThrow(FlashCardsDB.CardsDB.ANSWER_BAD));
				card.answerGood = c.getInt(c.getColumnIndexOrThrow(FlashCardsDB.CardsDB.ANSWER_GOOD));
				card.answerEasy = c.getInt(c.getColumnIndexOrThrow(FlashCardsDB.CardsDB.ANSWER_EASE));
				card.due = c.getFloat(c.getColumnIndexOrThrow(FlashCardsDB.CardsDB.DUE));
				int failed = card.answerAgain + card.answerBad;
				int passed = card.answerGood + card.answerEasy;
				boolean isNew = failed + passed == 0;
				if ((hard ? failed > passed : isNew) && (!today || card.due < tomorrowSeconds))
					result.add(card);
			}
		} finally {
			c.close();
		}
		return result;
	}

	private static String getString(Cursor c, String column) {
		String value = c.getString(c.getColumnIndexOrThrow(column));
		return value == null ? "" : value;
	}
}
