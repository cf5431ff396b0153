/*
 * Extracts every entry of a zip file into a destination directory, creating directories as needed
 * and rejecting entries that resolve outside it. The destination string is joined to entry names
 * by plain concatenation, so it is expected to end with a separator.
 */
package com.telvinia.zip;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DecompressZip {

    private static final int BUFFER_SIZE = 8192;
    private String _zipFile;
    private String _location;
    private byte[] _buffer;

    /**
     * Creates the destination directory at construction, before any unzip call.
     */
    public DecompressZip(String zipFile, String location) {
        _zipFile = zipFile;
        _location = location;
        _buffer = new byte[BUFFER_SIZE];


        dirChecker("");
    }

    public void unzip() throws Exception {

        try {
            FileInputStream fin = new FileInputStream(_zipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            FileOutputStream fout = null;
            ZipEntry ze = null;
            // Directory entries only create the directory. File entries first create any missing
            // parent, since a zip need not list parent directories before their files, and then
            // overwrite any existing file.
            while ((ze = zin.getNextEntry()) != null) {
                Log.d("Decompress", "Unzipping " + ze.getName());

                if (ze.isDirectory()) {
                    entryFile(ze.getName());
                    dirChecker(ze.getName());
                } else {
                    File f = entryFile(ze.getName());

                    if (!f.getParentFile().exists()) {
                        createDir(f.getParentFile());
                    }
                    fout = new FileOutputStream(f, false);
                    BufferedOutputStream bufout = new BufferedOutputStream(fout);
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    while ((read = zin.read(buffer)) != -1) {
                        bufout.write(buffer, 0, read);
                    }

                    // closeEntry moves to the next entry, and the buffered stream is closed for
                    // each file so its data is flushed.
                    zin.closeEntry();
                    bufout.close();

                }

            }
            zin.close();
            if (fout != null) {
                fout.close();
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Canonical paths resolve .. segments before the comparison. The prefix carries a trailing
     * separator so that a base of /data/app does not admit /data/apple, and an entry such as ../x
     * resolves outside the prefix and throws.
     */
    private File entryFile(String name) throws IOException {
        File base = new File(_location).getCanonicalFile();
        File target = new File(_location + name).getCanonicalFile();
        String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
        if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + name);
        }
        return target;
    }

    /**
     * Unlike dirChecker, this throws when the directory cannot be made.
     */
    private void createDir(File dir) {
        if (dir.exists()) {
            return;
        }
        Log.v("", "Creating dir " + dir.getName());
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }

    private void dirChecker(String dir) {
        File f = new File(_location + dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
