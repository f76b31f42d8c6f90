/*
 * Stand-in for the separate flash-cards app: the content provider of its authority
 * (FlashCardsDB.AUTHORITY) with the cards, tags and tag-to-card tables and the columns that
 * FlashCardsDB names, kept in an in-memory database for as long as the provider lives. Tests and
 * the start command register it with Robolectric, as the app's package with its RUN activity.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.evrivo.almawrid.arabic_english.flash.FlashCardsDB.CardsDB;

public class FlashCardsProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE cards (_id INTEGER PRIMARY KEY, expression TEXT, definition TEXT,"
				+ " expression_uri TEXT, definition_uri TEXT, expression_sound_uri TEXT, definition_sound_uri TEXT,"
				+ " type INTEGER DEFAULT 0, created INTEGER, modified INTEGER, factId INTEGER, due REAL DEFAULT 0,"
				+ " dueAnswer INTEGER DEFAULT 0, due_cram REAL DEFAULT 0, lastAnswer INTEGER DEFAULT 0,"
				+ " lastTest INTEGER DEFAULT 0, ease REAL DEFAULT 0, answerGood INTEGER DEFAULT 0,"
				+ " answerEasy INTEGER DEFAULT 0, answerBad INTEGER DEFAULT 0, answerAgain INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE tags (tag_id INTEGER PRIMARY KEY, name TEXT)");
		db.execSQL("CREATE TABLE tag_cards (tag_id INTEGER, fact_id INTEGER)");
		return true;
	}

	/**
	 * cards, cards/tags, and cards/tag_cards or cards/card_tags for the link table.
	 */
	private static String table(Uri uri) {
		String last = uri.getLastPathSegment();
		if ("tags".equals(last))
			return "tags";
		if ("tag_cards".equals(last) || "card_tags".equals(last))
			return "tag_cards";
		return "cards";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return CardsDB.CONTENT_TYPE;
	}
}
