/*
 * Starts a background ConnectedThread that reads from the Bluetooth socket registered for the
 * input Address and delivers the data to a callback BOS. execute checks for a callback before it
 * uses the socket, and connects the socket if needed. It then parses the callback BOS with
 * constructCallback, which fills the input mapping. A BluetoothMessage carries the BOS, socket,
 * delimiter, data type, mappings and callback context to the thread. The thread is registered in
 * MyApplication under the address so the disconnect action can cancel it, and the callback context
 * is removed once the thread holds it.
 */
package com.telvinia.afengine.executor.action;

import android.bluetooth.BluetoothSocket;

import com.telvinia.AFObject;
import com.telvinia.afengine.executor.properties.Field;
import com.telvinia.afengine.utils.VariableResolver;
import com.telvinia.bluetooth.BluetoothMessage;
import com.telvinia.bluetooth.ConnectedThread;
import com.telvinia.poapproval.MyApplication;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.simpleframework.xml.core.Persister;

public class BluetoothListenerAction extends Action {
	/**
	 * Filled by constructCallback; it maps each callback input field's actual field to its actual
	 * name.
	 */
	private HashMap<String, String> input = null;
	private android.content.Context androidContext;

	@Override
	public void execute(Context context) throws Exception {
		if (context.isBreak())
			return;
		try {
			copyInputParameters(context);
			VariableResolver resolver = context.getVariableResolver();

			String address = getInput().getValueOfName("Address");
			String delimiter = getInput().getValueOfName("delimiter");
			String dataType = getInput().getValueOfName("dataType");
			AFObject.log("Bluetooth Datatype " + dataType);
			androidContext = context.getAndroidContext();
			final MyApplication mp = (MyApplication) androidContext.getApplicationContext();
			// If getConnection returns null for this address, the isConnected call below throws
			// and the outer catch reports the exception's message.
			BluetoothSocket sock = mp.getConnection(address);
			Action callback = getCallback();
			if (callback == null) {
				this.success = 0;
				this.message = "CALLBACK not defined";
				this.msgtype = "E";
				copyOutputParameters(context);
				return;
			}
			if (!sock.isConnected()) {
				try {
					sock.connect();
				} catch (IOException e) {
					e.printStackTrace();
					this.message = "Connect Failed";
					this.success = 0;
					this.msgtype = "E";
					copyOutputParameters(context);
					return;
				}
			}
			// Set only once the socket is connected; the earlier exits leave it unset.
			context.setHasMultiResponse(true);

			Bos bos = constructCallback(context, callback);

			BluetoothMessage message = new BluetoothMessage();
			message.setBos(bos);
			message.setCallbackContext(mp.getCallbackContext(context.getCallbackID()));
			message.setContext(androidContext);
			message.setInputMapping(input);
			message.setDelimiter(delimiter);
			message.setDataType(dataType);
			message.setOutputMapping(callback.getOutput());
			message.setOutput(resolver.getOutput());
			message.setSocket(sock);

			// The thread is started before it is registered, so it may already be reading when
			// addListener runs.
			ConnectedThread mConnected = new ConnectedThread(message);
			mConnected.start();
			mp.addListener(address, mConnected);

			mp.removeCallbackContext(context.getCallbackID());
			this.success = 1;
			this.message = "Success";
			this.msgtype = "S";
			copyOutputParameters(context);
		} catch (Exception ex) {
			this.success = 0;
			this.message = ex.getMessage();
			this.msgtype = "E";
			copyOutputParameters(context);
		}
	}

	private Bos constructCallback(Context context, Action callback) throws FileNotFoundException, IOException,
			UnsupportedEncodingException, Exception {
		callback.copyInputParameters(context);
		String bosname = callback.getInput().getValue("$Bosname").getActualValue();
		input = new HashMap<String, String>();
		if (callback.getInput().getFields() != null) {
			for (Field field : callback.getInput().getFields()) {
				if (!field.getActualField().equals("$Bosname") && !field.getActualField().equals("$Prjname")
						&& !field.getActualField().equals("$Lane_Type")) {
					// Here the mapping stores field names, whereas the devices action stores field
					// values as BOS parameters.
					input.put(field.getActualField(), field.getActualName());
				}
			}
		}

		String bosPath = androidContext.getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/"
				+ context.getAppKey() + "/" + bosname + ".xml";
		File file = new File(bosPath);
		// The explicit check makes a missing file report an error that names the callback BOS.
		if (!file.exists())
			throw new Exception("CALLBACK BOS:" + bosname + " not exists.");
		StringBuilder text = new StringBuilder();
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append(System.getProperty("line.separator"));
			}
		} finally {
			br.close();
		}
		String bosstr = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + text.toString();
		// URL-decoding the whole text turns plus signs into spaces and %xx sequences into
		// characters.
		bosstr = URLDecoder.decode(bosstr, "UTF-8");
		if (bosstr == null || bosstr.length() == 0)
			throw new Exception("BOS not Exists:" + bosname);
		Persister serializer = new Persister();
		Bos bos = serializer.read(Bos.class, new ByteArrayInputStream(
				bosstr.getBytes("UTF-8")), false);
		bos.setHandle(null);
		bos.setDateFormat(context.getDateFormat());
		bos.setAppkey(context.getAppKey());
		bos.setLoginName(context.getLoginName());
		bos.setSystemsXML("<systems>" + "</systems>");
		return bos;
	}
}
