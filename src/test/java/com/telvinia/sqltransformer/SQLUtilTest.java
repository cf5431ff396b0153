/*
 * Checks SQLUtil.convertFMSQL2DeviceSQL against the contacts table from SurrogateTest.appTables.
 * Each statement kind goes to the prefixed table k_contacts with AF_IS_MODIFIED added, and id
 * conditions turn into AF_id conditions. A blank statement gives null; one that is not converted
 * or whose condition does not parse gives an empty string.
 */
package com.telvinia.sqltransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telvinia.dbapi.SurrogateTest;
import com.telvinia.lex.StringValue;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLUtilTest {

	@Test
	public void eachStatementGoesToItsSurrogate() {
		SQLiteDatabase db = SurrogateTest.appTables().getConn();
		assertEquals("INSERT INTO k_contacts(id,name,AF_IS_MODIFIED) VALUES (9,'x','true')",
				SQLUtil.convertFMSQL2DeviceSQL(db, "insert into contacts(id,name) values(9,'x')", "k"));
		// The asserts show id 5 mapped to AF_id '1' and id 6 to '2'.
		assertEquals("SELECT name name,AF_IS_MODIFIED FROM k_contacts  where AF_id = '1'",
				SQLUtil.convertFMSQL2DeviceSQL(db, "select name from contacts where id=5", "k"));
		assertEquals(" DELETE FROM k_contacts  where AF_id = '2'",
				SQLUtil.convertFMSQL2DeviceSQL(db, "delete from contacts where id=6", "k"));
		assertEquals("update k_contacts set name = 'y',AF_IS_MODIFIED = 'true' where AF_id = '2'",
				SQLUtil.convertFMSQL2DeviceSQL(db, "update contacts set name='y' where id=6", "k"));
		// the first keyword, not a word in a literal
		assertEquals("update k_contacts set name = 'inserted',AF_IS_MODIFIED = 'true' where AF_id = '2'",
				SQLUtil.convertFMSQL2DeviceSQL(db, "update contacts set name='inserted' where id=6", "k"));
		assertNull(SQLUtil.convertFMSQL2DeviceSQL(db, " ", "k"));
		// A statement kind that is not converted yields an empty string, not null.
		assertEquals("", SQLUtil.convertFMSQL2DeviceSQL(db, "drop table k_contacts", "k"));
	}

	@Test
	public void selectListsAndConditions() {
		SQLiteDatabase db = SurrogateTest.appTables().getConn();
		// The condition id = 5 + 1 is evaluated to 6 and so gives AF_id '2'; the alias and
		// count(*) pass through.
		assertEquals("SELECT name AS selected_name,count(*),AF_IS_MODIFIED FROM k_contacts  where AF_id = '2'",
				SQLUtil.convertFMSQL2DeviceSQL(db, "select name as selected_name, count(*) from contacts where id = 5 + 1", "k"));
		// a condition that does not parse is refused, not dropped
		assertEquals("", SQLUtil.convertFMSQL2DeviceSQL(db, "delete from contacts where (id = 6", "k"));
		// a transformer used again, with nothing left on its stack
		DeleteQueryTransformer transformer = new DeleteQueryTransformer();
		transformer.push(new StringValue("x"));
		transformer.pop();
		// After push then pop the stack is empty, and the where built from it is empty.
		assertEquals("", transformer.constructDeviceWhere());
	}
}
