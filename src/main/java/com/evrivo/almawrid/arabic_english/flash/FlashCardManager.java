/*
 * Finds installed activities that answer the flash-card RUN intent action, then either launches
 * one or hands it the given word as a new card. showFlashCardDialog has to be called first: it
 * rebuilds the resolver list and stores the chosen action. It then shows an install prompt if
 * nothing matched, acts at once on a single match, or shows a chooser when there are several. Each
 * match is wrapped in a ResolverHolder that records whether its package version code reaches 20.
 * Newer apps get cards through the FlashCardUtils broadcast, older ones through an INSERT activity
 * intent, and close clears the shared list.
 */
package com.evrivo.almawrid.arabic_english.flash;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivo.almawrid.arabic_english.R;
import com.evrivo.almawrid.arabic_english.Start;
import com.evrivo.almawrid.arabic_english.Utils;
import com.evrivo.almawrid.arabic_english.WordItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FlashCardManager {

	/**
	 * Packages with a version code at or above this value get cards by broadcast, those below get
	 * the INSERT intent; a package that cannot be found reports -1 and so counts as old.
	 */
	private static final int VERSION_NEW = 20;
	/**
	 * Set by resolveFlash: true when at least one activity answered the RUN query.
	 */
	private boolean isInstalled = false;
	/**
	 * Rebuilt on each showFlashCardDialog call, read by the chooser adapter and emptied by close.
	 */
	private List<ResolverHolder> mResolverList;
	private Context ctx;
	/**
	 * Kept as a field because the chooser's click callback only receives an index, so the action
	 * has to be remembered until the user picks an app.
	 */
	private FlashDialogAction mSelectAction;

	public enum FlashDialogAction {
		ADD_CARD_TO_FLASH_CARD, RUN_FLASH_CARD;
	}

	public FlashCardManager(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Queries with no flags and replaces any earlier list, so entries from a previous call never
	 * remain.
	 */
	private void resolveFlash() {
		PackageManager pm = ctx.getPackageManager();
		List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(new Intent(
				"com.paragon.all_flash.action.RUN"), 0);
		mResolverList = new ArrayList<ResolverHolder>(1);
		for (ResolveInfo info : pkgAppsList) {
			ResolverHolder holder = new ResolverHolder();
			holder.info = info;
			// Example: version code 19 gives isNew false, and 20 or more gives true; if the
			// package cannot be looked up, -1 is returned and isNew is false.
			holder.isNew = getVersionCode(info.activityInfo.packageName) >= VERSION_NEW;
			holder.launchIntent = pm
					.getLaunchIntentForPackage(info.activityInfo.packageName);
			mResolverList.add(holder);
		}
		isInstalled = mResolverList.size() > 0 ? true : false;
	}

	/**
	 * Returns -1 when the package is not found, so callers treat it as an old version.
	 */
	private int getVersionCode(String packageName) {
		PackageInfo pinfo = null;
		int versionNumber = -1;
		try {
			pinfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
			versionNumber = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionNumber;
	}

	public void showFlashCardDialog(WordItem item, FlashDialogAction action) {
		// Must run before showNextDialog, since isInstalled and the list used by the chooser both
		// come from it.
		resolveFlash();
		mSelectAction = action;
		showNextDialog(item);
	}

	private void showNextDialog(WordItem item) {
		if (isInstalled)
			createFlashChooserDialog(item);
		else
			showNotInstalledDialog();
	}

	private void runFlashCard(ResolverHolder holder) {
		// Restricting the RUN intent to the chosen package keeps the system from showing its own
		// chooser when several apps answer the action.
		Intent run = new Intent("com.paragon.all_flash.action.RUN");
		run.setPackage(holder.getPackageName());
		ctx.startActivity(run);
	}

	private void showNotInstalledDialog() {
		new AlertDialog.Builder(ctx)
				.setTitle(ctx.getString(R.string.shdd_flash_cards_dialog_title))
				.setPositiveButton(
						ctx.getString(R.string.shdd_flash_cards_dialog_bntOk),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								// The pdassi flag is checked last, so it overrides both the
								// serial-mode link and the market search.
								String goURL = null;
								if (Utils.isSerialMode(ctx))
									goURL = "http://redirect.example/fcgid/go.fcg?prod=4722";
								else
									goURL = "http://market.android.com/search?q=com.paragon.flash.noreg";

								if (Utils.getBoolean(ctx, R.string.shdd_pdassi)) {
									goURL = "http://am.pdassi.de/110294";
								}

								Utils.goMarketWithUrl(
										FlashCardManager.this.ctx, goURL);

							}
						})
				.setNegativeButton(
						ctx.getString(R.string.shdd_flash_cards_dialog_bntCancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(R.string.shdd_flash_cards_dialog_msg).create()
				.show();
	}

	private void showFlashCardListDialog(final WordItem item) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		final FlashAdapter adapter = new FlashAdapter(ctx, mResolverList);
		builder.setTitle(R.string.flash_title_dialog_select);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				performSimpleAction(item, (ResolverHolder) adapter.getItem(which));
			}
		});

		builder.create().show();
	}

	private void addCard(ResolverHolder holder, WordItem item) {
		if (holder.isNew)
			addCardInNewVersion(item);
		else
			addCardInOldVersion(holder, item);
	}

	/**
	 * Only reached when isInstalled is true, so the list holds at least one entry for get(0); with
	 * exactly one match no dialog is shown.
	 */
	private void createFlashChooserDialog(WordItem item) {
		if (mResolverList.size() > 1)
			showFlashCardListDialog(item);
		else
			performSimpleAction(item, mResolverList.get(0));
	}

	private void performSimpleAction(WordItem item, ResolverHolder holder) {
		// With no stored action, a pick does nothing.
		if (mSelectAction != null) {
			switch (mSelectAction) {
			case ADD_CARD_TO_FLASH_CARD:
				addCard(holder, item);
				break;
			case RUN_FLASH_CARD:
				runFlashCard(holder);
				break;
			default:
				break;
			}
		}

	}

	private void addCardInOldVersion(ResolverHolder holder, WordItem item) {
		Intent intent = new Intent("com.paragon.all_flash.action.INSERT");

		// Intent.setPackage is looked up by reflection and only tried above SDK level 3
		if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE) {
			Class cIntent;
			try {
				cIntent = Class.forName("android.content.Intent");
				Method m = cIntent.getDeclaredMethod("setPackage",
						new Class[] { String.class });
				// If the lookup or the call throws, the exception is swallowed and the intent goes
				// out without a package, so any handler of INSERT may receive it.
				m.invoke(intent, holder.getPackageName());
			} catch (Exception e) {
			}

		}

		// A null item sends nothing at all.
		if (item != null) {
			boolean isSound = item.getSoundId() != -1 ? true : false;
			Uri sUriExpression = Start.createSoundUri(item.getDictId(),
					item.getSoundId(), item.getWord());
			Uri uriExpression = Start.createWordUri(item, true);
			Uri sUriDefinitions = Start.createSoundUri(item.getDictId(),
					item.getSoundIdForArticle(), item.getWord());
			// The order of the card array is the word, the expression sound URI, the word URI,
			// then the definition sound URI; the sound flag is true when the word's sound id is
			// not -1.
			intent.putExtra("card", new String[] { item.getWord(),
					sUriExpression.toString(), uriExpression.toString(),
					sUriDefinitions.toString() });
			intent.putExtra("sound", isSound);
			ctx.startActivity(intent);
		}

	}

	private void addCardInNewVersion(WordItem item) {
		FlashCardUtils.addCard(ctx, item);
	}

	/**
	 * Pairs one resolved activity with its version flag and launch intent; toString returns the
	 * package name, which the adapter's default binding places in text2.
	 */
	private class ResolverHolder {

		Intent launchIntent;
		ResolveInfo info;
		boolean isNew;

		Drawable getIcon(Context ctx) {
			return info.loadIcon(ctx.getPackageManager());
		}

		public String toString() {
			return getPackageName();
		}

		public String getPackageName() {
			return info.activityInfo.packageName;
		}

		public CharSequence getAppName(Context ctx) {
			return info.activityInfo.loadLabel(ctx.getPackageManager());
		}

		public Intent getLaunchIntent() {
			return launchIntent;
		}
	}

	private class FlashAdapter extends ArrayAdapter<ResolverHolder> {

		private Context ctx;

		public FlashAdapter(Context context, List<ResolverHolder> objects) {
			super(context, R.layout.list_item_flash, android.R.id.text2,
					objects);
			this.ctx = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The superclass binds toString, the package name, into text2; the lines below add the
			// icon and put the app label in text1.
			View v = super.getView(position, convertView, parent);
			ResolverHolder item = getItem(position);
			ImageView icon = (ImageView) v.findViewById(R.id.icon);
			TextView appName = (TextView) v.findViewById(android.R.id.text1);
			icon.setImageDrawable(item.getIcon(ctx));
			appName.setText(item.getAppName(ctx));
			return v;
		}
	}

	/**
	 * Leaves isInstalled as it was; the next showFlashCardDialog rebuilds both it and the list.
	 */
	public void close() {
		if (mResolverList != null)
			mResolverList.clear();

	}

}
