/*
 * Inserts one record into the device database and queues the same insert for later sync, reporting
 * success, message, message type and the new key through the action's outputs. Execute takes the
 * SQL from the $Query input or builds it from the other input fields. It keeps that text for the
 * queue and has SurrogateInsert rewrite it for the device, using the master table list. The insert
 * then runs, the highest primary key of the table is read back as the new record's key, and the
 * operation is queued under the context's transaction id. Any failure sets success to 0, message
 * type "E" and the error message and copies them to the outputs instead of throwing.
 */
package com.telvinia.afengine.executor.action;

import com.telvinia.AFObject;
import com.telvinia.afengine.executor.properties.Field;
import com.telvinia.afengine.utils.VariableResolver;
import com.telvinia.dbapi.AFDBApiWrapper;
import com.telvinia.dbapi.SurrogateInsert;
import com.telvinia.poapproval.MyApplication;
import com.telvinia.queue.QueueManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.simpleframework.xml.Root;

/**
 * This action is for inserting a record and queueing the insert operation
 * 
 *
 */
@Root(name = "fdbCreate", strict = false)
public class FDbCreateAction extends Action {

	private Context context;
	private AFDBApiWrapper dbCommands = null;
	private MyApplication myApp = null;
	private SurrogateInsert surrogateObj = null;
	private String deviceSql = "";
	private String bosstatusresult = "";
	private String fmSql = "";
	/**
	 * Reported as the "key" output; it stays "-1" unless the key lookup after the insert runs.
	 */
	private String id = "-1";
	private StringBuffer localPreExecutions = null;
	
	private android.content.Context androidContext;

	@Override
	public void execute(Context context) throws Exception {



		try {
			if (context.isBreak()) {
				return;
			}
			
			// Inputs must be copied before $Query and $Name are read, because those reads take the
			// resolved input values.
			copyInputParameters(
					context);
			
			this.context = context;
			androidContext = context.getAndroidContext();
			
			String sql = null;
			// sql query is provided or not
			if (getInput().getValue("$Query") != null) {
				sql = getInput().getValue("$Query").getActualValue();
			}
			// if sql is not defined, then construct sql using input parameters
			AFObject.log("sql:" + sql);
			if (sql == null || sql.isEmpty()) {
				String tableName = getInput().getValue("$Name").getActualValue();
				sql = "insert into " + tableName;
				sql = setInputParameters(context, sql, tableName);
			}
			
			// The text before SurrogateInsert rewrites it is the one stored in the queue; the
			// rewritten deviceSql is the one run locally.
			fmSql = sql;
			// The Android context must be the MyApplication instance, otherwise the cast throws
			// and the catch below reports the error.
			myApp = (MyApplication) context.getAndroidContext();

			dbCommands = new AFDBApiWrapper(myApp);

			surrogateObj = new SurrogateInsert();
			surrogateObj.setConnection(dbCommands.getConn());
            List<String> masterTables = QueueManager.getMasterTables(androidContext);
			deviceSql = surrogateObj.reviseSQL(sql, context.getAppKey(),masterTables);


			String table = surrogateObj.getTableName();
			// An empty rewrite skips the insert but still reports success.
			if (deviceSql != null && deviceSql.length() > 0) {
				if (!execQueryInAFDB(deviceSql, table, context)) {
					return;
				}
			}
			
			
			success=1;
			msgtype="S";
			message="Success";
			// Success results go through setOutPut, which writes only the four known result
			// fields.
			setOutPut(context);
		} catch (Exception e) {
					
			
			success=0;
			msgtype="E";
			message=e.getMessage();
			copyOutputParameters(context);
			
			e.printStackTrace();
		}
	}
	
	private void setOutPut(Context context) throws Exception {
		VariableResolver resolver = context.getVariableResolver();

		if (getOutput().getFields() != null)
		{
			for (Field field : getOutput().getFields())
			{
				// Output names are split on "." and "$", e.g. "BOS$node.x$success" yields node
				// "node" and field "success". A name that contains "BOS" but has no dot or no "$"
				// throws here, and execute then reports the error.
				String[] nameParts = field.getName().split("\\.");

				if (nameParts[0].contains("BOS"))
				{
					String[] nodeInfo = nameParts[0].split("\\$");
					String[] fieldInfo=nameParts[1].split("\\$");
					Object obj = resolver.getOutputValue(nodeInfo[1],
							fieldInfo[fieldInfo.length - 1]);

					if (obj != null)
					{
						if (obj instanceof Field)
						{
							readData(context, field, obj);
						} 
					} 
				}
			}
		}
	}

	
	private void readData(Context context, Field field, Object obj)
			throws Exception {

		// if it is a field (string)
		if (obj instanceof Field)
		{
			readOutputField(context, field, obj);
		}
		

	}

	private void readOutputField(Context context, Field field, Object obj) {
		Field f = (Field) obj;

		// Only success, message, key and msgtype are filled; other output fields are left
		// unchanged.
		if (field.getActualName().equals("success")) {
			f.setActualValue("" + success);
		} else if (field.getActualName().equals("message")) {
			f.setActualValue(message);
		} else if (field.getActualName().equals("key")) {
			f.setActualValue("" + id);
		} else if (field.getActualName().equals("msgtype")) {
			f.setActualValue(msgtype);
		}

	}

	/** Runs the insert and queues it; false when SQLite refused it, its key could not be read or it could not be queued, its error left in the outputs. */
	private boolean execQueryInAFDB(String sql, String table, Context context) {
		AFObject.log("Final insert query:" + sql);
		try {
			// Runs the deviceSql field, which execute set to the same rewritten text as sql. A
			// first row whose "error" value is "true" marks a refusal.
			JSONArray jsa = dbCommands.doExecute("RAW_QUERY", deviceSql, null);
			if (jsa.length() > 0) {
				JSONObject task = jsa.getJSONObject(0);
				if (task.has("error") && task.getString("error").equals("true")) {
					
					success=0;
					msgtype="E";
					message=task.getString("msg");
					copyOutputParameters(context);
					
					return false;
				}
			}
			
			// The key is the table's highest primary key after the insert, read under its FM
			// column name, and an empty result stops queueing.
			id = getLastInsertedId(table, surrogateObj, context.getAppKey());
			// Without its key the insert could not be synced, so it is not queued.
			if (id.isEmpty()) {
				return false;
			}
			String tableName = table;
			// Queue entries use the app-key-prefixed table name, e.g. key "ak" and table "orders"
			// give "ak_orders", while "ak_orders" is kept as it is.
			if (!tableName.startsWith("" + context.getAppKey())) {
				tableName = context.getAppKey() + "_" + table;
			}

			String appId = "";
			appId = myApp.getAppId(context.getAppKey());
		
			AFObject.log("appid from fdbcreate:"+appId+"=="+tableName+"==="+id);
			int transactionId = context.getTransactionId();
			// The first queued operation of a run creates the status row and stores its id in the
			// context, so later creates and deletes in the same run share it.
			if (context.getTransactionId() == 0) {
				transactionId = QueueManager.addBosStatus(context.getBosName(), context.getAppId(),
						myApp.getApplicationContext());
				context.setTransactionId(transactionId);
			}
			QueueManager.addDBOperationQueueWithBosStatus(appId, this.fmSql, "Create", myApp.getApplicationContext(), id,
					tableName, "false", "", "", "", transactionId);
			context.setHasPendingItems(true);


		} catch (Exception ex) {
			
			success=0;
			msgtype="E";
			message=ex.getMessage();
			copyOutputParameters(context);
			AFObject.log("error msg:" + ex.getMessage());
			return false;

		} finally {
			// The database is closed on every exit, including the early returns and the error
			// path.
			dbCommands.closeDatabase();
		}
		return true;
	}

	
	private String getLastInsertedId(String table, SurrogateInsert sur, String appKey) {
		MyApplication ap = (MyApplication) androidContext.getApplicationContext();

		AFDBApiWrapper api = null;
		String key = "";
		try {
			api = new AFDBApiWrapper(ap);
			JSONArray jsa;
			String primaryKey = sur.getPrimaryKey(appKey + "_" + table);
			String fmPrimaryKey = api.getFMPrimaryKey(primaryKey);
			// The FM key name is used as the column alias, so the result is read back under that
			// name.
			String sql = "select max(" + primaryKey + ") " + fmPrimaryKey + " from " + appKey + "_" + table;
			
			jsa = api.doExecute("SELECT", sql, null);
			api.closeDatabase();

			key = jsa.getJSONObject(0).getString(fmPrimaryKey);

		} catch (Exception ex) {
			api.closeDatabase();
			
			success=0;
			msgtype="E";
			message=ex.getMessage();
			copyOutputParameters(context);
						
			AFObject.log("getLastInsertedId error msg:" + ex.getMessage());

		}
		
		// Returns "" when any step fails, after writing the error to the outputs.
		return key;

	}


	
	// format sql by incorporating lookup values and retrieve foreign key id
	protected String changeSurrogateValue(String sql, AFDBApiWrapper dbCommands) {
		// With no foreign keys, or when a lookup fails, the method returns an empty string.
		String newSql = "";
		String tableName = this.getTableName(sql);
		AFObject.log("reviseSQL:" + tableName);
		try {
			JSONArray foreignkeys = this.getForeignKeys(tableName, dbCommands);
			AFObject.log("reviseSQL foreignKeys:" + foreignkeys);
			newSql = "";
			// Each foreign key row gives a local column, a referenced table and a referenced
			// column. The quoted id in the SQL is replaced with the quoted FM value read from the
			// referenced table.
			for (int i = 0; i < foreignkeys.length(); i++) {
				JSONObject ob = foreignkeys.getJSONObject(i);
				String from = ob.getString("from");
				String table = ob.getString("table");
				String to = ob.getString("to");

				// Usage of lookup value in sql
				String fmValueNode = dbCommands.getFMForiegnKey(from);
				String foreignfmKeyNode = dbCommands.getFMForiegnKey(to);
				String foreignId = getFieldValue(fmValueNode);
				String qry = "select  " + foreignfmKeyNode + " from " + table + " where " + to + "=" + foreignId;
				
				AFObject.log("qry11:" + qry);
				JSONArray jsa = dbCommands.doExecute("SELECT", qry, null);
				
				String newVal = jsa.getJSONObject(0).getString(foreignfmKeyNode);
				newVal = "'" + newVal + "'";
				newSql = sql.replaceAll("'" + foreignId + "'", newVal);
	
				
			}
			
		} catch (Exception ex) {
			
			success=0;
			msgtype="E";
			message=ex.getMessage();
			copyOutputParameters(context);
		
			
		}
		
		return newSql;
	}
	

	protected String getTableName(String sql) {
		// Takes the third space-separated token and cuts it at "(", e.g. "insert into orders(a)
		// values('1')" gives "orders", and so does "insert into orders (a)".
		String tableName = sql.split(" ")[2];
		tableName = tableName.split("\\(")[0];
		return tableName;
	}

	public boolean isForeignKey(JSONArray jsa, String pk) throws Exception {
		boolean contain = false;
		for (int i = 0; i < jsa.length(); i++) {
			JSONObject ob = jsa.getJSONObject(i);
			// Compares case-insensitively and checks every row, returning true if any "from"
			// column matches.
			if (ob.getString("from").equalsIgnoreCase(pk)) {
				contain = true;
			}
		}
		
		return contain;
	}

	public String getForiegnKeyFMValue(JSONArray jsa, String foreignKey, String foreignValue) {
		String str = "";
		
		try {

			// Each row's lookup uses the value found by the previous row, so several rows chain
			// the lookups; a lookup with no result keeps the current value.
			for (int i = 0; i < jsa.length(); i++) {
				JSONObject ob = jsa.getJSONObject(i);

				String from = ob.getString("from");
				String table = ob.getString("table");
				String to = ob.getString("to");

				dbCommands.getFMForiegnKey(from);
				String toNode = dbCommands.getFMForiegnKey(to);

				String sql = "select " + toNode + "\t from " + table + " where " + to + "=" + foreignValue;

				AFObject.log("getForiegnKeyFMValue sql:" + sql);
				JSONArray jsa1 = dbCommands.doExecute("SELECT", sql, null);
				AFObject.log("getForiegnKeyFMValue rs:" + jsa1);
				if (jsa1 != null && jsa1.length() > 0) {
					foreignValue = jsa1.getJSONObject(0).getString(toNode);
				}

				AFObject.log("getForiegnKeyFMValue fieldValue:" + foreignValue);
				
			}
			
			str = foreignValue;

		} catch (Exception ex) {
		
			success=0;
			msgtype="E";
			message=ex.getMessage();
			copyOutputParameters(context);
			
			AFObject.log("getForiegnKeyFMValue error:" + ex.getMessage());
			// Errors yield "" after the error outputs are set.
			str = "";
		}
		return str;
	}

	private String setInputParameters(Context context, String query, String tableName) throws Exception {
		StringBuffer values = new StringBuffer();
		StringBuffer cols = new StringBuffer();

		if (getInput().getFields() != null)
		{

			for (Field field : getInput().getFields()) {
				// Every input except $Name becomes a column, using its actual field name, with its
				// real value as a quoted literal.
				if (!field.getName().equals("$Name")) {

					String fieldName = field.getActualField();
					String fieldValue = field.getRealValue();

					if (cols.toString().trim().length() > 0) {
						cols.append("," + fieldName);
					} else {
						cols.append(fieldName);
					}

					if (values.toString().trim().length() > 0) {
						values.append("," + quoteLiteral(fieldValue));
					} else {
						values.append(quoteLiteral(fieldValue));
					}
				}

			}

			// For fields a=1 and b=O'Neil the result is "insert into t(a,b)
			// values('1','O''Neil')". Without an input field list the method returns null.
			query = new StringBuffer(query).append("(" + cols + ")").toString();
			query = new StringBuffer(query).append(" values(" + values + ")").toString();
		}
		else
		{
			query=null;
		}
		return query;
	}

	private static String quoteLiteral(String value) {
		// Doubles each single quote, as SQL string literals require; a null value throws.
		return "'" + value.replace("'", "''") + "'";
	}
}
