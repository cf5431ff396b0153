/*
 * Operator node that pushes the text " where ", spaces included, onto the driver.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class WHERE extends OP
{
	public void execute(QueryTransformer driver)
	{
		driver.push(new StringValue(" where "));
	}

	public String print()
	{
		return "WHERE";
	}
}
