/*
 * Stand-in for the promo server behind FetchManager.uri and uri2, for the tests and the example:
 * an HTTP server on loopback. POST /feature/f keeps the FeatrueGameRequest and answers the games
 * it was given; POST /feature/c keeps the FeatrueGameClickRequest and answers an empty
 * FeatrueGameClickResponse; GET serves the files of an icon folder, 404 for any other path.
 */
package promo;

import com.dorlalio.featuregame.Featuregame;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PromoServer {

	public volatile List<Featuregame.App> games = new ArrayList<Featuregame.App>();
	public final List<Featuregame.FeatrueGameRequest> requests = new CopyOnWriteArrayList<Featuregame.FeatrueGameRequest>();
	public final List<Featuregame.FeatrueGameClickRequest> clicks = new CopyOnWriteArrayList<Featuregame.FeatrueGameClickRequest>();
	public final List<String> iconGets = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	public PromoServer(int port, final File iconDir) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/feature/f", exchange -> {
			requests.add(Featuregame.FeatrueGameRequest.parseFrom(exchange.getRequestBody()));
			answer(exchange, Featuregame.FeatrueGameResponse.newBuilder().addAllGames(games).build().toByteArray());
		});
		server.createContext("/feature/c", exchange -> {
			clicks.add(Featuregame.FeatrueGameClickRequest.parseFrom(exchange.getRequestBody()));
			answer(exchange, Featuregame.FeatrueGameClickResponse.getDefaultInstance().toByteArray());
		});
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			iconGets.add(path);
			File file = new File(iconDir, path);
			answer(exchange, "GET".equals(exchange.getRequestMethod()) && file.isFile() ? Files.readAllBytes(file.toPath()) : null);
		});
		server.start();
	}

	/** The address of path on this server, such as url("/feature/f"). */
	public String url(String path) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}
}
