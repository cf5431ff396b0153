/*
 * Downloads bulk data for one table when a $Query input is given, skipping the tables QueueManager
 * lists as master tables. With a real last update time from the context it fetches through
 * DataSync, optionally clears the local table, loads the response and records the returned sync
 * time; otherwise it asks FMRequest to download a file and records that time. Both paths throw
 * when no usable response or time comes back.
 */
package com.telvinia.afengine.executor.action;

import com.telvinia.dbapi.AFDBApiWrapper;
import com.telvinia.poapproval.MyApplication;
import com.telvinia.queue.QueueManager;
import com.telvinia.sync.DataSync;
import com.telvinia.sync.FMRequest;

import org.simpleframework.xml.Root;

@org.simpleframework.xml.Root(name = "fdbBulkData" ,strict=false)
public class BulkAction extends Action {	
	private AFDBApiWrapper dbCommands = null;
	private MyApplication myApp = null;

	@Override
	public void execute( Context context ) throws Exception {
		// Does nothing while a loop break is pending.
		if( context.isBreak() ) return;
        copyInputParameters(context);
        String bulkTableName = null;
        String bulkQuery = null;
        String bulkCondition = null;
        
        // Each input is optional; a missing one leaves its local null, and without $Query the
        // action does nothing.
        if ( getInput().getValue("$Query") != null) {
        	bulkQuery = getInput().getValue("$Query").getActualValue();
        }
        if ( getInput().getValue("$Table") != null) {
        	bulkTableName = getInput().getValue("$Table").getActualValue();
        }
        if ( getInput().getValue("$Where") != null) {
        	bulkCondition = getInput().getValue("$Where").getActualValue();
        }
        
        if(bulkQuery != null){
 
        	// The Android context must be the MyApplication instance or this cast throws
        	// ClassCastException.
        	myApp = (MyApplication)context.getAndroidContext();
        	dbCommands = new AFDBApiWrapper(myApp);
		
        	// Master tables are skipped here
        	if(QueueManager.getMasterTables(context.getAndroidContext()).contains(bulkTableName) == false){
				String lastSync = context.getUpdateOn();
				// A real last sync time uses DataSync, otherwise the bulk file is downloaded
				if((lastSync != null) && !lastSync.isEmpty() && !lastSync.equalsIgnoreCase("2000-01-01 00:00:00")){
					DataSync mDataSync = new DataSync(context.getAndroidContext());
					String appId = context.getAppId();
					
					String response = null;
					// With a stored preference an empty timestamp is passed instead of the last
					// update time.
					if(context.isHasPreference()){
						 response = mDataSync.download(bulkQuery, bulkTableName, "", context.getAppKey());
					} else {
						 response = mDataSync.download(bulkQuery, bulkTableName, context.getUpdateOn(), context.getAppKey());
					}
					// An expired session is reported with its own message before the generic
					// empty-response error.
					if(response != null && !response.isEmpty() && response.equals("Session/Token Expired"))
						throw new Exception("Session/Token Expired"); 					
					if(response == null || response.isEmpty())
						throw new Exception("Error in DataSync");
					if(context.isHasPreference() || context.isUpdateVersion()){
						// Clears the local table, named app key + "_" + table; for example, key
						// "A1" and table "ITEMS" give A1_ITEMS. A failed download has thrown above.
						dbCommands.doExecute("RAW_QUERY", "delete from "+ context.getAppKey() + "_" + bulkTableName, null);
						dbCommands.closeDatabase();
					}
					
					String syncDateTime = mDataSync.loadInitialData(bulkQuery, response, appId, context.getAppKey());
					context.setSyncDateTime(syncDateTime);
				} else {
					// Reached when the last update time is null, empty or the default shown above;
					// only a non-empty time returned by the download is stored.
					FMRequest fmr= new FMRequest();
					fmr.setContext(myApp.getApplicationContext());
					fmr.setMasterTable(false);
					fmr.setBulkTableName(bulkTableName);
					fmr.setBulkappkey(context.getAppKey());
					fmr.setBulkCondition(bulkCondition);
					
	                String updatedTime = fmr.downloadFile();
	               
	                if (updatedTime != null && !updatedTime.isEmpty()) {
	              	  context.setSyncDateTime(updatedTime);
	                }else {
	                	throw new Exception("Error in DataSync");
	                }
				}
			}
        }
		
	}
	
	private void downloadFile() {
	}

}
