/*
 * Deletes one record from the device database and queues the delete for later sync, reporting the
 * outcome through the action's outputs. Execute takes the SQL from the input whose actual field is
 * "Query" and reports "SQL Not defined." when there is none. SurrogateDelete rewrites the SQL for
 * the device. Before the delete runs, the row's local and FM primary keys are read with the same
 * WHERE clause and kept in jso. After the delete succeeds, makeFmQueryAddQueue queues the original
 * SQL with those keys under the context's transaction id. Failures set success 0, message type "E"
 * and the message in the outputs.
 */
package com.telvinia.afengine.executor.action;

import com.telvinia.AFObject;
import com.telvinia.afengine.executor.properties.Field;
import com.telvinia.afengine.utils.VariableResolver;
import com.telvinia.dbapi.AFDBApiWrapper;
import com.telvinia.dbapi.Surrogate;
import com.telvinia.dbapi.SurrogateDelete;
import com.telvinia.poapproval.MyApplication;
import com.telvinia.queue.QueueManager;

import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This action is for deleting a record and queueing the delete operation
 * 
 *
 */
public class FDbDeleteAction extends Action {

	private Context context;
	private android.content.Context androidContext;
	/**
	 * Row read by getSourceId before the delete; makeFmQueryAddQueue takes both key values from
	 * it.
	 */
	JSONObject jso;

	@Override
	public void execute(Context exeContext) throws Exception {
		try {
			if (exeContext.isBreak()) {
				return;
			}
			copyInputParameters(exeContext);
			context = exeContext;
			androidContext = context.getAndroidContext();
			
			String sql = null;
			// sql query is provided or not and evaluate expressions
			if (getInput().getFields() != null)
			{

				// When several inputs have the actual field "Query", the last one wins.
				for (Field field : getInput().getFields()) 
				{

					if (field.getActualField().equals("Query"))
					{
							sql = field.getActualValue();
					}
				}
			}
			
			if (sql != null)
			{					
				if (!execQueryInAFDB(sql, context,null)) {
					return;
				}
			}
			else
			{
				success = 0;
				msgtype = "E";
				message = "SQL Not defined.";
				copyOutputParameters(context);
				return;
			}
			success = 1;
			msgtype = "S";
			message = "Success";
			copyOutputParameters(context);
		} catch (Exception ex) {
			
			success = 0;
			msgtype = "E";
			message = ex.getMessage();
			copyOutputParameters(exeContext);
			
		}
		
		
	}
	
	/** Runs the delete and queues it; false when its row could not be read, SQLite refused it or it could not be queued, its error left in the outputs. */
	private boolean execQueryInAFDB(String sql, Context context, VariableResolver resolver) {
		// The Android context must be the MyApplication instance; otherwise the cast throws before
		// the try and execute's catch reports the error.
		MyApplication ap = (MyApplication) context.getAndroidContext();
		
				AFObject.log("Final delete  query:" + sql);
		
				AFDBApiWrapper api = null;
				try {

					api = new AFDBApiWrapper(ap);

					SurrogateDelete sur = new SurrogateDelete();
					sur.setConnection(api.getConn());
                    List<String> masterTables = QueueManager.getMasterTables(androidContext);
					String deviceSql = sur.reviseSQL(sql, context.getAppKey(), masterTables);

					String table = sur.getTableName();
					// Must run before the delete, because the row cannot be read afterwards. Without
					// it the delete could not be queued, so nothing is deleted.
					jso = getSourceId(deviceSql, sur);
					if (jso == null) {
						api.closeDatabase();
						return false;
					}
					JSONArray jsa = api.doExecute("RAW_QUERY", deviceSql, null);
					
					if (jsa.length() > 0) {

						JSONObject task = jsa.getJSONObject(0);
						if (task.has("error") && task.getString("error").equals("true")) {
							
							success = 0;
							msgtype = "E";
							message = task.getString("msg");
							copyOutputParameters(context);
							return false;
						}
					}
					// The queued entry carries the original SQL, not the rewritten one, and a
					// table name prefixed with the app key when it is not already.
					makeFmQueryAddQueue(sql, sur, api,
							!table.startsWith("" + context.getAppKey())
									? context.getAppKey() + "_" + table
									: table,context);
					api.closeDatabase();

				} catch (Exception ex) {
					api.closeDatabase();
					
					AFObject.log("error msg:" + ex.getMessage());			
					

					
					success = 0;
					msgtype = "E";
					message = ex.getMessage();
					copyOutputParameters(context);
					return false;
		
				}
				return true;

	}
	
	
	private void makeFmQueryAddQueue(String sql, SurrogateDelete sur, AFDBApiWrapper api, String table,Context context) throws Exception {
		try {
			
		MyApplication ap = (MyApplication) androidContext.getApplicationContext();
		String appId = "";
		 appId = ap.getAppId(context.getAppKey());
		Surrogate delete = new SurrogateDelete();
		
			delete.setConnection(api.getConn());
			String primaryKey = delete.getPrimaryKey(table);
			String fmPrimaryKey = api.getFMPrimaryKey(primaryKey);
			
			
			
			// The FM key is queued as "" when the row has no such column, but a missing local key
			// makes getString throw, and the rethrow below reports it.
			String pk = jso.has(fmPrimaryKey) ? jso.getString(fmPrimaryKey) : "";
			int transactionId=context.getTransactionId();

			// Zero means no status row yet; the new id is stored so that later operations in the
			// run share it.
			if (context.getTransactionId()==0) {
				transactionId = QueueManager.addBosStatus(context.getBosName(), context.getAppId(),
						ap.getApplicationContext());
				context.setTransactionId(transactionId);
			}

			QueueManager.addDBOperationQueue(appId, sql, "Delete", ap.getApplicationContext(), jso.getString(primaryKey), table,
					"false", "", "","", pk,transactionId);
			context.setHasPendingItems(true);

			} catch (Exception e) {
			
			success = 0;
			msgtype = "E";
			message = e.getMessage();
			copyOutputParameters(context);
            e.printStackTrace();
            // Rethrown after setting the outputs, so execQueryInAFDB also returns false.
            throw e;
		}
		

		

	}
	
	//get source id for row to be deleted
	private JSONObject getSourceId(String sql, SurrogateDelete sur) {
		JSONArray jsa;
		AFDBApiWrapper api = null;
		
		try {
			MyApplication ap = (MyApplication) androidContext.getApplicationContext();

			api = new AFDBApiWrapper(ap);
			String table = getTableName(sql);
			String primaryKey = sur.getPrimaryKey(table);
			System.out.println("primaryKey:" + primaryKey);
			String fmPrimaryKey = api.getFMPrimaryKey(primaryKey);
			// Splits at the first " WHERE ", ignoring case, and keeps the rest whole, e.g. "delete
			// from ak_o where id=5" gives "select fmid,id from ak_o where id=5".
			String fmWhereCondition = Pattern.compile(" WHERE ", Pattern.CASE_INSENSITIVE).split(sql, 2)[1];
			String qry = "select " + fmPrimaryKey + "," + primaryKey + " from " + table + " where " + fmWhereCondition;
		
			AFObject.log("AF qry:" + qry);

			jsa = api.doExecute("SELECT", qry, null);
			api.closeDatabase();
			
			
			
			AFObject.log("getSourceId res :" + jsa.getJSONObject(0));
			// When no row matches, getJSONObject(0) throws, so the method returns null and the
			// delete is reported as an error without running.
			return jsa.getJSONObject(0);

		} catch (Exception ex) {
			api.closeDatabase();
			
			success = 0;
			msgtype = "E";
			message = ex.getMessage();
			copyOutputParameters(context);
                    
			AFObject.log("error msg:" + ex.getMessage());
		}
		
		return null;
		
	}
	
	private String getTableName(String sql) {
		// Takes the third token of the trimmed SQL as it is, e.g. "ak_orders" from "delete from
		// ak_orders where ...".
		String tableName = sql.trim().split(" ")[2];

		return tableName;
	}
}
