/*
 * Bridges Android Bluetooth broadcasts to a Cordova callback and runs a configured Bos for each
 * discovered device. The setters must supply the context, Bos, mappings, output and callback
 * before startDiscovery, pair or unpair is called. Each unbonded device found during discovery is
 * turned into table-shaped input, the Bos runs, and its mapped output is sent as a kept-open
 * result. When discovery finishes, or when a bond change completes after pair or unpair, onReceive
 * unregisters the receiver and reports the outcome.
 */
package com.telvinia.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.telvinia.afengine.executor.action.Bos;
import com.telvinia.afengine.executor.action.BosExecutor;
import com.telvinia.afengine.executor.properties.OutputParameter;
import com.telvinia.afengine.executor.properties.Parameter;
import com.telvinia.afengine.utils.Utils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class AFBroadcastReciever extends BroadcastReceiver {
	private Context context;
	private Bos bos;
	/**
	 * Maps each Bos input parameter name to a map from table field name to one of the device
	 * attributes Name, Id, Address or Paired.
	 */
	private HashMap<String, Map<String, String>> inputMapping;
	private Parameter output, outputMapping;
	private CallbackContext callbackContext; // The callback context from which
												// we were
												// invoked.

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

	public void setInputMapping(HashMap<String, Map<String, String>> inputMapping) {
		this.inputMapping = inputMapping;
	}

	public void setOutputMapping(Parameter outputMapping) {
		this.outputMapping = outputMapping;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// When discovery finds a device
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			// Get the BluetoothDevice object from the Intent
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Skip devices that are already paired
			if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
				HashMap<String, String> params = new HashMap<String, String>();
				params = constructInput(params, device);
				try {
					// A failure is reported on the callback, but discovery keeps running and later
					// devices still reach process.
					process(params);
				} catch (Exception e) {
					callbackContext.error(e.getMessage());
				}
				System.err.println(device.getName() + "\n" + device.getAddress());
			}
		}
		if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			// Cancels discovery and detaches this receiver before the final success closes the
			// callback.
			unregister(context);
			callbackContext.success();
		}

		if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
			final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
			// Only a completed transition counts. BONDING to BONDED means paired, BONDED to NONE
			// means unpaired, BONDING to NONE means the pairing failed or was refused, and other
			// transitions leave the receiver registered.
			if (state == BluetoothDevice.BOND_BONDED
					&& prevState == BluetoothDevice.BOND_BONDING) {
				unregister(context);
				callbackContext.success("Device pairing Done");
			} else if (state == BluetoothDevice.BOND_NONE
					&& prevState == BluetoothDevice.BOND_BONDED) {
				unregister(context);
				callbackContext.success("Device Unpairing Done");
			} else if (state == BluetoothDevice.BOND_NONE
					&& prevState == BluetoothDevice.BOND_BONDING) {
				unregister(context);
				callbackContext.error("Device pairing Failed");
			}
		}
	}
	
	/**
	 * Builds one table string per input parameter: a single row of field=value entries separated
	 * by the two characters backslash and n, not a newline. For {"dev": {"n": "Name", "p":
	 * "Paired"}} the entry is "<table><row>n=<name>\np=UnPaired</row></table>", in the map's
	 * iteration order. Paired gives UnPaired here because onReceive passes only unbonded devices,
	 * and types other than the four listed add nothing.
	 */
	private HashMap<String, String> constructInput(
			HashMap<String, String> params, BluetoothDevice device) {
		String field;
		String type;
		String key;
		StringBuffer table = null;
		Iterator<String> itr = inputMapping.keySet().iterator();
		while (itr.hasNext()) {
			key = itr.next();
			Map<String, String> map = inputMapping.get(key);
			Iterator<String> itro = map.keySet().iterator();
			table = new StringBuffer("<table><row>");
			while (itro.hasNext()) {
				field = itro.next();
				type = map.get(field);
				if (type.equals("Name")) {
					table.append(field + "=" + device.getName() + "\\n");
				} else if (type.equals("Id")) {
					table.append(field + "=" + Utils.parse(device.getUuids()) + "\\n");
				} else if (type.equals("Address")) {
					table.append(field + "=" + device.getAddress() + "\\n");
				} else if (type.equals("Paired")) {
					table.append(field
							+ "="
							+ (device.getBondState() == BluetoothDevice.BOND_BONDED ? "Paired"
									: "UnPaired") + "\\n");
				}
			}
			// removeEnd drops only the trailing separator, so an empty field map gives
			// "<table><row></row></table>".
			params.put(key, StringUtils.removeEnd(table.toString(), "\\n")
					+ "</row></table>");
		}
		return params;
	}

	/**
	 * The same receiver instance is registered once per action, and unregister detaches it with a
	 * single call.
	 */
	private void register() {
		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		context.registerReceiver(this, filter);
		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(this, filter);
	}

	public void unregister(Context context) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		mBluetoothAdapter.cancelDiscovery();
		context.unregisterReceiver(this);
	}

	/**
	 * The receiver registers only when the adapter accepted the discovery request; on false no
	 * broadcasts arrive and this call sends no result.
	 */
	public void startDiscovery() {
		if (BluetoothAdapter.getDefaultAdapter().startDiscovery()) {
			register();
		}
	}

	public void pair(String address) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		try {
			// createBond only starts bonding; the outcome arrives later as a bond-state broadcast
			// handled in onReceive.
			boolean status = device.createBond();
			// If createBond returns false, no bond receiver is registered and the pairing has failed.
			if (status)
				registerBond();
			else
				callbackContext.error("Device pairing Failed");
		} catch (Exception ex) {
			ex.printStackTrace();
			callbackContext.error("Device pairing Failed");
		}
	}

	public void unpair(String address) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		try {
			// removeBond is looked up by reflection, so a missing method or a failed invocation
			// ends in the catch block and reports failure.
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			// As with createBond, false means no bond change will be broadcast.
			if ((Boolean) m.invoke(device, (Object[]) null))
				registerBond();
			else
				callbackContext.error("Device Unpairing Failed");
		} catch (Exception ex) {
			ex.printStackTrace();
			callbackContext.error("Device Unpairing Failed");
		}
	}

	private void registerBond() {
		// Register for broadcasts when the bond state of a device changes
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		context.registerReceiver(this, filter);
	}

	/**
	 * Input and output are cleared first so that values from the previous device don't carry into
	 * this run. The kept callback lets later devices and the final success still be delivered.
	 */
	private void process(HashMap<String, String> params) throws Exception {
		bos.getOutput().clear();
		bos.getInput().clear();
		bos.getInput().setParameters(params);
		BosExecutor executor = new BosExecutor();
		executor.setAndroidContext(context);
		executor.execute(bos);
		com.telvinia.afengine.executor.action.Context ctx = executor.getContext();
		Utils.readOutput(ctx, ctx.getVariableResolver(), output, outputMapping);
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
				((OutputParameter) output).toString("json"));
		pluginResult.setKeepCallback(true);
		callbackContext.sendPluginResult(pluginResult);
	}
}
