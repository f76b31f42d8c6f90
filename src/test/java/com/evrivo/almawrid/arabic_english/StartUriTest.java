package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;

/**
 * The URIs Start builds read back the way their readers (WindowTranslate, the providers) read them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUriTest {

	@Test
	public void urisReadBackAsTheirReadersReadThem() throws Exception {
		Uri link = Start.createMetaDataUri("link", 7, "o'clock", "it's 5% more");
		// The URI goes into window.location='...'.
		assertFalse(link.toString().contains("'"));
		assertEquals(7, Integer.parseInt(link.getPathSegments().get(0)));
		assertEquals("o'clock", link.getQueryParameter("label"));
		assertEquals("it's 5% more", URLDecoder.decode(link.getFragment(), "UTF-8"));
		Uri info = Start.createMetaDataUri("info", 7, "use", "it's 5% more");
		assertFalse(info.toString().contains("'"));
		assertEquals("it's 5% more", info.getFragment());

		WordItem item = new WordItem();
		item.setWord("a+b كتاب");
		item.setWordId(12);
		item.setDictId(7);
		item.setFilterState(1);
		Uri word = Start.createWordUri(item, true);
		assertEquals("dict", word.getScheme());
		assertEquals("7", word.getLastPathSegment());
		assertEquals("12", word.getQueryParameter("id"));
		assertEquals("1", word.getQueryParameter("state"));
		assertEquals("a+b كتاب", URLDecoder.decode(word.getFragment(), "UTF-8"));

		Uri sound = Start.createWordUri("sound", 7, 3);
		assertEquals("3", sound.getQueryParameter("id"));
		assertEquals("7", sound.getPathSegments().get(0));
	}
}
