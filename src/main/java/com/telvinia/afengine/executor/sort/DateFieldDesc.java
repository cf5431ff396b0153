/*
 * Descending date key packed as yyyymmdd (2024-03-05 gives 20240305); compare subtracts in reverse
 * so later dates come first.
 */
package com.telvinia.afengine.executor.sort;

public class DateFieldDesc extends SorterField {

	private int value ;

	public DateFieldDesc(int year, int month, int day) {
		this.value = year * 10000 + month * 100 + day ;
	}
	
	public int compare(SorterField field) {
		DateFieldDesc f = (DateFieldDesc) field ;
		return f.value - this.value ;
	}
}
