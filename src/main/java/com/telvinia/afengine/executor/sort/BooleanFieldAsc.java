/*
 * Ascending boolean sort key: false becomes 0 and true 1, so compare puts false first.
 */
package com.telvinia.afengine.executor.sort;

public class BooleanFieldAsc extends SorterField {

	private int value ;
	
	public BooleanFieldAsc(boolean value) {
		this.value = value ? 1 : 0 ;
	}
	
	public int compare(SorterField field) {
		BooleanFieldAsc f = (BooleanFieldAsc) field ;
		return this.value - f.value ;
	}
}
