/*
 * Extends android's EditText with a flag that setIsTextEditor switches. onCheckIsTextEditor
 * reports a text editor only while both the flag and the platform agree.
 */
package com.evrivo.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Search field whose text-editor mode can be switched off, so a touch does not bring up the soft
 * keyboard while the pen reader is shown.
 */
public class EditText extends android.widget.EditText {
	private boolean isTextEditor = true;

	public EditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIsTextEditor(boolean isTextEditor) {
		this.isTextEditor = isTextEditor;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return isTextEditor && super.onCheckIsTextEditor();
	}
}
