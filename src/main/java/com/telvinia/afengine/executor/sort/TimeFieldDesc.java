/*
 * Descending time key in seconds since midnight (10:30:15 gives 37815); compare subtracts in
 * reverse so later times come first.
 */
package com.telvinia.afengine.executor.sort;

public class TimeFieldDesc extends SorterField {

	private int value ;
	
	public TimeFieldDesc(int hour, int minute, int second) {
		this.value = hour * 60 * 60 + minute * 60 + second ;
	}
	
	public int compare(SorterField field) {
		TimeFieldDesc f = (TimeFieldDesc) field ;
		return f.value - this.value ;
	}

}
