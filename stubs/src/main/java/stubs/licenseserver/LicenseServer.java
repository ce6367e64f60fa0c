package stubs.licenseserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the vendor's licence server, which can't be had here. It listens on the loopback
 * address, port 46011 by default (where Config.Product.getServerUrl() points with
 * -Dlicensing.server.dev), and refuses every request with 403 and {"err_msg": ...} naming what it
 * refused. It grants no licence, activation, token or rating.
 */
public class LicenseServer {

	public static final int PORT = 46011;
	private final HttpServer fServer;

	public LicenseServer(int pPort) throws IOException {
		fServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
		fServer.createContext("/", this::refuse);
	}

	public void start() {
		fServer.start();
	}

	public void stop() {
		fServer.stop(0);
	}

	private void refuse(HttpExchange pExchange) throws IOException {
		pExchange.getRequestBody().readAllBytes();
		String msg = "Refused by the licence server stand-in: " + pExchange.getRequestMethod() + " "
				+ pExchange.getRequestURI().getPath();
		byte[] body = new JSONObject().put("err_msg", msg).toString().getBytes(StandardCharsets.UTF_8);
		pExchange.getResponseHeaders().set("Content-Type", "application/json");
		pExchange.sendResponseHeaders(403, body.length);
		try (OutputStream out = pExchange.getResponseBody()) {
			out.write(body);
		}
		System.out.println(msg);
	}

	/**
	 * Starts the stand-in on the port given as the first argument, or on 46011.
	 */
	public static void main(String[] pArgs) throws IOException {
		int port = pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : PORT;
		new LicenseServer(port).start();
		System.out.println("Licence server stand-in refusing every request on http://localhost:" + port);
	}
}
