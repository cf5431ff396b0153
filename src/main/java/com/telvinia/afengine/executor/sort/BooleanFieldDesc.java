/*
 * Descending boolean sort key: false becomes 0 and true 1, and compare subtracts in reverse so
 * true comes first.
 */
package com.telvinia.afengine.executor.sort;

public class BooleanFieldDesc extends SorterField {

	private int value ;
	
	public BooleanFieldDesc(boolean value) {
		this.value = value ? 1 : 0 ;
	}
	
	public int compare(SorterField field) {
		BooleanFieldDesc f = (BooleanFieldDesc) field ;
		return f.value - this.value ;
	}
}
