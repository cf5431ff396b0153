/*
 * Evaluates an encoded expression as a postfix stack machine. The constructor turns the text into
 * a list of ops. evaluate runs each op against a value stack that it and the ops share through
 * push and pop, then returns the top value. Lookups of variables and environment entries go
 * through the context supplied at construction.
 */
package com.telvinia.afengine.executor.expr;

import com.telvinia.afengine.executor.action.Context;
import com.telvinia.afengine.executor.properties.Field;

import java.util.ArrayList;
import java.util.List;

public class Expression implements IExpression {
	private List<OP> ops;
	private List<ValueObject> stack;
	/**
	 * Index of the next free slot; entries below sp are the live stack.
	 */
	private int sp = 0;
	private Context context;

	public Expression(Context context, String expr) {
		super();
		this.context = context;
		this.ops = new ArrayList<OP>();
		this.stack = new ArrayList<ValueObject>();
		load(expr);
	}

	private void load(String expr) {
		// Tokens are separated by "&@". Literal tokens drop their "NAME(" prefix and closing ")"
		// by fixed offsets, so "INTEGER(42)" keeps "42". Unrecognised tokens are skipped.
		String list[] = expr.split("&@");
		for (int i = 0; i < list.length; i++) {
			if (list[i].startsWith("VALUE")) {
				ops.add(new VALUE(list[i].substring(6, list[i].length() - 1)));
			} else if (list[i].startsWith("ENVIRONMENT"))
				ops.add(new ENVIRONMENT(list[i].substring(12, list[i].length() - 1)));
			else if (list[i].startsWith("INTEGER"))
				ops.add(new INTEGER(list[i].substring(8, list[i].length() - 1)));
			else if (list[i].startsWith("LIT"))
				ops.add(new LIT(list[i].substring(4, list[i].length() - 1)));
			else if (list[i].startsWith("REAL"))
				ops.add(new REAL(list[i].substring(5, list[i].length() - 1)));
			else if (list[i].startsWith("BOOLEAN"))
				ops.add(new BOOLEAN(Boolean.parseBoolean(list[i].substring(8, list[i].length() - 1))));
			else if (list[i].equals("ADD"))
				ops.add(new ADD());
			else if (list[i].equals("MUL"))
				ops.add(new MUL());
			else if (list[i].equals("SUB"))
				ops.add(new SUB());
			else if (list[i].equals("NOT"))
				ops.add(new NOT());
			else if (list[i].equals("NEG"))
				ops.add(new NEG());
			else if (list[i].equals("DIV"))
				ops.add(new DIV());
			else if (list[i].equals("MOD"))
				ops.add(new MOD());
			else if (list[i].equals("EQ"))
				ops.add(new EQ());
			else if (list[i].equals("NE"))
				ops.add(new NE());
			else if (list[i].equals("GT"))
				ops.add(new GT());
			else if (list[i].equals("GE"))
				ops.add(new GE());
			else if (list[i].equals("LT"))
				ops.add(new LT());
			else if (list[i].equals("LE"))
				ops.add(new LE());
			else if (list[i].equals("AND"))
				ops.add(new AND());
			else if (list[i].equals("OR"))
				ops.add(new OR());
			else if (list[i].startsWith("FUNCTION"))
				ops.add(new FUNCTION(list[i].substring(9, list[i].length() - 1)));
		}
	}

	@Override
	public void push(ValueObject v) {
		// pop leaves its element in the list and only moves sp back. Inserting at sp here keeps
		// the live entries below sp correct, with older stale entries pushed above them.
		stack.add(sp++, v);
	}

	@Override
	public ValueObject pop() {
		return stack.get(--sp);
	}

	@Override
	public ValueObject evaluate() {
		// For "INTEGER(2)&@INTEGER(3)&@ADD", 2 and 3 are pushed, then ADD pops 3, then 2, and
		// pushes 2.add(3), which is returned.
		for (OP op : ops)
			op.execute(this);
		// With no ops, sp becomes -1 and the get throws IndexOutOfBoundsException.
		return pop();
	}

	@Override
	public Field getValue(String name) {
		return context.getVariableResolver().resolveInputVariable(context, name);
	}

	@Override
	public String getEnvironmentVariable(String name) {
		// The cast assumes the environment stores this entry as a String.
		return (String) context.getEnvironment().get(name);
	}

}
