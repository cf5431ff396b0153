package com.telvinia.lex;

/**
 * Boolean operand for the expression evaluator. Binary operations return null unless the other
 * operand is also a BooleanValue.
 */
public class BooleanValue extends ValueObject {
    private boolean value;

    /**
     * Construct a BooleanValue.
     * 
     * @param value
     *            the value of the new BooleanValue.
     */
    public BooleanValue(boolean value) {
	this.value = value;
	// Type 3 is the boolean code that CompatibleTypes uses.
	type = Boolean;
    }

    /**
     * Return an 'Java'-style value of this object.
     * 
     * @return the value of this object.
     */
    public boolean booleanValue() {
	return value;
    }

    /**
     * Compares two BooleanValue() values.
     * 
     * @param that
     *            the second BooleanValue().
     * @return T if the two values are equals.
     */

    @Override
    public ValueObject eq(ValueObject that) {
	// A non-boolean operand gives null rather than an exception, so callers must treat null as "no
	// result".
	if (that instanceof BooleanValue) {
	    BooleanValue v = (BooleanValue)that;
	    return new BooleanValue(value == v.value);
	} else {
	    return null;
	}
    }

    /**
     * Compares two BooleanValue() values.
     * 
     * @param that
     *            the second BooleanValue().
     * @return T if the two values are not equals.
     */

    @Override
    public ValueObject ne(ValueObject that) {
	if (that instanceof BooleanValue) {
	    BooleanValue v = (BooleanValue)that;
	    return new BooleanValue(value != v.value);
	} else {
	    return null;
	}
    }

    /**
     * And operation.
     * 
     * @param that
     *            the second BooleanValue().
     * @return the result of the and operation.
     */
    @Override
    public ValueObject and(ValueObject that) {
	// Both operands are already evaluated, so nothing short-circuits here. Like eq, a non-boolean
	// operand gives null.
	if (that instanceof BooleanValue) {
	    BooleanValue v = (BooleanValue)that;
	    return new BooleanValue(value && v.value);
	} else {
	    return null;
	}
    }

    /**
     * Or operation.
     * 
     * @param that
     *            the second BooleanValue().
     * @return the result of the or operation.
     */
    @Override
    public ValueObject or(ValueObject that) {
	// Same rule as and: the result is null unless that is a BooleanValue.
	if (that instanceof BooleanValue) {
	    BooleanValue v = (BooleanValue)that;
	    return new BooleanValue(value || v.value);
	} else {
	    return null;
	}
    }

    /**
     * Not operation.
     * 
     * @return the result of the Not operation.
     */
    @Override
    public ValueObject not() {
	// The one operation that never returns null.
	return new BooleanValue(!value);
    }

    //
    // N.B: arithmetic and ordering operations are undefined for Booleans.
    //
    @Override
    public ValueObject add(ValueObject that) {
	return null;
    }

    @Override
    public ValueObject sub(ValueObject that) {
	return null;
    }

    @Override
    public ValueObject mul(ValueObject that) {
	return null;
    }

    @Override
    public ValueObject div(ValueObject that) {
	return null;
    }

    @Override
    public ValueObject mod(ValueObject that) {
	return null;
    }

    @Override
    public ValueObject neg() {
	return null;
    }

    @Override
    public ValueObject lt(ValueObject that) {
	return null;
    }

    @Override
    public ValueObject gt(ValueObject that) {
	return null;
    }

    @Override
    public ValueObject le(ValueObject that) {
	return null;
    }

    @Override
    public ValueObject ge(ValueObject that) {
	return null;
    }
}
