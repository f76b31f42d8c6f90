/*
 * Reads a sync server reply once, in the constructor, into a DOM document plus auth, availability,
 * validity and count values. The history, ping and favorites parsers read these through
 * package-private getters. A non-200 status marks the reply unavailable, invalid and
 * unauthenticated, but the body is still parsed. Any failure while reading or parsing replaces the
 * document with a new empty one.
 */
package com.evrivo.sync;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class SyncResponseParserFactory {

	private Document doc;
	private boolean auth;
	private boolean isServiceAvailable;
	private int count;
	private boolean isValid;

	public SyncResponseParserFactory(HttpResponse response) {
		// Flags start true and are only cleared by the checks below.
		auth = true;
		isServiceAvailable = true;
		isValid = true;
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			isServiceAvailable = false;
			isValid = false;
			auth = false;
		}
		try {

			// Runs even after a non-200 status. parseBaseResponse rewrites auth from the status
			// tag, so a parsable body decides auth whatever the status code was.
			String text = EntityUtils.toString(response.getEntity());
			doc = parseBaseResponse(text);

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception here, including ones raised while reading the status or count tags,
			// marks the reply invalid and unauthenticated. isServiceAvailable keeps whatever the
			// status check set.
			isValid = false;
			auth = false;
			try {
				DocumentBuilder builder = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder();
				// Without this, doc would stay null, since the failed call never assigned it.
				doc = builder.newDocument();
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			}

		}

	}

	public HistoryParser getHistoryParser() {
		return new HistoryParser(this);
	}
	
	public AuthParser getPingParser() {
		return new AuthParser(this);
	}
	
	public FavoritesParser getFavoritesParser() {
		return new FavoritesParser(this);
	}

	boolean isAuth() {
		return auth;
	}

	boolean isValid() {
		return isValid;
	}

	boolean isServiceAvailable() {
		return isServiceAvailable;
	}

	/**
	 * Stays 0 unless parseBaseResponse parsed the count tag.
	 */
	int getCount() {
		return count;
	}

	Document getDocument() {
		return this.doc;
	}

	/**
	 * Parses the body, then reads the first status and count elements. auth is true only when the
	 * status text is exactly "0". count is the count text as an integer, e.g. "25" gives 25.
	 */
	private Document parseBaseResponse(String xml)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// reject DOCTYPE declarations to keep external entities out
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		// The string is re-encoded with the platform default charset before parsing.
		InputStream is = new ByteArrayInputStream(xml.getBytes());
		Document doc = builder.parse(is);// getting DOM element
		Element status = (Element) doc.getElementsByTagName(TAGS.STATUS).item(
				0);
		auth = XmlUtils.getTextFromNode(status).equals("0");
		Element elementCount = (Element) doc.getElementsByTagName(TAGS.COUNT)
				.item(0);
		try {
			count = Integer.valueOf(XmlUtils.getTextFromNode(elementCount));
		} catch (NumberFormatException e) {
			Log.e("Parser error ", "Tag count with value "
					+ XmlUtils.getTextFromNode(elementCount) + " is not integer");
			isValid = false;
		}
		return doc;
	}

	private static class TAGS {
		private static final String STATUS = "status";
		private static final String COUNT = "count";
        private static final String ANS = "ans";
		private static final String LIST = "list";
	}
}
