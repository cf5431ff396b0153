/*
 * Pushes the spaced keyword text " BY " onto the transformer's stack; it consumes no operands.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class BY extends OP {
    @Override
    public String print() {
	return "BY";
    }

    @Override
    public void execute(QueryTransformer driver) {
	ValueObject vRet = new StringValue(" BY ");
	driver.push(vRet);
    }
}
