/*
 * Gives the app one entry point to the database: the constructor creates and opens an AFDBApi, and
 * doExecute dispatches a SQL string by action name to the matching delegate, returning rows as
 * JSON or an error object. The other methods forward to the same AFDBApi or map keys that carry
 * the AF_ column prefix.
 */
package com.telvinia.dbapi;

import android.content.ContentValues;

import com.telvinia.AFObject;
import com.telvinia.poapproval.MyApplication;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AFDBApiWrapper {

	/**
	 * Stays null if loading fails or the no-argument constructor is used; methods that use it
	 * without a null check then throw NullPointerException.
	 */
	AFDBApi afDB = null;
	MyApplication myApp;

	public AFDBApiWrapper() {

	}

	public AFDBApiWrapper(MyApplication myApp) {
		this.myApp = myApp;
		loadDB();
	}

	public SQLiteDatabase getConn() {
		return afDB.getConn();
	}

	private void loadDB() {
		try {

			this.afDB = new AFDBApi(this.myApp.getApplicationContext());
			this.afDB.createOrOpenDB("", "");
		} catch (Exception e) {
			// Failures are logged and swallowed, so construction itself does not fail.
			AFObject.log("Error in db creation/load:" + e.getMessage());
		}

	}

	// Actions accepted by doExecute
	public enum ACTIONS {
		CREATE, SELECT, INSERT, UPDATE, DELETE, RAW_QUERY
	}

	public void closeDatabase() {
		if (this.afDB != null) {
			this.afDB.closeDatabase();
		}
	}

	public JSONArray doExecute(String pStrAction, String pStrSQL,
			String[] parameters) {

		JSONArray jsonArray = new JSONArray();

		// Strip a trailing semicolon
		if (pStrSQL.length() > 0 && pStrSQL.charAt(pStrSQL.length() - 1) == ';') {

			pStrSQL = pStrSQL.substring(0, pStrSQL.length() - 1);
		}

		// valueOf runs outside the try, so an unknown or lower-case action such as "select" throws
		// IllegalArgumentException to the caller instead of returning an error object.
		ACTIONS eAction = ACTIONS.valueOf(pStrAction);
		try {

			switch (eAction) {
			case CREATE:

				createTable(pStrSQL);
				break;
			case SELECT:

				jsonArray = getData(pStrSQL, parameters);

				break;
			case INSERT:
				insertSql(pStrSQL, parameters);
				break;
			case UPDATE:
				updateSql(pStrSQL, parameters);
				break;
			case DELETE:
				deleteSql(pStrSQL, parameters);
				break;
			case RAW_QUERY:
				execSql(pStrSQL, parameters);
				break;
			default:
				break;
			}

		} catch (Exception e) {
			AFObject.log("Error in :" + pStrAction + "===" + e.getMessage());
			// On failure the array holds one object with error set to the string "true" and msg; a
			// successful non-SELECT action returns an empty array.
			JSONObject json = new JSONObject();
			try {
				json.put("error", "true");
				json.put("msg", e.getMessage());
				jsonArray.put(json);
			} catch (JSONException e1) {
				AFObject.log("Error in :" + pStrAction + "===" + e1.getMessage());
			}

		}

		return jsonArray;
	}

	public void deleteSql(String sql, String[] obj) {
		this.afDB.deleteSql(sql, obj);
	}

	public void execSql(String sql, String[] obj) {

		// A null argument array selects the execSQL overload without bindings.
		if (obj == null) {
			this.afDB.execSQL(sql);
		} else {
			this.afDB.execSQL(sql, obj);
		}

	}

	public void insertSql(String sql, String[] obj) {
		this.afDB.insertSql(sql, obj);
	}

	public JSONArray getData(String p_strSQL, String[] parameters) {
		return this.afDB.selectSqlReturnJSONArray(p_strSQL, parameters);
	}

	public void createTable(String p_strSQL) {
		System.out.println("Create table sql:" + p_strSQL);
		this.afDB.createTable(p_strSQL);

	}

	public String[] getMetaData() {
		return this.afDB.getMetaData();
	}

	public void updateSql(String sql, String[] obj) {
		this.afDB.updateSql(sql, obj);

	}

	public int update(String tableName, ContentValues v, String where) {
		return this.afDB.update(tableName, v, where);
	}

	public String getFMPrimaryKey(String pStrKey) {
		// Splits on the AF_ prefix and keeps the second piece: "AF_ID" gives "ID"; a key without
		// the prefix throws ArrayIndexOutOfBoundsException.
		return pStrKey.split(Constant.COLUMN_PREFIX)[1];
	}

	public String getFMForiegnKey(String fmKey) {

		return fmKey.split(Constant.COLUMN_PREFIX)[1];

	}

	public String getDevicePKValueforFMPKValue(String pStrFromTable,
			String desPKField, String pKSR) throws JSONException {
		String pkSRInDevice = pKSR;
		// With table "orders" and field "ID" the query is "SELECT AF_ID from orders where ID=?",
		// bound to pKSR.
		String sql = Constant.SELECT + Constant.SPACE + Constant.COLUMN_PREFIX
				+ desPKField + Constant.SPACE + "from" + Constant.SPACE
				+ pStrFromTable + Constant.SPACE + "where" + Constant.SPACE
				+ desPKField + "=?";
		JSONArray resultfromDevice = doExecute("SELECT", sql, new String[] { pKSR });
		// With no matching row, or when the lookup fails, the given value is returned unchanged.
		if (resultfromDevice.length() > 0 && !resultfromDevice.getJSONObject(0).has("error")) {
			JSONObject row = resultfromDevice.getJSONObject(0);
			// Currently support only single primary key.

			JSONArray pksFromDevice = row.names();
			// The AF_ column is the only one selected, so the row's first name is that column.
			pkSRInDevice = row.getString(pksFromDevice.getString(0));
		}
		return pkSRInDevice;
	}


	public JSONObject getKeyInformationForFMForeignKey(JSONArray resultArray,
			String foreignKeyToField) {

		JSONObject foundForeignKey = null;
		try{
		for (int keys = 0; keys < resultArray.length(); keys++) {
			JSONObject row = resultArray.getJSONObject(keys);
			// Takes the first row whose "from" equals the field ignoring case; if none matches, or
			// a row lacks "from", null is returned.
			if (row.getString(Constant.FK_FIELD_NAME)
					.equalsIgnoreCase(foreignKeyToField)) {
				foundForeignKey = row;
				break;
			}

		}

		}catch(Exception e){
			AFObject.log("getKeyInformationForFMForeignKey error:"+e.getMessage());
		}
		return foundForeignKey;

	}

}
