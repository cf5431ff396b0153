/*
 * Base for stack instructions: execute works on the context's value stack, and print renders a
 * text label.
 */
package com.telvinia.afengine.executor.expr;

public abstract class OP {
    public OP() {
    }

    abstract public void execute(IExpression context);

    abstract public String print();
}
