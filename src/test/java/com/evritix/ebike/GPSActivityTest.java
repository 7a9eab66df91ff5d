/*
 * Tests the GPS-driven meter, reached by tapping the GPS icon on the launcher, and feeds it fixes
 * through Robolectric's LocationManager shadow. fix() holds longitude at 8.0 and moves only
 * latitude, so distances follow from the latitude step alone. The tests cover speed and distance
 * in both units, the travel-time clock and the power-off dialog. They also cover what happens when
 * the GPS provider is off before or after the meter opens.
 */
package com.evritix.ebike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The meter from the phone's GPS, opened from the launcher screen. */
public class GPSActivityTest extends AppHarness {

	private LocationManager locations() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	private MainActivity launcher() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Kept so that a test can pause and resume the GPS meter.
	 */
	private ActivityController<GPSActivity> gps;

	private Activity openGps() {
		MainActivity m = launcher();
		click(m.findViewById(R.id.img_gps_status));
		// With GPS on, the tap closes the launcher, and the intent it started is used to build
		// GPSActivity.
		assertTrue(m.isFinishing());
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(GPSActivity.class.getName(), i.getComponent().getClassName());
		gps = Robolectric.buildActivity(GPSActivity.class, i).setup();
		return gps.get();
	}

	private void fix(double latitude, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(8.0);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		shadowOf(locations()).simulateLocation(l);
		idle();
	}

	@Test
	public void gpsFixesShowSpeedDistanceAndTime() throws Exception {
		Activity a = openGps();
		assertEquals(R.drawable.spboard_speed_01, image(a, R.id.img_speed));
		fix(47.0, 5f);
		// 5 m/s × 3.6 = 18.0 km/h. Distance stays blank until a second fix gives a step.
		assertEquals("18.0", text(a, R.id.txt_speed));
		assertEquals(R.drawable.spboard_speed_10, image(a, R.id.img_speed));
		assertEquals("", text(a, R.id.txt_distance));
		fix(47.018, 5f);
		// 0.018 degrees of latitude is about 2.0 km, at roughly 111 km per degree.
		assertEquals("2.0km", text(a, R.id.txt_distance));
		// After a full pause and resume the meter must still take fixes: 2 m/s shows 7.2.
		gps.pause().stop().restart().start().resume();
		fix(47.036, 2f);
		assertEquals("after a pause", "7.2", text(a, R.id.txt_speed));

		// A second of wall time and a second of looper time both pass before the clock is read as
		// 00:00:01.
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("00:00:01", text(a, R.id.txt_travel_time));

		a.onBackPressed();
		idle();
		AlertDialog d = latestAlert();
		assertEquals(app.getString(R.string.power_off_confirm), shadowOf(d).getMessage().toString());
		click(d, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		a.onBackPressed();
		idle();
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void gpsMeterUsesMilesWhenChosen() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(EBikeApp.KEY_DISTANCE_UNIT, 1).commit();
		Activity a = openGps();
		fix(47.0, 5f);
		// Unit 1 is miles: 18.0 km/h / 1.609 ≈ 11.2, and 2.0 km ≈ 1.2 mi.
		assertEquals("11.2", text(a, R.id.txt_speed));
		fix(47.018, 5f);
		assertEquals("1.2mi", text(a, R.id.txt_distance));
	}

	@Test
	public void gpsTurnedOffClosesTheMeter() throws Exception {
		Activity a = openGps();
		// Turning the provider off while the meter runs shows a toast and closes the meter.
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		assertEquals("GPS Disabled", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void gpsOffAtTheLauncherLeadsToLocationSettings() throws Exception {
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity m = launcher();
		click(m.findViewById(R.id.img_gps_status));
		// With GPS off, the launcher stays open and asks to enable it; accepting opens the
		// location-source settings.
		assertFalse(m.isFinishing());
		AlertDialog d = latestAlert();
		assertEquals(app.getString(R.string.need_enable_gps), shadowOf(d).getMessage().toString());
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(m).getNextStartedActivity().getAction());
	}
}
