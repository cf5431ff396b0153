/*
 * Ascending int sort key; compare returns the raw difference, and its sign gives the order.
 */
package com.telvinia.afengine.executor.sort;

public class IntegerFieldAsc extends SorterField {
	
	private int value ;

	public IntegerFieldAsc(int value) {
		this.value = value ;
	}
	
	public int compare(SorterField field) {
		IntegerFieldAsc f = (IntegerFieldAsc) field ;
		return this.value - f.value ;
	}
}
