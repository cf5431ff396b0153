/*
 * Pops one value and pushes it with NOT appended after it, so x becomes "x NOT".
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class NOT extends OP {

    public void execute(QueryTransformer qf) {
        ValueObject y = qf.pop();
        qf.push(new StringValue(y.toString() + " NOT"));
    }

    public String print() {
        return "NOT";
    }
}
