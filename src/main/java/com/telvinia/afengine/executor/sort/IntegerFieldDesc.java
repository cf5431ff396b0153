/*
 * Descending int sort key; compare subtracts in reverse, so larger values come first.
 */
package com.telvinia.afengine.executor.sort;

public class IntegerFieldDesc extends SorterField {

	private int value ;

	public IntegerFieldDesc(int value) {
		this.value = value ;
	}
	
	public int compare(SorterField field) {
		IntegerFieldDesc f = (IntegerFieldDesc) field ;
		return f.value - this.value ;
	}
}
