/*
 * Cordova plugin with two actions over the local request queue: GET_SYNC_DATA returns the queue
 * rows not yet marked success as text, and SYNC_BY_REQUEST lists the whole queue and builds an
 * FMRequest for each row. execute saves the callback, arguments and application context in fields
 * that both helpers read.
 */
package com.telvinia.plugin;

import android.content.Context;

import com.telvinia.AFObject;
import com.telvinia.dbapi.AFDBApiWrapper;
import com.telvinia.queue.QueueManager;
import com.telvinia.sync.FMRequest;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova response bridge 
 *
 */
public class SyncRequest extends CordovaPlugin {
	private CallbackContext callbackContext;
	private JSONArray args;
	private Context context;
	AFDBApiWrapper dbCommands;

	/* (non-Javadoc)
	 * @see org.apache.cordova.CordovaPlugin#execute(java.lang.String, org.json.JSONArray, org.apache.cordova.CallbackContext)
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) 
	{
		this.callbackContext = callbackContext;
		this.args = args;
		this.context = this.cordova.getActivity().getApplicationContext();
		if(action.equals("SYNC_BY_REQUEST"))
		{
			syncByRequest();
		}else
		if (action.equals("GET_SYNC_DATA"))
		{
			getSyncData();		
		}
		// Returns true for any action; an unrecognised one gets no callback.
		return true;
	}
	
	public void getSyncData()
	{
		dbCommands = BOSEnginePlugin.getDB(this.context);
		// Rows whose status is not 'success', sorted by db_operation and then created_on.
		Object syncdata = dbCommands.doExecute("SELECT", "select req.id,req.db_operation,req.created_on from af_request_queue req where req.status != 'success' order by req.db_operation,req.created_on", null);
		// The database is closed before the result is converted and sent.
		dbCommands.closeDatabase();
		AFObject.log("Get sync data:"+syncdata.toString());
		this.callbackContext.success(syncdata.toString()); 
	}
	
	public void syncByRequest()
	{
		try
		{
			/***Execute sync query*/
			String sql = "select * from af_request_queue";
			String reqQueue = QueueManager.listQueue(sql, new String[]{}, this.context);
			JSONArray rQue   = new JSONArray(reqQueue);
			if(rQue.length()>0)
			{
				// Each row only gets a context and its queue object set; nothing from the loop is
				// kept or returned.
				for(int i=0; i<rQue.length(); i++)
				{
					FMRequest fmReq = new FMRequest();
					fmReq.setContext(this.context);
					fmReq.setQueueObject(rQue.getJSONObject(i));
				}
			}
		}catch(JSONException ex)
		{
			// A parse failure is only logged; the call is answered either way.
			AFObject.log("request_id error:"+ex.getMessage());
		}
		this.callbackContext.success("");
	}

}
