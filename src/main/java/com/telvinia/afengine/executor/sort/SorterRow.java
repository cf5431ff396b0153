package com.telvinia.afengine.executor.sort;

/**
 * Pairs a source row index with its sort-key fields, one per column.
 */
public class SorterRow {

	private int rowIndex ;
	private SorterField[] fields ;
	
	public SorterRow(int numFields) {
		this.fields = new SorterField[numFields] ;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
	
	public void put(int index, SorterField field) {
		fields[index] = field ;
	}
	
	/**
	 * Compares this row with the row passed as parameter.
	 * 
	 * @param row
	 * @return negative value if this < row
	 * <br> zero if this == row
	 * <br> positive value if this > row
	 */
	public int compare(SorterRow row) {
		// Both rows must have the same number of fields, and every slot must be filled by put.
		int len = fields.length ;
		int res ;
		
		// The first nonzero field result decides, so field 0 is the primary key and later fields
		// only break ties.
		for (int i = 0 ; i < len ; i ++) {
			res = fields[i].compare(row.fields[i]) ;
			if (res != 0)
				return res ;
		}
		return 0 ;
	}
}
