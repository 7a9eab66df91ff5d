/*
 * Robolectric tests drive the meter screen through the harness: each test builds the meter
 * activity, feeds it frames with send, taps views with click and checks the page in the content
 * area, its drawables and texts, stored preferences and the frames read back with awaitFrame,
 * awaitValue or nextFrame. Pages opened from the meter's icons return to the meter when their root
 * view is tapped, while settings pages return to the settings menu. The field a holds the running
 * test's activity, so the helpers that read it need meter or openEntry to have run first.
 */
package com.evritix.ebike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evritix.ebike.dialog.ConfirmCloseDialog;
import com.evritix.ebike.fragment.AboutFragment;
import com.evritix.ebike.fragment.DetailFragment;
import com.evritix.ebike.fragment.EBikeSettingFragment;
import com.evritix.ebike.fragment.MeterFragment;
import com.evritix.ebike.fragment.PowerSettingFragment;
import com.evritix.ebike.fragment.SettingsFragment;
import com.evritix.ebike.fragment.StatusFragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The pages and dialogs behind the meter's icons and settings menu. */
public class SettingsTest extends AppHarness {
	/**
	 * Activity under test, set anew by every test before any helper touches its views.
	 */
	private Activity a;

	/**
	 * Opens the settings menu from the meter icon and then taps one entry, so the entry's page or
	 * dialog is what follows.
	 */
	private void openEntry(int entry) throws Exception {
		a = meter();
		click(a.findViewById(R.id.img_settings));
		click(a.findViewById(entry));
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Frame 0x07 with value 1 turns the brake group on, and the title turns red with the group's
	 * title icon visible.
	 */
	@Test
	public void statusPageShowsFaultGroupsAndRefreshes() throws Exception {
		a = meter();
		send(0x07, 1);
		click(a.findViewById(R.id.img_err));
		TextView title = (TextView) a.findViewById(R.id.txt_title);
		assertEquals("ERROR STATE", title.getText().toString());
		assertEquals(Color.RED, title.getCurrentTextColor());
		assertEquals(R.drawable.error_barkes_on, image(a, R.id.img_barkes));
		assertEquals(View.VISIBLE, a.findViewById(R.id.img_error_title_barkes).getVisibility());
		assertEquals(R.drawable.error_motor_off, image(a, R.id.img_motor));

		// Clearing that fault brings back the white "NORMAL STATE" title, yet a second fault group
		// keeps the page in error.
		send(0x07, 0);
		assertEquals("NORMAL STATE", title.getText().toString());
		assertEquals(Color.WHITE, title.getCurrentTextColor());
		assertEquals(R.drawable.error_barkes_off, image(a, R.id.img_barkes));
		assertEquals(View.GONE, a.findViewById(R.id.img_error_title_barkes).getVisibility());
		send(0x06, 1);
		assertEquals(R.drawable.error_battery_on, image(a, R.id.img_battery));
		send(0x08, 1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.img_error_communication).getVisibility());
		assertEquals("ERROR STATE", title.getText().toString());
		// The communication fault is cleared here but the battery fault from frame 0x06 is still
		// set, so the title must stay in error.
		send(0x08, 0);
		assertEquals("the battery fault stays", "ERROR STATE", title.getText().toString());
		// A speed frame that carries no fault must not reset the title either.
		send(0x44, 0x00, 100);
		assertEquals("ERROR STATE", title.getText().toString());

		click(content(a).getView());
		assertTrue(content(a) instanceof MeterFragment);
	}

	/**
	 * Values sent before the page opens must already show, which proves the page reads held state
	 * rather than waiting for new frames.
	 */
	@Test
	public void detailPageShowsHeldValuesAndRefreshes() throws Exception {
		a = meter();
		// Raw values are scaled: 25 shows as 2.50A, 0x0164 (356) as 35.60V, and speed frames of
		// 200 then 100 give 10.0 current, 15.0 average and 20.0 maximum km/h.
		send(0x41, 25);
		send(0x42, 0x01, 0x64);
		send(0x43, 80);
		send(0x44, 0x00, 200);
		send(0x44, 0x00, 100);
		// Odometer 0x010F is 271, shown as 27.1km, and the 15 tenths it grew from 0x0100 matches
		// the expected 1.5km trip.
		send(0x46, 0x00, 0x01, 0x00);
		send(0x46, 0x00, 0x01, 0x0F);
		send(0x4a, 3);
		send(0x50, 10);
		click(a.findViewById(R.id.img_details));
		assertEquals("2.50A", text(a, R.id.txt_current));
		assertEquals("35.60V", text(a, R.id.txt_voltage));
		assertEquals("80%", text(a, R.id.txt_capacity));
		assertEquals("10.0km/h", text(a, R.id.txt_speed));
		assertEquals("15.0km/h", text(a, R.id.txt_avg_speed));
		assertEquals("20.0km/h", text(a, R.id.txt_max_speed));
		assertEquals("27.1km", text(a, R.id.txt_odo));
		assertEquals("1.5km", text(a, R.id.txt_trip));
		assertEquals("3", text(a, R.id.txt_power_level));
		assertEquals("OFF", text(a, R.id.txt_wam));
		assertEquals("15%", text(a, R.id.txt_cl));
		assertEquals("32.0km", text(a, R.id.txt_range_distance));

		// Doubling the current from 2.50A to 5.00A halves the range from 32.0km to 16.0km.
		send(0x41, 50);
		assertEquals("5.00A", text(a, R.id.txt_current));
		assertEquals("16.0km", text(a, R.id.txt_range_distance));
		send(0x43, 40);
		assertEquals("40%", text(a, R.id.txt_capacity));
		send(0x44, 0x00, 0);
		assertEquals("0.0km/h", text(a, R.id.txt_speed));
		send(0x47, 0x00, 30);
		assertEquals("3.0km", text(a, R.id.txt_trip));
		send(0x4a, 4);
		assertEquals("4", text(a, R.id.txt_power_level));
		send(0x94, 1);
		assertEquals("ON", text(a, R.id.txt_wam));
		send(0x8f, 30);
		assertEquals("30%", text(a, R.id.txt_cl));

		click(content(a).getView());
		assertTrue(content(a) instanceof MeterFragment);
	}

	/**
	 * Taps a settings entry, checks that its page type is shown, then taps the page to get back to
	 * the settings menu for the next entry.
	 */
	private void assertEntryOpens(int entry, Class<?> page) {
		click(a.findViewById(entry));
		assertTrue(page.isInstance(content(a)));
		click(content(a).getView());
		assertTrue(content(a) instanceof SettingsFragment);
	}

	/**
	 * The power-off dialog carries its string as the message, while every other entry's dialog
	 * carries it as the title; the dialog is dismissed so the next entry can be tapped.
	 */
	private void assertEntryAsks(int entry, int title) {
		click(a.findViewById(entry));
		AlertDialog d = latestAlert();
		assertTrue(d.isShowing());
		assertEquals(app.getString(title), String.valueOf(title == R.string.power_off_confirm
				? shadowOf(d).getMessage() : shadowOf(d).getTitle()));
		d.dismiss();
	}

	@Test
	public void menuEntriesOpenTheirPagesAndDialogs() throws Exception {
		a = meter();
		click(a.findViewById(R.id.img_settings));
		assertEntryOpens(R.id.btn_detail, DetailFragment.class);
		assertEntryOpens(R.id.btn_ebike_setting, EBikeSettingFragment.class);
		assertEntryOpens(R.id.btn_power_setting, PowerSettingFragment.class);
		assertEntryOpens(R.id.btn_about, AboutFragment.class);
		assertEntryAsks(R.id.btn_change_password, R.string.change_password);
		assertEntryAsks(R.id.btn_unit_setting, R.string.unit_setting);
		assertEntryAsks(R.id.btn_brightness_adjust, R.string.brightness_adjustment);
		assertEntryAsks(R.id.btn_offline_mode_setting, R.string.offline_mode_setting);
		assertEntryAsks(R.id.btn_disconnect, R.string.power_off_confirm);

		// Change skin opens nothing and only shows a toast.
		click(a.findViewById(R.id.btn_change_skin));
		assertEquals("Not implement yet.", ShadowToast.getTextOfLatestToast());

		click(content(a).getView());
		assertTrue(content(a) instanceof MeterFragment);
	}

	/**
	 * A diameter of 18 selects position 10 ("500 mm"), so position 8 maps to 16.
	 */
	@Test
	public void ebikeSettingSendsDiameterAndClearsTrip() throws Exception {
		a = meter();
		send(0x8b, 18);
		click(a.findViewById(R.id.img_settings));
		click(a.findViewById(R.id.btn_ebike_setting));
		Spinner spinner = (Spinner) a.findViewById(R.id.spn_diameter);
		assertEquals(10, spinner.getSelectedItemPosition());
		assertEquals("500 mm", ((TextView) spinner.getSelectedView()).getText().toString());

		spinner.setSelection(8);
		idle();
		// Frames still carrying the old value 18 may be queued, so they are skipped until the new
		// selection arrives.
		byte[] f;
		do
			f = awaitFrame(0x8b);
		while (f[4] == 18);
		assertEquals(16, f[4]);

		// Confirming the clear dialog must send frame 0x8a with byte 3 set to 0.
		click(a.findViewById(R.id.layout_clear));
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, awaitFrame(0x8a)[3]);
	}

	@Test
	public void powerSettingTogglesVibrateAndLocks() throws Exception {
		a = meter();
		// Value 1 for 0x91 sets the power lock switch on before the page opens.
		send(0x91, 1);
		click(a.findViewById(R.id.img_settings));
		click(a.findViewById(R.id.btn_power_setting));
		assertEquals(R.drawable.btn_switch_on, image(a, R.id.img_vibrate_feedback));
		assertEquals(R.drawable.btn_switch_on, image(a, R.id.img_power_lock));
		assertEquals(R.drawable.btn_switch_off, image(a, R.id.img_bluetooth_lock));

		// The vibrate switch only writes its preference, while the two lock switches send frames
		// 0x91 and 0x90 with the new value.
		click(a.findViewById(R.id.img_vibrate_feedback));
		assertFalse(prefs().getBoolean(EBikeApp.KEY_VIBRATE, true));
		assertEquals(R.drawable.btn_switch_off, image(a, R.id.img_vibrate_feedback));
		click(a.findViewById(R.id.img_power_lock));
		assertEquals(0, awaitValue(0x91));
		assertEquals(R.drawable.btn_switch_off, image(a, R.id.img_power_lock));
		click(a.findViewById(R.id.img_bluetooth_lock));
		assertEquals(1, awaitValue(0x90));
		assertEquals(R.drawable.btn_switch_on, image(a, R.id.img_bluetooth_lock));
	}

	@Test
	public void aboutPageClosesOnTapAndKnowsTheVersion() throws Exception {
		openEntry(R.id.btn_about);
		assertTrue(content(a) instanceof AboutFragment);
		assertEquals("1.0", AboutFragment.getAppVersion(a));
		click(content(a).getView());
		assertTrue(content(a) instanceof SettingsFragment);
	}

	/**
	 * Types into the dialog's text field and confirms it.
	 */
	private void changePassword(String typed) {
		AlertDialog d = latestAlert();
		((EditText) d.findViewById(android.R.id.edit)).setText(typed);
		click(d, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void changePasswordChecksLengthAndTheReply() throws Exception {
		openEntry(R.id.btn_change_password);
		AlertDialog entry = latestAlert();
		// Nine characters are refused with a length message, and the entry dialog stays open for
		// another try.
		changePassword("123456789");
		AlertDialog result = latestAlert();
		assertEquals(app.getString(R.string.password_length_wrong), shadowOf(result).getMessage().toString());
		click(result, DialogInterface.BUTTON_POSITIVE);
		assertTrue(entry.isShowing());

		// The accepted four-character password is sent in bytes 4 to 11, padded with spaces to
		// eight characters.
		changePassword("1234");
		assertEquals("1234    ", new String(awaitFrame(0x8c), 4, 8, "US-ASCII"));
		// Reply 0 reuses the result dialog to report failure, while reply 1 after a second attempt
		// leaves it hidden.
		send(0x8c, 0);
		assertTrue(result.isShowing());
		assertEquals(app.getString(R.string.password_change_fail), shadowOf(result).getMessage().toString());
		result.dismiss();

		click(a.findViewById(R.id.btn_change_password));
		changePassword("abcd");
		send(0x8c, 1);
		assertFalse(result.isShowing());
	}

	@Test
	public void chosenMilesAreStoredAndShownByTheMeter() throws Exception {
		openEntry(R.id.btn_unit_setting);
		// Item 1 is miles, stored as unit 1.
		shadowOf(latestAlert()).clickOnItem(1);
		idle();
		assertEquals(1, prefs().getInt(EBikeApp.KEY_DISTANCE_UNIT, 0));
		send(0x44, 0x00, 200);
		send(0x44, 0x00, 100);
		click(a.findViewById(R.id.btn_detail));
		// The km/h values 10, 15 and 20 convert to 6.2, 9.3 and 12.4 mi/h.
		assertEquals("6.2mi/h", text(a, R.id.txt_speed));
		assertEquals("9.3mi/h", text(a, R.id.txt_avg_speed));
		assertEquals("12.4mi/h", text(a, R.id.txt_max_speed));
		// Two taps go back from detail to settings and then to the meter, whose unit label must
		// follow the stored choice.
		click(content(a).getView());
		click(content(a).getView());
		assertEquals("MI/H", text(a, R.id.txt_speed_unit));
	}

	@Test
	public void brightnessIsStoredAndAppliedAtOnce() throws Exception {
		openEntry(R.id.btn_brightness_adjust);
		AlertDialog d = latestAlert();
		CheckBox auto = (CheckBox) d.findViewById(R.id.check_auto_brightness);
		SeekBar bar = (SeekBar) d.findViewById(R.id.seek_brightness);
		// Auto brightness starts checked with the bar disabled.
		assertTrue(auto.isChecked());
		assertFalse(bar.isEnabled());

		// Progress 40 becomes 0.4 once auto is unchecked, and progress 0 is raised to 0.01.
		bar.setProgress(40);
		auto.setChecked(false);
		assertEquals(0.4f, prefs().getFloat(EBikeApp.KEY_BRIGHTNESS, -1), 0.001f);
		assertEquals(0.4f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		bar.setProgress(0);
		assertEquals(0.01f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		// Activities built afterwards must start with the stored 0.01 brightness.
		for (Class<? extends Activity> c : Arrays.asList(MainActivity.class, GPSActivity.class, EBoxActivity.class))
			assertEquals(0.01f, Robolectric.buildActivity(c).setup().get().getWindow().getAttributes().screenBrightness, 0.001f);

		// Turning auto back on stores -1 and hands the window back to the system brightness.
		auto.setChecked(true);
		assertEquals(-1f, prefs().getFloat(EBikeApp.KEY_BRIGHTNESS, 0), 0f);
		assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0f);
	}

	@Test
	public void offlineSettingSendsCLOrWarnsOfBadInput() throws Exception {
		openEntry(R.id.btn_offline_mode_setting);
		AlertDialog d = latestAlert();
		EditText edit = (EditText) d.findViewById(android.R.id.edit);
		// The field starts at 15, the same value the detail page shows for CL.
		assertEquals("15", edit.getText().toString());
		// Empty input shows a toast and sends no 0x8f frame; the same dialog is then reused for a
		// valid value.
		edit.setText("");
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.input_format_wrong), ShadowToast.getTextOfLatestToast());
		assertNull(nextFrame(0x8f, 200));

		edit.setText("20");
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(20, awaitValue(0x8f));
	}

	@Test
	public void confirmCloseFinishesAndClosesTheConnectionWhenAsked() throws Exception {
		// With false the dialog finishes the activity as cancelled but keeps the connection.
		a = meter();
		new ConfirmCloseDialog(a, R.string.disconnect, false).show();
		assertEquals(app.getString(R.string.disconnect), shadowOf(latestAlert()).getMessage().toString());
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertTrue(app.isConnected());

		// With true it also closes the connection and the adapter ends up disabled.
		new ConfirmCloseDialog(a, R.string.disconnect, true).show();
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(app.isConnected());
		assertFalse(adapter.isEnabled());
	}
}
