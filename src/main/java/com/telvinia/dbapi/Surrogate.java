package com.telvinia.dbapi;

import com.telvinia.AFObject;
import com.telvinia.sqltransformer.QueryTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Surrogate {
    protected SQLiteDatabase conn = null;
    /**
     * Set by subclasses while revising a query; null until then, so getTableName must follow a
     * revise call.
     */
    protected QueryTransformer queryTransformer = null;

    public SQLiteDatabase getConnection() {
        return conn;
    }

    public void setConnection(SQLiteDatabase connection) {
        conn = connection;
    }

    public TableMetaData[] getMetaData(List<String> tmDevice, String tablePrefix,List<String> fmTableList) throws Exception {
        TableMetaData[] tmd = new TableMetaData[tmDevice.size()];
        Iterator<String> i = tmDevice.iterator();
        int count = 0;

        while (i.hasNext()) {
            String tableName = i.next();
            // A table is read as tablePrefix_table unless it is in fmTableList: prefix "S" and
            // tables ["T","U"] with fmTableList ["U"] read S_T and U, while the stored table names
            // stay unprefixed.
            String deviceTableName = tablePrefix + "_" + tableName;
            if (fmTableList.contains(tableName)) {
                deviceTableName = tableName;

            }

            tmd[count] = new TableMetaData();
            tmd[count].setTableName(tableName);
            tmd[count].setPrimaryKey(getPrimaryKey(deviceTableName));
            tmd[count].setForeignKeys(getForeignKeys(deviceTableName));
            count++;
        }
        return tmd;
    }

    public String getPrimaryKey(String tableName) throws Exception {
        String pk = null;
        Cursor cursor = null;
        tableName = tableName.trim();
        // Only the first word is kept, so an aliased name such as "orders o" is read as "orders".
        if (tableName.contains(Constant.SPACE)) {
            tableName = tableName.split(Constant.SPACE)[0];
        }

        try {
            cursor = conn.rawQuery("PRAGMA table_info( " + tableName + " )", null);
            int pkIndex = cursor.getColumnIndex(Constant.IS_PK_FIELD_NAME);
            int nameIndex = cursor.getColumnIndex(Constant.PK_FIELD_NAME);
            cursor.moveToFirst();

            if (cursor != null) {
                do {

                    // table_info gives each key column its 1-based position in the primary key, so
                    // only the first column of a composite key is returned, and null when there is
                    // no key.
                    if (cursor.getInt(pkIndex) == 1) {
                        pk = cursor.getString(nameIndex);
                    }
                } while (cursor.moveToNext());

            }

        } catch (Exception e) {
            // Errors are logged, not thrown, and the key found so far, or null, is returned.
            AFObject.log( "Surrogate getPrimaryKey=" + e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return pk;
    }

    public String[] getForeignKeys(String tableName) throws Exception {
        ArrayList<String> al = getForeignKeysList(tableName);
        return al.toArray(new String[al.size()]);
    }

    public ArrayList<String> getForeignKeysList(String tableName) throws Exception {
        ArrayList<String> foreignKeys = new ArrayList<String>();
        Cursor cursor = null;
        tableName = tableName.trim();
        if (tableName.contains(Constant.SPACE)) {
            tableName = tableName.split(Constant.SPACE)[0];
        }

        try {
            cursor = conn.rawQuery("PRAGMA foreign_key_list( " + tableName + " )", null);
            int fk = 0;
            if (cursor.getCount() > 0) {
                // Collects the "from" value of each foreign_key_list row, which is the local
                // column, in SQLite's order; a table without foreign keys gives an empty list.
                fk = cursor.getColumnIndex(Constant.FK_FIELD_NAME);
                cursor.moveToFirst();
                if (cursor != null) {
                    do {
                        foreignKeys.add(cursor.getString(fk));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            // Any failure becomes an exception naming the table; the original message is dropped.
            throw new Exception("Check Table Name :'" + tableName + "'");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return foreignKeys;
    }

    public JSONObject getForeignKeyParameters(String tableName, String foreignKeyValue) throws Exception {
        JSONObject fkObject = new JSONObject();
        Cursor cursor = null;

        tableName = tableName.trim();
        if (tableName.contains(Constant.SPACE)) {
            tableName = tableName.split(Constant.SPACE)[0];
        }

        try {
            cursor = conn.rawQuery("PRAGMA foreign_key_list( " + tableName + " )", null);
            int fk = 0;
            int tableFk = 0;
            int foreignKey = 0;
            if (cursor.getCount() > 0) {
                fk = cursor.getColumnIndex(Constant.FK_FIELD_NAME);
                tableFk = cursor.getColumnIndex("table");
                foreignKey = cursor.getColumnIndex("to");
                cursor.moveToFirst();
                if (cursor != null) {
                    do {
                        String value = cursor.getString(fk);
                        // Exact, case-sensitive match on the local column; the first match fills
                        // from, table and to, and no match leaves the object empty.
                        if (value.equals(foreignKeyValue)) {
                            fkObject.put("from", value);
                            fkObject.put("table", cursor.getString(tableFk));
                            fkObject.put("to", cursor.getString(foreignKey));
                            break;
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            throw new Exception("Check Table Name :'" + tableName + "'");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return fkObject;
    }

    public JSONArray getForeignKeys(String tableName, AFDBApiWrapper wrapper)
            throws Exception {
        try {

            // Errors are not thrown here: doExecute returns them inside the array as an object
            // with error and msg.
            JSONArray resultFromDevice = wrapper.doExecute(
                    Constant.SELECT, "PRAGMA foreign_key_list("
                            + tableName + ")", null);
            AFObject.log( "Pragma result:" + resultFromDevice);
            return resultFromDevice;

        }

        catch (Exception e) {
            throw e;
        }

    }

    public String getResult(String strSQL, String field) throws Exception {
        Cursor cursor = null;

        try {
            cursor = conn.rawQuery(strSQL, null);
            cursor.moveToFirst();
            int rowcount = cursor.getCount();
            // Reads the named column of the first row only; no rows gives null.
            if (rowcount > 0) {
                int pk = cursor.getColumnIndex(field);
                String result = cursor.getString(pk);
                cursor.close();
                return result;
            }
        } catch (Exception e) {
            throw e;
        }
        cursor.close();
        return null;
    }

    /**
     * Same split as the wrapper's helper: "AF_ORDER_ID" gives "ORDER_ID".
     */
    public String getFMPrimaryKey(String pStrKey) {
        return pStrKey.split(Constant.COLUMN_PREFIX)[1];
    }

    public String getFMForiegnKey(String fmKey) {
        return fmKey.split(Constant.COLUMN_PREFIX)[1];

    }

    // For now consider only select from clause
    public String getTableNameFromSQL(String sql) {
        // Splits on lowercase "from" and "where" only: "select * from orders o where id=1" gives
        // "orders"; an uppercase FROM leaves one piece and index 1 throws.
        return sql.split("from")[1].split("where")[0].trim().split(" ")[0].trim();
    }

    /**
     * Will get the FM primary key value from the surrogate key string
     *
     * @param surrogateKeyPattern
     * @return the FM key, an empty string if it is missing, or the input if
     *         it is not a surrogate key
     * @see #createSurrogateKeyPattern
     */
    public static String getFMPKValueFromString(String surrogateKeyPattern) {
        String key = surrogateKeyPattern;
        // The markers and colon need only be present somewhere, in any order. "AF[[12:345]]AF"
        // gives "345"; "AF[[12:]]AF" gives "" because split drops trailing empty strings.
        if (surrogateKeyPattern.contains("AF[[")
                && surrogateKeyPattern.contains("]]AF")
                && surrogateKeyPattern.contains(":")) {
            surrogateKeyPattern = surrogateKeyPattern.replace("AF[[", "");
            surrogateKeyPattern = surrogateKeyPattern.replace("]]AF", "");

            String keyValues[] = surrogateKeyPattern.split(":");
            if (keyValues.length > 1) {
                // Get the FM key from array
                key = keyValues[1];
            } else {
                key = "";
            }

        }
        return key;
    }

    /**
     * Will get the device primary key string from the surrogate key
     *
     * @param surrogateKeyPattern
     * @return the device key, or the input if it is not a surrogate key
     * @see #createSurrogateKeyPattern
     */
    public static String getDevicePKValueFromString(String surrogateKeyPattern) {
        String key = surrogateKeyPattern;
        if (surrogateKeyPattern.contains("AF[[")
                && surrogateKeyPattern.contains("]]AF")
                && surrogateKeyPattern.contains(":")) {
            surrogateKeyPattern = surrogateKeyPattern.replace("AF[[", "");
            surrogateKeyPattern = surrogateKeyPattern.replace("]]AF", "");

            // "AF[[12:345]]AF" gives "12"; "AF[[:345]]AF" gives an empty string.
            String keyValues[] = surrogateKeyPattern.split(":");

            // Get the device key from array
            key = keyValues[0];
        }
        return key;
    }

    /**
     * Will check if the supplied value is in the surrogate key pattern
     *
     * @param surrogateKeyPattern Surrogate key that contains the FM key and the
     *                            device key
     * @return true if it matches the surrogate key pattern
     */
    public static boolean isSurrogateKeyPatternMatches(String surrogateKeyPattern) {
        boolean result = false;
        // Only checks that the markers and a colon appear, so a string such as "x]]AF:AF[[" also
        // matches.
        if (surrogateKeyPattern.contains("AF[[")
                && surrogateKeyPattern.contains("]]AF")
                && surrogateKeyPattern.contains(":")) {

            result = true;
        }
        return result;
    }

    /**
     * Creates the surrogate key pattern
     *
     * @param deviceKey
     * @param FMKey
     * @return surrogate key pattern
     */
    public static String createSurrogateKeyPattern(String deviceKey, String FMKey) {

        // A colon inside deviceKey breaks the round trip: keys "a:b" and "c" give "AF[[a:b:c]]AF",
        // whose FM value reads back as "b".
        return "AF[[" + deviceKey + ":"
                + FMKey + "]]AF";

    }

    public String getTableName() {
        String tableName = null;
        List<String> tableList = queryTransformer.getTableList();
        // Returns the first table of the last parsed query, or null if it listed none.
        if (tableList.size() > 0) {
            tableName = tableList.get(0);
        }
        return tableName;
    }

    protected abstract String[] getTableList(String fmSQL) throws Exception;

    /**
     * In the insert and delete subclasses this parses the query, loads metadata for its tables and
     * returns the transformer's device SQL; reviseSyncSql does the same with every table prefixed
     * and the transformer marked as sync.
     */
    abstract public String reviseSQL(String sql, String tablePrefix,List<String> tableListWithoutPrefix) throws Exception;

    abstract public String reviseSyncSql(String sql, String tablePrefix) throws Exception;

    abstract public String forwardSQL(String sql) throws Exception;

    protected abstract HashMap<String, String> getWhere(String whereConditions) throws Exception;

    protected abstract HashMap<String, String> getValues(String sql) throws Exception;

}
