package com.telvinia.plugins;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

/**
 * Apps freedom plugin.
 * Returns the stored application id.
 */
public class AppsFreedomPlugin extends CordovaPlugin {

	/**
	 * Sets the context of the Command.
	 * @param cordova the context of the main Activity.
	 * @param webView the associated CordovaWebView
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		try {
			// The id comes from the "APP_ID" preferences file under the key "appId", and it is
			// null when nothing was stored.
			if (action.equals("GET_APP_ID")) {
				
				SharedPreferences sharedPref = this.cordova.getActivity().getSharedPreferences("APP_ID",Context.MODE_PRIVATE);
				String appId = sharedPref.getString("appId", null);
				if(appId!=null){
					System.out.println("GET_APP_ID=="+appId);
					callbackContext.success(appId);
				}
				callbackContext.success();
				return true;
			} else {
				// Any other action is reported as an error and returns false.
				callbackContext.error("Invalid action");
				return false;
			}
		} catch (Exception e) {
			// An exception passes its message to the error callback, and the method returns false.
			System.err.println("Exception: " + e.getMessage());
			callbackContext.error(e.getMessage());
		} 
		return false;
	}
	
	
	
}
