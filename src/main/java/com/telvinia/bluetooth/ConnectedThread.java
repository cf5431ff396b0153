package com.telvinia.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import com.telvinia.afengine.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.PluginResult;

public class ConnectedThread extends Thread {
	private final BluetoothSocket mmSocket;
	private final InputStream mmInStream;
	private final OutputStream mmOutStream;
	private boolean isAlive = true;
	private final BluetoothMessage message;
	/**
	 * Created without a Looper argument, it binds to the thread that constructs ConnectedThread.
	 * That thread needs a Looper, and handleMessage runs there, not on the reading thread.
	 */
	private final Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] readBuf = (byte[]) msg.obj;
			int msglength = msg.arg1;
			switch (msg.what) {
			case Constants.MSG_CONNECTION_LOST: // connection lost
				message.cancel();
				message.getCallbackContext().sendPluginResult(
						new PluginResult(PluginResult.Status.ERROR,
								"Device Connection Lost"));
				break;
			case Constants.MSG_CONNECTION_STOPPED:
				message.cancel();
				message.getCallbackContext().sendPluginResult(
						new PluginResult(PluginResult.Status.ERROR,
								"Interruption in Device Connection"));
				break;
			case Constants.MSG_BLUETOOTH_LOST:
				message.cancel();
				message.getCallbackContext().sendPluginResult(
						new PluginResult(PluginResult.Status.ERROR,
								"Interruption in Device Connection"));
				break;
			// MSG_READ is what run() posts after each read.
			case Constants.MSG_READ: // data read from the device
				try {
					String data = new String(readBuf, 0, msglength);
					message.process(data);
				} catch (Exception ex) {
					message.cancel();
					message.getCallbackContext().sendPluginResult(
							new PluginResult(PluginResult.Status.ERROR,
									"Data Read Failed"));
				}
				break;
			default:
				message.cancel();
				message.getCallbackContext().sendPluginResult(
						new PluginResult(PluginResult.Status.ERROR,
								"Message type could not be resolved."));
			}
		}
	};

	public ConnectedThread(BluetoothMessage message) {
		mmSocket = message.getSocket();
		this.message = message;
		// If either stream can't be obtained it stays null; the first read then fails and run()
		// posts MSG_CONNECTION_LOST.
		InputStream tmpIn = null;
		OutputStream tmpOut = null;
		// Get the input and output streams, using temp objects
		// because member streams are final
		try {
			tmpIn = mmSocket.getInputStream();
			tmpOut = mmSocket.getOutputStream();

		} catch (IOException e) {
		}
		mmInStream = tmpIn;
		mmOutStream = tmpOut;
	}

	public void run() {
		byte[] buffer = new byte[1024]; // buffer store for the stream
		// Keep listening to the InputStream until an exception occurs
		message.getDelimiter();
		while (isAlive) {
			try {
				// Waits one second before every read into the 1024-byte buffer.
				Thread.sleep(1000);
				// Read from the InputStream
				int bytes = mmInStream.read(buffer);
				// The end of the stream is a lost connection.
				if (bytes == -1)
					throw new IOException("End of stream");
				_handler.obtainMessage(Constants.MSG_READ, bytes, -1,
						buffer).sendToTarget();
			} catch (Exception e) {
				_handler.obtainMessage(Constants.MSG_CONNECTION_LOST)
						.sendToTarget();
				isAlive = false;
				break;
			}
		}
	}

	/**
	 * Write errors are ignored.
	 */
	public void write(byte[] bt) {
		try {
			mmOutStream.write(bt);
		} catch (IOException e) {

		}
	}

	public void cancel() {
		try {
			// Clearing the flag first stops the loop, and closing the input stream unblocks a
			// pending read.
			isAlive = false;
			mmInStream.close();
			mmOutStream.close();
			if (mmSocket != null)
				mmSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
