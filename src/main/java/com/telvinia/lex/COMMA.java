/*
 * Joins the two top stack entries into one list entry, the right operand popped first and placed
 * last.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class COMMA extends OP {
    @Override
    public String print() {
	return "COMMA";
    }

    @Override
    public void execute(QueryTransformer driver) {
	ValueObject y = driver.pop();
	ValueObject x = driver.pop();
	String newStr =x.toString() + "," + y.toString(); //inserts use a distinct separator
	// When the transformer reports an insert, "X_,_X" replaces the comma, so "a" and "b" give
	// "aX_,_Xb".
	if( driver.isInsert())
	    newStr =x.toString() + "X_,_X" + y.toString();
	ValueObject vRet = new StringValue(newStr);
	driver.push(vRet);
    }
}
