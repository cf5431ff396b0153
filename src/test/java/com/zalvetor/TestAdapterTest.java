/*
 * Runs under Robolectric with the application context and checks TestAdapter's database.
 * getTestData gives two rows, and Utility.GetColumnValue reads Ann Lee's name and email from them.
 * A row added by SaveEmployee is still found after a new adapter runs createDatabase again, which
 * raises the count to 3. Each test calls createDatabase() before open() and closes the adapter
 * when done.
 */
package com.zalvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestAdapterTest {

	@Test
	public void readsTheEmployeesOfTheAssetDatabase() {
		TestAdapter adapter = new TestAdapter(RuntimeEnvironment.getApplication()).createDatabase().open();
		Cursor employees = adapter.getTestData();
		assertEquals(2, employees.getCount());
		assertEquals("Ann Lee", Utility.GetColumnValue(employees, "Name"));
		assertEquals("ann@example.com", Utility.GetColumnValue(employees, "Email"));
		adapter.close();
	}

	@Test
	public void savedEmployeesOutliveTheNextCreateAndGetDbQueriesThem() {
		TestAdapter adapter = new TestAdapter(RuntimeEnvironment.getApplication()).createDatabase().open();
		assertTrue(adapter.SaveEmployee("Cy Moe", "cy@example.com"));
		adapter.close();
		adapter = new TestAdapter(RuntimeEnvironment.getApplication()).createDatabase().open();
		Cursor cy = adapter.getDb().rawQuery("select Name from Employees where Email=?", new String[] { "cy@example.com" });
		assertEquals(1, cy.getCount());
		assertEquals(3, adapter.getTestData().getCount());
		adapter.close();
	}
}
