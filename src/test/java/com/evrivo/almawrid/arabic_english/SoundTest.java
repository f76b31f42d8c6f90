/*
 * Checks that the app's sound paths play the right recording. A listener registered on
 * ShadowAudioTrack collects every PCM byte written, together with the sample rate of the last
 * write. assertPlayed then compares those bytes with the sample file for the word. setUp installs
 * the sample bases before each test, and tearDown removes the listener so the static shadow state
 * does not reach later tests. The tests reach the sound through a list row's button, an article's
 * sound: link, the About page's word count and the media player directly.
 */
package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sound jobs from Start: what the app hands to AudioTrack is the PCM of the word at the sound
 * base's rate.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	private EvriVoApplication app;
	/**
	 * Collects the bytes of every write during a test. Both this buffer and rate are only touched
	 * inside synchronized blocks on played, because the listener and the test's checks may run on
	 * different threads.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	/**
	 * Holds the sample rate of the most recent write only.
	 */
	private int rate;
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
		synchronized (played) {
			played.write(data, 0, data.length);
			rate = format.getSampleRate();
		}
	};

	@Before
	public void setUp() throws Exception {
		app = (EvriVoApplication) RuntimeEnvironment.getApplication();
		TestBases.install(app);
		// The listener list is static, so this call needs the matching remove in tearDown.
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	/** The sample's PCM of an English word, as data/AMSE holds it. */
	private static byte[] pcm(String word) throws Exception {
		// The word's line index in WORD_0.txt picks the PCM file: a word on the third line (index
		// 2) reads SPCM_2.pcm. A word that is not listed gives index -1, and reading SPCM_-1.pcm
		// throws.
		List<String> words = Files.readAllLines(Paths.get("data/AMSE/WORD_0.txt"));
		return Files.readAllBytes(Paths.get("data/AMSE/SPCM_" + words.indexOf(word) + ".pcm"));
	}

	/**
	 * Waits until at least as many bytes as the sample have arrived, then requires the whole
	 * buffer to equal the sample exactly and the rate to be 8000 Hz.
	 */
	private void assertPlayed(String word) throws Exception {
		byte[] expected = pcm(word);
		StartTest.waitFor(() -> {
			synchronized (played) {
				return played.size() >= expected.length;
			}
		});
		synchronized (played) {
			assertArrayEquals(expected, played.toByteArray());
			assertEquals(8000, rate);
		}
	}

	/**
	 * Builds a fresh row view for the position and returns its ViewHolderList tag, whose icon,
	 * mWait and soundId the tests read.
	 */
	private ViewHolderList row(Start start, int position) {
		ListView list = start.getListView();
		return (ViewHolderList) start.getListAdapter().getView(position, null, list).getTag();
	}

	@Test
	public void listRowSoundButtonPlaysTheWord() throws Exception {
		Start start = StartTest.launch().get();
		StartTest.type(start, "house");
		// After typing, the selected position is the typed word's row.
		ViewHolderList row = row(start, start.getListView().getSelectedItemPosition());
		assertEquals(View.VISIBLE, row.icon.getVisibility());
		// The player waits for the dictionary, so the spinner is seen while the sound is prepared.
		synchronized (start.getDictionary()) {
			row.icon.performClick();
			// Runs main-thread work for 20 ms so the click's visibility changes take effect while
			// the dictionary monitor is still held.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			assertEquals(View.VISIBLE, row.mWait.getVisibility());
			assertEquals(View.GONE, row.icon.getVisibility());
		}
		assertPlayed("house");
		// Once playback ends, the spinner hides and the icon comes back.
		StartTest.waitFor(() -> row.mWait.getVisibility() == View.GONE && row.icon.getVisibility() == View.VISIBLE);

		// The cached WAV: a 44-byte header of 16-bit mono PCM at 8000 Hz, then the PCM.
		File wav = new File(app.getCacheDir(), "soundCache/AMSE_" + row.soundId + ".wav");
		// WAV header fields are little-endian. Offset 22 holds the channel count, 24 the sample
		// rate, 34 the bits per sample and 40 the data size, which must equal the PCM length.
		ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(0x46464952, header.getInt(0)); // "RIFF"
		assertEquals(1, header.getShort(22));
		assertEquals(8000, header.getInt(24));
		assertEquals(16, header.getShort(34));
		assertEquals(pcm("house").length, header.getInt(40));
	}

	@Test
	public void articleSoundIconPlaysTheHeadword() throws Exception {
		// Without registration the article is the refusal page, which has no sound link.
		TestBases.register(app);
		Start start = StartTest.launch().get();
		TranslateActivity article = StartTest.article(start, "book");
		// The first single-quoted sound: URL in the page is handed to the WebViewClient as a tap
		// would hand it; a true result means the app handled the URL itself.
		Matcher m = Pattern.compile("'(sound:[^']*)'").matcher(StartTest.page(article));
		assertTrue(StartTest.page(article), m.find());
		WebView web = (WebView) article.findViewById(R.id.webView);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertPlayed("book");
	}

	@Test
	public void wordWithoutRecordingHasNoSoundButton() throws Exception {
		Start start = StartTest.launch().get();
		StartTest.type(start, "باب");
		// The row's sound button stays hidden for this Arabic word.
		assertEquals(View.GONE, row(start, start.getListView().getSelectedItemPosition()).icon.getVisibility());
	}

	@Test
	public void aboutCountsTheSoundWords() throws Exception {
		Start start = StartTest.launch().get();
		StartTest.type(start, "house");
		// Menu.FIRST + 1 is the About item; the intent it starts is replayed into a built
		// AboutActivity.
		shadowOf(start).clickMenuItem(Menu.FIRST + 1); // About
		Intent intent = shadowOf(start).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		ShadowWebView web = shadowOf((WebView) about.findViewById(R.id.webView));
		String html = web.getLastLoadDataWithBaseURL().data;
		// The count shown on the About page must equal the number of lines in WORD_0.txt.
		int words = Files.readAllLines(Paths.get("data/AMSE/WORD_0.txt")).size();
		assertTrue(html, html.contains("English pronunciation<BR>Provider: eSpeak NG<BR>" + words + " words"));
	}

	/** A sound file through the media player plays at the music stream's own volume. */
	@Test
	public void mediaPlayerPlaysAFileAtTheMusicVolume() throws Exception {
		File wav = new File(app.getCacheDir(), "word.wav");
		Files.write(wav.toPath(), new byte[44]);
		// The registered MediaInfo lets the shadow player prepare this 44-byte empty file without
		// real media; 100 is its duration and 0 its preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(100, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Captures the player that Sound creates so that its volumes can be read.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Sound.getPlayer(app).play(app, wav.getPath(), null);
		assertEquals(1f, shadowOf(players.get(0)).getLeftVolume(), 0f);
		assertEquals(1f, shadowOf(players.get(0)).getRightVolume(), 0f);
	}
}
