/*
 * Operator printed as NEG; its execute leaves the QueryTransformer's stack untouched.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class NEG extends OP {

    public void execute(QueryTransformer qf) {
    }

    public String print() {
        return "NEG";
    }
}
