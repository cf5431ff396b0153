/*
 * Converts an UPDATE statement using the inherited parseUpdate to parse it and the inherited
 * constructQry to build it, after loadKeys reads the table metadata.
 */
package com.telvinia.sqltransformer;

import com.telvinia.dbapi.Surrogate;
import com.telvinia.dbapi.TableMetaData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryTransformer extends QueryTransformer 
{

	private Map<String,String> colValuemap = null;
	
	public UpdateQueryTransformer() {
		super();
		colValuemap = new LinkedHashMap<String,String>();
	}
	
	@Override
	public void parseFMSQL(String fmSql) {
		this.parseUpdate(fmSql);
	}

	/**
	 * Entry method to construct the device SQL.
	 */
	@Override
	public String constructDeviceSQL(TableMetaData[] tableMetaDatas,
									String appkey,  
									List<String> masterAndSecurityTables){
		loadKeys(tableMetaDatas);
		// appkey is static, so this value is shared with every other instance until it is next
		// set.
		UpdateQueryTransformer.appkey = appkey;
		this.masterTables 			  = masterAndSecurityTables;
		return constructQry();
	}
	
	
	@Override
	public String constructSyncSql(TableMetaData[] tableMetaDatas,
			Surrogate surrogate, String appkey) 
	{
		// Unlike constructDeviceSQL, this path does not set masterTables, so constructQry sees
		// whatever an earlier call left in it.
		loadKeys(tableMetaDatas);
		UpdateQueryTransformer.appkey = appkey;
		return constructQry();
	}
	
	
}
