/*
 * String-valued ValueObject that supports only equality tests. eq and ne compare against another
 * StringValue and return a BooleanValue; every other operation, and any comparison with a
 * non-string, returns null.
 */
package com.telvinia.lex;

public class StringValue extends ValueObject
{
    private String value;

    public StringValue( String value )
    {
        this.value = value;
        // The inherited type field is set to String for every instance.
        type = String;
    }

    public String stringValue()
    {
        return value;
    }

    public ValueObject add( ValueObject rvalue )
    {
        return null;
    }

    public ValueObject and( ValueObject rvalue )
    {
        return null;
    }

    public ValueObject sub( ValueObject rvalue )
    {
        return null;
    }

    public ValueObject mul( ValueObject rvalue )
    {
        return null;
    }

    public ValueObject div( ValueObject rvalue )
    {
        return null;
    }

    public ValueObject mod( ValueObject rvalue )
    {
        return null;
    }

    public ValueObject or( ValueObject rvalue )
    {
        return null;
    }

    public ValueObject eq( ValueObject rvalue )
    {
        if ( rvalue instanceof StringValue )
        {
            StringValue other = (StringValue) rvalue;
            // Exact, case-sensitive match via equals; a non-string right operand, such as a
            // number, yields null rather than false.
            return new BooleanValue( value.equals( other.stringValue() ) );
        }
        
        return null;
    }

    public ValueObject ne( ValueObject rvalue )
    {
        if ( rvalue instanceof StringValue )
        {
            StringValue other = (StringValue) rvalue;
            return new BooleanValue( !value.equals( other.stringValue() ) );
        }
        
        return null;
    }

    public ValueObject gt( ValueObject rvalue )
    {
        return null;
    }

    public ValueObject ge( ValueObject rvalue )
    {
        return null;
    }

    public ValueObject lt( ValueObject rvalue )
    {
        return null;
    }

    public ValueObject le( ValueObject rvalue )
    {
        return null;
    }

    public ValueObject neg()
    {
        return null;
    }

    public ValueObject not()
    {
        return null;
    }

    public String toString()
    {
        // Raw text without quotes; SUB formats its operands through toString, so this is the text
        // that reaches the transformer.
        return value;
    }
}
