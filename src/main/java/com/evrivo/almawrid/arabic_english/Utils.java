/*
 * Static helpers shared by the dictionary app's screens. They cover custom toasts and an info
 * dialog, intents that open the translation screen and market pages, and flags read from boolean
 * string resources. They also pick languages by brand, convert between four-character dictionary
 * ids and 32-bit ints, fill named placeholders, and extract a zipped data file into the app's
 * files directory once. The mode checks build on getBoolean, and the language and title choices
 * build on getBrand. Two pieces of state persist: a lazily created typeface held in a static
 * field, and the extracted data-file version kept in default shared preferences so that extraction
 * repeats only when the resource version rises.
 */
package com.evrivo.almawrid.arabic_english;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivo.engine.IDictionaryInfo;
import com.evrivo.guard.Helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {

	public static String removeStress(String str) {
		StringBuffer strBuf = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) != '\u0301')
				strBuf.append(str.charAt(i));
		}

		return strBuf.toString();
	}

	public static String getBrand(Context context) {
		return context.getString(R.string.shdd_brand_dictonary);
	}
	
	/**
	 * Only a resource text equal to "true", ignoring case, gives true; any other text gives false,
	 * per Boolean.parseBoolean.
	 */
	public static boolean getBoolean(Context context, int res) {
		return Boolean.parseBoolean(context.getString(res));
	}
	
	public static void showToast(Context context, String text) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because the view is handed to a Toast rather than placed in a
		// layout.
		View layout = inflater.inflate(R.layout.toast, null);
		TextView tv = (TextView) layout.findViewById(R.id.message);
		tv.setText(text);
		show(context, layout);
	}

	/**
	 * Same as the text-only variant, but also sets the image view in the toast layout to the given
	 * drawable resource.
	 */
	public static void showToast(Context context, String text, int id_bilder) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast, null);
		TextView tv = (TextView) layout.findViewById(R.id.message);
		tv.setText(text);
		ImageView mg_view = (ImageView) layout.findViewById(R.id.BilderToast);
		mg_view.setImageResource(id_bilder);
		show(context, layout);
	}
	
	/**
	 * Attaches the custom view to a new short-duration Toast; no default toast text is used.
	 */
	private static void show(Context context, View view) {
		Toast mToast = new Toast(context);
		mToast.setView(view);
		mToast.setDuration(Toast.LENGTH_SHORT);
		mToast.show();		
	}
	
	public static void showDialog(final Activity activity, final String message,final DialogInterface.OnClickListener dialogListener) {
		// Skipped when the activity is finishing, so no dialog is built for a window that is going
		// away.
		if(activity.isFinishing() != true){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.shdd_flash_cards_dialog_title);
			builder.setMessage(message);
			builder.setNegativeButton(activity.getString(R.string.shdd_flash_cards_dialog_bntCancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setIcon(android.R.drawable.ic_dialog_info);
			// The caller's listener, if given, runs before the dialog is dismissed; the cancel
			// button only dismisses.
			builder.setPositiveButton(R.string.shdd_register_dialog_ok, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(dialogListener != null)
						dialogListener.onClick(dialog,which);
					dialog.dismiss();
				}
			});			
			builder.create().show();
		}
	}

	public static void goMarketWithUrl(Context conext, String url) {
		// A null url or context does nothing rather than firing an intent.
		if(url != null && conext != null){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			conext.startActivity(intent);
		}
	}

	public static Uri getUrlForFullVersionMarket(Context context){
		// Maps a trial package name to its full-version name, e.g. "a.b.trial" becomes
		// "a.b.noreg"; a name without ".trial" is left unchanged.
		String name =  context.getPackageName().replace(".trial", ".noreg");
		return Uri.parse("http://market.android.com/search?q=pname:"+ name);
	}
	
	public static boolean isTrialMode(Context cntx) {
		return getBoolean(cntx, R.string.shdd_trial);
	}
	
	public static boolean isBuyMode(Context cntx){
		return getBoolean(cntx,R.string.shdd_isbuy);
}

	/**
	 * Serial mode is the case left when neither the buy flag resource nor the trial flag resource
	 * is "true".
	 */
	public static boolean isSerialMode(Context cntx) {
		return !isBuyMode(cntx) && !isTrialMode(cntx);
	}

	public static void runTranslateAddTitle(Activity cntx, int dictId,int wordId) {
		// параметры передаются на страницу перевода
		Intent intent = new Intent(cntx, TranslateActivity.class);
		// Each translation entry point tags the intent with its own type code (102 here, 100 and
		// 101 below) together with only the extras it sets.
		intent.putExtra("type", 102);
		intent.putExtra("dictId", dictId);
		intent.putExtra("wordId", wordId);
		// With CLEAR_TOP, if TranslateActivity is already in the task, the activities above it are
		// closed instead of another copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		cntx.startActivityForResult(intent, Start.REQUEST_TRANSLATE);
	}

	/**
	 * Вызов окна перевода.
	 */

	// перевод по dictId & wordId
	public static void runTranslate(Activity cntx, String word,
			int dictId, int wordId) {
		// параметры передаются на страницу перевода
		Intent intent = new Intent(cntx, TranslateActivity.class);
		intent.putExtra("type", 100);
		intent.putExtra("word", word);
		intent.putExtra("dictId", dictId);
		intent.putExtra("wordId", wordId);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		cntx.startActivityForResult(intent, Start.REQUEST_TRANSLATE);
	}

	// перевод выполняется по объекту WordItem
	public static void runTranslateItem(Activity cntx, WordItem item) {
		// параметры передаются на страницу перевода
		Intent intent = new Intent(cntx, TranslateActivity.class);
		// Passes the item both as an extra and through ClientState, and flags the request as fuzzy
		// when it comes from the FuzzySearch screen.
		intent.putExtra("type", 101);
		intent.putExtra("item", item);
		intent.putExtra("fuzzy",cntx instanceof FuzzySearch);
		ClientState.setTranslatedItem(item);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		cntx.startActivityForResult(intent, Start.REQUEST_TRANSLATE);
	}
	
	/**
	 * Handles a registration result code. 251 and 351 mean success and 151 means failure; any
	 * other code is ignored.
	 */
	public static void checkRegisterResponse(Activity cntx,int result, Intent intent){
		final int REGISTR_OK 		= 251; 
		final int REGISTR_OK_IAP 	= 351;
		final int REGISTR_ERROR 	= 151; 
		if(result == REGISTR_OK || result == REGISTR_OK_IAP) {
			Launcher launcher = ((EvriVoApplication) cntx.getApplication()).getLauncher(cntx);
			String serialNumber = intent.getStringExtra("sn");
			int typeDict = intent.getIntExtra("type",0);
			StartThread thread = launcher.getStartThread();
			// Registration counts only when a start thread exists and the protection object for
			// the "type" extra (0 if absent) accepts the serial number from the "sn" extra.
			if(thread != null && thread.getProtectionDict(typeDict).registerSerialNumber(serialNumber,"A1")){
				RegistrationHandler.getInstance(cntx.getApplicationContext()).setRegistered(true); 
				// Only code 251 stores the activation time and shows the success toast; code 351
				// skips both but still saves the serial and notifies the activity.
				if(result == REGISTR_OK){ 
					Helper.saveLastActivation(cntx, System.currentTimeMillis());
					showToast(cntx, cntx.getString(R.string.serial_answer_good), R.drawable.android48_reg);
				}
				Helper.saveSn(cntx, serialNumber);
				if(cntx instanceof IRegisterSucces) {
					((IRegisterSucces)cntx).registerSucces();
				}
			}
		} else if (result == REGISTR_ERROR) {
			final boolean isUI = intent.getBooleanExtra("ui", true);
			// When the result came without UI (the "ui" extra is false; it defaults to true), the
			// pending registration window is cleared first; the register dialog is shown either
			// way.
			if (!isUI){
				WindowRegister.clearRegistrWindow();
			}
			DialogUtils.showRegisterDialog(cntx);
		}
	}

	public static float getFontKoefficient() {
		// Scales linearly with the stored font size so that size 124 yields 1.2; e.g. size 62
		// gives 0.6.
		return 1.2f * ClientState.getFontSize() / 124f;
	}

	/**
	 * Packs the low byte of each of the first four chars in big-endian order, e.g. "ABCD" (0x41,
	 * 0x42, 0x43, 0x44) gives 0x41424344. A string shorter than four chars throws, and extra chars
	 * are ignored.
	 */
	public static int getDictId(String dictIdString) {
		// четыре байта для формирования 32-разрядного целого числа идентификатора
		int one_byte = dictIdString.charAt(0) & 0xFF;
		int two_byte = dictIdString.charAt(1) & 0xFF;
		int three_byte 	= dictIdString.charAt(2) & 0xFF;
		int four_byte = dictIdString.charAt(3) & 0xFF;
		int dictId = (one_byte << 24)+(two_byte << 16)+ (three_byte << 8)+ four_byte;
		return dictId;
	}
	
	public static String getDictIdByInt(int dictId){
		StringBuilder dictIdString = new StringBuilder();
		for(int i=0;i<4;i++)
		{
			// Inverse of getDictId: shifts of 24, 16, 8 and 0 take the bytes from high to low, so
			// 0x41424344 becomes "ABCD".
			dictIdString.append((char)((dictId >> 32-(i+1)*8) & 0xFF));
		}
		return dictIdString.toString();
	}

	/**
	 * Sets the filter state on the passed dictionary itself and returns the same object: 1 for
	 * Japanese and 0 for every other language, Chinese and Korean included.
	 */
	public static Dictionary setIeroglyphState(Dictionary master){
		Dictionary tmpDict = master;
		if(tmpDict.getLanguage() == Language.Chinese.getCode() ||
				tmpDict.getLanguage() == Language.Korean.getCode())
			tmpDict.setFilterState(0);
		else if (tmpDict.getLanguage() == Language.Japanese.getCode())
			tmpDict.setFilterState(1);
		else
			tmpDict.setFilterState(0);

		return tmpDict;
	}	

	/**
	 * The brand overrides the given language code. A Berlitz id outside the listed Spanish and
	 * French ones, and any brand not listed, falls through to return value unchanged.
	 */
	public static int getLanguageCode(Context context,int value) {
		String bd = getBrand(context);
		if (bd.equals("Mondadori")) {
			return Language.Italian.getCode();
		} else if (bd.equals("Berlitz")) {
			String id_dict = context
					.getString(R.string.shdd_id_dictonary_part1);
			if (id_dict.equals("0332") || id_dict.equals("0336")
					|| id_dict.equals("0330") || id_dict.equals("0334")) {
				return Language.Spanish.getCode();
			} else if (id_dict.equals("032C") || id_dict.equals("032E")
					|| id_dict.equals("0338") || id_dict.equals("02E7")) {
				return Language.French.getCode();
			}
		} else if (bd.equals("Langenscheidt")){
			boolean isPoh = false;
			// Polish when the first id, or the second id if it is not empty, converted by
			// getDictId, is in the Polish dictionary set; otherwise German.
			if(AboutActivity.polskyDictSet.contains(Utils.getDictId(context.getString(R.string.shdd_id_dictonary_part1))) || 
				(! context.getString(R.string.shdd_id_dictonary_part2).equals("") && AboutActivity.polskyDictSet.contains(Utils.getDictId(context.getString(R.string.shdd_id_dictonary_part2))))){
				isPoh = true;
			} 
			if (isPoh){
				return Language.Polish.getCode();
			}else 		
				return Language.German.getCode();
		}else if(bd.equals("Van Dale")){
			Log.d("$$Utils.getLanguageCode","Van DAle language = " + Locale.getDefault().getLanguage());
			// Van Dale follows the device locale: English for an English locale and Dutch for any
			// other.
			if(Locale.getDefault().getLanguage().equals("en")){
				return Language.English.getCode();
			}else
					return Language.Dutch.getCode();
		}
		return value;
	}
	
	private static Typeface typeFace;
	/**
	 * Created from assets on the first call and cached, so the context passed on later calls is
	 * not used.
	 */
	public static Typeface getTypeFace(Context context) {
		if(typeFace == null){
			typeFace = Typeface.createFromAsset(context.getAssets(),
				"fonts/DejaVuSans.ttf");
		}
		return typeFace;
	}
	
	/**
	 * Можно ли сразу перейти к переводу: у слова есть wordId или
	 * подходящая морфология, и статей не больше одной.
	 */
	public static boolean hasTranslate(Context context, WordItem m_item, Dictionary master) {
		boolean goToTranslate = false;
		if (context != null && m_item != null && master != null) {
			// Without a word id, Merriam-Webster words also need a morphology translation, while
			// other brands need only morphology. In every case the dictionary must have at most
			// one article. E.g. word id -1, morphology present, another brand and one article
			// gives true. Any null argument gives false.
			boolean isMW = Utils.getBrand(context).equals("Merriam-Webster");
			boolean wordId = m_item.getWordId() != -1;
			goToTranslate = (wordId || (m_item.getMorpho() != null
					&& (!isMW || m_item.hasMorphoTranslation())))
					&& (master.countArticles(m_item) <= 1);
		}
		return goToTranslate;
	}
	
	/**
	 * По направлению словаря определяет, есть ли в нём язык с письмом справа налево.
	 */
	public static boolean isArabicDictionary(Dictionary dict) {
		if (dict != null) {
			return TranslationUtils.isRTLLanguage(dict.getDirection()
					.getFromLang())
					|| TranslationUtils.isRTLLanguage(dict.getDirection()
							.getToLang());
		}
		return false;
	}
	
	/*
	 *Метод для получения переводов языков в морфологии  
	 */
	private static String getLocalizeLanguage(Context context, IDictionaryInfo dictonary){
		// Starts from the dictionary's own text for the current UI language; that text stays the
		// result when the language is not one of the five handled below.
		String language = dictonary.getText(ClientState.getCurrentLanguage().getCode(), 7);
		int dictLanguageCode = dictonary.getLanguageCode();
		// A stored language code of -1 means the language is looked up by the text's name instead.
		Language m_language = dictLanguageCode == -1 ? Language.fromName(language) : Language.fromCode(dictLanguageCode);
		switch (m_language) {
		case English:
			language = context.getString(R.string.shdd_translate_morph_en);
			break;
		case Russian:
			language = context.getString(R.string.shdd_translate_morph_ru);
			break;
		case French:
			language = context.getString(R.string.shdd_translate_morph_fr);
			break;
		case German:
			language = context.getString(R.string.shdd_translate_morph_de);
			break;
		case Spanish:
			language = context.getString(R.string.shdd_translate_morph_es);
			break;
		default:
			// не переводим заголовок если язык не известен
			break;
		}
		return language;
	}
	public static String getLocalizeMorphologyTitle(Context context, IDictionaryInfo dictonary) {
		int titleId = R.string.shdd_translate_morph_title;
		// локальный заголовок(Langechidt)
		String brand = Utils.getBrand(context);
		// These three brands use a separate title string when the device locale is German; all
		// others keep the default title.
		if (brand.equals("Langenscheidt")|| brand.equals("Mondadori")|| brand.equals("Berlitz")) {
			if (Locale.getDefault().getLanguage().equals("de")) {
				titleId = R.string.shdd_translate_morph_title_lsch;
			}
		}
		// The localized language name fills the title string's format argument.
		return context.getString(titleId, getLocalizeLanguage(context, dictonary));
	}
	
	
	/*
	 * Заменяет маркеры вида ${имя}, найденные по регулярному выражению,
	 * значениями из args. Маркеры без значения остаются как есть.
	 */
	public static String namedFormat(final String format, final Map<String, Object> args,final String rej) {
		StringBuffer sb = new StringBuffer();
		// rej must match markers with a two-char prefix and a one-char suffix, since substring(2,
		// length-1) strips exactly those; e.g. "${name}" gives the key "name".
		Pattern p = Pattern.compile(rej);
		Matcher m = p.matcher(format);
		while (m.find()) {
			String marker = m.group(0);
			marker = marker.substring(2,marker.length()-1);
			Object seq = args.get(marker);
			// quoteReplacement keeps "$" and "\" in values literal. A marker whose value is null
			// or missing is not replaced, so the next appendReplacement or appendTail copies it as
			// it stands.
			if (seq != null)
				m.appendReplacement(sb, Matcher.quoteReplacement(seq.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	public static String namedFormat(final String format, final Map<String, Object> args) {
		return namedFormat(format, args, "\\$\\{.*?\\}");
	}
	 /**
     * Распаковка dat-файла из ресурсов в каталог приложения.
     */
    public static final String DAT_FILE_VERSION="DAT_FILE_VERSION";
    /**
     * Returns the files directory path in every case. It extracts the bundled zip into that
     * directory unless pprsm.dt exists and the stored version is at least the resource version.
     */
    public static final String UnzipDatFile(Context cntx) {
    	SharedPreferences prefs;
		File datFile = new File(cntx.getFilesDir().getAbsolutePath()+"/pprsm.dt");
		
		String date_dir = cntx.getFilesDir().getAbsolutePath();
		prefs=PreferenceManager.getDefaultSharedPreferences(cntx);
		int new_dat_file_version=Integer.parseInt(cntx.getResources().getString(R.string.dat_file_version));
		// Defaults to 0 when no version has been stored yet, so any positive resource version
		// triggers extraction.
		int old_dat_file_version=prefs.getInt(DAT_FILE_VERSION, 0);
		if(datFile.exists() && new_dat_file_version<=old_dat_file_version)  
		{
			return date_dir;
		}
		{
			File path = Environment.getDataDirectory(); 
			StatFs stat = new StatFs(path.getPath()); 
			long blockSize = stat.getBlockSize(); 
			long aviableBlocks = stat.getAvailableBlocks(); 
			// Free bytes on the data partition are measured once before extraction and not reduced
			// as entries are written.
			long available_internal_storage = blockSize * aviableBlocks; 
			final int BUFFER = 2048;
	        ZipInputStream zis = null;
	        ZipEntry entry;
	        int count;
	        try {
	        	zis = new ZipInputStream(new BufferedInputStream(cntx.getResources().openRawResource(R.raw.pprsm_zip)));
	        	Log.i("PenReader","PenReader zis = "+zis);
	            while((entry = zis.getNextEntry()) != null ) {
	            	
	            	Log.i("PenReader","PenReader size = "+entry.getSize());
	            	byte[] data = new byte[BUFFER];
	            	File newFile = new File(cntx.getFilesDir().getAbsolutePath()+"/"+entry.getName());
	            	if(newFile.exists()) {
	                    Log.i("PenReader","PenReader entry name = "+entry.getName());
	                    // существующий файл заменяем только при новой версии dat-файла
	                    if(!entry.getName().equals("pprsm.dt") || old_dat_file_version >= new_dat_file_version)
	                    	continue;
	                    newFile.delete();
	            	}
	            	// не хватает места - прекращаем распаковку
	            	if(available_internal_storage < entry.getSize())
	            		break;

	            	Log.i("PenReader","PenReader entry name = "+entry.getName());

	            	FileOutputStream fos = new FileOutputStream(cntx.getFilesDir().getAbsolutePath()+"/"+entry.getName());
	            	BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
	            	try {
	            		// Copies the entry in 2048-byte chunks; read returns -1 at the end of the
	            		// current entry, not of the whole zip.
	            		while ((count = zis.read(data, 0, BUFFER)) != -1) {
	            			dest.write(data, 0, count);
	            		}
	            		dest.flush();
	            	} finally {
	            		dest.close();
	            	}
	            	// the version is stored only once its file is written whole
	            	if(new_dat_file_version > old_dat_file_version) {
	            		SharedPreferences.Editor editor = prefs.edit();
	            		editor.putInt(DAT_FILE_VERSION, new_dat_file_version);
	            		editor.commit();
	            	}
	            }
	            
	            zis.close();
	        } catch(Exception e) {
	        	
	        	// Any I/O error ends extraction silently. Files already written are kept, and the
	        	// version of a file cut short is not stored.
	        	e.printStackTrace();
	        	try {
	        		if(zis != null) zis.close();
	        	} catch(IOException ex) {
	        	}
	        }
	        
		}
        return date_dir;
	}	
}
