package stubs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;

/**
 * Stands in for the content server the launcher downloads from (the catalog's daturl and resurl).
 * A small HTTP/1.1 server on 127.0.0.1, on a free port, serving the files of the folder it is
 * given: GET answers 200 with Content-Length, a Range of "bytes=first-last" answers 206 with those
 * bytes (a last byte past the end stops at the end), a file it lacks answers 404.
 * Other answers (such as a POST the app makes) are added with {@link #route}; {@link #padFile}
 * adds the catalog service's POST ANAservice.asmx/GetPadFileURL (the launcher's update document and
 * catalog). Images (the catalog's resurl) are files of the folder.
 */
public final class ContentServer implements Closeable {

	/** A request as read off the socket. */
	public static final class Request {
		public final String method;
		public final String path;
		public final Map<String, String> headers;
		public final byte[] body;

		Request(String method, String path, Map<String, String> headers, byte[] body) {
			this.method = method;
			this.path = path;
			this.headers = headers;
			this.body = body;
		}

		/** The header's value, its name in lower case, or null. */
		public String header(String name) {
			return headers.get(name.toLowerCase());
		}

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** One answer: status, headers and body. */
	public static final class Reply {
		final int status;
		final Map<String, String> headers = new LinkedHashMap<>();
		final byte[] body;

		public Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.body = body;
			headers.put("Content-Type", contentType);
		}

		public Reply(int status, String contentType, String body) {
			this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Answers one request; null hands the request on to the folder. */
	public interface Route {
		Reply answer(Request request) throws IOException;
	}

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final File root;
	private final ServerSocket socket;
	private final Map<String, Route> routes = new ConcurrentHashMap<>();
	private final Map<String, String> padFiles = new ConcurrentHashMap<>();

	public ContentServer(File root) throws IOException {
		this.root = root;
		this.socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(this::acceptLoop, "content-server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** The server's base address, ending in "/". */
	public String url() {
		return "http://127.0.0.1:" + socket.getLocalPort() + "/";
	}

	/** Adds an answer for METHOD and path (no leading "/", query left out), e.g. "POST", "a/b.asmx/C". */
	public void route(String method, String path, Route route) {
		routes.put(method + " /" + path, route);
	}

	/**
	 * Makes POST ANAservice.asmx/GetPadFileURL with the form field name (PEPPlatform for the update
	 * document, else a catalog key) answer this document (null: none again). The answer is XML whose
	 * "string" element holds JSON whose "URL" holds the document; a name with no document gets an
	 * empty URL.
	 */
	public void padFile(String name, String document) {
		if (document == null) {
			padFiles.remove(name);
		} else {
			padFiles.put(name, document);
		}
		route("POST", "ANAservice.asmx/GetPadFileURL", request -> {
			String asked = SignInServer.parseForm(request.bodyText()).getOrDefault("name", "");
			String json = new Gson().toJson(Collections.singletonMap("URL", padFiles.getOrDefault(asked, "")));
			return new Reply(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">"
					+ json.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</string>");
		});
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	private void acceptLoop() {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				Thread worker = new Thread(() -> serve(client), "content-server-conn");
				worker.setDaemon(true);
				worker.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket client) {
		try (Socket s = client) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String head = readHead(in);
			if (head == null) {
				return;
			}
			String[] lines = head.split("\r\n");
			String[] first = lines[0].split(" ");
			Map<String, String> headers = new LinkedHashMap<>();
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon > 0) {
					headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
				}
			}
			String length = headers.get("content-length");
			byte[] body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
			String path = URI.create(first[1]).getPath();
			Request request = new Request(first[0], path, headers, body);

			Route route = routes.get(request.method + " " + path);
			Reply reply = route == null ? null : route.answer(request);
			if (reply == null) {
				reply = serveFile(request);
			}
			write(out, reply);
		} catch (IOException e) {
			// the client went away
		}
	}

	private Reply serveFile(Request request) throws IOException {
		File file = new File(root, request.path.substring(1));
		if (!"GET".equals(request.method) || !file.isFile()) {
			return new Reply(404, "text/plain", "Not Found");
		}
		long size = file.length();
		long from = 0;
		long to = size - 1;
		int status = 200;
		String range = request.header("Range");
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		if (m != null && m.matches()) {
			from = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty()) {
				to = Math.min(Long.parseLong(m.group(2)), size - 1);
			}
			if (from > to) {
				Reply reply = new Reply(416, "text/plain", "Range Not Satisfiable");
				reply.headers.put("Content-Range", "bytes */" + size);
				return reply;
			}
			status = 206;
		}
		byte[] bytes = new byte[(int) (to - from + 1)];
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			raf.seek(from);
			raf.readFully(bytes);
		}
		Reply reply = new Reply(status, "application/octet-stream", bytes);
		reply.headers.put("Accept-Ranges", "bytes");
		if (status == 206) {
			reply.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + size);
		}
		return reply;
	}

	private static void write(OutputStream out, Reply reply) throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.status).append(' ').append(reason(reply.status)).append("\r\n");
		for (Map.Entry<String, String> h : reply.headers.entrySet()) {
			head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		}
		head.append("Content-Length: ").append(reply.body.length).append("\r\n");
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(reply.body);
		out.flush();
	}

	private static String reason(int status) {
		switch (status) {
			case 200: return "OK";
			case 206: return "Partial Content";
			case 404: return "Not Found";
			case 416: return "Range Not Satisfiable";
			default: return "Status";
		}
	}

	/** Reads up to the blank line that ends the head; null at a closed connection. */
	private static String readHead(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		int b;
		while ((b = in.read()) != -1) {
			head.append((char) b);
			if (head.length() >= 4 && head.lastIndexOf("\r\n\r\n") == head.length() - 4) {
				return head.substring(0, head.length() - 4);
			}
		}
		return null;
	}
}
