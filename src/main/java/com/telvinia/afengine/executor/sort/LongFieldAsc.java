/*
 * Ascending long sort key; compare maps the sign of the long difference to -1, 0 or 1, because it
 * must return an int.
 */
package com.telvinia.afengine.executor.sort;

public class LongFieldAsc extends SorterField {
	
	private long value ;
	
	public LongFieldAsc(long value) {
		this.value = value ;
	}
	
	public int compare(SorterField field) {
		LongFieldAsc f = (LongFieldAsc) field ;
		long res = this.value - f.value ;
		
		if (res == 0)
			return 0 ;
		if (res > 0)
			return 1 ;
		return -1 ;
	}
}
