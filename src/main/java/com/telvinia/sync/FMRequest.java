/*
 * Pushes queued local database changes to a sync server and pulls SQL dumps back from it, all as
 * form-encoded POSTs over HttpURLConnection or HttpsURLConnection. postDataTableMethod handles one
 * queue entry given through setQueueObject: BOS entries go to BOSObject, Upload entries go to
 * FileOperations, and Create/Update/Delete entries are rewritten by a Surrogate and posted to
 * /dataUpload. The HTTP status then decides whether QueueManager marks the entry as success or
 * conflict, or whether isFailed is set. fetchResolvedConflict sends conflictuuids to
 * /resolvedconflict and hands the returned ids to QueueManager. downloadFile saves the /sqldump
 * body to sqldump/dump.sql and calls importDatabaseFromFile, which replays that file line by line
 * in one transaction. setContext must be called before any request method, because every path
 * reads the session, base URL or database through it.
 */
package com.telvinia.sync;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.telvinia.AFObject;
import com.telvinia.common.ContextUtils;
import com.telvinia.dbapi.AFDBApiWrapper;
import com.telvinia.dbapi.Surrogate;
import com.telvinia.dbapi.SurrogateDelete;
import com.telvinia.dbapi.SurrogateInsert;
import com.telvinia.dbapi.SurrogateUpdate;
import com.telvinia.digest.Digest;
import com.telvinia.plugin.BOSEnginePlugin;
import com.telvinia.poapproval.MyApplication;
import com.telvinia.queue.QueueManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-request state lives in fields filled by setters before one of the request methods runs;
 * context and queueObject start as null, so calling a method without setting them throws inside
 * its try block.
 */
public class FMRequest {
    /**
     * Optional progress and error sink for downloadFile and the import steps; each use is
     * null-checked, so a download runs without one.
     */
    private BulkDownload bulkDownload;
    public BulkDownload getBulkDownload() {
        return bulkDownload;
    }

    public void setBulkDownload(BulkDownload bulkDownload) {
        this.bulkDownload = bulkDownload;
    }

    Context context;
    private JSONObject queueObject;
    /**
     * Latches to true on any failure in postDataTableMethod and is never reset here, so an
     * instance reused after a failure keeps reporting failure.
     */
    private boolean isFailed=false;
    /**
     * Decides both whether downloadFile sends the last master update timestamp and whether the
     * import records the new sync time in af_master_table.
     */
    private boolean isMasterTable=false;
    /**
     * Sent unencoded as the recordCount form field of each dataUpload request.
     */
    private int currentindex = 0;
    private JSONArray jsa = null;
    /**
     * Placed as the uuids value exactly as given, without URL encoding, so the caller must supply
     * text that is already valid in a form body.
     */
    private String conflictuuids = "";
    /**
     * The three bulk fields are sent only when bulkTableName is non-empty; then Table, appkey and
     * Query all go out, with appkey and Query sent even if they are empty.
     */
    private String bulkTableName = "";
    private String bulkappkey = "";
    private String bulkCondition = "";

    public void setQueueObject(JSONObject queueObject) {
        this.queueObject = queueObject;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setCurrentindex(int currentindex) {
        this.currentindex = currentindex;
    }

    public void setJsa(JSONArray jsa) {
        this.jsa = jsa;
    }

    public void setMasterTable(boolean masterTable) {
        isMasterTable = masterTable;
    }

    public void setBulkTableName(String bulkTableName) {
        this.bulkTableName = bulkTableName;
    }

    public void setBulkappkey(String bulkappkey) {
        this.bulkappkey = bulkappkey;
    }

    public void setConflictuuids(String conflictuuids) {
        this.conflictuuids = conflictuuids;
    }

    public void setBulkCondition(String bulkCondition) {
        this.bulkCondition = bulkCondition;
    }

    /**
     * Comma-separated key list searched as a plain string by isParamRequiredForFMSP.
     */
    private static final String BOSPARAMLIST = "bos,class,appid,format";

    public boolean isParamRequiredForFMSP(String key) {
        // Matching is done on the raw string with three substring checks, not by splitting into
        // tokens. Example: "appid" finds "appid," and returns true; "format" has no trailing comma
        // in the list, so only the "," + key check finds it.
        if (BOSPARAMLIST.indexOf(key + ",") >= 0 || BOSPARAMLIST.indexOf("," + key + ",") >= 0 || BOSPARAMLIST.indexOf("," + key) >= 0) {
            return true;
        }
        return false;

    }

    /**
     * Runs one queue entry; its outcome is recorded through QueueManager or isFailed rather than
     * returned, and every exception is caught at the end.
     */
    public void postDataTableMethod() {

        AFDBApiWrapper db = null;
        HttpsURLConnection conHttps = null;
        HttpURLConnection conHttp = null;
        String operation = null;
        try {
             // A missing "operation" key throws JSONException, which the outer catch turns into
             // isFailed.
             operation = queueObject.getString("operation");
            // The BOS path passes the parsed "query" JSON to BOSObject along with the source
            // table, appid and queue id; this method records no status for it.
            if (operation.equals("BOS")) {
                BOSObject bosobject = new BOSObject(context);
                String obj = queueObject.getString("query");
                JSONObject bosParams = new JSONObject(obj);
                String sourceTableName=queueObject.getString("source_device_table");
                String appid =queueObject.getString("appid");
                String guid =queueObject.getString("id");
                bosobject.execBOS(bosParams,sourceTableName,appid,guid);
            } else if (operation.equals("Upload")){
                String query = queueObject.getString("query");
                FileOperations fo = new FileOperations(context);
                String appid = getAppKey(queueObject.getString("appid"));
                int ifile = fo.upload(query,appid);
                if (ifile == 1) {
                    QueueManager.updateDBOperationQueue("success", queueObject.getString("id"), context);
                }else{
                    isFailed = true;
                }
            }else {
                // The remaining operations go to the server's /dataUpload endpoint, authenticated
                // by the session id in the authKey header.
                String sessionID = ContextUtils.getSession(context);
                URL url = new URL(ContextUtils.getBaseUrl(context) + "/dataUpload");
                // Exactly one of conHttps or conHttp is non-null after this, and every later step
                // branches on conHttp != null to pick it.
                if (url.getProtocol().toLowerCase().equals("https")) {
                    conHttps = (HttpsURLConnection) url.openConnection();
                } else {
                    conHttp = (HttpURLConnection) url.openConnection();
                }
                if (conHttp != null) {
                    conHttp.setRequestProperty("authKey", sessionID);
                } else {
                    conHttps.setRequestProperty("authKey", sessionID);
                }
                String surrogate_id = null;
                // Any operation other than Create, Update or Delete gets a null surrogate, so the
                // getFMPrimaryKey call below throws NullPointerException and the outer catch sets
                // isFailed.
                Surrogate surrogate = getSurrogate(queueObject.getString("operation"));

                String appid = getAppKey(queueObject.getString("appid"));
                String sourceTable;
                // Local tables are named with the appkey as prefix. Example: appkey "A1" and
                // source table "orders" give "A1_orders", while "A1_orders" is kept as it is.
                if(!queueObject.getString("source_device_table").startsWith(appid)) {
                    sourceTable = appid + "_" + queueObject.getString("source_device_table")  ;
                }else{
                    sourceTable = queueObject.getString("source_device_table")  ;
                }
                String sourceTableID = queueObject.getString("source_device_table_id");
                String PK = getPrimaryKey(sourceTable);
                surrogate_id = surrogate.getFMPrimaryKey(PK);
                // getSyncSql returns null when the rewrite fails, and encoding that null below
                // throws, so such entries also end as isFailed.
                String sql = getSyncSql(queueObject.getString("query"), surrogate, appid);
                // container_app_id comes from the app manifest meta-data; if the meta-data or the
                // key is absent, this throws and the entry fails.
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                String keyVal = ai.metaData.get("container_app_id").toString();

                String filechunk = queueObject.getString("local_pre_execution");
                String bosdata=queueObject.getString("bosName");
                // Every text field except recordCount is URL-encoded as UTF-8; devicedata carries
                // the entry's local_pre_execution text.
                String strParam = "action=" + queueObject.getString("operation") + "&Query=" + URLEncoder.encode(sql, "UTF-8")  +"&appid=" +URLEncoder.encode(queueObject.getString("appid"), "UTF-8")+ "&guid=" +URLEncoder.encode(queueObject.getString("guid"), "UTF-8") +"&container_app_id="+ URLEncoder.encode(keyVal, "UTF-8")+ "&sourcetable=" +URLEncoder.encode(sourceTable, "UTF-8") + "&appkey=" + URLEncoder.encode(appid, "UTF-8") + "&bosName=" + URLEncoder.encode(bosdata, "UTF-8") + "&devicedata=" +URLEncoder.encode(filechunk, "UTF-8")
                + "&recordCount=" + currentindex;
                StringBuffer sbParam = new StringBuffer(strParam);

                // A digest is sent only for updates that are not forced; when forceupdate is
                // "true" the body carries no digest field.
                if (queueObject.getString("operation").equalsIgnoreCase("Update")) {
                    if (queueObject.getString("forceupdate") != null && !queueObject.getString("forceupdate").equals("true")) {
                        // With no server id in the entry, the server key is read from the local
                        // row, written into the first digest row, and the digest is computed
                        // again. Any error in this block is only printed, so the request then goes
                        // out without a digest.
                        if (queueObject.getString("source_table_fm_id").equals("")) {
                            // No server id in the queue entry: look it up locally and rebuild the digest
                            String selectSql = "SELECT " + surrogate_id + " FROM " + sourceTable +" where "+PK+"="+sourceTableID;
                            try {
                                db = BOSEnginePlugin.getDB(context);
                                JSONArray rs = db.doExecute( "SELECT", selectSql, null);
                                String val = rs.getJSONObject(0).getString(surrogate_id);

                                String digest = queueObject.getString("digest");
                                JSONArray jsaTemp = new JSONArray(digest);
                                JSONObject jonewF = jsaTemp.getJSONObject(0);
                                jonewF.put(surrogate_id, val);

                                // The SQL for the new digest is revised with a fresh
                                // SurrogateUpdate on the same connection that the lookup used,
                                // before that connection is closed in the finally below.
                                Surrogate surSU = new SurrogateUpdate();
                                surSU.setConnection(db.getConn());
                                String sqlnew = surSU.reviseSQL(sql, appid, new ArrayList());
                                sbParam.append("&digest=" + getDigestValue(sqlnew, db, sourceTable, jsaTemp));
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (db != null) {
                                    db.closeDatabase();
                                }
                            }
                        } else {
                            sbParam.append("&digest=" + queueObject.getString("digest"));
                        }
                    }
                }
                // Method, headers and output mode must be set before connect(); Content-Length is
                // the UTF-8 byte count of the body, not its character count.
                if (conHttp != null) {
                    conHttp.setRequestMethod("POST");
                    conHttp.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    conHttp.setRequestProperty("Content-Length", Integer.toString(sbParam.toString().getBytes("UTF-8").length));
                    conHttp.setUseCaches(false);
                    conHttp.setDoOutput(true);
                } else {
                    conHttps.setRequestMethod("POST");
                    conHttps.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    conHttps.setRequestProperty("Content-Length", Integer.toString(sbParam.toString().getBytes("UTF-8").length));
                    conHttps.setUseCaches(false);
                    conHttps.setDoOutput(true);
                }

                if (conHttp != null) {
                    conHttp.connect();
                } else {
                    conHttps.connect();
                }
                DataOutputStream wr = null;
                if (conHttp != null) {
                    wr = new DataOutputStream(conHttp.getOutputStream());
                } else {
                    wr = new DataOutputStream(conHttps.getOutputStream());
                }

                // getResponseCode below completes the request and reads the status, so the body
                // must be fully written before it.
                wr.write(sbParam.toString().getBytes("UTF-8"));
                StringBuffer sb = new StringBuffer();
                InputStreamReader rdis = null;
                InputStream is = null;
                int returncode = 0;
                if (conHttp != null) {
                    returncode = conHttp.getResponseCode();
                } else {
                    returncode = conHttps.getResponseCode();
                }
                // On 200 the body comes from the input stream; for any other status the error
                // stream is read, so conflict and error bodies can be parsed.
                if (returncode == 200) {
                    if (conHttp != null) {
                        is = conHttp.getInputStream();
                    } else {
                        is = conHttps.getInputStream();
                    }
                } else {
                    if (conHttp != null) {
                        is = conHttp.getErrorStream();
                    } else {
                        is = conHttps.getErrorStream();
                    }
                }
                rdis = new InputStreamReader(is, "UTF-8");
                BufferedReader in = new BufferedReader(rdis);
                int rInt = 0;
                // The whole body is buffered one char at a time before it is parsed or logged.
                while ((rInt = in.read()) != -1) {
                    sb.append((char) rInt);
                }
                String responseText = sb.toString();
                AFObject.log("HTTP Status:" + returncode);
                AFObject.log("fmid toString();:" + responseText);
                // For Create, a positive "primarykey" in the response is written into the local
                // row and the queue entry. A non-numeric value makes Long.valueOf throw, and the
                // entry then ends as isFailed.
                if (returncode == 200) {
                    if (queueObject.getString("operation").equalsIgnoreCase("Create")) {
                        JSONObject responseObject = new JSONObject(responseText);
                        if(Long.valueOf(responseObject.getString("primarykey"))>0) {
                            QueueManager.updateSourceTableId(sourceTable, responseObject.getString("primarykey"), sourceTableID, PK, surrogate_id, context);
                            QueueManager.updateDBOperationQueue("success", queueObject.getString("id"), responseObject.getString("primarykey"), context);
                        }else{
                            // When the server returns 0 or less, the key already stored in the
                            // local surrogate column is used instead; errors here are only
                            // printed, so the queue entry can stay unmarked.
                            sql = "SELECT " + surrogate_id + " FROM " + sourceTable +" where "+PK+"="+sourceTableID;
                            try {
                                db = BOSEnginePlugin.getDB(context);
                                JSONArray rs = db.doExecute( "SELECT", sql, null);
                                String val =rs.getJSONObject(0).getString(surrogate_id);
                                QueueManager.updateSourceTableId(sourceTable, val, sourceTableID, PK, surrogate_id, context);
                                QueueManager.updateDBOperationQueue("success", queueObject.getString("id"), val, context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (db != null) {
                                    db.closeDatabase();
                                }
                            }
                        }

                    } else if (queueObject.getString("operation").equalsIgnoreCase("Update")) {
                        // Update passes the literal "Success" as the key value to
                        // updateSourceTableId and records the entry's existing source_table_fm_id
                        // as the server id.
                        QueueManager.updateSourceTableId(sourceTable, "Success", sourceTableID, PK, surrogate_id, context);
                        QueueManager.updateDBOperationQueue("success", queueObject.getString("id"), queueObject.getString("source_table_fm_id"), context);

                    } else if (queueObject.getString("operation").equalsIgnoreCase("Delete")) {
                        // Delete changes no local row; it only marks the queue entry with its
                        // server id.
                        String fmid2 = queueObject.getString("source_table_fm_id");
                        QueueManager.updateDBOperationQueue("success", queueObject.getString("id"), fmid2, context);

                    }
                } else if (returncode == 409) {
                    // A 409 body holds a "columns" array of names and a "data" array of rows. The
                    // first row is zipped into one object. Example: columns ["id","name"] and data
                    // [["7","x"]] give {"id":"7","name":"x"}; empty data gives {}.
                    JSONObject jsonRoot = new JSONObject(responseText);
                    JSONArray jArray = jsonRoot.getJSONArray("data");
                    JSONArray jHeadArray = jsonRoot.getJSONArray("columns");
                    JSONObject finalobj = new JSONObject();
                    if (jArray.length() > 0) {
                        JSONArray garray = (JSONArray) jArray.get(0);
                        for (int i = 0; i < jHeadArray.length(); i++) {
                            finalobj.put(jHeadArray.get(i).toString(), garray.getString(i));
                        }
                    }
                    QueueManager.updateDBOperationQueue("conflict", queueObject.getString("id"), context, "yes", finalobj.toString(), "");

                } else if (returncode == 521) {
                    // A status of 521 also stores the entry as a conflict, with the raw body
                    // wrapped as {"status":"error","Message":body}.
                    JSONObject jsonRoot = new JSONObject();
                    jsonRoot.put("status", "error");
                    jsonRoot.put("Message", responseText);
                    QueueManager.updateDBOperationQueue("conflict", queueObject.getString("id"), context, "yes", jsonRoot.toString(), "");

                } else {
                    // Any other status leaves the queue entry unchanged and only flags failure, so
                    // it can be tried again.
                    isFailed = true;
                }

            }

        } catch (Exception e) {
            // Every exception on every path, including JSON, network and manifest errors, ends
            // here as a failure.
            isFailed = true;
            AFObject.log("post data error:" + e);

        } finally {
            if (db != null) {
                db.closeDatabase();
            }
        }

    }

    /**
     * Asks the server which conflicts are resolved; failures are only logged and do not touch
     * isFailed.
     */
    public void fetchResolvedConflict() {
        HttpsURLConnection conHttps = null;
        HttpURLConnection conHttp = null;
        try {
            String sessionID = ContextUtils.getSession(context);
            URL url = new URL(ContextUtils.getBaseUrl(context) + "/resolvedconflict");
            if (url.getProtocol().toLowerCase().equals("https")) {
                conHttps = (HttpsURLConnection) url.openConnection();
            } else {
                conHttp = (HttpURLConnection) url.openConnection();
            }
            if (conHttp != null) {
                conHttp.setRequestProperty("authKey", sessionID);
            } else {
                conHttps.setRequestProperty("authKey", sessionID);
            }
            // The request uses the same connection setup and header sequence as
            // postDataTableMethod, with conflictuuids as the only field.
            String strParam = "uuids=" + conflictuuids;
            StringBuffer sbParam = new StringBuffer(strParam);
            if (conHttp != null) {
                conHttp.setRequestMethod("POST");
                conHttp.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                conHttp.setRequestProperty("Content-Length", Integer.toString(sbParam.toString().getBytes("UTF-8").length));
                conHttp.setUseCaches(false);
                conHttp.setDoOutput(true);
            } else {
                conHttps.setRequestMethod("POST");
                conHttps.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                conHttps.setRequestProperty("Content-Length", Integer.toString(sbParam.toString().getBytes("UTF-8").length));
                conHttps.setUseCaches(false);
                conHttps.setDoOutput(true);
            }

            if (conHttp != null) {
                conHttp.connect();
            } else {
                conHttps.connect();
            }
            DataOutputStream wr = null;
            if (conHttp != null) {
                wr = new DataOutputStream(conHttp.getOutputStream());
            } else {
                wr = new DataOutputStream(conHttps.getOutputStream());
            }

            wr.write(sbParam.toString().getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            InputStreamReader rdis = null;
            InputStream is = null;
            int returncode = 0;

            if (conHttp != null) {
                returncode = conHttp.getResponseCode();
            } else {
                returncode = conHttps.getResponseCode();
            }

            if (returncode == 200) {
                if (conHttp != null) {
                    is = conHttp.getInputStream();
                } else {
                    is = conHttps.getInputStream();
                }
            } else {
                if (conHttp != null) {
                    is = conHttp.getErrorStream();
                } else {
                    is = conHttps.getErrorStream();
                }
            }
            rdis = new InputStreamReader(is, "UTF-8");
            BufferedReader in = new BufferedReader(rdis);
            int rInt = 0;
            while ((rInt = in.read()) != -1) {
                sb.append((char) rInt);
            }
            String resolveduuids = sb.toString();
            AFObject.log("HTTP Status:" + returncode);
            AFObject.log("resolveduuids toString();:" + resolveduuids);
            // Only a 200 response with a non-blank body leads to any local change.
            if (returncode == 200) {
                if (resolveduuids != null && !resolveduuids.trim().isEmpty()) {
                    // The comma list is turned into quoted SQL literals. Example: "a,b" becomes
                    // "'a','b'"; items are not trimmed, so "a, b" gives "'a',' b'".
                    String[] a = resolveduuids.split(",");
                    for (int i = 0; i < a.length; i++) {
                        if (i == 0) {
                            resolveduuids = "'" + a[i] + "'";
                        } else {
                            resolveduuids = resolveduuids + ",'" + a[i] + "'";
                        }
                    }
                    QueueManager.resolveConflict(context, resolveduuids);
                }
            }

        } catch (Exception e) {
            AFObject.log("post data error:" + e);

        }
    }

    /**
     * Maps an app_id to its appkey through af_offline_apps and uses the first row; if no row
     * matches, getJSONObject(0) throws JSONException to the caller.
     */
    private String getAppKey(String appid) throws JSONException {
        String appVal = "";
        String appJSONVal = "";
        JSONArray jsonArray = null;
        JSONObject appObject = null;
        appJSONVal = QueueManager.listQueue("select appkey from af_offline_apps where app_id=?", new String[]{appid}, context);
        jsonArray = new JSONArray(appJSONVal);
        appObject = jsonArray.getJSONObject(0);
        appVal = appObject.getString("appkey");
        return appVal;
    }

    public String getPrimaryKey(String table) throws Exception {
        String PK = "";
        table = table.trim();
        AFDBApiWrapper dbu = BOSEnginePlugin.getDB(context);
        JSONArray rs = null;
        try {

            String sqlInfo = "PRAGMA table_info(" + table + ")";
            try {
                rs = dbu.doExecute("SELECT", sqlInfo, null);

                for (int i = 0; i < rs.length(); i++) {
                    JSONObject fJSON = rs.getJSONObject(i);
                    int pk = fJSON.getInt("pk");
                    // SQLite numbers primary-key columns from 1, so for a composite key this keeps
                    // only the first key column.
                    if (pk == 1) {
                        PK = fJSON.getString("name");
                    }
                }
            } catch (Exception e) {
                // Any query or parse error is rethrown with the table name, and the finally still
                // closes the database.
                throw new Exception("Check Table Name :'" + table + "'");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            dbu.closeDatabase();
        }
        return PK;
    }

    /**
     * Joins the response lines with no separators, so line breaks in the body are lost.
     */
    public String getResponse(HttpResponse response) throws Exception {
        StringBuilder builder = new StringBuilder();
        BufferedReader client = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        String line = "";
        while ((line = client.readLine()) != null) {
            builder.append(line);
        }
        return builder.toString();
    }

    /**
     * Matches the operation name case-insensitively; every other name yields null.
     */
    public Surrogate getSurrogate(String key) {
        Surrogate surrogate = null;
        if (key.equalsIgnoreCase("Update")) {
            surrogate = new SurrogateUpdate();
        } else if (key.equalsIgnoreCase("Create")) {
            surrogate = new SurrogateInsert();
        } else if (key.equalsIgnoreCase("Delete")) {
            surrogate = new SurrogateDelete();
        }
        return surrogate;
    }

    /**
     * Opens its own database wrapper just for the rewrite and always closes it; returns null when
     * no surrogate is given or when reviseSyncSql throws.
     */
    public String getSyncSql(String sql, Surrogate s, String appkey) {
        AFDBApiWrapper dbu = null;
        String surrSql = null;
        if (s != null) {
            try {
                MyApplication mApplicationContext = (MyApplication) context.getApplicationContext();
                dbu = new AFDBApiWrapper(mApplicationContext);
                s.setConnection(dbu.getConn());
                surrSql = s.reviseSyncSql(sql, appkey);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dbu != null) {
                    dbu.closeDatabase();
                }
            }
        }
        return surrSql;
    }

    /**
     * Builds the digest input from the server rows rather than from the sql argument: it selects
     * the whole table only to learn its column list, then emits each row's values in that column
     * order.
     */
    public String getDigestValue(String sql, AFDBApiWrapper mdb, String table, JSONArray serverrows) {
        String[] SplitFind = sql.toLowerCase().split(" where ");
        sql = "select *from " + table;
        String finalText = "";
        try {
            JSONArray jsa = mdb.doExecute("SELECT", sql, null);
            // These names are used both as the column order and as keys into each server row
            // object.
            String ids[] = mdb.getMetaData();
            AFObject.log("rs sample:" + serverrows);
            for (int recCnt = 0; recCnt < serverrows.length(); recCnt++) {
                JSONObject jsonRoot = serverrows.getJSONObject(recCnt);
                for (int cnt = 0; cnt < ids.length; cnt++) {
                    // Columns whose name contains "AF_" (case-sensitive) are left out of the
                    // digest.
                    if (ids[cnt] != null && ids[cnt].indexOf("AF_") == -1) {
                        String newFinalValue = null;
                        // A null or missing value adds no quotes. Example: a row
                        // {"id":null,"name":"x"} first sets finalText to null, then string
                        // concatenation yields null,"x".
                        if (jsonRoot.isNull(ids[cnt])) {
                            newFinalValue = null;
                        } else {
                            newFinalValue = "\"" + jsonRoot.getString(ids[cnt]) + "\"";

                        }
                        // Values from all rows go into one comma-joined string with nothing
                        // marking where a row ends.
                        if (finalText != null && finalText.equals("")) {
                            finalText = newFinalValue;
                        } else {
                            finalText = finalText + "," + newFinalValue;
                        }
                    }
                }
            }
        } catch (Exception err) {
            // On error the digest is still computed from whatever text was built so far.
            AFObject.log("getDigestValue:" + err.getMessage());
        }
        AFObject.log("Digest actual string:" + finalText);
        Digest digest = new Digest();
        String SQLDigest = digest.compute(finalText);
        AFObject.log("Digest computed string:" + SQLDigest);
        return SQLDigest;
    }

    public boolean isFailed() {
        return isFailed;
    }

    /**
     * Returns the server's AF_DATETIME header on a 200 response, and "" for any other status or on
     * an exception.
     */
    public String downloadFile() {
        String dateTime = "";
        try {
            MyApplication mApplicationContext = (MyApplication) context.getApplicationContext();
            String ftimestamp = "";
            String urlpath = "";
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String keyVal = ai.metaData.get("container_app_id").toString();
            // Only master-table downloads send a TimeStamp, taken from the last recorded
            // updatedon; an empty value leaves the field out.
            if (isMasterTable) {
                ftimestamp = QueueManager.getMasterUpdateon(context);
            }
            StringBuffer sbParam = new StringBuffer();
            sbParam.append("container_app_id=");
            sbParam.append(keyVal);
            sbParam.append("&isMasterTable=");
            sbParam.append(isMasterTable);

            String s = ContextUtils.getSession(context);
            String urlString = ContextUtils.getBaseUrl(context) + "/sqldump";
            if (!ftimestamp.isEmpty()) {
                sbParam.append("&TimeStamp=");
                sbParam.append(URLEncoder.encode(ftimestamp, "UTF-8"));
            }
            if(bulkTableName!=null && !bulkTableName.isEmpty()) {
                sbParam.append("&Table=");
                sbParam.append(URLEncoder.encode(bulkTableName, "UTF-8"));
                sbParam.append("&appkey=");
                sbParam.append(URLEncoder.encode(bulkappkey, "UTF-8"));
                sbParam.append("&Query=");
                sbParam.append(URLEncoder.encode(bulkCondition, "UTF-8"));
            }
            urlpath = "file://" + mApplicationContext.getExternalFilesDir(null).getAbsolutePath() + "/sqldump/dump.sql";
            String converted = urlpath.replace("file:///", "/");
            String outputPath = converted.substring(0, converted.lastIndexOf("/"));
            File fileOutPutPath = new File(outputPath);
            if (!fileOutPutPath.exists()) {
                fileOutPutPath.mkdirs();
            }
            HttpsURLConnection conn = null;
            HttpURLConnection httpconn = null;
            File outputFile = new File(converted);
            URL url = new URL(urlString);
            if (url.getProtocol().toLowerCase().equals("https")) {
                conn = (HttpsURLConnection) url.openConnection();
            } else {
                httpconn = (HttpURLConnection) url.openConnection();
            }
            if (httpconn != null) {
                httpconn.setRequestProperty("authKey", s);
            } else {
                conn.setRequestProperty("authKey", s);
            }
            byte[] data = sbParam.toString().getBytes("UTF-8");
            int len = data.length;
            if (httpconn != null) {
                httpconn.setRequestMethod("POST");
                httpconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                httpconn.setRequestProperty("Content-Length", Integer.toString(len));
                httpconn.setUseCaches(false);
                httpconn.setDoOutput(true);
            } else {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                conn.setRequestProperty("Content-Length", Integer.toString(len));
                conn.setUseCaches(false);
                conn.setDoOutput(true);
            }
            if (httpconn != null) {
                httpconn.connect();
            } else {
                conn.connect();
            }
            // Progress 1 is published after connect but before the body is written.
            if(bulkDownload!=null) {
                bulkDownload.doPublishProgress(1, "Download Initiated");
            }
            DataOutputStream wr = null;
            if (httpconn != null) {
                wr = new DataOutputStream(httpconn.getOutputStream());
            } else {
                wr = new DataOutputStream(conn.getOutputStream());
            }
            wr.write(data);


            if (httpconn != null) {
                // The plain HTTP branch; the HTTPS branch below repeats it step by step on conn.
                if (httpconn.getResponseCode() == 200) {
                    if(bulkDownload!=null) {
                        bulkDownload.doPublishProgress(1, "Downloading");
                    }
                    InputStream ris = httpconn.getInputStream();
                    long filesize = httpconn.getContentLength();
                    long total = 0;
                    dateTime = httpconn.getHeaderField("AF_DATETIME");
                    String MasterTables = httpconn.getHeaderField("AF_MASTERTABLES");
                    // An empty or absent AF_MASTERTABLES header means there is nothing to import,
                    // yet dateTime is still returned.
                    if (MasterTables == null || MasterTables.isEmpty()) {
                        //No file to download
                    } else {
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    // Read the incoming stream and write it to the output file.
                    byte[] buf = new byte[1024];

                    int bytesRead = -1;
                        while ((bytesRead = ris.read(buf)) > 0) {
                            total += bytesRead;
                            // Percent of Content-Length read so far. Example: 1024 of 2048 bytes
                            // gives 50. When the length is unknown, getContentLength returns -1
                            // and the values come out negative.
                            int progress = (int) ((total * 100) / filesize);
                            if (bulkDownload != null) {
                                bulkDownload.doPublishProgress(progress, "Downloading");
                            }
                            fos.write(buf, 0, bytesRead);
                        }

                    // Close the input and output streams.
                    ris.close();
                    fos.close();
                    httpconn.disconnect();
                    // Import runs only after the file is closed; its exceptions reach the catch
                    // below, which reports through errorCallback and returns "".
                    importDatabaseFromFile(dateTime, MasterTables, ftimestamp, isMasterTable);
                    }
                } else {
                    // On a non-200 status the error stream is fetched but not read, and no file is
                    // written.
                    httpconn.getErrorStream();
                    httpconn.disconnect();
                }
            } else {
                // The same flow as the HTTP branch above, applied to the HTTPS connection.
                if (conn.getResponseCode() == 200) {
                    if(bulkDownload!=null) {
                        bulkDownload.doPublishProgress(1, "Downloading");
                    }
                    InputStream ris = conn.getInputStream();
                    long filesize = conn.getContentLength();
                    long total = 0;
                    dateTime = conn.getHeaderField("AF_DATETIME");
                    String MasterTables = conn.getHeaderField("AF_MASTERTABLES");
                    if (MasterTables == null || MasterTables.isEmpty()) {
                        //No file to download
                    } else {
                        FileOutputStream fos = new FileOutputStream(outputFile);
                        // Read the incoming stream and write it to the output file.
                        byte[] buf = new byte[1024];
                        int bytesRead = -1;
                        while ((bytesRead = ris.read(buf)) > 0) {
                            total += bytesRead;
                            int progress = (int) ((total * 100) / filesize);
                            if (bulkDownload != null) {
                                bulkDownload.doPublishProgress(progress, "Downloading");
                            }
                            fos.write(buf, 0, bytesRead);
                        }

                        // Close the input and output streams.
                        ris.close();
                        fos.close();
                        conn.disconnect();
                    importDatabaseFromFile(dateTime, MasterTables, ftimestamp, isMasterTable);
                    }

                } else {
                    conn.getErrorStream();
                    conn.disconnect();
                }
            }

            AFObject.log("Download complete == " + converted);
        } catch (Exception e) {
            // Both the download and the import fail through this catch, so a caller sees only an
            // empty result plus the errorCallback message.
            AFObject.log("post data error:" + e.getMessage());
            if(bulkDownload!=null) {
                bulkDownload.errorCallback(e.getMessage());
            }
            dateTime = "";
        }
        return dateTime;

    }

    /**
     * Reads the same fixed dump path that downloadFile writes, replays it, and deletes the file
     * only after every step succeeds; on failure the file is kept and the exception is rethrown.
     */
    public void importDatabaseFromFile(String dateTime, String MasterTables, String fTimeStamp, boolean isMasterTables) throws Exception {
        String sqlfile = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + "sqldump" + File.separator + "dump.sql";
        System.out.println("sqlPath :" + sqlfile);
        MyApplication mApplicationContext = (MyApplication) context.getApplicationContext();
        AFDBApiWrapper dbu = new AFDBApiWrapper(mApplicationContext);
        SQLiteDatabase db = dbu.getConn();

        try {
            String[] sqls = readSqlCommandsFromFile(sqlfile);
            executeSqlCommands(db, sqls, "Extracting");
            // The sync time is recorded in a second transaction after the dump transaction has
            // committed, so a failure here keeps the imported data but leaves the dump file on
            // disk.
            if(isMasterTables) {
                //To Update current SYNC DateTime information in Database
                if (bulkDownload != null) {
                    bulkDownload.doPublishProgress(0, "Updating sync date time");
                }
                db.beginTransaction();
                try {
                    // The update has no WHERE clause, so it sets every row of af_master_table.
                    db.execSQL("update af_master_table set updatedon=?,tableNames=?", new Object[]{dateTime, MasterTables});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            File fl = new File(sqlfile);
            if(fl.exists()) {
                fl.delete();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (db != null) {
                db.close();
            }
            dbu.closeDatabase();
        }
    }

    /**
     * Treats each non-empty line as one complete statement, so the dump must hold one statement
     * per line; lines with only whitespace are still kept.
     */
    private String[] readSqlCommandsFromFile(String sqlfile) throws IOException {
        List<String> sqls = new LinkedList<String>();
        String cmd;

        try {
            FileInputStream sqlFile = new FileInputStream(sqlfile);
            BufferedReader br = new BufferedReader(new InputStreamReader(sqlFile));
            //we are going to read until the file ends
            while ((cmd = br.readLine()) != null) {
                // Only zero-length lines are skipped here.
                if (!cmd.isEmpty() ) {
                    sqls.add(cmd);
                }
            }
            br.close();
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            throw e;
        }

        String[] arr = new String[sqls.size()];
        arr = sqls.toArray(arr);
        return arr;
    }


    /**
     * Runs all statements in one transaction; an exception from execSQL propagates before
     * setTransactionSuccessful, so none of the batch is marked as successful.
     */
    private void executeSqlCommands(SQLiteDatabase db, String[] sqls, String action){
        long totalsqls=sqls.length;
       db.beginTransaction();
        for(int i = 0; i < totalsqls; i++){
            System.out.println("icmd "+sqls[i]);
                // Progress is published before each statement. Example: 4 statements give 0, 25,
                // 50 and 75, so 100 is never published from here.
                int currporgress = (int)((i * 100) / totalsqls);
                if (bulkDownload != null) {
                    bulkDownload.doPublishProgress(currporgress, action);
                }

                // Backslash escapes in the dump are turned into SQLite form. Example: 'O\'Neil'
                // becomes 'O''Neil', and \" becomes a plain double quote.
                String scmd =sqls[i].replace("\\'", "''");
                scmd = scmd.replace("\\\"","\"");
                db.execSQL(scmd);
            }
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
