/*
 * Closes the Bluetooth socket registered for the input Address, removes it from MyApplication and
 * cancels that address's listener thread if there is one. It reports success even when a step
 * throws; the exception is only logged.
 */
package com.telvinia.afengine.executor.action;

import android.bluetooth.BluetoothSocket;

import com.telvinia.AFObject;
import com.telvinia.bluetooth.ConnectedThread;
import com.telvinia.poapproval.MyApplication;

public class BluetoothDisconnectAction extends Action {
	/**
	 * Kept as a field so the catch block can still cancel a listener that was found before the
	 * failure.
	 */
	ConnectedThread mConnected;

	@Override
	public void execute(Context context) throws Exception {
		if (context.isBreak())
			return;
		copyInputParameters(context);
		String address = getInput().getValueOfName("Address");
		MyApplication mp = (MyApplication) context.getAndroidContext().getApplicationContext();
		try {
			BluetoothSocket sock = mp.getConnection(address);
			if (sock != null && sock.isConnected()) {

				sock.close();
			}
			mp.remove(address);

			mConnected = mp.getListener(address);
			if (mConnected != null) {
				mConnected.cancel();

				mConnected = null;
			}

		} catch (Exception e) {
			AFObject.log("BluetoothDisconnectAction" + e);
			if (mConnected != null) {
				mConnected.cancel();

				mConnected = null;
			}
		}
		this.message = "Disconnected";
		this.success = 1;
		this.msgtype = "S";
		copyOutputParameters(context);
	}

}
