package com.evritix.ebike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evritix.ebike.protocal.Connection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the real EBikeApp from the manifest with the phone's Bluetooth adapter switched on, and
 * plays the bike's controller at the far end of Robolectric's Bluetooth socket: it feeds the
 * controller's frames into the app and reads the frames that the app writes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected static final int ANY = -1;
	protected static final String BIKE_ADDRESS = "AA:BB:CC:DD:EE:FF";

	protected EBikeApp app;
	protected BluetoothAdapter adapter;
	protected BluetoothDevice bike;
	private PipedOutputStream mToApp;
	private PipedInputStream mFromApp;
	private InputStream mAppInput;
	private final ByteArrayOutputStream mWritten = new ByteArrayOutputStream();
	private int mParsed;
	private int mSeq = 0x10;

	@Before
	public void switchBluetoothOn() {
		app = (EBikeApp) RuntimeEnvironment.getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setAddress("00:11:22:33:44:55");
		bike = adapter.getRemoteDevice(BIKE_ADDRESS);
		shadowOf(bike).setName("EBox");
	}

	@After
	public void closeConnection() {
		app.closeIO(false);
	}

	/** Connects as ConnectFragment's thread does, and picks up the controller's end. */
	protected void connect() throws Exception {
		app.connect(bike);
		Connection c = (Connection) field(app, "mConnection");
		BluetoothSocket socket = (BluetoothSocket) field(c, "mSocket");
		mAppInput = (InputStream) field(c, "mInput");
		mToApp = shadowOf(socket).getInputStreamFeeder();
		mFromApp = shadowOf(socket).getOutputStreamSink();
	}

	/** Connects, then opens the meter as ConnectFragment does after a connection. */
	protected EBoxActivity meter() throws Exception {
		connect();
		Intent i = new Intent(app, EBoxActivity.class).putExtra(EBoxActivity.EXTRA_FIRST, true);
		return Robolectric.buildActivity(EBoxActivity.class, i).setup().get();
	}

	protected static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** A controller frame: 2, sequence, command, length, payload, checksum, 3. */
	protected byte[] frame(int cmd, int... payload) {
		byte[] f = new byte[payload.length + 6];
		f[0] = 2;
		f[1] = (byte) mSeq++;
		f[2] = (byte) cmd;
		f[3] = (byte) payload.length;
		int sum = f[1] + f[2] + f[3];
		for (int i = 0; i < payload.length; i++) {
			f[4 + i] = (byte) payload[i];
			sum += payload[i];
		}
		f[f.length - 2] = (byte) sum;
		f[f.length - 1] = 3;
		return f;
	}

	/** Sends the controller's bytes and waits until the app has read them and handled them. */
	protected void feed(byte[] bytes) throws Exception {
		mToApp.write(bytes);
		mToApp.flush();
		long end = System.currentTimeMillis() + 5000;
		while (mAppInput.available() > 0 && System.currentTimeMillis() < end)
			Thread.sleep(5);
		Thread.sleep(30);
		idle();
	}

	protected void send(int cmd, int... payload) throws Exception {
		feed(frame(cmd, payload));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits up to the given time for the next frame that the app writes with this command,
	 * skipping the others (any frame for ANY), and returns it whole, or null.
	 */
	protected byte[] nextFrame(int cmd, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			int n = mFromApp.available();
			if (n > 0) {
				byte[] b = new byte[n];
				mWritten.write(b, 0, mFromApp.read(b));
			}
			byte[] all = mWritten.toByteArray();
			while (mParsed + 6 <= all.length) {
				int len = (all[mParsed + 3] & 0xFF) + 6;
				if (mParsed + len > all.length)
					break;
				byte[] f = new byte[len];
				System.arraycopy(all, mParsed, f, 0, len);
				mParsed += len;
				assertEquals("frame start", 2, f[0]);
				assertEquals("frame end", 3, f[len - 1]);
				int sum = 0;
				for (int i = 1; i < len - 2; i++)
					sum += f[i];
				assertEquals("checksum", (byte) sum, f[len - 2]);
				if (cmd == ANY || f[2] == (byte) cmd)
					return f;
			}
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	protected byte[] awaitFrame(int cmd) throws Exception {
		byte[] f = nextFrame(cmd, 3000);
		assertNotNull(String.format("no frame 0x%02X from the app", cmd & 0xFF), f);
		return f;
	}

	/** The payload's first byte of the next frame with this command. */
	protected int awaitValue(int cmd) throws Exception {
		return awaitFrame(cmd)[4];
	}

	/** The controller stops reading, so the app's next write fails. */
	protected void closeControllerEnd() throws Exception {
		mFromApp.close();
	}

	/** Skips every frame that the app has written so far. */
	protected void drain() throws Exception {
		int n = mFromApp.available();
		if (n > 0) {
			byte[] b = new byte[n];
			mFromApp.read(b);
		}
		mWritten.reset();
		mParsed = 0;
	}

	protected static Intent battery(int level, int plugged) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
	}

	protected static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	protected static Fragment content(Activity a) {
		return a.getFragmentManager().findFragmentById(R.id.layout_content);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The drawable resource that an image view shows. */
	protected static int image(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	protected static void click(View v) {
		v.performClick();
		idle();
	}
}
