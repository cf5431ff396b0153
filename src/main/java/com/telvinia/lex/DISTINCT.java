/*
 * Pushes the keyword " DISTINCT ", spaced on both sides, onto the transformer's stack and pops no
 * operands.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class DISTINCT extends OP {
    @Override
    public String print() {
	return "Distinct";
    }

    @Override
    public void execute(QueryTransformer driver) {
	ValueObject vRet = new StringValue(" DISTINCT ");
 	driver.push(vRet);
    }
}
