/*
 * Opens the bundled northwind.db through the asset helper at version 13 and offers two reads: a
 * cursor of employee full names and the highest version recorded in the upgrades table.
 */
package com.readystatesoftware.sqliteasset;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

/*
 * 
 * This is for example purposes, and demonstrates setting a forced upgrade and querying the version table.
 */
public class MyDatabase extends SQLiteAssetHelper {

	private static final String DATABASE_NAME = "northwind.db";
	private static final int DATABASE_VERSION = 13;

	public MyDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		// setting forced upgrade
		setForcedUpgrade(2);
	}

	public Cursor getEmployees() {
        SQLiteDatabase db = getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // Selecting the literal 0 as _id adds the _id column that Android cursor adapters expect,
        // with the same value 0 on every row.
        String[] sqlSelect = {"0 _id", "FullName"};
        String sqlTables = "Employees";
        qb.setTables(sqlTables);
        Cursor c = qb.query(db, sqlSelect, null, null, null, null, null);
        // The cursor is returned open and already on its first row, so the caller must close it.
        c.moveToFirst();
        return c;
	}

        public int getUpgradeVersion(){
            SQLiteDatabase db = getReadableDatabase();
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

            String[] sqlSelect = {"MAX (version)"};
            String sqlTables = "upgrades";
            qb.setTables(sqlTables);
            Cursor c = qb.query(db, sqlSelect, null, null, null, null, null);
            c.moveToFirst();
            int version = 0;
            // Guards an empty result so version stays 0; the cursor is closed here because only
            // the int leaves the method.
            if(!c.isAfterLast()){
               version = c.getInt(0);
            }
            c.close();
            return version;
            
        }
	
}
