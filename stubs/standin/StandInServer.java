/*
 * Stand-in for the app's server, which can't be had here: the JDK's HTTP server on a free loopback port.
 * It serves files from a folder; a request for "<name>.zip" where only the folder "<name>" exists gets that
 * folder zipped. Each file's modification time is sent as AF_DATETIME, and a request whose modifiedTS is
 * not older gets 304 (nothing new).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {

	private final File root;
	private HttpServer server;

	public StandInServer(File root) {
		this.root = root;
	}

	/** Starts on a free loopback port and returns the base URL, e.g. http://127.0.0.1:PORT */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::files);
		server.start();
		return getBaseUrl();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void files(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(root, path);
		File folder = new File(root, path.replaceFirst("\\.zip$", ""));
		if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
			send(exchange, 403, "Forbidden".getBytes());
			return;
		}
		File source = file.isFile() ? file : folder;
		if (!file.isFile() && !(path.endsWith(".zip") && folder.isDirectory())) {
			send(exchange, 404, ("Not found: " + path).getBytes());
			return;
		}
		String modified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastModified(source)));
		String since = exchange.getRequestHeaders().getFirst("modifiedTS");
		exchange.getResponseHeaders().add("AF_DATETIME", modified);
		if (since != null && since.compareTo(modified) >= 0) {
			exchange.sendResponseHeaders(304, -1);
			exchange.close();
			return;
		}
		send(exchange, 200, file.isFile() ? Files.readAllBytes(file.toPath()) : zip(folder));
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static long lastModified(File file) {
		long last = file.lastModified();
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				last = Math.max(last, lastModified(child));
			}
		}
		return last;
	}

	private static byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			addToZip(zip, folder, "");
		}
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
		for (File child : folder.listFiles()) {
			if (child.isDirectory()) {
				addToZip(zip, child, prefix + child.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + child.getName()));
				zip.write(Files.readAllBytes(child.toPath()));
				zip.closeEntry();
			}
		}
	}
}
