// Stand-in for the studio's more-games and request server (a game's server is not rebuilt here).
// Run: java stubs/MoreGamesServer.java PORT GAMES_FILE [SALT]
// Listens on 127.0.0.1:PORT (0 picks a free port), also as an HTTP proxy, so any URL reaches it. Every request,
// GET or POST on any path, is printed as "METHOD URL BODY" and answered "hash=<H>&json=<J>", where
// J = {"rand":"<the request's rand>","data":<GAMES_FILE>} and H = Base64(MD5(J + SALT)).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoreGamesServer {
	private static final Pattern RAND = Pattern.compile("(?:^|&)rand=([^&]*)");

	public static void main(String[] args) throws Exception {
		String games = Files.readString(Path.of(args[1])).trim();
		String salt = args.length > 2 ? args[2] : "YOUR_REQUEST_SALT";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> answer(exchange, games, salt));
		server.start();
		System.out.println("listening on " + server.getAddress().getPort());
	}

	private static void answer(HttpExchange exchange, String games, String salt) {
		try (exchange) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String query = exchange.getRequestURI().getRawQuery();
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			Matcher rand = RAND.matcher(body + "&" + query);
			String json = "{\"rand\":\"" + (rand.find() ? rand.group(1) : "") + "\",\"data\":" + games + "}";
			byte[] md5 = MessageDigest.getInstance("MD5").digest((json + salt).getBytes(StandardCharsets.UTF_8));
			byte[] reply = ("hash=" + Base64.getEncoder().encodeToString(md5) + "&json=" + json).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
