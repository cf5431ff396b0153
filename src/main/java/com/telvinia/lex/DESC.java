/*
 * Pushes " DESC" with one leading space onto the stack, popping nothing, like ASC.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class DESC extends OP {
    @Override
    public String print() {
	return "DESC";
    }

    @Override
    public void execute(QueryTransformer driver) {
	ValueObject vRet = new StringValue(" DESC");
	driver.push(vRet);
    }
}
