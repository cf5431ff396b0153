/*
 * Ascending date key packed as yyyymmdd, e.g. 2024-03-05 becomes 20240305, so integer order
 * matches calendar order.
 */
package com.telvinia.afengine.executor.sort;

public class DateFieldAsc extends SorterField {

	private int value ;

	public DateFieldAsc(int year, int month, int day) {
		this.value = year * 10000 + month * 100 + day ;
	}
	
	public int compare(SorterField field) {
		DateFieldAsc f = (DateFieldAsc) field ;
		return this.value - f.value ;
	}
}
