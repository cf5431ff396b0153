/*
 * Opens an RFCOMM socket to a bonded Bluetooth device and registers it in MyApplication under its
 * address, where the command, listener and disconnect actions look it up with getConnection. The
 * result is stored in success, message and msgtype. readOutput runs after both the success and the
 * failure branches and copies those values into the BOS output fields.
 */
package com.telvinia.afengine.executor.action;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.telvinia.afengine.executor.properties.Field;
import com.telvinia.afengine.utils.VariableResolver;
import com.telvinia.poapproval.MyApplication;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class BluetoothConnectionAction extends Action {
	/**
	 * Service UUID used when the device reports none; otherwise the device's first reported UUID
	 * replaces it.
	 */
	private UUID uuid = UUID
			.fromString("00001101-0000-1000-8000-00805f9b34fb");
	/**
	 * Text that readField copies into the message output field.
	 */
	private String message = "";

	@Override
	public void execute(Context context) throws Exception {
		if (context.isBreak())
			return;
		copyInputParameters(context);
		String address = getInput().getValueOfName("Address");
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		MyApplication mp = (MyApplication) context.getAndroidContext()
				.getApplicationContext();
		try {
			BluetoothDevice mDevice = mAdapter.getRemoteDevice(address);
			// Only bonded devices get a socket; any other bond state reports Unable to connect to
			// Device.
			if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
				if (mDevice.getUuids() != null) {
					uuid = mDevice.getUuids()[0].getUuid();
				}
				BluetoothSocket sock = mDevice
						.createRfcommSocketToServiceRecord(uuid);
				// The socket is registered before connecting, so it stays registered under the
				// address even if connect fails.
				mp.addConnection(address, sock);
				// Discovery is stopped before connecting, because a running scan slows down
				// connection attempts.
				mAdapter.cancelDiscovery();
				try {
					if (!sock.isConnected())
						sock.connect();
					this.success = 1;
					this.message = "Connected";
					this.msgtype = "S";
					copyOutputParameters(context);
				} catch (Exception e) {
					this.message = "Connection Failed";
					this.success = 0;
					this.msgtype = "E";
					copyOutputParameters(context);
					e.printStackTrace();

				}
			} else {
				this.message = "Unable to connect to Device";
				this.success = 0;
				this.msgtype = "E";
				copyOutputParameters(context);
			}

		} catch (Exception e) {
			// An address that is not a valid Bluetooth address makes getRemoteDevice throw
			// IllegalArgumentException, which ends up here.
			this.message = "Unable to connect to Device";
			this.success = 0;
			this.msgtype = "E";
			copyOutputParameters(context);
			e.printStackTrace();
		}
		readOutput(context, context.getVariableResolver());
	}

	private void readOutput(Context context, VariableResolver resolver)
			throws Exception {
		if (getOutput().getFields() != null) {
			for (Field field : getOutput().getFields()) {
				String[] tags = field.getName().split("\\.");
				if (tags[0].contains("BOS")) {
					String[] nodeInfo = tags[0].split("\\$");
					String[] fieldInfo = tags[1].split("\\$");
					Object objField = resolver.getOutputValue(nodeInfo[1],
							fieldInfo[fieldInfo.length - 1]);
					if (objField != null) {
						readData(context, field, objField);
					}
				}
			}
		}
	}

	private void readData(Context context, Field afield, Object bosField)
			throws Exception {
		if (bosField instanceof Field) {
			readField(context, afield, bosField);
		}
	}

	/**
	 * Writes msgtype, message or success as text into the target field, chosen by the output
	 * field's actual name; other names are skipped.
	 */
	@Override
	protected void readField(Context context, Field afield, Object bosField) {
		Field target = ((Field) bosField);
		if (afield.getActualName().equals("msgtype")) {
			target.setActualValue(msgtype + "");
		} else if (afield.getActualName().equals("message")) {
			target.setActualValue(message);
		} else if (afield.getActualName().equals("success")) {
			target.setActualValue(success + "");
		}
	}
}
