/*
 * Runs business-object definitions through the BOSEnginePlugin EXECUTE_BOS action of a freshly
 * installed app "po", then checks the JSON the callback returns and the rows left in the app's
 * SQLite tables. Each test gets a new server and a new install in setUp, and tearDown waits for
 * the sync queue before stopping that server. Definitions are XML strings assembled from the
 * static helpers f, d, act, child and out. Expressions inside them are postfix token lists joined
 * by "&@".
 */
package com.telvinia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvinia.afengine.proxy.servlet.Executor;
import com.telvinia.dbapi.AFDBApiWrapper;
import com.telvinia.dbapi.SurrogateUpdate;
import com.telvinia.digest.Digest;
import com.telvinia.poapproval.Harness;
import com.telvinia.poapproval.MyApplication;
import com.telvinia.poapproval.appsFreedom;
import com.telvinia.sync.FMRequest;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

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

/** The jobs of EXECUTE_BOS, each run as the page runs it on the installed test app "po". */
@RunWith(RobolectricTestRunner.class)
public class ExecuteBosTest {

	/**
	 * Created per test, passed to installApp, and given by base URL to SAVE_APP_SYSTEMS in the
	 * rest test.
	 */
	private StandInServer server;
	private appsFreedom activity;

	@Before
	public void setUp() throws Exception {
		server = Harness.startServer();
		activity = install(server);
	}

	/** Starts the app on a new database (the external files folder outlives a test) and installs "po". */
	public static appsFreedom install(StandInServer server) throws Exception {
		new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "appsfreedom.sqlite").delete();
		appsFreedom activity = Harness.startApp();
		Harness.installApp(activity, server);
		return activity;
	}

	@After
	public void tearDown() throws Exception {
		// The queue is drained while the server it was started with is still running.
		Harness.waitForSyncQueue();
		server.stop();
	}

	/** EXECUTE_BOS as the page calls it: the query string, the URL-encoded definition, optionally BACKGROUND. */
	public static Harness.Callback call(appsFreedom activity, String query, String bos, boolean background) throws Exception {
		// Every call gets the same fixed id, class, format, method and appkey=po prefix, with the
		// test's query appended; the definition travels URL-encoded as the second argument.
		JSONArray args = new JSONArray().put("id=t&class=c&format=json&method=m&appkey=po&" + query)
				.put(URLEncoder.encode(bos, "UTF-8"));
		Harness.Callback cb = Harness.call(activity, "BOSEnginePlugin", "EXECUTE_BOS",
				(background ? args.put("").put("BACKGROUND") : args).toString());
		// Polls until the callback has a result; if waitFor gives up, the test fails here instead
		// of reading a null result.
		assertTrue(Harness.waitFor(() -> cb.last() != null));
		return cb;
	}

	public static String run(appsFreedom activity, String query, String bos) throws Exception {
		// Returns only the message of the last result; use call to see its status.
		return call(activity, query, bos, false).message();
	}

	/** A field with a name and a value (an expression or a reference). */
	public static String f(String name, String value) {
		// Only the value is escaped, because token lists contain "&@" and a bare & is not
		// well-formed XML: VALUE(a)&@INTEGER(1)&@ADD is embedded as
		// VALUE(a)&amp;@INTEGER(1)&amp;@ADD. Output tables also use f, with the column name as
		// both name and value.
		return "<field><name>" + name + "</name><value>" + value.replace("&", "&amp;") + "</value></field>";
	}

	/** A declared field: name, data type and further elements. */
	public static String d(String name, String type, String more) {
		// more goes in verbatim after dataType, for example a default <value> or sort flags.
		return "<field><name>" + name + "</name><dataType>" + type + "</dataType>" + more + "</field>";
	}

	/** An action: its tag, name, input fields, then output and children. */
	public static String act(String tag, String name, String inputs, String rest) {
		// rest follows </input> verbatim, so it carries an optional <output> and any number of
		// child elements, in order.
		return "<" + tag + "><name>" + name + "</name><input>" + inputs + "</input>" + rest + "</" + tag + ">";
	}

	public static String child(String action) {
		return "<child>" + action + "</child>";
	}

	/** An action output field: the action's value named by value goes to Output field target. */
	public static String out(String target, String value) {
		// Callers that map several values strip or extend this element's tags to merge the fields
		// into one <output>.
		return "<output><field><name>BOS$Output.$" + target + "</name><value>" + value + "</value></field></output>";
	}

	private JSONArray select(String sql) throws Exception {
		// A new wrapper for each query, closed in finally, so no connection is left open for the
		// next run.
		AFDBApiWrapper db = new AFDBApiWrapper((MyApplication) activity.getApplication());
		try {
			return db.doExecute("SELECT", sql, null);
		} finally {
			db.closeDatabase();
		}
	}

	private static String row(String table) {
		// Appends to table a row with code and qty from the Items row the enclosing repeater is
		// on.
		return act("row", "RW", f("$Table", "LIT(" + table + ")") + f("R.$code", "VALUE(BOS$Input.$Items$code)")
				+ f("R.$qty", "VALUE(BOS$Input.$Items$qty)"), "");
	}

	@Test
	public void definitionComputesItsOutput() throws Exception {
		// Cells are key=value pairs separated by a backslash and n. The repeater adds qty to sum
		// before the break test: A 2, B 7, C 8, D 12, then it breaks, so E is never read. A and B,
		// with qty above 1, go to Lines and Small.
		String items = "<table><row>code=A\\nqty=2</row><row>code=B\\nqty=5</row><row>code=C\\nqty=1</row>"
				+ "<row>code=D\\nqty=4</row><row>code=E\\nqty=3</row></table>";
		String cols = d("code", "String", "") + d("qty", "Number", "");
		// With qty 7 and price 2.5, calc is 7−2=5, ×3=15, ÷2=7 (integer division, as the expected
		// −0.5 shows), mod 4=3, negated −3, plus 2.5 = −0.5. cmp1 is true because 7>5, 7>=7, 2.5<3
		// and 2.5<=2.5 all hold. cmp2 is false because 7=8, a≠a and NOT true are all false.
		String bos = "<bos name=\"calc\"><input>" + d("name", "String", "") + d("qty", "Number", "") + d("price", "Decimal", "")
				+ "<table><name>Items</name>" + cols + "</table></input>"
				+ "<local>" + d("n", "Number", "<value>0</value>") + d("sum", "Number", "<value>0</value>")
				+ "<table><name>Small</name>" + cols + "</table></local>"
				+ "<output>" + d("calc", "String", "") + d("cmp1", "String", "") + d("cmp2", "String", "") + d("text", "String", "")
				+ d("date", "String", "") + d("count", "String", "") + d("total", "String", "") + d("found", "String", "")
				+ d("after", "String", "<value>no</value>") + "<table><name>Lines</name>" + d("code", "String", "")
				+ d("qty", "Number", "<isAsc>false</isAsc><isSortedCol>true</isSortedCol>") + "</table></output>"
				+ act("assignment", "A0", f("BOS$Output.$calc",
						"INTEGER(7)&@INTEGER(2)&@SUB&@INTEGER(3)&@MUL&@INTEGER(2)&@DIV&@INTEGER(4)&@MOD&@NEG&@VALUE(BOS$Input.$price)&@ADD")
						+ f("BOS$Output.$cmp1", "VALUE(BOS$Input.$qty)&@INTEGER(5)&@GT&@VALUE(BOS$Input.$qty)&@INTEGER(7)&@GE&@AND"
								+ "&@VALUE(BOS$Input.$price)&@REAL(3)&@LT&@AND&@VALUE(BOS$Input.$price)&@REAL(2.5)&@LE&@AND")
						+ f("BOS$Output.$cmp2", "VALUE(BOS$Input.$qty)&@INTEGER(8)&@EQ&@LIT(a)&@LIT(a)&@NE&@OR&@BOOLEAN(true)&@NOT&@OR")
						+ f("BOS$Output.$text", "VALUE(BOS$Input.$name)&@INTEGER(0)&@INTEGER(2)&@FUNCTION(SUBSTR)&@FUNCTION(UPPERCASE)"
								+ "&@VALUE(BOS$Input.$name)&@LIT(,)&@INTEGER(1)&@FUNCTION(SPLIT)&@FUNCTION(LOWERCASE)&@ADD"
								+ "&@VALUE(BOS$Input.$name)&@FUNCTION(LENGTH)&@ADD&@LIT(O'Neil)&@FUNCTION(ESCAPESQL)&@ADD"
								+ "&@VALUE(BOS$Input.$name)&@INTEGER(3)&@INTEGER(9)&@FUNCTION(SUBSTR)&@ADD&@LIT(.)&@ADD")
						+ f("BOS$Output.$date", "LIT(x)&@FUNCTION(CURRENTDATE)"),
						child(act("loop", "L1", f("L.$From", "INTEGER(0)") + f("L.$To", "INTEGER(3)") + f("L.$Step", "INTEGER(1)"),
								child(act("assignment", "N1", f("BOS$Local.$n", "VALUE(BOS$Local.$n)&@INTEGER(1)&@ADD"), ""))))
						+ child(act("repeater", "R1", f("R.$Table", "BOS$Input.$Items"),
								child(act("assignment", "S1", f("BOS$Local.$sum", "VALUE(BOS$Local.$sum)&@VALUE(BOS$Input.$Items$qty)&@ADD"),
										child(act("condition", "C1", f("C.$Expression", "VALUE(BOS$Input.$Items$code)&@LIT(D)&@EQ"),
												child(act("Break", "B1", "", ""))
												+ child(act("condition", "C2", f("C.$Expression", "VALUE(BOS$Input.$Items$qty)&@INTEGER(1)&@GT"),
														child(row("BOS$Output.$Lines")) + child(row("BOS$Local.$Small"))))))))))
						+ child(act("sort", "SO1", f("$Table", "LIT(BOS$Output.$Lines)"), ""))
						+ child(act("lookup", "LK1", f("K.$Table", "BOS$Local.$Small") + f("K.$inputColumn", "K.$Small$code")
								+ f("K.$outputColumn", "K.$Small$qty") + f("K.$value", "LIT(C)"), out("found", "found")))
						+ child(act("assignment", "A2", f("BOS$Output.$count", "VALUE(BOS$Local.$n)")
								+ f("BOS$Output.$total", "VALUE(BOS$Local.$sum)"), ""))
						+ child(act("terminate", "T1", "", ""))
						+ child(act("assignment", "A3", f("BOS$Output.$after", "LIT(yes)"), "")))
				+ "</bos>";
		// name=Ab%2CCd decodes to "Ab,Cd", so text is "AB" (SUBSTR 0..2, upper) + "cd" (SPLIT on
		// "," index 1, lower) + "5" (LENGTH) + "O''Neil" (ESCAPESQL doubles the quote) + nothing
		// from SUBSTR 3..9, per the expected value, + ".".
		String out = run(activity, "name=Ab%2CCd&qty=7&price=2.5&Items=" + URLEncoder.encode(items, "UTF-8"), bos);
		// The loop from 0 to 3 with step 1 runs its child three times, so count is 3. Lines is
		// sorted on qty descending, B before A. terminate stops the run before A3, so after keeps
		// its default "no". The header total is Lines' 2 rows, and the CURRENTDATE timestamp is
		// masked to D.
		assertEquals("{\"Output\":{\"field\":[{\"name\":\"calc\",\"value\":\"-0.5\"},{\"name\":\"cmp1\",\"value\":\"true\"},"
				+ "{\"name\":\"cmp2\",\"value\":\"false\"},{\"name\":\"text\",\"value\":\"ABcd5O''Neil.\"},{\"name\":\"date\",\"value\":\"D\"},"
				+ "{\"name\":\"count\",\"value\":\"3\"},{\"name\":\"total\",\"value\":\"12\"},{\"name\":\"found\",\"value\":\"1\"},"
				+ "{\"name\":\"after\",\"value\":\"no\"}],\"table\":[{\"name\":\"Lines\",\"row\":[{\"code\":\"B\",\"qty\":\"5\"},"
				+ "{\"code\":\"A\",\"qty\":\"2\"}]}],\"header\":{\"start\":0,\"total\":2}}}",
				out.replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "D"));
	}

	@Test
	public void fdbActionsChangeTheAppTableAndQueueEachChange() throws Exception {
		// __serviceName becomes bosName in af_bos_status. CR1 inserts from $Name plus C.$ columns
		// and returns the new AF_id, 1, as key; CR2 inserts by raw SQL as AF_id 2. UP1 approves id
		// 10 and answers Success, DE1 removes id 11, and LI1 lists the Approved rows.
		String out = run(activity, "__serviceName=orders", "<bos><input/><output>" + d("key", "String", "") + d("msg", "String", "")
				+ "<table><name>Orders</name>" + f("vendor", "vendor") + f("status", "status") + "</table></output>"
				+ act("fdbCreate", "CR1", f("$Name", "LIT(PurchaseOrder)") + f("C.$id", "INTEGER(10)") + f("C.$vendor", "LIT(Umbrella)")
						+ f("C.$amount", "REAL(99.5)") + f("C.$status", "LIT(Open)"), out("key", "key")
						+ child(act("fdbCreate", "CR2", f("$Query", "LIT(insert into PurchaseOrder(id,vendor,amount,status) values(11,'Hooli',5,'Open'))"), ""))
						+ child(act("fdbUpdate", "UP1", f("U.$Query", "LIT(update PurchaseOrder set status='Approved' where id=10)"), out("msg", "message")))
						+ child(act("fdbDelete", "DE1", f("D.$Query", "LIT(delete from PurchaseOrder where id=11)"), ""))
						+ child(act("fdbList", "LI1", f("$Name", "LIT(PurchaseOrder)") + f("L.$status", "LIT(Approved)"), out("Orders", "Orders"))))
				+ "</bos>");
		assertEquals("{\"Output\":{\"field\":[{\"name\":\"key\",\"value\":\"1\"},{\"name\":\"msg\",\"value\":\"Success\"}],\"table\":"
				+ "[{\"name\":\"Orders\",\"row\":[{\"vendor\":\"Umbrella\",\"status\":\"Approved\",\"AF_IS_MODIFIED\":\"true\"}]}],"
				+ "\"header\":{\"start\":0,\"total\":1}}}", out);
		// Statements name PurchaseOrder, and the rows land in po_PurchaseOrder, the app key
		// prefixed.
		assertEquals("[{\"AF_id\":1,\"id\":10,\"vendor\":\"Umbrella\",\"amount\":99.5,\"status\":\"Approved\",\"AF_IS_MODIFIED\":\"true\"}]",
				select("select * from po_PurchaseOrder").toString());
		// dated is the comparison updatedon=datetime(updatedon), so 1 asserts that updatedon is
		// stored in SQLite's datetime text form.
		assertEquals("[{\"id\":1,\"bosName\":\"orders\",\"appid\":\"7\",\"dated\":1}]",
				select("select id,bosName,appid,updatedon=datetime(updatedon) dated from af_bos_status").toString());
		// Each change, raw statements included, is queued against af_bos_status row 1 and app 7,
		// in the order made.
		JSONArray queue = select("select operation,source_device_table_id,query,digest from af_db_operation_queue"
				+ " where appid='7' and source_device_table='po_PurchaseOrder' and af_bos_status_id=1 order by id");
		assertEquals(4, queue.length());
		// source_device_table_id is the row's AF_id; the insert built from fields quotes each
		// value as text.
		String[] ops = { "Create 1 insert into PurchaseOrder(id,vendor,amount,status) values('10','Umbrella','99.5','Open')",
				"Create 2 insert into PurchaseOrder(id,vendor,amount,status) values(11,'Hooli',5,'Open')",
				"Update 1 update PurchaseOrder set status='Approved' where id=10", "Delete 2 delete from PurchaseOrder where id=11" };
		for (int i = 0; i < 4; i++) {
			JSONObject op = queue.getJSONObject(i);
			assertEquals(ops[i], op.getString("operation") + " " + op.getString("source_device_table_id") + " " + op.getString("query"));
		}
		// The update's digest covers the row's values before the change, quoted and comma-joined,
		// with status still Open.
		assertEquals(new Digest().compute("\"10\",\"Umbrella\",\"99.5\",\"Open\""), queue.getJSONObject(2).getString("digest"));
	}

	@Test
	public void aStatementEndingInSemicolonKeepsItsWhere() throws Exception {
		// Only row 2 may go; had the WHERE been lost with the semicolon, both rows would be
		// deleted and the list would be empty.
		run(activity, "", "<bos><input/><output/>" + act("fdbCreate", "CR1", f("$Query",
				"LIT(insert into PurchaseOrder(id,vendor) values(1,'Acme'))"), child(act("fdbCreate", "CR2", f("$Query",
						"LIT(insert into PurchaseOrder(id,vendor) values(2,'Hooli'))"), ""))
				+ child(act("fdbDelete", "DE1", f("D.$Query", "LIT(delete from PurchaseOrder where vendor='Hooli';)"), "")))
				+ "</bos>");
		assertEquals("[{\"vendor\":\"Acme\"}]", select("select vendor from po_PurchaseOrder").toString());
	}

	@Test
	public void selectStarListsTheRows() throws Exception {
		// The output table declares only vendor; each listed row also carries AF_IS_MODIFIED.
		String out = run(activity, "", "<bos><input/><output><table><name>Orders</name>" + f("vendor", "vendor")
				+ "</table></output>" + act("fdbCreate", "CR1", f("$Name", "LIT(PurchaseOrder)") + f("C.$id", "INTEGER(10)")
						+ f("C.$vendor", "LIT(Umbrella)"), child(act("fdbList", "LI1", f("$Query", "LIT(select * from PurchaseOrder)"),
								out("Orders", "Orders")))) + "</bos>");
		assertEquals("{\"Output\":{\"table\":[{\"name\":\"Orders\",\"row\":[{\"vendor\":\"Umbrella\",\"AF_IS_MODIFIED\":\"true\"}]}],"
				+ "\"header\":{\"start\":0,\"total\":1}}}", out);
	}

	@Test
	public void fdbActionsAnswerTheErrorSqliteGave() throws Exception {
		// Each action maps msgtype, which is E on failure; LI1 also maps message, which holds
		// SQLite's text.
		String out = run(activity, "", "<bos><input/><output>" + d("list", "String", "") + d("msg", "String", "")
				+ d("create", "String", "") + d("update", "String", "") + d("delete", "String", "") + "</output>"
				+ act("fdbCreate", "CR1", f("$Query", "LIT(insert into PurchaseOrder(id,vendor) values(10,'Acme'))"),
						child(act("fdbList", "LI1", f("$Query", "LIT(select nosuch from PurchaseOrder where id=10)"),
								out("list", "msgtype").replace("</output>", "") + out("msg", "message").replace("<output>", "")))
						+ child(act("fdbCreate", "CR2", f("$Query", "LIT(insert into PurchaseOrder(vendor,nosuch) values('Hooli','x'))"),
								out("create", "msgtype")))
						+ child(act("fdbUpdate", "UP1", f("U.$Query", "LIT(update PurchaseOrder set nosuch='x' where id=10)"),
								out("update", "msgtype")))
						+ child(act("fdbDelete", "DE1", f("D.$Query", "LIT(delete from PurchaseOrder where nosuch='x')"),
								out("delete", "msgtype"))))
				+ "</bos>");
		// Whatever SQLite adds after the column message is cut before comparing.
		assertEquals("{\"Output\":{\"field\":[{\"name\":\"list\",\"value\":\"E\"},{\"name\":\"msg\",\"value\":"
				+ "\"no such column: nosuch\"},{\"name\":\"create\",\"value\":\"E\"},{\"name\":\"update\",\"value\":\"E\"},"
				+ "{\"name\":\"delete\",\"value\":\"E\"}],\"header\":{\"start\":0,\"total\":0}}}",
				out.replaceAll("(no such column: nosuch)[^\"]*", "$1"));
		// Only CR1's insert succeeded, and only it is queued.
		assertEquals("[{\"operation\":\"Create\"}]", select("select operation from af_db_operation_queue").toString());
	}

	@Test
	public void fdbActionsThatCannotReadOrQueueTheirRowAnswerTheErrorAndChangeNothing() throws Exception {
		AFDBApiWrapper db = new AFDBApiWrapper((MyApplication) activity.getApplication());
		// a table whose key is no AF_ column, so an insert's key cannot be read back
		db.doExecute("CREATE", "create table po_Note(id integer primary key, text text, AF_IS_MODIFIED text)", null);
		db.closeDatabase();
		// UP1 matches no row and UP3 has no WHERE, so both give E. UP2's WHERE matches two rows
		// and returns the one-row message. DE1 has no WHERE and gives E. LI1 fills Rows with
		// nothing and gives E. CR3 cannot read back Note's key and gives E.
		String out = run(activity, "", "<bos><input/><output>" + d("none", "String", "") + d("many", "String", "")
				+ d("all", "String", "") + d("gone", "String", "") + d("list", "String", "") + d("note", "String", "")
				+ "<table><name>Rows</name><field><name>vendor</name></field></table></output>"
				+ act("fdbCreate", "CR1", f("$Query", "LIT(insert into PurchaseOrder(id,vendor,status) values(10,'Acme','Open'))"),
						child(act("fdbCreate", "CR2", f("$Query", "LIT(insert into PurchaseOrder(id,vendor,status) values(11,'Hooli','Open'))"), ""))
						+ child(act("fdbUpdate", "UP1", f("U.$Query", "LIT(update PurchaseOrder set status='Approved' where id=99)"),
								out("none", "msgtype")))
						+ child(act("fdbUpdate", "UP2", f("U.$Query", "LIT(update PurchaseOrder set status='Approved' where status='Open')"),
								out("many", "message")))
						+ child(act("fdbUpdate", "UP3", f("U.$Query", "LIT(update PurchaseOrder set status='Approved')"), out("all", "msgtype")))
						+ child(act("fdbDelete", "DE1", f("D.$Query", "LIT(delete from PurchaseOrder)"), out("gone", "msgtype")))
						+ child(act("fdbList", "LI1", f("$Query", "LIT(select vendor from PurchaseOrder)"), out("Rows", "Rows")
								.replace("</output>", "<field><name>BOS$Output.$list</name><value>msgtype</value></field></output>")))
						+ child(act("fdbCreate", "CR3", f("$Query", "LIT(insert into Note(text) values('x'))"), out("note", "msgtype"))))
				+ "</bos>");
		assertEquals("{\"Output\":{\"field\":[{\"name\":\"none\",\"value\":\"E\"},{\"name\":\"many\",\"value\":"
				+ "\"Update Statement works with one row.\"},{\"name\":\"all\",\"value\":\"E\"},{\"name\":\"gone\",\"value\":\"E\"},"
				+ "{\"name\":\"list\",\"value\":\"E\"},{\"name\":\"note\",\"value\":\"E\"}],\"table\":[{\"name\":\"Rows\",\"row\":[]}],"
				+ "\"header\":{\"start\":0,\"total\":0}}}", out);
		// Both rows still say Open and only the two creates are queued, so the failed actions
		// changed neither table nor queue.
		assertEquals("[{\"status\":\"Open\"},{\"status\":\"Open\"}]", select("select status from po_PurchaseOrder order by id").toString());
		assertEquals("[{\"operation\":\"Create\"},{\"operation\":\"Create\"}]", select("select operation from af_db_operation_queue").toString());
	}

	@Test
	public void aForeignKeyIsResolvedInTheParentTable() throws Exception {
		AFDBApiWrapper db = new AFDBApiWrapper((MyApplication) activity.getApplication());
		// po_Contact keeps the server key in account_id and the local parent row in AF_account_id,
		// which references po_Account's AF_id. The seeded accounts get AF_ids 1 and 2, the
		// contacts 1 to 3.
		db.doExecute("CREATE", "create table po_Account(AF_id integer primary key autoincrement, id integer, name text,"
				+ " AF_IS_MODIFIED text)", null);
		db.doExecute("CREATE", "create table po_Contact(AF_id integer primary key autoincrement, id integer, name text,"
				+ " account_id integer, AF_account_id integer references po_Account(AF_id), AF_IS_MODIFIED text)", null);
		db.doExecute("RAW_QUERY", "insert into po_Account(id, name) values(101, 'Acme'), (102, 'Globex')", null);
		db.doExecute("RAW_QUERY", "insert into po_Contact(id, name, account_id, AF_account_id)"
				+ " values(501, 'Ann', 101, 1), (502, 'Bob', 102, 2), (503, 'Cyd', 102, 2)", null);
		// a contact of an account created offline; Ann moved to Globex
		run(activity, "", "<bos><input/><output/>" + act("fdbCreate", "CR1", f("$Query", "LIT(insert into Account(name) values('Initech'))"),
				child(act("fdbCreate", "CR2", f("$Query", "LIT(insert into Contact(name,account_id) values('Eve','AF[[3:]]AF'))"), ""))
				+ child(act("fdbUpdate", "UP1", f("U.$Query",
						"LIT(update Contact set account_id='AF[[2:102]]AF' where id='AF[[1:501]]AF')"), ""))) + "</bos>");
		// Initech became AF_id 3; Eve's reference names local row 3 with no server key, so
		// account_id is empty and AF_account_id holds 3.
		assertEquals("[{\"account_id\":\"\",\"AF_account_id\":3}]",
				select("select account_id, AF_account_id from po_Contact where name='Eve'").toString());
		// getSyncSql rewrites the queued update for the server, replacing each reference with its
		// server key (102 and 501 here) and spacing the operators.
		FMRequest request = new FMRequest();
		request.setContext(activity);
		assertEquals("update Contact set account_id = '102' where id = '501'", request.getSyncSql(select(
				"select query from af_db_operation_queue where operation='Update'").getJSONObject(0).getString("query"), new SurrogateUpdate(), "po"));

		// after the sync Initech is 200 on the server; Bob moves to it by that key
		db.doExecute("RAW_QUERY", "update po_Account set id=200 where AF_id=3", null);
		db.closeDatabase();
		// The plain 200 now names Initech by its server id. Eve is listed even though her
		// account_id was stored empty, so the match runs through the parent row.
		String out = run(activity, "", "<bos><input/><output><table><name>Names</name>" + f("name", "name") + "</table></output>"
				+ act("fdbUpdate", "UP2", f("U.$Query", "LIT(update Contact set account_id = 200 where id = 'AF[[2:502]]AF')"),
						child(act("fdbList", "LI1", f("$Query", "LIT(select name from Contact where account_id = 200 order by name)"),
								out("Names", "Names")))) + "</bos>");
		assertEquals("{\"Output\":{\"table\":[{\"name\":\"Names\",\"row\":[{\"name\":\"Bob\",\"AF_IS_MODIFIED\":\"true\"},"
				+ "{\"name\":\"Eve\",\"AF_IS_MODIFIED\":\"true\"}]}],\"header\":{\"start\":0,\"total\":2}}}", out);
	}

	/**
	 * Calls $Bosname in project po on the given lane with amount 1200.5, mapping the called
	 * service's level to level and its msgtype to ok.
	 */
	public static String bosService(String name, String bos, String lane) {
		return act("bosService", name, f("$Bosname", "LIT(" + bos + ")") + f("$Prjname", "LIT(po)") + f("$Lane_Type", "LIT(" + lane + ")")
				+ f("B.$amount", "REAL(1200.5)"), "<output><field><name>BOS$Output.$level</name><value>level</value></field>"
				+ "<field><name>BOS$Output.$ok</name><value>msgtype</value></field></output>");
	}

	@Test
	public void bosServiceRunsTheAppsBosOrQueuesItOnLane5002() throws Exception {
		// N2 is nested as N1's child, so the lane 5001 call completes before the lane 5002 one is
		// reached.
		String out = run(activity, "", "<bos><input/><output>" + d("level", "String", "") + d("ok", "String", "") + "</output>"
				+ bosService("N1", "approver", "5001").replace("</bosService>", child(bosService("N2", "approver", "5002")) + "</bosService>")
				+ "</bos>");
		assertEquals("{\"Output\":{\"field\":[{\"name\":\"level\",\"value\":\"manager\"},{\"name\":\"ok\",\"value\":\"S\"}],"
				+ "\"header\":{\"start\":0,\"total\":0}}}", out);
		// Only the lane 5002 call is queued: one entry whose query is JSON holding the service
		// name, the inputs by bare name, and the app's systems XML.
		JSONArray queue = select("select * from af_db_operation_queue");
		assertEquals(1, queue.length());
		assertEquals("BOS po.approver", queue.getJSONObject(0).getString("operation") + " "
				+ queue.getJSONObject(0).getString("source_device_table"));
		JSONObject call = new JSONObject(queue.getJSONObject(0).getString("query"));
		assertEquals("approver 1200.5", call.getString("$Bosname") + " " + call.getString("amount"));
		assertTrue(call.getString("systems").contains("<resturi>/rest/PurchaseOrder</resturi>"));

		// the queue table of an older configuration script, without the columns an entry fills: not queued, E
		AFDBApiWrapper db = new AFDBApiWrapper((MyApplication) activity.getApplication());
		// The queue table is replaced by one with only id, appid and query.
		db.doExecute("RAW_QUERY", "drop table af_db_operation_queue", null);
		db.doExecute("CREATE", "create table af_db_operation_queue(id integer primary key autoincrement, appid text, query text)", null);
		db.closeDatabase();
		out = run(activity, "", "<bos><input/><output>" + d("level", "String", "") + d("ok", "String", "") + "</output>"
				+ bosService("N3", "approver", "5002") + "</bos>");
		// The entry cannot be stored there, so N3 answers ok E instead of S.
		assertTrue(out, out.contains("{\"name\":\"ok\",\"value\":\"E\"}"));
	}

	@Test
	public void tableCellsReachABosServiceWhole() throws Exception {
		String cols = d("vendor", "String", "") + d("note", "String", "");
		// The called service, saved as po/lines.xml, appends each row's vendor, a bar and its note
		// to got, starting from "-".
		Files.writeString(new File(activity.getExternalFilesDir(null), "po/lines.xml").toPath(), "<bos><input><table><name>Lines</name>"
				+ cols + "</table></input><output>" + d("got", "String", "<value>-</value>") + "</output>"
				+ act("repeater", "R1", f("R.$Table", "BOS$Input.$Lines"), child(act("assignment", "A1", f("BOS$Output.$got",
						"VALUE(BOS$Output.$got)&@VALUE(BOS$Input.$Lines$vendor)&@ADD&@LIT(|)&@ADD&@VALUE(BOS$Input.$Lines$note)&@ADD"), "")))
				+ "</bos>");
		// Cells hold an escaped ampersand, an empty value and an = sign. The expected
		// "-AT&T|Acme|a=b" is "-" + "AT&T" + "|" + "" followed by "Acme" + "|" + "a=b", so each
		// cell arrives whole and unescaped once.
		String lines = "<table><row>vendor=AT&amp;T\\nnote=</row><row>vendor=Acme\\nnote=a=b</row></table>";
		// The <table> element in the action's input maps the caller's Lines to the service's Lines
		// column by column.
		String out = run(activity, "Lines=" + URLEncoder.encode(lines, "UTF-8"), "<bos><input><table><name>Lines</name>" + cols
				+ "</table></input><output>" + d("got", "String", "") + "</output>" + act("bosService", "N1", f("$Bosname", "LIT(lines)")
						+ f("$Prjname", "LIT(po)") + f("$Lane_Type", "LIT(5001)") + "<table><name>B.$Lines</name><Expression>BOS$Input.$Lines"
						+ "</Expression>" + f("B.$vendor", "vendor") + f("B.$note", "note") + "</table>", out("got", "got")) + "</bos>");
		assertEquals("{\"Output\":{\"field\":[{\"name\":\"got\",\"value\":\"-AT&T|Acme|a=b\"}],\"header\":{\"start\":0,\"total\":0}}}", out);
	}

	@Test
	public void aStoredResponseFillsTheOutputTablesBeforeTheRun() throws Exception {
		// The callback is registered under "resume", the key executeBos receives as its last
		// argument, so the result reaches cb.
		Harness.Callback cb = new Harness.Callback(Harness.webView(activity));
		((MyApplication) activity.getApplication()).setCallbackContextMap("resume", cb);
		Executor executor = new Executor();
		executor.setContext(activity);
		// The JSON response given here prefills Open. A1 has no inputs, so the message returns the
		// stored row, AF_IS_MODIFIED false included, with a header total of 1.
		executor.executeBos("<bos><input/><output><table><name>Open</name>" + f("id", "id") + "</table></output>"
				+ act("assignment", "A1", "", "") + "</bos>", null, null, "A1", "{\"Output\":{\"table\":[{\"name\":\"Open\",\"row\":"
				+ "[{\"id\":\"1\",\"AF_IS_MODIFIED\":\"false\"}]}]}}", null, "po", "admin", "", false, false, false, "resume");
		assertEquals("{\"Output\":{\"table\":[{\"name\":\"Open\",\"row\":[{\"id\":\"1\",\"AF_IS_MODIFIED\":\"false\"}]}],"
				+ "\"header\":{\"start\":0,\"total\":1}}}", cb.message());
	}

	@Test
	public void processActionRecordsItsRequestAndState() throws Exception {
		// The <spr> action P1 between A1 and A2 holds the run: before is set and after has no
		// value.
		String out = run(activity, "po=1", "<bos><input/><output>" + d("before", "String", "") + d("after", "String", "") + "</output>"
				+ act("assignment", "A1", f("BOS$Output.$before", "LIT(x)"), child("<spr><name>P1</name></spr>")
						+ child(act("assignment", "A2", f("BOS$Output.$after", "LIT(y)"), ""))) + "</bos>");
		assertEquals("{\"Output\":{\"field\":[{\"name\":\"before\",\"value\":\"x\"},{\"name\":\"after\"}],"
				+ "\"header\":{\"start\":0,\"total\":0}}}", out);
		// The held request is stored with the full query string EXECUTE_BOS received and the
		// status Pending.
		JSONObject request = select("select * from af_request_queue").getJSONObject(0);
		assertEquals("id=t&class=c&format=json&method=m&appkey=po&po=1 Pending",
				request.getString("request_details") + " " + request.getString("status"));
		// The state row points at that request and records the actions visited, the block to
		// resume at, P1's XML and the output already returned.
		JSONObject state = select("select * from af_state").getJSONObject(0);
		assertEquals(request.getInt("id"), state.getInt("queue_id"));
		assertEquals("A1,P1 P1", state.getString("visited_actions") + " " + state.getString("execution_block"));
		assertTrue(state.getString("action_data").contains("<name>P1</name>"));
		assertEquals(out, state.getString("output_data"));
	}

	@Test
	public void rsListReadsTheSystemsRestServiceIntoItsTable() throws Exception {
		// Registers two xml systems on the test server: PO at /rest/PurchaseOrder and Bad at
		// /rest/NoSuchTable.
		Harness.call(activity, "BOSEnginePlugin", "SAVE_APP_SYSTEMS", new JSONArray().put("<systems><system><name>PO</name>"
				+ "<password>false</password><domain>" + server.getBaseUrl() + "</domain><type>xml</type>"
				+ "<resturi>/rest/PurchaseOrder</resturi><method>GET</method></system><system><name>Bad</name><password>false</password>"
				+ "<domain>" + server.getBaseUrl() + "</domain><type>xml</type><resturi>/rest/NoSuchTable</resturi><method>GET</method>"
				+ "</system></systems>").put("on").put("po").toString());
		// Runs in the background. Open reads the reply's PurchaseOrder records through
		// X.$PurchaseOrder, and status receives the HTTP code 200.
		Harness.Callback cb = call(activity, "", "<bos><input/><output>" + d("status", "String", "")
				+ "<table><name>Open</name><Expression>X.$PurchaseOrder</Expression>" + f("id", "id") + f("vendor", "vendor")
				+ "</table></output>" + act("rsList", "RS1", f("$System", "LIT(PO)") + f("R.$queryParams", "LIT(status=Open)"),
						"<output><field><name>BOS$Output.$status</name><value>status</value></field>"
						+ "<field><name>BOS$Output.$Open</name><value>Open</value></field></output>") + "</bos>", true);
		assertEquals(PluginResult.Status.OK.ordinal(), cb.last().getStatus());
		assertEquals("{\"Output\":{\"field\":[{\"name\":\"status\",\"value\":\"200\"}],\"table\":[{\"name\":\"Open\",\"row\":"
				+ "[{\"id\":\"1\",\"vendor\":\"Acme\"},{\"id\":\"2\",\"vendor\":\"Globex\"}]}],\"header\":{\"start\":0,\"total\":2}}}",
				cb.message());
		// a reply that is no XML (the server's error text) is an error, not an empty success
		assertEquals("{\"Output\":{\"field\":[{\"name\":\"ok\",\"value\":\"E\"}],\"header\":{\"start\":0,\"total\":0}}}",
				run(activity, "", "<bos><input/><output>" + d("ok", "String", "") + "</output>"
						+ act("rsList", "RS2", f("$System", "LIT(Bad)"), out("ok", "msgtype")) + "</bos>"));
	}

	@Test
	public void failedRunAnswersSyncFailedAndResetsTheApp() throws Exception {
		// The repeater walks an output table the definition never declares, which makes the run
		// fail.
		String bos = "<bos><input/><output/>" + act("repeater", "R1", f("R.$Table", "BOS$Output.$Missing"), "") + "</bos>";
		// Foreground and background runs must both fail with an ERROR result and the message Sync
		// Failed.
		for (boolean background : new boolean[] { false, true }) {
			Harness.Callback cb = call(activity, "", bos, background);
			assertEquals(PluginResult.Status.ERROR.ordinal(), cb.last().getStatus());
			assertEquals("Sync Failed", cb.message());
		}
		// Afterwards app 7's row in af_offline_apps has an empty status.
		assertEquals("", select("select status from af_offline_apps where app_id=7").getJSONObject(0).getString("status"));
	}
}
