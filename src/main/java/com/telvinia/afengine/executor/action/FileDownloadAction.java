/*
 * Reads the File input and asks FileOperations to download that path for the context's app key,
 * setting an error only when no File input exists.
 */
package com.telvinia.afengine.executor.action;

import com.telvinia.afengine.executor.properties.Field;
import com.telvinia.sync.FileOperations;

public class FileDownloadAction extends Action {

    @Override
    public void execute(Context context) throws Exception {
        if (context.isBreak())
            return;
        this.copyInputParameters(context);
        String file = null;
        if (this.getInput().getFields() != null) {
            // The last input whose actual field name is File wins.
            for (Field field : this.getInput().getFields()) {
                if (field.getActualField().equals("File"))
                    file = field.getActualValue();
            }
        }

        if (file == null) {
            this.message = "Invalid File Path.";
            this.msgtype = "E";
            this.success = 0;
            return;
        }

        // Paths of one or two characters are skipped without any message, and a download leaves
        // success, msgtype and message as they were.
        if (!file.isEmpty() && file.length() > 2) {
            FileOperations fop = new FileOperations(context.getAndroidContext());
            fop.download(file, context.getAppKey());
        }
    }
}
