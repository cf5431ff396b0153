/*
 * Pushes " ORDER", with a leading space, and pops nothing from the stack.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class ORDER extends OP {

    public void execute(QueryTransformer qf) {

        qf.push(new StringValue(" ORDER"));
    }

    public String print() {
        return "ORDER";
    }
}
