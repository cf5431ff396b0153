/*
 * Pops one operand and pushes its neg() result, so 5 becomes -5 and -1.5 becomes 1.5.
 */
package com.telvinia.afengine.executor.expr;

class NEG extends OP {
    public void execute(IExpression context) {
        ValueObject op2 = context.pop();

        context.push(op2.neg());
    }

    public String print() {
        return "NEG";
    }
}
