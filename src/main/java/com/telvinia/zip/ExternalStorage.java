package com.telvinia.zip;

import android.content.Context;

import java.io.File;

/**
 * Folders of the app under its external files directory.
 */
public class ExternalStorage {

	/** Returns the folder name under the external files directory, created when missing. */
	public static File getSDCacheDir(Context context, String name) {
		File dir = new File(context.getExternalFilesDir(null), name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
