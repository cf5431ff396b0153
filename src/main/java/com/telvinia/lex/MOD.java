/*
 * Pops right then left operand, joins them through formatColumns with %, and pushes the result;
 * print shows MOD, not the % used.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class MOD extends OP {

    public void execute(QueryTransformer qf) {
        ValueObject y = qf.pop();
        ValueObject x = qf.pop();
        String formula = qf.formatColumns(x.toString(), y.toString(),"%");
        StringValue sv = new StringValue(formula);
        qf.push(sv);
    }

    public String print() {
        return "MOD";
    }
}
