/*
 * Pops a string value and pushes its character count as an IntegerValue: "abc" gives 3 and ""
 * gives 0.
 */
package com.telvinia.afengine.executor.expr;

class LENGTH extends OPFunction {
    public void execute(IExpression context) {
        StringValue str = (StringValue) (context.pop());

        String lhs = str.stringValue();

        IntegerValue v;

        v = new IntegerValue(lhs.length());

        context.push(v);
    }

    public String print() {
        return null;
    }
}
