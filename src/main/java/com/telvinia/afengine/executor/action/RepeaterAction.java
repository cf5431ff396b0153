/*
 * Starts a loop over a table. It reads the Table input path, drops one trailing closing
 * parenthesis, resolves the table through the variable resolver and pushes a TLoop over it running
 * from 0 to the table's size with step 1.
 */
package com.telvinia.afengine.executor.action;

import com.telvinia.AFObject;
import com.telvinia.afengine.executor.properties.Table;
import com.telvinia.afengine.utils.StringUtil;

import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Root;

@Root(name = "repeater", strict = false)
public class RepeaterAction extends Action {
    @Override
    public void execute(Context context) throws Exception {
        if (context.isBreak())
            return;
        // No inputs at all, a missing Table value and an empty one each end as an error, with the
        // outputs copied.
        if (this.getInput().getFields() != null
                && this.getInput().getFields().size() > 0) {
            String variable = this.getInput().getValueUsingPath("Table");
            AFObject.log("repeater field:"+variable);
            if (variable != null) {
                if (StringUtil.isEmpty(variable)) {
                    this.msgtype = "E";
                    this.success = 0;
                    this.message = "Invalid Configuration";
                    this.copyOutputParameters(context);
                    return;
                }
                // Only a single trailing ) is removed, so a value such as Rows) resolves as Rows.
                variable = StringUtils.removeEnd(variable, ")");
                AFObject.log("repeater field1:"+variable);
                // If getTable returns null, table.size() throws and the exception leaves execute,
                // since nothing here catches it.
                Table table = context.getVariableResolver().getTable(variable);
                context.push(new TLoop(table, 0, 0, table.size(), 1));
                this.msgtype = "S";
                this.success = 1;
                this.message = "Success";
                this.copyOutputParameters(context);
            } else {
                this.msgtype = "E";
                this.success = 0;
                this.message = "Invalid Configuration";
                this.copyOutputParameters(context);
            }
        } else {
            this.msgtype = "E";
            this.success = 0;
            this.message = "Input Parameters not configured";
            this.copyOutputParameters(context);
        }
    }
}
