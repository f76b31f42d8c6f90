/*
 * Loads a morphology base into memory on open. The header lines become a map, and each FORM line
 * is grouped under its form, so getBaseForms is one map lookup followed by merging names per base
 * form. The reader stays held in prc until close. getBaseForms and getInfo read the maps open
 * built, so open must run first. Nothing here is synchronized.
 */
package com.evrivo.wrappers.morphology;

import com.evrivo.almawrid.arabic_english.Language;
import com.evrivo.engine.IDictionaryInfo;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldResource;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.morphology.WordForm;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Java morphology core. The base holds HEAD 0 (UTF-8 "key=value" lines: language and the texts by
 * text code) and FORM 0 (UTF-8 lines "form\tbase form\tform name", one for each name a form has as
 * a base form).
 */
public class JavaMorphoData implements IMorphologyCore {

	private sldPRC prc;
	private int dictId;
	private HashMap<String, String> header;
	/** Each form's {base form, form name} pairs in the order of the base. */
	private HashMap<String, ArrayList<String[]>> forms;

	@Override
	public void open(String path, String morphoId, sldTranslatorListener[] listeners, sldPRC prc)
			throws sldExceptionResource {
		// The reader is opened before it is stored, so if open throws, prc keeps its previous
		// value.
		prc.open(path, morphoId);
		this.prc = prc;
		// Packed big-endian like a language code: "AMME" is 0x414D4D45.
		dictId = Language.getLangCodeFromMediumForm(morphoId);
		header = new HashMap<String, String>();
		for (String line : readText(prc, "HEAD").split("\n")) {
			// A header line without '=' makes substring throw. A repeated key keeps its last
			// value.
			int at = line.indexOf('=');
			header.put(line.substring(0, at), line.substring(at + 1));
		}
		forms = new HashMap<String, ArrayList<String[]>>();
		for (String line : readText(prc, "FORM").split("\n")) {
			// Each line must have at least three tab-separated fields. A blank line in the middle
			// of the text gives a one-element array and throws on f[1].
			String[] f = line.split("\t");
			// Lines for the same form collect in one list in file order, and getBaseForms keeps
			// that order.
			ArrayList<String[]> v = forms.get(f[0]);
			if (v == null) {
				v = new ArrayList<String[]>();
				forms.put(f[0], v);
			}
			v.add(new String[] {f[1], f[2]});
		}
	}

	/**
	 * Also safe when the base was never opened.
	 */
	@Override
	public void close() throws sldExceptionResource {
		if (prc != null) {
			prc.close();
			prc = null;
		}
	}

	/**
	 * Merges the names per base form, in the order of the base: "waters" as "water" plural and
	 * as "water" 3rd person gives one WordForm "water" with both names.
	 */
	@Override
	public WordForm[] getBaseForms(String word) {
		ArrayList<String[]> v = forms.get(word);
		// An unknown word gives null, not an empty array.
		if (v == null) return null;
		// LinkedHashMap keeps base forms in the order they first appear, so the result follows the
		// base.
		LinkedHashMap<String, ArrayList<String>> names = new LinkedHashMap<String, ArrayList<String>>();
		for (String[] f : v) {
			ArrayList<String> n = names.get(f[0]);
			if (n == null) {
				n = new ArrayList<String>();
				names.put(f[0], n);
			}
			// A name repeated for the same base form is added only once. contains is a linear scan
			// of that form's names.
			if (!n.contains(f[1])) {
				n.add(f[1]);
			}
		}
		WordForm[] result = new WordForm[names.size()];
		int i = 0;
		for (String base : names.keySet()) {
			result[i] = new WordForm();
			result[i].word = base;
			// Names keep the order in which they were first seen for this base form.
			result[i].formNames = names.get(base).toArray(new String[0]);
			++i;
		}
		return result;
	}

	@Override
	public IDictionaryInfo getInfo() {
		return new IDictionaryInfo() {

			@Override
			public int getDictID() {
				return dictId;
			}

			@Override
			public int getLanguageCode() {
				return Language.getLangCodeFromMediumForm(header.get("language"));
			}

			@Override
			public int getPairLanguageCode() {
				return getLanguageCode();
			}

			/** The number of forms the base knows. */
			@Override
			public int getNumberOfWords() {
				// Counts distinct forms, not FORM lines: two lines for "waters" count once.
				return forms.size();
			}

			/** The header's text for TextCode (7 language name, 9 provider, 10 web), else null. */
			@Override
			public String getText(int LanguageCode, int TextCode) {
				return header.get(String.valueOf(TextCode));
			}
		};
	}

	private static String readText(sldPRC prc, String classId) throws sldExceptionResource {
		sldResource res = new sldResource();
		prc.getResource(res, classId, 0);
		return new String(res.data, 0, res.size, StandardCharsets.UTF_8);
	}
}
