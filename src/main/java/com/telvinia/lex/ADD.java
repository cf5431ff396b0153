package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class ADD extends OP {
    // "+" for an addition in an expression; null for the joins of a statement's parts.
    private String operator;

    public ADD() {
    }

    public ADD(String operator) {
	this.operator = operator;
    }

    @Override
    public String print() {
	return "ADD";
    }

    @Override
    public void execute(QueryTransformer driver) {
	// Operands come off a stack, so the right one is popped first. The parts of a statement are
	// joined with no operator between them; an addition keeps its "+", as SUB keeps its "-".
	ValueObject y = driver.pop();
	ValueObject x = driver.pop();
	ValueObject vRet = new StringValue(operator == null ? x.toString() + y.toString()
		: driver.formatColumns(x.toString(), y.toString(), operator));
	driver.push(vRet);
    }
}
