/*
 * Pushes " INTO ", spaced on both sides, onto the transformer's stack without consuming any
 * operand.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class INTO extends OP {
    @Override
    public String print() {
	return "INTO";
    }

    @Override
    public void execute(QueryTransformer driver) {

	ValueObject vRet = new StringValue(" INTO ");
	driver.push(vRet);
    }
}
