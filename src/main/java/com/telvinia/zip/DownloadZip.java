/*
 * Runs a download and unzip off the UI thread and reports the result to whichever callback was
 * set. execute takes the URL, the destination folder name and the temp zip name. The zip is
 * written into the tmp cache folder under that name, extracted into the cache folder for the
 * destination name, and deleted in onPostExecute. The folder name appContents selects the
 * timestamped app-content download, which unzips only when new content arrived.
 */
package com.telvinia.zip;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.telvinia.AFObject;
import com.telvinia.plugin.BOSEnginePlugin;
import com.telvinia.poapproval.appsFreedom;

import java.io.File;
import java.util.Timer;

public class DownloadZip extends AsyncTask<String, Void, Exception> {

    Timer timer;
    Context context;
    /**
     * Holds either callback type, and a later setCallback call replaces an earlier one. The
     * context must be set before execute because both the background step and the UI step use it.
     */
    private Object callback=null;
    String fdrName = "";
    String temp_fdr="";

    public void setCallback (appsFreedom callback){
        this.callback = callback;
    }
    public void setCallback (BOSEnginePlugin callback){
        this.callback = callback;
    }
    public void setContext (Context context){

        this.context = context;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Exception doInBackground(String... sUrl) {
        String address = sUrl[0];
        fdrName =sUrl[1];
        temp_fdr=sUrl[2];
        try {

            downloadAllAssets(address);
        } catch (Exception e) {
            if (callback instanceof appsFreedom) {
                ((appsFreedom) callback).loadBaseUrl(context, fdrName);
            }
            return e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Exception error) {
        String url;
        File destDir = ExternalStorage.getSDCacheDir(context, fdrName);
        AFObject.log(destDir.getAbsolutePath()+"=="+error);
        File destDir1 = ExternalStorage.getSDCacheDir(context, "tmp");
        File tempFile = new File(destDir1.getPath() + "/" + temp_fdr + ".zip");

        if (error == null && callback instanceof appsFreedom) {
            try {
                PackageManager manager = context.getPackageManager();
                ApplicationInfo info = manager.getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);


                Bundle aBundle = info.metaData;
                url = aBundle.get("container_app_launch_url").toString();
                String assetFile = Uri.parse(url).getLastPathSegment();
                ((appsFreedom) callback).loadDeviceUrl("file://" + destDir.getAbsolutePath() + "/" + assetFile);
            } catch (Exception e) {
            }
        }else if(callback instanceof BOSEnginePlugin)
        {
            // Unlike the appsFreedom branch, the plugin is also told about failures.
            if (error == null)
                ((BOSEnginePlugin)callback).unZipCallBack(100);
            else
                ((BOSEnginePlugin)callback).downloadError();
        }
        try{
        // Rebuilds the same temp path used in downloadAllAssets, so the zip is removed after both
        // success and failure.
        if (tempFile.exists()) {
            tempFile.delete();
        }
        }catch (Exception e){}
        if (error == null) {
        }
    }

    private void downloadAllAssets(String fileurl)
            throws Exception {
        File destDir1 = ExternalStorage.getSDCacheDir(context, "tmp");
        AFObject.log("PATH==================" + destDir1.getPath());
        File tempFile = new File(destDir1.getPath() + "/" + temp_fdr + ".zip");

        File destDir = ExternalStorage.getSDCacheDir(context, fdrName);
        try {
            // For appContents, a non-200 answer leaves isZipAvailable false and skips unzipping
            // without an error, so the callbacks see success.
            if (fdrName.equals("appContents")) {
                DownloadFile.downloadAppContent(fileurl, tempFile, destDir1, context);
                if(DownloadFile.isZipAvailable) {
                    unzipFile(tempFile, destDir);
                }
            } else {
                DownloadFile.download(fileurl, tempFile, destDir1, context);
                unzipFile(tempFile, destDir);
            }

        } catch (Exception e) {
            throw e;
        }
    }

    protected void unzipFile(File zipFile, File destDir)
            throws Exception {
        DecompressZip decompressZip = new DecompressZip(zipFile.getPath(), destDir.getPath() + File.separator);
        decompressZip.unzip();
    }
}
