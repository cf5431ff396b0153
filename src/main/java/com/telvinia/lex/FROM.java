/*
 * Pushes " FROM ", padded with a space on each side, onto the transformer's stack without popping
 * operands.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class FROM extends OP {
    @Override
    public String print() {
	return "FROM";
    }

    @Override
    public void execute(QueryTransformer driver) {

	ValueObject vRet = new StringValue(" FROM ");
	driver.push(vRet);
    }
}
