/*
 * Runs as an AsyncTask: doInBackground fetches the file with the session's authKey header and
 * streams it to disk, returning only true or false, and onPostExecute, on the main thread, turns
 * that result into the plugin's next downloadFile call.
 */
package com.telvinia.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.telvinia.AFObject;
import com.telvinia.common.ContextUtils;
import com.telvinia.plugin.BOSEnginePlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file of DOWNLOAD_FILE (GET url, saved to path) and hands the chain back to the
 * plugin: downloadFile(index+1,"success") to go on with the next file, or
 * downloadFile(index,"error") when the download failed.
 */
public class FileDownload extends AsyncTask<Void, Void, Boolean> {

	private Context context;
	private BOSEnginePlugin callback;
	private String url;
	private String path;
	private int index;

	public void setContext(Context context) {
		this.context = context;
	}

	public void setCallback(BOSEnginePlugin callback) {
		this.callback = callback;
	}

	/**
	 * path may carry a "file://" prefix.
	 */
	public void setParameter(String url, String path, int index) {
		this.url = url;
		this.path = path;
		this.index = index;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		HttpURLConnection conn = null;
		try {
			File outputFile = new File(path.replace("file:///", "/"));
			outputFile.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			// This is the same authKey session header the other server calls send.
			conn.setRequestProperty("authKey", ContextUtils.getSession(context));
			// Any status other than 200 counts as a failure, so onPostExecute reports the same
			// index with "error" rather than advancing.
			if (conn.getResponseCode() != 200) {
				AFObject.log("FileDownload " + url + " HTTP Status:" + conn.getResponseCode());
				return false;
			}
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(outputFile);
			// The finally closes both streams even when the copy throws; the outer catch then logs
			// the error and returns false.
			try {
				byte[] buf = new byte[1024];
				int bytesRead;
				while ((bytesRead = is.read(buf)) > 0) {
					os.write(buf, 0, bytesRead);
				}
			} finally {
				os.close();
				is.close();
			}
			return true;
		} catch (Exception e) {
			AFObject.log("FileDownload " + url + " error:" + e.getMessage());
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (success) {
			callback.downloadFile(index + 1, "success");
		} else {
			callback.downloadFile(index, "error");
		}
	}
}
