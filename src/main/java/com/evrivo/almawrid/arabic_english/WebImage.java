/*
 * Full-screen activity without a title that shows, in a zoomable WebView, either an image from a
 * URL or a table rendered from the current translation. onCreate sets up the view and the
 * launcher, then load reads the intent's "tag" and "url" extras and builds the page.
 */
package com.evrivo.almawrid.arabic_english;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.evrivo.almawrid.arabic_english.translation.builder.BaseBuilder;
import com.evrivo.almawrid.arabic_english.translation.builder.HtmlBuilder;

/**
 * Показываем картинку по URL или таблицу из перевода
 *
 */
public class WebImage extends Activity {
    Launcher launcher;
	WebView web;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_image);
        web = (WebView) findViewById(R.id.webImage);
        // полная поддержка  zoom
        web.getSettings().setBuiltInZoomControls(true);
        // The launcher must be set before load, which uses it for table pages.
        launcher = ((EvriVoApplication)getApplication()).getLauncher();
        load();
	}
	
	private void load(){
		Intent intent = getIntent();
		if(intent != null){
			final String tag = intent.getStringExtra("tag");
			StringBuilder builder = new StringBuilder();
			final String url = intent.getStringExtra("url"); 
			// For "img" the url becomes the image source. For "table" it is passed to the current
			// HtmlBuilder, which returns only that table. Any other tag, a builder that is not
			// HTML or a null table leaves the page empty.
			if(tag.equals("img")){
				builder.append("<html>");
				builder.append("<img src=\"").append(url);
				builder.append("\">");
				builder.append("</html>");
			} else
				if(tag.equals("table")) {
					BaseBuilder b = launcher.getCurrentTranslationBuilder();
					if(b != null && b instanceof HtmlBuilder ) {
						String table = ((HtmlBuilder)b).translateOnlyTable(url);
						if(table != null) {
							builder.append(table);
						}
					}
				}
			//Load the content using an "app friendly" URL  
			web.loadDataWithBaseURL("fake:/translation", builder.toString(), "text/html", "UTF-8",null);
		}
	}
}
