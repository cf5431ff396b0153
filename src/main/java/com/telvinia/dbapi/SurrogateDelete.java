package com.telvinia.dbapi;

import com.telvinia.sqltransformer.DeleteQueryTransformer;
import com.telvinia.sqltransformer.QueryTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rewrites DELETE statements through a DeleteQueryTransformer.
 */
public class SurrogateDelete extends Surrogate {

	/**
	 * Converts a delete query into its device form.
	 * 
	 * @param originalQuery
	 * @param tablePrefix
	 * @param tableListWithoutPrefix
	 * @return device SQL
	 * @throws Exception
	 */
        @Override
	public String reviseSQL(final String originalQuery,
			final String tablePrefix,final List<String> tableListWithoutPrefix) throws Exception {

		QueryTransformer tmpQueryTransformer=null;
		try {
			tmpQueryTransformer = new DeleteQueryTransformer();
			// Kept in the field so getTableName can later report this query's table.
			queryTransformer = tmpQueryTransformer;
			queryTransformer.parseFMSQL(originalQuery);
			// Get meta data of all the tables with primary key and foreign
			// keys
			List<String> tmDevice = queryTransformer.getTableList();

			
			TableMetaData[] tmd = getMetaData(tmDevice, tablePrefix,tableListWithoutPrefix);

			
			// The transformer is given this surrogate, and with it the connection, before it
			// builds the device SQL.
			tmpQueryTransformer.surrogate = this;

			return tmpQueryTransformer.constructDeviceSQL(tmd,tablePrefix,tableListWithoutPrefix);
		} catch (Exception e) {

			throw e;
		}
	}

    @Override
    public String forwardSQL(final String sql) throws Exception {
        return null;
    }

    @Override
    public String reviseSyncSql(final String originalQuery,
                                      String tablePrefix) throws Exception {

        QueryTransformer tmpQueryTransformer=null;
        try {
            tmpQueryTransformer = new DeleteQueryTransformer();
            queryTransformer = tmpQueryTransformer;

            queryTransformer.parseFMSQL(originalQuery);
            // Get meta data of all the tables with primary key and foreign
            // keys
            List<String> tmDevice = queryTransformer.getTableList();

            List<String> fmTableList = new ArrayList<String>();
            // With an empty fmTableList, every table is read with tablePrefix as its
            // prefix. For example, prefix "S" and table "T" read S_T.
            TableMetaData[] tmd = getMetaData(tmDevice, tablePrefix,fmTableList);

            tmpQueryTransformer.surrogate = this;
            // Marked as sync SQL before constructSyncSql runs.
            tmpQueryTransformer.isSyncSql = true;

            return tmpQueryTransformer.constructSyncSql(tmd, this,tablePrefix);
        } catch (Exception e) {

            throw e;
        }
    }

    // Table name between "DELETE FROM " (12 characters) and the WHERE clause
        @Override
	protected String[] getTableList(String query) throws Exception {
		String[] result = new String[1];
		// "DELETE FROM T WHERE x=1" has WHERE at index 14, giving substring(12, 13) = "T". The
		// character before WHERE is dropped as a space. Without WHERE, indexA is -1 and substring
		// throws.
		int indexA = query.toUpperCase().indexOf("WHERE");

		query = query.substring(12, indexA - 1);

		result[0] = query;
		return result;
	}

	private String reviseSelectSQL(String selectSQL, TableMetaData[] tmd)
			throws Exception {

		selectSQL = reviseSelectSQLPK(selectSQL, tmd);
		return selectSQL;

	}

	// Replaces " PK" by " AF_PK" for each table's primary key
	private String reviseSelectSQLPK(String hsqlSelectSQL, TableMetaData[] tmd)
			throws Exception {
		String selectSQL = hsqlSelectSQL;
		for (int i = 0; i < tmd.length; i++) {
			String tmpStr = " " + tmd[i].getPrimaryKey();
			String regEx = " " + tmd[i].getPrimaryKey().substring(3);
			selectSQL = selectSQL.replaceAll(regEx, tmpStr);

		}
		return selectSQL;
	}

	private String reviseSelectSQLFK(String selectSQL, TableMetaData[] tmd)
			throws Exception {
		String tmpStr;
		String regEx;
		for (int i = 0; i < tmd.length; i++) {

			String[] foreignKeys = tmd[i].getForeignKeys();
			if (foreignKeys == null || foreignKeys.length == 0) {

				continue;
			}

			for (int j = 0; j < foreignKeys.length; j++) {

				regEx = foreignKeys[j].replaceAll(tmd[i].getTableName()
						+ ".AF_", "");
				tmpStr = foreignKeys[j].substring(
						tmd[i].getTableName().length() + 1,
						foreignKeys[j].length());

				selectSQL = selectSQL.replaceAll(regEx, tmpStr);

			}

		}

		return selectSQL;
	}

    @Override
    protected HashMap<String, String> getWhere(String query)
            throws Exception {
        return null;
    }

    @Override
    protected HashMap<String, String> getValues(String query)
            throws Exception {
        return null;
    }
}
