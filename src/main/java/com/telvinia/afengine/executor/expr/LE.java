/*
 * Pops the right operand, then the left, and pushes left.le(right), so pushing 3 then 5 yields
 * true.
 */
package com.telvinia.afengine.executor.expr;

class LE extends OP {
    public void execute(IExpression context) {
        ValueObject op2 = context.pop();
        ValueObject op1 = context.pop();

        context.push(op1.le(op2));
    }

    public String print() {
        return "LE";
    }
}
