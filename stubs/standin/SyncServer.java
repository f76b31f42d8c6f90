/*
 * Stand-in for the sync server that com.evrivo.sync.SyncClient talks to at R.string.sync_uri. One
 * POST endpoint on loopback switching on the form parameter "method": "ping" checks the account,
 * "history" and "favorites" keep the items of the sent list per account and answer with the items
 * changed since "time" that the client did not send, in the XML the app's parsers read.
 * Accounts are given as login:password when it is started.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SyncServer {
	public static final int PORT = 8766;

	private static final String[] FIELDS = {"w", "from", "to", "base", "time", "action"};

	private final HttpServer server;
	/** auth parameter as the app sends it -> login */
	private final Map<String, String> logins = new HashMap<String, String>();
	/** login -> "history" or "favorites" -> item key -> item */
	private final Map<String, Map<String, Map<String, Item>>> lists = new HashMap<String, Map<String, Map<String, Item>>>();

	/** One list element: its fields by tag name, and when the server got it (seconds). */
	private static class Item {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		long seen;
	}

	public SyncServer(int port, String... accounts) throws Exception {
		for (String account : accounts) {
			int colon = account.indexOf(':');
			logins.put(authOf(account.substring(0, colon), account.substring(colon + 1)), account.substring(0, colon));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	/**
	 * What the app sends as auth: the login, then the MD5 bytes of the password read in the default
	 * charset, form-encoded as ISO-8859-1 (characters outside it become '?').
	 */
	private static String authOf(String login, String password) throws Exception {
		String hash = new String(MessageDigest.getInstance("MD5").digest(password.getBytes()));
		return new String((login + hash).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The words of the account's history. */
	public synchronized List<String> history(String login) {
		return words(login, "history");
	}

	/** The words of the account's favorites, without the deleted ones. */
	public synchronized List<String> favorites(String login) {
		return words(login, "favorites");
	}

	private List<String> words(String login, String method) {
		List<String> words = new ArrayList<String>();
		for (Item item : list(login, method).values())
			if (!"d".equals(item.fields.get("action")))
				words.add(new String(Base64.getDecoder().decode(item.fields.get("w")), StandardCharsets.UTF_8));
		return words;
	}

	private Map<String, Item> list(String login, String method) {
		return lists.computeIfAbsent(login, l -> new HashMap<String, Map<String, Item>>())
				.computeIfAbsent(method, m -> new LinkedHashMap<String, Item>());
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
		}
		String login = logins.get(params.get("auth"));
		String method = params.get("method");
		List<Item> answer = new ArrayList<Item>();
		int status = 0;
		if (login == null)
			status = 1;
		else if ("history".equals(method) || "favorites".equals(method)) {
			try {
				answer = sync(list(login, method), params.get("list"), Long.parseLong(params.get("time")));
			} catch (Exception e) {
				status = 2;
			}
		} else if (!"ping".equals(method))
			status = 2;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ans><status>")
				.append(status).append("</status><count>").append(answer.size()).append("</count><list>");
		for (Item item : answer) {
			xml.append('<').append(method).append("_el>");
			for (Map.Entry<String, String> field : item.fields.entrySet())
				xml.append('<').append(field.getKey()).append('>').append(escape(field.getValue()))
						.append("</").append(field.getKey()).append('>');
			xml.append("</").append(method).append("_el>");
		}
		byte[] reply = xml.append("</list></ans>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	/**
	 * Keeps the sent items (one per word, base and languages; the newer time wins) and returns the
	 * kept ones the server got at or after since (seconds) that were not in the sent list.
	 */
	private List<Item> sync(Map<String, Item> kept, String sent, long since) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		Set<String> sentKeys = new HashSet<String>();
		NodeList elements = sent == null || sent.isEmpty() ? null : DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().parse(new InputSource(new StringReader(sent))).getDocumentElement().getChildNodes();
		for (int i = 0; elements != null && i < elements.getLength(); i++) {
			Node node = elements.item(i);
			if (!(node instanceof Element))
				continue;
			Item item = new Item();
			for (String field : FIELDS) {
				NodeList values = ((Element) node).getElementsByTagName(field);
				if (values.getLength() > 0)
					item.fields.put(field, values.item(0).getTextContent().trim());
			}
			item.seen = now;
			String key = item.fields.get("w") + "/" + item.fields.get("base") + "/" + item.fields.get("from") + "/"
					+ item.fields.get("to");
			sentKeys.add(key);
			Item old = kept.get(key);
			if (old == null || Long.parseLong(old.fields.get("time")) <= Long.parseLong(item.fields.get("time")))
				kept.put(key, item);
		}
		List<Item> answer = new ArrayList<Item>();
		for (Map.Entry<String, Item> entry : kept.entrySet())
			if (entry.getValue().seen >= since && !sentKeys.contains(entry.getKey()))
				answer.add(entry.getValue());
		return answer;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Runs the server on PORT until it is killed: java standin.SyncServer login:password ... */
	public static void main(String[] args) throws Exception {
		new SyncServer(PORT, args).start();
		System.out.println("Sync server on http://localhost:" + PORT + "/sync");
	}
}
