/*
 * Boolean operand for the expression stack. eq, ne, and and or combine it with another
 * BooleanValue, and not negates it. Each of these returns a new object. Every arithmetic and
 * ordering operation returns null, as does any of the binary ones given a non-boolean operand.
 */
package com.telvinia.afengine.executor.expr;

public class BooleanValue extends ValueObject{
	private boolean value;
	
	

	public BooleanValue(boolean value) {
		super();
		this.value = value;
		// The type tag lets other code tell booleans apart without instanceof.
		super.type = ValueObject.Boolean;
	}

	public boolean booleanValue() {
		return value;
	}

	@Override
	public ValueObject add(ValueObject v) {
		return null;
	}


	@Override
	public ValueObject div(ValueObject v) {
		return null;
	}

	@Override
	public ValueObject ge(ValueObject v) {
		return null;
	}

	@Override
	public ValueObject gt(ValueObject v) {
		return null;
	}

	@Override
	public ValueObject le(ValueObject v) {
		return null;
	}

	@Override
	public ValueObject lt(ValueObject v) {
		return null;
	}

	@Override
	public ValueObject eq(ValueObject v) {
		// A non-boolean operand gives null, not false, so comparing true with a number yields
		// null.
		if (v instanceof BooleanValue) {
			BooleanValue v2 = (BooleanValue) v;
			return new BooleanValue(value == v2.value);
		}
		return null;
	}

	@Override
	public ValueObject mod(ValueObject v) {
		return null;
	}

	@Override
	public ValueObject mul(ValueObject v) {
	
		return null;
	}

	@Override
	public ValueObject ne(ValueObject v) {
		if (v instanceof BooleanValue) {
			BooleanValue v2 = (BooleanValue) v;
			return new BooleanValue(value != v2.value);
		}
		return null;
	}

	@Override
	public ValueObject neg() {
		return null;
	}



	@Override
	public ValueObject sub(ValueObject v) {
		return null;
	}

	@Override
	public ValueObject and(ValueObject v) {
		// Both operands are already evaluated, so unlike Java's && no evaluation is skipped here.
		if (v instanceof BooleanValue) {
			BooleanValue v2 = (BooleanValue) v;
			return new BooleanValue(value && v2.value);
		}
		return null;
	}

	@Override
	public ValueObject not() {
		return new BooleanValue(!value);
	}

	@Override
	public ValueObject or(ValueObject v) {
		if (v instanceof BooleanValue) {
			BooleanValue v2 = (BooleanValue) v;
			return new BooleanValue(value || v2.value);
		}
		return null;
	}	

	/**
	 * Prints "true" or "false".
	 */
	public String toString() {
		return booleanValue() + "";
	}

}
