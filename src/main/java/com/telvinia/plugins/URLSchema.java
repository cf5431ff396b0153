/*
 * Passes a URL scheme value, held in a static field, to the web layer: setURLSchema stores it, and
 * the echo action returns it and then clears it to the empty string.
 */
package com.telvinia.plugins;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Cordova response bridge 
 *
 */
public class URLSchema extends CordovaPlugin {
	private CallbackContext callbackContext;
	/**
	 * Static, so one value is shared by every instance; it is null until setURLSchema is first
	 * called.
	 */
	private static String URLSchema;  

	/* (non-Javadoc)
	 * @see org.apache.cordova.CordovaPlugin#execute(java.lang.String, org.json.JSONArray, org.apache.cordova.CallbackContext)
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) 
	{
		try{
			if(!action.equals("echo")){
				return false;
			}
			String id = args.getString(0);
			// A missing first argument throws and gets JSON_EXCEPTION; an empty id gets ERROR and
			// keeps the stored value.
			if(id!=null && id.length() > 0){
				String result = getURLSchema();
				setURLSchema("");
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				callbackContext.sendPluginResult(pluginResult);
			}else{
				PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
				callbackContext.sendPluginResult(pluginResult);
			}
		}catch (Exception e) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			callbackContext.sendPluginResult(pluginResult);
		}
		return true;
	}
	
	public static void setURLSchema(String urlschema){
		URLSchema = urlschema;
	}
	
	public static String getURLSchema(){
		return URLSchema;
	}

}
