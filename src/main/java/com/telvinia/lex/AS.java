/*
 * Pushes the keyword text " AS ", padded with spaces, onto the transformer's stack without popping
 * anything.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class AS extends OP {
    @Override
    public String print() {
	return "AS";
    }

    @Override
    public void execute(QueryTransformer driver) {
	ValueObject vRet = new StringValue(" AS ");
	driver.push(vRet);
    }
}
