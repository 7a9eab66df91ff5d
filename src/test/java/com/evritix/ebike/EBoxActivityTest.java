/*
 * Exercises the ways the meter activity ends a session: offline mode chosen in a dialog, by a tap
 * or by the controller; powering off with Back; and losing the link through a controller frame, an
 * ACL broadcast or a failed write. Each test opens the meter through meter(), which connects
 * first. Most tests set a speed first so a later check can tell whether Status was cleared.
 * Offline mode keeps the last readings, while the disconnect tests expect speed back at zero.
 */
package com.evritix.ebike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Offline mode, powering off and a lost connection. */
public class EBoxActivityTest extends AppHarness {

	/**
	 * Offline mode writes 0x8e with payload 1 and closes both the meter and the link, but keeps
	 * the 20.0 speed fed earlier.
	 */
	private void assertOffline(Activity a) throws Exception {
		assertEquals(1, awaitValue(0x8e));
		assertTrue(a.isFinishing());
		assertFalse(app.isConnected());
		assertTrue(app.isOfflineMode());
		assertEquals(20.0f, app.getStatus().getSpeed(), 0.01f);
	}

	@Test
	public void lowPhoneBatteryOffersOfflineModeAndChargingWakesTheAppUp() throws Exception {
		Activity a = meter();
		send(0x44, 0x00, 200);
		// The broadcast is sticky, so the state stays for later reads; 10% while unplugged counts
		// as low.
		app.sendStickyBroadcast(battery(10, 0));
		idle();
		AlertDialog d = latestAlert();
		assertTrue(d.isShowing());
		assertEquals(app.getString(R.string.offline_mode_active), shadowOf(d).getMessage().toString());

		// Declining opens a second dialog titled offline_mode_setting, and another low broadcast
		// shows the first dialog d again.
		click(d, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(app.getString(R.string.offline_mode_setting), shadowOf(latestAlert()).getTitle().toString());
		app.sendBroadcast(battery(10, 0));
		idle();
		assertTrue(d.isShowing());
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertOffline(a);

		// Cleared so that getNextStartedService sees only the start caused by plugging in.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(battery(10, 1));
		idle();
		assertEquals(EBikeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent woken = shadowOf(app).getNextStartedActivity();
		assertEquals(EBoxActivity.class.getName(), woken.getComponent().getClassName());
		// The meter is started from the application rather than from an activity, which Android
		// requires to carry FLAG_ACTIVITY_NEW_TASK.
		assertTrue((woken.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void controllerSwitchToOfflineModeIsFollowed() throws Exception {
		Activity a = meter();
		send(0x44, 0x00, 200);
		// Payload 0 leaves the meter open. The settings and about pages are then opened, so the
		// switch on payload 1 is checked while another page fills the content.
		send(0x8e, 0);
		assertFalse(a.isFinishing());
		click(a.findViewById(R.id.img_settings));
		click(a.findViewById(R.id.btn_about));
		send(0x8e, 1);
		assertOffline(a);
	}

	@Test
	public void blinkEndingAfterTheMeterClosedIsHarmless() throws Exception {
		connect();
		ActivityController<EBoxActivity> c = Robolectric.buildActivity(EBoxActivity.class).setup();
		app.sendStickyBroadcast(battery(5, 0));
		// The meter closes while its low-battery blink runs.
		new Handler(Looper.getMainLooper()).post(() -> c.pause().stop().destroy());
		// Runs the posted teardown and any pending blink callbacks together; the test passes if
		// none of them throws.
		idle();
	}

	@Test
	public void batteryTapSwitchesOfflineAtOnceOnlyWhenLow() throws Exception {
		Activity a = meter();
		send(0x44, 0x00, 200);
		app.sendStickyBroadcast(battery(90, 0));
		idle();
		// At 90% a tap on the battery text does nothing; at 10% the same tap goes offline with no
		// dialog.
		click(a.findViewById(R.id.txt_battery));
		assertFalse(a.isFinishing());
		app.sendStickyBroadcast(battery(10, 0));
		click(a.findViewById(R.id.txt_battery));
		assertOffline(a);
	}

	@Test
	public void backAtRestAsksAndPowersOff() throws Exception {
		Activity a = meter();
		a.onBackPressed();
		idle();
		AlertDialog d = latestAlert();
		assertEquals(app.getString(R.string.power_off_confirm), shadowOf(d).getMessage().toString());
		click(d, DialogInterface.BUTTON_POSITIVE);
		// Confirming power-off at rest writes 0x96 with payload 1 and switches the Bluetooth
		// adapter off.
		assertEquals(1, awaitValue(0x96));
		assertTrue(a.isFinishing());
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void backWhileMovingWaitsForStandstillLoweringCruiseLevel() throws Exception {
		Activity a = meter();
		send(0x4a, 3);
		// Power level 3, cruise (0x4c) on, speed 10.0. Back shows a waiting dialog and writes
		// level 2, one below 3.
		send(0x4c, 1);
		send(0x44, 0x00, 100);
		a.onBackPressed();
		idle();
		assertTrue(latestDialog().isShowing());
		assertEquals(2, awaitValue(0x89));
		send(0x44, 0x00, 50);
		assertFalse(a.isFinishing());

		// Only speed 0 ends the wait: the dialog closes and 0x96 goes out with payload 0, unlike
		// the 1 sent after confirming at rest.
		send(0x44, 0x00, 0);
		assertFalse(latestDialog().isShowing());
		assertEquals(0, awaitValue(0x96));
		assertTrue(a.isFinishing());
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void controllerDisconnectClearsStatusAndClosesMeter() throws Exception {
		Activity a = meter();
		send(0x44, 0x00, 200);
		// A 0x96 frame from the controller counts as a disconnect.
		send(0x96, 0);
		assertEquals(0f, app.getStatus().getSpeed(), 0f);
		assertFalse(app.isConnected());
		assertTrue(a.isFinishing());
	}

	private void aclDisconnected(BluetoothDevice d) {
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		idle();
	}

	@Test
	public void aclDisconnectOfThisBikeOnlyClosesMeter() throws Exception {
		Activity a = meter();
		send(0x44, 0x00, 200);
		// An ACL drop for another address is ignored; only the bike's own address ends the
		// session.
		aclDisconnected(adapter.getRemoteDevice("11:22:33:44:55:66"));
		assertTrue(app.isConnected());
		assertFalse(a.isFinishing());

		aclDisconnected(bike);
		assertEquals(0f, app.getStatus().getSpeed(), 0f);
		assertFalse(app.isConnected());
		assertTrue(a.isFinishing());
	}

	@Test
	public void failedKeepaliveClosesMeter() throws Exception {
		Activity a = meter();
		send(0x7f);
		// END starts the keepalives. With the reading end closed the next write fails, and the
		// loop allows about 3 s for the meter to close.
		closeControllerEnd();
		for (int i = 0; i < 300 && !a.isFinishing(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(a.isFinishing());
		assertFalse(app.isConnected());
		// Written as assertNull on a message so that a failure says why.
		assertNull(app.getStatus().isInitialized() ? "still initialized" : null);
	}
}
