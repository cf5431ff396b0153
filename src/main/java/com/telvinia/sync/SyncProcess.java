/*
 * Runs one background sync pass on an AsyncTask thread. It asks the server about resolved
 * conflicts, uploads pending operation-queue rows, then hands a delta download to SyncQueue and
 * optionally updates micro apps. All setters must be called before execute, because doInBackground
 * reads context, mode, plugin and username from fields. The application's sync-in-progress flag is
 * held for the pass, so the broadcast receivers skip starting another. The jsa field holds the
 * rows to upload and is narrowed by checkRecordExists before postPendingQueue walks it, while
 * progress counts reach the web page through SyncReporter.
 */
package com.telvinia.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.telvinia.AFObject;
import com.telvinia.dbapi.AFDBApiWrapper;
import com.telvinia.network.utils.Connectivity;
import com.telvinia.plugin.BOSEnginePlugin;
import com.telvinia.poapproval.MyApplication;
import com.telvinia.queue.QueueManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncProcess extends AsyncTask<String, Integer, Double> {

	private Context context;
	private boolean isOfflineMode;
	private boolean update;
	/**
	 * Queue rows to upload, ordered by app_id; replaced by a filtered copy when a created record
	 * turns out to be gone locally.
	 */
	private JSONArray jsa;
	/**
	 * Shared by several methods; each opens its own wrapper and closes it in a finally block.
	 */
	private AFDBApiWrapper dbCommands = null;
	BOSEnginePlugin plugin;
	private MyApplication myApp;
	private boolean hasNotification = false;
	private boolean isUploadFailed = false;
	private String username = null;
	private SyncReporter syncReporter = null;
	/**
	 * Number of pending rows when the upload starts, as a string, sent unchanged in every upload
	 * status event.
	 */
	private String initialPending = "";

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	protected Double doInBackground(String... params) {
		System.err.println("Start Time :" + System.currentTimeMillis());
		myApp = (MyApplication) context.getApplicationContext();
		syncReporter = new SyncReporter(context);
		myApp.setSyncInProcess(true);
		// The steps run in order: conflicts are fetched and uploads done before the delta download
		// is queued, and the flag is cleared only after all of them return.
		fetchResolvedConflict();
		processPendingItems(0);
		initializeDelta();
		if (update) {
			try {
				plugin.updateMicroApp();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		myApp.setSyncInProcess(false);
		System.err.println("End Time :" + System.currentTimeMillis());
		return null;
	}

	private void processPendingItems(int offset) {
		String query;
		String jsonQueueDetails = null;
		query = "select aa.* from (";
		// The first branch takes pending rows linked to a bos status and gets their bosName from
		// it; the second takes pending Upload rows without that join and labels them FileUpload.
		query += "select q.*,apps.app_id as app_id,apps.appkey as appkey,aa.bosName as bosName from af_db_operation_queue q,af_offline_apps apps,af_bos_status aa where q.appid=apps.app_id and aa.id = q.af_bos_status_id "
				+ "and q.status=?";
		query += "UNION select q.*,apps.app_id as app_id,apps.appkey as appkey,'FileUpload' as bosName from af_db_operation_queue q,af_offline_apps apps where q.appid=apps.app_id and q.operation='Upload' "
				+ "and q.status=?";
		// Sorting by app_id keeps one app's rows adjacent, which postPendingQueue relies on to see
		// where the next app begins.
		query += ")aa order by aa.app_id";
		String[] selectionArgs = { "Pending", "Pending" };
		jsonQueueDetails = QueueManager.listQueue(query, selectionArgs, context);
		try {
			// If the result does not parse, jsa keeps its previous value and only the stack trace
			// is printed.
			jsa = new JSONArray(jsonQueueDetails);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (jsa != null && jsa.length() > 0) {
			// For example, 5 pending rows give "5"; the Pending, success and conflict counts are
			// queried afresh for each event.
			initialPending = jsa.length() + "";
			syncReporter.triggerSyncUploadStatus("UploadStarted",
					getSuccessPendingConflictCount("Pending"),
					getSuccessPendingConflictCount("success"),
					getSuccessPendingConflictCount("conflict"), initialPending);
			
			checkRecordExists();
			syncReporter.triggerSyncUploadStatus("UploadCompleted",
					getSuccessPendingConflictCount("Pending"),
					getSuccessPendingConflictCount("success"),
					getSuccessPendingConflictCount("conflict"), initialPending);
		}

	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void checkRecordExists() {

		try {
			// iterate over the list as it was before any filtering below
			JSONArray jsa = this.jsa;
			for (int i = 0; i < jsa.length(); i++) {
				JSONObject queue_item_json = jsa.getJSONObject(i);

				// Only Create rows are checked, because a Create whose local row no longer exists
				// has nothing to send.
				if (queue_item_json.getString("operation").equals("Create")) {
					try {

						String uId = queue_item_json
								.getString("source_device_table_id");
						String appId = queue_item_json.getString("appid");
						String source_device_table = queue_item_json
								.getString("source_device_table");
						String tableName = "";
						// The table name gets the app key prefix unless it already starts with it:
						// with appkey "po", "orders" becomes "po_orders" and "po_orders" stays as
						// is.
						if (queue_item_json.getString("source_device_table")
								.startsWith(
										queue_item_json.getString("appkey")
												+ ""))
							tableName = queue_item_json
									.getString("source_device_table");
						else
							tableName = queue_item_json.getString("appkey")
									+ "_"
									+ queue_item_json
											.getString("source_device_table");

						// getPrimaryKey runs while this string is built, before the wrapper below
						// is made, because it reassigns and closes the shared dbCommands.
						String query = "select * from " + tableName + " where "
								+ getPrimaryKey(tableName) + "=" + uId;
						dbCommands = new AFDBApiWrapper(myApp);
						JSONArray countjsa = dbCommands.doExecute("SELECT",
								query, null);

						if (countjsa.length() > 0) {
							// record still exists locally, nothing to do
						} else {
							// The local row is gone, so every queue entry with this id, table and app
							// is marked success, with a "MM/dd/yyyy HH:mm:ss" timestamp.
							query = "update af_db_operation_queue set status=?,timestamp=? where source_device_table_id=? and source_device_table=? and appid=?";
							SimpleDateFormat sdf = new SimpleDateFormat(
									"MM/dd/yyyy HH:mm:ss");
							String currentDateandTime = sdf.format(new Date());
							String[] selectionArgs = { "success",
									currentDateandTime, uId, source_device_table, appId };
							JSONArray update_jsa = dbCommands.doExecute(
									"RAW_QUERY", query, selectionArgs);

							// Check if all items are uploaded to server and
							// then make the bos status to value as success

							query = "select * from af_db_operation_queue WHERE (status = 'conflict' or status = 'Pending') and af_bos_status_id ="
									+ queue_item_json.getString("af_bos_status_id");
							countjsa = dbCommands.doExecute("SELECT", query,
									null);

							// Once no conflict or Pending row remains for this bos status, the bos
							// status itself is marked success.
							if (countjsa.length() == 0) {

								query = "update af_bos_status set status=? where id=?";
								String[] updateStatusArgs = { "success",
										queue_item_json
												.getString("af_bos_status_id") };
								dbCommands.doExecute("RAW_QUERY", query,
										updateStatusArgs);
							}

							// Rebuilds the upload list without every row that has this id and
							// table, matching on those two fields only.
							JSONArray newjsa = new JSONArray();
							for (int j = 0; j < this.jsa.length(); j++) {
								JSONObject jsa_item_json = this.jsa
										.getJSONObject(j);
								if (!jsa_item_json.getString(
										"source_device_table_id").equals(uId)
										|| !jsa_item_json.getString(
												"source_device_table").equals(
												source_device_table)) {
									newjsa.put(jsa_item_json);
								} else
									continue;
							}
							this.jsa = newjsa;
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (dbCommands != null)
							dbCommands.closeDatabase();
					}
				}

			}
		} catch (Exception e) {
			AFObject.log("Error in checkRecordExists:" + e.getMessage());
			e.printStackTrace();
		}

		// The local alias is out of scope here, so this reads the filtered field; the notice gives
		// its size, such as "4 record(s) synched".
		if (jsa != null && jsa.length() > 0) {
			postPendingQueue();
			if (hasNotification) {
				NotificationUtils.notifyUser(context, jsa.length()
						+ " record(s) synched");
			}
		}
	}

	public String getPrimaryKey(String selectedTableName) throws Exception {
		selectedTableName = selectedTableName.trim();
		JSONArray attrJson = null;
		JSONObject j = null;
		String attrName = "";
		dbCommands = new AFDBApiWrapper(myApp);
		try {
			attrJson = dbCommands.doExecute("SELECT", "PRAGMA table_info("
					+ selectedTableName + ")", null);
			for (int i = 0; i < attrJson.length(); i++) {
				j = attrJson.getJSONObject(i);
				if (j.getInt("pk") == 1) {
					attrName = j.getString("name");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbCommands.closeDatabase();
		}
		return attrName;
	}

	public void postPendingQueue() {
		try {
			// The length is read once; jsa is not reassigned during this loop.
			int length = jsa.length();
			for (int i = 0; i < length; i++) {

				// Losing connectivity stops the loop, and the remaining rows are not posted in
				// this run.
				if (!Connectivity.isConnected(context.getApplicationContext())) {
					break;
				}

				JSONObject queueItem = jsa.getJSONObject(i);
				FMRequest fmHelperInstance = new FMRequest();
				fmHelperInstance.setContext(context);
				fmHelperInstance.setQueueObject(queueItem);
				fmHelperInstance.setJsa(jsa);

				String newAppId = queueItem.getString("appid").trim();

				// 1 when the next item belongs to the same app, otherwise 0
				int currentindex = 0;
				// The last row always gets 0; for apps A, A, B the rows get 1, 0, 0.
				if (i < length - 1) {
					if (!jsa.getJSONObject(i + 1).getString("appid").trim()
							.equals(newAppId)) {
						currentindex = 0;
					} else {
						currentindex = 1;
					}
				}
				fmHelperInstance.setCurrentindex(currentindex);
				syncReporter.triggerSyncUploadStatus("UploadInProgress",
						getSuccessPendingConflictCount("Pending"),
						getSuccessPendingConflictCount("success"),
						getSuccessPendingConflictCount("conflict"), initialPending);
				fmHelperInstance.postDataTableMethod();
				// The first failed post sets isUploadFailed and ends the loop, so later rows wait
				// for another pass.
				if (fmHelperInstance.isFailed()) {
					isUploadFailed = true;
					break;
				}
			}
		} catch (JSONException e) {
			AFObject.log("error:" + e.getMessage());
		}
	}

	public void fetchResolvedConflict() {
		// Offline, nothing is fetched. Each conflict row's guid is joined with commas, such as
		// "g1,g2", and the result is sent in one FMRequest only when at least one exists.
		if (Connectivity.isConnected(context.getApplicationContext())) {
			String query = "select * from af_db_operation_queue WHERE status = 'conflict'";
			String uuids = "";
			try {
				dbCommands = new AFDBApiWrapper(myApp);
				JSONArray join_jsa = dbCommands.doExecute("SELECT", query, null);

				for (int i = 0; i < join_jsa.length(); i++) {
					JSONObject join_json = join_jsa.getJSONObject(i);
					String guid = join_json.getString("guid");
					if (i == 0) {
						uuids = guid;
					} else {
						uuids = uuids + "," + guid;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (dbCommands != null)
					dbCommands.closeDatabase();
			}
			if (uuids.trim().length() > 0) {
				FMRequest fmHelperInstance = new FMRequest();
				fmHelperInstance.setContext(context);
				fmHelperInstance.setConflictuuids(uuids);
				fmHelperInstance.fetchResolvedConflict();
			}
		}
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

	public void setHasNotification(boolean hasNotification) {
		this.hasNotification = hasNotification;
	}

	public void initializeDelta() {
		// The delta request copies this pass's mode, update flag, plugin, context and username;
		// SyncQueue starts it only when its queue is empty.
		DeltaRequest deltaRequest = new DeltaRequest();
		deltaRequest.setOfflineMode(isOfflineMode);
		deltaRequest.setUpdate(update);
		deltaRequest.setPlugin(plugin);
		deltaRequest.setContext(context);
		deltaRequest.setUsername(username);
		SyncQueue.getInstance().enqueue(deltaRequest);
	}
	
	public String getSuccessPendingConflictCount(String statusType) {

		String jsonQueueDetails = null;
		// Counts only rows joined to both an app and a bos status, so rows without a bos status
		// are left out. The count returns as a string, or "-1" when the result does not parse.
		String query = "select q.*,apps.app_id,apps.appkey,aa.bosName from af_db_operation_queue q,af_offline_apps apps,af_bos_status aa where q.appid=apps.app_id and aa.id = q.af_bos_status_id and q.status=?";
		String[] selectionArgs = { statusType };
		jsonQueueDetails = QueueManager.listQueue(query, selectionArgs, context);
		JSONArray pendingBatch = null;

		try {
			pendingBatch = new JSONArray(jsonQueueDetails);
			return pendingBatch.length()+"";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "-1";

	}

}
