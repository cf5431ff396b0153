/*
 * Pops the right operand, then the left, and pushes left.lt(right), so pushing 2 then 7 yields
 * true.
 */
package com.telvinia.afengine.executor.expr;

class LT extends OP {
    public void execute(IExpression context) {
        ValueObject op2 = context.pop();
        ValueObject op1 = context.pop();

        context.push(op1.lt(op2));
    }

    public String print() {
        return "LT";
    }
}
