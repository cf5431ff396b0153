/*
 * Turns a SQL string into device SQL. It picks a Surrogate from the statement's leading keyword,
 * gives it the database connection, and passes the statement, prefix and a fresh empty list to its
 * reviseSQL.
 */
package com.telvinia.sqltransformer;

import com.telvinia.dbapi.Surrogate;
import com.telvinia.dbapi.SurrogateDelete;
import com.telvinia.dbapi.SurrogateInsert;
import com.telvinia.dbapi.SurrogateSelect;
import com.telvinia.dbapi.SurrogateUpdate;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class SQLUtil {

	public static String convertFMSQL2DeviceSQL(SQLiteDatabase db,String sql,String prefix) {
		String fmSql = "";
		Surrogate surrogate = null;
		// A null or blank statement returns null, unlike the other failure cases, which return the
		// empty string.
		if(sql==null||sql.trim().length()==0){
			return null;
		}
		// The statement's first keyword, INSERT, SELECT, DELETE or UPDATE, picks the surrogate.
		String upperSql=sql.trim().toUpperCase();
		if(upperSql.startsWith("INSERT")) {
			surrogate = new SurrogateInsert();
		}else if (upperSql.startsWith("SELECT")) {
			surrogate = new SurrogateSelect();
		}else if (upperSql.startsWith("DELETE")) {
			surrogate = new SurrogateDelete();
		}else if (upperSql.startsWith("UPDATE")) {
			surrogate = new SurrogateUpdate();
		}
		
		// An unrecognised keyword, or an exception from reviseSQL that is printed and swallowed,
		// leaves fmSql at its initial empty string.
		if(surrogate != null) {
			surrogate.setConnection(db);
			try {
				fmSql = surrogate.reviseSQL(sql,prefix,new ArrayList<String>());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return fmSql;
	}
	
}
