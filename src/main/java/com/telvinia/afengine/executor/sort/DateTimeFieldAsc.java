/*
 * Ascending date-time key: the yyyymmdd number times 86400 plus the seconds of the day, e.g.
 * 2024-03-05 10:00:00 gives 20240305*86400+36000; compare reduces the long difference to -1, 0 or
 * 1.
 */
package com.telvinia.afengine.executor.sort;

public class DateTimeFieldAsc extends SorterField {

	private long value ;

	public DateTimeFieldAsc(int year, int month, int day, int hour, int minute, int second) {
		this.value = year * 10000 + month * 100 + day ;
		this.value = this.value * 24 * 60 * 60 + hour * 60 * 60 + minute * 60 + second ;
	}
	
	public int compare(SorterField field) {
		DateTimeFieldAsc f = (DateTimeFieldAsc) field ;
		long res = this.value - f.value ; 
		
		if (res == 0)
			return 0 ;
		if (res > 0)
			return 1 ;
		return -1 ;
	}
}
