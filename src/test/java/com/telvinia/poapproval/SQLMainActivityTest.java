/*
 * Builds, at the relative path SQLMainActivity opens, a SQLite file with accounts, employees,
 * contacts and leads tables, plus one account and one contact linked to it. It then starts the
 * activity under Robolectric with System.out redirected into a buffer, and checks that the
 * captured text holds the device SQL printed for a select, an insert, a delete and the updates.
 * The finally block restores stdout and removes the file and its folders even when the activity
 * throws.
 */
package com.telvinia.poapproval;

import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLMainActivityTest {

	@Test
	public void printsTheConversionsOfTheSamplesAgainstItsDatabase() throws Exception {
		// the activity's path is relative: under the working directory, the project's folder here
		File file = new File("data/data/com.ncs.enterprise.telvinia.dev/cache/appsfreedom.sqlite");
		// openOrCreateDatabase creates only the file, so the cache folder and its parents must
		// exist first.
		file.getParentFile().mkdirs();
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// the tables of sqltransformer.Test, prefix "": AF_ keys, foreign keys to accounts, contacts, employees
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
			String key = "AF_id integer primary key, id integer, AF_IS_MODIFIED text, ";
			// Template for a pair of link columns: String.format(fk, "accounts", "accounts") after
			// "AF_accounts_id" gives "AF_accounts_id integer references _accounts(AF_id),
			// accounts_id integer", a local key plus a plain copy of the other row's id.
			String fk = " integer references _%s(AF_id), %s_id integer";
			db.execSQL("create table _accounts(" + key + "name text, street text, city text, phone text)");
			db.execSQL("create table _employees(" + key + "name text)");
			db.execSQL("create table _contacts(" + key + "name text, street text, city text, email text, AF_accounts_id"
					+ String.format(fk, "accounts", "accounts") + ")");
			db.execSQL("create table _leads(" + key + "name text, street text, email text, description text, status text,"
					+ " priority text, AF_accounts_id" + String.format(fk, "accounts", "accounts") + ", AF_contacts_id"
					+ String.format(fk, "contacts", "contacts") + ", AF_employees_id" + String.format(fk, "employees", "employees")
					+ ")");
			// The first row of an empty table gets AF_id 1, which the contact's AF_accounts_id and
			// the expected where AF_id = '1' rely on.
			db.execSQL("insert into _accounts(id, name) values(10, 'acme')");
			db.execSQL("insert into _contacts(id, name, AF_accounts_id, accounts_id) values(10, 'ann', 1, 10)");
			db.close();

			System.setOut(new PrintStream(out, true));
			Robolectric.buildActivity(SQLMainActivity.class).setup();
		} finally {
			System.setOut(stdout);
			// Deletes the file, then cache, the package folder and data/data in turn, stopping at
			// the top folder data, which is removed below; a folder is removed only once it is
			// empty.
			for (File f = file; !f.getPath().equals("data"); f = f.getParentFile()) {
				f.delete();
			}
			new File("data").delete();
		}
		String printed = out.toString();
		assertTrue(printed, printed.contains("SELECT a.name AS aname,a.street AS a_street,a.city AS acity,a.phone AS aphone,"
				+ "\"'AF[[\"||a.AF_id||':'||IFNULL(a.id,'')||\"]]AF'\"  AS aid,a.AF_IS_MODIFIED AS AF_IS_MODIFIED"
				+ " FROM _accounts  AS a  where a.AF_id = '1'\n"));
		assertTrue(printed.contains("INSERT INTO _Contacts(Name,Street,Accounts_ID,email,AF_IS_MODIFIED)"
				+ " VALUES ('s','a','2','a','true')\n"));
		// The leading newline ties the delete, which starts with a space, to the start of a
		// printed line.
		assertTrue(printed.contains("\n DELETE FROM _contacts  where AF_id = '1'\n"));
		assertTrue(printed.contains("update _contacts set name = 'sdfas',city = 'chennai',AF_accounts_id = '1',"
				+ "AF_IS_MODIFIED = 'true' where AF_id = '1'\nupdate _leads"));
		assertTrue(printed.contains("UPDATE SQL  conversion ends"));
	}
}
