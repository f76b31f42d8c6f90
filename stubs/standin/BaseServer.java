/*
 * Stand-in for the dictionary base download server that LoadBase and StreamingBase fetch from at
 * the shdd_url_* and shdd_morph_url* settings. It serves the files of one folder on loopback: a
 * GET of /<name> answers with the file's bytes, or with only the bytes from a
 * "Range: bytes=<first>-[<last>]" header on (206 with Content-Range), so a broken download
 * resumes; a missing file gets 404 and a range past its end 416.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseServer {
	public static final int PORT = 8765;

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final HttpServer server;
	private final File dir;

	public BaseServer(int port, File dir) throws IOException {
		this.dir = dir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		File file = new File(dir, name);
		// Only the folder's own files are served.
		if (name.isEmpty() || name.contains("/") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long length = file.length();
		long first = 0;
		long last = length - 1;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		if (m != null && m.matches()) {
			first = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty())
				last = Math.min(last, Long.parseLong(m.group(2)));
			if (first > last) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		long count = last - first + 1;
		exchange.sendResponseHeaders(status, count);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(first);
			byte[] buf = new byte[16384];
			int n;
			while (count > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, count))) > 0) {
				out.write(buf, 0, n);
				count -= n;
			}
		}
	}

	/** Serves a folder (default target/bases) on PORT until it is killed: java standin.BaseServer [dir] */
	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "target/bases");
		new BaseServer(PORT, dir).start();
		System.out.println("Base download server on http://localhost:" + PORT + "/ serving " + dir);
	}
}
