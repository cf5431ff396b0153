/*
 * Code that starts a select: execution pushes the keyword text "Select ", trailing space included,
 * onto the calling transformer.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class SELECT extends OP
{
    public SELECT()
    {
    }

    @Override
    public void execute( QueryTransformer calling )
    {
        calling.push( new StringValue( "Select " ) );
    }

    public String print()
    {
        return "SELECT";
    }
}
