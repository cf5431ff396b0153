/*
 * Pops the right operand, then the left, and pushes left.ne(right), so 2 and 2.0 yield false.
 */
package com.telvinia.afengine.executor.expr;

class NE extends OP {
    public void execute(IExpression context) {
        ValueObject op2 = context.pop();
        ValueObject op1 = context.pop();

        context.push(op1.ne(op2));
    }

    public String print() {
        return "NE";
    }
}
