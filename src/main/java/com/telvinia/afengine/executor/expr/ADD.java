/*
 * Pops the right operand, then the left, and pushes left.add(right) onto the stack.
 */
package com.telvinia.afengine.executor.expr;

class ADD extends OP{

	@Override
	public void execute(IExpression expr) {
		ValueObject v2 = expr.pop();
		ValueObject v1 = expr.pop();
		ValueObject v = v1.add(v2);
		expr.push(v);
	}

	public String print() {
		
		return "ADD";
	}

}
