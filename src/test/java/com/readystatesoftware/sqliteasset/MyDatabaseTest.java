/*
 * Opens MyDatabase on the test application and checks its employees query and its upgrade version.
 */
package com.readystatesoftware.sqliteasset;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyDatabaseTest {

	@Test
	public void readsTheAssetDatabaseAfterItsUpgradeScript() {
		MyDatabase db = new MyDatabase(RuntimeEnvironment.getApplication());
		Cursor employees = db.getEmployees();
		assertEquals(2, employees.getCount());
		// getString is called without moving the cursor, so getEmployees hands the cursor back
		// already on its first row.
		assertEquals("Nancy Davolio", employees.getString(employees.getColumnIndex("FullName")));
		employees.close();
		// the asset is at version 12; northwind.db_upgrade_12-13.sql brings it to 13
		assertEquals(13, db.getUpgradeVersion());
		db.close();
	}
}
