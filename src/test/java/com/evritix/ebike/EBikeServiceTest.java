/*
 * Builds EBikeService with Robolectric and checks two things: starting it posts one notification
 * whose tap opens MainActivity, and destroying it removes that notification. A separate test
 * checks that a battery broadcast alone gets the service started.
 */
package com.evritix.ebike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The service's notification, and the battery broadcasts that start it. */
public class EBikeServiceTest extends AppHarness {

	@Test
	public void notificationShowsWhileStartedAndOpensMainActivity() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// startCommand(0, 1) runs one start with flags 0 and start id 1.
		ServiceController<EBikeService> sc = Robolectric.buildService(EBikeService.class).create().startCommand(0, 1);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		sc.destroy();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void batteryBroadcastStartsServiceThroughMyReceiver() {
		// The level is 80 of 100 and the phone is unplugged, so no low-battery state is needed for
		// the start.
		app.sendBroadcast(battery(80, 0));
		idle();
		assertEquals(EBikeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
