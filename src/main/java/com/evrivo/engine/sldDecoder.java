/*
 * Reads a whole base into memory and serves both directions from it. open reads the version and
 * styles once, then load fills this object from the direction-0 articles and a second decoder from
 * direction 1; both share the container, listeners, base id and style map, and point at each
 * other. Headwords are sorted by dictionary key so getWordByText can binary-search them, while
 * articles maps each sorted position back to its article index. Each translation re-reads and
 * parses one article and streams its chunks to a listener, and every container read locks on the
 * shared container.
 */
package com.evrivo.engine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Word base decoder. One base holds both directions: direction 0 is this dictionary, direction 1
 * its pair, which getPair returns (and whose pair is this one). The base's resources are listed in
 * the README: HEAD header, ART articles (headword on the first line), INF info articles, STYL
 * styles, VERS version, and images under their own class.
 *
 * An article is sent to listener 0 when that listener holds a non-zero registration record for
 * the base id; otherwise it goes to the refusal listener 1.
 */
public class sldDecoder implements IDictionary2, IPairDictionary, IBrandDictionary, IMultimediaDictionary, IProtectedResource
{
	/**
	 * Thrown when an info index is out of range; sldException lists this code as a missing
	 * resource.
	 */
	private static final int RESOURCE_MISSING = 516;

	private sldPRC prc;
	private sldTranslatorListener[] listeners;
	/**
	 * Style name to chunk style, shared by both directions.
	 */
	private HashMap<String, sldTree> styles;
	private final sldStr str = new sldStr();
	/**
	 * The base id packed by sldHeader.code; it keys the registration record.
	 */
	private int baseId;
	/**
	 * 0 for the decoder that open is called on, 1 for the one built inside it; it selects the ART,
	 * INF and HEAD resources.
	 */
	private int direction;
	private sldDecoder pair;
	private sldHeader header;
	/** Headwords in dictionary order, with the article each one opens. */
	private char[][] words;
	/**
	 * articles[i] is the ART index of the article whose headword is words[i].
	 */
	private int[] articles;
	private String[] infoNames;
	private int filterState;
	/**
	 * Saved filter states, newest first.
	 */
	private final ArrayDeque<Integer> savedStates = new ArrayDeque<Integer>();

	public sldDecoder()
	{
	}

	@Override
	public void open(String path, String baseId, sldTranslatorListener[] listeners, sldPRC prc) throws sldExceptionResource
	{
		prc.open(path, baseId);
		this.prc = prc;
		this.listeners = listeners;
		this.baseId = sldHeader.code(baseId);
		sldResource res = new sldResource();
		prc.getResource(res, "VERS", 0);
		// VERS starts with two unsigned shorts read as major and minor, so values 2 and 5 give
		// "2.5".
		String version = HexUtils.readUnsignedShort(res.data, 0) + "." + HexUtils.readUnsignedShort(res.data, 2);
		styles = readStyles(text("STYL", 0));
		load(0, version);
		// The pair is wired by hand instead of through open, so the container is opened once and
		// both directions read from it.
		pair = new sldDecoder();
		// prc must be set before load, because load reads through text, which locks on prc.
		pair.prc = prc;
		pair.listeners = listeners;
		pair.baseId = this.baseId;
		pair.styles = styles;
		pair.pair = this;
		pair.load(1, version);
	}

	/** STYL lines: name, kind, RGB colour in hex, then flags b, i, u, L (large), s (small), ^ (super), _ (sub). */
	private static HashMap<String, sldTree> readStyles(String text)
	{
		HashMap<String, sldTree> map = new HashMap<String, sldTree>();
		for (String line : text.split("\n"))
		{
			String[] f = line.trim().split("\\s+");
			if (f.length < 3 || f[0].startsWith("#"))
				continue;
			sldTree t = new sldTree();
			t.language = Integer.parseInt(f[1]);
			t.color = Integer.parseInt(f[2], 16);
			for (int i = 3; i < f.length; i++)
			{
				t.bold |= f[i].equals("b");
				t.italic |= f[i].equals("i");
				t.underline |= f[i].equals("u");
				t.fontSize = f[i].equals("L") ? 1 : f[i].equals("s") ? 2 : t.fontSize;
				t.level = f[i].equals("_") ? 1 : f[i].equals("^") ? 2 : t.level;
			}
			map.put(f[0], t);
		}
		return map;
	}

	private void load(int direction, String version) throws sldExceptionResource
	{
		this.direction = direction;
		final ArrayList<String> heads = new ArrayList<String>();
		try
		{
			for (int i = 0; ; i++)
				heads.add(firstLine(text("ART" + direction, i)));
		}
		catch (sldExceptionResource e)
		{
			// the articles end at the first missing index
		}
		Integer[] order = new Integer[heads.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		// Sorts by key, then by exact text, so words that differ only in case or marks keep a
		// fixed order: heads "b", "A", "a" give order 1, 2, 0, words A, a, b and articles 1, 2, 0.
		Arrays.sort(order, new Comparator<Integer>()
		{
			@Override
			public int compare(Integer a, Integer b)
			{
				int c = sldStr.key(heads.get(a).toCharArray()).compareTo(sldStr.key(heads.get(b).toCharArray()));
				return c != 0 ? c : heads.get(a).compareTo(heads.get(b));
			}
		});
		words = new char[order.length][];
		articles = new int[order.length];
		for (int i = 0; i < order.length; i++)
		{
			words[i] = heads.get(order[i]).toCharArray();
			articles[i] = order[i];
		}
		ArrayList<String> names = new ArrayList<String>();
		try
		{
			for (int i = 0; ; i++)
				names.add(firstLine(text("INF" + direction, i)));
		}
		catch (sldExceptionResource e)
		{
			// the info articles end at the first missing index
		}
		infoNames = names.toArray(new String[names.size()]);
		// Built last because it needs the final word count.
		header = new sldHeader(text("HEAD", direction), version, words.length);
	}

	private static String firstLine(String s)
	{
		int nl = s.indexOf('\n');
		return nl < 0 ? s : s.substring(0, nl);
	}

	private String text(String type, int index) throws sldExceptionResource
	{
		sldResource res = new sldResource();
		synchronized (prc)
		{
			prc.getResource(res, type, index);
		}
		return new String(res.data, 0, res.size, StandardCharsets.UTF_8);
	}

	@Override
	public void close() throws sldExceptionResource
	{
		// Both directions hold the same prc, so closing either one closes the container for the
		// other.
		if (prc != null)
			prc.close();
	}

	/** No serial number algorithm is known to the engine, so none is accepted. */
	@Override
	public boolean registerSerialNumber(String serialNumber, String platform)
	{
		return false;
	}

	@Override
	public IDictionaryInfo getInfo()
	{
		return header;
	}

	@Override
	public int getWordByText(char[] text)
	{
		// Lower-bound binary search on keys. For keys bat, cat, dog and text "Cow", mid 1 ("cat" <
		// "cow") sets lo to 2, and mid 2 ("dog") sets hi to 2, giving 2. A text past the last word
		// gives the last index, and an empty list gives 0.
		String key = sldStr.key(text);
		int lo = 0, hi = words.length;
		while (lo < hi)
		{
			int mid = (lo + hi) >>> 1;
			if (sldStr.key(words[mid]).compareTo(key) < 0)
				lo = mid + 1;
			else
				hi = mid;
		}
		return Math.max(0, Math.min(lo, words.length - 1));
	}

	@Override
	public char[] getWordCharsByIndex(int index, int translate) throws sldExceptionResource, sldExceptionInternal
	{
		if (index < 0 || index >= words.length)
			throw new sldExceptionInternal(index);
		// Only the value 1 translates; any other value just reads the headword.
		if (translate == 1)
			translate("ART" + direction, articles[index], 0);
		// Arrays.copyOf fills the extra slot with '\0', the terminator callers expect, and hands
		// out a copy so the stored headword cannot be changed through it.
		return Arrays.copyOf(words[index], words[index].length + 1);
	}

	/**
	 * Sends article (type, index) to one listener: start (state 0, or 3 for an info article) with
	 * the chunk count, one call per chunk, then finish. A listener's false ends it at once.
	 */
	private void translate(String type, int index, int startState) throws sldExceptionResource
	{
		String text = text(type, index);
		ArrayList<sldTree> trees = new ArrayList<sldTree>();
		ArrayList<char[]> chunks = new ArrayList<char[]>();
		// The headword line is cut off, so only the body is parsed into chunks.
		parse(text.substring(firstLine(text).length()).trim(), trees, chunks);
		// Registration is checked on every translation; an unregistered base sends its articles to
		// listener 1.
		sldTranslatorListener l = registered() ? listeners[0] : listeners[1];
		int n = chunks.size();
		if (!l.translate(header, null, null, startState, n))
			return;
		for (int k = 0; k < n; k++)
			if (!l.translate(header, trees.get(k), chunks.get(k), 1, n - k - 1))
				return;
		// Finish is sent only when no earlier call returned false.
		l.translate(header, null, null, 2, 0);
	}

	private boolean registered()
	{
		// Listener 0 is asked even when listener 1 will get the article. The record counts only if
		// the call returns true and one of its three ints is non-zero.
		int[] data = new int[3];
		return listeners[0].getRegistrationData(baseId, data) && (data[0] | data[1] | data[2]) != 0;
	}

	/**
	 * Article markup: "{style|text}" is a chunk in a style of STYL, "<tag ...>" a metadata chunk
	 * (kind 3) such as link, label, table, row, cell or img, and other text a chunk in style "t".
	 */
	private void parse(String s, ArrayList<sldTree> trees, ArrayList<char[]> chunks)
	{
		// One kind-3 style object is shared by every tag chunk of the article.
		sldTree meta = new sldTree();
		meta.language = 3;
		int i = 0;
		while (i < s.length())
		{
			char c = s.charAt(i);
			int end;
			if (c == '<')
			{
				// The tag keeps its angle brackets in the chunk text.
				end = s.indexOf('>', i) + 1;
				trees.add(meta);
				chunks.add(s.substring(i, end).toCharArray());
			}
			else if (c == '{')
			{
				end = s.indexOf('}', i) + 1;
				int bar = s.indexOf('|', i);
				// The style name runs from after '{' to the first '|', and the text from there to
				// '}': "{h|cat} noun<br>" gives "cat" in style h, " noun" in style t and "<br>" as
				// a tag.
				trees.add(styles.get(s.substring(i + 1, bar)));
				chunks.add(s.substring(bar + 1, end - 1).toCharArray());
			}
			else
			{
				// Plain text runs up to the next '<' or '{', so a stray '}' or '>' stays in the
				// text.
				end = i;
				while (end < s.length() && s.charAt(end) != '<' && s.charAt(end) != '{')
					end++;
				trees.add(styles.get("t"));
				chunks.add(s.substring(i, end).toCharArray());
			}
			i = end;
		}
	}

	@Override
	public sldStr getStringManager()
	{
		return str;
	}

	/** Arabic and English have one list each, so the text never changes the filter state. */
	@Override
	public boolean doFilter(char[] text)
	{
		return false;
	}

	@Override
	public int getFilterState()
	{
		return filterState;
	}

	@Override
	public void setFilterState(int state)
	{
		filterState = state;
	}

	@Override
	public void saveFilterState()
	{
		// Each direction keeps its own filter state and stack.
		savedStates.push(filterState);
	}

	@Override
	public void restoreFilterState()
	{
		// Restoring with nothing saved leaves the state unchanged.
		if (!savedStates.isEmpty())
			filterState = savedStates.pop();
	}

	@Override
	public int strWCMP(char[] a, char[] b)
	{
		return str.strWCMP(a, b);
	}

	@Override
	public boolean hasSearchIndex()
	{
		return false;
	}

	/** The number of letters of text that belong to the alphabet of this side (0) or the pair's (1). */
	@Override
	public int testStringForLanguage(char[] text, int which)
	{
		// which 0 uses this side's alphabet and any other value the pair's, so HEAD needs an
		// alphabet line. Key characters are lower case, so with the letters a to z as the
		// alphabet, "Cat!" scores 3.
		String alphabet = (which == 0 ? header : pair.header).getAlphabet();
		String key = sldStr.key(text);
		int score = 0;
		for (int i = 0; i < key.length(); i++)
			if (alphabet.indexOf(key.charAt(i)) >= 0)
				score++;
		return score;
	}

	@Override
	public IPairDictionary getPair()
	{
		return pair;
	}

	@Override
	public int getNumberOfInfo()
	{
		return infoNames.length;
	}

	@Override
	public CharSequence getInfoName(int index) throws sldExceptionResource
	{
		// The names are the first lines of the INF articles, read in load.
		if (index < 0 || index >= infoNames.length)
			throw new sldExceptionResource(RESOURCE_MISSING);
		return infoNames[index];
	}

	@Override
	public void getInfoText(int index) throws sldExceptionResource
	{
		// Info articles go out with start state 3 and pass through the same registration check.
		translate("INF" + direction, index, 3);
	}

	@Override
	public InputStream getResourceInputStream(String type, int index) throws sldExceptionResource
	{
		sldResource res = new sldResource();
		synchronized (prc)
		{
			prc.getResource(res, type, index);
		}
		// The stream covers only the valid size bytes of the buffer.
		return new ByteArrayInputStream(res.data, 0, res.size);
	}
}
