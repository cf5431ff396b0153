/*
 * Assigns input values to BOS-prefixed targets in the resolver, recording whether input copying
 * succeeded in the status fields instead of throwing.
 */
package com.telvinia.afengine.executor.action;

import com.telvinia.afengine.executor.properties.Field;
import com.telvinia.afengine.utils.VariableResolver;

public class AssignmentAction  extends Action{

    @Override
    public void execute(Context context) throws Exception {
        // Does nothing while the context is in a break state.
        if ( context.isBreak()) {
            return;
        }
        try{
            copyInputParameters(context);
            success = 1;
            msgtype = "S";
            message = "Success";
        }catch (Exception ex){
            success = 0;
            msgtype = "E";
            message = ex.getMessage();
        }
        VariableResolver vr = context.getVariableResolver();
        if (getInput().getFields()!=null) {
            for (Field inputField : getInput().getFields()) {
                // Names are parsed as in Action.readOutput: "BOS$Node1.X$total" targets field
                // "total" of node "Node1".
                String fields [] = inputField.getName().split("\\.");
                if (fields[0].contains("BOS")) {
                    String nodeInfo [] = fields[0].split("\\$");
                    String fieldInfo [] = fields[1].split("\\$");
                    String fieldName  = fieldInfo[fieldInfo.length-1];
                    // since we have the value we need to add it back
                    Object fieldValue = vr.getOutputValue(nodeInfo[1] , fieldName);
                    if (fieldValue!=null && fieldValue instanceof Field) {
                        Field inValue = (Field) fieldValue;
                        // There is no status branch here, so status and every other name receive
                        // this input field's own evaluated actual value, which is the assignment
                        // itself.
                        if ( inputField.getActualName().equals("msgtype")){
                            inValue.setActualValue(""+msgtype);
                        }
                        else if ( inputField.getActualName().equals("message")){
                            inValue.setActualValue(message);
                        }
                        else if (inputField.getActualName().equals("success")){
                            inValue.setActualValue(""+success);
                        }
                        else {
                            inValue.setActualValue(inputField.getActualValue());
                        }
                    }
                }
            }
        }
    }
}
