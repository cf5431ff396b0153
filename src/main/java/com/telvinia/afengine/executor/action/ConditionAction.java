/*
 * Evaluates the Expression input and stores the boolean result in the context's evaluated flag,
 * which BosExecutor reads to choose the first or second child. Any failure reports msgtype E and
 * leaves the flag as it was.
 */
package com.telvinia.afengine.executor.action;

import com.telvinia.afengine.executor.expr.BooleanValue;
import com.telvinia.afengine.executor.expr.Expression;
import com.telvinia.afengine.utils.StringUtil;

import org.simpleframework.xml.Default;

@Default
public class ConditionAction extends Action {

    @Override
    public void execute(Context context) throws Exception {
    	// A pending break skips evaluation and output entirely.
    	if( context.isBreak() ) return;
        if( getInput().getFields() != null && getInput().getFields().size() > 0) {
	    	String expression = getInput().getValueUsingPath("Expression");
	    	if( expression == null || StringUtil.isEmpty(expression)) {
	    		success = 0;
	    		msgtype = "E";
	            message = "Invalid Expression :" + expression;
	            copyOutputParameters(context);
	            return;
	    	}
	    	Expression e = new Expression( context, expression );
	    	try {
	    		// A non-boolean result fails this cast and is reported as an invalid expression,
	    		// like an evaluation error.
	    		BooleanValue b = (BooleanValue)e.evaluate();
		        context.setEvaluated(b.booleanValue());
	            success = 1;
	            msgtype = "S";
	            message = "Success";
	            copyOutputParameters(context);
	    	} catch( Exception ex) {
	    		success = 0;
	    		msgtype = "E";
	            message = "Invalid Expression :" + expression;
	            copyOutputParameters(context);
	    	}
        } else {
        	success = 0;
        	msgtype = "E";
            message = "Input Parameters not configured";
            copyOutputParameters(context);
        }
    }
}
