/*
 * Emitted after both operands, so execution pops the right operand first, then the left, and
 * pushes the text formatColumns builds from them with "-".
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

class SUB extends OP
{
    public SUB()
    {
    }

    @Override
    public void execute( QueryTransformer calling )
    {
        ValueObject rvalue = calling.pop();
        ValueObject lvalue = calling.pop();

        String expression = calling.formatColumns( 
                        lvalue.toString(), rvalue.toString(), "-" );

        calling.push( new StringValue( expression ) );
    }

    public String print()
    {
        return "SUB";
    }
}
