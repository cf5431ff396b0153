package com.telvinia.poapproval;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.telvinia.AFObject;
import com.telvinia.bluetooth.ConnectedThread;
import com.telvinia.dbapi.AFDBApiWrapper;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Main application class that handles callback contexts, and bluetooth
 * Connections. It also manages appIds across all of the activities within an
 * app.
 */
public class MyApplication extends Application {
    /**
     * callbackContextMap - HashMap that stores the
     * callback context of the plugin associated with a page.
     */
    private HashMap<String, CallbackContext> callbackContextMap =
            new HashMap<String, CallbackContext>();

    /**
     * userId holds the id of the current user.
     */
    private String userId = "1";

    /**
     * singleton is the instance of this application that should be passed
     * to every plugin/activty. This way, different components can easily talk to
     * one another.
     */
    private static MyApplication singleton;

    /**
     * Holds the AppId returned when no app id could be found for an app key.
     */

    private String appId = null;

    /**
     * This mapping is used to create an association between application keys
     * and their app ids. A mapping of appKey and appId is lifetime of the
     * application, hence it is stored in the singleTone.
     */
    private HashMap<String, String> apps = new HashMap<>();

    /**
     * isSyncInProcess denotes if synchronization is in progress at any given
     * time.
     */
    private boolean isSyncInProcess = false;

    /**
     * isBulkSyncInProcess denotes if bulk synchronization is in progress at any
     * given time.
     */

    private boolean isBulkSyncInProgress = false;


    /**
     * listeners stores thread objects for reading socket data
     */
    private HashMap<String, ConnectedThread> listeners = new HashMap<String, ConnectedThread>();

    /**
     * bluetoothConnections stores all the open bluetooth connections
     */
    private HashMap<String, BluetoothSocket> bluetoothConnections = new HashMap<String, BluetoothSocket>();

    /**
     * returns the boolean value whether bulk sync is in progress or not.
     *
     * @return value which indicates the progress of bulk synchronization.
     */
    public boolean isBulkSyncInProgress() {
        return isBulkSyncInProgress;
    }

    /**
     * set the boolean vale after bulk sync action is started.
     *
     * @param isBulkSyncInProgress boolean value which indicates the progress of
     *                             bulk synchronization.
     */
    public void setBulkSyncInProgress(boolean isBulkSyncInProgress) {
        this.isBulkSyncInProgress = isBulkSyncInProgress;
    }





    /**
     * Sets the userID.
     *
     * @param userId User id.
     */
    public void setUserId(final String userId) {
        this.userId = userId;
    }

    /**
     * Returns the userID.
     *
     * @return String - User id.
     */
    public String getCurrentUserId() {
        return this.userId;
    }



    /**
     * Gets an appId for the given appKey.
     *
     * @param appKey String which holds the key for which we need to retrieve
     *               the value for.
     * @return String which holds the value which was associated with the
     * appKey.
     */
    public String getAppId(final String appKey) {
        AFDBApiWrapper dbWrapper = null;
        try {
            // A cached id is returned without opening the database; only found ids are cached, so
            // a key with no row is queried again on every call.
            if (apps.get(appKey) != null) {
                return apps.get(appKey);
            }
            // String.valueOf turns a null key into the text "null". A key like a'b is sent as
            // 'a''b'.
            dbWrapper = new AFDBApiWrapper(this);
            // quotes are doubled so the key cannot break out of the SQL literal
            JSONArray appSet =
                    dbWrapper.doExecute("SELECT",
                            "Select app_id from af_offline_apps where appkey='"
                                    + String.valueOf(appKey).replace("'", "''") + "'", null);
            // Only the first row is read. An empty result makes getJSONObject(0) throw
            // JSONException, which is logged, and the method falls through to return appId.
            if (appSet.getJSONObject(0).has("app_id")) {
                String foundAppId = appSet.getJSONObject(0).getString("app_id");
                apps.put(appKey, foundAppId);
                return foundAppId;
            }
        } catch (JSONException exc) {
            AFObject.log("Message:" + exc.getMessage());
        } finally {
            // Stays null on a cache hit, so the database is closed only when this call opened it.
            if (dbWrapper != null) {
                dbWrapper.closeDatabase();
            }

        }
        // Reached on a missing row, a row without app_id, or a JSON error.
        return appId;
    }

    /**
     * Returns the singleton object wherein we can access userId and the
     * callbackContext HashMap.
     *
     * @return MyApplication object.
     */
    public MyApplication getInstance() {
        return singleton;
    }

    /**
     * Arguments sent from the Cordova bridge that we will need
     * when sending the success result. Otherwise, we won't have the
     * proper callbackId.
     */
    private JSONArray args;

    /**
     * Sets the args that was sent by the JS <-> Java bridge.
     *
     * @param newArgs The single argument sent by Java script function.
     */
    public void setArgs(String newArgs) {
        // Wraps a single string so getArgs always yields an array; "x" becomes ["x"].
        this.args = new JSONArray();
        this.args.put(newArgs);
    }

    /**
     * Sets the args that was sent by the JS <-> Java bridge.
     *
     * @param newArgs The JSONArray send by Java script function.
     */
    public void setArgs(JSONArray newArgs) {
        // Keeps the caller's array itself, so later changes to it show through getArgs.
        this.args = (newArgs);
    }

    /**
     * Gets the args that were sent by the JS <-> Java bridge.
     *
     * @return JSONArray The args that JS passed to the Java function.
     */
    public JSONArray getArgs() {
        return this.args;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static methods below dereference singleton, so they must not run before this.
        singleton = this;
    }

    /**
     * Adds the callback context from the plugin so it
     * can be retrieved when needed. Since some callbacks
     * need to be saved through Activity instances, and others
     * simply need to be done from the Application instance,
     * we pass them all here.
     *
     * @param subFunction The subfunction of the plugin we are using.
     * @param context     The callback context from the plugin.
     */
    public void setCallbackContextMap(String subFunction, CallbackContext context) {
        // One context per subFunction; a second put for the same key replaces the first.
        callbackContextMap.put(subFunction, context);
    }

    /**
     * Gets the callback context from the callbackContext HashMap.
     * Since some callbacks need to be saved through Activity
     * instances, and others simply need to be done from the
     * Application instance, we pass them all here.
     *
     * @param subFunction The subfunction to retrieve the CallbackContext by.
     * @return The CallbackContext we were looking for.
     */
    public CallbackContext getCallbackContext(String subFunction) {
        try {
            // Returns null when nothing was registered under subFunction.
            return this.callbackContextMap.get(subFunction);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return null;
        }
    }

    /**
     * very important you call this method after the callbackContext is all done.
     * Failure to do so means we might accidentally use the previous context as
     * the current one.
     *
     * @param subFunction The subfunction of the plugin.
     */
    public void removeCallbackContext(String subFunction) {
        try {
            this.callbackContextMap.remove(subFunction);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }


    /**
     * set to true when onResume of any activity is called.
     */
    private static boolean activityVisible;
    /**
     * checking if activity is created or not. when not created, a pending push
     * notification is passed to the page on resume.
     */
    private static boolean isActivityCreated;

    /**
     * returns if an activity is visible or not.
     *
     * @return the boolean value whether a activity is visible or not.
     */
    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * called when onResume of activity is called it checks for the
     * notification message and if activity is not created passes the
     * notification message to the page and clears it.
     *
     */
    public static void activityResumed() {
        activityVisible = true;
        // getInstance returns singleton itself; this throws NullPointerException if onCreate has
        // not run.
        MyApplication currentInstance = MyApplication.singleton.getInstance();
        // A pending message is delivered only when it is longer than one character and
        // setActivityStarted has run since the last setActivityCreated.
        if (currentInstance.getNotificationMessage().length() > 1 && !isActivityCreated) {
            try {
                // If the current activity is not an appsFreedom, the ClassCastException is caught
                // and printed.
                appsFreedom activity =
                        (appsFreedom) currentInstance.getActivity();
                // JSONObject.quote escapes the message into a JavaScript string literal, so quotes
                // or newlines in it cannot end the call early.
                activity.exectuteJS("pushNotificationResFromNative("
                        + JSONObject.quote(currentInstance.getNotificationMessage()) + ")");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when delivery threw, so a failed message is not retried on the next
            // resume.
            currentInstance.setNotificationMessage("");
        }
    }

    /**
     * called when onPause() of activity is called, sets the boolean to false.
     */
    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Current Activity.
     */
    private Activity activity;

    /**
     * return the current activity used across whole application.
     *
     * @return the current activity Object.
     */
    public Activity getActivity() {
        return this.activity;
    }

    /**
     * sets the activity object being used currently across whole application.
     *
     * @param activity set the Current activity which is being used.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * adds the thread which listens to socket data to map.
     *
     * @param socketAddress stores the list of thread objects for each socket
     *                      connection
     * @param thread        thread object that handles socket data being read
     */
    public void addListener(String socketAddress, ConnectedThread thread) {
        this.listeners.put(socketAddress, thread);
    }

    /**
     * get the threads stored in the map that listen to sockets that are used
     *
     * @param socketAddress key that is used to store the thread. Each socket
     *                      with a separate MAC address has a different thread object
     * @return the thread that is listening to a paticular hsocket address
     */
    public ConnectedThread getListener(String socketAddress) {
        return this.listeners.get(socketAddress);
    }

    public HashMap<String, ConnectedThread> getListeners() {
        // Returns the map itself; changes made by callers change this application's listeners.
        return this.listeners;
    }

    /**
     * adds to map the sockets used to connect devices
     *
     * @param socketAddress MAC address of the socket being stored.
     * @param socket        socket being connected to
     */
    public void addConnection(String socketAddress, BluetoothSocket socket) {
        // A second socket under the same address replaces the first in the map.
        this.bluetoothConnections.put(socketAddress, socket);
    }

    /**
     * returns the bluetooth socket currently used to connect devices
     *
     * @param socketAddress MAC address of the socket being stored.
     * @return bluetooth socket connected
     */

    public BluetoothSocket getConnection(String socketAddress) {
        return this.bluetoothConnections.get(socketAddress);
    }

    /**
     * removes a bluetooth socket from map since it's been disconnected
     *
     * @param socketAddress MAC address of the socket being stored.
     */

    public void remove(String socketAddress) {
        // Only the socket entry is removed; the listener for the same address stays in listeners.
        this.bluetoothConnections.remove(socketAddress);
    }

    /**
     * returns boolean value to check the progress of user sync.
     *
     * @return boolean if usersync in progress.
     */
    public boolean isSyncInProcess() {
        return isSyncInProcess;
    }

    /**
     * sets boolean if a user sync is in progress.
     *
     * @param val set user sync in progress.
     */
    public void setSyncInProcess(boolean val) {
        this.isSyncInProcess = val;
    }

    private String notificationMessage = "";

    /**
     * get the notification message which is passed by push notification
     * handler.
     *
     * @return the notification message
     */
    public String getNotificationMessage() {
        return notificationMessage;
    }

    /**
     * set the notification message which is passed by push
     * notification handler.
     *
     * @param notificationMessage the new notification message from server.
     */
    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    /**
     * Denotes that the activity is created.
     */
    public static void setActivityCreated() {
        // activityResumed delivers no pending message while this flag is true.
        isActivityCreated = true;
    }

    /**
     * Denotes that the activity has moved from "Created" state to the
     * "Started" state.
     */
    public static void setActivityStarted() {
        isActivityCreated = false;
    }

    /**
     * attachBaseContext needed for MultiDex Library to work.
     *
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext so the base context exists, and before onCreate so
        // classes in secondary dex files can load.
        MultiDex.install(this);
    }
}
