/*
 * Static holder for the serial-number registration dialog: three EditTexts take the parts the user
 * types after a fixed prefix. Their text is saved into static strings so it can be put back when
 * the view is rebuilt. init must run with the dialog's view before restoreSerial,
 * hideSoftKeyboardFromEditSerial or responseOkBtnReg use the fields. responseOkBtnReg joins the
 * prefix and parts with hyphens, registers the serial, and then either shows an error dialog or
 * starts the serial check activity.
 */
package com.evrivo.almawrid.arabic_english;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evrivo.engine.sldRegistration;
import com.evrivo.guard.ui.SerialCheckActivity;

public class WindowRegister{
	
	private static String snPrefix;	
	private static EditText part[] = new EditText[3];
	private static String part2;
	private static String part3;
	private static String part4;
	
	private WindowRegister(){}
	
	public static String getPrefix(Context app){
		// Computed once and cached for the process. The bundle id is used unless it is empty, in
		// which case the dictionary id is used.
		if(snPrefix == null){
			String postPrefix = app.getString(R.string.shdd_id_bundle);
			if(postPrefix.compareTo("") == 0)
				postPrefix = app.getString(R.string.shdd_id_dictonary_part1);
			snPrefix = "A1"+postPrefix;
		}
		return snPrefix;
	}
	
	public static void clearRegistrWindow(){
		part2 = "";
		part3 = "";
		part4 = "";
	}	

	public static void restoreSerial(){
		// The saved parts stay null until saveInputData or clearRegistrWindow runs, so a fresh
		// dialog keeps its fields untouched.
		if(part2 != null)part[0].setText(part2);
		if(part3 != null)part[1].setText(part3);
		if(part4 != null)part[2].setText(part4);
	}

	public static void init(View view, Context ctx){
		part[0] = (EditText)view.findViewById(R.id.part2);
		part[0].setNextFocusDownId(R.id.part3);
		part[1] = (EditText)view.findViewById(R.id.part3);
		part[1].setNextFocusDownId(R.id.part4);
		part[2] = (EditText)view.findViewById(R.id.part4);
		
		part[0].addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				// Typing a fifth character moves focus to the next part; the last part has no such
				// listener.
				if(s.length() == 5)
					part[1].requestFocus();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		part[1].addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				if(s.length() == 5)
					part[2].requestFocus();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		KeyboardManager keyboard = new KeyboardManager(ctx);
		for(int i = 0; i < part.length; i++) {
			// Only the last field gets true as the second argument.
			keyboard.initNumericInput(part[i], (i == 2));
		}
	}
	
	public static void hideSoftKeyboardFromEditSerial(Context ctx){
		InputMethodManager imm =
			(InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);  
			for(int i=0; i<part.length; i++)
					imm.hideSoftInputFromWindow(part[i].getWindowToken(), 0);
	}
	
	public static void saveInputData(){
		try{
			part2 = part[0].getText().toString();
			part3 = part[1].getText().toString();
			part4 = part[2].getText().toString();
		}catch(NullPointerException e){}
	}
	
	public static void responseOkBtnReg(DialogUtils utils){
		Activity app = utils.getContext();
		final sldRegistration reg;
		Launcher launcher = ((EvriVoApplication)app.getApplication()).getLauncher(app);
		WindowRegister.saveInputData();
		// Example: prefix "A1ABCD" with parts "11111", "22222", "33333" gives
		// "A1ABCD-11111-22222-33333".
		String serial = getPrefix(app)+"-"+part2+"-"+part3+"-"+part4;
		reg = new sldRegistration();
		boolean result = reg.registerSerialNumber(serial, "A1");

		// Both a failed registration and a bundle serial lead to the error dialog.
		if(!result || reg.isBundle())
			utils.createWrongDialog();
		else{
			final int baseId = launcher.getDictionary().getId();
			int pairId = baseId;
			if(launcher.getDictionary().hasPair())
				pairId = launcher.getDictionary().getPair().getId();
			// val is true only when the registered base id matches neither the current dictionary
			// nor its pair. For example, with base 10 and pair 11, a registered id of 12 gives
			// type 1 and a registered id of 11 gives type 0.
			final boolean val = ((baseId != reg.getBaseDictID()) && 
					(pairId != reg.getBaseDictID())); 
			hideSoftKeyboardFromEditSerial(app);
			Intent intent = new Intent(app, SerialCheckActivity.class);
			intent.putExtra("sn", serial);
			intent.putExtra("type", (val)?1:0);
			// The result comes back to app under request code 4.
			app.startActivityForResult(intent, 4);
		}
	}
	
}
