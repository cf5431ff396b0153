/*
 * Fetches table rows from a server over HTTP POST and merges the returned JSON into local SQLite
 * tables named type_table. download sends the query, table, app key and optional timestamp with
 * the session as the authKey header, and returns the raw body. loadInitialData parses such a body
 * and works through the rows: it inserts new rows or updates existing ones, matched on a key
 * column, then rewrites foreign-key columns and deletes the rows the server lists as removed. It
 * returns the server's timestamp. Progress goes to a SyncReporter built from the same Context, and
 * each loadInitialData call opens its own database wrapper and closes it before returning.
 */
package com.telvinia.sync;

import android.content.Context;

import com.telvinia.AFObject;
import com.telvinia.afengine.utils.HttpClientUtils;
import com.telvinia.common.ContextUtils;
import com.telvinia.dbapi.AFDBApiWrapper;
import com.telvinia.dbapi.SurrogateSelect;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSync {

	private Context context;

	private SyncReporter syncReporter = null;


	public DataSync (Context context) {
		this.context = context;
		syncReporter = new SyncReporter(context);
	}


	/**
	 * Returns the body decoded as UTF-8. On HTTP 401 it returns the literal "Session/Token
	 * Expired", and on an encoding or I/O error it prints the stack trace and returns null. Other
	 * error statuses also reach that null, because getInputStream throws for them.
	 */
	@SuppressWarnings("resource")
	public String download (String query, String table, String timestamp, String appkey) {
		String response = null;
		String session = ContextUtils.getSession(this.context);
		String baseurl = ContextUtils.getBaseUrl(this.context);
		StringBuffer responseBuffer = new StringBuffer();
		try {
			URL obj = new URL(baseurl+"/dataDownload");
			HttpURLConnection conn;


			// Both branches end up with an HttpURLConnection, so the code after this is the same
			// for http and https.
			if (obj.getProtocol().toLowerCase().equals("https")) {
				conn = (HttpsURLConnection) obj.openConnection();
			} else {
				conn = (HttpURLConnection) obj.openConnection();
			}
			conn.setRequestProperty("authKey", session);
			// Each value is URL-encoded, so a query of "select * from t" is sent as
			// Query=select+*+from+t. URLEncoder rejects null, so query, table and appkey must be
			// non-null.
			String urlParameters = "Query="+URLEncoder.encode(query, "UTF-8")+"&Table="+URLEncoder.encode(table, "UTF-8")+"&appkey="+URLEncoder.encode(appkey, "UTF-8");
			// TimeStamp is sent only when non-empty, so a first download with no timestamp asks
			// without it.
			if(timestamp!=null&&!timestamp.isEmpty())
			{ urlParameters += "&TimeStamp="+URLEncoder.encode(timestamp, "UTF-8"); }
			byte[] postData       = urlParameters.getBytes("UTF-8");
			int    postDataLength = postData.length;
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// The length is taken from the encoded UTF-8 bytes, so it matches the body written
			// below.
			conn.setRequestProperty("Content-Length", Integer.toString( postDataLength ));

			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.connect();
			DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
			wr.write( postData );

			// getResponseCode completes the exchange, which is why the body has to be written
			// before this call.
			int responseCode = conn.getResponseCode();
			if(responseCode==401)
			{ response = "Session/Token Expired"; return response;}
			Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

			for (int c; (c = in.read()) != -1;) {
				responseBuffer.append((char) c);
			}

			response = responseBuffer.toString();


		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// This also runs for the 401 return and for errors, because in both cases nothing was
			// read into the buffer.
			if (StringUtils.isEmpty(responseBuffer)) {
				AFObject.log("TS"+":"+timestamp);
			}
		}
		return response;
	}

	/**
	 * Takes the text between the first "from" and the following "where", so "select * from orders
	 * where id=1" gives "orders". The match is case-sensitive, and a query with no lowercase
	 * "from" throws ArrayIndexOutOfBoundsException.
	 */
	private String getTableName(String query) {
		return query.split("from")[1].split("where")[0].trim();
	}

	/**
	 * The response must hold timeStamp, columns, data and primaryKeys, or a JSONException is
	 * logged and rethrown. The return value is the server timestamp, for use in the next download.
	 */
	public String loadInitialData(String sqlQuery,
			String response, String appid, String type) throws Exception {


		String timeStamp = "" ;
		AFDBApiWrapper afdbApiWrapper = null ;
		String afAppName = "" ;

		try {
			JSONObject obj = new JSONObject(response);
			timeStamp = obj.getString("timeStamp");

			AFObject.log("sqlQuery"+sqlQuery);


			afdbApiWrapper = ContextUtils.getAFDBApiWrapper(context);

			JSONArray appResultArr = afdbApiWrapper.doExecute(
					"SELECT", "select * from af_offline_apps where app_id="+appid, null);
			// The app name is set only when exactly one app row matches, otherwise it stays "" in
			// the reports.
			if(appResultArr.length() == 1){
				JSONObject appObj = appResultArr.getJSONObject(0);
				afAppName = appObj.getString("appname");
			}


			SurrogateSelect selObj = new SurrogateSelect();
			selObj.setConnection(afdbApiWrapper.getConn());
			String tablename = selObj.getTableNameFromSQL(sqlQuery);

			// Local tables carry the type prefix, so both the key lookup and every later query use
			// type_tablename.
			String primayKey = getPrimaryKey(type+"_"+tablename, afdbApiWrapper);
			String appToDbFm = selObj.getFMPrimaryKey(primayKey);

			syncReporter.triggerSyncDownloadStatus("downloadBlockStarted",afAppName,type,tablename);



			JSONArray columnsArr = obj.getJSONArray("columns");
			JSONArray valuesArr = obj.getJSONArray("data");
			JSONArray deletedPrimaryArr = obj.getJSONArray("primaryKeys");



			int insertedRecords = 0;


			JSONArray foreignKeyArray = afdbApiWrapper.doExecute(
					"SELECT", "PRAGMA foreign_key_list("+type+"_"+tablename+")", null);



			List<String> NewcolumnsArr = new ArrayList<String>();

			int afDateTimeIndex = -1;

			int appToDbFmIndex = 0;
			String afcolumns = "";
			// This snapshot of existing key values is taken once, before any row is written.
			JSONArray afData = afdbApiWrapper.doExecute(
					"SELECT", "select "+appToDbFm+" from "+type+"_"+tablename, null);

			// The alias gives the conflict ids the same JSON key as afData, so valueexists can
			// search both with appToDbFm.
			JSONArray openListIds = afdbApiWrapper.doExecute(
					"SELECT", "select source_table_fm_id as "+appToDbFm+"  from af_db_operation_queue" +
                            " where status=\"conflict\"", null);


            // Example: columns ["ID","NAME","AF_DATETIME"] give the SET prefixes "ID"=, "NAME"=,
            // "AF_DATETIME"= and afcolumns "ID","NAME", with AF_DATETIME left out. If no column
            // equals appToDbFm, appToDbFmIndex stays 0 and the first column serves as the key.
            for(int i = 0;i<columnsArr.length();i++){
                String str = columnsArr.getString(i);
                String tmp = quoteIdentifier(str);
                NewcolumnsArr.add(tmp +"=");
                if ( str != null && str.equalsIgnoreCase("AF_DATETIME") ) {
                    afDateTimeIndex = i;
                }
                else {
                    if(str.equals(appToDbFm)){
                        System.out.println(appToDbFm+" Index"+i);
                        appToDbFmIndex = i;
                    }
                    if(afcolumns.length() > 0){
                        afcolumns=afcolumns+","+ tmp;
                    }
                    else {
                        afcolumns=afcolumns+ tmp;
                    }
                }
            }
			for(int i = 0;i<valuesArr.length();i++ ){
                JSONArray jsonArr = valuesArr.getJSONArray(i);
                String afInsertVals = "";
                String afValues = "";
                boolean skipUnqArray = false;
                boolean skipUnqAFData = false;
                String unikVal = "";

                // Each row must line up with columnsArr by index, since j picks both the SET
                // prefix and the key position.
                for(int j = 0;j<jsonArr.length();j++){
                    // The AF_DATETIME column is not stored locally
                    if(afDateTimeIndex == j) {
                        continue;
                    }
                    String tmp = NewcolumnsArr.get(j);
                    String vals = null;

                    if( jsonArr.isNull(j) ){
                        vals = null;
                    }
                    else{
                        vals = jsonArr.getString(j);
                    }
                    if(appToDbFmIndex == j){
                        skipUnqAFData = valueexists(afData, vals, appToDbFm);
                        skipUnqArray = valueexists(openListIds, vals, appToDbFm);
                        unikVal=vals;
                    }


                    if(afInsertVals.length() > 0) {
                        afInsertVals=afInsertVals+	",";
                    }
                    if(afValues.length() > 0) {
                        afValues=afValues+",";
                    }
                    // A JSON null becomes a bare SQL null, because concatenating a null String
                    // yields "null".
                    if(vals == null) {
                        afValues=afValues+ vals;
                        afInsertVals=afInsertVals +	tmp+vals ;
                    } else {
                        afValues=afValues+quoteValue(vals);
                        afInsertVals=afInsertVals +	tmp+quoteValue(vals) ;
                    }

                }
                // The trailing 'false' fills AF_IS_MODIFIED, so downloaded rows count as
                // unmodified. Example: row [5,"O'Neil"] gives ('5','O''Neil','false').
                String vallist = " ("+afValues+",'false')";
                String inserQuery = "insert into "+type+"_"+tablename+"("+afcolumns+",AF_IS_MODIFIED) values "+vallist;
                if(vallist.length() > 0) {
                    //Avoid duplicate entries
                    if(skipUnqAFData || skipUnqArray){
                        String updateQuery = "";
                        if(skipUnqArray && !skipUnqAFData){
                            //Don't update if the record is in open for the Array
                        }
                        else if(skipUnqArray && skipUnqAFData){
                            continue; // As doing nothing for both the TABLES
                        }
                        else {
                            updateQuery	= "update "+type+"_"+tablename
                                    +" set "+afInsertVals+" where "+appToDbFm+"="+quoteValue(unikVal);
                            // doExecute returns the failures, and the first message is thrown,
                            // which abandons the rest of this block.
                            JSONArray failed = afdbApiWrapper.doExecute(
                                    "RAW_QUERY", updateQuery, null);
                            if(failed.length() > 0) {
                                throw new Exception(failed.getJSONObject(0).getString("msg"));
                            }
                        }
                    }
                    else {
                        JSONArray failed = afdbApiWrapper.doExecute(
                                "RAW_QUERY", inserQuery, null);
                        if(failed.length() > 0) {
                            throw new Exception(failed.getJSONObject(0).getString("msg"));
                        }
                        insertedRecords = insertedRecords + 1;
                    }
                }
            }

            int insertedForeignRecords = 0;


            // For each foreign key, reference rows are joined to this table on the mapped columns,
            // and the local foreign-key column is set to the referenced row's AFID. A failure
            // inside one foreign key is logged, and the loop goes on with the next one.
            for(int j = 0;j<foreignKeyArray.length();j++ ){
                JSONObject obj2 = foreignKeyArray.getJSONObject(j);
                String fromTable = obj2.getString("from");
                String toTable = obj2.getString("table");
                String toTablecolumn = obj2.getString("to");
                String fmTable = afdbApiWrapper.getFMForiegnKey(fromTable);
                String fromtoTable = afdbApiWrapper.getFMPrimaryKey(toTablecolumn);
                String referenceQry = "select a."+fromtoTable+" ID,a."+toTablecolumn+" AFID from "+toTable+" a, "+type+"_"+tablename+" c where c."+fmTable+" = a."+fromtoTable;

                JSONArray refJsonArr = afdbApiWrapper.doExecute(
                        "SELECT", referenceQry, null);

                try {
                    for(int i = 0;i<refJsonArr.length();i++){
                        JSONObject refObj = refJsonArr.getJSONObject(i);

                        String ID = refObj.getString("ID");
                        String AFID = refObj.getString("AFID");
                        String inserQury = "update "+type+"_"+tablename+" set "+fromTable+"="+AFID+", AF_IS_MODIFIED='false' where "+fmTable+"="+quoteValue(ID);
                        afdbApiWrapper.doExecute(
                                "RAW_QUERY", inserQury, null);

                        insertedForeignRecords= insertedForeignRecords + 1;
                    }
                } catch (Exception e2) {

                    AFObject.log("Bulk E:"+e2.getLocalizedMessage());
                }
            }

            // Only rows with AF_IS_MODIFIED='false' and a non-empty key are deleted, so local
            // edits that are not yet synced are kept. Example: [7,"a",null] gives in
            // ('7','a',null).
            if(deletedPrimaryArr!=null&&deletedPrimaryArr.length()>0){
                StringBuilder deletedKeys = new StringBuilder();
                for(int k = 0;k<deletedPrimaryArr.length();k++){
                    if(k > 0) {
                        deletedKeys.append(",");
                    }
                    Object key = deletedPrimaryArr.get(k);
                    if(deletedPrimaryArr.isNull(k)) {
                        deletedKeys.append("null");
                    } else if(key instanceof Number || key instanceof Boolean) {
                        deletedKeys.append(quoteValue(key.toString()));
                    } else {
                        deletedKeys.append(quoteValue(key.toString()));
                    }
                }
                String deleteQuery = "delete from "+type+"_"+tablename+" where "+appToDbFm+" in ("+deletedKeys.toString()+") and AF_IS_MODIFIED='false'" +
                        " and "+appToDbFm+" is not null and "+appToDbFm+"!=''";
                JSONArray failed = afdbApiWrapper.doExecute(
                        "RAW_QUERY", deleteQuery, null);
                if(failed.length() > 0) {
                    throw new Exception(failed.getJSONObject(0).getString("msg"));
                }
            }


			// The final report carries the inserted and foreign-update counts, while updated rows
			// are not counted.
			syncReporter.triggerSyncDownloadStatus("downloadBlockStarted",afAppName,type,tablename,insertedRecords,insertedForeignRecords,0);

		} catch (Exception e) {
			AFObject.log("Dataload:"+e.getMessage());
			throw e;
		}finally{
			if (afdbApiWrapper != null) {
				afdbApiWrapper.closeDatabase();
			}
		}
		return timeStamp ;
	}


    /**
     * Doubles any single quotes and wraps the value, so O'Neil becomes 'O''Neil', while null stays
     * an unquoted null.
     */
    private static String quoteValue(String value) {
        if (value == null) {
            return "null";
        }
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Doubles any embedded double quotes, so a"b becomes "a""b". A null name throws
     * NullPointerException.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Matches with String.equals against getString, so a stored 5 matches "5" and a null vals
     * never matches. Entries without key1 are skipped, and a JSON error ends the search with
     * false.
     */
    private boolean valueexists(JSONArray afData, String vals,
                                String key1){
        try {
            if(afData.length() > 0){
                for(int i = 0;i<afData.length();i++ ){
                    JSONObject jsonobj = afData.getJSONObject(i);
                    if (!jsonobj.has(key1))
                        continue;
                    String dbkey = jsonobj.getString(key1);
                    if(dbkey.equals(vals))
                        return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

	/**
	 * SQLite table_info reports pk as a 1-based position in the key, so this returns the column at
	 * position 1, or "" when the table has none. Any failure, including a bad table name, is
	 * rethrown as "Check Table Name".
	 */
	public String getPrimaryKey(String tablename, AFDBApiWrapper afdbApiWrapper) throws Exception{
		String primaryColumn = "";

		tablename = tablename.trim();

		try {
			JSONArray reaultObj = afdbApiWrapper.doExecute(
					"SELECT", "PRAGMA table_info("+tablename+")", null);

			for (int i=0;i<reaultObj.length();i++) {
				JSONObject resultObj = reaultObj.getJSONObject(i);
				int pk = resultObj.getInt("pk");
				if(pk==1) {
					primaryColumn = resultObj.getString("name");
				}
			}
		} catch (Exception e) {

			throw new Exception("Check Table Name :'"+tablename+"'");
		}

		return primaryColumn;
	}

	/**
	 * Posts Query and Table through the client from HttpClientUtils and returns the body with line
	 * breaks dropped. It returns null on error, and it returns the body without checking the
	 * status code.
	 */
	@SuppressWarnings("deprecation")
	public String upload(String query, String table){
		String response = null;
		String session = ContextUtils.getSession(this.context);
		String baseurl = ContextUtils.getBaseUrl(this.context);
		HttpClient httpClient = HttpClientUtils.getHttpsClient(new DefaultHttpClient());
		HttpPost postReq = new HttpPost(baseurl+"/dataDownload");
		postReq.addHeader("authKey",session);
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("Query", query));
		nameValuePair.add(new BasicNameValuePair("Table", table));

		try {
			postReq.setEntity(new UrlEncodedFormEntity(nameValuePair));
			HttpResponse httpResponse = httpClient.execute(postReq);

			BufferedReader rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
			StringBuilder sb = new StringBuilder();
			String line = "";
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			response = sb.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return response;
	}


}
