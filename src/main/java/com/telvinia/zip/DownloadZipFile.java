/*
 * Downloads a zip over HTTP or HTTPS in the background, stores it in the tmp cache folder and
 * extracts it into the cache folder named by the second parameter. doInBackground expects three
 * strings: the zip URL, the destination folder name and the temp file base name. setContext must
 * be called before execute, since every step reads the context. Download progress goes to a
 * BOSEnginePlugin callback as a percentage. On completion an appsFreedom callback is told to load
 * a page inside the extracted folder, while a BOSEnginePlugin gets the code 101.
 */
package com.telvinia.zip;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.telvinia.AFObject;
import com.telvinia.common.ContextUtils;
import com.telvinia.plugin.BOSEnginePlugin;
import com.telvinia.poapproval.appsFreedom;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DownloadZipFile extends AsyncTask<String,Void,Exception> {
	Context context;
	/**
	 * Holds either callback type, and each use checks the type with instanceof. A null callback
	 * matches neither type, so only logging happens.
	 */
	private Object callback = null;
	String fdrName = "";
	String temp_fdr = "";

	public void setCallback(appsFreedom callback) {
		this.callback = callback;
	}
	public void setCallback(BOSEnginePlugin callback) {
		this.callback = callback;
	}
	public void setContext(Context con) {
		this.context=con;
	}

	@Override
	protected Exception doInBackground(String... params) {
		String zipUrl=params[0];
		fdrName = params[1];
		temp_fdr = params[2];
		
		try {
			File src = ExternalStorage.getSDCacheDir(context, "tmp");
			File target = new File(src.getPath() + "/" + temp_fdr + ".zip");
			// Rejects a temp name that would resolve outside the tmp folder, such as one
			// containing .. segments, by comparing canonical paths with a trailing separator.
			if (!target.getCanonicalPath().startsWith(src.getCanonicalPath() + File.separator)) {
				throw new SecurityException("Invalid file name: " + temp_fdr);
			}
			File targetDirectory = ExternalStorage.getSDCacheDir(context, fdrName);
			
			downloadAllAssets(zipUrl, target, targetDirectory,temp_fdr);
			unzipFile(target, targetDirectory);
			
		} catch (Exception e) {
			AFObject.log("doInBackground "+e);
			if (callback instanceof BOSEnginePlugin)
				((BOSEnginePlugin) callback).downloadError();
			return e;
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Exception e) {
		File targetDirectory = ExternalStorage.getSDCacheDir(context, fdrName);
		AFObject.log(targetDirectory.getAbsolutePath());
		String assetFile="";
		
		if (callback instanceof appsFreedom) {
			try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// The page to load is the last path segment of the container_app_launch_url manifest
			// meta-data. For example, a URL ending in /index.html yields index.html inside the
			// extracted folder.
			Uri myURI = Uri.parse(appInfo.metaData.get("container_app_launch_url").toString());
			assetFile=myURI.getLastPathSegment();
			((appsFreedom)callback).loadDeviceUrl("file://"+targetDirectory.getAbsolutePath()+"/"+assetFile);
			}catch(Exception e1) {
			}
		}
		else if (e == null && callback instanceof BOSEnginePlugin){
			((BOSEnginePlugin)callback).unZipCallBack(101);
		}
		
		if(e!=null) {
		}
	}
	
	private void downloadAllAssets(String urlPath, File target, File deviceTargetDirectory,String fdrName) throws Exception {
		File tmpFile = null;
		InputStream ci = null;
		OutputStream co = null;
		String cookies = null;
		AFObject.log("PATH=================="+deviceTargetDirectory.getPath());
		
		try {
			ContextUtils.getSession(context);
			// The partial download goes to a temp file in the destination folder, so an unfinished
			// transfer does not land at the target path. The finally block deletes this file
			// unless it was renamed.
			tmpFile = File.createTempFile("download", ".tmp", deviceTargetDirectory);
			URL url = new URL(urlPath);
			HttpURLConnection conn = null;
				if (url.getProtocol().toLowerCase().equals("https")) {
		        	conn = (HttpsURLConnection) url.openConnection();
		        } else {
		        	conn = (HttpURLConnection) url.openConnection();
		        }
				// Reuses the WebView cookies for this URL so the request carries the same session.
				cookies = CookieManager.getInstance().getCookie(url.toString());
				if (cookies != null) {
					conn.addRequestProperty("Cookie", cookies);
					AFObject.log("==== cookie attached");
				}
				conn.setRequestMethod("GET");
				conn.connect();
				int len = conn.getContentLength();
				ci = conn.getInputStream();
				co = new BufferedOutputStream(new FileOutputStream(tmpFile));
				int b=0;
				int progress=0;
				int total=0;
				byte[] buf = new byte[1024];
				while (0 < (b = ci.read(buf))){
					co.write(buf, 0, b);
					total+=b;
					// Percentage of bytes read so far over the Content-Length; for example, 1024
					// of 2048 bytes gives 50.
					progress = (int) (total * (100d/len));
				if (callback instanceof BOSEnginePlugin)
					((BOSEnginePlugin)callback).unZipCallBack(progress); 
				}
				tmpFile.renameTo(target);
				// the downloaded file is kept once the download completed
				tmpFile = null;
		} catch (Exception e) {
			AFObject.log("downloadAllAssets "+e.getMessage());
			e.printStackTrace();
			throw e;
		} finally {
			if (tmpFile != null) {
				try {
					tmpFile.delete();
				} catch (Exception ignoredException) {
					
				}
			}
			if (ci != null) {
				try {
					ci.close();
				} catch (Exception ignoredException) {
				}
			}
			if (co != null) {
				try {
					co.close();
				} catch (Exception ignoredException) {
				}
			}
		}
	}
	
	protected void unzipFile(File src, File target) throws Exception {
        DecompressZip decompressZip = new DecompressZip(src.getPath(), target.getPath() + File.separator);
        decompressZip.unzip();
    }
}
