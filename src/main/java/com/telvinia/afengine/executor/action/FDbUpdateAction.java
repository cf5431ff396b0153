/*
 * Applies a single-row update from the Query input to the device database and records it in the DB
 * operation queue. execQueryInAFDB rewrites the statement with a SurrogateUpdate and finds the
 * table and its primary key. getSourceId then fetches the target row's key columns and stores the
 * rewritten where clause in wherecondition. getDigestValue reuses that clause to read the row
 * before the update and hash its non-AF_ values, rejecting matches of more than one row. Only then
 * is the update run, the row re-read and the queue entry added under the context's transaction id.
 */
package com.telvinia.afengine.executor.action;

import com.telvinia.AFObject;
import com.telvinia.afengine.executor.properties.Field;
import com.telvinia.afengine.utils.VariableResolver;
import com.telvinia.dbapi.AFDBApiWrapper;
import com.telvinia.dbapi.Surrogate;
import com.telvinia.dbapi.SurrogateSelect;
import com.telvinia.dbapi.SurrogateUpdate;
import com.telvinia.digest.Digest;
import com.telvinia.poapproval.MyApplication;
import com.telvinia.queue.QueueManager;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class FDbUpdateAction extends Action {
    /**
     * Set at the start of execute; getDigestValue and getSourceId use it to write error outputs.
     */
    private Context context;
    /**
     * Raw JSON of the rows read by getDigestValue; it is queued as the digest when the source row
     * has no FM primary key column.
     */
    private String row = null;
    /**
     * Where clause of the rewritten select. getSourceId sets it and getDigestValue reads it, so
     * getSourceId must run first for each update.
     */
    private String wherecondition = "";
    private android.content.Context andriodContext;

    @Override
    public void execute(Context context) throws Exception {
        try {
            if (context.isBreak())
                return;
            this.copyInputParameters(context);
            this.context = context;
            this.andriodContext = context.getAndroidContext();
            AFObject.log("fdbupdate1");

            String query = null;
            // The last input whose actual field name is Query supplies the statement; all other
            // inputs are ignored.
            if (this.getInput().getFields() != null) {
                Iterator<Field> fieldIterator = this.getInput().getFields().iterator();
                while (fieldIterator.hasNext()) {
                    Field field = fieldIterator.next();
                    if (field.getActualField().equals("Query"))
                        query = field.getActualValue();
                }
            }
            AFObject.log("fdbupdate2:" + query);
            if (query != null) {
                System.out.println("Sql:" + query);
                // On false, execQueryInAFDB has already written its error, so the Success outputs
                // below are skipped.
                if (!execQueryInAFDB(query, context, null))
                    return;

                this.success = 1;
                this.msgtype = "S";
                this.message = "Success";
                this.copyOutputParameters(context);
            } else {
                // A missing Query input ends as an error in the outputs rather than an exception.
                this.success = 0;
                this.msgtype = "E";
                this.message = "SQL Not defined";
                this.copyOutputParameters(context);
            }
        } catch (Exception ex) {
            this.success = 0;
            this.msgtype = "E";
            this.message = ex.getMessage();
            this.copyOutputParameters(context);
            ex.printStackTrace();
        }
    }

    /**
     * @param sql
     *            The SQL
     *
     * @param c
     *            The context
     *
     * @param vr
     *            The variable resolver
     *
     * Executes the specified update query against the device database
     * and adds it to the DB operation queue.
     * @return false when no single row matched, SQLite refused the update or it could not be queued, its error left in the outputs
     */
    private boolean execQueryInAFDB(String sql, Context c, VariableResolver vr) {
        // The application object must be MyApplication; its getAppId maps the app key for the
        // queue entry.
        MyApplication ctx = (MyApplication) this.andriodContext.getApplicationContext();
        AFObject.log("Actual update query:" + sql);
        AFDBApiWrapper dbCommands = null;
        try {
            dbCommands = new AFDBApiWrapper(ctx);
            Surrogate surrogate = new SurrogateUpdate();
            surrogate.setConnection(dbCommands.getConn());

            // retrieve the master table names
            List<String> masterTables = QueueManager.getMasterTables(this.andriodContext);

            // revise the sql before hitting device
            String device_sql = surrogate.reviseSQL(sql, c.getAppKey(), masterTables);

            // get source table name from the query
            String tablename = this.getTableName(device_sql);

            // get the primary key of the table
            String primaryKey = surrogate.getPrimaryKey(tablename);
            AFObject.log("primaryKey:"+primaryKey);

            // get FM primary key
            String fmPrimaryKey = dbCommands.getFMPrimaryKey(primaryKey);

            // retrieve the source row ids from device
            JSONObject sourcerow = getSourceId(sql, tablename, primaryKey, fmPrimaryKey, masterTables);
            // A null source row means the lookup threw, and getSourceId has already written the
            // error and closed its own connection.
            if (sourcerow == null) {
                dbCommands.closeDatabase();
                return false;
            }

            AFObject.log("Final deviceSql update query:" + device_sql);


            // getDigestValue reads the row through its own select on the where clause stored by
            // getSourceId. A null return means more than one row matched, so nothing is updated.
            String digest = this.getDigestValue(device_sql, dbCommands,  tablename);
            if (digest == null) {
                dbCommands.closeDatabase();
                return false;
            }

            // execute the query
            JSONArray rs = dbCommands.doExecute("RAW_QUERY", device_sql, null);

            // Same in-result error convention as the select path: error "true" in the first row,
            // with the text under msg.
            if (rs.length() > 0 && rs.getJSONObject(0).has("error") && rs.getJSONObject(0).getString("error").equals("true")) {
                this.success = 0;
                this.msgtype = "E";
                this.message = rs.getJSONObject(0).getString("msg");
                this.copyOutputParameters(c);
                return false;
            }


            // get the updated row to add to queue
            JSONArray beforeRowSet = dbCommands.doExecute("SELECT",
                    "select * from " + tablename + " where " + primaryKey + "="
                            + sourcerow.getString(primaryKey), null);
            // Re-reads the now-updated row by its primary key value; an empty string when no row
            // comes back.
            String beforerow = ((beforeRowSet != null) && (beforeRowSet.length() > 0)) ? beforeRowSet.getJSONObject(0).toString()
                    : "";
            String appId = ctx.getAppId(c.getAppKey());

            String parent_id ="";
            // Without the FM primary key column, the raw JSON rows saved by getDigestValue replace
            // the hash as the queued digest and parent_id stays empty. Otherwise parent_id is that
            // column's value.
            if(!sourcerow.has(fmPrimaryKey)) {
                digest = this.row;
            }else{
                parent_id = sourcerow.getString(fmPrimaryKey);
            }

            int trans_id = c.getTransactionId();
            // A transaction id of 0 means none exists yet for this context. A BOS status entry is
            // created and its id stored on the context, so later updates in the same run share it.
            if(c.getTransactionId()==0){
                trans_id = QueueManager.addBosStatus(c.getBosName(), c.getAppId(), ctx.getApplicationContext());
                c.setTransactionId(trans_id);
            }
            // The original unrevised sql is queued rather than device_sql, together with the row's
            // primary key value, the table name, the digest, the re-read row and the transaction
            // id.
            QueueManager.addDBOperationQueue(appId, sql, "Update",
                    ctx.getApplicationContext(),
                    sourcerow.getString(primaryKey), tablename,
                    "false", digest, beforerow,
                    "", parent_id, trans_id);
            // Tells the context that queued items are waiting.
            c.setHasPendingItems(true);
            dbCommands.closeDatabase();
        } catch(Exception ex){
            // Any failure along the way closes the connection and is reported as an error with a
            // false return.
            dbCommands.closeDatabase();
            AFObject.log("error msg:" + ex.getMessage());
            this.success = 0;
            this.msgtype = "E";
            this.message = ex.getMessage();
            this.copyOutputParameters(c);
            return false;
        }
        return true;
    }

    /**
     * @param device_sql
     *            The updated SQL
     * @return The digest value, or null when more than one row matches
     */
    public String getDigestValue(String device_sql, AFDBApiWrapper dbCommands, String tablename) {


        // The device_sql argument is replaced by a select * built from the where clause that
        // getSourceId stored, so that call must come first.
        device_sql = "select *from "+tablename+" where "+this.wherecondition;
        String digestvalue = "";
        try {
            JSONArray rs = dbCommands.doExecute("SELECT", device_sql, null);
            String[] coldef = dbCommands.getMetaData();
            // Kept for execQueryInAFDB, which queues these raw rows as the digest when the FM
            // primary key is absent.
            this.row = rs.toString();
            AFObject.log("rs sample:" + rs);
            // More than one matching row aborts with an error and a null return. Zero rows leave
            // an empty string, which is still hashed.
            if (rs.length() > 1) {
                this.success = 0;
                this.msgtype = "E";
                this.message = "Update Statement works with one row.";
                this.copyOutputParameters(this.context);
                return null;
            }
            digestvalue = "";
            int k = 0;
            while (k < rs.length()) {
                JSONObject currowset = rs.getJSONObject(k);
                int i = 0;
                while (i < coldef.length) {
                    // Columns follow getMetaData's order; null names and any name containing AF_
                    // are left out of the digest.
                    if (coldef[i] == null || coldef[i].indexOf("AF_") != -1) {
                        i++;
                        continue;
                    }
                    String colvalue;
                    // Each value is wrapped in double quotes and joined with commas, and a SQL
                    // NULL contributes the text null. For example, columns NAME, CITY and AF_FLAG
                    // holding Ann, Oslo and 1 give "Ann","Oslo" before hashing.
                    if (currowset.isNull(coldef[i]))
                        colvalue = null;
                    else
                        colvalue = "\"" + currowset.getString(coldef[i])
                                + "\"";

                    if ((digestvalue != null) && digestvalue.equals(""))
                        digestvalue = colvalue;
                    else
                        digestvalue += "," + colvalue;
                    i++;
                }
                k++;
            }
        } catch (Exception ex) {
            // An exception writes error outputs, then falls through to hashing whatever string was
            // built so far.
            this.success = 0;
            this.msgtype = "E";
            this.message = ex.getMessage();
            this.copyOutputParameters(this.context);
            AFObject.log("getDigestValue:" + ex.getMessage());
        }
        AFObject.log("Digest actual string:" + digestvalue);
        Digest d = new Digest();
        digestvalue = d.compute(digestvalue);
        AFObject.log("Digest computed string:" + digestvalue);
        return digestvalue;

    }

    /**
     * @param field
     *            The field name
     * @return The foreign key
     */
    public String getFMForiegnKey(String field) {
        // Returns the text between the first and second AF_ in the name; for example, OrderAF_CUST
        // gives CUST. A name without AF_ throws ArrayIndexOutOfBoundsException.
        String tablename = field.split("AF_")[1];
        return tablename;
    }

    /**
     * @param sql
     *            The SQL query
     * @param tablename
     *            The table name
     * @param primaryKey
     *            The primary key
     * @param fmPrimaryKey
     *            The FM primary key
     * @param masterTables
     *            The master table names
     * @return The primary key row
     */
    private JSONObject getSourceId(String sql, String tablename,
                                   String primaryKey, String fmPrimaryKey, List<String> masterTables) {
        AFDBApiWrapper dbCommands = null;
        try {

            MyApplication ctx = (MyApplication) this.andriodContext.getApplicationContext();
            dbCommands = new AFDBApiWrapper(ctx);
            Surrogate surrogate = new SurrogateSelect();
            surrogate.setConnection(dbCommands.getConn());

            Pattern p = Pattern.compile(" WHERE ", Pattern.CASE_INSENSITIVE);
            // Everything after the first " WHERE ", matched case-insensitively, becomes the
            // condition. An update without one throws here and ends in the catch with a null
            // return.
            String where_condition = p.split(sql, 2)[1];

            //revise the query
            String selectsql = "select " + primaryKey + " from "
                    + tablename.replace(this.context.getAppKey() + "_", "") + " where "
                    + where_condition;

            // tablename comes from the already revised update, so its app key prefix and
            // underscore are removed before the select is revised again.
            String device_sql = surrogate.reviseSQL(selectsql, context.getAppKey(), masterTables);
            String[] parts = p.split( device_sql, 2 );
            // Stored for getDigestValue, which reads the full row with this same condition.
            this.wherecondition =  parts[1];

            // Fetches the FM primary key and primary key columns; when several rows match, only
            // the first is returned.
            JSONArray rs = dbCommands.doExecute("SELECT", "select " + fmPrimaryKey + "," + primaryKey
                    + " from " + tablename + " where " + this.wherecondition, null);

            dbCommands.closeDatabase();
            // An empty result makes getJSONObject(0) throw, so a missing row ends in the catch
            // with a null return.
            AFObject.log("getSourceId res :" + rs.getJSONObject(0));
            return rs.getJSONObject(0);
        } catch (Exception ex) {
            this.success = 0;
            this.msgtype = "E";
            this.message = ex.getMessage();
            this.copyOutputParameters(this.context);
            dbCommands.closeDatabase();
            AFObject.log("error msg:" + ex.getMessage());
        }
        return null;
    }

    /**
     * @param sql
     *            The SQL query
     * @return The table name string
     */
    private String getTableName(String sql) {
        // Returns the second space-separated token, which is the table in a statement of the form
        // update T set ...; a double space after update yields an empty name.
        String tablename = sql.split(" ")[1];
        return tablename;
    }

}
