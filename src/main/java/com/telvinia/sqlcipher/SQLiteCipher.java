package com.telvinia.sqlcipher;

import android.content.ContentValues;
import android.content.Context;

import com.telvinia.AFObject;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public class SQLiteCipher {


    protected Context ctx = null;
    protected SQLiteDatabase database;

    private String key = "";

    public SQLiteCipher(Context context) {
        ctx = context;
        InitializeSQLCipher(context);
    }

    /**
     * Intializes the library for SQL Cipher
     *
     * @param context current context
     */
    public void InitializeSQLCipher(Context context) {
        SQLiteDatabase.loadLibs(context);
    }

    /*
     * return connection
     */
    public SQLiteDatabase getConn() {
        return database;
    }

    /**
     * Opens the database in the external files directory, creating it if
     * necessary
     *
     * @return SQLiteDatabase
     */
    protected SQLiteDatabase openOrCreateDatabase() {

        try {
            File file = new File(this.ctx.getExternalFilesDir(null).getAbsolutePath() + File.separator + "appsfreedom.sqlite");
            database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), key, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        } catch (Exception e) {
            AFObject.log("OpenOrCreateDatabase Error:" + e.getMessage());
        }
        return database;
    }

    /**
     * Executes an sqlstatement against the database.
     *
     * @param sql sql to execute
     */
    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    /**
     * Executes an sqlstatement against the database.
     *
     * @param sql  sql to execute
     * @param arrays of values to be replaced in SQL
     */
    public void execSQL(String sql, Object arrays[]) {
        database.execSQL(sql, arrays);
    }

    /**
     * Method to update values in DB
     *
     * @param tablename  tablename to update
     * @param values     new values
     * @param whereqry   where condition to update the values
     * @return count of the rows updated
     */
    public int update(String tablename, ContentValues values,
                      String whereqry) {

        return database.update(tablename, values, whereqry, null);
    }

    /**
     * Closes the database connection
     */
    public void closeDatabase() {
        if (database != null && database.isOpen())
            database.close();
    }

    public void copyDB(SQLiteDatabase attachedDb) {
    }
}
