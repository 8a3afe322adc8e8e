/*
 * Starts the stand-ins for the app's remote services on one loopback HTTP server: the backend
 * (Backend) under /calnoza, PayPal's connect page and services (PayPal) under /paypal, the
 * YouTube search (YouTubeSearch) under /youtube and Google Translate (Translate) under
 * /translate. Run it with the port as its argument or in standin.port (8080 if neither); the app
 * reaches them through the settings calnoza.serverUrl, http://127.0.0.1:PORT/calnoza,
 * calnoza.paypalUrl, http://127.0.0.1:PORT/paypal, calnoza.youtubeUrl,
 * http://127.0.0.1:PORT/youtube/, and calnoza.translateUrl, http://127.0.0.1:PORT/translate.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class StandIns {

	public final HttpServer server;
	public Backend backend = new Backend();
	public PayPal paypal = new PayPal();

	public StandIns(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/calnoza", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				backend.handle(exchange);
			}
		});
		server.createContext("/paypal", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				paypal.handle(exchange);
			}
		});
		server.createContext("/youtube", new YouTubeSearch());
		server.createContext("/translate", new Translate());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Replaces the backend's and PayPal's state with empty ones. */
	public Backend newBackend() {
		paypal = new PayPal();
		backend = new Backend();
		return backend;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String serverUrl() {
		return baseUrl() + "/calnoza";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StandIns standIns = new StandIns(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 8080));
		System.out.println("Stand-ins listening; serverUrl " + standIns.serverUrl());
	}
}
