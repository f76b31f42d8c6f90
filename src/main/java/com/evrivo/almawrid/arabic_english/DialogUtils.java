package com.evrivo.almawrid.arabic_english;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * The serial-number dialogs. The fields are kept by WindowRegister, so a dialog shown again (after
 * a wrong serial or a refused check) starts with what was typed before.
 */
public class DialogUtils {

	private static DialogUtils instance;

	private Activity context;

	private DialogUtils() {
	}

	public static DialogUtils getInstance() {
		if (instance == null)
			instance = new DialogUtils();
		return instance;
	}

	public static void showRegisterDialog(Activity ctx) {
		DialogUtils utils = getInstance();
		utils.setContext(ctx);
		utils.createRegisterDialog();
	}

	public void setContext(Activity ctx) {
		context = ctx;
	}

	public Activity getContext() {
		return context;
	}

	/**
	 * OK registers the serial (WindowRegister.responseOkBtnReg); Cancel, Back and OK all keep what
	 * was typed.
	 */
	public void createRegisterDialog() {
		boolean land = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		View view = LayoutInflater.from(context).inflate(
				land ? R.layout.register_dialog_land : R.layout.register_dialog_port, null);
		WindowRegister.init(view, context);
		WindowRegister.restoreSerial();
		((TextView) view.findViewById(R.id.part1)).setText(WindowRegister.getPrefix(context));

		new AlertDialog.Builder(context)
				.setTitle(R.string.shdd_register)
				.setView(view)
				.setPositiveButton(R.string.shdd_register_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						WindowRegister.responseOkBtnReg(DialogUtils.this);
					}
				})
				.setNegativeButton(R.string.shdd_register_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						WindowRegister.saveInputData();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						WindowRegister.saveInputData();
					}
				})
				.show();
	}

	/**
	 * Says the serial is wrong, then offers the register dialog again.
	 */
	public void createWrongDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.register_dialog_wrong, null);
		new AlertDialog.Builder(context)
				.setTitle(R.string.shdd_register_wrong)
				.setView(view)
				.setPositiveButton(R.string.shdd_register_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						createRegisterDialog();
					}
				})
				.show();
	}
}
