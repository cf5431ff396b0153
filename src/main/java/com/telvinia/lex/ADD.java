package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class ADD extends OP {
    @Override
    public String print() {
	return "ADD";
    }

    @Override
    public void execute(QueryTransformer driver) {
	// Operands come off a stack, so the right one is popped first. The texts are joined with no
	// operator between them.
	ValueObject y = driver.pop();
	ValueObject x = driver.pop();
	ValueObject vRet = new StringValue(x.toString() + y.toString());
	driver.push(vRet);
    }
}
