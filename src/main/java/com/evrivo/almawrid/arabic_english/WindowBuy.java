/*
 * Opens web links in a viewer activity and builds the purchase link for the current product.
 * shell_all maps brand names to numeric shell ids. getBuyLink looks up the app's brand there and
 * joins its id, the serial prefix without its first two characters, and the app language into a
 * query string. When the shdd_pdassi flag is set, one brand instead gets fixed links chosen by
 * that prefix. The result is also kept in static fields.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

public class WindowBuy {
	private static String fullAdressBuy;
	private static String shell_id;
	private static String lang;
	public static final HashMap<String,Integer> shell_all = new HashMap<String, Integer>();
	
	static{
		shell_all.put("Van Dale", 4830);
		shell_all.put("Duden", 4355);
		shell_all.put("Harrap", 4360);
		shell_all.put("Merriam-Webster", 4356);
		shell_all.put("Oxford", 4357);
		shell_all.put("PONS", 4358);
		shell_all.put("VOX", 4359);
		shell_all.put("EvriVo", 3733);

		shell_all.put("AKADEMIAI KIADO", 4771);
		shell_all.put("Langenscheidt", 4895);
		shell_all.put("Berlitz", 4894);
		shell_all.put("Slovari_XXI_veka", 5779);
		shell_all.put("Mondadori", 5780);
		shell_all.put("Enciclopedia_Catalana", 5781);
		
		shell_all.put("Collins", 5959);
		shell_all.put("AlMAWRID", 6905);
	}

	public static void getInetAdres(Context app, String link){
		getInetAdres(app,Uri.parse(link));
	}
	
	public static void getInetAdres(Context app, Uri uri) {
		// The URI goes through prepareUri before it becomes the intent data, so the characters
		// that method drops never reach the viewer.
		Intent i = new Intent("android.intent.action.VIEW");
		i.setData(prepareUri(uri));
		app.startActivity(i);
	}

	// drops spaces and characters from 0xFF upwards
	private static Uri prepareUri(Uri uri) {
		String sUri = uri.toString();
		final int len = sUri.length();
		final char[] out = new char[len];
		int j = 0;
		for(int i = 0; i < len; i++){
			// Example: "a b" becomes "ab". Kept characters are copied in order into out and j
			// counts them, so the new string uses only the first j slots.
			if ( (sUri.charAt(i) < 255) && (sUri.charAt(i) != ' ') ){
				out[j++] = sUri.charAt(i);
			}
		}
		return Uri.parse(new String(out, 0, j));
	}



	//get link for buy
	public static String getBuyLink(Context app){
		final boolean pdassi = Utils.getBoolean(app, R.string.shdd_pdassi);

		String shell = Utils.getBrand(app);
		// getPrefix returns "A1" followed by an id, so substring(2) leaves just the id; for a
		// prefix "A1ABCD" the base is "ABCD".
		String base = WindowRegister.getPrefix(app).substring(2);

		//for pdassi
		if(pdassi){
			// With the flag set, only this brand and these prefix pairs get a link here; other
			// cases fall through to the stored fullAdressBuy.
			if(shell.equals("Langenscheidt")){
				if (base.equals("02AD") || base.equals("02AE")) 
						return "http://am.pdassi.de/123203";					
				else
					if (base.equals("02AF") || base.equals("02B0")) 
						return "http://am.pdassi.de/123204";
					else
						if (base.equals("02B1") || base.equals("02B2")) 
							return "http://am.pdassi.de/123205";
						else
							if (base.equals("02B3") || base.equals("02B4")) 
								return "http://am.pdassi.de/123206";	
			}
		}
		else{
			shell_id = String.valueOf(shell_all.get(shell));
			// The language's full form goes into the query, together with the shell id and the
			// base.
			lang=ClientState.getCurrentLanguage().getFullForm();//get App language
			fullAdressBuy = String.format("http://go.store.example/fcgid/go.fcg?shell=%s&base=%s&lang=%s", shell_id, base,lang); //get link for buy
		}
		return fullAdressBuy;
	}	

}
