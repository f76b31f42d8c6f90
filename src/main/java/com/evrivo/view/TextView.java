/*
 * Text view that draws with DejaVu Sans loaded from the app's assets and sends text given to
 * setText through TextViewFormatter for Arabic display. Before Honeycomb, a text watcher also
 * re-aligns the view after each edit: to the right for right-to-left or mixed text, to the left
 * otherwise. formatText puts right-to-left marks beside brackets, colons, periods and a trailing
 * shat, reverses digit runs on those older versions, and then reshapes the string with
 * ArabicGlyphUtils.
 */
package com.evrivo.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;

import com.evrivo.almawrid.arabic_english.translation.ArabicGlyphUtils;

import java.text.Bidi;

public class TextView extends android.widget.TextView {
	private Typeface mFace;
    public TextView(Context context) {
        super(context);
        init();
    }
    
    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    	// A new Typeface is created from the asset for each view instance.
    	mFace = Typeface.createFromAsset(getContext().getAssets(),"fonts/DejaVuSans.ttf");
    	setTypeface(mFace);

    	addTextChangedListener(new TextWatcher() {

    		public void onTextChanged(CharSequence s, int start, int before,
    				int count) {
    		}

    		public void beforeTextChanged(CharSequence s, int start, int count,
    				int after) {
    		}

    		public void afterTextChanged(Editable s) {
    			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    				Bidi bidi = new Bidi(s.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
    				if (bidi.isRightToLeft()) {
    					TextView.this.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    				} else {
    					if (bidi.isMixed()) {
    						TextView.this.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    					} else {
    						TextView.this.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    					}
    				}
    			}
    		}
    	});
    }
    


	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(TextViewFormatter.formatText(text), type);
	}

	public static class TextViewFormatter {

		public TextViewFormatter() {
		}

		/**
		 * Text that is right-to-left, mixed, or contains shats gets U+200F marks and is reshaped.
		 * Other text, and null, is returned unchanged.
		 */
		public static CharSequence formatText(CharSequence text) {
			if (text == null)
				return text;
			// With the default left-to-right setting, the direction comes from the first strong
			// character, and text with none counts as left-to-right.
			Bidi bi = new Bidi(text.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
			if (bi.isMixed() || bi.isRightToLeft() || ArabicGlyphUtils.containShats(text.toString())) {
				String resString = "";
				char[] arr = text.toString().toCharArray();
				for (int i = 0; i < arr.length; i++) {
					final char c = arr[i];
					// A leading "(" gets a mark before it; any other "(", ")", ":", ".", and a
					// shat at the last index fall to the last branch and get a mark after them.
					if (c == '(' && i == 0) {
						resString += '\u200F';
						resString += c;
					} else if (c != '(' && c != ')' && c != ':'
							&& (!ArabicGlyphUtils.isShat(c) || i != arr.length - 1)
							&& c != '.') {
						// On older versions a digit run is reversed: "123" is stored as "321",
						// presumably so it reads correctly once laid out right to left.
						if (Character.isDigit(c)
								&& Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							final StringBuffer tmpStr = new StringBuffer();
							while (i < arr.length && Character.isDigit(arr[i])) {
								tmpStr.append(arr[i]);
								i++;
							}
							resString += tmpStr.reverse();
							// If the run stopped on a non-digit, step back one so the loop's own
							// increment lands on that character; for "ab12c", i leaves the run at
							// 4, becomes 3, then 4 again at "c".
							if (i < arr.length) {
								i--;
							}
						} else {
							resString += c;
						}
					} else {
						resString += c;
						resString += '\u200F';
					}
				}
				text =  ArabicGlyphUtils.reshapeText(resString);
			}

			return text;
		}
	}
}
