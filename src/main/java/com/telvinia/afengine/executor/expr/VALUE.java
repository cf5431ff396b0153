/*
 * Looks up a named field in the context when executed and pushes its actual value, converted
 * according to the field's data type.
 */
package com.telvinia.afengine.executor.expr;

import com.telvinia.afengine.executor.properties.Field;

class VALUE extends OP {
    private String value;

    public VALUE(String value) {
        this.value = value;
    }

    public String print() {
        return "VALUE(" + value + ")";
    }

    public void execute(IExpression context) {
        // get value from expression context
        Field field = context.getValue(value);

        // Number text is parsed with Integer.parseInt, so "12" gives 12, but "12.5" or a value
        // beyond the int range throws NumberFormatException. Decimal goes through
        // Double.parseDouble. String and Date text is pushed unchanged as a StringValue.
        if (field.getDataType().equals("Number")) {
            context.push(new IntegerValue(Integer.parseInt(field.getActualValue())));
        } else if (field.getDataType().equals("Decimal")) {
            context.push(new RealValue(Double.parseDouble(field.getActualValue())));
        } else if (field.getDataType().equals("String")) {
            context.push(new StringValue(field.getActualValue()));
        } else if (field.getDataType().equals("Date")) {
            context.push(new StringValue(field.getActualValue()));
        }
    }
}
