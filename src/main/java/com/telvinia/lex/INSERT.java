/*
 * Starts an insert statement by pushing "INSERT " with a trailing space only, popping nothing from
 * the stack.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class INSERT extends OP {
    @Override
    public String print() {
	return "INSERT";
    }

    @Override
    public void execute(QueryTransformer driver) {

	ValueObject vRet = new StringValue("INSERT ");
	driver.push(vRet);
    }
}
