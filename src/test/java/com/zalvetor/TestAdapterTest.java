package com.zalvetor;

import static org.junit.Assert.assertEquals;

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
}
