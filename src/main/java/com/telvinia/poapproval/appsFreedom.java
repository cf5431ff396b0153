/*
 * Runs a Cordova web app whose pages live in the app's external files directory rather than inside
 * the APK. onCreate reads the launch URL and app id from manifest meta-data and copies the
 * packaged cordova assets. On first run it also copies every bundled zip and unpacks each into its
 * own cache folder. It then starts the push service and, when online, a DownloadZip task that gets
 * this activity as its callback. The "AF" preferences tie the steps together: BASEURL is cleared
 * on each create, written through setHome, and read in onStart, which falls back to an unpacked
 * index page or a retry dialog when offline.
 */
package com.telvinia.poapproval;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.telvinia.AFObject;
import com.telvinia.afengine.utils.Utils;
import com.telvinia.bluetooth.ConnectedThread;
import com.telvinia.network.utils.Connectivity;
import com.telvinia.plugins.URLSchema;
import com.telvinia.poapproval.push.MessageReceivingService;
import com.telvinia.zip.DecompressZip;
import com.telvinia.zip.DownloadZip;
import com.telvinia.zip.ExternalStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Timer;

import org.apache.cordova.CordovaActivity;

@SuppressLint("NewApi")
public class appsFreedom extends CordovaActivity {
	public static final int REQUEST_ENABLE_BT = 1;
	Context context;
	String appDir = "", zipUrl = "", appId = "";
	Timer timer;
	AlertDialog dialog;
	appsFreedom activity = null;
	String msg = "";
	String indexPage = "";
	AlertDialog.Builder builder;

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishes a second instance started on top of an existing task; super.onCreate must
		// already have run, and returning before init means no web view is built for it. Its
		// onDestroy still runs, which cancels the listeners held by the application.
		if (!isTaskRoot()) {
			finish();
			return;
		}
		super.init();
		// Remote WebView debugging is turned on only for debuggable builds, and only on API 19 or
		// later where this method exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		MyApplication.setActivityCreated();
		context = this;
		this.activity = this;
		try {
			// load meta-data details
			ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle bundleData = ai.metaData;
			appId = ai.metaData.get("container_app_id").toString();
			String appUrl = bundleData.getString("container_app_launch_url");
			indexPage = Uri.parse(appUrl).getLastPathSegment();
			if (appUrl != null && appUrl.length() > 0) {
				int indexPosition = appUrl.lastIndexOf("/");
				if (indexPosition != -1) {
					zipUrl = appUrl.substring(0, indexPosition);
				}
			}

		} catch (PackageManager.NameNotFoundException e1) {
			System.out.println("Failed to load meta-data, NameNotFound: " + e1.getMessage());
		} catch (NullPointerException e) {
			System.out.println("Failed to load meta-data, NullPointer: " + e.getMessage());
		}

		((MyApplication) this.getApplicationContext()).setActivity(this);

		SharedPreferences prefs = getSharedPreferences("AF", MODE_PRIVATE);
		// Clearing BASEURL on every create makes onStart treat the base URL as absent until
		// setHome writes that key again.
		prefs.edit().remove("BASEURL").commit();
		appDir = getAppDir();

		File f = new File(appDir + "/cordova");
		// The cordova folder marks an earlier run: only the first run unpacks the bundled zips,
		// while later runs just copy the cordova assets again over the existing files.
		if (!f.exists()) {
			copyFileOrDir("cordova");
			copyZipFiles();
		} else {
			f.delete();
			copyFileOrDir("cordova");
		}

		// Only data strings containing :// are passed to URLSchema as a deep link; anything else,
		// including no data at all, sets it to an empty string.
		String strSchemeUrl = ((CordovaActivity) appView.getContext()).getIntent().getDataString();
		if (strSchemeUrl != null && strSchemeUrl.contains("://")) {
			URLSchema.setURLSchema(strSchemeUrl);
		} else {
			URLSchema.setURLSchema("");
		}

		startService(new Intent(this, MessageReceivingService.class));

		// When offline no download starts here, and onStart decides between a local index page and
		// the retry dialog.
		if (Connectivity.isConnected(context.getApplicationContext())) {

			try {
				final DownloadZip downloadZip = new DownloadZip();
				downloadZip.setCallback(this);
				downloadZip.setContext(context);
				// The request is zipUrl plus /appcontents.zip with the app id as a query
				// parameter; with empty meta-data values it becomes
				// /appcontents.zip?container_app_id= with nothing after the equals sign.
				downloadZip.execute(zipUrl + "/" + "appcontents.zip" + "?container_app_id=" + appId,
						"appContents", "appcontents");
			} catch (Exception e) {
				AFObject.log("1" + e);
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Only the Bluetooth enable request is handled here, and only success shows a toast; every
		// other request code goes to Cordova so plugin results still arrive.
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == RESULT_OK) {

				Toast.makeText(context, "Bluetooth Turned on.", Toast.LENGTH_LONG).show();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Reached from the Retry and Ok dialog buttons. The open dialog is dismissed either way; while
	 * still offline a new retry dialog replaces it, so the user loops until a connection exists or
	 * Cancel finishes the activity.
	 */
	private void retryConnection() {
		if (Connectivity.isConnected(context.getApplicationContext())) {
			if (dialog != null)
				dialog.dismiss();
			try {
				final DownloadZip downloadZip = new DownloadZip();
				downloadZip.setCallback(this);
				downloadZip.setContext(context);
				downloadZip.execute(zipUrl + "/" + "appcontents.zip" + "?container_app_id=" + appId, "appContents",
						"appcontents");
			} catch (Exception e) {
				AFObject.log("2" + e);
			}
		} else {
			if (dialog != null)
				dialog.dismiss();
			showNetDialog("No internet connection.Please try again later.");
		}
	}

	private void showNetDialog(String msg) {
		// The built dialog is kept in the dialog field so retryConnection, onStart and onStop can
		// dismiss it; the message text goes through Utils.getLanguageToken.
		builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).setTitle("");
		builder.setMessage(Utils.getLanguageToken(context, msg));
		builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				retryConnection();
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();

			}
		});
		dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onStart() {
		super.onStart();

		SharedPreferences prefs = getSharedPreferences("AF", MODE_PRIVATE);
		String baseUrl = prefs.getString("BASEURL", "");
		// Acts on every start, not just the first, but only when offline with no base URL stored.
		// An index page left by an earlier download is loaded from the appContents cache folder;
		// without one the retry dialog is shown.
		if (!Connectivity.isConnected(context.getApplicationContext()) && baseUrl.length() < 1) {
			File appContentsDir = ExternalStorage.getSDCacheDir(context, "appContents");

			if (dialog != null)
				dialog.dismiss();

			File indexPageFile = new File(appDir + "/" + "appContents" + "/" + indexPage);
			if (!indexPageFile.exists()) {
				showNetDialog("No internet connection.Please try again later.");
			} else {
				super.loadUrl("file://" + appContentsDir.getAbsolutePath() + "/" + indexPage);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.activityResumed();
		MyApplication.setActivityStarted();
	}

	@Override
	protected void onStop() {

		super.onStop();
		MyApplication.activityPaused();
		// Dismissing here keeps a dialog from staying attached to a stopped activity; onStart may
		// show a fresh one when the activity returns.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * ExternalReceiver looks this method up by reflection under this exact name, so renaming it
	 * makes push links fail with only a printed NoSuchMethodException.
	 */
	public void exectuteJS(String param) {
		appView.sendJavascript(param);
	}

	public void loadDeviceUrl(String param) {
		loadUrl(param);
	}

	public void downloadError(final Context context) {
		// Posted to the UI thread so a caller on a background thread can show the dialog; Ok
		// retries the download and Cancel closes the activity.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).setTitle("");
				builder.setMessage(Utils.getLanguageToken(context, "Download Failed."));

				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						retryConnection();
					}
				});

				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						finish();

					}
				});
				dialog = builder.create();
				dialog.show();
			}
		});

	}

	/**
	 * Stores baseUrl under any key in the AF preferences; with key BASEURL this is the value
	 * onStart checks and onCreate clears. commit writes synchronously before returning.
	 */
	public void setHome(String baseUrl, String key) {
		SharedPreferences pref = context.getSharedPreferences("AF", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, baseUrl);
		editor.commit();

	}

	public String getAppDir() {
		return this.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
	}

	/**
	 * Recursive copy of an asset path into appDir: a path that lists no children is treated as a
	 * file and copied, otherwise appDir/path is created and each child is copied in turn. For
	 * cordova containing cordova.js, this makes appDir/cordova and then copies cordova/cordova.js.
	 * mkdir creates one level only, which works because earlier recursion levels create the
	 * parents.
	 */
	private void copyFileOrDir(String path) {

		AssetManager assetManager = this.getAssets();
		String assets[] = null;
		try {
			assets = assetManager.list(path);
			if (assets.length == 0) {
				copyFile(path);
			} else {
				File dir = new File(appDir);
				if (!dir.exists())
					dir.mkdir();
				for (int i = 0; i < assets.length; ++i) {
					dir = new File(appDir + "/" + path);
					if (!dir.exists())
						dir.mkdir();
					copyFileOrDir(path + "/" + assets[i]);
				}
			}
		} catch (Exception e) {
			Log.e("tag", "I/O Exception", e);
		}

	}

	/**
	 * Each .zip at the asset root is copied into appDir and unpacked into a cache folder named
	 * after it with every .zip removed, so appcontents.zip goes to appcontents. One exception ends
	 * the loop, leaving the later zips unhandled.
	 */
	private void copyZipFiles() {

		AssetManager assetManager = this.getAssets();
		String assets[] = null;
		try {
			assets = assetManager.list("");
			if (assets.length > 0) {
				File dir = new File(appDir);
				if (!dir.exists())
					dir.mkdir();
				for (int i = 0; i < assets.length; ++i) {
					if (assets[i].endsWith(".zip")) {
						copyFile(assets[i]);
						File file = new File(appDir + "/" + assets[i]);
						String foldername = assets[i].replace(".zip", "");
						// unzipping
						unzipFile(file, ExternalStorage.getSDCacheDir(context, foldername));
					}
				}
			}
		} catch (Exception e) {
			Log.e("tag", "I/O Exception", e);
		}
	}

	private void copyFile(String filename) {
		AssetManager assetManager = this.getAssets();

		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(filename);
			// FileOutputStream does not create parent folders, which is why callers create the
			// directories first; an existing file is overwritten.
			String newFileName = appDir + "/" + filename;
			out = new FileOutputStream(newFileName);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
		} catch (Exception e) {
			Log.e("tag", e.getMessage());
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Calls cancel on every ConnectedThread registered in the application's listener map once
		// the activity is destroyed.
		HashMap<String, ConnectedThread> map = ((MyApplication) this.getApplicationContext()).getListeners();
		if (null != map) {
			for (String key : map.keySet()) {
				map.get(key).cancel();
			}
		}
	}

	private void unzipFile(final File zipPath, final File destFolderPath) throws Exception {

		new DecompressZip(zipPath.getPath(), destFolderPath.getPath() + File.separator).unzip();

	}


	/**
	 * Loads the index page from the cache folder for folderName. The page name is read again from
	 * meta-data through the given context instead of from indexPage. Any failure is only printed,
	 * and then nothing is loaded.
	 */
	public void loadBaseUrl(Context context, String folderName){
		try {
			File appFolder = ExternalStorage.getSDCacheDir(context, folderName);

			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);

			String mUrl = ai.metaData.get("container_app_launch_url").toString();
			String indexpage = Uri.parse(mUrl).getLastPathSegment();
			loadDeviceUrl("file://" + appFolder.getAbsolutePath() + "/" + indexpage);

		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
