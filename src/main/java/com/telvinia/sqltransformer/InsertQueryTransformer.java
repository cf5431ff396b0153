/*
 * Turns an insert statement into an INSERT for the device tables or for sync, pairing each column
 * with the value at the same index. parseFMSQL marks the transformer as an insert, compiles the
 * statement through the base parser and runs the compiled codes once; the column, value and table
 * lists read later must be filled by then. constructDeviceSQL writes each foreign key twice and
 * adds an AF_IS_MODIFIED flag. constructSyncSql keeps the given columns and replaces foreign key
 * values with results of surrogate lookups.
 */
package com.telvinia.sqltransformer;

import com.telvinia.dbapi.Surrogate;
import com.telvinia.dbapi.TableMetaData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * This class is to convert FM Insert query to Device compatible query.
 *
 */

public class InsertQueryTransformer extends QueryTransformer {

    private String insertValues = null;

    public InsertQueryTransformer() {
        insertValues = "";
    }

    /**
     * Method is used to parse FM SQL and interpret datasource and list of
     * columns used in SQL
     *
     * @param sql
     */
    @Override
    public void parseFMSQL(String sql) {

        // isInsert is set before parsing; constructQry then runs the codes once and its returned
        // string is discarded, so only the effect on this transformer's state remains.
        isInsert = true;
        parse(sql);
        constructQry();

    }

    @Override
    public String constructDeviceSQL(TableMetaData[] tableSchema,
                                     String appkeyFileName, List<String> masterTables) {

        loadKeys(tableSchema);
        this.appkey = appkeyFileName;

        // Without columns the stored fmSQL is returned, which is empty unless setFmSQL was called.
        if (columnList.size() > 0) {

            // The first recorded table is the target, and valueList needs an entry for every
            // column, matched through counter.
            String to_table_name = tableList.get(0);
            String curDeviceFieldName;
            String curDeviceFieldValue;
            int counter = 0;

            StringBuilder clm_sql = new StringBuilder("INSERT INTO ");
            StringBuilder val_sql = new StringBuilder();

            clm_sql.append(appkeyFileName + "_" + to_table_name);
            clm_sql.append("(");

            for (String s_column : columnList) {

                curDeviceFieldName = getDeviceForeignKey(to_table_name, s_column);
                curDeviceFieldValue = valueList.get(counter);

                // For a foreign key both columns are written: the given column with the text after
                // the colon, then the key column with a looked-up value. Example: CustId with
                // 'AF[[12:C7]]AF' and key AF_CustId adds CustId = 'C7', then AF_CustId.
                if (curDeviceFieldName.trim().length() > 0) {

                    curDeviceFieldValue = getFMPKValueFromString(valueList.get(counter));
                    clm_sql.append(s_column).append(",");
                    val_sql.append(curDeviceFieldValue).append(",");
                    s_column = curDeviceFieldName;
                    String curValue = getDeviceForeignKeyValue(curDeviceFieldName, appkeyFileName + "_" + to_table_name, curDeviceFieldValue);
                    // Any non-null lookup result wins, including the empty string returned when
                    // the lookup throws; a null result falls back to the surrogate pattern check,
                    // and if that fails too the key column keeps 'C7'.
                    if (curValue != null) {
                        curDeviceFieldValue = curValue;

                    } else if (Surrogate.isSurrogateKeyPatternMatches(valueList.get(counter))) {
                        // the parent has no server key yet: its device key
                        curDeviceFieldValue = getDevicePKValueFromString(valueList.get(counter), to_table_name, s_column, masterTables, "");
                    }

                }
                clm_sql.append(s_column).append(",");
                val_sql.append(curDeviceFieldValue).append(",");
                counter += 1;
            }

            // Every column already ends with a comma, so the flag closes the list: INSERT INTO
            // app1_Orders(Name,CustId,AF_CustId,AF_IS_MODIFIED) VALUES ('Bob','C7',<key>,'true').
            clm_sql.append("AF_IS_MODIFIED");
            val_sql.append("'true'");

            clm_sql.append(") VALUES (").append(val_sql).append(")");

            return clm_sql.toString();
        } else {

            return getFmSQL();
        }
    }


    @Override
    public String constructSyncSql(TableMetaData[] tableSchema, Surrogate surrogateObj, String appkeyFileName) {

        loadKeys(tableSchema);
        this.appkey = appkeyFileName;
        // A fresh empty list means getDevicePKValueFromString adds the appkey prefix to every
        // table name.
        masterTables = new ArrayList<String>();
        if (columnList.size() > 0) {

            String to_table_name = tableList.get(0);
            String new_field_name;
            String new_field_value;
            int counter = 0;

            StringBuilder clm_sql = new StringBuilder("INSERT INTO ");
            StringBuilder val_sql = new StringBuilder();

            clm_sql.append(to_table_name);
            clm_sql.append("(");

            for (String str_Column : columnList) {

                new_field_name = getDeviceForeignKey(to_table_name, str_Column);
                new_field_value = valueList.get(counter);

                if (new_field_name.trim().length() > 0) {

                    // The value is first translated by getDevicePKValueFromString; the parent row
                    // holding that key then supplies its column named by "to" without AF_.
                    new_field_value = getDevicePKValueFromString(valueList.get(counter), to_table_name, str_Column, masterTables, "");
                    try {
                        JSONObject foreignMap = surrogateObj.getForeignKeyParameters(appkeyFileName + "_" + to_table_name, new_field_name);
                        String lookupKey = getFMKey(foreignMap.getString("to"));
                        String queryString = "Select " + lookupKey + " from " + foreignMap.getString("table") + " where " + foreignMap.getString("to")
                                + "=" + new_field_value;
                        new_field_value = surrogateObj.getResult(queryString, lookupKey);
                    } catch (Exception e) {
                        // After an exception the translated value is kept.
                        e.printStackTrace();
                    }
                    // A null lookup falls back to the raw input value; anything else, including a
                    // kept translation, is wrapped in quotes.
                    if (new_field_value == null && valueList.get(counter) != null) {
                        new_field_value = valueList.get(counter);

                    } else {
                        new_field_value = "'" + new_field_value + "'";

                    }


                }
                clm_sql.append(str_Column).append(",");
                val_sql.append(new_field_value).append(",");
                counter += 1;
            }

            // Drops the trailing comma from both lists; an insert without columns returns an empty
            // string instead.
            clm_sql.replace(clm_sql.length() - 1, clm_sql.length(), "");
            val_sql.replace(val_sql.length() - 1, val_sql.length(), "");
            clm_sql.append(") VALUES (").append(val_sql).append(")");
            return clm_sql.toString();

        } else
            return "";
    }


}
