/*
 * Runs small BOS documents through the engine and checks the Output JSON they leave behind. Every
 * test but one builds its BOS from the markup helpers and sends it with ExecuteBosTest.run to the
 * activity that setUp installs against a fresh server from Harness. It then compares the whole
 * JSON string, so field order, number format and the header count all matter. The parser test
 * instead parses the BOS and runs it with BosExecutor directly. The local add, cond and loop
 * helpers wrap act with the field names each action type reads.
 */
package com.telvinia.afengine.executor.action;

import static com.telvinia.plugin.ExecuteBosTest.act;
import static com.telvinia.plugin.ExecuteBosTest.bosService;
import static com.telvinia.plugin.ExecuteBosTest.child;
import static com.telvinia.plugin.ExecuteBosTest.d;
import static com.telvinia.plugin.ExecuteBosTest.f;
import static com.telvinia.plugin.ExecuteBosTest.out;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telvinia.plugin.ExecuteBosTest;
import com.telvinia.poapproval.Harness;
import com.telvinia.poapproval.appsFreedom;
import com.telvinia.xml.parser.XMLParser;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The executor's rules: branches, loops, variable resolution and errors, through EXECUTE_BOS. */
@RunWith(RobolectricTestRunner.class)
public class BosExecutorTest {

	private StandInServer server;
	private appsFreedom activity;

	@Before
	public void setUp() throws Exception {
		server = Harness.startServer();
		activity = ExecuteBosTest.install(server);
	}

	@After
	public void tearDown() {
		// Stops the server this test's setUp started, so no server outlives its test.
		server.stop();
	}

	/** Appends the expression's value to Output field; children follow. */
	private static String add(String name, String field, String expr, String children) {
		// The value is an expression whose parts are joined by &@: the field's current value, the
		// new operand, then ADD. As the results show, ADD joins text for String fields ("-" then
		// LIT(0) gives "-0") and sums Number and Decimal fields (n at 0, plus INTEGER(1) three
		// times, gives 3).
		return act("assignment", name, f("BOS$Output.$" + field, "VALUE(BOS$Output.$" + field + ")&@" + expr + "&@ADD"), children);
	}

	private static String cond(String name, String expr, String children) {
		// The condition's message output is mapped to the Output field msg, which is where a
		// rejected expression such as LIT(x) reports its error.
		return act("condition", name, f("C.$Expression", expr), children + out("msg", "message"));
	}

	private static String loop(String name, int from, int to, int step, String children) {
		// From, To and Step are INTEGER literals. As the loop test shows, a loop from 0 to 0 runs
		// no step and one from 0 to 5 by 2 runs three.
		return act("loop", name, f("L.$From", "INTEGER(" + from + ")") + f("L.$To", "INTEGER(" + to + ")")
				+ f("L.$Step", "INTEGER(" + step + ")"), children);
	}

	@Test
	public void conditionsRunOneBranchThenTheirLaterChildren() throws Exception {
		// A condition's first child runs when the expression is true and its second when it is
		// false; any later children run after either. Traced: A0 makes "-0". C1 is true, so T1
		// adds a, E1 is skipped and N1 adds c. C2's 1 > 2 is false, so e and then f are added. C3
		// is false and has no second child, so it adds nothing. C4's LIT(x) is rejected, so none
		// of its children run and msg gets the error, giving "-0acef".
		String out = ExecuteBosTest.run(activity, "", "<bos><input/><output>" + d("log", "String", "<value>-</value>")
				+ d("msg", "String", "") + "</output>"
				+ add("A0", "log", "LIT(0)", child(cond("C1", "BOOLEAN(true)", child(add("T1", "log", "LIT(a)", ""))
						+ child(add("E1", "log", "LIT(b)", "")) + child(add("N1", "log", "LIT(c)", ""))))
						+ child(cond("C2", "INTEGER(1)&@INTEGER(2)&@GT", child(add("T2", "log", "LIT(d)", ""))
								+ child(add("E2", "log", "LIT(e)", "")) + child(add("N2", "log", "LIT(f)", ""))))
						+ child(cond("C3", "BOOLEAN(false)", child(add("T3", "log", "LIT(g)", ""))))
						+ child(cond("C4", "LIT(x)", child(add("T4", "log", "LIT(h)", "")))))
				+ "</bos>");
		assertEquals("{\"Output\":{\"field\":[{\"name\":\"log\",\"value\":\"-0acef\"},{\"name\":\"msg\",\"value\":"
				+ "\"Invalid Expression :LIT(x)\"}],\"header\":{\"start\":0,\"total\":0}}}", out);
	}

	@Test
	public void loopsRunTheirBodyPerStepOrRowAndBreakEndsOnlyItsOwnLoop() throws Exception {
		// Input tables arrive URL-encoded in the query string as a table of rows, each row holding
		// name=value text.
		String vs = URLEncoder.encode("<table><row>v=X</row><row>v=Y</row></table>", "UTF-8");
		String cs = URLEncoder.encode("<table><row>c=A</row><row>c=B</row><row>c=C</row></table>", "UTF-8");
		// Used as the $Table of a row action; it names the Output table Es as a literal path.
		String es = "LIT(BOS$Output.$Es)";
		// A loop's or repeater's first child is its body, and later children run once it ends.
		// L1's body N1 runs at 0, 2 and 4, so n is 3. L2 then adds 1 to m until C1 sees m >= 4 and
		// breaks, so m is 4. R1 runs R2 for each Vs row. For c=A, P1 adds XA, L3 adds + and R5
		// adds * for each Vs row. For c=B, P1 adds XB and B2 ends only R2, so c=C is skipped and
		// R1 goes on with Y.
		String out = ExecuteBosTest.run(activity, "Vs=" + vs + "&Cs=" + cs, "<bos><input><table><name>Vs</name>"
				+ d("v", "String", "") + "</table><table><name>Cs</name>" + d("c", "String", "") + "</table></input><output>"
				+ d("n", "Number", "<value>0</value>") + d("m", "Number", "<value>0</value>") + d("log", "String", "<value>-</value>")
				+ "<table><name>Es</name>" + d("e", "String", "") + "</table></output>"
				+ loop("L1", 0, 5, 2, child(add("N1", "n", "INTEGER(1)", ""))
						+ child(loop("L2", 0, 10, 1, child(add("M1", "m", "INTEGER(1)", child(cond("C1",
								"VALUE(BOS$Output.$m)&@INTEGER(4)&@GE", child(act("Break", "B1", "", ""))))))))
						+ child(act("repeater", "R1", f("R.$Table", "BOS$Input.$Vs"), child(act("repeater", "R2", f("R.$Table", "BOS$Input.$Cs"),
								child(add("P1", "log", "VALUE(BOS$Input.$Vs$v)&@VALUE(BOS$Input.$Cs$c)&@ADD", child(cond("C2",
										"VALUE(BOS$Input.$Cs$c)&@LIT(B)&@EQ", child(act("Break", "B2", "", ""))))
										// after a Break, a loop or repeater of the same body neither runs nor ends the outer loop
										+ child(loop("L3", 0, 1, 1, child(act("assignment", "Q1", f("BOS$Output.$log", "VALUE(BOS$Output.log)&@LIT(+)&@ADD"), ""))))
										+ child(act("repeater", "R5", f("R.$Table", "BOS$Input.$Vs"), child(add("Q2", "log", "LIT(*)", ""))))))))))
						+ child(loop("L0", 0, 0, 1, child(add("Z1", "n", "INTEGER(100)", ""))))
						+ child(act("repeater", "R3", f("R.$Table", "BOS$Output.$Es"), child(add("E1", "log", "LIT(!)", ""))))
						+ child(act("row", "W1", f("$Table", es) + f("W.$e", "LIT(C)"), ""))
						+ child(act("row", "W2", f("$Table", es) + f("W.$e", "LIT(D)"), ""))
						+ child(act("repeater", "R4", f("R.$Table", "BOS$Output.$Es"), child(add("E2", "log", "VALUE(BOS$Output.$Es$e)", "")))))
				+ "</bos>");
		// After R1, L0 runs no step and R3 sees Es still empty. W1 and W2 then add rows C and D,
		// which R4 appends as the closing CD, and the header total is 2 with Es's two rows.
		assertEquals("{\"Output\":{\"field\":[{\"name\":\"n\",\"value\":\"3\"},{\"name\":\"m\",\"value\":\"4\"},{\"name\":\"log\","
				+ "\"value\":\"-XA+**XBYA+**YBCD\"}],\"table\":[{\"name\":\"Es\",\"row\":[{\"e\":\"C\"},{\"e\":\"D\"}]}],"
				+ "\"header\":{\"start\":0,\"total\":2}}}", out);
	}

	@Test
	public void theXmlParserGivesEachActionItsOwnNodeAndKeepsTablesAndEnv() throws Exception {
		XMLParser parser = new XMLParser();
		// Mismatched tags make parse return null rather than throw.
		assertNull(parser.parse("<bos><input></output></bos>"));
		// A2 is A1's child, so it runs after A1 and appends the Environment value who: "-" plus a
		// plus me gives "-ame".
		Bos bos = parser.parse("<bos><input/><env>" + d("who", "String", "<value>me</value>") + "</env><output>"
				+ d("log", "String", "<value>-</value>") + d("none", "String", "<value/>") + "<table><name>T</name>"
				+ d("c", "String", "") + "</table></output>" + add("A1", "log", "LIT(a)", child(add("A2", "log",
						"VALUE(BOS$Environment.$who)", ""))) + "</bos>");
		new BosExecutor().execute(bos);
		// getNode gives the first action, A1, and table T keeps its declared field c although no
		// row was ever added.
		assertEquals("A1 c", bos.getNode().getName() + " " + bos.getOutput().getTable("T").getFields().get(0).getName());
		// The field none, declared with an empty value element, is written with no value key, and
		// the empty table as an empty row array.
		assertEquals("{\"Output\":{\"field\":[{\"name\":\"log\",\"value\":\"-ame\"},{\"name\":\"none\"}],"
				+ "\"table\":[{\"name\":\"T\",\"row\":[]}],\"header\":{\"start\":0,\"total\":0}}}", bos.getOutput().toString("json"));
	}

	@Test
	public void rowsAreReadAndSortedByTheirTablesFields() throws Exception {
		// A literal path naming the Output table Buys, in the form that row and sort actions take.
		String buys = "LIT(BOS$Output.$Buys)";
		// W1 adds Globex 2.25, and its children run after it: W2 adds Acme 1.5, and SO1 sorts
		// Buys, which puts Acme first. For each row, S1 sums amount into total (0 + 1.5 + 2.25 =
		// 3.75). S2 appends the current row's vendor, read under BOS$Local, not the local field
		// vendor. S3 then reads that local field, none.
		String out = ExecuteBosTest.run(activity, "", "<bos><input/><local>" + d("vendor", "String", "<value>none</value>")
				+ "</local><output>" + d("total", "Decimal", "<value>0</value>") + d("names", "String", "<value>-</value>")
				+ "<table><name>Buys</name>" + d("vendor", "String", "")
				+ d("amount", "Decimal", "<isAsc>true</isAsc><isSortedCol>true</isSortedCol>") + "</table></output>"
				+ act("row", "W1", f("$Table", buys) + f("W.$vendor", "LIT(Globex)") + f("W.$amount", "REAL(2.25)"),
						child(act("row", "W2", f("$Table", buys) + f("W.$vendor", "LIT(Acme)") + f("W.$amount", "REAL(1.5)"), ""))
						+ child(act("sort", "SO1", f("$Table", buys), ""))
						+ child(act("repeater", "R1", f("R.$Table", "BOS$Output.$Buys"), child(add("S1", "total",
								"VALUE(BOS$Output.$Buys$amount)", child(add("S2", "names", "VALUE(BOS$Local.$Buys$vendor)", ""))))))
						+ child(add("S3", "names", "VALUE(BOS$Local.$vendor)", "")))
				+ "</bos>");
		assertEquals("{\"Output\":{\"field\":[{\"name\":\"total\",\"value\":\"3.75\"},{\"name\":\"names\",\"value\":"
				+ "\"-AcmeGlobexnone\"}],\"table\":[{\"name\":\"Buys\",\"row\":[{\"vendor\":\"Acme\",\"amount\":\"1.5\"},"
				+ "{\"vendor\":\"Globex\",\"amount\":\"2.25\"}]}],\"header\":{\"start\":0,\"total\":2}}}", out);
	}

	@Test
	public void actionErrorsReachTheirStatusOutputsAndTheRunGoesOn() throws Exception {
		// B1 is a Break outside any loop, so its error goes to m1, yet its children still run. W1
		// writes to a table the BOS lacks, which gives msgtype E in m2. RS1's system NONE has no
		// rest service details, so m3 gets that message. N1, built by bosService, leaves ok at E,
		// and level keeps its initial "-".
		String out = ExecuteBosTest.run(activity, "", "<bos><input/><output>" + d("m1", "String", "") + d("m2", "String", "")
				+ d("m3", "String", "") + d("ok", "String", "") + d("level", "String", "<value>-</value>") + "</output>"
				+ act("Break", "B1", "", out("m1", "message")
						+ child(act("row", "W1", f("$Table", "LIT(BOS$Output.$Missing)") + f("W.$a", "LIT(1)"), out("m2", "msgtype")))
						+ child(act("rsList", "RS1", f("$System", "LIT(NONE)"), out("m3", "message")))
						+ child(bosService("N1", "missing", "5001")))
				+ "</bos>");
		assertEquals("{\"Output\":{\"field\":[{\"name\":\"m1\",\"value\":\"Invalid use of Break Statement\"},{\"name\":\"m2\","
				+ "\"value\":\"E\"},{\"name\":\"m3\",\"value\":\"RestService Details are empty\"},{\"name\":\"ok\",\"value\":\"E\"},"
				+ "{\"name\":\"level\",\"value\":\"-\"}],\"header\":{\"start\":0,\"total\":0}}}", out);
	}
}
