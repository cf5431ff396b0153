/*
 * Runs a named BOS from its input fields. With lane type "5002" the call is queued through
 * QueueManager as JSON. Otherwise the BOS script is read from the app's external files, parsed
 * into a Bos, run by a BosExecutor, and its outputs are copied into resolver targets. Failures on
 * the local path become status E and are pushed through the base copyOutputParameters.
 */
package com.telvinia.afengine.executor.action;

import com.telvinia.afengine.executor.properties.Field;
import com.telvinia.afengine.executor.properties.OutputParameter;
import com.telvinia.afengine.executor.properties.Parameter;
import com.telvinia.afengine.executor.properties.Table;
import com.telvinia.afengine.utils.VariableResolver;
import com.telvinia.poapproval.MyApplication;
import com.telvinia.queue.QueueManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

import org.json.JSONObject;
import org.simpleframework.xml.core.Persister;

public class BOSAction extends Action {

	@Override
	public void execute(Context context) throws Exception {
		// Kept outside the try, so input copy errors reach the caller instead of becoming status.
		copyInputParameters(context);
		try {
			VariableResolver vr = context.getVariableResolver();
			Field bosNameField = getInput().getValue("$Bosname");
			String bosName = bosNameField.getActualValue();
			Field prjField = getInput().getValue("$Prjname");
			String prjName = prjField.getActualValue();
			Field laneField = getInput().getValue("$Lane_Type");
			String laneType = laneField.getActualValue();

			// Example: project "P" and BOS "B" give the queue id "P.B".
			String bosId = prjName+"."+bosName;

			// Keys are actual field names; tables go in after fields under the last "$" piece of
			// their name (e.g. "$T$Items" gives "Items") as XML, so a table overwrites a field
			// with the same key.
			HashMap<String, String> itemJson = new HashMap<String, String>();

			if (getInput().getFields()!=null) {
				for (Field inputField : getInput().getFields()) {
					itemJson.put(inputField.getActualField(), inputField.getActualValue());
				}
			}

			if (getInput().getTables()!=null) {
				for (Table table : getInput().getTables()) {
					String nameParts [] = table.getName().split("\\$");
					itemJson.put(nameParts[nameParts.length - 1], table.toXML());
				}
			}

			if (laneType.equals("5002")){
				// queue the BOS call instead of running it locally
				MyApplication application = (MyApplication)context.getAndroidContext();
				String appId = application.getAppId(context.getAppKey());
				itemJson.put("systems", context.getSystemsXML());
				JSONObject jsonObject  =	new JSONObject(itemJson);
				// A transaction id of 0 means none exists yet. A BOS status row is created and
				// stored on the context, so later queued calls from this context share it.
				int bosStatusId = context.getTransactionId();

				if ( context.getTransactionId() == 0 ) {
					bosStatusId =
							QueueManager.addBosStatus(context.getBosName(), context.getAppId(), application.getApplicationContext());
					context.setTransactionId(bosStatusId);
				}
				QueueManager.addDBOperationQueue(appId, jsonObject.toString(), "BOS", application.getApplicationContext(), "", bosId, "false", "", "", "", bosStatusId);
			}else {
				String absFilePath =
						context.getAndroidContext().getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
				// Script path is <external files dir>/<appKey>/<bosName>.xml.
				String filePath = absFilePath + "/" + context.getAppKey() + "/" + bosName + ".xml";

				File file = new File(filePath);

				StringBuilder content = new StringBuilder();
				BufferedReader reader = new BufferedReader( new FileReader (file));
				String         line = null;

				try {
					while( ( line = reader.readLine() ) != null ) {
						content.append( line ).append( System.getProperty("line.separator"));

					}
				}finally{
					reader.close();
				}
				String fileContent = content.toString();
				String bosScript = XML_START+fileContent;

				if ( bosScript == null || bosScript.length() == 0){
					throw new Exception("BOS not Exists:"+bosName);
				}
				Persister persister = new Persister();
				// Non-strict read, so XML elements the Bos class does not map are ignored.
				Bos bos = persister.read(Bos.class, new ByteArrayInputStream(bosScript.getBytes("UTF-8")), false);
				bos.setHandle(null);
				bos.setDateFormat(context.getDateFormat());
				// The collected fields and tables become the child BOS's input parameters.
				bos.getInput().setParameters(itemJson);
				bos.setAppkey(context.getAppKey());
				bos.setLoginName(context.getLoginName());
				bos.setSystemsXML(context.getSystemsXML());
				bos.setName(context.getBosName());
				BosExecutor bosExecutor = new BosExecutor();
				bosExecutor.setAndroidContext(context.getAndroidContext());
				bosExecutor.setAppId(context.getAppId());
				bosExecutor.execute(bos);
				OutputParameter output = bos.getOutput();
				success = 1;
				msgtype = "S";
				message = "success";
				// Outputs are copied only on the local path; the queued path sets no status.
				readOutput(context, vr, output);
			}
	    } catch (Exception ex) {
			success = 0;
			msgtype = "E";
			message = ex.getMessage();
			// Goes through the base readField, which writes only status-named targets.
			copyOutputParameters(context);
	    }
	}


	private String XML_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";


	/**
	 * Same name parsing as Action.readOutput, but values come from the child BOS output.
	 */
	private void readOutput(Context context, VariableResolver vr, Parameter output) throws Exception {
	if (getOutput().getFields() != null) {
		for (Field inputField : getOutput().getFields()) {
			String fields [] = inputField.getName().split("\\.");
			if (fields[0].contains("BOS")) {
				String nodeInfo [] = fields[0].split("\\$");
				String fieldInfo [] = fields[1].split("\\$");
				String fieldName  = fieldInfo[fieldInfo.length-1];
				// since we have the value we need to add it back
				Object fieldValue = vr.getOutputValue(nodeInfo[1] , fieldName);
				if (fieldValue!=null){
					readData(context, fieldValue, output, inputField);

				}
			}
		}
	}
}


	private void readData(Context context, Object fieldValue, Parameter output, Field inputField) throws Exception {
		if (fieldValue instanceof Field) {
			readField(context, fieldValue, output, inputField);
		}
		// Checked separately from Field, so a target matching both types runs both copies.
		if (fieldValue instanceof Table) {
			readTable(context, fieldValue, output, inputField) ;
		}
	}

	/**
	 * Loads the child's table of the same actual name into the target; nothing changes when either
	 * table is absent.
	 */
	private void readTable(Context context, Object fieldValue, Parameter output, Field inputField) throws Exception {

		Table outputTable = (Table) fieldValue;
		Table inputTable = output.getTable(inputField.getActualName());
		if (outputTable != null && inputTable != null ) {
			outputTable.load(inputTable);
		}

	}

	private void readField(Context context, Object fieldValue, Parameter output, Field inputField) {
		Field inValue = (Field) fieldValue;
		if (inputField.getActualName().equals("msgtype")){
			inValue.setActualValue(""+msgtype);
		}
		else if (inputField.getActualName().equals("message")){
			inValue.setActualValue(message);
		}
		else if (inputField.getActualName().equals("success")){
			inValue.setActualValue(""+success);
		}
		else {
			// Other names take the child output's field of the same actual name; there is no
			// status branch here.
			inValue.setActualValue(output.getValue(inputField.getActualName()).getActualValue());
		}
	}

}
