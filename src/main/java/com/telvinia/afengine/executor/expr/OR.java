/*
 * Pops the right operand, then the left, and pushes left.or(right), so the left value's class
 * decides the result.
 */
package com.telvinia.afengine.executor.expr;

class OR extends OP {
    public void execute(IExpression context) {
        ValueObject op2 = context.pop();
        ValueObject op1 = context.pop();

        context.push(op1.or(op2));
    }

    public String print() {
        return "OR";
    }
}
