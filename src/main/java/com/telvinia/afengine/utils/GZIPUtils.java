/*
 * Copies an input stream into a file: the whole stream is buffered in memory, missing parent
 * directories are created, then the bytes are written, and both streams are closed in finally even
 * on failure; nothing is compressed.
 */
package com.telvinia.afengine.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GZIPUtils {

	public static void createFile(InputStream in, String filePath)
			throws IOException {
		
		FileOutputStream fout = null ;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] temp = new byte[1024];

			int read = 0;
			while ((read = in.read(temp, 0, 1024)) != -1) {
				out.write(temp, 0, read);
			}
			byte[] data = out.toByteArray();

			File file = new File(filePath);
			// The path needs a forward slash; without one lastIndexOf gives -1 and substring
			// throws.
			String rootPath = filePath.substring(0, filePath.lastIndexOf("/"));
			System.err.println(rootPath);

			File path = new File(rootPath);
			if (!path.exists()) {
				path.mkdirs();
			}
			
			if (!file.exists()) {
                file.createNewFile();
            }
			
			fout = new FileOutputStream(file);

			fout.write(data);
		}  finally {
			if (fout != null) {
				fout.close();
			}
			if (in != null) {
				in.close();
			}
		}
	}

}
