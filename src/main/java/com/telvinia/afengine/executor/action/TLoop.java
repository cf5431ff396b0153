package com.telvinia.afengine.executor.action;

import com.telvinia.afengine.executor.properties.Table;

/**
 * One entry of the Context loop stack. A repeater sets table and moves index over its rows; a
 * counting loop has no table and runs from start while below end, adding step each time.
 */
public class TLoop {
	private Table table;
	private int index;
	private int start;
	private int end;
	private int step;

	public TLoop(Table table, int index, int start, int end, int step) {
		this.table = table;
		this.index = index;
		this.start = start;
		this.end = end;
		this.step = step;
	}

	public Table getTable() {
		return table;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public int getStep() {
		return step;
	}
}
