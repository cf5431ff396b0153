/*
 * Pops one value and pushes it prefixed with " LIMIT ", so 10 becomes " LIMIT 10".
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class LIMIT extends OP {

    public void execute(QueryTransformer qf) {
        ValueObject o=qf.pop();
        qf.push(new StringValue(" LIMIT "+o.toString()));
    }

    public String print() {
        return "LIMIT";
    }
}
