package com.zalvetor;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.widget.Toast;

/**
 * This class contains commonly used methods.
 */
public class Utility {
	/**
	 * Shows a Toast message in Android
	 */
	public static void ShowMessageBox(Context applicationContext, String message)
	{
		Toast mToast = Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}

	
	/**
	 * Reads a field value from a cursor
	 * Returns an empty string if the value cannot be read
	 */
	public static String GetColumnValue(Cursor cursor, String fieldName)
	{
		try
		{
			// An unknown column gives index -1 and getString throws. That exception, like one from
			// a null cursor, is caught and turned into "".
			return cursor.getString(cursor.getColumnIndex(fieldName));
		}
		catch (Exception mException)
		{
			return "";
		}
	} 
}
