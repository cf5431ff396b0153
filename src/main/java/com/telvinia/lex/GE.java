/*
 * Pops the right operand, then the left, and pushes the transformer's formatColumns text joining
 * them with ">=", as EQ does with "=".
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class GE extends OP {
    @Override
    public String print() {
	return ">=";
    }

    @Override
    public void execute(QueryTransformer driver) {
	ValueObject y = driver.pop();
	ValueObject x = driver.pop();
	String newStr = driver.formatColumns(x.toString(), y.toString(), ">=");
	ValueObject vRet = new StringValue(newStr);
	driver.push(vRet);
    }
}
