/*
 * Calls a REST service and routes its XML reply into the action's outputs. The "$System" input
 * picks a source system from the context, which supplies the method, output type and URL; the
 * "queryParams" and "postParams" input fields become the request parameters. On success, the reply
 * is parsed into a DOM document. Each output field with a "BOS" qualifier is then resolved: a
 * table loads the whole document, and a field receives one of the status values kept in this
 * object. An unknown system or any exception instead records an error state and copies the output
 * parameters.
 */
package com.telvinia.afengine.executor.action;

import com.telvinia.afengine.executor.properties.Field;
import com.telvinia.afengine.executor.properties.SourceSystem;
import com.telvinia.afengine.executor.properties.Table;
import com.telvinia.afengine.utils.VariableResolver;
import com.telvinia.sync.RestService;

import java.io.StringReader;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class RestServiceAction extends Action {
	/**
	 * Service status after a call, or "E" on failure; readField writes it out as text, so a null
	 * status appears as "null".
	 */
	private String status = null;
	private String msg = "";
	private String responseString="";

	@Override
	public void execute(Context context) throws Exception {
		copyInputParameters(context);
		try {
		
			String systemId = getInput().getValue("$System").getActualValue();
			SourceSystem srcSystem = context.getSystems().get(systemId);
			Iterator<Field> props = getInput().getFields().iterator();
			String queryParams = null, postParams = null;
			// Scans every input field. If "queryParams" or "postParams" appears more than once,
			// the last value wins, and a missing one stays null.
			while (props.hasNext()) {
			Field field =	props.next();
			if (field.getActualField().equals("queryParams"))
				queryParams=field.getActualValue();
			if (field.getActualField().equals("postParams"))
				postParams=field.getActualValue();
			}
			// A null system means no system is registered under the given id, so the else branch
			// reports an error instead of calling out.
			if (srcSystem != null) {
				
				RestService restService = new RestService();
				restService.setMethod(srcSystem.getMethod());
				restService.setOutputtype(srcSystem.getType());
				// The parts are joined with nothing between them, so a remote of "A" and a resturi
				// of "/b" give "A/b".
				restService.setUrl(srcSystem.getRemote() + srcSystem.getResturi());
				restService.setQueryParams(queryParams);
				restService.setPostParams(postParams);
				restService.execute();
				// These fields are set before the reply is parsed so that readField, reached
				// through readOutput, sees this call's values.
				status = restService.getStatus();
				success = 1;
				msg = restService.getMessage();
				message = "Success";
				responseString=restService.getResponseString();
				msgtype="S";
				
				// A parse failure jumps to the catch block, which overwrites success with 0 and
				// the message fields with the error text.
				Document	responseDoc=convertStringToDocument(restService.getResponse());
				 readOutput(context, context.getVariableResolver(),responseDoc);
				
			} else
			{
				status="E";
				success = 0;
				msg = "RestService Details are empty";
				message = "RestService Details are empty";
				msgtype="E";
				copyOutputParameters(context);
			}

		} catch (Exception e) {

			// Any failure, including a null "$System" lookup or a parse error, ends here and
			// reports it through the output parameters.
			e.printStackTrace();
			status="E";
			success = 0;
			msg = e.getMessage();
			message = e.getMessage();
			msgtype="E";
			copyOutputParameters(context);
		} 
	}

	//Read Response string and write into output tables
	private void readOutput(Context context, VariableResolver resolver,Document responseDoc) throws Exception {
		Object object = null;
		String values[] = null, qualifiers[] = null;
		// Output names look like "$BOS$ATTR.$T$COL". The first part splits into "", "BOS" and
		// "ATTR", so the lookup uses qualifiers[1] = "BOS" and the last column "COL".
		if (getOutput().getFields() != null) {
			for (Field field : getOutput().getFields()) {
				values = field.getName().split("\\.");
				if (values[0].contains("BOS")) {
					qualifiers = values[0].split("\\$");
					String columns[] = values[1].split("\\$");
					object = resolver.getOutputValue(qualifiers[1], columns[columns.length - 1]);
					if (object != null)
						readData(context, object, responseDoc, field);
				}
			}
		}

	}

	/**
	 * Dispatches on the runtime type; an object that is neither a Table nor a Field is ignored.
	 */
	private void readData(Context context, Object object, Document responseDoc, Field field) throws Exception {
		if (object instanceof Table)
			readTable(context, object, responseDoc);
		if (object instanceof Field)
			readField(context, field, object);
	}

	private void readTable(Context context, Object object, Document responseDoc) throws Exception {
		Table outputTable = (Table) object;
		// The table receives the entire parsed document; how rows are picked out of it is up to
		// Table.load.
		if (outputTable != null)
			outputTable.load(responseDoc);

	}

	@Override
	protected void readField(Context context, Field field, Object outputObject) {
		Field outputField = (Field) outputObject;
		if (field.getActualName().equals("status")) {
			outputField.setActualValue(status + "");
		}else if (field.getActualName().equals("message")) {
			outputField.setActualValue(msg);
		}else if (field.getActualName().equals("responseString")) {
			outputField.setActualValue(responseString);
		}else if (field.getActualName().equals("msgtype")) {
			outputField.setActualValue(msgtype);
		}
		else if (field.getActualName().equals("success")) {
			outputField.setActualValue(success + "");
		}
	}
	   /**
	    * Throws any builder or parse failure, after printing the error.
	    */
	   private static Document convertStringToDocument(String xmlStr) throws Exception {
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        // Turns off external entities; a parser that rejects these features still builds
	        // documents with its default settings.
	        try {
	            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (ParserConfigurationException e) {
	            // not every parser supports these features
	        }
	        DocumentBuilder builder;
	        try  
	        {  
	            builder = factory.newDocumentBuilder();  
	            Document doc = builder.parse( new InputSource( new StringReader( xmlStr ) ) ); 
	            return doc;
	        } catch (Exception e) {  
	            e.printStackTrace();  
	            throw e;
	        } 
	    }

}
