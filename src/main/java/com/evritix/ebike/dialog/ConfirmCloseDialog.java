/*
 * Shows a message dialog with a single OK button that finishes the activity with RESULT_CANCELED.
 * When closeIO was requested, OK first calls closeIO(false) on the app and turns off the device's
 * Bluetooth adapter, then finishes.
 */
package com.evritix.ebike.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

import com.evritix.ebike.EBikeApp;
import com.evritix.ebike.R;

public class ConfirmCloseDialog implements DialogInterface.OnClickListener {
	private Activity mActivity;
	private AlertDialog mDelegate;

	/**
	 * Decides whether OK also shuts the app's I/O and Bluetooth before the activity ends.
	 */
	private boolean mCloseIO;

	public ConfirmCloseDialog(Activity context, int rid, boolean closeIO) {
		mActivity = context;

		AlertDialog.Builder adb = new AlertDialog.Builder(context);

		adb.setTitle(R.string.app_name);
		adb.setMessage(rid);
		adb.setPositiveButton(android.R.string.ok, this);
		// Not cancelable, so back press cannot dismiss it and OK is the only way out the dialog
		// offers.
		adb.setCancelable(false);

		mDelegate = adb.create();

		mCloseIO = closeIO;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Override
	// ///////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mDelegate == dialog) {
			if (mCloseIO) {
				EBikeApp.get(mActivity).closeIO(false);
				BluetoothAdapter.getDefaultAdapter().disable();
			}

			// Runs in both modes, so the caller always receives RESULT_CANCELED from this path.
			mActivity.setResult(Activity.RESULT_CANCELED);
			mActivity.finish();
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Public Method
	// ///////////////////////////////////////////////////////////////////////////
	public void show() {
		mDelegate.show();
	}

}
