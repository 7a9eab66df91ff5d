/*
 * Checks EBoxActivity's meter page against controller frames. Readings and icons redraw as frames
 * arrive, controls write their own frames, and the small icons switch the content fragment. Each
 * test opens the meter through meter(), which connects and passes EXTRA_FIRST. Password requests
 * from the controller open a dialog whose typed text goes back in a frame, and cancelling or a
 * password error ends the session with 0x96 payload 0.
 */
package com.evritix.ebike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.evritix.ebike.fragment.DetailFragment;
import com.evritix.ebike.fragment.SettingsFragment;
import com.evritix.ebike.fragment.StatusFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The meter, its controls and the controller's password requests. */
public class MeterTest extends AppHarness {

	@Test
	public void meterRedrawsAsFramesArrive() throws Exception {
		Activity a = meter();
		// EXTRA_FIRST reaches the content fragment as its key.FIRST argument.
		assertTrue(content(a).getArguments().getBoolean("key.FIRST"));
		assertEquals("0.0", text(a, R.id.txt_speed));
		assertEquals("KM/H", text(a, R.id.txt_speed_unit));
		assertTrue(text(a, R.id.txt_travel_time).startsWith("00:00:0"));

		// 20.0 km/h picks speed image 11, and 50% battery picks battery image 4.
		send(0x44, 0x00, 200);
		assertEquals("20.0", text(a, R.id.txt_speed));
		assertEquals(R.drawable.spboard_speed_11, image(a, R.id.img_speed));
		send(0x43, 50);
		assertEquals("50%", text(a, R.id.txt_battery));
		assertEquals(R.drawable.spboard_battery_4, image(a, R.id.img_battery));
		send(0x4a, 3);
		assertEquals("3", text(a, R.id.txt_level));
		assertEquals(R.drawable.spboard_powerlevel_3, image(a, R.id.img_power_level));
		send(0x46, 0x00, 0x01, 0x00);
		// 256 tenths give 25.6km.
		assertEquals("25.6km", text(a, R.id.txt_distance));
		send(0x50, 10);
		send(0x41, 20);
		// With capacity 10, current 2.0 (20 in tenths), 50% battery and 20.0 km/h, the remaining
		// range reads 50.0km.
		assertEquals("50.0km", text(a, R.id.txt_rest));

		// The light state shows in the view's background drawable rather than an image, and 0x40
		// with 0x00 turns it on.
		assertEquals(R.drawable.spboard_btn_light_off, shadowOf(a.findViewById(R.id.img_light).getBackground()).getCreatedFromResId());
		send(0x40, 0x00);
		assertEquals(R.drawable.spboard_btn_light_on, shadowOf(a.findViewById(R.id.img_light).getBackground()).getCreatedFromResId());
		send(0x4b, 0x01);
		assertEquals(R.drawable.spboard_btn_wam_b, image(a, R.id.img_wam));
		assertEquals(R.drawable.spboard_btn_error_a, image(a, R.id.img_err));
		// An 0x05 frame with payload 1 switches the error icon from its a drawable to its b
		// drawable.
		send(0x05, 0x01);
		assertEquals(R.drawable.spboard_btn_error_b, image(a, R.id.img_err));
	}

	@Test
	public void meterShowsMilesWhenChosen() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(EBikeApp.KEY_DISTANCE_UNIT, 1).commit();
		Activity a = meter();
		send(0x44, 0x00, 200);
		// Unit 1 is miles: 20 km/h ≈ 12.4 mi/h with speed image 07, and 25.6 km ≈ 15.9 mi.
		assertEquals("12.4", text(a, R.id.txt_speed));
		assertEquals(R.drawable.spboard_speed_07, image(a, R.id.img_speed));
		assertEquals("MI/H", text(a, R.id.txt_speed_unit));
		send(0x46, 0x00, 0x01, 0x00);
		assertEquals("15.9mi", text(a, R.id.txt_distance));
	}

	@Test
	public void controlsSendTheirFramesAndOpenTheirPages() throws Exception {
		Activity a = meter();
		send(0x4a, 5);
		// From reported level 5, up still sends 5 and down sends 4, both counted from the level
		// last reported. From level 0, down sends 0.
		click(a.findViewById(R.id.img_level_up));
		assertEquals(5, awaitValue(0x89));
		click(a.findViewById(R.id.img_level_down));
		assertEquals(4, awaitValue(0x89));
		send(0x4a, 0);
		click(a.findViewById(R.id.img_level_down));
		assertEquals(0, awaitValue(0x89));
		// The light command is the opposite of the current state: 1 while off, and 0 after 0x40
		// has reported it on.
		click(a.findViewById(R.id.img_light));
		assertEquals(1, awaitValue(0xa3));
		send(0x40, 0x00);
		click(a.findViewById(R.id.img_light));
		assertEquals(0, awaitValue(0xa3));
		click(a.findViewById(R.id.img_wam));
		assertEquals(1, awaitValue(0x94));

		// Tapping a page's view returns to the meter before the next icon is tried.
		click(a.findViewById(R.id.img_err));
		assertTrue(content(a) instanceof StatusFragment);
		click(content(a).getView());
		click(a.findViewById(R.id.img_details));
		assertTrue(content(a) instanceof DetailFragment);
		click(content(a).getView());
		// The meter fragment's handler is read before settings replaces the fragment. It is then
		// checked for message 0xfffe, to see its clock stop while hidden and run again when shown.
		Handler clock = (Handler) field(content(a), "mHandler");
		click(a.findViewById(R.id.img_settings));
		assertTrue(content(a) instanceof SettingsFragment);
		assertEquals(1, a.getFragmentManager().getBackStackEntryCount());
		assertFalse("the hidden meter's clock stops", clock.hasMessages(0xfffe));
		click(content(a).getView());
		assertTrue("and runs again when it shows", clock.hasMessages(0xfffe));
	}

	private AlertDialog passwordDialog(int cmd, int title, String typed) throws Exception {
		// A frame with this command and no payload opens the password dialog, and the text is
		// typed into its android.R.id.edit field.
		send(cmd);
		AlertDialog d = latestAlert();
		assertTrue(d.isShowing());
		assertEquals(app.getString(title), shadowOf(d).getTitle().toString());
		((EditText) d.findViewById(android.R.id.edit)).setText(typed);
		return d;
	}

	@Test
	public void passwordRequestsSendTheTypedPassword() throws Exception {
		meter();
		click(passwordDialog(0xc1, R.string.input_primary_password, "1234"), DialogInterface.BUTTON_POSITIVE);
		byte[] f = awaitFrame(0x07);
		// The primary password goes out in 0x07 as 8 ASCII bytes, padded with spaces.
		assertEquals("1234    ", new String(f, 4, 8, "US-ASCII"));
		// The hex form of the padded password must not appear in any log line.
		for (ShadowLog.LogItem l : ShadowLog.getLogs())
			assertFalse("password in the log: " + l.msg, l.msg.contains("3132333420202020"));

		click(passwordDialog(0xc2, R.string.input_password, "abcdefgh"), DialogInterface.BUTTON_POSITIVE);
		// The other password fills all 8 bytes of 0x08, and 0x8f with 15 follows it.
		assertEquals("abcdefgh", new String(awaitFrame(0x08), 4, 8, "US-ASCII"));
		assertEquals(15, awaitValue(0x8f));
	}

	@Test
	public void cancelledPasswordDisconnectsAndCloses() throws Exception {
		Activity a = meter();
		// Cancelling with an empty field writes 0x96 with payload 0 and closes the meter.
		click(passwordDialog(0xc2, R.string.input_password, ""), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, awaitValue(0x96));
		assertTrue(a.isFinishing());
	}

	@Test
	public void passwordErrorDisconnectsClosesAndFinishes() throws Exception {
		Activity a = meter();
		// 0xc3 reports a wrong password; confirming the dialog disconnects and finishes with
		// RESULT_CANCELED.
		send(0xc3);
		AlertDialog d = latestAlert();
		assertEquals(app.getString(R.string.password_error), shadowOf(d).getMessage().toString());
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, awaitValue(0x96));
		assertFalse(app.isConnected());
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}
}
