/*
 * Runs a BOS definition off the UI thread and returns its JSON output to a Cordova callback.
 * doInBackground unpacks twelve positional arguments into fields and calls doExecute. doExecute
 * builds the parameter map and takes the BOS XML from the decoded path, or from the
 * offline_bos_info table when that is empty. It then deserializes the XML, can preload output
 * tables from a stored response, and runs the BOS through execute. setContext must be called
 * first, because the callback lookup and the database helpers read androidContext. setAppId
 * supplies the app_id used for the executor and the af_offline_apps updates.
 */
package com.telvinia.afengine.proxy.servlet;

import android.content.Context;
import android.os.AsyncTask;

import com.telvinia.AFObject;
import com.telvinia.afengine.executor.action.Bos;
import com.telvinia.afengine.executor.action.BosExecutor;
import com.telvinia.dbapi.AFDBApiWrapper;
import com.telvinia.plugin.BOSEnginePlugin;
import com.telvinia.poapproval.MyApplication;
import com.telvinia.queue.QueueManager;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class Executor extends AsyncTask<Object, Void, Void> {

	private Context androidContext;

	private List<NameValuePair> paramData;
	/**
	 * doExecute creates a new executor on each call; execute and the response step read it
	 * afterwards.
	 */
	private BosExecutor executor;
	private String bosServiceName;
	/**
	 * When non-null, doExecute preloads output tables from responseFromFM before running the BOS.
	 */
	private String blockName = null;
	private String responseFromFM = null;
	private String appId;
	private boolean updateVersion = false;
	private boolean hasPreference = false;
	/**
	 * Starts empty, so doInBackground stamps updated_on only if a run sets a non-empty value.
	 */
	private String syncDateTime = "";

	/**
	 * Synchronous entry point: stores the run flags and the stored response in fields, then calls
	 * doExecute on the calling thread with an empty date format.
	 */
	public void executeBos(String bosPath, String bosServiceName,
			String aosPath, String blockName, String responseFromFM,
			List<NameValuePair> paramData, String appKey, String loginName,
			String systemsXML, boolean updateVersion, boolean hasPreference,
			boolean ignoreResponse, String csi_callbackID) throws Exception {
		this.paramData = paramData;
		this.updateVersion = updateVersion;
		this.hasPreference = hasPreference;
		this.blockName = blockName;
		this.responseFromFM = responseFromFM;

		doExecute(bosPath, bosServiceName, aosPath, "", blockName,
				responseFromFM, appKey, loginName, systemsXML, ignoreResponse,
				csi_callbackID);
	}

	public void setContext(Context androidContext) {
		this.androidContext = androidContext;
	}

	public Context getContext() {
		return this.androidContext;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getSyncDateTime() {
		return this.syncDateTime;
	}

	public String getBosServiceName() {
		return bosServiceName;
	}

	public void setBosServiceName(String bosServiceName) {
		this.bosServiceName = bosServiceName;
	}

	/**
	 * Returns true whenever it completes; failures in decoding, parsing, table loading or
	 * execution are thrown to the caller.
	 */
	public boolean doExecute(String bosPath, String bosServiceName,
			String aosPath, String dateFormat, String blockName,
			String responseFromFM, String appKey, String loginName,
			String systemsXML, boolean ignoreResponse, String csi_callbackID)
			throws Exception {

		// A null value becomes an empty string, and a repeated name keeps its last value because
		// put overwrites.
		HashMap<String, String> paramMap = new HashMap<String, String>();
		if (paramData != null)
			for (NameValuePair nameValuePair : paramData) {
				paramMap.put(
						nameValuePair.getName(),
						nameValuePair.getValue() == null ? ""
								: nameValuePair.getValue());
			}

		// bosPath carries the URL-encoded BOS XML itself; an empty result falls back to the stored
		// copy keyed by the bosId parameter.
		String bosAsXml = URLDecoder.decode(bosPath, "UTF-8");
		if (bosAsXml == null || bosAsXml.length() == 0)
			bosAsXml = getBos(paramMap.get("bosId"));

		// The false argument turns off strict mode, so XML elements with no matching field in Bos
		// are skipped rather than rejected.
		Serializer serializer = new Persister();
		Bos bos = serializer.read(Bos.class, new ByteArrayInputStream(
				bosAsXml.getBytes("UTF-8")), false);
		bos.setHandle(aosPath);
		bos.setDateFormat(dateFormat);
		bos.getInput().setParameters(paramMap);
		bos.setAppkey(appKey);
		bos.setLoginName(loginName);
		bos.setSystemsXML(systemsXML);
		bos.setHasPreference(hasPreference);
		bos.setUpdateVersion(updateVersion);

		executor = new BosExecutor();
		if (this.blockName != null) {
			// preload the output tables from the stored response
			executor.setBlockName(this.blockName);
			// Expects {"Output":{"table":[{"name":...,"row":[...]}]}}: each table's row array goes
			// into the output table of the same name, and a missing key makes the JSON getters
			// throw.
			JSONObject jOb = new JSONObject(this.responseFromFM);
			for (int i = 0; i < jOb.getJSONObject("Output")
					.getJSONArray("table").length(); i++) {
				String tblNm = jOb.getJSONObject("Output").getJSONArray("table")
						.getJSONObject(i).getString("name");
				JSONArray rowArr = jOb.getJSONObject("Output")
						.getJSONArray("table").getJSONObject(i)
						.getJSONArray("row");
				bos.getOutput().getTable(tblNm).load(rowArr);
			}
		}

		executor.getContext().setCallbackID(csi_callbackID);
		execute(bos);

		AFObject.log("Executed BOS....." + bos.getOutput().toString("json"),
				1);
		MyApplication mr = (MyApplication) androidContext
				.getApplicationContext();

		// This runs after execute, so a syncDateTime value in the output replaces the value copied
		// from the executor.
		if (bos.getOutput().getValue("syncDateTime") != null)
			syncDateTime = bos.getOutput().getValue("syncDateTime")
					.getActualValue();

		// Nothing is sent when ignoreResponse is set; otherwise a callback registered under
		// csi_callbackID is answered and then removed.
		if (!ignoreResponse)
			if (executor.hasMultiResponse()) {
				PluginResult pRes = new PluginResult(PluginResult.Status.OK, bos.getOutput()
						.toString("json"));
				// keepCallback leaves the JavaScript callback open for further results, though the
				// local entry is still removed.
				pRes.setKeepCallback(true);
				if (mr.getCallbackContext(csi_callbackID) != null) {
					mr.getCallbackContext(csi_callbackID).sendPluginResult(pRes);
					mr.removeCallbackContext(csi_callbackID);
				}
			} else {
				if (mr.getCallbackContext(csi_callbackID) != null) {
					mr.getCallbackContext(csi_callbackID).success(
							bos.getOutput().toString("json"));
					mr.removeCallbackContext(csi_callbackID);
				}
			}

		return true;
	}

	/**
	 * Upserts by bos_name, with isBOSStored choosing update or insert; blank XML is ignored and
	 * errors are only logged.
	 */
	public void storeBOSXML(String bosXMLStr, String bosName) {

		if (bosXMLStr != null && bosXMLStr.trim().length() > 0) {

			MyApplication mr = (MyApplication) androidContext
					.getApplicationContext();
			AFDBApiWrapper sqlite = null;
			try {
				sqlite = new AFDBApiWrapper(mr);
				String query = null;
				if (isBOSStored(bosName))
					query = "update offline_bos_info set bos_data = ? where bos_name=?";
				else
					query = "insert into offline_bos_info(bos_data,bos_name) values(?,?)";

				String args[] = { bosXMLStr, bosName };
				sqlite.doExecute("RAW_QUERY", query, args);
				sqlite.closeDatabase();
			} catch (Exception e) {
				sqlite.closeDatabase();
				AFObject.log("error msg:" + e.getMessage());
			}
		}
	}

	/**
	 * Returns the bos_data of the first matching row, or an empty string when no row matches or
	 * the query fails.
	 */
	public String getBos(String bosId) {

		AFDBApiWrapper sqlite = BOSEnginePlugin.getDB(androidContext);
		String bosXMLStr = "";
		try {
			JSONArray array = null;
			String query = "select bos_data from offline_bos_info where bos_name=? ";

			String args[] = { bosId };
			array = sqlite.doExecute("SELECT", query, args);
			if (array.length() > 0)
				bosXMLStr = ((JSONObject) array.get(0)).getString("bos_data");
			sqlite.closeDatabase();
		} catch (Exception e) {
			sqlite.closeDatabase();
			AFObject.log("error msg:" + e.getMessage());
		}
		return bosXMLStr;
	}

	/**
	 * True when a row has this bos_name; a query failure is logged and returns false, so
	 * storeBOSXML then inserts.
	 */
	public boolean isBOSStored(String bosName) {
		AFDBApiWrapper sqlite = BOSEnginePlugin.getDB(androidContext);
		JSONArray array = null;
		try {

			String query = "select *from offline_bos_info where bos_name=? ";
			String args[] = { bosName };
			array = sqlite.doExecute("SELECT", query, args);
			sqlite.closeDatabase();
		} catch (Exception e) {
			sqlite.closeDatabase();
			AFObject.log("error msg:" + e.getMessage());
			return false;
		}
		return array.length() > 0;
	}

	/**
	 * Needs the executor created by doExecute. Names the BOS from the bosServiceName field, runs
	 * it, keeps its sync time, and posts the queue when items are pending.
	 */
	private void execute(Bos bos) throws Exception {
		executor.setAndroidContext(androidContext);
		executor.setAppId(this.appId);
		bos.setName(this.bosServiceName);
		executor.execute(bos);
		this.syncDateTime = executor.getSyncDateTime();
		if (this.executor.getContext().isHasPendingItems())
			QueueManager.postQueue(this.androidContext);
	}

	/**
	 * Argument order: bosPath, service name, aosPath, blockName, responseFromFM, parameter list,
	 * appKey, loginName, systemsXML, updateVersion, hasPreference, callback ID. A wrong type
	 * throws ClassCastException, and a null at index 9 or 10 fails when unboxed.
	 */
	protected Void doInBackground(Object... arg0) {
		String bosPath = (String) arg0[0];
		String serviceName = (String) arg0[1];
		String aosPath = (String) arg0[2];
		String blockName = (String) arg0[3];
		String responseFromFM = (String) arg0[4];
		List<NameValuePair> paramData = (List<NameValuePair>) arg0[5];
		String appKey = (String) arg0[6];
		String loginName = (String) arg0[7];
		String systemsXML = (String) arg0[8];
		Boolean updateVers = (Boolean) arg0[9];
		Boolean hasPref = (Boolean) arg0[10];
		String callBackID = (String) arg0[11];

		this.paramData = paramData;
		this.updateVersion = updateVers.booleanValue();
		this.hasPreference = hasPref.booleanValue();
		this.blockName = blockName;
		this.responseFromFM = responseFromFM;
		MyApplication mr = (MyApplication) androidContext
				.getApplicationContext();
		AFDBApiWrapper sqlite = null;

		try {
			doExecute(bosPath, serviceName, aosPath, "", blockName,
					responseFromFM, appKey, loginName, systemsXML, false,
					callBackID);
			// updated_on is stamped only when the run produced a sync time. The run has already
			// answered, so a failed stamp is only logged.
			if (!this.getSyncDateTime().isEmpty()) {
				try {
					sqlite = BOSEnginePlugin.getDB(androidContext);
					sqlite.doExecute("RAW_QUERY",
							"update af_offline_apps set updated_on=? where app_id=?",
							new String[] { this.getSyncDateTime(), this.appId });
					sqlite.closeDatabase();
				} catch (Exception e) {
					AFObject.log("error msg:" + e.getMessage());
				}
			}
		} catch (Exception e) {
			// sync failed: reset the app's offline state and report the error
			try {
				// The finally block closes the connection whether or not these statements succeed.
				sqlite = BOSEnginePlugin.getDB(androidContext);
				sqlite.doExecute("RAW_QUERY",
						"update af_offline_apps set status=?,updated_on=? where app_id=?",
						new String[] { "", "", this.appId });
				sqlite.doExecute("RAW_QUERY",
						"delete from af_configuration  where app_id=?",
						new String[] { this.appId });
			} finally {
				sqlite.closeDatabase();
			}
			// Reached only if the cleanup statements succeed; the callback entry is removed after
			// the error is sent.
			mr.getCallbackContext(callBackID).error("Sync Failed");
			mr.removeCallbackContext(callBackID);
		}
		return null;
	}

}
