/*
 * Pops the list first, then the tested expression, and pushes the transformer's formatColumns text
 * for the pair with the word "IN"; the list text is passed as it stands.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class IN extends OP {
    private int value;

    public IN() {

    }

    @Override
    public String print() {
	return "IN(" + value + ")";
    }

    @Override
    public void execute(QueryTransformer driver) {

	ValueObject y = driver.pop();
	ValueObject x = driver.pop();
	String newStr = driver.formatColumns(x.toString(), y.toString(), "IN");
	ValueObject vRet = new StringValue(newStr);

	driver.push(vRet);
    }
}
