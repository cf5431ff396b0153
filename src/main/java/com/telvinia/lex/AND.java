/*
 * Pops the right operand, then the left, and pushes them back joined as one parenthesised AND
 * expression.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class AND extends OP {
    @Override
    public String print() {
	return "AND";
    }

    @Override
    public void execute(QueryTransformer driver) {
	ValueObject y = driver.pop();
	ValueObject x = driver.pop();
	ValueObject vRet = new StringValue("(" + x.toString() + " AND " + y.toString() + ")");
	driver.push(vRet);
    }
}
