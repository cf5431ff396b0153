/*
 * Looks up the named built-in in Functions each time it runs and lets it work on the stack. A name
 * that is not registered yields null, so execute throws NullPointerException.
 */
package com.telvinia.afengine.executor.expr;

class FUNCTION extends OP{
	private String name;
	
	

	public FUNCTION(String name) {
		super();
		this.name = name;
	}

	public String print() {
		return "FUNCTION(" + name + ")";
	}

	@Override
	public void execute(IExpression expr) {
		OPFunction f = Functions.get(name);
		f.execute(expr);
		
	}

}
