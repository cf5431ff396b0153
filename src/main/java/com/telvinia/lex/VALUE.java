/*
 * Operator node holding a fixed string; executing it pushes that string as a StringValue, and
 * print shows it as VALUE(...).
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class VALUE extends OP
{
	private String value;

	public VALUE(String value)
	{
		this.value = value;
	}

	public String print()
	{
		return "VALUE(" + value + ")";
	}

	public void execute(QueryTransformer driver)
	{
		driver.push(new StringValue(this.value));
	}

}
