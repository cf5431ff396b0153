package com.telvinia.afengine.executor.expr;

class SUBSTR extends OPFunction {
    public void execute(IExpression context) {
        // Pops the end index, then the begin index, then the string.
        IntegerValue endIndex = (IntegerValue) (context.pop());
        IntegerValue beginIndex = (IntegerValue) (context.pop());
        StringValue str = (StringValue) (context.pop());

        String lhs = str.stringValue();

        // The end index is exclusive, so "hello",1,3 gives "el". Bad indices print a stack trace
        // and push an empty string, as SPLIT does for an index past the end.
        try {
            StringValue v = new StringValue(lhs.substring(beginIndex.intValue(), endIndex.intValue()));

            context.push(v);
        } catch (Exception ex) {
            ex.printStackTrace();
            context.push(new StringValue(""));
        }
    }

    public String print() {
        return null;
    }
}
