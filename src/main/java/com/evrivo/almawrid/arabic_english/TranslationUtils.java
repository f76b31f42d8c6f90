/*
 * Holds text and layout helpers for the dictionary's translation display. Character tests classify
 * script direction and the separators used for words, widgets, phonetics and links, and
 * getWordForSearch normalizes a query before searching. TableProvider hands out string keys for
 * Table objects and keeps a current table, whose sorted column widths drive the span count in
 * getRowSpan. Lazily cached values (the sound bitmap and the RTL flag) live in static fields
 * shared by all callers.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrivo.almawrid.arabic_english.translation.ArabicGlyphUtils;
import com.evrivo.almawrid.arabic_english.translation.TranslationStyledBlock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.TreeSet;

public final class TranslationUtils {

	/**
	 * Reader over a CharSequence that may keep growing while it is read. At the end of the data it
	 * returns 0 rather than -1 until finished() is called, and close() makes every later read
	 * return -1.
	 */
	static class TextReader extends Reader {
		public TextReader(CharSequence data) {
			this.data = data;
		}
		
		private CharSequence data;
		
		private int pos = 0;
		private boolean finished;

		@Override
		public void close() throws IOException {
			// Using -1 as the position marks the reader closed; read checks for it first.
			pos = -1;
		}

		@Override
		public int read(char[] buf, int offset, int count) throws IOException {
			
			// When the data is not finished and pos equals its length, length below is 0, so the
			// call returns 0 and the caller can retry once more text arrives.
			if (pos == -1 || finished && pos == data.length()) {
				return -1;
			}
			
			// Locks on the shared sequence so a writer that also locks it cannot change its length
			// between the size check and the copy.
			synchronized (data) {
				// Copies what is left, capped at count: for length 10, pos 4 and count 8, it
				// copies 6 chars (indices 4 to 9) and pos becomes 10.
				int length = Math.min(data.length() - pos, count);
				data.subSequence(pos, pos+length).toString().getChars(0, length, buf, offset);
				pos += length;
				return length;
			}
		}

		public void finished() {
			finished = true;
		}
	}
		
	/**
	 * True when no char is a letter, for example digits or punctuation only; an empty array also
	 * gives true.
	 */
	public static boolean isBidirectorialWord(char[] cs) {
		for (char c : cs) {
			if (Character.isLetter(c)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Every char must fall in an Arabic or Hebrew Unicode block, so "abc" fails at 'a'; an empty
	 * word passes the loop but returns false.
	 */
	public static boolean isRTLWord(String word) {
		for (char c : word.toCharArray()) {
			Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
			if (block != Character.UnicodeBlock.ARABIC &&
					block != Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A &&
					block != Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B &&
					block != Character.UnicodeBlock.HEBREW
					) {
				return false;
			}
		}
		return !(word.length() == 0);
	}

	/**
	 * Computed once from the first dictionary passed in, so later calls with another dictionary
	 * get the same cached answer.
	 */
	private static Boolean isRTLDict = null;
	
	public static boolean isRTLDict(Dictionary dict) {
		if (isRTLDict == null) {
			Language from = dict.getDirection().getFromLang();
			Language to = dict.getDirection().getToLang();
			isRTLDict = from == Language.Arabic || to == Language.Arabic || to == Language.Hebrew || from == Language.Hebrew;
		}
		return isRTLDict;
	}
	
	/**
	 * Trims the word; for Arabic it also undoes glyph reshaping and removes U+200F, the
	 * right-to-left mark, so the query matches stored headwords.
	 */
	public static String getWordForSearch(String word, Language lang) {
		String temp = word.trim();
		if (lang == Language.Arabic) {
			temp = ArabicGlyphUtils.unreshapeText(temp);
			//remove RTL flag
			temp = temp.replace("\u200F", "");
		}
		return temp;
	}
	
	public static boolean isRTLLanguage(Language dictLang) {
		return dictLang.equals(Language.Arabic) || dictLang.equals(Language.Hebrew);
	}

	public static boolean isSeparatorForWidget(char ch) {
		return Character.isWhitespace(ch) || ch == ' ' || ch == '\n'  || ch == '\t'|| ch == '.'
					|| ch == ',' || ch == '!' || ch == '?' || ch == ';' || ch == ':' 
					|| ch == '~' || ch == '/' || ch == '\u0301' || ch == '|';
    }

	public static boolean isSeparator(char ch) {
    	return Character.isWhitespace(ch) || ch == ' ' || ch == '\n'  || ch == '\t' || ch == '.' 
    				|| ch == ',' || ch == '!' || ch == '?' || ch == ';' || ch == ':' || ch == '(' 
    				|| ch == ')' || ch == '~' || ch == '/'|| ch == '['|| ch == ']'  || ch == '<'
    				|| ch == '>' || ch == '\u00A0' || ch == '\u2022' || ch == '\u00B7' 
    				|| ch == '\u30FB'
    				|| ch == '\uFFA0' || (ch >= '\u3000' && ch <= '\u3020')|| ch == '\'' || ch == '\u2019'
    				|| (ch >= '\uFF01' && ch <= '\uFF0F') || (ch >= '\uFF1A' && ch <= '\uFF20') 
    				|| (ch >= '\uFF3B' && ch <= '\uFF40') || (ch >= '\uFF5B' && ch <= '\uFF65') 
    				|| (ch >= '\uFFE0' && ch <= '\uFFEE');
    }

	public static boolean isPhoneticSeparator(char ch) {
		return (Character.isWhitespace(ch) || ch == '\n'  || ch == '\t' || ch == '!' || ch == '?' 
				|| ch == ';' || ch == '~' || ch == '/'
				|| ch == '<' || ch == '>') ? true : false;
	}

	public static boolean isLinkSupported(char ch) {
		return ch==' ' || ch == '\n' || ch == '\t' || ch == '!' || ch == '?' 
			|| ch == ';' || ch == '~' || ch == '<' || ch == ',' || ch == ':' || ch == '(' || ch == ')' || ch == '~'
			|| ch == '['|| ch == ']' || ch == '>';
	}

	static boolean isSupported(int ch) {
		return true;
	}

	public static boolean isCombining(char c) {
		return c >= '\u0300' && c <= '\u036F';
	}
	
	/**
	 * Tables are stored under keys "0", "1", ... from a counter; clean() empties the map but does
	 * not reset the counter or the current table.
	 */
	public static class TableProvider {
		int count = 0;
		private Table currentTable;
		public boolean isSkip;
		
		HashMap<String, Table> data = new HashMap<String, Table>();
		
		public String addTable(Table table) {
			String key = String.valueOf(count++);
			data.put(key, table);
			currentTable = table;
			return key;
		}
		
		public Table getTable(String key) {
			return data.get(key);
		}

		public void clean() {
			data.clear();
		}

		public Table getCurrentTable() {
			return currentTable;
		}

		/**
		 * Counts how many columns a cell covers. It skips the first pos widths, then counts each
		 * further width below xCell, starting from 1. With widths {10,20,30,40}, pos 1 and xCell
		 * 35: 10 is skipped, 20 and 30 raise the count to 3, and 40 stops the loop. It returns 3
		 * and pos becomes 4.
		 */
		public int getRowSpan(int xCell) {
			int collspan = 1;
			int temp = currentTable.pos;
			for (Integer width : currentTable.widthList) {
				if (temp > 0 )
					temp--;
				else if (width < xCell) {
					collspan++;
				}else {
					break;
				}
			}
			currentTable.pos += collspan;
			return collspan;
		}

		public void setCurrentTable(Table table) {
			currentTable = table;
		}
	}
	
	static public class Table {
		public Table(int start) {
			startTreeIndex = start;
		}

		public Table(TranslationStyledBlock translationStyledBlock) {
			this.firstBlock = translationStyledBlock;
		}

		TranslationStyledBlock firstBlock;
		TranslationStyledBlock lastBlock;
		/**
		 * A TreeSet, so widths stay in ascending order without duplicates, which is the order
		 * getRowSpan relies on.
		 */
		TreeSet<Integer> widthList = new TreeSet<Integer>();
		int endTreeIndex;
		int startTreeIndex;
		/**
		 * Maps a cell index to a span; getSkipCell returns 0 for any index not added.
		 */
		HashMap<Integer, Integer> skipCell = new HashMap<Integer, Integer>();
		public int pos;
		
		public void addWidth(int width) {
			widthList.add(width);
		}
		
		public void setEndTree(int end) {
			endTreeIndex = end;
		}
		public void setLastBlock(TranslationStyledBlock translationStyledBlock) {
			lastBlock = translationStyledBlock;
		}
		public void addSkipCell(int index, int span) {
			skipCell.put(index, span);
		}
		public int getSkipCell(int index) {
			return !skipCell.containsKey(index) ? 0 : skipCell.get(index);
		}

		public TranslationStyledBlock getFirstBlock() {
			return firstBlock;
		}

		public TranslationStyledBlock getLastBlock() {
			return lastBlock;
		}
	}

	private static Bitmap soundBmp;
	
	/**
	 * Decoded once; later calls return the cached bitmap and ignore the res argument.
	 */
	public static Bitmap getSoundBitmap(Resources res) {
		if (soundBmp == null) {
			soundBmp = BitmapFactory.decodeResource(res, R.drawable.sound_web);
		}
		return soundBmp;
	}
	
	/**
	 * Encodes the bitmap as PNG and returns the bytes as Base64 text, for example for embedding in
	 * markup.
	 */
	public static String BitmapToStr(Bitmap bmp) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
		byte[] bitmapdata = bos.toByteArray();
		return Base64.encodeBytes(bitmapdata);
	}

	public static final int MAX_PHONETIC_WIDTH = 400;

	public static final String SPEAKER_ICON = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAABHNCSVQICAgIfAhkiAAABhRJREFUWIXtl21oFEcYx/+zr3d7r5vYXBPvxaRNxIhCrC8pCLWlpoLapFIjNfXLBUwL7ceCWkGUEhBpU2gqKsUPfmhIkBILRawUvNRordoXaFKISUwraCKJMbncJXt7O9MPN3ts0tQmodAvDjws7Dwzz2/+z8zss8DT9j83spRBjDECQHCMZwAoIYQtdi5pCcEFPk7lTwrAAGACsOYBdS6SzYUUlhBcAeDr6up6Ph6PfxWPx88BcAMQ5/GVeZ/GgUUOtTgAxhhhjIkAXAAC7e3tL7a1tV2glG7xer2V/L3g9EdOHe3MmTNVTU1NHw8ODj5jgzoh/hWAO4t8cLC1tfWN69evt2uaFiktLYXH4wEP5lwZASB3dXVFbty48WUqldp//PjxzwAEuBL5uE8EcKzEA6Dg6NGjBwYHBz8vKCjQVqxYAVHMq04AEK6UvUGlW7dufVhWVhYJh8NIpVKvHzp06F0AXgCyrYJgy8sYUxljGmPMw80LwAcg2N/fHz5w4EDr48eP3y8pKRGWL18OQogNOWvVPB0uAOLmzZvPRCKR8Wg0imXLlmFoaOiDtra2tXa/rYDAXwQALAMQ4lYE4Nlr166taW1tbc9kMjuj0Sh0XQdjDJRSUEphWZY9jwLA29zc/MqxY8e2A1A2btx4JxqNHnS73YhEItA0TU4kEge5ojJjjEi2xPv27fsFQLG9HFEUoSgKVFWFqqqIxWJwuVyglM4CcKTSderUqRd6enraKKVCR0dHbX19fe+WLVu+ffDgwXlN094sLCzEyMjIS52dneV1dXU/A8hIXApXeXl5scfjgSTlrgZBECBJEgghebntgDaAQ36ht7dX7+/vP1dUVOQdHx/HpUuXmuvr63cDMNauXXsykUjsCgaDwqNHj4Tu7u636+rqegGk7dtMcrvd0DQNiqJAUZQ8iHO185kgCADAKisrp1atWvV9WVkZioqKkM1mN5w9e3Y9ALZ69eohQRCuqqoKt9uNVCpVzVMm5k/Bk4LMZ3PSQAGYNTU1HxFCjGAwCFVV0dfXt52nx/R4PN2UUqiqCsuyKiYnJ11/A7Asa1FGKYVpmnmASCTykFJ6lRACt9uNmZmZlRyAejyeAdM0oSgKCCFyd3d3CIAgzVVgIW2eU8CQ+w5YpmmOG4YBRVGQyWR0nmImy/JjDgtRFDE9Pe0GHB+jpQLMOQlCMpnUp6en7T00yftIMpkMGoaRcxQE+Hy+6VkAtqwLBbBTwAEEAPLw8LBvbGxsg8vlAiEEXq/3d+TSIzx8+PC5TCYDWZYBwNy0adMIAPpfKSACkE+fPv2WYRj+QCAA0zQRDoe7OYAyOjpaZZomZFmGLMt9fr9/ZhaAPelCAWzjx5DcvXtXM03zvZKSEhBCQCkdbGxs/A4Abt++HRodHX1Z0zQwxuD3+28CyACwJOQ2kLkYCDsFjpTR0tLSdGVlZUsqlTqYTqdVn893ggeROzo6GrPZrKqqKkzTxLp16847ASwARjgc/lPX9ejcQIZhYHJyEslk0j5ys1KQzWbBZZ7Zu3fvycuXL18dGhqqicfjXwMgnZ2dK+/fv9+g6zokSQJj7Obu3bt/Ra6KohKALIBUU1PTBuS+1bKDQRwZGSm8cuXKUVEUa6amppBOp2ddRo57IAPA3Lp16w8AfgQgTUxM6BcuXPhEURTN7/fDsiysWbPmUwBpACYhhAk2PYAJAGMARhw2HAqF7uzZs2d/OBw+HAwG036/H6Io5veAo9kQ09yslpaWRl3XV4dCIciyDK/X+1VDQ0PC7gcAgRDCCCEWIcQghKQJISnbAExxsNGdO3d+UVVVVavrek8gEICiKHP3C+NzUQ6Tra6uvhiLxQaLi4shSdIfDQ0NhwEkAWTs4vSJFRGfMMuJJ9avX//Tjh07dhUXF58tKChAMBi0XbPIbeY8DABz27Ztv9XW1m5XFOWbioqKd2Kx2DBXO0++4P8CR3nmAuC7ePHiqwMDAyfGxsbuHTly5DUASUJIxuFvl+8ycveEnaIsV2nxzVG+uRlj+r1795YnEolSXsqJ/+Av8DHC3JIcWPqfkV3K2Sm0sMQ/o6ftL5Dcfd6kpbxqAAAAAElFTkSuQmCC";
}
