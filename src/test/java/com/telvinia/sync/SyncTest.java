/*
 * Runs the plugin calls the page makes for downloads, uploads and sync against a local HTTP server
 * from Harness.startServer with its own SQL database. Each test checks the device tables through
 * QueueManager.listQueue and the server's rows through JDBC under that database's lock. setUp
 * deletes the device database, starts the app and stores the server's base URL; most tests then
 * install app po, whose sync BOS is po.sync. Offline work is made by clearing the active network,
 * running BOS actions so they queue, restoring the network and calling SYNC_ALL, and syncAll waits
 * for the signs the page sees that sync and delta are done.
 */
package com.telvinia.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvinia.poapproval.Harness;
import com.telvinia.poapproval.MyApplication;
import com.telvinia.poapproval.appsFreedom;
import com.telvinia.queue.QueueManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The jobs that talk to the server, each from the plugin call the page makes, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private StandInServer server;
	private appsFreedom activity;
	/**
	 * The app's external files folder, where apps are unpacked and attachments stored.
	 */
	private File files;

	@Before
	public void setUp() throws Exception {
		server = Harness.startServer();
		// a new database: the external files folder outlives a test, and rows another class queued with it
		new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "appsfreedom.sqlite").delete();
		activity = Harness.startApp();
		files = activity.getExternalFilesDir(null);
		// The plugin calls below run only once the start page has been unpacked.
		Harness.waitFor(() -> new File(files, "appContents/index.html").isFile());
		// the page's setting, after the start cleared it
		call("ApplicationData", "SETDATA", server.getBaseUrl(), "BASEURL");
		Harness.loadConfigTables(activity);
	}

	@After
	public void tearDown() throws Exception {
		// Waits for queued sync work to end before stopping the server, so no task of this test is
		// left talking to it.
		Harness.waitForSyncQueue();
		server.stop();
	}

	/**
	 * Lets conditions that throw checked exceptions, such as server queries, be polled with
	 * Harness.waitFor; such an exception is rethrown as a RuntimeException.
	 */
	private static boolean until(Callable<Boolean> condition) throws Exception {
		return Harness.waitFor(() -> {
			try {
				return condition.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Arguments become a JSON array in order: call("ApplicationData", "SETDATA", url, "BASEURL")
	 * sends [url,"BASEURL"], and a JSONArray argument stays nested.
	 */
	private Harness.Callback call(String service, String action, Object... args) throws Exception {
		return Harness.call(activity, service, action, new JSONArray(args).toString());
	}

	/** The first answer (a later action of the shared plugin may answer the same callback again). */
	private static String first(Harness.Callback callback) throws Exception {
		assertTrue(Harness.waitFor(() -> !callback.results.isEmpty()));
		PluginResult result = callback.results.get(0);
		// A string result gives its text without JSON quotes; any other type gives getMessage,
		// which is how arrays such as ["NO"] are compared.
		return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
	}

	private String answer(String action, Object... args) throws Exception {
		return first(call("BOSEnginePlugin", action, args));
	}

	/** The test app po installed, its sync BOS po.sync stored. */
	private void install() throws Exception {
		// The attributes carry an empty sync_interval and the app id 7 that
		// CHECK_AVAILABLE_SYNC_ITEM and the af_offline_apps queries use below.
		Harness.installApp(activity, server);
		call("BOSEnginePlugin", "STORE_OFFLINE_APP_ATTR",
				"{\"offline_bos\":\"po.sync\",\"sync_interval\":\"\",\"data_validity\":\"30\"}", "7", "index.html");
	}

	private static String action(String tag, String inputs, String children) {
		// For example action("fdbDelete", in("Query", "delete from t"), "") gives
		// <fdbDelete><name>fdbDelete</name><input><field><name>Query</name><value>LIT(delete from
		// t)</value></field></input></fdbDelete>.
		return "<" + tag + "><name>" + tag + "</name><input>" + inputs + "</input>" + children + "</" + tag + ">";
	}

	private static String in(String name, String value) {
		return "<field><name>" + name + "</name><value>LIT(" + value + ")</value></field>";
	}

	private Harness.Callback bos(String action) throws Exception {
		// The BOS XML goes URL-encoded as the second argument, after the request parameters naming
		// app po and service po.t.
		return call("BOSEnginePlugin", "EXECUTE_BOS", "id=t&appkey=po&__serviceName=po.t",
				URLEncoder.encode("<bos><input/><output/>" + action + "</bos>", "UTF-8"), "");
	}

	private static String create(String vendor) {
		return action("fdbCreate",
				in("$Name", "PurchaseOrder") + in("vendor", vendor) + in("amount", "99.5") + in("status", "Open"), "");
	}

	private static String query(String tag, String sql) {
		return action(tag, in("Query", sql), "");
	}

	/**
	 * Lists the whole PurchaseOrder table into the device table; tests use it to make the device
	 * download again.
	 */
	private static final String OFFLINE_LIST = action("fdbOfflineList",
			in("$Query", "select * from PurchaseOrder") + in("$Table", "PurchaseOrder"), "");

	private String local(String sql) {
		// Device rows as a JSON array of objects, "[]" when none match, as the assertions show.
		return QueueManager.listQueue(sql, null, activity);
	}

	private String server(String sql) throws Exception {
		StringBuilder rows = new StringBuilder();
		// Holds the lock on the server's database object while querying, so these statements do
		// not interleave with other code that locks the same object.
		synchronized (server.getDatabase()) {
			ResultSet result = server.getDatabase().createStatement().executeQuery(sql);
			while (result.next()) {
				// First column of each row followed by ';': ids 1, 2 and 4 give "1;2;4;", and no
				// rows give "".
				rows.append(result.getString(1)).append(';');
			}
		}
		return rows.toString();
	}

	private void serverUpdate(String sql) throws Exception {
		synchronized (server.getDatabase()) {
			server.getDatabase().createStatement().executeUpdate(sql);
		}
	}

	/** SYNC_ALL, then waits until the page sees the sync and its delta done and the condition holds. */
	private void syncAll(Callable<Boolean> done) throws Exception {
		assertEquals("Sync Initiated", answer("SYNC_ALL"));
		// All three must hold on the same poll: the caller's condition, no sync in progress, and
		// the delta files reported done.
		assertTrue(until(() -> done.call() && "[\"NO\"]".equals(answer("CHECK_SYNC_INPROGRESS"))
				&& "true".equals(answer("DOWNLODING_DELTA_FILE_COUNT"))));
	}

	private void syncAll() throws Exception {
		// Done when no queue row is still Pending: an empty result is "[]", which has no "id".
		syncAll(() -> !local("select id from af_db_operation_queue where status='Pending'").contains("id"));
	}

	private NetworkInfo network(NetworkInfo info) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo old = manager.getActiveNetworkInfo();
		// A null network makes the app see itself offline; the old one is returned for the caller
		// to restore.
		shadowOf(manager).setActiveNetworkInfo(info);
		return old;
	}

	@Test
	public void unzipMicroAppDownloadsAndUnpacksBothKinds() throws Exception {
		Harness.Callback online = call("BOSEnginePlugin", "UNZIP_MICROAPP", "", server.getBaseUrl() + "/apps/po.zip", "",
				"Online", "{\"appsKey\":\"po\",\"startPageId\":\"index.html\",\"version\":\"2\"}");
		// Waits until the latest answer is 101; the earlier answers kept the callback open.
		assertTrue(Harness.waitFor(() -> "101".equals(online.message())));
		assertTrue(online.results.size() > 1 && online.results.get(0).getKeepCallback());
		assertTrue(new File(files, "po/sync.xml").isFile());
		// The meta JSON lands in af_offline_apps with version 2 and app_type Online.
		assertTrue(local("select * from af_offline_apps").contains("\"version\":\"2\",\"app_type\":\"Online\""));

		// The offline kind answers ["success",""] and unpacks under the given key off.
		assertEquals("[\"success\",\"\"]",
				answer("UNZIP_MICROAPP", "off", server.getBaseUrl() + "/apps/po.zip", "", "Offline"));
		assertTrue(new File(files, "off/systems.xml").isFile());
		// the text in the user's language; a blank line in the English file is passed over
		File en = new File(files, "appContents/Language_en.txt");
		File admin = new File(files, "appContents/Language_admin.txt");
		Files.writeString(en.toPath(), "\nNOINT\tNo internet connection.Please try again later.\n");
		Files.writeString(admin.toPath(), "NOINT\tPas de connexion.\n");
		try {
			// The answer's second element is then the NOINT text from Language_admin.txt, while
			// the English file starts with a blank line.
			assertEquals("[\"success\",\"Pas de connexion.\"]",
					answer("UNZIP_MICROAPP", "off", server.getBaseUrl() + "/apps/po.zip", "", "Offline"));
		} finally {
			// Removed so these files don't reach later tests.
			en.delete();
			admin.delete();
		}

		Harness.Callback failed = call("BOSEnginePlugin", "UNZIP_MICROAPP", "", server.getBaseUrl() + "/apps/none.zip",
				"", "Online", "{\"appsKey\":\"none\",\"startPageId\":\"index.html\",\"version\":\"1\"}");
		// A missing zip answers an error as its first result.
		assertEquals("[\"error\",\"Download Failed.\"]", first(failed));
		// once the download task has ended: no progress after the error
		Harness.waitForSyncQueue();
		// After the wait the error is still the only result, and no app row was stored.
		assertEquals(1, failed.results.size());
		assertEquals("[]", local("select * from af_offline_apps where appkey='none'"));
	}

	@Test
	public void downloadsAnswerTheirOwnCallsWhileThePageCallsAgain() throws Exception {
		Harness.Callback unzip = call("BOSEnginePlugin", "UNZIP_MICROAPP", "off", server.getBaseUrl() + "/apps/po.zip", "",
				"Offline");
		Harness.Callback download = call("BOSEnginePlugin", "DOWNLOAD_FILE", server.getBaseUrl() + "/apps/", "", "po",
				new JSONArray().put("index.html").put("systems.xml"));
		// Asked while both run, DOWNLODING_FILE_COUNT reports 0 done of the 2 listed names; each
		// call then gets its own answer on its own callback.
		assertEquals("0&2", answer("DOWNLODING_FILE_COUNT"));
		assertEquals("[\"success\",\"\"]", first(unzip));
		assertEquals("1&2", first(download));
	}

	@Test
	public void syncAllSendsEachQueuedRowThenDownloadsTheDelta() throws Exception {
		install();
		serverUpdate("update PurchaseOrder set vendor='Globex & Sons 5%' where id=2");
		// Taken before the sync so its events stay queued for the assertions below.
		NativeToJsMessageQueue js = jsQueue();
		syncAll(() -> local("select vendor from po_PurchaseOrder").contains("Initech"));
		assertTrue(js.popAndEncodeAsJs().contains("DownloadCompleted"));

		// Offline, the four actions below are queued instead of sent.
		NetworkInfo online = network(null);
		bos(create("Umbrella"));
		bos(query("fdbUpdate", "update PurchaseOrder set status='Approved' where id=2"));
		bos(query("fdbDelete", "delete from PurchaseOrder where id=3"));
		bos(action("bosService", in("$Bosname", "approve") + in("$Prjname", "po") + in("$Lane_Type", "5002") + in("id", "1"),
				""));
		// With queued items for app 7 this answers true; after the sync it answers false.
		assertEquals("true", answer("CHECK_AVAILABLE_SYNC_ITEM", "7"));
		network(online);
		syncAll();

		// Order 3 was deleted and the created row got id 4 from the server.
		assertEquals("1;2;4;", server("select id from PurchaseOrder order by id"));
		assertEquals("Approved;", server("select status from PurchaseOrder where id=2"));
		assertEquals("po.approve;", server("select bosname from af_bos_calls where params like '%\"id\":\"1\"%'"));
		// the server's key of the new row stored on the device
		assertTrue(local("select id from po_PurchaseOrder where vendor='Umbrella'").contains("\"id\":4"));
		assertEquals("[]", local("select id from af_db_operation_queue where status!='success'"));
		assertEquals("false", answer("CHECK_AVAILABLE_SYNC_ITEM", "7"));
		String events = js.popAndEncodeAsJs();
		// 'success':4 matches the four queued operations that were sent.
		assertTrue(events.contains("syncStatus") && events.contains("UploadCompleted") && events.contains("'success':4"));
	}

	private NativeToJsMessageQueue jsQueue() throws Exception {
		Field field = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
		field.setAccessible(true);
		NativeToJsMessageQueue queue = (NativeToJsMessageQueue) field.get(Harness.webView(activity));
		// keeps the page's messages (no page script runs here to take them)
		queue.setBridgeMode(0);
		return queue;
	}

	@Test
	public void syncAllMasterAndDownloadBulkApplyTheSqlDump() throws Exception {
		install();
		MyApplication app = (MyApplication) activity.getApplication();
		// (its two answers come in the order of the threads)
		call("BOSEnginePlugin", "SYNC_ALL_MASTER");
		// Done when the bulk flag is cleared and the dumped Vendor table has rows; the call's own
		// answers are not read.
		assertTrue(Harness.waitFor(() -> !app.isBulkSyncInProgress() && local("select name from Vendor").contains("Acme")));
		assertTrue(local("select tableNames from af_master_table").contains("Vendor"));

		Harness.Callback bulk = call("BOSEnginePlugin", "DOWNLOAD_BULK");
		// The flag is set as soon as DOWNLOAD_BULK returns; the second call, made while it is set,
		// gets no answer.
		assertTrue(app.isBulkSyncInProgress());
		// a second request while one runs is not started
		Harness.Callback second = call("BOSEnginePlugin", "DOWNLOAD_BULK");
		assertTrue(Harness.waitFor(() -> !app.isBulkSyncInProgress()));
		assertTrue(second.results.isEmpty());
		// The last answer reports completion at progress 100, while the first answer kept the
		// callback open.
		assertEquals("{\"type\":\"applist\",\"status\":\"Completed\",\"progress\":100}", bulk.message());
		assertTrue(bulk.results.get(0).getKeepCallback());
		assertTrue(local("select vendor from po_PurchaseOrder").contains("Initech"));
	}

	@Test
	public void bosActionsDownloadFromTheServer() throws Exception {
		install();
		// Bulk data restricted by the where clause, with a child action that downloads a file into
		// the app's attachments folder.
		String bulk = action("fdbBulkData", in("$Query", "po") + in("$Table", "PurchaseOrder") + in("$Where", "status='Open' and vendor like '%e%'"),
				"<child>" + action("downloadFile", in("File", "/Upload/terms.txt"), "") + "</child>");
		first(bos(bulk));
		// Only orders 1 and 2 match the where clause.
		assertEquals("[{\"id\":1},{\"id\":2}]", local("select id from po_PurchaseOrder order by id"));
		assertEquals("Pay within 30 days.",
				new String(Files.readAllBytes(new File(files, "po/attachments/Upload/terms.txt").toPath()), StandardCharsets.UTF_8));

		// another device deletes order 2 and adds one
		HttpURLConnection other = (HttpURLConnection) new URL(server.getBaseUrl() + "/dataUpload").openConnection();
		other.setDoOutput(true);
		// A form post as another device sends it: action Delete with the query URL-encoded, %3D
		// standing for '='.
		other.getOutputStream().write("action=Delete&Query=delete+from+PurchaseOrder+where+id%3D2".getBytes());
		assertEquals(200, other.getResponseCode());
		serverUpdate("insert into PurchaseOrder values(9, 'Hooli', 5, 'Open')");
		serverUpdate("update PurchaseOrder set vendor='Acme & Co' where id=1");
		// a query whose first column is AF_DATETIME, with characters a form must encode
		first(bos(action("fdbOfflineList", in("$Query", "select now() AF_DATETIME, id, vendor, amount, status from PurchaseOrder"
				+ " where vendor like '%'") + in("$Table", "PurchaseOrder"), "")));
		// The listing replaces the device rows: 2 is gone, 9 arrives and 1 carries the changed
		// vendor.
		assertEquals("[{\"id\":1},{\"id\":3},{\"id\":9}]", local("select id from po_PurchaseOrder order by id"));
		assertEquals("[{\"vendor\":\"Acme & Co\"}]", local("select vendor from po_PurchaseOrder where id=1"));
		// rows the device's table cannot take
		serverUpdate("alter table PurchaseOrder add note varchar(20)");
		// Once the server's table gains a column, the listing fails.
		assertEquals("Sync Failed", first(bos(OFFLINE_LIST)));
	}

	@Test
	public void aFailedDownloadKeepsTheRowsItWouldHaveReplaced() throws Exception {
		install();
		String bulk = action("fdbBulkData", in("$Query", "po") + in("$Table", "PurchaseOrder") + in("$Where", "status='Open'"), "");
		first(bos(bulk));
		// with the app's preferences set, a download replaces the table; the session has expired
		call("BOSEnginePlugin", "SAVE_APP_PERFERENCES", "7", "region=EU", "po");
		// The server now demands a key the app doesn't send, so both downloads fail and each
		// leaves rows 1 and 2 as they were.
		server.setAuthKey("secret");
		for (String action : new String[] { bulk, OFFLINE_LIST }) {
			assertEquals("Sync Failed", first(bos(action)));
			assertEquals("[{\"id\":1},{\"id\":2}]", local("select id from po_PurchaseOrder order by id"));
		}
	}

	@Test
	public void downloadFileAndUploadFile() throws Exception {
		install();
		new File(files, "po/index.html").delete();
		new File(files, "po/systems.xml").delete();
		// The answer counts downloaded files against the 3 names given: 2&3 at first, 3&3 later.
		assertEquals("2&3", answer("DOWNLOAD_FILE", server.getBaseUrl() + "/apps/", "", "po",
				new JSONArray().put("index.html").put("resources/js/ios/skipped.js").put("systems.xml")));
		assertTrue(Harness.waitFor(() -> new File(files, "po/systems.xml").isFile()));
		assertTrue(new File(files, "po/index.html").isFile());
		assertTrue(until(() -> "3&3".equals(answer("DOWNLODING_FILE_COUNT"))));

		File photo = new File(activity.getCacheDir(), "photo.jpg");
		Files.write(photo.toPath(), "JPEG".getBytes(StandardCharsets.UTF_8));
		// UPLOAD_FILE moves the cached photo into po/attachments under the name it returns,
		// /Upload/photo_ followed by digits, and queues the upload for the next sync.
		String name = answer("UPLOAD_FILE", "", "po", "file://" + photo.getAbsolutePath());
		assertTrue(name, name.matches("/Upload/photo_\\d+\\.jpg"));
		assertFalse(photo.exists());
		assertTrue(new File(files, "po/attachments" + name).isFile());
		syncAll();
		// The server stored the photo's bytes under the returned name.
		assertEquals("JPEG;", server("select utf8tostring(data) from af_files where file='" + name + "'"));
		assertEquals("[{\"status\":\"success\"}]", local("select status from af_db_operation_queue where operation='Upload'"));
	}

	@Test
	public void requestQueueListsCancelsAndSyncs() throws Exception {
		install();
		// Two requests queued directly; GET_SYNC_DATA lists them as ids 1 and 2 in order, with the
		// same list from either plugin.
		QueueManager.add(new JSONArray().put("id=t&appkey=po"), activity, "4", "", "Create");
		QueueManager.add(new JSONArray().put("id=u&appkey=po"), activity, "5", "", "Update");
		String list = answer("GET_SYNC_DATA");
		assertTrue(list, list.matches("\\[\\{\"id\":1,\"db_operation\":\"Create\".*\\{\"id\":2,\"db_operation\":\"Update\".*"));
		assertEquals(list, first(call("SyncRequest", "GET_SYNC_DATA")));
		assertEquals("", answer("SYNC_BY_REQUEST", "1"));
		assertEquals("", answer("CANCEL_SYNC_DATA", "1", "4", "Create"));
		assertEquals("", first(call("SyncRequest", "SYNC_BY_REQUEST")));
		// After the sync and cancel calls, which answer empty strings, only request 2 is left.
		assertEquals("[{\"id\":2}]", local("select id from af_request_queue"));
	}

	@Test
	public void aQueuedBosCallIsSentWithThePasswordsStoredSinceItWasQueued() throws Exception {
		install();
		answer("SAVE_APP_SYSTEMS", "<systems><system><name>PO</name><password>true</password></system></systems>", "off", "po");
		NetworkInfo online = network(null);
		first(bos(action("bosService", in("$Bosname", "approve") + in("$Prjname", "po") + in("$Lane_Type", "5002"), "")));
		// The password arrives only after the call was queued, yet the sync sends pw1 with it.
		answer("UPDATE_PENDING_BOS_SYSTEMS", "[{\"name\":\"PO\",\"password\":\"pw1\"}]", "[\"7\"]");
		network(online);
		syncAll();
		assertTrue(server("select params from af_bos_calls").contains("<password>pw1<\\/password>"));
		// an app whose row has no systems yet posts none
		QueueManager.updateQueue("update af_offline_apps set systems=null where app_id=?", new String[] { "7" }, activity);
		network(null);
		first(bos(action("bosService", in("$Bosname", "approve") + in("$Prjname", "po") + in("$Lane_Type", "5002"), "")));
		network(online);
		syncAll();
		assertTrue(server("select params from af_bos_calls").contains("\"systems\":\"\""));
	}

	@Test
	public void aRowTheServerRefusedDoesNotMakeTheDeltaInsertAgain() throws Exception {
		install();
		NetworkInfo online = network(null);
		// too long for the server's column: the create gets 521 and the row keeps no server key
		bos(action("fdbCreate", in("$Name", "PurchaseOrder") + in("vendor", "Umbrella") + in("amount", "1")
				+ in("status", "Approved by the board of directors"), ""));
		network(online);
		// The first sync also brings the server's rows down; the second must not add the refused
		// row again.
		syncAll(() -> local("select vendor from po_PurchaseOrder").contains("Initech"));
		syncAll();
		// The where leaves out the refused row, whose id stays null; ids 1, 2 and 3 once each show
		// nothing was inserted twice.
		assertEquals("[{\"id\":1},{\"id\":2},{\"id\":3}]", local("select id from po_PurchaseOrder where id is not null order by id"));
	}

	@Test
	public void unauthorizedAnswersReachThePageAndLeaveTheQueue() throws Exception {
		install();
		server.setAuthKey("secret");
		// The app's auth key no longer matches the server's, so the queued create cannot be sent.
		call("BOSEnginePlugin", "PUT_PARAM", "authKey", "expired");
		NetworkInfo online = network(null);
		bos(create("Umbrella"));
		network(online);
		// Done at once: the create is expected to stay Pending.
		syncAll(() -> true);
		assertEquals("[{\"status\":\"Pending\"}]", local("select status from af_db_operation_queue"));
		Harness.Callback bulk = call("BOSEnginePlugin", "DOWNLOAD_BULK");
		// Waits for the final answer, the one that doesn't keep the callback.
		assertTrue(Harness.waitFor(() -> bulk.last() != null && !bulk.last().getKeepCallback()));
		assertEquals("Download Failed.", bulk.message());
		assertEquals("Sync Failed", first(bos(OFFLINE_LIST)));
		// a failed sync leaves the app to be installed again
		assertEquals("[{\"status\":\"\"}]", local("select status from af_offline_apps"));

		// With the matching key the same queued create reaches the server as id 4.
		call("BOSEnginePlugin", "PUT_PARAM", "authKey", "secret");
		syncAll();
		assertEquals("4;", server("select id from PurchaseOrder where vendor='Umbrella'"));
	}

	@Test
	public void anUpdateOfAChangedRowIsAConflictUntilTheServerResolvesIt() throws Exception {
		install();
		syncAll(() -> local("select vendor from po_PurchaseOrder").contains("Initech"));
		// The server changes order 1 after the device has it, so the device's update meets a
		// changed row.
		serverUpdate("update PurchaseOrder set amount=1300 where id=1");
		NetworkInfo online = network(null);
		bos(query("fdbUpdate", "update PurchaseOrder set status='Approved' where id=1"));
		// too long for the server's column: it answers 521
		bos(query("fdbUpdate", "update PurchaseOrder set status='Approved by the board of directors' where id=2"));
		network(online);
		syncAll();
		// Neither update was applied on the server.
		assertEquals("Open;Open;", server("select status from PurchaseOrder where id<3 order by id"));
		JSONArray conflicts = new JSONArray(local("select guid,conflictdata from af_db_operation_queue where status='conflict'"));
		// The conflict keeps the server's amount for order 1 and the server's message for order 2.
		assertEquals("1300.0", new JSONObject(conflicts.getJSONObject(0).getString("conflictdata")).getString("amount"));
		assertTrue(new JSONObject(conflicts.getJSONObject(1).getString("conflictdata")).getString("Message").contains("too long"));
		// the delta leaves a row in conflict as it is on the device
		assertTrue(local("select amount from po_PurchaseOrder where id=1").contains("1200.5"));
		assertEquals("true", answer("CHECK_AVAILABLE_SYNC_ITEM", "7"));

		// Marking the first conflict's guid resolved on the server lets the next sync take the
		// server's amount; order 2 stays in conflict.
		serverUpdate("insert into af_resolved values('" + conflicts.getJSONObject(0).getString("guid") + "')");
		syncAll(() -> local("select amount from po_PurchaseOrder where id=1").contains("1300"));
		assertEquals("[{\"id\":2}]", local("select id from af_db_operation_queue where status='conflict'"));
	}

	@Test
	public void aCreateWhoseRowIsGoneIsNotSentAndOnlineChangesGoAtOnce() throws Exception {
		install();
		NetworkInfo online = network(null);
		bos(create("Umbrella"));
		// The create and the delete of the same offline row: neither reaches the server.
		bos(query("fdbDelete", "delete from PurchaseOrder where vendor='Umbrella'"));
		bos(action("bosService", in("$Bosname", "approve") + in("$Prjname", "po") + in("$Lane_Type", "5002"), ""));
		network(online);
		syncAll();
		// No id above 3 exists on the server.
		assertEquals("", server("select id from PurchaseOrder where id>3"));
		// the queued call of another table is sent in the same run
		assertEquals("po.approve;", server("select bosname from af_bos_calls"));
		assertEquals("[]", local("select id from af_db_operation_queue where status!='success'"));

		// online, the BOS that queues a change starts the sync itself
		bos(create("Hooli"));
		// No SYNC_ALL is called here; the row still reaches the server.
		assertTrue(until(() -> server("select vendor from PurchaseOrder").contains("Hooli")));
	}
}
