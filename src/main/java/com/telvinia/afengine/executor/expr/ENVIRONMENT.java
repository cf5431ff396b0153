/*
 * Pushes the environment entry whose name was given in an "ENVIRONMENT(name)" token, fetched
 * through the expression and wrapped as a StringValue.
 */
package com.telvinia.afengine.executor.expr;

class ENVIRONMENT extends OP{
	private String value;
	
	

	public ENVIRONMENT(String value) {
		super();
		this.value = value;
	}

	public String print() {
		return "ENVIRONMENT(" + value + ")";
	}

	@Override
	public void execute(IExpression expr) {
		ValueObject v = new StringValue(expr.getEnvironmentVariable(value));
		expr.push(v);
	}

}
