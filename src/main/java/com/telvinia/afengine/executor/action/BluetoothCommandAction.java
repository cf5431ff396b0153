/*
 * Sends one command over a Bluetooth socket registered in MyApplication under the input Address,
 * then stores the device's first reply. execute reads Address, command and dataType from the
 * inputs. It writes the command as hex-decoded bytes when dataType is Hex (in any case), and as
 * the string's platform-encoded bytes otherwise, then reads up to 1024 bytes as the response. The
 * fields response, success, message and msgtype are set first, and readOutput and readField then
 * copy them into matching BOS output fields, so those steps must run after the write and the read.
 */
package com.telvinia.afengine.executor.action;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import com.telvinia.afengine.executor.properties.Field;
import com.telvinia.afengine.utils.Constants;
import com.telvinia.afengine.utils.VariableResolver;
import com.telvinia.poapproval.MyApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothCommandAction extends Action {
	/**
	 * Loop flag for read; it is cleared when a read fails, which ends the loop.
	 */
	private boolean isAlive = true;
	private String response = "";
	private OutputStream mmOutStream = null;
	private InputStream mmInStream = null;


	@Override
	public void execute(Context context) throws Exception {
		if (context.isBreak())
			return;
		try {
			copyInputParameters(context);
			String address = getInput().getValueOfName("Address");
			// Appending an empty string turns a null command into the text "null" instead of
			// failing here.
			String command = getInput().getValueOfName("command") + "";
			String dataType = getInput().getValueOfName("dataType");
			MyApplication mp = (MyApplication) context.getAndroidContext()
					.getApplicationContext();

			BluetoothSocket mmSocket = mp.getConnection(address);
			mmOutStream = mmSocket.getOutputStream();
			mmInStream = mmSocket.getInputStream();
			// Both branches wait one second before writing; an unconnected socket is connected
			// here first. After the command, the device's reply is read.
			byte[] reply = new byte[1024];
			if (mmSocket.isConnected()) {
				Thread.sleep(1000);
				if (dataType.equalsIgnoreCase("Hex"))
					mmOutStream.write(hexStringToByteArray(command));
				else
					mmOutStream.write(command.getBytes());
				// read returns the number of bytes received, so only that part of the buffer
				// becomes the response; if the stream has ended it returns -1, the String
				// constructor throws, and the outer catch reports the failure.
				this.response = new String(reply, 0, mmInStream.read(reply));
			} else {
				try {
					mmSocket.connect();
					Thread.sleep(1000);
					if (dataType.equalsIgnoreCase("Hex"))
						mmOutStream.write(hexStringToByteArray(command));
					else
						mmOutStream.write(command.getBytes());
					this.response = new String(reply, 0, mmInStream.read(reply));

				} catch (Exception e) {
					// A failure in connect, write or read on this path is reported as Unable to
					// Connect, not only a failed connect.
					this.response = "Unable to Connect";
					this.success = 0;
					this.message = "Unable to Connect";
					this.msgtype = "E";
					copyOutputParameters(context);
					return;
				}
			}
			// Output fields are filled only on success; the failure paths copy output parameters
			// without calling readOutput.
			readOutput(context, context.getVariableResolver());
			success = 1;
			this.message = "success";
			this.msgtype = "S";
			copyOutputParameters(context);
		} catch (Exception e) {
			success = 0;
			this.message = e.getMessage();
			this.msgtype = "E";
			copyOutputParameters(context);
		}
	}

	/**
	 * Turns each pair of hex digits into one byte, so "0A1F" gives {0x0A, 0x1F}; a trailing odd
	 * character is ignored, and a pair that is not hex throws NumberFormatException.
	 */
	public static byte[] hexStringToByteArray(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int index = i * 2;
			int v = Integer.parseInt(s.substring(index, index + 2), 16);
			// The cast keeps the low eight bits, so "FF" (255) becomes -1 as a signed byte.
			b[i] = (byte) v;
		}
		return b;
	}

	/**
	 * Decodes a buffer posted by read into response, keeping the characters from arg1 up to arg2;
	 * other message kinds are only reported on standard error.
	 */
	private final Handler _handler = new Handler() {
		public void handleMessage(Message msg) {
			byte[] readBuf = (byte[]) msg.obj;
			int offset = msg.arg1;
			int length = msg.arg2;

			switch (msg.what) {
			case Constants.MSG_READ:
				try {
					response = new String(readBuf);
					response = response.substring(offset, length);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;

			default:
				System.err.print("Message type could not be resolved.");
			}
		}
	};

	/**
	 * Reads into one shared buffer and posts it to the handler after each read, until a read
	 * fails; then it closes both streams.
	 */
	private void read(InputStream mmInStream) {
		byte[] buffer = new byte[1024]; // buffer store for the stream

		// Keep listening to the InputStream while connected
		while (isAlive) {
			try {
				// Read from the InputStream

				mmInStream.read(buffer);
				_handler.obtainMessage(Constants.MSG_READ, 0, -1, buffer).sendToTarget();

			} catch (IOException e) {
				isAlive = false;
				cancel();
				break;
			}
		}
	}

	private void cancel() {
		try {
			mmOutStream.close();

			mmInStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Output field names have the form node part, dot, field part; for example BOS$Order.F$status
	 * looks up node Order and field status in the resolver. Only names whose first part contains
	 * BOS are used.
	 */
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

	@Override
	protected void readField(Context context, Field afield, Object bosField) {
		Field target = ((Field) bosField);
		// The target is chosen by the output field's actual name; success is written as "1" or
		// "0", and other names leave the target unchanged.
		if (afield.getActualName().equals("response")) {
			target.setActualValue(response);

		} else if (afield.getActualName().equals("msgtype")) {
			target.setActualValue(msgtype + "");
		} else if (afield.getActualName().equals("message")) {
			target.setActualValue(message);
		} else if (afield.getActualName().equals("success")) {
			target.setActualValue(success + "");
		}
	}
}
