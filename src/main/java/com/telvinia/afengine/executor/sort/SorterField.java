package com.telvinia.afengine.executor.sort;

/**
 * Every subclass casts its argument to its own type, so both operands must be the same subclass.
 */
public abstract class SorterField {

	/**
	 * Compares this sorter field value with the sorter field parameter.
	 * Return value is negative (this < field)
	 * or zero (this == field)
	 * or positive (this > field)
	 * 
	 * @param field The other sorter field to compare
	 * @return
	 */
	public abstract int compare(SorterField field) ;
	
}
