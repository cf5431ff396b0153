/*
 * Stand-in for the app's server, which can't be had here: the JDK's HTTP server on a free loopback port.
 * It serves files from a folder; a request for "<name>.zip" where only the folder "<name>" exists gets that
 * folder zipped. Each file's modification time is sent as AF_DATETIME, and a request whose modifiedTS is
 * not older gets 304 (nothing new).
 * Its data is a real database (H2, in memory), filled from the folder's server.sql when there is one.
 * REST services: /rest/<TABLE> answers the table's rows matching the query and form parameters
 * (column=value) as XML, one <TABLE> element a row with an element a column.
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {

	private final File root;
	private HttpServer server;
	private Connection database;

	public StandInServer(File root) {
		this.root = root;
	}

	/** Starts on a free loopback port and returns the base URL, e.g. http://127.0.0.1:PORT */
	public String start() throws IOException {
		try {
			database = DriverManager.getConnection("jdbc:h2:mem:standin" + System.nanoTime()
					+ ";MODE=MySQL;DATABASE_TO_UPPER=false;CASE_INSENSITIVE_IDENTIFIERS=true", "sa", "");
			File script = new File(root, "server.sql");
			if (script.isFile()) {
				database.createStatement().execute("RUNSCRIPT FROM '" + script.getAbsolutePath() + "'");
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::files);
		server.createContext("/rest/", this::rest);
		server.start();
		return getBaseUrl();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The server's data. */
	public Connection getDatabase() {
		return database;
	}

	public void stop() {
		server.stop(0);
		try {
			database.close();
		} catch (SQLException e) {
			// already closed
		}
	}

	/** Parameters of the query string and of a form body: name, value, name, value... */
	static List<String> parameters(HttpExchange exchange) throws IOException {
		List<String> params = new ArrayList<>();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String text : new String[] { query, body }) {
			if (text == null || text.isEmpty()) {
				continue;
			}
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				params.add(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"));
				params.add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private void rest(HttpExchange exchange) throws IOException {
		String table = exchange.getRequestURI().getPath().substring("/rest/".length());
		List<String> params = parameters(exchange);
		StringBuilder sql = new StringBuilder("select * from \"" + table.replace("\"", "") + "\"");
		for (int i = 0; i < params.size(); i += 2) {
			sql.append(i == 0 ? " where " : " and ").append('"').append(params.get(i).replace("\"", "")).append("\"=?");
		}
		StringBuilder xml = new StringBuilder("<response>");
		synchronized (database) {
			try (PreparedStatement statement = database.prepareStatement(sql.toString())) {
				for (int i = 1; i < params.size(); i += 2) {
					statement.setString(i / 2 + 1, params.get(i));
				}
				ResultSet rows = statement.executeQuery();
				ResultSetMetaData meta = rows.getMetaData();
				while (rows.next()) {
					xml.append('<').append(table).append('>');
					for (int c = 1; c <= meta.getColumnCount(); c++) {
						String value = rows.getString(c);
						xml.append('<').append(meta.getColumnLabel(c)).append('>')
								.append(value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;"))
								.append("</").append(meta.getColumnLabel(c)).append('>');
					}
					xml.append("</").append(table).append('>');
				}
			} catch (SQLException e) {
				send(exchange, 500, e.getMessage().getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		exchange.getResponseHeaders().add("Content-Type", "application/xml");
		send(exchange, 200, xml.append("</response>").toString().getBytes(StandardCharsets.UTF_8));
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
