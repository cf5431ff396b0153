/*
 * Runs each doExecute action on a fresh table and checks the JSON it returns. It then closes the
 * database and reads it again through a new wrapper, to show that the rows live in
 * appsfreedom.sqlite under the external files directory.
 */
package com.telvinia.dbapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.telvinia.poapproval.MyApplication;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AFDBApiWrapperTest {

	@Test
	public void eachActionRunsOnTheAppsDatabaseFile() throws Exception {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		AFDBApiWrapper db = new AFDBApiWrapper(app);
		// A statement that returns no rows gives an empty JSON array.
		assertEquals("[]", db.doExecute("CREATE", "create table t(id integer primary key, name text, qty real, pic blob);",
				null).toString());
		// A null in the argument array stores NULL in pic.
		db.doExecute("INSERT", "insert into t values(?, ?, ?, ?)", new String[] { "1", "a", "1.5", null });
		db.doExecute("INSERT", "insert into t(id, name) values(?, ?)", new String[] { "2", "b" });
		db.doExecute("UPDATE", "update t set qty = ? where id = ?", new String[] { "4", "2" });
		// RAW_QUERY runs SQL without arguments; x'0102' is a two-byte blob literal.
		db.doExecute("RAW_QUERY", "update t set pic = x'0102'", null);
		db.doExecute("DELETE", "delete from t where id = ?", new String[] { "1" });
		ContentValues values = new ContentValues();
		values.put("name", "c");
		// update returns the number of rows changed, here 1, since only row 2 is left after the
		// delete.
		assertEquals(1, db.update("t", values, "id = 2"));
		// Values keep their SQLite types: qty 4 comes back as a number and the blob as Base64 text
		// ending in a newline.
		assertEquals("[{\"id\":2,\"name\":\"c\",\"qty\":4,\"pic\":\"AQI=\\n\"}]",
				db.doExecute("SELECT", "select * from t where id > ?", new String[] { "0" }).toString());
		// getMetaData lists the column names of the SELECT just run, in table order.
		assertArrayEquals(new String[] { "id", "name", "qty", "pic" }, db.getMetaData());

		JSONArray error = db.doExecute("SELECT", "select * from missing", null);
		// A failing statement is not thrown: it returns one object with error set to the string
		// true and SQLite's message.
		assertEquals("true", error.getJSONObject(0).getString("error"));
		assertTrue(error.getJSONObject(0).getString("msg").contains("no such table: missing"));
		// a lookup that fails hands back the key it was given
		assertEquals("5", db.getDevicePKValueforFMPKValue("missing", "id", "5"));

		db.closeDatabase();
		assertFalse(db.getConn().isOpen());
		// the same file, seen by a new connection
		assertTrue(new File(app.getExternalFilesDir(null), "appsfreedom.sqlite").isFile());
		// Only row 2 survived the delete, so the count is 1.
		assertEquals("[{\"n\":1}]", new AFDBApiWrapper(app).doExecute("SELECT", "select count(*) n from t", null).toString());
	}
}
