package com.telvinia.dbapi;

import com.telvinia.sqltransformer.InsertQueryTransformer;
import com.telvinia.sqltransformer.QueryTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rewrites INSERT statements through an InsertQueryTransformer.
 */
public class SurrogateInsert extends Surrogate {

	/**
	 * Converts an insert query into its device form.
	 * 
	 * @param originalQuery
	 * @param tablePrefix
	 * @param tableListWithoutPrefix
	 * @return device SQL
	 * @throws Exception
	 */
    @Override
	public String reviseSQL(String originalQuery,
			final String tablePrefix,List<String> tableListWithoutPrefix) throws Exception {

		QueryTransformer tmpQueryTransformer = null;
		try {
			tmpQueryTransformer = new InsertQueryTransformer();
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
    public String reviseSyncSql(final String originalQuery,
                                      String tablePrefix) throws Exception {

        QueryTransformer tmpQueryTransformer = null;

		try {

			tmpQueryTransformer = new InsertQueryTransformer();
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

	// Table name between "INSERT INTO " (12 characters) and the column list
        @Override
	protected String[] getTableList(final String query) throws Exception {

		String[] result = new String[1];
		String tmpQuery = query;
		// "INSERT INTO T (a) VALUES (1)" and "INSERT INTO T(a)" both give "T". Without "(",
		// substring throws.
		tmpQuery = tmpQuery.substring(12, tmpQuery.indexOf("(")).trim();

		result[0] = tmpQuery;
		return result;
	}

	private String reviseSelectSQL(String selectSQL, TableMetaData[] tmd)
			throws Exception {

		selectSQL = reviseSelectSQLFK(selectSQL, tmd);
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
    public String forwardSQL(String sql) throws Exception {
        return null;
    }

    @Override
    protected HashMap<String, String> getWhere(String whereConditions)
            throws Exception {
        return null;
    }

    @Override
    protected HashMap<String, String> getValues(String sql)
            throws Exception {
        return null;
    }

}
