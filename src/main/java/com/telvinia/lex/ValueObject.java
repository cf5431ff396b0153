/*
 * Base type for runtime values: each subclass records its kind in type and implements arithmetic,
 * comparison and logical operators that take another value and return a ValueObject result.
 */
package com.telvinia.lex;

public abstract class ValueObject
{
    /**
     * Kind codes for the type field; Error is 0, which is also the field's value if a subclass
     * never sets it.
     */
    public static final int Error   = 0;
    public static final int Integer = 1;
    public static final int Real    = 2;
    public static final int Boolean = 3;
    public static final int String  = 4;

	protected int type;
    public int  getType() { return type; }

    public abstract ValueObject add( ValueObject p );
    public abstract ValueObject sub( ValueObject p );
    public abstract ValueObject mul( ValueObject p );
    public abstract ValueObject div( ValueObject p );
    public abstract ValueObject mod( ValueObject p );
    public abstract ValueObject neg();
    public abstract ValueObject eq( ValueObject p );
    public abstract ValueObject ne( ValueObject p );
    public abstract ValueObject lt( ValueObject p );
    public abstract ValueObject le( ValueObject p );
    public abstract ValueObject gt( ValueObject p );
    public abstract ValueObject ge( ValueObject p );
    public abstract ValueObject not();
    public abstract ValueObject or( ValueObject p );
    public abstract ValueObject and( ValueObject p );
}
