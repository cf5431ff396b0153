/*
 * Pops a string value and pushes its lower-case form from String.toLowerCase with the default
 * locale, so "AbC" becomes "abc".
 */
package com.telvinia.afengine.executor.expr;

class LOWERCASE extends OPFunction {
    public void execute(IExpression context) {
        StringValue str = (StringValue) (context.pop());

        String lhs = str.stringValue();

        try {
            StringValue v = new StringValue(lhs.toLowerCase());

            context.push(v);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String print() {
        return null;
    }
}
