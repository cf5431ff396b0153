/*
 * Pops the bounds, then the tested expression, and pushes "x BETWEEN bounds" text.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class BETWEEN extends OP {
    @Override
    public String print() {
	return "between";
    }

    @Override
    public void execute(QueryTransformer driver) {
	ValueObject y = driver.pop();
	ValueObject x = driver.pop();
	String result = y.toString();
	// An AND operand arrives wrapped in parentheses, so "(1 AND 5)" becomes "1 AND 5"; only the
	// first "(" and first ")" go.
	result = result.replaceFirst("\\(", "").replaceFirst("\\)", "");
	ValueObject vRet = new StringValue(x.toString() + " BETWEEN " + result);
	driver.push(vRet);
    }
}
