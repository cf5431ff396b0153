/*
 * Pops right then left operand and builds "(x OR y)" itself from print() instead of formatColumns,
 * wrapping the pair in parentheses before pushing it.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class OR extends OP {

    public void execute(QueryTransformer qf) {
      ValueObject y= qf.pop(); 
      ValueObject x=qf.pop(); 
      String formula="("+x.toString()+" "+print()+" "+y.toString()+")";
      StringValue sv=new StringValue(formula);
      qf.push(sv);
    }

    public String print() {
        return "OR";
    }
}
