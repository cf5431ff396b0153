/*
 * Real-number ValueObject whose operations return new objects and never change its value.
 * Arithmetic and comparisons accept an IntegerValue right operand, widened to double, or another
 * RealValue; any other operand gives null, and and, or and not always return null. Arithmetic
 * results are RealValue, comparison results BooleanValue.
 */
package com.telvinia.lex;

public class RealValue extends ValueObject
{
    private double value;

    public RealValue( double value )
    {
        this.value = value;
        // The inherited type field is set to Real for every instance.
        this.type = Real;
    }

    public double realValue()
    {
        return value;
    }

    public ValueObject add( ValueObject rvalue )
    {
        if ( rvalue instanceof IntegerValue )
        {
            IntegerValue other = (IntegerValue) rvalue;
            // The int operand is widened first: 1.5 + 2 gives RealValue(3.5).
            return new RealValue( value + ( (double) other.intValue() ) );
        }
        
        if ( rvalue instanceof RealValue )
        {
            RealValue other = (RealValue) rvalue;
            // other.value is read directly, which Java allows within the same class.
            return new RealValue( value + other.value );
        }
        
        return null;
    }

    public ValueObject and( ValueObject rvalue )
    {
        return null;
    }

    public ValueObject sub( ValueObject rvalue )
    {
        if ( rvalue instanceof IntegerValue )
        {
            IntegerValue other = (IntegerValue) rvalue;
            return new RealValue( value - ( (double) other.intValue() ) );
        }
        
        if ( rvalue instanceof RealValue )
        {
            RealValue other = (RealValue) rvalue;
            return new RealValue( value - other.value );
        }
        
        return null;
    }

    public ValueObject mul( ValueObject rvalue )
    {
        if ( rvalue instanceof IntegerValue )
        {
            IntegerValue other = (IntegerValue) rvalue;
            return new RealValue( value * ( (double) other.intValue() ) );
        }
        
        if ( rvalue instanceof RealValue )
        {
            RealValue other = (RealValue) rvalue;
            return new RealValue( value * other.value );
        }
        
        return null;
    }

    public ValueObject div( ValueObject rvalue )
    {
        if ( rvalue instanceof IntegerValue )
        {
            IntegerValue other = (IntegerValue) rvalue;
            // Floating division never throws: 1.0 / 0 gives Infinity and 0.0 / 0 gives NaN.
            return new RealValue( value / ( (double) other.intValue() ) );
        }
        
        if ( rvalue instanceof RealValue )
        {
            RealValue other = (RealValue) rvalue;
            return new RealValue( value / other.value );
        }
        
        return null;
    }

    public ValueObject mod( ValueObject rvalue )
    {
        if ( rvalue instanceof IntegerValue )
        {
            IntegerValue other = (IntegerValue) rvalue;
            // Java's % on doubles keeps the sign of the left operand: -7.5 % 2 gives -1.5.
            return new RealValue( value % ( (double) other.intValue() ) );
        }
        
        if ( rvalue instanceof RealValue )
        {
            RealValue other = (RealValue) rvalue;
            return new RealValue( value % other.value );
        }
        
        return null;
    }

    public ValueObject or( ValueObject rvalue )
    {
        return null;
    }

    public ValueObject eq( ValueObject rvalue )
    {
        if ( rvalue instanceof IntegerValue )
        {
            IntegerValue other = (IntegerValue) rvalue;
            // Exact double comparison after widening: 2.0 eq 2 is true, 0.1 + 0.2 eq 0.3 is false,
            // and NaN equals nothing, not even itself.
            return new BooleanValue( value == other.intValue() );
        }
        
        if ( rvalue instanceof RealValue )
        {
            RealValue other = (RealValue) rvalue;
            return new BooleanValue( value == other.value );
        }
        
        return null;
    }

    public ValueObject ne( ValueObject rvalue )
    {
        if ( rvalue instanceof IntegerValue )
        {
            IntegerValue other = (IntegerValue) rvalue;
            // The exact negation of eq, so NaN ne NaN is true.
            return new BooleanValue( value != other.intValue() );
        }
        
        if ( rvalue instanceof RealValue )
        {
            RealValue other = (RealValue) rvalue;
            return new BooleanValue( value != other.value );
        }
        
        return null;
    }

    public ValueObject gt( ValueObject rvalue )
    {
        if ( rvalue instanceof IntegerValue )
        {
            IntegerValue other = (IntegerValue) rvalue;
            // Ordering comparisons with NaN on either side are false.
            return new BooleanValue( value > other.intValue() );
        }
        
        if ( rvalue instanceof RealValue )
        {
            RealValue other = (RealValue) rvalue;
            return new BooleanValue( value > other.value );
        }
        
        return null;
    }

    public ValueObject ge( ValueObject rvalue )
    {
        if ( rvalue instanceof IntegerValue )
        {
            IntegerValue other = (IntegerValue) rvalue;
            return new BooleanValue( value >= other.intValue() );
        }
        
        if ( rvalue instanceof RealValue )
        {
            RealValue other = (RealValue) rvalue;
            return new BooleanValue( value >= other.value );
        }
        
        return null;
    }

    public ValueObject lt( ValueObject rvalue )
    {
        if ( rvalue instanceof IntegerValue )
        {
            IntegerValue other = (IntegerValue) rvalue;
            return new BooleanValue( value < other.intValue() );
        }
        
        if ( rvalue instanceof RealValue )
        {
            RealValue other = (RealValue) rvalue;
            return new BooleanValue( value < other.value );
        }
        
        return null;
    }

    public ValueObject le( ValueObject rvalue )
    {
        if ( rvalue instanceof IntegerValue )
        {
            IntegerValue other = (IntegerValue) rvalue;
            return new BooleanValue( value <= other.intValue() );
        }
        
        if ( rvalue instanceof RealValue )
        {
            RealValue other = (RealValue) rvalue;
            return new BooleanValue( value <= other.value );
        }
        
        return null;
    }

    public ValueObject neg()
    {
        // Plain negation; 0.0 becomes -0.0, which still compares equal to 0.0 with ==.
        return new RealValue( -value );
    }

    public ValueObject not()
    {
        return null;
    }
}
