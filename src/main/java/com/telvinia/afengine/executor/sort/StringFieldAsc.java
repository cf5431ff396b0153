/*
 * Ascending string key using String.compareTo, which orders lexicographically by UTF-16 character
 * values.
 */
package com.telvinia.afengine.executor.sort;

public class StringFieldAsc extends SorterField {

	private String value ;
	
	public StringFieldAsc(String value) {
		this.value = value ;
	}
	
	public int compare(SorterField field) {
		StringFieldAsc f = (StringFieldAsc) field ;
		return this.value.compareTo(f.value) ;
	}
}
