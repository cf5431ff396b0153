package com.telvinia.sync;

import android.content.Context;

import com.telvinia.AFObject;
import com.telvinia.queue.QueueManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a queued BOS call (operation "BOS" of af_db_operation_queue) on the server and records the
 * outcome in the queue row and its af_bos_status row.
 */
public class BOSObject {

	private Context context;

	public BOSObject(Context context) {
		this.context = context;
	}

	/**
	 * POST {BASEURL}/executeBos with the form body bosName=<prj.bos>&appid=..&params=<the inputs as
	 * JSON, their systems the app's current ones ("" if none), with the passwords stored since it was queued>
	 * and the authKey header. 200 marks the row success, 521 marks it conflict with the
	 * answer's text as the message, like /dataUpload; any other answer or a lost connection leaves
	 * the row Pending for the next sync. The status row becomes success once none of its queue rows
	 * is Pending or in conflict.
	 */
	public void execBOS(JSONObject params, String bosId, String appid, String queueRowId) {
		HttpURLConnection conn = null;
		try {
			JSONArray app = new JSONArray(QueueManager.listQueue("select systems from af_offline_apps where app_id=?",
					new String[] { appid }, context));
			params.put("systems", app.getJSONObject(0).optString("systems"));
			conn = FileOperations.postForm(context, "/executeBos", "bosName=" + URLEncoder.encode(bosId, "UTF-8")
					+ "&appid=" + URLEncoder.encode(appid, "UTF-8") + "&params=" + URLEncoder.encode(params.toString(), "UTF-8"));
			int returncode = conn.getResponseCode();
			InputStream is = returncode == 200 ? conn.getInputStream() : conn.getErrorStream();
			StringBuilder sb = new StringBuilder();
			if (is != null) {
				BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				int rInt;
				while ((rInt = in.read()) != -1) {
					sb.append((char) rInt);
				}
				in.close();
			}
			AFObject.log("executeBos " + bosId + " HTTP Status:" + returncode + " " + sb);
			if (returncode == 200) {
				QueueManager.updateDBOperationQueue("success", queueRowId, context);
				updateBosStatus(queueRowId);
			} else if (returncode == 521) {
				JSONObject message = new JSONObject();
				message.put("status", "error");
				message.put("Message", sb.toString());
				QueueManager.updateDBOperationQueue("conflict", queueRowId, context, "yes", message.toString(), "");
			}
		} catch (Exception e) {
			AFObject.log("executeBos error:" + e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void updateBosStatus(String queueRowId) throws Exception {
		JSONArray row = new JSONArray(QueueManager.listQueue("select af_bos_status_id from af_db_operation_queue where id=?",
				new String[] { queueRowId }, context));
		String statusId = row.getJSONObject(0).getString("af_bos_status_id");
		JSONArray open = new JSONArray(QueueManager.listQueue(
				"select id from af_db_operation_queue where (status=? or status=?) and af_bos_status_id=?",
				new String[] { "Pending", "conflict", statusId }, context));
		if (open.length() == 0) {
			QueueManager.updateBosStatus("success", Integer.parseInt(statusId), context);
		}
	}
}
