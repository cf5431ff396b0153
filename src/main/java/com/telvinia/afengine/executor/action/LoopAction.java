/*
 * Reads the From, To and Step inputs, evaluating each field against the context first, and pushes
 * a TLoop with no table, index 0 and those bounds onto the context.
 */
package com.telvinia.afengine.executor.action;

import com.telvinia.afengine.executor.properties.Field;

import java.util.Iterator;

public class LoopAction extends Action {
    @Override
    public void execute(Context context) throws Exception {
        if (context.isBreak())
            return;
        try {
            // Any bound not supplied stays 0, so a loop with no inputs gets from, to and step all
            // equal to zero.
            int from = 0;
            int to = 0;
            int step = 0;
            if (this.getInput().getFields() != null) {
                Iterator<Field> fieldsIterator = this.getInput().getFields()
                        .iterator();
                while (fieldsIterator.hasNext()) {
                    Field field = fieldsIterator.next();
                    field.evaluate(context);
                    // A value that is not an integer makes parseInt throw; this is reported as an
                    // error and no loop is pushed.
                    if (field.getActualField().equals("From"))
                        from = Integer.parseInt(field.getActualValue());
                    else if (field.getActualField().equals("To"))
                        to = Integer.parseInt(field.getActualValue());
                    else if (field.getActualField().equals("Step"))
                        step = Integer.parseInt(field.getActualValue());
                }
            }

            context.push(new TLoop(null, 0, from, to, step));
            this.msgtype = "S";
            this.success = 1;
            this.message = "Success";
            this.copyOutputParameters(context);
        } catch (Exception ex) {
            this.msgtype = "E";
            this.success = 0;
            this.message = ex.getMessage();
            this.copyOutputParameters(context);
        }
    }
}
