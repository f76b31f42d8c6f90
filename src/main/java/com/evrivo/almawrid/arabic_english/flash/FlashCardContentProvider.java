/*
 * Read-only content provider that answers flashcard queries by translating dictionary word ids
 * into cursor rows holding word, definition text and HTML, and optional sound. The query path runs
 * query, then open, then doTranslate, then translate, then addToCursor. open lazily builds the
 * dictionary Bundle by running StartThread. In buy mode the listeners are rebuilt and the Bundle
 * reopened whenever the license result changes. Translation output reaches the provider
 * indirectly: translateWord drives the listeners, and progressHandler hands back the active
 * builder, whose text and HTML results translate then reads. query is synchronized because
 * dictionary, builder, queryUri, sizeData and cursors are shared fields rewritten on each call.
 */
package com.evrivo.almawrid.arabic_english.flash;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.evrivo.almawrid.arabic_english.Bundle;
import com.evrivo.almawrid.arabic_english.ClientState;
import com.evrivo.almawrid.arabic_english.Dictionary;
import com.evrivo.almawrid.arabic_english.Language;
import com.evrivo.almawrid.arabic_english.PhoneticRenderer;
import com.evrivo.almawrid.arabic_english.RegistrationHandler;
import com.evrivo.almawrid.arabic_english.Start;
import com.evrivo.almawrid.arabic_english.StartThread;
import com.evrivo.almawrid.arabic_english.Utils;
import com.evrivo.almawrid.arabic_english.WordItem;
import com.evrivo.almawrid.arabic_english.translation.FlashTranslationProgress;
import com.evrivo.almawrid.arabic_english.translation.builder.BaseBuilder;
import com.evrivo.almawrid.arabic_english.translation.builder.HtmlBuilder;
import com.evrivo.almawrid.arabic_english.widget.Hex;
import com.evrivo.engine.sldExceptionInternal;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.lvl.EvrivoLicenseChecker;
import com.evrivo.sound.SoundData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides translation results on demand.
 */
public class FlashCardContentProvider extends ContentProvider 
{   
    /**
     * getType returns this for every Uri.
     */
    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.paragon.words";

    /** Contains success query response */
    private final static String[] QUERY_SUCCESS = new String[] { 
        "dict_name", "dir_name", "word", "definition_text", "definition_html", 
        "sound_data", "sound_channels", "sound_freq", "sound_koef", "next_query", "sound_rawdata" 
    }; 

    /**
     * Per-query byte budget, 1014*1024 = 1,038,336 bytes, compared against the running sizeData
     * sum in translate.
     */
    private static final int MAX_DATA_SIZE = 1014*1024; 

    /** Contains failure query response */
    private final static String[] QUERY_FAILURE = new String[] { "failure" };

    /**
     * Passed to StartThread in onCreate, and rebuilt and handed to the thread again in query when
     * the license result changes.
     */
    private sldTranslatorListener[] listeners;

    /** To handle initialization */
    private StartThread thread;

    /** Active {@link Dictionary} */
    private Dictionary dictionary;

    /** {@link Dictionary} collector */
    private Bundle mBundle;

    /**
     * Saved by query so getNextQuery can copy its scheme, authority and fragment.
     */
    private Uri queryUri;
    private Context mContext;
    
    /**
     * Set only by the progressHandler callback registered in onCreate; translate reads results
     * from it right after translateWord, so it is null until that callback has fired.
     */
    private BaseBuilder builder;

    /**
     * License result recorded in isAccesCacheLVL when listeners are built; isResponseChange
     * compares the current result against it.
     */
    private EvrivoLicenseChecker.CheckResult lastResponse;
    
    private FlashTranslationProgress progressHandler = new FlashTranslationProgress();
    
    /**
     * Cursors returned by the previous query; translate clears their data at its start, so a
     * returned cursor's rows are valid only until the next query.
     */
    private ArrayList<FixedMatrixCursor> cursors = new ArrayList<FixedMatrixCursor>(1);
    
    /**
     * Running byte total of rows added in the current translate call, reset to 0 at its start.
     */
    private int sizeData;    
    
    /**
     * Opens active {@link Dictionary} by running {@link StartThread} if needed.
     *
     * @param notUsedCache reopens even if already opened
     * @return true if everything is ok.
     */
    private boolean open(boolean notUsedCache)
    {
        // On first use or a forced reopen, StartThread.run is invoked directly, so initialization
        // happens on the calling thread before the bundle is read.
        if (mBundle == null || notUsedCache)
        {
        	thread.run();
        	
            mBundle = thread.getBundle();
        }
        
        // False when the thread produced no bundle; query then returns a failure cursor.
        return mBundle != null;
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) 
    {
        // Writes are not supported: delete, insert and update change nothing.
        return 0;
    }

    @Override
    public String getType(Uri uri) 
    {
        return CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) 
    {
        return null;
    }

    /**
     * Creates listeners and the {@link StartThread} that initializes the {@link Bundle}.
     */
    @Override
    public boolean onCreate() 
    {
        mContext = getContext();

        listeners = createListeners(mContext);
        // Client state, web width, phonetic renderer and font size are set up here only when
        // ClientState reports no launch has done it.
        if (!ClientState.isLaunch()) {
        	ClientState.loadFromXml(Start.getClientStatePreferences(mContext));
        	ClientState.setWebWidth(getWidth());

        	PhoneticRenderer.createRenderer(mContext);
        	ClientState.loadFontSize(mContext);
        }
        // Created but not started; open runs it on the first query.
        thread = new StartThread(mContext, listeners);  
        
        // Captures the builder reported by the progress handler; translate cannot read results
        // without it.
        progressHandler.setListener(new FlashTranslationProgress.OnSetBuilderListener() {
			
			@Override
			public void onSetBuilderListener(BaseBuilder b) {
				builder = b;	
			}
		});
        
        return true;
    }
    
    private int getWidth()
    {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Default display width in pixels, stored as the web width.
        return display.getWidth();        
    }
    
    /**
     * @return preconfigured listeners 
     */
    private sldTranslatorListener[] createListeners(Context mContext)
    {
        RegistrationHandler rh = RegistrationHandler.getInstance(mContext);
        // Reads the provider's dictionary field on each call, so it follows the dictionary that
        // doTranslate selects per query.
        sldTranslatorListener htmlListener = new HtmlBuilder(rh, mContext){
            @Override
            public Dictionary getDictionary() {
                return FlashCardContentProvider.this.dictionary;
            }
        };
        sldTranslatorListener listeners [] = Start.createTranslationListeners(
                mContext, 
                htmlListener,
                isAccesCacheLVL());
        
        return listeners;
    }
    
    /**
     * Returns false outside buy mode; in buy mode it also records lastResponse as a side effect.
     */
    private boolean isAccesCacheLVL() {
    	
    	boolean accessCache = false;
    	 if ( Utils.isBuyMode(mContext) ) {       
             EvrivoLicenseChecker checker = EvrivoLicenseChecker.getLicenseChecker(getContext());
             lastResponse = checker.getLastResponse();
             android.util.Log.i("isAccesCacheLVL:lastResponse",lastResponse.name());
             accessCache = checker.allowAccessFromCache();
         }
    	 return  accessCache;
    }

    /**
     * Reports true when the result moves from LICENSED, NO_CHECKED or ERROR to NOTLICENSED, or
     * from NOTLICENSED to anything else; for example LICENSED to ERROR gives false, while
     * NOTLICENSED to LICENSED gives true. lastResponse itself is refreshed only when
     * createListeners runs again.
     */
    private boolean isResponseChange() {

    	boolean changeSatus = false;

    	 EvrivoLicenseChecker checker = EvrivoLicenseChecker.getLicenseChecker(getContext());
    	 EvrivoLicenseChecker.CheckResult tmpCurrentResponse = checker.getLastResponse();
    	 android.util.Log.i("isResponseChange:newResponse", tmpCurrentResponse.name());

    	 switch(lastResponse) {

    	 	case LICENSED:	
    	 	case NO_CHECKED:	
    	 	case ERROR: {
    	 		if(tmpCurrentResponse == EvrivoLicenseChecker.CheckResult.NOTLICENSED) {
    	 			changeSatus = true;
    	 		}
    	 	};break;
    	 	case NOTLICENSED: {
    	 		if(tmpCurrentResponse != lastResponse) {
    	 			changeSatus = true;
    	 		}
    	 	};break;
    	 }

    	 
    	return  changeSatus;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) 
    {
    	queryUri = uri;
    	Cursor cursor = null;
    	Log.d("FlashCardContentProvider", "translate uri:"+(uri != null?uri:" null"));
        final String ANSWER_SUFFIX = "com.paragon.flash";
        String fragment = uri.getFragment();
        // Only Uris whose fragment starts with the flash prefix are served; every other request
        // gets the single-column failure cursor.
        if (fragment != null && fragment.startsWith(ANSWER_SUFFIX)) {
        	if(!open(false)) {
        		cursor = new MatrixCursor(QUERY_FAILURE);
        	}
        	else {

        		// Rebuilds the listeners with the new cache-access flag, hands them to the thread
        		// and forces a reopen so the Bundle is rebuilt with them.
        		if( Utils.isBuyMode(mContext) && isResponseChange() ) {
        			listeners = createListeners(mContext);
        			thread.setTranslationListener(listeners);

        			if(!open(true))
        				return new MatrixCursor(QUERY_FAILURE);
        			else
        				Log.d("FlashProvider", "re-open");
        		}
        		cursor = doTranslate(uri);
        	}
        }else
        	cursor = new MatrixCursor(QUERY_FAILURE);
        return cursor;	
    }

	/**
	 * Parses the dictionary id from the last path segment and the filter state from the "state"
	 * parameter; a missing state makes parseInt throw, so it yields the failure cursor, while a
	 * missing last segment yields null.
	 */
	private Cursor doTranslate(Uri uri) {
		Cursor cursor = null;
		final String dictId = uri.getLastPathSegment();
		if (dictId == null)
			return null;
		int d = -1;
		int state = 0;
		try {
		    d = Integer.parseInt(dictId);
		    state = Integer.parseInt(uri.getQueryParameter("state"));
		} catch (NumberFormatException e) {
		    return new MatrixCursor(QUERY_FAILURE);
		}

		List<String> ids = uri.getQueryParameters("id"); 

		// With id -1 the dictionary from the previous query is kept; the default is used only when
		// none is set yet or the id is not in the bundle.
		if (d != -1)
		    dictionary = mBundle.get(d);
		if (dictionary == null)
		    dictionary = mBundle.getDefault();
		if (dictionary == null)
			cursor = new MatrixCursor(QUERY_FAILURE);
		else {
		    dictionary.setFilterState(state);
		    cursor = translate(dictionary, ids);
		}
		return cursor;
	}
    
    /**
     * Every listener is cast to BaseBuilder and given progressHandler, which is how the builder
     * field gets set; only HtmlBuilder instances receive the word item.
     */
    private void initListenres(WordItem wItem){
    	for( sldTranslatorListener list : listeners ){
			((BaseBuilder) list).setProgressHandler(progressHandler);
			if( list instanceof HtmlBuilder ){
				((HtmlBuilder) list).setTranslateItem(wItem);
			}
		}
    }
    
    /**
     * Frees the data of cursors handed out by the previous query and forgets them.
     */
    private void cleanDataFromMatrixCursor(){
    	for( FixedMatrixCursor c : cursors ){
    		c.cleanData();
    	}
    	cursors.clear();
    }
    
    /**
     * Builds one row per id in order, reading each word's results from builder after
     * translateWord. A non-numeric id fails the whole query, while an engine exception skips just
     * that id.
     */
    private Cursor translate(Dictionary dict, List<String> ids) { 
    	cleanDataFromMatrixCursor();
    	FixedMatrixCursor c = new FixedMatrixCursor(QUERY_SUCCESS);
    	sizeData = 0;
        WordItem wItem;
        for (int i = 0; i < ids.size(); i++) {
            try {
                wItem = dict.fillItem(null, Integer.parseInt(ids.get(i)), true);
                wItem.setShowTitle(false);
                wItem.setCanSpannToOther(true);
                wItem.setSupportedLink(false);
                initListenres(wItem);
            
                dict.translateWord(wItem.getWordId());
                // Dictionary and direction names are taken in English.
                int lang = Language.English.getCode();
                OutFlashData data = new OutFlashData();
                data.word = wItem.getWord();
                data.definitionText = builder.getTextResult();
                data.definitionHtml = builder.getHtmlResult();
                data.dictName = dict.getInfo().getText(lang, 0);
                data.dirName = dict.getDirectionName(lang);
                // Sound is looked up only when the builder did not flag the translation as wrong.
                if(!builder.isWrongTranslate()){
                	SoundData sd = dict.getSoundData(wItem.getSoundIdForArticle());
                	// For a Chinese source, the sound file is read whole into raw PCM bytes with
                	// the frequency from sd and then deleted; any error here is logged and the row
                	// goes out without sound. Other languages send the SoundData as speex.
                	if (dict.getDirection().getFromLang() == Language.Chinese) {
                		try {
	                		File f = dict.getSoundFile(-1, wItem.getWord());
	                		FileInputStream fi = new FileInputStream(f);
	                		ByteArrayOutputStream s = new ByteArrayOutputStream();
	                		int len;
	                		byte[] buf = new byte[1024];
	                		while ((len = fi.read(buf)) != -1){
	                			s.write(buf, 0, len);
	                		}
	                		fi.close();
	                		data.soundData = new SoundDataExtend(s.toByteArray(), sd.freq);
	                		Log.d("$$FlashCarContentProvider.translate", "Send raw data ");
	                		f.delete();
                		} catch (Exception e) {
                			e.printStackTrace();
                		}
                	} else {
		        		SoundDataExtend soundData = new SoundDataExtend(sd);
		        		Log.d("$$FlashCarContentProvider.translate", "Send speex data ");
		        		data.soundData = soundData;
                	}
                }
                // Resets the builder so the next word's results start empty.
                builder.clean();
                sizeData += (data.getSizeByte());
                // Over the budget, this word's data is dropped. Instead a row carrying only
                // nextQuery is added, covering this id and all later ones, so the client fetches
                // them with that query. The first word always goes in, so each query moves on.
                if( sizeData > MAX_DATA_SIZE && i > 0 ){
                	// Example: the first word takes 600,000 bytes and the second 500,000, so the
                	// total of 1,100,000 exceeds 1,038,336 at i = 1. The row then holds only a
                	// query for ids from index 1 on.
                	String nextQueryPrefix = getNextQuery(ids.subList(i, ids.size()));
                	data = new OutFlashData();
                	data.nextQuery = nextQueryPrefix;
                	addToCursor(c, data);
                	break;
                }else{
                	addToCursor(c, data);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return new MatrixCursor(QUERY_FAILURE);
            } catch (sldExceptionResource e) {
                e.printStackTrace();
            } catch (sldExceptionInternal e) {
                e.printStackTrace();
            }
        }
        // Kept so the next translate call can clear this cursor's data.
        cursors.add(c);
        return c;
    }
    
    /**
     * Builds a Uri of the shape doTranslate parses: same scheme and authority, path set to the
     * current dictionary id, the current filter state, one "id" parameter per remaining id in
     * order, and the original fragment so query accepts it.
     */
    private String getNextQuery(List<String> ids){
    	Uri.Builder b = new Uri.Builder();
		b.scheme(queryUri.getScheme());
		b.authority(queryUri.getAuthority());
		b.appendPath(String.valueOf(dictionary.getId()));
		b.appendQueryParameter("state", String.valueOf(dictionary.getFilterState()));
		for( String id : ids ){
			b.appendQueryParameter("id", id);
		}
		b.fragment(queryUri.getFragment());
    	return b.build().toString();
    }
    
    /**
     * Values must follow QUERY_SUCCESS column order. The sound bytes are hex-encoded into the
     * sound_data string, and sound_rawdata carries the type, 1 for speex and 0 for PCM. Rows
     * without sound put -1 in every numeric sound column.
     */
    private void addToCursor(FixedMatrixCursor cursor, OutFlashData data){
    	Object[] tempData;
    	if(data.isSound()){
    		tempData = new Object[] { 
            		data.dictName, data.dirName, data.word, data.definitionText, data.definitionHtml, 
            		new String(Hex.encode(data.soundData.getData())),
            		data.soundData.getChannels(),
            		data.soundData.getFreq(),
            		data.soundData.getSpeexKoef(),
            		data.nextQuery,
            		data.soundData.getType()
            };
    	}else{
    		tempData = new Object[] { 
            		data.dictName, data.dirName, data.word, data.definitionText, data.definitionHtml,
            		null,
            		-1, -1, -1, data.nextQuery, -1
            };
    	}
    	cursor.addRow(tempData);
    }
  
    
    private class OutFlashData {
    	String dictName;
	    String dirName;
	    String word;
	    String definitionText;
	    String definitionHtml;
	    String nextQuery;
	    SoundDataExtend soundData;
	    
	    int getSizeByte(){
	    	// Sums the default-charset byte lengths of the five strings plus 12 for three sound
	    	// ints and the sound bytes, if any; nextQuery is not counted, and all five strings
	    	// must be non-null. Example: word 3 bytes, definitions 100 and 50, names 10 and 20, no
	    	// sound, gives 195.
	    	int ss = soundData != null && soundData.getData() != null ? soundData.getData().length + 3*4 : 3*4;
	    	return (word.getBytes().length + definitionHtml.getBytes().length + 
	    			definitionText.getBytes().length + dictName.getBytes().length +
	    			dirName.getBytes().length + ss);
	    }
	    
	    /**
	     * getData returns null for an empty array, so empty sound counts as no sound.
	     */
	    public boolean isSound(){
	    	return soundData != null && soundData.getData() != null;
	    }
    }
    
    public interface ISoundData{
    	byte[] getData();
    	byte[] getMeta();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) 
    {
        
        return 0;
    }
    
    /**
     * Tags a SoundData with its encoding so addToCursor can report it in the sound_rawdata column.
     */
    private static class SoundDataExtend {

    	private final static int TYPE_SPEEX = 1;
    	private final static int TYPE_PCM = 0;

    	private final SoundData sound;
    	private final int type;

    	public static class SoundDataPCM extends SoundData{
    		
    		/**
    		 * Raw PCM from a sound file is always reported as two channels with codec coefficient
    		 * 0.
    		 */
    		public SoundDataPCM(byte[] data, int freq){
    			this.data = data;
    			this.freq = freq;
    			channels = 2;
    			SpeexCodecKoef = 0;
    		}
    	}

        public SoundDataExtend(SoundData sound) {
        	this.sound = sound;
        	type  = TYPE_SPEEX;
        }
        
        public SoundDataExtend(byte[] data, int freq){
        	sound = new SoundDataPCM(data, freq);
        	type = TYPE_PCM;
        }

        public int getType(){
        	return type;
        }

        public byte[] getData() {
        	return sound != null && 
        			sound.data != null && 
        			sound.data.length > 0 ? 
        					sound.data : null;
        }

        /**
         * Frequency, coefficient and channel getters return 0 when no sound is wrapped.
         */
        public int getFreq() {
        	return sound != null? sound.freq : 0;
        }

        public int getSpeexKoef() {
        	return sound != null ? sound.SpeexCodecKoef : 0;
        }

        public int getChannels() {
        	return sound != null ? sound.channels : 0;
        }
    }
}
