/*
 * Builds content URIs that point at a dictionary entry and broadcasts one of them to add a flash
 * card. createRequest sets the content scheme, an authority made of this app's package plus
 * ".flash", the dictionary id as the path and the filter state. addCard appends one word id and
 * broadcasts the result. getUriByCards appends one id per element and only returns the URI.
 */
package com.evrivo.almawrid.arabic_english.flash;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evrivo.almawrid.arabic_english.WordItem;

public final class FlashCardUtils {

	public static final void addCard(Context ctx, WordItem item) {
		// A null item sends no broadcast.
		if (item != null) {
			Uri.Builder uri = createRequest(ctx, item);
			uri.appendQueryParameter("id", String.valueOf(item.getWordId()));
			sendRequest(ctx, uri);
		}
	}

	private static Uri.Builder createRequest(Context ctx, WordItem item) {
		Uri.Builder uri = new Uri.Builder();
		uri.scheme("content");
		uri.authority(ctx.getPackageName() + ".flash");
		uri.appendPath(String.valueOf(item.getDictId()));
		uri.appendQueryParameter("state", String.valueOf(item.getFilterState()));
		return uri;
	}

	private static void sendRequest(Context ctx, Uri.Builder uri) {
		ctx.sendBroadcast(new Intent("com.paragon.action.ADD_FLASH_CARD")
				.putExtra("uri", uri.build().toString()));
	}

	public static final Uri getUriByCards(Context ctx, WordItem item,
			long[] ids) {
		Uri.Builder uri = createRequest(ctx, item);
		// Example: ids {5, 9} give the query "state=…&id=5&id=9"; an empty array leaves only the
		// state parameter.
		for (long l : ids)
			uri.appendQueryParameter("id", String.valueOf(l));
		return uri.build();
	}
}
