package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class VALUES extends OP
{
	public void execute(QueryTransformer koi)
	{
		// The value list must already be on the stack, and it is popped before the result is
		// pushed back.
		ValueObject objValues = koi.pop();
		koi.loadValues(objValues.toString());
		// The same text goes to loadValues and into the pushed " VALUES" fragment.
		koi.push(new StringValue(" VALUES" + objValues.toString()));
	}

	public String print()
	{
		return "VALUES";
	}
}
