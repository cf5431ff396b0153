/*
 * Literal true or false: execute pushes the text of its fixed value onto the stack, and print
 * returns the same text.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class BOOLEAN extends OP {
    private boolean value;

    public BOOLEAN(boolean value) {
	this.value = value;
    }

    @Override
    public String print() {
	return "" + value;
    }

    @Override
    public void execute(QueryTransformer driver) {
	ValueObject vRet = new StringValue("" +value);
 	driver.push(vRet);
    }
}
