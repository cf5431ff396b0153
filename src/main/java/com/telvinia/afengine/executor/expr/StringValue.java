/*
 * Wraps a Java String as an expression value. Addition with a string on the left concatenates a
 * string, int or double right operand. eq and ne compare the text with String.equals. Only add, eq
 * and ne act on strings, and any other right operand gives null.
 */
package com.telvinia.afengine.executor.expr;

public class StringValue extends ValueObject {
    private String value;

    public StringValue(String value) {
        this.value = value;

        // Sets the String type code, which Date fields also get because VALUE wraps them as
        // StringValue.
        this.type = ValueObject.String;
    }

    public String stringValue() {
        return this.value;
    }

    /**
     * Numbers are appended in Java's own text form: "x" + 2 gives "x2" and "x" + 1.0 gives "x1.0".
     * A number on the left goes through IntegerValue.add or RealValue.add instead, and those give
     * null for a string right operand.
     */
    public ValueObject add(ValueObject rhs) {
        if (rhs instanceof StringValue) {
            String rv = ((StringValue) rhs).stringValue();

            return new StringValue(this.value + rv);
        } else if (rhs instanceof IntegerValue) {
            int rv = ((IntegerValue) rhs).intValue();

            return new StringValue(this.value + rv);
        } else if (rhs instanceof RealValue) {
            double rv = ((RealValue) rhs).realValue();

            return new StringValue(this.value + rv);
        } else {
            return null;
        }
    }

    public ValueObject sub(ValueObject rhs) {
        return null;
    }

    public ValueObject mul(ValueObject rhs) {
        return null;
    }

    public ValueObject div(ValueObject rhs) {
        return null;
    }

    public ValueObject mod(ValueObject rhs) {
        return null;
    }

    /**
     * The comparison is case-sensitive and exact, so "Abc" eq "abc" is false, and comparing with a
     * number gives null rather than false.
     */
    public ValueObject eq(ValueObject rhs) {
        if (rhs instanceof StringValue) {
            String rv = ((StringValue) rhs).stringValue();

            return new BooleanValue(this.value.equals(rv));
        } else {
            return null;
        }
    }

    public ValueObject ne(ValueObject rhs) {
        if (rhs instanceof StringValue) {
            String rv = ((StringValue) rhs).stringValue();

            return new BooleanValue(!this.value.equals(rv));
        } else {
            return null;
        }
    }

    public ValueObject gt(ValueObject rhs) {
        return null;
    }

    public ValueObject ge(ValueObject rhs) {
        return null;
    }

    public ValueObject lt(ValueObject rhs) {
        return null;
    }

    public ValueObject le(ValueObject rhs) {
        return null;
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

    public ValueObject neg() {
        return null;
    }

    @Override
    public String toString() {
        return stringValue();
    }
}
