/*
 * Code for an update's SET keyword; execution pushes " set " with surrounding spaces.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class SET extends OP
{
    @Override
    public void execute( QueryTransformer calling )
    {
        calling.push( new StringValue( " set " ) );
    }

    public String print()
    {
        return "set";
    }
}
