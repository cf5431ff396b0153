/*
 * Asks an AFBroadcastReciever to pair with the device at the input Address, using the Android
 * context and the current callback context; that context is then removed from MyApplication.
 * Success is reported if no exception occurs; otherwise the exception's message becomes the error.
 */
package com.telvinia.afengine.executor.action;

import com.telvinia.bluetooth.AFBroadcastReciever;
import com.telvinia.poapproval.MyApplication;

public class BluetoothPairAction extends Action {

	@Override
	public void execute(Context context) throws Exception {
		if (context.isBreak())
			return;
		copyInputParameters(context);
		String address = getInput().getValueOfName("Address");
		try {
			AFBroadcastReciever rec = new AFBroadcastReciever();
			rec.setContext(context.getAndroidContext());
			final MyApplication mp = (MyApplication) context.getAndroidContext().getApplicationContext();
			rec.setCallbackContext(mp.getCallbackContext(context.getCallbackID()));
			rec.pair(address);
			mp.removeCallbackContext(context.getCallbackID());
			this.message = "Success";
			this.success = 1;
			this.msgtype = "S";
			copyOutputParameters(context);
		} catch (Exception e) {
			this.message = e.getMessage();
			this.success = 0;
			this.msgtype = "E";
			copyOutputParameters(context);
			e.printStackTrace();
		}
	}
}
