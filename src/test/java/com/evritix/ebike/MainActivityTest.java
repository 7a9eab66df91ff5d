/*
 * Covers the launcher from start to an open connection: its first screen, the Bluetooth scan list,
 * enabling a switched-off adapter, and connecting through ConnectFragment's thread. Results arrive
 * from that thread, so tests poll with awaitConnectResult until the launcher finishes or a new
 * dialog appears. Two socket shadows replace Robolectric's Bluetooth socket per test via @Config.
 * One holds the connect until released and the other always refuses, which lets tests close the
 * launcher mid-connect or reach the failure dialog.
 */
package com.evritix.ebike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** The launcher screen, the Bluetooth scan and the connection. */
public class MainActivityTest extends AppHarness {

	/**
	 * Kept so that tests can drive the launcher's lifecycle after launch().
	 */
	private ActivityController<MainActivity> launcher;

	private MainActivity launch() throws Exception {
		// Resolving the package's launch intent checks that the manifest makes MainActivity the
		// launcher entry.
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		launcher = Robolectric.buildActivity(MainActivity.class, i).setup();
		return launcher.get();
	}

	private void found(BluetoothDevice d) {
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		idle();
	}

	/** Waits for ConnectFragment's thread to post its result, and lets the activity act on it. */
	private static void awaitConnectResult(Activity a) throws Exception {
		Dialog before = latestDialog();
		// The dialog seen before the wait is the baseline, so a dialog already showing does not
		// end the loop. 300 rounds of 10 ms bound the wait at about 3 s plus idling.
		for (int i = 0; i < 300 && !a.isFinishing() && latestDialog() == before; i++) {
			Thread.sleep(10);
			idle();
		}
	}

	@Test
	public void startShowsTimeGpsIconAndDiscoveryList() throws Exception {
		MainActivity a = launch();

		// Start-up must have set up the ACRA reporter, registered a battery receiver, filled the
		// system time and the GPS icon, and shown the discovery list.
		assertNotNull(ACRA.getErrorReporter());
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
		assertFalse(((TextView) a.findViewById(R.id.txt_system_time)).getText().toString().isEmpty());
		assertNotNull(((ImageView) a.findViewById(R.id.img_gps_status)).getDrawable());
		assertTrue(content(a) instanceof MainActivity.DiscoveryFragment);
		assertNotNull(a.findViewById(android.R.id.list));
	}

	@Test
	public void scanListsNamedDevicesOnceAndHintsAtGpsWhenEmpty() throws Exception {
		MainActivity a = launch();
		ListFragment f = (ListFragment) content(a);
		assertTrue(adapter.isDiscovering());
		TextView empty = (TextView) a.findViewById(android.R.id.empty);
		assertEquals(app.getString(R.string.searching), empty.getText().toString());

		// An empty scan ends with the no_result text, a visible research button and a hint to use
		// the GPS icon.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertEquals(app.getString(R.string.no_result), empty.getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.txt_research).getVisibility());
		assertTrue(latestAlert().isShowing());
		assertEquals(app.getString(R.string.use_gps_icon), shadowOf(latestAlert()).getMessage().toString());
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);

		click(a.findViewById(R.id.txt_research));
		assertEquals(View.GONE, a.findViewById(R.id.txt_research).getVisibility());
		// The bike is found twice and a device with no name once. Only one row, EBox, must result,
		// so duplicates and unnamed devices are dropped.
		found(bike);
		found(bike);
		BluetoothDevice unnamed = adapter.getRemoteDevice("11:22:33:44:55:66");
		found(unnamed);
		assertEquals(1, f.getListAdapter().getCount());
		ListView list = f.getListView();
		assertEquals("EBox", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
	}

	@Test
	public void switchedOffAdapterIsEnabledAndScanWaitsForIt() throws Exception {
		// With the adapter off, launch enables it and shows a waiting dialog, but starts no
		// discovery until ACTION_STATE_CHANGED arrives.
		shadowOf(adapter).setEnabled(false);
		MainActivity a = launch();
		assertTrue(adapter.isEnabled());
		assertTrue(latestDialog().isShowing());
		assertFalse(adapter.isDiscovering());

		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		idle();
		assertFalse(latestDialog().isShowing());
		assertTrue(adapter.isDiscovering());
		assertNotNull(a);
	}

	@Test
	public void tappedDeviceConnectsStoresItAndOpensMeter() throws Exception {
		MainActivity a = launch();
		found(bike);
		ListFragment f = (ListFragment) content(a);
		// Tapping row 0 swaps in ConnectFragment and cancels discovery before connecting.
		f.getListView().performItemClick(null, 0, 0);
		idle();
		assertTrue(content(a) instanceof MainActivity.ConnectFragment);
		assertFalse(adapter.isDiscovering());

		awaitConnectResult(a);
		assertTrue(a.isFinishing());
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(EBoxActivity.class.getName(), started.getComponent().getClassName());
		// A first connection from the list passes EXTRA_FIRST true, stores the address under
		// KEY_LAST_CONNECT and starts EBikeService.
		assertTrue(started.getBooleanExtra(EBoxActivity.EXTRA_FIRST, false));
		assertEquals(BIKE_ADDRESS, PreferenceManager.getDefaultSharedPreferences(app)
				.getString(EBikeApp.KEY_LAST_CONNECT, null));
		assertEquals(EBikeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(app.isConnected());
	}

	@Test
	public void lastConnectedDeviceIsConnectedWhenFound() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(EBikeApp.KEY_LAST_CONNECT, BIKE_ADDRESS).commit();
		MainActivity a = launch();
		found(bike);
		assertTrue(content(a) instanceof MainActivity.ConnectFragment);
		awaitConnectResult(a);
		// With a default of true, this passes only if EXTRA_FIRST was sent as false, so an
		// automatic reconnect is marked as not first.
		assertFalse(shadowOf(a).getNextStartedActivity().getBooleanExtra(EBoxActivity.EXTRA_FIRST, true));
	}

	/** The bike's end answers only when the test lets it. */
	@Implements(BluetoothSocket.class)
	public static class HeldSocket extends ShadowBluetoothSocket {
		/**
		 * Static with a single count: once the test counts it down, any held connect goes on. A
		 * connect that is never released stops waiting after 5 seconds and connects anyway.
		 */
		static final CountDownLatch ANSWER = new CountDownLatch(1);

		@Implementation
		@Override
		protected void connect() throws IOException {
			try {
				ANSWER.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// An interrupt while waiting is reported as a failed connect.
				throw new IOException(e);
			}
			super.connect();
		}
	}

	@Test
	@Config(shadows = HeldSocket.class)
	public void connectEndingAfterTheLauncherClosedIsHarmless() throws Exception {
		MainActivity a = launch();
		found(bike);
		((ListFragment) content(a)).getListView().performItemClick(null, 0, 0);
		idle();
		// The launcher is destroyed while the connect is still held, and only then is the connect
		// let through.
		launcher.pause().stop().destroy();
		HeldSocket.ANSWER.countDown();
		// Waits up to about 3 s for the link, then a little longer so the thread's posted result
		// reaches the main looper; the destroyed launcher must start nothing.
		for (int i = 0; i < 300 && !app.isConnected(); i++)
			Thread.sleep(10);
		Thread.sleep(100);
		idle();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** The bike's end refuses the connection, as a switched-off controller does. */
	@Implements(BluetoothSocket.class)
	public static class RefusingSocket extends ShadowBluetoothSocket {
		@Implementation
		@Override
		protected void connect() throws IOException {
			// Every connect fails with this message, which the test expects to surface as the
			// connection_refused text.
			throw new IOException("read failed, socket might closed: Connection refused");
		}
	}

	@Test
	@Config(shadows = RefusingSocket.class)
	public void refusedConnectOffersRetryAndCancelEnds() throws Exception {
		MainActivity a = launch();
		found(bike);
		((ListFragment) content(a)).getListView().performItemClick(null, 0, 0);
		idle();
		awaitConnectResult(a);
		AlertDialog d = latestAlert();
		assertEquals(app.getString(R.string.connect_fail), shadowOf(d).getTitle().toString());
		assertEquals(app.getString(R.string.connection_refused), shadowOf(d).getMessage().toString());
		// Returning to the launcher must not start a second attempt: after 500 ms the same dialog
		// is still the latest.
		launcher.pause().stop().restart().start().resume();
		Thread.sleep(500);
		idle();
		assertTrue("no second attempt on return", latestAlert() == d);

		// Retry runs another attempt, which fails again with a new dialog; cancelling that one
		// ends the launcher with RESULT_CANCELED and no link.
		click(d, DialogInterface.BUTTON_POSITIVE);
		awaitConnectResult(a);
		AlertDialog again = latestAlert();
		assertTrue(again != d && again.isShowing());

		click(again, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertFalse(app.isConnected());
	}
}
