/*
 * Pops the right operand, then the left, and pushes left.gt(right) onto the stack.
 */
package com.telvinia.afengine.executor.expr;

class GT extends OP{

	@Override
	public void execute(IExpression expr) {
		ValueObject v2 = expr.pop();
		ValueObject v1 = expr.pop();
		ValueObject v = v1.gt(v2);
		expr.push(v);	
	}

	public String print() {
		
		return "GT";
	}

}
