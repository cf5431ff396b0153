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

            sql = sql.replaceFirst("\\*", "");
            Pattern pattern = Pattern.compile(" from ", Pattern.CASE_INSENSITIVE);
            String[] stemp1 = pattern.split(sql);

            if (stemp1[1] != null && stemp1[1].trim().length() > 0) {
                String[] stemp2 = Pattern.compile(" where ",
                        Pattern.CASE_INSENSITIVE).split(stemp1[1]);
                String aliasName = "";

                if (stemp2[0] != null && stemp2[0].trim().length() > 0) {

                    stemp2[0] = stemp2[0].replaceAll("(?i)FROM", "");
                    String[] arrTables = stemp2[0].split(",");


                    for (String strTables : arrTables) {
                        String trimmedTable = strTables.trim();
                        if (strTables.contains(" AS ")) {
                            String[] strTables_tmp = Pattern.compile(" as ",
                                    Pattern.CASE_INSENSITIVE).split(strTables);
                            if (strTables_tmp.length > 1) {
                                if (strTables_tmp[0] != null && strTables_tmp[1] != null) {
                                    tableAliasMap.put(strTables_tmp[1].trim(),
                                            strTables_tmp[0].trim());
                                    aliasName = strTables_tmp[0].trim();
                                }
                            }
                        } else {
                            tableList.add(trimmedTable);
                        }

                    }
                }
                if (stemp2.length > 1)
                    parseFMWhereCondition(stemp2[1]);
            }

        }
    }

    /**
     * Method is to construct device SQL based on the appkey / schema
     */
    @Override
    public String constructDeviceSQL(TableMetaData[] tableSchema, String appkeyFileName, List<String> list) {
        loadKeys(tableSchema);
        this.appkey = appkeyFileName;
        this.masterTables = list;

        StringBuilder sql = new StringBuilder(" DELETE FROM ");

        if (tableList.size() > 0) {
            sql.append(this.appkey + "_" + tableList.get(0)).append(" ");
        } else if (tableAliasMap.size() > 0) {
            for (String aliasTable : tableAliasMap.keySet()) {
                sql.append(this.appkey + "_" + tableAliasMap.get(aliasTable));
                sql.append("  AS ");
                sql.append(aliasTable).append(",");
            }
            sql.replace(sql.length() - 1, sql.length(), "");
        }
        sql.append(constructDeviceWhere());

        return sql.toString();

    }


    @Override
    public String constructSyncSql(TableMetaData[] tableSchema, Surrogate surrogate, String appkeyFileName) {

        loadKeys(tableSchema);
        this.appkey = appkeyFileName;
        StringBuilder sql = new StringBuilder("DELETE FROM ");

        if (tableList.size() > 0)
            sql.append(tableList.get(0)).append(" ");

        sql.append(constructDeviceWhere());

        return sql.toString();

    }

}
