/*
 * Serves resources from a provider over a minimal HTTP/1.0 server on the loopback address, with
 * one server per provider, each on its own port starting at 4000. getResourceUri records a
 * path-to-id mapping and returns a localhost URL. The server's own thread accepts connections and
 * hands each one to a Handler, which reads the GET request line, looks up the path and streams the
 * provider's resource. Providers that are not thread safe get a single-thread pool, so their
 * requests run one at a time. close() shuts the sockets, which ends the accept loops.
 */
package com.evrivo.almawrid.arabic_english;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ResourceServer implements Runnable {

	private static final int INITIAL_PORT = 4000;
	private static int last_port = INITIAL_PORT;
	private static HashMap<IResourceProvider, ResourceServer> servers = new HashMap<IResourceProvider, ResourceServer>();

	private int port = INITIAL_PORT;
	private ServerSocketChannel server;
	private final IResourceProvider provider;
	private ExecutorService pool;
	private ConcurrentHashMap<String, String> urlMap;

	private static synchronized int getNextPort() {
		// Post-increment: the first call returns 4000 and leaves 4001 for the next.
		return last_port++;
	}

	private ResourceServer(IResourceProvider provider) {
		this.provider = provider;
		pool = provider.isThreadSafe() ? Executors.newCachedThreadPool()
				: Executors.newSingleThreadExecutor();
		port = getNextPort();
		urlMap = new ConcurrentHashMap<String, String>();
	}

	public static ResourceServer getInstance(IResourceProvider provider) {
		// One server per provider; the first request for a provider binds a port and starts its
		// accept thread before returning.
		ResourceServer srv = servers.get(provider);
		if (srv == null) {
			srv = new ResourceServer(provider);
			servers.put(provider, srv);
			srv.preare();
			new Thread(srv).start();
		}
		return srv;
	}

	// Binds to the first free port of the loopback address, starting at the current one
	private void preare() {
		while (true) {
			try {
				server = ServerSocketChannel.open();
				ServerSocket socket = server.socket();
				socket.bind(new InetSocketAddress("127.0.0.1", port));
				break;
			} catch (IOException e) {

			}
			try {
				server.close();
			} catch (Exception e) {

			}
			// A port that fails to bind is abandoned and the next one tried, e.g. 4000 busy gives
			// 4001, repeating until a bind succeeds.
			port = getNextPort();
		}
	}

	public void run() {
		try {

			while (true) {
				SocketChannel client = server.accept();
				Handler h = new Handler(client);
				pool.execute(h);
			}
		} catch (IOException e) {
			pool.shutdown();
		}
	}

	protected class Handler implements Runnable {
		private final SocketChannel client;
		private CharsetDecoder decoder;
		private CharsetEncoder encoder;

		public Handler(SocketChannel accept) {
			client = accept;
			Charset cs = Charset.forName("US-ASCII");
			decoder = cs.newDecoder();
			encoder = cs.newEncoder();
		}

		public void run() {
			ByteBuffer in = ByteBuffer.allocate(1024);
			String url = null;
			try {
				// Reading stops once a URL is found, the 1024-byte buffer is full or the client
				// closes; each pass decodes every byte received so far.
				while (url == null && in.hasRemaining() && client.read(in) != -1) {
					in.flip();
					CharBuffer buf = decoder.decode(in);
					// The next read appends, until the request line is whole
					in.limit(in.capacity());
					// Fewer than four characters go into this branch only to wait for more data;
					// anything else not starting with GET gets a 404.
					if (buf.length() < 4 || buf.subSequence(0, 3).toString().equals("GET")) {
						int i = 4;
						// Example: "GET /17.jpg HTTP/1.0" yields "/17.jpg"; if no whitespace has
						// arrived yet, reading continues.
						while (i < buf.length() && !Character.isWhitespace(buf.charAt(i)))
							i++;
						if (i >= buf.length())
							continue;
						url = Uri.decode(buf.subSequence(4, i).toString());
						handleUrl(url);
					} else {
						handleError(404);
						break;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		protected void handleUrl(String url) throws IOException {
			String id = urlMap.get(url);
			if (id != null) {
				InputStream in = provider.getResourceAsStream(id);
				// Content-Length is taken from available() before the body is copied in 8196-byte
				// chunks.
				client.write(getResponse(in.available(), provider.getMimeType()));
				byte[] buff = new byte[8196];
				while (true) {
					int r = in.read(buff);
					if (r == -1)
						break;
					ByteBuffer wrap = ByteBuffer.wrap(buff, 0, r);
					client.write(wrap);
				}
				in.close();
			} else {
				// 404
				handleError(404);
			}
		}

		private ByteBuffer getResponse(int size, String type) throws IOException {
			// Headers end in single newlines, and an empty line closes them.
			CharBuffer resp = CharBuffer.wrap("HTTP/1.0 200 OK\n"
					+ "Content-Length: " + size + "\n" + "Content-Type: "
					+ type + "\n\n");
			return encoder.encode(resp);
		}

		protected void handleError(int code) throws IOException {
			CharBuffer resp = CharBuffer.wrap("HTTP/1.0 " + code + " ERR"
					+ "\n\n");
			ByteBuffer buf = encoder.encode(resp);
			client.write(buf);
		}
	}

	public Uri getResourceUri(String url, CharSequence id) {
		// Stored keys always start with a slash to match request paths, e.g. "img/a.png" is stored
		// as "/img/a.png".
		urlMap.put(url.startsWith("/") ? url : "/" + url, id.toString());
		return new Uri.Builder().scheme("http")
				.authority("localhost:" + port).path(url).build();
	}

	public Uri getResourceUri(CharSequence id) {
		// Example: id 17 is served at /17.jpg.
		String url = id + ".jpg";
		urlMap.put(url.startsWith("/") ? url : "/" + url, id.toString());
		return new Uri.Builder().scheme("http")
				.authority("localhost:" + port).path(url).build();
	}

	public ServerSocketChannel getSocket() {
		return server;
	}

	public static void close() {
		for (ResourceServer server : servers.values()) {
			ServerSocketChannel socket = server.getSocket();
			try {
				socket.socket().close();
			} catch (IOException e) {
			}
		}
		servers.clear();
		// Lowers the next port by one, but never below 4000.
		last_port = Math.max(INITIAL_PORT, last_port - 1);
	}
}
