/*
 * Pushes " GROUP" with a leading space and no trailing one onto the stack, popping nothing.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class GROUP extends OP {
    @Override
    public String print() {
	return "GROUP";
    }

    @Override
    public void execute(QueryTransformer driver) {
	ValueObject vRet = new StringValue(" GROUP");
	driver.push(vRet);
    }
}
