/*
 * Wraps a Java double as an expression value for arithmetic and comparisons where it is the left
 * operand. A right IntegerValue is widened to double through intValue(). Numeric operations
 * therefore give a RealValue and comparisons a BooleanValue. Other right operands give null. Each
 * call returns a new object and leaves the stored double unchanged.
 */
package com.telvinia.afengine.executor.expr;

public class RealValue extends ValueObject {
    private double value;

    public RealValue(double value) {
        this.value = value;

        // Sets the Real type code so getType() tells this apart from IntegerValue even though both
        // are numeric.
        this.type = ValueObject.Real;
    }

    public double realValue() {
        return this.value;
    }

    /**
     * Mixed operands produce a real even when the sum is whole: 2.5 + 1 gives 3.5 and 1.5 + 1.5
     * gives 3.0, not an IntegerValue.
     */
    public ValueObject add(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            double rv = ((IntegerValue) rhs).intValue();

            return new RealValue(this.value + rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).value;

            return new RealValue(this.value + rv);
        } else {
            return null;
        }
    }

    public ValueObject sub(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            double rv = ((IntegerValue) rhs).intValue();

            return new RealValue(this.value - rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).value;

            return new RealValue(this.value - rv);
        } else {
            return null;
        }
    }

    public ValueObject mul(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            double rv = ((IntegerValue) rhs).intValue();

            return new RealValue(this.value * rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).value;

            return new RealValue(this.value * rv);
        } else {
            return null;
        }
    }

    /**
     * Double division does not throw: 1.0 / 0 is Infinity, -1.0 / 0 is -Infinity and 0.0 / 0 is
     * NaN, unlike IntegerValue.div with an int zero.
     */
    public ValueObject div(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            double rv = ((IntegerValue) rhs).intValue();

            return new RealValue(this.value / rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).value;

            return new RealValue(this.value / rv);
        } else {
            return null;
        }
    }

    /**
     * The floating remainder keeps the sign of this value: 5.5 % 2 is 1.5 and -5.5 % 2 is -1.5,
     * and a zero divisor gives NaN.
     */
    public ValueObject mod(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            double rv = ((IntegerValue) rhs).intValue();

            return new RealValue(this.value % rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).value;

            return new RealValue(this.value % rv);
        } else {
            return null;
        }
    }

    /**
     * Equality is exact on the binary doubles, so a value computed as 0.1 + 0.2 is not eq to 0.3,
     * while 3.0 eq 3 is true.
     */
    public ValueObject eq(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            double rv = ((IntegerValue) rhs).intValue();

            return new BooleanValue(this.value == rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).value;

            return new BooleanValue(this.value == rv);
        } else {
            return null;
        }
    }

    /**
     * If either side is NaN, ne is true while eq and the ordering comparisons are false.
     */
    public ValueObject ne(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            double rv = ((IntegerValue) rhs).intValue();

            return new BooleanValue(this.value != rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).value;

            return new BooleanValue(this.value != rv);
        } else {
            return null;
        }
    }

    public ValueObject gt(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            double rv = ((IntegerValue) rhs).intValue();

            return new BooleanValue(this.value > rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).value;

            return new BooleanValue(this.value > rv);
        } else {
            return null;
        }
    }

    public ValueObject ge(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            double rv = ((IntegerValue) rhs).intValue();

            return new BooleanValue(this.value >= rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).value;

            return new BooleanValue(this.value >= rv);
        } else {
            return null;
        }
    }

    public ValueObject lt(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            double rv = ((IntegerValue) rhs).intValue();

            return new BooleanValue(this.value < rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).value;

            return new BooleanValue(this.value < rv);
        } else {
            return null;
        }
    }

    public ValueObject le(ValueObject rhs) {
        if (rhs instanceof IntegerValue) {
            double rv = ((IntegerValue) rhs).intValue();

            return new BooleanValue(this.value <= rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).value;

            return new BooleanValue(this.value <= rv);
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
     * Flips the sign, so 0.0 becomes -0.0, which still compares eq to 0.0.
     */
    public ValueObject neg() {
        return new RealValue(-this.value);
    }

    /**
     * Uses Double's text form, so whole values print with a trailing .0, e.g. 3.0, and very large
     * ones use E notation, e.g. 1.0E7.
     */
    @Override
    public String toString() {
        return "" + realValue();
    }
}
