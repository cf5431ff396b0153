/*
 * Descending sort key for a double; compare turns a positive difference into -1 and a negative one
 * into 1, so larger values come first.
 */
package com.telvinia.afengine.executor.sort;

public class DoubleFieldDesc extends SorterField {

	private double value ;
	
	public DoubleFieldDesc(double value) {
		this.value = value ;
	}
	
	public int compare(SorterField field) {
		DoubleFieldDesc f = (DoubleFieldDesc) field ;
		double res = this.value - f.value ;
		
		if (res == 0)
			return 0 ;
		if (res > 0)
			return -1 ;
		return 1 ;
	}
}
