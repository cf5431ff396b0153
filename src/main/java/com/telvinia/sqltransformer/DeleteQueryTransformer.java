/*
 * Turns a delete statement into table names, aliases and a compiled where condition, then renders
 * it as a DELETE for the device tables or for sync. parseFMSQL fills tableList or tableAliasMap
 * and compiles the text after " where ". Afterwards constructDeviceSQL or constructSyncSql loads
 * the key maps from the schemas and appends the where clause produced by the base class. When any
 * table appears without an alias, only the first such table is used.
 */
package com.telvinia.sqltransformer;

import com.telvinia.dbapi.Surrogate;
import com.telvinia.dbapi.TableMetaData;

import java.util.List;
import java.util.regex.Pattern;

/**
 * This class is to convert FM Delete query to Device compatible query.
 *
 */

public class DeleteQueryTransformer extends QueryTransformer {

    /**
     * Method is used to parse FM SQL and interpret datasource and list of
     * columns used in SQL
     *
     * @param sql
     */
    @Override
    public void parseFMSQL(String sql) {

        if (sql != null && sql.trim().length() > 0) {

            // Drops the first asterisk, so "DELETE * FROM t" is read the same as "DELETE FROM t".
            sql = sql.replaceFirst("\\*", "");
            Pattern pattern = Pattern.compile(" from ", Pattern.CASE_INSENSITIVE);
            // splits[1] is the text after the first " from " in any case, so the statement is
            // expected to contain " from " with spaces on both sides.
            String[] splits = pattern.split(sql);

            if (splits[1] != null && splits[1].trim().length() > 0) {
                String[] wherePartSplits = Pattern.compile(" where ",
                        Pattern.CASE_INSENSITIVE).split(splits[1]);
                String aliasName = "";

                if (wherePartSplits[0] != null && wherePartSplits[0].trim().length() > 0) {

                    wherePartSplits[0] = wherePartSplits[0].replaceAll("(?i)FROM", "");
                    String[] arrTables = wherePartSplits[0].split(",");


                    for (String strTables : arrTables) {
                        String trimmedTable = strTables.trim();
                        // This check needs an uppercase " AS ", while the split below ignores
                        // case; text without it goes whole into tableList. Example: "Orders AS o"
                        // maps alias o to Orders.
                        if (strTables.contains(" AS ")) {
                            String[] aliasSplits = Pattern.compile(" as ",
                                    Pattern.CASE_INSENSITIVE).split(strTables);
                            if (aliasSplits.length > 1) {
                                if (aliasSplits[0] != null && aliasSplits[1] != null) {
                                    tableAliasMap.put(aliasSplits[1].trim(),
                                            aliasSplits[0].trim());
                                    aliasName = aliasSplits[0].trim();
                                }
                            }
                        } else {
                            tableList.add(trimmedTable);
                        }

                    }
                }
                // Without a where part the codes keep their earlier state, which for a fresh
                // transformer yields no WHERE clause.
                if (wherePartSplits.length > 1)
                    parseFMWhereCondition(wherePartSplits[1]);
            }

        }
    }

    /**
     * Method is to construct device SQL based on the appkey / schema
     */
    @Override
    public String constructDeviceSQL(TableMetaData[] tableSchema, String appkeyFileName, List<String> list) {
        // Keys are loaded first because rendering the where condition consults them; appkey is
        // static, so this assignment is seen by every transformer.
        loadKeys(tableSchema);
        this.appkey = appkeyFileName;
        this.masterTables = list;

        StringBuilder sql = new StringBuilder(" DELETE FROM ");

        if (tableList.size() > 0) {
            // Example: appkey app1 and table Orders give " DELETE FROM app1_Orders " followed by
            // the where clause.
            sql.append(this.appkey + "_" + tableList.get(0)).append(" ");
        } else if (tableAliasMap.size() > 0) {
            for (String aliasTable : tableAliasMap.keySet()) {
                sql.append(this.appkey + "_" + tableAliasMap.get(aliasTable));
                sql.append("  AS ");
                sql.append(aliasTable).append(",");
            }
            // Removes the comma left after the last "table  AS alias" entry.
            sql.replace(sql.length() - 1, sql.length(), "");
        }
        // An empty where result leaves the DELETE unrestricted, so it removes every row of the
        // table.
        sql.append(constructDeviceWhere());

        return sql.toString();

    }


    @Override
    public String constructSyncSql(TableMetaData[] tableSchema, Surrogate surrogate, String appkeyFileName) {

        loadKeys(tableSchema);
        this.appkey = appkeyFileName;
        StringBuilder sql = new StringBuilder("DELETE FROM ");

        // Sync output uses the table name without the appkey prefix, and aliases are ignored.
        if (tableList.size() > 0)
            sql.append(tableList.get(0)).append(" ");

        sql.append(constructDeviceWhere());

        return sql.toString();

    }

}
