/*
 * Keeps its digits as text and parses them with Integer.parseInt on each run, so bad text throws
 * NumberFormatException at evaluation, not at load.
 */
package com.telvinia.afengine.executor.expr;

class INTEGER extends OP{
	private String value;
	
	

	public INTEGER(String value) {
		super();
		this.value = value;
	}

	public String print() {
		
		return "INTEGER(" + value + ")";
	}

	@Override
	public void execute(IExpression expr) {
		ValueObject v = new IntegerValue(Integer.parseInt(value));
		expr.push(v);		
	}

}
