/*
 * Builds an HTML help page about search modes and shows it in a WebView once the page has loaded.
 * onCreate reads the "type" extra: a known mode yields one box, and no type falls to
 * addDefaultHelp, which adds a title and one box per mode named in the REMOVE_INFO_INTENT list.
 * Each box embeds a drawable as a base64 PNG data URI, and each "XXX" in the help text becomes an
 * inline 16x16 icon. The body sits between the shared static HTML_HEAD and HTML_END. The WebView
 * goes on screen only after onPageFinished, through a posted call to populate.
 */
package com.evrivo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.evrivo.almawrid.arabic_english.R;
import com.evrivo.almawrid.arabic_english.TranslationUtils;
import com.evrivo.quickaction.SearchQuickAction.SearchType;

import java.util.ArrayList;
import java.util.List;

public class SearchInfoActivity extends Activity {

	/**
	 * Key of the string-list extra that addDefaultHelp reads to decide which mode boxes to show.
	 */
	public static String REMOVE_INFO_INTENT = "remove_info";
	
	public static int FLAG_GOOGLES_EXIST = 0x01; 
	public static int FLAG_VOICE_EXIST = 0x02;
	public static int FLAG_PENREADER_EXIST = 0x04;
	private static StringBuilder HTML_HEAD = new StringBuilder();
	private static String HTML_END = "</body>\r\n" + "</html>"; 
	
	public SearchInfoActivity() {
		super();
		// the head is shared by all instances, so rebuild it instead of appending again
		HTML_HEAD.setLength(0);
		HTML_HEAD
		.append("<html>")
		.append("<head>\r\n")
		.append("<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" />\r\n")
		.append("<style type=\"text/css\">\r\n")
		.append(".box {\r\n")
	    .append("  -webkit-border-radius: 10px;\r\n")
	    .append("  background-color:white;\r\n")
	    .append("  padding:10px;\r\n")
	    .append("  font-family:Arial;\r\n")
	    .append("}\r\n")
	    .append("body{ background-color:#e1e1e1;}")
	    .append("</style>\r\n")
	    .append("</head>\r\n")
	    .append("<body>\r\n");
	}
	
	/**
	 * Appends one rounded box: a 30x30 left-aligned icon decoded from ImageId, then the text with
	 * its "XXX" placeholders already turned into icons.
	 */
	private void addDiv(StringBuilder data,String Text,int ImageId) {
		data.append("<div class=\"box\">" +
				"<img align=\"left\" width=\"30\" height=\"30\"   src=\"data:image/png;base64,")
		.append(TranslationUtils.BitmapToStr(BitmapFactory.decodeResource(getResources(),ImageId)))
		.append("\"/>")
		.append(prepareString(Text,ImageId))
		.append("</div>\r\n");		
	}
	
	/**
	 * Every "XXX" in src is replaced, so help text can place the small icon any number of times.
	 */
	private String prepareString(String src,int imageId) {
		return src.replace("XXX",getImage(imageId));	
	}
	
	/**
	 * Returns an img tag whose source is the decoded resource as a base64 PNG data URI, sized
	 * 16x16 so it fits inline with the text.
	 */
	private String getImage(int resImage) {
		// the penreader entry uses a stock icon for the inline image
		if (resImage == R.drawable.ic_btn_penreader) {
			resImage = android.R.drawable.ic_menu_close_clear_cancel;
		}
		
		StringBuilder data = new StringBuilder();
		data.append("<img width=\"16\" height=\"16\"   src=\"data:image/png;base64,")
		.append(TranslationUtils.BitmapToStr(BitmapFactory.decodeResource(getResources(),resImage)))
		.append("\"/>");
		
		return data.toString();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SearchType type = null;
		String inType = getIntent().getStringExtra("type");
		
		if (inType != null) {
			try {
				// valueOf needs the exact constant name; any other string throws, and the activity
				// closes without showing a page.
				type = SearchType.valueOf(inType);
			} catch (Exception e) {
				Log.d(getClass().getSimpleName(), "type not found");
				finish();
				return;
			}
		}	
		
		StringBuilder out = new StringBuilder();
		// The head goes first so every box added below lands inside the html and body elements
		// that HTML_END closes.
		out.append(HTML_HEAD);
		
		if (type != null) {
			switch (type) {
			case GOOGLES:
					// add info about googles
				addDiv(out,getString(R.string.qa_googles_help),R.drawable.ic_btn_googles);
				break;
			case VOICE:
					// add info about voice
				addDiv(out,getString(R.string.qa_voice_help),R.drawable.ic_btn_speak);		
				break;
			case PENREADER:
					// add info about PenReader
				addDiv(out,getString(R.string.qa_penreader_help),R.drawable.ic_btn_penreader);				
				break;
			default:
				addDefaultHelp(out);
				break;
			}
		} else {
			addDefaultHelp(out);
		}
		
		out.append(HTML_END);
		
		final WebView v = new WebView(getApplicationContext());
		
		v.setBackgroundColor(0xffe1e1e1);
		
		v.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// The page is a string, not a file, so all images travel as data URIs and need no base URL
		// to resolve.
		v.loadDataWithBaseURL("fake:/translation",out.toString(),"text/html","UTF-8",null);
		
		// The WebView is not yet in any layout; this client is what finally attaches it once the
		// page content is ready.
		v.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Posting defers populate until after onPageFinished returns, so the layout change
				// does not happen inside the view's own callback.
				new Handler().post(new Runnable() {
					
					@Override
					public void run() {
						 populate(v);						
					}
				});
			}
			
		});
	}

	/**
	 * Appends a centered bold heading line.
	 */
	private void addTitle(StringBuilder data, String text) {
		data.append("<div align=\"center\">")
		.append("<b>")
		.append(text)
		.append("</b>")
		.append("</div>\r\n");
		
	}

	private void populate(WebView v) {
		LinearLayout lv = new LinearLayout(this);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

		
		lv.addView(v,lp);
		
		// lp is the same object the view now holds, so setting its gravity after addView still
		// takes effect when the layout is measured.
		lp.gravity = Gravity.CENTER_VERTICAL;
		
		setContentView(lv,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));		
	}

	/**
	 * Adds one box per mode whose name appears in the REMOVE_INFO_INTENT list. Entries must equal
	 * SearchType toString() values. The list size is passed as the title's format argument; no
	 * list counts as an empty one.
	 */
	private void addDefaultHelp(StringBuilder out) {
		Intent data = getIntent();
		List<String> flags = data.getStringArrayListExtra(REMOVE_INFO_INTENT);
		if (flags == null)
			flags = new ArrayList<String>();

		// The list size is the format argument, so two listed modes give the title the number 2.
		addTitle(out,getString(R.string.qa_help_title,flags.size()));
		
		if (flags.contains(SearchType.GOOGLES.toString())) {
			out.append("<BR>");
			addDiv(out,getString(R.string.qa_googles_help),R.drawable.ic_btn_googles);
		}
		if (flags.contains(SearchType.VOICE.toString())) {
			out.append("<BR>");
			addDiv(out,getString(R.string.qa_voice_help),R.drawable.ic_btn_speak);
		}
		if (flags.contains(SearchType.PENREADER.toString())) {
			out.append("<BR>");
			addDiv(out,getString(R.string.qa_penreader_help),R.drawable.ic_btn_penreader);
		}
		
	}

}
