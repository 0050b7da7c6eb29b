// Stand-in for the app's server at com.mellatra.Config's addresses, which can't be had: a plain JDK HTTP
// server that serves the calls the app makes, keeps what it is sent and answers from what it holds (Store).
// Ports as Config names them: 8001 home (api/, Client/, pages), 8002 static files, 8005 webapi/index.php.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public class Backend {
	public interface Handler {
		Object handle(Req req) throws Exception;
	}

	/** One request: the query, form, multipart and JSON-body parameters merged, names matched ignoring case. */
	public static class Req {
		public final String path;
		public final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		public final Map<String, byte[]> files = new HashMap<>();
		public byte[] body = new byte[0];
		/** The host and port the client named (Host header), for addresses a reply hands back. */
		public String host = "";

		Req(String path) {
			this.path = path;
		}

		public String str(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		public long num(String name) {
			try {
				return Long.parseLong(str(name).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/** The first of the names that is present, as a number (the app names ids in several spellings). */
		public long num(String... names) {
			for (String n : names)
				if (params.containsKey(n))
					return num(n);
			return 0;
		}
	}

	public static final int HOME_PORT = 8001, STATIC_PORT = 8002, WEBAPI_PORT = 8005;
	private static Backend running;
	public final Store store = new Store();
	private final Map<String, Handler> routes = new HashMap<>();
	private final List<HttpServer> servers = new ArrayList<>();

	public Backend() {
		// each part of the server adds its routes; Pages serves what no route takes on the home port
		Account.register(this);
		Lawyer.register(this);
		Main.register(this);
		Orders.register(this);
		Task.register(this);
		Im.register(this);
		Profile.register(this);
		Shop.register(this);
		Friends.register(this);
		Space.register(this);
		Settings.register(this);
		Push.register(this);
		Join.register(this);
		Other.register(this);
	}

	/**
	 * Adds a route: the resource and method as the app names them (api/&lt;res&gt;?method=...), matched ignoring case.
	 * A resource "webapi:&lt;res&gt;" answers webapi/index.php?api=&lt;res&gt; only, where its reply shape differs.
	 */
	public void on(String resource, String method, Handler handler) {
		routes.put((resource + "/" + method).toLowerCase(), handler);
	}

	/** Starts the backend on the host once per process (tests share it) and returns it. */
	public static synchronized Backend start(String host) throws IOException {
		if (running == null) {
			Backend b = new Backend();
			b.listen(host, HOME_PORT, ex -> b.home(ex));
			b.listen(host, WEBAPI_PORT, ex -> b.dispatch(ex, ex.getRequestURI().getPath().endsWith("index.php") ? "api" : null));
			b.listen(host, STATIC_PORT, ex -> b.files(ex));
			running = b;
		}
		return running;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? args[0] : "127.0.0.1");
		System.out.println("backend replacement listening on ports " + HOME_PORT + ", " + STATIC_PORT + ", " + WEBAPI_PORT);
	}

	private interface Exchange {
		void serve(HttpExchange ex) throws Exception;
	}

	private void listen(String host, int port, Exchange serve) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 50);
		server.createContext("/", ex -> {
			try {
				serve.serve(ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				ex.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-" + port);
			t.setDaemon(true);
			return t;
		}));
		server.start();
		servers.add(server);
	}

	private void home(HttpExchange ex) throws Exception {
		String[] parts = ex.getRequestURI().getPath().split("/");
		if (parts.length > 2 && parts[1].equalsIgnoreCase("api"))
			dispatch(ex, parts[2]);
		else
			send(ex, 200, "text/html; charset=utf-8", Pages.page(this, read(ex)).getBytes(StandardCharsets.UTF_8));
	}

	/** Routes api/&lt;res&gt; (or webapi's api=&lt;res&gt; when resource is "api") by its method parameter. */
	private void dispatch(HttpExchange ex, String resource) throws Exception {
		Req req = read(ex);
		String res = "api".equals(resource) ? req.str("api") : resource;
		String key = (res + "/" + req.str("method")).toLowerCase();
		Handler h = "api".equals(resource) ? routes.getOrDefault("webapi:" + key, routes.get(key)) : routes.get(key);
		if (h == null) {
			System.err.println("backend: no route for " + res + "/" + req.str("method") + " " + req.params);
			send(ex, 404, "application/json; charset=utf-8", Json.r1(404, "unknown call").toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		Object reply;
		synchronized (store) {
			reply = h.handle(req);
		}
		if (reply instanceof byte[])
			send(ex, 200, "application/octet-stream", (byte[]) reply);
		else
			send(ex, 200, reply instanceof JsonElement ? "application/json; charset=utf-8" : "text/plain; charset=utf-8",
					String.valueOf(reply).getBytes(StandardCharsets.UTF_8));
	}

	/** Static files: what the app and the upload stand-in stored, under their paths. */
	private void files(HttpExchange ex) throws Exception {
		Req req = read(ex);
		if (req.path.equals("/upload")) {
			store.putFile("/" + req.str("bucket") + "/" + req.str("key"), req.body);
			JsonObject o = new JsonObject();
			o.addProperty("key", req.str("key"));
			send(ex, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] data = store.file(req.path);
		if (data == null)
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		else if (req.path.endsWith(".json")) // {static} in a JSON file: this server, as the client named it
			send(ex, 200, "application/json; charset=utf-8", new String(data, StandardCharsets.UTF_8)
					.replace("{static}", "http://" + ex.getRequestHeaders().getFirst("Host") + "/").getBytes(StandardCharsets.UTF_8));
		else
			send(ex, 200, "application/octet-stream", data);
	}

	private static Req read(HttpExchange ex) throws IOException {
		Req req = new Req(ex.getRequestURI().getPath());
		req.host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
		parseQuery(ex.getRequestURI().getRawQuery(), req.params);
		req.body = readAll(ex.getRequestBody());
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("application/x-www-form-urlencoded"))
			parseQuery(new String(req.body, StandardCharsets.UTF_8), req.params);
		else if (type.startsWith("multipart/form-data"))
			Multipart.parse(req, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		else if (type.startsWith("application/json") && req.body.length > 0) {
			JsonElement json = Json.parse(new String(req.body, StandardCharsets.UTF_8));
			if (json.isJsonObject())
				for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet())
					req.params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
		}
		return req;
	}

	static void parseQuery(String query, Map<String, String> into) throws IOException {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				into.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
	}
}
