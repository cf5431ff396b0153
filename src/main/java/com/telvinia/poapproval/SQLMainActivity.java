/*
 * Opens a SQLCipher database file in read-only mode when the activity is created, then passes the
 * handle to four Test routines one after another.
 */
package com.telvinia.poapproval;

import android.os.Bundle;

import com.telvinia.sqltransformer.Test;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.cordova.CordovaActivity;

public class SQLMainActivity extends CordovaActivity {
    SQLiteDatabase database = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The native SQLCipher libraries must be loaded before openDatabase can run.
        SQLiteDatabase.loadLibs(this);
        File databaseFile = new File("data/data/com.ncs.enterprise.telvinia.dev/cache/appsfreedom.sqlite");
        // Only prints whether the file exists; the open below runs either way.
        System.out.println(databaseFile.exists());
        database = SQLiteDatabase.openDatabase("data" + "/data/" + "com.ncs.enterprise.telvinia.dev" + "/cache/" + "appsfreedom.sqlite", "", null, SQLiteDatabase.OPEN_READONLY);
        test(database, "");
    }

    public void test(SQLiteDatabase database, String transformationRequired)
    {
        // The same handle and flag go to select, insert, delete and update, in that fixed order.
        Test.select(database, transformationRequired);
        Test.insert(database, transformationRequired);
        Test.delete(database, transformationRequired);
        Test.update(database, transformationRequired);
    }
}
