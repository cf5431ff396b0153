/*
 * Literal op that pushes a new BooleanValue holding its fixed value each time it runs.
 */
package com.telvinia.afengine.executor.expr;

class BOOLEAN extends OP{
	private boolean value;
	
	

	public BOOLEAN(boolean value) {
		super();
		this.value = value;
	}



	public String print() {
		return "BOOLEAN(" + value + ")";
	}

	@Override
	public void execute(IExpression expr) {
		ValueObject v = new BooleanValue(value);
		expr.push(v);
	}

}
