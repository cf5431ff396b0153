/*
 * Wraps a Java int as an expression value and carries out arithmetic and comparisons with it as
 * the left operand. Each operation checks the runtime class of the right operand. Another
 * IntegerValue keeps int arithmetic. A RealValue widens this int to double and yields a RealValue.
 * Comparisons yield a BooleanValue, and any other right operand gives null. Each result is a new
 * object or null, and the stored int is not changed after construction.
 */
package com.telvinia.afengine.executor.expr;

public class IntegerValue extends ValueObject {
    private int value;

    public IntegerValue(int value) {
        this.value = value;

        // Tags the instance with the Integer code from ValueObject so callers can branch on
        // getType() without instanceof.
        this.type = ValueObject.Integer;
    }

    public int intValue() {
        return this.value;
    }

    /**
     * Int plus int stays int and wraps on overflow, so Integer.MAX_VALUE + 1 gives
     * Integer.MIN_VALUE; int plus real gives a real, e.g. 3 + 0.5 is 3.5.
     */
    public ValueObject add(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            int rv = ((IntegerValue) rhs).value;

            return new IntegerValue(this.value + rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).realValue();

            return new RealValue(this.value + rv);
        } else {
            return null;
        }
    }

    public ValueObject sub(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            int rv = ((IntegerValue) rhs).value;

            return new IntegerValue(this.value - rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).realValue();

            return new RealValue(this.value - rv);
        } else {
            return null;
        }
    }

    public ValueObject mul(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            int rv = ((IntegerValue) rhs).value;

            return new IntegerValue(this.value * rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).realValue();

            return new RealValue(this.value * rv);
        } else {
            return null;
        }
    }

    /**
     * Two ints use Java integer division, which truncates toward zero: 7 / 2 is 3 and -7 / 2 is
     * -3, and a zero int divisor throws ArithmeticException. With a real divisor the int is
     * widened first, so 7 / 2.0 is 3.5 and 7 / 0.0 is Infinity.
     */
    public ValueObject div(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            int rv = ((IntegerValue) rhs).value;

            return new IntegerValue(this.value / rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).realValue();

            return new RealValue(this.value / rv);
        } else {
            return null;
        }
    }

    /**
     * The remainder takes the sign of this value, so -7 % 3 is -1 and 7 % -3 is 1; an int zero
     * divisor throws ArithmeticException, while a real zero yields NaN.
     */
    public ValueObject mod(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            int rv = ((IntegerValue) rhs).value;

            return new IntegerValue(this.value % rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).realValue();

            return new RealValue(this.value % rv);
        } else {
            return null;
        }
    }

    /**
     * Against a real the int is widened to double before comparing, so 2 eq 2.0 is true and 2 eq
     * 2.5 is false; lt, le, gt and ge widen the same way.
     */
    public ValueObject eq(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            int rv = ((IntegerValue) rhs).value;

            return new BooleanValue(this.value == rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).realValue();

            return new BooleanValue(this.value == rv);
        } else {
            return null;
        }
    }

    public ValueObject ne(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            int rv = ((IntegerValue) rhs).value;

            return new BooleanValue(this.value != rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).realValue();

            return new BooleanValue(this.value != rv);
        } else {
            return null;
        }
    }

    public ValueObject lt(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            int rv = ((IntegerValue) rhs).value;

            return new BooleanValue(this.value < rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).realValue();

            return new BooleanValue(this.value < rv);
        } else {
            return null;
        }
    }

    public ValueObject le(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            int rv = ((IntegerValue) rhs).value;

            return new BooleanValue(this.value <= rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).realValue();

            return new BooleanValue(this.value <= rv);
        } else {
            return null;
        }
    }

    public ValueObject gt(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            int rv = ((IntegerValue) rhs).value;

            return new BooleanValue(this.value > rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).realValue();

            return new BooleanValue(this.value > rv);
        } else {
            return null;
        }
    }

    public ValueObject ge(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            int rv = ((IntegerValue) rhs).value;

            return new BooleanValue(this.value >= rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).realValue();

            return new BooleanValue(this.value >= rv);
        } else {
            return null;
        }
    }

    public ValueObject and(ValueObject rhs) {
        return null;
    }

    public ValueObject or(ValueObject rhs) {
        return null;
    }

    public ValueObject not() {
        return null;
    }

    /**
     * Negation wraps for the smallest int: negating Integer.MIN_VALUE gives Integer.MIN_VALUE
     * again.
     */
    public ValueObject neg() {
        return new IntegerValue(-this.value);
    }

    /**
     * Prints the plain decimal int, e.g. -42, with no type marker, so it reads the same as a
     * StringValue holding "-42".
     */
    @Override
    public String toString() {
        return "" + intValue();
    }
}
