/*
 * Cordova plugin whose MODEL action returns a coarse platform label; any other action yields an
 * ERROR result, and an exception a JSON_EXCEPTION result.
 */
package com.telvinia.plugins;

import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class DeviceModel extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		try {
			if(action.equals("MODEL"))
			{
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, getPlatform());
				callbackContext.sendPluginResult(pluginResult);
			}else
			{
				PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
				callbackContext.sendPluginResult(pluginResult);
			}
		} catch (Exception e) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			callbackContext.sendPluginResult(pluginResult);
		}
		// True even for unknown actions, since the error is sent as a plugin result.
		return true;
	}
	
	public static String getPlatform(){
		String platform = null;
		// Brand is checked before model, case-insensitively: a device whose brand contains
		// BlackBerry yields BB even if its model mentions Kindle.
		if(Build.BRAND.toLowerCase().contains("blackberry")){
			platform = "BB";
		}else if(Build.MODEL.toLowerCase().contains("kindle")){
			platform = "kindle";
		}else{
			platform = "Android";
		}
		return platform;
	}
	  
}
