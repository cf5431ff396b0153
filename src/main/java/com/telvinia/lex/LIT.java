/*
 * Holds literal text and wraps it in single quotes both when printed and when pushed, so abc
 * becomes 'abc'.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class LIT extends OP {
    private  String value;

    public LIT(String s) {
        this.value =s;
    }

    public String print() {
        return "'" + value + "'";
    }
    
    public void execute(QueryTransformer qf){
        qf.push(new StringValue("'"+value+"'"));
    }
}
