/*
 * Pops the right operand, then the left, has the QueryTransformer join them with <=, and pushes
 * the joined text as a StringValue.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class LE extends OP {

    public void execute(QueryTransformer qf) {
        ValueObject y = qf.pop();
        ValueObject x = qf.pop();
        String formula = qf.formatColumns(x.toString(), y.toString(),"<=");
        StringValue sv = new StringValue(formula);
        qf.push(sv);
    }

    public String print() {
        return "<=";
    }
}
