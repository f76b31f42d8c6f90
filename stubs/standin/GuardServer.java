/*
 * Stand-in for the serial-check server that com.evrivo.guard.Request asks (GET
 * /fcgid/sld1_android.fcg on the guard host, which the hosts file of runs and tests maps to
 * 127.0.0.1). It always refuses: every request gets the answer 0 (not correct), as HttpEngine
 * reads it: the text padded to whole blocks, encrypted with RequestUtils' own Blowfish key, sent as hex.
 */
package standin;

import com.evrivo.guard.Blowfish;
import com.evrivo.guard.RequestUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class GuardServer {
	public static final int PORT = 80;
	public static final String PATH = "/fcgid/sld1_android.fcg";
	/** HttpEngine.SERIAL_NO_CORRECT */
	private static final String REFUSED = "0";

	private final HttpServer server;

	public GuardServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = Blowfish.getHexString(RequestUtils.cryptoWithBlowFish(Blowfish.prepareStr(REFUSED), true)).getBytes(StandardCharsets.US_ASCII);
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Refuses every serial on PORT until it is killed: java -cp target/classes standin.GuardServer */
	public static void main(String[] args) throws Exception {
		new GuardServer(PORT).start();
		System.out.println("Serial-check server on http://127.0.0.1:" + PORT + PATH);
	}
}
