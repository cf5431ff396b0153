/*
 * Holds a Java int and implements the ValueObject arithmetic, comparison and logical operations
 * for it, each returning a new value object rather than changing this one. Arithmetic with another
 * IntegerValue stays in int; with a RealValue the int is widened to double and a RealValue comes
 * back. Comparisons return a BooleanValue. Any other operand type, and every logical operation,
 * yields null.
 */
package com.telvinia.lex;

public class IntegerValue extends ValueObject  {


    /**
     * Set only in the constructor; no method here reassigns it.
     */
    private int value;

    public IntegerValue(int value) {
        this.value = value;
        // Sets the type field inherited from ValueObject to Integer.
        type = Integer;
    }

    public int intValue() {
        return value;
    }

    public ValueObject add(ValueObject y) {
        if (y instanceof IntegerValue) {
            IntegerValue yiv = (IntegerValue) y;
            // int addition wraps on overflow: Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
            int res = value + yiv.value;
            return new IntegerValue(res);
        } else if (y instanceof RealValue) {
            RealValue yrv = (RealValue) y;
            // The int is widened to double before adding, so 2 + 0.5 gives RealValue 2.5.
            double res = value + yrv.realValue();
            return new RealValue(res);
        }
        // Operands that are neither IntegerValue nor RealValue, including null, give null.
        return null;
    }

    public ValueObject sub(ValueObject y) {
        if (y instanceof IntegerValue) {
            IntegerValue yiv = (IntegerValue) y;
            int res = value - yiv.value;
            return new IntegerValue(res);
        } else if (y instanceof RealValue) {
            RealValue yrv = (RealValue) y;
            double res = value - yrv.realValue();
            return new RealValue(res);
        }
        return null;
    }

    public ValueObject mul(ValueObject y) {
        if (y instanceof IntegerValue) {
            IntegerValue yiv = (IntegerValue) y;
            // int multiplication wraps on overflow rather than switching to a RealValue.
            int res = value * yiv.value;
            return new IntegerValue(res);
        } else if (y instanceof RealValue) {
            RealValue yrv = (RealValue) y;
            double res = value * yrv.realValue();
            return new RealValue(res);
        }
        return null;
    }

    public ValueObject div(ValueObject y) {
        if (y instanceof IntegerValue) {
            IntegerValue yiv = (IntegerValue) y;
            // Integer division truncates toward zero (7 / 2 is 3, -7 / 2 is -3) and throws
            // ArithmeticException when the divisor is 0.
            int res = value / yiv.value;
            return new IntegerValue(res);
        } else if (y instanceof RealValue) {
            RealValue yrv = (RealValue) y;
            // Double division does not throw: 7 / 2.0 is 3.5, and a 0.0 divisor gives Infinity or
            // NaN.
            double res = value / yrv.realValue();
            return new RealValue(res);
        }
        return null;
    }

    public ValueObject mod(ValueObject y) {
        if (y instanceof IntegerValue) {
            IntegerValue yiv = (IntegerValue) y;
            // The remainder takes the sign of the dividend, so -7 % 3 is -1; a 0 divisor throws
            // ArithmeticException.
            int res = value % yiv.value;
            return new IntegerValue(res);
        } else if (y instanceof RealValue) {
            RealValue yrv = (RealValue) y;
            // Floating remainder: 7 % 2.5 is 2.0, and a 0.0 divisor gives NaN.
            double res = value % yrv.realValue();
            return new RealValue(res);
        }
        return null;
    }

    public ValueObject neg() {
        // Negating Integer.MIN_VALUE overflows and returns Integer.MIN_VALUE unchanged.
        return new IntegerValue(-value);
    }

    public ValueObject eq(ValueObject y) {
        if (y instanceof IntegerValue) {
            IntegerValue yiv = (IntegerValue) y;
            return new BooleanValue(value == yiv.value);
        } else if (y instanceof RealValue) {
            RealValue yrv = (RealValue) y;
            // The int is widened before comparing, so 2 equals RealValue 2.0.
            return new BooleanValue(value == yrv.realValue());
        }
        return null;
    }
    

    public ValueObject ne(ValueObject y) {
        if (y instanceof IntegerValue) {
            IntegerValue yiv = (IntegerValue) y;
            return new BooleanValue(value != yiv.value);
        } else if (y instanceof RealValue) {
            RealValue yrv = (RealValue) y;
            return new BooleanValue(value != yrv.realValue());
        }
        return null;
    }

    public ValueObject lt(ValueObject y) {
        if (y instanceof IntegerValue) {
            IntegerValue yiv = (IntegerValue) y;
            return new BooleanValue(value < yiv.value);
        } else if (y instanceof RealValue) {
            RealValue yrv = (RealValue) y;
            // Same widening as eq: 2 < 2.5 is true.
            return new BooleanValue(value < yrv.realValue());
        }
        return null;
    }

    public ValueObject le(ValueObject y) {
        if (y instanceof IntegerValue) {
            IntegerValue yiv = (IntegerValue) y;
            return new BooleanValue(value <= yiv.value);
        } else if (y instanceof RealValue) {
            RealValue yrv = (RealValue) y;
            return new BooleanValue(value <= yrv.realValue());
        }
        return null;
    }

    public ValueObject gt(ValueObject y) {
        if (y instanceof IntegerValue) {
            IntegerValue yiv = (IntegerValue) y;
            return new BooleanValue(value > yiv.value);
        } else if (y instanceof RealValue) {
            RealValue yrv = (RealValue) y;
            return new BooleanValue(value > yrv.realValue());
        }
        return null;
    }

    public ValueObject ge(ValueObject y) {
        if (y instanceof IntegerValue) {
            IntegerValue yiv = (IntegerValue) y;
            return new BooleanValue(value >= yiv.value);
        } else if (y instanceof RealValue) {
            RealValue yrv = (RealValue) y;
            return new BooleanValue(value >= yrv.realValue());
        }
        return null;
    }

    /**
     * Integers support no logical operators here; and, or and not all return null.
     */
    public ValueObject and(ValueObject y) {
        return null;
    }

    public ValueObject or(ValueObject y) {
        return null;
    }

    public ValueObject not() {
        return null;
    }
}
