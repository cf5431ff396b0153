/*
 * Holds the state that the actions of one run share: the Android context, the variable resolver,
 * the environment, identity values, a stack of active loops, a break flag, named sub-processes,
 * Bluetooth sockets and queue bookkeeping. Actions read and write the same instance in turn. The
 * loop stack decides whether visited actions are recorded. The transaction id is created by the
 * first action that queues a database operation and is reused by later ones. The sync time is
 * fixed by its first setter call, and the update timestamp is cached after its first successful
 * read.
 */
package com.telvinia.afengine.executor.action;

import android.bluetooth.BluetoothSocket;

import com.telvinia.AFObject;
import com.telvinia.afengine.executor.properties.SourceSystem;
import com.telvinia.afengine.utils.VariableResolver;
import com.telvinia.queue.QueueManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Context {
	private android.content.Context androidContext;
	private boolean isEvaluated;
	private VariableResolver variableResolver;
	private Map<String, String> environment;
	private String dateFormat;
	/**
	 * Stack of enclosing loops; position is the index of the innermost one and stays at size minus
	 * one while only push and pop change the list, e.g. two pushes leave position 1.
	 */
	private ArrayList<TLoop> loops = new ArrayList<>();
	private int position = -1;
	private boolean isBreak = false;
	/**
	 * Stays null until setSubProcess is called, and getSubProcess iterates it without a null
	 * check.
	 */
	private ArrayList<Bos> subProcess;
	/**
	 * Open sockets keyed by device address; adding a second socket for the same address replaces
	 * the first in the map.
	 */
	private HashMap<String, BluetoothSocket> bluetoothConnections = new HashMap<String, BluetoothSocket>();
	/**
	 * Comma-joined action names collected by cacheVisitedActions, e.g. "A,B" after caching "A"
	 * then "B".
	 */
	private String visitedActions;
	private String blockName;
	private String loginName;
	private String appKey;
	private boolean hasMultiResponse = false;
	private boolean onlyNewActions;
	private String systemsXML;
	private HashMap<String, SourceSystem> systems = null;

	private boolean updateVersion;
	private boolean hasPreference;

	public boolean isUpdateVersion() {
		return updateVersion;
	}

	public boolean isHasPreference() {
		return hasPreference;
	}

	public void setUpdateVersion(boolean updateVersion) {
		this.updateVersion = updateVersion;
	}

	public void setHasPreference(boolean hasPreference) {
		this.hasPreference = hasPreference;
	}

	public boolean isHasMultiResponse() {
		return hasMultiResponse;
	}

	public void setHasMultiResponse(boolean hasMultiResponse) {
		this.hasMultiResponse = hasMultiResponse;
	}

	private String appId;
	private String bosName;

	public void setUpdateOn(String updateOn) {
		this.updateOn = updateOn;
	}

	/**
	 * Zero means no status row exists yet; the create and delete actions replace it with the id
	 * from QueueManager.addBosStatus and then reuse it for every operation they queue.
	 */
	private int transactionId=0;



	public String getCallbackID() {
		return callbackID;
	}

	public void setCallbackID(String callbackID) {
		this.callbackID = callbackID;
	}

	private String callbackID;

	public boolean isHasPendingItems() {
		return hasPendingItems;
	}

	public void setHasPendingItems(boolean hasPendingItems) {
		this.hasPendingItems = hasPendingItems;
	}

	/**
	 * Set to true by the create and delete actions after they queue an operation.
	 */
	private boolean hasPendingItems;

	private String updateOn = "";

	/**
	 * Guards the one-time read in getUpdateOn.
	 */
	private boolean isTSread = false;

	public String getSyncDateTime() {
		return syncDateTime;
	}

	/**
	 * Empty until the first setSyncDateTime call, which is the only one that takes effect.
	 */
	private String syncDateTime = "";

	public String getUpdateOn() {

		try {
			// The query runs only until one read succeeds; an exception leaves isTSread false, so
			// the next call queries again.
			if (!isTSread) {
				String qry = "select updated_on from af_offline_apps where app_id=?";

				String res = QueueManager.listQueue(qry, new String[] { appId }, androidContext);

				JSONArray ja = new JSONArray(res);

				if (ja.length() > 0) {
					JSONObject task = ja.getJSONObject(0);
					if (task.has("updated_on")) {
						updateOn = ja.getJSONObject(0).getString("updated_on");
					}
				}

				// When the app has no row or an empty value, a fixed default timestamp is used, so
				// callers never get an empty string after a successful read.
				if (updateOn == null || updateOn.isEmpty()) {
					updateOn = "2000-01-01 00:00:00";
				}

				isTSread = true;
			}
		} catch (Exception e) {

		}
		return updateOn;
	}

	public android.content.Context getAndroidContext() {
		return androidContext;
	}

	public void setAndroidContext(android.content.Context androidContext) {
		this.androidContext = androidContext;
	}

	public boolean isEvaluated() {
		return isEvaluated;
	}

	public void setEvaluated(boolean isEvaluated) {
		this.isEvaluated = isEvaluated;
	}

	public VariableResolver getVariableResolver() {
		return variableResolver;
	}

	public void setVariableResolver(VariableResolver variableResolver) {
		this.variableResolver = variableResolver;
	}

	public Map<String, String> getEnvironment() {
		return environment;
	}

	public void setEnvironment(Map<String, String> environment) {
		this.environment = environment;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public void push(TLoop l) {
		// Pre-increments position so the new loop lands on top; pop removes that index and
		// decrements. On an empty stack, pop and getLoop throw because position is -1.
		loops.add(++position, l);
	}

	public void pop() {
		loops.remove(position--);
	}

	public TLoop getLoop() {
		return loops.get(position);
	}

	public boolean hasLoops() {
		return loops.isEmpty() == false;
	}

	public TLoop getTable(String table) {
		// Scans in push order, so when several loops use the same table name, the outermost one is
		// returned.
		for (TLoop l : loops) {
			if (l.getTable() != null && l.getTable().getName().equals(table)) {
				return l;
			}
		}

		return null;
	}

	public boolean isBreak() {
		return isBreak;
	}

	public void setBreak(boolean b) {
		this.isBreak = b;
	}

	public Bos getSubProcess(String name) {
		// Matches names exactly and returns the first match, or null.
		for (Bos b : subProcess) {
			if (name.equals(b.getName())) {
				return b;
			}
		}

		return null;
	}

	public void setSubProcess(ArrayList<Bos> subProcess) {
		this.subProcess = subProcess;
	}

	public void addBluetoothConnection(String mac, BluetoothSocket socket) {
		bluetoothConnections.put(mac, socket);
	}

	public BluetoothSocket getBluetoothConnection(String mac) {
		return bluetoothConnections.get(mac);
	}

	public String getVisitedActions() {
		return visitedActions;
	}

	public void cacheVisitedActions(String actionName) {
		// Names are recorded only outside loops, so repeated passes through a loop body add
		// nothing. Null and the literal text "null" are skipped.
		if (!hasLoops()) {
			if (visitedActions == null || visitedActions.equals("")) {
				if (actionName != null && !actionName.equals("null")) {
					visitedActions = actionName;
				}
			} else {
				if (actionName != null && !actionName.equals("null")) {
					visitedActions = visitedActions + "," + actionName;
				}

			}
		}
	}

	public boolean isAlreadyVisited(String action) {
		AFObject.log("repeaterisOn:" + hasLoops());
		// Every path returns false; the branches only decide which log lines are written.
		if (onlyNewActions) return false;
		AFObject.log("visitedActions:" + visitedActions);
		AFObject.log(
				"Current Action to visit or bypass:" + action + " blockName: " + blockName);

		if (hasLoops()) {
			return false;
		}

		return false;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getSystemsXML() {
		return systemsXML;
	}

	public void setSystemsXML(String systemsXML) {
		this.systemsXML = systemsXML;
	}

	public HashMap<String, SourceSystem> getSystems() {
		return systems;
	}

	public void setSystems(HashMap<String, SourceSystem> systems) {
		this.systems = systems;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getBosName() {
		return bosName;
	}

	public void setBosName(String bosName) {
		this.bosName = bosName;
	}

	public int getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(int transactionId) {
		this.transactionId = transactionId;
	}
	//to preserve syncDatetime all actions add/update with same sync datetime value
	public void setSyncDateTime(String syncDateTime) {
		// Requires a variable resolver to be set before the first call, because the value is also
		// published as the "syncDateTime" output field.
		if (this.syncDateTime.isEmpty()){
			this.syncDateTime = syncDateTime;
			variableResolver.getOutput().addField("syncDateTime", syncDateTime);
		}

	}
}
