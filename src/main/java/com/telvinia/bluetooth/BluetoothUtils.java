/*
 * Checks that the device has a Bluetooth adapter and that it is enabled, sending an error on the
 * callback and returning false for whichever check fails first.
 */
package com.telvinia.bluetooth;

import android.bluetooth.BluetoothAdapter;

import org.apache.cordova.CallbackContext;

public class BluetoothUtils {
	public static boolean validate(BluetoothAdapter mBluetoothAdapter,
			CallbackContext callbackContext) {
		if (mBluetoothAdapter == null) {
			callbackContext.error("Bluetooth Not Supported on this device");
			return false;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			callbackContext.error("Bluetooth Not Enabled on this device");
			return false;
		}
		return true;
	}
}
