/*
 * Reads the stored session key and base URL from private shared preferences, and builds a database
 * wrapper from the application object, which must be a MyApplication or the cast throws.
 */
package com.telvinia.common;

import android.content.Context;

import com.telvinia.dbapi.AFDBApiWrapper;
import com.telvinia.poapproval.MyApplication;

public class ContextUtils {
    public static String getSession(Context context) {
        return context.getSharedPreferences((String) null, Context.MODE_PRIVATE).getString("authKey", null);
    }

    public static String getBaseUrl(Context context) {
        return context.getSharedPreferences("AF", Context.MODE_PRIVATE).getString("BASEURL", "");
    }

    public static AFDBApiWrapper getAFDBApiWrapper(Context context) {
        MyApplication myApplication = (MyApplication) context.getApplicationContext();
        // Each call builds a new wrapper, and its constructor opens the database again.
        return new AFDBApiWrapper(myApplication);
    }
}
