/*
 * Runs the app from start to end as a printing demo and asserts nothing. run starts the base
 * download server on its fixed port and stops it in a finally, so a failing show still frees the
 * port. show installs the bases, then drives Start through the same StartTest helpers the real
 * tests use. All output is written under target/run.
 */
package com.evrivo.almawrid.arabic_english;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evrivo.almawrid.arabic_english.translation.ArabicGlyphUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.BaseServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The README's start command: boots the app under Robolectric with the base download server
 * stand-in running, prints the main screen and saves a screenshot in target/run/, then types
 * each word of -Dwords, presses Enter and prints the article (its HTML goes to
 * target/run/<word>.html). Surefire leaves it out unless named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		File out = new File("target/run");
		// The result of mkdirs is ignored, so an existing folder is fine; if it can't be created,
		// the later writes fail.
		out.mkdirs();
		EvriVoApplication app = (EvriVoApplication) RuntimeEnvironment.getApplication();
		// The base download server stand-in serves the bases to the Components (download) screen.
		BaseServer server = new BaseServer(BaseServer.PORT, new File("target/bases"));
		server.start();
		try {
			show(app, out);
		} finally {
			server.stop();
		}
	}

	private void show(EvriVoApplication app, File out) throws Exception {
		TestBases.install(app);
		FlashCardsTest.installFlashCardsApp(app);
		// Only the exact value false skips registration. An unset property or any other value
		// registers the bases.
		if (!"false".equals(System.getProperty("registered")))
			TestBases.register(app);

		Start start = StartTest.launch().get();
		ListAdapter list = start.getListAdapter();
		System.out.println("== " + ((TextView) start.findViewById(android.R.id.title)).getText()
				+ " (" + start.getDirection().getFullForm() + ", " + list.getCount() + " words)");
		for (int i = 0; i < list.getCount(); i++)
			System.out.println("  " + ((WordItem) list.getItem(i)).getWord().replace('\t', ' '));
		screenshot(start.getWindow().getDecorView(), new File(out, "main.png"));

		String words = System.getProperty("words", "").trim();
		// A blank -Dwords gives no words instead of one empty word. Otherwise the value is split
		// on runs of spaces and commas, so "book, door" gives book and door.
		for (String word : words.isEmpty() ? new String[0] : words.split("[ ,]+")) {
			StartTest.type(start, word);
			((EditText) start.findViewById(R.id.windowInput)).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			// Idling the main looper runs the Enter handling, so any activity start is recorded
			// before it is peeked.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(start).peekNextStartedActivity();
			// Enter may start nothing or start another screen. Only a started TranslateActivity
			// counts as an article.
			if (next == null || !TranslateActivity.class.getName().equals(next.getComponent().getClassName())) {
				System.out.println("== " + word + ": no article");
				continue;
			}
			String html = StartTest.page(StartTest.openArticle(start));
			Files.write(new File(out, word + ".html").toPath(), html.getBytes(StandardCharsets.UTF_8));
			System.out.println("== " + word);
			System.out.println(text(html));
		}
	}

	/**
	 * The article as text: scripts, styles and tags dropped, line breaks kept.
	 */
	private static String text(String html) {
		// The order matters. Scripts and styles go with their content first, br becomes a newline
		// before the other tags are stripped, and &amp; is decoded last so that &amp;lt; gives
		// &lt; and not <.
		String s = html.replaceAll("(?s)<script.*?</script>|<style.*?</style>", "")
				.replaceAll("(?i)<br>", "\n").replaceAll("<[^>]*>", "")
				.replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&");
		// unreshapeText runs on the plain text, and then each run of blank lines collapses to one
		// newline.
		return ArabicGlyphUtils.unreshapeText(s).replaceAll("\n\\s*\n+", "\n").trim();
	}

	private static void screenshot(View view, File file) throws Exception {
		// Both sizes are clamped to at least 1 because createBitmap rejects a zero width or
		// height, which a view that has not been laid out reports.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream os = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}
}
