/*
 * Pops one string argument and pushes it escaped by StringUtil.mySQLEscape; an argument that is
 * not a StringValue throws ClassCastException.
 */
package com.telvinia.afengine.executor.expr;

import com.telvinia.afengine.utils.StringUtil;

class ESCAPESQL extends OPFunction{

	@Override
	public void execute(IExpression expr) {
		ValueObject v1 = expr.pop();
		StringValue s1 = (StringValue)v1;
		String value = s1.stringValue();
		
				
		expr.push(new StringValue(StringUtil.mySQLEscape(value)));
		
	}

	@Override
	public String print() {
		return null;
	}

}
