/*
 * Sends a user's dictionary history and favorites to a sync server as form-encoded HTTP POSTs and
 * hands each reply to SyncResponseParserFactory. The constructor fixes the endpoint URI and an
 * auth parameter once. Each request copies both into a fresh post and its own parameter list, so
 * calls share no request state. syncHistory and syncFavorites serialize their items into an XML
 * list and send it through syncWords with a method name and the last-sync time, then take the
 * matching parser from the factory. isAuth sends a ping carrying only the auth and method
 * parameters.
 */
package com.evrivo.sync;

import android.util.Log;

import com.evrivo.almawrid.arabic_english.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SyncClient {
	/**
	 * One client instance serves every request made through this object.
	 */
	private HttpClient httpClient;
	/**
	 * Template holding only the URI. It is never executed itself; copyHttpPost derives each
	 * request from it.
	 */
	private HttpPost httpPostHistory;
	/**
	 * Unmodifiable base parameters holding just the auth pair. Each request copies it into a
	 * LinkedList before appending its own pairs.
	 */
	private List<NameValuePair> basicParam;

	public SyncClient(URI uri, String login, String hashSum) {
		httpClient = new DefaultHttpClient();
		httpPostHistory = new HttpPost();
		httpPostHistory.setURI(uri);

		List<NameValuePair> listPair = new ArrayList<NameValuePair>();
		// The auth value is login and hashSum joined with no separator, e.g. "user" and "abc" give
		// "userabc".
		listPair.add(new BasicNameValuePair(PARAMS.AUTH.toString(),
				getAuthString(login, hashSum)));
		this.basicParam = Collections.unmodifiableList(listPair);

	}

	/**
	 * Copies only the URI, so no entity set on a previous request carries over.
	 */
	private HttpPost copyHttpPost(HttpPost post) {
		HttpPost copy = new HttpPost();
		copy.setURI(post.getURI());
		return copy;
	}

	private String getAuthString(String login, String hashSum) {
		return login + hashSum;
	}

	private Element getNodeWithText(Document doc, String tagName,
			String textContent) {
		Element el = doc.createElement(tagName);
		Node t = doc.createTextNode(textContent);
		el.appendChild(t);
		return el;
	}

	/**
	 * Builds one list root with a favorites_el child per item, each holding w, from, to, base,
	 * time and action. An empty collection yields a bare list element. If no DocumentBuilder can
	 * be created, the error is printed and the initial empty value is returned.
	 */
	private String getXMLFavorites(
			Collection<? extends IWordFaforitesSync> listItems) {
		String xmlString = "";
		try {
			DocumentBuilder docB = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			Document doc = docB.newDocument();

			Element nodeListItem = doc.createElement(TAGS.LIST);

			for (IWordFaforitesSync item : listItems) {

				Element nodeHistoryEl = doc
						.createElement(TAGS.FAVORITES_EL);
				// The word is Base64-encoded from its bytes in the platform default charset, so
				// any characters travel as ASCII text in the XML.
				nodeHistoryEl.appendChild(getNodeWithText(doc, TAGS.W, Base64
						.encodeBytes(item.getWord().getBytes())));
				nodeHistoryEl.appendChild(getNodeWithText(doc, TAGS.FROM,
						item.getFromLanguage()));
				nodeHistoryEl.appendChild(getNodeWithText(doc, TAGS.TO,
						item.getToLanguage()));
				nodeHistoryEl.appendChild(getNodeWithText(doc, TAGS.BASE,
						item.getBaseId()));
				nodeHistoryEl.appendChild(getNodeWithText(doc, TAGS.TIME,
						String.valueOf(item.getTime())));
				// The action is sent as its toString in lower case.
				nodeHistoryEl.appendChild(getNodeWithText(doc, TAGS.ACTION,
						item.getAction().toString().toLowerCase()));
				
				nodeListItem.appendChild(nodeHistoryEl);
			}
			doc.appendChild(nodeListItem);
			xmlString = XmlUtils.getStringFromDocument(doc);

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		return xmlString;

	}

	/**
	 * Same layout as getXMLFavorites, but with history_el elements and no action child.
	 */
	private String getXMLHistory(Collection<? extends IWordSync> listItems) {
		String xmlString = "";
		try {
			DocumentBuilder docB = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			Document doc = docB.newDocument();

			Element nodeListItem = doc.createElement(TAGS.LIST);

			for (IWordSync item : listItems) {

				Element nodeHistoryEl = doc
						.createElement(TAGS.HISTORY_EL);
				nodeHistoryEl.appendChild(getNodeWithText(doc, TAGS.W, Base64
						.encodeBytes(item.getWord().getBytes())));
				nodeHistoryEl.appendChild(getNodeWithText(doc, TAGS.FROM,
						item.getFromLanguage()));
				nodeHistoryEl.appendChild(getNodeWithText(doc, TAGS.TO,
						item.getToLanguage()));
				nodeHistoryEl.appendChild(getNodeWithText(doc, TAGS.BASE,
						item.getBaseId()));
				nodeHistoryEl.appendChild(getNodeWithText(doc, TAGS.TIME,
						String.valueOf(item.getTime())));
				nodeListItem.appendChild(nodeHistoryEl);
			}
			doc.appendChild(nodeListItem);
			xmlString = XmlUtils.getStringFromDocument(doc);

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		return xmlString;

	}

	/**
	 * Shared request path for history and favorites. It builds the form parameters in the order
	 * auth, method, time, optional count, list, then POSTs them and wraps the response. Network
	 * errors propagate to the caller.
	 */
	private SyncResponseParserFactory syncWords(String sendXml, long lastSync,
			int count, METHODS method) throws ClientProtocolException, IOException {
		HttpPost syncPost = copyHttpPost(httpPostHistory);
		Log.d("last sync", String.valueOf(lastSync));
		List<NameValuePair> listParam = new LinkedList<NameValuePair>(
				basicParam);
		listParam.add(new BasicNameValuePair(PARAMS.METHOD.toString(), method
				.toString()));
		// lastSync is sent divided by 1000 with integer truncation, e.g. 1699999 becomes 1699.
		listParam.add(new BasicNameValuePair(PARAMS.TIME.toString(), String
				.valueOf(lastSync / 1000)));
		// Favorites requests carry no count parameter, so the count passed to syncFavorites is not
		// sent.
		if(method != METHODS.favorites) {
			listParam.add(new BasicNameValuePair(PARAMS.COUNT.toString(),
					String.valueOf(count)));
		}
		listParam.add(new BasicNameValuePair(PARAMS.LIST.toString(), sendXml));
		Log.d("xml sync", sendXml);
		syncPost.setEntity(new UrlEncodedFormEntity(listParam));
		HttpResponse response = httpClient.execute(syncPost);
		return new SyncResponseParserFactory(response);
	}

	/**
	 * Returns true only when the ping reply's parser reports auth. An UnsupportedEncodingException
	 * while building the form is printed and yields false; other I/O errors are thrown.
	 */
	public boolean isAuth() throws ClientProtocolException, IOException {
		boolean auth = false;
		HttpPost authPost = copyHttpPost(httpPostHistory);
		List<NameValuePair> listParam = new LinkedList<NameValuePair>(
				basicParam);
		listParam.add(new BasicNameValuePair(PARAMS.METHOD.toString(),
				METHODS.ping.toString()));

		try {

			authPost.setEntity(new UrlEncodedFormEntity(listParam));
			HttpResponse response = httpClient.execute(authPost);
			SyncResponseParserFactory factory = new SyncResponseParserFactory(
					response);
			AuthParser pingParser = factory.getPingParser();
			auth = pingParser.isAuth();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return auth;

	}
	
    /**
     * Favorites variant; the count argument is accepted, but syncWords leaves it out for this
     * method.
     */
    public FavoritesParser syncFavorites(Collection<? extends IWordFaforitesSync> currentFavorites, long lastSync,
                                         int count) throws ClientProtocolException, IOException {
        SyncResponseParserFactory factory = syncWords(getXMLFavorites(currentFavorites), lastSync, count, METHODS.favorites);
        return factory.getFavoritesParser();
    }

	/**
	 * History variant; the count is sent alongside the list.
	 */
	public HistoryParser syncHistory(Collection<? extends IWordSync> currentHistory,
			long lastSync, int count) throws ClientProtocolException, IOException {
		SyncResponseParserFactory factory = syncWords(getXMLHistory(currentHistory),
				lastSync, count, METHODS.history);
		return factory.getHistoryParser();
	}

	/**
	 * Constant names are sent verbatim as the method parameter value, e.g. "history".
	 */
	private enum METHODS {
		history, ping, favorites
	};
	/**
	 * Element names of the outgoing XML.
	 */
	private static class TAGS {
		private static final String LIST = "list";
        private static final String FAVORITES_EL = "favorites_el";
		private static final String HISTORY_EL = "history_el";
		private static final String BASE = "base";
		private static final String TIME = "time";
		private static final String TO = "to";
		private static final String FROM = "from";
		private static final String W = "w";
		private static final String ACTION = "action";
	}

	/**
	 * Form field names; toString lower-cases them, so AUTH is sent as "auth".
	 */
	private enum PARAMS {
		AUTH, METHOD, TIME, LIST, COUNT;
		@Override
		public String toString() {
			return super.toString().toLowerCase();
		}
	}

}
