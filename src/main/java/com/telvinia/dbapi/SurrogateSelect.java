package com.telvinia.dbapi;

import com.telvinia.sqltransformer.InsertQueryTransformer;
import com.telvinia.sqltransformer.QueryTransformer;
import com.telvinia.sqltransformer.SelectQueryTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites device SELECT statements into the FileMaker form. forwardSQL, getWhere and getValues
 * return null for this statement type.
 */
public class SurrogateSelect extends Surrogate {

	public SurrogateSelect() {
	
	}
	
	/**
	 * Return the appropriate SQL for the Device in appropriate format. The Query
	 * Transformer is called to make the device SQL.
	 * @param sql Incoming SQL to WebClient from Device 
	 * @return appropriate SQL for device as per the Filemaker Data Base.
	 */
	@Override
    public String reviseSQL(String sql, String tablePrefix, List<String> tableListWithoutPrefix) throws Exception {
	// The transformer is stored on the surrogate before parsing. The surrogate is attached to it
	// only after parseFMSQL returns. Any exception is rethrown unchanged.
	try {
	    QueryTransformer transform = new SelectQueryTransformer();
	    queryTransformer = transform;
	    transform.parseFMSQL(sql);
	    transform.surrogate = this;
	    TableMetaData[] table = this.getMetaData(transform.getTableList(), tablePrefix, tableListWithoutPrefix);
	    return transform.constructDeviceSQL(table, tablePrefix, tableListWithoutPrefix);

	}
	catch (Exception e) {
	    throw e;
	}
    }
   
   @Override
   public String reviseSyncSql(String sql, String tablePrefix) throws Exception {
       // Sync SQL here is parsed with an InsertQueryTransformer. The key list passed to
       // getMetaData is local to this call and is not handed to constructSyncSql.
       try {
           QueryTransformer transform = new InsertQueryTransformer();
           queryTransformer = transform;
           transform.parseFMSQL(sql);
           List<String> fmTableList = new ArrayList<String>();
           TableMetaData[] table = this.getMetaData(transform.getTableList(), tablePrefix, fmTableList);
           return transform.constructSyncSql(table, this, tablePrefix);

       }
       catch (Exception e) {

           throw e;
       }
   }

	/**
	 * Take a sql statement from the device and substitute the FileMaker Primary
	 * Keys and Foreign Keys for the associated device keys.
	 * 
	 * @param sql The SQL from the device needs to be properly formatted so
	 *            Filemaker can use it.
	 * @return the incoming SQL to WebDirect for FileMaker.
	 */
	private String reviseSelectSQL(String sql, TableMetaData[] table) throws Exception {
		String sqlStatement = reviseSelectSQLPK(sql, table);
		sqlStatement = reviseSelectSQLFK(sqlStatement, table);
		return sqlStatement;
	}

	/**
	 * Maps each Table.Key device reference back to the stored key. Primary keys need at least
	 * three characters, and the first three are dropped for the device form. Example: table Orders
	 * with key AF_Id turns Orders.Id into Orders.AF_Id.
	 */
	private String reviseSelectSQLPK(String sql, TableMetaData[] table) throws Exception {
		String sqlStatement = sql;
		for (int index = 0; index < table.length; index++) {
			String tableName = table[index].getTableName();
			String primaryKey = table[index].getPrimaryKey();

			// This is a string that we want to replace.
			String originalFormat = tableName + "." + primaryKey;
			String deviceFormat = tableName + "." + primaryKey.substring(3);

			// Dots are escaped so that replaceAll matches them literally rather than as any
			// character.
			sqlStatement = sqlStatement.replaceAll(deviceFormat.replaceAll("\\.", "\\\\."), originalFormat);
		}
		return sqlStatement;
	}

	private String reviseSelectSQLFK(String sql, TableMetaData[] table) throws Exception {
		String sqlStatement = sql;
		for (int index = 0; index < table.length; index++) {
			String[] foreignKeys = table[index].getForeignKeys();

			if (foreignKeys == null || foreignKeys.length == 0)
				continue;

			// This is a string that we want to replace.
			for (int index2 = 0; index2 < foreignKeys.length; index2++) {
				String originalFormat = foreignKeys[index2];
				// Every AF_ is removed, so Orders.AF_CustId is matched as Orders.CustId.
				String deviceFormat = originalFormat.replaceAll("AF_", "");

				sqlStatement = sqlStatement.replaceAll(deviceFormat.replaceAll("\\.", "\\\\."), originalFormat);
			}
		}
		return sqlStatement;
	}

	/**
	 * Returns the Array of String containing table names
	 * 
	 * @param sql The in coming SQL from WebCleint.
	 * @return tables Array of String containing Table names.
	 */
	@Override
	protected String[] getTableList(String sql) {
		String tableStatement = null;
		String[] tables;

		// Upper-casing makes the keyword search case-insensitive, and it also makes the returned
		// names upper case.
		sql = sql.toUpperCase();
		int fromLoc = sql.indexOf("FROM") + 4;
		// The table list ends at the first WHERE, GROUP BY, ORDER BY or LIMIT after FROM.
		Matcher clause = Pattern.compile("\\b(WHERE|GROUP|ORDER|LIMIT)\\b").matcher(sql);
		int whereLoc = clause.find(fromLoc) ? clause.start() : -1;
		
		// Without such a clause, the table list runs to the end of the statement.
		if (whereLoc == -1) {
			tableStatement = sql.substring(fromLoc);
		}
		else {
			tableStatement = sql.substring(fromLoc, whereLoc);
		}

		tableStatement = tableStatement.trim();

		// Example: "select a from t1, t2;" gives T1 and T2, as does "select a from t1 join t2 on
		// t1.x = t2.y" (each entry starting with its table). Semicolons and closing parentheses are
		// blanked out before trimming.
		tables = tableStatement.split("\\,|\\bJOIN\\b");
		for (int x = 0; x < tables.length; x++) {
			tables[x] = tables[x].replace(';', ' ');
			tables[x] = tables[x].replace(')', ' ');
			tables[x] = tables[x].trim();
		}

		// split always returns at least one element, so tables[0] exists even when the list is
		// empty.
		System.out.println("getTableList ==" + tables[0]);
		return tables;
	}

	// counts the occurrences of SELECT in the statement
	private int getSelectCount(String sql) {
		sql = sql.toUpperCase();
		int i = sql.indexOf("SELECT");
		int count = 0;
		while (i != -1) {
			count++;
			// Advancing one character past the match stops the same occurrence from being counted
			// twice. "SELECT a FROM (SELECT b)" gives 2.
			sql = sql.substring(i + 1);
			i = sql.indexOf("SELECT");
		}
		return count;
	}

    /**
    * Not implemented for select.
    * */
    @Override
    public String forwardSQL(String sql) throws Exception {
	return null;
    }

	/**
	 * Not implemented for select.
	 */
	@Override
	protected HashMap<String, String> getWhere(String sql) throws Exception {
		return null;
	}
	
	/**
	 * Not implemented for select.
	 */
	@Override
	protected HashMap<String, String> getValues(String sql) throws Exception {
		return null;
	}
}
