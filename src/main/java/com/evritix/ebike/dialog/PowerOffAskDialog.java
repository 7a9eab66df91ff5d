/*
 * Asks for confirmation before powering off. On Yes it sends a disconnect with true through the
 * app, finishes the EBoxActivity and switches off the device's Bluetooth adapter. No has no
 * listener and only dismisses the dialog.
 */
package com.evritix.ebike.dialog;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

import com.evritix.ebike.EBikeApp;
import com.evritix.ebike.EBoxActivity;
import com.evritix.ebike.R;

public class PowerOffAskDialog implements DialogInterface.OnClickListener {
	private EBikeApp mApp;

	private AlertDialog mDelegate;

	private EBoxActivity mActivity;

	public PowerOffAskDialog(EBoxActivity context) {
		mApp = EBikeApp.get(context);

		mActivity = context;

		AlertDialog.Builder adb = new AlertDialog.Builder(context);

		adb.setTitle(R.string.app_name);
		adb.setMessage(R.string.power_off_confirm);
		adb.setPositiveButton(android.R.string.yes, this);
		adb.setNegativeButton(android.R.string.no, null);

		mDelegate = adb.create();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Override
	// ///////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mDelegate == dialog) {
			if (DialogInterface.BUTTON_POSITIVE == which) {
				// The disconnect request is issued before Bluetooth is turned off two lines below.
				mApp.sendDisconnect(true);
				mActivity.finish();
				BluetoothAdapter.getDefaultAdapter().disable();
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Public Method
	// ///////////////////////////////////////////////////////////////////////////
	public void show() {
		mDelegate.show();
	}

}
