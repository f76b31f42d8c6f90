/*
 * Drives input method calls for an EditText through reflection, so each call quietly does nothing
 * when a class, field or method is missing or the call throws. Through the InputMethodManager
 * system service it can hide, show and restart the soft keyboard. It can also set numeric input
 * with a Next or Done action. For a language code it sets a Search action, and, when EditorInfo
 * was found at construction, adds a private option that names the language's keyboard layout.
 * updateInputMethodSettings ends by calling restartInput so the input method picks up the new
 * options.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class KeyboardManager {
	private Context app;
	/**
	 * Computed once at construction from hasVirtualKeyboard; it decides whether the private layout
	 * option is sent.
	 */
	private boolean customInputMethod;

	public KeyboardManager(Context app) {
		this.app = app;
		this.customInputMethod = hasVirtualKeyboard();
	}

	public void hideSoftInputFromWindow(EditText windowInput) {
		Object obj = this.app.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (obj != null) {
			try {
				Class<?> cls = Class
						.forName("android.view.inputmethod.InputMethodManager");
				Method method;
				method = cls.getDeclaredMethod("hideSoftInputFromWindow",
						new Class[] { IBinder.class, int.class });
				// Flags 0 hides the keyboard however it was shown. A null windowInput ends up in
				// the swallowed catch.
				method.invoke(obj, new Object[] { windowInput.getWindowToken(), 0 });
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Same reflective pattern as hideSoftInputFromWindow, but passes the view itself with flags 0.
	 */
	public void showSoftInputFromWindow(EditText mEdit) {
		Object obj = this.app.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (obj != null) {
			try {
				Class<?> cls = Class
						.forName("android.view.inputmethod.InputMethodManager");
				Method method;
				method = cls.getDeclaredMethod("showSoftInput", new Class[] {
						View.class, int.class });
				method.invoke(obj, new Object[] { mEdit, 0 });
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Also called at the end of updateInputMethodSettings; failures are swallowed like the others.
	 */
	public void restartInput(EditText windowInput) {
		Object obj = this.app.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (obj != null) {
			try {
				Class<?> cls = Class
						.forName("android.view.inputmethod.InputMethodManager");
				Method method = cls.getDeclaredMethod("restartInput",
						new Class[] { View.class });
				method.invoke(obj, new Object[] { windowInput });
			} catch (Exception ex) {
			}
		}
	}

	public void updateInputMethodSettings(EditText windowInput,
			int languageCode) {
		// An unknown code falls back to English, whose layout is "default".
		String layout = Language.fromCode(languageCode).getSoftKeyboardLayout();
		if (layout != null) {
			try {
				int actionSearch = -1;
				Class<?> editorInfoClass = Class
						.forName("android.view.inputmethod.EditorInfo");
				Field actionSearchField = editorInfoClass
						.getField("IME_ACTION_SEARCH");
				// getInt(null) reads the value of the static constant.
				actionSearch = actionSearchField.getInt(null);

				Method method;
				method = windowInput.getClass().getMethod("setImeOptions",
						new Class[] { Integer.TYPE });
				method.invoke(windowInput, new Object[] { actionSearch });

				// The option is com.evrivo.ime.layout= plus the layout; for example, Russian gives
				// com.evrivo.ime.layout=cyrillic.
				if (this.customInputMethod) {
					method = windowInput.getClass().getMethod(
							"setPrivateImeOptions",
							new Class[] { String.class });
					method.invoke(windowInput, "com.evrivo.ime.layout="
							+ layout);
				}

				restartInput(windowInput);

			} catch (Exception ex) {
				/* ignore */
			}
		}
	}

	/**
	 * isDone selects IME_ACTION_DONE, otherwise IME_ACTION_NEXT, and the input type becomes
	 * TYPE_CLASS_NUMBER.
	 */
	public void initNumericInput(EditText windowInput, boolean isDone) {

		try {
			Class<?> editorInfoClass = Class
					.forName("android.view.inputmethod.EditorInfo");
			Field actionNext = isDone ? editorInfoClass
					.getField("IME_ACTION_DONE") : editorInfoClass
					.getField("IME_ACTION_NEXT");

			Field typeClassNumber = editorInfoClass
					.getField("TYPE_CLASS_NUMBER");

			int options = actionNext.getInt(null);
			int typeNumber = typeClassNumber.getInt(null);

			Method methodOptions = windowInput.getClass().getMethod(
					"setImeOptions", new Class[] { Integer.TYPE });
			Method methodtype = windowInput.getClass().getMethod(
					"setInputType", new Class[] { Integer.TYPE });
			
			// A failure while looking up either method leaves both settings unchanged, but a
			// failure in setInputType leaves the action already applied.
			methodOptions.invoke(windowInput, new Object[] { options });
			methodtype.invoke(windowInput, new Object[] { typeNumber });
		} catch (Exception ex) {
			/* ignore */
		}
	}

	/**
	 * True when EditorInfo loads; only ClassNotFoundException is caught, so other loading errors
	 * propagate to the caller.
	 */
	public static boolean hasVirtualKeyboard() {
		boolean result = false;
		try {
			Class.forName("android.view.inputmethod.EditorInfo");
			result = true;
		} catch (ClassNotFoundException ex) {
			/* ignore */
		}
		return result;
	}
}
