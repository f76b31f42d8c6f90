/*
 * Serves a word-sound base through a container reader. open reads the header pairs and the word
 * list into memory once; findWord maps a word to its index by binary search; getSoundData and
 * writeSoundData fetch that index's SPCM record. The reader held in prc is the shared state.
 * getInfo, findWord and getSoundData read the fields open fills, so open must run first, and
 * findWord also needs setStringHandler to have set str. getSoundData and close are both
 * synchronized on the instance, so a close cannot null prc in the middle of a fetch.
 */
package com.evrivo.sound;

import com.evrivo.almawrid.arabic_english.Language;
import com.evrivo.engine.IDictionaryInfo;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldResource;
import com.evrivo.engine.sldStr;
import com.evrivo.engine.sldTranslatorListener;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Java sound core. The base holds HEAD 0 (UTF-8 "key=value" lines: language, freq and the texts
 * by text code), WORD 0 (UTF-8 words, one a line, in dictionary order) and SPCM n, the sound of
 * word n as 16-bit little-endian mono PCM at freq Hz.
 */
public class SoundCore
{
	private sldPRC prc;
	private sldStr str;
	private int dictId;
	private HashMap<String, String> header;
	private char[][] words;

	/**
	 * Opens the base baseId in dictPath with the given reader, which is closed by close.
	 */
	public void open(String dictPath, String baseId, sldTranslatorListener[] listeners, sldPRC prc) throws sldExceptionResource
	{
		// The reader is opened before it is stored, so if open throws, prc keeps its previous
		// value.
		prc.open(dictPath, baseId);
		this.prc = prc;
		// Packed big-endian like a language code: "AMSE" is 0x414D5345.
		dictId = Language.getLangCodeFromMediumForm(baseId);
		header = readPairs(readText(prc, "HEAD"));
		// split("\n") drops trailing empty strings, so a final newline adds no empty word, but a
		// '\r' before a newline would stay part of the word.
		String[] list = readText(prc, "WORD").split("\n");
		words = new char[list.length][];
		// The array index is the word's sound number, the n of SPCM n. findWord only works if
		// these arrays are already in strWCMP order.
		for (int i = 0; i < list.length; i++) {
			words[i] = list[i].toCharArray();
		}
	}

	/**
	 * Also safe when the base was never opened.
	 */
	public synchronized void close() throws sldExceptionResource
	{
		if (prc != null) {
			prc.close();
			prc = null;
		}
	}

	/**
	 * Searches the words in dictionary order (the string handler's strWCMP).
	 * @return the sound number of word, -1 when it has none
	 */
	public int findWord(String word)
	{
		char[] key = word.toCharArray();
		// high is exclusive and the loop finds the first word not less than key. For words
		// {"a","b","d"} and key "c": mid 1 has b < c, so low becomes 2; mid 2 has d >= c, so high
		// becomes 2; the loop ends at 2, and "d" is not "c", so the result is -1.
		int low = 0;
		int high = words.length;
		while (low < high) {
			// The unsigned shift halves the sum correctly even if low + high overflows int.
			int mid = (low + high) >>> 1;
			if (str.strWCMP(words[mid], key) < 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		// low equal to words.length means every word sorts before key. Otherwise the word at low
		// matches only if strWCMP reports equality.
		return low < words.length && str.strWCMP(words[low], key) == 0 ? low : -1;
	}

	public IDictionaryInfo getInfo()
	{
		return new IDictionaryInfo() {

			public int getDictID()
			{
				return dictId;
			}

			public int getLanguageCode()
			{
				// The header is read on every call, so the header must have a language line.
				return Language.getLangCodeFromMediumForm(header.get("language"));
			}

			public int getPairLanguageCode()
			{
				// A sound base has one language, so its pair is that same language.
				return getLanguageCode();
			}

			public int getNumberOfWords()
			{
				return words.length;
			}

			/**
			 * The header's text for textCode (0 name, 9 provider), null when it has none.
			 */
			public String getText(int languageCode, int textCode)
			{
				// languageCode is ignored. Texts are keyed by the decimal string of the code, so
				// code 9 looks up "9".
				return header.get(String.valueOf(textCode));
			}
		};
	}

	public void initProtection()
	{
		// the sound base has no protection of its own
	}

	public boolean isInitialized()
	{
		// True from a successful open until close.
		return prc != null;
	}

	/**
	 * The sound base has no serial number algorithm, so no serial is accepted.
	 */
	public boolean registerSerialNumber(String serialNumber, String platform)
	{
		return false;
	}

	public void setStringHandler(sldStr str)
	{
		this.str = str;
	}

	/**
	 * Writes a whole WAV file in one forward pass: the 44-byte header, then the PCM.
	 */
	public void writeSoundData(int word, DataOutput out) throws IOException, sldExceptionResource
	{
		SoundData sound = getSoundData(word);
		int size = sound.data.length;
		// DataOutput writes big-endian, so every numeric WAV field is byte-reversed to come out
		// little-endian. writeBytes keeps the low byte of each char, which gives these ASCII tags
		// unchanged.
		out.writeBytes("RIFF");
		// The RIFF size counts everything after this field: the 36 remaining header bytes plus the
		// data, so 1000 bytes of PCM give 1036.
		out.writeInt(Integer.reverseBytes(36 + size));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1)); // PCM
		out.writeShort(Short.reverseBytes((short) sound.channels));
		out.writeInt(Integer.reverseBytes(sound.freq));
		// With freq 22050 and one channel this is 22050 * 1 * 2 = 44100.
		out.writeInt(Integer.reverseBytes(sound.freq * sound.channels * 2)); // bytes a second
		out.writeShort(Short.reverseBytes((short) (sound.channels * 2))); // bytes a frame
		out.writeShort(Short.reverseBytes((short) 16)); // bits a sample
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(size));
		out.write(sound.data);
	}

	/**
	 * The stored sound of word: PCM, not Speex-coded (SpeexCodecKoef 0).
	 */
	public synchronized SoundData getSoundData(int word) throws sldExceptionResource
	{
		sldResource res = new sldResource();
		prc.getResource(res, "SPCM", word);
		SoundData sound = new SoundData();
		// Only the first res.size bytes of res.data are valid. copyOf trims to them, so
		// data.length is the PCM length that writeSoundData puts in the header.
		sound.data = Arrays.copyOf(res.data, res.size);
		// freq is parsed on every call. A missing or non-numeric freq line throws
		// NumberFormatException.
		sound.freq = Integer.parseInt(header.get("freq"));
		// SpeexCodecKoef stays 0, marking the data as plain PCM.
		sound.channels = 1;
		return sound;
	}

	private static String readText(sldPRC prc, String classId) throws sldExceptionResource
	{
		sldResource res = new sldResource();
		// The whole text of a class is its record at index 0.
		prc.getResource(res, classId, 0);
		return new String(res.data, 0, res.size, StandardCharsets.UTF_8);
	}

	/**
	 * "key=value" lines into a map.
	 */
	private static HashMap<String, String> readPairs(String text)
	{
		HashMap<String, String> pairs = new HashMap<String, String>();
		for (String line : text.split("\n")) {
			int at = line.indexOf('=');
			// A line without '=' gives at == -1, and substring then throws, so every header line
			// must contain '='. The first '=' splits, so a value may contain more '='. A repeated
			// key keeps its last value.
			pairs.put(line.substring(0, at), line.substring(at + 1));
		}
		return pairs;
	}
}
