package com.telvinia.sqltransformer;

import com.telvinia.dbapi.Surrogate;
import com.telvinia.dbapi.TableMetaData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SelectQueryTransformer extends QueryTransformer {

	private Map<String, String> columnMap = null;
	private Boolean hasDistinct = false;

	public SelectQueryTransformer() {
		columnMap = new LinkedHashMap<String, String>();
		hasDistinct = false;
	}
	
	@Override
	public void parseFMSQL(String fmSql) {
		this.setFmSQL(fmSql);
		StringBuilder fromSQL = new StringBuilder("");
		if(fmSql!=null && fmSql.trim().length()>0)
		{
			// The split is on " from " with spaces around it. Any text after a second match is
			// joined back into splits[1] below, so the table and where part stays whole.
			Pattern p = Pattern.compile(" from ", Pattern.CASE_INSENSITIVE);
			String[] splits = p.split(fmSql);
			
			if(splits[1] != null && splits[1].trim().length()>0)
			{
				fromSQL = fromSQL.append(" FROM ");
				
				if(splits.length > 2) 
				{
					for(int i=2; i<splits.length; i++)
					{
						splits[1] += " from " + splits[i];
					}
				}
				
				// The same rejoin applies to " where ", so wherePartSplits[1] holds the whole
				// condition.
				p = Pattern.compile(" where ", Pattern.CASE_INSENSITIVE);
				String[] wherePartSplits = p.split(splits[1]);
				
				fromSQL.append(wherePartSplits[0]);
				
				if(wherePartSplits.length > 2) 
				{
					for(int i=2; i<wherePartSplits.length; i++)
					{
						wherePartSplits[1] += " where " + wherePartSplits[i];
					}
				}

				if(wherePartSplits[0] != null && wherePartSplits[0].trim().length()>0) 
				{
					// Each comma-separated entry is either "table AS alias", which records alias
					// to table, or a bare table name.
					String[] tableArr = wherePartSplits[0].replaceAll("(?i)FROM","").split(",");
					for(String table : tableArr) 
					{
						String tableName = table.trim();
						if(table.toUpperCase().contains(" AS "))
						{
							p = Pattern.compile(" as ", Pattern.CASE_INSENSITIVE);
							String[] aliasSplits = p.split(table);
							if(aliasSplits.length>1 && (aliasSplits[0] != null && aliasSplits[1] != null))
							{
								tableAliasMap.put(aliasSplits[1].trim(), aliasSplits[0].trim());
								tableName = aliasSplits[0].trim();
								this.tableList.add(tableName);
							}
						}
						else
						{
							this.tableList.add(tableName);
						}
						
					}
					// With two or more tables, a table without an alias takes its own name as one, so
					// FROM keeps it beside the aliased ones and AF_IS_MODIFIED can name its table.
					if(tableList.size() > 1)
					{
						for(String table : tableList)
						{
							if(!tableAliasMap.containsValue(table))
								tableAliasMap.put(table, table);
						}
					}
				}
				
				// Removing the leading SELECT leaves a leading space. "select distinct a" becomes
				// " distinct a", which is why the check is on " DISTINCT". A column name keeps these
				// letters, as in "selected".
				String columnPart = splits[0].trim().replaceFirst("(?i)SELECT","");
				if (columnPart.toUpperCase().startsWith(" DISTINCT")) 
				{
					this.hasDistinct = true;
					columnPart = columnPart.replaceFirst("(?i)DISTINCT",""); 
				}
				String[] columnArr = columnPart.split(",");
				
				for(String column : columnArr) 
				{
					column = column.trim();
					if(column.toUpperCase().contains(" AS "))
					{
						p = Pattern.compile(" as ", Pattern.CASE_INSENSITIVE);
						String[] aliasSplits = p.split(column);
						// The key is the column expression and the value is its alias, or "" when
						// there is none. The LinkedHashMap keeps select-list order.
						columnMap.put(aliasSplits[0].trim(), aliasSplits[1].trim());
					}
					else
					{
						columnMap.put(column, "");
					}
				}
				
				if(wherePartSplits.length > 1) 
				{
					parseFMWhereCondition(wherePartSplits[1]);
				}
				

			}
		}
		
	}


	@Override
	public String constructDeviceSQL(TableMetaData[] tableMetaDatas,
			String appkey,  
			List<String> masterAndSecurityTables) {		
		loadKeys(tableMetaDatas);
		// appkey is static, so this sets it for every transformer instance.
		SelectQueryTransformer.appkey = appkey;
		this.masterTables = masterAndSecurityTables;
		StringBuilder columns = new StringBuilder("SELECT ");
		StringBuilder tables = new StringBuilder("");
		
		if(hasDistinct)
		{
			columns.append(" DISTINCT ");
		}
		
		if (columnMap.size() == 0) {
			columns.append("* FROM");
		}
		else 
		{
			for (String columnName : columnMap.keySet()) 
			{
				
				// A qualified "a.name" splits into its alias or table and its column. The alias is
				// resolved through tableAliasMap before keys are looked up.
				String[] colArr = columnName.split("\\.");
				String tableName = "", columnVal;
				
				boolean isTblRequired = false;
				
				columnVal = colArr[0];
				tableName = colArr[0].trim();
				if(colArr.length>1)
				{
					isTblRequired = true;
					 
					if(tableAliasMap.containsKey(tableName)) 
					{
						tableName = tableAliasMap.get(tableName).trim();
					}
					
					// COLUMN NAME RELATED AF CODE STARTS
					
					
					if(!isPrimaryKey(tableName, colArr[1].trim()))
					{
						String afKey = getDeviceForeignKey(tableName, colArr[1]);
						if(afKey.trim().length()>0)
						{
							// Wrap the device key and the column value in an AF[[key:value]]AF marker
							columnVal = "\"'AF[[\"||"+columnVal+"."+afKey+"||':'||IFNULL("+columnVal+"."+colArr[1].trim()+",'')||\"]]AF'\" ";
							
						}
						else
						{
							columnVal = columnVal+"."+colArr[1].trim();
						}
					}
					else
					{
						// For a primary key, the key column is "AF_" plus the column name, so id
						// uses AF_id.
						if(isPrimaryKey(tableName, colArr[1].trim()))
						{
							String afKey = "AF_"+colArr[1].trim();
							columnVal = "\"'AF[[\"||"+columnVal+"."+afKey+"||':'||IFNULL("+columnVal+"."+colArr[1].trim()+",'')||\"]]AF'\" ";
						}
					}
					
					// COLUMN NAME RELATED AF CODE ENDS
				}
				else
				{
					
					// COLUMN NAME RELATED AF CODE STARTS				
					
					if(tableList.size() >0)
					{
						// An unqualified column is looked up against the first listed table.
						tableName = tableList.get(0).trim();
					}
					
					if(!isPrimaryKey(tableName, colArr[0].trim()))
					{
						String afKey = getDeviceForeignKey(tableName, colArr[0].trim());
						if(afKey.trim().length()>0)
						{
							// Wrap the device key and the column value in an AF[[key:value]]AF marker
							columnVal = "\"'AF[[\"||"+afKey+"||':'||IFNULL("+colArr[0].trim()+",'')||\"]]AF'\" ";
						}
						else
						{
							columnVal =  colArr[0].trim();
						}		
					}
					else
					{
						if(isPrimaryKey(tableName, colArr[0].trim()))
						{
							String afKey = "AF_"+colArr[0].trim();
							columnVal = "\"'AF[[\"||"+afKey+"||':'||IFNULL("+colArr[0].trim()+",'')||\"]]AF'\" ";
						}
					}
					
					// COLUMN NAME RELATED AF CODE ENDS
				}
				
				
				if(columnMap.containsKey(columnName))
				{
					String alias = columnMap.get(columnName).trim();
					if(alias.length()>0)
					{
						columnVal += " AS "+alias;
					}
					else
					{ 
						int index = 0;
						if(isTblRequired)
						{
							index = 1;
						}
						// Without an alias, the bare column name is reused as the alias, so
						// "a.name" keeps the result name "name" after wrapping; "*", "a.*" and an expression
						// such as "count(*)" take none.
						if(colArr[index].trim().matches("[A-Za-z_]\\w*"))
							columnVal += " "+colArr[index].trim();
					}
				}
				
				columns.append(columnVal);
				// Every column ends with a comma, so AF_IS_MODIFIED can follow directly. Each
				// table also ends with a comma, and the last one is removed after the FROM list.
				columns.append(",");
				
			}
		}
		
		String af_is_modified = "";
		tables.append(" FROM ");
		
		if(tableAliasMap.size()>0)
		{
			for(String alias : tableAliasMap.keySet())
			{
				String tableName = tableAliasMap.get(alias);
				// Master and security tables keep their names. Other tables are prefixed, so
				// accounts with appkey "k" becomes k_accounts.
				if(masterAndSecurityTables.contains(tableName)) 
				{
					tables.append(tableName);
					tables.append("  AS ");
					tables.append(alias);
					tables.append(",");
				}
				else
				{
					tables.append(appkey+"_"+tableName);
					tables.append("  AS ");
					tables.append(alias);
					tables.append(",");
				}
				// AF_IS_MODIFIED is taken from whichever alias is iterated last.
				af_is_modified = alias+".AF_IS_MODIFIED AS AF_IS_MODIFIED";
			}
		}
		else 
		{	
			for(String table : tableList)
			{
				if(masterAndSecurityTables.contains(table)) 
				{
					tables.append(table);
					tables.append(",");
				}
				else
				{
					tables.append(appkey+"_"+table);
					tables.append(",");
				}
			}
			af_is_modified = "AF_IS_MODIFIED";
		}
		
		columns.append(af_is_modified +tables.toString());
		columns.replace(columns.length() - 1, columns.length(), "");
		
		String where = constructDeviceWhere();

		return columns.append(" ").append(where).toString();
	}
	
	@Override
	public String constructSyncSql(TableMetaData[] tableMetaDatas,
			Surrogate surrogate, String appkey) { return null; }

}
