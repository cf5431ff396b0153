/*
 * Ascending time-of-day key stored as seconds since midnight, e.g. 10:30:15 becomes 37815; compare
 * subtracts these.
 */
package com.telvinia.afengine.executor.sort;

public class TimeFieldAsc extends SorterField {

	private int value ;
	
	public TimeFieldAsc(int hour, int minute, int second) {
		this.value = hour * 60 * 60 + minute * 60 + second ;
	}
	
	public int compare(SorterField field) {
		TimeFieldAsc f = (TimeFieldAsc) field ;
		return this.value - f.value ;
	}

}
