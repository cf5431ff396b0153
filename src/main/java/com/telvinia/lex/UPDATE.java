/*
 * Operator node that pushes the literal text "update " onto the QueryTransformer.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class UPDATE extends OP
{
	public void execute(QueryTransformer driver)
	{
		driver.push(new StringValue("update "));
	}

	public String print()
	{
		return "UPDATE";
	}
}
