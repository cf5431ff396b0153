/*
 * Sorts rows by their field keys with a stable bottom-up merge sort. Callers add at most size
 * rows, call sort once, then read getRowIndex for positions 0 to n-1 to get the original row
 * indices in sorted order.
 */
package com.telvinia.afengine.executor.sort;

public class Sorter {

	private SorterRow[] rows ;
	private int nrows ;
	
	public Sorter(int size) {
		this.rows = new SorterRow[size] ;
		nrows = 0 ;
	}
	
	public void add(SorterRow row) {
		rows[nrows ++] = row ;
	}
	
	public void sort() {
		mergeSort(rows, nrows) ;
	}
	
	public int getRowIndex(int arrIndex) {
		SorterRow row = rows[arrIndex] ;
		return row.getRowIndex() ;
	}
	
	private void mergeSort(SorterRow rows[], int n) {
		if (n < 2)
			return ;
		
		SorterRow tmp[] = new SorterRow[n] ;
		
		for (int i = 1 ; i < n ; i *= 2) {
			for (int j = 0 ; j < n ; j += i * 2) {
				int i1 = j, i2 = j + i, k = j ;
				
				int i1max = i2 > n ? n : i2 ;
				int i2max = i1max + i ;
				i2max = i2max > n ? n : i2max ;
				
				while (i1 < i1max && i2 < i2max) {
					// Using <= takes the left run on ties, which keeps equal rows in insertion
					// order.
					if (rows[i1].compare(rows[i2]) <= 0)
						tmp[k ++] = rows[i1 ++] ;
					else
						tmp[k ++] = rows[i2 ++] ;
				}
				while (i1 < i1max)
					tmp[k ++] = rows[i1 ++] ;
				while (i2 < i2max)
					tmp[k ++] = rows[i2 ++] ;
			}
			// Copied back after every pass, so the next pass, with runs twice as wide, merges runs
			// that are already sorted.
			System.arraycopy(tmp, 0, rows, 0, n) ;
		}
	}

	public SorterRow[] getRows() {
		return rows;
	}
	
}
