/*
 * Serves the named actions the web layer sends to this Cordova plugin. Each action maps to a
 * method that reads or writes shared preferences, app files or a local SQLite store: offline app
 * rows, their generated tables, update reminders, preferences, and the queues of pending server
 * operations. execute saves the callback, args and context of each call in fields and registers a
 * fresh callback id with the application; success and error answer that callback and unregister
 * the id. Download, unzip and sync jobs run outside the call and answer later through a copy made
 * by forThisCall, or through the plugin itself. The sync chain runs in this order: syncPending or
 * checkRecordExists fill jsa, increment hands each queue row to an FMRequest, and invokeSyncBOS
 * runs each installed app's sync BOS file through an Executor.
 */
package com.telvinia.plugin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.telvinia.AFObject;
import com.telvinia.afengine.proxy.servlet.Executor;
import com.telvinia.afengine.utils.Utils;
import com.telvinia.afengine.utils.XmlUtilities;
import com.telvinia.dbapi.AFDBApiWrapper;
import com.telvinia.dbapi.SurrogateSelect;
import com.telvinia.network.utils.Connectivity;
import com.telvinia.poapproval.MyApplication;
import com.telvinia.poapproval.appsFreedom;
import com.telvinia.queue.QueueManager;
import com.telvinia.sync.BulkDownload;
import com.telvinia.sync.FMRequest;
import com.telvinia.sync.FileDownload;
import com.telvinia.sync.SyncAlarmManager;
import com.telvinia.sync.SyncProcess;
import com.telvinia.zip.DownloadZipFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BOSEnginePlugin extends CordovaPlugin {

	Timer timer;
	/**
	 * When true, downloadFile starts nothing, and increment is allowed to walk the queue; syncAll,
	 * syncAllMaster and syncPending set it, and downloadUrl clears it.
	 */
	boolean syncall = false;
	String baseUrl,session,appKey;
	/**
	 * Chooses what increment does after the last queue row: true (set by syncPending) runs
	 * updateMicroApp, false (set by syncAll) runs invokeSyncBOS.
	 */
	boolean update = false;
	/**
	 * Queue rows of the running sync, each joined with its app_id and appkey; increment reads it
	 * by index and checkRecordExists replaces it with a pruned copy.
	 */
	JSONArray jsa = null;
	/**
	 * Relative file paths of the running downloadUrl call; fileCount holds the index of the latest
	 * path downloadFile started, so getDownlodingFileCount can report progress.
	 */
	JSONArray fileJsa = null;
	/**
	 * Copy of the downloadUrl call that answers it once the last path has been started, even if
	 * later calls have changed this plugin's callback.
	 */
	BOSEnginePlugin fileCaller;
	/**
	 * Shared database handle that most methods replace with a new wrapper; the finally block in
	 * execute closes whichever handle was opened last.
	 */
	AFDBApiWrapper dbCommands;
	private CallbackContext callbackContext;
	private Context context;
	private JSONArray args;
	private MyApplication myApp;
	PowerManager pm;
	PowerManager.WakeLock wakeLock;
	String appType = "";
	int fileCount = 0;
	/**
	 * Reported as "true" or "false" by getDeltaDownloadingCount; deltaDownload clears it at the
	 * start and sets it after the last app, and invokeSyncBOS sets it at its end.
	 */
	public boolean deltaDownloaded = false;
	/**
	 * Picks the dialog text invokeSyncBOS shows when a sync ends: a success message when true, the
	 * no-connection message when false.
	 */
	boolean isOfflineMode=true;
	String msg= "";
	/**
	 * Key under which this call's callback is kept in the application; success and error remove
	 * the entry again.
	 */
	String callbackID = "";
	
	/**
	 * execute turns the action string into a constant with valueOf, so the web side must send one
	 * of these names exactly, case included; an unknown name throws IllegalArgumentException out
	 * of execute, before its try block.
	 */
	public enum ACTIONS {
		UNZIP_MICROAPP,
		LOAD_CONFIG_TABLES,
		STORE_SECRET_TOKEN,
		UPDATE_OFFLINE_APPS_TABLE,
		ADD_APP_IN_OFFLINE_APPS_TABLE,
		SYNC_APP_LIST,
		GET_OFFLINE_APPS,
		EXECUTE_BOS,
		LOAD_APP_TABLES,
		GET_SYNC_DATA,
		CANCEL_SYNC_DATA,
		LOAD_APP_CONFIG_DATA,
		SAVE_APP_CONFIG_DATA,
		SYNC_BY_REQUEST,
		LOAD_INITIAL_DATA,
		PUT_PARAM,
		GET_PARAM,
		GET_APP_DIR,
		STORE_OFFLINE_APP_ATTR,
		GET_CONFLICT_REPORT,
		CONFLICT_RECORD_DETAIL,
		SUCCESS_PENDING_DATA,
		SUCCESS_PENDING_BOSSTATUS_DATA,
		CONFLICT_BOS_STATUS_DETAIL,
		SUBMIT_CONFLICT_DATA,
		UPDATE_VERSION_DATA_AF_TABLE,
		DOWNLOAD_FILE,
		SYNC_ALL,
		CLEAR_SUCCEED_CONFLICT_DATA,
		APP_UPDATED_TIME,
		INSERT_SELECT_QUERIES,
		CHECK_APP_DATA_VALIDITY,
		CLEAR_APP_DATA,
		ACTIVE_SCREEN,
		RELEASE_SCREEN,
		DOWNLODING_FILE_COUNT,
		DOWNLODING_DELTA_FILE_COUNT,
		CHECK_AVAILABLE_SYNC_ITEM,
		SET_UPDATE_ALERT,
		CHECK_UPDATE_AVAILABLE,
		SAVE_APP_PERFERENCES,
		GET_APP_PERFERENCES,
		GET_APP_SYSTEMS,
		SAVE_APP_SYSTEMS,
		GET_PENDING_BOS_SYSTEMS,
		UPDATE_PENDING_BOS_SYSTEMS,
		GET_SAVED_PASSWORDS,
		UPDATE_SAVED_PASSWORDS,
		OFFLINE_APP_EXISTS,
		CHECK_SYNC_INPROGRESS,
		CHECK_APP_OPEN_FROM_PUSH,
		UPLOAD_FILE,
		DOWNLOAD_BULK,
		SYNC_ALL_MASTER,
		PUT_PARAMS,
		GET_PARAMS;
	}

	/**
	 * Builds a new wrapper on the application object each time it is called; the caller owns the
	 * handle and must close it.
	 */
	public static AFDBApiWrapper getDB(Context pContext)
	{
		return new AFDBApiWrapper((MyApplication)(pContext.getApplicationContext()));
	}

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
		this.args = args;
		// Context and application are fetched again on each call, so a plugin built by this class
		// for a later answer keeps the objects it copied, not these.
		context=cordova.getActivity().getApplicationContext();
		myApp = (MyApplication)(cordova.getActivity().getApplicationContext());

		// A new id for each call, so an answer that arrives later can still reach this call's
		// callback through the application's map even after another call has come in.
		callbackID = UUID.randomUUID().toString();
		myApp.setCallbackContextMap(callbackID, callbackContext);
		ACTIONS actionFlag =ACTIONS.valueOf(action);
		try {
						
			switch (actionFlag) {				
			case CONFLICT_BOS_STATUS_DETAIL:
				getconflictbosstatusdetail();
				break;
			case SUCCESS_PENDING_BOSSTATUS_DATA:
				getsuccesspendingbosstatusdata();
				break;
			case SUCCESS_PENDING_DATA:
				getsuccesspendingdata();
				break;
			case CONFLICT_RECORD_DETAIL:
				getconflictrecorddetail();
				break;
			case GET_PARAM:
				getParam(null);
				break;
			case GET_PARAMS:
				getParam("USERPREF");
				break;
			case PUT_PARAMS:
				putParams();
				break;
			case SYNC_ALL_MASTER:
				syncAllMaster(true,null);
				break;
			case DOWNLOAD_BULK:
				downloadBulk();
				break;		
			case UPLOAD_FILE:
				uploadFile();
				break;
			case UNZIP_MICROAPP:
				unZipMicroApp();
				break;
			case DOWNLOAD_FILE:
				downloadUrl();
				break;						
			case CHECK_SYNC_INPROGRESS:
				checkSyncInitiated();
				break;
			case CHECK_APP_OPEN_FROM_PUSH:
				checkAppOpenFromPush();
				break;		
			case LOAD_CONFIG_TABLES:
				loadConfigTables();
				break;				
			case LOAD_APP_TABLES:
				loadAppTables();
				break;				
			case STORE_SECRET_TOKEN:
				storeSecretTokens();
				break;
			case UPDATE_OFFLINE_APPS_TABLE:
				updateOfflineAppsTable();
				break;		
			case SYNC_APP_LIST:
				syncAppList();
				break;			
			case GET_OFFLINE_APPS:
				getOfflineApps();
				break;				
			case ADD_APP_IN_OFFLINE_APPS_TABLE:
				addApp();
				break;			
			case EXECUTE_BOS:
				executeBos();
				break;
			case GET_SYNC_DATA:
				getSyncData();
				break;				
			case CANCEL_SYNC_DATA:
				cancelSyncData();
				break;				
			case LOAD_APP_CONFIG_DATA:
				loadAppConfigData();
				break;				
			case SAVE_APP_CONFIG_DATA:
				saveAppConfigData();
				break;				
			case SYNC_BY_REQUEST:
				syncByRequest();
				break;	
			case SYNC_ALL:
				syncAll(true, null);
				break;	
			case LOAD_INITIAL_DATA:
				loadInitialData();
				break;				
			case PUT_PARAM:					
				putParam();
				break;				
			case GET_APP_DIR:
				getAppDir();
				break;								
			case STORE_OFFLINE_APP_ATTR:
				storeOfflineAppAttr();
				break;				
			case GET_CONFLICT_REPORT:
				getConflictReport();
				break;
			case SUBMIT_CONFLICT_DATA:
				submitConflictData();
				break;				
			case UPDATE_VERSION_DATA_AF_TABLE:
				updateVersion();
				break;				
			case CLEAR_SUCCEED_CONFLICT_DATA:
				clearSucceedConflictData();
				break;					
			case APP_UPDATED_TIME:
				getAppLastUpdatedTime();
				break;					
			case INSERT_SELECT_QUERIES:
				inserSelectQueries();
				break;					
			case CHECK_APP_DATA_VALIDITY:
				check_app_data_validity();
				break;					
			case CLEAR_APP_DATA:
				clear_app_data();
				break;		
			case ACTIVE_SCREEN:
				acticeScreen();
				break;
			case RELEASE_SCREEN:
				releaseScreen();
				break;
			case DOWNLODING_FILE_COUNT:
				getDownlodingFileCount();
				break;		
			case DOWNLODING_DELTA_FILE_COUNT:
				getDeltaDownloadingCount();
				break;						
			case CHECK_AVAILABLE_SYNC_ITEM:
				getAvailbleItem();
				break;	
			case SET_UPDATE_ALERT:
				updateRemainder();
				break;	
			case CHECK_UPDATE_AVAILABLE:
				remainderAlert();
				break;	
			case GET_APP_SYSTEMS:
				getAppSystems();
				break;	
			case SAVE_APP_SYSTEMS:
				saveAppSystems();
				break;
			case GET_APP_PERFERENCES:
				getAppPreferences();
				break;
			case SAVE_APP_PERFERENCES:
				saveAppPreferences();
				break;		
			case GET_PENDING_BOS_SYSTEMS:
				getPendingBosSystems();
				break;	
			case UPDATE_PENDING_BOS_SYSTEMS:
				updatePendingBosSystems();
				break;
			case GET_SAVED_PASSWORDS:
				getSavedPasswords();
				break;	
			case UPDATE_SAVED_PASSWORDS:
				updateSavedPasswords();
				break;
			case OFFLINE_APP_EXISTS:
				offlineAppExists();
				break;
			}		
		} catch (Exception e) {
			// Methods that declare throws, such as loadAppTables or syncAppList, reach the page
			// through this path, with the exception message as the error text.
			AFObject.log("Error in "+actionFlag+" Execution:"+e);
			error(e.getMessage());			
		} finally {
			// Runs after every action and closes the last handle stored in the field; handles that
			// a method kept in a local variable are not touched here.
			if(dbCommands != null) {
				dbCommands.closeDatabase();
			}
		}

		return true;
	}
	
	
	public CallbackContext getCallBackContext(){
		return callbackContext;
	}		
	
	/**
	 * The plugin as this call left it, for a job that answers later: each call overwrites the
	 * callback, its id and the args, so the job's answer would otherwise reach a later call.
	 */
	private BOSEnginePlugin forThisCall(){
		// Copies only the fields that success, error, unZipCallBack and downloadError read; jsa,
		// fileJsa, baseUrl, dbCommands and the flags keep their defaults in the copy.
		BOSEnginePlugin call = new BOSEnginePlugin();
		call.cordova = cordova;
		call.context = context;
		call.myApp = myApp;
		call.callbackContext = callbackContext;
		call.callbackID = callbackID;
		call.args = args;
		call.appKey = appKey;
		call.appType = appType;
		return call;
	}
	
	/**
	 * Answers a JSON array text holding one string, ["YES"] or ["NO"], according to the
	 * application's sync flag.
	 */
	public void checkSyncInitiated(){
		if(myApp.isSyncInProcess()){
			success("[\"YES\"]");
		}else{
			success("[\"NO\"]");
		}
	}
	
	/**
	 * Reads the message once: it is cleared before the answer, so a second call returns an empty
	 * string until a new message is stored.
	 */
	public void checkAppOpenFromPush(){
		String message=myApp.getNotificationMessage();
		myApp.setNotificationMessage("");
		success(message);
	}

	/**
	 * args: 0 app key for offline apps, 1 zip URL, 3 mode ("Offline" in any case or anything
	 * else), 4 JSON with appsKey, startPageId and version for online apps. Offline apps download
	 * at once when connected. Online apps are matched on key, start page and type, and download
	 * again only when the stored version is lower. The zip job answers later through unZipCallBack
	 * or downloadError on a copy of this call. Failures caught here are only logged, and the call
	 * gets no answer.
	 */
	public void unZipMicroApp(){
		try{

			// Creates the af_offline_apps table first, so the lookups and inserts below work on a
			// fresh install.
			insertOATable();

			if(args.getString(3).equalsIgnoreCase("Offline")){
				appKey=args.getString(0);
				appType="Offline";
				String appUrl=args.getString(1);
				if(Connectivity.isConnected(context.getApplicationContext())){
					try{
						DownloadZipFile dz = new DownloadZipFile();
						dz.setCallback(forThisCall());
						dz.setContext(context);
						dz.execute(appUrl, appKey,appKey);

					}catch(Exception e){
						AFObject.log("=offline app==="+e);
					}
				}
				else{
					// Without a connection the answer is a two-item array: the string "error"
					// followed by the message in the user's language.
					JSONArray object=new JSONArray();
					object.put("error");
					object.put(Utils.getLanguageToken(context, "No internet connection.Please try again later."));
					success(object);

				}
			}else{
				JSONObject json=new JSONObject(args.getString(4));
				appKey=json.getString("appsKey");
				String appUrl=args.getString(1);
				String startPageId = json.getString("startPageId");
				appType="Online";
				String version=json.getString("version");
				AFObject.log("Version"+version);
				String result = QueueManager
						.listQueue(
								"select * from af_offline_apps where appkey=? and startpage=? and app_type=?",
								new String[] { appKey,startPageId,appType },
								context);
				// A row found here means this app, start page and type was downloaded before, so
				// only a version change triggers a new download.
				JSONArray appItems = new JSONArray(result);
				if(appItems.length()>0){
					String prevversion=appItems.getJSONObject(0).getString("version");

					if(Connectivity.isConnected(context.getApplicationContext())){

						// Versions compare as integers: stored "3" with incoming "4" updates the
						// row and downloads; incoming "3" answers 101 without downloading. A
						// version that is not a number throws, is caught at the bottom, and the
						// call gets no answer.
						if(Integer.parseInt(prevversion)<Integer.parseInt(version)){
							String result1 = QueueManager
									.listQueue(
											"update af_offline_apps set appkey = ?, startpage=?, version=?,app_type=? where id=?",
											new String[] { appKey,startPageId,version,appType,appItems.getJSONObject(0).getString("id") },
											context);
							new JSONArray(result1);

							DownloadZipFile dz = new DownloadZipFile();
							dz.setCallback(forThisCall());
							dz.setContext(context);
							dz.execute(appUrl, appKey,appKey);

						}else{
							success(101);
						}
					}
					else{
						msg="No internet connection.Please try again later";
						JSONArray object=new JSONArray();
						object.put("error");
						object.put(Utils.getLanguageToken(context, "No internet connection.Please try again later."));
						success(object);

					}

				}
				else{
					// No earlier row: the row is inserted before the download starts, so that
					// downloadError can delete it by app key if the download fails.
					if(Connectivity.isConnected(context.getApplicationContext())){
						try{
							dbCommands=new AFDBApiWrapper(myApp);
							dbCommands.doExecute("INSERT", "insert into af_offline_apps(appkey,startpage,version,app_type) values(?,?,?,?)", new String[]{appKey,startPageId,version,appType});
							DownloadZipFile dz = new DownloadZipFile();
							dz.setCallback(forThisCall());
							dz.setContext(context);
							dz.execute(appUrl, appKey,appKey);
						}catch(Exception e){
							AFObject.log("appsfreedom==11=="+e);
						}
					}
					else{
						msg="No internet connection.Please try again later";
						JSONArray object=new JSONArray();
						object.put("error");
						object.put(Utils.getLanguageToken(context, "No internet connection.Please try again later."));
						success(object);

					}
				}
			}
		}catch(Exception e){
			AFObject.log("unZipMicroApp"+e);

		}
	}
	
	/**
	 * Creates the table only if it is missing; a table that already exists keeps its old columns,
	 * because no ALTER is run. The handle is closed here, so execute's finally closes it a second
	 * time.
	 */
	public void insertOATable(){
		dbCommands=new AFDBApiWrapper(myApp);
		dbCommands.doExecute("CREATE", "create table if not exists af_offline_apps (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT " +
				", tenant_id int"+
				", app_id int"+
				", appname text" +
				",status text" +
				",startpage text" +
				",appkey text" +
				",project_id int" +
				",project_name text" +
				",app_description text" +
				", created_on datetime" +
				",updated_on datetime" +
				",synced_on datetime" +
				",data_validity int"+
				",offline_prop text"+
				",dbscript text"+ 
				",sync_interval int"+
				",version text"+
				",sync_bos text"+
				",systems text"+
				",remember_me text"+
				",app_type text" +
				")", null);
		dbCommands.closeDatabase();

	}
	
	
	/**
	 * Called by the zip job with a progress or result flag. For online apps each flag is sent with
	 * keepCallback set, so the page can receive more values on the same callback, and the callback
	 * id stays registered. For offline apps only flags of 101 or more answer, with an array whose
	 * first item is "success"; lower flags send nothing.
	 */
	public void unZipCallBack(int flag){
		AFObject.log("==============unZipCallBack======================="+flag);
		if(appType.equalsIgnoreCase("online")){
			PluginResult result = new PluginResult(PluginResult.Status.OK, flag);
			result.setKeepCallback(true);
			callbackContext.sendPluginResult(result);
		}else{
			if(flag>=101){
				JSONArray object=new JSONArray();
				object.put("success");
				object.put(Utils.getLanguageToken(context, "No internet connection.Please try again later."));
				success(object);
			}
		}

	}
	
	/**
	 * Called when the zip download fails. In online mode (args index 3, any case) it deletes every
	 * af_offline_apps row with this call's app key, which removes the row unZipMicroApp inserted.
	 * The same error array is sent even if the delete fails.
	 */
	public void downloadError(){
		try{
			if(args.getString(3).equalsIgnoreCase("online")){
				String[] bindvars={appKey};
				dbCommands=new AFDBApiWrapper(myApp);
				dbCommands.doExecute("DELETE", "delete from af_offline_apps where appkey=?", bindvars);
				dbCommands.closeDatabase();
			}

		}catch(Exception e){
			AFObject.log("==============downloadError=="+e);
		}
		JSONArray object=new JSONArray();
		object.put("error");
		object.put("Download Failed.");
		success(object);


	}
	
	/**
	 * Keeps the screen on, dimmed, until releaseScreen; ON_AFTER_RELEASE lets it stay lit a little
	 * longer after release. The lock lives in a field, so release must be called on the same
	 * plugin instance, or wakeLock is null and the call fails through execute.
	 */
	public void acticeScreen(){
		pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE) , "TAG");
		wakeLock.acquire();
		success("");
	}
	
	public void releaseScreen(){
		wakeLock.release();
		success("");
	}
	
	public void getAppDir(){
		success("file://" + context.getApplicationContext().getExternalFilesDir(null).getAbsolutePath());
	}
	public String getAppDirectory(){
		
		return  "file://" + context.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
	}

	/**
	 * Stores args 0 and 1 as key and value in the preference file opened with a null name;
	 * GET_PARAM reads that same file through getParam(null), while PUT_PARAMS and GET_PARAMS use
	 * the USERPREF file. commit writes synchronously before the answer.
	 */
	public void putParam() throws JSONException {

		String key = args.getString(0);
		String val = args.getString(1);
		SharedPreferences settings = context.getSharedPreferences((String) null, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, val);
		editor.commit();
		success("Authkey stored");
	}
	
	public void putParams() throws JSONException {
		String key = args.getString(0);
		String val = args.getString(1);
		SharedPreferences settings = context.getSharedPreferences("USERPREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, val);
		editor.commit();
		success("success");
	}
	
	/**
	 * Reads args 0 as the key from the named preference file; a missing key answers an empty
	 * string, not an error.
	 */
	public void getParam(String prefsName) throws JSONException {
		String key = args.getString(0);
		SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		String data=settings.getString(key, "");
		success(data);
	}
	
	/**
	 * Runs script text through the hosting activity, which must be of the activity class named in
	 * the cast, or a ClassCastException is thrown.
	 */
	public void executeJS(String query){
		appsFreedom appsAPP = (appsFreedom)cordova.getActivity();
		appsAPP.exectuteJS(query);		
	}

	/**
	 * MEDIA_MOUNTED is the only state that allows reading and writing; read-only or removed
	 * storage returns false.
	 */
	public static boolean canWriteOnExternalStorage() {
		// get the state of your external storage
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// if storage is mounted return true
			return true;
		}
		return false;
	}

	/**
	 * An empty search string is treated as found, even in a null or empty str. LITERAL makes regex
	 * characters plain text, so searching "a.b" finds a match in "XA.BY" but not in "axb".
	 */
	public boolean containsIgnoreCase(String str, String searchStr)     {
		if (searchStr.equals(""))
			return true;

		if(str==null || searchStr==null || str.equals(""))
		{
			return false;
		}
		Pattern pattern = Pattern.compile(searchStr, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
		Matcher matcher = pattern.matcher(str);
		return matcher.find();
	}
	
	/**
	 * Answers the rows of installed apps that remember credentials, as a JSON array text. A result
	 * whose first row has an "error" key counts as no rows and answers an empty string; exceptions
	 * are only logged.
	 */
	public void getSavedPasswords(){
		try{
			String result = QueueManager.listQueue(
					"select * from af_offline_apps where remember_me='on' and status='Installed'",
					new String[] { },context);

			JSONArray  appitems = new JSONArray(result);
			if(appitems.length()>0 && !appitems.getJSONObject(0).has("error")){
				success(appitems.toString());
			}else{
				success("");
			}
		}catch(Exception e){
			AFObject.log("getSavedPasswords"+e);
		}
	}
	
	/**
	 * args 0 is a JSON array of objects with app_id, systems and reset; reset "yes" writes
	 * remember_me "off" and any other value writes "on". Exceptions are rethrown so execute sends
	 * them as an error.
	 */
	public void updateSavedPasswords() throws Exception {
		try {
			dbCommands = new AFDBApiWrapper(myApp);
			String appArrays = args.getString(0);
			JSONArray apps = new JSONArray(appArrays);
			for (int i = 0; i < apps.length(); i++) {
				JSONObject appObj = apps.getJSONObject(i);
				String appid = appObj.getString("app_id");
				String[] bindvars = { appObj.getString("systems"), appObj.getString("reset").equals("yes")?"off":"on", appid}; 
				dbCommands
				.doExecute(
						"UPDATE",
						"update af_offline_apps set systems = ?, remember_me=? where app_id=?",
						bindvars);
			}
			
			dbCommands.closeDatabase();
			success("");
		} catch (Exception e) {		
			throw e;
		}
	}
	
	/**
	 * Keeps one af_configuration row per app as an update reminder. The first call inserts it with
	 * update_count 7; each later call lowers the count by one, so after six more calls it reaches
	 * 1, which remainderAlert answers as a forced update. Both branches also store the version
	 * passed in args 2 on the app's af_offline_apps row. The first answer is "forceupdate" when a
	 * row existed and an empty string when it was inserted.
	 */
	public void updateRemainder(){
		try{
			String appId=args.getString(0); 
			String appkey=args.getString(1);
			String version=args.getString(2);

			dbCommands=new AFDBApiWrapper(myApp);
			String query="select update_count from af_configuration where app_id=?";
			JSONArray resArray = dbCommands.doExecute(
					"SELECT",
					query,
					new String[]{ appId });
			if(resArray!=null && resArray.length()>0){
				// update_count is stored as text and parsed: "7" becomes 6 and is written back as
				// "6".
				int count=Integer.parseInt(resArray.getJSONObject(0).getString("update_count"));
				count=count-1;
				String[] bindvars={appkey,getTodayDate(),"YES",String.valueOf(count),appId};
				dbCommands.doExecute(
						"RAW_QUERY",
						"update af_configuration set appkey=?,update_date=?,update_available =?,update_count =? where app_id=?",
						bindvars);
				success("forceupdate");
				updateLatestversion(appId,version);
			}else{
				String[] bindvars={appId,appkey,getTodayDate(),"YES",String.valueOf(7)};
				dbCommands.doExecute(
						"INSERT",
						"insert into af_configuration(app_id,appkey,update_date,update_available,update_count) values (?,?,?,?,?)",
						bindvars);
				updateLatestversion(appId,version);
			}
			dbCommands.closeDatabase();
			success("");
		}catch(Exception e){
			AFObject.log("updateRemainder=="+e);

		}
	}
	/**
	 * Reads the saved system list from the "AF" preference file, falling back to an empty
	 * <systems></systems> element when none is stored.
	 */
	public String getAfSapSystem(){
		SharedPreferences pref = cordova.getActivity().getSharedPreferences("AF", 0); 
		AFObject.log(pref.getString("AFSAPSYSTEM", "<systems></systems>"));
		return pref.getString("AFSAPSYSTEM", "<systems></systems>");

	}
	/**
	 * Returns the stored version for the app id, or "" when there is no row or the query fails;
	 * remainderAlert parses this value as an integer.
	 */
	private String getLatestversion(String app_id){
		String version="";
		try{
			dbCommands=new AFDBApiWrapper(myApp);
			String query="select version from af_offline_apps where app_id=?";
			JSONArray resArray = dbCommands.doExecute(
					"SELECT",
					query,
					new String[]{ app_id });
			if(resArray.length()>0 && resArray!=null){
				version=resArray.getJSONObject(0).getString("version");
			}
		}catch(Exception e){
			AFObject.log("getLatestversion :"+e);
		}finally{
			dbCommands.closeDatabase();
		}
		return version;
	}
	
	
	/**
	 * args: 0 app id, 2 version offered by the server. The answer is two flags joined by "&". With
	 * a reminder row: a count above 1 and at most 6 days since update_date answers "true&yes" from
	 * day 1 on and "true&no" on day 0; anything else answers "forceupdate&yes". With no row, the
	 * offered version is compared with the stored one. Any failure, including a stored version of
	 * "", answers "false&no".
	 */
	public void remainderAlert(){
		try{
			String appId=args.getString(0);
			String prevversion=args.getString(1);
			String version=args.getString(2);
			String latestversion=getLatestversion(appId);

			dbCommands=new AFDBApiWrapper(myApp);
			String query="select * from af_configuration where app_id=?";
			JSONArray resArray = dbCommands.doExecute(
					"SELECT",
					query,
					new String[]{ appId });
			dbCommands.closeDatabase();
			if(resArray.length()>0 && resArray!=null){
				JSONObject resObj=resArray.getJSONObject(0);
				SimpleDateFormat myFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");

				String date1 = resObj.getString("update_date");
				String updateCount=resObj.getString("update_count");

				String date2 = getTodayDate();

				java.util.Date d1 = myFormat.parse(date1);
				java.util.Date d2 = myFormat.parse(date2);

				long diff = d2.getTime() - d1.getTime();

				// Integer division drops partial days: 47 hours gives 1. Both dates use
				// getTodayDate's pattern, so they parse with the same format.
				long diffDays = diff / (24 * 60 * 60 * 1000);
				AFObject.log("Days Difference="+date1+"======"+diffDays);

				if(Integer.parseInt(updateCount)>1 && diffDays<=6){
					if(diffDays>=1){
						success("true&yes");
					}else{
						success("true&no");
					};
				}else{
					success("forceupdate&yes");
				}
			}else{
				// Only the version comparison decides here, for example offered "5" against stored
				// "4" answers "true&yes", and offered "4" answers "false&yes".
				if(Integer.parseInt(version)>Integer.parseInt(latestversion)){
					success("true&yes");
				}else{
					success("false&yes");
				}
			}

		}catch(Exception e){
			success("false&no");
			AFObject.log("updateRemainder=="+e);

		}
	}

	/**
	 * Writes the given version to the app's row; errors are logged, and the handle is closed
	 * either way.
	 */
	private void updateLatestversion(String app_id,String latestversion){
		try{
			dbCommands=new AFDBApiWrapper(myApp);
			String[] bindvars = { latestversion,app_id};
			dbCommands.doExecute("RAW_QUERY",
					"update af_offline_apps set version = ? where  app_id=?",
					bindvars);
		}catch(Exception e){
			AFObject.log("updateLatestversion:"+e);

		}finally{
			dbCommands.closeDatabase();
		}
	}
	/**
	 * args 1 is the app key; the answer is readPreference's object as text, for example
	 * {"lang":"en"}. Exceptions are only printed, and the call gets no answer.
	 */
	public void getAppPreferences(){
		try {
			JSONObject appPrefs = this.readPreference(args.getString(1));
			success(appPrefs.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * args: 0 base URL, 1 session, 2 app key, 3 array of paths relative to the app folder. It
	 * resets the counter and clears syncall so that downloadFile will run, then starts the chain
	 * at index 0. An empty array sends no answer.
	 */
	private void downloadUrl() {
		try {
			syncall=false;
			fileCount=0;
			baseUrl = args.getString(0);
			session = args.getString(1);
			appKey=args.getString(2);
			fileJsa = args.getJSONArray(3);
			fileCaller = forThisCall();
			if (fileJsa != null && fileJsa.length() > 0) {	
				downloadFile(0,"success");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("DownloaderPlugin", "Error: " + e);
		}
	}
	
	/**
	 * Answers "started&total", for example "3&10"; before any downloadUrl on this instance fileJsa
	 * is null, and the call fails through execute.
	 */
	public void getDownlodingFileCount(){
		success(fileCount + "&" + fileJsa.length() );
	}

	/**
	 * Starts the download of path index with this plugin as the job's callback. Paths under
	 * resources/js/ios/ or resources/js/windows/ are skipped by recursing to the next index. An
	 * error status answers the saved call with "Failed", and while syncall is set nothing happens.
	 * The "started&total" answer goes out when the last index has been started or skipped, not
	 * when its download finishes: with 3 paths it is "2&3".
	 */
	public void downloadFile(int index,String status) {
		if(status =="error"){
			fileCaller.error("Failed");
		}else if(!syncall){
		this.fileCount=index;
			try {
				if (index < fileJsa.length()) {					
					if (fileJsa.getString(index).indexOf("resources/js/ios/") == 0 || fileJsa.getString(index).indexOf("resources/js/windows/") == 0)
					{
						if(index==fileJsa.length()-1){
							fileCaller.success(this.fileCount+"&"+fileJsa.length());
						}else{
							downloadFile(index+1,"success");
						}
					}else
					{
						AFObject.log(baseUrl+"=======downloading==="+index+ "/"+fileJsa.length()+"/"+fileJsa.getString(index));
						// No separator is added after baseUrl, so it must already end with one:
						// base "B/", key "k1" and path "img/a.png" give "B/k1/img/a.png", saved
						// under the app folder URL plus "/k1/img/a.png".
						String url=baseUrl+appKey+"/"+fileJsa.getString(index);
						
						String path=getAppDirectory()+"/"+appKey+"/"+fileJsa.getString(index);
						FileDownload fdl = new FileDownload();
						fdl.setContext(context);
						fdl.setCallback(this);
						fdl.setParameter(url, path, index);
						fdl.execute();
						if(index==fileJsa.length()-1){
							fileCaller.success(this.fileCount+"&"+fileJsa.length());
						}	
					}
				}		
			} catch (Exception e) {
				System.out.println("Expe=="+e);
			}
		}
	}
	
	/**
	 * Sends the object's text as the OK result, then removes the callback id so the application no
	 * longer holds this callback.
	 */
	public void success(Object obj){
		callbackContext.success(obj.toString());
		myApp.removeCallbackContext(callbackID);
	}
	
	/**
	 * Sends msg as the error result and unregisters the callback id, the same way success does.
	 */
	public void error(String msg){
		callbackContext.error(msg);
		myApp.removeCallbackContext(callbackID);
	}	
	
	public void updateVersion() throws JSONException{
		updateMicroApp();
    }
    
    /**
     * args 0 is JSON with appsKey, appsId, startPageId, appDescription, projectName and version.
     * The order matters: the app's files and generated tables are removed first, because
     * delete_app_data reads the dbscript that is still on the row. Then the row gets the new page
     * and version, with status, systems and remember_me cleared, and the reminder row is deleted
     * so a new count starts.
     */
    public void updateMicroApp() throws JSONException{
    	
		String value = args.getString(0);		
		JSONObject jsonobj = new JSONObject(value);		
		String path = context.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();	
		deleteDirectory(new File(path +"/"+jsonobj.getString("appsKey")));			
		String appsId = jsonobj.getString("appsId");
			
		delete_app_data(appsId,jsonobj.getString("appsKey"));				
		dbCommands =new AFDBApiWrapper(myApp);
		String[] bindvars = { "",jsonobj.getString("startPageId"),jsonobj.getString("appDescription"),jsonobj.getString("projectName"),jsonobj.getString("version"),appsId};
		dbCommands.doExecute("RAW_QUERY","update af_offline_apps set status=?,startpage=?,app_description=?,project_name =?,version =?,systems='',remember_me='' where app_id=?",bindvars);
		String query = "delete from af_configuration  where app_id=?";	
		dbCommands.doExecute("RAW_QUERY",query, new String[]{ appsId });
		dbCommands.closeDatabase();
		AFObject.log("Updated:"+"update af_offline_apps set status=?,startpage=?,app_description=?,project_name =?,version =?,systems='',remember_me='' where app_id=?");
		success("");
	}
	
	/**
	 * Sends the pending queue rows before an app is updated. With rows, update is set so increment
	 * runs updateMicroApp after the last row; with none, the update runs at once.
	 */
	public void syncPending(){
		syncall = true;
		
		update = true;
		try {
			String result = QueueManager.listQueue("select q.*,apps.app_id,apps.appkey from af_db_operation_queue q,af_offline_apps apps where q.appid=apps.app_id and q.status=?",
					new String[] { "Pending" }, context);
			jsa = new JSONArray(result);
			if (jsa != null && jsa.length() > 0) {
				increment(0);
			} else {			
				updateMicroApp();
			}
		} catch (JSONException e) {
			error("");
			AFObject.log("syncAll error:" + e.getMessage());
		}
	}
	
	/**
	 * Deletes children first, because File.delete only removes empty directories; a path that does
	 * not exist is skipped quietly.
	 */
	public void deleteDirectory(File path) {
	    if(path.isDirectory()) {
	        for(File child:path.listFiles())
	            deleteDirectory(child);
	    }
	    path.delete();
	}

	/**
	 * Finds the app's generated tables in its stored dbscript and drops them. Each statement split
	 * on ";" counts only if "select" (lower case) starts within its first four characters, and the
	 * table id is its last space-separated word: "select * from orders;select * from items" gives
	 * orders and items, which drop "<appName>_orders" and "<appName>_items". Any failure is
	 * swallowed without an answer.
	 */
	public void delete_app_data(String appid,String appName) {

		try {
			String[] bindValues = { appid };
			String resultString = QueueManager.listQueue(
					"select * from af_offline_apps where app_id=?",
					bindValues, context);

			JSONArray appItems = new JSONArray(resultString);

			String dbScript = appItems.getJSONObject(0).getString("dbscript");


			String[] selectQueries = dbScript
					.split(";");
			List<String> tableIds = new ArrayList<String>();
			for (int i = 0; i < selectQueries.length; i++) {
				if(selectQueries[i].indexOf("select")!=-1){
					if(selectQueries[i].indexOf("select")<4){
						String tableId=selectQueries[i].substring(selectQueries[i].lastIndexOf(" ") + 1);					
						tableIds.add(tableId);
					}
				}
			}

			deleteAppTable(appid, appName, tableIds);

		} catch (Exception ex) {
		}

	
	}

	
	/**
	 * Turns the stored preference string "a=1&b=2" into {"a":"1","b":"2"}. The split keeps at most
	 * two parts, so "q=x=y" yields q with value "x=y", and StringUtils.split skips empty pieces
	 * such as "&&". A pair with no "=" throws and ends parsing, returning the pairs read so far.
	 * No row gives an empty object.
	 */
	public JSONObject readPreference(String appKey){
		JSONObject object = new JSONObject();
		try {			
			String query = "select * from app_preferences where app_key=?";
			dbCommands = new AFDBApiWrapper(myApp);
			JSONArray appPrefs =  dbCommands.doExecute("SELECT", query,new String[]{ String.valueOf(appKey) });
			if(appPrefs != null && appPrefs.length()>0 ){
				JSONObject appPref = appPrefs.getJSONObject(0);
				if(appPref.has("preferences")){
					String[] tmp= StringUtils.split(appPref.getString("preferences"),"&");
					for (String str : tmp) {
						String[] arr = StringUtils.split(str, "=",2);
						object.put(arr[0],arr[1]);
					}					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			dbCommands.closeDatabase();
			}
		return object;
		
	}
	
	/**
	 * args: 0 app id, 1 preference string in readPreference's "k=v&k=v" form, 2 app key; the
	 * string replaces the whole stored value for that key.
	 */
	public void saveAppPreferences(){
		try{
			String appid = args.getString(0);
			String preferences = args.getString(1);
			String appKey = args.getString(2);
			
			appIdAvilableInTable(appid,preferences,appKey);
			success(""); 
		}catch(Exception e){
			AFObject.log("getAvailbleItem:"+e.getMessage());

		}
	}
	
	/**
	 * Upsert keyed on app key: an existing row gets the new preference string, otherwise a row is
	 * inserted with the app id as well.
	 */
	public void appIdAvilableInTable(String appid,String preferences,String appKey){
		try{
			dbCommands = new AFDBApiWrapper(myApp);
			String query = "select * from app_preferences where app_key=?";
			JSONArray appPrefs =  dbCommands.doExecute("SELECT", query,new String[]{ appKey });
			dbCommands =new AFDBApiWrapper(myApp);
			
			if(appPrefs.length()>0 && appPrefs!=null){
				dbCommands.doExecute("RAW_QUERY", "update app_preferences set preferences=? where app_key=?", new String[]{ preferences, appKey });
			}else{			
				JSONArray result = dbCommands.doExecute("RAW_QUERY", "insert into app_preferences(app_id,app_key,preferences) values(?,?,?)", new String[]{ appid, appKey, preferences });
				System.err.println(result.toString());
			}
		}catch(Exception e){
			dbCommands.closeDatabase();
			AFObject.log("getAvailbleItem:"+e.getMessage());

		}
		
	}
		
	/**
	 * Answers "true" when the app in args 0 has any queue row in conflict or Pending status,
	 * otherwise "false".
	 */
	public void getAvailbleItem(){
		
		try{
			String appid=args.getString(0); 
			
			dbCommands =new AFDBApiWrapper(myApp);
			String[] bindvars = {"conflict","Pending",appid};
			JSONArray resArray = dbCommands.doExecute(
					"SELECT",
					"select source_device_table, source_device_table_id,status from af_db_operation_queue  where  (status=? or status=?) and appid=?",
					bindvars);
			dbCommands =new AFDBApiWrapper(myApp);		
			if(resArray.length()>0 && resArray != null){
				success("true");
			}else{
				success("false");
			}

		}catch(Exception e){
			dbCommands.closeDatabase();
			AFObject.log("getAvailbleItem:"+e.getMessage());

		}
	}
	
	/**
	 * Builds the conflict list: queue rows in conflict or Pending status, for the app in args 0 or
	 * for every app when it is empty or "0". Each row is joined with the live record found by its
	 * table's primary key, and tagged with type (the queue status) and queueid. Rows whose record
	 * no longer exists are left out. The wrapped list is answered even after an error, with
	 * whatever was gathered.
	 */
	public void getConflictReport(){
		JSONArray ConflictData=new JSONArray();
		try {		
			dbCommands =new AFDBApiWrapper(myApp);			
			JSONArray resArray = null;
			String app_id = args.getString(0);
			if (app_id != null && !app_id.equals("") && !app_id.equals("0")) {
				String[] bindvars = { "conflict", "Pending", app_id };
				resArray = dbCommands.doExecute("SELECT",
						"select id,source_device_table, source_device_table_id,status from af_db_operation_queue  where  (status=? or status = ?) and appid=?",
						bindvars);
			} else {
				String[] bindvars = { "conflict", "Pending" };
				resArray = dbCommands.doExecute("SELECT",
						"select id,source_device_table, source_device_table_id,status from af_db_operation_queue  where  (status=? or status=?) ",
						bindvars);
			}
			for (int index = 0; index < resArray.length(); index++) {
				JSONObject object = resArray.getJSONObject(index);
				AFObject.log("Conflict report:"+object);
				String tablename=object.getString("source_device_table");
				String id=object.getString("source_device_table_id");
				String status=object.getString("status");
				String query="select *from "+quoteIdentifier(tablename.trim())+" where "+getPrimaryKey(tablename)+"=?";

				new SurrogateSelect().setConnection(dbCommands.getConn());
				JSONArray tableRecord=dbCommands.doExecute("SELECT", query, new String[]{ id });
				if(tableRecord!=null && tableRecord.length()>0){
					JSONObject tempobj=tableRecord.getJSONObject(0);
					// accumulate turns a key that already exists into an array holding both
					// values, so a record column named type or queueid would come back as an
					// array.
					tempobj.accumulate("type",status);
					tempobj.accumulate("queueid",object.getString("id"));
					ConflictData.put(tempobj);
				}
			}			
			dbCommands.closeDatabase();
		} catch (Exception e) {
			dbCommands.closeDatabase();
			AFObject.log("Dataload:" + e.getMessage());
		}
		String conflicts="{\"conflict_records\":"+ConflictData+"}";		
		success(conflicts);
	}
		
	/**
	 * args 0 is a BOS status id. For each of its conflict queue rows it adds a one-item array
	 * holding {device_data, fm_data}, where fm_data is the stored conflictdata. BOS operations get
	 * a device_data stub with ID "BOS". Other rows use the live record plus app name, app key,
	 * queue id and table; a record that is gone gets a stub instead if conflictdata has a Message,
	 * and is skipped otherwise. Any error answers an empty string.
	 */
	public void getconflictrecorddetail(){
		JSONArray ConflictRecords=new JSONArray();
		try {		
			String bosStatusId=args.getString(0);
			String qry="select * from af_db_operation_queue where status=\"conflict\" and af_bos_status_id=?";
			AFObject.log("getconflictrecorddetail:"+qry);
			dbCommands =new AFDBApiWrapper(myApp);
			JSONArray resArray = dbCommands.doExecute("SELECT",qry,new String[]{ bosStatusId });
			String conflictData="";
			for (int index = 0; index < resArray.length(); index++) {
				JSONObject object = resArray.getJSONObject(index);
				AFObject.log("row:::"+object);
				conflictData=object.optString("conflictdata");

				String tableName=object.getString("source_device_table");
				if(object.getString("operation").equals("BOS")){
					JSONObject record=new JSONObject();
					String query1="SELECT appkey,appname FROM af_offline_apps where app_id="+object.getString("appid");
					JSONArray resArray1 = dbCommands.doExecute("SELECT",query1,null);
					// Each queue row's app must still have an af_offline_apps row; if it does not,
					// getJSONObject(0) throws and the whole call answers an empty string.
					record.put("appname", resArray1.getJSONObject(0).getString("appname"));
					record.put("appkey", resArray1.getJSONObject(0).getString("appkey"));
					record.put("queueid", object.getString("id"));
					record.put("tablename", tableName);
					record.put("ID", "BOS");
					String deviceData=record.toString();
					
					// conflictData is spliced into JSON text as it is, so it must be a JSON value;
					// an empty value is replaced with {} to keep the text parseable.
					if(conflictData!=null && conflictData.equals("")){
						conflictData="{}";
					}else if(deviceData!=null && deviceData.equals("")){
						deviceData="{}";
					}
					JSONArray ConflictdataArray=new JSONArray();
					String conflictRecord="{\"device_data\":"+deviceData+",\"fm_data\":"+conflictData+"}";
					ConflictdataArray.put(new JSONObject(conflictRecord));
					ConflictRecords.put(ConflictdataArray);
					
				}else{
					
				String primaryKey=getPrimaryKey(tableName);
				String fmKey = new SurrogateSelect().getFMPrimaryKey(primaryKey);
				
				String id=object.getString("source_device_table_id");
				// Parsed before the record lookup, so a non-BOS row with empty or non-JSON
				// conflictdata throws here and the whole call answers an empty string.
				JSONObject ConflictData=new JSONObject(object.getString("conflictdata"));
				
				String query="select *from "+quoteIdentifier(tableName.trim())+" where "+primaryKey+"=?";
				dbCommands =new AFDBApiWrapper(myApp);
				JSONArray tableRecord=dbCommands.doExecute("SELECT", query, new String[]{ id });
				if(tableRecord!=null && tableRecord.length()>0){
					JSONObject record=tableRecord.getJSONObject(0);
					
					String query1="SELECT appkey,appname FROM af_offline_apps where app_id="+object.getString("appid");
					JSONArray resArray1 = dbCommands.doExecute("SELECT",query1,null);
					record.accumulate("appname", resArray1.getJSONObject(0).getString("appname"));
					record.accumulate("appkey", resArray1.getJSONObject(0).getString("appkey"));
					
					if(object.has("id"))
					record.accumulate("queueid", object.getString("id"));
					
					record.accumulate("tablename", tableName);
					
					// ID is filled from the record's column named by the server-side key, which
					// submitConflictData later uses in the server update's where clause.
					if(record.has(fmKey))
						record.put("ID", record.getString(fmKey));

					String deviceData=record.toString();

					if(conflictData!=null && conflictData.equals("")){
						conflictData="{}";
					}else if(deviceData!=null && deviceData.equals("")){
						deviceData="{}";
					}
					JSONArray ConflictdataArray=new JSONArray();
					String conflictRecord="{\"device_data\":"+deviceData+",\"fm_data\":"+conflictData+"}";
					ConflictdataArray.put(new JSONObject(conflictRecord));
					ConflictRecords.put(ConflictdataArray);
				}
				else if(ConflictData.has("Message")){
					JSONObject record=new JSONObject();
					String query1="SELECT appkey,appname FROM af_offline_apps where app_id="+object.getString("appid");
					JSONArray resArray1 = dbCommands.doExecute("SELECT",query1,null);
					record.put("appname", resArray1.getJSONObject(0).getString("appname"));
					record.put("appkey", resArray1.getJSONObject(0).getString("appkey"));
					if(object.has("id"))
						record.put("queueid", object.getString("id"));
					
					record.put("tablename", tableName);
					if(object.has("source_table_fm_id"))
						record.put("ID", object.getString("source_table_fm_id"));

					String deviceData=record.toString();
					
					if(conflictData!=null && conflictData.equals("")){
						conflictData="{}";
					}else if(deviceData!=null && deviceData.equals("")){
						deviceData="{}";
					}
					JSONArray ConflictdataArray=new JSONArray();
					String conflictRecord="{\"device_data\":"+deviceData+",\"fm_data\":"+conflictData+"}";
					ConflictdataArray.put(new JSONObject(conflictRecord));
					ConflictRecords.put(ConflictdataArray);
				}
				
			}

			}
		} catch (Exception e) {
			dbCommands.closeDatabase();
			AFObject.log("Dataload:" + e.getMessage());
			success("");
			return;
		}
		
		String conflictRecords="{\"conflict_record_detail\":"+ConflictRecords+"}";
		AFObject.log("conflict array"+conflictRecords);
		success(conflictRecords);
	}
	
	/**
	 * args: 0 app id, 1 the app's table script, stored as dbscript; delete_app_data,
	 * clear_app_data and deltaDownload later read the table names from it.
	 */
	public void inserSelectQueries(){
		try{

			dbCommands =new AFDBApiWrapper(myApp);
			String app_id=args.getString(0);
			String[] bindvars = {args.getString(1),app_id};
			dbCommands.doExecute("UPDATE", "update af_offline_apps set dbscript = ? where app_id=?", bindvars);
			dbCommands.closeDatabase();
			success(" DB Script successfully Inserted.");
		}catch(Exception e){
			dbCommands.closeDatabase();
			AFObject.log("Dataload:" + e.getMessage());
			success("");
		}
	}
	/**
	 * Answers the app's updated_on text; an unknown app id throws on row 0 and answers an empty
	 * string.
	 */
	public void getAppLastUpdatedTime(){
		try{	
			dbCommands =new AFDBApiWrapper(myApp);
			String qry="SELECT updated_on FROM af_offline_apps where app_id=?";
			JSONArray resArray = dbCommands.doExecute("SELECT",qry,new String[]{ args.getString(0) });
			AFObject.log("success pending data:" + resArray.getJSONObject(0).getString("updated_on"));
			dbCommands.closeDatabase();
			success(resArray.getJSONObject(0).getString("updated_on"));
		}catch(Exception e){
			dbCommands.closeDatabase();
			AFObject.log("Dataload:" + e.getMessage());
			success("");
		}
	}
	
	/**
	 * args: 0 BOS status id, 1 queue status. Each matching queue row is extended with app name and
	 * key and echoes both inputs as inp_bosstatusid and inp_status.
	 */
	public void getsuccesspendingdata(){
		JSONArray ConflictData=new JSONArray();
		try {		
			String app_bosstatusid=args.getString(0);
			String inpstatus=args.getString(1);
			String qry="select * from af_db_operation_queue where status=? and af_bos_status_id=?";
			dbCommands =new AFDBApiWrapper(myApp);
			JSONArray resArray = dbCommands.doExecute("SELECT",qry,new String[]{ inpstatus, app_bosstatusid });
			for (int index = 0; index < resArray.length(); index++) {
				JSONObject object = resArray.getJSONObject(index);
				String query1="SELECT appkey,appname FROM af_offline_apps where app_id="+object.getString("appid");
				JSONArray resArray1 = dbCommands.doExecute("SELECT",query1,null);
				object.accumulate("appname", resArray1.getJSONObject(0).getString("appname"));
				object.accumulate("appkey", resArray1.getJSONObject(0).getString("appkey"));
				object.accumulate("inp_bosstatusid", app_bosstatusid);
				object.accumulate("inp_status", inpstatus);
				ConflictData.put(object);
			}			
			dbCommands.closeDatabase();
		} catch (Exception e) {
			dbCommands.closeDatabase();
			AFObject.log("Dataload:" + e.getMessage());
			success("");
		}
		String conflicts="{\"success_pending_data\":"+ConflictData+"}";		
		AFObject.log("success pending data:" + conflicts);
		success(conflicts);
	}
	
	/**
	 * The first half of the UNION lists BOS runs through their queue rows; the second lists file
	 * uploads with id '-1' and the uploaded path as bosName. UNION drops duplicate rows, so a BOS
	 * with three Pending queue rows appears once per distinct status.
	 */
	public void getsuccesspendingbosstatusdata(){
		JSONArray ConflictData=new JSONArray();
		try {		
			String qry="select a.id as id,a.bosName as bosName,a.appid as appid,b.status as status from af_bos_status a, af_db_operation_queue b where b.af_bos_status_id = a.id and (b.status=\"success\" or b.status = \"Pending\")" +
					" UNION " +
					"select '-1' as id,b.source_device_table_id as bosName,b.appid as appid,b.status as status from af_db_operation_queue b where b.operation='Upload' and (b.status=\"success\" or b.status = \"Pending\")";
			dbCommands =new AFDBApiWrapper(myApp);
			JSONArray resArray = dbCommands.doExecute("SELECT",qry,null);
			for (int index = 0; index < resArray.length(); index++) {
				JSONObject object = resArray.getJSONObject(index);
				String query1="SELECT appkey,appname FROM af_offline_apps where app_id="+object.getString("appid");
				JSONArray resArray1 = dbCommands.doExecute("SELECT",query1,null);
				object.accumulate("appname", resArray1.getJSONObject(0).getString("appname"));
				object.accumulate("appkey", resArray1.getJSONObject(0).getString("appkey"));
				ConflictData.put(object);
			}			
			dbCommands.closeDatabase();
		} catch (Exception e) {
			ConflictData.put(e.getMessage());
			dbCommands.closeDatabase();
			AFObject.log("Dataload:" + e.getMessage());
			success("");
		}
		String conflicts="{\"success_pending_bosstatus_data\":"+ConflictData+"}";		
		AFObject.log("success_pending_bosstatus_data:" + conflicts);
		success(conflicts);
	}
		
	/**
	 * group by a.id gives one row per BOS status that has at least one conflict queue row, however
	 * many it has.
	 */
	public void getconflictbosstatusdetail(){
		JSONArray ConflictData=new JSONArray();
		try {		
			String qry="select a.id,a.bosName,a.appid,b.status from af_bos_status a, af_db_operation_queue b where b.af_bos_status_id = a.id and (b.status=\"conflict\") group by a.id";
			dbCommands =new AFDBApiWrapper(myApp);
			JSONArray resArray = dbCommands.doExecute("SELECT",qry,null);
			for (int index = 0; index < resArray.length(); index++) {
				JSONObject object = resArray.getJSONObject(index);
				String query1="SELECT appkey,appname FROM af_offline_apps where app_id="+object.getString("appid");
				JSONArray resArray1 = dbCommands.doExecute("SELECT",query1,null);
				object.accumulate("appname", resArray1.getJSONObject(0).getString("appname"));
				object.accumulate("appkey", resArray1.getJSONObject(0).getString("appkey"));
				ConflictData.put(object);
			}			
			dbCommands.closeDatabase();
		} catch (Exception e) {
			ConflictData.put(e.getMessage());
			dbCommands.closeDatabase();
			AFObject.log("Dataload:" + e.getMessage());
			success("");
		}
		String conflicts="{\"conflict_bosstatus_data\":"+ConflictData+"}";		
		AFObject.log("conflict_bosstatus_data:" + conflicts);
		success(conflicts);
	}
	
	
	/**
	 * args 0 is an edited device_data object from getconflictrecorddetail, which carries queueid,
	 * ID, tablename, appkey and the primary key column. Each field that is not bookkeeping becomes
	 * a bound SET in the local update. The same fields become a literal-valued update for the
	 * server, keyed on the server key equal to ID; it is stored in the queue row, which goes back
	 * to Pending with flag 0 and forceupdate, as does its BOS status, so the next sync sends it.
	 */
	public void submitConflictData(){
		try {
			String conflictDataStr = args.getString(0);
			JSONObject conflictData=new JSONObject(conflictDataStr);
			String queueid = conflictData.getString("queueid");
			String id = conflictData.getString("ID");
			String tablename = conflictData.getString("tablename");
			String primarykey=getPrimaryKey(tablename);
			String fmkey=new SurrogateSelect().getFMPrimaryKey(primarykey);
			String recordid=conflictData.getString(primarykey);
			Iterator<?> keys = conflictData.keys();
			String updateQry = "";
			String fmUpdateQry = "";
			List<String> updateValues = new ArrayList<String>();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				// Leaves out the primary key, the fields added for display, and any key containing
				// "AF_" or "appkey", so only real data columns are written.
				if (key != null
						&& !key.equalsIgnoreCase("AF_IS_MODIFIED")
						&& !key.equalsIgnoreCase("id")
						&& !key.equalsIgnoreCase(primarykey)
						&& !key.equalsIgnoreCase("queueid")
						&& !key.equalsIgnoreCase("appname")
						&& !key.equalsIgnoreCase("tablename")
						&& !key.equalsIgnoreCase("af_datetime")
						&& !key.equalsIgnoreCase("digest")
						&& !key.contains("AF_") && !key.contains("appkey")) {

					String value = conflictData.getString(key);
					if (updateQry.equals("")) {
						updateQry = quoteIdentifier(key) + "=?";
						fmUpdateQry = key + "=" + quoteLiteral(value);
					} else {
						updateQry = updateQry + "," + quoteIdentifier(key) + "=?";
						fmUpdateQry = fmUpdateQry + "," + key + "=" + quoteLiteral(value);
					}
					updateValues.add(value);
				}
			}
			// The record id is added last because the local update's only placeholder after the
			// SET list is the primary key in the where clause.
			updateValues.add(recordid);
			String applicationupdateQry = "update " + quoteIdentifier(tablename.trim()) + " set "
					+ updateQry + " where " + quoteIdentifier(primarykey) + "=?";
			
			String appKey=conflictData.getString("appkey");
			String tableName="";
			// Generated tables are named "<appkey>_<table>"; substring drops the key and one
			// separator character, so "k1_orders" becomes "orders" for the server update.
			if(tablename.startsWith(appKey)){
				tableName=tablename.substring(appKey.length()+1);
			}else{
				tableName=tablename;
			}
			
			// For {qty:"5"} with ID 77 this builds "update orders set qty='5' where <server
			// key>=77"; ID is written without quotes.
			String updatedefaultQry = "update " + tableName + " set "	+ fmUpdateQry + " where " + fmkey + "=" + id;
					
			AFObject.log("deviceQry:"+applicationupdateQry);
			AFObject.log("fmQry:"+updatedefaultQry);
			
			dbCommands = new AFDBApiWrapper(myApp);
			dbCommands.doExecute("RAW_QUERY",applicationupdateQry,updateValues.toArray(new String[updateValues.size()]));
			
			String queuequery = "update af_db_operation_queue set forceupdate=\"true\",flag=0,status=\"Pending\", query=? where id=?";		
			dbCommands.doExecute("RAW_QUERY",queuequery,new String[]{ updatedefaultQry, queueid });
			
			String query = "select af_bos_status_id from af_db_operation_queue where id=?";
			JSONArray bosArray = dbCommands.doExecute("SELECT",query, new String[]{ queueid });			
			String query1 = "update af_bos_status set status=\"Pending\" where id=?";		 
			dbCommands.doExecute("RAW_QUERY",query1,new String[]{ bosArray.getJSONObject(0).getString("af_bos_status_id") });		
			
			dbCommands.closeDatabase();
			AFObject.log("submitConflictData:"+conflictDataStr);
			success("");
		} catch (Exception e) {
			dbCommands.closeDatabase();
			e.printStackTrace();
		}

	}
	
	/**
	 * Deletes every successful queue row of every app, not only the current one.
	 */
	public void clearSucceedConflictData(){
		try {
			dbCommands =new AFDBApiWrapper(myApp);
			String qry="delete from af_db_operation_queue  where  status=\"success\" ";
			dbCommands.doExecute("RAW_QUERY",qry,null);
			dbCommands.closeDatabase();
			success("");
		}catch (Exception e) {
			AFObject.log("Dataload:" + e.getMessage());
		}
	}
	
	/**
	 * Answers "Expired" when whole days since updated_on reach the app's data_validity, which
	 * defaults to 30 when the column is empty: updated 30 days ago answers "Expired", 29 days ago
	 * answers "". An empty updated_on, as left by clearAppTable, fails to parse and is only
	 * logged, with no answer.
	 */
	public void check_app_data_validity(){
		try {		
			String appid=args.getString(0);
			String[] bindvars={appid};
			dbCommands =new AFDBApiWrapper(myApp);
			JSONArray resArray = dbCommands.doExecute("SELECT","select * from af_offline_apps where app_id=?",bindvars);
			JSONObject object = resArray.getJSONObject(0);
			SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date1=object.getString("updated_on");		
			long datavalidity=30;
			if(object.get("data_validity").toString().length()>0){
				datavalidity=object.getLong("data_validity");			
			}
			String date2 = getTodayDate();			
			java.util.Date d1 = myFormat.parse(date1);
			java.util.Date d2 = myFormat.parse(date2);			
			long diff = d2.getTime() - d1.getTime();
			long diffDays = diff / (24 * 60 * 60 * 1000);
			AFObject.log("Days Difference="+date1+"======"+diffDays);			
			if(diffDays>=datavalidity){		
				success("Expired");
			}else{
				success("");
			}
		}catch (Exception e) {
			AFObject.log("JSONException error:" + e.getMessage());
		}
	}

	
	
	/**
	 * args: 0 app id, 1 table prefix. Finds tables in the dbscript the same way delete_app_data
	 * does, but only empties them, so the schema stays for the next load.
	 */
	public void clear_app_data(){		
		try {
			String appid=args.getString(0);
			String app_name=args.getString(1);
			String resultString = QueueManager.listQueue(	"select * from af_offline_apps where app_id=?",new String[] { appid }, context);

			JSONArray appItems = new JSONArray(resultString);

			String dbScript = appItems.getJSONObject(0).getString("dbscript");
		
			
			String[] selectQueries = dbScript.split(";");
		
			List<String> tableIds = new ArrayList<String>();
			for (int i = 0; i < selectQueries.length; i++) {
				if(selectQueries[i].indexOf("select")!=-1){
					if(selectQueries[i].indexOf("select")<4){
						String tableId=selectQueries[i].substring(selectQueries[i].lastIndexOf(" ") + 1);					
						tableIds.add(tableId);
					}
				}
			}

			clearAppTable(appid,app_name,tableIds);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Deletes all rows from each "<app_name>_<id>" table, then sets updated_on to "" and
	 * created_on to now, and removes the app's conflict, Pending and success queue rows. Answers
	 * "" even when a step failed.
	 */
	public void clearAppTable(String appid,String app_name,List<String> tableIds){		
		dbCommands = new AFDBApiWrapper(myApp);
		try{
			for (int i = 0; i < tableIds.size(); i++) {
				String[] bindValues = {};
				String sqlQry = "delete from "+quoteIdentifier(app_name+"_"+tableIds.get(i).trim());		
				dbCommands.doExecute("RAW_QUERY", sqlQry, bindValues);				
			}			
			String date1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());						
			String[] bindvars={"",date1,appid};
			dbCommands.doExecute(
					"RAW_QUERY",
					"update af_offline_apps set updated_on=?,created_on=? where app_id=?",
					bindvars);
			String[] bindvars1={"conflict","Pending","success",appid};
			dbCommands.doExecute(
					"RAW_QUERY",
					"delete from af_db_operation_queue  where  (status=? or status=? or status = ?) and appid=?",
					bindvars1);						
			dbCommands.closeDatabase();
		}catch (Exception e) {
			dbCommands.closeDatabase();
			e.printStackTrace();
		}
		success("");
		
	}
	
	/**
	 * Same steps as clearAppTable, but drops each table instead of emptying it.
	 */
	public void deleteAppTable(String appid,String app_name,List<String> tableIds){		
		dbCommands = new AFDBApiWrapper(myApp);
		try{
			for (int i = 0; i < tableIds.size(); i++) {
				String[] bindValues = {};
				String sqlQry = "drop table "+quoteIdentifier(app_name+"_"+tableIds.get(i).trim());		
				dbCommands.doExecute("RAW_QUERY", sqlQry, bindValues);				
			}			
			String date1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());						
			String[] bindvars={"",date1,appid};
			dbCommands.doExecute(
					"RAW_QUERY",
					"update af_offline_apps set updated_on=?,created_on=? where app_id=?",
					bindvars);
			String[] bindvars1={"conflict","Pending","success",appid};
			dbCommands.doExecute(
					"RAW_QUERY",
					"delete from af_db_operation_queue  where  (status=? or status=? or status = ?) and appid=?",
					bindvars1);						
			dbCommands.closeDatabase();
		}catch (Exception e) {
			dbCommands.closeDatabase();
			e.printStackTrace();
		}
		success("");
		
	}
	

	/**
	 * args: 0 JSON with offline_bos, sync_interval and data_validity, 1 app id, 2 start page.
	 * sync_bos keeps the segment after the first dot: "a.Sync.xml" gives "Sync", which syncBOS
	 * later opens as "Sync.xml". A name without a dot throws and answers "". A non-empty interval
	 * registers the sync alarm, with the start page passed as its second argument.
	 */
	public void storeOfflineAppAttr() {
		dbCommands = new AFDBApiWrapper(myApp);
		try {
			String offlineattrbs = args.getString(0);
			String applicationId = args.getString(1);
			String startPage = args.getString(2);
			JSONObject offlineattrbsobj = new JSONObject(offlineattrbs);
			String bosname = offlineattrbsobj.getString("offline_bos").split("\\.")[1];			
			String[] bindValues = { offlineattrbsobj.getString("sync_interval"),getTodayDate(),offlineattrbsobj.getString("data_validity"),bosname, applicationId };			
			String sqlQry = "update af_offline_apps set sync_interval = ?,created_on=?,data_validity=?,sync_bos=? where app_id=?";
			dbCommands.doExecute("RAW_QUERY", sqlQry, bindValues);
			dbCommands.closeDatabase();

			if(offlineattrbsobj.get("sync_interval").toString().length()>0){	
				registerAppForSyncService(applicationId, startPage, "",offlineattrbsobj.get("sync_interval").toString());
			}
			AFObject.log("storeOfflineAppAttr");
			success("");
		} catch (Exception e) {
			dbCommands.closeDatabase();
			AFObject.log("Dataload:" + e.getMessage());
			success("");
		}
	}	
	
	/**
	 * Wraps a name in double quotes and doubles any quote inside it, so SQLite reads it as one
	 * identifier: my"tab becomes "my""tab".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Wraps a value in single quotes and doubles any inside: O'Brien becomes 'O''Brien'.
	 */
	private static String quoteLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Returns the name of the column whose pk value is 1 in table_info, which for a composite key
	 * is its first column. An unknown table gives no rows, so the result is "" and nothing is
	 * thrown; other failures are rethrown with the table name. It uses its own local handle, not
	 * the shared field.
	 */
	public String getPrimaryKey(String tablename) throws Exception {
		String primaryKey = "";
		tablename=tablename.trim();
		AFDBApiWrapper dbCommands = new AFDBApiWrapper(myApp);
		try {
			JSONArray resultArray = dbCommands.doExecute("SELECT",
					"PRAGMA table_info(" + quoteIdentifier(tablename)+  ")", null);

			for (int index = 0; index < resultArray.length(); index++) {
				JSONObject row = resultArray.getJSONObject(index);
				if(row.getInt("pk")==1){
					primaryKey=row.getString("name");
				}			
			}
			dbCommands.closeDatabase();
		} catch (Exception e) {
			throw new Exception("Check Table Name :'"+tablename+"'");
		}finally{
			dbCommands.closeDatabase();
		}
		return primaryKey;
	}
	/**
	 * Returns the rows of foreign_key_list for the table; the name is inserted without quoting, so
	 * it must be a bare table name.
	 */
	public JSONArray getForeignKeys(String tablename) throws Exception{	
		try{
			dbCommands = new AFDBApiWrapper(myApp);	
			JSONArray jsonarray1 = dbCommands
					.doExecute("SELECT","PRAGMA foreign_key_list(" + tablename+ ")",null);

			AFObject.log("Pragma result:"+jsonarray1);

			JSONArray resultArray = dbCommands.doExecute("SELECT","PRAGMA foreign_key_list(" + tablename+ ")",null);

			AFObject.log("Pragma result:"+resultArray);

			dbCommands.closeDatabase();
			return resultArray;
		}catch(Exception e){
			throw e;
		}finally{
			dbCommands.closeDatabase();
		}
	}

	/**
	 * Passes args 0 to ApplicationData.setHome with the key "APPID" and answers "" whether or not
	 * that worked.
	 */
	public void loadInitialData() {
		try {
			ApplicationData appData = new ApplicationData();
			appData.cordova = cordova;
			String homeData = args.getString(0);
			appData.setHome(homeData, "APPID");
			AFObject.log("App Id  " + homeData + "===" + args.getString(1));
			success("");
		} catch (Exception e) {
			AFObject.log("Dataload:" + e.getMessage());
			success("");
		}
	}
	
	/**
	 * Hands the af_request_queue row with the id in args 0 to a new FMRequest; the answer "" is
	 * sent right away, not after the request finishes.
	 */
	public void syncByRequest() {
		try {
			String qid =args.getString(0);			
			String result = QueueManager.listQueue(
					"select * from af_request_queue where id=?",
					new String[] { qid },
					context);
			JSONArray jsa = new JSONArray(result);		
			AFObject.log("Single Request to Sync:" + qid);
			if (jsa.length() > 0) {
				for (int i = 0; i < jsa.length(); i++) {
					FMRequest fmr = new FMRequest();
					fmr.setContext(context);
					fmr.setQueueObject(jsa.getJSONObject(i));
				}
			}
		} catch (JSONException e) {
			AFObject.log("syncByRequest error:" + e.getMessage());
		}
		success("");
	}
	
	/**
	 * args: 0 query string of the BOS call, 1 XML body, 3 optional "BACKGROUND". It reads id,
	 * class, format, method, systems, appkey/_appKey and __serviceName from the query, and appends
	 * the app's stored preferences as extra parameters. The systems always come from the app's
	 * row. A foreground run that succeeds stamps updated_on with the executor's sync time. Any
	 * failure clears the app's status and updated_on, deletes its reminder row and answers "Sync
	 * Failed".
	 */
	public void executeBos() {
		String appId = "";
		try {
			// Spaces are encoded so the text parses as a URI query: "id=Orders List" becomes
			// "id=Orders%20List", and getParams decodes it back to a space.
			String simpleParams = args.getString(0).replaceAll(" ", "%20");
			myApp.setArgs(simpleParams);
			String inputData = args.getString(1);
			// Only the query part of this URL matters; it exists so URLEncodedUtils can split the
			// parameters.
			String url = "http://www.dummy.com/?" + simpleParams;
			List urlparams = getParams(url);
			Iterator urlparamsitr = urlparams.iterator();
			String bosName = null;
			String serviceName = null;
			String format = null;
			String _class = null;
			String method = null;
			String systems = null;
			String appKey=null;
			while (urlparamsitr.hasNext()) {
				NameValuePair nv = (NameValuePair) urlparamsitr.next();
				String paramName = nv.getName();
				String paramValue = nv.getValue();

				if (paramName != null && paramName.equalsIgnoreCase("id")) {
					bosName = paramValue;
				} else if (paramName != null
						&& paramName.equalsIgnoreCase("class")) {
					_class = paramValue;
				} else if (paramName != null
						&& paramName.equalsIgnoreCase("format")) {
					format = paramValue;
				} else if (paramName != null
						&& paramName.equalsIgnoreCase("method")) {
					method = paramValue;
				}else if (paramName != null
						&& paramName.equalsIgnoreCase("systems")) {
					systems = paramValue;
				}else if (paramName != null && paramName.equalsIgnoreCase("appkey")||(paramName != null && paramName.equalsIgnoreCase("_appKey"))) {
					appKey = paramValue;
				}else if (paramName != null && paramName.equalsIgnoreCase("__serviceName")) {
					serviceName = paramValue;
				}
			}
			
			boolean isPrefSet=false;
			JSONObject appPrefs = this.readPreference(appKey);
			Iterator<?> keys = appPrefs.keys();
			while(keys.hasNext()){
				String key = (String)keys.next();
				urlparams.add(new BasicNameValuePair(key, appPrefs.getString(key)));
				isPrefSet=true;
			}	
			systems = getSystems( appKey);
			appId = myApp.getAppId(appKey);
			Executor executor = new Executor();
			executor.setAppId(appId);
			executor.setContext(context);
			executor.setBosServiceName(serviceName);
			// An XML declaration is put in front of the body, so args 1 must be the bare document.
			inputData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + inputData;
			// The page's id and method reach the run only as parameters: a page call resumes no
			// block, so it passes no block name or stored response.
			if (args.length()> 3 && args.getString(3).equals("BACKGROUND")) {
				executor.execute(inputData, format, _class, null, null,
						urlparams, appKey, getUsername(), systems, false,isPrefSet,callbackID);
			} else {
				try {
					executor.executeBos(inputData, format, _class, null,
							null, urlparams, appKey, getUsername(), systems,
							false,isPrefSet,false,callbackID);
					// The run has already answered, so a failed stamp is only logged.
					if (!executor.getSyncDateTime().isEmpty()) {
						try {
							dbCommands = new AFDBApiWrapper(myApp);
							String[] bindvars = {executor.getSyncDateTime(), appId };
							dbCommands
									.doExecute(
											"RAW_QUERY",
											"update af_offline_apps set updated_on=? where app_id=?",
											bindvars);

							dbCommands.closeDatabase();
						} catch (Exception e) {
							AFObject.log("executeBos updated_on error:" + e.getMessage());
						}
					}

				} catch (Exception e) {
					// Same reset as the outer catch: the app loses its status and updated_on, and
					// its reminder row goes, before the error answer.
					try {
						dbCommands = new AFDBApiWrapper(myApp);
						String[] bindvars = { "", "", appId };
						dbCommands
								.doExecute(
										"RAW_QUERY",
										"update af_offline_apps set status=?,updated_on=? where app_id=?",
										bindvars);
						String query1 = "delete from af_configuration  where app_id=?";
						dbCommands.doExecute("RAW_QUERY", query1, new String[]{ appId });
					} finally {
						dbCommands.closeDatabase();
					}
					error("Sync Failed");
				}
			}
		} catch (Exception e) {
			try {
				dbCommands = new AFDBApiWrapper(myApp);
				String[] bindvars = { "", "", appId };
				dbCommands.doExecute("RAW_QUERY",
						"update af_offline_apps set status=?,updated_on=? where app_id=?", bindvars);
				String query1 = "delete from af_configuration  where app_id=?";
				dbCommands.doExecute("RAW_QUERY", query1, new String[]{ appId });
			} finally {
				dbCommands.closeDatabase();
			}
			error("Sync Failed");
		}
	}
	
	/**
	 * Answers the app's systems and remember_me row as JSON text, with every "\n" escape and then
	 * every backslash removed: a value holding a line break inside <s></s> comes out as <s></s>.
	 */
	public void getAppSystems(){
		try {
			dbCommands = new AFDBApiWrapper(myApp);
			String query="select systems,remember_me from af_offline_apps where appkey=?";
			String[] bindvars={args.getString(0)};
			JSONArray resultArray =dbCommands.doExecute("SELECT", query,bindvars);
			String systems=resultArray.getJSONObject(0).toString().replaceAll("\\\\n", "").replaceAll("\\\\", "");
			dbCommands.closeDatabase();			
			success(systems);
		} catch (Exception e) {
			e.printStackTrace();
			success("");
		}
	}
	
	/**
	 * Runs an installed app's sync BOS file: "<files>/<appKey>/<sync_bos>.xml", for example
	 * "<files>/k1/SyncOrders.xml". The only parameters are appid and __appKey plus stored
	 * preferences, so bosName, class, format and method stay null. The update flag of the running
	 * sync is passed through. File and run errors are only logged.
	 */
	public void syncBOS(String appId,String appKey){
		try{
			String path=context.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
			String param = "appid="+ appId +"&__appKey="+appKey;
			myApp.setArgs(param);
			String query = "select sync_bos from af_offline_apps where app_id=?";
			dbCommands=new AFDBApiWrapper(myApp);
			JSONArray result=dbCommands.doExecute("SELECT", query, new String[]{ appId });	
			dbCommands.closeDatabase();
			String bosfilepath=path+"/"+appKey+"/"+result.getJSONObject(0).getString("sync_bos")+".xml";

			String inputData = null;
			File file = new File(bosfilepath);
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
			inputData = text.toString();
			
			try {
				String url = "http://www.dummy.com/?" + param;
				List urlparams = getParams(url);
				Iterator urlparamsitr = urlparams.iterator();
				String bosName = null;
				String format = null;
				String _class = null;
				String method = null;
				String appkey=null;
				
				while (urlparamsitr.hasNext()) {
					NameValuePair nv = (NameValuePair) urlparamsitr.next();
					String paramName = nv.getName();
					String paramValue = nv.getValue();

					if (paramName != null && paramName.equalsIgnoreCase("id")) {
						bosName = paramValue;
					} else if (paramName != null
							&& paramName.equalsIgnoreCase("class")) {
						_class = paramValue;
					} else if (paramName != null
							&& paramName.equalsIgnoreCase("format")) {
						format = paramValue;
					} else if (paramName != null
							&& paramName.equalsIgnoreCase("method")) {
						method = paramValue;
					}else if (paramName != null
							&& paramName.equalsIgnoreCase("systems")) {
					}else if (paramName != null && paramName.equalsIgnoreCase("appkey")) {
						appkey = paramValue;
					}else if (paramName != null && paramName.equalsIgnoreCase("__appKey")) {
						appkey = paramValue;
					}
				}
				boolean isPrefSet=false;
				JSONObject appPrefs = this.readPreference(appkey);
				Iterator<?> keys = appPrefs.keys();
				while(keys.hasNext()){
					String key = (String)keys.next();					
					urlparams.add(new BasicNameValuePair(key, appPrefs.getString(key)));
					isPrefSet=true;
				}	
				Executor executor = new Executor();
				executor.setContext(context);
				inputData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + inputData;				
				executor.executeBos(inputData, format, _class, bosName, method,
							urlparams, appkey, getUsername(), "", update,isPrefSet,false,callbackID);
			} catch (Exception e) {
				AFObject.log("Error:" + e.getMessage());

			} 




		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the text after the first "AF_": "AF_OrderId" gives "OrderId"; a name without "AF_"
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public String getFMPrimaryKey(String primarykey){
		return primarykey.split("AF_")[1];
	}

	/**
	 * Starts a SyncProcess with this plugin as its callback unless one is already running, and
	 * answers "Sync Initiated" either way. When called from outside Cordova the context field is
	 * still null, so it is taken from pContext and the application object is derived from it.
	 */
	public void syncAll(boolean offlineMode,Context pContext){
		syncall = true;
		update = false;
		isOfflineMode=offlineMode;
		if(this.context==null){
			this.context=pContext;
			myApp = (MyApplication)(this.context.getApplicationContext());
		}
		AFObject.log("Sync Now Process Initiated :"+myApp.isSyncInProcess());
		if(!myApp.isSyncInProcess()){
			AFObject.log("Sync Now Process Started:"+myApp.isSyncInProcess());
			SyncProcess sp = new SyncProcess();
			sp.setContext(context);
			sp.setOfflineMode(isOfflineMode);
			sp.setUpdate(false);
			sp.setPlugin(this);
			sp.setUsername(getUsername());
			sp.execute();
		}
		success("Sync Initiated");
	}
	
	/**
	 * Starts a bulk "syncmaster" download on the UI thread unless a bulk sync is in progress, and
	 * answers "Sync Initiated" at once. After bd.execute() returns, the copy of this call also
	 * sends its completion text.
	 */
	public void syncAllMaster(boolean offlineMode,Context pContext){
		syncall = true;
		update = false;
		isOfflineMode=offlineMode;
		if(this.context==null){
			this.context=pContext;
			myApp = (MyApplication)(this.context.getApplicationContext());
		}
		AFObject.log("Sync Now Process Initiated :"+myApp.isSyncInProcess());
		if(!myApp.isBulkSyncInProgress()){
			final BOSEnginePlugin call = forThisCall();
			cordova.getActivity().runOnUiThread(new Runnable() {				
				public void run(){
					try {
						AFObject.log(baseUrl);
						BulkDownload bd = new BulkDownload();
						bd.setContext(context);
						bd.setCallback(null);
						bd.setParameter(true,"syncmaster");
						bd.execute();
						call.success("sqldump download complete");
					} catch (Exception e) {
						System.out.println("Expe==" + e);
					}
				}
			});
		}
		success("Sync Initiated");
	}
	
	/**
	 * Checks each Create row of jsa to see if its local record still exists in "<appkey>_<table>",
	 * adding the prefix when missing: "orders" with key "k1" becomes "k1_orders". When the record
	 * is gone, its queue row is marked success, its BOS status too once no conflict or Pending
	 * rows remain, and rows with that id and table are removed from jsa. The loop reads the
	 * original array while jsa is replaced. The chain then continues with increment(0), or with
	 * invokeSyncBOS if nothing is left.
	 */
	public void checkRecordExists(){
		try{
			JSONArray array = jsa;
			for(int bosloop =0;bosloop< array.length();bosloop++){
				JSONObject bosstatusobj = array.getJSONObject(bosloop);
				if(bosstatusobj.getString("operation").equals("Create")){
					String id = bosstatusobj.getString("source_device_table_id");
					String appid = bosstatusobj.getString("appid");
					String tableName = bosstatusobj.getString("source_device_table");
					String tablename ="";
					if(bosstatusobj.getString("source_device_table").startsWith("" +bosstatusobj.getString("appkey"))){
						tablename = bosstatusobj.getString("source_device_table");
					}else{
						tablename = bosstatusobj.getString("appkey")+"_"+bosstatusobj.getString("source_device_table");
					}
					String pkQry="select * from "+tablename+" where "+getPrimaryKey(tablename)+"="+id;
					

					dbCommands =new AFDBApiWrapper(myApp);			
					JSONArray resArray = dbCommands.doExecute("SELECT",pkQry,null);
					if(resArray.length()>0){
					}else{
						// This timestamp uses MM/dd/yyyy, unlike the yyyy-MM-dd pattern of
						// getTodayDate that the other columns use.
						String date1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
						String[] bindvars={"success",date1, id,tableName,appid};
						dbCommands.doExecute(
								"RAW_QUERY",	
								"update af_db_operation_queue set status=?,timestamp=? where source_device_table_id=? and source_device_table=? and appid=?",
								bindvars);
						String checkqry = "select * from af_db_operation_queue WHERE (status = 'conflict' or status = 'Pending') and af_bos_status_id ="+ bosstatusobj.getString("af_bos_status_id");
						resArray = dbCommands.doExecute("SELECT",	checkqry,null);
						if(resArray.length()==0){
							String[] bindvars1={"success",bosstatusobj.getString("af_bos_status_id")};
							dbCommands.doExecute(
									"RAW_QUERY",	
									"update af_bos_status set status=? where id=?",
									bindvars1);
						}
						JSONArray temparray = new JSONArray();						
						for(int i=0;i< jsa.length();i++){
							JSONObject object = jsa.getJSONObject(i);
							if((!object.getString("source_device_table_id").equals(id)) || !object.getString("source_device_table").equals(tableName)){
								temparray.put(object);
							}							
						}
						jsa= temparray;					
					}
				}
			}
			if(jsa != null && jsa.length() > 0) {				
				increment(0);
			} else {	
				invokeSyncBOS();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			dbCommands.closeDatabase();
		}
	}
	
	/**
	 * Claims row index by setting its flag through updateQueueStatus with "flag=0 and id=N". A
	 * positive result means this call claimed it, and the row is sent with an FMRequest. Zero
	 * means it was already claimed, so the next index is tried. With 3 rows where row 0 is
	 * flagged, row 1 is sent. Past the end, invokeSyncBOS runs when update is false and
	 * updateMicroApp when it is true. Nothing happens while syncall is false.
	 */
	public void increment(int index) {
		try {
			if (syncall && jsa != null && jsa.length() > 0) {
				if(index < jsa.length()) {
					JSONObject queueObj = jsa.getJSONObject(index);
					int id = QueueManager.updateQueueStatus("flag=0 and id="+queueObj.getString("id"),context);
					if(id > 0) {						
						FMRequest fmr = new FMRequest();
						fmr.setContext(context);
						fmr.setQueueObject(queueObj);
					} else {			 
						increment(index+1);
					}
				} else if(index == jsa.length() && !update) {		
						invokeSyncBOS();
				} else if(update) {
					updateMicroApp();
				}
			}
		} catch (JSONException e) {
			AFObject.log("increment error:" + e.getMessage());
		}
	}
	
	/**
	 * Answers "YES" when at least one installed app exists; the app_id check makes a result row
	 * without that key count as none.
	 */
	public void offlineAppExists(){
		try{
			String result = QueueManager.listQueue(
					"select app_id,appkey from af_offline_apps where status=?",
					new String[] { "Installed" }
	       ,context);
			JSONArray appsList = new JSONArray(result);
			if(appsList.length()>0 && appsList.getJSONObject(0).has("app_id")){
				success("YES");
			}else{
				success("NO");
			}
		}catch(Exception e){

		}
	}

	
	/**
	 * Runs syncBOS for every installed app in table order, then shows the success or no-connection
	 * dialog, answers "", and sets deltaDownloaded. Exceptions are swallowed without an answer.
	 */
	public void invokeSyncBOS(){
		try{
			String result = QueueManager.listQueue(
					"select app_id,appkey from af_offline_apps where status=?",
					new String[] { "Installed" }
			,context);


			JSONArray appsList = new JSONArray(result);
			if(appsList.length()>0){
				for(int loop=0;loop<appsList.length();loop++){
					JSONObject appObj = appsList.getJSONObject(loop);
					syncBOS(appObj.getString("app_id"), appObj.getString("appkey"));

				}
			}

			if(isOfflineMode){
				showAlert("Data Synchronized Successfully.");
			}else{
				showAlert(Utils.getLanguageToken(context, "No internet connection.Please try again later."));
			}
			success("");

			deltaDownloaded=true;
		}catch(Exception e){

		}
	}

	/**
	 * For each installed app, collects the whole select statements from its dbscript, with the
	 * same test delete_app_data uses but keeping the full text, and passes them to
	 * downloadDeltaData. After the last app it shows the dialog, sets the flag and answers. With
	 * no installed apps there is no answer, and the flag stays false.
	 */
	public void deltaDownload(){
		try {
			deltaDownloaded=false;
			String result = QueueManager.listQueue(
					"select app_id,appkey,updated_on,dbscript from af_offline_apps where status=?",
					new String[] { "Installed" }
	       ,context);


			JSONArray appsList = new JSONArray(result);
			if(appsList.length()>0){
				for(int i=0;i<appsList.length();i++){
					String dbScript = appsList.getJSONObject(i).optString("dbscript");
					String[] selectQueries = dbScript.split(";");
					List<String> tableIds = new ArrayList<String>();		
					for (int j = 0; j < selectQueries.length; j++) {
						if(selectQueries[j].indexOf("select")!=-1){
							if(selectQueries[j].indexOf("select")<4){								
								tableIds.add(selectQueries[j]);
							}
						}
					}
					if(tableIds.size()>0){
						downloadDeltaData(appsList.getJSONObject(i).getString("app_id"),appsList.getJSONObject(i).getString("appkey"),tableIds,appsList.getJSONObject(i).optString("updated_on"),0);
					}	

					if(i== appsList.length()-1){
						showAlert(Utils.getLanguageToken(context, "Data synchronized successfully"));
						deltaDownloaded=true;
						success("");
					}

				}
			}

		}catch(JSONException e){
			AFObject.log("JSONException error:" + e.getMessage());
		}
	}

	public void downloadDeltaData(String app_id,String appkey,List<String> tableIds,String updatedon,int flag){
		tableIds.size();
	}
	
	
	public void getDeltaDownloadingCount(){
		success(deltaDownloaded? "true":"false");
	}
	
	/**
	 * Builds the dialog on the UI thread, because this can be called from a background job. OK and
	 * cancel both dismiss it; the message view's direction follows the locale so right-to-left
	 * languages lay out correctly.
	 */
	public void showAlert(final String msg) {
		final CordovaInterface cordova = this.cordova;
		Runnable runnable = new Runnable() {
			@SuppressLint("NewApi")
			public void run() {
				AlertDialog.Builder dlg = new AlertDialog.Builder(cordova.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				dlg.setMessage("" + msg);
				dlg.setCancelable(true);
				dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
				dlg.create();
				AlertDialog al=dlg.show();
				
				TextView txtMessage = al.findViewById(android.R.id.message);
				txtMessage.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			}
		};

		this.cordova.getActivity().runOnUiThread(runnable);
	}
	
	/**
	 * args 0 is a JSON array of {app_id, sync_interval}; only the stored interval changes, and the
	 * sync alarm is not registered again here.
	 */
	public void saveAppConfigData() throws Exception {
		try {
			dbCommands = new AFDBApiWrapper(myApp);
			String appArrays = args.getString(0);
			JSONArray apps = new JSONArray(appArrays);
			for (int i = 0; i < apps.length(); i++) {
				JSONObject appObj = apps.getJSONObject(i);
				String appid = appObj.getString("app_id");
				String[] bindvars = { appObj.getString("sync_interval"), appid }; 
				dbCommands
				.doExecute(
						"UPDATE",
						"update af_offline_apps set sync_interval = ? where app_id=?",
						bindvars);
			}
			dbCommands.closeDatabase();
			success("");
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * USER_CREDENTIALS is stored as comma-separated text whose first field is the user name:
	 * "u1,rest" gives "u1"; with nothing stored the result is "admin".
	 */
	public String getUsername(){
		SharedPreferences userCredts = this.context.getSharedPreferences("AF", 0); 
		String USER_CREDENTIALS = userCredts.getString("USER_CREDENTIALS", "admin");
		return USER_CREDENTIALS.split(",")[0];
	}
	
	/**
	 * Answers app_id, sync_interval and appname of every stored app as a JSON array text.
	 */
	public void loadAppConfigData() {
		dbCommands = new AFDBApiWrapper(myApp);
		JSONArray jsona = dbCommands.doExecute("SELECT", "select app_id,sync_interval,appname from af_offline_apps", null);
		dbCommands.closeDatabase();
		success(jsona.toString());
		
	}
	
	/**
	 * args: 0 request queue id, 1 customer id, 2 operation. For a Create, the local Customers row
	 * is deleted as well, so a record created on the device that was never sent disappears with
	 * its request.
	 */
	public void cancelSyncData() throws Exception {
		try {
			dbCommands = new AFDBApiWrapper(myApp);
			String id = args.getString(0);
			String customerId = args.getString(1);
			String dbOperation = args.getString(2);
			String[] bindValues = { id };
			AFObject.log("cancel Sync Data:"+id);
			dbCommands.doExecute("DELETE", "delete from af_request_queue where id=?", bindValues);
			if(dbOperation !=null && dbOperation.equals("Create")){
				String[] bindValues1 = {customerId};
				AFObject.log("cancel Customers Sync Data:"+customerId);
				dbCommands.doExecute("DELETE", "delete from Customers where CustomerId=?", bindValues1);
			}
			dbCommands.closeDatabase();
			success("");
		} catch (Exception e) {
			dbCommands.closeDatabase();
			throw e;
		}
	}
	
	/**
	 * Lists requests not yet successful, grouped by operation and then ordered by creation time
	 * within each group.
	 */
	public void getSyncData() {
		dbCommands = new AFDBApiWrapper(myApp);
		JSONArray jsona = dbCommands
				.doExecute(
						"SELECT",
						"select req.id,req.db_operation,req.created_on from af_request_queue req where req.status != 'success'"
						+ " order by req.db_operation,req.created_on",
						null);
		dbCommands.closeDatabase();
		String syncData=jsona.toString();
		AFObject.log("Get sync data:"+syncData);
		success(syncData);
	}

	/**
	 * args 0 is a table script, with "bigint" replaced by "integer" first: "id bigint primary key"
	 * becomes "id integer primary key", which SQLite treats as the rowid. Foreign keys are
	 * switched on before the statements run. The script is split on every ";" and blank pieces are
	 * skipped. Afterwards the app's row is added from the same args.
	 */
	public void loadAppTables() throws Exception {
		try {
			dbCommands = new AFDBApiWrapper(myApp);
			String dropQry = args.getString(0).replaceAll("bigint","integer");
			dbCommands.doExecute("RAW_QUERY", "PRAGMA foreign_keys = ON", null);
			StringTokenizer st = new StringTokenizer(dropQry, ";");
			while (st.hasMoreElements()) {
				String tk = (String) st.nextElement();
				if (tk != null) {
					tk = tk.trim();
				}
				if (tk != null && !tk.equalsIgnoreCase("")) {
					dbCommands.doExecute("RAW_QUERY", tk, null);
				}
			}
			AFObject.log("Table created...");
			dbCommands.closeDatabase();
			putentry_offlineapps_table();
			success("");
		} catch (Exception e) {
			dbCommands.closeDatabase();
			throw e;
		}
	}

	public void closeDB(){
		dbCommands.closeDatabase();
	}

	/**
	 * Returns the decoded query pairs of url: "?a=1&b=x%20y" gives a=1 and b=x y. A malformed URI
	 * returns null, which callers then iterate.
	 */
	public static List getParams(String url) {
		List params = null;
		URI uri = null;
		try {
			uri = new URI(url);
			params = URLEncodedUtils.parse(uri, "UTF-8");
		} catch (URISyntaxException e) {
			AFObject.log("Error:" + e.getMessage());
		}
		return params;
	}

	/**
	 * args 0 is optional. When it is present, each row gets sync_count, the number of conflict or
	 * Pending queue rows across all apps, because the subquery is not tied to the row's app.
	 */
	public void getOfflineApps() throws Exception {
		try {
			dbCommands = new AFDBApiWrapper(myApp);
			String syncMsg = null;
			try {
				syncMsg = args.getString(0);
			} catch (JSONException e) {
				// intentionally left blank
			}
			String query = (syncMsg == null ? " select * from af_offline_apps"
					: " select a.*,(select count(*) from af_db_operation_queue where status='conflict' or status='Pending') sync_count from af_offline_apps a");
			JSONArray jsona = dbCommands.doExecute("SELECT", query, null);			
			dbCommands.closeDatabase();
			success(jsona.toString());
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * args 0 is JSON with tenantid and secrettoken; each call inserts a new af_configuration row.
	 */
	public void storeSecretTokens() throws Exception {
		try {
			dbCommands = new AFDBApiWrapper(myApp);
			String tokens = args.getString(0);
			JSONObject tokensobj = new JSONObject(tokens);
			String tenantId = tokensobj.getString("tenantid");
			String[] bindvalues = { tenantId, tokensobj.getString("secrettoken") };
			dbCommands.doExecute("INSERT",
					"insert into af_configuration(tenant_id,secret_token) values (?,?)",
					bindvalues);
			dbCommands.closeDatabase();
			success("");
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * args 0 is the server's app list. An app whose id is not stored is inserted as YetToDownload
	 * with created_on set to now and an empty sync_bos. A stored app only gets its descriptive
	 * columns refreshed, with status and version left as they are. A missing appDescription is
	 * stored as the text "null". Stored apps missing from the list are kept.
	 */
	public void syncAppList() throws Exception {
		dbCommands = new AFDBApiWrapper(myApp);
		String alltables = dbCommands.doExecute("SELECT",
				"select app_id from af_offline_apps", new String[]{}).toString();
		
		try {
			String appList = args.getString(0);
			JSONArray tables = new JSONArray(alltables);
			JSONArray json = new JSONArray(appList);
				
			for (int i = 0; i < json.length(); i++) {
				JSONObject jo = (JSONObject) json.get(i);
				String appsId = jo.getString("appsId");
				if (isNewApp(appsId, tables)) {
					String[] bindVars = { appsId, jo.getString("appName"),"YetToDownload", jo.getString("startPageId"),jo.getString("appsKey"), getTodayDate(),jo.has("appDescription")?jo.getString("appDescription"):"null",jo.getString("projectId"),jo.getString("projectName"),jo.getString("version"),"" };
					dbCommands.doExecute("INSERT", "insert into af_offline_apps(app_id,appname,status,startpage,appkey,created_on,app_description,project_id,project_name,version,sync_bos) values(?,?,?,?,?,?,?,?,?,?,?)", bindVars);
				} else {
					String[] bindVars = { jo.getString("appName"),jo.getString("startPageId"),jo.getString("appsKey"), jo.has("appDescription")?jo.getString("appDescription"):"null",jo.getString("projectId"),jo.getString("projectName"),appsId};
					dbCommands.doExecute("UPDATE", "update af_offline_apps set appname=?,startpage=?,appkey=?,app_description=?,project_id = ?, project_name = ? where app_id=?", bindVars);
				}
			}
			dbCommands.closeDatabase();
			success("");
		} catch (Exception e) {
			dbCommands.closeDatabase();
			throw e;
		}
	}
	
	/**
	 * Compares ids as strings, so "7" and "07" count as different apps; an empty table makes every
	 * app new.
	 */
	public boolean isNewApp(String appsId, JSONArray tables) {
		try {
			if (tables.length() == 0) {
				return true;
			}
			for (int i = 0; i < tables.length(); i++) {
				JSONObject table = (JSONObject) tables.get(i);
				if (table.has("app_id") && table.getString("app_id").equals(appsId)) {
					return false;
				}
			}
		} catch (JSONException e) {
			AFObject.log("JSON Exception:"+e.getMessage());
		}
		return true;
	}

	/**
	 * Runs each non-blank ";"-separated statement of args 0. An error closes the handle and
	 * rethrows, so "" is answered only when every statement ran.
	 */
	public void loadConfigTables() throws Exception {
		try {
			dbCommands = new AFDBApiWrapper(myApp);
			String configScript = args.getString(0);
			StringTokenizer st = new StringTokenizer(configScript, ";");
			while (st.hasMoreElements()) {
				String qry_cnf = (String) st.nextElement();
				if(qry_cnf!=null){
					qry_cnf=qry_cnf.trim();
				}
				AFObject.log("Qry:"+qry_cnf);
				if (qry_cnf != null && !qry_cnf.equalsIgnoreCase("")) {					
					dbCommands.doExecute("CREATE",qry_cnf,null);
				}
			}
			
			dbCommands.closeDatabase();		
		} catch (Exception e) {
			dbCommands.closeDatabase();
			AFObject.log("Error in loadConfigTable:"+e.getMessage());
			throw e;
		}
		success("");
	}

	public void addApp() throws Exception {		
		   putentry_offlineapps_table();	   
		   success("");
	}

	
	/**
	 * Reads app id, name and key from args 1 to 3, and start page and version from args 5 and 6,
	 * which default to "" when absent. Inserts a row only when none exists for the id; an existing
	 * row is left unchanged.
	 */
	public void putentry_offlineapps_table() throws Exception{
		try{
			dbCommands = new AFDBApiWrapper(myApp);			
			String appId = args.getString(1);
			String appName = args.getString(2);
			String appKey = args.getString(3);
			String startPage="";
			String version="";
			try{
				startPage = args.getString(5);
				version = args.getString(6);
				AFObject.log("App data:"+startPage+" version:"+version);
			}catch(Exception e){
				AFObject.log("Error:"+e.getMessage());
			}
			String[] bindVars = { appId };
			JSONArray rs = dbCommands.doExecute("SELECT",
					"select app_id from af_offline_apps where app_id=?",
					bindVars);
			if (rs.length() == 0) {
				String[] bindvalues = { appId, appName, appKey, startPage,version };
				dbCommands.doExecute("INSERT","insert into af_offline_apps(app_id,appname,appkey,startpage,version)values(?,?,?,?,?)",bindvalues);
			}
			dbCommands.closeDatabase();
		}catch(Exception e){
			throw e;
		}
	}

	/**
	 * Passes the app, the interval in minutes and the type to SyncAlarmManager, which schedules
	 * the app's background sync.
	 */
	public void registerAppForSyncService(String appId,String appkey,String type,String minutes){		
		SyncAlarmManager sam = new SyncAlarmManager();
		sam.registerAppForSyncService(appId, appkey, minutes, cordova.getActivity().getApplicationContext(),type);
	}

	
	/**
	 * args: 0 app id, 1 status, 2 app key when the status is "Installed". For installed apps,
	 * systems is set from the app's systems.xml with line breaks dropped, or "<systems></systems>"
	 * when the file is missing; any other status clears systems. Answers the updated row array as
	 * text, or "" on failure.
	 */
	public void updateOfflineAppsTable() throws Exception {
		try {
			dbCommands = new AFDBApiWrapper(myApp);
			
			StringBuilder text = new StringBuilder();
			String appId = args.getString(0);
			String status = args.getString(1);
			if(status.equals("Installed")){
				String appkey = args.getString(2);
				String path = context.getApplicationContext().getExternalFilesDir(null).getAbsolutePath()+"/"+appkey+"/systems.xml";
				File file = new File(path);
				if(file.exists()){
					BufferedReader br = new BufferedReader(new FileReader(file));
					

					String line;

					while ((line = br.readLine()) != null) {
						text.append(line);						
					}
					br.close();		
				}else{
					text.append("<systems></systems>");
				}
			}
			
			String[] bindvalues = { status, text.toString(), appId };
			dbCommands
					.doExecute(
							"UPDATE",
							"update af_offline_apps set status = ?,systems = ? where app_id=?",
							bindvalues);
			String[] bindvalues1 = { appId };
			String res = dbCommands.doExecute("SELECT",
					"select * from af_offline_apps where app_id=?", bindvalues1).toString();
			dbCommands.closeDatabase();			
			success(res);
		} catch (Exception e) {
			dbCommands.closeDatabase();
			success("");
		}
	}
	
	/**
	 * args: 0 systems, 1 remember_me, 2 app key; every row with that key is updated.
	 */
	public void saveAppSystems() throws Exception {
		try{
			dbCommands = new AFDBApiWrapper(myApp);
			String[] bindvalues = { args.getString(0),args.getString(1),args.getString(2) };
			dbCommands.doExecute("UPDATE","update af_offline_apps set systems = ?,remember_me=? where appkey=?", bindvalues);
			success("");								
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			dbCommands.closeDatabase();
		}
	}
	
	/**
	 * Gathers the systems of apps that do not remember credentials and still have Pending BOS
	 * rows, passing one shared array to XmlUtilities.loadSystems for each app, then answers that
	 * array.
	 */
	public void getPendingBosSystems() throws Exception{
		try{
			dbCommands = new AFDBApiWrapper(myApp);
			JSONArray result = dbCommands.doExecute("SELECT","select systems,app_id from af_offline_apps where remember_me='off' and app_id in(select appid from af_db_operation_queue where status='Pending' and operation='BOS')", null);
			JSONArray systems=new JSONArray();
			for(int i=0;i<result.length();i++){
				JSONObject obj=result.getJSONObject(i);
				XmlUtilities.loadSystems(obj.getString("systems"),obj.getString("app_id"),systems);
			}		
			success(systems.toString());						
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			dbCommands.closeDatabase();
		}
	}
	
	/**
	 * args: 0 systems array, 1 array of app ids. Each app's stored systems are merged with the
	 * array by XmlUtilities.getSystems and written back. An id without a row throws and stops the
	 * loop; apps already updated keep their changes.
	 */
	public void updatePendingBosSystems() throws Exception {
		try {
			dbCommands = new AFDBApiWrapper(myApp);
			String appArrays = args.getString(0);
			String appIds = args.getString(1);
			JSONArray ids=new JSONArray(appIds);
			JSONArray systemsArray=new JSONArray(appArrays);
							
			for (int i = 0; i < ids.length(); i++) {
				String appId = ids.getString(i);
				String[] bindvars = { appId };
				JSONArray result=dbCommands.doExecute("SELECT", "select systems from af_offline_apps where app_id=?", bindvars);
				String newSystems=XmlUtilities.getSystems(systemsArray,result.getJSONObject(0).getString("systems"));	
				String[] bindvars1 = { newSystems,appId };
				dbCommands.doExecute("UPDATE", "Update af_offline_apps set systems=? where app_id=?", bindvars1);					
			}			
			success("");
		} catch (Exception e) {		
			e.printStackTrace();
		}finally{
			dbCommands.closeDatabase();
		}
	}
	
	/**
	 * Returns the systems text of the app with this key, or "" when there is no row or the query
	 * fails.
	 */
	public String getSystems(String appkey){
		try{
			dbCommands = new AFDBApiWrapper(myApp);
			String[] bindvalues1 = { appkey };
			JSONArray jsa = dbCommands.doExecute("SELECT",
					"select systems from af_offline_apps where appkey=?", bindvalues1);
			dbCommands.closeDatabase();			
			return jsa.getJSONObject(0).getString("systems");
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";

	}
	
	/**
	 * Local time in the same yyyy-MM-dd HH:mm:ss pattern the date checks parse, for example
	 * "2020-01-02 13:04:05".
	 */
	public static String getTodayDate(){
		SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return myFormat.format(new Date());
	}
	

	public void uploadFile() {
		try {
			String imageUrl =  args.getString(2);		
			String appId = args.getString(1);
			String appKey=myApp.getAppId(appId);
			
			if(imageUrl.startsWith("file://")){
				imageUrl = imageUrl.replaceFirst("file://", "");
			}
			
			String[] images = imageUrl.split(",");
			String imageNames = "";
			int number = 0;
            for (int i = 0, len = images.length; i < len; i++)  {
            	  String imageFile = images[i];
            	  number++;
            	  imageNames += UploadAppfile(imageFile,appId,appKey);		     
            	  if(number!=len){
					  imageNames+= ",";
				  }
			}
			success(imageNames);
							
		} catch (Exception e) {	
			error("Upload Failed.");
		}
		
	}

	 /**
	  * Copies the file into the attachments/Upload folder under the app's folder, renamed with a
	  * millisecond stamp: "/x/p.jpg" at time 1234 becomes "p_1234.jpg". It then queues an Upload
	  * operation for it and deletes the source. Only the first two dot-separated parts are used,
	  * so "a.b.jpg" becomes "a_1234.b", and a name without a dot throws.
	  */
	 public String UploadAppfile(String fileName,String appId,String appKey) throws Exception {
		 FileChannel source = null;
		 FileChannel destination = null;		
		 try {				
			 File sourceFile = new File(fileName);
			 String fileNameStr = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
			 String attachments = context.getApplicationContext().getExternalFilesDir(null).getAbsolutePath()+"/"+appId+"/attachments/Upload";
			 File dir = new File(attachments);
			 if (!dir.exists()) {
				 dir.mkdirs();
			 }
			 String[] fileExt=fileNameStr.split("\\.");
			 String uploadFileName=fileExt[0]+"_"+new Date().getTime()+"."+fileExt[1];
			 File destFile = new File(attachments + "/" + uploadFileName);			
			 if(!destFile.exists())
				 destFile.createNewFile();
			 source = new FileInputStream(sourceFile).getChannel();
			 destination = new FileOutputStream(destFile).getChannel();
			 source.transferTo(0, source.size(), destination);		
			 QueueManager.addDBOperationQueue(appKey, "/Upload/"+uploadFileName, "Upload",myApp.getApplicationContext(), uploadFileName, "", "false", "", "", "", 0);				  
			 sourceFile.delete();
			 return "/Upload/"+uploadFileName;

		 } finally {
			 if (source != null) {
				 try {
					 source.close();
				 } catch (IOException e) {
					 e.printStackTrace();
				 }
			 }
			 if (destination != null) {
				 try {
					 destination.close();
				 } catch (IOException e) {
					 e.printStackTrace();
				 }
			 }
		 }
	 }
	/**
	 * Starts the bulk "applist" download on the UI thread, giving the job the callback id and
	 * context of a copy of this call so the job can answer it later. While a bulk sync is in
	 * progress the call gets no answer.
	 */
	public void downloadBulk(){
		if(!myApp.isBulkSyncInProgress()){
			final BOSEnginePlugin call = forThisCall();
			cordova.getActivity().runOnUiThread(new Runnable() {				
				public void run(){
					try {
						AFObject.log(baseUrl);
						BulkDownload bd = new BulkDownload();
						bd.setContext(context);						
						bd.setCallbackID(call.callbackID);
						bd.setCallbackContext(call.callbackContext);
						bd.setCallback(null);
						bd.setParameter(false,"applist");
						bd.execute();
						
					} catch (Exception e) {			
							call.error(e.getMessage());
						System.out.println("Expe==" + e.getMessage());
						e.printStackTrace();
					}
				}
			});
		}
	}
}
