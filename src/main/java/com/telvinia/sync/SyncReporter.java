/*
 * Turns sync progress into a JavaScript CustomEvent named syncStatus, dispatched on the document
 * of the app's visible activity. Each public trigger method builds a detail object literal from
 * its arguments and passes it to triggerEvent, which does nothing while no activity is visible.
 */
package com.telvinia.sync;

import android.content.Context;

import com.telvinia.poapproval.MyApplication;
import com.telvinia.poapproval.appsFreedom;

public class SyncReporter {

	
	Context mContext = null;

	public SyncReporter(Context mContext) {

		this.mContext = mContext;
	}
	public void triggerEvent(String details) {
		if(MyApplication.isActivityVisible()){
	    // The activity is cast to appsFreedom; any failure there or while running the script is
	    // printed, and the event is dropped.
	    MyApplication appInstance = new MyApplication().getInstance();
	    try{
		appsFreedom freedomInstance=(appsFreedom) appInstance.getActivity();
		freedomInstance.exectuteJS("var event =new CustomEvent('syncStatus',{\ndetail:"+details+"});"
				+ " document.dispatchEvent(event);");
	    }catch(Exception e){e.printStackTrace();}
		}
	}

	private static String escapeJs(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c < 128 && Character.isLetterOrDigit(c)) || c == ' ' || c == '_' || c == '-' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	public void triggerSyncUploadStatus(String status, String pending, String success, String conflict,String initial_pending) {
		try {
			// The counts are inserted as given, unquoted, so they appear as numbers in the detail
			// object.
			triggerEvent("{'status':'"+escapeJs(status)+"','records':{'pending':"+pending+",'success':"+success+",'conflict':"+conflict+",'initial_pending':"+initial_pending+"}}");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void triggerSyncStatus(String status) {
		try {
			triggerEvent("{'status':'"+escapeJs(status)+"'}");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void triggerSyncDownloadStatus(String status, String appName, String appKey, String tableName){
		try {
			triggerEvent("{'status':'"+escapeJs(status)+"','block':{'appName':'"+escapeJs(appName)+"','appKey':'"+escapeJs(appKey)+"','tableName':'"+escapeJs(tableName)+"'}}");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	public void triggerSyncDownloadStatus(String status, String appName, String appKey, String tableName, int insert, int update, int delete){
		try {
			triggerEvent("{'status':'"+escapeJs(status)+"','block':{'appName':'"+escapeJs(appName)+"','appKey':'"+escapeJs(appKey)+"','tableName':'"+escapeJs(tableName)+"','insert':"+insert+",'update':"+update+",'delete':"+delete+"}}");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	

}
