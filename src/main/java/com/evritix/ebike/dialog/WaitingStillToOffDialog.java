/*
 * Shows an indeterminate progress dialog while waiting for the bike to stop, then finishes the
 * power-off: it sends a disconnect request, finishes the activity and disables the Bluetooth
 * adapter. show registers this object as an app callback and, in CCS mode, also calls powerDown.
 * Each speed message checks the app status, and the first one that finds speed 0 while the dialog
 * is showing completes the shutdown. Cancelling, by back press or the Cancel button, only
 * unregisters the callback.
 */
package com.evritix.ebike.dialog;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.evritix.ebike.EBikeApp;
import com.evritix.ebike.EBoxActivity;
import com.evritix.ebike.R;
import com.evritix.ebike.protocal.Constants;

public class WaitingStillToOffDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, Handler.Callback {
	private EBikeApp mApp;

	private ProgressDialog mDelegate;

	private EBoxActivity mActivity;

	public WaitingStillToOffDialog(EBoxActivity context) {
		// Defaults to a dialog the user can cancel.
		this(context, true);
	}

	public WaitingStillToOffDialog(EBoxActivity context, boolean cancelable) {
		mApp = EBikeApp.get(context);

		mActivity = context;

		mDelegate = new ProgressDialog(context);

		mDelegate.setTitle(context.getString(R.string.app_name));
		mDelegate.setMessage(context.getString(R.string.wait_stop));
		mDelegate.setIndeterminate(true);
		// When cancelable is false, back press cannot cancel the dialog, but the Cancel button
		// still reaches onCancel through onClick.
		mDelegate.setCancelable(cancelable);
		mDelegate.setOnCancelListener(this);
		mDelegate.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Override
	// ///////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mDelegate == dialog) {
			if (DialogInterface.BUTTON_NEGATIVE == which) {
				// A button click does not trigger the OnCancelListener, so this path calls
				// onCancel itself to unregister the callback.
				onCancel(dialog);
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		mApp.removeCallback(this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = false;

		switch (msg.what) {
		case Constants.CMD_Speed:
			// Wait until the bike stands still
			if (0 == mApp.getStatus().getSpeed()) {
				// Once dismissed, later speed messages cannot run the shutdown a second time.
				if (mDelegate.isShowing()) {
					mDelegate.dismiss();

					mApp.removeCallback(this);

					// Continue Power-off procedure.
					mApp.sendDisconnect(false);
					mActivity.finish();
					BluetoothAdapter.getDefaultAdapter().disable();
				}
			}
			// Every speed message is reported handled, whether or not the bike has stopped.
			ret = true;
			break;

		default:
			break;
		}

		return ret;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Public Method
	// ///////////////////////////////////////////////////////////////////////////
	public void show() {
		// The callback is added before the dialog shows and before powerDown, so speed updates
		// after the power-down request are already received.
		mApp.addCallback(this);
		mDelegate.show();

		if (mApp.getStatus().isCCSMode()) {
			mApp.powerDown();
		}
	}

}
