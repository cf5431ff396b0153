/*
 * Holds the shared state and helpers that subclasses such as the insert and delete transformers
 * use to turn a parsed statement into SQL for the device tables or for sync. Text is compiled by
 * parse, parseUpdate or parseFMWhereCondition into codes. constructQry or constructDeviceWhere
 * then executes each code with this transformer as its argument and takes the result from the top
 * of the operand stack. loadKeys must run before any key check, and surrogate must be set before
 * the value translations that query it. appkey is static, so every instance reads the value
 * assigned last.
 */
package com.telvinia.sqltransformer;

import com.telvinia.afengine.utils.StringUtil;
import com.telvinia.dbapi.Surrogate;
import com.telvinia.dbapi.TableMetaData;
import com.telvinia.lex.OP;
import com.telvinia.lex.Parser;
import com.telvinia.lex.ValueObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class QueryTransformer {


    /**
     * Per table name, maps each foreign key with every "AF_" removed to the key name as declared
     * in the schema; only loadKeys fills it.
     */
    protected Map<String, Map<String, String>> fkeyMap = null;
    /**
     * Per table name, the trimmed primary key as declared; isPrimaryKey compares it with "AF_"
     * plus a column name.
     */
    protected Map<String, String> pkeyMap = null;
    /**
     * Maps alias to table name; when non-empty it takes precedence over tableList in getTableList.
     */
    protected Map<String, String> tableAliasMap = null;
    /**
     * Table names in the order they were added; several methods read index 0 as the main table, so
     * calls that reach those reads need at least one entry.
     */
    protected List<String> tableList = null;

    /**
     * Tables that getDevicePKValueFromString leaves without the appkey prefix when a caller passes
     * this list.
     */
    protected List<String> masterTables = null;
    protected String fmSQL = "";
    protected String deviceSQL = "";
    private List<Map<String, String>> whereMapList = null;
    /**
     * Compiled instructions from the last successful parse; only the first count entries are
     * executed.
     */
    private OP[] codes = null;
    /**
     * Changed only by push and pop, so sp, the next free slot, stays equal to the list size.
     */
    private List<ValueObject> stack = new ArrayList<ValueObject>();
    private int sp = 0;
    private int count = 0;
    /**
     * Passed to the Parser in parse and parseUpdate; it makes formatColumns use
     * formulateColumnsync and makes getTableName skip the appkey prefix.
     */
    public boolean isSyncSql = false;
    /**
     * Answers key lookups; when it is null, the methods that query it end in their exception
     * handlers.
     */
    public Surrogate surrogate = null;


    /**
     * Insert columns and values, matched by index; loadColumns and loadValues only append to them.
     */
    protected List<String> columnList = null;
    protected List<String> valueList = null;
    /**
     * Static, so a subclass's construct method assigning it changes the prefix for every
     * transformer.
     */
    protected static String appkey;
    protected boolean isInsert = false;

    /**
     * Package-private, so only classes in this package can call it; all maps and lists start empty
     * rather than null.
     */
    QueryTransformer() {
        fkeyMap = new HashMap<String, Map<String, String>>();
        pkeyMap = new HashMap<String, String>();
        tableAliasMap = new HashMap<String, String>();
        tableList = new ArrayList<String>();
        whereMapList = new ArrayList<Map<String, String>>();
        columnList = new LinkedList<String>();
        valueList = new LinkedList<String>();
        masterTables = new ArrayList<String>();
    }

    /**
     * This method is used to parse filemaker where condition and to interpret
     * in to Bytecode
     *
     * @param whereCondition filemaker where condition
     * @throws IllegalArgumentException with the parser's error when the condition does not parse,
     *                                  so a statement never loses its where condition
     */
    public void parseFMWhereCondition(String whereCondition) {
        // Replaces any earlier codes; unlike parse and parseUpdate, this Parser is not given
        // isSyncSql.
        Parser parser = new Parser(whereCondition);
        if (parser.parse()) {
            codes = parser.getCodes();
            count = parser.getCodeCount();
        } else {
            throw new IllegalArgumentException(parser.getError());
        }
    }

    /**
     * This method is used to interpret fileamker where condition based on the
     * device schemas
     *
     * @return string
     */
    public String constructDeviceWhere() {

        // Each code receives this transformer and can reach push, pop and the helpers below;
        // whatever is left on top of the stack becomes the condition, and an empty stack means no
        // WHERE clause.
        for (int x = 0; x < count; x++)
            codes[x].execute(this);

        if (stack.size() > 0)
            return " where " + this.pop().toString();
        else
            return "";
    }

    public void parse(String source) {
        Parser parser = new Parser(source);
        parser.setSyncSql(isSyncSql);
        // A failed parse raises nothing and keeps the previous codes; on a fresh transformer count
        // stays 0, so constructQry then returns an empty string.
        if (parser.parse()) {
            codes = parser.getCodes();
            count = parser.getCodeCount();
        }

    }


    public void parseUpdate(String source) {
        // This Parser also receives the transformer itself, and a parse failure throws
        // IllegalArgumentException with the parser's error.
        Parser parser = new Parser(source, this);
        parser.setSyncSql(isSyncSql);
        if (parser.parse()) {
            codes = parser.getCodes();
            count = parser.getCodeCount();
        } else {
            throw new IllegalArgumentException(parser.getError());
        }
    }

    /**
     * Construct Qry at the End
     */
    public String constructQry() {
        // Same execution as constructDeviceWhere, but the top operand is returned without a WHERE
        // prefix.
        for (int x = 0; x < count; x++)
            codes[x].execute(this);

        if (stack.size() > 0)
            return this.pop().toString();
        else
            return "";
    }

    /**
     * Method is used to clear all the instance members.
     */
    public void clear() {

        // Only these four references are nulled; lists, codes and stack remain, and later calls
        // that touch the nulled fields throw NullPointerException.
        if (fkeyMap != null) fkeyMap = null;
        if (pkeyMap != null) pkeyMap = null;
        if (tableAliasMap != null) tableAliasMap = null;
        if (tableList != null) tableList = null;
    }

    /**
     * Parses the FM SQL
     *
     * @param sql
     */
    public abstract void parseFMSQL(String sql);

    public abstract String constructDeviceSQL(TableMetaData[] tableSchemas, String appkey, List<String> masterTables);


    public abstract String constructSyncSql(TableMetaData[] tableSchemas, Surrogate surrogateObj, String appkey);


    /**
     * Loads all the foreign key details in to fkeyMap.
     */
    public void loadKeys(TableMetaData[] lstTableSchemas) {

        // Example: a schema " Orders " with primary key AF_OrderId and foreign key AF_CustId
        // yields pkeyMap {Orders=AF_OrderId} and fkeyMap {Orders={CustId=AF_CustId}}. Earlier
        // tables stay, a repeated table is replaced, and replace removes every AF_ in a key, not
        // only a leading one.
        for (TableMetaData tableSchemas : lstTableSchemas) {

            String tableName = tableSchemas.getTableName().trim();

            pkeyMap.put(tableName, tableSchemas.getPrimaryKey().trim());

            String[] foreignkeys = tableSchemas.getForeignKeys();
            Map<String, String> tempMap = new HashMap<String, String>();
            for (String key : foreignkeys) {
                tempMap.put(key.trim().replace("AF_", ""), key.trim());
            }

            fkeyMap.put(tableName, tempMap);
        }
    }

    /**
     * Method checks if provided field name is foreign key and returns only if
     * it is foreign key and returns empty string.
     *
     * @param tableName table name to check
     * @param fieldName field name to check
     * @return device foreign key string
     */
    public String getDeviceForeignKey(String tableName, String fieldName) {

        // Returns "" for an unknown table or column, which callers detect with trim().length() >
        // 0; with the map above, (Orders, CustId) gives AF_CustId, while (Orders, AF_CustId) gives
        // "".
        Map<String, String> tableMap = fkeyMap.get(tableName.trim());

        if (tableMap != null) {
            if (tableMap.containsKey(fieldName.trim()))
                return tableMap.get(fieldName.trim());
        }
        return "";

    }

    public boolean isPrimaryKey(String tableName, String fieldName) {

        String fkey = pkeyMap.get(tableName.trim());

        if (fkey != null) {
            // The stored key must equal "AF_" plus the trimmed field, ignoring case: with
            // AF_OrderId stored, orderid is true and AF_OrderId is false; an unknown table gives
            // false.
            if (fkey.equalsIgnoreCase("AF_" + fieldName.trim()))
                return true;
        }

        return false;


    }

    /**
     * @param table_name String
     * @return Primary key for the mentioned table.
     */
    public String getPrimaryKey(String table_name) {

        // Returns null for a table loadKeys has not seen.
        return pkeyMap.get(table_name.trim());

    }

    public boolean isForeignKey(String tableName, String fieldName) {

        Map<String, String> tableMap = fkeyMap.get(tableName.trim());
        // Uses the same map keys as getDeviceForeignKey, so the column name is expected without
        // AF_.
        if (tableMap != null && tableMap.keySet().contains(fieldName.trim()))
            return true;

        return false;
    }

    /**
     * Method is to construct sub query string
     *
     * @param deviceField
     * @param tableName
     * @param value
     * @return
     */
    public String getSubQuery(String deviceField, String tableName,
                              String value, String deviceTableFKey) {

        // The value goes in as given, without quoting: (AF_Id, app1_Cust, 'C7', Id) gives (SELECT
        // Id FROM app1_Cust WHERE AF_Id ='C7').
        return "(SELECT " + deviceTableFKey + " FROM " + tableName + " WHERE "
                + deviceField + " =" + value + ")";
    }

    /**
     * @return the fkeyMap
     */
    public Map<String, Map<String, String>> getForeignKeyMap() {
        // Returns the live map, so a caller's changes affect later lookups.
        return fkeyMap;
    }

    /**
     * @return the pkeyMap
     */
    public Map<String, String> getPrimarykeyMap() {
        return pkeyMap;
    }

    /**
     * @return the tableAliasMap
     */
    public Map<String, String> getTableAliasMap() {
        return tableAliasMap;
    }

    /**
     * This method returns if any table alias is used its values otherwise the
     * tablelist actual table names used in FM SQL
     *
     * @return List containing table names.
     */
    public List<String> getTableList() {

        List<String> tables = null;

        // Aliases win over tableList. HashMap.values() is not a List, so it is copied in hash
        // order rather than statement order; tableList is returned itself, not a copy, and with
        // neither aliases nor tables the result is null.
        if (tableAliasMap != null && tableAliasMap.size() > 0) {
            Collection<String> tableCollection = tableAliasMap.values();
            if (!(tableCollection instanceof List<?>)) {
                tables = new ArrayList<>(tableCollection);
            } else {
                tables = (List<String>) tableCollection;
            }
        } else if (tableList.size() > 0) {
            tables = tableList;
        }

        return tables;

    }

    public String getFmSQL() {
        return fmSQL;
    }

    public void setFmSQL(String fmSQL) {
        this.fmSQL = fmSQL;
    }

    public String getDeviceSQL() {
        return deviceSQL;
    }

    public void setDeviceSQL(String deviceSQL) {
        this.deviceSQL = deviceSQL;
    }

    @Override
    public String toString() {
        return "[fmSQL    = " + fmSQL + "]\n" + "[deviceSQL= " + deviceSQL
                + "]";
    }

    public static String checkQuote(String s) {

        // Adds a quote only to a side that lacks one: abc and 'abc both become 'abc', and an empty
        // string becomes ''. A lone ' starts and ends with a quote and is returned unchanged; null
        // input throws.
        if (!s.startsWith("'") && s.length() >= 1) {
            s = "'" + s;
        }

        if (!s.endsWith("'") && s.length() >= 1) {
            s = s + "'";
        }

        if (s.length() == 0)
            s = "''";

        return s;
    }

    /**
     * Turns a value for a key column into a quoted key or a subquery. A marked value
     * AF[[first:second]]AF keeps its first part; other values, and every IN or NOT IN value, are
     * looked up instead. Any exception caught here returns the input quoted.
     */
    public String getDevicePKValueFromString(String curFileMakerValue,
                                             String tableName, String columnName, List<String> tableNameList,
                                             String operator) {

        String ret_val = "";

        try {

            // With appkey app1, Cust becomes app1_Cust unless the name already has the prefix or
            // is in the passed list.
            if (!tableName.startsWith(appkey + "_") && !tableNameList.contains(tableName)) {
                tableName = appkey + "_" + tableName;
            }

            // The marked form needs all of "AF[[", "]]AF" and ":"; IN and NOT IN always take this
            // branch, even for marked values.
            if (!curFileMakerValue.contains("AF[[") || !curFileMakerValue.contains("]]AF")
                    || !curFileMakerValue.contains(":") || operator.equals("IN")
                    || operator.equals("NOT IN")) {

                if (operator.equals("IN") || operator.equals("NOT IN")) {

                    // A list like 'AF[[1:A]]AF','AF[[2:B]]AF' loses markers and quotes, and each
                    // item keeps the text after its last colon, giving A,B; a value starting with
                    // SELECT is left as a subquery.
                    if (!curFileMakerValue.trim().toUpperCase().startsWith("SELECT ")) {

                        String[] valPart = curFileMakerValue.split(",");
                        List<String> fmKeys = new ArrayList<>();
                        for (String part : valPart) {
                            part = part.replace("'AF[[", "").replace("AF[[", "");
                            part = part.replace("]]AF'", "").replace("]]AF", "");
                            String[] valPart1 = part.split(":");
                            fmKeys.add(valPart1[valPart1.length - 1]);
                        }
                        curFileMakerValue = StringUtil.join(fmKeys, ",");
                    }
                    // Returned at once and unquoted, so the list is resolved when the outer
                    // statement runs: select AF_Id from app1_Cust where Id IN (A,B).
                    String qryForId = "select AF_" + columnName + " from " + tableName + " where " + columnName
                            + " IN (" + curFileMakerValue + ")";
                    return qryForId;
                }

                String qryForId = "select AF_" + columnName + " from " + tableName + " where " + columnName
                        + " = " + curFileMakerValue;
                // For a foreign key the parent's "to" column is aliased to AF_<column>, so
                // getResult reads the result under the same name in both query forms.
                JSONObject parent = surrogate.getForeignKeyParameters(tableName, "AF_" + columnName);
                if (parent.has("table")) {
                    // a foreign key: the device key of the parent row that has this server key
                    qryForId = "select " + parent.getString("to") + " AF_" + columnName + " from " + parent.getString("table")
                            + " where " + getFMKey(parent.getString("to")) + " = " + curFileMakerValue;
                }
                ret_val = surrogate.getResult(qryForId, "AF_" + columnName);

                // With no result, the query itself is returned in parentheses for the database to
                // resolve, skipping checkQuote.
                if (ret_val == null) {
                    ret_val = "(" + qryForId + ")";
                    return ret_val;
                }

            } else {


                curFileMakerValue = curFileMakerValue.replace("'AF[[", "").replace("AF[[", "");
                curFileMakerValue = curFileMakerValue.replace("]]AF'", "").replace("]]AF", "");
                // Example: 'AF[[12:C7]]AF' becomes 12:C7 and then 12, which checkQuote turns into
                // '12'.
                curFileMakerValue = curFileMakerValue.split(":")[0]; // removing text after :

                ret_val = curFileMakerValue;

            }

            // checkQuote never returns an empty string, so neither does this method; an empty
            // lookup result becomes ''.
            ret_val = checkQuote(ret_val);

        } catch (Exception e) {

            // Covers a null surrogate and JSON lookup errors such as a missing "to" key.
            ret_val = checkQuote(curFileMakerValue);

        }
        return ret_val;
    }

    public String getDeviceForeignKeyValue(String deviceColName, String tableName, String fieldMakerValue) {

        String dpk = "";

        try {

            // Looks up the parent row whose key, the "to" name without AF_, equals the quoted
            // value, and returns that row's "to" column: to=AF_CustId, table=app1_Cust, value C7
            // give select AF_CustId from app1_Cust where CustId='C7'.
            JSONObject foriegnMap = surrogate.getForeignKeyParameters(tableName, deviceColName);

            String lookupKey = foriegnMap.getString("to");
            String fmLookupKey = getFMKey(lookupKey);

            String queryString = "select " + foriegnMap.getString("to") + " from " + foriegnMap.getString("table")
                    + " where " + fmLookupKey + "=" + checkQuote(fieldMakerValue);
            dpk = surrogate.getResult(queryString, lookupKey);


        } catch (Exception e) {
            // After an exception the result is the empty string, which is not null.
            e.printStackTrace();
        }
        return dpk;
    }



    /**
     * Keeps the part after the colon: 'AF[[12:C7]]AF' gives 'C7', and a:b:c keeps only b. For
     * AF[[12:]]AF, split drops the trailing empty string, leaving just 12, so the result is ''.
     * Unmarked values are only quoted.
     */
    public static String getFMPKValueFromString(String curDeviceValue) {

        String ret_val;


        if (!curDeviceValue.contains("AF[[") || !curDeviceValue.contains("]]AF")
                || !curDeviceValue.contains(":")) {
            ret_val = curDeviceValue;
        } else {
            curDeviceValue = curDeviceValue.replace("'AF[[", "").replace("AF[[", "");
            curDeviceValue = curDeviceValue.replace("]]AF'", "").replace("]]AF", "");
            String[] listString = curDeviceValue.split(":");
            curDeviceValue = listString.length > 1 ? listString[1] : "";

            ret_val = curDeviceValue;
        }
        ret_val = checkQuote(ret_val);

        return ret_val;
    }

    public String getFMKey(String fmkey) {

        // Removes every AF_: AF_CustId becomes CustId.
        fmkey = fmkey.replace("AF_", "");
        return fmkey;
    }

    public void push(ValueObject ot) {
        // Pairs with pop to keep sp equal to the list size; pop on an empty stack throws
        // IndexOutOfBoundsException.
        stack.add(sp++, ot);
    }

    public ValueObject pop() {
        return stack.remove(--sp);
    }

    public String formatColumns(String columnA, String columnB, String action) {

        // The only place where isSyncSql chooses between the two column builders.
        if (isSyncSql) {
            return formulateColumnsync(columnA, columnB, action);
        } else {
            return formulateColumn(columnA, columnB, action);
        }
    }

    /**
     * Method is to set up where condition with more than one column.
     *
     * @param columnA String
     * @param columnB String
     * @return String
     */

    public String formulateColumn(String columnA, String columnB, String action) {

        // Builds one comparison for the device tables: the left column is renamed to its key name,
        // and the right side is either a renamed column reference or a translated, quoted value.
        boolean isMatch = false;

        // Under IN, a left operand with a space, such as Status NOT, is read as NOT IN on its
        // first word; any further words are dropped.
        if (action.equals("IN")) {

            String columnAarray[] = columnA.split(" ");

            if (columnAarray.length > 1) {
                action = "NOT IN";
                columnA = columnAarray[0];
            }

        }

        String[] strColumnSplit = columnA.split("\\.");
        String tableColumnValue = strColumnSplit[0];
        String originalColumnA = strColumnSplit[0];
        String strTableAliasName = "";
        String curDeviceFieldvalue = "";
        // For alias.column the alias resolves through tableAliasMap, then tableList, and the
        // prefix text is kept in the output; an unknown prefix leaves the table empty, so the
        // column stays unchanged.
        if (strColumnSplit.length > 1) {
            originalColumnA = strColumnSplit[1];
            if (tableAliasMap.containsKey(strColumnSplit[0].trim())) {
                strTableAliasName = tableAliasMap.get(strColumnSplit[0].trim());
            } else if (tableList.contains(strColumnSplit[0].trim())) {
                strTableAliasName = strColumnSplit[0].trim();
            }
            // Example with alias o for Orders: o.CustId becomes o.AF_CustId, and the primary key
            // o.OrderId becomes o.AF_OrderId.
            if (!isPrimaryKey(strTableAliasName, strColumnSplit[1].trim())) {
                String deviceFieldName = getDeviceForeignKey(strTableAliasName, strColumnSplit[1]);
                if (deviceFieldName.trim().length() > 0) {
                    tableColumnValue += "." + deviceFieldName;
                } else {
                    tableColumnValue += "." + strColumnSplit[1].trim();
                }
            } else if (isPrimaryKey(strTableAliasName, strColumnSplit[1].trim())) {
                tableColumnValue += ".AF_" + strColumnSplit[1].trim();
            }

        } else {

            originalColumnA = strColumnSplit[0];
            // An unqualified column belongs to tableList.get(0), which throws if no table has been
            // recorded.
            strTableAliasName = tableList.get(0);
            if (!isPrimaryKey(strTableAliasName, originalColumnA)) {
                String deviceFieldName = getDeviceForeignKey(strTableAliasName, originalColumnA);
                if (deviceFieldName.trim().length() > 0) {
                    tableColumnValue = deviceFieldName;
                } else {
                    tableColumnValue = strColumnSplit[0].trim();

                }
            } else if (isPrimaryKey(strTableAliasName, strColumnSplit[0].trim())) {
                strColumnSplit[0] = ("AF_" + strColumnSplit[0].trim());

                tableColumnValue = strColumnSplit[0];
            }

        }

        strColumnSplit = columnB.split("\\.");

        // A dotted right side that names a known alias or table is a column reference and gets the
        // same renaming; a decimal such as 3.5 matches no table and stays as written.
        if (strColumnSplit.length > 1) {

            String tableName = strColumnSplit[0];
            String columnName = strColumnSplit[1];
            String verifiedTableName = "";


            if (tableAliasMap.containsKey(tableName.trim())) {
                verifiedTableName = tableAliasMap.get(tableName.trim());
                isMatch = true;
            } else if (tableList.contains(tableName.trim())) {
                verifiedTableName = tableName.trim();
                isMatch = true;
            }
            if (isMatch) {
                String curDeviceFieldN = getDeviceForeignKey(verifiedTableName, columnName);
                if (curDeviceFieldN.trim().length() > 0)
                    columnB = tableName + "." + curDeviceFieldN;
                else if (isPrimaryKey(verifiedTableName, columnName.trim()))
                    columnB = tableName + ".AF_" + columnName.trim();
            }

        } else {
            if (strTableAliasName.trim().length() == 0)
                strTableAliasName = tableList.get(0);

            // Only key columns have their value translated, and that translation is never empty,
            // so it is always used; other values are quoted except in IN lists.
            if (isPrimaryKey(strTableAliasName, originalColumnA) || isForeignKey(strTableAliasName, originalColumnA)) {

                curDeviceFieldvalue = getDevicePKValueFromString(columnB, strTableAliasName, originalColumnA, masterTables, action);
            }

            if (curDeviceFieldvalue.trim().length() > 0) {

                columnB = curDeviceFieldvalue;
            } else if (!action.equals("IN") && !action.equals("NOT IN")) {
                columnB = checkQuote(columnB);
            }
        }
        // Worked case: o.CustId = 'AF[[12:C7]]AF' gives o.AF_CustId = '12'. IN lists are wrapped
        // in parentheses, and EXISTS drops the left column, giving " EXISTS (subquery)".
        if (action.equals("IN") || action.equals("NOT IN"))
            return tableColumnValue + " " + action + " (" + columnB + ")";
        if (action.equals("EXISTS"))
            return " " + action + " (" + columnB + ")";
        else
            return tableColumnValue + " " + action + " " + columnB;
    }


    /**
     * Sync variant: column names stay as written except a qualified primary key, which gets AF_,
     * and key values are replaced with values read through surrogate; IN and EXISTS get no special
     * formatting.
     */
    public String formulateColumnsync(String columnA, String columnB, String action) {


        String[] strColumnSplit = columnA.split("\\.");
        String tableColumnValue = strColumnSplit[0];
        String originalColumnA = strColumnSplit[0];
        String strTableAliasName = "";
        String curDeviceFieldvalue = "";
        boolean isMatch = false;

        if (strColumnSplit.length > 1) {
            originalColumnA = strColumnSplit[1];
            if (tableAliasMap.containsKey(strColumnSplit[0].trim())) {
                strTableAliasName = tableAliasMap.get(strColumnSplit[0].trim());
            } else if (tableList.contains(strColumnSplit[0].trim())) {
                strTableAliasName = strColumnSplit[0].trim();
            }
            // curDeviceFieldvalue holds only the column text here, so either branch appends the
            // column as written.
            if (!isPrimaryKey(strTableAliasName, strColumnSplit[1].trim())) {
                curDeviceFieldvalue = strColumnSplit[1];
                if (curDeviceFieldvalue.trim().length() > 0) {
                    tableColumnValue += "." + curDeviceFieldvalue;
                } else {
                    tableColumnValue += "." + strColumnSplit[1].trim();
                }
            } else if (isPrimaryKey(strTableAliasName, strColumnSplit[1].trim())) {
                tableColumnValue += ".AF_" + strColumnSplit[1].trim();

            }
        } else {

            originalColumnA = strColumnSplit[0];
            strTableAliasName = tableList.get(0);
            if (!isPrimaryKey(strTableAliasName, originalColumnA)) {
                if (originalColumnA.trim().length() > 0) {
                    tableColumnValue = originalColumnA;
                } else {
                    tableColumnValue = strColumnSplit[0].trim();
                }
            } else if (isPrimaryKey(strTableAliasName, strColumnSplit[0].trim())) {

                // An unqualified primary key keeps its name without AF_, unlike in
                // formulateColumn.
                tableColumnValue = strColumnSplit[0];
            }

        }

        strColumnSplit = columnB.split("\\.");

        if (strColumnSplit.length > 1) {

            String tableName = strColumnSplit[0];
            String columnName = strColumnSplit[1];
            String verifiedTableName = "";

            if (tableAliasMap.containsKey(tableName.trim())) {
                verifiedTableName = tableAliasMap.get(tableName.trim());
                isMatch = true;
            } else if (tableList.contains(tableName.trim())) {
                verifiedTableName = tableName.trim();
                isMatch = true;
            }
            // A matched alias.column is rebuilt unchanged, and other dotted values stay as
            // written.
            if (isMatch) {
                String curDeviceFieldN = columnName;

                if (curDeviceFieldN.trim().length() > 0)
                    columnB = tableName + "." + curDeviceFieldN;

            }

        } else {
            if (strTableAliasName.trim().length() == 0)
                strTableAliasName = tableList.get(0);
            String keyValue = "";
            if (isPrimaryKey(strTableAliasName, originalColumnA) || isForeignKey(strTableAliasName, originalColumnA)) {

                // The key is translated first, then used in the lookup: by default the value comes
                // from the prefixed table row whose AF_ column equals it; for a foreign key the
                // parent's "to" column is matched, and its AF_-less name is aliased to the left
                // column so getResult finds it.
                keyValue = getDevicePKValueFromString(columnB, strTableAliasName, originalColumnA, masterTables, action);

                try {
                    String queryString = "Select " + tableColumnValue + " from " + appkey + "_" + strTableAliasName + " where AF_" + tableColumnValue + "="
                            + keyValue;
                    JSONObject parent = surrogate.getForeignKeyParameters(appkey + "_" + strTableAliasName, "AF_" + originalColumnA.trim());
                    if (parent.has("table")) {
                        // a foreign key: the server key of the parent row
                        queryString = "Select " + getFMKey(parent.getString("to")) + " " + tableColumnValue + " from "
                                + parent.getString("table") + " where " + parent.getString("to") + "=" + keyValue;
                    }
                    keyValue = surrogate.getResult(queryString, tableColumnValue);
                } catch (Exception e) {
                    // After an exception keyValue still holds the non-empty translation, which is
                    // then used below.
                    e.printStackTrace();
                }

            }

            // A found value is quoted; otherwise, and for every non-key column, the right side
            // falls back to the text after the colon of a marked value, or to the quoted literal.
            if (keyValue != null && keyValue.trim().length() > 0) {
                columnB = keyValue;
                columnB = checkQuote(columnB);

            } else {
                columnB = getFMPKValueFromString(columnB);
            }

        }
        return tableColumnValue + " " + action + " " + columnB;
    }


    public String getTableName(String tableName) {
        // Records each name, duplicates included, so tableList.get(0) is the first table named;
        // with appkey app1 and device output, Orders returns app1_Orders.
        tableList.add(tableName);
        if (isSyncSql)
            return tableName;
        else
            return (appkey + "_" + tableName);
    }

    public boolean isSyncSql() {
        return isSyncSql;
    }

    public void loadColumns(String columns) {
        // Splits on the literal separator X_,_X and trims: "Name X_,_X CustId" appends Name and
        // CustId.
        String[] value = columns.split("X_,_X");
        for (String s : value)
            columnList.add(s.trim());
    }

    public void loadValues(String values) {
        // Entries are appended in the same way and must line up by index with columnList.
        String[] value = values.split("X_,_X");
        for (String s : value)
            valueList.add(s.trim());
    }

    public boolean isInsert() {
        return isInsert;
    }

    public String executeQuery(String query, String lookupColumn, String table_name) {
        return null;
    }


}
