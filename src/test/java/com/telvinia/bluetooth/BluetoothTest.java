/*
 * Drives each Bluetooth action of the engine as the page would, through EXECUTE_BOS, against
 * Robolectric's shadow adapter, devices and sockets. The setup grants the Bluetooth permissions,
 * enables the adapter, and makes a bonded Printer and an unbonded Scale. Each test then runs
 * one-action BOSes with run, plays device events through broadcast or the socket's shadow streams,
 * and reads the Callback's results with field. For actions that go on reporting, such as btlist
 * and btlistener, the tests check keepCallback and wait for later results, since the listener
 * reads on its own thread.
 */
package com.telvinia.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.telvinia.poapproval.Harness;
import com.telvinia.poapproval.Harness.Callback;
import com.telvinia.poapproval.MyApplication;
import com.telvinia.poapproval.appsFreedom;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.UUID;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	/**
	 * Hardware addresses in the colon-separated form that getRemoteDevice accepts.
	 */
	private static final String PRINTER = "00:11:22:33:44:01", SCALE = "00:11:22:33:44:02";
	/** The page's callback BOSes (apps/po/btdevice.xml, btmessage.xml) and how their results map to its own. */
	private static final String ON_DEVICE = "<callback><input><field><name>$Bosname</name><value>LIT(btdevice)</value></field>"
			+ "<table><name>C$device</name><Expression>BOS$Input.$device</Expression><field><name>C$Name</name>"
			+ "<value>C.$devname</value></field></table></input><output><field><name>BOS$Output.$name</name>"
			+ "<value>C.$name</value></field></output></callback>";
	private static final String ON_MESSAGE = "<callback><input><field><name>$Bosname</name><value>LIT(btmessage)</value></field>"
			+ "<field><name>C.$data</name><value>LIT(C.$response)</value></field></input><output><field>"
			+ "<name>BOS$Output.$response</name><value>C.$response</value></field></output></callback>";

	private final Application app = RuntimeEnvironment.getApplication();
	private final MyApplication myApp = (MyApplication) app;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private StandInServer server;
	private ActivityController<appsFreedom> controller;
	private appsFreedom activity;
	private BluetoothDevice printer, scale;

	@Before
	public void installAppAndDevices() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		server = Harness.startServer();
		controller = Robolectric.buildActivity(appsFreedom.class).setup();
		activity = controller.get();
		Harness.installApp(activity, server);
		// Only the printer is bonded and in the adapter's bonded set, so btlist's paired list and
		// btconnect's success both depend on it. The scale stays unbonded and is found only by
		// discovery.
		shadowOf(adapter).setEnabled(true);
		printer = adapter.getRemoteDevice(PRINTER);
		shadowOf(printer).setName("Printer");
		shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
		scale = adapter.getRemoteDevice(SCALE);
		shadowOf(scale).setName("Scale");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** EXECUTE_BOS, as the page sends it, of a BOS whose one action is the given Bluetooth tag. */
	private Callback run(String tag, String inputs, String callback) throws Exception {
		// The BOS declares message, response, name and a devices table with a Name field. It maps
		// the action's message, response and devices outputs to them, while name is filled only
		// through the callback's output mapping. The callback text goes inside the action tag,
		// after its output.
		String bos = "<bos><input/><output><field><name>message</name></field><field><name>response</name></field>"
				+ "<field><name>name</name></field><table><name>devices</name><field><name>Name</name><value>Name</value>"
				+ "</field></table></output><" + tag + "><name>A</name><input>" + inputs + "</input><output>" + out("message")
				+ out("response") + out("devices") + "</output>" + callback + "</" + tag + "></bos>";
		// The arguments are the JSON array the page sends: the id and appkey query string, then
		// the BOS text. The returned Callback gathers each PluginResult sent back for this call.
		return Harness.call(activity, "BOSEnginePlugin", "EXECUTE_BOS",
				new JSONArray().put("id=bt&appkey=po").put(bos).toString());
	}

	private static String in(String name, String value) {
		// Wraps the value as a LIT expression for the action's own input A.$name.
		return "<field><name>A.$" + name + "</name><value>LIT(" + value + ")</value></field>";
	}

	private static String out(String name) {
		// Copies the action's A.$name output into the BOS's Output field of the same name.
		return "<field><name>BOS$Output.$" + name + "</name><value>A.$" + name + "</value></field>";
	}

	private static String field(PluginResult result, String name) throws Exception {
		// Each result message is JSON with the Output fields as an array of name and value
		// objects, searched here one by one.
		JSONArray fields = new JSONObject(result.getStrMessage()).getJSONObject("Output").getJSONArray("field");
		for (int i = 0; i < fields.length(); i++) {
			if (fields.getJSONObject(i).getString("name").equals(name)) {
				// optString gives an empty string for a field that has no value, while a field
				// that is absent gives null below.
				return fields.getJSONObject(i).optString("value");
			}
		}
		return null;
	}

	private void broadcast(String action, BluetoothDevice device, int state, int previous) {
		// The device may be null, as for the discovery-finished broadcast, and the bond-state
		// extras are attached to every broadcast alike.
		app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
		Harness.idle();
	}

	@Test
	public void listsPairedDevicesDiscoversOthersAndPairsAndUnpairsThem() throws Exception {
		Callback list = run("btlist", "", ON_DEVICE);
		broadcast(BluetoothDevice.ACTION_FOUND, scale, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_NONE);
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, 0, 0);
		// The found device's result keeps the callback open and carries both the ON_DEVICE
		// callback's name (Scale) and the paired list (Printer). The second result, sent after
		// discovery finished, is the last one and has OK status.
		PluginResult found = list.results.get(0);
		assertTrue(found.getKeepCallback());
		assertEquals("Scale", field(found, "name"));
		assertTrue(found.getStrMessage().contains("\"Name\":\"Printer\""));
		assertEquals(2, list.results.size());
		assertEquals(PluginResult.Status.OK.ordinal(), list.last().getStatus());

		// setCreatedBond(true) makes createBond report success, so pairing then waits for the
		// bond-state broadcast.
		shadowOf(scale).setCreatedBond(true);
		Callback pair = run("btpair", in("Address", SCALE), "");
		broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, scale, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
		// The pair result follows the BONDING to BONDED change, and unpairing is checked the same
		// way with BONDED to NONE.
		assertEquals("Device pairing Done", pair.message());
		Callback unpair = run("btunpair", in("Address", SCALE), "");
		broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, scale, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED);
		assertEquals("Device Unpairing Done", unpair.message());
	}

	@Test
	public void connectsSendsACommandReadsTheReplyListensAndDisconnects() throws Exception {
		// btconnect keeps the open socket in MyApplication under the device address, where
		// getConnection finds it.
		assertEquals("Connected", field(run("btconnect", in("Address", PRINTER), "").last(), "message"));
		BluetoothSocket socket = myApp.getConnection(PRINTER);
		OutputStream device = shadowOf(socket).getInputStreamFeeder();
		// Bytes written to the feeder become the socket's input. Writing OK 42 before btcom means
		// the reply is already waiting when the command reads.
		device.write("OK 42".getBytes());
		Callback command = run("btcom", in("Address", PRINTER) + in("command", "PING") + in("dataType", "Text"), "");
		assertEquals("OK 42", field(command.last(), "response"));
		byte[] sent = new byte[4];
		// The sink holds what the action wrote to the socket. Reading exactly 4 bytes checks that
		// PING went out first.
		shadowOf(socket).getOutputStreamSink().read(sent);
		assertEquals("PING", new String(sent));

		// The listener reads on its own thread, so its result is awaited with waitFor. The reading
		// is reported although the data holds no ";", and the callback stays open for later
		// readings.
		Callback listen = run("btlistener", in("Address", PRINTER) + in("delimiter", ";") + in("dataType", "Text"), ON_MESSAGE);
		device.write("W=12.5".getBytes());
		assertTrue(Harness.waitFor(() -> !listen.results.isEmpty()));
		assertTrue(listen.last().getKeepCallback());
		assertEquals("W=12.5", field(listen.last(), "response"));
		assertEquals("Success", field(listen.last(), "message"));

		// Disconnecting drops the stored socket and ends the listener thread. The join's timeout
		// keeps a failure from hanging the test.
		assertEquals("Disconnected", field(run("btdisconnect", in("Address", PRINTER), "").last(), "message"));
		assertNull(myApp.getConnection(PRINTER));
		myApp.getListener(PRINTER).join(5000);
		assertFalse(myApp.getListener(PRINTER).isAlive());
	}

	@Test
	public void aCommandToADeviceThatCannotBeConnectedIsAnError() throws Exception {
		// the socket the device hands out is closed, so it cannot connect
		printer.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		// Each action reports its own text: Connection Failed for btconnect, then Unable to
		// Connect for btcom on the same address.
		assertEquals("Connection Failed", field(run("btconnect", in("Address", PRINTER), "").last(), "message"));
		Callback command = run("btcom", in("Address", PRINTER) + in("command", "PING") + in("dataType", "Text"), "");
		assertEquals("Unable to Connect", field(command.last(), "message"));
	}

	@Test
	public void withBluetoothOffTheListAsksToTurnItOnAndAnUnpairedDeviceIsNotConnected() throws Exception {
		// Run while the adapter is still enabled: the scale is not bonded, so connecting to it is
		// refused with this message.
		assertEquals("Unable to connect to Device", field(run("btconnect", in("Address", SCALE), "").last(), "message"));
		shadowOf(adapter).setEnabled(false);
		Callback list = run("btlist", "", ON_DEVICE);
		// With the adapter off, the first result is plain text rather than Output JSON, so it is
		// read with getStrMessage.
		assertEquals("Bluetooth Not Enabled on this device", list.results.get(0).getStrMessage());
		// The action also asks for Bluetooth through an ACTION_REQUEST_ENABLE activity for result.
		// Answering RESULT_OK makes the activity show a toast.
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals("Bluetooth Turned on.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLostConnectionEndsListeningWithAnError() throws Exception {
		run("btconnect", in("Address", PRINTER), "");
		Callback listen = run("btlistener", in("Address", PRINTER) + in("dataType", "Text"), ON_MESSAGE);
		// the device sends one reading and goes away
		Thread device = new Thread(() -> {
			try {
				shadowOf(myApp.getConnection(PRINTER)).getInputStreamFeeder().write("W=1".getBytes());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		device.start();
		device.join();
		// One result for the W=1 reading and one for the lost connection.
		assertTrue(Harness.waitFor(() -> listen.results.size() == 2));
		assertEquals("W=1", field(listen.results.get(0), "response"));
		assertEquals("Device Connection Lost", listen.last().getStrMessage());
	}

	@Test
	public void theEndOfTheDevicesStreamEndsListeningWithAnError() throws Exception {
		run("btconnect", in("Address", PRINTER), "");
		Callback listen = run("btlistener", in("Address", PRINTER) + in("dataType", "Text"), ON_MESSAGE);
		OutputStream device = shadowOf(myApp.getConnection(PRINTER)).getInputStreamFeeder();
		device.write("W=1".getBytes());
		// Closing the feeder ends the socket's input stream. The listener reports this as a lost
		// connection, and then its thread stops.
		device.close();
		assertTrue(Harness.waitFor(() -> listen.results.size() == 2));
		assertEquals("Device Connection Lost", listen.last().getStrMessage());
		myApp.getListener(PRINTER).join(5000);
		assertFalse(myApp.getListener(PRINTER).isAlive());
	}

	@Test
	public void aPairingThatCannotStartOrIsRefusedEndsWithAnError() throws Exception {
		// With setCreatedBond(false), createBond returns false, so the action fails at once with
		// ERROR status and needs no broadcast.
		shadowOf(scale).setCreatedBond(false);
		Callback failed = run("btpair", in("Address", SCALE), "");
		assertEquals(PluginResult.Status.ERROR.ordinal(), failed.last().getStatus());
		assertEquals("Device pairing Failed", failed.message());
		shadowOf(scale).setCreatedBond(true);
		Callback refused = run("btpair", in("Address", SCALE), "");
		// A change from BONDING to NONE means the pairing was refused.
		broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, scale, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
		assertEquals("Device pairing Failed", refused.message());
		// its receiver is gone: a later bond change is not sent to it
		broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, scale, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
		assertEquals(1, refused.results.size());
	}

	@Test
	public void theAppsEndStopsListening() throws Exception {
		run("btconnect", in("Address", PRINTER), "");
		run("btlistener", in("Address", PRINTER) + in("dataType", "Text"), ON_MESSAGE);
		// The thread is taken before the activity ends, since that thread is what must stop.
		ConnectedThread thread = myApp.getListener(PRINTER);
		assertTrue(thread.isAlive());
		// Taking the activity through pause, stop and destroy ends the listener, and the join
		// capped at 5 seconds then confirms it.
		controller.pause().stop().destroy();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
