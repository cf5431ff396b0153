/*
 * Operator node that pops the top driver value, passes its text to loadValues, then pushes it
 * prefixed with " VALUES".
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class VALUES extends OP
{
	public void execute(QueryTransformer driver)
	{
		ValueObject objValues = driver.pop();
		driver.loadValues(objValues.toString());
		driver.push(new StringValue(" VALUES" + objValues.toString()));
	}

	public String print()
	{
		return "VALUES";
	}
}
