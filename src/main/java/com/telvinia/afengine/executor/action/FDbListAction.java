/*
 * Runs a select against the on-device database and loads the resulting rows into the action's
 * output tables or fields. When there is no $Query input, execute builds the query itself:
 * setInputParameters turns the remaining input fields into equality conditions joined by AND, and
 * setOutPut collects the column list from each output Table reached through a BOS path. Line
 * separators are then stripped and a SurrogateSelect rewrites the statement for the app key and
 * master tables. execQueryInAFDB runs it, and readOutput passes the rows to every resolved output.
 * The outcome is reported through success, msgtype and message.
 */
package com.telvinia.afengine.executor.action;

import com.telvinia.AFObject;
import com.telvinia.afengine.executor.properties.Field;
import com.telvinia.afengine.executor.properties.Table;
import com.telvinia.afengine.utils.VariableResolver;
import com.telvinia.dbapi.AFDBApiWrapper;
import com.telvinia.dbapi.SurrogateSelect;
import com.telvinia.plugin.BOSEnginePlugin;
import com.telvinia.queue.QueueManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.simpleframework.xml.Root;

@Root(name = "fdbList", strict = false)
public class FDbListAction extends Action {
    /**
     * Obtained from the plugin on each execute call and closed in execute's finally block;
     * execQueryInAFDB also closes it once the rows are in memory.
     */
    private AFDBApiWrapper dbCommands = null;
    /**
     * Rewrites the final SQL over the same connection as dbCommands.
     */
    private SurrogateSelect surrogateObj = null;

    @Override
    public void execute(Context context) throws Exception {
        try {
            // A break flag set by an earlier action, as ProcessAction does, skips this action and
            // leaves its outputs unchanged.
            if (context.isBreak())
                return;
            this.copyInputParameters(context);
            // sqlCol receives the comma-joined column list and sqlCon the AND-chained conditions;
            // both are filled only when no $Query is supplied.
            StringBuffer sqlCol = new StringBuffer();
            StringBuffer sqlCon = new StringBuffer();
            VariableResolver vr = context.getVariableResolver();
            String sql = null;
            // An explicit $Query takes priority; its resolved value becomes the whole statement
            // and the generated-query branch below is skipped.
            if (this.getInput().getValue("$Query") != null)
                sql = this.getInput().getValue("$Query").getActualValue();
            AFObject.log("FDbListAction execute qry sql :" + sql);

            android.content.Context c = context.getAndroidContext();
            this.dbCommands = BOSEnginePlugin.getDB(c);
            this.surrogateObj = new SurrogateSelect();
            this.surrogateObj.setConnection(this.dbCommands.getConn());

            // Example: $Name resolves to ORDERS, one input field STATUS has value A, and the
            // output table has columns ID and STATUS. The generated statement is select ID,STATUS
            // from ORDERS where STATUS='A'.
            if (sql == null) {
                //Conditions
                String tablename = this.getInput().getValue("$Name").getActualValue();
                this.setInputParameters(context, sqlCon, tablename);
                this.setOutPut(vr, sqlCol, tablename);
                // Each condition is appended with a trailing " AND ", so the last one is trimmed
                // off. With no conditions the string stays empty and no where clause is added.
                String where = sqlCon.toString();
                where = StringUtils.removeEnd(where, " AND ");

                //Form query
                StringBuffer query = new StringBuffer("select " + sqlCol.toString() + " from " + tablename);

                if (where != null && where.length() > 0) {
                    query.append(" where " + where);
                }
                AFObject.log("FDbListAction execute query sql :" + query);
                sql = query.toString();
            }

            // retrieve the master table names
            List<String> masterTables = QueueManager.getMasterTables(c);

            // remove line separators
            sql = sql.replace(System.getProperty("line.separator"), "");

            // revise the sql before hitting device
            sql = this.surrogateObj.reviseSQL(sql, context.getAppKey(), masterTables);

            //Execute the query
            if (!execQueryInAFDB(sql, context, vr))
                return;

            // Reached only when execQueryInAFDB returns true; on false it has already written its
            // own error outputs, and those must not be replaced by Success.
            this.success = 1;
            this.msgtype = "S";
            this.message = "Success";
            this.copyOutputParameters(context);
        } catch (Exception ex) {
            // Failures from setOutPut, the revise step or anything else in the try are reported as
            // an error with the exception message instead of being thrown to the caller.
            this.success = 0;
            this.msgtype = "E";
            this.message = ex.getMessage();
            this.copyOutputParameters(context);
            ex.printStackTrace();
        } finally {
            // Also runs on the early returns, closing whatever connection dbCommands holds;
            // execQueryInAFDB may already have closed it after reading the rows.
            if (this.dbCommands != null)
                dbCommands.closeDatabase();
        }
    }

    /** Runs the select into the outputs; false when SQLite refused it or the rows could not be read, its error left in the outputs. */
    private boolean execQueryInAFDB(String sql, Context context, VariableResolver vr) {
        try {

            AFObject.log("Final select device query:" + sql);
            // doExecute reports SQL errors in the result itself: the first row carries error equal
            // to "true" and the text under msg, rather than throwing.
            JSONArray rs = dbCommands.doExecute("SELECT", sql, null);

            if (rs.length() > 0 && rs.getJSONObject(0).has("error") && rs.getJSONObject(0).getString("error").equals("true")) {
                this.success = 0;
                this.msgtype = "E";
                this.message = rs.getJSONObject(0).getString("msg");
                this.copyOutputParameters(context);
                return false;
            } else {
                // The rows are already held in rs, so the connection is closed before the outputs
                // are loaded.
                this.dbCommands.closeDatabase();
                readOutput(context, vr, rs);

            }

        } catch (Exception ex) {
            // Exceptions while reading or loading rows become error outputs plus a false return,
            // so execute stops without setting Success.
            this.success = 0;
            this.msgtype = "E";
            this.message = ex.getMessage();
            this.copyOutputParameters(context);
            AFObject.log("Error in getting results from execQueryInAFDB in FDBListAction:" + ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Builds a SQL string literal. One leading and one trailing single quote are stripped if
     * present, every remaining quote is doubled, and the result is wrapped in quotes. For example,
     * O'Brien becomes 'O''Brien' and 'abc' stays 'abc'. A null argument throws
     * NullPointerException.
     */
    public static String checkQuote(String str) {
        String value = str;
        if (value.startsWith("'")) {
            value = value.substring(1);
        }
        if (value.endsWith("'")) {
            value = value.substring(0, value.length() - 1);
        }
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Appends field=literal AND for each input field except $url, $Name and $System, using the
     * field's actual name and checkQuote on its resolved value. An exception is caught here and
     * written to the error outputs, but execute still continues with whatever conditions were
     * appended before it.
     */
    private void setInputParameters(Context context, StringBuffer sqlCon, String tablename) {
        if (this.getInput().getFields() != null) {
            try {
                Iterator<Field> fieldIterator = this.getInput().getFields().iterator();
                while (fieldIterator.hasNext()) {
                    Field field = fieldIterator.next();
                    if (field.getName().equals("$url") || field.getName().equals("$Name") || field.getName().equals("$System"))
                        continue;
                    sqlCon.append(field.getActualField() + "=" + checkQuote(field.getActualValue()) + " AND ");
                }
            } catch (Exception ex) {
                this.success = 0;
                this.msgtype = "E";
                this.message = ex.getMessage();
                this.copyOutputParameters(context);
                AFObject.log("Error at setInputParameters:" + ex.getMessage());
            }
        }
    }

    /**
     * For each output field whose first dot-separated segment contains BOS, resolves the output
     * object and appends its columns, comma-joined, when it is a Table. The lookup pair is the
     * part after the first $ in the first segment and the part after the last $ in the second. For
     * example, $BOS1.$Out$Rows looks up (BOS1, Rows). A BOS name with no dot throws
     * ArrayIndexOutOfBoundsException, which execute reports as an error.
     */
    private void setOutPut(VariableResolver vr, StringBuffer sqlCol, String tablename) throws Exception {
        if (this.getOutput().getFields() != null) {
            AFObject.log("Inside setOutput..1.");
            Iterator<Field> fieldIterator = this.getOutput().getFields().iterator();
            while (fieldIterator.hasNext()) {
                Field field = fieldIterator.next();
                AFObject.log("Inside setOutput..field." + field.getActualName());
                String[] variables = field.getName().split("\\.");
                if (variables[0].contains("BOS")) {
                    variables[0] = variables[0].split("\\$")[1];
                    variables[1] = variables[1].split("\\$")[variables[1].split("\\$").length - 1];
                    Object outPutObject = vr.getOutputValue(variables[0],
                            variables[1]);
                    if (outPutObject != null && outPutObject instanceof Table) {
                        sqlCol.append(StringUtils.join(((Table) outPutObject).getColumns(), ","));
                    }
                }
            }
        }
    }

    /**
     * Parses each output field name the same way setOutPut does and passes every resolved target
     * to readData together with the full row set. As a result, each matching output receives the
     * same rows.
     */
    private void readOutput(Context context, VariableResolver vr, JSONArray rs)
            throws Exception {
        AFObject.log("this.getOutput().getFields() :"
                + this.getOutput().getFields());

        Field f = new Field();
        f.setName("AF_IS_MODIFIED");
        f.setActualValue("");
        f.setValue("");
        this.getOutput().addField("AF_IS_MODIFIED", "true");

        if (this.getOutput().getFields() != null) {
            for (Field field : this.getOutput().getFields()) {
                AFObject.log("Field:" + field.getName());
                String[] variables = field.getName().split("\\.");
                if (variables[0].contains("BOS")) {
                    variables[0] = variables[0].split("\\$")[1];
                    variables[1] = variables[1].split("\\$")[variables[1].split("\\$").length - 1];
                    Object outPutObject = vr.getOutputValue(variables[0], variables[1]);
                    if (outPutObject != null) {
                        readData(context, outPutObject, rs, field);
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the resolved output's type: a Table takes the whole row set and a Field goes
     * to readField. Any other type is left as is.
     */
    private void readData(Context context, Object outPutObject, JSONArray rs, Field field)
            throws Exception {
        if (outPutObject instanceof Table) {
            readTable(context, outPutObject, rs);
        } else if (outPutObject instanceof Field) {
            readField(context, field, outPutObject);
        }
    }

    /**
     * The column list is replaced with an empty one before rs is loaded. An empty result leaves
     * the table, including its earlier rows and columns, untouched.
     */
    private void readTable(Context context, Object outPutObject, JSONArray rs)
            throws Exception {
        Table outPutTable = (Table) outPutObject;
        if ((outPutTable != null) && (rs.length() > 0)) {
            outPutTable.setColumns(new ArrayList<>());
            outPutTable.load(rs);
        }
    }

    /**
     * Returns the first whitespace-separated token after the first lowercase "from". For example,
     * select a, b from T where x=1 gives T. A statement with only an uppercase FROM makes the
     * index access throw ArrayIndexOutOfBoundsException.
     */
    private String getTableName(String sql) {
        String tablename = sql.split("from")[1];
        String params[] = StringUtils.split(tablename);
        tablename = params[0];
        return tablename;
    }

    /**
     * Rewrites one select column. An alias after " As " or " as " is split off. Each match of the
     * table name followed by word characters is kept, except an exact match of the table name,
     * which is replaced by myId. The alias is then reattached as " As alias". For example, with
     * table T and myId X, T.ID as k becomes X.ID As k, while TT.ID stays as it is.
     */
    private String handleSpecialColumns(String col, String table, String myId) {
        String[] parts;
        String out = "";
        String alias = "";
        String tmpCol;

        parts = col.split(" As ");
        if (parts.length > 1)
        {
            alias = parts[1];
            col = parts[0].trim();
        }

        parts = col.split(" as ");
        if (parts.length > 1)
        {
            alias = parts[1];
            col = parts[0].trim();
        }
        // Match the table name followed by any word characters
        Pattern p = Pattern.compile(table + "\\w*");

        Matcher m = p.matcher(col);
        int end = 0;
        while (m.find())
        {
            tmpCol = m.group();
            if (tmpCol.equals(table))
            {
                tmpCol = myId;
            }
            out = out + col.substring(end, m.start()) + tmpCol;
            end = m.end();
        }
        out = out + col.substring(end);

        if (alias != "")
        {
            out = out + " As " + alias;
        }
        return out;
    }

}
