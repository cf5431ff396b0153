/*
 * Checks how the Surrogate statements rewrite SQL between the server's table names and an app's
 * device tables. reviseSQL turns a statement on contacts into one on k_contacts, replacing server
 * keys with the device AF_ keys and marking written rows as modified. reviseSyncSql turns a
 * statement that carries 'AF[[device:server]]AF' keys into the server's form. Each test builds the
 * tables with appTables, gives the surrogate the wrapper's connection through on, and runs the
 * revised SQL with doExecute to check the rows it touches.
 */
package com.telvinia.dbapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telvinia.poapproval.MyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SurrogateTest {

	/**
	 * An empty master-table list, so every table gets the app prefix.
	 */
	private final List<String> noMasterTables = new ArrayList<>();

	/**
	 * The tables of app "k" in the app's database: accounts 10 and 20 (device keys 1, 2) and their
	 * contacts 5 (of 20) and 6 (of 10), contacts.AF_accounts_id a foreign key to accounts.AF_id.
	 */
	public static AFDBApiWrapper appTables() {
		AFDBApiWrapper db = new AFDBApiWrapper((MyApplication) RuntimeEnvironment.getApplication());
		db.doExecute("CREATE", "create table k_accounts(AF_id integer primary key autoincrement, id integer,"
				+ " name text, AF_IS_MODIFIED text)", null);
		db.doExecute("CREATE", "create table k_contacts(AF_id integer primary key autoincrement, id integer, name text,"
				+ " AF_accounts_id integer references k_accounts(AF_id), accounts_id integer, AF_IS_MODIFIED text)", null);
		db.doExecute("INSERT", "insert into k_accounts(id, name, AF_IS_MODIFIED) values(?, ?, ?), (?, ?, ?)",
				new String[] { "10", "acme", "false", "20", "beta", "false" });
		db.doExecute("INSERT", "insert into k_contacts(id, name, AF_accounts_id, accounts_id, AF_IS_MODIFIED)"
				+ " values(?, ?, ?, ?, ?), (?, ?, ?, ?, ?)",
				new String[] { "5", "ann", "2", "20", "false", "6", "bob", "1", "10", "false" });
		return db;
	}

	private static <S extends Surrogate> S on(AFDBApiWrapper db, S surrogate) {
		// The surrogates look up keys through this connection, while getTableList works without
		// one.
		surrogate.setConnection(db.getConn());
		return surrogate;
	}

	private static String contacts(AFDBApiWrapper db) {
		// Reads every contact column in AF_id order, so the whole table can be compared as one
		// JSON string.
		return db.doExecute("SELECT", "select AF_id, id, name, AF_accounts_id, accounts_id, AF_IS_MODIFIED"
				+ " from k_contacts order by AF_id", null).toString();
	}

	@Test
	public void deviceSqlTouchesTheRightRowsAndSyncSqlHasTheServerForm() throws Exception {
		AFDBApiWrapper db = appTables();

		SurrogateSelect select = on(db, new SurrogateSelect());
		String sql = select.reviseSQL("select name, id, accounts_id from contacts where accounts_id=20", "k",
				noMasterTables);
		// The selected id and accounts_id come back as 'AF[[device:server]]AF' text: contact 5 is
		// device row 1, and its account 20 is device row 2. AF_IS_MODIFIED is added to the
		// selected columns.
		assertEquals("[{\"name\":\"ann\",\"id\":\"'AF[[1:5]]AF'\",\"accounts_id\":\"'AF[[2:20]]AF'\","
				+ "\"AF_IS_MODIFIED\":\"false\"}]", db.doExecute("SELECT", sql, null).toString());
		// getTableName keeps the name as written, without the app prefix.
		assertEquals("contacts", select.getTableName());
		assertEquals("contacts", select.getTableNameFromSQL("select * from contacts where id=5"));

		SurrogateInsert insert = on(db, new SurrogateInsert());
		// The insert's accounts_id '10' is also resolved to account 10's device key 1 in
		// AF_accounts_id, as the third row below shows.
		db.doExecute("RAW_QUERY", insert.reviseSQL("insert into contacts(id,name,accounts_id) values(7,'cy','10')", "k",
				noMasterTables), null);
		SurrogateUpdate update = on(db, new SurrogateUpdate());
		// Setting accounts_id=10 moves the row's AF_accounts_id to 1, while accounts_id keeps 20.
		db.doExecute("RAW_QUERY", update.reviseSQL("update contacts set name='ann2',accounts_id=10 where id='AF[[1:5]]AF'",
				"k", noMasterTables), null);
		SurrogateDelete delete = on(db, new SurrogateDelete());
		db.doExecute("RAW_QUERY", delete.reviseSQL("delete from contacts where id=6", "k", noMasterTables), null);
		// Traced: ann (AF_id 1) is updated and marked true, bob (id 6) is deleted, and cy is
		// inserted as AF_id 3 with AF_accounts_id 1 and marked true. AF_id 2 is gone, and SQLite's
		// autoincrement does not reuse it.
		assertEquals("[{\"AF_id\":1,\"id\":5,\"name\":\"ann2\",\"AF_accounts_id\":1,\"accounts_id\":20,"
				+ "\"AF_IS_MODIFIED\":\"true\"},{\"AF_id\":3,\"id\":7,\"name\":\"cy\",\"AF_accounts_id\":1,"
				+ "\"accounts_id\":10,\"AF_IS_MODIFIED\":\"true\"}]", contacts(db));

		// the server's form: its own table names and keys, read back from the device rows
		assertEquals("INSERT INTO contacts(id,name,accounts_id) VALUES (8,'dee','10')",
				insert.reviseSyncSql("insert into contacts(id,name,accounts_id) values(8,'dee','AF[[1:]]AF')", "k"));
		// An empty server part is filled from the device row. In the insert above, 'AF[[1:]]AF' is
		// account row 1, server key 10. Here it is contact row 1, server key 5.
		assertEquals("update contacts set name = 'x' where id = '5'",
				update.reviseSyncSql("update contacts set name='x' where id='AF[[1:]]AF'", "k"));
		// With both parts given, server key 7 is used. Each statement type writes its own layout,
		// so keyword case and spacing differ and are compared as they are.
		assertEquals("DELETE FROM contacts  where id = '7'",
				delete.reviseSyncSql("delete from contacts where id='AF[[3:7]]AF'", "k"));

		assertEquals("AF_id", select.getPrimaryKey("k_contacts"));
		assertEquals(Arrays.asList("AF_accounts_id"), select.getForeignKeysList("k_contacts"));
		// getFMPrimaryKey drops the AF_ prefix from a device foreign-key column to name the
		// server's column.
		assertEquals("accounts_id", select.getFMPrimaryKey("AF_accounts_id"));
	}

	@Test
	public void keysInWhereListsAliasesMasterTablesAndTheForeignKeysParent() throws Exception {
		AFDBApiWrapper db = appTables();
		SurrogateSelect select = on(db, new SurrogateSelect());
		// Both keys name device row 9, which neither contact has, yet both rows come back, so the
		// server part decides the match here.
		String sql = select.reviseSQL("select name from contacts where id in ('AF[[9:5]]AF','AF[[9:6]]AF')"
				+ " order by name desc", "k", noMasterTables);
		assertEquals("[{\"name\":\"bob\",\"AF_IS_MODIFIED\":\"false\"},{\"name\":\"ann\",\"AF_IS_MODIFIED\":\"false\"}]",
				db.doExecute("SELECT", sql, null).toString());

		// a master table keeps its bare name
		db.doExecute("CREATE", "create table currency(AF_id integer primary key, id integer, code text, AF_IS_MODIFIED text)",
				null);
		db.doExecute("INSERT", "insert into currency values(?, ?, ?, ?)", new String[] { "4", "40", "EUR", "false" });
		// currency is in the master list, so it is queried under its own name rather than
		// k_currency. The alias c is carried through, and cid shows device key 4 with server id
		// 40.
		sql = select.reviseSQL("select c.code as code, c.id as cid from currency as c where c.id=40", "k",
				Arrays.asList("currency"));
		assertEquals("[{\"code\":\"EUR\",\"cid\":\"'AF[[4:40]]AF'\",\"AF_IS_MODIFIED\":\"false\"}]",
				db.doExecute("SELECT", sql, null).toString());

		// Gives the foreign key's column, parent table and parent column; a column that is no
		// foreign key gives an empty object.
		assertEquals("{\"from\":\"AF_accounts_id\",\"table\":\"k_accounts\",\"to\":\"AF_id\"}",
				select.getForeignKeyParameters("k_contacts", "AF_accounts_id").toString());
		assertEquals("{}", select.getForeignKeyParameters("k_contacts", "accounts_id").toString());
		// the parent's device key goes into AF_accounts_id; a parent the device lacks leaves the server's key
		SurrogateInsert insert = on(db, new SurrogateInsert());
		// '20' is device row 2 of k_accounts, which gives 2, while '99' has no row and stays '99'.
		// The revised insert also sets AF_IS_MODIFIED to 'true'.
		assertEquals("INSERT INTO k_contacts(id,accounts_id,AF_accounts_id,AF_IS_MODIFIED) VALUES (8,'20',2,'true')",
				insert.reviseSQL("insert into contacts(id,accounts_id) values(8,'20')", "k", noMasterTables));
		assertEquals("INSERT INTO k_contacts(id,accounts_id,AF_accounts_id,AF_IS_MODIFIED) VALUES (9,'99','99','true')",
				insert.reviseSQL("insert into contacts(id,accounts_id) values(9,'99')", "k", noMasterTables));
	}

	@Test
	public void twoTablesWithAndWithoutAliases() throws Exception {
		AFDBApiWrapper db = appTables();
		SurrogateSelect select = on(db, new SurrogateSelect());
		String rows = "[{\"name\":\"ann\",\"an\":\"beta\",\"AF_IS_MODIFIED\":\"false\"},"
				+ "{\"name\":\"bob\",\"an\":\"acme\",\"AF_IS_MODIFIED\":\"false\"}]";
		// The same rows come back whether contacts is named in full or aliased as c.
		assertEquals(rows, db.doExecute("SELECT", select.reviseSQL("select contacts.name, accounts.name as an from contacts,"
				+ " accounts where contacts.accounts_id = accounts.id order by contacts.name", "k", noMasterTables), null).toString());
		assertEquals(rows, db.doExecute("SELECT", select.reviseSQL("select c.name, accounts.name as an from contacts as c,"
				+ " accounts where c.accounts_id = accounts.id order by c.name", "k", noMasterTables), null).toString());
		// the table named where FROM gave it an alias: SQLite refuses it, as it would the statement
		String sql = select.reviseSQL("select a.name from accounts as a where accounts.id = 10", "k", noMasterTables);
		assertTrue(db.doExecute("SELECT", sql, null).getJSONObject(0).getString("msg").contains("no such column: accounts.AF_id"));
	}

	@Test
	public void theTableNamesOfEachStatement() throws Exception {
		assertEquals("contacts", new SurrogateInsert().getTableList("INSERT INTO contacts(id) VALUES (1)")[0]);
		assertEquals("Assets", new SurrogateUpdate().getTableList("UPDATE Assets SET name='x'")[0]);
		// SELECT table names come back upper-cased and without the ORDER BY clause, while INSERT
		// and UPDATE names keep their case.
		assertEquals(Arrays.asList("T1"), Arrays.asList(new SurrogateSelect().getTableList("select a from t1 order by a, b")));
		// For a JOIN, the ON condition stays attached to the second table's entry.
		assertEquals(Arrays.asList("T1", "T2 ON T1.X = T2.Y"),
				Arrays.asList(new SurrogateSelect().getTableList("select a from t1 join t2 on t1.x = t2.y")));
	}

	@Test
	public void aTableWithoutPrimaryKey() throws Exception {
		AFDBApiWrapper db = appTables();
		db.doExecute("CREATE", "create table k_notes(id integer, body text)", null);
		SurrogateSelect select = on(db, new SurrogateSelect());
		// k_notes has no primary key, so the result is null; a table that does not exist gives
		// null too.
		assertNull(select.getPrimaryKey("k_notes"));
		assertNull(select.getPrimaryKey("k_missing"));
		// a name the pragma cannot take
		assertNull(select.getPrimaryKey("k-notes"));
		// getForeignKeysList throws where getPrimaryKey returns null, with a message that quotes
		// the name.
		try {
			select.getForeignKeysList("k-notes");
			fail();
		} catch (Exception expected) {
			assertEquals("Check Table Name :'k-notes'", expected.getMessage());
		}
		try {
			// A select on a table without a primary key cannot be revised, and reviseSQL throws.
			select.reviseSQL("select body from notes where id=1", "k", noMasterTables);
			fail();
		} catch (Exception expected) {
		}
		// an UPDATE that cannot be revised is handed back as it came
		String update = "update notes set body='x' where id=1";
		assertEquals(update, on(db, new SurrogateUpdate()).reviseSQL(update, "k", noMasterTables));
	}
}
