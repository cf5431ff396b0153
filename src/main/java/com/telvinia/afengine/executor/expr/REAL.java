/*
 * Stores numeric text and parses it with Double.parseDouble on every execute, pushing a RealValue;
 * "2.5" gives 2.5, while unparsable text throws NumberFormatException.
 */
package com.telvinia.afengine.executor.expr;

class REAL extends OP {
    private String value;

    public REAL(String value) {
        this.value = value;
    }

    public String print() {
        return "REAL(" + value + ")";
    }

    public void execute(IExpression context) {
        double real = Double.parseDouble(value);

        context.push(new RealValue(real));
    }
}
