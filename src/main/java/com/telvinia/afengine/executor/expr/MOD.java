/*
 * Pops the divisor, then the dividend, and pushes dividend.mod(divisor), so pushing 7 then 3
 * yields 1.
 */
package com.telvinia.afengine.executor.expr;

class MOD extends OP {
    public void execute(IExpression context) {
        ValueObject op2 = context.pop();
        ValueObject op1 = context.pop();

        context.push(op1.mod(op2));
    }

    public String print() {
        return "MOD";
    }
}
