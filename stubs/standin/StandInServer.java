/*
 * Stand-in for the app's server, which can't be had here: the JDK's HTTP server on a free loopback port.
 * It serves files from a folder; a request for "<name>.zip" where only the folder "<name>" exists gets that
 * folder zipped. Each file's modification time is sent as AF_DATETIME, and a request whose modifiedTS is
 * not older gets 304 (nothing new).
 * Its data is a real database (H2, in memory), filled from the folder's server.sql when there is one.
 * REST services: /rest/<TABLE> answers the table's rows matching the query and form parameters
 * (column=value) as XML, one <TABLE> element a row with an element a column.
 * The app's data endpoints (POST, form or raw body), each answered from the database after the authKey
 * header is checked against setAuthKey (401 on a mismatch; no check while it is null):
 * /dataUpload runs the SQL it receives (a Create answers {"primarykey":..}; an Update whose digest differs
 * from its row's gets 409 with that row; a failing statement gets 521 with the error);
 * /dataDownload answers {timeStamp, columns, data, primaryKeys} for its Query, primaryKeys being the keys
 * that Deletes removed from its Table since TimeStamp (table af_deleted); /sqldump answers the SQL lines
 * that fill the tables of af_dump (appkey '' for the master tables, which keep their names; other tables
 * are named <appkey>_<table>) or the given Table, with the headers AF_DATETIME and AF_MASTERTABLES;
 * /resolvedconflict answers which of the uuids af_resolved holds; /fileUpload stores the body in af_files,
 * /fileDownload answers it; /executeBos records the call in af_bos_calls.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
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
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

	private final File root;
	private HttpServer server;
	private Connection database;
	private String authKey;

	/** An update's or a delete's table (group 2) and condition (group 3). */
	private static final Pattern WHERE = Pattern
			.compile("(?is)\\s*(update|delete\\s+from)\\s+(\\S+)\\s+(?:.*?\\s)?where\\s+(.*)");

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
		for (String path : new String[] { "/dataUpload", "/dataDownload", "/sqldump", "/resolvedconflict", "/fileUpload",
				"/fileDownload", "/executeBos" }) {
			server.createContext(path, this::data);
		}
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

	/** The authKey the app must send to the data endpoints; null lets any through. */
	public void setAuthKey(String authKey) {
		this.authKey = authKey;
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

	private void data(HttpExchange exchange) throws IOException {
		if (authKey != null && !authKey.equals(exchange.getRequestHeaders().getFirst("authKey"))) {
			send(exchange, 401, "Session/Token Expired".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String path = exchange.getRequestURI().getPath();
		byte[] body = path.equals("/fileUpload") ? exchange.getRequestBody().readAllBytes() : null;
		Map<String, String> p = new HashMap<>();
		List<String> list = parameters(exchange);
		for (int i = 0; i < list.size(); i += 2) {
			p.put(list.get(i), list.get(i + 1));
		}
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		synchronized (database) {
			try {
				switch (path) {
				case "/dataUpload":
					dataUpload(exchange, p, now);
					break;
				case "/dataDownload":
					JSONObject answer = rows(database.createStatement().executeQuery(p.get("Query")), false);
					JSONArray keys = new JSONArray();
					ResultSet deleted = query("select id from af_deleted where tablename=? and deletedon>=?", p.get("Table"),
							p.getOrDefault("TimeStamp", ""));
					while (deleted.next()) {
						keys.put(deleted.getString(1));
					}
					answer.put("timeStamp", now).put("primaryKeys", keys);
					send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
					break;
				case "/sqldump":
					sqldump(exchange, p, now);
					break;
				case "/resolvedconflict":
					List<String> resolved = new ArrayList<>();
					for (String guid : p.get("uuids").split(",")) {
						if (query("select guid from af_resolved where guid=?", guid).next()) {
							resolved.add(guid);
						}
					}
					send(exchange, 200, String.join(",", resolved).getBytes(StandardCharsets.UTF_8));
					break;
				case "/fileUpload":
					update("merge into af_files key(appkey, file) values(?,?,?)", p.get("appkey"), p.get("file"), body);
					send(exchange, 200, new byte[0]);
					break;
				case "/fileDownload":
					ResultSet file = query("select data from af_files where appkey=? and file=?", p.get("appkey"), p.get("file"));
					boolean found = file.next();
					send(exchange, found ? 200 : 404, found ? file.getBytes(1) : new byte[0]);
					break;
				case "/executeBos":
					update("insert into af_bos_calls values(?,?,?)", p.get("bosName"), p.get("appid"), p.get("params"));
					send(exchange, 200, new byte[0]);
					break;
				default:
					send(exchange, 404, ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
				}
			} catch (SQLException | JSONException e) {
				send(exchange, 521, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * Runs the statement. An Update that carries a digest is run only when the digest matches its row's:
	 * SHA-256 hex of the row's values, each in double quotes, joined by commas (a null as null).
	 */
	private void dataUpload(HttpExchange exchange, Map<String, String> p, String now)
			throws SQLException, IOException, JSONException {
		String sql = p.get("Query");
		Matcher where = WHERE.matcher(sql);
		if (where.matches() && p.containsKey("digest")) {
			ResultSet row = database.createStatement()
					.executeQuery("select * from " + where.group(2) + " where " + where.group(3));
			if (row.next()) {
				List<String> values = new ArrayList<>();
				for (int c = 1; c <= row.getMetaData().getColumnCount(); c++) {
					String value = value(row, c);
					values.add(value == null ? null : '"' + value + '"');
				}
				if (!digest(String.join(",", values)).equals(p.get("digest"))) {
					send(exchange, 409, rows(row, true).toString().getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
		} else if (where.matches() && where.group(1).toLowerCase().startsWith("delete")) {
			update("insert into af_deleted select cast(? as varchar), " + primaryKey(where.group(2))
					+ ", cast(? as varchar) from " + where.group(2) + " where " + where.group(3), where.group(2), now);
		}
		Statement statement = database.createStatement();
		statement.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
		String answer = "";
		if ("Create".equals(p.get("action"))) {
			ResultSet key = statement.getGeneratedKeys();
			answer = "{\"primarykey\":\"" + (key.next() ? key.getString(1) : "0") + "\"}";
		}
		send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * One statement a line: for each row, a delete of the device's row with its key, then its insert.
	 * A master table is created first if missing; an app table (<appkey>_<table>) gets AF_IS_MODIFIED 'false'.
	 */
	private void sqldump(HttpExchange exchange, Map<String, String> p, String now) throws SQLException, IOException {
		boolean master = "true".equals(p.get("isMasterTable"));
		List<String[]> tables = new ArrayList<>();
		if (!master && p.containsKey("Table")) {
			tables.add(new String[] { p.get("appkey"), p.get("Table") });
		} else {
			ResultSet dump = query("select appkey, tablename from af_dump where (appkey='')=?", master);
			while (dump.next()) {
				tables.add(new String[] { dump.getString(1), dump.getString(2) });
			}
		}
		StringBuilder sql = new StringBuilder();
		List<String> names = new ArrayList<>();
		for (String[] table : tables) {
			String name = table[0].isEmpty() ? table[1] : table[0] + "_" + table[1];
			String key = primaryKey(table[1]);
			String condition = p.containsKey("Table") ? " where " + p.get("Query") : "";
			ResultSet rows = database.createStatement().executeQuery("select * from " + table[1] + condition);
			List<String> columns = new ArrayList<>();
			for (int c = 1; c <= rows.getMetaData().getColumnCount(); c++) {
				columns.add(rows.getMetaData().getColumnLabel(c));
			}
			if (table[0].isEmpty()) {
				sql.append("create table if not exists " + name + "(" + String.join(",", columns) + ")\n");
			} else {
				columns.add("AF_IS_MODIFIED");
			}
			while (rows.next()) {
				List<String> values = new ArrayList<>();
				for (int c = 1; c <= rows.getMetaData().getColumnCount(); c++) {
					String value = value(rows, c);
					values.add(value == null ? "null" : "'" + value.replace("'", "\\'") + "'");
				}
				if (!table[0].isEmpty()) {
					values.add("'false'");
				}
				sql.append("delete from " + name + " where " + key + "=" + values.get(columns.indexOf(key)) + "\n");
				sql.append("insert into " + name + "(" + String.join(",", columns) + ") values(" + String.join(",", values) + ")\n");
			}
			names.add(name);
		}
		exchange.getResponseHeaders().add("AF_DATETIME", now);
		exchange.getResponseHeaders().add("AF_MASTERTABLES", String.join(",", names));
		send(exchange, 200, sql.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** {"columns":[..],"data":[[..],..]} of the rows (only the current one when current is set). */
	private static JSONObject rows(ResultSet rows, boolean current) throws SQLException, JSONException {
		JSONArray columns = new JSONArray();
		JSONArray data = new JSONArray();
		for (int c = 1; c <= rows.getMetaData().getColumnCount(); c++) {
			columns.put(rows.getMetaData().getColumnLabel(c));
		}
		for (boolean more = current || rows.next(); more; more = !current && rows.next()) {
			JSONArray row = new JSONArray();
			for (int c = 1; c <= columns.length(); c++) {
				String value = value(rows, c);
				row.put(value == null ? JSONObject.NULL : value);
			}
			data.put(row);
		}
		return new JSONObject().put("columns", columns).put("data", data);
	}

	/** A value as the device's database gives it back: decimals as a double's text. */
	private static String value(ResultSet rows, int column) throws SQLException {
		Object value = rows.getObject(column);
		return value instanceof BigDecimal || value instanceof Double ? String.valueOf(rows.getDouble(column))
				: rows.getString(column);
	}

	private String primaryKey(String table) throws SQLException {
		ResultSet key = database.getMetaData().getPrimaryKeys(null, null, table);
		return key.next() ? key.getString("COLUMN_NAME") : null;
	}

	private ResultSet query(String sql, Object... values) throws SQLException {
		PreparedStatement statement = database.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			statement.setObject(i + 1, values[i]);
		}
		return statement.executeQuery();
	}

	private void update(String sql, Object... values) throws SQLException {
		PreparedStatement statement = database.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			statement.setObject(i + 1, values[i]);
		}
		statement.executeUpdate();
	}

	private static String digest(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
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
