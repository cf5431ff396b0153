/*
 * Pops a string value and pushes its upper-case form from String.toUpperCase with the default
 * locale, so "abc" becomes "ABC".
 */
package com.telvinia.afengine.executor.expr;

class UPPERCASE extends OPFunction {
    public void execute(IExpression context) {
        StringValue str = (StringValue) (context.pop());

        String lhs = str.stringValue();

        try {
            StringValue v = new StringValue(lhs.toUpperCase());

            context.push(v);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String print() {
        return null;
    }
}
