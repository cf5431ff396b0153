/*
 * Pops an index, a separator and a string in that order, so callers push the string, then the
 * separator, then the index. It splits the string on the separator as a regular expression and
 * pushes the indexed piece.
 */
package com.telvinia.afengine.executor.expr;

class SPLIT extends OPFunction {
    public void execute(IExpression context) {
        IntegerValue num = (IntegerValue) (context.pop());
        StringValue separator = (StringValue) (context.pop());
        StringValue str = (StringValue) (context.pop());

        String lhs = str.stringValue();
        String rhs = separator.stringValue();

        int order = num.intValue();

        // String.split drops trailing empty pieces and treats the separator as a regex, so "a,b,,"
        // split on "," yields [a, b], and a "." separator matches every character.
        String[] splits = lhs.split(rhs);

        StringValue v;

        // An index past the last piece yields an empty string, e.g. "a,b,c" with "," and 5 gives
        // "", while index 1 gives "b".
        if (order < splits.length) {
            v = new StringValue(splits[order]);
        } else {
            v = new StringValue("");
        }

        context.push(v);
    }

    public String print() {
        return null;
    }
}
