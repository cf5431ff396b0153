/*
 * Base of the query operators: print gives their text, execute applies them to a QueryTransformer.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

public abstract class OP {

    public abstract String print();

    public abstract void execute(QueryTransformer qf);
}
