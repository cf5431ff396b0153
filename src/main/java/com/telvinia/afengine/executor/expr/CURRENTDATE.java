/*
 * Pops one argument, ignores its text, and pushes the current local date and time as a string in
 * "yyyy-MM-dd HH:mm:ss" form.
 */
package com.telvinia.afengine.executor.expr;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class CURRENTDATE extends OPFunction{

	@Override
	public void execute(IExpression expr) {
		ValueObject v1 = expr.pop();
		// The argument must be a StringValue; any other type throws ClassCastException here,
		// outside the try.
		StringValue sv1 = (StringValue)v1;
		String value = sv1.stringValue();
		
		try {
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        String strDate = sdf.format(Calendar.getInstance().getTime());
	        expr.push(new StringValue(strDate));
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public String print() {
		return null;
	}

}
