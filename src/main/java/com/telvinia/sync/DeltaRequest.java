package com.telvinia.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.telvinia.AFObject;
import com.telvinia.afengine.proxy.servlet.Executor;
import com.telvinia.plugin.BOSEnginePlugin;
import com.telvinia.poapproval.MyApplication;
import com.telvinia.queue.QueueManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The delta download after an upload: runs the sync BOS of every installed app (its SyncAction
 * and BulkAction steps call /dataDownload and /sqldump), stores each run's sync time in
 * af_offline_apps.updated_on, and then frees SyncQueue for the next request. The plugin's deltaDownloaded
 * (DOWNLODING_DELTA_FILE_COUNT) is false while it runs.
 */
public class DeltaRequest extends AsyncTask<Void, Void, Void> {

	private Context context;
	private boolean isOfflineMode;
	private boolean update;
	// Often a bare new BOSEnginePlugin() with no cordova.
	private BOSEnginePlugin plugin;
	private String username;

	public void setContext(Context context) {
		this.context = context;
	}

	public void setOfflineMode(boolean isOfflineMode) {
		this.isOfflineMode = isOfflineMode;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public void setPlugin(BOSEnginePlugin plugin) {
		this.plugin = plugin;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	protected void onPreExecute() {
		if (plugin != null) {
			plugin.deltaDownloaded = false;
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		SyncReporter syncReporter = new SyncReporter(context);
		syncReporter.triggerSyncStatus("DownloadStarted");
		try {
			JSONArray appsList = new JSONArray(QueueManager.listQueue(
					"select app_id,appkey,sync_bos,systems from af_offline_apps where status=?",
					new String[] { "Installed" }, context));
			for (int i = 0; i < appsList.length(); i++) {
				JSONObject app = appsList.getJSONObject(i);
				syncBOS(app.getString("app_id"), app.getString("appkey"), app.optString("sync_bos"), app.optString("systems"));
			}
		} catch (Exception e) {
			AFObject.log("DeltaRequest error:" + e.getMessage());
		}
		syncReporter.triggerSyncStatus("DownloadCompleted");
		return null;
	}

	/**
	 * Runs <external files>/<appKey>/<syncBos>.xml as BOSEnginePlugin.syncBOS does, with the app's
	 * preferences as parameters and no callback.
	 */
	private void syncBOS(String appId, String appKey, String syncBos, String systems) {
		try {
			String param = "appid=" + appId + "&__appKey=" + appKey;
			((MyApplication) context.getApplicationContext()).setArgs(param);
			File file = new File(context.getExternalFilesDir(null), appKey + "/" + syncBos + ".xml");
			StringBuilder text = new StringBuilder();
			BufferedReader br = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					text.append(line);
					text.append(System.getProperty("line.separator"));
				}
			} finally {
				br.close();
			}
			List<NameValuePair> urlparams = new ArrayList<NameValuePair>();
			urlparams.add(new BasicNameValuePair("appid", appId));
			urlparams.add(new BasicNameValuePair("__appKey", appKey));
			boolean isPrefSet = addPreferences(appKey, urlparams);

			Executor executor = new Executor();
			executor.setContext(context);
			executor.setAppId(appId);
			executor.setBosServiceName(syncBos);
			String inputData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + text;
			executor.executeBos(inputData, null, null, null, null, urlparams, appKey, username, systems, update, isPrefSet,
					true, null);
			if (!executor.getSyncDateTime().isEmpty()) {
				QueueManager.updateQueue("update af_offline_apps set updated_on=? where app_id=?",
						new String[] { executor.getSyncDateTime(), appId }, context);
			}
		} catch (Exception e) {
			AFObject.log("DeltaRequest " + appKey + " error:" + e.getMessage());
		}
	}

	/**
	 * Adds the app's saved preferences ("k1=v1&k2=v2" in app_preferences) as parameters, as
	 * BOSEnginePlugin.readPreference does; true when there was any.
	 */
	private boolean addPreferences(String appKey, List<NameValuePair> urlparams) throws Exception {
		boolean isPrefSet = false;
		JSONArray appPrefs = new JSONArray(QueueManager.listQueue("select preferences from app_preferences where app_key=?",
				new String[] { appKey }, context));
		if (appPrefs.length() > 0 && appPrefs.getJSONObject(0).has("preferences")) {
			for (String str : appPrefs.getJSONObject(0).getString("preferences").split("&")) {
				String[] arr = str.split("=", 2);
				if (arr.length == 2) {
					urlparams.add(new BasicNameValuePair(arr[0], arr[1]));
					isPrefSet = true;
				}
			}
		}
		return isPrefSet;
	}

	@Override
	protected void onPostExecute(Void result) {
		SyncQueue.getInstance().remove();
		if (plugin != null) {
			plugin.deltaDownloaded = true;
		}
		// Only a plugin called from the page has cordova for the alert.
		if (isOfflineMode && plugin != null && plugin.cordova != null) {
			plugin.showAlert("Data Synchronized Successfully.");
		}
	}
}
