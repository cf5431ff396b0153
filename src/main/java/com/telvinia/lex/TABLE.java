/*
 * Carries a table name; printing gives TABLE(name), while execution pushes the name as returned by
 * the calling transformer's getTableName.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class TABLE extends OP
{
    private String value;

    public TABLE( String value )
    {
        this.value = value;
    }

    public String print()
    {
        return "TABLE" + "(" + value + ")";
    }

    @Override
    public void execute( QueryTransformer calling )
    {
        // table transform
        calling.push( new StringValue( calling.getTableName( value ) ) );
    }
}
