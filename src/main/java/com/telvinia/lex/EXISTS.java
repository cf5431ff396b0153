/*
 * Unary operator: pops only the subquery text, has the transformer format it with an empty left
 * operand and the word "EXISTS", then pushes the result.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class EXISTS extends OP {
    private int value;

    public EXISTS() {
    }

    @Override
    public String print() {
	return "EXISTS(" + value + ")";
    }

    @Override
    public void execute(QueryTransformer driver) {

	ValueObject y = driver.pop();
	String newStr = driver.formatColumns("", y.toString(), "EXISTS");
	ValueObject vRet = new StringValue(newStr);

	driver.push(vRet);
    }
}
