/*
 * Runs SQL on the database held by the SQLiteCipher base class and turns query results into JSON.
 * Statement methods pass straight to execSQL, while the select methods hand their cursor to
 * parseRecords, which builds one JSON object per row, closes the cursor and records the column
 * names for getMetaData.
 */
package com.telvinia.dbapi;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Base64;

import com.telvinia.sqlcipher.SQLiteCipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AFDBApi extends SQLiteCipher {
	/**
	 * Column names of the cursor parsed most recently; null until the first parse and replaced by
	 * each select that goes through parseRecords.
	 */
	String[] m_metaData = null;

	public AFDBApi(Context context) {
		super(context);

	}

	/**
	 * Neither argument is used; opening is left to the base class's openOrCreateDatabase.
	 */
	public void createOrOpenDB(String p_strDBName, String pass) {
		super.openOrCreateDatabase();
	}

	public void createTable(String sqlStr) {
		execSQL(sqlStr);
	}

	public void dropTable(String sqlStr) {
		execSQL(sqlStr);
	}

	public void insertSql(String sql, Object[] obj) {
		execSQL(sql, obj);
	}

	public void updateSql(String sql, Object[] obj) {

		execSQL(sql, obj);

	}

	public void deleteSql(String sql, Object[] obj) {

		execSQL(sql, obj);

	}

	/**
	 * The cursor is returned open, so the caller must close it, and m_metaData is not updated.
	 */
	public Cursor selectSqlReturnCursor(String sql, String[] obj) {
		return database.rawQuery(sql, obj);
	}

	public String selectSql(String sql, String[] obj) {
		return results2string(database.rawQuery(sql, obj));
	}

	@Override
	public int update(String tableName, ContentValues v, String where) {
		// The where clause gets null arguments, so its values must be written into the string; the
		// change commits only if setTransactionSuccessful is reached, otherwise endTransaction in
		// finally rolls it back.
		database.beginTransaction();
		try {
			int rows = database.update(tableName, v, where, null);
			database.setTransactionSuccessful();
			return rows;
		} finally {

			database.endTransaction();

		}
	}

	public JSONArray selectSqlReturnJSONArray(String sql, String[] obj) {
		return results2JSONArray(database.rawQuery(sql, obj));
	}

	@SuppressLint("NewApi")
	protected String results2string(Cursor c) {
		return parseRecords(c).toString();
	}

	protected JSONArray results2JSONArray(Cursor c) {

		return parseRecords(c);
	}

	public String[] getMetaData() {
		return m_metaData;
	}

	/*
	 * Parses a cursor into a json array, one object per row keyed by column
	 * name. The cursor is closed afterwards.
	 */
	protected JSONArray parseRecords(Cursor c) {
		// Iterate the records and build the JSONObjects
		JSONArray jsonArray = new JSONArray();
		m_metaData = c.getColumnNames();

		if (c.moveToFirst()) {
			int colCount = c.getColumnCount();
			do {
				JSONObject jsonObject = new JSONObject();
				try {
					for (int i = 0; i < colCount; i++) {

						String key = c.getColumnName(i);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							switch (c.getType(i)) {
							case Cursor.FIELD_TYPE_FLOAT:
								jsonObject.put(key, c.getDouble(i));
								break;
							case Cursor.FIELD_TYPE_INTEGER:
								jsonObject.put(key, c.getLong(i));
								break;
							case Cursor.FIELD_TYPE_NULL:
								// JSONObject.put with a null value removes the key, so a NULL
								// column is missing from the row object rather than stored as JSON
								// null.
								jsonObject.put(key, (Object) null);
								break;
							case Cursor.FIELD_TYPE_STRING:
								jsonObject.put(key, c.getString(i));
								break;

							case Cursor.FIELD_TYPE_BLOB:

								String encoded = new String(Base64.encode(
										c.getBlob(i), Base64.DEFAULT));

								jsonObject.put(key, encoded);

							}

						} else {
							// getType is not available before Honeycomb, so every value is stored
							// as a string.
							jsonObject.put(key, c.getString(i));
						}
					}
					// Insert the new record into the array
					jsonArray.put(jsonObject);
				} catch (JSONException e) {
					// A row that fails to build is dropped and parsing goes on with the next row.
					e.printStackTrace();
				}

			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return jsonArray;
	}

}
