/*
 * Resolves references to fields and tables in four parameter scopes (input, output, local,
 * environment) given at construction. A reference is split on "." and each side is split on "$".
 * The second piece of the left side names the scope, and usually the last piece of the right side
 * names the field or table. resolveInputVariable first tries the current row of an active loop in
 * the Context and then falls back to the scope lookup, while the other methods look up the scopes
 * directly.
 */
package com.telvinia.afengine.utils;

import com.telvinia.AFObject;
import com.telvinia.afengine.executor.action.Context;
import com.telvinia.afengine.executor.action.TLoop;
import com.telvinia.afengine.executor.properties.EnvironmentParameter;
import com.telvinia.afengine.executor.properties.Field;
import com.telvinia.afengine.executor.properties.InputParameter;
import com.telvinia.afengine.executor.properties.LocalParameter;
import com.telvinia.afengine.executor.properties.OutputParameter;
import com.telvinia.afengine.executor.properties.Table;

public class VariableResolver {
	private InputParameter input;
	private OutputParameter output;
	private LocalParameter local;
	private EnvironmentParameter env;

	public VariableResolver(InputParameter _input, OutputParameter _output,
			LocalParameter _local, EnvironmentParameter _env) {
		this.input = _input;
		this.output = _output;
		this.local = _local;
		this.env = _env;
	}

	/**
	 * For "a$Local.T$C" the scope is "Local" and vars is ["T","C"]. If the context has loops and
	 * loop "T" has a column "C", that column's Field gets the current row's value; otherwise
	 * local.getValue("C") is returned. A reference lacking "." or lacking a "$" on its left side
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public Field resolveInputVariable(Context context, String variable) {
		Field field = null;
		String[] var = variable.split("\\.");
		String[] type = var[0].split("\\$");
		String[] vars = var[1].split("\\$");
		if (context.hasLoops() && vars.length > 1) {
			TLoop loop = context.getTable(vars[vars.length - 2]);
			if (loop != null) {
				Table table = loop.getTable();
				if (vars.length > 1) {
					int index = table.getColumnIndex(vars[vars.length - 1]);
					// A missing column (-1) leaves field null, so the scope lookup below runs
					// instead.
					if (index != -1) {
						String value = table.getRow(loop.getIndex()).get(index);
						field = table.getFields().get(index);
						field.setActualValue(value);
					}
				}
			}
		}
		if (field == null) {
			// Scope names are matched case-sensitively, and an unknown scope returns null.
			if (type[1].equals("Input")) {
				field = this.input.getValue(vars[vars.length - 1]);
			} else if (type[1].equals("Output")) {
				field = this.output.getValue(vars[vars.length - 1]);
			} else if (type[1].equals("Local")) {
				field = this.local.getValue(vars[vars.length - 1]);
			} else if (type[1].equals("Environment")) {
				field = this.env.getValue(vars[vars.length - 1]);
			}
		}
		return field;
	}

	/**
	 * Handles Input and Local only; other scopes give null. Three or more right-side pieces select
	 * a table by the second piece, so "p$Input.x$T$C" returns input.getTable("T"); otherwise the
	 * last piece names a field.
	 */
	public Object resolveVariable(String variable) {
		String[] var = variable.split("\\.");
		String[] type = var[0].split("\\$");
		String[] vars = var[1].split("\\$");
		if (type[1].equals("Input")) {
			if (vars.length > 2) {
				return this.input.getTable(vars[1]);
			} else {
				return this.input.getValue(vars[vars.length - 1]);
			}
		}
		if (type[1].equals("Local")) {
			if (vars.length > 2) {
				return this.local.getTable(vars[1]);
			} else {
				return this.local.getValue(vars[vars.length - 1]);
			}
		}
		return null;
	}

	public InputParameter getInput() {
		return input;
	}

	public OutputParameter getOutput() {
		return output;
	}

	public LocalParameter getLocal() {
		return local;
	}

	public String getInputValue(String name) {
		return input.getValue(name).getActualValue();
	}

	/**
	 * Takes a bare scope name rather than a dotted reference. Fields are searched before tables,
	 * so a field and a table sharing a name yield the field. Environment has only fields, and no
	 * match gives null.
	 */
	public Object getOutputValue(String type, String name) {
		if (type.equals("Output")) {
			if (output.getFields() != null) {
				for (Field field : output.getFields()) {
					if (field.getName().equals(name)) {
						return field;
					}
				}
			}
			if (output.getTable(name) != null) {
				return output.getTable(name);
			}
		} else if (type.equals("Local")) {
			if (local.getFields() != null) {
				for (Field field : local.getFields()) {
					if (field.getName().equals(name)) {
						return field;
					}
				}
			}
			if (local.getTable(name) != null) {
				return local.getTable(name);
			}
		} else if (type.equals("Environment")) {
			if (env.getFields() != null) {
				for (Field field : env.getFields()) {
					if (field.getName().equals(name)) {
						return field;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Uses the last right-side piece as the table name; Environment or any other scope gives null.
	 */
	public Table getTable(String variable) {
		Table table = null;
		String[] var = variable.split("\\.");
		String[] type = var[0].split("\\$");
		AFObject.log("type:" + type);
		AFObject.log("var:" + var);
		String[] vars = var[1].split("\\$");
		if (type[1].equals("Input")) {
			table = this.input.getTable(vars[vars.length - 1]);
		} else if (type[1].equals("Output")) {
			table = this.output.getTable(vars[vars.length - 1]);
		} else if (type[1].equals("Local")) {
			table = this.local.getTable(vars[vars.length - 1]);
		}
		return table;
	}

	public Table getOutputTable(String name) {
		if (output.getTables() != null) {
			for (Table table : output.getTables()) {
				if (table.getName().equals(name)) {
					return table;
				}
			}
		}
		return null;
	}

	private void checkFunction(String string) {
	}
}
