/*
 * Activity that shows a two-screen prompt about a virtual keyboard. The first screen shows a
 * message whose wording depends on the platform API level. Its Finish button opens a web page and
 * exits if the checkbox is ticked; otherwise it switches to the second screen. On the second
 * screen, Yes and No set the show flag and exit. Every exit returns RESULT_OK with a boolean
 * extra, showMessageVirtualKeyboard, that carries the flag, and Back on the second screen goes
 * back to the first.
 */
package com.evrivo.almawrid.arabic_english;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IncomingMessageDialog extends Activity {
	/**
	 * Opened instead of the market search when the app is in neither buy nor trial mode.
	 */
	private static final String KEYBOARD_LINK = "http://go.keyboard-vendor.example/fcgid/go.fcg?prod=4688";
	public static final String KEYBOARD_PACKAGE = "com.evrivo.ime.softkeyboard";

	/**
	 * Values of screen; onKeyDown reads them to decide what Back does.
	 */
	private static final int SCREEN_START = 1;
	private static final int SCREEN_END = 2;

	LinearLayout first;
	LinearLayout next;
	CheckBox chBoxMarket;
	private int screen;
	/**
	 * Sent back as the showMessageVirtualKeyboard extra; it starts true, so leaving from the first
	 * screen reports true.
	 */
	boolean show;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.load_keyboard);

		this.first = (LinearLayout) findViewById(R.id.LinearLayoutKeyLoadFirst);
		this.next = (LinearLayout) findViewById(R.id.LinearLayoutKeyLoadNext);
		this.chBoxMarket = (CheckBox) (this.findViewById(R.id.VisitMarket));

		// Only the first screen is visible at start, matching screen set to SCREEN_START below.
		this.next.setVisibility(View.GONE);
		this.show = true;
		this.screen = SCREEN_START;

		TextView msg = (TextView) findViewById(R.id.KeyboardLoadText);

		// Build.VERSION.SDK is a string; if it fails to parse, the older message text is kept.
		int res = R.string.keyboard_old;
		try {
			int current_version = Integer.parseInt(Build.VERSION.SDK);
			if (current_version >= Build.VERSION_CODES.ECLAIR)
				res = R.string.keyboard_new;
		} catch (NumberFormatException e) {
		}

		msg.setText(getString(R.string.shdd_virtual_keyboard_message,
				getString(res)));

		findViewById(R.id.Finish).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A ticked box exits after opening a page; an unticked box stays in the activity
				// and moves to the second screen.
				if (IncomingMessageDialog.this.chBoxMarket.isChecked()) {
					if (Start.isBuyMode(IncomingMessageDialog.this)
							|| Start.isTrialMode(IncomingMessageDialog.this)) {
						// Buy and trial modes search the market for KEYBOARD_PACKAGE; any other
						// mode opens KEYBOARD_LINK.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("http://market.android.com/search?q=pname:"
										+ KEYBOARD_PACKAGE)));
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(KEYBOARD_LINK)));
					}
					exit(Activity.RESULT_OK);
				} else {
					IncomingMessageDialog.this.first.setVisibility(View.GONE);
					IncomingMessageDialog.this.next.setVisibility(View.VISIBLE);
					IncomingMessageDialog.this.next.requestFocus();
					IncomingMessageDialog.this.screen = SCREEN_END;
				}
			}
		});

		findViewById(R.id.VirtualYes).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						IncomingMessageDialog.this.show = true;
						IncomingMessageDialog.this.exit(Activity.RESULT_OK);
					}
				});

		findViewById(R.id.VirtualNo).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						IncomingMessageDialog.this.show = false;
						IncomingMessageDialog.this.exit(Activity.RESULT_OK);
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// From the second screen, Back returns to the first instead of exiting.
			switch (this.screen) {
			case SCREEN_START:
				exit(Activity.RESULT_OK);
				return true;

			case SCREEN_END:
				this.next.setVisibility(View.GONE);
				this.first.setVisibility(View.VISIBLE);
				this.screen = SCREEN_START;
				return true;
			}
			// Back is consumed even if screen holds neither value.
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void exit(int resultCode) {
		Intent data = new Intent();
		// The result code is always RESULT_OK, so the user's choice travels only in this extra.
		data.putExtra("showMessageVirtualKeyboard", this.show);
		setResult(resultCode, data);
		finish();
	}
}
