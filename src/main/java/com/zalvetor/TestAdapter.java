/*
 * Wraps DataBaseHelper for an Employees table. Callers run createDatabase to copy the prebuilt
 * database if it is absent, then open to obtain the handle kept in mDb. After that they run
 * getTestData or SaveEmployee and finally close. Queries before open fail on a null mDb.
 */
package com.zalvetor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;

public class TestAdapter {
    public DataBaseHelper mDbHelper;
	private final Context mContext;
    public SQLiteDatabase mDb;
    protected static final String TAG = "DataAdapter";
    
    public TestAdapter(Context context )
    {
        this.mContext = context;
        mDbHelper = new DataBaseHelper(mContext);
    }

    public TestAdapter createDatabase() throws SQLException 
    {
    	try 
    	{
    		mDbHelper.createDataBase();
    	} 
    	catch (IOException mIOException) 
    	{
    		Log.e(TAG, mIOException.toString() + "  UnableToCreateDatabase");
    		// Copy failures surface as an Error, not a checked exception.
    		throw new Error("UnableToCreateDatabase");
    	}
    	return this;
    }
    
    public SQLiteDatabase getDb() {
    	// The handle open() keeps; the one from openDataBase is closed there.
    	return  mDb ;
    }
    public TestAdapter open() throws SQLException 
    {
    	try 
    	{
    		//Open the database through mDbHelper
    		mDbHelper.openDataBase();
            //close mDbHelper
    		mDbHelper.close();
    		mDb = mDbHelper.getReadableDatabase("");
    	}
    	catch (SQLException mSQLException) 
    	{		
    		Log.e(TAG, "open >>"+ mSQLException.toString());						
    		throw mSQLException;
    	}
    	return this;
    }
    
    /**
     * Closes the helper, which also closes its own opened database.
     */
    public void close()
    {
       mDbHelper.close();
    }
    /**
     * The cursor is advanced to its first row before return, so callers read it directly; on an
     * empty table it sits past the end.
     */
    public Cursor getTestData() 
    {
    	try
    	{
    		String sql ="SELECT EmployeeId, Name, Email FROm Employees";
    		
    		Cursor mCur = mDb.rawQuery(sql, null);
    		if (mCur!=null)
    		{
    			mCur.moveToNext();
    		}
    		return mCur;
    	}
    	catch (SQLException mSQLException) 
    	{ 
    		Log.e(TAG, "getTestData >>"+ mSQLException.toString());
        	throw mSQLException;
    	}
    } 
    
    /**
     * Returns false only when insert throws, logging the exception under the tag SaveEmployee.
     */
    public boolean SaveEmployee(String name, String email)
    {
    	try {
    			ContentValues cv=new ContentValues();
    			cv.put("Name", name);
    			cv.put("Email", email);

    			mDb.insert("Employees", null, cv);
    			
    			Log.d("SaveEmployee", "informationsaved");
    			return true;
    		}catch (Exception ex) {
    			Log.d("SaveEmployee", ex.toString());
    			return false;
    		}
    }
}
