/*
 * Ascending sort key for a double; compare returns -1, 0 or 1 from the sign of the difference
 * instead of truncating it to an int.
 */
package com.telvinia.afengine.executor.sort;

public class DoubleFieldAsc extends SorterField {

	private double value ;
	
	public DoubleFieldAsc(double value) {
		this.value = value ;
	}
	
	public int compare(SorterField field) {
		DoubleFieldAsc f = (DoubleFieldAsc) field ;
		double res = this.value - f.value ;
		
		if (res == 0)
			return 0 ;
		if (res > 0)
			return 1 ;
		return -1 ;
	}
}
