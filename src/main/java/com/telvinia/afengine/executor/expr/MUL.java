/*
 * Pops the right operand first, then the left, and pushes left.mul(right); pushing 4 then 2.5
 * yields the real 10.0.
 */
package com.telvinia.afengine.executor.expr;

class MUL extends OP {
    public void execute(IExpression context) {
        ValueObject op2 = context.pop();
        ValueObject op1 = context.pop();

        context.push(op1.mul(op2));
    }

    public String print() {
        return "MUL";
    }
}
