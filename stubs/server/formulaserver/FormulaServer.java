// Stand-in for the formula server that the app's search, upload and download screens talk to.
// It keeps the formulas in memory (lost on stop) and is meant for tests and tries on this machine.
// Point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>; requests are routed
// by path ending (list.php, search.php, upload.php, download.php), whatever the host.
// Run: java stubs/server/formulaserver/FormulaServer.java [port]   (default 8080, 0 = any free port)
package formulaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves an in-memory list of formulas over HTTP on the loopback address: handle routes each
 * request by its path ending, decodes the query into a map and answers with XML, or a plain-text
 * 404 for unknown paths. Search matches titles case-insensitively; download returns one formula
 * with its variables as numbered x elements; upload returns 1 for an empty title, formula or
 * variable list, 2 for a duplicate title, and 3 once stored. The titles, download and upload
 * methods are synchronized on the instance.
 */
public class FormulaServer {
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

	private static class Formula {
		String title, formular, comments;
		List<String> vars = new ArrayList<String>();
	}

	private final List<Formula> formulas = new ArrayList<Formula>();
	private final HttpServer server;

	private FormulaServer(HttpServer server) {
		this.server = server;
	}

	public static FormulaServer start(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		final FormulaServer fs = new FormulaServer(http);
		http.createContext("/", exchange -> fs.handle(exchange));
		http.start();
		return fs;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		FormulaServer fs = start(port);
		System.out.println("FormulaServer listening on 127.0.0.1:" + fs.port());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			String body;
			if (path == null) {
				body = null;
			} else if (path.endsWith("/list.php")) {
				body = titles(null);
			} else if (path.endsWith("/search.php")) {
				body = titles(value(q, "keyword"));
			} else if (path.endsWith("/download.php")) {
				body = download(value(q, "title"));
			} else if (path.endsWith("/upload.php")) {
				body = HEAD + "<root><result>" + upload(q) + "</result></root>";
			} else {
				body = null;
			}
			byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type",
					body == null ? "text/plain; charset=utf-8" : "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		} finally {
			exchange.close();
		}
	}

	private synchronized String titles(String keyword) {
		String k = keyword == null ? null : keyword.toLowerCase(Locale.ROOT);
		StringBuilder sb = new StringBuilder(HEAD).append("<root>");
		for (Formula f : formulas) {
			if (k == null || f.title.toLowerCase(Locale.ROOT).contains(k))
				sb.append("<item><title>").append(esc(f.title)).append("</title></item>");
		}
		return sb.append("</root>").toString();
	}

	private synchronized String download(String title) {
		Formula f = find(title);
		if (f == null)
			return HEAD + "<root/>";
		StringBuilder sb = new StringBuilder(HEAD).append("<root><item>");
		sb.append("<title>").append(esc(f.title)).append("</title>");
		sb.append("<formular>").append(esc(f.formular)).append("</formular>");
		sb.append("<comments>").append(esc(f.comments)).append("</comments>");
		sb.append("<wrong>0</wrong>");
		for (int i = 0; i < f.vars.size(); i++)
			sb.append("<x").append(i).append('>').append(esc(f.vars.get(i))).append("</x").append(i).append('>');
		return sb.append("</item></root>").toString();
	}

	private synchronized int upload(Map<String, String> q) {
		String title = value(q, "title"), formular = value(q, "formular"), vars = value(q, "vars");
		Formula f = new Formula();
		for (String v : vars.split(","))
			if (!v.trim().isEmpty())
				f.vars.add(v);
		if (title.trim().isEmpty() || formular.trim().isEmpty() || f.vars.isEmpty())
			return 1;
		if (find(title) != null)
			return 2;
		f.title = title;
		f.formular = formular;
		f.comments = value(q, "comments");
		formulas.add(f);
		return 3;
	}

	private Formula find(String title) {
		for (Formula f : formulas)
			if (f.title.equals(title))
				return f;
		return null;
	}

	private static String value(Map<String, String> q, String name) {
		String v = q.get(name);
		return v == null ? "" : v;
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null)
			return q;
		for (String part : raw.split("&")) {
			int eq = part.indexOf('=');
			String name = eq < 0 ? part : part.substring(0, eq);
			String val = eq < 0 ? "" : part.substring(eq + 1);
			q.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(val, "UTF-8"));
		}
		return q;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
