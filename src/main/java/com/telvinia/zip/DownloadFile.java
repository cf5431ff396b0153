/*
 * Downloads a file over HTTP or HTTPS into a temporary file and renames it to the destination, in
 * two variants. downloadAppContent sends the content timestamp stored in af_master_table and
 * leaves isZipAvailable false when the server answers with anything but 200. After a download it
 * records the server's timestamp and drops the tables listed in that master table, all in one
 * transaction. download instead sends the session key and any WebView cookie for the URL. Both
 * copy the body through copyStream and delete the temporary file unless success was set.
 */
package com.telvinia.zip;

import android.content.Context;
import android.webkit.CookieManager;

import com.telvinia.AFObject;
import com.telvinia.common.ContextUtils;
import com.telvinia.dbapi.AFDBApiWrapper;
import com.telvinia.poapproval.MyApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadFile {

    private static final int BUFFER_SIZE = 1024;
    /**
     * Holds the result of the last downloadAppContent call and is read by the caller to decide
     * whether to unzip; because it is static, concurrent calls share one value.
     */
    public static boolean isZipAvailable;

    /**
     * On any failure it sets isZipAvailable to false and throws. A non-200 answer is not treated
     * as an error and returns quietly with the flag false.
     */
    public static void downloadAppContent(String address,
                                          File fileServiceUrlDst, File sdCacheTmpDir, Context context) throws Exception {
        boolean success = false;
        File fileServiceUrlTmp = null;
        InputStream is = null;
        OutputStream os = null;
        AFDBApiWrapper dbapiwrapper = null;
        SQLiteDatabase conn=null;

        try {

            MyApplication myApp = (MyApplication) context.getApplicationContext();
            dbapiwrapper = new AFDBApiWrapper(myApp);
            JSONArray result = dbapiwrapper.doExecute("SELECT", "select * from af_master_table", null);
            String loginTs = "";
            // Takes loginMicroAppTS from the last row that has it. An empty value means no earlier
            // download was recorded, which later selects the create-and-insert path.
            for (int i = 0; i < result.length(); i++) {
                JSONObject explrObject = result.getJSONObject(i);
                if (explrObject.has("loginMicroAppTS")) {
                    loginTs = explrObject.getString("loginMicroAppTS");
                }
            }
            // The body is written to a temporary file in the cache directory first, so a failed
            // download does not replace the destination.
            fileServiceUrlTmp = File.createTempFile("download", ".tmp", sdCacheTmpDir);

            URL serviceUrl = new URL(address);


            // Open a connection to that URL.
            HttpURLConnection ucon = null;
            if (serviceUrl.getProtocol().toLowerCase().equals("https")) {
                ucon = (HttpsURLConnection) serviceUrl.openConnection();

            } else {
                ucon = (HttpURLConnection) serviceUrl.openConnection();

            }

            ucon.setRequestMethod("GET");

            // The timestamp is sent only when one is stored, so the first request asks for the
            // full content.
            if (!loginTs.isEmpty())
                ucon.setRequestProperty("modifiedTS", loginTs);
            ucon.connect();

            // Returning here skips the database work. conn is still null, so the finally block
            // only closes the wrapper and deletes the temp file.
            if ((ucon.getResponseCode() != HttpURLConnection.HTTP_OK)) {
                isZipAvailable = false;
                conn = null;
                return;
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = ucon.getContentLength();

            // write the response body to file
            is = ucon.getInputStream();

            os = new BufferedOutputStream(new FileOutputStream(fileServiceUrlTmp));
            DownloadFile.copyStream(is, os, fileLength);

            fileServiceUrlTmp.renameTo(fileServiceUrlDst);
            isZipAvailable = true;
            //Writing to Master Exist Table
            String now = ucon.getHeaderField("AF_DATETIME");
            if (now == null)
                now = "";

            conn = dbapiwrapper.getConn();

            // setTransactionSuccessful is reached only after every statement has run, so a throw
            // partway leaves the transaction uncommitted.
            conn.beginTransaction();
            if (loginTs.isEmpty())
                conn.execSQL("create table if not exists af_master_table(id INTEGER PRIMARY KEY AUTOINCREMENT ,tableNames text,loginMicroAppTS datetime, updatedon datetime)");


            if (loginTs.isEmpty())
                conn.execSQL("insert into af_master_table(loginMicroAppTS) values(?)", new Object[]{now});
            else {
                conn.execSQL("update af_master_table set loginMicroAppTS=?", new Object[]{now});
                result = dbapiwrapper.doExecute("SELECT", "select * from af_master_table", null);
                // Only the first row is read. For tableNames orders,items it runs drop table
                // orders and then drop table items, and it then clears the list so the next update
                // does not drop them again.
                JSONObject explrObject = result.getJSONObject(0);
                if (explrObject.has("tableNames")) {
                    String tableNames = explrObject.getString("tableNames");
                    if (!tableNames.isEmpty()) {
                        String tableName[] = tableNames.split(",");
                        for (String table : tableName)
                            conn.execSQL("drop table " + table);
                    }
                }
                conn.execSQL("update af_master_table set updatedon='',tableNames=''");
            }


            conn.setTransactionSuccessful();
            conn.endTransaction();
            success = true;

        } catch (Exception e) {
            isZipAvailable = false;
            throw e;
        } finally {
            // delete the temprary file
            if (conn != null)
                conn.close();
            if (dbapiwrapper != null)
                dbapiwrapper.closeDatabase();

            // success is set only after the commit, so any earlier exit, including the non-200
            // return, deletes the temp file.
            if (!success && fileServiceUrlTmp != null) {
                try {
                    fileServiceUrlTmp.delete();
                } catch (final Exception e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (final Exception e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (final Exception e) {
                }
            }

        }
    }


    /**
     * Sends the session from ContextUtils as the authKey header, plus any cookie CookieManager
     * holds for the URL. An error status makes getInputStream throw an IOException, which is
     * logged and rethrown; other exceptions pass up unlogged.
     */
    public static void download(String address, File fileServiceUrlDst, File sdCacheTmpDir, Context context) throws IOException {
        String session = null;
        boolean success = false;
        File fileServiceUrlTmp = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            session = ContextUtils.getSession(context);
            fileServiceUrlTmp = File.createTempFile("download", ".tmp", sdCacheTmpDir);
            int fileLength = 0;

            URL serviceUrl = new URL(address);


            // Open a connection to that URL.
            HttpURLConnection ucon = null;
            if (serviceUrl.getProtocol().toLowerCase().equals("https")) {
                ucon = (HttpsURLConnection) serviceUrl.openConnection();

            } else {
                ucon = (HttpURLConnection) serviceUrl.openConnection();

            }
            String cookie = CookieManager.getInstance().getCookie(serviceUrl.toString());
            if (cookie != null) {
                ucon.setRequestProperty("Cookie", cookie);
            }
            ucon.setRequestMethod("GET");
            ucon.setRequestProperty("authKey", session);
            ucon.connect();

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            fileLength = ucon.getContentLength();

            // write the response body to file
            is = ucon.getInputStream();


            os = new BufferedOutputStream(new FileOutputStream(fileServiceUrlTmp));
            DownloadFile.copyStream(is, os, fileLength);
            success = true;

            fileServiceUrlTmp.renameTo(fileServiceUrlDst);
        } catch (IOException e) {
            AFObject.log("" + e);
            throw e;
        } finally {
            // delete the temprary file
            if (!success && fileServiceUrlTmp != null) {
                try {
                    fileServiceUrlTmp.delete();
                } catch (final Exception e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (final Exception e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (final Exception e) {
                }
            }
        }
    }

    /**
     * @param inp   InputStream of the source
     * @param out   OutputStream of the destination
     * @param total the total size of the copy
     * @throws IOException
     */
    public static void copyStream(final InputStream inp, final OutputStream out, final int total) throws IOException {
        // Allocates a fresh BUFFER_SIZE buffer on each call, so concurrent copies share no buffer.
        copyStream(inp, out, new byte[BUFFER_SIZE], BUFFER_SIZE, total);
    }

    /**
     * @param inp        InputStream of the source
     * @param out        OutputStream of the destination
     * @param buffer     buffer used for each read
     * @param bufferSize maximum number of bytes read at a time
     * @param total      the total size of the copy
     * @throws IOException
     */
    public static void copyStream(final InputStream inp, final OutputStream out, final byte[] buffer, final int bufferSize,
                                  final int total) throws IOException {
        try {
            int read = 0;
            // Copies until read returns -1, writing exactly as many bytes as each read returned,
            // which may be fewer than bufferSize. Neither stream is closed here; the callers close
            // them in their finally blocks.
            while ((read = inp.read(buffer, 0, bufferSize)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw e;
        }
    }

}
