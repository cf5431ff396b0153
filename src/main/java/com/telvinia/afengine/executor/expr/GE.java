/*
 * Pops the right operand, then the left, and pushes left.ge(right) onto the stack.
 */
package com.telvinia.afengine.executor.expr;

class GE extends OP{

	@Override
	public void execute(IExpression expr) {
		ValueObject v2 = expr.pop();
		ValueObject v1 = expr.pop();
		ValueObject v = v1.ge(v2);
		expr.push(v);	
	}

	public String print() {
		
		return "GE";
	}

}
