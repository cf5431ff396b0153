/*
 * Base of the expression values: a numeric type code plus one abstract method per operator, each
 * taking the right operand and returning a new value. In the IntegerValue, RealValue and
 * StringValue subclasses, an unsupported pairing returns null rather than throwing.
 */
package com.telvinia.afengine.executor.expr;

public abstract class ValueObject {
    public static final int Error = 0;
    public static final int Integer = 1;
    public static final int Real = 2;
    public static final int Boolean = 3;
    public static final int String = 4;

    /**
     * Set by the IntegerValue, RealValue and StringValue constructors; an unset field keeps Java's
     * default 0, which equals Error.
     */
    protected int type;

    public ValueObject() {
    }

    public int getType() {
        return type;
    }

    abstract public ValueObject add(ValueObject rhs);

    abstract public ValueObject sub(ValueObject rhs);

    abstract public ValueObject mul(ValueObject rhs);

    abstract public ValueObject div(ValueObject rhs);

    abstract public ValueObject mod(ValueObject rhs);

    abstract public ValueObject eq(ValueObject rhs);

    abstract public ValueObject ne(ValueObject rhs);

    abstract public ValueObject gt(ValueObject rhs);

    abstract public ValueObject ge(ValueObject rhs);

    abstract public ValueObject lt(ValueObject rhs);

    abstract public ValueObject le(ValueObject rhs);

    abstract public ValueObject and(ValueObject rhs);

    abstract public ValueObject or(ValueObject rhs);

    abstract public ValueObject not();

    abstract public ValueObject neg();
}
