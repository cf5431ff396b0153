/*
 * Operations ops use: push and pop values, run evaluation, and resolve variables and environment
 * entries by name.
 */
package com.telvinia.afengine.executor.expr;

import com.telvinia.afengine.executor.properties.Field;

public interface IExpression {
	void push(ValueObject v);
	ValueObject pop();
	ValueObject evaluate();
	Field getValue(String name);
	String getEnvironmentVariable(String name);
}
