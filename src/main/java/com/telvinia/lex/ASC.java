/*
 * Pushes " ASC" with only a leading space onto the stack, popping no operands.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class ASC extends OP {
    @Override
    public String print() {
	return "ASC";
    }

    @Override
    public void execute(QueryTransformer driver) {
	ValueObject vRet = new StringValue(" ASC");
	driver.push(vRet);
    }
}
