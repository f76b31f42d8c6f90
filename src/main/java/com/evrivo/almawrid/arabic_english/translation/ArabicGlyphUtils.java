package com.evrivo.almawrid.arabic_english.translation;

import android.util.SparseIntArray;

/**
 * Contextual shaping of Arabic for views that do not shape it themselves: each letter becomes
 * its isolated, final, initial or medial presentation form (U+FE80..U+FEFC), and lam followed by
 * alef becomes one ligature. Diacritics ("shats") are transparent for joining.
 */
public final class ArabicGlyphUtils {

	private static final char LAM = '\u0644';
	private static final char TATWEEL = '\u0640';

	/**
	 * Base letter, its isolated form, and its number of forms: 1 joins nothing, 2 joins only the
	 * letter before it (isolated, final), 4 joins both sides (isolated, final, initial, medial).
	 */
	private static final int[][] LETTERS = {
		{0x0621, 0xFE80, 1}, {0x0622, 0xFE81, 2}, {0x0623, 0xFE83, 2}, {0x0624, 0xFE85, 2},
		{0x0625, 0xFE87, 2}, {0x0626, 0xFE89, 4}, {0x0627, 0xFE8D, 2}, {0x0628, 0xFE8F, 4},
		{0x0629, 0xFE93, 2}, {0x062A, 0xFE95, 4}, {0x062B, 0xFE99, 4}, {0x062C, 0xFE9D, 4},
		{0x062D, 0xFEA1, 4}, {0x062E, 0xFEA5, 4}, {0x062F, 0xFEA9, 2}, {0x0630, 0xFEAB, 2},
		{0x0631, 0xFEAD, 2}, {0x0632, 0xFEAF, 2}, {0x0633, 0xFEB1, 4}, {0x0634, 0xFEB5, 4},
		{0x0635, 0xFEB9, 4}, {0x0636, 0xFEBD, 4}, {0x0637, 0xFEC1, 4}, {0x0638, 0xFEC5, 4},
		{0x0639, 0xFEC9, 4}, {0x063A, 0xFECD, 4}, {0x0641, 0xFED1, 4}, {0x0642, 0xFED5, 4},
		{0x0643, 0xFED9, 4}, {0x0644, 0xFEDD, 4}, {0x0645, 0xFEE1, 4}, {0x0646, 0xFEE5, 4},
		{0x0647, 0xFEE9, 4}, {0x0648, 0xFEED, 2}, {0x0649, 0xFEEF, 2}, {0x064A, 0xFEF1, 4},
	};

	/**
	 * Alef variants and the isolated form of their ligature with lam (final = isolated + 1).
	 */
	private static final int[][] LAM_ALEF = {
		{0x0622, 0xFEF5}, {0x0623, 0xFEF7}, {0x0625, 0xFEF9}, {0x0627, 0xFEFB},
	};

	private static final SparseIntArray FORMS = new SparseIntArray();
	private static final SparseIntArray COUNTS = new SparseIntArray();
	private static final SparseIntArray BASES = new SparseIntArray();

	static {
		for (int[] l : LETTERS) {
			FORMS.put(l[0], l[1]);
			COUNTS.put(l[0], l[2]);
			for (int i = 0; i < l[2]; i++)
				BASES.put(l[1] + i, l[0]);
		}
	}

	private ArabicGlyphUtils() {
	}

	/**
	 * Arabic letters, marks and presentation forms.
	 */
	public static boolean isArabicCharacter(char c) {
		return (c >= '\u0600' && c <= '\u06FF') || (c >= '\uFB50' && c <= '\uFDFF')
				|| (c >= '\uFE70' && c <= '\uFEFF');
	}

	/**
	 * Harakat and the superscript alef.
	 */
	public static boolean isShat(char c) {
		return (c >= '\u064B' && c <= '\u065F') || c == '\u0670';
	}

	public static boolean containShats(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (isShat(s.charAt(i)))
				return true;
		}
		return false;
	}

	public static String reshapeForHTML(String word) {
		return reshapeText(word);
	}

	public static String reshapeText(String text) {
		StringBuilder out = new StringBuilder(text.length());
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			int count = COUNTS.get(c);
			if (count == 0) {
				out.append(c);
				continue;
			}
			int next = nextLetter(text, i);
			boolean joinsPrevious = count > 1 && joinsForward(previousLetter(text, i));
			if (c == LAM && next >= 0) {
				int ligature = lamAlef(text.charAt(next));
				if (ligature != 0) {
					out.append((char) (ligature + (joinsPrevious ? 1 : 0)));
					// Marks between lam and alef stay after the ligature.
					out.append(text, i + 1, next);
					i = next;
					continue;
				}
			}
			boolean joinsNext = count == 4 && next >= 0 && (COUNTS.get(text.charAt(next)) > 1 || text.charAt(next) == TATWEEL);
			int form = FORMS.get(c);
			if (joinsPrevious && joinsNext)
				form += 3;
			else if (joinsNext)
				form += 2;
			else if (joinsPrevious)
				form += 1;
			out.append((char) form);
		}
		return out.toString();
	}

	/**
	 * Back from presentation forms to base letters; a lam-alef ligature gives lam and alef.
	 */
	public static String unreshapeText(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int base = BASES.get(c);
			if (base != 0) {
				out.append((char) base);
				continue;
			}
			boolean ligature = false;
			for (int[] la : LAM_ALEF) {
				if (c == la[1] || c == la[1] + 1) {
					out.append(LAM).append((char) la[0]);
					ligature = true;
					break;
				}
			}
			if (!ligature)
				out.append(c);
		}
		return out.toString();
	}

	private static int lamAlef(char c) {
		for (int[] la : LAM_ALEF) {
			if (c == la[0])
				return la[1];
		}
		return 0;
	}

	/**
	 * Whether c joins the letter after it.
	 */
	private static boolean joinsForward(int c) {
		return c >= 0 && (COUNTS.get(c) == 4 || c == TATWEEL);
	}

	/**
	 * The nearest character before i that is not a mark, or -1.
	 */
	private static int previousLetter(String text, int i) {
		for (int j = i - 1; j >= 0; j--) {
			if (!isShat(text.charAt(j)))
				return text.charAt(j);
		}
		return -1;
	}

	/**
	 * The index of the nearest character after i that is not a mark, or -1.
	 */
	private static int nextLetter(String text, int i) {
		for (int j = i + 1; j < text.length(); j++) {
			if (!isShat(text.charAt(j)))
				return j;
		}
		return -1;
	}
}
