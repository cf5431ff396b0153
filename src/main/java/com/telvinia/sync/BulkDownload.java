package com.telvinia.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.telvinia.AFObject;
import com.telvinia.plugin.BOSEnginePlugin;
import com.telvinia.poapproval.MyApplication;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the SQL dump (POST /sqldump through FMRequest.downloadFile) and runs it on the local
 * database. While it runs, MyApplication's bulk flag is set. With a callback context, progress is
 * sent as kept results {"type":..,"status":..,"progress":..} and the end as success
 * {"type":..,"status":"Completed","progress":100} or as error(message).
 */
public class BulkDownload extends AsyncTask<Void, Object, String> {

	private Context context;
	private BOSEnginePlugin callback;
	private String callbackID;
	private CallbackContext callbackContext;
	private boolean autoSync = false;
	private boolean isMasterTable = false;
	private String type = "";
	private String errorMessage = null;

	public void setContext(Context context) {
		this.context = context;
	}

	public void setCallback(BOSEnginePlugin callback) {
		this.callback = callback;
	}

	public void setCallbackID(String callbackID) {
		this.callbackID = callbackID;
	}

	public void setCallbackContext(CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
	}

	public void setAutoSync(boolean autoSync) {
		this.autoSync = autoSync;
	}

	/**
	 * isMasterTable selects the master dump; type names the request in the results, e.g.
	 * "syncmaster" or "applist".
	 */
	public void setParameter(boolean isMasterTable, String type) {
		this.isMasterTable = isMasterTable;
		this.type = type;
	}

	@Override
	protected void onPreExecute() {
		((MyApplication) context.getApplicationContext()).setBulkSyncInProgress(true);
	}

	@Override
	protected String doInBackground(Void... params) {
		FMRequest fmr = new FMRequest();
		fmr.setContext(context);
		fmr.setMasterTable(isMasterTable);
		fmr.setBulkDownload(this);
		return fmr.downloadFile();
	}

	/**
	 * Called by FMRequest while it downloads and imports.
	 */
	public void doPublishProgress(int percent, String status) {
		publishProgress(percent, status);
	}

	/**
	 * Called by FMRequest when the download or the import fails.
	 */
	public void errorCallback(String message) {
		errorMessage = message;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		if (callbackContext != null) {
			PluginResult result = new PluginResult(PluginResult.Status.OK, status((String) values[1], (Integer) values[0]));
			result.setKeepCallback(true);
			callbackContext.sendPluginResult(result);
		}
	}

	@Override
	protected void onPostExecute(String dateTime) {
		MyApplication myApp = (MyApplication) context.getApplicationContext();
		myApp.setBulkSyncInProgress(false);
		// An empty time means no successful answer (FMRequest returns "" on a failure).
		if (errorMessage == null && (dateTime == null || dateTime.isEmpty())) {
			errorMessage = "Download Failed.";
		}
		AFObject.log("Bulk download " + type + " ended:" + (errorMessage == null ? dateTime : errorMessage));
		if (callbackContext != null) {
			if (errorMessage == null) {
				callbackContext.success(status("Completed", 100));
			} else {
				callbackContext.error(errorMessage);
			}
			myApp.removeCallbackContext(callbackID);
		}
		if (autoSync && errorMessage == null) {
			NotificationUtils.notifyUser(context, "Master record(s) synched");
		}
	}

	private String status(String status, int progress) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", type);
			obj.put("status", status);
			obj.put("progress", progress);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
}
