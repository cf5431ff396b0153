/*
 * Decides which operand types an operator accepts, returning the result type code for a token and
 * its operand types, or the error code when they do not fit.
 */
package com.telvinia.lex;

public class CompatibleTypes {
    // These return the resulting type. 0 means incompatible!
    // Types: 1 and 2 are numeric (2 when mixed), 3 is boolean, 4 is string.
    public static int compute(Token op, int t1, int t2) {
	// An error operand beats every rule below.
	if (t1 == ValueObject.Error || t2 == ValueObject.Error)
	    return ValueObject.Error;
	else if (op == Token.ADD && t1 == ValueObject.String && t2 == ValueObject.String)
	    return t1;
	else if (isArithmetic(op) && isNumeric(t1) && isNumeric(t2))
	    return (t1 == t2) ? t1 : ValueObject.Real;
	else if (isCompare(op)) {
	    // Any two numbers compare to a boolean, so Integer against Real is allowed.
	    if (isNumeric(t1) && isNumeric(t2))
		return ValueObject.Boolean;
	    else if (op == Token.EQ || op == Token.NE) {
		// Only EQ and NE also compare two booleans or two strings; other mismatches reach the
		// error return.
		if (t1 == ValueObject.Boolean && t2 == t1)
		    return ValueObject.Boolean;
		else if (t1 == ValueObject.String && t2 == ValueObject.String)
		    return ValueObject.Boolean;
	    }
	} else if (op == Token.AND || op == Token.OR || op == Token.COMMA || op == Token.DESC || op == Token.ASC
		|| op == Token.LIMIT || op == Token.GROUP || op == Token.ORDER) {
	    // These tokens give boolean for any non-error operands, so COMMA on two strings passes.
	    return ValueObject.Boolean;
	}

	return ValueObject.Error;
    }

    /**
     * Unary form: SUB keeps a numeric type and NOT keeps boolean; all else is an error.
     */
    public static int compute(Token op, int t1) {
	if (op == Token.SUB && isNumeric(t1))
	    return t1;
	else if (op == Token.NOT && t1 == ValueObject.Boolean)
	    return t1;
	return ValueObject.Error;
    }

    private static boolean isArithmetic(Token op) {
	return op == Token.ADD || op == Token.SUB || op == Token.MUL || op == Token.DIV || op == Token.MOD;
    }

    private static boolean isCompare(Token op) {
	return op == Token.EQ || op == Token.NE || op == Token.LT || op == Token.LE || op == Token.GE || op == Token.GT;
    }

    private static boolean isNumeric(int t) {
	return (t == ValueObject.Integer || t == ValueObject.Real);
    }
}
