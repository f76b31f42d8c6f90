/*
 * Thin wrapper around the activity's standard title TextView (android.R.id.title), looked up once
 * in the constructor and set from either a string or a string resource.
 */
package com.evrivo.almawrid.arabic_english;

import android.app.Activity;
import android.widget.TextView;

public class WidgetTitle {
	private TextView title;
	
	public WidgetTitle(Activity app) {
		title = ((TextView)app.findViewById(android.R.id.title));
	}
	
	public void setTitleText(String s) {
		title.setText(s);
	}
	public void setTitleText(int res) {
		title.setText(res);
	}
	public TextView getTextView() {
		return title;
	}
}
