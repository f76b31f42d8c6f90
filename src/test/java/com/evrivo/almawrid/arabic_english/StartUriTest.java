/*
 * Builds metadata URIs with Start.createMetaDataUri for a link and for an info entry, then reads
 * them back: the label from the query and the text from the fragment. Neither URI may contain an
 * apostrophe, since it is placed inside a single-quoted script string.
 */
package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;

/**
 * The link and info URIs Start builds read back, quotes and percent signs included, the way
 * WindowTranslate reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUriTest {

	@Test
	public void urisReadBackAsTheirReadersReadThem() throws Exception {
		Uri link = Start.createMetaDataUri("link", 7, "o'clock", "it's 5% more");
		// The URI goes into window.location='...'.
		assertFalse(link.toString().contains("'"));
		assertEquals("o'clock", link.getQueryParameter("label"));
		// A link's fragment stays percent-encoded and needs URLDecoder, while an info fragment
		// reads back directly.
		assertEquals("it's 5% more", URLDecoder.decode(link.getFragment(), "UTF-8"));
		Uri info = Start.createMetaDataUri("info", 7, "use", "it's 5% more");
		assertFalse(info.toString().contains("'"));
		assertEquals("it's 5% more", info.getFragment());
	}
}
