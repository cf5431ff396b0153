/*
 * Numeric literal kept as its source text, so the digits pass through unchanged; execute pushes
 * that text and print returns it.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class INTEGER extends OP {
    private String value;

    public INTEGER(String value) {
	this.value = value;
    }

    @Override
    public String print() {
	return value;
    }

    @Override
    public void execute(QueryTransformer driver) {
	ValueObject vRet = new StringValue(value);
	driver.push(vRet);
    }
}
