import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** An HTTP server on 127.0.0.1 for the tests: serves fixed answers by path and keeps each request. */
public class TestServer {
	/** One request as it came: method, path with query, headers and body. */
	public static class Request {
		public String method, uri;
		public Map<String, String> headers = new HashMap<>();
		public byte[] body;
	}

	private final HttpServer server;
	private final Map<String, Object[]> answers = new HashMap<>();
	private final Map<String, Integer> slow = new HashMap<>();
	public final List<Request> requests = new ArrayList<>();

	public TestServer() throws Exception {
		// Port 0 lets the system choose a free port, and url() reads the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** The URL of path on this server. */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Answers path with status, content type and body. */
	public TestServer answer(String path, int status, String type, byte[] body) {
		// An answer holds, in order: status, content type, body, whether to prepend the signature
		// packet, and optionally the lead packets.
		answers.put(path, new Object[] { status, type, body, false });
		return this;
	}

	/** Answers path with a page, led by the signature packet that echoes the user agent's snz= id. */
	public TestServer page(String path, byte[] page) {
		return page(path, "application/x-stz", page);
	}

	/** Answers path with a page led by the signature packet, sent as content type type. */
	public TestServer page(String path, String type, byte[] page) {
		answers.put(path, new Object[] { 200, type, page, true });
		return this;
	}

	/** Answers path with a page led by the packets lead and then the signature packet. */
	public TestServer page(String path, byte[] lead, byte[] page) {
		answers.put(path, new Object[] { 200, "application/x-stz", page, true, lead });
		return this;
	}

	/** Sends path's whole answers in 256-byte pieces, ms apart (a Range answer goes at once). */
	public TestServer slow(String path, int ms) {
		slow.put(path, ms);
		return this;
	}

	/** The requests whose path with query starts with path, in the order they came. */
	public List<Request> requests(String path) {
		List<Request> found = new ArrayList<>();
		synchronized (requests) {
			for (Request r : requests)
				if (r.uri.startsWith(path))
					found.add(r);
		}
		return found;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange x) throws java.io.IOException {
		Request r = new Request();
		r.method = x.getRequestMethod();
		r.uri = x.getRequestURI().toString();
		for (String h : x.getRequestHeaders().keySet())
			r.headers.put(h.toLowerCase(), x.getRequestHeaders().getFirst(h));
		r.body = readAll(x.getRequestBody());
		synchronized (requests) {
			requests.add(r);
		}
		// Answers are looked up by path alone, so a query string does not change the answer,
		// although requests keep the path with its query.
		Object[] a = answers.get(x.getRequestURI().getPath());
		byte[] body = a == null ? new byte[0] : (byte[]) a[2];
		if (a != null && (Boolean) a[3]) {
			String ua = r.headers.get("user-agent");
			// The id runs from after "snz=" up to the next space or ')'; "... snz=ab12)" gives
			// "ab12".
			String id = ua.substring(ua.indexOf("snz=") + 4).split("[ )]")[0];
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			if (a.length > 4)
				o.write((byte[]) a[4]);
			o.write(new PageWriter().signature(id).bytes());
			o.write(body);
			body = o.toByteArray();
		}
		int status = a == null ? 404 : (Integer) a[0];
		String range = r.headers.get("range");
		if (a != null && range != null && range.startsWith("bytes=")) {
			// Only the range's start is used, clamped to the body's length. A start of 300 on a
			// 256-byte body sends an empty 206.
			body = Arrays.copyOfRange(body, Math.min(Integer.parseInt(range.substring(6, range.indexOf('-'))), body.length), body.length);
			status = 206;
		}
		if (a != null)
			x.getResponseHeaders().set("Content-Type", (String) a[1]);
		// Length -1 tells HttpServer there is no body at all.
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = x.getResponseBody();
		// A Range request is never slowed, even on a slow path.
		Integer ms = range == null ? slow.get(x.getRequestURI().getPath()) : null;
		try {
			for (int i = 0; i < body.length; i += ms == null ? body.length : 256) {
				out.write(body, i, ms == null ? body.length : Math.min(256, body.length - i));
				out.flush();
				if (ms != null)
					Thread.sleep(ms);
			}
			out.close();
		} catch (Exception e) {
			// the client went away
			x.close();
		}
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// read returns -1 at the end of the stream. It returns 0 only for an empty buffer, which b
		// never is.
		for (int n; (n = in.read(b)) > 0;)
			o.write(b, 0, n);
		return o.toByteArray();
	}
}
