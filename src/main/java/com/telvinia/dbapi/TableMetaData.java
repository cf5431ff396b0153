package com.telvinia.dbapi;

/**
 * Key columns of one table, as Surrogate.getMetaData reads them: the table name without the app
 * prefix, the primary key column (e.g. AF_id) and the foreign key columns (e.g. AF_accounts_id).
 */
public class TableMetaData {

	private String tableName;
	private String primaryKey;
	private String[] foreignKeys;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public String[] getForeignKeys() {
		return foreignKeys;
	}

	public void setForeignKeys(String[] foreignKeys) {
		this.foreignKeys = foreignKeys;
	}
}
