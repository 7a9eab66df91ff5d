/*
 * Hosts MeterFragment, shows the clock and reacts to battery changes and offline-mode messages.
 * Battery broadcasts go through checkOffline, which asks with a dialog when the battery is low and
 * unplugged. An offline-mode frame with value 1 goes straight to offline. offline records the
 * mode, keeps the service running, closes this screen and drops the connection while keeping
 * Status, so the app's battery receiver can reopen this activity later. Back at the root asks
 * about power-off, and which dialog appears depends on speed.
 */
package com.evritix.ebike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.evritix.ebike.dialog.OfflineSettingDialog;
import com.evritix.ebike.dialog.PowerOffAskDialog;
import com.evritix.ebike.dialog.WaitingStillToOffDialog;
import com.evritix.ebike.fragment.MeterFragment;
import com.evritix.ebike.protocal.Constants;
import com.evritix.ebike.widget.SystemTimeTextHodler;

public class EBoxActivity extends Activity implements Handler.Callback, DialogInterface.OnClickListener {
	/**
	 * Passed on to MeterFragment.getInstance.
	 */
	public final static String EXTRA_FIRST = "extra.FIRST";

	private EBikeApp mApp;
	private TextView mTxtSystemTime;
	private BroadcastReceiver mReceiver;
	private BroadcastReceiver mBatteryStateReceiver;
	/**
	 * Built once in onCreate; the isShowing check in checkOffline keeps repeated broadcasts from
	 * stacking copies.
	 */
	private AlertDialog mOfflineDialog;

	public void checkPowerOff() {
		// The waiting dialog appears while the bike is moving; at zero speed the plain confirm
		// appears.
		if (mApp.getStatus().getSpeed() > 0)
			(new WaitingStillToOffDialog(this)).show();
		else
			(new PowerOffAskDialog(this)).show();
	}

	public void checkOffline(Intent intent, boolean askDo) {
		Log.w("Main", "checkOffline: " + askDo);
		// With askDo true, as from battery broadcasts, the user is asked first; with false,
		// offline runs at once.
		if (mApp.offlineCondition(intent)) {
			if (askDo) {
				if (!mOfflineDialog.isShowing())
					mOfflineDialog.show();
			} else
				offline();
		}
	}

	@Override
	public void onBackPressed() {
		mApp.vibrate();

		if (getFragmentManager().getBackStackEntryCount() > 0)
			super.onBackPressed();
		else
			checkPowerOff();
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = true;
		switch (msg.what) {
		case Constants.CMD_Offline_mode:
			// msg.obj is the Byte that Connection reads from the offline-mode frame.
			int sw = (Byte) msg.obj;
			if (sw == 1)
				offline();
			break;
		case Constants.CMD_CL_of_Offline_mode:
		// Returning true for these only adds to the combined result in EBikeApp.handleMessage;
		// other callbacks still get the message.
		case Constants.CMD_CL:
			// consumed without further action
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The dialog cannot be cancelled, so only these two buttons close it.
		if (dialog == mOfflineDialog)
			if (which == DialogInterface.BUTTON_POSITIVE)
				offline();
			else if (which == DialogInterface.BUTTON_NEGATIVE)
				(new OfflineSettingDialog(this)).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mApp = EBikeApp.get(this);
		// Paired with removeCallback in onDestroy. Messages arrive on the main thread after Status
		// has been updated.
		mApp.addCallback(this);

		mTxtSystemTime = (TextView) findViewById(R.id.txt_system_time);
		String font_path = "fonts/euzeitgroteskstdlight.ttf";
		Typeface tf = Typeface.createFromAsset(getAssets(), font_path);
		mTxtSystemTime.setTypeface(tf);
		mBatteryStateReceiver = new InnerReceiver();
		IntentFilter i = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// The sticky battery intent arrives right away, so the offline check also runs just after
		// creation.
		registerReceiver(mBatteryStateReceiver, i);

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.app_name);
		adb.setMessage(R.string.offline_mode_active);
		adb.setPositiveButton(R.string.disconnect, this);
		adb.setNegativeButton(R.string.offline_mode_setting, this);
		adb.setCancelable(false);
		mOfflineDialog = adb.create();

		boolean first = getIntent().getBooleanExtra(EXTRA_FIRST, false);
		// replace swaps out any fragment already in layout_content, including one restored on
		// recreation.
		getFragmentManager().beginTransaction().replace(R.id.layout_content, MeterFragment.getInstance(first)).commit();
		mApp.applyBrightness(getWindow());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new receiver each resume, unregistered in onPause; those two must stay paired.
		mReceiver = new SystemTimeTextHodler(this, mTxtSystemTime);
		registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBatteryStateReceiver);
		mApp.removeCallback(this);
		super.onDestroy();
	}

	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action))
				checkOffline(intent, true);
		}

	}

	private void offline() {
		// Must run before closeIO, because setOfflineMode sends through mConnection and closeIO
		// sets it to null.
		mApp.setOfflineMode(true);
		EBikeService.start(this);
		// Pops the back stack down to a single entry.
		while (getFragmentManager().getBackStackEntryCount() > 1)
			getFragmentManager().popBackStackImmediate();
		finish();
		// true keeps the Status values and the service, which checkWakeUp needs later.
		mApp.closeIO(true);
	}

}
