/*
 * Drives BOSEnginePlugin's local actions through Harness.call with JSON arguments, the way the
 * page sends them, then checks the plugin's first answer and reads the SQLite tables back through
 * the plugin's own database wrapper. Before each test, install starts the test server, starts the
 * activity, loads the configuration tables, records which tables exist, and installs app 7. Upload
 * results and sync times are written directly through QueueManager, so no test needs a real upload
 * or delta download. Each test starts from a freshly installed app and the test server is stopped
 * afterwards.
 */
package com.telvinia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.telvinia.dbapi.AFDBApiWrapper;
import com.telvinia.poapproval.Harness;
import com.telvinia.poapproval.appsFreedom;
import com.telvinia.queue.QueueManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import standin.StandInServer;

/** BOSEnginePlugin's local jobs, called as the page calls them, on the test app "po" (app id 7) installed. */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {

	/**
	 * Started in install and stopped in stop, so each test gets its own server.
	 */
	private StandInServer server;
	private appsFreedom activity;
	private Context context;
	/** The tables after LOAD_CONFIG_TABLES alone. */
	private String configTables;

	@Before
	public void install() throws Exception {
		// The server must start before the activity, because startServer writes the container
		// launch URL into the package metadata the app reads when it starts.
		server = Harness.startServer();
		activity = Harness.startApp();
		context = activity.getApplicationContext();
		Harness.loadConfigTables(activity);
		// The table list is taken after LOAD_CONFIG_TABLES and before installApp, so configTables
		// holds only what the configuration script creates. installApp runs LOAD_CONFIG_TABLES
		// once more before installing.
		configTables = db("SELECT", "select name from sqlite_master where type='table'").toString();
		Harness.installApp(activity, server);
	}

	@After
	public void stop() {
		// Releases the server's port so the next test's server can start.
		server.stop();
	}

	/** The first answer the page gets ("error:" before an error's message), null if none. */
	static String first(Harness.Callback callback) {
		// Null means the plugin never answered, even after the looper ran, which lets a test tell
		// no answer apart from an empty success message "".
		if (callback.results.isEmpty()) {
			return null;
		}
		PluginResult result = callback.results.get(0);
		// getStatus returns an int, so it is compared with the ordinal. An OK result with message
		// "" gives "", and an error with message "x" gives "error:x".
		return (result.getStatus() == PluginResult.Status.OK.ordinal() ? "" : "error:") + result.getStrMessage();
	}

	private String call(String action, Object... args) throws Exception {
		// The varargs become the page's JSON array: call("CLEAR_APP_DATA", "7", "po") passes
		// ["7","po"]. The main looper is idled before reading, so answers the plugin posts there
		// are already in the callback.
		Harness.Callback callback = Harness.call(activity, "BOSEnginePlugin", action, new JSONArray(args).toString());
		Harness.idle();
		return first(callback);
	}

	/** JSON written with single quotes. */
	static String j(String json) {
		// Every apostrophe becomes a double quote, so values written this way cannot contain an
		// apostrophe.
		return json.replace('\'', '"');
	}

	private JSONArray db(String action, String sql, String... binds) {
		// A new wrapper is opened for each statement and closed in finally, even when doExecute
		// throws.
		AFDBApiWrapper db = BOSEnginePlugin.getDB(context);
		try {
			return db.doExecute(action, sql, binds);
		} finally {
			db.closeDatabase();
		}
	}

	private static String daysAgo(int days) {
		// The multiplication is done in long, so no day count overflows int. daysAgo(2) gives the
		// local time 172800000 ms before now, in the same pattern as created_on.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86400000L));
	}

	/** Sets the app's last sync time as the delta download does. */
	private void synced(String when) {
		// Only app 7's row is changed. The value is read back by APP_UPDATED_TIME and by the data
		// validity check.
		QueueManager.updateQueue("update af_offline_apps set updated_on=? where app_id=?", new String[] { when, "7" },
				context);
	}

	private static String attributes(String syncInterval, String validity) {
		// attributes("15", "2") gives
		// {"offline_bos":"po.syncOrders","sync_interval":"15","data_validity":"2"}. An empty
		// string leaves that setting to the plugin's default.
		return j("{'offline_bos':'po.syncOrders','sync_interval':'" + syncInterval + "','data_validity':'" + validity
				+ "'}");
	}

	private JSONObject catalogueRow(String appId) throws Exception {
		// Throws JSONException when app_id has no catalogue row.
		return db("SELECT", "select * from af_offline_apps where app_id=?", appId).getJSONObject(0);
	}

	@Test
	public void schemaAppTablesAndSecretToken() throws Exception {
		// JSONArray.toString puts each name in double quotes, so the check needs the whole name in
		// quotes and does not match just a prefix of another name.
		for (String table : new String[] { "af_offline_apps", "af_configuration", "af_bos_status",
				"af_db_operation_queue", "af_request_queue", "app_preferences", "offline_bos_info" }) {
			assertTrue(table, configTables.contains("\"" + table + "\""));
		}
		// This query is not limited by type. The app's own table carries the app key "po" as its
		// prefix.
		assertTrue(db("SELECT", "select name from sqlite_master").toString().contains("po_PurchaseOrder"));
		JSONObject po = catalogueRow("7");
		// These are the values installApp passed to LOAD_APP_TABLES: name, key, start page and
		// version 1.
		assertEquals("Purchase orders|po|index.html|1", po.getString("appname") + "|" + po.getString("appkey") + "|"
				+ po.getString("startpage") + "|" + po.getString("version"));
		assertEquals("", call("STORE_SECRET_TOKEN", j("{'tenantid':'t1','secrettoken':'s3cret'}")));
		assertEquals(j("[{'tenant_id':'t1','secret_token':'s3cret'}]"),
				db("SELECT", "select tenant_id,secret_token from af_configuration").toString());
	}

	@Test
	public void appCatalogue() throws Exception {
		// The server list holds app 8, which is new, and app 7, which is already installed and is
		// listed with name Orders and version 3.
		assertEquals("", call("SYNC_APP_LIST", j("[{'appsId':'8','appName':'Invoices','startPageId':'inv.html',"
				+ "'appsKey':'inv','projectId':'1','projectName':'P','version':'2'},{'appsId':'7','appName':'Orders',"
				+ "'startPageId':'index.html','appsKey':'po','projectId':'1','projectName':'P','version':'3'}]")));
		// The arguments go by position: app id 9, name Stock, key st, start page st.html, version
		// 1.
		assertEquals("", call("ADD_APP_IN_OFFLINE_APPS_TABLE", "", "9", "Stock", "st", "", "st.html", "1"));
		JSONArray apps = new JSONArray(call("GET_OFFLINE_APPS"));
		assertEquals(3, apps.length());
		// App 7 takes the listed name Orders but keeps status Installed and its installed version
		// 1, not the listed 3.
		assertEquals("Orders Installed 1", apps.getJSONObject(0).getString("appname") + " "
				+ apps.getJSONObject(0).getString("status") + " " + apps.getJSONObject(0).getString("version"));
		JSONObject invoices = apps.getJSONObject(1);
		assertEquals("YetToDownload", invoices.getString("status"));
		// A newly listed app gets a created_on timestamp in yyyy-MM-dd HH:mm:ss form.
		assertTrue(invoices.getString("created_on").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("YES", call("OFFLINE_APP_EXISTS"));
		// App 8 is marked Installed without any download, and the answer shows its stored systems
		// as an empty element.
		assertEquals("<systems></systems>",
				new JSONArray(call("UPDATE_OFFLINE_APPS_TABLE", "8", "Installed", "inv")).getJSONObject(0).getString("systems"));

		// The leading space is part of the plugin's answer.
		assertEquals(" DB Script successfully Inserted.", call("INSERT_SELECT_QUERIES", "7", "select * from PurchaseOrder"));
		// Besides storing sync_bos without the "po." prefix, this schedules a repeating alarm from
		// sync_interval.
		assertEquals("", call("STORE_OFFLINE_APP_ATTR", attributes("15", "2"), "7", "index.html"));
		assertEquals("syncOrders", catalogueRow("7").getString("sync_bos"));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// Fifteen minutes in milliseconds is 15 × 60000 = 900000.
		assertEquals(15 * 60000, alarm.interval);
		Intent sync = shadowOf(alarm.operation).getSavedIntent();
		// The alarm's intent carries the app id and, as appTitle, the start page that was passed
		// as the third argument.
		assertEquals("7 index.html", sync.getStringExtra("appId") + " " + sync.getStringExtra("appTitle"));
		assertEquals("", call("SAVE_APP_CONFIG_DATA", j("[{'app_id':'7','sync_interval':'30'}]")));
		// The saved strings come back as numbers, joined with the app's name from the catalogue.
		assertEquals(j("{'app_id':7,'sync_interval':30,'appname':'Orders'}"),
				new JSONArray(call("LOAD_APP_CONFIG_DATA")).getJSONObject(0).toString());

		String now = BOSEnginePlugin.getTodayDate();
		synced(now);
		// Reads back exactly the updated_on value that synced wrote.
		assertEquals(now, call("APP_UPDATED_TIME", "7"));
		// the delta download of the apps with select scripts runs to its end
		((BOSEnginePlugin) Harness.plugin(activity, "BOSEnginePlugin")).deltaDownload();
		// deltaDownload is called on the plugin instance directly. Its answer here comes back as
		// "true".
		assertEquals("true", call("DOWNLODING_DELTA_FILE_COUNT"));
		// An empty answer means the data is still valid, because the sync time was set to now.
		assertEquals("", call("CHECK_APP_DATA_VALIDITY", "7"));
		db("INSERT", "insert into po_PurchaseOrder(id,vendor) values(?,?)", "1", "Acme");
		// The trailing arguments are the queue row's record id and BOS status id, both 1.
		QueueManager.addDBOperationQueue("7", "update PurchaseOrder set vendor='A' where id=1", "Update", context, "1",
				"po_PurchaseOrder", "false", "", "", "", "1", 1);
		// Clearing app 7 empties its table and the operation queue, and resets the last sync time
		// to "" (checked below).
		assertEquals("", call("CLEAR_APP_DATA", "7", "po"));
		assertEquals("[]", db("SELECT", "select * from po_PurchaseOrder").toString());
		assertEquals("[]", db("SELECT", "select * from af_db_operation_queue").toString());
		assertEquals("", call("APP_UPDATED_TIME", "7"));

		// A new version of app 7: afterwards its files folder and its table are gone, and its
		// status is emptied.
		assertEquals("", call("UPDATE_VERSION_DATA_AF_TABLE", j("{'appsKey':'po','appsId':'7','startPageId':'index.html',"
				+ "'appDescription':'Orders to approve','projectName':'P','version':'4'}")));
		assertFalse(new File(activity.getExternalFilesDir(null), "po").exists());
		assertFalse(db("SELECT", "select name from sqlite_master").toString().contains("po_PurchaseOrder"));
		JSONObject po = catalogueRow("7");
		assertEquals("|4|Orders to approve", po.getString("status") + "|" + po.getString("version") + "|"
				+ po.getString("app_description"));
		assertEquals("file://" + activity.getExternalFilesDir(null).getAbsolutePath(), call("GET_APP_DIR"));
	}

	@Test
	public void conflictsAndQueueStatus() throws Exception {
		for (String id : new String[] { "1", "2", "3" }) {
			// Every row is flagged AF_IS_MODIFIED, as a local edit would leave it.
			db("INSERT", "insert into po_PurchaseOrder(id,vendor,amount,status,AF_IS_MODIFIED) values(?,?,?,?,?)", id,
					"Vendor" + id, "10.5", "Approved", "true");
		}
		// The returned id links the three queue rows below to one BOS status row.
		int bos = QueueManager.addBosStatus("approve", "7", context);
		for (String id : new String[] { "1", "2", "3" }) {
			// The queue ids come out as 1, 2 and 3 in insertion order, and the reports below rely
			// on this.
			QueueManager.addDBOperationQueue("7", "update PurchaseOrder set status='Approved' where id=" + id, "Update",
					context, id, "po_PurchaseOrder", "false", "", "", "", id, bos);
		}
		// the upload: the server answers 409 with its row for the first, 200 for the second; the third waits
		QueueManager.updateDBOperationQueue("conflict", "1", context, "yes",
				j("{'id':'1','vendor':'Vendor1','amount':'10.50','status':'Rejected'}"), "");
		QueueManager.updateDBOperationQueue("success", "2", "2", context);

		// The report joins each unsucceeded queue row with its device record. Row 2, which
		// succeeded, is left out, so conflict comes first and the pending row 3 second.
		JSONArray report = new JSONObject(call("GET_CONFLICT_REPORT", "7")).getJSONArray("conflict_records");
		assertEquals(2, report.length());
		assertEquals("conflict 1 Vendor1", report.getJSONObject(0).getString("type") + " "
				+ report.getJSONObject(0).getString("queueid") + " " + report.getJSONObject(0).getString("vendor"));
		assertEquals("Pending 3", report.getJSONObject(1).getString("type") + " " + report.getJSONObject(1).getString("queueid"));
		// App id "0" gives the same report here, since app 7 is the only app with queued rows.
		assertEquals(report.toString(), new JSONObject(call("GET_CONFLICT_REPORT", "0")).getJSONArray("conflict_records").toString());
		// Two matches the two queue rows that have not succeeded.
		assertEquals(2, new JSONArray(call("GET_OFFLINE_APPS", "sync")).getJSONObject(0).getInt("sync_count"));

		// The BOS status row now reads conflict and carries the app's catalogue name and key.
		assertEquals(j("{'conflict_bosstatus_data':[{'id':" + bos + ",'bosName':'approve','appid':'7','status':'conflict',"
				+ "'appname':'Purchase orders','appkey':'po'}]}"), call("CONFLICT_BOS_STATUS_DETAIL"));
		JSONObject detail = new JSONObject(call("CONFLICT_RECORD_DETAIL", "" + bos)).getJSONArray("conflict_record_detail")
				.getJSONArray(0).getJSONObject(0);
		// fm_data is the server's row as stored with the conflict.
		assertEquals("Rejected", detail.getJSONObject("fm_data").getString("status"));
		JSONObject device = detail.getJSONObject("device_data");
		// device_data is the local record, together with its table name and queue id. It is sent
		// back unchanged below, apart from the vendor.
		assertEquals("1 po_PurchaseOrder 1", device.getString("ID") + " " + device.getString("tablename") + " "
				+ device.getString("queueid"));
		JSONArray succeeded = new JSONObject(call("SUCCESS_PENDING_DATA", "" + bos, "success"))
				.getJSONArray("success_pending_data");
		assertEquals("2 po", succeeded.getJSONObject(0).getString("id") + " " + succeeded.getJSONObject(0).getString("appkey"));
		// Asking for "success" returns only row 2, with the app key attached.
		assertEquals(1, succeeded.length());
		JSONArray statuses = new JSONObject(call("SUCCESS_PENDING_BOSSTATUS_DATA")).getJSONArray("success_pending_bosstatus_data");
		// The first two entries of the list read Pending and then success.
		assertEquals("Pending success", statuses.getJSONObject(0).getString("status") + " "
				+ statuses.getJSONObject(1).getString("status"));

		// the user keeps the device's record with a new vendor: the page sends device_data back
		device.put("vendor", "Vendor One");
		// Submitting keeps the device's values: the table row gets the new vendor, and queue row 1
		// is rewritten as a full update.
		assertEquals("", call("SUBMIT_CONFLICT_DATA", device.toString()));
		assertEquals("Vendor One", db("SELECT", "select vendor from po_PurchaseOrder where id=1").getJSONObject(0)
				.getString("vendor"));
		JSONObject queued = db("SELECT", "select * from af_db_operation_queue where id=1").getJSONObject(0);
		// The rebuilt query takes every field from device_data, so amount is the device's 10.5,
		// not the server's 10.50. forceupdate becomes true and the row goes back to Pending.
		assertEquals("Pending true update PurchaseOrder set vendor='Vendor One',amount='10.5',status='Approved' where id=1",
				queued.getString("status") + " " + queued.getString("forceupdate") + " " + queued.getString("query"));
		// The BOS status leaves conflict and goes back to Pending with its queue row.
		assertEquals("Pending", db("SELECT", "select status from af_bos_status").getJSONObject(0).getString("status"));

		assertEquals("", call("CLEAR_SUCCEED_CONFLICT_DATA"));
		// Only the succeeded row 2 is removed. Rows 1 and 3 stay queued.
		assertEquals(j("[{'id':1},{'id':3}]"), db("SELECT", "select id from af_db_operation_queue").toString());
	}

	@Test
	public void eachConflictShowsItsOwnServerData() throws Exception {
		db("INSERT", "insert into po_PurchaseOrder(id,vendor,AF_IS_MODIFIED) values(?,?,?)", "1", "Vendor1", "true");
		int bos = QueueManager.addBosStatus("approve", "7", context);
		QueueManager.addDBOperationQueue("7", "update PurchaseOrder set status='Approved' where id=1", "Update", context, "1",
				"po_PurchaseOrder", "false", "", "", "", "1", bos);
		// A BOS call entry stores its JSON body in place of SQL, with the business object name as
		// its table.
		QueueManager.addDBOperationQueue("7", "{}", "BOS", context, "", "po.approve", "false", "", "", "", bos);
		// the upload: 409 with the server's row for the first, 521 with its message for the BOS call
		QueueManager.updateDBOperationQueue("conflict", "1", context, "yes", j("{'id':'1','status':'Rejected'}"), "");
		// For the BOS entry, the stored answer is the server's error object rather than a row.
		QueueManager.updateDBOperationQueue("conflict", "2", context, "yes", j("{'status':'error','Message':'Over budget'}"), "");
		JSONArray detail = new JSONObject(call("CONFLICT_RECORD_DETAIL", "" + bos)).getJSONArray("conflict_record_detail");
		// The detail arrays follow queue order: the record's conflict comes first and the BOS
		// call's second.
		assertEquals("Rejected", detail.getJSONArray(0).getJSONObject(0).getJSONObject("fm_data").getString("status"));
		assertEquals(j("{'status':'error','Message':'Over budget'}"),
				detail.getJSONArray(1).getJSONObject(0).getJSONObject("fm_data").toString());
	}

	@Test
	public void updateReminder() throws Exception {
		// Before any alert is set, app 7 at version 1 against a new version 2 answers true&yes.
		assertEquals("true&yes", call("CHECK_UPDATE_AVAILABLE", "7", "1", "2"));
		assertEquals("", call("SET_UPDATE_ALERT", "7", "po", "2"));
		// Setting the alert also stores the new version number in the catalogue.
		assertEquals("2", catalogueRow("7").getString("version"));
		assertEquals("true&no", call("CHECK_UPDATE_AVAILABLE", "7", "1", "2"));
		// The second alert for the same version answers forceupdate.
		assertEquals("forceupdate", call("SET_UPDATE_ALERT", "7", "po", "2"));
	}

	@Test
	public void reminderComesDailyForSixDaysOrSevenAlertsThenForcesTheUpdate() throws Exception {
		// The first alert. Its date is then moved back by 1, 6 and 7 days.
		call("SET_UPDATE_ALERT", "7", "po", "2");
		int[] days = { 1, 6, 7 };
		String[] answers = { "true&yes", "true&yes", "forceupdate&yes" };
		for (int i = 0; i < days.length; i++) {
			// With the alert date 1 or 6 days back the answer is true&yes, and at 7 days it
			// becomes forceupdate&yes.
			db("UPDATE", "update af_configuration set update_date=? where app_id=?", daysAgo(days[i]), "7");
			assertEquals(answers[i], call("CHECK_UPDATE_AVAILABLE", "7", "1", "2"));
		}
		// update_date stays seven days back from the loop above. Each further alert then answers
		// true&no until the seventh alert in all, counting the one at the start, after which the
		// check answers forceupdate&yes.
		for (int count = 6; count >= 1; count--) {
			call("SET_UPDATE_ALERT", "7", "po", "2");
			assertEquals("count " + count, count > 1 ? "true&no" : "forceupdate&yes",
					call("CHECK_UPDATE_AVAILABLE", "7", "1", "2"));
		}
	}

	@Test
	public void withoutReminderVersionsCompareAsWholeNumbers() throws Exception {
		call("ADD_APP_IN_OFFLINE_APPS_TABLE", "", "9", "Stock", "st", "", "st.html", "9");
		// 10 is taken as newer than 9, which a string comparison would not do.
		assertEquals("true&yes", call("CHECK_UPDATE_AVAILABLE", "9", "9", "10"));
		assertEquals("false&yes", call("CHECK_UPDATE_AVAILABLE", "9", "9", "9"));
		// A version with a fraction gives false&no.
		assertEquals("false&no", call("CHECK_UPDATE_AVAILABLE", "9", "9", "9.1"));
	}

	@Test
	public void dataExpiresWhenItsAgeReachesTheValidityDaysThirtyByDefault() throws Exception {
		// Validity is 2 days, so data synced 1 day ago is fresh and data synced 2 days ago is
		// expired.
		call("STORE_OFFLINE_APP_ATTR", attributes("", "2"), "7", "index.html");
		synced(daysAgo(1));
		assertEquals("", call("CHECK_APP_DATA_VALIDITY", "7"));
		synced(daysAgo(2));
		assertEquals("Expired", call("CHECK_APP_DATA_VALIDITY", "7"));
		// With validity left empty, 29 days stays fresh and 30 days expires.
		call("STORE_OFFLINE_APP_ATTR", attributes("", ""), "7", "index.html");
		synced(daysAgo(29));
		assertEquals("", call("CHECK_APP_DATA_VALIDITY", "7"));
		synced(daysAgo(30));
		assertEquals("Expired", call("CHECK_APP_DATA_VALIDITY", "7"));
	}

	@Test
	public void systemsAndSavedPasswords() throws Exception {
		// The value GET_APP_SYSTEMS returns is compared with the trimmed text of the app's
		// systems.xml in the server resources.
		String zipped = new String(Files.readAllBytes(new File("src/test/resources/server/apps/po/systems.xml")
				.toPath())).trim();
		assertEquals(zipped, new JSONObject(call("GET_APP_SYSTEMS", "po")).getString("systems"));
		assertEquals("", call("SAVE_APP_SYSTEMS", "<systems><system><name>PO</name><password>true</password></system>"
				+ "</systems>", "off", "po"));
		// a BOS call waits in the queue for the system's password
		QueueManager.addDBOperationQueue("7", "{}", "BOS", context, "", "approve", "false", "", "", "", 1);
		// The system whose password is "true" is listed as needing one, together with the app id
		// of the waiting call.
		assertEquals(j("[{'name':'PO','pwdreqd':'true','app_id':'7'}]"), call("GET_PENDING_BOS_SYSTEMS"));
		assertEquals("", call("UPDATE_PENDING_BOS_SYSTEMS", j("[{'name':'PO','password':'pw1'}]"), j("['7']")));
		// The given password replaces the "true" marker in the app's stored systems.
		assertEquals("<systems><system><name>PO</name><password>pw1</password></system></systems>",
				new JSONObject(call("GET_APP_SYSTEMS", "po")).getString("systems"));

		// With nothing saved, the answer is the empty string and not an empty array.
		assertEquals("", call("GET_SAVED_PASSWORDS"));
		assertEquals("", call("UPDATE_SAVED_PASSWORDS", j("[{'app_id':'7','systems':'<systems/>','reset':'no'}]")));
		JSONObject saved = new JSONArray(call("GET_SAVED_PASSWORDS")).getJSONObject(0);
		// Saving with reset "no" stores the systems with remember_me set to on.
		assertEquals("7 on <systems/>", saved.getString("app_id") + " " + saved.getString("remember_me") + " "
				+ saved.getString("systems"));
		call("UPDATE_SAVED_PASSWORDS", j("[{'app_id':'7','systems':'<systems/>','reset':'yes'}]"));
		// Saving with reset "yes" removes the entry again.
		assertEquals("", call("GET_SAVED_PASSWORDS"));
	}

	@Test
	public void paramsAndPreferences() throws Exception {
		// PUT_PARAM and PUT_PARAMS answer with different texts, which these assertions pin down.
		assertEquals("Authkey stored", call("PUT_PARAM", "authKey", "k1"));
		assertEquals("k1", call("GET_PARAM", "authKey"));
		assertEquals("success", call("PUT_PARAMS", "theme", "dark"));
		assertEquals("dark", call("GET_PARAMS", "theme"));
		assertEquals("", call("SAVE_APP_PERFERENCES", "7", "region=EU&limit=500", "po"));
		// The query string is split into a JSON object of its pairs.
		assertEquals(j("{'region':'EU','limit':'500'}"), call("GET_APP_PERFERENCES", "7", "po"));
		call("SAVE_APP_PERFERENCES", "7", "region=US", "po");
		// Saving again replaces the whole set, so limit is gone.
		assertEquals(j("{'region':'US'}"), call("GET_APP_PERFERENCES", "7", "po"));
		assertEquals("", call("LOAD_INITIAL_DATA", "home.html", "7"));
		// The start page passed to LOAD_INITIAL_DATA is what ApplicationData then returns for
		// APPID.
		assertEquals("home.html", first(Harness.call(activity, "ApplicationData", "GETDATA", "[\"APPID\"]")));
	}

	@Test
	public void screenStaysOnUntilReleased() throws Exception {
		assertEquals("", call("ACTIVE_SCREEN"));
		// ACTIVE_SCREEN holds a wake lock and RELEASE_SCREEN releases it.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals("", call("RELEASE_SCREEN"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
