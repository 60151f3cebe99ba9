// Stands in for the app's server, which can't be had here: a small working replacement that
// answers every path the app calls, on localhost. Run it alone with
// `java stubs/server/AppServer.java [port]` from the project's folder; the tests start it in-process.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppServer {

	public static final int PORT = 8765;
	/** Device ids given out or kept. */
	public static final Set<String> devices = ConcurrentHashMap.newKeySet();
	public static final List<String> emails = new CopyOnWriteArrayList<>();
	public static final List<String> facebookTokens = new CopyOnWriteArrayList<>();
	/** The username logged in on each device id. */
	public static final Map<String, String> logins = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port);
		System.out.println("App server on http://localhost:" + port + "/");
	}

	/** Starts the server, unless one already listens on the port. */
	public static void start(int port) throws IOException {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			server.createContext("/", AppServer::handle);
			server.start();
		} catch (BindException e) {
			System.out.println("Port " + port + " is taken: using the server already there.");
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String answer;
		if (path.equals("/device/register")) {
			String id = form.getOrDefault("id", "");
			if (id.isEmpty()) {
				id = UUID.randomUUID().toString();
			}
			devices.add(id);
			answer = "{\"id\": " + quote(id) + "}";
		} else if (path.equals("/mailing_list/register")) {
			emails.add(form.get("email"));
			System.out.println("Mailing list: " + form.get("email"));
			answer = "{\"success\": true}";
		} else if (path.startsWith("/promo_popup/")) {
			String message = load("promos.properties").getProperty(path.substring("/promo_popup/".length()), "");
			answer = "{\"message\": " + quote(message) + "}";
		} else if (path.equals("/auth/login")) {
			String password = load("users.properties").getProperty(form.getOrDefault("username", ""));
			boolean success = password != null && password.equals(form.get("password"));
			if (success) {
				logins.put(form.getOrDefault("id", ""), form.get("username"));
			}
			answer = "{\"success\": " + success + "}";
		} else if (path.equals("/auth/logout")) {
			answer = "{\"success\": " + (logins.remove(form.getOrDefault("id", "")) != null) + "}";
		} else if (path.startsWith("/facebook/register/")) {
			String token = form.getOrDefault("token", "");
			facebookTokens.add(token);
			answer = "{\"user_profile\": {\"id\": " + facebookTokens.size() + ", \"token\": " + quote(token) + "}}";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** A data file beside this one, read anew on each request so that edits show at once. */
	private static Properties load(String name) throws IOException {
		Properties properties = new Properties();
		try (FileReader reader = new FileReader("stubs/server/" + name, StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		return properties;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}
}
