/*
 * Lists the phone's bonded Bluetooth devices into a BOS output table, then starts a discovery scan
 * whose results go to a callback BOS. If BluetoothUtils.validate fails, execute first asks the
 * user to enable Bluetooth. It then builds a JSON array of the bonded devices and loads it into
 * the BOS table outputs through readOutput. Next it parses the callback BOS from an XML file with
 * constructCallback, which also fills the input field, and passes the BOS, the input mapping and
 * the output mappings to an AFBroadcastReciever before starting discovery. The callback context is
 * removed from MyApplication once the receiver holds it.
 */
package com.telvinia.afengine.executor.action;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;

import com.telvinia.AFObject;
import com.telvinia.afengine.executor.properties.Field;
import com.telvinia.afengine.executor.properties.Table;
import com.telvinia.afengine.utils.Utils;
import com.telvinia.afengine.utils.VariableResolver;
import com.telvinia.bluetooth.AFBroadcastReciever;
import com.telvinia.bluetooth.BluetoothUtils;
import com.telvinia.poapproval.MyApplication;
import com.telvinia.poapproval.appsFreedom;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

/**
 * Simple XML root element btlist; strict=false lets the parser skip elements and attributes that
 * the class does not map.
 */
@Root(name="btlist", strict=false)
public class BluetoothDevicesAction extends Action {
	/**
	 * Filled by constructCallback with each callback input table's columns, keyed by the last
	 * $-segment of the table name; it must be built before it is given to the receiver.
	 */
	private HashMap<String, Map<String, String>> input = null;
	private android.content.Context androidContext;

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	public void execute(Context context) throws Exception {
		if (context.isBreak())
			return;
		try {
			copyInputParameters(context);
			VariableResolver resolver = context.getVariableResolver();
			androidContext = context.getAndroidContext();

			Action callback = getCallback();
			context.setHasMultiResponse(true);

			final MyApplication mp = (MyApplication) androidContext
					.getApplicationContext();
			BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
			if (!BluetoothUtils.validate(mAdapter,
					mp.getCallbackContext(context.getCallbackID()))) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The enable request is only started; execute goes on to read the bonded devices
				// without waiting for the result.
				mp.getActivity().startActivityForResult(enableBtIntent, appsFreedom.REQUEST_ENABLE_BT);
			}
			Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
			JSONArray devicesList = new JSONArray();
			if (pairedDevices != null && pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					JSONObject dev = new JSONObject();
					// Each device becomes an object with the keys Id, Name, Address and Paired;
					// Utils.parse builds the Id from the device's UUIDs.
					dev.put("Id", Utils.parse(device.getUuids()));
					dev.put("Name", device.getName());
					dev.put("Address", device.getAddress());
					dev.put("Paired", device.getBondState() == device.BOND_BONDED ? "Paired"
							: "UnPaired");
					devicesList.put(dev);
				}
			}
			// The table output is loaded before the callback check, so it is filled even when the
			// action then fails for a missing callback.
			readOutput(context, resolver, devicesList);
			if (callback == null) {
				this.success = 0;
				this.message = "CALLBACK not defined";
				this.msgtype = "E";
				copyOutputParameters(context);
				return;
			}
			Bos bos = constructCallback(context, callback);
			AFBroadcastReciever receiver = new AFBroadcastReciever();
			receiver.setBos(bos);
			receiver.setCallbackContext(mp.getCallbackContext(context.getCallbackID()));
			receiver.setInputMapping(input);
			receiver.setContext(androidContext);
			receiver.setOutput(resolver.getOutput());
			receiver.setOutputMapping(callback.getOutput());
			receiver.startDiscovery();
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

	/**
	 * Reads the callback's input: the value of $Bosname names the XML file, and every other field
	 * except $Prjname and $Lane_Type becomes a BOS parameter, keyed by its actual field and
	 * holding its actual value.
	 */
	private Bos constructCallback(Context context, Action callback)
			throws FileNotFoundException, IOException,
			UnsupportedEncodingException, Exception {
		callback.copyInputParameters(context);
		String bosname = callback.getInput().getValue("$Bosname").getActualValue();
		HashMap<String, String> params = new HashMap<String, String>();
		input = new HashMap<String, Map<String, String>>();
		if (callback.getInput().getFields() != null) {
			for (Field field : callback.getInput().getFields()) {
				if (!field.getActualField().equals("$Bosname")
						&& !field.getActualField().equals("$Prjname")
						&& !field.getActualField().equals("$Lane_Type")) {
					params.put(field.getActualField(), field.getActualValue());
				}
			}
		}

		if (callback.getInput().getTables() != null) {
			for (Table table : callback.getInput().getTables()) {
				String[] splits = table.getName().split("\\$");
				// For example, a table named IN$Devices is stored under Devices.
				String name = splits[splits.length - 1];
				input.put(name, table.columnsAsMap());
			}
		}

		// The path is the app's external files directory, then the app key, then the BOS name plus
		// .xml; if the file is missing, FileReader throws FileNotFoundException.
		String bosPath = androidContext.getApplicationContext()
				.getExternalFilesDir(null).getAbsolutePath()
				+ "/" + context.getAppKey() + "/" + bosname + ".xml";
		File file = new File(bosPath);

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
		String bosstr = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ text.toString();
		// The whole text is URL-decoded, declaration included, so a plus sign becomes a space and
		// %xx sequences become characters.
		bosstr = URLDecoder.decode(bosstr, "UTF-8");
		if (bosstr == null || bosstr.length() == 0)
			throw new Exception("BOS not Exists:" + bosname);
		Persister serializer = new Persister();
		// The false argument turns off strict parsing, so XML content the class does not map is
		// skipped.
		Bos bos = serializer.read(Bos.class,
				new ByteArrayInputStream(bosstr.getBytes("UTF-8")), false);
		bos.setHandle(null);
		bos.getInput().setParameters(params);
		bos.setDateFormat(context.getDateFormat());
		bos.setAppkey(context.getAppKey());
		bos.setLoginName(context.getLoginName());
		bos.setSystemsXML("<systems>" + "</systems>");
		return bos;
	}

	private void readOutput(Context context, VariableResolver resolver,
			JSONArray devices) throws Exception {
		if (getOutput().getFields() != null) {
			for (Field field : getOutput().getFields()) {
				AFObject.log("Field:" + field.getName());
				String[] tags = field.getName().split("\\.");
				if (tags[0].contains("BOS")) {
					String[] nodeInfo = tags[0].split("\\$");
					String[] fieldInfo = tags[1].split("\\$");
					Object objField = resolver.getOutputValue(nodeInfo[1],
							fieldInfo[fieldInfo.length - 1]);
					if (objField != null) {
						readData(context, objField, devices);
					}
				}
			}
		}
	}

	private void readData(Context context, Object bosField, JSONArray devices)
			throws Exception {
		if (bosField instanceof Table) {
			readTable(context, bosField, devices);
		}
	}

	/**
	 * Loads the whole device array into the table; readData passes only Table outputs here and
	 * ignores other output kinds.
	 */
	private void readTable(Context context, Object bosField, JSONArray devices)
			throws Exception {

		Table table = ((Table) bosField);
		if (table != null) {
			table.load(devices);
		}

	}

}
