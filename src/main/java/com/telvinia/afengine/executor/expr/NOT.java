/*
 * Pops one operand and pushes whatever its not() method returns.
 */
package com.telvinia.afengine.executor.expr;

class NOT extends OP {
    public void execute(IExpression context) {
        ValueObject op2 = context.pop();

        context.push(op2.not());
    }

    public String print() {
        return "NOT";
    }
}
