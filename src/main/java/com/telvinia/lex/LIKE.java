/*
 * Pops y before x because y was pushed later, so formatColumns gets them in left-right order with
 * LIKE; the result is pushed back.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class LIKE extends OP {

    public void execute(QueryTransformer qf) {
      ValueObject y= qf.pop();
      ValueObject x=qf.pop();      
      String formula = qf.formatColumns(x.toString(), y.toString(),"LIKE");
      StringValue sv=new StringValue(formula);
      qf.push(sv);
    }

    public String print() {
        return "LIKE";
    }
}
