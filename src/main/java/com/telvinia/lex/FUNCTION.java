/*
 * Function call node holding its name; execute wraps the popped argument text in a call.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class FUNCTION extends OP {
    private String name;

    public FUNCTION(String name) {
	this.name = name;
    }

    @Override
    public String print() {
	return "FUNCTION(" + name + ")";
    }

    @Override
    public void execute(QueryTransformer driver) {

	ValueObject x = driver.pop();
	// load the column information used inside the function
	driver.loadColumns(x.toString());
	// The name goes through the transformer's getTableName first, so argument "x" becomes a space,
	// that result, then "(x)".
	ValueObject vRet = new StringValue(" "+driver.getTableName(name)+ "(" + x.toString() + ")");
	driver.push(vRet);
    }
}
