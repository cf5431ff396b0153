/*
 * Holds literal text from construction and pushes a new StringValue of it on each execute; print
 * shows LIT(text).
 */
package com.telvinia.afengine.executor.expr;

class LIT extends OP {
    private String value;

    public LIT(String value) {
        this.value = value;
    }

    public String print() {
        return "LIT(" + value + ")";
    }

    public void execute(IExpression context) {
        context.push(new StringValue(value));
    }
}
