/*
 * Pops one value and pushes it with " NULL" appended, so A becomes "A NULL".
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class NULL extends OP {

    public void execute(QueryTransformer qf) {
        String formula = qf.pop().toString() + " NULL";
        qf.push(new StringValue(formula));
    }

    public String print() {
        return "NULL";
    }
}
