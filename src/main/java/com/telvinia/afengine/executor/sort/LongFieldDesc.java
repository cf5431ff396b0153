/*
 * Descending long sort key; compare maps a positive difference to -1 and a negative one to 1, so
 * larger values come first.
 */
package com.telvinia.afengine.executor.sort;

public class LongFieldDesc extends SorterField {
	
	private long value ;
	
	public LongFieldDesc(long value) {
		this.value = value ;
	}
	
	public int compare(SorterField field) {
		LongFieldDesc f = (LongFieldDesc) field ;
		long res = this.value - f.value ;
		
		if (res == 0)
			return 0 ;
		if (res > 0)
			return -1 ;
		return 1 ;
	}
}
