/*
 * Holds a connected Bluetooth socket and the settings used to run a Bos on data read from it.
 * process runs the Bos with input built from the received text, maps its output, and sends the
 * JSON through an AsyncTask as a kept-open Cordova result. delimiter and dataType are only stored
 * and returned in this class.
 */
package com.telvinia.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;

import com.telvinia.AFObject;
import com.telvinia.afengine.executor.action.Bos;
import com.telvinia.afengine.executor.action.BosExecutor;
import com.telvinia.afengine.executor.properties.OutputParameter;
import com.telvinia.afengine.executor.properties.Parameter;
import com.telvinia.afengine.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class BluetoothMessage {
	private BluetoothSocket socket;
	private Context context;
	private Bos bos;
	/**
	 * Maps Bos input parameter names to a source name; only entries whose value is "response" are
	 * filled, with the received data.
	 */
	private HashMap<String, String> inputMapping;
	private Parameter output, outputMapping;
	private CallbackContext callbackContext; // The callback context from which
												// we were invoked.
	private String delimiter, dataType;

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public void setContext(Context ctx) {
		this.context = ctx;
	}

	public void setBos(Bos bos) {
		this.bos = bos;
	}

	public void setOutput(Parameter output) {
		this.output = output;
	}

	public void setCallbackContext(CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
	}

	public void setInputMapping(HashMap<String, String> inputMapping) {
		this.inputMapping = inputMapping;
	}

	public void setOutputMapping(Parameter outputMapping) {
		this.outputMapping = outputMapping;
	}

	public BluetoothSocket getSocket() {
		return socket;
	}

	public void setSocket(BluetoothSocket socket) {
		this.socket = socket;
	}

	public Context getContext() {
		return context;
	}

	public Bos getBos() {
		return bos;
	}

	public Parameter getOutput() {
		return output;
	}

	public CallbackContext getCallbackContext() {
		return callbackContext;
	}

	public HashMap<String, String> getInputMapping() {
		return inputMapping;
	}

	public Parameter getOutputMapping() {
		return outputMapping;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * An IOException on close is swallowed, so the caller gets no sign of a failed close.
	 */
	public void cancel() {
		try {
			socket.close();
		} catch (IOException e) {

		}
	}

	/**
	 * Output and input are cleared before each run so a previous message's values are not kept.
	 * Exceptions from execution or output mapping propagate to the caller.
	 */
	public void process(String data) throws Exception {
		bos.getOutput().clear();
		bos.getInput().clear();
		bos.getInput().setParameters(constructInput(data));
		BosExecutor executor = new BosExecutor();
		executor.setAndroidContext(context);
		executor.execute(bos);
		com.telvinia.afengine.executor.action.Context ctx = executor.getContext();
		Utils.readOutput(ctx, ctx.getVariableResolver(), output, outputMapping);
		new SendPluginResult().execute(((OutputParameter) output)
				.toString("json"));
	}

	/**
	 * For {"reading": "response", "id": "other"} and data "42", the result is {"reading": "42"};
	 * every other mapping is dropped.
	 */
	private HashMap<String, String> constructInput(String data) {
		String key;
		HashMap<String, String> params = new HashMap<String, String>();
		for (final Iterator<String> it = inputMapping
				.keySet().iterator(); it.hasNext();) {
			key = it.next();
			if (inputMapping.get(key).equals("response")) {
				params.put(key, data);
			}
		}
		return params;
	}

	/**
	 * Sends the JSON on the AsyncTask background thread. The kept callback lets each later message
	 * reuse the same Cordova callback, and the progress and post-execute hooks do nothing.
	 */
	private class SendPluginResult extends AsyncTask<String, Integer, String> {

		protected String doInBackground(String... params) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
					params[0]);
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);
			AFObject.log("" + params[0]);
			return "";
		}

		protected void onProgressUpdate(Integer... integers) {
		}

		protected void onPostExecute(String result) {
		}
	}
}
