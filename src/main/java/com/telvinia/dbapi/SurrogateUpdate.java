package com.telvinia.dbapi;

import com.telvinia.AFObject;
import com.telvinia.sqltransformer.QueryTransformer;
import com.telvinia.sqltransformer.UpdateQueryTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is responsible to transform an UPDATE query from a client
 * application and formatted for the device to be used within the FileMaker
 * database.
 */
public class SurrogateUpdate extends Surrogate
{
     /**
		 * Contructor of the Class
		 */
		public SurrogateUpdate() {}
		
		/**
		 * Unlike reviseSyncSql, failures here are only logged, and the caller then receives the
		 * input SQL unchanged.
		 */
		@Override
		public String reviseSQL(String sql, String tablePrefix, List<String> tableListWithoutPrefix)
		{
			String newSql = sql;
			try
			{
				QueryTransformer transform = new UpdateQueryTransformer();
			    queryTransformer = transform;
				transform.parseFMSQL(sql);
	    	    transform.surrogate = this;
	    	    TableMetaData[] table = this.getMetaData(transform.getTableList(), tablePrefix, tableListWithoutPrefix);
	    	    newSql = transform.constructDeviceSQL(table, tablePrefix, tableListWithoutPrefix);
			}
			catch (Exception e)
			{
				AFObject.log("SurrogateUpdate reviseSQL=" + e);
			}
			return newSql;
		}
		
		@Override
		public String reviseSyncSql(String sql, String tablePrefix) throws Exception {
	           // Exceptions propagate to the caller. The key list given to getMetaData is local to
	           // this call.
	           QueryTransformer transform = null;
	           try {
		            transform = new UpdateQueryTransformer();
		            transform.isSyncSql = true;
		            queryTransformer = transform;
		            transform.parseFMSQL(sql);
		            List<String> fmTableList = new ArrayList<String>();
		            TableMetaData[] table = this.getMetaData(transform.getTableList(), tablePrefix, fmTableList);
		            transform.surrogate = this;
		            return transform.constructSyncSql(table, this, tablePrefix);
	            }
		        catch (Exception e) {
		            throw e;
		        }
		}

		/**
		 * Not implemented for update.
		 * */
		@Override
		public String forwardSQL(String query) throws Exception
		{
			return null;
		}
		
		/**
		 * Gets the table list from the passed in SQL statement.
		 * @see com.telvinia.dbapi.Surrogate#getTableList(java.lang.String)
		 */
		@Override
		protected String[] getTableList(String sql) throws Exception
		{
			// Seven characters skip "UPDATE ", and the name ends at the first " SET", so a name
			// such as Assets stays whole. "UPDATE Orders SET a=1" yields Orders with its case kept.
			// If " SET" is absent, substring throws StringIndexOutOfBoundsException.
			String newSql = sql.substring(7, sql.toUpperCase().indexOf(" SET"));
			String[] tables = {newSql};
			return tables;
		}
		
	
		/**
		 * Take a sql statement from the device and substitute the FileMaker Primary Keys
		 * for the associated device primary keys, then resolve the embedded key patterns.
		 * 
		 * @param sql The SQL from the device needs to be properly formatted so Filemaker can use it.
		 * @return the incoming SQL to WebDirect for FileMaker.
		 */
		private String reviseSelectSQL(String sql, TableMetaData[] table) throws Exception
		{			 
			// Primary keys are replaced first, then foreign keys, and then the AF[[...]]AF
			// patterns are resolved.
			String sqlStatement = reviseSelectSQLPK(sql, table);
			sqlStatement = reviseSelectSQLFK(sqlStatement, table);
			sqlStatement = reviceSelectSQLPKPattern(sqlStatement);
			return sqlStatement;
		}
		
		private String reviseSelectSQLPK(String sql , TableMetaData[] table) throws Exception{
			String sqlStatement = sql;
			for(int index=0 ; index < table.length ; index++){
				String primaryKey = table[index].getPrimaryKey();
				
				//This is a string that we want to replace.
				String originalFormat = " " + primaryKey;
				// The leading space limits matches to text that follows a space. Key AF_Id turns "
				// Id" into " AF_Id". Keys need at least three characters.
				String deviceFormat = " " + primaryKey.substring(3);

				sqlStatement = sqlStatement.replaceAll(deviceFormat, originalFormat);
			}//end of for loop.
			return sqlStatement;	
		}
		
		private String reviseSelectSQLFK(String sql , TableMetaData[] table) throws Exception{	
			String sqlStatement = sql;
			for(int index=0 ; index < table.length ; index++){
				String tableName = table[index].getTableName();
				String[] foreignKeys = table[index].getForeignKeys();
				
				if(foreignKeys == null || foreignKeys.length ==0 )
					continue;
				
				//This is a string that we want to replace.
				for(int index2 =0; index2 < foreignKeys.length; index2++){
					// Foreign keys are expected as Table.AF_Column. For Orders.AF_CustId, the
					// stored form is AF_CustId and the device form is CustId.
					String originalFormat = foreignKeys[index2].substring(tableName.length() + 1, foreignKeys[index2].length());
					String deviceFormat = foreignKeys[index2].replaceAll( tableName + ".AF_", "");

					sqlStatement = sqlStatement.replaceAll(deviceFormat, originalFormat);				
				}
			}//end of for loop.
			
			return sqlStatement;
		}
		

		/**
		 * This is used to find all the patterns that have been placed inside the SQL.
		 * 
		 * This will pick up all values inside the AF[[ and ]]AF marks.
		 * @param sql the SQL to be processed.
		 * @return the SQL processed for device and ready for FileMaker
		 * @throws Exception
		 */
		public String reviceSelectSQLPKPattern(String sql) throws Exception
		{
			
			// Each pass resolves the first AF[[ and the first ]]AF. The loop ends once either
			// marker is gone. If the first ]]AF comes before the first AF[[, substring throws.
			while ((sql.contains("AF[[")) && (sql.contains("]]AF")))
			{
				/* Now with the pattern in hand, we can replace the sql with the device key */
				
 				int startingPosition = sql.indexOf("AF[[");
 				int endingPosition = sql.indexOf("]]AF");
				int endingTagLength = 4;
				// The pattern includes both four-character markers, for example AF[[abc]]AF.
				String pattern = sql.substring(startingPosition,  endingPosition + endingTagLength);

				String deviceKey = getDevicePKValueFromString(pattern);
				// replace is literal and swaps every copy, so a pattern that repeats is looked up
				// only once.
				sql = sql.replace(pattern, deviceKey);
			}
			
			return sql;
		}
		
		/**
		 * Uses the same loop as reviceSelectSQLPKPattern, but each pattern resolves through
		 * getFMPKValueFromString.
		 */
		public String reviceSelectSQLFKPattern(String sql) throws Exception
		{
			while ((sql.contains("AF[["))&& (sql.contains("]]AF")))
			{
			/* Now with the pattern in hand, we can replace the sql with the FileMaker Key */
			
			int startingPosition = sql.indexOf("AF[[");
			int endingPosition = sql.indexOf("]]AF");
			int endingTagLength = 4;
			String pattern = sql.substring(startingPosition,  endingPosition + endingTagLength);

			String fmKey = getFMPKValueFromString(pattern);
			sql = sql.replace(pattern, fmKey);
			}
						
			return sql;
		}

		/* Not implemented for update. */
		@Override
		protected HashMap<String, String> getWhere(String sql) throws Exception {
			return null;
		}

		/* Not implemented for update. */
		@Override
		protected HashMap<String, String> getValues(String sql) throws Exception {
			return null;
		}
			
}
