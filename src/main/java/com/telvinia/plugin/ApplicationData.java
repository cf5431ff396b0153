/*
 * Cordova plugin with three actions: SETDATA stores a string in the "AF" shared preferences,
 * GETDATA reads one back or, for APPURL, builds a launch URL from manifest meta-data, and
 * EXTERNALURLALLOWED returns another meta-data string.
 */
package com.telvinia.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.telvinia.AFObject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that stores and reads application data.
 *
 */
public class ApplicationData extends CordovaPlugin {

	@SuppressWarnings("deprecation")
	private Context context;
	public String home = "";
	  
	@Override
	@SuppressWarnings("deprecation")
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException 
	{
		// openExternalLink reads this field, so the context must be set here first.
		this.context = cordova.getActivity().getApplicationContext();
		if(action.equals("SETDATA"))
		{
			// Argument 0 is the value and argument 1 the key, matching setHome's parameter order.
			setHome(args.getString(0), args.getString(1));
			AFObject.log(""+args.getString(0)+"=="+args.getString(1));
			callbackContext.success("success="+args.getString(0));
		}else if(action.equals("GETDATA"))
		{
			String path = "";
			if(args.getString(0).equals("APPURL")){
				try
				{
					// A missing meta-data bundle or key throws on get or toString, and the catch
					// then leaves path empty.
					ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					String launchUrl = info.metaData.get("container_app_launch_url").toString();
					String appId = info.metaData.get("container_app_id").toString();
					AFObject.log("Path:"+launchUrl);
					
					// For example, launch URL index.html?a=1 and app id 7 give
					// index.html?a=1&container_app_id=7; an empty id leaves the URL unchanged.
					if(appId.length()>0){
						path = launchUrl + "&container_app_id="+appId;
					}else{
						path = launchUrl;
					}
				} catch (Exception e) 
				{
					AFObject.log("APPURL:"+e);
				}
			}else
			{
				// Keys never set come back as the empty default.
				path = getHome(args.getString(0));
			}
			callbackContext.success(path);
		}else if(action.equals("EXTERNALURLALLOWED"))
		{
			callbackContext.success(openExternalLink());			
		}
		// True for every action; an unrecognised action gets no success or error callback.
		return true;  
	}
	
	public void setHome(String value, String key)
	{
		SharedPreferences.Editor pref = this.cordova.getActivity().getSharedPreferences("AF",0).edit();
		pref.putString(key, value); 
		pref.commit();
	}
	
	public String getHome(String component)
	{
		SharedPreferences pref = this.cordova.getActivity().getSharedPreferences("AF",0);
		return pref.getString(component, "");
	}
	
	public String openExternalLink()
	{
		String appURL = "";
		try
		{
			ApplicationInfo ai = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
			appURL = ai.metaData.get("open_external_link").toString();
		} catch (Exception e) {
		}
		return ""+appURL;
	}
	  
}
