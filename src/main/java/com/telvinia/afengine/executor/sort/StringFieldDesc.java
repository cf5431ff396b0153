/*
 * Descending string key: negates String.compareTo, so lexicographically larger strings come first.
 */
package com.telvinia.afengine.executor.sort;

public class StringFieldDesc extends SorterField {

	private String value ;
	
	public StringFieldDesc(String value) {
		this.value = value ;
	}
	
	public int compare(SorterField field) {
		StringFieldDesc f = (StringFieldDesc) field ;
		return -this.value.compareTo(f.value) ;
	}
}
