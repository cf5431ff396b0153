/*
 * Pops one operand and pushes its text with " IS" appended, so "a" becomes "a IS".
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class IS extends OP {
    @Override
    public String print() {
	return "IS";
    }

    @Override
    public void execute(QueryTransformer driver) {
	ValueObject x = driver.pop();
	ValueObject vRet = new StringValue(x.toString() + " IS");

	driver.push(vRet);
    }
}
