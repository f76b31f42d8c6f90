/*
 * Builds the About screen as HTML and shows it in a WebView. The first onCreate of the process
 * checks whether an about.html asset exists. After that, onResume and onConfigurationChanged
 * either fill that asset's placeholders from nameFormatMap, or assemble a generic page from the
 * launcher's current dictionary, sound and morphology info. The text depends on the brand string,
 * registration state and current language, and every tapped link goes to WindowBuy instead of
 * loading inside the WebView.
 */
package com.evrivo.almawrid.arabic_english;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evrivo.engine.IDictionaryInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AboutActivity extends Activity{

	private WebView webView;
	/**
	 * Null when the application reports no launcher for this activity; onCreate then finishes, and
	 * createGenericAboutHtml checks it before use.
	 */
	private Launcher launcher;

	/**
	 * Generic page under construction; createGenericAboutHtml replaces it on each call and
	 * addWebAuthorInfo appends to it.
	 */
	private StringBuffer about = new StringBuffer();
	/**
	 * Set from the current dictionary at the start of each page build; getAboutName and
	 * getDirection read it, so they must run after that assignment.
	 */
	private IDictionaryInfo info;

	private String brand;
	private IDictionaryInfo soundInfo = null;
	private IDictionaryInfo morphology = null;


	/**
	 * Constant names are the placeholder keys written into nameFormatMap through toString().
	 */
	private enum nameFormatKeys{
		name, year, version, word_number, sound_number, spanish_name, copy_status, dict_info, base_version
	};
	/**
	 * Static, so entries outlive calls and activity instances and are never removed; a key set by
	 * an earlier build, such as sound_number, stays when a later build skips it.
	 */
	private static HashMap<String,Object> nameFormatMap = new HashMap<String,Object>();
	/**
	 * Null until the first onCreate of the process, then true only when about.html is in the asset
	 * root.
	 */
	private static Boolean custom = null;
	private static String abouthtml = null;

	/**
	 * Dictionary ids for which getAboutName uses the Polish text and the about_polish format.
	 */
	@SuppressWarnings("unchecked")
	public static final Set<Integer> polskyDictSet = new HashSet(
			Arrays.asList(
					Utils.getDictId("03B7"),Utils.getDictId("03B6"),Utils.getDictId("03B4"), Utils.getDictId("03B5"),
					Utils.getDictId("03AE"), Utils.getDictId("03AF"),Utils.getDictId("03B0"),
					Utils.getDictId("03B1"),	Utils.getDictId("03BA"), Utils.getDictId("03D0"),	Utils.getDictId("03D1")
					)
			);

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_activity);

		brand = Utils.getBrand(this);

		((TextView) findViewById(android.R.id.title)).setText(getTitleAbout());

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MyWeb());

		// The asset listing runs once per process; later instances reuse the cached result.
		if(custom == null) {
			try {
				custom = new HashSet<String>(Arrays.asList(getResources().getAssets().list(""))).contains("about.html");    	
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		launcher = ((EvriVoApplication)getApplication()).getLauncherIfNotOpened(this);
		if(launcher == null){
			finish();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume so registration status and dictionary changes show when the user
		// returns to the screen.
		if (custom) {
			createCustomAboutHtml();
		}else{
			createGenericAboutHtml();
		}
	}

	/**
	 * Two brand names get one fixed title, and two others get a second fixed title only when the
	 * default locale language is German. Every other case uses the shdd_about string.
	 */
	private String getTitleAbout() {
		boolean isDe = Locale.getDefault().getLanguage().equals("de");

		if(brand.equals("Duden")||brand.equals("Langenscheidt")){
			return "Softwareinfo";
		} else if ((brand.equals("Mondadori")||brand.equals("Berlitz")) && isDe) {
			return "Software-Info";
		}else {
			return getString(R.string.shdd_about);
		}
	}

	/**
	 * A non-empty shdd_about_name string wins. Otherwise the name is dictionary text index 0 in
	 * the given language. Ids in polskyDictSet switch to the Polish text wrapped by about_polish,
	 * one brand wraps the name with about_german, and the rest get " for Android" appended.
	 */
	private String getAboutName(int localeLanguageCode) {
		String name;
		Log.d("brand", brand);

		if(TextUtils.isEmpty( getString(R.string.shdd_about_name) )){
			name = info.getText(localeLanguageCode, 0);

			if (polskyDictSet.contains(info.getDictID())){
				name = info.getText(Language.Polish.getCode(), 0);
				name = getString(R.string.about_polish, name);
			}else if (brand.equals("Langenscheidt")){
				name = getString(R.string.about_german, name);
			}else{
				name = name.concat(" for Android");
			}

		}else{
			name= getString(R.string.shdd_about_name);
		}
		return name;
	}

	private void addWebAuthorInfo(String www) {
		if (www == null) {
			www = "Not found Info"; // TODO localize
		}
		about.append("<a href=\"");

		if (www.startsWith("http")) {
			about.append(www);
		} else {
			about.append("http://" + www);
		}

		about.append("\">"); // html href end
		about.append(www);
		about.append("</a><BR>"); // html a end
	}

	/**
	 * One brand takes the direction from dictionary text index 2 in the current language code.
	 * Others ask the dictionary for its direction name in the code that Utils.getLanguageCode maps
	 * the current language to.
	 */
	private String getDirection(Dictionary currentDictionary) {
		int locLang = Utils.getLanguageCode(this, ClientState.getCurrentLanguage().getCode());

		if (brand.equals("Van Dale")) {
			return info.getText(ClientState.getCurrentLanguage().getCode(), 2);
		} else {
			return currentDictionary.getDirectionName(locLang);
		}
	}


	/**
	 * Fills nameFormatMap, reads about.html, strips the optional sections, formats the
	 * placeholders and loads the result. Each call sets either spanish_name or dict_info, chosen
	 * by brand, never both.
	 */
	public void createCustomAboutHtml() {
		Dictionary currentDictionary = launcher.getDictionary();
		Utils.getLanguageCode(this, Language.Spanish.getCode());
		info = currentDictionary.getInfo();
		soundInfo = currentDictionary.getSoundInfo();
		morphology = currentDictionary.getMorphoInfo();

		nameFormatMap.put(nameFormatKeys.name.toString(), brand);
		StringBuffer buf = new StringBuffer();

		// Trial mode wins. Otherwise an unregistered copy outside buy mode gets the red
		// unregistered notice, and every other case shows the registered text;
		// createGenericAboutHtml repeats the same three-way choice.
		if (Utils.isTrialMode(this)) {
			buf.append("<font color=\"#FF0000\">").append(getString(R.string.IDS_UNREGISTERED_TRIAL)).append("<BR><BR></font>");
		} else if (!RegistrationHandler.getInstance(getApplicationContext()).isRegistered() && false == Utils.isBuyMode(this)) {
			buf.append("<font color=\"#FF0000\">").append(getString(R.string.IDS_UNREGISTERED2)).append("<BR><BR></font>");
		} else {
			buf.append(getString(R.string.IDS_REGISTERED)).append("<BR><BR>");
		}
		nameFormatMap.put(nameFormatKeys.copy_status.toString(),  buf.toString());

		// dictionary base version
		nameFormatMap.put(nameFormatKeys.base_version.toString(), currentDictionary.getVersion());
		// app version name
		try {
			// On a failed package lookup the version key keeps whatever value an earlier build
			// left in the static map.
			nameFormatMap.put(nameFormatKeys.version.toString(), getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		nameFormatMap.put(nameFormatKeys.word_number.toString(), info.getNumberOfWords());
		if(soundInfo != null) {
			nameFormatMap.put(nameFormatKeys.sound_number.toString(), soundInfo.getNumberOfWords());
		}

		Calendar cal = Calendar.getInstance();
		nameFormatMap.put(nameFormatKeys.year.toString(), cal.get(Calendar.YEAR));

		if (brand.equals("VOX")) {
			nameFormatMap.put(nameFormatKeys.spanish_name.toString(),info.getText(Language.Spanish.getCode(), 0));
		}else{
			nameFormatMap.put(nameFormatKeys.dict_info.toString(), info.getText(Language.German.getCode(), 0));
		}

		//get about from file and fill replaceAble items.
		try {
			BufferedReader bufReader = new BufferedReader(new InputStreamReader(getAssets().open("about.html")));
			StringBuffer buffer = new StringBuffer();
			String word;

			// readLine drops line terminators, so the asset is joined into one line; that lets the
			// ".*" patterns below match sections that spanned several lines.
			while(true){
				word = bufReader.readLine();
				if (word==null){
					break;
				}
				buffer.append(word);
			}
			bufReader.close();

			String about = buffer.toString();

			if(soundInfo == null) {
				// The match is greedy: everything from the first <sound> to the last </sound> is
				// removed, including any text between separate sound sections.
				about = about.replaceAll("<sound>.*</sound>", "");
			}

			// The morpho section is kept only when morphology is switched on and the dictionary
			// has morphology info.
			if (ClientState.isMorphologyActive() && morphology != null) {
				// can show
			} else {
				about = about.replaceAll("<morpho>.*</morpho>", "");
			}

			// replace params
			about = Utils.namedFormat(about, nameFormatMap);
			webView.loadDataWithBaseURL("file:///", about, "text/html", "UTF-8",null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void createGenericAboutHtml() {
		if (launcher != null){
			int locLang = Utils.getLanguageCode(this, ClientState.getCurrentLanguage().getCode());
			Dictionary currentDictionary = launcher.getDictionary();

			info = currentDictionary.getInfo();
			soundInfo = currentDictionary.getSoundInfo();

			about = new StringBuffer();
			about.append("<HTML><BODY>");
			about.append("<B><p align=\"center\">").append(getAboutName(locLang)).append("</p></B>");

			// brand icon
			int brandImageId = -1;
			// Only two brands have a logo; -1 means none.
			if (brand.equals("Langenscheidt")) {
				brandImageId = R.drawable.logo_lang_about;
			} else if (brand.equals("Berlitz")) {
				brandImageId = R.drawable.logo_berlitz_about;
			}

			if(brandImageId != -1){
				Bitmap icon = BitmapFactory.decodeResource(getResources(), brandImageId);
				int bmpWidth = icon.getWidth();
				int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
				// Logo width as a percentage of the screen width; for example, a 240 px bitmap on
				// a 480 px display gives koef 0.5 and width 50%.
				float koef = (float)bmpWidth / displayWidth;
				String likeScreenDensy = String.valueOf((int)(100 * koef));

				about.append("<div style=\"text-align: right\"><img width=" + likeScreenDensy + "%\" src=\"data:image/png;base64,");
				// The string from BitmapToStr follows a base64 PNG data URI prefix, so the image
				// is inlined in the page.
				about.append(TranslationUtils.BitmapToStr(icon));
				about.append("\"/></div>");
			}

			try {
				about.append(getString(R.string.shdd_about_version, getPackageManager().getPackageInfo(getPackageName(), 0).versionName)).append("<BR>");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			//bases version
			if(currentDictionary.getVersion() != null) {
				// The database version line is left out when the dictionary reports no version.
				about.append(getString(R.string.shdd_database_version,  currentDictionary.getVersion())).append("<BR><BR>");
			}

			// status
			if (Utils.isTrialMode(this)) {
				about.append("<font color=\"#FF0000\">").append(getString(R.string.IDS_UNREGISTERED_TRIAL)).append("<BR><BR></font>");
			} else if (!RegistrationHandler.getInstance(getApplicationContext()).isRegistered() && false == Utils.isBuyMode(this)) {
				about.append("<font color=\"#FF0000\">").append(getString(R.string.IDS_UNREGISTERED2)).append("<BR><BR></font>");
			} else {
				about.append(getString(R.string.IDS_REGISTERED)).append("<BR><BR>");
			}
			about.append("</BODY></HTML>");

			// brand text: parts between '$' become links, every char is written as an HTML entity
			String s = getString(R.string.shdd_about_web_text_brand);
			if (!s.equals("")) {
				// Copies the text into a char array with a trailing 0, which the loop below uses
				// as its end marker.
				char[] buffer = new char[s.length()+1];
				String link = "";
				s.getChars(0, s.length(), buffer, 0);
				buffer[s.length()] = 0;
				boolean inLink = false;
				for (int i = 0; buffer[i] != 0; i++) {
					if (buffer[i] == '$') {
						if (inLink) {
							about.append("\">");
							about.append(link);
							about.append("</a>");
							inLink = false;
							link = "";
							continue;
						} else {
							// Steps past the opening '$' so the next character is processed in
							// this same pass as the first one of the link.
							i++;
							about.append("<a href=\"");
							about.append("http://");
							inLink = true;
						}
					}
					if (buffer[i] == '\n') {
						about.append("<BR>");
					} else {
						if (inLink) {
							link += buffer[i];
						} else {
							link = "";
						}
						about.append("&#").append((int)buffer[i]).append(";");
					}
				}
				about.append("<BR><BR>");
			}

			String copyrightedWith = getString(R.string.shdd_about_copyRight, "Sample Lexicon Ltd");
			about.append(copyrightedWith).append("<BR/><BR/>");

			if (!brand.equals("Duden")) {
				about.append(getString(R.string.shdd_about_web)).append(" ");
			} else {
				about.append(getString(R.string.shdd_about_web_german)).append(" ");
			}

			about.append("<a href=\"");
			String url = getString(R.string.shdd_about_web_text1);

			if (url.startsWith("http")) {
				about.append(url);
			} else {
				url = "http://" + url;
				about.append(url);
			}

			about.append("\">");

			try {
				about.append(new URL(url).getHost());
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// If parsing fails, the raw resource string is shown as the link text.
				about.append(getString(R.string.shdd_about_web_text1));
			}

			about.append("</a><BR>");

			about.append(getString(R.string.shdd_about_support)).append(" ");

			// A boolean resource picks the support address first; otherwise one brand gets a
			// German support address and the rest the default one.
			String textAbout = Utils.getBoolean(this, R.string.shdd_pdassi)//PDASSI
				? getString(R.string.shdd_about_support_pdassi)
						: (brand.equals("Duden")//DUDEN
						? getString(R.string.shdd_about_support_text1_german)
								: getString(R.string.shdd_about_support_text1));
			addWebAuthorInfo(textAbout);

			if(brand.equals("Duden")){
				about.append(getString(R.string.shdd_about_support_duden) + " <a href=\"http://www.vendor.example/de\">www.vendor.example/de</a><br>");
				about.append("<BR>");
			}

			String dir = getDirection(currentDictionary);
			about.append(getString(R.string.shdd_about_activeDirection, dir)).append("<BR>");
			about.append("<BR>");

			// Dictionary text index 0 in the locale-mapped language, shown as the dictionary's
			// name line.
			String temp = info.getText(locLang, 0);
			about.append(temp).append("<BR>");

			// Index 9 is shown through the provider format and index 10 as the web link; the sound
			// and morphology sections read the same indices from their own info.
			temp = info.getText(ClientState.getCurrentLanguage().getCode(), 9);
			about.append(getString(R.string.shdd_about_provider, temp)).append("<BR>");

			String www = info.getText(ClientState.getCurrentLanguage().getCode(), 10);
			addWebAuthorInfo(www);
			about.append("<BR>");

			// The sound name comes from shdd_sound_name when that is non-empty, otherwise from the
			// sound base's text index 0; one brand omits the sound word count.
			if(soundInfo != null) {
				// sound section
				String soundName = getString(R.string.shdd_sound_name);
				about.append(TextUtils.isEmpty(soundName) ? soundInfo.getText(ClientState.getCurrentLanguage().getCode(), 0) : soundName).append("<BR>");
				temp = soundInfo.getText(ClientState.getCurrentLanguage().getCode(), 9);
				about.append(getString(R.string.shdd_about_provider, temp)).append("<BR>");
				if (!brand.equals("Duden")) {
					about.append(getString(R.string.shdd_about_words, soundInfo.getNumberOfWords())).append("<BR><BR>"); // sound words
				}
			}

			morphology = currentDictionary.getMorphoInfo();
			// Same rule as the morpho section of the custom page: shown only when morphology is
			// switched on and info exists.
			if (ClientState.isMorphologyActive() && morphology != null) {
				about.append(Utils.getLocalizeMorphologyTitle(this, morphology)).append("<BR>");
				about.append(getString(R.string.shdd_about_provider, morphology.getText(ClientState.getCurrentLanguage().getCode(), 9))).append("<BR>");

				String morphoWww = morphology.getText(ClientState.getCurrentLanguage().getCode(), 10);
				addWebAuthorInfo(morphoWww);
				about.append("<BR>");
			}
			webView.loadDataWithBaseURL("file:///", about.toString(), "text/html", "UTF-8",null);
		}
	}

	/**
	 * Rebuilding here recomputes the logo width for the new display width and reloads the current
	 * strings.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (custom) {
			createCustomAboutHtml();
		}else{
			createGenericAboutHtml();
		}
	}

	/**
	 * Returning true after handing the URL to WindowBuy.getInetAdres keeps the WebView from
	 * loading any link itself.
	 */
	final class MyWeb extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)  {
			WindowBuy.getInetAdres(AboutActivity.this, url);
			return true;
		}
	}

}
