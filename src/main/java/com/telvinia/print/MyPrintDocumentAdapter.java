/*
 * Copies an existing file on disk to the Android print framework without rendering it. The
 * constructor fixes the file path. onLayout reports a document named by that path, and onWrite
 * streams the file's bytes to the descriptor the framework supplies. Whatever page ranges are
 * requested, the whole file is sent and ALL_PAGES is reported.
 */
package com.telvinia.print;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressLint("NewApi") 
@TargetApi(Build.VERSION_CODES.KITKAT)
	public class MyPrintDocumentAdapter extends PrintDocumentAdapter{
		/**
		 * Used both as the document name given to the framework in onLayout and as the file that
		 * onWrite reads.
		 */
		private String filepath;
		private Activity activity;
		public MyPrintDocumentAdapter(Activity activity,String filepath) {
	        this.activity=activity;
			this.filepath=filepath;
	    }

	    @Override
	    public void onLayout(PrintAttributes oldAttributes,PrintAttributes newAttributes, CancellationSignal cancellationSignal,LayoutResultCallback callback, Bundle metadata) {
	        // Respond to cancellation request
	        if (cancellationSignal.isCanceled() ) {
	            callback.onLayoutCancelled();
	            return;
	        }
	        // Return print information to print framework
	        try {
	        // Only a name and the document content type are set, with no page count. Passing true
	        // to onLayoutFinished reports the content as changed.
	        PrintDocumentInfo info = new PrintDocumentInfo
	                .Builder(filepath)
	                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
	                .build();
	        // Content layout reflow is complete
	        callback.onLayoutFinished(info, true);
	       }  catch (Exception e) { 
	       }
	         
	    }

	/**
	 * Copies the whole file in 1024-byte chunks without looking at pages or cancellationSignal,
	 * then reports ALL_PAGES. Open and read errors go to onWriteFailed with the exception message.
	 */
	@Override
	public void onWrite(final PageRange[] pages,final ParcelFileDescriptor destination,final CancellationSignal cancellationSignal, final WriteResultCallback callback) {
		InputStream input = null;
		OutputStream output = null;
		try {
			input = new FileInputStream(new File(filepath));
			input = new BufferedInputStream(input);
			output = new FileOutputStream(destination.getFileDescriptor());
			byte[] buf = new byte[1024];
			int bytesRead;

			// read returns -1 at end of file, which ends the loop, and each positive count is
			// written as it is.
			while ((bytesRead = input.read(buf)) > 0) {
				output.write(buf, 0, bytesRead);
			}

			callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });

		} catch (FileNotFoundException ee) {
			ee.printStackTrace();
			callback.onWriteFailed(ee.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			callback.onWriteFailed(e.getMessage());
		} finally {

			// Runs on success and on failure alike, and errors while closing are only logged.
			try {

				if (input != null) {
					input.close();
				}

				if (output != null) {
					output.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
