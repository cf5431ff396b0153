/*
 * Code for a real-number literal: prints its source text and, when executed, pushes that text as a
 * StringValue.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class REAL extends OP
{
    private String value;

    public REAL( String value )
    {
        this.value = value;
    }

    public String print()
    {
        return value;
    }

    @Override
    public void execute( QueryTransformer calling )
    {
        calling.push( new StringValue( value ) );
    }
}
