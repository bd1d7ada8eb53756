// Stand-in for GMAO's update server (the settings updateServer, imageHttpLocation and xmlFile
// point at it), which cannot be had here. A small HTTP server on 127.0.0.1 that serves one folder:
//   GET  /mangaList                          the list of the manga XML files in the folder
//   POST /submit?annotatorID=ID&password=PW  stores the posted changes XML under changes/
//   GET  /path                               the file folder/path
// When the folder holds logins.txt (lines user:password), everything under /images/ needs HTTP
// Basic auth. banned.txt (one annotator ID a line) lists the annotators whose changes are refused.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer implements HttpHandler {
	File folder;
	int port;
	HttpServer server;
	ExecutorService executor;

	/**
	 * @param folder the folder served
	 * @param port the port to listen on, 0 for any free port
	 */
	public UpdateServer(File folder, int port) {
		this.folder = folder;
		this.port = port;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		HttpContext images = server.createContext("/images/", this);
		// Logins are asked for only when logins.txt is there at start; its lines are read again on
		// each request.
		if (new File(folder, "logins.txt").isFile()) {
			images.setAuthenticator(new BasicAuthenticator("GMAO images") {
				public boolean checkCredentials(String user, String password) {
					Vector<String> lines = readLines(new File(folder, "logins.txt"));
					return lines.contains(user + ":" + password);
				}
			});
		}
		// A thread per exchange, so a client that does not read its answer holds up no one else.
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		port = server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return port;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			if (method.equals("POST") && path.equals("/submit")) {
				submit(ex);
			} else if (!method.equals("GET") && !method.equals("HEAD")) {
				send(ex, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/mangaList")) {
				send(ex, 200, "text/xml; charset=UTF-8", mangaList(ex).getBytes(StandardCharsets.UTF_8));
			} else {
				sendFile(ex, path);
			}
		} catch (Exception e) {
			System.out.println("UpdateServer: " + e);
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	// One Manga element per *.xml file directly in the folder.
	String mangaList(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null) host = "127.0.0.1:" + port;
		String base = "http://" + host + "/";
		StringBuilder out = new StringBuilder("<MangaList>");
		File[] files = folder.listFiles();
		if (files == null) files = new File[0];
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			if (!files[i].isFile() || !name.toLowerCase().endsWith(".xml")) continue;
			String seriesName, seriesNumber;
			try {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(files[i]);
				seriesName = elementText(doc, "SeriesName");
				seriesNumber = elementText(doc, "SeriesNumber");
			} catch (Exception e) {
				// Not a manga file; leave it out of the list.
				System.out.println("UpdateServer: skipping " + name + ": " + e);
				continue;
			}
			String urlName = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
			out.append("<Manga SeriesName=\"").append(escape(seriesName))
				.append("\" SeriesNumber=\"").append(escape(seriesNumber))
				.append("\" MangaURL=\"").append(escape(base + urlName))
				.append("\" ImagesURL=\"").append(escape(base + "images/"))
				.append("\" LoadableOverRMI=\"false\"/>");
		}
		out.append("</MangaList>");
		return out.toString();
	}

	// The text of the first element with that name, "" when there is none.
	static String elementText(Document doc, String tag) {
		NodeList nl = doc.getElementsByTagName(tag);
		if (nl.getLength() == 0) return "";
		return nl.item(0).getTextContent().trim();
	}

	static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	void submit(HttpExchange ex) throws IOException {
		Hashtable<String, String> query = new Hashtable<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			String[] pairs = raw.split("&");
			for (int i = 0; i < pairs.length; i++) {
				int eq = pairs[i].indexOf('=');
				if (eq < 0) continue;
				query.put(URLDecoder.decode(pairs[i].substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pairs[i].substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String id = query.get("annotatorID");
		byte[] body = ex.getRequestBody().readAllBytes();
		if (id != null && readLines(new File(folder, "banned.txt")).contains(id)) {
			send(ex, 403, "text/plain; charset=UTF-8", ("BANNED " + id).getBytes(StandardCharsets.UTF_8));
			return;
		}
		File changes = new File(folder, "changes");
		changes.mkdirs();
		String name = id + "-" + System.currentTimeMillis() + ".xml";
		FileOutputStream fos = new FileOutputStream(new File(changes, name));
		try {
			fos.write(body);
		} finally {
			fos.close();
		}
		System.out.println("UpdateServer: stored changes/" + name);
		send(ex, 200, "text/plain; charset=UTF-8", ("OK " + name).getBytes(StandardCharsets.UTF_8));
	}

	void sendFile(HttpExchange ex, String path) throws IOException {
		if (path.contains("..")) {
			send(ex, 403, "text/plain", ("Forbidden: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		File f = new File(folder, path);
		if (!f.isFile()) {
			send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		long length = f.length();
		ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
		if (ex.getRequestMethod().equals("HEAD")) {
			// The server sends no Content-Length of its own for HEAD.
			ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
			ex.sendResponseHeaders(200, -1);
			return;
		}
		// 0 would mean chunked; -1 is an empty body with Content-Length 0.
		ex.sendResponseHeaders(200, length == 0 ? -1 : length);
		if (length == 0) return;
		InputStream in = new FileInputStream(f);
		OutputStream out = ex.getResponseBody();
		try {
			in.transferTo(out);
		} finally {
			in.close();
			out.close();
		}
	}

	static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".xml")) return "text/xml";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".gif")) return "image/gif";
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html";
		return "application/octet-stream";
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	// The lines of a text file, trimmed, without blank lines and # comments; empty when the file
	// is missing.
	static Vector<String> readLines(File f) {
		Vector<String> lines = new Vector<String>();
		if (!f.isFile()) return lines;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#")) continue;
					lines.addElement(line);
				}
			} finally {
				br.close();
			}
		} catch (IOException ioe) {
			System.out.println("UpdateServer: cannot read " + f + ": " + ioe);
		}
		return lines;
	}

	/**
	 * java standin.UpdateServer FOLDER [PORT]; the port defaults to 8377. Runs until killed.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.out.println("Usage: java standin.UpdateServer FOLDER [PORT]");
			System.exit(1);
		}
		int port = (args.length > 1) ? Integer.parseInt(args[1]) : 8377;
		UpdateServer us = new UpdateServer(new File(args[0]), port);
		us.start();
		System.out.println("UpdateServer serving " + new File(args[0]).getAbsolutePath()
				+ " on http://127.0.0.1:" + us.getPort() + "/");
	}
}
