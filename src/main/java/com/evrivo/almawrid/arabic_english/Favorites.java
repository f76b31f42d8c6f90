/*
 * Keeps favorite words in two in-memory sets: active items marked ADD and removed items marked
 * DELETE, which are kept so that removals can be sent during synchronization. restore loads both
 * sets from an SQLite table, storing each word Base64-encoded in a BLOB, and save rewrites that
 * table from both sets. getSyncWords picks out the items changed after a given time, and sync
 * merges a received list with local add and remove calls while holding back notifications until
 * the end. A change listener receives the sorted active list after removals and after a sync.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.evrivo.sync.IWordFaforitesSync;
import com.evrivo.sync.SyncAction;
import com.evrivo.sync.WordItemAccum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Favorites implements WordItemAccum{
    /**
     * Active favorites; each item here carries the ADD action.
     */
    private Set<WordItemForSync> favorites = new HashSet<WordItemForSync>();
    /**
     * Removed favorites carrying the DELETE action; adding an equal item takes it out of this set
     * again.
     */
    private Set<WordItemForSync> favoritesDeleted = new HashSet<WordItemForSync>();
    private FavoritesDB mDbHelper;

	
	private static class FavoritesColumns implements BaseColumns {
		public static final String WORD = "Word";
		public static final String WORD_ID = "WordId";
		public static final String ID = "Id";
		public static final String BASE_ID = "BaseId";
		public static final String TIME = "Time";
		public static final String ACTION = "Action";
	}	
    
	private static class FavoritesDB extends SQLiteOpenHelper {
		private static final String DBNAME = "favorites";
		private static final String FAVORITES_TABLE = "favorites";
		private static final int DBVERSION = 2;
		
		public FavoritesDB(Context context) {
			super(context, DBNAME, null, 1);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(
					"CREATE TABLE "+ FAVORITES_TABLE + " ("
						+ FavoritesColumns._ID + " INTEGER PRIMARY KEY, "
						+ FavoritesColumns.ID + " INTEGER, "
						+ FavoritesColumns.WORD_ID + " INTEGER, "
						+ FavoritesColumns.WORD + " BLOB,"
						+ FavoritesColumns.BASE_ID + " INTEGER,"
						+ FavoritesColumns.TIME + " INTEGER, "
						+ FavoritesColumns.ACTION + " INTEGER"	    		
						+  ");");
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}		
	}
	public Favorites(Context context){
		mDbHelper = new FavoritesDB(context);
	}
	
    /**
     * Returns a copy sorted by the word's natural String order, which is case-sensitive, so
     * callers cannot change the set through it.
     */
    private List<WordItemForSync> getFavoritesList(){
        synchronized (favorites) {
        	List<WordItemForSync> ret = new ArrayList<WordItemForSync>(favorites);
    		Collections.sort(ret, new Comparator<WordItemForSync>(){
				@Override
				public int compare(WordItemForSync lhs, WordItemForSync rhs) {
					return lhs.getWord().compareTo(rhs.getWord());
				}
    		});
            return ret;
		}
    }
    
    /**
     * Adds to whatever the sets already hold without clearing them; rows whose action is neither
     * ADD nor DELETE are dropped.
     */
    public void restore(){
    	SQLiteDatabase db =  mDbHelper.getReadableDatabase();
    	Cursor c = db.query(FavoritesDB.FAVORITES_TABLE, null, null, null, null, null, null) ;
    	byte[] word;
    	int wordId;
    	int id;
    	long time;
    	int baseId;
    	int action;
    	while (c.moveToNext()){
    		word = c.getBlob(c.getColumnIndex(FavoritesColumns.WORD));
    		wordId = c.getInt(c.getColumnIndex(FavoritesColumns.WORD_ID));
    		id = c.getInt(c.getColumnIndex(FavoritesColumns.ID));
    		time = c.getInt(c.getColumnIndex(FavoritesColumns.TIME));
    		baseId = c.getInt(c.getColumnIndex(FavoritesColumns.BASE_ID));
    		action = c.getInt(c.getColumnIndex(FavoritesColumns.ACTION));
    		WordItem w = new WordItem();
    		w.setWord(new String(Base64.decode(word)));
    		w.setId(id);
    		w.setWordId(wordId);
    		w.setDictId(baseId);
    		
    		WordItemForSync element = new WordItemForSync(w);
    		element.setAction(SyncAction.fromCode(action));
    		element.setTimeSecond(time);
    		// Items read from storage are marked sealed, as are items received in sync.
    		element.setSealed(true);
    		if (element.getAction() == SyncAction.ADD)
    			favorites.add(element);
    		else if (element.getAction() == SyncAction.DELETE)
    			favoritesDeleted.add(element);    		
    	} 
    	c.close(); 
    	db.close();
    }
    /**
     * The table is rewritten as a whole: all rows are deleted, then every item of both sets is
     * inserted in one transaction.
     */
    public void save(){
    	SQLiteDatabase db =  mDbHelper.getWritableDatabase();
    	Set<WordItemForSync> setAll = new HashSet<WordItemForSync>();
    	setAll.addAll(favoritesDeleted);
    	// An item present in both sets is kept only in its deleted form, because that set is added
    	// first and HashSet.addAll does not replace an equal element already present.
    	setAll.addAll(favorites);
        ContentValues values = new ContentValues();        
    	db.delete(FavoritesDB.FAVORITES_TABLE, null, null);
        db.beginTransaction();
        try {
	    	for (WordItemForSync el: setAll){
	    		// One ContentValues object is reused, so it is cleared before each row.
	    		values.clear();
    			values.put(FavoritesColumns.WORD, com.evrivo.almawrid.arabic_english.Base64.encodeBytesToBytes(el.getWord().getBytes()));
    			values.put(FavoritesColumns.BASE_ID, el.getDictId());
    			values.put(FavoritesColumns.ID, el.getId());
    			values.put(FavoritesColumns.WORD_ID, el.getWordId());
    			values.put(FavoritesColumns.TIME, el.getTime());
    			values.put(FavoritesColumns.ACTION, el.getAction().getCode());
    			db.insert(FavoritesDB.FAVORITES_TABLE, null, values);
	    	}
        	db.setTransactionSuccessful();
        } finally{db.endTransaction();}        
        db.close();
    }
    /**
     * Used by sync; unlike add(WordItem) it sets no new time, so the copy made from the received
     * item is stored as it came.
     */
    private boolean add(WordItemForSync item){
    	WordItemForSync w = new WordItemForSync(item);
    	w.setAction(SyncAction.ADD);
    	boolean ret = favorites.add(w);
    	favoritesDeleted.remove(w);
    	return ret;
    }
    @Override
    public boolean add(WordItem item) {
    	WordItemForSync w = new WordItemForSync(item);
    	w.setAction(SyncAction.ADD);
    	w.setTimeMillisec(System.currentTimeMillis());
    	boolean ret = favorites.add(w);
    	favoritesDeleted.remove(w);
    	return ret;
	}
	/**
	 * Checks only the active set, so a removed word gives false.
	 */
	public boolean has(WordItem item) {
		return favorites.contains(new WordItemForSync(item));
	}
	private transient History.ChangeListener listener;
	public void setChangeListener(History.ChangeListener l){
        listener = l;       
	}	
	public History.ChangeListener removeChangeListener(){
        History.ChangeListener l = listener;
        if (listener != null)
            listener = null;
        return l;       
	}
	@Override
	public boolean remove(WordItem itemRemove) {
    	WordItemForSync w = new WordItemForSync(itemRemove);
		boolean ret =  favorites.contains(w);
		if (ret){
			// The stored element is searched for so that it, not the new wrapper, is marked
			// DELETE, stamped with the current time and moved to the removed set.
			for (WordItemForSync el : favorites){
				if(el.hashCode() == w.hashCode() && el.equals(w)){
					el.setAction(SyncAction.DELETE);
					el.setTimeMillisec(System.currentTimeMillis());
					favoritesDeleted.add(el);
					favorites.remove(el);
					// Leaving the loop right after changing the set avoids a
					// ConcurrentModificationException from the iterator.
					break;
				}
			}			
			notifyHistoryChanged();
		}		
    	return ret;
	}
	/**
	 * Set by sync so that each removal does not notify on its own; a single notification follows
	 * the whole merge.
	 */
	private boolean stopNotify = false;
	private void stopNotify(){
		stopNotify = true;
	}	
	private void startNotify(){
		stopNotify = false;
	}
    private void notifyHistoryChanged(){
    	if (listener != null && !stopNotify)
    		listener.onHistoryChange(getList());
    }
	/**
	 * Returns items changed after millisSync. Times are stored in seconds, so 120 s is compared as
	 * 120000 ms. Sets the languages on the stored items from their dictionaries; items whose
	 * dictionary is not open are left out.
	 */
	public Collection<IWordFaforitesSync> getSyncWords(long millisSync, Launcher launcher) {
		Collection<IWordFaforitesSync> all = new LinkedList<IWordFaforitesSync>(favorites);
		all.addAll(favoritesDeleted);
		Collection<IWordFaforitesSync> ret = new LinkedList<IWordFaforitesSync>();
		WordItemForSync word;
		for (IWordFaforitesSync el : all){
			if (millisSync < el.getTime() * 1000L){
				word = (WordItemForSync)el;
	    		Dictionary dict = launcher.getDictionary(word);
	    		if (dict == null)
	    			continue;
	    		word.setToLang(dict.getDirection().getToLang());
	    		word.setFromLang(dict.getDirection().getFromLang());
				ret.add(word);
			}
		}
		return ret;
	}

	/**
	 * Received items that launcher.fillSyncItem cannot resolve are skipped; received times in
	 * seconds are turned into milliseconds before the item is built.
	 */
	public void sync(List<IWordFaforitesSync> syncList, Launcher launcher) {
		Log.d("Sync Favorites","Sync size:"+ syncList.size() +" elements");
		WordItem w;
		int countdel = 0;
		int countadd = 0;
		stopNotify();
		for (IWordFaforitesSync iword : syncList){
				w = launcher.fillSyncItem(iword);
				if (w == null)
					continue;
				
				WordItemForSync element = new WordItemForSync(w, iword.getTime() * 1000L, Language.fromName(iword.getFromLanguage()), Language.fromName(iword.getToLanguage()));	
				element.setSealed(true);
				// A received DELETE goes through remove, which moves the item into the removed
				// set; any other action is stored as ADD.
				if (iword.getAction() == SyncAction.DELETE){
					if (remove(element)){
						countdel++;
					}
				}
				else{
					element.setAction(SyncAction.ADD);
					if (add(element)){
						countadd++;
					}
				}
		}
		startNotify();
		// After the merge every removal entry is dropped, including ones made before this sync, so
		// they are not sent again.
		favoritesDeleted.clear();
		Log.d("Sync favorites", "Add "+String.valueOf(countadd)+", Delete "+String.valueOf(countdel));

		notifyHistoryChanged();
	}

	/**
	 * Counts only active favorites, not removed entries.
	 */
	@Override
	public int getSize() {
		return favorites.size();
	}

	@Override
	public List<? extends WordItem> getList() {
		return getFavoritesList();
	}
	
	
}
