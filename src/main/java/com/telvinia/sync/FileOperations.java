package com.telvinia.sync;

import android.content.Context;

import com.telvinia.AFObject;
import com.telvinia.common.ContextUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Attachment transfer with the server. An attachment "/Upload/a_1.jpg" of app key "po" lies at
 * <external files>/po/attachments/Upload/a_1.jpg.
 */
public class FileOperations {

	private Context context;

	public FileOperations(Context context) {
		this.context = context;
	}

	/**
	 * Sends the attachment as the raw body of POST {BASEURL}/fileUpload?appkey=..&file=.. with
	 * the authKey header. Returns 1 when the server answers 200, otherwise 0.
	 */
	public int upload(String file, String appkey) {
		HttpURLConnection conn = null;
		try {
			File source = new File(getAttachmentDir(appkey), file);
			URL url = new URL(ContextUtils.getBaseUrl(context) + "/fileUpload?appkey=" + URLEncoder.encode(appkey, "UTF-8")
					+ "&file=" + URLEncoder.encode(file, "UTF-8"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("authKey", ContextUtils.getSession(context));
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setRequestProperty("Content-Length", Long.toString(source.length()));
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			InputStream is = new FileInputStream(source);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			try {
				copy(is, wr);
			} finally {
				is.close();
				wr.close();
			}
			int returncode = conn.getResponseCode();
			AFObject.log("fileUpload " + file + " HTTP Status:" + returncode);
			return returncode == 200 ? 1 : 0;
		} catch (Exception e) {
			AFObject.log("fileUpload error:" + e.getMessage());
			return 0;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Opens POST {BASEURL}<endpoint> with the authKey header and sends the form body; the caller
	 * reads the answer and disconnects (a failed send disconnects here).
	 */
	static HttpURLConnection postForm(Context context, String endpoint, String form) throws IOException {
		byte[] data = form.getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(ContextUtils.getBaseUrl(context) + endpoint).openConnection();
		conn.setRequestProperty("authKey", ContextUtils.getSession(context));
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		conn.setRequestProperty("Content-Length", Integer.toString(data.length));
		conn.setUseCaches(false);
		conn.setDoOutput(true);
		try {
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.write(data);
			wr.close();
		} catch (IOException e) {
			conn.disconnect();
			throw e;
		}
		return conn;
	}

	/**
	 * POST {BASEURL}/fileDownload with the form body appkey=..&file=.. and the authKey header; a
	 * 200 answer's body is saved as the attachment. Returns 1 when saved, otherwise 0.
	 */
	public int download(String file, String appKey) {
		HttpURLConnection conn = null;
		try {
			conn = postForm(context, "/fileDownload",
					"appkey=" + URLEncoder.encode(appKey, "UTF-8") + "&file=" + URLEncoder.encode(file, "UTF-8"));
			int returncode = conn.getResponseCode();
			AFObject.log("fileDownload " + file + " HTTP Status:" + returncode);
			if (returncode != 200) {
				return 0;
			}
			File target = new File(getAttachmentDir(appKey), file);
			target.getParentFile().mkdirs();
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(target);
			try {
				copy(is, os);
			} finally {
				is.close();
				os.close();
			}
			return 1;
		} catch (Exception e) {
			AFObject.log("fileDownload error:" + e.getMessage());
			return 0;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private File getAttachmentDir(String appKey) {
		return new File(context.getExternalFilesDir(null), appKey + "/attachments");
	}

	private static void copy(InputStream is, OutputStream os) throws Exception {
		byte[] buf = new byte[1024];
		int bytesRead;
		while ((bytesRead = is.read(buf)) > 0) {
			os.write(buf, 0, bytesRead);
		}
	}
}
