/*
 * Keeps a local SQLite outbound queue of database operations and requests, and records what
 * happens to them. The add methods insert rows into af_db_operation_queue or af_request_queue
 * through addQueue, which rethrows insert failures. addBosStatus creates af_bos_status rows whose
 * ids can be stored in a queued row's af_bos_status_id. postQueue starts BOSEnginePlugin.syncAll
 * when the device is online and idle, and the update methods write back status, server ids,
 * timestamps, flags and conflicts. Each database call opens its own handle through
 * BOSEnginePlugin.getDB and closes it before returning. Outside the inserts, failures are mostly
 * logged and give 0, null or no change.
 */
package com.telvinia.queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;

import com.telvinia.AFObject;
import com.telvinia.afengine.utils.StringUtil;
import com.telvinia.dbapi.AFDBApiWrapper;
import com.telvinia.network.utils.Connectivity;
import com.telvinia.plugin.BOSEnginePlugin;
import com.telvinia.poapproval.MyApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueueManager {

	/**
	 * Queues a pending operation with thirteen bound values in column order: flag "0", a fresh
	 * random UUID as guid, and statusId as text for af_bos_status_id. Failures from addQueue are
	 * logged here and thrown again.
	 */
	public static void addDBOperationQueue(String appId, String query,String operation, Context context,String sourceDeviceTableId,String sourceDeviceTable,String forceupdate,String digest,String localPreExecution,String localPostExecution,int statusId) {
		try
		{
		AFObject.log("addDBOperationQueue:"+sourceDeviceTableId+"   "+sourceDeviceTable);		
		addQueue("insert into af_db_operation_queue (appid, query,operation,status,source_device_table,source_device_table_id,forceupdate,digest,local_pre_execution,local_post_execution,flag,guid,af_bos_status_id) values (?,?,?,?,?,?,?,?,?,?,?,?,?) ",new String[] { appId, query,operation, Constants.QUEUE_STATUS_PENDING, sourceDeviceTable, sourceDeviceTableId, forceupdate, digest, localPreExecution, localPostExecution ,"0",UUID.randomUUID().toString(),""+statusId}, context);
		}catch(Exception ex)
		{
			AFObject.log("QueueManager Error:"+ex.getMessage());
			throw ex;
		}
		
	}
	
	
	/**
	 * Starts syncAll(false) only when Connectivity reports a connection and MyApplication says no
	 * sync is running. Every exception, including a ClassCastException when the application
	 * context is not MyApplication, is logged and not thrown.
	 */
	public static void postQueue(Context context) {
		try
		{
			MyApplication app=(MyApplication) context.getApplicationContext();
			if(Connectivity.isConnected(context) && !app.isSyncInProcess())
			{
				BOSEnginePlugin bp=new BOSEnginePlugin();
				bp.syncAll(false, context);
			}
		}catch(Exception ex)
		{
			AFObject.log("QueueManager Error:"+ex.getMessage());
		}
		
	}
	
	/**
	 * Inserts the same row as the eleven-argument addDBOperationQueue, and only the log label
	 * differs.
	 */
	public static void addDBOperationQueueWithBosStatus(String appId, String query,String operation, Context context,String sourceDeviceTableId,String sourceDeviceTable,String forceupdate,String digest,String localPreExecution,String localPostExecution,int statusId)
	{
		try
		{
		AFObject.log("addDBOperationQueueWithBosStatus:"+sourceDeviceTableId+"   "+sourceDeviceTable);		
		addQueue("insert into af_db_operation_queue (appid, query,operation,status,source_device_table,source_device_table_id,forceupdate,digest,local_pre_execution,local_post_execution,flag,guid,af_bos_status_id) values (?,?,?,?,?,?,?,?,?,?,?,?,?) ",new String[] { appId, query,operation, Constants.QUEUE_STATUS_PENDING, sourceDeviceTable, sourceDeviceTableId, forceupdate, digest, localPreExecution, localPostExecution ,"0",UUID.randomUUID().toString(),""+statusId}, context);
		}catch(Exception ex)
		{
			AFObject.log("QueueManager Error:"+ex.getMessage());
			throw ex;
		}
	}
	
	
	/**
	 * Inserts a Pending row stamped by SQLite's datetime() and closes the handle. It then reads
	 * back the highest id through getLastInsertedBosStatusId on a fresh handle, and returns 0 if
	 * either step fails.
	 */
	public static int addBosStatus(String bosName,String appid,Context context)
	{
		int id=0;
		AFDBApiWrapper db =  BOSEnginePlugin.getDB(context);
		try
		{
			AFObject.log("addBosStatus called:");
		db.doExecute("INSERT","insert into af_bos_status (bosName, appid, status, updatedon) values (?,?,?,datetime()) ",new String[] {bosName, appid, Constants.QUEUE_STATUS_PENDING});
		db.closeDatabase();
		id=getLastInsertedBosStatusId(context);
	    }	
		catch(Exception ex)
		{
			db.closeDatabase();
			AFObject.log("QueueManager Error:"+ex.getMessage());
		}
		return id;
	}	
		
	/**
	 * Same as the eleven-argument overload plus source_table_fm_id, giving fourteen placeholders.
	 * sourceTableFmId sits between localPostExecution and the flag so the values match the column
	 * list.
	 */
	public static void addDBOperationQueue(String appId, String query,String operation, Context context,String sourceDeviceTableId,String sourceDeviceTable,String forceupdate,String digest,String localPreExecution,String localPostExecution,String sourceTableFmId,int statusId){
		try
		{
		AFObject.log("addDBOperationQueue:"+sourceDeviceTableId+"   "+sourceDeviceTable);
		addQueue("insert into af_db_operation_queue (appid, query,operation,status,source_device_table,source_device_table_id,forceupdate,digest,local_pre_execution,local_post_execution,source_table_fm_id,flag,guid,af_bos_status_id) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?) ",new String[] { appId, query,operation, Constants.QUEUE_STATUS_PENDING, sourceDeviceTable, sourceDeviceTableId, forceupdate, digest, localPreExecution, localPostExecution , sourceTableFmId,"0",UUID.randomUUID().toString(),""+statusId}, context);
		}catch(Exception ex)
		{
			AFObject.log("QueueManager Error:"+ex.getMessage());
			throw ex;
		}
		
	}
	
	/**
	 * Records an already finished operation with the literal status "Success". flag, guid and
	 * af_bos_status_id are not supplied, so they take the table's defaults.
	 */
	public static void addSuccessDBOperationQueue(String appId, String query,String operation, Context context,String sourceDeviceTableId,String sourceDeviceTable,String forceupdate,String digest,String localPreExecution,String localPostExecution,String sourceTableFmId){
		try
		{
			AFObject.log("addDBOperationQueue:"+sourceDeviceTableId+"   "+sourceDeviceTable);		
		addQueue("insert into af_db_operation_queue (appid, query,operation,status,source_device_table,source_device_table_id,forceupdate,digest,local_pre_execution,local_post_execution,source_table_fm_id) values (?,?,?,?,?,?,?,?,?,?,?) ",new String[] { appId, query,operation, "Success", sourceDeviceTable, sourceDeviceTableId, forceupdate, digest, localPreExecution, localPostExecution , sourceTableFmId}, context);
		}catch(Exception ex)
		{
			AFObject.log("QueueManager Error:"+ex.getMessage());
			throw ex;
		}
		
	}
	
	/**
	 * Clears AF_IS_MODIFIED on one local row and, unless newServerTableId equals "Success"
	 * ignoring case, also stores the server id. Names are concatenated and ids bound. For example,
	 * table t, server column s and key p give "update t set AF_IS_MODIFIED='false',s=? where p=?".
	 */
	public static void updateSourceTableId(String tableName,String newServerTableId,String deviceTableId,String tablePkName,String tableServerIDName,Context context){
		AFDBApiWrapper db = BOSEnginePlugin.getDB(context);
		 try{
		  
			   String updateQuery;
			   String[] whereArgs;
			      // A null newServerTableId throws here and is caught below, so no row is updated.
			      if(!newServerTableId.equalsIgnoreCase("Success"))
			      {
			    	   updateQuery=("update "+tableName+" set AF_IS_MODIFIED='false',"+tableServerIDName+"=? where "+tablePkName+"=?");
			           whereArgs = new String[] {newServerTableId ,deviceTableId };
			           AFObject.log("updateSourceTableId:"+updateQuery+" fmid=="+newServerTableId+" devicetableid:"+deviceTableId);
			           db.doExecute("UPDATE",updateQuery, whereArgs);
			      }	   
			      else
			      {
			    	  updateQuery=("update "+tableName+" set AF_IS_MODIFIED='false' where "+tablePkName+"=?");
			          whereArgs = new String[] { deviceTableId };
			          AFObject.log("updateSourceTableId:"+updateQuery+" fmid=="+newServerTableId+" devicetableid:"+deviceTableId);
			          db.doExecute("UPDATE",updateQuery, whereArgs);
			      }
		 }
		  catch(Exception e)
		 {
			AFObject.log("error msg:"+ e.getMessage());
		 }finally
			{
				db.closeDatabase();
			}  
	}
	
/**
 * Sets only the status of the row whose id is queueid.
 */
public static void updateDBOperationQueue(String status, String queueid, Context context){
		
		AFDBApiWrapper db = BOSEnginePlugin.getDB(context);
		 try{
		
			 db.doExecute("UPDATE","update af_db_operation_queue set status=? where id=?", new String[] { status, queueid });
		  
		 }
		  catch(Exception e)
		 {
			AFObject.log("error msg:"+ e.getMessage());
		 }finally
		 {
			db.closeDatabase();
		}  
	}
	
/**
 * The integer id is appended to the SQL text while status is bound, so an id with no matching row
 * changes nothing.
 */
public static void updateBosStatus(String status, int bosStatusId, Context context) {

	AFDBApiWrapper db = BOSEnginePlugin.getDB(context);
	try {

		db.doExecute("UPDATE", "update af_bos_status set status=? where " + "id=" + bosStatusId, new String[] { status });

	} catch (Exception e) {
		AFObject.log("error msg:" + e.getMessage());
	} finally {
		db.closeDatabase();
	}
}
	
	/**
	 * The timestamp is the device's local time as month/day/four-digit year followed by 24-hour
	 * time, and is formatted before the handle is used.
	 */
	public static void updateDBOperationQueue(String status, String queueid, String sourceTableFmId,Context context){
		
		AFDBApiWrapper db = BOSEnginePlugin.getDB(context);
		Date currentDatetime=new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	    String timeStamp = sdf.format(currentDatetime);
		 try{
		
			 db.doExecute("UPDATE","update af_db_operation_queue set status=?,timestamp=?,source_table_fm_id=? where id=?", new String[] { status,timeStamp, sourceTableFmId,queueid });
		  
		 }
		  catch(Exception e)
		 {
			AFObject.log("error msg:"+ e.getMessage());
		 }finally
		 {
			db.closeDatabase();
		}  
		
				
	}
	
	/**
	 * The values array reorders the arguments to follow the column list, so conflictdata is bound
	 * before row_isconflict.
	 */
	public static void updateDBOperationQueue(String status, String queueid, Context context,String row_isconflict,String conflictdata,String localPostExecution){
		
		AFDBApiWrapper db = BOSEnginePlugin.getDB(context);
		 try{
		
			 db.doExecute("UPDATE","update af_db_operation_queue set status=?,conflictdata=?,isconflict=?,local_post_execution=? where id=?", new String[] { status,conflictdata,row_isconflict,localPostExecution,queueid });
		  
		 }
		  catch(Exception e)
		 {
			AFObject.log("error msg:"+ e.getMessage());
		 }finally
		 {
			db.closeDatabase();
		}  
		
				
	}
	
	/**
	 * Queues a raw request with app_id fixed at "1" and only the first element of values as
	 * request_details. created_on comes from BOSEnginePlugin.getTodayDate(). An empty array raises
	 * JSONException, which is logged and inserts nothing, while insert errors still propagate.
	 */
	public static void add(JSONArray values, Context context, String sourceTableId, String sourceMsg, String dbOperation){
		
		try {
			addQueue("insert into af_request_queue (app_id, request_details,status,active,source_table_id,source_msg,db_operation,created_on) values (?,?,?,?,?,?,?,?) ", 
					new String[] { "1", values.getString(0), "Pending","Y" ,sourceTableId,sourceMsg,dbOperation,BOSEnginePlugin.getTodayDate()}, context);
		} catch (JSONException e) {
			AFObject.log("QueueManager Error:"+e.getMessage());
		}	
				
	}
	
	
	
	
	/**
	 * A JSONObject at index 0 of doExecute's result is treated as a failure, and its msg becomes
	 * an android.database.SQLException. That exception is unchecked, so it and any other error are
	 * logged and rethrown after finally closes the handle.
	 */
	private static void addQueue(String insertQuery, String[] whereArgs, Context context) {
		
		AFDBApiWrapper db = BOSEnginePlugin.getDB(context);
		 try{
		
			 JSONObject error=db.doExecute("INSERT",insertQuery, whereArgs).optJSONObject(0);
			 if(error!=null)
				 throw new SQLException(error.optString("msg"));
			 AFObject.log("Queue added successfuly");
		 }
		  catch(Exception e)
		 {
			AFObject.log("error msg:"+ e.getMessage());
			throw e;
		 }finally
		{
			db.closeDatabase();
		}  
	}
	
	
	/**
	 * Returns the highest af_request_queue id, or 0 when the table is empty or the query fails.
	 * limit 1 means the loop sees at most one row.
	 */
	public static int getLastInsertedId(Context context)  {
		AFDBApiWrapper db = BOSEnginePlugin.getDB(context);
		
		int id=0;
		try{
		String selectQuery="select id from af_request_queue order by id desc limit 1";
		JSONArray result=db.doExecute("SELECT", selectQuery, null);
		for(int i=0;i<result.length();++i)
		{
			id=((JSONObject)(result.get(i))).getInt("id");
		}
		AFObject.log("Queue ID created:"+id);
		}
		catch(Exception e)
		{
		 AFObject.log("error msg:"+ e.getMessage());
		}finally
		{
		 db.closeDatabase();
		}
		return id;
	}
	
	/**
	 * Same lookup on af_bos_status, which addBosStatus calls right after its insert.
	 */
	public static int getLastInsertedBosStatusId(Context context)  {
		AFDBApiWrapper db = BOSEnginePlugin.getDB(context);
		
		int id=0;
		try{
		String selectQuery="select id from af_bos_status order by id desc limit 1";
		JSONArray result=db.doExecute("SELECT", selectQuery, null);
		for(int i=0;i<result.length();++i)
		{
			id=((JSONObject)(result.get(i))).getInt("id");
		}
		AFObject.log("Bos Status ID created:"+id);
		}
		catch(Exception e)
		{
		 AFObject.log("error msg:"+ e.getMessage());
		}finally
		{
		 db.closeDatabase();
		}
		
		return id;
	}

	
	/**
	 * Returns the rows as JSON array text, or null if the query throws. finally still closes the
	 * handle after the return value is built.
	 */
	public static String listQueue(String selectQuery, String[] whereArgs, Context context){
		
		AFDBApiWrapper db = BOSEnginePlugin.getDB(context);
		 try{
		
			 JSONArray result=db.doExecute("SELECT", selectQuery, whereArgs);
			 return result.toString();
		 }
		  catch(Exception e)
		 {
			AFObject.log("error msg:"+ e.getMessage());
		 }finally
		{
			db.closeDatabase();
		}  
		 return null;
	}
	
	
	/**
	 * Runs a caller-built update with bound arguments. Failures are only logged, so the caller
	 * cannot tell whether it applied.
	 */
	public static void updateQueue(String updateQuery, String[] whereArgs, Context context){
		
		AFDBApiWrapper db = BOSEnginePlugin.getDB(context);
		 try{
		
			 db.doExecute("UPDATE",updateQuery, whereArgs);
		  
		 }
		  catch(Exception e)
		 {
			AFObject.log("error msg:"+ e.getMessage());
		 }finally
		{
			db.closeDatabase();
		}  
	}
	
	/**
	 * Rows inserted by the add methods start with flag "0". This passes rowStr and flag 1 to
	 * db.update and returns its result, or 0 on failure.
	 */
	public static int updateQueueStatus(String rowStr, Context context){
		int status=0;
		
		AFDBApiWrapper db = BOSEnginePlugin.getDB(context);
		 try{
		
			 ContentValues cv=new ContentValues();
			 cv.put("flag", 1);
			 status=db.update("af_db_operation_queue", cv, rowStr);
			 
		  
		 }
		  catch(Exception e)
		 {
			AFObject.log("error msg:"+ e.getMessage());
		 }finally
		{
			db.closeDatabase();
		}
		return status;
	}
	
	/**
	 * Counterpart of updateQueueStatus that puts flag back to 0.
	 */
	public static int updateQueueToDefault(String rowStr, Context context){
		int status=0;
		AFDBApiWrapper db = BOSEnginePlugin.getDB(context);
		 try{
		
			 ContentValues cv=new ContentValues();
			 cv.put("flag", 0);
			 status=db.update("af_db_operation_queue", cv, rowStr);
			 
		  
		 }
		  catch(Exception e)
		 {
			AFObject.log("error msg:"+ e.getMessage());
			
		 }finally
		{
			db.closeDatabase();
		}
		return status;
	}
	
	/**
	 * Fills a queued query from local_pre_execution, a comma-separated list of select statements.
	 * From the last to the first, each select's first column of the first row replaces the token
	 * StringUtil.repeatedString builds from "?" and i+1. A select with no rows leaves its token in
	 * place. Any exception, such as a missing key, is swallowed, and queue keeps the replacements
	 * already made.
	 */
	public static void doPreExecution(JSONObject queue,Context context)
	{
		AFDBApiWrapper db = null;
		try
		{
		  if(queue.getString("local_pre_execution")!=null)
		  {
			String[] pre_execution=queue.getString("local_pre_execution").split(",");
			db = BOSEnginePlugin.getDB(context);
			// The query is reread from queue on each pass, so replacements build on one another,
			// with higher indexes handled first.
			for(int i=pre_execution.length-1;i>=0;i--)
			{
				String query=queue.getString("query");
				String selectQuery=pre_execution[i];
				JSONArray result=db.doExecute("SELECT", selectQuery, null);
				if(result.length()>0)
				{
					JSONObject obj=result.getJSONObject(0);
					String key=obj.names().getString(0);
					String replaceTxt=obj.getString(key);
					query=query.replace(StringUtil.repeatedString("?", i+1), replaceTxt);
					queue.put("query", query);
				}
			 }
			}
		} 
		catch(Exception ex){}
		finally
		{
			if(db!=null)
				db.closeDatabase();
		}
	}
	
	/**
	 * Resolves each queue row whose guid is listed: its source row gets AF_IS_MODIFIED='false' and
	 * its status becomes lowercase "success". One placeholder is built per guid, so "'a', 'b'"
	 * yields args {a, b} and "in(?,?)". A failure is logged and stops the remaining rows.
	 */
	public static void resolveConflict(Context context,String guids)
	{
		
		String[] guidArgs = splitGuids(guids);
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < guidArgs.length; i++) {
			if (i > 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
		}
		String query = "select * from af_db_operation_queue where guid in("+placeholders+")";
		JSONArray result;
		AFDBApiWrapper db = BOSEnginePlugin.getDB(context);
		try
		{
           result=db.doExecute("SELECT", query, guidArgs);
           for(int i=0;i<result.length();++i)
			{
					JSONObject queue=(JSONObject) result.get(i);
		
					String tableName    = queue.getString("source_device_table");
					String DeviceID    = queue.getString("source_device_table_id");
		            String guid=queue.getString("guid");
	                // getPrimaryKey opens and closes its own handle for each row.
	                String tablePkName = getPrimaryKey(tableName, context);
	                 db.doExecute("UPDATE","update "+tableName+" set AF_IS_MODIFIED='false' where "+tablePkName+"=?", new String[] { DeviceID });
	                 db.doExecute("UPDATE","update af_db_operation_queue set status=? where guid=?", new String[] { "success",guid });
	           		 AFObject.log("resolvedConflict for guid:"+guid);
			 }	
				
			}
			 catch(Exception ex){
				 AFObject.log("error msg:"+ ex.getMessage());
			 }finally
			 {
				 db.closeDatabase();	
			 }
		   }
	
	/**
	 * Splits on commas, trims each part and strips one pair of matching single or double quotes.
	 * Parts shorter than two characters are kept as they are, so "'x', y" gives {x, y}. Null or
	 * blank input gives an empty array.
	 */
	private static String[] splitGuids(String guids)
	{
		if (guids == null || guids.trim().isEmpty()) {
			return new String[0];
		}
		String[] parts = guids.split(",");
		for (int i = 0; i < parts.length; i++) {
			String g = parts[i].trim();
			if (g.length() >= 2 && ((g.startsWith("'") && g.endsWith("'")) || (g.startsWith("\"") && g.endsWith("\"")))) {
				g = g.substring(1, g.length() - 1);
			}
			parts[i] = g;
		}
		return parts;
	}
	
	

	
	public static String getPrimaryKey(String tableName,Context context) throws Exception {
		String primaryKey = "";
		String tname = tableName.trim();
		AFDBApiWrapper db = BOSEnginePlugin.getDB(context);
		try {
			JSONArray props = db.doExecute("SELECT", "PRAGMA table_info(" + tname + ")", null);
			for (int i = 0; i < props.length(); i++) {
				JSONObject prop = props.getJSONObject(i);
				if (prop.getInt("pk") == 1) {
					primaryKey = prop.getString("name");
				}
			}
		} catch (Exception e) {
			throw new Exception("Check Table Name :'" + tname + "'");
		} finally {
			db.closeDatabase();
		}

		return primaryKey;

	}
	
	/**
	 * Returns the comma-split tableNames of the last row with a non-empty value, so "a,b" gives
	 * [a, b]. Entries are not trimmed, and Arrays.asList gives a fixed-size list. If no row
	 * qualifies, the result is an empty ArrayList.
	 */
	public static List<String> getMasterTables(Context context) throws Exception {
		
		List<String> tables= new ArrayList<String>();
		
		AFDBApiWrapper db = BOSEnginePlugin.getDB(context);
		try {
			JSONArray data = db.doExecute("SELECT", "select * from af_master_table", null);
			for (int i = 0; i < data.length(); ++i) {
				
				JSONObject obj=data.getJSONObject(i);
				if(obj.has("tableNames"))
				{
					String t=obj.getString("tableNames");
					if(!t.isEmpty())
						tables= Arrays.asList(t.split(","));
				}
			}
		} catch (Exception e) {
			throw new Exception("getMasterTables :'" + e.getMessage() + "'");
		} finally {
			db.closeDatabase();
		}

		return tables;

	}
	
	/**
	 * Returns updatedon from the last row that has it, or "" when none does. Errors are rethrown
	 * wrapped with the original message.
	 */
	public static String getMasterUpdateon(Context context) throws Exception {
		
		String updatedon="";
		
		AFDBApiWrapper db = BOSEnginePlugin.getDB(context);
		try {
			JSONArray data = db.doExecute("SELECT", "select * from af_master_table", null);
			for (int i = 0; i < data.length(); ++i) {
				
				JSONObject obj=data.getJSONObject(i);
				if(obj.has("updatedon"))
				{
					updatedon=obj.getString("updatedon");
				}
			}
		} catch (Exception e) {
			throw new Exception("getMasterTables :'" + e.getMessage() + "'");
		} finally {
			db.closeDatabase();
		}

		return updatedon;

	}
	
	

}
